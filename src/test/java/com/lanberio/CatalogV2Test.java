/*
 * Builds a binary catalog body by hand and has MediaServer serve it. The test then checks that the
 * app stores it in a MusicDatabase and lists the same artists and songs as with the text catalog.
 * table() packs one table of pipe-separated key=value items into a compressed block, and catalog()
 * puts seven numbered tables after a fixed header.
 */
package com.lanberio;

import static com.lanberio.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.Deflater;

import org.junit.Test;

import com.lanberio.data.DataStoreManager;
import com.lanberio.data.MusicDatabase;
import com.lanberio.data.SongInfo;
import com.lanberio.ui.ArtistsForm;
import com.lanberio.ui.LibraryForm;
import com.lanberio.ui.SongsForm;

import standin.MediaServer;

/** A CompressedV2 catalog body goes into MusicDatabase and is browsed like the text one. */
public class CatalogV2Test {

    /** One table: its items in one zlib block, the stream flushed and never finished. */
    static byte[] table(String... items) throws Exception {
        // Each item is a two-byte length followed by its bytes, and offsets records where it
        // starts. For example, items ab and c give offsets 0 and 4 and a raw size of 7.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream rawOut = new DataOutputStream(raw);
        short[] offsets = new short[items.length];
        for (int i = 0; i < items.length; i++) {
            offsets[i] = (short) raw.size();
            byte[] b = items[i].getBytes("ISO-8859-1");
            rawOut.writeShort(b.length);
            rawOut.write(b);
        }
        Deflater z = new Deflater();
        z.setInput(raw.toByteArray());
        byte[] buf = new byte[65536];
        // The Deflater is never given finish(), so the data ends after a full flush; buf has to be
        // large enough for the whole result.
        int n = z.deflate(buf, 0, buf.length, Deflater.FULL_FLUSH);
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(t);
        // The compressed length n is written twice, as an int and as a short, with the raw length
        // after it. The offsets and raw size are shorts, so a table must stay under 32768 raw
        // bytes.
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(items.length);
        out.writeInt(n);
        out.writeInt(0);
        out.writeShort(n);
        out.writeShort(raw.size());
        // One entry per item: a zero short, then its offset in the uncompressed data.
        for (short o : offsets) {
            out.writeShort(0);
            out.writeShort(o);
        }
        out.write(buf, 0, n);
        return t.toByteArray();
    }

    static byte[] catalog() throws Exception {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(f);
        // Fixed header: four ints and 64 zero bytes before the first table.
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.write(new byte[64]);
        // Song 11 carries 3=0 and 4=0. The copy checked below is expected to name Band A and
        // First, the first items of tables 1 and 2.
        Object[][] tables = {
            { 1, table("1=a1|2=Band A", "1=a2|2=Band B") },
            { 2, table("1=k1|2=First", "1=k2|2=Second") },
            { 3, table("1=0", "1=1") },
            { 4, table("1=11|2=Alpha Song|3=0|4=0|5=u|6=120|7=false|8=001",
                "1=12|2=Gamma Song|3=1|4=1|5=u|6=90|7=false|8=001") },
            { 5, table("1=0", "1=1") },
            { 6, table("1=p1|2=Mix|3=0,1") },
            { 7, table("id=11|idx=0", "id=12|idx=1") } };
        for (Object[] t : tables) {
            byte[] body = (byte[]) t[1];
            // Each table is framed by its number and its byte length.
            out.writeInt((Integer) t[0]);
            out.writeInt(body.length);
            out.write(body);
        }
        return f.toByteArray();
    }

    @Test
    public void v2CatalogIsBrowsed() throws Exception {
        MediaServer server = server();
        server.catalogV2 = catalog();
        server.start();
        start();
        logInTo(server, 2);
        waitForScreen(LibraryForm.class);
        // The binary body is expected to make MusicDatabase the active store.
        assertTrue(DataStoreManager.getActiveStore() instanceof MusicDatabase);
        select(0);
        assertEquals("Band A,Band B", CatalogTest.names(ArtistsForm.class));
        Navigator.showLibrary(false);
        waitForScreen(LibraryForm.class);
        select(2);
        assertEquals("Alpha Song,Gamma Song", CatalogTest.names(SongsForm.class));
        // a download works on a copy of the song: it keeps the first artist and album
        SongInfo copy = DataStoreManager.getActiveStore().findSong("11").copy();
        assertEquals("Band A", copy.getArtist().alias);
        assertEquals("First", copy.getAlbum().albumName);
        // This class has no @AfterClass, so the test stops its own server.
        server.stop();
    }
}
