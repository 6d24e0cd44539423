// Replacement for com.watosys.utils.Library.ImageResizeCalculator (an outside library no registry
// serves): sizes an image to a percentage of its parent's height, keeping the image's aspect ratio.
package com.watosys.utils.Library;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

public class ImageResizeCalculator {

    public enum ImageResizeCalculator_MODE { RELEASE }
    public enum ImageResizeCalculator_DIRECTION { VERTICAL }
    public enum ImageResizeCalculator_LOG { TRUE }

    public static class ImageResizeCalculator_RESULT {
        public float resizingWidth , resizingHeight;
    }

    private static Context context = null;

    private int resourcesId;
    private float parentSize , resizingPercent;
    private boolean printLog = false;

    public static void create ( Context context , ImageResizeCalculator_MODE mode ) { ImageResizeCalculator.context = context.getApplicationContext ( ); }
    public static ImageResizeCalculator use ( ) { return new ImageResizeCalculator ( ); }
    public ImageResizeCalculator setResourcesId ( int id ) { resourcesId = id; return this; }
    public ImageResizeCalculator setParentDirection ( ImageResizeCalculator_DIRECTION direction ) { return this; }
    public ImageResizeCalculator setParentSize ( float size ) { parentSize = size; return this; }
    public ImageResizeCalculator setResizingPercent ( float percent ) { resizingPercent = percent; return this; }
    public ImageResizeCalculator setPrintLog ( ImageResizeCalculator_LOG log ) { printLog = log == ImageResizeCalculator_LOG.TRUE; return this; }

    public ImageResizeCalculator_RESULT calculatorResult ( ) {
        BitmapFactory.Options bounds = new BitmapFactory.Options ( );
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource ( context.getResources ( ) , resourcesId , bounds );
        ImageResizeCalculator_RESULT result = new ImageResizeCalculator_RESULT ( );
        result.resizingHeight = parentSize * resizingPercent / 100f;
        result.resizingWidth = result.resizingHeight * bounds.outWidth / bounds.outHeight;
        if ( printLog ) { Log.d ( "[ImageResizeCalculator]" , bounds.outWidth + "x" + bounds.outHeight + " -> " + result.resizingWidth + "x" + result.resizingHeight ); }
        return result;
    }
}
