package com.lorbenor.play.musics.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lorbenor.play.music.R;
import com.lorbenor.play.music.util.MediaUtils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads artwork by URL off the UI thread into image views, keeping what it loaded in a memory
 * cache shared by every loader; a view shows default_disc (or the placeholder given) until its
 * picture comes, and keeps it when none can be had.
 */
public class ImageLoader {

    /**
     * LruCache counts entries here, so it keeps 64 bitmaps of any size, shared by all loaders.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);
    /**
     * At most three downloads at once; more wait in the queue.
     */
    private static final ExecutorService workers = Executors.newFixedThreadPool(3);
    /**
     * Each view's last requested URL; weak keys let views that are gone be collected.
     */
    private static final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    public void displayImage(final String url, final ImageView view, int placeholder) {
        Bitmap cached = TextUtils.isEmpty(url) ? null : cache.get(url);
        synchronized (pending) {
            // Recorded even on a cache hit or an empty URL, so an older download still running
            // never replaces the view's picture.
            pending.put(view, url);
        }
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Placeholder 0 means default_disc.
        view.setImageResource(placeholder != 0 ? placeholder : R.drawable.default_disc);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        workers.execute(new Runnable() {
            @Override
            public void run() {
                // Requests for the same URL made before it is cached each download it.
                final Bitmap bitmap = getBitmap(url);
                // Views are changed only on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (pending) {
                            // A recycled row may have asked for another picture meanwhile.
                            if (bitmap != null && url.equals(pending.get(view))) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
        });
    }

    /** The picture at the URL, from the cache or downloaded; null when it can't be had. */
    public Bitmap getBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bitmap = cache.get(url);
        if (bitmap == null) {
            bitmap = MediaUtils.downloadBitmap(url);
            if (bitmap != null) {
                // Failures are not cached, so a later call tries again.
                cache.put(url, bitmap);
            }
        }
        return bitmap;
    }
}
