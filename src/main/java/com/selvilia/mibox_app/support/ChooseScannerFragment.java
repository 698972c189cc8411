/*
 * Shows a titled list dialog built from arguments that newInstance stores, so the title and items
 * survive the fragment being recreated. A tap reports the item's index to the hosting activity.
 */
package com.selvilia.mibox_app.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Lets the user pick one of several scanners; the chosen position goes back to the activity.
 */
public class ChooseScannerFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_ITEMS = "items";

    public interface ChooserFragmentInterface {
        void onChooserFragmentResult(int result);
    }

    public static ChooseScannerFragment newInstance(String title, CharSequence[] items) {
        ChooseScannerFragment fragment = new ChooseScannerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        // Items go in the arguments Bundle, which the system restores when it recreates the
        // fragment; plain fields would be lost.
        args.putCharSequenceArray(ARG_ITEMS, items);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rebuilds the dialog from the saved arguments each time the fragment creates it; tapping
        // an item also dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setItems(getArguments().getCharSequenceArray(ARG_ITEMS), new DialogInterface.OnClickListener() {
                    // which is the zero-based position in items; the host activity must implement
                    // ChooserFragmentInterface, or the cast throws ClassCastException.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ChooserFragmentInterface) getActivity()).onChooserFragmentResult(which);
                    }
                })
                .create();
    }
}
