package com.brivebex.stalkeremu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: starts the stand-in portal and service, runs HomeActivity in Robolectric with
 * a portal entry pointing at the stand-in, lets it connect, prints what the home screen shows and
 * writes a screenshot to target/home.png.
 */
public class StartApp {
    public static void main(String[] args) {
        // Run through JUnitCore so that the Robolectric runner builds the Android environment
        // Launch needs.
        Result result = new JUnitCore().run(Launch.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // The exit code, 0 or 1, tells a caller whether the launch passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xlarge-land")
    public static class Launch {
        @Test
        public void start() throws Exception {
            AppDriver.portal();
            AppDriver.addActiveServer(RuntimeEnvironment.getApplication(), AppDriver.portalUrl(),
                    AppDriver.ACTIVE_MAC, "", "");
            HomeActivity home = AppDriver.startHome();
            AppDriver.idle(3000);
            System.out.println("Home screen:");
            for (int id : new int[]{R.id.fmacid, R.id.scrollText, R.id.city, R.id.cur_temp, R.id.showtime,
                    R.id.showdate, R.id.wd_msg}) {
                TextView view = (TextView) home.findViewById(id);
                // Views that are not shown are left out of the printout.
                if (view.isShown())
                    System.out.println("  " + home.getResources().getResourceEntryName(id) + ": " + view.getText());
            }
            System.out.println("  connected to: " + StalkerThread.getHost() + " (token "
                    + (StalkerThread.getAuth() != null ? "set" : "none") + ")");
            View root = home.getWindow().getDecorView();
            // The decor view must have been laid out: a width or height of 0 makes createBitmap
            // throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory; FileOutputStream throws if target
            // does not exist.
            File file = new File("target/home.png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: " + file.getAbsolutePath());
        }
    }
}
