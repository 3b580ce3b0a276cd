/*
 * Loads message files from a chosen folder, shows them in a selectable list and writes the
 * selected ones into the device's SMS store. Three AsyncTasks do the slow work off the main
 * thread. UpdateTask parses one directory into the shared messages list, ScanTask walks fixed
 * storage roots to find folders holding such files, and ImportTask saves the selection through
 * MessageSaver. The messages list and its adapter are state shared by every task and selection
 * dialog, and each change is followed by notifyDataSetChanged. onResume compares the timezone
 * preference with lastTimezone, which UpdateTask records before it runs, to decide whether to go
 * through showEula(true), and that call ends in loadMessages once the EULA is accepted. On API 19
 * and up an import first makes this app the default SMS app through onActivityResult, and closing
 * the import summary asks to hand that role back.
 */
package com.torvozo.vmgconverter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torvozo.sms.ErrorListener;
import com.torvozo.sms.MessageFactory;
import com.torvozo.sms.MessageListener;
import com.torvozo.sms.MessageSaver;
import com.torvozo.sms.VmgMessage;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Holds the loaded messages and the small amount of cross-dialog state (chosen path, previous SMS
 * package, last timezone) that the tasks and click handlers read and write on the main thread.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Backing list for the adapter. UpdateTask appends its sorted output here, with invalid
     * entries first and valid ones after. The selection flags set on these objects are what
     * ImportTask later reads.
     */
    private ArrayList<VmgMessage> messages;
    /**
     * Created in onCreate as a MessageListAdapter over messages. Every mutation of messages in
     * this class is followed by notifyDataSetChanged on the main thread, and new code must keep
     * doing that.
     */
    private ArrayAdapter<VmgMessage> adapter;
    /**
     * Timezone used by the most recently started UpdateTask. It is null after onCreate and stays
     * null if no task ever starts (for example when the path is invalid), so onResume keeps taking
     * the reload path until a load has begun.
     */
    private String lastTimezone;
    /**
     * Set once a permission request is issued, so requestStoragePermission, which runs on most
     * resumes, prompts at most once per activity instance. onCreate resets it.
     */
    private boolean permissionRequested = false;
    /**
     * External storage root, taken in onCreate. It is the fallback when no "path" preference is
     * stored and the value the manual dialog's default button writes into the text field.
     */
    private String defaultPath;
    /**
     * Default SMS package noted just before this app asked for the role. restoreDefaultSmsApp does
     * nothing while it is null, which is the case if no role change was ever requested.
     */
    private String previousSmsPackage;
    /**
     * Folder chosen in the scan results dialog. It is preset to the first result and overwritten
     * by each radio button click, then saved when OK is pressed.
     */
    private String selectedPath;
    /**
     * Monospace face for the log dialog. showLog applies it and the smaller text size only when it
     * is non-null.
     */
    private Typeface monoTypeface;

    /**
     * Background reader for one directory. It publishes progress per file and per parsed message,
     * then fills the list and shows a green, orange or red summary depending on how the file count
     * compares with the messages found.
     */
    private class UpdateTask extends AsyncTask<File, String, ArrayList<VmgMessage>> {

        /**
         * Folder path, used only to fill the summary strings.
         */
        String path;
        private String timezone;
        /**
         * Stays -1 until the directory has been listed. Because both positive summary branches
         * need fileCount > 0, a run that fails before listing falls into the red branch.
         */
        private int fileCount = -1;
        ProgressDialog progressDialog;
        private int validCount;
        private int invalidCount;
        private boolean useFileDate;
        /**
         * Set only when the low-memory guard stops the read. It selects the out-of-memory summary
         * text instead of the generic failure text.
         */
        private boolean memoryExhausted = false;
        /**
         * Equals 1024 * 1024 = 1,048,576 bytes. The read loop aborts once the estimated heap
         * headroom drops below this.
         */
        private final long minFreeBytes = 1024 * 1024;
        /**
         * Lowest free-memory estimate seen during progress updates, in whole MB. A value of 0
         * means nothing has been recorded yet.
         */
        private long freeMemoryMb = 0;

        UpdateTask(String path, String timezone, boolean useFileDate) {
            super();
            this.path = path;
            this.timezone = timezone;
            this.useFileDate = useFileDate;
        }

        /**
         * Classifies each matching file by trying the supported charsets in order, parses it by
         * detected type and routes each resulting message to the valid or invalid list by
         * isParsed. A file that cannot be opened, is not recognized, or throws
         * IllegalArgumentException still adds one name-only entry to the invalid list, so it shows
         * up in the list. The method returns null when memory runs low or when any other exception
         * escapes.
         */
        protected ArrayList<VmgMessage> readMessages(File... dirs) {

            ArrayList<VmgMessage> validResults = new ArrayList<>();
            ArrayList<VmgMessage> invalidResults = new ArrayList<>();
            try {

                // clear cache before update
                clearCache();

                if (dirs != null && dirs[0] != null) {
                    Log.d("UpdateTask", "Reading messages in: " + dirs[0]);
                    FileLogger.getInstance().append("UpdateTask: Reading messages in: " + dirs[0]);
                } else {
                    Log.d("UpdateTask", "Reading messages in: null");
                    FileLogger.getInstance().append("UpdateTask: Reading messages in: null");
                }

                // Extension match that ignores case, for MSG, VMG, VMSG, MMS and PDU. Upper-casing
                // with Locale.US keeps the comparison independent of the device locale; in
                // Turkish, for example, 'i' would otherwise upper-case to a dotted capital and
                // miss.
                FilenameFilter filter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return (name.toUpperCase(Locale.US).endsWith(".MSG") ||
                                name.toUpperCase(Locale.US).endsWith(".VMG") ||
                                name.toUpperCase(Locale.US).endsWith(".VMSG") ||
                                name.toUpperCase(Locale.US).endsWith(".MMS") ||
                                name.toUpperCase(Locale.US).endsWith(".PDU"));
                    }
                };

                if (dirs != null) {
                    // File.listFiles returns null when the path cannot be listed. The length read
                    // on the next line would then throw, and the outer catch would turn that into
                    // a null result.
                    File[] files = dirs[0].listFiles(filter);
                    // fileCount serves both as the progress bar maximum and as the yardstick
                    // showLoadResult compares the number of messages against.
                    fileCount = files.length;
                    Log.d("UpdateTask", "Found " + files.length + " files in " + dirs[0]);
                    FileLogger.getInstance().append("UpdateTask: Found " + files.length + " files in " + dirs[0]);

                    for (int i = 0; i < files.length; i++) {

                        // check memory is less than a threshold
                        if ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() +
                                Runtime.getRuntime().freeMemory()) < minFreeBytes) {

                            // Reached when heap headroom, estimated as maxMemory - totalMemory +
                            // freeMemory, is under minFreeBytes. For example, max 192 MB, total
                            // 191.5 MB and free 0.2 MB gives 0.7 MB, which triggers the stop; with
                            // free 2 MB the loop continues.
                            Log.e("UpdateTask", "Cancel because memory is exhausted - less than " + minFreeBytes + " bytes available.");
                            FileLogger.getInstance().append("UpdateTask: Cancel because memory is exhausted - less than " + minFreeBytes + " bytes available.");

                            // discard results & stop reading
                            validResults.clear();
                            invalidResults.clear();
                            memoryExhausted = true;

                            // Partial results are dropped entirely. showLoadResult then sees null
                            // and, with memoryExhausted set, shows the out-of-memory text.
                            return null;
                        }

                        VmgMessage readMessage;
                        File file = files[i];

                        if (file != null) {
                            Log.d("UpdateTask", "Processing file: " + file.getName());
                            FileLogger.getInstance().append("UpdateTask: Processing file: " + file.getName());
                        } else {
                            Log.d("UpdateTask", "Processing file: null");
                            FileLogger.getInstance().append("UpdateTask: Processing file: null");
                        }

                        // guard for single file when onProgressUpdate is called
                        if (file != null) {
                            // The progress triple is zero-based file index, file name and messages
                            // found so far. onProgressUpdate reads these as values[0], values[1]
                            // and values[2].
                            String[] args = {String.valueOf(i), file.getName(), String.valueOf(validResults.size() + invalidResults.size())};
                            publishProgress(args);
                        }

                        // guard file existence
                        if (file != null && file.exists() && file.isFile() && file.canRead()) {

                            // file type 0 means the type was not recognised with any charset
                            int fileType = 0;
                            // Remains null unless some charset yields a non-zero type. Only the
                            // text branch uses it, to decode the stream.
                            String detectedCharset = null;
                            try {
                                // Charsets are tried in the order of SUPPORTED_CHARSETS, and the
                                // first one giving a non-zero type wins, so that order decides
                                // which charset is used when several would match.
                                for (String charset : MessageFactory.SUPPORTED_CHARSETS) {
                                    fileType = MessageFileReader.detectFileType(file, charset);
                                    if (fileType != 0) {
                                        detectedCharset = charset;
                                        break;
                                    }
                                }
                            } catch (IOException e) {
                                // detectFileType threw before any charset returned a non-zero
                                // type, so fileType is still 0 and the file is recorded below as
                                // an unknown encoding.
                                Log.e("UpdateTask", "UpdateTask: MessageFileReader crash, file=" + file.getName(), e);
                                FileLogger.getInstance().append("UpdateTask: MessageFileReader crash, file=" + file.getName() + ", exception=" + e.getMessage());
                            }

                            if (fileType != 0) {
                                try {
                                    // XML file
                                    if (fileType == 1) {
                                        // The loop index is copied into a final local because the
                                        // anonymous listeners below can only capture effectively
                                        // final variables.
                                        final int finalI = i;
                                        // An XML parse error adds one name-only invalid entry for
                                        // the file and republishes progress with the new total.
                                        // Messages reported before the error stay in their lists.
                                        final ErrorListener myErrorListener = new ErrorListener() {
                                            @Override
                                            public void onError(String message) {
                                                invalidResults.add(MessageFactory.createMessage(file.getName()));
                                                String[] args = {String.valueOf(finalI), file.getName(), String.valueOf(validResults.size() + invalidResults.size())};
                                                publishProgress(args);
                                            }
                                        };
                                        // Called by parseXmlFile for each message it produces.
                                        // Each message goes to the valid or invalid list by
                                        // isParsed, and progress is republished so the running
                                        // total updates per message.
                                        MessageListener myListener = new MessageListener() {
                                            @Override
                                            public void onMessage(VmgMessage message) {
                                                if (message.isParsed()) {
                                                    validResults.add(message);
                                                } else {
                                                    invalidResults.add(message);
                                                }
                                                String[] args = {String.valueOf(finalI), file.getName(), String.valueOf(validResults.size() + invalidResults.size())};
                                                publishProgress(args);
                                            }
                                        };
                                        MessageFactory.parseXmlFile(file, myListener, myErrorListener);
                                    }

                                    // text file with one or more vMessage blocks
                                    if (fileType == 2) {
                                        // Opens the file in the detected charset with a
                                        // 4096-character buffer. try-with-resources closes the
                                        // reader even when a parse call throws.
                                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), detectedCharset), 4096)) {
                                            String messageStr;
                                            int seq = 0;
                                            // readVmsgBlock hands back one block per call and null
                                            // at end of input. Each block becomes one message, so
                                            // a file with no blocks adds nothing to either list.
                                            while ((messageStr = MessageFileReader.readVmsgBlock(reader, detectedCharset)) != null) {
                                                // Message ids are the file name plus a zero-based
                                                // block counter. For example, the third block of
                                                // a.vmg gets the id a.vmg:2.
                                                readMessage = MessageFactory.createMessageFromVmgString(file.getName() + ":" + (seq++), messageStr, detectedCharset, timezone, useFileDate);
                                                if (readMessage.isParsed()) {
                                                    validResults.add(readMessage);
                                                } else {
                                                    invalidResults.add(readMessage);
                                                }

                                                String[] args = {String.valueOf(i), file.getName(), String.valueOf(validResults.size() + invalidResults.size())};
                                                publishProgress(args);
                                            }
                                        }
                                    }

                                    // MMS file
                                    if (fileType == 3) {
                                        // An MMS file produces a single message from the whole
                                        // file, placed in the valid or invalid list by isParsed.
                                        readMessage = MessageFactory.createMessageFromNokiaMMSFile(file.getName(), file);
                                        if (readMessage.isParsed()) {
                                            validResults.add(readMessage);
                                        } else {
                                            invalidResults.add(readMessage);
                                        }
                                    }

                                    // Published once per file after parsing, so the bar advances
                                    // even for files whose branch sent no per-message updates.
                                    String[] args = {String.valueOf(i), file.getName(), String.valueOf(validResults.size() + invalidResults.size())};
                                    publishProgress(args);

                                } catch (IllegalArgumentException e) {
                                    // The file's entry is replaced by one name-only invalid entry.
                                    // Any messages already added for this file before the throw,
                                    // such as earlier vMessage blocks, remain in the lists.
                                    Log.e("UpdateTask", "VMGMessageFactory crash, file=" + file.getName(), e);
                                    FileLogger.getInstance().append("UpdateTask: VMGMessageFactory crash, file=" + file.getName() + ", exception=" + e.getMessage());
                                    readMessage = MessageFactory.createMessage(file.getName());
                                    invalidResults.add(readMessage);
                                }
                            } else {
                                // No supported charset produced a recognized type, or detection
                                // threw.
                                Log.d("UpdateTask", "Unknown file encoding, file=" + file.getName());
                                FileLogger.getInstance().append("UpdateTask: Unknown file encoding, file= " + file.getName());
                                readMessage = MessageFactory.createMessage(file.getName());
                                invalidResults.add(readMessage);
                            }
                        } else {
                            // Missing, non-regular or unreadable files still get an invalid entry,
                            // so they are visible in the list rather than silently skipped.
                            Log.d("UpdateTask", "Cannot open file for reading, file=" + ((file != null) ? file.getName() : "null"));
                            FileLogger.getInstance().append("Cannot open file for reading, file=" + ((file != null) ? file.getName() : "null"));
                            readMessage = MessageFactory.createMessage((file != null) ? file.getName() : "null");
                            invalidResults.add(readMessage);
                        }
                    }
                }

                // sort (invalid results first)
                Collections.sort(invalidResults);
                // Both lists use VmgMessage's own ordering, so every element, including the
                // name-only entries, must be mutually comparable under it.
                Collections.sort(validResults);

                // concat 2 lists
                ArrayList<VmgMessage> output = new ArrayList<>(invalidResults.size() + validResults.size());
                output.addAll(invalidResults);
                output.addAll(validResults);

                // update valid results count
                validCount = validResults.size();
                // These counts drive the summary. For example, 10 files yielding 12 valid and 3
                // invalid messages give a result of 15 entries, which takes the orange text with
                // 12 and 3.
                invalidCount = invalidResults.size();

                return output;
            } catch (Exception e) {
                // Any other failure abandons the whole directory. Returning null makes
                // showLoadResult report failure while the list stays empty.
                Log.e("UpdateTask", "Unexpected error occurred - cannot recover", e);
                FileLogger.getInstance().append("Unexpected error occurred - cannot recover, Exception=" + e.getMessage());
                return null;
            }
        }

        /**
         * Main-thread handler for the task output. It appends the output to messages, picks the
         * summary text and colour, dismisses the progress dialog and raises up to two warning
         * dialogs.
         */
        protected void showLoadResult(ArrayList<VmgMessage> result) {
            // check bogus dates and display alert
            boolean hasBogusDate = false;
            boolean hasBogusPhoneNumber = false;
            if (result != null) {
                for (VmgMessage message : result) {
                    // Any message reporting isBogusDate raises the bogus-date alert. Any message
                    // reporting isBogusNumber raises the bogus-number alert.
                    if (message.isBogusDate()) {
                        hasBogusDate = true;
                    }
                    if (message.isBogusNumber()) {
                        hasBogusPhoneNumber = true;
                    }
                    // The scan stops early once both flags are set, since neither flag can be
                    // cleared again.
                    if (hasBogusDate && hasBogusPhoneNumber) {
                        break;
                    }
                }
                // A null result leaves the list exactly as onPreExecute emptied it.
                messages.addAll(result);
                adapter.notifyDataSetChanged();
            }

            TextView intro = (TextView) findViewById(R.id.intro);
            // Full success needs at least one file, at least as many messages as files, and every
            // message valid. For example, 5 files yielding 7 messages, all parsed, show the green
            // text with 7.
            if ((result != null) && (fileCount > 0) && (result.size() >= fileCount) && (validCount == result.size())) {
                intro.setText(String.format(getResources().getString(R.string.intro_positive_noerrors), validCount, path));
                intro.setTextColor(Color.GREEN);
            } else if ((result != null) && (fileCount > 0) && (result.size() >= fileCount) && (validCount < result.size())) {
                // Orange branch: the same size condition, but some messages are invalid. For
                // example, 5 files yielding 6 messages of which 4 are valid show 4 valid and 2
                // invalid.
                intro.setText(String.format(getResources().getString(R.string.intro_positive_errors), validCount, path, invalidCount));
                intro.setTextColor(Color.rgb(255, 127, 0));
            } else {
                // The red branch covers a null result, a folder with no matching files, and fewer
                // messages than files, as happens when a text file contains no blocks.
                if (memoryExhausted) {
                    intro.setText(R.string.intro_negative_oom);
                } else {
                    intro.setText(String.format(getResources().getString(R.string.intro_negative), path));
                }
                intro.setTextColor(Color.RED);
            }

            // Dismissed on every path, including a null result, so the non-cancelable dialog never
            // stays on screen.
            progressDialog.dismiss();

            // Both alerts can appear in one run. The number alert is shown second, so it lies on
            // top.
            if (hasBogusDate) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.import_bogustimes_alert_title)
                        .setMessage(R.string.import_bogustimes_alert_message)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }

            if (hasBogusPhoneNumber) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.import_bogustonums_alert_title)
                        .setMessage(R.string.import_bogustonums_alert_message)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }

        /**
         * Only the first directory in params is read.
         */
        @Override
        protected ArrayList<VmgMessage> doInBackground(File... params) {
            return readMessages(params);
        }

        /**
         * Runs on the main thread before the background work. It records the timezone, empties the
         * list and shows a determinate, non-cancelable progress dialog.
         */
        @Override
        protected void onPreExecute() {
            // Recording the timezone here is what lets onResume skip reloading while the
            // preference is unchanged.
            lastTimezone = timezone;

            // reset messages listview
            messages.clear();
            adapter.notifyDataSetChanged();

            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMessage("");
            progressDialog.show();

            TextView tv = (TextView) findViewById(R.id.intro);
            tv.setText("");
        }

        /**
         * Tracks the lowest free-memory estimate seen and rewrites the dialog text. The index in
         * values[0] is zero-based, so the first file displays as 1/fileCount.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            long availMem = (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() +
                    Runtime.getRuntime().freeMemory()) / 1024 / 1024;
            // Because 0 means "unset", a reading of 0 MB is replaced by the next larger reading
            // instead of being kept as the minimum.
            if (freeMemoryMb == 0 || availMem < freeMemoryMb) {
                freeMemoryMb = availMem;
            }
            // The maximum is set on every update because fileCount is only known after the
            // background listing, which happens after onPreExecute has shown the dialog.
            progressDialog.setMax(fileCount);
            // Integer.valueOf parses the string index. For example, values[0] = "4" sets the
            // progress to 5.
            progressDialog.setProgress(Integer.valueOf(values[0]) + 1);
            progressDialog.setMessage("Processing " + values[1] + " (" + (Integer.valueOf(values[0]) + 1) + "/" + fileCount + ").\n" +
                    "\nTotal messages found: " + values[2] + "." +
                    "\n\nFree memory estimated: " + freeMemoryMb + " MB");
        }

        @Override
        protected void onPostExecute(ArrayList<VmgMessage> result) {
            showLoadResult(result);
        }

    }

    /**
     * Recursively walks fixed mount roots and collects each directory that directly contains a
     * matching file. The user then picks one of them as the source path.
     */
    private class ScanTask extends AsyncTask<Void, String, ArrayList<String>> {

        ProgressDialog progressDialog;
        /**
         * Appended to on the background thread and handed to onPostExecute. Each new ScanTask
         * starts with an empty list.
         */
        ArrayList<String> foundPaths = new ArrayList<>();

        /**
         * Same extension set as UpdateTask's filter, so every folder offered here has files the
         * reader will pick up.
         */
        FilenameFilter vmgFileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return (name.toUpperCase(Locale.US).endsWith(".MSG") ||
                        name.toUpperCase(Locale.US).endsWith(".VMG") ||
                        name.toUpperCase(Locale.US).endsWith(".VMSG") ||
                        name.toUpperCase(Locale.US).endsWith(".MMS") ||
                        name.toUpperCase(Locale.US).endsWith(".PDU"));
            }
        };

        /**
         * Depth-first walk. For each child of dir, the child is recorded if its own listing holds
         * matching files, and then the walk recurses into it. A directory is therefore judged only
         * by its caller's loop.
         */
        void scanDirectory(File dir) {

            // update directory (for slow scanning process)
            publishProgress(dir.getAbsolutePath());

            File[] listDirs;
            // listFiles returns null for regular files and for directories that cannot be read,
            // which ends the recursion on that branch.
            listDirs = dir.listFiles();
            Log.d("ScanTask", "Entering directory " + dir.getAbsolutePath());
            FileLogger.getInstance().append("ScanTask: Entering directory " + dir.getAbsolutePath());

            if (listDirs != null) {
                for (File dirChild : listDirs) {
                    // list on a regular file also returns null, so only directories with at least
                    // one matching name are recorded.
                    String[] list = dirChild.list(vmgFileFilter);
                    if ((list != null) && (list.length > 0)) {
                        foundPaths.add(dirChild.getAbsolutePath());
                        Log.d("ScanTask", "Found " + list.length + " VMG files in " + dirChild.getAbsolutePath());
                        FileLogger.getInstance().append("ScanTask: Found " + list.length + " VMG files in " + dirChild.getAbsolutePath());
                    }
                    // Recursion happens for every child, files included. For a file, the call only
                    // publishes, logs, gets a null listing and returns.
                    scanDirectory(dirChild);
                }
            }
        }

        /**
         * Roots are scanned in a fixed order, so the choices in the dialog are grouped by root in
         * that same order.
         */
        protected ArrayList<String> scanForVmgFiles(Void... params) {

            Log.d("ScanTask", "Begin scanning for vmg files...");
            FileLogger.getInstance().append("ScanTask: Begin scanning for vmg files");

            scanDirectory(new File("/storage"));
            scanDirectory(new File("/mnt"));
            scanDirectory(new File("/removable"));

            // also scan /data
            scanDirectory(new File("/data"));

            Log.d("ScanTask", "ScanTask: done");
            FileLogger.getInstance().append("ScanTask: done");
            return foundPaths;
        }

        /**
         * Main-thread handler. With no folders found it shows a not-found notice. Otherwise it
         * shows a radio list whose OK button stores the chosen folder as the "path" preference and
         * reloads from it.
         */
        protected void showPathChoices(ArrayList<String> result) {

            progressDialog.dismiss();

            AlertDialog.Builder builder;
            // An empty result, including a scan where every root was unreadable, ends at the
            // not-found notice.
            if (result.size() == 0) {
                builder = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.vmgnotfound_alert_title)
                        .setMessage(R.string.vmgnotfound_alert_message)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            } else {
                RadioGroup rg = new RadioGroup(MainActivity.this);
                rg.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                rg.setOrientation(RadioGroup.VERTICAL);

                // Holds the id of the first radio button, which is checked after the loop. The
                // value 0 means no id has been taken yet.
                int firstId = 0;
                for (final String foundPath : result) {
                    RadioButton rb = new RadioButton(MainActivity.this); // dynamically creating RadioButton and adding to RadioGroup.
                    rb.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    rb.setText(foundPath);
                    rb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedPath = foundPath;
                        }
                    });
                    rg.addView(rb);
                    if (firstId == 0) {
                        firstId = rb.getId();
                    }
                }
                // Checking the first button and presetting selectedPath keep the display and the
                // saved value in step when OK is pressed without any click.
                rg.check(firstId);
                selectedPath = result.get(0);

                builder = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.pathradio_alert_title)
                        .setView(rg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @SuppressLint("CommitPrefEdits")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // store into preferences
                                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                                // commit writes the preference before returning, and loadMessages
                                // below reads the same key.
                                prefs.edit().putString("path", selectedPath).commit();

                                if (selectedPath != null) {
                                    Log.d("ChangePath", "Changed path to " + selectedPath);
                                    FileLogger.getInstance().append("ChangePath: Changed path to " + selectedPath);
                                } else {
                                    Log.d("ChangePath", "Changed path to null");
                                    FileLogger.getInstance().append("ChangePath: Changed path to null");
                                }

                                // Reloads from the newly stored folder, which starts a fresh
                                // UpdateTask.
                                loadMessages();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }
            builder.show();
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            return scanForVmgFiles(params);
        }

        /**
         * Empties the list and shows an indeterminate, non-cancelable dialog whose text follows
         * the directory currently being scanned.
         */
        @Override
        protected void onPreExecute() {

            // reset & clear messages listview
            messages.clear();
            adapter.notifyDataSetChanged();

            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMessage("");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Each published value is an absolute directory path, so the dialog shows how far the
            // walk has got.
            progressDialog.setMessage("Processing " + values[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            showPathChoices(result);
        }

    }

    /**
     * Saves each selected message in the background and records per-message success on the message
     * itself. It optionally issues a delete on the SMS conversations URI, then reports the counts
     * and offers to hand back the SMS role.
     */
    private class ImportTask extends AsyncTask<VmgMessage, Integer, VmgMessage[]> {

        ProgressDialog progressDialog;

        private boolean refreshThreads = false;
        /**
         * Both values come from the default preferences, pref_markread (default true) and
         * pref_refreshthreads (default false). markRead is passed to every save.
         */
        private boolean markRead = true;

        ImportTask(boolean refreshThreads, boolean markRead) {
            super();

            this.refreshThreads = refreshThreads;
            this.markRead = markRead;
        }

        /**
         * Works in two passes. The first counts selected messages to set the bar maximum; the
         * second saves them in array order and advances the bar by one per save. A null array
         * skips everything and is returned as null.
         */
        protected VmgMessage[] importMessages(VmgMessage... messages) {
            int totalMessage = 0;
            if (messages != null) {
                for (VmgMessage message : messages) {
                    if (message != null && message.isSelected()) {
                        totalMessage++;
                    }
                }
                // Two non-null values tell updateImportProgress to set the maximum. For example, 3
                // selected out of 10 set it to 3.
                publishProgress(0, totalMessage);

                int count = 0;
                boolean isSuccess;
                for (VmgMessage message : messages) {
                    if (message != null && message.isSelected()) {
                        Log.d("ImportTask", "Importing " + message.getMessageId());
                        FileLogger.getInstance().append("ImportTask: Importing " + message.getMessageId());

                        // The save result is stored on the message through setImported and read
                        // back in showImportResult to tell imported from skipped.
                        isSuccess = MessageSaver.save(MainActivity.this, message, markRead);
                        // A failed save leaves the message selected with isImported false, which
                        // showImportResult counts as skipped.
                        message.setImported(isSuccess);

                        Log.d("ImportTask", "Import done for " + message.getMessageId());
                        FileLogger.getInstance().append("ImportTask: Import done for " + message.getMessageId());

                        // count advances only for selected messages, the ones the maximum counts.
                        count++;
                        // A single value means a plain progress position.
                        publishProgress(count);
                    }
                }

                // refresh threads
                if (refreshThreads) {
                    // Passing null as the second value switches the dialog to an indeterminate
                    // spinner showing the threads text before the delete call runs.
                    publishProgress(count, null);
                    ContentResolver cr = getContentResolver();
                    String SMS_THREADS_URI = "content://sms/conversations/-1";

                    // delete all sms threads
                    cr.delete(Uri.parse(SMS_THREADS_URI), null, null);
                }
            }
            // The same array is returned, so showImportResult reads the imported flags from the
            // same objects that the list shows.
            return messages;
        }

        protected void showImportResult(VmgMessage[] result) {
            int imported = 0, skipped = 0;
            // If iteration throws, for example on a null array, the finally block still shows the
            // summary with whatever counts were reached.
            try {
                for (VmgMessage r : result) {
                    // Only selected messages are counted, which matches the set importMessages
                    // tried to save.
                    if (r != null && r.isSelected()) {
                        if (r.isImported()) {
                            imported++;
                            r.setSelected(false);    // prevent duplicate import
                            r.setImported(false);    // clear flag
                        } else {
                            skipped++;
                        }
                    }
                }
                // The list is refreshed because selection flags changed, so imported rows no
                // longer appear selected.
                adapter.notifyDataSetChanged();
                progressDialog.dismiss();
            } finally {
                // The alert string receives the counts in the order imported, then skipped.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.importdone_alert_title)
                        .setMessage(String.format(getResources().getString(R.string.importdone_alert_message), imported, skipped))
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On API 19 and up, closing the summary starts the request to
                                // return the default SMS role to previousSmsPackage.
                                if (Build.VERSION.SDK_INT >= 19) {
                                    restoreDefaultSmsApp();
                                }
                            }
                        })
                        .show();
            }
        }

        @Override
        protected VmgMessage[] doInBackground(VmgMessage... params) {
            return importMessages(params);
        }

        /**
         * The dialog starts determinate at 0. Its maximum arrives with the first two-value
         * progress update.
         */
        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0);
            progressDialog.setMessage(getString(R.string.import_progress_title));
            progressDialog.show();
        }

        /**
         * Decodes the progress convention used by importMessages. One value sets the position. Two
         * values either set the maximum, or, when the second is null, switch to spinner mode for
         * the thread step.
         */
        protected void updateImportProgress(Integer... values) {
            if (values.length == 1) {
                progressDialog.setProgress(values[0]);
            } else if (values.length == 2) {
                if (values[1] == null) {
                    progressDialog.setMessage(getString(R.string.import_progress_title_threads));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                } else {
                    progressDialog.setMax(values[1]);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateImportProgress(values);
        }

        @Override
        protected void onPostExecute(VmgMessage[] result) {
            showImportResult(result);
        }

    }

    /**
     * Only parsed messages change state. Entries that failed to parse are never selected or
     * deselected by these buttons.
     */
    private void setAllSelected(boolean isSelected) {
        for (VmgMessage message : messages) {
            if (message != null && message.isParsed()) {
                message.setSelected(isSelected);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows FileLogger's accumulated text, or a fixed string when it is empty. The text is set in
     * 11sp monospace when a face is available.
     */
    private void showLog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.log_alert_title)
                .setNeutralButton(R.string.log_alert_btnclose, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        String logs = FileLogger.getInstance().read();
        builder.setMessage((logs.length() == 0) ? getString(R.string.log_alert_empty) : logs);
        AlertDialog alert = builder.show();
        if (monoTypeface != null) {
            // android.R.id.message is the TextView that holds the builder's message. It can be
            // looked up only after show() has created the dialog's views.
            TextView messageTextView = (TextView) alert.findViewById(android.R.id.message);
            messageTextView.setTypeface(monoTypeface);
            messageTextView.setTextSize(11);
        }
    }

    private void requestStoragePermission() {
        // permissionRequested keeps the request from being made more than once
        if (Build.VERSION.SDK_INT >= 23 && !permissionRequested) {
            // Request code 100 is what onRequestPermissionsResult matches.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                permissionRequested = true;
            }
        }
    }

    /**
     * Counts selected messages regardless of parse state. The selection code in this class only
     * ever selects parsed ones.
     */
    private int countImportable() {
        int count = 0;
        for (VmgMessage message : messages) {
            if (message.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Offers an automatic scan or manual entry. The EditText is created up front and prefilled
     * with the stored path (or defaultPath), so the manual dialog can embed it.
     */
    private void showPathDialog() {
        // source path
        final EditText input = new EditText(MainActivity.this);
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        input.setText(prefs.getString("path", defaultPath));

        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.scan_alert_title)
                .setMessage(R.string.scan_alert_message)
                .setPositiveButton(R.string.auto,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The log is cleared so it holds only the scan and the load that
                                // may follow.
                                FileLogger.getInstance().clear();
                                startScan();
                            }
                        })
                .setNeutralButton(R.string.manual,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                FileLogger.getInstance().clear();

                                // Built with create() instead of show() because the neutral
                                // button's listener is replaced afterwards.
                                AlertDialog manualPathDialog = new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(R.string.path_alert_title)
                                        .setMessage(R.string.path_alert_message)
                                        .setView(input)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @SuppressLint("CommitPrefEdits")
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // store into preferences
                                                String newPath = input.getText().toString();
                                                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                                                // Any text is stored, even text that is not a
                                                // folder. loadMessages then reports it as invalid.
                                                prefs.edit().putString("path", newPath).commit();

                                                if (newPath != null) {
                                                    Log.d("ChangePath", "Manually changed path to " + newPath);
                                                    FileLogger.getInstance().append("ChangePath: Manually changed path to " + newPath);
                                                } else {
                                                    Log.d("ChangePath", "Manually changed path to null");
                                                    FileLogger.getInstance().append("ChangePath: Manually changed path to null");
                                                }

                                                loadMessages();
                                            }
                                        })
                                        .setNeutralButton(R.string.path_alert_default, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // replaced by the click listener set after show(), so the dialog stays open
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .create();
                                // getButton returns the button only once the dialog has been
                                // shown, which is why the override is attached after show().
                                manualPathDialog.show();
                                manualPathDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Only the text field changes here; nothing is stored
                                        // until OK is pressed.
                                        input.setText(defaultPath);

                                        if (defaultPath != null) {
                                            Log.d("ChangePath", "Chose default path: " + defaultPath);
                                            FileLogger.getInstance().append("ChangePath: Chose default path: " + defaultPath);
                                        } else {
                                            Log.d("ChangePath", "Chose default path: null");
                                            FileLogger.getInstance().append("ChangePath: Chose default path: null");
                                        }
                                    }
                                });
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
    }

    /**
     * Collects the distinct addresses of parsed messages. Picking one selects exactly the parsed
     * messages that match it and deselects every other parsed message. Messages that failed to
     * parse keep their state.
     */
    private void showFilterDialog() {
        final Spinner spinner = new Spinner(MainActivity.this);
        // A list checked with contains keeps first-seen order and drops repeats, so spinner
        // positions index straight into it.
        final ArrayList<String> addresses = new ArrayList<>();
        if (messages != null) {
            for (VmgMessage message : messages) {
                if (message != null && message.isParsed()) {
                    // direction 2 is filtered by sender, direction 1 by recipient
                    if (message.getDirection() == 2 && message.getSender() != null && !addresses.contains(message.getSender())) {
                        addresses.add(message.getSender());
                    } else if (message.getDirection() == 1 && message.getRecipient() != null && !addresses.contains(message.getRecipient())) {
                        addresses.add(message.getRecipient());
                    }
                }
            }
        }
        AlertDialog.Builder builder;
        // Only shown when at least one parsed message has a usable address for its direction.
        if (addresses.size() > 0) {
            ArrayAdapter<String> spAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, addresses.toArray(new String[0]));
            spinner.setAdapter(spAdapter);
            builder = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.filter_alert_title)
                    .setMessage(R.string.filter_alert_message)
                    .setView(spinner)
                    .setPositiveButton(R.string.filter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int foundCount = 0;
                            if (messages != null) {
                                for (VmgMessage message : messages) {
                                    if (message != null && message.isParsed()) {
                                        // Matching uses exact string equality, so the same number
                                        // written in two forms counts as two addresses.
                                        if ((message.getDirection() == 2 && addresses.get(spinner.getSelectedItemPosition()).equals(message.getSender())) ||
                                                (message.getDirection() == 1 && addresses.get(spinner.getSelectedItemPosition()).equals(message.getRecipient()))) {
                                            message.setSelected(true);
                                            foundCount++;
                                        } else {
                                            message.setSelected(false);
                                        }
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // The toast reports how many parsed messages ended up selected.
                            Toast.makeText(MainActivity.this, String.format(getResources().getString(R.string.filter_toast), foundCount), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        } else {
            // No parsed message had an address to filter by, so only a notice is shown.
            builder = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.filterempty_alert_title)
                    .setMessage(R.string.filterempty_alert_message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
        builder.show();
    }

    //region Application lifecycle

    @TargetApi(19)
    private String getDefaultSmsPackage() {
        // Telephony.Sms.getDefaultSmsPackage requires API 19. Every caller in this class either
        // checks the SDK level first or is reached only from an API 19 flow.
        String packageName = Telephony.Sms.getDefaultSmsPackage(MainActivity.this);
        if (packageName != null) {
            Log.d("ImportTask", "Default SMS app is " + packageName);
            FileLogger.getInstance().append("ImportTask: Default SMS app is" + packageName);
        } else {
            Log.d("ImportTask", "Default SMS app is null");
            FileLogger.getInstance().append("ImportTask: Default SMS app is null");
        }
        return packageName;
    }

    /**
     * Starts the system change-default dialog for this package with request code 1.
     * onActivityResult then checks whether the role was actually granted.
     */
    @TargetApi(19)
    private void requestDefaultSmsApp() {
        Log.d("ImportTask", "Setting default SMS app: " + getPackageName());
        FileLogger.getInstance().append("ImportTask: Setting default SMS app: " + getPackageName());
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
        startActivityForResult(intent, 1);
    }

    /**
     * Same system dialog, this time for previousSmsPackage, with request code 2. onActivityResult
     * keeps warning while this app still holds the role.
     */
    @TargetApi(19)
    private void restoreDefaultSmsApp() {
        if (previousSmsPackage != null) {
            Log.d("ImportTask", "Restoring default SMS app: " + previousSmsPackage);
            FileLogger.getInstance().append("ImportTask: Restoring default SMS app: " + previousSmsPackage);
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, previousSmsPackage);
            startActivityForResult(intent, 2);
        }
    }

    private void startScan() {
        new ScanTask().execute();
    }

    /**
     * On API 19 and up, an import runs only while this app is the default SMS app. Otherwise it
     * records the current default and asks for the role, and the import resumes in
     * onActivityResult case 1. Below API 19 it imports directly.
     */
    private void startImport() {

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        boolean refreshThreads = defaultPrefs.getBoolean("pref_refreshthreads", false);
        boolean markRead = defaultPrefs.getBoolean("pref_markread", true);

        // KitKat support
        if (Build.VERSION.SDK_INT >= 19) {
            String defaultSmsPackage = getDefaultSmsPackage();

            if (getPackageName().equals(defaultSmsPackage)) {
                // Every message is passed in; ImportTask itself skips unselected ones.
                new ImportTask(refreshThreads, markRead).execute(messages.toArray(new VmgMessage[0]));
            } else {
                // Stored before the request so the role can be returned later, whether or not the
                // user grants it.
                previousSmsPackage = defaultSmsPackage;
                requestDefaultSmsApp();
            }
        } else {
            new ImportTask(refreshThreads, markRead).execute(messages.toArray(new VmgMessage[messages.size()]));
        }
    }

    private void openSettings() {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Deletes the direct children of the external cache directory, or of the internal one when no
     * external directory exists. File.delete fails on non-empty subdirectories, and that result is
     * only logged.
     */
    private void clearCache() {
        try {
            // delete every file in the external cache dir, or in the internal one if there is no external dir
            File extDir = MainActivity.this.getExternalCacheDir();
            if (extDir == null) {
                extDir = MainActivity.this.getCacheDir();
            }
            // listFiles can return null, and the catch below absorbs the resulting exception like
            // any other failure.
            File[] cachedFiles = extDir.listFiles();
            for (File cachedFile : cachedFiles) {
                Log.d("MainActivity", "clearCache: file=" + cachedFile.getAbsolutePath() + ", result=" + cachedFile.delete());
            }
        } catch (Exception e) {
            Log.e("MainActivity", "clearCache failed", e);
        }
    }

    /**
     * With forced false it only displays the text with an OK button. With forced true it loads
     * messages at once if the EULA was accepted before; otherwise accepting stores the flag and
     * loads, and declining finishes the activity.
     */
    public void showEula(boolean forced) {
        AlertDialog.Builder alertDialog;
        if (!forced) {
            alertDialog = new AlertDialog.Builder(MainActivity.this)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        } else {
            SharedPreferences settings = getSharedPreferences("eulaInfo", MODE_PRIVATE);
            boolean accepted = settings.getBoolean("eulaAccepted", false);
            // Acceptance is stored in its own "eulaInfo" preferences, separate from the activity's
            // path preference and the default settings.
            if (accepted) {
                requestStoragePermission();
                FileLogger.getInstance().clear();
                loadMessages();
                return;
            }
            alertDialog = new AlertDialog.Builder(MainActivity.this)
                    .setPositiveButton(R.string.eula_positive, new DialogInterface.OnClickListener() {
                        @SuppressLint("CommitPrefEdits")
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences settings = getSharedPreferences("eulaInfo", MODE_PRIVATE);
                            settings.edit().putBoolean("eulaAccepted", true).commit();
                            FileLogger.getInstance().clear();
                            requestStoragePermission();
                            loadMessages();
                        }
                    })
                    .setNegativeButton(R.string.eula_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    });
        }
        alertDialog.setTitle(R.string.eula_title);
        // The EULA body is read from a raw resource at every call.
        alertDialog.setMessage(ResourceReader.readRawResource(this, R.raw.eula));
        alertDialog.show();
    }

    void confirmImport() {
        int selectedCount = countImportable();
        AlertDialog.Builder builder;
        if (selectedCount > 0) {
            // Up to 200 selected messages always lead to the confirmation. Above that,
            // confirmation needs hasMatchingSignature to be true; otherwise a purchase offer
            // appears instead.
            if (selectedCount <= 200 || VMGConverterApplication.hasMatchingSignature()) {
                // API 19 and up get a different confirmation string, matching the default SMS app
                // switch that startImport performs there.
                int messageId = (Build.VERSION.SDK_INT >= 19) ? R.string.importconfirm_alert_message_kitkat : R.string.importconfirm_alert_message;
                builder = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.importconfirm_alert_title)
                        .setMessage(String.format(getResources().getString(messageId), selectedCount))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The log is cleared so that it holds only this import.
                                FileLogger.getInstance().clear();
                                startImport();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            } else {
                builder = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.importlimit_title)
                        .setMessage(R.string.importlimit_message)
                        .setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                VMGConverterApplication.openPlayStore(MainActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.nothanks, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }
        } else {
            builder = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.importselection_alert_title)
                    .setMessage(R.string.importselection_alert_message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
        builder.show();
    }

    /**
     * Reads the stored path (default external storage root), the timezone (default UTC) and the
     * file-date flag. It starts an UpdateTask when the path is an existing directory; otherwise it
     * empties the list and shows the invalid-path text in red.
     */
    public void loadMessages() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        String path = prefs.getString("path", defaultPath);
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String timezone = defaultPrefs.getString("pref_timezone", "UTC");
        boolean useFileDate = defaultPrefs.getBoolean("pref_filedate", false);

        File dir = null;
        // A null path can only come from a null defaultPath, since a stored value is always a
        // string.
        if (path != null) {
            dir = new File(path);
        }

        // guard
        if (dir != null && dir.exists() && dir.isDirectory()) {
            new UpdateTask(path, timezone, useFileDate).execute(dir);
        } else {
            messages.clear();
            adapter.notifyDataSetChanged();

            TextView tv = (TextView) findViewById(R.id.intro);
            tv.setText(String.format(getResources().getString(R.string.intro_path_invalid), path));
            tv.setTextColor(Color.RED);
        }
    }

    /**
     * Handles the two change-default round trips. Code 1 starts the import if the role was
     * granted, and otherwise reports it and asks to restore. Code 2 warns and asks again while
     * this app still holds the role.
     */
    @Override
    @TargetApi(19)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        boolean refreshThreads = defaultPrefs.getBoolean("pref_refreshthreads", false);
        boolean markRead = defaultPrefs.getBoolean("pref_markread", true);

        switch (requestCode) {
            case 1:
                String defaultSmsPackage = getDefaultSmsPackage();
                if (getPackageName().equals(defaultSmsPackage)) {
                    new ImportTask(refreshThreads, markRead).execute(messages.toArray(new VmgMessage[0]));
                } else {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Error")
                            .setMessage("Import could not start because you did not allow VMG Converter to become the default SMS application.")
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Offers the previous default back even though the import
                                    // never ran, in case the user changed the default anyway.
                                    restoreDefaultSmsApp();
                                }
                            })
                            .show();
                }
                break;
            case 2:
                defaultSmsPackage = getDefaultSmsPackage();
                if (getPackageName().equals(defaultSmsPackage)) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Warning")
                            .setMessage("You MUST restore your previous default SMS application, otherwise you cannot send & receive SMS!")
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Each OK reissues the restore request, whose result returns
                                    // here as code 2, so the prompt repeats until the role leaves
                                    // this app.
                                    restoreDefaultSmsApp();
                                }
                            })
                            .show();
                }
                break;
        }
    }

    //endregion

    //region Activity lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lastTimezone = null; // force re-loading of message files with newly set pref_timezone
        permissionRequested = false; // force re-requesting storage permission

        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_main);

        // need to call this first time, so that default prefs are loaded
        PreferenceManager.setDefaultValues(MainActivity.this, R.xml.prefs, false);

        // === adview processing ===
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // When hasMatchingSignature is true, the ad view is hidden and no ad request is made.
        if (VMGConverterApplication.hasMatchingSignature()) {
            mAdView.setVisibility(View.GONE);
        } else {
            AdRequest.Builder builder = new AdRequest.Builder();
            Bundle extras = new Bundle();
            // With non-personalized consent, the extras carry npa=1 to the AdMob adapter so the
            // request asks for non-personalized ads.
            if (ConsentInformation.getInstance(this).getConsentStatus().equals(ConsentStatus.NON_PERSONALIZED)) {
                extras.putString("npa", "1");
            }
            AdRequest adRequest = builder.addNetworkExtrasBundle(AdMobAdapter.class, extras).addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
            mAdView.loadAd(adRequest);
        }

        // === /adview processing ===

        defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Loads the condensed face from assets. It is applied to the intro text, every button and,
        // through the adapter, the list rows.
        Typeface condensedTypeface = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Regular.ttf");
        monoTypeface = Typeface.MONOSPACE;

        ListView listView = (ListView) findViewById(R.id.listView);

        // setting typeface & click listener
        TextView mIntro = (TextView) findViewById(R.id.intro);
        mIntro.setTypeface(condensedTypeface);

        Button btnChangePath = (Button) findViewById(R.id.pathButton);
        btnChangePath.setTypeface(condensedTypeface);
        btnChangePath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPathDialog();
            }
        });

        Button btnRefresh = (Button) findViewById(R.id.refreshButton);
        btnRefresh.setTypeface(condensedTypeface);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the log, then reloads the stored path with the current preferences.
                FileLogger.getInstance().clear();
                loadMessages();
            }
        });

        Button btnSelectAll = (Button) findViewById(R.id.selectAllButton);
        btnSelectAll.setTypeface(condensedTypeface);
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllSelected(true);
            }
        });

        Button btnSelectNone = (Button) findViewById(R.id.selectNoneButton);
        btnSelectNone.setTypeface(condensedTypeface);
        btnSelectNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllSelected(false);
            }
        });

        Button btnSelectFilter = (Button) findViewById(R.id.selectFilterButton);
        btnSelectFilter.setTypeface(condensedTypeface);
        btnSelectFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        Button btnImport = (Button) findViewById(R.id.importButton);
        btnImport.setTypeface(condensedTypeface);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // versionName stays empty if the lookup fails. Only a name ending in -NoMMS shows
                // the warning first, and confirmImport follows in either case.
                String versionName = "";
                try {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                if (versionName.endsWith("-NoMMS")) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.importwarn_nomms_title)
                            .setMessage(R.string.importwarn_nomms)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmImport();
                                }
                            })
                            .show();
                } else {
                    confirmImport();
                }
            }
        });

        // The list and adapter are created at the end of onCreate. The tasks and dialogs that use
        // them start only from onResume or from clicks, which come later.
        messages = new ArrayList<>();
        adapter = new MessageListAdapter(MainActivity.this, R.layout.listitem, messages, condensedTypeface);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar
        int menuRes = ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown() ? R.menu.main_e : R.menu.main;
        getMenuInflater().inflate(menuRes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_log) {
            showLog();
        } else if (item.getItemId() == R.id.action_settings) {
            openSettings();
        } else if (item.getItemId() == R.id.action_eula) {
            showEula(false);
        } else if (item.getItemId() == R.id.action_privacy) {
            VMGConverterApplication.showConsentForm(this);
        }
        // Calling the superclass for every item keeps default handling for items this method does
        // not match.
        return super.onOptionsItemSelected(item);
    }

    /**
     * For request code 100, a grant clears the log and reloads; a denial shows the permission text
     * in red on API 23 and up.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            // An empty grantResults, as delivered when the request is interrupted, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FileLogger.getInstance().clear();
                loadMessages();
            } else {
                Log.e("MainActivity", "onRequestPermissionsResult: No file access permission!");
                if (Build.VERSION.SDK_INT >= 23) {
                    TextView tv = (TextView) findViewById(R.id.intro);
                    tv.setText(R.string.marshmallow_perm);
                    tv.setTextColor(Color.RED);
                }
            }
        }
    }

    /**
     * A timezone that differs from lastTimezone goes through showEula(true), which reloads once
     * the EULA is accepted. Otherwise only the permission check runs, so coming back unchanged
     * keeps the loaded list and selection.
     */
    @Override
    protected void onResume() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String defaultTimezone = prefs.getString("pref_timezone", "UTC");
        // lastTimezone is null after onCreate, so the first resume always takes this branch. For
        // example, changing pref_timezone from UTC to another zone in settings triggers a reload
        // on return, parsing with the new zone.
        if (!defaultTimezone.equals(lastTimezone)) {
            showEula(true);
        } else {
            requestStoragePermission();
        }
        super.onResume();
    }
    //endregion
}
