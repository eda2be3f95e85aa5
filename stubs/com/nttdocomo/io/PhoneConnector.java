// Stand-in for the phone (DoJa runtime), in plain Java SE: the phone's scratchpad: and http:
// connections, registered into microemu's javax.microedition.io.Connector.
package com.nttdocomo.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.channels.Channels;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public final class PhoneConnector extends ConnectorAdapter
{
    public static void register() {
        final PhoneConnector connector = new PhoneConnector();
        ImplFactory.registerGCF("scratchpad", connector);
        ImplFactory.registerGCF("http", connector);
    }

    public Connection open(final String name, final int mode, final boolean timeouts) throws IOException {
        if (name.startsWith("scratchpad:")) {
            final int at = name.indexOf(";pos=");
            return new Scratchpad(at < 0 ? 0L : Long.parseLong(name.substring(at + 5)));
        }
        return new Http(name);
    }

    // The scratchpad: one file, its place the setting "scratchpad", read and written in place at pos.
    private static final class Scratchpad implements StreamConnection
    {
        private final long pos;

        Scratchpad(final long pos) {
            this.pos = pos;
        }

        private static String file() {
            return System.getProperty("scratchpad", "scratchpad.bin");
        }

        public InputStream openInputStream() throws IOException {
            final FileInputStream in = new FileInputStream(file());
            in.getChannel().position(pos);
            return in;
        }

        public DataInputStream openDataInputStream() throws IOException {
            return new DataInputStream(openInputStream());
        }

        public OutputStream openOutputStream() throws IOException {
            final RandomAccessFile file = new RandomAccessFile(file(), "rw");
            return Channels.newOutputStream(file.getChannel().position(pos));
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            return new DataOutputStream(openOutputStream());
        }

        public void close() {
        }
    }

    private static final class Http implements HttpConnection
    {
        private final String url;
        private String method = "GET";
        private int code;
        private byte[] body;

        Http(final String url) {
            this.url = url;
        }

        public void setRequestMethod(final String requestMethod) {
            method = requestMethod;
        }

        public void connect() throws IOException {
            try {
                final java.net.HttpURLConnection connection = (java.net.HttpURLConnection) URI.create(url).toURL().openConnection();
                connection.setRequestMethod(method);
                code = connection.getResponseCode();
                final InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                body = in == null ? new byte[0] : in.readAllBytes();
                connection.disconnect();
            }
            catch (IOException e) {
                throw new ConnectionException(e.toString());
            }
        }

        public int getResponseCode() {
            return code;
        }

        public InputStream openInputStream() {
            return new ByteArrayInputStream(body);
        }

        public DataInputStream openDataInputStream() {
            return new DataInputStream(openInputStream());
        }

        /**
         * Any request body is refused here, so only requests without one can be sent; on the
         * handset a POST connection takes its body from this stream.
         */
        public OutputStream openOutputStream() throws IOException {
            throw new IOException("no request body");
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            throw new IOException("no request body");
        }

        /**
         * Always null, even when the server sent a Content-Type header, which ContentConnection on
         * the handset reports.
         */
        public String getType() {
            return null;
        }

        public String getEncoding() {
            return null;
        }

        public long getLength() {
            return body == null ? -1 : body.length;
        }

        public void close() {
        }
    }
}
