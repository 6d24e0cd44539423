// Replacement for com.watosys.utils.Library.PermissionUtils (an outside library no registry serves):
// asks for the permissions not yet granted and reports complete or refuse once a request.
package com.watosys.utils.Library;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionUtils {

    public interface CallBackReturnResult {
        void refuse ( );
        void complete ( );
    }

    private static final int REQUEST_CODE = 7001;
    private static PermissionUtils builder = null;

    private final Activity activity;
    private final List<String> permissionList = new ArrayList<> ( );
    private CallBackReturnResult callBackReturnResult;
    private boolean waiting = false;

    private PermissionUtils ( Activity activity ) { this.activity = activity; }
    public static void create ( Activity activity ) { builder = new PermissionUtils ( activity ); }
    public static PermissionUtils builder ( ) { return builder; }
    public PermissionUtils addPermissionList ( String... permissions ) { permissionList.addAll ( Arrays.asList ( permissions ) ); return this; }
    public PermissionUtils setOnCallBackReturnResult ( CallBackReturnResult callBack ) { callBackReturnResult = callBack; return this; }

    private List<String> missingPermissions ( ) {
        List<String> missing = new ArrayList<> ( );
        for ( String permission : permissionList ) {
            if ( activity.checkSelfPermission ( permission ) != PackageManager.PERMISSION_GRANTED ) { missing.add ( permission ); }
        }
        return missing;
    }

    public void request ( ) {
        List<String> missing = missingPermissions ( );
        if ( missing.isEmpty ( ) ) { callBackReturnResult.complete ( ); return; }
        waiting = true;
        activity.requestPermissions ( missing.toArray ( new String[ 0 ] ) , REQUEST_CODE );
    }

    public void onRequestPermissionsResult ( int requestCode , String[] permissions , int[] grantResults ) {
        if ( !waiting || requestCode != REQUEST_CODE ) { return; }
        waiting = false;
        boolean granted = grantResults.length > 0;
        for ( int result : grantResults ) { granted &= result == PackageManager.PERMISSION_GRANTED; }
        if ( granted ) { callBackReturnResult.complete ( ); } else { callBackReturnResult.refuse ( ); }
    }

    public void onResumeRequest ( ) {
        if ( waiting && missingPermissions ( ).isEmpty ( ) ) { waiting = false; callBackReturnResult.complete ( ); }
    }
}
