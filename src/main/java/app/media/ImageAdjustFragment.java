/*
 * A seven-tool adjustment screen for one bitmap. The source given to newInstance is shown in a
 * GPUImageView whose filter is a FilterGroup that starts with a BrightnessFilter. Tapping a tool
 * icon marks it, stores it in selectedTool and moves the shared slider to that tool's saved
 * position. Each slider change goes to that tool's apply method, which updates its filter in the
 * group or appends one, then asks for a render. The apply button runs the view's filter over the
 * source through FilterRenderer, hands the result to ImageReadyListener and pops the back stack;
 * back pops without a result.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.soltara.filter.ParamMapper;
import com.soltara.filter.gpu.FilterRenderer;
import com.soltara.filter.gpu.GPUImageView;

import java.util.LinkedList;
import java.util.List;

/**
 * The fragment is its own click and slider listener. One onClick serves the seven icons and both
 * buttons, and one onProgressChanged serves every tool, telling them apart only by selectedTool.
 */
public class ImageAdjustFragment extends ImageEditorBaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * The seven tool icons. Their view ids, their drawables and selectedTool all use the same
     * numbers, 1 to 7.
     */
    private ImageView filterView1;
    private ImageView filterView2;
    private ImageView filterView3;
    private ImageView filterView4;
    private ImageView filterView5;
    private ImageView filterView6;
    private ImageView filterView7;
    /**
     * The image given to newInstance. It is assigned only there, so the preview and the apply
     * button both work from this original, never from a rendered preview.
     */
    private Bitmap sourceBitmap;

    /**
     * Shows the preview. Every apply method and the apply button read its filter back, so it must
     * keep holding filterGroup.
     */
    private GPUImageView gpuImageView;
    /**
     * Gets the filtered bitmap on apply. It may be null, which the apply callback checks.
     */
    private ImageReadyListener listener;
    /**
     * 0 means no tool has been clicked yet. Values 1 to 7 match the filterView numbers.
     */
    private int selectedTool = 0;


    /**
     * These hold the last slider position for each tool, indexed by tool number rather than filter
     * letter. Each stays in the range of its own slider (0 to 100, or 0 to 50 for tool 5).
     */
    private int progress1 = 50;
    private int progress2 = 50;
    private int progress3 = 50;
    private int progress4 = 50;
    /**
     * Tools 5 to 7 start at 0 while the others start at 50, so selecting one of them moves the
     * slider to 0 on first use.
     */
    private int progress5 = 0;
    private int progress6 = 0;
    private int progress7 = 0;

    /**
     * The group the view shows. Members are found through gpuImageView.getFilter() but appended
     * through this field, and both are the same object as long as nothing else calls setFilter.
     */
    private FilterGroup filterGroup;

    /**
     * Receives one result for each tap of the apply button whose filtering completes.
     */
    public interface ImageReadyListener {
        void onImageReady(Bitmap result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must supply every id that bindViews looks up. findViewById returns null for a
        // missing one, and the listener calls there would then throw.
        return inflater.inflate(R.layout.fragmentfilter, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        // This must run after bindViews, because gpuImageView is assigned there.
        loadSourceImage();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * One slider shared by all tools. configureSeekBar changes its max and position on every tool
     * tap, so its value belongs to whichever tool selectedTool names.
     */
    private AppCompatSeekBar seekBar;

    @Override
    protected void initData() {}

    // Ánh xạ các view thành phần trong fragment (ImageView, SeekBar, GPUImageView)
    private void bindViews(View view) {
        filterView1 = view.findViewById(R.id.filterView1);
        filterView2 = view.findViewById(R.id.filterView2);
        filterView3 = view.findViewById(R.id.filterView3);
        filterView4 = view.findViewById(R.id.filterView4);
        filterView5 = view.findViewById(R.id.filterView5);
        filterView6 = view.findViewById(R.id.filterView6);
        filterView7 = view.findViewById(R.id.filterView7);

        // Back and apply use the same listener as the icons; onClick tells all nine views apart by
        // id.
        view.findViewById(R.id.backButton).setOnClickListener(this);
        view.findViewById(R.id.applyButton).setOnClickListener(this);

        filterView1.setOnClickListener(this);
        filterView2.setOnClickListener(this);
        filterView3.setOnClickListener(this);
        filterView4.setOnClickListener(this);
        filterView5.setOnClickListener(this);
        filterView6.setOnClickListener(this);
        filterView7.setOnClickListener(this);
        // Only the first icon is marked at start, because tool 1 is the default target of the
        // slider.
        filterView1.setImageResource(R.drawable.filtericon1selected);

        gpuImageView = view.findViewById(R.id.gpuImageView);

        // The list goes into the group without a copy, so every later addFilter appends to this
        // same list, and FilterGroup.apply runs the members in list order.
        List<Filter> filters = new LinkedList<>();
        // Brightness comes first so that tool 1, the default, updates a member in place instead
        // of appending one.
        filters.add(new BrightnessFilter(0f));
        filterGroup = new FilterGroup(filters);
        gpuImageView.setFilter(filterGroup);

        seekBar = view.findViewById(R.id.seekBar);

        seekBar.setThumb(getResources().getDrawable(R.drawable.seekbarthumb));
        Drawable progressDrawable = seekBar.getProgressDrawable();
        int progressColor = getResources().getColor(android.R.color.white);
        // SRC_IN paints the progress drawable white and keeps its shape, since only the drawable's
        // alpha is kept.
        progressDrawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
        seekBar.setMax(100);
        // 50 matches the default of progress1 for tool 1.
        seekBar.setProgress(50);
        // The listener is attached after setMax and setProgress. That way the initial value of 50
        // does not fire onProgressChanged or add any filter.
        seekBar.setOnSeekBarChangeListener(this);

    }

    // Thiết lập icon hiển thị cho từng công cụ lọc
    private void setIconsForTool(int toolIndex) {
        // Exactly one icon shows as selected. An index outside 1 to 7 leaves every icon as it is.
        switch (toolIndex) {
            // Each case sets all seven icons, so the result never depends on which icon was marked
            // before.
            case 1:
                filterView1.setImageResource(R.drawable.filtericon1selected);
                filterView2.setImageResource(R.drawable.filtericon2);
                filterView3.setImageResource(R.drawable.filtericon3);
                filterView4.setImageResource(R.drawable.filtericon4);
                filterView5.setImageResource(R.drawable.filtericon5);
                filterView6.setImageResource(R.drawable.filtericon6);
                filterView7.setImageResource(R.drawable.filtericon7);
                break;
            case 2:
                filterView1.setImageResource(R.drawable.filtericon1);
                filterView2.setImageResource(R.drawable.filtericon2selected);
                filterView3.setImageResource(R.drawable.filtericon3);
                filterView4.setImageResource(R.drawable.filtericon4);
                filterView5.setImageResource(R.drawable.filtericon5);
                filterView6.setImageResource(R.drawable.filtericon6);
                filterView7.setImageResource(R.drawable.filtericon7);
                break;
            case 3:
                filterView1.setImageResource(R.drawable.filtericon1);
                filterView2.setImageResource(R.drawable.filtericon2);
                filterView3.setImageResource(R.drawable.filtericon3selected);
                filterView4.setImageResource(R.drawable.filtericon4);
                filterView5.setImageResource(R.drawable.filtericon5);
                filterView6.setImageResource(R.drawable.filtericon6);
                filterView7.setImageResource(R.drawable.filtericon7);
                break;
            case 4:
                filterView1.setImageResource(R.drawable.filtericon1);
                filterView2.setImageResource(R.drawable.filtericon2);
                filterView3.setImageResource(R.drawable.filtericon3);
                filterView4.setImageResource(R.drawable.filtericon4selected);
                filterView5.setImageResource(R.drawable.filtericon5);
                filterView6.setImageResource(R.drawable.filtericon6);
                filterView7.setImageResource(R.drawable.filtericon7);
                break;
            case 5:
                filterView1.setImageResource(R.drawable.filtericon1);
                filterView2.setImageResource(R.drawable.filtericon2);
                filterView3.setImageResource(R.drawable.filtericon3);
                filterView4.setImageResource(R.drawable.filtericon4);
                filterView5.setImageResource(R.drawable.filtericon5selected);
                filterView6.setImageResource(R.drawable.filtericon6);
                filterView7.setImageResource(R.drawable.filtericon7);
                break;
            case 6:
                filterView1.setImageResource(R.drawable.filtericon1);
                filterView2.setImageResource(R.drawable.filtericon2);
                filterView3.setImageResource(R.drawable.filtericon3);
                filterView4.setImageResource(R.drawable.filtericon4);
                filterView5.setImageResource(R.drawable.filtericon5);
                filterView6.setImageResource(R.drawable.filtericon6selected);
                filterView7.setImageResource(R.drawable.filtericon7);
                break;
            case 7:
                filterView1.setImageResource(R.drawable.filtericon1);
                filterView2.setImageResource(R.drawable.filtericon2);
                filterView3.setImageResource(R.drawable.filtericon3);
                filterView4.setImageResource(R.drawable.filtericon4);
                filterView5.setImageResource(R.drawable.filtericon5);
                filterView6.setImageResource(R.drawable.filtericon6);
                filterView7.setImageResource(R.drawable.filtericon7selected);
                break;
        }
    }

    // Cấu hình SeekBar (giá trị max và tiến độ hiện tại; minValue không được dùng)
    private void configureSeekBar(int maxValue, int minValue, int currentProgress) {
        // setMax comes before setProgress because the position is clamped to the current max. For
        // example, leaving tool 5 (max 50) for tool 1 with progress1 at 80, this order gives 80,
        // while the reverse order would leave 50. setProgress reaches onProgressChanged only when
        // the value differs.
        seekBar.setMax(maxValue);
        seekBar.setProgress(currentProgress);
    }

    // Áp dụng bộ lọc lên ảnh và trả kết quả qua callback
    private void applyFilterAsync(Bitmap inputBitmap, Filter filter, final BitmapResultListener callback) {
        // The result comes back only through callback, wrapped in a FilterCallback; this method
        // returns nothing and does not touch the view.
        FilterRenderer.applyFilter(inputBitmap, filter, new FilterCallback(filter, callback));
    }

    // Lớp nội bộ chuyển tiếp kết quả lọc ảnh cho callback
    class FilterCallback implements BitmapResultListener {
        private final Filter filter;
        private final BitmapResultListener callback;

        FilterCallback(Filter filter, BitmapResultListener callback) {
            this.filter = filter;
            this.callback = callback;
        }

        @Override
        public void onResult(Bitmap filteredBitmap) {
            // Only the bitmap is passed on. The stored filter is not touched here.
            callback.onResult(filteredBitmap);
        }
    }

    // Khởi tạo instance của ImageAdjustFragment với listener và Bitmap đầu vào
    public static ImageAdjustFragment newInstance(ImageReadyListener listener, Bitmap source) {
        ImageAdjustFragment fragment = new ImageAdjustFragment();
        // Both fields must be set before the view is created. loadSourceImage and the apply button
        // read them.
        fragment.listener = listener;
        fragment.sourceBitmap = source;
        return fragment;
    }

    // Gán ảnh gốc cho GPUImageView để xử lý
    private void loadSourceImage() {
        // Only the view gets the bitmap here; sourceBitmap itself stays as the input for the apply
        // button.
        gpuImageView.setImage(sourceBitmap);
    }

    // Áp dụng bộ lọc Fade với giá trị seekbar
    private void applyFade(int progress) {
        // ParamMapper turns the slider position into the filter value. progress is 0 to 100 here,
        // since a tap on tool 4 sets the max to 100.
        float fadeValue = ParamMapper.toFade(progress);
        boolean exists = false;
        // This cast only holds while the view's filter is the FilterGroup set in bindViews. Every
        // matching member gets the new value, and a new member is added only when none exists. So
        // through these methods each filter type appears at most once.
        for (Filter f : ((FilterGroup) gpuImageView.getFilter()).getFilters()) {
            if (f instanceof FadeFilter) {
                ((FadeFilter) f).setValue(fadeValue);
                exists = true;
            }
        }
        if (!exists) {
            // New filters are appended to the group, so the group keeps the order in which tools
            // were first moved, brightness first. The group is handed to the view again only
            // after it grows. A plain value change needs only requestRender.
            filterGroup.addFilter(new FadeFilter(fadeValue));
            gpuImageView.setFilter(filterGroup);
        }
        gpuImageView.requestRender();
    }

    // Áp dụng bộ lọc Brightness với giá trị seekbar
    private void applyBrightness(int progress) {
        // bindViews already put a BrightnessFilter in the group and nothing here removes members,
        // so this always updates that first member and never appends.
        float shadowsValue = ParamMapper.toShadows(progress);
        boolean exists = false;
        for (Filter f : ((FilterGroup) gpuImageView.getFilter()).getFilters()) {
            if (f instanceof BrightnessFilter) {
                ((BrightnessFilter) f).setValue(shadowsValue);
                exists = true;
            }
        }
        if (!exists) {
            filterGroup.addFilter(new BrightnessFilter(shadowsValue));
            gpuImageView.setFilter(filterGroup);
        }
        gpuImageView.requestRender();
    }

    // Áp dụng bộ lọc Contrast với giá trị seekbar
    private void applyContrast(int progress) {
        // The first change for tool 2 appends a ContrastFilter after whatever tools were moved
        // before. For example, moving tool 4 then tool 2 gives brightness, fade, contrast.
        float sizeValue = ParamMapper.toSize(progress);
        boolean exists = false;
        for (Filter f : ((FilterGroup) gpuImageView.getFilter()).getFilters()) {
            if (f instanceof ContrastFilter) {
                ((ContrastFilter) f).setValue(sizeValue);
                exists = true;
            }
        }
        if (!exists) {
            filterGroup.addFilter(new ContrastFilter(sizeValue));
            gpuImageView.setFilter(filterGroup);
        }
        gpuImageView.requestRender();
    }

    // Áp dụng bộ lọc Hue với giá trị seekbar
    private void applyHue(int progress) {
        float hueValue = ParamMapper.toHue(progress);
        boolean exists = false;
        for (Filter f : ((FilterGroup) gpuImageView.getFilter()).getFilters()) {
            if (f instanceof HueFilter) {
                ((HueFilter) f).setValue(hueValue);
                exists = true;
            }
        }
        if (!exists) {
            filterGroup.addFilter(new HueFilter(hueValue));
            gpuImageView.setFilter(filterGroup);
        }
        gpuImageView.requestRender();
    }

    // Áp dụng bộ lọc hai tham số với giá trị seekbar (tham số thứ hai cố định 1.0)
    private void applySepia(int progress) {
        // Later changes call setAmount only, so the second constructor argument keeps the 1.0 it
        // was built with.
        float alphaValue = ParamMapper.toAlpha(progress);
        boolean exists = false;
        for (Filter f : ((FilterGroup) gpuImageView.getFilter()).getFilters()) {
            if (f instanceof SepiaFilter) {
                ((SepiaFilter) f).setAmount(alphaValue);
                exists = true;
            }
        }
        if (!exists) {
            filterGroup.addFilter(new SepiaFilter(alphaValue, 1.0f));
            gpuImageView.setFilter(filterGroup);
        }
        gpuImageView.requestRender();
    }

    // Áp dụng bộ lọc Saturation với giá trị seekbar
    private void applySaturation(int progress) {
        // Tool 3 feeds this. The first change appends the SaturationFilter, and later ones set its
        // value.
        float saturationValue = ParamMapper.toSaturation(progress);
        boolean exists = false;
        for (Filter f : ((FilterGroup) gpuImageView.getFilter()).getFilters()) {
            if (f instanceof SaturationFilter) {
                ((SaturationFilter) f).setValue(saturationValue);
                exists = true;
            }
        }
        if (!exists) {
            filterGroup.addFilter(new SaturationFilter(saturationValue));
            gpuImageView.setFilter(filterGroup);
        }
        gpuImageView.requestRender();
    }

    // Áp dụng bộ lọc RGB với giá trị seekbar
    protected void applyRgbValue(int progress) {
        float rgbValue = ParamMapper.toVibrance(progress);
        boolean exists = false;
        for (Filter f : ((FilterGroup) gpuImageView.getFilter()).getFilters()) {
            if (f instanceof RgbFilter) {
                ((RgbFilter) f).setRedBoost(rgbValue);
                exists = true;
            }
        }
        if (!exists) {
            // Only the first channel follows the slider. The other two stay at 1.0.
            filterGroup.addFilter(new RgbFilter(rgbValue, 1.0f, 1.0f));
            gpuImageView.setFilter(filterGroup);
        }
        gpuImageView.requestRender();
    }

    // Áp dụng bộ lọc Vignette với giá trị seekbar (lần đầu thêm với giá trị 0.75)
    protected void applyVignetteValue(int progress) {
        float vignetteValue = ParamMapper.toVignette(progress);
        boolean exists = false;
        for (Filter f : ((FilterGroup) gpuImageView.getFilter()).getFilters()) {
            if (f instanceof VignetteFilter) {
                ((VignetteFilter) f).setValue(vignetteValue);
                exists = true;
            }
        }
        if (!exists) {
            VignetteFilter vignetteFilter = new VignetteFilter();
            // On first use the slider position is not applied. The next change sets the mapped
            // value.
            vignetteFilter.setValue(0.75f);
            filterGroup.addFilter(vignetteFilter);
            gpuImageView.setFilter(filterGroup);
        }
        gpuImageView.requestRender();
    }

    // Xử lý sự kiện click vào các công cụ lọc, cập nhật icon và seekbar, hoặc áp dụng và thoát
    @Override
    public void onClick(View v) {
        // Icons are checked first, then the two buttons; any other id does nothing.
        int id = v.getId();

        if (id == R.id.filterView1) {
            selectedTool = 1;
            setIconsForTool(1);
            // setProgress calls onProgressChanged when the value changes, with fromUser false. So
            // picking a tool pushes its saved value into its own filter right away, because
            // selectedTool is already updated on the line above.
            configureSeekBar(100, 0, progress1);
        } else if (id == R.id.filterView2) {
            // Worked case for tool 2 right after start: the slider is at 50 and progress2 is 50.
            // setProgress therefore changes nothing, onProgressChanged does not run, and no
            // ContrastFilter is added until the slider moves.
            selectedTool = 2;
            setIconsForTool(2);
            configureSeekBar(100, 0, progress2);
        } else if (id == R.id.filterView3) {
            selectedTool = 3;
            setIconsForTool(3);
            configureSeekBar(100, 0, progress3);
        } else if (id == R.id.filterView4) {
            selectedTool = 4;
            setIconsForTool(4);
            configureSeekBar(100, 0, progress4);
        } else if (id == R.id.filterView5) {
            // From start, with the slider at 50, setMax(50) leaves it there and setProgress(0)
            // changes it. So applyRgbValue(0) runs at once and appends the RgbFilter before any
            // drag.
            selectedTool = 5;
            setIconsForTool(5);
            // Tool 5 gets a range of 0 to 50, so toVibrance receives at most 50. Because setMax
            // can clamp the current position, the old tool's value may be cut to 50 before
            // progress5 is set.
            configureSeekBar(50, 25, progress5);
        } else if (id == R.id.filterView6) {
            // Tool 6 saves 0 at first. When the slider is elsewhere, e.g. 50 at start, the first
            // tap moves it and runs applySepia(0), appending the sepia filter before any drag.
            selectedTool = 6;
            setIconsForTool(6);
            configureSeekBar(100, 0, progress6);
        } else if (id == R.id.filterView7) {
            // The first tap on tool 7 likewise runs applyVignetteValue when the slider is not at
            // 0, which appends a vignette at 0.75. Selecting the tool alone therefore changes the
            // preview.
            selectedTool = 7;
            setIconsForTool(7);
            configureSeekBar(100, 0, progress7);
        } else if (id == R.id.backButton) {
            // No result is delivered on this path.
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (id == R.id.applyButton) {
            // Áp dụng bộ lọc lên ảnh gốc, trả kết quả cho listener qua callback
            applyFilterAsync(sourceBitmap, gpuImageView.getFilter(), new BitmapResultListener() {
                @Override
                public void onResult(Bitmap filteredBitmap) {
                    // With no listener the result is dropped and the screen stays open.
                    if (listener != null) {
                        listener.onImageReady(filteredBitmap);
                        // The screen closes inside the callback and after the listener has the
                        // result, so nothing is popped before filtering finishes.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            });
        }
    }

    // Cập nhật giá trị filter khi SeekBar thay đổi trong lúc kéo (chưa chọn công cụ thì dùng công cụ 1)
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Tool 1 drives brightness, 2 contrast, 3 saturation, 4 fade, 5 the red gain (RGB), 6
        // sepia and 7 vignette. Case 0
        // means no tool has been clicked yet, and it acts as tool 1, which is also the icon shown
        // as selected at start.
        switch (selectedTool) {
            // fromUser is not checked, so positions set by configureSeekBar reach the filters just
            // as drags do; selectedTool alone picks the target.
            case 0:
            case 1:
                applyBrightness(progress);
                break;
            case 2:
                applyContrast(progress);
                break;
            case 3:
                applySaturation(progress);
                break;
            case 4:
                applyFade(progress);
                break;
            case 5:
                applyRgbValue(progress);
                break;
            case 6:
                applySepia(progress);
                break;
            case 7:
                applyVignetteValue(progress);
                break;
        }
    }
    /**
     * Nothing is needed when a drag starts: values are applied while it moves and saved when it
     * ends.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    // Lưu lại giá trị progress khi người dùng dừng tương tác với SeekBar
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saved values are written only when a drag ends. Changes made in code never reach this
        // method. Case 0 stores into progress1 to match onProgressChanged.
        switch (selectedTool) {
            // The saved value is what the slider shows when the finger lifts, clamped to the
            // tool's max. For example, a drag on tool 5 that ends at 40 stores progress5 = 40, and
            // the next tap on tool 5 restores 40.
            case 0:
            case 1:
                progress1 = seekBar.getProgress();
                break;
            case 2:
                progress2 = seekBar.getProgress();
                break;
            case 3:
                progress3 = seekBar.getProgress();
                break;
            case 4:
                progress4 = seekBar.getProgress();
                break;
            case 5:
                progress5 = seekBar.getProgress();
                break;
            case 6:
                progress6 = seekBar.getProgress();
                break;
            case 7:
                progress7 = seekBar.getProgress();
                break;
        }
    }
}
