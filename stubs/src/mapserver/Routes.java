/*
 * Stand-in for the map server that the client talks to; this file answers RQRO: it computes a
 * route between two points over the gazetteer's streets and roads (or, away from them, along grid
 * legs), and answers it three ways: the navigation route (geometry plus one record per leg), a page
 * of turn instructions, or the part of the route inside one map tile.
 *
 * The route's header gives its time in seconds and its length in whole km (the client shows it after
 * "Distance:" with the km unit). A request block: "<id>#<area>#<class>#3#100#<route id>#<op>#<scale>#1#2#<route type>#<setting>#
 * <0 navigation|1 list>#<language>#<azimuth>#" then the start and the end ("1#<az>#1#<8 point
 * fields>" or empty when the route id names a kept route), then either "[1#1#0#0#5000#0#|0#]1#1##
 * <x>#<y>#3" (no tile) or "1#0#1#<width>#<height>#<8 point fields of the tile centre>#0" (a tile).
 * Op 2 drops a kept route and has no reply block. Points may come in the client's GPS grid (zone 1);
 * the route is computed in the server's frame and its points are sent back in the frame of the
 * request's start point (or of the tile).
 */
package mapserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Routes {

	private static final int PAGE = 10;

	/** A computed route: its polyline and its legs (runs along one street). */
	static final class Route {
		final List<int[]> pts = new ArrayList<int[]>();
		final List<Leg> legs = new ArrayList<Leg>();
		int length, seconds, frame = MapData.ZONE;
		String title = "";
	}

	static final class Leg {
		int rank, length, seconds, maneuver;
		boolean ramp;
		MapData.Street street;
	}

	private final MapData data;
	private final List<int[]> nodes = new ArrayList<int[]>();
	private final Map<Long, Integer> nodeIds = new HashMap<Long, Integer>();
	/** Edges: from, to, street index. */
	private final List<int[]> edges = new ArrayList<int[]>();

	Routes(MapData data) {
		this.data = data;
		for (int s = 0; s < data.streets.size(); s++) {
			MapData.Street st = data.streets.get(s);
			for (int i = 1; i < st.e.length; i++) {
				edges.add(new int[] { node(st.e[i - 1], st.n[i - 1]), node(st.e[i], st.n[i]), s });
			}
		}
	}

	private int node(int e, int n) {
		Long key = ((long) e << 32) | (n & 0xffffffffL);
		Integer id = nodeIds.get(key);
		if (id == null) {
			id = nodes.size();
			nodes.add(new int[] { e, n });
			nodeIds.put(key, id);
		}
		return id;
	}

	// ---------------------------------------------------------------- the request

	void answer(Protocol.Request r, Protocol.Session s, Fields.Out out) {
		Fields f = new Fields(r.block);
		int blocks = f.nextInt(1);
		List<byte[]> replies = new ArrayList<byte[]>();
		for (int b = 0; b < blocks && f.more(); b++) {
			String reqId = f.next(), area = f.next(), cls = f.next();
			f.skip(2);
			int routeId = f.nextInt(0);
			String op = f.next();
			if (op.equals("2")) {
				s.results.remove(routeId);
				continue;
			}
			int scale = scale(f.next());
			f.skip(2);
			String routeType = f.next(), setting = f.next(), listFlag = f.next(), lang = f.next(), azimuth = f.next();
			int[] start = endpoint(f), end = endpoint(f);
			int x = 0, y = PAGE - 1, frame = start != null ? start[2] : MapData.ZONE;
			int[] tile = null;
			if (f.next().equals("1") && f.next().equals("0")) {
				f.skip(1);
				int w = f.nextInt(0), h = f.nextInt(0);
				f.skip(4);
				int e = f.nextInt(0), n = f.nextInt(0);
				frame = f.nextInt(MapData.ZONE);
				f.skip(2);
				int[] c = Frames.toServer(e, n, frame);
				e = c[0];
				n = c[1];
				int halfW = (int) ((long) w * scale / 20000) + 1, halfH = (int) ((long) h * scale / 20000) + 1;
				tile = new int[] { e - halfW, n - halfH, e + halfW, n + halfH };
			} else {
				if (f.peek(0).equals("0")) {
					f.skip(4);
				}
				f.skip(3);
				x = f.nextInt(0);
				y = f.nextInt(PAGE - 1);
				f.skip(1);
			}
			Fields.Out block = new Fields.Out();
			Route route = null;
			if (routeId != 0) {
				Object kept = s.results.get(routeId);
				route = kept instanceof Route ? (Route) kept : null;
			} else if (start != null && end != null) {
				route = route(start, end, routeType.equals("1"), s.lang);
				route.frame = frame;
				routeId = s.keep(route);
			}
			block.f(reqId).f(routeId);
			if (route == null) {
				block.f(0).f(data.phrase("noroute", s.lang)).f(112).f(20);
				replies.add(block.toBytes());
				continue;
			}
			if (tile == null && start == null) {
				frame = route.frame;
			}
			boolean navigation = tile == null && listFlag.equals("0");
			block.f(1).f(area).f(cls).f(3).f(100).f(navigation ? 0 : 1).f(routeType).f(setting).f(lang).f(azimuth);
			List<String[]> items = tile == null && !navigation ? instructions(route, s.lang) : null;
			block.f(tile == null ? 1 : 2).f(x / PAGE).f(route.title).f(route.length == 0 ? 0 : Math.max(1, (route.length + 500) / 1000)).f(route.seconds)
					.f(items == null ? route.legs.size() : items.size()).f(x);
			block.f(0).f(0);
			geometry(block, tile != null ? clip(route.pts, tile) : navigation ? route.pts : new ArrayList<int[]>(), frame);
			if (navigation) {
				legs(block, route, s.lang, frame);
			} else if (items != null) {
				int last = Math.min(items.size() - 1, Math.min(y, x + PAGE - 1));
				block.f(Math.max(0, last - x + 1));
				for (int i = x; i <= last; i++) {
					String[] it = items.get(i);
					int[] at = Frames.fromServer(Fields.toInt(it[3], 0), Fields.toInt(it[4], 0), frame);
					block.f(it[0]).f(it[1]).empty(5).f(0).f(1).point(at[0], at[1], frame).f(it[2]).empty(7);
				}
			} else {
				block.f(0);
			}
			replies.add(block.toBytes());
		}
		out.raw("$$RSRO#").f(replies.size());
		for (byte[] reply : replies) {
			out.bytes(reply);
		}
	}

	/** The scale field "<whole>.<rest>" that the client writes from scale/10000 and scale%10000. */
	private static int scale(String text) {
		int dot = text.indexOf('.');
		return dot < 0 ? Fields.toInt(text, 0) * 10000 : Fields.toInt(text.substring(0, dot), 0) * 10000
				+ Fields.toInt(text.substring(dot + 1), 0);
	}

	/** "1#<x>#1#<8 point fields>" or an empty field: the point in the server's frame, and its zone. */
	private static int[] endpoint(Fields f) {
		if (!f.next().equals("1")) {
			return null;
		}
		f.skip(2 + 4);
		int e = f.nextInt(0), n = f.nextInt(0), zone = f.nextInt(MapData.ZONE);
		f.skip(1);
		int[] p = Frames.toServer(e, n, zone);
		return new int[] { p[0], p[1], zone };
	}

	/** The geometry as the client's point tree: one group, one node whose points are base*1000 + offset. */
	private static void geometry(Fields.Out out, List<int[]> serverPts, int frame) {
		out.f(serverPts.size());
		if (serverPts.isEmpty()) {
			return;
		}
		List<int[]> pts = new ArrayList<int[]>();
		for (int[] p : serverPts) {
			pts.add(Frames.fromServer(p[0], p[1], frame));
		}
		int minE = Integer.MAX_VALUE, minN = Integer.MAX_VALUE;
		for (int[] p : pts) {
			minE = Math.min(minE, p[0]);
			minN = Math.min(minN, p[1]);
		}
		out.f(0).f(0).f(1).f(frame).f(0).f(0).f(1).f(minE / 1000).f(minN / 1000).f(pts.size());
		for (int[] p : pts) {
			out.f(p[0] - minE / 1000 * 1000).f(p[1] - minN / 1000 * 1000);
		}
		out.raw("#");
	}

	/** One record per leg: the index of its first point, its street, its length, the maneuver that starts it. */
	private void legs(Fields.Out out, Route route, String lang, int frame) {
		out.f(route.legs.size());
		for (Leg leg : route.legs) {
			int[] p = Frames.fromServer(route.pts.get(leg.rank)[0], route.pts.get(leg.rank)[1], frame);
			out.f(0).f(leg.rank).empty(5).f(1);
			out.empty(1).f(data.country.show(lang)).empty(3).f(name(leg, lang)).empty(4).f(0);
			out.f(1).point(p[0], p[1], frame).empty(3);
			out.f(leg.length).f(leg.maneuver).f(leg.ramp ? 1 : 0).f(leg.length).f(0);
		}
	}

	private String name(Leg leg, String lang) {
		return leg.street != null ? leg.street.name.show(lang) : data.phrase("unnamed", lang);
	}

	/** The instruction list: a header per leg (text, length, "1") and a line for its length ("0"); then the arrival. */
	private List<String[]> instructions(Route route, String lang) {
		List<String[]> items = new ArrayList<String[]>();
		for (int i = 0; i < route.legs.size(); i++) {
			Leg leg = route.legs.get(i);
			int[] p = route.pts.get(leg.rank);
			int[] q = route.pts.get(i + 1 < route.legs.size() ? route.legs.get(i + 1).rank : route.pts.size() - 1);
			String key = i == 0 ? "start" : leg.maneuver == 2 ? "right" : leg.maneuver == 3 ? "left" : leg.maneuver == 12 ? "uturn"
					: "straight";
			items.add(new String[] { data.phrase(key, lang).replace("%s", name(leg, lang)), "" + leg.length, "1", "" + p[0], "" + p[1] });
			String dist = leg.length < 1000 ? leg.length + " " + data.phrase("m", lang)
					: (leg.length / 100) / 10.0 + " " + data.phrase("km", lang);
			items.add(new String[] { data.phrase("drive", lang).replace("%s", dist), "" + leg.length, "0", "" + q[0], "" + q[1] });
		}
		int[] end = route.pts.get(route.pts.size() - 1);
		items.add(new String[] { data.phrase("arrive", lang), "" + route.length, "1", "" + end[0], "" + end[1] });
		return items;
	}

	// ---------------------------------------------------------------- computing a route

	/** Nearest point on an edge: edge index, fraction along it, distance. */
	private double[] snap(int[] p) {
		double[] best = null;
		for (int i = 0; i < edges.size(); i++) {
			int[] a = nodes.get(edges.get(i)[0]), b = nodes.get(edges.get(i)[1]);
			double dx = b[0] - a[0], dy = b[1] - a[1], len2 = dx * dx + dy * dy;
			double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / len2));
			double d = Math.hypot(a[0] + t * dx - p[0], a[1] + t * dy - p[1]);
			if (best == null || d < best[2]) {
				best = new double[] { i, t, d };
			}
		}
		return best;
	}

	Route route(int[] from, int[] to, boolean shortest, String lang) {
		int[] start = { from[0], from[1] }, end = { to[0], to[1] };
		double[] s = snap(start), t = snap(end);
		List<int[]> pts = new ArrayList<int[]>();
		List<MapData.Street> via = new ArrayList<MapData.Street>();
		if (s == null || t == null || s[2] > 3000 || t[2] > 3000 || !path(s, t, shortest, pts, via)) {
			pts.clear();
			via.clear();
			pts.add(start);
			pts.add(new int[] { end[0], start[1] });
			pts.add(end);
			via.add(null);
			via.add(null);
		} else {
			pts.add(0, start);
			via.add(0, via.isEmpty() ? null : via.get(0));
			pts.add(end);
			via.add(via.get(via.size() - 1));
		}
		return build(pts, via, lang);
	}

	/** Dijkstra from the start's snap point to the end's: fills the points and each edge's street. */
	private boolean path(double[] s, double[] t, boolean shortest, List<int[]> pts, List<MapData.Street> via) {
		int n = nodes.size(), S = n, T = n + 1, es = (int) s[0], et = (int) t[0];
		int[][] at = new int[n + 2][];
		for (int i = 0; i < n; i++) {
			at[i] = nodes.get(i);
		}
		at[S] = along(edges.get(es), s[1]);
		at[T] = along(edges.get(et), t[1]);
		// The edges the two points lie on are split at them; every link is (node, node, street).
		List<int[]> links = new ArrayList<int[]>();
		for (int i = 0; i < edges.size(); i++) {
			int[] e = edges.get(i);
			if (i != es && i != et) {
				links.add(e);
				continue;
			}
			List<double[]> chain = new ArrayList<double[]>();
			chain.add(new double[] { 0, e[0] });
			if (i == es) {
				chain.add(new double[] { s[1], S });
			}
			if (i == et) {
				chain.add(new double[] { t[1], T });
			}
			chain.add(new double[] { 1, e[1] });
			Collections.sort(chain, new Comparator<double[]>() {
				public int compare(double[] a, double[] b) {
					return Double.compare(a[0], b[0]);
				}
			});
			for (int k = 1; k < chain.size(); k++) {
				links.add(new int[] { (int) chain.get(k - 1)[1], (int) chain.get(k)[1], e[2] });
			}
		}
		double[] dist = new double[n + 2];
		int[] prev = new int[n + 2], prevStreet = new int[n + 2];
		boolean[] done = new boolean[n + 2];
		Arrays.fill(dist, Double.MAX_VALUE);
		Arrays.fill(prev, -1);
		dist[S] = 0;
		for (int u = S; u >= 0 && u != T;) {
			done[u] = true;
			for (int[] l : links) {
				int v = l[0] == u ? l[1] : l[1] == u ? l[0] : -1;
				if (v < 0 || done[v]) {
					continue;
				}
				double len = Math.hypot(at[v][0] - at[u][0], at[v][1] - at[u][1]);
				double cost = dist[u] + (shortest ? len : len / Math.max(5, data.streets.get(l[2]).speed));
				if (cost < dist[v]) {
					dist[v] = cost;
					prev[v] = u;
					prevStreet[v] = l[2];
				}
			}
			u = -1;
			for (int i = 0; i < n + 2; i++) {
				if (!done[i] && dist[i] < Double.MAX_VALUE && (u < 0 || dist[i] < dist[u])) {
					u = i;
				}
			}
		}
		if (prev[T] < 0) {
			return false;
		}
		for (int v = T; v != S; v = prev[v]) {
			pts.add(0, at[v]);
			via.add(0, data.streets.get(prevStreet[v]));
		}
		pts.add(0, at[S]);
		return true;
	}

	private int[] along(int[] edge, double t) {
		int[] a = nodes.get(edge[0]), b = nodes.get(edge[1]);
		return new int[] { (int) Math.round(a[0] + t * (b[0] - a[0])), (int) Math.round(a[1] + t * (b[1] - a[1])) };
	}

	/** Legs from the points and the street of each edge (via[i] is the street from point i to i+1). */
	private Route build(List<int[]> raw, List<MapData.Street> rawVia, String lang) {
		Route route = new Route();
		List<MapData.Street> via = new ArrayList<MapData.Street>();
		for (int i = 0; i < raw.size(); i++) {
			MapData.Street next = i < rawVia.size() ? rawVia.get(i) : null;
			if (i > 0 && Arrays.equals(raw.get(i), route.pts.get(route.pts.size() - 1))) {
				// A repeated point: the edge leaving it keeps its street.
				if (i < rawVia.size()) {
					via.set(via.size() - 1, next);
				}
				continue;
			}
			route.pts.add(raw.get(i));
			if (i < rawVia.size()) {
				via.add(next);
			}
		}
		if (route.pts.size() == 1) {
			route.pts.add(route.pts.get(0));
		}
		double lastHeading = 0;
		for (int i = 0; i + 1 < route.pts.size(); i++) {
			int[] a = route.pts.get(i), b = route.pts.get(i + 1);
			int len = (int) Math.round(Math.hypot(b[0] - a[0], b[1] - a[1]));
			MapData.Street st = i < via.size() ? via.get(i) : null;
			double heading = len == 0 ? lastHeading : Math.toDegrees(Math.atan2(b[0] - a[0], b[1] - a[1]));
			Leg leg = route.legs.isEmpty() ? null : route.legs.get(route.legs.size() - 1);
			boolean newLeg = leg == null || (st != leg.street && !(st == null && leg.street == null));
			if (st == null && leg != null && leg.street != null) {
				newLeg = false;
			}
			if (!newLeg && st == null && leg != null && Math.abs(turn(lastHeading, heading)) > 45) {
				newLeg = true;
			}
			if (newLeg) {
				leg = new Leg();
				leg.rank = i;
				leg.street = st;
				leg.maneuver = route.legs.isEmpty() ? 0 : maneuver(turn(lastHeading, heading));
				leg.ramp = st != null && st.speed >= 80 && !route.legs.isEmpty();
				route.legs.add(leg);
			}
			leg.length += len;
			leg.seconds += (int) Math.round(len / ((st != null ? st.speed : 30) / 3.6));
			if (len > 0) {
				lastHeading = heading;
			}
		}
		for (Leg leg : route.legs) {
			route.length += leg.length;
			route.seconds += leg.seconds;
		}
		if (!route.legs.isEmpty()) {
			route.title = name(route.legs.get(0), lang) + " - " + name(route.legs.get(route.legs.size() - 1), lang);
		}
		return route;
	}

	/** The turn from one heading to the next, in degrees, positive to the right. */
	private static double turn(double from, double to) {
		double d = to - from;
		while (d > 180) {
			d -= 360;
		}
		while (d <= -180) {
			d += 360;
		}
		return d;
	}

	/** 4 straight on, 2 right, 3 left, 12 turn back. */
	private static int maneuver(double turn) {
		return Math.abs(turn) <= 20 ? 4 : Math.abs(turn) > 150 ? 12 : turn > 0 ? 2 : 3;
	}

	/** The route's parts inside a box (min E, min N, max E, max N); a repeated point separates the parts. */
	static List<int[]> clip(List<int[]> pts, int[] box) {
		List<int[]> out = new ArrayList<int[]>();
		for (int i = 1; i < pts.size(); i++) {
			double[] c = clipSegment(pts.get(i - 1), pts.get(i), box);
			if (c == null) {
				continue;
			}
			int[] a = { (int) Math.round(c[0]), (int) Math.round(c[1]) }, b = { (int) Math.round(c[2]), (int) Math.round(c[3]) };
			if (!out.isEmpty() && !Arrays.equals(out.get(out.size() - 1), a)) {
				out.add(out.get(out.size() - 1));
				out.add(a);
			} else if (out.isEmpty()) {
				out.add(a);
			}
			out.add(b);
		}
		return out;
	}

	/** Liang-Barsky: the part of a segment inside the box, or null. */
	private static double[] clipSegment(int[] a, int[] b, int[] box) {
		double t0 = 0, t1 = 1, dx = b[0] - a[0], dy = b[1] - a[1];
		double[] p = { -dx, dx, -dy, dy }, q = { a[0] - box[0], box[2] - a[0], a[1] - box[1], box[3] - a[1] };
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0) {
				if (q[i] < 0) {
					return null;
				}
			} else {
				double t = q[i] / p[i];
				if (p[i] < 0) {
					t0 = Math.max(t0, t);
				} else {
					t1 = Math.min(t1, t);
				}
			}
		}
		return t0 > t1 ? null : new double[] { a[0] + t0 * dx, a[1] + t0 * dy, a[0] + t1 * dx, a[1] + t1 * dy };
	}
}
