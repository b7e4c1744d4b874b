/*
 * Working replacement for the face detection crop library (not served by any registry here).
 * Finds a face in a bitmap with android.media.FaceDetector and cuts the largest square around it;
 * when no face is found the square is centred.
 */
package com.bikcrum.facedetectioncrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

public class FaceDetectionCrop {
    /**
     * Detection runs on a copy no wider than this, which is quicker and finds faces as well.
     */
    private static final int DETECTION_WIDTH = 512;

    private final Bitmap bitmap;
    private final PointF centre;

    private FaceDetectionCrop(Bitmap bitmap, PointF centre) {
        this.bitmap = bitmap;
        this.centre = centre;
    }

    /**
     * Looks for a face in the bitmap; the work is done here, so callers may run it off the main
     * thread.
     */
    public static FaceDetectionCrop initialize(Context context, Bitmap bitmap) {
        PointF centre = new PointF(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        float ratio = Math.min(1f, (float) DETECTION_WIDTH / bitmap.getWidth());
        // FaceDetector needs an RGB_565 bitmap of even width.
        int width = Math.max(2, Math.round(bitmap.getWidth() * ratio) & ~1);
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        Bitmap rgb565 = scaled.copy(Bitmap.Config.RGB_565, false);
        if (rgb565 != null) {
            FaceDetector.Face[] faces = new FaceDetector.Face[1];
            int found = new FaceDetector(width, height, 1).findFaces(rgb565, faces);
            if (found > 0 && faces[0] != null) {
                PointF mid = new PointF();
                faces[0].getMidPoint(mid);
                centre.set(mid.x * bitmap.getWidth() / width, mid.y * bitmap.getHeight() / height);
            }
        }
        return new FaceDetectionCrop(bitmap, centre);
    }

    /**
     * The largest square of the bitmap centred on the face (or the middle), kept inside the
     * bitmap.
     */
    public Bitmap getFaceCroppedBitmap() {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = Math.round(centre.x - side / 2f);
        int top = Math.round(centre.y - side / 2f);
        left = Math.max(0, Math.min(bitmap.getWidth() - side, left));
        top = Math.max(0, Math.min(bitmap.getHeight() - side, top));
        return Bitmap.createBitmap(bitmap, left, top, side, side);
    }
}
