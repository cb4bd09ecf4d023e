package de.renritia.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.Harness;
import app.display.AppState;
import de.tvoppum.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends Harness {

    @Test
    public void startShowsTheFirstTeamsStandingsFromTheServer() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle(3000);
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(3, AppState.getInstance().teams.length);
        assertEquals("h1", AppState.getInstance().getCurrentTeam().groupID);
        assertTrue(AppState.getInstance().standings.size() > 0);
        assertEquals("TuS Bösinghoven", AppState.getInstance().standings.get(0).get("team.name"));
    }
}
