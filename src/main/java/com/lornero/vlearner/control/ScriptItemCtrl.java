/*
 * One line of a script list that shows an English line, its Chinese line and its number.
 * SetPlaying swaps the number for a playing icon. Init stores the ID and time range so the owner
 * can match rows to playback position.
 */
package com.lornero.vlearner.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornero.vlearner.R;

public class ScriptItemCtrl extends RelativeLayout {
	//-----------------控件-----------------
	private TextView eng, chi;
	private ImageView playing;
	private TextView num;
	
	//-----------------变量-----------------
	public int ScriptID;
	/**
	 * Stored only. Nothing in this class reads the start and end times.
	 */
	public int StartTime, EndTime;
	
	//-----------------事件-----------------	
	public ScriptItemCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.ctrl_scriptitem, this, true);
		GetView();
	}
	
	public ScriptItemCtrl(Context context) {
		this(context, null);		
	}
	
	private void GetView()	{
		eng = (TextView)findViewById(R.id.eng);
		chi	= (TextView)findViewById(R.id.chi);		
		playing = (ImageView)findViewById(R.id.playing);		
		num = (TextView)findViewById(R.id.num);
	}
	
	public void Init(int id, String e, String c, int start, int end) {
		ScriptID	= id;
		StartTime	= start;
		EndTime		= end;
		// The shown number is one-based, so ID 0 displays "1".
		num.setText(String.valueOf(id+1));
		eng.setText(e);
		chi.setText(c);
	}	
	
	/**
	 * The icon and number trade places using INVISIBLE, so the row keeps its layout whichever is
	 * shown.
	 */
	public void SetPlaying(boolean flag) {
		if (flag) {
			playing.setVisibility(View.VISIBLE);
			num.setVisibility(View.INVISIBLE);
		} else {
			playing.setVisibility(View.INVISIBLE);
			num.setVisibility(View.VISIBLE);
		}
	}
}
