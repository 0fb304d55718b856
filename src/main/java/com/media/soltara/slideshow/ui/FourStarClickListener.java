/*
 * Gives the five rating icons one shared click handler that passes the tapped view to
 * SaveActivity, so a single activity method can tell which icon was chosen and still reach the
 * other icons and the dialog.
 */
package com.media.soltara.slideshow.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

/**
 * Holds the five rating icons and the dialog. On each click it passes them, together with the
 * clicked view, to SaveActivity.onRateFourStars.
 */
public final class FourStarClickListener implements View.OnClickListener {
   public final SaveActivity activity;
   public final ImageView firstIcon;
   public final ImageView secondIcon;
   public final ImageView thirdIcon;
   public final ImageView fourthIcon;
   public final ImageView fifthIcon;
   public final Dialog dialog;

   /**
    * The fields are final and public, so the references stay fixed after construction and are
    * passed on in the order given here.
    */
   public FourStarClickListener(SaveActivity activity, ImageView firstIcon, ImageView secondIcon, ImageView thirdIcon, ImageView fourthIcon, ImageView fifthIcon, Dialog dialog) {
      super();
      this.activity = activity;
      this.firstIcon = firstIcon;
      this.secondIcon = secondIcon;
      this.thirdIcon = thirdIcon;
      this.fourthIcon = fourthIcon;
      this.fifthIcon = fifthIcon;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      activity.onRateFourStars(firstIcon, secondIcon, thirdIcon, fourthIcon, fifthIcon, dialog, view);
   }
}
