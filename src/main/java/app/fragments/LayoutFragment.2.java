package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.tvoppum.app.R;

/**
 * This is a base class that can be instantiated similar to a normal fragment but that renders another fragment subclass. This way, fragments can be created without defining a layout through
 * XML, but rather just by providing a layout id and the type of fragment to be loaded. Useful for creating fragments of different layouts inside a pager.
 */
public class LayoutFragment extends Fragment {

    private static final String KEY_FRAGMENT_CLASS = "app_layoutfragment_key_fragment_class";
    private static final String KEY_LAYOUT_ID = "app_layoutfragment_key_layout_id";
    private static final String KEY_FLAGS = "app_layoutfragment_key_flags";

    @SuppressWarnings("unused")
    public LayoutFragment() {
        // Fragments need a public no-argument constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The class is read from arguments that create writes, so a fragment built without create
        // has no arguments here.
        @SuppressWarnings("unchecked") Class<? extends Fragment> fragmentClazz = (Class<? extends Fragment>) getArguments().getSerializable(KEY_FRAGMENT_CLASS);
        // Only the options-menu flag is acted on, and other flag bits are ignored.
        boolean hasOptionsMenu = FragmentHelper.hasFlag(getArguments().getInt(KEY_FLAGS), Fragments.FLAG_HAS_OPTIONS_MENU);
        if (hasOptionsMenu) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to getDefaultLayout when no layout id was passed in the arguments.
        return inflater.inflate(getArguments().getInt(KEY_LAYOUT_ID, getDefaultLayout()), container, false);
    }

    @SuppressWarnings("SameReturnValue")
    protected int getDefaultLayout() {
        return R.layout.fragment_layout;
    }

    public static <T extends Fragment> T create(Class<T> cls, int layout, int flags) {
        T fragment;
        try {
            // Uses reflection, so every class passed in needs a public no-argument constructor.
            fragment = cls.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            //noinspection ConstantConditions
            fragment = cls.cast(null);
            e.printStackTrace();
        }

        Bundle args = new Bundle();
        args.putSerializable(LayoutFragment.KEY_FRAGMENT_CLASS, cls);
        args.putInt(LayoutFragment.KEY_LAYOUT_ID, layout);
        args.putInt(LayoutFragment.KEY_FLAGS, flags);

        fragment.setArguments(args); // Set the position index using the fragment's Bundle object

        return fragment;
    }
}
