/*
 * Sets an image file as the device wallpaper in the background. The loading dialog is shown in
 * onPreExecute. decodeCropped then reads a centered crop sized from ScreenSizeHelper and adjusted
 * for the file's rotation, and saveWallpaper scales it to desiredHeight, rotates it, compresses it
 * and streams the bytes to WallpaperManager. desiredWidth and desiredHeight start at 0 and are
 * filled in only by decodeCropped when no crop rect is set, and the scale step depends on this.
 * onPostExecute dismisses the dialog and runs onDone whether the task succeeded or not.
 */
package com.zenrelia.freeswipe.ui.wallpaper;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.WindowManager;

import com.zenrelia.freeswipe.util.DeviceUtils;
import com.zenrelia.freeswipe.util.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import org.obvabex.common.sysinfo.IoUtils;

public class WallpaperSetTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = WallpaperSetTask.class.getSimpleName();
    private Context context;

    private WallpaperManager wallpaperManager;

    private int rotation;

    private Uri imageUri;

    private int desiredWidth;

    private int desiredHeight;

    private Runnable onDone;

    /**
     * Null when the task is built, so decodeCropped always computes a centered crop and sets the
     * desired dimensions.
     */
    private Rect cropRect;

    /**
     * Holds the output extension. Only "png", in any case, selects PNG; anything else, including
     * null, gives JPEG.
     */
    private String outputExtension = "jpg";

    private File file;
    private LoadingDialog loadingDialog;
    private String label;
    private ScreenSizeHelper screenHelper;
    private WindowManager windowManager;


    @Override
    protected Boolean doInBackground(Void... args) {
        return saveWallpaper();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        DeviceUtils.dismissDialogSafely(loadingDialog);
        // onDone still runs on failure or cancellation, so callers cannot tell the outcome from
        // it.
        if(result && !isCancelled()) {
            if(wallpaperManager != null) {
                wallpaperManager.suggestDesiredDimensions(this.desiredWidth, this.desiredHeight);
            }
            if(wallpaperManager != null) {
                this.screenHelper.getTargetSize(this.windowManager);
            }
        }
        if(onDone != null) {
            onDone.run();
        }
    }

    //================================================================================
    // AsyncTask implementation
    //================================================================================
    @Override
    protected void onPreExecute() {
        DeviceUtils.showDialogSafely(loadingDialog);
    }

    public WallpaperSetTask(Context context, WallpaperManager wallpaperManager, Runnable onDone, File selectedFile) {
        // The rotation is read once from the file through ImageUtils.getRotation before the task
        // runs.
        this(context, ImageUtils.getRotation(selectedFile), wallpaperManager, onDone, selectedFile);
    }


    private WallpaperSetTask(Context context, int rotation, WallpaperManager wallpaperManager, Runnable onDone, File file) {
        this.context = context;

        this.imageUri = null;
        this.cropRect = null;

        this.rotation = rotation;
        desiredWidth = 0;
        desiredHeight = 0;

        this.wallpaperManager = wallpaperManager;

        this.onDone = onDone;
        this.file = file;
        this.label = null;

        this.loadingDialog = new LoadingDialog(context);

        screenHelper = new ScreenSizeHelper(context);
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Sets the wallpaper on the device
     */
    private boolean saveWallpaper() {
        System.gc();
        Bitmap bmp;
        try {
            // A null fallback bitmap is passed in, so a null result means decoding failed.
            bmp = decodeCropped(null, cropRect);
            if (bmp == null) {
                return false;
            }
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        // Compute the scale for output from the height the region shows once rotated
        final float scale = desiredHeight
                / (float) (rotation % 180 != 0 ? bmp.getWidth() : bmp.getHeight());
        // Set up matrix
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        if (rotation != 0) {
            // postRotate comes after postScale, so the image is scaled first and then rotated.
            m.postRotate(rotation);
        }

        String extension = this.outputExtension == null ? "jpg" : this.outputExtension;

        // Setup output
        CompressFormat format;
        if (extension.toLowerCase(Locale.US).equals("png")) {
            format = CompressFormat.PNG;
        } else {
            format = CompressFormat.JPEG;
        }

        // Try to setup output stream
        try {
            System.gc();
            Bitmap c = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // Compress into output stream and save
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2 * 1024);
            if (!c.compress(format, 90, baos)) {
                System.gc();
                return false;
            }

            // If a wallpaper manager is requested, we can write to the
            // streaming WallpaperManager
            if (wallpaperManager != null) {
                try {
                    // The dimensions are suggested before setStream, so the launcher gets the
                    // intended size along with the new image.
                    wallpaperManager.suggestDesiredDimensions(desiredWidth, desiredHeight);
                    byte[] byteArray = baos.toByteArray();
                    ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
                    wallpaperManager.setStream(bais);
                } catch (Exception e) {
                    System.gc();
                    return false;
                }
            }
        } catch (Throwable e) {
            System.gc();
            return false;
        }
        System.gc();
        return true;
    }

    /**
     * Decode the crop region of the image file, adjusted for the image
     * rotation. On failure the given bitmap is returned.
     *
     * @return The bitmap
     */
    private Bitmap decodeCropped(Bitmap bitmapToCrop, Rect cropRect) {
        Bitmap bitmap = bitmapToCrop;
        InputStream input = null;
        BitmapRegionDecoder decoder = null;

        try {
            // Prepare input
            if (imageUri == null)
                imageUri = Uri.fromFile(file);

            ContentResolver resolver = context.getContentResolver();

            input = resolver.openInputStream(imageUri);

            try {
                // If the region decoder rejects the stream, the fallback decodes it with
                // BitmapFactory and re-encodes it as quality-100 JPEG in memory. A null decode
                // there leads to an exception that the outer catch handles, and the fallback
                // bitmap is returned.
                decoder = BitmapRegionDecoder.newInstance(input, false);
            } catch (Exception ex) {
                // Re-encode as JPEG so the region decoder can read it; the rejected stream is
                // spent, so the file is opened again.
                IoUtils.closeQuietly(input);
                input = resolver.openInputStream(imageUri);
                Bitmap tmp = BitmapFactory.decodeStream(input);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                tmp.compress(CompressFormat.JPEG, 100, baos);
                byte[] array = baos.toByteArray();
                tmp.recycle();
                baos.close();
                System.gc();
                decoder = BitmapRegionDecoder.newInstance(array, 0, array.length, false);
            }

            // The crop is sized on the image as shown, whose sides a rotation of 90 or 270 swaps.
            boolean sidesSwapped = rotation % 180 != 0;
            int width = sidesSwapped ? decoder.getHeight() : decoder.getWidth();
            int height = sidesSwapped ? decoder.getWidth() : decoder.getHeight();

            if (cropRect == null) {

                boolean isSamsung = "samsung".equalsIgnoreCase(Build.MANUFACTURER);

                // The helper's x is the wallpaper width and its y is the long screen side, used
                // here as maxWidth and maxHeight.
                Point baseSize = screenHelper.getTargetSize(this.windowManager);
                int maxWidth = baseSize.x;
                int maxHeight = baseSize.y;

                Point size;

                // Portrait image. Off Samsung, the crop is fitted to a box half of maxWidth wide
                // and maxHeight tall. For example, with a target of 2160x1920 and a 1000x2000
                // image, hRatio is about 0.93 and vRatio about 1.04. The crop is then 1000 wide by
                // 1920*1000/1080 = 1777 tall.
                if (width < height) {
                    if (isSamsung)
                        size = ImageUtils.getCropSize(width, height, maxHeight, maxHeight);
                    else {
                        float hRatio = width / (float) (maxWidth / 2);
                        float vRatio = height / (float) (maxHeight);
                        if (hRatio > vRatio) {
                            // The image is relatively wider than the box, so the full height is
                            // kept and the width is trimmed to the box aspect ratio.
                            size = new Point((maxWidth / 2) * height / maxHeight, height);
                        } else if (hRatio < vRatio) {
                            size = new Point(width, maxHeight * width / (maxWidth / 2));
                        } else {
                            size = new Point(width, height);
                        }
                    }
                    // The desired width changes to match the box the crop was fitted to: half of
                    // maxWidth, or maxHeight on Samsung.
                    maxWidth = isSamsung ? maxHeight : maxWidth / 2;
                } else {
                    size = ImageUtils.getCropSize(width, height, maxWidth, maxHeight);
                }

                // Center the crop area in the image
                int x = (width - size.x) / 2;
                // Integer division centers the crop. In the 1000x2000 example, y = (2000 - 1777) /
                // 2 = 111.
                int y = (height - size.y) / 2;
                cropRect = new Rect(x, y, size.x + x, size.y + y);

                // These are the only assignments after the constructor, and saveWallpaper's scale
                // depends on them.
                desiredWidth = maxWidth;
                desiredHeight = maxHeight;
            }


            // Rotation?
            if (rotation != 0) {
                // Adjust crop area to account for image rotation
                Matrix matrix = new Matrix();
                // Rotating by the negative angle maps the crop from the displayed orientation back
                // to raw file coordinates. For a rotation of 90, a point (x, y) becomes (y, -x),
                // so the top goes negative and the offset below moves it down by the decoder
                // height.
                matrix.setRotate(-rotation);

                RectF adjusted = new RectF();
                matrix.mapRect(adjusted, new RectF(cropRect));

                // Adjust to account for origin at 0,0, by the file's own sides
                adjusted.offset(adjusted.left < 0 ? decoder.getWidth() : 0,
                        adjusted.top < 0 ? decoder.getHeight() : 0);

                cropRect = new Rect((int) adjusted.left, (int) adjusted.top, (int) adjusted.right,
                        (int) adjusted.bottom);
            }

            try {

                // If the region is rejected with IllegalArgumentException, the caller's fallback
                // bitmap is returned instead.
                bitmap = decoder.decodeRegion(cropRect, new BitmapFactory.Options());
            } catch (IllegalArgumentException e) {
                // Keep the previous bitmap when the region can't be decoded
            }

        } catch (Throwable ignored) {
        } finally {
            if (decoder != null) {
                decoder.recycle();
            }
            IoUtils.closeQuietly(input);
        }

        return bitmap;
    }
}
