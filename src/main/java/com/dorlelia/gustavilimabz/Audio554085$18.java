package com.dorlelia.gustavilimabz;

final class Audio554085$18 implements Runnable {

	Audio554085$18(Audio554085 activity, AudioItem audioItem) {
		this.audio = activity;
		this.item = audioItem;
	}

@Override
	public final void run() {
		audio.removeDialog(3);
		Audio554085.clearTrackInfo(this.audio);
		// Here the refresh runs before the fields are filled, unlike the listener, which refreshes
		// after fillTrackInfo.
		Audio554085.refreshTrackInfo(this.audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio554085.fillTrackInfo(this.audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);

	}

AudioItem item;
	
private Audio554085 audio;
}
