/*
 * Launches MainActivity against a SupabaseStub served from the data file, renders the laid-out
 * window to a PNG and prints every visible text. The backend address goes in through a system
 * property before the activity is built, and the stub is stopped at the end.
 */
package ru.zenlalor.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import supabase.SupabaseStub;

/**
 * Starts the app as Android would, against the Supabase stand-in, draws the first screen to
 * target/first-screen.png and prints its texts. Not a test: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test public void start() throws Exception {
    SupabaseStub backend = new SupabaseStub("stubs/supabase/data.json", 0, "https://YOUR_PROJECT_REF.supabase.co");
    System.setProperty("zenlalor.backend", backend.url());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Runs pending main-looper work, so the first screen is built and laid out before its size is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    View screen = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size. ARGB_8888 keeps full colour and alpha.
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    // The target directory must already exist, or opening the stream throws.
    try (OutputStream out = new FileOutputStream("target/first-screen.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Backend: " + backend.url() + "\nFirst screen (target/first-screen.png):");
    for (TextView text : Ui.texts(screen)) System.out.println("  " + text.getText());
    backend.stop();
  }
}
