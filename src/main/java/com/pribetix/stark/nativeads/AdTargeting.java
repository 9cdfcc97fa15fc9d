/*
 * Maps an ad card's view ids to the ad's fields (title, text, call to action, icon, main image and
 * the ad-choice container), for the card's layout or for an inflated card view.
 */
package com.pribetix.stark.nativeads;

import android.view.View;

public final class AdTargeting {
    public final int layoutId;
    public final View view;
    public final int titleId;
    public final int textId;
    public final int callToActionId;
    public final int iconImageId;
    public final int mainImageId;
    public final int adChoiceId;

    private AdTargeting(Builder builder) {
        layoutId = builder.layoutId;
        view = builder.view;
        titleId = builder.titleId;
        textId = builder.textId;
        callToActionId = builder.callToActionId;
        iconImageId = builder.iconImageId;
        mainImageId = builder.mainImageId;
        adChoiceId = builder.adChoiceId;
    }

    public static final class Builder {
        private int layoutId;
        private View view;
        private int titleId;
        private int textId;
        private int callToActionId;
        private int iconImageId;
        private int mainImageId;
        private int adChoiceId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder(View view) {
            this.view = view;
        }

        public Builder titleId(int id) {
            titleId = id;
            return this;
        }

        public Builder textId(int id) {
            textId = id;
            return this;
        }

        public Builder callToActionId(int id) {
            callToActionId = id;
            return this;
        }

        public Builder iconImageId(int id) {
            iconImageId = id;
            return this;
        }

        public Builder mainImageId(int id) {
            mainImageId = id;
            return this;
        }

        public Builder adChoiceId(int id) {
            adChoiceId = id;
            return this;
        }

        public AdTargeting build() {
            return new AdTargeting(this);
        }
    }
}
