// Stand-in for the window-layout library's tracker interface (minified `c2.f_2`), which is not served
// here: it gives an activity's window-layout information as a stream.
package c2

import android.app.Activity
import kotlinx.coroutines.flow.Flow

interface f_2 {
    fun a(activity: Activity): Flow<j_2>
}
