/*
 * Pages through an array of serializable items with a ViewPager, one page fragment per item, and
 * keeps the previous and next menu buttons in step with the shown page. Subclasses supply the
 * items through getMembers and an adapter through createPagerAdapter; setupPager stores the items,
 * installs the adapter and listens for page changes, and the selected position survives recreation
 * through the saved state. Each page gets its index and item as arguments, and the adapter records
 * created pages so onPageSelected can call onShown on the new one. Static helpers decode images
 * downsampled to a target width and open them full screen on tap.
 */
package app.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.renritia.activity.FullScreenImageActivity;
import de.tvoppum.app.R;

import java.io.Serializable;

import app.calendar.DebugLog;
import app.display.BackgroundImages;

/**
 * Abstract fragment class for a pager. Implementations have to provide a PageAdapter of their item type T. The PageAdapter has to return a PageFragment for each item position.
 *
 * @param <T> type of the paged items
 */
public abstract class PagerFragment<T extends Serializable> extends LayoutFragment implements ViewPager.OnPageChangeListener {

    /**
     * Doubles the factor while half the width divided by it still exceeds reqWidth. For width 4000
     * and reqWidth 1000: halfWidth is 2000, 2000/1 > 1000 gives 2, then 2000/2 = 1000 stops, so
     * the factor is 2 and the decoded width 2000. A width at or under reqWidth keeps factor 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
        // Raw width of image
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (width > reqWidth) {

            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps width larger
            // than the requested width.
            while ((halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes in two passes: a bounds-only pass fills outWidth and outHeight without loading
     * pixels, then the real decode uses the computed inSampleSize.
     */
    public static Bitmap decodeSampledBitmap(String fileName, String folder, int reqWidth) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BackgroundImages.decodeFile(fileName, folder, options);

        int h = options.outHeight;
        int w = options.outWidth;
        DebugLog.debugStatic(PagerFragment.class, "decodeSampledBitmapFromResource", "h: " + h + " - w: " + w);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth);
        int inSampleSize = options.inSampleSize;
        DebugLog.debugStatic(PagerFragment.class, "decodeSampledBitmapFromResource", "inSampleSize: " + inSampleSize);
        // A factor of zero is replaced by 1 before the full decode.
        if (options.inSampleSize == 0) options.inSampleSize = 1;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BackgroundImages.decodeFile(fileName, folder, options);
    }

    /**
     * Fills the ImageView with the given id with the image scaled to screen.x and attaches a tap
     * handler that opens it full screen.
     */
    public static void setupImage(final Fragment context, View rootView, int id, String fileName, String folder, Point screen, final boolean allowMaximize) {
        ImageView img = rootView.findViewById(id);
        img.setImageBitmap(PagerFragment.decodeSampledBitmap(fileName, folder, screen.x));
        img.setOnClickListener(v -> openFullScreen(allowMaximize, context, fileName, folder, v));
    }

    /**
     * Passes file name and folder as extras; nothing starts when allowMaximize is false or the
     * fragment has no activity.
     */
    private static void openFullScreen(boolean allowMaximize, Fragment context, String fileName, String folder, View v) {
        if (allowMaximize) {
            Intent intent = new Intent(context.getActivity(), FullScreenImageActivity.class);
            intent.putExtra("filename", fileName);
            intent.putExtra("folder", folder);
            if (context.getActivity() != null) {
                context.getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Items being paged, taken from getMembers in setupPager; while null, the adapter counts zero
     * pages and the button code does nothing.
     */
    public T[] items;
    /**
     * Index of the selected page: restored in onCreate, updated by onPageSelected, saved in
     * onSaveInstanceState and applied by setupPager.
     */
    protected int position;
    protected ViewPager pager;
    /**
     * The four menu items form pairs, and for each direction either the active or the disabled
     * item is visible.
     */
    protected MenuItem nextItem;
    protected MenuItem previousItem;
    protected MenuItem nextDisabledItem;
    protected MenuItem previousDisabledItem;

    protected abstract T[] getMembers();

    abstract protected PageAdapter createPagerAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu runs and the navigation buttons are found.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(getString(R.string.save_pager_position));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        pager = view.findViewById(R.id.pager);

        // The pager must be looked up before setupPager, which uses it.
        setupPager();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the page index under the string-resource key that onCreate reads back.
        outState.putInt(getString(R.string.save_pager_position), position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Get menu items
        previousItem = menu.findItem(R.id.action_previous);
        previousDisabledItem = menu.findItem(R.id.action_previous_disabled);
        nextItem = menu.findItem(R.id.action_next);
        nextDisabledItem = menu.findItem(R.id.action_next_disabled);

        // All are required
        if (previousItem == null || nextItem == null || previousDisabledItem == null || nextDisabledItem == null) {
            throw new RuntimeException("You have to include previous and next buttons in your menu for " + getClass().getSimpleName());
        }

        // Set visible items
        onPageSelected(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_previous:
            // Moves one page back unless on the first; the press is consumed either way and never
            // reaches super.
            if (pager.getCurrentItem() > 0) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
            return true;
        case R.id.action_next:
            // Without members there are no items, and so no next one.
            if (items != null && pager.getCurrentItem() < items.length - 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.fragment_pager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int newPosition) {
        // The index is stored first so getPage and the button toggles use it; onCreateOptionsMenu
        // also calls this with the restored position to set the initial buttons.
        position = newPosition;
        // The page is null while the adapter has not created that fragment, and onShown is then
        // skipped.
        PageFragment page = pager.getAdapter() == null ? null : ((PageAdapter) pager.getAdapter()).getPage(position);
        if (page != null) {
            page.onShown();
        }

        // Toggle next/previous buttons
        if (nextItem != null && items != null) {
            // With 3 items, position 2 is the last, so next shows disabled, and position 0 shows
            // previous disabled; a single item disables both.
            if (position < items.length - 1) {
                nextItem.setVisible(true);
                nextDisabledItem.setVisible(false);
            } else {
                nextItem.setVisible(false);
                nextDisabledItem.setVisible(true);
            }

            if (position != 0) {
                previousItem.setVisible(true);
                previousDisabledItem.setVisible(false);
            } else {
                previousItem.setVisible(false);
                previousDisabledItem.setVisible(true);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * getMembers is called twice, the first time only to test for null; without members items
     * keeps its earlier value.
     */
    public void setupPager() {
        // Without members no adapter is set, and onPageSelected then finds no page.
        if (getMembers() == null) {
            return;
        }
        items = getMembers();

        PageAdapter pagerAdapter = createPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        pager.setCurrentItem(position);
    }

    /**
     * Rebuilds the pages after the members or the position changed.
     */
    public void updatePager() {
        if (pager != null) {
            // setupPager adds this listener again, so removing it first keeps a single
            // registration.
            pager.removeOnPageChangeListener(this);
            setupPager();
        }
    }

    /**
     * Base for one page: reads its index and item from the arguments the adapter sets, records the
     * screen size, and tags its root view with the index.
     */
    public abstract static class PageFragment extends LayoutFragment {

        protected int position;
        protected Object item;
        protected Point screenSize;
        protected View rootView;
        public ImageView image;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            position = getArguments().getInt("pos");
            item = getArguments().getSerializable("item");
            // Screen size in pixels from the default display, which subclasses can pass to
            // setupImage as the target width.
            screenSize = new Point(getActivity().getWindowManager().getDefaultDisplay().getWidth(), getActivity().getWindowManager().getDefaultDisplay().getHeight());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            view.setTag(position);
            image = view.findViewById(getImageId());
            rootView = view;

            return view;
        }

        /**
         * Subclasses with an image return its view id, so destroyItem can release that image's
         * bitmap.
         */
        protected int getImageId() {
            return 0;
        }

        // Implementing classes can react to page being shown
        protected abstract void onShown();

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
        }
    }

    /**
     * Inner class so it can read the outer fragment's items. pages is sized from getCount in the
     * constructor, so it matches the items present when the adapter is built; setupPager builds a
     * new adapter each time.
     */
    public abstract class PageAdapter extends FragmentStatePagerAdapter {

        protected PageFragment[] pages;

        public PageAdapter(FragmentManager fm) {
            super(fm);

            pages = new PageFragment[getCount()];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            PageFragment page = (PageFragment) object;
            // Clearing a bitmap drawable before the page is destroyed drops the ImageView's
            // reference to the bitmap.
            if (page.image != null && page.image.getDrawable() != null && page.image.getDrawable() instanceof BitmapDrawable) {
                page.image.setImageDrawable(null);

                DebugLog.debug(this, "destroyItem", "Recycling item at position " + position);
            }

            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds the page from the class, layout and flags chosen for this position; any
            // arguments it already has are kept and extended with pos and item, which
            // PageFragment.onCreate reads back.
            PageFragment fragment = create(getPageClass(position), getLayoutRes(position), getPageFlags(position));

            // Recorded so getPage can reach the page for onShown; entries stay null until that
            // position is created.
            pages[position] = fragment;

            Bundle args = fragment.getArguments();
            if (args == null) {
                args = new Bundle();
            }

            args.putInt("pos", position);
            args.putSerializable("item", items[position]);

            fragment.setArguments(args); // Set the position index using the fragment's Bundle object

            return fragment;
        }

        /**
         * No flags by default; subclasses may return flags per position.
         */
        protected int getPageFlags(int position) {
            return 0;
        }

        protected abstract Class<? extends PageFragment> getPageClass(int position);

        protected abstract int getLayoutRes(int position);

        /**
         * Returns null for an index past the array or a page not yet created.
         */
        public PageFragment getPage(int position) {
            if (pages == null || position >= pages.length) return null;
            return pages[position];
        }
    }
}
