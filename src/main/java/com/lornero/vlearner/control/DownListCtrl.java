/*
 * Custom drop-down header that inflates the ctrl_downlist layout and switches between two looks.
 * SetUp shows the up triangle with green text and sets IsDown to true; SetDown shows the down
 * triangle with grey text and sets IsDown to false. Callers read IsDown to know which look is
 * showing, and SetText changes the label at any time.
 */
package com.lornero.vlearner.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornero.vlearner.R;

public class DownListCtrl extends RelativeLayout {
	//-----------------控件-----------------
	private TextView display_text;
	private ImageView tri_up, tri_down;
	
	//-----------------变量-----------------
	public boolean IsDown;
	
	//-----------------事件-----------------
	public DownListCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);		
		LayoutInflater.from(context).inflate(R.layout.ctrl_downlist, this, true);		
		GetView();
		// The field starts false, but the triangles keep their layout visibility until SetUp or
		// SetDown is first called.
		IsDown = false;
	}
	
	public DownListCtrl(Context context) {
		this(context, null);
	}
	
	private void GetView() {
		display_text = (TextView)findViewById(R.id.display_text);
		tri_up = (ImageView)findViewById(R.id.tri_up);
		tri_down = (ImageView)findViewById(R.id.tri_down);
	}
	
	public void SetText(String str) {
		display_text.setText(str);
	}
	
	public void SetUp() {
		tri_up.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the hidden triangle's space, so the label does not
		// shift when the look flips.
		tri_down.setVisibility(View.INVISIBLE);
		display_text.setTextColor(Color.parseColor("#4fcb19"));
		IsDown = true;
	}
	
	public void SetDown() {
		tri_up.setVisibility(View.INVISIBLE);
		tri_down.setVisibility(View.VISIBLE);
		display_text.setTextColor(Color.parseColor("#949494"));
		IsDown = false;
	}

}
