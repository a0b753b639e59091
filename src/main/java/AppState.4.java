/*
 * A game canvas whose paint method both draws and advances the game. It switches on the instance
 * byte state to pick a screen: the sound prompt, splash frames, the title with falling particles,
 * the map view, loading progress, settings, the battle scene, popups, a panned ending picture and
 * scrolling text. Many branches also change static fields such as stage, animStep, gauges and hp
 * while drawing, so every repaint is also a simulation tick. The battle screen runs a second state
 * machine on stage and hands results to startAttack, startDefend, updateBattleState and endBattle.
 * Shared overlays and the first pending MessagePopup are always drawn last, on top of every
 * screen.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppState extends BaseCanvas implements Runnable {

	/**
	 * Sub-state of the battle screen, read by the nested switch in state 9; 19 fills turn gauges,
	 * 6 waits for reward messages and 7 shows the defeat text.
	 */
	static int stage;

	/**
	 * In stage 4, a nonzero value together with a nonzero battleKind applies the damage number to
	 * every enemy instead of one.
	 */
	static int frameB;
	/**
	 * Row id of the skill an enemy is using, drawn from randomRange(10, NpcData.table.fieldCount)
	 * in stage 19.
	 */
	static int battleMonsterId;
	/**
	 * targetMode of the current skill; 0 draws the effect sprite on the target unit, 1 draws it at
	 * a fixed spot on the screen.
	 */
	static int battleKind;
	/**
	 * Counts frames of a melee approach in stages 11 and 13, and is reset to 0 once it reaches the
	 * attacker's seqLength.
	 */
	static int actionTimer;

	/**
	 * Values below 3 make party melee use sequence 6, stand 60 px from the target instead of 20,
	 * and deal double damage.
	 */
	static int formation;

	/**
	 * Chooses how stages 20 and 21 resolve an effect: 0 uses an item, 1 uses a skill.
	 */
	static int battleMode;

	/**
	 * Upward offset of the heal numbers in stage 21, raised by one each frame until it passes
	 * flashLimit.
	 */
	static int cursorPos;
	/**
	 * Stage 21 shows its numbers for 11 frames: cursorPos runs 0 to 10, and the increment to 11
	 * ends the stage.
	 */
	static int flashLimit = 10;
	static ItemData selectedItem;
	static NpcData selectedNpc;
	/**
	 * Index into enemies of the current target of a party action, also the enemy whose gauge
	 * marker blinks in stage 14.
	 */
	static int activeUnitIndex;
	/**
	 * Index of the party member whose turn it is, used for enemyUnits, actors and portraits alike.
	 */
	static int activeSlot;
	/**
	 * Index into enemyUnits of the unit that receives an item or skill in stages 15, 20 and 21.
	 */
	static int bagOffset;
	/**
	 * Index into enemyUnits of the unit that casts the current skill in stages 10 and 22.
	 */
	static int battleSourceUnit;
	/**
	 * attackerIndex points into enemies and defenderIndex into enemyUnits while an enemy acts in
	 * stages 5, 12 and 13.
	 */
	static int attackerIndex;
	static int defenderIndex;

	/**
	 * The effect sprite in stages 10 and 12 is drawn and resolved only while this is true.
	 */
	static boolean battleStarted;
	/**
	 * Frames since a damage number appeared; it lifts the number one pixel per frame, and damage
	 * is applied once it exceeds animMax.
	 */
	static int animStep;
	static int animMax;

	static final String[] menuItems = { "\u5f00\u59cb\u6e38\u620f",
			"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
			"\u6e38\u620f\u5173\u4e8e", "\u6e38\u620f\u8bbe\u7f6e",
			"\u9000\u51fa\u6e38\u620f" };

	static Menu mainMenu;
	static Menu itemTemplateMenu;
	static Menu helpMenu;
	static Menu aboutMenu;
	static Menu skillMenu;
	static Menu shopMenu;
	static Menu guildMenu;
	static Menu itemMenu;
	static Menu cheatMenu;
	static Menu battleMenu;
	static Menu confirmMenu;
	static Menu bagMenu;
	 static Menu dialogMenu;

	static ListMenu aboutDialog;
	static ListMenu alertPopup;
	static ListMenu infoPopup;
	static ListMenu aboutPanel;
	static ListMenu endingPanel;

	  static Image[] barImagesVariant1;
	  static Image[] uiImages;

	  static Image bgImage;
	  static Image titleImage;
	  static Image effectImage;
	  static Image background;
	  static Image frame;
	  static Image mainImage;
	  static Image damageImage;
	  static Image coinIcon;

	static Vector activeUnits;
	static Vector dialogLines;
	static Vector listK;
	/**
	 * Title-screen particles, each an int[4] of x, y, speed and frame column.
	 */
	static Vector listL;
	static Vector inventory;
	  static Vector enemies;
	  static Vector enemyUnits;
	  /**
	   * Scratch list rebuilt every battle frame from enemies followed by enemyUnits, for
	   * depth-sorted drawing.
	   */
	  static Vector listP;

	  /**
	   * Top-level screen selector for paint; prevState holds the screen to return to when state 25
	   * finishes.
	   */
	  byte state = 0;
	byte prevState = 0;
	/**
	 * Read here only for odd/even and modulo blinking; it is never incremented in this method.
	 */
	static int frameCounter = 0;

	  /**
	   * Source of the HP and MP bars in stage 9, indexed by activeSlot.
	   */
	  static Unit[] actors;

  static boolean soundOn;

	static Sprite attackAnim;
	static Sprite effectAnim;
	static Sprite battleSprite;
	static Sprite cursorAnim;

	  static Image[] portraits;
	  Image[] frameImages;
	  Image loadingImage;

	static int hoverIndex;
  /**
   * On the title screen, true shows the main menu and hides the title image; false shows the
   * wave-animated prompt.
   */
  boolean busyB;
  /**
   * Position of the raised character in the title prompt, advanced every second frame and wrapped
   * after twice the message length.
   */
  int stepX;
  int frameIndex;
  int frameTick;
  /**
   * Number of splash frames; state 0 lasts frameCountLimit * 20 repaints.
   */
  int frameCountLimit = 1;
  int frameIndex2;
  boolean scrollForward;

  /**
   * Screen-shake flag: offsetX2 counts down the remaining frames, offsetY2 is the amplitude and
   * shakeOffset is the shift applied to the battle background.
   */
  boolean defeat;
  int offsetX2;
  int shakeOffset;
  int offsetY2;
	/**
	 * Damage shown by stage 4 (attackResult) and stage 5 (defendResult); it is read back from the
	 * drawn text when applied.
	 */
	int attackResult;
	int defendResult;

	/**
	 * Cleared to 0 whenever the scrolling text of state 25 returns to prevState.
	 */
	static int inputLock;
  /**
   * Progress value passed to the loading bar in state 5.
   */
  int dialogIndex;
	/**
	 * Map scroll offsets, added to unit map positions when the hover cursor is placed.
	 */
	static int offsetX;
	static int offsetY;

	/**
	 * Only element 2 is used here, as the 14x14 strip of gauge markers on the turn bar.
	 */
	static Image[] effectSprites;
	/**
	 * Set true when all enemies are cleared and false on a party wipe, in stage 5.
	 */
	boolean battleEnded;

  Image backgroundImage2;
	/**
	 * Painted after the fixed menus in the map states, so they appear above them.
	 */
	public static Menu currentMenu = null;
	public static ListMenu currentPopup = null;

	Menu auxMenuA;
	Menu auxMenuB;
	/**
	 * When not -1, replaces the last dialogLines index as the maximum of the loading bar.
	 */
	static int lastDialog;
	static Menu extraMenu2;
	static ListMenu activationDialog;

	public String dialogText;
	public int messageY;

	/**
	 * While this holds any element, stage 19 stops filling turn gauges.
	 */
	Vector effects = new Vector();

	public final void paint(Graphics g) {


		// The whole screen is cleared to black every frame, so a state that draws nothing leaves a
		// black screen.
		g.setFont(font);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		switch (state) {
		case -1:
			String prompt = "\u662f\u5426\u58f0\u97f3\uff1f";
			g.setColor(16777215);
			// The question is centred; the two answer labels are anchored 5 px inside the
			// bottom-left and bottom-right corners.
			g.drawString(prompt, (screenWidth - textWidth(prompt)) / 2, screenHeight / 2,
					0);
			g
					.drawString("\u662f", 5, screenHeight - fontHeight - 5,
							0);
			g.drawString("\u5426", screenWidth - charWidth - 5, screenHeight - fontHeight - 5,
					0);
			break;
		case 0:
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// A null frame leaves the screen plain white for that frame's 20 ticks.
			if (frameImages[frameIndex] != null) {
				g.drawImage(frameImages[frameIndex],
						(screenWidth - frameImages[frameIndex].getWidth()) / 2,
						(screenHeight - frameImages[frameIndex].getHeight()) / 2,
						0);
			}
			// With frameCountLimit 1, tick 20 both raises frameIndex to 1 and switches to state
			// -1, so only frameImages[0] is ever shown; in general frameIndex reaches
			// frameCountLimit just as the state changes.
			frameTick++;
			if (frameTick % 20 == 0) {
				frameIndex++;
			}
			if (frameTick >= frameCountLimit * 20) {
				state = -1;
			}
			break;
		case 1: {
			if (bgImage != null) {
				int w = bgImage.getWidth();
				int h = bgImage.getHeight();
				int x = (screenWidth - w) / 2;
				int y = (screenHeight - h) / 2;
				g.drawImage(bgImage, x, y, 0);
				if (titleImage != null && !busyB) {
					g.drawImage(
							titleImage,
							x + (w - titleImage.getWidth()) / 2,  y + h
									- titleImage.getHeight() - 10,
							0);
				}
				// spawn a falling particle every sixth frame
				if (frameCounter % 6 == 0) {
					// Each new particle starts 30 px above the top edge at x = randomRange(0,
					// screenWidth - 50), with a random speed and frame column.
					int[] particle = { randomRange(0, screenWidth - 50),
							-30,  randomRange(2, 10),
							randomRange(0, 3) };
					listL.addElement(particle);
				}
				for (int i = 0; i < listL.size(); i++) {
					int[] particle = (int[]) listL.elementAt(i);
					drawImageFrame(g, effectImage, particle[0], particle[1],
							23, 31, particle[2], 1);
					// Particles fall by their speed and drift right by half of it, so speed 5
					// moves 5 px down and 2 px right (integer division).
					particle[1] = particle[1] + particle[2];
					particle[0] = particle[0] + particle[2] / 2;
					// A particle is dropped once it has left past the bottom or the right edge.
					if (particle[1] > screenHeight || particle[0] > screenWidth) {
						listL.removeElementAt(i);
					}
				}
			}
			if (mainMenu != null && busyB) {
				mainMenu.paint(g);
				effectAnim.draw(g, screenWidth / 2,
						screenHeight - screenHeight / 2 / 2 / 2/ 2 ) ;
			} else {
				String msg = "\u8bf7\u6309\u4efb\u610f\u952e\u5f00\u59cb!";
				// the character at stepX is drawn raised, giving a wave effect
				if (stepX < msg.length() * 2 - 2) {
					for (int i = 0; i < msg.length(); i++) {
						if (stepX == i) {
							// The raised character sits half a font height above the others.
							drawOutlinedText(g, msg.charAt(i) + "" , (screenWidth - textWidth(msg)) / 2 + charWidth * i, screenHeight - fontHeight * 2 - fontHeight / 2,
									16711935, 0);
						} else {
							drawOutlinedText(g, msg.charAt(i) + "" , (screenWidth - textWidth(msg)) / 2 + charWidth * i, screenHeight - fontHeight * 2, 
									16711935, 0);
						}
					}
				}
				if (frameCounter % 2 == 0) {
					stepX++;
				}
				if (stepX > msg.length() * 2) {
					stepX = 0;
				}
			}
		}
			break;

		case 2:
		 case 3:
        case 4:
        case 8:
        case 10:
        case 13:
        case 14:
        case 15:
        case 16:
        case 18:
        case 19:
		        case 20:
        case 21:
        case 26:
        case 27:
        case 28: {
		        	
		        	
		// The map is drawn first and followers are linked before any unit positions are read for
		// sorting.
		drawMap(g);
			 linkFollowers();

            // collect the visible units and sort them by depth, largest first
            int[] zOrder = new int[activeUnits.size()];
            int[] order = new int[activeUnits.size()];
            int visible = 0;
            Unit u = null;
            for (int i = 0; i < zOrder.length; i++) {
                u = ((Unit) activeUnits.elementAt(i));
                Unit u2 = u;
                if (isInView(u)) {
                    zOrder[visible] = u2.offsetD;
                    order[visible] = i;
                    visible++;
                }
            }
            // Selection sort in descending offsetD; the draw loops then walk from the end, so e.g.
            // offsetD 5, 9, 2 sorts to 9, 5, 2 and draws 2, 5, 9, the largest last and on top.
            for (int i = 0; i < visible - 1; i++) {
                int max = zOrder[i];
                int maxi = order[i];
                int swapIndex = i;
                for (int j = i + 1; j < visible; j++) {
                    if (zOrder[j] > max) {
                        max = zOrder[j];
                        maxi = order[j];
                        swapIndex = j;
                    }
                }
                zOrder[swapIndex] = zOrder[i];
                zOrder[i] = max;
                order[swapIndex] = order[i];
                order[i] = maxi;
            }
			// draw layer -1, then 0, then 1
			for (int i = visible - 1; i >= 0; i--) {
				// Skips any index that no longer fits activeUnits before reading it.
				if (order[i] < activeUnits.size()) {
					Unit unit = (Unit) activeUnits.elementAt(order[i]);
					if (unit.layer == -1) {
						unit.drawOnMap(g);
					}
				}
			}
			for (int i = visible - 1; i >= 0; i--) {
				if (order[i] < activeUnits.size()) {
					Unit unit = (Unit) activeUnits.elementAt(order[i]);
					if (unit.layer == 0) {
						unit.drawOnMap(g);
					}
				}
			}
			for (int i = visible - 1; i >= 0; i--) {
				if (order[i] < activeUnits.size()) {
					Unit unit = (Unit) activeUnits.elementAt(order[i]);
					if (unit.layer == 1) {
						unit.drawOnMap(g);
					}
				}
			}
			drawCoins(g);
			updateFlags();
            // The hover cursor shows only when isIdle and hoverIndex is not negative, 30 px above
            // the unit's head in screen coordinates.
            if (hoverIndex >= 0 && isIdle()) {
                Unit unit = (Unit) activeUnits.elementAt(hoverIndex);
                cursorAnim.draw(g, unit.getX() + offsetX, unit.getY() + offsetY - unit.bodyHeight - 30);
            }
			drawBackground(g);
			 // Menus are painted in a fixed order, so each one drawn later covers the earlier ones
			 // where they overlap.
			 if (itemTemplateMenu != null) {
				itemTemplateMenu.paint(g);
			}
			 if (helpMenu != null) {
				helpMenu.paint(g);
			}
			 if (shopMenu != null) {
				shopMenu.paint(g);
			}
			 if (guildMenu != null) {
				guildMenu.paint(g);
			}
			 if (confirmMenu != null) {
				confirmMenu.paint(g);
			}
			 if (cheatMenu != null) {
				cheatMenu.paint(g);
			}
			 if (skillMenu != null) {
				skillMenu.paint(g);
			}
			 if (extraMenu2 != null) {
				extraMenu2.paint(g);
			}

			if (currentMenu != null) {
				currentMenu.paint(g);
			}
			if (currentPopup != null) {
				currentPopup.paint(g);
			}
			 if (bagMenu != null) {
				bagMenu.paint(g);
				// The top panel describes the highlighted bag entry; the owned count is the loaded
				// value of the last inventory entry with the same id, or 0 if there is none.
				ItemData info = bagMenu.getItem(bagMenu.selectedIndex);
				drawPanel(g, 0, 0, screenWidth, fontHeight * 3, 2);
				drawUnitInfo(g, info, 10, fontHeight / 2, screenWidth, fontHeight * 2);
				int count = 0;
				for (int i = 0; i < inventory.size(); i++) {
					ItemData item = (ItemData) inventory.elementAt(i);
					if (info.id == item.id) {
						count =  item.loaded;
					}
				}
				String countStr = "\u73b0\u6709:" + count;
				int panelW = textWidth(countStr) + charWidth * 2;
				// The clip is narrowed to the count panel while it is drawn, then reset to the
				// full screen so later drawing is not cut off.
				g.setClip(screenWidth - panelW, screenHeight
						- fontHeight * 2, panelW, fontHeight * 2);
				drawPanel(g, screenWidth - panelW, screenHeight
						- fontHeight * 2, panelW, fontHeight * 2, 2);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(16711680);
				g
						.drawString(countStr, screenWidth - textWidth(countStr)
								- charWidth, screenHeight - fontHeight
								* 2 + fontHeight / 2,
								0);
			}
			 if (auxMenuB != null) {
				auxMenuB.paint(g);
			}
			 if (dialogMenu != null) {
				dialogMenu.paint(g);
			}
			 if (auxMenuA != null) {
				auxMenuA.paint(g);
			}
			// The banner is drawn after every map menu, so it stays above them.
			drawBanner(g);
			break;
		}
		case 5:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(16711680);
			if (loadingImage == null) {
				// The loading image is loaded once and kept for later frames.
				loadingImage = loadGameImage("/load.png");
			}
			int loadCount = 0;
			// The bar is drawn only when listK exists and dialogLines has content; otherwise the
			// screen stays black.
			if (listK != null && dialogLines.size() > 0) {
				int lastLine = dialogLines.size() - 1;
				if (lastDialog != -1) {
					lastLine = lastDialog;
				}
				drawProgressBar(g, dialogIndex, lastLine,
						"\u52a0\u8f7d\u8d44\u6e90\u4e2d:");
			}
			break;
		case 6:
			aboutDialog.paint(g);
			break;

		case 7: {
			drawPanel(g, 0, 0, screenWidth, screenHeight, 2);
			String txt = "\u97f3\u4e50: ";
			if (soundOn) {
				txt = txt + "{\u5f00}";
			} else {
				txt = txt + "{\u5173}";
			}
			drawWrappedText(g, txt, (screenWidth - textWidth(txt)) / 2,
					screenHeight / 2, 0);
		}
			break;

		case 9: {
			// The battle background is centred and moved vertically by shakeOffset while a shake
			// runs.
			int bx = (screenWidth - mainImage.getWidth()) / 2;
			int by = (screenHeight - mainImage.getHeight()) / 2 + shakeOffset;
			if (mainImage != null) {
				g.drawImage(mainImage, bx, by, 0);
			}
			// Enemies and party are merged each frame so both sides are depth-sorted together.
			listP.removeAllElements();
			for (int i = 0; i < enemies.size(); i++) {
				listP.addElement(enemies.elementAt(i));
			}
			for (int i = 0; i < enemyUnits.size(); i++) {
				listP.addElement(enemyUnits.elementAt(i));
			}
			// sort all combatants by battle y so lower ones are drawn last
			int[] sortIndex = new int[listP.size()];
			int[] sortOrder = new int[listP.size()];
			int sortCount = 0;
			// Every combatant is included, so sortCount always equals listP.size().
			for (int i = 0; i < sortIndex.length; i++) {
				sortIndex[sortCount] = ((Unit) listP.elementAt(i)).battleY;
				sortOrder[sortCount] = i;
				sortCount++;
			}
			for (int i = 0; i < sortCount - 1; i++) {
				int minY = sortIndex[i];
				int minOrder = sortOrder[i];
				int swapIndex = i;
				for (int j = i + 1; j < sortCount; j++) {
					if (sortIndex[j] < minY) {
						minY = sortIndex[j];
						minOrder = sortOrder[j];
						swapIndex = j;
					}
				}
				sortIndex[swapIndex] = sortIndex[i];
				sortIndex[i] = minY;
				sortOrder[swapIndex] = sortOrder[i];
				sortOrder[i] = minOrder;
			}
			// The turn bar leaves a 20 px margin on each side.
			int barWidth = screenWidth - 40;
			int ctbW = 0;
			int barX = (screenWidth - barWidth) / 2;
			drawBar(g,  barX, 20, barWidth,
				ctbW);
			for (int i = 0; i < sortCount; i++) {
				if (sortOrder[i] < listP.size()) {
					Unit u = (Unit) listP.elementAt(sortOrder[i]);
					g.setColor(6513507);
					// The shadow ellipse is 2 * (shadowRadius + 5) wide and shadowHeight tall,
					// centred 2 px above the unit's feet; shadowRadius 10 gives a 30 px width.
					int r = u.shadowRadius + 5;
					int l = r + r;
					int t = u.shadowHeight;
					g.fillArc(u.battleX  - l / 2, u.battleY
							- t / 2 - 2, l, t,
							0,  360);
					// The shake offset moves the body horizontally only; the status and effects
					// stay at battleX.
					u.draw(g, u.battleX + u.shakeX,
							u.battleY);
					u.drawStatus(g);
					u.drawEffects(g, u.battleX, u.battleY);
				}
			}
			// gauge markers on the turn bar
			for (int i = 0; i < enemies.size(); i++) {
				Unit unit = (Unit) enemies.elementAt(i);
				// The marker x is proportional to the gauge: gauge 50 of gaugeMax 100 on a 200 px
				// bar gives 100, and the 14 px marker is moved 7 px left to centre it.
				int fx = unit.gauge * barWidth
						/ unit.gaugeMax;
				g.setColor(65280);
				// While the party picks a target in stage 14, every other enemy's marker is drawn
				// normally and the chosen one only on frames divisible by 3, so it blinks.
				if (stage == 14) {
					if (i != activeUnitIndex) {
						drawImageFrame(g, effectSprites[2], barX + fx - 7, 22, 14, 14,
								4, 1);
						continue;
					} else {
						if (frameCounter % 3 != 0) {
							continue;
						}
					}
				}

				drawImageFrame(g, effectSprites[2], barX + fx - 7, 22,
						14, 14, 4, 1);
			}
			// Party markers sit above the enemy row at y 5, use frame column i, and are hidden
			// once that member's hp is 0 or less.
			for (int i = 0; i < enemyUnits.size(); i++) {
				Unit member = (Unit) enemyUnits.elementAt(i);
				g.setColor(16711935);
				int fx = member.gauge * barWidth
						/ member.gaugeMax;
				if (member.hp > 0) {
					drawImageFrame(g, effectSprites[2], barX + fx - 7, 5,
							14, 14, i, 1);
				}
			}

			Unit target;
			switch (stage) {
			case 4: {
				// Area hit: the same number floats over every enemy, then the amount is taken from
				// each; i-- after a removal keeps the next enemy from being skipped.
				if (frameB != 0 && battleKind != 0) {
					String txt = "-" + attackResult;
					for (int i = 0; i < enemies.size(); i++) {
						Unit enemy = (Unit) enemies.elementAt(i);
						if (frameCounter % 2 == 0) {
							enemy.shakeX = 4;
						} else {
							enemy.shakeX = 0;
						}
						// Text width is taken as 10 px per character for centring, the number
						// rises by animStep, and both coordinates are clamped to 0.
						int txtX = enemy.battleX
								- txt.length() * 10 / 2;
						int txtY = enemy.battleY
								- enemy.bodyHeight - coinIcon.getHeight()
								- 25 - animStep;
						if (txtX < 0) {
							txtX = 0;
						}
						if (txtY < 0) {
							txtY = 0;
						}
						drawNumber(g, damageImage, txt, txtX, txtY, 10,
								0);
					}
					animStep++;
					if (animStep > animMax) {
						for (int i = 0; i < enemies.size(); i++) {
							Unit enemy = (Unit) enemies.elementAt(i);
							enemy.hp = enemy.hp
									- absValue(toInt(txt));
							if (enemy.hp <= 0) {
								enemies.removeElementAt(i);
								i--;
							}
						}
						updateBattleState();
					}
				} else {
					// Single target: its gauge drains by one per frame while the number shows.
					target = (Unit) enemies.elementAt(activeUnitIndex);
					if (target.gauge > 0) {
                        target.gauge--;
                    }
					if (frameCounter % 2 == 0) {
						target.shakeX = 4;
					} else {
						target.shakeX = 0;
					}
					String txt = "-" + attackResult;
					int txtX = target.battleX
							- txt.length() * 10 / 2;
					int txtY = target.battleY - target.bodyHeight
							- coinIcon.getHeight() - 25
							- animStep;
					if (txtX < 0) {
						txtX = 0;
					}
					if (txtY < 0) {
						txtY = 0;
					}
					drawNumber(g, damageImage, txt, txtX, txtY, 10,
							0);
					animStep++;
					if (animStep > animMax) {
						target.hp -= absValue(toInt(txt));
						if (target.hp <= 0) {
							enemies.removeElementAt(activeUnitIndex);
						}
						updateBattleState();
					}
				}
			}
				break;
			case 5: {
				target = (Unit) enemyUnits
						.elementAt(defenderIndex);
				if (frameCounter % 2 == 0) {
					target.shakeX = 4;
				} else {
					target.shakeX = 0;
				}
				String txtX = "-" + defendResult;
				int txtY = target.battleX
						- txtX.length() * 10 / 2;
				int txtY2 = target.battleY - target.bodyHeight
						- coinIcon.getHeight() - 25 - animStep;
				if (txtY < 0) {
					txtY = 0;
				}
				if (txtY2 < 0) {
					txtY2 = 0;
				}
				drawNumber(g, damageImage, txtX, txtY, txtY2, 10,
						0);
				animStep++;
				if (animStep > animMax) {
					// HP is clamped at 0 with the down pose (sequence 4); below 30 percent of
					// maxHp, e.g. under 60 of 200, the hurt pose (sequence 3) is used.
					target.hp = target.hp
							- absValue(toInt(txtX));
					if (target.hp <= 0) {
						target.hp = 0;
						target.setSequence(4);
					} else if (target.hp < target.maxHp * 30 / 100) {
						target.setSequence(3);
					}
					// The battle returns to gauge filling and the attacker's gauge restarts from
					// 0; if the enemies are gone and the party is also wiped, the later check
					// leaves stage 7 with battleEnded false.
					stage = 19;
					Unit attacker = (Unit) enemies.elementAt(attackerIndex);
					attacker.gauge = 0;
					if (enemies.size() == 0) {
						awardBattleRewards();
						stage = 6;
						battleEnded = true;
					}
					int c = 0;
					for (int i = 0; i < enemyUnits.size(); i++) {
						Unit u = (Unit) enemyUnits.elementAt(i);
						if (u.hp > 0) {
                            c++;
                        }
					}
					if (c == 0) {
						stage = 7;
						battleEnded = false;
					}
				}
			}
				break;
			case 6:
				// The battle ends only after every pending message, such as the rewards, has been
				// dismissed.
				if (MessagePopup.pending.size() == 0) {
					stage = 1;
					 endBattle(0);
				}
				break;
			case 7: {
				// Stage 7 has no exit here; it keeps drawing this text until something else
				// changes stage.
				String txtY = "\u80dc\u8d25\u4e43\u5175\u5bb6\u5e38\u4e8b";
				String txtY2 = "\u5927\u4fa0\u8bf7\u91cd\u65b0\u6765\u8fc7";
				int txtX = (screenWidth - textWidth(txtY)) / 2;
				int txtY3 = screenHeight / 2;
				drawPanel(g, 0, txtY3 - fontHeight, screenWidth, fontHeight * 4,
						2);
				g.setColor(16711935);
				g.drawString(txtY, txtX, txtY3, 0);
				g.drawString(txtY2, txtX, txtY3 + lineHeight,
						0);
			}
				break;
			case 9:
				// Sequence 5 of attackAnim, set when a turn starts in stage 19, plays once and
				// then falls back to sequence 0.
				drawActiveUnit(g);
				if (attackAnim != null) {
					attackAnim.draw(g, screenWidth / 2,
							 screenHeight / 2);
					if (attackAnim.sequence == 5) {
						if (attackAnim.seqStep >= attackAnim.seqLength - 1) {
							attackAnim.setSequence(0);
						}
					}
				}

				// The bars start 25 px to the right of the active member's portrait.
				int r_count_idx = portraits[activeSlot].getWidth() + 25;

				// HP and MP of the active party member, scaled to 75 pixels
				int barHpVal = actors[activeSlot].hp * 75
						/ actors[activeSlot].maxHp;
				int barVal = actors[activeSlot].mp * 75
						/ actors[activeSlot].maxMp;
				// bar backgrounds
				 drawImageFrame(g, uiImages[3],
				 r_count_idx, screenHeight - 40, 75, 15, 0, 0);
				 drawImageFrame(g, uiImages[3],
				 r_count_idx, screenHeight - 20, 75, 15, 0, 0);

				// HP bar fill
				 drawImageFrame(g, uiImages[3],
				 r_count_idx, screenHeight - 40, barHpVal, 15,
				 1, 0);
				// MP bar fill
				 drawImageFrame(g, uiImages[3],
				 r_count_idx, screenHeight - 20, barVal, 15, 2,
				 0);
				break;

			
			// A party skill hits an enemy once the effect sprite reaches its last step; the
			// sprite's sequence number is used as the skill's row id.
			case 10: {
				Unit u = (Unit) enemies.elementAt(activeUnitIndex);
				if (battleSprite != null && battleStarted) {
					if (battleKind == 0) {
						battleSprite.draw(g, u.battleX, u.battleY);
					}
					if (battleKind == 1) {
						battleSprite.draw(g, screenWidth / 2 - screenWidth / 5,
								screenHeight / 2 + 20);
					}
					if (battleSprite.seqStep >= battleSprite.seqLength - 1) {
						Unit tp = (Unit) enemyUnits.elementAt(battleSourceUnit);
						tp.loopStart = 0;
						tp.setSequence(0);
						// The caster goes back to idle, or to the hurt pose below 30 percent HP,
						// before damage starts.
						if (tp.hp < tp.maxHp * 30 / 100) {
							tp.setSequence(3);
						}
						int spid = battleSprite.sequence;
						NpcData sp = new NpcData(spid);
						System.out.println("sp.attack=" + tp.attack);
						startAttack(computeDamage(
										tp.attack + sp.magic,
										u.defense));
						// Clearing the sprite ensures the damage is started only once.
						battleSprite = null;
					}
				}
			}
				break;
			case 11: {
				Unit tp = (Unit) enemyUnits.elementAt(activeSlot);
				Unit u = (Unit) enemies.elementAt(activeUnitIndex);
				// Melee: the party member is placed in front of the target every frame until its
				// sequence has run seqLength frames.
				if (formation < 3) {
					tp.setSequence(6);
				} else {
					tp.setSequence(1);
				}
				if (formation < 3) {
                    tp.battleX = u.battleX + 60 + u.bodyWidth;
                } else {
                    tp.battleX = u.battleX + 20 + u.bodyWidth;
                }
				tp.battleY = u.battleY;
				actionTimer++;
				Hitbox hitbox = tp.getHitbox();
				// While the attacker's hitbox is present, the view is offset and the target is set
				// moving.
				if (hitbox != null) {
					setOffset(5, 5);
					u.setMotion(0, 0, 0, 1);
				}
				if (actionTimer >= tp.seqLength) {
					actionTimer = 0;
					tp.battleX = tp.homeX;
					tp.battleY = tp.homeY;
					// Damage is computeDamage of attack against defense, doubled when formation is
					// below 3.
					int tdamage = computeDamage(
							tp.attack, u.defense);
					if (formation < 3) {
                        tdamage *= 2;
                    }
					startAttack(tdamage);
					tp.setSequence(0);
					if (tp.hp < tp.maxHp * 30 / 100) {
						tp.setSequence(3);
					}
				}
			}
				break;
			case 12: {
				Unit u = (Unit) enemies.elementAt(attackerIndex);
				Unit tp = (Unit) enemyUnits.elementAt(defenderIndex);
				// The attacking enemy steps 20 px forward from home while the effect plays and
				// returns when it ends.
				u.battleX = u.homeX + 20;
				if (battleSprite != null && battleStarted) {
					if (battleKind == 0) {
						battleSprite.draw(g, tp.battleX, tp.battleY);
					}
					if (battleKind == 1) {
						battleSprite.draw(g, screenWidth / 2 + screenWidth / 4,
								screenHeight - 70);
					}
					if (battleSprite.seqStep >= battleSprite.seqLength - 1) {
						u.battleX = u.homeX;
						Unit tp2 = (Unit) enemyUnits.elementAt(battleSourceUnit);
						int spid = battleSprite.sequence;
						NpcData sp = new NpcData(spid);
						startDefend(computeDamage(
										tp2.attack + sp.magic,
										tp.defense));
						battleSprite = null;
					}
				}
			}
				break;
			case 13: {
				Unit u = (Unit) enemies.elementAt(attackerIndex);
				Unit tp = (Unit) enemyUnits.elementAt(defenderIndex);
				u.setSequence(1);
				// The enemy stands 20 px plus its body width to the left of its target until its
				// sequence has run.
				u.battleX = tp.battleX - 20 - u.bodyWidth;
				u.battleY = tp.battleY;
				actionTimer++;
				if (actionTimer >= u.seqLength) {
					u.setSequence(0);
					actionTimer = 0;
					u.battleX = u.homeX;
					u.battleY = u.homeY;
					int tdamage = computeDamage(
							u.attack, tp.defense);
					// Guarding quarters the damage with a floor of 1: 10 becomes 2, and 3 becomes
					// 0 and then 1.
					if (tp.defending) {
						tdamage /= 4;
						if (tdamage <= 0) {
                            tdamage = 1;
                        }
					}
					// When randomRange(0, 10) returns below 2, the hit deals double damage.
					if (randomRange(0, 10) < 2) {
						tdamage *= 2;
					}
					startDefend(tdamage);
				}
			}
				break;
			// Target selection: a cursor floats 30 px above the chosen enemy with the selected
			// hero drawn beside it.
			case 14:
			{
				Unit u = (Unit) enemies.elementAt(activeUnitIndex);
				cursorAnim.draw(g, u.battleX, (u.battleY - u.bodyHeight)
						- 30);
				drawSelectedHero(g, u.battleX + u.bodyWidth,
						(u.battleY - u.bodyHeight) - 15);
			}
				break;
			// The cursor marks the party member at bagOffset who will receive the item or skill.
			case 15: {
				Unit tp = (Unit) enemyUnits
						.elementAt(bagOffset);
				cursorAnim.draw(g, tp.battleX, (tp.battleY - tp.bodyHeight)
						- 30);
			}
				break;
			case 16:
				if (aboutMenu != null) {
					drawActiveUnit(g);
					// The skill menu matches the portrait's width and sits at the bottom right, 10
					// px from the edge.
					int tcm = screenWidth - portraits[activeSlot].getWidth() - 10;
					aboutMenu.x = tcm;
					aboutMenu.width = portraits[activeSlot].getWidth();
					aboutMenu.y = screenHeight - aboutMenu.height - 1;
					aboutMenu.paint(g);
					int ww = 0;
					int hh = fontHeight * 3;
					int ww2 = screenWidth;
					drawPanel(g, 0, 0, ww2, hh, 0);
					String skill = aboutMenu.items[aboutMenu.selectedIndex];
					// The skill row is found by looking up the menu label text in NpcData.table.
					int spid = NpcData.table.indexOf(skill);
					NpcData sp = new NpcData(spid);
					int sk = sp.type;
					int sRank = 0;
					int sp2 = sp.magic;
					int consum = sp.cost;
					int sg = sp.targetMode;
					String sSynege = "";
					String sType = "";
					// A label set from targetMode is replaced by the type checks below whenever
					// type is 0 to 6.
					if (sg == 0) {
						sSynege = "{2\u5355\u4f53} ";
					}
					if (sg == 1) {
						sSynege = "{3\u7fa4\u4f53} ";
					}
					if (sk == 0) {
						sSynege = "\u653b\u51fb ";
					}
					if (sk == 1) {
						sSynege = "\u56de\u4f53 ";
					}
					if (sk == 2) {
						sSynege = "\u56de\u6c14 ";
					}
					if (sk == 3) {
						sSynege = "\u72b6\u6001 ";
					}
					if (sk == 4) {
						sSynege = "\u589e\u52a0 ";
					}
					if (sk == 5) {
						sSynege = "\u590d\u6d3b \u56de\u4f53";
					}
					if (sk == 6) {
						sSynege = "\u8131\u79bb\u6218\u6597 ";
					}
					String ss = sSynege + sType + ":{ " + sp2
							+ "}  \u6d88\u8017:{ " + consum + "}";
					drawWrappedText(g, ss,
							(ww2 - textWidth(ss)) / 2,
							ww + fontHeight, 9999);
				}
				break;
			case 17:
				if (itemMenu != null) {
					drawActiveUnit(g);
					int hh = 0;
					int ww = screenWidth;
					int hh2 = fontHeight * 3;
					drawPanel(g, 0, hh, ww, hh2, 0);
					// The item menu stretches from its x to the right edge and sits on the bottom
					// edge.
					itemMenu.width = screenWidth - itemMenu.x;
					itemMenu.y = screenHeight - itemMenu.height;
					itemMenu.paint(g);
					drawUnitInfo(g,
							itemMenu.getItem(itemMenu.selectedIndex), 0, 0,
							screenWidth, 50);
				}
            break;
        case 18:
					if (battleMenu != null) {
						battleMenu.paint(g);
					}
				break;
			case 19: {
				// fill the turn gauges; a full gauge gives that unit its turn
				for (int i = 0; i < enemyUnits.size(); i++) {
					Unit u = (Unit) enemyUnits.elementAt(i);
					if (u.hp > 0) {
						// Gauges fill only while no effects or messages are pending, so time stops
						// during popups.
						if (effects.size() == 0 && MessagePopup.pending.size() == 0) {
                            u.gauge = u.gauge + u.gaugeSpeed;
                        }
					}
					// A full party gauge is clamped, gives that member the turn and switches to
					// the command stage; if several fill in one frame, the last one processed sets
					// activeSlot.
					if (u.gauge > u.gaugeMax) {
						u.gauge = u.gaugeMax;
						if (u.sequence != 3) {
                            u.setSequence(0);
                        }
						activeSlot = i;
						String[] comd = { "\u653b\u51fb", "\u6cd5\u672f",
								"\u7269\u54c1", "\u9632\u5fa1",
								"\u9003\u8dd1" };
						new Menu(0, 0,
								"\u4e3b\u89d21", comd, 0);
						stage = 9;
						attackAnim.setSequence(5);
					}
				}
				for (int i = 0; i < enemies.size(); i++) {
					Unit tp = (Unit) enemies.elementAt(i);
					if (tp.hp > 0) {
						if (effects.size() == 0 && MessagePopup.pending.size() == 0) {
                            tp.gauge = tp.gauge + tp.gaugeSpeed;
                        }
					}
					if (tp.gauge > tp.gaugeMax) {
						tp.gauge = tp.gaugeMax;
						// pick a living target at random
						do {
							defenderIndex = randomRange(0, enemyUnits.size());
							target = (Unit) enemyUnits
									.elementAt(defenderIndex);
						} while (target.hp <= 0);
						int tmod = randomRange(0, 10);
						// When randomRange(0, 10) returns below 4 and the enemy has skills, it
						// casts a random skill whose sprite files come from spriteName; otherwise
						// it attacks in melee.
						if (tmod < 4 && tp.skillCount > 0) {
							attackerIndex = i;
							stage = 12;
							battleMonsterId = randomRange(10,
									NpcData.table.fieldCount);
							NpcData sp = new NpcData(
									battleMonsterId);
							battleKind = sp.targetMode;
							battleStarted = true;
							NpcData sp2 = new NpcData(battleMonsterId);
							battleSprite = new Sprite("/"
									+ sp2.spriteName + ".png", "/"
									+ sp2.spriteName + ".act", 1);
							battleSprite.seqStep = 0;
							battleSprite.setSequence(sp2.animSequence);

						} else {
							attackerIndex = i;
							stage = 13;
							actionTimer = 0;
							tp.seqStep = 0;
						}
					}
				}
				break;
			}
			// The item or skill effect plays on the member at bagOffset and is applied once the
			// sprite reaches its last step.
			case 20:
				if (battleSprite != null) {
					Unit u = (Unit) enemyUnits.elementAt(bagOffset);
					if (battleKind == 0) {
						battleSprite.draw(g, u.battleX, u.battleY);
					}
					if (battleKind == 1) {
						battleSprite.draw(g, screenWidth / 2 + screenWidth / 4,
								screenHeight - 70);
					}
					if (battleSprite.seqStep >= battleSprite.seqLength - 1) {
						switch (battleMode) {
						case 0: {
							// item name is the text before the first space
							String str = itemMenu.items[itemMenu.selectedIndex];
							int st = str.indexOf(" ");
							String s = str.substring(0, st);
							int sid = ItemData.table.indexOf(s);
							ItemData tp = new ItemData(
									sid);
							useItem(bagOffset, tp);
							stage = 21;
							// A reviving item resets the pose only if the member is down (sequence
							// 4); any other item resets it always.
							if (tp.revives == 1) {
								if (u.sequence == 4) {
									u.setSequence(0);
									if (u.hp < u.maxHp * 30 / 100) {
                                        u.setSequence(3);
                                    }
								}
							} else {
								u.setSequence(0);
								if (u.hp < u.maxHp * 30 / 100) {
                                    u.setSequence(3);
                                }
							}
							selectedItem = tp;
							break;
						}
						case 1: {
							int spid = battleSprite.sequence;
							selectedNpc = new NpcData(spid);
							Unit tp = (Unit) enemyUnits.elementAt(bagOffset);
							// Types 0 and 1 heal HP, on one member or on every member depending on
							// targetMode; type 2 restores MP; any other type only moves on to
							// stage 21.
							switch (selectedNpc.type) {
							case 0:
							case 1:
								switch (selectedNpc.targetMode) {
								case 0:
									tp.healHp(selectedNpc.magic);
									break;
								case 1:
									for (int i = 0; i < enemyUnits.size(); i++) {
										Unit u3 = (Unit) enemyUnits.elementAt(i);
										u3.healHp(selectedNpc.magic);
									}
									break;
								}
								break;
							case 2:
								tp.healMp(selectedNpc.magic);
								break;
							}
							stage = 21;
							break;
						}
						}
					}
				}
				break;
			case 21: {
				Unit u = (Unit) enemyUnits.elementAt(bagOffset);
				switch (battleMode) {
				case 0:
					g.setColor(16711935);
					Vector vec = new Vector();
					// Columns 2 to 5 of the item's row are read; each positive value is shown,
					// with column 2 a percentage of maxHp and column 3 of maxMp, so 20 with maxHp
					// 300 shows 60.
					for (int i = 0; i < 4; i++) {
						int aIy = ItemData.table.getInt(selectedItem.id, i + 2);
						if (aIy > 0) {
                            int kind = 0;
                            // Even offsets (columns 2 and 4) use the damageImage digits; odd ones
                            // use the coinIcon digits.
                            if (i % 2 == 0) {
                                kind = 1;
                            }
                            if (i == 0) {
                                aIy = u.maxHp * aIy / 100;
                            }
                            if (i == 1) {
                                aIy = u.maxMp * aIy / 100;
                            }
                            vec.addElement(new int[] { kind, aIy });
                        }
					}
					for (int i = 0; i < vec.size(); i++) {
						int[] entry = (int[]) vec
								.elementAt(i);
						int kind = entry[0];
						int amount = entry[1];
						String txt = "+" + amount;
						int txtLen = txt.length() * 10;
						int txtX = u.battleX - txtLen / 2;
						// Each further amount is drawn 15 px higher and pulled left if it would
						// cross the right edge.
						int txtY = u.battleY - 20 - i
								* 15;
						if ((txtX + txtLen / 2) > screenWidth) {
                            txtX = screenWidth - txtLen;
                        }
						if (kind == 0) {
							drawNumber( g, coinIcon, txt, txtX, txtY
											- cursorPos, 10, 0);
						} else {
							drawNumber(g, damageImage, txt,
									txtX, txtY - cursorPos, 10, 0);
						}
					}

					break;
				case 1:
					switch (selectedNpc.targetMode) {
					case 0: {
						String txt = "+" + selectedNpc.magic;
						int txtLen = txt.length() * 10;
						int txtX = u.battleX - txtLen / 2;
						int txtY = u.battleY - 20;
						drawNumber(g, damageImage, txt, txtX, txtY
										- cursorPos, 10, 0);
						break;
					}
					case 1:
						for (int i = 0; i < enemyUnits.size(); i++) {
							Unit tp2 = (Unit) enemyUnits
									.elementAt(i);
							String txt = "+" + selectedNpc.magic;
							int txtLen = txt.length() * 10;
							int txtX = tp2.battleX - txtLen / 2;
							int txtY = tp2.battleY - 20;
							drawNumber(g, damageImage, txt,
									txtX, txtY - cursorPos, 10, 0);
						}
						break;
					}
					break;
				}
				cursorPos++;
				if (cursorPos > flashLimit) {
					cursorPos = 0;
					// The acting member's gauge restarts at 0 and the battle goes back to filling
					// gauges.
					Unit tp2 = (Unit) enemyUnits.elementAt(activeSlot);
					tp2.gauge = 0;
					stage = 19;
				}
			}
				break;
			case 22: {
				Unit u = (Unit) enemyUnits.elementAt(battleSourceUnit);
				// The caster plays its cast pose; when the pose finishes, stage 10 restarts the
				// effect sprite from step 0.
				u.setSequence(5);
				u.loopStart = 100;
				if (u.seqStep >= u.seqLength - 1) {
					stage = 10;
					battleSprite.seqStep = 0;
				}
			}
			}
			// screen shake countdown
			if (defeat) {
				// The shake lasts offsetX2 frames, alternating between offsetY2 and 0 on even and
				// odd frames.
				offsetX2--;
				if (offsetX2 <= 0) {
					defeat = false;
					shakeOffset = 0;
				}
				if (frameCounter % 2 == 0) {
					shakeOffset = offsetY2;
				} else {
					shakeOffset = 0;
				}
			}
			// Stages 9, 16 and 17 draw their own bars and menus, so the party HUD is hidden there.
			if (stage != 9
					&& stage != 16
					&& stage != 17) {
				drawPartyHud(g);
			}
			paintDialogBoxes(g);
			break;
		}
		case 11:
			
			 
			if (infoPopup != null) {
				infoPopup.paint(g);
			}
			break;
		case 12:
			 if (aboutPanel != null) {
				 aboutPanel.paint(g);
			}
			break;
		case 17:{
			 
			if (alertPopup != null) {
				 alertPopup.paint(g);
			}
			break;
		}
		case 22:
 {
				 
			if (activationDialog != null) {
				activationDialog.paint(g);
			}
		}
			break;
		case 23: {
			if (endingPanel != null) {
				drawPanel(g, 0, 0, screenWidth, screenHeight, 2);
				// The picture is clipped 5 px inside the panel border to the picture's height.
				g.setClip(5, 5, screenWidth - 10, backgroundImage2
						.getHeight());
				g.drawImage(backgroundImage2, frameIndex2, 0, 0);
				g.setClip(0, 0, screenWidth, screenHeight);
				// pan the picture back and forth
				if (scrollForward) {
					// frameIndex2 pans 4 px per frame between -(width - screenWidth) and 0 and
					// turns at each end; a 400 px picture on a 240 px screen ranges from -160 to
					// 0.
					frameIndex2 += 4;
					if (frameIndex2 >= 0) {
                        scrollForward = !scrollForward;
                    }
				} else {
					frameIndex2 -= 4;
					if (frameIndex2 < -(backgroundImage2
							.getWidth() - screenWidth)) {
                        scrollForward = !scrollForward;
                    }
				}
				 endingPanel.paint(g);
			}
		}
			break;
		case 24:
			drawScreen(g);
			break;
		case 25: {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// The text starts at the bottom and climbs 2 px per frame, or 5 with fastScroll; the
			// returned value times lineHeight sets how far it must travel.
			int textH = drawWrappedText(g, dialogText, charWidth * 2, screenHeight
					- messageY, screenWidth - charWidth * 5);
			if (fastScroll) {
				messageY = (messageY) + 5;
			} else {
				messageY = (messageY) + 2;
			}
			// return to the previous state once the text has scrolled off or is skipped
			if (messageY > screenHeight + textH * lineHeight || skipRequested) {
				state = prevState;
				inputLock = 0;
			}
		}
			break;
		}
		// These overlays run after every state, with the first pending popup painted last, on top.
		drawScrollEffect(g);
		drawSnowflakes(g);
		drawDialog(g);
		paintDialogBoxes(g);
		if (MessagePopup.pending.size() > 0) {
			MessagePopup tp = (MessagePopup) MessagePopup.pending
					.elementAt(0);
			tp.paint(g);
		}
	}
}
