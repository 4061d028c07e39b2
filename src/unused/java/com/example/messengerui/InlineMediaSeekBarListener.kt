package com.example.messengerui

import android.widget.SeekBar
import android.widget.TextView

class InlineMediaSeekBarListener(private val activity : MainActivity, val duration: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        // Only seek when the user drags the bar that belongs to the currently playing audio
        if (fromUser && activity.activeAudioPlayer?.isPlaying == true && activity.activeAudioSeekBar == sb) {
            // Progress is used directly as the player position, so the bar's range must be in the
            // player's time units.
            activity.activeAudioPlayer?.seekTo(progress)
            duration.text = activity.formatDuration(progress)
        }
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
