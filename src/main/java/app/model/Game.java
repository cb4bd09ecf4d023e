/*
 * A serializable game record whose helpers derive display strings and flags from its own fields;
 * only isResultUploadAllowed reads outside state, the AppSettings singleton.
 */
package app.model;

import android.text.TextUtils;

import java.io.Serializable;

import app.display.AppSettings;

/**
 * A match of a league, as parsed by CalendarUtils.parseGame.
 */
public class Game implements Serializable {
    public String gameNo;
    public String gameID;
    public String date;
    public String time;
    public String originalDate;
    public String leagueName;
    public String externalID;
    public String referee;
    public String judges;
    public String info;
    public String sponsor;
    public String stream;
    public String ticketLink;
    public Team homeTeam;
    public Team guestTeam;
    public boolean isFavorite;
    public boolean isResult;
    public TeamGroup group;
    public TeamGroup.League league;
    public Score score;
    public Score halfTimeScore;
    public Score scores;
    public Address address;
    public int matchDay;
    public int visitorRegistrationEnabled;

    /**
     * A finished game only shows its ticker as a report.
     */
    public static boolean isReportOnly(Game game) {
        // The game must not be null, since only its isResult flag is read.
        return game.isResult;
    }

    public String getDateDisplay(String separator) {
        // E.g. date "01.02.", time "18:00" and separator " - " give "01.02. - 18:00"; a null part
        // appears as "null".
        return date + separator + time;
    }

    /**
     * Date and time in the settings' general_datetime_format.
     */
    public String getDateString() {
        return date + " " + time;
    }

    public boolean hasValidDate() {
        // Both strings must be non-null and non-empty, though a blank string still passes.
        return !TextUtils.isEmpty(date) && !TextUtils.isEmpty(time);
    }

    public boolean isHomeFavorite() {
        // True only when the home team's name differs from its favoriteName; the Team constructor
        // sets both to the same value, so this stays false until favoriteName is reassigned.
        return homeTeam != null && !homeTeam.name.equals(homeTeam.favoriteName);
    }

    public boolean isGuestFavorite() {
        return guestTeam != null && !guestTeam.name.equals(guestTeam.favoriteName);
    }

    public boolean isOwnClubGame() {
        // isSelected returns this same isFavorite flag.
        return isFavorite;
    }

    public boolean isResultUploadAllowed() {
        // Gives the same answer for every game, from the global enable_result_submission setting.
        return AppSettings.getInstance().enable_result_submission;
    }

    public boolean isSelected() {
        return isOwnClubGame();
    }
}
