/*
 * Shows paged search results in a RecyclerView and reports taps by position. A PagedList given to
 * submitList goes to an AsyncPagedListDiffer, which compares it with the current list using
 * DIFF_CALLBACK and sends the row changes to this adapter. Counts, items and ids all come from
 * that differ. A row that has not loaded yet has no item and is cleared rather than bound. The
 * holder turns HTML titles into plain text and can show a feed-title prefix, a relative date, a
 * thumbnail and a title color for read or unread. The two theme colors are resolved once, in the
 * constructor.
 */
package feed.reader.app.ui.adapter.feed;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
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
import feed.reader.app.db.entity.feed.EntrySearchEntity;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.MyDateUtils;
import feed.reader.app.util.RemoteConfig;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

import timber.log.Timber;

public class EntrySearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final DiffUtil.ItemCallback<EntrySearchEntity> DIFF_CALLBACK =
		new DiffUtil.ItemCallback<EntrySearchEntity>() {
			// Identity rule: two items match by url when both have one, and otherwise by id. For
			// example, an old item with a url and a new one with an empty url are compared by id.
			@Override public boolean areItemsTheSame(@NonNull EntrySearchEntity oldItem, @NonNull EntrySearchEntity newItem) {
				if (!TextUtils.isEmpty(oldItem.url) && !TextUtils.isEmpty(newItem.url)) {
					return oldItem.url.equals(newItem.url);
				} else {
					return oldItem.id == newItem.id;
				}
			}

			// Only id, the unread and bookmark flags, dateMillis and url are compared, so a change
			// to the title or thumbnail alone does not count as changed content.
			@Override public boolean areContentsTheSame(@NonNull EntrySearchEntity oldItem, @NonNull EntrySearchEntity newItem) {
				try {
					return oldItem.id == newItem.id
							&& oldItem.isUnread == newItem.isUnread
							&& oldItem.isBookmarked == newItem.isBookmarked
							&& oldItem.dateMillis == newItem.dateMillis
							&& oldItem.url.equals(newItem.url);
				} catch (Exception e) {
					if (BuildConfig.DEBUG) {
						e.printStackTrace();
					}
					// A null oldItem.url makes equals throw, so this repeats the comparison
					// without the url.
					return oldItem.id == newItem.id
							&& oldItem.isUnread == newItem.isUnread
							&& oldItem.isBookmarked == newItem.isBookmarked
							&& oldItem.dateMillis == newItem.dateMillis;
				}
			}
		};
	/**
	 * Compares each submitted PagedList with the current one away from the main thread, then posts
	 * the item updates to this adapter.
	 */
	private final AsyncPagedListDiffer<EntrySearchEntity> mDiffer =
		new AsyncPagedListDiffer<>(this, DIFF_CALLBACK);
	private final Context mContext;
	private final EntryEventListener mListener;
	private final int mLayout;
	private final int colorPrimary;
	private final int colorSecondary;

	/**
	 * The caller supplies the layout resource, so this holder can bind any layout that has the
	 * view ids looked up below.
	 */
	public EntrySearchAdapter(Context context, int layout, EntryEventListener listener) {
		mContext = context;
		mLayout = layout;
		mListener = listener;
		// Resolves both theme text colors once. The single TypedValue can be reused because its
		// data is read right after each resolveAttribute call.
		Resources.Theme theme = context.getTheme();
		TypedValue typedValue = new TypedValue();
		theme.resolveAttribute(R.attr.appTextColorPrimary, typedValue, true);
		colorPrimary = typedValue.data;
		theme.resolveAttribute(R.attr.appTextColorSecondary, typedValue, true);
		colorSecondary = typedValue.data;
	}

	public void submitList(PagedList<EntrySearchEntity> pagedList) {
		mDiffer.submitList(pagedList);
	}

	public EntrySearchEntity getEntry(int position) {
		// Returns null for a placeholder position that has not loaded yet, and asks the paged list
		// to load items around that position.
		return mDiffer.getItem(position);
	}

	@Override public int getItemCount() {
		return mDiffer.getItemCount();
	}

	@Override public long getItemId(int position) {
		// A placeholder has no entity, so it falls back to the base id, RecyclerView.NO_ID.
		EntrySearchEntity entry = mDiffer.getItem(position);
		if (entry != null) {
			return entry.id;
		} else {
			return super.getItemId(position);
		}
	}

	@NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
			.inflate(mLayout, parent, false);
		return new EntryListViewHolder(view);
	}

	@Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// A null item is a placeholder whose page has not loaded yet, and it gets clear instead of
		// bindTo.
		EntrySearchEntity entry = mDiffer.getItem(position);
		EntryListViewHolder tHolder = (EntryListViewHolder) holder;
		if (entry != null) {
			tHolder.bindTo(entry);
		} else {
			tHolder.clear();
		}
	}

	public interface EntryEventListener {
		/**
		 * Receives an adapter position rather than the entry; getEntry turns it into an entry.
		 */
		void onSelected(int position);
	}

	private class EntryListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ViewGroup mRootView;
		ConstraintLayout mThumbCover;
		ImageView mImageView;
		TextView mTitleTextView;
		TextView mFeedTitleTextView;
		TextView mDateTextView;
		View mDividerView;

		EntryListViewHolder(View itemView) {
			super(itemView);
			mRootView = itemView.findViewById(R.id.viewRoot);
			mThumbCover = itemView.findViewById(R.id.thumb_cover);
			mImageView = itemView.findViewById(R.id.imageView);
			mTitleTextView = itemView.findViewById(R.id.titleTextView);
			mFeedTitleTextView = itemView.findViewById(R.id.feedTitleTextView);
			mDateTextView = itemView.findViewById(R.id.dateTextView);
			mDividerView = itemView.findViewById(R.id.divider);
			itemView.setOnClickListener(this);
		}

		@Override public void onClick(View v) {
			if (mListener != null) {
				// The position is passed on unchecked and can be RecyclerView.NO_POSITION (-1)
				// while the list is changing.
				mListener.onSelected(getBindingAdapterPosition());
			}
		}

		void bindTo(EntrySearchEntity entry) {
			String fallbackTitle = entry.title;

			try {
				if (TextUtils.isEmpty(fallbackTitle)) {
					fallbackTitle = mContext.getString(android.R.string.untitled);
					fallbackTitle = fallbackTitle.replace("<", "");
					fallbackTitle = fallbackTitle.replace(">", "");
					mTitleTextView.setText(fallbackTitle);
				} else {
					mTitleTextView.setText(Jsoup.parse(entry.title, "", Parser.htmlParser()).text());
				}
			} catch (Exception e) {
				mTitleTextView.setText(fallbackTitle);
				if (BuildConfig.DEBUG) {
					e.printStackTrace();
				}
			}

			// The feed title shows only when the remote flag is on, a feed title exists and
			// isHidden is 0. It is written as a prefix, e.g. "News &amp; Views" becomes "News &
			// Views - ".
			if (RemoteConfig.isShowFeedTitle()
				&& !TextUtils.isEmpty(entry.feedTitle)
				&& entry.isHidden == 0) {

				String fallbackFeedTitle = entry.feedTitle;
				mFeedTitleTextView.setVisibility(View.VISIBLE);
				try {
					mFeedTitleTextView.setText(
						String.format("%s - ",
							Jsoup.parse(entry.feedTitle, "", Parser.htmlParser()).text()
						)
					);
				} catch (Exception e) {
					mFeedTitleTextView.setText(String.format("%s - ", fallbackFeedTitle));
					if (BuildConfig.DEBUG) {
						e.printStackTrace();
					}
				}
			} else {
				mFeedTitleTextView.setVisibility(View.GONE);
			}

			// As with the title, the raw date stays unless formatting returns non-empty text. A
			// zero dateMillis leads to parsing the date string instead of a relative time.
			String fallbackDate = entry.date;
			try {
				if (entry.dateMillis != 0) {
					CharSequence sequence = DateUtils.getRelativeTimeSpanString(
						entry.dateMillis,
						System.currentTimeMillis(),
						DateUtils.SECOND_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_ALL
					);
					if (!TextUtils.isEmpty(sequence)) {
						fallbackDate = sequence.toString();
					}
				} else {
					String sequence = MyDateUtils.parseTimestampToString(entry.date);
					if (!TextUtils.isEmpty(sequence)) {
						fallbackDate = sequence;
					}
				}
			} catch (Exception e) {
				if (BuildConfig.DEBUG) {
					e.printStackTrace();
				}
			}
			mDateTextView.setText(fallbackDate);

			// Only an isUnread value of exactly 1 counts as unread; 0 or any other value gets the
			// secondary color.
			if (entry.isUnread == 1) {
				mTitleTextView.setTextColor(colorPrimary);
			} else {
				mTitleTextView.setTextColor(colorSecondary);
			}

			// An empty thumbUrl loads a fixed URL but hides the cover, and an exception here also
			// hides it.
			try {
				int placeholderColor = AppUtils.getPlaceholderColor(mContext);
				Glide.with(mContext)
					.load((!TextUtils.isEmpty(entry.thumbUrl)) ? entry.thumbUrl : "https://app.example/feed")
					.placeholder(placeholderColor)
					.error(placeholderColor)
					.into(mImageView);
				if (TextUtils.isEmpty(entry.thumbUrl)) {
					mThumbCover.setVisibility(View.GONE);
				} else {
					mThumbCover.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				mThumbCover.setVisibility(View.GONE);
				if (BuildConfig.DEBUG) {
					e.printStackTrace();
				}
			}

			// INVISIBLE, unlike GONE, keeps the divider's space, so rows are the same height in
			// both themes.
			if (AppUtils.isDarkTheme(mContext)) {
				mDividerView.setVisibility(View.INVISIBLE);
			} else {
				mDividerView.setVisibility(View.VISIBLE);
			}

			// A new listener is set on each bind so that it captures this row's entry. Returning
			// false leaves the long press unconsumed.
			mRootView.setOnLongClickListener(view -> {
				if (BuildConfig.DEBUG) {
					Timber.d("entryId= %s \n", entry.id);
					Timber.d("feedId= %s | feedTitle= %s \n", entry.feedId, entry.feedTitle);
					Timber.d("title= %s \n", entry.title);
					Timber.d("date= %s | date_millis= %s \n", entry.date, entry.dateMillis);
					Timber.d("link= %s \n", entry.url);
					Timber.d("---------------------------------------------------------\n");

				}
				return false;
			});
		}

		/**
		 * Only invalidates three views to force a redraw; the feed title, title color and
		 * thumbnail cover keep their last state.
		 */
		void clear() {
			mImageView.invalidate();
			mTitleTextView.invalidate();
			mDateTextView.invalidate();
		}
	}
}
