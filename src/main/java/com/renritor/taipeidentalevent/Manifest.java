/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.renritor.taipeidentalevent;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.renritor.taipeidentalevent.permission.C2D_MESSAGE";
    }
}
