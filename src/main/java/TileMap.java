/*
 * Loads one map from a packed resource, draws it into a wrapping tile buffer that scrolls one tile
 * row or column at a time, and answers terrain, reach and path queries on its 22-pixel cells. The
 * constructor finds the map record, lets readMapData fill the tile table, cell grid, optional
 * extra index bits and the global MapEvent and TriggerZone arrays, then reloads the shared tile
 * images only when one is missing or has another version. setViewSize must run before any drawing,
 * because its static buffer sizes drive computeView, which redraws the whole buffer, and
 * updateScroll, which then redraws only the newly exposed strip. The reachable array is filled by
 * computeReachable and markBlocked, read by isRevealed and drawArea, and with reachOnly set it
 * limits findPath.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Drawing target for drawArea, taken from GameCanvas.graphics only in computeView, so
     * computeView must run before updateScroll draws any strips.
     */
    private static Graphics gfx;
    /**
     * Buffer size in pixels: the view rounded up to whole tiles plus one spare tile. drawArea
     * wraps its drawing positions at these limits.
     */
    private static int paddedWidth;
    private static int paddedHeight;
    private static byte tilesAcross;
    private static byte tilesDown;
    /**
     * Map column and row of the first tile in the buffer window; updateScroll moves them by one
     * tile at a time.
     */
    private static short tileOffsetX;
    private static short tileOffsetY;
    /**
     * Buffer pixel where the tileOffsetX/tileOffsetY tile is drawn, kept inside the padded size by
     * wrapping, so the buffer is reused like a ring.
     */
    private static int pixelOffsetX;
    private static int pixelOffsetY;
    /**
     * Centre point in map pixels: the position given to setFocus plus half a tile.
     */
    private int focusX;
    private int focusY;
    private static int halfViewWidth;
    private static int halfViewHeight;

    private static int viewWidth;
    private static int viewHeight;

    /**
     * Top-left of the view in map pixels, set by updateScroll.
     */
    public int scrollX;
    public int scrollY;

    private short mapCols;
    private short mapRows;
    private short mapPixelWidth;
    private short mapPixelHeight;

    /**
     * Static and indexed by image number, so images loaded for one map stay available to the next
     * map that uses them.
     */
    private static Image[] tileImages;

    /**
     * One packed code per tile kind, indexed by the cell's tile index; the bit layout is given in
     * drawArea.
     */
    private int[] tileCodes;

    /**
     * Image numbers this map uses; the image field of a tile code indexes this list. imageVersions
     * runs parallel to it and is compared with loadedVersions.
     */
    private byte[] imageIndexes;

    private byte[] imageVersions;

    /**
     * Terrain attribute per tile kind, returned by attributeAtIndex.
     */
    private byte[] tileTypes;
    private static byte[] loadedVersions;
    /**
     * Low two bits of the map header flags. When nonzero, extraLayerBits adds high bits to each
     * cell's 8-bit tile index.
     */
    private byte extraLayerMode;
    /**
     * Low 8 bits of each cell's tile index, row-major with mapCols cells per row.
     */
    private byte[] cellTileIndexes;
    private byte[] extraLayerBits;
    /**
     * Log2 of the number of cells sharing one extraLayerBits byte; bitMask selects each cell's
     * bits after shifting.
     */
    private byte bitShift;
    private byte bitMask;

    /**
     * Per-cell flags set by computeReachable, isReachableTile and markBlocked; drawArea overlays
     * them when GameEngine.rangeShown is on.
     */
    public boolean[] reachable;

    /**
     * Result of findPath: Shorts holding x | y << 8, ordered from the goal back toward the start,
     * with the start cell left out.
     */
    public Vector pathNodes = new Vector();
    /**
     * Open and closed search entries as Long values in the layout described at addClosed.
     */
    private Vector openList = new Vector();
    private Vector closedList = new Vector();

    private int searchStartTime;
    private int searchEndTime;

    /**
     * True while a cell has an entry in openList; canStep refuses such cells so none is queued
     * twice.
     */
    private boolean[] queued;

    /**
     * One more than the index in closedList of a cell's latest entry, or 0 when the cell has none;
     * canStep subtracts 1 to read that entry.
     */
    private short[] pathOrder;
    private short nextPathOrder;

    /**
     * When true, findPath only enters cells already marked reachable and skips the occupancy
     * checks.
     */
    public static boolean reachOnly = true;

    // 9x9 diamond around the centre cell that computeReachable may visit
    private static final boolean[] passableMask = new boolean[] {
        false, false, false, false, false,
        false, false, false, false, false,
        false, false, true, true, true,
        false, false, false, false, false,
        true, true, true, true, true,
        false, false, false, true, true,
        true, true, true, true, true,
        false, false, true, true, true,
        true, true, true, true, false,
        false, true, true, true, true,
        true, true, true, false, false,
        false, true, true, true, true,
        true, false, false, false, false,
        false, true, true, true, false,
        false, false, false, false, false,
        false, false, false, false, false,
        false
    };

    /**
     * Flood-fill state for computeReachable, indexed [column][row] inside the 9x9 window.
     */
    private static byte[][] scratchGrid = new byte[9][9];

    /**
     * Switches scroll clamping and computeView from the whole map to the limits given by
     * setRegionBounds.
     */
    public boolean useBounds = false;

    /**
     * Region limits snapped to whole tiles, in pixels; right and bottom are exclusive.
     */
    private short boundsLeft;
    private short boundsTop;
    private short boundsRight;
    private short boundsBottom;

    /**
     * Region limits in tiles. canStep and isReachableTile always test against these, whatever
     * useBounds says, so all cells are refused until setRegionBounds has run.
     */
    private short regionLeft;
    private short regionTop;
    private short regionRight;
    private short regionBottom;

    /**
     * Example: a 240-pixel view gives 240 / 22 = 10 with remainder 20, so (10 + 1 + 1) * 22 = 264
     * pixels and 12 tiles across; an exact 176 gives (8 + 1) * 22 = 198 and 9 tiles.
     */
    public static void setViewSize(int viewW, int viewH)
    {
        viewWidth = viewW;
        viewHeight = viewH;
        int paddedW = ((viewW / 22) + 1 + ((viewW % 22 == 0) && 0 == 0 ? 0 : 1)) * 22;
        int paddedH = ((viewH / 22) + 1 + ((viewH % 22 == 0) && 0 == 0 ? 0 : 1)) * 22;
        paddedWidth = paddedW;
        paddedHeight = paddedH;
        tilesAcross = (byte)(paddedWidth / 22);
        tilesDown = (byte)(paddedHeight / 22);
        halfViewWidth = viewW >> 1;
        halfViewHeight = viewH >> 1;
    }

    /**
     * The resource starts with the image count, followed by map records, each prefixed by its
     * unsigned short length; index picks the record to load.
     */
    public TileMap(int index)
    {
        try
        {
            DataInputStream stream;
            byte imageCount = (stream = new DataInputStream(getClass().getResourceAsStream("/bd"))).readByte();
            // The shared arrays are sized once, by the first map loaded.
            if(tileImages == null)
            {
                tileImages = new Image[imageCount];
                loadedVersions = new byte[imageCount];
            }
            for(int i = 0; i < index; i++)
            {
                // Each skipped record is passed over using its own length prefix.
                stream.skipBytes(stream.readUnsignedShort());
            }
            // Skips the length prefix of the chosen record itself.
            stream.skipBytes(2);
            readMapData(stream);
            stream.close();

            // Releases images this map does not list, so only its own images stay held.
            for(int i = 0; i < tileImages.length; i++)
            {
                if(tileImages[i] != null)
                {
                    int keep = 1;
                    for(int j = 0; j < imageIndexes.length; j++)
                    {
                        if(imageIndexes[j] == i)
                        {
                            keep = 0;
                        }
                    }
                    if(keep != 0)
                    {
                        tileImages[i] = null;
                    }
                }
            }

            // One missing or differently versioned image is enough to trigger a pass over the
            // image resource, which then reads every image the map lists.
            int reload = 0;
            for(int k = 0; k < imageIndexes.length; k++)
            {
                byte imageIndex = imageIndexes[k];
                if(tileImages[imageIndex] == null || loadedVersions[imageIndex] != imageVersions[k])
                {
                    reload = 1;
                    break;
                }
            }

            if(reload != 0)
            {
                // Images are stored in number order and imageNo only grows, so imageIndexes must
                // be ascending. Example: {1, 3} skips image 0, reads 1, skips 2, reads 3 and
                // stops.
                DataInputStream imageStream = new DataInputStream(getClass().getResourceAsStream("/bi"));
                int slot = 0;
                int imageNo = 0;
                do
                {
                    byte imageIndex;
                    if((imageIndex = imageIndexes[slot]) != imageNo)
                    {
                        GameCanvas.skipImages(imageStream, 1);
                    }
                    else
                    {
                        tileImages[imageIndex] = GameCanvas.readImage(imageStream, imageVersions[slot], true);
                        slot++;
                    }
                    imageNo++;
                }
                while(slot < imageIndexes.length);
                imageStream.close();
            }
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Reads, in order: flags, image list and versions, tile codes and types, map size, cell
     * indexes, optional extra bits, events, trigger zones and, when flag bit 4 is set, stage data.
     */
    private void readMapData(DataInputStream stream)
    {
        try
        {
            byte flags = stream.readByte();
            extraLayerMode = (byte)(flags & 3);
            if(extraLayerMode == 1)
            {
                // Mode 1 packs eight cells per byte with one bit each; mode 3 packs four cells per
                // byte.
                bitShift = 3;
                bitMask = 1;
            }
            else if(extraLayerMode == 3)
            {
                bitShift = 2;
                bitMask = 2;
            }
            int hasExtraLayer = (flags & 16) != 0 ? 1 : 0;

            byte imageCount = stream.readByte();
            imageIndexes = new byte[imageCount];
            imageVersions = new byte[imageCount];

            stream.readFully(imageIndexes);
            stream.readFully(imageVersions);

            short tileCount = stream.readShort();
            tileCodes = new int[tileCount];
            for(int i = 0; i < tileCount; i++)
            {
                tileCodes[i] = stream.readInt();
            }

            tileTypes = new byte[tileCount];
            stream.readFully(tileTypes);

            mapCols = stream.readShort();
            mapRows = stream.readShort();

            int cellCount = mapCols * mapRows;
            cellTileIndexes = new byte[cellCount];
            
            stream.readFully(cellTileIndexes);

            reachable = new boolean[cellCount];

            if(extraLayerMode != 0)
            {
                int extraBytes;
                // Rounds up to whole bytes: 100 cells with bitShift 3 give 100 >> 3 = 12, and 12
                // << 3 = 96 < 100, so 13 bytes.
                if((extraBytes = cellCount >> bitShift) << bitShift < cellCount)
                {
                    extraBytes++;
                }
                extraLayerBits = new byte[extraBytes];
                stream.readFully(extraLayerBits);
            }

            mapPixelWidth = (short)(mapCols * 22);
            mapPixelHeight = (short)(mapRows * 22);

            DataInputStream eventStream = stream;
            try
            {
                int eventCount;
                // Each section has its own try, so a stream that ends early stops that section
                // while the following ones still attempt to read.
                MapEvent.events = new MapEvent[eventCount = eventStream.readUnsignedByte()];
                for(int i = 0; i < eventCount; i++)
                {
                    int hasData = 0;
                    short eventX;
                    // The top bit of x is cleared and otherwise ignored; the top bit of y says a
                    // length-prefixed data block follows. Example: raw y 0x8010 reads as a
                    // negative short, has the bit set, and leaves y 16 after the subtraction.
                    if(((eventX = eventStream.readShort()) & 32768) != 0)
                    {
                        eventX -= 32768;
                    }
                    short eventY;
                    if(((eventY = eventStream.readShort()) & 32768) != 0)
                    {
                        hasData = 1;
                        eventY -= 32768;
                    }
                    MapEvent event;
                    if(hasData != 0)
                    {
                        byte[] data = new byte[eventStream.readUnsignedByte()];
                        eventStream.readFully(data);
                        event = new MapEvent(eventX, eventY, (short)i, data);
                    }
                    else
                    {
                        event = new MapEvent(eventX, eventY, (short)i, null);
                    }
                    MapEvent.events[i] = event;
                }
            }
            catch(Exception ex)
            {
            }

            DataInputStream zoneStream = stream;
            try
            {
                int zoneCount;
                TriggerZone.zones = new TriggerZone[zoneCount = zoneStream.readUnsignedByte()];
                for(int i = 0; i < zoneCount; i++)
                {
                    // Coordinates are low bytes extended by flag bits: bits 0-2 become x bits 8-10
                    // and bit 4 shifted by 5 adds 512 to y. Example: flag 0x41 with x byte 10
                    // gives x 266 and a size byte follows.
                    short zx = (short)zoneStream.readUnsignedByte();
                    short zy = (short)zoneStream.readUnsignedByte();
                    byte zoneWidth = 1;
                    byte zoneHeight = 1;
                    int flagByte = zoneStream.readUnsignedByte();
                    short zoneX = (short)(zx + ((flagByte & 7) << 8));
                    short zoneY = (short)(zy + ((flagByte & 16) << 5));
                    boolean zoneFlagA = (flagByte & 32) != 0;
                    int hasSize = (flagByte & 64) != 0 ? 1 : 0;
                    boolean zoneFlagB = (flagByte & 128) != 0;
                    byte action = zoneStream.readByte();
                    if(hasSize != 0)
                    {
                        int sizeByte;
                        // Low nibble is the width and high nibble the height in cells; zones
                        // without a size byte stay 1 by 1.
                        zoneWidth = (byte)((sizeByte = zoneStream.readUnsignedByte()) & 15);
                        zoneHeight = (byte)((sizeByte & 240) >> 4);
                    }
                    TriggerZone.zones[i] = new TriggerZone(zoneX, zoneY, zoneWidth, zoneHeight, action, zoneFlagB, zoneFlagA);
                }
            }
            catch(Exception ex)
            {
            }

            if(hasExtraLayer != 0)
            {
                // Stage data consumes whatever remains of the record, so it has to be read last.
                GameEngine.instance.loadStage(stream);
            }
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Draws a block of cells into the buffer starting at pixelOffsetX/pixelOffsetY, wrapping each
     * position at the padded size, so callers set those offsets before calling.
     */
    private void drawArea(int startX, int startY, int cols, int rows)
    {
        int screenX = pixelOffsetX;
        int screenY = pixelOffsetY;
        int rowStartX = screenX;
        for(int row = startY; row < startY + rows; row++)
        {
            for(int col = startX; col < startX + cols; col++)
            {
                int cellIndex = row * mapCols + col;
                int tileIdx = cellTileIndexes[cellIndex] & 255;
                if(extraLayerMode != 0)
                {
                    // Example: bitShift 3 and cell 19 give byte 2 and shift 3; with bitMask 1, bit
                    // 3 of that byte becomes bit 8 of the index, adding 256.
                    int extraIdx = cellIndex >> bitShift;
                    int shift = cellIndex - (extraIdx << bitShift);
                    tileIdx += (extraLayerBits[extraIdx] & 255 & (bitMask << shift)) >> shift << 8;
                }
                // packed: bits 0-7 tile, 8-11 image, 12-13 transform, 14-15 second transform,
                // 16-23 second tile, 24-27 second image, 28-31 clip mode
                int packed = tileCodes[tileIdx];
                // Each image is a horizontal strip of 22-pixel tiles, so a tile sits at x = tile *
                // 22. The 2-bit transform goes straight to drawRegion, and anchor 20 is TOP |
                // LEFT.
                int tileSlot = packed & 255;
                byte imageSlotA = imageIndexes[(packed & 3840) >> 8];
                int layerTwo = (packed >> 16) & 255;
                gfx.drawRegion(tileImages[imageSlotA], tileSlot * 22, 0, 22, 22, (packed & 12288) >> 12, screenX, screenY, 20);
                // A second layer of 0 means no overlay, so tile 0 of an image cannot be used as
                // the second layer.
                if(layerTwo > 0)
                {
                    byte imageSlotB = imageIndexes[(packed & 251658240) >> 24];
                    int clipMode;
                    // Each clip mode limits the second layer to a half or a quarter of the
                    // 22-pixel cell.
                    switch(clipMode = (packed & -268435456) >> 28)
                    {
                    case 1:
                        gfx.setClip(screenX + 11, screenY, 11, 22);
                        break;

                    case 2:
                        gfx.setClip(screenX, screenY, 11, 22);
                        break;

                    case 3:
                        gfx.setClip(screenX, screenY + 11, 22, 11);
                        break;

                    case 4:
                        gfx.setClip(screenX, screenY, 22, 11);
                        break;

                    case 5:
                        gfx.setClip(screenX + 11, screenY, 11, 11);
                        break;

                    case 6:
                        gfx.setClip(screenX + 11, screenY + 11, 11, 11);
                        break;

                    case 7:
                        gfx.setClip(screenX, screenY + 11, 11, 11);
                        break;

                    case 8:
                        gfx.setClip(screenX, screenY, 11, 11);
                        break;
                    }
                    gfx.drawRegion(tileImages[imageSlotB], layerTwo * 22, 0, 22, 22, (packed & 49152) >> 14, screenX, screenY, 20);
                    // The clip is reset to the full buffer, which is the clip every later tile
                    // expects.
                    if(clipMode > 0)
                    {
                        gfx.setClip(0, 0, paddedWidth, paddedHeight);
                    }
                }
                if(GameEngine.rangeShown && reachable[cellIndex])
                {
                    // only the part on the view: MicroEmulator's drawRGB does not clip
                    int left = Math.max(0, -screenX);
                    int top = Math.max(0, -screenY);
                    // Example: screenX -5 gives left 5 and width min(22, viewWidth + 5) - 5 = 17,
                    // and the source offset starts at column 5 of the 22-wide colour block.
                    int width = Math.min(22, viewWidth - screenX) - left;
                    int height = Math.min(22, viewHeight - screenY) - top;
                    if(width > 0 && height > 0)
                    {
                        gfx.drawRGB(GameEngine.colorTable, top * 22 + left, 22, screenX + left, screenY + top, width, height, true);
                    }
                }
                if((screenX += 22) >= paddedWidth)
                {
                    screenX = 0;
                }
            }
            if((screenY += 22) >= paddedHeight)
            {
                screenY = 0;
            }
            // Each row restarts at the first column's pixel, while screenY keeps wrapping
            // separately.
            screenX = rowStartX;
        }
    }

    /**
     * The half-tile offset makes the focus the centre of the given tile-sized position; with
     * bounds on, the current scroll is clamped too.
     */
    public final void setFocus(int x, int y)
    {
        focusX = x + 11;
        focusY = y + 11;
        if(useBounds)
        {
            clampToBounds();
        }
    }

    /**
     * Centres the view on the focus, clamps it, then redraws one newly exposed strip when the
     * scroll crosses a tile border. Example: tileOffsetX 3 and scrollX 90 give 90 / 22 = 4, so dx
     * is -1 and a column is added on the right.
     */
    public final void updateScroll()
    {
        scrollX = focusX - halfViewWidth;
        scrollY = focusY - halfViewHeight;
        if(!useBounds)
        {
            if(scrollX < 0)
            {
                scrollX = 0;
            }
            if(scrollY < 0)
            {
                scrollY = 0;
            }
            if(scrollX + viewWidth > mapPixelWidth)
            {
                scrollX = mapPixelWidth - viewWidth;
            }
            if(scrollY + viewHeight > mapPixelHeight)
            {
                scrollY = mapPixelHeight - viewHeight;
            }
        }
        else
        {
            clampToBounds();
        }
        int dx = tileOffsetX - scrollX / 22;
        int dy = tileOffsetY - scrollY / 22;
        // Only a one-tile difference per axis leads to a redraw here; a larger jump leaves the
        // buffer as it was until computeView runs.
        if(dx != 0 || dy != 0)
        {
            int yDir = dy;
            int xDir = dx;
            TileMap self = this;
            if(xDir == -1 && tileOffsetX + tilesAcross < self.mapCols)
            {
                tileOffsetX++;
                // The new right column is drawn at the old pixelOffsetX, reusing the slot of the
                // column that just left on the left, and only then does the offset advance.
                self.drawArea(tileOffsetX + tilesAcross - 1, tileOffsetY, 1, tilesDown);
                if((pixelOffsetX += 22) > paddedWidth - 22)
                {
                    pixelOffsetX = 0;
                }
            }
            else if(xDir == 1)
            {
                // Moving left, the offset steps back first so the new left column lands in the
                // slot of the column that just left on the right.
                tileOffsetX--;
                if((pixelOffsetX -= 22) < 0)
                {
                    pixelOffsetX += paddedWidth;
                }
                self.drawArea(tileOffsetX, tileOffsetY, 1, tilesDown);
            }
            // The vertical steps mirror the horizontal ones, drawing a full row of tilesAcross
            // cells.
            if(yDir == -1 && tileOffsetY + tilesDown < self.mapRows)
            {
                tileOffsetY++;
                self.drawArea(tileOffsetX, tileOffsetY + tilesDown - 1, tilesAcross, 1);
                if((pixelOffsetY += 22) > paddedHeight - 22)
                {
                    pixelOffsetY = 0;
                }
            }
            else if(yDir == 1)
            {
                tileOffsetY--;
                if((pixelOffsetY -= 22) < 0)
                {
                    pixelOffsetY += paddedHeight;
                }
                self.drawArea(tileOffsetX, tileOffsetY, tilesAcross, 1);
            }
        }
        if(GameEngine.debugMode)
        {
            int offsetPx;
            if((offsetPx = -scrollX + tileOffsetX * 22) > -18)
            {
                GameEngine.currentLevel = -4;
                return;
            }
            else
            {
                GameEngine.currentLevel = 4;
            }
        }
    }

    public final void render()
    {
        computeView();
    }

    /**
     * Rebuilds the whole buffer. Example: scrollX 50 gives tile 2 and a pixel offset of -(50 - 44)
     * = -6.
     */
    public final void computeView()
    {
        gfx = GameCanvas.graphics;
        int tileX = scrollX / 22;
        int offX = -(scrollX - tileX * 22);
        int tileY = scrollY / 22;
        int offY = -(scrollY - tileY * 22);
        tileOffsetX = (short)((focusX - halfViewWidth) / 22);
        tileOffsetY = (short)((focusY - halfViewHeight) / 22);
        if(!useBounds)
        {
            if(tileOffsetX < 0)
            {
                tileOffsetX = 0;
            }
            if(tileOffsetY < 0)
            {
                tileOffsetY = 0;
            }
            // When the window would run past the last column it starts one tile earlier, so the
            // drawing moves 22 pixels left to keep the view in place.
            if(tileOffsetX + tilesAcross > mapCols)
            {
                tileOffsetX = (short)(mapCols - tilesAcross);
                offX -= 22;
            }
            if(tileOffsetY + tilesDown > mapRows)
            {
                tileOffsetY = (short)(mapRows - tilesDown);
                offY -= 22;
            }
        }
        else
        {
            // With bounds on, the window is held inside the region in tiles instead of the whole
            // map.
            if(tileOffsetX < regionLeft)
            {
                tileOffsetX = regionLeft;
            }
            if(tileOffsetY < regionTop)
            {
                tileOffsetY = regionTop;
            }
            if(tileOffsetX + tilesAcross > regionRight)
            {
                tileOffsetX = (short)(regionRight - tilesAcross);
                offX -= 22;
            }
            if(tileOffsetY + tilesDown > regionBottom)
            {
                tileOffsetY = (short)(regionBottom - tilesDown);
                offY -= 22;
            }
        }
        pixelOffsetX = offX;
        pixelOffsetY = offY;
        drawArea(tileOffsetX, tileOffsetY, tilesAcross, tilesDown);
    }

    /**
     * tileImages is null until the first TileMap is built; after clearing, the next map reloads
     * all its images.
     */
    public static void clearImages()
    {
        for(int i = 0; i < tileImages.length; i++)
        {
            tileImages[i] = null;
        }
    }

    /**
     * x and y are cell coordinates and must lie inside the map; the index is row-major.
     */
    public final int attributeAt(int x, int y)
    {
        return attributeAtIndex(y * mapCols + x);
    }

    /**
     * Builds the tile index the same way drawArea does and returns that tile kind's terrain
     * attribute.
     */
    public final int attributeAtIndex(int index)
    {
        int tileIndex = cellTileIndexes[index] & 255;
        if(extraLayerMode != 0)
        {
            int extraIdx = index >> bitShift;
            int shift = index - (extraIdx << bitShift);
            tileIndex += (extraLayerBits[extraIdx] & 255 & (bitMask << shift)) >> shift << 8;
        }
        return tileTypes[tileIndex];
    }

    /**
     * Points outside the map, or on its last pixel column or row, return 1, an attribute that
     * canStep and isReachableTile never enter.
     */
    public final int regionAt(int px, int py)
    {
        if(px >= 0 && py >= 0 && px < mapPixelWidth - 1 && py < mapPixelHeight - 1)
        {
            return attributeAt(px / 22, py / 22);
        }
        else
        {
            return 1;
        }
    }

    /**
     * Best-first search over cells: each round takes the open entry with the lowest cost plus
     * Manhattan distance to the goal, closes it and queues its neighbours. Coordinates and costs
     * are read back as 8-bit fields. It returns false when the open list runs out before reaching
     * the goal.
     */
    public final boolean findPath(int startPx, int startPy, int goalPx, int goalPy)
    {
        int cellCount = mapCols * mapRows;
        searchStartTime = GameCanvas.now();
        nextPathOrder = 1;
        pathOrder = new short[cellCount];
        queued = new boolean[cellCount];
        openList.removeAllElements();
        closedList.removeAllElements();
        pathNodes.removeAllElements();
        int startTx = startPx / 22;
        int startTy = startPy / 22;
        int goalTx = goalPx / 22;
        int goalTy = goalPy / 22;
        // The start entry is its own parent with cost 0, which ends the walk back.
        addClosed(startTx, startTy, startTx, startTy, 0);
        expandNeighbours(startTx, startTy, 1);
        int done = 0;
        while(done == 0)
        {
            int bestDist = Integer.MAX_VALUE;
            int bestIdx = -1;
            int size = openList.size();
            // Scanning from the end with a strict comparison keeps the highest index among equal
            // scores, so ties go to the newest entry.
            while(--size >= 0)
            {
                Long entry;
                long entryValue;
                int nx = (int)((entryValue = (entry = (Long)openList.elementAt(size)).longValue()) & 255L);
                int ny = (int)((entryValue >> 8) & 255L);
                int cost = (int)((entryValue >> 32) & 255L);
                int dx = goalTx - nx;
                int dy = goalTy - ny;
                if(dx < 0)
                {
                    dx = -dx;
                }
                if(dy < 0)
                {
                    dy = -dy;
                }
                int dist;
                if((dist = cost + dx + dy) < bestDist)
                {
                    bestDist = dist;
                    bestIdx = size;
                }
            }

            if(bestIdx == -1)
            {
                pathNodes.removeAllElements();
                return false;
            }

            Long entry;
            long entryValue;
            int nx = (int)((entryValue = (entry = (Long)openList.elementAt(bestIdx)).longValue()) & 255L);
            int ny = (int)((entryValue >> 8) & 255L);
            int cost = (int)((entryValue >> 32) & 255L);
            int cellIdx = ny * mapCols + nx;
            if(nx == goalTx && ny == goalTy)
            {
                // The goal entry must reach the closed list so the walk back can find it.
                appendClosedEntry((Long)openList.elementAt(bestIdx));
                done = 1;
            }
            else
            {
                appendClosedEntry((Long)openList.elementAt(bestIdx));
                // The entry just appended is at index nextPathOrder - 1, which keeps pathOrder
                // pointing at it.
                pathOrder[cellIdx] = nextPathOrder++;
                openList.removeElementAt(bestIdx);
                // The cell leaves the open list, but its pathOrder now stops canStep from queueing
                // it again.
                queued[cellIdx] = false;
                expandNeighbours(nx, ny, cost + 1);
            }
        }
        int curX = goalTx;
        int curY = goalTy;
        do
        {
            long found = -1L;
            int size = closedList.size();
            // The search runs from the end, so the newest closed entry for a cell, possibly a
            // re-parented one added by canStep, decides the step.
            while(--size >= 0)
            {
                Long candidate;
                if((int)((found = (candidate = (Long)closedList.elementAt(size)).longValue()) & 255L) == curX
                    && (int)((found >> 8) & 255L) == curY)
                {
                    if(curX != startTx || curY != startTy)
                    {
                        pathNodes.addElement(new Short((short)(found & 65535L)));
                    }
                    break;
                }
            }

            if(found < 0L)
            {
                break;
            }

            // Follows the parent fields in bits 16-31 back toward the start.
            int px = (int)((found >> 16) & 255L);
            int py = (int)((found >> 24) & 255L);
            curX = px;
            curY = py;
        }
        while(curX != startTx || curY != startTy);

        searchEndTime = GameCanvas.now();
        return true;
    }

    // Entries pack x (bits 0-7), y (8-15), parent x (16-23), parent y (24-31) and cost (32+)
    private void addClosed(int x, int y, int fromX, int fromY, int order)
    {
        Long entry = new Long(x + (y << 8) + ((long)fromX << 16) + ((long)fromY << 24) + ((long)order << 32));
        closedList.addElement(entry);
        pathOrder[y * mapCols + x] = nextPathOrder++;
    }

    private void appendClosedEntry(Long entry)
    {
        closedList.addElement(entry);
    }

    private void addOpen(int x, int y, int fromX, int fromY, int order)
    {
        Long entry = new Long(x + (y << 8) + ((long)fromX << 16) + ((long)fromY << 24) + ((long)order << 32));
        openList.addElement(entry);
        queued[y * mapCols + x] = true;
    }

    /**
     * Offers the four side neighbours, each tested against the current cell's attribute.
     */
    private void expandNeighbours(int x, int y, int order)
    {
        int attr = attributeAt(x, y);
        if(canStep(x + 1, y, order, attr))
        {
            addOpen(x + 1, y, x, y, order);
        }
        if(canStep(x - 1, y, order, attr))
        {
            addOpen(x - 1, y, x, y, order);
        }
        if(canStep(x, y + 1, order, attr))
        {
            addOpen(x, y + 1, x, y, order);
        }
        if(canStep(x, y - 1, order, attr))
        {
            addOpen(x, y - 1, x, y, order);
        }
    }

    /**
     * A cell can be entered only inside the region, if not queued and, with reachOnly, already
     * reachable. Attribute 4 is always enterable; 0, 3 and 5 refuse entry from each other.
     * Example: 3 to 0 is refused, 4 to 0 allowed, and 1 or 2 are never entered.
     */
    private boolean canStep(int x, int y, int order, int fromAttr)
    {
        if(x >= regionLeft && x < regionRight && y >= regionTop && y < regionBottom)
        {
            int idx = y * mapCols + x;
            if(queued[idx])
            {
                return false;
            }
            if(reachOnly && !reachable[idx])
            {
                return false;
            }
            int attr;
            if((attr = attributeAtIndex(idx)) == 0 && fromAttr != 3 && fromAttr != 5
                || attr == 3 && fromAttr != 0 && fromAttr != 5
                || attr == 5 && fromAttr != 0 && fromAttr != 3
                || attr == 4)
            {
                if(!reachOnly)
                {
                    byte occupant;
                    // Occupancy values of 30 and up always block; 0 to 29 block while that unit is
                    // alive; negative values are free.
                    if((occupant = GameEngine.instance.occupancy[idx]) >= 30)
                    {
                        return false;
                    }
                    if(occupant >= 0 && occupant < 30 && GameEngine.instance.isUnitAlive(occupant))
                    {
                        return false;
                    }
                }
                int prev;
                // A closed neighbour is never re-queued. If its cost plus one beats the current
                // cell's cost, the newest closed entry, which is the current cell, is added again
                // with that neighbour as parent. Example: order 6 and neighbour cost 2 give 3 < 5.
                if((prev = pathOrder[idx] - 1) >= 0)
                {
                    Long entry;
                    long entryValue;
                    int nextCost;
                    if((nextCost = (int)(((entryValue = (entry = (Long)closedList.elementAt(prev)).longValue()) >> 32) & 255L) + 1) < order - 1)
                    {
                        Long last;
                        long lastValue;
                        addClosed((int)((lastValue = (last = (Long)closedList.elementAt(closedList.size() - 1)).longValue()) & 255L), (int)((lastValue >> 8) & 255L), x, y, nextCost);
                    }
                    return false;
                }
                else
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills reachable from the given pixel's cell across a 9x9 window whose top-left is 4 tiles up
     * and left of it, expanding only through passableMask cells. With strict, enterable cells
     * outside the mask are still marked reachable but not expanded.
     */
    public final void computeReachable(int pixelX, int pixelY, boolean strict)
    {
        int startX = pixelX / 22 - 4;
        int startY = pixelY / 22 - 4;
        // Every cell is cleared first, so only this window's result remains.
        int length = reachable.length;
        while(--length >= 0)
            reachable[length] = false;

        int row = 9;
        while(--row >= 0)
        {
            int col = 9;
            while(--col >= 0)
                scratchGrid[col][row] = 0;
        }

        scratchGrid[4][4] = 1;
        int centerIdx = (startY + 4) * mapCols + (startX + 4);
        // The centre cell counts as reachable without any terrain or occupancy test.
        reachable[centerIdx] = true;

        // Flood fill over the 9x9 grid: 0 unvisited, 1 pending, 2 done
        int changed;
        // Passes repeat until one adds no pending cell, since a cell found late in a pass is only
        // expanded in the next one.
        do
        {
            changed = 0;
            int gy = 9;
            while(--gy >= 0)
            {
                int gx = 9;
                while(--gx >= 0)
                {
                    byte state;
                    if((state = scratchGrid[gx][gy]) != 1 && state != 3)
                    {
                        continue;
                    }
                    int nx = 0;
                    int ny = 0;
                    scratchGrid[gx][gy] = 2;
                    int attr = attributeAt(startX + gx, startY + gy);
                    int dir = 4;
                    while(--dir >= 0)
                    {
                        switch(dir)
                        {
                            case 0:
                                nx = gx;
                                ny = gy - 1;
                                break;

                            case 1:
                                nx = gx;
                                ny = gy + 1;
                                break;

                            case 2:
                                nx = gx - 1;
                                ny = gy;
                                break;

                            case 3:
                                nx = gx + 1;
                                ny = gy;
                                break;
                        }
                        byte nstate;
                        if(nx >= 0 && nx < 9 && ny >= 0 && ny < 9 && (nstate = scratchGrid[nx][ny]) == 0)
                        {
                            int idx = ny * 9 + nx;
                            if(!strict)
                            {
                                // Without strict, the mask is tested first, so isReachableTile and
                                // its marking never run for cells outside it.
                                if(passableMask[idx] && isReachableTile(startX + nx, startY + ny, attr))
                                {
                                    scratchGrid[nx][ny] = 1;
                                    changed++;
                                }
                            }
                            else if(isReachableTile(startX + nx, startY + ny, attr))
                            {
                                if(passableMask[idx])
                                {
                                    scratchGrid[nx][ny] = 1;
                                    changed++;
                                }
                                else
                                {
                                    // Marking the cell done keeps later passes from testing it
                                    // again.
                                    scratchGrid[nx][ny] = 2;
                                }
                            }
                        }
                    }
                }
            }
        }
        while(changed != 0);
    }

    /**
     * Applies the same attribute rule as canStep and marks a passing cell reachable as a side
     * effect. The top three rows of the region are excluded.
     */
    private boolean isReachableTile(int x, int y, int fromAttr)
    {
        if(x >= regionLeft && x < regionRight && y >= regionTop + 3 && y < regionBottom)
        {
            int idx = y * mapCols + x;
            boolean seen;
            if(seen = reachable[idx])
            {
                return true;
            }
            else
            {
                int attr;
                if((attr = attributeAt(x, y)) == 0 && fromAttr != 3 && fromAttr != 5
                    || attr == 3 && fromAttr != 0 && fromAttr != 5
                    || attr == 5 && fromAttr != 0 && fromAttr != 3
                    || attr == 4)
                {
                    byte occupant;
                    if((occupant = GameEngine.instance.occupancy[idx]) < 0)
                    {
                        reachable[idx] = true;
                        return true;
                    }
                    else if(!(occupant < 0 || occupant >= 30 || GameEngine.instance.isUnitAlive(occupant)))
                    {
                        reachable[idx] = true;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The coordinates carry 10 extra low bits: x 23552 shifts to pixel 23, which is tile 1.
     */
    public final boolean isRevealed(int x, int y)
    {
        int tileX = (x >> 10) / 22;
        int tileY = (y >> 10) / 22;
        if(reachable[tileY * mapCols + tileX])
            return true;
        else
            return false;
    }

    public final int getMapCols()
    {
        return mapCols;
    }

    public final int getMapRows()
    {
        return mapRows;
    }

    /**
     * Pixel limits are cut down to whole tiles and stored both ways. Example: left 50 gives tile 2
     * and bounds 44.
     */
    public final void setRegionBounds(short left, short top, short right, short bottom)
    {
        regionLeft = (short)(left / 22);
        regionTop = (short)(top / 22);
        regionRight = (short)(right / 22);
        regionBottom = (short)(bottom / 22);
        boundsLeft = (short)(regionLeft * 22);
        boundsTop = (short)(regionTop * 22);
        boundsRight = (short)(regionRight * 22);
        boundsBottom = (short)(regionBottom * 22);
    }

    /**
     * Left and top are applied last, so they win when the region is narrower or shorter than the
     * view.
     */
    private void clampToBounds()
    {
        if(scrollX + viewWidth > boundsRight)
        {
            scrollX = boundsRight - viewWidth;
        }
        if(scrollY + viewHeight > boundsBottom)
        {
            scrollY = boundsBottom - viewHeight;
        }
        if(scrollX < boundsLeft)
        {
            scrollX = boundsLeft;
        }
        if(scrollY < boundsTop)
        {
            scrollY = boundsTop;
        }
    }

    /**
     * The last pixel column and row are treated as outside; without bounds, row 0 is too.
     */
    public final boolean isInside(int x, int y)
    {
        if(useBounds)
        {
            if(x < boundsLeft || y < boundsTop || x >= boundsRight - 1 || y >= boundsBottom - 1)
            {
                return false;
            }
        }
        else if(x < 0 || y < 1 || x >= mapPixelWidth - 1 || y >= mapPixelHeight - 1)
        {
            return false;
        }
        return true;
    }

    /**
     * Marks cells reachable, never clearing any, across the tile rectangle from one event's tile
     * to the other's, excluding the far edge. Only cells whose attribute is not 1 or 2 and that
     * pass the occupancy rule of isReachableTile are marked. Example: (44, 22) to (110, 66) covers
     * columns 2-4 and rows 1-2.
     */
    public final void markBlocked(MapEvent from, MapEvent to)
    {
        int x0 = from.x / 22;
        int y0 = from.y / 22;
        int x1 = to.x / 22;
        int y1 = to.y / 22;
        for(int y = y0; y < y1; y++)
        {
            for(int x = x0; x < x1; x++)
            {
                int attr;
                if((attr = attributeAt(x, y)) != 1 && attr != 2)
                {
                    int idx = y * mapCols + x;
                    byte occupant;
                    if((occupant = GameEngine.instance.occupancy[idx]) < 0)
                    {
                        reachable[idx] = true;
                    }
                    else if(!(occupant < 0 || occupant >= 30 || GameEngine.instance.isUnitAlive(occupant)))
                    {
                        reachable[idx] = true;
                    }
                }
            }
        }
    }
}
