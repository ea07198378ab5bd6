/*
 * Displays a media player's timed-text cues: setPlayer installs a listener that replaces the text
 * with each cue, or clears it when the cue is null.
 */
package com.jalnerix.tvapp;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the timed text of the player it is given.
 */
public class SubtitleView extends TextView {

	public SubtitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPlayer(MediaPlayer player) {
		player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
			@Override
			public void onTimedText(MediaPlayer mp, TimedText text) {
				setText(text == null ? "" : text.getText());
			}
		});
	}
}
