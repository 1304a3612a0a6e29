/*
 * Holds lyric service endpoint prefixes, decoded from Base64 once at class load, and a media-kind
 * enum; LyricSearch appends an encoded query to listUrl.
 */
package com.lorbenor.play.musics.download;

public class ServiceUrls {

    public static final String listUrl = AppUtils.decodeBase64("aHR0cDovL3d3dy5pb3NwYXJzZXIyLmNvbS9zMC9hcGkvU2VydmljZXMvZ2V0THlyaWMvTGlzdEx5cmljP3RyYWNrPQ==");
    public static final String detailUrl = AppUtils.decodeBase64("aHR0cDovL3d3dy5pb3NwYXJzZXIyLmNvbS9zMC9hcGkvU2VydmljZXMvZ2V0THlyaWMvZGV0YWlsc2x5cmljP3VybD0=");

    public static enum MediaKind {
        Song, Playlists
    }
}
