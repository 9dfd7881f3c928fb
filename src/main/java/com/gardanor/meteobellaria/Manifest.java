/*
 * Holds the package-scoped permission name string used by cloud messaging.
 */
package com.gardanor.meteobellaria;

/** Permessi usati da GCM
 */
public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.gardanor.meteobellaria.permission.C2D_MESSAGE";
    }
}
