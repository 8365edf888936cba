package com.lanberio.data;

import java.io.DataInputStream;
import java.util.Vector;

import com.lanberio.util.Logger;
import com.lanberio.util.MruCache;
import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

/**
 * ZLibDataTable implements a data array/table.  The data is divided by "items", which
 * is the smallest unit which can be accessed within the table.  "Items" are grouped into
 * "blocks" where an arbitrary number of items can be part of a block.  Important note is
 * that all items within a block are compressed together using zlib.
 *
 * Items are accessed via their linear index.
 */
public abstract class DataTable implements ItemList {
    
    /** Static default block cache size. */
    private static int blockCacheSize = 1;
    
    /** Static default item cache size. */
    private static int itemCacheSize = 15;
    
    /** Fixed size of a decompressed block buffer. */
    private static int fixedBlockSize = 12000;
    
    /** Read chunk size. */
    private static int readChunkSize = 4096;
    
    
    /** Table identifier. */
    private String tableId = null;
    
    /** Number of blocks in the data array. */
    private int numBlocks = 0;
    
    /** Number of items in the data array. */
    private int numItems = 0;
    
    /** Array of block information. */
    private BlockInfo[] blockInfos = null;
    
    /** Array of block indexes. */
    private short[] itemBlockIndexes = null;
    
    /** Array of item offsets. */
    private short[] itemOffsets = null;
    
    /** The array of block data (compressed). */
    private byte[] blockData = null;
    
    /** Cache for decompressed blocks. */
    private MruCache blockCache = null;

    /** Cache for decompressed items. */
    private MruCache itemCache = null;
    
    /** Zlib library instance. */
    private ZStream inflater = null;
    /** Block 0, decoded once at load: it holds the zlib header, so it cannot be decoded again. */
    private byte[] firstBlock = null;
    
    /** Free memory buffers. */
    private Vector freeBuffers = new Vector();

    /*========================================[ CONSTRUCTOR ]=================================================*/

    /**
     * Constructor, just initializes data.
     */
    public DataTable(String tableId) {
        // Caches are named per table. The block cache holds blockCacheSize (1) decompressed blocks
        // and the item cache holds itemCacheSize (15) item texts.
        this.tableId = tableId;
        blockCache = new MruCache("block-" + tableId, blockCacheSize);
        itemCache = new MruCache("item-" + tableId, itemCacheSize);
    }
    
    /*========================================[ INTERNAL METHODS ]============================================*/
    /**
     * Creates a new item of the type specific to the data store that this item is apart of.
     * 
     * @return a ready to use data item, to be passed to decodeItem().
     */
    protected abstract Displayable2 createItem();
    
    /**
     * Decode a data item.
     * 
     * @param item the item to decode.
     * @param dataIndex raw data index (the index within this data store).
     * @param data the raw data to decode.
     * @return true if successful, false otherwise.
     */
    protected abstract boolean decodeItem(Displayable2 item, int dataIndex, String data);
    
    /**
     * Resets the data table Items.
     */
    public final void reset() {
        this.numBlocks = 0;
        this.numItems = 0;
        this.blockInfos = null;
        this.itemBlockIndexes = null;
        this.blockData = null;
        this.blockCache.clear();
        this.itemCache.clear();
        // The inflater is dropped here, and load() creates a new one.
        this.inflater = null;
        this.firstBlock = null;
        this.freeBuffers.removeAllElements();
    }
    
    /**
     * Loads the data item table off the persistant store.
     * 
     * @param input positioned at start of datatable.
     * @return true if loaded ok, false otherwise.
     */
    public final boolean load(DataInputStream input) {
        try {           
            // The table starts with one ignored int, then numBlocks, numItems and the compressed
            // buffer length.
            input.readInt();
            int i = 0;
            this.numBlocks = input.readInt();
            this.numItems = input.readInt();
            int blockBufferLen = input.readInt();
            
            Logger.verbose("ZLibDataTable.load(): numBlocks=" + numBlocks + ", numItems=" + numItems + ", blockBufferLen=" + blockBufferLen);
            
            /* read the block info */
            this.blockInfos = new BlockInfo[1*numBlocks];
            for (i=0; i<numBlocks; i++) {
                blockInfos[i] = new BlockInfo();
                // compressedLen and rawLen are read as signed 16-bit values, so each must be at
                // most 32767 to stay positive.
                blockInfos[i].offset = input.readInt();
                blockInfos[i].compressedLen = input.readShort();
                blockInfos[i].rawLen = input.readShort();
            }
            
            /* read the item info */
            this.itemBlockIndexes = new short[1*numItems];
            this.itemOffsets = new short[1*numItems];
            for (i=0; i<numItems; i++) {
                // Each item records the block holding it and its byte offset inside the
                // decompressed block. Offsets fit a short because raw blocks are capped at
                // fixedBlockSize (12000).
                itemBlockIndexes[i] = input.readShort();
                itemOffsets[i] = input.readShort();
            }
            
            /* read the block data */
            this.blockData = new byte[1*blockBufferLen];
            i = 0;
            // Reads in 4096-byte chunks. For example, 10000 bytes are read as 4096, 4096 and 1808.
            // A short stream throws EOFException, which makes load() return false.
            while(i<blockBufferLen) {
                int readLen = DataTable.readChunkSize;
                if (i+readLen > blockBufferLen) { readLen = blockBufferLen - i; }
                input.readFully(blockData, i, readLen);
                i += readLen;
            }
            
            /* init the zlib library and test a block decode */
            inflater = new ZStream();
            int err = inflater.inflateInit();
            if (err != JZlib.Z_OK) {
                Logger.error("ZLibDataTable.load(): failed to init zlib! ret=" + err);
                return false;
            }

            // Block 0 is decoded here and kept, so a corrupt table fails at load time. With no
            // blocks this indexes past blockInfos, and load() returns false.
            firstBlock = decompressBlock(0);
            /* done */
            Logger.verbose("ZLibDataTable.load(): ok, numBlocks=" + numBlocks + ", numItems=" + numItems + ", blockBufLen=" + blockBufferLen);
        } catch (Exception ex) {
            Logger.error("ZLibDataTable.load(): failed to load! ex=" + ex);
            return false;
        }
        return true;
    }
    
    /**
     * Returns the raw data for a block, making sure that it is in the LRU block cache.
     * 
     * @param blockIndex the index of the block to get.  This block should be decompressed.
     * @return the raw/decompressed data for the block or null on error.
     */
    private byte[] getRawBlock(int blockIndex) {
        if (blockIndex == 0 && firstBlock != null) { return firstBlock; }
        Integer Iindex = new Integer(blockIndex);
        BlockCacheEntry block = (BlockCacheEntry) blockCache.get(Iindex);
        if (block != null) { return block.data; }
        
        /* try to decompress the block data */
        block = new BlockCacheEntry();
        block.data = decompressBlock(blockIndex);
        if (block.data == null) { 
            Logger.error("ZLibDataTable.getRawBlock(): failed to decompress block! blockIndex=" + blockIndex);
            return null;
        }

        /* toss this new block in the cache */
        blockCache.put(Iindex, block);
        return block.data;
    }
    
    /**
     * Decompresses a block into memory.
     * 
     * @param blockIndex block to decompress.
     * @return ready to use handle.
     */
    private byte[] decompressBlock(int blockIndex) {
        
        /* get the block info */
        BlockInfo bi = blockInfos[blockIndex];
        if (bi == null) { 
            Logger.error("ZLibDataTable.decompressBlock(): failed to find block info! blockIndex=" + blockIndex); 
            return null; 
        }
        int blockOff = 0;
        
        /* perform the decompression */
        inflater.next_in = blockData;
        inflater.next_in_index = bi.offset;
        inflater.avail_in = bi.compressedLen;
        
        try {
            byte[] blockBuf = null;
            
            /* figure out a memory buffer to put the block in */
            if (freeBuffers.size() == 0) {
                try {
                    if (bi.rawLen > DataTable.fixedBlockSize) {
                        Logger.warning("ZLibDataTable.decompressBlock(): fixed raw block buffer size not large enough! tableID=" 
                                + tableId + ", fixedSize=" + DataTable.fixedBlockSize 
                                + ", blockSize=" + bi.rawLen 
                                + ", blockIndex=" + blockIndex);
                        return null;
                    }
                    blockBuf = new byte[DataTable.fixedBlockSize];
                    Logger.debug("ZLibDataTable.decompressBlock(): allocated new raw block buffer, rawLen=" + bi.rawLen);
                } catch (OutOfMemoryError oom) {
                    // On low memory the oldest cached block is evicted, and its buffer is taken
                    // from freeBuffers if one is there afterwards.
                    blockCache.evictOldest();
                    if (freeBuffers.size() == 0) {
                        Logger.warning("ZLibDataItem.decompressBlock(): nothing free after removing block from LRU!");
                        return null;
                    }
                    blockBuf = (byte[]) freeBuffers.elementAt(0);
                    freeBuffers.removeElementAt(0);
                } catch (Throwable ex) {
                    blockCache.evictOldest();
                    if (freeBuffers.size() == 0) {
                        Logger.warning("ZLibDataItem.decompressBlock(): nothing free after removing block from LRU!");
                        return null;
                    }
                    blockBuf = (byte[]) freeBuffers.elementAt(0);
                    freeBuffers.removeElementAt(0);
                }
            } else {
                blockBuf = (byte[]) freeBuffers.elementAt(0);
                freeBuffers.removeElementAt(0);
            }
            
            /* actually decompress into the destination buffer */
            inflater.next_out = blockBuf;
            inflater.next_out_index = blockOff;
            // Output is bounded to rawLen and starts at offset 0 of the buffer.
            inflater.avail_out = bi.rawLen;
            int err = inflater.inflate(JZlib.Z_FULL_FLUSH);
            // Only Z_OK is accepted as success.
            if (err != JZlib.Z_OK) {
                Logger.error("ZLibDataTable.decompressBlock(): failed to decompress block! tableID=" + tableId + ", blockIndex=" + blockIndex + ", rawLen=" + bi.rawLen + ", ret=" + err);
                return null;
            }
            Logger.debug("ZlibDataTable.decompressBlock(): decompressed ok, blockIndex=" + blockIndex + ", rawBlockLen=" + bi.rawLen + ", freeBlocks=" + freeBuffers.size());
            return blockBuf;
        } catch (Exception zlibEx) {
            Logger.error("ZlibDataTable.decompressBlock(): failed to decompress! ex=" + zlibEx);
            return null;
        }
    }
    
    /*========================================[ DATA STORE METHODS ]==========================================*/
    
    /**
     * Returns the number of items available in this data store.
     * 
     * @return number of items available.
     */
    public final int size() {
        return this.numItems;
    }
    
    /**
     * Returns an item out of the data store.  The raw item text is taken from the item cache
     * or decompressed from its block, then a new item is created and decoded from it.
     * 
     * @param index is the index of the item to retrieve.
     * @return is the item that has been decoded from the store, or null on error.
     */
    public final synchronized Displayable2 getItem(int index) { 
        if (itemCache == null || itemBlockIndexes == null) {
            Logger.error("ZLibDataTable:getItem: item cache has been cleared!");
            return null;
        }
        // index must be below size(); an index past the end is logged and gives null.
        if (index >= itemBlockIndexes.length) {
            Logger.error("ZLibDataItem.getItem(): invalid itemIndex! itemIndex=" + index);
            return null;
        }
        
        /* 
         * Check for cached data.  Note that the cache may have returned null because
         * of various error conditions.
         */
        String data = null;
        Integer Iindex = new Integer(index);
        // The cache holds raw item text, not decoded items, so every call builds a new item object
        // through createItem() and decodeItem().
        ItemEntry itemEntry = (ItemEntry) itemCache.get(Iindex);
        if (itemEntry != null) {
            data = itemEntry.text;
        }
        
        /* need to load/decompress the data */
        if (data == null) {
            /* get the block data */
            byte[] blockData = getRawBlock(itemBlockIndexes[index]);
            if (blockData == null) {
                Logger.error("ZLibDataItem.getItem(): failed to get raw block buffer! blockIndex=" + itemBlockIndexes[index] + ", itemIndex=" + index);
                return null;
            }
            
            /* decode the item length and text */
            try {
                // Each item starts with a 2-byte big-endian byte length. For example, bytes 0x01
                // 0x2C give 300.
                char dataLen = (char) (((0xff & blockData[itemOffsets[index]]) << 8) | (0xff & blockData[itemOffsets[index]+1]));
                // An item longer than 5000 bytes is only logged; it is still decoded.
                if (dataLen > 5000) {
                    Logger.warning("ZLibDataItem.getItem(): itemLen looks too large! tableID=" + tableId + ". itemLen=" + (int)dataLen + ", itemIndex=" + index);
                }
                itemEntry = new ItemEntry();
                itemEntry.text = new String(blockData, itemOffsets[index]+2, dataLen);
                itemCache.put(Iindex, itemEntry);
                data = itemEntry.text;
            } catch (Exception ex) {
                Logger.error("ZLibDataItem.getItem(): failed to decode data item! tableID=" + tableId
                        + ", itemIndex=" + index + ", itemOffset=" + itemOffsets[index] + ", sex=" + ex);
                ex.printStackTrace();
                return null;
            }
        }
        
        /* create and decode this item */
        Displayable2 item = createItem();
        // The raw text stays cached even when decoding fails.
        if (!decodeItem(item, index, data)) {
            Logger.warning("ZLibDataTable.getItem(): failed to decode data item! tableID=" + tableId + ", itemIndex=" + index);
            return null;
        }

        return item;
    }
    
    /**
     * Returns the display name of the item at the given index.
     * 
     * @param index is the index of the item to retrieve.
     * @return name
     */
    public final String getName(int index) {
        Displayable2 item = getItem(index);
        if (item == null) { return null; }
        return item.getDisplayName();
    }
    
    /**
     * Returns whether the data items are sorted, and how they are sorted.
     * @return whether the data items are sorted alphabetically.
     */
    public final boolean isSorted() {
        return true;
    }

    /**
     * Decompressed block held in the block cache; its buffer goes back to the free list on release.
     */
    private final class BlockCacheEntry implements Releasable {
        /**
         * Keeps the owning table so that release() can reach its free buffer list.
         */
        private DataTable table = DataTable.this;
        public byte[] data = null;

        public final void release() {
            table.freeBuffers.addElement(data);
            table = null;
            data = null;
        }
    }

}
