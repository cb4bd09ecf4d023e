/*
 * Process-wide session state kept in public static fields that other classes read and write
 * directly; BasePresenter reads clientName.
 */
package app.display;

import app.model.Game;

public class AppSession {

    public static boolean sponsorShown;

    public static boolean appActive;

    public static Game currentGame;

    public static long sponsorShownSince;

    public static int sponsorMinimumVisibility;

    public static String clientName;

    public static boolean dialogsDisabled;
}
