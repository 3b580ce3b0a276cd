package com.torvozo.vmgconverter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvozo.sms.VmgMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives MainActivity as a user does: files on the storage, the launcher's start, taps on
 * buttons and dialogs; reads back what the screen shows.
 */
class AppDriver {

    static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    static File write(File dir, String name, byte[] content) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    static File write(String name, String content, String charset) throws IOException {
        return write(storage(), name, content.getBytes(Charset.forName(charset)));
    }

    /** Starts MainActivity as the launcher does; background tasks run in order on the spot. */
    static ActivityController<MainActivity> launch(boolean grantStorage) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (grantStorage) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Starts with storage access granted and accepts the licence, which loads the folder. */
    static MainActivity start() {
        MainActivity activity = launch(true).get();
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static void tap(MainActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        idle();
    }

    static TextView intro(MainActivity activity) {
        return (TextView) activity.findViewById(R.id.intro);
    }

    static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    static VmgMessage item(MainActivity activity, int position) {
        return (VmgMessage) list(activity).getAdapter().getItem(position);
    }

    static View row(MainActivity activity, int position) {
        ListView list = list(activity);
        return list.getAdapter().getView(position, null, list);
    }

    /** Each row as "name and number | date | message | MMS parts", as it is shown. */
    static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(activity).getCount(); i++) {
            View row = row(activity, i);
            StringBuilder text = new StringBuilder();
            for (int id : new int[]{R.id.name_and_number, R.id.date, R.id.message}) {
                TextView view = (TextView) row.findViewById(id);
                text.append(view.getVisibility() == View.VISIBLE ? view.getText() : "").append(" | ");
            }
            LinearLayout parts = (LinearLayout) row.findViewById(R.id.mmsitems);
            for (int j = 0; j < parts.getChildCount(); j++) {
                View part = parts.getChildAt(j);
                if (part instanceof ImageView) {
                    Drawable image = ((ImageView) part).getDrawable();
                    text.append("[image ").append(image.getIntrinsicWidth()).append('x')
                            .append(image.getIntrinsicHeight()).append("] ");
                } else {
                    text.append(((TextView) part).getText()).append(' ');
                }
            }
            rows.add(text.toString().trim());
        }
        return rows;
    }
}
