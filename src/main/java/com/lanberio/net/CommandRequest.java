/*
 * Builds a COMMAND message that carries this request's sequence id, a reference sequence and a
 * command text, and accepts any reply without reading it.
 */
package com.lanberio.net;

/**
 * Class CommandRequest - sends a command to the server; the response is
 * ignored.
 */
public final class CommandRequest extends ServiceRequest
{
    private String command = null;
    private int refSeq = -1;

    public CommandRequest(ProxySocket sock, int ref, String cmd)
    {
        super(sock);
        command = cmd;
        refSeq = ref;
    }

    public final void setRefSeq(int refSeq)
    {
        this.refSeq = refSeq;
    }

    public final String getRequestName()
    {
        return "COMMAND";
    }

    public final String buildRequest()
    {
        // Example: id 7, ref 3 and cmd "stop" give the lines COMMAND, Seq: 7, RefSeq: 3 and
        // Command: stop, then an empty line that ends the headers.
        String szRet = "COMMAND\r\n" + "Seq: " + id + "\r\n" + "RefSeq: " + refSeq + "\r\n";
        szRet += "Command: " + command + "\r\n";
        szRet += "\r\n";
        return szRet;
    }

    public final boolean onHeadersComplete()
    {
        return true;
    }

    /**
     * Returning true for every header keeps parsing going while storing nothing.
     */
    public final boolean onHeaderLine(String name, String value)
    {
        return true;
    }
}
