/*
 * Shows feed entries in a RecyclerView, backed by a paged list held in an AsyncPagedListDiffer
 * that is the only source of items. submitList hands each new PagedList to the differ, which diffs
 * it against the current list using DIFF_CALLBACK and then notifies this adapter; item count, ids
 * and binding all read back from the differ. Rows are bound by the inner view holder, which
 * removes HTML from titles, formats the date relative to now, tints the title by unread state and
 * loads the thumbnail with Glide. Positions whose page has not loaded come back as null, and their
 * rows are cleared. Clicks and context-menu requests reach the EntryEventListener as binding
 * positions.
 */
package feed.reader.app.ui.adapter.feed;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.paging.AsyncPagedListDiffer;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import feed.reader.app.BuildConfig;
import feed.reader.app.R;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.MyDateUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

import timber.log.Timber;

public class EntryGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The differ is given this adapter so it can dispatch notifyItem events to it. DIFF_CALLBACK
     * below is static, so it is already initialised by the time this instance field is assigned.
     */
    private final AsyncPagedListDiffer<EntryEntity> mDiffer = new AsyncPagedListDiffer<>(
            this, DIFF_CALLBACK);

    /**
     * areItemsTheSame decides whether two entries are the same row, which lets moves and updates
     * be animated in place. areContentsTheSame then decides whether that row must be rebound.
     */
    private static final DiffUtil.ItemCallback<EntryEntity> DIFF_CALLBACK = new DiffUtil.ItemCallback<EntryEntity>() {
        @Override
        public boolean areItemsTheSame(@NonNull EntryEntity oldItem, @NonNull EntryEntity newItem) {
            // Entries are matched by URL only when both have one, and by id otherwise. For
            // example, an old url "a" against a new empty url compares the ids.
            if (!TextUtils.isEmpty(oldItem.url) && !TextUtils.isEmpty(newItem.url)) {
                return oldItem.url.equals(newItem.url);
            } else {
                return oldItem.id == newItem.id;
            }
        }

        @Override
        public boolean areContentsTheSame(@NonNull EntryEntity oldItem,
                                          @NonNull EntryEntity newItem) {
            try {
                // Text fields are compared null-safely, so a null on either side is a change.
                return oldItem.id == newItem.id &&
                        Objects.equals(oldItem.title, newItem.title) &&
                        oldItem.isUnread == newItem.isUnread &&
                        oldItem.isBookmarked == newItem.isBookmarked &&
                        oldItem.dateMillis == newItem.dateMillis &&
                        Objects.equals(oldItem.thumbUrl, newItem.thumbUrl) &&
                        Objects.equals(oldItem.url, newItem.url) &&
                        Objects.equals(oldItem.feedTitle, newItem.feedTitle) &&
                        oldItem.isOpenInBrowser == newItem.isOpenInBrowser;
            } catch (Exception e) {
                // If the full comparison throws, only the primitive fields decide. A changed title
                // or thumbnail then goes unnoticed until one of those fields also changes.
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
                // Fall back to comparing the non-nullable fields only
                return  (
                        oldItem.id == newItem.id && oldItem.isUnread == newItem.isUnread &&
                        oldItem.isBookmarked == newItem.isBookmarked &&
                        oldItem.dateMillis == newItem.dateMillis
                );
            }
        }
    };

    private final Context mContext;
    /**
     * Text colour for unread titles, resolved once from the theme in the constructor;
     * colorSecondary is used for read titles.
     */
    private final int colorPrimary;
    private final int colorSecondary;
    /**
     * Layout resource inflated for every row; it must contain each view id the holder looks up.
     */
    private final int mLayout;
    private final EntryEventListener mListener;

    public EntryGridAdapter(Context context, int layout, EntryEventListener listener) {
        this.mContext = context;
        this.mLayout = layout;
        this.mListener = listener;

        // The same TypedValue is reused, so each colour is copied out of value.data before the
        // next resolveAttribute overwrites it. Because the colours are read only here, a theme
        // change needs a new adapter.
        Resources.Theme theme = context.getTheme();
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.appTextColorPrimary, value, true);
        colorPrimary = value.data;
        theme.resolveAttribute(R.attr.appTextColorSecondary, value, true);
        colorSecondary = value.data;
    }

    /**
     * Submits a new list to be diffed, and displayed.
     *
     * If a list is already being displayed, a diff will be computed on a background thread, which
     * will dispatch Adapter.notifyItem events on the main thread.
     *
     * @param pagedList The new list to be displayed.
     */
    public void submitList(PagedList<EntryEntity> pagedList) {
        mDiffer.submitList(pagedList);
    }

    /**
     * Returns the entry associated with the specified position in the list.
     *
     * @param position Position of the item whose id is requested
     */
    public EntryEntity getEntry(int position) {
        // The result can be null when the position belongs to a page that has not loaded yet. The
        // differ also uses this call to trigger loading around the position.
        return mDiffer.getItem(position);
    }

    @Override
    public int getItemCount() {
        return mDiffer.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        // A loaded entry uses its database id as the row id. An unloaded position falls back to
        // the base adapter, which returns NO_ID.
        EntryEntity entryEntity = mDiffer.getItem(position);
        if (entryEntity != null) {
            return entryEntity.id;
        } else {
            return super.getItemId(position);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view is inflated against the parent so it gets the parent's layout params, but it is
        // not attached, because RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayout, parent, false);
        return new EntryGridAdapter.EntryListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        EntryEntity entry = mDiffer.getItem(pos);
        // The cast holds because onCreateViewHolder only ever creates EntryListViewHolder.
        EntryListViewHolder entryHolder = (EntryListViewHolder) holder;
        if (entry != null) {
            entryHolder.bindTo(entry);
        } else {
            // If the item is null we can just clear the object
            entryHolder.clear();
        }
    }

    public interface EntryEventListener {
        void onSelected(int position);
        void onContextMenuAction(int position);
    }

    /**
     * Holds the row views found once at creation and forwards user actions to mListener. It also
     * reads mContext and the two colours from the enclosing adapter.
     */
    private class EntryListViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        ViewGroup mRootView;
        ViewGroup mThumbCover;
        ImageView mImageView;
        TextView mTitleTextView;
        TextView mFeedTitleTextView;
        TextView mDateTextView;

        EntryListViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once per holder and reused across every bind of a recycled row.
            mRootView = itemView.findViewById(R.id.viewRoot);
            mThumbCover = itemView.findViewById(R.id.thumb_cover);
            mImageView = itemView.findViewById(R.id.imageView);
            mTitleTextView = itemView.findViewById(R.id.titleTextView);
            mFeedTitleTextView = itemView.findViewById(R.id.feedTitleTextView);
            mDateTextView = itemView.findViewById(R.id.dateTextView);

            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The position may be RecyclerView.NO_POSITION (-1) while the adapter is updating
                // or the row has been removed; it is passed on unchanged.
                mListener.onSelected(getBindingAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (mListener != null) {
                // Only signals the listener with the position; no menu items are added here.
                mListener.onContextMenuAction(getBindingAdapterPosition());
            }
        }

        /**
         * Fills every view from the entry, and must set each view on every branch, since a
         * recycled holder still shows the previous entry's values.
         */
        void bindTo(EntryEntity entry) {
            // Title
            String title = entry.title;
            try {
                if (TextUtils.isEmpty(title)) {
                    // An empty or null title shows the platform "untitled" string with any angle
                    // brackets removed.
                    title = mContext.getString(android.R.string.untitled);
                    title = title.replace("<", "").replace(">", "");
                    mTitleTextView.setText(title);
                } else {
                    // Parsing as HTML and taking text() strips tags, decodes entities and
                    // collapses whitespace: "Tom &amp; <b>Jerry</b>" becomes "Tom & Jerry".
                    mTitleTextView.setText(Jsoup.parse(title, "", Parser.htmlParser()).text());
                }
            } catch (Exception e) {
                // If parsing throws, the raw title, markup included, is shown instead.
                mTitleTextView.setText(title);
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
            }

            // Feed title
            if (RemoteConfig.isShowFeedTitle() &&
                    !TextUtils.isEmpty(entry.feedTitle) && entry.isHidden == 0) {
                // The feed title is shown only when the remote flag is on, the feed title is
                // non-empty and isHidden is 0; otherwise the view is GONE.
                String feedTitle = entry.feedTitle;
                mFeedTitleTextView.setVisibility(View.VISIBLE);
                try {
                    feedTitle = Jsoup.parse(
                            feedTitle, "", Parser.htmlParser()
                    ).text();
                    mFeedTitleTextView.setText(feedTitle);
                } catch (Exception e) {
                    mFeedTitleTextView.setText(feedTitle);
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            } else {
                mFeedTitleTextView.setVisibility(View.GONE);
            }

            // Feed title
            if (RemoteConfig.isShowFeedTitle() && !TextUtils.isEmpty(entry.feedTitle) && entry.isHidden == 0) {
                // This block re-evaluates the same condition, and the text it sets replaces the
                // one set above. In the "layout_type_large" layout a separator is added on the
                // side facing the entry title: "News" becomes "News - " left-to-right and " -
                // News" right-to-left.
                String feedTitle = entry.feedTitle;
                mFeedTitleTextView.setVisibility(View.VISIBLE);
                try {
                    feedTitle = Jsoup.parse(
                            feedTitle, "", Parser.htmlParser()
                    ).text();
                    String layoutType = PrefUtils.getLayoutType(mContext);
                    if (Objects.equals("layout_type_large", layoutType)) {
                        if (AppUtils.isLayoutDirectionRTL(mContext)) {
                            feedTitle = String.format(" - %s", feedTitle);
                        } else {
                            feedTitle = String.format("%s - ", feedTitle);
                        }
                    }
                    mFeedTitleTextView.setText(feedTitle);
                } catch (Exception e) {
                    // The fallback appends the separator in its left-to-right form whatever the
                    // layout direction, and uses the unparsed feed title.
                    String layoutType = PrefUtils.getLayoutType(mContext);
                    if (Objects.equals("layout_type_large", layoutType)) {
                        feedTitle = String.format("%s - ", feedTitle);
                    }
                    mFeedTitleTextView.setText(feedTitle);
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            } else {
                mFeedTitleTextView.setVisibility(View.GONE);
            }

            // Date
            String date = entry.date;
            try {
                // A non-zero dateMillis gives a relative, abbreviated span at one-second
                // granularity, whose wording depends on the locale. Zero means no parsed time, so
                // the date string is reformatted through MyDateUtils instead. An empty result, or
                // any exception, leaves the raw entry.date text.
                if (entry.dateMillis != 0) {
                    CharSequence prettyTime = DateUtils.getRelativeTimeSpanString(
                            entry.dateMillis,
                            System.currentTimeMillis(),
                            DateUtils.SECOND_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE
                    );
                    if (!TextUtils.isEmpty(prettyTime)) {
                        date = prettyTime.toString();
                    }
                } else {
                    String formatDate = MyDateUtils.parseTimestampToString(date);
                    if (!TextUtils.isEmpty(formatDate)) {
                        date = formatDate;
                    }
                }
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
            }
            mDateTextView.setText(date);

            // Only the value 1 counts as unread; any other value gets the secondary colour.
            if (entry.isUnread == 1) {
                mTitleTextView.setTextColor(colorPrimary);
            } else {
                mTitleTextView.setTextColor(colorSecondary);
            }

            try {
                // Glide ties the request to mContext. With no thumbUrl a fixed fallback address is
                // requested instead, and the placeholder colour fills the image while loading and
                // on error. The cover container is shown only when a real thumbnail URL exists.
                int placeHolderColor = AppUtils.getPlaceholderColor(mContext);
                // Load entry image
                Glide.with(mContext)
                        .load(!TextUtils.isEmpty(entry.thumbUrl) ? entry.thumbUrl :
                                "https://news.example/feed")
                        .placeholder(placeHolderColor)
                        .error(placeHolderColor)
                        .into(mImageView);
                // Show cover container if image url is not empty
                if (!TextUtils.isEmpty(entry.thumbUrl)) {
                    mThumbCover.setVisibility(View.VISIBLE);
                } else {
                    // Hide cover container
                    mThumbCover.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Any failure while preparing the image hides the cover, so the row never shows an
                // empty frame.
                mThumbCover.setVisibility(View.GONE);
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
            }

            // The listener is set again on each bind so the lambda captures the current entry.
            // Returning false leaves the long click unconsumed, so other long-click handling still
            // runs.
            mRootView.setOnLongClickListener(view -> {
                if (BuildConfig.DEBUG) {
                    Timber.d("entryId= %s \n", entry.id);
                    Timber.d("feedId= %s | feedTitle= %s \n", entry.feedId, entry.feedTitle);
                    Timber.d("title= %s \n", entry.title);
                    Timber.d("date= %s | date_millis= %s \n",
                            entry.date, entry.dateMillis);
                    Timber.d("thumbUrl= %s \n", entry.thumbUrl);
                    Timber.d("link= %s \n", entry.url);
                    Timber.d("---------------------------------------------------------\n");
                }
                return false;
            });
        }

        /**
         * Glide.clear cancels a pending load into mImageView, so a late thumbnail from the old
         * entry cannot appear. Visibility and colours are left as they were and are set again by
         * the next bindTo.
         */
        void clear() {
            // Empties the row, so a placeholder shows nothing of the previous entry.
            Glide.with(mContext).clear(mImageView);
            mTitleTextView.setText(null);
            mFeedTitleTextView.setText(null);
            mDateTextView.setText(null);
            mRootView.setOnLongClickListener(null);
        }
    }
}
