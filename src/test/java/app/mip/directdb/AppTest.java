/*
 * Robolectric tests of the intro and main screens, run against a local HTTP server that answers
 * the info-push check. setUp starts that server and binds LocalMemory to the test application, and
 * tearDown stops the server, so each test starts fresh. Intro tests launch from the launcher
 * intent, move the main looper past the splash and answer the permission request by hand. Main
 * tests seed the saved screen size and a prior phone number, then wait until the loading dialog
 * closes before checking images, texts, layout sizes, dialogs and saved values through Robolectric
 * shadows.
 */
package app.mip.directdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.mip.directdb.activity.IntroActivity;
import app.mip.directdb.activity.MainActivity;

import com.sun.net.httpserver.HttpServer;
import com.watosys.utils.Library.LocalMemory;

import infopush.InfoPushServer;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith ( RobolectricTestRunner.class )
public class AppTest {

    // The number the tests expect the server to accept; tests with any other number expect the
    // failure screen.
    private static final String REGISTERED = "01012345678";
    private HttpServer server;
    private LocalMemory memory;

    @Before
    public void setUp ( ) throws Exception {
        // A new server per test lets single tests replace its handlers, or stop it, without
        // touching the others.
        server = InfoPushServer.start ( );
        // create must run before getInstance so the store belongs to this test's application.
        LocalMemory.create ( RuntimeEnvironment.getApplication ( ) );
        memory = LocalMemory.getInstance ( ).sync ( );
    }

    @After
    public void tearDown ( ) {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop ( 0 );
    }

    // The number is set before the activity is built, because the activity reads it while
    // starting.
    private MainActivity launchMain ( String phoneNumber ) throws InterruptedException {
        // READ_PHONE_STATE is granted up front so reading the line number is allowed.
        shadowOf ( RuntimeEnvironment.getApplication ( ) ).grantPermissions ( Manifest.permission.READ_PHONE_STATE );
        setPhoneNumber ( phoneNumber );
        // Fixed sizes of 1080 by 1840 make layout results independent of Robolectric's own
        // display, so viewsAreSizedFromTheSavedScreenSize can assert exact pixels.
        memory.save ( "display.width" , "1080.0" );
        memory.save ( "display.height" , "1840.0" );
        memory.save ( "display.inches" , "5.5" );
        // A non-empty prior value lets tests tell whether the activity overwrote it with the
        // checked number or cleared it to "".
        memory.save ( "app.local.send.phonenumber" , "01000000000" );
        // setup runs create, start and resume, which sends the check request.
        MainActivity main = Robolectric.buildActivity ( MainActivity.class ).setup ( ).get ( );
        awaitReply ( );
        return main;
    }

    private static String text ( MainActivity main , int id ) {
        return ( (TextView) main.findViewById ( id ) ).getText ( ).toString ( );
    }

    /**
     * The start, left out of the test run: launches the app from its launcher intent, plays the
     * phone (its number: -Dphone) and the user (the answer to the permission dialog: -Danswer=grant
     * or refuse), and prints what the screens show.
     */
    @Test
    public void start ( ) throws Exception {
        // The default is REGISTERED, so a plain run follows the success path.
        setPhoneNumber ( System.getProperty ( "phone" , "01012345678" ) );
        IntroActivity intro = launchIntro ( );
        print ( "스플래시" , image ( intro , R.id.xml_intro_activity_imgv_app_main ) );
        playSplash ( );
        // Null when the intro asked for nothing, leaving no dialog to answer.
        ShadowActivity.PermissionsRequest asked = shadowOf ( intro ).getLastRequestedPermission ( );
        if ( asked != null ) {
            String answer = System.getProperty ( "answer" , "grant" );
            print ( "권한 요청" , answer );
            // Any answer other than "refuse" counts as granting.
            answer ( intro , !answer.equals ( "refuse" ) );
        }
        // The last started activity: the next screen, or else the permission dialog itself.
        Intent next = shadowOf ( intro ).getNextStartedActivity ( );
        boolean opened = next != null && next.getComponent ( ) != null;
        print ( "인트로" , ( intro.isFinishing ( ) ? "종료" : "계속" ) + ", 다음 화면 " + ( opened ? next.getComponent ( ).getShortClassName ( ) : "없음" ) );
        if ( opened ) {
            // Built from the intent the intro started, so MainActivity sees the same extras as in
            // the app.
            MainActivity main = Robolectric.buildActivity ( MainActivity.class , next ).setup ( ).get ( );
            awaitReply ( );
            print ( "상태 이미지" , image ( main , R.id.xml_imgv_auth_status ) );
            for ( int id : new int[] { R.id.xml_txtv_auth_label1 , R.id.xml_txtv_auth_label2 , R.id.xml_txtv_auth_msg } ) {
                TextView view = main.findViewById ( id );
                // Hidden texts are skipped; on failure label2 is GONE.
                if ( view.getVisibility ( ) == View.VISIBLE ) { print ( "문구" , view.getText ( ) ); }
            }
            AlertDialog battery = ShadowAlertDialog.getLatestAlertDialog ( );
            // The loading dialog is also an AlertDialog, so it must not be reported as the battery
            // dialog.
            print ( "배터리 최적화 대화상자" , battery.isShowing ( ) && !( battery instanceof ProgressDialog ) );
        }
    }

    @Test
    public void firstLaunchSavesTheDisplayAndLaterLaunchesReadIt ( ) {
        IntroActivity intro = launchIntro ( );
        assertEquals ( "app_main" , image ( intro , R.id.xml_intro_activity_imgv_app_main ) );
        // The splash switches the window to full screen.
        assertTrue ( ( intro.getWindow ( ).getAttributes ( ).flags & WindowManager.LayoutParams.FLAG_FULLSCREEN ) != 0 );
        // The value is saved as String.valueOf of a float, so a width of 1080 pixels would be
        // stored as "1080.0".
        assertEquals ( String.valueOf ( (float) intro.getResources ( ).getDisplayMetrics ( ).widthPixels ) , memory.call ( "display.width" ) );
        assertEquals ( "N" , memory.call ( "app.first.run" ) );
        assertTrue ( memory.isEmpty ( "app.local.send.phonenumber" ) );

        // Saving 200 by 600 shows whether the next launch uses saved sizes: the splash image is
        // half the smaller side, min(200, 600) / 2 = 100.
        memory.save ( "display.width" , "200.0" );
        memory.save ( "display.height" , "600.0" );
        assertEquals ( 100 , launchIntro ( ).findViewById ( R.id.xml_intro_activity_imgv_app_main ).getLayoutParams ( ).width );
        // The later launch keeps the saved width rather than measuring the display again.
        assertEquals ( "200.0" , memory.call ( "display.width" ) );
    }

    @Test
    public void grantedPermissionsOpenMainAndFinishTheIntro ( ) {
        IntroActivity intro = launchIntro ( );
        // No permission request is made until the splash has finished.
        assertNull ( shadowOf ( intro ).getLastRequestedPermission ( ) );
        playSplash ( );
        // Both permissions are asked for together, in this order.
        assertEquals ( Arrays.asList ( Manifest.permission.READ_PHONE_STATE , Manifest.permission.PROCESS_OUTGOING_CALLS ) , Arrays.asList ( shadowOf ( intro ).getLastRequestedPermission ( ).requestedPermissions ) );
        answer ( intro , true );
        assertEquals ( MainActivity.class.getName ( ) , shadowOf ( intro ).getNextStartedActivity ( ).getComponent ( ).getClassName ( ) );
        assertTrue ( intro.isFinishing ( ) );
    }

    @Test
    public void refusedPermissionsFinishWithoutMain ( ) {
        IntroActivity intro = launchIntro ( );
        playSplash ( );
        answer ( intro , false );
        assertTrue ( intro.isFinishing ( ) );
        // The last started activity is the permission dialog, not MainActivity.
        assertNull ( shadowOf ( intro ).getNextStartedActivity ( ).getComponent ( ) );
    }

    @Test
    public void backDuringTheSplashStopsItAndNothingFollows ( ) {
        IntroActivity intro = launchIntro ( );
        // The first back press comes while the splash is still moving, so it halts the splash and
        // removes its pending completion.
        intro.onBackPressed ( );
        // Idling past the splash time proves completion never comes, so permissions are never
        // asked for.
        playSplash ( );
        assertNull ( shadowOf ( intro ).getLastRequestedPermission ( ) );
        assertFalse ( intro.isFinishing ( ) );
        // The second press finds no running splash, so it is expected to report stopCancel instead
        // of stop.
        intro.onBackPressed ( );
        // The assertion expects one log line per splash callback, in call order.
        assertEquals ( Arrays.asList ( "stop" , "stopCancel" ) , ShadowLog.getLogsForTag ( "[SplashManager]" ).stream ( ).map ( log -> log.msg ).toList ( ) );
    }

    @Test
    public void registeredNumberShowsAuthOkWithTheDate ( ) throws Exception {
        MainActivity main = launchMain ( REGISTERED );
        assertEquals ( "img_auth_ok" , image ( main , R.id.xml_imgv_auth_status ) );
        // The second label is expected to hold the check date from the server's reply, formatted
        // into label_auth_date.
        assertEquals ( Arrays.asList ( main.getString ( R.string.label_auth_ok ) , main.getString ( R.string.label_auth_date , "2026.11.30 14:05:00" ) , main.getString ( R.string.msg_auth_ok ) ) ,
                Arrays.asList ( text ( main , R.id.xml_txtv_auth_label1 ) , text ( main , R.id.xml_txtv_auth_label2 ) , text ( main , R.id.xml_txtv_auth_msg ) ) );
        assertEquals ( REGISTERED , memory.call ( "app.local.send.phonenumber" ) );
    }

    @Test
    public void unknownNumberShowsAuthFail ( ) throws Exception {
        MainActivity main = launchMain ( "01055550000" );
        assertEquals ( "img_auth_fail" , image ( main , R.id.xml_imgv_auth_status ) );
        assertEquals ( Arrays.asList ( main.getString ( R.string.label_auth_fail ) , main.getString ( R.string.msg_auth_fail ) ) , Arrays.asList ( text ( main , R.id.xml_txtv_auth_label1 ) , text ( main , R.id.xml_txtv_auth_msg ) ) );
        assertEquals ( View.GONE , main.findViewById ( R.id.xml_txtv_auth_label2 ).getVisibility ( ) );
        // A failed check clears the saved number that launchMain seeded.
        assertEquals ( "" , memory.call ( "app.local.send.phonenumber" ) );

        // Code "200" with no data row is no success either.
        server.removeContext ( "/infopush/check" );
        // A context on "/" matches every path, including the check URL. Response length 0 means
        // the JDK server sends the body chunked, of any length.
        server.createContext ( "/" , exchange -> { exchange.sendResponseHeaders ( 200 , 0 ); exchange.getResponseBody ( ).write ( "{\"code\":\"200\",\"data\":[]}".getBytes ( ) ); exchange.close ( ); } );
        assertEquals ( "img_auth_fail" , image ( launchMain ( REGISTERED ) , R.id.xml_imgv_auth_status ) );
    }

    @Test
    public void failedConnectionIsOnlyLogged ( ) throws Exception {
        // With no server listening, the request fails before any reply. The expected result is
        // that the screen stays as laid out: no status image, empty label, cleared number.
        server.stop ( 0 );
        MainActivity main = launchMain ( REGISTERED );
        assertEquals ( "없음" , image ( main , R.id.xml_imgv_auth_status ) );
        assertEquals ( "" , text ( main , R.id.xml_txtv_auth_label1 ) );
        assertEquals ( "" , memory.call ( "app.local.send.phonenumber" ) );
    }

    @Test
    public void viewsAreSizedFromTheSavedScreenSize ( ) throws Exception {
        MainActivity main = launchMain ( REGISTERED );
        ViewGroup.LayoutParams logo = main.findViewById ( R.id.xml_imgv_top_logo ).getLayoutParams ( );
        ViewGroup.LayoutParams status = main.findViewById ( R.id.xml_imgv_auth_status ).getLayoutParams ( );
        // These pixel values are derived from the 1080 by 1840 saved in launchMain.
        assertEquals ( Arrays.asList ( 630 , 210 , 331 , 331 ) , Arrays.asList ( logo.width , logo.height , status.width , status.height ) );
        assertEquals ( 715 , main.findViewById ( R.id.xml_batch_ly_bg_center ).getLayoutParams ( ).height );
        View center = main.findViewById ( R.id.xml_batch_ly_center );
        assertEquals ( 60 , ( (ViewGroup.MarginLayoutParams) center.getLayoutParams ( ) ).leftMargin );
        assertEquals ( 71 , center.getPaddingLeft ( ) );
    }

    @Test
    public void batteryDialogAsksUntilExempt ( ) throws Exception {
        MainActivity main = launchMain ( REGISTERED );
        // The loading dialog is gone by now, so the latest alert dialog is the battery prompt.
        ShadowAlertDialog.getLatestAlertDialog ( ).getButton ( AlertDialog.BUTTON_POSITIVE ).performClick ( );
        // Runs the click handler, which starts the settings request.
        shadowOf ( Looper.getMainLooper ( ) ).idle ( );
        Intent request = shadowOf ( main ).getNextStartedActivity ( );
        assertEquals ( Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS , request.getAction ( ) );
        assertEquals ( "package:app.mip.directdb" , request.getDataString ( ) );

        // Clears the recorded dialogs so the next check sees only what the second launch shows.
        ShadowAlertDialog.reset ( );
        shadowOf ( (PowerManager) main.getSystemService ( Context.POWER_SERVICE ) ).setIgnoringBatteryOptimizations ( main.getPackageName ( ) , true );
        launchMain ( REGISTERED );
        // Only the loading dialog was shown.
        assertTrue ( ShadowAlertDialog.getLatestAlertDialog ( ) instanceof ProgressDialog );
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishes ( ) throws Exception {
        MainActivity main = launchMain ( REGISTERED );
        main.onBackPressed ( );
        // The first press only warns with a toast.
        assertTrue ( ShadowToast.getTextOfLatestToast ( ).contains ( "한번 더" ) );
        // Robolectric's SystemClock.sleep advances the fake clock. After 2500 ms, more than the
        // two seconds the test name gives, the next press counts as a first press again.
        SystemClock.sleep ( 2500 );
        main.onBackPressed ( );
        assertFalse ( main.isFinishing ( ) );
        // 1500 ms after the previous press is within two seconds, so this press finishes the
        // activity.
        SystemClock.sleep ( 1500 );
        main.onBackPressed ( );
        assertTrue ( main.isFinishing ( ) );
    }

    private static void setPhoneNumber ( String number ) {
        // The line number set here is what the app reads through TelephonyManager.getLine1Number.
        shadowOf ( (TelephonyManager) RuntimeEnvironment.getApplication ( ).getSystemService ( Context.TELEPHONY_SERVICE ) ).setLine1Number ( number );
    }

    private static IntroActivity launchIntro ( ) {
        Application app = RuntimeEnvironment.getApplication ( );
        // Uses the package's launcher intent, so the intro starts as it would from the home
        // screen.
        return Robolectric.buildActivity ( IntroActivity.class , app.getPackageManager ( ).getLaunchIntentForPackage ( app.getPackageName ( ) ) ).setup ( ).get ( );
    }

    private static void playSplash ( ) {
        // Runs every main-looper task due within 5 s of fake time. The splash posts its completion
        // 1500 + 500 = 2000 ms after starting.
        shadowOf ( Looper.getMainLooper ( ) ).idleFor ( Duration.ofSeconds ( 5 ) );
    }

    /** The user's answer to the permission dialog. */
    private static void answer ( IntroActivity intro , boolean grant ) {
        ShadowActivity.PermissionsRequest asked = shadowOf ( intro ).getLastRequestedPermission ( );
        // Granting before the result arrives means any later checkSelfPermission also finds the
        // permissions granted.
        if ( grant ) { shadowOf ( intro.getApplication ( ) ).grantPermissions ( asked.requestedPermissions ); }
        int[] results = new int[ asked.requestedPermissions.length ];
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        Arrays.fill ( results , grant ? 0 : -1 );
        // Robolectric shows no real permission dialog, so the result is delivered straight to the
        // activity.
        intro.onRequestPermissionsResult ( asked.requestCode , asked.requestedPermissions , results );
    }

    /** Runs the main looper until no loading dialog shows: the server's reply has been handled. */
    private static void awaitReply ( ) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s of real time. The reply is read on a background
        // thread and posted to the main looper, so real sleeping lets it arrive and idle runs it.
        // The loop returns at once if no loading dialog shows.
        for ( int i = 0 ; i < 500 && ShadowDialog.getShownDialogs ( ).stream ( ).anyMatch ( dialog -> dialog instanceof ProgressDialog && dialog.isShowing ( ) ) ; i++ ) {
            Thread.sleep ( 10 );
            shadowOf ( Looper.getMainLooper ( ) ).idle ( );
        }
    }

    private static String image ( Activity activity , int id ) {
        ImageView view = activity.findViewById ( id );
        // "없음" stands for no drawable. Otherwise the resource entry name shows which image was
        // set.
        return view.getDrawable ( ) == null ? "없음" : activity.getResources ( ).getResourceEntryName ( shadowOf ( view.getDrawable ( ) ).getCreatedFromResId ( ) );
    }

    private static void print ( String what , Object shown ) {
        System.out.println ( "[화면] " + what + " : " + shown );
    }
}
