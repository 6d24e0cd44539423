// Replacement for com.watosys.utils.Library.SplashManager (an outside library no registry serves):
// shows the splash image sized from the display, moves it up into place, then reports complete.
package com.watosys.utils.Library;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

public class SplashManager {

    public enum SplashManagerAnimationType { VERTICAL }

    public interface CallBackReturnResult {
        void error ( String msg );
        void stop ( );
        void stopCancel ( );
        void complete ( );
    }

    private static final long MOVE_TIME = 1500;
    private static SplashManager instance = null;

    private final Activity activity;
    private final Handler handler = new Handler ( Looper.getMainLooper ( ) );
    private float displayWidth , displayHeight;
    private int imageResource;
    private ImageView imageView;
    private CallBackReturnResult callBackReturnResult;
    private ObjectAnimator animator;
    private boolean running = false;
    private final Runnable finish = ( ) -> { running = false; callBackReturnResult.complete ( ); };

    private SplashManager ( Activity activity ) { this.activity = activity; }
    public static void create ( Activity activity ) { instance = new SplashManager ( activity ); }
    public static SplashManager getInstance ( ) { return instance; }

    public static void remove ( ) {
        if ( instance != null ) { instance.halt ( ); }
        instance = null;
    }

    public SplashManager setInitDisplaySize ( float width , float height ) { displayWidth = width; displayHeight = height; return this; }
    public SplashManager setInitTargetImageDirection ( SplashManagerAnimationType type ) { return this; }
    public SplashManager setInitTargetImageResource ( int resource ) { imageResource = resource; return this; }
    public SplashManager setInitTargetImageView ( ImageView view ) { imageView = view; return this; }

    public SplashManager setEnableFixFullScreen ( ) {
        activity.getWindow ( ).setFlags ( WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN );
        return this;
    }

    public SplashManager setOnCallBackReturnResult ( CallBackReturnResult callBack ) { callBackReturnResult = callBack; return this; }

    public void start ( ) {
        if ( imageView == null || imageResource == 0 || displayWidth <= 0 || displayHeight <= 0 ) {
            callBackReturnResult.error ( "no image view, image or display size" );
            return;
        }
        imageView.setImageResource ( imageResource );
        ViewGroup.LayoutParams params = imageView.getLayoutParams ( );
        params.width = params.height = Math.round ( Math.min ( displayWidth , displayHeight ) / 2f );
        imageView.setLayoutParams ( params );
        animator = ObjectAnimator.ofFloat ( imageView , View.TRANSLATION_Y , displayHeight / 4f , 0f ).setDuration ( MOVE_TIME );
        animator.start ( );
        running = true;
        handler.postDelayed ( finish , MOVE_TIME + 500 );
    }

    private void halt ( ) {
        running = false;
        handler.removeCallbacks ( finish );
        if ( animator != null ) { animator.cancel ( ); }
    }

    public void stop ( ) {
        if ( running ) { halt ( ); callBackReturnResult.stop ( ); } else { callBackReturnResult.stopCancel ( ); }
    }
}
