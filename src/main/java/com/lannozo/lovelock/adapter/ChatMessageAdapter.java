package com.lannozo.lovelock.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannozo.lovelock.R;
import com.lannozo.lovelock.database.Message;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.Utils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The messages of one chat, oldest first: mine on the right, theirs on the left. A text shows its
 * words, a voice message a play button, a file a link to it. A message of mine that the server has
 * not taken yet (status other than 1) is marked as sending.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MyViewHolder> {
    private static final String TAG = "lovelockChatMessageAdapter";

    private final ArrayList<Message> messages = new ArrayList<>();
    private final String myId;
    private MediaPlayer mediaPlayer;
    private String playingId;

    public ChatMessageAdapter(String myId) {
        this.myId = myId;
    }

    public Message getItem(int pos) {
        if (pos >= 0 && pos < messages.size()) {
            return messages.get(pos);
        }
        return null;
    }

    /**
     * Adds older messages above the shown ones, skipping ids already shown.
     */
    public void addOlder(List<Message> older) {
        List<Message> newMessages = new ArrayList<>();
        for (Message message : older) {
            if (indexOf(message.id) < 0) {
                newMessages.add(message);
            }
        }
        messages.addAll(0, newMessages);
        notifyItemRangeInserted(0, newMessages.size());
    }

    /**
     * Adds a message below the shown ones, unless its id is shown already.
     */
    public void add(Message message) {
        if (indexOf(message.id) >= 0) return;
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    /**
     * The messages with these ids were taken by the server.
     */
    public void markSent(Collection<String> ids) {
        for (Message message : messages) {
            if (ids.contains(message.id)) {
                message.status = 1;
            }
        }
        notifyDataSetChanged();
    }

    private int indexOf(String id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    /**
     * Stops a voice message that is playing. The chat calls it when it closes.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playingId = null;
    }

    /**
     * Plays a voice message from its local path or its URL; the one playing stops instead.
     */
    private void togglePlay(Message message) {
        boolean wasPlaying = message.id.equals(playingId);
        releasePlayer();
        if (!wasPlaying) {
            mediaPlayer = new MediaPlayer();
            playingId = message.id;
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.setOnCompletionListener(mp -> {
                releasePlayer();
                notifyDataSetChanged();
            });
            try {
                mediaPlayer.setDataSource(message.body);
                mediaPlayer.prepareAsync();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "can't play " + message.body + ": " + e.getMessage());
                releasePlayer();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Opens a file message's link. A file of mine that is still only on this device has none.
     */
    private void openFile(Context context, Message message) {
        if (!message.body.startsWith("http")) return;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.body)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app opens " + message.body);
        }
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout bubble;
        private TextView body, time;
        private Button play;

        MyViewHolder(View v) {
            super(v);
            bubble = v.findViewById(R.id.ll_message_bubble);
            body = v.findViewById(R.id.tv_message_body);
            time = v.findViewById(R.id.tv_message_time);
            play = v.findViewById(R.id.btn_play_voice);
            play.setOnClickListener(view -> togglePlay(messages.get(getAdapterPosition())));
            body.setOnClickListener(view -> {
                Message message = messages.get(getAdapterPosition());
                if ("FILE".equals(message.type)) openFile(view.getContext(), message);
            });
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_chat_message, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Message message = messages.get(position);
        Context context = holder.itemView.getContext();
        boolean isMine = myId != null && myId.equals(message.senderId);

        ((LinearLayout) holder.itemView).setGravity(isMine ? Gravity.END : Gravity.START);
        holder.bubble.setBackgroundColor(ContextCompat.getColor(context, isMine ? R.color.colorPrimary : R.color.colorAccent));

        boolean isVoice = "VOICE".equals(message.type);
        boolean isFile = "FILE".equals(message.type);
        holder.play.setVisibility(isVoice ? View.VISIBLE : View.GONE);
        holder.play.setText(message.id.equals(playingId) ? R.string.stop : R.string.play);
        holder.body.setVisibility(isVoice ? View.GONE : View.VISIBLE);
        // A file shows its name, underlined as a link.
        holder.body.setText(isFile ? Uri.parse(message.body).getLastPathSegment() : message.body);
        holder.body.setPaintFlags(isFile ? holder.body.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG
                : holder.body.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

        String shownTime = "";
        try {
            long millis = Utils.Time.getTimeInMillis("yyyy-MM-dd HH:mm:ss", message.createdAt);
            shownTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(millis));
        } catch (ParseException e) {
            Log.e(TAG, "created_at=" + message.createdAt);
        }
        if (isMine && message.status != 1) {
            holder.time.setText(context.getString(R.string.message_sending, shownTime));
        } else {
            holder.time.setText(shownTime);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
