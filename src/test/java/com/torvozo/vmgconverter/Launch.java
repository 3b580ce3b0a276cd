/*
 * Seeds the emulated storage, starts the main activity, replays the taps, then reports the screen
 * as text lines and as a PNG. The tap helper chooses its action from the label. A " storage"
 * suffix answers the last permission request and " SMS role" goes to AppDriver.answerRoleRequest.
 * Any other label is looked up first as text in the topmost window, then as an options-menu title.
 * After each successful tap AppDriver.idle runs, so the next tap sees the screen the last one
 * produced.
 */
package com.torvozo.vmgconverter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: copies the files of -Dmessages=DIR onto the emulated storage root, starts
 * MainActivity as the launcher does, prints what the screen shows and writes target/launch.png.
 * Run by "mvn -B test -Dtest=Launch -Dmessages=DIR"; the default test run leaves it out. The user
 * may tap, in order, what -Dtaps=A,B,... names: a button or menu item by its text, or the
 * system's "Allow storage", "Deny storage", "Allow SMS role" and "Deny SMS role".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Launch {

    @Test
    public void start() throws Exception {
        String messages = System.getProperty("messages");
        if (messages != null) {
            // listFiles gives null when the property names no readable directory; the empty array
            // then copies nothing instead of throwing.
            File[] files = new File(messages).listFiles();
            for (File file : files == null ? new File[0] : files) {
                // REPLACE_EXISTING overwrites a file already present under the same name rather
                // than failing the copy.
                Files.copy(file.toPath(), new File(AppDriver.storage(), file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        MainActivity activity = AppDriver.launch(false).get();
        // With no -Dtaps the empty default splits into one empty label, which the blank check
        // skips; "OK, Allow storage" gives "OK" and "Allow storage" after trimming.
        for (String label : System.getProperty("taps", "").split(",")) {
            if (!label.trim().isEmpty()) {
                tap(activity, label.trim());
            }
        }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lets the screen redraw
        View decor = activity.getWindow().getDecorView();
        System.out.println("== Screen ==");
        System.out.println("Intro: " + AppDriver.intro(activity).getText());
        for (String row : AppDriver.rows(activity)) {
            System.out.println("Row: " + row);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Finishes running drawable transitions so the picture shows their end state.
        decor.jumpDrawablesToCurrentState();
        decor.draw(canvas);
        // Only the most recent dialog is printed and drawn, and only while it still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            if (dialog instanceof AlertDialog) {
                System.out.println("Dialog: " + AppDriver.title((AlertDialog) dialog));
                System.out.println(AppDriver.message((AlertDialog) dialog));
            }
            View dialogView = dialog.getWindow().getDecorView();
            // Centres the dialog on the screen picture: a 300-wide dialog on a 360-wide screen is
            // shifted right by 30.
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void tap(MainActivity activity, String label) {
        System.out.println("Tap: " + label);
        if (label.endsWith(" storage")) {
            // Answers whichever permission request the activity made last, so a storage tap needs
            // such a request to be pending.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            boolean allow = label.startsWith("Allow");
            if (allow) {
                // Granting in the shadow application first keeps later permission checks
                // consistent with the result handed to the activity.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            AppDriver.idle();
            return;
        }
        if (label.endsWith(" SMS role")) {
            AppDriver.answerRoleRequest(activity, label.startsWith("Allow"));
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // While a dialog shows, only its views are searched, so labels behind it cannot be tapped.
        View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        window.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // findViewsWithText matches case-insensitive substrings, so this check keeps
            // whole-label matches only; "OK" would otherwise also find "Book".
            if (((TextView) view).getText().toString().equalsIgnoreCase(label)) {
                view.performClick();
                AppDriver.idle();
                return;
            }
        }
        // The menu is rebuilt on a throwaway PopupMenu through onCreateOptionsMenu, so it holds
        // the items that method adds.
        Menu menu = new PopupMenu(activity, window).getMenu();
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(label)) {
                activity.onOptionsItemSelected(menu.getItem(i));
                AppDriver.idle();
                return;
            }
        }
        // An unmatched label only prints this line; the remaining taps still run.
        System.out.println("Nothing to tap: " + label);
    }
}
