/*
 * Checks that, under screen tracking, each resumed fragment becomes a screen in ScreenRegistry
 * whose parent is the screen of its host: the activity for the top fragment, and the parent
 * fragment for the nested one. CaptureFragmentActivity puts CaptureParentFragment in container
 * 1001, and that fragment puts CaptureChildFragment in container 1002 through its child fragment
 * manager, so one Robolectric setup builds the whole three-level tree. The test then pauses so
 * that both fragment screens are uploaded. Finally it cycles the activity to show that resuming
 * registers fresh screens with larger ids.
 */
package app.observers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.core.ScreenRegistry
import app.types.RecordingScope
import app.types.SourceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import upload.UploadTestSupport.api

class CaptureFragmentActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = 1001 })
        // commitNow adds the parent synchronously, so its view and the nested child exist by the
        // time setup() returns.
        supportFragmentManager.beginTransaction().add(1001, CaptureParentFragment()).commitNow()
    }
}

class CaptureParentFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = 1002 }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Added from onViewCreated because container 1002 is the parent's own view, which exists
        // only once onCreateView has returned.
        childFragmentManager.beginTransaction().add(1002, CaptureChildFragment()).commitNow()
    }
}

class CaptureChildFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply { text = "child" }
}

@RunWith(RobolectricTestRunner::class)
class CaptureFragmentScreenTest {

    @Test
    fun resumedFragmentsAreScreensUnderTheirParentsUntilTheirPause() {
        startCapture(RecordingScope.TRACK_SCREEN)

        val controller = Robolectric.buildActivity(CaptureFragmentActivity::class.java).setup()

        val activity = ScreenRegistry.findScreenByName("CaptureFragmentActivity")
        val parent = ScreenRegistry.findScreenByName("CaptureParentFragment")
        val child = ScreenRegistry.findScreenByName("CaptureChildFragment")
        assertEquals(listOf(SourceType.FRAGMENT, SourceType.FRAGMENT), listOf(parent.type, child.type))
        // The parent fields hold ids as strings, hence the toString on the expected side.
        assertEquals(listOf(activity.id.toString(), parent.id.toString()), listOf(parent.parent, child.parent))
        // Each is its parent's child once.
        assertEquals(listOf(listOf(parent), listOf(child)), listOf(activity.children, parent.children))

        controller.pause()
        idleUntil("the fragments' uploads") {
            api.sessionUploads.map { it.fileName }.containsAll(listOf("${parent.id}.json", "${child.id}.json"))
        }

        // Detached at their pause, the fragments get new observers, and new screens, next time.
        controller.stop().start().resume()
        val again = listOf("CaptureParentFragment", "CaptureChildFragment").map { ScreenRegistry.findScreenByName(it).id }
        // The message shows the new ids if the check fails; each must exceed the old child id, so
        // neither old screen was reused.
        assertTrue(again.toString(), again.all { it > child.id })
        controller.pause()
    }
}
