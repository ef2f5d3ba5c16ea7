package com.mivorio.dev842139.app993482;

/**
 * Shows dialog 2 with only the item's title and description after removing dialog 3. The other
 * track fields are set empty.
 */
final class Audio551136_TrackInfoRunnable
	implements Runnable
{
	final Audio551136 activity;
	final AudioItem item;

	Audio551136_TrackInfoRunnable(Audio551136 audio551136, AudioItem audioitem)
	{
		activity = audio551136;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio551136.access$5300(activity);
		Audio551136.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio551136.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
