/*
 * Draws the game's interface on a 240x320 MIDP Graphics: actor sprites, chamfered boxes, gauges,
 * bitmap digits, bitmap glyph text and system-font text. It also animates a toast, a two-line
 * dialog, rising sparkles and star-burst particles. Image regions are drawn by clipping to the
 * destination rectangle and offsetting the whole image, so many primitives first reset the clip to
 * the full screen. Toast and dialog state is set by the show methods and stepped one frame per
 * draw call, and closes when MainGameCanvas.isConfirmed() reports true after the opening
 * animation. Star bursts fill a ring of ten slots through showStarBurst and are stepped by
 * updateEffects each frame. Nokia DirectGraphics handles the flipped drawing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiPainter {
    /**
     * One row per digit font index passed to drawNumber: [0] is the width of one digit cell in
     * that font's strip image, [1] the glyph height, [2] the horizontal step per digit. For font 2
     * {6, 7, 5}, digit 7 starts at x 42 of the strip and digits are placed 5 pixels apart.
     */
    public static final byte[][] digitSizes;
    public static Image cachedImage;
    /**
     * Set by showToast and showToastValue and cleared only by drawToast once input is confirmed,
     * so while it is true drawToast keeps painting the toast every frame.
     */
    public static boolean toastVisible;
    private static String toastText;
    private static int toastColor;
    private static int toastValue;
    /**
     * Counts opening-animation frames; drawToast grows the box while this is below 4 and draws the
     * full box and text from then on.
     */
    private static int toastFrame;
    /**
     * Chooses the opening animation: 0 grows the box vertically, 1 horizontally, any other value
     * both ways.
     */
    private static int toastStyle;
    public static boolean dialogVisible;
    private static String dialogTitle;
    private static String dialogMessage;
    private static int dialogTitleColor;
    private static int dialogMessageColor;
    /**
     * Works like toastFrame and toastStyle, for drawDialog.
     */
    private static int dialogFrame;
    private static int dialogStyle;
    /**
     * Shared by every star-burst slot: advanced once per active slot on each updateEffects call
     * and reset to zero by every showStarBurst.
     */
    private static int effectTick;
    /**
     * effectTick value when the landing sound last played; updateEffects plays it again only once
     * effectTick is more than one past this.
     */
    private static int lastSoundTick;
    private static int effectSlotCount;
    /**
     * Ring index for the next burst; it wraps at effectSlotCount, so an eleventh burst reuses the
     * oldest slot even if that slot is still animating.
     */
    private static int nextEffectSlot;
    /**
     * 0 marks an idle slot and 1 a running one. Each particle that finishes adds one, and
     * updateEffects clears the slot once the value minus one reaches that slot's particle count.
     */
    private static int[] effectActive;
    private static int[] effectParticleCount;
    // per particle: [0..1] position, [2..3] velocity, [4] state, [5..6] direction, [7] pause counter
    private static int[][][] effectParticles;
    /**
     * Per-particle frame counters, started at a random value so the stars of one burst do not all
     * change shape together.
     */
    private static int[][] effectPhases;
    // per sparkle: [0] active, [1] x, [2] y, [3] size, [4] dx, [5] dy
    private static short[][] sparkles;
    /**
     * A single 240-pixel ARGB row that fillScreenTint reuses for every line of the tinted area.
     */
    private static int[] tintRow;

    /**
     * Four colour sets of four entries; drawFrame style 4 layers set 1 from [3] on the outside to
     * [0] in the core.
     */
    public static int[][] palette;

    /**
     * Draws actor sprites, then the dialog and HUD scenes. While MainGameCanvas.flying is set,
     * actors in BattleManager's turn order are drawn after all others and in turn-order sequence,
     * so they overlap the rest.
     */
    public static void paintActors(final Graphics g) {
        if (MainGameCanvas.flying) {
            for (int i = 0; i < ActorRegistry.frameCount; ++i) {
                // Actors in the turn order are skipped here so they are not drawn twice. This
                // makes one linear isInTurnOrder search per sprite.
                if (!isInTurnOrder(ActorRegistry.frameSlots[i])) {
                    ActorRegistry.frameSprites[ActorRegistry.frameSlots[i]].draw(g);
                }
            }
            for (int i = 0; i <= BattleManager.lastTurnIndex; ++i) {
                ActorRegistry.frameSprites[BattleManager.turnOrder[i]].draw(g);
            }
        }
        else {
            for (int i = 0; i < ActorRegistry.frameCount; ++i) {
                ActorRegistry.frameSprites[ActorRegistry.frameSlots[i]].draw(g);
            }
        }
        // Drawn last so both scenes always sit above every actor sprite.
        ActorRegistry.dialogScene.draw(g);
        ActorRegistry.hudScene.draw(g);
    }

    /**
     * Linear search of turnOrder[0..lastTurnIndex]; the upper bound is inclusive, so lastTurnIndex
     * is the index of the last entry, not a count.
     */
    private static boolean isInTurnOrder(final int actorIndex) {
        for (int i = 0; i <= BattleManager.lastTurnIndex; ++i) {
            if (BattleManager.turnOrder[i] == actorIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws an 8-pixel-tall bar: a (width + 2)-wide frame in borderColor, fillWidth pixels of
     * fillColor inside it, and the rest of the inner width filled with colour 0. Callers pass the
     * fill already scaled to width.
     */
    private static void drawGauge(final Graphics graphics, int x, final int y, final int borderColor, final int fillColor, int fillWidth, final int width) {
        // The fill is kept at least one pixel wide, so an empty or negative value still shows a
        // sliver.
        if (fillWidth <= 0) {
            fillWidth = 1;
        }
        resetClip(graphics);
        fillRect(graphics, x, y, width + 2, 8, borderColor);
        fillRect(graphics, x + 1, y + 1, fillWidth, 6, fillColor);
        fillRect(graphics, x + 1 + fillWidth, y + 1, width - fillWidth, 6, 0);
    }

    /**
     * Builds a panel from a chamfered box of colour 0 that is width + 2 wide, a chamfered box of
     * innerColor inset by one pixel, then a plain rectangle of fillColor that leaves the chamfered
     * edge rows of innerColor showing above and below.
     */
    public static void drawPanel(final Graphics g, final int x, final int y, final int height, final int innerColor, final int fillColor, final int innerWidth, final int width) {
        resetClip(g);
        fillBox(g, x, y, width + 2, height, 0);
        fillBox(g, x + 1, y + 1, innerWidth, height - 2, innerColor);
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 2, innerWidth, height - 4);
    }

    /**
     * Shows experience as a 150-pixel gauge with a "current separator required" readout above it.
     * The required amount comes from BattleManager.expForLevel of BattleManager.getLevel(), not
     * from the member index.
     */
    public static void drawExpGauge(final Graphics graphics, final int x, final int y, int member) {
        if (member < 0) {
            member = 0;
        }
        final int currentExp = BattleManager.getExp(member);
        final int levelExp = BattleManager.expForLevel(BattleManager.getLevel());
        resetClip(graphics);
        int width;
        // Fill width is currentExp scaled to 150 pixels: 40 of 200 gives 30. A negative result
        // becomes 1. levelExp must be non-zero or the division throws ArithmeticException.
        if ((width = currentExp * 150 / levelExp) < 0) {
            width = 1;
        }
        drawGauge(graphics, x, y - 5, 14130025, 16776960, width, 150);
        // The 5x7 cell at x 60 of digit font 2's strip is the cell after the ten 6-pixel digit
        // cells. It sits between the current value, right-aligned to its left with anchor 24, and
        // the required value, left-aligned 5 pixels later with anchor 20.
        drawRegion(graphics, ActorRegistry.digitImages[2], 60, 0, 5, 7, 0, x + 2 + 75, y + 2 - 14);
        drawNumber(graphics, currentExp, x + 2 + 75, y + 2 - 14, 2, 24);
        drawNumber(graphics, levelExp, x + 2 + 75 + 5, y + 2 - 14, 2, 20);
    }

    /**
     * Draws outlined glyph labels from shortTable rows 16 and 17 on the bottom row of the screen:
     * the left one starts at x 10 with anchor 20, the right one ends at x 230 because anchor 24
     * shifts it left by its full width.
     */
    public static void setSoftKeys(final Graphics graphics, final boolean showLeft, final boolean showRight) {
        resetClip(graphics);
        if (showLeft) {
            drawOutlinedGlyphs(graphics, ActorRegistry.shortTable[16], 10, 302, 3085102, 16768908, 20);
        }
        if (showRight) {
            drawOutlinedGlyphs(graphics, ActorRegistry.shortTable[17], 230, 302, 3085102, 16768908, 24);
        }
    }

    /**
     * Places a 14x11 arrow on each side of a span of the given width, gap pixels away. The right
     * arrow uses the opposite flip, so with flipped false the two arrows are mirror images.
     */
    public static void drawSideArrows(final Graphics graphics, final int x, final int y, final int width, final int gap, final boolean flipped) {
        drawRegion(graphics, ActorRegistry.arrowImage, 0, 0, 14, 11, flipped ? DirectGraphics.FLIP_HORIZONTAL : 0, x - 14 - gap, y);
        drawRegion(graphics, ActorRegistry.arrowImage, 0, 0, 14, 11, flipped ? 0 : DirectGraphics.FLIP_HORIZONTAL, x + width + gap, y);
    }

    public static void drawStyledBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int style) {
        drawFrame(graphics, x, y, width, height, style);
    }

    /**
     * Draws one of fourteen box styles made from nested chamfered boxes (fillBox). Each layer is
     * inset one pixel further, so a three-layer style leaves a one-pixel ring of each outer colour
     * around the last.
     */
    public static void drawFrame(final Graphics g, final int x, final int y, final int width, final int height, final int style) {
        resetClip(g);
        switch (style) {
            case 0: {
                final int outer = 1115399;
                final int inner = 5719853;
                // Outer, inner, outer gives a thin inner-colour line between an outer rim and an
                // outer-coloured interior. Style 2 and style 13 swap the two colours of styles 1
                // and 12.
                fillBox(g, x, y, width, height, outer);
                fillBox(g, x + 1, y + 1, width - 2, height - 2, inner);
                fillBox(g, x + 2, y + 2, width - 4, height - 4, outer);
                break;
            }
            case 1: {
                final int outer = 9865324;
                final int inner = 6178329;
                fillBox(g, x, y, width, height, outer);
                fillBox(g, x + 1, y + 1, width - 2, height - 2, inner);
                fillBox(g, x + 2, y + 2, width - 4, height - 4, outer);
                break;
            }
            case 2: {
                final int outer = 9865324;
                final int inner = 6178329;
                fillBox(g, x, y, width, height, inner);
                fillBox(g, x + 1, y + 1, width - 2, height - 2, outer);
                fillBox(g, x + 2, y + 2, width - 4, height - 4, inner);
                break;
            }
            case 3: {
                fillBox(g, x, y, width, height, 6178329);
                break;
            }
            case 4: {
                final int border = palette[1][3];
                final int outer = palette[1][2];
                final int inner = palette[1][1];
                final int core = palette[1][0];
                fillBox(g, x, y, width, height, border);
                fillBox(g, x + 1, y + 1, width - 2, height - 2, outer);
                fillBox(g, x + 2, y + 2, width - 4, height - 4, inner);
                fillBox(g, x + 3, y + 3, width - 6, height - 6, core);
                break;
            }
            case 5: {
                fillBox(g, x, y, width, height, 1860974);
                break;
            }
            case 6: {
                final int outer = 4865081;
                final int inner = 11435322;
                fillBox(g, x, y, width, height, outer);
                fillBox(g, x + 1, y + 1, width - 2, height - 2, inner);
                fillBox(g, x + 2, y + 2, width - 4, height - 4, outer);
                break;
            }
            case 7: {
                // The first box, offset two pixels right and down, acts as a drop shadow. The main
                // box is drawn second, over it.
                fillBox(g, x + 2, y + 2, width, height, 16187347);
                fillBox(g, x, y, width, height, 10930551);
                break;
            }
            case 8: {
                fillBox(g, x, y, width, height, 16774214);
                break;
            }
            case 9: {
                fillBox(g, x, y, width, height, 3552822);
                break;
            }
            case 10: {
                fillBox(g, x, y, width, height, 16777215);
                break;
            }
            case 11: {
                fillBox(g, x, y, width, height, 0);
                break;
            }
            case 12: {
                final int outer = 14530155;
                final int inner = 11435322;
                fillBox(g, x, y, width, height, outer);
                fillBox(g, x + 1, y + 1, width - 2, height - 2, inner);
                fillBox(g, x + 2, y + 2, width - 4, height - 4, outer);
                break;
            }
            case 13: {
                final int outer = 14530155;
                final int inner = 11435322;
                fillBox(g, x, y, width, height, inner);
                fillBox(g, x + 1, y + 1, width - 2, height - 2, outer);
                fillBox(g, x + 2, y + 2, width - 4, height - 4, inner);
                break;
            }
            // An unknown style draws nothing, but the clip has already been reset.
            default:
                break;
        }
    }

    /**
     * Draws a plain rectangle over a shadow copy offset one pixel right and down. A height
     * argument of exactly 1 is treated as a height of 14.
     */
    public static void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final int shadowColor, final int color) {
        switch (height) {
            case 1: {
                fillRectColor(graphics, x + 1, y + 1, width, 14, shadowColor);
                fillRectColor(graphics, x, y, width, 14, color);
                break;
            }
            default: {
                fillRectColor(graphics, x + 1, y + 1, width, height, shadowColor);
                fillRectColor(graphics, x, y, width, height, color);
                break;
            }
        }
    }

    // Backing of an item cell (MapData.drawItemSlot): a shadowed box in the menu's panel colours.
    public static void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
        drawPanel(graphics, x, y, width, height, 4808238, 12962199);
    }

    /**
     * Fills a box with 2-pixel chamfered corners by overlaying three rectangles. For a 10x10 box
     * at the origin these are (0,2,10,6), (1,1,8,8) and (2,0,6,10), which together cut each corner
     * along a small diagonal.
     */
    private static void fillBox(final Graphics g, final int x, final int y, final int width, final int height, final int color) {
        g.setColor(color);
        g.fillRect(x, y + 2, width, height - 4);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.fillRect(x + 2, y, width - 4, height);
    }

    /**
     * Three nested chamfered squares, each 2 pixels smaller, starting from size. At size 4 the
     * innermost box has size 0 and draws nothing.
     */
    private static void drawRoundBadge(final Graphics graphics, final int size, final int x, final int y) {
        fillBox(graphics, x, y, size, size, 11139839);
        fillBox(graphics, x + 1, y + 1, size - 2, size - 2, 7719913);
        fillBox(graphics, x + 2, y + 2, size - 4, size - 4, 16777215);
    }

    /**
     * Steps every sparkle once per call. An inactive slot is re-seeded that frame without being
     * drawn; an active one moves, is drawn, and is retired once it reaches the left or top edge.
     */
    public static void updateSparkles(final Graphics graphics) {
        resetClip(graphics);
        for (byte b = 0; b < UiPainter.sparkles.length; ++b) {
            if (UiPainter.sparkles[b][0] == 0) {
                UiPainter.sparkles[b][0] = 1;
                UiPainter.sparkles[b][1] = (short)Bytes.randomRange(0, 290);
                // Start rows 400 to 470 lie below the 320-pixel screen, so new sparkles rise into
                // view over several frames before they appear.
                UiPainter.sparkles[b][2] = (short)Bytes.randomRange(400, 470);
                UiPainter.sparkles[b][3] = (short)Bytes.randomRange(4, 6);
                UiPainter.sparkles[b][4] = (short)Bytes.randomRange(-2, 6);
                UiPainter.sparkles[b][5] = (short)Bytes.randomRange(1, 6);
            }
            else {
                // The stored deltas are subtracted, so positive values move a sparkle up and left.
                // The x delta can be negative (range from -2), which drifts that sparkle right
                // instead.
                UiPainter.sparkles[b][1] -= UiPainter.sparkles[b][4];
                UiPainter.sparkles[b][2] -= UiPainter.sparkles[b][5];
                drawRoundBadge(graphics, UiPainter.sparkles[b][3], UiPainter.sparkles[b][1], UiPainter.sparkles[b][2]);
                // The check comes after drawing, so a sparkle is still drawn once on the frame it
                // crosses the edge before its slot is freed.
                if (UiPainter.sparkles[b][1] <= 0 || UiPainter.sparkles[b][2] <= 0) {
                    UiPainter.sparkles[b][0] = 0;
                }
            }
        }
    }

    private static void fillRectColor(final Graphics g, final int x, final int y, final int width, final int height, final int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Blends one colour over a rectangle by drawing tintRow with drawRGB and alpha processing on.
     * width may be at most 240, the length of tintRow.
     */
    public static void fillScreenTint(final Graphics graphics, final int x, final int y, final int width, final int height, final int color, final int alpha) {
        resetClip(graphics);
        for (int i = 0; i < 240; ++i) {
            // color must fit in the low 24 bits, because it is ORed with alpha shifted into the
            // top byte; for alpha 76 the top byte is 0x4C.
            UiPainter.tintRow[i] = (alpha << 24 | color);
        }
        // A scan length of 0 makes drawRGB read the same 240-entry row for every line, so one row
        // covers any height.
        graphics.drawRGB(UiPainter.tintRow, 0, 0, x, y, width, height, true);
    }

    /**
     * Draws a translucent panel with a tint of alpha 76. Panels at least 30 pixels tall also get
     * 10x10 corner pieces and two-tone edge lines. The style argument does not change the output.
     */
    public static void fillRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color, final int style) {
        fillScreenTint(graphics, x, y, width + 1, height + 1, color, 76);
        // Shorter panels get only the tint, because the 10-pixel corners and the edge lines inset
        // by 10 need room.
        if (height < 30) {
            return;
        }
        // The UI sheet is loaded on first use and kept in PlayerStats.panelImage, which
        // drawScrollBar shares.
        if (PlayerStats.panelImage == null) {
            PlayerStats.panelImage = ActorRegistry.loadImage("/u/ui");
        }
        // One corner sprite is reused for all four corners by flipping it horizontally,
        // vertically, or both.
        drawRegion(graphics, PlayerStats.panelImage, 38, 8, 10, 10, 0, x + 1, y + 1);
        drawRegion(graphics, PlayerStats.panelImage, 38, 8, 10, 10, DirectGraphics.FLIP_HORIZONTAL, x + width - 10, y + 1);
        drawRegion(graphics, PlayerStats.panelImage, 38, 8, 10, 10, DirectGraphics.FLIP_VERTICAL, x + 1, y + height - 10);
        drawRegion(graphics, PlayerStats.panelImage, 38, 8, 10, 10, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, x + width - 10, y + height - 10);
        resetClip(graphics);
        // Each edge is two lines, one pixel apart, in two colours. They run from 10 pixels in, so
        // they meet the corner sprites without overlapping them.
        graphics.setColor(16574124);
        graphics.drawLine(x + 10, y + 2, x + width - 10, y + 2);
        graphics.drawLine(x + 2, y + 10, x + 2, y + height - 10);
        graphics.drawLine(x + width - 2, y + 10, x + width - 2, y + height - 10);
        graphics.drawLine(x + 10, y + height - 2, x + width - 10, y + height - 2);
        graphics.setColor(13350268);
        graphics.drawLine(x + 10, y + 3, x + width - 10, y + 3);
        graphics.drawLine(x + 1, y + 10, x + 1, y + height - 10);
        graphics.drawLine(x + width - 1, y + 10, x + width - 1, y + height - 10);
        graphics.drawLine(x + 10, y + height - 3, x + width - 10, y + height - 3);
    }

    /**
     * Draws a 5-pixel-wide vertical scroll bar with the thumb placed at position out of total, and
     * a "position+1 separator total" readout below it.
     */
    public static void drawScrollBar(final Graphics graphics, final int x, final int y, final int height, final int total, final int position, final int trackColor, final int thumbColor) {
        // With fewer than two entries there is nothing to scroll, so only an empty 6-pixel button
        // frame is drawn.
        if (total < 2) {
            drawButtonFrame(graphics, x, y, 6, height, 0);
            return;
        }
        // A negative position draws nothing at all, not even the frame.
        if (position < 0) {
            return;
        }
        if (PlayerStats.panelImage == null) {
            PlayerStats.panelImage = ActorRegistry.loadImage("/u/ui");
        }
        drawRegion(graphics, PlayerStats.panelImage, 40, 2, 5, 4, 0, x, y);
        drawRegion(graphics, PlayerStats.panelImage, 40, 2, 5, 4, DirectGraphics.FLIP_VERTICAL, x, y + height - 4);
        resetClip(graphics);
        graphics.setColor(4075051);
        graphics.fillRect(x, y + 6, 5, height - 12);
        graphics.setColor(trackColor);
        graphics.fillRect(x + 1, y + 7, 3, height - 14);
        // The multiply and divide by 100000 leave the track length (height - 12) scaled by
        // position / total, rounded down; for height 112, total 10, position 9 that is 90.
        final int thumbPos = (height - 12) * position * 100000 / total / 100000;
        final int thumbSize = (height - 12) / total + 1;
        graphics.setColor(thumbColor);
        // The thumb is clamped to end at the bottom of the inner track. In the example, thumbSize
        // is 100 / 10 + 1 = 11 and the limit is 112 - 14 - 11 = 87, so 87 is used instead of 90.
        graphics.fillRect(x + 1, y + 7 + ((thumbPos > height - 14 - thumbSize) ? (height - 14 - thumbSize) : thumbPos), 3, thumbSize);
        // The readout is one-based, so the first entry shows 1.
        drawNumber(graphics, position + 1, x, y + height + 3, 2, 24);
        drawRegion(graphics, ActorRegistry.digitImages[2], 60, 0, 5, 7, 0, x, y + height + 3);
        drawNumber(graphics, total, x + 5, y + height + 3, 2, 20);
    }

    /**
     * Draws four nested chamfered boxes in a four-colour scheme. The switch only replaces the
     * default colours, and unknown styles keep them.
     */
    private static void drawButtonFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int style) {
        resetClip(graphics);
        int outer = 4007228;
        int middle = 7606918;
        int inner = 10517406;
        int core = 14732264;
        switch (style) {
            case 1: {
                outer = 4268032;
                middle = 4053247;
                inner = 11963924;
                core = 15122709;
                break;
            }
            case 2: {
                core = 4007228;
                break;
            }
            case 3: {
                outer = 4268032;
                middle = 4053247;
                inner = 11963924;
                core = 4268032;
                break;
            }
            case 4: {
                outer = 3881787;
                middle = 9473935;
                inner = 6710886;
                core = 3881787;
                break;
            }
            case 5: {
                outer = 38588;
                middle = 5622761;
                inner = 10018801;
                core = 11858175;
                break;
            }
            default: {
                break;
            }
        }
        fillBox(graphics, x, y, width, height, outer);
        fillBox(graphics, x + 1, y + 1, width - 2, height - 2, middle);
        fillBox(graphics, x + 2, y + 2, width - 4, height - 4, inner);
        fillBox(graphics, x + 3, y + 3, width - 6, height - 6, core);
    }

    /**
     * Draws one labelled gauge row with a "value separator max" readout. Rows are 18 pixels apart,
     * and the gauge colours come from the pair gaugeColors[2*row] and [2*row + 1].
     */
    public static void drawStatRow(final Graphics graphics, final int x, final int y, int value, final int maxValue, final int width, final int row) {
        // Values above the maximum are capped so the fill never exceeds the gauge width. maxValue
        // must be non-zero, or the scaling division throws ArithmeticException.
        if (value > maxValue) {
            value = maxValue;
        }
        drawText(graphics, ActorRegistry.shortTable[4 + row], x - 15, y + 4 + 18 * row, 3085102, 0);
        drawGauge(graphics, x + 22, y + 18 * row + 5, Strings.gaugeColors[row << 1], Strings.gaugeColors[(row << 1) + 1], value * width / maxValue, width);
        drawNumber(graphics, value, x + 22 + ((width >> 1) - 2), y - 3 + 18 * row, 2, 24);
        drawRegion(graphics, ActorRegistry.digitImages[2], 60, 0, 5, 7, 0, x + 22 + ((width >> 1) - 2), y - 3 + 18 * row);
        drawNumber(graphics, maxValue, x + 22 + ((width >> 1) - 2) + 5, y - 3 + 18 * row, 2, 20);
    }

    /**
     * Same layout as drawStatRow without a label, using gauge colour pair 0 and shifted 10 pixels
     * right. The same non-zero maxValue rule applies.
     */
    public static void drawMeter(final Graphics graphics, final int x, final int y, int value, final int maxValue, final int width) {
        if (value > maxValue) {
            value = maxValue;
        }
        drawGauge(graphics, x + 10, y + 5, Strings.gaugeColors[0], Strings.gaugeColors[1], value * width / maxValue, width);
        System.out.println("val = " + value);
        drawNumber(graphics, value, x + 10 + ((width >> 1) - 2), y - 3, 2, 24);
        drawRegion(graphics, ActorRegistry.digitImages[2], 60, 0, 5, 7, 0, x + 10 + ((width >> 1) - 2), y - 3);
        System.out.println("maxVal = " + maxValue);
        drawNumber(graphics, maxValue, x + 10 + ((width >> 1) - 2) + 5, y - 3, 2, 20);
    }

    /**
     * Draws two labelled gauges 18 pixels apart for BattleManager entry index, from columns 2 and
     * 3 of currentStats and maxStats. Unlike drawStatRow, values are not capped, so a current
     * value above the maximum overfills the bar.
     */
    public static void drawHpMpGauges(final Graphics graphics, final int x, final int y, int index, final int width, final boolean highlighted) {
        if (index < 0) {
            index = 0;
        }
        resetClip(graphics);
        // Highlighted labels use the outlined glyph renderer, which takes y as the top, while the
        // plain ones use drawText with anchor 0. This is why the y offsets differ by 3.
        if (highlighted) {
            drawOutlinedGlyphs(graphics, ActorRegistry.shortTable[4], x - 15, y + 1, 3085102, 16768908, 20);
            drawOutlinedGlyphs(graphics, ActorRegistry.shortTable[5], x - 15, y + 19, 3085102, 16768908, 20);
        }
        else {
            drawText(graphics, ActorRegistry.shortTable[4], x - 15, y + 4, 3085102, 0);
            drawText(graphics, ActorRegistry.shortTable[5], x - 15, y + 22, 3085102, 0);
        }
        for (int i = 0; i < 2; ++i) {
            drawGauge(graphics, x + 22, y + 18 * i + 5, Strings.gaugeColors[i << 1], Strings.gaugeColors[(i << 1) + 1], BattleManager.currentStats[index][2 + i] * width / BattleManager.maxStats[index][2 + i], width);
            drawNumber(graphics, BattleManager.currentStats[index][2 + i], x + 22 + ((width >> 1) - 2), y - 3 + 18 * i, 2, 24);
            drawRegion(graphics, ActorRegistry.digitImages[2], 60, 0, 5, 7, 0, x + 22 + ((width >> 1) - 2), y - 3 + 18 * i);
            drawNumber(graphics, BattleManager.maxStats[index][2 + i], x + 22 + ((width >> 1) - 2) + 5, y - 3 + 18 * i, 2, 20);
        }
    }

    /**
     * Draws a non-negative integer from a digit strip image and returns its digit count. The
     * anchor is a MIDP anchor combination for the whole number. Digits are placed right to left,
     * so x is first moved to the right edge of the number.
     */
    public static int drawNumber(final Graphics graphics, int value, int x, int y, final int font, final int anchor) {
        int remaining = value;
        int digitCount = 0;
        // Counting with do/while gives zero one digit, so 0 still draws a single "0".
        do {
            ++digitCount;
        } while ((remaining /= 10) != 0);
        // Anchors with LEFT (0, 20, 6, 36) move x right by the full width, and HCENTER ones (3,
        // 17, 33) by half of it. Anchors with RIGHT, including 24, leave x as the right edge.
        // VCENTER or BOTTOM anchors move y up by half or all of the glyph height.
        switch (anchor) {
            case 0:
            case 20: {
                x += digitSizes[font][2] * digitCount;
                break;
            }
            case 3: {
                x += digitSizes[font][2] * digitCount >> 1;
                y -= (digitSizes[font][1] >> 1);
                break;
            }
            case 6: {
                x += digitSizes[font][2] * digitCount;
                y -= (digitSizes[font][1] >> 1);
                break;
            }
            case 10: {
                y -= (digitSizes[font][1] >> 1);
                break;
            }
            case 17: {
                x += digitSizes[font][2] * digitCount >> 1;
                break;
            }
            case 33: {
                x += digitSizes[font][2] * digitCount >> 1;
                y -= digitSizes[font][1];
                break;
            }
            case 36: {
                x += digitSizes[font][2] * digitCount;
                y -= digitSizes[font][1];
                break;
            }
            case 40: {
                y -= digitSizes[font][1];
                break;
            }
            default: {
                break;
            }
        }
        // digits are drawn right to left from the digit strip image
        do {
            x -= digitSizes[font][2];
            graphics.setClip(x, y, digitSizes[font][0], digitSizes[font][1]);
            // The clip shows only one cell, and the strip is shifted left by digit × cell width.
            // For 305 in font 2 with x starting at 115 after a left anchor, the 5 lands at 110,
            // then 0 at 105, then 3 at 100.
            graphics.drawImage(ActorRegistry.digitImages[font], x - value % 10 * digitSizes[font][0], y, 20);
            resetClip(graphics);
        } while ((value /= 10) != 0);
        return digitCount;
    }

    /**
     * Maps two mirror flags to DirectGraphics flip bits for drawImage and drawRegion.
     */
    public static int transformFlags(final boolean mirrorX, final boolean mirrorY) {
        if (mirrorX) {
            if (mirrorY) {
                return DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
            }
            return DirectGraphics.FLIP_HORIZONTAL;
        }
        else {
            if (mirrorY) {
                return DirectGraphics.FLIP_VERTICAL;
            }
            return 0;
        }
    }

    /**
     * Restores the clip to the whole 240x320 screen. drawRegion and drawNumber leave a narrow clip
     * behind, so later full drawing depends on this call.
     */
    public static void resetClip(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
    }

    public static void setClip(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Trims the rectangle to the screen before setting the clip: x -5 with width 20 becomes x 0
     * with width 15, and y 310 with height 20 becomes height 10.
     */
    private static void setClipClamped(final Graphics graphics, int x, int y, int width, int height) {
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (y + height > 320) {
            height = 320 - y;
        }
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (x + width > 240) {
            width = 240 - x;
        }
        setClip(graphics, x, y, width, height);
    }

    public static void fillScreen(final Graphics g, final int color) {
        resetClip(g);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    public static void fillRect(final Graphics g, final int x, final int y, final int width, final int height, final int color) {
        resetClip(g);
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void drawText(final Graphics g, final String text, final int x, int y, int anchor, final int color) {
        // vertical centering is emulated with a baseline offset
        if ((anchor & 0x2) != 0x0) {
            // MIDP text drawing does not accept VCENTER, so bit 2 is cleared and BOTTOM (0x20) is
            // set, with y moved down by Strings.lineOffset. For example, anchor 3 becomes 33.
            y += Strings.lineOffset;
            anchor = ((anchor & 0xFFFFFFFD) | 0x20);
        }
        g.setFont(Strings.font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the string with the anchor unchanged, so the VCENTER translation in drawText does not
     * happen here.
     */
    public static void drawTextPlain(final Graphics g, final String s, final int x, final int y, final int anchor, final int color) {
        g.setFont(Strings.font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws the string at all eight one-pixel neighbours in outlineColor, then once in color on
     * top, which gives a one-pixel outline.
     */
    public static void drawOutlinedText(final Graphics g, final String str, final int x, final int y, final int anchor, final int color, final int outlineColor) {
        g.setFont(Strings.font);
        g.setColor(outlineColor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x - 1, y - 1, anchor);
        g.drawString(str, x - 1, y + 1, anchor);
        g.drawString(str, x + 1, y - 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Opens a one-line toast and restarts its opening animation with a random style. Input is
     * cleared before drawToast starts testing MainGameCanvas.isConfirmed().
     */
    public static void showToast(final String toastText, final int toastColor) {
        UiPainter.toastVisible = true;
        UiPainter.toastText = toastText;
        UiPainter.toastColor = toastColor;
        MainGameCanvas.clearInput();
        UiPainter.toastFrame = 0;
        UiPainter.toastStyle = Bytes.randomRange(0, 2);
    }

    /**
     * Like showToast but also stores a number, which drawToast shows on a second line only for the
     * one toast text it checks by exact match.
     */
    public static void showToastValue(final String toastText, final int toastColor, final int toastValue) {
        UiPainter.toastVisible = true;
        UiPainter.toastText = toastText;
        UiPainter.toastColor = toastColor;
        UiPainter.toastValue = toastValue;
        MainGameCanvas.clearInput();
        UiPainter.toastFrame = 0;
        UiPainter.toastStyle = Bytes.randomRange(0, 2);
    }

    /**
     * Must be called every frame while a toast is up. For four calls it only draws a growing box
     * and returns early. After that it draws the full toast and closes it on confirmation.
     */
    public static void drawToast(final Graphics graphics) {
        if (!UiPainter.toastVisible) {
            return;
        }
        // The growing box ends near the final one: on frame 4, style 0 gives y 140 and height 40,
        // and style 1 gives x 44 and width 156, against the final box at 42, 140, 156, 40.
        if (UiPainter.toastFrame < 4) {
            ++UiPainter.toastFrame;
            switch (UiPainter.toastStyle) {
                case 0: {
                    drawStyledBox(graphics, 42, 160 - UiPainter.toastFrame * 5, 156, UiPainter.toastFrame * 10, 0);
                    return;
                }
                case 1: {
                    drawStyledBox(graphics, 120 - 19 * UiPainter.toastFrame, 140, 39 * UiPainter.toastFrame, 40, 0);
                    return;
                }
                default: {
                    drawStyledBox(graphics, 120 - 19 * UiPainter.toastFrame, 160 - UiPainter.toastFrame * 5, 39 * UiPainter.toastFrame, UiPainter.toastFrame * 10, 0);
                    return;
                }
            }
        }
        else if (UiPainter.toastText.equals("获得经验")) {
            // This toast text gets a 60-pixel box, with toastValue drawn 24 pixels below the text.
            drawStyledBox(graphics, 42, 140, 156, 60, 0);
            drawText(graphics, UiPainter.toastText, 120, 160 - Strings.lineOffset, 17, UiPainter.toastColor);
            drawText(graphics, UiPainter.toastValue + "", 120, 160 - Strings.lineOffset + 24, 17, 16776960);
        }
        else {
            drawStyledBox(graphics, 42, 140, 156, 40, 0);
            drawText(graphics, UiPainter.toastText, 120, 160 - Strings.lineOffset, 17, UiPainter.toastColor);
        }

        // Confirmation is only checked after the opening animation, because the animation frames
        // return before this point.
        if (MainGameCanvas.isConfirmed()) {
            UiPainter.toastVisible = false;
            MainGameCanvas.clearInput();
            // When both flags are set, a toast whose text ends with one of two suffixes also calls
            // MainGameCanvas.sendSms, with -6 or -12 and true.
            if (MainGameCanvas.smsEnabled && MainGameCanvas.hintEnabled) {
                if (UiPainter.toastText.endsWith("灵石不足")) {
                    MainGameCanvas.sendSms(-6, true);
                }
                if (UiPainter.toastText.endsWith("火石不足")) {
                    MainGameCanvas.sendSms(-12, true);
                }
            }
        }
    }

    /**
     * Opens the title-and-message dialog, clears pending input, and restarts its four-frame
     * opening animation with a random style.
     */
    public static void showDialog(final String dialogTitle, final int dialogTitleColor, final String dialogMessage, final int dialogMessageColor) {
        UiPainter.dialogVisible = true;
        UiPainter.dialogTitle = dialogTitle;
        UiPainter.dialogTitleColor = dialogTitleColor;
        UiPainter.dialogMessage = dialogMessage;
        UiPainter.dialogMessageColor = dialogMessageColor;
        MainGameCanvas.clearInput();
        UiPainter.dialogFrame = 0;
        UiPainter.dialogStyle = Bytes.randomRange(0, 2);
    }

    public static void drawDialog(final Graphics graphics) {
        if (!UiPainter.dialogVisible) {
            return;
        }
        // On frame 4, style 0 reaches y 120 and height 80, the same as the final box, while styles
        // 1 and 2 reach x 40 and width 164, against the final 37 and 166.
        if (UiPainter.dialogFrame < 4) {
            ++UiPainter.dialogFrame;
            switch (UiPainter.dialogStyle) {
                case 0: {
                    drawStyledBox(graphics, 37, 160 - UiPainter.dialogFrame * 10, 166, UiPainter.dialogFrame * 20, 0);
                    return;
                }
                case 1: {
                    drawStyledBox(graphics, 120 - 20 * UiPainter.dialogFrame, 120, 41 * UiPainter.dialogFrame, 80, 0);
                    return;
                }
                default: {
                    drawStyledBox(graphics, 120 - 20 * UiPainter.dialogFrame, 160 - UiPainter.dialogFrame * 10, 41 * UiPainter.dialogFrame, UiPainter.dialogFrame * 20, 0);
                    return;
                }
            }
        }
        else {
            drawStyledBox(graphics, 37, 120, 166, 80, 0);
            // The title is BOTTOM-anchored at y 158 and the message TOP-anchored at y 162, so the
            // two lines sit just either side of the box's middle, with a 4-pixel gap.
            drawText(graphics, UiPainter.dialogTitle, 120, 158, 33, UiPainter.dialogTitleColor);
            drawText(graphics, UiPainter.dialogMessage, 120, 162, 17, UiPainter.dialogMessageColor);
            if (MainGameCanvas.isConfirmed()) {
                UiPainter.dialogVisible = false;
                MainGameCanvas.clearInput();
            }
        }
    }

    /**
     * A fixed 176x204 frame in style 6 at (32, 60).
     */
    public static void drawDialogFrame(final Graphics graphics) {
        drawFrame(graphics, 32, 60, 176, 204, 6);
    }

    /**
     * Draws bitmap glyph text: each short is a glyph index into ActorRegistry.textData, with 24
     * bytes per glyph and 12 pixels of advance. Unlike the String overload, color comes before
     * anchor.
     */
    public static void drawText(final Graphics graphics, final short[] glyphs, int x, int y, final int color, final int anchor) {
        final int length = glyphs.length;
        // Offsets use 12 pixels per glyph and 12 rows of height. Anchor 3 centres both ways, and
        // RIGHT anchors (10, 24, 40) shift left by the full width. Anchors not listed, such as 0
        // or 20, treat x, y as the top-left corner.
        switch (anchor) {
            case 3: {
                x -= (12 * length >> 1);
                y -= 6;
                break;
            }
            case 6: {
                y -= 6;
                break;
            }
            case 10: {
                x -= 12 * length;
                y -= 6;
                break;
            }
            case 17: {
                x -= (12 * length >> 1);
                break;
            }
            case 24: {
                x -= 12 * length;
                break;
            }
            case 33: {
                x -= (12 * length >> 1);
                y -= 12;
                break;
            }
            case 36: {
                y -= 12;
                break;
            }
            case 40: {
                x -= 12 * length;
                y -= 12;
                break;
            }
            default: {
                break;
            }
        }
        graphics.setColor(color);
        resetClip(graphics);
        // One scratch buffer is reused for every glyph in this call. Each index must be within
        // textData, or arraycopy throws.
        final byte[] glyphBits = new byte[24];
        for (int i = 0; i < length; ++i) {
            System.arraycopy(ActorRegistry.textData, glyphs[i] * 24, glyphBits, 0, 24);
            drawGlyph(graphics, glyphBits, x + i * 12, y);
        }
    }

    /**
     * Outline for glyph text: the glyphs are drawn at six offsets, the diagonals and left and
     * right, in outlineColor, then at the exact position in color. The straight up and down
     * offsets are not used.
     */
    private static void drawOutlinedGlyphs(final Graphics graphics, final short[] glyphs, final int x, final int y, final int color, final int outlineColor, final int anchor) {
        drawText(graphics, glyphs, x + 1, y + 1, outlineColor, anchor);
        drawText(graphics, glyphs, x - 1, y + 1, outlineColor, anchor);
        drawText(graphics, glyphs, x + 1, y, outlineColor, anchor);
        drawText(graphics, glyphs, x - 1, y, outlineColor, anchor);
        drawText(graphics, glyphs, x + 1, y - 1, outlineColor, anchor);
        drawText(graphics, glyphs, x - 1, y - 1, outlineColor, anchor);
        drawText(graphics, glyphs, x, y, color, anchor);
    }

    // 12x16 bitmap glyph, two bytes per row
    private static void drawGlyph(final Graphics graphics, final byte[] glyphBits, final int x, final int y) {
        for (int i = 0; i < 12; ++i) {
            for (int j = 0; j < 2; ++j) {
                for (int k = 0; k < 8; ++k) {
                    // Bit 7 of each byte is the leftmost of its 8 pixels. Each set bit is plotted
                    // as a one-pixel line, with the second byte covering columns 8 to 15.
                    if ((glyphBits[i * 2 + j] & 128 >> k) != 0x0) {
                        graphics.drawLine(x + j * 8 + k, y + i, x + j * 8 + k, y + i);
                    }
                }
            }
        }
    }

    /**
     * Draws two soft-key labels on the bottom line: the left one BOTTOM|LEFT at x 2, the right one
     * BOTTOM|RIGHT at x 238.
     */
    public static void drawFooter(final Graphics graphics, final String leftText, final String rightText, final int color) {
        drawText(graphics, leftText, 2, 318, 36, color);
        drawText(graphics, rightText, 238, 318, 40, color);
    }

    /**
     * Uses plain Graphics.drawImage when there is no transform and Nokia DirectGraphics otherwise,
     * since only that API takes flip flags.
     */
    public static void drawImage(final Graphics graphics, final Image image, final int transform, final int x, final int y, final int anchor) {
        if (transform == 0) {
            graphics.drawImage(image, x, y, anchor);
            return;
        }
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, transform);
    }

    /**
     * Draws a width×height region of an image at (x, y) by clipping to the destination and placing
     * the whole image so the region falls inside the clip. Callers must resetClip afterwards
     * before drawing elsewhere.
     */
    public static void drawRegion(final Graphics graphics, final Image image, int srcX, int srcY, final int width, final int height, int transform, final int x, final int y) {
        setClip(graphics, x, y, width, height);
        // A transform value of 17 is drawn with no transform.
        if (transform == 17) {
            transform = 0;
        }
        if (transform == 0) {
            graphics.drawImage(image, x - srcX, y - srcY, 0);
            return;
        }
        // DirectGraphics flips the whole image, so the source region is mirrored too. In a
        // 100-pixel-wide image, region x 10 with width 20 becomes x 70.
        if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0x0) {
            srcX = image.getWidth() - srcX - width;
        }
        if ((transform & DirectGraphics.FLIP_VERTICAL) != 0x0) {
            srcY = image.getHeight() - srcY - height;
        }
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x - srcX, y - srcY, 0, transform);
    }

    /**
     * Same as drawRegion, but the clip is first trimmed to the screen and no transform value is
     * remapped.
     */
    public static void drawTransformedRegion(final Graphics graphics, final Image image, int srcX, int srcY, final int width, final int height, final int transform, final int x, final int y) {
        setClipClamped(graphics, x, y, width, height);
        if (transform == 0) {
            graphics.drawImage(image, x - srcX, y - srcY, 0);
            return;
        }
        if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0x0) {
            srcX = image.getWidth() - srcX - width;
        }
        if ((transform & DirectGraphics.FLIP_VERTICAL) != 0x0) {
            srcY = image.getHeight() - srcY - height;
        }
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x - srcX, y - srcY, 0, transform);
    }

    /**
     * Starts a burst of count stars, at least one, in the next ring slot. Each star is placed at
     * the actor's screen position, found by subtracting the camera from world coordinates and
     * moving 8 left and 20 up.
     */
    public static void showStarBurst(int count, final Actor actor) {
        if (count <= 0) {
            count = 1;
        }
        // These counters are shared by all slots, so a new burst also restarts the sound spacing
        // of bursts already running.
        UiPainter.effectTick = 0;
        UiPainter.lastSoundTick = 0;
        UiPainter.effectActive[UiPainter.nextEffectSlot] = 1;
        UiPainter.effectParticleCount[UiPainter.nextEffectSlot] = count;
        UiPainter.effectParticles[UiPainter.nextEffectSlot] = new int[UiPainter.effectParticleCount[UiPainter.nextEffectSlot]][8];
        UiPainter.effectPhases[UiPainter.nextEffectSlot] = new int[count];
        for (int i = 0; i < UiPainter.effectParticleCount[UiPainter.nextEffectSlot]; ++i) {
            // Each axis direction is -1 or +1, from (0 or 1) × 2 - 1.
            UiPainter.effectParticles[UiPainter.nextEffectSlot][i][5] = (Bytes.randomRange(0, 1) << 1) - 1;
            UiPainter.effectParticles[UiPainter.nextEffectSlot][i][6] = (Bytes.randomRange(0, 1) << 1) - 1;
            UiPainter.effectParticles[UiPainter.nextEffectSlot][i][0] = actor.posX - Camera.getCameraX() - 8;
            UiPainter.effectParticles[UiPainter.nextEffectSlot][i][1] = actor.posY - Camera.getCameraY() - 20;
            // Velocity starts opposite to the direction, with a magnitude of 6 to 10. Since
            // updateEffects subtracts velocity from position, the star first moves along the
            // direction and slows by one each tick.
            UiPainter.effectParticles[UiPainter.nextEffectSlot][i][2] = -UiPainter.effectParticles[UiPainter.nextEffectSlot][i][5] * Bytes.randomRange(6, 10);
            UiPainter.effectParticles[UiPainter.nextEffectSlot][i][3] = -UiPainter.effectParticles[UiPainter.nextEffectSlot][i][6] * Bytes.randomRange(6, 10);
            UiPainter.effectParticles[UiPainter.nextEffectSlot][i][4] = 0;
            UiPainter.effectParticles[UiPainter.nextEffectSlot][i][7] = 0;
            UiPainter.effectPhases[UiPainter.nextEffectSlot][i] = Bytes.randomRange(0, 8);
        }
        // The slot index wraps at effectSlotCount, overwriting the oldest burst.
        ++UiPainter.nextEffectSlot;
        if (UiPainter.nextEffectSlot >= UiPainter.effectSlotCount) {
            UiPainter.nextEffectSlot = 0;
        }
    }

    /**
     * Steps and draws every active burst once. Each star flies out and slows to a stop, waits,
     * then moves in a straight line toward the top-left corner. It finishes, with a sound, when
     * its y is below its y velocity.
     */
    public static void updateEffects(final Graphics graphics) {
        for (int i = 0; i < UiPainter.effectSlotCount; ++i) {
            if (UiPainter.effectActive[i] > 0) {
                // Counted per active slot, so with two bursts running the tick advances by two per
                // call, which also affects the sound spacing.
                ++UiPainter.effectTick;
                for (int j = 0; j < UiPainter.effectParticleCount[i]; ++j) {
                    final int[] particle = UiPainter.effectParticles[i][j];
                    if (particle[4] > -1) {
                        // The finish test compares position with velocity. During the return
                        // phase, vy is y/8 + 1, so y falls below it within eight steps: from y 160
                        // with vy 21, after seven steps y is 13.
                        if (particle[1] < particle[3]) {
                            // The sound plays only if more than one tick has passed since the last
                            // one, so many stars finishing together do not play it every tick.
                            if (UiPainter.effectTick - UiPainter.lastSoundTick > 1) {
                                UiPainter.lastSoundTick = UiPainter.effectTick;
                                MainGameCanvas.playSfx(1);
                            }
                            particle[4] = -1;
                            ++UiPainter.effectActive[i];
                        }
                        else {
                            // Outward phase: each nonzero velocity moves one step toward zero,
                            // because its sign is opposite to the direction added. From -8 the x
                            // displacements are 7, 6, … 0, which totals 28 pixels.
                            if (particle[4] == 0) {
                                if (Math.abs(particle[2]) > 0) {
                                    particle[2] += particle[5];
                                }
                                if (Math.abs(particle[3]) > 0) {
                                    particle[3] += particle[6];
                                }
                                // Once both axes have stopped, the pause counter runs. On every
                                // third stopped tick the star switches to the return phase.
                                if (particle[2] == 0 && particle[3] == 0) {
                                    ++particle[7];
                                    if (particle[7] % 3 == 0) {
                                        particle[4] = 1;
                                        // The return velocity is set once: one eighth of the
                                        // current position, plus 1 on y. The star then moves at
                                        // that constant speed toward (0, 0); x 80 gives 10 pixels
                                        // per step.
                                        particle[2] = particle[0] >> 3;
                                        particle[3] = (particle[1] >> 3) + 1;
                                    }
                                }
                            }
                            // Position is moved after any velocity change, so the star is drawn at
                            // its updated position, including while paused at zero velocity.
                            particle[0] -= particle[2];
                            particle[1] -= particle[3];
                            drawStar(graphics, particle[0], particle[1], 10, 10, UiPainter.effectPhases[i][j]);
                            ++UiPainter.effectPhases[i][j];
                        }
                    }
                }
                // All particles have finished when the counter has gone up once per particle after
                // its starting value of 1. The slot then becomes idle.
                if (UiPainter.effectActive[i] - 1 >= UiPainter.effectParticleCount[i]) {
                    UiPainter.effectActive[i] = 0;
                }
            }
        }
    }

    /**
     * Draws a star of the given size: two lines plus a 3x3 dot in the centre.
     */
    private static void drawStar(final Graphics graphics, final int x, final int y, final int width, final int height, final int phase) {
        resetClip(graphics);
        graphics.setColor(15310064);
        // The shape alternates every four phase values, a + for 0 to 3 and an × for 4 to 7, which
        // makes the star twinkle.
        if (phase % 8 < 4) {
            graphics.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
            graphics.drawLine(x, y + (height >> 1), x + width, y + (height >> 1));
        }
        else {
            graphics.drawLine(x, y, x + width, y + height);
            graphics.drawLine(x, y + height, x + width, y);
        }
        // The dot is centred: for a width of 10, (10 - 3 >> 1) + 1 is 4, so it covers pixels 4 to
        // 6 around the middle at 5.
        fillRect(graphics, x + (width - 3 >> 1) + 1, y + (height - 3 >> 1) + 1, 3, 3, 16777215);
    }

    static {
        UiPainter.cachedImage = null;
        palette = new int[][] { { 5622761, 10018801, 11858175, 38588 }, { 16777215, 15975918, 15310064, 13526527 }, { 16777215, 12516349, 5763317, 167828 }, { 16777215, 16776090, 15722309, 12301057 } };
        // Thirty sparkle slots; updateSparkles reads and writes only the first six entries of each
        // row.
        UiPainter.sparkles = new short[30][10];
        UiPainter.tintRow = new int[240];
        digitSizes = new byte[][] { { 40, 22, 0 }, { 13, 18, 11 }, { 6, 7, 5 }, { 15, 23, 15 } };
        UiPainter.toastVisible = false;
        UiPainter.toastText = "";
        UiPainter.toastColor = 0;
        UiPainter.toastValue = 0;
        UiPainter.toastFrame = 0;
        UiPainter.toastStyle = 0;
        UiPainter.dialogVisible = false;
        UiPainter.dialogTitle = "";
        UiPainter.dialogMessage = "";
        UiPainter.dialogTitleColor = 0;
        UiPainter.dialogMessageColor = 0;
        UiPainter.dialogFrame = 0;
        UiPainter.dialogStyle = 0;
        UiPainter.effectTick = 0;
        UiPainter.lastSoundTick = 0;
        UiPainter.nextEffectSlot = 0;
        // Ten burst slots; the four effect arrays below are sized from this value, and
        // showStarBurst wraps nextEffectSlot at it.
        UiPainter.effectSlotCount = 10;
        UiPainter.effectActive = new int[UiPainter.effectSlotCount];
        UiPainter.effectParticleCount = new int[UiPainter.effectSlotCount];
        UiPainter.effectParticles = new int[UiPainter.effectSlotCount][][];
        UiPainter.effectPhases = new int[UiPainter.effectSlotCount][];
    }
}
