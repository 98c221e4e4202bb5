// Replacement for com.clockbyte.admobadapter (not served by any registry): where the ads stand in a list that
// mixes them into the items of a wrapped adapter. Ad i stands at firstAdIndex + i * (noOfDataBetweenAds + 1),
// as long as an ad was fetched for it, the limit allows it and enough items come before it.
package com.clockbyte.admobadapter;

public class AdmobAdapterCalculator {
    private int firstAdIndex;
    private int noOfDataBetweenAds = 10;
    private int limitOfAds = Integer.MAX_VALUE;

    public void setFirstAdIndex(int firstAdIndex) {
        this.firstAdIndex = Math.max(0, firstAdIndex);
    }

    public void setNoOfDataBetweenAds(int noOfDataBetweenAds) {
        this.noOfDataBetweenAds = Math.max(1, noOfDataBetweenAds);
    }

    public void setLimitOfAds(int limitOfAds) {
        this.limitOfAds = Math.max(0, limitOfAds);
    }

    /** How many of the fetched ads are shown among sourceItemsCount items. */
    public int getAdsCountToPublish(int fetchedAdsCount, int sourceItemsCount) {
        if (fetchedAdsCount <= 0 || sourceItemsCount < firstAdIndex) return 0;
        int slots = (sourceItemsCount - firstAdIndex) / noOfDataBetweenAds + 1;
        return Math.min(Math.min(fetchedAdsCount, limitOfAds), slots);
    }

    /** The index of the ad at this list position, or -1 when an item stands there. */
    public int getAdIndex(int position, int fetchedAdsCount, int sourceItemsCount) {
        if (position < firstAdIndex || (position - firstAdIndex) % (noOfDataBetweenAds + 1) != 0) return -1;
        int index = (position - firstAdIndex) / (noOfDataBetweenAds + 1);
        return index < getAdsCountToPublish(fetchedAdsCount, sourceItemsCount) ? index : -1;
    }

    /** The wrapped adapter's position of the item at this list position. */
    public int getOriginalContentPosition(int position, int fetchedAdsCount, int sourceItemsCount) {
        int ads = getAdsCountToPublish(fetchedAdsCount, sourceItemsCount);
        int adsUpToHere = position < firstAdIndex ? 0 : (position - firstAdIndex) / (noOfDataBetweenAds + 1) + 1;
        return position - Math.min(adsUpToHere, ads);
    }

    /** The list position of the wrapped adapter's item at sourceIndex. */
    public int translateSourceIndexToWrapperPosition(int sourceIndex, int fetchedAdsCount) {
        int ads = Math.min(fetchedAdsCount, limitOfAds);
        int adsBefore = sourceIndex < firstAdIndex ? 0 : (sourceIndex - firstAdIndex) / noOfDataBetweenAds + 1;
        return sourceIndex + Math.max(0, Math.min(adsBefore, ads));
    }
}
