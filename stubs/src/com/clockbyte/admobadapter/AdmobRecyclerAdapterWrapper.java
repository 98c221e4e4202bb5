// Replacement for com.clockbyte.admobadapter: mixes AdMob native ads into a RecyclerView. Ads come from the
// Google Mobile Ads classes (in this build the stand-in, which never fills, so the list stays plain).
package com.clockbyte.admobadapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class AdmobRecyclerAdapterWrapper extends AdsRecyclerAdapterWrapper<NativeAd> {
    /** Google's published sample unit for native ads, used with test devices. */
    private static final String TEST_NATIVE_AD_UNIT = "ca-app-pub-3940256099942544/2247696110";

    private final Context context;
    private final String adUnitId;
    private NativeAdLayoutContext layoutContext;

    public AdmobRecyclerAdapterWrapper(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public AdmobRecyclerAdapterWrapper(Context context, String[] testDevicesIds) {
        this(context, TEST_NATIVE_AD_UNIT);
    }

    public void setAdsLayoutContext(NativeAdLayoutContext layoutContext) {
        this.layoutContext = layoutContext;
    }

    public void destroyAds() {
        for (NativeAd ad : fetchedAds) ad.destroy();
        fetchedAds.clear();
        notifyDataSetChanged();
    }

    @Override
    protected void fetchAds(int count) {
        for (int i = 0; i < count; i++) {
            new AdLoader.Builder(context, adUnitId).forNativeAd(this::onAdFetched)
                    .withAdListener(new AdListener() { }).build().loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    protected RecyclerView.ViewHolder onCreateAdViewHolder(@NonNull ViewGroup parent) {
        return new RecyclerView.ViewHolder(layoutContext.inflateView(parent)) { };
    }

    @Override
    protected void onBindAdViewHolder(@NonNull RecyclerView.ViewHolder holder, NativeAd ad) {
        layoutContext.bind((NativeAdView) holder.itemView, ad);
    }
}
