/*
 * Shows a two-row equipment menu: the top row holds the equipped weapon and the second the
 * selected item, and opening a row lists its choices below. The constructor builds the panel
 * layout and the list contents once, from the player and save resources. handleKey changes
 * tabIndex, expanded, cursor, scrollOffset and slideState. paint draws from those fields and also
 * moves the panels for the slide between the list and a description panel. Scrolling of long names
 * is shared: paint starts the timer in holdStart, update steps holdCount, and the key handlers
 * reset both when the view changes.
 */
import javax.microedition.lcdui.Graphics;

final class InventoryScreen implements Drawable, Tickable
{
    protected Panel headerPanel;
    /**
     * Area of the open list; it slides off to the left while the description is shown.
     */
    protected Panel listPanel;
    /**
     * Starts one screen width to the right of listPanel and slides in beside it.
     */
    protected Panel detailPanel;
    protected TextBox descriptionText;
    /**
     * Uses the same bounds as listPanel and is drawn only while the menu is collapsed, where it
     * shows the empty-list message.
     */
    protected TextBox statusText;
    /**
     * 0 is the weapon row and 1 the item row; the constructor does not set it, so the menu opens
     * on the weapon row.
     */
    protected int tabIndex;
    protected boolean expanded;
    /**
     * List index shown in the top visible row.
     */
    protected int scrollOffset;
    /**
     * Index into entries on the item tab, and into weaponIds on the weapon tab.
     */
    protected int cursor;
    /**
     * Number of list rows that fit in listPanel; paint recomputes it on every call.
     */
    protected int visibleRows;
    /**
     * 0 means the list is shown, 1 sliding to the description, 3 the description is shown, 2
     * sliding back; paint moves 1 to 3 and 2 to 0.
     */
    protected int slideState;
    /**
     * Number of characters the highlighted long name has scrolled by.
     */
    protected int holdCount;
    /**
     * Time of the last scroll step, or -1 while no name is scrolling.
     */
    protected long holdStart;
    /**
     * Index of the first entry that is not a header, or 0 when there is none, because entries[0]
     * is always a header.
     */
    protected int firstSelectable;
    /**
     * Horizontal inset of descriptionText from detailPanel, taken from the height of image 93.
     */
    protected int slideOffset;
    /**
     * Source of the equipped weapon, the selected item and the item counts; confirming a choice
     * writes back into it.
     */
    protected PlayerCharacter playerData;
    protected Rect headerRect;
    protected Rect listRect;
    protected int[] weaponIcons;
    /**
     * Item numbers 0 to 20, weapon entries from 22 up and header markers, in display order. The 34
     * slots cover the most the constructor can add: 1 + 21 + 1 + 10 = 33.
     */
    protected int[] entries;
    protected int entryCount;
    /**
     * Numbers of the unlocked sub-weapons (0 to 2), in ascending order.
     */
    protected int[] weaponIds;
    protected int weaponCount;
    /**
     * Supplies the AVATAR and SaveGame resources and performs screen changes.
     */
    protected Navigator owner;
    
    /**
     * Both resources are cast and their fields read without checks, so they must be present before
     * this screen is built.
     */
    public InventoryScreen(final Navigator owner) {
        final String[] weaponNames = { "LEATHER WHIP", "FLAME WHIP", "VAMPIRE KILLER" };
        this.weaponIcons = new int[] { 32, 33, 34 };
        this.entries = new int[34];
        this.entryCount = 0;
        this.weaponIds = new int[3];
        this.weaponCount = 0;
        this.owner = owner;
        // Maps list position to a save-game weapon slot: entry 22 + index is listed when slot
        // itemOrder[index] is unlocked, so index 0 checks slot 1.
        final int[] itemOrder = {1, 7, 8, 9, 6, 2, 4, 3, 5, 0};
        this.playerData = (PlayerCharacter)owner.getResource("AVATAR");
        final int frameWidth = SoundPlayer.getImage(90).getFrameWidth();
        final int frameHeight = SoundPlayer.getImage(90).getHeight();
        // Base rectangle, inset by one frame width and one frame height of image 90. It is one row
        // tall: an image-40 icon plus 2 pixels.
        final Rect bounds;
        (bounds = new Rect()).x = frameWidth;
        bounds.y = frameHeight;
        bounds.width = SoundPlayer.getScreenWidth() - frameWidth * 2;
        bounds.height = 2 + SoundPlayer.getImage(40).getHeight();
        (this.headerRect = new Rect()).x = bounds.x;
        // headerRect and listRect are two stacked rows of the base size, raised by half a frame
        // height; they hold the weapon and item summaries.
        this.headerRect.y = bounds.y - frameHeight / 2;
        this.headerRect.width = bounds.width;
        this.headerRect.height = bounds.height;
        (this.listRect = new Rect()).x = this.headerRect.x;
        this.listRect.y = this.headerRect.y + this.headerRect.height;
        this.listRect.width = this.headerRect.width;
        this.listRect.height = this.headerRect.height;
        this.headerPanel = new Panel(bounds, 90, 91, 92, false, 0);
        // The same bounds object is reused for the list. It is moved below the rows by two frame
        // heights plus a row, and stretched down to one frame height above the screen bottom.
        bounds.x = this.listRect.x;
        bounds.y = bounds.y + frameHeight * 2 + bounds.height;
        bounds.height = SoundPlayer.getScreenHeight() - bounds.y - frameHeight;
        this.listPanel = new Panel(bounds, 90, 91, 92, false, 0);
        this.statusText = new TextBox(bounds, 16777215, 16711935, SoundPlayer.getFont(1));
        // Same size as the list but one screen width further right, so it is off screen until a
        // slide starts.
        bounds.x = this.listRect.x + SoundPlayer.getScreenWidth();
        this.detailPanel = new Panel(bounds, 90, 91, 92, false, 0);
        this.slideOffset = SoundPlayer.getImage(93).getHeight();
        // The description box is placed inside the detail panel area; paint replaces its position
        // with detailPanel x plus slideOffset whenever it slides.
        bounds.x -= frameWidth * 2;
        bounds.y += frameHeight * 2;
        bounds.height += frameHeight;
        this.descriptionText = new TextBox(bounds, 16777215, 16711935, SoundPlayer.getFont(1));
        this.firstSelectable = 0;
        this.entryCount = 0;
        // 9997, 9998 and 9999 mark section headers in the list
        this.entries[this.entryCount++] = 9997;
        // Item 12 is never listed, because its place holds the second section header. Items with a
        // negative count are left out, so an item with a count of 0 is still listed.
        for (int item = 0; item < 21; ++item) {
            if (item == 12) {
                this.entries[this.entryCount++] = 9998;
            }
            else if (this.playerData.itemCounts[item] >= 0) {
                this.entries[this.entryCount++] = item;
            }
        }
        final SaveData saveGame = (SaveData)this.owner.getResource("SaveGame");
        this.entries[this.entryCount++] = 9999;
        for (int index = 0; index < 10; ++index) {
            if (saveGame.weaponUnlocked[itemOrder[index]]) {
                this.entries[this.entryCount++] = 22 + index;
            }
        }
        // Stops at the first real entry. If every entry is a header, no match is found and
        // firstSelectable stays 0.
        for (int index = 0; index < this.entryCount; ++index) {
            if (this.entries[index] < 9997) {
                this.firstSelectable = index;
                break;
            }
        }
        for (int weapon = 0; weapon < 3; ++weapon) {
            if (saveGame.subWeaponUnlocked[weapon]) {
                this.weaponIds[this.weaponCount++] = weapon;
            }
        }
        this.expanded = false;
        this.scrollOffset = 0;
        this.cursor = this.firstSelectable;
        this.slideState = 0;
        this.holdCount = 0;
        this.holdStart = -1L;
        // A row holds a text line, an icon and 6 pixels of spacing. For example, a 10-pixel font,
        // 16-pixel icons and a 130-pixel list give 130 / 32 = 4 rows.
        final int rowHeight = 6 + SoundPlayer.getFont(1).getHeight() + SoundPlayer.getImage(40).getHeight();
        this.visibleRows = this.listPanel.getBounds().height / rowHeight;
    }
    
    public final void setHost(final Navigator navigator) {
    }
    
    public final void cleanup() {
    }
    
    /**
     * Clears the screen and steps any slide by a tenth of the screen width. It then draws the
     * summary rows and either the open list, with cursor and scrollbar, or the collapsed-row
     * highlight. Because the slide advances per call, its speed follows how often paint runs; a
     * slide takes roughly ten calls.
     */
    public final void paint(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, SoundPlayer.getScreenWidth(), SoundPlayer.getScreenHeight());
        final int screenWidth = SoundPlayer.getScreenWidth();
        final int frameWidth = SoundPlayer.getImage(90).getFrameWidth();
        final int frameHeight = SoundPlayer.getImage(90).getHeight();
        // Both panels move left together, and the description follows detailPanel at its inset.
        // Once the list has fully left the screen, positions snap to exact values so rounding from
        // screenWidth / 10 does not pile up.
        if (this.slideState == 1) {
            this.listPanel.setPosition(this.listPanel.getBounds().x - screenWidth / 10, this.listPanel.getBounds().y);
            this.detailPanel.setPosition(this.detailPanel.getBounds().x - screenWidth / 10, this.detailPanel.getBounds().y);
            this.descriptionText.setPosition(this.detailPanel.getBounds().x + this.slideOffset, this.detailPanel.getBounds().y - frameHeight / 2);
            if (this.listPanel.getBounds().x + this.listPanel.getBounds().width <= 0) {
                this.listPanel.setPosition(-(this.listPanel.getBounds().width + frameWidth), this.listPanel.getBounds().y);
                this.detailPanel.setPosition(frameWidth, this.detailPanel.getBounds().y);
                this.descriptionText.setPosition(frameWidth + this.slideOffset, this.detailPanel.getBounds().y - frameHeight / 2);
                this.slideState = 3;
            }
        }
        else if (this.slideState == 2) {
            // Sliding back moves right until the list reaches x >= 0. It then restores the
            // constructor's layout, with the detail panel one screen to the right.
            this.listPanel.setPosition(this.listPanel.getBounds().x + screenWidth / 10, this.listPanel.getBounds().y);
            this.detailPanel.setPosition(this.detailPanel.getBounds().x + screenWidth / 10, this.detailPanel.getBounds().y);
            this.descriptionText.setPosition(this.detailPanel.getBounds().x + this.slideOffset * 2, this.detailPanel.getBounds().y - frameHeight / 2);
            if (this.listPanel.getBounds().x >= 0) {
                this.listPanel.setPosition(frameWidth, this.listPanel.getBounds().y);
                this.detailPanel.setPosition(frameWidth + screenWidth, this.detailPanel.getBounds().y);
                this.descriptionText.setPosition(frameWidth + screenWidth + this.slideOffset, this.detailPanel.getBounds().y - frameHeight / 2);
                this.slideState = 0;
            }
        }
        this.headerPanel.paint(g);
        // The list is hidden only once the description is fully shown, and the detail panel is
        // drawn as soon as a slide starts, so both are visible mid-slide.
        if (this.slideState < 3) {
            this.listPanel.paint(g);
        }
        if (this.slideState > 0) {
            this.detailPanel.paint(g);
            this.descriptionText.paint(g);
            SoundPlayer.getFont(1).drawString(g, "f", this.detailPanel.getBounds().x, this.detailPanel.getBounds().y + this.detailPanel.getBounds().height / 2, 6);
        }
        // Draws icon frame weaponIcons[savedWeaponType] and word 20 + savedWeaponType;
        // savedWeaponType must be 0 to 2 to index weaponIcons.
        SoundPlayer.getImage(40).drawFrame(g, this.headerRect.x, this.headerRect.y, this.weaponIcons[this.playerData.savedWeaponType], 20);
        if (this.playerData.savedWeaponType == 0) {
            final Font font = SoundPlayer.getFont(1);
            Strings.getInstance();
            font.drawString(g, Strings.getWord(20), this.headerRect.x + SoundPlayer.getImage(40).getFrameWidth(), this.headerRect.y + this.headerRect.height / 2, 6);
        }
        else if (this.playerData.savedWeaponType == 1) {
            final Font font = SoundPlayer.getFont(1);
            Strings.getInstance();
            font.drawString(g, Strings.getWord(21), this.headerRect.x + SoundPlayer.getImage(40).getFrameWidth(), this.headerRect.y + this.headerRect.height / 2, 6);
        }
        else if (this.playerData.savedWeaponType == 2) {
            final Font font = SoundPlayer.getFont(1);
            Strings.getInstance();
            font.drawString(g, Strings.getWord(22), this.headerRect.x + SoundPlayer.getImage(40).getFrameWidth(), this.headerRect.y + this.headerRect.height / 2, 6);
        }
        // -1 means no item is chosen. Otherwise selectedItem indexes both the names in text list
        // 240 and the icon frames of image 40.
        if (this.playerData.selectedItem != -1) {
            SoundPlayer.getImage(40).drawFrame(g, this.listRect.x, this.listRect.y, this.playerData.selectedItem, 20);
            String name = SoundPlayer.getTextLines(240)[this.playerData.selectedItem];
            if (SoundPlayer.getFont(1).stringWidth(name) > this.listRect.width - SoundPlayer.getImage(40).getFrameWidth()) {
                // long names scroll while the item tab is focused
                if (!this.expanded && this.tabIndex == 1) {
                    if (this.holdStart == -1L) {
                        this.holdStart = SoundPlayer.getElapsed();
                        this.holdCount = 0;
                    }
                    boolean wrapped = false;
                    // The window is as many characters as fit beside the icon. With 15 fitting and
                    // a 20-character name, holdCount 0 to 5 show characters holdCount to holdCount
                    // + 14. At 6 the window would pass the end, so the start is shown and
                    // holdCount returns to 0.
                    if ((this.listRect.width - SoundPlayer.getImage(40).getFrameWidth()) / SoundPlayer.getFont(1).getCharWidth() + this.holdCount > name.length()) {
                        name = name.substring(0, (this.listRect.width - SoundPlayer.getImage(40).getFrameWidth()) / SoundPlayer.getFont(1).getCharWidth());
                        wrapped = true;
                    }
                    else {
                        name = name.substring(0 + this.holdCount, (this.listRect.width - SoundPlayer.getImage(40).getFrameWidth()) / SoundPlayer.getFont(1).getCharWidth() + this.holdCount);
                    }
                    // holdStart is kept here, so with holdCount back at 0, updateHold waits the
                    // longer first delay before scrolling again.
                    if (wrapped) {
                        this.holdCount = 0;
                    }
                }
                else {
                    // Without focus, the name is simply cut to what fits.
                    name = name.substring(0, (this.listRect.width - SoundPlayer.getImage(40).getFrameWidth()) / SoundPlayer.getFont(1).getCharWidth());
                }
            }
            SoundPlayer.getFont(1).drawString(g, name, this.listRect.x + SoundPlayer.getImage(40).getFrameWidth(), this.listRect.y + this.listRect.height / 2, 6);
        }
        if (this.expanded) {
            if (this.entryCount == 0 && this.tabIndex == 1) {
                final Font font = SoundPlayer.getFont(1);
                Strings.getInstance();
                font.drawString(g, Strings.getWord(51), this.listPanel.getBounds().x + this.listPanel.getBounds().width / 2, this.listPanel.getBounds().y + this.listPanel.getBounds().height / 2, 3);
                return;
            }
            final int rowWidth = this.listPanel.getBounds().width - 10;
            final int rowHeight = 6 + SoundPlayer.getFont(1).getHeight() + SoundPlayer.getImage(40).getHeight();
            // Same formula as in the constructor, applied to the current list height.
            this.visibleRows = this.listPanel.getBounds().height / rowHeight;
            int rowY = this.listPanel.getBounds().y;
            // Length of the list being shown: weaponCount on the weapon tab, entryCount on the
            // item tab.
            int count = 0;
            if (this.tabIndex == 0) {
                count = this.weaponCount;
            }
            if (this.tabIndex == 1) {
                count = this.entryCount;
            }
            // Rows past count stay blank, but every row is still tested for the cursor frame.
            for (int row = 0; row < this.visibleRows; ++row) {
                if (row + this.scrollOffset < count) {
                    final int entry;
                    // Header markers only count on the item tab. On the weapon tab the value read
                    // from entries is not used, and rows come from weaponIds instead.
                    if ((entry = this.entries[row + this.scrollOffset]) >= 9997 && this.tabIndex != 0) {
                        String label = "";
                        switch (entry) {
                            case 9997: {
                                Strings.getInstance();
                                label = Strings.getWord(48);
                                break;
                            }
                            case 9998: {
                                Strings.getInstance();
                                label = Strings.getWord(49);
                                break;
                            }
                            case 9999: {
                                Strings.getInstance();
                                label = Strings.getWord(50);
                                break;
                            }
                        }
                        SoundPlayer.getFont(1).drawString(g, label, this.listPanel.getBounds().x + this.listPanel.getBounds().width / 2, rowY + rowHeight / 2, 3);
                    }
                    else if (this.tabIndex == 1) {
                        // Name and icon frame are both indexed by the entry number, so weapon
                        // entries (22 and up) use text lines and frames from 22 onward.
                        String name = SoundPlayer.getTextLines(240)[this.entries[row + this.scrollOffset]];
                        if (SoundPlayer.getFont(1).stringWidth(name) > rowWidth) {
                            // Same scrolling window as the summary row, measured against rowWidth
                            // and applied only to the row under the cursor.
                            if (row + this.scrollOffset == this.cursor) {
                                if (this.holdStart == -1L) {
                                    this.holdStart = SoundPlayer.getElapsed();
                                    this.holdCount = 0;
                                }
                                boolean wrapped = false;
                                if (rowWidth / SoundPlayer.getFont(1).getCharWidth() + this.holdCount > name.length()) {
                                    name = name.substring(0, rowWidth / SoundPlayer.getFont(1).getCharWidth());
                                    wrapped = true;
                                }
                                else {
                                    name = name.substring(0 + this.holdCount, rowWidth / SoundPlayer.getFont(1).getCharWidth() + this.holdCount);
                                }
                                if (wrapped) {
                                    this.holdCount = 0;
                                }
                            }
                            else {
                                name = name.substring(0, rowWidth / SoundPlayer.getFont(1).getCharWidth());
                            }
                        }
                        SoundPlayer.getFont(1).drawString(g, name, this.listPanel.getBounds().x + 1, rowY + 1, 20);
                        SoundPlayer.getImage(40).drawFrame(g, this.listPanel.getBounds().x + 1, rowY + SoundPlayer.getFont(1).getHeight() + 3, entry, 20);
                        // Only items 0 to 20 show a count, and weapon entries show none. A count
                        // of 999 is drawn as the single glyph "}" instead of digits.
                        if (entry < 21) {
                            int amount = this.playerData.itemCounts[this.entries[row + this.scrollOffset]];
                            String amountText;
                            if (amount == 999) {
                                amountText = "}";
                            }
                            else {
                                amountText = String.valueOf(amount);
                            }
                            SoundPlayer.getFont(1).drawString(g, new StringBuffer().append("X").append(amountText).toString(), this.listPanel.getBounds().x + SoundPlayer.getImage(40).getFrameWidth(), rowY + rowHeight - SoundPlayer.getFont(1).getHeight(), 20);
                        }
                    }
                    else if (this.tabIndex == 0) {
                        // Weapon rows use the same words 20 to 22 and icon frames 32 to 34 as the
                        // summary row, for sub-weapons 0 to 2.
                        if (this.weaponIds[row + this.scrollOffset] == 0) {
                            final Font font = SoundPlayer.getFont(1);
                            Strings.getInstance();
                            font.drawString(g, Strings.getWord(20), this.listPanel.getBounds().x + 1, rowY + 1, 20);
                        }
                        else if (this.weaponIds[row + this.scrollOffset] == 1) {
                            final Font font = SoundPlayer.getFont(1);
                            Strings.getInstance();
                            font.drawString(g, Strings.getWord(21), this.listPanel.getBounds().x + 1, rowY + 1, 20);
                        }
                        else if (this.weaponIds[row + this.scrollOffset] == 2) {
                            final Font font = SoundPlayer.getFont(1);
                            Strings.getInstance();
                            font.drawString(g, Strings.getWord(22), this.listPanel.getBounds().x + 1, rowY + 1, 20);
                        }
                        SoundPlayer.getImage(40).drawFrame(g, this.listPanel.getBounds().x + 1, rowY + SoundPlayer.getFont(1).getHeight() + 3, this.weaponIds[row + this.scrollOffset] + 32, 20);
                    }
                }
                if (row + this.scrollOffset == this.cursor) {
                    // On the weapon tab this value is read but ignored, because the grey-frame
                    // test requires tabIndex other than 0.
                    final int entry = this.entries[row + this.scrollOffset];
                    // items with none left get a grey frame
                    if (this.tabIndex != 0 && entry < 21 && this.playerData.itemCounts[entry] == 0) {
                        g.setColor(180, 180, 180);
                        g.drawRect(this.listPanel.getBounds().x, rowY, rowWidth, rowHeight);
                        g.setColor(0, 0, 0);
                    }
                    else {
                        g.setColor(255, 45, 29);
                        g.drawRect(this.listPanel.getBounds().x, rowY, rowWidth, rowHeight);
                        g.setColor(0, 0, 0);
                    }
                    SoundPlayer.getFont(1).drawString(g, "e", this.listPanel.getBounds().x + rowWidth - SoundPlayer.getFont(1).getCharWidth() - 3, rowY + rowHeight / 2, 6);
                }
                rowY += rowHeight;
            }
            // The scrollbar appears only when the open list has more entries than visibleRows.
            boolean showScrollbar = false;
            if (this.weaponCount > this.visibleRows && this.tabIndex == 0) {
                showScrollbar = true;
            }
            else if (this.entryCount > this.visibleRows && this.tabIndex == 1) {
                showScrollbar = true;
            }
            if (showScrollbar) {
                g.setColor(16777215);
                final Rect track = new Rect(this.listPanel.getBounds().x + this.listPanel.getBounds().width - 8, this.listPanel.getBounds().y + 2, 6, this.listPanel.getBounds().height - 4);
                g.drawRect(track.x, track.y, track.width, track.height);
                int thumbHeight;
                // Thumb size is the usable track divided by count, with a 2-pixel minimum so long
                // lists still show a visible thumb.
                if ((thumbHeight = (track.height - 4) / count) < 2) {
                    thumbHeight = 2;
                }
                // Position uses thousandths in integer math. A 104-pixel track leaves 100; cursor
                // 10 of 25 gives 10 * 1000 / 25 = 400, then 100 * 400 / 1000 = 40 pixels, and the
                // thumb is 100 / 25 = 4 pixels tall.
                int thumbY = (track.height - 4) * (this.cursor * 1000 / count) / 1000;
                // The ends are pinned: the first selectable entry puts the thumb at the top even
                // when firstSelectable is above 0, and the last entry puts it flush with the
                // bottom.
                if (this.cursor == this.firstSelectable) {
                    thumbY = 0;
                }
                else if (this.cursor == count - 1) {
                    thumbY = track.height - thumbHeight - 4;
                }
                g.fillRect(track.x + 1, track.y + 2 + thumbY, 4, thumbHeight);
                g.setColor(0);
            }
        }
        else {
            // When collapsed, the focused summary row is outlined instead, one pixel shorter than
            // the row.
            g.setColor(16723229);
            switch (this.tabIndex) {
                case 0: {
                    g.drawRect(this.headerRect.x, this.headerRect.y, this.headerRect.width, this.headerRect.height - 1);
                    break;
                }
                case 1: {
                    g.drawRect(this.listRect.x, this.listRect.y, this.listRect.width, this.listRect.height - 1);
                    break;
                }
            }
            g.setColor(0);
            if (this.statusText.isVisible()) {
                this.statusText.paint(g);
            }
        }
    }
    
    /**
     * Called every tick; the name only scrolls after paint has set holdStart.
     */
    public final void update() {
        this.updateHold();
    }
    
    public final void openMenu() {
    }
    
    public final void updateHold() {
        // advance the scrolling name: first step after 1.5 s, then every 0.5 s
        if (this.holdStart > -1L && SoundPlayer.getElapsed() - this.holdStart > ((this.holdCount == 0) ? 1500 : 500)) {
            // holdStart moves to now, so each step waits a full delay after the previous one
            // instead of catching up.
            ++this.holdCount;
            this.holdStart = SoundPlayer.getElapsed();
        }
    }
    
    /**
     * Returns true when a key is consumed. Key 7 closes the list or leaves the screen, 2/3/11/13
     * drive the description slide, 0/1/9/15 switch rows or move the cursor, and 4/12 open a list
     * or confirm a choice.
     */
    public final boolean handleKey(final int key) {
        if (key == 7) {
            if (!this.expanded) {
                // When collapsed, this key hands control to the pause screen through the
                // navigator.
                this.owner.gotoScreen("ss_PauseMenu");
            }
            else {
                // expanded is true here, so the toggle closes the list. Cursor and scroll return
                // to the start, and a fully shown description is snapped back.
                this.holdStart = -1L;
                this.holdCount = 0;
                this.expanded = !this.expanded;
                this.scrollOffset = 0;
                if (this.tabIndex == 1) {
                    this.cursor = this.firstSelectable;
                }
                else {
                    this.cursor = 0;
                }
                if (this.slideState == 3) {
                    this.listPanel.setPosition(SoundPlayer.getImage(90).getFrameWidth(), this.listPanel.getBounds().y);
                    this.detailPanel.setPosition(SoundPlayer.getImage(90).getFrameWidth() + SoundPlayer.getScreenWidth(), this.detailPanel.getBounds().y);
                    this.descriptionText.setPosition(SoundPlayer.getImage(90).getFrameWidth() + SoundPlayer.getScreenWidth() + this.slideOffset, this.detailPanel.getBounds().y);
                    this.slideState = 0;
                }
            }
            return true;
        }
        if ((key == 2 || key == 3 || key == 11 || key == 13) && this.expanded) {
            this.holdStart = -1L;
            this.holdCount = 0;
            // Keys 3 and 13 start the slide only from state 0, and 2 and 11 start the return only
            // from state 3, so presses during a slide do nothing.
            if ((key == 3 || key == 13) && this.slideState == 0) {
                this.slideState = 1;
                if (this.tabIndex == 1) {
                    // Text is the name, a blank line, then the description from text list 239 with
                    // each '^' turned into a line break. The weapon tab uses index 32 + the weapon
                    // number.
                    this.descriptionText.setText(new StringBuffer().append(SoundPlayer.getTextLines(240)[this.entries[this.cursor]]).append("\n\n").append(SoundPlayer.getTextLines(239)[this.entries[this.cursor]].replace('^', '\n')).toString());
                }
                else {
                    this.descriptionText.setText(new StringBuffer().append(SoundPlayer.getTextLines(240)[32 + this.weaponIds[this.cursor]]).append("\n\n").append(SoundPlayer.getTextLines(239)[32 + this.weaponIds[this.cursor]].replace('^', '\n')).toString());
                }
                this.descriptionText.resetScroll();
            }
            else if ((key == 2 || key == 11) && this.slideState == 3) {
                this.slideState = 2;
            }
        }
        if (key == 0 || key == 1 || key == 9 || key == 15) {
            this.holdStart = -1L;
            this.holdCount = 0;
            // When collapsed, these keys switch between the two rows, wrapping in both directions.
            // The sound plays only when GameSettings.configFlag63 is set.
            if (!this.expanded) {
                if (key == 0 || key == 9) {
                    --this.tabIndex;
                    if (this.tabIndex < 0) {
                        this.tabIndex = 1;
                    }
                    if (GameSettings.configFlag63) {
                        SoundPlayer.playSound(207, 1, true);
                    }
                }
                if (key == 1 || key == 15) {
                    ++this.tabIndex;
                    if (this.tabIndex >= 2) {
                        this.tabIndex = 0;
                    }
                    if (GameSettings.configFlag63) {
                        SoundPlayer.playSound(207, 1, true);
                    }
                }
            }
            else if (this.slideState == 0) {
                // The header-skipping loops below end because the item list refuses to open when
                // no entry is selectable; the open path checks this through firstSelectable.
                int count = 0;
                if (this.tabIndex == 0) {
                    count = this.weaponCount;
                }
                if (this.tabIndex == 1) {
                    count = this.entryCount;
                }
                if (key == 0 || key == 9) {
                    // Moving up past 0 wraps to the last entry and shows the last page. count -
                    // visibleRows can be negative here and is clamped further down.
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = count - 1;
                        this.scrollOffset = count - this.visibleRows;
                    }
                    // skip section headers
                    while (this.entries[this.cursor] >= 9997 && this.tabIndex == 1) {
                        --this.cursor;
                        if (this.cursor < 0) {
                            this.cursor = count - 1;
                            this.scrollOffset = count - this.visibleRows;
                        }
                    }
                    // Leaves the cursor in the second visible row so the entry above it, such as a
                    // section header, stays in view. For example, cursor 5 with scrollOffset 5
                    // gives scrollOffset 4.
                    while (this.cursor - this.scrollOffset <= 0) {
                        --this.scrollOffset;
                    }
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                    // With a single visible row the rule above would hide the cursor, so that row
                    // shows the cursor directly.
                    if (this.visibleRows == 1) {
                        this.scrollOffset = this.cursor;
                    }
                }
                else if (key == 1 || key == 15) {
                    ++this.cursor;
                    if (this.cursor >= count) {
                        if (this.tabIndex == 1) {
                            this.cursor = this.firstSelectable;
                        }
                        else {
                            this.cursor = 0;
                        }
                        this.scrollOffset = 0;
                    }
                    while (this.entries[this.cursor] >= 9997 && this.tabIndex == 1) {
                        ++this.cursor;
                        if (this.cursor >= count) {
                            if (this.tabIndex == 1) {
                                this.cursor = this.firstSelectable;
                            }
                            else {
                                this.cursor = 0;
                            }
                            this.scrollOffset = 0;
                        }
                    }
                    // Scrolls just far enough to keep the cursor in the last visible row, then
                    // clamps so the final page stays full. For example, 4 rows and cursor 9 give
                    // scrollOffset 6.
                    while (this.cursor - this.scrollOffset >= this.visibleRows) {
                        ++this.scrollOffset;
                    }
                    if (this.scrollOffset > count - this.visibleRows) {
                        this.scrollOffset = count - this.visibleRows;
                    }
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                }
                if (GameSettings.configFlag63) {
                    SoundPlayer.playSound(207, 1, true);
                }
            }
            else if (this.slideState == 3) {
                // While the description is shown, these keys scroll its text instead.
                this.descriptionText.handleKey(key);
            }
            return true;
        }
        if (key == 4 || key == 12) {
            // Ignored during a slide, but still reported as consumed.
            if (this.slideState != 0 && this.slideState != 3) {
                return true;
            }
            this.holdStart = -1L;
            this.holdCount = 0;
            this.expanded = !this.expanded;
            if (!this.expanded) {
                // Closing the list confirms the entry under the cursor.
                if (this.tabIndex == 0) {
                    // With characterData.weaponType above 2, only savedWeaponType changes.
                    // Otherwise loadCharacter is called with the chosen weapon number, and
                    // savedWeaponType is then read back from characterData.weaponType.
                    if (this.playerData.characterData.weaponType > 2) {
                        this.playerData.savedWeaponType = this.weaponIds[this.cursor];
                    }
                    else {
                        this.playerData.loadCharacter(this.weaponIds[this.cursor]);
                        this.playerData.savedWeaponType = this.playerData.characterData.weaponType;
                    }
                }
                else if (this.tabIndex == 1 && this.entryCount != 0) {
                    // an item with none left cannot be selected
                    if (this.entries[this.cursor] < 21 && this.playerData.itemCounts[this.entries[this.cursor]] == 0) {
                        // expanded is set back, so the list stays open on that entry.
                        this.expanded = true;
                        return true;
                    }
                    this.playerData.selectedItem = this.entries[this.cursor];
                }
            }
            // Opening clears the status message. The item list places the cursor on the current
            // selectedItem if it is listed, otherwise on firstSelectable.
            if (this.expanded) {
                this.statusText.setText("");
                if (this.tabIndex == 1) {
                    int cursor;
                    // Linear search; a selectedItem of -1, or any unlisted item, ends with cursor
                    // equal to entryCount.
                    for (cursor = 0; cursor < this.entryCount && this.entries[cursor] != this.playerData.selectedItem; ++cursor) {}
                    if (cursor >= this.entryCount) {
                        // firstSelectable of 0 means nothing can be picked, so the list closes
                        // again and statusText shows word 51 in its place.
                        if (this.firstSelectable == 0) {
                            this.expanded = false;
                            final TextBox statusText = this.statusText;
                            Strings.getInstance();
                            statusText.setText(Strings.getWord(51));
                            return true;
                        }
                        this.scrollOffset = 0;
                        // Finds the smallest offset that shows the target, leaving it in the last
                        // visible row: max(0, index + 1 - visibleRows). For example, index 9 with
                        // 4 rows gives 6.
                        while (this.scrollOffset + this.visibleRows < this.firstSelectable + 1) {
                            ++this.scrollOffset;
                        }
                        this.cursor = this.firstSelectable;
                    }
                    else {
                        this.scrollOffset = 0;
                        while (this.scrollOffset + this.visibleRows < cursor + 1) {
                            ++this.scrollOffset;
                        }
                        this.cursor = cursor;
                    }
                    // Clamps so the last page stays full. A zero offset is left alone, which keeps
                    // it from going negative when the list is shorter than visibleRows.
                    if (this.scrollOffset != 0 && this.scrollOffset > this.entryCount - this.visibleRows) {
                        this.scrollOffset = this.entryCount - this.visibleRows;
                    }
                }
                else {
                    // cursor becomes savedWeaponType, which is used as a position in weaponIds.
                    this.scrollOffset = 0;
                    while (this.scrollOffset + this.visibleRows < this.playerData.savedWeaponType + 1) {
                        ++this.scrollOffset;
                    }
                    this.cursor = this.playerData.savedWeaponType;
                }
            }
            else {
                // Closing resets the cursor to the list start, ready for the next open.
                this.scrollOffset = 0;
                if (this.tabIndex == 1) {
                    this.cursor = this.firstSelectable;
                }
                else {
                    this.cursor = 0;
                }
            }
            // A description left fully shown is snapped back, so the next open starts from the
            // list.
            if (this.slideState == 3) {
                this.listPanel.setPosition(SoundPlayer.getImage(90).getFrameWidth(), this.listPanel.getBounds().y);
                this.detailPanel.setPosition(SoundPlayer.getImage(90).getFrameWidth() + SoundPlayer.getScreenWidth(), this.detailPanel.getBounds().y);
                this.descriptionText.setPosition(SoundPlayer.getImage(90).getFrameWidth() + SoundPlayer.getScreenWidth() + this.slideOffset, this.detailPanel.getBounds().y);
                this.slideState = 0;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Key releases are never consumed.
     */
    public final boolean releaseKey(final int key) {
        return false;
    }
    
    public final void waitUntilReady() {
    }
}
