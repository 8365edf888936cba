/*
 * Collects incoming audio bytes in a fixed-size array and hands them to a subclass that splits
 * them into frames for a SoundEngine consumer. write appends data after the leftOverLen pending
 * bytes and then calls parseFrames, which consumes whole frames and shifts the rest to the front
 * with discardBytes. The dataSource, songSeqNo and detected rates are shared state that reset
 * clears, and startAsync reruns parseFrames on a separate thread.
 */
package com.lanberio.audio.framing;

import com.lanberio.audio.SoundEngine;
import com.lanberio.data.SongInfo;
import com.lanberio.util.Logger;

public abstract class FrameBuffer implements Runnable
{
    protected SoundEngine consumer = null;
    protected byte[] buffer = null;
    /**
     * Count of valid bytes at the start of buffer; bytes past it are stale.
     */
    protected int leftOverLen = 0;
    protected SongInfo dataSource = null;
    protected int songSeqNo = 0;

    /**
     * -1 means no rate has been detected since the last reset.
     */
    protected int bitRate = -1;
    protected int samplingRate = -1;


    public abstract boolean parseFrames();

    public abstract int findBoundary(byte[] buffer, int offset, int
        len, int pos);

    public FrameBuffer(SoundEngine consumer, int len)
    {
        this.consumer = consumer;

        buffer = new byte[len];
    }

    public synchronized void reset()
    {
        dataSource = null;
        songSeqNo = 0;
        leftOverLen = 0;

        bitRate = -1;
        samplingRate = -1;
    }

    /**
     * Every frame parsed in this call is reported with this dataSource and songSeqNo. Returns
     * false without copying anything if the data does not fit, or if parsing fails.
     */
    public final synchronized boolean write(byte[] buffer,
        int offset, int len, SongInfo dataSource, int songSeqNo,
        boolean noParse)
    {
        this.dataSource = dataSource;
        this.songSeqNo = songSeqNo;

        // Because of >=, the data must leave at least one spare byte: a 4096-byte buffer already
        // holding 100 bytes rejects a 3996-byte write.
        if (len + leftOverLen >= this.buffer.length)
        {
            Logger.warning("FrameBuffer.write(): buffer not large enough, len=" +
                len + ", leftOverLen=" + leftOverLen);
            return false;
        }

        // copy data to our buffer
        System.arraycopy(buffer, offset, this.buffer,
            leftOverLen, len);
        leftOverLen += len;

        // With noParse the bytes only accumulate, and true is returned.
        return noParse || parseFrames();
    }

    /**
     * Slides the unconsumed bytes down to index 0, so an unfinished frame starts the buffer on the
     * next parse.
     */
    protected final void discardBytes(int nbytes)
    {
        if (nbytes <= 0)
            return;

        // discard bytes from buffer
        System.arraycopy(buffer, nbytes, buffer, 0, leftOverLen - nbytes);
        leftOverLen -= nbytes;
    }

    public final synchronized void purge()
    {
        // Both branches reset; pending bytes are only logged before being dropped.
        if (leftOverLen == 0)
            reset();
        else
        {
            Logger.warning("FrameBuffer.purge(): purging " + leftOverLen +
                " byte(s)!");
            reset();
        }
    }

    public final void startAsync()
    {
        Thread thread = new Thread(this);
        thread.start();
    }

    public void run()
    {
        parseFrames();
    }

    public final synchronized SongInfo getDataSource()
    {
        return dataSource;
    }

    public final synchronized int getBitRate()
    {
        return bitRate;
    }
}
