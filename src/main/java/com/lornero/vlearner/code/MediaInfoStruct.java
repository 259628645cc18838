/*
 * Plain holder for one media item's type, level and per-user progress counters.
 */
package com.lornero.vlearner.code;

public class MediaInfoStruct {
	public String MediaID;
	public String MediaName;
	public int MediaType;
	public int MediaHard;
	public int FileNum;
	public int DownloadNum=0;
	public int StudyTime=-1;//-1：还没打开
}
