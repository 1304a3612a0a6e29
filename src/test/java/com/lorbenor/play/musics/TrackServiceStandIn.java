/*
 * Lazily starts one external Java process per test JVM running the track service source file on a
 * free local port, and hands every caller the same base URL. The port comes from opening and
 * closing a ServerSocket on port 0, and the first output line must mention listening or startup
 * fails. A shutdown hook destroys the process when the JVM exits.
 */
package com.lorbenor.play.musics;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** Starts the track service stand-in the way the README does, on a free port of this machine. */
public final class TrackServiceStandIn {

    private static Process process;
    private static String url;

    private TrackServiceStandIn() {
    }

    /**
     * synchronized so concurrent first calls start only one process.
     */
    public static synchronized String url() throws Exception {
        if (process == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // The source path is relative, so it resolves against the test run's working
            // directory.
            process = new ProcessBuilder(java, "stubs/trackservice/TrackService.java", String.valueOf(port))
                    .redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = out.readLine();
            if (line == null || !line.contains("listening")) {
                throw new IllegalStateException("track service did not start: " + line);
            }
            url = "http://127.0.0.1:" + port;
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        }
        return url;
    }
}
