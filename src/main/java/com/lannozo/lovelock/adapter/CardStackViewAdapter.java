/*
 * Adapts a list of SwipeUser entries into a RecyclerView card stack in which each entry is either
 * an ad slot or a user profile card. Ad cards wait for their first layout to learn the frame width
 * and then build a banner sized to it. User cards show name and age, a distance in miles or
 * kilometres chosen by the stored unit preference, a Glide-loaded photo that is face-cropped when
 * not square, and a super-like banner. addItem and swap skip past entries whose swipe type is
 * "SUPER_LIKE", so inserted or swapped-in cards land behind them. Taps on the card, the remove-ads
 * button and the DM button go to OnCardClickListener with the card's current adapter position.
 */
package com.lannozo.lovelock.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bikcrum.facedetectioncrop.FaceDetectionCrop;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.adapter.objects.SwipeUser;
import com.lannozo.lovelock.sharedpreference.UserPreference;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardStackViewAdapter extends RecyclerView.Adapter<CardStackViewAdapter.ViewHolder> {
    private static final String TAG = "lovelockCardViewAdapter";

    /**
     * Annotation type whose two int constants are the view types: getItemViewType returns them and
     * onCreateViewHolder picks a layout by them.
     */
    private @interface ViewType {
        int AD = 0;
        int USER = 1;
    }

    private Context context;

    /**
     * Shared with callers through setSwipeUsers and getSwipeUsers; getItemCount treats null as
     * empty, but the other methods index it directly.
     */
    private List<SwipeUser> swipeUsers;
    private OnCardClickListener listener;

    public CardStackViewAdapter(Context context, OnCardClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.swipeUsers = new ArrayList<>();
    }

    /**
     * Keeps the caller's list object itself and sends no notify call, so the caller must refresh
     * the view after this.
     */
    public void setSwipeUsers(List<SwipeUser> swipeUsers) {
        this.swipeUsers = swipeUsers;
    }

    public SwipeUser getItem(int position) {
        return swipeUsers.get(position);
    }

    public void clear() {
        swipeUsers.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes made through it bypass the adapter's notify calls.
     */
    public List<SwipeUser> getSwipeUsers() {
        return swipeUsers;
    }

    /**
     * Scans from position for the first entry that is not "SUPER_LIKE" and inserts there. Example:
     * [SUPER_LIKE, SUPER_LIKE, LIKE] with position 0 skips indexes 0 and 1 and inserts at 2,
     * giving [SL, SL, user, LIKE]. A position at or past the end skips the loop and appends.
     */
    public void addItem(int position, SwipeUser user) {
        Log.d(TAG, "addItem.position=" + position);
        // check if the new one has to be placed on top of super like items or not
        for (int i = position; i < getItemCount(); i++) {
            // check the next index's swipe type
            // if it is super like then continue the loop until it is not super like
            if (!"SUPER_LIKE".equals(swipeUsers.get(i).getSwipeType())) {
                Log.d(TAG, "addItem.position.actual=" + i);
                swipeUsers.add(i, user);
                notifyItemInserted(i);
                return;
            }
        }
        // if loop didn't return then it means either all the user swipe is super like type
        // in that case add the new user at the end
        swipeUsers.add(user);
        // After the append the new entry is the last one, at size minus one.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Swaps currentPosition with the first non-super-like entry at or after nextPosition. Example:
     * [A, SL, B] with swap(0, 1) skips index 1 and swaps 0 with 2, giving [B, SL, A]. If every
     * entry from nextPosition on is super-like, nothing changes and nothing is notified. Both
     * slots are reported as changed, not moved, so each holder rebinds with its new entry.
     */
    public void swap(int currentPosition, int nextPosition) {
        for (int i = nextPosition; i < getItemCount(); i++) {
            if (!"SUPER_LIKE".equals(swipeUsers.get(i).getSwipeType())) {
                Collections.swap(swipeUsers, currentPosition, i);
                notifyItemChanged(currentPosition);
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Removes ad entries and notifies a removal at each index where one happened.
     */
    public void removeAds() {
        // Walks from the end so a removal does not shift indexes still to be checked, and each
        // notified index is still correct at the time of its removal.
        for (int i = swipeUsers.size() - 1; i >= 0; i--) {
            if (swipeUsers.get(i).isAd()) {
                if (swipeUsers.remove(i) != null) notifyItemRemoved(i);
            }
        }
    }

    @Override
    public @NonNull
    ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, @ViewType int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        // Any view type other than AD gets the user card layout.
        if (viewType == ViewType.AD) {
            view = inflater.inflate(R.layout.card_stack_view_ad, parent, false);
        } else {
            view = inflater.inflate(R.layout.card_stack_view, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    @ViewType
    public int getItemViewType(int position) {
        // isAd alone decides the type; onBindViewHolder uses the same test, so layout and bind
        // stay in step.
        return swipeUsers.get(position).isAd() ? ViewType.AD : ViewType.USER;
    }

    /**
     * The frame width comes in pixels and is converted to dp. The height keeps a 300:250 ratio
     * using integer division. Example: 360 dp gives 360*250/300 = 300 dp, and 361 dp also gives
     * 300. Every call creates a new AdView and puts it in the frame in place of the one before.
     */
    private void loadAd(FrameLayout frameLayout, int width) {
        AdView mAdView = new AdView(context);
        mAdView.setAdUnitId(context.getString(R.string.ad_unit));

        int targetAdWidth = Utils.Size.pxToDp(context, width);
        int targetAdHeight = targetAdWidth * 250 / 300;
        Log.d(TAG, "targetAdWidth=" + targetAdWidth);
        Log.d(TAG, "targetAdHeight=" + targetAdHeight);
        mAdView.setAdSize(new AdSize(targetAdWidth, targetAdHeight));

        // Clears the frame so a rebind replaces the earlier AdView instead of adding a second one.
        frameLayout.removeAllViews();
        frameLayout.addView(mAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The listener is attached before loadAd so it receives every callback from this request.
        mAdView.setAdListener(adListener);
        mAdView.loadAd(adRequest);
    }

    /**
     * One listener shared by every AdView this adapter creates; each callback only logs and defers
     * to the base class, so it changes no state.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            Log.d(TAG, "onAdClosed");
            super.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int i) {
            Log.d(TAG, "onAdFailedToLoad." + i);
            super.onAdFailedToLoad(i);
        }

        @Override
        public void onAdLeftApplication() {
            Log.d(TAG, "onAdLeftApplication");
            super.onAdLeftApplication();
        }

        @Override
        public void onAdOpened() {
            Log.d(TAG, "onAdOpened");
            super.onAdOpened();
        }

        @Override
        public void onAdLoaded() {
            Log.d(TAG, "onAdLoaded");
            super.onAdLoaded();

        }

        @Override
        public void onAdClicked() {
            Log.d(TAG, "onAdClicked");
            super.onAdClicked();
        }

        @Override
        public void onAdImpression() {
            Log.d(TAG, "onAdImpression");
            super.onAdImpression();
        }
    };

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final SwipeUser swipeUser = getItem(position);
        if (swipeUser.isAd()) {
            // The frame's width is zero until it has been laid out, so the ad is built on the
            // first global layout. The listener then removes itself so that this bind loads only
            // one ad.
            holder.adFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
            public void onGlobalLayout() {
                int width = holder.adFrameLayout.getWidth();
                loadAd(holder.adFrameLayout, width);
                holder.adFrameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        } else {
            // Age and distance must be non-null strings; an empty string hides that part of the
            // card.
            if (swipeUser.getAge().isEmpty()) {
                holder.nameAge.setText(swipeUser.getName());
            } else {
                holder.nameAge.setText(context.getString(R.string.name_age, swipeUser.getName(), swipeUser.getAge()));
            }

            UserPreference userPreference = UserPreference.getInstance(context);

            // show distance if available
            if (swipeUser.getDistance().isEmpty()) {
                holder.userDist.setVisibility(View.GONE);
            } else {
                // A distance that does not parse as a number lands in the catch and hides the
                // field.
                try {
                    // Any unit other than "MI", null included, falls through to kilometres.
                    if ("MI".equals(userPreference.getDistanceUnit())) {
                        // Rounds to the nearest mile. Example: "0.4" rounds to 0 and shows the
                        // zero-distance string, while "2.6" shows 3.
                        int dist = (int) Math.round(Double.parseDouble(swipeUser.getDistance()));

                        if (dist == 0) {
                            holder.userDist.setText(context.getString(R.string.distance_mi_zero_away));
                        } else {
                            // dist is passed both as the quantity that picks the plural form and
                            // as the format argument.
                            holder.userDist.setText(
                                    context.getResources().getQuantityString(R.plurals.distance_mi_away, dist, dist));
                        }
                    } else {
                        // distance is given in miles, convert it to kilometres
                        int dist = (int) Math.round(Double.parseDouble(swipeUser.getDistance()) * 1.609344);
                        if (dist == 0) {
                            holder.userDist.setText(context.getString(R.string.distance_km_zero_away));
                        } else {
                            holder.userDist.setText(context.getResources().getQuantityString(R.plurals.distance_km_away, dist, dist));
                        }
                    }
                    holder.userDist.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    holder.userDist.setVisibility(View.GONE);
                }
            }

            // initially show the progress bar
            holder.progress.setVisibility(View.VISIBLE);

            // dontTransform skips Glide's scale-type transform, so the square test in setResource
            // sees the bitmap's decoded size. The placeholder is shown while loading and again on
            // error.
            Glide.with(context)
                    .load(swipeUser.getImage())
                    .asBitmap()
                    .placeholder(R.drawable.image_placeholder)
                    .dontAnimate()
                    .dontTransform()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                    .error(R.drawable.image_placeholder)
                    .into(new BitmapImageViewTarget(holder.image) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // The uncropped bitmap is set first and then replaced by the face crop
                            // when width and height differ. Example: an 800×600 photo is cropped,
                            // while 600×600 is kept.
                            super.setResource(resource);
                            if (resource.getWidth() != resource.getHeight()) {
                                Log.i(TAG, "resource is not square");
                                FaceDetectionCrop faceDetectionCrop = FaceDetectionCrop.initialize(context, resource);
                                holder.image.setImageBitmap(faceDetectionCrop.getFaceCroppedBitmap());
                            } else {
                                Log.i(TAG, "resource is already square");
                            }
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // The base class places the bitmap through setResource, so the crop is
                            // done before the progress bar is hidden.
                            super.onResourceReady(resource, glideAnimation);
                            holder.progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            holder.progress.setVisibility(View.GONE);
                        }
                    });

            Log.d(TAG, "swipe type=" + swipeUser.getSwipeType());

            // Visibility is set on both branches because holders are recycled; otherwise a reused
            // holder would keep the previous card's banner. The distance field is handled the same
            // way on every path.
            if ("SUPER_LIKE".equals(swipeUser.getSwipeType())) {
                holder.ivSuperLikeBanner.setVisibility(View.VISIBLE);
            } else {
                holder.ivSuperLikeBanner.setVisibility(View.GONE);
            }

            // The listener reports the card's current position, which cards added or removed in
            // front of it since it was bound have moved; none while it is being removed.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                        listener.onCardClick(holder.getAdapterPosition());
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so the RecyclerView shows nothing instead of failing.
        return swipeUsers == null ? 0 : swipeUsers.size();
    }

    /**
     * One holder class serves both layouts; findViewById leaves a field null when that layout
     * lacks the id.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private FrameLayout adFrameLayout;

        public ImageView image;
        public ProgressBar progress;
        private TextView nameAge;
        private TextView userDist;
        private ImageView ivSuperLikeBanner;
        private Button btnRemoveAds;
        private ImageButton dmButton;

        /**
         * Listeners are set on btn_remove_ads and btn_dm without a null check, so both layouts
         * must contain those ids.
         */
        ViewHolder(View v) {
            super(v);
            adFrameLayout = v.findViewById(R.id.ad_frame);
            image = v.findViewById(R.id.imageView);
            progress = v.findViewById(R.id.progress);
            nameAge = v.findViewById(R.id.name_age_field);
            userDist = v.findViewById(R.id.user_dist);
            ivSuperLikeBanner = v.findViewById(R.id.iv_super_like_banner);
            btnRemoveAds = v.findViewById(R.id.btn_remove_ads);
            dmButton = v.findViewById(R.id.btn_dm);

            btnRemoveAds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // no position while the card is being removed
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Log.d(TAG, "remove ad button click.position=" + getAdapterPosition() + ",is ad=" + swipeUsers.get(getAdapterPosition()).isAd());
                    // check if the user is trying to remove an ad and also check if
                    // user hasn't actually removed an ad
                    if (swipeUsers.get(getAdapterPosition()).isAd()) {
                        listener.onRemoveAdButtonClicked(getAdapterPosition());
                    }
                }
            });

            dmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This uses the current adapter position, not the position from bind time,
                    // and none while the card is being removed.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION)
                        listener.onDMClicked(getAdapterPosition());
                }
            });
        }
    }

    /**
     * Each callback receives the adapter position current at click time, which callers can pass to
     * getItem.
     */
    public interface OnCardClickListener {
        void onCardClick(int position);

        void onRemoveAdButtonClicked(int position);

        void onDMClicked(int position);
    }
}
