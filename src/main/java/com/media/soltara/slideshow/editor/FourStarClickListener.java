/*
 * Forwards a tap on any of the five rating images to SaveVideoActivity.applyFourStarRating,
 * together with all five images and the dialog, so one activity method handles every star.
 */
package com.media.soltara.slideshow.editor;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

/**
 * One click handler shared by the five rating images in the dialog.
 */
public final class FourStarClickListener implements View.OnClickListener {

    public final SaveVideoActivity activity;

    public final Dialog dialog;

    public final ImageView firstOption;

    public final ImageView secondOption;

    public final ImageView thirdOption;

    public final ImageView fourthOption;

    public final ImageView fifthOption;

    /**
     * The images are stored in the order given and passed on in that same order, so this argument
     * order decides which image the activity treats as first through fifth.
     */
    public FourStarClickListener(SaveVideoActivity saveVideoActivity, ImageView imageViewOne, ImageView imageViewTwo, ImageView imageViewThree, ImageView imageViewFour, ImageView imageViewFive, Dialog dialog) {
        this.activity = saveVideoActivity;
        this.firstOption = imageViewOne;
        this.secondOption = imageViewTwo;
        this.thirdOption = imageViewThree;
        this.fourthOption = imageViewFour;
        this.fifthOption = imageViewFive;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Every image triggers the same call with all five views and the dialog. Only the tapped
        // view argument differs between them.
        activity.applyFourStarRating(firstOption,secondOption,thirdOption,fourthOption,fifthOption,dialog,view);
    }
}
