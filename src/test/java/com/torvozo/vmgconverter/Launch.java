package com.torvozo.vmgconverter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: copies the files of -Dmessages=DIR onto the emulated storage root, starts
 * MainActivity as the launcher does, prints what the screen shows and writes target/launch.png.
 * Run by "mvn -B test -Dtest=Launch -Dmessages=DIR"; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        String messages = System.getProperty("messages");
        if (messages != null) {
            File[] files = new File(messages).listFiles();
            for (File file : files == null ? new File[0] : files) {
                Files.copy(file.toPath(), new File(Environment.getExternalStorageDirectory(), file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        System.out.println("== Screen ==");
        System.out.println("Intro: " + ((TextView) activity.findViewById(R.id.intro)).getText());
        for (String row : AppDriver.rows(activity)) {
            System.out.println("Row: " + row);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            if (dialog instanceof AlertDialog) {
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
                System.out.println(shadowOf((AlertDialog) dialog).getMessage());
            }
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
