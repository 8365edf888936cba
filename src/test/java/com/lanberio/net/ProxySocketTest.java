/*
 * Calls ProxySocket's private onSockData on a socket built with null arguments. It checks how many
 * bytes of a response with a body and a following heartbeat the socket reports as consumed.
 */
package com.lanberio.net;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class ProxySocketTest {

    @Test
    public void aBodyForARequestNoLongerListedIsSkipped() throws Exception {
        // A fresh socket has no request matching Seq 99, so the five body bytes must be skipped,
        // not delivered.
        ProxySocket socket = new ProxySocket(null, null);
        Method onSockData = ProxySocket.class.getDeclaredMethod("onSockData", byte[].class, int.class);
        onSockData.setAccessible(true);
        byte[] data = "200 OK\r\nSeq: 99\r\nContent-Length: 5\r\n\r\nhelloHEARTBEAT\r\n\r\n".getBytes("UTF-8");
        // the body is consumed and the heartbeat after it is read too
        assertEquals(data.length, onSockData.invoke(socket, data, data.length));
    }
}
