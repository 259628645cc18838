/*
 * Percent-encodes non-ASCII characters and spaces by rebuilding the URL through URI's multi-part
 * constructor, which drops any fragment.
 */
package galvilor.string;

import java.net.URI;
import java.net.URL;

public class StringHandler {
	// 把URL中不能直接传输的字符（中文、空格等）转成%编码，协议、主机和斜杠保持不变
	public static String EncodeUrl(String url) throws Exception {
		URL u = new URL(url);
		return new URI(u.getProtocol(), u.getAuthority(), u.getPath(), u.getQuery(), null).toASCIIString();
	}
}
