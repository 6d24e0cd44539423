/*
 * Shows a full-screen splash image, then asks for phone-state and outgoing-call permissions, and
 * opens MainActivity once both steps succeed. onCreate first runs initLocalMemory, which sets
 * width and height, and only then configures the splash, because those values size it. When the
 * splash completes, nextStep starts the permission request. Granting opens MainActivity and
 * refusing closes this screen. onResume and onRequestPermissionsResult forward lifecycle and
 * result events to the PermissionUtils builder that nextStep configured. On first run the screen
 * metrics are saved to LocalMemory; later runs, and MainActivity, read them back.
 */
package app.mip.directdb.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import app.mip.directdb.R;

import com.watosys.utils.Library.DisplayManager;
import com.watosys.utils.Library.ImageResizeCalculator;
import com.watosys.utils.Library.LocalMemory;
import com.watosys.utils.Library.PermissionUtils;
import com.watosys.utils.Library.SplashManager;

public class IntroActivity extends Activity {

    /**
     * Screen metrics start at zero and are filled by initLocalMemory, either measured or read from
     * storage; inches is filled but not read in this class.
     */
    private float width = 0f;
    private float height = 0f;
    private float inches = 0f;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        // A fade-in enter animation with no exit animation (0) for the screen being left.
        overridePendingTransition ( android.R.anim.fade_in , 0 );
        // The title bar must be removed before setContentView, or Android throws when the feature
        // is requested afterwards.
        requestWindowFeature ( Window.FEATURE_NO_TITLE );
        setContentView ( R.layout.activity_intro );

        // Must run before the splash setup below, since setInitDisplaySize reads width and height.
        initLocalMemory ( );

        ImageView xmlImgvSplash = findViewById ( R.id.xml_intro_activity_imgv_app_main );
        // The singleton is created here so that getInstance on the next line and in onBackPressed
        // returns it; onDestroy removes it again.
        SplashManager.create ( this );
        SplashManager.getInstance ( )
                .setInitDisplaySize ( width , height )
                .setInitTargetImageDirection ( SplashManager.SplashManagerAnimationType.VERTICAL )
                .setInitTargetImageResource ( R.mipmap.app_main )
                .setInitTargetImageView ( xmlImgvSplash )
                .setEnableFixFullScreen ( )
                .setOnCallBackReturnResult (
                        new SplashManager.CallBackReturnResult ( ) {
                            @Override
                            public void error ( String msg ) {
                                Log.d ( "[SplashManager]" , "error : " + msg );
                            }
                            @Override
                            public void stop ( ) {
                                Log.d ( "[SplashManager]" , "stop" );
                            }
                            @Override
                            public void stopCancel ( ) {
                                Log.d ( "[SplashManager]" , "stopCancel" );
                            }
                            @Override
                            public void complete ( ) {
                                Log.d ( "[SplashManager]" , "complete" );
                                // Only a completed splash moves on to the permission step; error,
                                // stop and stopCancel just log, leaving the user on this screen.
                                nextStep ( );
                            }
                        }
                )
                .start ( );
    }

    private void nextStep ( ) {
        // PermissionUtils is created with this activity before builder() is used, and that builder
        // is the one reached later from onResume and onRequestPermissionsResult.
        PermissionUtils.create ( IntroActivity.this );
        PermissionUtils.builder ( )
                .addPermissionList (
                        Manifest.permission.READ_PHONE_STATE
                        , Manifest.permission.PROCESS_OUTGOING_CALLS
                )
                .setOnCallBackReturnResult (
                        new PermissionUtils.CallBackReturnResult ( ) {
                            @Override
                            public void refuse ( ) {
                                Log.d ( "[PermissionUtils]" , "refuse" );
                                // Any refusal finishes this activity without opening MainActivity.
                                closeApp ( );
                            }
                            @Override
                            public void complete ( ) {
                                Log.d ( "[PermissionUtils]" , "complete" );
                                // This activity is finished after starting MainActivity, so back
                                // from the main screen does not return to the splash.
                                startActivity ( new Intent ( IntroActivity.this , MainActivity.class ) );
                                finish ( );
                            }
                        }
                )
                .request ( );
    }

    private void closeApp ( ) {
        finish ( );
    }

    @Override
    protected void onResume ( ) {
        super.onResume ( );
        // The builder is only touched when one exists, since onResume can run before nextStep has
        // configured it.
        if ( PermissionUtils.builder ( ) != null ) { PermissionUtils.builder ( ).onResumeRequest ( ); }
    }

    @Override
    protected void onDestroy ( ) {
        super.onDestroy ( );
        // Drops the splash singleton so a later launch starts from a fresh instance.
        SplashManager.remove ( );
    }

    @Override
    public void onBackPressed ( ) {
        // super is not called, so back never closes this screen directly; it only asks a running
        // splash to stop.
        if ( SplashManager.getInstance ( ) != null ) { SplashManager.getInstance ( ).stop ( ); }
    }

    @TargetApi ( Build.VERSION_CODES.M )
    @Override
    public void onRequestPermissionsResult ( int requestCode , @NonNull String[] permissions , @NonNull int[] grantResults ) {
        super.onRequestPermissionsResult ( requestCode , permissions , grantResults );
        // The system's grant results are passed to the builder so it can call refuse or complete.
        PermissionUtils.builder ( ).onRequestPermissionsResult ( requestCode , permissions , grantResults );
    }

    /**
     * The "app.first.run" key decides the branch. If it is empty, the display is measured, and the
     * metrics and an empty "app.local.send.phonenumber" are saved. Otherwise the saved values are
     * reloaded.
     */
    public void initLocalMemory ( ) {
        ImageResizeCalculator.create ( this , ImageResizeCalculator.ImageResizeCalculator_MODE.RELEASE );
        if ( LocalMemory.getInstance ( ) == null ) { LocalMemory.create ( this ); }

        // Saving "N" makes the key non-empty, so every later launch takes the else branch.
        if ( LocalMemory.getInstance ( ).sync ( ).isEmpty ( "app.first.run" ) ) {
            LocalMemory.getInstance ( ).sync ( ).save ( "app.first.run" , "N" );
            DisplayManager.Option ( this , DisplayManager.DisplayManager_MODE.DEBUG );
            LocalMemory.getInstance ( ).sync ( ).save ( "display.inches" , String.valueOf ( DisplayManager.INCHES ) );
            LocalMemory.getInstance ( ).sync ( ).save ( "display.height" , String.valueOf ( DisplayManager.HEIGHT ) );
            LocalMemory.getInstance ( ).sync ( ).save ( "display.width" , String.valueOf ( DisplayManager.WIDTH ) );
            width = DisplayManager.WIDTH;
            height = DisplayManager.HEIGHT;
            inches = DisplayManager.INCHES;
            // Starts with an empty number; MainActivity overwrites this key after a successful
            // registration check.
            LocalMemory.getInstance ( ).sync ( ).save ( "app.local.send.phonenumber" , "" );
        } else {
            // Float.parseFloat throws if a stored value is missing or not numeric, so this branch
            // relies on the first-run branch having saved all three keys.
            width = Float.parseFloat ( LocalMemory.getInstance ( ).sync ( ).call ( "display.width" ) );
            height = Float.parseFloat ( LocalMemory.getInstance ( ).sync ( ).call ( "display.height" ) );
            inches = Float.parseFloat ( LocalMemory.getInstance ( ).sync ( ).call ( "display.inches" ) );
        }
    }
}
