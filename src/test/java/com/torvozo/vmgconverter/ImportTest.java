/*
 * Robolectric tests of importing loaded messages into the registered SMS/MMS provider. Before each
 * test another package holds the SMS role; each test writes files to storage, starts, selects, and
 * confirms the import. The app then asks for the role, which answerRoleRequest grants or refuses.
 * Tests check the confirmation and result dialogs, the rows in the sms, mms, part and addr tables,
 * the request that hands the role back, and the NoMMS warning and 200-message limit ahead of any
 * import.
 */
package com.torvozo.vmgconverter;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static com.torvozo.vmgconverter.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The import into the SMS/MMS store and its limit. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * Holds the SMS role before the import; the test expects it to get the role back at the end.
     */
    private static final String MESSENGER = "com.example.messenger";

    @Before
    public void deviceHasAMessenger() {
        // Runs before each test so the import has a previous default to restore.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(MESSENGER);
    }

    private static MainActivity startWith(String... messages) throws Exception {
        // All given messages go into one export file in the storage root, which start() loads.
        write("export.msg", XmlLoadTest.export(messages), "UTF-8");
        return start();
    }

    /** Import button, then Yes on the confirmation; returns the confirmation's message. */
    private static String importSelected(MainActivity activity) {
        tap(activity, R.id.importButton);
        // The message is read before the click, which dismisses the dialog.
        String confirmation = message(alert());
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        return confirmation;
    }

    @Test
    public void selectedSmsAreImportedAndTheRoleHandedBack() throws Exception {
        MainActivity activity = startWith(
                XmlLoadTest.message(true, "", "+4915100000001", 1404030000L, "Incoming text", ""),
                XmlLoadTest.message(false, "<string>+4915100000002</string>", "", 1404035000L, "Outgoing text", ""));
        // Nothing is selected yet, so import shows the select-first alert and does nothing else.
        tap(activity, R.id.importButton);
        assertEquals(activity.getString(R.string.importselection_alert_title), title(alert()));
        click(alert(), AlertDialog.BUTTON_NEUTRAL);

        tap(activity, R.id.selectAllButton);
        assertEquals(String.format(activity.getString(R.string.importconfirm_alert_message_kitkat), 2), importSelected(activity));
        // Yes grants the role; the request names this app's own package.
        Intent request = answerRoleRequest(activity, true);
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
        assertEquals(activity.getPackageName(), request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        // Formatted with 2 and 0; in the MMS test the second number rises to 1 when a message is
        // skipped.
        assertEquals(String.format(activity.getString(R.string.importdone_alert_message), 2, 0), message(alert()));
        List<ContentValues> inbox = stored("content://sms/inbox");
        assertEquals(1, inbox.size());
        assertEquals("+4915100000001", inbox.get(0).getAsString("address"));
        assertEquals("Incoming text", inbox.get(0).getAsString("body"));
        // The export date 1404030000 is in seconds and is stored in milliseconds: 1404030000 ×
        // 1000 = 1404030000000.
        assertEquals(1404030000000L, (long) inbox.get(0).getAsLong("date"));
        // With pref_markread left unset the SMS is stored as read; the MMS test turns it off and
        // expects 0.
        assertEquals(1, (int) inbox.get(0).getAsInteger("read"));
        List<ContentValues> sent = stored("content://sms/sent");
        assertEquals(1, sent.size());
        assertEquals("+4915100000002", sent.get(0).getAsString("address"));
        assertEquals("Outgoing text", sent.get(0).getAsString("body"));
        // A finished import clears the selection of both rows.
        assertFalse(item(activity, 0).isSelected());
        assertFalse(item(activity, 1).isSelected());

        // Closing the result dialog asks to give the role back to MESSENGER.
        click(alert(), AlertDialog.BUTTON_NEUTRAL);
        Intent handBack = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, handBack.getAction());
        assertEquals(MESSENGER, handBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void refusedRoleImportsNothing() throws Exception {
        MainActivity activity = startWith(XmlLoadTest.message(true, "", "+4915100000001", 1404030000L, "Text", ""));
        tap(activity, R.id.selectAllButton);
        importSelected(activity);
        answerRoleRequest(activity, false);

        assertEquals("Error", title(alert()));
        assertEquals(0, stored("content://sms").size());
    }

    @Test
    public void mmsIsImportedWithItsPartsAndAddress() throws Exception {
        // commit writes synchronously, so both settings are in place before the load and import
        // that follow.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_markread", false).putBoolean("pref_refreshthreads", true).commit();
        write(storage(), "in.mms", MmsLoadTest.pdu(true, "Hello MMS"));
        byte[] unknownType = MmsLoadTest.pdu(false, "Notification");
        // Byte 1 of the second PDU is overwritten with 0x82, which the test expects to leave it
        // with no known direction.
        unknownType[1] = (byte) 0x82;
        write(storage(), "other.mms", unknownType);
        MainActivity activity = start();
        tap(activity, R.id.selectAllButton);
        importSelected(activity);
        answerRoleRequest(activity, true);

        // the message of no known direction is skipped
        assertEquals(String.format(activity.getString(R.string.importdone_alert_message), 1, 1), message(alert()));
        // Only the first file becomes an mms row.
        List<ContentValues> mms = stored("content://mms");
        assertEquals(1, mms.size());
        ContentValues pdu = mms.get(0);
        long threadId = pdu.getAsLong("thread_id");
        // The stored thread is the one for the sender's number, so getOrCreateThreadId returns
        // that id.
        assertEquals(threadId, Telephony.Threads.getOrCreateThreadId(activity, "+4915112345678"));
        // msg_box 1 is the inbox, since the first PDU was built as incoming.
        assertEquals(1, (int) pdu.getAsInteger("msg_box"));
        assertEquals(MmsLoadTest.RECEIVED, (long) pdu.getAsLong("date"));
        assertEquals(0, (int) pdu.getAsInteger("read"));
        String id = pdu.getAsString("_id");
        List<ContentValues> parts = stored("content://mms/" + id + "/part");
        List<String> types = new ArrayList<>();
        for (ContentValues part : parts) {
            types.add(part.getAsString("ct"));
            if (part.getAsString("ct").equals("text/plain")) {
                assertEquals("Hello MMS\n", part.getAsString("text"));
            } else {
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + part.getAsString("_id")))) {
                    byte[] buffer = new byte[1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        image.write(buffer, 0, n);
                    }
                }
                assertArrayEquals(MmsLoadTest.png(), image.toByteArray());
            }
        }
        // Parts come back in store order, so the types are sorted by natural order before
        // comparing.
        types.sort(null);
        assertEquals("[image/png, text/plain]", types.toString());
        List<ContentValues> addr = stored("content://mms/" + id + "/addr");
        assertEquals("+4915112345678", addr.get(0).getAsString("address"));
        // 0x89 is the same From header code that Decoder reads.
        assertEquals(0x89, (int) addr.get(0).getAsInteger("type"));
        assertEquals(0, stored("content://sms").size()); // the placeholder is gone
        List<String> deleted = new ArrayList<>();
        for (ShadowContentResolver.DeleteStatement statement : shadowOf(activity.getContentResolver()).getDeleteStatements()) {
            deleted.add(statement.getUri().toString());
        }
        // The list of deleted URIs is the assert text, so a failure shows every delete.
        assertTrue(deleted.toString(), deleted.contains("content://sms/conversations/-1"));
    }

    @Test
    public void moreThan200NeedTheUnlockAndNoMmsBuildsWarnFirst() throws Exception {
        // 201 messages, one over the 200 limit; numbers and dates vary with i so each loads as its
        // own row.
        String[] many = new String[201];
        for (int i = 0; i < many.length; i++) {
            many[i] = XmlLoadTest.message(true, "", "+49151000" + i, 1404030000L + i, "Text " + i, "");
        }
        MainActivity activity = startWith(many);
        // The version name 1.0-NoMMS makes the import show the NoMMS warning first.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.0-NoMMS";
        tap(activity, R.id.selectAllButton);
        tap(activity, R.id.importButton);
        assertEquals(activity.getString(R.string.importwarn_nomms_title), title(alert()));
        click(alert(), AlertDialog.BUTTON_NEUTRAL);

        assertEquals(activity.getString(R.string.importlimit_title), title(alert()));
        // Positive on the limit dialog opens the unlock's store page, and nothing is imported.
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + VMGConverterApplication.UNLOCK_PACKAGE, store.getDataString());
        assertEquals(0, stored("content://sms").size());
    }
}
