/*
 * Stand-in for the map server that the client talks to; this file answers the searches: RQGO
 * (address lookup in the gazetteer) and RQII (places by name, category, city or area, around a
 * point within a radius, one place's details, and category names), all over the data files.
 *
 * A block of either request opens with "<id>#<domain>#<text>#3#100#" (RQGO adds a "0#"), then
 * "<result id>#<op>#": op 0 is a new search, 1 asks for the window x..y of an earlier result,
 * 2 drops an earlier result. The reply keeps a result under an id that later pages name.
 */
package mapserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class Searches {

	private static final int PAGE = 10;
	private final MapData data;

	Searches(MapData data) {
		this.data = data;
	}

	/** A geocoding result: the record's 10 fields and its point. */
	private static final class Address {
		String[] rec;
		int e, n, quality;
		boolean approximate;
	}

	/** A place search result, kept for later pages. */
	private static final class Found {
		List<MapData.Place> places;
		int e, n;
		boolean hasRef;
		String domain;
	}

	// ---------------------------------------------------------------- RQGO

	void geocode(Protocol.Request r, Protocol.Session s, Fields.Out out) {
		Fields f = new Fields(r.block);
		int blocks = f.nextInt(1);
		for (int b = 0; b < blocks && f.more(); b++) {
			String reqId = f.next();
			f.skip(4 + 1);
			int seq = f.nextInt(0);
			String op = f.next();
			if (op.equals("2")) {
				s.results.remove(seq);
				continue;
			}
			int x = f.nextInt(0), y = f.nextInt(PAGE - 1);
			List<Address> found;
			if (op.equals("1")) {
				Object kept = s.results.get(seq);
				found = kept instanceof Found ? null : castAddresses(kept);
			} else {
				f.skip(3);
				String[] rec = new String[10];
				for (int i = 0; i < rec.length; i++) {
					rec[i] = f.next();
				}
				f.skip(1);
				found = lookup(rec, s.lang);
				seq = found.isEmpty() ? 0 : s.keep(found);
				s.lastSearch = data.phrase("lastaddress", s.lang).replace("%s", join(rec)).replace("%d", "" + found.size());
			}
			out.raw("$$RSGO#").f(1).f(reqId).f(seq);
			if (found == null || found.isEmpty()) {
				out.f(0).f(data.phrase("noaddress", s.lang)).f(112).f(1);
				return;
			}
			boolean approximate = false;
			for (Address a : found) {
				approximate |= a.approximate;
			}
			out.f(approximate ? 0 : 1);
			if (approximate) {
				out.f(data.phrase("approximate", s.lang)).f(112).f(7);
			}
			out.f(x).f(1).f(found.size());
			if (found.size() == 1) {
				Address a = found.get(0);
				out.f(1);
				record(out, a.rec);
				out.f(1).point(a.e, a.n, MapData.ZONE).f(1);
				record(out, a.rec);
				out.f(0);
			} else {
				out.f(0).f(0);
				int last = Math.min(found.size() - 1, Math.min(y, x + PAGE - 1));
				out.f(Math.max(0, last - x + 1));
				for (int i = x; i <= last; i++) {
					record(out, found.get(i).rec);
					out.f(1).point(found.get(i).e, found.get(i).n, MapData.ZONE);
				}
			}
			return;
		}
		out.raw("$$RSGO#").f(1).f(0).f(0).f(0).f(data.phrase("noaddress", s.lang)).f(112).f(1);
	}

	@SuppressWarnings("unchecked")
	private static List<Address> castAddresses(Object o) {
		return (List<Address>) o;
	}

	private static String join(String[] rec) {
		StringBuilder b = new StringBuilder();
		for (int i : new int[] { 5, 8, 4, 3 }) {
			if (rec[i].length() > 0) {
				b.append(b.length() > 0 ? " " : "").append(rec[i]);
			}
		}
		return b.toString();
	}

	private static void record(Fields.Out out, String[] rec) {
		for (String v : rec) {
			out.f(v);
		}
	}

	/** Record fields: 0 country, 1 region, 2 area code, 3 city, 4 city part, 5 street, 6/7 around it, 8 number, 9 other. */
	private List<Address> lookup(String[] q, String lang) {
		List<Address> out = new ArrayList<Address>();
		if ((q[0].length() > 0 && data.country.match(q[0]) == 0) || (q[3] + q[5] + q[2]).length() == 0) {
			return out;
		}
		String city = (q[3] + " " + q[4]).trim();
		boolean anyArea = q[2].length() == 0 || q[2].equals("-1");
		for (MapData.City c : data.cities) {
			int cq = c.name.match(q[3]);
			if (cq == 0 || !(anyArea || (c.area != null && c.area.code.equals(q[2])))) {
				continue;
			}
			if (q[5].length() == 0) {
				Address a = new Address();
				a.rec = rec(c, null, "", lang);
				a.e = c.e;
				a.n = c.n;
				a.quality = cq;
				out.add(a);
				continue;
			}
			for (MapData.Street st : data.streets) {
				int sq = st.name.match(q[5]);
				if (st.city != c || sq == 0) {
					continue;
				}
				Address a = new Address();
				int number = Fields.toInt(q[8], -1);
				int[] at = number > 0 ? st.at(number) : st.middle();
				a.approximate = number > 0 && st.clamp(number) != number;
				a.rec = rec(c, st, number > 0 ? String.valueOf(st.clamp(number)) : "", lang);
				a.e = at[0];
				a.n = at[1];
				a.quality = Math.min(cq, sq);
				out.add(a);
			}
		}
		if (city.length() == 0 && q[5].length() > 0) {
			for (MapData.Street st : data.streets) {
				if (st.city == null && st.name.match(q[5]) > 0) {
					Address a = new Address();
					a.rec = rec(null, st, "", lang);
					int[] at = st.middle();
					a.e = at[0];
					a.n = at[1];
					a.quality = st.name.match(q[5]);
					out.add(a);
				}
			}
		}
		Collections.sort(out, new Comparator<Address>() {
			public int compare(Address a, Address b) {
				return b.quality - a.quality;
			}
		});
		return out;
	}

	private String[] rec(MapData.City c, MapData.Street st, String number, String lang) {
		String country = data.country.alts[0];
		return new String[] { country, country, c != null && c.area != null ? c.area.code : "", c != null ? c.name.show(lang) : "",
				"", st != null ? st.name.show(lang) : "", "", "", number, "" };
	}

	// ---------------------------------------------------------------- RQII

	void info(Protocol.Request r, Protocol.Session s, Fields.Out out) {
		Fields f = new Fields(r.block);
		int blocks = f.nextInt(1);
		for (int b = 0; b < blocks && f.more(); b++) {
			String reqId = f.next();
			String domain = f.next();
			f.skip(3);
			int seq = f.nextInt(0);
			String op = f.next();
			if (op.equals("2")) {
				s.results.remove(seq);
				continue;
			}
			if (f.peek(0).length() == 0) {
				categories(reqId, f, s, out);
				return;
			}
			int x = f.nextInt(0), y = f.nextInt(PAGE - 1);
			Found found;
			if (op.equals("1")) {
				Object kept = s.results.get(seq);
				found = kept instanceof Found ? (Found) kept : null;
			} else {
				f.skip(4);
				String kind = f.next() + f.next();
				if (kind.equals("00")) {
					details(reqId, f, s, out);
					return;
				}
				found = search(kind, f, s);
				found.domain = domain;
				seq = found.places.isEmpty() ? 0 : s.keep(found);
			}
			out.raw("$$RSII#").f(1).f(reqId).f(seq);
			if (found == null || found.places.isEmpty()) {
				out.f(0).f(data.phrase("noplace", s.lang)).f(112).f(1);
				return;
			}
			int last = Math.min(found.places.size() - 1, Math.min(y, x + PAGE - 1));
			int count = Math.max(0, last - x + 1);
			out.f(1).f(1).f(x).f(found.places.size()).f(count).f(1).f(count);
			for (int i = x; i <= last; i++) {
				MapData.Place p = found.places.get(i);
				int dist = found.hasRef ? (int) Math.hypot(p.e - found.e, p.n - found.n) : 0;
				item(out, p, dist, s.lang, new String[] { "phone", p.phone });
			}
			out.empty("13".equals(found.domain) ? 4 : 3);
			return;
		}
	}

	/** One place as the reply's item: 4 fields, point, record, extension pairs, 4 fields. */
	private void item(Fields.Out out, MapData.Place p, int dist, String lang, String[] ext) {
		out.f(p.name.show(lang)).f(p.id).f(p.id).f(dist);
		out.point(p.e, p.n, MapData.ZONE);
		out.f(1);
		String country = data.country.alts[0];
		record(out, new String[] { country, country, p.city.area != null ? p.city.area.code : "", p.city.name.show(lang), "",
				p.street != null ? p.street.name.show(lang) : "", "", "", String.valueOf(p.number), "" });
		out.f(0);
		out.f(ext.length / 2);
		for (String v : ext) {
			out.f(v);
		}
		out.f(p.category != null ? p.category.name.show(lang) : "").f(p.city.area != null ? p.city.area.name.show(lang) : "");
		out.f(p.id).f(p.id);
	}

	/** kind "12": by a record (city, area, street); "11": around a point within a radius. Then the name and category. */
	private Found search(String kind, Fields f, Protocol.Session s) {
		Found found = new Found();
		String[] rec = new String[10];
		int radius = -1;
		if (kind.equals("11")) {
			radius = f.nextInt(1000);
			f.skip(1 + 4);
			int e = f.nextInt(0), n = f.nextInt(0);
			int[] p = Frames.toServer(e, n, f.nextInt(MapData.ZONE));
			found.e = p[0];
			found.n = p[1];
			found.hasRef = true;
			f.skip(1);
			java.util.Arrays.fill(rec, "");
		} else {
			for (int i = 0; i < rec.length; i++) {
				rec[i] = f.next();
			}
			f.skip(1);
		}
		f.skip(2);
		String classText = "", classCode = "";
		if (f.next().equals("1")) {
			classText = f.next();
			f.skip(2);
			classCode = f.next();
		}
		String name = f.next();
		MapData.Category category = classCode.length() > 0 ? data.category(classCode) : null;
		if (category == null && classText.length() > 0) {
			category = data.category(classText);
		}
		MapData.City city = null;
		for (MapData.City c : data.cities) {
			if (rec[3].length() > 0 && c.name.match(rec[3]) > 0 && (city == null || c.name.match(rec[3]) == 3)) {
				city = c;
			}
		}
		if (city != null && !found.hasRef) {
			found.e = city.e;
			found.n = city.n;
			found.hasRef = true;
		}
		List<MapData.Place> list = new ArrayList<MapData.Place>();
		for (MapData.Place p : data.places) {
			boolean ok = rec[3].length() == 0 || p.city.name.match(rec[3]) > 0;
			ok &= rec[2].length() == 0 || rec[2].equals("-1") || (p.city.area != null && p.city.area.code.equals(rec[2]));
			ok &= rec[5].length() == 0 || (p.street != null && p.street.name.match(rec[5]) > 0);
			ok &= name.length() == 0 || p.name.match(name) > 0 || (p.category != null && p.category.name.match(name) > 0);
			ok &= category == null || p.category == category;
			ok &= radius < 0 || Math.hypot(p.e - found.e, p.n - found.n) <= radius;
			if (ok) {
				list.add(p);
			}
		}
		final Found ref = found;
		Collections.sort(list, new Comparator<MapData.Place>() {
			public int compare(MapData.Place a, MapData.Place b) {
				if (!ref.hasRef) {
					return a.name.alts[0].compareTo(b.name.alts[0]);
				}
				return Double.compare(Math.hypot(a.e - ref.e, a.n - ref.n), Math.hypot(b.e - ref.e, b.n - ref.n));
			}
		});
		found.places = list;
		String what = (name + " " + (category != null ? category.name.show(s.lang) : "")).trim();
		String where = radius >= 0 ? radius + " m" : (rec[5] + " " + rec[3]).trim();
		String query = what.length() > 0 && where.length() > 0 ? what + ", " + where : what + where;
		s.lastSearch = data.phrase("lastplace", s.lang).replace("%s", query).replace("%d", "" + list.size());
		return found;
	}

	/** One place's details, named by the ids the search gave it; shown as "label : value" pairs. */
	private void details(String reqId, Fields f, Protocol.Session s, Fields.Out out) {
		f.skip(2);
		String id16 = f.peek(3), id15 = f.peek(6);
		MapData.Place place = null;
		for (MapData.Place p : data.places) {
			if (p.id.equals(id15) || p.id.equals(id16)) {
				place = p;
			}
		}
		out.raw("$$RSII#").f(1).f(reqId).f(0);
		if (place == null) {
			out.f(0).f(data.phrase("noplace", s.lang)).f(112).f(1);
			return;
		}
		String lang = s.lang;
		String address = (place.street != null ? place.street.name.show(lang) + " " + place.number + ", " : "")
				+ place.city.name.show(lang);
		// The client shows every pair but the last, so the place's id goes last.
		String[] ext = { data.phrase("name", lang), place.name.show(lang), data.phrase("category", lang),
				place.category != null ? place.category.name.show(lang) : "", data.phrase("address", lang), address,
				data.phrase("phone", lang), place.phone, data.phrase("area", lang),
				place.city.area != null ? place.city.area.name.show(lang) : "", "id", place.id };
		out.f(1).f(1).f(0).f(1).f(1).f(1).f(1);
		item(out, place, 0, lang, ext);
		out.empty(4);
	}

	/** Category names that match the typed text, as "<code>#<name>#0#" each. */
	private void categories(String reqId, Fields f, Protocol.Session s, Fields.Out out) {
		f.skip(4);
		f.skip(1);
		String text = f.next();
		List<MapData.Category> list = new ArrayList<MapData.Category>();
		for (MapData.Category c : data.categories) {
			if (c.name.match(text) > 0) {
				list.add(c);
			}
		}
		out.raw("$$RSII#").f(1).f(reqId).f(0).f(1).f(1).f(0).f(list.size());
		for (MapData.Category c : list) {
			out.f(c.code).f(c.name.show(s.lang)).f(0);
		}
	}
}
