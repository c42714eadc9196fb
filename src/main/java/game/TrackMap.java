/*
 * Holds a grid of square track tiles and answers position and collision queries on it. loadTrack
 * reads the grid and the ordered tile list tileIds; each tile byte packs a quarter-turn rotation
 * and a type, and tileKind maps the type to a shape whose geometry the constructor loads.
 * Collision tests move a segment into the hit tile's unrotated frame, intersect it with that
 * shape's wall edges, and map the hit back to world space. moveAlongTrack walks path segments from
 * tile to tile. Results come back through static fields (cursorX, cursorY, offsetX, offsetY,
 * RaceEngine.hitX/hitY), so each must be read right after the call that set it.
 */
package game;

public final class TrackMap {
  /**
   * World coordinates are centred on tiles: column c spans c*33100 - 16550 up to c*33100 + 16550,
   * so positions are shifted by POSITION_OFFSET before dividing.
   */
  private static final int TILE_SIZE    = 33100;
  private static final int POSITION_OFFSET = TILE_SIZE >> 1; // 16550
  private static final int SLOPE_COORD_MAX = 255;
  /**
   * Slope points scale by 255 and path segments by 256, so a raw 255 becomes 33100 for points but
   * 32970 for segments.
   */
  private static final int SLOPE_COORD_DIV = SLOPE_COORD_MAX + 1; // 256
  private static final byte ROTATION_BIT_SHIFT  = (byte) 6;     // right-shift to bits 1-0
  private static final byte TYPE_FIELD_MASK     = (byte) 0x3F; // bits 5-0: tile type index
  public ModelInstance[] sprites;
  /**
   * The low byte holds flag bits and the high byte a counter kept by addWallBit and clearWallBit;
   * there is one entry per tileIds entry.
   */
  public short[] wallFlags;
  /**
   * Grid indices in track order; the camera's tileSlot and drawNearby index into this list.
   */
  public short[] tileIds;
  public byte[] tileData;
  public byte[] extraData;
  /**
   * Static, so each loadTrack call replaces these points for every TrackMap.
   */
  public static int[] pointData;
  public byte[][] rawSlopes;
  private static final byte[][] defaultEntries = {
     {0, 30, 10, 10},{0, 20, 10, 10},{0, 0, 10, 10},{0, 10, 10, 10},{0, 40, 10, 10},{0, 50, 10, 10},{0, 60, 10, 10},{0, 70, 10, 10},{0, 80, 10, 10}
   };
  /**
   * Maps a tile type to a shape index: types 1 to 12 map to shapes 0 to 11, and type 0 keeps the
   * default 0.
   */
  public byte[] tileKind;
  public byte[] tiles;
  /**
   * Per shape, x,y pairs in tile units; slopeEdges and edgeSideA hold pairs of point numbers into
   * these arrays.
   */
  private int[][] slopePoints;
  private byte[][] slopeEdges;
  /**
   * Per shape, the path polylines that moveAlongTrack follows, as x,y pairs in tile units.
   */
  private int[][][] segments;
  /**
   * Two bytes per wall edge, aligned with slopeEdges, added to a hit point to push it off the
   * wall.
   */
  private byte[][] edgeNormals;
  private byte[][] edgeSideA;
  private byte[][] edgeSideB;
  public int width;
  public int height;
  public static int cursorX;
  public static int cursorY;
  public static int offsetX;
  public static int offsetY;
  /**
   * Set by setSegmentPosition to the rotation of the tile it last read.
   */
  public byte rotation = 0;

  /**
   * Turns a tile-local point into the tile's unrotated frame by rot quarter turns: with size
   * 33100, (0,0) and rot 1 give (0, 33099). Any other rot leaves the cursor unchanged.
   */
  private static void rotateCursor(int px, int py, int rot, int size) {
    switch (rot) {
    case 0:
      cursorX = px;
      cursorY = py;
      break;
    case 1:
      cursorX = py;
      cursorY = size - 1 - px;
      break;
    case 2:
      cursorX = size - 1 - px;
      cursorY = size - 1 - py;
      break;
    case 3:
      cursorX = size - 1 - py;
      cursorY = px;
      break;
    default:
      break;
    }
  }

  // Inverse of rotateCursor: maps tile-local coordinates back from the rotated frame
  private static void rotateCursorEdge(int px, int py, int rot, int size) {
    switch (rot) {
    case 0:
      cursorX = px;
      cursorY = py;
      break;
    case 1:
      cursorY = px;
      cursorX = size - 1 - py;
      break;
    case 2:
      cursorX = size - 1 - px;
      cursorY = size - 1 - py;
      break;
    case 3:
      cursorY = size - 1 - px;
      cursorX = py;
      break;
    default:
      break;
    }
  }
  
  public final int tileIndexAt(final int x, final int y) {
    // For example, x = 20000 gives (20000 + 16550) / 33100 = 1. There is no bounds check.
    final int column = (x + POSITION_OFFSET) / TILE_SIZE;
    final int row = (y + POSITION_OFFSET) / TILE_SIZE;
    return this.width * row + column;
  }
  
  public final void setCursorToTile(final int tileIndex) {
    // Gives the tile's lower corner, not its centre: index 5 with width 4 is column 1, row 1, so
    // both cursors become 33100 - 16550 = 16550.
    cursorX = tileIndex % this.width * TILE_SIZE - POSITION_OFFSET;
    cursorY = tileIndex / this.width * TILE_SIZE - POSITION_OFFSET;
  }
  
  public final int indexOfTileId(final int tileId) {
    // Linear search that returns the first match, or -1 when none is found.
    for (int i = 0; i < this.tileIds.length; ++i) {
      if (this.tileIds[i] == tileId) {
        return i;
      }
    }
    return -1;
  }
  
  public final int tileIdCount() {
    return this.tileIds.length;
  }
  
  private static byte rotationOf(final byte tile) {
    // The shift on a signed byte extends the sign, so & 3 keeps only the two rotation bits: 0xC5
    // gives rotation 3 and type 5.
    return (byte)(tile >> ROTATION_BIT_SHIFT & 3);
  }
  
  public static byte typeOf(final byte tile) {
    return (byte)(TYPE_FIELD_MASK & tile);
  }
  
  public TrackMap(final ModelInstance[] sprites) {
    this.sprites  = sprites;
    // Needs at least 13 sprites because entries 1 to 12 are written; drawTile indexes sprites
    // directly by tile type.
    this.tileKind = new byte[sprites.length];
    this.tileKind[1] =  0;
    this.tileKind[2] =  1;
    this.tileKind[3] =  2;
    this.tileKind[4] =  3;
    this.tileKind[5] =  4;
    this.tileKind[6] =  5;
    this.tileKind[7] =  6;
    this.tileKind[8] =  7;
    this.tileKind[9] =  8;
    this.tileKind[10]=  9;
    this.tileKind[11]= 10;
    this.tileKind[12]= 11;
    this.rawSlopes= new byte[1][];
    this.rawSlopes[0] = ResourceLoader.getInstance().loadBytes("slope.raw");
    this.loadSlopes();
  }
  
  public final void loadTrack(final byte[] data) {
    int pointIndex = 0;
    int pos = 0;
    // width and height are read as signed bytes, so each is at most 127.
    this.width = data[pos++];
    this.height = data[pos++];
    this.tiles = new byte[this.width * this.height];
    System.arraycopy(data, pos, this.tiles, 0, this.tiles.length);
    pos += this.tiles.length;
    // A short count comes first, then that many shorts for tileIds; wallFlags gets one entry per
    // id.
    this.tileIds = new short[RaceEngine.readShort(data, pos)];
    this.wallFlags = new short[this.tileIds.length];
    this.wallFlags[0] = 4359;
    pos += 2;
    for (int i = 0; i < this.tileIds.length; ++i) {
      this.tileIds[i] = RaceEngine.readShort(data, pos);
      pos += 2;
    }
    // The & 0xFF makes this count, and the extraData count, range from 0 to 255.
    this.tileData = new byte[data[pos++] & 0xFF];
    for (int j = 0; j < this.tileData.length; ++j) {
      this.tileData[j] = data[pos++];
    }
    this.extraData = new byte[data[pos++] & 0xFF];
    for (int k = 0; k < this.extraData.length; ++k) {
      this.extraData[k] = data[pos++];
    }
    int pointCount;
    // Two ints are read for each extraData byte, so 3 bytes give 6 ints.
    TrackMap.pointData = new int[pointCount = this.extraData.length * 2];
    while (pointIndex < pointCount) {
      TrackMap.pointData[pointIndex] = RaceEngine.readInt(data, pos);
      pos += 4;
      ++pointIndex;
    }
  }
  
  // Sets a bit in the low byte and increments the counter held in the high byte
  public final void addWallBit(final int bit, final int slot) {
    // The counter grows even when the bit was already set: 0x0104 becomes 0x0204 after adding bit
    // 2 a second time.
    this.wallFlags[slot] |= (short)(1 << bit);
    int count = this.wallFlags[slot] >> 8;
    ++count;
    this.wallFlags[slot] &= 0xFF;
    this.wallFlags[slot] |= (short)(count << 8);
  }
  
  // Clears a bit in the low byte and decrements the counter held in the high byte
  public final void clearWallBit(final int bit, final int slot) {
    // The counter drops even when the bit was already clear, so each call has to match an earlier
    // addWallBit.
    this.wallFlags[slot] &= (short)(~(1 << bit));
    int count = this.wallFlags[slot] >> 8;
    --count;
    this.wallFlags[slot] &= 0xFF;
    this.wallFlags[slot] |= (short)(count << 8);
  }
  
  private void loadSlopes() {
    // Twelve of the 22 slots are filled below, one for each tileKind value.
    this.slopePoints = new int[22][];
    this.slopeEdges = new byte[22][];
    this.edgeNormals = new byte[22][];
    this.segments = new int[22][][];
    this.edgeSideA = new byte[22][];
    this.edgeSideB = new byte[22][];
    this.loadSlope( 0, ResourceLoader.getInstance().loadBytes("boxes02.v")     );
    this.loadSlope( 1, ResourceLoader.getInstance().loadBytes("boxes03.v")     );
    this.loadSlope( 2, ResourceLoader.getInstance().loadBytes("curva180_01.v") );
    this.loadSlope( 3, ResourceLoader.getInstance().loadBytes("curva180_02.v") );
    this.loadSlope( 4, ResourceLoader.getInstance().loadBytes("curva180_03.v") );
    this.loadSlope( 5, ResourceLoader.getInstance().loadBytes("curvacerrada01.v")   );
    this.loadSlope( 6, ResourceLoader.getInstance().loadBytes("curvacerrada02.v")   );
    this.loadSlope( 7, ResourceLoader.getInstance().loadBytes("curvacerrada03.v")   );
    this.loadSlope( 8, ResourceLoader.getInstance().loadBytes("rectas.v")           );
    this.loadSlope( 9, ResourceLoader.getInstance().loadBytes("zigzag01.v")         );
    this.loadSlope(10, ResourceLoader.getInstance().loadBytes("zigzag02.v")         );
    this.loadSlope(11, ResourceLoader.getInstance().loadBytes("zigzag03.v")         );
  }
  
  private void loadSlope(final int index, final byte[] data) {
    int pos = 0;
    // The point count is a signed byte doubled for x,y pairs; dividing by 255 puts a raw 255
    // exactly on 33100, the far tile border.
    this.slopePoints[index] = new int[data[pos++] << 1];
    for (int i = 0; i < this.slopePoints[index].length; i += 2) {
      this.slopePoints[index][i    ] = (data[pos++] & 0xFF) * TILE_SIZE / SLOPE_COORD_MAX;
      this.slopePoints[index][i + 1] = (data[pos++] & 0xFF) * TILE_SIZE / SLOPE_COORD_MAX;
    }
    // The edge count is doubled because each edge is two point numbers into slopePoints.
    this.slopeEdges[index] = new byte[data[pos++] << 1];
    for (int j = 0; j < this.slopeEdges[index].length; ++j) {
      this.slopeEdges[index][j] = data[pos++];
    }
    // Normals are read as one x,y byte pair per edge, so an edge's index in slopeEdges also finds
    // its normal.
    this.edgeNormals[index] = new byte[this.slopeEdges[index].length];
    for (int k = 0; k < this.edgeNormals[index].length; k += 2) {
      this.edgeNormals[index][k] = data[pos++];
      this.edgeNormals[index][k + 1] = data[pos++];
    }
    final byte segmentCount;
    this.segments[index] = new int[segmentCount = data[pos++]][];
    for (int l = 0; l < segmentCount; ++l) {
      final byte pointCount;
      this.segments[index][l] = new int[(pointCount = data[pos++]) << 1];
      // Segments scale by 256, so a raw 255 gives 255 * 33100 / 256 = 32970, the largest segment
      // coordinate and the far border here.
      final int edgeCoord = 32970;
      for (int coord = 0, point = 0; coord < pointCount * 2; coord += 2, ++point) {
        this.segments[index][l][point * 2    ] = (data[pos++] & 0xFF) * TILE_SIZE / SLOPE_COORD_DIV;
        this.segments[index][l][point * 2 + 1] = (data[pos++] & 0xFF) * TILE_SIZE / SLOPE_COORD_DIV;
        // End points lying on the tile border are pushed slightly outside it
        if (point == 0 || point == this.segments[index][l].length / 2 - 1) {
          if (this.segments[index][l][point * 2    ] == 0) this.segments[index][l][point * 2    ] = -500;
          if (this.segments[index][l][point * 2 + 1] == 0) this.segments[index][l][point * 2 + 1] = -500;
          if (this.segments[index][l][point * 2    ] == edgeCoord) this.segments[index][l][point * 2    ] = edgeCoord + 500;
          if (this.segments[index][l][point * 2 + 1] == edgeCoord) this.segments[index][l][point * 2 + 1] = edgeCoord + 500;
        }
      }
    }
    // Another list of point-number pairs, used by checkEdges; edgeSideB is then read as one byte
    // pair per pair.
    this.edgeSideA[index] = new byte[data[pos++] << 1];
    for (int i = 0; i < this.edgeSideA[index].length; ++i) {
      this.edgeSideA[index][i] = data[pos++];
    }
    this.edgeSideB[index] = new byte[this.edgeSideA[index].length];
    for (int i = 0; i < this.edgeSideB[index].length; i += 2) {
      this.edgeSideB[index][i] = data[pos++];
      this.edgeSideB[index][i + 1] = data[pos++];
    }
  }
  
  private void drawTile(final int index) {
    Renderer.beginScene();
    final byte tile = this.tiles[index];
    final byte rotation = rotationOf(tile);
    final byte type;
    // Type 0 is an empty tile and draws nothing, though the scene is still begun and ended.
    if ((type = typeOf(tile)) != 0) {
      // Places the shape at its grid spot and turns it by quarter turns of 1024.
      Renderer.worldTransform.translate(index % this.width * TILE_SIZE, 0, index / this.width * TILE_SIZE);
      Renderer.worldTransform.rotate(0, 4096, 0, -1024 * rotation);
      this.sprites[type].update();
    }
    Renderer.endScene();
  }
  
  public final void drawNearby() {
    // tileSlot comes from the camera's last step; the three entries from there on in track order
    // are drawn, wrapping past the end of tileIds.
    final int first = RaceEngine.camera.tileSlot;
    for (int i = 0; i <= 2; ++i) {
      final int index = RaceEngine.positiveMod(first + i, this.tileIds.length);
      // Catching per tile lets the remaining tiles draw when one of them fails.
      try {
        this.drawTile(this.tileIds[index]);
      }
      catch(final Exception ex) {
        ex.printStackTrace();
      }
    }
  }
  
  public final void drawAll() {
    Renderer.beginScene();
    // Centres the grid on the origin: width 3 gives -(2 * 33100) >> 1 = -33100, which puts the
    // middle column at 0.
    Renderer.worldTransform.translate(-((this.width  - 1) * TILE_SIZE) >> 1,
                                             0                          ,
                                     -((this.height - 1) * TILE_SIZE) >> 1  );
    for (int i = 0; i < this.height; ++i) {
      for (int j = 0; j < this.width; ++j) {
        this.drawTile(this.width * i + j);
      }
    }
    Renderer.endScene();
  }
  
  public final boolean collides(int x1, int y1, final int x2, int y2, final boolean applyOffset) {
    // Both ends move into grid coordinates, where a tile starts at column * 33100.
    x1 += POSITION_OFFSET;
    y1 += POSITION_OFFSET;
    int shiftedX2 = x2 + POSITION_OFFSET;
    int shiftedY2 = y2 + POSITION_OFFSET;
    // The first test runs in the tile holding (x2, y2). If (x1, y1) lies in that same tile,
    // nothing more is tested; otherwise its tile is tested with the ends swapped.
    if (this.checkSegment(x1, y1, shiftedX2, shiftedY2, applyOffset)) {
      return true;
    }
    if (this.width * (shiftedY2 / TILE_SIZE) + shiftedX2 / TILE_SIZE == this.width * (y1 / TILE_SIZE) + x1 / TILE_SIZE) {
      return false;
    }
    if (this.checkSegment(shiftedX2, shiftedY2, x1, y1, applyOffset)) {
      return true;
    }
    return false;
  }
  
  public final boolean collidesEdges(int x1, int y1, final int x2, int y2) {
    x1 += POSITION_OFFSET;
    y1 += POSITION_OFFSET;
    int shiftedX2 = x2 + POSITION_OFFSET;
    int shiftedY2 = y2 + POSITION_OFFSET;
    // Unlike collides, the second test always runs, even when both points share a tile, and no hit
    // point is mapped back.
    if (this.checkEdges(x1, y1, shiftedX2, shiftedY2)) {
      return true;
    }
    if (this.checkEdges(shiftedX2, shiftedY2, x1, y1)) {
      return true;
    }
    return false;
  }
  
  private boolean checkSegment(int endX, int endY, int startX, int startY, final boolean applyOffset) {
    final int tx = startX / TILE_SIZE;
    final int ty = startY / TILE_SIZE;
    // Returns false when the start is off the grid. Both ends then go into the start tile's local
    // frame, where the end may fall outside the tile, and are turned into the shape's unrotated
    // frame.
    if (tx >= this.width || tx < 0 || ty >= this.height || ty < 0) {
      return false;
    }
    final int dX = endX - startX;
    final int dY = endY - startY;
    startX %= TILE_SIZE;
    startY %= TILE_SIZE;
    endX = startX + dX;
    endY = startY + dY;
    final int index = this.width * ty + tx;
    final byte tile;
    final byte rot = rotationOf((tile = this.tiles[index]));
    final byte type = typeOf(tile);
    rotateCursor(endX, endY, rot, TILE_SIZE);
    int ax = cursorX;
    int ay = cursorY;
    rotateCursor(startX, startY, rot, TILE_SIZE);
    int bx = cursorX;
    int by = cursorY;
    final byte segType = this.tileKind[type];
    final byte[] slopeEdges = this.slopeEdges[segType];
    boolean hit = false;
    int hitIndex = 0;
    for (int i = 0; i < slopeEdges.length; i += 2) {
      if (RaceEngine.segmentsIntersect(ax,
                           ay,
                           bx,
                           by,
                           this.slopePoints[segType][slopeEdges[i] * 2    ],
                           this.slopePoints[segType][slopeEdges[i] * 2 + 1],
                           this.slopePoints[segType][slopeEdges[i + 1] * 2],
                           this.slopePoints[segType][slopeEdges[i + 1] * 2 + 1])) {
        // Moving the start to each hit shortens the segment, so later edges can only hit closer to
        // the end point. The final hit is therefore the crossing nearest the end argument, and
        // hitIndex names its edge.
        bx = RaceEngine.hitX;
        by = RaceEngine.hitY;
        hit = true;
        hitIndex = i;
      }
    }
    if (hit) {
      // Only this final hit is mapped back to world space and offset.
      this.applySegmentHit(rot, tx, ty, segType, hitIndex, applyOffset);
    }
    return hit;
  }
  
  private boolean checkEdges(int endX, int endY, int startX, int startY) {
    final int tx = startX / TILE_SIZE;
    final int ty = startY / TILE_SIZE;
    if (tx >= this.width || tx < 0 || ty >= this.height || ty < 0) {
      return false;
    }
    final int dX = endX - startX;
    final int dY = endY - startY;
    startX %= TILE_SIZE;
    startY %= TILE_SIZE;
    endX = startX + dX;
    endY = startY + dY;
    final int index = this.width * ty + tx;
    final byte tile;
    final byte rot = rotationOf((tile = this.tiles[index]));
    final byte type = typeOf(tile);
    rotateCursor(endX, endY, rot, TILE_SIZE);
    int ax = cursorX;
    int ay = cursorY;
    rotateCursor(startX, startY, rot, TILE_SIZE);
    int bx = cursorX;
    int by = cursorY;
    final byte segType = this.tileKind[type];
    // Same walk as checkSegment but over the edgeSideA pairs.
    final byte[] edges = this.edgeSideA[segType];
    boolean hit = false;
    for (int i = 0; i < edges.length; i += 2) {
      if (RaceEngine.segmentsIntersect(ax,
                           ay,
                           bx,
                           by,
                           this.slopePoints[segType][edges[i] * 2    ],
                           this.slopePoints[segType][edges[i] * 2 + 1],
                           this.slopePoints[segType][edges[i + 1] * 2],
                           this.slopePoints[segType][edges[i + 1] * 2 + 1])) {
        bx = RaceEngine.hitX;
        by = RaceEngine.hitY;
        hit = true;
      }
    }
    return hit;
  }
  
  private void applySegmentHit(final int rot, final int tx, final int ty, final int segType, final int index, final boolean applyOffset) {
    // Reverses checkSegment's mapping: out of the unrotated frame, then to world coordinates by
    // adding the tile corner and removing the centring offset.
    rotateCursorEdge(RaceEngine.hitX, RaceEngine.hitY, rot, TILE_SIZE);
    RaceEngine.hitX = cursorX;
    RaceEngine.hitY = cursorY;
    RaceEngine.hitX += tx * TILE_SIZE;
    RaceEngine.hitY += ty * TILE_SIZE;
    RaceEngine.hitX -= POSITION_OFFSET;
    RaceEngine.hitY -= POSITION_OFFSET;
    if (applyOffset) {
      final byte nx = this.edgeNormals[segType][index];
      final byte ny = this.edgeNormals[segType][index + 1];
      // The normal turns like rotateCursorEdge but without the size - 1 shift, since it is a
      // direction: rot 1 sends (nx, ny) to (-ny, nx).
      switch (rot) {
      case 0:
        offsetX = nx;
        offsetY = ny;
        break;
      case 1:
        offsetX = -ny;
        offsetY = nx;
        break;
      case 2:
        offsetX = -nx;
        offsetY = -ny;
        break;
      case 3:
        offsetX = ny;
        offsetY = -nx;
        break;
      }
      // Pushes the hit point off the wall along the normal; offsetX and offsetY keep the normal
      // for callers.
      RaceEngine.hitX += offsetX;
      RaceEngine.hitY += offsetY;
    }
  }
  
  // state: [tile index, direction, segment, point offset, x, y]
  public final void moveAlongTrack(final int[] state) {
    final byte type = typeOf(this.tiles[state[0]]);
    final byte segType = this.tileKind[type];
    final int[] segment = this.segments[segType][state[2]];
    // Each point is two ints, so one step moves the offset by 2 in the current direction.
    state[3] += 2 * state[1];
    if (((state[3] >= segment.length && state[1] == 1) || (state[3] < 0 && state[1] == -1)) == true) {
      // state[4..5] still holds the end point, which loadSlope pushed 500 past the border, so this
      // lookup finds the next tile.
      state[0] = this.tileIndexAt(state[4], state[5]);
      final byte nextTile;
      final byte rotation = rotationOf((nextTile = this.tiles[state[0]]));
      final byte nextType = typeOf(nextTile);
      final byte segType2 = this.tileKind[nextType];
      final int[][] nextSegments = this.segments[segType2];
      int min = Integer.MAX_VALUE;
      int bestSegment = 0;
      int bestPoint = 0;
      // Compares both ends of each of the new tile's segments, in world coordinates, against the
      // current position. Starting at Integer.MAX_VALUE makes the first end always win, and since
      // the min test also passes on ties, a later end at the same distance replaces an earlier
      // one.
      for (int i = 0; i < nextSegments.length; ++i) {
        rotateCursorEdge(nextSegments[i][0], nextSegments[i][1], rotation, TILE_SIZE);
        cursorX += state[0] % this.width * TILE_SIZE - POSITION_OFFSET;
        cursorY += state[0] / this.width * TILE_SIZE - POSITION_OFFSET;
        final int startDistance = (int)RaceEngine.distanceSquared(cursorX, cursorY, state[4], state[5]);
        if (RaceEngine.min(min, startDistance) == startDistance) {
          min = startDistance;
          bestSegment = i;
          bestPoint = 0;
        }
        rotateCursorEdge(nextSegments[i][nextSegments[i].length - 2], nextSegments[i][nextSegments[i].length - 1], rotation, TILE_SIZE);
        cursorX += state[0] % this.width * TILE_SIZE - POSITION_OFFSET;
        cursorY += state[0] / this.width * TILE_SIZE - POSITION_OFFSET;
        final int endDistance = (int)RaceEngine.distanceSquared(cursorX, cursorY, state[4], state[5]);
        if (RaceEngine.min(min, endDistance) == endDistance) {
          min = endDistance;
          bestSegment = i;
          bestPoint = nextSegments[i].length - 2;
        }
      }
      // Entering at a start walks forward (+1) from point 0; entering at an end walks backward
      // (-1) from the last pair.
      state[1] = ((bestPoint == 0) ? 1 : -1);
      state[2] = bestSegment;
      state[3] = bestPoint;
    }
    // state[4..5] becomes the world position of the chosen point.
    this.setSegmentPosition(state[0], state[2], state[3]);
    state[4] = cursorX;
    state[5] = cursorY;
  }
  
  public final void setSegmentPosition(final int tileIndex, final int segment, final int point) {
    final byte tile = this.tiles[tileIndex];
    // Records the tile's rotation in the rotation field as a side effect.
    this.rotation = rotationOf(tile);
    final byte type = typeOf(tile);
    final byte segType = this.tileKind[type];
    final int[] points = this.segments[segType][segment];
    // Segment points are stored unrotated; rotateCursorEdge turns them into the tile's frame, and
    // the tile's corner is added to give world coordinates.
    rotateCursorEdge(points[point], points[point + 1], this.rotation, TILE_SIZE);
    cursorX += tileIndex % this.width * TILE_SIZE - POSITION_OFFSET;
    cursorY += tileIndex / this.width * TILE_SIZE - POSITION_OFFSET;
  }

}
