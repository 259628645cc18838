/*
 * Stand-in for the app's server (GlobalData.ServerHost) and for the sign-in service
 * (GlobalData.LoginHost), which cannot be had here. It answers on 127.0.0.1 exactly the calls the
 * app makes, from its own data in stubs/data, computed per request. The sign-in part is a plain
 * stand-in: users from users.txt, and every user is unpaid unless a test calls SetPaying.
 */
package stubs;

import com.lornero.rdfhelper.RdfHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppServer {
	static final String[] FOLDERS = { "", "movie", "tv", "textbook", "business", "music", "speech", "cartoon", "exam" };

	public final File data;
	/** The published version, the lowest version still valid, the splash picture's version. */
	public String published, lowest, splash;
	/** Feedback kept as "usecode: content"; each request in order: its path, and a POST's body after a space. */
	public final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	// catalog.txt: id|name|type|level|video 1 or audio 2|paid|path type|added, newest first
	private final List<String[]> catalog = new ArrayList<String[]>();
	private final Map<String, String> users = new HashMap<String, String>();
	private final Map<String, String> useCodes = Collections.synchronizedMap(new HashMap<String, String>());
	private final Set<String> paying = Collections.synchronizedSet(new HashSet<String>());
	private HttpServer server;

	public AppServer(File data) throws IOException {
		this.data = data.getCanonicalFile();
		Properties p = new Properties();
		p.load(new FileInputStream(new File(data, "server.properties")));
		published = System.getProperty("stubs.published", p.getProperty("published"));
		lowest = System.getProperty("stubs.lowest", p.getProperty("lowest"));
		splash = System.getProperty("stubs.splash", p.getProperty("splash"));
		for (String line : Files.readAllLines(new File(data, "catalog.txt").toPath())) {
			if (!line.startsWith("#") && line.trim().length() != 0)
				catalog.add(line.split("\\|"));
		}
		for (String line : Files.readAllLines(new File(data, "users.txt").toPath())) {
			String[] u = line.trim().split("\\s+");
			if (!line.startsWith("#") && u.length == 2)
				users.put(u[0], u[1]);
		}
	}

	/** Starts on 127.0.0.1 on a free port. */
	public AppServer Start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::Handle);
		server.start();
		return this;
	}

	public void Stop() {
		server.stop(0);
	}

	public String Url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Marks a user as paying: only a test's own call does this. */
	public void SetPaying(String user) {
		paying.add(user);
	}

	private void Handle(HttpExchange ex) throws IOException {
		// some callers put a second slash after the host, which URI would read as an authority
		String raw = ex.getRequestURI().getRawSchemeSpecificPart().replaceAll("/+", "/");
		String path = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
		try {
			if (ex.getRequestMethod().equals("POST") && path.startsWith("/Services/")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				requests.add(path + " " + body);
				JSONObject in = new JSONObject(body);
				JSONObject out = Call(path, in);
				if (out == null) {
					Send(ex, 404, new byte[0], null);
				} else {
					JSONObject reply = new JSONObject().put("d", out.toString());
					Send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
				}
			} else if (ex.getRequestMethod().equals("GET") && path.startsWith("/app/VLearner/")) {
				requests.add(path);
				Serve(ex, path.substring("/app/VLearner/".length()));
			} else {
				requests.add(path);
				Send(ex, 404, new byte[0], null);
			}
		} catch (Exception e) {
			Send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	private JSONObject Call(String path, JSONObject in) throws Exception {
		JSONObject out = new JSONObject().put("Result", "success");
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/Services/App/Login.asmx/") && name.equals("GetUserState")) {
			String md5 = users.get(in.getString("UserName"));
			out.put("UserState", md5 == null ? "1" : md5.equals(in.getString("Password")) ? "0" : "2");
			return out.put("UserBuy", paying.contains(in.getString("UserName")) ? "1" : "0");
		}
		if (!path.startsWith("/Services/VLearner/app.asmx/"))
			return null;
		if (name.equals("SetUseAndCheckValid3")) {
			String version = in.optString("version");
			String bound = useCodes.get(in.optString("username"));
			out.put("IsValid", Compare(version, lowest) < 0 ? "0" : "1");
			out.put("NeedUpdate", Compare(published, version) > 0 ? "1" : "0");
			out.put("NewSplash", splash);
			return out.put("UseCodeValid", bound != null && !bound.equals(in.optString("usecode")) ? "0" : "1");
		} else if (name.equals("GetLatestMedia") || name.equals("GetLatestMedia2")) {
			return out.put("List", Latest(in, name.endsWith("2")));
		} else if (name.equals("GetMediaFile")) {
			String[] media = Find(in.getString("mediaid"));
			return media == null ? out.put("Result", "no such media") : out.put("List", Files(media));
		} else if (name.equals("SetUserUseCode")) {
			useCodes.put(in.getString("username"), in.getString("usecode"));
			return out;
		} else if (name.equals("AddFeedback")) {
			if (in.getString("content").length() == 0)
				return out.put("Result", "empty feedback");
			feedback.add(in.getString("usecode") + ": " + in.getString("content"));
			return out;
		}
		return null;
	}

	// newest first, 10 a page, older than lasttime; "0" is any type or level; paid ones only for ...2
	private JSONArray Latest(JSONObject in, boolean paid) throws Exception {
		JSONArray list = new JSONArray();
		String lasttime = in.optString("lasttime");
		for (String[] m : catalog) {
			if (list.length() == 10)
				break;
			if ((m[5].equals("1") && !paid) || !Matches(in.getString("type"), m[2]) || !Matches(in.getString("hard"), m[3])
					|| (lasttime.length() != 0 && m[7].compareTo(lasttime) >= 0))
				continue;
			long size = 0;
			File[] files = MediaFiles(m);
			for (File f : files)
				size += f.length();
			list.put(new JSONObject().put("i", m[0]).put("n", URLEncoder.encode(m[1], "UTF-8")).put("u", String.valueOf(files.length))
					.put("s", String.valueOf((size + 1023) / 1024)).put("t", URLEncoder.encode(m[7], "UTF-8"))
					.put("p", m[2]).put("h", m[3]).put("v", m[4]));
		}
		return list;
	}

	private JSONArray Files(String[] m) throws Exception {
		JSONArray list = new JSONArray();
		File[] files = MediaFiles(m);
		for (int i = 0; i < files.length; i++) {
			String rel = FOLDERS[Integer.parseInt(m[2])] + "/" + m[1] + "/" + files[i].getName();
			// path type 1: under app/VLearner/video/, 2: a full URL
			String path = m[6].equals("2") ? Url() + "app/VLearner/video/" + rel : rel;
			list.put(new JSONObject().put("i", String.valueOf(Integer.parseInt(m[0]) * 100 + i + 1))
					.put("n", URLEncoder.encode(files[i].getName(), "UTF-8")).put("p", URLEncoder.encode(path, "UTF-8"))
					.put("f", m[6]).put("s", String.valueOf(files[i].length())).put("t", String.valueOf(Length(files[i]))));
		}
		return list;
	}

	private File[] MediaFiles(String[] m) {
		File[] files = new File(data, "video/" + FOLDERS[Integer.parseInt(m[2])] + "/" + m[1]).listFiles((d, n) -> !n.endsWith(".rdf"));
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	// a file's length in ms: the end of its last subtitle
	private static long Length(File media) throws IOException {
		File rdf = new File(media.getParent(), media.getName().replaceAll("\\.[^.]*$", "") + ".rdf");
		long end = 0;
		if (rdf.exists()) {
			Matcher e = Pattern.compile(" e=\"(\\d+)\"").matcher(new String(Files.readAllBytes(rdf.toPath()), StandardCharsets.UTF_8));
			while (e.find())
				end = Long.parseLong(e.group(1));
		}
		return end;
	}

	private String[] Find(String id) {
		for (String[] m : catalog)
			if (m[0].equals(id))
				return m;
		return null;
	}

	private static boolean Matches(String asked, String value) {
		return asked.equals("0") || asked.equals(value);
	}

	// compares dotted versions by their numbers
	static int Compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length && x[i].length() != 0 ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	// files under stubs/data; .rdf.encrypt is the plain .rdf encrypted on the way out
	private void Serve(HttpExchange ex, String rel) throws Exception {
		boolean encrypt = rel.endsWith(".rdf.encrypt");
		File file = new File(data, encrypt ? rel.substring(0, rel.length() - ".encrypt".length()) : rel).getCanonicalFile();
		if (!file.getPath().startsWith(data.getPath() + File.separator) || !file.isFile()) {
			Send(ex, 404, new byte[0], null);
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		if (encrypt)
			bytes = Encrypt(bytes, "key2", 0xFE);
		Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		if (!range.matches()) {
			Send(ex, 200, bytes, null);
			return;
		}
		int start = Integer.parseInt(range.group(1));
		int end = range.group(2).length() == 0 ? bytes.length - 1 : (int) Math.min(Long.parseLong(range.group(2)), bytes.length - 1);
		if (start >= bytes.length || start > end) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
			Send(ex, 416, new byte[0], null);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
		Send(ex, 206, Arrays.copyOfRange(bytes, start, end + 1), null);
	}

	/** The 16-byte header flagged FE (key2) or FD (key3), then AES of the UTF-16 text with that key as it stands in RdfHelper. */
	public static byte[] Encrypt(byte[] plain, String keyName, int flag) throws Exception {
		Field key = RdfHelper.class.getDeclaredField(keyName);
		key.setAccessible(true);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(((String) key.get(null)).getBytes("UTF-8"), "AES"));
		byte[] body = cipher.doFinal(new String(plain, StandardCharsets.UTF_8).getBytes("UTF-16"));
		byte[] out = new byte[16 + body.length];
		Arrays.fill(out, 0, 4, (byte) flag);
		System.arraycopy(body, 0, out, 16, body.length);
		return out;
	}

	private static void Send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
