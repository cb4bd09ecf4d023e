/*
 * Holds two strings; the hash comes from both joined together, while toString shows only the
 * first.
 */
package app.model;

import java.io.Serializable;

public class StringPair implements Serializable {
    private String first;
    private String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int hashCode() {
        // Because the strings are joined, "ab" with "c" and "a" with "bc" give the same hash.
        return (first + second).hashCode();
    }

    @Override
    public String toString() {
        return first;
    }
}
