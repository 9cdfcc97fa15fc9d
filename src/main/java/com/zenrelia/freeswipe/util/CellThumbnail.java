/*
 * Builds cell thumbnail bitmaps by cutting the wallpaper into cell-sized pieces, masking each
 * piece with a highlight bitmap's alpha, and drawing a background drawable on top. The paints and
 * drawables are static and shared by every call. loadResources must fill the drawables before
 * either public method draws. drawCellThumbnails walks a CellLayout's children and gives the
 * finished bitmap to the second view of each CellViewFlipper. createCellBitmap builds one such
 * bitmap from a given wallpaper bitmap.
 */
package com.zenrelia.freeswipe.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.ui.core.WallpaperHolder;
import com.zenrelia.freeswipe.ui.view.AbsCellView;
import com.zenrelia.freeswipe.ui.view.CellLayout;
import com.zenrelia.freeswipe.ui.view.CellViewFlipper;

public final class CellThumbnail {

    /**
     * Paints are created once and reused for every draw, so changing one changes every later
     * thumbnail.
     */
    private static final Paint bitmapPaint = new Paint();
    private static final Paint maskPaint = new Paint();
    public static final Paint dimPaint = new Paint();
    
    static {
        maskPaint.setAntiAlias(true);
        // DST_IN keeps the pixels already on the canvas and multiplies their alpha by the source
        // alpha, so anything drawn with this paint acts as a mask.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        maskPaint.setFilterBitmap(true);
        
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        
        dimPaint.setAntiAlias(true);
        dimPaint.setFilterBitmap(true);

        // Each of R, G, B and alpha is scaled by 0.9, and R, G and B also get the same constant
        // offset added; results are clamped to 0..255.
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.set(new float[] {
                0.9f, 0, 0, 0, -126 + 54, 
                0, 0.9f, 0, 0, -126 + 54, 
                0, 0, 0.9f, 0, -126 + 54,  
                0, 0, 0, 0.9f, 0
        });
        
        dimPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }
    
    /**
     * Filled lazily by loadResources; every method here calls that first, because these fields are
     * null until then.
     */
    private static Bitmap highlightBitmap;
    private static Drawable bottomBackground;
    private static Drawable topBackground;
    private static Drawable topBackground2;
    public static Drawable defaultBackground;
    
    public static Bitmap createCellBitmap(Resources resources, Bitmap wallpaperBitmap, 
            int width, int height) {
        // Must run before drawing, because highlightBitmap and defaultBackground are dereferenced
        // below.
        loadResources(resources);
        
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        Rect dstRect = new Rect(0, 0, width, height);
        canvas.drawBitmap(wallpaperBitmap, new Rect(0, 0, wallpaperBitmap.getWidth(), wallpaperBitmap.getHeight()), 
                dstRect, bitmapPaint);
        // The mask has to be drawn after the wallpaper, since DST_IN only trims pixels that are
        // already on the canvas.
        canvas.drawBitmap(highlightBitmap, null, dstRect, maskPaint);
        
        // The drawable is a shared static, so its bounds are set right before each draw.
        defaultBackground.setBounds(0, 0, width, height);
        defaultBackground.draw(canvas);
        
        return bitmap;
    }

    public static void drawCellThumbnails(CellLayout cellLayout, int allScreenWidth,
            int allScreenHeight) {
        Resources resources = cellLayout.getResources();
        WallpaperHolder holder = WallpaperHolder.instance;
        Bitmap wallpaperBitmap = holder.getWallpaperBitmap();
        
        // Without a usable wallpaper no thumbnails are drawn, and flippers keep whatever
        // background bitmap they had.
        if (wallpaperBitmap == null || wallpaperBitmap.isRecycled()) {
            return;
        }
        
        loadResources(resources);
        
        // Calculate scale ratio between cell bitmap and all-screen bitmap
        Matrix matrix = new Matrix();
        
        // Ratio of full-screen size to wallpaper pixels; for a 2160-wide screen span over a
        // 1080-wide wallpaper, scaleX is 2.
        float scaleX = allScreenWidth / (float) wallpaperBitmap.getWidth();
        float scaleY = allScreenHeight / (float) wallpaperBitmap.getHeight();
        matrix.setScale(scaleX, scaleY);

        // Draw the thumbnail for every cell
        int cellWidth = cellLayout.getCellWidth();
        int cellHeight = cellLayout.getCellHeight();
        for (int i = 0, childCount = cellLayout.getChildCount(); i < childCount; i++) {
            AbsCellView cellView = (AbsCellView) cellLayout.getChildAt(i);
            if (cellView != null && cellView instanceof CellViewFlipper) {
                
                Drawable default_bg = defaultBackground;
                // Any screen index other than these three values keeps defaultBackground.
                switch (cellView.getItemInfo().getScreenIndex()) {
                case 256:
                    default_bg = topBackground;
                    break;
                case 512:
                    default_bg = topBackground2;
                    break;
                case 768:
                    default_bg = bottomBackground;
                }
                
                Bitmap highlightBitmap = CellThumbnail.highlightBitmap;
                
                CellViewFlipper flipper = (CellViewFlipper) cellView;
                CellLayout.LayoutParams layoutParams = 
                    (CellLayout.LayoutParams) flipper.getLayoutParams();
                
                // A flipper with no layout params is treated as sitting at the origin.
                final int left, top;
                if (layoutParams != null) {
                    left = layoutParams.positionX;
                    top = layoutParams.positionY;
                } else {
                    left = 0;
                    top = 0;
                }
                
                Bitmap bitmap = Bitmap.createBitmap(cellWidth, cellHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                
                canvas.save();
                // Translating by -left/scaleX in wallpaper units becomes -left in pixels after
                // scaling: with scaleX 2 and left 300 the shift is -150, then -300 on screen, so
                // screen x 300 lands at bitmap x 0.
                canvas.scale(scaleX, scaleY, 0, 0);
                canvas.translate(-left / scaleX, -top / scaleY);
                canvas.drawBitmap(wallpaperBitmap, 0, 0, bitmapPaint);
                // restore drops the scale and translation so the mask and background are drawn in
                // plain cell pixels.
                canvas.restore();
                
                Rect dstRect = new Rect(0, 0, cellWidth, cellHeight);
                canvas.drawBitmap(highlightBitmap, null, dstRect, maskPaint);
                
                default_bg.setBounds(0, 0, cellWidth, cellHeight);
                default_bg.draw(canvas);
                
                // Only the second view of a flipper receives the thumbnail; a flipper with fewer
                // views gets no thumbnail.
                if (flipper.cellViews.size() > 1) {
                    flipper.cellViews.get(1).setBackgroundBitmap(bitmap);
                }
                
            }
        }
    }
    
    /**
     * highlightBitmap and defaultBackground are loaded once and then cached.
     */
    private static void loadResources(Resources resources) {
        
        if (highlightBitmap == null) {
            highlightBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.pager_bg_highlight)).getBitmap();
        }
        
        if (defaultBackground == null) {
            defaultBackground = resources.getDrawable(R.drawable.dummy_cell_bg_1);
        }
        
        // These three drawables are fetched again on every call, replacing the previous instances.
        topBackground = resources.getDrawable(R.drawable.dummy_cell_bg_delighted_top);
        topBackground2 = resources.getDrawable(R.drawable.dummy_cell_bg_delighted_top_2);
        bottomBackground = resources.getDrawable(R.drawable.dummy_cell_bg_delighted_bottom);
    }
    
}
