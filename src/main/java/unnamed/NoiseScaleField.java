/*
 * Paints a horizontal bar chart of satellite signal strength on a scale of 0 to 50 dB. The size,
 * label and content methods return empty values; only paintContent does work, and it fetches the
 * current satellite set from the settings on every paint. The axes and scale labels are drawn even
 * when there is no set. Bars come in two passes, valid satellites first and then invalid ones,
 * each row labelled with the satellite's code.
 */
package unnamed;

import com.welvemex.infra.ui.SkinManagerOrange;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Draws a bar chart of the satellites' signal-to-noise levels,
 * valid satellites first, then the others.
 */
public final class NoiseScaleField extends BaseItem {
	
	/**
	 * Read once at construction, so later changes to night mode are not seen by this field.
	 */
	private boolean nightMode = false;
	
	public NoiseScaleField(int id, String label, String style, boolean visible) {
		super(id, label, style, visible);
		nightMode = MainScreenManager.getInstance().settings.nightMode;
	}

	public final Object getContent() {
		return null;
	}
	public final int handleKey(int keyCode, int gameAction) {
		return 0;
	}
	public final void setContent(Object newValue) {}
	
	public final int getContentHeight() {
		return 0;
	}
	
	public final int getContentWidth() {
		return 0;
	}
	
	public final boolean animate() {
		return false;
	}
	
	public final String getLabel() {
		return null;
	}
	
	public final void setText(String newValue) {}

	public final void paintContent(int cx, int cy, int cw, int ch, Graphics g) {
		drawNoiseChart (MainScreenManager.getInstance().settings.getSatellites(), g, cx, cy, cw, ch);
	}
	
	private void drawNoiseChart (SatelliteSet st, Graphics g, int cx, int cy, int cw, int ch) {
		Font labelFont = style.getFont();
		int rem = style.getLineHeight();
		// The header band is 1.4 line heights tall; a line height of 20 gives 28 pixels.
		int ylabel = (int)(1.4*rem);
		// Leaves room on the left for a two-digit label plus 5 pixels before the vertical axis.
		int x0 = cx + labelFont.stringWidth("99") + 5;  
		int x1 = cx + cw - 5;      
		int y0 = cy + ylabel;      
		g.setColor(0xFF000000);
		g.drawLine(x0 - 5, y0, x1, y0);
		g.drawLine(x0, y0 - 5, x0, cy + ch);
		g.drawString("0", x0 + 1, y0 - rem, Graphics.TOP | Graphics.LEFT);
		g.drawString("50db", x1, y0 - rem, Graphics.TOP | Graphics.RIGHT);
		if (st == null) {
			return;
		}
		int n = st.getSatelliteCount();
		SatelliteInfo sat;
		// The top of the first bar sits 5 pixels below the horizontal axis. ty is the baseline of
		// that row's label.
		int text_xx = cy + ylabel + 5; 
		int ty = text_xx + rem;
		int bry = text_xx;
		int brdy, brdx;
		
		// Pass 0 draws only valid satellites and pass 1 only invalid ones, so the two groups never
		// mix.
		for (int i=0; i < 2; i++) {
			for (int ii = 0; ii<n; ii++) {
				sat = st.getSatellite(ii);
				if(sat == null){
					continue;
				}
				if (i==0) {
					if (sat.valid) {
						if (nightMode) {
							g.setColor(SkinManagerOrange.colorAccent);
						} else {
							g.setColor(0x0FF00F);
						}
					} else {
						continue;
					}
				} else {
					if (!sat.valid) {
						if (nightMode) {
							g.setColor(0x878787);
						} else {
							g.setColor(0xED1B23);
						}
					} else {
						continue;
					}
				}
				// 50 dB fills the full axis width. For example, an snr of 25 on a 200-pixel axis
				// gives (int)(100 + 0.5) = 100 pixels.
				brdx = (int)(sat.snr / 50.0 * (x1 - x0) + 0.5);
				brdy = rem;
				// The label is drawn in the pass colour, before the bar's own fill and border
				// colours are set.
				g.drawString(sat.randomCode,  cx, ty, 
										Graphics.BOTTOM | Graphics.LEFT);
				g.setColor(0xE0E795);
				g.fillRoundRect(x0 + 1, bry + 1, brdx, brdy - 2, 4, 4);
				g.setColor(0x949962);
				g.drawRoundRect(x0 + 1, bry + 1, brdx, brdy - 2, 4, 4);
				// Moves down one row; the next bar starts where this label's baseline was.
				bry = ty;
				ty += rem; 
			}
		}
		
	}
}
