package com.lanberio.data;

/**
 * Information about a block of data within the main raw data buffer.
 */
final class BlockInfo {
    
    /** Offset of the data within the main buffer. */
    public int offset = 0;
    
    /** Length of the compressed data. */
    public short compressedLen = 0;
    
    /** Length of the raw block data once decompressed. */
    public short rawLen = 0;
    
}
