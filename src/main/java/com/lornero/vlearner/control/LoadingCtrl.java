/*
 * Inflates the ctrl_loading layout into itself, so it can be placed from XML or built in code with
 * only a Context.
 */
package com.lornero.vlearner.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.lornero.vlearner.R;

public class LoadingCtrl extends RelativeLayout {
	public LoadingCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.ctrl_loading, this, true);
	}
	
	public LoadingCtrl(Context context) {
		// Passing null attributes lets code create the view the same way the XML inflater does.
		this(context, null);
	}
}
