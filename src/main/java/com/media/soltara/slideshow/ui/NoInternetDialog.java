/*
 * Shows a bottom sheet telling the user there is no internet connection, and its OK button
 * dismisses the sheet.
 */
package com.media.soltara.slideshow.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.slideshow.likee.videomaker.shortvideo.like.R;

public class NoInternetDialog extends BottomSheetDialogFragment {

    public static NoInternetDialog newInstance() {
        return new NoInternetDialog();
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        // The view is inflated with no parent because setContentView on the dialog places it in
        // the sheet afterwards.
        View contentView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_no_internet_connection, null);
        TextView textMessage = contentView.findViewById(R.id.text_message);
        // Joins the two message strings with a period and a space, so parts A and B read as "A.
        // B".
        textMessage.setText(getString(R.string.no_internet_connection) + ". "
                + getString(R.string.msg_no_internet_connection_2));
        contentView.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            dialog.dismiss();

        });
        dialog.setContentView(contentView);
    }
}
