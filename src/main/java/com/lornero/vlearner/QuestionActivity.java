/*
 * Shows a feedback form whose text is posted as JSON to a remote web service, and lets the user
 * leave the screen. Submit rejects empty text with a toast; otherwise a background thread sends
 * the request, stores the parsed reply in a shared field, and signals the main-thread handler. The
 * handler reads that field and shows a success or failure toast. The back key and the return
 * button both close the screen with the same slide animation.
 */
package com.lornero.vlearner;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lornero.vlearner.code.GlobalData;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class QuestionActivity extends Activity {
	private Button return_button;
	private EditText feedback;
	private Button submit_button;
	
	private String feedback_content;
	/**
	 * Written by the worker thread before it sends its message, and read by the handler only when
	 * the message code is 1.
	 */
	private JSONObject NetworkData;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		
		GetView();
		
		return_button.setOnClickListener(ClickReturnButton);
		submit_button.setOnClickListener(ClickSubmitButton);
	}
	
	/**
	 * The back key is consumed here so that leaving uses the custom slide animation instead of the
	 * default one.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			HandleReturn();
			return true;
		}
		else return super.onKeyDown(keyCode, event);
	}
	
	private void GetView(){
		return_button=(Button)findViewById(R.id.return_button);
		feedback=(EditText)findViewById(R.id.feedback);
		submit_button=(Button)findViewById(R.id.submit_button);
	}
	
	private void HandleReturn(){
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	private View.OnClickListener ClickReturnButton=new View.OnClickListener(){
		public void onClick(View v) {
			HandleReturn();
		}
	};
	
	private View.OnClickListener ClickSubmitButton=new View.OnClickListener(){
		public void onClick(View v) {
			feedback_content=feedback.getText().toString();
			if(feedback_content.length()==0){
				Toast.makeText(QuestionActivity.this, "请输入您的意见", Toast.LENGTH_LONG).show();
			}
			else
			new Thread(){
				public void run(){
					// The code starts at 1 for success and becomes -1 on a non-200 status or any
					// exception, and the message is sent in every case.
					Message msg=new Message();
					msg.what=1;
					try{
						String SERVER_URL=GlobalData.ServerHost+ "Services/VLearner/app.asmx/AddFeedback";
						HttpPost request = new HttpPost(SERVER_URL);
						request.addHeader("Content-Type","application/json; charset=utf-8");
						JSONObject paras=new JSONObject();
						paras.put("usecode", GlobalData.UseCode);
						paras.put("content", feedback_content);
						HttpEntity bodyEntity = new StringEntity(paras.toString(),"utf8");
						request.setEntity(bodyEntity);
						DefaultHttpClient httpClient = new DefaultHttpClient();
						HttpResponse httpResponse = httpClient.execute(request);
						int status_code=httpResponse.getStatusLine().getStatusCode();
						if(status_code==200){
							String result = EntityUtils.toString(httpResponse.getEntity());
							JSONObject ResultJson=new JSONObject(result);
							// The reply carries its payload as a JSON string under "d", so it is
							// parsed twice; for example {"d":"{\"Result\":\"success\"}"} yields
							// NetworkData {"Result":"success"}.
							String str=ResultJson.getString("d");
							NetworkData=new JSONObject(str);
							
						}
						else{
							msg.what=-1;
							Log.e("QuestionActivity 71", "Network Error: "+String.valueOf(status_code));
						}
						httpClient.getConnectionManager().shutdown();
					}
					catch(Exception e){
						msg.what=-1;
						Log.e("QuestionActivity 1", e.toString());
					}
					SubmitFeedbackHandler.sendMessage(msg);
				}
			}.start();
		}
	};
	
	/**
	 * Created on the main thread when the activity is constructed, so handleMessage runs there and
	 * may update views.
	 */
	private Handler SubmitFeedbackHandler=new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			try{
				if(msg.what==-1){
					Toast.makeText(QuestionActivity.this, "提交意见出现问题，请稍候再试", Toast.LENGTH_SHORT).show();
				}
				else if(msg.what==1){
					// A missing "Result" key throws a JSONException, which the catch below reports
					// with the same failure toast.
					String Result=NetworkData.getString("Result");
					if(Result.equals("success")){
						// The field is cleared only on success, so after a failure the text stays
						// in place for another try.
						feedback.setText("");
						Toast.makeText(QuestionActivity.this, "成功提交意见，感谢您的支持。我们会尽快处理。", Toast.LENGTH_LONG).show();
					}
					else{
						Log.e("QuestionActivity 2", Result);
						Toast.makeText(QuestionActivity.this, "提交意见出现问题，请稍候再试", Toast.LENGTH_SHORT).show();
					}
				}
			}
			catch(Exception e){
				Log.e("QuestionActivity 3", e.toString());
				Toast.makeText(QuestionActivity.this, "提交意见出现问题，请稍候再试", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
