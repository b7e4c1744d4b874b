package com.lannozo.lovelock.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.toolbox.StringRequest;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.activity.ChatActivity;
import com.lannozo.lovelock.activity.UserProfileActivity;
import com.lannozo.lovelock.database.MatchUser;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.MyVolleyRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectMessageFragment extends Fragment implements DirectMessageAdapter.OnItemClickListener {

    private final String TAG = "lovelockDirectMessageFragment";

    private ProgressBar progressBar;

    private DirectMessageAdapter adapter;

    public void reload(){
        loadData();
    }

    public void add(MatchUser matchUser){
            Log.d(TAG, "add matchUser="+matchUser);
            adapter.addAll(false, true, matchUser);
        Log.d(TAG, "adapter getItemCount="+adapter.getItemCount());
        fragmentCallback.onUserFetched(adapter.getItemCount() == 0);
    }

    public interface FragmentCallback {
        void onUserFetched(boolean isEmpty);
        void onError();
    }

    @Override
    public void onItemClick(View view, int pos) {
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        MatchUser user = adapter.getItem(pos);
        intent.putExtra("user_id", user.getUserId());
        intent.putExtra("display_name", user.getName());
        intent.putExtra("image_path", user.getImage());
        user.setUnreadMessageCount(0);
        adapter.notifyItemChanged(pos);
        startActivity(intent);
    }

    @Override
    public void onProfileClick(View view, int pos) {
        Intent intent = new Intent(getActivity(), UserProfileActivity.class);
        MatchUser user = adapter.getItem(pos);
        intent.putExtra("user_id", user.getUserId());
        intent.putExtra("display_name", user.getName());
        intent.putExtra("image_path", user.getImage());
        startActivity(intent);
    }

    public void notifyNewMessageArrived(String senderId){
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        for(int i = 0; i < adapter.getItemCount(); i++){
            MatchUser user = adapter.getItem(i);
            if(user.getUserId().equals(senderId)){
                user.setUnreadMessageCount(user.getUnreadMessageCount() + 1);
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    private FragmentCallback fragmentCallback;

    public void setFragmentCallback(FragmentCallback fragmentCallback) {
        this.fragmentCallback = fragmentCallback;
    }

    public static DirectMessageFragment newInstance(int sectionNumber) {
        DirectMessageFragment fragment = new DirectMessageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_direct_message, container, false);

        initVars();
        initView(rootView);
        loadData();
        return rootView;
    }

    private void initVars() {
        adapter = new DirectMessageAdapter();
        adapter.setOnItemClickListener(this);
    }

    private void initView(View rootView) {
        progressBar = rootView.findViewById(R.id.pb);
        RecyclerView recyclerView = rootView.findViewById(R.id.rv);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void loadData() {
        String directmessage_url = getString(R.string.base_url) + "/wp-json/api/v2/fcm/users";
        final String accessToken = Session.getInstance(getContext()).getAccessToken();

        progressBar.setVisibility(View.VISIBLE);
        StringRequest requestDirectMessage = new StringRequest(
                com.android.volley.Request.Method.GET,
                directmessage_url,
                response -> {
                    Log.d(TAG, "response=" + response);
                    progressBar.setVisibility(View.GONE);
                    parseResponse(response);
                },
                error -> {
                    fragmentCallback.onError();
                    progressBar.setVisibility(View.GONE);
                    error.printStackTrace();
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", "Bearer " + accessToken);

                return params;
            }
        };

        MyVolleyRequest.
                getInstance(getContext()).
                addToRequestQueue(requestDirectMessage);
    }

    private void parseResponse(String res) {
        Log.d(TAG, "parseResponse=" + res);

        try {
            JSONObject json = new JSONObject(res);
            if (json.has("data")) {
                JSONArray jsonData = json.getJSONArray("data");
                ArrayList<MatchUser> userList = new ArrayList<>();
                for (int i = 0; i < jsonData.length(); i++) {
                    userList.add(MatchUser.parseJSON(jsonData.getJSONObject(i)));
                }

                fragmentCallback.onUserFetched(userList.isEmpty());
                adapter.addAll(true, false, userList.toArray(new MatchUser[0]));
            } else {
                fragmentCallback.onUserFetched(true);
                adapter.addAll(true, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            fragmentCallback.onError();
        }
    }
}
