/*
 * Stand-in for the map server that the client talks to; this file answers the second code line's
 * protocol, the one whose requests start "$$RQMR#3.32#": sign-in (RQAT), resources by name
 * (RQRS), subscriptions (RQPV), and the voice prompts' sound archive (a POST with an empty body
 * to <sound base URL><voice language>/sounds.tar); map tiles (RQMA) and routes (RQRO) go to Map332.
 *
 * Request body: "$$RQMR#3.32#3.4#<language>#<country>#<slot>#<user>#<password>#...$$RQAP#1#2#$$"
 * and one command "RQxx#...". Reply: "$$RSMR#1#<session>#####0#", for a client whose header
 * signs in its state "$$RSSE#0#0#<slot * 100 + state>#", and the command's block "$$RSxx#...". Resources come from line332-resources.txt and line332-dictionary.txt, places and
 * regions from the gazetteer and places files, help texts from texts.txt, the accounts that the
 * sign-in accepts from line332-accounts.txt.
 */
package mapserver;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

final class Protocol332 {

	private final MapServer server;
	private final MapData data;
	private final Map<String, String> sections = new HashMap<String, String>();
	private final Search332 searches;
	private final Map332 map;

	Protocol332(MapServer server, MapData data) {
		this.server = server;
		this.data = data;
		searches = new Search332(data);
		map = new Map332(data);
		String key = null;
		StringBuilder body = new StringBuilder();
		for (String line : (MapData.resource("line332-resources.txt") + "\n[]").split("\r?\n")) {
			if (line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.trim().endsWith("]")) {
				if (key != null) {
					sections.put(key, body.toString().trim());
				}
				key = line.trim().substring(1, line.trim().length() - 1);
				body.setLength(0);
			} else if (key != null) {
				body.append(line).append('\n');
			}
		}
	}

	static boolean accepts(String body) {
		return body.startsWith("$$RQMR#3.32#");
	}

	byte[] answer(String body, String host) {
		String[] header = new String[0];
		String command = "";
		for (String part : body.split("\\$\\$")) {
			if (part.startsWith("RQMR#")) {
				header = part.split("#", -1);
			} else if (part.startsWith("RQ") && !part.startsWith("RQAP#")) {
				command = part;
			}
		}
		String lang = field(header, 3), user = field(header, 6);
		String base = "http://" + (host.length() > 0 ? host : "localhost:" + server.port());
		Fields f = new Fields(command.length() > 5 ? command.substring(5) : "");
		server.lastRequests.put(command.length() >= 4 ? command.substring(0, 4) : command, body);
		Fields.Out out = new Fields.Out().raw("$$RSMR#").f(1).f(user).empty(4).f(0);
		if (!command.startsWith("RQAT#") && signIn(user, field(header, 7)) >= 0) {
			// A signed-in client learns its state before every answer, as the RSAT answer gave it.
			out.raw("$$RSSE#").f(0).f(0).f(signIn(user, field(header, 7)));
		}
		if (command.startsWith("RQAT#")) {
			f.skip(7);
			int signIn = signIn(f.next(), f.next());
			out.raw("$$RSAT#").f(0).f(0).f(1).f(signIn >= 0 ? signIn : Math.max(0, Fields.toInt(field(header, 5), 0)) * 100);
		} else if (command.startsWith("RQRS#")) {
			int n = f.nextInt(0);
			out.raw("$$RSRS#");
			for (int i = 0; i < n; i++) {
				String code = f.next(), name = f.next();
				String value = resource(name, lang, base);
				out.f(i == 0 ? n : i + 1).f(code);
				if (value == null) {
					out.f(0).f(name).f(117).f(1);
				} else {
					out.f(1).f(value);
				}
			}
		} else if (command.startsWith("RQPV#")) {
			f.skip(6);
			int action = f.nextInt(1);
			String plan = "";
			while (f.more()) {
				String v = f.next();
				plan = v.length() > 0 ? v : plan;
			}
			out.raw("$$RSPV#").f(1).f(0);
			if (server.getBilling().order(user, action, plan)) {
				out.f(1);
			} else {
				out.f(0).f(data.phrase("refused", "")).f(107).f(900);
			}
		} else if (command.startsWith("RQMA#")) {
			map.tiles(f, lang, out);
		} else if (command.startsWith("RQRO#")) {
			map.routes(f, lang, out);
		} else if (command.startsWith("RQGO#")) {
			searches.geocode(f, lang, out);
		} else if (command.startsWith("RQII#")) {
			searches.info(f, lang, out);
		} else {
			return new Fields.Out().raw("$$RSMR#").f(0).f(data.phrase("unknown", "")).f(112).f(99).toBytes();
		}
		return out.toBytes();
	}

	private static String field(String[] a, int i) {
		return i < a.length ? a[i] : "";
	}

	/**
	 * The sign-in state as RSAT and RSSE carry it, slot * 100 + state (1 signed in; 2 signed in with
	 * turn-by-turn paid, billing level 2); -1 when the name and password don't sign in.
	 */
	private int signIn(String name, String password) {
		String[] account = account(name);
		if (name.length() == 0 || account == null || !account[1].equals(password)) {
			return -1;
		}
		return Fields.toInt(account[2], 1) * 100 + (server.getBilling().authLevel(name) == 2 ? 2 : 1);
	}

	private String[] account(String name) {
		for (String line : MapData.resource("line332-accounts.txt").split("\r?\n")) {
			String[] a = line.split("\\^", -1);
			if (a.length >= 3 && a[0].equals(name) && !line.startsWith("#")) {
				return a;
			}
		}
		return null;
	}

	/** The section of the name, else the longest section whose name and '_' begin it; null if none. */
	private String section(String name) {
		String best = sections.containsKey(name) ? name : null;
		for (String key : sections.keySet()) {
			if (best == null || !best.equals(name)) {
				if (name.startsWith(key + "_") && (best == null || key.length() > best.length())) {
					best = key;
				}
			}
		}
		return best == null ? null : sections.get(best);
	}

	/** A resource's text by the name the client asks for; null when there is none. */
	String resource(String name, String lang, String base) {
		String plain = name.replaceFirst("_\\d+$", "");
		if (plain.equals("DICTIONARY")) {
			return dictionary();
		} else if (plain.endsWith("_DICTIONARY_VERSION")) {
			return crc(dictionary());
		} else if (plain.equals("LANGUAGES_VERSION")) {
			return crc(section("SUPPORTED_LANGUAGES"));
		} else if (plain.endsWith("_SUPPORTED_SOUNDS_VERSION")) {
			return crc(lang + section("SUPPORTED_SOUNDS"));
		} else if (plain.endsWith("_SOUND_VERSION")) {
			return crc(section("SOUND_CLIPS"));
		} else if (plain.equals("COUNTRIES")) {
			StringBuilder b = new StringBuilder(data.country.show(lang)).append('^').append(data.country.show(lang));
			for (MapData.City c : data.cities) {
				b.append('^').append(c.name.show(lang));
			}
			return b.toString();
		} else if (plain.equals("DEFAULTCOORD")) {
			// In the client's grid (zone 1): this line's map keeps to that grid's bounds.
			MapData.City c = data.cities.get(0);
			int[] p = Frames.fromServer(c.e, c.n, Frames.CLIENT_GRID);
			return p[0] + "^" + p[1] + "^" + Frames.CLIENT_GRID + "^0";
		} else if (plain.equals("GET_AREA_LIST")) {
			StringBuilder b = new StringBuilder("-1\n").append(data.phrase("allareas", lang));
			for (MapData.Area a : data.areas) {
				b.append('\n').append(a.code).append('\n').append(a.name.show(lang));
			}
			return b.toString();
		}
		String s = section(name);
		if (s == null) {
			s = data.text(name, lang);
		}
		return s == null ? null : s.replace("${base}", base).replace("${categories}", categories("^", true));
	}

	/** The place categories as "<count><sep>name<sep>code<sep>..." or, without the count, "name*code*...". */
	private String categories(String sep, boolean count) {
		StringBuilder b = new StringBuilder(count ? String.valueOf(data.categories.size()) : "");
		for (MapData.Category c : data.categories) {
			b.append(count ? sep : "").append(c.name.show("")).append(sep).append(c.code).append(count ? "" : sep);
		}
		return b.toString();
	}

	private String dictionary() {
		StringBuilder b = new StringBuilder();
		for (String line : MapData.resource("line332-dictionary.txt").split("\r?\n")) {
			if (line.length() > 0 && !line.startsWith("#")) {
				b.append(line.replace("${classifications}", categories("*", false))).append('\n');
			}
		}
		return b.toString();
	}

	private static String crc(String text) {
		CRC32 crc = new CRC32();
		crc.update(String.valueOf(text).getBytes(Fields.UTF8));
		return Long.toHexString(crc.getValue() | 1L << 32).substring(1);
	}

	/**
	 * The sound archive at "/sounds/<voice language>/sounds.tar": a ustar archive with a silent
	 * clip NNN.mp3 for every prompt of SOUND_CLIPS; null for a voice language the list doesn't offer.
	 */
	byte[] sounds(String path) {
		String[] p = path.split("/");
		String voice = p.length >= 2 ? p[p.length - 2] : "";
		boolean offered = false;
		for (String line : section("SUPPORTED_SOUNDS").split("\n")) {
			String[] v = line.split("\\^");
			offered |= v.length > 1 && v[1].equals(voice) && voice.length() > 0;
		}
		if (!offered) {
			return null;
		}
		// One MPEG-1 layer III frame of silence: 32 kbit/s, 32 kHz, mono, 144 bytes, all-zero side info.
		byte[] clip = new byte[144 * 4];
		for (int i = 0; i < clip.length; i += 144) {
			clip[i] = (byte) 0xFF;
			clip[i + 1] = (byte) 0xFB;
			clip[i + 2] = (byte) 0x18;
			clip[i + 3] = (byte) 0xC0;
		}
		ByteArrayOutputStream tar = new ByteArrayOutputStream();
		for (String range : section("SOUND_CLIPS").split("[,\\s]+")) {
			String[] r = range.split("-");
			for (int n = Integer.parseInt(r[0]); n <= Integer.parseInt(r[r.length - 1]); n++) {
				tar.write(header(String.format("%03d.mp3", n), clip.length), 0, 512);
				tar.write(clip, 0, clip.length);
				tar.write(new byte[(512 - clip.length % 512) % 512], 0, (512 - clip.length % 512) % 512);
			}
		}
		tar.write(new byte[1024], 0, 1024);
		return tar.toByteArray();
	}

	private static byte[] header(String name, int size) {
		byte[] h = new byte[512];
		put(h, 0, name);
		put(h, 100, "0000644");
		put(h, 108, "0000000");
		put(h, 116, "0000000");
		put(h, 124, String.format("%011o", size));
		put(h, 136, "00000000000");
		h[156] = '0';
		put(h, 257, "ustar");
		put(h, 263, "00");
		for (int i = 148; i < 156; i++) {
			h[i] = ' ';
		}
		int sum = 0;
		for (byte b : h) {
			sum += b & 0xFF;
		}
		put(h, 148, String.format("%06o", sum));
		h[154] = 0;
		return h;
	}

	private static void put(byte[] h, int at, String s) {
		byte[] b = s.getBytes(Fields.UTF8);
		System.arraycopy(b, 0, h, at, b.length);
	}
}
