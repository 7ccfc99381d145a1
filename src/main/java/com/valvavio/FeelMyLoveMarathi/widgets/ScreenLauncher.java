package com.valvavio.FeelMyLoveMarathi.widgets;

import android.content.Context;
import android.content.Intent;

import com.valvavio.FeelMyLoveMarathi.Activities.ImagesSubsActivity;
import com.valvavio.FeelMyLoveMarathi.Activities.ReaderSubsActivity;
import com.valvavio.FeelMyLoveMarathi.Activities.TrendSubsActivity;
import com.valvavio.FeelMyLoveMarathi.Fragments.ImageFeedFragment3;
import com.valvavio.FeelMyLoveMarathi.Fragments.SearchingFragment;
import com.valvavio.FeelMyLoveMarathi.SearchSubsActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Opens the menu's screens. Each screen reads what to show from its static fields, so they are
 * set before it starts.
 */
public class ScreenLauncher {

    public static void openCategory(Context context, String code, String title) {
        ReaderSubsActivity.categoryName = code;
        ReaderSubsActivity.title = title;
        context.startActivity(new Intent(context, ReaderSubsActivity.class));
    }

    public static void openImageCategory(Context context, String category, String title) {
        ImagesSubsActivity.categoryName = category;
        ImagesSubsActivity.sectionTitle = title;
        context.startActivity(new Intent(context, ImagesSubsActivity.class));
    }

    public static void openStatusFeed(Context context, String category, String type) {
        TrendSubsActivity.categoryName = category;
        TrendSubsActivity.title = type;
        context.startActivity(new Intent(context, TrendSubsActivity.class));
    }

    /**
     * The result fragments put their search word into the request URL as it is, so it is handed
     * to them URL-encoded.
     */
    public static void openSearch(Context context, String query) {
        SearchSubsActivity.searchText = query;
        try {
            // URLEncoder uses form encoding: "love you" becomes "love+you", and non-ASCII letters
            // become %XX bytes of their UTF-8 form.
            SearchingFragment.searchQuery = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
        // Both result fragments get the same encoded query.
        ImageFeedFragment3.searchQuery = SearchingFragment.searchQuery;
        context.startActivity(new Intent(context, SearchSubsActivity.class));
    }
}
