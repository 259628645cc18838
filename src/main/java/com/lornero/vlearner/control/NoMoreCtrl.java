/*
 * Inflates the ctrl_nomore layout into this LinearLayout. It can be created from XML or from code
 * with only a Context.
 */
package com.lornero.vlearner.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lornero.vlearner.R;

public class NoMoreCtrl extends LinearLayout{
	public NoMoreCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.ctrl_nomore, this, true);
	}
	
	public NoMoreCtrl(Context context) {
		this(context, null);
	}
}
