/*
 * Holds app-wide state as static fields shared by all screens. This includes parallel arrays
 * pairing an icon, a title and a value for each filter menu, server addresses, storage
 * directories, screen metrics, the open database and the settings object. Most fields start as
 * null or zero and must be assigned before readers use them. UpgradeActivity depends on ServerHost
 * and DownDir being set. SettingStruct depends on VlDb being open.
 */
package com.lornero.vlearner.code;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.lornero.vlearner.R;

import java.io.File;
import java.util.ArrayList;

public class GlobalData {
	//全局参数
	//保存标题图片的数组;
	public static int[] type_imgs={R.drawable.item_all,
		R.drawable.item_movie,
		R.drawable.item_tv,
		R.drawable.item_textbook,
		R.drawable.item_business,
		R.drawable.item_music,
		R.drawable.item_speech,
		R.drawable.item_cartoon,
		R.drawable.item_exam};
	/**
	 * Index i here pairs with type_imgs[i] and type_values[i]; all three arrays must keep the same
	 * length and order, nine entries each.
	 */
	public static String[] type_titles={"所有类型","电影","电视剧","教材","商务英语","英文歌曲","演讲","动画片","考试英语"};
	/**
	 * Value 0 stands for all types, so a filter on 0 matches every type.
	 */
	public static int[] type_values={0,1,2,3,4,5,6,7,8};	//片子类型:0-所有类型；
													//1-电影；2-电视剧；3-教材；4-商务英语；
													//5-英文歌曲；6-演讲；7-动画片；8-考试英语
	
	public static int[] hard_imgs={R.drawable.item_all,
		R.drawable.item_level1,
		R.drawable.item_level2,
		R.drawable.item_level3,
		R.drawable.item_level4};	
	/**
	 * Five entries, paired by index with hard_imgs and hard_values; index 0 is the all-levels
	 * choice.
	 */
	public static String[] hard_titles={"所有级别","初级","中级","进阶","高级"};
	public static int[] hard_values={0,1,2,3,4};	
	
	public static int[] sort_imgs={R.drawable.item_time};	
	public static String[] sort_titles={"最近更新"};
	/**
	 * A single sort option; its value is 1, not 0.
	 */
	public static int[] sort_values={1};	
	
	public static int[] file_imgs={R.drawable.item_file_video,R.drawable.item_file_audio};	
	public static String[] file_titles={"视频（MP4）","音频（MP3）"};
	/**
	 * Value 1 pairs with the video entry and 2 with the audio entry of the arrays above.
	 */
	public static int[] file_values={1,2};	
	
	
	public static int StartTime;
	public static int EndTime;
	public static int SplashVersion;//启动画面
	public static int VersionCode;
	public static String version;
	public static String UseCode;
	public static String UserName;
	/**
	 * SettingStruct reads and writes its settings table through this handle, so it must be open
	 * before any setting getter or setter runs.
	 */
	public static SQLiteDatabase VlDb;
	public static MediaInfoStruct MediaInfoData;
	public static FileInfoStruct FileInfoData;
	
	public static boolean NeedUpdate;
	/**
	 * Ends with a slash because UpgradeActivity appends a relative path directly to it.
	 */
	public static String ServerHost="http://app.example/";//应用程序的路径
	public static String LoginHost="http://service.vendor.example/";//登录服务的路径
	public static final String AppCode="101";
	
	public static File AppDir;//程序根目录
	public static File DbDir;//数据库目录
	public static File ScriptDir;//脚本目录
	public static File VideoDir;//视频目录
	/**
	 * UpgradeActivity saves the downloaded package here and later opens it from the same place.
	 */
	public static File DownDir;//下载目录
	public static File PicDir;//图片目录
	
	public static int screenWidth;
	public static int screenHeight;
	public static float ScreenDensity;
	
	public static int NetworkType;
	
	public static Context appContext;
	public static boolean StartService=false;
	
	public static Intent DownloadIntent;
	
	/**
	 * One shared settings cache; going through it keeps the in-memory values and the database in
	 * step.
	 */
	public static SettingStruct Settings;//全局设置
	public static ArrayList<MediaInfoStruct> LocalMedia;
	
	
	public static int barHeight=0;
}
