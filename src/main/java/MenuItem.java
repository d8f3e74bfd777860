/*
 * Represents one menu row whose kind chooses what it draws: a label-table or plain string (0), a
 * plain string (1 and 5), several lines (2), an image (3), or one choice out of a String[] or
 * label-index int[] (4). Style and height are computed from kind and value at construction and
 * recomputed when the label or enabled flag changes, so Menu can sum heights to lay rows out. A
 * disabled row reports height 0 and paints nothing, and an optional label from GameCanvas.labels
 * is drawn above the content.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {
   public byte kind;
   private Object value;
   private int labelId;
   private int stringId;
   public int style;
   public int height;
   private boolean enabled;
   private boolean selectable;
   /**
    * Index into the option array for kind 4; cycle keeps it inside the array by wrapping.
    */
   public byte choice;
   /**
    * Menu the controller switches to when this row or command is confirmed.
    */
   public Menu panel;
   private boolean checked = false;

   /**
    * Text comes from GameCanvas.labels[stringId]; a negative id leaves stringId at -1 and the row
    * gets height 0.
    */
   public MenuItem(byte kind, int stringId) {
      this.labelId = -1;
      this.stringId = -1;
      this.enabled = true;
      this.selectable = true;
      this.choice = 0;
      if (stringId >= 0) {
         this.stringId = stringId;
      }

      this.kind = 0;
      this.style = this.computeStyle();
      this.computeTextWidth();
      this.height = this.computeHeight();
   }

   public MenuItem(byte kind, Object value) {
      this.labelId = -1;
      this.stringId = -1;
      this.enabled = true;
      this.selectable = true;
      this.choice = 0;
      this.kind = kind;
      this.value = value;
      this.style = this.computeStyle();
      this.computeTextWidth();
      this.height = this.computeHeight();
   }

   /**
    * A label adds one style-0 line above the content, so height is recomputed.
    */
   public final void setLabelId(int labelId) {
      this.labelId = labelId;
      this.height = this.computeHeight();
   }

   /**
    * Kinds 0, 4 and 5 use TextUtil style 0, every other kind style 1; Menu swaps in 32 while
    * highlighting.
    */
   private int computeStyle() {
      switch(this.kind) {
      case 0:
      case 4:
      case 5:
         return 0;
      case 1:
      case 2:
         return 1;
      default:
         return 1;
      }
   }

   /**
    * Example: kind 2 with three lines and a label is getLineHeight(0) + 3 × getLineHeight(1); a
    * kind-0 row with no text source, or a kind-3 row without an image, gets 0.
    */
   private int computeHeight() {
      if (!this.enabled) {
         return 0;
      } else {
         int labelHeight = 0;
         if (this.labelId >= 0) {
            labelHeight = TextUtil.getLineHeight(0);
         }

         switch(this.kind) {
         case 0:
            if (!(this.value instanceof String) && this.stringId < 0) {
               if (this.value instanceof String[]) {
                  return TextUtil.getLineHeight(this.style) * ((String[])this.value).length + labelHeight;
               }
               break;
            }

            return labelHeight + TextUtil.getLineHeight(this.style);
         case 1:
         case 5:
            return labelHeight + TextUtil.getLineHeight(this.style);
         case 2:
            return labelHeight + TextUtil.getLineHeight(this.style) * ((String[])this.value).length;
         case 3:
            if (this.value != null) {
               return labelHeight + ((Image)this.value).getHeight();
            }
            break;
         case 4:
            return labelHeight + TextUtil.getLineHeight(this.style);
         }

         return 0;
      }
   }

   private int computeTextWidth() {
      if (!this.enabled) {
         return 0;
      } else {
         switch(this.kind) {
         case 0:
         case 4:
            if (this.stringId >= 0) {
               return TextUtil.getWidth(this.style, GameCanvas.labels[this.stringId]);
            } else {
               if (this.value instanceof String) {
                  return TextUtil.getWidth(this.style, (String)this.value);
               }
               break;
            }
         case 1:
         case 5:
            return TextUtil.getWidth(this.style, (String)this.value);
         case 2:
         default:
            break;
         case 3:
            if (this.value != null) {
               return ((Image)this.value).getWidth();
            }
         }

         return 0;
      }
   }

   public final void paint(Graphics g, int x, int y, int alignment) {
      if (this.enabled) {
         // The label is drawn first and y drops one style-0 line, matching the label height
         // counted in computeHeight.
         if (this.labelId >= 0) {
            TextUtil.drawText(this.style, GameCanvas.labels[this.labelId], x, y, alignment);
            y += TextUtil.getLineHeight(0);
         }

         switch(this.kind) {
         case 0:
            if (this.stringId >= 0) {
               TextUtil.drawText(this.style, GameCanvas.labels[this.stringId], x, y, alignment);
               return;
            }

            TextUtil.drawText(this.style, (String)this.value, x, y, alignment);
            return;
         case 1:
         case 5:
            TextUtil.drawText(this.style, (String)this.value, x, y, alignment);
            return;
         case 2:
            String[] lines = (String[])this.value;
            int lineY = y;
            int lineHeight = TextUtil.getLineHeight(this.style);

            for(int i = 0; i < lines.length; ++i) {
               TextUtil.drawText(this.style, lines[i], x, lineY, alignment);
               lineY += lineHeight;
            }

            return;
         case 3:
            if (this.value != null) {
               g.drawImage((Image)this.value, x, y, alignment);
               return;
            }
            break;
         case 4:
            // A String[] entry is drawn directly; an int[] entry is an index into
            // GameCanvas.labels.
            if (this.value instanceof String[]) {
               TextUtil.drawText(this.style, ((String[])this.value)[this.choice], x, y, alignment);
               return;
            } else if (this.value instanceof int[]) {
               TextUtil.drawText(this.style, GameCanvas.labels[((int[])this.value)[this.choice]], x, y, alignment);
            }
         }

      }
   }

   /**
    * Height must be refreshed because Menu lays out rows by their height.
    */
   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
      this.height = this.computeHeight();
      this.computeTextWidth();
   }

   public final boolean getEnabled() {
      return this.enabled;
   }

   public final boolean getSelectable() {
      return this.selectable;
   }

   public final void release() {
      this.value = null;
   }

   /**
    * Only kind 4 rows change: KEY_NUM6 steps forward and KEY_NUM4 back, wrapping, so with three
    * choices forward from 2 gives 0 and back from 0 gives 2; other directions and value types
    * leave choice as is.
    */
   public final void cycle(int direction) {
      if (this.kind == 4) {
         int last;
         if (direction == Canvas.KEY_NUM6) {
            if (this.value instanceof String[]) {
               last = ((String[])this.value).length - 1;
               ++this.choice;
               if (this.choice > last) {
                  this.choice = 0;
               }
               return;
            }

            if (this.value instanceof int[]) {
               last = ((int[])this.value).length - 1;
               ++this.choice;
               if (this.choice > last) {
                  this.choice = 0;
               }
               return;
            }
         } else if (direction == Canvas.KEY_NUM4) {
            if (this.value instanceof String[]) {
               last = ((String[])this.value).length - 1;
               --this.choice;
               if (this.choice < 0) {
                  this.choice = (byte)last;
               }
            } else if (this.value instanceof int[]) {
               last = ((int[])this.value).length - 1;
               --this.choice;
               if (this.choice < 0) {
                  this.choice = (byte)last;
                  return;
               }
            }
         }
      }

   }
}
