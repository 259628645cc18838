/*
 * Splits a name at its last dot, so "a.tar.gz" gives "gz" and "a.tar"; a name with no dot has an
 * empty extension.
 */
package galvilor.file;

public class FilePathHandler {
	// 扩展名（不含点），没有时为空字符串
	public static String GetExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	// 去掉扩展名的文件名
	public static String GetFileNameWithoutExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}
}
