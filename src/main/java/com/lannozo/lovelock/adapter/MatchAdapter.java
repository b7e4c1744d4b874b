package com.lannozo.lovelock.adapter;

import android.content.Context;

import com.lannozo.lovelock.database.MatchUser;
import com.lannozo.lovelock.fragment.DirectMessageAdapter;

import java.util.ArrayList;

/**
 * The list of matches: the same row, binding and listeners as the direct-message list, over the
 * caller's own list, which the caller changes and then notifies.
 */
public class MatchAdapter extends DirectMessageAdapter {

    public MatchAdapter(Context context, ArrayList<MatchUser> matches) {
        dmUserList = matches;
    }
}
