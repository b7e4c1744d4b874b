package com.lannozo.lovelock.fragment.viewpager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.NetworkResponse;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.activity.ChatActivity;
import com.lannozo.lovelock.activity.UserProfileActivity;
import com.lannozo.lovelock.adapter.MatchAdapter;
import com.lannozo.lovelock.adapter.objects.SwipeUser;
import com.lannozo.lovelock.database.AppDatabase;
import com.lannozo.lovelock.database.MatchUser;
import com.lannozo.lovelock.database.MatchUserDao;
import com.lannozo.lovelock.fragment.DirectMessageFragment;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.utility.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the matches list below a direct-message child fragment. The list is first filled from the
 * local database, then replaced by server page 1 and extended page by page on scroll. Only page 1
 * is written back to the database.
 */
public class MatchFragment extends Fragment implements DirectMessageFragment.FragmentCallback {

    private static final int ACTIVITY_RESULT_CHAT_ACTIVITY = 23;

    private ArrayList<MatchUser> matches = new ArrayList<>();
    private MatchAdapter adapter;

    @BindView(R.id.recyclerViewMessageList)
    RecyclerView recyclerViewMatchList;

    @BindView(R.id.progress)
    RelativeLayout progress;

    @BindView(R.id.tv_direct_msg_label)
    TextView tvDirectMessageLabel;

    @BindView(R.id.pbPagination)
    ProgressBar pbPagination;

    @BindView(R.id.rl_no_matches)
    RelativeLayout rlNoMatches;

    @BindView(R.id.btnRefresh)
    ImageButton btnRefresh;

    private final String TAG = "lovelockMatchFragment";

    /**
     * Next server page to request. It stays 0 until loadMatches sets it to 1. Page 1 replaces the
     * list and any higher page appends to it.
     */
    private int pageNumber = 0;
    /**
     * Turns false when the server's pagination has no "next" link. Once false,
     * updateMatchesFromServer returns at once.
     */
    private boolean thereIsMoreMatch = true;
    private boolean matchLoadingInProgress = false;
    /**
     * Hash of the last match in the most recently loaded page. The scroll listener asks for the
     * next page only when the last visible row has this hash, so the trigger follows the page
     * boundary rather than the list size.
     */
    private int paginationOffSetMatchHashCode;

    private MatchUserDao matchUserDao;

    DirectMessageFragment directMessageFragment;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }



    /**
     * Puts a new match at the top and saves it in the background. The shown count comes from the
     * local list size, not the server total.
     */
    public void addNewMatch(MatchUser user) {
        matches.add(0, user);
        adapter.notifyDataSetChanged();
        updateMatchCount(matches.size());

        InsertMatchIntoDB db = new InsertMatchIntoDB();
        db.setListener(new OnMatchInsertedInDBListener() {
            @Override
            public void onMatchInsertedInDB(long id) {
                Log.d(TAG, "inserted id of new match users = " + id);
            }
        });
        db.execute(user);

    }



    /**
     * The direct-message fragment is told even when no match has this id. Only the first match
     * with an equal user id gets its unread count raised by one.
     */
    public void notifyNewMessageArrived(String recipientId, String message) {
        if (directMessageFragment != null) {
            directMessageFragment.notifyNewMessageArrived(recipientId);
        }

        if (matches == null) {
            Log.d(TAG, "matches is null");
            return;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(  "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        for (int i=0; i<matches.size(); i++) {
            MatchUser user = matches.get(i);
            Log.d(TAG, "match user id = " + user.getUserId() + " , recipient_id = " + recipientId);
            if (user.getUserId().equals(recipientId)) {
                user.setUnreadMessageCount(user.getUnreadMessageCount()+1);
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_match, container, false);

        ButterKnife.bind(this, view);

        // The child fragment comes from this layout. Registering this fragment as its callback
        // lets onUserFetched and onError toggle the label.
        directMessageFragment = (DirectMessageFragment) getChildFragmentManager().findFragmentById(R.id.fragment_direct_message);
        directMessageFragment.setFragmentCallback(this);

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh reloads direct messages only; matches are not fetched again.
                directMessageFragment.reload();
            }
        });

        matchUserDao = AppDatabase.getInstance(getActivity()).matchUserDao();

        adapter = new MatchAdapter(getActivity(), matches);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewMatchList.setLayoutManager(linearLayoutManager);
        recyclerViewMatchList.setItemAnimator(new DefaultItemAnimator());

        recyclerViewMatchList.setAdapter(adapter);

        adapter.setOnItemClickListener(new MatchAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                openChat(position);
            }

            @Override
            public void onProfileClick(View v, int position) {
                openProfile(position);
            }

        });

        adapter.setOnItemLongClickListener(new MatchAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, final int position) {

                PopupMenu popup = new PopupMenu(getActivity(), view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_match_options, popup.getMenu());

                popup.setOnMenuItemClickListener(menuItem -> {
                    switch (menuItem.getItemId()) {
                        case R.id.send_message:
                            openChat(position);
                            return true;
                        case R.id.view_profile:
                            openProfile(position);
                            return true;
                        case R.id.unmatch:
                            unMatch(position);
                            return true;
                        case R.id.report_user:
                            showReportDialog(position);
                            return true;
                        default:
                            return false;
                    }
                });

                popup.show();

                return true;
            }

            @Override
            public boolean onProfileLongClick(View view, int position) {
                return false;
            }
        });

        recyclerViewMatchList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                // Example: with 5 rows attached, the first visible at 15 and 20 items, 5 + 15 >=
                // 20 means the list end is reached, so the hash check below runs.
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {

                    // findFirstVisibleItemPosition gives -1 when no row is laid out.
                    // lastVisibleItem would then not be a valid index.
                    if (pastVisibleItems < 0) return;

                    if (matches.get(lastVisibleItem).hashCode() == paginationOffSetMatchHashCode) { // the user has scrolled to the last loaded match

                        if (thereIsMoreMatch) { // still have more matches to load on server

                            // dy > 0 limits loading to downward scrolls. The flag keeps a second
                            // request from starting while one is pending.
                            if (!matchLoadingInProgress && dy > 0) {

                                pageNumber++;
                                updateMatchesFromServer();
                            }
                        }
                    }
                }

            }
        });


        loadMatches();

        return view;
    }


    /**
     * Cached rows are shown first so the list has content while the server call runs. The
     * full-screen progress view appears only when the cache is empty, and the server response
     * hides it.
     */
    private void loadMatches() {

        ReadMatchesFromLocalDB db = new ReadMatchesFromLocalDB();
        db.setListener(new OnReadMatchUsersListener() {
            @Override
            public void onReadMatchUsers(List<MatchUser> matches) {
                Log.d(TAG, "on match loaded " + matches.size());
                if (matches.isEmpty()) progress.setVisibility(View.VISIBLE);

                MatchFragment.this.matches.clear();
                MatchFragment.this.matches.addAll(matches);
                adapter.notifyDataSetChanged();

                // Forces a full refresh: page 1 replaces the list instead of appending to it.
                pageNumber = 1;
                updateMatchesFromServer();
            }
        });
        db.execute();
    }

    private void openChat(int position) {
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        final MatchUser matchUser = matches.get(position);
        intent.putExtra("user_id", matchUser.getUserId());
        intent.putExtra("display_name", matchUser.getName());
        intent.putExtra("image_path", matchUser.getImage());

        // Unread is cleared in memory before the chat opens. The database write runs on a separate
        // thread to keep the DAO call off the main thread.
        matchUser.setUnreadMessageCount(0);
        adapter.notifyItemChanged(position);

        new Thread(new Runnable() {
            @Override
            public void run() {
                matchUserDao.updateUnreadCount(matchUser.getUserId(), 0);
            }
        }).start();

        startActivityForResult(intent, ACTIVITY_RESULT_CHAT_ACTIVITY);


    }

    private void openProfile(int position) {
        Intent intent = new Intent(getActivity(), UserProfileActivity.class);
        final MatchUser matchUser = matches.get(position);
        Log.d(TAG, "the display name is "+matchUser.getName());
        intent.putExtra("user_id", matchUser.getUserId());
        intent.putExtra("display_name", matchUser.getName());
        intent.putExtra("image_path", matchUser.getImage());
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from the chat clears the unread badge, and only for the user id the chat
        // returned.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == ACTIVITY_RESULT_CHAT_ACTIVITY) {

            final String matchUserId = data.getStringExtra("user_id");

            for (int i=0; i<matches.size(); i++) {
                MatchUser user = matches.get(i);
                if (user.getUserId().equals(matchUserId)) {
                    user.setUnreadMessageCount(0);
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * The row is removed only after the server call succeeds and the local delete finishes. Every
     * other outcome just hides the progress view.
     */
    private void unMatch(final int position) {
        progress.setVisibility(View.VISIBLE);

        // The user is taken now: a match added on top meanwhile moves the rows down.
        final MatchUser matchUser = matches.get(position);
        matchUser.unMatch(getActivity(), new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "unmatch response = " + response);

                DeleteMatchesFromLocalDB db = new DeleteMatchesFromLocalDB();
                db.setListener(new OnMatchUsersDeleted() {
                    @Override
                    public void onMatchesDeleted(int numberOfDeletedRows) {
                        Log.d(TAG, "row count on deleted match user = " + numberOfDeletedRows);
                        matches.remove(matchUser);
                        adapter.notifyDataSetChanged();
                        updateMatchCount(matches.size());
                        progress.setVisibility(View.GONE);
                    }
                });
                db.execute(matchUser.getUserId());

            }

            @Override
            public void onError(NetworkResponse errorResponse) {

                if (errorResponse != null) {
                    Log.e(TAG, "umatch error response = " + new String(errorResponse.data));
                } else {
                    Log.e(TAG, "unmatch error response is null");
                }

                progress.setVisibility(View.GONE);

            }

            @Override
            public void onNullParams() {
                Log.e(TAG, "unmatch on null params");
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "unmatch on cancel");
                progress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Switches between the list and the empty-state view. Zero shows the empty state; any other
     * value, negative included, shows the list.
     */
    private void updateMatchCount(int count) {
        if (count!=0) {
            rlNoMatches.setVisibility(View.GONE);
            recyclerViewMatchList.setVisibility(View.VISIBLE);
        } else {
            rlNoMatches.setVisibility(View.VISIBLE);
            recyclerViewMatchList.setVisibility(View.GONE);
        }
    }

    /**
     * A page that did not come or could not be read: the loaded matches stay shown, and the next
     * scroll asks for the same page again.
     */
    private void pageNotLoaded() {
        matchLoadingInProgress = false;
        pageNumber--;
        updateMatchCount(matches.size());
    }

    private void updateMatchesFromServer() {

        if (!thereIsMoreMatch) return;

        // The scroll listener skips loading while this is true. It is set back to false when the
        // answer arrives, parsed or not (pageNotLoaded).
        matchLoadingInProgress = true;

        // Page 1 relies on the full-screen progress view. Only later pages show the small
        // pagination bar.
        if (pageNumber > 1) pbPagination.setVisibility(View.VISIBLE);


        MatchUser.getMatchedUsers(getActivity(), pageNumber, new RequestResult() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, "get match user response = " + response);

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    final JSONArray matchArray = jsonObject.getJSONArray("data");

                    Log.d(TAG, "matches size = " + matches.size());

                    Log.d(TAG, "page number = " + pageNumber);

                    // Page 1 discards the old list, so unread counts are saved by user id first.
                    // They are then copied onto freshly parsed users with the same id.
                    HashMap<String, Integer> unreadCount = new HashMap<>();

                    if (pageNumber == 1) {
                        for (MatchUser user : matches) {
                            unreadCount.put(user.getUserId(), user.getUnreadMessageCount());
                        }
                        matches.clear();
                    }

                    for (int i=0; i<matchArray.length(); i++) {

                        MatchUser user = MatchUser.parseJSON(matchArray.getJSONObject(i));

                        if (pageNumber == 1 && unreadCount.containsKey(user.getUserId())) {
                            user.setUnreadMessageCount(unreadCount.get(user.getUserId()));
                        }

                        matches.add(user);

                        if (i == matchArray.length()-1) { // if this is the last item, remember its hash code as the pagination offset
                            paginationOffSetMatchHashCode = user.hashCode();
                        }
                    }

                    // The database holds page 1 only. It is cleared and refilled from a copy of the
                    // list on a background thread, and later pages stay in memory.
                    if (pageNumber == 1) {
                        final List<MatchUser> firstPage = new ArrayList<>(matches);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                matchUserDao.clear();
                                for (MatchUser user : firstPage) {
                                    long id = matchUserDao.insert(user);
                                    Log.d(TAG, "inserted row id = "+id);
                                }
                            }
                        }).start();
                    }

                    adapter.notifyDataSetChanged();

                    progress.setVisibility(View.GONE);

                    pbPagination.setVisibility(View.GONE);

                    matchLoadingInProgress = false;


                    try {

                        JSONObject meta = jsonObject.getJSONObject("meta");
                        JSONObject pagination = meta.getJSONObject("pagination");

                        Object linksObject = pagination.get("links");

                        // The empty-state switch follows the server's total, not the number of
                        // loaded rows. A missing or malformed meta block falls into the catch and
                        // shows the empty state even when rows were parsed.
                        int total = pagination.getInt("total");

                        updateMatchCount(total);

                        // More pages are allowed only when "links" is an object that has a "next"
                        // key. An array or any other value for "links" ends pagination.
                        thereIsMoreMatch = (linksObject instanceof JSONObject) && ((JSONObject) linksObject).has("next");

                    } catch (Exception e1) {
                        e1.printStackTrace();
                        updateMatchCount(0);
                    }

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                    pageNotLoaded();
                }
            }

            @Override
            public void onError(NetworkResponse errorResponse) {
                Log.e(TAG, "get match user error response = " + errorResponse);
                progress.setVisibility(View.GONE);
                pbPagination.setVisibility(View.GONE);
                pageNotLoaded();
            }

            @Override
            public void onNullParams() {
                Log.e(TAG, "get match user on null params");
                progress.setVisibility(View.GONE);
                pbPagination.setVisibility(View.GONE);
                pageNotLoaded();
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "get match user on null params");
                progress.setVisibility(View.GONE);
                pbPagination.setVisibility(View.GONE);
                pageNotLoaded();
            }
        });


    }

    @Override
    public void onUserFetched(boolean hide) {
        tvDirectMessageLabel.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onError() {
        tvDirectMessageLabel.setVisibility(View.GONE);
    }



    public void addNewDM(MatchUser user) {
        Log.d(TAG , "addNewDM");
        if (directMessageFragment != null) {
            directMessageFragment.add(user);
        }
    }



    private void showReportDialog(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_report_user, null);

        final RadioGroup rgReportReason = view.findViewById(R.id.rg_report_reason);

        final EditText etReportReason = view.findViewById(R.id.et_report_reason_other);

        // The user is taken when the dialog opens: a match added on top meanwhile moves the rows down.
        final String reportedUserId = matches.get(position).getUserId();

        rgReportReason.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Only the "other" choice enables free text.
                if (id == R.id.rb_report_reason6) { // if the radio button is the other reason, set enabled true
                    etReportReason.setEnabled(true);
                } else {
                    // Picking any other reason empties the text field, so it carries text only
                    // while "other" is checked.
                    etReportReason.setEnabled(false);
                    etReportReason.setText("");
                }
            }
        });

        builder.setView(view);

        AlertDialog dialog = builder
                .setTitle(getString(R.string.report_anonymously))
                .setPositiveButton(getString(R.string.report), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        String reason;

                        // "Other" sends the typed text; any other choice sends the radio button's
                        // label.
                        if (rgReportReason.getCheckedRadioButtonId() == R.id.rb_report_reason6) {
                            reason = etReportReason.getText().toString(); // get other reason
                        } else {
                            // With nothing checked the id is -1 and the lookup finds no view,
                            // which leaves the reason empty.
                            RadioButton rb = view.findViewById(rgReportReason.getCheckedRadioButtonId());
                            // no reason selected yet
                            reason = rb != null ? rb.getText().toString() : "";
                        }

                        // An empty reason, from no choice or blank "other" text, is not sent to
                        // the server.
                        if (reason.isEmpty()) {
                            Toast.makeText(getActivity(), R.string.you_must_have_report_reason, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Log.d(TAG, "report message = " + reason);

                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.reporting_user));
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        SwipeUser.reportUser(getActivity(), reportedUserId, reason, new RequestResult() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(TAG, "response report user = "+response);
                                progressDialog.dismiss();
                                Toast.makeText(getActivity(), R.string.reported_user_successfully, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(NetworkResponse errorResponse) {
                                progressDialog.dismiss();
                                if (errorResponse != null) {
                                    Log.e(TAG, "error response report user = "+errorResponse);
                                    Toast.makeText(getActivity(), getString(R.string.something_went_wrong_try_again), Toast.LENGTH_SHORT).show();
                                } else {
                                    Log.e(TAG, "error response report user is null");
                                    Toast.makeText(getActivity(), getString(R.string.please_check_your_internet_connection), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onNullParams() {
                                progressDialog.dismiss();
                                Log.e(TAG, "on null params report user");
                                Toast.makeText(getActivity(), R.string.please_reopen_user_profile_and_report_again, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onCancel() {
                                progressDialog.dismiss();
                                Log.e(TAG, "on cancel report user");
                            }
                        });
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();

        dialog.setCancelable(true);
        dialog.show();
    }


    /**
     * Reads all cached matches off the main thread and hands them to the listener on the main
     * thread. The listener must be set before execute, because onPostExecute calls it without a
     * null check.
     */
    class ReadMatchesFromLocalDB extends AsyncTask<Void, Void, Void> {

        private OnReadMatchUsersListener listener;
        List<MatchUser> matches = new ArrayList<>();

        public void setListener(OnReadMatchUsersListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            matches.addAll(matchUserDao.getAll());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            listener.onReadMatchUsers(matches);
            super.onPostExecute(aVoid);
        }
    }

    private interface OnReadMatchUsersListener {
        void onReadMatchUsers(List<MatchUser> matches);
    }



    /**
     * Inserts one match off the main thread and passes the new row id to the listener, which must
     * be set before execute.
     */
    class InsertMatchIntoDB extends AsyncTask<MatchUser, Void, Long> {

        private OnMatchInsertedInDBListener listener;

        public void setListener(OnMatchInsertedInDBListener listener) {
            this.listener = listener;
        }

        @Override
        protected Long doInBackground(MatchUser... matchUsers) {
            // With no argument it returns -1 instead of inserting. When several are passed, only
            // the first is inserted.
            if (matchUsers.length == 0) return (long) -1;
            return matchUserDao.insert(matchUsers[0]);
        }

        @Override
        protected void onPostExecute(Long insertedRowId) {
            listener.onMatchInsertedInDB(insertedRowId);
            super.onPostExecute(insertedRowId);
        }
    }

    private interface OnMatchInsertedInDBListener {
        void onMatchInsertedInDB(long insertedRowId);
    }



    /**
     * Deletes every passed user id in one DAO call and hands the DAO's row count to the listener.
     * The listener must be set before execute.
     */
    class DeleteMatchesFromLocalDB extends AsyncTask<String, Void, Integer> {

        private OnMatchUsersDeleted listener;

        public void setListener(OnMatchUsersDeleted listener) {
            this.listener = listener;
        }

        @Override
        protected Integer doInBackground(String... userIds) {
            return matchUserDao.delete(userIds);
        }

        @Override
        protected void onPostExecute(Integer numberOfDeletedRows) {
            listener.onMatchesDeleted(numberOfDeletedRows);
            super.onPostExecute(numberOfDeletedRows);
        }
    }

    private interface OnMatchUsersDeleted {
        void onMatchesDeleted(int numberOfDeletedRows);
    }


}
