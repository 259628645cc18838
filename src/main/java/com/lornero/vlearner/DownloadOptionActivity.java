/*
 * Lets the user pick one of three numbered download options with radio buttons and stores each
 * pick in GlobalData.Settings as soon as it changes. onCreate binds the views, attaches the
 * listeners, then checks the button that matches the stored value. The back key and the return
 * button both leave through HandleReturn.
 */
package com.lornero.vlearner;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lornero.vlearner.code.GlobalData;

public class DownloadOptionActivity extends Activity {
	private Button return_button;
	private RadioGroup select_down_op;
	private RadioButton down_op_1;
	private RadioButton down_op_2;
	private RadioButton down_op_3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_option);

		GetView();

		// 设置事件
		return_button.setOnClickListener(ClickReturnButton);
		// The listener is attached before the stored option is restored below, so the setChecked
		// call there fires it and writes the same value back to the settings.
		select_down_op.setOnCheckedChangeListener(SelectDownOpChange);

		// 初始化选择下载选项
		int i = GlobalData.Settings.GetDownloadOption();
		// A stored value outside 1 to 3 leaves every button unchecked.
		switch (i) {
		case 1:
			down_op_1.setChecked(true);
			break;
		case 2:
			down_op_2.setChecked(true);
			break;
		case 3:
			down_op_3.setChecked(true);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so the activity closes through HandleReturn, with its result code and
		// slide animation, instead of the default path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			HandleReturn();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void GetView() {
		return_button = (Button) findViewById(R.id.return_button);
		select_down_op = (RadioGroup) findViewById(R.id.select_down_op);
		down_op_1 = (RadioButton) findViewById(R.id.down_op_1);
		down_op_2 = (RadioButton) findViewById(R.id.down_op_2);
		down_op_3 = (RadioButton) findViewById(R.id.down_op_3);
	}

	private void HandleReturn() {
		// Result code 1 goes to the caller. The transition override comes after finish so it
		// replaces the closing animation.
		setResult(1);
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	// 处理点击按钮
	private View.OnClickListener ClickReturnButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HandleReturn();
		}
	};

	// 处理选择下载选项
	final RadioGroup.OnCheckedChangeListener SelectDownOpChange = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any other checked ID leaves the stored option unchanged.
			if (checkedId == R.id.down_op_1) {
				GlobalData.Settings.SetDownloadOption(1);
			} else if (checkedId == R.id.down_op_2) {
				GlobalData.Settings.SetDownloadOption(2);
			} else if (checkedId == R.id.down_op_3) {
				GlobalData.Settings.SetDownloadOption(3);
			}
		}
	};

}
