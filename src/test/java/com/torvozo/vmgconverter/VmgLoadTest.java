/*
 * Writes vMessage text files in chosen charsets into the storage folder, starts the app and checks
 * the loaded messages and their rows. A row's first column is a direction arrow with the number or
 * DRAFT and a bracketed name, and its last column is the body. The asserted indexes follow
 * ascending message dates, with error rows first in the test that has them. Preferences for
 * file-name dates and the time zone are written directly, and the last test changes the zone on a
 * running activity.
 */
package com.torvozo.vmgconverter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.torvozo.sms.VmgMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.torvozo.vmgconverter.AppDriver.*;
import static org.junit.Assert.*;

/** Folders of vMessage text files. */
@RunWith(RobolectricTestRunner.class)
public class VmgLoadTest {

    /**
     * Callers end every card and body line with "\n"; the template adds none inside those
     * arguments.
     */
    static String vmsg(String box, String card, String body) {
        return "BEGIN:VMSG\nVERSION:1.1\nX-IRMC-STATUS:READ\n" + box + "\nBEGIN:VCARD\nVERSION:2.1\n" + card
                + "END:VCARD\nBEGIN:VENV\nBEGIN:VBODY\n" + body + "END:VBODY\nEND:VENV\nEND:VMSG\n";
    }

    /**
     * Name and text are quoted-printable UTF-8, so row 0's body shows the decoded umlaut.
     */
    static final String INBOX = vmsg("X-IRMC-BOX:INBOX",
            "N;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:=4A=6F=68=6E\nTEL:+4915112345678\n",
            "Date:13.04.2013 12:46:53\nTEXT;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Hallo =C3=BCber\n");

    private static final long INBOX_UTC = 1365857213L; // 2013-04-13 12:46:53 UTC

    private static long seconds(VmgMessage message) {
        // Integer division drops milliseconds, so assertions compare whole seconds.
        return message.getDate().getTime() / 1000;
    }

    /**
     * commit writes synchronously, so the value is in place before the activity reads it; any
     * value that is not Boolean is cast to String.
     */
    private static void setPreference(String key, Object value) {
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, (String) value).commit();
        }
    }

    @Test
    public void utf8FolderShowsEachMessageWithItsAlerts() throws Exception {
        write("in.vmg", INBOX, "UTF-8");
        write("sent.vmsg", vmsg("X-IRMC-BOX:SENT", "N:Bob\n", "Date:14.04.2013 08:00:00\nSee you\n"), "UTF-8");
        write("nodate.vmg", vmsg("X-IRMC-BOX:INBOX", "N:Carl\nTEL:+4915100000003\n", "No date here\n"), "UTF-8");
        write("noon.vmg", vmsg("X-IRMC-BOX:INBOX", "N:Dora\nTEL:+4915100000004\n", "Date:Jan 17, 2014 12:33:56 PM\nLunch?\n"), "UTF-8");
        // Taken before the start, so the undated message's substituted current time must be at
        // least this.
        long before = System.currentTimeMillis() / 1000;

        MainActivity activity = start();

        assertEquals(String.format(activity.getString(R.string.intro_positive_noerrors), 4, storage().getAbsolutePath()),
                intro(activity).getText().toString());
        List<String> rows = rows(activity);
        // Splitting on " | " leaves the first column; the left arrow marks an inbox message.
        assertEquals("\u2190 +4915112345678 (John)", rows.get(0).split(" \\| ")[0]);
        assertTrue(rows.get(0), rows.get(0).endsWith("| Hallo über |"));
        assertEquals(INBOX_UTC, seconds(item(activity, 0)));

        // a sent message with no TEL goes to DRAFT, shown in orange, and raises the number alert
        assertEquals("\u2192 DRAFT (Bob)", rows.get(1).split(" \\| ")[0]);
        assertTrue(rows.get(1).endsWith("| See you |"));
        assertEquals(1389962036L, seconds(item(activity, 2))); // 12:33:56 PM stays on its day, at noon

        // a message with no Date gets the current time, shown in orange, and raises the date alert
        VmgMessage noDate = item(activity, 3);
        assertTrue(seconds(noDate) >= before);
        assertEquals("No date here", noDate.getBody());
        TextView date = (TextView) row(activity, 3).findViewById(R.id.date);
        // Orange date text flags the substituted date.
        assertEquals(Color.rgb(255, 127, 0), date.getCurrentTextColor());

        List<String> alerts = new ArrayList<>();
        // Titles of dialogs still showing, in the order shown: the date alert precedes the number
        // alert.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                alerts.add(title((AlertDialog) dialog));
            }
        }
        assertEquals(Arrays.asList(activity.getString(R.string.import_bogustimes_alert_title),
                activity.getString(R.string.import_bogustonums_alert_title)), alerts);

        // every file read is closed again once the folder is loaded
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().startsWith(storage().getCanonicalPath()));
        }
    }

    @Test
    public void utf16FileWithTwoBlocksGivesTwoRows() throws Exception {
        // Uses X-MESSAGE-TYPE instead of a box line and carries both an X-NOK-DT stamp and a Date
        // field.
        String deliver = "BEGIN:VMSG\nVERSION:1.1\nX-MESSAGE-TYPE:DELIVER\nBEGIN:VCARD\nVERSION:2.1\nN:Anna\n"
                + "TEL:+358401234567\nEND:VCARD\nBEGIN:VENV\nBEGIN:VBODY\nX-NOK-DT:20140629T083051Z\n"
                + "Date:29.06.2014 11:30:51\nMoi\nEND:VBODY\nEND:VENV\nEND:VMSG\n";
        // The outer card is empty; the recipient's card sits in a nested VENV, and that number is
        // what the loader reports.
        String submit = "BEGIN:VMSG\nVERSION:1.1\nX-MESSAGE-TYPE:SUBMIT\nBEGIN:VCARD\nVERSION:2.1\nN:\nTEL:\n"
                + "END:VCARD\nBEGIN:VENV\nBEGIN:VCARD\nVERSION:2.1\nN:Bob\nTEL:+358409876543\nEND:VCARD\n"
                + "BEGIN:VENV\nBEGIN:VBODY\nX-NOK-DT:20140629T090000Z\nDate:29.06.2014 12:00:00\nHei\n"
                + "END:VBODY\nEND:VENV\nEND:VENV\nEND:VMSG\n";
        // Both blocks share one UTF-16LE file, so their ids carry block indexes 0 and 1 after the
        // file name.
        write("phone.vmg", deliver + submit, "UTF-16LE");
        // an X-NOK-DT: tag with too little after it leaves the Date field to give the date
        write("short.vmg", deliver.replace("X-NOK-DT:20140629T083051Z\n", "").replace("END:VMSG", "X-NOK-DT:\nEND:VMSG"), "UTF-16LE");

        MainActivity activity = start();

        assertEquals(3, list(activity).getCount());
        // The Date field, also read as UTC, lies 10800 s (three hours) after the X-NOK-DT value of
        // the same block.
        assertEquals(1404041451L, seconds(item(activity, 2))); // 29.06.2014 11:30:51 UTC
        VmgMessage in = item(activity, 0);
        assertEquals("phone.vmg:0", in.getMessageId());
        assertEquals(2, in.getDirection());
        assertEquals("+358401234567", in.getSender());
        assertEquals("Moi", in.getBody());
        assertEquals(1404030651L, seconds(in)); // X-NOK-DT, read as UTC
        VmgMessage out = item(activity, 1);
        assertEquals("phone.vmg:1", out.getMessageId());
        assertEquals(1, out.getDirection());
        assertEquals("+358409876543", out.getRecipient());
        assertEquals("\u2192 +358409876543 (Bob)", rows(activity).get(1).split(" \\| ")[0]);
        // 1749 s after the first message, which matches this block's X-NOK-DT value, not its Date
        // field.
        assertEquals(1404032400L, seconds(out));
    }

    @Test
    public void unreadableFilesGiveErrorRowsAndFileNamesGiveDates() throws Exception {
        // With file-name dates on, a name with no date in it is an error even when the content has
        // a Date field.
        setPreference("pref_filedate", true);
        write("empty.vmg", "", "UTF-8");
        // TRASH is not accepted as a box, so this message becomes an error row named with its
        // index.
        write("nobox.vmg", vmsg("X-IRMC-BOX:TRASH", "N:Ann\nTEL:1\n", "Date:13.04.2013 12:46:53\nHi\n"), "UTF-8");
        write("undated.vmg", INBOX, "UTF-8");
        write("2014-08-29_15-42-20.vmg", INBOX, "UTF-8");

        MainActivity activity = start();

        // Arguments: 1 message loaded, the folder, 3 error rows; errors turn the intro orange.
        assertEquals(String.format(activity.getString(R.string.intro_positive_errors), 1, storage().getAbsolutePath(), 3),
                intro(activity).getText().toString());
        assertEquals(Color.rgb(255, 127, 0), intro(activity).getCurrentTextColor());
        List<String> rows = rows(activity);
        assertEquals("Error |  | " + String.format(activity.getString(R.string.err_incompatible), "empty.vmg") + " |", rows.get(0));
        assertEquals("Error |  | " + String.format(activity.getString(R.string.err_incompatible), "nobox.vmg:0") + " |", rows.get(1));
        assertEquals("Error |  | " + String.format(activity.getString(R.string.err_filedate), "undated.vmg:0") + " |", rows.get(2));
        assertEquals(1409326940L, seconds(item(activity, 3))); // 2014-08-29 15:42:20 UTC
    }

    @Test
    public void changedTimeZoneMovesTheDatesOnResume() throws Exception {
        write("in.vmg", INBOX, "UTF-8");
        ActivityController<MainActivity> controller = launch(true);
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(INBOX_UTC, seconds(item(controller.get(), 0)));

        setPreference("pref_timezone", "Europe/Berlin");
        // The running activity is only paused and resumed, not relaunched, and must still pick the
        // new zone up.
        controller.pause().resume();
        idle();

        // The same wall-clock reading, taken as Berlin time two hours ahead of UTC at that
        // instant, is 7200 s earlier: 1365850013.
        assertEquals(INBOX_UTC - 2 * 3600, seconds(item(controller.get(), 0)));
    }
}
