/*
 * Builds a settings menu from two rounded lists. The first list shows the current loop count,
 * download option and auto-stop time, read from GlobalData.Settings. The second holds about,
 * questions, recommendations, contact and login entries. Both lists share one click listener,
 * which maps a row's hidden value to the screen to open and starts it for a result. When a child
 * screen returns, onActivityResult rebuilds the list whose labels may have changed, so new
 * settings show without reopening the menu.
 */
package com.lornero.vlearner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.lornero.vlearner.code.GlobalData;
import com.lornero.vlearner.control.CornerListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SetActivity extends Activity {
	private Button return_button;
	private CornerListView set_part1;
	private CornerListView set_part2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		GetView();
		return_button.setOnClickListener(ClickReturnButton);
		SetPart1();
		SetPart2();
	}

	// 点击返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Returning true consumes the back key, so the system's own finish is skipped and
		// HandleReturn's slide-out animation is used instead; other keys keep their default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			HandleReturn();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}	
	
	private View.OnClickListener ClickReturnButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HandleReturn();
		}
	};
	
	final AdapterView.OnItemClickListener ClickListItem = new AdapterView.OnItemClickListener() 
	{ 
		@Override 
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
			CornerListView listView = (CornerListView)parent;
			HashMap<String,Object> clickItem = (HashMap<String,Object>)listView.getAdapter().getItem(position);
			// value is the hidden row key set in SetPart1 and SetPart2; its two ranges, 1 to 3 and
			// 11 to 15, keep the rows of both lists apart under one shared listener.
			int value = (Integer)clickItem.get("value");
			
			// A value not matched by the chain below leaves cls as SetActivity itself.
			Class<?> cls = SetActivity.class;
			if(value == 1) {	cls = SetLoopTimeActivity.class;
			} else if(value == 2) {	cls = DownloadOptionActivity.class;
			} else if(value == 3) {	cls = SetClockActivity.class;
			} else if(value == 11) { cls = AboutActivity.class;
			} else if(value == 12) { cls = QuestionActivity.class;
			} else if(value == 13) { cls = RecommendActivity.class;
			} else if(value == 14) { cls = ContactActivity.class;
			} else if(value == 15) { cls = LoginActivity.class;
			}
			
			Intent intent = new Intent(SetActivity.this, cls);
			// value doubles as the request code, but onActivityResult branches only on the result
			// code the child sets.
			startActivityForResult(intent, value);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
  		} 
	};
	
	private void GetView() {
		return_button = (Button) findViewById(R.id.return_button);
		set_part1 = (CornerListView) findViewById(R.id.set_part1);
		set_part2 = (CornerListView) findViewById(R.id.set_part2);
	}

	private void HandleReturn() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	private void SetPart1() {
		ArrayList<Map<String, Object>> element_list = new ArrayList<Map<String, Object>>(); 
		Map<String,Object> element;
		
		// 初始化数据
		int looptime = GlobalData.Settings.GetLoopTime();
		// A loop count of 0 is shown as the unlimited label; a count of 3 becomes "3次".
		String s_looptime = "无限次";
		if(looptime != 0) 
			s_looptime = looptime + "次";
		
		int downop = GlobalData.Settings.GetDownloadOption();
		String s_downop = "";
		// Download options other than 1, 2 or 3 leave the label empty.
		if(downop == 1) s_downop = "所有环境下"; 
		else if(downop == 2) s_downop = "仅3G和WIFI"; 
		else if(downop == 3) s_downop = "仅WIFI";
		
		int stoptime = GlobalData.Settings.GetAutoStopTime();
		String s_stoptime = "无";
		// 10000 is treated as no auto stop; any other value is read as minutes into the day. For
		// example, 1290 gives hour 21 and minute 30, shown as 21:30, while 545 shows as 9:5
		// because minutes are not padded.
		if(stoptime != 10000) {
			int hour = stoptime / 60;
			int minute = stoptime % 60;
			s_stoptime = hour + ":" + minute;
		}
        
		element = new HashMap<String,Object>();
		element.put("image", R.drawable.set_loop);
		element.put("text", "单句循环次数");
		element.put("select_value", s_looptime);
		// value is not in the adapter's key list, so it is never drawn, but it stays in the row
		// map for ClickListItem.
		element.put("value", 1);
		element_list.add(element);
		
		element = new HashMap<String,Object>();
		element.put("image", R.drawable.set_down);
		element.put("text", "下载视音频");
		element.put("select_value", s_downop);
		element.put("value", 2);
		element_list.add(element);
		
		element = new HashMap<String,Object>();
		element.put("image", R.drawable.set_clock);
		element.put("text", "自动停止播放");
		element.put("select_value", s_stoptime);
		element.put("value", 3);
		element_list.add(element);
		

		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), 
			element_list, R.layout.ctrl_set_list_item,   
			new String[] {"image", "text", "select_value"},   
			new int[] {R.id.image, R.id.text, R.id.select_value });  

		set_part1.setAdapter(adapter);
		set_part1.setOnItemClickListener(ClickListItem);
	}
	
	private void SetPart2() {
		ArrayList<Map<String, Object>> element_list = new ArrayList<Map<String, Object>>(); 
		Map<String,Object> element;
		
		// 当前版本
		element = new HashMap<String,Object>();
		element.put("image", R.drawable.set_about);
		element.put("text", "关于示例英语学习软件");
		element.put("select_value", GlobalData.version);
		element.put("value", 11);
		element_list.add(element);

		// 常见问题
		element = new HashMap<String,Object>();
		element.put("image", R.drawable.set_question);
		element.put("text", "常见问题");
		element.put("select_value", "");
		element.put("value", 12);
		element_list.add(element);
		
		element = new HashMap<String,Object>();
		element.put("image", R.drawable.set_app);
		element.put("text", "应用推荐");
		element.put("select_value", "");
		element.put("value", 13);
		element_list.add(element);
		
		element = new HashMap<String,Object>();
		element.put("image", R.drawable.set_contact);
		element.put("text", "联系我们");
		element.put("select_value", "");
		element.put("value", 14);
		element_list.add(element);
		
		// 登陆
		int LoginState = GlobalData.Settings.GetLoginState();
		String loginstate = "未登录";
        // States 1 and 2 both count as logged in; every other state shows the not-logged-in label.
        if(LoginState == 1||LoginState == 2) {
        	loginstate = "已登录";
        }
		element = new HashMap<String,Object>();
		element.put("image", R.drawable.set_login);
		element.put("text", "登录");
		element.put("select_value", loginstate);
		element.put("value", 15);
		element_list.add(element);

		
		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), 
			element_list, R.layout.ctrl_set_list_item,   
			new String[] {"image", "text", "select_value"},   
			new int[] {R.id.image, R.id.text, R.id.select_value });  

		set_part2.setAdapter(adapter);
		set_part2.setOnItemClickListener(ClickListItem);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code decides the refresh: 1 rebuilds the first list and 2 the second. A
		// child that sets no result returns RESULT_CANCELED (0), and nothing is rebuilt. A rebuild
		// replaces the adapter with one read fresh from GlobalData.Settings.
		if(resultCode == 1) {
			SetPart1();
		} else if(resultCode == 2) {
			SetPart2();
		}
	}
}
