/*
 * Shows a plain list of related feed entries in a RecyclerView and reports which one the user
 * taps. The caller hands over a list with submitList, and getItemCount and onBindViewHolder read
 * that same list. Each row inflates the related-entry layout, and its holder fills in a plain-text
 * title, a relative or parsed date and a thumbnail. A tap looks up the entry at the row's current
 * position and passes it to the listener. clearList empties the shared list and drops it, which
 * brings the count to zero.
 */
package feed.reader.app.ui.adapter.feed;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import feed.reader.app.BuildConfig;
import feed.reader.app.R;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.MyDateUtils;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

public class EntryListRelatedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final Context mContext;
	private final RelatedEntryEventListener mListener;
	/**
	 * Holds the very list object passed to submitList, not a copy; it is null before the first
	 * submit and after clearList.
	 */
	private List<EntryEntity> mEntryList;

	public EntryListRelatedAdapter(Context context, RelatedEntryEventListener listener) {
		mContext = context;
		mListener = listener;
	}

	/**
	 * Only replaces the reference; no change notification is sent here.
	 */
	public void submitList(List<EntryEntity> entryList) {
		mEntryList = entryList;
	}

	/**
	 * Empties the same list object that was submitted, so a caller still holding it also sees it
	 * empty, then drops the reference so getItemCount returns 0.
	 */
	public void clearList() {
		if (mEntryList != null) {
			mEntryList.clear();
			mEntryList = null;
		}
	}

	@Override public int getItemCount() {
		// A null list and an empty list both give 0, for example before any submitList call.
		return mEntryList != null && !mEntryList.isEmpty() ? mEntryList.size() : 0;
	}

	@NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.list_item_entry_related, parent, false);
		return new RelatedEntryListViewHolder(view);
	}

	@Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// A null element is allowed and leads to clear instead of bindTo.
		EntryEntity entity = mEntryList.get(position);
		RelatedEntryListViewHolder tHolder = (RelatedEntryListViewHolder) holder;
		if (entity != null) {
			tHolder.bindTo(entity);
		} else {
			tHolder.clear();
		}
	}

	public interface RelatedEntryEventListener {
		void onSelected(EntryEntity entry);
	}

	/**
	 * Looks up one row's views once, when the holder is created, and makes the whole row
	 * clickable.
	 */
	private class RelatedEntryListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ConstraintLayout mThumbCover;
		ImageView mImageView;
		TextView mTitleTextView;
		TextView mDateTextView;

		RelatedEntryListViewHolder(View itemView) {
			super(itemView);
			mThumbCover = itemView.findViewById(R.id.thumb_cover);
			mImageView = itemView.findViewById(R.id.imageView);
			mTitleTextView = itemView.findViewById(R.id.titleTextView);
			mDateTextView = itemView.findViewById(R.id.dateTextView);
			itemView.setOnClickListener(this);
		}

		@Override public void onClick(View v) {
			// The entry is looked up at click time, so the listener gets the item now at this
			// holder's position. A tap while the list is changing has no position and is dropped.
			int position = getBindingAdapterPosition();
			if (mListener != null && mEntryList != null && position != RecyclerView.NO_POSITION) {
				mListener.onSelected(mEntryList.get(position));
			}
		}

		void bindTo(EntryEntity entry) {
			String fallbackTitle = entry.title;

			try {
				// An empty title uses the platform "untitled" string with angle brackets removed.
				// Other titles are parsed as HTML so tags and entities show as plain text, e.g. "A
				// &amp; B" shows as "A & B".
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

			// The raw date string is the default; a formatted value replaces it only when
			// formatting returns non-empty text, and an exception keeps the raw string.
			String fallbackDate = entry.date;
			try {
				// A non-zero dateMillis is shown relative to now with second resolution and
				// abbreviated units, so an entry from 90 seconds ago reads as one minute ago. A
				// zero value falls back to parsing the date string instead.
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

			try {
				int placeholderColor = AppUtils.getPlaceholderColor(mContext);
				// Glide loads the thumbnail, or a fixed URL when thumbUrl is empty, and shows the
				// placeholder color both while loading and on error.
				Glide.with(mContext)
					.load((!TextUtils.isEmpty(entry.thumbUrl)) ? entry.thumbUrl : "https://app.example/feed")
					.placeholder(placeholderColor)
					.error(placeholderColor)
					.into(mImageView);
				// Entries without a thumbnail get their image cover hidden, so the fixed-URL load
				// is not shown. Any exception in this block also hides the cover.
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
		}

		/**
		 * Only invalidates the views to force a redraw; it sets no text or image, so the views
		 * keep whatever this holder showed last.
		 */
		void clear() {
			mImageView.invalidate();
			mTitleTextView.invalidate();
			mDateTextView.invalidate();
		}
	}
}
