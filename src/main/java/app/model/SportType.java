/*
 * Lists the sports a team can play, including a value for no sport set.
 */
package app.model;

public enum SportType {
    SPORT_NONE,
    SPORT_HANDBALL,
    SPORT_SOCCER,
    SPORT_BEACHHANDBALL,
}
