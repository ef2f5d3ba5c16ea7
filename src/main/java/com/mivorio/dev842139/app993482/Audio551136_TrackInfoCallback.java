/*
 * Listener that fills the activity's track-info fields from the item and the received tags, then
 * replaces dialog id 3 with dialog id 2. A null info leaves artist, album and year as empty
 * strings, and the Shoutcast field is always empty. The fields are set after clearTrackInfoState
 * and before prepareTrackInfoDialog, so the dialog is prepared from the new values.
 */
package com.mivorio.dev842139.app993482;

final class Audio551136_TrackInfoCallback
	implements TrackInfoListener
{
	final Audio551145 activity;
	final AudioItem item;

	Audio551136_TrackInfoCallback(Audio551145 audio, AudioItem item)
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackTags info)
	{
		activity.removeDialog(3);
		activity.clearTrackInfoState();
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
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.clearPendingRequest();
		activity.showDialog(2);
	}
}
