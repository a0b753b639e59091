/*
 * Routes each key press to the handler for the current screen and holds the game and battle data
 * that those screens share, mostly as static fields. handleKey2 first lets a pending MessagePopup
 * take the key, then switches on state. Most states pass the key to one open Menu or ListMenu;
 * when its onKey returns false, the handler restores the state saved in returnState or mode and
 * drops the reference. State 9 switches again on the battle stage, and state 28 handles an SMS
 * purchase confirmation. The show helpers build a panel or menu, save the current state into it
 * and then switch state, so that closing it returns to the screen that opened it.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

final public class AppState extends BaseCanvas implements Runnable
{
	/**
	 * While this holds entries, states 2 and 9 send every key to updateMessages and skip their
	 * normal handling.
	 */
	Vector effects = new Vector();

	/**
	 * Sub-state of battle state 9; handleKey2 handles stages 7, 9 and 14 to 18 there.
	 */
	static int stage;
	static int frameB;
	static int battleMonsterId;
	static int battleKind;
	static int actionTimer;
	static int formation;
	static int battleMode;
	static int cursorPos;		
	static NpcData selectedSkill;
	static int activeUnitIndex;
	static int activeSlot;
	static int bagOffset;
	static int defenderIndex;
	static boolean battleStarted;

	/**
	 * Each menu field is non-null only while its state is active. The handler that closes it sets
	 * it back to null.
	 */
	static Menu mainMenu,itemTemplateMenu,helpMenu,aboutMenu,skillMenu,shopMenu,optionMenu,guildMenu,itemMenu,cheatMenu,battleMenu,confirmMenu,bagMenu,dialogMenu,extraMenu;
	static ListMenu aboutDialog,alertPopup,infoPopup,aboutPanel,endingPanel;
	static Image background,frame;
	static Vector activeUnits,inventory,enemies,enemyUnits;
	
	/**
	 * state picks the branch in handleKey2. State 7 (the sound toggle) returns to prevState when
	 * key 7 is pressed.
	 */
	byte state,prevState;	
	static Unit[] actors;
	static boolean soundOn;
	static MidiPlayer bgMusic;
	static Sprite attackAnim;
	static Sprite effectAnim;
	static Sprite battleSprite;
	static Image[] portraits;
	static int hoverIndex;
	String currentTrack;
	static int saveValueA;
	boolean busyB;
	static int inputLock;
	boolean battleEnded;
	Image backgroundImage2;
	public static Menu currentMenu;
	public static ListMenu currentPopup;
	public static int currentCode;
	Menu auxMenuA,auxMenuB;
	static Vector shopItems;
	static Menu extraMenu2;
	static ListMenu activationDialog;

	private void handleKey2(int key)
	{
		// A pending popup swallows every key. The first press jumps phase to targetPhase-1 (phase
		// 2 with target 5 becomes 4), and a later press calls advance.
		if (MessagePopup.pending.size()>0)
		{
			MessagePopup t=(MessagePopup)MessagePopup.pending.elementAt(0);
			if (t.phase<t.targetPhase)
			{
				t.phase=t.targetPhase-1;
			}
			else
			{
				t.advance();
			}
			return;
		}

		switch (state)
		{
			// Sound prompt: keys 6 and 7 set soundOn, with their meanings swapped when
			// swapSoftKeys is set. Any other key leaves soundOn unchanged, yet every key still
			// starts the music and the game.
			case -1:
				if (BaseCanvas.swapSoftKeys)
				{
					switch(key)
					{
						case 6:
							soundOn = false;
							break;
						case 7:
							soundOn = true;
							break;
						default:
					}
				}
				else
				{
					switch(key)
					{
						case 6:
							soundOn = true;
							break;
						case 7:
							soundOn = false;
							break;
						default:
					}
				}
				bgMusic.play();
				startGame();
				break;
			case 1:
				// The menu only gets keys once busyB is true, so the first key after entering only
				// sets busyB. When onKey returns false, busyB flips back and the handler returns
				// early.
				if ((mainMenu != null) && (busyB))
				{
					if (!mainMenu.onKey(key))
					{
						busyB = !busyB;
						return;
					}
				}
				// Unless the effect animation is on sequence 7, it is restarted on the sequence
				// matching the menu cursor.
				if ((mainMenu != null) && (effectAnim!=null) && (effectAnim.sequence!=7))
				{
					effectAnim.seqStep = 0;
					effectAnim.setSequence(mainMenu.cursor);
				}
				busyB = true;
				break;
			case 2:
				if (effects.size()>0)
				{
					updateMessages(key);
					return;
				}

				// Field keys are ignored until isIdle reports true.
				if(!isIdle())
				{
					break;
				}

				switch(key)
				{
					case 53:
					case 5:
						// hoverIndex of -1 or less means nothing is selected. A kind-3 unit with
						// an event other than empty or "-" runs the script "/"+event+".ms", so
						// event "a1" loads "/a1.ms". A kind-4 unit is opened through useItem.
						if(hoverIndex>=0)
						{
							Unit item=(Unit)activeUnits.elementAt(hoverIndex);
							if(item.kind==3)
							{
								if(item.event!=null && !item.event.equals("") && !item.event.equals("-"))
								{
									String tmp="/"+item.event+".ms";
									System.out.println("tname="+tmp);
									loadScript(tmp);
									break;
								}
							}
							if(item.kind==4)
							{
								useItem(item);
							}
							break;
						}
						break;
					case 6:
						initMenus();
						break;
					case 7:
						openMainMenu();
				}
				break;
			case 3:
				// States 3 to 27 follow one pattern: pass the key to the open menu, and when onKey
				// returns false restore its saved state, null the field and return.
				if (itemTemplateMenu != null)
				{
					if (!itemTemplateMenu.onKey(key))
					{
						itemTemplateMenu = null;
						this.state = 2;
						return;
					}
				}
				break;
			case 4:
				if (helpMenu != null)
				{
					if (!helpMenu.onKey(key))
					{
						this.state = helpMenu.returnState;
						// Closing helpMenu also drops skillMenu.
						skillMenu = null;
						helpMenu = null;
						return;
					}
				}
				break;
			case 6:
				if (aboutDialog != null)
				{
					// ListMenu dialogs also close on any select key (5, 53 or 6), even when onKey
					// still returns true.
					if (!aboutDialog.onKey(key)||isSelectKey(key))
					{
						this.state = aboutDialog.mode;
						aboutDialog = null;
						return;
					}
				}
				break;
			// Key 5 or 53 toggles sound, starting or stopping bgMusic. The branch returns, so
			// nothing after the outer switch runs.
			case 7:
				switch (key)
				{
					case 53:
					case 5:
						soundOn=!soundOn;
						if (soundOn)
						{
							bgMusic.play();
							break;
						}
						bgMusic.stop();
						break;
					case 7:
						this.state = this.prevState;
						break;
					default:
				}
				return;
			case 8:
				if (shopMenu != null)
				{
					if (!shopMenu.onKey(key))
					{
						this.state = shopMenu.returnState;
						shopMenu = null;
						return;
					}
				}
				break;
			case 9:
				if (effects.size()>0)
				{
					updateMessages(key);
					return;
				}
				switch (stage)
				{
					case 1:
						break;
					case 7:
						endBattle(1);
						break;
					case 9:
						// attackAnim sequences 0 to 4 form the battle command ring, and sequence 5
						// is reset to 0 first. Directional keys move between commands, with each
						// numeric keypad code (50, 52, 54, 56) handled like its small code.
						if (attackAnim.sequence==5) {
							attackAnim.setSequence(0);
						}
						switch (attackAnim.sequence) {
							case 0:
								switch (key) {
									case 56:
									case 2:
										attackAnim.setSequence(3);
										break;
									case 4:
									case 54:
										attackAnim.setSequence(2);
										break;
									case 3:
									case 52:
										attackAnim.setSequence(1);
										break;
									case 1:
									case 50:
										attackAnim.setSequence(4);
										break;
									default:
								}
								break;
							case 1:
								switch (key) {
									case 4:
									case 54:
										attackAnim.setSequence(0);
										break;
									case 1:
									case 50:
										attackAnim.setSequence(4);
										break;
									case 56:
									case 2:
										attackAnim.setSequence(3);
										break;
									default:
								}
								break;
							case 2:
								switch (key) {
									case 3:
									case 52:
										attackAnim.setSequence(0);
										break;
									case 1:
									case 50:
										attackAnim.setSequence(4);
										break;
									case 2:
									case 56:
										attackAnim.setSequence(3);
										break;
									default:
								}
								break;
							case 3:
								switch (key) {
									case 4:
									case 54:
										attackAnim.setSequence(2);
										break;
									case 3:
									case 52:
										attackAnim.setSequence(1);
										break;
									case 1:
									case 50:
										attackAnim.setSequence(0);
										break;
									default:
								}
								break;
							case 4:
								switch (key) {
									case 4:
									case 54:
										attackAnim.setSequence(2);
										break;
									case 3:
									case 52:
										attackAnim.setSequence(1);
										break;
									case 2:
									case 56:
										attackAnim.setSequence(0);
										break;
									default:
								}
								break;
							default:
						}
						switch (key)
						{
							// Confirm acts on the current command. 0 goes to target selection
							// (stage 14, frameB 0, battleMonsterId 3). 1 opens the equip menu for
							// the active slot's unit. 2 calls showResult(4), 3 opens the item
							// menu, and 4 opens the shop list of ids 0 to 17 joined by '+'.
							case 53:
							case 5:
								activeUnitIndex=0;
								switch (attackAnim.sequence)
								{
									case 0:
										frameB=0;
										battleMonsterId=3;
										stage=14;
										break;
									case 1:
										Unit tmp=(Unit)enemyUnits.elementAt(activeSlot);
										openEquipMenu(Unit.table.indexOf(tmp.displayName));
										stage=16;
										break;
									case 2:
										showResult(4);
										break;
									case 3:
										openItemMenu("0");
										break;
									case 4:
										openShopList("0+1+2+3+4+5+6+7+8+9+10+11+12+13+14+15+16+17");
										break;
									default:
								}
								break;
							default:
						}
						break;
					case 14:
						switch (key)
						{
							case 1:
							case 3:
								// The target cursor wraps around enemies: with 3 enemies, moving
								// back from 0 gives 2.
								activeUnitIndex--;
								if (activeUnitIndex<0)
								{
									activeUnitIndex=enemies.size()-1;
								}
								break;
							case 2:
							case 4:
								activeUnitIndex++;
								if (activeUnitIndex>=enemies.size())
								{
									activeUnitIndex=0;
								}
								break;
							case 5:
							{
								// The acting unit's step counters are reset. frameB 0 is a plain
								// attack that moves to stage 11 with a fresh timer and a random
								// formation. frameB 1 casts skill battleMonsterId: it loads that
								// skill's sprite pair and subtracts the skill's agility from the
								// unit's mp.
								Unit unit=(Unit)enemyUnits.elementAt(activeSlot);
								unit.actionStep=0;
								unit.frameStep=0;
								switch (frameB)
								{
									case 0:
										stage=11;
										actionTimer=0;
										formation=randomBetween(0,10);
										break;
									case 1:
										battleStarted=true;
										NpcData skill=new NpcData(battleMonsterId);
										battleSprite=new Sprite("/"+skill.resName+".png","/"+skill.resName+".act",1);
										battleSprite.seqStep=0;
										battleSprite.setSequence(skill.seqIndex);
										unit.mp-=skill.agility;
										stage=22;
										break;
									default:
								}
								break;
							}
							case 7:
								stage=9;
								break;
							default:
						}
						break;
					case 15:
						switch (key)
						{
							case 1:
							case 3:
								// bagOffset wraps over the size of enemyUnits, the same way the
								// target cursor does.
								bagOffset--;
								if (bagOffset<0)
								{
									bagOffset=enemyUnits.size()-1;
								}
								break;
							case 2:
							case 4:
								bagOffset++;
								if (bagOffset>=enemyUnits.size())
								{
									bagOffset=0;
								}
								break;
							case 5:
							case 53:
								// battleMode 0 uses the item under the itemMenu cursor with the
								// jin sprite. Mode 1 uses skill 2's sprite on sequence 2. Both
								// modes move to stage 20.
								switch (battleMode)
								{
									case 0:
									{
										String name=itemMenu.items[itemMenu.cursor];
										int id=ItemData.table.indexOf(name);
										new ItemData(id);
										stage=20;
										new NpcData(2);
										battleSprite=new Sprite("/jin.png","/jin.act",1);
										battleSprite.setSequence(0);
										break;
									}
									case 1:
									{
										stage=20;
										NpcData skill=new NpcData(2);
										battleSprite=new Sprite("/"+skill.resName+".png","/"+skill.resName+".act",1);
										battleSprite.setSequence(2);
										break;
									}
									default:
								}
								break;
							// Back returns to the item list (stage 17) or the equip menu (stage
							// 16), depending on battleMode.
							case 7:
								switch (battleMode)
								{
									case 0:
										stage=17;
										break;
									case 1:
										stage=16;
										break;
									default:
								}
								break;
							default:
						}
						break;
					case 16:
						if (aboutMenu != null)
						{
							if (!aboutMenu.onKey(key))
							{
								aboutMenu = null;
								stage = 9;
							}
						}
						break;
					case 17:
						if (itemMenu != null)
						{
							if (!itemMenu.onKey(key))
							{
								stage = itemMenu.returnState;
								itemMenu = null;
							}
						}
						break;
					case 18:
						if (battleMenu != null)
						{
							if (!battleMenu.onKey(key))
							{
								stage = battleMenu.returnState;
								battleMenu = null;
							}
						}
						break;
					default:
				}
				return;
			case 10:
				if (guildMenu != null)
				{
					if (!guildMenu.onKey(key))
					{
						this.state = guildMenu.returnState;
						guildMenu = null;
						return;
					}
				}
				break;
			case 11:
				if (infoPopup != null)
				{
					if (!infoPopup.onKey(key))
					{
						this.state = infoPopup.mode;
						infoPopup = null;
						return;
					}
				}
				break;
			case 12:
				if (aboutPanel != null)
				{
					if (!aboutPanel.onKey(key))
					{
						this.state = aboutPanel.mode;
						aboutPanel = null;
						return;
					}
				}
				break;
			case 13:
				if (optionMenu != null)
				{
					if (!optionMenu.onKey(key))
					{
						this.state = optionMenu.returnState;
						// Closing optionMenu shows itemTemplateMenu again, so itemTemplateMenu
						// must still be open at this point.
						itemTemplateMenu.setVisible(true);
						optionMenu = null;
						return;
					}
				}
				break;
			case 14:
				if (confirmMenu != null)
				{
					if (!confirmMenu.onKey(key))
					{
						this.state = confirmMenu.returnState;
						// Closing the confirm dialog shows the option menu again, if it is still
						// open.
						if (optionMenu != null)
						{
							optionMenu.setVisible(true);
						}
						confirmMenu = null;
						return;
					}
				}
				break;
			case 15:
				if (cheatMenu != null)
				{
					if (!cheatMenu.onKey(key))
					{
						this.state = cheatMenu.returnState;
						cheatMenu = null;
						return;
					}
				}
				break;
			case 16:
				if (skillMenu != null)
				{
					if (!skillMenu.onKey(key))
					{
						this.state = skillMenu.returnState;
						skillMenu = null;
						return;
					}
				}
				break;
			case 17:
				if (alertPopup != null)
				{
					if (!alertPopup.onKey(key)||isSelectKey(key))
					{
						this.state = alertPopup.mode;
						alertPopup = null;
						return;
					}
				}
				break;
			case 18:
				if (bagMenu != null)
				{
					if (!bagMenu.onKey(key))
					{
						this.state = bagMenu.returnState;
						// Closing the bag also empties shopItems.
						shopItems.removeAllElements();
						bagMenu = null;
						return;
					}
					break;
				}
				break;
			case 19:
				if (dialogMenu != null)
				{
					if (!dialogMenu.onKey(key))
					{
						this.state = dialogMenu.returnState;
						dialogMenu = null;
						return;
					}
				}
				break;
			case 20:
				if (auxMenuB != null)
				{
					if (!auxMenuB.onKey(key))
					{
						this.state = auxMenuB.returnState;
						auxMenuB = null;
						return;
					}
				}
				break;
			case 21:
				if (auxMenuA != null)
				{
					if (!auxMenuA.onKey(key))
					{
						this.state = auxMenuA.returnState;
						auxMenuA = null;
						return;
					}
				}
				break;
			case 22:
				if (activationDialog != null)
				{
					if (!activationDialog.onKey(key))
					{
						this.state = activationDialog.mode;
						activationDialog = null;
						return;
					}
				}
				break;
			case 23:
				if (endingPanel != null)
				{
					if (!endingPanel.onKey(key))
					{
						this.state =endingPanel.mode;
						endingPanel = null;
						// The ending panel's background image is released together with the panel.
						backgroundImage2 = null;
						return;
					}
				}
				break;
			case 24:
				handleKey3(key);
				break;
			case 26:
				if (extraMenu2 != null)
				{
					if (!extraMenu2.onKey(key))
					{
						this.state =extraMenu2.returnState;
						extraMenu2 = null;
						// inputLock is cleared when this menu closes.
						inputLock=0;
						return;
					}
				}
				break;
			case 27:
				if (currentMenu != null)
				{
					if (!currentMenu.onKey(key))
					{
						this.state =currentMenu.returnState;
						currentMenu = null;
						return;
					}
				}
				break;
			case 28:
				// Purchase confirmation. The popup closes once onKey returns false, and then a
				// select key processes currentCode 0 to 4. Variable "sms"+code equal to 1 marks a
				// purchase already made, so codes 0, 2 and 3 only show their message and return.
				// Codes 1 and 4 can be bought again.
				if (currentPopup != null)
				{
					if (!currentPopup.onKey(key))
					{
						this.state =currentPopup.mode;
						currentPopup = null;
					}
					if (isSelectKey(key))
					{
						// The request code is "0" followed by currentCode; code 3 gives "03".
						String card="0"+currentCode;
						int flag=getVariable("sms"+currentCode);
						switch(currentCode)
						{
							case 0:
								if(flag==1)
								{
									addPopupBox("双倍经验已开启",20);
									return;
								}
								break;
							case 1:
								break;
							case 2:
								if(flag==1)
								{
									addPopupBox("已开启飞天神剑",20);
									addPopupBox("9键使用",20);
									return;
								}
								break;
							case 3:
								if(flag==1)
								{
									addPopupBox("已开启全部技能",20);
									return;
								}
								break;
							case 4:
								break;
						}
						// On success, saveValueA is reset and the settings are saved, the reward
						// is granted, then "sms"+code is set and the game data is saved. On
						// failure only a popup is shown.
						if(SmsSender.sendCheck(card))
						{
							saveValueA=0;
							saveSettings();
							switch(currentCode)
							{
								case 0:
									addPopupBox("双倍经验开启",20);
									break;
								case 1:
									addPopupBox("获得金钱10万",20);
									addMoney(100000);
									break;
								case 2:
									addPopupBox("已开启飞天神剑",20);
									addPopupBox("9键使用",20);
									break;
								case 3:
									addPopupBox("已开启全部技能",20);
									addItemToActor(0,4);
									addItemToActor(0,5);
									addItemToActor(0,6);
									addItemToActor(0,7);
									addItemToActor(0,8);
									addItemToActor(0,9);
									addItemToActor(1,13);
									addItemToActor(1,14);
									addItemToActor(1,15);
									addItemToActor(2,19);
									addItemToActor(2,20);
									addItemToActor(2,21);
									// Sets variables M0 to M11 to 1, except M5.
									for(int i=0;i<12;i++)
									{
                                        if (i!=5)
                                        {
                                            setVariable("M"+i,1);
                                        }
									}
									break;
								case 4:
		        					// Code 4 clears the enemy list, awards the battle rewards, and
		        					// ends the battle in stage 6.
		        					enemies.removeAllElements();
									awardBattleRewards();
									stage=6;
		        					battleEnded=true;
									break;
							}
							setVariable("sms"+currentCode,1);
							saveGameData();	
						}
						else
						{
							addPopupBox("获得失败!",20);
						}	
						this.state = currentPopup.mode;
						currentPopup = null;
					}
				}
			// State 28 falls through into these empty cases, which do nothing.
			case 0:
			default:
		}
	}

	/**
	 * Returns early when the requested track is already current, sound is off, or there is no
	 * player. Otherwise it stops and closes the old player before creating and starting the new
	 * one, and only then records currentTrack.
	 */
	private void playMusic(String music)
	{
		if((currentTrack!=null) && (currentTrack.equals(music)))
		{
			return;
		}
		if (!soundOn)
		{
			return;
		}
		if(bgMusic==null)
		{
			return;
		}
		bgMusic.stop();
		bgMusic.player.close();
		bgMusic.player=null;
		bgMusic = null;
		bgMusic=new MidiPlayer(music);
		bgMusic.play();
		currentTrack=music;
	}

	/**
	 * Opens a chest unit. Flag bagSlot equal to 0 means the chest is already empty. A chest with
	 * itemId 0 or less opens freely. Any other chest needs that item in the inventory with a
	 * non-zero loaded count, and one is removed. itemArgs is split on '*': a negative entry gives
	 * money and any other entry gives that item, so "-500*12" gives 500 money and item 12.
	 */
	private void useItem(Unit item)
	{
		int tmp;
		if (getFlag(tmp=item.bagSlot)==0)
		{
			addPopupBox("箱子已空",10);
			return;
		}
		if (item.itemId<=0)
		{
			String[] var=splitTextByWidth(item.itemArgs,9999,'*');
			int tmpv;
			for (int cc=0;cc<var.length;cc++)
			{
				if ((tmpv=toInt(var[cc]))<0)
				{
					tmpv=Math.abs(tmpv);
					addMoney(tmpv);
					addPopupBox("获得金钱"+tmpv,10);
				}
				else
				{
					addItem(tmpv);
					addPopupBox("获得"+ItemData.table.getString(0,tmpv),10);
				}
			}
			setFlag(tmp,0);
			item.opened=1;
			return;
		}
		ItemData t=new ItemData(item.itemId);
		if (getSkillCost(item.itemId)>0)
		{
			removeItem(t);
			addPopupBox("使用"+t.name,10);
			String[] var=splitTextByWidth(item.itemArgs,9999,'*');
			int tmpv;
			for (int cc=0;cc<var.length;cc++)
			{
				if ((tmpv=toInt(var[cc]))<0)
				{
					tmpv=Math.abs(tmpv);
					addMoney(tmpv);
					addPopupBox("获得金钱"+tmpv,10);
				}
				else
				{
					addItem(tmpv);
					addPopupBox("获得"+ItemData.table.getString(0,tmpv),10);
				}
			}
			setFlag(tmp,0);
			item.opened=1;
			return;
		}
		addPopupBox("缺少"+t.name,10);
	}

	/**
	 * Returns loaded for the first inventory entry whose id matches, or 0 if none matches.
	 */
	private static int getSkillCost(int index)
	{
		for (int cc=0;cc<inventory.size();cc++)
		{
			ItemData t=(ItemData)inventory.elementAt(cc);
			if (t.id==index)
			{
				return t.loaded;
			}
		}
		return 0;
	}

	/**
	 * Keys 53, 5 and 6 count as select.
	 */
	private static boolean isSelectKey(int key)
	{
		switch (key)
		{
			case 53:
			case 5:
			case 6:
				return true;
		}
		return false;
	}

	private static String loadTextResource(String name)
	{
		// Returns null when the resource is missing. It also returns null when decoding throws,
		// after printing the name.
		byte[] byteBuffer=loadResource(name);
		if (byteBuffer==null)
		{
			return null;
		}
		String var=null;
		try
		{
			// skip the 6-byte header of the resource
			var=new String(byteBuffer,6,byteBuffer.length-6,"UTF-8");
		}
		catch (Exception e)
		{
			System.out.println("!"+name);
		}
		return var;
	}

	private static int countChar(String text,char c)
	{
		int cnt=0;
		for (int cc=0;cc<text.length();cc++)
		{
			if (text.charAt(cc)==c)
			{
				cnt++;
			}
		}
		return cnt;
	}

	private String[] loadStringArray(String name)
	{
		String[] var=null;
		try
		{
			String text1=loadTextResource(name);
			if (text1==null)
			{
				return null;
			}
			// Every field ends with '|', so the array has one slot per separator: "a|b|" gives 2.
			var=new String[countChar(text1,'|')];
			splitFields(text1,var,null,null,null,'|');
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			return var;
		}
		return var;
	}

	private void showSkillInfo(int index)
	{
		NpcData t=new NpcData(index);
		String var="";
		// maxMp 0 labels a single-target skill and 1 a group skill; any other value gets no label.
		if (t.maxMp==0)
		{
			var+="{单体技能}|";
		}
		if (t.maxMp==1)
		{
			var+="{2群体技能}|";
		}
		var+="|等级: { "+t.defense+"}";
		var+="|伤害: { "+t.magic+"}";
		var+="|真气: { "+t.agility+"}";
		aboutPanel=new ListMenu(t.name,var,0,0,canvasWidth,canvasHeight,0);
		aboutPanel.mode=state;
		state=12;
	}

	private void showHeroInfo(int index)
	{
		String nb=Unit.table.getString(0,index);
		String text1="";
		text1+="体力: { "+actors[index].hp+"/"+actors[index].maxHp+"}";
		text1+="|真气: { "+actors[index].mp+"/"+actors[index].maxMp+"}";
		// The shown attack range is attack to attack+attack/10+2, so 50 shows 50~57. The defense
		// range adds defense/10+5, so 30 shows 30~38.
		text1+="|攻击: { "+actors[index].attack+"~"+(actors[index].attack+actors[index].attack/10+2)+"}";
		text1+="|防御: { "+actors[index].defense+"~"+(actors[index].defense+actors[index].defense/10+5)+"}";
		text1+="|经验: { "+actors[index].exp+"}";
		text1+="|下级: { "+expToNext(actors[index])+"}";
		// One label per equipment slot, indexed like equipIds, so equipIds may hold at most 5
		// entries. An id of 0 or less shows the none marker.
		String[] t={"||手持: {1 ","|身穿: {1 ","|法宝: {1 ","|脚踏: {1 ","|头戴: {1 "};
		for (int cc=0;cc<actors[index].equipIds.length;cc++)
		{
			if (actors[index].equipIds[cc]>0)
			{
				text1+=t[cc]+ItemData.table.getString(0,actors[index].equipIds[cc])+"}";
			}
			else
			{
				text1+=t[cc]+"无"+"}";
			}
		}
		infoPopup=new ListMenu(nb+"  "+actors[index].level+"级",text1,0,0,canvasWidth,canvasHeight,0);
		infoPopup.scrollBackground=portraits[index];
		infoPopup.mode=state;
		state=11;
	}

	/**
	 * Builds skillMenu from the actor's skill names, but leaves state and returnState to the
	 * caller. The align argument is 3, or 2 once playerLevel reaches 20.
	 */
	private static void showSkillChoices(int index)
	{
		String[] text=new String[actors[index].skills.size()];
		for (int cc=0;cc<actors[index].skills.size();cc++)
		{
			NpcData t=(NpcData)actors[index].skills.elementAt(cc);
			text[cc]=t.name;
		}
		int align=3;
		if (playerLevel>=20)
		{
			align=2;
		}
		skillMenu=new Menu(0,0,null,text,align);
	}

	/**
	 * Lists only the actors with selected set, in actor order, and opens them in state 15,
	 * returning to the current state.
	 */
	private void showHeroPicker()
	{
		Vector var=new Vector();
		for (int cc=0;cc<actors.length;cc++)
		{
			if (actors[cc].selected)
			{
				var.addElement(actors[cc].displayName);
			}
		}
		String[] text=new String[var.size()];
		for (int cc=0;cc<var.size();cc++)
		{
			text[cc]=(String)var.elementAt(cc);
		}
		cheatMenu=new Menu(0,0,null,text,0);
		cheatMenu.returnState=state;
		state=15;
	}

	/**
	 * Same list of selected actors, but opened as guildMenu in state 10. The entry count is passed
	 * as the last Menu argument.
	 */
	private void showHeroList()
	{
		Vector var=new Vector();
		for (int cc=0;cc<actors.length;cc++)
		{
			if (actors[cc].selected)
			{
				var.addElement(actors[cc].displayName);
			}
		}
		String[] text=new String[var.size()];
		for (int cc=0;cc<var.size();cc++)
		{
			text[cc]=(String)var.elementAt(cc);
		}
		guildMenu=new Menu(0,0,null,text,text.length);
		guildMenu.returnState=state;
		state=10;
	}
}
