/*
 * Lists the files of the media held in GlobalData.MediaInfoData. The list is read from the local
 * file_info table; when that table has no rows for this media, it is fetched from the server on a
 * background thread and saved to the table. Either path ends in ScanLocal, which builds one
 * MediaContentCtrl per file. The activity also starts and binds DownloadService, and a 500 ms
 * timer polls that service to refresh each row's download state. Choosing a file opens
 * PlayActivity, and returning with result 1 refreshes each row's study state.
 */
package com.lornero.vlearner;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornero.vlearner.code.FileInfoStruct;
import com.lornero.vlearner.code.GlobalData;
import com.lornero.vlearner.control.MediaContentCtrl;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContentActivity extends Activity {
	
    /**
     * Set only in onServiceConnected; until then, service calls in CountTimerHandler throw, and
     * the exception is caught and logged for each row.
     */
    DownloadService m_Service;
    
	private Button return_button;
	private TextView media_title;
	private LinearLayout item_container;
	
	/**
	 * Written by the GetNetwork thread before it sends its message and read by GetNetworkHandler
	 * after the message arrives, so the handoff goes through the message queue.
	 */
	private JSONObject FileContent;
	/**
	 * Files of the current media, in the order their views are added to item_container.
	 */
	private ArrayList<FileInfoStruct> FileList;
	
	private Timer CountTimer;
	private TimerTask CountTimerTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		
		GetView();   //获取控件对象
		
		return_button.setOnClickListener(ClickReturnButton);  //返回
		
		media_title.setText(GlobalData.MediaInfoData.MediaName);
		
		GetLocal(); //获取本地(或网络得到的)列表
		
		//Start Service Begin
		GlobalData.DownloadIntent = new Intent(this,DownloadService.class);
		// startService keeps the service alive beyond this binding; bindService only requests the
		// connection, and m_Service is filled later by m_Connection.
		startService(GlobalData.DownloadIntent); 
		m_Bound = bindService(GlobalData.DownloadIntent, m_Connection, Context.BIND_AUTO_CREATE); //方法作用是绑定指定Service
		GlobalData.StartService = true;
		//Start Service End
		
		//Config timer Begin
		CountTimer = new Timer();//实例化Timer类
		// The task runs on the Timer's own thread, so it only posts a message, and
		// CountTimerHandler touches the views on the main thread.
		CountTimerTask = new TimerTask() {
            public void run() {
            	CountTimerHandler.sendEmptyMessage(0);
            }
        };
		// The first tick comes 500 ms after start, and later ticks follow every 500 ms.
		CountTimer.schedule(CountTimerTask, 500, 500);  //开始计时，启动500毫秒的计时器 
		//Config timer End
	}
	
	@Override
	protected void onDestroy() {
		// 不经返回关闭时（旋转、被系统回收）也停止计时并解除绑定
		CountTimer.cancel();
		// The m_Bound guard keeps HandleReturn and onDestroy from both unbinding, since unbinding
		// a connection that is not bound throws.
		if (m_Bound) {
			unbindService(m_Connection);
			m_Bound = false;
		}
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = false;
	    // Back goes through HandleReturn so the timer stops, the service is unbound and result 1
	    // is set.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	  	  HandleReturn();
	    	rc = true;
	    }
	    else rc = super.onKeyDown(keyCode, event);
	    return rc;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so any child activity that returns 1 triggers the
		// refresh. The cast is valid because ScanLocal adds only MediaContentCtrl views to the
		// container.
		if (resultCode==1){
		    for (int i=item_container.getChildCount()-1;i>=0;i--){
		    	MediaContentCtrl mcc = (MediaContentCtrl)item_container.getChildAt(i);
		    	mcc.UpdateStudyState();
		    }
		}
	}
	
	
	private void GetView(){
		return_button = (Button)findViewById(R.id.return_button);
		media_title   = (TextView)findViewById(R.id.media_title);
		item_container = (LinearLayout)findViewById(R.id.item_container);
	}
	
	private void HandleReturn(){
		// The timer stops before finishing so no further ticks reach this activity's views.
		// Unbinding happens only if the bind was made.
		CountTimerTask.cancel();
		CountTimer.cancel();
		if (m_Bound) {
			unbindService(m_Connection);
			m_Bound = false;
		}
		
		setResult(1); //返回给调用页面,参数1,表示是刷新后返回
		ContentActivity.this.finish();  //关闭此页面
		ContentActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	private View.OnClickListener ClickReturnButton = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			HandleReturn();
		}
	};
	
	/**
	 * One callback object is shared by every row. onBeginPlay hands the chosen file over through
	 * GlobalData.FileInfoData and starts PlayActivity with request code 1.
	 */
	final MediaContentCtrl.IMediaContentCallback BeginPlay = new MediaContentCtrl.IMediaContentCallback() {
		public void onBeginPlay(FileInfoStruct fis) {		
			GlobalData.FileInfoData = fis;
			Intent intent = new Intent(ContentActivity.this, PlayActivity.class); 
			ContentActivity.this.startActivityForResult(intent,1);
			ContentActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}

		public void onAddDownload(String fileName, String filePath, int filePathType, long fileSize) {
			// Each download task is tagged with the current media's ID, type and name together
			// with the file details.
			m_Service.AddDownloadTask(GlobalData.MediaInfoData.MediaID, fileName, filePath, filePathType, GlobalData.MediaInfoData.MediaType, GlobalData.MediaInfoData.MediaName, fileSize);
		}

		public void onRemoveDownload(String fileName) {
			m_Service.RemoveDownloadTask(fileName);
		}
	};
	
	/**
	 * Created without a Looper, so it runs on the thread that builds the activity. what == -1
	 * reports a fetch failure; otherwise the JSON in FileContent is read.
	 */
	private Handler GetNetworkHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what==-1) {
	    			Toast.makeText(ContentActivity.this, "加载数据出现问题", Toast.LENGTH_SHORT).show();
	    		}
			else{
				try {
					String Result = FileContent.getString("Result");
		    		if (Result.equals("success")){
		    			// Each entry uses short keys: i id, n name, p path, f path type, s size, t
		    			// time. The numbers arrive as strings, and the name and path are
		    			// URL-decoded as UTF-8.
		    			JSONArray List = FileContent.getJSONArray("List");
		    			//将返回信息插入数据库
		    			for (int i = 0; i < List.length(); i++) {
		    				FileInfoStruct fis = new FileInfoStruct();
		    				fis.FileID = ((JSONObject)List.get(i)).getString("i");
		    				fis.FileName = URLDecoder.decode(((JSONObject)List.get(i)).getString("n"),"UTF-8");
		    				fis.FilePath = URLDecoder.decode(((JSONObject)List.get(i)).getString("p"),"UTF-8");
		    				fis.FilePathType = Integer.parseInt(((JSONObject)List.get(i)).getString("f"));
		    				fis.FileSize = Long.parseLong(((JSONObject)List.get(i)).getString("s"));
		    				fis.FileTime = Integer.parseInt(((JSONObject)List.get(i)).getString("t"));
		    			    FileList.add(fis); //加入媒体文件列表
		    			    //加入本地数据库
		    			    ContentValues cv = new ContentValues();
		                    cv.put("file_id",fis.FileID);
		                    cv.put("media_id",GlobalData.MediaInfoData.MediaID);
		                    cv.put("file_name",fis.FileName);
		                    cv.put("file_path",fis.FilePath);
		                    cv.put("file_path_type",fis.FilePathType);
		                    cv.put("file_size",fis.FileSize);
		                    cv.put("file_time",fis.FileTime);
		                    
		                    // An exception partway through leaves the earlier rows inserted and
		                    // added to FileList, but ScanLocal is never reached, so no views are
		                    // shown.
		                    GlobalData.VlDb.insert("file_info", null, cv);
		    			}
		    			ScanLocal();
		    		}
		    		else {
		    			Log.e("ContentActivity 2",Result);
		    			Toast.makeText(ContentActivity.this, "加载数据出现问题", Toast.LENGTH_SHORT).show();
		    		}
				}
				catch (Exception e){
					Log.e("ContentActivity 3",e.toString());
					Toast.makeText(ContentActivity.this, "加载数据出现问题", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	};
	
	/**
	 * For each row, the service-wide pause flag is read. The queued state is queried only when the
	 * row is not downloading, and the speed only when it is downloading and not paused; otherwise
	 * "--" is shown. Each row has its own try block, so one failure does not stop the rest.
	 */
	final Handler CountTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	for (int i=item_container.getChildCount()-1;i>=0;i--){
        		try{
        			MediaContentCtrl mcc = (MediaContentCtrl)item_container.getChildAt(i);
        			boolean IsDownloading = m_Service.IsDownloading(mcc.FileInfoData.FileName);
        			boolean IsPauseDownload = m_Service.IsPauseDownload();
        			boolean IsToDownload = false;
        			String Speed = "--"; 
        			if (!IsDownloading){
        				IsToDownload = m_Service.IsToDownload(mcc.FileInfoData.FileName);
        			}
        			else{
        				if (!IsPauseDownload){
        					Speed = m_Service.GetSpeed();
        				}
        			}
        			mcc.UpdateState(IsDownloading,IsToDownload,IsPauseDownload, Speed);
        		}
        		catch (Exception e){
        			Log.e("ContentActivity 4",e.toString());
        		}
        	}
        }
    };
	
	//Control local data Begin
	private void GetLocal()
	{
		FileList = new ArrayList<FileInfoStruct>();
		// Reads every stored file of this media. file_id is read as an int and turned back into a
		// string, and study_time is multiplied by 1000.
		Cursor c = GlobalData.VlDb.rawQuery("SELECT file_id,file_name,file_path,file_path_type,file_size,file_time,study_time FROM file_info WHERE media_id=?",new String[]{GlobalData.MediaInfoData.MediaID});
		// On an empty result the cursor is already past the end, so the loop does not run.
		c.moveToFirst();
		while (!c.isAfterLast()){
			FileInfoStruct fis = new FileInfoStruct();
			fis.FileID = String.valueOf(c.getInt(c.getColumnIndex("file_id")));
			fis.FileName = c.getString(c.getColumnIndex("file_name"));
			fis.FilePath = c.getString(c.getColumnIndex("file_path"));
			fis.FilePathType = c.getInt(c.getColumnIndex("file_path_type"));
			fis.FileSize = c.getLong(c.getColumnIndex("file_size"));
			fis.StudyTime = c.getInt(c.getColumnIndex("study_time")) * 1000;
			fis.FileTime = c.getInt(c.getColumnIndex("file_time"));
			FileList.add(fis);
			c.moveToNext();
		}
		c.close();
		
		// With no local rows, the list comes from the server instead; that path also ends in
		// ScanLocal once the rows are saved.
		if (FileList.size()==0){
			GetNetwork();
		}
		else ScanLocal();
	}
	//Control local data End
	
	//Control network data Begin
	private void GetNetwork() {
		// The request runs on a separate thread because Android forbids network calls on the main
		// thread. msg.what starts at 1 for success and becomes -1 on a non-200 status or an
		// exception, and the message is sent in every case.
		Thread t = new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				try {
					//Get network data
					String SERVER_URL = GlobalData.ServerHost + "Services/VLearner/app.asmx/GetMediaFile";
					HttpPost request = new HttpPost(SERVER_URL);
					request.addHeader("Content-Type", "application/json; charset=utf-8");
					JSONObject paras = new JSONObject();
					paras.put("mediaid", GlobalData.MediaInfoData.MediaID);
					// The POST body is {"mediaid": <id>} sent as UTF-8 JSON.
					HttpEntity bodyEntity = new StringEntity(paras.toString(),"utf8");
					request.setEntity(bodyEntity);
					
					@SuppressWarnings("deprecation")
					HttpClient httpClient = new DefaultHttpClient(); 
					HttpResponse httpResponse = httpClient.execute(request);
					int code = httpResponse.getStatusLine().getStatusCode();
					if (code==200){
						String text = EntityUtils.toString(httpResponse.getEntity());						
						// The response wraps the payload as a JSON string in field "d", which is
						// parsed a second time into FileContent.
						String d= (new JSONObject(text)).getString("d");
						FileContent = new JSONObject(d);
					}
					else {
						msg.what = -1;
						Log.e("ContentActivity 71","Network Error: "+String.valueOf(code));
					}
				}
				catch (Exception e){
					msg.what = -1;
					Log.e("ContentActivity 1",e.toString());
				}
				GetNetworkHandler.sendMessage(msg);
			}
		};
		t.start();  
	}
	//Control network data End
	
	private void ScanLocal() {
		//实例化对象，显示data
		FileInfoStruct fis;
		MediaContentCtrl mcc;
		// Appends one control per file after any children already in the container. icallBack is
		// set before Init.
		for (int i = 0;i < FileList.size();i++){
			fis = FileList.get(i);
			mcc = new MediaContentCtrl(this);
			item_container.addView(mcc);
			mcc.icallBack = BeginPlay;
			mcc.Init(fis);
		}
	}
	
	//处理服务的Connection对象
	boolean m_Bound = false;
	
    /**
     * The binder is cast to DownloadService.DownloadBinder to reach the service object directly.
     * On disconnect only m_Bound is cleared, and m_Service keeps its last value.
     */
    private ServiceConnection m_Connection = new ServiceConnection() {

		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // 返回DownloadService服务对象
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            m_Service = binder.getService();
            m_Bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            m_Bound = false;
        }
    };
}
