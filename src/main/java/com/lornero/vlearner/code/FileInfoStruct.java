/*
 * Plain holder for one media file's details plus accumulated study time.
 */
package com.lornero.vlearner.code;

public class FileInfoStruct {
	public String FileID;
	public String FileName;
	public int FilePathType;
	public String FilePath;
	public int FileTime;
	public long FileSize;
	public int StudyTime=0;
}
