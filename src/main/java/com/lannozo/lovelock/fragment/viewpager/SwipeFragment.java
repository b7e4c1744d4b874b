/*
 * Shows candidate users as a stack of swipeable cards, posts each swipe to the server, and checks
 * likes, super likes, rewinds, boosts and direct messages against quota counts from AppFeature.
 * The first page of users comes in the arguments as a JSON string and is parsed in onCreateView.
 * Later pages are fetched by paginate when the top card reaches five from the end, and DiffUtil
 * merges them into the adapter. Swipe responses go to appFeature.updateFeature and then
 * syncAppFeature, which lowers the local counters; a swipe made with a counter at zero is rewound
 * and handed to openPurchaseDialog. A like that the other user returned opens a match dialog and
 * notifies the OnNewMatchListener, while tutorialStep drives a short tutorial that advances on
 * taps and on the first right and left swipes.
 */
package com.lannozo.lovelock.fragment.viewpager;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.util.DiffUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bikcrum.facedetectioncrop.FaceDetectionCrop;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.activity.ChatActivity;
import com.lannozo.lovelock.activity.UserProfileActivity;
import com.lannozo.lovelock.adapter.CardStackViewAdapter;
import com.lannozo.lovelock.adapter.objects.SwipeUser;
import com.lannozo.lovelock.database.MatchUser;
import com.lannozo.lovelock.fragment.PurchaseFragment;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.AppPreference;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserImages;
import com.lannozo.lovelock.utility.AppFeature;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.MyVolleyRequest;
import com.lannozo.lovelock.utility.SwipeUserDiffCallback;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.Duration;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting;
import com.yuyakaido.android.cardstackview.SwipeableMethod;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwipeFragment extends Fragment implements View.OnClickListener, CardStackViewAdapter.OnCardClickListener, CardStackListener {

    public static final String LIKE_USER = "like_user";
    private static final String TAG = "lovelockSwipeFragment";
    /**
     * Request code for the profile screen; onActivityResult turns a RESULT_OK under this code into
     * an automatic right swipe.
     */
    private static final int USER_PROFILE_ACTIVITY_REQUEST_CODE = 34;
    /**
     * Request code for the direct-message chat launch; a RESULT_OK with no data intent under this
     * code refreshes the features from the server.
     */
    private static final int CHAT_ACTIVITY_DIRECT_MESSAGE = 1;
    /**
     * Page that paginate asks for next. populateUserFromResponse raises it after every successful
     * parse, so once the first page from the arguments has been parsed it is 2, and reloadUsers
     * puts it back to 1.
     */
    int pageNumber = 1;
    /**
     * Bound by ButterKnife and then assigned again with findViewById in onCreateView, from the
     * same id.
     */
    @BindView(R.id.card_stack_view)
    CardStackView swipeCardView;
    private CardStackViewAdapter cardStackViewAdapter;
    @BindView(R.id.like_btn)
    FloatingActionButton btnLike;
    @BindView(R.id.undo_btn)
    FloatingActionButton btnUndo;
    /**
     * Last match dialog shown, kept so the 404 branch in makeAMatch can close it.
     */
    private AlertDialog matchDialog;
    private AppPreference appPreference;
    private String gender;
    private Context context;
    private CardStackLayoutManager cardStackLayoutManager;
    /**
     * JSON of the first page, read from the arguments and parsed once in onCreateView with reload
     * false.
     */
    private String firstResponse;
    /**
     * Id read from the arguments; when it is not null, onCreateView passes it to notifySuperLike
     * after the first page is loaded.
     */
    private String superLikeCreatorId;
    /**
     * Current tutorial overlay. Step 3 of showTutorial() and onClick call hide on it before
     * replacing it, so they need it to be set already.
     */
    private ShowcaseView showcaseView;
    /**
     * Receives new matches and direct messages. showMatchDialog skips the call when this is null.
     */
    private OnNewMatchListener listener;
    private AppFeature appFeature;
    /**
     * Set true when a swipe response arrives and false after the server allows a rewind.
     * doUndoSwipe returns at once while it is false, so each confirmed swipe allows at most one
     * rewind.
     */
    private boolean undoEnabled;
    /**
     * The local quota counters start at Integer.MAX_VALUE so that the first Math.min in
     * syncAppFeature takes the server figure. After that they only fall, through Math.min or the
     * decrements in onCardSwiped, except that the purchase dialog's dismiss listener sets three of
     * them directly.
     */
    private int remainingLikeCount = Integer.MAX_VALUE;
    private int remainingSuperLikeCount = Integer.MAX_VALUE;
    private int remainingBoostProfileCount = Integer.MAX_VALUE;
    private int remainingDM = Integer.MAX_VALUE;
    @BindView(R.id.image_bg)
    ImageView imageBg;
    @BindView(R.id.image_bg_layout)
    RelativeLayout imageBgLayout;
    @BindView(R.id.tv_swipe_info)
    TextView tvSwipeInfo;
    @BindView(R.id.iv_finger)
    ImageView ivFinger;
    @BindView(R.id.rl_tutorial)
    RelativeLayout rlTutorial;
    @BindView(R.id.no_one_new_around_you)
    RelativeLayout noOneNewAroundYouLayout;
    @BindView(R.id.frame)
    FrameLayout frameLayout;
    @BindView(R.id.my_photo)
    CircleImageView myPhoto;
    private String profilePhotoUrl;
    /**
     * Index of the next tutorial step: 0 is the right-swipe demo, 1 the left-swipe demo, 2 the
     * rewind overlay and 3 the like overlay. Every call to showTutorial() adds one, and
     * hideTutorial sets it to 4 so that no case matches again.
     */
    private int tutorialStep = 0;
    /**
     * Starting position of the finger image, read once in step 0 after layout so that step 1 can
     * start from the same base point.
     */
    float ivFingerX;
    float ivFingerY;

    public SwipeFragment() {
    }

    /**
     * Packs the four strings under the keys that onCreate reads back. superLikeCreatorId may be
     * null, which means there is no super like to announce.
     */
    public static SwipeFragment newInstance(String mainPhoto, String gender, String response, String superLikeCreatorId) {
        Bundle arguments = new Bundle();
        SwipeFragment swipeFragment = new SwipeFragment();
        arguments.putString("gender", gender);
        arguments.putString("main_profile_photo", mainPhoto);
        arguments.putString("response", response);
        arguments.putString("SUPER_LIKE", superLikeCreatorId);
        swipeFragment.setArguments(arguments);
        return swipeFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The arguments are copied into fields before super.onCreate. The fields stay null when no
        // arguments were set.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            profilePhotoUrl = bundle.getString("main_profile_photo");
            gender = bundle.getString("gender");
            firstResponse = bundle.getString("response");
            superLikeCreatorId = bundle.getString("SUPER_LIKE");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        // Both onAttach overloads store the context. The Activity overload is the one the platform
        // calls on older API levels, so keeping both makes sure context is set before onCreateView
        // uses it.
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        this.context = activity;
        super.onAttach(activity);
    }

    public void setListener(OnNewMatchListener listener) {
        this.listener = listener;
    }

    /**
     * Right swipe of the top card started in code, with an accelerating animation. The layout
     * manager reports it through onCardSwiped like a swipe made by hand, so the like quota check
     * and the LIKE post apply to it. Used by the double-heart button, the like button and the
     * return from the profile screen.
     */
    @OnClick(R.id.double_heart_btn)
    void swipeRight() {
        SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                .setDirection(Direction.Right)
                .setDuration(Duration.Normal.duration)
                .setInterpolator(new AccelerateInterpolator())
                .build();
        cardStackLayoutManager.setSwipeAnimationSetting(setting);
        swipeCardView.swipe();
    }

    /**
     * Brings back the last swiped card, animating it in from the given direction. The work is
     * posted to the view's queue, so when onCardSwiped calls this the rewind runs only after that
     * callback has returned.
     */
    private void rewind(final Direction direction) {
        Log.d(TAG, "rewind.direction=" + direction.name());

        swipeCardView.post(new Runnable() {
            @Override
            public void run() {
                SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                        .setDirection(direction)
                        .setDuration(Duration.Normal.duration)
                        .setInterpolator(new DecelerateInterpolator())
                        .build();

                cardStackLayoutManager.setSwipeAnimationSetting(setting);
                swipeCardView.rewind();
            }
        });
    }

    /**
     * Fetches page 1 with reload true, so the new page replaces the adapter contents instead of
     * being added after them.
     */
    public void reloadUsers() {
        pageNumber = 1;
        paginate(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_swipe, container, false);
        // Fills every @BindView field, so it must run before any of them is used below.
        ButterKnife.bind(this, view);

        UserImages userImages = UserImages.getInstance(context);
        appFeature = AppFeature.getInstance(context);
        appPreference = AppPreference.getInstance(context);
        // The image at index 1 of UserImages is used for both the background and the round photo
        // of the user.
        String profileUrl = userImages.getImage(1);
        // Loads the user's own photo as a bitmap into the background image. Bitmaps that are not
        // square are cropped around a detected face before they are shown, and square ones are
        // shown as they are.
        Glide.with(this)
                .load(profileUrl)
                .asBitmap()
                .centerCrop()
                .dontAnimate()
                .dontTransform()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
                .into(new BitmapImageViewTarget(imageBg) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        super.setResource(resource);
                        // super.setResource has already shown the raw bitmap; this replaces it
                        // with a face crop when the width and height differ, for example a 600x800
                        // image.
                        if (resource.getWidth() != resource.getHeight()) {
                            Log.i(TAG, "resource is not square");
                            Bitmap croppedBitmap = FaceDetectionCrop.initialize(getActivity()
                                    , resource).getFaceCroppedBitmap();
                            imageBg.setImageBitmap(croppedBitmap);
                        } else {
                            Log.i(TAG, "resource is already square");
                            imageBg.setImageBitmap(resource);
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
        // Same load and face crop as above, with the small round photo as the target.
        Glide.with(this)
                .load(profileUrl)
                .asBitmap()
                .centerCrop()
                .dontAnimate()
                .dontTransform()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
                .into(new BitmapImageViewTarget(myPhoto) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        super.setResource(resource);
                        if (resource.getWidth() != resource.getHeight()) {
                            Log.i(TAG, "resource is not square");
                            Bitmap croppedBitmap = FaceDetectionCrop.initialize(getActivity()
                                    , resource).getFaceCroppedBitmap();
                            myPhoto.setImageBitmap(croppedBitmap);
                        } else {
                            Log.i(TAG, "resource is already square");
                            myPhoto.setImageBitmap(resource);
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

        // The like button does the same as the double-heart button: a swipe to the right made in
        // code.
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swipeRight();
            }
        });

        swipeCardView = view.findViewById(R.id.card_stack_view);
        cardStackViewAdapter = new CardStackViewAdapter(context, this);
        swipeCardView.setAdapter(cardStackViewAdapter);

        // The fragment is passed as the CardStackListener, so swipe events arrive in onCardSwiped.
        // Cards behind the top one are scaled by 0.95 and offset by 8 per step, swipes in all
        // directions are allowed both by hand and from code, and four cards are visible.
        cardStackLayoutManager = new CardStackLayoutManager(context, this);
        cardStackLayoutManager.setScaleInterval(0.95f);
        cardStackLayoutManager.setStackFrom(StackFrom.Top);
        cardStackLayoutManager.setTranslationInterval(8.0f);
        cardStackLayoutManager.setCanScrollHorizontal(true);
        cardStackLayoutManager.setCanScrollVertical(true);
        cardStackLayoutManager.setDirections(Direction.FREEDOM);
        cardStackLayoutManager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);
        cardStackLayoutManager.setOverlayInterpolator(new LinearInterpolator());
        cardStackLayoutManager.setVisibleCount(4);

        swipeCardView.setLayoutManager(cardStackLayoutManager);
        // Parsing happens only after the adapter and layout manager exist, because
        // populateUserFromResponse diffs into the adapter. notifySuperLike runs last, so it can
        // find the super-liker among the loaded cards or insert them two places after the top
        // card.
        populateUserFromResponse(firstResponse, false);
        syncAppFeature();
        if (superLikeCreatorId != null) {
            notifySuperLike(superLikeCreatorId);
        }
        return view;
    }

    @OnClick(R.id.btn_tutorial)
    void showTutorial() {
        // Each call shows one step and then tutorialStep goes up by one. Step 0 starts from
        // btn_tutorial or from the first page of users; step 1 follows the first right swipe; step
        // 2 follows the first left swipe; step 3 follows a tap on the rewind overlay.
        switch (tutorialStep) {
            case 0:
                rlTutorial.setVisibility(View.VISIBLE);
                // The position is read inside post so that the finger image has been laid out. The
                // demo starts 150 to the right and 30 below that point, and the target values are
                // 300, 60 and a turn of 20 degrees.
                ivFinger.post(() -> {
                    ivFingerX = ivFinger.getX();
                    ivFingerY = ivFinger.getY();
                    showTutorial(R.string.swipe_right_to_like, R.drawable.ic_swipe_right, new float[]{ivFingerX + 150f, ivFingerY + 30f, 0.0f}, new float[]{300f, 60f, 20.0f}, 1000);
                });
                break;
            case 1:
                rlTutorial.setVisibility(View.VISIBLE);
                // Stops the right-swipe loop before the left-swipe demo takes over the same image.
                ivFinger.clearAnimation();
                // Mirrors step 0 from the same saved base point: starts 150 to the left, with a
                // target of -300 and a turn of -20 degrees.
                ivFinger.post(() -> showTutorial(R.string.swipe_left_to_pass, R.drawable.ic_swipe_left, new float[]{ivFingerX - 150f, ivFingerY + 30f, 0.0f}, new float[]{-300f, 60f, -20.0f}, 1000));
                break;
            case 2:
                rlTutorial.setVisibility(View.GONE);
                // Cancelling ends the repeating demo, because a ViewPropertyAnimator end action
                // does not run when the animation is cancelled.
                ivFinger.animate().cancel();
                // A tap on this overlay calls showTutorial() again, which moves the tutorial on to
                // step 3.
                showcaseView = new ShowcaseView.Builder(getActivity())
                        .withMaterialShowcase()
                        .setTarget(new ViewTarget(R.id.undo_btn, getActivity()))
                        .setContentTitle("Rewind")
                        .setStyle(R.style.CustomShowcaseTheme)
                        .setContentText("If you wish to rewind your last swipe...")
                        .setOnClickListener(view -> showTutorial())
                        .hideOnTouchOutside()
                        .build();
                break;
            case 3:
                // Replaces the rewind overlay with one on the like button. This overlay has no
                // click listener, so the chain ends here with tutorialStep at 4.
                showcaseView.hide();
                showcaseView = new ShowcaseView.Builder(getActivity())
                        .withMaterialShowcase()
                        .setTarget(new ViewTarget(R.id.like_btn, getActivity()))
                        .setContentTitle("LIKE")
                        .setStyle(R.style.CustomShowcaseTheme1)
                        .setContentText("Like rapidly as you tap...")
                        .hideOnTouchOutside()
                        .build();
                break;
        }
        // The step goes up even when no case matched, for example from 4 to 5 after hideTutorial.
        tutorialStep++;
    }

    /**
     * The arrays hold x, y and rotation. The origin is an absolute position and angle, and the
     * target is a translation and an added rotation. Each run ends by calling this again with the
     * same values, so the demo repeats from the origin until the tutorial is hidden.
     */
    private void showTutorial(int stringId, int drawableId, float[] transformationOrigin, float[] transformationTo, int duration) {
        float x = transformationOrigin[0];
        float y = transformationOrigin[1];
        float rotation = transformationOrigin[2];

        float xTo = transformationTo[0];
        float yTo = transformationTo[1];
        float rotationTo = transformationTo[2];
        // Position and angle are set again at the start of every round, so each loop begins from
        // the same origin instead of from where the last round ended.
        ivFinger.setX(x);
        ivFinger.setY(y);
        ivFinger.setRotation(rotation);
        ivFinger.setImageResource(drawableId);
        tvSwipeInfo.setText(stringId);
        // translationX and translationY animate toward the given values, and rotationBy adds the
        // third value to the angle that was just set.
        ivFinger
                .animate()
                .translationX(xTo)
                .translationY(yTo)
                .rotationBy(rotationTo)
                .setDuration(duration)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        showTutorial(stringId, drawableId, transformationOrigin, transformationTo, duration);
                    }
                })
                .start();
    }

    @OnClick(R.id.btn_got_it)
    void hideTutorial() {
        // Cancelling the animation keeps the end action from starting another round; step 4
        // matches no case in showTutorial() and none of the step checks in onCardSwiped.
        ivFinger.animate().cancel();
        rlTutorial.setVisibility(View.GONE);
        tutorialStep = 4;
    }

    @Override
    public void onClick(View view) {
        // hide is called first, so a showcase must already exist when this listener fires.
        showcaseView.hide();
        showcaseView = new ShowcaseView.Builder(getActivity())
                .withMaterialShowcase()
                .setTarget(new ViewTarget(R.id.like_btn, getActivity()))
                .setContentTitle("LIKE")
                .setStyle(R.style.CustomShowcaseTheme1)
                .setContentText("Like rapidly as you tap...")
                .build();
    }

    /**
     * Reads data as an array of users with seven string fields each, plus meta.pagination. Unless
     * ads are turned off, each user has a one-in-four chance of an ad card right after it. Super
     * likes are then moved forward within the new page, the page is merged into the adapter
     * (replacing the contents on reload, appended otherwise), and pageNumber goes up. A
     * JSONException at any point stops the method before the adapter changes.
     */
    private void populateUserFromResponse(String res, boolean reload) {
        Log.d(TAG, "the response of first is " + res);
        ArrayList<SwipeUser> users = new ArrayList<>();
        try {
            JSONObject response = new JSONObject(res);
            JSONArray data = response.getJSONArray("data");
            // The value is not kept; this call only requires meta.pagination.per_page to be an
            // integer, and when it is not, the JSONException skips the whole page.
            response.getJSONObject("meta").getJSONObject("pagination").getInt("per_page");
            try {
                // A page without a next link, or one whose links lookup throws, switches to the
                // empty-state layout. The users on that page are still added below.
                if (!response.getJSONObject("meta").getJSONObject("pagination").getJSONObject("links").has("next")) {
                    noOneNewAroundYouLayout.setVisibility(View.VISIBLE);
                    imageBgLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                noOneNewAroundYouLayout.setVisibility(View.VISIBLE);
                imageBgLayout.setVisibility(View.GONE);
            }
            // nextInt(4) gives 0 to 3 and only 0 adds an ad, so a page of eight users gets about
            // two ad cards on average.
            final Random random = new Random();
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                // getString throws on a missing field, which drops the whole page, including users
                // that were parsed before it.
                users.add(new SwipeUser(item.getString("user_id")
                        , item.getString("display_name")
                        , item.getString("user_gender")
                        , item.getString("user_age")
                        , item.getString("location_distance")
                        , item.getString("image_path")
                        , item.getString("swipe_type")
                ));
                Log.d(TAG, "turn off ad=" + appFeature.canUse("TURN_OFF_AD"));
                if (!appFeature.canUse("TURN_OFF_AD")) {
                    final int shouldAdd = random.nextInt(4);
                    if (shouldAdd == 0) {
                        users.add(SwipeUser.ad());
                    }
                }
            }
            print(users);
            // Reordering uses positions within the new page only, from index 2, before the page is
            // joined to the cards already in the adapter.
            bringSuperLikesToFront(users, 2);
            print(users);
            // The merged list is a new list, so DiffUtil compares the adapter's current list with
            // it. The diff must be calculated before setSwipeUsers replaces the list and then sent
            // out after it.
            final List<SwipeUser> oldItems = cardStackViewAdapter.getSwipeUsers();
            final List<SwipeUser> items = new ArrayList<>();
            if (!reload) {
                items.addAll(oldItems);
            }
            items.addAll(users);
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new SwipeUserDiffCallback(oldItems, items));
            cardStackViewAdapter.setSwipeUsers(items);
            result.dispatchUpdatesTo(cardStackViewAdapter);
            // Starts tutorial step 0 on the first page that has users and records it in the
            // preferences, so the tutorial starts on its own only once.
            if (!appPreference.isTutorialShown() && !users.isEmpty()) {
                showTutorial();
                appPreference.setTutorialShown(true);
            }
            // Reached only when the parse succeeds, so a failed page leaves the page number as it
            // was.
            pageNumber++;
        } catch (JSONException e) {
            Log.e(TAG, "json exception=" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Logs each user with its index; called before and after the reordering so the two orders can
     * be compared.
     */
    private void print(ArrayList<SwipeUser> users) {
        for (int i = 0; i < users.size(); i++)
            Log.d(TAG, "user at " + i + "=" + users.get(i));
    }

    /**
     * Swaps each entry whose getSwipeType() equals SUPER_LIKE with the first entry at or after
     * startPosition that does not match. With startPosition 2, in a list of six where only index 5
     * matches, that entry moves to index 2 and the entry from index 2 moves to 5. If every entry
     * from startPosition on matches, nothing moves.
     */
    private void bringSuperLikesToFront(List<SwipeUser> users, int startPosition) {
        // The outer loop checks every index, including those before startPosition, and swaps each
        // SUPER_LIKE entry it finds.
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getSwipeType().equals("SUPER_LIKE")) {
                // The inner scan starts again at startPosition for each match and stops at the
                // first entry that is not a super like.
                for (int j = startPosition; j < users.size(); j++) {
                    if (!users.get(j).getSwipeType().equals("SUPER_LIKE")) {
                        Collections.swap(users, i, j);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCardDragging(Direction direction, float ratio) {
    }

    @Override
    public void onCardSwiped(Direction direction) {
        // By the time this callback runs, the top position already points past the swiped card, so
        // the swiped card is at index - 1.
        final int index = cardStackLayoutManager.getTopPosition();
        Log.d(TAG, "top position=" + index);
        Log.d(TAG, "swipe index = " + index + " , count = " + cardStackViewAdapter.getItemCount());
        // Index 0, or an index past the end, skips the direction handling; the pagination check at
        // the end still runs.
        if (index > 0 && index <= cardStackViewAdapter.getItemCount()) {
            Log.d(TAG, "onCardSwiped.direction=" + direction);
            SwipeUser swipeUser = cardStackViewAdapter.getItem(index - 1);

            Log.d(TAG, "swipe direciton " + direction);
            // Swiping an ad posts nothing; only the pagination check at the end is made for it.
            if (swipeUser.isAd()) {
                // Same threshold as the check at the end. For example, with 20 cards the next page
                // is requested when the top position is 15.
                if (index == cardStackViewAdapter.getItemCount() - 5) paginate(false);
                return;
            }
            switch (direction) {
                case Top:
                    if (!"SUPER_LIKE".equals(swipeUser.getSwipeType())) {
                        // With no super likes left, the card is brought back from the top and the
                        // purchase flow opens. No post is sent and the pagination check is
                        // skipped.
                        if (remainingSuperLikeCount <= 0) {
                            rewind(Direction.Top);
                            openPurchaseDialog("SUPER_LIKE");
                            return;
                        }
                        // The post is asynchronous. Its response refreshes the features and the
                        // counters, while the local counter below is lowered at once.
                        swipeUser.postSwipe(context, "SUPER_LIKE", new RequestResult() {
                            @Override
                            public void onResponse(String response) {
                                if (response != null) {
                                    undoEnabled = true;
                                    Log.d(TAG, "super like response = " + response);
                                    appFeature.updateFeature(response);
                                    syncAppFeature();
                                } else {
                                    Log.d(TAG, "super like response = null");
                                }
                            }

                            @Override
                            public void onError(NetworkResponse e) {
                                if (e != null) {
                                    Log.d(TAG, "error response = " + new String(e.data));
                                } else {
                                    Log.d(TAG, "error response = null");
                                }
                            }

                            @Override
                            public void onNullParams() {

                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        Log.d(TAG, "you superliked " + swipeUser.getName());
                        // Lowering the counter here stops further super likes before the server
                        // answers; syncAppFeature's Math.min cannot raise it again.
                        remainingSuperLikeCount--;
                        break;
                    }
                    // falls through: a user who already super-liked is liked instead
                case Right:
                    // With no likes left, the card is brought back from the right and the purchase
                    // flow opens for LIKE; nothing is posted.
                    if (remainingLikeCount <= 0) {
                        rewind(Direction.Right);
                        openPurchaseDialog("LIKE");
                        return;
                    }
                    // A right swipe during tutorial step 1 moves the tutorial on to the left-swipe
                    // demo.
                    if (tutorialStep == 1) {
                        showTutorial();
                    }
                    // This only logs. The match is decided from the server's answer below, not
                    // from the swipe type stored on the card.
                    if ("LIKE".equals(swipeUser.getSwipeType()) ||
                            "SUPER_LIKE".equals(swipeUser.getSwipeType())) {
                        Log.d(TAG, "there is a pre-match");
                    }
                    swipeUser.postSwipe(context, "LIKE", new RequestResult() {
                        @Override
                        public void onResponse(String response) {
                            if (response != null) {
                                undoEnabled = true;
                                Log.d(TAG, "like response = " + response);
                                try {
                                    JSONObject data = new JSONObject(response).getJSONObject("data");
                                    // The other user's own swipe type, taken from the like
                                    // response. LIKE or SUPER_LIKE means a mutual like, so the
                                    // dialog opens and the match is posted. A response without
                                    // these fields ends in the catch and no match is shown.
                                    final String otherSwipeType = data.getString("swiped_user_swipe_type");
                                    appFeature.updateFeature(response);
                                    syncAppFeature();
                                    Log.d(TAG, "other swipe type = " + otherSwipeType);
                                    if ("LIKE".equals(otherSwipeType)
                                            || "SUPER_LIKE".equals(otherSwipeType)) {
                                        showMatchDialog(swipeUser);
                                        makeAMatch(swipeUser);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage());
                                }
                            } else {
                                Log.d(TAG, "like response = null");
                            }
                        }

                        @Override
                        public void onError(NetworkResponse e) {
                            if (e != null) {
                                Log.d(TAG, "error response = " + new String(e.data));
                            } else {
                                Log.d(TAG, "error response = null");
                            }
                        }

                        @Override
                        public void onNullParams() {

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    Log.d(TAG, "you liked " + swipeUser.getName());
                    remainingLikeCount--;
                    break;
                case Left:
                    // Left swipes are checked against the like counter, but this branch does not
                    // lower it.
                    if (remainingLikeCount <= 0) {
                        rewind(Direction.Left);
                        openPurchaseDialog("LIKE");
                        return;
                    }
                    // The first left swipe during step 2 moves the tutorial on to the rewind
                    // overlay.
                    if (tutorialStep == 2) {
                        showTutorial();
                    }
                    // A left swipe is posted as NOPE. The response only updates the features and
                    // the counters.
                    swipeUser.postSwipe(context, "NOPE", new RequestResult() {
                        @Override
                        public void onResponse(String response) {
                            if (response != null) {
                                undoEnabled = true;
                                Log.d(TAG, "nope response = " + response);
                                appFeature.updateFeature(response);
                                syncAppFeature();
                            } else {
                                Log.d(TAG, "nope response = null");
                            }
                        }

                        @Override
                        public void onError(NetworkResponse e) {
                            if (e != null) {
                                Log.d(TAG, "error response = " + new String(e.data));
                            } else {
                                Log.d(TAG, "error response = null");
                            }
                        }

                        @Override
                        public void onNullParams() {

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    Log.d(TAG, "you disliked " + swipeUser.getName());
                    break;
                case Bottom:
                    // Swipes down post nothing; the card is brought straight back.
                    rewind(Direction.Bottom);
                    break;
            }
        }
        Log.d(TAG, "swipe card top index,item count = " + cardStackLayoutManager.getTopPosition() + " , " + cardStackViewAdapter.getItemCount());
        // Asks for the next page when exactly five cards lie past the top position. The check uses
        // equality, so it fires once per position, for example only at 15 of 20.
        if (cardStackLayoutManager.getTopPosition() == cardStackViewAdapter.getItemCount() - 5) {
            paginate(false);
        }
    }

    @Override
    public void onCardRewound() {
        Log.d(TAG, "onCardRewound");
    }

    @Override
    public void onCardCanceled() {
        Log.d(TAG, "onCardCanceled");
    }

    @Override
    public void onCardAppeared(View view, int position) {
        Log.d(TAG, "onCardAppeared.position=" + position);
    }

    @Override
    public void onCardDisappeared(View view, int position) {
        Log.d(TAG, "onCardDisappeared.position=" + position);
    }

    private void syncAppFeature() {
        // Keeps the lower of the local and the server count for each feature. With local 5 and
        // server 7 the count stays 5; with local Integer.MAX_VALUE and server 10 it becomes 10.
        remainingLikeCount = Math.min(remainingLikeCount, appFeature.getRemaining("LIKE"));
        remainingSuperLikeCount = Math.min(remainingSuperLikeCount, appFeature.getRemaining("SUPER_LIKE"));
        remainingBoostProfileCount = Math.min(remainingBoostProfileCount, appFeature.getRemaining("BOOST_PROFILE"));
        remainingDM = Math.min(remainingDM, appFeature.getRemaining("DIRECT_MESSAGING"));
        Log.d(TAG, "remaining like count = " + remainingLikeCount);
        Log.d(TAG, "remaining super like count = " + remainingSuperLikeCount);
        Log.d(TAG, "remaining boost profile like count = " + remainingBoostProfileCount);
        Log.d(TAG, "remaining direct message = " + remainingDM);
        // Ad cards already in the stack are removed as soon as turning off ads is allowed.
        if (appFeature.canUse("TURN_OFF_AD")) {
            cardStackViewAdapter.removeAds();
        }
    }

    private void showMatchDialog(@NonNull final SwipeUser swipeUser) {
        Log.d(TAG, "showMatchDialog");

        // The timestamp passed to the listener is in UTC, in the form year-month-day
        // hours:minutes:seconds.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (listener != null) {
            listener.onNewMatch(new MatchUser(swipeUser.getUserId(), f.format(new Date()), swipeUser.getName(), swipeUser.getImage()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_match, null);

        final CircleImageView userMeCircleImageView = dialogView.findViewById(R.id.civ_user_me);
        final CircleImageView userOtherCircleImageView = dialogView.findViewById(R.id.civ_user_other);
        TextView tvMatchUsers = dialogView.findViewById(R.id.tv_match_users);
        Button btnSendMessage = dialogView.findViewById(R.id.btn_send_msg);
        Button btnKeepSwiping = dialogView.findViewById(R.id.btn_keep_swiping);

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        // requireNonNull throws if the dialog has no window. The transparent background replaces
        // the default dialog frame, so only the inflated layout is drawn.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The other user's photo uses the female placeholder when their gender is FEMALE. The
        // user's own photo below uses it when this fragment's gender is F.
        Glide.with(context)
                .load(swipeUser.getImage())
                .asBitmap()
                .dontAnimate()
                .dontTransform()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
                .placeholder("FEMALE".equals(swipeUser.getGender()) ? R.drawable.female_placeholder : R.drawable.male_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error("FEMALE".equals(swipeUser.getGender()) ? R.drawable.female_placeholder : R.drawable.male_placeholder)
                .into(new BitmapImageViewTarget(userOtherCircleImageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        super.setResource(resource);
                        // Only bitmaps that are not square are replaced with a face crop here;
                        // square ones stay as super.setResource set them.
                        if (resource.getWidth() != resource.getHeight()) {
                            Log.i(TAG, "resource is not square");
                            Bitmap croppedBitmap = FaceDetectionCrop.initialize(context
                                    , resource).getFaceCroppedBitmap();
                            userOtherCircleImageView.setImageBitmap(croppedBitmap);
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
        // The user's own photo comes from the main profile photo URL passed in the arguments, not
        // from UserImages.
        Glide.with(context)
                .load(profilePhotoUrl)
                .asBitmap()
                .dontAnimate()
                .dontTransform()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
                .placeholder("F".equals(gender) ? R.drawable.female_placeholder : R.drawable.male_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error("F".equals(gender) ? R.drawable.female_placeholder : R.drawable.male_placeholder)
                .into(new BitmapImageViewTarget(userMeCircleImageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        super.setResource(resource);
                        if (resource.getWidth() != resource.getHeight()) {
                            Log.i(TAG, "resource is not square");
                            Bitmap croppedBitmap = FaceDetectionCrop.initialize(context
                                    , resource).getFaceCroppedBitmap();
                            userMeCircleImageView.setImageBitmap(croppedBitmap);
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

        // Opens the chat with the matched user. The match dialog itself stays open behind the new
        // screen.
        btnSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("user_id", swipeUser.getUserId());
                // matched_date uses Date.toString in the device's default format, unlike the UTC
                // format given to the listener.
                intent.putExtra("matched_date", new Date().toString());
                intent.putExtra("display_name", swipeUser.getName());
                intent.putExtra("image_path", swipeUser.getImage());
                startActivity(intent);
            }
        });

        btnKeepSwiping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvMatchUsers.setText(getString(R.string.match_text_placeholder, swipeUser.getName()));

        dialog.show();
        // Kept after show so that makeAMatch can dismiss it if the match post returns 404.
        matchDialog = dialog;
    }

    /**
     * Shows a countdown to the SUPER_LIKE valid-until time, read as UTC, updated once a second.
     * When the timer ends it dismisses the dialog, and the dismiss listener refreshes the
     * features, so a finished timer calls updateFeatureFromServer twice. If parsing fails the
     * countdown text is not set, but the dialog is still shown.
     */
    private void showOutOfSuperLikeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_out_of_superlike, null);

        final TextView tvCountDown = dialogView.findViewById(R.id.tv_count_down);
        Button btnDismiss = dialogView.findViewById(R.id.btn_dismiss);

        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        String validUntil = appFeature.getValidUntil("SUPER_LIKE");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date validDate = dateFormat.parse(validUntil);
            // Milliseconds from now to the valid-until time. A time 2 hours and 5 minutes away
            // gives 7,500,000, shown as 02:05:00.
            final long total = validDate.getTime() - System.currentTimeMillis();
            setTime(tvCountDown, total);
            new CountDownTimer(total, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    setTime(tvCountDown, millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    dialog.dismiss();
                    appFeature.updateFeatureFromServer(null);
                }
            }.start();
        } catch (ParseException e) {
            Log.e(TAG, "error=" + e.getMessage());
            e.printStackTrace();
        }

        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                appFeature.updateFeatureFromServer(null);
            }
        });
        dialog.show();
    }

    /**
     * Tells the user that someone super-liked them; the single button only dismisses it.
     */
    private void showSuperLikedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_superliked, null);

        Button btnDismiss = dialogView.findViewById(R.id.btn_ok);

        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void setTime(TextView textView, long total) {
        // Whole seconds are kept and the rest is dropped, so 1,999 ms shows as 00:00:01. Hours do
        // not wrap at 24: 90,061,000 ms gives 90,061 s, 1,501 min and 25 h, shown as 25:01:01.
        int totalSeconds = (int) (total / 1000);
        int totalMinutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        textView.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds));
    }

    /**
     * Posts the match for the swiped user. The only reaction to the result is that a 404 dismisses
     * the open match dialog; everything else is logged.
     */
    private void makeAMatch(SwipeUser swipeUser) {
        swipeUser.match(context, new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "match response = " + response);
            }

            @Override
            public void onError(NetworkResponse e) {
                if (e != null) {
                    Log.d(TAG, "match on error = " + new String(e.data));
                    if (e.statusCode == 404) {
                        if (matchDialog != null) matchDialog.dismiss();
                    }
                } else {
                    Log.d(TAG, "match error is null");
                }
            }

            @Override
            public void onNullParams() {
                Log.d(TAG, "match on null params is null");

            }

            @Override
            public void onCancel() {
                Log.d(TAG, "match on cancel");

            }
        });
    }

    /**
     * Requests page pageNumber and hands the response to populateUserFromResponse with the given
     * reload flag. Errors, null params and cancels are only logged, and pageNumber stays
     * unchanged.
     */
    private void paginate(final boolean reload) {
        SwipeUser.getUser(context, pageNumber, new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "get user response = " + response);
                populateUserFromResponse(response, reload);
            }

            @Override
            public void onError(NetworkResponse e) {
                if (e != null) {
                    Log.d(TAG, "get user on error = " + new String(e.data));
                } else {
                    Log.d(TAG, "get user error is null");
                }
            }

            @Override
            public void onNullParams() {
                Log.d(TAG, "get user on null params is null");

            }

            @Override
            public void onCancel() {
                Log.d(TAG, "get user on cancel");

            }
        });

    }

    @OnClick(R.id.undo_btn)
    void doUndoSwipe() {
        // Rewinding needs a confirmed swipe since the last rewind.
        if (!undoEnabled) return;
        int index = cardStackLayoutManager.getTopPosition() - 1;
        // The index is -1 before any swipe, which returns here.
        if (index >= cardStackViewAdapter.getItemCount() || index < 0) return;
        SwipeUser swipeUser = cardStackViewAdapter.getItem(index);
        if (swipeUser.isAd()) {
            // An ad at index 0 has no user before it to rewind to.
            if (index <= 0) return;
            // When the last swiped card is an ad, the user swiped just before it is the one sent
            // to the server.
            swipeUser = cardStackViewAdapter.getItem(index - 1);
        }
        final SwipeUser finalSwipeUser = swipeUser;
        // The rewind quota is read from appFeature directly, since there is no local counter for
        // it.
        if (appFeature.getRemaining("REWIND_SWIPE") <= 0) {
            openPurchaseDialog("REWIND_SWIPE");
            return;
        }
        // Not cancelable; both the response and the error listener dismiss it.
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage("Rewinding Swipe...");
        dialog.show();

        String url = getString(R.string.base_url) + "/wp-json/api/v2/swipe/" + "rewindSwipe";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                try {
                    Log.d(TAG, "response of rewind swipe = " + response);
                    // Reads data.feature.REWIND_SWIPE.canUse. A missing part of that path throws,
                    // and the catch only logs it, after the progress dialog is already gone.
                    boolean canUse = new JSONObject(response).getJSONObject("data").getJSONObject("feature").getJSONObject("REWIND_SWIPE").getBoolean("canUse");
                    if (canUse) {
                        undoEnabled = false;
                        // An ad swiped last goes behind the user the server put back, so that
                        // user is the card that comes back.
                        if (cardStackViewAdapter.getItem(index).isAd()) {
                            // Moves the ad behind the user. With the user at 4, the ad at 5 and
                            // the top at 6, the swap puts the user at 5, so the rewound card is
                            // that user.
                            Collections.swap(cardStackViewAdapter.getSwipeUsers(), index - 1, index);
                            cardStackViewAdapter.notifyItemRangeChanged(index - 1, 2);
                        }
                        rewind(Direction.Bottom);
                    } else {
                        appFeature.updateFeature(response);
                        syncAppFeature();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley sends these as the form-encoded POST body; only the id of the rewound
                // user is sent.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", finalSwipeUser.getUserId());
                Log.d(TAG, "params undo swipe = " + params.toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The bearer token is read from Session each time the request is built.
                Map<String, String> map = new HashMap<>();
                map.put("Accept", "application/json");
                map.put("Authorization", "Bearer " + Session.getInstance(context).getAccessToken());
                return map;
            }
        };
        MyVolleyRequest.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Checks the boost quota in appFeature, then POSTs with the bearer token. Success is judged
     * from the response body and reported with a toast, and the features are refreshed only on
     * success.
     */
    @OnClick(R.id.boost_btn)
    void doBoost() {
        if (appFeature.getRemaining("BOOST_PROFILE") <= 0) {
            openPurchaseDialog("BOOST_PROFILE");
            return;
        }
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage("Boosting profile...");
        dialog.show();

        String url = getString(R.string.base_url) + "/wp-json/api/v2/" + "boostProfile";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                try {
                    Log.d(TAG, "response of profile boost = " + response);
                    JSONObject data = new JSONObject(response).optJSONObject("data");
                    String status = data.optString("status");
                    // A status field that is absent or empty counts as failure; any other status
                    // string counts as success.
                    boolean canBoostProfile = !status.isEmpty();
                    if (canBoostProfile) {
                        Toast.makeText(context, R.string.boost_successful, Toast.LENGTH_SHORT).show();
                        appFeature.updateFeature(response);
                        syncAppFeature();
                    } else {
                        Toast.makeText(context, R.string.cannot_boost_profile, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(context, R.string.cannot_boost_profile, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("Accept", "application/json");
                map.put("Authorization", "Bearer " + Session.getInstance(context).getAccessToken());
                return map;
            }
        };
        MyVolleyRequest.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Shows the super-liked dialog, then looks for the creator among the loaded cards. The first
     * card that matches is marked SUPER_LIKE and placed at two after the top position, so with the
     * top at 3 it lands at 5. If no card matches, the user is fetched by id and inserted at the
     * same place.
     */
    public void notifySuperLike(String creatorId) {
        Log.d(TAG, "notifySuperLike.creatorId=" + creatorId);
        showSuperLikedDialog();
        for (int i = 0; i < cardStackViewAdapter.getItemCount(); i++) {
            final SwipeUser item = cardStackViewAdapter.getItem(i);
            if (creatorId.equals(item.getUserId())) {
                item.setSwipeType("SUPER_LIKE");
                // Positions before the top have already been swiped, so the same object is added
                // again ahead of the top instead of being moved.
                if (i < cardStackLayoutManager.getTopPosition()) {
                    Log.d(TAG, "already swiped position." + i);
                    cardStackViewAdapter.addItem(cardStackLayoutManager.getTopPosition() + 2, item);
                } else {
                    Log.d(TAG, "left to be swiped." + i);
                    // A card not yet swiped is swapped into place, so it appears once, two places
                    // after the top card.
                    cardStackViewAdapter.swap(i, cardStackLayoutManager.getTopPosition() + 2);
                }
                return;
            }
        }
        // The token is read now and captured by getHeaders below, instead of being read when the
        // request is sent.
        String cachedToken = Session.getInstance(context).getAccessToken();
        String baseUrl = getString(R.string.base_url);
        String url = baseUrl + "/wp-json/api/v2/swipe/getUser/" + creatorId;
        Log.d(TAG, "the uid is " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "response = " + response);
                if (response != null) {
                    try {
                        JSONObject responseData = new JSONObject(response).getJSONObject("data");
                        // optString lets missing fields through instead of throwing, so the card
                        // is added even when the profile is incomplete.
                        SwipeUser swipeUser = new SwipeUser(creatorId,
                                responseData.optString("display_name"),
                                responseData.optString("user_gender"),
                                responseData.optString("user_age"),
                                responseData.optString("location_distance"),
                                responseData.optString("image_path"),
                                "SUPER_LIKE"
                        );

                        // The top position is read when the response arrives, so the card goes two
                        // places after whatever card is on top at that moment.
                        cardStackViewAdapter.addItem(cardStackLayoutManager.getTopPosition() + 2, swipeUser);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                } else {
                    Log.d(TAG, "response is null");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    Log.d(TAG, "error = " + new String(error.networkResponse.data));
                } else {
                    Log.d(TAG, "error or network response is null");
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("Accept", "application/json");
                map.put("Authorization", "Bearer " + cachedToken);
                return map;
            }
        };
        MyVolleyRequest.getInstance(context).addToRequestQueue(stringRequest);
    }

    @Override
    public void onCardClick(int index) {
        Log.d(TAG, "clicked index = " + index);
        Intent intent = new Intent(context, UserProfileActivity.class);
        SwipeUser user = cardStackViewAdapter.getItem(index);
        if (user == null) {
            Log.d(TAG, "swipe user is null");
            return;
        }
        if (user.isAd()) {
            Log.d(TAG, "swipe user is ad");
            return;
        }
        intent.putExtra("user_id", user.getUserId());
        intent.putExtra("display_name", user.getName());
        intent.putExtra("user_age", user.getAge());
        intent.putExtra("user_gender", user.getGender());
        intent.putExtra("location_distance", user.getDistance());
        intent.putExtra("image_path", user.getImage());

        startActivityForResult(intent, USER_PROFILE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "on activity Result");
        // An OK result from the profile screen becomes a right swipe on the top card, started 400
        // ms later through a Handler on the current thread's looper.
        if (requestCode == USER_PROFILE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRight();
                }
            }, 400);
        } else if (requestCode == CHAT_ACTIVITY_DIRECT_MESSAGE && resultCode == Activity.RESULT_OK && data == null) {
            Log.d(TAG, "onActivityResult updateFeatureFromServer");
            appFeature.updateFeatureFromServer(null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onNewMatch comes from showMatchDialog and onNewDM from onDMClicked, each with a MatchUser
     * holding the id, a UTC timestamp, the name and the image.
     */
    public interface OnNewMatchListener {
        void onNewMatch(MatchUser matchUser);

        void onNewDM(MatchUser matchUser);
    }

    void openPurchaseDialog(final String feature) {
        // Any fragment tagged dialog is removed in the same transaction that later shows the
        // purchase fragment. DialogFragment.show(ft, tag) commits it, so when no branch shows the
        // fragment the transaction is never committed.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        final PurchaseFragment dialogFragment = new PurchaseFragment();
        // A blocking progress dialog covers the plan check. Both the completion callback and the
        // failure callback dismiss it.
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(getString(R.string.loading));
        dialog.setCancelable(false);
        dialog.show();
        dialogFragment.requestCanSubscribeToOtherPlan(context, new PurchaseFragment.CanSubscribeToOtherPlanListener() {
            @Override
            public void onRequestComplete(boolean canSubscribe) {
                Log.d(TAG, "requestCanSubscribeToOtherPlan on request complete");
                dialog.dismiss();
                // For SUPER_LIKE, BOOST_PROFILE and DIRECT_MESSAGING, a negative plan check opens
                // a countdown dialog instead. For any other feature, such as LIKE, REWIND_SWIPE or
                // TURN_OFF_AD, a negative check shows nothing.
                if ("SUPER_LIKE".equals(feature)) {
                    if (canSubscribe) {
                        dialogFragment.show(ft, "dialog");
                    } else {
                        Log.d(TAG, "out of super like");
                        showOutOfSuperLikeDialog();
                    }
                } else if ("BOOST_PROFILE".equals(feature)) {
                    if (canSubscribe) {
                        dialogFragment.show(ft, "dialog");
                    } else {
                        Log.d(TAG, "out of boost profile");
                        showOutOfBoostProfile();
                    }
                } else if ("DIRECT_MESSAGING".equals(feature)) {
                    if (canSubscribe) {
                        dialogFragment.show(ft, "dialog");
                    } else {
                        Log.d(TAG, "out of direct message");
                        showOutOfDirectMessage();
                    }
                } else if (canSubscribe) {
                    dialogFragment.show(ft, "dialog");
                }
            }

            @Override
            public void onRequestFailed() {
                dialog.dismiss();
                Log.d(TAG, "requestCanSubscribeToOtherPlan on request failed");
            }
        });
        dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.d(TAG, "on dismiss listener");
                // Direct assignment instead of Math.min lets the counts rise after a purchase. The
                // direct-message counter is not reset here.
                remainingLikeCount = appFeature.getRemaining("LIKE");
                remainingSuperLikeCount = appFeature.getRemaining("SUPER_LIKE");
                remainingBoostProfileCount = appFeature.getRemaining("BOOST_PROFILE");
                Log.d(TAG, "remaining like count = " + remainingLikeCount);
                Log.d(TAG, "remaining super like count = " + remainingSuperLikeCount);
                Log.d(TAG, "remaining boost profile count = " + remainingBoostProfileCount);
                if (appFeature.canUse("TURN_OFF_AD")) {
                    cardStackViewAdapter.removeAds();
                }
            }
        });
    }

    /**
     * Same countdown dialog as for super likes, but timed by the BOOST_PROFILE valid-until time.
     * It also refreshes the features both when the timer ends and on dismiss.
     */
    private void showOutOfBoostProfile() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_out_of_boost_profile, null);

        final TextView tvCountDown = dialogView.findViewById(R.id.tv_count_down);
        Button btnDismiss = dialogView.findViewById(R.id.btn_dismiss);

        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        String validUntil = appFeature.getValidUntil("BOOST_PROFILE");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date validDate = dateFormat.parse(validUntil);
            final long total = validDate.getTime() - System.currentTimeMillis();
            setTime(tvCountDown, total);
            new CountDownTimer(total, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    setTime(tvCountDown, millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    dialog.dismiss();
                    appFeature.updateFeatureFromServer(null);
                }
            }.start();
        } catch (ParseException e) {
            Log.e(TAG, "error=" + e.getMessage());
            e.printStackTrace();
        }

        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                appFeature.updateFeatureFromServer(null);
            }
        });
        dialog.show();
    }

    /**
     * Inflates the same layout and reads the same BOOST_PROFILE valid-until time as
     * showOutOfBoostProfile, so both dialogs show the same countdown.
     */
    private void showOutOfDirectMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_out_of_boost_profile, null);

        final TextView tvCountDown = dialogView.findViewById(R.id.tv_count_down);
        Button btnDismiss = dialogView.findViewById(R.id.btn_dismiss);

        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        String validUntil = appFeature.getValidUntil("BOOST_PROFILE");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date validDate = dateFormat.parse(validUntil);
            final long total = validDate.getTime() - System.currentTimeMillis();
            setTime(tvCountDown, total);
            new CountDownTimer(total, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    setTime(tvCountDown, millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    dialog.dismiss();
                    appFeature.updateFeatureFromServer(null);
                }
            }.start();
        } catch (ParseException e) {
            Log.e(TAG, "error=" + e.getMessage());
            e.printStackTrace();
        }

        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                appFeature.updateFeatureFromServer(null);
            }
        });
        dialog.show();
    }

    @Override
    public void onRemoveAdButtonClicked(int index) {
        Log.d(TAG, "onRemoveAdButtonClicked.postion=" + index);
        openPurchaseDialog("TURN_OFF_AD");
    }

    @Override
    public void onDMClicked(int index) {
        if (appFeature.getRemaining("DIRECT_MESSAGING") > 0) {
            final SwipeUser swipeUser = cardStackViewAdapter.getItem(index);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            listener.onNewDM(new MatchUser(swipeUser.getUserId(), f.format(new Date()), swipeUser.getName(), swipeUser.getImage()));

            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("user_id", swipeUser.getUserId());
            intent.putExtra("matched_date", new Date().toString());
            intent.putExtra("display_name", swipeUser.getName());
            intent.putExtra("image_path", swipeUser.getImage());
            intent.putExtra("DIRECT_MESSAGING", true);
            startActivityForResult(intent, CHAT_ACTIVITY_DIRECT_MESSAGE);
        } else {
            openPurchaseDialog("DIRECT_MESSAGING");
        }
    }
}
