/*
 * Contract a screen implements so a presenter can reach its AppState, report loading results,
 * reset and render it, and reach its root view and activity.
 */
package app.display;

import android.view.View;

import de.renritia.activity.BaseDrawerActivity;

public interface ScreenView {
    AppState getState();

    void onDataLoaded(boolean dataChanged);

    void resetViews();

    void renderViews();

    void onDataFromServer(boolean dataChanged);

    View getRootView();

    BaseDrawerActivity getActivity();
}
