// Stand-in for the app's memory server ("api.php", see net/API.java): users, lemmas, memories,
// likes, feed, private messages and pictures, kept in memory. JDK only.
// Start: java stubs/server/MemoryServer.java [port]   (from the repo root; port 80 by default)
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MemoryServer {
	// categories 1-7: zuji, meishi, renwu, xinqing, shiwu, shijian, jiti
	static final String[] CAT = { "\u8db3\u8ff9", "\u7f8e\u98df", "\u4eba\u7269", "\u5fc3\u60c5",
			"\u4e8b\u7269", "\u4e8b\u4ef6", "\u96c6\u4f53" };
	static final String[] COLOR = { "#43A047", "#FB8C00", "#1E88E5", "#D81B60", "#8E24AA", "#E53935", "#00897B" };
	static final String[] IMG = { "zuji.png", "meishi.png", "renwu.png", "xinqing.png", "shiwu.png", "shijian.png", "jiti.png" };
	// the default avatar Regi2Activity names (its size suffix cut off)
	static final String AVATAR = "group1/M00/00/0A/wKh6AVUw0VSARfq0AAAZTtR2Rys318.img";

	static class User { int id; String phone, code, nick, avatar, anon = "0", zone = "1", token; }
	static class Lemma { int id, cat; String name; }
	static class Mem { int id, lemma, user; String content, coord, shared, show, ctime; List<String> imgs = new ArrayList<>(); List<Object[]> quoters = new ArrayList<>(); }
	static class Msg { int from, to; String content, time; boolean read; }

	static final List<User> users = new ArrayList<>();
	static final List<Lemma> lemmas = new ArrayList<>();
	static final List<Mem> mems = new ArrayList<>();
	static final List<Msg> msgs = new ArrayList<>();
	static final Set<String> drops = new HashSet<>();
	static final Map<String, byte[]> pics = new HashMap<>();
	static int uploads;
	static ServerSocket server;
	static Thread acceptor;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		Thread.currentThread().join();
	}

	/** Starts the server once; later calls return at once while it runs. */
	public static synchronized void start(int port) throws IOException {
		if (server != null) return;
		if (pics.isEmpty()) {
			for (String n : IMG) pics.put(n, Files.readAllBytes(Path.of("stubs/server", n)));
			pics.put(AVATAR, Files.readAllBytes(Path.of("stubs/server/avatar.png")));
		}
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		server = ss;
		acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket s = ss.accept();
					if (ss.isClosed()) {
						s.close();
						break;
					}
					new Thread(() -> serve(s)).start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Stops it (the data stay) and returns once the port is closed; start() runs it again. */
	public static synchronized void stop() throws IOException, InterruptedException {
		if (server == null) return;
		server.close();
		acceptor.join();
		server = null;
	}

	static void serve(Socket s) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String line = readLine(in);
			if (line == null) return;
			Map<String, String> head = new HashMap<>();
			for (String l; (l = readLine(in)) != null && !l.isEmpty();) {
				int c = l.indexOf(':');
				if (c > 0) head.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
			}
			byte[] body = new byte[0];
			if (head.containsKey("content-length")) {
				body = in.readNBytes(Integer.parseInt(head.get("content-length")));
			} else if ("chunked".equalsIgnoreCase(head.get("transfer-encoding"))) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) b.write(in.readNBytes(n));
				while (!readLine(in).isEmpty());
				body = b.toByteArray();
			}
			// method before the first space, version after the last, the target between
			String method = line.substring(0, line.indexOf(' '));
			String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
			if (target.matches("(?i)https?://.*")) {
				int p = target.indexOf('/', target.indexOf("//") + 2);
				target = p < 0 ? "/" : target.substring(p);
			}
			int q = target.indexOf('?');
			Map<String, String> par = new HashMap<>();
			if (q >= 0) parse(target.substring(q + 1), par);
			String ct = head.getOrDefault("content-type", "");
			if (ct.contains("x-www-form-urlencoded")) parse(new String(body, StandardCharsets.UTF_8), par);
			Object ans;
			synchronized (MemoryServer.class) {
				ans = handle(method, dec(q >= 0 ? target.substring(0, q) : target), par, body);
			}
			byte[] out = ans == null ? "{\"result\":false}".getBytes() : ans instanceof byte[] ? (byte[]) ans : json(ans).getBytes();
			OutputStream os = s.getOutputStream();
			os.write(("HTTP/1.1 " + (ans == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: "
					+ (ans instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8")
					+ "\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes());
			os.write(out);
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') b.write(c);
		if (c == -1 && b.size() == 0) return null;
		String s = new String(b.toByteArray(), StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	static void parse(String s, Map<String, String> par) {
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) par.put(dec(kv.substring(0, e)), dec(kv.substring(e + 1)));
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static Object handle(String method, String path, Map<String, String> p, byte[] body) {
		String[] seg = path.substring(1).split("/");
		User me = byToken(p.get("token"));
		String n = seg.length > 1 ? seg[1] : null;
		switch (seg[0]) {
		case "get_category": {
			List<Object> r = new ArrayList<>();
			for (int i = 0; i < 7; i++) r.add(cat(i));
			return r;
		}
		case "user_register": {
			if (p.get("user_name") == null || p.get("phone") == null || p.get("avatar_url") == null
					|| p.get("code") == null || byPhone(p.get("phone")) != null) return obj("result", false);
			User u = new User();
			u.id = users.size() + 1;
			u.phone = p.get("phone");
			u.code = p.get("code");
			u.nick = p.get("user_name");
			u.avatar = p.get("avatar_url");
			u.token = UUID.randomUUID().toString().replace("-", "");
			users.add(u);
			return login(u);
		}
		case "check_phone":
			return obj("result", byPhone(p.get("phone")) != null);
		case "login": {
			User u = byPhone(p.get("phone"));
			return u != null && u.code.equals(p.get("code")) ? login(u) : obj("result", false);
		}
		case "set_pwd": {
			User u = byPhone(p.get("phone"));
			if (u == null || p.get("code") == null) return obj("result", false);
			u.code = p.get("code");
			return obj("result", true);
		}
		case "set_user_info": {
			User u = byId(p.get("user_id"));
			if (u == null) return obj("result", false);
			u.nick = p.getOrDefault("nickname", u.nick);
			u.avatar = p.getOrDefault("avatar_url", u.avatar);
			u.anon = p.getOrDefault("anonymous", u.anon);
			u.zone = p.getOrDefault("zone_public", u.zone);
			return obj("result", "true");
		}
		case "upload_image": {
			if (body.length == 0) return obj("result", false);
			String name = "up" + ++uploads + ".img";
			pics.put(name, body);
			return obj("result", "true", "image", name);
		}
		case "file":
			return pics.get(path.substring(6).replaceFirst("_\\d+\\*\\d+$", ""));
		case "get_default_img": {
			List<Object> r = new ArrayList<>();
			for (Mem m : memsOf(lemma(p.get("lemma_id")))) for (String i : m.imgs) if (!r.contains(i)) r.add(i);
			return r;
		}
		case "lemma": {
			if (n == null) {
				int c = catIndex(p.get("category"));
				String name = p.get("lemma");
				if (me == null || c < 0 || name == null || name.isEmpty()) return obj("result", false);
				Lemma l = null;
				for (Lemma x : lemmas) if (x.name.equals(name) && x.cat == c) l = x;
				if (l == null) {
					l = new Lemma();
					l.id = lemmas.size() + 1;
					l.name = name;
					l.cat = c;
					lemmas.add(l);
				}
				if (p.containsKey("content")) newMem(l, me, p);
				return obj("result", "true", "lemma_id", l.id, "lemma", l.name, "category", CAT[l.cat]);
			}
			if (!n.equals("recommend") && !n.equals("try")) return null;
			List<Object> r = new ArrayList<>();
			Lemma of = lemma(p.get("lemma"));
			for (Lemma l : byNewest(lemmas)) {
				if (n.equals("recommend") ? of != null && l.cat == of.cat && l != of
						: p.get("lemma") != null && l.name.contains(p.get("lemma"))) r.add(lemmaObj(l));
			}
			return r;
		}
		case "create_mem_piece": {
			Lemma l = lemma(p.get("lemma_id"));
			if (me == null || l == null) return obj("result", false);
			newMem(l, me, p);
			return obj("result", "true");
		}
		case "memlist": {
			List<Object> r = new ArrayList<>();
			if ("lemma".equals(n)) {
				for (Mem m : memsOf(lemma(seg.length > 2 ? seg[2] : null)))
					r.add(obj("memory_id", m.id, "content", m.content, "quote_count", m.quoters.size(), "image", m.imgs.isEmpty() ? "" : m.imgs.get(0)));
				return page(r, p, "limit");
			}
			int c = seg.length > 2 ? catIndex(seg[2]) : -2;
			List<Lemma> ls = byNewest(lemmas);
			ls.removeIf(l -> c != -2 && l.cat != c);
			if ("square".equals(n)) {
				for (Lemma l : ls) r.add(lemmaObj(l));
				return page(r, p, "limit");
			}
			if (!"handpick".equals(n)) return null;
			ls.removeIf(l -> memsOf(l).isEmpty());
			ls.sort(Comparator.comparingInt(l -> -memsOf(l).size()));
			for (Lemma l : ls) r.add(obj("lemma_id", l.id, "lemma", l.name, "image", image(l), "memory_count", memsOf(l).size(), "type", CAT[l.cat]));
			return r;
		}
		case "memory": {
			if (n == null) {
				List<Object> r = new ArrayList<>();
				String c = p.getOrDefault("category", "");
				for (Mem m : newest(mems))
					if (p.get("user_id") != null && p.get("user_id").equals("" + m.user) && (c.isEmpty() || CAT[lem(m).cat].equals(c))) r.add(memObj(m, true));
				return r;
			}
			if (n.equals("typestat")) {
				List<Object[]> st = new ArrayList<>();
				for (int i = 0; i < 7; i++) {
					int k = 0;
					for (Mem m : mems) if (p.get("user_id") != null && p.get("user_id").equals("" + m.user) && lem(m).cat == i) k++;
					if (k > 0) st.add(new Object[] { k, cat(i) });
				}
				st.sort(Comparator.comparingInt(o -> -(Integer) o[0]));
				List<Object> r = new ArrayList<>();
				for (Object[] o : st) r.add(obj("count", o[0], "type", o[1]));
				return r;
			}
			Mem m = null;
			for (Mem x : mems) if (n.equals("" + x.id)) m = x;
			if (seg.length > 2 && seg[2].equals("quoters")) {
				List<Object> r = new ArrayList<>();
				for (int i = m == null ? -1 : m.quoters.size() - 1; i >= 0; i--) {
					User u = byId("" + m.quoters.get(i)[0]);
					Map<String, Object> uo = userObj(u);
					uo.put("is_anonymous", u.anon);
					r.add(obj("time", m.quoters.get(i)[1], "user", uo));
				}
				return r;
			}
			if (seg.length > 2 && seg[2].equals("quote")) {
				if (m == null || me == null) return obj("success", false);
				for (Object[] o : m.quoters) if ((Integer) o[0] == me.id) return obj("success", false);
				m.quoters.add(new Object[] { me.id, now() });
				return obj("success", "true");
			}
			if (method.equals("DELETE")) {
				if (m == null || me == null || m.user != me.id) return obj("success", false);
				mems.remove(m);
				return obj("success", "true");
			}
			return m == null ? obj("result", false) : memObj(m, false);
		}
		case "feed":
			if (n != null) {
				Lemma l = lemma(n);
				if (me == null || l == null) return obj("success", false);
				drops.add(me.id + ":" + l.id);
				return obj("success", "true");
			}
			return page(feed(me, p.getOrDefault("stamp", "9999"), true), p, "limit");
		case "feedcount":
			return me == null ? obj("result", false) : obj("count", feed(me, p.getOrDefault("stamp", ""), false).size());
		case "send_private_msg": {
			String to = p.get("receiver"), text = p.get("private_msg");
			if (me == null || to == null || (!to.equals("0") && byId(to) == null) || text == null || text.isEmpty()) return obj("result", false);
			Msg m = new Msg();
			m.from = me.id;
			m.to = Integer.parseInt(to);
			m.content = text;
			m.time = now();
			msgs.add(m);
			return obj("result", "true");
		}
		case "view_recv_msg":
		case "view_send_msg": {
			boolean recv = seg[0].equals("view_recv_msg");
			List<Object> r = new ArrayList<>();
			for (int i = msgs.size() - 1; me != null && i >= 0 && r.size() < num(p.get("count"), Integer.MAX_VALUE); i--) {
				Msg m = msgs.get(i);
				if ((recv ? m.to : m.from) != me.id || m.time.compareTo(p.getOrDefault("start_ts", "9999")) >= 0) continue;
				if (recv) m.read = true;
				r.add(obj("content", m.content, "send_time", m.time, recv ? "sender" : "receiver", userObj(byId("" + (recv ? m.from : m.to)))));
			}
			return r;
		}
		case "check_recv_pmsg": {
			List<Object> r = new ArrayList<>();
			int k = 0;
			for (Msg m : msgs) if (me != null && m.to == me.id && !m.read) k++;
			if (me != null) r.add(obj("cnt", k));
			return r;
		}
		}
		return null;
	}

	/** Memories of others on the lemmas user has memories on and kept, before (or after) stamp. */
	static List<Object> feed(User me, String stamp, boolean before) {
		List<Object> r = new ArrayList<>();
		for (Mem m : newest(mems)) {
			if (me == null || m.user == me.id || drops.contains(me.id + ":" + m.lemma)) continue;
			boolean mine = false;
			for (Mem x : mems) mine |= x.lemma == m.lemma && x.user == me.id;
			int c = m.ctime.compareTo(stamp);
			if (mine && (before ? c < 0 : c > 0)) r.add(memObj(m, false));
		}
		return r;
	}

	static void newMem(Lemma l, User u, Map<String, String> p) {
		Mem m = new Mem();
		m.id = mems.isEmpty() ? 1 : mems.get(mems.size() - 1).id + 1;
		m.lemma = l.id;
		m.user = u.id;
		m.content = p.getOrDefault("content", "");
		m.coord = p.getOrDefault("coordinate", "");
		m.shared = p.getOrDefault("shared", "0");
		m.show = p.getOrDefault("show_author", "1");
		m.ctime = now();
		for (String i : p.getOrDefault("image_url", "").split(";")) if (!i.isEmpty()) m.imgs.add(i);
		mems.add(m);
	}

	static Map<String, Object> login(User u) {
		return obj("result", true, "token", u.token, "user_id", u.id, "avatar_url", u.avatar, "nickname", u.nick,
				"memory_count", count(u), "zone_public", u.zone, "anonymous", u.anon);
	}

	static Map<String, Object> userObj(User u) {
		// user 0, no account: the app's staff, who get the reports
		if (u == null) return obj("user_id", 0, "nickname", "\u5ba2\u670d", "avatar_url", "", "memory_count", 0, "zone_public", "0");
		return obj("user_id", u.id, "nickname", u.nick, "avatar_url", u.avatar, "memory_count", count(u), "zone_public", u.zone);
	}

	static Map<String, Object> cat(int i) {
		return obj("category_id", i + 1, "category_name", CAT[i], "color", COLOR[i], "image", IMG[i]);
	}

	static Map<String, Object> lemmaObj(Lemma l) {
		return obj("lemma_id", l.id, "lemma", l.name, "image", image(l), "memory_count", memsOf(l).size(), "category", cat(l.cat));
	}

	static Map<String, Object> memObj(Mem m, boolean catObj) {
		Lemma l = lem(m);
		return obj("memory_id", m.id, "lemma_id", l.id, "lemma", l.name, "content", m.content, "coordinate", m.coord,
				"quote_count", m.quoters.size(), "show_author", m.show, "shared", m.shared, "create_time", m.ctime,
				"update_time", m.ctime, "images", m.imgs, "user", userObj(byId("" + m.user)), "category", catObj ? cat(l.cat) : CAT[l.cat]);
	}

	static String image(Lemma l) {
		for (Mem m : memsOf(l)) if (!m.imgs.isEmpty()) return m.imgs.get(0);
		return "";
	}

	static int count(User u) {
		int k = 0;
		for (Mem m : mems) if (m.user == u.id) k++;
		return k;
	}

	static List<Mem> newest(List<Mem> l) {
		List<Mem> r = new ArrayList<>(l);
		r.sort(Comparator.comparingInt(m -> -m.id));
		return r;
	}

	static List<Mem> memsOf(Lemma l) {
		List<Mem> r = newest(mems);
		r.removeIf(m -> l == null || m.lemma != l.id);
		return r;
	}

	/** Lemmas by their newest memory, those without any last. */
	static List<Lemma> byNewest(List<Lemma> l) {
		List<Lemma> r = new ArrayList<>(l);
		r.sort(Comparator.comparingInt((Lemma x) -> memsOf(x).isEmpty() ? 0 : -memsOf(x).get(0).id).thenComparingInt(x -> -x.id));
		return r;
	}

	static List<Object> page(List<Object> l, Map<String, String> p, String limit) {
		int from = Math.min(num(p.get("offset"), 0), l.size());
		return l.subList(from, Math.min(l.size(), from + num(p.get(limit), l.size())));
	}

	static Lemma lem(Mem m) {
		return lemma("" + m.lemma);
	}

	static Lemma lemma(String id) {
		for (Lemma l : lemmas) if (("" + l.id).equals(id)) return l;
		return null;
	}

	static int catIndex(String name) {
		for (int i = 0; i < 7; i++) if (CAT[i].equals(name)) return i;
		return -1;
	}

	static User byToken(String t) {
		for (User u : users) if (u.token.equals(t)) return u;
		return null;
	}

	static User byPhone(String phone) {
		for (User u : users) if (u.phone.equals(phone)) return u;
		return null;
	}

	static User byId(String id) {
		for (User u : users) if (("" + u.id).equals(id)) return u;
		return null;
	}

	static int num(String s, int d) {
		try {
			return Math.max(0, Integer.parseInt(s.trim()));
		} catch (Exception e) {
			return d;
		}
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** JSON text, ASCII only (other characters as \\uXXXX). */
	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof Collection) {
			for (Object x : (Collection<?>) o) b.append(b.length() == 0 ? "[" : ",").append(json(x));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		if (!(o instanceof String)) return String.valueOf(o);
		b.append('"');
		for (char c : ((String) o).toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}
}
