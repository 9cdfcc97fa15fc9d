/*
 * Draws a quick-action cell in the floating grid and runs that action when tapped. refresh()
 * copies the item's launchCount into actionType, which onClick then reads. The actions are: apply
 * the chosen wallpaper, go to the home screen, open the camera, or start an assistant with a web
 * page as the fallback. Each action reports a stats event and then hides the window through the
 * inherited floatWindowManager. refresh() also picks the background and title visibility.
 * setBackgroundBitmap recolours the title before passing the bitmap on to FunctionCellView.
 */
package com.zenrelia.freeswipe.ui.view;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;
import com.zenrelia.freeswipe.core.model.item.AppItem;
import com.zenrelia.freeswipe.ui.core.WallpaperHolder;
import com.zenrelia.freeswipe.ui.wallpaper.WallpaperSetTask;
import com.zenrelia.freeswipe.util.BitUtils;
import com.zenrelia.freeswipe.util.BitmapUtils;
import com.zenrelia.freeswipe.util.LauncherUtils;
import com.zenrelia.freeswipe.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.obvabex.common.sysinfo.PackageHelper;

public final class ActionCellView extends FunctionCellView {

    private TextView titleView;
    /**
     * Holds the item's launchCount as copied by refresh(), or 0 when there is no item. Only 4 to 7
     * start an action; any other value makes a tap report only event 1009.
     */
    private int actionType;

    public ActionCellView(Context context) {
        super(context);
    }

    /**
     * Replaces the parent's icon layout with one that has only a title view. Because this override
     * does not call the parent's, the parent's icon fields are never assigned here.
     */
    @Override protected void setupView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.cell_view_function_app, this);
        setBackgroundResource(R.drawable.selector_cell_bg);
        titleView = findViewById(R.id.title_view);
    }

    /**
     * A tap does nothing unless both an item and floatWindowManager are present. After any
     * case, including an unknown actionType, event 1009 is reported.
     */
    @Override public void onClick(View v) {
        AppItem info = (AppItem) getItemInfo();
        if(info != null) {
            if(floatWindowManager != null) {
                switch (actionType) {
                    case 4: {
                        StatsReporter.logEvent(1033);
                        WallpaperHolder holder = WallpaperHolder.instance;
                        // The wallpaper path is stored on the controller. If it is empty, no
                        // wallpaper is set and the window stays open, although 1009 is still
                        // reported.
                        String wallpaperPath = floatWindowManager.source;
                        // The built-in and file branches both use this follow-up, which goes to
                        // the home screen and hides the window.
                        final Runnable action = new Runnable() {
                            @Override public void run() {
                                final Context context = getContext();
                                if(context != null) {
                                    LauncherUtils.openHomeScreen(context);
                                    if(floatWindowManager != null) {
                                        floatWindowManager.hideIfShowing();
                                    }
                                }
                            }
                        };
                        // WallpaperManager is obtained from the holder's context rather than from
                        // this view's context.
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(holder.context);
                        if(wallpaperManager != null) {
                            try {
                                if(!TextUtils.isEmpty(wallpaperPath)) {
                                    // "INTERNAL" stands for the wallpaper bundled with the app
                                    if("INTERNAL".equals(wallpaperPath)) {
                                        // setResource applies the built-in wallpaper at once, so
                                        // the follow-up runs right away. The break then leaves the
                                        // switch and skips the file task, but the 1009 report
                                        // still runs.
                                        wallpaperManager.setResource(R.raw.default_wallpaper);
                                        action.run();
                                        break;
                                    }
                                    // Any other path is treated as a file and handed to
                                    // WallpaperSetTask together with the follow-up action.
                                    new WallpaperSetTask(holder.context, wallpaperManager, action,
                                            new File(wallpaperPath)).execute();
                                }
                            } catch (IOException e) {
                                // wallpaper could not be set
                            }
                        }
                    } break;

                    case 5:
                        StatsReporter.logEvent(1042);
                        LauncherUtils.openHomeScreen(getContext());
                        floatWindowManager.hideIfShowing();
                        break;

                    // Opens the camera capture screen. FLAG_ACTIVITY_NEW_TASK is needed because
                    // the view's context may not be an Activity. Any failure, such as no camera
                    // app, shows a toast, and the window is hidden either way.
                    case 6: {
                        StatsReporter.logEvent(1043);
                        Context context = getContext();
                        try {
                            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            ViewUtils.makeToast(context, R.string.activity_not_found);
                        }
                        floatWindowManager.hideIfShowing();
                    } break;

                    // Tries up to three targets in order, and each step runs only while launched
                    // is false. Example: no assistant is present but a browser is installed; the
                    // events reported are 1044, then 1045, then 1009.
                    case 7: {
                        StatsReporter.logEvent(1044);
                        Context context = getContext();
                        // try the launcher's assistant first, then any assistant, then the browser
                        boolean launched;
                        // The package-bound assistant intent is tried only when isInstalled accepts that
                        // package name. An exception from it falls through to the next step.
                        if(PackageHelper.isInstalled(context, "com.lanvavik.launcher")) {
                            try {
                                Intent intent = new Intent("android.intent.action.ASSIST");
                                intent.setPackage("com.lanvavik.launcher");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                launched = true;
                            } catch (Exception e) {
                                launched = false;
                            }
                        } else {
                            launched = false;
                        }
                        if(!launched) {
                            try {
                                // Sends the ASSIST intent without a package, so the system picks
                                // any assistant that handles it.
                                Intent intent = new Intent("android.intent.action.ASSIST");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                launched = true;
                            } catch (Exception e) {
                                // no assistant available
                            }
                        }
                        // Event 1045 means both assistant attempts failed, and it is reported
                        // before the browser is tried.
                        if(!launched) {
                            StatsReporter.logEvent(1045);
                        }
                        if(!launched) {
                            try {
                                // The format has no arguments, so String.format returns the text
                                // unchanged.
                                Uri uri = Uri.parse(String.format(Locale.US, "https://www.google.com"));
                                Intent intent = new Intent("android.intent.action.VIEW", uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                launched = true;
                            } catch (Exception e) {
                                ViewUtils.makeToast(context, R.string.no_browser_installed);
                            }
                        }
                        // Event 1046 means nothing could be launched at all. The window is still
                        // hidden afterwards.
                        if(!launched) {
                            StatsReporter.logEvent(1046);
                        }
                        floatWindowManager.hideIfShowing();
                    } break;

                    default:
                        break;
                }

                StatsReporter.logEvent(1009);
            }
        }
    }

    /**
     * actionType must be set before onClick and setBackgroundBitmap read it. This refresh does not
     * call the parent's, so the parent's functionType and icon setup are skipped.
     */
    @Override protected void refresh() {
        AppItem info = (AppItem) getItemInfo();
        if(info != null) {
            actionType = info.launchCount;
        } else {
            actionType = 0;
        }

        // When BitUtils.hasBit4 is true for the flags, the cell shows no title. Flag value 8 then
        // decides between having no background and using dummy_cell_bg_1.
        if(BitUtils.hasBit4(itemInfo.getFlags())) {
            titleView.setVisibility(GONE);
            if((itemInfo.getFlags() & 8) != 0) {
                setBackgroundDrawable(null);
            } else {
                setBackgroundResource(R.drawable.dummy_cell_bg_1);
            }

        } else {
            titleView.setVisibility(VISIBLE);
            // The wallpaper action has no background of its own. Actions 5 to 7 share the
            // internal-function selector, and everything else uses the generic selector.
            switch (actionType) {
                case 4:
                    setBackgroundDrawable(null);
                    break;
                case 5:
                case 6:
                case 7:
                    setBackgroundResource(R.drawable.selector_internal_function_cell_bg);
                    break;
                default:
                    setBackgroundResource(R.drawable.selector_cell_bg);
                    break;
            }

            titleView.setText(itemInfo.getTitle());
            Drawable drawable = itemInfo.getIcon();
            // The icon goes in the top slot at its own size; setBackgroundBitmap tints it later.
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }

    @Override public void setBackgroundBitmap(Bitmap bitmap) {

        // Only the wallpaper action adapts to the bitmap behind it. darkTitle keeps the last isBright
        // result, so recolouring happens only when brightness flips. A bright bitmap gives dark
        // grey text and a multiply-tinted top icon; otherwise both become white. Because darkTitle
        // starts false, a first bitmap that is not bright changes nothing.
        if(actionType == 4) {
            boolean wasDark = darkTitle;
            darkTitle = BitmapUtils.isBright(bitmap);
            if(wasDark != darkTitle) {
                if(titleView != null) {
                    int color = darkTitle ? Color.DKGRAY : Color.WHITE;
                    titleView.setTextColor(color);
                    Drawable[] drawables = titleView.getCompoundDrawables();
                    if(drawables != null && drawables.length > 3 && drawables[1] != null) {
                        PorterDuffColorFilter filter =
                                new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        drawables[1].setColorFilter(filter);
                    }
                }
            }
        }

        super.setBackgroundBitmap(bitmap);
    }

    private boolean darkTitle;
}
