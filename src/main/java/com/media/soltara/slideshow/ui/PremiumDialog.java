/*
 * Wraps an AlertDialog that lists premium items in a vertical RecyclerView, with a caller-supplied
 * positive button and a cancel button that only closes it. The nested Builder collects the title,
 * the items with their click listener, and the positive button, then build creates the dialog in
 * the private constructor; show must be called to display it. Tapping an item calls the listener
 * and dismisses the dialog when that item's dismissOnClick is set.
 */
package com.media.soltara.slideshow.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.List;

import common.PremiumItem;
import common.PremiumItemAdapter;

public class PremiumDialog {
    private AlertDialog dialog;

    private PremiumDialog(Context context, int title, List<PremiumItem> items, PremiumItemAdapter.OnItemClickListener listener, String positiveString, DialogInterface
            .OnClickListener onClickListener) {
        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_premium, null);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context).setTitle(title).setView(view)
                        .setPositiveButton(positiveString, onClickListener)
                        .setNegativeButton(android.R.string.cancel, null);
        dialog = builder.create();
        // The window can be null, so the slide animation is applied only when one exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.DialogSlideAnimation);
        }

        PremiumItemAdapter adapter = new PremiumItemAdapter(items, which -> onItemClicked(listener, items, which));
        RecyclerView rvItems = view.findViewById(R.id.rv_items);
        rvItems.setLayoutManager(new LinearLayoutManager(context));
        rvItems.setAdapter(adapter);
    }

    /**
     * The listener runs before any dismissal, so it sees the dialog still open; which is the
     * adapter position and indexes the same items list.
     */
    private void onItemClicked(PremiumItemAdapter.OnItemClickListener listener, List<PremiumItem> items, int which) {
        listener.onItemClick(which);
        if (items.get(which).dismissOnClick) {
            dialog.dismiss();
        }
    }

    public void show(){
        dialog.show();
    }

    public void dismiss(){
        dialog.dismiss();
    }

    /**
     * Unset fields keep their defaults (title 0, null items, listeners and positive text) and are
     * passed to the constructor as they are.
     */
    public static class Builder {
        private Context context;
        private List<PremiumItem> items;
        private int title;
        private PremiumItemAdapter.OnItemClickListener itemListener;
        private String positiveString;
        private DialogInterface.OnClickListener onClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setItems(List<PremiumItem> items, PremiumItemAdapter.OnItemClickListener listener) {
            this.items = items;
            this.itemListener = listener;
            return this;
        }

        public Builder setTitle(int title) {
            this.title = title;
            return this;
        }


        public PremiumDialog build() {
            return new PremiumDialog(context, title, items, itemListener, positiveString, onClickListener);
        }

        public Builder setPositiveButton(String string, DialogInterface.OnClickListener onClickListener) {
            this.positiveString = string;
            this.onClickListener = onClickListener;
            return this;
        }
    }
}
