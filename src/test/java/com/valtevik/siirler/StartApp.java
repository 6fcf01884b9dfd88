/*
 * Launches ActivityHome and gives background loads time to post back. It then prints the title,
 * the random poem and each daily poem row. Finally it draws the window's decor view into a bitmap
 * and writes it out as a PNG.
 */
package com.valtevik.siirler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valtevik.siirler.ListItems.MainListItem;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start example: the server stand-in, ActivityHome launched under Robolectric against
 * it, what the home screen shows printed, and a PNG of the screen in target/home-screen.png.
 * Run it with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws IOException, InterruptedException {
        ActivityHome activity = launch();
        // Twenty rounds of idle plus a 50 ms sleep, about one second, give work on other threads
        // time to post its results to the main looper.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(50);
        }

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Random poem: " + ((TextView) activity.findViewById(R.id.txtRandomName1)).getText()
                + " - " + ((TextView) activity.findViewById(R.id.txtRandomAuthor)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.txtRandomQuote)).getText());
        ListView list = activity.findViewById(R.id.homeListView);
        System.out.println("Daily poems:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only MainListItem rows are daily poems. Other adapter items are skipped.
            if (list.getAdapter().getItem(i) instanceof MainListItem) {
                MainListItem item = (MainListItem) list.getAdapter().getItem(i);
                System.out.println("  " + item.name + " - " + item.authorName + " (" + item.likeCount + " likes)");
            }
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Native graphics mode makes draw render
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/home-screen.png");
    }
}
