/*
 * Tile for a media item that is already local, showing its title, difficulty stars, a "new" badge
 * or minutes studied, and a cover picture. Init reads the difficulty-to-icon tables and the
 * picture folder from GlobalData.
 */
package com.lornero.vlearner.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornero.vlearner.R;
import com.lornero.vlearner.code.GlobalData;
import com.lornero.vlearner.code.MediaInfoStruct;

import java.io.File;
import java.io.FileInputStream;

public class MediaItemCtrl extends RelativeLayout {
	//-----------------控件-----------------
	private ImageView display_image;
	private TextView display_title;
	private ImageView media_hard;
	private ImageView new_add;
	private RelativeLayout has_study;
	private TextView study_time;
	
	//-----------------变量-----------------
	public MediaInfoStruct MediaInfoData;
	
	//-----------------事件-----------------
	public MediaItemCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.ctrl_mediaitem, this, true);
		
		GetView();
	}
	
	public MediaItemCtrl(Context context) {
		this(context, null);
	}
	
	private void GetView() {
		display_image = (ImageView)findViewById(R.id.display_image);
		display_title = (TextView)findViewById(R.id.display_title);	
		media_hard = (ImageView)findViewById(R.id.media_hard);
		new_add = (ImageView)findViewById(R.id.new_add);
		has_study = (RelativeLayout)findViewById(R.id.has_study);
		study_time = (TextView)findViewById(R.id.study_time);
	}
	
	public void Init(MediaInfoStruct mis) {
		MediaInfoData = mis;
		display_title.setText(mis.MediaName);
		//-----------设置星数-----------
		for (int i=GlobalData.hard_values.length-1; i>=0; i--) {
			if (GlobalData.hard_values[i] == mis.MediaHard) {
				media_hard.setImageResource(GlobalData.hard_imgs[i]);
				break;
			}
		}
		//-----------设置学习或新增-------------
		if (mis.StudyTime == -1) {
			new_add.setVisibility(View.VISIBLE);
			has_study.setVisibility(View.INVISIBLE);
		} else {
			new_add.setVisibility(View.INVISIBLE);
			has_study.setVisibility(View.VISIBLE);
			// StudyTime is divided by 60 here. For example, 754 gives 12, which falls in the 10–99
			// tier and uses 36-point text, so wider numbers get smaller text.
			int temp = mis.StudyTime/60;
			study_time.setText(String.valueOf(temp));
			if (temp < 10) {
				study_time.setTextSize(48.0f);
			} else if (temp < 100) {
				study_time.setTextSize(36.0f);
			} else {
				study_time.setTextSize(24.0f);
			}
			
		}
		//----------加载图片----------
		File file = new File(GlobalData.PicDir, mis.MediaID);
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				Bitmap bmp = BitmapFactory.decodeStream(fis);
				fis.close();
				display_image.setImageBitmap(bmp);
			} catch (Exception e) {
				Log.e("MediaItemCtrl 1", e.toString());
			}
		}
	}
}
