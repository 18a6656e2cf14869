/*
 * Runs a byte-coded scene script loaded from a resource file, where each program row is one
 * instruction and pc is the index of the current row. Entry methods search the rows for a matching
 * opcode and for (flag, value) conditions checked against MainGameCanvas.storyFlags, set pc, and
 * call advance, which sets running so that execute steps through rows until one calls stopRunning.
 * Instructions that take time (camera pans, sprite and group moves, emotes, shakes, timers, event
 * countdowns) store their progress in static fields and stop. The public tick methods step that
 * work and call advance when it ends, so a later call to execute resumes. Two-byte operands are
 * combined with Bytes.packPair, and all state is static.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptRunner {
    /**
     * Countdown set by opcode 46. Each tickEvents call fires the eventTable rows whose first
     * column equals the current value, then decrements it. With 3, rows keyed 3, 2 and 1 fire on
     * three calls, and the script advances on the third.
     */
    public static int activeEvent = 0;
    /**
     * Rows of seven packed values from opcode 46: column 0 is the countdown key, column 1 the kind
     * (0 shows an actor, 1 shows a message, 2 shakes the camera), and the rest are arguments for
     * that kind.
     */
    public static int[][] eventTable;
    /**
     * Ring buffer of ten entries. Each kind-0 event row stores its column 3 here, at the same slot
     * as the matching entry in eventActors.
     */
    public static int[] eventArgs = new int[10];
    /**
     * frameSprites indexes shown by kind-0 event rows. Entries that are nonzero are hidden and
     * reset to 0 when the countdown reaches zero.
     */
    public static int[] eventActors = new int[10];
    /**
     * Next ring slot for eventArgs and eventActors. It wraps to 0 after slot 9.
     */
    public static int eventSlot = 0;
    /**
     * Set whenever a kind-0 event row shows an actor. This class does not clear it.
     */
    public static boolean eventsPending = false;

    /**
     * Values that go with the current message. Opcode 44 fills it with packed literal pairs, and
     * kind-1 event rows fill it with story flag values.
     */
    public static int[] pendingValues = new int[]{0};
    public static int activeSlot = 0;
    /**
     * Level threshold set by opcode 43. At -1 no cap applies. Once the player level reaches it,
     * opcode 19 passes an amount of 0.
     */
    public static short levelCap = -1;

    /**
     * Index of the current row, or -1 when there is no position: after loading or unloading, or
     * when seekNextBlock runs out of blocks.
     */
    private static int pc = -1;
    /**
     * Block type from the last opcode 0 row: 0 places the party on screen 10, 1 runs the block on
     * screen 9, and 2 starts a scripted battle. It is -1 after loading. startTriggerScript does
     * nothing while it is 1.
     */
    private static byte mode = -1;
    /**
     * Second table read from /s/n.hy. It is loaded once and shared by every chapter.
     */
    public static String[] stringTable = null;
    /**
     * First table from /s/n.hy. While it is null, loadChapter reads all three tables before the
     * script.
     */
    public static String[] nameTable;
    /**
     * Text of the last dialog started by opcode 2.
     */
    public static String currentText = "";
    /**
     * Third table from /s/n.hy.
     */
    public static String[] labelTable;
    private static int stringCount;
    /**
     * Strings from the chapter script. Opcodes 2 and 29 index it with packed pairs.
     */
    private static String[] textTable;
    private static int instructionCount;
    // One row per instruction; the first byte is the opcode.
    private static byte[][] program;
    /**
     * Set by opcode 41: -1 for its four-byte form, otherwise the row's byte 2.
     */
    public static byte avatarStyle;
    /**
     * Loop condition of execute. The advance methods set it and stopRunning clears it.
     */
    private static boolean running = false;
    /**
     * Screen that opcode 40 saved before switching to screen 18. Opcode 40 with byte 0 restores
     * it.
     */
    private static int savedScreen = 0;
    /**
     * True while an emote started by startEmote is shown.
     */
    private static boolean movingPlayer = false;
    private static boolean effectActive = false;
    /**
     * Whether the current emote should advance the script. tickEmote only steps the emote while
     * both this and movingPlayer are set.
     */
    private static boolean waitingMove = false;
    /**
     * frameSprites index used by both sprite moves and sprite waits. Starting either one replaces
     * it.
     */
    private static int moveTarget = -100;
    /**
     * Per-tick step of a sprite move. Its sign is fixed at the start toward the target.
     */
    private static int moveDx = 0;
    private static int moveDy = 0;
    /**
     * World target shared by sprite moves and group moves. Starting one overwrites the other's
     * target.
     */
    private static int targetX = 0;
    private static int targetY = 0;
    /**
     * At 0 the camera follows the moving sprite on each tick.
     */
    private static byte moveCameraMode = 0;
    private static boolean movingSprite = false;
    /**
     * True while opcode 9 waits for one pass of a sprite's animation.
     */
    private static boolean waitingSprite = false;
    /**
     * Message state set by opcode 44 and by kind-1 event rows. Opcode 45 hides it and sets the id
     * back to 0.
     */
    public static boolean messageVisible = false;
    public static int messageId = 0;
    private static boolean movingGroup = false;
    /**
     * Per-member state of a group move, indexed by turn-order position i, not by actor index.
     */
    private static boolean[] groupArrived = new boolean[1];
    private static int[] groupDx = new int[1];
    private static int[] groupDy = new int[1];
    /**
     * Animation applied to each member on arrival. At -1 each actor gets its own entry from
     * defaultFacings.
     */
    private static byte facing = -1;
    /**
     * Offsets (dx, dy) from the group target, indexed by actor index. Actor 0 stands 14 above the
     * target, actors 1 and 2 stand 23 to the left and right, and actor 3 stands 14 below.
     */
    private static final byte[][] formationOffsets = new byte[][]{{0, -14}, {-23, 0}, {23, 0}, {0, 14}};
    /**
     * Used when there is no formation or while flying, so members stop exactly on the target.
     */
    private static final byte[][] noOffsets = new byte[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * Arrival animation per actor index, used when facing is -1.
     */
    private static final byte[] defaultFacings = new byte[]{1, 3, 2, 0};
    private static byte[][] activeOffsets;
    /**
     * Per-tick step of a camera pan, signed toward the target.
     */
    private static int stepX = 0;
    private static int stepY = 0;
    /**
     * Camera-space target of a pan. targetPixelX also holds the resting X of a shake, so the two
     * share it.
     */
    private static int targetPixelX = 0;
    private static int targetPixelY = 0;
    private static boolean movingPixel = false;
    /**
     * Opcode 1 pans set this and advance when they finish. Pans started by group moves leave it
     * false, because the group's own arrival advances the script.
     */
    private static boolean advanceAtEnd = false;
    /**
     * Remaining shake ticks, counted down to -1.
     */
    private static int shakeSteps = 0;
    private static int shakeOffset = 0;
    private static boolean shaking = false;
    public static int currentFlag = 0;
    public static boolean timerActive = false;
    /**
     * Ticks left for opcode 6 and 41 waits. The timer expires when it drops below zero.
     */
    private static int timerTicks = -1;

    /**
     * Moves to the next row and re-arms the execute loop. Jump opcodes set pc to one before their
     * target and call this, so each jump ends up on the row after the value stored in pc.
     */
    public static void advance() {
        pc++;
        running = true;
    }

    /**
     * Used by opcode 99 to step past its own row and the one after it.
     */
    public static void advanceBy2() {
        pc += 2;
        running = true;
    }

    public static void advanceBy3() {
        pc += 3;
        running = true;
    }

    private static void stopRunning() {
        running = false;
    }

    /**
     * Starts the script after the first opcode 3 row whose byte 1 equals MainGameCanvas.stallItem
     * and whose conditions all hold. A row reads [3, item, n, flag, value, ...]. When no row
     * matches, both pc and running are left as they were.
     */
    public static void startTriggerScript() {
        if (mode != 1) {
            for (int i = 0; i < instructionCount; i++) {
                if (program[i][0] == 3) {
                    // Conditions are n (flag, value) pairs starting at byte 3. The shift j << 1 is
                    // 2j, so with n = 2 the pairs are bytes 3-4 and 5-6.
                    byte[][] conds = new byte[program[i][2]][2];
                    for (int j = 0; j < conds.length; j++) {
                        conds[j][0] = program[i][3 + (j << 1)];
                        conds[j][1] = program[i][4 + (j << 1)];
                    }
                    if (program[i][1] == MainGameCanvas.stallItem && checkFlagsSet(conds)) {
                        pc = i;
                        advance();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Finds the first opcode 42 or 8 row for eventRef. After the n condition pairs (none for
     * opcode 8), the row holds the save slot at byte 2, spawn X at 4+2n to 5+2n, spawn Y at 6+2n
     * to 7+2n and a direction at 8+2n. If no condition pair matches, the player is sent to screen
     * 7 with that spawn. Otherwise the script starts after the row. Because checkFlagsNotSet
     * returns true for an empty list, opcode 8 rows always lead to the transfer.
     */
    public static void runEventOfType(byte eventRef) {
        for (int i = 0; i < instructionCount; i++) {
            if (program[i][0] == 42 || program[i][0] == 8) {
                byte condCount;
                if (program[i][0] == 42) {
                    condCount = program[i][3];
                } else {
                    condCount = 0;
                }
                byte[][] conds = new byte[condCount][2];
                // A minimum level is present only when the row is exactly 10+2n long. For example,
                // an opcode 42 row with one condition is 12 long, with the level at byte 11. This
                // check runs before the conditions, and a failure shows a toast and stops.
                if (program[i][1] == eventRef && program[i].length == 10 + (condCount << 1)
                        && BattleManager.getLevel() < program[i][9 + (condCount << 1)]) {
                    UiPainter.showToast("\u7b49\u7ea7\u4e0d\u8db3\uff01", 14732264);
                    stopRunning();
                    return;
                }
                for (int j = 0; j < conds.length; j++) {
                    conds[j][0] = program[i][4 + (j << 1)];
                    conds[j][1] = program[i][5 + (j << 1)];
                }
                if (program[i][1] == eventRef) {
                    if (checkFlagsNotSet(conds)) {
                        MainGameCanvas.saveSlot = program[i][2];
                        BattleManager.spawnX = Bytes.packPair(program[i][4 + (condCount << 1)], program[i][5 + (condCount << 1)]);
                        BattleManager.spawnY = Bytes.packPair(program[i][6 + (condCount << 1)], program[i][7 + (condCount << 1)]);
                        BattleManager.spawnDirection = program[i][8 + (condCount << 1)];
                        MainGameCanvas.setScreen(7);
                        stopRunning();
                        return;
                    }
                    pc = i;
                    advance();
                    return;
                }
            }
        }
    }

    /**
     * Starts the first opcode 14 row for actorRef whose conditions hold, or that has none. A row
     * whose conditions fail is skipped, so later rows for the same actor act as fallbacks.
     * Starting a row lands the player if flying, sets actor 0 to animation 1, shows the lead actor
     * with no target, and switches to screen 9.
     */
    public static void runTalkScript(byte actorRef) {
        for (int i = 0; i < instructionCount; i++) {
            if (program[i][0] == 14 && program[i][1] == actorRef) {
                byte condCount;
                byte[][] conds = new byte[condCount = program[i][2]][2];
                for (int j = 0; j < conds.length; j++) {
                    conds[j][0] = program[i][3 + (j << 1)];
                    conds[j][1] = program[i][4 + (j << 1)];
                }
                if (condCount == 0 || checkFlagsSet(conds)) {
                    mode = 1;
                    if (MainGameCanvas.flying) {
                        BattleManager.forceLand();
                    }
                    ActorRegistry.frameSprites[0].setAnimation((byte) 1);
                    ActorRegistry.frameSprites[BattleManager.turnOrder[0]].setVisible(true);
                    ActorRegistry.frameSprites[BattleManager.turnOrder[0]].targetIndex = -1;
                    MainGameCanvas.setScreen(9);
                    pc = i;
                    advance();
                    return;
                }
            }
        }
    }

    /**
     * Scans forward from the row after pc for the next opcode 0 block header. A mode 0 header
     * leaves pc on that row, places the party and stops. A mode 1 header whose conditions hold
     * runs from the row after it. If its conditions fail, pc moves to that header and the scan
     * recurses onward, one level per failing block. Headers of any other mode are passed over but
     * still set mode. If no header starts, pc becomes -1.
     */
    public static void seekNextBlock(boolean centerView) {
        for (int i = pc + 1; i < instructionCount; i++) {
            if (program[i][0] == 0) {
                mode = program[i][1];
                switch (mode) {
                    case 0:
                        pc = i;
                        BattleManager.placeParty(centerView);
                        MainGameCanvas.setScreen(10);
                        stopRunning();
                        return;
                    case 1: {
                        byte condCount;
                        byte[][] conds = new byte[condCount = program[i][2]][2];
                        for (int j = 0; j < conds.length; j++) {
                            conds[j][0] = program[i][3 + (j << 1)];
                            conds[j][1] = program[i][4 + (j << 1)];
                        }
                        if (checkFlagsSet(conds)) {
                            if (MainGameCanvas.flying) {
                                BattleManager.forceLand();
                            }
                            // Unlike opcode 0 inside execute, a mode 1 header with no conditions
                            // does not move the camera here.
                            if (condCount != 0) {
                                // The camera point follows the condition pairs: X at 3+2n to 4+2n,
                                // Y at 5+2n to 6+2n. Every camera jump in this class subtracts 120
                                // and 160 from a world point, so a given point lands at the same
                                // place on screen.
                                Camera.jumpTo(
                                        Bytes.packPair(program[i][3 + (condCount << 1)], program[i][4 + (condCount << 1)]) - 120,
                                        Bytes.packPair(program[i][5 + (condCount << 1)], program[i][6 + (condCount << 1)]) - 160);
                            }
                            MainGameCanvas.setScreen(9);
                            pc = i;
                            advance();
                            return;
                        }
                        pc = i;
                        seekNextBlock(centerView);
                        return;
                    }
                    default:
                        break;
                }
            }
        }
        pc = -1;
    }

    // Runs instructions until one of them stops the interpreter; a case that
    // breaks without advancing runs the same instruction again.
    public static void execute() {
        while (running) {
            // Input is cleared before each instruction, including those that finish on the same
            // pass.
            MainGameCanvas.clearInput();
            switch (program[pc][0]) {
                // Block header reached while running. Mode 0 ends the script on screen 10. Mode 1
                // with failing conditions hands over to seekNextBlock. Mode 2 takes a party size
                // from byte 2 and party ids from bytes 3 and 4, then opens screen 7.
                case 0:
                    mode = program[pc][1];
                    switch (mode) {
                        case 0:
                            BattleManager.placeParty(false);
                            BattleManager.redraw();
                            MainGameCanvas.setScreen(10);
                            stopRunning();
                            return;
                        case 1: {
                            byte condCount;
                            byte[][] conds = new byte[condCount = program[pc][2]][2];
                            for (int j = 0; j < conds.length; j++) {
                                conds[j][0] = program[pc][3 + (j << 1)];
                                conds[j][1] = program[pc][4 + (j << 1)];
                            }
                            // A header with no conditions always passes, and checkFlagsSet also
                            // returns true for an empty list.
                            if (!checkFlagsSet(conds) && condCount != 0) {
                                seekNextBlock(false);
                                return;
                            }
                            Camera.jumpTo(
                                    Bytes.packPair(program[pc][3 + (condCount << 1)], program[pc][4 + (condCount << 1)]) - 120,
                                    Bytes.packPair(program[pc][5 + (condCount << 1)], program[pc][6 + (condCount << 1)]) - 160);
                            MainGameCanvas.setScreen(9);
                            advance();
                            return;
                        }
                        case 2:
                            MainGameCanvas.scriptedBattle = true;
                            BattleScreen.partySize = program[pc][2];
                            BattleScreen.partyIds[0] = program[pc][3];
                            BattleScreen.partyIds[1] = program[pc][4];
                            MainGameCanvas.setScreen(7);
                            // Advances but returns, so execute exits with running still true and
                            // pc on the next row.
                            advance();
                            return;
                        default:
                            break;
                    }
                    break;
                // Points the camera at an actor (three bytes: id, speed) or at a packed point (six
                // bytes: X pair, Y pair, speed). If no actor has that id, the target stays at 0,0.
                case 1: {
                    int targetX = 0;
                    int targetY = 0;
                    byte speed;
                    if (program[pc].length == 3) {
                        for (byte j = 0; j < ActorRegistry.frameCount; j++) {
                            if (ActorRegistry.frameSprites[j].getId() == program[pc][1]) {
                                targetX = ActorRegistry.frameSprites[j].posX;
                                targetY = ActorRegistry.frameSprites[j].posY;
                                break;
                            }
                        }
                        speed = program[pc][2];
                    } else {
                        targetX = Bytes.packPair(program[pc][1], program[pc][2]);
                        targetY = Bytes.packPair(program[pc][3], program[pc][4]);
                        speed = program[pc][5];
                    }
                    // A speed of zero or less jumps at once and carries on. A positive speed pans
                    // and waits, and tickCameraMove advances when the pan arrives.
                    if (speed <= 0) {
                        Camera.jumpTo(targetX - 120, targetY - 160);
                    } else {
                        startCameraMove(targetX, targetY, speed, true);
                        stopRunning();
                        return;
                    }
                    advance();
                    break;
                }
                case 2:
                    // The text index is the pair at bytes 2-3. Byte 1 and the optional byte 4 (0
                    // when the row is shorter) are passed to showDialog unchanged.
                    currentText = textTable[Bytes.packPair(program[pc][2], program[pc][3])];
                    MainGameCanvas.showDialog(currentText, program[pc][1],
                            program[pc].length > 4 ? program[pc][4] : 0);
                    MainGameCanvas.resumeOnClose = true;
                    stopRunning();
                    return;
                // Ends the scene: mode becomes 0, the view returns to screen 10, and resumeOnClose
                // is cleared, where dialog opcodes set it.
                case 4:
                    if (mode != 0) {
                        mode = 0;
                    }
                    BattleManager.redraw();
                    MainGameCanvas.setScreen(10);
                    MainGameCanvas.resumeOnClose = false;
                    stopRunning();
                    return;
                // Byte 1 selects which display call to make. Every form, including values outside
                // 0 to 5, sets resumeOnClose and stops.
                case 5:
                    MainGameCanvas.resumeOnClose = true;
                    if (program[pc][1] == 0) {
                        MainGameCanvas.showAnimation(program[pc][2], program[pc][3], program[pc][4]);
                    } else if (program[pc][1] == 1) {
                        MainGameCanvas.showPicture(Bytes.packPair(program[pc][2], program[pc][3]));
                    } else if (program[pc][1] == 2) {
                        MainGameCanvas.showIcon(program[pc][2], program[pc][3]);
                    } else if (program[pc][1] == 3) {
                        MainGameCanvas.playEffect(program[pc][2]);
                    } else if (program[pc][1] == 4) {
                        MainGameCanvas.showOverlay(program[pc][2], program[pc][3], program[pc][4]);
                    } else if (program[pc][1] == 5) {
                        MainGameCanvas.showFlash(program[pc][2], program[pc][3],
                                program[pc][4] == 0);
                    }
                    stopRunning();
                    return;
                case 6:
                    // tickTimer advances when the count drops below zero, so a value of 3 needs
                    // four tickTimer calls (2, 1, 0, -1).
                    timerTicks = program[pc][1];
                    timerActive = true;
                    stopRunning();
                    return;
                case 7:
                    // An amount above 1 passes true and continues at once. An amount of 1 or less
                    // passes false, sets resumeOnClose and stops.
                    if (program[pc][2] > 1) {
                        MainGameCanvas.giveItem(program[pc][1], program[pc][2], true);
                        advance();
                    } else {
                        MainGameCanvas.giveItem(program[pc][1], program[pc][2], false);
                        MainGameCanvas.resumeOnClose = true;
                        stopRunning();
                        return;
                    }
                    break;
                case 8:
                    // Same layout as the opcode 8 rows in runEventOfType. Here byte 3 is compared
                    // with BattleManager.getFunds(): enough funds transfer to screen 7, otherwise
                    // the script continues.
                    if (program[pc].length == 10 && BattleManager.getLevel() < program[pc][9]) {
                        UiPainter.showToast("\u7b49\u7ea7\u4e0d\u8db3\uff01", 14732264);
                        stopRunning();
                        return;
                    }
                    if (program[pc][3] <= BattleManager.getFunds()) {
                        MainGameCanvas.saveSlot = program[pc][2];
                        BattleManager.spawnX = Bytes.packPair(program[pc][4], program[pc][5]);
                        BattleManager.spawnY = Bytes.packPair(program[pc][6], program[pc][7]);
                        BattleManager.spawnDirection = program[pc][8];
                        MainGameCanvas.setScreen(7);
                        stopRunning();
                        return;
                    }
                    advance();
                    break;
                case 9:
                    // Shows the actor whose id is byte 1, sets animation byte 2 unless it is
                    // negative, and waits in tickSpriteWait. When no actor matches, the row is not
                    // advanced.
                    for (int i = 0; i < ActorRegistry.frameCount; i++) {
                        if (ActorRegistry.frameSprites[i].getId() == program[pc][1]) {
                            if (program[pc][2] >= 0) {
                                ActorRegistry.frameSprites[i].setAnimation(program[pc][2]);
                            }
                            ActorRegistry.frameSprites[i].setVisible(true);
                            startSpriteWait(i);
                            stopRunning();
                            return;
                        }
                    }
                    break;
                case 10:
                    // Row layout: id at byte 1, target X pair 2-3, Y pair 4-5, animation 6
                    // (skipped when negative), speed 7, camera mode 8.
                    for (int i = 0; i < ActorRegistry.frameCount; i++) {
                        if (ActorRegistry.frameSprites[i].getId() == program[pc][1]) {
                            int tx = Bytes.packPair(program[pc][2], program[pc][3]);
                            int ty = Bytes.packPair(program[pc][4], program[pc][5]);
                            if (program[pc][6] >= 0) {
                                ActorRegistry.frameSprites[i].setAnimation(program[pc][6]);
                            }
                            byte speed;
                            // A speed of zero or less teleports the actor. It returns rather than
                            // breaks, so execute exits with running still true.
                            if ((speed = program[pc][7]) <= 0) {
                                ActorRegistry.frameSprites[i].setX(tx);
                                ActorRegistry.frameSprites[i].setY(ty);
                                if (program[pc][8] == 0) {
                                    Camera.jumpTo(tx - 120, ty - 160);
                                }
                                ActorRegistry.frameSprites[i].setVisible(true);
                                advance();
                                return;
                            }
                            // Signs are fixed from the start position. An actor at X 100 going to
                            // 40 at speed 4 gets dx = -4, and tickSpriteMove snaps to 40 after 15
                            // steps.
                            int dx = speed;
                            if (ActorRegistry.frameSprites[i].posX - tx > 0) {
                                dx = -speed;
                            }
                            int dy = speed;
                            if (ActorRegistry.frameSprites[i].posY - ty > 0) {
                                dy = -speed;
                            }
                            startSpriteMove(i, tx, ty, dx, dy, program[pc][8]);
                            stopRunning();
                            return;
                        }
                    }
                    break;
                case 11:
                    // Absolute jump: with target 20, execution continues at row 21, and row 20
                    // itself is skipped.
                    pc = Bytes.packPair(program[pc][1], program[pc][2]);
                    advance();
                    break;
                case 12:
                case 16:
                    // Operands: X pair 1-2, Y pair 3-4, speed 5, facing 6, camera mode 7. Opcode
                    // 16 uses formationOffsets and opcode 12 does not. A speed of 0 places the
                    // group at once and continues, while any other speed waits for tickGroupMove.
                    startGroupMove(Bytes.packPair(program[pc][1], program[pc][2]),
                            Bytes.packPair(program[pc][3], program[pc][4]), program[pc][5],
                            program[pc][6], program[pc][7], program[pc][0] == 16);
                    if (program[pc][5] == 0) {
                        advance();
                        break;
                    } else {
                        stopRunning();
                        return;
                    }
                case 13:
                    // Emote on the actor with id byte 1. With wait set, tickEmote advances when it
                    // ends. If no actor matches, the row is not advanced.
                    for (byte j = 0; j < ActorRegistry.frameCount; j++) {
                        if (ActorRegistry.frameSprites[j].getId() == program[pc][1]) {
                            startEmote(ActorRegistry.frameSprites[j], program[pc][2], true);
                            stopRunning();
                            return;
                        }
                    }
                    break;
                case 15:
                    // Hides the first actor with id byte 1 and returns with running still true.
                    for (int i = 0; i < ActorRegistry.frameCount; i++) {
                        if (ActorRegistry.frameSprites[i].getId() == program[pc][1]) {
                            ActorRegistry.frameSprites[i].setVisible(false);
                            advance();
                            return;
                        }
                    }
                    break;
                case 17:
                    advance();
                    break;
                case 18:
                    // The id passed is -(byte 1 + 1) cast to byte, so byte 1 = 2 gives -3. The
                    // flag is true when byte 2 is 0.
                    BattleManager.removeFromTurn(
                            (byte) -(program[pc][1] + 1), program[pc][2] == 0);
                    advance();
                    break;
                case 19:
                    // The reward id is -(byte 1 + 1), and the normal amount is the pair at bytes
                    // 2-3. Both branches wait, with resumeOnClose set.
                    if (BattleManager.getLevel() >= levelCap && levelCap != -1) {
                        // -1 means no cap has been set by opcode 43. When a cap is
                        // set and reached, the reward amount is passed as 0.
                        MainGameCanvas.giveReward(-(program[pc][1] + 1), 0);
                    } else {
                        MainGameCanvas.giveReward(-(program[pc][1] + 1),
                                Bytes.packPair(program[pc][2], program[pc][3]));
                    }
                    MainGameCanvas.resumeOnClose = true;
                    stopRunning();
                    return;
                case 20:
                    // Byte 1 = 1 opens screen 15 and sets mode 0 without advancing. Any other
                    // value goes into MainGameCanvas.pendingAction and the script continues.
                    if (program[pc][1] == 1) {
                        MainGameCanvas.setScreen(15);
                        mode = 0;
                        stopRunning();
                        return;
                    }
                    MainGameCanvas.pendingAction = program[pc][1];
                    advance();
                    break;
                case 21:
                    // Plays the HUD effect at a packed point (X pair 1-2, Y pair 3-4, animation 5)
                    // or on the actor with id byte 1 (animation byte 2). It does not wait:
                    // tickEffect hides the effect on its own.
                    if (program[pc].length > 3) {
                        startEffect(Bytes.packPair(program[pc][1], program[pc][2]),
                                Bytes.packPair(program[pc][3], program[pc][4]),
                                program[pc][5]);
                        advance();
                    } else {
                        for (byte j = 0; j < ActorRegistry.frameCount; j++) {
                            if (ActorRegistry.frameSprites[j].getId() == program[pc][1]) {
                                startEffect(ActorRegistry.frameSprites[j].posX, ActorRegistry.frameSprites[j].posY, program[pc][2]);
                                advance();
                                return;
                            }
                        }
                    }
                    break;
                case 24:
                    // Byte 2 = 0 enables entry byte 1, and any other value disables it.
                    if (program[pc][2] == 0) {
                        MainGameCanvas.enableEntry(program[pc][1]);
                    } else {
                        MainGameCanvas.disableEntry(program[pc][1]);
                    }
                    advance();
                    break;
                case 25:
                    // Takes off only when not already flying. Opcode 26 lands only when flying.
                    if (!MainGameCanvas.flying) {
                        BattleManager.takeOff();
                    }
                    advance();
                    break;
                case 26:
                    if (MainGameCanvas.flying) {
                        BattleManager.forceLand();
                    }
                    advance();
                    break;
                case 27:
                // Opcode 27 rows are acted on by applySpriteStates at load time, so here they only
                // step past.
                case 100:
                    advance();
                    break;
                case 28:
                    // Byte 2 = 0 adds entry byte 1, and any other value removes it.
                    if (program[pc][2] == 0) {
                        MainGameCanvas.addEntry(program[pc][1]);
                    } else {
                        MainGameCanvas.removeEntry(program[pc][1]);
                    }
                    advance();
                    break;
                case 29: {
                    // Shows byte 1 consecutive strings starting at the packed index. Count 3 from
                    // index 40 shows entries 40, 41 and 42.
                    String[] messages = new String[program[pc][1]];
                    for (int j = 0; j < program[pc][1]; j++) {
                        messages[j] = textTable[Bytes.packPair(program[pc][2], program[pc][3]) + j];
                    }
                    MainGameCanvas.showChoices(messages);
                    stopRunning();
                    return;
                }
                case 30:
                    // Relative skip when the item count is zero or less: at row 10 with byte 2 =
                    // 3, the next row is 14 instead of 11.
                    if (BattleManager.getItemCount(program[pc][1]) <= 0) {
                        pc += program[pc][2];
                    }
                    advance();
                    break;
                case 31:
                    // Branch table indexed by the chosen list entry. Cursor 0 reads byte 1 and
                    // cursor 1 reads byte 2, so at row 50 with cursor 1 and byte 2 = 4 the script
                    // continues at row 55. An offset of 0 goes to the next row.
                    pc += program[pc][MainGameCanvas.listCursor + 1];
                    advance();
                    break;
                // Returns to screen 10 in mode 0 and calls PlayerStats.start(3) before stopping.
                case 32:
                    mode = 0;
                    MainGameCanvas.setScreen(10);
                    PlayerStats.start(3);
                    stopRunning();
                    return;
                case 33:
                    advance();
                    break;
                case 34:
                    advance();
                    break;
                case 35:
                    // Byte 1 is the shake offset and byte 2 the number of swings. tickCameraShake
                    // advances when the shake ends.
                    startCameraShake(program[pc][1], program[pc][2]);
                    stopRunning();
                    return;
                case 36:
                    // Byte 2 = 0 sets flag byte 1, and any other value clears it.
                    if (program[pc][2] == 0) {
                        MainGameCanvas.setFlag(program[pc][1]);
                    } else {
                        MainGameCanvas.clearFlag(program[pc][1]);
                    }
                    advance();
                    break;
                case 38:
                    // Opens screen 13 and stops with pc still on this row.
                    stopRunning();
                    MainGameCanvas.setScreen(13);
                    return;
                case 39:
                    // Stops with pc on this row, so the next advance moves past it.
                    stopRunning();
                    return;
                case 40:
                    if (program[pc][1] == 0) {
                        MainGameCanvas.setScreen(savedScreen);
                    } else {
                        // Any other byte saves the current screen before showing screen 18. Opcode 40 with
                        // byte 0 restores it.
                        savedScreen = MainGameCanvas.screenState;
                        MainGameCanvas.setScreen(18);
                    }
                    advance();
                    break;
                case 41:
                    // Loads the image "/h/" followed by byte 1 as a signed decimal, so 7 gives
                    // "/h/7". The four-byte form takes its duration from bytes 2-3. The longer
                    // form reads a style from byte 2 and a duration from bytes 3-4. On expiry,
                    // tickTimer clears the image through resetState and advances.
                    if (program[pc].length == 4) {
                        avatarStyle = -1;
                        MainGameCanvas.slideImage = ActorRegistry.loadImage(new StringBuffer().append("/h/").append(program[pc][1]).toString());
                        timerTicks = Bytes.packPair(program[pc][2], program[pc][3]);
                        timerActive = true;
                    } else {
                        avatarStyle = program[pc][2];
                        MainGameCanvas.slideImage = ActorRegistry.loadImage(new StringBuffer().append("/h/").append(program[pc][1]).toString());
                        timerTicks = Bytes.packPair(program[pc][3], program[pc][4]);
                        timerActive = true;
                    }
                    stopRunning();
                    return;
                case 43:
                    // The signed byte is stored as is, so -1 here removes the cap.
                    levelCap = program[pc][1];
                    advance();
                    break;
                case 44:
                    // Byte 3 is the value count, and each value is a pair from byte 4 onward.
                    // Message id 0 is still marked visible but does not stop the script. Any other
                    // id stops until something else advances.
                    pendingValues = new int[program[pc][3]];
                    for (int j = 0; j < pendingValues.length; j++) {
                        pendingValues[j] = Bytes.packPair(program[pc][4 + (j << 1)], program[pc][5 + (j << 1)]);
                    }
                    showMessage(Bytes.packPair(program[pc][1], program[pc][2]));
                    if (Bytes.packPair(program[pc][1], program[pc][2]) == 0) {
                        advance();
                        break;
                    }
                    stopRunning();
                    return;
                case 45:
                    messageId = 0;
                    messageVisible = false;
                    advance();
                    break;
                case 46: {
                    // The pair at bytes 3-4 counts packed values, and whole groups of seven become
                    // rows (15 values make 2 rows). Since << binds more loosely than +, value k =
                    // i*7 + j is read from bytes 5+2k and 6+2k.
                    eventTable = new int[Bytes.packPair(program[pc][3], program[pc][4]) / 7][7];
                    for (int i = 0; i < eventTable.length; i++) {
                        for (int j = 0; j < 7; j++) {
                            eventTable[i][j] = Bytes.packPair(program[pc][5 + (i * 7 + j << 1)],
                                    program[pc][6 + (i * 7 + j << 1)]);
                        }
                    }
                    // The countdown starts from the pair at bytes 1-2, and tickEvents advances
                    // when it reaches zero.
                    activeEvent = Bytes.packPair(program[pc][1], program[pc][2]);
                    stopRunning();
                    return;
                }
                case 47:
                    // Number of tileGrid rows that opcode 49 searches.
                    MapData.gridCapacity = program[pc][1];
                    advance();
                    break;
                case 48:
                    // A value of -1 in every cell marks every slot as empty.
                    for (int i = 0; i < MapData.tileGrid.length; i++) {
                        for (int j = 0; j < MapData.tileGrid[i].length; j++) {
                            MapData.tileGrid[i][j] = -1;
                        }
                    }
                    advance();
                    break;
                case 49:
                    // Loads into the first row among the first gridCapacity rows whose id and
                    // level columns are both -1. If none is free, nothing loads, but the script
                    // still advances.
                    for (int i = 0; i < MapData.gridCapacity; i++) {
                        if (MapData.tileGrid[i][MapData.idIndex] == -1
                                && MapData.tileGrid[i][MapData.levelIndex] == -1) {
                            MapData.loadSlotFromTable(program[pc][1], program[pc][2], i);
                            break;
                        }
                    }
                    advance();
                    break;
                case 50:
                    // Sets the level from byte 1, copies columns 2 and 3 of maxStats row 0 into
                    // currentStats, and sets exps[0] to 0.
                    BattleManager.setLevel(program[pc][1]);
                    BattleManager.currentStats[0][2] = BattleManager.maxStats[0][2];
                    BattleManager.currentStats[0][3] = BattleManager.maxStats[0][3];
                    BattleManager.exps[0] = 0;
                    advance();
                    break;
                case 51:
                    // Byte 1 and the amount pair at bytes 2-3 go to giveAmount, then the script
                    // waits with resumeOnClose set.
                    MainGameCanvas.giveAmount(
                            program[pc][1],
                            Bytes.packPair(program[pc][2], program[pc][3]));
                    MainGameCanvas.resumeOnClose = true;
                    stopRunning();
                    return;
                case 98:
                    advance();
                    break;
                case 99:
                    // Guard: if flag byte 1 is not set, the script stops on this row. If it is
                    // set, this row and the next are passed over, so row 30 continues at 32.
                    if (!MainGameCanvas.isFlagSet(program[pc][1])) {
                        stopRunning();
                        return;
                    }
                    advanceBy2();
                    break;
            }
        }
    }

    /**
     * Drops the program and text. With instructionCount at 0, the entry methods find no rows.
     */
    public static void unloadScript() {
        pc = -1;
        stringCount = 0;
        textTable = null;
        instructionCount = 0;
        program = null;
    }

    /**
     * The shared tables load only on first use. The chapter script is the resource "/s/e" plus the
     * save slot plus ".hy", so slot 3 reads "/s/e3.hy". Opcode 27 and 37 rows are then applied.
     */
    public static void loadChapter() {
        if (nameTable == null) {
            loadStringTables();
        }
        loadScript(new StringBuffer().append("e").append(MainGameCanvas.saveSlot).toString());
        applySpriteStates();
    }

    /**
     * Applies every opcode 27 row (hide) and opcode 37 row (place) whose conditions hold, in
     * program order, so a later row wins for the same actor. Each row reads [opcode, n, n pairs
     * from byte 2, actor id, ...].
     */
    private static void applySpriteStates() {
        for (int i = 0; i < instructionCount; i++) {
            if (program[i][0] == 27) {
                byte[][] conds = new byte[program[i][1]][2];
                for (int j = 0; j < conds.length; j++) {
                    conds[j][0] = program[i][2 + (j << 1)];
                    conds[j][1] = program[i][3 + (j << 1)];
                }
                if (checkFlagsSet(conds)) {
                    applySpriteAnim(i, conds.length << 1, program[i][0]);
                }
            } else if (program[i][0] == 37) {
                byte[][] conds = new byte[program[i][1]][2];
                for (int j = 0; j < conds.length; j++) {
                    conds[j][0] = program[i][2 + (j << 1)];
                    conds[j][1] = program[i][3 + (j << 1)];
                }
                if (checkFlagsSet(conds)) {
                    applySpriteAnim(i, conds.length << 1, program[i][0]);
                }
            }
        }
    }

    /**
     * condOffset is twice the condition count. With one condition, the id is at byte 4, and an
     * opcode 37 row then has X at 5-6, Y at 7-8 and the animation at 9. Every frame sprite with
     * that id is affected.
     */
    private static void applySpriteAnim(int row, int condOffset, int kind) {
        for (int j = 0; j < ActorRegistry.frameCount; j++) {
            if (ActorRegistry.frameSprites[j].getId() == program[row][2 + condOffset]) {
                if (kind == 37) {
                    ActorRegistry.frameSprites[j].setVisible(true);
                    ActorRegistry.frameSprites[j].setPosition(
                            Bytes.packPair(program[row][3 + condOffset], program[row][4 + condOffset]),
                            Bytes.packPair(program[row][5 + condOffset], program[row][6 + condOffset]),
                            program[row][7 + condOffset]);
                } else {
                    ActorRegistry.frameSprites[j].setVisible(false);
                }
            }
        }
    }

    /**
     * With wait false the emote stays visible, because tickEmote only steps it when waiting, and
     * cancelEmote hides it.
     */
    public static void startEmote(Actor actor, byte anim, boolean wait) {
        // The emote is shown 2 right of and 45 above the actor's position.
        ActorRegistry.dialogScene.setPosition(actor.posX + 2, actor.posY - 45, anim);
        ActorRegistry.dialogScene.setVisible(true);
        movingPlayer = true;
        waitingMove = wait;
    }

    /**
     * Returns true while the emote still holds the script. It returns false at once when the emote
     * was started without waiting.
     */
    public static boolean tickEmote() {
        if (movingPlayer && waitingMove) {
            // It ends when the animation has played once or the scene is hidden, whichever comes
            // first.
            if (ActorRegistry.dialogScene.tick(1) || !ActorRegistry.dialogScene.isMoving()) {
                ActorRegistry.dialogScene.setVisible(false);
                advance();
                movingPlayer = false;
                waitingMove = false;
            }
        }
        return waitingMove;
    }

    /**
     * Hides the emote and drops both flags without advancing the script.
     */
    public static void cancelEmote() {
        if (movingPlayer) {
            ActorRegistry.dialogScene.setVisible(false);
            movingPlayer = false;
            waitingMove = false;
        }
    }

    /**
     * Unlike the other start methods, this does not hold the script. tickEffect only hides the
     * scene when its animation finishes.
     */
    private static void startEffect(int x, int y, byte anim) {
        ActorRegistry.hudScene.setPosition(x, y, anim);
        ActorRegistry.hudScene.setVisible(true);
        effectActive = true;
    }

    /**
     * Steps the HUD scene one frame and returns whether it is still showing. tickTimer also calls
     * it during timed waits.
     */
    public static boolean tickEffect() {
        if (effectActive && ActorRegistry.hudScene.tick(1)) {
            ActorRegistry.hudScene.setVisible(false);
            effectActive = false;
        }
        return effectActive;
    }

    /**
     * The caller picks the step signs. Camera mode 0 makes tickSpriteMove jump the camera to the
     * actor on each step.
     */
    private static void startSpriteMove(int actorIndex, int x, int y, int dx, int dy, byte cameraMode) {
        moveTarget = actorIndex;
        moveDx = dx;
        moveDy = dy;
        targetX = x;
        targetY = y;
        moveCameraMode = cameraMode;
        movingSprite = true;
    }

    /**
     * Each axis moves by its step until the remaining distance is at most one step, then snaps to
     * the target so it never passes it. The script advances once both axes match, and the return
     * value is true while still moving.
     */
    public static boolean tickSpriteMove() {
        if (movingSprite) {
            if (Math.abs(ActorRegistry.frameSprites[moveTarget].posX - targetX) <= Math.abs(moveDx)) {
                ActorRegistry.frameSprites[moveTarget].setX(targetX);
            } else {
                ActorRegistry.frameSprites[moveTarget].moveX(moveDx);
            }
            if (Math.abs(ActorRegistry.frameSprites[moveTarget].posY - targetY) <= Math.abs(moveDy)) {
                ActorRegistry.frameSprites[moveTarget].setY(targetY);
            } else {
                ActorRegistry.frameSprites[moveTarget].moveY(moveDy);
            }
            // Mode 0 keeps the camera on the moving actor.
            if (moveCameraMode == 0) {
                Camera.jumpTo(ActorRegistry.frameSprites[moveTarget].posX - 120, ActorRegistry.frameSprites[moveTarget].posY - 160);
            }
            if (ActorRegistry.frameSprites[moveTarget].posX == targetX && ActorRegistry.frameSprites[moveTarget].posY == targetY) {
                advance();
                movingSprite = false;
            }
        }
        return movingSprite;
    }

    /**
     * Fires every row keyed to the current countdown, then decrements it.
     */
    public static void tickEvents() {
        if (activeEvent > 0) {
            for (int i = 0; i < eventTable.length; i++) {
                if (eventTable[i][0] == activeEvent) {
                    switch (eventTable[i][1]) {
                        case 0:
                            for (int j = 0; j < ActorRegistry.frameCount; j++) {
                                // Kind 0 shows every frame sprite whose id equals
                                // Catalog.actorIds[column 2] at (column 4, column 5) with
                                // animation column 6. Each one is recorded in the next ring slot.
                                if (ActorRegistry.frameSprites[j].getId() == Catalog.actorIds[eventTable[i][2]]) {
                                    eventActors[eventSlot] = j;
                                    eventArgs[eventSlot] = eventTable[i][3];
                                    ActorRegistry.frameSprites[j].setPosition(eventTable[i][4], eventTable[i][5], (byte) eventTable[i][6]);
                                    ActorRegistry.frameSprites[j].setVisible(true);
                                    eventSlot++;
                                    if (eventSlot >= eventArgs.length) {
                                        eventSlot = 0;
                                    }
                                    eventsPending = true;
                                }
                            }
                            break;
                        case 1: {
                            messageId = eventTable[i][2];
                            int count = 0;
                            // Columns 3 to 6 hold up to four flag indexes. The count is how many
                            // of them are below 100, and that many are read in order from column
                            // 3, so unused columns (100 or more) come last.
                            for (int j = 3; j < eventTable[i].length; j++) {
                                if (eventTable[i][j] < 100) {
                                    count++;
                                }
                            }
                            pendingValues = new int[count];
                            for (int j = 0; j < count; j++) {
                                pendingValues[j] = MainGameCanvas.storyFlags[eventTable[i][j + 3]];
                            }
                            messageVisible = true;
                            break;
                        }
                        case 2:
                            // Column 2 is the offset and column 3 the swings. tickCameraShake does
                            // not advance while a countdown runs, which leaves that step to this
                            // method.
                            startCameraShake(eventTable[i][2], eventTable[i][3]);
                            break;
                        default:
                            break;
                    }
                }
            }
            activeEvent--;
            // When the countdown ends, any shake stops, recorded actors are hidden, and the script
            // advances. Entries equal to 0 count as empty.
            if (activeEvent == 0) {
                shaking = false;
                for (int j = 0; j < eventActors.length; j++) {
                    if (eventActors[j] != 0) {
                        ActorRegistry.frameSprites[eventActors[j]].setVisible(false);
                        eventActors[j] = 0;
                    }
                }
                advance();
            }
        }
    }

    private static void showMessage(int id) {
        messageId = id;
        messageVisible = true;
    }

    /**
     * Shares moveTarget with sprite moves, so only one of the two can be tracked at a time.
     */
    private static void startSpriteWait(int actorIndex) {
        moveTarget = actorIndex;
        waitingSprite = true;
    }

    /**
     * Steps the sprite's animation once and advances when tick returns true. It returns whether it
     * is still waiting.
     */
    public static boolean tickSpriteWait() {
        if (waitingSprite && ActorRegistry.frameSprites[moveTarget].tick(1)) {
            advance();
            waitingSprite = false;
        }
        return waitingSprite;
    }

    /**
     * Sets up a walk to (x, y). When flying, only actor 0 moves and no facing is applied.
     * Otherwise each turn-order member from 0 to lastTurnIndex aims at the target plus the offset
     * for its actor index. Speed 0 places everyone at once and returns before movingGroup is set.
     * Camera mode 0 also starts a pan at the same speed that does not advance the script.
     */
    private static void startGroupMove(int x, int y, int speed, byte dir, byte cameraMode, boolean formation) {
        targetX = x;
        targetY = y;
        facing = dir;
        if (MainGameCanvas.flying) {
            // In flight only actor 0 moves, with no formation offset.
            activeOffsets = noOffsets;
            if (speed == 0) {
                ActorRegistry.frameSprites[0].setX(targetX);
                ActorRegistry.frameSprites[0].setY(targetY);
                ActorRegistry.frameSprites[0].setVisible(true);
                if (cameraMode == 0) {
                    Camera.jumpTo(x - 120, y - 160);
                }
                return;
            }
            if (cameraMode == 0) {
                startCameraMove(x, y, speed, false);
            }
            groupArrived[0] = false;
            int dx = x - ActorRegistry.frameSprites[0].posX;
            int dy = y - ActorRegistry.frameSprites[0].posY;
            // Both branches give the same step signs. In the walking branch below, the larger axis
            // only chooses the animation.
            if (Math.abs(dx) < Math.abs(dy)) {
                if (x < ActorRegistry.frameSprites[0].posX) {
                    groupDx[0] = -speed;
                } else {
                    groupDx[0] = speed;
                }
                if (y < ActorRegistry.frameSprites[0].posY) {
                    groupDy[0] = -speed;
                } else {
                    groupDy[0] = speed;
                }
            } else {
                if (y < ActorRegistry.frameSprites[0].posY) {
                    groupDy[0] = -speed;
                } else {
                    groupDy[0] = speed;
                }
                if (x < ActorRegistry.frameSprites[0].posX) {
                    groupDx[0] = -speed;
                } else {
                    groupDx[0] = speed;
                }
            }
        } else {
            if (formation) {
                activeOffsets = formationOffsets;
            } else {
                activeOffsets = noOffsets;
            }
            if (speed == 0) {
                for (int i = 0; i <= BattleManager.lastTurnIndex; i++) {
                    ActorRegistry.frameSprites[BattleManager.turnOrder[i]].setX(x + activeOffsets[BattleManager.turnOrder[i]][0]);
                    ActorRegistry.frameSprites[BattleManager.turnOrder[i]].setY(y + activeOffsets[BattleManager.turnOrder[i]][1]);
                    ActorRegistry.frameSprites[BattleManager.turnOrder[i]].setVisible(true);
                    if (facing > -1) {
                        ActorRegistry.frameSprites[BattleManager.turnOrder[i]].setAnimation(facing);
                    } else {
                        ActorRegistry.frameSprites[BattleManager.turnOrder[i]].setAnimation(defaultFacings[BattleManager.turnOrder[i]]);
                    }
                }
                if (cameraMode == 0) {
                    Camera.jumpTo(x - 120, y - 160);
                }
                return;
            }
            if (cameraMode == 0) {
                startCameraMove(x, y, speed, false);
            }
            for (int i = 0; i <= BattleManager.lastTurnIndex; i++) {
                groupArrived[i] = false;
                int dx = x + activeOffsets[BattleManager.turnOrder[i]][0] - ActorRegistry.frameSprites[BattleManager.turnOrder[i]].posX;
                int dy = y + activeOffsets[BattleManager.turnOrder[i]][1] - ActorRegistry.frameSprites[BattleManager.turnOrder[i]].posY;
                // When the vertical distance is larger, the member gets animation 4 if its target
                // has a smaller Y, otherwise 5. When the horizontal distance is larger or equal,
                // it gets 6 for a smaller X, otherwise 7. Facing replaces these on arrival.
                if (Math.abs(dx) < Math.abs(dy)) {
                    if (x + activeOffsets[BattleManager.turnOrder[i]][0] < ActorRegistry.frameSprites[BattleManager.turnOrder[i]].posX) {
                        groupDx[i] = -speed;
                    } else {
                        groupDx[i] = speed;
                    }
                    if (y + activeOffsets[BattleManager.turnOrder[i]][1] < ActorRegistry.frameSprites[BattleManager.turnOrder[i]].posY) {
                        ActorRegistry.frameSprites[BattleManager.turnOrder[i]].setAnimation((byte) 4);
                        groupDy[i] = -speed;
                    } else {
                        ActorRegistry.frameSprites[BattleManager.turnOrder[i]].setAnimation((byte) 5);
                        groupDy[i] = speed;
                    }
                } else {
                    if (y + activeOffsets[BattleManager.turnOrder[i]][1] < ActorRegistry.frameSprites[BattleManager.turnOrder[i]].posY) {
                        groupDy[i] = -speed;
                    } else {
                        groupDy[i] = speed;
                    }
                    if (x + activeOffsets[BattleManager.turnOrder[i]][0] < ActorRegistry.frameSprites[BattleManager.turnOrder[i]].posX) {
                        ActorRegistry.frameSprites[BattleManager.turnOrder[i]].setAnimation((byte) 6);
                        groupDx[i] = -speed;
                    } else {
                        ActorRegistry.frameSprites[BattleManager.turnOrder[i]].setAnimation((byte) 7);
                        groupDx[i] = speed;
                    }
                }
            }
        }
        movingGroup = true;
    }

    /**
     * Steps each member that has not arrived, using the same snap rule as tickSpriteMove, and
     * gives it its facing on arrival. The script advances once every member is in place, or once
     * actor 0 arrives when flying. Returns true while the move continues.
     */
    public static boolean tickGroupMove() {
        if (movingGroup) {
            if (MainGameCanvas.flying) {
                if (!groupArrived[0]) {
                    if (Math.abs(ActorRegistry.frameSprites[0].posX - targetX) <= Math.abs(groupDx[0])) {
                        ActorRegistry.frameSprites[0].setX(targetX);
                    } else {
                        ActorRegistry.frameSprites[0].moveX(groupDx[0]);
                    }
                    if (Math.abs(ActorRegistry.frameSprites[0].posY - targetY) <= Math.abs(groupDy[0])) {
                        ActorRegistry.frameSprites[0].setY(targetY);
                    } else {
                        ActorRegistry.frameSprites[0].moveY(groupDy[0]);
                    }
                    if (ActorRegistry.frameSprites[0].posX == targetX && ActorRegistry.frameSprites[0].posY == targetY) {
                        groupArrived[0] = true;
                        advance();
                        movingGroup = false;
                    }
                }
            } else {
                for (int i = 0; i <= BattleManager.lastTurnIndex; i++) {
                    if (!groupArrived[i]) {
                        if (Math.abs(ActorRegistry.frameSprites[BattleManager.turnOrder[i]].posX
                                - (targetX + activeOffsets[BattleManager.turnOrder[i]][0])) <= Math.abs(groupDx[i])) {
                            ActorRegistry.frameSprites[BattleManager.turnOrder[i]].setX(targetX + activeOffsets[BattleManager.turnOrder[i]][0]);
                        } else {
                            ActorRegistry.frameSprites[BattleManager.turnOrder[i]].moveX(groupDx[i]);
                        }
                        if (Math.abs(ActorRegistry.frameSprites[BattleManager.turnOrder[i]].posY
                                - (targetY + activeOffsets[BattleManager.turnOrder[i]][1])) <= Math.abs(groupDy[i])) {
                            ActorRegistry.frameSprites[BattleManager.turnOrder[i]].setY(targetY + activeOffsets[BattleManager.turnOrder[i]][1]);
                        } else {
                            ActorRegistry.frameSprites[BattleManager.turnOrder[i]].moveY(groupDy[i]);
                        }
                        if (ActorRegistry.frameSprites[BattleManager.turnOrder[i]].posX == targetX + activeOffsets[BattleManager.turnOrder[i]][0]
                                && ActorRegistry.frameSprites[BattleManager.turnOrder[i]].posY == targetY + activeOffsets[BattleManager.turnOrder[i]][1]) {
                            groupArrived[i] = true;
                            if (facing > -1) {
                                ActorRegistry.frameSprites[BattleManager.turnOrder[i]].setAnimation(facing);
                            } else {
                                ActorRegistry.frameSprites[BattleManager.turnOrder[i]].setAnimation(defaultFacings[BattleManager.turnOrder[i]]);
                            }
                        }
                    }
                }
                if (allGroupArrived()) {
                    advance();
                    movingGroup = false;
                }
            }
        }
        return movingGroup;
    }

    /**
     * Covers turn-order positions 0 through lastTurnIndex.
     */
    private static boolean allGroupArrived() {
        for (int i = 0; i <= BattleManager.lastTurnIndex; i++) {
            if (!groupArrived[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the world point minus (120, 160) into camera coordinates, then picks each step's
     * sign by comparing with the current camera position. With wait false, arrival does not
     * advance the script.
     */
    private static void startCameraMove(int x, int y, int speed, boolean wait) {
        int tx = Camera.toCameraX(x - 120);
        int ty = Camera.toCameraY(y - 160);
        targetPixelX = tx;
        targetPixelY = ty;
        stepX = speed;
        if (targetPixelX - Camera.getCameraX() < 0) {
            stepX = -speed;
        }
        stepY = speed;
        if (targetPixelY - Camera.getCameraY() < 0) {
            stepY = -speed;
        }
        advanceAtEnd = wait;
        movingPixel = true;
    }

    /**
     * Snaps each axis once within one step of the target. X is written with the second argument
     * true, including the final snap. The script advances only for pans that asked to wait.
     */
    public static boolean tickCameraMove() {
        if (movingPixel) {
            if (Math.abs(Camera.getCameraX() - targetPixelX) <= Math.abs(stepX)) {
                Camera.setCameraX(targetPixelX, true);
            } else {
                Camera.setCameraX(Camera.getCameraX() + stepX, true);
            }
            if (Math.abs(Camera.getCameraY() - targetPixelY) <= Math.abs(stepY)) {
                Camera.setCameraY(targetPixelY);
            } else {
                Camera.setCameraY(Camera.getCameraY() + stepY);
            }
            if (Camera.getCameraX() == targetPixelX && Camera.getCameraY() == targetPixelY) {
                if (advanceAtEnd) {
                    advance();
                }
                movingPixel = false;
            }
        }
        return movingPixel;
    }

    /**
     * The resting X is saved in targetPixelX, which camera pans also use, so starting a shake
     * replaces a pan's X target.
     */
    private static void startCameraShake(int offset, int swings) {
        shaking = true;
        shakeOffset = offset;
        // Each swing takes two ticks, out and back. The tick loop runs until the count drops below
        // zero, so 3 swings give 6 and the shake lasts 7 ticks before the final snap.
        shakeSteps = swings << 1;
        targetPixelX = Camera.getCameraX();
    }

    public static boolean tickCameraShake() {
        if (shaking) {
            // Alternates between the offset and the resting position.
            Camera.setCameraX(targetPixelX + shakeOffset * (shakeSteps % 2), false);

            shakeSteps--;
            if (shakeSteps < 0) {
                // The final snap passes true like a pan. A shake started by an event row leaves
                // advancing to tickEvents.
                Camera.setCameraX(targetPixelX, true);
                if (activeEvent <= 0) {
                    advance();
                }
                shaking = false;
            }
        }
        return shaking;
    }

    /**
     * Counts down a timed wait from opcode 6 or 41, stepping the HUD effect each time. On expiry
     * it clears the slide state and advances. Returns whether the timer is still running.
     */
    public static boolean tickTimer() {
        if (timerActive) {
            tickEffect();
            timerTicks--;
            if (timerTicks < 0) {
                resetState();
                advance();
            }
        }
        return timerActive;
    }

    /**
     * Drops every pending wait without advancing pc. Sprites, scenes and the camera stay where
     * they are.
     */
    public static void resetAnimationState() {
        timerActive = false;
        shaking = false;
        movingPixel = false;
        advanceAtEnd = false;
        movingGroup = false;
        movingSprite = false;
        waitingSprite = false;
        movingPlayer = false;
        effectActive = false;
        waitingMove = false;
    }

    /**
     * Reads three tables from /s/n.hy. Each starts with an unsigned byte count, so it holds at
     * most 255 entries, followed by that many readUTF strings. They must stay in this order:
     * names, strings, labels.
     */
    private static void loadStringTables() {
        try {
            DataInputStream dis = new DataInputStream(ScriptRunner.class.getResourceAsStream("/s/n.hy"));
            nameTable = new String[dis.readUnsignedByte()];
            for (int i = 0; i < nameTable.length; i++) {
                nameTable[i] = dis.readUTF();
            }
            stringTable = new String[dis.readUnsignedByte()];
            for (int i = 0; i < stringTable.length; i++) {
                stringTable[i] = dis.readUTF();
            }
            labelTable = new String[dis.readUnsignedByte()];
            for (int i = 0; i < labelTable.length; i++) {
                labelTable[i] = dis.readUTF();
            }
            dis.close();
            System.gc();
        } catch (IOException ex) {
        }
    }

    /**
     * Clears the timer, pc and mode first, so no position carries over from the previous chapter.
     * The file holds a signed byte count of encounter types and those bytes, then a big-endian int
     * row count, then each row as an unsigned length byte (at most 255) and its bytes, then an int
     * string count and the readUTF strings.
     */
    private static void loadScript(String scriptName) {
        timerActive = false;
        pc = -1;
        mode = -1;
        try {
            DataInputStream dis = new DataInputStream(ScriptRunner.class.getResourceAsStream(new StringBuffer().append("/s/").append(scriptName).append(".hy").toString()));
            BattleManager.encounterTypes = new byte[dis.readByte()];
            for (int i = 0; i < BattleManager.encounterTypes.length; i++) {
                BattleManager.encounterTypes[i] = dis.readByte();
            }
            instructionCount = dis.readInt();
            program = new byte[instructionCount][];
            for (int i = 0; i < instructionCount; i++) {
                int len = dis.readUnsignedByte();
                program[i] = new byte[len];
                for (int j = 0; j < len; j++) {
                    program[i][j] = dis.readByte();
                }
            }
            stringCount = dis.readInt();
            textTable = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                textTable[i] = dis.readUTF();
            }
            dis.close();
            System.gc();
        } catch (IOException ex) {
        }
    }

    // True when no (flag, value) pair matches.
    private static boolean checkFlagsNotSet(byte[][] conds) {
        // An empty list gives true, which is why opcode 8 rows with no conditions always transfer
        // in runEventOfType.
        for (int i = 0; i < conds.length; i++) {
            if (MainGameCanvas.storyFlags[conds[i][0]] == conds[i][1]) {
                return false;
            }
        }
        return true;
    }

    // True when every (flag, value) pair matches.
    private static boolean checkFlagsSet(byte[][] conds) {
        // An empty list holds, so rows without conditions always match. The loop alone would give
        // the same result.
        if (conds.length == 0) {
            return true;
        }
        for (int i = 0; i < conds.length; i++) {
            // Flag ids are used directly as indexes into MainGameCanvas.storyFlags.
            if (MainGameCanvas.storyFlags[conds[i][0]] != conds[i][1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called when a timed wait expires: it clears the slide image and puts its offset, finished
     * flag and delay (50) back to their start values.
     */
    private static void resetState() {
        timerActive = false;
        MainGameCanvas.slideImage = null;
        currentFlag = 0;
        MainGameCanvas.slideOffset = 0;
        MainGameCanvas.slideFinished = false;
        MainGameCanvas.slideDelay = 50;
    }
}
