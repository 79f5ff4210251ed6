package unnamed;

import javax.microedition.lcdui.Graphics;

public class RectBorder extends Slot {
	
	public final int color;
	
	public RectBorder( final int aRankIn, final int aColorIn ) {
		super( aRankIn );
		
		color = aColorIn;
	}

	public RectBorder() {
		this( 1, 0 );
	}

	/**
	 * Draws rank nested 1-pixel frames from the inside out. E.g. rank 2 on 10x10 at 0,0 draws
	 * (1,1,7,7) and then (0,0,9,9). The -1 is needed because drawRect covers width + 1 pixels.
	 */
	public void paint( final int aX, final int aY, final int aWidth, final int aHeight, final Graphics g ) {
				
		int borderQuantity = rank;
		
		// Draw the next border only if borderQuantity > 0, because
		// if borderQuantity <= 0, there will be no borders
		g.setColor( color );
		while( borderQuantity > 0 ) {
			--borderQuantity;
			g.drawRect( aX + borderQuantity, aY + borderQuantity, aWidth - ( 2 * borderQuantity ) - 1, aHeight - ( 2 * borderQuantity ) - 1 );
		}
	}
	
	public final int getColor() {
		return color;
	}

}
