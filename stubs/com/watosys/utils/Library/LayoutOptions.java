// Replacement for com.watosys.utils.Library.LayoutOptions (an outside library no registry serves):
// sets a view's size, margins and padding in pixels.
package com.watosys.utils.Library;

import android.view.View;
import android.view.ViewGroup;

public class LayoutOptions {

    private View target;

    public static LayoutOptions use ( ) { return new LayoutOptions ( ); }
    public LayoutOptions setTarget ( View view ) { target = view; return this; }

    public LayoutOptions setSize ( float width , float height ) {
        ViewGroup.LayoutParams params = target.getLayoutParams ( );
        params.width = Math.round ( width );
        params.height = Math.round ( height );
        target.setLayoutParams ( params );
        return this;
    }

    public LayoutOptions setMargin ( float left , float top , float right , float bottom ) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams ( );
        params.setMargins ( Math.round ( left ) , Math.round ( top ) , Math.round ( right ) , Math.round ( bottom ) );
        target.setLayoutParams ( params );
        return this;
    }

    public LayoutOptions setPadding ( float left , float top , float right , float bottom ) {
        target.setPadding ( Math.round ( left ) , Math.round ( top ) , Math.round ( right ) , Math.round ( bottom ) );
        return this;
    }
}
