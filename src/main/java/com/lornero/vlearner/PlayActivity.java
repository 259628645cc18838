/*
 * Plays one local media file next to its sentence script, showing the current sentence in two text
 * views and highlighting it in a scrollable list. onCreate sizes the regions, wires the listeners
 * and starts a Timer whose task posts every 400 ms to CountTimerHandler on the main thread;
 * GetScriptReady loads the script from disk or downloads it first, and only a built list enables
 * the play box, whose first check creates the player in StartPlay. Each tick, once the media is
 * prepared and no seek is pending, drives control auto-hiding, an auto-stop clock check,
 * study-time counting and either sequential following or per-sentence looping. CurrentSentenceID,
 * StartTime, SentenceTimes, seekTime and isChanging carry sentence state between ticks, gestures
 * and player callbacks. The back key ends everything through HandleReturn, which stops the timer,
 * releases the player and saves study time.
 */
package com.lornero.vlearner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lornero.rdfhelper.RdfHelper;
import com.lornero.rdfhelper.SubStruct;
import com.lornero.vlearner.code.GlobalData;
import com.lornero.vlearner.control.ScriptItemCtrl;
import com.lornero.vlearner.control.WaitCtrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import galvilor.file.FilePathHandler;
import galvilor.string.StringHandler;
import galvilor.time.TimeHandler;

public class PlayActivity extends Activity { 
	
	private SurfaceView player_view;
	private MediaPlayer player;
	private SeekBar play_progress;
	private TextView start_time;
	private TextView end_time;
	private ImageView prev_sen_img;
	private ImageView next_sen_img;
	private CheckBox show_script;
	private CheckBox show_eng;
	private CheckBox show_chi;
	private RelativeLayout video_region;
	private ScrollView script_region;
	private CheckBox play_check;
	private TextView eng_script;
	private TextView chi_script;
	private Button prev_sen;
	private Button next_sen;
	private RelativeLayout control_panel;
	private ImageView audio_back;
	private LinearLayout title_bar;
	private TextView file_title;
	private TextView study_mode;
	private RadioGroup study_mode_group;
	private RadioButton study_mode_1;
	private RadioButton study_mode_2;
	
	private File ScriptFile;//字幕文件
	private File TempScriptFile;//临时字幕文件名
	
	private LinearLayout script_container;//字幕容器
	private RdfHelper ScriptHelper;//字幕帮助器
	
	/**
	 * Set only in onPrepared; the timer, the swipe handlers, the seek bar and pausing all check it
	 * before touching the player.
	 */
	private boolean mediaSuccess = false;//媒体是否设置完毕
	/**
	 * True from each seekTo until onSeekComplete, and while the seek bar is being dragged;
	 * CountTimerHandler skips ticks while it is set.
	 */
	private boolean isChanging = false;//播放器是否在转换时间
	
	/**
	 * Whether the control panel and title bar are shown; show_control_count counts timer ticks
	 * while they are, and any touch on a control resets it to 0.
	 */
	private boolean show_control = true;
	private int show_control_count = 0;
	
	private long startTime;//手指点击开始时间
	private float startX;//手指点击位置
	private float startY;
	private float startX2;//双指点击位置
	private float startY2;
	private long endTime;//手指点击结束时间
	private float endX;//手指结束位置
	private float endY;
	private float endX2;//双指结束位置
	private float endY2;
	
	/**
	 * Number of fingers down in the current player-view gesture: ACTION_DOWN sets 1,
	 * ACTION_POINTER_DOWN adds one, each lift subtracts one, and the gesture is judged when it
	 * reaches 0.
	 */
	private int level;//双指层数
	/**
	 * English sentence size in sp, moved in steps of 2 and clamped to 14..30; the second line is
	 * always drawn 2 sp smaller.
	 */
	private float init_text_size = 14;//默认字幕大小
	
	/**
	 * List index whose highlight SetCurrentScript clears on its next call; CancelPreScript sets
	 * it, so clearing the old item is deferred until a new one is marked.
	 */
	private int to_cancel = -1;//要取消的句子
	/**
	 * True in landscape, where the list is hidden; it stops CancelPreScript and SetCurrentScript
	 * from touching list items.
	 */
	private boolean no_script = false;//当前没有字幕
	/**
	 * Touching the list sets it to 3 and DoControl lowers it each tick; SetCurrentScript
	 * auto-scrolls only when it is negative, so after a touch the list is left alone for about
	 * four ticks (3, 2, 1, 0, then -1).
	 */
	private int show_script_count = 0;//显示字幕次数
	
	/**
	 * Begin time of the current sentence plus 1 ms; loop mode seeks back here to replay the
	 * sentence.
	 */
	private int StartTime = -1;//当前开始时间
	/**
	 * ID of the sentence found on the previous tick, -1 in a gap or after GotoFirst;
	 * SetCurrentScript also uses IDs directly as child indexes of script_container.
	 */
	private int CurrentSentenceID = -1;//当前句子ID
	
	/**
	 * Completed plays of the current sentence in loop mode. Manual jumps set it to INFINITE_TIMES
	 * so that the increment at the next boundary makes OverTimes true and the jump is accepted
	 * instead of replaying the old sentence.
	 */
	private int SentenceTimes = 0;//每句话的播放次数
	final int INFINITE_TIMES = 999999;//无限的播放次数
	
	/**
	 * 1 follows playback sentence by sentence, 2 loops each sentence; read from and written back
	 * to GlobalData.Settings.
	 */
	private int StudyMode;//学习模式
	/**
	 * Choice made in the mode dialog; copied into StudyMode only when OK is pressed.
	 */
	private int select_study_mode;//选中的学习模式
	
	private Timer CountTimer;//定时器
	private TimerTask CountTimerTask;//定时器任务
	final int INTERVAL = 400;//定时器的时间间隔
	
	/**
	 * Source size used for the aspect-ratio fit in ChangeSize; the 480x360 default is also forced
	 * for mp3 files.
	 */
	private int VideoWidth = 480;
	private int VideoHeight = 360;
	private boolean IsPortrait = true;
	/**
	 * Latches after the first video-size event, so later size events do not resize the view again.
	 */
	private boolean SetSize = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        GetView();//获取视图控件
        
        //是否显示英文
        if(GlobalData.Settings.GetShowEng() == true){
        	show_eng.setChecked(true);
        	eng_script.setVisibility(View.VISIBLE);
        }
        else{
        	show_eng.setChecked(false);
        	eng_script.setVisibility(View.GONE);
        }
        
        //是否显示中文
        if(GlobalData.Settings.GetShowChi() == true){
        	show_chi.setChecked(true);
        	chi_script.setVisibility(View.VISIBLE);
        }
        else{
        	show_chi.setChecked(false);
        	chi_script.setVisibility(View.GONE);
        }
        
        //初始化控件大小
        LayoutParams video_params = video_region.getLayoutParams();
        // Gives the video region a 4:3 shape across the full portrait width, e.g. 1080 px wide
        // gives 810 px tall.
        video_params.height = (int) (GlobalData.screenWidth * 0.75);
        video_region.setLayoutParams(video_params);
        
        LayoutParams script_params = script_region.getLayoutParams();
        // The script list takes whatever height remains below the bar and the video region.
        script_params.height = GlobalData.screenHeight - GlobalData.barHeight - video_params.height;
        script_region.setLayoutParams(script_params);
        
        //设置文件标题
        file_title.setText(FilePathHandler.GetFileNameWithoutExtension(GlobalData.FileInfoData.FileName));
        
        //设置监听器
        show_script.setOnCheckedChangeListener(ShowScriptChange);
        show_eng.setOnCheckedChangeListener(ShowEngChange);
        show_chi.setOnCheckedChangeListener(ShowChiChange);
        play_check.setOnCheckedChangeListener(PlayChange);
        prev_sen.setOnClickListener(ClickPrevSen);
        next_sen.setOnClickListener(ClickNextSen);
        player_view.setOnTouchListener(TouchPlayerView);
        play_progress.setOnSeekBarChangeListener(new PlayProgressChangeEvent());
        script_region.setOnTouchListener(TouchScriptRegion);
        study_mode.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//文本加上下划线
        study_mode.setOnClickListener(ClickPlayMode);
        
        //初始化学习模式
        StudyMode = GlobalData.Settings.GetStudyMode();
        // Any other stored mode value leaves the label and the sentence buttons as the layout
        // defines them.
        if(StudyMode == 1){
        	SetStudyModeSequence();
        }
        else if(StudyMode == 2){
        	SetStudyModeLoop();
        }
        
        //新建定时器
        CountTimer = new Timer();
		// TimerTask.run executes on the Timer's own thread, so it only posts a message and all
		// view and player work happens in CountTimerHandler on the main thread.
		CountTimerTask = new TimerTask() {
            public void run() {
                CountTimerHandler.sendEmptyMessage(0);//交给主线程的定时器处理
            }
        };
        // First tick after 400 ms, then one every 400 ms until HandleReturn cancels it.
        CountTimer.schedule(CountTimerTask, INTERVAL, INTERVAL);
        
        //获取字幕
        GetScriptReady();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    	//屏幕方向改变时调整布局
    	if( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // In landscape the script list is hidden, so no_script stops items from being
            // highlighted or scrolled. The highlighted item is first marked to be cleared.
            CancelPreScript(CurrentSentenceID);
            no_script = true;
            IsPortrait = false;
            ChangeSize();
        }
        else if( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // Re-enables highlighting, but nothing re-marks the current item here; it is
            // highlighted again at the next sentence change.
            no_script = false;
            IsPortrait = true;
            ChangeSize();
        }        
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;
		// Back is consumed here because HandleReturn finishes the activity itself after saving
		// state.
		if (keyCode == KeyEvent.KEYCODE_BACK) {//如果将返回事件捕获
			HandleReturn();//执行返回事件
			rtn = true;
		} else {
			rtn = super.onKeyDown(keyCode, event);
		}
		return rtn;
	}
    
    //获取视图控件
    private void GetView(){
    	video_region = (RelativeLayout) findViewById(R.id.video_region); 
    	script_region = (ScrollView)findViewById(R.id.script_region);
    	control_panel = (RelativeLayout)findViewById(R.id.control_panel);
    	play_check = (CheckBox) findViewById(R.id.play_check);
    	play_progress = (SeekBar) findViewById(R.id.play_progress);
    	show_eng = (CheckBox) findViewById(R.id.show_eng);
    	show_chi = (CheckBox) findViewById(R.id.show_chi);
    	show_script = (CheckBox) findViewById(R.id.show_script);
    	start_time = (TextView) findViewById(R.id.start_time);
    	end_time = (TextView) findViewById(R.id.end_time);
    	eng_script = (TextView) findViewById(R.id.eng_script);
    	chi_script = (TextView) findViewById(R.id.chi_script);
    	prev_sen = (Button) findViewById(R.id.prev_sen);
    	next_sen = (Button) findViewById(R.id.next_sen);
    	audio_back = (ImageView) findViewById(R.id.audio_back);
    	player_view = (SurfaceView) findViewById(R.id.player_view);
    	prev_sen_img = (ImageView) findViewById(R.id.prev_sen_img);
    	next_sen_img = (ImageView) findViewById(R.id.next_sen_img);
    	title_bar = (LinearLayout) findViewById(R.id.title_bar);
    	file_title = (TextView) findViewById(R.id.file_title);
    	study_mode = (TextView) findViewById(R.id.study_mode);
    	script_container = (LinearLayout)findViewById(R.id.script_container);
    }
    
    //处理返回事件
    private void HandleReturn(){
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	// The timer is stopped before the player is released so no further ticks are scheduled
    	// against it.
    	CountTimerTask.cancel();
    	CountTimer.cancel();
    	if(player != null){
    		player.release();
    	}
    	
    	UpdateStudyTime();//更新学习时间
    	
    	// Result code 1 tells the caller that playback ended through this path.
    	this.setResult(1);//设置参数
    	this.finish();//关闭退出
    	this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);//关闭动画效果
    }
    
    //更新学习时间
    private void UpdateStudyTime(){
    	try{
    		//更新该音视频的学习时间
    		ContentValues cv = new ContentValues();
    		// StudyTime accumulates milliseconds, 400 per playing tick, and is stored in seconds:
    		// 125,600 ms becomes 125.
    		cv.put("study_time", GlobalData.FileInfoData.StudyTime / 1000);
    		String where = "file_id=?";
    		String[] whereValue ={ GlobalData.FileInfoData.FileID};
    		GlobalData.VlDb.update("file_info", cv, where, whereValue);
    		
    		//更新整个剧集的学习时间
    		int study_time = 0;
    		// The media's total is recomputed as the sum over all of its files, after this file's
    		// row has just been updated, and then written to media_info.
    		Cursor cur = GlobalData.VlDb.rawQuery("SELECT SUM(study_time) FROM file_info WHERE media_id=?", 
    				new String[]{GlobalData.MediaInfoData.MediaID});
    		if(cur.moveToFirst()){
    			study_time = cur.getInt(0);
    		}
    		cur.close();
    		GlobalData.MediaInfoData.StudyTime = study_time;
    		cv = new ContentValues();
    		cv.put("study_time", GlobalData.MediaInfoData.StudyTime);
    		where = "media_id=?";
    		whereValue = new String[]{GlobalData.MediaInfoData.MediaID};
    		GlobalData.VlDb.update("media_info", cv, where, whereValue);
    	}
    	catch(Exception err){
    		// A database failure is only logged; the in-memory study times stay as they were.
    		Log.e("PlayActivity 15", err.toString());
    	}
    }
    
    //调整大小
    private void ChangeSize(){
    	if(IsPortrait){
    		script_region.setVisibility(View.VISIBLE);
        	LayoutParams region_params = video_region.getLayoutParams();
        	region_params.width = GlobalData.screenWidth;
        	// Portrait uses a fixed 270 dp region, which can differ from the 4:3 height set in
        	// onCreate.
        	region_params.height = (int) (270 * GlobalData.ScreenDensity);
        	video_region.setLayoutParams(region_params);
        	
        	// Letterbox fit: a 640x360 video (1.78) in a 1080x810 region (1.33) is wider, so it
        	// gets width 1080 and height 1080/1.78, about 607.
        	float video_ratio = (float)VideoWidth / (float)VideoHeight;
        	float region_ratio = (float)region_params.width / (float)region_params.height;
        	LayoutParams player_params = player_view.getLayoutParams();
        	if(video_ratio > region_ratio){
        		player_params.width = region_params.width;
        		player_params.height = (int) (region_params.width / video_ratio);
        	}
        	else{
        		player_params.height = region_params.height;
        		player_params.width = (int) (region_params.height * video_ratio);
        	}
        	player_view.setLayoutParams(player_params);
        	
        	LayoutParams script_params = script_region.getLayoutParams();
        	script_params.height = GlobalData.screenHeight - GlobalData.barHeight - region_params.height;
        	script_region.setLayoutParams(script_params);
    	}
    	else{
    		script_region.setVisibility(View.GONE);
    		LayoutParams region_params = video_region.getLayoutParams();
    		// GlobalData sizes are measured in portrait, so landscape swaps them: the portrait
    		// height becomes the width and the bar is subtracted from the portrait width.
    		region_params.width = GlobalData.screenHeight;
        	region_params.height = GlobalData.screenWidth - GlobalData.barHeight;
        	video_region.setLayoutParams(region_params);
        	
        	float video_ratio = (float)VideoWidth / (float)VideoHeight;
        	float region_ratio = (float)region_params.width / (float)region_params.height;
        	LayoutParams player_params = player_view.getLayoutParams();
        	if(video_ratio > region_ratio){
        		player_params.width = region_params.width;
        		player_params.height = (int) (region_params.width / video_ratio);
        	}
        	else{
        		player_params.height = region_params.height;
        		player_params.width = (int) (region_params.height * video_ratio);
        	}
        	player_view.setLayoutParams(player_params);
    	}
    }
    
    //准备字幕
    private void GetScriptReady(){
    	// Play stays disabled until ShowScriptHandler has built the list, so a sentence lookup
    	// always has a ScriptHelper.
    	play_check.setEnabled(false);
    	// A waiting indicator fills the list until ShowScriptHandler clears the container; on
    	// download failure it stays.
    	WaitCtrl wait_ctrl = new WaitCtrl(PlayActivity.this);
    	script_container.addView(wait_ctrl);
    	ScriptFile = new File(GlobalData.ScriptDir, FilePathHandler.GetFileNameWithoutExtension(GlobalData.FileInfoData.FileName) + ".script");
    	// The download goes to this temporary name and is renamed only on success, so a partial
    	// file is never taken as the script.
    	TempScriptFile = new File(GlobalData.ScriptDir, FilePathHandler.GetFileNameWithoutExtension(GlobalData.FileInfoData.FileName) + ".script.temp");
    	// A zero-length script file is treated as missing and downloaded again.
    	if(ScriptFile.exists() == true && ScriptFile.length() != 0){//如果字幕存在并长度不为0
    		ShowScript();
    	}
    	else{//下载字幕
    		// The network transfer runs on its own thread; the outcome goes to DownScriptHandler
    		// as what 1 on success or -1 on any exception.
    		new Thread(){
    			public void run(){
    				Message msg = new Message();
    				msg.what = 1;
    				try{
    					String file_url = "";
    					// MediaType picks the server folder; a value outside 1..8 leaves that path
    					// segment empty.
    					switch (GlobalData.MediaInfoData.MediaType) {
    					case 1:
    						file_url += "movie";
    						break;
    					case 2:
    						file_url += "tv";
    						break;
    					case 3:
    						file_url += "textbook";
    						break;
    					case 4:
    						file_url += "business";
    						break;
    					case 5:
    						file_url += "music";
    						break;
    					case 6:
    						file_url += "speech";
    						break;
    					case 7:
    						file_url += "cartoon";
    						break;
    					case 8:
    						file_url += "exam";
    						break;
    					}
    					FileOutputStream output_stream = new FileOutputStream(TempScriptFile, false);
    					URL url = new URL(StringHandler.EncodeUrl(GlobalData.ServerHost + "/app/VLearner/video/" + file_url + "/" + GlobalData.MediaInfoData.MediaName + "/" + FilePathHandler.GetFileNameWithoutExtension(GlobalData.FileInfoData.FileName) + ".rdf.encrypt"));
    					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    					conn.connect();
    					InputStream input_stream = conn.getInputStream();
    					int bufferLength = 0;
    					byte[] buffer = new byte[1024];
    				        
    					while ((bufferLength = input_stream.read(buffer)) > 0) {
    						output_stream.write(buffer, 0, bufferLength);
    					}
    					input_stream.close();
    					output_stream.close();
    					conn.disconnect();
    				}
    				catch(Exception err){
    					msg.what = -1;
    					Log.e("PlayActivity 2", err.toString());
    				}
    				DownScriptHandler.sendMessage(msg);
    			}
    		}.start();
    	}
    }
    
    //下载字幕
    private Handler DownScriptHandler = new Handler(){
		public void handleMessage(Message msg) {
			// On failure only a toast is shown, so the play box stays disabled and the waiting
			// indicator stays in the list.
			if(msg.what == -1){//下载失败
				Toast.makeText(PlayActivity.this, "无法获得字幕", Toast.LENGTH_SHORT).show();
			}
			else if(msg.what == 1){//下载成功
				// The finished temporary file takes the final name before ShowScript reads
				// ScriptFile.
				TempScriptFile.renameTo(ScriptFile);
				//显示字幕
				ShowScript();
			}
			super.handleMessage(msg);
		}
	};
    
	//显示字幕
	private void ShowScript(){
		try{
			// RdfHelper reads the file in its constructor, so parsing runs off the main thread;
			// ScriptHelper is assigned there and only read after the message arrives.
			new Thread(){
				public void run(){
					Message msg = new Message();
					msg.what = 1;
					try{
						//读取字幕
						ScriptHelper = new RdfHelper(ScriptFile.getPath());
					}
					catch(Exception err){
						Log.e("PlayActivity 5", err.toString());
						msg.what = -1;
					}
					ShowScriptHandler.sendMessage(msg);
				}
			}.start();
		}
		catch(Exception err){
			Log.e("PlayActivity 5", err.toString());	
			Toast.makeText(PlayActivity.this, "无法获得字幕", Toast.LENGTH_SHORT).show();
		}
	}
	
	final Handler ShowScriptHandler = new Handler(){
		public void handleMessage(Message msg) {
			// Clears the waiting indicator in both outcomes.
			script_container.removeAllViews();
			if(msg.what == -1){//读取失败
				Toast.makeText(PlayActivity.this, "无法获得字幕", Toast.LENGTH_SHORT).show();
			}
			else if(msg.what == 1){//读取成功
				try{
					ArrayList<SubStruct> sub_list = ScriptHelper.GetSubStructList();
					int sub_count = sub_list.size();
					// Each item is added in list order, so the view at child index i is sentence
					// i, which SetCurrentScript relies on.
					for(int i = 0; i < sub_count; i++){
						ScriptItemCtrl item_ctrl = new ScriptItemCtrl(PlayActivity.this);
						script_container.addView(item_ctrl);
				    	SubStruct sub = sub_list.get(i);
				    	item_ctrl.Init(i, sub.subNative, sub.subTranslation, sub.beginTime, sub.endTime);
				    	item_ctrl.setOnClickListener(ClickScriptItem);
				    }
					// The only place the play box is enabled before the player exists.
					play_check.setEnabled(true);
				}
				catch(Exception err){
					Log.e("PlayActivity 6", err.toString());	
					Toast.makeText(PlayActivity.this, "无法获得字幕", Toast.LENGTH_SHORT).show();
				}
			}
			super.handleMessage(msg);
		}
	};
	
	//开始播放
	private void StartPlay(){
		// Re-enabled in onPrepared once the source is ready.
		play_check.setEnabled(false);
		try{
			//获得媒体路径
			String media_path = "";
			// Path types 1 and 2 point into the download folder under the media ID; type 3 carries
			// a full path; any other value leaves the path empty.
			if(GlobalData.FileInfoData.FilePathType == 1 || GlobalData.FileInfoData.FilePathType == 2){
					media_path = new File(GlobalData.DownDir, GlobalData.MediaInfoData.MediaID + "/" + GlobalData.FileInfoData.FileName).getPath();
			}else if(GlobalData.FileInfoData.FilePathType == 3){
				media_path = GlobalData.FileInfoData.FilePath;
			}
		    
			//设置播放器
			player = new MediaPlayer();
		    player.setDisplay(player_view.getHolder());
		    // At the end of the media playback rewinds to the start and the play box is unchecked,
		    // which pauses.
		    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            @Override
	            public void onCompletion(MediaPlayer mp) {
	                GotoFirst();//回到第一句
	            }
	        });
		    player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){
		    	@Override
		        public void onSeekComplete(MediaPlayer mp) {
					isChanging = false;
		        }
		    });
		    // Starts playback, sets the bar range to the duration and applies a sentence seek that
		    // was requested before the player existed.
		    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		    	@Override
	            public void onPrepared(MediaPlayer player) {
		    		player.start();
		    		play_progress.setMax(player.getDuration());
		    		end_time.setText(TimeHandler.ConvertToTimeString2(player.getDuration()));
		    		mediaSuccess = true;
		    		play_check.setEnabled(true);
		    		
		    		if(start_seek_to != -1){
		    			isChanging = true;
						seekTime = start_seek_to;
						player.seekTo(start_seek_to);
						start_seek_to = -1;
		    		}
	            }
		    });
		    player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
	            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	            	if(SetSize == false){
	            		SetSize = true;
	            		// The name is matched on "mp3", and audio keeps the 4:3 default with a
	            		// background image in place of video.
	            		if(GlobalData.FileInfoData.FileName.contains("mp3") == true){
	                		VideoWidth = 480;
	                		VideoHeight = 360;
	                		audio_back.setVisibility(View.VISIBLE);
	                	}
	                	else{
	                		VideoWidth = width;
	                		VideoHeight = height;
	                	}
	            		ChangeSize();
	            	}
	            }
	        });
		    player.setDataSource(media_path);
		    // The blocking prepare runs on the main thread; any failure here leaves the play box
		    // disabled and shows a toast.
		    player.prepare();
		}
		catch(Exception err){
			Log.e("PlayActivity 3", err.toString());
			Toast.makeText(PlayActivity.this, "打开媒体出现问题，请重新打开", Toast.LENGTH_SHORT).show();
		}
	}
	
	//点击或滑动屏幕时事件
	private void TouchMovie(){
		if(mediaSuccess == true){
			// The previous and next arrows appear only in loop mode, while a finger is on the
			// video.
			if(StudyMode == 2){
				prev_sen_img.setVisibility(View.VISIBLE);
				next_sen_img.setVisibility(View.VISIBLE);
			}
		}
	}
	
	//点击或滑动屏幕时事件取消
	private void CancelTouchMovie(){
		if(mediaSuccess == true){
			if(StudyMode == 2){
				prev_sen_img.setVisibility(View.INVISIBLE);
				next_sen_img.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	//点击屏幕事件
	private void ClickMovie(){
		if(show_control == true){
			HideControl();
		}
		else{
			ShowControl();
		}
	}
	
	//长按屏幕事件
	private void LongClickMovie(){
	}
	
	//放大屏幕事件
	private void ExpandMovie(){
		// Each pinch-out adds 2 sp up to 30, e.g. 28 then 30 then still 30.
		init_text_size = init_text_size + 2;
		if(init_text_size > 30){
			init_text_size = 30;
		}
		eng_script.setTextSize(init_text_size);
		chi_script.setTextSize(init_text_size - 2);
	}
	
	//缩小屏幕事件
	private void ContractMovie(){
		init_text_size = init_text_size - 2;
		if(init_text_size < 14){
			init_text_size = 14;
		}
		eng_script.setTextSize(init_text_size);
		chi_script.setTextSize(init_text_size - 2);
	}
	
	//向右滑屏幕事件
	private void SlideRightMovie(){
		if(mediaSuccess == true){
			if(StudyMode == 2){
				try{
					int cur_time = player.getCurrentPosition();
					// The code treats sens[0] as the sentence covering the time and sens[1] as the
					// one after it.
					SubStruct[] sens = ScriptHelper.GetSubStructByTimePos(cur_time);
					if(sens[1] != null){
						isChanging = true;
						// Seeking 1 ms past the begin time puts the position inside the sentence
						// rather than on its edge; INFINITE_TIMES makes the next boundary accept
						// the jump.
						seekTime = sens[1].beginTime + 1;
						player.seekTo(seekTime);
						SentenceTimes = INFINITE_TIMES;
					}
				}
				catch(Exception err){
					Log.e("PlayActivity 11", err.toString());
				}
			}
		}
	}
	
	//向左滑屏幕事件
	private void SlideLeftMovie(){
		if(mediaSuccess == true){
			if(StudyMode == 2){
				try{
					int cur_time = player.getCurrentPosition();
					SubStruct[] sens = ScriptHelper.GetSubStructByTimePos(cur_time);
					// Target is the previous sentence: inside sentence 5 this gives 4, in a gap
					// before sentence 5 it also gives 4, and past the last sentence it gives the
					// last one.
					int cur_sen;
					if(sens[0] != null){
						cur_sen = sens[0].ID - 1;
					}
					else if(sens[1] != null){
						cur_sen = sens[1].ID - 1;
					}
					else{
						cur_sen = ScriptHelper.GetSubStructList().size() - 1;
					}
					// At the first sentence there is no previous one, so it restarts sentence 0.
					if(cur_sen < 0){
						cur_sen = 0;
					}
					isChanging = true;
					seekTime = ScriptHelper.GetSubStructByID(cur_sen).beginTime + 1;//加上1ms，落在句子之内
					player.seekTo(seekTime);
					SentenceTimes = INFINITE_TIMES;
				}
				catch(Exception err){
					Log.e("PlayActivity 12", err.toString());
				}
			}
		}
	}
	
	//监控放大/缩小事件
	final OnTouchListener TouchPlayerView = new OnTouchListener(){
		public boolean onTouch(View v, MotionEvent event){
			// Any touch on the video restarts the control auto-hide count.
			show_control_count = 0;//点击控件是控件显示次数为0
			// Masking keeps pointer actions as ACTION_POINTER_DOWN/UP regardless of which pointer
			// index they carry.
			switch(event.getAction() & MotionEvent.ACTION_MASK){
				case MotionEvent.ACTION_DOWN: 
					TouchMovie();
					level = 1;
					startTime = System.currentTimeMillis();
					startX = event.getX();
					startY = event.getY();
					// -1 marks a coordinate as not yet recorded for this gesture.
					startX2 = -1;
					startY2 = -1;
					endX = -1;
					endY = -1;
					endX2 = -1;
					endY2 = -1;
					break;
				case MotionEvent.ACTION_UP: 
				case MotionEvent.ACTION_POINTER_UP:
					CancelTouchMovie();
					// Index 1 lifting means the second finger rose; index 0 fills the first free
					// end slot, so whichever finger lifts first lands in endX and the last in
					// endX2.
					if(event.getActionIndex() == 1){
						endX2 = event.getX(1);
						endY2 = event.getY(1);
					}
					else if(event.getActionIndex() == 0){
						if(endX == -1){
							endX = event.getX();
							endY = event.getY();
						}
						else if(endX2 == -1){
							endX2 = event.getX();
							endY2 = event.getY();
						}
					}
					level--;//所有手指抬起后层数为0
					if(level == 0){
						if(startX2 == -1){//第一指压下
							// Squared distance, so under 400 means the finger moved less than 20
							// px; such a touch under 500 ms is a tap and anything that moved is a
							// swipe decided only by horizontal direction.
							float d_pre = (startX-endX)*(startX-endX) + (startY-endY)*(startY-endY);
							if(d_pre < 400){
								endTime = System.currentTimeMillis();
								if(endTime - startTime < 500){//时间短为点击
									ClickMovie();
								}
								else{
									LongClickMovie();
		    					}
							}
							else{
								if(endX > startX){//向右滑屏幕
									SlideRightMovie();
								}
								else{//向左滑屏幕
									SlideLeftMovie();
								}
							}
						}
						else{//第一指压下之后，第二指也压下
							// Compares the squared gap between the two fingers at start and end:
							// growing by more than 400 enlarges the text, shrinking by more than
							// 400 reduces it.
							float d_pre = (startX-startX2)*(startX-startX2) + (startY-startY2)*(startY-startY2);
							float d_cur = (endX-endX2)*(endX-endX2) + (endY-endY2)*(endY-endY2);
		    				if(d_cur - d_pre > 400){//放大屏幕
								ExpandMovie();
							}
							else if(d_pre - d_cur > 400){//缩小屏幕
								ContractMovie();
							}
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN: 
					CancelTouchMovie();
					level++;//双指压下
					startX2 = event.getX(1);//记录双指的位置
					startY2 = event.getY(1);
					break;
			}
	        // Returning true keeps the view receiving the rest of the gesture, including the
	        // second finger.
	        return true;
		}
	};
	
	//上一句
	final OnClickListener ClickPrevSen = new OnClickListener(){
		public void onClick(View v){
			SlideLeftMovie();
		}
	};
	
	//下一句
	final OnClickListener ClickNextSen = new OnClickListener(){
		public void onClick(View v){
			SlideRightMovie();
		}
	};
	
	//是否显示脚本（切换竖屏/横屏）
	final OnCheckedChangeListener ShowScriptChange = new OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
			show_control_count = 0;
			if(isChecked == true){
				// The check box only requests an orientation; the list is shown or hidden by the
				// layout code for the new orientation.
				PlayActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//切换到竖屏
			}
			else{
				PlayActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//切换到横屏
			}
		}
	};
	
	//是否显示英文
	final OnCheckedChangeListener ShowEngChange = new OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
			show_control_count = 0;
			// The choice is saved to settings so onCreate restores it next time.
			GlobalData.Settings.SetShowEng(isChecked);
			if(isChecked == true){
				eng_script.setVisibility(View.VISIBLE);
			}
			else{
				eng_script.setVisibility(View.GONE);
			}
		}
	};
	
	//是否显示中文
	final OnCheckedChangeListener ShowChiChange = new OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
			show_control_count = 0;
			GlobalData.Settings.SetShowChi(isChecked);
			if(isChecked == true){
				chi_script.setVisibility(View.VISIBLE);
			}
			else{
				chi_script.setVisibility(View.GONE);
			}
		}
	};
	
	//播放/暂停
	final OnCheckedChangeListener PlayChange = new OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
			show_control_count = 0;
			if(isChecked == true){
				// The first check builds and prepares the player; later checks resume it and apply
				// any seek queued by a list tap.
				if(player == null){
					StartPlay();
				}
				else{
					player.start();
					if(start_seek_to != -1){
						isChanging = true;
						seekTime = start_seek_to;
						player.seekTo(start_seek_to);
						start_seek_to = -1;
					}
				}
			}
			else{
				// Unchecking before prepare does nothing, since the player has nothing to pause
				// yet.
				if(mediaSuccess == true)
					player.pause();
			}
		}
	};
	
	/**
	 * Seek target queued by a list tap while nothing was playing, -1 when none; consumed after the
	 * next start.
	 */
	private int start_seek_to = -1;
	/**
	 * Target of the latest seek; loop mode ignores ticks whose position is still before it, e.g. a
	 * tick reporting 11,990 after seekTo(12,001).
	 */
	private int seekTime = 0;
	
	//改变播放器进度条事件
	class PlayProgressChangeEvent implements SeekBar.OnSeekBarChangeListener{
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Stops ticks from moving the bar and the sentence logic from acting while the user
			// drags.
			isChanging = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			show_control_count = 0;
			if(mediaSuccess == true){
				// INFINITE_TIMES lets loop mode accept the new position at its next sentence
				// boundary instead of replaying the old sentence.
				SentenceTimes = INFINITE_TIMES;
				seekTime = seekBar.getProgress();
				player.seekTo(seekTime);
				start_time.setText(TimeHandler.ConvertToTimeString2(seekBar.getProgress()));
			}
			else{
				// 媒体未准备好时不跳转，没有onSeekComplete来清除标志
				isChanging = false;
			}
		}
	}
	
	final OnTouchListener TouchScriptRegion = new OnTouchListener(){
		public boolean onTouch(View v, MotionEvent event){
			// Returning false lets the ScrollView still handle the scroll itself.
			show_script_count = 3;
			return false;
		}
	};
	
	/**
	 * Guard against a tick running inside another; the early returns after auto-stop leave it
	 * true, so no later tick does any work.
	 */
	private boolean timer_running = false;
	
	//定时器处理
    final Handler CountTimerHandler = new Handler(){
    	public void handleMessage(Message msg) {
    		if(timer_running == false){
    			timer_running = true;
    			try{
    				// isChanging is set before every seekTo and cleared in onSeekComplete, or when a
    				// seek bar drag ends before the media is ready. Ticks during a seek or a seek bar
    				// drag do nothing, so the old position never drives the sentence logic.
    				if(mediaSuccess == true && isChanging == false){
	    				DoControl();//处理控件
	            		// Auto-stop, sentence handling and study time all run only while actually
	            		// playing.
	            		if(player.isPlaying()){
	            			//处理自动播放停止
	            			int stop_time = GlobalData.Settings.GetAutoStopTime();
	            			// stop_time is minutes since midnight and 10000 turns auto-stop off.
	            			if(stop_time != 10000){
	            				int hour1 = stop_time / 60;
	            				Date curDate = new Date(System.currentTimeMillis());
	                            int hour2 = curDate.getHours();
	                            int minute2 = curDate.getMinutes();
	            				// Covers a stop in the 23:00 hour reached after midnight, e.g.
	            				// stop at 23:50 and now 00:10.
	            				if(hour1 == 23 && hour2 == 0){
	            					Toast.makeText(PlayActivity.this, "自动停止时间到了", Toast.LENGTH_LONG).show();
	            					HandleReturn();//处理返回
	            					return;
	            				}
	            				else if(hour2 - hour1 >= 0 && hour2 - hour1 <= 1 && hour2 * 60 + minute2 >= stop_time){
	            					Toast.makeText(PlayActivity.this, "自动停止时间到了", Toast.LENGTH_LONG).show();
	            					HandleReturn();//处理返回
	            					return;
	            				}
	            			}
	            			//获得时间，句子，字幕设置
	            			int cur_time = player.getCurrentPosition();
	            			SubStruct[] sens = ScriptHelper.GetSubStructByTimePos(cur_time);//获得当前时间字幕数组
	            			// Both are called each tick; each one returns at once unless StudyMode
	            			// matches.
	            			DoStudyMode1(cur_time, sens);//顺序播放
	            			DoStudyMode2(cur_time, sens);//单句循环
	            			//更新有效学习时间
	            			GlobalData.FileInfoData.StudyTime += INTERVAL;
	            		}
    				}
    			}
    			catch(Exception err){
    				Log.e("PlayActivity 1138", err.toString());
    			}
    			timer_running = false;
    		}
    	}
    };
    
    //处理控件
    private void DoControl(){
    	// Lowers the list-touch hold-off described at show_script_count.
    	show_script_count--;
		if(show_control == true){
			show_control_count++;
			// 20 ticks of 400 ms hide the controls after about 8 s without a touch.
			if(show_control_count >= 20){
				HideControl();
			}
		}
    }
    
    private void DoStudyMode1(int cur_time, SubStruct[] sens){
    	if(StudyMode == 1){
    		play_progress.setProgress(cur_time);
        	start_time.setText(TimeHandler.ConvertToTimeString2(cur_time));
        	int cur_id;
        	if(sens[0] == null){
        		cur_id = -1;
        	}
        	else{
        		cur_id = sens[0].ID;
        	}
        	// Acts only on a change: entering a gap clears the text, entering or changing a
        	// sentence shows it and moves the highlight.
        	if(CurrentSentenceID != -1 || cur_id != -1){
        		if(CurrentSentenceID != -1 && cur_id == -1){
        			eng_script.setText("");
        			chi_script.setText("");
        			// Only marks the old item; its highlight is cleared when the next sentence
        			// calls SetCurrentScript.
        			CancelPreScript(CurrentSentenceID);
        		}
        		else if(CurrentSentenceID == -1 && cur_id != -1){
        			StartTime = sens[0].beginTime + 1;//单句循环从这里重复
        			eng_script.setText(sens[0].subNative);
        			chi_script.setText(sens[0].subTranslation);
        			SetCurrentScript(cur_id);
        		}
        		else if(CurrentSentenceID != cur_id){
        			StartTime = sens[0].beginTime + 1;
        			eng_script.setText(sens[0].subNative);
            		chi_script.setText(sens[0].subTranslation);
        			CancelPreScript(CurrentSentenceID);
        			SetCurrentScript(cur_id);
        		}
        	}
        	// Recorded every tick so the next tick can detect a change.
        	CurrentSentenceID = cur_id;
    	}
    }
    
    private void DoStudyMode2(int cur_time, SubStruct[] sens){
    	if(StudyMode == 2){
    		// Ticks still reporting a position before the last seek target are ignored, so a seek
    		// that lands slightly early is not mistaken for a sentence end.
    		if(cur_time >= seekTime){
    			int cur_id;
            	if(sens[0] == null){
            		cur_id = -1;
            	}
            	else{
            		cur_id = sens[0].ID;
            	}
	    		// Playing in a gap with no current sentence, at start or after a seek into a gap:
	    		// jump to the next sentence, or rewind if none is left.
	    		if(CurrentSentenceID == -1 && cur_id == -1){//两者都无效果（缝）
					if(sens[1] == null){//已经是最后一句了
						GotoFirst();
					}
					else{//在空隙中间，跳到下一句播放
						StartTime = sens[1].beginTime + 1;
						isChanging = true;
						seekTime = StartTime;
						player.seekTo(seekTime);
						play_progress.setProgress(StartTime);
	        			start_time.setText(TimeHandler.ConvertToTimeString2(StartTime));
	        			eng_script.setText(sens[1].subNative);
	        			chi_script.setText(sens[1].subTranslation);
	        			SetCurrentScript(sens[1].ID);
	        			SentenceTimes = 0;
	        			// Set here rather than on the next tick so the landing position reads as
	        			// the same sentence and is not counted as a boundary.
	        			CurrentSentenceID = sens[1].ID;
					}
	    		}
	    		else if(CurrentSentenceID != -1 && cur_id == -1){//当前句子播放结束，进入空隙
	    			// Leaving the sentence into a gap counts one play; with a loop setting of 3
	    			// the count goes 1 and 2 with replays, then 3 advances, so each sentence plays
	    			// three times.
	    			SentenceTimes++;
	    			if(OverTimes()){//如果达到播放次数
	    				if(sens[1] == null){//已经是最后一句了
							GotoFirst();
						}
						else{//跳到下一句播放
							StartTime = sens[1].beginTime + 1;
							isChanging = true;
							seekTime = StartTime;
							player.seekTo(seekTime);
							play_progress.setProgress(StartTime);
		        			start_time.setText(TimeHandler.ConvertToTimeString2(StartTime));
		        			eng_script.setText(sens[1].subNative);
		        			chi_script.setText(sens[1].subTranslation);
		        			CancelPreScript(CurrentSentenceID);
		        			SetCurrentScript(sens[1].ID);
		        			SentenceTimes = 0;
		        			CurrentSentenceID = sens[1].ID;
						}
	    			}
	    			else{//如果没有达到播放次数，重复相同的句子
	    				isChanging = true;
	    				seekTime = StartTime;
						// Replays from the stored begin time; the highlight and text stay on the
						// same sentence.
						player.seekTo(seekTime);
	    				play_progress.setProgress(StartTime);
						start_time.setText(TimeHandler.ConvertToTimeString2(StartTime));
	    			}
	    		}
	    		else if(CurrentSentenceID == -1 && cur_id != -1){//开始播放一个新的句子
	    			// Entering a sentence from no sentence starts a fresh play count.
	    			StartTime = sens[0].beginTime + 1;
	    			play_progress.setProgress(cur_time);
	    			start_time.setText(TimeHandler.ConvertToTimeString2(cur_time));
	    			eng_script.setText(sens[0].subNative);
    				chi_script.setText(sens[0].subTranslation);
    				SetCurrentScript(sens[0].ID);
    				SentenceTimes = 0;
    				CurrentSentenceID = sens[0].ID;
	    		}
	    		else if(CurrentSentenceID == cur_id){//继续播放当前句子
	    			play_progress.setProgress(cur_time);
	    			start_time.setText(TimeHandler.ConvertToTimeString2(cur_time));
	    		}
	    		else{//播放进入了另一个句子
	    			// Two sentences with no gap between them: crossing the boundary counts as one
	    			// play, just like running into a gap.
	    			SentenceTimes++;
	    			if(OverTimes()){//如果达到播放次数
	    				StartTime = sens[0].beginTime + 1;
	    				play_progress.setProgress(cur_time);
	        			start_time.setText(TimeHandler.ConvertToTimeString2(cur_time));
	        			eng_script.setText(sens[0].subNative);
	    				chi_script.setText(sens[0].subTranslation);
	    				CancelPreScript(CurrentSentenceID);
	    				SetCurrentScript(sens[0].ID);
	    				SentenceTimes = 0;
	    				CurrentSentenceID = sens[0].ID;
	    			}
	    			else{//如果没有达到播放次数，重复相同的句子
	    				isChanging = true;
	    				seekTime = StartTime;
						player.seekTo(seekTime);
	    				play_progress.setProgress(StartTime);
	    				start_time.setText(TimeHandler.ConvertToTimeString2(StartTime));
	    			}
	    		}
    		}
    	}
    }
    
    /**
     * 判断是否播放完成
     * 如果SentenceTimes已经超过LoopTime, 说明播放超时, 返回True
     * @return True播放超时，False未播放超时
     */
    private boolean OverTimes(){
    	boolean rtn = true;
    	// A loop setting of 0 means repeat without limit: only the INFINITE_TIMES value set by a
    	// manual jump, once incremented to 1,000,000, exceeds the limit.
    	if(GlobalData.Settings.GetLoopTime() == 0){
			if(SentenceTimes <= INFINITE_TIMES){
				rtn = false;
			}
		}
		else{
			if(GlobalData.Settings.GetLoopTime() > SentenceTimes){
				rtn = false;
			}
		}
    	return rtn;
    }
    
    //回到第一句
    private void GotoFirst(){
    	// Marks the highlighted item, then SetCurrentScript(-1) clears it without marking a new
    	// one.
    	CancelPreScript(CurrentSentenceID);
    	CurrentSentenceID = -1;
    	SetCurrentScript(CurrentSentenceID);
    	// Unchecking fires PlayChange, which pauses the prepared player.
    	play_check.setChecked(false);
    	SentenceTimes = 0;
    	eng_script.setText("");
		chi_script.setText("");
		play_progress.setProgress(0);
		start_time.setText(R.string.init_time);
		// Rewinding is a seek like any other, so ticks wait for onSeekComplete and seekTime 0
		// accepts any position.
		isChanging = true;
	    seekTime = 0;
	    player.seekTo(0);
    }
    
    //点击句子事件
    final OnClickListener ClickScriptItem = new OnClickListener(){
    	public void onClick(View v){
    		ScriptItemCtrl item_ctrl = (ScriptItemCtrl)v;
    		StartTime = item_ctrl.StartTime + 1;//加上1ms，区别相同的时间点
    		// Lets loop mode accept the tapped sentence at the next boundary instead of replaying
    		// the previous one.
    		SentenceTimes = INFINITE_TIMES;
    		// While playing the seek happens now; otherwise it is queued and checking the play box
    		// starts or resumes playback, which applies it.
    		if(player != null && player.isPlaying()){
    			isChanging = true;
				seekTime = StartTime;
    			player.seekTo(seekTime);
    		}
			else{
				start_seek_to = StartTime;
				play_check.setChecked(true);
			}
    	}
    };
    
    //显示控件
    private void ShowControl(){
    	show_control = true;
		show_control_count = 0;
		control_panel.setVisibility(View.VISIBLE);
		title_bar.setVisibility(View.VISIBLE);
    }
    
    //隐藏控件
    private void HideControl(){
    	show_control = false;
		show_control_count = 0;
		control_panel.setVisibility(View.GONE);
		title_bar.setVisibility(View.GONE);
    }
    
    final OnClickListener ClickPlayMode = new OnClickListener(){
		public void onClick(View v){
			show_control_count = 0;
			
			// The dialog content is inflated fresh on each click and its radio buttons are looked
			// up from it.
			LayoutInflater factory = (LayoutInflater) PlayActivity.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View text_dialog = factory.inflate(R.layout.ctrl_studymode, null);
			AlertDialog.Builder dialog_builder = new AlertDialog.Builder(PlayActivity.this);
	    	dialog_builder.setView(text_dialog);
	    	dialog_builder.setTitle("选择学习模式");
	    	// Starts from the active mode so OK without a change does nothing.
	    	select_study_mode = StudyMode;
			study_mode_1 = (RadioButton)text_dialog.findViewById(R.id.study_mode_1);
			study_mode_2 = (RadioButton)text_dialog.findViewById(R.id.study_mode_2);
			study_mode_group = (RadioGroup)text_dialog.findViewById(R.id.study_mode_group);
			if(StudyMode == 1){
				study_mode_1.setChecked(true);
			}
			else if(StudyMode == 2){
				study_mode_2.setChecked(true);
			}
			study_mode_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				public void onCheckedChanged(RadioGroup group, int checkedId){
					if(checkedId == R.id.study_mode_1){
						select_study_mode = 1;
					}
					else if(checkedId == R.id.study_mode_2){
						select_study_mode = 2;
					}
				}
			});
			dialog_builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					// A changed mode is applied at once, saved to settings and reflected in the
					// label and buttons.
					if(select_study_mode != StudyMode){
						StudyMode = select_study_mode;
						GlobalData.Settings.SetStudyMode(StudyMode);
						if(StudyMode == 1){
							SetStudyModeSequence();
						}
						else if(StudyMode == 2){
							SetStudyModeLoop();
						}
					}
				}
			});
			dialog_builder.setNegativeButton("取消", null); 
	    	dialog_builder.create().show();
		}
	};
    
    private void SetStudyModeSequence(){
    	study_mode.setText("顺序播放");
		// Sequential mode hides the previous and next sentence buttons; loop mode shows them.
		prev_sen.setVisibility(View.GONE);
		next_sen.setVisibility(View.GONE);
    }
    
    private void SetStudyModeLoop(){
    	study_mode.setText("单句循环");
    	prev_sen.setVisibility(View.VISIBLE);
		next_sen.setVisibility(View.VISIBLE);
    }
    
    //取消先前句子
    private void CancelPreScript(int cur_id){
    	// Does nothing in landscape or with no current sentence, so no stale index is queued while
    	// the list is hidden.
    	if(cur_id != -1){
    		if(no_script == false){
    			to_cancel = cur_id;
    		}
    	}
    }
    
    //设置当前句子
    private void SetCurrentScript(int cur_id){
    	// Applies the pending un-highlight first so at most one item stays marked.
    	if(to_cancel != -1){
    		ScriptItemCtrl prev_ctrl = (ScriptItemCtrl)script_container.getChildAt(to_cancel);
			prev_ctrl.SetPlaying(false);
    	}
    	if(cur_id != -1){
    		if(no_script == false){
    			// Sentence IDs are used directly as child indexes, matching the order
    			// ShowScriptHandler added the items.
    			ScriptItemCtrl item_ctrl = (ScriptItemCtrl)script_container.getChildAt(cur_id);
    			item_ctrl.SetPlaying(true);
    			if(show_script_count < 0){
    				int t = item_ctrl.getTop();
	    			// Leaves 80 dp above the current item: a top of 1000 px at density 3 scrolls
	    			// to 760, and items near the top clamp to 0.
	    			t = (int)(t - 80 * GlobalData.ScreenDensity);
	    			if(t < 0){
	    				t = 0;
	    			}
	    			script_region.smoothScrollTo(0, t);
    			}
    		}
    	}
    }
    
}
