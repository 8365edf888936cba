package com.lanberio.net;

import com.lanberio.util.Logger;

/**
 *  Tracks the state of one connection probe (port and protocol) to the server.
 */
public final class ProbeInfo 
{
    /**
     * The first three match NetManager states 0 to 2; STATE_FAILED marks a probe that failed.
     */
    static public int           STATE_INIT          = 0;
    static public int           STATE_CONNECTING    = 1;
    static public int           STATE_CONNECTED     = 2;
    static public int           STATE_FAILED   = 3;
    
    public int              port                =   0;
    public boolean          useHttp             =   true;
    public NetManager       netManager          =   null;
    public int              state               =   STATE_INIT;
    
    public ProbeInfo(int port, boolean useHttp)
    {
        this.port = port;
        this.useHttp = useHttp;
    }
    
    /**
     * A repeated state is ignored, so nothing is logged.
     */
    public final void setState(int s)
    {
        // no change -- ignore
        if(state == s)
            return;
        
        Logger.trace("ProbeInfo:setState: probeDesc="+describe()+", "+ state + " ==> " + s);
        
        state = s;
    }
    
    /**
     * Requires netManager to be set; if it is null, this throws NullPointerException.
     */
    public final String describe()
    {
        return netManager.describe();
    }
}
