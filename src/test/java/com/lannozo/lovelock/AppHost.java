package com.lannozo.lovelock;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.jallevia.TokBoxActivity;
import com.lannozo.lovelock.service.PushMessagingService;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.utility.MyVolleyRequest;

import butterknife.internal.DebouncingOnClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import server.BackendServer;
import server.PaidPurchases;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test and start support: runs the app under Robolectric as the Android host would (a launch, the
 * activities it starts, its requests to the backend replacement) and talks to the replacement
 * over HTTP, as a second device or a person reading the outbox would.
 */
public final class AppHost {

    public static final String BASE = "http://127.0.0.1:" + BackendServer.PORT;
    public static final String API = BASE + "/wp-json/api/v2";

    private static final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * Outbox ids of the pushes handed to the app already.
     */
    private static final Set<String> deliveredPushes = new HashSet<>();

    private AppHost() {
    }

    /**
     * Starts the backend replacement and forgets the app's process-wide singletons and lists, as a
     * new process would (Robolectric keeps static fields from one test to the next). Robolectric
     * gives each test fresh app data, a new installation, so the push token is new too.
     */
    public static void newProcess() {
        BackendServer.start();
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        controllers.clear();
        // ButterKnife's debounce is re-enabled by a posted task, which Robolectric drops when a
        // test ends: a click just before the end would leave every bound click ignored.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        // and no call screen
        TokBoxActivity.isActive = false;
        for (String name : new String[]{"utility.MyVolleyRequest", "sharedpreference.Session",
                "sharedpreference.UserDetails", "sharedpreference.UserPreference", "sharedpreference.UserImages",
                "sharedpreference.AppPreference", "utility.AppFeature", "database.AppDatabase",
                "api.instagram.InstagramUtil", "activity.MainActivity", "activity.LandingActivity",
                "activity.RegistrationActivity", "receiver.ConnectivityReceiver"}) {
            try {
                for (Field f : Class.forName("com.lannozo.lovelock." + name).getDeclaredFields()) {
                    // the classes' String constants (UserImages.PREFERENCE_NAME) stay as they are
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                            && !f.getType().isPrimitive() && f.getType() != String.class) {
                        f.setAccessible(true);
                        // a list made with the class (RegistrationActivity.countries) starts empty
                        if (f.get(null) instanceof Collection) ((Collection<?>) f.get(null)).clear();
                        else f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException ignored) {
                // a class not in this build
            }
        }
        // and the local broadcasts, whose receivers would otherwise outlive their test
        try {
            Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            localBroadcasts.setAccessible(true);
            localBroadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Launches the manifest's MAIN/LAUNCHER activity, as the home screen does.
     */
    public static Activity launchApp() {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Creates, starts and resumes the activity the intent names.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts, one after the other, the activities that the app asked for, and returns the one on
     * top (the last that is not finishing), or the given one when none was asked for. Screens of
     * the system (an intent naming no component: permission requests, settings) are passed over.
     */
    public static Activity follow(Activity current) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) continue;
            Activity started = start(next);
            if (!started.isFinishing()) current = started;
        }
        for (int i = controllers.size() - 1; i >= 0 && current.isFinishing(); i--) {
            current = controllers.get(i).get();
        }
        return current;
    }

    /**
     * Closes an activity that finished (after finish(), or onBackPressed() for the back key) as the
     * host does: pauses it, hands its result to the activity below when that one started it for a
     * result, then stops and destroys it. Returns the activity below.
     */
    public static Activity close(Activity activity) {
        ActivityController<? extends Activity> closing = null;
        Activity below = null;
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) closing = controller;
            else if (closing == null && !controller.get().isFinishing()) below = controller.get();
        }
        closing.pause();
        settle();
        if (below != null) {
            try {
                shadowOf(below).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            } catch (NullPointerException notStartedForResult) {
                // started with startActivity: no result to hand over
            }
        }
        closing.stop().destroy();
        controllers.remove(closing);
        settle();
        return below;
    }

    /**
     * Runs the main looper until the app's requests have all been answered and nothing more is
     * queued (or 20 s have passed).
     */
    public static void settle() {
        waitFor(() -> pendingRequests() == 0, 20000);
    }

    /**
     * Runs the main looper until the condition holds; false after the timeout.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            if (ShadowChoreographer.isPaused()) {
                // A test that paused the frames (an endless animation) lets 16 ms pass per step.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            quiet = condition.getAsBoolean() ? quiet + 1 : 0;
            if (quiet >= 3) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * From now on the app's requests to a URL ending in one of the paths get this 200 reply, or
     * no connection for a null body; the others reach the replacement.
     */
    public static void answer(String body, String... paths) throws Exception {
        HurlStack network = new HurlStack();
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new BaseHttpStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers)
                    throws IOException, AuthFailureError {
                for (String path : paths) {
                    if (!request.getUrl().endsWith(path)) continue;
                    if (body == null) throw new ConnectException("no network");
                    return new HttpResponse(200, new ArrayList<>(), body.getBytes(StandardCharsets.UTF_8));
                }
                return network.executeRequest(request, headers);
            }
        }));
        queue.start();
        MyVolleyRequest volley = MyVolleyRequest.getInstance(RuntimeEnvironment.getApplication());
        Field field = MyVolleyRequest.class.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        ((RequestQueue) field.get(volley)).stop();
        field.set(volley, queue);
    }

    private static int pendingRequests() {
        try {
            Field instance = Class.forName("com.lannozo.lovelock.utility.MyVolleyRequest").getDeclaredField("mInstance");
            instance.setAccessible(true);
            Object volley = instance.get(null);
            if (volley == null) return 0;
            Field queue = volley.getClass().getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            Object requestQueue = queue.get(volley);
            Field current = requestQueue.getClass().getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Collection<?> requests = (Collection<?>) current.get(requestQueue);
            synchronized (requests) {
                return requests.size();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Draws the activity's window (and a dialog showing over it) into a PNG.
     */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The texts shown on screen, top to bottom: the window's, then a dialog's over it.
     */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /**
     * A call to the backend replacement, as another device or a person would make it. The form is
     * name, value, name, value...
     */
    public static Response http(String method, String url, String bearer, String... form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.startsWith("http") ? url : API + url).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
            if (form.length > 0) {
                StringBuilder body = new StringBuilder();
                for (int i = 0; i < form.length; i += 2) {
                    if (body.length() > 0) body.append('&');
                    body.append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new Response(status, body);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hands the pushes waiting in the replacement's outbox for this FCM token to the app's push
     * handler, oldest first and each once, as FCM would; returns their data.
     */
    public static List<Map<String, String>> deliverPushes(String fcmToken) {
        Response response = http("GET", BASE + "/outbox?to=" + encode(fcmToken) + "&kind=push", null);
        List<Map<String, String>> delivered = new ArrayList<>();
        try {
            JSONArray entries = new JSONArray(response.body);
            PushMessagingService service = null;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (!deliveredPushes.add(entry.getString("id"))) continue;
                JSONObject data = entry.getJSONObject("data");
                Map<String, String> map = new HashMap<>();
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, data.getString(key));
                }
                if (service == null) service = Robolectric.buildService(PushMessagingService.class).create().get();
                service.onMessageReceived(new RemoteMessage(map));
                delivered.add(map);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(response.toString(), e);
        }
        settle();
        return delivered;
    }

    /**
     * The code last sent to this e-mail or phone (+countryphone), or null when none was.
     */
    public static String latestCode(String to) {
        Response response = http("GET", BASE + "/outbox?to=" + encode(to), null);
        try {
            JSONArray entries = new JSONArray(response.body);
            for (int i = entries.length() - 1; i >= 0; i--) {
                if (entries.getJSONObject(i).has("code")) return entries.getJSONObject(i).getString("code");
            }
            return null;
        } catch (JSONException e) {
            throw new IllegalStateException(response.toString(), e);
        }
    }

    /**
     * Keeps the user's e-mail and token, as LoginActivity does after a log-in.
     */
    public static void keepSession(User user) {
        Session session = Session.getInstance(RuntimeEnvironment.getApplication());
        session.setEmail(user.email);
        session.setAccessToken(user.token);
        session.save();
    }

    /**
     * Answers the permission request that the activity (or a fragment of it) made last, allowing
     * it as a person does in the system's dialog.
     */
    public static void allow(Activity activity, String permission) {
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        settle();
    }

    /**
     * A gallery item holding the file, which opens only once the storage permission is allowed,
     * as on a device that asks for it.
     */
    public static Uri galleryItem(File file) {
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://media/external/images/media/" + file.getName().hashCode());
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            if (app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("the storage permission is not allowed");
            }
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    /**
     * Gives the user a plan, as a purchase paid on another device would: the purchase token is
     * recorded as paid, then its receipt is posted.
     */
    public static void subscribe(User user) {
        String purchaseToken = UUID.randomUUID().toString();
        PaidPurchases.record(purchaseToken);
        expect(http("POST", "/subscription", user.token, "type", "ANDROID_PLAYSTORE",
                "receipt", "{\"productId\":\"plus_1_month\",\"purchaseToken\":\"" + purchaseToken + "\"}"));
    }

    /**
     * Signs up a complete other user over HTTP, as the replacement's recipe says: a verified
     * e-mail, age 22, a photo, a token, a location, and the FCM token when one is given (then
     * pushes to the user go to it). gender is "M" or "F".
     */
    public static User signUp(String name, String gender, double latitude, double longitude, String fcmToken) {
        String email = name.toLowerCase().replaceAll("[^a-z]", "") + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        String password = "Secret123";
        expect(http("POST", "/email/sendCode", null, "email", email));
        expect(http("POST", "/email/verifyCode", null, "email", email, "verification_code", latestCode(email)));
        LocalDate dob = LocalDate.now(ZoneOffset.UTC).minusYears(22);
        try {
            String id = new JSONObject(expect(http("POST", "/users", null, "email", email, "password", password,
                    "name", name, "dob", dob.getYear() + "-" + dob.getMonthValue() + "-" + dob.getDayOfMonth(),
                    "gender", gender, "interested_in", "RELATIONSHIP", "image_orig", photo())).body)
                    .getJSONObject("data").getString("id");
            String token = new JSONObject(expect(http("POST", "/accessToken", null, "grant_type", "password",
                    "username", email, "password", password)).body).getString("access_token");
            expect(http("POST", "/locations/me", token, "latitude", String.valueOf(latitude), "longitude", String.valueOf(longitude)));
            if (fcmToken != null) expect(http("POST", "/fcm/updateFcmID", token, "fcm_registration_id", fcmToken));
            return new User(id, token, email, password);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A 64 x 64 PNG of one colour, base64.
     */
    private static String photo() {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, 0x3F51B5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static Response expect(Response response) {
        if (response.status >= 300) throw new IllegalStateException(response.toString());
        return response;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class User {
        public final String id;
        public final String token;
        public final String email;
        public final String password;

        User(String id, String token, String email, String password) {
            this.id = id;
            this.token = token;
            this.email = email;
            this.password = password;
        }
    }

    public static final class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
