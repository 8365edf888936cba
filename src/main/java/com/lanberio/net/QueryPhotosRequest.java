/*
 * Requests the compressed photo catalog and fills the photo registry from the reply. When the
 * headers arrive, it tells the listener the query began and clears the registry. Each row of at
 * least five fields becomes a registered PhotoEntry, and a percent figure goes to the listener. At
 * body end the listener gets the same call with true. processRow is the per-row hook of the
 * QueryRequest base.
 */
package com.lanberio.net;

import com.lanberio.PowerSaveScreen;
import com.lanberio.account.AccountSettings;
import com.lanberio.photo.PhotoEntry;
import com.lanberio.photo.PhotoRegistry;
import com.lanberio.util.Logger;

/**
 * Class QueryPhotosRequest - sends a QUERYPHOTO request to the server and
 * parses the photo entries of the response.
 */
public final class QueryPhotosRequest extends QueryRequest
{
    private NetManager netManager = null;
    private ProxySocketListener listener = null;

    public QueryPhotosRequest(NetManager netManager, ProxySocketListener listener, AccountSettings account)
    {
        super(netManager.proxySocket);
        this.netManager = netManager;
        this.listener = listener;
    }

    public final String getRequestName()
    {
        return "QUERYPHOTO";
    }

    public final String buildRequest()
    {
        String szRet = "QUERYPHOTO\r\n" + "Seq: " + id + "\r\n" + "Compress: t\r\n" + "\r\n";
        return szRet;
    }

    public final boolean onHeadersComplete()
    {
        // The listener is notified before the registry is cleared.
        listener.onPhotoQuery(netManager, this, false);

        // reset the relevant registries
        Logger.verbose("QueryPhotosRequest:onHeaderComplete: photo catalog download begin, compressed=" + compressed + "...");
        PhotoRegistry.clear();

        return super.onHeadersComplete();
    }

    public final boolean processRow(String[] fields)
    {
        // With skipNextRow set, exactly one row is skipped and the flag is reset.
        if (skipNextRow) {
            skipNextRow = false;
            return true;
        }

        // parse fields
        if (fields.length < 5) {
            Logger.warning("QueryPhotosRequest:OnBodyData: invalid response, value count=" + fields.length);
            return false;
        }

        PhotoEntry entry = new PhotoEntry(fields[0], fields[1], fields[2], fields[3], fields[4]);
        PhotoRegistry.register(entry);

        int percentDone = 100;
        if (bodyLength > 0) {
            // Example: 3000 of 12000 body bytes used gives 25; with no known length the figure
            // stays 100.
            percentDone = connection.getBodyUsed() * 100 / bodyLength;
        }
        listener.onPhotoQueryProgress(netManager, percentDone);
        // Each parsed row counts as user activity for the power-save screen.
        PowerSaveScreen.onUserActivity();
        return true;
    }
    
    public final boolean onBodyComplete()
    {
        PhotoRegistry.totalSize();
        // The final notification comes after every row has been registered.
        listener.onPhotoQuery(netManager, this, true);

        Logger.verbose("QueryPhotosRequest:onBodyComplete: photo categories downloaded, numCats=" + PhotoRegistry.totalSize());

        return super.onBodyComplete();
    }
}
