/*
 * Working replacement for the image cropper library's picking helpers (not served by any registry
 * here). Opens a chooser between the gallery and the camera, reads back the picked image's URI and
 * tells whether a permission must be asked for first.
 */
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class CropImage {
    /**
     * Request code of the chooser opened by startPickImageActivity.
     */
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    /**
     * Request code the callers use when asking for READ_EXTERNAL_STORAGE for a picked image.
     */
    public static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201;
    /**
     * Request code the callers use when asking for CAMERA before opening the chooser.
     */
    public static final int CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE = 2011;

    private CropImage() {
    }

    /**
     * Starts a chooser of the gallery and, where the camera may be used, the camera. The result
     * comes back to the activity under PICK_IMAGE_CHOOSER_REQUEST_CODE.
     */
    public static void startPickImageActivity(Activity activity) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(gallery, "Select source");
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (!isExplicitCameraPermissionRequired(activity)
                && camera.resolveActivity(activity.getPackageManager()) != null) {
            // Without EXTRA_OUTPUT the camera returns a small bitmap in the "data" extra, which
            // getPickImageResultUri stores in a file.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        activity.startActivityForResult(chooser, PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /**
     * The URI of the image picked through startPickImageActivity: the gallery's URI, or for a
     * camera shot a file in the app's cache holding it. Null when there is neither.
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        if (data == null) {
            return null;
        }
        if (data.getData() != null) {
            return data.getData();
        }
        Object shot = data.getExtras() != null ? data.getExtras().get("data") : null;
        if (!(shot instanceof Bitmap)) {
            return null;
        }
        File file = new File(context.getCacheDir(), "pickImageResult.jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((Bitmap) shot).compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (Exception e) {
            return null;
        }
        return Uri.fromFile(file);
    }

    /**
     * True when the app declares CAMERA in its manifest but has not been granted it: starting the
     * camera would then fail, so the permission must be asked for first.
     */
    public static boolean isExplicitCameraPermissionRequired(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (Manifest.permission.CAMERA.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    /**
     * True when READ_EXTERNAL_STORAGE is not granted and the URI cannot be read without it.
     */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || uri == null
                || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
