/*
 * Keeps up to 50 recent opponents as four index-aligned lists of ids, names, avatars and flags,
 * read from and written back as strings joined by "~~". loadOpponentPlayers appends the parts of
 * four joined strings, and addOpponentPlayer moves or adds one opponent to the end, dropping the
 * oldest past 50. The getters join the lists back into strings.
 */
package com.sylanix.apps.ludoorg.data;

import java.util.ArrayList;
import java.util.List;

public class NotifPlayers {

    /**
     * Position i of all four lists describes one opponent, so any change must touch all four at
     * the same index.
     */
    public final List<String> oppoIDs = new ArrayList<>();
    public final List<String> oppoNames = new ArrayList<>();
    public final List<String> oppoAvatars = new ArrayList<>();
    public final List<String> oppoFlags = new ArrayList<>();

    public NotifPlayers() {
    }

    public void loadOpponentPlayers(String ids, String names, String avatars, String flags) {

        // With null or empty ids nothing is appended, and the other three arguments are not read.
        if(ids == null || ids.length() <= 0) return;

        // Append with pre-existing values
        String[] idsArr = ids.split("~~");
        // names, avatars and flags must be non-null and have at least as many "~~" parts as ids.
        // The limit -1 keeps trailing empty parts, so an empty last value keeps its place.
        String[] namesArr = names.split("~~", -1);
        String[] avatarsArr = avatars.split("~~", -1);
        String[] flagsArr = flags.split("~~", -1);

        // ids is split without a limit, which drops trailing empty parts, so "a~~b~~" gives two
        // entries, not three.
        for(int i=0; i<idsArr.length; i++) {
            // Counts only this call's parts, so lists that already hold entries can grow past 50
            // here.
            if(i>=50) break;
            oppoIDs.add(idsArr[i]);
            oppoNames.add(namesArr[i]);
            oppoAvatars.add(avatarsArr[i]);
            oppoFlags.add(flagsArr[i]);
        }
    }

    public String getOpponentIDs() {
        return getOppoValuesString(oppoIDs);
    }

    public String getOpponentNames() {
        return getOppoValuesString(oppoNames);
    }

    public String getOpponentFlags() {
        return getOppoValuesString(oppoFlags);
    }

    public String getOpponentAvatars() {
        return getOppoValuesString(oppoAvatars);
    }

    /**
     * Joins the first 50 values with "~~": ["a", "b"] gives "a~~b", and an empty list gives an
     * empty string.
     */
    private String getOppoValuesString(List<String> values) {
        StringBuilder valuesString = new StringBuilder("");

        for(int i=0; i<values.size(); i++) {

            if(i >= 50) break;

            if(i == 0) {
                valuesString.append(values.get(i));
            } else {
                valuesString.append("~~").append(values.get(i));
            }
        }

        return valuesString.toString();
    }

    public void addOpponentPlayer(String id, String name, String avatar, String flag) {

        // A known id is moved to the end with its other values replaced, so ids [a, b, c] plus b
        // gives [a, c, b].
        int index = oppoIDs.indexOf(id);

        if(index > -1) {
            oppoIDs.remove(index);
            oppoNames.remove(index);
            oppoAvatars.remove(index);
            oppoFlags.remove(index);
        }

        oppoIDs.add(id);
        oppoNames.add(name);
        oppoAvatars.add(avatar);
        oppoFlags.add(flag);

        // Adding a 51st opponent drops index 0, the one added or moved longest ago.
        if(oppoIDs.size() > 50) {
            oppoIDs.remove(0);
            oppoNames.remove(0);
            oppoAvatars.remove(0);
            oppoFlags.remove(0);
        }
    }
}
