/*
 * Plain holder for one downloadable media file's identity, location and size.
 */
package com.lornero.vlearner.code;

public class DownItemStruct {
	public String MediaID;
	public String MediaName;
	public String FileName;
	public int FilePathType;
	public String FilePath;
	public long FileSize;
}
