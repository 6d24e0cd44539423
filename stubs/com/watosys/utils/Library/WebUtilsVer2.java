// Replacement for com.watosys.utils.Library.WebUtilsVer2 (an outside library no registry serves):
// sends form parameters to a URL off the main thread and answers on the main thread.
package com.watosys.utils.Library;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class WebUtilsVer2 {

    public interface CallBackReturnResult {
        ProgressDialog catchLoadingAlertCustomOption ( ProgressDialog progressDialog );
        void isRunning ( );
        void init ( String[] request );
        ExchangeParameter ready ( String[] request , ExchangeParameter exchangeParameter );
        boolean readyComplete ( );
        void complete ( String[] request , String reply );
        void error ( int code , String reply );
    }

    public static class ExchangeParameter {
        public final String[] keys;
        public final String[] values;

        public ExchangeParameter ( String[] keys , String[] values ) { this.keys = keys; this.values = values; }
    }

    private static boolean running = false;

    private final Context context;
    private boolean forceExcute , loadingAlert , printLog , post;
    private ExchangeParameter parameter = new ExchangeParameter ( new String[ 0 ] , new String[ 0 ] );
    private String loadingAlertComment = "" , requestComment = "" , requestUrl = "";
    private CallBackReturnResult callBackReturnResult;

    public WebUtilsVer2 ( Context context ) { this.context = context; }
    public WebUtilsVer2 enableForceExcuteIsRunning ( ) { forceExcute = true; return this; }
    public WebUtilsVer2 enableLoadingAlert ( ) { loadingAlert = true; return this; }
    public WebUtilsVer2 enablePrintLog ( ) { printLog = true; return this; }
    public WebUtilsVer2 enableProtocalPOST ( ) { post = true; return this; }
    public WebUtilsVer2 addParameters ( String[] keys , String[] values ) { parameter = new ExchangeParameter ( keys , values ); return this; }
    public WebUtilsVer2 setLoadingAlertComment ( String comment ) { loadingAlertComment = comment; return this; }
    public WebUtilsVer2 setReqeustCommentStr ( String comment ) { requestComment = comment; return this; }
    public WebUtilsVer2 setReqeustUrlStr ( String url ) { requestUrl = url; return this; }
    public WebUtilsVer2 setOnCallBackReturnResult ( CallBackReturnResult callBack ) { callBackReturnResult = callBack; return this; }

    public void request ( ) {
        if ( running && !forceExcute ) { callBackReturnResult.isRunning ( ); return; }
        String[] request = { requestComment , requestUrl };
        callBackReturnResult.init ( request );
        ExchangeParameter exchanged = callBackReturnResult.ready ( request , parameter );
        if ( exchanged != null ) { parameter = exchanged; }
        if ( !callBackReturnResult.readyComplete ( ) ) { return; }

        ProgressDialog dialog = null;
        if ( loadingAlert ) {
            dialog = new ProgressDialog ( context );
            dialog.setMessage ( loadingAlertComment );
            dialog.setCancelable ( false );
            ProgressDialog custom = callBackReturnResult.catchLoadingAlertCustomOption ( dialog );
            if ( custom != null ) { dialog = custom; }
            dialog.show ( );
        }
        running = true;
        ProgressDialog shown = dialog;
        new Thread ( ( ) -> exchange ( request , shown ) ).start ( );
    }

    private void exchange ( String[] request , ProgressDialog dialog ) {
        int code;
        String body;
        try {
            StringBuilder form = new StringBuilder ( );
            for ( int i = 0 ; i < parameter.keys.length ; i++ ) {
                form.append ( i > 0 ? "&" : "" ).append ( URLEncoder.encode ( parameter.keys[ i ] , "UTF-8" ) ).append ( '=' ).append ( URLEncoder.encode ( parameter.values[ i ] , "UTF-8" ) );
            }
            if ( printLog ) { Log.d ( "[WebUtilsVer2]" , requestComment + " : " + requestUrl + " , " + form ); }
            HttpURLConnection connection = (HttpURLConnection) new URL ( post ? requestUrl : requestUrl + "?" + form ).openConnection ( );
            if ( post ) {
                connection.setDoOutput ( true );
                connection.getOutputStream ( ).write ( form.toString ( ).getBytes ( StandardCharsets.UTF_8 ) );
            }
            code = connection.getResponseCode ( );
            InputStream in = code < 400 ? connection.getInputStream ( ) : connection.getErrorStream ( );
            body = in == null ? "" : new String ( in.readAllBytes ( ) , StandardCharsets.UTF_8 );
        } catch ( IOException e ) {
            code = -1;
            body = e.toString ( );
        }
        if ( printLog ) { Log.d ( "[WebUtilsVer2]" , requestComment + " reply " + code + " : " + body ); }
        int replyCode = code;
        String reply = body;
        new Handler ( Looper.getMainLooper ( ) ).post ( ( ) -> {
            running = false;
            if ( dialog != null ) { dialog.dismiss ( ); }
            if ( replyCode == HttpURLConnection.HTTP_OK ) { callBackReturnResult.complete ( request , reply ); } else { callBackReturnResult.error ( replyCode , reply ); }
        } );
    }
}
