/*
 * Lets the user pick a sticker from 15 fixed groups of asset paths. A horizontal strip shows the
 * first sticker of each group, and tapping one fills a five-column grid with that group. Picking a
 * sticker pops this fragment off the back stack, then passes the sticker's path to the listener
 * given to newInstance. The grid adapter is built with selectedStickers, and selectGroup refills
 * that list in place, then refreshes the adapter.
 */
package com.media.soltara.slideshow.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.ArrayList;
import java.util.List;

import app.media.StickerAdapter;
import app.media.StickerGroupAdapter;

public class StickerFragment extends BaseFragment {
    /**
     * Set only through newInstance and called by onStickerPicked.
     */
    private StickerAdapter.Listener listener;
    private StickerAdapter stickerAdapter;
    private List<List<String>> stickerGroups;
    private List<String> selectedStickers = new ArrayList<>();

    /**
     * index is the position in the group strip, where 0 is folder 1, and must lie in 0..14.
     */
    private void selectGroup(int index) {
        selectedStickers.clear();
        selectedStickers.addAll(stickerGroups.get(index));
        stickerAdapter.refresh();
    }

    public static StickerFragment newInstance(StickerAdapter.Listener listener) {
        StickerFragment fragment = new StickerFragment();
        fragment.listener = listener;
        return fragment;
    }

    private void onStickerPicked(String item) {
        // goBack runs before the listener, so the back-stack pop is already requested when the
        // listener receives the path.
        goBack();
        listener.onStickerSelected(item);
    }

    /**
     * Builds folders 1 through 15 in order, so list index i holds folder i+1. The grid starts with
     * folder 1.
     */
    private void loadStickerGroups() {
        stickerGroups = new ArrayList<>();
        for (int i = 1; i <= 15; i++)
            stickerGroups.add(buildStickerList(i));
        selectedStickers.addAll(stickerGroups.get(0));
    }

    /**
     * Each group is a folder under sticker/ with files numbered from 1 up to a fixed count.
     * Folders 1, 2, 3, 13 and 15 hold .webp files and the rest hold .png. Example: index 14 gives
     * sticker/14/1.png through sticker/14/7.png. Any index outside 1..15 returns an empty list.
     */
    private ArrayList<String> buildStickerList(int index) {
        ArrayList<String> list = new ArrayList<>();
        switch (index){
            case 1:for (int i = 1;i<=20;i++){
                list.add("sticker/1/" +i+".webp");
            }
            break;
            case 2:for (int i = 1;i<=20;i++){
                list.add("sticker/2/" +i+".webp");
            }
            break;
            case 3:for (int i = 1;i<=88;i++){
                list.add("sticker/3/" +i+".webp");
            }
            break;
            case 4:for (int i = 1;i<=23;i++){
                list.add("sticker/4/" +i+".png");
            }
            break;
            case 5:for (int i = 1;i<=53;i++){
                list.add("sticker/5/" +i+".png");
            }
            break;
            case 6:for (int i = 1;i<=53;i++){
                list.add("sticker/6/" +i+".png");
            }
            break;
            case 7:for (int i = 1;i<=33;i++){
                list.add("sticker/7/" +i+".png");
            }
            break;
            case 8:for (int i = 1;i<=42;i++){
                list.add("sticker/8/" +i+".png");
            }
            break;
            case 9:for (int i = 1;i<=40;i++){
                list.add("sticker/9/" +i+".png");
            }
            break;
            case 10:for (int i = 1;i<=33;i++){
                list.add("sticker/10/" +i+".png");
            }
            break;
            case 11:for (int i = 1;i<=26;i++){
                list.add("sticker/11/" +i+".png");
            }
            break;
            case 12:for (int i = 1;i<=25;i++){
                list.add("sticker/12/" +i+".png");
            }
            break;
            case 13:for (int i = 1;i<=50;i++){
                list.add("sticker/13/" +i+".webp");
            }
            break;
            case 14:for (int i = 1;i<=7;i++){
                list.add("sticker/14/" +i+".png");
            }
            break;
            case 15:for (int i = 1;i<=35;i++){
                list.add("sticker/15/" +i+".webp");
            }
            break;
            default:

        }
        return list;
    }

    private void onCancelClicked(View v) {
        goBack();
    }

    @Override
    @Nullable
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_sticker_video, container, false);
    }

    @Override
    protected void setupViews(@NonNull View view) {
        loadStickerGroups();
        ArrayList<String> stickers = new ArrayList<>();
        // Each group's first path serves as its icon, so every group must be non-empty. All 15
        // built groups are.
        for (int i = 0; i < stickerGroups.size(); i++)
            stickers.add(stickerGroups.get(i).get(0));

        StickerGroupAdapter adapter = new StickerGroupAdapter(requireContext(), stickers,
                index -> selectGroup(index));
        RecyclerView iconRv = view.findViewById(R.id.rv_sticker_icon);
        iconRv.setLayoutManager(new LinearLayoutManager(requireContext(),
                LinearLayoutManager.HORIZONTAL, false));
        iconRv.setAdapter(adapter);

        stickerAdapter = new StickerAdapter(requireContext(), selectedStickers);
        stickerAdapter.setListener(item -> onStickerPicked(item));
        RecyclerView rv = view.findViewById(R.id.rv_sticker);
        rv.setLayoutManager(new GridLayoutManager(requireContext(), 5));
        rv.setAdapter(stickerAdapter);

        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            onCancelClicked(v);
        });
    }
}
