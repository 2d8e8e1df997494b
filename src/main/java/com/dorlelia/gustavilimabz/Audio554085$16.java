package com.dorlelia.gustavilimabz;

final class Audio554085$16 implements PageLoader.ResultListener {

	Audio554085$16(Audio554085 activity, AudioItem audioItem) {
		this.audio = activity;
		this.item = audioItem;
	}

@Override
	public final void onLoaded(LoadResult loadResult) {
		Audio554085.showTrackInfo(audio, item, loadResult);
	}


@Override
	public final void onHtml(String htmlData, int loadError) {
			// Only for load errors -3 and -1 is the HTML kept on the activity; other codes leave
			// lastBadHtml as it was.
			if (loadError == -3 || loadError == -1) {
				audio.lastBadHtml = htmlData;
			} 
	}

Audio554085 audio;
AudioItem item;
	}
