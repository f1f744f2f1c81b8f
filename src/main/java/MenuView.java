import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen's list of items: text, images and choices, laid out, drawn and driven by keys.
 *
 * Items are numbered 0 to itemCount-1. A slot that is never filled (GameScene leaves out the
 * items a screen does not offer) is neither drawn nor selectable. An item is an entry that can be
 * chosen, a block of word-wrapped text (kind 1, not selectable), or a choice whose option,
 * stepped with left and right, is kept in values[]. A title (addItem) may sit above the items.
 * The view's soft keys are the command ids in softKeys; reset() puts them up.
 *
 * update(elapsed) reports a choice once, as an int[2]:
 * [0] the chosen item's index, or -1 for a soft key that does not confirm;
 * [1] the chosen item's command (the flags given to setItem/setChoiceItem), or that soft key's
 *     command id.
 * Fire, or a soft key whose Engine.getCommandSide(id) is 0, chooses the selected item.
 */
public final class MenuView {

    /** Item kind (setItem's value): a block of text wrapped to the view's width, not selectable. */
    static final int KIND_TEXT = 1;

    /** Style bit: lines are centred across the view, else they start at the left margin. */
    static final int STYLE_CENTRED = 1;
    /** Style bit: the title sits on a bar (hasTitleBar, 4 pixels wider on each side). */
    static final int STYLE_TITLE_BAR = 2;
    /** Style bit: a filled panel in the white frame of GameBase.drawFrame behind the view. */
    static final int STYLE_FRAME = 4;
    /** Style bit: the panel is white, for dark fonts (as screens 7 and 8 set), not black. */
    static final int STYLE_LIGHT = 8;

    private static final int MARGIN = 4;
    private static final int GAP = 4;
    private static final int ARROW_GAP = 3;
    private static final int BAR_COLOR = 0x203070;
    private static final int SELECT_COLOR = 0x5878C8;

    /** The option shown by each choice item, 0 to optionCounts[i]-1. */
    int[] values;
    /** Soft-key command ids: slot 0 the left soft key, slot 1 the right one; 0 for none. */
    int[] softKeys;
    int selectedIndex;
    int itemCount;
    /** Four ints an item: x and y from the view's top left (once placed), width and height. */
    int[] itemBounds;
    /** The number of options of each choice item; 0 for an item that is no choice. */
    int[] optionCounts;
    /** An animation drawn in place of an item's label. */
    SpriteAnimation[] itemSprites;
    /** A choice item's options drawn as an animation, one sequence an option. */
    SpriteAnimation[] optionSprites;
    /** Per item, the time in ms of each of its images, which then play in turn. */
    int[][] itemTimes;
    /** The title drawn as an animation; hasTitleSprite once a title line was one. */
    SpriteAnimation titleSprite;
    boolean hasTitleSprite;
    /** The title does not widen the view: an animated title is drawn at its own size. */
    boolean fixedWidth;
    /**
     * What layout measures for GameScene.layoutScreen, which sizes a title screen's box as
     * max(titleWidth + titleGap, minWidth - (widestItem - widest item)), 8 more with a title bar:
     * titleWidth is the width of the widest title line, titleGap the margins beside it,
     * minWidth the width the items need with their margins, widestItem the widest item's width.
     */
    int titleWidth;
    int titleGap;
    int minWidth;
    int widestItem;
    boolean hasTitleBar;

    private int style;
    private ShadowFont titleFont;
    private ShadowFont itemFont;
    private ShadowFont choiceFont;
    /** Title lines, each a String or an Image. */
    private Vector title;
    private String[] texts;
    private Image[][] images;
    private int[] kinds;
    private int[] commands;
    private String[][] options;
    private Image[][] optionImages;
    private String[][] lines;
    private int[] labelHeights;
    private int[] frames;
    private int[] clocks;
    private int x;
    private int y;
    private int width;
    private int height;
    private int titleTop;
    private int titleSize;
    private int[] chosen;
    private boolean shown;

    /**
     * Makes room for count items, with soft-key slots 0 to lastSlot (GameScene's own views pass 1
     * and fill both slots), in the given style bits.
     */
    public void init(int lastSlot, int count, int style) {
        this.itemCount = count;
        this.style = style;
        this.values = new int[count];
        this.softKeys = new int[lastSlot + 1];
        this.itemBounds = new int[count << 2];
        this.optionCounts = new int[count];
        this.itemSprites = new SpriteAnimation[count];
        this.optionSprites = new SpriteAnimation[count];
        // Image items keep still until itemTimes is set, because update steps frames only when it
        // exists.
        this.itemTimes = null;
        this.titleSprite = null;
        this.hasTitleSprite = false;
        this.title = new Vector();
        this.texts = new String[count];
        this.images = new Image[count][];
        this.kinds = new int[count];
        this.commands = new int[count];
        this.options = new String[count][];
        this.optionImages = new Image[count][];
        this.lines = new String[count][];
        this.labelHeights = new int[count];
        this.frames = new int[count];
        this.clocks = new int[count];
        this.selectedIndex = 0;
        this.chosen = null;
        this.titleFont = Widget.titleFont;
        this.itemFont = Widget.labelFont;
        this.choiceFont = Widget.bodyFont;
    }

    /**
     * Fills item index: its kind (0 an entry, KIND_TEXT wrapped text), its label (the images if
     * any, else the text) and the command it reports when chosen.
     */
    public void setItem(int index, int kind, String text, Image[] images, int command) {
        this.texts[index] = text;
        this.images[index] = images;
        this.kinds[index] = kind;
        this.commands[index] = command;
        // Wrapped lines are cleared; the next layout wraps the new text again.
        this.lines[index] = null;
        this.frames[index] = 0;
        this.clocks[index] = 0;
    }

    /** Adds a title line above the items: the image if given, else the text. */
    public void addItem(String text, Image image, int flags) {
        if (image != null) {
            this.title.addElement(image);
        } else if (text != null) {
            this.title.addElement(text);
        }
    }

    /**
     * Fills item index as a choice: a label (images or text) over a row of options (images or
     * strings) that left and right step through; the option shown is values[index].
     */
    public void setChoiceItem(int index, String text, Image[] images, String[] options, Image[] optionImages, int command) {
        setItem(index, 0, text, images, command);
        this.options[index] = options;
        this.optionImages[index] = optionImages;
        // Image options win over string options for the count, as they do when measuring and
        // drawing.
        this.optionCounts[index] = optionImages != null ? optionImages.length : options != null ? options.length : 0;
    }

    /** A null title font hides the text lines of the title. */
    public void setFonts(ShadowFont title, ShadowFont item, ShadowFont choice) {
        this.titleFont = title;
        this.itemFont = item;
        this.choiceFont = choice;
    }

    /** Places the view on the screen and lays its items out in that box. */
    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        layout(w, h, false);
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * Measures the title and the items for a box of the given size, wrapping text items to its
     * width; unless measureOnly, also places them, centred from top to bottom.
     */
    public void layout(int width, int height, boolean measureOnly) {
        int inner = width - (MARGIN << 1);
        this.titleWidth = 0;
        this.titleSize = 0;
        for (int i = 0; i < this.title.size(); ++i) {
            Object line = this.title.elementAt(i);
            if (line instanceof Image) {
                this.titleWidth = Math.max(this.titleWidth, ((Image) line).getWidth());
                this.titleSize += ((Image) line).getHeight();
            } else if (this.titleFont != null) {
                this.titleWidth = Math.max(this.titleWidth, this.titleFont.measureWidth((String) line));
                this.titleSize += this.titleFont.measureHeight();
            }
        }
        if (this.titleSprite != null) {
            this.titleSize += this.titleSprite.getHeight();
        }
        this.titleGap = MARGIN << 1;
        // A title drawn by its sprite keeps its own size and does not widen the box.
        this.fixedWidth = this.hasTitleSprite;
        this.hasTitleBar = this.titleSize > 0 && (this.style & STYLE_TITLE_BAR) != 0;
        if (this.hasTitleBar) {
            this.titleSize += 4;
        }
        int widest = 0;
        // The title counts as one more block, with one gap under it.
        int total = this.titleSize > 0 ? this.titleSize + GAP : 0;
        for (int i = 0; i < this.itemCount; ++i) {
            measureItem(i, inner);
            widest = Math.max(widest, this.itemBounds[(i << 2) + 2]);
            // An unfilled slot measures 0 high and takes neither space nor a gap.
            if (this.itemBounds[(i << 2) + 3] > 0) {
                total += this.itemBounds[(i << 2) + 3] + GAP;
            }
        }
        this.minWidth = widest + (MARGIN << 1);
        this.widestItem = widest;
        if (measureOnly) {
            return;
        }
        // The block is centred; one taller than the box starts at its top margin.
        int top = Math.max(MARGIN, height - total + GAP >> 1);
        this.titleTop = top;
        if (this.titleSize > 0) {
            top += this.titleSize + GAP;
        }
        for (int i = 0; i < this.itemCount; ++i) {
            int w = this.itemBounds[(i << 2) + 2];
            int h = this.itemBounds[(i << 2) + 3];
            if (h == 0) {
                continue;
            }
            // Centred items start at half the leftover width, so a 100-pixel item in a 176-pixel
            // view sits at 38.
            this.itemBounds[i << 2] = (this.style & STYLE_CENTRED) != 0 ? width - w >> 1 : MARGIN;
            this.itemBounds[(i << 2) + 1] = top;
            top += h + GAP;
        }
        // Each layout may change which slots are filled, so the selection is moved back onto a
        // selectable item.
        selectFirst();
    }

    /** Measures item i into itemBounds: its label, and under it a choice's row of options. */
    private void measureItem(int i, int inner) {
        int w = 0;
        int h = 0;
        if (this.itemSprites[i] != null) {
            w = this.itemSprites[i].getWidth();
            h = this.itemSprites[i].getHeight();
        } else if (this.images[i] != null) {
            for (int k = 0; k < this.images[i].length; ++k) {
                w = Math.max(w, this.images[i][k].getWidth());
                h = Math.max(h, this.images[i][k].getHeight());
            }
        } else if (this.texts[i] != null) {
            if (this.kinds[i] == KIND_TEXT) {
                // The item font is set on Widget before wrapping, so the lines are broken in the
                // font that draws them.
                Widget.font = this.itemFont;
                this.lines[i] = Widget.wrapText(this.texts[i], inner, 0, 0);
                for (int k = 0; k < this.lines[i].length; ++k) {
                    w = Math.max(w, this.itemFont.measureWidth(this.lines[i][k]));
                }
                h = this.lines[i].length * this.itemFont.measureHeight();
            } else {
                w = this.itemFont.measureWidth(this.texts[i]);
                h = this.itemFont.measureHeight();
            }
        }
        this.labelHeights[i] = h;
        if (this.optionCounts[i] > 0) {
            int rowWidth = 0;
            int rowHeight = 0;
            if (this.optionSprites[i] != null) {
                rowWidth = this.optionSprites[i].getWidth();
                rowHeight = this.optionSprites[i].getHeight();
            } else if (this.optionImages[i] != null) {
                for (int k = 0; k < this.optionImages[i].length; ++k) {
                    rowWidth = Math.max(rowWidth, this.optionImages[i][k].getWidth());
                    rowHeight = Math.max(rowHeight, this.optionImages[i][k].getHeight());
                }
            } else if (this.options[i] != null) {
                for (int k = 0; k < this.options[i].length; ++k) {
                    rowWidth = Math.max(rowWidth, this.choiceFont.measureWidth(this.options[i][k]));
                }
                rowHeight = this.choiceFont.measureHeight();
            }
            // The arrows stand beside the widest option.
            rowWidth += Widget.leftSize + Widget.rightSize + (ARROW_GAP << 1);
            // The row is never shorter than the taller arrow, so the arrows fit even beside small
            // options.
            rowHeight = Math.max(rowHeight, Math.max(Widget.leftSize, Widget.rightSize));
            w = Math.max(w, rowWidth);
            h += rowHeight;
        }
        this.itemBounds[(i << 2) + 2] = w;
        this.itemBounds[(i << 2) + 3] = h;
    }

    public void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    /** Draws the view moved by dx, dy from its bounds. */
    public void paintAt(Graphics g, int dx, int dy) {
        int left = this.x + dx;
        int top = this.y + dy;
        if ((this.style & (STYLE_FRAME | STYLE_LIGHT)) != 0) {
            // Either bit fills the panel; only STYLE_FRAME adds the white frame.
            g.setColor((this.style & STYLE_LIGHT) != 0 ? 0xFFFFFF : 0);
            g.fillRect(left, top, this.width, this.height);
        }
        if ((this.style & STYLE_FRAME) != 0) {
            GameBase.drawFrame(g, left, top, this.width, this.height);
        }
        int lineY = top + this.titleTop;
        if (this.hasTitleBar) {
            g.setColor(BAR_COLOR);
            g.fillRect(left, lineY, this.width, this.titleSize);
            lineY += 2;
        }
        for (int i = 0; i < this.title.size(); ++i) {
            Object line = this.title.elementAt(i);
            if (line instanceof Image) {
                g.drawImage((Image) line, left + (this.width >> 1), lineY, Graphics.TOP | Graphics.HCENTER);
                lineY += ((Image) line).getHeight();
            } else if (this.titleFont != null) {
                String text = (String) line;
                this.titleFont.drawText(g, text, left + (this.width - this.titleFont.measureWidth(text) >> 1), lineY, Graphics.TOP | Graphics.LEFT);
                lineY += this.titleFont.measureHeight();
            }
        }
        if (this.titleSprite != null) {
            drawSprite(g, this.titleSprite, left + (this.width - this.titleSprite.getWidth() >> 1), lineY);
        }
        for (int i = 0; i < this.itemCount; ++i) {
            if (!isFilled(i)) {
                continue;
            }
            int itemX = left + this.itemBounds[i << 2];
            int itemY = top + this.itemBounds[(i << 2) + 1];
            int w = this.itemBounds[(i << 2) + 2];
            // A selection resting on an unselectable slot draws no highlight.
            boolean selected = i == this.selectedIndex && canSelect(i);
            if (selected) {
                g.setColor(SELECT_COLOR);
                // The highlight spans the view less 2 pixels each side and reaches 1 pixel above
                // and below the item.
                g.fillRect(left + 2, itemY - 1, this.width - 4, this.itemBounds[(i << 2) + 3] + 2);
            }
            paintLabel(g, i, left, itemX, itemY, w);
            if (this.optionCounts[i] > 0) {
                paintOptions(g, i, itemX, itemY + this.labelHeights[i], w, selected);
            }
        }
    }

    private void paintLabel(Graphics g, int i, int left, int itemX, int itemY, int w) {
        if (this.itemSprites[i] != null) {
            drawSprite(g, this.itemSprites[i], itemX + (w - this.itemSprites[i].getWidth() >> 1), itemY);
        } else if (this.images[i] != null) {
            Image image = this.images[i][this.frames[i]];
            g.drawImage(image, itemX + (w >> 1), itemY, Graphics.TOP | Graphics.HCENTER);
        } else if (this.lines[i] != null) {
            for (int k = 0; k < this.lines[i].length; ++k) {
                String line = this.lines[i][k];
                // Centred wrapped lines are centred across the whole view, not within the item's
                // box.
                int lineX = (this.style & STYLE_CENTRED) != 0 ? left + (this.width - this.itemFont.measureWidth(line) >> 1) : itemX;
                this.itemFont.drawText(g, line, lineX, itemY, Graphics.TOP | Graphics.LEFT);
                itemY += this.itemFont.measureHeight();
            }
        } else if (this.texts[i] != null) {
            this.itemFont.drawText(g, this.texts[i], itemX + (w - this.itemFont.measureWidth(this.texts[i]) >> 1), itemY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws a choice's current option, and the arrows beside it while the item is selected. */
    private void paintOptions(Graphics g, int i, int itemX, int rowY, int w, boolean selected) {
        int value = this.values[i];
        int rowHeight = this.itemBounds[(i << 2) + 3] - this.labelHeights[i];
        if (this.optionSprites[i] != null) {
            drawSprite(g, this.optionSprites[i], itemX + (w - this.optionSprites[i].getWidth() >> 1), rowY);
        } else if (this.optionImages[i] != null) {
            g.drawImage(this.optionImages[i][value], itemX + (w >> 1), rowY, Graphics.TOP | Graphics.HCENTER);
        } else if (this.options[i] != null) {
            String option = this.options[i][value];
            this.choiceFont.drawText(g, option, itemX + (w - this.choiceFont.measureWidth(option) >> 1), rowY + (rowHeight - this.choiceFont.measureHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
        if (selected) {
            drawSprite(g, Widget.leftSprite, itemX, rowY + (rowHeight - Widget.leftSize >> 1));
            drawSprite(g, Widget.rightSprite, itemX + w - Widget.rightSize, rowY + (rowHeight - Widget.rightSize >> 1));
        }
    }

    /** Draws a sprite with its frame's top left at left, top. */
    private static void drawSprite(Graphics g, SpriteAnimation sprite, int left, int top) {
        sprite.draw(g, left + sprite.getOriginX(), top + sprite.getOriginY());
    }

    /**
     * Advances the animations by elapsed ms and returns the choice made since the last call
     * (see the class comment), or null.
     */
    public int[] update(int elapsed) {
        if (this.titleSprite != null) {
            this.titleSprite.advance(elapsed);
        }
        for (int i = 0; i < this.itemCount; ++i) {
            if (this.itemSprites[i] != null) {
                this.itemSprites[i].advance(elapsed);
            }
            if (this.optionSprites[i] != null) {
                // The sequence is set only when the option changes, so a steady option's animation
                // is not restarted every frame.
                if (this.optionSprites[i].currentIndex() != this.values[i]) {
                    this.optionSprites[i].setSequence(this.values[i], -1);
                }
                this.optionSprites[i].advance(elapsed);
            }
            if (this.itemTimes != null && this.itemTimes[i] != null && this.images[i] != null) {
                // Only as many frames play as have both an image and a time.
                int count = Math.min(this.images[i].length, this.itemTimes[i].length);
                this.clocks[i] += elapsed;
                // A long elapsed can step past several frames at once, keeping the leftover time.
                while (this.clocks[i] >= this.itemTimes[i][this.frames[i]]) {
                    this.clocks[i] -= this.itemTimes[i][this.frames[i]];
                    this.frames[i] = (this.frames[i] + 1) % count;
                }
            }
        }
        // The option arrows animate only while a choice item is selected, the only time
        // paintOptions draws them.
        if (canSelect(this.selectedIndex) && this.optionCounts[this.selectedIndex] > 0) {
            advanceArrow(Widget.leftSprite, elapsed);
            advanceArrow(Widget.rightSprite, elapsed);
        }
        // A choice is handed out once; the next call returns null unless another was made.
        int[] result = this.chosen;
        this.chosen = null;
        return result;
    }

    /** An arrow plays its sequence 1 once when pressed, then goes back to its looping sequence 0. */
    private static void advanceArrow(SpriteAnimation arrow, int elapsed) {
        // No arrows exist before DCSkull's loading step 2.
        if (arrow == null) {
            return;
        }
        arrow.advance(elapsed);
        if (arrow.isFinished()) {
            arrow.setSequence(0, -1);
        }
    }

    /**
     * Takes a key (type 0 pressed, 2 repeated, 3 a soft-key command with key its id): up and down
     * move the selection, wrapping around past the ends; left and right step the selected
     * choice's option, wrapping too; fire or a confirming soft key chooses the selected item, and
     * any other soft key is reported as itself.
     */
    public void onKey(int key, int type) {
        if (type == 3) {
            // A confirming soft key chooses the selected item, or is reported as itself if nothing
            // selectable is selected.
            if (Engine.getCommandSide(key) == 0 && canSelect(this.selectedIndex)) {
                this.chosen = new int[]{this.selectedIndex, this.commands[this.selectedIndex]};
            } else {
                this.chosen = new int[]{-1, key};
            }
            return;
        }
        // Only presses and repeats move or choose; other key types are ignored.
        if (type != 0 && type != 2) {
            return;
        }
        int code = Engine.mapKey(key);
        if (code == Canvas.KEY_NUM2 || code == Canvas.KEY_NUM8) {
            moveSelection(code == Canvas.KEY_NUM2 ? -1 : 1);
        } else if (code == Canvas.KEY_NUM4 || code == Canvas.KEY_NUM6) {
            stepChoice(code == Canvas.KEY_NUM4 ? -1 : 1);
        } else if (code == Canvas.KEY_NUM5 && type == 0 && canSelect(this.selectedIndex)) {
            this.chosen = new int[]{this.selectedIndex, this.commands[this.selectedIndex]};
        }
    }

    private void moveSelection(int step) {
        // Each slot is tried once, ending at the selected one itself; if none is selectable the
        // selection stays where it is.
        for (int n = 1; n <= this.itemCount; ++n) {
            // The index wraps both ways: 0 stepped back in 3 items gives 2.
            int i = MathUtil.positiveMod(this.selectedIndex + step * n, this.itemCount);
            if (canSelect(i)) {
                this.selectedIndex = i;
                return;
            }
        }
    }

    private void stepChoice(int step) {
        int i = this.selectedIndex;
        if (!canSelect(i) || this.optionCounts[i] == 0) {
            return;
        }
        int count = this.optionCounts[i];
        // Adding count keeps a backward step non-negative: 0 stepped back among 3 options gives (0
        // - 1 + 3) % 3 = 2.
        this.values[i] = (this.values[i] + step + count) % count;
        SpriteAnimation arrow = step < 0 ? Widget.leftSprite : Widget.rightSprite;
        if (arrow != null) {
            // The pressed sequence plays once; advanceArrow puts the arrow back on its loop once
            // it finishes.
            arrow.setSequence(1, 1);
        }
    }

    /** The selection moves to the first selectable item unless it is on one. */
    private void selectFirst() {
        if (!canSelect(this.selectedIndex)) {
            moveSelection(1);
        }
    }

    private boolean isFilled(int i) {
        return this.texts[i] != null || this.images[i] != null || this.itemSprites[i] != null || this.optionCounts[i] > 0;
    }

    private boolean canSelect(int i) {
        // Bounds are checked because selectedIndex can be passed in while it rests outside the
        // items.
        return i >= 0 && i < this.itemCount && isFilled(i) && this.kinds[i] != KIND_TEXT;
    }

    /**
     * Brings the view up: no choice pending, animations from their start, the selection on a
     * selectable item, and its soft keys (softKeys above 0) put up in place of the screen's.
     */
    public void reset() {
        this.chosen = null;
        for (int i = 0; i < this.itemCount; ++i) {
            this.frames[i] = 0;
            this.clocks[i] = 0;
        }
        selectFirst();
        // The shared option arrows restart on their looping sequence with each view brought up.
        if (Widget.leftSprite != null) {
            Widget.leftSprite.setSequence(0, -1);
            Widget.rightSprite.setSequence(0, -1);
        }
        // The screen's soft keys are taken down before the view puts up its own.
        Engine.clearCommands();
        for (int i = 0; i < this.softKeys.length; ++i) {
            // A slot of 0 puts up no soft key.
            if (this.softKeys[i] > 0) {
                Engine.putCommand(this.softKeys[i], 0);
            }
        }
        this.shown = true;
    }

    /** Closes the view: a pending choice is dropped and the soft keys reset() put up are taken down. */
    public void dismiss() {
        this.chosen = null;
        // The soft keys are cleared only if reset() put them up, so dismissing a view that was
        // never shown leaves the screen's keys in place.
        if (this.shown) {
            this.shown = false;
            Engine.clearCommands();
        }
    }
}
