/*
 * Stand-in for the journal servers the app talks to, which cannot be had here: it plays
 * www.livejournal.com, www.dreamwidth.org, www.deadjournal.com and www.insanejournal.com (the
 * XML-RPC methods the app calls, at /interface/xmlrpc) and pics.livejournal.com (the photo
 * interface at /interface/simple). Users, passwords, friends, groups, moods, userpics and the
 * first entries come from stubs/data/journal.tsv; posts, comments and photos are kept in memory.
 * The app reaches it through the JVM settings http.proxyHost/http.proxyPort; the pictures it hands
 * out are on http://127.0.0.1:<port>/ addresses. Run: java journalserver.JournalServer [port]
 */
package journalserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

public class JournalServer {
	static final String PHOTO_HOST = "pics.livejournal.com";
	static final String PHOTO_SITE = "www.livejournal.com";
	static final long PHOTO_QUOTA = 10 * 1024 * 1024;

	static class Group {
		int id;
		String name;
		Set<String> members = new HashSet<String>();
	}

	static class User {
		String name, password;
		String type = "P";
		List<String> friends = new ArrayList<String>();
		List<Group> groups = new ArrayList<Group>();
		Map<String, String> userpics = new LinkedHashMap<String, String>(); // keyword -> url
		List<Entry> entries = new ArrayList<Entry>();
		int nextTalkId = 1;
		long photoBytes = 0;
	}

	static class Entry {
		int itemId, anum;
		String journal, poster, subject, event, security;
		int allowMask;
		long time;
		Map<String, String> props = new HashMap<String, String>();
		List<Comment> comments = new ArrayList<Comment>();

		int ditemId() {
			return itemId * 256 + anum;
		}
	}

	static class Comment {
		int talkId, anum;
		String poster, subject, body;
		long time;
		List<Comment> children = new ArrayList<Comment>();
	}

	static class Site {
		String host;
		Map<String, User> users = new LinkedHashMap<String, User>();
		Map<Integer, String> moods = new LinkedHashMap<Integer, String>();
		int nextItemId = 1;
	}

	private final Map<String, Site> sites = new HashMap<String, Site>();
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private final Set<String> challenges = new HashSet<String>();
	private final HttpServer http;
	private final String picBase;
	private int nextPicId = 1;

	public JournalServer(int port, File dataDir) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		picBase = "http://127.0.0.1:" + http.getAddress().getPort() + "/pic/";
		load(dataDir);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
	}

	/** Starts a server on the port (0 for any free one) with the data in stubs/data. */
	public static JournalServer start(int port) throws IOException {
		JournalServer server = new JournalServer(port, new File("stubs/data"));
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		JournalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println("Journal server on 127.0.0.1:" + server.getPort());
	}

	// Data file: one record a line, fields separated by tabs, the first field naming the record.
	private void load(File dataDir) throws IOException {
		Site site = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (String line : Files.readAllLines(new File(dataDir, "journal.tsv").toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\t");
			try {
				switch (f[0]) {
				case "site":
					site = new Site();
					site.host = f[1];
					sites.put(site.host, site);
					break;
				case "mood":
					site.moods.put(Integer.valueOf(f[1]), f[2]);
					break;
				case "user":
				case "community":
					User u = new User();
					u.name = f[1];
					u.password = f.length > 2 ? f[2] : null;
					u.type = f[0].equals("user") ? "P" : "C";
					site.users.put(u.name, u);
					break;
				case "friend":
					site.users.get(f[1]).friends.add(f[2]);
					break;
				case "group":
					Group g = new Group();
					g.id = Integer.parseInt(f[2]);
					g.name = f[3];
					for (int i = 4; i < f.length; i++) g.members.add(f[i]);
					site.users.get(f[1]).groups.add(g);
					break;
				case "userpic":
					String name = site.host + "_" + f[3];
					pictures.put(name, Files.readAllBytes(new File(dataDir, f[3]).toPath()));
					site.users.get(f[1]).userpics.put(f[2], picBase + name);
					break;
				case "entry":
					Entry e = newEntry(site, site.users.get(f[1]), f[2], df.parse(f[3]).getTime() / 1000);
					e.security = f[4];
					e.allowMask = Integer.parseInt(f[5]);
					e.subject = f[6];
					e.event = f[7];
					for (int i = 8; i + 1 < f.length; i += 2) e.props.put(f[i], f[i + 1]);
					break;
				case "comment":
					User journal = site.users.get(f[1]);
					addComment(journal, journal.entries.get(Integer.parseInt(f[2]) - 1), Integer.parseInt(f[3]), f[4],
							df.parse(f[5]).getTime() / 1000, f[6], f[7]);
					break;
				}
			} catch (Exception ex) {
				throw new IOException("Bad data line: " + line, ex);
			}
		}
	}

	/** Item ids are unique on the site, so that entries of different journals never share one. */
	private static Entry newEntry(Site site, User journal, String poster, long time) {
		Entry e = new Entry();
		e.itemId = site.nextItemId++;
		// The anum here is derived from the item id, (itemId * 37) % 256, so item 3 gets 111;
		// LiveJournal picks it at random from 0 to 255.
		e.anum = (e.itemId * 37) % 256;
		e.journal = journal.name;
		e.poster = poster;
		e.time = time;
		journal.entries.add(e);
		return e;
	}

	private static Entry findEntry(User journal, int itemId) {
		for (Entry e : journal.entries) {
			if (e.itemId == itemId) return e;
		}
		return null;
	}

	private static Comment addComment(User journal, Entry entry, int parentTalkId, String poster, long time,
			String subject, String body) throws XmlRpcException {
		Comment c = new Comment();
		c.talkId = journal.nextTalkId++;
		c.anum = (c.talkId * 13) % 256;
		c.poster = poster;
		c.time = time;
		c.subject = subject;
		c.body = body;
		List<Comment> siblings = entry.comments;
		if (parentTalkId > 0) {
			Comment parent = findComment(entry.comments, parentTalkId);
			if (parent == null) throw new XmlRpcException(208, "Invalid parent comment");
			siblings = parent.children;
		}
		siblings.add(c);
		return c;
	}

	private static Comment findComment(List<Comment> comments, int talkId) {
		for (Comment c : comments) {
			if (c.talkId == talkId) return c;
			Comment found = findComment(c.children, talkId);
			if (found != null) return found;
		}
		return null;
	}

	static String md5Hex(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private synchronized String newChallenge() {
		String c = "c0:" + UUID.randomUUID().toString().replace("-", "");
		challenges.add(c);
		return c;
	}

	/** True when the challenge was handed out and not used yet; it cannot be used again. */
	private synchronized boolean useChallenge(String challenge) {
		return challenge != null && challenges.remove(challenge);
	}

	// HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host != null) host = host.replaceAll(":\\d+$", "");
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/pic/") && pictures.containsKey(path.substring(5))) {
				send(ex, 200, "image/" + (path.endsWith(".png") ? "png" : "jpeg"), pictures.get(path.substring(5)));
			} else if (path.equals("/interface/xmlrpc") && sites.containsKey(host)) {
				send(ex, 200, "text/xml", xmlRpc(sites.get(host), body));
			} else if (path.equals("/interface/simple") && PHOTO_HOST.equals(host)) {
				send(ex, 200, "text/xml", photo(ex, body).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	// XML-RPC, parsed and written by Apache XML-RPC

	private byte[] xmlRpc(final Site site, final byte[] request) throws XmlRpcException {
		XmlRpcStreamServer server = new XmlRpcStreamServer() { };
		server.setHandlerMapping(method -> {
			if (!method.startsWith("LJ.XMLRPC.")) throw new XmlRpcNoSuchHandlerException(method);
			final String name = method.substring("LJ.XMLRPC.".length());
			return new XmlRpcHandler() {
				@SuppressWarnings("unchecked")
				public Object execute(XmlRpcRequest r) throws XmlRpcException {
					Map<String, Object> params = r.getParameterCount() > 0
							? (Map<String, Object>) r.getParameter(0) : new HashMap<String, Object>();
					synchronized (JournalServer.this) {
						return call(site, name, params);
					}
				}
			};
		});
		XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
		config.setEncoding("UTF-8");
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		server.execute(config, new ServerStreamConnection() {
			public InputStream newInputStream() {
				return new ByteArrayInputStream(request);
			}

			public OutputStream newOutputStream() {
				return out;
			}

			public void close() {
			}
		});
		return out.toByteArray();
	}

	private static String str(Map<String, Object> p, String key) {
		Object o = p.get(key);
		return o == null ? null : o.toString();
	}

	private static int num(Map<String, Object> p, String key, int dflt) {
		String s = str(p, key);
		return (s == null || s.isEmpty()) ? dflt : Integer.parseInt(s);
	}

	private static Object[] array(List<?> list) {
		return list.toArray(new Object[list.size()]);
	}

	private static Map<String, Object> struct(Object... keysAndValues) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] != null) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	/** Checks the challenge-response login of a request and returns its user. */
	private User auth(Site site, Map<String, Object> p) throws XmlRpcException {
		User u = site.users.get(str(p, "username"));
		if (u == null || u.password == null) throw new XmlRpcException(100, "Invalid username");
		String challenge = str(p, "auth_challenge");
		// Only auth_method challenge is accepted here; LiveJournal also accepts other methods,
		// such as clear with the plain password.
		if (!"challenge".equals(str(p, "auth_method")) || !useChallenge(challenge)) {
			throw new XmlRpcException(105, "Invalid challenge");
		}
		if (!md5Hex(challenge + md5Hex(u.password)).equals(str(p, "auth_response"))) {
			throw new XmlRpcException(101, "Invalid password");
		}
		return u;
	}

	private User journal(Site site, User user, Map<String, Object> p, String key) throws XmlRpcException {
		String name = str(p, key);
		if (name == null || name.isEmpty()) return user;
		User journal = site.users.get(name);
		if (journal == null) throw new XmlRpcException(206, "Invalid journal: " + name);
		return journal;
	}

	private Object call(Site site, String method, Map<String, Object> p) throws XmlRpcException {
		if (method.equals("getchallenge")) {
			// The reply carries only the challenge, which never expires here; LiveJournal's
			// getchallenge also sends auth_scheme, server_time and expire_time, and its challenges
			// stop working after that time.
			return struct("challenge", newChallenge());
		}
		User user = auth(site, p);
		switch (method) {
		case "login":
			return login(site, user, p);
		case "postevent":
			return postEvent(site, user, p);
		case "editevent":
			return editEvent(site, user, p);
		case "getevents":
			return getEvents(site, user, p);
		case "getcomments":
			return getComments(site, user, p);
		case "addcomment":
			return addComment(site, user, p);
		case "getfriendspage":
			return getFriendsPage(site, user, p, true);
		case "getreadpage":
			return getFriendsPage(site, user, p, false);
		case "gettrustgroups":
			return struct("trustgroups", groups(user));
		case "getusertags":
			return getUserTags(user);
		default:
			throw new XmlRpcNoSuchHandlerException("LJ.XMLRPC." + method);
		}
	}

	private static Object[] groups(User user) {
		List<Object> list = new ArrayList<Object>();
		for (Group g : user.groups) list.add(struct("id", g.id, "name", g.name));
		return array(list);
	}

	/**
	 * The login reply leaves out fields LiveJournal also sends, such as userid and fullname.
	 */
	private Object login(Site site, User user, Map<String, Object> p) {
		Map<String, Object> r = struct("friendgroups", groups(user));
		if (p.containsKey("getmoods")) {
			int last = num(p, "getmoods", 0);
			List<Object> moods = new ArrayList<Object>();
			for (Map.Entry<Integer, String> m : site.moods.entrySet()) {
				if (m.getKey() > last) moods.add(struct("id", m.getKey(), "name", m.getValue()));
			}
			r.put("moods", array(moods));
		}
		if (p.containsKey("getpickws")) r.put("pickws", array(new ArrayList<String>(user.userpics.keySet())));
		if (p.containsKey("getpickwurls")) r.put("pickwurls", array(new ArrayList<String>(user.userpics.values())));
		if (!user.userpics.isEmpty()) r.put("defaultpicurl", user.userpics.values().iterator().next());
		return r;
	}

	private static long eventTime(Map<String, Object> p) {
		Calendar c = Calendar.getInstance();
		if (p.containsKey("year")) {
			c.set(num(p, "year", 1970), num(p, "mon", 1) - 1, num(p, "day", 1), num(p, "hour", 0), num(p, "min", 0), 0);
		}
		return c.getTimeInMillis() / 1000;
	}

	@SuppressWarnings("unchecked")
	private static void setEvent(Entry e, Map<String, Object> p) {
		e.subject = str(p, "subject") == null ? "" : str(p, "subject");
		e.event = str(p, "event");
		e.security = str(p, "security") == null ? "public" : str(p, "security");
		e.allowMask = num(p, "allowmask", 0);
		e.time = eventTime(p);
		e.props.clear();
		if (p.get("props") instanceof Map) {
			for (Map.Entry<String, Object> prop : ((Map<String, Object>) p.get("props")).entrySet()) {
				e.props.put(prop.getKey(), String.valueOf(prop.getValue()));
			}
		}
	}

	private Object postEvent(Site site, User user, Map<String, Object> p) throws XmlRpcException {
		User journal = journal(site, user, p, "usejournal");
		if (journal != user && !journal.friends.contains(user.name)) {
			throw new XmlRpcException(300, "You cannot post to " + journal.name);
		}
		if (str(p, "event") == null || str(p, "event").isEmpty()) throw new XmlRpcException(200, "Missing event");
		Entry e = newEntry(site, journal, user.name, 0);
		setEvent(e, p);
		return struct("itemid", e.itemId, "anum", e.anum,
				"url", "http://" + site.host + "/" + journal.name + "/" + e.ditemId() + ".html");
	}

	private Object editEvent(Site site, User user, Map<String, Object> p) throws XmlRpcException {
		User journal = journal(site, user, p, "usejournal");
		Entry e = findEntry(journal, num(p, "itemid", 0));
		if (e == null || !e.poster.equals(user.name)) throw new XmlRpcException(203, "Invalid item");
		if (str(p, "event") == null || str(p, "event").isEmpty()) {
			journal.entries.remove(e);
			return struct("itemid", e.itemId);
		}
		setEvent(e, p);
		return struct("itemid", e.itemId, "anum", e.anum);
	}

	private static int replyCount(List<Comment> comments) {
		int n = comments.size();
		for (Comment c : comments) n += replyCount(c.children);
		return n;
	}

	private Object getEvents(Site site, User user, Map<String, Object> p) throws XmlRpcException {
		// Only selecttype lastn is served; LiveJournal also accepts others, such as one, day and
		// syncitems.
		if (!"lastn".equals(str(p, "selecttype"))) throw new XmlRpcException(200, "Unsupported selecttype");
		User journal = journal(site, user, p, "usejournal");
		List<Object> events = new ArrayList<Object>();
		List<Entry> entries = newestFirst(journal.entries);
		// howmany has no upper bound here, while LiveJournal caps lastn at 50 entries.
		for (Entry e : entries.subList(0, Math.min(entries.size(), num(p, "howmany", 20)))) {
			if (!canSee(site, user, e)) continue;
			events.add(struct("itemid", e.itemId, "anum", e.anum, "subject", e.subject, "event", e.event,
					"event_timestamp", (int) e.time, "security", e.security,
					"allowmask", e.security.equals("usemask") ? e.allowMask : null,
					// like the sites, an entry without props has no props field
					"reply_count", replyCount(e.comments), "props", e.props.isEmpty() ? null : typedProps(e.props)));
		}
		return struct("events", array(events));
	}

	/** Like the sites, numeric text goes out as an int (the app reads current_moodid so). */
	private static Map<String, Object> typedProps(Map<String, String> props) {
		Map<String, Object> typed = new HashMap<String, Object>();
		for (Map.Entry<String, String> p : props.entrySet()) {
			typed.put(p.getKey(), p.getValue().matches("-?\\d{1,9}") ? (Object) Integer.valueOf(p.getValue()) : p.getValue());
		}
		return typed;
	}

	private static List<Entry> newestFirst(List<Entry> entries) {
		List<Entry> list = new ArrayList<Entry>(entries);
		list.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Integer.compare(b.itemId, a.itemId));
		return list;
	}

	/** Public entries for all; private for the poster; usemask for the journal's friends in its mask. */
	private static boolean canSee(Site site, User viewer, Entry e) {
		if (e.poster.equals(viewer.name) || e.journal.equals(viewer.name) || e.security.equals("public")) return true;
		if (!e.security.equals("usemask")) return false;
		User owner = site.users.get(e.journal);
		if (!owner.friends.contains(viewer.name)) return false;
		if ((e.allowMask & 1) != 0) return true;
		for (Group g : owner.groups) {
			if ((e.allowMask & (1 << g.id)) != 0 && g.members.contains(viewer.name)) return true;
		}
		return false;
	}

	private Entry entryFor(Site site, User user, Map<String, Object> p) throws XmlRpcException {
		User journal = journal(site, user, p, "journal");
		int ditemId = num(p, "ditemid", 0);
		Entry e = findEntry(journal, ditemId / 256);
		if (e == null || e.anum != ditemId % 256 || !canSee(site, user, e)) {
			throw new XmlRpcException(203, "Invalid item");
		}
		return e;
	}

	private Object[] commentTree(Site site, List<Comment> comments, int level) {
		List<Object> list = new ArrayList<Object>();
		for (Comment c : comments) {
			list.add(struct("posterid", new ArrayList<String>(site.users.keySet()).indexOf(c.poster) + 1,
					"postername", c.poster, "subject", c.subject, "body", c.body, "level", level,
					"dtalkid", c.talkId * 256 + c.anum, "datepostunix", (int) c.time,
					"children", commentTree(site, c.children, level + 1)));
		}
		return array(list);
	}

	private Object getComments(Site site, User user, Map<String, Object> p) throws XmlRpcException {
		Entry e = entryFor(site, user, p);
		// Every thread comes back as one page; LiveJournal splits long comment threads into pages.
		return struct("comments", commentTree(site, e.comments, 1), "page", 1, "pages", 1);
	}

	private Object addComment(Site site, User user, Map<String, Object> p) throws XmlRpcException {
		Entry e = entryFor(site, user, p);
		if (str(p, "body") == null || str(p, "body").isEmpty()) throw new XmlRpcException(200, "Missing body");
		addComment(site.users.get(e.journal), e, num(p, "parenttalkid", 0), user.name,
				System.currentTimeMillis() / 1000, str(p, "subject") == null ? "" : str(p, "subject"), str(p, "body"));
		return struct("status", "OK");
	}

	private Object getFriendsPage(Site site, User user, Map<String, Object> p, boolean useGroups) {
		int groupMask = useGroups ? num(p, "groupmask", 0) : 0;
		List<Entry> all = new ArrayList<Entry>();
		for (String friend : user.friends) {
			if (groupMask != 0 && !inGroups(user, friend, groupMask)) continue;
			User journal = site.users.get(friend);
			for (Entry e : journal.entries) {
				if (canSee(site, user, e)) all.add(e);
			}
		}
		all = newestFirst(all);
		int skip = Math.min(num(p, "skip", 0), all.size());
		List<Object> entries = new ArrayList<Object>();
		for (Entry e : all.subList(skip, Math.min(all.size(), skip + num(p, "itemshow", 100)))) {
			User poster = site.users.get(e.poster);
			String pic = poster.userpics.containsKey(e.props.get("picture_keyword"))
					? poster.userpics.get(e.props.get("picture_keyword"))
					: (poster.userpics.isEmpty() ? null : poster.userpics.values().iterator().next());
			Map<String, Object> props = new HashMap<String, Object>();
			for (String key : new String[] { "current_location", "taglist" }) {
				if (e.props.containsKey(key)) props.put(key, e.props.get(key));
			}
			entries.add(struct("journalname", e.journal, "journaltype", site.users.get(e.journal).type,
					"postername", e.poster, "ditemid", e.ditemId(), "logtime", (int) e.time,
					"subject_raw", e.subject, "event_raw", e.event, "reply_count", replyCount(e.comments),
					"poster_userpic_url", pic, "props", props));
		}
		return struct("entries", array(entries));
	}

	private static boolean inGroups(User user, String friend, int groupMask) {
		for (Group g : user.groups) {
			if ((groupMask & (1 << g.id)) != 0 && g.members.contains(friend)) return true;
		}
		return false;
	}

	private Object getUserTags(User user) {
		Set<String> uses = new LinkedHashSet<String>();
		for (Entry e : user.entries) {
			String taglist = e.props.get("taglist");
			if (taglist == null || taglist.trim().isEmpty()) continue;
			uses.addAll(Arrays.asList(taglist.trim().split("\\s*,\\s*")));
		}
		List<Object> tags = new ArrayList<Object>();
		for (String tag : uses) tags.add(struct("name", tag));
		return struct("tags", array(tags));
	}

	// Photo interface: the mode in X-FB-Mode, answers in the FBResponse XML the app reads

	private synchronized String photo(HttpExchange ex, byte[] body) throws IOException {
		String mode = ex.getRequestHeaders().getFirst("X-FB-Mode");
		if ("GetChallenge".equals(mode)) {
			return fb("<GetChallengeResponse><Challenge>" + newChallenge() + "</Challenge></GetChallengeResponse>");
		}
		String tag = "Login".equals(mode) ? "LoginResponse" : "UploadPic".equals(mode) ? "UploadPicResponse" : null;
		if (tag == null) return fb("<Error>Unknown mode</Error>");
		User user = sites.get(PHOTO_SITE).users.get(ex.getRequestHeaders().getFirst("X-FB-User"));
		String[] auth = String.valueOf(ex.getRequestHeaders().getFirst("X-FB-Auth")).split(":");
		if (user == null || user.password == null) return fb("<" + tag + "><Error>Invalid user</Error></" + tag + ">");
		if (auth.length != 4 || !"crp".equals(auth[0]) || !useChallenge(auth[1] + ":" + auth[2])
				|| !md5Hex(auth[1] + ":" + auth[2] + md5Hex(user.password)).equals(auth[3])) {
			return fb("<" + tag + "><Error>Invalid password</Error></" + tag + ">");
		}
		if (tag.equals("LoginResponse")) {
			return fb("<LoginResponse><Quota><Total>" + PHOTO_QUOTA + "</Total><Used>" + user.photoBytes
					+ "</Used><Remaining>" + (PHOTO_QUOTA - user.photoBytes) + "</Remaining></Quota></LoginResponse>");
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
		if (image == null) return fb("<UploadPicResponse><Error>Not a picture</Error></UploadPicResponse>");
		if (user.photoBytes + body.length > PHOTO_QUOTA) {
			return fb("<UploadPicResponse><Error>Quota exceeded</Error></UploadPicResponse>");
		}
		int id = nextPicId++;
		user.photoBytes += body.length;
		String name = user.name + "_" + id;
		pictures.put(name + "_original", body);
		pictures.put(name + "_900", scaled(image, 900));
		return fb("<UploadPicResponse><PicID>" + id + "</PicID><Width>" + image.getWidth() + "</Width><Height>"
				+ image.getHeight() + "</Height><URL>" + picBase + name + "_original</URL><Bytes>" + body.length
				+ "</Bytes></UploadPicResponse>");
	}

	private static String fb(String inner) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FBResponse>" + inner + "</FBResponse>";
	}

	/** The picture as PNG, shrunk to fit in size x size when it is larger. */
	private static byte[] scaled(BufferedImage image, int size) throws IOException {
		double f = Math.min(1.0, (double) size / Math.max(image.getWidth(), image.getHeight()));
		int w = Math.max(1, (int) (image.getWidth() * f)), h = Math.max(1, (int) (image.getHeight() * f));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "png", bytes);
		return bytes.toByteArray();
	}
}
