// Stand-in for the ads SDK's AdRequest, which is not served: a plain request. It reaches no
// network.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
