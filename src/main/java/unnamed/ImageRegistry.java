/*
 * Supplies images by name and builds and stores logo paths, all through one lazily created shared
 * instance. The getImage family loads through LineDrawer.loadImage and falls back to a white blank
 * image when loading fails. getImageItem also checks the image cache in DataStore, and tags the
 * result with its name, or with null when nothing was found. Logo paths are made by inserting a
 * size folder before the last '/' and are handed to settings.setLogoPath. storeLogo removes that
 * folder again, saves the bytes in DataStore and dispatches a notice through settings.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageRegistry {
    /**
     * Created by the first getInstance call and reused after that.
     */
    private static ImageRegistry instance;
    private Hashtable widths;
    private Hashtable heights;

    private ImageRegistry() {
        this.heights = new Hashtable();
        this.widths = new Hashtable();
    }

    public static ImageRegistry getInstance() {
        if (ImageRegistry.instance == null) {
            ImageRegistry.instance = new ImageRegistry();
        }
        return ImageRegistry.instance;
    }

    /**
     * If loading fails, returns a 2x2 blank placeholder, so a missing icon takes no room.
     */
    public final Image getImage(final String s) {
        Image image;
        if ((image = LineDrawer.loadImage(s)) == null) {
            image = createBlankImage2(this.getWidth2(s), this.getHeight2(s));
        }
        return image;
    }

    /**
     * Returns an array of the same length and order as the names. Each slot is filled by getImage,
     * which falls back to a blank image, so no slot is left null.
     */
    public final Image[] getImages(final String[] array) {
        final Image[] array2 = new Image[array.length];
        for (int i = 0; i < array.length; ++i) {
            array2[i] = this.getImage(array[i]);
        }
        return array2;
    }

    /**
     * Looks up a size in widths, which nothing in this class fills, and uses 100 when the name has
     * no entry. getHeight2 does the same with heights.
     */
    private int getWidth2(final String s) {
        final Object value = this.widths.get(s);
        if (value != null) {
            return (int)value;
        }
        return 100;
    }

    private int getHeight2(final String s) {
        final Object value = this.heights.get(s);
        if (value != null) {
            return (int)value;
        }
        return 100;
    }

    /**
     * Works like getImage, but the fallback is a full-size white image of the size the caller
     * gives.
     */
    public final Image getImageOrBlank(final String s, final int n, final int n2) {
        Image image;
        if ((image = LineDrawer.loadImage(s)) == null) {
            image = createBlankImage(n, n2);
        }
        return image;
    }

    /**
     * Always makes a 2x2 image, whatever n and n2 are. n and n2 only set the size of the white
     * fill rectangle.
     */
    private static Image createBlankImage2(final int n, final int n2) {
        final Image image;
        final Graphics graphics;
        (graphics = (image = Image.createImage(2, 2)).getGraphics()).setColor(16777215);
        graphics.fillRect(0, 0, n, n2);
        return image;
    }

    /**
     * Makes a white (0xFFFFFF) image of n by n2. MIDP's Image.createImage throws
     * IllegalArgumentException when either size is zero or less.
     */
    public static Image createBlankImage(final int n, final int n2) {
        final Image image;
        final Graphics graphics;
        (graphics = (image = Image.createImage(n, n2)).getGraphics()).setColor(16777215);
        graphics.fillRect(0, 0, n, n2);
        return image;
    }

    /**
     * Checks local resources first and then the DataStore cache, and the first one that finds the
     * image wins. When both fail, the node gets a null label and a blank image, which loadLogos
     * reads as "not found".
     */
    public final TreeNode getImageItem(final String s) {
        final Image localImage;
        if ((localImage = findLocalImage(s)) != null) {
            return new TreeNode(s, localImage);
        }
        final Image cachedImage;
        if ((cachedImage = findCachedImage(s)) != null) {
            return new TreeNode(s, cachedImage);
        }
        return new TreeNode(null, createBlankImage2(100, 100));
    }

    private static Image findLocalImage(final String s) {
        return LineDrawer.loadImage(s);
    }

    private static Image findCachedImage(final String s) {
        return DataStore.getInstance().getImage(s);
    }

    /**
     * The brand logo is stored under the fixed key "brand-logo-name". If getImageItem finds it,
     * the logos are already present and no paths are requested.
     */
    public final void loadLogos() {
        final TreeNode imageItem = this.getImageItem("brand-logo-name");
        if (imageItem.label != null) {
            return;
        }
        final String brandLogo = MainScreenManager.getInstance().settings.gameSettings.extraA;
        // With no brand logo name in the settings there is nothing to size, and the provider logos
        // are skipped as well.
        if (brandLogo == null || brandLogo.length() == 0) {
            return;
        }
        this.loadSizedLogo(brandLogo);
        // Each provider logo is named by an entry label and gets the provider size folder instead
        // of the screen-size folder.
        for (int n = 0; n < MainScreenManager.getInstance().settings.gameSettings.entries.length; ++n) {
            this.loadProviderLogo(MainScreenManager.getInstance().settings.gameSettings.entries[n].label);
        }
    }

    /**
     * The folder names the current canvas size. On a 240x320 canvas the segment is
     * "/size_240x320".
     */
    private void loadSizedLogo(final String s) {
        final StringBuffer sb;
        (sb = new StringBuffer("/size_")).append(MainScreenManager.getCanvas().getWidth()).append('x').append(MainScreenManager.getCanvas().getHeight());
        applyLogo(insertPathSegment(s, sb.toString()));
    }

    /**
     * Uses the size folder from Settings.getLogoSize, so provider logos can come from a different
     * folder than the brand logo.
     */
    private void loadProviderLogo(final String s) {
        applyLogo(insertPathSegment(s, "/providersLogos_" + Settings.getLogoSize()));
    }

    private static void applyLogo(final String logoPath) {
        MainScreenManager.getInstance().settings.setLogoPath(logoPath);
    }

    public final void loadLogo(final boolean b, final String s) {
        if (b) {
            this.loadSizedLogo(s);
            return;
        }
        this.loadProviderLogo(s);
    }

    /**
     * Reverses the folder insertion so the stored key matches the plain logo name. The brand logo
     * gets the fixed key that loadLogos and getImageItem look for.
     */
    public final void storeLogo(final String s, final byte[] setImage) {
        String removePathSegment;
        if ((removePathSegment = removePathSegment(s)).equals(MainScreenManager.getInstance().settings.gameSettings.extraA)) {
            removePathSegment = "brand-logo-name";
        }
        DataStore.getInstance().addImage(removePathSegment, setImage);
        // Tells settings, through a type 25 batch that holds the stored key, that a new image is
        // ready.
        MainScreenManager.getInstance().settings.dispatch(new WaypointBatch[] { new WaypointBatch(25, new StringRecord[] { new StringRecord(removePathSegment, 0) }, null) }, -1);
    }

    /**
     * Inserts s2 before the last '/' (char code 47). "a/b/logo.png" with "/size_240x320" becomes
     * "a/b/size_240x320/logo.png". A name with no '/' comes back unchanged.
     */
    private static String insertPathSegment(final String s, final String s2) {
        int lastIndex;
        if ((lastIndex = s.lastIndexOf(47)) > -1) {
            final StringBuffer sb = new StringBuffer(s);
            sb.insert(lastIndex, s2);
            return sb.toString();
        }
        return s;
    }

    /**
     * Deletes the last folder segment together with its leading '/'. In
     * "a/b/size_240x320/logo.png" the slashes at 3 and 16 give delete(3,16), which yields
     * "a/b/logo.png". The folder is removed even when it is not a size folder, and a name with
     * fewer than two '/' comes back unchanged.
     */
    private static String removePathSegment(final String s) {
        int lastIndex;
        if ((lastIndex = s.lastIndexOf(47)) > -1) {
            int lastIndex2;
            if ((lastIndex2 = s.lastIndexOf(47, lastIndex - 1)) > -1) {
                final StringBuffer sb = new StringBuffer(s);
                sb.delete(lastIndex2, lastIndex);
                return sb.toString();
            }
        }
        return s;
    }
}
