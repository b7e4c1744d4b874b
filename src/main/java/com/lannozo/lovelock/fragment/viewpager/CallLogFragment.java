/*
 * Shows the stored call log as a list of rows. Each load is triggered by onResume or by the page
 * becoming visible, and runs on a new background thread. That thread reads every CallLog row and
 * finds one display name per other party. It then posts the rows and names back to the main
 * thread, which replaces the shared callLogs and names and refreshes the adapter. The adapter
 * binds each row from that shared state using otherParty, statusText and dateText, with myId set
 * by the latest load.
 */
package com.lannozo.lovelock.fragment.viewpager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannozo.lovelock.R;
import com.lannozo.lovelock.database.AppDatabase;
import com.lannozo.lovelock.database.CallLog;
import com.lannozo.lovelock.database.MatchUser;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Page 3 of the main pager: the calls stored by the call receivers, newest first, each with the
 * other party (the name from the match table, else the id), type, status, length and date. The
 * list is read off the main thread each time the page is shown.
 */
public class CallLogFragment extends Fragment {

    private static final String TAG = "lovelockCallLogFragment";

    /**
     * Changed only on the main thread, inside the posted runnable, so the adapter never reads it
     * mid-update.
     */
    private final List<CallLog> callLogs = new ArrayList<>();
    /**
     * The other party's name by user id.
     */
    private final Map<String, String> names = new HashMap<>();
    /**
     * Bound to the main looper, so the results posted from the loader thread touch the views on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CallLogAdapter adapter;
    private TextView tvNoCalls;
    /**
     * Set at the start of every load and read by onBindViewHolder to decide which side of each
     * call is the other party.
     */
    private String myId;

    public CallLogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_log, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.rv_call_log);
        tvNoCalls = view.findViewById(R.id.tv_no_calls);
        adapter = new CallLogAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCallLogs();
    }

    /**
     * The pager keeps the neighbouring pages resumed, so the list is also read when the page
     * comes into view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getView() != null) {
            loadCallLogs();
        }
    }

    private void loadCallLogs() {
        final Context context = getContext().getApplicationContext();
        myId = UserDetails.getInstance(context).getId();
        // Copied into a final local so the background thread works with the id as it was when this
        // load started.
        final String me = myId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppDatabase database = AppDatabase.getInstance(context);
                final List<CallLog> logs = database.callLogDao().getAll();
                // Names are collected in a local map and only swapped into the field on the main
                // thread, keeping the loader thread off the shared state.
                final Map<String, String> found = new HashMap<>();
                for (CallLog callLog : logs) {
                    String otherId = otherParty(callLog, me);
                    // Each other party is looked up once per load. A null id (no creator) is
                    // skipped, so its row later gets no name.
                    if (otherId != null && !found.containsKey(otherId)) {
                        MatchUser user = database.matchUserDao().loadByUserId(otherId);
                        // Falls back to the raw id when there is no match row or the match has no
                        // name.
                        found.put(otherId, user != null && user.getName() != null ? user.getName() : otherId);
                    }
                }
                Log.d(TAG, "call logs = " + logs.size());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been destroyed while the thread ran; then the results
                        // are dropped rather than applied to a stale adapter and label.
                        if (getView() == null) return;
                        callLogs.clear();
                        callLogs.addAll(logs);
                        names.clear();
                        names.putAll(found);
                        adapter.notifyDataSetChanged();
                        // The empty label shows only when the query returned no rows.
                        tvNoCalls.setVisibility(logs.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * The recipient when I made the call, else its creator.
     */
    private static String otherParty(CallLog callLog, String myId) {
        // Example: with myId "a", a log from "a" to "b" gives "b", and a log from "c" to "a" gives
        // "c". When myId is null, the creator is always returned.
        return myId != null && myId.equals(callLog.creatorId) ? callLog.recipientId : callLog.creatorId;
    }

    private String statusText(String status) {
        if (status == null) return "";
        switch (status) {
            case "REQUESTED":
                return getString(R.string.call_requested);
            case "ACCEPTED":
                return getString(R.string.call_accepted);
            case "REJECTED":
                return getString(R.string.call_rejected);
            case "CANCELLED":
                return getString(R.string.call_cancelled);
            case "HANG_UP":
                return getString(R.string.call_hang_up);
            default:
                // An unknown status is shown as its raw value instead of a translated string.
                return status;
        }
    }

    /**
     * The UTC date shown in the device's time zone; as stored when it cannot be read.
     */
    private static String dateText(String date) {
        if (date == null) return "";
        try {
            // Uses a MEDIUM date and SHORT time in the default locale. The stored text must match
            // the given pattern, or it is shown unchanged.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(new Date(Utils.Time.getTimeInMillis("yyyy-MM-dd HH:mm:ss", date)));
        } catch (ParseException e) {
            return date;
        }
    }

    private class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_call_log, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            CallLog callLog = callLogs.get(position);
            String otherId = otherParty(callLog, myId);
            // A row whose other party has no entry in names gets null here, which leaves the name
            // blank.
            holder.tvName.setText(names.get(otherId));
            // Any type other than "VIDEO_CALL", including null, is labelled as an audio call.
            String type = getString("VIDEO_CALL".equals(callLog.type) ? R.string.video_call : R.string.audio_call);
            holder.tvTypeStatus.setText(getString(R.string.call_type_and_status, type, statusText(callLog.status)));
            // Length is in milliseconds and is truncated to whole seconds. For example, 125400 ms
            // gives 125 s, shown as 2 minutes and 5 seconds.
            int seconds = callLog.length / 1000;
            holder.tvLength.setText(getString(R.string.call_length, seconds / 60, seconds % 60));
            holder.tvDate.setText(dateText(callLog.date));
        }

        @Override
        public int getItemCount() {
            return callLogs.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvName;
            final TextView tvTypeStatus;
            final TextView tvLength;
            final TextView tvDate;

            ViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tv_name);
                tvTypeStatus = itemView.findViewById(R.id.tv_type_status);
                tvLength = itemView.findViewById(R.id.tv_length);
                tvDate = itemView.findViewById(R.id.tv_date);
            }
        }
    }
}
