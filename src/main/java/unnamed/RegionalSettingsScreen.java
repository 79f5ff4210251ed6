/*
 * Form screen for choosing country and language, sound language and measurement system, and then
 * applying them. setPriority builds the form from list items 102, 103 and 104 plus apply button
 * 106, and much of the behaviour branches on the inherited priority, 1161 or 11611. Applying
 * copies the choices into GameSettings, stages a language change as pending, sends numeric action
 * codes through gameState.sendCodes and saves preferences. handleEvent then maps incoming events
 * to return codes, and updateLed shows download progress while gameState.waiting is set.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class RegionalSettingsScreen extends NavigationState
{
    public String metricLabel;
    public String imperialLabel;
    /**
     * Last pending-download count shown by updateLed, so the message is rewritten only when the
     * count changes; it is -1 before any count is shown.
     */
    private int lastProgress = -1;
    /**
     * Labels of items 102 to 104, captured once the form is built; checkChanged compares the
     * current labels against them.
     */
    private String[] menuItems = null;
    private MapController gameState;

    /**
     * The whole form is built during construction, through setPriority.
     */
    public RegionalSettingsScreen(ScreenManager manager, int screenId)
    {
        super(manager, screenId);
        this.setTitle();
        this.setPriority(manager, screenId);
    }

    public void setPriority(ScreenManager manager, int screenId)
    {
        this.screen.setPageImages((Image[])null);
        this.gameState = MainScreenManager.getInstance().settings;
        GameSettings settings = this.gameState.gameSettings;
        LocaleStrings strings = LocaleStrings.getInstance();

        // In mode 11611 the strings are loaded before any lookup, so the labels below can come
        // from them rather than from the built-in fallbacks.
        if(super.priority == 11611)
        {
            this.screen.loadStrings();
        }

        String titleLabel = strings.loaded ? strings.lookup("TRegConf") : LocaleStrings.regionalSettings;
        String countryLabel = strings.loaded ? strings.lookup("FLang") : LocaleStrings.language;
        String languageLabel = strings.loaded ? strings.lookup("FSndLang") : LocaleStrings.sound;
        this.metricLabel = strings.loaded ? strings.lookup("Metric") : LocaleStrings.metric;
        this.imperialLabel = strings.loaded ? strings.lookup("Imperial") : LocaleStrings.imperial;
        String measureLabel = strings.loaded ? strings.lookup("FMeasureMethod") : LocaleStrings.measurementMethod;
        String applyLabel = strings.loaded ? strings.lookup("BApply") : LocaleStrings.apply;
        manager.setTitle(titleLabel);
        // The list nodes come from gameState.routeOptions and their value is set in place, so the
        // preselection is written onto those shared nodes.
        TreeNode countries = this.gameState.routeOptions.primaryLanguage;

        if(priority == 1161)
        {
            // Preselects the current choice as country^language, preferring staged values, for
            // example "England^ascii"; applySettings later splits this form at '^'.
            countries.value = settings.getPendingCountry() + '^' + settings.getLanguage();
        }

        manager.addTitledText((int)-1, "label", "top-full", countryLabel);
        manager.addListItem(102, (String)null, countries, false, 0);
        TreeNode languages = this.gameState.routeOptions.languageName;

        if(priority == 1161)
        {
            languages.value = settings.charset;
        }

        manager.addTitledText((int)-1, "label", "top-full", languageLabel);
        manager.addListItem(103, (String)null, languages, false, 0);
        // Measurement choice: 0 is metric and 1 is imperial. It is preselected from speedIndex and
        // written back to it on apply.
        TreeNode measureNode = new TreeNode();
        measureNode.value = new Integer(settings.speedIndex);
        measureNode.addChild(new TreeNode(this.metricLabel, new Integer(0)));
        measureNode.addChild(new TreeNode(this.imperialLabel, new Integer(1)));
        manager.addTitledText((int)-1, "label", "top-full", measureLabel);
        manager.addListItem(104, (String)null, measureNode, false, 0);
        manager.addTextButton(106, "bottomBut", "bottomBut", applyLabel);
        // Runs after button 106 has been added, because mode 1161 disables that button there;
        // saveInitialValues then records the starting labels.
        isIntervalElapsed();
        this.saveInitialValues();
    }

    /**
     * Builds the options menu. Mode 1161 gets help (302) and main (301) entries, a disabled apply
     * button until a change is made, and a back soft key (300); mode 11611 gets only exit (305).
     * The back label is looked up even when strings are not loaded.
     */
    private void isIntervalElapsed()
    {
        TreeNode menu = new TreeNode();
        LocaleStrings strings;
        String helpLabel = (strings = LocaleStrings.getInstance()).loaded ? strings.lookup("THlp") : LocaleStrings.help;
        String backLabel = strings.lookup("BBack");
        String optionsLabel = strings.loaded ? strings.lookup("MOptions") : LocaleStrings.options;
        String exitLabel = strings.loaded ? strings.lookup("MExit") : LocaleStrings.exit;

        if(priority == 1161)
        {
            menu.addChild(new TreeNode(helpLabel, new Integer(302)));
            menu.addChild(new TreeNode(strings.lookup("MMain"), new Integer(301)));
            this.screen.setItemEnabled(106, false);
        }
        else if(priority == 11611)
        {
            menu.addChild(new TreeNode(exitLabel, new Integer(305)));
        }

        this.screen.showPrimaryMenu(120, optionsLabel, menu);

        if(priority == 1161)
        {
            this.screen.showSecondaryText(300, backLabel);
        }
    }

    /**
     * Returns true when the sound-language item's value is empty.
     */
    private boolean hasSoundLang()
    {
        if(TextUtils.isEmpty((String)this.screen.getItemContent(103).value))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * A startIndex of 21 returns 10 in mode 11611 and 1161 in mode 1161. A startIndex of 17 in
     * mode 11611 returns 10 only when no sound language is chosen. In mode 1161, after a region
     * change, 17 clears regionChanged once gameState.getValue(39) is non-null, and it returns 1161
     * only if no sound download is pending. Everything else returns 0.
     */
    public int handleEvent(WaypointBatch batch)
    {
        MapController gameState = this.gameState;

        if(batch.startIndex == 21)
        {
            if(super.priority == 11611)
            {
                return 10;
            }
            else if(super.priority == 1161)
            {
                return super.priority;
            }
        }

        if(batch.startIndex != 17 || super.priority != 11611)
        {
            if(batch.startIndex == 17 && super.priority == 1161 && gameState.regionChanged)
            {
                if(gameState.getValue(39) != null)
                {
                    gameState.regionChanged = false;

                    if(!this.gameState.soundsPending)
                    {
                        this.screen.removeMessage(2000);
                        return 1161;
                    }
                }
            }

            return 0;
        }
        else
        {
            return this.hasSoundLang() ? 10 : 0;
        }
    }

    public int handleCommand(int command, int x, int y)
    {
        LocaleStrings strings = LocaleStrings.getInstance();
        boolean error;

        switch(command)
        {
            // Any list change re-checks whether the form differs from its starting labels.
            case 102:
            case 103:
            case 104:
                this.checkChanged();
                return 0;

            case 106:
                // applySettings returns true when action codes were sent; the screen then shows a
                // wait message and stays. When nothing was sent, a success message shows for 5000
                // ms and 1161 is returned. Both outcomes happen only in modes 1161 and 11611.
                error = this.applySettings();

                if(super.priority == 1161 || super.priority == 11611)
                {
                    if(!error)
                    {
                        this.screen.showTimedMessage(strings.lookup("MsgLoadOk"), System.currentTimeMillis() + 5000L);
                        return 1161;
                    }

                    this.screen.showErrorMessage(strings.lookup(LocaleStrings.msgWaitKey), (byte)4, (TreeNode)null, (TreeNode)null);
                }

                return 0;

            default:
                return super.handleCommand(command, x, y);
        }
    }

    /**
     * Copies the form into GameSettings and queues action codes in order, returning whether any
     * were sent. Example: in mode 1161 with the language unchanged and a new non-empty sound
     * language, it sends [37, 58]; in mode 11611 with nothing changed and no sound language, it
     * sends [11, 33, 10].
     */
    private boolean applySettings()
    {
        GameSettings settings = this.gameState.gameSettings;
        settings.speedIndex = ((Integer)this.screen.getItemContent(104).value).intValue();
        // the selected value has the form "country^language"
        String selected = (String)this.screen.getItemContent(102).value;
        // The value must contain '^'; if indexOf returns -1, substring throws
        // StringIndexOutOfBoundsException.
        int index = selected.indexOf('^');
        String country = selected.substring(0, index);
        String language = selected.substring(index + 1);
        Vector actions = new Vector();
        boolean flag = false;
        boolean addFooter = false;
        int i = 0;

        // The comparison is case-insensitive and uses getLanguage, which includes any staged
        // value; a change is only staged here, not committed.
        if(!settings.getLanguage().equalsIgnoreCase(language))
        {
            settings.pendingCountry = country;
            settings.pendingEncoding = language;
            ThemeManager.reload();
            this.screen.clearMenu();

            actions.addElement(new Integer(11));
            actions.addElement(new Integer(33));
            flag = true;

            // The value under 39 is removed before code 39 is queued, and handleEvent waits for
            // getValue(39) to become non-null again.
            MainScreenManager.getInstance().settings.removeValue(39);
            actions.addElement(new Integer(39));
            actions.addElement(new Integer(41));
            MainScreenManager.getInstance().settings.incrementPending();
            MainScreenManager.getInstance().settings.routeOptions.sortOrder = "0";

            // i records that code 10 is already queued, so the mode 11611 block below does not add
            // it a second time.
            if(super.priority == 11611)
            {
                actions.addElement(new Integer(10));
                i = 1;
            }
        }

        String language2 = (String)this.screen.getItemContent(103).value;

        // A sound-language change clears charset and keeps the new choice in pendingSoundLang.
        // Codes 37 and 58 are queued only for a non-empty choice, and soundsPending follows from
        // that.
        if(!settings.charset.equalsIgnoreCase(language2))
        {
            settings.charset = "";
            this.gameState.pendingSoundLang = language2;
            DataStore.getInstance().clearSounds();

            if(TextUtils.isEmpty(language2))
            {
                settings.linkId = "0";
            }
            else
            {
                settings.linkId = "0";
                actions.addElement(new Integer(37));
                actions.addElement(new Integer(58));
                addFooter = true;
            }
        }

        // Mode 11611 always queues language codes 11 and 33, code 10 and, for any non-empty sound
        // language, codes 37 and 58, each at most once.
        if(super.priority == 11611)
        {
            if(!TextUtils.isEmpty(language2) && !addFooter)
            {
                settings.linkId = "0";
                actions.addElement(new Integer(37));
                actions.addElement(new Integer(58));
                this.gameState.pendingSoundLang = language2;
                addFooter = true;
            }

            if(!flag)
            {
                settings.pendingCountry = country;
                settings.pendingEncoding = language;
                actions.addElement(new Integer(11));
                actions.addElement(new Integer(33));
                flag = true;
            }

            if(i == 0)
            {
                actions.addElement(new Integer(10));
            }
        }

        // All codes go out together in one array, in the order they were added.
        int count = actions.size();

        if(count > 0)
        {
            int[] codes = new int[count];
            int position = 0;

            while(true)
            {
                if(position >= count)
                {
                    this.gameState.sendCodes(codes);
                    break;
                }

                codes[position] = ((Integer)actions.elementAt(position)).intValue();
                ++position;
            }
        }

        // The flags and preferences are written even when nothing was queued; handleEvent reads
        // regionChanged and soundsPending afterwards.
        this.gameState.regionChanged = flag;
        this.gameState.soundsPending = addFooter;
        DataStore.getInstance().savePreferences(this.gameState.gameSettings);

        if(count > 0)
        {
            this.screen.showWaitingIndicator();
        }

        return count > 0;
    }

    public String toString()
    {
        return "reg setting";
    }

    private void saveInitialValues()
    {
        this.menuItems = new String[3];
        this.menuItems[0] = this.screen.getItemContent(102).label;
        this.menuItems[1] = this.screen.getItemContent(103).label;
        this.menuItems[2] = this.screen.getItemContent(104).label;
    }

    /**
     * Enables apply only while at least one of the three labels differs from the snapshot, and a
     * missing item counts as changed. Mode 11611 returns early and leaves the button as it is.
     */
    private void checkChanged()
    {
        if(super.priority == 11611 || this.menuItems == null)
        {
            return;
        }

        String[] current = new String[3];

        if(this.screen.getItemContent(102) != null)
        {
            current[0] = this.screen.getItemContent(102).label;
        }

        if(this.screen.getItemContent(103) != null)
        {
            current[1] = this.screen.getItemContent(103).label;
        }

        if(this.screen.getItemContent(104) != null)
        {
            current[2] = this.screen.getItemContent(104).label;
        }

        boolean unchanged = true;

        for(int i = 0; i < current.length; ++i)
        {
            if(!this.menuItems[i].equals(current[i]))
            {
                unchanged = false;
                break;
            }
        }

        this.screen.setItemEnabled(106, !unchanged);
    }

    /**
     * The title joins the regional-settings and help strings with '-', falling back to English
     * text when strings are not loaded.
     */
    private void setTitle()
    {
        super.title = new StringBuffer().append(LocaleStrings.getInstance().loaded ? LocaleStrings.getInstance().lookup("TRegConf") : "Regional Settings").append("-").append(LocaleStrings.getInstance().loaded ? LocaleStrings.getInstance().lookup("THlp") : "Help").toString();
        super.statusCode = 48;
    }

    /**
     * While waiting, shows download progress as "pending/total", zero-padding a first count below
     * 10, so 3 of 12 gives "03/12". The text is updated in place, except for count 1 or a missing
     * item 2000, where a new message is shown instead. Returns true throughout the wait.
     */
    public boolean updateLed()
    {
        boolean b = super.updateLed();

        if(this.gameState.waiting)
        {
            int i = SoundPlayer.getInstance().pendingCount;
            int j = SoundPlayer.getInstance().archiveCount;

            if(i > 0 && j > 0 && i != this.lastProgress)
            {
                String messageKey = LocaleStrings.getInstance().loaded ? LocaleStrings.getInstance().lookup("MsgLoadSound") : "Please wait, downloading sound files";
                String progress = "";

                if(i < 10)
                {
                    progress = new StringBuffer().append("0").append(i).append("/").append(j).toString();
                }
                else
                {
                    progress = new StringBuffer().append(i).append("/").append(j).toString();
                }

                UIComponent component = this.screen.getItem(2000);

                if(i != 1 && component != null)
                {
                    component.setText(new StringBuffer().append(messageKey).append(" ").append(progress).toString());
                }
                else
                {
                    this.screen.showErrorMessage(new StringBuffer().append(messageKey).append(" ").append(progress).toString(), (byte)4, (TreeNode)null, (TreeNode)null);
                }

                this.lastProgress = i;
            }

            return true;
        }

        return b;
    }

    /**
     * Polls more often while waiting: 200 instead of 700.
     */
    public int getUpdateInterval()
    {
        return this.gameState.waiting ? 200 : 700;
    }

    public boolean acceptState(MapController gameState)
    {
        return true;
    }
}
