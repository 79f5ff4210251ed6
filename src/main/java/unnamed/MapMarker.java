/*
 * Marks a GeoPoint on the map with an image placed at the point's screen position through the
 * shared map view. It has no size, ignores keys, does not animate and paints nothing in
 * paintContent; drawing happens only through drawIcon or drawImageAt.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapMarker extends BaseItem {

	private GeoPoint owner;
	private Image image;
    private static Image pinShadowImage;
    private static Image flagShadowImage;

	/**
	 * Screen x and y of the last drawing, as returned by toScreen; null until an image is first
	 * drawn.
	 */
	public int[] drawPosition;

	public MapMarker(int id, GeoPoint owner, Image image) {
		super(id, "GpsIcon", false);
		this.owner = owner;
		this.image = image;
	}

	public final int handleKey(int keyCode, int gameAction) {
		return 0;
	}

	public int getContentWidth() {
		return 0;
	}

	public int getContentHeight() {
		return 0;
	}

	public void paintContent(int i, int j, int k, int l,Graphics g) {}

	public void drawIcon(Graphics g){
		drawImageAt(getImage(),g);
	}

	public final void drawImageAt(Image image,Graphics g) {
		if(image==null){return;}

		drawPosition = new int[]{0,0};
		// A copy of owner is projected; anchor 0 is top-left, so moving y up by the image height
		// puts the image's bottom-left corner on the point.
		drawPosition = MainScreenManager.getInstance().settings.mapView.toScreen( new GeoPoint(owner));
		g.drawImage(image, drawPosition[0], drawPosition[1] - image.getHeight(), 0);
	}

	public void drawExtras(Graphics g){
	}

	public Image getImage() {
		return image;
	}

	/**
	 * Zoom levels below 5 use the pin shadow, others the flag shadow; each is loaded once and
	 * cached in a static field shared by all markers.
	 */
	public static Image getShadowImage(int zoomLevel) {

		if(zoomLevel < 5) {

			if(pinShadowImage == null) {
				pinShadowImage= ImageRegistry.getInstance().getImage("onMap/pin_shadow.png");
			}

			return pinShadowImage;
		}
		else {

				if(flagShadowImage==null){
					flagShadowImage=ImageRegistry.getInstance().getImage("onMap/flag_shdow.png");
				}

				return flagShadowImage;
		}
	}

	public final boolean animate() {
		return false;
	}

	public final Object getContent() {
		return owner;
	}

	public String getLabel() {
		return null;
	}


	public final void setText(String s) {}

	/**
	 * Any value that is not a GeoPoint or null fails with ClassCastException.
	 */
	public void setContent(Object obj) {
		owner=(GeoPoint)obj;
	}
}
