package app.fragments;

import android.content.Context;

import java.io.Serializable;

import app.model.DataItem;
import app.squad.SquadPagerActivity;

/**
 * Pager fragment that takes its data from the host activity when that activity is a
 * SquadPagerActivity. With any other host, data stays null.
 */
public abstract class ViewPagerFragment<T extends Serializable, U extends DataItem> extends PagerFragment<T> {

    protected U data;

    public void refreshCurrentPage() {

        // Resumes an image reload on the current page that was deferred after a failed download.
        ImagePageFragment imagePageFragment = (ImagePageFragment) ((PageAdapter)pager.getAdapter()).getPage(pager.getCurrentItem());

        if (imagePageFragment != null) {
            imagePageFragment.reloadIfPending();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof SquadPagerActivity) {

            //noinspection unchecked
            data = (U) ((SquadPagerActivity) context).squad;
        }
    }

}
