// Replacement for com.watosys.utils.Library.PublicUtils (an outside library no registry serves):
// reads this phone's line number.
package com.watosys.utils.Library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

public class PublicUtils {

    public static String myPhoneNumber = "";

    @SuppressLint ( "MissingPermission" )
    public static void getPhoneNumber ( Context context ) {
        String number = ( (TelephonyManager) context.getSystemService ( Context.TELEPHONY_SERVICE ) ).getLine1Number ( );
        myPhoneNumber = number == null ? "" : number;
    }
}
