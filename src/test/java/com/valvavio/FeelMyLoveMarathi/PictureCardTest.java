/*
 * Opens the Romantic category and the launcher, keeps the category's three tab fragments and the
 * launcher's DP grid in feeds, and waits until every adapter holds 50 items. Each test works on
 * the first card of each feed. It reads the card's item by reflection, may edit it and rebind the
 * card, clicks its buttons, and checks toasts, saved files, started intents and permission
 * requests. savedFile derives the expected file from the item's timestamp, so tests that save
 * delete it first.
 */
package com.valvavio.FeelMyLoveMarathi;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.valvavio.FeelMyLoveMarathi.Activities.ImagesSubsActivity;
import com.valvavio.FeelMyLoveMarathi.Activities.ImgActivity;
import com.valvavio.FeelMyLoveMarathi.Fragments.CategoryImageFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.CategoryImagesFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.ImageFeedFragment2;
import com.valvavio.FeelMyLoveMarathi.Fragments.ImageFeedFragment4;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.hindiStatus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The picture cards' actions, in the three tabs of a picture category opened from the menu
 * (ImageCardAdapter, DoubleCardAdapter, TripleCardAdapter) and in the home's DP grid
 * (ImageStatusAdapter).
 */
public class PictureCardTest extends FeedTestBase {

    /** The list, two-column and three-column tabs of the Romantic category, and the home's DP grid. */
    private final Fragment[] feeds = new Fragment[4];

    /**
     * Must run before anything reads feeds. Slots 0 to 2 come from the category and slot 3 from
     * the launcher.
     */
    private void open() throws Exception {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImagesSubsActivity category = openFromMenu(home, R.id.row_blog_posts1, ImagesSubsActivity.class).get();
        feeds[0] = fragmentOf(category, CategoryImageFragment.class);
        feeds[1] = fragmentOf(category, CategoryImagesFragment.class);
        feeds[2] = fragmentOf(category, ImageFeedFragment4.class);
        feeds[3] = fragmentOf((MainActivity) home, ImageFeedFragment2.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Returns true only when all four adapters hold at least 50 items.
                for (Fragment feed : feeds) {
                    if (listOf(feed).getAdapter().getItemCount() < 50) return false;
                }
                return true;
            }
        });
    }

    private static List<StatusItem> items(Fragment feed) {
        // Only ImageFeedFragment4 keeps feedItems here; the other three, ImageFeedFragment2
        // included, use items.
        return ReflectionHelpers.getField(feed, feed instanceof ImageFeedFragment4 ? "feedItems" : "items");
    }

    /** The first card of the list. */
    private static View card(Fragment feed) {
        // findViewHolderForAdapterPosition gives null when position 0 is not laid out, so the list
        // must be showing its start.
        return listOf(feed).findViewHolderForAdapterPosition(0).itemView;
    }

    private static Bitmap picture(View card) throws Exception {
        return pictureOf((ImageView) card.findViewById(R.id.feedImage));
    }

    /** Binds the first card again after its item was changed. */
    private static View rebind(Fragment feed) throws Exception {
        // notifyItemChanged, then settle, binds position 0 again with the edited item before the
        // card is read back.
        listOf(feed).getAdapter().notifyItemChanged(0);
        settle();
        return card(feed);
    }

    private static File savedFile(StatusItem item) {
        // Timestamp twice, then .jpg, under HindiStatus on external storage.
        return new File(Environment.getExternalStorageDirectory(), "HindiStatus/" + item.getTimestamp() + item.getTimestamp() + ".jpg");
    }

    @Test
    public void picturesLoadSaveShareAndOpenFullScreen() throws Exception {
        open();
        for (Fragment feed : feeds) {
            Activity activity = feed.getActivity();
            // Granted up front, so the save click writes the file instead of asking for the
            // permission.
            shadowOf(activity).grantPermissions(WRITE_EXTERNAL_STORAGE);
            View card = card(feed);
            // Loads the picture; the width shows the bitmap arrived before saving.
            assertEquals(64, picture(card).getWidth());
            StatusItem item = items(feed).get(0);
            File saved = savedFile(item);
            // Deleted and the toasts cleared, so the checks below can only pass because of this
            // click.
            saved.delete();
            ShadowToast.reset();

            card.findViewById(R.id.save).performClick();
            assertTrue(saved.getPath(), saved.isFile());
            assertEquals("Image Saved to HindiStatus", ShadowToast.getTextOfLatestToast());

            card.findViewById(R.id.like).performClick();
            Intent whatsapp = chosen(activity);
            assertEquals("com.whatsapp", whatsapp.getPackage());
            assertStreams(saved, whatsapp, activity);

            card.findViewById(R.id.share).performClick();
            Intent share = chosen(activity);
            assertNull(share.getPackage());
            assertEquals("image/*", share.getType());
            assertStreams(saved, share, activity);
        }
        // Only the two grids open the full-screen picture. Their click sets static ImgActivity
        // fields, which are compared with the item.
        for (Fragment grid : Arrays.asList(feeds[1], feeds[2])) {
            StatusItem item = items(grid).get(0);
            card(grid).findViewById(R.id.feedImage).performClick();
            assertEquals(ImgActivity.class.getName(), shadowOf(grid.getActivity()).getNextStartedActivity().getComponent().getClassName());
            assertEquals(item.getImageUrl(), ImgActivity.imageUrl);
            // fileName gets the bare timestamp, not the doubled one used in the saved file's name.
            assertEquals(item.getTimestamp(), ImgActivity.fileName);
            assertEquals(item.getText(), ImgActivity.caption);
        }
    }

    @Test
    public void copyShowsOnlyForCaptionsOverFiftyCharacters() throws Exception {
        open();
        // the three-column card has no copy button
        for (Fragment feed : Arrays.asList(feeds[0], feeds[1], feeds[3])) {
            StatusItem item = items(feed).get(0);
            // new char[50] holds 50 '\0' characters, so this is 50 'a's. At 50 the copy button
            // stays hidden and at 51 it shows, so the limit is strictly over fifty.
            item.setText(new String(new char[50]).replace('\0', 'a'));
            assertEquals(View.GONE, rebind(feed).findViewById(R.id.copy).getVisibility());
            String caption = new String(new char[51]).replace('\0', 'b');
            item.setText(caption);
            View copy = rebind(feed).findViewById(R.id.copy);
            assertEquals(View.VISIBLE, copy.getVisibility());
            copy.performClick();
            ClipboardManager clipboard = (ClipboardManager) feed.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(caption, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("Text copied", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aCardWithoutAPictureSharesItsText() throws Exception {
        open();
        for (Fragment feed : feeds) {
            Activity activity = feed.getActivity();
            StatusItem item = items(feed).get(0);
            // An empty URL means the card has no picture, so its image view must be gone.
            item.setImageUrl("");
            item.setText("दिल की बात #love");
            View card = rebind(feed);
            assertEquals(View.GONE, card.findViewById(R.id.feedImage).getVisibility());
            View copy = card.findViewById(R.id.copy);
            // The three-column card has no copy button, so it is checked only when present; here
            // it shows even for this short text.
            if (copy != null) assertEquals(View.VISIBLE, copy.getVisibility());

            card.findViewById(R.id.like).performClick();
            Intent whatsapp = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, whatsapp.getAction());
            assertEquals("com.whatsapp", whatsapp.getPackage());
            // The direct send drops the #, while the general share below keeps it.
            assertEquals("दिल की बात love", whatsapp.getStringExtra(Intent.EXTRA_TEXT));

            card.findViewById(R.id.share).performClick();
            Intent share = chosen(activity);
            assertEquals("text/plain", share.getType());
            assertEquals("दिल की बात #love", share.getStringExtra(Intent.EXTRA_TEXT));

            ShadowToast.reset();
            card.findViewById(R.id.save).performClick();
            // No toast: saving does nothing for a card without a picture.
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void savingAsksForTheStoragePermissionUnlessItIsHeld() throws Exception {
        open();
        for (Fragment feed : feeds) {
            Activity activity = feed.getActivity();
            // Denied first, so the click has to ask for the permission.
            shadowOf(activity).denyPermissions(WRITE_EXTERNAL_STORAGE);
            View save = card(feed).findViewById(R.id.save);
            // Loads the picture, so the card has one to save once the permission is granted.
            picture(card(feed));
            File saved = savedFile(items(feed).get(0));
            saved.delete();
            // Compared by identity with the request after the click, to show the click made a new
            // one.
            ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
            save.performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertNotSame(before, asked);
            assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
            // The request must use code 2.
            assertEquals(2, asked.requestCode);
            // nothing is written until the user grants it
            assertFalse(saved.exists());

            shadowOf(activity).grantPermissions(WRITE_EXTERNAL_STORAGE);
            save.performClick();
            assertTrue(saved.isFile());
            // After the grant the click saves without asking again, so the last request is still
            // the same object.
            assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        }
    }
}
