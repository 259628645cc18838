/*
 * Shows a first-run guide made of a ScrollLayout pager and a row of indicator dots, and the start
 * button opens MainActivity. Each page change reported by the pager moves the selection to the dot
 * with the same index, so the dot row needs at least as many children as the pager has pages.
 */
package com.lornero.vlearner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lornero.vlearner.control.OnViewChangeListener;
import com.lornero.vlearner.control.ScrollLayout;

// 首次使用的引导界面
public class FirstActivity extends Activity implements OnViewChangeListener {
	private ScrollLayout scroll_layout;
	private LinearLayout llayout;
	private Button startBtn;
	private int current_page = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);
		GetView();
		
		// 翻页时移动页面指示点
		scroll_layout.SetOnViewChangeListener(this);
		// The pager reports only changes, so the dot for page 0 is selected here before any swipe.
		llayout.getChildAt(current_page).setSelected(true);
		startBtn.setOnClickListener(ClickStartButton);
	}
	
	private void GetView() {
		scroll_layout = (ScrollLayout) findViewById(R.id.ScrollLayout);
		llayout = (LinearLayout) findViewById(R.id.llayout);
		startBtn = (Button) findViewById(R.id.startBtn);
	}
	
	@Override
	public void OnViewChange(int view) {
		// The old dot is cleared before the new one is set, so only the current page's dot stays
		// selected.
		llayout.getChildAt(current_page).setSelected(false);
		llayout.getChildAt(view).setSelected(true);
		current_page = view;
	}
	
	// 开始使用按钮
	private View.OnClickListener ClickStartButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(FirstActivity.this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			// finish() takes the guide off the back stack, so Back from the main screen does not
			// return here.
			finish();
		}
	};
}
