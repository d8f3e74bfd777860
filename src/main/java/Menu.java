/*
 * Holds an ordered list of MenuItem rows and tracks which row is selected and which contiguous
 * range of rows fits on screen. It draws that range with optional left and right soft commands,
 * and turns key presses into selection moves, option changes or callbacks on the GameCanvas
 * controller. After items and commands are added, prepare must run before paint or onKey, because
 * it picks the first enabled row, sums heights and fills the visible window. layoutMode picks one
 * of three behaviours: row-by-row selection (0), page-at-a-time text (1) and free pixel scrolling
 * of all content (2).
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
   /**
    * Rows in display order; a disabled row keeps its index but has height 0, so it takes no space.
    */
   Vector items;
   /**
    * Index of the highlighted row, or -1 when prepare finds no rows; in layoutMode 2 it stays on
    * the first row while scrolling moves scrollOffset instead.
    */
   public int selected;
   /**
    * firstVisible and lastVisible bound the inclusive range of rows drawn; updateWindow recomputes
    * one end from the other so the range fits the available height.
    */
   private int firstVisible;
   private int lastVisible;
   /**
    * Graphics anchor used both to place rows and to pick contentOffset; 17 is HCENTER | TOP.
    */
   private int layout;
   public int alignMode;
   public byte mode;
   public int width;
   public int height;
   public int x;
   public int y;
   private int contentOffset;
   /**
    * Vertical pixel shift added to every row; it goes negative as free-scroll content moves up.
    */
   public int scrollOffset;
   /**
    * Tallest soft command label; updateWindow reserves this plus 11 pixels at the bottom for the
    * command bar.
    */
   private byte maxItemHeight;
   public int contentHeight;
   public boolean scrollable;
   public byte layoutMode;
   public MenuItem leftCommand;
   public MenuItem rightCommand;
   public GameCanvas controller;
   /**
    * Extra vertical shift for the command bar only; rows ignore it.
    */
   public int offsetY;
   /**
    * Set only in layoutMode 2; bounds how far content may scroll.
    */
   private int totalHeight;
   /**
    * When 1, confirm scrolls down instead of activating while more content remains below.
    */
   public byte confirmMode;

   public Menu(int x, int y, int width, int height, int alignMode) {
      this.items = new Vector();
      this.selected = -1;
      this.firstVisible = 0;
      this.lastVisible = 0;
      this.layout = 17;
      this.alignMode = -1;
      this.mode = -1;
      this.maxItemHeight = 0;
      this.scrollable = true;
      this.layoutMode = 0;
      this.offsetY = 0;
      this.width = 240;
      this.height = height;
      this.x = 0;
      this.y = y;
      this.alignMode = alignMode;
   }

   public final void addItem(MenuItem item) {
      this.items.addElement(item);
   }

   /**
    * A kind-2 entry is a String[] split into one kind-1 row per line, and it switches the menu to
    * paged layout; any other kind becomes a single row holding the value.
    */
   public final void addEntry(byte kind, Object value) {
      int i;
      if (kind == 2) {
         this.layoutMode = 1;
         String[] lines = (String[])value;

         for(i = 0; i < lines.length; ++i) {
            this.addItem(new MenuItem((byte)1, lines[i]));
         }
      } else {
         this.addItem(new MenuItem(kind, value));
      }

   }

   public final void prepare() {
      this.firstVisible = 0;
      this.contentHeight = 0;
      // Bit 1 (HCENTER) puts rows on the menu's horizontal middle, bit 4 (LEFT) on its left edge.
      if ((this.layout & 1) != 0) {
         this.contentOffset = this.x + (this.width >> 1);
      }

      if ((this.layout & 4) != 0) {
         this.contentOffset = this.x;
      }

      int i;
      MenuItem item;
      if (this.layoutMode != 2) {
         if (!this.items.isEmpty()) {
            // Skips leading disabled rows so the first selection lands on a shown row; this
            // requires at least one enabled row.
            while(!((MenuItem)this.items.elementAt(this.firstVisible)).getEnabled()) {
               ++this.firstVisible;
            }

            this.selected = this.firstVisible;
            this.lastVisible = this.firstVisible;

            for(i = 0; i < this.items.size(); ++i) {
               item = (MenuItem)this.items.elementAt(i);
               if (item.getEnabled()) {
                  // contentHeight is the summed height of shown rows, used for centring below.
                  this.contentHeight += item.height;
               }
            }
         } else {
            this.selected = -1;
         }
      } else {
         // Free scroll draws every row and relies on clipping, so the window spans the whole list.
         this.selected = this.firstVisible;
         this.lastVisible = this.items.size() - 1;
         this.totalHeight = 0;

         for(i = 0; i < this.items.size(); ++i) {
            this.totalHeight += ((MenuItem)this.items.elementAt(i)).height;
         }

         // The last row's height is counted twice, leaving one extra row of slack at the bottom of
         // the scroll range.
         this.totalHeight += ((MenuItem)this.items.elementAt(this.items.size() - 1)).height;
         this.contentHeight = this.totalHeight;
      }

      if (this.leftCommand != null && this.leftCommand.height > this.maxItemHeight) {
         this.maxItemHeight = (byte)this.leftCommand.height;
      }

      if (this.rightCommand != null && this.rightCommand.height > this.maxItemHeight) {
         this.maxItemHeight = (byte)this.rightCommand.height;
      }

      // Fills the window downward from firstVisible, setting lastVisible.
      this.updateWindow(false);
      if (this.mode == 2 || this.mode == 5) {
         // Subtraction binds before the shift, so this centres content vertically: screenHeight
         // 320 and contentHeight 100 give (320 - 100) >> 1 = 110.
         this.scrollOffset = GameCanvas.screenHeight - this.contentHeight >> 1;
      }

   }

   public final void paint(Graphics g) {
      int drawX = this.x;
      int drawY = this.y;
      // Commands sit in 58-by-21 boxes at the bottom corners, at x 0 and 182 (ending at 240), with
      // labels 16 pixels inside, anchored LEFT | BOTTOM (36) and RIGHT | BOTTOM (40); the left one
      // shows only when mode is positive.
      if (this.leftCommand != null && this.leftCommand.getEnabled() && this.mode > 0) {
         this.controller.drawPanelBox(0, GameCanvas.screenHeight - 21 + this.offsetY, 58, 21, false);
         this.leftCommand.paint(g, this.x + 16, this.y + this.height - 1 + this.offsetY, 36);
      }

      if (this.rightCommand != null && this.rightCommand.getEnabled()) {
         this.controller.drawPanelBox(182, GameCanvas.screenHeight - 21 + this.offsetY, 58, 21, false);
         this.rightCommand.paint(g, this.x + this.width - 16, this.y + this.height - 1 + this.offsetY, 40);
      }

      boolean moreAbove;
      // Content lies above when an enabled row precedes the window or, in free scroll, when
      // content has moved up.
      if (this.firstVisible > 0 && ((MenuItem)this.items.elementAt(this.firstVisible - 1)).getEnabled()) {
         moreAbove = true;
      } else {
         moreAbove = this.layoutMode == 2 && this.scrollOffset < 0;
      }

      boolean moreBelow = this.canScroll();
      int index;
      int savedStyle;
      if (moreAbove || moreBelow) {
         // the arrow image holds the up arrow in its top half and the down arrow in its bottom half
         Image arrows = GameCanvas.images[24];
         // Both arrows sit at the bottom of the screen, and each clip exposes one half: the
         // image's top half drawn at arrowY - 1 for up, its bottom half landing at arrowY +
         // halfHeight for down.
         int halfHeight = arrows.getHeight() >> 1;
         int arrowY = GameCanvas.screenHeight - (halfHeight << 1) - 1;
         if (moreAbove) {
            g.setClip(this.x, arrowY - 1, this.width, halfHeight);
            g.drawImage(arrows, this.x + (this.width >> 1), arrowY - 1, 17);
            g.setClip(0, 0, 240, GameCanvas.screenHeight);
         }

         if (moreBelow) {
            g.setClip(this.x, arrowY + halfHeight, this.width, halfHeight);
            g.drawImage(arrows, this.x + (this.width >> 1), arrowY, 17);
            g.setClip(0, 0, 240, GameCanvas.screenHeight);
         }
      }

      drawX += this.contentOffset;
      drawY += this.scrollOffset;
      if (this.layoutMode == 2) {
         // Free-scroll rows are clipped from 8 pixels above y down to above the command bar, so
         // scrolled rows do not cover the commands.
         g.setClip(this.x, this.y - 8, this.width, this.height - this.y - this.maxItemHeight + 8 + 4);
         TextUtil.advance(1, 33);
      }

      if (!this.items.isEmpty()) {
         index = this.firstVisible;

         while(true) {
            if (index > this.lastVisible) {
               break;
            }

            MenuItem item;
            // Only kinds 0 and 4 get a highlight; other kinds paint plain even when selected.
            if ((item = (MenuItem)this.items.elementAt(index)).kind != 0 && item.kind != 4) {
               item.paint(g, drawX, drawY, this.layout);
            } else {
               if (this.selected == index) {
                  g.setColor(7339620);
                  // The bar spans focusX and focusWidth from 4 pixels above the row; style is
                  // swapped to 32 for this one paint and restored so the highlight does not
                  // persist.
                  g.fillRect(GameCanvas.focusX + 1, drawY - 4, GameCanvas.focusWidth - 1, item.height + 2);
                  savedStyle = item.style;
                  item.style = 32;
                  item.paint(g, drawX, drawY, this.layout);
                  item.style = savedStyle;
               } else {
                  item.paint(g, drawX, drawY, this.layout);
               }
            }

            // Disabled rows have height 0 and add no gap.
            drawY += item.height;
            ++index;
         }
      }

      if (this.layoutMode == 2) {
         g.setClip(0, 0, 240, GameCanvas.screenHeight);
      }

   }

   public final void onKey(int keyCode, int gameAction) {
      // Key code -21, key 5 and FIRE confirm; with confirmMode 1 and more to scroll, confirm moves
      // down one step instead and falls through to the checks below.
      if (keyCode == -21 || keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
         if (this.confirmMode != 1 || !this.canScroll()) {
            // An enabled left command with a panel wins: it opens that panel and is reported.
            if (this.leftCommand != null && this.leftCommand.getEnabled() && this.leftCommand.panel != null) {
               this.controller.currentPanel = this.leftCommand.panel;
               this.controller.onPanelAction(this, this.leftCommand);
               return;
            }

            // Otherwise the selected row is activated only if a left command exists: a row with a
            // panel opens it without a callback, other rows are reported through onPanelAction.
            if (this.selected >= 0 && this.leftCommand != null) {
               MenuItem current;
               if ((current = (MenuItem)this.items.elementAt(this.selected)).panel != null) {
                  this.controller.currentPanel = current.panel;
                  return;
               }

               this.controller.onPanelAction(this, current);
            }

            return;
         }

         this.moveSelection(false);
      }

      MenuItem item;
      // Key code -22 fires the right command, switching to its panel when it has one and always
      // reporting it.
      if (keyCode == -22) {
         if ((item = this.rightCommand) != null && item.getEnabled()) {
            if (item.panel != null) {
               this.controller.currentPanel = item.panel;
            }

            this.controller.onPanelAction(this, item);
         }

      } else {
         boolean enabled;
         // Repeats the move until the selection rests on an enabled, selectable row, so up and
         // down skip rows that cannot be chosen; for other keys it runs once without moving.
         do {
            if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
               this.moveSelection(false);
            } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
               this.moveSelection(true);
            }

            if (this.items.size() == 0) {
               break;
            }

            enabled = ((MenuItem)this.items.elementAt(this.selected)).getEnabled();
         } while(!enabled || !((MenuItem)this.items.elementAt(this.selected)).getSelectable());

         // Right and left cycle the selected row's choice and report it; the key constant serves
         // as the direction token for cycle.
         if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            if (this.items.size() > 0) {
               (item = (MenuItem)this.items.elementAt(this.selected)).cycle(Canvas.KEY_NUM6);
               this.controller.onOptionChange(item, item.choice);
               return;
            }

         } else if ((keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) && this.items.size() > 0) {
            (item = (MenuItem)this.items.elementAt(this.selected)).cycle(Canvas.KEY_NUM4);
            this.controller.onOptionChange(item, item.choice);
            return;
         }

      }
   }

   /**
    * Paged layout jumps a whole window, free scroll shifts scrollOffset by 4 pixels without
    * changing selected, and row layout steps one row, sliding the window when the row leaves it;
    * past either end the selection wraps only when scrollable is true.
    */
   private void moveSelection(boolean up) {
      int count = this.items.size();
      if (!up) {
         if (this.selected < count - 1) {
            if (this.layoutMode == 1) {
               if (this.lastVisible + 1 < count) {
                  // The next page starts right after the current one; updateWindow(false) finds
                  // how many rows fit.
                  this.firstVisible = this.lastVisible + 1;
                  this.selected = this.firstVisible;
                  this.updateWindow(up);
               }
            } else if (this.layoutMode == 2) {
               // With totalHeight 300, height 200 and maxItemHeight 20 the limit is 120, so
               // scrolling stops when scrollOffset reaches -120 after 30 steps of 4.
               if (-this.scrollOffset < this.totalHeight - this.height + this.maxItemHeight) {
                  this.scrollOffset -= 4;
               }
            } else {
               ++this.selected;
               if (this.selected > this.lastVisible) {
                  // Slides the window down one row, then refills forward so lastVisible covers as
                  // many rows as fit.
                  ++this.firstVisible;
                  this.updateWindow(up);
               }
            }
         } else if (this.scrollable) {
            this.selected = 0;
            this.firstVisible = 0;
            this.lastVisible = 0;
            this.updateWindow(up);
         }
      } else if (this.selected > 0 || this.layoutMode == 2) {
         if (this.layoutMode == 1) {
            if (this.firstVisible - 1 >= 0) {
               // The previous page ends right before the current one; updateWindow(true) walks
               // back to find its first row, and selection lands on that page's last row.
               this.lastVisible = this.firstVisible - 1;
               this.selected = this.lastVisible;
               this.updateWindow(up);
            }
         } else if (this.layoutMode == 2) {
            if (this.scrollOffset < 0) {
               this.scrollOffset += 4;
            }
         } else {
            --this.selected;
            if (this.selected < this.firstVisible) {
               --this.lastVisible;
               this.updateWindow(up);
            }
         }
      } else if (this.scrollable) {
         // Wrap to the bottom: the window is rebuilt backward from the last row.
         this.selected = count - 1;
         this.lastVisible = count - 1;
         this.updateWindow(up);
      }

   }

   /**
    * Adds row heights while they fit: walking back from lastVisible to set firstVisible when up,
    * forward from firstVisible to set lastVisible otherwise. If not one row fits, the recomputed
    * end keeps its old value; layoutMode 2 is left untouched.
    */
   private void updateWindow(boolean up) {
      int count = this.items.size();
      int space = this.height;
      if (this.maxItemHeight > 0) {
         // Height 200 with maxItemHeight 19 leaves 200 - 30 = 170, so rows 20 high fit eight to a
         // window (160) and a ninth would need 180.
         space -= this.maxItemHeight + 1 + 10;
      }

      int i;
      if (this.layoutMode != 2) {
         int back;
         MenuItem item;
         if (up) {
            back = this.lastVisible + 1;

            while(true) {
               --back;
               if (back < 0) {
                  break;
               }

               item = (MenuItem)this.items.elementAt(back);
               if (space - item.height < 0) {
                  break;
               }

               this.firstVisible = back;
               space -= item.height;
            }
         } else {
            for(i = this.firstVisible; i < count && space - ((MenuItem)this.items.elementAt(i)).height >= 0; ++i) {
               item = (MenuItem)this.items.elementAt(i);
               this.lastVisible = i;
               space -= item.height;
            }
         }
      }

   }

   /**
    * True while an enabled row follows the window or free-scroll content can still move up; paint
    * uses it for the down arrow and onKey for confirmMode 1.
    */
   public final boolean canScroll() {
      if (this.lastVisible < this.items.size() - 1 && ((MenuItem)this.items.elementAt(this.lastVisible + 1)).getEnabled()) {
         return true;
      } else if (-this.scrollOffset < this.totalHeight - this.height + this.maxItemHeight) {
         return true;
      } else {
         return false;
      }
   }
}
