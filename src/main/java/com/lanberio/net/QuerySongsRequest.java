package com.lanberio.net;

import com.lanberio.Navigator;
import com.lanberio.PowerSaveScreen;
import com.lanberio.account.AccountSettings;
import com.lanberio.data.DataStoreManager;
import com.lanberio.data.MusicDatabase;
import com.lanberio.data.RawDataStore;
import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

/**
 * The QuerySongsRequest represents the QUERYSONGS/QUERYPODCAST request, which will be issued by the client in order to download the entire song list.
 */
public final class QuerySongsRequest extends QueryRequest
{
    /* Our state information */
    private boolean podcast         = false;
    private NetManager source      = null;
    private ProxySocketListener listener    = null;
    public AccountSettings settings   = null;
    
    /* Download parsing information */
    private boolean useIdLines      = false;
    private int sectionType       = 0;
    private MusicDatabase songBuffer  = null;
    
    /**
     * Constructor.
     */
    public QuerySongsRequest(NetManager source, ProxySocketListener listener, AccountSettings settings, boolean podcast)
    {
        super(source.proxySocket);
        this.source   = source;
        this.listener = listener;
        this.settings = settings;
        this.podcast  = podcast;
    }
    
    /**
     * This function retrieves the request name for the QUERYSONGS request.
     * 
     * @return "QUERYSONGS" or "QUERYPODCAST"
     */
    public String getRequestName()
    {
    	return podcast ? "QUERYPODCAST" : "QUERYSONGS";
    }
    
    /**
     * This function retrieves the body of the query request.
     * 
     * @return new body of request.
     */
    public String buildRequest()
    {
    	int songLimit = podcast ? AccountSettings.podcastLimit : AccountSettings.musicLimit;
    	int songLimitV2 = podcast ? AccountSettings.podcastLimit : AccountSettings.musicLimitV2;
        String request = (podcast ? "QUERYPODCAST" : "QUERY")                          			 + "\r\n"
                       + "Seq: " + id                                                            + "\r\n"
                       + "ProtocolVersion: "   + "2.1.3"                      					 + "\r\n"
                       + "Offset: 0"                                                             + "\r\n"
                       + "Limit: "   		   + songLimit                                             + "\r\n"
                       + "Compress: t"                                                           + "\r\n"
                       + "LimitV2: "   		   + songLimitV2                                       + "\r\n"
                       + "CompressV2: t"                                                         + "\r\n"
                       + (podcast ? "" : "SongsOnly: t"                                        + "\r\n")
                       + "Query: SELECT SongID, Title, Artist, Album, Genre, Podcast, Track, Duration FROM Audio ORDER BY Title"     + "\r\n"
                       + "\r\n";
        return request;
    }
    
    /**
     * This function queries whether the request is for podcasts
     * @return true if request is for podcasts, false otherwise.
     */
    public boolean isPodcast()
    {
        return podcast;
    }
    
    /**
     * This function is called when the headers for the request have been parsed.
     * @return result of the superclass handler.
     */
    public boolean onHeadersComplete()
    {
        String phase = "onHeaderComplete";
        listener.onSongQuery(source, this, false);

        Logger.verbose("QuerySongsRequest:" + phase + ": " + (podcast ? "podcast" : "song") + " download begin, compressed=" + compressed + ", compressedV2=" + compressedV2);
        
        /* Determine the parse style */
        if (protocolVersion != null && MiscUtils.compareVersions(protocolVersion, "2.1.3") >= 0)
        {
            useIdLines = true;
        }
        
        /* create local database to track incoming adds */
        DataStoreManager.deleteRemoteDb(podcast);
        if (compressedV2)
        {
            String path = DataStoreManager.getRemoteDbPath(podcast, true);
            songBuffer = new MusicDatabase(path);
            songBuffer.openForSave(bodyLength);
        }
        else
        {
            RawDataStore newDb = new RawDataStore(DataStoreManager.getRemoteDbPath(podcast, false));
            DataStoreManager.setRemoteStore(podcast, newDb);
        }
        
        /* pass upcall to superclass */
        return super.onHeadersComplete();
    }
    
    /**
     * This function processes one row received from the proxy.
     * @param fields - the row's fields.
     */
    public boolean processRow(String[] fields)
    {
        /* Process the row */
        if (!useIdLines)
        {
            if (!parseSongLine(fields))
            {
                Logger.warning("QuerySongsRequest:OnBodyData: failed to parse song line!");
                return false;
            }
        }
        else
        {
        	if (      fields.length == 1 
        		   && fields[0].equalsIgnoreCase("****BEGIN ARTISTS")) 
        	{
        		sectionType = 1;
        		skipNextRow = true;
        		return true;
        	}
        	if (      fields.length == 1 
             		   && fields[0].equalsIgnoreCase("****BEGIN ALBUMS")) 
        	{
        		sectionType = 2;
        		skipNextRow = true;
        		return true;
        	}
        	if (      fields.length == 1 
             		   && fields[0].equalsIgnoreCase("****BEGIN ARTISTS2ALBUMS")) 
        	{
        		sectionType = 3;
        		skipNextRow = true;
        		return true;
        	}
        	if (      fields.length == 1 
             		   && fields[0].equalsIgnoreCase("****BEGIN SONGS")) 
        	{
        		sectionType = 4;
        		skipNextRow = true;
        		return true;
        	}
        	if (      fields.length == 1 
             		   && fields[0].equalsIgnoreCase("****END ARTISTS")) 
        	{
        		sectionType = 0;
        		return true;
        	}
        	if (      fields.length == 1 
             		   && fields[0].equalsIgnoreCase("****END ALBUMS")) 
        	{
        		sectionType = 0;
        		return true;
        	}
        	if (      fields.length == 1 
             		   && fields[0].equalsIgnoreCase("****END ARTISTS2ALBUMS")) 
        	{
        		sectionType = 0;
        		return true;
        	}
        	if (      fields.length == 1 
             		   && fields[0].equalsIgnoreCase("****END SONGS")) 
        	{
        		sectionType = 0;
        		return true;
        	}
        	switch (sectionType)
        	{
        	  case 1: 
        		  if (!parseArtistLine(fields))
                  {
                      Logger.warning("QuerySongsRequest:OnBodyData: failed to parse artist line!");
                      return false;
                  }
        		  break;
        	  case 2:
        		  if (!parseAlbumLine(fields))
                  {
                      Logger.warning("QuerySongsRequest:OnBodyData: failed to parse album line!");
                      return false;
                  }
        		  break;
        	  case 3:
        		  if (!parseArtist2AlbumLine(fields))
                  {
                      Logger.warning("QuerySongsRequest:OnBodyData: failed to parse artist2album line!");
                      return false;
                  }
        		  break;
        	  case 4:
        		  if (!parseSongLineWithIds(fields)) 
        		  {
        			Logger.warning("QuerySongsRequest:OnBodyData: failed to parse song line with ids!");
                    return false;
        		  }
                  break;
              default:
            	  Logger.warning("QuerySongsRequest:OnBodyData: unknown line type! lineTye=" + sectionType);
            	  break;
        	} // end switch
        }

        // send completed percent
        int percent = 100;
        if (bodyLength > 0)
        {
            percent = (connection.getBodyUsed() * 100) / bodyLength;
        }
        listener.onSongQueryProgress(source, this, percent);
        return true;
    }

    /**
     * This function parses a song line from the body of the response, and adds it to the
     * list if certain conditions are met.
     * @param fields - the row's fields.
     * @return true if parse succeeded, false otherwise.
     */
    private boolean parseSongLine(String[] fields)
    {
        if (skipNextRow)
        {
            skipNextRow = false;
            return true;
        }
        
        if (fields.length < 4)
        {
            Logger.warning("QuerySongsRequest:parseSongLine: invalid response, value count=" + fields.length);
            return false;
        }
        
        /* retrieve public fields */
        String id     = fields[0].trim();
        String title  = fields[1];
        String artist = fields[2];
        String album  = fields[3];
        
        /* try to parse genre... */
        String genre = null;
        if (fields.length > 4)
        {
            genre = fields[4];
        }
        
        /* default duration to three minutes */
        String  track    = "";
        int duration = 180;
        if (fields.length > 6)
        {
            try
            {
                duration = Integer.parseInt(fields[fields.length - 1]);
                track    = padTrackNumber(Integer.parseInt(fields[fields.length - 2]));
            }
            catch (NumberFormatException ex)
            {
                Logger.error("QuerySongsRequest:parseSongLine: invalid numeric field!");
            }
        }
        else // field track and duration missing... download not supported
        {
            if(!settings.isDownloadWarningShown()) 
            {
                settings.setDownloadWarningShown(true); Navigator.showAlert("Warning", "Download not supported. Upgrade your PC software to use this feature.", 10000);
            }
        }
        
        /* add to list and return */
        return ((RawDataStore) DataStoreManager.getRemoteStore(podcast)).addSong(id, title, artist, album, genre, track, duration);
    }

    /**
     * This function parses an artist line from the body of the response, and adds it to the list if certain conditions are met.
     * @param fields - the row's fields.
     * @return true if parse succeeded, false otherwise.
     */
    private boolean parseArtistLine(String[] fields)
    {
        if (skipNextRow)
        {
            skipNextRow = false;
            return true;
        }
        
        if (fields.length < 2)
        {
            Logger.warning("QuerySongsRequest:parseArtistLine: invalid response, value count=" + fields.length);
            return false;
        }
        return ((RawDataStore) DataStoreManager.getRemoteStore(podcast)).addArtist(fields[0].trim(), fields[1]);
    }
    
    /**
     * This function parses an album line from the body of the response, and adds it to the list if certain conditions are met.
     * @param fields - the row's fields.
     * @return true if parse succeeded, false otherwise.
     */
    private boolean parseAlbumLine(String[] fields)
    {
        if (skipNextRow)
        {
            skipNextRow = false;
            return true;
        }
        
        if (fields.length < 2)
        {
            Logger.warning("QuerySongsRequest:parseAlbumLine: invalid response, value count=" + fields.length);
            return false;
        }
        return ((RawDataStore) DataStoreManager.getRemoteStore(podcast)).addAlbum(fields[0].trim(), fields[1]);
    }
    
    /**
     * This function parses an artist-to-album line from the body of the response, and adds it to the list if certain conditions are met.
     * @param fields - the row's fields.
     * @return true if parse succeeded, false otherwise.
     */
    private boolean parseArtist2AlbumLine(String[] fields)
    {
        if (skipNextRow)
        {
            skipNextRow = false;
            return true;
        }
        
        if (fields.length < 2)
        {
            Logger.warning("QuerySongsRequest:parseArtist2AlbumLine: invalid response, value count=" + fields.length);
            return false;
        }
        return ((RawDataStore) DataStoreManager.getRemoteStore(podcast)).addArtistToAlbum(fields[0].trim(), fields[1].trim());
    }

    /**
     * This function parses a song line with ids from the body of the response, and adds it to the list if certain conditions are met.
     * @param fields - the row's fields.
     * @return true if parse succeeded, false otherwise.
     */
    private boolean parseSongLineWithIds(String[] fields)
    {
        if (skipNextRow)
        {
            skipNextRow = false;
            return true;
        }
        
        if (fields.length < 4)
        {
            Logger.warning("QuerySongsRequest:parseSongLineWithIDs: invalid response, value count=" + fields.length);
            return false;
        }
        
        /* retrieve public fields */
        String id     = fields[0].trim();
        String title  = fields[1];
        String artist = fields[2].trim();
        String album  = fields[3].trim();
        
        /* try to parse genre... */
        String genre = null;
        if (fields.length > 4)
        {
            genre = fields[4];
        }
        
        /* default duration to three minutes */
        String  track    = "";
        int duration = 180;
        if (fields.length > 6)
        {
            try
            {
                duration = Integer.parseInt(fields[fields.length - 1]);
                track    = padTrackNumber(Integer.parseInt(fields[fields.length - 2]));
            }
            catch (NumberFormatException ex)
            {
                Logger.error("QuerySongsRequest:parseSongLineWithIDs: invalid numeric field!");
            }
        }
        else // field track and duration missing... download not supported
        {
            if(!settings.isDownloadWarningShown()) {
                settings.setDownloadWarningShown(true); Navigator.showAlert("Warning", "Download not supported. Upgrade your PC software to use this feature.", 10000);
            }
        }
        
        /* add to list and return */
        return ((RawDataStore) DataStoreManager.getRemoteStore(podcast)).addSongWithIDs(id, title, artist, album, genre, track, duration);
    }

    /**
     * This function is called when data has been received from the network.
     * 
     * @param buffer - array of data bytes.
     * @param lo     - low index of byte array to use.
     * @param hi     - number of bytes to use.
     * 
     * @return number of bytes of data used (relative to lo index).
     */
    public int onBodyData(byte[] buffer, int offset, int length)
    {
        if (!compressedV2)
        {
            return super.onBodyData(buffer, offset, length);
        }
        // write data in buffer to cachefile... not parsed until body complete
        songBuffer.writeBytes(buffer, offset, length);
        // send completed percent
        int percent = 100;
        if (bodyLength > 0)
        {
            percent = (connection.getBodyUsed() * 100) / bodyLength;
        }
        listener.onSongQueryProgress(source, this, percent);
        PowerSaveScreen.onUserActivity();
        return length; // all bytes used
    }
    
    /**
     * This function is called when the body of the response has been received in its entirety.
     * @return result of the superclass handler.
     */
    public boolean onBodyComplete()
    {
        if (compressedV2)
        {
            songBuffer.closeSave();
            songBuffer.load(false);
            DataStoreManager.setRemoteStore(podcast, songBuffer);
        }
        listener.onSongQuery(source, this, true);
        Logger.verbose("QuerySongsRequest:onBodyComplete: song download end.");
        return super.onBodyComplete();
    }
    
    /**
     * This function pads the track number of a song to ensure that it can be
     * sorted based on a string compare.
     * 
     * @param index track number of song.
     * 
     * @return padded version of the track number.
     */
    private static String padTrackNumber(int index)
    {
        String pad = "00" + index;
        if (pad.length() > 3)
        {
            pad = pad.substring(pad.length() - 3);
        }
        return pad;
    }

} /* end class QuerySongsRequest */
