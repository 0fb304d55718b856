/*
 * Runs a photo editor with two layers: an ImageView that shows the picture and a StickerView above
 * it that holds drawable and text stickers. The first global layout starts a background decode of
 * the input file into sourceBitmap, which is shown and written to BitmapCache as the first undo
 * snapshot. Each image tool is opened over the editor with a bitmap drawn from the ImageView, and
 * its result callback saves the current view to the same cache key before showing the new bitmap,
 * so undo steps back one change. Sticker taps set selectedSticker, and the move, rotate, zoom,
 * alpha and text callbacks change that sticker's matrix or text settings and then redraw the
 * StickerView. Sticker edit, alpha, tool and text options panels sit on the child back stack, and
 * handleBackPress closes them in order before closing the editor.
 */
package app.media;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soltara.editimage.activity.EditImageActivity;
import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.soltara.filter.FilterFragment;
import com.xiaopo.flying.sticker.BitmapStickerIcon;
import com.xiaopo.flying.sticker.DeleteIconEvent;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.FlipHorizontallyEvent;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;
import com.xiaopo.flying.sticker.ZoomIconEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The main image editing fragment that handles sticker, text, filter, and adjustment features.
 */
public class ImageEditorFragment extends ImageEditorBaseFragment
        implements View.OnClickListener,
        FilterFragment.FilterListener,
        OverlayFragment.OverlayListener,
        ImageEffectFragment.Listener,
        ImageAdjustFragment.ImageReadyListener,
        ImageToolFragment.Listener,
        EditPanel.Listener,
        StickerEditFragment.Listener,
        EditorListener,
        TextEditIconEvent.Listener {

    /**
     * Passed to requestPermissions in updateStickerIcons so the permission result can be told
     * apart from other requests.
     */
    private static final int PERMISSION_REQUEST_CODE = 110;
    /** Tag and back-stack name of the text options panel. */
    public static final String TEXT_OPTIONS_TAG = "ImageEditorFragment";

    /**
     * These four views are looked up once in findViews, which must run before setupListeners
     * because that method attaches listeners to imageView and stickerView.
     */
    private ImageView imageView;
    private LinearLayout bottomBar;
    private View loadingView;
    private StickerView stickerView;

    /**
     * Read from the fragment arguments in onViewReady and handed to SaveImageTask when the user
     * saves.
     */
    private String outputFolder;

    /**
     * Ceiling for line spacing used by setTextLineSpacing. It only ever grows: each call raises it
     * to the new ceiling when that is larger, and nothing lowers it.
     */
    private float maxLineSpacing = 0;
    /**
     * Pivot of the ImageView, recorded in onImageRotated together with pivotX and used again by
     * undo to turn the stickers back about the same points.
     */
    private float pivotY;

    /**
     * Target of every edit callback below. It is null until a sticker is first tapped or a text
     * sticker is created, so most callbacks check it before use.
     */
    private Sticker selectedSticker = null;

    /**
     * The rotation steps are ±5 degrees about the sticker's getMappedCenterPoint().
     */
    private float rotateStep = 5f;
    private float reverseRotateStep = -5f;
    /**
     * Pixel offsets for postTranslate. Screen y grows downward, so moving up needs a negative y
     * and moving left a negative x.
     */
    private float moveUpStep = -5f;
    private float moveLeftStep = -5f;
    private float moveRightStep = 5f;
    private float moveDownStep = 5f;

    /**
     * Mirrors whether the StickerView draws sticker borders and icons, so the code can switch them
     * back on when a sticker is added or selected.
     */
    private boolean stickerIconsVisible = true;
    /**
     * Passed as the selected index when the text options panel is opened for a newly added text
     * sticker.
     */
    private int defaultTextSize = 20;
    /**
     * Stays true until the first button click. Until then every global layout pass starts a new
     * image load.
     */
    private boolean autoLoadImage = true;

    //sticker icons
    private BitmapStickerIcon stickerDeleteIcon;
    /**
     * The second constructor argument is the icon's position value; each of the four icons uses a
     * different value from 0 to 3.
     */
    private BitmapStickerIcon stickerZoomIcon;
    private BitmapStickerIcon stickerFlipIcon;
    private BitmapStickerIcon stickerTextEditIcon;
    /**
     * The decoded input image, kept so that reset can put the picture back after tools have
     * changed it.
     */
    private Bitmap sourceBitmap = null;
    /**
     * Rotation last reported by onImageRotated. Undo uses it to turn stickers back, and each other
     * image callback sets it to 0 because the new bitmap already includes any turn.
     */
    private float imageRotationDegrees = 0;
    /**
     * Set when the user confirms a reset. While true, undo returns at once; each image callback
     * clears it.
     */
    private boolean imageReset = false;
    private float pivotX;

    @Override
    protected void onViewReady() {
        // Arguments must be set before the view is ready, or getArguments() returns null here.
        outputFolder = getArguments().getString(EditImageActivity.OUTPUT_FOLDER);
        findViews();
        setupListeners();
        initStickerIcons();

        // The listener is never removed, so it fires on every layout pass; the autoLoadImage check
        // is what stops later passes from reloading the image.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (autoLoadImage) {
                    loadImageAsync();
                }
            }
        });
    }

    private void initStickerIcons() {
        // Icons are built once here. updateStickerIcons picks which of them the StickerView shows,
        // with or without the text edit icon.
        stickerDeleteIcon = new BitmapStickerIcon(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_sticker_delete), 0);
        stickerDeleteIcon.setIconEvent(new DeleteIconEvent());

        stickerZoomIcon = new BitmapStickerIcon(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_sticker_zoom), 3);
        stickerZoomIcon.setIconEvent(new ZoomIconEvent());

        stickerFlipIcon = new BitmapStickerIcon(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_sticker_flip), 1);
        stickerFlipIcon.setIconEvent(new FlipHorizontallyEvent());

        stickerTextEditIcon = new BitmapStickerIcon(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_sticker_edit_text), 2);
        // A tap on this icon calls back into this fragment through TextEditIconEvent.Listener.
        stickerTextEditIcon.setIconEvent(new TextEditIconEvent().setListener(this));
    }

    private void addOverlayFragment(int containerId, Fragment fragment, String tag) {
        // Uses the activity's fragment manager rather than the child one. add keeps the editor
        // underneath, and the back-stack entry lets back remove the tool again.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.enter_anim, R.anim.exit_anim,
                        R.anim.pop_enter_anim, R.anim.pop_exit_anim)
                .add(containerId, fragment)
                .addToBackStack(tag)
                .commit();
    }

    private Bitmap loadSourceBitmap() {
        // Runs on the background thread of loadImageAsync, so it only touches fields and does not
        // change views.
        String imagePath = getArguments().getString(EditImageActivity.KEY_INPUT_IMAGE_PATH);
        if (imagePath == null) {
            return null;
        }
        // If the file is missing, sourceBitmap keeps its earlier value, which is null on the first
        // load. The decode is sampled down toward the screen width and height.
        if (new File(imagePath).exists()) {
            int maxWidth = ScreenUtils.getScreenSize(hostActivity)[0];
            sourceBitmap = new BitmapLoader(getActivity()).decodeSampled(imagePath, maxWidth,
                    ScreenUtils.getScreenSize(hostActivity)[1]);
        }
        return sourceBitmap;
    }

    private void showConfirmDialog(@Nullable String title, @Nullable String message,
            @Nullable DialogInterface.OnClickListener yesListener,
            @NonNull String yesLabel,
            @Nullable DialogInterface.OnClickListener noListener,
            @NonNull String noLabel) {
        // Thin wrapper around AlertDialog. Either listener may be null, in which case that button
        // only closes the dialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireContext());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(yesLabel, yesListener);
        dialogBuilder.setNegativeButton(noLabel, noListener);
        dialogBuilder.show();
    }

    private void showStickerEditFragment(final Sticker sticker) {
        FragmentManager fragmentManager = getChildFragmentManager();
        int containerId = R.id.panel_container;
        // Only one sticker edit panel is kept on the child back stack: an existing edit panel is
        // popped once, and an alpha panel twice because it was pushed on top of an edit panel.
        Fragment existingFragment = fragmentManager.findFragmentById(containerId);

        if (existingFragment instanceof StickerEditFragment) {
            getChildFragmentManager().popBackStack();
        }
        if (existingFragment instanceof StickerAlphaFragment) {
            getChildFragmentManager().popBackStack();
            getChildFragmentManager().popBackStack();
        }

        // The panel acts on selectedSticker through the callbacks, so it has to point at this
        // sticker before the panel opens.
        selectedSticker = sticker;
        StickerEditFragment editFragment = StickerEditFragment.newInstance(null, R.id.overlay_container, sticker)
                .setListener(this);

        // replace after the pops leaves a single edit entry on the child back stack, which
        // handleBackPress and the tap handlers later pop.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.panel_enter, R.anim.panel_exit,
                        R.anim.panel_pop_enter, R.anim.panel_pop_exit)
                .replace(containerId, editFragment)
                .addToBackStack(StickerEditFragment.class.getSimpleName())
                .commit();
    }

    private void addAssetSticker(String assetFilePath) {
        Resources resources = hostActivity.getResources();
        Drawable assetDrawable = null;
        try {
            // The path is relative to the app's assets folder. The stream is decoded into a
            // Drawable and wrapped in a DrawableSticker.
            InputStream inputStream = resources.getAssets().open(assetFilePath);
            assetDrawable = Drawable.createFromResourceStream(resources, new TypedValue(), inputStream, null);
            inputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        stickerView.addSticker(new DrawableSticker(assetDrawable));
        // A new sticker would be hard to find with borders hidden, so they are switched back on
        // here.
        if (!stickerIconsVisible) {
            stickerIconsVisible = true;
            stickerView.setShowBorderAndIcons(true);
        }
    }

    private void updateTextOptions(int selectedIndex, TextSticker sticker) {
        FragmentManager fragmentManager = getChildFragmentManager();
        // The panel is found by its tag, TEXT_OPTIONS_TAG. If it exists it is only hidden, so it
        // is shown again rather than added twice.
        Fragment textOptions = fragmentManager.findFragmentByTag(TEXT_OPTIONS_TAG);

        if (textOptions instanceof TextOptionsFragment) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.enter_anim, R.anim.exit_anim,
                    R.anim.pop_enter_anim, R.anim.pop_exit_anim);
            transaction.show(textOptions);
            transaction.commit();

            // textOptionState is a static field on the activity and is shared by every editor
            // instance; it is set to 0 each time the panel is shown.
            EditImageActivity.textOptionState = 0;
            if (sticker != null) {
                TextOptionsFragment optionsFragment = (TextOptionsFragment) textOptions;
                // getLineSpacingExtra() is truncated to int for the slider; the style index gives the
                // selected position, as in syncTextOptions.
                optionsFragment.setSliderValue((int) sticker.getLineSpacingExtra());
                optionsFragment.setAlphaValue(sticker.getAlpha());
                optionsFragment.setSelectedPosition(sticker.getTextEffect());
            } else {
                // A new text sticker starts the panel with no extra line spacing and full opacity,
                // 255.
                TextOptionsFragment optionsFragment = (TextOptionsFragment) textOptions;
                optionsFragment.setSliderValue(0);
                optionsFragment.setAlphaValue(255);
            }
        } else {
            // When no panel exists yet it is created with selectedIndex; the sticker's own values
            // are not loaded into it here.
            addTextOptions(selectedIndex);
        }
    }

    /**
     * An empty initialText means a new sticker; any other text means the dialog edits
     * selectedSticker, which must then be a TextSticker. initialText must not be null because its
     * length is read.
     */
    private void showTextInputDialog(final String initialText) {
        final View dialogView = View.inflate(requireContext(), R.layout.dialog_text_input, null);
        final EditText editTextInput = dialogView.findViewById(R.id.edit_text);
        editTextInput.setText(initialText);
        // Puts the cursor after the existing text so the user can keep typing at the end.
        editTextInput.setSelection(initialText.length());

        // Not cancelable, so only the two buttons can close the dialog.
        Dialog textInputDialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.enter_text)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String inputText = editTextInput.getText().toString().trim();
                        // Input is trimmed first, so "   " counts as empty: a toast is shown and
                        // the dialog still closes without any change.
                        if (TextUtils.isEmpty(inputText)) {
                            Toast.makeText(requireActivity(), R.string.text_empty, Toast.LENGTH_SHORT).show();
                        } else if (initialText.isEmpty()) {
                            addTextSticker(inputText);
                            // The new sticker becomes selectedSticker in addTextSticker, so the
                            // options panel that opens here acts on it.
                            updateTextOptions(defaultTextSize, null);
                        } else {
                            ((TextSticker) selectedSticker).setText(inputText);
                            ((TextSticker) selectedSticker).resizeText();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        if (textInputDialog.getWindow() != null) {
            // Asks for the soft keyboard to open together with the dialog.
            textInputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        textInputDialog.show();
    }

    private void findViews() {
        stickerView = (StickerView) findView(R.id.sticker_view);
        imageView = (ImageView) findView(R.id.image_view);
        bottomBar = (LinearLayout) findView(R.id.bottom_bar);
        loadingView = findView(R.id.loading_view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) {
            return;
        }

        String textEditAction = data.getStringExtra("EXTRA_STATUS_TEXT_EDIT");
        if (textEditAction == null) {
            String inputText = data.getStringExtra("EXTRA_TEXT_INPUTED");
            // An empty entered string adds nothing and leaves the panels as they are.
            if (!inputText.equals("")) {
                addTextSticker(data.getStringExtra("EXTRA_TEXT_INPUTED"));
                updateTextOptions(defaultTextSize, null);
            }
        } else {
            ((TextSticker) selectedSticker).setText(
                    data.getStringExtra("EXTRA_STATUS_TEXT_EDIT"));
            ((TextSticker) selectedSticker).resizeText();
        }
    }

    private Bitmap captureStickerViewBitmap() {
        // Bitmap.createBitmap throws if either size is 0, so this needs a StickerView that has
        // been laid out.
        Bitmap result = Bitmap.createBitmap(stickerView.getWidth(), stickerView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        stickerView.draw(canvas);
        return result;
    }

    private Bitmap captureImageViewBitmap() {
        // Captures what the ImageView currently draws, at the view's size rather than the source
        // image's resolution. Every tool receives this bitmap as its input.
        Bitmap result = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        imageView.draw(canvas);
        return result;
    }

    @Override
    public void onClick(View v) {
        // Any click stops automatic reloads, so later layout passes cannot overwrite edits with
        // the original image.
        autoLoadImage = false;
        int viewId = v.getId();

        if (viewId == R.id.btn_undo) {
            // After a reset, undo does nothing until a tool result clears imageReset.
            if (imageReset) {
                return;
            }
            // Restores the snapshot that the last tool callback saved just before it replaced the
            // image, so undo goes back one step.
            Bitmap cachedBitmap = BitmapCache.load("bsoft.com.thuglifephoto.FILE_IMAGE_CACHE");
            imageView.setImageBitmap(cachedBitmap);
            // Only the quarter turns that onImageRotated handled are undone. The angle is then set
            // to 0 so that a second undo does not turn the stickers again.
            if (imageRotationDegrees != 0) {
                // Undo the rotation previously applied to the stickers
                for (int index = 0; index < stickerView.getStickerCount(); index++) {
                    Sticker sticker = stickerView.getStickers().get(index);

                    // Every branch applies the negated angle about the same
                    // pivots that onImageRotated used for that case. A change on one side must be
                    // matched on the other.
                    if (imageRotationDegrees % 360f == 90) {
                        sticker.getMatrix().postRotate(-imageRotationDegrees, pivotY, pivotY);
                    } else if (imageRotationDegrees % 360f == 180) {
                        sticker.getMatrix().postRotate(-imageRotationDegrees, pivotX, pivotY);
                    } else if (imageRotationDegrees % 360f == -90) {
                        sticker.getMatrix().postRotate(-imageRotationDegrees, pivotX, pivotX);
                    } else if (imageRotationDegrees % 360f == -180) {
                        sticker.getMatrix().postRotate(-imageRotationDegrees, pivotX, pivotY);
                    } else if (imageRotationDegrees % 360f == 270) {
                        sticker.getMatrix().postRotate(90f, pivotX, pivotX);
                    } else if (imageRotationDegrees % 360f == -270) {
                        sticker.getMatrix().postRotate(-90f, pivotY, pivotY);
                    }
                    stickerView.invalidate();
                }
                imageRotationDegrees = 0;
            }

        } else if (viewId == R.id.btn_save) {
            // Borders and icons are hidden before capture so that they are not drawn into the
            // saved image.
            if (stickerIconsVisible) {
                stickerIconsVisible = false;
                stickerView.setShowBorderAndIcons(false);
            }

            // Closes a sticker edit panel, or an alpha panel plus the edit panel below it, with
            // the same pop counts used elsewhere.
            Fragment panel = getChildFragmentManager().findFragmentById(R.id.panel_container);
            if (panel instanceof StickerEditFragment) {
                getChildFragmentManager().popBackStack();
            }
            if (panel instanceof StickerAlphaFragment) {
                getChildFragmentManager().popBackStack();
                getChildFragmentManager().popBackStack();
            }

            findView(R.id.main_menu).setVisibility(View.VISIBLE);
            hideTextOptions();

            // The bitmap is captured now on the main thread; SaveImageTask then writes it to
            // outputFolder in the background.
            SaveImageTask saveStickerTask = new SaveImageTask(
                    requireActivity(), captureStickerViewBitmap(), outputFolder);
            saveStickerTask.execute();

        } else if (viewId == R.id.btn_reset) {
            String yesLabel = getString(android.R.string.yes);
            String noLabel = getString(android.R.string.no);
            String title = getString(R.string.reset_title);
            String prompt = getString(R.string.reset_message);

            showConfirmDialog(title, prompt,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Marks the reset so that undo cannot bring back the cached pre-reset
                            // image.
                            imageReset = true;

                            stickerView.removeAllStickers();
                            // sourceBitmap is still null if the first load has not finished or the
                            // file was missing; the image is then left unchanged.
                            if (sourceBitmap != null) {
                                imageView.setImageBitmap(sourceBitmap);
                            }

                            if (getChildFragmentManager().findFragmentById(R.id.panel_container)
                                    instanceof StickerEditFragment) {
                                getChildFragmentManager().popBackStack();
                            }

                            findView(R.id.main_menu).setVisibility(View.VISIBLE);
                            hideTextOptions();
                        }
                    }, yesLabel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }, noLabel
            );

        } else if (viewId == R.id.btn_back) {
            // Back is handled by the activity, which may call handleBackPress.
            requireActivity().onBackPressed();

        } else if (viewId == R.id.btn_texture) { // Texture
            // The "overlay" value picks the mode of the shared OverlayFragment: TEXTURE here,
            // NOISE in the next branch.
            Bundle params = new Bundle();
            params.putString("overlay", "TEXTURE");
            OverlayFragment textureFragment = OverlayFragment.newInstance(params, this, captureImageViewBitmap());
            addOverlayFragment(R.id.overlay_container, textureFragment, OverlayFragment.class.getSimpleName());
            ((EditImageActivity) requireActivity()).onOverlayOpened();

        } else if (viewId == R.id.btn_noise) { // Noise
            Bundle noiseParams = new Bundle();
            noiseParams.putString("overlay", "NOISE");
            OverlayFragment noiseFragment = OverlayFragment.newInstance(noiseParams, this, captureImageViewBitmap());
            addOverlayFragment(R.id.overlay_container, noiseFragment, OverlayFragment.class.getSimpleName());
            ((EditImageActivity) requireActivity()).onOverlayOpened();

        } else if (viewId == R.id.btn_tools_toggle) { // Toggle bottom bar
            // Shows the bar if it is hidden in any way, otherwise makes it INVISIBLE, which keeps
            // its space in the layout.
            if (bottomBar.getVisibility() != View.VISIBLE) {
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.INVISIBLE);
            }

        } else if (viewId == R.id.btn_effect) {
            // The tool buttons below hide the bottom bar while their tool is open; onClose shows
            // it again.
            bottomBar.setVisibility(View.INVISIBLE);
            ImageEffectFragment effectFragment = ImageEffectFragment.newInstance(this, captureImageViewBitmap());
            addOverlayFragment(R.id.overlay_container, effectFragment, ImageEffectFragment.class.getSimpleName());
            ((EditImageActivity) requireActivity()).onOverlayOpened();

        } else if (viewId == R.id.btn_filter) {
            bottomBar.setVisibility(View.INVISIBLE);
            FilterFragment filterFragment = FilterFragment.newInstance(captureImageViewBitmap(), this);
            addOverlayFragment(R.id.overlay_container, filterFragment, FilterFragment.class.getSimpleName());
            ((EditImageActivity) requireActivity()).onOverlayOpened();

        } else if (viewId == R.id.btn_filter2) {
            bottomBar.setVisibility(View.INVISIBLE);
            ImageAdjustFragment adjustFragment = ImageAdjustFragment.newInstance(this, captureImageViewBitmap());
            addOverlayFragment(R.id.overlay_container, adjustFragment, ImageAdjustFragment.class.getSimpleName());
            ((EditImageActivity) requireActivity()).onOverlayOpened();

        } else if (viewId == R.id.btn_tools) {
            bottomBar.setVisibility(View.INVISIBLE);

            ImageToolFragment toolFragment = ImageToolFragment.newInstance(null, this, captureImageViewBitmap());
            addOverlayFragment(R.id.overlay_container, toolFragment, ImageToolFragment.class.getSimpleName());
            ((EditImageActivity) requireActivity()).onOverlayOpened();

        } else if (viewId == R.id.btn_tool_panel) {
            bottomBar.setVisibility(View.INVISIBLE);
            // Unlike the image tools, this panel goes on the child back stack in panel_container,
            // where handleBackPress pops it.
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_anim, R.anim.exit_anim,
                            R.anim.pop_enter_anim, R.anim.pop_exit_anim)
                    .add(R.id.panel_container,
                            ToolPanelFragment.newInstance(null, this, R.id.overlay_container))
                    .addToBackStack(ToolPanelFragment.class.getSimpleName())
                    .commit();

        } else if (viewId == R.id.btn_add_text) { // Add text
            bottomBar.setVisibility(View.INVISIBLE);
            // Passing "" makes the dialog create a new text sticker instead of editing the
            // selected one.
            showTextInputDialog("");
            EditImageActivity.textOptionState = 0;

        }
    }

    private void hideTextOptions() {
        // Hides rather than removes the panel, so it keeps its state and back-stack entry, and
        // updateTextOptions can show it again.
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment textOptions = fragmentManager.findFragmentByTag(TEXT_OPTIONS_TAG);
        if (textOptions instanceof TextOptionsFragment) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.enter_anim, R.anim.exit_anim,
                    R.anim.pop_enter_anim, R.anim.pop_exit_anim);
            transaction.hide(textOptions);
            transaction.commit();
        }
    }

    /**
     * The tag and the back-stack name are both TEXT_OPTIONS_TAG. Every lookup of the options panel
     * depends on that string.
     */
    private void addTextOptions(int selectedIndex) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(
                R.anim.enter_anim, R.anim.exit_anim,
                R.anim.pop_enter_anim, R.anim.pop_exit_anim);

        // The panel goes into text_options_container, which handleBackPress searches by id, while
        // the other methods find it by the tag.
        TextOptionsFragment textOptions = TextOptionsFragment.newInstance(selectedIndex)
                .setListener(this);

        transaction.add(R.id.text_options_container, textOptions, TEXT_OPTIONS_TAG);
        transaction.addToBackStack(TEXT_OPTIONS_TAG);
        transaction.commit();
    }

    private void addTextSticker(String textContent) {
        // New text starts blue and centred. resizeText fits the sticker to its text before it is
        // added.
        final TextSticker textSticker = new TextSticker(requireContext());
        textSticker.setText(textContent);
        textSticker.setTextColor(Color.BLUE);
        textSticker.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        textSticker.resizeText();
        // Selecting the new sticker lets the options panel act on it at once.
        selectedSticker = textSticker;

        stickerView.addSticker(textSticker);
        updateStickerIcons(true);

        if (!stickerIconsVisible) {
            stickerIconsVisible = true;
            stickerView.setShowBorderAndIcons(true);
        }
    }

    private void updateStickerIcons(boolean showTextEdit) {
        if (showTextEdit) {
            // Text stickers get the extra edit icon, which leads to editSelectedText; other
            // stickers get only delete, zoom and flip.
            stickerView.setIcons(Arrays.asList(stickerDeleteIcon, stickerZoomIcon, stickerFlipIcon, stickerTextEditIcon));
        } else {
            stickerView.setIcons(Arrays.asList(stickerDeleteIcon, stickerZoomIcon, stickerFlipIcon));
        }

        // Unlocks the stickers so they can be moved and turns on the StickerView's constrained
        // mode.
        stickerView.setLocked(false);
        stickerView.setConstrained(true);

        // Storage access is requested when either permission is missing. The request is
        // asynchronous and nothing here waits for the answer.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(requireActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        }
    }

    private void setupListeners() {
        // Every button goes through onClick, which picks its action by view id.
        findView(R.id.btn_back).setOnClickListener(this);
        findView(R.id.btn_effect).setOnClickListener(this);
        findView(R.id.btn_tools_toggle).setOnClickListener(this);
        findView(R.id.btn_filter).setOnClickListener(this);
        findView(R.id.btn_filter2).setOnClickListener(this);
        findView(R.id.btn_tools).setOnClickListener(this);
        findView(R.id.btn_texture).setOnClickListener(this);
        findView(R.id.btn_noise).setOnClickListener(this);
        findView(R.id.btn_tool_panel).setOnClickListener(this);
        findView(R.id.btn_add_text).setOnClickListener(this);
        findView(R.id.btn_save).setOnClickListener(this);
        findView(R.id.btn_reset).setOnClickListener(this);
        findView(R.id.btn_undo).setOnClickListener(this);
        // Tapping the image outside the stickers acts as deselect: borders are hidden, edit panels
        // close, the main menu returns and text options are hidden.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stickerIconsVisible) {
                    stickerIconsVisible = false;
                }
                stickerView.setShowBorderAndIcons(false);
                Fragment panel = getChildFragmentManager().findFragmentById(R.id.panel_container);
                if (panel instanceof StickerEditFragment) {
                    getChildFragmentManager().popBackStack();
                }
                if (panel instanceof StickerAlphaFragment) {
                    getChildFragmentManager().popBackStack();
                    getChildFragmentManager().popBackStack();
                }
                findView(R.id.main_menu).setVisibility(View.VISIBLE);
                hideTextOptions();
            }
        });
        // Only taps and deletes cause actions; the other sticker callbacks do nothing.
        stickerView.setOnStickerOperationListener(
                new StickerView.OnStickerOperationListener() {
                    @Override
                    public void onStickerClicked(@NonNull Sticker sticker) {
                        onStickerSelected(sticker);
                    }

                    @Override
                    public void onStickerDeleted(@NonNull Sticker sticker, int index) {
                        // Deleting a text sticker closes its edit panel if one is open, otherwise
                        // hides the text options. Other stickers close the edit panel and bring
                        // the main menu back.
                        if (sticker instanceof TextSticker) {
                            Fragment textOptions = getChildFragmentManager().findFragmentByTag(TEXT_OPTIONS_TAG);
                            Fragment panel = getChildFragmentManager().findFragmentById(R.id.panel_container);
                            if (panel instanceof StickerEditFragment) {
                                getChildFragmentManager().popBackStack();
                            } else if (textOptions instanceof TextOptionsFragment) {
                                hideTextOptions();
                            }
                        } else {
                            if (getChildFragmentManager().findFragmentById(R.id.panel_container)
                                    instanceof StickerEditFragment) {
                                getChildFragmentManager().popBackStack();
                            }
                            findView(R.id.main_menu).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onStickerDragFinished(@NonNull Sticker sticker) {

                    }

                    @Override
                    public void onStickerTouchedDown(@NonNull Sticker sticker) {

                    }

                    @Override
                    public void onStickerAdded(@NonNull Sticker sticker) {

                    }

                    @Override
                    public void onStickerFlipped(@NonNull Sticker sticker, int direction) {

                    }

                    @Override
                    public void onStickerDoubleTapped(@NonNull Sticker sticker) {

                    }

                    @Override
                    public void onStickerZoomFinished(@NonNull Sticker sticker) {

                    }
                });

    }

    private void onStickerSelected(Sticker sticker) {
        // Text stickers are edited through the text options panel; all other stickers go through
        // the sticker edit panel.
        if (sticker instanceof TextSticker) {
            final TextSticker textSticker = (TextSticker) sticker;
            // The sticker's text effect index becomes the selected position shown in the options
            // panel.
            int defaultIndex = textSticker.getTextEffect();
            updateTextOptions(defaultIndex, textSticker);
            updateStickerIcons(true);
            selectedSticker = sticker;

            // An edit panel left open from an earlier non-text sticker is closed, because text
            // uses the options panel instead.
            if (getChildFragmentManager().findFragmentById(R.id.panel_container) instanceof StickerEditFragment) {
                getChildFragmentManager().popBackStack();
            }
            if (!stickerIconsVisible) {
                stickerIconsVisible = true;
                stickerView.setShowBorderAndIcons(true);
            }
        } else {
            updateStickerIcons(false);

            // Both menus are hidden so the sticker edit panel has the space; handleBackPress
            // brings the main menu back when that panel closes.
            bottomBar.setVisibility(View.INVISIBLE);
            findView(R.id.main_menu).setVisibility(View.INVISIBLE);
            if (getChildFragmentManager()
                    .findFragmentByTag(TEXT_OPTIONS_TAG) instanceof TextOptionsFragment) {
                hideTextOptions();
            }
            showStickerEditFragment(sticker);
            if (!stickerIconsVisible) {
                stickerIconsVisible = true;
                stickerView.setShowBorderAndIcons(true);
            }
        }
    }


    @Override
    public void onStickerAssetSelected(String imagePath) {
        // The sticker picker lives in the activity's overlay_container and is popped before the
        // chosen sticker is added.
        Fragment stickerPicker = requireActivity().getSupportFragmentManager()
                .findFragmentById(R.id.overlay_container);
        if (stickerPicker instanceof com.media.soltara.slideshow.ui.StickerFragment) {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
        addAssetSticker(imagePath);
        // Asset stickers get the icon set without the text edit icon.
        updateStickerIcons(false);
    }

    @Override
    public void rotateStickerRight() {
        if (selectedSticker != null) {
            selectedSticker.getMatrix().postRotate(rotateStep, selectedSticker.getMappedCenterPoint().x, selectedSticker.getMappedCenterPoint().y);
            stickerView.invalidate();
        }
    }

    @Override
    public void rotateStickerLeft() {
        if (selectedSticker != null) {
            selectedSticker.getMatrix().postRotate(reverseRotateStep, selectedSticker.getMappedCenterPoint().x, selectedSticker.getMappedCenterPoint().y);
            stickerView.invalidate();
        }
    }

    @Override
    public void onTextEffectChanged(final int progress) {
        if (selectedSticker instanceof TextSticker) {
            ((TextSticker) selectedSticker).setTextEffect(progress);
            stickerView.invalidate();
        }
    }

    @Override
    public void onBitmapApplied(Bitmap bitmap) {
        BitmapCache.save("bsoft.com.thuglifephoto.FILE_IMAGE_CACHE", captureImageViewBitmap());
        imageView.setImageBitmap(bitmap);
        stickerView.invalidate();
        imageRotationDegrees = 0;
        imageReset = false;
    }

    @Override
    public void rotateTextRight(int step) {
        if (selectedSticker instanceof TextSticker) {
            selectedSticker.getMatrix().postRotate(rotateStep, selectedSticker.getMappedCenterPoint().x, selectedSticker.getMappedCenterPoint().y);
            stickerView.invalidate();
        }
    }

    @Override
    public void rotateTextLeft(int step) {
        if (selectedSticker instanceof TextSticker) {
            selectedSticker.getMatrix().postRotate(reverseRotateStep, selectedSticker.getMappedCenterPoint().x, selectedSticker.getMappedCenterPoint().y);
            stickerView.invalidate();
        }
    }

    @Override
    public void moveStickerRight() {
        if (selectedSticker != null) {
            selectedSticker.getMatrix().postTranslate(moveRightStep, 0);
            stickerView.invalidate();
        }
    }

    @Override
    public void updateText(String newText) {
        if (selectedSticker instanceof TextSticker) {
            ((TextSticker) selectedSticker).setText(newText);
            stickerView.invalidate();
        }
    }

    @Override
    public void editSelectedText() {
        String currentText = ((TextSticker) selectedSticker).getText();
        showTextInputDialog(currentText);
    }

    @Override
    public void setTextAlpha(int alpha) {
        if (selectedSticker instanceof TextSticker) {
            selectedSticker.setAlpha(alpha);
            stickerView.invalidate();
        }
    }

    @Override
    public void alignTextLeft() {
        if (selectedSticker instanceof TextSticker) {
            ((TextSticker) selectedSticker).setTextAlign(Layout.Alignment.ALIGN_NORMAL);
            ((TextSticker) selectedSticker).resizeText();
            stickerView.invalidate();
        }
    }

    @Override
    public void alignTextCenter() {
        if (selectedSticker instanceof TextSticker) {
            ((TextSticker) selectedSticker).setTextAlign(Layout.Alignment.ALIGN_CENTER);
            ((TextSticker) selectedSticker).resizeText();
            stickerView.invalidate();
        }
    }

    @Override
    public void alignTextRight() {
        if (selectedSticker instanceof TextSticker) {
            ((TextSticker) selectedSticker).setTextAlign(Layout.Alignment.ALIGN_OPPOSITE);
            ((TextSticker) selectedSticker).resizeText();
            stickerView.invalidate();
        }
    }

    @Override
    public void setTextLineSpacing(int value) {
        if (!(selectedSticker instanceof TextSticker)) {
            return;
        }

        String currentText = ((TextSticker) selectedSticker).getText();
        int lineCount;
        // String.split drops trailing empty strings, so "a\nb" counts 2 lines while "a\n" counts
        // 1.
        if (!currentText.contains("\n")) {
            lineCount = 1;
        } else {
            lineCount = currentText.split("\n").length;
        }
        TextPaint paint = ((TextSticker) selectedSticker).getTextPaint();
        Rect bounds = new Rect();
        // Measures the first two characters of "aaa" and takes their bounds height as the height
        // of one line.
        paint.getTextBounds("aaa", 0, 2, bounds);

        float heightOfLine = bounds.height();
        // This is the ceiling for the spacing value: the height left after the lines, split over
        // lineCount + 1 gaps. For example, if getHeight() is 300 with 2 lines of 20 px, the ceiling
        // is (300 - 40) / 3 ≈ 86.7.
        float maxValue = (selectedSticker.getHeight() - lineCount * heightOfLine) * 1.0F / (lineCount + 1);

        // The ceiling stays at the largest value any call has worked out, even for another
        // sticker, so a taller earlier sticker keeps a higher ceiling.
        if (maxLineSpacing < maxValue) {
            maxLineSpacing = maxValue;
        }
        if (value >= maxLineSpacing) {
            return;
        }
        // Only 80% of the value is used: for value 50 the extra spacing is 40 px, with a line
        // height multiplier of 1.
        float finalScale = value * 80 / 100f;
        ((TextSticker) selectedSticker).setLineSpacing(finalScale, 1);
        ((TextSticker) selectedSticker).resizeText();
        stickerView.invalidate();
    }

    @Override
    public void setTextTypeface(Typeface typeface) {
        if (selectedSticker instanceof TextSticker) {
            ((TextSticker) selectedSticker).setTypeface(typeface);
            ((TextSticker) selectedSticker).resizeText();
            stickerView.invalidate();
        }
    }

    @Override
    public void setTextColor(int color) {
        if (selectedSticker instanceof TextSticker) {
            ((TextSticker) selectedSticker).setTextColor(color);
            // Sets the sticker's stored alpha again after the colour change, so the text keeps its
            // opacity.
            selectedSticker.setAlpha(selectedSticker.getAlpha());
            stickerView.invalidate();
        }
    }

    @Override
    public void syncTextAlpha() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(TEXT_OPTIONS_TAG);
        if (fragment instanceof TextOptionsFragment) {
            ((TextOptionsFragment) fragment).setAlphaValue(selectedSticker.getAlpha());
        }
    }

    @Override
    public void onBitmapResult(Bitmap bitmap) {
        BitmapCache.save("bsoft.com.thuglifephoto.FILE_IMAGE_CACHE", captureImageViewBitmap());
        imageView.setImageBitmap(bitmap);
        imageRotationDegrees = 0;
        imageReset = false;
    }

    @Override
    public void onBitmapEdited(Bitmap bitmap) {
        BitmapCache.save("bsoft.com.thuglifephoto.FILE_IMAGE_CACHE", captureImageViewBitmap());
        imageView.setImageBitmap(bitmap);
        imageRotationDegrees = 0;
        imageReset = false;
    }

    @Override
    public void zoomInText(int step) {
        if (selectedSticker instanceof TextSticker) {
            selectedSticker.getMatrix().postScale(1.1f, 1.1f, selectedSticker.getMappedCenterPoint().x,
                    selectedSticker.getMappedCenterPoint().y);
            stickerView.invalidate();
        }
    }

    @Override
    public void zoomOutText(int step) {
        if (selectedSticker instanceof TextSticker) {
            selectedSticker.getMatrix().postScale(0.9f, 0.9f, selectedSticker.getMappedCenterPoint().x,
                    selectedSticker.getMappedCenterPoint().y);
            stickerView.invalidate();
        }
    }

    @Override
    public void moveTextRight(int step) {
        if (selectedSticker instanceof TextSticker) {
            selectedSticker.getMatrix().postTranslate(moveRightStep, 0);
            stickerView.invalidate();
        }
    }

    @Override
    public void moveStickerLeft() {
        if (selectedSticker != null) {
            selectedSticker.getMatrix().postTranslate(moveLeftStep, 0);
            stickerView.invalidate();
        }
    }

    @Override
    public void moveStickerDown() {
        if (selectedSticker != null) {
            selectedSticker.getMatrix().postTranslate(0, moveDownStep);
            stickerView.invalidate();
        }
    }

    @Override
    public void moveStickerUp() {
        if (selectedSticker != null) {
            selectedSticker.getMatrix().postTranslate(0, moveUpStep);
            stickerView.invalidate();
        }
    }

    @Override
    public void moveTextLeft(int step) {
        if (selectedSticker instanceof TextSticker) {
            selectedSticker.getMatrix().postTranslate(moveLeftStep, 0);
            stickerView.invalidate();
        }
    }

    @Override
    public void moveTextDown(int step) {
        if (selectedSticker instanceof TextSticker) {
            selectedSticker.getMatrix().postTranslate(0, moveDownStep);
            stickerView.invalidate();
        }
    }

    @Override
    public void moveTextUp(int step) {
        if (selectedSticker instanceof TextSticker) {
            selectedSticker.getMatrix().postTranslate(0, moveUpStep);
            stickerView.invalidate();
        }
    }

    @Override
    public void setStickerAlpha(int alpha) {
        if (selectedSticker != null) {
            selectedSticker.setAlpha(alpha);
            stickerView.invalidate();
        }
    }

    private void loadImageAsync() {
        // The decode runs on the thread pool. onPostExecute runs on the main thread, so only it
        // touches views.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                loadSourceBitmap();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                imageView.setImageBitmap(sourceBitmap);
                // Seeds the cache with the original, so undo before any tool has run shows the
                // unedited image.
                BitmapCache.save("bsoft.com.thuglifephoto.FILE_IMAGE_CACHE", sourceBitmap);
                loadingView.setVisibility(View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void showStickerAlphaFragment(Sticker sticker) {
        // Replaces the edit panel and adds its own back-stack entry, which is why other code pops
        // twice to close both.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.panel_enter, R.anim.panel_exit,
                        R.anim.panel_pop_enter, R.anim.panel_pop_exit)
                .replace(R.id.panel_container,
                        new StickerAlphaFragment().withAlpha(sticker.getAlpha())
                                .setListener(new StickerAlphaFragment.Listener() {
                                    @Override
                                    public void onAlphaChanged(int alpha) {
                                        // Changes go to setStickerAlpha and so to selectedSticker;
                                        // the sticker argument only supplies the starting alpha.
                                        ImageEditorFragment.this.setStickerAlpha(alpha);
                                    }
                                }))
                .addToBackStack(StickerAlphaFragment.class.getSimpleName())
                .commit();
    }

    public void handleBackPress() {
        // Back closes the topmost panel: first the sticker edit panel, then a tool or alpha panel,
        // then the text options, and only then the editor.
        Fragment panel = getChildFragmentManager().findFragmentById(R.id.panel_container);
        Fragment textOptions = getChildFragmentManager().findFragmentById(R.id.text_options_container);
        if (panel instanceof StickerEditFragment) {
            getChildFragmentManager().popBackStack();
            // onStickerSelected hid the main menu when it opened the edit panel, so it is shown
            // again here.
            showBottomPanel();
        } else if (panel instanceof ToolPanelFragment || panel instanceof StickerAlphaFragment) {
            // Popping an alpha panel brings back the edit panel below it; a tool panel pop returns
            // to the plain editor.
            getChildFragmentManager().popBackStack();
        } else if (textOptions instanceof TextOptionsFragment) {
            TextOptionsFragment options = (TextOptionsFragment) textOptions;
            // An open sub-panel inside text options is closed first, and back stops there.
            if (options.isSubPanelShown()) {
                options.closeSubPanel();
                return;
            }
            // Hidden options count as closed, so back then closes the editor; visible options are
            // only hidden.
            if (textOptions.isHidden()) {
                ((EditImageActivity) requireActivity()).closeEditor();
            } else {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.setCustomAnimations(
                        R.anim.enter_anim, R.anim.exit_anim,
                        R.anim.pop_enter_anim, R.anim.pop_exit_anim);
                // This is the same transaction as hideTextOptions.
                transaction.hide(textOptions);
                transaction.commit();
            }
        } else {
            ((EditImageActivity) requireActivity()).closeEditor();
        }
    }

    public void showBottomPanel() {
        // Shows the main menu that sticker selection and edit panels hide.
        findView(R.id.main_menu).setVisibility(View.VISIBLE);
    }

    @Override
    public void syncTextOptions() {
        TextOptionsFragment options = (TextOptionsFragment) getChildFragmentManager()
                .findFragmentByTag(TEXT_OPTIONS_TAG);
        options.setSliderValue((int) ((TextSticker) selectedSticker).getLineSpacingExtra());
        options.setSelectedPosition(((TextSticker) selectedSticker).getTextEffect());
    }

    @Override
    public void onImageReady(Bitmap bitmap) {
        BitmapCache.save("bsoft.com.thuglifephoto.FILE_IMAGE_CACHE", captureImageViewBitmap());
        imageView.setImageBitmap(bitmap);
        imageRotationDegrees = 0;
        imageReset = false;
    }

    @Override
    public void onImageRotated(Bitmap bitmap, float rotation) {
        int[] dimensions = ScreenUtils.getScreenSize(hostActivity);
        int targetWidth = dimensions[0];

        imageRotationDegrees = rotation;
        imageReset = false;

        // The snapshot is taken before the rotated bitmap is shown, so undo returns to the
        // unrotated image.
        BitmapCache.save("bsoft.com.thuglifephoto.FILE_IMAGE_CACHE", captureImageViewBitmap());

        float totalHeight = findView(R.id.root_layout).getHeight();
        float topBarHeight = findView(R.id.top_bar).getHeight();
        float bottomBarHeight = findView(R.id.bottom_bar).getHeight();
        float panelHeight = findView(R.id.panel_container).getHeight();

        // For example, a 1920 px root with bars of 150 and 200 px and a 300 px panel leaves 1270
        // px of height; the bitmap is fitted to that and the screen width.
        float availableHeight = totalHeight - topBarHeight - bottomBarHeight - panelHeight;
        Bitmap scaledBitmap = BitmapUtils.scaleToFit(bitmap, targetWidth, (int) availableHeight);

        imageView.setImageBitmap(scaledBitmap);
        // A view's pivot is its centre unless set otherwise. These values are stored for undo to
        // use later.
        pivotX = imageView.getPivotX();
        pivotY = imageView.getPivotY();
        // Rotate the stickers along with the image
        for (int index = 0; index < stickerView.getStickerCount(); index++) {
            Sticker currentSticker = stickerView.getStickers().get(index);
            // Java's % keeps the sign, so -450 gives -90 and 450 gives 90; angles that are not
            // whole quarter turns leave the stickers unturned.
            float mod360 = rotation % 360;
            if (mod360 == 90) {
                currentSticker.getMatrix().postRotate(rotation, pivotY, pivotY);
            } else if (mod360 == 180) {
                currentSticker.getMatrix().postRotate(rotation, pivotX, pivotY);
            } else if (mod360 == -90) {
                currentSticker.getMatrix().postRotate(rotation, pivotX, pivotX);
            } else if (mod360 == -180) {
                currentSticker.getMatrix().postRotate(rotation, pivotX, pivotY);
            } else if (mod360 == 270) {
                // A 270° turn is applied as -90°, the same final angle.
                currentSticker.getMatrix().postRotate(-90, pivotX, pivotX);
            } else if (mod360 == -270) {
                currentSticker.getMatrix().postRotate(90, pivotY, pivotY);
            }
            stickerView.invalidate();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain every id that findViews, setupListeners and the click handlers
        // look up.
        return inflater.inflate(R.layout.fragment_image_editor, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onApply(Bitmap bitmap) {
        onBitmapApplied(bitmap);
    }

    @Override
    public void onClose() {
        // Shows again the bottom bar that the tool buttons hid when they opened a tool.
        bottomBar.setVisibility(View.VISIBLE);
    }

}
