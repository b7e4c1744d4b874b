/*
 * Checks PendingMessageService against the test backend, using two messages Ann saved locally with
 * status 0. One is for her match Bob and one is for a receiver id that no sign-up created. Until
 * the queue returned by setOnline(null) is passed back to setOnline, two starts of the service
 * deliver nothing, and both rows stay pending. After that, Bob's conversation gets the text and
 * its row turns to status 1, while the message to the unknown receiver stays pending. A listener
 * counts the requests queued for the message endpoint, and the count of two shows that each
 * message went out once despite the double start.
 */
package com.lannozo.lovelock.service;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.database.AppDatabase;
import com.lannozo.lovelock.database.Message;
import com.lannozo.lovelock.database.MessageDao;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static com.lannozo.lovelock.activity.ChatActivityTest.conversation;
import static com.lannozo.lovelock.activity.ChatActivityTest.setOnline;
import static com.lannozo.lovelock.fragment.viewpager.MatchFragmentTest.match;
import static com.lannozo.lovelock.fragment.viewpager.MatchFragmentTest.onDatabaseThread;
import static com.lannozo.lovelock.fragment.viewpager.MatchFragmentTest.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the queued messages rest on: a message stays pending until the server takes it, and
 * one the server refuses stays pending for the next time.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingMessageServiceTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    @Test
    public void pendingMessagesGoOutWhenConnectedAndARefusedOneIsKept() throws Exception {
        AppHost.User ann = signUp("Ann", "F");
        AppHost.User bob = signUp("Bob", "M");
        match(ann, bob);
        Application app = RuntimeEnvironment.getApplication();
        // Ann is made the signed-in user before the service starts, so the pending messages it
        // finds are hers.
        Session.getInstance(app).setAccessToken(ann.token);
        Session.getInstance(app).save();
        UserDetails.getInstance(app).setId(ann.id);
        UserDetails.getInstance(app).save();
        MessageDao dao = AppDatabase.getInstance(app).newMessageDao();
        Message toBob = pending(ann.id, bob.id, "Sorry I missed you");
        Message toNobody = pending(ann.id, "999999", "Anyone?");
        // The rows must be in the database before the service is built; the sum only gives the
        // lambda a value to return and is discarded.
        onDatabaseThread(() -> dao.insertOrReplace(toBob) + dao.insertOrReplace(toNobody));

        RequestQueue queue = setOnline(null);
        // started twice, as each new MainActivity starts it: each message still goes out once
        Robolectric.buildService(PendingMessageService.class).create().startCommand(0, 1).startCommand(0, 2);
        AppHost.settle();
        assertEquals(0, conversation(bob, ann).length());
        // Both rows are still pending, as pending() left them with status 0.
        assertEquals(2, (int) onDatabaseThread(() -> dao.getPendingMessages(ann.id).size()));

        AtomicInteger sends = new AtomicInteger();
        // The listener is added before setOnline(queue), so no send queued after the switch is
        // missed; only REQUEST_QUEUED events count, so a request is counted once however it ends.
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("/fcm/users/message")) sends.incrementAndGet();
        });
        setOnline(queue);
        assertTrue(AppHost.waitFor(() -> conversation(bob, ann).length() == 1, 20000));
        assertTrue(AppHost.waitFor(() -> {
            try {
                return onDatabaseThread(() -> dao.getMessage(toBob.id).status) == 1;
            } catch (Exception e) {
                // A database failure is rethrown so it fails the wait instead of reading as a
                // false condition.
                throw new IllegalStateException(e);
            }
        }, 20000));
        // The message to 999999 is the one refused, and it is still returned as pending.
        assertEquals(toNobody.id, onDatabaseThread(() -> dao.getPendingMessages(ann.id)).get(0).id);
        assertEquals(1, (int) onDatabaseThread(() -> dao.getPendingMessages(ann.id).size()));
        // There are two sends in all: one per message, and the refused one was not queued again
        // within the wait.
        assertEquals(2, sends.get());
    }

    /**
     * A text as the chat stores it before handing it on.
     */
    private static Message pending(String senderId, String receiverId, String text) {
        Message message = new Message();
        // A random id per message keeps insertOrReplace from overwriting one row with the other.
        message.id = UUID.randomUUID().toString();
        message.senderId = senderId;
        message.receiverId = receiverId;
        message.body = text;
        message.type = "TEXT";
        message.status = 0;
        message.createdAt = "2024-05-01 10:00:00";
        message.updatedAt = message.createdAt;
        return message;
    }
}
