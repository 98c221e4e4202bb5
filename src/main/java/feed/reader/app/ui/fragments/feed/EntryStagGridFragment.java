package feed.reader.app.ui.fragments.feed;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import feed.reader.app.R;

/**
 * The staggered layout of the entry list: the grid page with its items laid out in staggered
 * columns, one per STAG_COLUMN_WIDTH_DP of screen width.
 */
public class EntryStagGridFragment extends EntryGridFragment {

    private static final int STAG_COLUMN_WIDTH_DP = 160;

    public static EntryStagGridFragment newInstance(Bundle bundle) {
        EntryStagGridFragment frag = new EntryStagGridFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        RecyclerView list = view.findViewById(R.id.entry_grid);
        int columns = Math.max(1, getResources().getConfiguration().screenWidthDp / STAG_COLUMN_WIDTH_DP);
        list.setLayoutManager(new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL));
        super.onViewCreated(view, savedInstanceState);
    }
}
