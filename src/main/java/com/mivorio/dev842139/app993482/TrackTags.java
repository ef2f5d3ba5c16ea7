/*
 * Reads only the ID3v2 tag block from the front of a stream. It checks the 10-byte header, works
 * out the tag's full length, reads exactly that many bytes and lets mp3agic's ID3v2TagFactory
 * parse them into four text fields. A missing, truncated or unparsable tag yields null, while
 * other I/O failures reach the caller.
 */
package com.mivorio.dev842139.app993482;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The title, artist, album and year of a track, from the ID3v2 tag at the start of its file.
 */
public class TrackTags {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** The tags at the start of the stream; null when it has no ID3v2 tag. */
    static TrackTags read(InputStream stream) throws IOException {
        // DataInputStream supplies readFully, which keeps reading until the buffer is full or
        // throws EOFException.
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        try {
            in.readFully(header);
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3')
                return null;
            // The size is "syncsafe": 7 bits a byte; a footer adds 10 bytes.
            int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7 | (header[9] & 0x7f);
            // With that size the buffer holds 10 header bytes plus 257, so 267 bytes, or 277 when
            // flag bit 0x10 is set.
            byte[] tag = new byte[10 + size + ((header[5] & 0x10) != 0 ? 10 : 0)];
            System.arraycopy(header, 0, tag, 0, 10);
            // The stream is left just past the tag and is not closed here.
            in.readFully(tag, 10, tag.length - 10);
            ID3v2 id3 = ID3v2TagFactory.createTag(tag);
            TrackTags tags = new TrackTags();
            tags.title = id3.getTitle();
            tags.artist = id3.getArtist();
            tags.album = id3.getAlbum();
            tags.year = id3.getYear();
            return tags;
        } catch (EOFException | NoSuchTagException | UnsupportedTagException | InvalidDataException e) {
            return null;
        }
    }
}
