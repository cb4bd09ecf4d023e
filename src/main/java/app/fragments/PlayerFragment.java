/*
 * Player detail page. It takes the Player handed in as the page item, passes its photo to the
 * inherited image handling, and fills in the number, name, position and three HTML cards for
 * personal info, career and stats. Each card is built in a StringBuilder through appendRow, which
 * skips empty values and puts a horizontal rule between rows, and is then rendered with
 * Html.fromHtml. The info and career cards fall back to a no-info paragraph when nothing was
 * added, while the stats card is hidden when buildStats returns null. Subclasses can add career
 * rows or stats by overriding appendVitaRows and buildStats.
 */
package app.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.tvoppum.app.R;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.display.AppSettings;
import app.model.Player;

public class PlayerFragment extends ImagePageFragment {

        protected Player player;

        /**
         * Resolves the header from a string resource and hands off to appendRow, so the
         * empty-value rule applies here too.
         */
        protected void appendResourceRow(StringBuilder stringBuilder, int headerRes, String value) {
            appendRow(stringBuilder, getString(headerRes), value);
        }

        /**
         * Newlines in value, with or without a carriage return, become <br /> so multi-line text
         * keeps its line breaks after Html.fromHtml.
         */
        protected void appendRow(StringBuilder stringBuilder, String header, String value) {

            // An empty or null value adds nothing, not even the separator, so absent fields leave
            // no blank rows.
            if (TextUtils.isEmpty(value)) {
                return;
            }

            // The rule goes only between rows: the first row finds an empty builder and adds none.
            if (stringBuilder.length() > 0) {
                stringBuilder.append("<hr />");
            }

            stringBuilder.append(String.format(
                    CalendarUtils.getDefaultLocale(),
                    "<strong>&nbsp;<br />%s</strong><p>%s</p>",
                    header,
                    value.replaceAll("\\r?\\n", "<br />")
            ));
        }

        private String buildPlayerInfo() {

            if (this.player == null) {
                return null;
            }

            StringBuilder info = new StringBuilder();

            appendResourceRow(info, R.string.player_nickname, player.nickname);

            if (player.team != null) {

                // The header defaults to the hand string, and only soccer teams switch it to the
                // foot string. Without a team the row is skipped.
                int resId = R.string.player_hand;

                switch (player.team.sport) {
                    case SPORT_SOCCER:
                        resId = R.string.player_foot;
                        break;
                }

                appendResourceRow(info, resId, player.footOrHand);
            }

            // Height and weight share one row, and their headers and values are joined with " / "
            // when both are present. Example: height 1.85 and weight 80 give a value like "1.85m /
            // 80kg". If neither is positive, both strings stay empty and appendRow drops the row.
            String weightHeader = "";
            String weightValue = "";

            if (player.height > 0) {
                weightHeader = getString(R.string.player_size);
                weightValue = String.format(CalendarUtils.getDefaultLocale(), "%.2fm", player.height);
            }

            if (player.weight > 0) {

                if (!TextUtils.isEmpty(weightHeader)) {
                    weightHeader += " / ";
                }

                weightHeader += getString(R.string.player_weight);

                if (!TextUtils.isEmpty(weightValue)) {
                    weightValue += " / ";
                }

                weightValue += String.format(CalendarUtils.getDefaultLocale(), "%dkg", player.weight);
            }

            appendRow(info, weightHeader, weightValue);

            String bdayOrbyearHeader = "";
            String bdayOrbyearValue = "";

            if (!TextUtils.isEmpty(player.birthday)) {
                // A birthday made only of digits is taken as a year. Example: "1990" gets the
                // birth-year header, while "12.03.1990" gets the birthday header.
                bdayOrbyearHeader = getString(TextUtils.isDigitsOnly(player.birthday) ? R.string.player_birth_year : R.string.player_birthday);
                bdayOrbyearValue = player.birthday;
            }

            // The birthplace joins the same row by the same " / " rule as height and weight.
            if (!TextUtils.isEmpty(player.birthplace)) {

                if (!TextUtils.isEmpty(bdayOrbyearHeader)) {
                    bdayOrbyearHeader += " / ";
                }

                bdayOrbyearHeader += getString(R.string.player_birthplace);

                if (!TextUtils.isEmpty(bdayOrbyearValue)) {
                    bdayOrbyearValue += " / ";
                }

                bdayOrbyearValue += player.birthplace;
            }

            appendRow(info, bdayOrbyearHeader, bdayOrbyearValue);

            appendResourceRow(info, R.string.player_martial_status, player.maritalStatus);
            appendResourceRow(info, R.string.player_nationality, player.nationality);
            appendResourceRow(info, R.string.player_hobbies, player.hobbies);
            appendResourceRow(info, R.string.player_life_motto, player.lifeMotto);
            appendResourceRow(info, R.string.player_more, player.more);

            // If every row was skipped, a single no-info paragraph replaces the empty card.
            if (info.length() == 0) {
                info.append("<p>");
                info.append(getString(R.string.player_no_info));
                info.append("</p>");
            }

            return info.toString();
        }

        /**
         * When the configured active-since text is set, the alternate format string is filled with
         * it as the header; otherwise the plain header is used.
         */
        protected void appendVitaRows(StringBuilder vita) {
            appendRow(vita, TextUtils.isEmpty(AppSettings.getInstance().squad_active_since_text)
                            ? getString(R.string.player_active_since)
                            : String.format(CalendarUtils.getDefaultLocale(), getString(R.string.player_active_since_alternate), AppSettings.getInstance().squad_active_since_text),
                    player.activeSince);

            appendResourceRow(vita, R.string.player_contract_until, player.contractUntil);
            appendResourceRow(vita, R.string.player_previous_clubs, player.previousClubs);
            appendResourceRow(vita, R.string.player_greatest_achievements, player.greatestAchievements);
        }

        private String buildPlayerVita() {

            StringBuilder vita = new StringBuilder();

            appendVitaRows(vita);

            if (vita.length() == 0) {
                vita.append("<p>");
                vita.append(getString(R.string.player_no_info));
                vita.append("</p>");
            }

            return vita.toString();
        }

        /**
         * Returns null rather than an empty string when there are no stats, and showDetails uses
         * that to hide the card. Here only a positive goal count produces a row.
         */
        protected String buildStats() {

            StringBuilder stats = new StringBuilder();

            if (player.goals > 0) {
                appendResourceRow(stats, R.string.player_goals, String.format(CalendarUtils.getDefaultLocale(), "%d", player.goals));
            }

            if (stats.length() == 0) {
                return null;
            }

            return stats.toString();
        }

        private void showDetails() {

            TextView frag_squad_player_info = rootView.findViewById(R.id.squad_player_info);
            frag_squad_player_info.setText(Html.fromHtml(buildPlayerInfo()));

            TextView frag_squad_player_vita = rootView.findViewById(R.id.squad_player_vita);
            frag_squad_player_vita.setText(Html.fromHtml(buildPlayerVita()));

            View frag_squad_player_stats_card = rootView.findViewById(R.id.squad_player_stats_card);

            // A null result hides the whole stats card, so a subclass that adds stats only needs
            // to append rows.
            if (buildStats() != null) {
                frag_squad_player_stats_card.setVisibility(View.VISIBLE);

                TextView frag_squad_player_stats = rootView.findViewById(R.id.squad_player_stats);
                frag_squad_player_stats.setText(Html.fromHtml(buildStats()));
            }

            else {
                frag_squad_player_stats_card.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // item comes from the pager base class. Its photo must be set here, before any view
            // exists, because the parent onCreateView runs reloadImage, which reads photo.
            player = (Player) item;

            if (player != null) {
                photo = player.photo;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The parent call inflates the layout and runs the first image reload.
            rootView = super.onCreateView(inflater, container, savedInstanceState);

            // With no player, the page keeps its inflated layout and no text fields are filled.
            if (player == null) {
                return rootView;
            }

            DebugLog.log(this, "onCreateView", "Creating " + getClass().getSimpleName() + " for player " + player.number);

            TextView frag_squad_player_number = rootView.findViewById(R.id.squad_player_number);
            TextView frag_squad_player_name = rootView.findViewById(R.id.squad_player_name);
            TextView frag_squad_player_position = rootView.findViewById(R.id.squad_player_position);

            frag_squad_player_number.setText(player.number);
            frag_squad_player_name.setText(player.name);
            frag_squad_player_position.setText(player.position);
            // The position line is hidden rather than left blank when it is empty.
            frag_squad_player_position.setVisibility(TextUtils.isEmpty(player.position) ? View.GONE : View.VISIBLE);

            showDetails();

            return rootView;
        }

        @Override
        protected void onShown() {

            DebugLog.log(this, "onPageSelected", "Player " + player.number + " was selected");

            super.onShown();
        }

        @Override
        protected int getImageId() {
            return R.id.squad_member_image;
        }

        /**
         * The female portrait is used only when gender is exactly "w"; an empty, null or any other
         * value gives the default portrait.
         */
        @Override
        protected int getPlaceholderRes() {
            return TextUtils.isEmpty(player.gender) || !player.gender.equals("w")
                    ? R.drawable.no_image_portrait
                    : R.drawable.no_image_portrait_w;
        }

}
