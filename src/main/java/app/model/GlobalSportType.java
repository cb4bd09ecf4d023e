/*
 * Enumerates sport kinds at the global level, including a multiple-sport value and tournament
 * variants.
 */
package app.model;

public enum GlobalSportType {
    GLOBAL_SPORT_MULTIPLE,
    GLOBAL_SPORT_HANDBALL,
    GLOBAL_SPORT_SOCCER,
    GLOBAL_SPORT_HANDBALL_TOURNAMENT,
    GLOBAL_SPORT_SOCCER_TOURNAMENT,
}
