package com.dorlelia.gustavilimabz;

import android.widget.Toast;

final class Audio554085$19 implements Runnable {

	Audio554085$19(Audio554085 activity) {
		this.audio = activity;
	}

@Override
	public final void run() {

		// Dialog 3 is closed first so the toast is not hidden behind it.
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

private Audio554085 audio;
}
