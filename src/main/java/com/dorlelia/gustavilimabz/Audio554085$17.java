package com.dorlelia.gustavilimabz;

final class Audio554085$17 implements TrackInfoListener {

	Audio554085$17(Audio554085 activity3, AudioItem audioItem2) {
		this.audio = activity3;
		this.item = audioItem2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 before dialog 2 is shown with the new track details.
		this.audio.removeDialog(3);
		Audio554085.clearTrackInfo(this.audio);
		this.audio.trackInfoTitle = item.title;
		// Without track info the artist, album and year become empty strings, so fill shows blanks
		// rather than old values.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// Always cleared, so a Shoutcast value from an earlier track is not shown.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio554085.fillTrackInfo(this.audio);

		audio.showingTrackInfo = true;
		
		Audio554085.refreshTrackInfo(this.audio);
		audio.showDialog(2);
	}

	AudioItem item;
	
	private Audio554085 audio;
	}
