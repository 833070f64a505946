/*
 * Holds shared constants: a screens package name string and three short board position values, 0,
 * 53 and 59.
 */
package com.sylanix.games.ludo.main;

public class GameConstants {

    public static final String PACKAGE_NAME_SCREENS = "com.sylanix.games.ludo.main.screens";

    public static final short LAUNCH_PAD_POSITION = 0;
    public static final short HOUSE_ENTRY_POSITION = 53;
    public static final short HOUSE_POSITION = 59;
}
