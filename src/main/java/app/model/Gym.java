package app.model;

import java.io.Serializable;

/**
 * A gym of the club management data.
 */
public class Gym implements Serializable {
    public String title;
    public String subtitle;
    /**
     * Address and image may be null. Address.isEmpty tells whether an address has anything to
     * show.
     */
    public Address address;
    public String description;
    public KeyValue image;
}
