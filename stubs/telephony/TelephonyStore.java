// Stand-in for the device's SMS/MMS store (Android's telephony provider, which is the device's,
// not the app's, and which Robolectric lacks): a plain ContentProvider for the authorities sms,
// mms and mms-sms over an in-memory SQLite database. The start (Launch) and the tests register it.
package telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class TelephonyStore extends ContentProvider {

    private static final int SMS = 1, SMS_FOLDER = 2, SMS_ID = 3, SMS_THREAD = 4, MMS = 5, MMS_PART = 6,
            PART_ID = 7, MMS_ADDR = 8, THREAD_ID = 9;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI("sms", null, SMS);
        matcher.addURI("sms", "#", SMS_ID);
        matcher.addURI("sms", "conversations/*", SMS_THREAD);
        matcher.addURI("sms", "*", SMS_FOLDER);
        matcher.addURI("mms", null, MMS);
        matcher.addURI("mms", "#/part", MMS_PART);
        matcher.addURI("mms", "part/#", PART_ID);
        matcher.addURI("mms", "#/addr", MMS_ADDR);
        matcher.addURI("mms-sms", "threadID", THREAD_ID);
        // The database has no name, so it lives only in memory and every message is lost when the
        // process ends, unlike the device's provider, which keeps them on disk.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient TEXT UNIQUE)");
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT,"
                        + " date INTEGER, read INTEGER DEFAULT 0, type INTEGER)");
                db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER,"
                        + " read INTEGER DEFAULT 0, ct_t TEXT, tr_id TEXT, resp_st INTEGER, m_cls TEXT, m_type INTEGER,"
                        + " v INTEGER, pri INTEGER, sub TEXT, sub_cs INTEGER)");
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, name TEXT, chset INTEGER,"
                        + " text TEXT, _data TEXT)");
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** One stable thread id per recipient, made on first use. */
    private long threadId(String recipient) {
        ContentValues values = new ContentValues();
        values.put("recipient", recipient);
        db.insertWithOnConflict("threads", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        try (Cursor cursor = db.query("threads", new String[]{"_id"}, "recipient = ?", new String[]{recipient}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /**
     * In this stub, any folder but inbox gives type 2 (sent), while the device's provider gives
     * outbox, draft and the other folders their own types.
     */
    private static String folderType(Uri uri) {
        return "inbox".equals(uri.getLastPathSegment()) ? "1" : "2";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        switch (matcher.match(uri)) {
            case SMS_FOLDER:
                values.put("type", folderType(uri));
                if (!values.containsKey("thread_id")) {
                    values.put("thread_id", threadId(values.getAsString("address")));
                }
                return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, values));
            case MMS:
                return ContentUris.withAppendedId(uri, db.insert("pdu", null, values));
            case MMS_PART:
                long partId = db.insert("part", null, values);
                File data = new File(getContext().getFilesDir(), "parts/" + partId);
                data.getParentFile().mkdirs();
                values.clear();
                values.put("_data", data.getAbsolutePath());
                db.update("part", values, "_id = ?", new String[]{String.valueOf(partId)});
                return ContentUris.withAppendedId(Uri.parse("content://mms/part"), partId);
            case MMS_ADDR:
                values.put("msg_id", uri.getPathSegments().get(0));
                return ContentUris.withAppendedId(uri, db.insert("addr", null, values));
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (matcher.match(uri)) {
            case SMS:
                return db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
            case SMS_FOLDER:
                // The caller's selection is dropped here, unlike the device's provider, which adds
                // it to the folder's filter.
                return db.query("sms", projection, "type = ?", new String[]{folderType(uri)}, null, null, sortOrder);
            case MMS:
                return db.query("pdu", projection, selection, selectionArgs, null, null, sortOrder);
            case MMS_PART:
                return db.query("part", projection, "mid = ?", new String[]{uri.getPathSegments().get(0)}, null, null, sortOrder);
            case MMS_ADDR:
                return db.query("addr", projection, "msg_id = ?", new String[]{uri.getPathSegments().get(0)}, null, null, sortOrder);
            case THREAD_ID:
                return db.rawQuery("SELECT ? AS _id", new String[]{String.valueOf(threadId(uri.getQueryParameter("recipient")))});
            default:
                return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (matcher.match(uri)) {
            case SMS_ID:
                return db.delete("sms", "_id = ?", new String[]{uri.getLastPathSegment()});
            case SMS_THREAD:
                return db.delete("sms", "thread_id = ?", new String[]{uri.getLastPathSegment()});
            default:
                return 0;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = db.query("part", new String[]{"_data"}, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null)) {
            if (matcher.match(uri) != PART_ID || !cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Nothing is changed in this stub, unlike the device's provider, which updates rows such as
     * the read flag.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
