/*
 * Stand-in for the map server that the client talks to; this file answers the searches of the
 * second code line, the one whose requests start "$$RQMR#3.32#": RQGO (an address in the
 * gazetteer) and RQII (places of places.txt around a point or in a city, by category or name, and
 * one place's details). Only the wire format is this line's; the data are the data files'.
 *
 * A request holds "<n>#" blocks; each opens "<sequence>#<type>#<a>#<zoom mode>#<zoom bias>#", then
 * RQGO "0#<result id>#<op>#", RQII "<result id>#<op>#". Op 2 drops a kept result (the client sends
 * it before a new search); op 0 with a result id asks for the window <first>#<last># of that
 * result; with result id 0 a new search follows:
 *   RQGO "<first>#<last>###2#" + the address's 11 fields (0 country, 1 country, 2 area code,
 *        3 city, 4 district, 5 street, 8 house number, 9 zip);
 *   RQII "<first>#<last>#1#0###1#" + "1#<radius m>#1#<bias>#<mode>###<easting>#<northing>#<zone>#
 *        <0 north>#" (around a point) or "2#" + 11 address fields (in a city), then "0#1#", the
 *        category "1#<name>#<f>#<f>#<code>#" or "0#", the name, and three fields; a details
 *        request has the place's id in the second of them and "2" in the third.
 * Replies: "$$RSGO#1#1#<result id>#<1, or 0 and a message record>#" "0#0#<total>#0#1#<point>1#<address>"
 * for the one address found; several cities with that street: the message record
 * "<text>#112#18#" and "0#0#<total>#0#0#<n>#" n addresses (the client asks to pick one); none:
 * "0#<text>#112#1#" alone. "$$RSII#1#1#<result id>#1#0#0#<total>#<n>#0#0#" n places (name, 0, id,
 * 0, point, 1, 11 address fields, attribute count, key/value pairs, 4 fields), or
 * "0#<text>#112#1#" when there are none (the client lists only a search that found some). Points go out in the client's GPS grid, the frame of its
 * map (Frames.CLIENT_GRID); a point sent in is read in either frame, or as millionths of a degree.
 */
package mapserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class Search332 {

	private final MapData data;
	private final AtomicInteger nextId = new AtomicInteger(1);
	private final Map<Integer, List<?>> kept = Collections.synchronizedMap(new LinkedHashMap<Integer, List<?>>() {
		protected boolean removeEldestEntry(Map.Entry<Integer, List<?>> eldest) {
			return size() > 32;
		}
	});

	Search332(MapData data) {
		this.data = data;
	}

	/** An address found: city (null for a road), street (or null), house number (0: none). */
	private static final class Found {
		MapData.City city;
		MapData.Street street;
		int number, quality;
	}

	void geocode(Fields f, String lang, Fields.Out out) {
		int blocks = f.nextInt(1);
		for (int b = 0; b < blocks && f.more(); b++) {
			f.skip(6);
			int id = f.nextInt(0);
			String op = f.next();
			if (op.equals("2")) {
				kept.remove(id);
				continue;
			}
			int first = f.nextInt(0), last = f.nextInt(8);
			List<Found> found = id != 0 ? castFound(kept.get(id)) : null;
			if (found == null) {
				f.skip(3);
				String[] rec = new String[11];
				for (int i = 0; i < rec.length; i++) {
					rec[i] = f.next();
				}
				found = lookup(rec);
				id = found.isEmpty() ? 0 : keep(found);
			}
			out.raw("$$RSGO#").f(1).f(1).f(id);
			if (found.isEmpty()) {
				out.f(0).f(data.phrase("noaddress", lang)).f(112).f(1);
			} else if (found.size() == 1) {
				Found a = found.get(0);
				int[] p = a.street == null ? new int[] { a.city.e, a.city.n } : a.number > 0 ? a.street.at(a.number) : a.street.middle();
				point(out.f(1).f(0).f(0).f(1).f(0).f(1), p).f(1);
				address(out, a, lang);
			} else {
				out.f(0).f(data.phrase("selectcity", lang)).f(112).f(18).f(0).f(0).f(found.size()).f(0).f(0);
				int end = Math.min(found.size() - 1, last);
				out.f(Math.max(0, end - first + 1));
				for (int i = first; i <= end; i++) {
					address(out, found.get(i), lang);
				}
			}
			return;
		}
	}

	private int keep(List<?> list) {
		int id = nextId.getAndIncrement();
		kept.put(id, list);
		return id;
	}

	@SuppressWarnings("unchecked")
	private static List<Found> castFound(Object o) {
		return o instanceof List && !((List<?>) o).isEmpty() && ((List<?>) o).get(0) instanceof Found ? (List<Found>) o : null;
	}

	@SuppressWarnings("unchecked")
	private static List<MapData.Place> castPlaces(Object o) {
		return o instanceof List && !((List<?>) o).isEmpty() && ((List<?>) o).get(0) instanceof MapData.Place ? (List<MapData.Place>) o : null;
	}

	/** The address's 11 fields and its two labels (none). */
	private void address(Fields.Out out, Found a, String lang) {
		String country = data.country.show(lang);
		out.f(country).f(country).f(a.city != null && a.city.area != null ? a.city.area.code : "");
		out.f(a.city != null ? a.city.name.show(lang) : "").f("").f(a.street != null ? a.street.name.show(lang) : "");
		out.f("").f("").f(a.number > 0 ? String.valueOf(a.number) : "").f("").f("").f("").f("");
	}

	/**
	 * The city (3, else 4) and the street (5) as typed; a street in several cities gives one
	 * address a city, for the user to pick. Without a street, the city that matches best.
	 */
	private List<Found> lookup(String[] rec) {
		List<Found> out = new ArrayList<Found>();
		String cityText = rec[3].length() > 0 ? rec[3] : rec[4];
		if (cityText.length() == 0 || (rec[0].length() > 0 && data.country.match(rec[0]) == 0)) {
			return out;
		}
		int number = Fields.toInt(rec[8], 0);
		for (MapData.City c : data.cities) {
			int cq = c.name.match(cityText);
			if (cq == 0) {
				continue;
			}
			if (rec[5].length() == 0) {
				Found a = new Found();
				a.city = c;
				a.quality = cq;
				out.add(a);
				continue;
			}
			Found best = null;
			for (MapData.Street s : data.streets) {
				int sq = s.city == c ? s.name.match(rec[5]) : 0;
				if (sq > 0 && (best == null || Math.min(cq, sq) > best.quality)) {
					best = new Found();
					best.city = c;
					best.street = s;
					best.number = number > 0 ? s.clamp(number) : 0;
					best.quality = Math.min(cq, sq);
				}
			}
			if (best != null) {
				out.add(best);
			}
		}
		Collections.sort(out, new Comparator<Found>() {
			public int compare(Found a, Found b) {
				return b.quality - a.quality;
			}
		});
		if (rec[5].length() == 0 && out.size() > 1) {
			out.subList(1, out.size()).clear();
		}
		return out;
	}

	void info(Fields f, String lang, Fields.Out out) {
		int blocks = f.nextInt(1);
		for (int b = 0; b < blocks && f.more(); b++) {
			f.skip(5);
			int id = f.nextInt(0);
			String op = f.next();
			if (op.equals("2")) {
				kept.remove(id);
				continue;
			}
			int first = f.nextInt(0), last = f.nextInt(8);
			f.skip(5);
			String kind = f.next();
			int radius = -1, e = 0, n = 0;
			String[] rec = new String[11];
			java.util.Arrays.fill(rec, "");
			if (kind.equals("1")) {
				radius = f.nextInt(1000);
				f.skip(5);
				int x = f.nextInt(0), y = f.nextInt(0);
				int[] p = toServer(x, y, f.nextInt(MapData.ZONE));
				e = p[0];
				n = p[1];
				f.skip(1);
			} else if (kind.equals("2")) {
				for (int i = 0; i < rec.length; i++) {
					rec[i] = f.next();
				}
			}
			f.skip(2);
			String categoryName = "", categoryCode = "";
			if (f.next().equals("1")) {
				categoryName = f.next();
				f.skip(2);
				categoryCode = f.next();
			}
			String name = f.next();
			f.skip(1);
			String placeId = f.next();
			boolean details = f.next().equals("2");
			List<MapData.Place> found = id != 0 && !details ? castPlaces(kept.get(id)) : null;
			if (details) {
				found = new ArrayList<MapData.Place>();
				for (MapData.Place p : data.places) {
					if (p.id.equals(placeId)) {
						found.add(p);
					}
				}
				id = 0;
			} else if (found == null) {
				found = search(radius, e, n, rec, categoryName, categoryCode, name);
				id = found.isEmpty() ? 0 : keep(found);
			}
			out.raw("$$RSII#").f(1).f(1).f(id);
			if (found.isEmpty()) {
				out.f(0).f(data.phrase("noplace", lang)).f(112).f(1);
				return;
			}
			int end = Math.min(found.size() - 1, last);
			out.f(1).f(0).f(0).f(found.size()).f(Math.max(0, end - first + 1)).f(0).f(0);
			for (int i = first; i <= end; i++) {
				place(out, found.get(i), lang, details);
			}
			return;
		}
	}

	/** Places around the point within the radius (nearest first), or in the city of rec (by name). */
	private List<MapData.Place> search(int radius, final int e, final int n, String[] rec, String categoryName, String categoryCode,
			String name) {
		MapData.Category category = categoryCode.length() > 0 ? data.category(categoryCode) : null;
		if (category == null && categoryName.length() > 0) {
			category = data.category(categoryName);
		}
		List<MapData.Place> list = new ArrayList<MapData.Place>();
		for (MapData.Place p : data.places) {
			boolean ok = radius < 0 || Math.hypot(p.e - e, p.n - n) <= radius;
			ok &= rec[3].length() == 0 || p.city.name.match(rec[3]) > 0;
			ok &= rec[2].length() == 0 || rec[2].equals("-1") || (p.city.area != null && p.city.area.code.equals(rec[2]));
			ok &= name.length() == 0 || p.name.match(name) > 0;
			ok &= category == null || p.category == category;
			if (ok) {
				list.add(p);
			}
		}
		final boolean around = radius >= 0;
		Collections.sort(list, new Comparator<MapData.Place>() {
			public int compare(MapData.Place a, MapData.Place b) {
				return around ? Double.compare(Math.hypot(a.e - e, a.n - n), Math.hypot(b.e - e, b.n - n))
						: a.name.alts[0].compareTo(b.name.alts[0]);
			}
		});
		return list;
	}

	/** One place: name, id, point, address, its attributes (the details add address and category), 4 fields. */
	private void place(Fields.Out out, MapData.Place p, String lang, boolean details) {
		point(out.f(p.name.show(lang)).f(0).f(p.id).f(0), new int[] { p.e, p.n }).f(1);
		String country = data.country.show(lang);
		String street = p.street != null ? p.street.name.show(lang) : "";
		out.f(country).f(country).f(p.city.area != null ? p.city.area.code : "").f(p.city.name.show(lang)).f("").f(street);
		out.f("").f("").f(p.street != null ? String.valueOf(p.number) : "").f("").f("");
		List<String> attributes = new ArrayList<String>();
		attributes.add("Phone");
		attributes.add(p.phone);
		String coupon = coupon(p.id, lang);
		if (coupon != null) {
			attributes.add("CouponContent");
			attributes.add(coupon);
		}
		if (details) {
			attributes.add("Address");
			attributes.add((street + " " + p.number + ", ").trim() + " " + p.city.name.show(lang));
			attributes.add("Description");
			attributes.add(p.category != null ? p.category.name.show(lang) : "");
		}
		out.f(attributes.size() / 2);
		for (String v : attributes) {
			out.f(v);
		}
		out.f(p.category != null ? p.category.name.show(lang) : "").f("").f("").f(p.category != null ? p.category.code : "");
	}

	/** The coupon a place offers (texts.txt, section COUPONS: "<place id>=<text>"), or null. */
	private String coupon(String id, String lang) {
		String all = data.text("COUPONS", lang);
		for (String line : all == null ? new String[0] : all.split("\n")) {
			if (line.startsWith(id + "=")) {
				return line.substring(id.length() + 1);
			}
		}
		return null;
	}

	/** A point of the data (UTM) as the client's 8 point fields in its own grid, the frame its map uses. */
	private static Fields.Out point(Fields.Out out, int[] p) {
		int[] q = Frames.fromServer(p[0], p[1], Frames.CLIENT_GRID);
		return out.point(q[0], q[1], Frames.CLIENT_GRID);
	}

	/** A point of the client (UTM of the data's zone, the client's GPS grid, or else millionths of a degree) in UTM. */
	private static int[] toServer(int x, int y, int zone) {
		if (zone == MapData.ZONE || zone == Frames.CLIENT_GRID) {
			return Frames.toServer(x, y, zone);
		}
		double[] u = Frames.forward(MapData.ZONE, y / 1e6, x / 1e6);
		return new int[] { (int) Math.round(u[0]), (int) Math.round(u[1]) };
	}
}
