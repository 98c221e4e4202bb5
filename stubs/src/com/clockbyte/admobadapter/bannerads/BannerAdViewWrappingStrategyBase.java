// Replacement for com.clockbyte.admobadapter: how a banner ad is wrapped into a list row.
package com.clockbyte.admobadapter.bannerads;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

public abstract class BannerAdViewWrappingStrategyBase {
    protected abstract ViewGroup getAdViewWrapper(ViewGroup parent);

    protected abstract void addAdViewToWrapper(ViewGroup wrapper, AdView ad);

    protected abstract void recycleAdViewWrapper(ViewGroup wrapper, AdView ad);
}
