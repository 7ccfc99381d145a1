/*
 * Opens the Romantic category from the menu, waits for the two-column grid to hold at least one
 * item, taps its first picture and follows the started ImgActivity. On that screen it checks the
 * loaded picture's width and that saving writes a file and shows a toast. It then checks that the
 * two send buttons start intents for fixed packages whose streams are checked against the saved
 * file. Saving must come first, since both stream checks compare against that file.
 */
package com.valvavio.FeelMyLoveMarathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.valvavio.FeelMyLoveMarathi.Activities.ImagesSubsActivity;
import com.valvavio.FeelMyLoveMarathi.Activities.ImgActivity;
import com.valvavio.FeelMyLoveMarathi.Fragments.CategoryImagesFragment;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.hindiStatus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/** The full-screen picture, opened from the two-column grid of a picture category. */
public class ImgActivityTest extends FeedTestBase {

    @Test
    public void showsThePictureAndSavesAndSendsItToWhatsAppAndTwitter() throws Exception {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImagesSubsActivity category = openFromMenu(home, R.id.row_blog_posts1, ImagesSubsActivity.class).get();
        CategoryImagesFragment grid = fragmentOf(category, CategoryImagesFragment.class);
        final RecyclerView list = listOf(grid);
        // Waits on the adapter count because the items list is read next and get(0) needs at least
        // one item.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 0;
            }
        });
        // Read before the click, so the item's timestamp gives the expected file name.
        StatusItem item = ReflectionHelpers.<List<StatusItem>>getField(grid, "items").get(0);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.feedImage).performClick();
        ImgActivity picture = follow(category, ImgActivity.class).get();

        assertEquals(64, pictureOf((ImageView) picture.findViewById(R.id.feedImage)).getWidth());

        // The name is the timestamp written twice, then .jpg: a timestamp of 123 gives
        // HindiStatus/123123.jpg.
        File saved = new File(Environment.getExternalStorageDirectory(), "HindiStatus/" + item.getTimestamp() + item.getTimestamp() + ".jpg");
        picture.findViewById(R.id.save).performClick();
        assertTrue(saved.getPath(), saved.isFile());
        assertEquals("Image Saved to HindiStatus", ShadowToast.getTextOfLatestToast());

        picture.findViewById(R.id.like).performClick();
        Intent whatsapp = chosen(picture);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        // This send carries a newline followed by the app's short link string, not a caption.
        assertEquals("\n" + picture.getString(R.string.appShortLink), whatsapp.getStringExtra(Intent.EXTRA_TEXT));

        picture.findViewById(R.id.share).performClick();
        Intent twitter = chosen(picture);
        assertEquals("com.twitter.android", twitter.getPackage());
        // Both streams are checked only after both clicks, against the one file saved earlier.
        assertStreams(saved, whatsapp, picture);
        assertStreams(saved, twitter, picture);
    }
}
