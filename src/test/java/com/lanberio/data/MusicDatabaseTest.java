package com.lanberio.data;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class MusicDatabaseTest {

    @Test
    public void aCatalogKeptOnTheHeapIsReadAgainAfterItWasDropped() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        byte[] stamp = new byte[64];
        System.arraycopy("20261217".getBytes("UTF-8"), 0, stamp, 0, 8);
        out.write(stamp);
        // no card here: the save falls back to the heap
        MusicDatabase db = new MusicDatabase("file:///nocard/DB/remoteDBv2.dbz");
        db.openForSave(bytes.size());
        db.writeBytes(bytes.toByteArray(), 0, bytes.size());
        db.closeSave();
        assertEquals("20261217", db.getTimestamp());
        // the photo screen drops the catalog; the next reader loads it again
        db.clear();
        assertEquals("20261217", db.getTimestamp());
    }
}
