/*
 * Holds a serializable pair of public strings, a key and its value.
 */
package app.model;

import java.io.Serializable;

public class KeyValue implements Serializable {
    public String key;
    public String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
