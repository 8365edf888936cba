package com.lanberio.net;

import com.jcraft.jzlib.JZlib;
import com.lanberio.account.AccountSettings;
import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

/**
 * Base for queries whose body is CRLF-separated rows with '|'-separated fields, optionally
 * compressed. Subclasses handle each row in processRow.
 */
public abstract class QueryRequest extends ServiceRequest
{
	/**
	 * Data members.
	 */	
	protected boolean skipNextRow = true;
	protected boolean compressed = false;
	public boolean compressedV2 = false;
	public String dbTimestamp = null;

	/**
	 * Private member variables.
	 */
	private com.jcraft.jzlib.ZStream inflater = null;
	/**
	 * Holds decompressed output plus any unparsed tail carried over to the front.
	 */
	private byte[] inflateBuffer = new byte[30000];
	private int pendingBytes = 0; // total bytes pending in decompress buffer.

	/**
	 * Constructor.
	 * 
	 * @param connection
	 */
	public QueryRequest(ProxySocket connection)
	{
		super(connection);
	}

	/**
	 * Dispatcher method after each row parsed.
	 * 
	 * @param fields
	 * @return
	 */
	public abstract boolean processRow(String[] fields);

	/**
	 * Routine to be called after a header line decoded.
	 * 
	 */
	public final boolean onHeaderLine(String name, String value)
	{
		Logger.trace("QueryRequest.OnHeaderLine(): name=" + name + ", value=" + value);

		if (name.toLowerCase().equals("result-count"))
		{
			Integer.parseInt(value);			
		} 
		else if (name.toLowerCase().equals("dbtimestamp"))
		{
			this.dbTimestamp = value;
		}
		else if (name.toLowerCase().equals("content-type"))
		{
			Logger.trace("QueryRequest.OnHeaderLine(): Content-type=" + value);

			// CompressedV2 is tested first because "Compressed" is a substring of it. A V2 body
			// sets only compressedV2.
			if (value.indexOf("CompressedV2") != -1)
			{
				this.compressedV2 = true;
				Logger.trace("QueryRequest.OnHeaderLine(): body is compressedv2.");
			} 
			else if (value.indexOf("Compressed") != -1)
			{
				this.compressed = true;
				Logger.trace("QueryRequest.OnHeaderLine(): body is compressed.");
			} 
		} 		
		
		return true;
	}

	/**
	 * Routine to be called after header parsed completely.
	 * 
	 */
	public boolean onHeadersComplete()
	{
		// fail on any status code other than 200.
		if (this.statusCode != 200)
		{
			Logger.error("QueryRequest.OnHeaderComplete(): failed to query, errCode=" + this.statusCode + ", errMsg=" + this.statusText);

			return false;
		}

		// if there's a need to decompress the body, initialize decompression library ...
		if (this.compressed)
		{
			// initialize underlying inflater.
			this.inflater = new com.jcraft.jzlib.ZStream();
			this.inflater.next_in = null;
			this.inflater.next_in_index = 0;
			this.inflater.avail_in = 0;
			this.inflater.next_out_index = 0;
			int err = this.inflater.inflateInit();

			// An init failure is only logged. compressed stays true.
			if (err != JZlib.Z_OK)
			{
				Logger.warning("QueryRequest.OnHeaderComplete(): failed to init decompression, ret=" + err);
			}
			else
			{
				Logger.trace("QueryRequest.OnHeaderComplete(): decompression initialized ok.");
			}
		}

		return true;
	}

	/**
	 * Housekeeper method for HTTP response body.
	 * 
	 * @param data
	 * @param length
	 * @return
	 */
	public int onBodyData(byte[] data, int startIndex, int length)
	{
		// Returns the number of input bytes used, 0 to keep the data for later, or -1 on failure.
		try 
		{
			// decompress the body first, if it's compressed.
			if (this.compressed)
			{
				this.inflater.avail_in = length;
				this.inflater.next_in = data;
				this.inflater.next_in_index = startIndex;

				while (true)
				{
					// prepare for decompression, output goes after the pending bytes.
					this.inflater.avail_out = this.inflateBuffer.length - this.pendingBytes; 
					this.inflater.next_out = this.inflateBuffer;
					this.inflater.next_out_index = this.pendingBytes;

					// decompress data, if output buffer becomes full, process the data.
					int decompRet;

					// These codes fall to the failure path below, which cleans up the inflater and
					// returns -1. Other codes reach default.
					switch ((decompRet = this.inflater.inflate(JZlib.Z_NO_FLUSH)))
					{
					case JZlib.Z_MEM_ERROR:
					case JZlib.Z_DATA_ERROR:
					case JZlib.Z_STREAM_ERROR:
						break;

					case JZlib.Z_NEED_DICT:
						Logger.error("QueryRequest.OnBody(): failed to decompress data, need dictionary!");
						// Rewritten so the failure log shows the same code as the other errors.
						decompRet = JZlib.Z_DATA_ERROR; 
						break;

					default: 
						// we've got something, process the data, which returns the # of bytes actually parsed for decompressed
						// data.
						int decompressed = this.inflateBuffer.length - this.inflater.avail_out;

						int parsed = this.parseTextBody(this.inflateBuffer, 0, decompressed);				
						
						// Example: 30000 bytes decompressed and 29950 parsed leaves 50 bytes moved
						// to the front. The next output starts at offset 50.
						if (parsed < decompressed)
						{								
							// move the unused bytes to the front of the inflate buffer.
							this.pendingBytes = decompressed - parsed;
							System.arraycopy(this.inflateBuffer, parsed, this.inflateBuffer, 0, this.pendingBytes);
							
							Logger.debug("QueryRequest.OnBody(): decompressed " + decompressed + " bytes, app used " + parsed + " bytes, app needs more data.");

							return (length - this.inflater.avail_in);
						}

						// discard data in inflate buffer.
						this.pendingBytes = 0;

						Logger.trace("QueryRequest.OnBody(): decompressed " + decompressed + " bytes.");

						// done once the output buffer wasn't filled up.
						if (this.inflater.avail_out != 0)
						{
							return length;
						}

						continue;
					}

					Logger.error("QueryRequest.OnBody(): failed to decompress data! err=" + decompRet);

					// clean up.
					this.inflater.inflateEnd();

					return -1;
				}	
			}
			else
			{
				return this.parseTextBody(data, startIndex, length);
			}
		} 
		catch (Exception e)
		{
			Logger.error("QueryRequest.onBody(): ex=" + e);
			return -1;
		}
	}

	private int parseTextBody(byte[] data, int startIndex, int length) throws Exception
	{
		// make sure there's at least one line, otherwise, return indicates that request is waiting for more.
		// only complete lines are used; a partial last line is left for the next call.
		int actualBytes = length;
		// Example: for "a|b\r\nc|d" (8 bytes) actualBytes becomes 5, keeping "a|b\r\n". The tail
		// "c|d" is reported as unused.
		while (actualBytes > 0 && data[startIndex + actualBytes -1] != '\n')
		{
			actualBytes --; 
		}
		
		// No complete line yet, so 0 tells the caller to keep all bytes.
		if (actualBytes == 0) return 0; // do not discard.. to wait for more.
		
		byte[]  actualData = new byte[actualBytes];			
		System.arraycopy(data,startIndex,actualData,0, actualBytes);		
		String sValue = "";

		// Uses the account charset when set, otherwise the platform default.
		if (AccountSettings.charset != null)
		{
			sValue = new String(actualData, AccountSettings.charset);
		}
		else
		{
			sValue = new String(actualData);
		}

		// now, split the rows
		String[] queryList = MiscUtils.split(sValue, "\r\n");

		for (int i = 0; i < queryList.length; i++)
		{
			// if there's no query content, skip.
			if (queryList[i].length() == 0) continue;

			// now, split and process the query.
			String[] fields = MiscUtils.split(queryList[i], "|");

			// A rejected row is logged and skipped; later rows are still processed.
			if (!this.processRow(fields))
			{
				Logger.warning("QueryRequest.ParseTextBody(): failed to process query, line=" + queryList[i]);				    						    							
			}			
		}
		
		Logger.debug("QueryRequest.ParseTextBody(): length=" + length + ", used=" + actualBytes);			

		return actualBytes;
	}

	/**
	 * Method to be called when body receiving is done..
	 */
	public boolean onBodyComplete()
	{
		// Inflater cleanup is needed only for compressed bodies.
		if (this.compressed)
		{
			this.inflater.inflateEnd();
			
			Logger.trace("QueryRequest.OnBodyComplete(): decompression cleaned up."); 
			
			return true;
		}
		
		return true;
	}

}
