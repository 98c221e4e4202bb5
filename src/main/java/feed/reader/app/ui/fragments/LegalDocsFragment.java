/*
 * Shows the YouTube terms as an alert dialog and stores acceptance through PrefUtils when the
 * positive button is pressed. The acceptance flag is read once as the dialog is built, and it
 * decides the button's label. When acceptance is required, the dialog cannot be cancelled and has
 * no cancel button, so accepting is the only way to close it. Links in the HTML message become
 * tappable in onStart.
 */
package feed.reader.app.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import feed.reader.app.R;
import feed.reader.app.util.PrefUtils;

/**
 * The YouTube terms of service and Google's privacy policy, which the YouTube module is used
 * under. Accepting is remembered; with isAcceptRequired the dialog only closes by accepting.
 */
public class LegalDocsFragment extends DialogFragment {

    private static final String ARG_IS_ACCEPT_REQUIRED = "is_accept_required";

    /**
     * The flag travels in the arguments Bundle, so it survives the fragment being recreated, for
     * example on rotation.
     */
    public static LegalDocsFragment newInstance(boolean isAcceptRequired) {
        LegalDocsFragment fragment = new LegalDocsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_ACCEPT_REQUIRED, isAcceptRequired);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        boolean isAcceptRequired = requireArguments().getBoolean(ARG_IS_ACCEPT_REQUIRED);
        // With cancelable false, neither back nor a tap outside dismisses the dialog.
        setCancelable(!isAcceptRequired);
        boolean isAccepted = PrefUtils.isYoutubeTermsAccepted(requireContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.youtube_terms)
                .setMessage(HtmlCompat.fromHtml(getString(R.string.youtube_terms_message), HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(isAccepted ? android.R.string.ok : R.string.accept,
                        (dialog, which) -> PrefUtils.setAcceptYoutubeTerms(requireContext(), true));
        if (!isAcceptRequired) {
            // A null listener makes cancel simply dismiss without touching the stored acceptance.
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The message view exists only once the dialog is shown, so the lookup happens here and
        // not in onCreateDialog.
        TextView message = getDialog() == null ? null : getDialog().findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
