package com.lannozo.lovelock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads incoming SMS (Telephony's SMS_RECEIVED) and hands the first six-digit code in one to the
 * listener set with setOnSmsReceivedListener. It is not in the manifest: the screen that waits
 * for a code registers it while shown. The system delivers SMS only to an app holding
 * RECEIVE_SMS, which this app neither declares nor asks for; until it does, the code is typed.
 */
public class SMSReceiver extends BroadcastReceiver {

    private static final Pattern CODE = Pattern.compile("\\b(\\d{6})\\b");

    private static OnSmsReceivedListener listener;

    public interface OnSmsReceivedListener {
        void onSmsReceived(String code);
    }

    /**
     * Null stops handing codes on.
     */
    public static void setOnSmsReceivedListener(OnSmsReceivedListener onSmsReceivedListener) {
        listener = onSmsReceivedListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()) || listener == null) return;
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) return;
        for (SmsMessage message : messages) {
            if (message == null || message.getMessageBody() == null) continue;
            Matcher matcher = CODE.matcher(message.getMessageBody());
            if (matcher.find()) {
                listener.onSmsReceived(matcher.group(1));
                return;
            }
        }
    }
}
