package model;

/**
 * A calendar of the device's calendar provider.
 */
public class CalendarItem {
    /**
     * Boxed, so it may be null; compare with equals, not ==.
     */
    public Integer id;
    public String name;
    public String owner;

    public CalendarItem(Integer id, String name, String owner) {
        this.id = id;
        this.name = name;
        this.owner = owner;
    }
}
