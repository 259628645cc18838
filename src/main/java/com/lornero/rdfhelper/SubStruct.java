/*
 * Holds one subtitle sentence: its list position, its begin and end times, the original text and
 * its translation.
 */
package com.lornero.rdfhelper;

public class SubStruct{
	public int ID;
	public int beginTime;
	public int endTime;
	public String subNative;    //原文
	public String subTranslation;
}
