package de.renritia.activity;

import de.tvoppum.app.R;

// TODO(skeleton): the screen is written by its issue.
public class QualificationActivity extends BaseDrawerActivity {
    @Override
    protected int getDrawerSelectedId() {
        return R.id.action_qualification;
    }
}
