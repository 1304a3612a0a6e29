package com.lorbenor.play.musics.download;

/**
 * Plain GET of a URL's body; any failure gives an empty string, so callers need no try.
 */
public class HttpFetcher {

    public String fetch(String url) {
        try {
            // Runtime exceptions are caught as well, so no failure reaches the caller.
            return HttpServiceHelper.requestGet(url, null);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
