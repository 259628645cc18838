/*
 * Inflates the ctrl_wait layout into this LinearLayout. It can be created from XML or from code
 * with only a Context.
 */
package com.lornero.vlearner.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lornero.vlearner.R;

public class  WaitCtrl extends LinearLayout{
	public WaitCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.ctrl_wait, this, true);
	}
	
	public WaitCtrl(Context context) {
		this(context, null);
	}
}
