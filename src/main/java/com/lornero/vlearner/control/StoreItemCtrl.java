/*
 * Tile for an item in the store listing that shows its title, type, difficulty, audio/video and
 * size icons, and whether it has already been added locally. Init fills the fields and loads the
 * cover from PicDir. If the cover is absent, a background thread downloads it from ServerHost and
 * posts a message to InitHandler, which then reads the saved file and sets the image on the
 * handler's thread.
 */
package com.lornero.vlearner.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornero.vlearner.R;
import com.lornero.vlearner.code.GlobalData;

import java.io.File;
import java.io.FileInputStream;

import galvilor.media.img.PictureHandler;

public class StoreItemCtrl extends RelativeLayout {
	//-----------------控件-----------------
	private ImageView image;
	private TextView title;
	private ImageView add_mask;
	
	private ImageView type_img, hard_img, av_img;
	private TextView total_size_text;
	
	//-----------------变量-----------------
	public String dataID;
	public String dataName;
	public int dataType;
	public int dataHard;
	public int dataAudioVideo;
	public int dataTotalSize;
	public int dataFileNum;
	public boolean dataAdded;
		
	//-----------------事件-----------------
	private Handler InitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what != -1) {
				try {
					// The file is reopened using the dataID current at delivery time, so a later
					// Init on the same tile changes which picture is read.
					File file = new File(GlobalData.PicDir, dataID);
					FileInputStream fis = new FileInputStream(file);
					Bitmap bmp = BitmapFactory.decodeStream(fis);
					fis.close();
					image.setImageBitmap(bmp);
				} catch (Exception e) {
					Log.e("StoreItemCtrl 3", e.toString());
				}
			}
		}
	};
		
	public StoreItemCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.ctrl_storeitem, this, true);
		GetView();
	}
	
	public StoreItemCtrl(Context context) {
		this(context, null);
		
	}
	
	private void GetView() {
		image = (ImageView)findViewById(R.id.image);
		title = (TextView)findViewById(R.id.title);
		add_mask = (ImageView)findViewById(R.id.add_mask);
		
		type_img = (ImageView)findViewById(R.id.type_img);
		hard_img = (ImageView)findViewById(R.id.hard_img);
		av_img = (ImageView)findViewById(R.id.av_img);
		total_size_text = (TextView)findViewById(R.id.total_size_text);
	}
	
	public void Init(String id, String name, int type, int hard, int audiovideo, int totalsize, int filenum) {
		dataID = id;
		dataName = name;
		dataType = type;
		dataHard = hard;
		dataAudioVideo = audiovideo;
		dataTotalSize = totalsize;
		dataFileNum = filenum;
		title.setText(name);
		//-----------------是否已添加-----------------		
		dataAdded = false;
		// The loop does not break, but any matching ID sets dataAdded and shows the mask. If
		// nothing matches, the mask keeps whatever visibility it had.
		for (int i=GlobalData.LocalMedia.size()-1; i>=0; i--) {
			if (GlobalData.LocalMedia.get(i).MediaID.equals(dataID)) {
				dataAdded = true;
				add_mask.setVisibility(View.VISIBLE);
			}
		}
		
		//-----------------图标-----------------
		for (int i=0; i<GlobalData.type_values.length; i++) {
			if (GlobalData.type_values[i]==type) {
				type_img.setImageResource(GlobalData.type_imgs[i]);
				break;
			}
		}
		for (int i=0; i<GlobalData.hard_values.length; i++) {
			if (GlobalData.hard_values[i]==hard) {
				hard_img.setImageResource(GlobalData.hard_imgs[i]);
				break;
			}
		}
		for (int i=0; i<GlobalData.file_values.length; i++) {
			if (GlobalData.file_values[i]==audiovideo) {
				av_img.setImageResource(GlobalData.file_imgs[i]);
				break;
			}
		}
		// totalsize is treated as kilobytes and floored. For example, 51,200 shows "50M" and 1,000
		// shows "0M".
		total_size_text.setText(String.valueOf(totalsize/1024)+"M");
		
		//-----------------加载图片-----------------
		File file = new File(GlobalData.PicDir, id);
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				Bitmap bmp = BitmapFactory.decodeStream(fis);
				fis.close();
				image.setImageBitmap(bmp);
			} catch (Exception e) {
				Log.e("StoreItemCtrl 1", e.toString());
			}
		} else {
			// The download runs off the calling thread, which only starts it. Whatever happens,
			// exactly one message is sent back, with what 1 on success or -1 on an exception.
			new Thread() {
				public void run() {
					Message msg = new Message();
					try {
						// The remote name is dataID plus ".jpg", saved locally as just dataID,
						// which is the same name the handler and the cached path read.
						String remote = GlobalData.ServerHost + "app/VLearner/pic/"+dataID+".jpg";
						String local = new File(GlobalData.PicDir, dataID).getPath();
						PictureHandler.SaveNetworkPicture(remote, local);
						msg.what = 1;
					} catch (Exception e) {
						msg.what = -1;
						Log.e("StoreItemCtrl 2", e.toString());
					}
					InitHandler.sendMessage(msg);
				}				
			}.start();
		}	
	}
}
