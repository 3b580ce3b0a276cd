/*
 * Drives the first-start dialogs. Accepting the licence loads the storage folder and is remembered
 * for the next launch. Declining finishes the activity, and denying the storage permission
 * replaces the intro with the permission text in red.
 */
package com.torvozo.vmgconverter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.torvozo.vmgconverter.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start, the licence and the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * One inbox message with a number and a dated body, enough for exactly one row.
     */
    private static final String INBOX = "BEGIN:VMSG\nVERSION:1.1\nX-IRMC-BOX:INBOX\nBEGIN:VCARD\nVERSION:2.1\n"
            + "N:Ann\nTEL:+4915100000001\nEND:VCARD\nBEGIN:VENV\nBEGIN:VBODY\nDate:13.04.2013 12:46:53\n"
            + "Hello\nEND:VBODY\nEND:VENV\nEND:VMSG\n";

    @Test
    public void acceptingTheLicenceLoadsTheDefaultFolder() throws Exception {
        write("a.vmg", INBOX, "UTF-8");
        MainActivity activity = launch(true).get();
        assertEquals(activity.getString(R.string.eula_title), title(alert()));
        assertTrue(message(alert()).startsWith("End user licence agreement"));

        click(alert(), AlertDialog.BUTTON_POSITIVE);

        assertEquals(String.format(activity.getString(R.string.intro_positive_noerrors), 1, storage().getAbsolutePath()),
                intro(activity).getText().toString());
        // Green marks a load without errors.
        assertEquals(Color.GREEN, intro(activity).getCurrentTextColor());
        assertEquals(1, list(activity).getCount());
        assertNull(alert());

        // accepted once, the next start loads without asking
        MainActivity again = launch(true).get();
        // The second activity instance finds the acceptance stored and shows no licence dialog.
        assertNull(alert());
        assertEquals(1, list(again).getCount());
    }

    @Test
    public void decliningTheLicenceFinishes() {
        MainActivity activity = launch(true).get();
        click(alert(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(0, list(activity).getCount());
    }

    @Test
    public void deniedStorageShowsThePermissionText() {
        MainActivity activity = launch(false).get();
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        // The last request must ask for read storage alone.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked);

        // Feeds the denial straight into the activity callback, without granting anything in the
        // shadow.
        activity.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(activity.getString(R.string.marshmallow_perm), intro(activity).getText().toString());
        // Red here, unlike the orange used for a load with errors.
        assertEquals(Color.RED, intro(activity).getCurrentTextColor());
    }
}
