/*
 * Stand-in for the AdMob ad request (an ad service is not rebuilt): it carries nothing, since the
 * AdView stand-in shows no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
