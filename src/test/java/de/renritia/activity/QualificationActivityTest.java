/*
 * Checks that the drawer entry opens the qualification standings in a separate activity. The entry
 * passes the chosen qualification and the list of qualifications as extras keyed with the package
 * name. The standings it loads stay apart from the club's team state.
 */
package de.renritia.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import app.Harness;
import app.display.AppState;
import app.display.DefaultSettings;
import app.model.TeamGroup;
import de.tvoppum.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QualificationActivityTest extends Harness {

    /**
     * The loop sleeps for real and settles at most 50 times, about five seconds in all. It stops
     * as soon as the pager is visible. It does not assert, so callers check the pager themselves.
     */
    private static QualificationActivity open(Intent intent) throws Exception {
        QualificationActivity qualification = Robolectric.buildActivity(QualificationActivity.class, intent).setup().get();
        // the loading sponsor stays up for its minimum time, counted in real time
        for (int i = 0; i < 50 && qualification.findViewById(R.id.pager).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            settle(100);
        }
        return qualification;
    }

    @Test
    public void drawerOpensTheQualificationsStandings() throws Exception {
        // Clears the static "instance" field of DefaultSettings, so the next start does not reuse
        // one already set.
        setStatic(DefaultSettings.class, "instance", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(3000);
        NavigationView drawer = main.findViewById(R.id.drawer);
        assertTrue(drawer.getMenu().findItem(R.id.action_qualification).isVisible());

        drawer.getMenu().performIdentifierAction(R.id.action_qualification, 0);
        settle(200);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(QualificationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("q-ajgd", intent.getStringExtra(main.getPackageName() + ".qualificationID"));
        assertEquals("q-ajgd", ((TeamGroup[]) intent.getSerializableExtra(main.getPackageName() + ".qualifications"))[0].groupID);

        QualificationActivity qualification = open(intent);
        // The activity's own state is read here, not AppState.getInstance(), which still holds the
        // three club teams.
        AppState state = qualification.getState();
        assertEquals(View.VISIBLE, qualification.findViewById(R.id.pager).getVisibility());
        assertEquals("q-ajgd", state.getCurrentTeam().groupID);
        assertEquals(4, state.standings.size());
        assertEquals("HSG Wesel", state.standings.get(0).get("team.name"));
        assertEquals("Oberliga-Qualifikation A-Jugend, Gruppe 2", state.standings.get(0).get("leagueName"));
        assertEquals(4, qualification.standingsAdapter.getCount());
        // the club's teams stay with the team screen
        assertEquals(3, AppState.getInstance().teams.length);
    }

    @Test
    public void thePickerOffersTheRoundsAlone() throws Exception {
        // The same reset as in the first test, done before the edited data is loaded.
        setStatic(DefaultSettings.class, "instance", null);
        Path file = data.resolve("data.json");
        byte[] original = Files.readAllBytes(file);
        // Adds a round "q-ajgd1" at the front of the "q" array, so it is listed before the
        // existing qualification.
        Files.write(file, new String(original, StandardCharsets.UTF_8).replace("\"q\": [", "\"q\": [{\"i\": \"q-ajgd1\", \"t\": \"Runde 1\", \"sp\": 1, \"l\": [\"q-aj-quali\"]},")
                .getBytes(StandardCharsets.UTF_8));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle(3000);
            ((NavigationView) main.findViewById(R.id.drawer)).getMenu().performIdentifierAction(R.id.action_qualification, 0);
            settle(200);
            QualificationActivity qualification = open(shadowOf(main).getNextStartedActivity());
            // The picker must offer exactly two entries. The selection stays on "q-ajgd" even
            // though the added round comes first.
            assertEquals(2, ((Spinner) qualification.findViewById(R.id.spinner)).getCount());
            assertEquals("q-ajgd", qualification.getState().getCurrentTeam().groupID);
        } finally {
            Files.write(file, original);
        }
    }
}
