/*
 * Lazily created singleton that holds layout numbers chosen from device settings when it is
 * created. The constructor first sets three offsets from Settings.getBrand() and the text
 * direction, then picks a pair of step tables from Settings.getLogoSize() and the theme. Each
 * steps table rises by a fixed stride per index, while each alt table holds twelve uneven values.
 * Later settings changes have no effect unless configureOffsets is called again, and that call
 * recomputes only the offsets.
 */
package unnamed;

public final class LayoutConfig
{
    public int primaryOffset = -6;
    public int secondaryOffset = -7;
    public int tertiaryOffset = -5;

    private static LayoutConfig instance = null;
    private static int[] defaultSteps = { 0, 24, 48, 72, 96, 120, 144, 168, 192, 216 };

    private static int[] largeSteps = { 0, 46, 92, 138, 184, 230, 276, 322, 368, 414 };
    private static int[] mediumSteps = { 0, 40, 80, 120, 160, 200, 240, 280, 320, 360 };
    private static int[] smallSteps = { 0, 28, 56, 84, 112, 140, 168, 196, 224, 252 };
    private static int[] tinySteps = { 0, 20, 40, 60, 80, 100, 120, 140, 160, 180 };

    public int[] steps;

    public static int[] largeAltSteps = { 0, 34, 69, 104, 138, 174, 208, 243, 274, 309, 331, 342 };
    public static int[] mediumAltSteps = { 0, 23, 46, 68, 90, 113, 135, 158, 179, 202, 224, 231 };
    public static int[] smallAltSteps = { 0, 16, 32, 48, 64, 80, 95, 111, 125, 141, 157, 162 };
    public static int[] tinyAltSteps = { 0, 10, 19, 30, 39, 49, 59, 69, 77, 87, 97, 100 };

    public int[] altSteps;

    private LayoutConfig()
    {
        this.configureOffsets();
        String size = Settings.getLogoSize();

        // The two theme branches differ only for "medium": Orange gets mediumSteps with a stride
        // of 40, and other themes get defaultSteps with a stride of 24, while both use
        // mediumAltSteps. A size matching none of the four names leaves steps and altSteps null.
        if(Settings.getTheme().equalsIgnoreCase("Orange"))
        {
            if(size.equalsIgnoreCase("tiny"))
            {
                this.steps = tinySteps;
                this.altSteps = tinyAltSteps;
            }
            else if(size.equalsIgnoreCase("small"))
            {
                this.steps = smallSteps;
                this.altSteps = smallAltSteps;
            }
            else if(size.equalsIgnoreCase("medium"))
            {
                this.steps = mediumSteps;
                this.altSteps = mediumAltSteps;
            }
            else if(size.equalsIgnoreCase("large"))
            {
                this.steps = largeSteps;
                this.altSteps = largeAltSteps;
            }
        }
        else
        {
            if(size.equalsIgnoreCase("tiny"))
            {
                this.steps = tinySteps;
                this.altSteps = tinyAltSteps;
            }
            else if(size.equalsIgnoreCase("small"))
            {
                this.steps = smallSteps;
                this.altSteps = smallAltSteps;
            }
            else if(size.equalsIgnoreCase("medium"))
            {
                this.steps = defaultSteps;
                this.altSteps = mediumAltSteps;
            }
            else if(size.equalsIgnoreCase("large"))
            {
                this.steps = largeSteps;
                this.altSteps = largeAltSteps;
            }
        }
    }

    /**
     * For "motorola" and "motorola_car", primary and secondary are -21 and -22; for other brands
     * they are -6 and -7. Left-to-right gives primary the -21 or -6, and right-to-left swaps the
     * pair. tertiary is -20, -23 or -5 by brand, and brand names match case-insensitively.
     */
    public void configureOffsets()
    {
        String brand = Settings.getBrand();

        if(brand.equalsIgnoreCase("motorola"))
        {
            if(ThemeManager.isLeftToRight())
            {
                this.secondaryOffset = -22;
                this.primaryOffset = -21;
            }
            else
            {
                this.secondaryOffset = -21;
                this.primaryOffset = -22;
            }

            this.tertiaryOffset = -20;
        }
        else if(brand.equalsIgnoreCase("motorola_car"))
        {
            if(ThemeManager.isLeftToRight())
            {
                this.secondaryOffset = -22;
                this.primaryOffset = -21;
            }
            else
            {
                this.secondaryOffset = -21;
                this.primaryOffset = -22;
            }

            this.tertiaryOffset = -23;
        }
        else
        {
            if(ThemeManager.isLeftToRight())
            {
                this.secondaryOffset = -7;
                this.primaryOffset = -6;
            }
            else
            {
                this.secondaryOffset = -6;
                this.primaryOffset = -7;
            }

            this.tertiaryOffset = -5;
        }
    }

    /**
     * Creates the instance on the first call, reading the settings at that moment; later calls
     * return the same object.
     */
    public static LayoutConfig getInstance()
    {
        if(instance == null)
        {
            instance = new LayoutConfig();
        }

        return instance;
    }
}
