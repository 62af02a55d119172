/*
 * Starts the app as its host would: MainActivity launched under Robolectric, each tab opened, and
 * a PNG of each written to target/screens/. Run: mvn -B test -Dtest=Start
 */
package com.valnodor.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Start {
    @Test public void screens() throws Exception {
        MainActivity a = MainActivityTest.start();
        File dir = new File("target/screens");
        dir.mkdirs();
        for (String tab : new String[]{"Home", "Timers", "Insights", "Settings", "Protect"}) {
            Device.tap(a, tab);
            View decor = a.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            try (OutputStream out = new FileOutputStream(new File(dir, tab + ".png"))) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
