/*
 * Represents one maneuver of a route: a code, length, speed, time, street, and junction geometry
 * kept in a RouteNode. The code selects both the turn icon drawn by TurnIcons and the voice
 * command ids. The geometry supplies the exit number for roundabout codes and holds the left-hand
 * traffic flag, which setCode and setCountry update and getIcon passes to TurnIcons before
 * drawing. Byte conversion, title and command handling are left empty.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class RouteSegment extends AbstractRouteItem {
   public int code;
   public int length;
   public int allowedSpeed;
   public int estimatedSeconds;
   public byte kind;
   public String street;
   private RouteNode geometry;

   public final void setCode(int code) {
      this.code = code;
      // Codes 33 to 36 and 38 set left-hand traffic, and any other code clears it. This overrides
      // any flag set earlier by setCountry.
      switch(this.code) {
      case 33:
      case 34:
      case 35:
      case 36:
      case 38:
         this.setLeftHand(true);
         return;
      default:
         this.setLeftHand(false);
      }
   }

   public RouteSegment() {
      this.initDefaults();
   }

   private void initDefaults() {
      this.code = 0;
      this.coordIndex = -1;
      this.length = 0;
      this.allowedSpeed = 0;
      this.kind = 0;
      this.street = "";
      this.geometry = new RouteNode();
   }

   /**
    * Through setGeometry, side is stored as exitCount and count as exitNumber; the edges are then
    * initialised from inters.
    */
   public final void setSegment(int inters, int side, int count, int rot) {
      this.setGeometry(side, count, rot);
      this.geometry.initEdges(inters);
   }

   public final void setSegmentFlags(int index, int rot, int maxIdx) {
      // The edge counts as flipped only when rot is 1.
      this.geometry.setEdge2(index, maxIdx, rot == 1);
   }

   public final void setGeometry(int count, int idx, int rot) {
      this.geometry.exitCount = count;
      this.geometry.exitNumber = idx;
      this.geometry.flipped = rot == 1;
   }

   public final String toString() {
      StringBuffer sb;
      return (sb = (new StringBuffer()).append("[")).append(this.getClass().getName()).append("\n").append("Code: ").append(this.code).append(",\n").append("Coord idx: ").append(this.coordIndex).append(",\n").append("Street: ").append(this.street).append(",\n").append("Length: ").append(this.length).append(",\n").append("Allowed speed: ").append(this.allowedSpeed).append(",\n").append("Estimated seconds: ").append(this.estimatedSeconds).append(",\n").append(this.geometry.toString()).append("]").toString();
   }

   /**
    * True only for segments of kind 0 with code 4, 9 or 10.
    */
   public final boolean isSpecialManeuver() {
      return this.kind == 0 && (this.code == 10 || this.code == 9 || this.code == 4);
   }

   public final Image getIcon(int width, int height) {
      Object icon = null;
      // TurnIcons.leftHand is static, so it is set from this segment before every draw.
      TurnIcons.leftHand = this.isLeftHand();
      switch(this.code) {
      case 2:
      case 3:
      case 4:
      case 9:
      case 10:
      case 17:
      case 18:
      case 19:
      case 20:
         if(this.geometry == null) {
            break;
         }

         icon = TurnIcons.turnIcon(width, height, new RouteNode(this.geometry));
         break;
      case 5:
      case 6:
      case 7:
      case 33:
      case 34:
      case 35:
      case 37:
      case 38:
         // Roundabout icons need edges; without them the method falls through to null.
         if(this.geometry == null || this.geometry.edges == null) {
            break;
         }

         icon = TurnIcons.roundaboutIcon(width, height, new RouteNode(this.geometry));
         break;
      case 12:
      case 36:
         icon = TurnIcons.uTurnIcon(width, height);
         break;
      case 13:
         icon = TurnIcons.keepIcon(width, height, 1);
         break;
      case 14:
         icon = TurnIcons.keepIcon(width, height, -1);
         break;
      case 15:
         icon = TurnIcons.exitIcon(width, height, 1);
         break;
      case 16:
         icon = TurnIcons.exitIcon(width, height, -1);
         break;
      case 21:
      case 32:
         icon = TurnIcons.flagIcon(width, height, true);
         break;
      case 30:
         icon = TurnIcons.flagIcon(width, height, false);
         break;
      case 31:
         icon = TurnIcons.markerIcon(width, height);
         break;
      case 100:
         icon = TurnIcons.destinationIcon(width, height);
      }

      return (Image)icon;
   }

   /**
    * Returns voice command ids. At RouteTracker.limitE only the maneuver id is included. Otherwise slot
    * 0 holds the prompt for the stage. Returns null for unlisted codes, including 37 and 38, for
    * roundabouts without edges, and for exits above 10.
    */
   public final int[] buildCommandIds(int stage, boolean full) {
      // Non-final stages use two slots, with the stage prompt in slot 0 and the maneuver in slot
      // 1. The final stage uses slot 0 alone.
      int count = 2;
      int slot = 1;
      if(stage == RouteTracker.limitE) {
         count = 1;
         slot = 0;
      }

      int[] cmds = new int[count];
      int exitNumber;
      if(stage == RouteTracker.limitA) {
         cmds[0] = RouteTracker.limitF;
      } else if(stage == RouteTracker.limitB) {
         cmds[0] = RouteTracker.limitG;
      } else if(stage == RouteTracker.limitC) {
         cmds[0] = RouteTracker.limitH;
      } else if(stage != RouteTracker.limitE) {
         cmds[0] = RouteTracker.limitI;
      }

      switch(this.code) {
      case 2:
         cmds[slot] = 3;
         break;
      case 3:
         cmds[slot] = 5;
         break;
      case 4:
      case 9:
      case 10:
         cmds[slot] = 47;
         break;
      case 5:
      case 6:
      case 7:
      case 33:
      case 34:
      case 35:
         if(this.geometry == null || this.geometry.edges == null) {
            return null;
         }

         exitNumber = this.geometry.exitNumber;
         // Codes 33 to 35 count exits from the other side: with 5 exits, exit 2 becomes 5 - 2 + 1
         // = 4.
         if(this.code == 35 || this.code == 34 || this.code == 33) {
            exitNumber = this.geometry.exitCount - exitNumber + 1;
         }

         int exitN;
         // Exit ids start at 19 for exit 1. Exit 10 gives 28, the highest allowed, so exit 11
         // yields null.
         if((exitN = 19 + exitNumber - 1) > 28) {
            cmds = null;
            break;
         }

         int prevCmdId = -1;
         if(count == 2) {
            prevCmdId = cmds[0];
         }

         // Outside the final stage, or when full is set, the array grows by one to hold a trailing
         // 133. The stage prompt is carried over only if it is positive. A non-final stage
         // therefore gives {prompt, exit, 133}, and the final stage with full gives {exit, 133}.
         int extra = (stage != RouteTracker.limitE || full)?1:0;
         if(extra == 1) {
            cmds = new int[count + 1];
            if(prevCmdId > 0) {
               cmds[0] = prevCmdId;
            }
         }

         cmds[slot] = exitN;
         if(stage == RouteTracker.limitE && !full) {
            break;
         }

         cmds[slot + 1] = 133;
         break;
      case 12:
      case 36:
         cmds[slot] = 41;
         break;
      case 13:
         cmds[slot] = 34;
         break;
      case 14:
         cmds[slot] = 36;
         break;
      case 15:
         cmds[slot] = 30;
         break;
      case 16:
         cmds[slot] = 32;
         break;
      case 17:
         cmds[slot] = 10;
         break;
      case 18:
         cmds[slot] = 11;
         break;
      case 19:
         cmds[slot] = 12;
         break;
      case 20:
         cmds[slot] = 13;
         break;
      case 21:
      case 32:
         cmds[slot] = 44;
         break;
      case 30:
         cmds[slot] = 46;
         break;
      case 31:
         cmds[slot] = 48;
         break;
      case 100:
         // The destination code uses 90 at the final stage and 89 at any earlier stage.
         if(stage == RouteTracker.limitE) {
            cmds[slot] = 90;
         } else {
            cmds[slot] = 89;
         }
         break;
      default:
         cmds = null;
      }

      int[] result = cmds;
      return result;
   }

   /**
    * Joins final-stage commands in the order other, then 71, then this segment's commands; without
    * other the result is 71 followed by this segment's commands. For example, lengths 2 and 2 give
    * an array of 5. Returns null when this segment has no commands, or when other is given but has
    * none.
    */
   public final int[] buildMergedCommands(RouteSegment other) {
      int[] result = null;
      int[] thisCommands = null;
      if((thisCommands = this.buildCommandIds(RouteTracker.limitE, true)) != null) {
         if(other == null) {
            result = new int[thisCommands.length + 1];
            result[0] = 71;
            System.arraycopy(thisCommands, 0, result, 1, thisCommands.length);
         } else {
            int[] otherCommands;
            if((otherCommands = other.buildCommandIds(RouteTracker.limitE, true)) != null) {
               result = new int[otherCommands.length + thisCommands.length + 1];
               System.arraycopy(otherCommands, 0, result, 0, otherCommands.length);
               result[otherCommands.length] = 71;
               System.arraycopy(thisCommands, 0, result, otherCommands.length + 1, thisCommands.length);
            }
         }
      }

      return result;
   }

   public final void setStreet(String street) {
      this.street = new String(street);
   }

   private void setLeftHand(boolean param) {
      if(this.geometry != null) {
         this.geometry.british = param;
      }

   }

   public final void setCountry(String country) {
      // Only these two country names switch to left-hand traffic; any other name clears the flag.
      this.setLeftHand(country.equals("England") || country.equals("South Africa"));
   }

   private boolean isLeftHand() {
      return this.geometry != null?this.geometry.british:false;
   }

   public final void setBytes(byte[] bytes) {
   }

   public final byte[] getBytes2() {
      return null;
   }

   public final String getTitle() {
      return null;
   }

   public final void handleCommand(ScreenManager manager, int cmd, int resultCode, String streetName, String region) {
   }
}
