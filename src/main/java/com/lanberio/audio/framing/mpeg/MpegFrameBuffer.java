/*
 * Splits a buffered MPEG audio byte stream into frames and passes each complete one to the
 * SoundEngine consumer. parseFrames loops over the pending bytes: after sync is lost it scans byte
 * by byte for the sync pattern. Each header is then decoded into the shared frame, and the loop
 * waits until the whole frame is buffered, reports bit rate and sampling rate changes, and
 * delivers the frame. The frame and the headerParsed and seekingSync flags persist between calls,
 * so a frame whose body is incomplete or refused is resumed once discardBytes moves it to the
 * front.
 */
package com.lanberio.audio.framing.mpeg;

import com.lanberio.audio.SoundEngine;
import com.lanberio.audio.framing.FrameBuffer;
import com.lanberio.util.Logger;

public final class MpegFrameBuffer extends FrameBuffer
{
    /**
     * Running byte count since reset; here it appears only in log messages.
     */
    protected int streamPos = 0;
    protected boolean headerParsed = false;
    protected boolean seekingSync = false;

    private MpegFrame frame = new MpegFrame();
    /**
     * Frames still to drop after sync is reacquired; it is set to 2 on each new sync, and rates
     * are not updated while it is above 0.
     */
    private int frameIgnoreCount = 0;


    public MpegFrameBuffer(SoundEngine consumer, int len)
    {
        super(consumer, len);
    }

    public final synchronized void reset()
    {
        super.reset();

        streamPos = 0;
        headerParsed = false;
        seekingSync = false;

        frame.reset();
    }

    public final synchronized boolean parseFrames()
    {
        try
        {
            int offset = 0;
            boolean aborted = false;

            while (offset < leftOverLen && !aborted)
            {
                int nbytes = leftOverLen - offset;

                // Each probe miss advances offset and streamPos by one byte.
                if (seekingSync)
                {
                    if (nbytes < 2)
                        break;

                    if (!frame.decode(buffer, offset, true))
                    {
                        offset++;
                        streamPos++;
                        continue;
                    }

                    Logger.verbose("MPEGFrameBuffer.parseFrames(): found FRAME SYNC, " +
                        "streamPos=" + streamPos + ", pos=" + offset);

                    seekingSync = false;
                    frameIgnoreCount = 2;
                }

                if (!headerParsed)
                {
                    // The header step waits for 4 bytes even though decode reads only 3; fewer
                    // bytes are left for the next write.
                    if (nbytes < 4)
                        break;

                    // A bad header switches to sync search one byte further on.
                    if (!frame.decode(buffer, offset, false))
                    {
                        // lost frame sync, search for the next one
                        Logger.warning("MPEGFrameBuffer.parseFrames(): failed to decode frame header! " +
                            "streamPos=" + streamPos + ", pos=" + offset);

                        offset++;
                        streamPos++;
                        seekingSync = true;
                        continue;
                    }

                    if (frameIgnoreCount == 0)
                    {
                        // A bitRate of -1 marks the first counted frame since reset, so the
                        // consumer gets setBitRate instead of onBitRateChange.
                        if (bitRate == -1)
                        {
                            Logger.verbose("MPEGFrameBuffer.parseFrames(): initial BITRATE detected, " +
                                "bitRate=" + frame.bitRate);

                            // notify consumer of bit rate
                            consumer.setBitRate(frame.bitRate);
                        }
                        else if (bitRate != frame.bitRate)
                        {
                            Logger.verbose("MPEGFrameBuffer.parseFrames(): new BITRATE detected! " +
                                "newBitRate=" + frame.bitRate);

                            // notify consumer of bit rate change
                            consumer.onBitRateChange(frame.bitRate);
                        }

                        bitRate = frame.bitRate;

                        // The sampling rate has no first-time notification, only one for a later
                        // change.
                        if (samplingRate == -1)
                        {
                            Logger.verbose("MPEGFrameBuffer.parseFrames(): initial SAMPLING RATE detected, " +
                                "samplingRate=" + frame.samplingRate);
                        }
                        else if (samplingRate != frame.samplingRate)
                        {
                            Logger.verbose("MPEGFrameBuffer.parseFrames(): new SAMPLING RATE detected! " +
                                "newSamplingRate=" + frame.samplingRate);

                            // notify consumer of sampling rate change
                            consumer.onSamplingRateChange();
                        }

                        samplingRate = frame.samplingRate;
                    }

                    headerParsed = true;
                }

                // The body is not fully buffered yet; headerParsed stays true, so the header is
                // not decoded again when more data arrives.
                if (nbytes < frame.length)
                    break;

                if (frameIgnoreCount == 0)
                {
                    // Passes a slice of the shared buffer. -1 stops with failure, -2 defers, and
                    // any other value counts as delivered.
                    int result = consumer.onFrame(buffer,
                        offset, frame.length, dataSource, songSeqNo);

                    // The frames delivered before this one are dropped from the buffer, as below.
                    if (result == -1)
                    {
                        discardBytes(offset);
                        return false;
                    }

                    if (result == -2)
                    {
                        // consumer cannot take the frame now, keep it for later
                        aborted = true;
                        // The loop ends without advancing offset, so after discardBytes this frame
                        // sits at index 0 with headerParsed still true, and the next call offers
                        // it again.
                        continue;
                    }
                }
                else
                {
                    Logger.warning("MPEGFrameBuffer.parseFrames(): skipping frame after " +
                        "reacquiring frame sync, " +
                        "frameIgnoreCount=" + frameIgnoreCount + ", " +
                        "streamPos=" + streamPos + ", frameLen=" + frame.length);
                    frameIgnoreCount--;
                    if (frameIgnoreCount < 0)
                        frameIgnoreCount = 0;
                }

                offset += frame.length;
                streamPos += frame.length;

                seekingSync = false;
                // The next iteration then decodes a fresh header at the new offset.
                headerParsed = false;

                frame.reset();
            }

            // Removes consumed frames and skipped bytes; a partial tail moves to index 0.
            discardBytes(offset);
            return true;
        }
        catch (Exception ex)
        {
            // On an exception, false is returned without calling discardBytes.
            Logger.error("MPEGFrameBuffer.parseFrames(): ex=" + ex);
            return false;
        }
    }

    public final int findBoundary(byte[] buffer, int offset,
        int len, int pos)
    {
        // The static walker uses its own scratch frame, not this buffer's frame state.
        return MpegFrame.findFrameBoundary(buffer, offset, len, pos);
    }
}
