// Stand-in for the Vitamio player library's entry class (io.vov.vitamio.Vitamio). The real library
// unpacks its native codecs here; this stand-in has none to unpack.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    public static boolean isInitialized(Context context) {
        return true;
    }
}
