/*
 * Checks MpegFrame.decode against hand-built MPEG audio headers, and findFrameBoundary against a
 * buffer of back-to-back frames. One MpegFrame is reused across decodes, so each decode must
 * overwrite the previous length and bit rate.
 */
package com.lanberio.audio.framing.mpeg;

import static org.junit.Assert.*;

import org.junit.Test;

public class MpegFrameTest {

    /** Writes a frame header into buf at off; b1 holds version, layer and protection bits. */
    static void header(byte[] buf, int off, int b1, int b2) {
        // The 0xFF sync byte is fixed; the fourth header byte is left as the array already holds
        // it.
        buf[off] = (byte) 0xFF;
        buf[off + 1] = (byte) b1;
        buf[off + 2] = (byte) b2;
    }

    @Test
    public void mpeg1Layer3FrameSizesWithPaddingAndCrc() {
        byte[] buf = new byte[4];
        MpegFrame f = new MpegFrame();
        header(buf, 0, 0xFB, 0x90); // MPEG1 L3, no CRC, 128 kbps, 44.1 kHz
        assertTrue(f.decode(buf, 0, false));
        // Layer III frame length is 144 * bitrate / sample rate plus padding: 144 * 128000 / 44100
        // = 417.96, truncated to 417; the padded header gives 418.
        assertEquals(417, f.length);
        assertEquals(128000, f.bitRate);
        header(buf, 0, 0xFB, 0x92); // padded
        assertTrue(f.decode(buf, 0, false));
        assertEquals(418, f.length);
        header(buf, 0, 0xFA, 0x90); // CRC-protected: the CRC lies inside the frame length
        assertTrue(f.decode(buf, 0, false));
        assertEquals(417, f.length);
    }

    @Test
    public void layer1AndMpeg2Sizes() {
        byte[] buf = new byte[4];
        MpegFrame f = new MpegFrame();
        header(buf, 0, 0xFF, 0xE4); // MPEG1 L1, 448 kbps, 48 kHz
        assertTrue(f.decode(buf, 0, false));
        assertEquals(448, f.length);
        header(buf, 0, 0xF3, 0x80); // MPEG2 L3, 64 kbps, 22.05 kHz
        assertTrue(f.decode(buf, 0, false));
        // MPEG-2 Layer III uses 72 in place of 144: 72 * 64000 / 22050 = 208.98, truncated to 208.
        assertEquals(208, f.length);
    }

    @Test
    public void badHeadersAreRefused() {
        MpegFrame f = new MpegFrame();
        assertFalse(f.decode(new byte[] { 0x12, 0x34, 0, 0 }, 0, false));
        assertFalse(f.decode(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0xF0, 0 }, 0, false)); // bit rate 15
        assertFalse(f.decode(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x9C, 0 }, 0, false)); // rate index 3
        // With the last argument true, two header bytes are enough for decode to accept.
        assertTrue(f.decode(new byte[] { (byte) 0xFF, (byte) 0xFB }, 0, true));
    }

    @Test
    public void frameBoundaryWalksWholeFrames() {
        byte[] buf = new byte[417 * 3];
        for (int i = 0; i < 3; i++) {
            header(buf, i * 417, 0xFB, 0x90);
        }
        // Frames start at 0, 417 and 834; asked for 500, the expected boundary is 834, while an
        // offset of 0 and one beyond the 1251-byte buffer both give 0.
        assertEquals(834, MpegFrame.findFrameBoundary(buf, 0, buf.length, 500));
        assertEquals(0, MpegFrame.findFrameBoundary(buf, 0, buf.length, 0));
        assertEquals(0, MpegFrame.findFrameBoundary(buf, 0, buf.length, 2000));
    }
}
