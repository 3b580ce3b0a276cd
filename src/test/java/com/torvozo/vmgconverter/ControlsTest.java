/*
 * Robolectric tests of MainActivity's path, refresh, selection and filter controls, its menu and
 * its ads. Each test writes message files into storage before start(), so the first load finds
 * them. Tests then work the buttons and dialogs through AppDriver and check the list count, intro
 * text, selection state, toasts, started intents and the extras of the ad request. writeExport
 * writes one export of three SMS: incoming from +491, outgoing to +492 and outgoing to +491.
 */
package com.torvozo.vmgconverter;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.torvozo.vmgconverter.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The path, refresh, selection and filter controls, the menu, the ads. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private static String sms(boolean incoming, String number, long date) {
        // Incoming messages pass the number as the fourth argument with an empty recipient list;
        // outgoing ones wrap it in a string element as the second argument and leave the fourth
        // empty.
        return XmlLoadTest.message(incoming, incoming ? "" : "<string>" + number + "</string>", incoming ? number : "", date, "Text", "");
    }

    private static void writeExport(File dir, String name) throws Exception {
        // Dates 1000, 2000 and 3000 keep the three messages distinct and give them the order the
        // filter test relies on.
        write(dir, name, XmlLoadTest.export(sms(true, "+491", 1000L), sms(false, "+492", 2000L), sms(false, "+491", 3000L))
                .getBytes("UTF-8"));
    }

    @Test
    public void manualPathDialogSavesAndLoadsTheFolder() throws Exception {
        // The export lives in a subfolder, and the test expects the typed path, not the default
        // root, to be the one loaded and named in the intro.
        File other = new File(storage(), "backup");
        writeExport(other, "export.msg");
        MainActivity activity = start();
        tap(activity, R.id.pathButton);
        assertEquals(activity.getString(R.string.scan_alert_title), title(alert()));
        // Neutral on the path dialog opens manual entry; its view is an EditText filled with the
        // storage root while no path is saved.
        click(alert(), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog manual = alert();
        EditText input = (EditText) shadowOf(manual).getView();
        assertEquals(storage().getAbsolutePath(), input.getText().toString());

        input.setText(other.getAbsolutePath());
        click(manual, AlertDialog.BUTTON_POSITIVE);
        // One row for each of the three messages in writeExport.
        assertEquals(3, list(activity).getCount());
        assertTrue(intro(activity).getText().toString().contains(other.getAbsolutePath()));

        // the saved path fills the field next time; "Default" refills the storage root and keeps the dialog open
        tap(activity, R.id.pathButton);
        click(alert(), AlertDialog.BUTTON_NEUTRAL);
        manual = alert();
        input = (EditText) shadowOf(manual).getView();
        assertEquals(other.getAbsolutePath(), input.getText().toString());
        click(manual, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(storage().getAbsolutePath(), input.getText().toString());
        assertTrue(manual.isShowing());

        // A folder that does not exist: the intro shows the invalid-path text in red and the list
        // is emptied.
        input.setText(new File(storage(), "missing").getAbsolutePath());
        click(manual, AlertDialog.BUTTON_POSITIVE);
        assertEquals(String.format(activity.getString(R.string.intro_path_invalid), new File(storage(), "missing").getAbsolutePath()),
                intro(activity).getText().toString());
        assertEquals(Color.RED, intro(activity).getCurrentTextColor());
        assertEquals(0, list(activity).getCount());
    }

    @Test
    public void autoScanOffersFoldersWithMessageFiles() throws Exception {
        MainActivity activity = start();
        tap(activity, R.id.pathButton);
        // No message files exist yet where the scan looks, so it ends in the not-found alert.
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.vmgnotfound_alert_title), title(alert()));
        click(alert(), AlertDialog.BUTTON_NEUTRAL);

        // A uniquely named folder under /mnt, outside the storage root, which the scan must find;
        // finally deletes the file before the folder because File.delete fails on a non-empty
        // directory.
        File folder = new File("/mnt/scan-test-" + UUID.randomUUID());
        try {
            writeExport(folder, "export.msg");
            tap(activity, R.id.pathButton);
            click(alert(), AlertDialog.BUTTON_POSITIVE);
            AlertDialog choices = alert();
            assertEquals(activity.getString(R.string.pathradio_alert_title), title(choices));
            RadioGroup group = (RadioGroup) shadowOf(choices).getView();
            RadioButton first = (RadioButton) group.getChildAt(0);
            // The first choice is already checked when the dialog opens, so positive with no other
            // click would load that folder.
            assertEquals(first.getId(), group.getCheckedRadioButtonId());
            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton button = (RadioButton) group.getChildAt(i);
                // Clicks only the button labelled with this folder's path; if none matches, the
                // first stays checked and the asserts below fail.
                if (button.getText().toString().equals(folder.getAbsolutePath())) {
                    button.performClick();
                }
            }
            click(choices, AlertDialog.BUTTON_POSITIVE);
            assertEquals(3, list(activity).getCount());
            assertTrue(intro(activity).getText().toString().contains(folder.getAbsolutePath()));
        } finally {
            new File(folder, "export.msg").delete();
            folder.delete();
        }
    }

    @Test
    public void refreshReloadsTheFolder() throws Exception {
        writeExport(storage(), "a.msg");
        MainActivity activity = start();
        assertEquals(3, list(activity).getCount());
        writeExport(storage(), "b.msg");
        tap(activity, R.id.refreshButton);
        // The second file repeats the three messages, and refresh reads the folder again: 3 + 3 =
        // 6 rows.
        assertEquals(6, list(activity).getCount());
    }

    @Test
    public void selectionChangesOnlyParsedRows() throws Exception {
        writeExport(storage(), "a.msg");
        // A VMSG block with no fields, which the test expects to appear as an unparsed row at
        // position 0.
        write("broken.vmg", "BEGIN:VMSG\nnothing\nEND:VMSG\n", "UTF-8");
        MainActivity activity = start();
        assertFalse(item(activity, 0).isParsed());

        // Select all skips the unparsed row: rows 1 to 3 become selected, row 0 does not.
        tap(activity, R.id.selectAllButton);
        assertFalse(item(activity, 0).isSelected());
        for (int i = 1; i < 4; i++) {
            assertTrue(item(activity, i).isSelected());
        }
        tap(activity, R.id.selectNoneButton);
        for (int i = 0; i < 4; i++) {
            assertFalse(item(activity, i).isSelected());
        }

        CheckBox box = (CheckBox) row(activity, 2).findViewById(R.id.cbselected);
        // Clicking the box in a freshly built row writes through to the item at that position.
        box.performClick();
        assertTrue(item(activity, 2).isSelected());
        CheckBox errorBox = (CheckBox) row(activity, 0).findViewById(R.id.cbselected);
        // On the unparsed row the click is undone: the box ends unchecked and the item unselected.
        errorBox.performClick();
        assertFalse(errorBox.isChecked());
        assertFalse(item(activity, 0).isSelected());
    }

    @Test
    public void filterSelectsTheMessagesOfOneNumber() throws Exception {
        write("broken.vmg", "BEGIN:VMSG\nnothing\nEND:VMSG\n", "UTF-8");
        MainActivity activity = start();
        // With only an unparsed row there is no number to filter by, so the empty-filter alert
        // appears.
        tap(activity, R.id.selectFilterButton);
        assertEquals(activity.getString(R.string.filterempty_alert_title), title(alert()));
        click(alert(), AlertDialog.BUTTON_NEUTRAL);

        writeExport(storage(), "a.msg");
        tap(activity, R.id.refreshButton);
        tap(activity, R.id.selectFilterButton);
        Spinner spinner = (Spinner) shadowOf(alert()).getView();
        // Three messages give two numbers: +491 appears twice but once in the spinner, before
        // +492; the unparsed row adds nothing.
        assertEquals(2, spinner.getCount());
        assertEquals("+491", spinner.getItemAtPosition(0));
        assertEquals("+492", spinner.getItemAtPosition(1));
        spinner.setSelection(0);
        click(alert(), AlertDialog.BUTTON_POSITIVE);

        // The toast counts the 2 messages with +491; rows 1 to 3, dated 1000, 2000 and 3000, then
        // read true, false, true, so the +492 message stays unselected.
        assertEquals(String.format(activity.getString(R.string.filter_toast), 2), ShadowToast.getTextOfLatestToast());
        List<Boolean> selected = new ArrayList<>();
        for (int i = 1; i < 4; i++) {
            selected.add(item(activity, i).isSelected());
        }
        assertEquals("[true, false, true]", selected.toString());
    }

    private static Menu menu(MainActivity activity) {
        // A PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill, showing which items
        // the activity adds.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void menuShowsTheLogSettingsLicenceAndPrivacy() throws Exception {
        writeExport(storage(), "a.msg");
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_log);
        // The first load's log holds the UpdateTask line naming the storage folder; the message
        // doubles as the assert text so a failure shows the whole log.
        assertTrue(message(alert()), message(alert()).contains("UpdateTask: Found 1 files in " + storage()));
        click(alert(), AlertDialog.BUTTON_NEUTRAL);
        // choosing a path starts a new log
        tap(activity, R.id.pathButton);
        click(alert(), AlertDialog.BUTTON_NEUTRAL);
        // Neutral goes to manual entry and negative leaves it without loading anything, so the new
        // log stays empty.
        click(alert(), AlertDialog.BUTTON_NEGATIVE);
        shadowOf(activity).clickMenuItem(R.id.action_log);
        assertEquals(activity.getString(R.string.log_alert_empty), message(alert()));
        click(alert(), AlertDialog.BUTTON_NEUTRAL);

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Builds SettingsActivity from the intent the menu started, so its screen is the one a
        // user would reach.
        PreferenceScreen screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get().getPreferenceScreen();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            keys.add(screen.getPreference(i).getKey());
        }
        // Keys are compared in the order the preference screen lists them.
        assertEquals("[pref_timezone, pref_filedate, pref_refreshthreads, pref_markread]", keys.toString());

        shadowOf(activity).clickMenuItem(R.id.action_eula);
        assertEquals(activity.getString(R.string.eula_title), title(alert()));
        assertTrue(message(alert()).startsWith("End user licence agreement"));
        assertEquals(View.VISIBLE, alert().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        // Opened from the menu, the licence has only its neutral button; the positive button used
        // at start is hidden.
        assertEquals(View.GONE, alert().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        click(alert(), AlertDialog.BUTTON_NEUTRAL);

        // the consent stand-in knows no location, so the menu with Privacy is shown
        assertNotNull(menu(activity).findItem(R.id.action_privacy));
        // No personalisation answer yet, so the AdMob extras bundle is empty.
        assertTrue(extras(activity).isEmpty());
        shadowOf(activity).clickMenuItem(R.id.action_privacy);
        assertEquals(activity.getString(R.string.consent_title), title(alert()));
        click(alert(), AlertDialog.BUTTON_NEGATIVE);
        // After non-personalised is chosen, a fresh launch builds its ad request with npa set to
        // 1.
        assertEquals("1", extras(launch(true).get()).getString("npa"));
    }

    private static Bundle extras(MainActivity activity) {
        // Reflection reads the request field of the ad view and the extras map inside it; null
        // means no AdMobAdapter bundle was added.
        AdRequest request = ReflectionHelpers.getField(activity.findViewById(R.id.adView), "request");
        Map<Class<?>, Bundle> extras = ReflectionHelpers.getField(request, "extras");
        return extras.get(AdMobAdapter.class);
    }

    @Test
    public void adsAreHiddenOnlyWithTheSignedUnlock() {
        MainActivity activity = launch(true).get();
        // With no unlock package the ads show and a request with AdMob extras was built.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertNotNull(extras(activity));

        Signature own = new Signature("0102");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{own};
        PackageInfo unlock = new PackageInfo();
        unlock.packageName = VMGConverterApplication.UNLOCK_PACKAGE;
        // The unlock gets a signature different from the app's, so checkSignatures gives no match
        // and the next launch keeps the ads.
        unlock.signatures = new Signature[]{new Signature("0304")};
        shadowOf(activity.getPackageManager()).installPackage(unlock);
        assertEquals(View.VISIBLE, launch(true).get().findViewById(R.id.adView).getVisibility());

        unlock.signatures = new Signature[]{own};
        // Installing the unlock again with the app's own signature makes hasMatchingSignature
        // true, and the next launch hides the ad view.
        shadowOf(activity.getPackageManager()).installPackage(unlock);
        assertEquals(View.GONE, launch(true).get().findViewById(R.id.adView).getVisibility());
    }
}
