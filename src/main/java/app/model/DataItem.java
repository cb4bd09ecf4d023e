package app.model;

import java.io.Serializable;

/**
 * Common base of the detail models shown in pagers: an optional image and an optional message.
 */
public abstract class DataItem implements Serializable {
    /**
     * Both fields may be null. ClubManagement.isEmpty checks message only for null.
     */
    public KeyValue image;
    public String message;
}
