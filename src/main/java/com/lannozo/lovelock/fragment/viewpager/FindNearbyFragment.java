package com.lannozo.lovelock.fragment.viewpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lannozo.lovelock.R;

/**
 * Page 1 of the main pager: the user's own photo and "looking for people near you" while the
 * startup chain runs. Its coordinate_layout is the container MainActivity later puts the swipe
 * fragment into, covering this page.
 */
public class FindNearbyFragment extends Fragment {

    private String mainProfilePhotoUrl;
    private String gender;

    public FindNearbyFragment() {
    }

    public static FindNearbyFragment newInstance(String mainProfilePhotoUrl, String gender) {
        Bundle arguments = new Bundle();
        arguments.putString("main_profile_photo_url", mainProfilePhotoUrl);
        arguments.putString("gender", gender);
        FindNearbyFragment fragment = new FindNearbyFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mainProfilePhotoUrl = getArguments().getString("main_profile_photo_url");
            gender = getArguments().getString("gender");
        }
    }

    /**
     * Without a photo the placeholder of the user's gender shows: "F" or "FEMALE" the female
     * one, anything else the male one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_nearby, container, false);
        ImageView profilePhoto = view.findViewById(R.id.profile_photo);
        int defaultPhoto = gender != null && gender.startsWith("F")
                ? R.drawable.female_placeholder : R.drawable.male_placeholder;
        if (mainProfilePhotoUrl != null) {
            Glide.with(this).load(mainProfilePhotoUrl)
                    .placeholder(defaultPhoto)
                    .error(defaultPhoto)
                    .dontAnimate()
                    .into(profilePhoto);
        } else {
            profilePhoto.setImageResource(defaultPhoto);
        }
        return view;
    }
}
