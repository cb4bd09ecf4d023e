package de.renritia.activity.management;

import de.renritia.activity.BaseDrawerActivity;
import de.tvoppum.app.R;

// TODO(skeleton): the screen is written by its issue.
public class ManagementActivity extends BaseDrawerActivity {
    @Override
    protected int getDrawerSelectedId() {
        return R.id.action_management;
    }
}
