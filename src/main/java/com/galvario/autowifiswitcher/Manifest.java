/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.galvario.autowifiswitcher;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.galvario.autowifiswitcher.permission.C2D_MESSAGE";
    }
}
