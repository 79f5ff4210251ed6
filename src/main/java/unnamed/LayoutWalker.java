/*
 * Tracks a nested walk in fixed steps of 9 over a span that ends at end. setMode switches between
 * resetting (1), going one level deeper (2) and going back one level (3), and moves cursor, bound
 * and level together. applyItems installs the current CommandHandler array and range, and adjusts
 * remaining according to the mode then in force.
 */
package unnamed;

public class LayoutWalker {
    private int mode;
    public CommandHandler[] items;
    public NamedRange range;
    public int offset;
    public int end;
    public final int depth;           // NB: never modified after construction 
    public int cursor;
    public int bound;
    public int remaining;
    public Address anchor;
    public int anchorIndex;
    public int extra;
    public int level;
    public int prevOffset;
    public int target;
    public Address head;
    
    public LayoutWalker(int i) {
        remaining = 1;
        depth = i;
        mode = 0;
        items = null;
        range = null;
        cursor = 0;
        bound = 8;
        end = 0;
    }
     
    
    public final void setItems(CommandHandler[] renderables, NamedRange namedrange, int i, int j) {
        applyItems(renderables, namedrange, i, j, 0);
    }
    
    
    /**
     * A null array sets remaining to 0. Otherwise mode 3 subtracts the new array's length and mode
     * 2 adds the length of the array being replaced, both before the fields are overwritten. i
     * becomes end and j becomes offset, while k is not read.
     */
    public final void applyItems(CommandHandler[] renderables, NamedRange namedrange, int i, int j, int k) {
        if (renderables == null) {
            remaining = 0;
        } else if (mode == 3) {
            remaining -= renderables.length;
        } else if (mode == 2) {
            remaining += items.length;
        }
        items = renderables;
        range = namedrange;
        end = i;
        offset = j;
    }
     


    public final boolean canAdvance() {
        if (items == null) {
            if (cursor + 9 < end) {
                return true;
            } else {
                return false;
            }
        } else {
            if (cursor + items.length < end) {
                return true;
            } else {
                return false;
            }
        }
    }
 

     
    public final boolean hasRoom() {
        if (bound + 9 > end) {
            return true;
        }
        return false;
    }
 
     
     
    public final void setAnchor(Address address, int i) {
        anchor = address;
        anchorIndex = i;
    }
     
    
    
    public final void setMode(int i) {
    
        mode = i;
        switch (mode) {
            
            case 1: // '\001'
                end = -1;
                level = 1;
                cursor = 0;
                remaining = 0;
                bound = 8;
                return;

            // Deeper only if canAdvance holds. With no items, end 30, cursor 0 and bound 8, three
            // calls give cursor 9, 18 and 27 with bound 17, 26, then 30. On the third call 26 + 9
            // > 30, so hasRoom clamps bound to end.
            case 2: // '\002'
                if (!canAdvance()) {
                    break;
                }
                level++;
                cursor += 9;
                if (hasRoom()) {
                    bound = end;
                } else {
                    bound += 9;
                }
                return;

            // Refused below 9, so cursor never goes negative. From cursor 27 this sets bound to 26
            // and cursor to 18. The mode is still stored when a step is refused.
            case 3:
                if (cursor < 9) {
                    break;
                }
                 
                level--;
                bound = (cursor - 1);
                cursor -= 9;
                return;
        }

    }

}
