/*
 * Backs a search box's suggestion list with an in-memory MatrixCursor, since CursorAdapter needs a
 * cursor that has an _id column. The adapter starts with an empty cursor, and updateAdapter builds
 * a new cursor from a list of strings and swaps it in.
 */
package feed.reader.app.ui.adapter.youtube;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;

/**
 * The search box's suggestions: one row (android's simple list item) per suggestion.
 */
public class YoutubeSearchSuggestionAdapter extends CursorAdapter {

    private static final String[] COLUMNS = {"_id", "suggestion"};

    public YoutubeSearchSuggestionAdapter(Context context) {
        super(context, new MatrixCursor(COLUMNS), 0);
    }

    public String getSuggestion(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // Column 1 holds the suggestion text, and column 0 holds the row index used as _id.
        return cursor == null ? null : cursor.getString(1);
    }

    /**
     * Shows these suggestions in place of the previous ones.
     */
    public void updateAdapter(ArrayList<String> suggestions) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (int i = 0; i < suggestions.size(); i++) {
            cursor.addRow(new Object[]{i, suggestions.get(i)});
        }
        // changeCursor also closes the previous cursor.
        changeCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(1));
    }
}
