// Replacement for com.watosys.utils.Library.LocalMemory (an outside library no registry serves):
// the app's key-value store, kept in its SharedPreferences.
package com.watosys.utils.Library;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalMemory {

    private static LocalMemory instance = null;
    private final SharedPreferences preferences;

    private LocalMemory ( Context context ) { preferences = context.getApplicationContext ( ).getSharedPreferences ( "LocalMemory" , Context.MODE_PRIVATE ); }
    public static void create ( Context context ) { instance = new LocalMemory ( context ); }
    public static LocalMemory getInstance ( ) { return instance; }
    public LocalMemory sync ( ) { return this; }
    public boolean isEmpty ( String key ) { return call ( key ).isEmpty ( ); }
    public void save ( String key , String value ) { preferences.edit ( ).putString ( key , value ).commit ( ); }
    public String call ( String key ) { return preferences.getString ( key , "" ); }
}
