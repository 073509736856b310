/*
 * Sends every SeekBar progress change, whether made by the user or by code, to one lambda and
 * ignores touch start and stop.
 */
package app.ui

import android.widget.SeekBar

inline fun SeekBar.addSeekBarChangeListener(
    crossinline afterProgressChanged: (progress: Int) -> Unit,
) {
    // Replaces any listener set on this SeekBar before.
    setOnSeekBarChangeListener(
        object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean,
            ) {
                afterProgressChanged(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        },
    )
}
