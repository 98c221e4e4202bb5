// Replacement for com.clockbyte.admobadapter: mixes AdMob banners into a RecyclerView. Banners come from the
// Google Mobile Ads classes (in this build the stand-in, which never fills, so the list stays plain).
package com.clockbyte.admobadapter.bannerads;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.clockbyte.admobadapter.AdsRecyclerAdapterWrapper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdmobBannerRecyclerAdapterWrapper extends AdsRecyclerAdapterWrapper<AdView> {
    private final Context context;
    private String adUnitId;
    private AdSize adSize = AdSize.BANNER;
    private BannerAdViewWrappingStrategyBase strategy;

    private AdmobBannerRecyclerAdapterWrapper(Context context) {
        this.context = context;
    }

    public static Builder builder(Context context) {
        return new Builder(new AdmobBannerRecyclerAdapterWrapper(context));
    }

    public void resumeAll() {
        for (AdView ad : fetchedAds) ad.resume();
    }

    public void pauseAll() {
        for (AdView ad : fetchedAds) ad.pause();
    }

    public void release() {
        for (AdView ad : fetchedAds) ad.destroy();
        fetchedAds.clear();
        notifyDataSetChanged();
    }

    @Override
    protected void fetchAds(int count) {
        for (int i = 0; i < count; i++) {
            AdView ad = new AdView(context);
            ad.setAdUnitId(adUnitId);
            ad.setAdSize(adSize);
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    onAdFetched(ad);
                }
            });
            ad.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    protected RecyclerView.ViewHolder onCreateAdViewHolder(@NonNull ViewGroup parent) {
        return new RecyclerView.ViewHolder(strategy.getAdViewWrapper(parent)) { };
    }

    @Override
    protected void onBindAdViewHolder(@NonNull RecyclerView.ViewHolder holder, AdView ad) {
        ViewGroup wrapper = (ViewGroup) holder.itemView;
        if (ad.getParent() instanceof ViewGroup) {
            strategy.recycleAdViewWrapper((ViewGroup) ((ViewGroup) ad.getParent()).getParent(), ad);
        }
        strategy.addAdViewToWrapper(wrapper, ad);
    }

    public static class Builder {
        private final AdmobBannerRecyclerAdapterWrapper wrapper;
        private RecyclerView.Adapter<?> adapter;

        private Builder(AdmobBannerRecyclerAdapterWrapper wrapper) {
            this.wrapper = wrapper;
        }

        public Builder setFirstAdIndex(int firstAdIndex) {
            wrapper.setFirstAdIndex(firstAdIndex);
            return this;
        }

        public Builder setNoOfDataBetweenAds(int noOfDataBetweenAds) {
            wrapper.setNoOfDataBetweenAds(noOfDataBetweenAds);
            return this;
        }

        public Builder setLimitOfAds(int limitOfAds) {
            wrapper.setLimitOfAds(limitOfAds);
            return this;
        }

        public Builder setSingleAdUnitId(String adUnitId) {
            wrapper.adUnitId = adUnitId;
            return this;
        }

        /**
         * The ids are ignored in this stub, unlike the library, which adds them to its ad requests
         * so that those devices get test ads.
         */
        public Builder setTestDeviceIds(String[] testDeviceIds) {
            return this;
        }

        public Builder setSingleAdSize(AdSize adSize) {
            wrapper.adSize = adSize;
            return this;
        }

        public Builder setAdapter(RecyclerView.Adapter<?> adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setAdViewWrappingStrategy(BannerAdViewWrappingStrategyBase strategy) {
            wrapper.strategy = strategy;
            return this;
        }

        public AdmobBannerRecyclerAdapterWrapper build() {
            wrapper.setAdapter(adapter);
            return wrapper;
        }
    }
}
