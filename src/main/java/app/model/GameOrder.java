package app.model;

/**
 * Order in which a group's games are listed.
 */
public enum GameOrder {
    /**
     * The values a TeamGroup's gameOrder can hold. That field may also be null.
     */
    ORDER_DATE,
    ORDER_LEAGUE
}
