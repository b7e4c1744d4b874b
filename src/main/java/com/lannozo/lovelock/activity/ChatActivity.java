package com.lannozo.lovelock.activity;

import android.app.ProgressDialog;
import android.arch.persistence.room.InvalidationTracker;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.NetworkResponse;
import com.bumptech.glide.Glide;
import com.devlomi.record_view.OnRecordListener;
import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.adapter.ChatMessageAdapter;
import com.lannozo.lovelock.database.AppDatabase;
import com.lannozo.lovelock.database.MatchUser;
import com.lannozo.lovelock.database.Message;
import com.lannozo.lovelock.database.MessageDao;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.service.PendingMessageService;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.utility.Call;
import com.lannozo.lovelock.utility.Constants;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat with one other user: the conversation from the server, a page at a time as the list is
 * scrolled to the top, below it my messages that still wait for the server, and sending a text, a
 * voice message or a file. Messages that arrive while it is open come by the local broadcast
 * ACTION_NEW_INCOMING_MESSAGE.
 *
 * Started with the extras user_id, display_name, image_path (and matched_date, DIRECT_MESSAGING),
 * or from a notification with the action ACTION_OPEN_CHAT_ACTIVITY and the extras recipient_id,
 * recipient_name.
 */
public class ChatActivity extends AppCompatActivity {
    private static final String TAG = "lovelockChatActivity";
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final int REQUEST_PICK_FILE = 1;
    private static final int REQUEST_RECORD_AUDIO = 2;

    @BindView(R.id.chat_message_recycler_view)  RecyclerView chatMessageRecyclerView;
    @BindView(R.id.message_body)                EditText editTextMessageBody;
    @BindView(R.id.user_photo)                  CircleImageView imageViewUserPhoto;
    @BindView(R.id.user_name)                   TextView textViewUserName;
    @BindView(R.id.pbPagination)                ProgressBar pbPagination;
    @BindView(R.id.fab_scroll_to_bottom)        FloatingActionButton fabScrollToBottom;
    @BindView(R.id.view_new_message)            View vNewMessage;
    @BindView(R.id.tv_header_chat_time)         TextView tvHeaderChatTime;
    @BindView(R.id.cv_header_chat_time)         CardView cvHeaderChatTime;
    @BindView(R.id.view_record)                 RecordView recordView;
    @BindView(R.id.btn_record)                  RecordButton btnRecord;
    @BindView(R.id.send_btn)                    FloatingActionButton btnSend;

    private MatchUser matchUser;
    private String myId;
    private boolean isDirectMessaging;
    private boolean isMessageSent;
    private ChatMessageAdapter adapter;
    private LinearLayoutManager layoutManager;
    private int pageNumber;
    private int totalPages = 1;
    private boolean isLoading;
    private AppDatabase database;
    private MessageDao messageDao;
    private MediaRecorder mediaRecorder;
    private File voiceFile;
    private ProgressDialog progressDialog;

    /**
     * Ids of the shown messages of mine that the server had not taken yet.
     */
    private final Set<String> pendingIds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * PendingMessageService writes a message back with status 1 once the server took it. Each
     * change of the message table re-reads the rows still shown as pending (on Room's background
     * thread).
     */
    private final InvalidationTracker.Observer messageObserver = new InvalidationTracker.Observer("message") {
        @Override
        public void onInvalidated(@NonNull Set<String> tables) {
            final List<String> sentIds = new ArrayList<>();
            for (String id : pendingIds.toArray(new String[0])) {
                Message row = messageDao.getMessage(id);
                if (row != null && row.status == 1) {
                    sentIds.add(id);
                }
            }
            if (sentIds.isEmpty()) return;
            pendingIds.removeAll(sentIds);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isMessageSent = true;
                    adapter.markSent(sentIds);
                }
            });
        }
    };

    /**
     * A new message pushed to me: shown when it belongs to this chat (recipient_id is the user who
     * sent it).
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!matchUser.getUserId().equals(intent.getStringExtra("recipient_id"))) return;

            Message message = new Message();
            message.id = UUID.randomUUID().toString();
            message.senderId = matchUser.getUserId();
            message.receiverId = myId;
            message.body = intent.getStringExtra("message");
            message.type = intent.getStringExtra("message_type") == null ? "TEXT" : intent.getStringExtra("message_type");
            message.status = 1;
            message.createdAt = Utils.Time.getCurrentTime(TIME_PATTERN);
            message.updatedAt = message.createdAt;
            showIncomingMessage(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        if (Constants.ACTION_OPEN_CHAT_ACTIVITY.equals(intent.getAction())) {
            // A notification names the sender but has no photo; it is looked up among the matches
            // below.
            matchUser = new MatchUser(intent.getStringExtra("recipient_id"), null,
                    intent.getStringExtra("recipient_name"), null);
        } else if (intent.getExtras() != null) {
            matchUser = MatchUser.parseBundle(intent.getExtras());
        }
        if (matchUser == null || matchUser.getUserId() == null) {
            Log.d(TAG, "no user to chat with");
            matchUser = null;
            finish();
            return;
        }
        isDirectMessaging = intent.getBooleanExtra("DIRECT_MESSAGING", false);
        myId = UserDetails.getInstance(this).getId();
        database = AppDatabase.getInstance(this);
        messageDao = database.newMessageDao();

        textViewUserName.setText(matchUser.getName());
        showUserPhoto();

        adapter = new ChatMessageAdapter(myId);
        layoutManager = new LinearLayoutManager(this);
        chatMessageRecyclerView.setLayoutManager(layoutManager);
        chatMessageRecyclerView.setAdapter(adapter);
        chatMessageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                showHeaderDate();
                if (!recyclerView.canScrollVertically(1)) {
                    hideNewMessageMarker();
                }
                // Scrolled up to the oldest message shown: the next page holds older ones.
                if (dy < 0 && layoutManager.findFirstVisibleItemPosition() == 0 && !isLoading && pageNumber < totalPages) {
                    loadConversation(pageNumber + 1);
                }
            }
        });
        fabScrollToBottom.setOnClickListener(v -> scrollToBottom());
        vNewMessage.setOnClickListener(v -> scrollToBottom());

        btnRecord.setRecordView(recordView);
        recordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                startRecording();
            }

            @Override
            public void onCancel() {
                stopRecording(false);
            }

            @Override
            public void onFinish(long recordTime) {
                stopRecording(true);
            }

            @Override
            public void onLessThanSecond() {
                stopRecording(false);
            }
        });

        findViewById(R.id.btn_audio_call).setOnClickListener(v -> startCall("AUDIO_CALL"));
        findViewById(R.id.btn_video_call).setOnClickListener(v -> startCall("VIDEO_CALL"));

        // PendingMessageService shows it while a file uploads.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.uploading_file));
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter(Constants.ACTION_NEW_INCOMING_MESSAGE));

        // The database is read off the main thread: the photo of a notification's sender, and my
        // messages of this chat that still wait for the server. The first page follows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (matchUser.getImage() == null) {
                    matchUser.setImage(database.matchUserDao().getUserPhoto(matchUser.getUserId()));
                }
                final List<Message> pending = messageDao.getPendingMessages(myId, matchUser.getUserId());
                for (Message message : pending) {
                    pendingIds.add(message.id);
                }
                database.getInvalidationTracker().addObserver(messageObserver);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        showUserPhoto();
                        for (Message message : pending) {
                            adapter.add(message);
                        }
                        loadConversation(1);
                    }
                });
            }
        }).start();
    }

    private void showUserPhoto() {
        Glide.with(this)
                .load(matchUser.getImage())
                .dontAnimate()
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.image_placeholder)
                .into(imageViewUserPhoto);
    }

    /**
     * Loads a page of the conversation (the server lists newest first, 20 a page) above the shown
     * messages.
     */
    private void loadConversation(final int page) {
        isLoading = true;
        if (page > 1) {
            pbPagination.setVisibility(View.VISIBLE);
        }
        matchUser.loadConversation(this, page, new RequestResult() {
            @Override
            public void onResponse(String response) {
                isLoading = false;
                pbPagination.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray data = jsonObject.getJSONArray("data");
                    List<Message> older = new ArrayList<>();
                    for (int i = data.length() - 1; i >= 0; i--) {
                        older.add(parseMessage(data.getJSONObject(i)));
                    }
                    totalPages = jsonObject.getJSONObject("meta").getJSONObject("pagination").getInt("total_pages");
                    pageNumber = page;
                    adapter.addOlder(older);
                    if (page == 1) {
                        scrollToBottom();
                    }
                    showHeaderDate();
                } catch (JSONException e) {
                    Log.e(TAG, "conversation response=" + response);
                }
            }

            @Override
            public void onError(NetworkResponse response) {
                isLoading = false;
                pbPagination.setVisibility(View.GONE);
                if (response != null) {
                    Log.e(TAG, "conversation error=" + new String(response.data));
                }
            }

            @Override
            public void onNullParams() {
                isLoading = false;
                pbPagination.setVisibility(View.GONE);
            }

            @Override
            public void onCancel() {
                isLoading = false;
                pbPagination.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A message of the server's list. One sent from a device keeps the id it was made with there,
     * so a message of mine already shown is not shown twice.
     */
    private Message parseMessage(JSONObject json) throws JSONException {
        Message message = new Message();
        String deviceMessageId = json.optString("device_message_id");
        message.id = deviceMessageId.isEmpty() ? json.getString("id") : deviceMessageId;
        message.senderId = json.getString("sender_id");
        message.receiverId = json.getString("recipient_id");
        message.body = json.getString("message_body");
        message.type = json.getString("type");
        message.status = 1;
        message.createdAt = json.getString("created_at");
        message.updatedAt = json.optString("updated_at");
        return message;
    }

    /**
     * The date of the topmost message in sight stays on top of the list.
     */
    private void showHeaderDate() {
        Message first = adapter.getItem(layoutManager.findFirstVisibleItemPosition());
        if (first == null) {
            cvHeaderChatTime.setVisibility(View.GONE);
            return;
        }
        try {
            long millis = Utils.Time.getTimeInMillis(TIME_PATTERN, first.createdAt);
            tvHeaderChatTime.setText(DateUtils.formatDateTime(this, millis,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
            cvHeaderChatTime.setVisibility(View.VISIBLE);
        } catch (ParseException e) {
            cvHeaderChatTime.setVisibility(View.GONE);
        }
    }

    private void scrollToBottom() {
        if (adapter.getItemCount() > 0) {
            chatMessageRecyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
        hideNewMessageMarker();
    }

    private void hideNewMessageMarker() {
        vNewMessage.setVisibility(View.GONE);
        fabScrollToBottom.setVisibility(View.GONE);
    }

    /**
     * The list follows a new message only when the newest one was in sight; otherwise the marker
     * and the button tell that one is below.
     */
    private void showIncomingMessage(Message message) {
        boolean isAtBottom = layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1;
        adapter.add(message);
        if (isAtBottom) {
            scrollToBottom();
        } else {
            vNewMessage.setVisibility(View.VISIBLE);
            fabScrollToBottom.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.send_btn)
    void sendMessage() {
        String text = editTextMessageBody.getText().toString().trim();
        if (text.isEmpty()) return;
        editTextMessageBody.setText("");
        send("TEXT", text);
    }

    /**
     * Shows the message as pending at once, stores it, then hands it to PendingMessageService,
     * which marks it sent when the server takes it. One the server did not take stays pending, and
     * is sent again when the connection is back.
     *
     * @param body the text, or the local path of a "VOICE" or "FILE" message.
     */
    private void send(final String type, String body) {
        final Message message = new Message();
        message.id = UUID.randomUUID().toString();
        message.senderId = myId;
        message.receiverId = matchUser.getUserId();
        message.status = 0;
        message.type = type;
        message.body = body;
        message.createdAt = Utils.Time.getCurrentTime(TIME_PATTERN);
        message.updatedAt = message.createdAt;
        adapter.add(message);
        scrollToBottom();

        new Thread(new Runnable() {
            @Override
            public void run() {
                messageDao.insertOrReplace(message);
                pendingIds.add(message.id);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialog dialog = "FILE".equals(type) && !isFinishing() ? progressDialog : null;
                        PendingMessageService.sendMessage(getApplicationContext(), dialog, message, messageDao);
                    }
                });
            }
        }).start();
    }

    /**
     * Holding the record button records into a file in the cache; RECORD_AUDIO is asked for first
     * when missing.
     */
    private void startRecording() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        voiceFile = new File(getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(voiceFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "can't record: " + e.getMessage());
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * Stops the recorder. A kept recording is sent as a voice message; a cancelled or too short one
     * is deleted.
     */
    private void stopRecording(boolean keep) {
        if (mediaRecorder == null) return;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when nothing was recorded.
            keep = false;
        }
        mediaRecorder.release();
        mediaRecorder = null;
        if (keep) {
            send("VOICE", voiceFile.getAbsolutePath());
        } else {
            voiceFile.delete();
        }
    }

    @OnClick(R.id.btn_attach_file)
    void attachFile(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_PICK_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) return;

        final Uri uri = data.getData();
        // The picked file is copied into the cache, so its path stays readable until it is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = new File(getCacheDir(), System.currentTimeMillis() + "_" + getFileName(uri));
                try {
                    FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(uri), file);
                } catch (IOException e) {
                    Log.e(TAG, "can't copy " + uri + ": " + e.getMessage());
                    runOnUiThread(() -> Toast.makeText(ChatActivity.this, R.string.file_not_read, Toast.LENGTH_SHORT).show());
                    return;
                }
                runOnUiThread(() -> send("FILE", file.getAbsolutePath()));
            }
        }).start();
    }

    /**
     * The name the picked file's provider gives it, else the last segment of its URI.
     */
    private String getFileName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }

    private void startCall(String type) {
        Call.startCallingActivity(this, type, matchUser.getName(), matchUser.getImage(), matchUser.getUserId(), myId);
    }

    @OnClick(R.id.user_title)
    void openUserProfile() {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user_id", matchUser.getUserId());
        intent.putExtra("display_name", matchUser.getName());
        intent.putExtra("image_path", matchUser.getImage());
        startActivity(intent);
    }

    @OnClick(R.id.back_arrow_btn)
    void onBackButtonPressed() {
        finish();
    }

    /**
     * Every way out answers the caller: a direct-message chat gives RESULT_OK with no data once a
     * message was sent (the swipe screen then refreshes its quotas); any other chat gives RESULT_OK
     * with user_id (the match list then clears that user's unread badge).
     */
    @Override
    public void finish() {
        if (matchUser != null) {
            if (!isDirectMessaging) {
                setResult(RESULT_OK, new Intent().putExtra("user_id", matchUser.getUserId()));
            } else if (isMessageSent) {
                setResult(RESULT_OK);
            }
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (adapter != null) {
            adapter.releasePlayer();
        }
        if (database != null) {
            final AppDatabase db = database;
            new Thread(() -> db.getInvalidationTracker().removeObserver(messageObserver)).start();
        }
        super.onDestroy();
    }
}
