/*
 * Base fragment whose layout and optional options menu come from its arguments. create
 * instantiates a subclass by reflection and stores the layout and menu resource ids in its
 * arguments. onCreate and onCreateOptionsMenu inflate the menu when its id is positive.
 * onCreateView inflates the layout id, falling back to getDefaultLayout when none was given.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.squad.StyledActionBarActivity;

/**
 * This is a base fragment which provides some convenience methods
 *
 */
public abstract class LayoutFragment extends Fragment {

    /**
     * The class needs a public no-argument constructor; any instantiation failure becomes a
     * RuntimeException naming the class. Passing 0 as menuId means no menu, since later checks
     * require a positive id.
     */
    public static <T extends LayoutFragment> T create(Class<T> fragmentClass,
            int layoutId, int menuId) {

        T fragment;

        try {
            fragment = fragmentClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(
                    "You have to choose a valid class for instantiating. Invalid class: "
                            + fragmentClass.getSimpleName());
        }

        Bundle bundle = new Bundle();

        bundle.putInt("layout", layoutId);
        bundle.putInt("menu", menuId);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fragments given a positive menu id take part in the options menu callbacks.
        if (getArguments() != null && getArguments().getInt("menu") > 0) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getArguments() != null && getArguments().getInt("menu") > 0) {
            inflater.inflate(getArguments().getInt("menu"), menu);
        }
        // Menu icons are restyled only when the host is a StyledActionBarActivity.
        if (getActivity() != null && getActivity() instanceof StyledActionBarActivity) {
            ((StyledActionBarActivity)getActivity()).applyLightIcons(menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the superclass is kept as is. Otherwise a positive layout argument
        // wins over the subclass default, and the view is inflated against the container without
        // being attached to it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            int layout;
            if (getArguments() != null && getArguments().getInt("layout") > 0) {
                layout = getArguments().getInt("layout");
            } else {
                layout = getDefaultLayout();
            }
            view = inflater.inflate(layout, container, false);
        }
        return view;
    }

    /** Override to provide default layout of the fragment */
    protected int getDefaultLayout() {
        throw new RuntimeException("You have to override getDefaultLayout" +
                " if you are not specifing a layout for " + getClass().getSimpleName());
    }

}
