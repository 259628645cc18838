/*
 * Loads a subtitle file into an XML DOM, decrypting it first when needed, and returns its
 * sentences by index or by playback time. The constructor reads the whole file and uses a 4-byte
 * flag to choose between parsing it directly and decrypting it with a key from GetKey.
 * GetSubStructList must be called first: it fills subStructList from the <s> elements.
 * GetSubStructByID and GetSubStructByTimePos only read that cached list and throw while it is
 * empty.
 */
package com.lornero.rdfhelper;

import android.net.Uri;

import com.lornero.aes.SimpleCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 加载字幕Rdf文件,根据时间或者ID在文件中返回字幕内容
 * 提供3套密钥,根据文件头的4字节标志选择解密所用的密钥.
 */
public class RdfHelper {
	/**
	 * Keys that GetKey maps to the three flag values.
	 */
	static String key1="KEY1_PLACEHOLDER";
	static String key2="KEY2_PLACEHOLDER";
	static String key3="KEY3_PLACEHOLDER";
	
	private Document  rdfDocument;
	/**
	 * Filled lazily by GetSubStructList; each item's index in this list is also its ID.
	 */
	private ArrayList<SubStruct> subStructList;		//字幕项列表，需事先获取到里面的所有元素。以便于通过ID获取
	
	public RdfHelper(String rdfFileName) throws Exception
	{
		// Reads the whole file into memory; only the first 4 bytes decide how the data is handled.
		FileInputStream fin = new FileInputStream(rdfFileName);
		ByteArrayOutputStream swapStream = new ByteArrayOutputStream(1024);
		byte[] buff = new byte[1024];
		
		while (true)
		{
			int rc = fin.read(buff);
			if (rc == -1) break;
			swapStream.write(buff, 0, rc);
		}
		fin.close();
		swapStream.close();
		// At least 5 bytes are needed so that the 4-byte flag can be copied.
		if (swapStream.size()<=4) throw new Exception("文件长度太小");
		byte[] DataFile = swapStream.toByteArray(); 
		byte[] FlagEnc = new byte[4];  //4 Bytes Flag For knowing is encoded
		System.arraycopy(DataFile, 0, FlagEnc, 0, 4);
		// With the all-0xFF flag nothing is parsed, so rdfDocument stays null and GetSubStructList
		// throws its not-loaded exception.
		if ((FlagEnc[0]==(byte)0xFF) && (FlagEnc[1]==(byte)0xFF) && (FlagEnc[2]==(byte)0xFF) && (FlagEnc[3]==(byte)0xFF))
		{
			//此标志不载入文档
		}
		else
		if (((FlagEnc[0]==(byte)0xFE) && (FlagEnc[1]==(byte)0xFE) && (FlagEnc[2]==(byte)0xFE) && (FlagEnc[3]==(byte)0xFE)) ||
			((FlagEnc[0]==(byte)0xFD) && (FlagEnc[1]==(byte)0xFD) && (FlagEnc[2]==(byte)0xFD) && (FlagEnc[3]==(byte)0xFD)))
		{
			String Key = GetKey(FlagEnc);
			
			// The payload starts after a 16-byte header whose first 4 bytes are the flag. The rest
			// is decrypted, decoded as text, re-encoded and then parsed.
			byte[] DataEnc = new byte[DataFile.length - 16]; 
			System.arraycopy(DataFile, 16, DataEnc, 0, DataFile.length - 16);
			
			byte[] DataDec = SimpleCrypto.decrypt(Key, DataEnc);
			String xmlDec = new String(DataDec,"unicode");	
			InputStream in = new ByteArrayInputStream(xmlDec.getBytes());
			
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			rdfDocument = builder.parse(in);	
			
			subStructList = new ArrayList<SubStruct>();
		}
		else
		{
			//未加密的文件直接载入
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			rdfDocument = builder.parse(Uri.parse("file://" + rdfFileName).toString());	
			subStructList = new ArrayList<SubStruct>();
		}
	}
	
	//-------------------------------------------------
	//功能：获取字幕列表
	//-------------------------------------------------
	public ArrayList<SubStruct> GetSubStructList() throws Exception
	{
		if (rdfDocument==null) throw new Exception("未成功载入字幕文档");
		// The list is built only by a call that finds it empty; later calls return the same list
		// object, so every caller shares it.
		if (subStructList.size()==0){
			NodeList senList = rdfDocument.getElementsByTagName("s");
			int senListNum = senList.getLength();
			for (int i=0;i<senListNum;i++){
				Element senElem = (Element)senList.item(i);
				SubStruct subSentence = new SubStruct();
				// ID is the element's position among all <s> elements in document order, which
				// matches its index in subStructList.
				subSentence.ID = i;
				// b and e must be integer strings, or parseInt throws and the call fails with the
				// list only partly filled.
				subSentence.beginTime = Integer.parseInt(senElem.getAttribute("b"));
				subSentence.endTime   = Integer.parseInt(senElem.getAttribute("e"));
				subSentence.subNative = senElem.getAttribute("v"); 
				// Each <s> needs at least one <t> child; the v attribute of the first one is the
				// translation.
				subSentence.subTranslation = ((Element)(senElem.getElementsByTagName("t").item(0))).getAttribute("v");	
				subStructList.add(subSentence);
			}
			return subStructList;
		}
		else{
			return subStructList;
		}
	}
	
	//-------------------------------------------------
	//功能：根据ID获取字幕
	//-------------------------------------------------
	public SubStruct GetSubStructByID(int index) throws Exception{
		// Throws until GetSubStructList has found at least one sentence.
		if (subStructList.size()==0) throw new Exception("未成功获取字幕列表");
		if ((index<0)||(index>=subStructList.size())) throw new Exception("超出字幕列表界限");
		
		return subStructList.get(index);
	}
	
	//-------------------------------------------------
	//功能：根据输入的进度返回字幕(数组),数组中一项或两项
	//-------------------------------------------------
	public SubStruct[] GetSubStructByTimePos(int timePos) throws Exception{
		if (subStructList.size()==0) throw new Exception("未成功获取字幕列表");
		// Slot 0 holds the sentence covering timePos and slot 1 the next sentence; a slot stays
		// null when there is none. Before the first begin time only slot 1 is set, and after the
		// last end time both slots are null.
		SubStruct[] subSentenceArray = new SubStruct[2];
		
		int senListNum = subStructList.size();
		
		int rdfBeginTime = subStructList.get(0).beginTime;
		int rdfEndTime   = subStructList.get(senListNum-1).endTime;
		if (timePos<rdfBeginTime){
			subSentenceArray[1] = subStructList.get(0);
		}
		else
		if (timePos<=rdfEndTime){
			// Moving back by one keeps mayID below senListNum; without it, timePos - rdfBeginTime
			// would equal rdfDuration and the estimate would be senListNum itself.
			if (timePos==rdfEndTime) timePos--;
			int rdfDuration = rdfEndTime - rdfBeginTime;  //Default >=0, =0 means 0 duration in one sentence
			// Estimates the index by assuming the sentences are spread evenly over time, and the
			// long cast keeps the product from overflowing int. Example: 10 sentences over
			// 0..20000 with timePos 5000 give 10*5000/20000 = 2.
			int mayID = (int)((long)senListNum * (timePos - rdfBeginTime) / rdfDuration);
			SubStruct subSentence = subStructList.get(mayID);
			if (subSentence.beginTime<=timePos && subSentence.endTime>=timePos){
				subSentenceArray[0] = subSentence;
				if (mayID<senListNum-1) subSentenceArray[1] = subStructList.get(mayID+1);
			}
			else {
				// The estimate overshot, so the scan goes backward. A sentence that ends before
				// timePos means timePos falls in a gap, and only the sentence after it is
				// returned, in slot 1.
				if (subSentence.beginTime>timePos){
					for (int i=mayID-1;i>=0;i--){
						SubStruct subSentence1 = subStructList.get(i);
						if (subSentence1.beginTime<=timePos && subSentence1.endTime>=timePos){
							subSentenceArray[0] = subSentence1;
							if (i<senListNum-1) subSentenceArray[1] = subStructList.get(i+1);
							break;
						}
						else if (subSentence1.endTime<timePos){
							if (i<senListNum-1) subSentenceArray[1] = subStructList.get(i+1);
							break;
						}
					}
				}
				else{
					// The estimate undershot, so the scan goes forward until a sentence covers
					// timePos or starts after it; in the second case that sentence goes into slot
					// 1.
					for (int i=mayID+1;i<senListNum;i++){
						SubStruct subSentence1 = subStructList.get(i);
						if (subSentence1.endTime>=timePos && subSentence1.beginTime<=timePos){
							subSentenceArray[0] = subSentence1;
							if (i<senListNum-1) subSentenceArray[1] = subStructList.get(i+1);
							break;
						}
						else if (subSentence1.beginTime>timePos){
							if (i<senListNum) subSentenceArray[1] = subStructList.get(i);
							break;
						}
					}
				}
			}
		}
		
		return subSentenceArray;
	}
	
	/**
	 * Returns the key for a flag; the three patterns exclude each other, so at most one assignment
	 * takes effect.
	 */
	private String GetKey(byte[] FlagEnc){
		String Key = "";
		if ((FlagEnc[0]==(byte)0xFF) && (FlagEnc[1]==(byte)0xFF) && (FlagEnc[2]==(byte)0xFF) && (FlagEnc[3]==(byte)0xFF)) Key = key1;
		if ((FlagEnc[0]==(byte)0xFE) && (FlagEnc[1]==(byte)0xFE) && (FlagEnc[2]==(byte)0xFE) && (FlagEnc[3]==(byte)0xFE)) Key = key2;
		if ((FlagEnc[0]==(byte)0xFD) && (FlagEnc[1]==(byte)0xFD) && (FlagEnc[2]==(byte)0xFD) && (FlagEnc[3]==(byte)0xFD)) Key = key3;
		return Key;
	}
}
