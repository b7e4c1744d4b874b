/*
 * Working replacement for the image cropper library's view (not served by any registry here).
 * Shows an image fitted into the view with a crop window over it. The window is moved by dragging
 * inside it and resized by dragging a corner; with a fixed aspect ratio it stays square. The image
 * can be turned in steps of any number of degrees, and the crop comes back as a new bitmap.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

public class CropImageView extends View {
    /**
     * Largest side of an image loaded from a URI; bigger images are sampled down to fit.
     */
    private static final int MAX_LOADED_SIDE = 2048;

    private final float density;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Bitmap bitmap;
    private boolean fixedAspectRatio;
    /**
     * The crop window in the bitmap's own pixels.
     */
    private final RectF cropRect = new RectF();

    private OnSetImageUriCompleteListener onSetImageUriCompleteListener;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    /**
     * How the bitmap is drawn: scaled by scale and moved by (offsetX, offsetY).
     */
    private float scale;
    private float offsetX;
    private float offsetY;

    /**
     * The corner being dragged (0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left), 4 for a
     * move of the whole window, -1 for none.
     */
    private int dragMode = -1;
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        shadePaint.setColor(Color.argb(160, 0, 0, 0));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
    }

    public interface OnSetImageUriCompleteListener {
        /**
         * The image from setImageUriAsync is shown, or error tells why it could not be loaded.
         */
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /**
     * The outcome of getCroppedImageAsync: the cropped bitmap, or the error. This view writes no
     * file, so getUri() is always null.
     */
    public static class CropResult {
        private final Bitmap bitmap;
        private final Exception error;

        CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Uri getUri() {
            return null;
        }

        public Exception getError() {
            return error;
        }
    }

    /**
     * With true the crop window keeps a 1:1 aspect ratio; with false its sides move freely.
     */
    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        resetCropRect();
        invalidate();
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        this.onSetImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.onCropImageCompleteListener = listener;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCropRect();
        invalidate();
    }

    /**
     * Loads the image off the main thread, shows it and then tells the
     * OnSetImageUriCompleteListener.
     */
    public void setImageUriAsync(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = null;
                Exception error = null;
                try {
                    loaded = decode(uri);
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = loaded;
                final Exception failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            setImageBitmap(result);
                        }
                        if (onSetImageUriCompleteListener != null) {
                            onSetImageUriCompleteListener.onSetImageUriComplete(CropImageView.this, uri, failure);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Turns the image clockwise by the given degrees; the crop window starts over.
     */
    public void rotateImage(int degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        resetCropRect();
        invalidate();
    }

    /**
     * The part of the image inside the crop window, or null when no image is shown.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.max(0, Math.round(cropRect.left));
        int top = Math.max(0, Math.round(cropRect.top));
        int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(cropRect.width())));
        int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(cropRect.height())));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /**
     * Crops and hands the result to the OnCropImageCompleteListener on the main thread.
     */
    public void getCroppedImageAsync() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CropResult result;
                Bitmap cropped = getCroppedImage();
                if (cropped != null) {
                    result = new CropResult(cropped, null);
                } else {
                    result = new CropResult(null, new IllegalStateException("No image to crop"));
                }
                if (onCropImageCompleteListener != null) {
                    onCropImageCompleteListener.onCropImageComplete(CropImageView.this, result);
                }
            }
        });
    }

    private Bitmap decode(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_LOADED_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            decoded = BitmapFactory.decodeStream(in, null, options);
        }
        if (decoded == null) {
            throw new IllegalArgumentException("Not an image: " + uri);
        }
        return decoded;
    }

    /**
     * The largest centred square with a fixed ratio, else the whole image.
     */
    private void resetCropRect() {
        if (bitmap == null) {
            cropRect.setEmpty();
            return;
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (fixedAspectRatio) {
            float side = Math.min(width, height);
            cropRect.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
        } else {
            cropRect.set(0, 0, width, height);
        }
    }

    private void updateTransform() {
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        scale = Math.min(availableWidth / bitmap.getWidth(), availableHeight / bitmap.getHeight());
        offsetX = getPaddingLeft() + (availableWidth - bitmap.getWidth() * scale) / 2;
        offsetY = getPaddingTop() + (availableHeight - bitmap.getHeight() * scale) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        updateTransform();
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(offsetX, offsetY);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);

        float imageLeft = offsetX;
        float imageTop = offsetY;
        float imageRight = offsetX + bitmap.getWidth() * scale;
        float imageBottom = offsetY + bitmap.getHeight() * scale;
        float left = offsetX + cropRect.left * scale;
        float top = offsetY + cropRect.top * scale;
        float right = offsetX + cropRect.right * scale;
        float bottom = offsetY + cropRect.bottom * scale;
        // The image outside the window is shaded.
        canvas.drawRect(imageLeft, imageTop, imageRight, top, shadePaint);
        canvas.drawRect(imageLeft, bottom, imageRight, imageBottom, shadePaint);
        canvas.drawRect(imageLeft, top, left, bottom, shadePaint);
        canvas.drawRect(right, top, imageRight, bottom, shadePaint);
        canvas.drawRect(left, top, right, bottom, framePaint);
        float handle = 6 * density;
        canvas.drawCircle(left, top, handle, framePaint);
        canvas.drawCircle(right, top, handle, framePaint);
        canvas.drawCircle(right, bottom, handle, framePaint);
        canvas.drawCircle(left, bottom, handle, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || scale <= 0) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = hitTest(x, y);
                lastX = x;
                lastY = y;
                if (dragMode >= 0 && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragMode >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == 4) {
                    moveBy((x - lastX) / scale, (y - lastY) / scale);
                } else if (dragMode >= 0) {
                    dragCorner(dragMode, (x - offsetX) / scale, (y - offsetY) / scale);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = -1;
                return true;
        }
        return false;
    }

    private int hitTest(float x, float y) {
        float reach = 24 * density;
        float[][] corners = {
                {cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                {cropRect.right, cropRect.bottom}, {cropRect.left, cropRect.bottom}};
        for (int i = 0; i < corners.length; i++) {
            float cornerX = offsetX + corners[i][0] * scale;
            float cornerY = offsetY + corners[i][1] * scale;
            if (Math.abs(x - cornerX) <= reach && Math.abs(y - cornerY) <= reach) {
                return i;
            }
        }
        float bitmapX = (x - offsetX) / scale;
        float bitmapY = (y - offsetY) / scale;
        return cropRect.contains(bitmapX, bitmapY) ? 4 : -1;
    }

    private void moveBy(float dx, float dy) {
        dx = Math.max(-cropRect.left, Math.min(bitmap.getWidth() - cropRect.right, dx));
        dy = Math.max(-cropRect.top, Math.min(bitmap.getHeight() - cropRect.bottom, dy));
        cropRect.offset(dx, dy);
    }

    /**
     * Moves one corner to (x, y) in bitmap pixels while the opposite corner stays put.
     */
    private void dragCorner(int corner, float x, float y) {
        float anchorX = corner == 0 || corner == 3 ? cropRect.right : cropRect.left;
        float anchorY = corner == 0 || corner == 1 ? cropRect.bottom : cropRect.top;
        float signX = corner == 0 || corner == 3 ? -1 : 1;
        float signY = corner == 0 || corner == 1 ? -1 : 1;
        float roomX = signX < 0 ? anchorX : bitmap.getWidth() - anchorX;
        float roomY = signY < 0 ? anchorY : bitmap.getHeight() - anchorY;
        float minSide = Math.min(32 * density / scale, Math.min(bitmap.getWidth(), bitmap.getHeight()));
        float width = Math.min(roomX, Math.max(minSide, signX * (x - anchorX)));
        float height = Math.min(roomY, Math.max(minSide, signY * (y - anchorY)));
        if (fixedAspectRatio) {
            float side = Math.min(Math.max(width, height), Math.min(roomX, roomY));
            width = side;
            height = side;
        }
        float otherX = anchorX + signX * width;
        float otherY = anchorY + signY * height;
        cropRect.set(Math.min(anchorX, otherX), Math.min(anchorY, otherY),
                Math.max(anchorX, otherX), Math.max(anchorY, otherY));
    }
}
