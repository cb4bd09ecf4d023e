package app.model;

import java.io.Serializable;

/**
 * A team of a league table or game; favoriteName is the name shown when it is one of the club's teams.
 */
public class Team implements Serializable, Comparable<Team> {
    public String name;
    public String favoriteName;

    /**
     * favoriteName starts as the name until it is changed.
     */
    public Team(String name) {
        this.name = name;
        this.favoriteName = name;
    }

    @Override
    public int compareTo(Team another) {
        // Order, equality and hash rest on name alone, so favoriteName plays no part. A null name
        // throws in all three.
        return name.compareTo(another.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Team && name.equals(((Team) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
