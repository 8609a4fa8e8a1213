import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.ui.IApplication;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

public final class DataDownloader implements Runnable {
    public int chunkSize = 1024;

    public DataDownloader(boolean b) {
        Engine.skipHeader = b;

        Engine.thread = new Thread(this);
        Engine.thread.start();
    }

    public final void run() {
        HttpConnection httpConnection = null;
        DataInputStream dataInputStream = null;
        try {
            httpConnection = (HttpConnection)
                    Connector.open(IApplication.getCurrentApp().getSourceURL()
                            + Engine.resourceName(Engine.urlKey), 1, true);
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();
            Engine.downloadLength = (int) httpConnection.getLength();
            Engine.downloadBuffer = new byte[Engine.downloadLength];
            dataInputStream = ((InputConnection) httpConnection).openDataInputStream();
            if (Engine.skipHeader) {
                dataInputStream.skip(4L);
                Engine.downloadLength -= 4;
            }
            while (Engine.downloadedCount < Engine.downloadLength && Engine.downloading) {
                int min = Engine.downloadLength - Engine.downloadedCount;
                if (min > chunkSize) min = chunkSize;
                Engine.downloadedCount += dataInputStream.read(Engine.downloadBuffer, Engine.downloadedCount, min);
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
        Engine.downloading = false;
    }
}
