/*
 * Shows a fixed list of six recommended apps and opens the web address of whichever one is tapped.
 * onCreate builds one map per app and binds three of its keys to the row layout through a
 * SimpleAdapter. The item-click listener reads the unbound url key back from that same map and
 * starts a view intent with it. The return button and the back key both go through HandleReturn,
 * which closes the screen with a slide animation.
 */
package com.lornero.vlearner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecommendActivity extends Activity {
	private Button return_button;
	private ListView app_container;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);
		// Must run after setContentView, since it looks views up in the inflated layout; the
		// listener calls below would hit null fields otherwise.
		GetView();
		return_button.setOnClickListener(ClickReturnButton);
		
		// Each map is one row: image holds a drawable resource id, title and descrip are shown
		// text, and url is kept only for the click handler.
		ArrayList<Map<String, Object>> app_list = new ArrayList<Map<String, Object>>(); 
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("image", R.drawable.app_vlearner);
		app.put("title", "示例英语软件电脑版");
		app.put("descrip", "看电影学英语，角色扮演，复读听写");
		app.put("url", "http://www.vendor.example");
		app_list.add(app);

		app = new HashMap<String, Object>();
		app.put("image", R.drawable.app_recite);
		app.put("title", "示例背单词");
		app.put("descrip", "最优秀的背单词软件，轻松记牢单词");
		app.put("url", "http://word.vendor.example");
		app_list.add(app);
		
		app = new HashMap<String, Object>();
		app.put("image", R.drawable.app_listen);
		app.put("title", "示例听力");
		app.put("descrip", "泛听、精听、听写一步到位");
		app.put("url", "http://tingli.vendor.example");
		app_list.add(app);

		app = new HashMap<String, Object>();
		app.put("image", R.drawable.app_dict);
		app.put("title", "示例词典");
		app.put("descrip", "考试必备的词典");
		app.put("url", "http://word.vendor.example/w/");
		app_list.add(app);

		app = new HashMap<String, Object>();
		app.put("image", R.drawable.app_jp);
		app.put("title", "示例日语");
		app.put("descrip", "海量日语资料，轻松掌握日语");
		app.put("url", "http://jp.vendor.example");
		app_list.add(app);

		app = new HashMap<String, Object>();
		app.put("image", R.drawable.app_kr);
		app.put("title", "示例韩语");
		app.put("descrip", "看韩剧学韩语，轻松掌握韩语");
		app.put("url", "http://kr.vendor.example");
		app_list.add(app);

		// The key array and the id array are matched by position, so image fills R.id.image, title
		// fills R.id.title and descrip fills R.id.descrip; url is left out and never drawn.
		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), 
				app_list,	//数据源  
				R.layout.ctrl_appitem,	//ListItem的XML布局实现  
				new String[] {"image", "title", "descrip"},  // 与下面数组元素要一一对应  
				new int[] {R.id.image, R.id.title, R.id.descrip });  

		app_container.setAdapter(adapter);
		app_container.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
  			@Override 
  			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {   
  				ListView listView = (ListView)parent;
  				// getItem returns the very map added to app_list, so the cast holds because every
  				// row was built as a HashMap, and its url key is still there.
  				HashMap<String,Object> clickItem = (HashMap<String,Object>)listView.getAdapter().getItem(position);
  				String url = (String)clickItem.get("url");
  				
  				Intent intent = new Intent();
  				intent.setAction(Intent.ACTION_VIEW);
  				Uri content_url = Uri.parse(url);
  				intent.setData(content_url);
  				// ACTION_VIEW with an http URI is handed to whichever app the system picks for web
  				// addresses.
  				startActivity(intent);
  			}	 
		});
	}

	// 点击返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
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
	
	private void GetView() {
		return_button = (Button) findViewById(R.id.return_button);
		app_container = (ListView) findViewById(R.id.app_container);
	}
	
	private void HandleReturn() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

}
