/*
 * Adds the profile fields of the player pages to those of RosterPlayer without any logic; Official
 * extends it with phone, mobile, e-mail and education.
 */
package app.model;

/**
 * A squad member with the profile fields of the player pages.
 */
public class Player extends RosterPlayer {
    public String nickname;
    public String birthday;
    public String birthplace;
    public String maritalStatus;
    public String footOrHand;
    public String nationality;
    public String activeSince;
    public String contractUntil;
    public String previousClubs;
    public String greatestAchievements;
    public String hobbies;
    public String lifeMotto;
    public String more;
    public String gender;
    public KeyValue photo;
    public float height;
    public int weight;
    public int goals;
    public TeamGroup team;
}
