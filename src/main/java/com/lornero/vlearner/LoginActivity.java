/*
 * Lets the user sign in. onCreate shows one of three tip labels based on the stored login state.
 * The login button posts the username and MD5-hashed password as JSON from a background thread,
 * stores the parsed reply in JsonData, and signals LoginHandler on the main thread with what=1 for
 * a readable reply or -1 for any failure. On a successful sign-in the handler saves the username
 * to a file and to GlobalData, records login state 1 or 2, then calls SetUserUseCode, whose thread
 * and SetUserCodeHandler repeat the same pattern and end with a dialog that closes the screen.
 */
package com.lornero.vlearner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lornero.vlearner.code.GlobalData;
import com.lornero.vlearner.code.MD5;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

// 登录界面
public class LoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// GetView must run before the listener and tip code below, since those use the fields it
		// fills.
		GetView();		
		
		// 按钮
		return_button.setOnClickListener(ClickReturnButton);
		
		// 根据当前登录状态显示相应提示内容
		int state = GlobalData.Settings.GetLoginState();
		
		// Each known state reveals exactly one tip; states 1 and 2 share the signed-in tip and
		// prefill the username box with the saved name, while any other value leaves the tips as
		// the layout declares them.
		switch(state){
		case 0: // 未登录
			not_login_tip.setVisibility(View.VISIBLE);
			break;
		case 1: // 已登录,未购买
		case 2: // 已登录,已购买
			login_tip.setVisibility(View.VISIBLE);
			username_text.setText(GlobalData.UserName);
			break;
		case 3: // 登录失效
			other_login_tip.setVisibility(View.VISIBLE);
			break;
		}
		
		// 登录按钮
		login_button.setOnClickListener(ClickLoginButton);
	} // onCreate

	// 捕捉返回键按下事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKill = false;
		// The back key is consumed by returning true, so the system does not finish the activity
		// on its own; HandleReturn finishes it instead with result 2 and the slide-out animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			HandleReturn();
			isKill = true;
		}else {
			isKill = super.onKeyDown(keyCode, event);
		}
		return isKill;
	}

	
	// 各种控件
	private Button return_button;
	private TextView not_login_tip;
	private TextView other_login_tip;
	private TextView login_tip;
	private EditText username_text;
	private EditText password_text;
	private Button login_button;
	
	// 获取控件
	private void GetView(){
		return_button = (Button)findViewById(R.id.return_button);
		not_login_tip = (TextView)findViewById(R.id.not_login_tip);
		other_login_tip = (TextView)findViewById(R.id.other_login_tip);
		login_tip = (TextView)findViewById(R.id.login_tip);
		username_text = (EditText)findViewById(R.id.username_text);
		password_text = (EditText)findViewById(R.id.password_text);
		login_button = (Button)findViewById(R.id.login_button);
	} // GetView
	
	// 点击返回按钮
	private View.OnClickListener ClickReturnButton = new View.OnClickListener(){
		public void onClick(View v) {
			HandleReturn();
		} // onClick
	}; // ClickReturnButton
	
	// 退出界面
	private void HandleReturn(){
    	// Result code 2 goes back to whichever activity started this one for a result;
    	// MainActivity's onActivityResult rebuilds its list only for code 1.
    	setResult(2);
		finish();
        // Called right after finish so these animations replace the default exit transition.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	} // HandleReturn

	// 点击登录按钮
	private View.OnClickListener ClickLoginButton = new View.OnClickListener(){
		public void onClick(View v) {
			String username = username_text.getText().toString();
			String password = password_text.getText().toString();
			// Empty fields are rejected locally with a toast, and no request is made.
			if(username.length()==0||password.length()==0){
				Toast.makeText(LoginActivity.this, "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// 登录获取当前注册用户信息
    		Toast.makeText(LoginActivity.this, "正在登录", Toast.LENGTH_SHORT).show();
    		// Disabled so a second tap cannot start another request while one runs; both handlers
    		// enable it again.
    		login_button.setEnabled(false);
			new Thread(){public void run(){
				Message msg = new Message();
				// what starts at 1 and becomes -1 on a non-200 status or any exception, which
				// tells the handler whether JsonData was refreshed by this request.
				msg.what = 1;
				try{
					HttpPost request = new HttpPost(GlobalData.LoginHost+"Services/App/Login.asmx/GetUserState");
					request.addHeader("Content-Type", "application/json; charset=utf-8");		
					
					JSONObject paras = new JSONObject();
					paras.put("UserName",  username);
					// The password is sent only as the digest returned by MD5.getMD5.
					paras.put("Password", MD5.getMD5(password));
					HttpEntity bodyEntity = new StringEntity(paras.toString(), "utf8");    
					request.setEntity(bodyEntity);      
					
					DefaultHttpClient httpclient = new DefaultHttpClient();   				
					HttpResponse httpResponse = httpclient.execute(request);
					int returncode = httpResponse.getStatusLine().getStatusCode();
					if(returncode==200){
						String jsonstring = EntityUtils.toString(httpResponse.getEntity());
						
						// 获取成功
		       			JSONObject jsonRootObject = new JSONObject(jsonstring);
		       			// The reply is a JSON object whose "d" field holds a string that is itself
		       			// JSON, so it is parsed a second time into JsonData.
		       			String retJsonString = jsonRootObject.getString("d");
		       			JsonData = new JSONObject(retJsonString);
					}else{
						msg.what = -1;
						Log.e("LoginActivity 1019", "Network Error: "+String.valueOf(returncode));
					}
				}catch(Exception e){
					msg.what = -1;
					Log.e("LoginActivity 1020", e.toString());
				}
				// Sent on every path, including failures, so the handler always runs and the
				// button is always re-enabled.
				LoginHandler.sendMessage(msg);
			}}.start();
		} // onClick
	}; // ClickLoginButton
	
	/**
	 * Filled by the worker threads of both requests just before they send their message, then read
	 * by the matching handler on the main thread.
	 */
	private JSONObject JsonData;
	// 获取并处理其中的JSON数据 
	private Handler LoginHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			login_button.setEnabled(true);
    		try{
    			if(msg.what==1){
    				String Result = JsonData.getString("Result");
	    			if(Result.equals("success")){
	    				// Both values arrive as strings; a non-numeric value throws and ends in
	    				// the catch block with the generic failure toast.
	    				int UserState = Integer.parseInt(JsonData.getString("UserState"));
	    				int UserBuy = Integer.parseInt(JsonData.getString("UserBuy"));
	    				// UserState 1 means an unknown user and 2 a wrong password; any other
	    				// value is treated as a successful sign-in.
	    				if(UserState==1){
	    					Toast.makeText(LoginActivity.this, "用户名不存在，请到http://www.vendor.example注册", Toast.LENGTH_LONG).show();
	    				}else if(UserState==2){
	    					Toast.makeText(LoginActivity.this, "密码不正确", Toast.LENGTH_LONG).show();
	    				}else{
	    					// 将用户名写入用户名文件
	    					File username_file = new File(GlobalData.DbDir, "username");
	    					// Overwrites the file named username in GlobalData.DbDir with the
	    					// typed name, encoded in the platform default charset.
	    					FileOutputStream output=new FileOutputStream(username_file);
	    					output.write(username_text.getText().toString().getBytes());
	    					output.close();
	    					GlobalData.UserName = username_text.getText().toString();
	    					
	    					// 更新登录状态
	    					if(UserBuy==1)
	    						GlobalData.Settings.SetLoginState(2);
	    					else
	    						GlobalData.Settings.SetLoginState(1);
	    					
	    					// 更新用户使用权限码
	    					SetUserUseCode();
	    				}
	    			}else{
	    				Log.e("LoginActivity 1022", Result);
	    				Toast.makeText(LoginActivity.this, "登录过程出现问题，请稍候再试", Toast.LENGTH_LONG).show();
	    			} // if-else
    			}else{
    				Toast.makeText(LoginActivity.this, "登录过程出现问题，请稍候再试", Toast.LENGTH_LONG).show();
    			} // if-else
    		}catch(Exception e){
				Log.e("LoginActivity 1021", e.toString());
				// 获取失败
				Toast.makeText(LoginActivity.this, "登录过程出现问题，请稍候再试", Toast.LENGTH_LONG).show();
    		} // try
		} // handleMessage
	}; // LoginHandler
	
	// 更新用户使用权限码
	private void SetUserUseCode(){
		// Same thread-and-handler pattern as the login request, sending the typed username
		// together with GlobalData.UseCode.
		new Thread(){public void run(){
			Message msg = new Message();
			msg.what = 1;
			try{
				String SERVER_URL = GlobalData.ServerHost+"Services/VLearner/app.asmx/SetUserUseCode";				
				HttpPost request = new HttpPost(SERVER_URL);
				request.addHeader("Content-Type", "application/json; charset=utf-8");		
				
				JSONObject paras = new JSONObject();
				paras.put("username",  username_text.getText().toString());
				paras.put("usecode", GlobalData.UseCode);
				HttpEntity bodyEntity = new StringEntity(paras.toString(), "utf8");    
				request.setEntity(bodyEntity);      
				
				DefaultHttpClient httpclient = new DefaultHttpClient();   				
				HttpResponse httpResponse = httpclient.execute(request);
				int returncode = httpResponse.getStatusLine().getStatusCode();
				if(returncode==200){
					String jsonstring = EntityUtils.toString(httpResponse.getEntity());
					
					// 获取成功
	       			JSONObject jsonRootObject = new JSONObject(jsonstring);
	       			String retJsonString = jsonRootObject.getString("d");
	       			JsonData = new JSONObject(retJsonString);
				}else{
					msg.what = -1;
					Log.e("LoginActivity 1131", "Network Error: "+String.valueOf(returncode));
				}
			}catch(Exception e){
				msg.what = -1;
				Log.e("LoginActivity 1132", e.toString());
			}
			// Always sent, so SetUserCodeHandler reports both success and failure.
			SetUserCodeHandler.sendMessage(msg);
		}}.start();		
	} // SetUserUseCode
	
	// 处理更新用户使用权限码的结果
	private Handler SetUserCodeHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
    		try{
    			login_button.setEnabled(true);
    			if(msg.what==1){
    				String Result = JsonData.getString("Result");
	    			if(Result.equals("success")){
	    				// The dialog's OK button calls HandleReturn, so the screen closes with
	    				// result 2 only after the user confirms.
	    				AlertDialog dlg = new AlertDialog.Builder(LoginActivity.this).create();
	        			dlg.setTitle("登录成功");
	        			dlg.setMessage("登录成功！");
	        			dlg.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener(){
	        				public void onClick(DialogInterface dialog, int which) {
	        					HandleReturn();
	        				} // onClick
	        			});
	        			dlg.show();
	    			}else{
	    				Log.e("LoginActivity 1033", Result);
	    				Toast.makeText(LoginActivity.this, "登录过程出现问题，请稍候再试", Toast.LENGTH_LONG).show();
	    			} // if-else
    			}else{
    				Toast.makeText(LoginActivity.this, "登录过程出现问题，请稍候再试", Toast.LENGTH_LONG).show();
    			} // if-else
    		}catch(Exception e){
				Log.e("LoginActivity 1034", e.toString());
				// 请求失败
				Toast.makeText(LoginActivity.this, "登录过程出现问题，请稍候再试", Toast.LENGTH_LONG).show();
    		} // try
		} // handleMessage
	}; // SetUserCodeHandler
	
} // LoginActivity
