/*
 * Shows the photos held in MyProfileActivity's static instagramPhotos list as swipeable pages,
 * without copying the list. The pager reads that list again on each count and page request, so the
 * list has to be filled before this screen opens. Each page is a plain ImageView that Glide fills,
 * and the ViewPager adds and removes these views as the user swipes.
 */
package com.lannozo.lovelock.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lannozo.lovelock.R;

/**
 * MyProfileActivity.instagramPhotos full screen, one page each, opened at the "image_number"
 * extra. Up and Back close it.
 */
public class InstagramGalleryAcitivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram_gallery);
        // The action bar is null when the theme has none, and then there is no Up arrow.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ViewPager viewPager = findViewById(R.id.view_pager);
        // Each page's key object is its ImageView itself, so isViewFromObject compares by identity
        // and destroyItem casts the object back to a View.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Read from the static list on every call, so an empty list gives a pager with no
                // pages.
                return MyProfileActivity.instagramPhotos.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // A fresh view is made for each page; the ViewPager keeps only pages near the
                // current one and drops the rest through destroyItem.
                ImageView imageView = new ImageView(InstagramGalleryAcitivity.this);
                // A null URL makes Glide show the error drawable.
                Glide.with(InstagramGalleryAcitivity.this)
                        .load(MyProfileActivity.instagramPhotos.get(position).getStandardResolution())
                        .placeholder(R.drawable.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .fitCenter()
                        .into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // ViewPager clamps the index to the page range: with 5 photos, 9 opens the last page, and
        // a missing extra opens the first.
        viewPager.setCurrentItem(getIntent().getIntExtra("image_number", 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled above; any other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
