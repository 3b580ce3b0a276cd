/*
 * Callback interface that receives each message a parser has built.
 */
package com.torvozo.sms;

public interface MessageListener {
    void onMessage(VmgMessage message);
}
