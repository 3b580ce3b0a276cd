/*
 * Callback interface that is handed an identifier when a parse fails.
 */
package com.torvozo.sms;

public interface ErrorListener {
    void onError(String messageId);
}
