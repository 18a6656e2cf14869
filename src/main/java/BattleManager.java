/*
 * Keeps the static battle and party state for a single controlled character. It loads the binary
 * tables from "/d/<name>.hy" resources, derives stats from quadratic growth formulas, and carries
 * experience across levels. It also runs a 60-row bag with three equipment slots, the funds, the
 * walking and flying turn order, and the recipe states. loadBattleData runs first inside
 * initBattle, because updateEquipment and addItem copy rows out of skillTable. computeBaseStats
 * writes into baseStats, so initStats must already have allocated the stat arrays. Bag and
 * equipment rows share one layout: column 0 holds the id, column 1 the count, and columns 2 onward
 * hold the item's skillTable row.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 战斗管理器
 */
public final class BattleManager {

    //配方状态 [配方编号, 是否已学会]
    public static short[][] slotStates;
    public static final byte[] baseLevels = {1};
    public static final String[] defaultPlayerName;
    //怪物图片SIZE
    public static final byte[] spriteSizes = {8, 90};
    /**
     * One row per entry of the last section of the battle data file; each row's length is read as
     * a short before its values.
     */
    public static short[][] skillData = (short[][]) null;
    //战斗数据索引
    public static short[] rawData = null;
    //角色等级
    public static byte[] levels = new byte[1];
    //角色经验
    public static int[] exps = new int[1];
    //金钱
    private static int funds = 0;
    //本源四属性初始
    public static short[][] baseStats;
    //当前属性 (HP/MP 为现值)
    public static short[][] currentStats;
    //最终属性 攻 防
    public static short[][] maxStats;
    //本源属性数量
    public static int statCount;
    //物品
    public static short[][] itemSlots = new short[60][16];
    //装备
    public static short[][][] equipment = new short[1][3][16];
    //怪物图片行列
    public static short[][] spriteFrames;
    //怪物图片组件
    public static short[][] spriteOffsets;
    //出生点X
    public static int spawnX = -1;
    //出生点Y
    public static int spawnY = -1;
    //出生朝向
    public static byte spawnDirection = 1;
    //角色行走顺序
    public static byte[] turnOrder = new byte[1];
    //角色数量 - 1
    public static byte lastTurnIndex = (byte) 0;

    //技能种类
    private static short[][] pendingSkills = new short[3][0];
    private static short[][] pendingStats = new short[3][0];
    //技能获取数量
    private static byte[][] pendingLists = new byte[3][0];

    //技能数据数组
    public static short[][][] skillTable = (short[][][]) null;

    //配方 {产物, (材料, 数量)...}
    public static short[][] recipes = (short[][]) null;
    //角色加成属性
    public static short[][] bonusData = (short[][]) null;
    //物品名称 (字形编号)
    public static short[][][] itemNames = (short[][][]) null;

    //属性名称文字编号
    public static final int[] statTextIds = {8, 9, 4, 5, 11, 12, 10, 7};
    //阵型类型
    public static final byte[][] formations = {{1, 4, 6, 2, 5, 3}, {5, 4, 6, 2, 1, 3}, {3, 4, 6, 2, 1, 5}};
    //最大队员数量
    public static final int formationSize = formations[0].length;

    //战斗视角阶段
    public static final byte[][] phaseTable = {{0, 1, 2}};

    public static short selectedSkill;
    /**
     * One row per skill; getDamagePercent reads column 2 of the row indexed by the skill number.
     */
    public static short[][] unitStates;
    // Column count of unitStates, written by BattleScreen.loadEnemyData.
    public static short skillColumns;
    // Random-encounter enemy types of the current map (the byte list at the head of its script).
    public static byte[] encounterTypes = {0, 0};
    // Display order of the stats when comparing equipment of category 0, 1, 2 (PlayerStats).
    public static final byte[][] statOrder = {{0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 2, 3, 4, 5, 6, 7}, {2, 3, 0, 1, 4, 5, 6, 7}};
    // Realm name per 10 levels, and the names of the list-tab entries, one per MainGameCanvas.saveSlots
    // entry (glyph ids; blank until the text data fills them).
    public static short[][] rankNames = new short[10][0];
    public static short[][] saveNames = new short[8][0];
    // Label text ids for columns 2.. of a talisman row (damage %, MP cost %).
    public static final int[] cardStatTexts = {8, 5};
    // Stock number shown on each blueprint card (category 5).
    public static int[] recipeStock = new int[100];
    // Shop stock rows {id, level}; level -1 = a bag item, else a treasure type and level. depositList = field shop
    // (pills, equipment, one treasure), tradeList = battle shop (pills only).
    public static short[][] depositList = {{300, -1}, {301, -1}, {302, -1}, {1, -1}, {101, -1}, {0, 0}};
    public static short[][] tradeList = {{300, -1}};

    /**
     * Three display lines filled by setSkillLabels: skill kind, effect text and spirit cost.
     */
    public static final String[] skillLabels = new String[3];

    static {
        // Only one name is given, which matches the single entry in levels and exps.
        defaultPlayerName = new String[]
                {
                        "韩 立"
                };
    }
    public static final String[] skillNames = {"火球术", "烈焰爆", "千刃术"};
    public static final int[] skillNameTexts = {18, 19, 77};
    // The skill-name text ids as PlayerStats reads them.
    public static final int[] learnedSkills = skillNameTexts;
    /**
     * Comes from the length of skillNames, so adding a name to that array raises it.
     */
    public static final byte skillCount = (byte) skillNames.length;

    public static byte[] savedLevels;
    public static byte turnPhase = 0;

    /**
     * 初始化战斗
     */
    public static void initBattle() {
        // 加载斗争数据
        loadBattleData("i");

        // A new game starts a fresh game state. Otherwise, a loaded game only recomputes character 0's
        // stats from its saved level.
        if (MainGameCanvas.startingNewGame) {
            // 清空背包
            clearItemSlots();
            // 重置战斗
            resetTurnOrder();
            // 重置金钱
            setFunds(0);
            // 重置成员
            PlayerStats.listCount = 0;
            // Renumbers every recipe state by its position and marks it not learned, which undoes
            // any reordering left by sortSlotStates in an earlier game.
            for (int v = 0; v < slotStates.length; v++) {
                slotStates[v][0] = (short) v;
                slotStates[v][1] = 0;
            }
            // 等级
            ScriptRunner.levelCap = -1;
            // 重置初始赠送金钱
            PlayerStats.gold = 200;
            // 重置生命上限 法力上限加成
            PlayerStats.maxHpBonus = 0;
            PlayerStats.maxMpBonus = 0;
            // Story and flag storage is replaced with fresh zeroed arrays rather than cleared in
            // place.
            MainGameCanvas.flagsD = 0L;
            MainGameCanvas.storyFlags = new byte[100];
            MainGameCanvas.flagsB = new long[20];

            MainGameCanvas.flagsA = new long[20];

            MainGameCanvas.flagsC = new long[20];
            // Starting action counters for a new game, with two in the third entry.
            PlayerStats.actionCounts = new int[]{0, 0, 2};

        } else if (MainGameCanvas.loadingGame) {
            for (int k = 0; k < 1; k++) {
                computeBaseStats(k);
                updateStats(k);
            }
        }
    }

    /**
     * 初始化玩家属性
     */
    public static void initStats() {
        // 初始属性
        baseStats = new short[][]{
                {40, 20, 60, 100, 5, 60, 10, 100},
                {36, 24, 56, 100, 5, 60, 10, 100},
                {44, 16, 64, 100, 5, 60, 10, 100}
        };
        // 当前属性
        currentStats = new short[][]{
                {40, 20, 60, 100, 5, 60, 10, 100},
                {36, 24, 56, 100, 5, 60, 10, 100},
                {44, 16, 64, 100, 5, 60, 10, 100}
        };
        // 最终属性
        maxStats = new short[][]{
                {40, 20, 60, 100, 5, 60, 10, 100},
                {36, 24, 56, 100, 5, 60, 10, 100},
                {44, 16, 64, 100, 5, 60, 10, 100}
        };
        // 属性数量
        statCount = baseStats[0].length;
    }

    /**
     * 重置战斗
     */
    private static void resetTurnOrder() {
        // The walking order holds only actor 0 after a reset.
        turnOrder[0] = 0;

        // Passing true rebuilds the starting equipment, clears experience and refills HP and MP,
        // so the stat arrays and skillTable must already be loaded.
        updateEquipment(true);
    }




    /**
     * 更新角色附加属性
     */
    public static void updateEquipment(boolean details) {
        // With false, nothing is rebuilt and only the canvas flag is cleared.
        if (details) {
            // 属性初始化
            for (int k = 0; k < 1; k++) {
                // Ids 0, 100 and 200 name entry 0 of categories 0, 1 and 2, one for each equipment
                // slot, because an id's category is id / 100.
                equipment[k][0][0] = (short) 0;
                equipment[k][1][0] = (short) 100;
                equipment[k][2][0] = (short) 200;
                exps[k] = 0;
                // 附加技能
                System.arraycopy(skillTable[0][0], 0, equipment[k][0], 2, skillTable[0][0].length);
                System.arraycopy(skillTable[1][0], 0, equipment[k][1], 2, skillTable[1][0].length);
                System.arraycopy(skillTable[2][0], 0, equipment[k][2], 2, skillTable[2][0].length);
                // 计算当前等级属性
                computeBaseStats(k);
                // 添加强化属性
                applyStats(k);
            }
        }
        // Records whether the equipment was rebuilt on this call.
        MainGameCanvas.autoSkillUsed = details;
    }

    /**
     * 设置队伍角色的位置并激活
     */
    public static void placeParty(boolean centerView) {
        // While flying, only actor 0 stands for the party. Its direction is spawnDirection plus 8,
        // which is the same base of 8 that takeOff uses.
        if (MainGameCanvas.flying) {
            if (centerView) {
                ActorRegistry.frameSprites[0].setPosition(spawnX, spawnY, (byte) (8 + spawnDirection));
                redraw();
                // The camera is offset so the spawn point sits at (120, 160) on screen.
                Camera.jumpTo(spawnX - 120, spawnY - 160);
            }
            ActorRegistry.frameSprites[0].setVisible(true);
            ActorRegistry.frameSprites[0].targetIndex = spawnDirection;
        } else {
            // 按行走顺序放置队员
            for (byte b = 0; b <= lastTurnIndex; b++) {
                if (centerView) {
                    // Every member starts on the spawn point itself; they are only spread out
                    // later by movement.
                    ActorRegistry.frameSprites[turnOrder[b]].setPosition(spawnX, spawnY, spawnDirection);
                }
                ActorRegistry.frameSprites[turnOrder[b]].setVisible(true);
            }

            if (centerView) {
                redraw();
                Camera.jumpTo(spawnX - 120, spawnY - 160);
            }
            // The leader gets targetIndex -1, while in the flying branch actor 0 gets the spawn
            // direction instead.
            ActorRegistry.frameSprites[turnOrder[0]].targetIndex = -1;
        }
    }

    /**
     * 从行走顺序移除
     */
    public static void removeFromTurn(byte actorIndex, boolean visible) {
        // Scans from the back so that shifting entries down after a match does not skip any entry
        // that has not been checked yet.
        for (byte z = lastTurnIndex; z >= 0; z--) {
            if (turnOrder[z] == actorIndex) {
                // The slot is blanked before the shift, so if the removed actor was last in the
                // order the -1 stays in place.
                turnOrder[z] = -1;
                ActorRegistry.frameSprites[actorIndex].setVisible(visible);
                // Moves each later entry down by one and writes -1 behind it, so the occupied
                // entries stay packed at the front.
                shiftTurnOrder(z);
                lastTurnIndex--;
            }
        }
    }


    /**
     * 往前移
     */
    private static void shiftTurnOrder(byte start) {
        // Stops one short of lastTurnIndex because each pass reads entry i + 1. The caller lowers
        // lastTurnIndex only after this returns.
        for (byte i = start; i < lastTurnIndex; i++) {
            turnOrder[i] = turnOrder[i + 1];
            turnOrder[i + 1] = -1;
        }
    }

    /**
     * 御剑起飞
     */
    public static void takeOff() {
        // Move states are cleared before the flag changes, so no member keeps walking once the
        // party is airborne.
        clearMoveStates();
        MainGameCanvas.flying = true;
        // Takes the leader's tile from integer division by the 24-pixel tile size.
        int tileX = ActorRegistry.frameSprites[turnOrder[0]].posX / 24;
        int tileY = ActorRegistry.frameSprites[turnOrder[0]].posY / 24;
        // Snaps actor 0 to the centre of that tile, 4 pixels lower. For a leader at (50, 50), the
        // tile is (2, 2) and actor 0 is placed at (60, 64) facing direction 8.
        ActorRegistry.frameSprites[0].setPosition(tileX * 24 + 12, tileY * 24 + 12 + 4, (byte) 8);
        ActorRegistry.frameSprites[0].targetIndex = 0;
        for (byte z = 0; z <= lastTurnIndex; z++) {
            // Repeats the clearing done by clearMoveStates at the top of this method.
            ActorRegistry.frameSprites[turnOrder[z]].moveState = 0;
        }

        ActorRegistry.frameSprites[0].setVisible(true);

    }

    /**
     * 走去着陆
     */
    public static void tryLand() {
        clearMoveStates();
        // When isOnObstacle reports true, landing is refused and the flight goes on. Otherwise each
        // remaining member in the turn order adds one step to actor 0 and is reactivated.
        if (TileCollisionResolver.isOnObstacle(ActorRegistry.frameSprites[0])) {
            // The flag is set back to true so that a refused landing leaves the flight state as it
            // was.
            MainGameCanvas.flying = true;
            UiPainter.showToast("这里不能降落", 14732264);
        } else {
            MainGameCanvas.flying = false;
            for (byte z = 0; z <= lastTurnIndex; z++) {
                if (turnOrder[z] != -1) {
                    // Entries holding -1 after a removal are skipped, so the step count equals the
                    // number of members present.
                    ActorRegistry.frameSprites[0].addStep((byte) 1);
                    ActorRegistry.frameSprites[turnOrder[z]].setVisible(true);
                }
            }

            redraw();
            ActorRegistry.frameSprites[turnOrder[0]].targetIndex = -1;
        }
    }

    /**
     * 直接降落
     */
    public static void forceLand() {
        // 直接降落
        MainGameCanvas.flying = false;
        clearMoveStates();
        // 清除所有行动
        for (byte z = 0; z <= lastTurnIndex; z++) {
            // Unlike tryLand, no obstacle check is made and no -1 entries are skipped, so every
            // index up to lastTurnIndex is used as an actor index.
            ActorRegistry.frameSprites[0].addStep((byte) 1);
            ActorRegistry.frameSprites[turnOrder[z]].setVisible(true);
        }

        redraw();
        ActorRegistry.frameSprites[turnOrder[0]].targetIndex = -1;
    }
    //清除状态
    private static void clearMoveStates() {
        // Covers only indices 0 through lastTurnIndex, so actors already removed from the order
        // keep their move state.
        for (byte z = 0; z <= lastTurnIndex; z++) {
            ActorRegistry.frameSprites[turnOrder[z]].moveState = 0;
        }

    }

    public static void redraw() {
    }

    /**
     * 失活
     */
    public static void deactivateActor(Actor actor) {
        // targetIndex is cleared only when tryAdvance refuses the step; otherwise the actor keeps
        // its target.
        if (!actor.tryAdvance((byte) (-1))) {
            actor.targetIndex = -1;
        }

    }

    /**
     * Rebuilds the maximum stats as base values plus the bonuses of the three equipment slots. It
     * then pulls the current stats in line under the rule written further down this method.
     */
    public static void updateStats(int statTarget) {
        // 计算属性
        for (int l = 0; l < statCount; l++) {
            // The copy resets any bonus added on an earlier call, so bonuses never pile up across
            // calls.
            maxStats[statTarget][l] = baseStats[statTarget][l];
        }

        // The three slots are equipment categories 0, 1 and 2; a slot whose column 0 is negative
        // contributes nothing.
        for (int i1 = 0; i1 < 3; i1++) {
            // 属性强化技能添加
            if (equipment[statTarget][i1][0] > -1) {
                // Column 5 names the stat that receives the main bonus, and column 6 holds its
                // amount.
                maxStats[statTarget][equipment[statTarget][i1][5]] = (short) (maxStats[statTarget][equipment[statTarget][i1][5]] + (short) equipment[statTarget][i1][6]);
                // Column 7 counts extra (stat, amount) pairs in its ones digit. A value of 12 adds
                // two pairs, read from columns 8/9 and 10/11.
                if (equipment[statTarget][i1][7] > 0) {
                    for (int i3 = 0; i3 < equipment[statTarget][i1][7] % 10; i3++) {
                        // A pair starts at column 8 + 2 × i, so pair i uses columns 8 + 2i and 9 +
                        // 2i.
                        maxStats[statTarget][equipment[statTarget][i1][8 + (i3 << 1)]] = (short) (maxStats[statTarget][equipment[statTarget][i1][8 + (i3 << 1)]] + (short) (equipment[statTarget][i1][9 + (i3 << 1)]));
                    }
                }
            }
        }
        // 属性2和3只在超出当前值时下调
        for (int j1 = 0; j1 < statCount; j1++) {
            // Indices 2 and 3 of currentStats are only lowered when the new computed value is below
            // them, so raising a bonus never refills them; every other index is always overwritten
            // with the computed value.
            if ((j1 != 2 && j1 != 3) || currentStats[statTarget][j1] > maxStats[statTarget][j1]) {
                currentStats[statTarget][j1] = maxStats[statTarget][j1];
            }
        }
    }

    /**
     * 添加强化后的属性
     */
    private static void applyStats(int statTarget) {
        // Unlike updateStats alone, this refills current HP and MP to the new maximum. Level-ups
        // and equipment resets therefore restore them.
        updateStats(statTarget);
        currentStats[statTarget][3] = maxStats[statTarget][3];
        currentStats[statTarget][2] = maxStats[statTarget][2];
    }

    /**
     * 计算当前等级属性
     */
    public static void computeBaseStats(int statTarget) {
        // Only the first four stats grow with level; indices 4 to 7 keep whatever baseStats
        // already holds.
        for (int i = 0; i < 4; i++) {
            baseStats[statTarget][i] = calcStat(levels[statTarget], statTarget, i);
        }

    }

    /**
     * 计算单个属性的数值
     */
    private static short calcStat(int level, int statIndex, int param) {
        short v = 0;
        // The bonus column advances every 10 levels: levels 1 to 10 use column 0 and levels 11 to
        // 20 use column 1.
        int expBonus = BattleScreen.levelBonusTable[param][((level - 1)) / 10];
        if (param == 0) {
            // Each stat is a quadratic in (level - 1), integer-divided by the row's divisor. At
            // level 11 this is (q × 100 + l × 10 + c) / d plus the bonus from column 1.
            v = (short) ((BattleScreen.hpGrowthTable[statIndex][BattleScreen.coefQuadIndex] * (level - 1) * (level - 1)
                    + BattleScreen.hpGrowthTable[statIndex][BattleScreen.coefLinearIndex] * (level - 1)
                    + BattleScreen.hpGrowthTable[statIndex][BattleScreen.coefConstIndex])
                    / BattleScreen.hpGrowthTable[statIndex][BattleScreen.divisorIndex] + expBonus);

        } else if (param == 1) {
            v = (short) ((BattleScreen.attackGrowthTable[statIndex][BattleScreen.coefQuadIndex] * (level - 1) * (level - 1)
                    + BattleScreen.attackGrowthTable[statIndex][BattleScreen.coefLinearIndex] * (level - 1)
                    + BattleScreen.attackGrowthTable[statIndex][BattleScreen.coefConstIndex])
                    / BattleScreen.attackGrowthTable[statIndex][BattleScreen.divisorIndex] + expBonus);

        } else if (param == 2) {
            // HP additionally adds the permanent maxHpBonus, which initBattle resets to 0 for a
            // new game.
            v = (short) ((BattleScreen.bonusStatTable[statIndex][BattleScreen.coefQuadIndex] * (level - 1) * (level - 1)
                    + BattleScreen.bonusStatTable[statIndex][BattleScreen.coefLinearIndex] * (level - 1)
                    + BattleScreen.bonusStatTable[statIndex][BattleScreen.coefConstIndex])
                    / BattleScreen.bonusStatTable[statIndex][BattleScreen.divisorIndex] + PlayerStats.maxHpBonus + expBonus);


        } else if (param == 3) {
            // MP additionally adds maxMpBonus.
            v = (short) ((BattleScreen.baseStatTable[statIndex][BattleScreen.coefQuadIndex] * (level - 1) * (level - 1)
                    + BattleScreen.baseStatTable[statIndex][BattleScreen.coefLinearIndex] * (level - 1)
                    + BattleScreen.baseStatTable[statIndex][BattleScreen.coefConstIndex])
                    / BattleScreen.baseStatTable[statIndex][BattleScreen.divisorIndex] + PlayerStats.maxMpBonus + expBonus);

        }
        // A param outside 0 to 3 returns 0. The sum is truncated to short, so values above 32767
        // wrap.
        return v;
    }

    //经验足够时升级，返回提升的等级数
    private static int tryLevelUp(int v) {
        // At level 99 the experience is pinned to the level-99 threshold, and no gain is reported.
        if (levels[v] >= 99) {
            //极限
            levels[v] = 99;
            exps[v] = expForLevel(levels[v]);
            return 0;
        }
        //本等级
        byte k = levels[v];
        // Carries leftover experience across several levels at once. For example, with 250 exp and
        // a threshold of 100 at each level, the loop runs twice and leaves 50. Each pass uses the
        // threshold for the level being left. It stops at level 99.
        while (levels[v] < 99 && getExp(v) >= expForLevel(levels[v])) {
            exps[v] -= expForLevel(levels[v]);
            levels[v]++;
        }
        // A levelCap of -1 means no cap. Otherwise the level is clamped after the loop, once
        // experience has already been subtracted for each passed threshold.
        if (ScriptRunner.levelCap != -1 && levels[v] >= ScriptRunner.levelCap) {
            //等级
            levels[v] = (byte) ScriptRunner.levelCap;
        }

        // Stats are recomputed only when the level actually rose. The gain is returned, for
        // example 2 for a move from level 5 to level 7.
        if (k < levels[v]) {
            computeBaseStats(v);
            applyStats(v);
            return levels[v] - k;
        } else {
            return 0;
        }

    }

    /**
     * 增加经验值
     */
    public static void addExp(int stat, int amount) {
        // Experience is added first, so tryLevelUp sees the new total and can pass several
        // thresholds in one call.
        exps[stat] += amount;
        tryLevelUp(stat);
    }

    /**
     * Reports how many levels gainedExp would give without changing levels or exps.
     */
    public static int previewLevelGain(int stat, int gainedExp) {
        if (levels[stat] >= 99) {

            return 0;
        }
        byte lvl = levels[stat];
        // The body is empty: each pass subtracts the current threshold and raises the local level.
        // The loop stops only when the remaining experience falls short of the next threshold.
        for (int tmp = exps[stat] + gainedExp; tmp >= expForLevel(lvl); tmp -= expForLevel(lvl), lvl++) {
        }

        // Applies the same levelCap clamp as tryLevelUp, so the preview and the real result agree
        // on capped gains.
        if (ScriptRunner.levelCap != -1 && lvl >= ScriptRunner.levelCap) {
            lvl = (byte) ScriptRunner.levelCap;
        }

        if (lvl > levels[stat]) {
            return lvl - levels[stat];
        } else {
            return 0;
        }
    }

    /**
     * 经验值公式
     */
    public static int expForLevel(int level) {
        // The experience needed to leave a level is a quadratic in (level - 1) from row 0 of
        // levelCurveTable.
        return BattleScreen.levelCurveTable[0][BattleScreen.coefQuadIndex] * (level - 1) * (level - 1)
                + BattleScreen.levelCurveTable[0][BattleScreen.coefLinearIndex] * (level - 1)
                + BattleScreen.levelCurveTable[0][BattleScreen.coefConstIndex]
                + BattleScreen.levelBonusTable[4][level / 10];
    }

    public static int getExp(int stat) {
        return exps[stat];
    }

    public static byte getLevel() {
        return levels[0];
    }

    /**
     * Recomputes stats without refilling HP and MP; current values are only lowered if they exceed
     * the new maximum.
     */
    public static void setLevel(int level) {
        levels[0] = (byte) level;
        computeBaseStats((byte) 0);
        updateStats((byte) 0);
    }

    /**
     * No cap is applied here, and the new maximum HP and MP are refilled through applyStats.
     */
    public static void addLevel(int stat, int amount) {
        levels[stat] += amount;
        computeBaseStats((byte) stat);
        applyStats((byte) stat);
    }

    /**
     * 清空背包
     */
    private static void clearItemSlots() {
        // Every cell becomes -1, which addItem treats as an empty row and compactItemSlots treats
        // as free.
        for (int k = 0; k < 60; k++) {
            for (int j = 0; j < 16; j++) {
                itemSlots[k][j] = -1;
            }
        }
    }

    /**
     * 添加物品
     * @param id 唯一编号
     * @param num 附加数量
     */
    public static int addItem(int id, int num, short[][] dataSlots, int maxSlots) {
        //类型
        byte objectType = (byte) (id / 100);
        //类型索引
        byte objectIndex = (byte) (id % 100);
        // The category is id / 100 and the index is id % 100. Id 205 gives category 2, entry 5. A
        // negative id or a count of zero or less is rejected with -1.
        if ((byte) (id % 100) < 0 || (byte) (id / 100) < 0 || num <= 0) {
            return -1;
        } else {
            // A match on the id stacks onto the existing row, so duplicates never take a second
            // row. Otherwise the first empty row is used, and -1 is returned when neither is found
            // within maxSlots.
            for (int b = 0; b < maxSlots; b++) {
                // Categories 0 to 2 are equipment with bonus columns; higher categories copy their
                // whole data row.
                if (objectType < 3) {
                    //装备
                    if (dataSlots[b][0] == id) {
                        //已获得
                        dataSlots[b][1] = (short) (dataSlots[b][1] + num);
                        return b;
                    } else if (dataSlots[b][0] == -1) {
                        //空槽位
                        dataSlots[b][0] = (short) id;
                        dataSlots[b][1] = (short) num;
                        //复制物品数据
                        dataSlots[b][2] = skillTable[objectType][objectIndex][0];
                        dataSlots[b][3] = skillTable[objectType][objectIndex][1];
                        dataSlots[b][4] = skillTable[objectType][objectIndex][2];
                        dataSlots[b][5] = skillTable[objectType][objectIndex][3];
                        dataSlots[b][6] = skillTable[objectType][objectIndex][4];
                        if (objectType == 3) {
                            return b;
                        }
                        dataSlots[b][7] = skillTable[objectType][objectIndex][5];
                        // Copies only the pairs counted by the ones digit of column 5, moving
                        // columns 6 + 2i and 7 + 2i to 8 + 2i and 9 + 2i.
                        for (int i = 0; i < skillTable[objectType][objectIndex][5] % 10; i++) {
                            dataSlots[b][8 + (i << 1)] = skillTable[objectType][objectIndex][6 + (i << 1)];
                            dataSlots[b][9 + (i << 1)] = skillTable[objectType][objectIndex][7 + (i << 1)];
                        }
                        return b;
                    }
                } else {
                    //消耗品
                    if (dataSlots[b][0] == id) {
                        //已经得到消耗品
                        dataSlots[b][1] = (short) (dataSlots[b][1] + num);
                        return b;
                    } else if (dataSlots[b][0] == -1) {
                        //空槽位，写入背包
                        itemSlots[b][0] = (short) id;
                        //附加消耗品信息
                        itemSlots[b][1] = (short) num;
                        // The whole data row is copied starting at column 2, so it must hold no
                        // more than 14 values.
                        for (int i = 0; i < skillTable[objectType][objectIndex].length; i++) {
                            itemSlots[b][i + 2] = skillTable[objectType][objectIndex][i];
                        }

                        return b;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 卸下 穿上
     */
    public static void equipItem(int stat, int sel) {
        int a = (int) itemSlots[sel][0] / 100;
        short[] temp = new short[16];

        // Only an occupied slot is returned. It is copied into temp so that the bag row can take
        // ownership of that array.
        if (equipment[stat][a][0] != -1) {
            System.arraycopy(equipment[stat][a], 0, temp, 0, temp.length);
            boolean t = true;

            // The flag t makes only the first matching or empty row take the returned piece: a
            // stack of the same id gains one, otherwise a fresh row with a count of 1 is used.
            for (int k = 0; k < 60; k++) {
                if (!t) {
                    continue;
                }
                if (itemSlots[k][0] == temp[0]) {

                    itemSlots[k][1]++;
                    t = false;
                } else if (itemSlots[k][0] == -1) {

                    itemSlots[k] = temp;
                    itemSlots[k][1] = (short) 1;
                    t = false;
                }

            }
        }
        //背包有的

        System.arraycopy(itemSlots[sel], 0, equipment[stat][a], 0, equipment[stat][a].length);
        //背包减少
        if (itemSlots[sel][1] <= 1) {
            clearRow(sel, itemSlots);
        } else {

            itemSlots[sel][1]--;
        }

        // Compaction runs before the stats are recomputed, so any row index kept by the caller may
        // now point to a different item.
        compactItemSlots();
        // 计算属性
        updateStats(stat);
    }

    //清除消耗品
    public static void clearRow(int index, short[][] array) {
        // Fills the whole row with -1, marking it empty for addItem and compactItemSlots.
        for (int z = 0; z < array[index].length; z++) {
            array[index][z] = (short) (-1);
        }

    }

    /**
     * Moves the occupied rows to the front in their old order. The row arrays themselves are
     * moved, not copied; the freed tail gets fresh rows of -1.
     */
    public static void compactItemSlots() {
        short[][] s = new short[60][16];
        int amount = 0;
        for (int k = 0; k < s.length; k++) {
            for (int j = 0; j < s[0].length; j++) {
                s[k][j] = (short) (-1);
            }
        }

        for (int b = 0; b < 60; b++) {
            if (itemSlots[b][0] > -1) {
                s[amount] = itemSlots[b];
                amount++;
            }

        }
        //背包
        itemSlots = s;
    }

    /**
     * The display card index is turned into a bag row by PlayerStats.slotIndexOf before the count
     * is lowered.
     */
    public static void useItemAt(int cardIndex) {


        if (itemSlots[PlayerStats.slotIndexOf(cardIndex)][1] <= 1) {
            clearRow(PlayerStats.slotIndexOf(cardIndex), itemSlots);
        } else {
            itemSlots[PlayerStats.slotIndexOf(cardIndex)][1]--;
        }

        compactItemSlots();
    }

    /**
     * Subtracts num from every matching row among the first rowCount rows, not just the first
     * match. A row that drops to zero or below is cleared.
     */
    public static void consumeItem(int itemId, int num, short[][] array, int rowCount) {
        for (int j = 0; j < rowCount; j++) {
            if (array[j][0] != -1) {
                if (itemId == array[j][0]) {
                    array[j][1] -= num;
                    // Negative values in column 7 are set to 0.
                    if (array[j][7] <= 0) {
                        array[j][7] = 0;
                    }
                    if (array[j][1] <= 0) {
                        clearRow(j, array);
                    }
                }
            }
        }
    }

    /**
     * A gain is always kept. A charge that would leave funds below zero is undone and returns
     * false. For example, with 50 funds, a charge of -80 restores 50 and returns false.
     */
    public static boolean addFunds(int value) {
        funds += value;
        if (value < 0 && funds < 0) {
            funds -= value;
            return false;
        } else {
            return true;
        }
    }


    public static int getFunds() {
        return funds;
    }

    public static void setFunds(int totalFunds) {
        funds = totalFunds;
    }

    /**
     * Reads the battle data file section by section in a fixed order; any change to the file
     * layout must keep this exact sequence. An IOException is swallowed, leaving the tables filled
     * only up to the failure.
     */
    private static void loadBattleData(String name) {

        try {

            DataInputStream dataInputStream = new DataInputStream(BattleManager.class.getResourceAsStream(new StringBuffer().append("/d/")
                    .append(name).append(".hy").toString()));
            //角色属性索引
            rawData = new short[dataInputStream.readByte()];

            for (int k = 0; k < rawData.length; k++) {
                rawData[k] = dataInputStream.readShort();
            }

            skillTable = new short[7][][];
            itemNames = new short[7][][];
            //技能索引
            for (int v = 0; v < 7; v++) {
                int miscLength = dataInputStream.readUnsignedByte();
                itemNames[v] = new short[miscLength][];
                for (int i3 = 0; i3 < miscLength; i3++) {
                    short skillDataLength = dataInputStream.readShort();
                    itemNames[v][i3] = new short[skillDataLength];
                    for (int l3 = 0; l3 < skillDataLength; l3++) {
                        itemNames[v][i3][l3] = dataInputStream.readShort();
                    }
                }
                skillTable[v] = new short[miscLength][];
                for (int i3 = 0; i3 < miscLength; i3++) {
                    int k3 = dataInputStream.readUnsignedByte();
                    skillTable[v][i3] = new short[k3];

                    for (int l3 = 0; l3 < k3; l3++) {
                        skillTable[v][i3][l3] = dataInputStream.readShort();
                        // Column 7 of each data row is never stored as a negative value.
                        if (l3 == 7 && skillTable[v][i3][l3] < 0) {
                            skillTable[v][i3][l3] = (short) 0;
                        }
                    }
                }
            }

            int j3 = dataInputStream.readUnsignedByte();
            //配方
            recipes = new short[j3][];
            // One state row per recipe, initially numbered by its position and not yet learned.
            slotStates = new short[j3][2];
            for (int i1 = 0; i1 < j3; i1++) {
                int j4 = dataInputStream.readUnsignedByte();
                recipes[i1] = new short[j4];

                slotStates[i1][0] = (short) i1;
                for (int k4 = 0; k4 < j4; k4++) {
                    recipes[i1][k4] = dataInputStream.readShort();
                }

            }

            // The species count sizes three tables. Names use short row lengths, item rows use
            // byte row lengths, and angleTable takes two shorts per species.
            j3 = dataInputStream.readUnsignedByte();
            MapData.speciesNames = new short[j3][];
            MapData.itemTable = new short[j3][];
            BattleScreen.angleTable = new short[j3 << 1];

            for (int j1 = 0; j1 < j3; j1++) {
                short rowLength = dataInputStream.readShort();
                MapData.speciesNames[j1] = new short[rowLength];
                for (int k4 = 0; k4 < rowLength; k4++) {
                    MapData.speciesNames[j1][k4] = dataInputStream.readShort();
                }

            }

            for (int k1 = 0; k1 < j3; k1++) {
                byte rowLength = dataInputStream.readByte();
                MapData.itemTable[k1] = new short[rowLength];
                for (int l4 = 0; l4 < rowLength; l4++) {
                    MapData.itemTable[k1][l4] = dataInputStream.readShort();
                }

            }

            for (int l1 = 0; l1 < BattleScreen.angleTable.length; l1++) {
                BattleScreen.angleTable[l1] = dataInputStream.readShort();
            }

            // The last section is skillData, with a byte count and short-length rows.
            skillData = new short[dataInputStream.readByte()][];
            for (int i2 = 0; i2 < skillData.length; i2++) {
                short rowLength = dataInputStream.readShort();
                skillData[i2] = new short[rowLength];
                for (int j5 = 0; j5 < rowLength; j5++) {
                    skillData[i2][j5] = dataInputStream.readShort();
                }

            }

            dataInputStream.close();
            // Each finished load ends with a request to the garbage collector.
            System.gc();

        } catch (IOException _ex) {

        }
    }

    //角色属性加成
    public static void loadBonusData(String name) {
        // 属性数据
        try {
            DataInputStream dataInputStream = new DataInputStream(BattleManager.class.getResourceAsStream(new StringBuffer().append("/d/")
                    .append(name).append(".hy").toString()));

            int rowLength;


            // An unsigned-byte row count is followed by rows, each of which is a short length plus
            // that many shorts.
            bonusData = new short[dataInputStream.readUnsignedByte()][];


            for (int k1 = 0; k1 < bonusData.length; k1++) {

                rowLength = dataInputStream.readShort();
                bonusData[k1] = new short[rowLength];

                for (int i = 0; i < rowLength; i++) {

                    bonusData[k1][i] = dataInputStream.readShort();
                }


            }


            dataInputStream.close();
            System.gc();
        } catch (IOException _ex) {


        }

    }

    /**
     * Drops the three tables, so addItem and updateEquipment cannot run again until loadBattleData
     * has been called.
     */
    public static void unloadTables() {
        skillTable = (short[][][]) null;
        itemNames = (short[][][]) null;
        recipes = (short[][]) null;
    }


    private static int getDamagePercent(int skill) {
        return unitStates[skill][2];
    }


    /**
     * The kind of skill is chosen from its number. Numbers not listed, and skill 8 for the second
     * line, keep the text from the previous call. The cost line is written for every number.
     */
    public static void setSkillLabels(int skill, int spellCost) {
        switch (skill) {



            case 1:
            case 4:
            case 7:
            case 9:
            case 10:
                //单体
                skillLabels[0] = "单体攻击";
                skillLabels[1] = "伤害：" + getDamagePercent(skill) + "%";
                break;

            case 2:
            case 6:
                skillLabels[0] = "群攻技能";
                skillLabels[1] = "伤害：" + getDamagePercent(skill) + "%";
                break;

            case 5:
                skillLabels[0] = "单体回复";
                skillLabels[1] = getDamagePercent(skill) + "%生命";
                break;

            case 8:
                //群攻
                skillLabels[0] = "群攻" + getDamagePercent(skill) + "%伤害";
                break;



            case 0:
                skillLabels[0] = "普通攻击";
                skillLabels[1] = "普通攻击伤害";
                break;
        }
        skillLabels[2] = "耗灵：" + spellCost;
    }

    public static void loadSpriteData(String name) {
        // 图片数据读取

        try {
            short spriteCount;
            DataInputStream dataInputStream = new DataInputStream(BattleManager.class.getResourceAsStream(new StringBuffer().append("/d/")
                    .append(name).append(".hy").toString()));

            spriteFrames = new short[spriteCount = dataInputStream.readShort()][];

            for (int i = 0; i < spriteCount; i++) {

                short miscLength = (short) dataInputStream.readShort();

                spriteFrames[i] = new short[miscLength];
                for (int i3 = 0; i3 < miscLength; i3++) {

                    spriteFrames[i][i3] = dataInputStream.readShort();

                }
            }

            spriteOffsets = new short[spriteCount = dataInputStream.readShort()][];
            for (int j = 0; j < spriteCount; j++) {

                short miscArrayLength = (short) dataInputStream.readShort();
                spriteOffsets[j] = new short[miscArrayLength];
                for (int j3 = 0; j3 < miscArrayLength; j3++) {
                    spriteOffsets[j][j3] = dataInputStream.readShort();
                }

            }

            dataInputStream.close();
            System.gc();
        } catch (IOException _ex) {

        }


    }


    /**
     * Marks every not-yet-joined state with the given id, then sorts so that joined entries come
     * first.
     */
    public static void markSlotUsed(int slotId) {
        for (int j = 0; j < slotStates.length; j++) {
            // Only a slot that has not joined yet is counted, so marking the same id twice adds to
            // PlayerStats.listCount once.
            if (slotStates[j][0] == slotId && slotStates[j][1] == 0) {
                slotStates[j][1] = 1;
                PlayerStats.listCount++;

            }

        }
        //已加入的排在前面
        sortSlotStates();
    }

    /**
     * Performs a stable partition into a scratch array: joined entries come first, then the rest,
     * each group keeping its earlier order. The result is then copied back into the existing rows,
     * so other holders of those rows see the new order.
     */
    private static void sortSlotStates() {
        short[][] indexCorrected = new short[slotStates.length][2];
        int fillIndex = 0;
        for (int w1 = 0; w1 < slotStates.length; w1++) {
            if (slotStates[w1][1] == 1) {
                for (int f1 = 0; f1 < slotStates[w1].length; f1++) {
                    indexCorrected[fillIndex][f1] = slotStates[w1][f1];
                }

                fillIndex++;
            }

        }
        for (int w1 = 0; w1 < slotStates.length; w1++) {
            if (slotStates[w1][1] == 0) {
                for (int f1 = 0; f1 < slotStates[w1].length; f1++) {
                    indexCorrected[fillIndex][f1] = slotStates[w1][f1];
                }
                fillIndex++;
            }

        }
        for (int w1 = 0; w1 < slotStates.length; w1++) {
            System.arraycopy(indexCorrected[w1], 0, slotStates[w1], 0, indexCorrected[w1].length);
        }

    }

    /**
     * Returns the count of the first row holding the id, or 0 when no row does. A second stack of
     * the same id would not be counted.
     */
    public static int getItemCount(int itemId) {

        for (int k = 0; k < 60; k++) {
            if (itemSlots[k][0] == itemId) {
                return itemSlots[k][1];
            }

        }
        return 0;
    }

}
