/*
 * Caches integer settings stored in the SQLite table settings, one row per setting_id. Each int
 * field starts at -1, meaning not yet loaded. Its getter reads the row on the first call and falls
 * back to a default when the row is missing. Its setter stores the new value in the field and
 * writes it through to the database. The ids run from 1 for ShowEng to 11 for LoginState, in field
 * order.
 */
package com.lornero.vlearner.code;

import android.content.ContentValues;
import android.database.Cursor;

public class SettingStruct {
	private int ShowEng=-1;//是否显示英文:0:否；1:是
	private int ShowChi=-1;//是否显示中文:0:否；1:是
	private int LoopTime=-1;//学习重复次数
	private int StudyMode=-1;//学习模式
	private int UseCode=-1;
	private int SplashVersion=-1;//闪屏版本号
	private int DownloadOption=-1;//下载设置
	private int LocalUseTimes=-1;//记录使用次数
	private int AutoStopTime=-1;//到点停止播放
	private int VersionFirstUse=-1;
	private int LoginState=-1;//登陆状态
	/**
	 * Set by GetValue to true only when a row was found; GetUseCode reads it right after that
	 * call.
	 */
	private boolean getSuccess;


	
	/**
	 * Defaults to 1 when no row exists, so English is shown until the user turns it off.
	 */
	public boolean GetShowEng()
	{
		if(ShowEng==-1)
		{
			ShowEng=this.GetValue(1, 1);
		}
		// Any stored value other than 1 reads as false.
		return ShowEng==1;
	}
	
	public void SetShowEng(boolean mValue)
	{
		ShowEng=mValue?1:0;
		this.SetValue(1, ShowEng);
	}	
	
	public boolean GetShowChi()
	{
		if(ShowChi==-1)
		{
			ShowChi=this.GetValue(2, 1);
		}
		return ShowChi==1;
	}
	
	public void SetShowChi(boolean mValue)
	{
		ShowChi=mValue?1:0;
		this.SetValue(2, ShowChi);
	}
	
	public int GetLoopTime()
	{
		if(LoopTime==-1)
		{
			LoopTime=this.GetValue(3, 0);
		}
		return LoopTime;
	}
	
	public void SetLoopTime(int mValue)
	{
		LoopTime=mValue;
		this.SetValue(3, LoopTime);
	}
	
	public int GetStudyMode()
	{
		if(StudyMode==-1)
		{
			StudyMode=this.GetValue(4, 1);
		}
		return StudyMode;
	}
	
	public void SetStudyMode(int mValue)
	{
		StudyMode=mValue;
		this.SetValue(4, StudyMode);
	}	

	
	/**
	 * With no stored row, the first call saves new_value and returns it; e.g. GetUseCode(42) on an
	 * empty table returns 42, and a later GetUseCode(7) still returns 42.
	 */
	public int GetUseCode(int new_value)
	{
		if(UseCode==-1)
		{
			UseCode=this.GetValue(5, new_value);
			if(!getSuccess)
				this.SetValue(5, new_value);
		}
		return UseCode;
	}
	
	public int GetSplashVersion()
	{
		if(SplashVersion==-1)
		{
			SplashVersion=this.GetValue(6, 0);
		}
		return SplashVersion;
	}
	
	public void SetSplashVersion(final int version_num )
	{
		SplashVersion=version_num;
		this.SetValue(6, SplashVersion);
	}	
	
	public int GetDownloadOption()
	{
		if(DownloadOption==-1)
		{
			DownloadOption=this.GetValue(7, 1);
		}
		return DownloadOption;
	}
	
	public void SetDownloadOption(int mValue)
	{
		DownloadOption=mValue;
		this.SetValue(7, DownloadOption);
	}		
	
	public int GetLocalUseTimes()
	{
		if(LocalUseTimes==-1)
		{
			LocalUseTimes=this.GetValue(8, 0);
		}
		return LocalUseTimes;
	}
	
	public void SetLocalUseTimes(int new_value)
	{
		LocalUseTimes=new_value;
		this.SetValue(8, LocalUseTimes);
	}
	
	/**
	 * 10000 means no automatic stop. It is the default and what SetNoAutoStopTime writes. Real
	 * stop times are minutes since midnight, below 1440 for valid clock times, so they cannot
	 * clash with 10000.
	 */
	public int GetAutoStopTime(){
		if(AutoStopTime==-1){
			AutoStopTime=this.GetValue(9, 10000);
		}
		return AutoStopTime;
	}
	
	public void SetNoAutoStopTime(){
		AutoStopTime=10000;
		this.SetValue(9, AutoStopTime);
	}	
	
	public void SetAutoStopTime(int hour,int minute){
		// E.g. 22:30 gives 22*60+30 = 1350.
		AutoStopTime=hour*60+minute;
		this.SetValue(9, AutoStopTime);
	}
	
	public int GetVersionFirstUse(){
		if(VersionFirstUse==-1){
			VersionFirstUse=this.GetValue(10, 0);
		}
		return VersionFirstUse;
	}
	
	public void SetVersionFirstUse(int new_value) {
		VersionFirstUse=new_value;
		this.SetValue(10, VersionFirstUse);
	}
	
	public int GetLoginState(){
		if(LoginState==-1){
			LoginState=this.GetValue(11, 0);
		}
		return LoginState;
	}
	
	public void SetLoginState(int new_value) {
		LoginState=new_value;
		this.SetValue(11, LoginState);
	}
	
	
	
	
	/**
	 * getSuccess is reset first so a missing row reports false. default_value is then returned
	 * unchanged, and only the first matching row is read.
	 */
	private int GetValue(int setting_id,int default_value)
	{
		getSuccess=false;
		Cursor v_datas= GlobalData.VlDb.rawQuery("SELECT setting_value FROM settings WHERE setting_id=?",
				new String[]{String.valueOf(setting_id)});
		if(v_datas.moveToFirst()){
			getSuccess=true;
			default_value=v_datas.getInt(v_datas.getColumnIndex("setting_value"));
		}
		v_datas.close();
		return default_value;
	}
	
	/**
	 * Acts as an upsert: it updates the row when the id exists and inserts one when it does not.
	 */
	private void SetValue(int setting_id,int setting_value)
	{
		Cursor v_datas= GlobalData.VlDb.rawQuery("SELECT setting_value FROM settings WHERE setting_id=?",
				new String[]{String.valueOf(setting_id)});
		if(v_datas.moveToFirst()){
			ContentValues cv = new ContentValues();
			cv.put("setting_value", setting_value);
			String whereClause="setting_id=?";
			String[] whereArgs={String.valueOf(setting_id)};
			GlobalData.VlDb.update("settings", cv, whereClause, whereArgs);  
		}else{
			ContentValues cv = new ContentValues();
			cv.put("setting_id", setting_id);
			cv.put("setting_value", setting_value);
			GlobalData.VlDb.insert("settings", null, cv);
		}
		v_datas.close();
	}
}
