package feed.reader.app.ui.fragments;

import androidx.fragment.app.Fragment;

/**
 * The empty page shown when there is nothing to show.
 */
public class DummyFragment extends Fragment {
}
