package com.belrinia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README): launches the app's launcher under Robolectric, prints the screen
 * that opened with its visible texts and saves a picture of it (target/screen-1.png). On a fresh
 * install that is the sign-up demo: its button is tapped, as a first user does, up to the phone
 * number step, each page printed and saved in turn; target/screen.png is the last one. A link to
 * open can be given with -Dlaunch.uri=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String uri = System.getProperty("launch.uri", "");
        if (!uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        Activity activity = AppLauncher.launch(intent);
        View root = activity.getWindow().getDecorView();
        for (int step = 1; ; step++) {
            System.out.println("Screen: " + activity.getClass().getName());
            for (String text : AppLauncher.visibleTexts(activity)) {
                System.out.println("  " + text);
            }
            save(root, "target/screen-" + step + ".png");
            View demoButton = AppLauncher.findShown(root, R.id.tv_tut_button);
            if (demoButton == null || step > 5) {
                save(root, "target/screen.png");
                break;
            }
            demoButton.performClick();
            AppLauncher.idle(Duration.ofMillis(500));
        }
    }

    private static void save(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File file = new File(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
