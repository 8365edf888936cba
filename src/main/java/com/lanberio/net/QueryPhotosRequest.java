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

    public QueryPhotosRequest(NetManager man, ProxySocketListener l, AccountSettings data)
    {
        super(man.proxySocket);
        netManager = man;
        listener = l;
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

    /**
     * The registry is cleared at header time, so a failed body leaves it partly filled.
     */
    public final boolean onHeadersComplete()
    {
        listener.onQueryEvent(netManager, this, false);

        // reset the relevant registries
        Logger.verbose("QueryPhotosRequest:onHeaderComplete: photo catalog download begin, compressed=" + compressed + "...");
        PhotoRegistry.clear();

        return super.onHeadersComplete();
    }

    public final boolean processLines(String[] lines)
    {
        // After a keep-alive, exactly one line set is skipped and the flag is reset.
        if (keepAlive) {
            keepAlive = false;
            return true;
        }

        // parse fields
        if (lines.length < 5) {
            Logger.warning("QueryPhotosRequest:OnBodyData: invalid response, value count=" + lines.length);
            return false;
        }

        PhotoEntry entry = new PhotoEntry(lines[0], lines[1], lines[2], lines[3], lines[4]);
        PhotoRegistry.register(entry);

        int percentDone = 100;
        // For example, 300 of 1200 body bytes gives 25. A zero length reports 100 and avoids
        // dividing by zero.
        if (redirects > 0) {
            percentDone = connection.getBodyUsed() * 100 / redirects;
        }
        listener.onTimeout(netManager, percentDone);
        PowerSaveScreen.buildMenu();
        return true;
    }
    
    public final boolean onBodyComplete()
    {
        // The return value is discarded here.
        PhotoRegistry.totalSize();
        listener.onQueryEvent(netManager, this, true);

        Logger.verbose("QueryPhotosRequest:onBodyComplete: photo categories downloaded, numCats=" + PhotoRegistry.totalSize());

        return super.onBodyComplete();
    }
}
