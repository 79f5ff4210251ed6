/*
 * Stand-in for the map server that the client talks to; this file answers the map tiles (RQMA)
 * and the routes (RQRO) of the second code line, the one whose requests start "$$RQMR#3.32#".
 * The pictures come from Tiles and the routes from Routes; only the wire format is this line's.
 *
 * RQMA: "RQMA#<n>#" then n entries of 27 fields (sequence, "", "", zoom mode, zoom bias, 1, bias,
 * mode, "", "", easting, northing, zone, hemisphere, width, height, zoom, map type (0 vector,
 * 1 road, 2 aerial, 3 hybrid), 4 fields, pending route, route id, 0, 0, FINE). Reply per entry:
 * "<sequence>#1#" + the centre's 8 point fields as sent + "0###<zoom>#<type>###<units a pixel>######
 * <copyright>#<length>#<PNG>#", or "<sequence>#0#<message>#<code>#<sub>#" where there are no maps.
 *
 * RQRO: "RQRO#<n>#" then n blocks "<sequence>###<zoom mode>#<bias>#<route id>#<op>#": op 2 drops a
 * kept route and has no reply; otherwise "<speed>#<route type>#<2 navigation|3 list>#<vehicle>#
 * <toll>#3#...#1#<start: 8 point fields>1#-1#1#<end: 8 point fields>" (route id 0: a new route
 * between them), the wanted geometry ("1#..." or "0#") and a page of the list
 * ("1#1#1##<first>#<last>#3#"). Reply per block: "<units>#<route id>#1#" + 11 fields + title +
 * "1#<km>#<seconds>#<legs>#<list size>#0#0##" + "0#0#" +
 * the polyline (count, 8 fields a point) + the page of list lines (text, maneuver, ..., point,
 * "1" for a step's heading line or "0" for its distance line) + the maneuvers (navigation only);
 * or "<units>#0#0#<message>#113#20#" when a point lies where there are no maps.
 */
package mapserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class Map332 {

	private final MapData data;
	private final Tiles tiles;
	private final Routes routes;
	private final AtomicInteger nextRoute = new AtomicInteger(1);
	private final Map<Integer, Routes.Route> kept = Collections.synchronizedMap(new LinkedHashMap<Integer, Routes.Route>() {
		protected boolean removeEldestEntry(Map.Entry<Integer, Routes.Route> eldest) {
			return size() > 16;
		}
	});

	Map332(MapData data) {
		this.data = data;
		tiles = new Tiles(data);
		routes = new Routes(data);
	}

	/** Within 60 km of a city of the gazetteer. */
	private boolean covered(int[] p) {
		for (MapData.City c : data.cities) {
			if (Math.hypot(c.e - p[0], c.n - p[1]) < 60000) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A point of the client (UTM of the server's zone, the client's grid, or else millionths of a
	 * degree) in the server's frame, and the frame that answers go back in.
	 */
	private static int[] toServer(int x, int y, int zone) {
		if (zone == MapData.ZONE || zone == Frames.CLIENT_GRID) {
			int[] p = Frames.toServer(x, y, zone);
			return new int[] { p[0], p[1], zone };
		}
		double[] u = Frames.forward(MapData.ZONE, y / 1e6, x / 1e6);
		return new int[] { (int) Math.round(u[0]), (int) Math.round(u[1]), MapData.ZONE };
	}

	/** A point of the server's frame as the client's 8 point fields in the frame. */
	private static Fields.Out point(Fields.Out out, int[] p, int frame) {
		int[] q = Frames.fromServer(p[0], p[1], frame);
		return out.point(q[0], q[1], frame);
	}

	void tiles(Fields f, String lang, Fields.Out out) {
		int count = f.nextInt(0);
		out.raw("$$RSMA#").f(count);
		for (int i = 0; i < count; i++) {
			String[] e = new String[27];
			for (int k = 0; k < e.length; k++) {
				e[k] = f.next();
			}
			int x = Fields.toInt(e[10], 0), y = Fields.toInt(e[11], 0), zone = Fields.toInt(e[12], 0);
			int w = Math.max(1, Fields.toInt(e[14], 1)), h = Math.max(1, Fields.toInt(e[15], 1));
			int zoom = Fields.toInt(e[16], 100000), type = Fields.toInt(e[17], 0);
			out.f(e[0]);
			int[] c = toServer(x, y, zone);
			if (!covered(c)) {
				out.f(0).f(data.phrase("nocoverage", lang)).f(101).f(2);
				continue;
			}
			// Metres per pixel times 10000, as the client derives it from the zoom; in its degree
			// mode (5) the client counts millionths of a degree, 8.98 to the metre.
			int scale = Math.max(1, Tiles.scaleOf(zoom));
			double units = scale * (e[3].equals("5") ? 8.982708287 : 1) / 10000.0;
			byte[] png = tiles.png(c[0], c[1], w, h, scale, type, lang, new int[3]);
			String provider = data.text(type == 0 ? "VECTOR_MAP_PROVIDER" : type == 1 ? "RASTER_MAP_PROVIDER" : "AERIAL_MAP_PROVIDER", lang);
			out.f(1).f(e[4]).f(e[3]).f(0).f(0).f(x).f(y).f(zone).f(e[13]).f(0).empty(2).f(zoom).f(type).empty(2);
			out.f(String.format(Locale.ROOT, "%.4f", units)).empty(5).f(provider == null ? "" : provider.trim()).f(png.length).bytes(png).raw("#");
		}
	}

	void routes(Fields f, String lang, Fields.Out out) {
		int blocks = f.nextInt(1);
		List<byte[]> replies = new ArrayList<byte[]>();
		for (int b = 0; b < blocks && f.more(); b++) {
			f.skip(5);
			int id = f.nextInt(0);
			if (f.next().equals("2")) {
				kept.remove(id);
				continue;
			}
			f.skip(1);
			String routeType = f.next();
			boolean navigation = f.next().equals("2");
			f.skip(11);
			int[] from = point(f);
			f.skip(3);
			int[] to = point(f);
			int max = Integer.MAX_VALUE, first = 0, last = 8;
			if (f.next().equals("1") && navigation) {
				if (f.next().equals("1")) {
					f.skip(1);
				}
				f.skip(1);
				max = Math.max(2, f.nextInt(Integer.MAX_VALUE));
				f.skip(1);
			}
			for (int slot = 0; slot < 2; slot++) {
				if (f.next().equals("1")) {
					f.skip(3);
					first = f.nextInt(0);
					last = f.nextInt(8);
					f.skip(1);
				}
			}
			Fields.Out block = new Fields.Out().f(1);
			Routes.Route route = kept.get(id);
			if (route == null && (!covered(from) || !covered(to))) {
				// Code 113: the client keeps the message with the route's results and shows it.
				replies.add(block.f(0).f(0).f(data.phrase("noroute", lang)).f(113).f(20).toBytes());
				continue;
			}
			if (route == null) {
				// Route type 0 is the shortest route, the others the fastest.
				route = routes.route(from, to, routeType.equals("0") || routeType.equals("3"), lang);
				id = nextRoute.getAndIncrement();
				kept.put(id, route);
			}
			List<String[]> lines = lines(route, lang);
			block.f(id).f(1).empty(11).f(route.title);
			block.f(1).f(String.format(Locale.ROOT, "%.1f", route.length / 1000.0)).f(route.seconds).f(route.legs.size()).f(lines.size()).f(0).f(0).empty(1);
			block.f(0).f(0);
			// The polyline, thinned to the most points the client takes.
			int step = Math.max(1, (route.pts.size() + max - 1) / max);
			List<int[]> pts = new ArrayList<int[]>();
			for (int i = 0; i < route.pts.size(); i += step) {
				pts.add(route.pts.get(i));
			}
			if (step > 1) {
				pts.add(route.pts.get(route.pts.size() - 1));
			}
			block.f(pts.size());
			for (int[] p : pts) {
				point(block, p, from[2]);
			}
			if (navigation) {
				block.f(0);
				maneuvers(block, route, lang);
			} else {
				int end = Math.min(lines.size() - 1, last);
				block.f(Math.max(0, end - first + 1));
				for (int i = first; i <= end; i++) {
					String[] l = lines.get(i);
					point(block.f(l[0]).f(l[1]).empty(4).f(0).f(1), new int[] { Fields.toInt(l[3], 0), Fields.toInt(l[4], 0) }, from[2]);
					block.empty(1).f(l[2]).empty(7);
				}
				block.f(0);
			}
			replies.add(block.toBytes());
		}
		out.raw("$$RSRO#").f(replies.size());
		for (byte[] reply : replies) {
			out.bytes(reply);
		}
	}

	/** The 8 point fields: the point in the server's frame. */
	private static int[] point(Fields f) {
		f.skip(4);
		int x = f.nextInt(0), y = f.nextInt(0), zone = f.nextInt(MapData.ZONE);
		f.skip(1);
		return toServer(x, y, zone);
	}

	/** The list: a heading line per leg (text, maneuver, "1", point) and a line for its length ("0"); then the arrival. */
	private List<String[]> lines(Routes.Route route, String lang) {
		List<String[]> items = new ArrayList<String[]>();
		for (int i = 0; i < route.legs.size(); i++) {
			Routes.Leg leg = route.legs.get(i);
			int[] p = route.pts.get(leg.rank);
			int[] q = route.pts.get(i + 1 < route.legs.size() ? route.legs.get(i + 1).rank : route.pts.size() - 1);
			String key = i == 0 ? "start" : leg.maneuver == 2 ? "right" : leg.maneuver == 3 ? "left" : leg.maneuver == 12 ? "uturn" : "straight";
			items.add(new String[] { data.phrase(key, lang).replace("%s", name(leg, lang)), "" + leg.maneuver, "1", "" + p[0], "" + p[1] });
			String dist = leg.length < 1000 ? leg.length + " " + data.phrase("m", lang) : (leg.length / 100) / 10.0 + " " + data.phrase("km", lang);
			items.add(new String[] { data.phrase("drive", lang).replace("%s", dist), "" + leg.maneuver, "0", "" + q[0], "" + q[1] });
		}
		int[] end = route.pts.get(route.pts.size() - 1);
		items.add(new String[] { data.phrase("arrive", lang), "100", "1", "" + end[0], "" + end[1] });
		return items;
	}

	private String name(Routes.Leg leg, String lang) {
		return leg.street != null ? leg.street.name.show(lang) : data.phrase("unnamed", lang);
	}

	/**
	 * The junction of a leg's first point, from which the client draws the turn icon: "1#<exits>#<exit
	 * number>#0#1#<edges>#" then per edge "<1 the exit|0>#<degrees clockwise from straight ahead>#";
	 * the road straight on and the exit (straight on at the start); "0#" for the arrival.
	 */
	private static void junction(Fields.Out out, Routes.Route route, Routes.Leg leg) {
		if (leg == null) {
			out.f(0);
			return;
		}
		int turn = 0;
		if (leg.rank > 0 && leg.rank + 1 < route.pts.size()) {
			int[] a = route.pts.get(leg.rank - 1), p = route.pts.get(leg.rank), b = route.pts.get(leg.rank + 1);
			turn = (int) Math.round(Math.toDegrees(Math.atan2(b[0] - p[0], b[1] - p[1]) - Math.atan2(p[0] - a[0], p[1] - a[1])));
			turn = (turn % 360 + 360) % 360;
		}
		out.f(1).f(1).f(1).f(0).f(1);
		if (turn == 0) {
			out.f(1).f(1).f(0);
		} else {
			out.f(2).f(0).f(0).f(1).f(turn);
		}
	}

	/** One maneuver per leg at its first point (4 on, 2 right, 3 left, 12 back), then the arrival (100). */
	private void maneuvers(Fields.Out out, Routes.Route route, String lang) {
		out.f(route.legs.size() + 1);
		for (int i = 0; i <= route.legs.size(); i++) {
			Routes.Leg leg = i < route.legs.size() ? route.legs.get(i) : null;
			int speed = leg == null || leg.street == null ? 30 : leg.street.speed;
			out.f(0).f(leg == null ? route.pts.size() - 1 : leg.rank).empty(3).f(leg == null ? 0 : leg.length).f(1);
			out.empty(1).f(data.country.show(lang)).empty(3).f(leg == null ? "" : name(leg, lang)).f("").f(leg == null || leg.street == null
					|| leg.street.city == null ? "" : leg.street.city.name.show(lang)).empty(2).f(0);
			out.f(0);
			junction(out, route, leg);
			out.empty(3).f(leg == null ? 0 : leg.seconds).f(leg == null ? 100 : i == 0 ? 4 : leg.maneuver).f(0).f(speed)
					.f(speed >= 80 ? 2 : 0);
		}
	}
}
