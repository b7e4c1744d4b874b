/*
 * Robolectric tests for the swipe deck. Each test makes a new process and viewer at a random spot,
 * then signs up other users north of it, 0.004° of latitude apart. The app is launched through the
 * stored session. Cards are then dragged with synthetic touch events, or the like, undo, boost and
 * message buttons are tapped. Results are read back from the backend (swipeOf, feature) and from
 * the CardStackView: its adapter list (cards, or users without ads) and its top position. The
 * static viewer, lat and lng are shared by all helpers, so newViewer, called before each test,
 * must run before other, launch, swipeOf or feature.
 */
package com.lannozo.lovelock.fragment.viewpager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.ads.AdView;
import com.google.firebase.iid.FirebaseInstanceId;

import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.activity.ChatActivity;
import com.lannozo.lovelock.activity.MainActivity;
import com.lannozo.lovelock.fragment.PurchaseFragment;
import com.lannozo.lovelock.adapter.CardStackViewAdapter;
import com.lannozo.lovelock.adapter.objects.SwipeUser;
import com.lannozo.lovelock.sharedpreference.AppPreference;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The swipe page as MainActivity shows it after the start-up chain: the deck of other users that
 * the backend replacement holds near the viewer, and what a drag or a button does to it.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeFragmentTest {

    /** A place of this test's own, so that other tests' users stay out of the deck. */
    static double lat;
    static double lng;
    /**
     * The signed-up viewer. launch stores its session, and swipeOf and feature use its id and
     * token; it is public so other tests can read it.
     */
    public static AppHost.User viewer;

    @Before
    public void setUp() {
        newViewer();
    }

    @Test
    public void deckShowsTheUsersAroundBoostedFirstAndTheEndOfTheDeck() throws Exception {
        // Boosted is the farthest, 2 × 0.004° north, yet must be the first card once boosted.
        // There are 3 users and the end-of-deck text follows them.
        other("Near", 0);
        other("Middle", 1);
        AppHost.User boosted = other("Boosted", 2);
        AppHost.http("POST", "/boostProfile", boosted.token);

        Activity main = launch();

        assertEquals("Boosted", card(main, 0).getName());
        assertEquals(3, users(main).size());
        assertTrue(AppHost.texts(main).contains("Near, 22"));
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.no_one_new_around_you)));
    }

    @Test
    public void dragRightOrTheLikeButtonLikes() throws Exception {
        AppHost.User first = other("First", 0);
        AppHost.User second = other("Second", 1);
        other("Third", 2);
        Activity main = launch();

        // A drag of 0.6 of the width to the right likes the top card. skipAds then passes any ad
        // cards so the like button acts on Second.
        drag(main, 0.6f, 0);
        skipAds(main);
        main.findViewById(R.id.like_btn).performClick();
        AppHost.settle();

        assertEquals("LIKE", swipeOf(first));
        assertEquals("LIKE", swipeOf(second));
        // Both the drag and the button count against LIKE: consumed reads "2".
        assertEquals("2", feature("LIKE", "consumed"));
    }

    @Test
    public void dragLeftPasses() throws Exception {
        AppHost.User first = threeAround();
        Activity main = launch();

        // A pass must not consume a like, and the top moves from 0 to 1.
        drag(main, -0.6f, 0);

        assertEquals("NOPE", swipeOf(first));
        assertEquals("0", feature("LIKE", "consumed"));
        assertEquals(1, top(main));
    }

    @Test
    public void dragUpSuperLikesAndTellsTheOtherUser() throws Exception {
        // First gets an FCM token of her own so the push sent to her can be found in the backend's
        // outbox.
        AppHost.User first = AppHost.signUp("First", "F", lat, lng, "fcm-first-" + viewer.id);
        other("Second", 1);
        other("Third", 2);
        Activity main = launch();

        // Dragging up by 0.6 of the height super-likes.
        drag(main, 0, -0.6f);

        assertEquals("SUPER_LIKE", swipeOf(first));
        assertEquals("1", feature("SUPER_LIKE", "consumed"));
        assertTrue(AppHost.http("GET", AppHost.BASE + "/outbox?kind=push&to=fcm-first-" + viewer.id, null).body.contains("super_like"));
    }

    @Test
    public void likingSomeoneWhoLikedFirstIsAMatch() throws Exception {
        AppHost.User first = threeAround();
        // First likes the viewer before launch, so the viewer's right drag completes a match.
        AppHost.http("POST", "/swipe/rightLeft", first.token, "swipe_type", "LIKE", "user_id", viewer.id);
        Activity main = launch();

        drag(main, 0.6f, 0);

        // The match dialog names First, the server lists the match by user_id, and the matches
        // list gains exactly 1 row.
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.match_text_placeholder, "First")));
        assertTrue(AppHost.http("GET", "/swipe/match", viewer.token).body.contains("\"user_id\":\"" + first.id + "\""));
        assertEquals(1, matchRows(main));
        // The dialog's send-message button must start ChatActivity with First's user_id.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_send_msg).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(first.id, chat.getStringExtra("user_id"));
    }

    @Test
    public void undoBringsTheLastCardBack() throws Exception {
        AppHost.User first = threeAround();
        Activity main = launch();
        drag(main, -0.6f, 0);

        // After one pass, undo must bring the top back to 0, clear the server's swipe to an empty
        // swipe_type and consume one REWIND_SWIPE.
        main.findViewById(R.id.undo_btn).performClick();
        AppHost.settle();

        assertEquals(0, top(main));
        assertEquals("", swipeOf(first));
        assertEquals("1", feature("REWIND_SWIPE", "consumed"));
    }

    @Test
    public void boostButtonBoostsTheProfile() throws Exception {
        threeAround();
        Activity main = launch();

        // Boost must answer with the success toast and count one BOOST_PROFILE.
        main.findViewById(R.id.boost_btn).performClick();
        AppHost.settle();

        assertEquals(main.getString(R.string.boost_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("1", feature("BOOST_PROFILE", "consumed"));
    }

    @Test
    public void messageButtonOnACardOpensADirectChat() throws Exception {
        AppHost.User first = threeAround();
        Activity main = launch();

        // btn_dm sits inside the top card's view. The chat intent must carry First's id and
        // DIRECT_MESSAGING true, and the deck still shows First afterwards.
        topView(main).findViewById(R.id.btn_dm).performClick();
        AppHost.settle();

        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(first.id, chat.getStringExtra("user_id"));
        assertTrue(chat.getBooleanExtra("DIRECT_MESSAGING", false));
        assertTrue(AppHost.texts(main).contains("First"));
    }

    @Test
    public void superLikePushShowsTheNoticeAndBringsTheUserForward() throws Exception {
        threeAround();
        AppHost.User fourth = other("Fourth", 3);
        Activity main = launch();
        String token = FirebaseInstanceId.getInstance().getToken();

        // Fourth, the farthest, super-likes the viewer after launch. Delivering the pushes must
        // show the notice and move Fourth to index 2 of the card list with swipe type SUPER_LIKE.
        AppHost.http("POST", "/swipe/rightLeft", fourth.token, "swipe_type", "SUPER_LIKE", "user_id", viewer.id);
        AppHost.deliverPushes(token);

        assertTrue(AppHost.texts(main).contains(main.getString(R.string.someone_super_liked_you)));
        SwipeUser moved = cards(main).get(2);
        assertEquals("Fourth", moved.getName());
        assertEquals("SUPER_LIKE", moved.getSwipeType());
    }

    @Test
    public void superLikeNotificationBringsInTheSuperLikerFromFarAway() throws Exception {
        threeAround();
        // Far is 1° of latitude north, far past the others at no more than 0.008°. The creator_id
        // extra of the launch intent is what brings her card in, at index 2.
        AppHost.User far = AppHost.signUp("Far", "F", lat + 1, lng, null);
        AppHost.http("POST", "/swipe/rightLeft", far.token, "swipe_type", "SUPER_LIKE", "user_id", viewer.id);

        Application app = RuntimeEnvironment.getApplication();
        // launch(Intent) does not mark the tutorial seen, so it is done here before starting
        // MainActivity directly.
        AppPreference.getInstance(app).setTutorialShown(true);
        Activity main = launch(new Intent(app, MainActivity.class).putExtra("creator_id", far.id));

        assertTrue(AppHost.texts(main).contains(main.getString(R.string.someone_super_liked_you)));
        assertEquals("Far", cards(main).get(2).getName());
    }

    @Test
    public void superLikeWithNoneLeftPutsTheCardBackAndOffersAPlan() throws Exception {
        // The viewer spends three super-likes on far users before launch, leaving none. The
        // super-like drag must then put the card back at top 0, store no swipe, and show a
        // PurchaseFragment tagged "dialog".
        for (int i = 0; i < 3; i++) {
            AppHost.User far = AppHost.signUp("Far", "F", lat + 1, lng, null);
            AppHost.http("POST", "/swipe/rightLeft", viewer.token, "swipe_type", "SUPER_LIKE", "user_id", far.id);
        }
        AppHost.User first = threeAround();
        Activity main = launch();

        drag(main, 0, -0.6f);

        assertEquals(0, top(main));
        assertEquals("", swipeOf(first));
        assertTrue(main.getFragmentManager().findFragmentByTag("dialog") instanceof PurchaseFragment);
    }

    @Test
    public void boostWithNoneLeftOnAPlanCountsDownToTheNextWindow() throws Exception {
        // On a plan, three boosts are used before launch. The button then shows a countdown
        // matching 23 or 24 hours as HH:MM:SS, and consumed stays at 3.
        AppHost.subscribe(viewer);
        for (int i = 0; i < 3; i++) AppHost.http("POST", "/boostProfile", viewer.token);
        threeAround();
        Activity main = launch();

        main.findViewById(R.id.boost_btn).performClick();
        AppHost.settle();

        TextView countDown = ShadowDialog.getLatestDialog().findViewById(R.id.tv_count_down);
        assertTrue(countDown.getText().toString(), countDown.getText().toString().matches("2[34]:\\d\\d:\\d\\d"));
        assertEquals("3", feature("BOOST_PROFILE", "consumed"));
    }

    @Test
    public void adCardsShowAnAdPostNothingAndGoOnAPlan() throws Exception {
        threeAround();
        Activity main = launch();
        // Reloads up to 40 times until the card list holds more entries than the user list, that
        // is, until an ad card has been mixed in.
        SwipeFragment deck = (SwipeFragment) main.getFragmentManager().findFragmentById(R.id.coordinate_layout);
        for (int i = 0; i < 40 && users(main).size() == cards(main).size(); i++) {
            deck.reloadUsers();
            AppHost.settle();
        }
        while (!cards(main).get(top(main)).isAd()) drag(main, -0.6f, 0);

        // The ad is now on top; its R.id.ad_frame must hold an AdView as first child.
        View ad = topView(main);
        assertTrue(((ViewGroup) ad.findViewById(R.id.ad_frame)).getChildAt(0) instanceof AdView);
        // Rebinding the same ad position and running frames must still leave exactly 1 child in
        // the frame.
        stack(main).getAdapter().notifyItemChanged(top(main));
        frames();
        assertEquals(1, ((ViewGroup) ad.findViewById(R.id.ad_frame)).getChildCount());
        // Remove-ads must open the PurchaseFragment. A right drag on the ad then posts no like, so
        // LIKE consumed stays "0".
        ad.findViewById(R.id.btn_remove_ads).performClick();
        AppHost.settle();
        assertTrue(main.getFragmentManager().findFragmentByTag("dialog") instanceof PurchaseFragment);
        drag(main, 0.6f, 0);
        assertEquals("0", feature("LIKE", "consumed"));
        // two ads in a row at the end of the deck, which may be where the top has got to
        SwipeUser onTop = top(main) < cards(main).size() ? cards(main).get(top(main)) : null;
        // onTop is the top card, or null once the top has passed the list's end. Two ads are
        // appended and the adapter is told of 2 items inserted at size − 2.
        cards(main).add(SwipeUser.ad());
        cards(main).add(SwipeUser.ad());
        stack(main).getAdapter().notifyItemRangeInserted(cards(main).size() - 2, 2);

        // After subscribing and a boost tap, no ad may remain, so cards equals users, and the card
        // on top must still be onTop.
        AppHost.subscribe(viewer);
        main.findViewById(R.id.boost_btn).performClick();
        AppHost.settle();

        assertEquals(users(main), cards(main));
        assertEquals(onTop, top(main) < cards(main).size() ? cards(main).get(top(main)) : null);
    }

    @Test
    public void aCardMovedBackByASuperLikerOpensItsOwnProfile() throws Exception {
        AppHost.subscribe(viewer);
        AppHost.User first = threeAround();
        AppHost.User fourth = other("Fourth", 3);
        Activity main = launch();
        drag(main, -0.6f, 0);
        // First, already passed, super-likes the viewer, and the push moves her card back into the
        // list.
        AppHost.http("POST", "/swipe/rightLeft", first.token, "swipe_type", "SUPER_LIKE", "user_id", viewer.id);
        AppHost.deliverPushes(FirebaseInstanceId.getInstance().getToken());
        // After three more passes the top card must open Fourth's profile. The click must follow
        // that card's own user even though the list shifted.
        for (int i = 0; i < 3; i++) drag(main, -0.6f, 0);

        topView(main).performClick();

        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(fourth.id, profile.getStringExtra("user_id"));
    }

    @Test
    public void undoAfterAnAdBringsBackTheUserBeforeIt() throws Exception {
        AppHost.User first = threeAround();
        Activity main = launch();
        // An ad is inserted at index 1, right after First. Two passes go over First and the ad,
        // and undo must bring First back on top with her swipe cleared on the server.
        cards(main).add(1, SwipeUser.ad());
        stack(main).getAdapter().notifyItemInserted(1);
        drag(main, -0.6f, 0);
        drag(main, -0.6f, 0);

        main.findViewById(R.id.undo_btn).performClick();
        AppHost.settle();

        assertEquals("", swipeOf(first));
        assertEquals(first.id, cards(main).get(top(main)).getUserId());
    }

    @Test
    public void repliesWithoutTheirDataLeaveTheDeckUsable() throws Exception {
        threeAround();
        Activity main = launch();
        drag(main, -0.6f, 0);
        // From here the backend answers "{}" to boost and rewind, with no data field. Neither tap
        // may leave a dialog showing.
        AppHost.answer("{}", "/boostProfile", "/swipe/rewindSwipe");

        main.findViewById(R.id.undo_btn).performClick();
        AppHost.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        main.findViewById(R.id.boost_btn).performClick();
        AppHost.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ((SwipeFragment) main.getFragmentManager().findFragmentById(R.id.coordinate_layout)).reloadUsers();
        AppHost.settle();
        // the two not passed: the rewind never reached the server
        assertEquals(2, users(main).size());
    }

    @Test
    public void tutorialWalksThroughLikePassAndTheButtons() {
        threeAround();
        // A paused choreographer keeps animation frames from running on their own, so frames()
        // decides when they advance and the finger's position can be compared.
        ShadowChoreographer.setPaused(true);
        // launchWithTutorial leaves the tutorial unseen. The app itself marks it shown on start,
        // and the first hint asks for a right swipe.
        Activity main = launchWithTutorial();
        TextView info = main.findViewById(R.id.tv_swipe_info);
        assertTrue(AppPreference.getInstance(main).isTutorialShown());
        assertEquals(main.getString(R.string.swipe_right_to_like), info.getText().toString());

        // Each swipe advances the hint: after the right swipe it asks for a left one. The left
        // swipe, made after skipping ads, hides the tutorial panel.
        drag(main, 0.6f, 0);
        assertEquals(main.getString(R.string.swipe_left_to_pass), info.getText().toString());
        skipAds(main);
        drag(main, -0.6f, 0);
        assertEquals(View.GONE, main.findViewById(R.id.rl_tutorial).getVisibility());
        assertFingerStill(main);
        // A ShowcaseView is then in the window. Tapping its button and running frames must leave a
        // different showcase as the last in the tree.
        ShowcaseView rewind = showcase(main.getWindow().getDecorView());
        assertTrue(rewind.isShowing());

        rewind.findViewById(R.id.showcase_button).performClick();
        frames();
        assertNotSame(rewind, showcase(main.getWindow().getDecorView()));
    }

    @Test
    public void skippingTheTutorialStopsTheDemo() {
        threeAround();
        ShadowChoreographer.setPaused(true);
        Activity main = launchWithTutorial();

        // Skip must hide the panel at once and stop the finger's demo.
        main.findViewById(R.id.btn_tutorial_skip).performClick();

        assertEquals(View.GONE, main.findViewById(R.id.rl_tutorial).getVisibility());
        assertFingerStill(main);
    }

    /** The finger of the tutorial's demo no longer moves. */
    private static void assertFingerStill(Activity main) {
        // Records x, runs two rounds of frames (960 ms), and requires x unchanged exactly.
        View finger = main.findViewById(R.id.iv_finger);
        float x = finger.getX();
        frames();
        frames();
        assertEquals(x, finger.getX(), 0f);
    }

    @Test
    public void messageWithNoneLeftOffersAPlan() throws Exception {
        // Three direct messages to far users before launch use up the messages. btn_dm then starts
        // no activity and offers the PurchaseFragment instead.
        for (int i = 0; i < 3; i++) {
            AppHost.User far = AppHost.signUp("Far", "F", lat + 1, lng, null);
            AppHost.http("POST", "/fcm/users/message", viewer.token, "recipient_id", far.id, "message", "Hi");
        }
        threeAround();
        Activity main = launch();

        topView(main).findViewById(R.id.btn_dm).performClick();
        AppHost.settle();

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(main.getFragmentManager().findFragmentByTag("dialog") instanceof PurchaseFragment);
    }

    // ---- the rules the deck rests on ----

    @Test
    public void undoBeforeAnySwipeDoesNothing() throws Exception {
        threeAround();
        Activity main = launch();

        // With no swipe yet, undo must keep the top at 0 and consume no REWIND_SWIPE.
        main.findViewById(R.id.undo_btn).performClick();
        AppHost.settle();

        assertEquals(0, top(main));
        assertEquals("0", feature("REWIND_SWIPE", "consumed"));
    }

    @Test
    public void whoeverSuperLikedTheViewerIsTheThirdCard() throws Exception {
        threeAround();
        AppHost.User fourth = other("Fourth", 3);
        // Fourth is farther than the three and super-liked before launch. She must still sit at
        // index 2, the third card.
        AppHost.http("POST", "/swipe/rightLeft", fourth.token, "swipe_type", "SUPER_LIKE", "user_id", viewer.id);

        Activity main = launch();

        assertEquals("Fourth", cards(main).get(2).getName());
    }

    @Test
    public void nextPageLoadsWithFiveCardsLeftAndTheLastOneEndsTheDeck() throws Exception {
        // Twenty users at one spot and Last farther north, 21 in all, so Last only comes with the
        // next page.
        for (int i = 0; i < 20; i++) other("User", 1);
        other("Last", 2);
        Activity main = launch();
        View noOneNew = main.findViewById(R.id.no_one_new_around_you);
        assertEquals(View.GONE, noOneNew.getVisibility());

        while (top(main) < cards(main).size() - 6) drag(main, -0.6f, 0);
        // the card swiped with five left is an ad
        cards(main).set(top(main), SwipeUser.ad());
        // Passes stop at top = size − 6, so swiping this card leaves five. It is replaced by an ad
        // first, and passing an ad must still trigger the next page.
        stack(main).getAdapter().notifyItemChanged(top(main));
        // firstPage counts users before the swipe. Last must then be the user right after them,
        // and the end-of-deck view turns visible.
        int firstPage = users(main).size();
        drag(main, -0.6f, 0);

        assertEquals("Last", card(main, firstPage).getName());
        assertEquals(View.VISIBLE, noOneNew.getVisibility());
    }

    // ---- helpers ----

    /** A new process and a new viewer at a place of this test's own. */
    public static void newViewer() {
        AppHost.newProcess();
        // lat is drawn from [-50, 50) and lng from [-170, 170); other places users 0.004° steps
        // north of here.
        lat = -50 + Math.random() * 100;
        lng = -170 + Math.random() * 340;
        viewer = AppHost.signUp("Viewer", "M", lat, lng, null);
    }

    /** Three other users around the viewer; returns the nearest, whose card is on top. */
    public static AppHost.User threeAround() {
        AppHost.User first = other("First", 0);
        other("Second", 1);
        other("Third", 2);
        return first;
    }

    public static AppHost.User other(String name, int place) {
        // place × 0.004° of latitude north of the viewer: 0 for First, 0.004 for Second, 0.008 for
        // Third. A larger place is farther, which sets the card order.
        return AppHost.signUp(name, "F", lat + 0.004 * place, lng, null);
    }

    /** The start with a session stored as LoginActivity stores it; the tutorial seen before. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        AppPreference.getInstance(app).setTutorialShown(true);
        return launchWithTutorial();
    }

    static Activity launchWithTutorial() {
        Application app = RuntimeEnvironment.getApplication();
        // The package's launcher intent, so the start goes through the app's own start-up chain
        // rather than MainActivity directly.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    static Activity launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.keepSession(viewer);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        // follow(start(intent)) yields the activity the tests drive; settle lets its loading
        // finish first.
        Activity main = AppHost.follow(AppHost.start(intent));
        AppHost.settle();
        return main;
    }

    static CardStackView stack(Activity main) {
        return main.findViewById(R.id.card_stack_view);
    }

    static List<SwipeUser> cards(Activity main) {
        // Tests change this list with add and set and then call the adapter's notify methods
        // themselves.
        return ((CardStackViewAdapter) stack(main).getAdapter()).getSwipeUsers();
    }

    static List<SwipeUser> users(Activity main) {
        // A copy with ad cards removed, so indexes count users only.
        List<SwipeUser> users = new java.util.ArrayList<>(cards(main));
        users.removeIf(SwipeUser::isAd);
        return users;
    }

    static SwipeUser card(Activity main, int index) {
        return users(main).get(index);
    }

    public static View topView(Activity main) {
        // findViewByPosition returns null when the top position has no laid-out view.
        return stack(main).getLayoutManager().findViewByPosition(top(main));
    }

    static int matchRows(Activity main) {
        return ((RecyclerView) main.findViewById(R.id.recyclerViewMessageList)).getAdapter().getItemCount();
    }

    /** Lets half a second pass frame by frame, so that the animations started end. */
    static void frames() {
        // 30 steps of 16 ms, 480 ms in all, each running what the main looper has due, then
        // settle.
        for (int i = 0; i < 30; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        AppHost.settle();
    }

    /** The showcase shown last in the view tree. */
    static ShowcaseView showcase(View view) {
        if (view instanceof ShowcaseView) return (ShowcaseView) view;
        ShowcaseView found = null;
        // Walks children in order and keeps the last hit, so a later sibling's showcase wins over
        // an earlier one.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ShowcaseView child = showcase(((ViewGroup) view).getChildAt(i));
            if (child != null) found = child;
        }
        return found;
    }

    static int top(Activity main) {
        return ((CardStackLayoutManager) stack(main).getLayoutManager()).getTopPosition();
    }

    /** A finger dragging the top card by these shares of the stack's width and height, then lifted. */
    static void drag(Activity main, float byWidth, float byHeight) {
        CardStackView stack = stack(main);
        View window = main.getWindow().getDecorView();
        int[] at = new int[2];
        stack.getLocationInWindow(at);
        // Starts at the stack's centre in window coordinates. For example, a 1000-wide stack with
        // byWidth 0.6 moves 600 px right in four steps of 150 px, 10 ms apart, and lifts at 50 ms.
        float x = at[0] + stack.getWidth() / 2f;
        float y = at[1] + stack.getHeight() / 2f;
        float dx = stack.getWidth() * byWidth;
        float dy = stack.getHeight() * byHeight;
        long down = SystemClock.uptimeMillis();
        // Events go to the decor view so they pass through the whole window's touch handling;
        // frames() then lets the swipe animation end.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        frames();
    }

    /** Passes the ad cards on top, as a user would. */
    static void skipAds(Activity main) {
        // Also stops at the list's end, so it never reads past the last card.
        while (top(main) < cards(main).size() && cards(main).get(top(main)).isAd()) {
            drag(main, -0.6f, 0);
        }
    }

    /** The viewer's swipe on the other user, as the replacement holds it. */
    public static String swipeOf(AppHost.User other) throws JSONException {
        // Asks with the other user's token for the viewer's record. Its swipe_type is the viewer's
        // swipe on that user, expected empty after an undo.
        return new JSONObject(AppHost.http("GET", "/swipe/getUser/" + viewer.id, other.token).body)
                .getJSONObject("data").getString("swipe_type");
    }

    static String feature(String label, String key) throws JSONException {
        // Reads data.feature.<label>.<key> as a string; for example, feature("LIKE", "consumed")
        // gives "2" after two likes.
        return new JSONObject(AppHost.http("GET", "/feature", viewer.token).body)
                .getJSONObject("data").getJSONObject("feature").getJSONObject(label).getString(key);
    }
}
