/*
 * Keeps a cache of map scale levels, each holding a linked list of tiles, and works out which
 * grid-aligned tiles cover the area around `center`. It finds or recycles those tiles and packs a
 * fixed-width text request for each missing one into pooled `RequestBuffer` packets queued on the
 * GPS manager. It then parses the matching responses, attaches the image bytes to tiles and paints
 * tiles and route polylines relative to `center`. `initialize` must run first, because the other
 * methods rely on the request buffers and the first scale level it creates. Request, response and
 * paint entry points synchronize on `MapMIDlet.stateLock`, since they share the square list, the
 * tile lists and `visiblePoints`.
 */
package locatioNet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance uses the `DataModel` passed to its constructor to split and read the fields of
 * every server response.
 */
public final class MapsHandler {
   /**
    * Scratch array refilled by `dataModel.readFields` while parsing; the widest single read in
    * `parseMap` takes 8 fields, so 10 slots are enough.
    */
   private String[] tokens = new String[10];
   /**
    * Written into the request template by `initialize`, together with `layer`.
    */
   private byte detail = 8;
   private byte layer = 1;
   private String userName = "";
   private String password = "";
   /**
    * Overwritten by every `insertRequest`; when set, `sendPages` passes tiles whose `zoom` is -1
    * to `sendVectorRequest`.
    */
   protected boolean routeEnabled;
   /**
    * Scale of the last type-0 square, saved when leaving type 0 and restored by `selectSquare`
    * when returning to it.
    */
   static int savedScale;
   int zoomLevel;
   /**
    * Used by `obtainPacket` as the number of 83-char request records a new packet buffer can hold;
    * set to 9 by `initDefaults`.
    */
   protected short rounding;
   /**
    * Upper limit on Tile objects created by `recyclePage`, and the length of `visiblePoints` and
    * `pagesBuffer`.
    */
   protected short maxPages;
   /**
    * Limit on decoded images held at once; `drawPage` frees the oldest one before decoding once
    * `loadedImages` reaches it.
    */
   protected short maxLoadedImages;
   protected short loadedImages;
   /**
    * Counter stamped into `Tile.lastUsed` on each decode so `releaseImage` can find the least
    * recently decoded tile; it wraps from 32000 back to 1.
    */
   protected short imageSeq;
   short packetLength;
   /**
    * Map coordinates shown at the screen centre; `flags` marks which coordinate frame they belong
    * to (see `centerOnPage` and `toScreen`).
    */
   MapPoint center;
   MapPoint labelPoint;
   /**
    * Scratch position moved across the view by `collectVisiblePoints`.
    */
   MapPoint cursor;
   /**
    * Number of Tile objects created so far; once it reaches `maxPages`, tiles are only reused.
    */
   short pageCount;
   boolean mapEnabled;
   /**
    * 83-char request record template; `fillRequest` overwrites its fields in place before each
    * copy into a packet.
    */
   private char[] requestBuf;
   /**
    * 11-char map header copied after the GPS header into each new packet; sendPages overwrites
    * three of its characters with the record count.
    */
   private char[] headerBuf;
   /**
    * Five characters appended after the last record of every packet before it is queued.
    */
   private char[] placeholderBuf;
   int freePacketCount = 0;
   /**
    * Singly linked pool of packets returned by `releasePacket` and reused by `obtainPacket`.
    */
   RequestBuffer freePackets = null;
   /**
    * Screen position of the first tile drawn in the current paint; later tiles are aligned to it.
    */
   long originX;
   long originY;
   short squareCount;
   /**
    * Head of the square list, linked through `previous`; it is the active scale level that all
    * drawing and requests use.
    */
   ZoomLevel firstSquare;
   /**
    * Tail of the square list, the least recently used square. `removeLastSquare` removes this one,
    * and `findSquare` moves the tail back one node when it brings the tail to the front.
    */
   ZoomLevel currentSquare;
   /**
    * Index of the last valid entry in `visiblePoints`; -1 means no tile positions have been
    * collected.
    */
   int visibleCount;
   MapPoint[] visiblePoints;
   /**
    * Packet id, wrapped from 32000 to 1, stored in `packet.kind` and in the `tileX` of each tile
    * the packet requests.
    */
   short requestSeq;
   /**
    * Per-tile request id, wrapped the same way, written into the record and into `tileY` so
    * `parseMap` can match a response to its tile.
    */
   short pageSeq;
   /**
    * Scratch list of the tiles `sendPages` considers in one call.
    */
   Tile[] pagesBuffer;
   private DataModel dataModel;
   /**
    * Thickness in lines used for route drawing: screenWidth/50, but at least 4. For example, a
    * width of 240 gives 4 and a width of 320 gives 6.
    */
   protected static final int lineSteps;
   /**
    * Scratch point holding the top-left corner of the view in map coordinates during `drawPage`.
    */
   MapPoint viewCenter = new MapPoint();
   public int lineStyle = 118;
   public static MapPoint sharedPoint = null;
   public static int pendingCount = 0;
   public static int errorCount = 0;
   /**
    * Last decimal scale parsed from a response; a change triggers `saveMapSetting`.
    */
   private int lastScale;

   public MapsHandler(DataModel model) {
      this.dataModel = model;
   }

   /**
    * Sets the starting scale and limits used by `initialize`; the starting `zoomLevel` of 100000
    * becomes the first square's `mapScale`.
    */
   private boolean initDefaults() {
      this.zoomLevel = 100000;
      this.rounding = 9;
      this.maxPages = 16;
      this.maxLoadedImages = 16;
      this.center = new MapPoint();
      return true;
   }

   public final boolean initialize() {
      this.center = new MapPoint();
      this.cursor = new MapPoint();
      this.labelPoint = new MapPoint();
      if (!this.initDefaults()) {
         return false;
      } else {
         this.loadedImages = 0;
         this.pageCount = 0;
         this.imageSeq = 0;
         this.mapEnabled = false;
         this.routeEnabled = false;
         this.squareCount = 0;
         this.firstSquare = null;
         this.currentSquare = null;
         // Points are allocated once here, so `addVisiblePoint` copies into existing objects
         // instead of allocating on each sweep.
         this.visiblePoints = new MapPoint[this.maxPages];
         this.visibleCount = -1;

         for(int index = 0; index < this.maxPages; ++index) {
            this.visiblePoints[index] = new MapPoint();
         }

         this.pagesBuffer = new Tile[this.maxPages];
         this.requestSeq = 0;
         this.pageSeq = 0;
         // `firstSquare` is still null here, so `selectSquare` goes straight to `findSquare` with
         // `create` set and builds the first square.
         this.selectSquare(this.zoomLevel, 0);
         if (this.firstSquare == null) {
            return false;
         } else {
            // The assembled template is copied into an 83-char array, the same width `sendPages`
            // copies per tile, so its text must not exceed 83 characters; `fillRequest` later
            // writes values over fixed positions in it.
            StringBuffer request = new StringBuffer();
            StringBuffer header = new StringBuffer();
            request.append("XXXXX#");
            request.append(this.userName);
            request.append("#");
            request.append(this.password);
            request.append("#");
            request.append("03");
            request.append("#");
            request.append("100");
            request.append("#");
            request.append("1#");
            request.append("100");
            request.append("#");
            request.append("03");
            request.append("###");
            request.append("XECOORD#XXNCOORDXX#XX#X#XXX#XXX#XXXXXXX#");
            request.append(0);
            request.append("#");
            request.append(this.layer);
            request.append("#");
            request.append(this.detail);
            request.append("#");
            request.append("#");
            request.append("#");
            request.append("0#");
            request.append("0#");
            request.append("FINE#");
            header.append("$$RQMA#XXX#");
            this.requestBuf = new char[83];
            request.getChars(0, request.length(), this.requestBuf, 0);
            this.headerBuf = new char[11];
            header.getChars(0, header.length(), this.headerBuf, 0);
            this.placeholderBuf = new String("#####").toCharArray();
            return true;
         }
      }
   }

   /**
    * Walks from the head through `previous`, matching both scale and type. With `moveToFront`, a
    * match is unlinked and relinked at the head, and if it was the tail its predecessor becomes
    * the new tail. With `create` and no match, a new square is laid out for the screen and pushed
    * to the head; the very first square is also the tail. Example: for list A→B→C with C found,
    * the list becomes C→A→B and the tail moves from C to B.
    */
   final ZoomLevel findSquare(int mapScale, int type, boolean create, boolean moveToFront) {
      ZoomLevel square = this.firstSquare;
      ZoomLevel before = null;

      for(; square != null; square = square.previous) {
         if (square.mapScale == mapScale && square.type == type) {
            if (moveToFront) {
               if (before == null) {
                  return square;
               }

               if (this.currentSquare == square) {
                  this.currentSquare = before;
               }

               before.previous = square.previous;
               square.previous = this.firstSquare;
               this.firstSquare = square;
               return this.firstSquare;
            }

            return square;
         }

         before = square;
      }

      if (!create) {
         return null;
      } else {
         ZoomLevel created;
         (created = new ZoomLevel(mapScale, type)).computeLayout(BaseScreen.screenWidth, BaseScreen.screenHeight);
         if (this.firstSquare == null) {
            this.firstSquare = created;
            this.currentSquare = created;
            this.squareCount = 1;
            return this.firstSquare;
         } else {
            created.previous = this.firstSquare;
            this.firstSquare = created;
            ++this.squareCount;
            return this.firstSquare;
         }
      }
   }

   /**
    * Unlinks the tail square by walking to its predecessor; when the tail is also the head, the
    * whole list is dropped and the count is zeroed.
    */
   private void removeLastSquare() {
      ZoomLevel square = this.firstSquare;

      ZoomLevel before;
      for(before = null; square != this.currentSquare; square = square.previous) {
         before = square;
      }

      if (before == null) {
         this.firstSquare = null;
         this.currentSquare = null;
         this.squareCount = 0;
      } else {
         this.currentSquare = before;
         before.previous = square.previous;
         square.previous = null;
         square.reset();
         --this.squareCount;
      }
   }

   // Hands out a new page while the pool has room, otherwise reuses one that is not currently visible
   final Tile recyclePage() {
      if (this.firstSquare == null) {
         return null;
      } else {
         // Below the limit a fresh Tile is created; from then on victims come only from the tail
         // square.
         short limit = this.maxPages;
         if (this.pageCount < limit) {
            Tile created = new Tile();
            ++this.pageCount;
            return created;
         } else {
            // A tail square with no tiles is removed first, so the search looks at the next-oldest
            // square.
            if (this.currentSquare.firstTile == null) {
               this.removeLastSquare();
            }

            if (this.currentSquare.firstTile == null) {
               return null;
            } else {
               ZoomLevel square;
               Tile tile = (square = this.currentSquare).firstTile;
               Tile before = null;
               Tile victimBefore = null;
               Tile victim = null;

               // On the active square (tail equals head) the victim is the last tile in list order
               // that is not at a visible position. On an older square the victim is simply its
               // last tile.
               for(; tile != null; tile = tile.next) {
                  if (square == this.firstSquare) {
                     boolean visible = false;

                     for(int index = 0; index <= this.visibleCount; ++index) {
                        if (tile.icon.isSamePoint(this.visiblePoints[index])) {
                           visible = true;
                           break;
                        }
                     }

                     if (visible) {
                        before = tile;
                        continue;
                     }

                     victimBefore = before;
                     victim = tile;
                  } else if (tile.next == null) {
                     victimBefore = before;
                     victim = tile;
                  }

                  before = tile;
               }

               if (victim == null) {
                  return null;
               } else {
                  // Unlinking keeps `secondTile`, which tracks the last tile of the list, pointing
                  // at the real end.
                  if (victimBefore == null) {
                     square.firstTile = victim.next;
                     if (square.secondTile == victim) {
                        square.secondTile = victim.next;
                     }
                  } else {
                     if (square.secondTile == victim) {
                        square.secondTile = victimBefore;
                     }

                     victimBefore.next = victim.next;
                     victim.next = null;
                  }

                  // `state` counts the tiles in a square; an older square left with none is
                  // removed entirely.
                  square.state--;
                  if (square != this.firstSquare && square.state == 0) {
                     this.removeLastSquare();
                  }

                  // The victim's decoded image leaves the image count before `reset` clears the
                  // tile.
                  if (victim.image != null) {
                     --this.loadedImages;
                  }

                  victim.reset();
                  return victim;
               }
            }
         }
      }
   }

   /**
    * Floors the point to the tile grid and adds one tile height, giving the tile's top-left
    * corner, since northing grows upward. Example: with tileWidth 1000 and tileHeight 800, the
    * point (2750, 1900) gives (2000, 2400).
    */
   final void snapToGrid(ZoomLevel square, MapPoint point, MapPoint result) {
      result.easting = (int)((long)point.easting / square.tileWidth * square.tileWidth);
      result.northing = (int)((long)point.northing / square.tileHeight * square.tileHeight + square.tileHeight);
   }

   /**
    * Appends the point unless an equal one is already present; capacity is `maxPages` entries.
    */
   final void addVisiblePoint(MapPoint point) {
      for(int index = 0; index <= this.visibleCount; ++index) {
         if (this.visiblePoints[index].isSamePoint(point)) {
            return;
         }
      }

      ++this.visibleCount;
      this.visiblePoints[this.visibleCount].copyFrom(point);
   }

   /**
    * Sweeps the view rectangle, centre ± the square's offsets, column by column from left and row
    * by row from top, in steps of one tile. The last step is clamped to the edge so the right and
    * bottom borders are always sampled. Example: offsetX 120 and tileWidth 100 give sample columns
    * at -120, -20, 80 and 120 relative to centre.
    */
   final void collectVisiblePoints(ZoomLevel square) {
      MapPoint snapped = new MapPoint();
      int left = this.center.easting - square.offsetX;
      int right = this.center.easting + square.offsetX;
      int top = this.center.northing + square.offsetY;
      int bottom = this.center.northing - square.offsetY;
      this.visibleCount = -1;
      this.cursor.copyFrom(this.center);
      snapped.copyFrom(this.center);
      this.cursor.easting = left;

      while(this.cursor.easting <= right) {
         this.cursor.northing = top;

         while(this.cursor.northing >= bottom) {
            this.snapToGrid(square, this.cursor, snapped);
            this.addVisiblePoint(snapped);
            // Stopping exactly at the bottom edge ends the column; without this check the clamp
            // below would repeat the bottom row forever.
            if (this.cursor.northing == bottom) {
               break;
            }

            this.cursor.northing -= square.tileHeight;
            if (this.cursor.northing < bottom) {
               this.cursor.northing = bottom;
            }
         }

         if (this.cursor.easting == right) {
            return;
         }

         this.cursor.easting += square.tileWidth;
         if (this.cursor.easting > right) {
            this.cursor.easting = right;
         }
      }

   }

   /**
    * Looks up the active square's tile for a grid corner and moves a hit to the front of the list.
    * A miss recycles a tile and pushes it to the front. `updateVisible` calls this from the last
    * visible point to the first, so afterwards the first `visibleCount`+1 tiles are the visible
    * ones in sweep order, which `paint` and `sendPages` rely on.
    */
   final Tile findPage(MapPoint point) {
      Tile tile = this.firstSquare.firstTile;

      Tile before;
      for(before = null; tile != null; tile = tile.next) {
         if (point.isSamePoint(tile.icon)) {
            // A square holding a single tile needs no reordering.
            if (this.firstSquare.state == 1) {
               return tile;
            }

            if (this.firstSquare.firstTile == tile) {
               return tile;
            }

            if (this.firstSquare.secondTile == tile) {
               this.firstSquare.secondTile = before;
            }

            before.next = tile.next;
            tile.next = this.firstSquare.firstTile;
            this.firstSquare.firstTile = tile;
            return tile;
         }

         before = tile;
      }

      if ((tile = this.recyclePage()) == null) {
         return null;
      } else {
         tile.icon.copyFrom(point);
         if (this.firstSquare.firstTile == null) {
            this.firstSquare.firstTile = tile;
            this.firstSquare.secondTile = tile;
            this.firstSquare.state = 1;
         } else {
            tile.next = this.firstSquare.firstTile;
            this.firstSquare.firstTile = tile;
            ++this.firstSquare.state;
         }

         return tile;
      }
   }

   /**
    * Moves `center` into the coordinate frame of the tile's label point `thumb` while keeping its
    * offset inside the tile. Example: centre easting 1250, tile corner 1000 and thumb 5000 give a
    * new easting of 5250.
    */
   final void centerOnPage(Tile page) {
      if (page.thumb != null) {
         int offsetX = this.center.easting - page.icon.easting;
         int offsetY = this.center.northing - page.icon.northing;
         this.center.flags = page.thumb.flags;
         this.center.easting = page.thumb.easting + offsetX;
         this.center.northing = page.thumb.northing + offsetY;
      }
   }

   /**
    * After collecting and finding the visible tiles, any tile that contains the centre and carries
    * a label point in a different frame moves the centre into that frame. The active square's
    * pages are then cleared and the whole computation runs again.
    */
   final void updateVisible() {
      this.collectVisiblePoints(this.firstSquare);

      Tile page;
      for(int index = this.visibleCount; index >= 0; --index) {
         if ((page = this.findPage(this.visiblePoints[index])) != null && page.thumb != null && page.icon.easting <= this.center.easting && page.icon.easting + this.firstSquare.tileWidth >= this.center.easting && page.icon.northing >= this.center.northing && page.icon.northing - this.firstSquare.tileHeight <= this.center.northing && this.center.flags != page.thumb.flags) {
            this.centerOnPage(page);
            this.clearPages();
            this.updateVisible();
         }
      }

   }

   // Drops the least recently used decoded image
   private void releaseImage() {
      // Scans the tiles of every square for the decoded image with the smallest `lastUsed`;
      // `System.gc` runs even when no image was found.
      Tile oldest = null;

      ZoomLevel square;
      for(square = this.firstSquare; square != null; square = square.previous) {
         Tile tile;
         for(tile = square.firstTile; tile != null; tile = tile.next) {
            if (tile.image != null) {
               if (oldest == null) {
                  oldest = tile;
               } else if (tile.lastUsed < oldest.lastUsed) {
                  oldest = tile;
               }
            }
         }
      }

      if (oldest != null) {
         oldest.image = null;
         --this.loadedImages;
      }

      System.gc();
   }

   /**
    * Counts tiles across all squares in list order and drops the raw bytes of decoded tiles past
    * the 16th, or of every decoded tile when `all` is set. The decoded images stay, so
    * `loadedImages` is unchanged.
    */
   private void unloadImages(boolean all) {
      int count = 0;

      ZoomLevel square;
      for(square = this.firstSquare; square != null; square = square.previous) {
         for(Tile tile = square.firstTile; tile != null; tile = tile.next) {
            ++count;
            if (tile.image != null && (count > 16 || all)) {
               tile.imageData = null;
            }
         }
      }

   }

   /**
    * Resets the route state of every tile in every square; a `zoom` of -1 makes `sendPages`
    * include the tile in the next route request.
    */
   final void resetPages() {
      for(ZoomLevel square = this.firstSquare; square != null; square = square.previous) {
         for(Tile tile = square.firstTile; tile != null; tile = tile.next) {
            tile.zoom = -1;
            tile.symbols = null;
            tile.usage = 0;
         }
      }

      System.gc();
   }

   /**
    * Resets only the active square's pages; they stay in the pool, so only their images leave the
    * counts.
    */
   final void clearPages() {
      Tile tile = this.firstSquare.firstTile;

      // `next` is read before `reset`, so the walk continues even if `reset` clears the link.
      while(tile != null) {
         Tile current = tile;
         tile = tile.next;
         if (current.image != null) {
            --this.loadedImages;
         }
         current.reset();
      }

      // Marks the visible set empty so the next sweep rebuilds it.
      this.visibleCount = -1;
      System.gc();
   }

   static {
      lineSteps = Math.max(4, BaseScreen.screenWidth / 50);
   }

   private void drawSquareFrame(Graphics graphics, ZoomLevel square, int x, int y) {
      this.drawSquareBorder(graphics, square, x, y);
   }

   private void drawSquareBorder(Graphics graphics, ZoomLevel square, int x, int y) {
      graphics.setColor(20, 20, 255);
      graphics.drawRect(x, y, square.viewWidth, square.viewHeight);
   }

   /**
    * Converts the tile corner's offset from the view's top-left corner to pixels: map units ×
    * 10000 / scale, with `halfScale` added in the sign of the offset before dividing, and northing
    * flipped. Example: deltaX 2500, scale 50000 and halfScale 25000 give x = 500.
    */
   protected final void drawPage(Graphics graphics, Tile page, boolean frameOnly, int index) {
      ZoomLevel square = this.firstSquare;
      this.viewCenter.copyFrom(this.center);
      this.viewCenter.easting -= square.offsetX;
      this.viewCenter.northing += square.offsetY;
      long deltaX;
      int biasX;
      if ((deltaX = page.icon.easting - this.viewCenter.easting) < 0L) {
         biasX = -square.halfScale;
      } else {
         biasX = square.halfScale;
      }

      long x = (deltaX * 10000L + biasX) / square.scale;
      long deltaY;
      int biasY;
      if ((deltaY = page.icon.northing - this.viewCenter.northing) < 0L) {
         biasY = -square.halfScale;
      } else {
         biasY = square.halfScale;
      }

      long y = -((deltaY * 10000L + biasY) / square.scale);
      // Tiles after the first are snapped to whole view sizes from the first one, with 5 pixels of
      // tolerance for rounding. Example: originX 10, computed x 128 and viewWidth 120 give
      // (118+5)/120 = 1 step, so x = 130.
      if (index == 0) {
         this.originX = x;
         this.originY = y;
      } else {
         // Align following pages to the grid started by the first one
         long stepsX = (x - this.originX + 5L) / square.viewWidth;
         x = this.originX + stepsX * square.viewWidth;
         long stepsY = (y - this.originY + 5L) / square.viewHeight;
         y = this.originY + stepsY * square.viewHeight;
      }

      // Message lines set by `showPageMessage` are centred in the tile area, starting half the
      // block's height above the middle.
      if (page.lines != null) {
         graphics.setFont(Fonts.hintFont);
         int line = 0;
         int lineOffset = -page.lines.length * BaseScreen.lineHeight / 2;

         while(line < page.lines.length) {
            graphics.setColor(-16777216);
            BaseScreen.drawTextLeft(graphics, page.lines[line], (int)x + square.viewWidth / 2, (int)y + square.viewHeight / 2 + lineOffset, 17);
            ++line;
            lineOffset += BaseScreen.lineHeight + 2;
         }
      }

      if (frameOnly) {
         this.drawSquareFrame(graphics, square, (int)x, (int)y);
      } else {
         Image image;
         if ((image = page.image) == null) {
            // Frees one image before decoding when the limit is reached; a limit of 0 disables the
            // check.
            if (this.maxLoadedImages > 0 && this.loadedImages >= this.maxLoadedImages) {
               this.releaseImage();
            }

            // Up to three decode attempts, freeing the oldest image after each failure; image
            // stays null if all fail, and the page is then not drawn.
            for(int attempt = 0; attempt < 3; ++attempt) {
               try {
                  image = Image.createImage(page.imageData, 0, page.imageData.length);
               } catch (Exception e) {
                  Throwable cause = e;
                  e.printStackTrace();
                  new StringBuffer().append("DrawMapPage ").append(cause.getMessage()).toString();
                  switch(attempt) {
                  case 0:
                  case 1:
                  case 2:
                     this.releaseImage();
                     continue;
                  default:
                     break;
                  }
               }

               if (image != null) {
                  ++this.loadedImages;
                  ++this.imageSeq;
                  // Wraps the counter so `lastUsed` stays within a short.
                  if (this.imageSeq > 32000) {
                     this.imageSeq = 1;
                  }

                  page.lastUsed = this.imageSeq;
                  page.image = image;
                  break;
               }
            }
         }

         if (image != null) {
            graphics.drawImage(image, (int)x, (int)y, 20);
         }
      }

      if (BaseScreen.touchEnabled) {
         this.drawSquareBorder(graphics, square, (int)x, (int)y);
      }

   }

   // Outcode test: false only when both ends lie on the same outer side of an area three screens wide and high
   private boolean isInView(int x1, int y1, int x2, int y2) {
      // The allowed area extends one screen beyond each edge.
      int top = -BaseScreen.screenHeight;
      int left = -BaseScreen.screenWidth;
      int bottom = 2 * BaseScreen.screenHeight;
      int right = 2 * BaseScreen.screenWidth;
      int startCode = 0;
      int endCode = 0;
      if (x1 < left) {
         startCode = 1;
      } else if (x1 > right) {
         startCode = 2;
      }

      if (y1 > bottom) {
         startCode |= 4;
      } else if (y1 < top) {
         startCode |= 8;
      }

      if (x2 < left) {
         endCode = 1;
      } else if (x2 > right) {
         endCode = 2;
      }

      if (y2 > bottom) {
         endCode |= 4;
      } else if (y2 < top) {
         endCode |= 8;
      }

      return (startCode & endCode) == 0;
   }

   /**
    * Draws the tile's route points, the first `usage` entries of `symbols`, as a polyline relative
    * to `center`. When a point repeats the previous one, the segment after it is skipped, which
    * breaks the line there. At least two points are needed.
    */
   protected final void drawPageRoute(Graphics graphics, int thickness, Tile page, ZoomLevel square) {
      boolean drawSegment = true;
      MapPoint[] points = page.symbols;
      int pointCount;
      if ((pointCount = page.usage) >= 2 && points != null) {
         int lastX = BaseScreen.centerX + ((points[0].easting - this.center.easting) * 10000 + square.halfScale) / square.scale;
         int lastY = BaseScreen.centerY - ((points[0].northing - this.center.northing) * 10000 + square.halfScale) / square.scale;
         graphics.setColor(1044495);

         for(int index = 1; index < pointCount; ++index) {
            int nextX = BaseScreen.centerX + ((points[index].easting - this.center.easting) * 10000 + square.halfScale) / square.scale;
            int nextY = BaseScreen.centerY - ((points[index].northing - this.center.northing) * 10000 + square.halfScale) / square.scale;
            if (drawSegment) {
               if (thickness > 1) {
                  this.drawThickLine(graphics, thickness, lastX, lastY, nextX, nextY, 1044495, 1044495);
               } else {
                  graphics.drawLine(nextX, nextY, lastX, lastY);
               }
            }

            if (index < points.length && points[index].easting == points[index - 1].easting && points[index].northing == points[index - 1].northing) {
               drawSegment = false;
            } else {
               drawSegment = true;
            }

            lastX = nextX;
            lastY = nextY;
         }

      }
   }

   /**
    * Draws the route held by `mapView.points` across the whole view, skipping segments that
    * `isInView` places entirely on one side outside the surrounding area.
    */
   protected final void drawRoutes(Graphics graphics, int thickness, ZoomLevel square) {
      MapPoint[] points;
      int pointCount;
      if ((pointCount = (points = MapMIDlet.instance.mapView.points).length) >= 2 && points != null) {
         int lastX = BaseScreen.centerX + ((points[0].easting - this.center.easting) * 10000 + square.halfScale) / square.scale;
         int lastY = BaseScreen.centerY - ((points[0].northing - this.center.northing) * 10000 + square.halfScale) / square.scale;
         graphics.setColor(1044495);

         for(int index = 1; index < pointCount; ++index) {
            int nextX = BaseScreen.centerX + ((points[index].easting - this.center.easting) * 10000 + square.halfScale) / square.scale;
            int nextY = BaseScreen.centerY - ((points[index].northing - this.center.northing) * 10000 + square.halfScale) / square.scale;
            if (this.isInView(lastX, lastY, nextX, nextY)) {
               if (thickness > 1) {
                  this.drawThickLine(graphics, thickness, lastX, lastY, nextX, nextY, 1044495, 1044495);
               } else {
                  graphics.drawLine(nextX, nextY, lastX, lastY);
               }
            }

            lastX = nextX;
            lastY = nextY;
         }

      }
   }

   /**
    * Returns pixel coordinates using long arithmetic. A point in another coordinate frame (`flags`
    * differ) gets (-500, -500), which lies off-screen. Example: an easting 1000 units east of
    * centre at scale 50000 with halfScale 25000 lands 200 pixels right of `centerX`.
    */
   public final int[] toScreen(MapPoint point) {
      ZoomLevel square = this.firstSquare;
      int[] screen = new int[2];
      if (this.center.flags != point.flags) {
         screen[0] = -500;
         screen[1] = -500;
      } else {
         long offset = ((long)(point.easting - this.center.easting) * 10000L + (long)square.halfScale) / (long)square.scale;
         screen[0] = BaseScreen.centerX + (int)offset;
         offset = ((long)(point.northing - this.center.northing) * 10000L + (long)square.halfScale) / (long)square.scale;
         screen[1] = BaseScreen.centerY - (int)offset;
      }

      return screen;
   }

   // Draws a thick line as parallel lines shifted alternately to both sides
   final void drawThickLine(Graphics graphics, int thickness, int x1, int y1, int x2, int y2, int edgeColor, int fillColor) {
      // The ratio dx×10000/dy selects the shift axis. Lines steeper than 45° (|ratio| under 10000,
      // or vertical) are widened horizontally; flatter ones are widened vertically. The travel
      // direction chooses the sign.
      int direction = 0;
      if (x1 == x2) {
         if (y2 > y1) {
            direction = 1;
         } else {
            direction = 2;
         }
      } else if (y2 == y1) {
         if (x2 > x1) {
            direction = 3;
         } else {
            direction = 4;
         }
      } else {
         int slope = (x2 - x1) * 10000 / (y2 - y1);
         if (0 > slope && slope >= -10000) {
            if (x2 > x1) {
               direction = 1;
            } else {
               direction = 2;
            }
         } else if (-10000 > slope) {
            if (x2 > x1) {
               direction = 3;
            } else {
               direction = 4;
            }
         } else if (slope >= 10000) {
            if (x2 > x1) {
               direction = 3;
            } else {
               direction = 4;
            }
         } else if (0 < slope && slope < 10000) {
            if (x2 > x1) {
               direction = 1;
            } else {
               direction = 2;
            }
         }
      }

      if (direction == 0) {
         return;
      }

      int stepX;
      int stepY;
      if (direction == 4) {
         stepX = 0;
         stepY = 1;
      } else if (direction == 3) {
         stepX = 0;
         stepY = -1;
      } else if (direction == 2) {
         stepX = -1;
         stepY = 0;
      } else {
         stepX = 1;
         stepY = 0;
      }

      int fromX = x1;
      int fromY = y1;
      int toX = x2;
      int toY = y2;

      // The step flips sign each pass while growing, so lines land at offsets 0, -1, +1, -2, +2,
      // and so on. For example, thickness 4 gives 0, -1, 1, -2, and the last two passes use
      // `edgeColor`.
      for(int line = 0; line < thickness; ++line) {
         int shiftX = stepX * line;
         fromX += shiftX;
         toX += shiftX;
         int shiftY = stepY * line;
         fromY += shiftY;
         toY += shiftY;
         stepX *= -1;
         stepY *= -1;
         if (line != thickness - 2 && line != thickness - 1) {
            graphics.setColor(fillColor);
         } else {
            graphics.setColor(edgeColor);
         }

         graphics.drawLine(fromX, fromY, toX, toY);
      }
   }

   /**
    * Paints only when the map is enabled and the active square has tiles. It draws the first
    * `visibleCount`+1 tiles, as frames alone when a tile has neither raw bytes nor an image, then
    * draws their routes on top.
    */
   protected final void paint(Graphics graphics) {
      if (this.mapEnabled) {
         ZoomLevel square;
         if ((square = this.firstSquare) != null) {
            Tile tile;
            if ((tile = square.firstTile) != null) {
               // Asks for garbage collection when free heap drops below 80000 bytes, before any
               // images are decoded.
               if (Runtime.getRuntime().freeMemory() < 80000L) {
                  System.gc();
               }

               for(int index = 0; index <= this.visibleCount && tile != null; tile = tile.next) {
                  if (tile.imageData == null && tile.image == null) {
                     this.drawPage(graphics, tile, true, index);
                  } else {
                     this.drawPage(graphics, tile, false, index);
                  }

                  ++index;
               }

               Tile routeTile = square.firstTile;
               int index = 0;

               while(index <= this.visibleCount) {
                  if (routeTile == null) {
                     return;
                  }

                  this.drawPageRoute(graphics, lineSteps, routeTile, square);
                  ++index;
                  routeTile = routeTile.next;
               }

            }
         }
      }
   }

   /**
    * Reuses a pooled packet or builds one sized for `rounding` records plus both headers and the
    * 5-char tail. A new packet gets both headers written, while a reused one gets only the GPS
    * header rewritten. Each packet is stamped with a fresh id and with the active square's scale
    * and type, in `retries` and `offset`, so a response or returned packet can find its square
    * later.
    */
   private RequestBuffer obtainPacket() {
      RequestBuffer packet;
      if (this.freePackets == null) {
         packet = new RequestBuffer();
         this.packetLength = (short)(MapMIDlet.instance.gpsManager.headerLength + 11 + this.rounding * 83 + 5);
         packet.prepare(this.packetLength, this, 67108982, 0);

         for(int index = 0; index < MapMIDlet.instance.gpsManager.headerLength; ++index) {
            packet.buffer[index] = (byte)MapMIDlet.instance.gpsManager.header[index];
         }

         for(int index = 0; index < 11; ++index) {
            packet.buffer[MapMIDlet.instance.gpsManager.headerLength + index] = (byte)this.headerBuf[index];
         }

         ++this.freePacketCount;
      } else {
         packet = this.freePackets;
         this.freePackets = this.freePackets.next;
         --this.freePacketCount;

         for(int index = 0; index < MapMIDlet.instance.gpsManager.headerLength; ++index) {
            packet.buffer[index] = (byte)MapMIDlet.instance.gpsManager.header[index];
         }
      }

      // The length starts with both headers and the tail; `sendPages` adds 83 for each record.
      packet.length = MapMIDlet.instance.gpsManager.headerLength + 11 + 5;
      ++this.requestSeq;
      if (this.requestSeq >= 32000) {
         this.requestSeq = 1;
      }

      packet.kind = this.requestSeq;
      packet.retries = this.firstSquare.mapScale;
      packet.offset = this.firstSquare.type;
      return packet;
   }

   /**
    * Clears the packet before pooling it, so `obtainPacket` starts from an empty buffer state.
    */
   private void releasePacket(RequestBuffer packet) {
      packet.clear();
      packet.next = this.freePackets;
      this.freePackets = packet;
      ++this.freePacketCount;
   }

   /**
    * Marks tiles requested by the given packet id as not requested, so the next `sendPages` asks
    * for them again.
    */
   protected final void clearRequestId(ZoomLevel square, int requestId) {
      for(Tile tile = square.firstTile; tile != null; tile = tile.next) {
         if (tile.tileX == requestId) {
            tile.tileX = -1;
            tile.tileY = -1;
         }
      }

   }

   /**
    * Drains the packets that `gpsManager.removeMatching(0)` hands back, un-marks their tiles in
    * the square they were built for, and returns the packets to the pool.
    */
   final void processPending() {
      RequestBuffer packet;
      while((packet = MapMIDlet.instance.gpsManager.removeMatching(0)) != null) {
         ZoomLevel square;
         if ((square = this.findSquare(packet.retries, packet.offset, false, false)) != null) {
            this.clearRequestId(square, packet.kind);
         }

         this.releasePacket(packet);
      }

   }

   /**
    * Returns false when there is no square or when `maxValue` is 999, which `parseError` sets. It
    * requests every visible tile that is neither pending (tileY -1) nor loaded, writing 83-char
    * records into packets of up to `BaseScreen.mapMode` records. Example: with header length H and
    * three records, the records start at H+11, H+94 and H+177, the tail at H+260, and the length
    * is H+265.
    */
   final boolean sendPages() {
      ZoomLevel square;
      if ((square = this.firstSquare) == null) {
         return false;
      } else if (MapMIDlet.instance.maxValue == 999) {
         return false;
      } else {
         int pageTotal = 0;
         int index = 0;

         Tile tile;
         for(tile = square.firstTile; index <= this.visibleCount && tile != null; ++index) {
            this.pagesBuffer[pageTotal] = tile;
            ++pageTotal;
            tile = tile.next;
         }

         if (pageTotal == 0) {
            return true;
         } else {
            RequestBuffer packet;
            if ((packet = this.obtainPacket()) == null) {
               return false;
            } else {
               int perPacket = BaseScreen.mapMode;
               int inPacket = 0;
               Vector routePages = new Vector();

               for(index = 0; index < pageTotal; ++index) {
                  if (this.routeEnabled && this.pagesBuffer[index] != null && this.pagesBuffer[index].zoom == -1) {
                     routePages.addElement(this.pagesBuffer[index]);
                  }
               }

               if (routePages.size() > 0) {
                  MapMIDlet.instance.mapView.sendVectorRequest(MapMIDlet.instance.screenMode, String.valueOf(0), routePages);
               }

               Tile page;
               for(index = 0; index < pageTotal && (page = this.pagesBuffer[index]) != null; ++index) {
                  if (page.tileY == -1 && page.imageData == null) {
                     int start;
                     if (inPacket >= perPacket) {
                        // Packet is full: write the count, close it and start a new one
                        this.writeZeroPaddedBytes(packet.buffer, MapMIDlet.instance.gpsManager.headerLength + 7, String.valueOf(inPacket), 3);
                        start = MapMIDlet.instance.gpsManager.headerLength + 11 + inPacket * 83;

                        for(int offset = 0; offset < 5; ++offset) {
                           packet.buffer[start + offset] = (byte)this.placeholderBuf[offset];
                        }

                        MapMIDlet.instance.gpsManager.addLast(packet);
                        if (index + 1 <= pageTotal) {
                           if ((packet = this.obtainPacket()) == null) {
                              MapMIDlet.instance.gpsManager.wakeUp();
                              return false;
                           }

                           inPacket = 0;
                        }
                     }

                     this.fillRequest(square, page);
                     start = MapMIDlet.instance.gpsManager.headerLength + 11 + inPacket * 83;

                     for(int offset = 0; offset < 83; ++offset) {
                        packet.buffer[start + offset] = (byte)this.requestBuf[offset];
                     }

                     packet.length += 83;
                     ++inPacket;
                     // Stamping both ids marks the tile as pending; `clearRequestId` resets
                     // `tileX`/`tileY`, and `parseMap` resets `tileY` on answer.
                     page.tileX = packet.kind;
                     page.tileY = this.pageSeq;
                  }
               }

               // Queues the last, partly filled packet; when no record was added the obtained
               // packet is not queued.
               if (inPacket > 0) {
                  this.writeZeroPaddedBytes(packet.buffer, MapMIDlet.instance.gpsManager.headerLength + 7, String.valueOf(inPacket), 3);
                  int start = MapMIDlet.instance.gpsManager.headerLength + 11 + inPacket * 83;

                  for(int offset = 0; offset < 5; ++offset) {
                     packet.buffer[start + offset] = (byte)this.placeholderBuf[offset];
                  }

                  MapMIDlet.instance.gpsManager.addLast(packet);
               }

               MapMIDlet.instance.gpsManager.wakeUp();
               return true;
            }
         }
      }
   }

   /**
    * Converts pixels to map units, rounded to nearest: pixels × scale / 10000. Example: 1 pixel at
    * scale 50000 gives (50000+5000)/10000 = 5 units. Directions 1 to 4 move west, east, south and
    * north; any other value returns false without moving.
    */
   protected final boolean moveCenter(short direction, int pixels) {
      ZoomLevel square;
      if ((square = this.firstSquare) == null) {
         return false;
      } else {
         int stepX = (pixels * square.scale + 5000) / 10000;
         int stepY = (pixels * square.scale + 5000) / 10000;
         switch(direction) {
         case 1:
            this.center.easting -= stepX;
            break;
         case 2:
            this.center.easting += stepX;
            break;
         case 3:
            this.center.northing -= stepY;
            break;
         case 4:
            this.center.northing += stepY;
            break;
         default:
            return false;
         }

         return true;
      }
   }

   /**
    * Switching squares drops all pages and queued requests; the scale of type 0 is remembered in
    * savedScale so returning to type 0 restores it.
    */
   final boolean selectSquare(int mapScale, int type) {
      ZoomLevel square;
      if ((square = this.firstSquare) != null) {
         if (square.mapScale == mapScale && square.type == type) {
            return true;
         }

         // The old active square's pages are reset and all queued requests dropped before the
         // switch.
         this.clearPages();
         MapMIDlet.instance.gpsManager.clear();
         if (type == 0 && square.type != 0) {
            mapScale = savedScale;
         } else if (square.type == 0) {
            savedScale = square.mapScale;
         }
      }

      // Reuses a cached square for this scale and type or creates one, making it the active head.
      if (this.findSquare(mapScale, type, true, true) == null) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Right-aligns the value in `width` characters with leading '0's and returns the offset past
    * the field plus one separator character, which is left untouched. Example: "42" at width 5
    * writes "00042" and returns offset+6. The value is expected to fit in `width`.
    */
   private int writeZeroPadded(char[] target, int offset, String value, int width) {
      int length = value.length();
      int padding = width - length;

      int index;
      for(index = 0; index < padding; ++index) {
         target[offset + index] = '0';
      }

      for(index = 0; index < length; ++index) {
         target[offset + index + padding] = value.charAt(index);
      }

      return offset + width + 1;
   }

   /**
    * Byte-array counterpart of `writeZeroPadded`, writing ASCII '0' (48) as padding.
    */
   private int writeZeroPaddedBytes(byte[] target, int offset, String value, int width) {
      int length = value.length();
      int padding = width - length;

      int index;
      for(index = 0; index < padding; ++index) {
         target[offset + index] = 48;
      }

      for(index = 0; index < length; ++index) {
         target[offset + index + padding] = (byte)value.charAt(index);
      }

      return offset + width + 1;
   }

   /**
    * Fills one request record for a tile. The fields are: a new page id (chars 0–4); after a
    * 20-char gap, the tile centre's easting (26–32) and northing (34–43); the flags; a 0/1 marker
    * that is 0 when the point is flagged; the view width and height; the scale; and the type.
    * Example: corner easting 2000 with tileWidth 1000 writes "0002500".
    */
   private void fillRequest(ZoomLevel square, Tile page) {
      ++this.pageSeq;
      if (this.pageSeq >= 32000) {
         this.pageSeq = 1;
      }

      String value = String.valueOf(this.pageSeq);
      int position = this.writeZeroPadded(this.requestBuf, 0, value, 5);
      page.tileY = this.pageSeq;
      value = String.valueOf(page.icon.easting + square.tileWidth / 2);
      position = this.writeZeroPadded(this.requestBuf, position + 20, value, 7);
      value = String.valueOf(page.icon.northing - square.tileHeight / 2);
      position = this.writeZeroPadded(this.requestBuf, position, value, 10);
      value = String.valueOf(page.icon.getFlags());
      position = this.writeZeroPadded(this.requestBuf, position, value, 2);
      if (page.icon.isFlagged()) {
         position = this.writeZeroPadded(this.requestBuf, position, "0", 1);
      } else {
         position = this.writeZeroPadded(this.requestBuf, position, "1", 1);
      }

      value = String.valueOf(square.viewWidth);
      position = this.writeZeroPadded(this.requestBuf, position, value, 3);
      value = String.valueOf(square.viewHeight);
      position = this.writeZeroPadded(this.requestBuf, position, value, 3);
      value = String.valueOf(square.mapScale);
      position = this.writeZeroPadded(this.requestBuf, position, value, 7);
      value = String.valueOf(square.type);
      this.writeZeroPadded(this.requestBuf, position, value, 1);
   }

   /**
    * A non-zero packet status shows an error message and returns true without parsing. Otherwise
    * the response is parsed under the shared lock and `parseResponse`'s failure flag is returned;
    * the screen is repainted in both cases.
    */
   public final boolean handleCommOK(RequestBuffer packet, int length, byte[] data) {
      if (packet.status != 0) {
         MapMIDlet.instance.showMessage(Strings.text[129], 30, Strings.text[97], 17, Strings.text[89], 1, false);
         if (MapMIDlet.instance.currentScreen != null) {
            ((Canvas)MapMIDlet.instance.currentScreen).repaint();
         }

         return true;
      } else {
         boolean result;
         synchronized(MapMIDlet.stateLock) {
            result = this.parseResponse(packet, length, data);
         }

         if (MapMIDlet.instance.currentScreen != null) {
            ((Canvas)MapMIDlet.instance.currentScreen).repaint();
         }

         return result;
      }
   }

   /**
    * Turns map display on or off through command 32, keeping the current route setting.
    */
   public final void setShowPages(boolean show) {
      int value = 0;
      if (show) {
         value = 1;
      }

      this.insertRequest((byte)32, (short)value, 0, null, this.routeEnabled);
   }

   /**
    * Applies one command under the shared lock. 1, 2, 64 and 127 switch to the square of types 0,
    * 2, 1 and 3; 4 recentres; 8 moves by one pixel; 32 shows or hides the map. An unknown command
    * or a failed step returns early. When the map is enabled, the visible tiles are then
    * recomputed and their requests sent.
    */
   public final void insertRequest(byte command, short value, int mapScale, MapPoint point, boolean route) {
      this.routeEnabled = route;
      (new StringBuffer()).append("MapsHandler.insertRequest-bRoute: ").append(this.routeEnabled).toString();
      boolean ok = true;
      synchronized(MapMIDlet.stateLock) {
         switch(command) {
         case 1:
            ok = this.selectSquare(mapScale, 0);
            break;
         case 2:
            ok = this.selectSquare(mapScale, 2);
            break;
         case 4:
            this.center.copyFrom(point);
            break;
         case 8:
            if (ok = this.moveCenter(value, 1)) {
               System.currentTimeMillis();
            }
            break;
         case 32:
            this.mapEnabled = false;
            if (value == 1) {
               this.mapEnabled = true;
            }
            break;
         case 64:
            ok = this.selectSquare(mapScale, 1);
            break;
         case 127:
            ok = this.selectSquare(mapScale, 3);
            break;
         default:
            return;
         }

         if (!ok) {
            return;
         }

         if (this.mapEnabled) {
            this.updateVisible();
            this.sendPages();
            if (MapMIDlet.instance.currentScreen != null) {
               BaseScreen.debugFlag = true;
            }
         }

      }
   }

   /**
    * Reads the error and detail codes that `readHeader` left in the data model. For error 101 with
    * detail 2 or 5, or error 111 with detail 1 to 5, the tile whose page id matches shows a
    * type-specific text. Other codes show a progress message. Non-numeric codes throw and reach
    * `parseResponse`'s handler.
    */
   private void showPageMessage(ZoomLevel square, int pageId) {
      int detailCode = Integer.parseInt(this.dataModel.getField(2));
      int errorCode = Integer.parseInt(this.dataModel.getField(1));
      if (errorCode == 101 && (detailCode == 2 || detailCode == 5) || errorCode == 111 && detailCode >= 1 && detailCode <= 5) {
         for(Tile tile = square.firstTile; tile != null; tile = tile.next) {
            if (tile.tileY == pageId) {
               if (square.type == 2) {
                  tile.wrapText(Strings.text[152]);
               } else if (square.type == 1) {
                  tile.wrapText(Strings.text[233]);
               } else if (square.type == 0) {
                  tile.wrapText(Strings.text[151]);
               }

               return;
            }
         }
      } else {
         MapMIDlet.showProgress((new StringBuffer()).append(Strings.text[129]).append(".\n").append(Strings.text[231]).toString(), 4000);
      }

   }

   /**
    * Parses one tile record and returns the position of its last byte. A status of "0" reports an
    * error and returns one less, because `parseResponse` steps past a separator after each record.
    * Otherwise the record supplies an optional label point, the scale, the type, a decimal scale
    * and an image length, and that many image bytes follow. The bytes are skipped when their
    * square is gone or the tile no longer waits for that page id.
    */
   protected final int parseMap(RequestBuffer packet, int offset, int length, byte[] data) {
      int position = this.dataModel.readFields(1, this.tokens, offset, data);
      int pageId = Integer.parseInt(this.tokens[0]);
      position = this.dataModel.readFields(1, this.tokens, position, data);
      if (this.tokens[0].equals("0")) {
         ZoomLevel square = this.findSquare(packet.retries, packet.offset, false, false);
         position = this.dataModel.readHeader(position, data);
         (new StringBuffer()).append("Error in parseMap arrived from response:").append(this.dataModel.getField(0)).toString();
         this.showPageMessage(square, pageId);
         return position - 1;
      } else {
         position = this.dataModel.skipFields(8, position, data);
         boolean hasLabel = false;
         position = this.dataModel.readFields(1, this.tokens, position, data);
         if (this.tokens[0].equals("1")) {
            hasLabel = true;
            position = this.dataModel.readFields(8, this.tokens, position, data);
            this.dataModel.parseInto(this.tokens, this.labelPoint);
         }

         position = this.dataModel.skipFields(2, position, data);
         position = this.dataModel.readFields(3, this.tokens, position, data);
         int mapScale = Integer.parseInt(this.tokens[0]);
         int type = Integer.parseInt(this.tokens[1]);
         position = this.dataModel.readFields(2, this.tokens, position, data);
         String scaleText = this.tokens[1];
         int scale = -1;
         // Example: "12.5" becomes "125" padded to "125000", that is the decimal scale × 10000.
         if (type != 0) {
            // Turn the decimal scale into an integer with four fraction digits
            int dot = scaleText.indexOf(".");
            String fraction = scaleText.substring(dot + 1);
            String digits = (new StringBuffer()).append(scaleText.substring(0, dot)).append(fraction).toString();

            for(int count = fraction.length(); count < 4; ++count) {
               digits = (new StringBuffer()).append(digits).append("0").toString();
            }

            if ((scale = Integer.parseInt(digits)) != this.lastScale) {
               this.lastScale = scale;
               MapMIDlet.saveMapSetting(type, digits);
            }
         }

         position = this.dataModel.skipFields(4, position, data);
         position = this.dataModel.readFields(1, this.tokens, position, data);
         int imageLength = Integer.parseInt(this.tokens[0]);
         ZoomLevel square;
         if ((square = this.findSquare(mapScale, type, false, false)) == null) {
            return position + imageLength;
         } else if (type != 0 && square.scale != scale) {
            square.setScale(scale);
            square.computeLayout(BaseScreen.screenWidth, BaseScreen.screenHeight);
            this.clearRequestId(square, packet.kind);
            this.processPending();
            this.updateVisible();
            this.sendPages();
            return position + imageLength;
         } else {
            boolean found = false;

            Tile page;
            for(page = square.firstTile; page != null; page = page.next) {
               if (page.tileY == pageId) {
                  found = true;
                  page.tileY = -1;
                  break;
               }
            }

            if (!found) {
               return position + imageLength;
            } else {
               // The label arrives as a tile centre; it is shifted by half a tile to the top-left
               // corner to match the tile's `icon`.
               if (hasLabel) {
                  this.labelPoint.easting -= square.tileWidth / 2;
                  this.labelPoint.northing += square.tileHeight / 2;
                  if (page.thumb == null) {
                     page.thumb = new MapPoint(this.labelPoint);
                  } else {
                     page.thumb.copyFrom(this.labelPoint);
                  }
               }

               page.imageData = new byte[imageLength];
               System.arraycopy(data, position, page.imageData, 0, imageLength);
               return position + imageLength;
            }
         }
      }
   }

   /**
    * Finds the response tag, skips it plus one separator, reads the record count and parses each
    * record, stepping over the separator after each one. Without the tag, the packet goes to
    * `parseError` and back to the pool. Any exception un-marks the packet's tiles so they are
    * requested again, returns the packet and sets the failure flag.
    */
   private boolean parseResponse(RequestBuffer packet, int length, byte[] data) {
      boolean failed = false;

      try {
         String tag = "$$RSMA";
         int position;
         if ((position = this.dataModel.indexOfBytes(tag, data, 0, length)) > 0) {
            position += 7;
            String[] count = new String[1];
            position = this.dataModel.readFields(1, count, position, data);
            int pages = Integer.parseInt(count[0]);

            for(int page = 0; page < pages; ++page) {
               position = this.parseMap(packet, position, length, data);
               ++position;
            }
         } else {
            failed = !this.parseError(packet, length, data, 0, tag);
            this.releasePacket(packet);
            if (MapMIDlet.instance.currentScreen != null) {
               ((Canvas)MapMIDlet.instance.currentScreen).repaint();
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
         ZoomLevel square;
         if ((square = this.findSquare(packet.retries, packet.offset, false, false)) != null) {
            this.clearRequestId(square, packet.kind);
         }

         this.releasePacket(packet);
         failed = true;
      }

      return failed;
   }

   /**
    * Looks for the error tag and reads the header nine bytes after its start. Code 116 sets
    * `maxValue` to 999, which stops `sendPages`, and triggers a reset on the map view. Error 116
    * with detail 11 or 12 shows a specific message. Any other error shows a progress text and
    * counts as unhandled, while a missing tag counts as handled.
    */
   private boolean parseError(RequestBuffer packet, int length, byte[] data, int offset, String tag) {
      boolean handled = true;
      int position;
      if ((position = this.dataModel.indexOfBytes("$$RSMR", data, 0, length)) >= 0) {
         position += 9;
         this.dataModel.readHeader(position, data);
         if (this.dataModel.isCode116()) {
            MapMIDlet.instance.maxValue = 999;
            MapMIDlet.instance.mapView.resetPending = true;
            MapMIDlet.instance.gpsManager.buildRequest(-1);
            MapMIDlet.instance.mapView.sendSimpleCommand(MapMIDlet.instance.screenMode, 11, "");
         } else {
            handled = false;
            if (this.dataModel.fields[1].equals("116") && (this.dataModel.fields[2].equals("11") || this.dataModel.fields[2].equals("12"))) {
               String message = Strings.text[195];
               handled = true;
               MapMIDlet.instance.showMessage(message, 12, Strings.text[97], 0, Strings.text[190], 1, false);
            } else {
               MapMIDlet.showProgress((new StringBuffer()).append(Strings.text[129]).append(".\nif the problem persists, please retry later").toString(), 4000);
            }
         }
      }

      return handled;
   }

   /**
    * Paints under the same lock as `insertRequest` and `handleCommOK`, so the tile lists cannot
    * change during a paint.
    */
   final boolean paintMap(Graphics graphics) {
      synchronized(MapMIDlet.stateLock) {
         this.paint(graphics);
      }

      return true;
   }

   /**
    * Level 1 drops raw image bytes past the first 16 tiles; any other level frees one decoded
    * image.
    */
   public final void onLowMemory(int level) {
      if (level == 1) {
         this.unloadImages(false);
      } else {
         this.releaseImage();
      }
   }
}
