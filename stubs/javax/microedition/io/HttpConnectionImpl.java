// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package javax.microedition.io;

import com.nttdocomo.io.ConnectionException;
import com.nttdocomo.io.HttpConnection;
import java.io.*;
import java.net.*;

/** HttpConnection over java.net; a body written before connect() is sent by it. */
final class HttpConnectionImpl implements HttpConnection {
    private final HttpURLConnection conn;
    private String method = GET;
    private ByteArrayOutputStream body;
    private boolean connected;

    HttpConnectionImpl(String url, boolean timeouts) throws IOException {
        conn = (HttpURLConnection) new URL(url).openConnection();
        if (timeouts) {
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
        }
    }

    public synchronized void setRequestMethod(String method) throws IOException {
        checkNotConnected();
        this.method = method;
    }

    public synchronized void connect() throws IOException {
        if (connected) return;
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body.toByteArray());
            out.close();
        }
        int code = conn.getResponseCode();
        connected = true;
        if (code != HttpURLConnection.HTTP_OK) throw new ConnectionException(code);
    }

    public int getResponseCode() throws IOException {
        try {
            connect();
        } catch (ConnectionException e) {
            // the code is what the caller asks for
        }
        return conn.getResponseCode();
    }

    public synchronized long getLength() { return connected ? conn.getContentLengthLong() : -1; }
    public synchronized String getType() { return connected ? conn.getContentType() : null; }
    public synchronized String getEncoding() { return connected ? conn.getContentEncoding() : null; }

    public InputStream openInputStream() throws IOException {
        connect();
        return conn.getInputStream();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public synchronized OutputStream openOutputStream() throws IOException {
        checkNotConnected();
        body = new ByteArrayOutputStream();
        return body;
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() { conn.disconnect(); }

    private void checkNotConnected() throws IOException {
        if (connected) throw new IOException("already connected");
    }
}
