/*
 * Downloads a resource over HTTP on its own thread into shared ArrayOps fields that other code
 * polls. The constructor records whether a 4-byte prefix is skipped and starts the thread. run
 * opens the application's source URL plus a resource name and sizes downloadBuffer from the
 * reported length. It reads chunks of at most chunkSize bytes with a 50 ms pause between them,
 * advancing downloadedCount. Clearing ArrayOps.downloading stops the loop early, and run clears it
 * itself on exit after success or a caught exception.
 */
import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.ui.IApplication;

import java.io.DataInputStream;

import javax.microedition.io.Connector;

public final class DataDownloader implements Runnable {
    public int chunkSize = 1024;

    public DataDownloader(boolean b) {
        ArrayOps.skipHeader = b;

        ArrayOps.thread = new Thread(this);
        ArrayOps.thread.start();
    }

    public final void run() {
        HttpConnection httpConnection = null;
        DataInputStream dataInputStream = null;
        try {
            httpConnection = (HttpConnection)
                    Connector.open(IApplication.getCurrentApp().getSourceURL()
                            + ArrayOps.resourceName(ArrayOps.urlKey), 1, true);
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();
            // The buffer is sized before the prefix is skipped, so with skipHeader its last 4
            // bytes stay unused.
            ArrayOps.downloadLength = (int) httpConnection.getLength();
            ArrayOps.downloadBuffer = new byte[ArrayOps.downloadLength];
            dataInputStream = httpConnection.openDataInputStream();
            if (ArrayOps.skipHeader) {
                dataInputStream.skip(4L);
                ArrayOps.downloadLength -= 4;
            }
            // The loop runs only while downloading is already true; downloadedCount is not reset
            // here, so it must start at zero for a fresh download.
            while (ArrayOps.downloadedCount < ArrayOps.downloadLength && ArrayOps.downloading) {
                int min = ArrayOps.downloadLength - ArrayOps.downloadedCount;
                if (min > chunkSize) min = chunkSize;
                int read = dataInputStream.read(ArrayOps.downloadBuffer, ArrayOps.downloadedCount, min);
                if (read < 0) break;
                ArrayOps.downloadedCount += read;
                try {
                    Thread.sleep(50L);
                } catch (Throwable ignored) {}
            }
            dataInputStream.close();
            httpConnection.close();
        } catch (Exception e) {
            try {
                dataInputStream.close();
            } catch (Exception ignored) {}
            try {
                httpConnection.close();
            } catch (Exception ignored) {}
        }
        ArrayOps.downloading = false;
    }
}
