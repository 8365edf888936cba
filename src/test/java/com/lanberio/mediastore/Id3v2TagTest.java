/*
 * Builds ID3v2.3 tags in memory and reads them through Id3v2Tag over a proxy FileConnection. frame
 * and tag assemble raw frames and the tag header, so tests can place cover art, empty frames and
 * padding exactly. headerWrittenIsReadBack instead feeds back the header that Id3v2Tag itself
 * builds.
 */
package com.lanberio.mediastore;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;

import javax.microedition.io.file.FileConnection;

import org.junit.Test;

public class Id3v2TagTest {

    /** A FileConnection over bytes in memory. */
    static FileConnection file(final String url, final byte[] data) {
        return (FileConnection) Proxy.newProxyInstance(Id3v2TagTest.class.getClassLoader(),
            new Class[] { FileConnection.class }, (p, m, a) -> {
                switch (m.getName()) {
                case "openDataInputStream": return new DataInputStream(new ByteArrayInputStream(data));
                case "openInputStream": return new ByteArrayInputStream(data);
                case "getURL": return url;
                // The cast boxes the size as a Long to match fileSize's long result.
                case "fileSize": return (long) data.length;
                default: return null;
                }
            });
    }

    static byte[] frame(String id, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stated size counts one byte more than the content: the zero after the two flag
        // bytes, which is read as the text-encoding byte.
        int n = content.length + 1;
        out.write(id.getBytes(), 0, 4);
        out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0, 0 }, 0, 7);
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    static byte[] tag(byte[]... frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            body.write(f, 0, f.length);
        }
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The tag size is synchsafe, seven bits per byte: a body of 200 bytes is written as 0, 0,
        // 1, 72.
        out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) ((n >> 21) & 0x7F), (byte) ((n >> 14) & 0x7F),
            (byte) ((n >> 7) & 0x7F), (byte) (n & 0x7F) }, 0, 10);
        out.write(body.toByteArray(), 0, n);
        return out.toByteArray();
    }

    @Test
    public void headerWrittenIsReadBack() throws Exception {
        Id3v2Tag w = new Id3v2Tag();
        w.title = "Song";
        w.artist = "Band";
        w.album = "Record";
        w.track = "7";
        Id3v2Tag r = new Id3v2Tag();
        assertTrue(r.read(file("file:///c/a.mp3", w.buildHeader())));
        assertEquals("Song", r.title);
        assertEquals("Band", r.artist);
        assertEquals("Record", r.album);
        assertEquals("7", r.track);
        assertEquals("file:///c/a.mp3", r.getUrl());
    }

    @Test
    public void coverArtEmptyFramesAndPaddingDoNotDropTheTag() {
        byte[] art = new byte[1000];
        // A TCOM frame header with size zero and no body.
        byte[] empty = { 'T', 'C', 'O', 'M', 0, 0, 0, 0, 0, 0 };
        // Cover art before the title and 64 zero bytes of padding after it must neither stop the
        // scan nor drop the title.
        byte[] t = tag(frame("APIC", art), empty, frame("TIT2", "Big".getBytes()), new byte[64]);
        Id3v2Tag r = new Id3v2Tag();
        assertTrue(r.read(file("file:///c/b.mp3", t)));
        assertEquals("Big", r.title);
    }

    @Test
    public void otherVersionsAndNoTagAreRefused() {
        byte[] t = tag(frame("TIT2", "X".getBytes()));
        // Byte 3 is the major version; setting it to 4 makes the reader refuse the tag.
        t[3] = 4;
        assertFalse(new Id3v2Tag().read(file("file:///c/c.mp3", t)));
        assertFalse(new Id3v2Tag().read(file("file:///c/d.mp3", new byte[] { (byte) 0xFF, (byte) 0xFB, 0, 0 })));
        // Before any successful read, getUrl is null.
        assertNull(new Id3v2Tag().getUrl());
    }
}
