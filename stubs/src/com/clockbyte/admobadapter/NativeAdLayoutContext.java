// Replacement for com.clockbyte.admobadapter: the layout of a native ad in a list and how the app binds it.
package com.clockbyte.admobadapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public abstract class NativeAdLayoutContext {
    private int adLayoutId;

    public abstract void bind(NativeAdView nativeAdView, NativeAd nativeAd);

    public void setAdLayoutId(int adLayoutId) {
        this.adLayoutId = adLayoutId;
    }

    public int getAdLayoutId() {
        return adLayoutId;
    }

    public NativeAdView inflateView(ViewGroup parent) {
        return (NativeAdView) LayoutInflater.from(parent.getContext()).inflate(adLayoutId, parent, false);
    }
}
