/*
 * Shows the locally stored media as a list and manages it. onCreate wires the add and settings
 * buttons, refreshes the splash through SystemHelper, then builds the list from
 * GlobalData.LocalMedia. A tap stores the item's data in GlobalData.MediaInfoData, resets a
 * StudyTime of -1 to 0 in memory and in media_info, and opens ContentActivity. A long press asks
 * to delete the media, optionally with its files, from the database, from LocalMedia and from the
 * list. Child screens are started for results, and the list is rebuilt only when one returns
 * result code 1.
 */
package com.lornero.vlearner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lornero.vlearner.code.GlobalData;
import com.lornero.vlearner.code.SystemHelper;
import com.lornero.vlearner.control.MediaItemCtrl;

import java.io.File;

// 主面板界面
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// 获取控件
		GetView();		
		
		// 按钮
		add_button.setOnClickListener(ClickAddButton);
		set_button.setOnClickListener(ClickSetButton);
		
		// 更新启动闪屏
		SystemHelper.UpdateSplash();
		
		// 更新界面
		UpdateLayout();
	} // onCreate
	
	// 各种控件
	private Button add_button;
	private Button set_button;
	private LinearLayout item_container;	
	private PopupWindow shareMenu;

	// 获取各种控件
	private void GetView(){
		add_button = (Button)findViewById(R.id.add_button);
		set_button = (Button)findViewById(R.id.set_button);
		item_container = (LinearLayout)findViewById(R.id.item_container);
	} // GetView

	// 添加媒体按钮
	private View.OnClickListener ClickAddButton = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			Intent intent = new Intent(MainActivity.this, StoreActivity.class);
			// The request code is not checked in onActivityResult; only resultCode decides whether
			// the list is refreshed.
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} // onClick
	}; // ClickAddButton
	
	// 设置按钮
	private View.OnClickListener ClickSetButton = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			Intent intent = new Intent(MainActivity.this, SetActivity.class);
			startActivityForResult(intent, 2);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} // onClick
	}; // ClickSetButton
	
	// [重载] 页面返回处理事件
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, including 2 from LoginActivity, leaves the current list
		// untouched.
		if (resultCode == 1){
			// 更新界面
			UpdateLayout();
		} // if
	} // onActivityResult
	
	// 捕捉返回键按下事件
	private long ExitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKill = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(shareMenu!=null&&shareMenu.isShowing()){
				shareMenu.dismiss();
			}else{
				long CurrentTime = System.currentTimeMillis();
				// ExitTime starts at 0, so the first press always shows the toast. For example, a
				// press at 10000 ms records ExitTime; a press at 11500 ms is 1500 ms later, at
				// most 2000, so the app exits; a press at 12500 ms would toast again and restart
				// the window.
				if((CurrentTime-ExitTime)>2000){
					Toast.makeText(MainActivity.this, "再按一次退出示例英语学习软件", Toast.LENGTH_SHORT).show();
					ExitTime = CurrentTime;
				}else{
					// The download service is stopped only when the global flag says it was
					// started.
					if(GlobalData.StartService)
						stopService(GlobalData.DownloadIntent);
					finish();
				} // if-else
			} // if-else
			isKill = true;
		}else {
			isKill = super.onKeyDown(keyCode, event);
		}
		return isKill;
	}
	
	private MediaItemCtrl SelectedMedia;

	// 点击资源对应事件
	final View.OnClickListener ClickMediaItem = new View.OnClickListener(){
		public void onClick(View v) {
			MediaItemCtrl mediaitemctrl = (MediaItemCtrl)v;
			GlobalData.MediaInfoData = mediaitemctrl.MediaInfoData;
			// A StudyTime of -1 is reset to 0 both in memory and in the media_info row, so this
			// update happens only on the first tap.
			if(GlobalData.MediaInfoData.StudyTime == -1){
				GlobalData.MediaInfoData.StudyTime = 0;
	    		ContentValues cv = new ContentValues();
	            cv.put("study_time", 0);
	            String whereClause = "media_id=?";
	            String[] whereArgs = { GlobalData.MediaInfoData.MediaID };
	            GlobalData.VlDb.update("media_info", cv, whereClause, whereArgs);
			}
			
			// 跳转至资源内容界面
			Intent intent = new Intent(MainActivity.this, ContentActivity.class);
			startActivityForResult(intent, 2);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} // onClick
	}; // ClickMediaItem
	
	// 长时间点击资源对应事件
	final View.OnLongClickListener LongClickMediaItem = new View.OnLongClickListener(){
		public boolean onLongClick(View v) {
			MediaItemCtrl mediaitemctrl = (MediaItemCtrl)v;
			// Kept in a field because the dialog's OK callback runs later and needs the pressed
			// item.
			SelectedMedia = mediaitemctrl;
			
			// 显示对话框，确认删除媒体
        	LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
   			View view = inflater.inflate(R.layout.ctrl_deletewnd, null);
   			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
   			builder.setView(view);
 			builder.setTitle("删除媒体");
   			
 			// Reassigned for each dialog, so the OK callback reads the checkbox of the dialog
 			// currently shown.
 			del_file = (CheckBox)view.findViewById(R.id.del_file);

 			final AlertDialog dlg = builder.create();
			dlg.setTitle("删除媒体");
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					try{
						// 删除媒体
						String whereClause = "media_id=?";				                
						String[] whereArgs = { SelectedMedia.MediaInfoData.MediaID };				                
						// The media_info row is removed whether or not the file checkbox is
						// ticked.
						GlobalData.VlDb.delete("media_info", whereClause, whereArgs);
						
						// 删除媒体对应文件
						if(del_file.isChecked()){
							Cursor c = GlobalData.VlDb.rawQuery("SELECT file_name,file_path,file_path_type FROM file_info WHERE media_id=?", new String[]{SelectedMedia.MediaInfoData.MediaID});
						    c.moveToFirst();
						    while (c.isAfterLast() == false) {
						    	String FileName = c.getString(c.getColumnIndex("file_name"));
						    	String FilePath = c.getString(c.getColumnIndex("file_path"));
						    	int FilePathType = c.getInt(c.getColumnIndex("file_path_type"));
						    	// Path types 1 and 2 map to DownDir/<MediaID>/<file_name>, type 3
						    	// to the stored file_path, and other types delete nothing;
						    	// File.delete reports failure only through its unused return
						    	// value.
						    	if(FilePathType==1 || FilePathType==2){
						    		File file = new File(GlobalData.DownDir, SelectedMedia.MediaInfoData.MediaID + "/" + FileName);
						    		file.delete();
						    	}else if(FilePathType==3){
						    		File file = new File(FilePath);
						    		file.delete();
						    	} // if-else
						    	c.moveToNext();
						    } // while
						    c.close();
						    
						    // 删除媒体文件记录
							whereClause = "media_id=?";				                
							whereArgs = new String[]{ SelectedMedia.MediaInfoData.MediaID };				                
							// The file_info rows are removed only after the cursor over them has
							// been read and closed.
							GlobalData.VlDb.delete("file_info", whereClause, whereArgs);
						}else{
							// With the box unticked, the file_info rows are kept and only their
							// study_time is set to 0.
							ContentValues cv = new ContentValues();
				            cv.put("study_time", 0);
				            String whereClause2 = "media_id=?";
				            String[] whereArgs2 = { SelectedMedia.MediaInfoData.MediaID };
				            GlobalData.VlDb.update("file_info", cv, whereClause2, whereArgs2);
						} // if-else
						
						// 更新内存媒体信息
						for(int i=GlobalData.LocalMedia.size()-1; i>=0; i--){
							if(GlobalData.LocalMedia.get(i).MediaID==SelectedMedia.MediaInfoData.MediaID){
								GlobalData.LocalMedia.remove(i);
								break;
							} // if
						} // for

						// 更新UI
						item_container.removeView(SelectedMedia);
						
					}catch(Exception e){
						// An exception skips the remaining steps, including removal from the list,
						// and shows a toast.
						Log.e("MainActivity 0955", e.toString());
						Toast.makeText(MainActivity.this, "删除媒体出现问题", Toast.LENGTH_SHORT).show();
					} // try
				} // onClick
			});
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// 不干任何事
				} // onClick
			});
			dlg.show();
			
			// Returning true consumes the long press, so no click is delivered for it.
			return true;
		} // onLongClick
	}; // LongClickMediaItem
	
	private CheckBox del_file;
	
	// 更新界面
	public void UpdateLayout(){
		// The list is rebuilt from scratch; the backward loop places the last entry of LocalMedia
		// at the top.
		item_container.removeAllViews();
		for(int i=GlobalData.LocalMedia.size()-1; i>=0; i--){
			MediaItemCtrl mediaitemctrl = new MediaItemCtrl(this);
			item_container.addView(mediaitemctrl);
			mediaitemctrl.Init(GlobalData.LocalMedia.get(i));
			mediaitemctrl.setOnClickListener(ClickMediaItem);
			mediaitemctrl.setOnLongClickListener(LongClickMediaItem);
		} // for
		// An empty list gets a placeholder image sized in dp through ScreenDensity, e.g. density
		// 2.0 gives 360 by 330 pixels, aligned right.
		if(GlobalData.LocalMedia.size()==0){
			ImageView img = new ImageView(this);
			item_container.addView(img);
			img.setImageResource(R.drawable.no_back);
			// After addView, the container has given the image LinearLayout params, so this cast
			// and the edits below work on them.
			LinearLayout.LayoutParams lap = (LinearLayout.LayoutParams)img.getLayoutParams();
			lap.width = (int)(180*GlobalData.ScreenDensity);
			lap.height = (int)(165*GlobalData.ScreenDensity);
			lap.gravity = Gravity.RIGHT;
			img.setLayoutParams(lap);
		} // if
	} // UpdateLayout

} // MainActivity
