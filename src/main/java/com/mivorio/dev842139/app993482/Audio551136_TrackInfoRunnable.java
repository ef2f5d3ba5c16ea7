/*
 * Runnable that shows the track-info dialog, id 2, in place of dialog id 3, using only the item's
 * title and description and blanking artist, album, year and Shoutcast. The fields are set after
 * the state and pending request are cleared and before prepareTrackInfoDialog, so the dialog reads
 * the new values.
 */
package com.mivorio.dev842139.app993482;

final class Audio551136_TrackInfoRunnable
	implements Runnable
{
	final Audio551145 activity;
	final AudioItem item;

	Audio551136_TrackInfoRunnable(Audio551145 audio, AudioItem item)
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.clearPendingRequest();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
