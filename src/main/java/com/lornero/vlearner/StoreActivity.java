/*
 * Shows a server-side catalog of media items as a scrollable, pageable list, with three animated
 * drop-down menus that filter or order it and a detail panel that adds a chosen item to the local
 * list and database. onCreate wires every listener and calls LoadNewData, which posts JSON from a
 * background thread and hands the parsed reply, tagged with a load id, to LoadNewDataHandler on
 * the main thread. The handler drops stale replies, rebuilds or extends item_container, and
 * advances lasttime, the paging cursor whose empty value means "first page". The touch listener
 * asks for the next page when the scroll view reaches its bottom, guarded by loading_new and
 * load_finish. Menu animations share current_select and no_hide_back to decide whether the grey
 * background fades.
 */
package com.lornero.vlearner;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lornero.vlearner.code.GlobalData;
import com.lornero.vlearner.code.MediaInfoStruct;
import com.lornero.vlearner.control.DownListCtrl;
import com.lornero.vlearner.control.LoadingCtrl;
import com.lornero.vlearner.control.NoMoreCtrl;
import com.lornero.vlearner.control.StoreItemCtrl;
import com.lornero.vlearner.control.WaitCtrl;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StoreActivity extends Activity {

	private Button return_button;
	private DownListCtrl select_type;
	private DownListCtrl select_hard;
	private DownListCtrl select_sort;
	private ListView type_list;
	/**
	 * Slide distance for the menu, 50 per row before ScreenDensity scaling in the animations, e.g.
	 * 5 rows gives 250.
	 */
	private int type_list_height;
	private ListView hard_list;
	private int hard_list_height;
	private ListView sort_list;
	private int sort_list_height;
	private View list_back;
	private ScrollView scroll_view;
	/**
	 * Holds one StoreItemCtrl per item, plus at most one trailing WaitCtrl, LoadingCtrl or
	 * NoMoreCtrl that the handler and touch listener swap or remove.
	 */
	private LinearLayout item_container;
	private RelativeLayout add_panel;
	private TextView add_title;
	private Button add_big_button;
	private Button add_close_button;
	private TextView add_file_num;

	private TextView media_type_text;
	private ImageView media_type_img;
	private TextView media_hard_text;
	private ImageView media_hard_img;
	private TextView file_type_text;
	private ImageView file_type_img;

	// 正在载入更多资源
	private boolean loading_new;
	// 是否已经载入所有数据
	private boolean load_finish;
	// 当前选择的类型
	private int selected_type;
	/**
	 * Like selected_type, these hold entries of the GlobalData value arrays, not list positions,
	 * and are compared against them when a menu row is clicked.
	 */
	private int selected_hard;
	private int selected_sort;
	// 上次浏览的最新时间
	private String lasttime;
	// 资源对应的JSON对象
	private JSONObject ItemContent;
	// 添加资源面板是否显示
	private boolean show_add_panel;
	// 要添加的资源
	private MediaInfoStruct selected_media;

	// 当前选择的
	private DownListCtrl current_select;
	// 重复触发另一选择框清空背景修复
	private boolean no_hide_back;
	// 当前隐藏的List
	private ListView to_hide_list;
	// 载入的次数，只处理最后一次载入的结果
	private int load_count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);

		// 获取控件
		GetView();
		// 返回按钮
		return_button.setOnClickListener(ClickReturnButton);
		// 初始化
		lasttime = "";
		// The same 0 also serves as the index into the title arrays for the initial labels below;
		// the empty lasttime above makes the first LoadNewData a fresh query that clears the
		// container.
		selected_type = 0;
		selected_hard = 0;
		selected_sort = 0;
		select_type.SetText(GlobalData.type_titles[selected_type]);
		select_hard.SetText(GlobalData.hard_titles[selected_hard]);
		select_sort.SetText(GlobalData.sort_titles[selected_sort]);
		// 选择类型
		select_type.setOnClickListener(ClickSelectMenu);
		// 选择级别
		select_hard.setOnClickListener(ClickSelectMenu);
		// 选择排序
		select_sort.setOnClickListener(ClickSelectMenu);
		// 初始化菜单
		InitMenuList();
		// 选择类型列表
		type_list.setOnItemClickListener(ClickTypeListItem);
		// 选择级别列表
		hard_list.setOnItemClickListener(ClickHardListItem);
		// 选择排序列表
		sort_list.setOnItemClickListener(ClickSortListItem);
		// 添加资源关闭按钮
		add_close_button.setOnClickListener(ClickAddCloseButton);
		// 添加资源确定按钮
		add_big_button.setOnClickListener(ClickAddBigButton);

		// 添加资源面板显示标记
		show_add_panel = false;
		// TOUCH滑动
		scroll_view.setOnTouchListener(TouchScrollViewListener);
		// 载入最新资源列表
		LoadNewData();
	}

	/**
	 * The Back key is consumed and routed to HandleReturn, so a press with the add panel open only
	 * closes the panel; every other key gets default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			HandleReturn();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	// 获取控件
	private void GetView() {
		// Must run after setContentView, since the lookups read the inflated layout; each cast
		// assumes the layout declares that widget type.
		return_button = (Button) findViewById(R.id.return_button);
		select_type = (DownListCtrl) findViewById(R.id.select_type);
		select_hard = (DownListCtrl) findViewById(R.id.select_hard);
		select_sort = (DownListCtrl) findViewById(R.id.select_sort);
		type_list = (ListView) findViewById(R.id.type_list);
		hard_list = (ListView) findViewById(R.id.hard_list);
		sort_list = (ListView) findViewById(R.id.sort_list);
		list_back = findViewById(R.id.list_back);
		scroll_view = (ScrollView) findViewById(R.id.scroll_view);
		item_container = (LinearLayout) findViewById(R.id.item_container);
		add_panel = (RelativeLayout) findViewById(R.id.add_panel);
		add_title = (TextView) findViewById(R.id.add_title);
		add_big_button = (Button) findViewById(R.id.add_big_button);
		add_close_button = (Button) findViewById(R.id.add_close_button);
		add_file_num = (TextView) findViewById(R.id.add_file_num);
		media_type_text = (TextView) findViewById(R.id.media_type_text);
		media_type_img = (ImageView) findViewById(R.id.media_type_img);
		media_hard_text = (TextView) findViewById(R.id.media_hard_text);
		media_hard_img = (ImageView) findViewById(R.id.media_hard_img);
		file_type_text = (TextView) findViewById(R.id.file_type_text);
		file_type_img = (ImageView) findViewById(R.id.file_type_img);
	}

	// 返回按钮事件处理函数
	private View.OnClickListener ClickReturnButton = new View.OnClickListener() {
		public void onClick(View v) {
			HandleReturn();
		}
	};

	// 返回事件
	private void HandleReturn() {
		// 判断是否显示资源属性
		if (show_add_panel) {
			// 关闭面板
			add_panel.setVisibility(View.INVISIBLE);
			show_add_panel = false;
		} else {
			// 返回首页
			finish();
			// Called after finish so the closing transition uses the slide-out animations instead
			// of the default.
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}

	// 选择菜单事件处理函数
	private View.OnClickListener ClickSelectMenu = new View.OnClickListener() {
		public void onClick(View v) {
			// current_select is the menu whose list is open, or null. Clicking the open menu
			// closes it; clicking a second menu while one is open hides the first and, with
			// no_hide_back set, keeps the grey background up while the new list slides in after a
			// 600 ms offset, just past the 500 ms hide.
			if (current_select != null && current_select.equals(v)) {
				// 不是刚按下另一个然后点上一个
				no_hide_back = false;
				// 点击的和当前的一样，就隐藏
				HideMenuList(current_select);
				// 当前为空
				current_select = null;
				// 设置向下
				((DownListCtrl) v).SetDown();
			} else if (current_select != null) {
				// 从另一个菜单转换到这个（设置no_hide_back为true，避免修改另一个hide的标志）
				no_hide_back = true;
				// 隐藏另一个
				HideMenuList(current_select);
				// 另一个向下
				current_select.SetDown();
				// 当前修改为新菜单
				current_select = (DownListCtrl) v;
				// 设置向上
				current_select.SetUp();
				// 显示新菜单
				ShowMenuList(current_select, 600);
			} else {
				// 不是上面两种情况
				no_hide_back = false;
				// 当前未显示
				current_select = (DownListCtrl) v;
				// 设置向上
				current_select.SetUp();
				// 显示
				ShowMenuList(current_select, 0);
			}
		}
	};

	// 初始化列表
	private void InitMenuList() {
		// The loop bound comes from the image array, so the title and value arrays must be at
		// least as long; the "value" key is stored but only title and image are bound, and click
		// handlers index GlobalData arrays by position directly.
		ArrayList<Map<String, Object>> type_items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < GlobalData.type_imgs.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", GlobalData.type_imgs[i]);
			map.put("title", GlobalData.type_titles[i]);
			map.put("value", GlobalData.type_values[i]);
			type_items.add(map);
		}
		SimpleAdapter type_adapter = new SimpleAdapter(this, type_items, R.layout.ctrl_listitem, new String[] { "title",
				"image" }, new int[] { R.id.title, R.id.image });
		type_list.setAdapter(type_adapter);
		// 获取到对应的高度
		type_list_height = GlobalData.type_imgs.length * 50;

		ArrayList<Map<String, Object>> hard_items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < GlobalData.hard_imgs.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", GlobalData.hard_imgs[i]);
			map.put("title", GlobalData.hard_titles[i]);
			map.put("value", GlobalData.hard_values[i]);
			hard_items.add(map);
		}
		SimpleAdapter hard_adapter = new SimpleAdapter(this, hard_items, R.layout.ctrl_listitem, new String[] {
				"title", "image" }, new int[] { R.id.title, R.id.image });
		hard_list.setAdapter(hard_adapter);
		hard_list_height = GlobalData.hard_imgs.length * 50;

		ArrayList<Map<String, Object>> sort_items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < GlobalData.sort_imgs.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", GlobalData.sort_imgs[i]);
			map.put("title", GlobalData.sort_titles[i]);
			map.put("value", GlobalData.sort_values[i]);
			sort_items.add(map);
		}
		SimpleAdapter sort_adapter = new SimpleAdapter(this, sort_items, R.layout.ctrl_listitem, new String[] {
				"title", "image" }, new int[] { R.id.title, R.id.image });
		sort_list.setAdapter(sort_adapter);
		sort_list_height = GlobalData.sort_imgs.length * 50;
	}

	/**
	 * v must be one of the three menus, otherwise l stays null and setVisibility fails.
	 */
	private void ShowMenuList(DownListCtrl v, long wait) {
		// 获取到对应的List
		ListView l = null;
		int start = 0;
		if (v.equals(select_type)) {
			l = type_list;
			start = type_list_height;
		} else if (v.equals(select_hard)) {
			l = hard_list;
			start = hard_list_height;
		} else if (v.equals(select_sort)) {
			l = sort_list;
			start = sort_list_height;
		}
		l.setVisibility(View.VISIBLE);
		list_back.setVisibility(View.VISIBLE);

		// 从上方向下移动
		TranslateAnimation ani1 = new TranslateAnimation(0, 0, start * -1 * GlobalData.ScreenDensity, 0);
		ani1.setDuration(500);
		if (wait != 0) {
			ani1.setStartOffset(wait);
		}
		l.startAnimation(ani1);

		// 如果不是重复触发背景，则显示背景
		if (!no_hide_back) {
			// 全屏透明灰色背景
			AlphaAnimation ani2 = new AlphaAnimation(0, 1);
			ani2.setDuration(500);
			if (wait != 0) {
				ani2.setStartOffset(wait);
			}
			list_back.startAnimation(ani2);
		}
	}

	private void HideMenuList(DownListCtrl v) {
		// 获取到对应的List
		to_hide_list = null;
		int start = 0;
		if (v.equals(select_type)) {
			to_hide_list = type_list;
			start = type_list_height;
		} else if (v.equals(select_hard)) {
			to_hide_list = hard_list;
			start = hard_list_height;
		} else if (v.equals(select_sort)) {
			to_hide_list = sort_list;
			start = sort_list_height;
		}
		// to_hide_list is a field that the next call overwrites, so the listener captures this
		// local copy instead.
		final ListView hide_list = to_hide_list;
		// 下方向上移动
		TranslateAnimation ani1 = new TranslateAnimation(0, 0, 0, start * -1 * GlobalData.ScreenDensity);
		// Without fill-after the list would jump back into view once the slide ends, which is why
		// the end callback makes it invisible.
		ani1.setDuration(500);
		ani1.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// The list is the one this animation was started for, even if another menu was hidden
			// since.
			public void onAnimationEnd(Animation animation) {
				hide_list.setVisibility(View.INVISIBLE);
				// 当前为向下，表示可以隐藏
				if (no_hide_back == false) {
					list_back.setVisibility(View.INVISIBLE);
				}
			}
		});
		to_hide_list.startAnimation(ani1);
		// 当前为向下，表示可以隐藏
		if (no_hide_back == false) {
			// 全屏透明灰色背景
			AlphaAnimation ani2 = new AlphaAnimation(1, 0);
			ani2.setDuration(500);
			list_back.startAnimation(ani2);
		}
	}

	// 选择类型后处理函数
	final ListView.OnItemClickListener ClickTypeListItem = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 选择后下拉收起并查询新列表
			int value = GlobalData.type_values[position];
			// Picking the already selected value only closes the menu; a new value resets the
			// cursor and load_finish so paging restarts from the first page.
			if (selected_type != value) {
				selected_type = value;
				// 重新查询
				lasttime = "";
				select_type.SetText(GlobalData.type_titles[position]);
				load_finish = false;
				LoadNewData();
			}
			// 隐藏
			no_hide_back = false;
			// current_select is null when the menu was closed and its list is still in its hide
			// animation; the list is then already being hidden.
			if (current_select != null) {
				HideMenuList(current_select);
				current_select.SetDown();
				current_select = null;
			}
		}
	};

	// 选择级别后处理函数
	final ListView.OnItemClickListener ClickHardListItem = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 选择后下拉收起并查询新列表
			int value = GlobalData.hard_values[position];
			if (selected_hard != value) {
				selected_hard = value;
				// 重新查询
				lasttime = "";
				select_hard.SetText(GlobalData.hard_titles[position]);
				load_finish = false;
				LoadNewData();
			}
			// 隐藏
			no_hide_back = false;
			// Same closing sequence as the type handler, guarded against a menu that is already
			// closing.
			if (current_select != null) {
				HideMenuList(current_select);
				current_select.SetDown();
				current_select = null;
			}
		}
	};

	// 选择排序后处理函数
	final ListView.OnItemClickListener ClickSortListItem = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 选择后下拉收起并查询新列表
			int value = GlobalData.sort_values[position];
			if (selected_sort != value) {
				selected_sort = value;
				// 重新查询
				lasttime = "";
				select_sort.SetText(GlobalData.sort_titles[position]);
				load_finish = false;
				LoadNewData();
			}
			// 隐藏
			no_hide_back = false;
			if (current_select != null) {
				HideMenuList(current_select);
				current_select.SetDown();
				current_select = null;
			}
		}
	};

	/**
	 * 获取最新列表
	 */
	private void LoadNewData() {
		// Blocks the touch listener from starting another page until the handler clears it.
		loading_new = true;
		if (lasttime.length() == 0) {
			// 清空
			item_container.removeAllViews();
			// 显示等待控件
			WaitCtrl ctrl = new WaitCtrl(this);
			item_container.addView(ctrl);
		}

		// 开始获取
		final int load_id = ++load_count;
		Thread mThread = new Thread() {
			@Override
			public void run() {
				// what stays 1 on success and becomes -1 on any failure; arg1 carries the load id
				// back to the handler.
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = load_id;
				try {
					// 发送POST
					String SERVER_URL = GlobalData.ServerHost + "Services/VLearner/app.asmx/GetLatestMedia"
							+ (GlobalData.Settings.GetLoginState() == 2 ? "2" : "");
					HttpPost request = new HttpPost(SERVER_URL);
					request.addHeader("Content-Type", "application/json; charset=utf-8");
					JSONObject paras = new JSONObject();
					// The body carries lasttime as the page cursor and the type and hard values as
					// strings, read on this thread when the request is built.
					paras.put("lasttime", lasttime);
					paras.put("type", String.valueOf(selected_type));
					paras.put("hard", String.valueOf(selected_hard));
					HttpEntity bodyEntity = new StringEntity(paras.toString(), "utf8");
					request.setEntity(bodyEntity);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(request);
					int code = httpResponse.getStatusLine().getStatusCode();
					if (code == 200) {
						// The reply is a JSON object whose "d" member is itself JSON text, so it
						// is parsed a second time below.
						String result = EntityUtils.toString(httpResponse.getEntity());
						// 返回的数据是json格式字符串
						JSONObject response_json = new JSONObject(result);
						// 获取的d
						String d = response_json.getString("d");
						// The result goes with the message, so a load started later cannot
						// overwrite it before LoadNewDataHandler reads it.
						msg.obj = new JSONObject(d);
					} else {
						msg.what = -1;
						// On a non-200 status msg.obj stays null and the handler only shows the
						// error toast.
						Log.e("StoreActivity 1039", "Network Error: " + String.valueOf(code));
					}
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					msg.what = -1;
					Log.e("StoreActivity 1038", e.toString());
				}
				// 完成
				LoadNewDataHandler.sendMessage(msg);
			}
		};
		// A message is sent whether the request succeeded or failed, so the handler runs once for
		// every started load.
		mThread.start();
	}

	// 加载新列表返回后处理
	private Handler LoadNewDataHandler = new Handler() {
		// Created while the activity is constructed on the main thread, so it binds to that
		// thread's looper and may touch views.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 之后又开始了新的载入时，这次的结果已经过时
			if (msg.arg1 != load_count) {
				// Returns before clearing loading_new, which the newer load has already set and
				// will clear itself.
				return;
			}
			ItemContent = (JSONObject) msg.obj;

			loading_new = false;

			// 删除之前可能存在的控件
			if (lasttime.length() == 0) {
				// For a fresh query this also removes the WaitCtrl added by LoadNewData.
				item_container.removeAllViews();
			} else {
				// 查找 LoadingCtrl或NoMoreCtrl并删除
				View lastv = item_container.getChildAt(item_container.getChildCount() - 1);
				// lastv is null when the container is empty, e.g. after a failed first load.
				if (lastv != null) {
					if (lastv.getClass().equals(LoadingCtrl.class) || lastv.getClass().equals(NoMoreCtrl.class)) {
						item_container.removeView(lastv);
					}
				}
			}

			// On failure lasttime and load_finish are left unchanged, so the next scroll to the
			// bottom retries the same page.
			if (msg.what == -1) {
				Toast.makeText(StoreActivity.this, "加载数据出现问题", Toast.LENGTH_SHORT).show();
			} else {
				try {
					// 获取状态
					String State = ItemContent.getString("Result");
					// 如果返回失败
					if (!State.equals("success")) {
						Log.e("StoreActivity 1036", State);
						Toast.makeText(StoreActivity.this, "加载数据出现问题", Toast.LENGTH_SHORT).show();
					} else {
						// 获取数组
						JSONArray jArray = ItemContent.getJSONArray("List");
						// A page shorter than 10 marks the end; with 7 items load_finish becomes
						// true, and if the last page held exactly 10, the next request returns 0
						// items and sets it then.
						if (jArray.length() < 10) {
							load_finish = true;
						}
						for (int i = 0; i < jArray.length(); i++) {
							// Items use one-letter keys; the name "n" and the time "t" arrive
							// URL-encoded and are decoded as UTF-8.
							String MediaID = ((JSONObject) jArray.get(i)).getString("i");
							String MediaName = URLDecoder.decode(((JSONObject) jArray.get(i)).getString("n"), "UTF-8");
							String FileNum = ((JSONObject) jArray.get(i)).getString("u");
							String TotalSize = ((JSONObject) jArray.get(i)).getString("s");
							String AddTime = URLDecoder.decode(((JSONObject) jArray.get(i)).getString("t"), "UTF-8");
							String MediaType = ((JSONObject) jArray.get(i)).getString("p");
							String MediaHard = ((JSONObject) jArray.get(i)).getString("h");
							String AudioVideo = ((JSONObject) jArray.get(i)).getString("v");

							// 记录最后一项的时间，用于加载下一页
							if (i == jArray.length() - 1) {
								// The last item's time becomes the cursor sent with the next page
								// request.
								lasttime = AddTime;
							}

							// 新建控件加入
							StoreItemCtrl ctrl = new StoreItemCtrl(StoreActivity.this);
							item_container.addView(ctrl);
							// A non-numeric field makes parseInt throw; the catch below shows the
							// toast, and items added before it remain.
							ctrl.Init(MediaID, MediaName, Integer.parseInt(MediaType), Integer.parseInt(MediaHard),
									Integer.parseInt(AudioVideo), Integer.parseInt(TotalSize),
									Integer.parseInt(FileNum));
							ctrl.setOnClickListener(ClickStoreItem);
						}
					}
				} catch (Exception e) {
					Log.e("StoreActivity 1037", e.toString());
					Toast.makeText(StoreActivity.this, "加载数据出现问题", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	// 点击商品事件
	final View.OnClickListener ClickStoreItem = new View.OnClickListener() {
		// Copies the tapped item into selected_media, which ClickAddBigButton later stores; the
		// confirm button is only reachable after this has run.
		public void onClick(View v) {
			StoreItemCtrl ctrl = (StoreItemCtrl) v;

			// 保存到临时结构中
			selected_media = new MediaInfoStruct();
			selected_media.MediaID = ctrl.dataID;
			selected_media.MediaName = ctrl.dataName;
			selected_media.MediaType = ctrl.dataType;
			selected_media.MediaHard = ctrl.dataHard;
			selected_media.FileNum = ctrl.dataFileNum;

			// 显示添加面板
			add_panel.setVisibility(View.VISIBLE);
			show_add_panel = true;
			// 判断资源是否已经加入
			if (ctrl.dataAdded) {
				// An item already in the local list cannot be added twice through this panel.
				add_big_button.setEnabled(false);
			} else {
				add_big_button.setEnabled(true);
			}
			// 设置内容
			add_title.setText(ctrl.dataName);
			// 设置文件信息
			add_file_num.setText("包含 " + String.valueOf(ctrl.dataFileNum) + " 个文件，共 "
					+ String.valueOf(ctrl.dataTotalSize / 1024) + " M");

			// 查找类型
			for (int i = GlobalData.type_values.length - 1; i >= 0; i--) {
				if (GlobalData.type_values[i] == ctrl.dataType) {
					media_type_text.setText(GlobalData.type_titles[i]);
					media_type_img.setImageResource(GlobalData.type_imgs[i]);
					break;
				}
			}
			// 查找级别
			for (int i = GlobalData.hard_values.length - 1; i >= 0; i--) {
				if (GlobalData.hard_values[i] == ctrl.dataHard) {
					media_hard_text.setText(GlobalData.hard_titles[i]);
					media_hard_img.setImageResource(GlobalData.hard_imgs[i]);
					break;
				}
			}
			// 查找音视频
			for (int i = GlobalData.file_values.length - 1; i >= 0; i--) {
				if (GlobalData.file_values[i] == ctrl.dataAudioVideo) {
					file_type_text.setText(GlobalData.file_titles[i]);
					file_type_img.setImageResource(GlobalData.file_imgs[i]);
					break;
				}
			}

		}
	};

	// 添加资源确认事件
	final View.OnClickListener ClickAddBigButton = new View.OnClickListener() {
		public void onClick(View v) {
			// 添加到本地列表
			GlobalData.LocalMedia.add(selected_media);
			// 添加到数据库
			ContentValues cv = new ContentValues();
			cv.put("media_id", selected_media.MediaID);
			cv.put("media_name", selected_media.MediaName);
			cv.put("media_type", selected_media.MediaType);
			cv.put("media_hard", selected_media.MediaHard);
			cv.put("file_num", selected_media.FileNum);
			GlobalData.VlDb.insert("media_info", null, cv);
			// 关闭面板
			add_panel.setVisibility(View.INVISIBLE);
			show_add_panel = false;
			// 返回首页
			setResult(1);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	};

	// 关闭添加资源事件
	final View.OnClickListener ClickAddCloseButton = new View.OnClickListener() {
		public void onClick(View v) {
			add_panel.setVisibility(View.INVISIBLE);
			show_add_panel = false;
		}
	};

	// 滑动到底部时加载更多
	final View.OnTouchListener TouchScrollViewListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();// 事件每次发生都会有对应的标识
			switch (action) {
			// Only drag moves are checked, so the next page is requested while the finger moves at
			// the bottom, not when a fling stops.
			case MotionEvent.ACTION_MOVE:
				if (loading_new == false) {
					// 检测是否滚动到底
					if (scroll_view.getChildAt(0).getMeasuredHeight() <= v.getHeight() + v.getScrollY()) {
						View lastv = item_container.getChildAt(item_container.getChildCount() - 1);

						if (load_finish == true) {
							// 如果最后一个是LoadingCtrl就替换成NoMoreCtrl，否则加到最后，如果已经是没有更多了则不要重复添加
							if (lastv != null && lastv.getClass().equals(LoadingCtrl.class)) {
								// 删除LoadingCtrl 添加NoMoreCtrl
								item_container.removeView(lastv);
								// When everything is loaded, a trailing LoadingCtrl is replaced
								// and a NoMoreCtrl is added at most once; an empty container gets
								// neither.
								NoMoreCtrl ctrl = new NoMoreCtrl(StoreActivity.this);
								item_container.addView(ctrl);
							} else if (lastv != null && !lastv.getClass().equals(NoMoreCtrl.class)) {
								// 甚至连LoadingCtrl都没有加，说明是第一次载入就是所有数据
								NoMoreCtrl ctrl = new NoMoreCtrl(StoreActivity.this);
								item_container.addView(ctrl);
							}
						} else {
							// 如果最后一个是NoMoreCtrl就替换成LoadingCtrl，否则加到最后
							if (lastv != null && lastv.getClass().equals(NoMoreCtrl.class)) {
								// 删除NoMoreCtrl 添加LoadingCtrl
								item_container.removeView(lastv);
								// Turns an end marker back into a loading indicator, e.g. after a
								// filter change reset load_finish.
								LoadingCtrl ctrl = new LoadingCtrl(StoreActivity.this);
								item_container.addView(ctrl);
							} else if (lastv != null && !lastv.getClass().equals(LoadingCtrl.class)) {
								// 如果最后一个不是LoadingCtrl则加上
								LoadingCtrl ctrl = new LoadingCtrl(StoreActivity.this);
								item_container.addView(ctrl);
							}
							// 加载新数据
							loading_new = true;
							// With a non-empty lasttime the list is kept and the next page after
							// the cursor is requested; if the first load had failed, lasttime is
							// still empty and the list is cleared for a fresh query.
							LoadNewData();
						}
					}
				}
				break;
			}
			// Returning false leaves the event to the ScrollView, so scrolling itself keeps
			// working.
			return false;
		}
	};
}
