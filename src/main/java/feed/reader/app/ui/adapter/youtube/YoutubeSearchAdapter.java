/*
 * Shows paged YouTube search results as RecyclerView rows. An AsyncPagedListDiffer works out the
 * changes between submitted lists and notifies this adapter. Items count as the same when their
 * video ids match and as unchanged when their titles match too, so a change in any other field
 * does not rebind the row. Each row looks up its item from its current position when an event
 * arrives and passes it to the optional listener for a tap or a context-menu request.
 */
package feed.reader.app.ui.adapter.youtube;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.paging.AsyncPagedListDiffer;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import feed.reader.app.BuildConfig;
import feed.reader.app.R;
import feed.reader.app.db.entity.modules.youtube.YoutubeSearchEntity;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.RemoteConfig;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

/**
 * The paged YouTube search results, in the rows of the YouTube lists (list_item_youtube).
 */
public class YoutubeSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final DiffUtil.ItemCallback<YoutubeSearchEntity> DIFF_CALLBACK = new DiffUtil.ItemCallback<YoutubeSearchEntity>() {
        @Override
        public boolean areItemsTheSame(@NonNull YoutubeSearchEntity oldItem, @NonNull YoutubeSearchEntity newItem) {
            return TextUtils.equals(oldItem.videoId, newItem.videoId);
        }

        @Override
        public boolean areContentsTheSame(@NonNull YoutubeSearchEntity oldItem, @NonNull YoutubeSearchEntity newItem) {
            return TextUtils.equals(oldItem.videoId, newItem.videoId) && TextUtils.equals(oldItem.title, newItem.title);
        }
    };

    private final Context mContext;
    private final YoutubeSearchListener mListener;
    /**
     * The differ sends its insertions and changes to this adapter; its getItem also asks the paged
     * list to load pages near that position.
     */
    private final AsyncPagedListDiffer<YoutubeSearchEntity> mDiffer = new AsyncPagedListDiffer<>(this, DIFF_CALLBACK);
    /**
     * This is true by default, so the channel name stays hidden until setIsChannel(false) is
     * called.
     */
    private boolean mIsChannel = true;

    public YoutubeSearchAdapter(@NonNull Context context, @Nullable YoutubeSearchListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void submitList(PagedList<YoutubeSearchEntity> pagedList) {
        // Passing a null list clears the rows.
        mDiffer.submitList(pagedList);
    }

    /**
     * In a single channel's results the channel name is left out of the rows.
     */
    public void setIsChannel(boolean isChannel) {
        mIsChannel = isChannel;
    }

    @Override
    public int getItemCount() {
        return mDiffer.getItemCount();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_youtube, parent, false);
        return new YoutubeSearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        YoutubeSearchEntity video = mDiffer.getItem(position);
        // A placeholder that has not loaded yet comes back null, and in that case the row is not
        // bound.
        if (video != null) {
            ((YoutubeSearchViewHolder) holder).bindTo(video);
        }
    }

    private class YoutubeSearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final ImageView mThumbImageView;
        final ImageView mPlayButton;
        final TextView mDurationTextView;
        final TextView mTitleTextView;
        final TextView mChannelTextView;
        final TextView mMetadataTextView;

        YoutubeSearchViewHolder(View itemView) {
            super(itemView);
            mThumbImageView = itemView.findViewById(R.id.thumbnail);
            mPlayButton = itemView.findViewById(R.id.play_btn);
            mDurationTextView = itemView.findViewById(R.id.duration);
            mTitleTextView = itemView.findViewById(R.id.youtubeVideoTitle);
            mChannelTextView = itemView.findViewById(R.id.channel);
            mMetadataTextView = itemView.findViewById(R.id.metadata);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        private YoutubeSearchEntity item() {
            // The position is read when the event arrives, because rows can move after binding.
            // NO_POSITION, which occurs during a layout change, gives null and the event is
            // ignored.
            int position = getBindingAdapterPosition();
            return position == RecyclerView.NO_POSITION ? null : mDiffer.getItem(position);
        }

        @Override
        public void onClick(View v) {
            YoutubeSearchEntity video = item();
            if (mListener != null && video != null) mListener.onSelected(video);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            YoutubeSearchEntity video = item();
            if (mListener != null && video != null) mListener.onContextMenuAction(video);
        }

        void bindTo(YoutubeSearchEntity video) {
            // jsoup parses the title as HTML and text() keeps only the plain text, so "Tom &amp;
            // Jerry" becomes "Tom & Jerry".
            mTitleTextView.setText(TextUtils.isEmpty(video.title)
                    ? "" : Jsoup.parse(video.title, "", Parser.htmlParser()).text());
            mChannelTextView.setText(video.channel);
            // The channel line is hidden in a single channel's results and when the name is empty.
            mChannelTextView.setVisibility(mIsChannel || TextUtils.isEmpty(video.channel) ? View.GONE : View.VISIBLE);

            String metadata = video.metadata;
            // Metadata text from the entity is used when present. Otherwise it is built from a
            // relative date and the view count joined by a middle dot, so views "1K" give "<date>
            // · 1K". A zero date leaves only the views.
            if (TextUtils.isEmpty(metadata)) {
                metadata = video.dateMillis != 0 ? DateUtils.getRelativeTimeSpanString(video.dateMillis,
                        System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString() : "";
                if (!TextUtils.isEmpty(video.views)) {
                    metadata = TextUtils.isEmpty(metadata) ? video.views : metadata + " \u00b7 " + video.views;
                }
            }
            mMetadataTextView.setText(metadata);
            mMetadataTextView.setVisibility(TextUtils.isEmpty(metadata) ? View.GONE : View.VISIBLE);
            mDurationTextView.setText(video.duration);
            mDurationTextView.setVisibility(TextUtils.isEmpty(video.duration) ? View.GONE : View.VISIBLE);
            // Remote Config decides whether the play button shows.
            mPlayButton.setVisibility(RemoteConfig.isShowPlayButtonYoutube() ? View.VISIBLE : View.GONE);

            // Exceptions while setting up the image load are caught so that binding does not fail;
            // the same placeholder shows while loading and when the load fails.
            try {
                int placeholder = AppUtils.getPlaceholderColor(mContext);
                Glide.with(mContext).load(video.thumbUrl).placeholder(placeholder).error(placeholder)
                        .centerCrop().into(mThumbImageView);
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
        }
    }

    /**
     * Each callback receives the row's entity, which is never null, because the holder skips null
     * items.
     */
    public interface YoutubeSearchListener {
        void onSelected(YoutubeSearchEntity video);

        void onContextMenuAction(YoutubeSearchEntity video);
    }
}
