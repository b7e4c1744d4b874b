/*
 * Records, previews, uploads and deletes a voice introduction, tying a MediaRecorder, an ExoPlayer
 * and the caller's views to one activity. attach must come first: it stores the views, creates the
 * player, hides everything but Record and fetches the stored introduction, and every later step
 * reads those fields. The screen is chosen by the fields recorder and storedUrl and by whether
 * Save is visible: recording, previewing a fresh take, or showing the stored introduction. One
 * cache file holds the current take. The hosting activity must forward onRequestPermissionsResult
 * and call onDestroy.
 */
package com.lannozo.lovelock.utility.voice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.api.lovelock.Key;
import com.lannozo.lovelock.api.lovelock.Link;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.MyVolleyRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * The voice introduction of the own profile. Record starts and stops the recorder (asking for
 * RECORD_AUDIO first), the recording is then previewed in the player with Discard and Save; Save
 * uploads it to SOUND. The stored introduction is fetched when attached and shown with Delete,
 * which asks for confirmation and deletes it on the server.
 */
public class RecordUtil {

    private static final String TAG = "lovelock RecordUtil";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; it only
     * has to differ from other codes the same activity uses.
     */
    private static final int REQUEST_RECORD_AUDIO = 3001;
    /**
     * The take is written under this name in the cache directory, and the same name is sent as the
     * uploaded file's name; .m4a fits the MPEG_4 container with AAC set in startRecording.
     */
    private static final String FILE_NAME = "voice_intro.m4a";
    /**
     * Content type of the uploaded part, matching the MPEG-4 container the recorder writes.
     */
    private static final String MIME_TYPE = "audio/mp4";

    /**
     * Shared instance, tied to one activity through mActivity; cleared by that instance's
     * onDestroy.
     */
    private static RecordUtil mRecordUtil;
    private Activity mActivity;

    private Chronometer chronometer;
    private Button btnRecord, btnDiscard, btnSave;
    private ImageButton btnDelete;
    private ProgressBar progressBar;
    private PlayerControlView playerControlView;
    /**
     * Supplied by the caller; confirmDelete builds and shows the confirmation from it on each
     * Delete press.
     */
    private AlertDialog.Builder builder;

    /**
     * Plays either the fresh take from file or the stored introduction from storedUrl.
     */
    private SimpleExoPlayer player;
    /**
     * Non-null exactly while a recording runs; the Record button uses it to choose start or stop,
     * and the GET answer uses it to leave the screen alone.
     */
    private MediaRecorder recorder;
    private File file;
    /**
     * URL of the introduction stored on the server, null when there is none.
     */
    private String storedUrl;

    private RecordUtil(Activity activity) {
        mActivity = activity;
        // A fixed path, so each take replaces the previous one and at most one unsaved take
        // exists.
        file = new File(activity.getCacheDir(), FILE_NAME);
    }

    /**
     * A new instance when the activity is another one, since permissions and dialogs need the
     * current activity.
     */
    public static synchronized RecordUtil getInstance(Activity activity) {
        // Compared by reference: a recreated activity, as after a rotation, is a new object and so
        // gets a new instance.
        if (mRecordUtil == null || mRecordUtil.mActivity != activity) {
            mRecordUtil = new RecordUtil(activity);
        }
        return mRecordUtil;
    }

    public void attach(Chronometer chronometer, Button btnRecord, Button btnDiscard, Button btnSave,
                       ImageButton btnDelete, ProgressBar progressBar, PlayerControlView playerControlView,
                       AlertDialog.Builder builder) {
        this.chronometer = chronometer;
        this.btnRecord = btnRecord;
        this.btnDiscard = btnDiscard;
        this.btnSave = btnSave;
        this.btnDelete = btnDelete;
        this.progressBar = progressBar;
        this.playerControlView = playerControlView;
        this.builder = builder;
        // From here on the click handlers and the GET answer can use the player.
        player = new SimpleExoPlayer(mActivity);

        // Resets the chronometer display to zero before any recording.
        chronometer.setBase(SystemClock.elapsedRealtime());
        btnDiscard.setVisibility(View.GONE);
        btnSave.setVisibility(View.GONE);
        btnDelete.setVisibility(View.GONE);
        playerControlView.setVisibility(View.GONE);

        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running recorder means this press is Stop. Otherwise recording starts at once
                // when the permission is held; when it has to be asked, it starts later from
                // onRequestPermissionsResult.
                if (recorder != null) {
                    stopRecording();
                } else if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
                }
            }
        });
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discard();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        // Sent after the listeners are set; the answer arrives asynchronously and may find a
        // recording already running.
        requestStoredIntroduction();
    }

    /**
     * Starts recording when RECORD_AUDIO was just granted. Other request codes are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_RECORD_AUDIO) return;
        // Only the first result is checked because only one permission is requested; an empty
        // array, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            Toast.makeText(mActivity, R.string.cancelling_required_permission_are_not_granted, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops a running recording and frees the recorder and the player.
     */
    public void onDestroy() {
        // A take still running is released without stop(), so it never reaches the preview.
        if (recorder != null) {
            recorder.release();
            recorder = null;
            chronometer.stop();
        }
        if (player != null) {
            player.release();
        }
        // Clears the shared instance only when it is still this one, so a newer instance made for
        // another activity survives the old activity's destruction.
        if (mRecordUtil == this) {
            mRecordUtil = null;
        }
    }

    private void startRecording() {
        // Pauses playback of the stored introduction or an earlier take so it does not play while
        // recording.
        player.setPlayWhenReady(false);
        MediaRecorder mediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then format, then encoder and output file, then
        // prepare and start; setting the encoder before the format throws IllegalStateException.
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "recorder did not start: " + e.getMessage());
            mediaRecorder.release();
            Toast.makeText(mActivity, R.string.something_went_wrong_try_again, Toast.LENGTH_SHORT).show();
            return;
        }
        // Assigned only after start() succeeded, so a non-null recorder is always one that is
        // recording.
        recorder = mediaRecorder;
        btnRecord.setText(R.string.stop);
        btnDiscard.setVisibility(View.GONE);
        btnSave.setVisibility(View.GONE);
        btnDelete.setVisibility(View.GONE);
        playerControlView.setVisibility(View.GONE);
        // The chronometer counts from the moment recording started.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    /**
     * Ends the recording and previews it with Discard and Save. A recording too short to hold any
     * sound is discarded.
     */
    private void stopRecording() {
        chronometer.stop();
        btnRecord.setText(R.string.record);
        try {
            // stop() throws a RuntimeException when no valid audio was received, as after a Stop
            // press right after starting; that file holds nothing playable, so discard deletes it.
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "recording is empty: " + e.getMessage());
            recorder.release();
            recorder = null;
            discard();
            return;
        }
        // Released after a successful stop so the next Record press builds a new recorder.
        recorder.release();
        recorder = null;

        // The preview plays the local file; it starts only when the user presses play in the
        // control view.
        player.prepare(Uri.fromFile(file));
        playerControlView.setPlayer(player);
        playerControlView.setVisibility(View.VISIBLE);
        btnDiscard.setVisibility(View.VISIBLE);
        btnSave.setVisibility(View.VISIBLE);
    }

    /**
     * Drops the recording and goes back to the stored introduction, if any.
     */
    private void discard() {
        // Deleting a missing file just returns false, so discard also works after a failed stop.
        file.delete();
        chronometer.setBase(SystemClock.elapsedRealtime());
        btnDiscard.setVisibility(View.GONE);
        btnSave.setVisibility(View.GONE);
        showStoredIntroduction();
    }

    private void showStoredIntroduction() {
        if (storedUrl == null) {
            player.release();
            playerControlView.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
        } else {
            // Re-prepares the player with the server URL, replacing any local take loaded in it.
            player.prepare(Uri.parse(storedUrl));
            playerControlView.setPlayer(player);
            playerControlView.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.VISIBLE);
        }
    }

    private Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // The token is read from the session at each request, so a token changed after attach is
        // the one sent.
        headers.put("Authorization", "Bearer " + Session.getInstance(mActivity.getApplicationContext()).getAccessToken());
        return headers;
    }

    /**
     * GET SOUND: a 404 means there is no introduction yet, and nothing is shown.
     */
    private void requestStoredIntroduction() {
        // The same endpoint serves fetch, upload and delete, told apart by the HTTP method.
        String url = mActivity.getString(R.string.base_url) + Link.SOUND;
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // storedUrl is updated even when the screen is kept, so a later discard shows this
                // introduction.
                storedUrl = readPath(response);
                // A recording started meanwhile keeps the screen.
                if (recorder == null && btnSave.getVisibility() != View.VISIBLE) {
                    showStoredIntroduction();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logged: a 404 is the usual answer when nothing is stored, and other
                // failures leave the screen as it is. networkResponse is null when no HTTP reply
                // arrived, as on a timeout.
                Log.d(TAG, "no stored introduction: " + (error.networkResponse == null
                        ? error.toString() : error.networkResponse.statusCode));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers();
            }
        };
        MyVolleyRequest.getInstance(mActivity).addToRequestQueue(sr);
    }

    /**
     * Multipart POST of the recording to SOUND as the file part SOUNDS. The answer's path becomes
     * the stored introduction.
     */
    private void save() {
        byte[] data;
        try {
            // The whole take is read into memory because the file part takes a byte array.
            data = FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            Log.e(TAG, "recording unreadable: " + e.getMessage());
            Toast.makeText(mActivity, R.string.something_went_wrong_try_again, Toast.LENGTH_SHORT).show();
            return;
        }
        // Buttons stay locked until one of the two listeners below calls setBusy(false), so
        // nothing else runs during the upload.
        setBusy(true);
        String url = mActivity.getString(R.string.base_url) + Link.SOUND;
        MultipartRequest request = new MultipartRequest(url, headers(), new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                setBusy(false);
                // An answer without a non-empty data.path counts as a failure: the take and its
                // Discard and Save buttons stay for another try.
                String path = readPath(new String(response.data));
                if (path == null) {
                    Toast.makeText(mActivity, R.string.something_went_wrong_try_again, Toast.LENGTH_SHORT).show();
                    return;
                }
                storedUrl = path;
                // discard deletes the local take, which now lives on the server, and shows
                // storedUrl in the player with Delete.
                discard();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setBusy(false);
                Log.e(TAG, "upload failed: " + error);
                Toast.makeText(mActivity, R.string.something_went_wrong_try_again, Toast.LENGTH_SHORT).show();
            }
        });
        // Key.SOUNDS is the form field name of the file part; FILE_NAME and MIME_TYPE give its
        // file name and content type.
        request.addPart(new MultipartRequest.FilePart(Key.SOUNDS, MIME_TYPE, FILE_NAME, data));
        MyVolleyRequest.getInstance(mActivity).addToRequestQueue(request);
    }

    private void confirmDelete() {
        // Nothing is deleted until Yes is pressed; No only closes the dialog.
        builder.setMessage(R.string.are_you_sure_you_want_to_delete_your_voice_introduction)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * DELETE SOUND; on success nothing is stored any more.
     */
    private void delete() {
        setBusy(true);
        String url = mActivity.getString(R.string.base_url) + Link.SOUND;
        StringRequest sr = new StringRequest(Request.Method.DELETE, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setBusy(false);
                // The answer's body is not read: any success clears storedUrl and hides the player
                // and Delete.
                storedUrl = null;
                showStoredIntroduction();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setBusy(false);
                Log.e(TAG, "delete failed: " + error);
                Toast.makeText(mActivity, R.string.something_went_wrong_try_again, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers();
            }
        };
        MyVolleyRequest.getInstance(mActivity).addToRequestQueue(sr);
    }

    /**
     * Shows the progress bar and locks the buttons while a request runs.
     */
    private void setBusy(boolean busy) {
        // All four buttons are toggled, hidden ones included, so being enabled stays separate from
        // being visible.
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnRecord.setEnabled(!busy);
        btnDiscard.setEnabled(!busy);
        btnSave.setEnabled(!busy);
        btnDelete.setEnabled(!busy);
    }

    /**
     * data.path of an answer, or null when it has none.
     */
    private static String readPath(String response) {
        try {
            // For {"data":{"path":"p"}} this returns p; a missing key, text that is not JSON, or
            // an empty path gives null, and any exception, not only JSONException, becomes null.
            String path = new JSONObject(response).getJSONObject("data").getString("path");
            return path.isEmpty() ? null : path;
        } catch (Exception e) {
            return null;
        }
    }
}
