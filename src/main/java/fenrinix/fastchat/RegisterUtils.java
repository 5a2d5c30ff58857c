/*
 * Reads and writes app flags in the private "fastchat" shared preferences: whether onboarding
 * shows (default true), whether pro is owned (default false), plus a scan limit and a last photo
 * position that are only written here. The setters use apply, so the disk write is asynchronous,
 * but later reads in the process see the value at once.
 */
package fenrinix.fastchat;

import android.content.Context;
import android.content.SharedPreferences;

public class RegisterUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("fastchat", Context.MODE_PRIVATE);
    }

    public static boolean getOnBoardingShow(Context context) {
        return prefs(context).getBoolean("onBoardingShow", true);
    }

    public static void setOnBoardingShow(Context context, boolean show) {
        prefs(context).edit().putBoolean("onBoardingShow", show).apply();
    }

    public static boolean getHasPro(Context context) {
        return prefs(context).getBoolean("hasPro", false);
    }

    public static void setHasPro(Context context, boolean hasPro) {
        prefs(context).edit().putBoolean("hasPro", hasPro).apply();
    }

    public static void setLimitScan(Context context, int limit) {
        prefs(context).edit().putInt("limitScan", limit).apply();
    }

    public static void setLastPhotoPos(Context context, int pos) {
        prefs(context).edit().putInt("lastPhotoPos", pos).apply();
    }
}
