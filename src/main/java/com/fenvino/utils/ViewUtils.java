package com.fenvino.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Helpers for tinting drawables, applying a typeface to a view tree and binding checkboxes to
 * preferences.
 */
public final class ViewUtils {

    public static Drawable coloriseDrawable(Context context, int drawableId, int colorId){

	Drawable drawable = context.getResources().getDrawable(drawableId);
	int color = context.getResources().getColor(colorId);

	return coloriseDrawable(drawable, color);
    }

    public static Drawable coloriseDrawable(Drawable drawable, int color){

	// MULTIPLY tints by multiplying each pixel with the color, so white areas take the color and
	// black stays black. The drawable is mutated first, so the filter stays on the instance
	// returned and other uses of the same resource keep their own state.
	drawable = drawable.mutate();
	drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

	return drawable;
    }

    /**
     * Walks nested ViewGroups recursively; only TextView leaves get the typeface. An exception
     * stops the rest of the walk and is only printed.
     */
    public static void setTypefaceToSubviews(View view,Typeface typeface){
	try {
	    if(view instanceof ViewGroup){
		ViewGroup group = (ViewGroup) view;

    		for(int i=0;i<group.getChildCount();i++){
    		    setTypefaceToSubviews(group.getChildAt(i),typeface);
    		}

	    }else if(view instanceof TextView){
		((TextView) view).setTypeface(typeface);
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * checkbox must be a CheckBox, otherwise the cast throws ClassCastException. The stored state
     * is applied before the listener is attached, so loading it does not write back.
     */
    public static void setupCheckboxToPreference(View checkbox , final SharedPreferences prefs,final String prefName,boolean defValue){
	CheckBox cb = (CheckBox) checkbox;

	cb.setChecked(prefs.getBoolean(prefName, defValue));

	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		prefs.edit().putBoolean(prefName, isChecked).commit();
	    }
	});
    }

}
