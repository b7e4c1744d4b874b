/*
 * Shows Instagram images as square cells in a RecyclerView, each loaded by Glide from its
 * low-resolution URL and cropped to fill the cell. The cell size is worked out for each new holder
 * from the parent's measured width. Taps go through the holder to the optional listener set with
 * setOnItemClickListener, which gets the clicked view and its adapter position.
 */
package com.lannozo.lovelock.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.api.instagram.InstagramUtil;

import java.util.ArrayList;

/**
 * Square Instagram photo cells, columnCount of them across the grid's width. The caller's list is
 * used directly; an image without URLs shows the placeholder.
 */
public class InstagramGridPhotosAdapter extends RecyclerView.Adapter<InstagramGridPhotosAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<InstagramUtil.Image> images;
    private int columnCount;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener onItemClickListener;

    public InstagramGridPhotosAdapter(Context context, ArrayList<InstagramUtil.Image> images, int columnCount) {
        this.context = context;
        this.images = images;
        this.columnCount = columnCount;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView photo;

        MyViewHolder(View v) {
            super(v);
            // The root of the inflated layout has to be the ImageView itself, since it is cast
            // directly.
            photo = (ImageView) v;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // The position can be NO_POSITION (-1) if the item left the adapter before
                        // the click was handled; the listener gets that value as it is.
                        onItemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.view_instagram_photo, parent, false);
        // Integer division: a 1080-pixel-wide grid with 3 columns gives 360-pixel squares, and any
        // leftover pixels stay empty. The parent must already be measured, or its width, and so
        // every cell, is 0.
        int size = parent.getMeasuredWidth() / columnCount;
        v.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // A null URL makes Glide show the error drawable.
        Glide.with(context)
                .load(images.get(position).getLowResolution())
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.image_placeholder)
                .centerCrop()
                .into(holder.photo);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before the images arrive.
        return images == null ? 0 : images.size();
    }
}
