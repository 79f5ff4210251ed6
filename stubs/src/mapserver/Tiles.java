/*
 * Stand-in for the map server that the client talks to; this file answers RQMA, the map tiles: for
 * each entry it draws a PNG (java.awt, headless) of the entry's centre, size, scale and map type,
 * with a coordinate grid and the streets, roads, cities and places of the data files inside it. It
 * also draws the small ad banners the client fetches by GET.
 *
 * Request: "$$RQMA#NNN#" then NNN entries of 25 fields (sequence number, user, password, 03, 100, 1,
 * 100, 03, "", "", easting, northing, zone, hemisphere, width, height, map scale, type, layer,
 * detail, "", "", 0, 0, FINE) then "#####". Reply: "$$RSMA#<count>#" then per entry "<sequence>#1#"
 * + 8 fields + "0#" (no label point) + 2 fields + "<map scale>#<type>#<w>#<h>#<metres per pixel
 * d.dddd>#" + 4 fields + "<length>#" + the PNG's bytes + "#"; or "<sequence>#0#<message>#<code>#<sub>#"
 * (101/2 no coverage, 101/5 unknown zone). The 8 fields are the tile's box in the server's frame;
 * the 4 are the grid step in metres, the streets and places drawn, and "PNG". A tile of the
 * client's GPS grid (zone 1) is drawn around its centre converted to the server's frame.
 */
package mapserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Tiles {

	/** Metres per pixel times 10000 for a map scale, as the client computes it for vector maps. */
	static int scaleOf(int mapScale) {
		return (int) (mapScale * 1.694914);
	}

	private final MapData data;

	Tiles(MapData data) {
		this.data = data;
	}

	void answer(Protocol.Request r, Protocol.Session s, Fields.Out out) {
		Fields f = new Fields(r.block);
		int count = f.nextInt(0);
		out.raw("$$RSMA#").f(count);
		for (int i = 0; i < count; i++) {
			String[] e = new String[25];
			for (int k = 0; k < e.length; k++) {
				e[k] = f.next();
			}
			int cE = Fields.toInt(e[10], 0), cN = Fields.toInt(e[11], 0), zone = Fields.toInt(e[12], 0);
			int w = Math.max(1, Fields.toInt(e[14], 1)), h = Math.max(1, Fields.toInt(e[15], 1));
			int mapScale = Fields.toInt(e[16], 100000), type = Fields.toInt(e[17], 0);
			int scale = Math.max(1, scaleOf(mapScale));
			out.f(Fields.toInt(e[0], 0));
			if (zone != MapData.ZONE && zone != Frames.CLIENT_GRID) {
				out.f(0).f(data.phrase("nozone", s.lang)).f(101).f(5);
				continue;
			}
			// A tile of the client's GPS grid is drawn around its centre in the server's frame.
			int[] c = Frames.toServer(cE, cN, zone);
			cE = c[0];
			cN = c[1];
			if (!covered(cE, cN)) {
				out.f(0).f(data.phrase("nocoverage", s.lang)).f(101).f(2);
				continue;
			}
			int[] drawn = new int[3];
			byte[] png = png(cE, cN, w, h, scale, type, s.lang, drawn);
			int halfW = (int) ((long) w * scale / 20000), halfH = (int) ((long) h * scale / 20000);
			out.f(1).f(cE - halfW).f(cN - halfH).f(cE + halfW).f(cN + halfH).f(MapData.ZONE).f(e[13]).f(w).f(h);
			out.f(0).f(e[18]).f(e[19]);
			out.f(mapScale).f(type).f(w).f(h).f(scale / 10000 + "." + String.format("%04d", scale % 10000));
			out.f(drawn[0]).f(drawn[1]).f(drawn[2]).f("PNG");
			out.f(png.length).bytes(png).raw("#");
		}
	}

	/** Within 60 km of a city of the gazetteer. */
	private boolean covered(int e, int n) {
		for (MapData.City c : data.cities) {
			if (Math.hypot(c.e - e, c.n - n) < 60000) {
				return true;
			}
		}
		return false;
	}

	/** The tile's picture; drawn[] gets the grid step in metres, the streets and the places drawn. */
	byte[] png(int cE, int cN, int w, int h, int scale, int type, String lang, int[] drawn) {
		final double mpp = scale / 10000.0, left = cE - w * mpp / 2, top = cN + h * mpp / 2;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		boolean photo = type == 2 || type == 3;
		if (photo) {
			// A ground texture fixed to the grid (value noise over 120 m and 30 m cells), so neighbouring tiles join up.
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					double e = left + x * mpp, n = top - y * mpp;
					double v = 0.65 * noise(e / 120, n / 120) + 0.35 * noise(e / 30, n / 30);
					img.setRGB(x, y, new Color((int) (75 + 70 * v), (int) (95 + 45 * v), (int) (55 + 25 * v)).getRGB());
				}
			}
		} else {
			g.setColor(type == 1 ? new Color(250, 240, 205) : new Color(242, 239, 233));
			g.fillRect(0, 0, w, h);
		}
		// Grid: the smallest round step that is at least 60 pixels apart, labelled in km.
		int step = 50;
		for (int st : new int[] { 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000 }) {
			step = st;
			if (st / mpp >= 60) {
				break;
			}
		}
		drawn[0] = step;
		Font small = new Font("SansSerif", Font.PLAIN, 9);
		g.setFont(small);
		g.setStroke(new BasicStroke(1));
		for (long ge = (long) Math.ceil(left / step) * step; ge <= left + w * mpp; ge += step) {
			int x = (int) Math.round((ge - left) / mpp);
			g.setColor(photo ? new Color(255, 255, 255, 90) : new Color(190, 200, 215));
			g.drawLine(x, 0, x, h);
			g.setColor(photo ? Color.WHITE : new Color(90, 100, 130));
			g.drawString(km(ge), x + 2, 10);
		}
		for (long gn = (long) Math.ceil((top - h * mpp) / step) * step; gn <= top; gn += step) {
			int y = (int) Math.round((top - gn) / mpp);
			g.setColor(photo ? new Color(255, 255, 255, 90) : new Color(190, 200, 215));
			g.drawLine(0, y, w, y);
			g.setColor(photo ? Color.WHITE : new Color(90, 100, 130));
			g.drawString(km(gn), 2, y - 2);
		}
		// Streets and roads.
		if (type != 2) {
			for (MapData.Street st : data.streets) {
				boolean road = st.speed >= 80, in = false;
				for (int i = 1; i < st.e.length; i++) {
					int x1 = px(st.e[i - 1], left, mpp), y1 = py(st.n[i - 1], top, mpp);
					int x2 = px(st.e[i], left, mpp), y2 = py(st.n[i], top, mpp);
					if (Math.max(x1, x2) < -5 || Math.min(x1, x2) > w + 5 || Math.max(y1, y2) < -5 || Math.min(y1, y2) > h + 5) {
						continue;
					}
					in = true;
					int width = Math.max(2, (int) Math.round((road ? 24 : 14) / Math.max(mpp, 1)));
					g.setStroke(new BasicStroke(Math.min(width, 12) + 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					g.setColor(new Color(150, 150, 150));
					g.drawLine(x1, y1, x2, y2);
					g.setStroke(new BasicStroke(Math.min(width, 12), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					g.setColor(road ? new Color(245, 170, 60) : type == 3 ? new Color(250, 230, 120) : Color.WHITE);
					g.drawLine(x1, y1, x2, y2);
				}
				if (in) {
					drawn[1]++;
					if (mpp <= 6 || road) {
						int[] m = st.middle();
						label(g, st.name, lang, px(m[0], left, mpp), py(m[1], top, mpp), new Color(40, 40, 40));
					}
				}
			}
		}
		// Cities when zoomed out, places when zoomed in.
		g.setStroke(new BasicStroke(1));
		for (MapData.City c : data.cities) {
			int x = px(c.e, left, mpp), y = py(c.n, top, mpp);
			if (mpp > 6 && x >= 0 && x < w && y >= 0 && y < h) {
				g.setColor(new Color(180, 30, 30));
				g.fillOval(x - 4, y - 4, 8, 8);
				g.setFont(new Font("SansSerif", Font.BOLD, 11));
				label(g, c.name, lang, x, y - 6, photo ? Color.WHITE : new Color(120, 0, 0));
				g.setFont(small);
			}
		}
		for (MapData.Place p : data.places) {
			int x = px(p.e, left, mpp), y = py(p.n, top, mpp);
			if (mpp <= 12 && x >= 0 && x < w && y >= 0 && y < h) {
				drawn[2]++;
				g.setColor(new Color(30, 90, 200));
				g.fillOval(x - 3, y - 3, 7, 7);
				if (mpp <= 4) {
					label(g, p.name, lang, x, y - 5, photo ? Color.WHITE : new Color(20, 50, 140));
				}
			}
		}
		g.dispose();
		return encode(img);
	}

	/** Smooth noise in 0..1: hashed values at whole coordinates, blended between them. */
	private static double noise(double x, double y) {
		long x0 = (long) Math.floor(x), y0 = (long) Math.floor(y);
		double fx = x - x0, fy = y - y0;
		fx = fx * fx * (3 - 2 * fx);
		fy = fy * fy * (3 - 2 * fy);
		double a = hash(x0, y0), b = hash(x0 + 1, y0), c = hash(x0, y0 + 1), d = hash(x0 + 1, y0 + 1);
		return (a + (b - a) * fx) * (1 - fy) + (c + (d - c) * fx) * fy;
	}

	private static double hash(long x, long y) {
		long h = x * 73856093L ^ y * 19349663L;
		h ^= h >>> 13;
		h *= 0x5bd1e995L;
		h ^= h >>> 15;
		return (h & 0xffff) / 65535.0;
	}

	private static int px(int e, double left, double mpp) {
		return (int) Math.round((e - left) / mpp);
	}

	private static int py(int n, double top, double mpp) {
		return (int) Math.round((top - n) / mpp);
	}

	private static String km(long metres) {
		return metres % 1000 == 0 ? String.valueOf(metres / 1000) : String.format("%.1f", metres / 1000.0);
	}

	/** A name centred on a point, in the language when the font has its letters, else in English. */
	private static void label(Graphics2D g, MapData.Name name, String lang, int x, int y, Color color) {
		String text = name.show(lang);
		if (g.getFont().canDisplayUpTo(text) != -1) {
			text = name.alts[0];
		}
		g.setColor(color);
		g.drawString(text, x - g.getFontMetrics().stringWidth(text) / 2, y);
	}

	private static byte[] encode(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The ad banner n: its caption from the texts' ADS section, one line per ad. */
	byte[] ad(int n, String lang) {
		String[] lines = String.valueOf(data.text("ADS", lang)).split("\n");
		String caption = n >= 1 && n <= lines.length ? lines[n - 1].trim() : "";
		BufferedImage img = new BufferedImage(128, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(253, 200, 0));
		g.fillRect(0, 0, 128, 40);
		g.setColor(new Color(60, 40, 0));
		g.drawRect(0, 0, 127, 39);
		g.setFont(new Font("SansSerif", Font.BOLD, 11));
		g.drawString(caption, Math.max(2, (128 - g.getFontMetrics().stringWidth(caption)) / 2), 24);
		g.dispose();
		return encode(img);
	}
}
