/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.sylanix.apps.ludoorg;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.sylanix.apps.ludoorg.permission.C2D_MESSAGE";
    }
}
