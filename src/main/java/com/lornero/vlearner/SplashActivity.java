/*
 * Shows an optional splash image from external storage, then, the first time the window gains
 * focus, stores screen metrics in GlobalData and runs InitData 500 ms later. InitData fills
 * GlobalData with version, storage, use code and user name, then either opens the error screen or
 * starts a background thread that posts a JSON check to the server. That thread saves the parsed
 * reply in CheckVersionData and signals CheckVersionHandler on the main thread. The handler
 * chooses the error, upgrade or main screen, and every route finishes this activity.
 */
package com.lornero.vlearner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;

import com.lornero.vlearner.code.GlobalData;
import com.lornero.vlearner.code.SettingStruct;
import com.lornero.vlearner.code.SystemHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SplashActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The path is relative to the external storage root. If the file is missing, or any decode
        // error is swallowed below, the layout's own image stays.
        File sd_file = new File(Environment.getExternalStorageDirectory(),"VLearner/down/splash");
        if(sd_file.exists())
        {
        	try
        	{
        		ImageView display_image = (ImageView)findViewById(R.id.display_image);
        		FileInputStream fis = new FileInputStream(sd_file);  
                Bitmap bmp = BitmapFactory.decodeStream(fis); 
                fis.close();
                display_image.setImageBitmap(bmp);	
        	}
        	catch(Exception ex)
        	{
        	}
        }
	}
	
	/**
	 * Focus can change many times, so this flag keeps measuring and InitData to a single run.
	 */
	private boolean isMeasured = false;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
	    super.onWindowFocusChanged(hasFocus);
	    if (!isMeasured) 
	    {
	        isMeasured = true;
	        
	        // 得到屏幕CODE分辨率
	        GlobalData.ScreenDensity = getResources().getDisplayMetrics().density;
	        
	        //得到设备的显示宽度和高度
	        Display display = getWindowManager().getDefaultDisplay();
	        GlobalData.screenWidth = display.getWidth();
	        GlobalData.screenHeight = display.getHeight();
	        
	        //得到状态栏高度
	        Rect frame = new Rect();
	        // The visible frame's top gives the status bar height. It is read here, not in
	        // onCreate, because the window must already be laid out.
	        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
	        GlobalData.barHeight = frame.top;
	        
	        // The Handler is created on the main thread, so InitData runs on the UI thread after
	        // the delay.
	        new Handler().postDelayed(new Runnable(){
	            public void run() {
	            	InitData();
	            }
	    	}, 500);
	    }
	}
	
	private void InitData()
	{
		//在GlobalData中保存app环境	
		GlobalData.appContext = getApplicationContext();   
		// Settings must exist before the use code, use-time counter and login state below read or
		// write it.
		GlobalData.Settings = new SettingStruct();
		
		try
		{
			PackageManager local_pm = getPackageManager();
		    PackageInfo local_pi = local_pm.getPackageInfo(getPackageName(),0);
		    GlobalData.version = local_pi.versionName;
		    GlobalData.VersionCode = local_pi.versionCode;
		}
		catch(Exception ex)
		{
			Log.e("SplashActivity 4",ex.toString());
		}

	    SystemHelper.CheckExternalStorage();
		// Storage must be both readable and writable, otherwise error screen 2 opens.
		if((SystemHelper.externalStorageAvailable) && (SystemHelper.externalStorageWriteble))
		{
			SystemHelper.HandleStorage();
			SystemHelper.GetLocalMedia();
			// A null database after storage setup opens error screen 3 and stops initialisation.
			if(GlobalData.VlDb == null)
    		{
    			StartError(3);
    			return;
    		}
			
			//生成本机唯一标识值
			int new_value = (int) (Math.random() * 100000000) ;
			GlobalData.UseCode = String.valueOf(GlobalData.Settings.GetUseCode(new_value));
			GlobalData.UserName = "";
			File file = new File(GlobalData.DbDir, "username");
			if(file.exists())
			{
				try
				{			
					FileInputStream inputStream = new FileInputStream(file);
					InputStreamReader in = new InputStreamReader(inputStream);  
					BufferedReader reader = new BufferedReader(in);  
					// Only the first line is read; for an empty file readLine gives null.
					GlobalData.UserName = reader.readLine();  
					reader.close();  
				}
				catch(Exception ex)
				{
					Log.e("SystemHelper 1137",ex.toString());
				}
			}
			
			SystemHelper.CheckNetwork();
			// A network type of 0 opens error screen 1 and sends no request.
			if(GlobalData.NetworkType == 0)
			{
				StartError(1);
			}
			else
			{
				//联网获取使用编码程序版本等
				new Thread()
				{
					public void run()
					{
						// what starts as 1 for success and becomes -1 on a non-200 status or any
						// exception, so the handler always receives a routing message.
						Message msg = new Message();
						msg.what = 1;
						try
				    	{
							//使用HttpPost对象设置发送目标
							String SERVER_URL = GlobalData.ServerHost + "Services/VLearner/app.asmx/SetUseAndCheckValid3";
							HttpPost httpRequest =new HttpPost(SERVER_URL);
							httpRequest.addHeader("Content-Type", "application/json; charset=utf-8");
			
							// The stored count plus one for this launch is sent, for example
							// stored 4 sends 5. The stored counter is reset to 0 before the
							// request, even if the request then fails.
							int local_use_times = GlobalData.Settings.GetLocalUseTimes();
							local_use_times = local_use_times + 1;
							
							GlobalData.Settings.SetLocalUseTimes(0);
							
							JSONObject paras = new JSONObject();
							paras.put("version", GlobalData.version);
							paras.put("usecode", GlobalData.UseCode);
							paras.put("times",local_use_times);
							paras.put("username",GlobalData.UserName);
							StringEntity bodyEntity = new StringEntity(paras.toString(), "utf8");
							httpRequest.setEntity(bodyEntity);
							
							//发送请求并等待响应 
				            HttpResponse httpResponse =new DefaultHttpClient().execute(httpRequest); 
				            //若状态码为200 ok 
				            if(httpResponse.getStatusLine().getStatusCode() == 200) 
				            { 
				            	// The body is a JSON object whose "d" field holds another JSON
				            	// string, so it is parsed twice.
				            	String strResult = EntityUtils.toString(httpResponse.getEntity()); 
				    			JSONObject jsonObject = new JSONObject(strResult);
				    			String result = jsonObject.getString("d");
				    			CheckVersionData = new JSONObject(result);
				            }
				            else
				            {
				            	msg.what = -1;
				            	Log.e("SplashActivity 71","Network Error: " + String.valueOf(httpResponse.getStatusLine().getStatusCode()));
				            }
				    	} 
						catch(Exception ex)
				    	{
							msg.what = -1;
				    		Log.e("SplashActivity 1",ex.toString());
				    	}
						// CheckVersionData is set before this send, so the handler on the main
						// thread reads the finished reply.
						CheckVersionHandler.sendMessage(msg);
					}
				}.start();
			}
		}
		else
		{
			StartError(2);
		}
	}
	
	private JSONObject CheckVersionData;
	/**
	 * Failure results, a non-success Result and any parse exception all fall back to StartMain, so
	 * a server problem never blocks the app.
	 */
	private Handler CheckVersionHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			try
			{
				if (msg.what == 1) 
				{
					String Result = CheckVersionData.getString("Result");
					if (Result.equals("success"))
					{
						String IsValid = CheckVersionData.getString("IsValid");
						String NeedUpdate = CheckVersionData.getString("NeedUpdate");
						// A non-numeric NewSplash throws here and ends up in StartMain.
						GlobalData.SplashVersion = Integer.parseInt(CheckVersionData.getString("NewSplash"));
						GlobalData.NeedUpdate = NeedUpdate.equals("1");
						// A UseCodeValid of "0" only sets login state 3; routing continues.
						if(CheckVersionData.getString("UseCodeValid").equals("0"))
						{
							GlobalData.Settings.SetLoginState(3);
						}
						
						// IsValid "0" wins over NeedUpdate and opens error screen 4.
						if (IsValid.equals("0"))
						{
							StartError(4);
						}
						else
						{
							if(GlobalData.NeedUpdate)
							{
								StartUpdate();
							}
							else
							{
								StartMain();
				        	}
						}
					}
					else
					{
						Log.e("SplashActivity 2",Result);
						StartMain();
					}
				}
				else
				{
					StartMain();
				}
			}
			catch(Exception ex)
			{
				Log.e("SplashActivity 3",ex.toString());
				StartMain();
			}
		}
	};
	
	private void StartMain()
	{
		// On a mismatch the current code is stored and FirstActivity opens, so it shows once per
		// new version code. For example, stored 5 and current 6 opens FirstActivity and stores 6,
		// and the next launch opens MainActivity.
		int version = GlobalData.Settings.GetVersionFirstUse();
		if(version != GlobalData.VersionCode)
		{
			GlobalData.Settings.SetVersionFirstUse(GlobalData.VersionCode);
			Intent intent = new Intent(SplashActivity.this, FirstActivity.class);
	        startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(SplashActivity.this, MainActivity.class);
	        startActivity(intent);
		}
        
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        finish();
	}
	
	private void StartUpdate()
	{
		Intent intent = new Intent(SplashActivity.this, UpgradeActivity.class);
        startActivity(intent);
        
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        finish();
	}
	
	/**
	 * The code goes out as the "errortype" extra: 1 for network type 0, 2 for unusable storage, 3
	 * for a null database, and 4 for an IsValid of "0".
	 */
	private void StartError(int code)
	{  
		Intent intent = new Intent(SplashActivity.this, ErrorActivity.class);
        intent.putExtra("errortype", code);
        startActivity(intent);   
        finish();
	}
}
