// Stand-in for the camera-preview library's camera holder (minified lh.e_2, as the app calls it):
// the opened camera (field a).
package lh

import android.hardware.Camera

class e_2(@JvmField var a: Camera?)
