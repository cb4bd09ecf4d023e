/*
 * Holds a venue address as five public strings and renders it: format joins the trimmed, non-blank
 * parts, and isEmpty, getQueryString and toString are presets of it with different parts and
 * separators.
 */
package app.model;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * A venue address; text is the venue's name.
 */
public class Address implements Serializable {
    public String id;
    public String text;
    public String street;
    public String zipCity;
    public String country;

    public Address(String id, String text, String street, String zipCity, String country) {
        this.id = id;
        this.text = text;
        this.street = street;
        this.zipCity = zipCity;
        this.country = country;
    }

    /**
     * The name counts but the country does not, so an address that has only a country is empty.
     */
    public boolean isEmpty() {
        return format("", true, false).isEmpty();
    }

    /**
     * Joins the non-empty parts with the separator; the flags add the venue name and the country.
     */
    public String format(String separator, boolean withName, boolean withCountry) {
        StringBuilder result = new StringBuilder();
        // A part left out by its flag is null and is skipped like a blank one.
        for (String part : new String[]{withName ? text : null, street, zipCity, withCountry ? country : null}) {
            if (!TextUtils.isEmpty(part) && !TextUtils.isEmpty(part.trim())) {
                // The separator goes only between parts, e.g. text "Hall", street " Main St " and
                // zipCity "" with ", " give "Hall, Main St".
                result.append(result.length() > 0 ? separator : "").append(part.trim());
            }
        }
        return result.toString();
    }

    public String getQueryString() {
        // Leaves out the name, adds the country, and Uri.encode turns each ", " into %2C%20.
        return Uri.encode(format(", ", false, true));
    }

    @Override
    public String toString() {
        return format(", ", true, false);
    }
}
