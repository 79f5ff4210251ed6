/*
 * Stand-in for the map server that the client talks to; this file loads its data files from the
 * classpath (/mapserver/...): the gazetteer (areas, cities, streets and roads in UTM metres), the
 * places with their categories, the texts, and the UI dictionary.
 */
package mapserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

final class MapData {

	/** The one UTM zone (north) that every coordinate of the data files is in. */
	static final int ZONE = 36;

	/** A name in English and, after a '/', in Hebrew. */
	static final class Name {
		final String[] alts;

		Name(String text) {
			alts = text.split("/");
			for (int i = 0; i < alts.length; i++) {
				alts[i] = alts[i].trim();
			}
		}

		String show(String lang) {
			int i = hebrew(lang) ? 1 : 0;
			return i < alts.length ? alts[i] : alts[0];
		}

		/** 3 exact, 2 prefix, 1 contained, 0 no match; an empty query matches everything (3). */
		int match(String query) {
			String q = norm(query);
			if (q.length() == 0) {
				return 3;
			}
			int best = 0;
			for (String a : alts) {
				String n = norm(a);
				best = Math.max(best, n.equals(q) ? 3 : n.startsWith(q) ? 2 : n.indexOf(q) >= 0 ? 1 : 0);
			}
			return best;
		}
	}

	static final class Area {
		String code;
		Name name;
	}

	static final class City {
		Name name;
		Area area;
		int e, n;
	}

	/** A street of a city (with house numbers) or a road between cities (city null, no numbers). */
	static final class Street {
		City city;
		Name name;
		int from, to, speed;
		int[] e, n;

		double length() {
			double len = 0;
			for (int i = 1; i < e.length; i++) {
				len += Math.hypot(e[i] - e[i - 1], n[i] - n[i - 1]);
			}
			return len;
		}

		/** The point of a house number, interpolated along the street by length. */
		int[] at(int number) {
			double t = to == from ? 0.5 : (double) (clamp(number) - from) / (to - from);
			double goal = t * length();
			for (int i = 1; i < e.length; i++) {
				double seg = Math.hypot(e[i] - e[i - 1], n[i] - n[i - 1]);
				if (goal <= seg || i == e.length - 1) {
					double f = seg == 0 ? 0 : Math.min(1, goal / seg);
					return new int[] { (int) Math.round(e[i - 1] + f * (e[i] - e[i - 1])),
							(int) Math.round(n[i - 1] + f * (n[i] - n[i - 1])) };
				}
				goal -= seg;
			}
			return new int[] { e[0], n[0] };
		}

		int clamp(int number) {
			return Math.max(from, Math.min(to, number));
		}

		int[] middle() {
			return at((from + to) / 2);
		}
	}

	static final class Category {
		String code;
		Name name;
	}

	static final class Place {
		String id, phone;
		Name name;
		Category category;
		City city;
		Street street;
		int number, e, n;
	}

	Name country;
	final List<Area> areas = new ArrayList<Area>();
	final List<City> cities = new ArrayList<City>();
	final List<Street> streets = new ArrayList<Street>();
	final List<Category> categories = new ArrayList<Category>();
	final List<Place> places = new ArrayList<Place>();
	private final Map<String, String> texts = new HashMap<String, String>();

	static MapData load() {
		MapData d = new MapData();
		d.readGazetteer(resource("gazetteer.txt"));
		d.readPlaces(resource("places.txt"));
		d.readTexts(resource("texts.txt"));
		return d;
	}

	/** A data file's text, or null when there is none. */
	static String resource(String name) {
		InputStream in = MapServer.class.getResourceAsStream("/mapserver/" + name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int r; (r = in.read(buf)) > 0;) {
				out.write(buf, 0, r);
			}
			in.close();
			return new String(out.toByteArray(), Fields.UTF8);
		} catch (IOException e) {
			return null;
		}
	}

	static boolean hebrew(String lang) {
		return lang != null && lang.toLowerCase(Locale.ROOT).startsWith("heb");
	}

	static String norm(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
			if (Character.isLetterOrDigit(c)) {
				b.append(c);
			} else if (Character.isWhitespace(c) || c == '-') {
				if (b.length() > 0 && b.charAt(b.length() - 1) != ' ') {
					b.append(' ');
				}
			}
		}
		return b.toString().trim();
	}

	private static List<String[]> records(String text) {
		List<String[]> out = new ArrayList<String[]>();
		if (text == null) {
			return out;
		}
		for (String line : text.split("\r?\n")) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				String[] f = line.split("\\|", -1);
				for (int i = 0; i < f.length; i++) {
					f[i] = f[i].trim();
				}
				out.add(f);
			}
		}
		return out;
	}

	/** Points written as "E N;E N;...". */
	private static int[][] points(String text) {
		String[] pts = text.split(";");
		int[][] en = new int[2][pts.length];
		for (int i = 0; i < pts.length; i++) {
			String[] p = pts[i].trim().split("\\s+");
			en[0][i] = Integer.parseInt(p[0]);
			en[1][i] = Integer.parseInt(p[1]);
		}
		return en;
	}

	private void readGazetteer(String text) {
		for (String[] f : records(text)) {
			if (f[0].equals("country")) {
				country = new Name(f[1]);
			} else if (f[0].equals("area")) {
				Area a = new Area();
				a.code = f[1];
				a.name = new Name(f[2]);
				areas.add(a);
			} else if (f[0].equals("city")) {
				City c = new City();
				c.name = new Name(f[1]);
				c.area = area(f[2]);
				int[][] p = points(f[3]);
				c.e = p[0][0];
				c.n = p[1][0];
				cities.add(c);
			} else if (f[0].equals("street")) {
				Street s = new Street();
				s.city = f[1].equals("-") ? null : city(f[1]);
				s.name = new Name(f[2]);
				s.from = Fields.toInt(f[3], 0);
				s.to = Fields.toInt(f[4], 0);
				s.speed = Fields.toInt(f[5], 50);
				int[][] p = points(f[6]);
				s.e = p[0];
				s.n = p[1];
				streets.add(s);
			}
		}
		if (country == null) {
			country = new Name("Israel");
		}
	}

	private void readPlaces(String text) {
		for (String[] f : records(text)) {
			if (f[0].equals("category")) {
				Category c = new Category();
				c.code = f[1];
				c.name = new Name(f[2]);
				categories.add(c);
			} else if (f[0].equals("place")) {
				Place p = new Place();
				p.id = f[1];
				p.name = new Name(f[2]);
				p.category = category(f[3]);
				p.phone = f[4];
				p.city = city(f[5]);
				p.street = street(p.city, f[6]);
				p.number = Fields.toInt(f[7], 1);
				int[] at = p.street != null ? p.street.at(p.number) : new int[] { p.city.e, p.city.n };
				p.e = at[0];
				p.n = at[1];
				places.add(p);
			}
		}
	}

	/** Sections "[NAME]" or "[NAME.language]", each running to the next section. */
	private void readTexts(String text) {
		if (text == null) {
			return;
		}
		String key = null;
		StringBuilder body = new StringBuilder();
		for (String line : (text + "\n[]").split("\r?\n")) {
			if (line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.trim().endsWith("]")) {
				if (key != null) {
					texts.put(key, body.toString().trim());
				}
				key = line.trim().substring(1, line.trim().length() - 1);
				body.setLength(0);
			} else if (key != null) {
				body.append(line).append('\n');
			}
		}
	}

	/** The text of a section in the request's language, else the plain section; null when absent. */
	String text(String name, String lang) {
		String t = texts.get(name + "." + (lang == null ? "" : lang.toLowerCase(Locale.ROOT)));
		return t != null ? t : texts.get(name);
	}

	/** One line of a section, picked by a key=value prefix ("right=Turn right onto %s"). */
	String phrase(String key, String lang) {
		String all = text("PHRASES", lang);
		if (all != null) {
			for (String line : all.split("\n")) {
				if (line.startsWith(key + "=")) {
					return line.substring(key.length() + 1);
				}
			}
		}
		return key;
	}

	/** The UI strings, one per line by index; dictionary_LANG.txt when there is one, else dictionary.txt. */
	static String dictionary(String lang) {
		String d = lang == null ? null : resource("dictionary_" + lang.toLowerCase(Locale.ROOT) + ".txt");
		if (d == null) {
			d = resource("dictionary.txt");
		}
		if (d == null) {
			return null;
		}
		while (d.endsWith("\n") || d.endsWith("\r")) {
			d = d.substring(0, d.length() - 1);
		}
		return d.replace("\r\n", "\n");
	}

	/** The dictionary's version: a checksum of its text, so a changed file is fetched again. */
	static String dictionaryVersion(String lang) {
		String d = dictionary(lang);
		if (d == null) {
			return "0";
		}
		CRC32 crc = new CRC32();
		crc.update(d.getBytes(Fields.UTF8));
		return Long.toHexString(crc.getValue());
	}

	Area area(String code) {
		for (Area a : areas) {
			if (a.code.equals(code)) {
				return a;
			}
		}
		return null;
	}

	City city(String name) {
		for (City c : cities) {
			if (c.name.match(name) == 3) {
				return c;
			}
		}
		return null;
	}

	Street street(City city, String name) {
		for (Street s : streets) {
			if (s.city == city && s.name.match(name) == 3) {
				return s;
			}
		}
		return null;
	}

	Category category(String codeOrName) {
		for (Category c : categories) {
			if (c.code.equals(codeOrName) || c.name.match(codeOrName) == 3) {
				return c;
			}
		}
		return null;
	}
}
