/*
 * Stand-in for the map server that the client talks to; this file reads a request body, keeps the
 * sessions, answers sessions (RQSE), resources (RQRS) and subscriptions (RQPV), and hands searches,
 * routes and map tiles to their own classes.
 *
 * Request body: "$$RQMR#" transport header (version, language, country, account, ..., session flag,
 * session id), an optional "$$RQAP#1#2#", then one command block "$$RQxx#...". Reply body: a
 * "$$RSMR#1#<account>#0#0#" header and the command's block "$$RSxx#...", or only
 * "$$RSMR#0#<message>#<code>#<subcode>#" for an error (116/2: the session id is not one this
 * server opened, and the client logs in again).
 */
package mapserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class Protocol {

	/** The parts of a request body that every command needs. */
	static final class Request {
		String lang = "", country = "", account = "", tag = "", block = "", host = "";
		boolean inSession;
		int sessionId = -1;
	}

	/** One opened session with what later requests refer back to: result lists and routes by id. */
	static final class Session {
		final int id;
		final String account;
		String lang;
		String lastSearch = "";
		private int nextId = 1;
		final Map<Integer, Object> results = Collections.synchronizedMap(new LinkedHashMap<Integer, Object>() {
			protected boolean removeEldestEntry(Map.Entry<Integer, Object> eldest) {
				return size() > 32;
			}
		});

		Session(int id, String account, String lang) {
			this.id = id;
			this.account = account;
			this.lang = lang;
		}

		synchronized int keep(Object result) {
			int id = nextId++;
			results.put(id, result);
			return id;
		}
	}

	final MapServer server;
	final MapData data;
	private final Searches searches;
	private final Routes routes;
	private final Tiles tiles;
	private final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
	private final AtomicInteger nextSession = new AtomicInteger(1000);
	private final AtomicInteger nextAccount = new AtomicInteger(5000);

	Protocol(MapServer server, MapData data) {
		this.server = server;
		this.data = data;
		searches = new Searches(data);
		routes = new Routes(data);
		tiles = new Tiles(data);
	}

	/** True while the session with this id is open (opened by RQSE and not yet closed). */
	boolean isOpen(int id) {
		return sessions.containsKey(id);
	}

	static Request parse(String body, String host) {
		Request r = new Request();
		r.host = host;
		String[] parts = body.split("\\$\\$");
		for (String part : parts) {
			if (part.length() < 4) {
				continue;
			}
			String tag = part.substring(0, 4);
			String rest = part.length() > 5 ? part.substring(5) : "";
			if (tag.equals("RQMR")) {
				Fields f = new Fields(rest);
				f.skip(2);
				r.lang = f.next();
				r.country = f.next();
				r.account = f.next();
				f.skip(4 + 2 + 1);
				r.inSession = f.next().equals("1");
				r.sessionId = r.inSession ? f.nextInt(-1) : -1;
			} else if (!tag.equals("RQAP") && r.tag.length() == 0) {
				r.tag = tag;
				r.block = rest;
			}
		}
		return r;
	}

	byte[] answer(String body, String host) {
		Request r = parse(body, host);
		server.lastRequests.put(r.tag, body);
		if (r.tag.equals("RQSE")) {
			return session(r);
		}
		Session s = r.inSession ? sessions.get(r.sessionId) : null;
		if (s == null) {
			return error(r.lang, "session", 116, 2);
		}
		if (r.lang.length() > 0) {
			s.lang = r.lang;
		}
		Fields.Out out = ok(s.account);
		if (r.tag.equals("RQRS")) {
			resources(r, s, out);
		} else if (r.tag.equals("RQGO")) {
			searches.geocode(r, s, out);
		} else if (r.tag.equals("RQII")) {
			searches.info(r, s, out);
		} else if (r.tag.equals("RQRO")) {
			routes.answer(r, s, out);
		} else if (r.tag.equals("RQMA")) {
			tiles.answer(r, s, out);
		} else if (r.tag.equals("RQPV")) {
			order(r, s, out);
		} else {
			return error(r.lang, "unknown", 112, 99);
		}
		return out.toBytes();
	}

	static Fields.Out ok(String account) {
		return new Fields.Out().raw("$$RSMR#").f(1).f(account).f(0).f(0);
	}

	byte[] error(String lang, String phraseKey, int code, int sub) {
		return new Fields.Out().raw("$$RSMR#").f(0).f(data.phrase(phraseKey, lang)).f(code).f(sub).toBytes();
	}

	/** RQSE "0#1#" opens a session, "<id>#2#" closes one: RSSE carries the id, the operation and the auth level. */
	private byte[] session(Request r) {
		Fields f = new Fields(r.block);
		int id = f.nextInt(0);
		String op = f.next();
		String account = r.account;
		if (op.equals("2")) {
			Session old = sessions.remove(id);
			if (old != null) {
				account = old.account;
			}
		} else {
			if (Fields.toInt(account, -1) <= 0) {
				account = String.valueOf(nextAccount.getAndIncrement());
			}
			do {
				id = nextSession.getAndIncrement();
			} while (id == 999);
			sessions.put(id, new Session(id, account, r.lang));
		}
		int auth = server.getBilling().authLevel(account);
		return ok(account).raw("$$RSSE#").f(id).f(op.equals("2") ? 2 : 1).f(auth).toBytes();
	}

	/** RQPV: the billing accepts the order (status 1) or the server refuses it (status 0, 107/900). */
	private void order(Request r, Session s, Fields.Out out) {
		Fields f = new Fields(r.block);
		f.skip(1);
		String id = f.next();
		f.skip(4);
		int action = f.nextInt(1);
		String plan = "";
		while (f.more()) {
			String v = f.next();
			if (v.length() > 0) {
				plan = v;
			}
		}
		out.raw("$$RSPV#").f(1).f(id);
		if (server.getBilling().order(s.account, action, plan)) {
			out.f(1);
		} else {
			out.f(0).f(data.phrase("refused", s.lang)).f(107).f(900);
		}
	}

	/** RQRS "<n>#<code>#<NAME>#..." : one "<i>#<code>#<1|0>#<value>#" per name, the first i being n. */
	private void resources(Request r, Session s, Fields.Out out) {
		Fields f = new Fields(r.block);
		int n = f.nextInt(0);
		List<String[]> items = new ArrayList<String[]>();
		for (int i = 0; i < n; i++) {
			String code = f.next();
			items.add(new String[] { code.length() == 0 ? "0" : code, f.next() });
		}
		out.raw("$$RSRS#");
		for (int i = 0; i < items.size(); i++) {
			String value = resource(items.get(i)[1], r, s);
			out.f(i == 0 ? items.size() : i + 1).f(items.get(i)[0]);
			if (value == null || value.length() == 0) {
				out.f(0).f(data.phrase("noresource", s.lang) + " " + items.get(i)[1]);
			} else {
				out.f(1).f(value);
			}
		}
	}

	private String resource(String name, Request r, Session s) {
		String lang = s.lang;
		String base = "http://" + (r.host.length() > 0 ? r.host : "localhost:" + server.port());
		if (name.startsWith("GET_VERSION")) {
			return data.text("GET_VERSION", lang);
		} else if (name.equals("DICTIONARY")) {
			return MapData.dictionary(lang);
		} else if (name.equals("DICTIONARY_VERSION")) {
			return MapData.dictionaryVersion(lang);
		} else if (name.equals("COUNTRIES")) {
			// The region key is the country as the client names it (its header country, record field 0).
			StringBuilder b = new StringBuilder(data.country.alts[0]);
			for (MapData.City c : data.cities) {
				b.append('^').append(c.name.show(lang));
			}
			return b.toString();
		} else if (name.equals("DEFAULT_COORD")) {
			MapData.City c = data.cities.isEmpty() ? null : data.cities.get(0);
			for (MapData.City each : data.cities) {
				if (each.name.match(r.country) == 3) {
					c = each;
				}
			}
			return c == null ? null : c.e + "^" + c.n + "^" + MapData.ZONE + "^0";
		} else if (name.equals("GET_CLASSIFICATION_LIST")) {
			StringBuilder b = new StringBuilder();
			for (MapData.Category c : data.categories) {
				b.append(b.length() > 0 ? "\n" : "").append(c.name.show(lang)).append('\n').append(c.code);
			}
			return b.toString();
		} else if (name.equals("GET_AREA_LIST")) {
			StringBuilder b = new StringBuilder("-1\n").append(data.phrase("allareas", lang));
			for (MapData.Area a : data.areas) {
				b.append('\n').append(a.code).append('\n').append(a.name.show(lang));
			}
			return b.toString();
		} else if (name.startsWith("ADV_")) {
			return base + "/ads/" + name.substring(4) + ".png";
		} else if (name.equals("LAST_SEARCH_INFO")) {
			return s.lastSearch.length() > 0 ? s.lastSearch : data.phrase("nosearch", lang);
		}
		String t = data.text(name, lang);
		return t == null ? null : t.replace("${base}", base);
	}
}
