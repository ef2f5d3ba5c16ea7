package com.mivorio.dev842139.app993482;

final class Audio551144$16 implements TrackDataLoader.ProgressListener
{
    final Audio551144 audio;
    final AudioItem item;

    Audio551144$16(Audio551144 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDataResult(DataResult result)
    {
        Audio551144.applyDataResult(audio, item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message. Other error codes leave errorText unchanged.
        if (i == -3 || i == -1)
        {
            audio.errorText = s;
        }
    }
}
