/*
 * Fetches lyric search results for free text: a GET request to ServiceUrls.listUrl with the
 * URL-encoded query appended, and a JSON array body that Gson parses into LyricResult objects.
 */
package com.lorbenor.play.musics.download;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lorbenor.play.musics.object.LyricResult;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LyricSearch {

    public static List<LyricResult> search(Context context, String query) {
        List<LyricResult> list = new ArrayList<LyricResult>();
        try {
            String bodyResponse = HttpServiceHelper
                    .requestGet(ServiceUrls.listUrl + URLEncoder.encode(query),
                            null);
            if (!TextUtils.isEmpty(bodyResponse)) {
                Gson gson = new Gson();
                LyricResult[] results = gson.fromJson(bodyResponse, LyricResult[].class);
                // Arrays.asList gives a fixed-size list. An empty body or any exception returns
                // the empty ArrayList instead.
                list = Arrays.asList(results);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
