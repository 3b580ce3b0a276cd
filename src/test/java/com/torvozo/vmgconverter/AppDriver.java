/*
 * Sets up a Robolectric device for MainActivity and acts on it through its real views and dialogs.
 * launch registers one TelephonyStore provider for the sms, mms and mms-sms authorities, makes
 * AsyncTasks run inline and drains the main looper. Every helper that clicks or answers a request
 * drains the looper again, so a test sees the settled screen right afterwards. Other helpers write
 * input files to external storage, read back provider rows and flatten list rows into text.
 */
package com.torvozo.vmgconverter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Telephony;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;

import telephony.TelephonyStore;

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

    /**
     * The storage root; ControlsTest expects it to be the app's default folder.
     */
    static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    static File write(File dir, String name, byte[] content) throws IOException {
        // Creates any missing parent folders so tests can write into fresh subfolders; the mkdirs
        // result is ignored because it is also false when the folder already exists.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    static File write(String name, String content, String charset) throws IOException {
        // Encodes the text in the named charset, so tests can write files in encodings other than
        // UTF-8; an unknown name makes Charset.forName throw.
        return write(storage(), name, content.getBytes(Charset.forName(charset)));
    }

    /**
     * Starts MainActivity as the launcher does, on a device with the stand-in SMS/MMS store;
     * background tasks run in order on the spot.
     */
    static ActivityController<MainActivity> launch(boolean grantStorage) {
        // AsyncTask background work runs at once on the calling thread, so its results are posted
        // before the next idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ProviderInfo info = new ProviderInfo();
        // Authorities are separated by semicolons; the same string is split below, so sms, mms and
        // mms-sms requests all reach this one store instance.
        info.authority = "sms;mms;mms-sms";
        TelephonyStore store = Robolectric.buildContentProvider(TelephonyStore.class).create(info).get();
        for (String authority : info.authority.split(";")) {
            ShadowContentResolver.registerProviderInternal(authority, store);
        }
        // Grants only READ_EXTERNAL_STORAGE; with false the permission stays ungranted so a test
        // can start the activity without it.
        if (grantStorage) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // setup() creates, starts, resumes and shows the activity; idle() then runs what it posted
        // to the main looper, such as its first dialog.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Starts with storage access granted and accepts the licence, which loads the folder. */
    static MainActivity start() {
        MainActivity activity = launch(true).get();
        // The licence dialog must be showing here; if no alert is open, alert() returns null and
        // click throws a NullPointerException.
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        return activity;
    }

    /** The rows of a table of the SMS/MMS store. */
    static List<ContentValues> stored(String uri) {
        List<ContentValues> rows = new ArrayList<>();
        // A null projection returns every column, and each is copied with the type the cursor
        // reports, so tests read them with getAsString, getAsLong and so on.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /** The system's answer to a request for the SMS role: the user says yes or no. */
    static Intent answerRoleRequest(MainActivity activity, boolean yes) {
        // Takes the next activity started for result, which must be the role request the import
        // has just sent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (yes) {
            // Yes makes the package named in the request the default SMS app, as the system would;
            // no leaves the previous default in place.
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        }
        // The result is delivered against the same request intent, then the looper is drained so
        // any dialog it opens is showing on return.
        shadowOf(activity).receiveResult(request, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        idle();
        return request;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog alert() {
        // Returns null unless the latest dialog is an AlertDialog that is still showing, so a
        // dismissed dialog never counts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String title(AlertDialog dialog) {
        // String.valueOf turns a missing title into the text null instead of throwing.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static void click(AlertDialog dialog, int button) {
        // getButton returns null for a button the dialog was not given, which makes the click
        // throw; idling afterwards lets new dialogs appear.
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
        // Builds a fresh row with no view to recycle, so it reflects the item's current state even
        // for rows that are off screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** Each row as "name and number | date | message | MMS parts", as it is shown. */
    static List<String> rows(MainActivity activity) {
        // Hidden fields still add an empty column, keeping the separators aligned: name A, hidden
        // date and message Hi with no parts gives "A |  | Hi |".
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
                    // Images appear only by their intrinsic size; every other child is cast to
                    // TextView and its text is appended.
                    Drawable image = ((ImageView) part).getDrawable();
                    text.append("[image ").append(image.getIntrinsicWidth()).append('x')
                            .append(image.getIntrinsicHeight()).append("] ");
                } else {
                    text.append(((TextView) part).getText()).append(' ');
                }
            }
            // trim drops the trailing space left by the last separator or the last part.
            rows.add(text.toString().trim());
        }
        return rows;
    }
}
