/*
 * An Address with 23 fields. Fields 11 to 22 are its own text fields: they are read in order after
 * the base fields, and getLabel writes them back as '#'-terminated text. The version is set to 12.
 * When flagIcon is set, the record shows and titles itself as a weather forecast row instead of a
 * normal list row.
 */
package unnamed;

public final class MenuRecord extends Address {
    public static int fieldCount = 23;
    /**
     * Set only by flagIcon and never cleared, so once set it holds for the rest of the record's
     * life.
     */
    private boolean forecastMode = false;

    public MenuRecord() {
        super(MenuRecord.fieldCount);
        version = 12;
    }

    /**
     * Reads the record at once. A read failure is printed, and the partly filled record is kept.
     */
    public MenuRecord(final RecordParser reader) {
        this();
        try {
            version = 12;
            this.read(reader, true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MenuRecord(final Address address) {
        this();
        super.copyFrom(address);
    }

    /**
     * Stores s, or "" when s is null, into field 11. The other field setters work the same way,
     * except that field 22 falls back to "0".
     */
    public final void getFieldLabel(final String s) {
        String string = s;
        if (string == null) {
            string = "";
        }
        this.setField(11, string);
    }

    public final void setField12(final String s) {
        String string = s;
        if (string == null) {
            string = "";
        }
        this.setField(12, string);
    }

    private void setField13(final String s) {
        String string = s;
        if (string == null) {
            string = "";
        }
        this.setField(13, string);
    }

    private void setField14(final String s) {
        String string = s;
        if (string == null) {
            string = "";
        }
        this.setField(14, string);
    }

    private void setField15(final String s) {
        String string = s;
        if (string == null) {
            string = "";
        }
        this.setField(15, string);
    }

    private void setField16(final String s) {
        String string = s;
        if (string == null) {
            string = "";
        }
        this.setField(16, string);
    }

    private void setField17(final String s) {
        String string = s;
        if (string == null) {
            string = "";
        }
        this.setField(17, string);
    }

    private void setField20(final String s) {
        String string = s;
        if (string == null) {
            string = "";
        }
        this.setField(20, string);
    }

    private void setField22(final String s) {
        String string = s;
        if (string == null) {
            string = "0";
        }
        this.setField(22, string);
    }

    private void setField21(final String s) {
        String string = s;
        if (string == null) {
            string = "";
        }
        this.setField(21, string);
    }

    /**
     * The base fields come first in the stream, so super.load must run before readFields.
     */
    public final void load(final RecordParser reader) {
        super.load(reader);
        this.readFields(reader);
    }

    public final String toText() {
        final StringBuffer sb = new StringBuffer();
        sb.append(super.toText());
        sb.append(getLabel());
        return sb.toString();
    }

    /**
     * Reads fields 11 to 17, skips two values, and then reads 20, 21 and 22, in that order.
     */
    public final void readFields(final RecordParser in) {
        getFieldLabel(in.readString());
        // field 12 stores '#' escaped as "&dz" since '#' separates the fields
        setField12(TextUtils.getInstance().replaceAll(in.readString(), "&dz", "#"));
        setField13(in.readString());
        setField14(in.readString());
        setField15(in.readString());
        setField16(in.readString());
        setField17(in.readString());
        // fields 18 and 19 are not read
        in.skipFields(2);
        setField20(in.readString());
        setField21(in.readString());
        setField22(in.readString());
    }

    /**
     * Writes fields 11 to 22 (12 fields), each followed by '#', with '#' inside field 12 escaped
     * as "&dz". With field 11 "x", field 12 "a#b" and the rest empty, the result is "x#a&dzb#"
     * followed by ten more '#'.
     */
    public final String getLabel() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 11; i < MenuRecord.fieldCount; ++i) {
            if (i == 12) {
                sb.append(TextUtils.getInstance().replaceAll(getField(i), "#", "&dz"));
            } else {
                sb.append(getField(i));
            }
            sb.append("#");
        }
        return sb.toString();
    }

    public final String getTitle() {
        String title = null;
        // Version 14 records use the base title. Other records use the field whose index the
        // settings give for normal or forecast mode.
        if (this.version == 14) {
            title = super.getTitle();
        } else if (!this.forecastMode) {
            title = this.getField(MainScreenManager.getInstance().settings.mainField);
        } else {
            title = this.getField(MainScreenManager.getInstance().settings.forecastField);
        }
        return title;
    }

    public final void handleCommand(final ScreenManager screenManager, final int n, final int n2, final String s, final String s2) {
        if (!this.forecastMode) {
            // Coupon and recommendation records get their own icon and a label like "3. Title" for
            // n2 = 3. All other records are drawn by Address.
            if (this.getAttribute("CouponContent") != null) {
                screenManager.addCardItemDefault(n, new TreeNode(n2 + ". " + this.getTitle(), this), ImageRegistry.getInstance().getImage("app/d-cupon.png"), s2, "select_label_image_wrapped");
            } else if (this.getAttribute("Recommendation") != null) {
                screenManager.addCardItemDefault(n, new TreeNode(n2 + ". " + this.getTitle(), this), ImageRegistry.getInstance().getImage("app/mapa.png"), s2, "select_label_image_wrapped");
            } else {
                super.handleCommand(screenManager, n, n2, s, s2);
            }
            return;
        }
        // The unit letter is C when speedIndex is 0 and F otherwise.
        final String s3 = (MainScreenManager.getInstance().settings.gameSettings.speedIndex == 0) ? "C" : "F";
        String s4 = this.getAttribute("Icon");
        // Pads the Icon attribute to two digits, so "7" loads "onMap/07_day.png". Icon must be
        // present.
        if (s4.length() < 2) {
            s4 = "0" + s4;
        }
        final String string = s4 + "_day" + ".png";
        final StringBuffer sb = new StringBuffer();
        // Builds the day's name followed by a newline and "day - night" temperatures, as in "25C°
        // - 14C°".
        sb.append(LocaleStrings.getInstance().lookup("TDay" + this.getAttribute("DayId")));
        sb.append('\n');
        sb.append(this.getAttribute("DayTemperatureInCelsius")).append(s3).append('\u00b0');
        sb.append(" - ");
        sb.append(this.getAttribute("NightTemperatureInCelsius")).append(s3).append('\u00b0');
        screenManager.addTitledImage(sb.toString(), n, ImageRegistry.getInstance().getImage("onMap/" + string), "select_label_wrapped_small");
    }

    public final void flagIcon() {
        this.forecastMode = true;
    }

    /**
     * True when field 21 is empty by TextUtils.isEmpty or is "-1".
     */
    public final boolean getLocalityLine() {
        final String field = this.getField(21);
        return TextUtils.isEmpty(field) || field.equals("-1");
    }
}
