/*
 * Defines one shared integer constant, which is set to zero when the class initializes.
 */
package cn.pelredex.nrl;

import java.lang.ref.WeakReference;

public abstract class DmrConstants {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        new WeakReference<>(null);
    }
}
