/*
 * Loads tile maps from binary resources and draws them, moves the hero over them, fires map
 * events, and provides drawing helpers for outlined and coloured text, number strips, bars and a
 * progress bar. loadMap parses a resource through a shared byte cursor into the tile and transform
 * grids, the event list and sprites, and creates a MapRenderer once initDone is set. drawMap then
 * paints either through that renderer or tile by tile, and checks the hero against each event
 * cell. Most state is static and shared: scroll offsets, tile sizes, map grids, the flag words and
 * the text cache used by drawWrappedText.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppState extends BaseCanvas implements Runnable {
   static int stage = 0;
   static int frameB;
   static int battleKind;
   static int formation;
   static int cursorPos;
   /**
    * Upper bound on flash effects; it is not read in this code.
    */
   static int flashLimit = 10;
   static MapColumns mapColumns;
   static Skill selectedSkill;
   static int activeUnitIndex;
   static int activeSlot;
   static int bagOffset;
   static Menu itemTemplateMenu;
   static Image[] barImagesDefault;
   static Image[] barImagesVariant1;
   static Image[] barImagesVariant2;
   static Image[] barImagesVariant3;
   static Image[] barImagesVariant4;
   static Image backgroundImage;
   static Image background;
   static Image frame;
   /**
    * Sprites searched by findSprite; the first one whose id matches wins.
    */
   static Vector activeUnits;
   /**
    * drawMap loads an event script only when this is non-null and empty, so a running dialog holds
    * back new scripts.
    */
   static Vector dialogLines;
   static int activeIndex;
   static Sprite[] actors;
   static int[] bestScores;
   Image loadingImage;
   int damage;
   int healAmount;
   int layoutW;
   int comboCount;
   /**
    * Cleared to 0 by updateMessages once the bubble queue drains.
    */
   static int inputLock;
   /**
    * Cache key for drawWrappedText; it must be non-null before the first call, because it is
    * compared with equals.
    */
   static String lastText;
   static char[] charBuffer;
   /**
    * Despite the name, holds one colour per character of the stripped text, or -1 for the default
    * colour.
    */
   static int[] charWidths;
   /**
    * Index 0 opens a coloured span, index 1 closes it, and index 2 replaces the colour digit so
    * that it is stripped too.
    */
   static char[] colorChars;
   static int[] colors;
   static int tileWidth;
   static int tileHeight;
   static int tileCols;
   static int tileRows;
   /**
    * Map scroll in pixels; it is zero or negative while the map is scrolled, and drawing adds it
    * to tile positions.
    */
   static int offsetX;
   static int offsetY;
   /**
    * loadMap uses this as the first grid dimension (rows) and mapHeight as the second (columns).
    */
   static int mapWidth;
   static int mapHeight;
   boolean initDone = false;
   MapRenderer battleListener;
   /**
    * Tile layer: the absolute value minus one is the tileset index, 0 is empty and a negative
    * value marks a blocked cell.
    */
   static byte[][] mapDataA;
   /**
    * Second layer, passed to drawRegion as the transform of each tile.
    */
   static byte[][] collisionGrid;
   static byte[] mapData;
   /**
    * Read cursor into mapData, shared by readByte, readShort and readString, so the read order
    * must follow the file layout.
    */
   static int loadedCount;
   /**
    * Each entry is a String pair: the cell index as text, then the script name.
    */
   static Vector eventList;
   static boolean[] eventTriggered;
   static String mapName;
   boolean dirty;
   static int fadeTimer;
   static boolean shaking;
   static int shakeAmount;
   /**
    * Queue of TextBubble objects; updateMessages runs only the front one.
    */
   Vector effects = new Vector();

   /**
    * Moves the sprite one step and shifts the map offset by the same amount the opposite way.
    * Directions are 0 down, 1 up, 2 right and 3 left, matching canMoveSprite. The renderer, if
    * present, is scrolled by the same delta.
    */
   private void moveSprite(Sprite sprite, int direction) {
      int dir = direction;
      byte step = sprite.step;
      sprite.update();
      actors[1].update();
      switch(dir) {
         case 0:
            offsetY -= step;
            sprite.y += step;
            if (battleListener != null) {
               battleListener.scroll(0, step);
            }
            break;
         case 1:
            offsetY += step;
            sprite.y -= step;
            if (battleListener != null) {
               battleListener.scroll(0, -step);
            }
            break;
         case 2:
            offsetX -= step;
            sprite.x += step;
            if (battleListener != null) {
               battleListener.scroll(step, 0);
            }
            break;
         case 3:
            offsetX += step;
            sprite.x -= step;
            if (battleListener != null) {
               battleListener.scroll(-step, 0);
            }
      }

   }

   /**
    * Tells whether the view may scroll further in a direction, keeping margin pixels from the map
    * edge. Example: screenHeight 208, mapWidth 20 and tileHeight 16 give a bound of 208 - 320 =
    * -112, so direction 0 needs offsetY > -112 + margin. Unknown directions return true.
    */
   private static boolean canScroll(int direction, int margin) {
      switch(direction) {
         case 0:
            return offsetY > BaseCanvas.screenHeight - mapWidth * tileHeight + margin;
         case 1:
            return offsetY + margin <= 0;
         case 2:
            return offsetX > BaseCanvas.screenWidth - mapHeight * tileWidth + margin;
         case 3:
            return offsetX + margin <= 0;
         default:
            return true;
      }
   }

   /**
    * Draws the outline colour at the four one-pixel neighbours, then the text on top. In MIDP,
    * anchor 0 acts as TOP|LEFT, so it matches the 20 used for the last pass.
    */
   public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int color) {
      if(text != null) {
         g.setColor(outlineColor);
         g.drawString(text, x - 1, y, 0);
         g.drawString(text, x + 1, y, 0);
         g.drawString(text, x, y - 1, 0);
         g.drawString(text, x, y + 1, 0);
         g.setColor(color);
         g.drawString(text, x, y, 20);
      }
   }

   /**
    * Requires a non-empty effects queue, because elementAt(0) throws otherwise. A finished bubble
    * is removed, yet it still receives this one last advance call.
    */
   private void updateMessages(int tick) {
      TextBubble bubble;
      if((bubble = (TextBubble)this.effects.elementAt(0)).isFinished()) {
         this.effects.removeElementAt(0);
         if(this.effects.size() <= 0) {
            inputLock = 0;
            this.processMessageQueue();
         }
      }

      bubble.advance();
   }

   /**
    * Replaces every occurrence of delims with str. For example, "a|b|c" with '|' and "" gives
    * "abc". Text without the delimiter comes back as an equal string.
    */
   private static String splitAndAppend(String text, char delims, String str) {
      Vector parts = new Vector();
      int index = 0;
      int start = 0;
      for(int i = 0; i < text.length(); i++) {
         if(text.charAt(i)==delims) {
            parts.addElement(text.substring(index, i) + str);
            index = i + 1;
            start = index;
         }
      }
      String s2 = text.substring(start, text.length());
      parts.addElement(s2);
      s2 = new String();
      for(int i = 0; i < parts.size(); i++) {
         s2 += (String)parts.elementAt(i);
      }
      parts.removeAllElements();
      return s2;
   }

   /**
    * Draws text character by character with a black shadow one pixel down-right, wrapping when the
    * x offset passes width. It returns the number of line breaks, so single-line text returns 0.
    * Parsing is cached on lastText, so repeated calls with the same string only redraw.
    */
   public static int drawWrappedText(Graphics g, String text, int x, int y, int width) {
      int count = 0;
      if(width <= 0) {
         // A non-positive width falls back to a 176-pixel line minus both margins.
         width = 176 - BaseCanvas.textMargin * 2;
      }

      Vector v2 = new Vector();
      if(text == null) {
         return 0;
      } else {
         if(!lastText.equals(text)) {
            lastText = text;
            charBuffer = text.toCharArray();
            charWidths = new int[charBuffer.length];
            for(int i = 0; i < charWidths.length; i++) {
               charWidths[i] = -1;
            }

            // color markers come in pairs; the first may be followed by a digit selecting the color
            for(int i = 0; i < charBuffer.length; i++) {
               // Markers must come in pairs, since the loop below reads them two at a time, and an
               // opening marker must not be the last character.
               if(charBuffer[i]==colorChars[0] || charBuffer[i]==colorChars[1]) {
                  int index = -1;
                  if(charBuffer[i]==colorChars[0]) {
                     index = charBuffer[i + 1] - 48;
                     if(index >= 0 && index <= 9) {
                        charBuffer[i + 1] = colorChars[2];
                     } else {
                        index = -1;
                     }
                  }
                  v2.addElement(new int[]{i, index});
               }
            }
            int dist = 0;
            // Maps each span back to positions in the stripped text. i markers and dist digits lie
            // before it. Example: in "ab", open, "1cd", close, "e", the pair (2,1),(6,-1) gives
            // start 2-0-1+1=2 and end 2+6-2-1-1=4. Colour colors[1] therefore covers 'c' and 'd'
            // of "abcde".
            for(int i = 0; i < v2.size(); i += 2) {
               int[] prev = (int[])((int[])v2.elementAt(i));
               int[] next = (int[])((int[])v2.elementAt(i + 1));

               int colorIndex = prev[1];
               int shift = 0;
               if(prev[1] >= 0 && prev[1] <= 9) {
                  shift = 1;
                  dist++;
               }
               int startIndex = prev[0] - i - dist + shift;
               int endIndex = startIndex + next[0] - prev[0] - 1 - shift;

               for(int pos = startIndex; pos < endIndex; pos++) {
                  if(colorIndex >= 0) {
                     charWidths[pos] = colors[colorIndex];
                  } else {
                     // A span without a digit uses colors[0].
                     charWidths[pos] = colors[0];
                  }
               }
            }

            String stripped = new String(charBuffer);
            for(int i = 0; i < colorChars.length; i++) {
               stripped = splitAndAppend(stripped, colorChars[i], "");
            }

            charBuffer = stripped.toCharArray();
         }

         int rowOffset = 0;
         int colOffset = 0;
         for(int i = 0; i < charBuffer.length; i++) {
            // Newline, tab and backslash force a new row, as does overflowing the width.
            if(colOffset > width || charBuffer[i]=='\n' || charBuffer[i]=='\t' || charBuffer[i]=='\\') {
               colOffset = 0;
               rowOffset++;
               count++;
            }
            g.setColor(0);
            g.drawChar(charBuffer[i], colOffset + x + 1, rowOffset * BaseCanvas.lineHeight + y + 1, 0);
            if(charWidths[i] != -1) {
               g.setColor(charWidths[i]);
               g.drawChar(charBuffer[i], colOffset + x, rowOffset * BaseCanvas.lineHeight + y, 0);
            } else {
               // Characters outside any span keep the value -1 and are drawn in yellow.
               g.setColor(0xFFFF00);
               g.drawChar(charBuffer[i], colOffset + x, rowOffset * BaseCanvas.lineHeight + y, 0);
            }
            colOffset += BaseCanvas.font.charWidth(charBuffer[i]);
         }

         return count;
      }
   }

   /**
    * Draws the background image, then the frame image clipped to the filled width, a marker image
    * sliding above the bar, and a centred percentage label. total must be non-zero. Example:
    * current 3, total 10 and barW 101 give fillW 30 and a label of 30*100/101 = 29%.
    */
   private void drawProgressBar(Graphics g, int current, int total, String text) {
      int barW = this.background.getWidth() + 1;
      int barH = this.background.getHeight() + 1;
      int barX = (BaseCanvas.screenWidth - barW) / 2;
      int barY = BaseCanvas.screenHeight - 50;
      int fillW;
      if((fillW = current * barW / total) > barW) {
         fillW = barW;
      }

      if(this.background != null && this.frame != null) {
         g.drawImage(this.background, barX, barY, 0);
         g.setClip(barX, barY, fillW, barH);
         g.drawImage(this.frame, barX, barY, 0);
      }

      int markerX;
      if(this.loadingImage != null) {
         // The marker moves from left to right in proportion to progress and sits 25 pixels above
         // the bar.
         markerX = current * (BaseCanvas.screenWidth + this.loadingImage.getWidth() - this.loadingImage.getWidth() / 2 - 5) / total;
         g.setClip(markerX - this.loadingImage.getWidth() / 2, barY - this.loadingImage.getHeight() - 25, this.loadingImage.getWidth(), this.loadingImage.getHeight());
         g.drawImage(this.loadingImage, markerX - this.loadingImage.getWidth() / 2, barY - this.loadingImage.getHeight() - 25, 0);
      }

      g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      if(text != null) {
         markerX = fillW * 100 / barW;
         String label = text + "{ " + markerX + "%}";
         g.setColor(16777215);
         drawWrappedText(g, label, (BaseCanvas.screenWidth - textWidth(label)) / 2, BaseCanvas.screenHeight - BaseCanvas.lineHeight, BaseCanvas.screenWidth);
      }
   }

   /**
    * First visible tile column, for example offsetX -40 with tileWidth 16 gives 2. It returns 0
    * before tile sizes are loaded, which avoids division by zero.
    */
   private static int getViewColumn() {
      return tileWidth <= 0?0:Math.abs(offsetX) / tileWidth;
   }

   private static int getViewRow() {
      return tileHeight <= 0?0:Math.abs(offsetY) / tileHeight;
   }

   /**
    * One extra column when the map's right edge does not line up with the screen edge, because a
    * partial column is then visible.
    */
   private static int getColumnCount() {
      return mapWidth * tileWidth + offsetX == BaseCanvas.screenWidth?tileCols:tileCols + 1;
   }

   // flags are packed 30 to an int
   private static void setFlag(int flag, int value) {
      if(flag >= 0 && flag < bestScores.length * 30) {
         int bit = flag % 30;
         int slot = flag / 30;
         if(value == 0) {
            if(getFlag(flag) != 0) {
               bestScores[slot] ^= 1 << bit;
            }
         } else {
            bestScores[slot] |= 1 << bit;
         }

      }
   }

   /**
    * Returns the masked bit itself rather than 1, for example 32 for flag 65 when set. It returns
    * 0 when clear and -1 for an out-of-range flag.
    */
   private static int getFlag(int flag) {
      if(flag >= 0 && flag < bestScores.length * 30) {
         int bit = flag % 30;
         int slot = flag / 30;
         return bestScores[slot] & 1 << bit;
      } else {
         return -1;
      }
   }

   public static Sprite findSprite(int id) {
      for(int i = 0; i < activeUnits.size(); i++) {
         Sprite sprite;
         if((sprite = (Sprite)activeUnits.elementAt(i)).id == id) {
            return sprite;
         }
      }

      return null;
   }

   /**
    * Both branches yield tileRows + 1.
    */
   private static int getRowCount() {
      return mapHeight * tileHeight + offsetY == BaseCanvas.screenHeight?tileRows + 1:tileRows + 1;
   }

   /**
    * Draws nothing until both the tileset and the tile grid exist. After painting, it tests every
    * event cell against the hero.
    */
   private void drawMap(Graphics g) {
      if(backgroundImage != null && mapDataA != null) {
         int startCol = getViewColumn();
         int startRow = getViewRow();
         int cols = getColumnCount();
         int rows = getRowCount();
         if(this.battleListener != null) {
            int shake = 0;
            if(shaking) {
               // While shaking, the vertical offset flips sign on each fadeTimer value, so the
               // view jitters by shakeAmount.
               if(fadeTimer % 2 == 0) {
                  shake = 0 + shakeAmount;
               } else {
                  shake = 0 - shakeAmount;
               }
            }

            this.battleListener.paint(g, 0, -shake);
            // Copies the renderer's edge values into these fields after each paint.
            this.layoutW = this.battleListener.left;
            this.comboCount = this.battleListener.top;
            this.damage = this.battleListener.right;
            this.healAmount = this.battleListener.bottom;
         } else {

            int endCol = startCol + cols;
            int endRow = startRow + rows;

            for(int row = startRow; row < endRow; ++row) {
               for(int col = startCol; col < endCol; ++col) {
                  byte tileId = getTile(col, row, 0);
                  // Example: a 128-pixel tileset with tileWidth 16 holds 8 tiles per row. Tile id
                  // -11 becomes index 10, so srcCol 2 and srcRow 1; the sign only marks blocking.
                  // Id 0 gives -1 and is skipped.
                  int tile = Math.abs(tileId) - 1;
                  int srcCol = tile % (backgroundImage.getWidth() / tileWidth);
                  int srcRow = tile / (backgroundImage.getWidth() / tileWidth);
                  if(tile >= 0) {
                     int transform = getTile(col, row, 1);
                     drawRegion(g, backgroundImage, srcCol * tileWidth, srcRow * tileHeight, tileWidth, tileHeight, col * tileWidth + offsetX, row * tileHeight + offsetY, transform);
                  }
               }
            }
         }

         for(int i = 0; i < eventList.size(); ++i) {
            String[] event = (String[])eventList.elementAt(i);
            int evtData = toInt(event[0]);
            // The cell index is split by mapHeight; for example, mapHeight 30 and cell 95 give
            // column 5 and row 3.
            int eventX = evtData % mapHeight * tileHeight + offsetX;
            int eventY = evtData / mapHeight * tileWidth + offsetY;
            // The hero's hit box is half a tile, placed at its screen position minus half the
            // sprite size.
            int heroX = actors[activeIndex].getScreenX() - actors[activeIndex].width / 2;
            int heroY = actors[activeIndex].getScreenY() - actors[activeIndex].height / 2;
            if(!eventTriggered[i] && rectsOverlap(eventX, eventY, tileWidth, tileHeight, heroX, heroY, tileWidth / 2, tileHeight / 2)) {
               // The flag is set even when a dialog is running, so a busy dialog consumes the
               // event until the hero leaves.
               eventTriggered[i] = true;
               if(dialogLines != null && dialogLines.size() == 0) {
                  loadScript("/" + event[1] + ".ms");
                  // Returns right after starting a script, so later events are not checked this
                  // frame.
                  return;
               }
            }

            // the hero has to leave a wider area before the event can fire again
            int pad = tileWidth / 2;
            if(eventTriggered[i] && !rectsOverlap(eventX - pad, eventY - pad, tileWidth + pad * 2, tileHeight + pad * 2, heroX - pad, heroY - pad, tileWidth + pad * 2, tileHeight + pad * 2)) {
               eventTriggered[i] = false;
            }
         }

      }
   }

   /**
    * Cells outside the grid read as 0, which means empty and not blocked. Layer 0 is the tile grid
    * and layer 1 the transform grid. The bounds come from mapDataA, which loadMap sizes the same
    * as the other grid.
    */
   private static byte getTile(int col, int row, int layer) {
      if(row >= 0 && row < mapDataA.length && col >= 0 && col < mapDataA[0].length) {
         switch(layer) {
            case 0:
               return mapDataA[row][col];
            case 1:
               return collisionGrid[row][col];
            default:
               return (byte)0;
         }
      } else {
         return (byte)0;
      }
   }

   private static byte readByte() {
      byte value = mapData[loadedCount];
      ++loadedCount;
      return value;
   }

   private static short readShort() {
      // Big-endian: bytes 0x01 0x02 give 258. The cast back to short makes values above 32767
      // negative.
      int value = (mapData[loadedCount] & 255) << 8 | mapData[loadedCount + 1] & 255;
      loadedCount += 2;
      return (short)value;
   }

   /**
    * Reads a two-byte length and then that many UTF-8 bytes. The cursor moves past the bytes even
    * if decoding fails, and then null is returned.
    */
   private static String readString() {
      int length = (mapData[loadedCount] & 255) << 8 | mapData[loadedCount + 1] & 255;
      loadedCount += 2;
      int start = loadedCount;
      loadedCount += length;
      String text = null;

      try {
         text = new String(mapData, start, length, "utf-8");
      } catch (Exception e) {
      }

      return text;
   }

   /**
    * Overlap is strict, so rectangles that only touch do not count. For example, x1=0, w1=16 and
    * x2=16 give no overlap.
    */
   private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return y2 + h2 > y1 && y2 < y1 + h1 && x2 + w2 > x1 && x2 < x1 + w1;
   }

   private void loadMap(String dataName, String imageName) {
      if(imageName != null && imageName.length() > 5) {
         // Keeps the fifth character of the image name, and only when the name is longer than five
         // characters.
         mapName = imageName.substring(4, 5);
      }

      dataName = "/map" + dataName;
      imageName = "/map" + imageName;
      backgroundImage = null;
      mapDataA = (byte[][])null;
      loadedCount = 0;
      eventList.removeAllElements();
      mapDataA = (byte[][])null;
      collisionGrid = (byte[][])null;
      backgroundImage = loadImageSafe(imageName);
      try {
    	  // layout: size, tile size, tile layer, transform layer, events, sprites
    	  mapData = loadResource(dataName);
    	  mapWidth = readShort();
    	  mapHeight = readShort();
    	  tileWidth = readByte();
    	  tileHeight = readByte();
    	  // One extra tile covers a partially visible column or row. The result is stored through
    	  // a byte cast.
    	  tileCols = (byte)(BaseCanvas.screenWidth / tileWidth + 1);
    	  tileRows = (byte)(BaseCanvas.screenHeight / tileHeight + 1);
    	  mapDataA = new byte[mapWidth][mapHeight];
    	  collisionGrid = new byte[mapWidth][mapHeight];
      
    	  for(int row = 0; row < mapWidth; ++row) {
    		  for(int col = 0; col < mapHeight; ++col) {
    			  mapDataA[row][col] = readByte();
    		  }
    	  }

    	  for(int row = 0; row < mapWidth; ++row) {
    		  for(int col = 0; col < mapHeight; ++col) {
    			  collisionGrid[row][col] = readByte();
    		  }
    	  }
      
    	  short eventCount = readShort();
    	  eventTriggered = new boolean[eventCount];
    	  for(int i = 0; i < eventCount; ++i) {
    		  short cell = readShort();
    		  String script = readString();
    		  String[] event = new String[]{"" + cell, "" + script};
    		  eventList.addElement(event);
    		  // An event whose script converts to a non-negative number also places a type 6
    		  // sprite on its cell.
    		  if(toInt(script) >= 0) {
    			  createSimpleSprite(6, cell % mapHeight, cell / mapHeight, 0);
    		  }
    	  }
       
    	  short spriteCount = readShort();

    	  for(int i = 0; i < spriteCount; ++i) {
    		  short cell = readShort();
    		  // Sprite fields are '+'-separated: type, then direction or a parameter, then extras.
    		  String[] fields = splitTextByWidth(readString(), 9999, '+');
    		  int typeId = toInt(fields[0]);
    		  int directionValue = 0;
    		  if(fields.length > 1) {
    			  directionValue = toInt(fields[1]);
    		  }

    		  int col = cell % mapHeight;
    		  int row = cell / mapHeight;
    		  byte direction = Sprite.toDirection(directionValue);
    		  if(typeId > 0) {
    			  // A template whose column 1 holds 4 takes fields 1 to 3 as actor parameters
    			  // instead of a direction.
    			  if(Sprite.templates.getValue(typeId, 1) == 4) {
    				  int param = 0;
    				  int extraValue = 0;
    				  String extra = "";
    				  if(fields.length > 1) {
    					  param = toInt(fields[1]);
    				  }

    				  if(fields.length > 2) {
    					  extra = fields[2];
    				  }

    				  if(fields.length > 3) {
    					  extraValue = toInt(fields[3]);
    				  }

    				  createActor(typeId, param, col, row, extra, extraValue);
    			  } else {
    				  createSimpleSprite(typeId, col, row, direction);
    			  }
    		  } else {
    			  String imageId = fields[0];
    			  String firstImage = "";
    			  String secondImage = "";
    			  String condition = "";
    			  int value1 = 0;
    			  int value2 = 0;
    			  if(fields.length > 2) {
    				  firstImage = fields[2];
    			  }

    			  if(fields.length > 3) {
    				  secondImage = fields[3];
    			  }

    			  if(fields.length > 4) {
    				  condition = fields[4];
    			  }

    			  if(fields.length > 5) {
    				  value1 = toInt(fields[5]);
    			  }

    			  if(fields.length > 6) {
    				  value2 = toInt(fields[6]);
    			  }

    			  String[] operators = new String[]{"<", "=", ">", "!"};

    			  int operatorPos = -1;

    			  // Stops at the first operator found in the order <, =, >, !, and leaves -1 when
    			  // there is none.
    			  for(int op = 0; op < operators.length && (operatorPos = condition.indexOf(operators[op])) < 0; ++op) {
    			  }

    			  // without an operator the sprite is always placed
    			  if(operatorPos < 0 || evaluateCondition(condition)) {
    				  createSpriteWithImages(imageId, col, row, direction, firstImage, secondImage, value1, value2);
    			  }
    		  }
    	  }
    	  // Releases the raw bytes once parsing ends. On an exception the stack trace is printed,
    	  // and the map keeps whatever was built so far.
    	  mapData = null;
      } catch (Exception e) {
    	  e.printStackTrace();
      }

      if(this.initDone) {
    	  // The renderer is created only after initDone; before that, drawMap draws tiles itself.
    	  this.battleListener = new MapRenderer(BaseCanvas.screenWidth, BaseCanvas.screenHeight, tileWidth);
    	  this.battleListener.setMap(backgroundImage, mapDataA, collisionGrid);
      }

      this.dirty = false;
      setMusicEnabled(0);
   }

   /**
    * Converts pixels to a tile cell; only a negative tile id blocks, so cells off the map never
    * do.
    */
   private static boolean isBlocked(int x, int y) {
      return getTile(x / tileWidth, y / tileHeight, 0) < 0;
   }

   /**
    * Probes two points one step ahead on the leading edge. Example: a 16x16 sprite at (32,48) with
    * step 4 moving up tests (32,44) and (44,44). The down and right probes lie just past the
    * bottom or right edge.
    */
   private static boolean canMoveSprite(Sprite sprite, int direction) {
      boolean free = true;
      switch(direction) {
         case 0:
            if(isBlocked(sprite.x, sprite.y + sprite.height)) {
               free = false;
            }

            if(isBlocked(sprite.x + sprite.width - sprite.step, sprite.y + sprite.height)) {
               free = false;
            }
            break;
         case 1:
            if(isBlocked(sprite.x, sprite.y - sprite.step)) {
               free = false;
            }

            if(isBlocked(sprite.x + sprite.width - sprite.step, sprite.y - sprite.step)) {
               free = false;
            }
            break;
         case 2:
            if(isBlocked(sprite.x + sprite.width, sprite.y)) {
               free = false;
            }

            // The second probe for horizontal moves is offset downward by sprite.width minus step.
            if(isBlocked(sprite.x + sprite.width, sprite.y + sprite.width - sprite.step)) {
               free = false;
            }
            break;
         case 3:
            if(isBlocked(sprite.x - sprite.step, sprite.y)) {
               free = false;
            }

            if(isBlocked(sprite.x - sprite.step, sprite.y + sprite.width - sprite.step)) {
               free = false;
            }
      }

      return free;
   }

   /**
    * image is a strip of equal frames; clipping to one frame shows frame frameIndex. Orientation 0
    * means a vertical strip, so frameIndex 2 with height 24 shifts the image up 48. Orientation 1
    * means a horizontal strip, and other values only reset the clip.
    */
   public static void drawImageFrame(Graphics g, Image image, int x, int y, int width, int height, int frameIndex, int orientation) {
      g.setClip(x, y, width, height);
      switch(orientation) {
         case 0:
            g.drawImage(image, x, y - frameIndex * height, 0);
            break;
         case 1:
            g.drawImage(image, x - frameIndex * width, y, 0);
      }

      g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
   }

   public static void drawImageAt(Graphics g, Image image, int x, int y, int transform) {
      drawClippedRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), x, y, transform, false);
   }

   private static void drawImageIfPresent(Graphics g, Image image, int x, int y) {
      if(image != null) {
         g.drawImage(image, x, y, 0);
      }

   }

   private static void drawClippedRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int transform, boolean clip) {
      if(clip) {
         // transforms from 4 up swap width and height
         if(transform < 4) {
            g.setClip(x, y, width, height);
            g.clipRect(x, y, width, height);
         } else {
            g.setClip(x, y, height, width);
            g.clipRect(x, y, height, width);
         }
      }

      drawRegion(g, image, srcX, srcY, width, height, x, y, transform);
      if(clip) {
         g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      }

   }

   /**
    * Exceptions from Graphics.drawRegion are printed and swallowed, so a bad region skips only
    * that draw and not the whole paint.
    */
   public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int transform) {
      if(image != null && width - srcX <= image.getWidth() && height - srcY <= image.getHeight() && srcX >= 0 && srcY >= 0) {
         try {
            g.drawRegion(image, srcX, srcY, width, height, transform, x, y, 0);
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Each character clips a digitWidth window and shifts the glyph strip left so the wanted glyph
    * shows in it. Example: "12" at x=100 with digitWidth 8 draws the '2' strip at 108-16=92. Right
    * alignment shifts by 5 pixels per character whatever digitWidth is.
    */
   private static void drawNumber(Graphics g, Image digits, String text, int x, int y, int digitWidth, int alignRight) {
      if(digits != null) {
         int shift = 0;
         if(alignRight > 0) {
            shift = text.length() * 5;
         }

         int glyphX = 0;
         int glyph = 0;
         String ch = null;

         // glyph strip: digits 0-9, then '-', '*' or '/', '+', ':'
         for(int i = 0; i < text.length(); ++i) {
            // A one-character string's hashCode equals its char code, so the cases are '*', '+',
            // '-', '/' and ':'. '*' and '/' share glyph 11.
            switch((ch = text.substring(i, i + 1)).hashCode()) {
               case 42:
                  glyph = 11;
                  break;
               case 43:
                  glyph = 12;
                  break;
               case 45:
                  glyph = 10;
                  break;
               case 47:
                  glyph = 11;
                  break;
               case 58:
                  glyph = 13;
                  break;
               default:
                  glyph = ch.hashCode() - 48;
            }

            glyphX = i * digitWidth + x;
            g.setClip(glyphX - shift, y, digitWidth, digits.getHeight());
            drawImageIfPresent(g, digits, glyphX - glyph * digitWidth - shift, y);
         }

         g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      }
   }

   /**
    * Styles 1 to 4 select a variant set, and any other value keeps the default. Nothing is drawn
    * while the default set is missing.
    */
   private static void drawBar(Graphics g, int x, int y, int width, int style) {
      Image[] parts = null;

      if(barImagesDefault == null) {
         return;
      } else {
         parts = barImagesDefault;

         switch(style) {
            case 1:
               parts = barImagesVariant1;
               break;
            case 2:
               parts = barImagesVariant2;
               break;
            case 3:
               parts = barImagesVariant3;
               break;
            case 4:
               parts = barImagesVariant4;
         }

         // parts[0] is the end cap, parts[1] the repeated middle piece
         g.setClip(x + parts[0].getWidth(), y, width - parts[0].getWidth() * 2, parts[1].getHeight());

         // Draws width / middleWidth + 1 copies, so the clipped span is always covered.
         for(int i = 0; i <= width / parts[1].getWidth(); ++i) {
            g.drawImage(parts[1], x + parts[0].getWidth() + i * parts[1].getWidth(), y, 0);
         }

         g.setClip(x, y, width, parts[1].getHeight());
         drawImageAt(g, parts[0], x, y, 0);
         // Transform 2 is MIDP's horizontal mirror, so one cap image serves both ends.
         drawImageAt(g, parts[0], x + width - parts[0].getWidth(), y, 2);
         g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      }
   }
}
