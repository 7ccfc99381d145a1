/*
 * Loads a picture from a URL through a given Volley ImageLoader and shows it. The view keeps its
 * current request so that a new URL cancels the old one.
 */
package com.valvavio.FeelMyLoveMarathi.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * An image view that fetches its picture through the app's Volley ImageLoader and shows it.
 */
public class FeedImageView extends ImageView {
    private ImageLoader.ImageContainer imageContainer;

    public FeedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        // Cancelling first keeps a reused view from being set by a slower, older request.
        if (imageContainer != null) {
            imageContainer.cancelRequest();
        }
        imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // On a cache miss the loader reports at once with a null bitmap before the real
                // one arrives; skipping null keeps the current picture meanwhile, and an error
                // leaves it as it is.
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
}
