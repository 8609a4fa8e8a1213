/*
 * Runs the downloader against a loopback HTTP server serving a small data.pak, then checks what
 * arrived and what the program reads back. The serve helper builds the file and points the
 * doja.sourceURL property at the server; tearDown then stops the phone, clears that property and
 * stops the server. The tests cover a full start-up to slot 25, a raw download with no header
 * skip, a connection cut short, and a server error.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

public class DownloadTest {

    private HttpServer server;

    // Bytes at the end of the file that the server keeps back, closing early.
    private int withheld;

    @After
    public void tearDown() throws Exception {
        Phone.stop();
        System.clearProperty("doja.sourceURL");
        server.stop(0);
    }

    // A loopback server of data.pak: a 4-byte header, then the title sound
    // (2000 silent bytes) zipped and the lock sound as it is.
    private byte[] serve(final int status) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipped);
        zip.putNextEntry(new ZipEntry("title"));
        zip.write(new byte[2000]);
        zip.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream pack = new DataOutputStream(bytes);
        pack.writeBytes("PAK1");
        pack.writeUTF("/title.");
        pack.writeInt(zipped.size());
        pack.writeInt(2000);
        zipped.writeTo(pack);
        pack.writeUTF("/lock.");
        pack.writeInt(3);
        pack.writeInt(3);
        pack.write(new byte[] {1, 2, 3});
        final byte[] file = bytes.toByteArray();
        // Port 0 lets the system choose a free port, which is read back for the source URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/app/data.pak");
                // Only the exact /app/data.pak path gets the chosen status. With 200 the declared
                // length is the whole file; otherwise -1 sends no body.
                exchange.sendResponseHeaders(found ? status : 404, found && status == 200 ? file.length : -1);
                // Writing withheld bytes fewer than declared ends the connection before the
                // promised length, so with withheld 10 the client sees the stream stop 10 bytes
                // early.
                exchange.getResponseBody().write(file, 0, found && status == 200 ? file.length - withheld : 0);
                exchange.close();
            }
        });
        server.start();
        System.setProperty("doja.sourceURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/app/");
        return file;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1 at the end of the stream.
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    // From the menu, the downloader run to its end, with no header to skip.
    private static void downloadWithoutHeaderSkip() throws Exception {
        Phone.toMenu();
        ArrayOps.urlKey = 0;
        ArrayOps.downloadedCount = 0;
        ArrayOps.downloading = true;
        new DataDownloader(false);
        // The join waits at most Phone.BOUND milliseconds for ArrayOps.thread, so a stalled
        // download cannot hang the test.
        ArrayOps.thread.join(Phone.BOUND);
    }

    @Test
    public void theDataComesFromTheServerAndItsPackedEntriesReadBackWhole() throws Exception {
        byte[] file = serve(200);
        Phone.start();
        // Polls up to 100 times, five frames each, until the stage reaches slot 25.
        for (int i = 0; i < 100 && Phone.stage().slot != 25; i++) {
            Phone.waitFrames(5);
        }
        assertEquals(25, Phone.stage().slot);
        byte[] kept = read(javax.microedition.io.Connector.openInputStream("scratchpad:///1"));
        // The scratchpad copy is expected to lack the 4-byte PAK1 header.
        assertEquals(file.length - 4, kept.length);
        // The title entry was stored zipped, so reading 2000 bytes back shows the loader unpacks
        // it. The lock entry was stored raw, with both sizes equal.
        assertEquals(2000, read(new ResourceLoader(ArrayOps.text("title"), 0).stream).length);
        assertArrayEquals(new byte[] {1, 2, 3}, ArrayOps.readResource("lock"));
        assertNotNull(ArrayOps.game.scene.soundBank.sounds[0].sound);
    }

    @Test
    public void withoutTheHeaderSkipTheWholeFileComes() throws Exception {
        byte[] file = serve(200);
        downloadWithoutHeaderSkip();
        // With no header skip, the count and buffer match the served file byte for byte, header
        // included.
        assertEquals(file.length, ArrayOps.downloadedCount);
        assertArrayEquals(file, ArrayOps.downloadBuffer);
    }

    @Test
    public void aConnectionClosedBeforeTheEndStopsTheDownloadAtWhatCame() throws Exception {
        withheld = 10;
        byte[] file = serve(200);
        downloadWithoutHeaderSkip();
        assertFalse(ArrayOps.thread.isAlive());
        assertEquals(file.length - 10, ArrayOps.downloadedCount);
    }

    @Test
    public void aServerThatFailsLeavesTheScreenAsking() throws Exception {
        serve(500);
        Phone.start();
        InputScreen screen = (InputScreen) Phone.stage();
        for (int i = 0; i < 100 && !screen.awaitingInput; i++) {
            Phone.waitFrames(5);
        }
        // After a 500, the test expects status 102 and nothing written to store 1.
        assertEquals(102, ArrayOps.downloadStatus(ArrayOps.game.scene));
        assertEquals(0, ArrayOps.recordSize(ArrayOps.storeFor((byte) 1)));
    }
}
