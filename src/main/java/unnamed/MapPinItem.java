/*
 * Draws a map pin whose image depends on its type, with an optional number overlaid on it. The pin
 * and digit images are loaded once into static fields shared by every pin. drawIcon paints the
 * base icon and then copies one digit region from a strip image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapPinItem extends MapMarker {
    private int index;
    /**
     * Extra shift for the digit overlay; it is private and nothing in this class changes it, so it
     * stays 0.
     */
    private static int pinOffset = 0;

    private static Image favoritePinImage = ImageRegistry.getInstance().getImage("onMap/pin_favorite.png");

    private static Image greenPinImage = ImageRegistry.getInstance().getImage("onMap/pin_green.png");

    private static Image bluePinImage = ImageRegistry.getInstance().getImage("onMap/pin_blue.png");

    private static Image redPinImage = ImageRegistry.getInstance().getImage("onMap/pin_red.png");

    // Strip of digits drawn over numbered pins
    private static Image pinNumbersImage = ImageRegistry.getInstance().getImage("onMap/pinsNumbers.png");

    private static Image startFlagImage = ImageRegistry.getInstance().getImage("onMap/flagStart.png");

    private static Image endFlagImage = ImageRegistry.getInstance().getImage("onMap/flagEnd.png");
    
    /**
     * Chooses both the image in getImage and the shadow in drawExtras.
     */
    private int pinType;
    
    public MapPinItem(int id, GeoPoint position, int type, int index){
        super(id, position, null);
        this.index = index;
        this.pinType = type;
    }
    public void paintContent(int x, int y, int w, int h, Graphics graphics){
        super.paintContent(x, y, w, h, graphics);
    }
    
    public void drawExtras(Graphics graphics){
        drawImageAt(MapMarker.getShadowImage(pinType), graphics);
    }
    public void drawIcon(Graphics graphics){
        super.drawIcon(graphics);
        // Index 0 or below draws no number.
        if (index <= 0) {
            return;
        }
        LayoutConfig config = LayoutConfig.getInstance();
        int[] positions = drawPosition;
        // The digit for index n spans the strip from steps[n-1] to steps[n]; with index 2, the
        // region runs from steps[1] to steps[2].
        int startX = config.steps[index - 1];
        int endX = config.steps[index];
        Image numbersImage = pinNumbersImage;
        // The overlay is skipped if the strip did not load or the region falls outside its width.
        if ((numbersImage == null) || (startX < 0) || (endX > numbersImage.getWidth())) {
            return;
        }
        // The digit is placed at the top of the pin image, its height above the draw position.
        graphics.drawRegion(numbersImage, startX, 0, endX - startX, numbersImage.getHeight(),0, positions[0] + pinOffset, (positions[1] - getImage().getHeight()) + pinOffset,0);
    }
    /**
     * Types 1, 5, 6, 3 and 4 pick the favorite pin, start flag, end flag, blue and red pins; type
     * 2 and any other value use the green pin.
     */
    public Image getImage(){
        Image image;
        switch (pinType) {
            case 1: {
                image = favoritePinImage;
                break;
            }
            case 5: {
                image = startFlagImage;
                break;
            }
            case 6: {
                image = endFlagImage;
                break;
            }
            case 3: {
                image = bluePinImage;
                break;
            }
            case 4: {
                image = redPinImage;
                break;
            }
            case 2:
            default: {
                image = greenPinImage;
                break;
            }

        }
        return image;
    }
    public void setContent(Object obj){
        super.setContent(obj);
    }
    public int getContentHeight(){
        // Reports zero size, so the pin takes no content area.
        return 0;
    }
    public int getContentWidth(){
        return 0;
    }
    public String getLabel(){
    	String label = String.valueOf(index);
		return label;
    }
}
