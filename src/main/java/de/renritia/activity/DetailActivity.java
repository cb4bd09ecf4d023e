package de.renritia.activity;

import app.squad.StyledActionBarActivity;

// TODO(skeleton): the screen is written by its issue.
public class DetailActivity extends StyledActionBarActivity {
}
