package com.lannozo.lovelock.interfaces;

import com.android.volley.NetworkResponse;

/**
 * The callback of every request to the backend.
 */
public interface RequestResult {

    void onResponse(String response);

    // Null when no response arrived, for example on a timeout.
    void onError(NetworkResponse response);

    void onNullParams();

    void onCancel();
}
