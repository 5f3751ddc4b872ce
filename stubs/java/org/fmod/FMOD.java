/*
 * Stand-in for the FMOD audio engine's Java part (org.fmod.FMOD, shipped with the FMOD SDK, on no
 * registry): init hands it the context, close releases it.
 */
package org.fmod;

import android.content.Context;

public class FMOD {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static void close() {
        context = null;
    }
}
