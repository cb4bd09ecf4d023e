/*
 * A score that carries only a home offset and prints it as a space followed by the number, for
 * example " 3".
 */
package app.model;

public class ScoreOffset extends Score {
    public ScoreOffset(int offset) {
        super();
        this.homeGoals = offset;
    }

    public String toString() {
        return " " + homeGoals;
    }
}
