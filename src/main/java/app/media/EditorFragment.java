package app.media;

/**
 * Common type of the panes that EditorTabsFragment shows one at a time.
 */
public abstract class EditorFragment extends BaseFragment {
}
