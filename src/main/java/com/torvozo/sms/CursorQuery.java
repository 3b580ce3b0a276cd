/*
 * Runs a content resolver query, logging any exception the provider throws under the CursorQuery
 * tag together with the URI and returning null in its place, so a caller needs only one null
 * check.
 */
package com.torvozo.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

class CursorQuery {

    /**
     * The resolver's query; null when it throws.
     */
    static Cursor query(Context context, ContentResolver resolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        try {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            Log.e("CursorQuery", "query failed: " + uri, e);
            return null;
        }
    }
}
