/*
 * Turns the camera flash on and off as a steady light, sharing one instance across callers.
 * Turning it on adds a 1x1 non-touchable overlay window that holds a SurfaceView. A background
 * thread then opens the camera, picks a flash mode and the narrowest preview size, starts the
 * preview on that surface, and finally sets the flash mode. The starting and torchOn flags tie
 * this thread to later calls: an off request during startup cancels it, and release frees the
 * camera and overlay only when neither flag is set.
 */
package com.zenrelia.freeswipe.core.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.zenrelia.freeswipe.R;

import java.util.List;
import org.obvabex.common.concurrent.BackgroundExecutor;
import org.obvabex.common.sysinfo.SystemServices;

public final class TorchController implements SurfaceHolder.Callback {

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized TorchController getInstance(Context context) {
        if (instance == null) {
            instance = new TorchController(context);
        }
        return instance;
    }

    /**
     * A failure to open is swallowed and leaves camera null, and callers check for null
     * afterwards.
     */
    final void openCamera() {
		if (camera == null) {
			try {
				camera = Camera.open();
                cameraParams = camera.getParameters();
			} catch (Exception e) {
			}
		}
	}
	
	public final void setTorch(final boolean on) {
        if (on) {
            // Repeated on requests do nothing while the torch is starting or already lit.
            if (starting || torchOn)    return;

            starting = true;
            // The overlay gives the camera a surface to preview into. A failed addView leaves
            // overlayAdded false, so the next on request tries again while reusing the view
            // already inflated.
            if (!overlayAdded) {
                if (overlayView == null) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    overlayView = inflater.inflate(R.layout.torch_view, null);
                    surfaceView = (SurfaceView) overlayView.findViewById(R.id.torch_surface);
                    surfaceView.getHolder().addCallback(this);
                    windowManager = (WindowManager) SystemServices.getSystemService(context, Context.WINDOW_SERVICE);
                    layoutParams = new WindowManager.LayoutParams(1, 1,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                }
                try {
                    windowManager.addView(overlayView, layoutParams);
                    overlayAdded = true;
                } catch (Exception ignored) {}
            }

            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public final void run() {
                    openCamera();
                    // Mode and size detection runs only while flashMode is null, and a mode once
                    // found is kept for later calls. "torch" is preferred over "on"; if neither is
                    // listed, flashMode stays null and startup ends in the else branch below.
                    if (flashMode == null) {
                        openCamera();
                        if (camera != null && cameraParams != null) {
                            List<String> modes = cameraParams.getSupportedFlashModes();
                            if (modes != null) {
                                if (modes.contains("torch")) {
                                    flashMode = "torch";
                                }
                                else if (modes.contains("on")) {
                                    flashMode = "on";
                                }
                            }

                            // picks the narrowest supported preview size
                            Camera.Size bestSize = null;
                            int narrowestWidth = 0;
                            List<Camera.Size> sizes = cameraParams.getSupportedPreviewSizes();
                            if (sizes != null) {
                                for (Camera.Size cs : sizes) {
                                    // The <= test means that among equal widths the last listed
                                    // size wins; for example, widths 640, 176, 176 select the
                                    // third entry.
                                    if (cs.width <= narrowestWidth || narrowestWidth == 0) {
                                        narrowestWidth = cs.width;
                                        bestSize = cs;
                                    }
                                }
                            }

                            if (bestSize != null) {
                                cameraParams.setPreviewSize(bestSize.width, bestSize.height);
                            }
                        }
                    }

                    if (camera != null && cameraParams != null &&  flashMode != null && !torchOn) {
                        try {
                            // Each failing camera step clears starting and returns, leaving
                            // torchOn false so that isActive reports idle.
                            camera.setPreviewDisplay(surfaceView.getHolder());
                        } catch (Exception e) {
                            starting = false;
                            return;
                        }
                        try {
                            camera.setParameters(cameraParams);
                        } catch (Exception e) {
                            starting = false;
                            return;
                        }

                        try {
                            if (!previewing && camera != null) {
                                camera.startPreview();
                                previewing = true;
                            }
                        } catch (Exception e) {
                            starting = false;
                            return;
                        }

                        // setTorch(false) clears starting, so an off request made meanwhile wins.
                        if (!starting) return;
                        // The flash mode goes in a second setParameters call, made only after the
                        // preview has started.
                        cameraParams.setFlashMode(flashMode);

                        try {
                            camera.setParameters(cameraParams);
                        } catch (Exception e) {
                            starting = false;
                            return;
                        }
                        torchOn = true;
                        starting = false;
                    } else {
                        starting = false;
                    }
                }
            });
        } else {
            starting = false;
            // Turning the torch off only changes the flash mode; the camera stays open and
            // previewing until release is called.
            if (camera == null || cameraParams == null || flashMode == null || !torchOn)    return;

            // Any pending alarm held in alarmIntent is cancelled, and alarmSet is cleared along
            // with it.
            if (alarmIntent != null) {
                AlarmManager alarmManager = (AlarmManager) SystemServices.getSystemService(context, Context.ALARM_SERVICE);
                alarmManager.cancel(alarmIntent);
                alarmIntent = null;
                alarmSet = false;
            }

			cameraParams.setFlashMode("off");
			try {
				camera.setParameters(cameraParams);
			} catch (Exception ignored) {}

            torchOn = false;
        }
	}
	
	public final void release() {
        // Does nothing while the torch is lit or starting, so an off request has to come first.
        if (torchOn || starting)    return;

		try {
			if (previewing && camera != null) {
				camera.stopPreview();
				previewing = false;
			}
		} catch (Exception ignored) {}
		
		// cameraParams is dropped along with the camera it came from, while flashMode is kept.
		if (camera != null) {
			camera.release();
			camera = null;
            cameraParams = null;
		}

		// If removeView throws, overlayAdded stays true and the views are kept, so a later release
		// can try again.
		if (overlayAdded && overlayView != null) {
			try {
				windowManager.removeView(overlayView);
				overlayAdded = false;
				surfaceView.getHolder().removeCallback(this);
				overlayView = null;
                surfaceView = null;
				windowManager = null;
				layoutParams = null;
				System.gc();
			} catch (Exception ignored) {}
		}
	}

    public final boolean isActive() {
        return torchOn || starting;
    }

    /**
     * Surface events are not used; setTorch hands the holder to the camera directly.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {}

    /**
     * Keeps the application context, so the shared instance does not hold on to the caller's
     * context.
     */
    private TorchController(Context context) {
        this.context = context.getApplicationContext();

        alarmSet = false;
        previewing = false;
        torchOn = false;
        starting = false;
        overlayAdded = false;
    }

    /**
     * camera, cameraParams, flashMode, torchOn and starting are volatile because both the
     * background start task and the calling thread read and write them.
     */
    volatile Camera camera;
    public Context context;
    SurfaceView surfaceView;
    private View overlayView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    public boolean alarmSet;
    volatile String flashMode;
    public PendingIntent alarmIntent;
    boolean previewing;
    volatile boolean torchOn;
    volatile boolean starting;
    private boolean overlayAdded;
    volatile Camera.Parameters cameraParams;

    private static TorchController instance;
}
