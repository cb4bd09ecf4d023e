package app.model;

import java.io.Serializable;

/**
 * One headed text of the club management overview.
 */
public class ManagementContact implements Serializable {
    /**
     * Both fields are set directly and may be null or empty.
     */
    public String title;
    public String text;
}
