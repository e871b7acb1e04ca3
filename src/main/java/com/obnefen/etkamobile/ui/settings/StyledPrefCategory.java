/*
 * A preference category header built by the stock PreferenceCategory view creation. onCreateView
 * calls the parent implementation twice and returns the second view.
 */
package com.obnefen.etkamobile.ui.settings;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class StyledPrefCategory extends PreferenceCategory {

    public StyledPrefCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
 
    public StyledPrefCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    public StyledPrefCategory(Context context) {
        super(context);
    }
     
    @Override
    protected View onCreateView(ViewGroup parent) {
 
        // The view from this first call is discarded. The one returned by createView is used.
        super.onCreateView(parent);
        
        return createView(parent);
    }
    
    /**
     * Because this is a separate method, super.onCreateView here reaches PreferenceCategory's
     * implementation and does not recurse into this class's override.
     */
    private View createView(ViewGroup parent){
        return super.onCreateView(parent);
    }
 
}
