// Replacement for com.clockbyte.admobadapter: the part both wrappers share. It shows every item of the wrapped
// adapter and puts a fetched ad at each place the calculator gives; with no ad fetched it is the plain list.
package com.clockbyte.admobadapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class AdsRecyclerAdapterWrapper<A> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected static final int VIEW_TYPE_AD = Integer.MAX_VALUE - 7;

    protected final AdmobAdapterCalculator calculator = new AdmobAdapterCalculator();
    protected final List<A> fetchedAds = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            onSourceChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onSourceChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onSourceChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onSourceChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onSourceChanged();
        }
    };

    @SuppressWarnings("unchecked")
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        if (this.adapter != null) this.adapter.unregisterAdapterDataObserver(observer);
        this.adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
        adapter.registerAdapterDataObserver(observer);
        onSourceChanged();
    }

    public RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return adapter;
    }

    public AdmobAdapterCalculator getAdapterCalculator() {
        return calculator;
    }

    public void setFirstAdIndex(int firstAdIndex) {
        calculator.setFirstAdIndex(firstAdIndex);
    }

    public void setNoOfDataBetweenAds(int noOfDataBetweenAds) {
        calculator.setNoOfDataBetweenAds(noOfDataBetweenAds);
    }

    public void setLimitOfAds(int limitOfAds) {
        calculator.setLimitOfAds(limitOfAds);
    }

    public int getFetchedAdsCount() {
        return fetchedAds.size();
    }

    public int getFetchingAdsCount() {
        return calculator.getAdsCountToPublish(fetchedAds.size(), sourceCount());
    }

    /** Asks the ad network for as many ads as the list has room for. */
    protected abstract void fetchAds(int count);

    protected abstract RecyclerView.ViewHolder onCreateAdViewHolder(@NonNull ViewGroup parent);

    protected abstract void onBindAdViewHolder(@NonNull RecyclerView.ViewHolder holder, A ad);

    protected void onAdFetched(A ad) {
        fetchedAds.add(ad);
        notifyDataSetChanged();
    }

    private int requested;

    private void onSourceChanged() {
        int wanted = calculator.getAdsCountToPublish(Integer.MAX_VALUE, sourceCount());
        if (wanted > requested) {
            int count = wanted - requested;
            requested = wanted;
            fetchAds(count);
        }
        notifyDataSetChanged();
    }

    private int sourceCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private int adIndex(int position) {
        return calculator.getAdIndex(position, fetchedAds.size(), sourceCount());
    }

    @Override
    public int getItemCount() {
        return sourceCount() + getFetchingAdsCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (adIndex(position) >= 0) return VIEW_TYPE_AD;
        return adapter.getItemViewType(calculator.getOriginalContentPosition(position, fetchedAds.size(), sourceCount()));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_AD) return onCreateAdViewHolder(parent);
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int index = adIndex(position);
        if (index >= 0) {
            onBindAdViewHolder(holder, fetchedAds.get(index));
        } else {
            adapter.onBindViewHolder(holder, calculator.getOriginalContentPosition(position, fetchedAds.size(), sourceCount()));
        }
    }
}
