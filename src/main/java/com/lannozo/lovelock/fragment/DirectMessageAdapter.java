package com.lannozo.lovelock.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bikcrum.facedetectioncrop.FaceDetectionCrop;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.database.MatchUser;
import com.lannozo.lovelock.utility.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DirectMessageAdapter extends RecyclerView.Adapter<DirectMessageAdapter.MyViewHolder> {
    private final String TAG = "lovelockDirectMessageAdapter";

    protected ArrayList<MatchUser> dmUserList = new ArrayList<>();

    public MatchUser getItem(int pos) {
        if (dmUserList != null && pos >= 0 && pos < dmUserList.size()) {
            return dmUserList.get(pos);
        }
        return null;
    }

    public void addAll(boolean isClear, boolean isFirst, MatchUser... users) {
        if (isClear) {
            dmUserList.clear();
        }

        // keep only users whose id is not already in the list
        List<MatchUser> newUsers = new ArrayList<>();
        for (MatchUser newUser : users) {
            boolean isNew = true;
            for (MatchUser user : dmUserList) {
                if (newUser.userId.equals(user.userId)) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                newUsers.add(newUser);
            }
        }
        if (isFirst) {
            dmUserList.addAll(0, newUsers);
        } else {
            dmUserList.addAll(newUsers);
        }
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);

        void onProfileClick(View view, int pos);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int pos);

        boolean onProfileLongClick(View view, int pos);
    }

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView userPhoto;
        private TextView userNameText, matchedDate, tvUnreadMessageCount;
        private View dividerView;

        MyViewHolder(View v) {
            super(v);
            userPhoto = v.findViewById(R.id.user_photo);
            userNameText = v.findViewById(R.id.user_name);
            matchedDate = v.findViewById(R.id.matched_date);
            dividerView = v.findViewById(R.id.divider);
            tvUnreadMessageCount = v.findViewById(R.id.tv_msg_count);
            userPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onProfileClick(v, getAdapterPosition());
                    }
                }
            });
            userPhoto.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onItemLongClickListener != null) {
                        return onItemLongClickListener.onProfileLongClick(v, getAdapterPosition());
                    }
                    return false;
                }
            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onItemLongClickListener != null) {
                        return onItemLongClickListener.onItemLongClick(v, getAdapterPosition());
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public DirectMessageAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_matches, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final DirectMessageAdapter.MyViewHolder holder, final int position) {
        MatchUser user = dmUserList.get(position);

        String imgUrl = null;
        try {
            imgUrl = user.getImage();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Glide.with(holder.itemView.getContext())
                .load(imgUrl)
                .asBitmap()
                .dontAnimate()
                .dontTransform()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.image_placeholder)
                .into(new BitmapImageViewTarget(holder.userPhoto) {

                    @Override
                    protected void setResource(Bitmap resource) {
                        super.setResource(resource);

                        if (resource.getWidth() != resource.getHeight()) {
                            Log.i(TAG, "resource is not square");
                            final FaceDetectionCrop squareResource = FaceDetectionCrop.initialize(holder.itemView.getContext(), resource);
                            Bitmap cropedBitmap = squareResource.getFaceCroppedBitmap();
                            holder.userPhoto.setImageBitmap(cropedBitmap);
                        } else {
                            Log.i(TAG, "resource is already square");
                        }
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        super.onResourceReady(resource, glideAnimation);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                    }
                });
        holder.userNameText.setText(user.getName());
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = format.parse(user.getMatchDate());

            CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(
                    date.getTime(),
                    System.currentTimeMillis(),
                    0,
                    DateUtils.FORMAT_ABBREV_RELATIVE);
            holder.matchedDate.setText(holder.itemView.getContext()
                    .getString(R.string.matched_date, relativeTime));
            holder.matchedDate.setVisibility(View.VISIBLE);
        } catch (ParseException e) {
            e.printStackTrace();
            holder.matchedDate.setVisibility(View.GONE);
        }

        if (position == dmUserList.size() - 1) {
            holder.dividerView.setVisibility(View.GONE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }

         if(user.getUnreadMessageCount() > 0){
           if(user.getUnreadMessageCount() > 99){
              holder.tvUnreadMessageCount.setText(R.string.message_notification_limit);
           }else{
               holder.tvUnreadMessageCount.setText(holder.itemView.getContext().
                       getString(R.string.integer_count, user.getUnreadMessageCount()));
           }
            holder.tvUnreadMessageCount.setVisibility(View.VISIBLE);
        }else{
            holder.tvUnreadMessageCount.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return dmUserList == null ? 0 : dmUserList.size();
    }
}
