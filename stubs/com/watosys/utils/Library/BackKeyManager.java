// Replacement for com.watosys.utils.Library.BackKeyManager (an outside library no registry serves):
// a back press within the interval after the last one ends the screen; another asks for a second.
package com.watosys.utils.Library;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

public class BackKeyManager {

    public interface CallBackReturnResult {
        void ended ( );
        void ready ( );
    }

    private final Activity activity;
    private long finishIntervalTime , lastClickTime = 0;
    private CallBackReturnResult callBackReturnResult;
    private Toast toast = null;

    public BackKeyManager ( Activity activity ) { this.activity = activity; }
    public BackKeyManager setFinishIntervalTime ( long time ) { finishIntervalTime = time; return this; }
    public BackKeyManager setOnCallBackReturnResult ( CallBackReturnResult callBack ) { callBackReturnResult = callBack; return this; }

    public void click ( ) {
        long now = SystemClock.uptimeMillis ( );
        if ( lastClickTime != 0 && now - lastClickTime <= finishIntervalTime ) { clear ( ); callBackReturnResult.ended ( ); return; }
        lastClickTime = now;
        toast = Toast.makeText ( activity , "'뒤로' 버튼을 한번 더 누르시면 종료됩니다." , Toast.LENGTH_SHORT );
        toast.show ( );
        callBackReturnResult.ready ( );
    }

    public void clear ( ) {
        if ( toast != null ) { toast.cancel ( ); }
    }
}
