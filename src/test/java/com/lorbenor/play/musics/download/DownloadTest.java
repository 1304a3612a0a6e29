/*
 * Robolectric tests that run HttpFetcher and DownloadThread against an HttpServer on the loopback
 * address, which is started before each test and stopped after it. The download tests store a
 * track row, start the download, wait for the thread, then reread the row to check its status and
 * path against the file written under SCached.
 */
package com.lorbenor.play.musics.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;


import com.lorbenor.play.musics.object.DatabaseManager;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.TrackStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The HTTP layer and the downloader against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final byte[] SONG = "ID3 not really an mp3".getBytes();
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/text", exchange -> {
            byte[] body = "hello\nworld".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        // HttpServer matches contexts by path prefix, so /stream/5 reaches this handler.
        server.createContext("/stream", exchange -> {
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(SONG); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Makes the SCached folder in Robolectric's external storage, which is where the download
        // test looks for the saved file.
        new File(Environment.getExternalStorageDirectory(), "SCached").mkdirs();
    }

    @After
    public void stop() {
        server.stop(0);
        DatabaseManager.getDatabase(context).close();
    }

    @Test
    public void fetchReturnsTheBodyOrNothing() throws Exception {
        // The expected text ends with a newline that the served body lacks, so fetch is expected
        // to end each line it reads with one.
        assertEquals("hello\nworld\n", new HttpFetcher().fetch(base + "/text"));
        server.stop(0);
        // With the server stopped the connection fails, and fetch is expected to return an empty
        // string rather than throw.
        assertEquals("", new HttpFetcher().fetch(base + "/text"));
    }

    private LorbenorTrackObject download(long id, String link) throws Exception {
        TrackStore store = new TrackStore(context);
        LorbenorTrackObject track = new LorbenorTrackObject();
        track.setId(id);
        track.setTitle("Song " + id);
        track.setLinkStream(link);
        track.setStatus(1);
        store.addTrack(track);
        DownloadThread thread = DownloadThread.getInstance(context);
        thread.startDownload(track);
        // Waits at most ten seconds for the thread, then rereads the row as it stands at that
        // point.
        thread.join(10000);
        return store.getTrack(id);
    }

    @Test
    public void aDownloadIsSavedAndMarkedDone() throws Exception {
        LorbenorTrackObject done = download(5, base + "/stream/5");
        File file = new File(Environment.getExternalStorageDirectory(), "SCached/5.mp3");
        assertEquals(3, done.getStatus());
        assertEquals(file.getAbsolutePath(), done.getPath());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFailedDownloadIsMarkedFailedAndLeavesNoFile() throws Exception {
        // No context covers /missing, so the server answers 404, and the track is expected to end
        // with status 4 and no file.
        LorbenorTrackObject failed = download(6, base + "/missing/6");
        assertEquals(4, failed.getStatus());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "SCached/6.mp3").exists());
    }
}
