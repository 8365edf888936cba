/*
 * Writes an M4A file with Emulator.m4a, whose three strings come back as title, artist and album.
 * It then reads the file through the in-memory FileConnection from Id3v2TagTest.
 */
package com.lanberio.mediastore;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.lanberio.Emulator;

public class M4aMetaTest {

    @Test
    public void readsTitleArtistAndTheLastTagAlbum() throws Exception {
        File f = File.createTempFile("tags", ".m4a");
        Emulator.m4a(f, "Delta Song", "Band C", "Third");
        M4aMeta m = new M4aMeta();
        assertTrue(m.read(Id3v2TagTest.file("file:///c/d.m4a", Files.readAllBytes(f.toPath()))));
        assertEquals("Delta Song", m.title);
        assertEquals("Band C", m.artist);
        assertEquals("Third", m.album);
    }
}
