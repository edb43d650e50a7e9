/*
 * This receiver keeps the preference state that PushServiceReconnectReceiver reads. It takes the
 * "topic" and "message" extras and maps the topic to a MessageType. Depending on the type, it
 * moves the last broadcast or attachment timestamp forward, stores a timestamp under an id, or
 * removes an id's signature and timestamp entries.
 */
package com.netease.pushservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.utils.LogUtil;

public class PushServiceSystemReceiver
        extends BroadcastReceiver
{
    private static final String LOGTAG = LogUtil.makeLogTag(PushServiceSystemReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LogUtil.d(LOGTAG, "onReceive()...");
        if (intent == null) {
            return;
        }
        SharedPreferences sharedPrefs = context.getSharedPreferences("NetEasePushService", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        String intent_message;
        String topic;
        try {
            topic = intent.getStringExtra("topic");
            intent_message = intent.getStringExtra("message");
            // Without a topic there is nothing to dispatch on, so the broadcast is ignored.
            if (topic == null) {
                return;
            }
        } catch (RuntimeException intentException) {
            LogUtil.e(LOGTAG, "getStringExtra error...", intentException);
            return;
        }
        MessageType messageType;
        try {
            // The topic must exactly match a MessageType constant name, including case. Any other
            // value throws IllegalArgumentException, which is logged before returning.
            messageType = MessageType.valueOf(topic);
        } catch (IllegalArgumentException topicException) {
            LogUtil.e(LOGTAG, "unknown topic...", topicException);
            return;
        }
        switch (messageType) {
        case broadcast:
            String lastBroadcastTimestamp =
                    sharedPrefs.getString("LAST_RECEIVED_MESSAGE_TIMESTAMP", "0");
            try {
                // The timestamp only moves forward. With "100" stored, a message of "90" or "100"
                // changes nothing, while "120" is saved. A null or non-numeric message throws
                // NumberFormatException, which is logged.
                if (Long.parseLong(intent_message) > Long.parseLong(lastBroadcastTimestamp)) {
                    editor.putString("LAST_RECEIVED_MESSAGE_TIMESTAMP", intent_message);
                    editor.commit();
                }
            } catch (NumberFormatException numberException) {
                LogUtil.e(LOGTAG, "invalid timestamp...", numberException);
            }
            break;
        case attachment:
            String lastAttachmentTimestamp =
                    sharedPrefs.getString("LAST_ATTACHMENT_MESSAGE_TIMESTAMP", "0");
            try {
                // This follows the same forward-only rule as broadcast, applied to the attachment
                // timestamp.
                if (Long.parseLong(intent_message) > Long.parseLong(lastAttachmentTimestamp)) {
                    editor.putString("LAST_ATTACHMENT_MESSAGE_TIMESTAMP",
                                     intent_message);
                    editor.commit();
                }
            } catch (NumberFormatException numberException) {
                LogUtil.e(LOGTAG, "invalid timestamp...", numberException);
            }
            break;
        case specify:
            if (intent_message == null) {
                break;
            }
            // The message has the form "id/timestamp". For example, "a/5" stores "5" under the
            // timestamp key for "a". Parts after the second are ignored, and a message without "/"
            // stores nothing. Unlike broadcast, there is no ordering check here.
            String[] specifyParts = intent_message.split("/");
            if (specifyParts.length < 2) {
                break;
            }
            editor.putString("com.netase.pomelo.timestamp_G7" + specifyParts[0],
                             specifyParts[1]);
            editor.commit();
            break;
        case cancel_bindack:
            // Removing both keys takes this id out of the signature list the reconnect receiver
            // builds.
            editor.remove("com.netase.pomelo.signature_G7" + intent_message);
            editor.remove("com.netase.pomelo.timestamp_G7" + intent_message);
            editor.commit();
            break;
        // Other message types leave the preferences untouched.
        default :
            break;
        }
    }
}
