// Replacement for com.watosys.utils.Library.DisplayManager (an outside library no registry serves):
// measures the display in pixels and its diagonal in inches.
package com.watosys.utils.Library;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

public class DisplayManager {

    public enum DisplayManager_MODE { DEBUG }

    public static float WIDTH = 0f;
    public static float HEIGHT = 0f;
    public static float INCHES = 0f;

    public static void Option ( Context context , DisplayManager_MODE mode ) {
        DisplayMetrics metrics = context.getResources ( ).getDisplayMetrics ( );
        WIDTH = metrics.widthPixels;
        HEIGHT = metrics.heightPixels;
        INCHES = (float) Math.hypot ( WIDTH / metrics.xdpi , HEIGHT / metrics.ydpi );
        if ( mode == DisplayManager_MODE.DEBUG ) {
            Log.d ( "[DisplayManager]" , "width : " + WIDTH + " , height : " + HEIGHT + " , inches : " + INCHES );
        }
    }
}
