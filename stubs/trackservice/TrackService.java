// Stand-in for the online track service the app searches and streams from (no address for the
// real one is in the project). Serves the catalog in catalog.tsv over HTTP on this machine:
// text search over tracks and playlists, a genre's tracks, a playlist's tracks, all a page at a
// time with a next-page link, each track as JSON and each track's stream bytes.
// Run from the project root: java stubs/trackservice/TrackService.java [port]  (default 8089)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrackService {

    static final int PAGE_SIZE = 3;
    static final Map<String, String[]> tracks = new LinkedHashMap<>();
    static final Map<String, String[]> playlists = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path catalog = Path.of(System.getProperty("catalog", "stubs/trackservice/catalog.tsv"));
        for (String line : Files.readAllLines(catalog, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("T")) tracks.put(f[1], f);
            else if (f[0].equals("P")) playlists.put(f[1], f);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TrackService::handle);
        server.start();
        System.out.println("Track service listening on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        String q = query.getOrDefault("q", "").toLowerCase();
        String base = exchange.getRequestURI().getPath() + "?" + (q.isEmpty() ? "" : "q=" + URLEncoder.encode(q, StandardCharsets.UTF_8) + "&");
        List<String> found = new ArrayList<>();
        if (path.length == 2 && path[1].equals("tracks")) {
            for (String[] t : tracks.values())
                if ((t[2] + " " + t[4]).toLowerCase().contains(q)) found.add(trackJson(t));
        } else if (path.length == 2 && path[1].equals("playlists")) {
            for (String[] p : playlists.values())
                if ((p[2] + " " + p[4]).toLowerCase().contains(q)) found.add(playlistJson(p));
        } else if (path.length == 4 && path[1].equals("genres") && path[3].equals("tracks")) {
            for (String[] t : tracks.values())
                if (t[5].equals(path[2])) found.add(trackJson(t));
        } else if (path.length == 4 && path[1].equals("playlists") && playlists.containsKey(path[2])) {
            for (String id : playlists.get(path[2])[5].split(",")) found.add(trackJson(tracks.get(id)));
        } else if (path.length == 3 && path[1].equals("tracks") && tracks.containsKey(path[2])) {
            send(exchange, 200, "application/json", trackJson(tracks.get(path[2])).getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.length == 4 && path[1].equals("tracks") && path[3].equals("stream") && tracks.containsKey(path[2])) {
            send(exchange, 200, "audio/mpeg", stream(tracks.get(path[2])));
            return;
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int from = Math.min(found.size(), (page - 1) * PAGE_SIZE), to = Math.min(found.size(), from + PAGE_SIZE);
        String next = to < found.size() ? quote(base + "page=" + (page + 1)) : "null";
        String body = "{\"collection\":[" + String.join(",", found.subList(from, to)) + "],\"next_href\":" + next + "}";
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    /** A track's stream: its own bytes, a second of sound's worth for every ten seconds it lasts. */
    static byte[] stream(String[] t) {
        byte[] seed = ("ID3" + t[1] + t[2]).getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[Integer.parseInt(t[6]) / 10000 * 1600];
        for (int i = 0; i < bytes.length; i++) bytes[i] = seed[i % seed.length];
        return bytes;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String user(String id, String name) {
        return "{\"id\":" + id + ",\"username\":" + quote(name) + ",\"avatar_url\":" + quote("/users/" + id + "/avatar") + "}";
    }

    static String trackJson(String[] t) {
        return "{\"id\":" + t[1] + ",\"title\":" + quote(t[2]) + ",\"user\":" + user(t[3], t[4])
                + ",\"genre\":" + quote(t[5]) + ",\"duration\":" + t[6] + ",\"likes_count\":" + t[7]
                + ",\"playback_count\":" + t[8] + ",\"description\":" + quote(t[9])
                + ",\"artwork_url\":" + quote("/tracks/" + t[1] + "/artwork")
                + ",\"stream_url\":" + quote("/tracks/" + t[1] + "/stream")
                + ",\"permalink_url\":" + quote("/tracks/" + t[1]) + "}";
    }

    static String playlistJson(String[] p) {
        return "{\"id\":" + p[1] + ",\"title\":" + quote(p[2]) + ",\"user\":" + user(p[3], p[4])
                + ",\"track_count\":" + p[5].split(",").length + ",\"artwork_url\":" + quote("/playlists/" + p[1] + "/artwork")
                + ",\"tracks_uri\":" + quote("/playlists/" + p[1] + "/tracks") + "}";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
