/*
 * Shows whether this device's phone number is registered with the server, and asks to be excluded
 * from battery optimization. onCreate sets up double-back exit handling and reads the screen size
 * that IntroActivity stored. makeUi then scales the views from that size. Next,
 * requestCheckInfoPush POSTs the phone number, and its callback sets IsAuthCompleted and
 * strAuthDateTime, then calls updateUiAuthStatus to redraw the status area. IsAuthCompleted and
 * strAuthDateTime are the state shared between the network callback and the UI update. The stored
 * display keys must already exist, or reading them throws.
 */
package app.mip.directdb.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.mip.directdb.R;
import app.mip.directdb.utils.Global;

import com.watosys.utils.Library.BackKeyManager;
import com.watosys.utils.Library.ImageResizeCalculator;
import com.watosys.utils.Library.LayoutOptions;
import com.watosys.utils.Library.LocalMemory;
import com.watosys.utils.Library.PublicUtils;
import com.watosys.utils.Library.WebUtilsVer2;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * False by default and reset to false by the request's init callback; it becomes true only
     * when the reply code is "200".
     */
    private boolean IsAuthCompleted;
    /**
     * The registration time from the reply, with each "-" turned into "." (for example "a-b-c"
     * becomes "a.b.c"); it is shown only when registration succeeded.
     */
    private String strAuthDateTime = "";

    private float width = 0f;
    private float height = 0f;
    private float inches = 0f;

    private BackKeyManager mBackKeyManager = null;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_main );

        mBackKeyManager = new BackKeyManager ( this );
        // With a 2000 ms interval set, the ended callback is the one that closes the app; ready
        // only logs.
        mBackKeyManager
                .setFinishIntervalTime ( 2000 )
                .setOnCallBackReturnResult (
                        new BackKeyManager.CallBackReturnResult ( ) {
                            @Override
                            public void ended ( ) {
                                Log.d ( "MainActivity" , "BackKeyManager _ ended" );
                                closeApp ( );
                            }
                            @Override
                            public void ready ( ) {
                                Log.d ( "MainActivity" , "BackKeyManager _ ready" );
                            }
                        }
                );

        // The display size must be loaded before makeUi, which derives every size and margin from
        // width and height.
        initSearchLocalMemory ( );
        makeUi ( );

        // The registration check runs before the battery prompt is built, and each runs on every
        // onCreate.
        requestCheckInfoPush ( ) ;
        requestCheckWhiteListRegistry () ;
    }

    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        // Returns true without adding items, so no menu entries are created.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        return super.onOptionsItemSelected ( item );
    }

    @Override
    protected void onDestroy ( ) {
        super.onDestroy ( );
        // Releases the back-key manager built in onCreate.
        mBackKeyManager.clear ( );
    }

    @Override
    public void onBackPressed ( ) {
        // Back presses go to BackKeyManager instead of super, so a single press never finishes the
        // activity by itself.
        if ( mBackKeyManager != null ) { mBackKeyManager.click ( ); }
    }

    private void closeApp ( ) {
        finish ( );
    }

    private void initSearchLocalMemory ( ) {
        if ( LocalMemory.getInstance ( ) == null ) {
            LocalMemory.create ( this );
        }
        // Reads the metrics IntroActivity.initLocalMemory saved; parseFloat throws if they are
        // absent.
        width = Float.parseFloat ( LocalMemory.getInstance ( ).sync ( ).call ( "display.width" ) );
        height = Float.parseFloat ( LocalMemory.getInstance ( ).sync ( ).call ( "display.height" ) );
        inches = Float.parseFloat ( LocalMemory.getInstance ( ).sync ( ).call ( "display.inches" ) );
    }

    /**
     * The success branch fills label2 with strAuthDateTime through the label_auth_date format
     * string and shows it; the failure branch hides label2 with GONE, so it takes no layout space.
     */
    private void updateUiAuthStatus () {
        if ( IsAuthCompleted ) { // 인증 성공
            ( (ImageView) findViewById ( R.id.xml_imgv_auth_status ) ).setImageResource ( R.mipmap.img_auth_ok );
            ( (TextView) findViewById ( R.id.xml_txtv_auth_label1 ) ).setText ( getResources ( ).getString ( R.string.label_auth_ok ) );
            ( (TextView) findViewById ( R.id.xml_txtv_auth_label2 ) ).setText ( getResources ( ).getString ( R.string.label_auth_date , strAuthDateTime ) );
            ( (TextView) findViewById ( R.id.xml_txtv_auth_msg ) ).setText ( getResources ( ).getString ( R.string.msg_auth_ok ) );
            ( (TextView) findViewById ( R.id.xml_txtv_auth_label2 ) ).setVisibility ( View.VISIBLE );
        } else { // 인증 실패
            ( (ImageView) findViewById ( R.id.xml_imgv_auth_status ) ).setImageResource ( R.mipmap.img_auth_fail );
            ( (TextView) findViewById ( R.id.xml_txtv_auth_label1 ) ).setText ( getResources ( ).getString ( R.string.label_auth_fail ) );
            ( (TextView) findViewById ( R.id.xml_txtv_auth_msg ) ).setText ( getResources ( ).getString ( R.string.msg_auth_fail ) );
            ( (TextView) findViewById ( R.id.xml_txtv_auth_label2 ) ).setVisibility ( View.GONE );
        }
    }

    private void makeUi ( ) {
        // The calculator must be created before the use() calls below.
        ImageResizeCalculator.create ( this , ImageResizeCalculator.ImageResizeCalculator_MODE.RELEASE );

        ImageResizeCalculator.ImageResizeCalculator_RESULT
                resizeImgLogo = ImageResizeCalculator.use ( )
                .setResourcesId ( R.mipmap.img_logo )
                .setParentDirection ( ImageResizeCalculator.ImageResizeCalculator_DIRECTION.VERTICAL )
                .setParentSize ( height )
                .setResizingPercent ( 11.413f )
                .setPrintLog ( ImageResizeCalculator.ImageResizeCalculator_LOG.TRUE )
                .calculatorResult ( );

        // The status image size is computed from img_auth_ok once, and updateUiAuthStatus reuses
        // it when it swaps in img_auth_fail.
        ImageResizeCalculator.ImageResizeCalculator_RESULT
                resizeImgAuthStatus = ImageResizeCalculator.use ( )
                .setResourcesId ( R.mipmap.img_auth_ok )
                .setParentDirection ( ImageResizeCalculator.ImageResizeCalculator_DIRECTION.VERTICAL )
                .setParentSize ( height )
                .setResizingPercent ( 18f )
                .setPrintLog ( ImageResizeCalculator.ImageResizeCalculator_LOG.TRUE )
                .calculatorResult ( );

        // Every size below is a percentage of the screen size. For example, with height 1840 this
        // bar is 1840 × 0.924 / 100 = 17.0 tall, and the centre background at 293 is 1840 × 38.859
        // / 100 ≈ 715.
        LayoutOptions.use ( )
                .setTarget ( (LinearLayout) findViewById ( R.id.xml_batch_ly_top_logo ) )
                .setSize ( width , ( height * 0.924f / 100f ) );

        LayoutOptions.use ( )
                .setTarget ( (RelativeLayout) findViewById ( R.id.xml_batch_ly_bg_center ) )
                .setSize ( width , ( height * 38.859f / 100f ) );

        // Top margin is 4.946% of height; with height 1840 that is about 91.
        LayoutOptions.use ( )
                .setTarget ( (ImageView) findViewById ( R.id.xml_imgv_top_logo ) )
                .setSize ( resizeImgLogo.resizingWidth , resizeImgLogo.resizingHeight )
                .setMargin ( 0 , height * 4.946f / 100f , 0 , 0 );

        LayoutOptions.use ( )
                .setTarget ( (TextView) findViewById ( R.id.xml_txtv_top_title ) )
                .setMargin ( 0 , height * 3.967f / 100f , 0 , 0 );

        // Horizontal margins of 5.556% and padding of 6.574% of width. With width 1080 that is
        // about 60 and 71 on each side.
        LayoutOptions.use ( )
                .setTarget ( (LinearLayout) findViewById ( R.id.xml_batch_ly_center ) )
                .setMargin ( width * 5.556f / 100f , height * 3.967f / 100f , width * 5.556f / 100f , 0 )
                .setPadding ( width * 6.574f / 100f , height * 4.946f / 100f , width * 6.574f / 100f , 0 );

        LayoutOptions.use ( )
                .setTarget ( (ImageView) findViewById ( R.id.xml_imgv_auth_status ) )
                .setSize ( resizeImgAuthStatus.resizingWidth , resizeImgAuthStatus.resizingHeight );

        LayoutOptions.use ( )
                .setTarget ( (TextView) findViewById ( R.id.xml_txtv_auth_label1 ) )
                .setMargin ( 0 , height * 4.348f / 100f , 0 , height * 3.261f / 100f );

        LayoutOptions.use ( )
                .setTarget ( (TextView) findViewById ( R.id.xml_txtv_auth_label2 ) )
                .setMargin ( 0 , 0 , 0 , height * 1.902f / 100f );

        LayoutOptions.use ( )
                .setTarget ( (TextView) findViewById ( R.id.xml_txtv_auth_msg ) )
                .setMargin ( 0 , height * 5.435f / 100f , 0 , height * 5.435f / 100f );

        LayoutOptions.use ( )
                .setTarget ( (TextView) findViewById ( R.id.xml_txtv_copyright ) )
                .setMargin ( 0 , 0 , 0 , height * 3.261f / 100f );
    }

    /**
     * The lookup runs first because the parameter built below reads the static
     * PublicUtils.myPhoneNumber.
     */
    private void requestCheckInfoPush ( ) {
        PublicUtils.getPhoneNumber ( MainActivity.this );

        String[] parameterKeys = { "phoneNo" };
        String[] parameterVals = { PublicUtils.myPhoneNumber };

        // Sends phoneNo by POST to Global.URL_ROOT + Global.URL_CHECK_INFOPUSH with a loading
        // alert shown; the callbacks below drive the result.
        new WebUtilsVer2 ( this )
                .enableForceExcuteIsRunning ( )
                .enableLoadingAlert ( )
                .enablePrintLog ( )
                .enableProtocalPOST ( )
                .addParameters ( parameterKeys , parameterVals )
                .setLoadingAlertComment ( "등록정보를 확인중 입니다.." )
                .setReqeustCommentStr ( "인증여부확인" )
                .setReqeustUrlStr ( Global.URL_ROOT + Global.URL_CHECK_INFOPUSH )
                .setOnCallBackReturnResult (
                        new WebUtilsVer2.CallBackReturnResult ( ) {
                            @Override
                            public ProgressDialog catchLoadingAlertCustomOption ( ProgressDialog progressDialog ) {
                                return null;
                            }

                            @Override
                            public void isRunning ( ) {
                            }

                            @Override
                            public void init ( String[] request ) {
                                // Clears the flag and the saved number before the reply arrives,
                                // so any path that does not reach the success branch leaves the
                                // device shown as unregistered.
                                IsAuthCompleted = false;
                                LocalMemory.getInstance ( ).sync ( ).save ( "app.local.send.phonenumber" , "" );
                            }

                            @Override
                            public WebUtilsVer2.ExchangeParameter ready ( String[] request , WebUtilsVer2.ExchangeParameter exchangeParameter ) {
                                return null;
                            }

                            @Override
                            public boolean readyComplete ( ) {
                                // Returning true lets the request proceed without changed
                                // parameters, since ready returns null.
                                return true;
                            }

                            @Override
                            public void complete ( String[] request , String reply ) {
                                try {
                                    JSONObject obj = new JSONObject ( reply );

                                    // The code is compared as the string "200", and only the first
                                    // element of "data" is read.
                                    if ( obj.getString ( "code" ).equals ( "200" ) ) {
                                        JSONObject row = obj.getJSONArray ( "data" ).getJSONObject ( 0 );
                                        strAuthDateTime = row.getString ( "registTime" ).replaceAll ( "-" , "." );
                                        IsAuthCompleted = true;
                                        // Saves the number that was just confirmed under the key
                                        // IntroActivity seeded empty.
                                        LocalMemory.getInstance ( ).sync ( ).save ( "app.local.send.phonenumber" , PublicUtils.myPhoneNumber );
                                        Log.d ( "appMip" , "인증성공" );
                                    } else {
                                        Log.d ( "appMip" , "인증실패" );
                                    }

                                } catch ( Exception e ) {
                                    // A bad or empty reply, a missing key or an empty data array
                                    // all land here with IsAuthCompleted still false.
                                    Log.d ( "appMip" , "통신실패" );
                                } finally {
                                    // Runs after success, rejection and parse failure alike, so
                                    // the status views always match IsAuthCompleted.
                                    updateUiAuthStatus ( ); // 사용자인증여부 status ui 반영
                                }
                            }
                            @Override
                            public void error ( int code , String reply ) {
                                // Only logs the reply; the status views are not redrawn on this
                                // path.
                                Log.d ( "appMip" , reply );
                            }
                        }
                )
                .request ( ) ;
    }


    /**
     * Runs only on API 23 and above, where isIgnoringBatteryOptimizations exists; older devices
     * see no prompt.
     */
    private void requestCheckWhiteListRegistry () {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            PowerManager pm = (PowerManager) getSystemService ( Context.POWER_SERVICE ) ;
            // No dialog appears once the package is already exempt, so the prompt repeats on each
            // onCreate until the user allows it.
            if ( !pm.isIgnoringBatteryOptimizations ( getPackageName ( ) ) ) {
                new AlertDialog.Builder ( this )
                        .setMessage ( "정상적인 앱 사용을 위해 \"배터리 사용량 최적화\" 목록에서 \"제외\"해 주셔야 합니다. \n\n[등록요청] 버튼을 누른 후 시스템 알림 대화 상자가 뜨면 [허용] 을 선택해 주세요" )
                        .setPositiveButton ( "등록요청" , new DialogInterface.OnClickListener ( ) {
                            @Override
                            public void onClick ( DialogInterface dialog , int which ) {
                                Intent intent = new Intent ( ) ;
                                intent.setAction ( Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS ) ;
                                // The system request needs this package as a "package:" URI to
                                // know which app to exempt; the negative button just dismisses the
                                // dialog.
                                intent.setData ( Uri.parse ( "package:" + getPackageName ( ) ) ) ;
                                startActivity ( intent ) ;
                            }
                        } )
                        .setNegativeButton ( "등록안함" , null )
                        .show ( ) ;
            }
        }
    }
}
