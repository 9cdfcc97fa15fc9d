/*
 * Options shared by every network of a request: whether images and icons are fetched before the
 * ad is reported, and whether an advertising id may be used.
 */
package com.pribetix.stark.nativeads;

public final class RequestOptions {
    public final Flags flags;

    private RequestOptions(Flags flags) {
        this.flags = flags;
    }

    public static final class Flags {
        public boolean prepareImage;
        public boolean prepareIcon;
        public boolean hasGaid;
    }

    public static final class RequestOptionsBuilder {
        private final Flags flags = new Flags();

        public RequestOptionsBuilder prepareImage() {
            flags.prepareImage = true;
            return this;
        }

        public RequestOptionsBuilder prepareIcon() {
            flags.prepareIcon = true;
            return this;
        }

        public RequestOptionsBuilder hasGaid(boolean hasGaid) {
            flags.hasGaid = hasGaid;
            return this;
        }

        public RequestOptions build() {
            return new RequestOptions(flags);
        }
    }
}
