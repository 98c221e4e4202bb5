/*
 * Shows a paged list of YouTube video entities in a RecyclerView, one row each with thumbnail,
 * title, optional channel, a metadata line, duration and a play button. submitList hands a
 * PagedList to an AsyncPagedListDiffer, which compares old and new lists with DIFF_CALLBACK and
 * notifies this adapter of the changes. Item count, item lookup and binding all read from that
 * differ. Positions whose data has not loaded yet come back null, and those rows are cleared
 * instead of bound. Clicks and context-menu creation pass the row's adapter position to the
 * optional listener.
 */
package feed.reader.app.ui.adapter.youtube;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import feed.reader.app.BuildConfig;
import feed.reader.app.R;
import feed.reader.app.db.entity.modules.youtube.YoutubeVideoEntity;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.MyDateUtils;
import feed.reader.app.util.RemoteConfig;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

import java.util.Objects;

public class YoutubeKindAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Item identity is the numeric id, so a video whose fields changed is updated in place and not
     * removed and re-inserted.
     */
    private static final DiffUtil.ItemCallback<YoutubeVideoEntity> DIFF_CALLBACK = new DiffUtil.ItemCallback<YoutubeVideoEntity>() {
        @Override
        public boolean areItemsTheSame(@NonNull YoutubeVideoEntity oldItem, @NonNull YoutubeVideoEntity newItem) {
            return oldItem.id == newItem.id;
        }

        @Override
        public boolean areContentsTheSame(@NonNull YoutubeVideoEntity oldItem, @NonNull YoutubeVideoEntity newItem) {
            // Every field a row shows counts as content, so a refreshed title, channel, date,
            // views or thumbnail rebinds the row.
            return oldItem.id == newItem.id && oldItem.kindId == newItem.kindId
                    && Objects.equals(oldItem.title, newItem.title)
                    && Objects.equals(oldItem.channel, newItem.channel)
                    && Objects.equals(oldItem.date, newItem.date)
                    && oldItem.dateMillis == newItem.dateMillis
                    && Objects.equals(oldItem.views, newItem.views)
                    && Objects.equals(oldItem.duration, newItem.duration)
                    && Objects.equals(oldItem.metadata, newItem.metadata)
                    && Objects.equals(oldItem.thumbUrl, newItem.thumbUrl);
        }
    };

    private final Context mContext;
    private final YoutubeKindListener mListener;
    /**
     * The differ owns the current list and, being built with this adapter, sends its change
     * notifications here; the field initializer runs before the constructor body, which is fine
     * because only the adapter reference is needed.
     */
    private final AsyncPagedListDiffer<YoutubeVideoEntity> mDiffer = new AsyncPagedListDiffer<>(this, DIFF_CALLBACK);
    /**
     * Starts true, so the channel name stays hidden until setIsChannel(false) is called; rows
     * already bound keep their state until they are bound again.
     */
    private boolean mIsChannel = true;

    public YoutubeKindAdapter(@NonNull Context context, @Nullable YoutubeKindListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void submitList(PagedList<YoutubeVideoEntity> pagedList) {
        mDiffer.submitList(pagedList);
    }

    public YoutubeVideoEntity getVideo(int position) {
        // Returns null for a position whose page has not loaded; with a PagedList, reading an item
        // also asks the list to load around that position.
        return mDiffer.getItem(position);
    }

    @Override
    public int getItemCount() {
        return mDiffer.getItemCount();
    }

    /**
     * Uses the video id when the item is loaded; an unloaded placeholder falls back to the default
     * id.
     */
    @Override
    public long getItemId(int position) {
        YoutubeVideoEntity video = mDiffer.getItem(position);
        if (video != null) {
            return video.id;
        }
        return super.getItemId(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only one row layout exists, so viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_youtube, parent, false);
        return new YoutubeTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        YoutubeVideoEntity video = mDiffer.getItem(position);
        // The cast holds because onCreateViewHolder only ever creates YoutubeTypeViewHolder.
        YoutubeTypeViewHolder tHolder = (YoutubeTypeViewHolder) holder;
        if (video != null) {
            tHolder.bindTo(video);
        } else {
            tHolder.clear();
        }
    }

    public void setIsChannel(boolean isChannel) {
        mIsChannel = isChannel;
    }

    /**
     * Non-static inner class, so it reads the adapter's mContext, mListener and mIsChannel
     * directly.
     */
    private class YoutubeTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        ImageView mThumbImageView;
        ImageView mPlayButton;
        TextView mDurationTextView;
        TextView mTitleTextView;
        TextView mChannelTextView;
        TextView mMetadataTextView;

        YoutubeTypeViewHolder(View itemView) {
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

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // getBindingAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
                // being removed, and that value is passed on unchanged.
                mListener.onSelected(getBindingAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (mListener != null) {
                // No menu items are added here; the listener is told which position asked for a
                // menu.
                mListener.onContextMenuAction(getBindingAdapterPosition());
            }
        }

        void bindTo(YoutubeVideoEntity video) {
            String title = video.title;
            try {
                // An empty or null title falls back to the platform's untitled string with any
                // angle brackets removed, e.g. a value like "<Untitled>" shows as "Untitled".
                if (TextUtils.isEmpty(title)) {
                    title = mContext.getString(android.R.string.untitled);
                    title = title.replace("<", "").replace(">", "");
                    mTitleTextView.setText(title);
                } else {
                    // Parsing decodes entities and drops tags, e.g. "Tom &amp; Jerry <b>Live</b>"
                    // shows as "Tom & Jerry Live". If parsing throws, the raw title is shown.
                    mTitleTextView.setText(Jsoup.parse(title, "", Parser.htmlParser()).text());
                }
            } catch (Exception e) {
                // Any failure while setting the title falls back to the unprocessed title text.
                mTitleTextView.setText(title);
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
            if (!TextUtils.isEmpty(video.channel)) {
                // A non-empty channel is shown only when mIsChannel is false; an empty channel is
                // always hidden.
                mChannelTextView.setVisibility(mIsChannel ? View.GONE : View.VISIBLE);
                mChannelTextView.setText(video.channel);
            } else mChannelTextView.setVisibility(View.GONE);
            // Starts as the stored date string, which stays in use if the conversions below yield
            // nothing or throw.
            String date = video.date;
            try {
                // A non-zero timestamp is shown as relative time, e.g. a video from two hours ago
                // reads like "2 hr. ago"; a zero timestamp makes the stored string go through
                // MyDateUtils instead, keeping the raw string if that returns empty.
                if (video.dateMillis != 0) {
                    CharSequence prettyTime = DateUtils.getRelativeTimeSpanString(video.dateMillis,
                            System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_ALL);
                    if (!TextUtils.isEmpty(prettyTime)) {
                        date = prettyTime.toString();
                    }
                } else {
                    String parsedDate = MyDateUtils.parseTimestampToString(date);
                    if (!TextUtils.isEmpty(parsedDate)) date = parsedDate;
                }
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
            // Stored metadata wins outright; otherwise the line is built from date and views, e.g.
            // "2 days ago" and "1.2K views" become "2 days ago · 1.2K views", and either alone is
            // used when the other is empty.
            String metadata = video.metadata;
            if (TextUtils.isEmpty(metadata)) {
                if (!TextUtils.isEmpty(date)) metadata = date;
                if (!TextUtils.isEmpty(video.views)) {
                    if (!TextUtils.isEmpty(metadata)) {
                        metadata += String.format(" \u00b7 %s", video.views);
                    } else metadata = video.views;
                }
            }
            if (!TextUtils.isEmpty(metadata)) {
                mMetadataTextView.setText(metadata);
                mMetadataTextView.setVisibility(View.VISIBLE);
            } else mMetadataTextView.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(video.duration)) {
                mDurationTextView.setText(video.duration);
                mDurationTextView.setVisibility(View.VISIBLE);
            } else mDurationTextView.setVisibility(View.GONE);

            // The remote setting is read on every bind, so a changed value shows on rows as they
            // are rebound.
            mPlayButton.setVisibility(RemoteConfig.isShowPlayButtonYoutube() ? View.VISIBLE : View.GONE);

            try {
                // The same colour serves as the placeholder while loading and as the image on
                // error.
                int placeholder = AppUtils.getPlaceholderColor(mContext);
                RequestManager glide = Glide.with(mContext);
                RequestBuilder<Drawable> requestBuilder;
                // An empty thumbnail URL is swapped for a fixed fallback address so load always
                // gets a non-empty string; into() replaces any earlier request on this recycled
                // ImageView.
                String thumbUrl = !TextUtils.isEmpty(video.thumbUrl) ? video.thumbUrl : "https://placeholder.example/feed";
                requestBuilder = glide.load(thumbUrl);
                    requestBuilder.placeholder(placeholder)
                            .error(placeholder).centerCrop()
                            .into(mThumbImageView);
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
        }

        /**
         * Empties the row, so a placeholder shows nothing of the previous video.
         */
        void clear() {
            // Cancels any pending thumbnail load so an image for the previous video cannot arrive
            // after the row was cleared.
            Glide.with(mContext).clear(mThumbImageView);
            mDurationTextView.setVisibility(View.GONE);
            mTitleTextView.setText(null);
            mChannelTextView.setVisibility(View.GONE);
            mMetadataTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Positions given to these callbacks are adapter positions; the caller can pass them to
     * getVideo to get the entity, which may be null for an unloaded row.
     */
    public interface YoutubeKindListener {
        void onSelected(int position);
        void onContextMenuAction(int position);
    }
}
