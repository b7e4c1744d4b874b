/*
 * Pages a list of photo URLs in a ViewPager, one inflated page per entry, where a null entry
 * becomes an "add more photo" page with a button and a background photo. That background is
 * lastImage, which instantiateItem records from a URL page: the first one built, overwritten by
 * position 0 whenever that page is built. Each photo loads through Glide, is face-cropped when not
 * square, and is reported to the optional load listener with its page position. getItemPosition
 * returns POSITION_NONE, so notifyDataSetChanged rebuilds every page. The context must be an
 * Activity, because the inflater is taken from it.
 */
package com.lannozo.lovelock.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bikcrum.facedetectioncrop.FaceDetectionCrop;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.utility.Log;

import java.util.ArrayList;

public class ImageViewPagerAdapter extends PagerAdapter {

    private final String TAG = "lovelockImgViPagerAdap";
    private Context context;
    /**
     * Held by reference, not copied; a null entry marks the add-more-photo page.
     */
    private ArrayList<String> imageUrls;
    /**
     * Stays null until a page with a non-null URL has been built, and the add page reads it at
     * build time.
     */
    private String lastImage;


    private OnImageLoadedInViewPagerListener onImageLoadedInViewPagerListener;

    public interface OnImageLoadedInViewPagerListener {
        void onImageLoadedInViewPager(int pagerPosition, Bitmap resource);
    }

    private OnAddMorePhotoButtonClickListener listener;

    public interface OnAddMorePhotoButtonClickListener {
        void onOnAddMorePhotoButtonClick(View view);
    }

    public ImageViewPagerAdapter(Context context, ArrayList<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    public void setOnAddMorePhotoButtonClickListener(OnAddMorePhotoButtonClickListener listener) {
        this.listener = listener;
    }

    public void setOnImageLoadedInViewPagerListener(OnImageLoadedInViewPagerListener listener) {
        this.onImageLoadedInViewPagerListener = listener;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The object is the root view that instantiateItem returned, so both page layouts need a
        // FrameLayout root or this cast fails.
        return view == (FrameLayout) object;
    }

    @Override
    public @NonNull
    Object instantiateItem(@NonNull ViewGroup container, final int position) {
        // Casts the context to Activity, so constructing the adapter with any other Context fails
        // here.
        LayoutInflater inflater =
                ((Activity) context).getLayoutInflater();
        Log.d(TAG, "image" + imageUrls.size());
        // for this position if the image url is null then add the add more photo view

        final String imageUri = imageUrls.get(position);
        if (imageUri == null) {
            // load the add more photo view
            // also load the image of the last item on top of this layout
            View imageLayout = inflater.inflate(R.layout.add_more_photo_view, container,
                    false);

            final ImageView imageView = imageLayout.findViewById(R.id.imageView);
            TextView addPhotoBtnLayout = imageLayout.findViewById(R.id.add_photo);
            addPhotoBtnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onOnAddMorePhotoButtonClick(view);
                    }
                }
            });
            // If no URL page has been built yet, the add page gets no background photo, and it is
            // not filled in later unless the page is rebuilt.
            if (lastImage != null) {
                // This request uses Glide's defaults, with no placeholder, error drawable,
                // transform settings or progress bar, unlike the URL pages.
                Glide.with(context).load(lastImage).asBitmap().into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        super.setResource(resource);
                        if (resource.getWidth() != resource.getHeight()) {
                            Log.i(TAG, "resource is not square");
                            FaceDetectionCrop faceDetectionCrop = FaceDetectionCrop.initialize(context, resource);
                            imageView.setImageBitmap(faceDetectionCrop.getFaceCroppedBitmap());
                        }
                        else {
                            Log.i(TAG, "resource is already square");
                        }
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (onImageLoadedInViewPagerListener != null) {
                            // Reports the add page's own position together with the bitmap of
                            // lastImage.
                            onImageLoadedInViewPagerListener.onImageLoadedInViewPager(position, resource);
                        }
                        super.onResourceReady(resource, glideAnimation);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                    }
                });
            }

            ((ViewPager) container).addView(imageLayout);
            return imageLayout;
        } else {
            // Example: for [a, b, null], building position 1 first sets lastImage to b, and
            // building position 0 later replaces it with a; later pages never overwrite a value
            // once set.
            if (lastImage == null || position == 0) lastImage = imageUri;
            final View imageLayout = inflater.inflate(R.layout.single_view, container, false);
            final ImageView imageView = imageLayout.findViewById(R.id.imageView);
            final ProgressBar progressBar = imageLayout.findViewById(R.id.progress);

            progressBar.setVisibility(View.VISIBLE);

            Glide.with(context).load(imageUrls.get(position)).asBitmap()
                    .placeholder(R.drawable.image_placeholder)
                    .dontAnimate()
                    .dontTransform()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                    .error(R.drawable.image_placeholder)
                    .into(new BitmapImageViewTarget(imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            super.setResource(resource);
                            if (resource.getWidth() != resource.getHeight()) {
                                Log.i(TAG, "resource is not square");
                                FaceDetectionCrop faceDetectionCrop = FaceDetectionCrop.initialize(context, resource);
                                imageView.setImageBitmap(faceDetectionCrop.getFaceCroppedBitmap());
                            }
                            else {
                                Log.i(TAG, "resource is already square");
                            }
                            // The progress bar is hidden here after the bitmap is placed, and in
                            // onLoadFailed when the request fails.
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // The listener runs before super, which places the bitmap, so it
                            // receives the uncropped bitmap even when the view later shows the
                            // face crop.
                            if (onImageLoadedInViewPagerListener != null) {
                                onImageLoadedInViewPagerListener.onImageLoadedInViewPager(position, resource);
                            }
                            super.onResourceReady(resource, glideAnimation);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            progressBar.setVisibility(View.GONE);
                            super.onLoadFailed(e, errorDrawable);
                        }
                    });


            ((ViewPager) container).addView(imageLayout);
            return imageLayout;
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position,
                            @NonNull Object object) {
        ((ViewPager) container).removeView((FrameLayout) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every page reports as gone, so each notifyDataSetChanged destroys and re-creates all
        // pages and reruns their image loads.
        return POSITION_NONE;
    }

}
