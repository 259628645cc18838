/*
 * One row for a media file that shows its type, name, size and length, and then either a study
 * progress bar or one of several download states. Init binds a FileInfoStruct and resets state to
 * 0. UpdateState is called with the caller's download flags: it compares the file on disk under
 * DownDir/MediaID with the expected size and picks one Set* method, each of which records its own
 * state number. Button clicks are forwarded through icallBack, which the owner must assign.
 */
package com.lornero.vlearner.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornero.vlearner.R;
import com.lornero.vlearner.code.FileInfoStruct;
import com.lornero.vlearner.code.GlobalData;

import java.io.File;

import galvilor.file.FilePathHandler;

public class MediaContentCtrl extends RelativeLayout {
	//-----------------控件-----------------
	private ImageView file_type_img;
	private TextView file_name, file_size, file_time;
	private Button download_button, study_button, cont_down_button, pause_down_button;
	private ProgressBar progress_bar;
	private TextView progress_text;
	
	//-----------------变量-----------------
	public FileInfoStruct FileInfoData;
	/**
	 * Current look: 0 not yet decided, 1 finished (study bar), 2 downloading, 3 waiting in the
	 * queue, 4 partly downloaded and paused, 5 not downloaded. Each Set* method rebuilds the
	 * widgets only when this value changes.
	 */
	private int state;
		
	//-----------------事件-----------------
	public MediaContentCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);		
		LayoutInflater.from(context).inflate(R.layout.ctrl_mediacontent, this, true);
		GetView();
		study_button.setOnClickListener(ClickStudyButton);
		download_button.setOnClickListener(ClickDownloadButton);
		cont_down_button.setOnClickListener(ClickDownloadButton);
		pause_down_button.setOnClickListener(ClickPauseDownButton);
	}
	
	public MediaContentCtrl(Context context) {
		this(context, null);
	}
	
	private void GetView() {
		file_type_img = (ImageView)findViewById(R.id.file_type_img);
		file_name = (TextView)findViewById(R.id.file_name);
		file_size = (TextView)findViewById(R.id.file_size);
		file_time = (TextView)findViewById(R.id.file_time);
		download_button = (Button)findViewById(R.id.download_button);
		study_button = (Button)findViewById(R.id.study_button);
		cont_down_button = (Button)findViewById(R.id.cont_down_button);
		pause_down_button = (Button)findViewById(R.id.pause_down_button);
		progress_bar  = (ProgressBar)findViewById(R.id.progress_bar);
		progress_text = (TextView)findViewById(R.id.progress_text);
	}
	
	public void Init(FileInfoStruct fis) {
		FileInfoData = fis;
		String ext = FilePathHandler.GetExtension(FileInfoData.FileName);
		if (ext.equals("mp3")) {
			file_type_img.setImageResource(R.drawable.item_file_audio);
		} else if (ext.equals("mp4")) {
			file_type_img.setImageResource(R.drawable.item_file_video);
		}
		file_name.setText(FilePathHandler.GetFileNameWithoutExtension(FileInfoData.FileName));
		// Integer division floors both values, so 5,767,168 bytes shows as "5M" and a FileTime of
		// 150,000 ms shows as 2 minutes.
		file_size.setText(String.valueOf(FileInfoData.FileSize/(1024*1024))+"M");
		file_time.setText(String.valueOf(FileInfoData.FileTime/(60*1000))+"分钟");	
		// Going back to 0 makes the next UpdateState run the initial checks, including the
		// FilePathType test.
		state = 0;
	}
	
	public void UpdateState(boolean DownloadWorking, boolean IsToDownload, boolean PauseMedia, String DownloadSpeed) {
		File down_file;
		long down_size;
		if (state == 0) {//初始状态
			// Type 3 is finished without touching disk. Types 1 and 2 are checked against the
			// download folder, and any other type leaves state at 0 so nothing is shown.
			if (FileInfoData.FilePathType == 3) {//文件在资源路径下
				SetFinish();
			} else if (FileInfoData.FilePathType == 1||FileInfoData.FilePathType == 2) {//文件在缓存路径下
				// The expected path is DownDir/<current MediaID>/<FileName>, so the file is looked
				// up under GlobalData.MediaInfoData, not under a media ID stored in this row.
				down_file = new File(GlobalData.DownDir, GlobalData.MediaInfoData.MediaID+"/"+FileInfoData.FileName);
				if (down_file.exists()) {
					down_size = down_file.length();				
					// Only an exact byte match counts as complete. A shorter file falls through to
					// downloading, waiting or paused, depending on the flags.
					if (down_size == FileInfoData.FileSize) {//文件下载完毕
						SetFinish();
					} else if (DownloadWorking) {//文件正在下载
						// When the media is paused, an active download still shows the continue
						// button instead of live speed.
						if (!PauseMedia) {
							SetDownloading(down_size, DownloadSpeed);
						} else {
							SetContDownload(down_size);
						}
					} else if (IsToDownload) {//文件下载正在等待中
						SetToDownload(down_size);
					} else {//文件下载到一半
						SetContDownload(down_size);
					}
				} else {
					if (IsToDownload) {//文件正在等待下载
						SetToDownload(0L);
					} else {//文件未下载
						SetDownload();
					}
				}
			}
		} else if (state == 1) {//完成状态
			//do nothing
		} else {
			//--------其他状态---------
			down_file = new File(GlobalData.DownDir, GlobalData.MediaInfoData.MediaID+"/"+FileInfoData.FileName);
			// After the first update, every state except 1 repeats the disk check without the
			// FilePathType test. Once finished (state 1), UpdateState no longer changes the row.
			if (down_file.exists()) {
				down_size = down_file.length();				
				if (down_size == FileInfoData.FileSize) {//文件下载完毕
					SetFinish();
				} else if (DownloadWorking) {//文件正在下载
					if (!PauseMedia) {
						SetDownloading(down_size, DownloadSpeed);
					} else {
						SetContDownload(down_size);
					}
				} else if (IsToDownload) {//文件下载正在等待中
					SetToDownload(down_size);
				} else {//文件下载到一半
					SetContDownload(down_size);
				}
			} else {
				if (IsToDownload) {//文件正在等待下载
					SetToDownload(0L);
				} else {//文件未下载
					SetDownload();
				}
			}
		}
	}
	
	/**
	 * Refreshes only the study progress of a finished row. Rows in download states are left alone.
	 */
	public void UpdateStudyState() {
		if (state == 1) {
			SetFinish();
		}
	}
	
	private void SetFinish() {
		// Visibility and bar max are set only when entering state 1. Progress and text below are
		// refreshed on every call.
		if (state != 1) {
			study_button.setVisibility(View.VISIBLE);
			download_button.setVisibility(View.GONE);	
			cont_down_button.setVisibility(View.GONE);
			pause_down_button.setVisibility(View.GONE);
			progress_bar.setVisibility(View.VISIBLE);
			progress_text.setVisibility(View.VISIBLE);
			// The bar max and progress are both in seconds: StudyTime 600,000 of FileTime 600,000
			// fills the bar.
			int max = FileInfoData.FileTime/1000;
			progress_bar.setMax(max);
		}
		// Progress is in whole seconds to match the max. For example, StudyTime 90,500 ms gives
		// 90, and the text shows 1 minute.
		int temp = FileInfoData.StudyTime/1000;
		progress_bar.setProgress(temp);
		progress_text.setText("已学习"+String.valueOf(FileInfoData.StudyTime/(60*1000))+"分钟");
		state = 1;
	}
	
	private void SetDownloading(long down_size, String DownloadSpeed) {
		// Unlike states 3 and 4, progress and speed text are rewritten on every call while
		// downloading.
		if (state != 2) {
			study_button.setVisibility(View.GONE);
			download_button.setVisibility(View.GONE);	
			cont_down_button.setVisibility(View.GONE);
			pause_down_button.setVisibility(View.VISIBLE);
			progress_bar.setVisibility(View.VISIBLE);
			progress_text.setVisibility(View.VISIBLE);
			progress_bar.setMax(100);			
		}
		// Multiplying in long before dividing keeps precision. For example, 2,621,440 of
		// 10,485,760 bytes gives 25%.
		int temp = (int)((down_size*100)/FileInfoData.FileSize);
		progress_bar.setProgress(temp);
		progress_text.setText(DownloadSpeed+"kB/s, 已下"+ String.format("%.1f",down_size/(1024*1024.0))+"M, "+String.valueOf(temp)+"%");
		state = 2;
	}
	
	private void SetToDownload(long down_size) {
		// State is assigned first and everything is set only on entry, so progress stays frozen at
		// the entry value while waiting. The pause button is shown, so a queued file can be
		// removed.
		if (state != 3) {
			state = 3;
			study_button.setVisibility(View.GONE);
			download_button.setVisibility(View.GONE);	
			cont_down_button.setVisibility(View.GONE);
			pause_down_button.setVisibility(View.VISIBLE);
			progress_bar.setVisibility(View.VISIBLE);
			progress_text.setVisibility(View.VISIBLE);
			int temp = (int)((down_size*100)/FileInfoData.FileSize);
			progress_bar.setMax(100);
			progress_bar.setProgress(temp);
			progress_text.setText("等待下载");	
		}
	}
	
	/**
	 * Shows the continue button with the size reached when the download stopped. It does not
	 * refresh until the state changes.
	 */
	private void SetContDownload(long down_size) {
		if (state != 4) {
			state = 4;
			study_button.setVisibility(View.GONE);
			download_button.setVisibility(View.GONE);	
			cont_down_button.setVisibility(View.VISIBLE);
			pause_down_button.setVisibility(View.GONE);
			progress_bar.setVisibility(View.VISIBLE);
			progress_text.setVisibility(View.VISIBLE);
			int temp = (int)((down_size*100)/FileInfoData.FileSize);
			progress_bar.setMax(100);
			progress_bar.setProgress(temp);
			progress_text.setText("已下载"+ String.format("%.1f",down_size/(1024*1024.0))+"M（"+String.valueOf(temp)+"%）");	
		}
	}
	
	/**
	 * Hides the progress bar and text entirely, because no bytes exist on disk yet.
	 */
	private void SetDownload() {
		if (state != 5) {
			state = 5;
			study_button.setVisibility(View.GONE);
			download_button.setVisibility(View.VISIBLE);	
			cont_down_button.setVisibility(View.GONE);
			pause_down_button.setVisibility(View.GONE);
			progress_bar.setVisibility(View.GONE);
			progress_text.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Implemented by the row's owner to start playback or to add or remove this file in the
	 * download queue.
	 */
	public interface IMediaContentCallback {//回调接口
		public void onBeginPlay(FileInfoStruct FileInfoData);
		public void onAddDownload(String Name, String Path, int Type, long Size);
		public void onRemoveDownload(String Name);
	}
	/**
	 * All three click listeners call this directly, so it has to be assigned before any button can
	 * be clicked.
	 */
	public IMediaContentCallback icallBack = null;
	
	final OnClickListener ClickStudyButton = new OnClickListener() {
		@Override
		public void onClick(View v) {
			icallBack.onBeginPlay(FileInfoData);
		}
	};
	
	/**
	 * Shared by the download and continue buttons. Resuming is requested the same way as a fresh
	 * download.
	 */
	final OnClickListener ClickDownloadButton = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int net_type = GlobalData.NetworkType;
			int down_op = GlobalData.Settings.GetDownloadOption();
			
			// Going by the messages, option 3 needs network type 4 or higher and option 2 needs 3
			// or higher. The toast only warns, and onAddDownload below is still called in every
			// case.
			if (net_type < 4 && down_op == 3) {
				Toast.makeText(GlobalData.appContext, "您已设置只有WIFI网络才能下载", Toast.LENGTH_SHORT).show();
			} else if (net_type < 3 && down_op == 2) {
				Toast.makeText(GlobalData.appContext, "您已设置只有3G和WIFI网络才能下载", Toast.LENGTH_SHORT).show();
			}
			icallBack.onAddDownload(FileInfoData.FileName, FileInfoData.FilePath, FileInfoData.FilePathType, FileInfoData.FileSize);
		}
	};
	
	final OnClickListener ClickPauseDownButton = new OnClickListener() {
		@Override
		public void onClick(View v) {
			icallBack.onRemoveDownload(FileInfoData.FileName);
		}
	};
}
