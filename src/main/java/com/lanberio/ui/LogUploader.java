package com.lanberio.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import com.lanberio.account.AccountSettings;
import com.lanberio.util.HttpUrl;
import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

final class LogUploader extends Thread {
    private AccountSettings settings = null;

    /**
     * LogUploader constructor.
     *
     * @param form Parent screen reference.
     * @param app The main MIDlet object.
     */
    public LogUploader(LogForm form, AccountSettings app) {
        settings = app;

        // start uploader
        super.start();
    }

    /**
     * Upload logfile to the server.
     */
    public final void run() {
        try {
            // multipart boundary key
            String bound = "---------------------------7d685421054";

            // upload server host
            String url = this.settings.config.cfgUpload;
            HttpUrl target = HttpUrl.parse(url);
            String host = target.host;

            // open socket connection
            SocketConnection sc = (SocketConnection)Connector.open(
                    "socket://" + host + ":" + target.port, Connector.READ_WRITE, true);

            // open socket output stream
            DataOutputStream os = sc.openDataOutputStream();

            // total length of the log lines
            int length = 0;

            // build multi-part data string
            String data = "";

            // add proxy
            data += "--" + bound + "\r\n";
            data += "Content-Disposition: form-data; name=\"proxy\"\r\n";
            data += "\r\n";
            data += this.settings.config.getProxyHost() + "\r\n";

            // add username
            data += "--" + bound + "\r\n";
            data += "Content-Disposition: form-data; name=\"userName\"\r\n";
            data += "\r\n";
            data += this.settings.config.getUserName() + "\r\n";

            // add password, as its hex digest like the photo and video uploads
            data += "--" + bound + "\r\n";
            data += "Content-Disposition: form-data; name=\"password\"\r\n";
            data += "\r\n";
            data += MiscUtils.digestHex(this.settings.config.getPassword()) + "\r\n";

            // add platform
            data += "--" + bound + "\r\n";
            data += "Content-Disposition: form-data; name=\"platform\"\r\n";
            data += "\r\nJava\r\n";

            // add version
            data += "--" + bound + "\r\n";
            data += "Content-Disposition: form-data; name=\"version\"\r\n";
            data += "\r\n" + AccountSettings.appVersion + "\r\n";

            // add file header
            data += "--" + bound + "\r\n";
            data += "Content-Disposition: form-data; name=\"logfile\"; filename=\"logfile.txt\"\r\n";
            data += "Content-Type: application/octet-stream\r\n";
            data += "\r\n";

            // build closing sequence
            String postfix = "\r\n" + "--" + bound + "--\r\n";
            postfix += "\r\n";

            // get length of log history
            for (Enumeration e = Logger.history.elements(); e.hasMoreElements();) {
                // get next element
                String s = (String)e.nextElement();

                // add length of element, in the bytes written below
                length += s.getBytes().length;
            }

            // build request header
            String targetStr = "";

            // add command
            targetStr += "POST " + url.substring(url.indexOf('/', "http://".length())) + " HTTP/1.1\r\n";

            // add content type
            targetStr += "Content-Type: multipart/form-data; boundary=" + bound +
                "\r\n";

            // add accepted encodings
            targetStr += "Accept-Encoding: gzip, deflate\r\n";

            // add user agent, hosts and content length headers
            targetStr += "User-Agent: myMobileMediaJava\r\n";
            targetStr += "Host: " + host + "\r\n";
            targetStr += "Content-Length: " +
                (data.getBytes().length + length + postfix.getBytes().length) + "\r\n";

            // add connect option
            targetStr += "Connection: Keep-Alive\r\n";
            targetStr += "Cache-Control: no-cache\r\n";
            targetStr += "\r\n";

            // write post request
            os.write(targetStr.getBytes());
            os.flush();

            // write prefix
            os.write(data.getBytes());
            os.flush();

            // write log history
            for (Enumeration e = Logger.history.elements(); e.hasMoreElements();) {
                // get next log line
                String s = (String)e.nextElement();

                // write line to logfile
                os.write(s.getBytes());
            }

            // write postfix
            os.write(postfix.getBytes());
            os.flush();

            // close output stream
            os.close();

            // get a input stream
            DataInputStream is = sc.openDataInputStream();

            // create input byte array buffer
            byte[] b = new byte[100];

            // read the input
            while (is.available() > 0) {
                // perform read operation
                is.read(b);
            }

            // close streams/socket connection
            is.close();
            sc.close();
        } catch (Throwable ex) {
            Logger.warning("LogUploader.run(): ex=" + ex);
        }
    }
}
