/*
 * Shows one official's page, adding an education row before the inherited vita rows and building
 * no statistics text.
 */
package app.fragments;

import de.tvoppum.app.R;

import app.model.Official;

public class SquadMemberFragment extends PlayerFragment {

	@Override
	protected void appendVitaRows(StringBuilder html) {
		appendResourceRow(html, R.string.staff_education, ((Official) player).education);

		super.appendVitaRows(html);
	}

	@Override
	protected String buildStats() {
		return null;
	}
}
