/*
 * Shows feed entries as list rows, backed by a paged list held in an AsyncPagedListDiffer that
 * supplies every item, count and id. submitList hands each new PagedList to the differ, which
 * diffs it with DIFF_CALLBACK and notifies this adapter of changes. The inner view holder binds
 * each loaded entry: it removes HTML from titles, adds a separator to the feed title, formats the
 * date, tints by unread state, loads the thumbnail with Glide and shows the divider only in the
 * light theme. Null items, from pages not loaded yet, clear the row. Clicks and context-menu
 * requests go to the EntryEventListener as binding positions.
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
import androidx.constraintlayout.widget.ConstraintLayout;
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
import feed.reader.app.util.RemoteConfig;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

import java.util.Objects;

import timber.log.Timber;

/**
 * Paged {@link RecyclerView.Adapter} for {@link EntryEntity}s.
 */

public class EntryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Created with this adapter so diff results arrive as notifyItem calls on it. It relies on the
     * static DIFF_CALLBACK, which is initialised before any instance exists.
     */
    private final AsyncPagedListDiffer<EntryEntity> mDiffer = new AsyncPagedListDiffer<>(
            this, DIFF_CALLBACK);

    private static final DiffUtil.ItemCallback<EntryEntity> DIFF_CALLBACK = new DiffUtil.ItemCallback<EntryEntity>() {
        @Override
        public boolean areItemsTheSame(@NonNull EntryEntity oldItem, @NonNull EntryEntity newItem) {
            // URL is the identity when both entries have one, and the id otherwise. For example,
            // two entries with the same url but different ids still count as the same row.
            if (!TextUtils.isEmpty(oldItem.url) && !TextUtils.isEmpty(newItem.url)) {
                return oldItem.url.equals(newItem.url);
            } else {
                return oldItem.id == newItem.id;
            }
        }

        @Override
        public boolean areContentsTheSame(@NonNull EntryEntity oldItem,
                                          @NonNull EntryEntity newItem) {
            // Every field drawn by bindTo, plus id, url and isOpenInBrowser, must match; otherwise
            // the row is rebound.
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
                // On an exception only id, unread, bookmark and dateMillis are compared, so
                // text-only changes are missed.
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
     * Theme colour for unread titles; colorSecondary is used for read titles and for the
     * description text.
     */
    private final int colorPrimary;
    private final int colorSecondary;
    private final int mLayout;
    private final EntryEventListener mListener;

    public EntryListAdapter(Context context, int layout, EntryEventListener listener) {
        this.mContext = context;
        this.mLayout = layout;
        this.mListener = listener;

        // Both attributes are resolved into one TypedValue, so each value.data is read before the
        // next call overwrites it.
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
        // Returns null for a placeholder position whose page is not loaded; callers must handle
        // that.
        return mDiffer.getItem(position);
    }

    @Override
    public int getItemCount() {
        return mDiffer.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        // The entity id serves as a stable row id when loaded; otherwise the base adapter returns
        // NO_ID.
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
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayout, parent, false);
        return new EntryListAdapter.EntryListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        EntryEntity entry = mDiffer.getItem(pos);
        // Only EntryListViewHolder is created by onCreateViewHolder, so this cast always matches.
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

    private class EntryListViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        ViewGroup mRootView;
        /**
         * Typed as ConstraintLayout, so the layout's thumb_cover view must be one or the
         * assignment fails with a cast error.
         */
        ConstraintLayout mThumbCover;
        ImageView mImageView;
        TextView mTitleTextView;
        TextView mDescriptionTextView;
        TextView mFeedTitleTextView;
        TextView mDateTextView;
        /**
         * Optional: bindTo checks for null, so layouts without a divider view still work.
         */
        View mDividerView;

        EntryListViewHolder(View itemView) {
            super(itemView);

            mRootView = itemView.findViewById(R.id.viewRoot);
            mThumbCover = itemView.findViewById(R.id.thumb_cover);
            mImageView = itemView.findViewById(R.id.imageView);
            mTitleTextView = itemView.findViewById(R.id.titleTextView);
            mDescriptionTextView = itemView.findViewById(R.id.descriptionTextView);
            mFeedTitleTextView = itemView.findViewById(R.id.feedTitleTextView);
            mDateTextView = itemView.findViewById(R.id.dateTextView);
            mDividerView = itemView.findViewById(R.id.divider);

            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // Passes getBindingAdapterPosition, which can be NO_POSITION (-1) while the list
                // is changing; the listener must check for it.
                mListener.onSelected(getBindingAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (mListener != null) {
                // Reports the position only; populating the menu is left to the listener.
                mListener.onContextMenuAction(getBindingAdapterPosition());
            }
        }

        /**
         * Sets every view on each bind, because holders are recycled and would otherwise keep the
         * previous entry's state.
         */
        void bindTo(EntryEntity entry) {
            // Title
            String title = entry.title;
            try {
                if (TextUtils.isEmpty(title)) {
                    // An empty title shows the platform "untitled" string with angle brackets
                    // removed; if parsing throws, the raw title is used.
                    title = mContext.getString(android.R.string.untitled);
                    title = title.replace("<", "").replace(">", "");
                    mTitleTextView.setText(title);
                } else {
                    // text() drops markup and decodes entities: "A &lt;b&gt;" becomes "A <b>".
                    mTitleTextView.setText(Jsoup.parse(title, "", Parser.htmlParser()).text());
                }
            } catch (Exception e) {
                mTitleTextView.setText(title);
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
            }

            // Excerpt
            String excerpt = entry.excerpt;
            // The title always reserves at least four lines, which keeps row heights uniform for
            // short titles.
            mTitleTextView.setMinLines(4);
            mDescriptionTextView.setTextColor(colorSecondary);

            // Feed title
            if (RemoteConfig.isShowFeedTitle() &&
                    !TextUtils.isEmpty(entry.feedTitle) && entry.isHidden == 0) {
                // The feed title is shown only if the remote flag allows it, it is non-empty and
                // isHidden is 0. A separator is placed on the side facing the entry title: "News"
                // gives "News - " left-to-right and " - News" right-to-left.
                String feedTitle = entry.feedTitle;
                mFeedTitleTextView.setVisibility(View.VISIBLE);
                try {
                    feedTitle = Jsoup.parse(
                            feedTitle, "", Parser.htmlParser()
                    ).text();
                    if (AppUtils.isLayoutDirectionRTL(mContext)) {
                        feedTitle = String.format(" - %s", feedTitle);
                    } else {
                        feedTitle = String.format("%s - ", feedTitle);
                    }
                    mFeedTitleTextView.setText(feedTitle);
                } catch (Exception e) {
                    // The fallback always uses the left-to-right form on the unparsed feed title.
                    feedTitle = String.format("%s - ", feedTitle);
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
                // A non-zero dateMillis becomes an abbreviated relative span measured against the
                // current time, with wording that depends on the locale. A zero value means the
                // string date is reformatted by MyDateUtils instead. An empty result or an
                // exception keeps the raw entry.date.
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

            // Only isUnread == 1 is treated as unread.
            if (entry.isUnread == 1) {
                mTitleTextView.setTextColor(colorPrimary);
            } else {
                mTitleTextView.setTextColor(colorSecondary);
            }

            try {
                // With an empty thumbUrl a fixed fallback address is requested, so the placeholder
                // colour still fills the image on error. The cover is shown only for a real URL,
                // and any exception hides it.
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
                mThumbCover.setVisibility(View.GONE);
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
            }

            // The divider keeps its space but is invisible in the dark theme, so row height does
            // not change between themes.
            if (mDividerView != null) {
                if (AppUtils.isDarkTheme(mContext)) {
                    mDividerView.setVisibility(View.INVISIBLE);
                } else {
                    mDividerView.setVisibility(View.VISIBLE);
                }
            }

            // Rebinding replaces the previous listener so the logged entry is the one now shown.
            // It returns false so the long click is not consumed.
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
         * Cancels any pending Glide load so a late image cannot land in the recycled row.
         * Visibility, colours and the description are left for the next bindTo to set.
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
