/*
 * Stand-in for the app's account/call server (HttpRequest.HOST) and the number-location
 * service (cz.115.com), for this machine only: it is not the real server.
 * Clients reach it as an HTTP proxy (http.proxyHost/http.proxyPort); accounts live in memory,
 * /files/ serves the given folder (ad images, apk).
 * Run: java stubs/AccountServer.java <port> <folder>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AccountServer {
	public static final String KEY = "YOUR_SIGN_KEY";
	public static final String VERSION = "2.1.0";
	public static final String GUEST = "10000";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-");
	private static final String[][] LOCATIONS = {
			{ "1380013", "北京", "010", "中国移动" }, { "1390210", "上海", "021", "中国移动" },
			{ "1300200", "广州", "020", "中国联通" }, { "1860571", "杭州", "0571", "中国联通" },
			{ "1330755", "深圳", "0755", "中国电信" }, { "1892800", "成都", "028", "中国电信" } };

	private final File folder;
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int nextKcid = 10000001;
	private HttpServer server;
	private ExecutorService pool;

	private static class Account {
		String kcid, password, phone, inviter, created, code, newPhone;
		BigDecimal balance = BigDecimal.ZERO;
		boolean display;
		final List<String[]> calls = new ArrayList<>();
		final List<String> packages = new ArrayList<>();
	}

	private static class Fail extends Exception {
		final int code;
		Fail(int code, String reason) { super(reason); this.code = code; }
	}

	public AccountServer(File folder) { this.folder = folder; }

	public synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newFixedThreadPool(8);
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		pool.shutdownNow();
		server = null;
	}

	public static void main(String[] args) throws IOException {
		AccountServer s = new AccountServer(new File(args.length > 1 ? args[1] : "."));
		int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("AccountServer listening on 127.0.0.1:" + port);
	}

	/** Whether the charge was paid; false here, only a test subclass may say true. */
	protected boolean paid(String kcid, Map<String, String> params) { return false; }

	/** Sends an SMS: prints it; tests may override it to read codes and passwords. */
	protected void sms(String phone, String text) { System.out.println("SMS to " + phone + ": " + text); }

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = params(ex);
			String name = String.valueOf(ex.getRequestURI().getPath()).replaceFirst("^/", "");
			if ("get_mobile_local".equals(p.get("ac"))) send(ex, 200, "(" + location(p.get("mobile")) + ")");
			else if (name.startsWith("files/")) file(ex, name.substring(6));
			else send(ex, 200, answer(name, p, ex.getRequestHeaders().getFirst("Host")));
		} catch (IOException | RuntimeException e) {
			if (ex.getResponseCode() == -1) send(ex, 500, obj("result", 500, "reason", String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private String answer(String name, Map<String, String> p, String host) {
		String body;
		try {
			body = action(name, p, host);
		} catch (Fail f) {
			body = obj("result", f.code, "reason", f.getMessage());
		}
		// the client strips one byte on each side of these two answers
		if (name.equals("mobile/search_package")) return "(" + body + ")";
		return name.equals("mobile/check_upgrade") ? "\n" + body + "\n" : body;
	}

	private synchronized String action(String name, Map<String, String> p, String host) throws Fail {
		Account a;
		String v;
		List<String> list = new ArrayList<>();
		switch (name) {
		case "mobile/Has_Register":
			v = need(p, "number");
			sign(p, v);
			return ok("registered", byPhone(v) == null ? 0 : 1);
		case "mobile/register":
			v = need(p, "phone");
			sign(p, v);
			if (byPhone(v) != null) throw new Fail(5, "号码已注册");
			a = create(v, p.get("invite"));
			return ok("kcid", a.kcid, "password", a.password);
		case "mobile/reg":
			v = need(p, "phone");
			sign(p, p.get("sn") + v);
			a = byPhone(v);
			if (a == null) a = create(v, p.get("invite"));
			return ok("kcid", a.kcid, "password", a.password);
		case "mobile/login":
			a = account(p, "account", true, null);
			return ok("kcid", a.kcid, "phone", a.phone, "balance", a.balance);
		case "mobile/find_password":
			v = need(p, "phone");
			sign(p, v);
			a = byPhone(v);
			if (a == null) throw new Fail(3, "号码未注册");
			sms(a.phone, "您的账号是" + a.kcid + "，密码是" + a.password);
			return ok("reason", "密码已通过短信发送到" + a.phone);
		case "mobile/change_password":
			a = account(p, "uid", false, null);
			if (!a.password.equals(rc4(need(p, "oldpwd")))) throw new Fail(4, "原密码错误");
			v = rc4(need(p, "newpwd"));
			if (v.isEmpty()) throw new Fail(1, "新密码不能为空");
			a.password = v;
			return ok("reason", "密码修改成功");
		case "mobile/call":
			a = account(p, "kcid", true, null);
			v = need(p, "called_number");
			a.calls.add(0, new String[] { v, LocalDateTime.now().format(TIME) });
			return ok("reason", "回拨成功，请注意接听，正在为您接通" + v);
		case "mobile/list_call_records":
			return records(account(p, "uid", false, null), p);
		case "mobile/search_balance":
			a = account(p, "kcid", true, null);
			return ok("kcid", a.kcid, "balance", a.balance);
		case "mobile/search_package":
			return ok("packagelist", account(p, "kcid", true, null).packages);
		case "mobile/charge":
			return charge(account(p, "kcid", false, null), p);
		case "mobile/change_phone":
			a = account(p, "kcid", true, null);
			v = need(p, "new_phone");
			if (byPhone(v) != null) throw new Fail(5, "号码已注册");
			a.code = String.format("%06d", random.nextInt(1000000));
			a.newPhone = v;
			sms(v, "您的验证码是" + a.code);
			return ok("reason", "验证码已发送到" + v);
		case "mobile/bind_new_phone":
			a = account(p, "kcid", true, null);
			if (a.code == null || !a.code.equals(p.get("code"))) throw new Fail(7, "验证码错误");
			a.phone = a.newPhone;
			a.code = a.newPhone = null;
			return ok("phone", a.phone, "reason", "绑定成功");
		case "sysmsg/":
			a = accounts.get(need(p, "kcid"));
			if (a == null) throw new Fail(3, "账号不存在");
			v = "欢迎使用，您的账号是" + a.kcid + "，当前余额" + a.balance + "元";
			list.add(obj("title", "欢迎", "content", v, "time", a.created));
			return ok("list", list);
		case "mobile/openService":
			v = need(p, "operate");
			a = account(p, "uid", true, p.get("uid") + p.get("pwd") + v);
			if (!v.equals("open") && !v.equals("close")) throw new Fail(8, "未知操作");
			a.display = v.equals("open");
			return ok("operate", v, "display", a.display ? 1 : 0);
		case "mobile/check_upgrade":
			account(p, "kcid", true, null);
			list = files(".apk");
			return ok("version", VERSION, "upgrade", older(p.get("v"), VERSION) ? 1 : 0,
					"url", list.isEmpty() ? null : url(host, list.get(0)));
		case "mobile/getAds":
			if (!GUEST.equals(p.get("account"))) account(p, "account", true, null);
			else pwd(p, sign(p, GUEST));
			for (String file : files(".png", ".jpg")) {
				list.add(obj("page", p.get("page"), "action", file.substring(0, file.lastIndexOf('.')),
						"downUrl", url(host, file)));
			}
			return ok("showSeq", list.size(), "list", list);
		case "mobile/Invite_Num":
			a = account(p, "account", true, null);
			for (Account b : accounts.values()) {
				if (a.kcid.equals(b.inviter)) list.add(obj("phone", b.phone));
			}
			return ok("invite", list);
		default:
			throw new Fail(404, "unknown action");
		}
	}

	/** The one check of sign, account and password; signText null means the sign is md5(id + KEY). */
	private Account account(Map<String, String> p, String idKey, boolean checkPwd, String signText) throws Fail {
		String id = need(p, idKey);
		sign(p, signText == null ? id : signText);
		Account a = accounts.get(id);
		if (a == null) throw new Fail(3, "账号不存在");
		if (checkPwd) pwd(p, a.password);
		return a;
	}

	private static String sign(Map<String, String> p, String text) throws Fail {
		if (!md5(text + KEY).equalsIgnoreCase(p.get("sign"))) throw new Fail(2, "签名错误");
		return text;
	}

	private static void pwd(Map<String, String> p, String password) throws Fail {
		if (!md5(password).equalsIgnoreCase(p.get("pwd"))) throw new Fail(4, "密码错误");
	}

	private static String need(Map<String, String> p, String key) throws Fail {
		String v = p.get(key);
		if (v == null || v.isEmpty()) throw new Fail(1, "缺少参数 " + key);
		return v;
	}

	private Account create(String phone, String invite) {
		Account a = new Account();
		a.kcid = String.valueOf(nextKcid++);
		a.password = String.format("%06d", random.nextInt(1000000));
		a.phone = phone;
		a.inviter = invite != null && accounts.containsKey(invite) ? invite : null;
		a.created = LocalDateTime.now().format(TIME);
		accounts.put(a.kcid, a);
		return a;
	}

	private Account byPhone(String phone) {
		return accounts.values().stream().filter(a -> phone.equals(a.phone)).findFirst().orElse(null);
	}

	private static String records(Account a, Map<String, String> p) throws Fail {
		LocalDate from, to;
		try {
			from = LocalDate.parse(need(p, "startdate"));
			to = LocalDate.parse(need(p, "enddate"));
		} catch (DateTimeParseException e) {
			throw new Fail(1, "日期格式错误");
		}
		int page = number(p, "page", 1), size = number(p, "pagenums", 9);
		List<String> hits = new ArrayList<>();
		for (String[] call : a.calls) {
			LocalDate day = LocalDate.parse(call[1].substring(0, 10));
			if (!day.isBefore(from) && !day.isAfter(to)) hits.add(obj("called", call[0], "time", call[1]));
		}
		int start = (int) Math.min((long) (page - 1) * size, hits.size());
		int end = (int) Math.min((long) start + size, hits.size());
		return ok("total", hits.size(), "records", hits.subList(start, end));
	}

	private static int number(Map<String, String> p, String key, int def) throws Fail {
		String v = p.get(key);
		int n = v == null || v.isEmpty() ? def : v.matches("\\d{1,9}") ? Integer.parseInt(v) : 0;
		if (n < 1) throw new Fail(1, "参数错误 " + key);
		return n;
	}

	private String charge(Account a, Map<String, String> p) throws Fail {
		if (!paid(a.kcid, p)) throw new Fail(6, "未支付");
		if (!need(p, "money").matches("\\d{1,9}(\\.\\d{1,2})?")) throw new Fail(1, "金额错误");
		BigDecimal money = new BigDecimal(p.get("money"));
		a.balance = a.balance.add(money);
		String goods = p.get("goodsId");
		if (goods != null && !goods.isEmpty())
			a.packages.add(obj("goodsId", goods, "money", money, "time", LocalDateTime.now().format(TIME)));
		return ok("balance", a.balance, "reason", "充值成功");
	}

	private static boolean older(String v, String latest) {
		String[] a = v == null ? new String[0] : v.split("\\."), b = latest.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = part(a, i), y = part(b, i);
			if (x != y) return x < y;
		}
		return false;
	}

	private static int part(String[] parts, int i) {
		String d = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
		return d.isEmpty() || d.length() > 9 ? 0 : Integer.parseInt(d);
	}

	private static String location(String mobile) {
		String d = mobile == null ? "" : mobile.replaceAll("\\D", "");
		if (d.length() > 11 && d.startsWith("86")) d = d.substring(2);
		for (String[] l : LOCATIONS) {
			if (d.startsWith(l[0])) return obj("city", l[1], "AreaCode", l[2], "corp", l[3]);
		}
		return obj("city", null);
	}

	private List<String> files(String... endings) {
		String[] names = folder.list();
		return Stream.of(names == null ? new String[0] : names).filter(n -> !n.startsWith(".")
				&& Stream.of(endings).anyMatch(n.toLowerCase()::endsWith) && new File(folder, n).isFile())
				.sorted().collect(Collectors.toList());
	}

	private String url(String host, String file) {
		String h = host != null ? host : "127.0.0.1:" + server.getAddress().getPort();
		return "http://" + h + "/files/" + URLEncoder.encode(file, UTF_8).replace("+", "%20");
	}

	private void file(HttpExchange ex, String name) throws IOException {
		File f = new File(folder, name);
		if (name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\") || !f.isFile()) {
			send(ex, 404, obj("result", 404, "reason", "file not found"));
			return;
		}
		long length = f.length(), from = 0;
		Matcher m = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")).trim());
		boolean partial = m.matches();
		if (partial) {
			from = Long.parseLong(m.group(1));
			if (from >= length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
		}
		String type = URLConnection.guessContentTypeFromName(name);
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(partial ? 206 : 200, length - from == 0 ? -1 : length - from);
		try (InputStream in = new FileInputStream(f)) {
			in.skipNBytes(from);
			in.transferTo(ex.getResponseBody());
		}
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) parse(new String(ex.getRequestBody().readAllBytes(), ISO_8859_1), p);
		return p;
	}

	private static void parse(String s, Map<String, String> p) {
		for (String kv : s == null ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
			else if (!kv.isEmpty()) p.put(decode(kv), "");
		}
	}

	/** Lenient: decodes valid %XX and keeps the rest, '+' too; chars below 0x100 are raw bytes (Latin-1). */
	private static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0, c; i < s.length(); i += Character.charCount(c)) {
			c = s.codePointAt(i);
			int hi = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
			int lo = i + 2 < s.length() ? Character.digit(s.charAt(i + 2), 16) : -1;
			if (c == '%' && hi >= 0 && lo >= 0) {
				out.write(hi * 16 + lo);
				i += 2;
			} else {
				out.writeBytes(c < 0x100 ? new byte[] { (byte) c } : Character.toString(c).getBytes(UTF_8));
			}
		}
		return out.toString(UTF_8);
	}

	private static String rc4(String hex) throws Fail {
		try {
			Cipher c = Cipher.getInstance("ARCFOUR");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(UTF_8), "ARCFOUR"));
			return new String(c.doFinal(HexFormat.of().parseHex(hex)), UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new Fail(1, "密文格式错误");
		}
	}

	static String md5(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String ok(Object... kv) {
		return "{\"result\":0" + (kv.length == 0 ? "}" : "," + obj(kv).substring(1));
	}

	/** A JSON object from key/value pairs; a List value holds JSON texts made by obj. */
	private static String obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append(quote((String) kv[i])).append(':');
			Object v = kv[i + 1];
			if (v == null || v instanceof Number) sb.append(v);
			else if (v instanceof List<?> l) sb.append(l.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]")));
			else sb.append(quote(v.toString()));
		}
		return sb.append('}').toString();
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}
}
