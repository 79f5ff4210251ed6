package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the maneuver icons of the turn-by-turn screens into new images of the requested size.
 * Roads are grey, the path to take is a black arrow. Edge angles are degrees clockwise from
 * straight ahead, and the route always enters from the bottom.
 */
public final class TurnIcons {
    /** Left-hand traffic: roundabouts turn clockwise and U-turns go right. Set before each icon. */
    public static boolean leftHand = false;

    private static final int ROAD_COLOR = 0xAAAAAA;
    private static final int ARROW_COLOR = 0x000000;

    private TurnIcons() {
    }

    /**
     * A junction: every edge as a side road, the entry from the bottom and the exit edge (the
     * node's exitNumber-th enabled edge) as the arrow. Without an exit the arrow goes straight.
     */
    public static Image turnIcon(int width, int height, RouteNode node) {
        Image image = createImage(width, height);
        Graphics g = image.getGraphics();
        int size = Math.min(width, height);
        int lw = lineWidth(size);
        int cx = width / 2;
        int cy = height * 3 / 5;
        int reach = size * 2 / 5;
        node.spreadEdges(30);
        int exit = node.getExitEdge();
        for (int i = 0; i < node.edges.length; i++) {
            if (i != exit) {
                drawSpoke(g, lw, cx, cy, 0, reach, node.edges[i].index, ROAD_COLOR);
            }
        }
        LineDrawer.drawArrowLine(g, lw, cx, height - 1, cx, cy, ARROW_COLOR, ARROW_COLOR);
        drawArrow(g, lw, cx, cy, 0, reach, (exit >= 0) ? node.edges[exit].index : 0);
        return image;
    }

    /**
     * A roundabout: the ring with its edges, and the arrow entering from the bottom, going round in
     * the traffic direction and leaving by the exit edge.
     */
    public static Image roundaboutIcon(int width, int height, RouteNode node) {
        Image image = createImage(width, height);
        Graphics g = image.getGraphics();
        int size = Math.min(width, height);
        int lw = lineWidth(size);
        int cx = width / 2;
        int cy = height / 2;
        int ring = size / 5;
        int reach = size * 2 / 5;
        node.spreadEdges(30);
        int exit = node.getExitEdge();
        for (int i = 0; i < node.edges.length; i++) {
            drawSpoke(g, lw, cx, cy, ring, reach, node.edges[i].index, ROAD_COLOR);
        }
        drawRing(g, lw, cx, cy, ring, 0, 360, ROAD_COLOR);
        if (exit < 0) {
            return image;
        }
        int exitAngle = node.edges[exit].index;
        // Graphics arcs start at 3 o'clock and run counter-clockwise; the entry is at 6 o'clock.
        int end = 90 - exitAngle;
        int arc = ((end - 270) % 360 + 360) % 360;
        if (leftHand) {
            arc = arc - 360;
        }
        LineDrawer.drawArrowLine(g, lw, cx, height - 1, cx, cy + ring, ARROW_COLOR, ARROW_COLOR);
        drawRing(g, lw, cx, cy, ring, 270, arc, ARROW_COLOR);
        drawArrow(g, lw, cx, cy, ring, reach, exitAngle);
        return image;
    }

    /**
     * Up from the bottom, round a half circle and back down with the head pointing down; to the
     * left in right-hand traffic, mirrored for left-hand traffic.
     */
    public static Image uTurnIcon(int width, int height) {
        Image image = createImage(width, height);
        Graphics g = image.getGraphics();
        int size = Math.min(width, height);
        int lw = lineWidth(size);
        int cx = width / 2;
        int radius = size / 5;
        int top = height / 5 + radius;
        int up = leftHand ? cx - radius : cx + radius;
        int down = leftHand ? cx + radius : cx - radius;
        LineDrawer.drawArrowLine(g, lw, up, height - 1, up, top, ARROW_COLOR, ARROW_COLOR);
        drawRing(g, lw, cx, top, radius, 0, 180, ARROW_COLOR);
        LineDrawer.drawArrowLine(g, lw, down, top, down, height * 3 / 5, ARROW_COLOR, ARROW_COLOR);
        drawHead(g, lw, down, height * 3 / 5, 180);
        return image;
    }

    /**
     * A fork: side 1 keeps right, -1 keeps left; the other branch is drawn as a road.
     */
    public static Image keepIcon(int width, int height, int side) {
        Image image = createImage(width, height);
        Graphics g = image.getGraphics();
        int size = Math.min(width, height);
        int lw = lineWidth(size);
        int cx = width / 2;
        int cy = height * 3 / 5;
        int reach = size / 2;
        drawSpoke(g, lw, cx, cy, 0, reach, -30 * side, ROAD_COLOR);
        LineDrawer.drawArrowLine(g, lw, cx, height - 1, cx, cy, ARROW_COLOR, ARROW_COLOR);
        drawArrow(g, lw, cx, cy, 0, reach, 30 * side);
        return image;
    }

    /**
     * A motorway exit: the main road goes straight on, the ramp leaves to the right for side 1
     * and to the left for -1.
     */
    public static Image exitIcon(int width, int height, int side) {
        Image image = createImage(width, height);
        Graphics g = image.getGraphics();
        int size = Math.min(width, height);
        int lw = lineWidth(size);
        int road = width / 2 - side * size / 8;
        int cy = height * 3 / 5;
        LineDrawer.drawArrowLine(g, lw, road, height - 1, road, 0, ROAD_COLOR, ROAD_COLOR);
        LineDrawer.drawArrowLine(g, lw, road, height - 1, road, cy, ARROW_COLOR, ARROW_COLOR);
        drawArrow(g, lw, road, cy, 0, size * 2 / 5, 45 * side);
        return image;
    }

    /**
     * A flag on a pole, filled when solid is set and outlined otherwise.
     */
    public static Image flagIcon(int width, int height, boolean solid) {
        Image image = createImage(width, height);
        Graphics g = image.getGraphics();
        int pole = width / 3;
        int top = height / 6;
        int flagWidth = width / 2;
        int flagHeight = height / 3;
        g.setColor(ARROW_COLOR);
        g.fillRect(pole - 1, top, 2, height - 1 - height / 10 - top);
        g.setColor(ThemeManager.colorHighlight);
        if (solid) {
            g.fillRect(pole + 1, top, flagWidth, flagHeight);
        } else {
            g.drawRect(pole + 1, top, flagWidth - 1, flagHeight - 1);
        }
        return image;
    }

    /**
     * A map pin: a round head over a point at the bottom centre.
     */
    public static Image markerIcon(int width, int height) {
        Image image = createImage(width, height);
        Graphics g = image.getGraphics();
        int radius = Math.min(width, height) / 4;
        int cx = width / 2;
        int cy = height / 6 + radius;
        g.setColor(ThemeManager.colorHighlight);
        g.fillTriangle(cx - radius, cy, cx + radius, cy, cx, height - 1 - height / 10);
        g.fillArc(cx - radius, cy - radius, 2 * radius, 2 * radius, 0, 360);
        g.setColor(ARROW_COLOR);
        g.drawArc(cx - radius, cy - radius, 2 * radius, 2 * radius, 0, 360);
        return image;
    }

    /**
     * The destination: a chequered flag on a pole.
     */
    public static Image destinationIcon(int width, int height) {
        Image image = createImage(width, height);
        Graphics g = image.getGraphics();
        int pole = width / 3;
        int top = height / 6;
        int cell = Math.max(2, Math.min(width, height) / 10);
        g.setColor(ARROW_COLOR);
        g.fillRect(pole - 1, top, 2, height - 1 - height / 10 - top);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                if ((row + col) % 2 == 0) {
                    g.fillRect(pole + 1 + col * cell, top + row * cell, cell, cell);
                }
            }
        }
        g.drawRect(pole + 1, top, 4 * cell - 1, 3 * cell - 1);
        return image;
    }

    /** Mutable images start out white. */
    private static Image createImage(int width, int height) {
        return Image.createImage(width > 0 ? width : 1, height > 0 ? height : 1);
    }

    private static int lineWidth(int size) {
        return Math.max(2, size / 8);
    }

    /** A line from distance from to distance to along angle (degrees clockwise from up). */
    private static void drawSpoke(Graphics g, int lw, int cx, int cy, int from, int to, int angle, int color) {
        double rad = Math.toRadians(angle);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        LineDrawer.drawArrowLine(g, lw, cx + (int) (from * sin), cy - (int) (from * cos),
                cx + (int) (to * sin), cy - (int) (to * cos), color, color);
    }

    /** A spoke in the arrow colour, ending in a head. */
    private static void drawArrow(Graphics g, int lw, int cx, int cy, int from, int to, int angle) {
        drawSpoke(g, lw, cx, cy, from, to, angle, ARROW_COLOR);
        double rad = Math.toRadians(angle);
        drawHead(g, lw, cx + (int) (to * Math.sin(rad)), cy - (int) (to * Math.cos(rad)), angle);
    }

    /** A triangle 2 line widths long and 4 wide whose base is centred on (x, y). */
    private static void drawHead(Graphics g, int lw, int x, int y, int angle) {
        double rad = Math.toRadians(angle);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        int length = 2 * lw;
        g.setColor(ARROW_COLOR);
        g.fillTriangle(x + (int) (length * sin), y - (int) (length * cos),
                x + (int) (length * cos), y + (int) (length * sin),
                x - (int) (length * cos), y - (int) (length * sin));
    }

    /** A ring segment lw thick; angles as for Graphics.drawArc. */
    private static void drawRing(Graphics g, int lw, int cx, int cy, int radius, int start, int arc, int color) {
        g.setColor(color);
        for (int r = radius - lw / 2; r < radius - lw / 2 + lw; r++) {
            if (r > 0) {
                g.drawArc(cx - r, cy - r, 2 * r, 2 * r, start, arc);
            }
        }
    }
}
