/*
 * Decodes an image from a file or stream at reduced size through BitmapRegionDecoder, cropping it
 * to the aspect ratio of the requested maximum size. Both public entry points build a decoder and
 * share decodeRegion, which picks a crop region, and calculateSampleSize, which picks the
 * downsampling factor, then recycle the decoder. Any IOException gives null.
 */
package com.zenrelia.freeswipe.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class RegionBitmapDecoder {
	public static Bitmap decodeRegionFromFile(File file, int maxWidth, int maxHeight) {
		try {
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(file.getAbsolutePath(), true);
			Bitmap bitmap = decodeRegion(maxWidth, maxHeight, decoder);
			decoder.recycle();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	private static Bitmap decodeRegion(int maxWidth, int maxHeight, BitmapRegionDecoder decoder) {
		Bitmap bitmap = null;

		final int decoderWidth = decoder.getWidth();
		final int decoderHeight = decoder.getHeight();
		// Aspect ratio of the target, width over height.
		float ratioW = maxWidth / (float) maxHeight;
		
		// The source width that matches the target ratio at full source height; for a 2000x1000
		// source and a 480x800 target this is 1000 / 800 * 480 = 600.
		int height = (int) (decoderHeight / (float) maxHeight * maxWidth);    // Treated as same ratio as maxWidth:maxHeight
		if (height <= decoderWidth) {
			
			int heightRegion = (int) (height / ratioW);
			// The crop is centered horizontally and starts at the top: in the example,
			// heightRegion is 600 / 0.6 = 1000 and the region is (700, 0, 1300, 1000).
			int startX = (decoderWidth - height) / 2;
			Rect region = new Rect(startX, 0, startX + height, heightRegion);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			options.inSampleSize = calculateSampleSize(height, heightRegion, maxWidth, maxHeight);
			bitmap = decoder.decodeRegion(region, options);
			
		} else {
			// Otherwise the source is too narrow for that crop, so the height matching the full
			// source width is used instead, cropping from the top.
			height = (int) (decoderWidth / (float) maxWidth * maxHeight);
			if (height <= decoderHeight) {
				
				int widthRegion = (int) (height * ratioW);
				int startX = (decoderWidth - widthRegion) / 2;
				Rect region = new Rect(startX, 0, startX + widthRegion, height);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				
				options.inSampleSize = calculateSampleSize(widthRegion, height, maxWidth, maxHeight);
				bitmap = decoder.decodeRegion(region, options);
				
			}
		}

		// Reached when neither crop fits the source, or the region decode gave null; the whole
		// image is then decoded.
		if (bitmap == null) {
			// Didn't do the region decoding, try to decode entire bitmap
			
			Rect region = new Rect(0, 0, decoderWidth, decoderHeight);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			options.inSampleSize = calculateSampleSize(decoderWidth, decoderHeight, maxWidth, maxHeight);
			bitmap = decoder.decodeRegion(region, options);
		}
		
		return bitmap;
	}
	
	public static Bitmap decodeRegionFromStream(InputStream stream, int maxWidth, int maxHeight) {
		try {
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(stream, true);
			Bitmap bitmap = decodeRegion(maxWidth, maxHeight, decoder);
			decoder.recycle();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns 1 when either maximum is 0 or the source already fits. Otherwise it starts from the
	 * ratio of the shorter side and raises it until the decoded pixel count is at most twice the
	 * target's. For a 4000x3000 source and a 1000x750 target: round(3000 / 750) = 4, and
	 * 12,000,000 / 16 = 750,000 is within 1,500,000, so the result is 4.
	 */
	private static int calculateSampleSize(int realWidth, int realHeight, int maxWidth, int maxHeight) {
		int sampleSize = 1;
		if (maxHeight != 0 && maxWidth != 0) {
			if (realHeight > maxHeight || realWidth > maxWidth) {
				if (realWidth > realHeight) {
					sampleSize = Math.round(realHeight / (float)maxHeight);
				} else {
					sampleSize = Math.round(realWidth / (float)maxWidth);
				}
				
				// Keep the decoded pixel count within twice the requested pixel count
				float totalPixels = realWidth * realHeight;
				float totalReqPixelsCap = maxWidth * maxHeight * 2;
				while (totalPixels / (sampleSize * sampleSize) > totalReqPixelsCap) {
					sampleSize++;
				}
			}
		}
		
		return sampleSize;
	}	
	
}
