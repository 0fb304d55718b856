/*
 * Binds saved drafts to list rows, showing a thumbnail loaded with Glide, the creation time and
 * the duration. The adapter has a normal mode and a selection mode. While any draft is selected,
 * rows show a checkbox in place of the delete button, and taps toggle selection instead of opening
 * the draft. Selection is kept both in each Draft.selected flag and in selectedItems, and the
 * methods that change one also change the other. Positions 1, 6, 11 and so on use an ad layout
 * whose holder extends the draft holder. User actions go out through DraftActionListener as
 * adapter positions.
 */
package app.media;

import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bsoft.core.AdManager;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.util.MediaUtils;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.DraftViewHolder> {
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_AD = 1;

    private Context context;
    private List<Draft> items;
    /**
     * Mirrors the drafts whose selected flag is true; its size alone decides whether the list is
     * in selection mode.
     */
    private List<Draft> selectedItems = new ArrayList<>();
    private DraftActionListener listener;
    /**
     * Thumbnails are requested at 300 by 300 and center-cropped.
     */
    private com.bumptech.glide.request.RequestOptions requestOptions;
    /**
     * Day/month and time to the second with no year; Locale.US fixes the digit and separator
     * characters whatever the device locale.
     */
    private final SimpleDateFormat dateFormat;

    public interface DraftActionListener {
        void onOpenItem(int position);

        void onDeleteItem(int position);

        void onSelectionChanged(int position);
    }

    public DraftAdapter(Context context, List<Draft> items, DraftActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.requestOptions = new com.bumptech.glide.request.RequestOptions().override(300, 300).centerCrop();
        dateFormat = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.US);
        // The ad list is fetched once, when the adapter is built.
        nativeAds = AdManager.getInstance().getNativeAds();
    }

    /**
     * Sets every flag and fills selectedItems with all drafts, so getSelectedCount equals
     * getItemCount afterwards.
     */
    public void selectAll() {
        selectedItems.clear();
        selectedItems.addAll(items);
        for (Draft draft : items) {
            draft.selected = true;
        }
    }

    /**
     * Any value above 0 means selection mode for binding and clicks.
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }

    @androidx.annotation.NonNull
    @Override
    public DraftViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_AD ) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_draft_ads, parent, false);
            return new AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_draft, parent, false);
            return new DraftViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull DraftViewHolder holder, int position) {
        // Ads are cycled by position modulo the ad count; with 3 ads, position 6 gets ad 0 and
        // position 11 gets ad 2.
        if (MyApplication.adsEnabled && getItemViewType(position) == TYPE_AD) {
            if (!nativeAds.isEmpty()) {
                populateAdView(nativeAds.get(position % nativeAds.size()), ((AdViewHolder) holder).adView);
            }
        }
        // Ad rows also fall through to here, because AdViewHolder inherits the draft fields.
        Draft draft = items.get(position);

        holder.titleText.setText(dateFormat.format(draft.createdAt));
        holder.durationText.setText(MediaUtils.formatDuration(draft.duration));

        Glide.with(context)
                .load(draft.imagePreview)
                .apply(requestOptions)
                .into(holder.thumbnail);

        // In selection mode the checkbox replaces the delete button and reflects the draft's flag;
        // otherwise the checkbox is hidden.
        if (getSelectedCount() > 0) {
            holder.deleteButton.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(draft.selected);
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        }
        // The listeners read getAdapterPosition at click time rather than capturing position, so a
        // row that has moved reports where it is now.
        holder.itemView.setOnClickListener(view -> onItemClick(holder, view));

        holder.deleteButton.setOnClickListener(view -> onDeleteClick(holder, view));

        holder.itemView.setOnLongClickListener(view -> onItemLongClick(holder, view));
    }

    private void onItemClick(DraftViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        // A tap only opens a draft when nothing is selected; otherwise it extends or shrinks the
        // selection.
        if (getSelectedCount() > 0) {
            toggleSelection(holder, position);
            listener.onSelectionChanged(position);
        } else {
            listener.onOpenItem(position);
        }
    }

    private void onDeleteClick(DraftViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        listener.onDeleteItem(position);
    }

    private boolean onItemLongClick(DraftViewHolder holder, View view) {
        // A long press toggles selection whatever the mode, so it is how the first draft gets
        // selected.
        toggleSelection(holder, holder.getAdapterPosition());
        listener.onSelectionChanged(holder.getAdapterPosition());
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // Consumed, so the finger-up does not also fire the row click.
        return true;
    }

    /**
     * Keeps the flag and the list in step, then refreshes every row when this row's checkbox was
     * hidden (entering selection mode) or when the count drops to 0 (leaving it), because the
     * delete-or-checkbox choice is made per row at bind time.
     */
    private void toggleSelection(DraftViewHolder holder, int position) {
        Draft draft = items.get(position);
        if (draft.selected) {
            selectedItems.remove(draft);
            draft.selected = false;
        } else {
            draft.selected = true;
            selectedItems.add(draft);
        }
        holder.checkBox.setChecked(draft.selected);
        if (holder.checkBox.getVisibility() != View.VISIBLE) {
            notifyDataSetChanged();
        }
        if(getSelectedCount()==0) notifyDataSetChanged();
    }

    public List<Draft> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions where the remainder after dividing by 5 is 1 are ads: 1, 6, 11 and so on.
        return (position % 5 == 1) ? TYPE_AD : TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Clears both stores without refreshing rows.
     */
    public void clearSelection() {
        selectedItems.clear();
        for (Draft draft : items) {
            draft.selected = false;
        }
    }

    class DraftViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView durationText;
        CheckBox checkBox;
        TextView titleText;
        View deleteButton;

        DraftViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.video_thumbnail);
            durationText = itemView.findViewById(R.id.video_duration);
            titleText = itemView.findViewById(R.id.draft_title);
            deleteButton = itemView.findViewById(R.id.btn_delete);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }


    private List<com.google.android.gms.ads.formats.UnifiedNativeAd> nativeAds;

    /**
     * Inherits the draft views, so item_draft_ads is bound through the same fields as a normal
     * row.
     */
    class AdViewHolder extends DraftViewHolder {
        UnifiedNativeAdView adView;

        AdViewHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.ad_view);
        }
    }

    /**
     * Registers the ad's child views with the ad view, fills in the headline and call to action,
     * and shows or clears the icon.
     */
    private void populateAdView(com.google.android.gms.ads.formats.UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        adView.setVisibility(View.VISIBLE);

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView)adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button)adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        com.google.android.gms.ads.formats.NativeAd.Image icon = nativeAd.getIcon();
        if (icon != null) {
            ((ImageView)adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        } else {
            ((ImageView)adView.getIconView()).setImageBitmap(null);
        }
        // Star rating and advertiser are never shown together: a rating hides the advertiser, and
        // the advertiser shows only when there is no rating and it is not null.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.GONE);
            } else {
                ((TextView)adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            ((RatingBar)adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            adView.getAdvertiserView().setVisibility(View.GONE);
        }
        // Done last, after every asset view has been registered and filled.
        adView.setNativeAd(nativeAd);
    }
}
