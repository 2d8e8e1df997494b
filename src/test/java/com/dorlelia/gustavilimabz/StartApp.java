/*
 * Renders one launcher screen, picked by the system property screen, into target/<screen>.png and
 * prints its title, the file path and each row's title and description. It runs as a Robolectric
 * test with native graphics at 360x640 dp, so the drawing yields real pixels. A StandInServer on
 * SAMPLE_PORT serves the screen's data until finally stops it, even when the screen fails.
 */
package com.dorlelia.gustavilimabz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: shows a launcher screen (-Dscreen=Audio554060 or Audio554085) under Robolectric,
 * with the stand-in server on this machine, saves its picture to target/SCREEN.png and prints
 * its rows. Not a test: its name keeps it out of the test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio554060");
        StandInServer server = new StandInServer(StandInServer.SAMPLE_PORT).start();
        try {
            Host host = new Host();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("com.dorlelia.gustavilimabz", "com.dorlelia.gustavilimabz." + screen);
            // Class.forName with asSubclass throws if the name is not an Activity; setup() takes
            // the activity through creation to a resumed, visible state so its views are laid out.
            android.app.Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch)
                    .setup().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Drawing waits for rows, or the picture would show an empty list.
            host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            View root = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The target folder must already exist, or the stream cannot be opened.
            File file = new File("target", screen + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(activity.getTitle() + ": " + file.getAbsolutePath());
            // Child 0 of the list is the vertical layout holding every bound row, so the loop
            // prints all rows, not only those on screen.
            ViewGroup rows = (ViewGroup) list.getChildAt(0);
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("  " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText()
                        + " - " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_description)).getText());
            }
        } finally {
            server.stop();
        }
    }
}
