/*
 * Writes a parsed VmgMessage into the Android SMS/MMS content providers. save picks the inbox or
 * sent folder, and the matching address, from the message direction. A message without attachments
 * becomes one SMS row. A message with attachments goes through insertMms: it resolves a thread id,
 * inserts a placeholder SMS, inserts the MMS header row, adds one part row per accepted attachment
 * and then an addr row, and finally deletes the placeholder. save reports success from the first
 * insert URI alone, and it logs failures to Log and FileLogger instead of throwing.
 */
package com.torvozo.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;

import com.torvozo.vmgconverter.FileLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Random;

/**
 * This class saves the message data in the Android SMS/MMS database.
 * */

public class MessageSaver {

    private static long getThreadId(Context context, String address) {
        try {

            // Read or create the thread id
            Uri.Builder builder = Uri.parse("content://mms-sms/threadID").buildUpon();
            builder.appendQueryParameter("recipient", address);
            Uri uri = builder.build();

            Cursor cursor = CursorQuery.query(context, context.getContentResolver(), uri,
                    new String[]{"_id"}, null, null, null);
            // The cursor is closed in finally both when a row is returned and when reading it
            // throws.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(0);
                    }
                } catch (Exception e) {
                    Log.e("getOrCreateThreadId", "Crash while looping cursor", e);
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e("getOrCreateThreadId", "Crash", e);
        }
        // Each failed lookup yields a different random thread id, so such messages do not share a
        // thread.
        return new Random().nextLong();
    }

    /**
     * messageFolder is "inbox" or "sent", as chosen by save. The read column is written only when
     * isRead is true, so an unread message keeps the provider default. The date is written in
     * milliseconds, whereas insertMms uses seconds. A null date throws here, and save catches the
     * exception.
     */
    private static Uri insertSms(Context context, VmgMessage message, String messageFolder,
            String address, boolean isRead) {

        Uri messageBoxUri = Uri.parse("content://sms/" + messageFolder);

        // Create ContentValues for insertion to the database
        ContentValues values = new ContentValues();

        // Phone number
        values.put("address", address);

        // Read flag
        if (isRead) {
            values.put("read", 1);
        }

        // Content/message body
        values.put("body", message.getBody());

        // Date, timestamp
        values.put("date", message.getDate().getTime()); // notice time in millisecs()

        // Insert the SMS in the database
        return context.getContentResolver().insert(messageBoxUri, values);
    }

    /**
     * Links the address to the MMS row through its addr table. The type value depends only on
     * whether the folder is exactly "inbox"; any other folder gets the second value.
     */
    private static Uri insertAddress(Context context, String messageId, String address,
            String messageFolder) {

        // Assign the address to the MMS id

        ContentValues values = new ContentValues();

        values.put("address", address);

        int type;
        if (messageFolder.equals("inbox")) {
            type = 0x89;
        } else {
            type = 0x97;
        }

        values.put("type", type);

        Uri uri = Uri.parse("content://mms/" + messageId + "/addr");

        return context.getContentResolver().insert(uri, values);
    }

    /**
     * Inserts one part row under the given MMS id. Text and SMIL parts are read in full and stored
     * in the text column of the row. vCard, image and video parts are inserted first and then
     * streamed into the URI the insert returns. Other content types are logged and skipped.
     */
    private static void createPart(Context context, String mmsId, InputStream inStream,
            String contentTypeStr, String name, String charset) {
        try {

            // Returning here still runs the finally below, so the attachment stream is closed even
            // for rejected parts.
            if (contentTypeStr == null) {
                Log.e("DroidMessage", "createPart: content type is null");
                return;
            }

            // Text based parts are written as text, vcard and binary parts are streamed.
            boolean streamText = true;

            // list of supported content/mime types
            if (contentTypeStr.toLowerCase().startsWith("text/x-vcard")) {
                // text/x-vcard is tested before the general text/ case because it also starts with
                // "text/" and would otherwise be stored as text.
                streamText = false;
            } else if (contentTypeStr.toLowerCase().startsWith("text/") ||
                    contentTypeStr.toLowerCase().equals("application/smil")) {
                streamText = true;
            } else if (contentTypeStr.toLowerCase().startsWith("image/") ||
                    contentTypeStr.toLowerCase().startsWith("video/")) {
                streamText = false;
            } else {
                Log.e("DroidMessage", "createPart: unsupported content type: " + contentTypeStr);
                return;
            }

            Log.d("DroidMessage", "createPart: accepted content type: " + contentTypeStr);

            ContentValues values = new ContentValues();

            values.put("mid", mmsId);
            values.put("ct", contentTypeStr);
            values.put("name", name);

            Uri partUri = Uri.parse("content://mms/" + mmsId + "/part");

            Log.d("DroidMessage", "createMMSPart: part uri: " + partUri);

            if (streamText) {
                // Only text parts get a chset value; streamed parts are inserted without one.
                values.put("chset", 106);
                Log.d("DroidMessage", "createMMSPart: writing " + contentTypeStr + " data.");

                BufferedReader reader = null;

                try {
                    // The attachment charset names the decoding. A null or unsupported name throws
                    // here, the exception is caught below, and the part is not inserted.
                    reader = new BufferedReader(new InputStreamReader(inStream, charset));

                    StringBuilder sb = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are rejoined with "\n", so "\r\n" endings become "\n" and the last
                        // line also ends in "\n". For example, "a\r\nb" is stored as "a\nb\n".
                        sb.append(line).append("\n");
                    }

                    String data = sb.toString();

                    Log.d("DroidMessage", "createMMSPart: data sent as text");
                    values.put("text", data);

                    Log.d("DroidMessage", "createMMSPart: data=[" + data + "]");

                } finally {
                    if (reader != null) {
                        // Closing the reader also closes the attachment stream it wraps.
                        reader.close();
                    }
                }
            }

            // The same insert serves both kinds. For text the data is already in values; for
            // streamed parts the bytes follow into the returned URI.
            Uri result = context.getContentResolver().insert(partUri, values);

            Log.d("DroidMessage", "createMMSPart: insert: " + result);

            if (!streamText) {

                Log.d("DroidMessage", "createMMSPart: streaming " + contentTypeStr + " data.");

                // If the insert returned null, the input stream is left unread; the finally
                // below closes it.
                if (result != null) {

                    /*
                     * We read binaries this way.
                     */

                    OutputStream out = context.getContentResolver().openOutputStream(result);

                    if (out != null) {

                        // The 4 KB buffer only bounds each copy step. length counts the bytes
                        // written, for the log line.
                        byte[] buffer = new byte[4 * 1024]; // or other buffer size
                        int read;
                        long length = 0;

                        try {
                            while ((read = inStream.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                                length += read;
                            }
                        } finally {
                            // The output stream is closed even when a read or write throws; that
                            // exception then reaches the outer catch, and the part row keeps
                            // whatever was written.
                            out.close();
                        }

                        Log.d("DroidMessage", "createMMSPart: data sent as stream, length=" +
                                length);

                    } else {
                        Log.e("DroidMessage", "createMMSPart: no output stream exists");
                    }
                }
            }

        } catch (Exception e) {
            Log.e("DroidMessage", "createMMSPart crashed", e);
        } finally {
            // Skipped, failed and streamed parts alike release the attachment stream.
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Needs a non-null message with isParsed true. Direction 2 saves to inbox with the sender as
     * address, and direction 1 saves to sent with the recipient; any other direction returns
     * false. The result is true exactly when the SMS or MMS header insert returns a URI. Part and
     * address failures inside insertMms do not change it, and any exception yields false.
     */
    public static boolean save(Context context, VmgMessage message, boolean isRead) {
        boolean result = false;

        if ((message != null) && message.isParsed()) {
            try {

                String messageFolder;
                String address;

                if (message.getDirection() == 2) { // incoming
                    messageFolder = "inbox";
                    address = message.getSender();
                } else if (message.getDirection() == 1) { // outgoing
                    messageFolder = "sent";
                    address = message.getRecipient();
                } else {
                    Log.e("DroidMessage", "save: invalid direction: " + message.getDirection() +
                            ", message=" + message.getMessageId());
                    FileLogger.getInstance()
                            .append("DroidMessage.save: invalid direction: " +
                                    message.getDirection() + ", message=" +
                                    message.getMessageId());
                    return false;
                }

                Log.d("DroidMessage", "save: folder: " + messageFolder + ", address=" + address +
                        ", message=" + message.getMessageId());
                FileLogger.getInstance()
                        .append("DroidMessage.save: folder: " + messageFolder + ", address=" +
                                address + ", message=" + message.getMessageId());

                // A non-empty attachment list selects MMS. The list itself must be non-null, or
                // the catch below turns the call into false.
                boolean hasAttachments = message.getAttachments().size() > 0;

                Uri resultUri = null;

                if (hasAttachments) {
                    resultUri = insertMms(context, message, messageFolder, address, isRead);
                    Log.d("DroidMessage", "save: createMMS: " + resultUri);
                    FileLogger.getInstance().append("DroidMessage.save: createMMS: " + resultUri);

                } else {
                    resultUri = insertSms(context, message, messageFolder, address, isRead);
                    Log.d("DroidMessage", "save: createSMS: " + resultUri);
                    FileLogger.getInstance().append("DroidMessage.save: createSMS: " + resultUri);
                }

                result = resultUri != null;

            } catch (Exception e) {
                Log.e("DroidMessage", "save: Crash on " + message.getMessageId() + " error: " +
                        e.getMessage());
                FileLogger.getInstance()
                        .append("DroidMessage.save: Crash on " + message.getMessageId() +
                                ", exception=" + e.getMessage());
            }
        } else {
            if (message != null) {
                Log.e("DroidMessage", "save: The message is NOT valid for import: " +
                        message.getMessageId());
                FileLogger.getInstance().append("DroidMessage.save: The message is NOT valid " +
                        "for import: " + message.getMessageId());
            } else {
                Log.e("DroidMessage", "save: The message is null");
                FileLogger.getInstance().append("DroidMessage.save: The message is null");
            }
        }
        return result;
    }

    /**
     * Builds the MMS header row for the message's thread and folder, then adds the parts and the
     * address under the new MMS id. It returns the header URI, or null if that insert failed.
     */
    private static Uri insertMms(Context context, VmgMessage message, String messageFolder,
            String address, boolean isRead) {

        Uri mmsBaseUri = Uri.parse("content://mms");

        // Get or create the thread id
        long threadId;

        // From API 23 the platform Telephony.Threads lookup supplies the thread id; older versions
        // use the provider query above.
        if (Build.VERSION.SDK_INT >= 23) {
            threadId = Telephony.Threads.getOrCreateThreadId(context, address);
        } else {
            threadId = getThreadId(context, address);
        }

        Log.d("DroidMessage", "createMMS: thread id: " + threadId);

        ContentValues values = new ContentValues();

        // date in seconds
        long unixTime = message.getDate().getTime() / 1000;
        values.put("date", unixTime);

        values.put("thread_id", threadId);

        values.put("ct_t", "application/vnd.wap.multipart.related");

        //  message box: 1 = inbox, 2 = sent
        if (messageFolder.equals("inbox")) {
            values.put("msg_box", 1);
        } else {
            values.put("msg_box", 2);
        }

        //  transaction ID
        values.put("tr_id", "T" + Long.toHexString(message.getDate().getTime()));

        //  response status
        values.put("resp_st", 128);

        //  message class
        values.put("m_cls", 128);

        //  message type
        values.put("m_type", 128);

        //  version
        values.put("v", 19);

        //  priority
        values.put("pri", 129);

        //  subject
        values.put("sub", "");
        values.put("sub_cs", 106);

        //  read status
        if (isRead) {
            values.put("read", 1);
        }

        // Temporary placeholder SMS in the thread, deleted again below

        ContentValues cv = new ContentValues();
        // A one-space SMS is inserted into the same folder and thread before the MMS row, and it
        // is removed at the end of this method.
        cv.put("thread_id", threadId);
        cv.put("body", " ");

        Uri del = context.getContentResolver()
                .insert(Uri.parse("content://sms/" + messageFolder), cv);

        Uri messageUri = context.getContentResolver().insert(mmsBaseUri, values);

        if (messageUri != null) {

            // The MMS id is the last path segment of the returned URI; it builds both the part and
            // the addr URIs.
            String mmsId = messageUri.getLastPathSegment().trim();

            // parts, we create a dummy rootname to make them unique
            int dummyrootname = 1000;

            for (VmgMessage.Attachment p : message.getAttachments()) {

                // Attachments with no content type, and SMIL attachments, are skipped before
                // openStream, so their streams are never opened.
                if ((p.getContentType() == null) ||
                        p.getContentType().equals("application/smil")) {
                    // ignore this type, we don't need it
                    continue;
                }

                // OK, let's create the part
                createPart(context, mmsId, p.openStream(), p.getContentType(),
                        String.valueOf(dummyrootname), p.getCharset());

                dummyrootname++;
            }

            // finally after creating the message, we need to add a correct address to this message
            insertAddress(context, mmsId, address, messageFolder);
        }

        // Delete the placeholder SMS
        if (del != null) {
            // The placeholder is deleted whether or not the MMS insert succeeded.
            context.getContentResolver().delete(del, null, null);
        }

        return messageUri;
    }
}
