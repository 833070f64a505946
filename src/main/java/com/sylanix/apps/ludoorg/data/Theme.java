/*
 * Holds one color theme by numeric id. Its hex color strings are read from and written to private
 * preferences under keys made of the field name and the id, and setColorValues parses them into
 * ints for drawing. After changing a string field, call setColorValues to refresh the ints and
 * saveTheme to keep the change.
 */
package com.sylanix.apps.ludoorg.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class Theme {

    public int id;

    public String bgColorDark, bgColorLite;
    public String textColorLite, textColorDark, textColorWhite;
    public String headerViewTextColor;

    /**
     * Parsed from the string fields by setColorValues, and headerViewTextColor has no int form.
     */
    public int colorBgDark, colorBgLite;
    public int colorTextLite, colorTextDark, colorTextWhite;

    public String folderPath;

    public boolean isDefault() {
        return id == 0;
    }

    public void loadTheme(Context context, int id) {
        this.id = id;

        SharedPreferences sharedPreferences = context.getSharedPreferences("sylanix.ludonew.pref", Context.MODE_PRIVATE);

        // Keys end in the id, so id 3 reads "bgColorDark3", and a theme that was never saved gets
        // the defaults given here.
        headerViewTextColor = sharedPreferences.getString("headerViewTextColor" + id, "#3F1A00");

        bgColorDark = sharedPreferences.getString("bgColorDark" + id, "#327472");
        bgColorLite = sharedPreferences.getString("bgColorLite" + id, "#3EACA7");

        textColorLite = sharedPreferences.getString("textColorLite" + id, "#60dcd9");
        textColorDark = sharedPreferences.getString("textColorDark" + id, "#0b2928");
        textColorWhite = sharedPreferences.getString("textColorWhite" + id, "#FFFFFF");

        setColorValues();

        // For id 3 this is "data/themes/3".
        folderPath = "data/themes/" + this.id;
    }

    public void setColorValues() {
        // parseColor throws on an unknown string, and the catch stops parsing at that point. For
        // example, if bgColorLite is bad, colorBgDark is updated and the other four ints keep
        // their old values.
        try {
            colorBgDark = Color.parseColor(bgColorDark);
            colorBgLite = Color.parseColor(bgColorLite);

            colorTextLite = Color.parseColor(textColorLite);
            colorTextDark = Color.parseColor(textColorDark);
            colorTextWhite = Color.parseColor(textColorWhite);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void saveTheme(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sylanix.ludonew.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("headerViewTextColor" + id, headerViewTextColor);

        editor.putString("bgColorDark" + id, bgColorDark);
        editor.putString("bgColorLite" + id, bgColorLite);

        editor.putString("textColorLite" + id, textColorLite);
        editor.putString("textColorDark" + id, textColorDark);
        editor.putString("textColorWhite" + id, textColorWhite);

        // apply stores the values in memory at once and writes them to disk in the background.
        editor.apply();
    }
}
