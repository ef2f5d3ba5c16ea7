package com.mivorio.dev842139.app993482;

final class Audio551136_TrackInfoCallback
	implements TrackInfoListener
{
	final Audio551136 activity;
	final AudioItem item;

	Audio551136_TrackInfoCallback(Audio551136 audio551136, AudioItem audioitem)
	{
		activity = audio551136;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 shows the result. A null info clears artist, album
		// and year to empty strings rather than keeping earlier values.
		activity.removeDialog(3);
		Audio551136.access$5300(activity);
		activity.trackInfoTitle = item.title;
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio551136.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio551136.access$5500(activity);
		activity.showDialog(2);
	}
}
