/*
 * Parses MPEG audio frame headers to get the sync, bit rate, sampling rate and frame length in
 * bytes. decode checks the 11-bit sync pattern, extracts the header fields, resolves them through
 * the static tables and the coefficient and slot-size helpers, and stores the results in the
 * public fields. findFrameBoundary reuses one static scratch instance to walk consecutive frames
 * by their lengths until it reaches a requested position.
 */
package com.lanberio.audio.framing.mpeg;

import com.lanberio.util.Logger;

public final class MpegFrame
{
    /**
     * Frame length in bytes, bit rate in bits per second and sampling rate in hertz; all are zero
     * after reset and after a sync-only decode.
     */
    public int length = 0, bitRate = 0, samplingRate = 0;

    // bit rate table (in units of kbps)
    private static int[/*5*/][/*16*/] bitRateTable =
    {
        {       // MPEG1: Layer1
            0, 32, 64, 96, 128, 160, 192, 224, 256, 288,
            320, 352, 384, 416, 448, -1
        },
        {       // MPEG1: Layer2
            0, 32, 48, 56, 64, 80, 96, 112, 128, 160,
            192, 224, 256, 320, 384, -1
        },
        {       // MPEG1: Layer3
            0, 32, 40, 48, 56, 64, 80, 96, 112, 128,
            160, 192, 224, 256, 320, -1
        },
        {       // MPEG2 & MPEG2.5: Layer1
            0, 32, 48, 56, 64, 80, 96, 112, 128, 144,
            160, 176, 192, 224, 256, -1
        },
        {       // MPEG2 & MPEG2.5: Layer2 & Layer3
            0, 8, 16, 24, 32, 40, 48, 56, 64, 80,
            96, 112, 128, 144, 160, -1
        }
    };

    // sampling rate table
    private static int[/*3*/][/*4*/] samplingRateTable =
    {
        {       // MPEG1
            44100, 48000, 32000, -1
        },
        {       // MPEG2
            22050, 24000, 16000, -1
        },
        {       // MPEG2.5
            11025, 12000, 8000, -1
        }
    };

    /**
     * Shared by every findFrameBoundary call, so walking a buffer allocates no frames; each decode
     * overwrites its fields.
     */
    private static MpegFrame scratch = new MpegFrame();


    public final void reset()
    {
        length = bitRate = samplingRate = 0;
    }

    public final boolean decode(byte[] buffer, int offset,
        boolean isSync)
    {
        // Clearing first means a failed decode leaves length at 0.
        reset();

        int f1 = buffer[offset] & 0xff;
        int f2 = buffer[offset + 1] & 0xff;

        // check for frame sync
        if (f1 != 0xff || f2 < 0xe0)
        {
            // In sync-search mode misses are routine and are not logged.
            if (!isSync)
            {
                Logger.warning("MPEGFrame.decode(): lost FRAME SYNC, pos=" + offset +
                    ", f1=" + f1 + ", f2=" + f2);
            }

            return false;
        }

        // A sync probe needs only the two bytes checked above, while a full decode also reads a
        // third.
        if (isSync)
            return true;

        // retrieve characteristics of this frame
        int mpegVersionID = (buffer[offset + 1] & 0x18) >> 3;
        // Version 3 is MPEG1, 2 is MPEG2 and 0 is MPEG2.5; layerID 3 is Layer I, 2 is Layer II and
        // 1 is Layer III. Version 1 and layer 0 are reserved and make the lookups return -1.
        int layerID = (buffer[offset + 1] & 0x6) >> 1;
        int protectionBit = (buffer[offset + 1] & 0x1);
        int bitRateID = (buffer[offset + 2] & 0xf0) >> 4;
        int samplingRateID = (buffer[offset + 2] & 0xc) >> 2;
        int padBit = (buffer[offset + 2] & 0x2) >> 1;

        // get bit rate
        bitRate = lookupBitRate(bitRateID, mpegVersionID, layerID);

        // get sampling rate
        samplingRate = lookupSamplingRate(samplingRateID, mpegVersionID);

        // get frame length coefficient
        int coefficient = lookupCoefficient(mpegVersionID, layerID);

        // get frame slot size
        int slotSize = lookupSlotSize(layerID);

        // bitRateID 15 reaches this check as -1000, and samplingRateID 3 as -1; an invalid layer
        // also makes coefficient -1, which covers the slot size of -1.
        if (bitRate < 0 || samplingRate < 0 || coefficient < 0)
        {
            Logger.warning("MPEGFrame.decode(): invalid FRAME header, looking for SYNC!");
            return false;
        }

        // calculate frame length in bytes
        length = (coefficient * bitRate / samplingRate + padBit) * slotSize;

        if (length < 4)
        {
            Logger.warning("MPEGFrame.decode(): invalid FRAME header, too small " +
                "(len=" + length + "), looking for SYNC!");
            return false;
        }

        return true;
    }

    /**
     * Returns bits per second. MPEG1 picks its row by layer, while MPEG2 and MPEG2.5 share rows 3
     * and 4, with Layers II and III sharing row 4.
     */
    private static int lookupBitRate(int bitRateID, int mpegVersionID,
        int layerID)
    {
        int index;

        if (mpegVersionID == 3)
        {
            // version 1
            if (layerID == 3)
                index = 0;
            else if (layerID == 2)
                index = 1;
            else if (layerID == 1)
                index = 2;
            else
            {
                Logger.warning("MPEGFrame.getBitRate(): invalid layerID=" + layerID);
                return -1;
            }
        }
        else
        {
            if (mpegVersionID != 2 && mpegVersionID != 0)
            {
                Logger.warning("MPEGFrame.getBitRate(): invalid mpegVersionID=" + mpegVersionID);
                return -1;
            }

            // version 2 & 2.5
            if (layerID == 3)
                index = 3;
            else if (layerID == 2 || layerID == 1)
                index = 4;
            else
            {
                Logger.warning("MPEGFrame.getBitRate(): invalid layerID=" + layerID);
                return -1;
            }
        }

        return bitRateTable[index][bitRateID] * 1000;
    }

    /**
     * Row 0, 1 or 2 serves MPEG1, MPEG2 or MPEG2.5; samplingRateID 3 hits the -1 column.
     */
    private static int lookupSamplingRate(int samplingRateID, int mpegVersionID)
    {
        // lookup MPEG version
        int index;

        if (mpegVersionID == 3)
            index = 0;
        else if (mpegVersionID == 2)
            index = 1;
        else if (mpegVersionID == 0)
            index = 2;
        else
        {
            Logger.warning("MPEGFrame.getSamplingRate(): invalid mpegVersionID=" +
                mpegVersionID);
            return -1;
        }

        // lookup sampling rate
        return samplingRateTable[index][samplingRateID];
    }

    /**
     * Multiplier for bitRate/samplingRate in decode: 144 for Layer II and MPEG1 Layer III, 72 for
     * MPEG2 and MPEG2.5 Layer III, and 12 for Layer I, whose result is then scaled by its 4-byte
     * slot.
     */
    private static int lookupCoefficient(int mpegVersionID, int layerID)
    {
        if (mpegVersionID == 3)
        {
            // MPEG1; Layer I counts 4-byte slots
            if (layerID == 3)
                return 12;
            else if (layerID == 2)
                return 144;
            else if (layerID == 1)
            {
                return 144;
            }
            else
            {
                Logger.warning("MPEGFrame.getCoefficient(): invalid layerID=" + layerID);
                return -1;
            }
        }
        else if (mpegVersionID == 2 || mpegVersionID == 0)
        {
            // MPEG2 & MPEG2.5
            if (layerID == 3)
                return 12;
            else if (layerID == 2)
                return 144;
            else if (layerID == 1)
                return 72;
            else
            {
                Logger.warning("MPEGFrame.getCoefficient(): invalid layerID=" + layerID);
                return -1;
            }
        }
        else
        {
            Logger.warning("MPEGFrame.getCoefficient(): invalid mpegVersionID=" + mpegVersionID);
            return -1;
        }
    }

    /**
     * Bytes per slot: 4 for Layer I, and 1 for Layers II and III.
     */
    private static int lookupSlotSize(int layerID)
    {
        if (layerID == 3)
            return 4;
        else if (layerID == 2)
            return 1;
        else if (layerID == 1)
        {
            return 1;
        }
        else
        {
            Logger.warning("MPEGFrame.getSlotSize(): invalid layerID=" + layerID);
            return -1;
        }
    }

    /**
     * Returns the distance from offset to the first frame start at or beyond pos: with 417-byte
     * frames and pos 500, bufOffset goes 0, 417, 834, and 834 is returned. It also returns 0 when
     * offset is past bufSize, when a frame in the walk fails to decode, or when the buffer ends
     * first, so 0 cannot be told apart from a boundary at offset.
     */
    static int findFrameBoundary(byte[] buffer, int offset,
        int bufSize, int pos)
    {
        if (offset > bufSize)
        {
            Logger.error("MPEGFrame.findFrameBoundary(): offset exceeds bufsize! " +
                "offset=" + offset + ", bufSize=" + bufSize);
            return 0;
        }

        scratch.reset();

        int bufOffset = 0;

        while (offset + bufOffset < bufSize)
        {
            if (!scratch.decode(buffer, (offset + bufOffset),
                false))
            {
                Logger.error("MPEGFrame.findFrameBoundary(): frame buffer does not " +
                    "contain valid frames!");
                return 0;
            }

            if (bufOffset >= pos)
                return bufOffset;

            bufOffset += scratch.length;
        }

        Logger.warning("MPEGFrame.findFrameBoundary(): no frame in frame buffer! " +
            "offset=" + offset + ", bufSize=" + bufSize + ", " +
            "searchPos=" + pos);

        return 0;
    }
}
