package com.valvavio.FeelMyLoveMarathi;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

/**
 * The application class: one Volley queue and image loader for every screen, and the static
 * state the screens share.
 */
public class ApplicationContext extends Application {

    /**
     * Set before the detail screen opens: its first page shows the item at pageIndex.
     */
    public static boolean showPageIndex;
    public static int pageIndex;
    public static boolean isOnline;
    /**
     * Counts the detail pages built; every third one offers an interstitial.
     */
    public static int lastIndex;
    public static String jokesTag = "Jokes";

    private static ApplicationContext instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so that getInstance returns this object once the process has created it; it
        // returns null before that.
        instance = this;
    }

    public static synchronized ApplicationContext getInstance() {
        return instance;
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built on first use and started once. Every later call returns this same queue, so
            // all requests share one disk cache under getCacheDir().
            requestQueue = new RequestQueue(new DiskBasedCache(getCacheDir()), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // The tag lets requests be cancelled as a group through the queue.
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // sizeOf is not overridden, so the limit counts entries: at most 20 bitmaps are
                // held, and the least recently used one is dropped first.
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
