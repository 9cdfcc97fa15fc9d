/*
 * Binds a native ad to a recycler item so the ad library can track its views. The constructor
 * sizes the content area from ChargeCardLayout and builds one AdTargeting that maps the layout's
 * view ids to ad fields. bind() releases any ad held before, registers the item view with the new
 * ad, fills title, text, icon, banner and button, and tints the button. onRecycled() releases the
 * ad again, so the held NativeAd2 is cleared both before rebinding and when the row is recycled.
 */
package com.lanvavik.battery.viewholder;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribetix.stark.nativeads.AdNetwork;
import com.pribetix.stark.nativeads.AdTargeting;
import com.pribetix.stark.nativeads.ImageLoader;
import com.pribetix.stark.nativeads.NativeAd2;
import com.pribetix.stark.nativeads.NativeAdBase;
import com.lanvavik.battery.ChargeCardLayout;
import com.lanvavik.battery.R;
import com.lanvavik.battery.model.AdEstimate;
import com.lanvavik.battery.model.BaseEstimate;
import com.lanvavik.colors.ColorPalette;
import com.lanvavik.fw.graphics.drawable.ColorRoundRectDrawable;

public final class NativeAdViewHolder extends BaseViewHolder {
    private final ChargeCardLayout layoutConfig;
    private ImageView iconView;
    private TextView titleView;
    private Button installButton;
    private ImageView bannerView;
    private TextView summaryView;
    private ViewGroup adChoiceView;
    private AdTargeting nativeViewBinder;
    private NativeAd2 nativeAd;

    public NativeAdViewHolder(View itemView, ChargeCardLayout layoutConfig) {
        super(itemView);
        this.layoutConfig = layoutConfig;
        // The content child must exist; its height is forced to layoutConfig.height so every ad
        // card has the configured size.
        final View content = itemView.findViewById(android.R.id.custom);
        final ViewGroup.LayoutParams params = content.getLayoutParams();
        params.height = layoutConfig.height;
        content.setLayoutParams(params);
        iconView = itemView.findViewById(R.id.imageView_icon);
        titleView = itemView.findViewById(R.id.textview_title);
        installButton = itemView.findViewById(R.id.button_install);
        bannerView = itemView.findViewById(R.id.imageView_banner);
        summaryView = itemView.findViewById(R.id.textview_summary);
        adChoiceView = itemView.findViewById(R.id.ad_choice);
        // Built once per holder and reused for every ad bound here, since the view ids never
        // change.
        AdTargeting.Builder nativeBinderBuilder = new AdTargeting.Builder(itemView);
        nativeViewBinder =
                nativeBinderBuilder.iconImageId(R.id.imageView_icon).mainImageId(R.id.imageView_banner).textId(R
                        .id.textview_summary).titleId(R
                        .id.textview_title).callToActionId(R.id.button_install).adChoiceId(R.id.ad_choice).build();
    }

    @Override
    public final void bind(BaseEstimate est) {
        super.bind(est);
        // Clears the previous ad before a new one is registered on the same itemView.
        releaseAd();
        if (est instanceof AdEstimate) {
            final AdEstimate estimate = (AdEstimate) est;
            // Assigned before the null checks; for an estimate that is not an AdEstimate, the
            // field keeps the previous ad.
            nativeAd = estimate.ad;
            if (nativeAd != null) {
                final NativeAdBase nativeAdBase = nativeAd.getNativeAd();
                if (nativeAdBase != null) {
                    // Register the item views with the ad
                    nativeAd.prepare(itemView, nativeViewBinder);
                    titleView.setText(nativeAdBase.getTitle());
                    installButton.setText(nativeAdBase.getCallToAction());
                    summaryView.setText(nativeAdBase.getText());
                    // An empty icon URL hides the icon, so no image from an earlier bind stays
                    // visible.
                    if (TextUtils.isEmpty(nativeAdBase.getIconImageUrl())) {
                        iconView.setVisibility(View.GONE);
                    } else {
                        iconView.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(nativeAdBase.getIconImageUrl(), iconView);
                    }
                    // The banner loads only when a URL exists; otherwise it is cleared, so no image
                    // from an earlier bind stays visible.
                    if (!TextUtils.isEmpty(nativeAdBase.getMainImageUrl())) {
                        ImageLoader.loadImage(nativeAdBase.getMainImageUrl(), bannerView);
                    } else {
                        bannerView.setImageDrawable(null);
                    }
                    // Replaces the call-to-action text set above with the app_plus__download
                    // string when the ad supplies none.
                    if (TextUtils.isEmpty(nativeAdBase.getCallToAction())) {
                        installButton.setText(itemView.getResources().getString(R.string
                                .app_plus__download));
                    }
                    // The ad choice container is shown only for ADMOB_NATIVE ads and hidden for
                    // every other network.
                    if (nativeAd != null && nativeAd.getAdNetwork() == AdNetwork.ADMOB_NATIVE) {
                        adChoiceView.setVisibility(View.VISIBLE);
                    } else {
                        adChoiceView.setVisibility(View.GONE);
                    }
                    // The button color comes from ColorPalette.pickColor applied to the ad title.
                    final int color = ColorPalette.pickColor(nativeAdBase.getTitle());
                    final int radius = itemView.getResources().getDimensionPixelSize(R.dimen
                            .common_corner_radius);
                    final ColorRoundRectDrawable drawable = new ColorRoundRectDrawable(installButton.getResources(), color, radius);
                    // Padding is 12 by 6 dp converted to pixels and truncated; at density 2.0 that
                    // is 24 px left and right and 12 px top and bottom.
                    final float density = itemView.getResources().getDisplayMetrics().density;
                    final int paddingH = (int) (12 * density);
                    final int paddingV = (int) (6 * density);
                    drawable.padding = new Rect(paddingH, paddingV, paddingH, paddingV);
                    installButton.setBackgroundDrawable(drawable);
                }
            }
        }
    }

    @Override
    public final void onRecycled() {
        releaseAd();
    }

    /**
     * Called from both bind() and onRecycled(); it does nothing when no ad was ever assigned, and
     * it leaves the field set after clearing.
     */
    private void releaseAd() {
        if (null != nativeAd) {
            nativeAd.clear();
        }
    }
}
