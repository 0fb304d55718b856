/*
 * Base for these fragments that calls the subclass hook setupViews right after the framework's
 * onViewCreated, and offers helpers that pop the host activity's fragment back stack.
 */
package com.media.soltara.slideshow.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    @Override
    public void onViewCreated(
            @NonNull View view, @Nullable Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    /**
     * Runs on every view creation, so work done here repeats whenever the view is rebuilt.
     */
    protected abstract void setupViews(@NonNull View view);

    public void closeFragment(boolean isEdit) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    protected void goBack(){
        requireActivity().getSupportFragmentManager().popBackStack();
    }
}
