/*
 * Launches the home screen under Robolectric with native graphics and lets pending work settle. It
 * then draws the window's decor view into a bitmap saved as target/screen.png, and walks the view
 * tree to print the visible text and the list sizes.
 */
package com.valvavio.FeelMyLoveMarathi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way Android would, under Robolectric, its host: the feed server stand-in,
 * then the manifest's launcher. Writes target/screen.png and prints what the screen shows.
 * Run with: mvn test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends FeedTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs before drawing, so the image and the printout show the loaded screen rather than
        // empty lists.
        settle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(screen);
    }

    /**
     * A depth-first walk that skips invisible or gone views along with their whole subtree. A
     * non-empty TextView prints its text, a RecyclerView prints its item count without visiting
     * its rows, and an empty text view prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof RecyclerView) {
            System.out.println("[list of " + ((RecyclerView) view).getAdapter().getItemCount() + " items]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
