// Stand-in for the Google Mobile Ads SDK's AdRequest: it carries nothing and requests nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        public Builder addTestDevice(String device) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
