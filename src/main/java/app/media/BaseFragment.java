/*
 * Stores the host FragmentActivity at attach time so subclasses can use it directly; the field is
 * null before onAttach runs.
 */
package app.media;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the editor tab panel: keeps the host activity from onAttach.
 */
public class BaseFragment extends Fragment {
    protected FragmentActivity activity;
    protected int mImageId;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = requireActivity();
    }
}
