/*
 * Describes one roster entry by number, name and position. It shows itself either as its number or
 * as "number (name)", and sorts by number, numerically when both numbers are all digits, then by
 * name.
 */
package app.model;

import android.text.TextUtils;

import java.io.Serializable;

public class RosterPlayer implements Serializable, Comparable<RosterPlayer> {
    public String name;
    public String number;
    public String position;

    public RosterPlayer() {
    }

    public RosterPlayer(String number, String name, String position) {
        this.number = number;
        this.name = name;
        this.position = position;
    }

    @Override
    public String toString() {
        return number;
    }

    public String displayName() {
        return number + " (" + name + ")";
    }

    @Override
    public int compareTo(RosterPlayer other) {
        // If either number is null, the difference stays 0 and the names decide. For example, "9"
        // against "10" gives -1, so 9 comes first, while "9" against "10a" compares as text and
        // puts "10a" first.
        int numberDifference = 0;
        if (number != null && other.number != null) {
            if (TextUtils.isDigitsOnly(number) && TextUtils.isDigitsOnly(other.number)) {
                numberDifference = Integer.parseInt(number) - Integer.parseInt(other.number);
            } else {
                numberDifference = number.compareTo(other.number);
            }
        }
        if (numberDifference != 0) {
            return numberDifference;
        }
        if (name != null && other.name != null) {
            return name.compareTo(other.name);
        }
        // If either name is also null, the two entries count as equal.
        return 0;
    }
}
