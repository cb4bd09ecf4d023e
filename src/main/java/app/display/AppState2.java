package app.display;

import app.model.Game;

public class AppState2 {

    public static boolean isOffline;

    public static boolean appActive;

    public static Game currentGame;

    public static long startTime;

    public static int sessionCount;

    public static String clientName;

    public static boolean dialogsDisabled;
}
