package app.squad;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import app.calendar.DebugLog;
import app.fragments.LayoutFragment;
import app.fragments.ViewPagerFragment;
import app.model.DataItem;

import de.tvoppum.app.R;

/**
 * Base for activities that page through the data of one squad (or of the club management) passed
 * in the intent under the package name plus ".squad".
 */
public abstract class SquadPagerActivity<T extends DataItem> extends StyledActionBarActivity {

    /**
     * Null when the intent lacks the extra. The cast is unchecked, so a different DataItem
     * subclass only fails later, when used as T.
     */
    public T squad;

    /**
     * The fragment in the players container is cast without a check, so this handler only works
     * while that container holds a ViewPagerFragment.
     */
    public void OnClickReloadSquadMemberImage(View v) {
        DebugLog.log(this, "OnClickReloadSquadMemberImage", "Click reload image");

        ViewPagerFragment fragment = (ViewPagerFragment)
                getSupportFragmentManager().findFragmentById(R.id.container_players);
        fragment.refreshCurrentPage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The squad is read from the intent before the base class is created
        this.squad = (T) getIntent().getSerializableExtra(
                getPackageName() + ".squad");

        // The squad must be read before super.onCreate because that call runs the base class theme
        // setup and the rest of this method depends on it being set.
        super.onCreate(savedInstanceState);

        // The layout is set before the null check, so the content view exists even without a
        // squad.
        setContentView(R.layout.activity_squad_players);

        // A missing squad extra leaves the layout without a fragment or up button; the activity
        // stays open but empty.
        if (squad == null) {
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, so adding again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_players, LayoutFragment.create(this.getFragmentClass(), 0, getMenuRes()))
                    .commit();
        }
    }

    /**
     * The subclass picks the fragment placed in the players container.
     */
    protected abstract Class<? extends LayoutFragment> getFragmentClass();

    /**
     * The menu resource handed to that fragment.
     */
    protected abstract int getMenuRes();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled here. Other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:

                // Navigate up (close activity in this case)
                onBackPressed();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
