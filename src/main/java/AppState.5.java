/*
 * Runs the game loop and the field and battle helpers for a tile-map RPG canvas, with most state
 * held in static fields that the update thread and the paint code share. run() ticks about every
 * 80 ms. In state 2 it runs screen shake, timed unit movement, camera panning, player input, unit
 * updates, follower trailing and enemy AI, and then repaints. Touching a roaming enemy starts a
 * battle script. Battle results then flow through startAttack/startDefend and updateBattleState
 * into awardBattleRewards and the level-up math in checkLevelUp and expToNext. Draw helpers read
 * the same Unit fields and vectors to paint the HUD, banner and info boxes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppState extends BaseCanvas implements Runnable {
  static int stage;
  static int frameB;
  static int battleMonsterId;
  static int battleKind;
  static int formation;
  static int battleMode;
  static int activeUnitIndex;
  static int activeSlot;
  static boolean battleStarted;
  static int animStep;
  static int animMax;
  static final String[] menuItems = new String[] {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"};
  static Menu itemTemplateMenu;
  static Menu helpMenu;
  static Menu settingsMenu;
  static Menu aboutMenu;
  static Menu skillMenu;
  static Menu itemMenu;
  static Image[] hitImages;
  static Image[] hBarFrames;
  static Image[] buffImages;
  static Image[] barImagesDefault;
  static Image[] barImagesVariant1;
  static Image coinIcon;
  static Image fontImage;
  static Vector activeUnits;
  static Vector dialogLines;
  static Vector enemies;
  static Vector enemyUnits;
  byte state;
  static int frameCounter;
  static int activeIndex;
  static Unit[] actors;
  static String bannerText;
  static int bannerTimer;
  int gold;
  static Image[] portraits;
  static boolean keyHeld;
  static int lastKey;
  static int cooldown;
  boolean defeat;
  int offsetX2;
  int offsetY2;
  int[] enemyIds;
  int pathLength;
  int maxTicks = 20;
  int lastTick;
  int maxLevel = 99;
  int score;
  Image[] petImages = new Image[3];
  int attackResult;
  int defendResult;
  static int inputLock;
  int dialogIndex;
  int idleTicks;
  static int tileWidth;
  static int tileHeight;
  static int offsetX;
  static int offsetY;
  static int mapWidth;
  static int mapHeight;
  ListenerBattle battleListener;
  static String mapName;
  boolean battleEnded;
  static int fadeTimer;
  static int fadeTarget;
  static boolean shaking;
  static int shakeAmount;
  /**
   * Tile ids checked by isBlockedTile when skipDialog reads the three-digit prefix of a script
   * line; the list is scanned linearly, so order does not matter.
   */
  int[] blockedTiles = new int[] {0, 4, 6, 7, 13, 17, 18, 22, 26, 31, 36, 38, 39, 42, 43, 48, 49, 51, 52, 53, 54, 56, 58, 59};
  int goldB;
  int itemCount;
  int itemMax;
  boolean delayActive;
  int dialogBudget;
  static boolean autoBattle;
  boolean flashing;
  int choiceIndex;
  Vector effects = new Vector();

  /**
   * Returns false only while dialog lines are queued and state is not 25; run() uses this to
   * decide whether followers may start trailing the leader.
   */
  private boolean isIdle() {
    if (dialogLines.size() > 0 && state != 25) return false;
    return true;
  }

  /**
   * Stores a pending offset pair and raises the defeat flag together, so any reader of
   * offsetX2/offsetY2 should check defeat first.
   */
  private void setOffset(int newX, int newY) {
    defeat = true;
    offsetX2 = newX;
    offsetY2 = newY;
  }

  /**
   * Tests the unit's box against the visible window given by the negated camera offsets. It allows
   * a margin of 40 pixels horizontally and 80 vertically, so units just off screen still count as
   * visible.
   */
  private static boolean isInView(Unit unit) {
    if (unit.x + unit.width + 40 > Math.abs(offsetX) && unit.y + unit.height + 80 > Math.abs(offsetY) && unit.x < Math.abs(offsetX) + screenWidth + 40 && unit.y < Math.abs(offsetY) + screenHeight + 80) return true;
    return false;
  }

  /**
   * Reduces attack by a share of defense that approaches but never reaches 100%. Example with
   * attack 100 and defense 100: 100*100/400 = 25%, so 100 - 25 = 75, plus randomRange(0, 7) on
   * top.
   */
  private static int computeDamage(int attack, int defense) {
    System.out.println("attack=" + attack);
    System.out.println("defend=" + defense);
    int r = attack - (attack * (defense * 100 / (defense + 300)) / 100);
    return r + randomRange(0, r * 10 / 100);
  }

  /**
   * Only in field state 2 with the active actor in mode 1. Each follower copies the oldest queued
   * path node of the unit ahead of it, forming the chain actors[0] to actors[1] to actors[2]. When
   * that queue is empty, the follower sits exactly on the leader.
   */
  private void linkFollowers() {
    if (state != 2 || actors[activeIndex].mode != 1) return;
    if (actors[0].pathNodes.size() > 0) {
      // Node layout as used here: [0],[1] are screen coordinates captured with camera offsets
      // [5],[6], [2],[3] are map x/y, and [4] is a direction. Adding the current offset
      // re-projects the stored point after the camera has moved.
      int[] node = (int[])actors[0].pathNodes.elementAt(0);
      actors[1].drawX = node[0] + offsetX - node[5];
      actors[1].drawY = node[1] + offsetY - node[6];
      actors[1].x = node[2];
      actors[1].y = node[3];
      actors[1].setDirection(node[4]);
    } else {
      actors[1].drawX = actors[0].drawX;
      actors[1].drawY = actors[0].drawY;
      actors[1].x = actors[0].x;
      actors[1].y = actors[0].y;
      actors[1].setDirection(actors[0].lastDirection());
    }
    if (actors[1].pathNodes.size() > 0) {
      int[] node = (int[])actors[1].pathNodes.elementAt(0);
      actors[2].drawX = node[0] + offsetX - node[5];
      actors[2].drawY = node[1] + offsetY - node[6];
      actors[2].x = node[2];
      actors[2].y = node[3];
      actors[2].setDirection(node[4]);
      return;
    }
    actors[2].drawX = actors[1].drawX;
    actors[2].drawY = actors[1].drawY;
    actors[2].x = actors[1].x;
    actors[2].y = actors[1].y;
    actors[2].setDirection(actors[1].lastDirection());
  }

  /**
   * Sums experience and gold from the table rows of every enemy id in this battle and picks at
   * most one drop. Gold, the drop and the experience (to units still alive) are then applied.
   */
  private void awardBattleRewards() {
    addPopupBox("\u6218\u6597\u80dc\u5229!", 20);
    int expSum = 0;
    int dropId = 0;
    int dropRand = 0;
    int goldSum = 0;
    for (int i = 0; i < enemyIds.length; ++i) {
      int exp = Unit.table.getInt(enemyIds[i], 8);
      int drop = Unit.table.getInt(enemyIds[i], 7);
      int g = Unit.table.getInt(enemyIds[i], 6);
      expSum += exp;
      // The sms0 check sits inside the loop, so it multiplies the running total on every iteration
      // rather than once at the end.
      if (getVariable("sms0") == 1) expSum *= 2;
      goldSum += g;
      // An enemy's drop is chosen only when the roll equals its own index. A later match
      // overwrites an earlier one, and with no match dropId stays 0.
      int pick = randomRange(0, enemyIds.length * 3);
      if (pick == i) dropId = drop;
    }
    addPopupBox("\u83b7\u5f97\u7ecf\u9a8c\u503c:" + expSum, 20);
    dropRand = randomRange(0, 10);
    // The item and the gold each need their own separate roll of at most 2 to be granted.
    if (dropRand <= 2) {
      addItem(dropId);
      String name = ItemData.table.getString(0, dropId);
      addPopupBox("\u83b7\u5f97" + name, 20);
    }
    dropRand = randomRange(0, 10);
    if (dropRand <= 2) {
      gold += goldSum;
      addPopupBox("\u5f97\u5230\u91d1\u94b1:" + goldSum + "\u6587", 20);
    }
    // Experience goes to every unit in enemyUnits with hp above 0, and each of them may level up
    // with a popup.
    for (int i = 0; i < enemyUnits.size(); ++i) {
      Unit unit = (Unit)enemyUnits.elementAt(i);
      if (unit.hp > 0) {
        unit.exp += expSum;
        checkLevelUp(unit, true);
      }
    }
  }

  /**
   * Draws in the top-right corner while bannerTimer is positive, using one unit of the timer per
   * paint call. The box is the text width plus padding on both sides and two lines tall.
   */
  private static void drawBanner(Graphics g) {
    if (bannerTimer > 0) {
      --bannerTimer;
      int boxW = textWidth(bannerText) + textPad * 2;
      int boxH = lineHeight * 2;
      int x = screenWidth - boxW;
      int y = 0;
      drawPanel(g, x, y, boxW, boxH, 2);
      g.setColor(16711935);
      g.drawString(bannerText, x + textPad, y + lineHeight / 2, 0);
    }
  }

  /**
   * Anchored bottom-left with a 2-pixel gap below the coin icon's height.
   */
  private void drawCoins(Graphics g) {
    int x = 10;
    int y = coinIcon.getHeight();
    drawNumber(g, coinIcon, gold + "", x, screenHeight - y - 2, 10, 0);
  }

  /**
   * Builds a description from the item's fields: the value 0 branch uses effectX, rarity, bonus
   * and weight, and any other value uses rangeMin/rangeMax. The text is drawn clipped to one line
   * box and scrolled upward over time.
   */
  private void drawUnitInfo(Graphics g, ItemData unit, int xStart, int yStart, int maxWidth, int lineHeight) {
    if (unit == null) return;
    String info = "";
    if (unit.value == 0) {
      if (unit.effectX == 0) info = info + "\u5355\u4f53 "; else info = info + "\u7fa4\u4f53 ";
      if (unit.rarity > 0) info = info + "\u56de\u4f53:" + unit.rarity;
      if (unit.rarity > 0 && unit.bonus > 0) info = info + "\n";
      if (unit.bonus > 0) info = info + "\u56de\u6c14:" + unit.bonus;
      if (unit.weight > 0) {
        if (unit.effectY == 1) info = info + "\u56de\u4f53:" + unit.weight + "% \u590d\u6d3b"; else info = info + "\u56de\u4f53:" + unit.weight + "%";
      }
    } else {
      if (unit.rangeMin > 0) info = info + "\u6b66\u529b:" + unit.rangeMin;
      if (unit.rangeMin > 0 && unit.rangeMax > 0) info = info + "\n";
      if (unit.rangeMax > 0) info = info + "\u9632\u5fa1:" + unit.rangeMax;
    }
    textWidth(info);
    g.setClip(xStart, yStart, maxWidth, lineHeight);
    g.setColor(4387858);
    // pathLength is the current scroll amount in pixels, and the returned h is used below as a
    // line count.
    int h = drawWrappedText(g, info, xStart, yStart - pathLength, maxWidth);
    ++lastTick;
    // After maxTicks (20) frames of pause, the text moves up one pixel per call. Once it passes
    // h*lineGap, both counters reset so the scroll restarts from the top.
    if (lastTick > maxTicks) {
      ++pathLength;
      if (pathLength > h * lineGap) {
        pathLength = 0;
        lastTick = 0;
      }
    }
  }

  /**
   * Experience needed for the next level is 13*(L*L+5)-20, for example 58 at level 1, 97 at level
   * 2 and 1345 at level 10. At maxLevel it also clamps the level and zeroes exp, which makes
   * checkLevelUp's loop stop.
   */
  private int expToNext(Unit unit) {
    int oldLevel = unit.level;
    int needed = 13 * (oldLevel * oldLevel + 5) - 20;
    if (unit.level >= maxLevel) {
      unit.level = maxLevel;
      unit.exp = 0;
    }
    return needed;
  }

  /**
   * A positive target means gain that many levels. A zero or negative target means rise until the
   * level reaches its absolute value, so 0 does nothing. Each step adds exactly one threshold of
   * exp and lets checkLevelUp consume it with no popup.
   */
  private void levelUpTo(Unit unit, int targetLevel) {
    int n = absValue(targetLevel);
    if (targetLevel > 0) {
      for (int i = 0; i < n; ++i) {
        int add = expToNext(unit);
        unit.exp += add;
        checkLevelUp(unit, false);
      }
    } else {
      while (unit.level < n) {
        int add = expToNext(unit);
        unit.exp += add;
        checkLevelUp(unit, false);
      }
    }
  }

  /**
   * Spends exp one threshold at a time and carries the surplus over. Each level adds 95 max HP, 55
   * max MP, 20 attack and 45 defense and fully restores HP and MP. Example: level 1 with 130 exp
   * pays 58 to reach level 2 with 72 left, which is under 97, so it stops.
   */
  private void checkLevelUp(Unit unit, boolean show) {
    int levels = 0;
    while (unit.exp >= expToNext(unit)) {
      if (unit.level >= maxLevel) {
        unit.level = maxLevel;
        return;
      }
      // The threshold is computed before the level increments, so the cost is always that of the
      // level being left.
      unit.exp -= expToNext(unit);
      unit.maxHp += 95;
      unit.maxMp += 55;
      unit.attack += 20;
      unit.defense += 45;
      unit.hp = unit.maxHp;
      unit.mp = unit.maxMp;
      ++unit.level;
      ++levels;
    }
    if (levels > 0 && show) {
      // unit.level already holds the new level
      addPopupBox(unit.name + "\u5347\u81f3" + unit.level + "\u7ea7", 20);
    }
  }

  /**
   * Shows the name and HP bar of enemies[activeUnitIndex] in a window at least 80 pixels wide. The
   * bar width is hp*barW/maxHp, so hp 50 of 200 on a 70-pixel bar gives 17.
   */
  private static void drawSelectedHero(Graphics g, int x, int y) {
    Unit actor = (Unit)enemies.elementAt(activeUnitIndex);
    int w = textWidth(actor.name) + textPad * 2;
    if (w < 80) w = 80;
    int h = lineHeight * 2;
    drawWindow(g, x - 10, y - 10, w + 20, h + 5 + 20);
    g.setColor(65331);
    g.drawString(actor.name, x + textPad, y + 5, 0);
    int barX = x + 5;
    int barY = y + lineHeight + 6;
    int barW = w - 10;
    int hpW = actor.hp * barW / actor.maxHp;
    drawBar(g, barX - 1, barY - 1, barW + 2, 3);
    drawBar(g, barX, barY, hpW, 2);
  }

  /**
   * Uses the unit's sprite at frame 0, anchored at the bottom-left, when one exists, and otherwise
   * the slot's portrait image resting on the bottom edge.
   */
  private static void drawActiveUnit(Graphics g) {
    Unit unit = actors[activeSlot];
    if (unit.sprite != null) {
      unit.sprite.setSequence(0);
      unit.sprite.draw(g, 0, screenHeight);
    } else {
      g.drawImage(portraits[activeSlot], 0, screenHeight - portraits[activeSlot].getHeight(), 0);
    }
  }

  /**
   * Splits the screen width into three columns, one per unit slot, and centers the leftover. With
   * width 176, each column is 58 and the offset is 1. score slides the panel up by 4 pixels per
   * call until it is 50 pixels tall.
   */
  private void drawPartyHud(Graphics g) {
    int w = screenWidth / 3;
    int xOff = (screenWidth - w * 3) / 2;
    int yOff = screenHeight - score;
    score += 4;
    if (score > 50) score = 50;
    for (int i = 0; i < enemyUnits.size(); ++i) {
      Unit unit = (Unit)enemyUnits.elementAt(i);
      g.setColor(16777215);
      g.drawImage(petImages[unit.slot], xOff + unit.slot * w + (w - petImages[unit.slot].getWidth()) / 2, yOff + 50 - petImages[unit.slot].getHeight() - 3, 0);
      int barX = xOff + 5 + w * unit.slot;
      int barY = yOff + 14;
      int barW = w - 10;
      // Integer scaling, so these widths assume maxHp and maxMp are non-zero.
      int hpW = unit.hp * barW / unit.maxHp;
      int mpW = unit.mp * barW / unit.maxMp;
      int maxW = barW;
      drawBar(g, barX - 1, barY - 1, maxW + 2, 3);
      drawBar(g, barX - 1, barY + 8 - 1, maxW + 2, 4);
      drawBar(g, barX, barY, hpW, 2);
      drawBar(g, barX, barY + 8, mpW, 1);
      String hp = "" + unit.hp + "/" + unit.maxHp;
      String mp = "" + unit.mp + "/" + unit.maxMp;
      int HpH = fontImage.getHeight();
      // Centers the digits assuming 5 pixels per glyph, the same step passed to drawNumber.
      int xh = barX + (barW - hp.length() * 5) / 2;
      drawNumber(g, fontImage, hp, xh, barY - HpH, 5, 0);
      xh = barX + (barW - mp.length() * 5) / 2;
      drawNumber(g, fontImage, mp, xh, barY + 8 - HpH, 5, 0);
    }
  }

  /**
   * Stage 19 means the battle goes on. An empty enemies vector gives rewards and stage 6. The
   * defeat check runs afterwards, so if no unit in enemyUnits has hp left, stage 7 overrides even
   * a victory in the same call.
   */
  private void updateBattleState() {
    stage = 19;
    if (enemies.size() == 0) {
      awardBattleRewards();
      stage = 6;
      battleEnded = true;
    }
    int aliveCount = 0;
    for (int i = 0; i < enemyUnits.size(); ++i) {
      Unit unit = (Unit)enemyUnits.elementAt(i);
      if (unit.hp > 0) ++aliveCount;
    }
    if (aliveCount == 0) {
      stage = 7;
      battleEnded = false;
    }
  }

  /**
   * Trims up to a tenth off the damage, for example 55 becomes 55 minus randomRange(0, 5), and
   * starts a 10-step animation in stage 4. startDefend mirrors this for healing in stage 5.
   */
  private void startAttack(int damage) {
    attackResult = damage - randomRange(0, damage / 10);
    battleStarted = false;
    stage = 4;
    animStep = 0;
    animMax = 10;
  }

  private void startDefend(int heal) {
    defendResult = heal - randomRange(0, heal / 10);
    battleStarted = false;
    stage = 5;
    animStep = 0;
    animMax = 10;
  }

  private boolean isBlockedTile(int tileId) {
    for (int i = 0; i < blockedTiles.length; ++i) {
      if (tileId == blockedTiles[i]) return true;
    }
    return false;
  }

  /**
   * Does nothing for a null or empty line or in state 5. Otherwise it reads the first three
   * characters as a tile id, and while the id is in blockedTiles it runs the next script lines at
   * dialogIndex, spending one dialogBudget each. It stops once the index leaves the vector's
   * range.
   */
  private void skipDialog(String line) {
    boolean blocked = false;
    if (line == null || line.length() <= 0 || state == 5) return;
    String s = line;
    s = s.substring(0, 3);
    int tileId = toInt(s);
    blocked = isBlockedTile(tileId);
    while (blocked) {
      if (dialogIndex >= 0 && dialogIndex < dialogLines.size()) {
        line = (String)dialogLines.elementAt(dialogIndex);
        runScriptCommand(line);
        s = line;
        s = s.substring(0, 3);
        tileId = toInt(s);
        blocked = isBlockedTile(tileId);
      } else {
        blocked = false;
      }
      ++dialogIndex;
      --dialogBudget;
    }
  }

  /**
   * The frame loop never exits. Each pass handles timers, queued messages and one held key, then
   * runs state-specific logic and repaints.
   */
  public final void run() {
    while (true) {
      long start = System.currentTimeMillis();
      if (cooldown > 0) --cooldown;
      processMessageQueue();
      // When the flash countdown reaches zero, input is unlocked and the queue is processed again
      // in the same frame, so messages waiting on the unlock are not delayed a tick.
      if (flashing && choiceIndex > 0) {
        --choiceIndex;
        if (choiceIndex <= 0) {
          flashing = false;
          choiceIndex = 0;
          inputLock = 0;
          processMessageQueue();
        }
      }

      if (keyHeld) {
        handleKey2(lastKey);
        keyHeld = false;
      }

      ++frameCounter;
      switch (state) {
        case 2:
          // The shake adds shakeAmount on even ticks and subtracts it on odd ticks. Stopping only
          // when the incremented timer is even means the adds and subtracts are equal, so offsetY
          // returns to where it started.
          if (shaking) {
            if (fadeTimer % 2 == 0) offsetY += shakeAmount; else offsetY -= shakeAmount;
            ++fadeTimer;
            if (fadeTimer > fadeTarget && fadeTimer % 2 == 0) {
              shakeAmount = 0;
              shaking = false;
              fadeTimer = 0;
              fadeTarget = 0;
            }
          }

          for (int i = 0; i < activeUnits.size(); ++i) {
            Unit unit = (Unit)activeUnits.elementAt(i);
            // Timed movement: slot 0 goes through moveUnit so walls and scrolling apply. Other
            // slots are pushed directly by dx/dy with no collision. When the ticks run out,
            // moveDist returns to baseMoveDist unless fixedRange is set.
            if (unit.effectTicks > 0) {
              --unit.effectTicks;
              if (unit.slot == 0) {
                if (unit.nextFacing != -1) {
                  unit.facing = (byte)unit.nextFacing;
                  unit.setDirection(unit.direction());
                }
                moveUnit(unit, unit.facing, true);
              } else {
                if (unit.nextFacing != -1) {
                  unit.facing = (byte)unit.nextFacing;
                  unit.setDirection(unit.direction());
                }
                unit.drawX += unit.dx;
                unit.drawY += unit.dy;
                unit.x += unit.dx;
                unit.y += unit.dy;
              }
              if (unit.effectTicks <= 0 && !unit.fixedRange) unit.moveDist = unit.baseMoveDist;
            }
          }

          stepCursor();
          // Pans the camera toward (goldB, itemCount) by itemMax per frame on each axis, with
          // player keys cleared so input cannot fight the pan. battleListener is scrolled the
          // opposite way. The pan ends once every axis is within one step of its target, which
          // also releases inputLock.
          if (delayActive) {
            clearKeys();
            int targetX = goldB;
            int targetY = itemCount;
            int step = itemMax;
            boolean needStepXPlus = true;
            boolean needStepXMinus = true;
            boolean needStepYPlus = true;
            boolean needStepYMinus = true;
            if (offsetX + step < targetX) {
              moveCamera(step, 0);
              if (battleListener != null) battleListener.scrollBy(-step, 0);
            } else needStepXPlus = false;
            if (offsetX - step > targetX) {
              moveCamera(-step, 0);
              if (battleListener != null) battleListener.scrollBy(step, 0);
            } else needStepXMinus = false;
            if (offsetY + step < targetY) {
              moveCamera(0, step);
              if (battleListener != null) battleListener.scrollBy(0, -step);
            } else needStepYPlus = false;
            if (offsetY - step > targetY) {
              moveCamera(0, -step);
              if (battleListener != null) battleListener.scrollBy(0, step);
            } else needStepYMinus = false;
            if (!needStepXPlus && !needStepXMinus && !needStepYMinus && !needStepYPlus) {
              delayActive = false;
              inputLock = 0;
            }
          }
          // Player control is skipped while any effect is pending.
          if (effects.size() == 0) handleKeys(actors[activeIndex]);
          for (int i = 0; i < activeUnits.size(); ++i) {
            Unit unit = (Unit)activeUnits.elementAt(i);
            unit.update();
          }
          // After more than 10 consecutive idle frames in mode 0, both followers are told to
          // follow the leader's hitCount. Any non-idle frame resets the counter.
          if (actors[0] != null) {
            if (actors[0].mode == 0 && isIdle()) {
              ++idleTicks;
              if (idleTicks > 10) {
                actors[1].follow(actors[0].hitCount);
                actors[2].follow(actors[0].hitCount);
              }
            } else idleTicks = 0;
          }

          updateEnemyAi();
          break;
        default:
          break;
      }

      repaint();
      try {
        while (System.currentTimeMillis() - start < 80L) Thread.yield();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Roaming enemies (kind 1) that are active chase the leader when within a Manhattan distance of
   * 80, at a fixed moveDist of 3. A 16x16 overlap starts a battle and returns immediately, so only
   * one encounter can start per frame.
   */
  private void updateEnemyAi() {
    for (int i = 0; i < activeUnits.size(); ++i) {
      Unit unit = (Unit)activeUnits.elementAt(i);
      if (unit.kind == 1 && unit.active) {
        int hx = actors[0].x;
        int hy = actors[0].y;
        int ex = unit.x;
        int ey = unit.y;
        int dist = absValue(hx - ex) + absValue(hy - ey);
        if (dist < 80) {
          unit.moveDist = 3;
          if (hx < ex - unit.moveDist && canMoveSprite(unit, 3)) unit.step(2);
          if (hx > ex + unit.moveDist && canMoveSprite(unit, 2)) unit.step(3);
          if (hy < ey - unit.moveDist && canMoveSprite(unit, 1)) unit.step(0);
          if (hy > ey + unit.moveDist && canMoveSprite(unit, 0)) unit.step(1);
          if (rectsOverlap(hx, hy, 16, 16, ex, ey, 16, 16)) {
            unit.active = false;
            unit.respawnTimer = randomRange(100, 250);
            // The battle script lists the enemy slot once plus once per extra attempt. Slot 2 with
            // 2 attempts gives "2+2+2". Leaders under level 10 get at most one extra.
            int attempts = randomRange(0, 3);
            if (actors[0].level < 10 && attempts >= 2) attempts = 1;
            String a = "" + unit.slot;
            for (int k = 0; k < attempts; ++k) a = a + "+" + unit.slot;
            // A numeric map name above 0 selects "/f<n>.png" as the background, and anything else
            // falls back to "/f1.png".
            int mapNum = toInt(mapName);
            String bgFile = "/f1.png";
            if (mapNum > 0) bgFile = "/f" + mapNum + ".png";
            startScript(a, null, bgFile);
            return;
          }
        }
      }
      // Defeated roamers count down respawnTimer only in state 2 with autoBattle on, then reappear
      // at their home tile.
      if (state == 2 && autoBattle && !unit.active && unit.kind == 1) {
        --unit.respawnTimer;
        if (unit.respawnTimer <= 0) {
          unit.respawnTimer = 0;
          unit.active = true;
          unit.x = unit.drawX = unit.homeX;
          unit.y = unit.drawY = unit.homeY;
        }
      }
    }
  }

  /**
   * Shifts the camera and every actor's screen position by the same amount.
   */
  private void moveCamera(int dx, int dy) {
    offsetX += dx;
    offsetY += dy;
    for (int i = 0; i < actors.length; ++i) {
      actors[i].drawX += dx;
      actors[i].drawY += dy;
    }
  }

  private static void clearKeys() {
    keyRight = false;
    keyLeft = false;
    keyUp = false;
    keyDown = false;
  }

  static boolean anyKeyHeld() {
    if (keyDown || keyUp || keyRight || keyLeft) return true;
    return false;
  }

  /**
   * The first held key in the order down, up, right, left sets the facing and moves. If the move
   * is blocked and the unit is not locked, pickMoveDirection may add a sideways step in the same
   * frame.
   */
  private void handleKeys(Unit unit) {
    if (unit.mode == 4) return;
    if (keyDown) {
      unit.setDirection(1);
      moveUnit(unit, unit.facing, true);
    } else if (keyUp) {
      unit.setDirection(0);
      moveUnit(unit, unit.facing, true);
    } else if (keyRight) {
      unit.setDirection(3);
      moveUnit(unit, unit.facing, true);
    } else if (keyLeft) {
      unit.setDirection(2);
      moveUnit(unit, unit.facing, true);
    }
    if ((keyDown || keyUp || keyRight || keyLeft) && !unit.locked) {
      int desired = pickMoveDirection(unit);
      if (desired != -1) moveUnit(unit, desired, true);
    }
  }

  /**
   * Returns -1 when the facing direction is open. Otherwise it looks at the tile row or column
   * just ahead and returns a perpendicular direction when both tiles on that side have a layer-0
   * value above 0. Tile coordinates are clamped only at the upper map edge.
   */
  private int pickMoveDirection(Unit unit) {
    int result = -1;
    if (canMoveSprite(unit, unit.facing)) return -1;
    int tx = unit.x / tileWidth;
    int ty = unit.y / tileHeight;
    if (tx >= mapWidth) tx = mapWidth - 1;
    if (ty >= mapHeight) ty = mapHeight - 1;
    switch (unit.direction()) {
      case 0:
        ty--;
        if (getTile(tx + 1, ty, 0) > 0 && getTile(tx + 1, ty + 1, 0) > 0) result = 2;
        else if (getTile(tx - 1, ty, 0) > 0 && getTile(tx - 1, ty + 1, 0) > 0) result = 3;
        break;
      case 1:
        ty++;
        if (getTile(tx + 1, ty, 0) > 0 && getTile(tx + 1, ty - 1, 0) > 0) result = 2;
        else if (getTile(tx - 1, ty, 0) > 0 && getTile(tx - 1, ty - 1, 0) > 0) result = 3;
        break;
      case 2:
        tx--;
        if (getTile(tx, ty + 1, 0) > 0 && getTile(tx + 1, ty + 1, 0) > 0) result = 0;
        else if (getTile(tx, ty - 1, 0) > 0 && getTile(tx + 1, ty - 1, 0) > 0) result = 1;
        break;
      case 3:
        tx++;
        if (getTile(tx, ty + 1, 0) > 0 && getTile(tx - 1, ty + 1, 0) > 0) result = 0;
        else if (getTile(tx, ty - 1, 0) > 0 && getTile(tx - 1, ty - 1, 0) > 0) result = 1;
        break;
    }
    return result;
  }

  /**
   * Directions as set in handleKeys: 0 up, 1 down, 2 left, 3 right. True while the unit's screen
   * position is still past the screen center in that direction.
   */
  private static boolean canMoveDir(Unit unit, int direction) {
    switch (direction) {
      case 0:
        if (unit.drawY > screenHeight / 2) return true;
        break;
      case 1:
        if (unit.drawY < screenHeight / 2) return true;
        break;
      case 2:
        if (unit.drawX > screenWidth / 2) return true;
        break;
      case 3:
        if (unit.drawX < screenWidth / 2) return true;
        break;
    }
    return false;
  }

  /**
   * With allowStep set on an unlocked unit that canMoveSprite rejects, nothing happens, not even a
   * facing change. When the check passes, the sprite moves only if both canScroll and canMoveDir
   * agree, and otherwise it just turns to face the direction.
   */
  public final void moveUnit(Unit unit, int direction, boolean allowStep) {
    if (!allowStep || unit.locked || canMoveSprite(unit, direction)) {
      if (canScroll(direction, unit.moveDist)) {
        if (canMoveDir(unit, direction)) moveSprite(unit, direction);
        else unit.face(direction);
      } else unit.face(direction);
    }
  }
}
