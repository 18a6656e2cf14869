/*
 * Runs one battle screen in which the player (index 0) and up to five pets from MapData.tileGrid
 * face opposing groups, each a leader with followers. Each frame, update() advances the state
 * machine held in screenState and paint() draws the field, the floating numbers and the HUD. In
 * state -1, processTurn fills the gauges and gives the first full player-side gauge a menu or a
 * target choice; failing that, the first full opposing gauge picks a victim. State 7 then plays
 * the attack, and its hit frame calls addDamageText, calcDamage and the HP writers. Player-side
 * data is shared with BattleManager and MapData, opposing data sits in parallel arrays built by
 * initBattle, and unitSprites holds both sides with the player side first. loadEnemyData or
 * loadScriptedData must fill the static tables before enter(), and releaseResources drops the
 * battle's sprites afterwards.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Several fields are static and shared with BattleManager and MainGameCanvas (unitSprites,
 * actionGauges, actionMode, selectedSkill), so each enter() call rebuilds them for the new battle.
 */
public final class BattleScreen {
   // 命中/暴击特效
   public Actor[] hitEffects = new Actor[15];
   /**
    * Shown together with endButton when a guarding pet steps in inside applyGuard; update hides
    * both once their animations report completion.
    */
   public Actor arrowSprite = null;
   /**
    * Player portrait drawn in HUD slot 0 by drawTopHud, under the tint that shows how empty the
    * player's gauge is.
    */
   private static Image hudImage = null;
   /**
    * Read in pairs by pet type: initTeams copies angleTable[type*2] and angleTable[type*2+1] into
    * portraitPositions, and setupParty passes them to ActorRegistry.createMonster for that pet's
    * effect.
    */
   public static short[] angleTable;
   // 主菜单选中下标
   private static int menuIndex = 0;
   /**
    * Animation played over the player during item use; resolveSkillPhase(false) waits for it to
    * finish before ending the turn.
    */
   public static Actor cursorSprite = null;
   /**
    * Marks the pet whose gauge just filled; updateAnimations makes it follow currentUnit, and
    * drawBattlefield draws it just before the sprite at the same spot so it sits underneath.
    */
   public static Actor selectionCursor = null;
   /**
    * One sprite per pet (enemyCount - 1 of them): animation 0 plays before a pet attack and
    * animation 1 after it, and handlePetAttackEffect tells the two apart by that number.
    */
   public static Actor[] attackEffects = null;

   /**
    * The playerSprite animation number confirmed in the command menu; releaseResources resets it
    * to -1.
    */
   public static byte lastCommand = -1;

   /**
    * Packed item code, table index times 100 plus row, read from BattleManager.skillTable; -1
    * means the player is using a skill rather than an item.
    */
   public static short selectedSkill = -1;

   /**
    * Bottom-bar image; drawBottomBar places it from its own height, so loadImages must run before
    * the first paint.
    */
   private static Image actionBarImage = null;

   /**
    * Step passed to the attacker's tick; the 8192 skill effect sets it to 2 so the attack ends
    * sooner, and every attack end resets it to 1.
    */
   private byte frameStep = 1;

   // 我方与敌人分组标记位
   public static int allyFlag = 65536;
   /**
    * Zero, so pets and followers carry only their 16-bit index, while allyFlag (bit 16) marks the
    * player and the opposing leaders; isAlly tests that bit.
    */
   public static int enemyFlag = 0;

   /**
    * Multiplies experience from every leader in initEnemyUnit and from the scripted reward in
    * setScriptedRewards.
    */
   public static short expMultiplier = 1;

   /**
    * Strip of 9×9 status icons, with icon k at x 9k for status pair k; it reuses
    * ActorRegistry.markerImage when that is already loaded.
    */
   private Image statusIconImage;

   // 当前界面状态
   private int screenState;
   /**
    * Attack kind for the running action: -100 menu, -2/-1 self or item, 0 pet direct hit, 1 single
    * skill, 2 skill on all opposing units, 10 opposing single hit, 12 opposing hit on all
    * player-side units; runActionPhase and calcDamage switch on it.
    */
   public static int actionMode;

   // 当前单位/目标相关索引
   private int currentUnit = -1;
   /**
    * Copy of currentUnit taken when a command or skill is chosen, so a cancel can restore it; for
    * player-side turns it is also the acting unit whose gauge finishTurn resets.
    */
   private int targetUnit = -1;
   /**
    * Opposing index being aimed at, or 100 for all of them; during an opposing turn
    * tickEnemyGauges stores the attacker here instead, and currentUnit then holds the player-side
    * victim.
    */
   private int selectedTarget = -1;
   /**
    * Copy of selectedTarget used for cancels; during opposing turns it names the attacker that
    * resolveEnemyAttack and runActionPhase return to its formation spot.
    */
   private int sourceUnit = -1;

   /**
    * Runs 0 to 15 and wraps; drawTargetMarkers uses blinkTick>>3<<2, which gives 0 for ticks 0–7
    * and 4 for ticks 8–15, so markers bob by four pixels.
    */
   private int blinkTick = 0;

   // 技能与滚动显示参数
   private byte maxSkillCount = (byte) BattleManager.phaseTable[0].length;
   /**
    * Number of rows at the top of the sorted skill list that are usable; rows at or past it are
    * drawn as locked and refuse confirmation.
    */
   private byte learnedSkillCount;
   /**
    * First of the three visible skill-menu rows.
    */
   private byte scrollTop;
   /**
    * Highlighted skill row; an absolute index into BattleManager.phaseTable for the acting unit.
    */
   private byte selectedSkillRow;

   /**
    * When it holds a member index in state 5, the turn ends and previewLevelUps runs for that
    * member; -1 sends the menu back to state 1.
    */
   public static int pendingItemIndex = -1;

   // 技能 id（-1 表示无）
   public int selectedSkillId = -1;

   // 菜单按钮文字索引
   private short[] menuIconIds = {116, 91};

   /**
    * Set on entering the result state 11 and cleared by enter().
    */
   public boolean battleEnded = false;

   /**
    * Skill id queued for announcement after a level-up line on the result screen; -1 means none.
    */
   private byte pendingEvent = -1;

   /**
    * Level-ups still to show for the current experience entry; it is loaded from rewardTimer and
    * counts down one per confirm.
    */
   private byte pendingCount = -1;

   /**
    * Makes handleRetreat send its request only once per defeat; state 12 and restoreAfterBattle
    * clear it.
    */
   public static boolean retreatRequested = false;

   /**
    * Used as a counter by countLearnedSkills and reset by sortSkillsByLearned.
    */
   private byte skillPageIndex = 0;

   /**
    * MP price of the highlighted skill (percent of max MP from unitStates column 1), or of an item
    * once showActionEffect recomputes it.
    */
   private int spellCost = 0;

   /**
    * Stays true once checkSpecialEnd has found its condition; handleRetreat clears it when it
    * leaves the battle.
    */
   public boolean confirmPending = false;

   /**
    * Incremented every update and reset at multiples of 3, so it cycles 1, 2, 0; work keyed to 1
    * runs on every third frame.
    */
   private int animPhase = 0;

   /**
    * Base level for opposing leaders in random battles; initEnemyUnit rolls it or one below.
    */
   public static byte encounterLevel;
   /**
    * World coordinates of the screen centre (120, 160) at battle start; all formation offsets are
    * added to them.
    */
   private int originX;
   private int originY;

   /**
    * Number of opposing units, leaders and followers alike; it sizes unitIds, unitStats,
    * unitTimers and the other opposing arrays, whose sprites sit at unitSprites[enemyCount + i].
    */
   public int allyCount;
   /**
    * Player-side count: the player plus at most five pets, so never above 6, which matches
    * unitChargeTicks' size.
    */
   public int enemyCount;

   // 背景图
   private Image backgroundImage;

   /**
    * Per opposing unit: allyFlag plus table index for a leader, or the bare index for a follower
    * (its MapData type and variant packed together).
    */
   private int[] unitIds;

   /**
    * Per player-side unit: allyFlag for the player at index 0, and the packed MapData type and
    * variant for each pet.
    */
   public int[] unitFlags;
   /**
    * Opposing unit levels; entry 0 also sets the money factor in random battles.
    */
   private byte[] unitLevels;
   /**
    * Amount added each gauge tick to an opposing unit's timers.
    */
   private int[] unitSpeeds;
   /**
    * Four ints per opposing unit, as in actionGauges: action value, action max, guard value, guard
    * max; -1 marks a gauge the unit does not have.
    */
   private int[] unitTimers;
   /**
    * Per player-side unit, the amount added to its gauge each tick: the player's speed stat from
    * BattleManager.maxStats or a pet's speed column.
    */
   public int[] unitCharge;
   /**
    * Four ints per player-side unit: action value, action max, guard value, guard max, with -1 for
    * a gauge that is off; the player's action max is 4800.
    */
   public static int[] actionGauges;
   /**
    * Player MP each pet needs before its gauge fills; tickAllyGauges deducts it from the player
    * every ten charging ticks.
    */
   public int[] unitMpCosts;
   /**
    * Per pet, charging ticks since the last MP deduction.
    */
   public int[] unitChargeTicks;
   /**
    * Filled by initPetGauge's cost argument for followers (always 0) and set to 0 for leaders.
    */
   private int[] unitStatus;
   /**
    * Sprite heights of opposing units from stat column 8; they raise HP bars, icons and numbers
    * above the head.
    */
   private byte[] unitHeights;

   /**
    * Both sides in one array: indices 0 to enemyCount-1 for the player and pets, then enemyCount +
    * i for opposing unit i.
    */
   public static Actor[] unitSprites;

   // 绘制顺序数组
   private byte[] turnOrder;

   /**
    * Next of the fifteen effect slots to write; addDamageText and addAmountText advance it and
    * wrap to 0 after 14.
    */
   private byte effectSlot = 0;

   /**
    * Per effect slot, whether the hit in that slot was a critical.
    */
   private boolean[] critFlags = new boolean[15];

   /**
    * Per effect slot sprite shown at the hit point when addDamageText gets isAbsoluteTargeting.
    */
   private Actor[] damageNumbers = new Actor[15];

   /**
    * Per effect slot: frames left, value, screen x, screen y; value -1 or 0 shows nothing and -2
    * shows a 0 label.
    */
   private int[][] damageTextData = new int[15][4];
   /**
    * Per effect slot, set when the attack stat was zero or less; drawBattlefield then skips that
    * slot's text.
    */
   private boolean[] missFlags = new boolean[15];

   /**
    * Per player-side unit, six (value, timer) status pairs; pair 0 drains HP, pair 1 freezes the
    * player's gauge, and pair 2 drains a pet's HP.
    */
   private int[][] comboHits;

   /**
    * Per opposing unit, the same six (value, timer) pairs as comboHits, driven by tickEnemyGauges.
    */
   private int[][] statusTimers;

   /**
    * Effect ids for menuButtons[0] (the player's skill effect) and menuButtons[enemyCount] (the
    * item effect).
    */
   private short[] menuOrderIds = {509, 520, 520};

   /**
    * Two shorts per pet, taken from angleTable by pet type and used to create that pet's effect
    * Monster.
    */
   private short[] portraitPositions;

   /**
    * Index 0 is the player's skill effect, 1 to enemyCount-1 the pets' effects, enemyCount the
    * item effect, and the last entry a copy of it used by startFinalStrike.
    */
   public Monster[] menuButtons = null;
   /**
    * Shown with arrowSprite beside the player when a pet guards.
    */
   public Monster endButton = null;

   /**
    * Its animation number doubles as the highlighted command in state 1; handleCommandMenu moves
    * between frames and confirms the one showing.
    */
   private Actor playerSprite = null;
   /**
    * Drawn under playerSprite in state 1; its frame is 1 when MainGameCanvas.hintEnabled, else 0.
    */
   private Actor pointerSprite = null;

   private String[] unitNames;

   /**
    * Per opposing unit stat row. Leaders use 0 attack, 1 defense, 2 HP, 4 dodge, 6 crit, 8 height
    * and 10 follower count; followers use MapData's column constants.
    */
   private int[][] unitStats;

   /**
    * HP each opposing unit started with; HP bars divide by it.
    */
   private int[] unitMaxHp;

   /**
    * Entries in rewardList; the result walk stops after the last one.
    */
   private byte resultCount;
   /**
    * Result entry being shown; -1 before the first confirm, so the victory banner comes first.
    */
   private byte resultIndex;

   /**
    * Holds the experience total so previewLevelUps can copy it back into rewardList.
    */
   private int[] rewardBuffer = new int[1];

   /**
    * Level reached while walking the result screen; it starts at the current level and rises by
    * one per level-up shown.
    */
   private byte rewardStep;
   /**
    * Index 0 is experience, 1 money, and later indexes are item ids from drops or scripted
    * rewards.
    */
   private int[] rewardList;
   /**
    * Levels gained, as returned by previewLevelGain; the result screen shows one level-up per count.
    */
   private byte rewardTimer;

   /**
    * Percent chance that each leader in a random battle adds a drop; the roll succeeds when it is
    * at or below this value.
    */
   private byte dropChance = 0;

   /**
    * Rows per opposing unit type for random battles: column 5 speed, 7 gauge max, 9 sprite scene,
    * 10 follower count, 11 on follower ids.
    */
   private static short[][] unitData;
   /**
    * Column count of unitData, which is also the length of each leader's unitStats row.
    */
   private static short unitDataColumns;

   // 兵种显示名
   private static final String[] nameTable = {"元兵", "元兵", "元兵", "海沙派", "海沙派", "海沙派", "元兵", "元兵", "元兵", "元兵", "元兵", "元兵", "元兵", "元兵", "元兵", "元兵", "元兵", "元兵"};

   /**
    * One row per ten-level band, indexed by (level - 1) / 10; a drop takes a random column from
    * it.
    */
   private static short[][] dropTable;
   private static short dropColumns;
   /**
    * Names for scripted units, one per unitTable row.
    */
   private static String[] unitNameTable;
   /**
    * Scripted unit rows: column 9 sprite, 10 follower count, 11 level, 15 experience, 16 money,
    * 17–19 items, 20 on follower ids.
    */
   private static short[][] unitTable;
   private static int unitTableColumns;

   private static int unitNameCount;
   /**
    * initFormation does not read it; checkSpecialEnd only reports an end when it is 1.
    */
   public static byte battleMode = 0;
   /**
    * Leader rows in unitTable for a scripted battle, one per group up to partySize.
    */
   public static byte[] partyIds = new byte[2];
   public static byte[] enemyIds;

   /**
    * Number of opposing groups in a scripted battle; formationOffsets must have a row for it, so 1
    * to 3.
    */
   public static byte partySize = -1;

   /**
    * Formation offset of each player-side unit from the origin.
    */
   private int[][] enemyPositions;
   /**
    * Formation offset of each opposing unit from the origin; units return here after attacking.
    */
   private int[][] unitPositions;
   /**
    * Orbit angle in degrees of each player-side unit around the player; updateAnimations adds 30
    * every third frame.
    */
   public static short[] enemyAngles;

   /**
    * Group leader offsets indexed by group count minus one, then by group. The x value is negated,
    * so with two groups the leaders stand at (-60, 0) and (-60, 60) from the centre.
    */
   private final byte[][][] formationOffsets = {{{60, 30}}, {{60, 0}, {60, 60}}, {{60, -10}, {60, 70}, {60, 30}}};
   /**
    * Units per opposing group, leader included; it chooses the groupPositions layout.
    */
   private byte[] formationSizes;

   /**
    * MapData.tileGrid row of each pet; pet i (sprite index i) uses unitTypeIds[i - 1].
    */
   public short[] unitTypeIds;

   // 数值曲线表的列索引
   public static byte coefQuadIndex = 0;
   /**
    * Column indexes into the growth and curve tables: quadratic, linear and constant coefficients,
    * plus the divisor, for a curve in (level - 1).
    */
   public static byte coefLinearIndex = 1;
   public static byte coefConstIndex = 2;
   public static byte divisorIndex = 3;

   /**
    * Filled by loadEnemyData; this class does not read it.
    */
   public static short[][] baseStatTable;
   /**
    * Curve used for opposing leader HP (scaledHp).
    */
   public static short[][] bonusStatTable;
   /**
    * Curve used for opposing leader attack (scaledAttack).
    */
   public static short[][] hpGrowthTable;
   /**
    * Curve used for opposing leader defense (scaledDefense).
    */
   public static short[][] attackGrowthTable;
   /**
    * Row 1 gives the base experience curve for a leader's level.
    */
   public static short[][] levelCurveTable;
   /**
    * Per-decade bonuses, indexed by (level - 1) / 10: row 5 attack, 6 defense, 7 HP, 8 experience.
    */
   public static int[][] levelBonusTable;

   /**
    * HUD left edge, centred in initBattle from the slot count and slot width.
    */
   private static int menuLeftX = 0;
   private static int menuTopY = 0;

   /**
    * Pet index that is absorbing the current opposing hit, or -1. While it is set, the damage
    * formulas skip their floor of 1, and resolveEnemyAttack skips that pet in mode 12.
    */
   private static int guardTarget = -1;

   /**
    * Set by the 2048 skill effect. It is cleared when it replays an attack (state 10), after a
    * player-side attack animation ends, and by applyDamage when the target's HP reaches zero.
    */
   private static boolean deathPending = false;

   /**
    * Shared UI sprite sheet, loaded once and kept across battles.
    */
   private static Image uiImage = null;

   /**
    * Size of one corner piece; drawSlotCorners offsets by it, so the four pieces cover 22×22.
    */
   private static int iconOffset = 11;

   /**
    * Three line colours for the HP bar, then three for the MP bar; drawStatusBars reads
    * barColors[i * 3] to [i * 3 + 2].
    */
   private static int[] barColors = {15095595, 14627607, 11935238, 2323965, 148476, 5522175};

   /**
    * Counts 0 to 8 while MP is under a quarter; the MP fill shows only while it is below 4, which
    * makes it blink.
    */
   private static int barFlashTick = 0;

   /**
    * While set, state 13 alternates two full-screen fills until flashFrame passes 8.
    */
   private boolean flashActive = false;
   private int flashFrame = 0;

   // 横向闪光条：[剩余帧, y]
   private short[][] scrollTexts = new short[10][2];

   /**
    * Next scrollTexts entry to write; it wraps after 10.
    */
   private int scrollIndex = 0;

   /**
    * Height and lifetime in frames of a new flash band: 6, 5, 4, 3, 2, 1.
    */
   private short scrollDuration = 6;

   // 进场入口：重置状态并调用 initBattle
   public final void enter() {
      // Cleared so the result flow of the previous battle does not carry over.
      this.battleEnded = false;
      MainGameCanvas.hintEnabled = true;
      UiPainter.toastVisible = false;
      // initBattle needs the static tables from loadEnemyData or loadScriptedData, and it builds
      // the sprites that update and paint use.
      this.initBattle();
      // State -1 clears selectedSkillId, and the next update starts filling gauges.
      this.setScreenState(-1);
      this.selectedTarget = 0;
      this.currentUnit = 0;
   }


   /**
    * Layers are drawn in order: background, units and effects, the overlay for the current state,
    * the HUD, the marker over the acting unit, and the bottom HP/MP bar.
    */
   public final void paint(Graphics g) {
      UiPainter.fillScreen(g, 4469075);
      g.drawImage(this.backgroundImage, 0, 0, 0);
      this.drawBattlefield(g);
      // Only menu and selection states add an overlay; the animation state 7 adds nothing here.
      switch (this.screenState) {
         case -2:
            this.drawMainMenu(g);
            break;
         case 0:
            this.drawTargetMarkers(g, true, false);
            break;

         case 1:
            this.pointerSprite.draw(g);
            this.playerSprite.draw(g);
            break;
         case 2:
            this.drawTargetMarkers(g, false, true);
            break;
         case 3:
            this.drawSkillMenu(g, this.currentUnit);
            break;
         case 11:
            this.drawVictory(g);
            break;

         case 13:
            // Alternates the two fills on even and odd frames, so one burst lasts nine paints
            // (flashFrame 0 to 8).
            if (this.flashActive) {
               if (this.flashFrame % 2 == 0) {
                  UiPainter.fillScreen(g, 11272192);
               } else {
                  UiPainter.fillScreen(g, 16777215);
               }
               this.flashFrame++;
               if (this.flashFrame > 8) {
                  this.flashActive = false;
               }
            }
            break;
         default:
            break;
      }


      this.drawTopHud(g);
      // While a menu or target choice is open, an arrow marks the acting unit's HUD slot.
      if (this.screenState == 2 || this.screenState == -2 || this.screenState == 3 || this.screenState == 1) {


         // Pets use the slot x from drawTopHud (menuLeftX + (cellSize + 7)(i - 1) + 12) plus 9;
         // the player's portrait sits left of menuLeftX.
         if (!isAlly(this.unitFlags[this.currentUnit])) {

            UiPainter.drawRegion(g, uiImage, 44, 35, 7, 14, 17, (menuLeftX + (MapData.cellSize + 7) * (this.currentUnit - 1)) + 21, 20 + menuTopY);

         } else {

            UiPainter.drawRegion(g, uiImage, 44, 35, 7, 14, 17, menuLeftX - 34, 20 + menuTopY);

         }
      }
      drawBottomBar(g);
   }


   /**
    * A two-entry pet menu: a five-layer panel with one button per menuIconIds entry, 32 px apart,
    * highlighted at menuIndex; labels come from ActorRegistry.shortTable.
    */
   private void drawMainMenu(Graphics g) {
      UiPainter.resetClip(g);
      fillLayeredRect(g, 80, 115, 7105645, 936568, 80, 90, 5);
      for (int i = 0; i < this.menuIconIds.length; i++) {
         fillLayeredRect(g, 100, 115 + i * 32 + 19, (menuIndex == i) ? 1733002 : 7105645, (menuIndex == i) ? 12188412 : 1733002, 40, 20, 3);
         UiPainter.drawText(g, ActorRegistry.shortTable[this.menuIconIds[i]], 120, 144 + i * 32, (menuIndex == i) ? 9265 : 14212532, 3);
      }
   }


   public final void update() {
      // While a toast is up, the whole battle, animations included, waits.
      if (UiPainter.toastVisible) {
         return;
      }
      this.blinkTick++;

      // tick(1) reporting completion hides the guard indicators that applyGuard showed.
      if (this.endButton.tick(1)) {
         this.endButton.setVisible(false);
      }
      if (this.arrowSprite.tick(1)) {
         this.arrowSprite.setVisible(false);
      }
      if (this.blinkTick > 15) {
         this.blinkTick = 0;
      }
      // Produces 1, 2, 0, 1, … so animPhase == 1 on every third frame, which drives the pet orbit
      // and a re-sort here.
      this.animPhase++;
      if (this.animPhase % 3 == 0) {
         this.animPhase = 0;
      }

      // Runs in every state, so pets keep orbiting and turnOrder is re-sorted even during menus.
      updateAnimations();
      switch (this.screenState) {
         case -2:
            handleMainMenuInput();
            return;
         case -1:
            // Gauges advance only in state -1, so they stand still during menus and attack
            // animations.
            processTurn();
            if (this.animPhase == 1) {
               sortTurnOrder(-1);
               return;
            }
            return;
         case 0:
            handleTargetSelect();
            return;
         case 1:
            handleCommandMenu();
            return;
         case 2:
            handleActionMenu();
            return;
         case 3:
            handleSkillMenuInput();
            return;
         case 5:
            // pendingItemIndex holds the member whose stats changed; the turn ends first, then the
            // level-up preview is redone for that member.
            if (pendingItemIndex != -1) {
               finishTurn(this.targetUnit, true);
               previewLevelUps(pendingItemIndex, true);
               pendingItemIndex = -1;
            } else {
               setScreenState(1);
            }
            return;
         case 6:
            // Returns to the command menu on the next frame.
            setScreenState(1);
            return;
         case 7:
            runActionPhase();
            return;
         case 10:
            // Escape is refused while scriptedBattle is set. Otherwise a roll above 50 escapes, and a
            // failed roll still ends the player's turn.
            if (MainGameCanvas.scriptedBattle) {
               UiPainter.showToast("无法逃跑", 14732264);
               setScreenState(0);
               return;
            }
            int roll;
            // A failed escape spends the turn through finishTurn, which resets the player's full
            // gauge.
            if ((roll = Bytes.randomRange(0, 100)) > 50) {
               UiPainter.showToast("成功逃跑", 14732264);
               MainGameCanvas.setScreen(14);
               return;
            }
            UiPainter.showToast("逃跑失败", 14732264);
            finishTurn(this.targetUnit, true);
            return;
         case 11:
            handleResultScreen();
            return;
         case 12:
            handleRetreat();
            return;
         case 13:
            handleVictoryPopup();
            return;
         case 14:
            handlePetAttackEffect();
            return;
         default:
            break;
      }
   }

   private void handleMainMenuInput() {
      // Both of the first two key checks toggle menuIndex between 0 and 1, since the menu has two
      // entries.
      if (MainGameCanvas.wasPressed(33024)) {
         menuIndex = menuIndex++ % 2 == 0 ? 1 : 0;
      } else if (MainGameCanvas.wasPressed(16388)) {
         menuIndex = menuIndex++ % 2 == 0 ? 1 : 0;
      } else if (MainGameCanvas.wasPressed(196640)) {
         switch (menuIndex) {
            case 0:
               // Option 0: the action gauge is set to its max and the pet attacks now; slot 3 aims
               // at one target (mode 1), slot 5 at all opposing units (mode 2, selectedTarget
               // 100).
               actionGauges[(currentUnit << 2)] = actionGauges[(currentUnit << 2) + 1];
               switch (MapData.tileGrid[unitTypeIds[currentUnit - 1]][MapData.skillSlot]) {
                  case 3:
                     actionMode = 1;
                     break;
                  case 5:
                     actionMode = 2;
                     selectedTarget = 100;
                     break;
                  default:
                     break;
               }
               setScreenState(2);
               break;
            case 1:
               // Option 1: the guard gauge is filled and the action gauge turned off (-1). The pet
               // becomes a guard candidate in applyGuard and takes no turns until
               // resetUnitCooldown gives slot 3/5 pets their action gauge back at 0.
               actionGauges[(currentUnit << 2) + 2] = actionGauges[(currentUnit << 2) + 3];
               actionGauges[(currentUnit << 2)] = -1;
               setScreenState(-1);
               selectionCursor.setVisible(false);
               break;
            default:
               break;
         }
      } else {
         MainGameCanvas.wasPressed(262144);
      }
   }


   /**
    * y includes the frames-left count, which drawBattlefield lowers each frame, so a number rises
    * one pixel per frame: [20, 37, 100, 150] draws at y 130, then 129.
    */
   private void drawUnitInfo(Graphics g, int id) {
      if (this.damageTextData[id][1] == -1) {
         return;
      }
      if (this.damageTextData[id][1] == 0) {
         return;
      }
      // -2 is the marker from addAmountText for a zero or negative amount; it is drawn as the
      // number 0.
      if (this.damageTextData[id][1] == -2) {
         drawLabel(g, 0, this.damageTextData[id][2], this.damageTextData[id][3] - 20 - 20 + this.damageTextData[id][0], 17);
         return;
      }
      // Other negative values draw a minus sign 35 px to the left, then the magnitude.
      if (this.damageTextData[id][1] < 0) {
         UiPainter.drawRegion(g, ActorRegistry.digitImages[1], 130, 0, 13, 18, 0, this.damageTextData[id][2] - 35, this.damageTextData[id][3] - 20 - 20 + this.damageTextData[id][0]);
      }
      int v = Math.abs(this.damageTextData[id][1]);
      drawLabel(g, v, this.damageTextData[id][2], this.damageTextData[id][3] - 20 - 20 + this.damageTextData[id][0], 17);
   }


   private void drawBattlefield(Graphics g) {
      // turnOrder is kept sorted by posY, so lower units are drawn later and overlap higher ones.
      for (int i = 0; i < this.enemyCount + this.allyCount; i++) {
         try {
            // The cursor is drawn first so it sits under the unit it marks.
            if (unitSprites[this.turnOrder[i]].posX == selectionCursor.posX &&
                    unitSprites[this.turnOrder[i]].posY == selectionCursor.posY) {
               selectionCursor.draw(g);
            }

            unitSprites[this.turnOrder[i]].draw(g);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      for (int m = 0; m < attackEffects.length; m++) {
         attackEffects[m].draw(g);
      }
      for (int n = 0; n < this.menuButtons.length; n++) {
         this.menuButtons[n].draw(g);
      }
      if (this.screenState == 2) {
         drawEnemyHpBars(g);
      }


      this.endButton.draw(g);
      this.arrowSprite.draw(g);
      // All fifteen slots run each frame: damageNumbers sprites hide once tick reports completion,
      // and texts count their frames down.
      for (int a = 0; a < 15; a++) {
         if (this.damageNumbers[a].tick(1)) {
            this.damageNumbers[a].setVisible(false);
         }
         // Missed hits get no text. The crit or dodge sprite in the same slot hides in the last 10
         // frames, so a 20-frame number keeps it for the first half.
         if (this.damageTextData[a][0] > 0 && !this.missFlags[a]) {
            drawUnitInfo(g, a);
            this.hitEffects[a].draw(g);
            this.damageTextData[a][0]--;
            if (this.damageTextData[a][0] <= 10) {
               this.hitEffects[a].setVisible(false);
            }
         }
         this.damageNumbers[a].draw(g);
      }
      // Player-side status icons stay hidden during state 7 so they do not overlap moving
      // attackers.
      for (int j = 0; j < this.enemyCount; j++) {
         if (this.screenState != 7) {
            drawUnitStatus(g, j);
         }
      }
      // Each band shrinks by one pixel of height per frame until it reaches zero.
      for (int k = 0; k < this.scrollTexts.length; k++) {
         if (this.scrollTexts[k][0] > 0) {
            drawFlashBand(g, this.scrollTexts[k][1], this.scrollTexts[k][0]);
            this.scrollTexts[k][0]--;
         }
      }
      // Drawn last so the item animation sits above everything on the field.
      cursorSprite.draw(g);
   }

   /**
    * For each position i, every later entry with a smaller posY is swapped in, so position i ends
    * with the lowest remaining y and the order is ascending.
    */
   private void sortTurnOrder(int keep) {
      int idx = 0;
      byte temp = 0;

      // 冒泡排序：按 Y 升序
      for (int i = 0; i < this.enemyCount + this.allyCount - 1; i++) {
         for (int j = i + 1; j < this.enemyCount + this.allyCount; j++) {
            if (unitSprites[this.turnOrder[j]].posY < unitSprites[this.turnOrder[i]].posY) {
               idx = i;
               temp = this.turnOrder[i];
               this.turnOrder[i] = this.turnOrder[j];
               this.turnOrder[j] = temp;
            } else {
               idx = j;
               temp = this.turnOrder[j];
            }
         }
      }

      // Every call in this class passes -1, so only the sort runs.
      if (keep != -1) {
         for (int k = 0; k < this.enemyCount + this.allyCount; k++) {
            if (keep == this.turnOrder[k] && keep != temp) {
               this.turnOrder[k] = temp;
               this.turnOrder[idx] = (byte) keep;
            }
         }
      }
   }


   /**
    * Runs on an attack's hit frame: it picks the reacting sprites and the text anchor, gets the
    * value from calcDamage (or the target's HP for a finisher), and fills the current effect slot.
    */
   private void addDamageText(int attackerIndex, int targetId, boolean isEnemyAttacker, boolean isAbsoluteTargeting, boolean spawnNumber, boolean finisher) {
      // 在战场上添加伤害数字等浮动文字效果
      int x;
      int y;

      // 播放受击动画
      if (!isEnemyAttacker) {
         // isEnemyAttacker false is the opposing side hitting the player side: attackerIndex is
         // the player-side victim, or every player-side unit when currentUnit is 100, and a flash
         // band goes across the player's row.
         addFlashBand(0, false);
         if (this.currentUnit == 100) {
            for (int i = 0; i < this.enemyCount; i++) {
               if ((actionMode != -2 || actionMode != -1) && !unitSprites[i].inactive && isAlly(this.unitFlags[i])) {
                  unitSprites[i].setAnimation((byte) 2);
                  unitSprites[i].flashTimer = 1;
               }
            }
            x = unitSprites[attackerIndex].posX - 5;
            y = unitSprites[attackerIndex].posY;
         } else {
            if ((actionMode != -2 || actionMode != -1) && !unitSprites[attackerIndex].inactive && isAlly(this.unitFlags[attackerIndex])) {
               unitSprites[attackerIndex].setAnimation((byte) 2);
               unitSprites[attackerIndex].flashTimer = 1;
            }
            x = unitSprites[attackerIndex].posX - 5;
            y = unitSprites[attackerIndex].posY + 20;
         }
      } else {
         // The player side is attacking opposing unit targetId, or all of them when selectedTarget
         // is 100; a flash band is added only when the attacker is the player at index 0.
         if (attackerIndex == 0) {
            addFlashBand(attackerIndex, false);
         }
         if (this.selectedTarget == 100) {
            for (int i = 0; i < this.allyCount; i++) {
               if (!unitSprites[this.enemyCount + i].inactive) {
                  unitSprites[this.enemyCount + i].setAnimation((byte) 2);
                  unitSprites[this.enemyCount + i].flashTimer = 1;
               }
            }
         } else if (!unitSprites[this.enemyCount + targetId].inactive) {
            unitSprites[this.enemyCount + targetId].setAnimation((byte) 2);
            unitSprites[this.enemyCount + targetId].flashTimer = 1;
         }
         x = unitSprites[this.enemyCount + targetId].posX + 20;
         y = unitSprites[this.enemyCount + targetId].posY - 20;
      }

      // Finisher (from handleVictoryPopup): the number shown is the target's remaining column-2
      // HP, which is then set to 0 and the sprite hidden; the text lasts 10 frames instead of 20.
      if (finisher) {

         this.damageTextData[this.effectSlot][0] = 10;
         this.damageTextData[this.effectSlot][1] = this.unitStats[targetId][2];
         this.damageTextData[this.effectSlot][2] = x - Camera.getCameraX() - 20;
         this.damageTextData[this.effectSlot][3] = y - Camera.getCameraY() - this.unitHeights[targetId] + 10;
         if (this.unitStats[targetId][2] > 0) {

            this.unitStats[targetId][2] = 0;
            unitSprites[this.enemyCount + targetId].setVisible(false);
         }
      } else {
         // calcDamage runs before effectSlot advances, so its crit and miss flags and its hit
         // sprite land in this same slot.
         int dmg = calcDamage(attackerIndex, targetId, spawnNumber);
         this.damageTextData[this.effectSlot][0] = 20;
         this.damageTextData[this.effectSlot][1] = dmg;
         if (!isEnemyAttacker) {

            // Screen coordinates are stored (camera subtracted), so the text does not follow
            // camera moves.
            this.damageTextData[this.effectSlot][2] = x - Camera.getCameraX() + 10;
            this.damageTextData[this.effectSlot][3] = y - Camera.getCameraY();
         } else {

            this.damageTextData[this.effectSlot][2] = x - Camera.getCameraX() - 20;
            this.damageTextData[this.effectSlot][3] = y - Camera.getCameraY() - this.unitHeights[targetId] + 10;
         }
      }

      // Only callers that pass true get the damageNumbers sprite; the finisher passes false.
      if (isAbsoluteTargeting) {
         if (!isEnemyAttacker) {

            this.damageNumbers[this.effectSlot].setPosition(x + 5, y - 10, (byte) 0);
            this.damageNumbers[this.effectSlot].setVisible(true);
         } else {

            this.damageNumbers[this.effectSlot].setPosition(x + 3, y - 5, (byte) 0);
            this.damageNumbers[this.effectSlot].setVisible(true);
         }
      }

      // 循环使用特效槽
      this.effectSlot++;
      // With fifteen slots, a text is only overwritten after fifteen newer ones.
      if (this.effectSlot >= 15) {
         this.effectSlot = 0;
      }
   }

   /**
    * Drawn only during target selection. Leaders get a 30 px HP bar (HP 45 of 90 gives 15 px), and
    * leaders and followers get up to three status icons, each showing its timer, 16 px apart.
    */
   private void drawEnemyHpBars(Graphics g) {
      for (int i = 0; i < this.allyCount; i++) {
         if (isAlly(this.unitIds[i])) {
            if (this.unitStats[i][2] > 0) {
               UiPainter.drawPanel(g, unitSprites[this.enemyCount + i].posX - Camera.getCameraX() - 16, unitSprites[this.enemyCount + i].posY - Camera.getCameraY() - this.unitHeights[i] - 10, 5, Strings.gaugeColors[0],
                       Strings.gaugeColors[1], 30 * this.unitStats[i][2] / this.unitMaxHp[i], 30);
               int shown = 0;
               for (int k = 0; k < 3; k++) {
                  if (this.statusTimers[i][(k << 1) + 1] > 0) {
                     UiPainter.drawRegion(g, this.statusIconImage, 9 * k, 0, 9, 9, 0, unitSprites[this.enemyCount + i].posX - Camera.getCameraX() - 7 + shown * 16,
                             unitSprites[this.enemyCount + i].posY - Camera.getCameraY() - this.unitHeights[i] - 20);
                     UiPainter.drawNumber(g, this.statusTimers[i][(k << 1) + 1], unitSprites[this.enemyCount + i].posX - Camera.getCameraX() - 7 + shown * 16 + 7,
                             unitSprites[this.enemyCount + i].posY - Camera.getCameraY() - this.unitHeights[i] - 20 + 3, 2, 0);
                     shown++;
                  }
               }
            }
         } else if (this.unitStats[i][MapData.hpColumn] > 0) {
            int shown = 0;
            for (int k = 0; k < 3; k++) {
               if (this.statusTimers[i][k << 1] > 0) {
                  UiPainter.drawRegion(g, this.statusIconImage, 9 * k, 0, 9, 9, 0, unitSprites[this.enemyCount + i].posX - Camera.getCameraX() - 7 + shown * 16,
                          unitSprites[this.enemyCount + i].posY - Camera.getCameraY() - this.unitHeights[i] - 5);
                  UiPainter.drawNumber(g, this.statusTimers[i][(k << 1) + 1], unitSprites[this.enemyCount + i].posX - Camera.getCameraX() - 7 + shown * 16 + 7,
                          unitSprites[this.enemyCount + i].posY - Camera.getCameraY() - this.unitHeights[i] - 5 + 3, 2, 0);
                  shown++;
               }
            }
         }
      }
   }

   /**
    * The x offset (blinkTick>>3<<2) shifts each marker by 0 or 4 px every eight ticks; opposing
    * markers point from the right, player-side ones use transform 8192 and sit on the left.
    */
   private void drawTargetMarkers(Graphics g, boolean showAllies, boolean showEnemies) {
      UiPainter.resetClip(g);
      if (showEnemies) {
         // A real index marks one unit; 100 (all targets) marks every living opposing unit.
         if (this.selectedTarget < this.allyCount) {
            UiPainter.drawRegion(g, ActorRegistry.markerImage, 0, 0, 14, 11, 0, 120 + this.unitPositions[this.selectedTarget][0] - (this.blinkTick >> 3 << 2) + 30, 160 + this.unitPositions[this.selectedTarget][1] - 35);
         } else {
            for (int i = 0; i < this.allyCount; i++) {
               if (isAlly(this.unitIds[i]) && this.unitStats[i][2] > 0) {
                  UiPainter.drawRegion(g, ActorRegistry.markerImage, 0, 0, 14, 11, 0, 120 + this.unitPositions[i][0] - (this.blinkTick >> 3 << 2) + 30,
                          160 + this.unitPositions[i][1] - 35);
               } else if (!isAlly(this.unitIds[i]) && this.unitStats[i][MapData.hpColumn] > 0) {
                  UiPainter.drawRegion(g, ActorRegistry.markerImage, 0, 0, 14, 11, 0, 120 + this.unitPositions[i][0] - (this.blinkTick >> 3 << 2) + 30,
                          160 + this.unitPositions[i][1] - 35);
               }
            }
         }
      }
      if (showAllies) {
         // currentUnit 100 (a hit on all player-side units) marks every living player and pet.
         if (this.currentUnit < this.enemyCount) {
            UiPainter.drawRegion(g, ActorRegistry.markerImage, 0, 0, 14, 11, 8192, 120 + this.enemyPositions[this.currentUnit][0] - (this.blinkTick >> 3 << 2) - 30, 160 + this.enemyPositions[this.currentUnit][1] - 10);
            return;
         }
         for (int i = 0; i < this.enemyCount; i++) {
            if (isAlly(this.unitFlags[i]) && BattleManager.currentStats[i][2] > 0) {
               UiPainter.drawRegion(g, ActorRegistry.markerImage, 0, 0, 14, 11, 8192, 120 + this.enemyPositions[i][0] - (this.blinkTick >> 3 << 2) - 30,
                       160 + this.enemyPositions[i][1] - 10);
            } else if (!isAlly(this.unitFlags[i]) && lookupStat(MapData.typeOf(unitIndex(this.unitFlags[i])), MapData.variantOf(unitIndex(this.unitFlags[i])), MapData.tileGrid, MapData.hpColumn) > 0) {
               UiPainter.drawRegion(g, ActorRegistry.markerImage, 0, 0, 14, 11, 8192, 120 + this.enemyPositions[i][0] - (this.blinkTick >> 3 << 2) - 30,
                       160 + this.enemyPositions[i][1] - 10);
            }
         }
      }
   }

   /**
    * One gauge step per call in state -1. Victory is checked first, then player-side gauges, and
    * only when no player-side unit became ready do the opposing gauges move.
    */
   private void processTurn() {
      if (allEnemiesDefeated()) {
         setScreenState(11);
         return;
      }
      if (tickAllyGauges()) {
         // The player gets the command menu with actionMode -100; pets act by their table skill
         // slot.
         if (isAlly(this.unitFlags[this.currentUnit])) {
            this.playerSprite.setAnimation((byte) 0);
            setScreenState(1);
            actionMode = -100;
            return;
         }
         // Slot 2 picks one opposing target (mode 1), slot 4 hits all of them (mode 2, target
         // 100), and slots 3 and 5 open the two-entry pet menu first.
         switch (MapData.tileGrid[this.unitTypeIds[this.currentUnit - 1]][MapData.skillSlot]) {
            case 2:
               setScreenState(2);
               actionMode = 1;
               return;
            case 3:
            case 5:
               setScreenState(-2);
               break;
            case 4:
               setScreenState(2);
               actionMode = 2;
               this.selectedTarget = 100;
               return;
            default:
               break;
         }
         return;
      }
      // tickEnemyGauges leaves the attacker in selectedTarget and the chosen victim in
      // currentUnit.
      if (tickEnemyGauges()) {
         if (MainGameCanvas.scriptedBattle && isAlly(this.unitIds[this.selectedTarget])) {
            unitSprites[this.selectedTarget + this.enemyCount].setAnimation((byte) 1);
            actionMode = 10;
            sortTurnOrder(-1);
         } else if (isAlly(this.unitIds[this.selectedTarget])) {
            unitSprites[this.selectedTarget + this.enemyCount].setAnimation((byte) 1);
            actionMode = 10;
            sortTurnOrder(-1);
         } else {
            // Followers use their table skill slot: 2/3 hit one victim in mode 10; 4/5 set
            // currentUnit to 100 and hit every player-side unit in mode 12.
            actionMode = this.unitStats[this.selectedTarget][MapData.skillSlot];
            switch (actionMode) {
               case 2:
               case 3:
                  unitSprites[this.selectedTarget + this.enemyCount].setAnimation((byte) 1);
                  actionMode = 10;
                  break;
               case 4:
               case 5:
                  this.currentUnit = 100;
                  unitSprites[this.selectedTarget + this.enemyCount].setAnimation((byte) 1);
                  actionMode = 12;
                  break;
               default:
                  break;
            }
         }
         // State 7 plays the attack through runActionPhase.
         setScreenState(7);
         return;
      }
   }

   /**
    * fromParty true means a pet hit opposing unit enemyIndex and may put a status on it; false
    * means a follower hit player-side unit partyIndex. Each side rolls one skill from its own
    * table and applies at most one effect; the player and leaders never roll.
    */
   private void applySkillEffect(boolean fromParty, int partyIndex, int enemyIndex) {
      if (fromParty) {
         short skill;
         if (!isAlly(this.unitFlags[partyIndex]) && (skill = rollSkill(MapData.typeOf(unitIndex(this.unitFlags[partyIndex])), MapData.variantOf(unitIndex(this.unitFlags[partyIndex])), MapData.tileGrid)) != MapData.noSkill) {
            switch (MapData.skillType(skill)) {
               // 256 on a leader sets pair 0 to 6 percent for 99 ticks; tickEnemyGauges drains
               // when the timer is 81, 61, 41, 21 and 1, so 30 percent of max HP in all.
               case 256:
                  if (isAlly(this.unitIds[enemyIndex]) && this.statusTimers[enemyIndex][1] <= 0) {
                     this.statusTimers[enemyIndex][0] = 6;
                     this.statusTimers[enemyIndex][1] = 99;
                  }
                  break;
               // 512 sets pair 1 for 99 ticks, during which tickEnemyGauges does not charge the
               // unit's timers.
               case 512:
                  if (this.statusTimers[enemyIndex][3] <= 0) {
                     this.statusTimers[enemyIndex][2] = 10;
                     this.statusTimers[enemyIndex][3] = 99;
                     return;
                  }
                  break;
               // 1024 on a follower sets pair 2 to 7 percent; drains at timers 97, 89, … 1 take 7
               // percent of current HP 13 times.
               case 1024:
                  if (!isAlly(this.unitIds[enemyIndex]) && this.statusTimers[enemyIndex][5] <= 0) {
                     this.statusTimers[enemyIndex][4] = 7;
                     this.statusTimers[enemyIndex][5] = 99;
                     return;
                  }
                  break;
               case 2048:
                  // 2048 only counts during a pet's direct attack (mode 0) and only when no replay
                  // is already pending.
                  if (!deathPending && actionMode == 0) {
                     setDeathPending(fromParty);
                     return;
                  }
                  break;
               case 4096:
                  return;
               case 8192:
                  // 8192 doubles the attacker's animation step for the rest of this attack.
                  this.frameStep = 2;
                  return;
               default:
                  break;
            }
            return;
         }
      } else {
         short skill;
         // Only followers roll, from MapData.itemTable.
         if (!isAlly(this.unitIds[enemyIndex]) && (skill = rollSkill(MapData.typeOf(unitIndex(this.unitIds[enemyIndex])), MapData.variantOf(unitIndex(this.unitIds[enemyIndex])), MapData.itemTable)) != MapData.noSkill) {
            switch (MapData.skillType(skill)) {
               case 256:
                  // On the player, pair 0 drains only when its timer reaches 1 (99 % 99 is 0), so
                  // one 6 percent hit of max HP.
                  if (isAlly(this.unitFlags[partyIndex]) && this.comboHits[partyIndex][1] <= 0) {
                     this.comboHits[partyIndex][0] = 6;
                     this.comboHits[partyIndex][1] = 99;
                  }
                  break;
               case 512:
                  // Pair 1 stops the player's gauge while it runs; tickAllyGauges does not check
                  // it for pets.
                  if (this.comboHits[partyIndex][3] <= 0) {
                     this.comboHits[partyIndex][2] = 10;
                     this.comboHits[partyIndex][3] = 99;
                     return;
                  }
                  break;
               case 1024:
                  // On a pet, pair 2 drains 7 percent of max HP at timers 97, 89, … 1, thirteen
                  // times.
                  if (!isAlly(this.unitFlags[partyIndex]) && this.comboHits[partyIndex][5] <= 0) {
                     this.comboHits[partyIndex][4] = 7;
                     this.comboHits[partyIndex][5] = 99;
                     return;
                  }
                  break;
               case 2048:
                  // 2048 here counts only during a single opposing hit (mode 10).
                  if (!deathPending && actionMode == 10) {
                     setDeathPending(fromParty);
                     return;
                  }
                  break;
               case 4096:
                  // 4096 from an opposing unit removes the hit pet's MapData row through
                  // MapData.clearSlot and hides its sprite.
                  if (!isAlly(this.unitFlags[partyIndex]) && MapData.clearSlot(this.unitTypeIds[partyIndex - 1])) {
                     unitSprites[partyIndex].setVisible(false);
                     return;
                  }
                  break;
               case 8192:
                  this.frameStep = 2;
                  return;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Sets screenState directly, which skips setScreenState's side effects; the unit's gauge goes
    * back to 0 only if it is full, so a turn spent with a gauge below max keeps its value.
    */
   private void finishTurn(int unit, boolean isParty) {
      this.screenState = -1;
      selectedSkill = -1;
      if (isParty) {
         if (actionGauges[unit << 2] >= actionGauges[(unit << 2) + 1]) {
            actionGauges[unit << 2] = 0;
            return;
         }
      } else if (this.unitTimers[unit << 2] >= this.unitTimers[(unit << 2) + 1]) {
         this.unitTimers[unit << 2] = 0;
      }
   }

   /**
    * Called every frame in state 7; each branch waits for the attacker's animation to finish
    * before ending the turn or moving to another state.
    */
   private void runActionPhase() {
      switch (actionMode) {
         // Self and item actions only wait for cursorSprite.
         case -2:
         case -1:
            resolveSkillPhase(false);
            return;
         case 1:
         case 2:
            resolveSkillPhase(true);
            return;
         // Mode 10: opposing unit selectedTarget hits player-side unit currentUnit.
         case 10:
            if (TileCollisionResolver.isHitFrame(unitSprites[this.enemyCount + this.selectedTarget])) {
               addDamageText(this.currentUnit, this.selectedTarget, false, true, !isAlly(this.unitIds[this.selectedTarget]), false);
            }
            // The victim's reaction ending resets its pose, or marks it dead.
            if (unitSprites[this.currentUnit].tick(1)) {
               refreshAlly(this.currentUnit);
            }
            // The attacker's animation runs at frameStep, so the 8192 effect ends the attack
            // sooner.
            if (unitSprites[this.enemyCount + this.selectedTarget].tick(this.frameStep)) {
               this.frameStep = 1;
               refreshAlly(this.currentUnit);
               if (deathPending) {
                  // Effect 2048 plays the attack again (state 7), unless the player has died.
                  deathPending = false;
                  unitSprites[this.enemyCount + this.selectedTarget].setAnimation((byte) 0);
                  if (isAlly(this.unitFlags[this.currentUnit]) && BattleManager.currentStats[0][2] <= 0) {
                     setScreenState(12);
                  } else {
                     setScreenState(7);
                  }
                  return;
               }
               if (isAlly(this.unitIds[this.sourceUnit])) {}
               // The attacker moves back to its formation spot before the turn ends.
               unitSprites[this.sourceUnit + this.enemyCount].setPosition(this.originX + this.unitPositions[this.sourceUnit][0], this.originY + this.unitPositions[this.sourceUnit][1], (byte) 0);
               sortTurnOrder(-1);
               // Defeat is checked before the opposing timer is reset.
               if (isPlayerDead()) {
                  setScreenState(12);
                  return;
               }
               finishTurn(this.sourceUnit, false);
               return;
            }
            break;
         case 11:
         case 12:
            resolveEnemyAttack(true);
            return;
         // Any other mode, 0 included, is a pet's direct hit on opposing unit selectedTarget.
         default:
            if (TileCollisionResolver.isHitFrame(unitSprites[this.currentUnit])) {
               addDamageText(this.currentUnit, this.selectedTarget, true, true, !isAlly(this.unitFlags[this.currentUnit]), false);
            }
            if (unitSprites[this.enemyCount + this.selectedTarget].tick(1)) {
               refreshEnemy(this.selectedTarget);
            }
            if (unitSprites[this.currentUnit].tick(this.frameStep)) {
               this.frameStep = 1;
               refreshEnemy(this.selectedTarget);
               // Pets go back to their formation spots and are shown again if they still have HP.
               for (byte b = 0; b < this.enemyCount; b++) {
                  if (deathPending && b == this.currentUnit) {
                     unitSprites[b].setVisible(true);
                  } else if (isAlly(this.unitFlags[b])) {
                     unitSprites[b].setPosition(this.originX + this.enemyPositions[b][0], this.originY + this.enemyPositions[b][1], (byte) 0);
                     unitSprites[b].setVisible(true);
                  } else if (MapData.tileGrid[this.unitTypeIds[b - 1]][MapData.hpColumn] > 0) {
                     unitSprites[b].setPosition(this.originX + this.enemyPositions[b][0], this.originY + this.enemyPositions[b][1], (byte) 0);
                     if (lookupStat(MapData.typeOf(unitIndex(this.unitFlags[b])), MapData.variantOf(unitIndex(this.unitFlags[b])), MapData.tileGrid, MapData.hpColumn) > 0) {
                        unitSprites[b].setVisible(true);
                     }
                  }
               }
               sortTurnOrder(-1);
               // Victory is checked after the positions are restored.
               if (allEnemiesDefeated()) {
                  setScreenState(11);
                  return;
               }
               // After a 2048 replay, the opposing target's timer is reset rather than the
               // attacker's gauge. The pet's gauge stays full, so processTurn picks it again at
               // once.
               if (deathPending) {
                  deathPending = false;
                  finishTurn(this.selectedTarget, false);
                  unitSprites[this.currentUnit].setAnimation((byte) 0);
                  unitSprites[this.selectedTarget + this.enemyCount].setPosition(this.originX + this.unitPositions[this.sourceUnit][0], this.originY + this.unitPositions[this.sourceUnit][1], (byte) 0);
                  unitSprites[this.currentUnit].setAnimation((byte) 0);
                  return;
               }
               // targetUnit still holds the acting pet, so its full gauge returns to 0.
               finishTurn(this.targetUnit, true);
            }
            break;
      }
   }

   /**
    * Leaders lose column 2 and followers hpColumn. Values may go below zero here; refreshEnemy
    * clamps them and hides the unit after the animation.
    */
   private void applyDamage(int enemyIndex, int amount) {
      if (isAlly(this.unitIds[enemyIndex])) {
         this.unitStats[enemyIndex][2] -= amount;
         if (this.unitStats[enemyIndex][2] <= 0) {
            deathPending = false;
            return;
         }
      } else {
         this.unitStats[enemyIndex][MapData.hpColumn] -= amount;
         if (this.unitStats[enemyIndex][MapData.hpColumn] <= 0) {
            deathPending = false;
         }
      }
   }

   /**
    * Adds amount and caps at max HP; a negative amount lowers HP with no floor.
    */
   private static void healUnit(int member, int amount) {
      BattleManager.currentStats[member][2] += amount;
      if (BattleManager.currentStats[member][2] > BattleManager.maxStats[member][2]) {
         BattleManager.currentStats[member][2] = BattleManager.maxStats[member][2];
      }
   }

   /**
    * The player is clamped at 0 HP. A pet at 0 has its MapData row wiped to -1 and all four gauges
    * turned off.
    */
   private void takeDamage(int partyIndex, int amount) {
      if (isAlly(this.unitFlags[partyIndex])) {
         BattleManager.currentStats[partyIndex][2] -= amount;
         if (BattleManager.currentStats[partyIndex][2] <= 0) {
            BattleManager.currentStats[partyIndex][2] = 0;
            return;
         }
      } else {
         MapData.tileGrid[this.unitTypeIds[partyIndex - 1]][MapData.hpColumn] -= amount;
         if (MapData.tileGrid[this.unitTypeIds[partyIndex - 1]][MapData.hpColumn] <= 0) {
            MapData.tileGrid[this.unitTypeIds[partyIndex - 1]][MapData.hpColumn] = 0;
            unitSprites[partyIndex].setVisible(false);
            for (int k = 0; k < MapData.tileGrid[this.unitTypeIds[partyIndex - 1]].length; k++) {
               MapData.tileGrid[this.unitTypeIds[partyIndex - 1]][k] = -1;
            }
            actionGauges[partyIndex << 2] = -1;
            actionGauges[(partyIndex << 2) + 1] = -1;
            actionGauges[(partyIndex << 2) + 2] = -1;
            actionGauges[(partyIndex << 2) + 3] = -1;
            // Any pet row at or below zero is released through MapData.clearSlot, including the
            // one just wiped, whose HP column now holds -1.
            for (int k = 1; k < this.enemyCount; k++) {
               if (MapData.tileGrid[this.unitTypeIds[k - 1]][MapData.hpColumn] <= 0) {
                  MapData.clearSlot(this.unitTypeIds[k - 1]);
               }
            }
         }
      }
   }

   /**
    * isAttack true runs a skill or item effect Monster, menuButtons[targetUnit]. Its hit frame
    * deals damage, and its end either finishes the turn or, for a pet, hands over to the closing
    * effect in state 14.
    */
   private void resolveSkillPhase(boolean isAttack) {
      if (isAttack) {
         if (this.menuButtons[this.targetUnit] != null) {
            if (TileCollisionResolver.isHitFrameMonster(this.menuButtons[this.targetUnit])) {
               if (this.selectedTarget == 100) {
                  for (byte b = 0; b < this.allyCount; b++) {
                     if (isAlly(this.unitIds[b])) {
                        if (this.unitStats[b][2] > 0) {
                           // The attacker is the acting unit for skills and the player (0) for
                           // items.
                           addDamageText(selectedSkill == -1 ? this.targetUnit : 0, b, true, isAttack, true, false);
                        }
                     } else if (this.unitStats[b][MapData.hpColumn] > 0) {
                        addDamageText(selectedSkill == -1 ? this.targetUnit : 0, b, true, isAttack, true, false);
                     }
                  }
               } else if (isAlly(this.unitIds[this.selectedTarget])) {
                  if (this.unitStats[this.selectedTarget][2] > 0) {
                     addDamageText(selectedSkill == -1 ? this.targetUnit : 0, this.selectedTarget, true, isAttack, true, false);
                  }
               } else if (this.unitStats[this.selectedTarget][MapData.hpColumn] > 0) {
                  addDamageText(selectedSkill == -1 ? this.targetUnit : 0, this.selectedTarget, true, isAttack, true, false);
               }
            }
            if (this.menuButtons[this.targetUnit].tick(this.frameStep)) {
               this.frameStep = 1;
               // Mode 2 hit every opposing unit, so all of them are refreshed.
               if (actionMode == 2) {
                  for (int i = 0; i < this.allyCount; i++) {
                     refreshEnemy(i);
                  }
               } else {
                  refreshEnemy(this.selectedTarget);
               }
               // targetUnit equals enemyCount only after an item (handleActionMenu sets it), and
               // the item always belongs to the player, so gauge 0 is reset.
               if (this.targetUnit == this.enemyCount) {
                  if (allEnemiesDefeated()) {
                     setScreenState(11);
                  } else {
                     finishTurn(0, true);
                  }
                  showActionEffect(false);
                  return;
               }
               if (isAlly(this.unitFlags[this.targetUnit])) {
                  if (allEnemiesDefeated()) {
                     setScreenState(11);
                  } else {
                     finishTurn(this.targetUnit, true);
                  }
                  showActionEffect(false);
                  return;
               }
               // Pets end with attackEffects animation 1 over each living pet; state 14 waits for
               // it before the turn closes.
               for (int i = 0; i < attackEffects.length; i++) {
                  if (MapData.tileGrid[this.unitTypeIds[i]][MapData.hpColumn] > 0) {
                     attackEffects[i].setPosition(unitSprites[i + 1].posX, unitSprites[i + 1].posY, (byte) 1);
                     attackEffects[i].setVisible(true);
                  }
               }
               setScreenState(14);
               this.menuButtons[this.targetUnit].setVisible(false);
               return;
            }
         }
      } else if (cursorSprite.tick(1)) {
         cursorSprite.setVisible(false);
         finishTurn(this.targetUnit, true);
         return;
      }
   }

   /**
    * Opposing unit sourceUnit hits player-side unit currentUnit, or every player-side unit when
    * currentUnit is 100 (mode 12). The damage is dealt once, on the attacker's hit frame.
    */
   private void resolveEnemyAttack(boolean spawnNumber) {
      if (TileCollisionResolver.isHitFrame(unitSprites[this.enemyCount + this.sourceUnit])) {
         for (byte b = 0; b < this.enemyCount; b++) {
            if (this.currentUnit == 100 || this.currentUnit == b) {
               // The pet that guarded this hit in applyGuard takes no second hit, and the guard
               // mark is cleared.
               if (actionMode == 12 && guardTarget == b) {
                  guardTarget = -1;
               } else if (isAlly(this.unitFlags[b])) {
                  // The player is skipped once at 0 HP; pets are skipped once their MapData HP is
                  // gone.
                  if (BattleManager.currentStats[0][2] > 0) {
                     addDamageText(b, this.sourceUnit, false, spawnNumber, true, false);
                  }
               } else if (lookupStat(MapData.typeOf(unitIndex(this.unitFlags[b])), MapData.variantOf(unitIndex(this.unitFlags[b])), MapData.tileGrid, MapData.hpColumn) > 0) {
                  addDamageText(b, this.sourceUnit, false, spawnNumber, true, false);
               }
            }
         }
      }
      // In mode 12 every player-side reaction is watched; otherwise only the one victim's.
      if (actionMode == 12) {
         for (int i = 0; i < this.enemyCount; i++) {
            if (unitSprites[i].tick(1)) {
               refreshAlly(i);
            }
         }
      } else if (unitSprites[this.currentUnit].tick(1)) {
         refreshAlly(this.currentUnit);
      }
      if (unitSprites[this.enemyCount + this.sourceUnit].tick(this.frameStep)) {
         this.frameStep = 1;
         if (actionMode == 12) {
            for (int i = 0; i < this.enemyCount; i++) {
               refreshAlly(i);
            }
         } else {
            refreshAlly(this.currentUnit);
         }
         if (isAlly(this.unitIds[this.sourceUnit])) {}
         // The attacker returns to its formation spot.
         unitSprites[this.sourceUnit + this.enemyCount].setPosition(this.originX + this.unitPositions[this.sourceUnit][0], this.originY + this.unitPositions[this.sourceUnit][1], (byte) 0);
         if (isPlayerDead()) {
            setScreenState(12);
            return;
         }
         if (BattleManager.currentStats[0][2] >= 0) {
            finishTurn(this.sourceUnit, false);
         }
      }
   }

   /**
    * From the command menu (mode -100), confirm passes on to target choice. With an item pending,
    * confirm applies its effects and then takes one from the bag, and cancel restores currentUnit and
    * selectedTarget from targetUnit and sourceUnit.
    */
   private void handleTargetSelect() {
      if (actionMode == -100) {
         if (MainGameCanvas.wasPressed(196640)) {
            if (isAlly(this.unitFlags[this.currentUnit])) {
               setScreenState(1);
               this.playerSprite.setAnimation((byte) 0);
               return;
            }
            short id;
            // A pet's table skill slot picks the next step: 2/3 a single direct hit (mode 0), 4/5
            // every opposing unit (mode 2, target 100).
            switch (lookupStat(MapData.typeOf(id = unitIndex(this.unitFlags[this.currentUnit])), MapData.variantOf(id), MapData.tileGrid, MapData.skillSlot)) {
               case 2:
               case 3:
                  actionMode = 0;
                  break;
               case 4:
               case 5:
                  this.selectedTarget = 100;
                  actionMode = 2;
                  break;
               default:
                  break;
            }
            setScreenState(2);
            return;
         }
      } else {
         if (selectedSkill != -1) {
            if (MainGameCanvas.wasPressed(196640)) {
               // Item effects are applied before one item is taken from the bag; cursorSprite then
               // plays over the player in state 7.
               PlayerStats.applyCardBonus(selectedSkill, 1);
               BattleManager.consumeItem(selectedSkill, 1, BattleManager.itemSlots, 60);
               cursorSprite.setPosition(unitSprites[0].posX, unitSprites[0].posY, (byte) 0);
               cursorSprite.setVisible(true);
               setScreenState(7);
               selectedSkill = -1;
               return;
            }
            if (MainGameCanvas.wasPressed(262144)) {
               this.currentUnit = this.targetUnit;
               this.selectedTarget = this.sourceUnit;
               selectedSkill = -1;
               setScreenState(1);
            }
            return;
         }
         // Confirms a self skill; for the player, showActionEffect first places the effect and
         // pays the MP.
         if (MainGameCanvas.wasPressed(196640)) {
            if (isAlly(this.unitFlags[this.currentUnit])) {
               showActionEffect(true);
            }
            setScreenState(7);
         }
      }
   }

   /**
    * Target selection over opposing units: the two direction checks step through living units with
    * wrap-around, confirm starts the action for the current actionMode, and the last check goes
    * back to the previous menu.
    */
   private void handleActionMenu() {
      if (MainGameCanvas.wasPressed(37136)) {
         // While every target is selected (100) the cursor cannot move.
         if (this.selectedTarget > this.allyCount) {
            return;
         }
         this.selectedTarget--;
         if (this.selectedTarget < 0) {
            // Wraps to the last unit, then skips dead ones in the same direction.
            this.selectedTarget = (byte) (this.allyCount - 1);
         }
         moveToNextAliveUnit(this.selectedTarget, -1);
         setScreenState(this.screenState);
         return;
      }
      if (MainGameCanvas.wasPressed(24644)) {
         if (this.selectedTarget > this.allyCount) {
            return;
         }
         this.selectedTarget++;
         if (this.selectedTarget > this.allyCount - 1) {
            this.selectedTarget = 0;
         }
         moveToNextAliveUnit(this.selectedTarget, 1);
         setScreenState(this.screenState);
         return;
      }
      if (MainGameCanvas.wasPressed(196640)) {
         // A chosen item always runs as a single-target skill (mode 1).
         if (selectedSkill != -1) {
            actionMode = 1;
         }
         switch (actionMode) {
            case 0:
               // Mode 0: the pet at targetUnit plays its attack animation; damage comes on its hit
               // frame in runActionPhase.
               unitSprites[this.targetUnit].setAnimation((byte) 1);
               sortTurnOrder(-1);
               setScreenState(7);
               return;
            case 1:
            case 2:
               if (isAlly(this.unitFlags[this.currentUnit])) {
                  if (selectedSkill != -1) {
                     // selectedSkill packs the table index as hundreds and the row as the rest, so
                     // 305 is BattleManager.skillTable[3][5]. The MP cost is a percent of max MP
                     // from column 3: max 200 with 15 costs 30.
                     if (BattleManager.currentStats[0][3] < BattleManager.maxStats[0][3] * BattleManager.skillTable[selectedSkill / 100][selectedSkill % 100][3] / 100) {
                        UiPainter.showToast("魔法不足", 16711680);
                        return;
                     }
                     BattleManager.consumeItem(selectedSkill, 1, BattleManager.itemSlots, 60);
                     unitSprites[this.targetUnit].setAnimation((byte) 1);
                     // targetUnit becomes enemyCount, so showActionEffect and resolveSkillPhase
                     // use menuButtons[enemyCount], the item effect.
                     this.targetUnit = this.enemyCount;
                  }
                  showActionEffect(true);
                  setScreenState(7);
                  return;
               }
               // A pet attack first plays attackEffects (animation 0) over each living pet and
               // hides the pets; handlePetAttackEffect then starts the skill.
               for (int i = 0; i < attackEffects.length; i++) {
                  // Only living pets get the opening effect.
                  if (MapData.tileGrid[this.unitTypeIds[i]][MapData.hpColumn] > 0) {
                     attackEffects[i].setPosition(unitSprites[i + 1].posX, unitSprites[i + 1].posY, (byte) 0);
                     attackEffects[i].setVisible(true);
                  }
               }
               for (int i = 1; i < this.enemyCount; i++) {
                  unitSprites[i].setVisible(false);
               }
               unitSprites[0].setAnimation((byte) 4);
               selectionCursor.setVisible(false);
               setScreenState(14);
               break;
            default:
               break;
         }
         return;
      }
      if (MainGameCanvas.wasPressed(262144)) {
         // The player goes back to the command menu with the saved indexes; pets with slot 3/5 go
         // back to their two-entry menu.
         if (isAlly(this.unitFlags[this.currentUnit])) {
            this.currentUnit = this.targetUnit;
            this.selectedTarget = this.sourceUnit;
            selectedSkill = -1;
            setScreenState(1);
            return;
         }
         switch (MapData.tileGrid[this.unitTypeIds[this.currentUnit - 1]][MapData.skillSlot]) {
            case 3:
            case 5:
               setScreenState(-2);
               break;
            default:
               break;
         }
      }
   }

   /**
    * fontHeight + 6 << 1 is (fontHeight+6)*2, since shifts bind looser than +, so the panel is
    * centred on y 160.
    */
   private void drawVictory(Graphics g) {
      if (UiPainter.toastVisible) {
         return;
      }
      // resultIndex -1 shows a banner only; afterwards the dialog set up by handleResultScreen is
      // drawn while entries remain.
      if (this.resultIndex < 0) {
         UiPainter.fillRect(g, 40, 160 - Strings.fontHeight - 6, 160, Strings.fontHeight + 6 << 1, 0);
         UiPainter.drawText(g, "战斗胜利", 120, 160, 3, 14732264);
         return;
      }
      if (this.resultIndex < this.resultCount) {
         MainGameCanvas.drawDialog(g);
      }
   }

   /**
    * Each confirm advances one step: a pending new skill, then one level-up per level gained, then
    * the next rewardList entry. Entries up to lastTurnIndex are experience, lastTurnIndex+1 is money,
    * later ones are items, and then the screen closes. With lastTurnIndex 0: index 0 is experience, 1
    * money, 2 and up items.
    */
   private void handleResultScreen() {
      // Steps wait until MainGameCanvas reports the dialog ready, so one press cannot skip a line.
      if (MainGameCanvas.wasPressed(196640) && MainGameCanvas.dialogReady()) {
         if (this.pendingEvent > -1) {
            MainGameCanvas.showNewSkill((int) this.resultIndex, this.pendingEvent);
            this.pendingEvent = -1;
            return;
         }
         if (this.pendingCount > 0) {
            this.rewardStep++;
            // rewardStep starts at the current level, so a level 5 member with 2 levels gained
            // shows 6, then 7.
            MainGameCanvas.showLevelUp(this.resultIndex, this.rewardStep);
            this.pendingEvent = findLearnedSkill(this.resultIndex, this.rewardStep);
            this.pendingCount--;
            return;
         }
         // The next entry's index decides whether it is experience, money or an item.
         this.resultIndex++;
         if (this.resultIndex < BattleManager.lastTurnIndex + 1) {
            MainGameCanvas.showExpGain(this.resultIndex, this.rewardList[this.resultIndex]);
            if (this.rewardTimer > 0) {
               this.pendingCount = this.rewardTimer;
               return;
            }
         } else {
            if (this.resultIndex == BattleManager.lastTurnIndex + 1) {
               MainGameCanvas.showMoneyGain(this.rewardList[this.resultIndex]);
               return;
            }
            if (this.resultIndex < this.resultCount) {
               MainGameCanvas.giveItem(this.rewardList[this.resultIndex], 1, false);
               // Slots are compacted after each item so the next giveItem finds the bag in order.
               BattleManager.compactItemSlots();
               return;
            }
            MainGameCanvas.setScreen(14);
         }
      }
   }

   /**
    * Scans the member's skill list from the end for a skill whose learn level (column 7) equals
    * level. It marks that skill learned by setting column 10 to 0 and returns its id, or -1 if
    * none matches.
    */
   private byte findLearnedSkill(int member, byte level) {
      this.maxSkillCount = (byte) BattleManager.phaseTable[member].length;
      for (byte k = (byte) (this.maxSkillCount - 1); k >= 0; k--) {
         if (level == BattleManager.unitStates[BattleManager.phaseTable[member][k]][7]) {
            BattleManager.unitStates[BattleManager.phaseTable[member][k]][10] = 0;
            return BattleManager.phaseTable[member][k];
         }
      }
      return -1;
   }

   /**
    * checkSpecialEnd ending the battle restores every player-side unit's HP and leaves to screen
    * 14. Otherwise a request goes once to MainGameCanvas.sendSms while it can continue, and after
    * that the screen moves to 13.
    */
   private void handleRetreat() {
      if (checkSpecialEnd()) {
         for (int i = 0; i < this.enemyCount; i++) {
            BattleManager.currentStats[i][2] = BattleManager.maxStats[i][2];
         }
         this.confirmPending = false;
         MainGameCanvas.setScreen(14);
         return;
      }
      if (MainGameCanvas.canContinue && !retreatRequested && MainGameCanvas.hintEnabled) {
         retreatRequested = true;
         MainGameCanvas.sendSms(-2, true);
         return;
      }
      MainGameCanvas.setScreen(13);
   }

   /**
    * Continues after a defeat: it grants item 407 five times, ends the opposing attacker's turn,
    * and restores the experience reward, the player's full HP and MP, and the standing pose.
    */
   public final void restoreAfterBattle() {
      MainGameCanvas.giveItem(407, 5, true);
      retreatRequested = false;
      finishTurn(this.sourceUnit, false);
      // refreshAlly zeroes rewardList[0] when the player falls, so the stored total is copied
      // back.
      this.rewardList[0] = this.rewardBuffer[0];
      BattleManager.currentStats[0][2] = BattleManager.maxStats[0][2];
      BattleManager.currentStats[0][3] = BattleManager.maxStats[0][3];
      unitSprites[0].setAnimation((byte) 0);
   }

   /**
    * Feeds the stored experience to previewLevelGain (a dry run); rewardTimer and rewardStep seed the level-up
    * walk on the result screen.
    */
   public final void previewLevelUps(int member, boolean resetAnimation) {
      this.rewardList[member] = this.rewardBuffer[member];
      this.rewardTimer = (byte) BattleManager.previewLevelGain(member, this.rewardList[member]);
      this.rewardStep = BattleManager.getLevel();
      if (resetAnimation) {
         unitSprites[member].setAnimation((byte) 0);
      }
   }

   // 已习得的技能排在前面
   private void sortSkillsByLearned(int member) {
      // Two passes keep the original order within each group: with [A learns 10, B learned, C
      // learns 3] at level 5 the result is [B, C, A].
      byte[] sorted = new byte[BattleManager.phaseTable[0].length];
      byte count = 0;
      byte total = (byte) BattleManager.phaseTable[member].length;
      for (byte k = 0; k < total; k++) {
         if (BattleManager.unitStates[BattleManager.phaseTable[member][k]][10] == 0 || BattleManager.getLevel() >= BattleManager.unitStates[BattleManager.phaseTable[member][k]][7]) {
            sorted[count] = BattleManager.phaseTable[member][k];
            count++;
         }
      }
      for (byte k = 0; k < total; k++) {
         if (BattleManager.unitStates[BattleManager.phaseTable[member][k]][10] != 0 && BattleManager.getLevel() < BattleManager.unitStates[BattleManager.phaseTable[member][k]][7]) {
            sorted[count] = BattleManager.phaseTable[member][k];
            count++;
         }
      }
      for (int k = 0; k < total; k++) {
         BattleManager.phaseTable[member][k] = sorted[k];
      }
      this.skillPageIndex = 0;
   }

   /**
    * Sorts the member's list so usable skills come first, then returns how many there are. A skill
    * is usable when column 10 is 0 or the level has reached column 7.
    */
   private byte countLearnedSkills(int member) {
      this.skillPageIndex = 0;
      this.maxSkillCount = (byte) BattleManager.phaseTable[member].length;
      sortSkillsByLearned(member);
      for (byte k = 0; k < this.maxSkillCount; k++) {
         if (BattleManager.unitStates[BattleManager.phaseTable[member][k]][10] == 0 || BattleManager.getLevel() >= BattleManager.unitStates[BattleManager.phaseTable[member][k]][7]) {
            this.skillPageIndex++;
         }
      }
      return this.skillPageIndex;
   }

   /**
    * Cost is a percent of the caster's max MP from unitStates column 1: max 200 and 15 give 30.
    * The labels for the menu are set at the same time.
    */
   private void updateSkillCost() {
      this.selectedSkillId = BattleManager.phaseTable[BattleManager.turnOrder[this.currentUnit]][this.selectedSkillRow];
      this.spellCost = BattleManager.maxStats[BattleManager.turnOrder[this.currentUnit]][3] * BattleManager.unitStates[this.selectedSkillId][1] / 100;
      BattleManager.setSkillLabels(this.selectedSkillId, this.spellCost);
   }


   /**
    * Shows three rows from scrollTop in a layered panel with a scroll bar. Rows past
    * learnedSkillCount show a locked label, and the selected one shows its learn level instead of
    * the skill's label lines.
    */
   private void drawSkillMenu(Graphics g, int infoid) {
      UiPainter.resetClip(g);
      fillLayeredRect(g, 37, 73, 7105645, 936568, 166, 174, 5);
      fillLayeredRect(g, 47, 163, 1733002, 12188412, 146, 78, 3);
      UiPainter.drawScrollBar(g, 186, 78, 73, (byte) BattleManager.phaseTable[infoid].length, this.selectedSkillRow, 12188412, 1733002);
      for (int i = this.scrollTop; i < this.scrollTop + 3; i++) {
         fillLayeredRect(g, 53, 78 + (i - this.scrollTop) * 27 + 3, (this.selectedSkillRow == i) ? 1733002 : 7105645, (this.selectedSkillRow == i) ? 12188412 : 1733002, 120, 20, 3);
         if (i >= this.learnedSkillCount) {
            UiPainter.drawText(g, ActorRegistry.shortTable[73], 113, 92 + (i - this.scrollTop) * 27, (this.selectedSkillRow == i) ? 9265 : 14212532, 3);
         } else {
            UiPainter.drawText(g, ActorRegistry.shortTable[BattleManager.skillNameTexts[BattleManager.phaseTable[infoid][i]]], 113, 96 + (i - this.scrollTop) * 27, (this.selectedSkillRow == i) ? 9265 : 14212532, 33);
         }
      }
      if (this.selectedSkillRow >= this.learnedSkillCount) {
         UiPainter.drawText(g, new StringBuffer().append("习得等级:").append(BattleManager.unitStates[BattleManager.phaseTable[infoid][this.selectedSkillRow]][7]).append("级").toString(), 120, 203, 3, 3085102);
         return;
      }
      for (int j = 0; j < BattleManager.skillLabels.length; j++) {
         UiPainter.drawText(g, BattleManager.skillLabels[j], 120, 176 - Strings.lineOffset + j * 27, 17, 3085102);
      }
   }

   /**
    * The list wraps at both ends with a three-row window. With 5 skills, moving down from row 0
    * gives scrollTop 0, 1, 2, 2 for rows 1 to 4, then wraps to row 0 and scrollTop 0; moving up
    * from row 0 lands on row 4 with scrollTop 2.
    */
   private void handleSkillMenuInput() {
      if (MainGameCanvas.wasPressed(16388)) {
         this.selectedSkillRow--;
         if (this.scrollTop > 0 && this.selectedSkillRow - this.scrollTop < 1) {
            this.scrollTop--;
         }
         if (this.selectedSkillRow < 0) {
            this.selectedSkillRow = (byte) (BattleManager.skillCount - 1);
            this.scrollTop = (byte) (BattleManager.skillCount - 3);
            if (this.scrollTop < 0) {
               this.scrollTop = 0;
            }
         }
         // The cost and labels change only for usable rows, since locked rows show their learn
         // level instead.
         if (this.selectedSkillRow < this.learnedSkillCount) {
            updateSkillCost();
            return;
         }
      } else if (MainGameCanvas.wasPressed(33024)) {
         this.selectedSkillRow++;
         if (this.selectedSkillRow > 1 && this.selectedSkillRow < BattleManager.skillCount - 1) {
            this.scrollTop++;
         }
         if (this.selectedSkillRow > BattleManager.skillCount - 1) {
            this.selectedSkillRow = 0;
            this.scrollTop = 0;
         }
         if (this.selectedSkillRow < this.learnedSkillCount) {
            updateSkillCost();
            return;
         }
      } else {
         if (MainGameCanvas.wasPressed(196640)) {
            if (this.selectedSkillRow < this.learnedSkillCount) {
               // Checks the acting unit's MP against the cost set by updateSkillCost;
               // showActionEffect deducts it later.
               if (BattleManager.currentStats[this.currentUnit][3] < this.spellCost) {
                  UiPainter.showToast("魔法不足", 16711680);
                  return;
               }
               useSkill();
               return;
            }
            UiPainter.showToast("技能尚未习得", 16711680);
            return;
         }
         if (MainGameCanvas.wasPressed(262144)) {
            this.currentUnit = this.targetUnit;
            this.selectedTarget = this.sourceUnit;
            setScreenState(1);
         }
      }
   }

   /**
    * Column 0 of the skill row gives the mode. currentUnit and selectedTarget are saved in
    * targetUnit and sourceUnit, so a cancel in the next menu can restore them.
    */
   private void useSkill() {
      actionMode = BattleManager.unitStates[this.selectedSkillId][0];
      this.targetUnit = this.currentUnit;
      this.sourceUnit = this.selectedTarget;
      switch (actionMode) {
         // -2 targets every player-side unit (100) and -1 only the caster; both go to the confirm
         // state 0.
         case -2:
            this.currentUnit = 100;
            setScreenState(0);
            break;
         case -1:
            this.currentUnit = this.targetUnit;
            setScreenState(0);
            return;
         case 1:
            this.selectedTarget = this.sourceUnit;
            setScreenState(2);
            return;
         // Mode 2 hits every opposing unit, marked by selectedTarget 100.
         case 2:
            this.selectedTarget = 100;
            setScreenState(2);
            return;
         default:
            break;
      }
   }

   /**
    * Returns the number to display and also applies it to HP. The effect slot's crit flag is
    * cleared first so only this hit can set it. Each branch rolls 90 to 110 percent of a base from
    * calcAllyAttack or calcEnemyAttack.
    */
   private int calcDamage(int partyIndex, int enemyIndex, boolean withEffect) {
      int damage = 0;
      this.critFlags[this.effectSlot] = false;
      switch (actionMode) {
         case -2:
         case -1:
            // For the player, returns a fixed 100 and passes -100 to healUnit.
            if (isAlly(this.unitFlags[partyIndex])) {
               damage = 100;
               healUnit(partyIndex, -100);
            }
            break;
         case 1:
         case 2: {
            int base;
            if (isAlly(this.unitFlags[partyIndex])) {
               if (selectedSkill == -1) {
                  // Skill damage is scaled by column 2 of the skill row: with column 2 at 50, a
                  // base of 80 becomes 120.
                  base = calcAllyAttack(partyIndex, enemyIndex) * (BattleManager.unitStates[this.selectedSkillId][2] + 100) / 100;
               } else {
                  // Items ignore defense: the player's max attack times the item's percent from
                  // BattleManager.skillTable column 2.
                  base = BattleManager.maxStats[0][0] * BattleManager.skillTable[selectedSkill / 100][selectedSkill % 100][2] / 100;
               }
            } else {
               base = calcAllyAttack(partyIndex, enemyIndex);
            }
            if ((damage = Bytes.randomRange(90, 110) * base / 100) != -2 && damage != 0 && withEffect) {
               applySkillEffect(true, partyIndex, enemyIndex);
            }
            applyDamage(enemyIndex, damage);
            break;
         }
         case 10: {
            int base;
            if (isAlly(this.unitFlags[partyIndex])) {
               // Mode 10 dodge: the player uses stat column 4 as a percent, a pet its dodgeColumn;
               // a dodge shows the hit sprite with frame 1 over the victim.
               if (Bytes.randomRange(0, 100) < BattleManager.maxStats[partyIndex][4]) {
                  base = 0;
                  this.hitEffects[this.effectSlot].setPosition(unitSprites[partyIndex].posX, unitSprites[partyIndex].posY - 20, (byte) 1);
                  this.hitEffects[this.effectSlot].setVisible(true);
               } else {
                  base = calcEnemyAttack(partyIndex, enemyIndex);
               }
            } else if (Bytes.randomRange(0, 100) < lookupStat(MapData.typeOf(unitIndex(this.unitFlags[partyIndex])), MapData.variantOf(unitIndex(this.unitFlags[partyIndex])), MapData.tileGrid, MapData.dodgeColumn)) {
               base = 0;
               this.hitEffects[this.effectSlot].setPosition(unitSprites[partyIndex].posX, unitSprites[partyIndex].posY - 20, (byte) 1);
               this.hitEffects[this.effectSlot].setVisible(true);
            } else {
               base = calcEnemyAttack(partyIndex, enemyIndex);
            }
            if (base != -2 && base != 0 && withEffect && !isAlly(enemyIndex)) {
               applySkillEffect(false, partyIndex, enemyIndex);
            }
            damage = Bytes.randomRange(90, 110) * base / 100;
            takeDamage(partyIndex, damage);
            break;
         }
         case 11:
         case 12: {
            int base;
            if (isAlly(this.unitIds[enemyIndex])) {
               // Leaders scale their mode 12 hit by stat column 14 as a percent.
               base = calcEnemyAttack(partyIndex, enemyIndex) * this.unitStats[enemyIndex][14] / 100;
            } else {
               base = calcEnemyAttack(partyIndex, enemyIndex);
            }
            if ((damage = Bytes.randomRange(90, 110) * base / 100) != -2 && damage != 0 && withEffect) {
               applySkillEffect(false, partyIndex, enemyIndex);
            }
            takeDamage(partyIndex, damage);
            break;
         }
         default: {
            // Mode 0 and any other mode: the opposing target dodges by stat column 4 (leaders) or
            // dodgeColumn (followers), and otherwise takes a player-side hit.
            int base;
            if (isAlly(this.unitIds[enemyIndex])) {
               if (Bytes.randomRange(0, 100) < this.unitStats[enemyIndex][4]) {
                  base = 0;
               } else {
                  base = calcAllyAttack(partyIndex, enemyIndex);
               }
            } else if (Bytes.randomRange(0, 100) < this.unitStats[enemyIndex][MapData.dodgeColumn]) {
               base = 0;
            } else {
               base = calcAllyAttack(partyIndex, enemyIndex);
            }
            if ((damage = Bytes.randomRange(90, 110) * base / 100) != -2 && damage != 0 && withEffect) {
               applySkillEffect(true, partyIndex, enemyIndex);
            }
            applyDamage(enemyIndex, damage);
            break;
         }
      }
      return damage;
   }

   /**
    * Returns true and latches confirmPending when, in a scripted battle with battleMode 1, any
    * opposing unit still has nonzero column-2 HP and a nonzero starting HP; otherwise it returns
    * the latched value.
    */
   private boolean checkSpecialEnd() {
      for (int i = 0; i < this.unitIds.length; i++) {
         if (this.unitMaxHp[i] != 0 && this.unitStats[i][2] != 0 && battleMode == 1 && this.unitMaxHp[i] != 0 && MainGameCanvas.scriptedBattle) {
            this.confirmPending = true;
            return this.confirmPending;
         }
      }
      return this.confirmPending;
   }

   /**
    * Player-side attacker against opposing target: damage is attack²/(attack + defense), so 100
    * against 50 gives 66. A result of zero or less returns the -2 marker, a crit doubles, and the
    * floor is 1 while no pet is guarding.
    */
   private int calcAllyAttack(int partyIndex, int enemyIndex) {
      short attack;
      if (isAlly(this.unitFlags[partyIndex])) {
         attack = BattleManager.maxStats[partyIndex][0];
      } else {
         // Pets read attack from their MapData row; the player uses BattleManager.maxStats column
         // 0.
         attack = MapData.tileGrid[this.unitTypeIds[partyIndex - 1]][MapData.attackColumn];
      }
      int damage;
      if (isAlly(this.unitIds[enemyIndex])) {
         if (attack > 0) {
            if ((damage = attack * attack / (attack + this.unitStats[enemyIndex][1])) <= 0) {
               damage = -2;
            }
            this.missFlags[this.effectSlot] = false;
         } else {
            this.missFlags[this.effectSlot] = true;
            damage = -1;
         }
      } else {
         int defense = this.unitStats[enemyIndex][MapData.defenseColumn];
         // A follower with a guard gauge has its defense scaled by how full it is: 30 of 60 halves
         // it.
         if (this.unitTimers[(enemyIndex << 2) + 2] != -1) {
            defense = this.unitTimers[(enemyIndex << 2) + 2] * defense / this.unitTimers[(enemyIndex << 2) + 3];
         }
         if (attack > 0) {
            if ((damage = attack * attack / (attack + defense)) <= 0) {
               damage = -2;
            }
            this.missFlags[this.effectSlot] = false;
         } else {
            this.missFlags[this.effectSlot] = true;
            damage = 0;
         }
      }
      if (damage == -2) {
         return -2;
      }
      if (isAlly(this.unitFlags[partyIndex])) {
         // The player crits by current stat column 6 as a percent; pets by critColumn.
         if (Bytes.randomRange(0, 100) < BattleManager.currentStats[partyIndex][6]) {
            damage *= 2;
            this.critFlags[this.effectSlot] = true;
            this.hitEffects[this.effectSlot].setPosition(unitSprites[enemyIndex + this.enemyCount].posX, unitSprites[enemyIndex + this.enemyCount].posY - this.unitHeights[enemyIndex] - 20, (byte) 0);
            this.hitEffects[this.effectSlot].setVisible(true);
         }
      } else if (Bytes.randomRange(0, 100) < lookupStat(MapData.typeOf(unitIndex(this.unitFlags[partyIndex])), MapData.variantOf(unitIndex(this.unitFlags[partyIndex])), MapData.tileGrid, MapData.critColumn)) {
         damage *= 2;
         this.critFlags[this.effectSlot] = true;
         this.hitEffects[this.effectSlot].setPosition(unitSprites[enemyIndex + this.enemyCount].posX, unitSprites[enemyIndex + this.enemyCount].posY - this.unitHeights[enemyIndex] - 20, (byte) 0);
         this.hitEffects[this.effectSlot].setVisible(true);
      }
      if (guardTarget == -1 && damage < 1) {
         damage = 1;
      }
      return damage;
   }

   /**
    * Opposing attacker against player-side unit partyIndex. applyGuard first lets a full guard pet
    * take the hit and returns what is left; then attack²/(attack + defense) as in calcAllyAttack,
    * and a crit multiplies by 1.2, so 50 becomes 60.
    */
   private int calcEnemyAttack(int partyIndex, int enemyIndex) {
      int attack;
      if (isAlly(this.unitIds[enemyIndex])) {
         attack = this.unitStats[enemyIndex][0];
      } else {
         attack = this.unitStats[enemyIndex][MapData.attackColumn];
      }
      int guarded = applyGuard(true, attack, partyIndex);
      int damage;
      if (isAlly(this.unitFlags[partyIndex])) {
         if (guarded > 0) {
            if ((damage = guarded * guarded / (guarded + BattleManager.maxStats[partyIndex][1])) <= 0) {
               damage = -2;
            }
            this.missFlags[this.effectSlot] = false;
         } else {
            this.missFlags[this.effectSlot] = true;
            damage = 0;
         }
      } else {
         int defense = lookupStat(MapData.typeOf(unitIndex(this.unitFlags[partyIndex])), MapData.variantOf(unitIndex(this.unitFlags[partyIndex])), MapData.tileGrid, MapData.defenseColumn);
         // A pet's defense is scaled by its guard gauge fill, as for followers.
         if (actionGauges[(partyIndex << 2) + 2] != -1) {
            defense = actionGauges[(partyIndex << 2) + 2] * defense / actionGauges[(partyIndex << 2) + 3];
         }
         if (guarded > 0) {
            if ((damage = guarded * guarded / (guarded + defense)) <= 0) {
               damage = -2;
            }
            this.missFlags[this.effectSlot] = false;
         } else {
            this.missFlags[this.effectSlot] = true;
            damage = 0;
         }
      }
      if (damage == -2) {
         return damage;
      }
      if (isAlly(this.unitIds[enemyIndex])) {
         if (Bytes.randomRange(0, 100) < this.unitStats[enemyIndex][6]) {
            damage = damage * 12 / 10;
            this.critFlags[this.effectSlot] = true;
            this.hitEffects[this.effectSlot].setPosition(unitSprites[partyIndex].posX, unitSprites[partyIndex].posY - 20, (byte) 0);
            this.hitEffects[this.effectSlot].setVisible(true);
         }
      } else if (Bytes.randomRange(0, 100) < this.unitStats[enemyIndex][MapData.critColumn]) {
         damage = damage * 12 / 10;
         this.critFlags[this.effectSlot] = true;
         this.hitEffects[this.effectSlot].setPosition(unitSprites[partyIndex].posX, unitSprites[partyIndex].posY - 20, (byte) 0);
         this.hitEffects[this.effectSlot].setVisible(true);
      }
      if (guardTarget == -1 && damage < 1) {
         damage = 1;
      }
      return damage;
   }

   // 敌方首领是否全部倒下
   private boolean allEnemiesDefeated() {
      for (int i = 0; i < this.allyCount; i++) {
         if (isAlly(this.unitIds[i]) && this.unitStats[i][2] > 0) {
            return false;
         }
      }
      return true;
   }

   /**
    * True at 0 HP or below.
    */
   private static boolean isPlayerDead() {
      if (BattleManager.currentStats[0][2] > 0) {
         return false;
      }
      return true;
   }

   /**
    * Steps by step from index, wrapping within 0 to allyCount-1, until it reaches a living unit,
    * then stores that unit in selectedTarget. With 3 units, a dead unit 0 and step -1, it moves to
    * 2. The HP column is chosen once, from the starting unit's kind.
    */
   private void moveToNextAliveUnit(int index, int step) {
      if (isAlly(this.unitIds[index])) {
         while (this.unitStats[index][2] <= 0) {
            if ((index += step) < 0) {
               index = (byte) (this.allyCount - 1);
               continue;
            }
            if (index > this.allyCount - 1) {
               index = 0;
            }
         }
      } else {
         while (this.unitStats[index][MapData.hpColumn] <= 0) {
            if ((index += step) < 0) {
               index = (byte) (this.allyCount - 1);
               continue;
            }
            if (index > this.allyCount - 1) {
               index = 0;
            }
         }
      }
      this.selectedTarget = index;
   }

   /**
    * A roll of 80 or more, with pets present, picks a random pet and steps to a visible one;
    * otherwise the player (0) is the victim. The result goes in currentUnit.
    */
   private void chooseNextEnemy(int roll, int step) {
      int target;
      if (this.enemyCount != 1 && roll >= 80) {
         target = Bytes.randomRange(1, this.enemyCount - 1);
         while (!unitSprites[target].isVisible()) {
            if ((target += step) < 0) {
               target = (byte) (this.enemyCount - 1);
               continue;
            }
            if (target > this.enemyCount - 1) {
               target = 0;
            }
         }
      } else {
         target = 0;
         if (0 > this.enemyCount - 1) {
            target = 0;
         }
      }
      this.currentUnit = target;
   }

   /**
    * One gauge tick for each player-side unit, in index order. It returns true for the first unit
    * whose action gauge is full, leaving it in currentUnit and targetUnit. It returns false when
    * none is ready, or after a death from a status drain.
    */
   private boolean tickAllyGauges() {
      for (byte b = 0; b < this.enemyCount; b++) {
         if (isAlly(this.unitFlags[b])) {
            if (BattleManager.currentStats[0][2] > 0) {
               if (this.comboHits[b][3] <= 0) {
                  // Pair 1 freezes the player's gauge while its timer runs.
                  actionGauges[b << 2] += this.unitCharge[b];
               }
               // Clamped so the full gauge equals max exactly, which finishTurn tests.
               if (actionGauges[b << 2] >= actionGauges[(b << 2) + 1]) {
                  actionGauges[b << 2] = actionGauges[(b << 2) + 1];
               }
               if (this.comboHits[b][1] > 0 && this.comboHits[b][1] % 99 == 1) {
                  addAmountText(unitSprites[b], true, BattleManager.maxStats[b][2] * this.comboHits[b][0] / 100, false, -1);
                  BattleManager.currentStats[b][2] -= BattleManager.maxStats[b][2] * this.comboHits[b][0] / 100;
                  if (BattleManager.currentStats[b][2] <= 0) {
                     BattleManager.currentStats[b][2] = 0;
                     this.comboHits[b][0] = 0;
                     this.comboHits[b][1] = 0;
                     unitSprites[b].setAnimation((byte) 3);
                     setScreenState(12);
                     // The player's death from a drain goes straight to the defeat state 12.
                     return false;
                  }
               }
               // All six status timers tick down once per gauge tick.
               for (int k = 0; k < 6; k++) {
                  if (this.comboHits[b][(k << 1) + 1] > 0) {
                     this.comboHits[b][(k << 1) + 1]--;
                  }
               }
               if (actionGauges[b << 2] >= actionGauges[(b << 2) + 1]) {
                  this.currentUnit = b;
                  this.targetUnit = this.currentUnit;
                  // Starts the target cursor on the first living opposing unit.
                  moveToNextAliveUnit(0, 1);
                  return true;
               }
            }
         } else {
            short id;
            if (lookupStat(MapData.typeOf(id = unitIndex(this.unitFlags[b])), MapData.variantOf(id), MapData.tileGrid, MapData.hpColumn) > 0) {
               // Pets charge only while the player has at least their MP cost; the guard gauge
               // charges only while the action gauge is off.
               if (BattleManager.currentStats[0][3] >= this.unitMpCosts[b]) {
                  if (actionGauges[b << 2] != -1) {
                     actionGauges[b << 2] += this.unitCharge[b];
                     this.unitChargeTicks[b]++;
                  }
                  if (actionGauges[(b << 2) + 2] != -1 && actionGauges[b << 2] == -1) {
                     actionGauges[(b << 2) + 2] += this.unitCharge[b];
                     this.unitChargeTicks[b]++;
                  }
                  // Every tenth charging tick costs the player unitMpCosts[b] MP, so a cost of 3
                  // takes 3 MP per ten ticks.
                  if (this.unitChargeTicks[b] % 10 == 0) {
                     BattleManager.currentStats[0][3] -= this.unitMpCosts[b];
                     this.unitChargeTicks[b] = 0;
                  }
               }
               int hp = lookupStat(MapData.typeOf(unitIndex(this.unitFlags[b])), MapData.variantOf(unitIndex(this.unitFlags[b])), MapData.tileGrid, MapData.hpColumn);
               int maxHp = lookupStat(MapData.typeOf(unitIndex(this.unitFlags[b])), MapData.variantOf(unitIndex(this.unitFlags[b])), MapData.tileGrid, MapData.maxHpColumn);
               // A pet that dies from a drain is hidden and its HP stored as 0.
               if (this.comboHits[b][5] > 0 && this.comboHits[b][5] % 8 == 1) {
                  addAmountText(unitSprites[b], true, maxHp * this.comboHits[b][4] / 100, false, -1);
                  int remaining;
                  if ((remaining = hp - maxHp * this.comboHits[b][4] / 100) <= 0) {
                     this.comboHits[b][4] = 0;
                     this.comboHits[b][5] = 0;
                     unitSprites[b].setVisible(false);
                     storeStat(MapData.typeOf(unitIndex(this.unitFlags[b])), MapData.variantOf(unitIndex(this.unitFlags[b])), MapData.tileGrid, MapData.hpColumn, (short) 0);
                     return false;
                  }
                  storeStat(MapData.typeOf(unitIndex(this.unitFlags[b])), MapData.variantOf(unitIndex(this.unitFlags[b])), MapData.tileGrid, MapData.hpColumn, (short) remaining);
               }
               for (int k = 0; k < 6; k++) {
                  if (this.comboHits[b][(k << 1) + 1] > 0) {
                     this.comboHits[b][(k << 1) + 1]--;
                  }
               }
               // The guard gauge is clamped at max so applyGuard's full test stays exact.
               if (actionGauges[(b << 2) + 2] >= actionGauges[(b << 2) + 3] && actionGauges[(b << 2) + 3] != -1) {
                  actionGauges[(b << 2) + 2] = actionGauges[(b << 2) + 3];
               }
               if (actionGauges[b << 2] >= actionGauges[(b << 2) + 1] && actionGauges[(b << 2) + 1] != -1) {
                  this.currentUnit = b;
                  this.targetUnit = this.currentUnit;
                  selectionCursor.setPosition(unitSprites[this.currentUnit].posX, unitSprites[this.currentUnit].posY, (byte) 0);
                  selectionCursor.setVisible(true);
                  moveToNextAliveUnit(0, 1);
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * One tick for each opposing unit, in index order. The first full action timer becomes the
    * attacker in selectedTarget and sourceUnit, and chooseNextEnemy picks its victim. Returns
    * false if none is ready or when the last leader falls to a drain.
    */
   private boolean tickEnemyGauges() {
      for (byte b = 0; b < this.allyCount; b++) {
         if (isAlly(this.unitIds[b])) {
            if (this.unitStats[b][2] > 0) {
               if (this.statusTimers[b][3] <= 0) {
                  this.unitTimers[b << 2] += this.unitSpeeds[b];
               }
               if (this.statusTimers[b][1] > 0 && this.statusTimers[b][1] % 20 == 1) {
                  addAmountText(unitSprites[b + this.enemyCount], false, this.unitMaxHp[b] * this.statusTimers[b][0] / 100, false, b);
                  this.unitStats[b][2] -= this.unitMaxHp[b] * this.statusTimers[b][0] / 100;
                  if (this.unitStats[b][2] <= 0) {
                     this.unitStats[b][2] = 0;
                     unitSprites[this.enemyCount + b].setVisible(false);
                     // A leader dying from a drain takes its followers with it: the units from b
                     // to b + column 10 are hidden, and each follower's HP is set to 0.
                     for (int k = b; k <= this.unitStats[b][10] + b; k++) {
                        unitSprites[this.enemyCount + k].setVisible(false);
                        if (!isAlly(this.unitIds[k])) {
                           this.unitStats[k][MapData.hpColumn] = 0;
                        }
                     }
                     this.statusTimers[b][0] = 0;
                     this.statusTimers[b][1] = 0;
                     if (allEnemiesDefeated()) {
                        setScreenState(11);
                        return false;
                     }
                     // The remaining units still tick this frame.
                     continue;
                  }
               }
               for (int k = 0; k < 6; k++) {
                  if (this.statusTimers[b][(k << 1) + 1] > 0) {
                     this.statusTimers[b][(k << 1) + 1]--;
                  }
               }
               if (this.unitTimers[b << 2] >= this.unitTimers[(b << 2) + 1]) {
                  this.selectedTarget = b;
                  this.sourceUnit = this.selectedTarget;
                  this.targetUnit = -1;
                  chooseNextEnemy(Bytes.randomRange(0, 100), 1);
                  this.targetUnit = this.currentUnit;
                  return true;
               }
            }
         } else if (this.unitStats[b][MapData.hpColumn] > 0) {
            if (this.statusTimers[b][3] <= 0) {
               if (this.unitTimers[b << 2] != -1) {
                  this.unitTimers[b << 2] += this.unitSpeeds[b];
               }
               if (this.unitTimers[(b << 2) + 2] != -1) {
                  this.unitTimers[(b << 2) + 2] += this.unitSpeeds[b];
               }
            }
            if (this.statusTimers[b][5] > 0 && this.statusTimers[b][5] % 8 == 1) {
               int loss = this.unitStats[b][MapData.hpColumn] * this.statusTimers[b][4] / 100;
               addAmountText(unitSprites[b + this.enemyCount], false, loss, false, b);
               this.unitStats[b][MapData.hpColumn] -= loss;
               if (this.unitStats[b][MapData.hpColumn] <= 0) {
                  this.unitStats[b][MapData.hpColumn] = 0;
                  unitSprites[this.enemyCount + b].setVisible(false);
                  this.statusTimers[b][4] = 0;
                  this.statusTimers[b][5] = 0;
               }
            }
            for (int k = 0; k < 6; k++) {
               if (this.statusTimers[b][(k << 1) + 1] > 0) {
                  this.statusTimers[b][(k << 1) + 1]--;
               }
            }
            // The guard timer is clamped at max; the action timer fires only when it has a max.
            if (this.unitTimers[(b << 2) + 2] >= this.unitTimers[(b << 2) + 3] && this.unitTimers[(b << 2) + 2] != -1) {
               this.unitTimers[(b << 2) + 2] = this.unitTimers[(b << 2) + 3];
            }
            if (this.unitTimers[b << 2] >= this.unitTimers[(b << 2) + 1] && this.unitTimers[(b << 2) + 1] != -1) {
               this.selectedTarget = b;
               this.sourceUnit = this.selectedTarget;
               this.targetUnit = -1;
               chooseNextEnemy(Bytes.randomRange(0, 100), 1);
               this.targetUnit = this.currentUnit;
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Arrow handling moves playerSprite between animation frames, and those frames are the
    * commands. Frame 5 is reachable only when MainGameCanvas.hintEnabled. Confirm records the
    * frame in lastCommand and acts on it.
    */
   private void handleCommandMenu() {
      if (MainGameCanvas.wasPressed(4112)) {
         switch (this.playerSprite.animation) {
            case 3:
               this.playerSprite.setAnimation((byte) 0);
               return;
            default:
               this.playerSprite.setAnimation((byte) 2);
               return;
         }
      }
      if (MainGameCanvas.wasPressed(8256)) {
         switch (this.playerSprite.animation) {
            case 2:
               this.playerSprite.setAnimation((byte) 0);
               return;
            default:
               this.playerSprite.setAnimation((byte) 3);
               return;
         }
      }
      if (MainGameCanvas.wasPressed(16388)) {
         switch (this.playerSprite.animation) {
            case 1:
               if (MainGameCanvas.hintEnabled) {
                  this.playerSprite.setAnimation((byte) 5);
                  return;
               }
               break;
            case 4:
               this.playerSprite.setAnimation((byte) 0);
               return;
            case 5:
               return;
            default:
               this.playerSprite.setAnimation((byte) 1);
               return;
         }
      } else {
         if (MainGameCanvas.wasPressed(33024)) {
            switch (this.playerSprite.animation) {
               case 1:
                  this.playerSprite.setAnimation((byte) 0);
                  return;
               case 5:
                  this.playerSprite.setAnimation((byte) 1);
                  return;
               default:
                  this.playerSprite.setAnimation((byte) 4);
                  return;
            }
         }
         if (MainGameCanvas.wasPressed(196640)) {
            // The current indexes are saved so the next menu can cancel back to them.
            this.targetUnit = this.currentUnit;
            this.sourceUnit = this.selectedTarget;
            lastCommand = this.playerSprite.animation;
            switch (this.playerSprite.animation) {
               case 0:
                  // Frame 0 opens the skill menu.
                  actionMode = -100;
                  setScreenState(3);
                  return;
               case 1:
               case 2:
               case 4:
                  // Frames 1, 2 and 4 open PlayerStats page 2 in state 5, and frame 3 opens page 4
                  // in state 6; both states hand control back here.
                  actionMode = -100;
                  setScreenState(5);
                  PlayerStats.start(2);
                  break;
               case 3:
                  actionMode = -100;
                  setScreenState(6);
                  PlayerStats.start(4);
                  MainGameCanvas.showEffects = true;
                  return;
               case 5:
                  actionMode = -100;
                  MainGameCanvas.sendSms(-7, true);
                  return;
               default:
                  break;
            }
         }
         // The right soft key is the escape command (state 10).
         if (MainGameCanvas.wasPressed(262144)) {
            setScreenState(10);
         }
      }
   }

   /**
    * Stores the state, then runs its entry work: menu resets, skill-list counting and costs,
    * result setup, and the defeat toast. States 0, 2, 6, 7 and 13 only store the value.
    */
   public final void setScreenState(int state) {
      this.screenState = state;
      switch (this.screenState) {
         case -2:
            menuIndex = 0;
            break;
         case -1:
            this.selectedSkillId = -1;
            return;
         case 0:
            return;
         case 1:
            this.selectedSkillId = -1;
            return;
         case 2:
            return;
         case 3:
            // The list is sorted and counted before updateSkillCost reads row 0.
            this.scrollTop = 0;
            this.selectedSkillRow = 0;
            this.learnedSkillCount = countLearnedSkills(this.currentUnit);
            updateSkillCost();
            return;
         case 5:
            pendingItemIndex = -1;
            return;
         case 6:
            return;
         case 7:
            return;
         case 11:
            this.battleEnded = true;
            this.pendingCount = -1;
            this.pendingEvent = -1;
            this.selectedSkillId = -1;
            // Winning restores a third of max MP, capped at max: 50 of 90 becomes 80.
            BattleManager.currentStats[0][3] += BattleManager.maxStats[0][3] / 3;
            if (BattleManager.currentStats[0][3] > BattleManager.maxStats[0][3]) {
               BattleManager.currentStats[0][3] = BattleManager.maxStats[0][3];
               return;
            }
            break;
         case 12:
            retreatRequested = false;
            this.selectedSkillId = -1;
            UiPainter.showToast("战斗失败", 14732264);
            return;
         case 13:
            return;
         default:
            break;
      }
   }

   /**
    * The order matters: initTeams sets enemyCount, initFormation sets allyCount, both size the
    * status arrays, loadImages needs enemyCount, and initEnemies needs all of it.
    */
   private void initBattle() {
      // The origin is the world point under the screen centre (120, 160), so formations are
      // centred on screen at battle start.
      this.originX = 120 + Camera.getCameraX();
      this.originY = 160 + Camera.getCameraY();
      initTeams();
      initFormation();
      this.comboHits = new int[this.enemyCount][12];
      this.statusTimers = new int[this.allyCount][12];
      this.rewardList = new int[2];
      this.unitChargeTicks = new int[6];
      this.rewardTimer = 0;
      this.rewardStep = 0;
      // Centres the HUD slots on the 240 px width: gridHeight 4 and cellSize 24 give (240 - 124)/2
      // + 20 = 78.
      menuLeftX = (240 - MapData.gridHeight * (MapData.cellSize + 7) >> 1) + 20;
      if (ActorRegistry.markerImage != null) {
         this.statusIconImage = ActorRegistry.markerImage;
      } else {
         this.statusIconImage = ActorRegistry.loadImage("/f/b");
      }
      loadImages();
      initEnemies();
   }

   private void loadImages() {
      this.backgroundImage = ActorRegistry.loadImage("/f/F_BG");
      if (uiImage == null) {
         uiImage = ActorRegistry.loadImage("/f/fightUI");
      }
      actionBarImage = ActorRegistry.loadImage("/f/h");
      // Only slot 0 is loaded; the other effect sprites are copies of it.
      for (int i = 0; i < this.hitEffects.length; i++) {
         if (i == 0) {
            this.hitEffects[i] = ActorRegistry.loadScene(305);
         } else {
            this.hitEffects[i] = Actor.copy(this.hitEffects[0]);
         }
         this.hitEffects[i].setVisible(false);
      }
      cursorSprite = Actor.copy(ActorRegistry.menuScene);
      cursorSprite.setVisible(false);
      selectionCursor = ActorRegistry.loadScene(258);
      selectionCursor.setVisible(false);
      this.endButton = ActorRegistry.createMonster("505", 505);
      this.endButton.setVisible(false);
      hudImage = ActorRegistry.loadImage("/f/hi");
      // One effect per pet, so enemyCount - 1 of them.
      attackEffects = new Actor[this.enemyCount - 1];
      for (int i = 0; i < attackEffects.length; i++) {
         if (i == 0) {
            attackEffects[i] = ActorRegistry.loadScene(257);
         } else {
            attackEffects[i] = Actor.copy(attackEffects[0]);
         }
         attackEffects[i].setVisible(false);
      }
      this.arrowSprite = Actor.copy(this.hitEffects[0]);
      this.arrowSprite.setVisible(false);
   }

   /**
    * Releases the MapData rows of pets that ended at 0 HP or below, drops sprite and image
    * references, runs the garbage collector, and reloads the images used outside battle.
    */
   public final void releaseResources() {
      for (int i = 1; i < this.enemyCount; i++) {
         if (MapData.tileGrid[this.unitTypeIds[i - 1]][MapData.hpColumn] <= 0) {
            MapData.clearSlot(this.unitTypeIds[i - 1]);
         }
      }
      for (int i = 0; i < this.enemyCount + this.allyCount; i++) {
         unitSprites[i] = null;
      }
      this.playerSprite = null;
      for (int i = 0; i < this.menuButtons.length; i++) {
         this.menuButtons[i] = null;
      }
      lastCommand = -1;
      selectedSkill = -1;
      this.backgroundImage = null;
      selectionCursor = null;
      for (int i = 0; i < attackEffects.length; i++) {
         attackEffects[i] = null;
      }
      hudImage = null;
      actionBarImage = null;
      System.gc();
      UiPainter.cachedImage = ActorRegistry.loadImage("/h/bg");
      ActorRegistry.digitImages[3] = ActorRegistry.loadImage("/u/n3");
   }

   /**
    * Builds the opposing side after setupParty has built the player side. It resets the fifteen
    * effect slots, fills every opposing gauge with -1 so unused pairs stay off, loads each unit's
    * stats and sprite, then computes rewards and the level preview.
    */
   private void initEnemies() {
      this.playerSprite = ActorRegistry.loadScene(200);
      this.playerSprite.setPosition(this.originX - 1, this.originY, (byte) 0);
      this.playerSprite.setVisible(true);
      this.pointerSprite = ActorRegistry.loadScene(201);
      this.pointerSprite.setPosition(this.originX, this.originY + 2, MainGameCanvas.hintEnabled ? (byte) 1 : (byte) 0);
      this.pointerSprite.setVisible(true);
      for (int i = 0; i < 15; i++) {
         for (int k = 0; k < this.damageTextData[i].length; k++) {
            this.damageTextData[i][k] = 0;
         }
         this.critFlags[i] = false;
      }
      // Restarts the effect ring so slot 0 is written first.
      this.effectSlot = 0;
      setupParty(false);
      for (byte b = 0; b < 15; b++) {
         if (b == 0) {
            this.damageNumbers[b] = ActorRegistry.loadScene(259);
         } else {
            this.damageNumbers[b] = Actor.copy(this.damageNumbers[0]);
         }
         this.damageNumbers[b].setVisible(false);
      }
      this.unitTimers = new int[this.allyCount << 2];
      this.unitSpeeds = new int[this.allyCount];
      this.unitStats = new int[this.allyCount][];
      this.unitLevels = new byte[this.allyCount];
      this.unitStatus = new int[this.allyCount];
      this.unitNames = new String[this.allyCount];
      this.unitMaxHp = new int[this.allyCount];
      this.unitHeights = new byte[this.allyCount];
      // Every timer starts at -1 (off); leaders then get only an action timer, and followers
      // whatever their skill slot gives them.
      for (int i = 0; i < this.unitTimers.length; i++) {
         this.unitTimers[i] = -1;
      }
      for (int i = 0; i < this.allyCount; i++) {
         if (MainGameCanvas.scriptedBattle) {
            if (isAlly(this.unitIds[i])) {
               // Leaders start empty with the max from column 7, speed from column 5 and a sprite
               // scene from column 9.
               this.unitTimers[i << 2] = 0;
               this.unitTimers[(i << 2) + 1] = unitTable[unitIndex(this.unitIds[i])][7];
               this.unitSpeeds[i] = unitTable[unitIndex(this.unitIds[i])][5];
               this.unitStatus[i] = 0;
               unitSprites[i + this.enemyCount] = ActorRegistry.loadScene(unitTable[unitIndex(this.unitIds[i])][9]);
            } else {
               initPetGauge(i, MapData.itemTable, this.unitIds, this.unitTimers, this.unitSpeeds, this.unitStatus, false);
            }
            initScriptedUnit(i);
         } else {
            if (isAlly(this.unitIds[i])) {
               this.unitTimers[i << 2] = 0;
               this.unitTimers[(i << 2) + 1] = unitData[unitIndex(this.unitIds[i])][7];
               this.unitSpeeds[i] = unitData[unitIndex(this.unitIds[i])][5];
               this.unitStatus[i] = 0;
               unitSprites[i + this.enemyCount] = ActorRegistry.loadScene(unitData[unitIndex(this.unitIds[i])][9]);
            } else {
               initPetGauge(i, MapData.itemTable, this.unitIds, this.unitTimers, this.unitSpeeds, this.unitStatus, false);
            }
            initEnemyUnit(i);
         }
         if (isAlly(this.unitIds[i])) {
            // Starting HP becomes the max used by HP bars.
            this.unitMaxHp[i] = this.unitStats[i][2];
            this.unitHeights[i] = (byte) this.unitStats[i][8];
         } else {
            this.unitMaxHp[i] = this.unitStats[i][MapData.maxHpColumn];
            this.unitHeights[i] = (byte) this.unitStats[i][8];
         }
         unitSprites[i + this.enemyCount].setPosition(this.originX + this.unitPositions[i][0], this.originY + this.unitPositions[i][1], (byte) 0);
         unitSprites[i + this.enemyCount].setVisible(true);
         // Opposing units follow the player side in turnOrder.
         this.turnOrder[i + this.enemyCount] = (byte) (i + this.enemyCount);
      }
      if (MainGameCanvas.scriptedBattle) {
         setScriptedRewards();
      } else {
         // Money is moneyFactor of the first unit's level times a 70 to 140 percent roll: level 12
         // and a roll of 100 give 21.
         this.rewardList[1] = moneyFactor(this.unitLevels[0]) * Bytes.randomRange(70, 140) / 100;
      }
      // Experience from every leader was summed into rewardList[0] in initEnemyUnit and is handed
      // to previewLevelGain here.
      for (int i = 0; i < 1; i++) {
         this.rewardBuffer[0] = this.rewardList[0];
         previewLevelUps(0, false);
      }
      // resultIndex -1 makes drawVictory show the banner before the first entry.
      this.resultCount = (byte) this.rewardList.length;
      this.resultIndex = -1;
      sortTurnOrder(-1);
   }

   /**
    * Leaders get a level of encounterLevel or one below, at least 1, and stats from the growth
    * curves; each adds experience and may add one drop. Followers copy their row from
    * MapData.itemTable.
    */
   private void initEnemyUnit(int index) {
      if (isAlly(this.unitIds[index])) {
         // encounterLevel 1 with a roll of -1 gives 0, which is clamped to 1.
         this.unitLevels[index] = (byte) (encounterLevel + Bytes.randomRange(-1, 0));
         if (this.unitLevels[index] < 1) {
            this.unitLevels[index] = 1;
         }
         this.unitNames[index] = nameTable[this.unitIds[index] & 0xffff];
         this.unitStats[index] = new int[unitDataColumns];
         for (int k = 0; k < unitDataColumns; k++) {
            if (k == 0) {
               this.unitStats[index][k] = scaledAttack(this.unitIds[index] & 0xffff, this.unitLevels[index]);
            } else if (k == 2) {
               this.unitStats[index][k] = scaledHp(this.unitIds[index] & 0xffff, this.unitLevels[index]);
            } else if (k == 1) {
               this.unitStats[index][k] = scaledDefense(this.unitIds[index] & 0xffff, this.unitLevels[index]);
            } else {
               this.unitStats[index][k] = unitData[this.unitIds[index] & 0xffff][k];
            }
         }
         // Base experience is quad(L-1)² + linear(L-1) + constant from levelCurveTable row 1, plus
         // the decade bonus from levelBonusTable row 8.
         int exp = levelCurveTable[1][coefQuadIndex] * (this.unitLevels[index] - 1) * (this.unitLevels[index] - 1) + levelCurveTable[1][coefLinearIndex] * (this.unitLevels[index] - 1) + levelCurveTable[1][coefConstIndex]
                 + levelBonusTable[8][(this.unitLevels[index] - 1) / 10];
         for (int n = 0; n < 1; n++) {
            byte playerLevel;
            if ((playerLevel = BattleManager.getLevel()) >= ScriptRunner.levelCap && ScriptRunner.levelCap != -1) {
               this.rewardList[0] += 0;
            } else {
               // Adjusted by a fifth per level of difference, floored at 1, then multiplied by
               // expMultiplier: base 40 at level 8 gives 56 against player level 6 and 1
               // against 13. Nothing is added at or above ScriptRunner.levelCap unless it is -1.
               this.rewardList[0] += (exp + (this.unitLevels[index] - playerLevel) * exp / 5 > 0 ? exp + (this.unitLevels[index] - playerLevel) * exp / 5 : 1) * expMultiplier;
            }
         }
         // Each leader grows rewardList by one slot for a drop.
         if (Bytes.randomRange(0, 100) <= this.dropChance) {
            int[] oldList;
            int length = (oldList = this.rewardList).length;
            this.rewardList = new int[this.rewardList.length + 1];
            System.arraycopy(oldList, 0, this.rewardList, 0, length);
            // The drop comes from dropTable's row for the unit's 10-level band, with the column
            // chosen at random.
            this.rewardList[length] = dropTable[(this.unitLevels[index] - 1) / 10][Bytes.randomRange(0, dropColumns - 1)];
            return;
         }
      } else {
         // Followers get the base columns plus room for their skill list; only the base columns
         // are copied, and the level goes to unitLevels instead.
         this.unitStats[index] = new int[MapData.gridWidth + lookupStat(MapData.typeOf(unitIndex(this.unitIds[index])), MapData.variantOf(unitIndex(this.unitIds[index])), MapData.itemTable, MapData.skillListColumn)];
         for (int k = 0; k < MapData.gridWidth; k++) {
            if (k == MapData.levelColumn) {
               this.unitLevels[index] = (byte) lookupStat(MapData.typeOf(unitIndex(this.unitIds[index])), MapData.variantOf(unitIndex(this.unitIds[index])), MapData.itemTable, MapData.levelColumn);
            } else {
               this.unitStats[index][k] = lookupStat(MapData.typeOf(unitIndex(this.unitIds[index])), MapData.variantOf(unitIndex(this.unitIds[index])), MapData.itemTable, k);
            }
         }
      }
   }

   /**
    * Goes up by one per ten levels: 20 below 10, 21 below 20, through 26 at 60 and above.
    */
   private static short moneyFactor(int level) {
      if (level < 10) {
         return 20;
      }
      if (level < 20) {
         return 21;
      }
      if (level < 30) {
         return 22;
      }
      if (level < 40) {
         return 23;
      }
      if (level < 50) {
         return 24;
      }
      if (level < 60) {
         return 25;
      }
      return 26;
   }

   /**
    * Scripted leaders copy their unitTable row, with HP (column 2) multiplied by 100 and the level
    * from column 11. Followers copy their whole MapData.itemTable row, skill list included.
    */
   private void initScriptedUnit(int index) {
      if (isAlly(this.unitIds[index])) {
         this.unitNames[index] = unitNameTable[unitIndex(this.unitIds[index])];
         this.unitStats[index] = new int[unitTableColumns];
         for (int k = 0; k < unitTableColumns; k++) {
            this.unitStats[index][k] = unitTable[unitIndex(this.unitIds[index])][k];
            if (k == 2) {
               this.unitStats[index][k] *= 100;
            }
         }
         this.unitLevels[index] = (byte) this.unitStats[index][11];
         return;
      }
      this.unitStats[index] = new int[MapData.gridWidth + lookupStat(MapData.typeOf(unitIndex(this.unitIds[index])), MapData.variantOf(unitIndex(this.unitIds[index])), MapData.itemTable, MapData.skillListColumn)];
      for (int k = 0; k < this.unitStats[index].length; k++) {
         if (k == MapData.levelColumn) {
            this.unitLevels[index] = (byte) lookupStat(MapData.typeOf(unitIndex(this.unitIds[index])), MapData.variantOf(unitIndex(this.unitIds[index])), MapData.itemTable, MapData.levelColumn);
         } else {
            this.unitStats[index][k] = lookupStat(MapData.typeOf(unitIndex(this.unitIds[index])), MapData.variantOf(unitIndex(this.unitIds[index])), MapData.itemTable, k);
         }
      }
   }

   /**
    * Experience = column 15 × partySize × expMultiplier × 10, and money = column 16 × 10.
    * Columns 17 to 19 each add an item unless they hold -1.
    */
   private void setScriptedRewards() {
      // With column 15 at 3, partySize 2 and expMultiplier 1, experience is 60.
      this.rewardList[0] = this.unitStats[0][15] * partySize * expMultiplier * 10;
      this.rewardList[1] = this.unitStats[0][16] * 10;
      int[] oldList;
      int length = (oldList = this.rewardList).length;
      int extra = 0;
      // Extra slots are counted first so the list grows only once.
      for (int k = 0; k < 3; k++) {
         if (this.unitStats[0][17 + k] != -1) {
            extra++;
         }
      }
      if (extra != 0) {
         this.rewardList = new int[this.rewardList.length + extra];
         System.arraycopy(oldList, 0, this.rewardList, 0, length);
         for (int k = 0; k < extra; k++) {
            this.rewardList[length + k] = this.unitStats[0][17 + k];
         }
      }
   }

   private void setDefaultDropChance() {
      this.dropChance = 15;
   }

   /**
    * A quadratic in (level - 1) from hpGrowthTable row 1, divided by its divisor, plus the
    * levelBonusTable row 5 decade bonus: coefficients 2, 10, 50 and divisor 1 at level 3 give 78
    * plus the bonus.
    */
   private static int scaledAttack(int type, int level) {
      return (hpGrowthTable[1][coefQuadIndex] * (level - 1) * (level - 1) + hpGrowthTable[1][coefLinearIndex] * (level - 1) + hpGrowthTable[1][coefConstIndex]) / hpGrowthTable[1][divisorIndex]
              + levelBonusTable[5][(level - 1) / 10];
   }

   /**
    * Same curve shape from bonusStatTable row 1 plus the levelBonusTable row 7 bonus.
    */
   private static int scaledHp(int type, int level) {
      return (bonusStatTable[1][coefQuadIndex] * (level - 1) * (level - 1) + bonusStatTable[1][coefLinearIndex] * (level - 1) + bonusStatTable[1][coefConstIndex]) / bonusStatTable[1][divisorIndex]
              + levelBonusTable[7][(level - 1) / 10];
   }

   /**
    * Same curve shape from attackGrowthTable row 1 plus the levelBonusTable row 6 bonus.
    */
   private static int scaledDefense(int type, int level) {
      return (attackGrowthTable[1][coefQuadIndex] * (level - 1) * (level - 1) + attackGrowthTable[1][coefLinearIndex] * (level - 1) + attackGrowthTable[1][coefConstIndex]) / attackGrowthTable[1][divisorIndex]
              + levelBonusTable[6][(level - 1) / 10];
   }

   /**
    * Reads /d/<s>.hy with DataInputStream's big-endian shorts. Each table is a row count and
    * column count followed by its cells, in this order: unitData, drops, skills, then four growth
    * tables and the level curve. The last table gives a length for each row and stores ints.
    */
   public static void loadEnemyData(String s) {
      try {
         DataInputStream stream;
         short rows = (stream = new DataInputStream(BattleScreen.class
                 .getResourceAsStream(new StringBuffer().append("/d/").append(s).append(".hy").toString())))
                 .readShort();
         unitDataColumns = stream.readShort();
         unitData = new short[rows][unitDataColumns];
         for (int i = 0; i < rows; i++) {
            for (int k = 0; k < unitDataColumns; k++) {
               unitData[i][k] = stream.readShort();
            }
         }
         short dropRows = stream.readShort();
         dropColumns = stream.readShort();
         dropTable = new short[dropRows][dropColumns];
         for (int i = 0; i < dropRows; i++) {
            for (int k = 0; k < dropColumns; k++) {
               dropTable[i][k] = stream.readShort();
            }
         }
         short skillRows = stream.readShort();
         BattleManager.skillColumns = stream.readShort();
         BattleManager.unitStates = new short[skillRows][BattleManager.skillColumns];
         for (int i = 0; i < skillRows; i++) {
            for (int k = 0; k < BattleManager.skillColumns; k++) {
               BattleManager.unitStates[i][k] = stream.readShort();
            }
         }
         short baseRows = stream.readShort();
         short baseColumns = stream.readShort();
         baseStatTable = new short[baseRows][baseColumns];
         for (int i = 0; i < baseRows; i++) {
            for (int k = 0; k < baseColumns; k++) {
               baseStatTable[i][k] = stream.readShort();
            }
         }
         short bonusRows = stream.readShort();
         short bonusColumns = stream.readShort();
         bonusStatTable = new short[bonusRows][bonusColumns];
         for (int i = 0; i < bonusRows; i++) {
            for (int k = 0; k < bonusColumns; k++) {
               bonusStatTable[i][k] = stream.readShort();
            }
         }
         short hpRows = stream.readShort();
         short hpColumns = stream.readShort();
         hpGrowthTable = new short[hpRows][hpColumns];
         for (int i = 0; i < hpRows; i++) {
            for (int k = 0; k < hpColumns; k++) {
               hpGrowthTable[i][k] = stream.readShort();
            }
         }
         short attackRows = stream.readShort();
         short attackColumns = stream.readShort();
         attackGrowthTable = new short[attackRows][attackColumns];
         for (int i = 0; i < attackRows; i++) {
            for (int k = 0; k < attackColumns; k++) {
               attackGrowthTable[i][k] = stream.readShort();
            }
         }
         short curveRows = stream.readShort();
         short curveColumns = stream.readShort();
         levelCurveTable = new short[curveRows][curveColumns];
         for (int i = 0; i < curveRows; i++) {
            for (int k = 0; k < curveColumns; k++) {
               levelCurveTable[i][k] = stream.readShort();
            }
         }
         short bonusTableRows;
         levelBonusTable = new int[bonusTableRows = stream.readShort()][];
         for (int i = 0; i < bonusTableRows; i++) {
            short length = stream.readShort();
            levelBonusTable[i] = new int[length];
            for (int k = 0; k < length; k++) {
               levelBonusTable[i][k] = stream.readInt();
            }
         }
         stream.close();
         System.gc();
         return;
      } catch (IOException e) {
         return;
      }
   }

   /**
    * Reads a byte count, that many UTF names, a byte column count, and then one row of shorts for
    * each name.
    */
   public static void loadScriptedData(String s) {
      try {
         DataInputStream stream;
         unitNameCount = (stream = new DataInputStream(BattleScreen.class
                 .getResourceAsStream(new StringBuffer().append("/d/").append(s).append(".hy").toString())))
                 .readByte();
         unitNameTable = new String[unitNameCount];
         for (int i = 0; i < unitNameCount; i++) {
            unitNameTable[i] = stream.readUTF();
         }
         unitTableColumns = stream.readByte();
         unitTable = new short[unitNameCount][unitTableColumns];
         for (int i = 0; i < unitNameCount; i++) {
            for (int k = 0; k < unitTableColumns; k++) {
               unitTable[i][k] = stream.readShort();
            }
         }
         stream.close();
         System.gc();
         return;
      } catch (IOException e) {
         return;
      }
   }

   /**
    * start true places the caster's effect Monster and pays MP. For a skill, it hides player-side
    * sprites when column 5 is nonzero and plays the caster's column 6 animation unless column 5 is
    * -1. start false hides the effect and puts the player side back.
    */
   private void showActionEffect(boolean start) {
      if (start) {
         switch (actionMode) {
            case -1:
               // Mode -1 centres on the caster, mode 1 on the target, and mode 2 on the caster's
               // row; the frame comes from skill column 4, or 0 for items.
               this.menuButtons[this.targetUnit].setPosition(this.originX + this.enemyPositions[this.currentUnit][0] + 60, this.originY + this.enemyPositions[this.currentUnit][1] - 70, selectedSkill == -1 ? (byte) BattleManager.unitStates[this.selectedSkillId][4] : (byte) 0);
               break;
            case 1:
               this.menuButtons[this.targetUnit].setPosition(this.originX + this.unitPositions[this.selectedTarget][0] + 60, this.originY + this.unitPositions[this.selectedTarget][1] - 70, selectedSkill == -1 ? (byte) BattleManager.unitStates[this.selectedSkillId][4] : (byte) 0);
               break;
            case 2:
               this.menuButtons[this.targetUnit].setPosition(this.originX + this.enemyPositions[this.targetUnit][0] + 60, this.originY + this.enemyPositions[0][1] - 70, selectedSkill == -1 ? (byte) BattleManager.unitStates[this.selectedSkillId][4] : (byte) 0);
               break;
            default:
               break;
         }
         this.menuButtons[this.targetUnit].setVisible(true);
         if (selectedSkill == -1) {
            if (BattleManager.unitStates[this.selectedSkillId][5] != 0) {
               for (byte b = 0; b < this.enemyCount; b++) {
                  unitSprites[b].setVisible(false);
               }
            }
            switch (BattleManager.unitStates[this.selectedSkillId][5]) {
               case -1:
                  sortTurnOrder(-1);
                  break;
               default:
                  unitSprites[this.targetUnit].setAnimation((byte) BattleManager.unitStates[this.selectedSkillId][6]);
                  unitSprites[this.targetUnit].setVisible(true);
                  sortTurnOrder(-1);
                  break;
            }
            // A negative cost is not added as MP.
            BattleManager.currentStats[this.targetUnit][3] -= this.spellCost > 0 ? this.spellCost : 0;
            return;
         }
         for (byte b = 0; b < this.enemyCount; b++) {
            unitSprites[b].setVisible(false);
         }
         unitSprites[0].setVisible(true);
         sortTurnOrder(-1);
         // Items recompute spellCost from BattleManager.skillTable column 3 before paying it.
         this.spellCost = BattleManager.maxStats[0][3] * BattleManager.skillTable[selectedSkill / 100][selectedSkill % 100][3] / 100;
         BattleManager.currentStats[0][3] -= this.spellCost;
         return;
      }
      this.menuButtons[this.targetUnit].setVisible(false);
      for (byte b = 0; b < this.enemyCount; b++) {
         if (isAlly(this.unitFlags[b])) {
            // A fallen player is placed in pose 3 instead of pose 0.
            unitSprites[b].setPosition(this.originX + this.enemyPositions[b][0], this.originY + this.enemyPositions[b][1], BattleManager.currentStats[b][2] > 0 ? (byte) 0 : (byte) 3);
         }
         if (!isAlly(this.unitFlags[b])) {
            if (MapData.tileGrid[this.unitTypeIds[b - 1]][MapData.hpColumn] > 0) {
               unitSprites[b].setVisible(true);
            }
         } else {
            unitSprites[0].setVisible(true);
         }
      }
      sortTurnOrder(-1);
   }

   /**
    * enemyCount is the pet count plus the player. unitTypeIds lists MapData rows that have both a
    * type and a variant, and the packed ids go into unitFlags. Positions are laid out around the
    * player, and each pet's effect ids come from angleTable.
    */
   private void initTeams() {
      this.enemyCount = countPets() + 1;
      this.unitTypeIds = new short[this.enemyCount - 1];
      int count = 0;
      for (int i = 0; i < MapData.gridCapacity; i++) {
         if (MapData.tileGrid[i][MapData.typeColumn] != -1 && MapData.tileGrid[i][MapData.variantColumn] != -1) {
            this.unitTypeIds[count] = (short) i;
            count++;
         }
      }
      this.unitFlags = new int[this.enemyCount];
      for (int i = 0; i < this.enemyCount; i++) {
         if (i == 0) {
            this.unitFlags[i] = 0 | allyFlag;
         } else {
            this.unitFlags[i] = MapData.packId(MapData.tileGrid[this.unitTypeIds[i - 1]][MapData.typeColumn], MapData.tileGrid[this.unitTypeIds[i - 1]][MapData.variantColumn]) | enemyFlag;
         }
      }
      enemyAngles = new short[this.enemyCount];
      // Player-side formation orbits the point (60, 10).
      this.enemyPositions = orbitPositions(this.enemyCount, 60, 10, enemyAngles, (short) 0);
      this.portraitPositions = new short[this.enemyCount - 1 << 1];
      for (int i = 0; i < this.portraitPositions.length >> 1; i++) {
         this.portraitPositions[i << 1] = angleTable[MapData.typeOf((short) this.unitFlags[i + 1]) << 1];
         this.portraitPositions[(i << 1) + 1] = angleTable[(MapData.typeOf((short) this.unitFlags[i + 1]) << 1) + 1];
      }
   }

   /**
    * 20 × Bytes.cos(angle), shifted right by 9.
    */
   private static int orbitX(int angle) {
      return 20 * Bytes.cos(angle) >> 9;
   }

   /**
    * Same sine scale, raised 20 px.
    */
   private static int orbitY(int angle) {
      return (20 * Bytes.sin(angle) >> 9) - 20;
   }

   // 其余单位按角度均匀排在第一个单位周围
   private int[][] orbitPositions(int count, int x, int y, short[] angles, short start) {
      if (count > 1) {
         // Gaps are 360 / (count - 1) degrees: count 3 gives 180 and 0 (360 wraps), and count 2
         // gives 0.
         for (int i = start; i < count + start; i++) {
            if (i != start) {
               angles[i] = (short) ((360 / (count - 1) >= 360 ? 0 : 360 / (count - 1)) * i);
               angles[i] %= 360;
            }
         }
      }
      // Unit 0 sits at (x, y); the others use angles[0] to angles[count - 2]. Counts above 6 fall
      // back to a single spot.
      switch (count) {
         case 2:
            return new int[][]{{x, y}, {x - orbitX(angles[0]), y + orbitY(angles[0])}};
         case 3:
            return new int[][]{{x, y}, {x - orbitX(angles[0]), y + orbitY(angles[0])},
                    {x - orbitX(angles[1]), y + orbitY(angles[1])}};
         case 4:
            return new int[][]{{x, y}, {x - orbitX(angles[0]), y + orbitY(angles[0])},
                    {x - orbitX(angles[1]), y + orbitY(angles[1])}, {x - orbitX(angles[2]), y + orbitY(angles[2])}};
         case 5:
            return new int[][]{{x, y}, {x - orbitX(angles[0]), y + orbitY(angles[0])},
                    {x - orbitX(angles[1]), y + orbitY(angles[1])}, {x - orbitX(angles[2]), y + orbitY(angles[2])},
                    {x - orbitX(angles[3]), y + orbitY(angles[3])}};
         case 6:
            return new int[][]{{x, y}, {x - orbitX(angles[0]), y + orbitY(angles[0])},
                    {x - orbitX(angles[1]), y + orbitY(angles[1])}, {x - orbitX(angles[2]), y + orbitY(angles[2])},
                    {x - orbitX(angles[3]), y + orbitY(angles[3])}, {x - orbitX(angles[4]), y + orbitY(angles[4])}};
         default:
            return new int[][]{{x, y}};
      }
   }

   /**
    * Leader at (x, y), followers 40 px right, or 30 px with ±23 when there are four units.
    */
   private static int[][] groupPositions(int count, int x, int y) {
      switch (count) {
         case 2:
            return new int[][]{{x, y}, {x + 40, y}};
         case 3:
            return new int[][]{{x, y}, {x + 40, y - 15}, {x + 40, y + 15}};
         case 4:
            return new int[][]{{x, y}, {x + 40, y}, {x + 30, y - 23}, {x + 30, y + 23}};
         default:
            return new int[][]{{x, y}};
      }
   }

   /**
    * Scripted battles build groups from partyIds and unitTable, with followers in columns 20 on.
    * Random battles roll 2 or 3 groups from BattleManager.encounterTypes, with followers from
    * unitData column 10 on and drops enabled.
    */
   private void initFormation() {
      if (MainGameCanvas.scriptedBattle) {
         int slot = 0;
         this.allyCount = partySize;
         // The group sizes are derived from the running total.
         this.formationSizes = new byte[partySize];
         for (int i = 0; i < partySize; i++) {
            this.allyCount += unitTable[partyIds[i]][10];
            if (i == 0) {
               this.formationSizes[i] = (byte) (this.allyCount - (partySize - i - 1));
            } else {
               this.formationSizes[i] = (byte) (this.allyCount - this.formationSizes[i - 1] - (partySize - i - 1));
            }
         }
         this.unitIds = new int[this.allyCount];
         this.unitPositions = new int[this.allyCount][2];
         for (int i = 0; i < partySize; i++) {
            int[][] positions = groupPositions(this.formationSizes[i], -this.formationOffsets[partySize - 1][i][0], this.formationOffsets[partySize - 1][i][1]);
            if (i == 0) {
               this.unitPositions[slot] = positions[slot];
            } else {
               this.unitPositions[slot] = positions[slot - this.formationSizes[0]];
            }
            this.unitIds[slot] = partyIds[i] | allyFlag;
            slot++;
            for (int k = 0; k < unitTable[partyIds[i]][10]; k++) {
               this.unitIds[slot] = unitTable[partyIds[i]][20 + k] | enemyFlag;
               if (i == 0) {
                  this.unitPositions[slot] = positions[slot];
               } else {
                  this.unitPositions[slot] = positions[slot - this.formationSizes[0]];
               }
               slot++;
            }
         }
      } else {
         setDefaultDropChance();
         int slot = 0;
         // allyCount first counts groups, then grows by each group's followers.
         this.allyCount = (byte) Bytes.randomRange(2, 3);
         int groupCount = this.allyCount;
         this.formationSizes = new byte[groupCount];
         enemyIds = new byte[this.allyCount];
         for (int i = 0; i < this.allyCount; i++) {
            enemyIds[i] = BattleManager.encounterTypes[Bytes.randomRange(0, 1)];
         }
         for (int i = 0; i < enemyIds.length; i++) {
            this.allyCount += unitData[enemyIds[i]][10];
            this.formationSizes[i] = (byte) (unitData[enemyIds[i]][10] + 1);
         }
         this.unitIds = new int[this.allyCount];
         this.unitPositions = new int[this.allyCount][2];
         for (int i = 0; i < enemyIds.length; i++) {
            int[][] positions = groupPositions(this.formationSizes[i], -this.formationOffsets[groupCount - 1][i][0], this.formationOffsets[groupCount - 1][i][1]);
            // Leader i takes position 0 of its group layout, and followers take positions 1
            // onward.
            this.unitPositions[slot] = positions[0];
            this.unitIds[slot] = enemyIds[i] | allyFlag;
            slot++;
            for (int k = 0; k < unitData[enemyIds[i]][10]; k++) {
               this.unitIds[slot] = unitData[enemyIds[i]][11 + k] | enemyFlag;
               if (i == 0) {
                  this.unitPositions[slot] = positions[slot];
               } else {
                  this.unitPositions[slot] = positions[k + 1];
               }
               slot++;
            }
         }
      }
   }

   // 按概率抽取一个技能，未命中返回 MapData.noSkill
   private static short rollSkill(int type, int variant, short[][] table) {
      // Finds the unit's row and rolls 0 to 100 against cumulative chances. With chances 20 and
      // 30, a roll of 15 picks the first skill, 40 the second, and 60 neither (noSkill).
      for (int i = 0; i < table.length; i++) {
         if (type == table[i][MapData.typeColumn] && variant == table[i][MapData.variantColumn]) {
            if (table[i][MapData.skillListColumn] <= 0) {
               return MapData.noSkill;
            }
            short s = (short) MapData.skillLevel((int) table[i][MapData.skillListColumn + 1]);
            int roll = Bytes.randomRange(0, 100);
            for (int k = 1; k <= table[i][MapData.skillListColumn]; k++) {
               if (roll <= s) {
                  return table[i][MapData.skillListColumn + k];
               }
               if (k < table[i][MapData.skillListColumn]) {
                  s += MapData.skillLevel((int) table[i][MapData.skillListColumn + k + 1]);
               }
            }
            return MapData.noSkill;
         }
      }
      return MapData.noSkill;
   }

   /**
    * Called when a player-side reaction ends. A dead player is set to 0 HP, the experience reward
    * and level-up count are cleared, and pose 3 plays. A dead pet has its MapData row and gauges
    * wiped; otherwise the pose returns to 0.
    */
   private void refreshAlly(int index) {
      if (!unitSprites[index].inactive) {
         if (isAlly(this.unitFlags[index])) {
            if (BattleManager.currentStats[0][2] <= 0) {
               BattleManager.currentStats[0][2] = 0;
               this.rewardList[index] = 0;
               this.rewardTimer = 0;
               unitSprites[index].setAnimation((byte) 3);
               return;
            }
            unitSprites[index].setAnimation((byte) 0);
            return;
         }
         if (MapData.tileGrid[this.unitTypeIds[index - 1]][MapData.hpColumn] <= 0) {
            MapData.tileGrid[this.unitTypeIds[index - 1]][MapData.hpColumn] = 0;
            unitSprites[index].setVisible(false);
            for (int k = 0; k < MapData.tileGrid[this.unitTypeIds[index - 1]].length; k++) {
               MapData.tileGrid[this.unitTypeIds[index - 1]][k] = -1;
            }
            actionGauges[index << 2] = -1;
            actionGauges[(index << 2) + 1] = -1;
            actionGauges[(index << 2) + 2] = -1;
            actionGauges[(index << 2) + 3] = -1;
            return;
         }
         unitSprites[index].setAnimation((byte) 0);
      }
   }

   /**
    * A leader at 0 HP or below takes its followers down with it: they are hidden and their HP set
    * to 0, and it plays pose 3. Followers are just hidden, and the living return to pose 0.
    */
   private void refreshEnemy(int index) {
      if (!unitSprites[this.enemyCount + index].inactive) {
         if (isAlly(this.unitIds[index])) {
            if (this.unitStats[index][2] <= 0) {
               this.unitStats[index][2] = 0;
               for (int k = index; k <= this.unitStats[index][10] + index; k++) {
                  unitSprites[this.enemyCount + k].setVisible(false);
                  if (!isAlly(this.unitIds[k])) {
                     this.unitStats[k][MapData.hpColumn] = 0;
                  }
               }
               unitSprites[this.enemyCount + index].setAnimation((byte) 3);
               return;
            }
            unitSprites[this.enemyCount + index].setAnimation((byte) 0);
            return;
         }
         if (this.unitStats[index][MapData.hpColumn] <= 0) {
            this.unitStats[index][MapData.hpColumn] = 0;
            unitSprites[this.enemyCount + index].setVisible(false);
            return;
         }
         unitSprites[this.enemyCount + index].setAnimation((byte) 0);
      }
   }

   /**
    * Tests bit 16; the index sits in the low 16 bits.
    */
   private static boolean isAlly(int flags) {
      if ((flags & allyFlag) != 0) {
         return true;
      }
      return false;
   }

   private static short unitIndex(int flags) {
      return (short) (flags & 0xffff);
   }

   /**
    * Source 0 looks up MapData.itemTable; any other source reads MapData.statBlock.
    */
   public static int statOf(int type, int variant, int column, byte source) {
      if (source == 0) {
         return lookupStat(type, variant, MapData.itemTable, column);
      }
      return MapData.statBlock[column];
   }

   /**
    * Returns the column from the first row matching type and variant, or 1 when no row matches.
    */
   private static int lookupStat(int type, int variant, short[][] table, int column) {
      for (int i = 0; i < table.length; i++) {
         if (table[i][MapData.typeColumn] == type && table[i][MapData.variantColumn] == variant) {
            return table[i][column];
         }
      }
      return 1;
   }

   /**
    * Writes every matching row, not just the first.
    */
   private static void storeStat(int type, int variant, short[][] table, int column, short value) {
      for (int i = 0; i < table.length; i++) {
         if (table[i][MapData.typeColumn] == type && table[i][MapData.variantColumn] == variant) {
            table[i][column] = value;
         }
      }
   }

   /**
    * isParty true sets a pet's gauges, MP cost, speed and sprite from its own tileGrid row. Slot 1
    * gives only a guard gauge, 2/4 only an action gauge, and 3/5 both, starting at a random value
    * up to half of max (60 gives 0–30). isParty false does the same for followers starting at 0,
    * with cost 0.
    */
   private void initPetGauge(int index, short[][] table, int[] ids, int[] gauges, int[] speeds, int[] costs, boolean isParty) {
      short id = unitIndex(ids[index]);
      if (isParty) {
         if (table[this.unitTypeIds[index - 1]][MapData.typeColumn] == MapData.typeOf(id) && table[this.unitTypeIds[index - 1]][MapData.variantColumn] == MapData.variantOf(id)) {
            switch (table[this.unitTypeIds[index - 1]][MapData.skillSlot]) {
               case 1:
                  gauges[(index << 2) + 3] = table[this.unitTypeIds[index - 1]][MapData.gaugeColumn];
                  gauges[(index << 2) + 2] = Bytes.randomRange(0, gauges[(index << 2) + 3] / 2);
                  break;
               case 2:
               case 4:
                  gauges[(index << 2) + 1] = table[this.unitTypeIds[index - 1]][MapData.gaugeColumn];
                  gauges[index << 2] = Bytes.randomRange(0, gauges[(index << 2) + 1] / 2);
                  break;
               case 3:
               case 5:
                  gauges[(index << 2) + 1] = table[this.unitTypeIds[index - 1]][MapData.gaugeColumn];
                  gauges[index << 2] = Bytes.randomRange(0, gauges[(index << 2) + 1] / 2);
                  gauges[(index << 2) + 3] = table[this.unitTypeIds[index - 1]][MapData.gaugeColumn];
                  gauges[(index << 2) + 2] = gauges[index << 2];
                  break;
               default:
                  break;
            }
            costs[index] = table[this.unitTypeIds[index - 1]][MapData.costColumn];
            speeds[index] = table[this.unitTypeIds[index - 1]][MapData.speedColumn];
            unitSprites[index] = ActorRegistry.loadScene(table[this.unitTypeIds[index - 1]][MapData.spriteColumn]);
            return;
         }
      } else {
         for (int i = 0; i < table.length; i++) {
            if (table[i][MapData.typeColumn] == MapData.typeOf(id) && table[i][MapData.variantColumn] == MapData.variantOf(id)) {
               switch (table[i][MapData.skillSlot]) {
                  case 1:
                     gauges[(index << 2) + 2] = 0;
                     gauges[(index << 2) + 3] = table[i][MapData.gaugeColumn];
                     break;
                  case 2:
                  case 4:
                     gauges[index << 2] = 0;
                     gauges[(index << 2) + 1] = table[i][MapData.gaugeColumn];
                     break;
                  case 3:
                  case 5:
                     gauges[index << 2] = 0;
                     gauges[(index << 2) + 1] = table[i][MapData.gaugeColumn];
                     gauges[(index << 2) + 2] = 0;
                     gauges[(index << 2) + 3] = table[i][MapData.gaugeColumn];
                     break;
                  default:
                     break;
               }
               costs[index] = 0;
               speeds[index] = table[i][MapData.speedColumn];
               unitSprites[index + this.enemyCount] = ActorRegistry.loadScene(table[i][MapData.spriteColumn]);
            }
         }
      }
   }

   /**
    * defenses arrive sorted, so this returns the smallest value at least min. [5, 12, 30] with min
    * 10 gives 12, and -100 means none qualifies.
    */
   private static int firstAtLeast(int[] values, int count, int min) {
      if (count == 0) {
         return values[0];
      }
      for (int i = 0; i < count; i++) {
         if (values[i] >= min) {
            return values[i];
         }
         if (i == count - 1) {
            return -100;
         }
      }
      return -100;
   }

   /**
    * Records a floating number for damage outside calcDamage and returns the amount. A zero or
    * negative amount records the -2 marker without advancing the slot. With canCrit, only the
    * shown number is raised by 20 percent; the return value is not.
    */
   private short addAmountText(Actor actor, boolean isParty, int amount, boolean canCrit, int index) {
      int x;
      int y;
      if (isParty) {
         x = actor.posX + 20;
         y = actor.posY - 20;
      } else {
         x = actor.posX - 5;
         y = actor.posY - this.unitHeights[index];
      }
      this.damageTextData[this.effectSlot][0] = 20;
      if (amount <= 0) {
         this.damageTextData[this.effectSlot][1] = -2;
         this.damageTextData[this.effectSlot][2] = x - Camera.getCameraX();
         this.damageTextData[this.effectSlot][3] = y - Camera.getCameraY();
         return 0;
      }
      if (canCrit) {
         if (!isParty) {
            if (isAlly(this.unitFlags[index])) {
               if (Bytes.randomRange(0, 100) < BattleManager.currentStats[index][6]) {
                  this.damageTextData[this.effectSlot][1] = amount * 120 / 100;
                  this.critFlags[this.effectSlot] = true;
                  this.hitEffects[this.effectSlot].setPosition(unitSprites[index + this.enemyCount].posX, unitSprites[index + this.enemyCount].posY - this.unitHeights[index] - 20, (byte) 0);
                  this.hitEffects[this.effectSlot].setVisible(true);
               } else {
                  this.damageTextData[this.effectSlot][1] = amount;
               }
            } else if (Bytes.randomRange(0, 100) < lookupStat(MapData.typeOf(unitIndex(this.unitFlags[index])), MapData.variantOf(unitIndex(this.unitFlags[index])), MapData.tileGrid, MapData.critColumn)) {
               this.damageTextData[this.effectSlot][1] = amount * 120 / 100;
               this.critFlags[this.effectSlot] = true;
            } else {
               this.damageTextData[this.effectSlot][1] = amount;
            }
         } else if (isAlly(this.unitIds[index])) {
            if (Bytes.randomRange(0, 100) < this.unitStats[index][6]) {
               this.damageTextData[this.effectSlot][1] = amount * 120 / 100;
               this.critFlags[this.effectSlot] = true;
               this.hitEffects[this.effectSlot].setPosition(unitSprites[index].posX, unitSprites[index].posY - 20, (byte) 0);
               this.hitEffects[this.effectSlot].setVisible(true);
            } else {
               this.damageTextData[this.effectSlot][1] = amount;
            }
         } else if (Bytes.randomRange(0, 100) < this.unitStats[index][MapData.critColumn]) {
            this.damageTextData[this.effectSlot][1] = amount * 120 / 100;
            this.critFlags[this.effectSlot] = true;
            this.hitEffects[this.effectSlot].setPosition(unitSprites[index].posX, unitSprites[index].posY - 20, (byte) 0);
            this.hitEffects[this.effectSlot].setVisible(true);
         } else {
            this.damageTextData[this.effectSlot][1] = amount;
         }
      } else {
         this.damageTextData[this.effectSlot][1] = amount;
      }
      this.damageTextData[this.effectSlot][2] = x - Camera.getCameraX();
      this.damageTextData[this.effectSlot][3] = y - Camera.getCameraY();
      this.effectSlot++;
      if (this.effectSlot >= 15) {
         this.effectSlot = 0;
      }
      return (short) amount;
   }

   /**
    * Slot 0 is the player's gauge, passing (max - current)*32/max to fillScreenTint: 24 for 1200 of
    * 4800. Slots past gridCapacity are drawn locked and empty pet rows as bare boxes. A pet with its
    * action gauge off shows its guard gauge.
    */
   private void drawTopHud(Graphics g) {
      UiPainter.drawRegion(g, uiImage, 34, 0, 17, 34, 0, menuLeftX - 13, 3 + menuTopY);
      for (int i = 0; i <= MapData.gridHeight; i++) {
         if (i == 0) {
            UiPainter.resetClip(g);
            UiPainter.drawImage(g, hudImage, 0, menuLeftX - 45, menuTopY, 0);
            UiPainter.fillScreenTint(g, menuLeftX - 45, menuTopY, 26, (actionGauges[(i << 2) + 1] - actionGauges[i << 2]) * 32 / actionGauges[(i << 2) + 1], 0, 136);
         } else if (i > MapData.gridCapacity) {
            UiPainter.drawFrame(g, menuLeftX + (MapData.cellSize + 7) * (i - 1) + 12, 5 + menuTopY, 24, 24, 11);
            drawSlotCorners(g, menuLeftX + (MapData.cellSize + 7) * (i - 1) + 13, 6 + menuTopY);
            UiPainter.drawRegion(g, uiImage, 27, 35, 14, 15, 0, menuLeftX + (MapData.cellSize + 7) * (i - 1) + 17, 10 + menuTopY);
         } else if (i > this.unitTypeIds.length || MapData.tileGrid[this.unitTypeIds[i - 1]][MapData.typeColumn] == -1 || MapData.tileGrid[this.unitTypeIds[i - 1]][MapData.variantColumn] == -1) {
            UiPainter.drawFrame(g, menuLeftX + (MapData.cellSize + 7) * (i - 1) + 12, 5 + menuTopY, 24, 24, 11);
            drawSlotCorners(g, menuLeftX + (MapData.cellSize + 7) * (i - 1) + 13, 6 + menuTopY);
         } else if (actionGauges[(i << 2) + 1] != -1) {
            if (actionGauges[i << 2] != -1) {
               MapData.drawItemSlot(g, MapData.tileGrid[this.unitTypeIds[i - 1]][MapData.iconColumn], MapData.tileGrid[this.unitTypeIds[i - 1]][MapData.maxHpColumn], MapData.tileGrid[this.unitTypeIds[i - 1]][MapData.hpColumn],
                       actionGauges[i << 2], actionGauges[(i << 2) + 1], menuLeftX + (MapData.cellSize + 7) * (i - 1) + 12, 5 + menuTopY);
            } else {
               MapData.drawItemSlot(g, MapData.tileGrid[this.unitTypeIds[i - 1]][MapData.iconColumn], MapData.tileGrid[this.unitTypeIds[i - 1]][MapData.maxHpColumn], MapData.tileGrid[this.unitTypeIds[i - 1]][MapData.hpColumn],
                       actionGauges[(i << 2) + 2], actionGauges[(i << 2) + 3], menuLeftX + (MapData.cellSize + 7) * (i - 1) + 12, 5 + menuTopY);
            }
         } else {
            MapData.drawItemSlot(g, MapData.tileGrid[this.unitTypeIds[i - 1]][MapData.iconColumn], MapData.tileGrid[this.unitTypeIds[i - 1]][MapData.maxHpColumn], MapData.tileGrid[this.unitTypeIds[i - 1]][MapData.hpColumn],
                    actionGauges[(i << 2) + 2], actionGauges[(i << 2) + 3], menuLeftX + (MapData.cellSize + 7) * (i - 1) + 12, 5 + menuTopY);
         }
      }
   }

   // 护卫单位替目标承受伤害，返回剩余伤害
   private int applyGuard(boolean partySide, int damage, int index) {
      // Candidates are pets with a full guard gauge and HP left. defenses holds their defense
      // stats, and ratios holds damage × 1000 / HP, so a lower ratio means more HP.
      int[] defenses = new int[partySide ? this.enemyCount : this.allyCount];
      int[] ratios = new int[partySide ? this.enemyCount : this.allyCount];
      int count = 0;
      byte leader = 0;
      if (partySide) {
         for (int i = 1; i < this.enemyCount; i++) {
            if (actionGauges[(i << 2) + 2] >= actionGauges[(i << 2) + 3] && actionGauges[(i << 2) + 2] != -1
                    && lookupStat(MapData.typeOf(unitIndex(this.unitFlags[i])), MapData.variantOf(unitIndex(this.unitFlags[i])), MapData.tileGrid, MapData.hpColumn) > 0) {
               defenses[count] = lookupStat(MapData.typeOf(unitIndex(this.unitFlags[i])), MapData.variantOf(unitIndex(this.unitFlags[i])), MapData.tileGrid, MapData.defenseColumn);
               ratios[count] = damage * 1000 / lookupStat(MapData.typeOf(unitIndex(this.unitFlags[i])), MapData.variantOf(unitIndex(this.unitFlags[i])), MapData.tileGrid, MapData.hpColumn);
               count++;
            }
         }
      } else {
         for (int i = (leader = findLeader(index)) + 1; i <= leader + this.unitStats[leader][10]; i++) {
            if (this.unitTimers[(i << 2) + 2] == this.unitTimers[(i << 2) + 3] && this.unitTimers[(i << 2) + 2] != -1 && this.unitStats[i][MapData.hpColumn] > 0) {
               defenses[count] = this.unitStats[i][MapData.defenseColumn];
               ratios[count] = damage * 100 / this.unitStats[i][MapData.hpColumn];
               count++;
            }
         }
      }
      if (count == 0) {
         guardTarget = -1;
         return damage;
      }
      // With the defenses sorted, firstAtLeast finds the weakest guard that still blocks the whole
      // hit: damage 50 with defenses 20 and 60 picks 60.
      if (count > 1) {
         defenses = Bytes.sort(defenses, count);
      }
      int defense = firstAtLeast(defenses, count, damage);
      // Any guard shows endButton and arrowSprite beside the player.
      this.endButton.setPosition(unitSprites[0].posX - 100, unitSprites[0].posY + 10, (byte) 0);
      this.endButton.setVisible(true);
      this.arrowSprite.setPosition(unitSprites[0].posX - 40, unitSprites[0].posY - 20, (byte) 2);
      this.arrowSprite.setVisible(true);
      // If no guard can block it all, the guard with the most HP takes damage minus its defense.
      // If it dies, its row and gauges are wiped and the overflow goes on as damage.
      if (defense == -100) {
         guardTarget = findGuardUnit(partySide, damage, Bytes.sort(ratios, count)[0], (short) MapData.hpColumn, leader);
         if (partySide) {
            short hp = MapData.tileGrid[this.unitTypeIds[guardTarget - 1]][MapData.hpColumn];
            int rest = damage - MapData.tileGrid[this.unitTypeIds[guardTarget - 1]][MapData.defenseColumn];
            short taken = addAmountText(unitSprites[guardTarget], partySide, rest, true, this.selectedTarget);
            applySkillEffect(!partySide, guardTarget, this.selectedTarget);
            short left = (short) (hp - taken);
            resetUnitCooldown(partySide, guardTarget);
            if (left <= 0) {
               MapData.tileGrid[this.unitTypeIds[guardTarget - 1]][MapData.hpColumn] = 0;
               unitSprites[guardTarget].setVisible(false);
               for (int k = 0; k < MapData.tileGrid[this.unitTypeIds[guardTarget - 1]].length; k++) {
                  MapData.tileGrid[this.unitTypeIds[guardTarget - 1]][k] = -1;
               }
               actionGauges[guardTarget << 2] = -1;
               actionGauges[(guardTarget << 2) + 1] = -1;
               actionGauges[(guardTarget << 2) + 2] = -1;
               actionGauges[(guardTarget << 2) + 3] = -1;
               return Math.abs(left);
            }
            MapData.tileGrid[this.unitTypeIds[guardTarget - 1]][MapData.hpColumn] = left;
            return 0;
         }
         int rest = damage - this.unitStats[guardTarget][MapData.defenseColumn];
         short taken = addAmountText(unitSprites[guardTarget + this.enemyCount], !partySide, rest, true, this.currentUnit);
         applySkillEffect(partySide, this.currentUnit, guardTarget);
         this.unitStats[guardTarget][MapData.hpColumn] = this.unitStats[guardTarget][MapData.hpColumn] - taken;
         resetUnitCooldown(partySide, guardTarget);
         if (this.unitStats[guardTarget][MapData.hpColumn] <= 0) {
            int overflow = this.unitStats[guardTarget][MapData.hpColumn];
            this.unitStats[guardTarget][MapData.hpColumn] = 0;
            unitSprites[guardTarget + this.enemyCount].setVisible(false);
            return Math.abs(overflow);
         }
         return 0;
      }
      // A full block by the guard with this defense shows 0, and nothing reaches the target.
      if (partySide) {
         for (int i = 1; i < this.enemyCount; i++) {
            if (actionGauges[(i << 2) + 2] >= actionGauges[(i << 2) + 3] && actionGauges[(i << 2) + 2] != -1
                    && lookupStat(MapData.typeOf(unitIndex(this.unitFlags[i])), MapData.variantOf(unitIndex(this.unitFlags[i])), MapData.tileGrid, MapData.defenseColumn) == defense) {
               guardTarget = i;
               addAmountText(unitSprites[guardTarget], partySide, 0, true, this.selectedTarget);
               applySkillEffect(!partySide, guardTarget, this.selectedTarget);
               break;
            }
         }
      } else {
         for (int i = leader + 1; i <= leader + this.unitStats[leader][10]; i++) {
            if (this.unitTimers[(i << 2) + 2] >= this.unitTimers[(i << 2) + 3] && this.unitTimers[(i << 2) + 2] != -1 && this.unitStats[i][MapData.defenseColumn] == defense
                    && i <= this.unitStats[leader][10] + leader) {
               guardTarget = i;
               addAmountText(unitSprites[guardTarget + this.enemyCount], !partySide, 0, true, this.currentUnit);
               applySkillEffect(partySide, this.currentUnit, guardTarget);
               break;
            }
         }
      }
      // The guard's guard gauge empties after use.
      resetUnitCooldown(partySide, guardTarget);
      return 0;
   }

   /**
    * partySide true sets the pet's guard gauge to 0 and, for slots 3/5, restarts the action gauge
    * the pet menu had turned off.
    */
   private void resetUnitCooldown(boolean partySide, int index) {
      if (index == -1) {
         return;
      }
      if (partySide) {
         for (int i = 1; i < this.enemyCount; i++) {
            if (index == i) {
               actionGauges[(i << 2) + 2] = 0;
               switch (MapData.tileGrid[this.unitTypeIds[index - 1]][MapData.skillSlot]) {
                  case 3:
                  case 5:
                     actionGauges[index << 2] = 0;
                     break;
                  default:
                     break;
               }
            }
         }
      } else {
         for (int i = 1; i < this.allyCount; i++) {
            if (index == i) {
               this.unitTimers[(i << 2) + 2] = 0;
               return;
            }
         }
      }
   }

   /**
    * Returns the first guard candidate whose HP ratio equals ratio, the lowest one applyGuard
    * found, or -1 after printing when none matches.
    */
   private int findGuardUnit(boolean partySide, int damage, int ratio, short column, int leader) {
      if (partySide) {
         for (int i = 1; i < this.enemyCount; i++) {
            if (actionGauges[(i << 2) + 2] >= actionGauges[(i << 2) + 3] && actionGauges[(i << 2) + 2] != -1
                    && damage * 1000 / lookupStat(MapData.typeOf(unitIndex(this.unitFlags[i])), MapData.variantOf(unitIndex(this.unitFlags[i])), MapData.tileGrid, column) == ratio) {
               return i;
            }
         }
      } else {
         for (int i = leader + 1; i <= leader + this.unitStats[leader][10]; i++) {
            if (this.unitTimers[(i << 2) + 2] >= this.unitTimers[(i << 2) + 3] && this.unitTimers[(i << 2) + 2] != -1 && damage * 1000 / this.unitStats[i][column] == ratio) {
               return i;
            }
         }
      }
      System.out.println("getTalisID..这个是返回错误结果...");
      return -1;
   }

   /**
    * Returns the leader whose group holds index, out of up to two leaders.
    */
   private byte findLeader(int index) {
      int[] leaders = new int[2];
      int count = 0;
      for (int i = 0; i < this.allyCount; i++) {
         if (isAlly(this.unitIds[i])) {
            leaders[count] = i;
            count++;
         }
      }
      if (count == 1) {
         return (byte) leaders[0];
      }
      if (index >= leaders[0] && index < leaders[1]) {
         return (byte) leaders[0];
      }
      return (byte) leaders[1];
   }

   /**
    * Draws up to three status icons with their timers above a player-side unit; pets show them
    * only while their HP is above 0.
    */
   private void drawUnitStatus(Graphics g, int index) {
      if (isAlly(this.unitFlags[index])) {
         if (BattleManager.maxStats[index][2] > 0) {
            int shown = 0;
            for (int k = 0; k < 3; k++) {
               if (this.comboHits[index][(k << 1) + 1] > 0) {
                  UiPainter.drawRegion(g, this.statusIconImage, 9 * k, 0, 9, 9, 0, 120 + this.enemyPositions[index][0] + 6 + shown * 16, 160 + this.enemyPositions[index][1] - 57);
                  drawLabel(g, this.comboHits[index][(k << 1) + 1], 120 + this.enemyPositions[index][0] + 6 + shown * 16 + 7,
                          160 + this.enemyPositions[index][1] - 57 + 3, 0);
                  shown++;
               }
            }
         }
      } else if (MapData.tileGrid[this.unitTypeIds[index - 1]][MapData.hpColumn] > 0) {
         int shown = 0;
         for (int k = 0; k < 3; k++) {
            if (this.comboHits[index][(k << 1) + 1] > 0) {
               UiPainter.drawRegion(g, this.statusIconImage, 9 * k, 0, 9, 9, 0, 120 + this.enemyPositions[index][0] + 6 + shown * 16, 160 + this.enemyPositions[index][1] - 57);
               drawLabel(g, this.comboHits[index][(k << 1) + 1], 120 + this.enemyPositions[index][0] + 6 + shown * 16 + 7, 160 + this.enemyPositions[index][1] - 57 + 3,
                       0);
               shown++;
            }
         }
      }
   }

   private static void setDeathPending(boolean fromParty) {
      deathPending = true;
   }

   /**
    * A black strip across the last 42 px, the bar image at the left, then the HP and MP bars.
    */
   private static void drawBottomBar(Graphics g) {
      UiPainter.resetClip(g);
      UiPainter.fillRect(g, 0, 278, 240, 42, 0);
      UiPainter.drawImage(g, actionBarImage, 0, 5, 320 - actionBarImage.getHeight() - 2, 0);
      drawStatusBars(g, 130, 320);
   }

   // 主角 HP/MP 条，MP 不足四分之一时闪烁
   private static void drawStatusBars(Graphics g, int x, int y) {
      // Track lines are drawn first; the MP track changes colour on the blink phase.
      drawBarLines(g, x, y - 31, 14869218, 8882055, 7237230, 95);
      if (barFlashTick < 4) {
         drawBarLines(g, x, y - 16, 14869218, 8882055, 7237230, 95);
      } else {
         drawBarLines(g, x, y - 16, 12924380, 7671512, 5312692, 95);
      }
      drawBarLines(g, x, y - 28, 15788224, 9336636, 4402705, 95);
      drawBarLines(g, x, y - 13, 15788224, 9336636, 4402705, 95);
      if (BattleManager.currentStats[0][3] < BattleManager.maxStats[0][3] / 4) {
         barFlashTick++;
         if (barFlashTick > 8) {
            barFlashTick = 0;
         }
      } else {
         barFlashTick = 0;
      }
      for (int i = 0; i < 2; i++) {
         short s = BattleManager.currentStats[0][2 + i];
         short max = BattleManager.maxStats[0][2 + i];
         // Fill width is 95 × current / max: 60 of 120 gives 47 px. Negative values draw as 0.
         if (i == 0 || barFlashTick < 4) {
            drawBarLines(g, x, y - 31 + 15 * i, barColors[i * 3], barColors[i * 3 + 1], barColors[i * 3 + 2],
                    (s > 0 ? s : (short) 0) * 95 / max);
         }
         UiPainter.drawNumber(g, BattleManager.currentStats[0][2 + i] < 0 ? 0 : (int) BattleManager.currentStats[0][2 + i], 60 + x, y - 35 + 15 * i, 2, 24);
         UiPainter.drawRegion(g, ActorRegistry.digitImages[2], 60, 0, 5, 7, 0, 60 + x, y - 35 + 15 * i);
         UiPainter.drawNumber(g, BattleManager.maxStats[0][2 + i], 65 + x, y - 35 + 15 * i, 2, 20);
      }
      UiPainter.drawRegion(g, uiImage, 0, 0, 31, 13, 0, x - 41, y - 35);
      UiPainter.drawRegion(g, uiImage, 0, 14, 31, 13, 0, x - 41, y - 19);
      for (int i = 0; i < 2; i++) {
         UiPainter.drawRegion(g, uiImage, 0, 27, 23, 12, 0, x - 6, y - 32 + 15 * i);
         UiPainter.drawRegion(g, uiImage, 4, 42, 6, 7, 0, x + 96, y - 32 + 15 * i);
      }
   }

   /**
    * Three one-pixel lines give the bar its shading.
    */
   private static void drawBarLines(Graphics g, int x, int y, int topColor, int midColor, int bottomColor, int width) {
      g.setColor(topColor);
      g.drawLine(x, y, x + width, y);
      g.setColor(midColor);
      g.drawLine(x, y + 1, x + width, y + 1);
      g.setColor(bottomColor);
      g.drawLine(x, y + 2, x + width, y + 2);
   }

   /**
    * Draws the same 11×11 corner piece four times with four transforms, framing a slot.
    */
   public static void drawSlotCorners(Graphics g, int x, int y) {
      UiPainter.drawRegion(g, uiImage, 15, 39, 11, 11, 0, x + iconOffset, y + iconOffset);
      UiPainter.drawRegion(g, uiImage, 15, 39, 11, 11, 8192, x, y + iconOffset);
      UiPainter.drawRegion(g, uiImage, 15, 39, 11, 11, 16384, x + iconOffset, y);
      UiPainter.drawRegion(g, uiImage, 15, 39, 11, 11, 24576, x, y);
   }

   // 交替两色、逐层内缩填充矩形
   private static void fillLayeredRect(Graphics g, int x, int y, int outerColor, int innerColor, int width, int height, int layers) {
      for (int i = 0; i < layers; i++) {
         g.setColor(i % 2 == 0 ? innerColor : outerColor);
         g.fillRect(x + i, y + i, width - 2 * i, height - 2 * i);
      }
   }

   /**
    * Shows the last effect Monster beside the player and moves to state 13, where
    * handleVictoryPopup finishes every opposing unit on its hit frame.
    */
   public final void startFinalStrike() {
      this.menuButtons[this.menuButtons.length - 1].setVisible(true);
      this.menuButtons[this.menuButtons.length - 1].setPosition(unitSprites[0].posX - 50, unitSprites[0].posY - 20, (byte) 0);
      unitSprites[0].setAnimation((byte) 1);
      setScreenState(13);
   }

   /**
    * On every third frame (animPhase 1), each pet moves 30 degrees around the player. A y more
    * than 10 px from the player's snaps to ±15 px. The selection cursor then follows the acting
    * unit, except while all targets are marked.
    */
   private void updateAnimations() {
      for (byte b = 0; b < this.enemyCount; b++) {
         if (!isAlly(this.unitFlags[b]) && this.animPhase == 1) {
            enemyAngles[b] += 30;
            enemyAngles[b] = (short) (enemyAngles[b] % 360);
            int x = unitSprites[0].posX - (20 * Bytes.cos(enemyAngles[b]) >> 9);
            int y;
            if ((y = unitSprites[0].posY + (20 * Bytes.sin(enemyAngles[b]) >> 9)) > unitSprites[0].posY + 10) {
               y = unitSprites[0].posY + 10 + 5;
            }
            if (y < unitSprites[0].posY - 10) {
               y = unitSprites[0].posY - 10 - 5;
            }
            unitSprites[b].setX(x);
            unitSprites[b].setY(y);
         }
      }
      if (selectionCursor.isVisible() && this.currentUnit != 100) {
         selectionCursor.setX(unitSprites[this.currentUnit].posX);
         selectionCursor.setY(unitSprites[this.currentUnit].posY);
      }
      sortTurnOrder(-1);
   }

   /**
    * On the effect's hit frame, each opposing unit with column-2 HP above 0 gets a finisher. When
    * the effect ends, the result state 11 begins.
    */
   private void handleVictoryPopup() {
      if (TileCollisionResolver.isHitFrameMonster(this.menuButtons[this.menuButtons.length - 1])) {
         for (byte b = 0; b < this.allyCount; b++) {
            if (this.unitStats[b][2] > 0) {
               addDamageText(0, b, true, false, true, true);
            }
         }
      }
      if (this.menuButtons[this.menuButtons.length - 1].tick(1)) {
         this.menuButtons[this.menuButtons.length - 1].setVisible(false);
         unitSprites[0].setAnimation((byte) 0);
         setScreenState(11);
      }
   }

   /**
    * attackEffects animation 1 marks the closing effect, which ends the turn. Animation 0 was the
    * opening, after which the pet's skill effect is placed over the target (or in front of the
    * group for 100) and state 7 plays it.
    */
   private void handlePetAttackEffect() {
      if (attackEffects[this.targetUnit - 1].tick(1)) {
         for (int i = 0; i < attackEffects.length; i++) {
            attackEffects[i].setVisible(false);
         }
         if (attackEffects[this.targetUnit - 1].animation == 1) {
            showActionEffect(false);
            if (allEnemiesDefeated()) {
               setScreenState(11);
               return;
            }
            finishTurn(this.targetUnit, true);
            return;
         }
         if (this.selectedTarget > this.allyCount) {
            this.menuButtons[this.targetUnit].setPosition(unitSprites[this.enemyCount].posX + 60, unitSprites[0].posY - 45, (byte) 0);
            this.menuButtons[this.targetUnit].setVisible(true);
         } else {
            this.menuButtons[this.targetUnit].setPosition(unitSprites[this.enemyCount + this.selectedTarget].posX + 60, unitSprites[this.enemyCount + this.selectedTarget].posY - 70, (byte) 0);
            this.menuButtons[this.targetUnit].setVisible(true);
         }
         setScreenState(7);
      }
   }

   /**
    * Counts up to the first five tileGrid rows that have a type or a variant set.
    */
   private static int countPets() {
      int count = 0;
      for (int i = 0; i < (MapData.gridCapacity > 5 ? (short) 5 : MapData.gridCapacity); i++) {
         if (MapData.tileGrid[i][MapData.typeColumn] != -1 || MapData.tileGrid[i][MapData.variantColumn] != -1) {
            count++;
         }
      }
      return count;
   }

   /**
    * Builds the player side: the effect Monsters, unitSprites for both sides, turnOrder, and
    * gauges all off before each unit fills its own. rebuild also reruns initTeams and reloads
    * opposing sprites, hiding those at 0 HP.
    */
   public final void setupParty(boolean rebuild) {
      if (rebuild) {
         initTeams();
         this.comboHits = new int[this.enemyCount][12];
         attackEffects = new Actor[this.enemyCount - 1];
         for (int i = 0; i < attackEffects.length; i++) {
            if (i == 0) {
               attackEffects[i] = ActorRegistry.loadScene(257);
            } else {
               attackEffects[i] = Actor.copy(attackEffects[0]);
            }
            attackEffects[i].setVisible(false);
         }
      }
      this.menuButtons = new Monster[this.enemyCount + 2];
      for (int i = 0; i < this.menuButtons.length; i++) {
         if (i == 0) {
            // The player's effect and the item effect are loaded by id; the last entry copies the
            // item effect.
            this.menuButtons[i] = ActorRegistry.createMonster(new StringBuffer().append(this.menuOrderIds[i]).append("").toString(), this.menuOrderIds[i]);
         } else if (i >= this.menuButtons.length - 2) {
            if (i == this.menuButtons.length - 1) {
               this.menuButtons[i] = Monster.copy(this.menuButtons[i - 1]);
            } else {
               this.menuButtons[i] = ActorRegistry.createMonster(new StringBuffer().append(this.menuOrderIds[i - this.menuButtons.length + 3]).append("").toString(),
                       this.menuOrderIds[i - this.menuButtons.length + 3]);
            }
         } else if (i != 1) {
            int k = 0;
            while (true) {
               if (k >= i - 1) {
                  break;
               }
               // A pet whose effect id matches an earlier pet's reuses a copy of that pet's
               // Monster.
               if (this.portraitPositions[i - 1 << 1] == this.portraitPositions[k << 1]) {
                  this.menuButtons[i] = Monster.copy(this.menuButtons[k + 1]);
                  break;
               }
               this.menuButtons[i] = ActorRegistry.createMonster(new StringBuffer().append(this.portraitPositions[i - 1 << 1]).append("").toString(),
                       this.portraitPositions[(i - 1 << 1) + 1]);
               k++;
            }
         } else {
            this.menuButtons[i] = ActorRegistry.createMonster(new StringBuffer().append(this.portraitPositions[i - 1 << 1]).append("").toString(),
                    this.portraitPositions[(i - 1 << 1) + 1]);
         }
         this.menuButtons[i].setVisible(false);
      }
      unitSprites = new Actor[this.enemyCount + this.allyCount];
      this.turnOrder = new byte[this.enemyCount + this.allyCount];
      actionGauges = new int[this.enemyCount << 2];
      this.unitCharge = new int[this.enemyCount];
      this.unitMpCosts = new int[this.enemyCount];
      for (int i = 0; i < actionGauges.length; i++) {
         actionGauges[i] = -1;
      }
      for (byte b = 0; b < this.enemyCount; b++) {
         if (isAlly(this.unitFlags[b])) {
            // The player starts with a random gauge up to half its speed stat, with max 4800.
            actionGauges[b << 2] = Bytes.randomRange(0, BattleManager.maxStats[0][5] / 2);
            actionGauges[(b << 2) + 1] = 4800;
            this.unitCharge[b] = BattleManager.maxStats[b][5];
            this.unitMpCosts[b] = 0;
            unitSprites[b] = ActorRegistry.loadScene(202);
         } else {
            initPetGauge(b, MapData.tileGrid, this.unitFlags, actionGauges, this.unitCharge, this.unitMpCosts, true);
         }
         // Pets are kept within 15 px of the player's row, as updateAnimations does.
         int y = this.originY + this.enemyPositions[b][1];
         if (b != 0) {
            if (y > unitSprites[0].posY + 10) {
               y = unitSprites[0].posY + 10 + 5;
            }
            if (y < unitSprites[0].posY - 10) {
               y = unitSprites[0].posY - 10 - 5;
            }
         }
         unitSprites[b].setPosition(this.originX + this.enemyPositions[b][0], y, (byte) 0);
         unitSprites[b].setVisible(true);
         this.turnOrder[b] = b;
      }
      if (rebuild) {
         for (int i = 0; i < this.allyCount; i++) {
            if (MainGameCanvas.scriptedBattle) {
               unitSprites[i + this.enemyCount] = ActorRegistry.loadScene(unitTable[unitIndex(this.unitIds[i])][9]);
            } else {
               unitSprites[i + this.enemyCount] = ActorRegistry.loadScene(unitData[unitIndex(this.unitIds[i])][9]);
            }
            unitSprites[i + this.enemyCount].setPosition(this.originX + this.unitPositions[i][0], this.originY + this.unitPositions[i][1], (byte) 0);
            if (this.unitStats[i][2] > 0) {
               unitSprites[i + this.enemyCount].setVisible(true);
            } else {
               unitSprites[i + this.enemyCount].setVisible(false);
            }
            this.turnOrder[i + this.enemyCount] = (byte) (i + this.enemyCount);
         }
         sortTurnOrder(-1);
      }
   }

   /**
    * A full-width band centred on y; the colour alternates with the height's parity.
    */
   private static void drawFlashBand(Graphics g, int y, int height) {
      UiPainter.fillRect(g, 0, y - (height >> 1), 240, height, height % 2 == 0 ? 16777215 : 13494969);
   }

   /**
    * The band sits on the unit's row relative to the origin; for an opposing unit it is raised by
    * half its height.
    */
   private void addFlashBand(int unit, boolean isEnemy) {
      this.scrollTexts[this.scrollIndex][0] = this.scrollDuration;
      if (isEnemy) {
         this.scrollTexts[this.scrollIndex][1] = (short) (160 + unitSprites[unit].posY - this.originY - (this.unitHeights[unit - this.enemyCount] >> 1));
      } else {
         this.scrollTexts[this.scrollIndex][1] = (short) (160 + unitSprites[unit].posY - this.originY);
      }
      this.scrollIndex++;
      if (this.scrollIndex >= this.scrollTexts.length) {
         this.scrollIndex = 0;
      }
   }

   /**
    * Draws the number with digit sheet 3, then a 15×23 piece from it to the left, placed at half
    * of drawNumber's returned value times 15, plus 15.
    */
   private static void drawLabel(Graphics g, int value, int x, int y, int anchor) {
      UiPainter.drawRegion(g, ActorRegistry.digitImages[3], 165, 0, 15, 23, 0, x - (UiPainter.drawNumber(g, value, x, y, 3, anchor) * 15 >> 1) - 15, y);
   }
}
