/*
 * Feeds a ViewPager the intro slides. Each page is inflated from view_splash_page when the pager
 * asks for its position, filled from the matching SplashImage, added to the container, and removed
 * again when the pager lets it go.
 */
package com.lannozo.lovelock.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannozo.lovelock.R;
import com.lannozo.lovelock.adapter.objects.SplashImage;

import java.util.List;

/**
 * Pager of the intro slides, one page per SplashImage: the picture above its caption.
 */
public class SplashSwipeAdapter extends PagerAdapter {

    private Context context;
    private List<SplashImage> images;

    public SplashSwipeAdapter(Context context, List<SplashImage> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key, so an identity check is all the
        // pager needs to match the two.
        return view == object;
    }

    @Override
    public @NonNull
    Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.view_splash_page, container, false);
        SplashImage splashImage = images.get(position);
        ImageView imageView = page.findViewById(R.id.iv_splash_image);
        TextView textView = page.findViewById(R.id.tv_splash_text);
        imageView.setImageResource(splashImage.getImage());
        textView.setText(splashImage.getText());
        // The page was inflated with attachToRoot false, so it has to be added here; the pager
        // expects it in the container once this returns.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key is the page view returned by instantiateItem, which is why this cast holds.
        container.removeView((View) object);
    }
}
