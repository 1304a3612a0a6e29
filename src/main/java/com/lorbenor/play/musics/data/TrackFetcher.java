/*
 * Turns the service's JSON pages into track and playlist objects. Each public call builds a path;
 * tracks or playlists fetch it through fetchPage, which sets the paging state from next_href, then
 * map each entry of collection to an object. url makes relative addresses, in paths and in fields,
 * absolute against serviceUrl, so a full next_href is used as it stands. Absent fields take the
 * defaults of JSONObject's opt methods: zero or an empty string.
 */
package com.lorbenor.play.musics.data;

import android.net.Uri;
import android.text.TextUtils;

import com.lorbenor.play.musics.download.HttpFetcher;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.SelectionState;
import com.lorbenor.play.musics.object.TrackInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The client of the online track service: searches tracks and playlists, a genre's tracks and a
 * playlist's tracks, a page at a time. Every call blocks, so it runs on a worker thread. The
 * SelectionState passed in is the paging: after each call it is selected when a next page exists,
 * and its label holds that page's address, which fetchNextTracks and fetchNextPlaylists take.
 * A failed request gives an empty list and no next page.
 */
public class TrackFetcher {

    /** The service's address; by default the stand-in on this machine (see the README). */
    public static String serviceUrl = "http://localhost:8089";

    /**
     * "/tracks?q=a" becomes serviceUrl followed by "/tracks?q=a"; anything starting with http,
     * https included, is kept; an empty path gives serviceUrl itself.
     */
    private static String url(String path) {
        return path.startsWith("http") ? path : serviceUrl + path;
    }

    private static JSONArray fetchPage(String path, SelectionState paging) {
        // Reset before the request, so any failure below leaves no next page.
        paging.setSelected(false);
        paging.setLabel("");
        try {
            // HttpFetcher gives an empty string on failure, which JSONObject rejects; that
            // exception, like bad JSON or a missing collection, ends in the catch and an empty
            // list.
            JSONObject page = new JSONObject(new HttpFetcher().fetch(url(path)));
            String next = page.optString("next_href", "");
            // Only a non-empty value that is not JSON null marks a next page.
            if (!TextUtils.isEmpty(next) && !page.isNull("next_href")) {
                paging.setSelected(true);
                paging.setLabel(next);
            }
            return page.getJSONArray("collection");
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    private static ArrayList<LorbenorTrackObject> tracks(String path, SelectionState paging) {
        JSONArray items = fetchPage(path, paging);
        ArrayList<LorbenorTrackObject> tracks = new ArrayList<LorbenorTrackObject>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Without a user object the user id is 0 and the name and avatar are empty; the avatar
            // is made absolute only when a user exists.
            JSONObject user = item.optJSONObject("user");
            LorbenorTrackObject track = new LorbenorTrackObject();
            track.setId(item.optLong("id"));
            track.setTitle(item.optString("title"));
            track.setUserId(user == null ? 0 : user.optLong("id"));
            track.setUsername(user == null ? "" : user.optString("username"));
            track.setAvatarUrl(user == null ? "" : url(user.optString("avatar_url")));
            track.setArtworkUrl(url(item.optString("artwork_url")));
            // The same description string fills both the description and its text form.
            track.setDescription(item.optString("description"));
            track.setDescriptionText(item.optString("description"));
            track.setDuration(item.optLong("duration"));
            track.setLikesCount(item.optLong("likes_count"));
            track.setPlaybackCount(item.optLong("playback_count"));
            // Stream and page links are made absolute like the artwork.
            track.setLinkStream(url(item.optString("stream_url")));
            track.setPermalinkUrl(url(item.optString("permalink_url")));
            tracks.add(track);
        }
        return tracks;
    }

    private static ArrayList<TrackInfo> playlists(String path, SelectionState paging) {
        JSONArray items = fetchPage(path, paging);
        ArrayList<TrackInfo> playlists = new ArrayList<TrackInfo>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject user = item.optJSONObject("user");
            TrackInfo playlist = new TrackInfo();
            playlist.setTrackId(item.optLong("id"));
            playlist.setTitle(item.optString("title"));
            playlist.setUserId(user == null ? 0 : user.optLong("id"));
            playlist.setUsername(user == null ? "" : user.optString("username"));
            playlist.setAvatarUrl(user == null ? "" : url(user.optString("avatar_url")));
            playlist.setArtworkUrl(url(item.optString("artwork_url")));
            playlist.setTrackCount(item.optInt("track_count"));
            // Kept as the service gave it; fetchPlaylistTracks passes it through url.
            playlist.setPath(item.optString("tracks_uri"));
            playlists.add(playlist);
        }
        return playlists;
    }

    public static ArrayList<LorbenorTrackObject> searchTracks(String query, SelectionState paging) {
        // Uri.encode percent-encodes the query, so "a b" becomes "/tracks?q=a%20b".
        return tracks("/tracks?q=" + Uri.encode(query), paging);
    }

    public static ArrayList<LorbenorTrackObject> fetchNextTracks(SelectionState paging) {
        // Call only while paging is selected; its label is then the next page's address from the
        // previous call.
        return tracks(paging.getLabel(), paging);
    }

    public static ArrayList<LorbenorTrackObject> fetchPlaylistTracks(String path, SelectionState paging) {
        return tracks(path, paging);
    }

    public static ArrayList<LorbenorTrackObject> fetchCategoryTracks(String category, SelectionState paging) {
        // The genre is encoded as a single path segment.
        return tracks("/genres/" + Uri.encode(category) + "/tracks", paging);
    }

    public static ArrayList<TrackInfo> searchPlaylists(String query, SelectionState paging) {
        return playlists("/playlists?q=" + Uri.encode(query), paging);
    }

    public static ArrayList<TrackInfo> fetchNextPlaylists(SelectionState paging) {
        return playlists(paging.getLabel(), paging);
    }
}
