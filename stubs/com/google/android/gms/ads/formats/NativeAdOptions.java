/*
 * Stand-in for the ad SDK's native ad options: the values that l1 reads.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {

    private final boolean returnUrlsForImageAssets;
    private final int imageOrientation;
    private final boolean requestMultipleImages;
    private final int adChoicesPlacement;
    private final VideoOptions videoOptions;
    private final boolean disableMuteThisAd;
    private final int mediaAspectRatio;

    /**
     * Here the constructor is public and takes every value directly, unlike the SDK, where options
     * are built through NativeAdOptions.Builder.
     */
    public NativeAdOptions(boolean returnUrlsForImageAssets, int imageOrientation, boolean requestMultipleImages,
                           int adChoicesPlacement, VideoOptions videoOptions, boolean disableMuteThisAd,
                           int mediaAspectRatio) {
        this.returnUrlsForImageAssets = returnUrlsForImageAssets;
        this.imageOrientation = imageOrientation;
        this.requestMultipleImages = requestMultipleImages;
        this.adChoicesPlacement = adChoicesPlacement;
        this.videoOptions = videoOptions;
        this.disableMuteThisAd = disableMuteThisAd;
        this.mediaAspectRatio = mediaAspectRatio;
    }

    public boolean shouldReturnUrlsForImageAssets() { return returnUrlsForImageAssets; }

    public int getImageOrientation() { return imageOrientation; }

    public boolean shouldRequestMultipleImages() { return requestMultipleImages; }

    public int getAdChoicesPlacement() { return adChoicesPlacement; }

    public VideoOptions getVideoOptions() { return videoOptions; }

    /** Whether "mute this ad" is disabled. */
    public boolean zzjp() { return disableMuteThisAd; }

    public int getMediaAspectRatio() { return mediaAspectRatio; }
}
