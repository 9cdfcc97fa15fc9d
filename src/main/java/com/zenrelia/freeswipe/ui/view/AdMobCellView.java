/*
 * A cell that shows a fixed ad placeholder. It inflates its layout, reveals the ad background view
 * and sets the launcher icon, resized by CellThumbnail to the current cell size, as the cell
 * background. A tap first runs the base handling, then shows a toast and asks the float window
 * controller to update its layout with true.
 */
package com.zenrelia.freeswipe.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.core.model.item.ItemInfo;
import com.zenrelia.freeswipe.util.CellThumbnail;

public class AdMobCellView extends AbsCellView {
	private View adBackground;

	public AdMobCellView(Context context) {
		super(context);
	}

	public AdMobCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdMobCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Called from the AbsCellView constructor; adBackground keeps the value set here only because
	 * the field has no initializer of its own.
	 */
	@Override
	protected final void setupView(Context context) {
		// init views
		LayoutInflater.from(context).inflate(R.layout.cell_view_admob, this);

		adBackground = findViewById(R.id.ad_mob_bg);
		adBackground.setVisibility(View.VISIBLE);

		final Resources resources = getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher);
		// Reads the static cell size, so CellLayout.updateCellSize must already have run; before
		// that both sizes are 0.
		bitmap = CellThumbnail.createCellBitmap(resources, bitmap,
				CellLayout.cellWidth, CellLayout.cellHeight);
		setBackgroundDrawable(new BitmapDrawable(resources, bitmap));
	}

	@Override
	public final void onItemChanged(ItemInfo changed, int changesFlag) {
		super.refresh();
	}

	@Override
	protected final void refresh() {
		super.refresh();
	}

	@Override
	public void onClick(View v) {
		// The base handler reports the stat and sends the controller back before the toast and
		// layout update.
		super.onClick(v);
		
		Toast.makeText(getContext(), "TEST! You clicked on a AD!", Toast.LENGTH_LONG).show();

		floatWindowManager.updateLayout(true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
