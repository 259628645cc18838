/*
 * Copies an HTTP resource to a local path in 4 KB chunks. The bytes go to local + ".temp" first,
 * which is then renamed into place, so the final path never holds a partly written file. If the
 * rename fails, an exception is thrown.
 */
package galvilor.media.img;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PictureHandler {
	// 下载网络图片保存到本地路径；先写临时文件，成功后改名，失败时抛出异常
	public static void SaveNetworkPicture(String remote, String local) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(remote).openConnection();
		InputStream input = conn.getInputStream();
		File temp = new File(local + ".temp");
		FileOutputStream output = new FileOutputStream(temp, false);
		byte[] buffer = new byte[4096];
		int len;
		while ((len = input.read(buffer)) > 0) {
			output.write(buffer, 0, len);
		}
		output.close();
		input.close();
		conn.disconnect();
		if (!temp.renameTo(new File(local)))
			throw new Exception("rename failed: " + local);
	}
}
