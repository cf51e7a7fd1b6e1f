/*
 * Draws a tile-based vector map into an offscreen image, searches routes over a node graph read
 * from resource streams, animates travel along a route and follows an NMEA position stream. All
 * state is static and shared: viewX/viewY and zoomLevel place the viewport, tileData holds the one
 * loaded tile, buffer/bufferPos is the common read cursor, and pathX/pathY hold both decoded way
 * vertices and the search heap, so calls overwrite each other's results. Key, pointer and command
 * handlers change state, call render() to rebuild the image, then repaint(). paint() copies that
 * image and overlays the cursor, info box and menu. The constructor's initialize() must run before
 * anything else.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Main map canvas for VGPS.  Draws the map tiles, searches routes between
 * waypoints, follows a GPS receiver and handles key, pointer and command input.
 */
public final class NavCanvas extends Canvas implements CommandListener {

    // ── Application references ──────────────────────────────────────────────

    private static VGPS midlet;

    // ── Resource loaders ────────────────────────────────────────────────────

    public static Resources     mapData;
    /**
     * Opens every named data stream. Right after openStream, its available field gives the byte
     * count that loadWay, loadGraphNode, loadSegment and the area loader in render() read into
     * their buffers.
     */
    public static ResourceStreamLoader resources;
    /**
     * Loads PNG icons by jar path; drawRoute and drawFlags call it for the flag images each time
     * they draw.
     */
    private static ResourceImageLoader imageLoader = new ResourceImageLoader();

    // ── Interaction state ───────────────────────────────────────────────────

    private static int     action;            // current game action code
    /**
     * Set to true by keyPressed, pointerReleased and commandAction, and by openGps when the GPS
     * cannot be opened; cleared by moveByAction.
     * animateRoute, findPath and the GPS loop in handleMenuAction poll it and stop at their next
     * check.
     */
    private static boolean interrupted;
    private static boolean initialized = false;

    // ── GPS ─────────────────────────────────────────────────────────────────

    public static String gpsStatus;           // GPS connection URL or "GPS not available"

    // ── Screens ─────────────────────────────────────────────────────────────

    private static BluetoothScanForm listMenu;  // device list screen
    /**
     * The SearchForm currently shown; every path back to the map sets it to null and calls
     * System.gc() so the form's lists can be reclaimed.
     */
    private static SearchForm     screen;       // search/settings form

    // ── Commands ────────────────────────────────────────────────────────────

    private static Command backCommand, confirmCommand, homeCommand,
                           listCommand, saveCommand, zoomInCommand,
                           zoomOutCommand, findStreetCommand, findPlaceCommand,
                           waypointsCommand, routeCommand, gpsCommand,
                           settingsCommand, exitCommand, openCommand,
                           setStartCommand, setEndCommand,
                           swapCommand, clearCommand;

    // ── Menu ────────────────────────────────────────────────────────────────

    private static String[] menuLabels;
    /**
     * Number of menu rows drawn and hit-tested. initialize reads menuCount + 1 labels; the extra
     * one, at menuLabels[menuCount], replaces the GPS entry (row 6) once a device is confirmed.
     */
    private static byte     menuCount    = 0;
    /**
     * Highlighted row, 0 to menuCount - 1. commandAction sets it directly for the menu commands,
     * and handleMenuAction branches on it when FIRE is processed.
     */
    private static byte     menuSelected = 0;
    /**
     * Row height in pixels, equal to fontHeight. drawMenu lays rows out with it while
     * pointerReleased hit-tests with fontHeight, so the two must stay equal for taps to land on
     * the drawn rows.
     */
    private static byte     menuRowHeight;
    /**
     * Widest label width plus one 'W' of padding, computed while the labels are read; used for the
     * box width and for the tap test in pointerReleased.
     */
    private static short    menuWidth    = 0;

    /**
     * Integer pixels per map unit; zoomIn and zoomOut keep it in 1..10. render() has three drawing
     * paths: level 1 draws large ways only, level 2 doubles coordinates by shifting, and 3 or more
     * adds names, places and thick lines. saveSettings stores it in record 10.
     */
    private static byte zoomLevel;
    /**
     * While true, UP and DOWN move menuSelected instead of panning, and LEFT and RIGHT do nothing.
     * paint draws the menu and skips the cursor lookup.
     */
    private static boolean menuOpen;

    // ── Rendering options ───────────────────────────────────────────────────

    public static boolean uppercaseNames, showLabels, showLength,
                          showTrail, showAreas, showFlagStart, useMiles,
                          showFlags, voiceAlerts;

    /**
     * Read only in paint. Nothing in this class changes it from 1, so the distance to the end
     * point is added to the info box whenever an end point is set.
     */
    private static byte statusEnabled = 1;    // 0 = hidden, 1 = shown

    /**
     * autoTracking snaps every GPS position after the first to the nearest way. showTurns draws
     * graph-node markers and lets paint pick them under the cursor. centered keeps the cursor in
     * the screen centre, so arrow keys pan the view instead of moving the cursor.
     */
    public static boolean autoTracking, showTurns, centered;

    // ── Render flags ────────────────────────────────────────────────────────

    private static boolean repaintPending, fullRedraw, routeDirty;
    /**
     * A header long plus a header int; initialize compares it with VGPS.timestamp when it decides
     * autoZoom.
     */
    private static long expiryTime;         // map expiry timestamp

    // ── Zoom ────────────────────────────────────────────────────────────────

    private static byte minZoom, maxZoom;

    // ── Screen / viewport ───────────────────────────────────────────────────

    private static boolean autoZoom = false;
    private static boolean skipFlag = false;
    /**
     * Canvas size, read once after full-screen mode is set. The offscreen image, every visibility
     * test and the edge clamps in moveByAction use it.
     */
    private static short   screenWidth, screenHeight;

    /**
     * render() draws the whole map here and paint() only copies it, so cursor-only moves repaint
     * the overlay without rebuilding the map.
     */
    private static Image    offscreenImage;
    /**
     * All drawing helpers write through this context. Its font is set once in the constructor, and
     * its stroke goes back to SOLID right after each dotted line.
     */
    private static Graphics offscreenGraphics;
    /**
     * When true, initialize loads the menu and zoom button images, drawFlags draws them along the
     * bottom edge and pointerReleased hit-tests the same rectangles.
     */
    private static boolean  hasPointer;           // device has touch/pointer

    // ── Colour scheme ───────────────────────────────────────────────────────

    public static int  colors[];
    /**
     * colors holds 12 RGB values by role: 0 background, 2 ways of type 0, nodeType + 1 other ways
     * and areas, 7 way names, scale bar, end-point arrows and turn signal, 8 place labels, 9 set
     * before intermediate flags, 10 route, info text and scale marker, 11 crosshair. colorScheme
     * is the settings choice index: 12 and 13 load a full palette, and any other value names the
     * single slot overwritten with a typed hex value.
     */
    public static byte colorScheme;

    // ── Font ─────────────────────────────────────────────────────────────────

    private static Font font;
    /**
     * font is the small system font used everywhere. fontHeight sets menu rows, label line spacing
     * and info box height. charWidth, the width of 'W', is the slot width used to place way names
     * one character at a time.
     */
    private static byte fontHeight, charWidth;

    // ── Map page ────────────────────────────────────────────────────────────

    private static int minX, minY, maxX, maxY;
    /**
     * minX to maxY bound the map in map units and, multiplied by zoomLevel, clamp panning.
     * parseGpsFix subtracts originX and originY from scaled GPS degrees to get map coordinates.
     */
    private static int originX, originY;
    /**
     * In parseGpsFix, scale works as map units per degree of latitude. formatDistance uses it to
     * turn map units into metres (length * 110000 / scale). scaleFactor is the latitude-dependent
     * longitude scale computed for each GPS position.
     */
    private static int scaleFactor, scale;
    /**
     * pathX and pathY hold the absolute vertices of the last way, area or route copy. During
     * findPath they are the 1-based heap, with ids in pathX and costs in pathY. Any call that
     * loads a way or runs a search overwrites them; their 2048 entries bound both a copied route
     * and the heap.
     */
    public  static int pathX[];               // way-vertex arrays
    private static int pathY[];
    /**
     * Viewport position in pixel-scale coordinates (map times zoomLevel). A map point (x, y) is
     * drawn at (x*zoomLevel - viewX, viewY - y*zoomLevel), so viewY is the scaled map y of the top
     * edge and y grows upwards. The cursor's map point is ((viewX+cursorX)/zoomLevel,
     * (viewY-cursorY)/zoomLevel).
     */
    private static int viewX, viewY;          // top-left world coords of viewport
    /**
     * Items of the one tile currently loaded: graph nodes, places, and way and area bounding
     * boxes, all stored as shorts relative to tileOriginX/tileOriginY. initialize sizes its arrays
     * once from the header maxima; loadTileData fills them and their counts.
     */
    private static TerrainData tileData;
    /**
     * Resource name of the loaded tile. The initial value cannot equal any "s..." name built by
     * loadTileData, so the first call always loads.
     */
    private static String currentTileName = "_._";
    /**
     * Size of one tile in map units; loadTileData and wayCost divide map coordinates by it to pick
     * tile files.
     */
    private static int tileWidth, tileHeight;
    /**
     * Map coordinates of the loaded tile's lower-left corner, added to every stored tile offset
     * before drawing or comparing.
     */
    private static int tileOriginX, tileOriginY;

    // ── Data counts ─────────────────────────────────────────────────────────

    private static short nodeCount, segmentCount, areaCount, markerCount;
    /**
     * pageBlocks is the number of labels in the p/ files; mode-2 searches get it as their
     * argument. menuArgument is a header value passed to SearchForm in mode 1, the way search.
     */
    private static int   pageBlocks, menuArgument;

    // ── Page-offset table ───────────────────────────────────────────────────

    public static byte categoryCount = 25;
    /**
     * The header holds categoryCount (25) ints, read into this table. The count must match the file,
     * or every later header field shifts.
     */
    public static int pageOffsets[];

    // ── Visible items ───────────────────────────────────────────────────────

    private static byte[] recordBuffer;
    /**
     * recordBuffer is scratch for every RecordStore read and write. The three vectors hold Short
     * indexes into tileData: visiblePlaceIds the places drawn in the last render, visibleIds the ways
     * whose boxes touched the screen, nearbyIds the on-screen graph nodes. They are reused instead
     * of rescanned while routeDirty is set.
     */
    private static Vector visiblePlaceIds, visibleIds, nearbyIds;

    // ── Way cache ───────────────────────────────────────────────────────────

    private static WayData[]  cacheEntries;
    /**
     * cacheEntries is a 50-slot ring of decoded ways, each stored as its first vertex plus short
     * deltas. cacheIndex is the slot written last, so each miss overwrites the next slot in turn.
     */
    private static byte        cacheIndex;
    private static Hashtable   cacheMap; // Way ID -> cache slot

    // ── Area cache ──────────────────────────────────────────────────────────

    private static WayData[]  areaCacheEntries;
    /**
     * areaCacheEntries holds 8 decoded areas in the same first-vertex-plus-delta form; render()
     * replaces them in turn.
     */
    private static byte        areaCacheIndex;
    private static Hashtable   areaCacheMap; // Area ID -> cache slot

    // ── Graph tables ────────────────────────────────────────────────────────

    public static byte  buffer[];
    /**
     * buffer is the shared read buffer for way, area, label, node and message files. It is sized
     * in initialize to at least markerCount*8, so findNearestNode can skip to any node record.
     * readShort, readInt and readUtf decode big-endian values at bufferPos and advance it. Any
     * stream helper may overwrite buffer, so a parse must finish before another helper runs.
     */
    public static int   bufferPos = 0;

    private static int [] tileNodeIds;       // node ids of the loaded distance tile
    private static short[] tileCosts;        // distance estimates (parallel to tileNodeIds)
    /**
     * Number of valid entries in tileNodeIds/tileCosts; 0 means no distance tile is loaded, the
     * state findPath and computeRoute restore after a search. binarySearch needs tileNodeIds in
     * ascending id order, as the tile file stores them.
     */
    private static short   tileEntryCount = 0;

    /**
     * Four cached graph blocks for loadSegment, used when the whole graph is not in memory. They
     * start as 1-byte arrays, grow to their block file's size on first load, and computeRoute
     * shrinks them back after each search.
     */
    private static byte [] blockBuf0, blockBuf1, blockBuf2, blockBuf3;
    /**
     * Index 0..3 of the buffer that readBlockShort reads; -1 only between the lookup and the load
     * in loadSegment.
     */
    private static byte   blockSlot;

    private static int[] blockIds;              // block IDs currently cached (-1 = none)
    /**
     * Starts at -1, so the first increment in loadSegment selects slot 0; with four slots, the
     * block loaded longest ago is replaced.
     */
    private static byte  blockNext;             // counter for round-robin block replacement

    // ── Distance cost: 100 = 0 %, 150 = +50 % ──────────────────────────────

    public static short distanceWeight = 150;

    /**
     * Shared scratch integer whose meaning changes over time. It holds, in turn, the expected hash
     * during initialize, the saved zoom level, squared distances in snapToWay and paint, the
     * search result cost, the byte count read from the GPS stream and the 60000 divisor in
     * parseGpsFix. No value survives a call to another method that writes it.
     */
    private static int scratchDistance;

    // ── Node state ──────────────────────────────────────────────────────────

    private static boolean snapped;
    /**
     * snapped is set when paint or snapToWay finds an item within 20 pixels of the cursor, and
     * render() clears it. infoTop and infoBottom are the two lines of the translucent info box,
     * drawn only while repaintPending or snapped is true and infoTop is not empty.
     */
    private static String  infoTop, infoBottom;
    /**
     * Shared scratch pair. It holds a map position to centre on, the screen position of a snapped
     * item, a touch start point, or, after findWaySegment, the vertex indexes of the two matched
     * points.
     */
    private static int     targetX,  targetY;
    /**
     * Output of loadNodePos, loadGraphNode and findNodeNear. drawLabel reads the place position
     * from here, so callers set it just before calling.
     */
    private static int     nodeX,    nodeY;
    /**
     * Message 27, put in front of the cursor-to-end distance by paint.
     */
    private static String  distancePrefix;
    /**
     * Crosshair position in screen pixels. It also anchors the view: zooming keeps the map point
     * under it fixed, and loadTileData picks the tile from it.
     */
    private static int     cursorX,  cursorY;

    // ── Images ──────────────────────────────────────────────────────────────

    private static Image arrowImage, placeImage, nodeImage,
                         menuImage, zoomImage;

    // ── Way attributes ──────────────────────────────────────────────────────

    private static byte   nodeType;
    /**
     * nodeType is the category left by loadWay, loadNodePos or drawLabel; it picks colours, icons
     * and line styles. tempText is shared scratch for strings: the last way name, a label, or a
     * raw GPS chunk.
     */
    private static String tempText;
    /**
     * Copy of the current way name used by drawNamedWay while it places characters; cleared and
     * refilled for each way.
     */
    private static StringBuffer labelBuffer = new StringBuffer(40);
    /**
     * Up to three wrapped lines of a place label, filled by drawLabel.
     */
    private static String labelLines[] = new String[3];
    /**
     * Vertex count of the last loaded way or area, or the edge count after loadSegment.
     * rotateRoute and every drawing loop use it as the bound for pathX/pathY.
     */
    private static short  segmentTotal;
    /**
     * maxPointsA is the largest way vertex count and sizes the way cache and route arrays.
     * maxPointsB is the largest area count and sizes the area cache. maxPoints is the larger of
     * the two, with a floor of 10.
     */
    private static short  maxPointsA, maxPointsB, maxPoints;
    /**
     * 1 when the last loaded way is one-way; drawNamedWay then draws a direction arrow.
     */
    private static byte   oneWayFlag;

    // ── Route endpoints ────────────────────────────────────────────────────

    private static int startX = -1, startY, endX = -1, endY;

    // ── Runtime ─────────────────────────────────────────────────────────────

    private static boolean busy;

    // ── GPS stream ──────────────────────────────────────────────────────────

    private static boolean gpsTracking;
    /**
     * gpsTracking becomes true at the first accepted position in autoTracking mode and is cleared
     * each time tracking starts. gpsSentence is the last $GPRMC or $GPGGA sentence without its
     * checksum; it is null when a read held neither, and holds the exception message after an
     * IOException.
     */
    private static String  gpsSentence;

    /**
     * Opened from gpsStatus by openGps and reused until closeGps clears both fields.
     */
    private static StreamConnection gpsConnection = null;
    private static InputStream      gpsStream      = null;

    // ── Bookmark profile ────────────────────────────────────────────────────

    private static byte profileId;

    // ── Waypoints ───────────────────────────────────────────────────────────
    // Indices 20/21 of savedX/savedY hold the bounding box

    public static String pointNames[] = new String[25];
    /**
     * pointNames: slots 0 to 19 name waypoints; slots 20 to 24 hold five names stored in records
     * 24 to 28 of the main store. savedPointCount counts waypoints from slot 0. Slot 0 is the
     * start and the last slot the end, mirrored in startX/endX, where -1 means unset.
     */
    public static byte savedPointCount;
    /**
     * Waypoint coordinates in map units; slots 20 and 21 hold the bounding box built by
     * updateWaypoints.
     */
    private static int savedX[] = new int[22];
    private static int  savedY[] = new int[22];
    /**
     * graphNodeCount is the number of graph nodes and graphEdgeCount the number of edges; a
     * graphNodeCount of 0 disables routing.
     */
    private static int graphNodeCount, graphEdgeCount;

    // ── Distance cache ──────────────────────────────────────────────────────

    public static boolean routeCached = false;
    /**
     * routeCached is true when loadRouteStreams has put the whole graph in memory; it is stored as
     * the 13th settings flag. distanceCache holds one estimate per graph node, stored as (distance
     * >> 3) - 32767 so it fits a short.
     */
    private static short[] distanceCache;
    /**
     * Index into edgeTargets of the first edge of each 2048-node block.
     */
    private static int[] blockStarts;
    /**
     * For each node, the offset of its first edge from its block's start; loadSegment adds the two
     * to find the node's edge run.
     */
    private static short[] blockOffsets;
    /**
     * Edge target node ids and raw edge costs, in node order.
     */
    private static int[] edgeTargets;
    private static short [] edgeCosts;

    // ── Route result ────────────────────────────────────────────────────────

    private static short routeLength = 0;

    // ── Search state ────────────────────────────────────────────────────────

    private static int[] nextIds;
    /**
     * nextIds and nextCosts receive one node's edges from loadSegment; both are sized by the
     * header's maximum edge count.
     */
    private static short[] nextCosts;
    /**
     * Number of entries in the pathX/pathY heap; index 0 is unused.
     */
    private static short   heapSize = 0;

    /**
     * Graph ids nearest the start and end points, set by computeRoute. For endNode, loadGraphNode
     * answers from refX/refY without reading a file.
     */
    private static int startNode = -1, endNode = -1;

    // ── Destination node position ───────────────────────────────────────────

    private static int refX, refY;

    // ── Unit settings ───────────────────────────────────────────────────────

    public static byte unitMode, unitOffset;

    // ── Turn guidance ───────────────────────────────────────────────────────

    private static int   routeNodes[] = new int[1025];
    /**
     * routeNodes first holds the graph ids found by findPath. computeRoute then overwrites each
     * with the route vertex index where that node begins, which drawRoute matches for turn
     * guidance. route holds the drawn vertex list in map units; position is where animateRoute
     * resumes after an interrupt.
     */
    private static ChunkIndex route;
    /**
     * Bounding box of the route vertices, set by computeRouteBounds; drawRoute skips the whole
     * route when the box is off screen.
     */
    private static int   routeMinX, routeMinY, routeMaxX, routeMaxY;

    /**
     * cosTable, sinTable and angleTable are read from the header for degrees 0..90. rotatePoint
     * divides table products by 10000, and angleTable is searched with slopes multiplied by 10000.
     */
    private static int []cosTable   = new int[91];
    private static int[] sinTable   = new int[91];
    private static int  []angleTable    = new int[91];
    /**
     * 18 factors, one per 5 degrees of latitude, from which parseGpsFix derives scaleFactor.
     */
    private static int[] latitudeFactors = new int[18];

    /**
     * Output of rotatePoint.
     */
    private static int rotatedX, rotatedY;
    /**
     * Previous map point for heading; -1 resets heading tracking, so the next updateHeading only
     * records the position.
     */
    private static int lastX = -1, lastY;
    /**
     * Direction of travel in degrees: 0 for increasing y, 90 for increasing x. rotatePoint turns
     * the map by it.
     */
    private static short heading;
    /**
     * Set from showFlags while a route is animated or GPS is followed. Drawing helpers then rotate
     * points around the cursor, and drawRoute works out turns.
     */
    private static boolean rotateMode = false;
    /**
     * -3 means no signal, 0 straight on, 1 or 2 slight or sharp right, -1 or -2 left; drawFlags
     * draws the matching arrow.
     */
    private static byte turnState = -3;

    // ── Audio ───────────────────────────────────────────────────────────────

    private static Player leftPlayer, rightPlayer;
    /**
     * leftPlayer and rightPlayer play the turn sounds. drawRoute sets turnAlertPending when the
     * position is within 4 map units of the turning vertex on both axes, and drawFlags then starts
     * the sound.
     */
    private static boolean turnAlertPending = false;

    // ════════════════════════════════════════════════════════════════════════
    //  Constructor
    // ════════════════════════════════════════════════════════════════════════

    public NavCanvas(VGPS vgps) {
        // The loaders are created first because initialize reads every file through resources.
        mapData = new Resources();
        midlet = vgps;
        resources = new ResourceStreamLoader();
        // Full-screen mode is set before getWidth/getHeight, so the offscreen image covers the
        // whole canvas.
        setFullScreenMode(true);
        // While gpsStatus contains this text, the GPS menu entry opens the device list instead of
        // tracking.
        gpsStatus = "GPS not available";
        hasPointer = hasPointerEvents();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Font metrics are taken before initialize, which sizes the menu from them.
        fontHeight = (byte) font.getHeight();
        charWidth  = (byte) font.stringWidth("W");
        screenWidth  = (short) getWidth();
        screenHeight = (short) getHeight();
        offscreenImage    = Image.createImage(screenWidth, screenHeight);
        offscreenGraphics = offscreenImage.getGraphics();
        offscreenGraphics.setFont(font);
        // Reads the header, settings, waypoints and audio, then draws the first frame.
        initialize();
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Initialisation
    // ════════════════════════════════════════════════════════════════════════

    /**
     * One-time startup: loads menu labels, map metadata, colours,
     * audio players and persisted settings / waypoints.
     */
    private final void initialize() {
        DataInputStream cmdStream;
        DataInputStream menuStream;
        byte nextSize = 0;
        StringBuffer magic = new StringBuffer();
        // Nine visible menu rows plus one spare label.
        menuCount     = 9;
        menuLabels    = new String[9 + 1];
        menuSelected  = 0;
        tileData      = new TerrainData();

        // ── Load localised command labels ────────────────────────────────────
        try {
            // "cm" holds eight UTF command labels in exactly this order.
            cmdStream  = new DataInputStream(resources.openStream("cm"));
            homeCommand     = new Command(cmdStream.readUTF(), Command.ITEM,   2);
            listCommand     = new Command(cmdStream.readUTF(), Command.OK,     1);
            openCommand     = new Command(cmdStream.readUTF(), Command.OK,     1);
            saveCommand     = new Command(cmdStream.readUTF(), Command.OK,     1);
            setStartCommand = new Command(cmdStream.readUTF(), Command.ITEM, 3);
            setEndCommand = new Command(cmdStream.readUTF(), Command.ITEM, 4);
            swapCommand = new Command(cmdStream.readUTF(), Command.ITEM, 5);
            clearCommand = new Command(cmdStream.readUTF(), Command.ITEM, 6);
            cmdStream.close();

            // ── Build menu label table ───────────────────────────────────────
            menuStream = new DataInputStream(resources.openStream("mn"));
            menuRowHeight = fontHeight;
            // Reads menuCount + 1 labels (0..9), widening menuWidth to fit the widest.
            for (int i = 0; i < (menuCount + 1); i++) {
                menuLabels[i] = menuStream.readUTF();
                if (menuWidth < (font.stringWidth(menuLabels[i]) + charWidth)) {
                    menuWidth = (short) (font.stringWidth(menuLabels[i]) + charWidth);
                }
            }
            menuStream.close();

            // ── Create per-item commands ─────────────────────────────────────
            zoomInCommand = new Command(menuLabels[0], Command.ITEM, 1);
            zoomOutCommand = new Command(menuLabels[1], Command.ITEM, 1);
            findStreetCommand = new Command(menuLabels[2], Command.ITEM, 1);
            findPlaceCommand = new Command(menuLabels[3], Command.ITEM, 1);
            waypointsCommand = new Command(menuLabels[4], Command.ITEM, 1);
            routeCommand = new Command(menuLabels[5], Command.ITEM, 1);
            gpsCommand = new Command(menuLabels[6], Command.ITEM, 1);
            settingsCommand = new Command(menuLabels[7], Command.ITEM, 1);
            exitCommand = new Command(menuLabels[8], Command.ITEM, 1);
            addCommand(zoomInCommand);
            addCommand(zoomOutCommand);
            addCommand(findStreetCommand);
            addCommand(findPlaceCommand);
            addCommand(waypointsCommand);
            addCommand(routeCommand);
            addCommand(gpsCommand);
            addCommand(settingsCommand);
            addCommand(exitCommand);
            setCommandListener(this);

            // ── Load map metadata from index file ────────────────────────────
            DataInputStream meta = new DataInputStream(resources.openStream("m"));
            // The first header string is reversed and a 24-character slice is kept in tempText;
            // its hash is compared further down.
            magic.append(meta.readUTF()).reverse();
            tempText = magic.toString().substring(59, 83);

            // Header fields carry no tags, so these reads must keep the file's exact order and
            // widths; adding or removing a read shifts every later value.
            tileWidth   = meta.readShort();
            tileHeight  = meta.readShort();
            nodeCount    = meta.readShort();
            segmentCount    = meta.readShort();
            areaCount    = meta.readShort();
            markerCount  = meta.readShort();
            maxPointsA  = meta.readShort();
            maxPointsB   = meta.readShort();
            if (maxPointsA < maxPointsB) {
                maxPoints = maxPointsB;
            } else {
                maxPoints = maxPointsA;
            }

            // ── Allocate tile arrays ─────────────────────────────────────────
            tileData.placeX      = new short[nodeCount];
            tileData.placeY      = new short[nodeCount];
            tileData.placeIds    = new int[nodeCount];
            tileData.wayMinX     = new short[segmentCount];
            tileData.wayMinY     = new short[segmentCount];
            tileData.wayMaxX    = new short[segmentCount];
            tileData.wayMaxY    = new short[segmentCount];
            tileData.wayIds      = new int[segmentCount];
            tileData.areaMinX    = new short[areaCount];
            tileData.areaMinY    = new short[areaCount];
            tileData.areaMaxX   = new short[areaCount];
            tileData.areaMaxY   = new short[areaCount];
            tileData.areaIds     = new int[areaCount];
            tileData.nodeX = new short[markerCount];
            tileData.nodeY = new short[markerCount];

            visiblePlaceIds   = new Vector();
            visibleIds = new Vector();
            nearbyIds  = new Vector();

            scratchDistance = -877521940; // expected hash of the map signature

            maxY = meta.readInt();
            scale = meta.readInt();
            originX = meta.readInt();
            // A long and an int read back to back and added.
            expiryTime = meta.readLong() + meta.readInt();
            originY = meta.readInt();
            maxZoom = meta.readByte();
            pageBlocks   = meta.readInt();
            minX = meta.readInt();
            // Read only to step past it.
            meta.readInt();
            minZoom = meta.readByte();

            // ── Read page offset table ────────────────────────────────────────
            pageOffsets = new int[categoryCount];
            for (int i = 0; i < categoryCount; i++) {
                pageOffsets[i] = meta.readInt();
            }

            // ── Remaining header fields ───────────────────────────────────────
            menuArgument     = meta.readInt();
            // Read only to step past it.
            meta.readInt();
            minY   = meta.readInt();
            maxX   = meta.readInt();
            // Maximum number of edges per node; sizes nextIds and nextCosts.
            nextSize    = meta.readByte();
            graphNodeCount    = meta.readInt();
            graphEdgeCount   = meta.readInt();
            // buffer must hold the largest single-piece read given by the header, and at least
            // markerCount*8 bytes, because findNearestNode reads 2 + index*8 bytes of a tile into
            // it.
            buffer = new byte[Math.max(meta.readInt(), (markerCount << 3))];

            // ── Allocate caches and internal buffers ─────────────────────────
            blockIds   = new int[4];
            // One-byte placeholders; loadSegment grows each slot to its block's size when first
            // used.
            blockBuf0 = new byte[1];
            blockBuf1 = new byte[1];
            blockBuf2 = new byte[1];
            blockBuf3 = new byte[1];
            // -1 makes the first increment in loadSegment pick slot 0; all four ids at -1 mean
            // every slot is empty.
            blockNext  = -1;

            for (int i = 0; i < 4; i++) {
                blockIds[i] = -1;
            }

            // cursorX holds the computed hash for a moment; the record store overwrites it below.
            cursorX = tempText.hashCode();

            // 91 entries per table, degrees 0 to 90 inclusive, interleaved sin, cos, angle for
            // each degree.
            for (int i = 0; i < 91; i++) {
                cosTable[i] = meta.readInt();
                sinTable[i] = meta.readInt();
                angleTable[i] = meta.readInt();
            }
            for (int i = 0; i < 18; i++) {
                latitudeFactors[i] = meta.readInt();
            }
            meta.close();

        } catch (Exception e) {
            // Any read failure leaves the rest of the header at Java defaults and is only logged.
            System.out.println("mc1 " + e.getMessage());
        }

        // ── Post-load initialisation ──────────────────────────────────────────
        if (expiryTime > VGPS.timestamp) {
            autoZoom = !menuOpen;
        }

        // The minimum maxPoints is 10
        if (maxPoints < 10) {
            maxPoints = 10;
        }

        // Vertex and heap arrays; 2048 entries bound any way, area or copied route and the search
        // heap.
        pathX = new int[2048];
        pathY = new int[2048];
        // Sized by the header's maximum edge count.
        nextIds = new int[nextSize];
        nextCosts = new short[nextSize];

        colors      = new int[12];
        colorScheme = 0;

        // cursorX still holds the hash of the header slice; on a mismatch autoZoom is cleared,
        // because menuOpen is still false here.
        if (cursorX != scratchDistance) {
            autoZoom = menuOpen;
        }

        // ── Load persisted settings ───────────────────────────────────────────
        RecordStore recordStore = null;
        try {
            // A failure anywhere in this block leaves the remaining settings at their defaults and
            // logs "mc2".
            repaintPending = false;
            recordStore = RecordStore.openRecordStore("data", true);

            // Defaults are written only when the store holds exactly one record. MIDP record ids
            // start at 1 and rise, so the 27 records added here get ids 2 to 28, the same ids read
            // below and rewritten by saveSettings.
            if (recordStore.getNumRecords() == 1) { // Write default settings
                // Records 2 and 3 put the cursor at the screen centre; records 4 and 5 hold the
                // cursor's map point, derived from maxX, maxY and the screen size.
                recordBuffer = Integer.toString(screenWidth >> 1).getBytes();
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
                recordBuffer = Integer.toString(screenHeight >> 1).getBytes();
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
                recordBuffer = Integer.toString((maxX - screenWidth) >> 1).getBytes();
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
                recordBuffer = Integer.toString((maxY + screenHeight) >> 1).getBytes();
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
                // Record 6: thirteen flag bytes, 49 for set and 48 for clear, in the order decoded
                // below and written by saveSettings.
                recordBuffer = new byte[]{48, 49, 48, 49, 49, 49, 49, 48, 48, 49, 49, 48, 48};
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
                repaintPending = true;
                // Records 7 to 11: profile 0, unitMode 1, unitOffset 20, saved zoom 3, then the
                // colour scheme.
                recordBuffer = Integer.toString(0).getBytes();
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
                recordBuffer = Integer.toString(1).getBytes();
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
                recordBuffer = Integer.toString(20).getBytes();
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
                recordBuffer = Integer.toString(3).getBytes();
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
                recordBuffer = Integer.toString(colorScheme).getBytes();
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
                // The default palette, identical to scheme 13 in commandAction; records 12 to 23
                // store it.
                colors[0]  = 13434828;
                colors[1]  = 10079334;
                colors[2]  = 6737100;
                colors[3]  = 16777164;
                colors[4] = 16777088;
                colors[5] = 16763955;
                colors[6]  = 13421772;
                colors[7] = 255;
                colors[8] = 33023;
                colors[9] = 16744512;
                colors[10] = 16711731;
                colors[11] = 3355443;
                for (int i = 0; i < 12; i++) {
                    recordBuffer = Integer.toString(colors[i]).getBytes();
                    recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
                }
                // Records 24 to 28: five default names, message 4 followed by 1 to 5, kept in
                // pointNames 20 to 24.
                for (int i = 0; i < 5; i++) {
                    pointNames[i + 20] = readMessage(4) + Integer.toString(i + 1);
                    recordBuffer = pointNames[i + 20].getBytes("UTF-8");
                    recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
                }
            }

            // Records 2 to 5 restore the cursor and the view, so that viewX + cursorX equals the
            // stored map x before any scaling; the step-up loop below rescales to the saved zoom.
            recordBuffer = recordStore.getRecord(2);
            cursorX = Integer.parseInt(new String(recordBuffer));
            recordBuffer = recordStore.getRecord(3);
            cursorY = Integer.parseInt(new String(recordBuffer));
            recordBuffer = recordStore.getRecord(4);
            viewX = Integer.parseInt(new String(recordBuffer)) - cursorX;
            recordBuffer = recordStore.getRecord(5);
            viewY = Integer.parseInt(new String(recordBuffer)) + cursorY;
            recordBuffer = recordStore.getRecord(6);
            // Each flag byte is 49 for set; any other value reads as clear.
            centered = recordBuffer[0] == 49;
            uppercaseNames = recordBuffer[1] == 49;
            showLabels = recordBuffer[2] == 49;
            showLength = recordBuffer[3] == 49;
            showTrail = recordBuffer[4] == 49;
            showAreas = recordBuffer[5] == 49;
            showFlagStart = recordBuffer[6] == 49;
            showTurns = recordBuffer[7] == 49;
            useMiles = recordBuffer[8] == 49;
            showFlags = recordBuffer[9] == 49;
            autoTracking = recordBuffer[10] == 49;
            voiceAlerts  = recordBuffer[11] == 49;
            routeCached = recordBuffer[12] == 49;
            recordBuffer = recordStore.getRecord(7);
            profileId = (byte) Integer.parseInt(new String(recordBuffer));
            recordBuffer = recordStore.getRecord(8);
            unitMode = (byte) Integer.parseInt(new String(recordBuffer));
            recordBuffer = recordStore.getRecord(9);
            unitOffset = (byte) Integer.parseInt(new String(recordBuffer));
            recordBuffer = recordStore.getRecord(10);
            // scratchDistance holds the saved zoom level until the loop near the end of this
            // method uses it.
            scratchDistance = Integer.parseInt(new String(recordBuffer));
            recordBuffer = recordStore.getRecord(11);
            colorScheme = (byte) Integer.parseInt(new String(recordBuffer));
            // Records 12 to 23 are the colours; records 24 to 28 are the five names in UTF-8.
            for (int i = 0; i < 12; i++) {
                recordBuffer = recordStore.getRecord(i + 12);
                colors[i] = Integer.parseInt(new String(recordBuffer));
            }
            for (int i = 0; i < 5; i++) {
                recordBuffer = recordStore.getRecord(i + 24);
                tempText = new String(recordBuffer, "UTF-8");
                pointNames[i + 20] = tempText;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("mc2 " + e.getMessage());
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }

        // ── Allocate way/area caches ──────────────────────────────────────────
        cacheEntries = new WayData[50];
        cacheMap = new Hashtable();
        for (int i = 0; i < 50; i++) {
            cacheEntries[i] = new WayData();
            cacheEntries[i].id = -1;
            cacheEntries[i].deltaX = new short[maxPointsA];
            cacheEntries[i].deltaY = new short[maxPointsA];
        }

        // route starts empty, with arrays sized maxPointsA so a way-search result fits;
        // computeRoute reallocates them.
        route = new ChunkIndex();
        route.position = 0;
        route.count = 0;
        route.xs = new int[maxPointsA];
        route.ys = new int[maxPointsA];

        // Eight area slots sized maxPointsB.
        areaCacheEntries = new WayData[8];
        areaCacheMap = new Hashtable();
        for (int i = 0; i < 8; i++) {
            areaCacheEntries[i] = new WayData();
            areaCacheEntries[i].id = -1;
            areaCacheEntries[i].deltaX = new short[maxPointsB];
            areaCacheEntries[i].deltaY = new short[maxPointsB];
        }

        // ── Load map icons ────────────────────────────────────────────────────
        arrowImage     = imageLoader.loadImage("/drawable/arrow.png");
        placeImage = imageLoader.loadImage("/drawable/place.png");
        nodeImage     = imageLoader.loadImage("/drawable/node.png");
        if (hasPointer) {
            menuImage   = imageLoader.loadImage("/drawable/menu.png");
            zoomImage   = imageLoader.loadImage("/drawable/zoom.png");
        }

        // ── Load turn-alert audio ─────────────────────────────────────────────
        try {
            // WAV players are tried first; an absent file or an unsupported format leaves a player
            // null.
            leftPlayer  = Manager.createPlayer(
                    resources.openStream("turnleft.wav"),  "audio/x-wav");
            rightPlayer = Manager.createPlayer(
                    resources.openStream("turnright.wav"), "audio/x-wav");
        } catch (IOException e) {
            System.out.println("mc3 " + e.getMessage());
        } catch (MediaException e) {
            System.out.println("mc3 " + e.getMessage());
        }
        // If the saved settings ask for the in-memory graph, it is loaded now.
        if (routeCached) {
            loadRouteStreams();
        }

        // If either WAV player is null, both are recreated from AMR files.
        if ((leftPlayer == null) || (rightPlayer == null)) { // fall back to AMR
            try {
                leftPlayer  = Manager.createPlayer(
                        resources.openStream("turnleft.amr"),  "audio/amr");
                rightPlayer = Manager.createPlayer(
                        resources.openStream("turnright.amr"), "audio/amr");
            } catch (IOException e) {
                System.out.println("mc3 " + e.getMessage());
            } catch (MediaException e) {
                System.out.println("mc3 " + e.getMessage());
            }
            // voiceAlerts is switched on whenever both players exist, whatever the saved flag
            // said.
            if ((leftPlayer != null) && (rightPlayer != null)) {
                voiceAlerts = true;
            }
        } else {
            voiceAlerts = true;
        }

        // Loads the waypoints from "data" plus profileId and sets the start and end points.
        loadSettings();

        // With autoZoom the start zoom is minZoom.
        if (autoZoom) {
            zoomLevel = minZoom;
        }
        // Step up to the saved zoom level
        for (int i = 1; i < scratchDistance; i++) {
            targetX = (viewX + cursorX) / zoomLevel;
            targetY = (viewY - cursorY) / zoomLevel;
            zoomLevel++;
            setView(targetX * zoomLevel - cursorX, targetY * zoomLevel + cursorY);
            loadTileData();
        }
        repaintPending = true;
        // Loads the end-distance prefix and the two startup info lines.
        distancePrefix  = readMessage(27);
        infoTop    = readMessage(0);
        infoBottom = readMessage(1);
        // routeDirty false makes the first render build the visible lists instead of reusing empty
        // ones.
        routeDirty = false;
        fullRedraw = true;
        render();
        repaint();
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Main dispatch
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Executes the requested user action (cursor move, menu navigation, fire).
     */
    public final void moveByAction() {
        // Clearing interrupted lets later route or GPS loops run until the next key or tap.
        repaintPending = false;
        interrupted      = false;

        // ── Pan right ─────────────────────────────────────────────────────────
        if (!menuOpen && (action == Canvas.RIGHT)) {
            if (centered) {
                if (viewX + (screenWidth >> 2) + screenWidth > maxX * zoomLevel) {
                    setView(maxX * zoomLevel - screenWidth, viewY);
                    loadTileData();
                } else {
                    setView(viewX + (screenWidth >> 2), viewY);
                    loadTileData();
                }
                render();
            } else {
                // Otherwise the cursor moves 20 px; only when that would leave the screen does the
                // cursor pin to the edge and the view pan. Example: width 240 and cursorX 230 give
                // 250 > 240, so cursorX becomes 240 and the view shifts 60 px.
                if (cursorX + 20 > screenWidth) {
                    // fullRedraw tells paint the map changed, which skips the cursor lookup for
                    // this frame. Cursor-only steps leave it false, so paint looks up items under
                    // the new position.
                    fullRedraw = true;
                    cursorX = screenWidth;
                    if (viewX + (screenWidth >> 2) + screenWidth > maxX * zoomLevel) {
                        setView(maxX * zoomLevel - screenWidth, viewY);
                        loadTileData();
                    } else {
                        setView(viewX + (screenWidth >> 2), viewY);
                        loadTileData();
                    }
                    render();
                } else {
                    fullRedraw = false;
                    cursorX += 20;
                }
            }
            repaint();
            return;
        }

        // ── Pan left ──────────────────────────────────────────────────────────
        if (!menuOpen && (action == Canvas.LEFT)) {
            if (centered) {
                if (viewX - (screenWidth >> 2) < minX * zoomLevel) {
                    setView(minX * zoomLevel, viewY);
                    loadTileData();
                } else {
                    setView(viewX - (screenWidth >> 2), viewY);
                    loadTileData();
                }
                render();
            } else {
                if (cursorX - 20 < 0) {
                    fullRedraw = true;
                    cursorX = 0;
                    if (viewX - (screenWidth >> 2) < minX * zoomLevel) {
                        setView(minX * zoomLevel, viewY);
                        loadTileData();
                    } else {
                        setView(viewX - (screenWidth >> 2), viewY);
                        loadTileData();
                    }
                    render();
                } else {
                    fullRedraw = false;
                    cursorX -= 20;
                }
            }
            repaint();
            return;
        }

        // ── Pan up / navigate menu ────────────────────────────────────────────
        if (action == Canvas.UP) {
            if (!menuOpen) {
                if (centered) {
                    if (viewY + (screenHeight >> 2) > maxY * zoomLevel) {
                        setView(viewX, maxY * zoomLevel);
                        loadTileData();
                    } else {
                        setView(viewX, viewY + (screenHeight >> 2));
                        loadTileData();
                    }
                    render();
                } else {
                    if (cursorY - 20 < 0) {
                        fullRedraw = true;
                        cursorY = 0;
                        if (viewY + (screenHeight >> 2) > maxY * zoomLevel) {
                            setView(viewX, maxY * zoomLevel);
                            loadTileData();
                        } else {
                            setView(viewX, viewY + (screenHeight >> 2));
                            loadTileData();
                        }
                        render();
                    } else {
                        fullRedraw = false;
                        cursorY -= 20;
                    }
                }
                repaint();
                return;
            }
            // Navigate menu up
            if (menuSelected > maxZoom) {
                menuSelected = (byte) (menuSelected - 1);
            } else {
                menuSelected = (byte) (menuCount - 1);
            }
            repaint();
            return;
        }

        // ── Pan down / navigate menu ──────────────────────────────────────────
        if (action == Canvas.DOWN) {
            if (!menuOpen) {
                // While autoZoom is false, DOWN first sets zoomLevel to maxZoom.
                if (!autoZoom) {
                    zoomLevel = maxZoom;
                }
                if (centered) {
                    // The bottom edge, viewY - screenHeight, is clamped at minY*zoomLevel.
                    if (viewY - (screenHeight >> 2) - screenHeight < minY * zoomLevel) {
                        setView(viewX, minY * zoomLevel + screenHeight);
                        loadTileData();
                    } else {
                        setView(viewX, viewY - (screenHeight >> 2));
                        loadTileData();
                    }
                    render();
                } else {
                    if (cursorY + 20 > screenHeight) {
                        fullRedraw = true;
                        cursorY = screenHeight;
                        if (viewY - (screenHeight >> 2) - screenHeight < minY * zoomLevel) {
                            setView(viewX, minY * zoomLevel + screenHeight);
                            loadTileData();
                        } else {
                            setView(viewX, viewY - (screenHeight >> 2));
                            loadTileData();
                        }
                        render();
                    } else {
                        fullRedraw = false;
                        cursorY += 20;
                    }
                }
                repaint();
                return;
            }
            // Navigate menu down
            if (menuSelected < (menuCount - 1)) {
                menuSelected = (byte) (menuSelected + 1);
            } else {
                menuSelected = maxZoom;
            }
            repaint();
            return;
        }

        // ── Select menu item ──────────────────────────────────────────────────
        if (action == Canvas.FIRE) {
            handleMenuAction();
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Route-cache loading  (full graph data in memory)
    // ════════════════════════════════════════════════════════════════════════

    private static boolean loadRouteStreams() {
        // Loads every node's edge list into flat arrays for loadSegment. Returns false when there
        // is no graph, a map bound reaches 65534, or memory runs out; in the last case every array
        // is released.
        if (graphNodeCount <= 0) {
            return false;
        }
        if ((maxX >= 65534) || (maxY >= 65534)) {
            return false;
        }

        try {
            distanceCache = new short[graphNodeCount];
            // One start index per 2048-node block, plus one for the partial last block. Example:
            // graphNodeCount 5000 gives limit 2; blocks 0 and 1 are full, and block 2 holds nodes 4096
            // to 4999.
            blockStarts = new int[graphNodeCount / 2048 + 1];
            blockOffsets = new short[graphNodeCount];
            edgeTargets   = new int[graphEdgeCount];
            edgeCosts   = new short[graphEdgeCount];

            try {
                DataInputStream blockStream;
                int edgeCount      = 0;  // number of edges read so far
                int limit = graphNodeCount / 2048;  // number of full 2048-node blocks

                for (int blockIdx = 0; blockIdx < limit; blockIdx++) {
                    // Edges of block blockIdx start at this edgeTargets index.
                    blockStarts[blockIdx] = edgeCount;

                    // Each r/N file begins with a 2-byte entry per node. Node 0's entry plus 32767
                    // is the distance from the end of that entry to node 0's record, and the
                    // records follow one another. Example: if records start right after 2048
                    // entries (byte 4096), the skip is 4094 and the stored value is -28673.
                    blockStream = new DataInputStream(resources.openStream("r/" + Integer.toString(blockIdx)));
                    // The skipped bytes land in buffer, so buffer must be at least that large.
                    blockStream.readFully(buffer, 0, 32767 + blockStream.readShort());

                    // Parse edge lists for every node in this block
                    for (int nodeIdx = blockIdx << 11;
                            nodeIdx < (1 + blockIdx << 11); nodeIdx++) {
                        // Offset of this node's first edge inside its block; it is a short, so one
                        // block may hold at most 32767 edges.
                        blockOffsets[nodeIdx] = (short) (edgeCount - blockStarts[blockIdx]);
                        // Signed count byte. A negative count means that many edges with 4-byte
                        // absolute target ids; a non-negative one means 2-byte targets relative to
                        // the node. Example: -3 reads three int/short pairs.
                        segmentTotal = (short) blockStream.readByte();

                        if (segmentTotal < 0) {
                            // Negative count: absolute target ids
                            segmentTotal = (byte) -segmentTotal;

                            for (int i = 0; i < segmentTotal; i++) {
                                edgeTargets[edgeCount] = blockStream.readInt();
                                edgeCosts[edgeCount] = blockStream.readShort();
                                edgeCount++;
                            }
                        } else {
                            // Non-negative count: target ids relative to this node
                            for (int i = 0; i < segmentTotal; i++) {
                                // Relative target: node 100 with a stored 5 points to node 105.
                                edgeTargets[edgeCount] = nodeIdx + blockStream.readShort();
                                edgeCosts[edgeCount] = blockStream.readShort();
                                edgeCount++;
                            }
                        }
                    }
                    blockStream.close();
                }

                // Last, partial block
                blockStarts[limit] = edgeCount;
                blockStream = new DataInputStream(resources.openStream("r/" + Integer.toString(limit)));
                blockStream.readFully(buffer, 0, 32767 + blockStream.readShort());

                for (int nodeIdx = limit << 11; nodeIdx < graphNodeCount; nodeIdx++) {
                    blockOffsets[nodeIdx] = (short) (edgeCount - blockStarts[limit]);
                    segmentTotal = (short) blockStream.readByte();

                    if (segmentTotal < 0) {
                        segmentTotal = (byte) -segmentTotal;

                        for (int i = 0; i < segmentTotal; i++) {
                            edgeTargets[edgeCount] = blockStream.readInt();
                            edgeCosts[edgeCount] = blockStream.readShort();
                            edgeCount++;
                        }
                    } else {
                        for (int i = 0; i < segmentTotal; i++) {
                            edgeTargets[edgeCount] = nodeIdx + blockStream.readShort();
                            edgeCosts[edgeCount] = blockStream.readShort();
                            edgeCount++;
                        }
                    }
                }
                blockStream.close();
            } catch (Exception e) {
                System.out.println("mc4 " + e.getMessage());
            }
            // Returns true even when a read inside failed; that failure is only logged as "mc4".
            return true;
        } catch (OutOfMemoryError e) {
            // Release all arrays before bailing out
            distanceCache = null;
            blockStarts = null;
            blockOffsets = null;
            edgeTargets = null;
            edgeCosts = null;
            System.gc();
            return false;
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Rendering helpers
    // ════════════════════════════════════════════════════════════════════════

    private final void drawLabel(int rawId) {
        // ── Unpack place type ─────────────────────────────────────────────────
        nodeType = (byte) (rawId / 1024000);
        // Draws one place icon and, from zoom 4 with labels on, its name wrapped into up to three
        // lines below it. rawId packs type * 1024000 + label id, so 2048005 is type 2, label 5.
        // nodeX/nodeY must already hold the place's map position.
        int screenX, screenY;

        // In rotate mode the place is turned around the cursor before scaling.
        if (rotateMode) {
            rotatePoint(nodeX, nodeY);
            screenX = rotatedX * zoomLevel - viewX;
            screenY = viewY - rotatedY * zoomLevel;
        } else {
            screenX = nodeX * zoomLevel - viewX;
            screenY = viewY - nodeY * zoomLevel;
        }

        // placeImage is a vertical strip of 16x16 icons. Types 0 to 22 use their own frame; higher
        // types share frame 23 at y 368. The HCENTER | VCENTER anchor centres the icon on the
        // point.
        if (nodeType < 23) {
            offscreenGraphics.drawRegion(placeImage, 0, 16 * nodeType, 16, 16, 0, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
        } else { // Default to the last one
            offscreenGraphics.drawRegion(placeImage, 0, 368, 16, 16, 0, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
        }

        // First text baseline: half the icon height below the point, plus one line.
        int labelY = screenY + 8 + fontHeight;

        if (!(showLabels && (zoomLevel > 3))) { // Hide labels
            return;
        }

        // ── Load label text for this place ───────────────────────────────────
        tempText = loadText(rawId % 1024000);

        // Empty when the label file failed or the label is blank.
        if (tempText.length() == 0) {
            return;
        }

        // ── Word-wrap label into up to 3 lines ───────────────────────────────
        int textEnd = tempText.length(), lineCount = 0, i = 0;

        // Splits at spaces into at most three lines; the third line takes the rest. Example:
        // "Saint John Street East" gives "Saint", "John" and "Street East".
        while ((i < textEnd) && (lineCount < 3)) {
            lineCount++;
            int lineStart = i;
            int spaceIdx  = tempText.indexOf(' ', i);
            if (spaceIdx == -1) {
                spaceIdx = textEnd;
            }
            if (lineCount == 3) {
                labelLines[lineCount - 1] = tempText.substring(lineStart);
            } else {
                labelLines[lineCount - 1] = tempText.substring(lineStart, spaceIdx);
            }
            if ((spaceIdx + 2) < textEnd) {
                i = spaceIdx + 1;
            } else {
                i = textEnd;
            }
        }
        // Text colour for place labels.
        offscreenGraphics.setColor(colors[8]);

        if (lineCount == 1) {
            offscreenGraphics.drawString(labelLines[0], screenX, labelY, Graphics.HCENTER | Graphics.BASELINE);
        } else if (lineCount == 2) {
            offscreenGraphics.drawString(labelLines[0], screenX, labelY, Graphics.HCENTER | Graphics.BASELINE);
            offscreenGraphics.drawString(labelLines[1], screenX, labelY + fontHeight, Graphics.HCENTER | Graphics.BASELINE);
        } else if (lineCount == 3) {
            offscreenGraphics.drawString(labelLines[0], screenX, labelY, Graphics.HCENTER | Graphics.BASELINE);
            offscreenGraphics.drawString(labelLines[1], screenX, labelY + fontHeight, Graphics.HCENTER | Graphics.BASELINE);
            offscreenGraphics.drawString(labelLines[2], screenX, labelY + (fontHeight << 1), Graphics.HCENTER | Graphics.BASELINE);
        } else {
            offscreenGraphics.drawString(tempText, screenX, labelY, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Coordinate helpers (map geometry)
    // ════════════════════════════════════════════════════════════════════════

    private static final void loadNodePos(int nodeIndex) {
        // Graph nodes in a tile pack type and x offset as type * 2400 + x, so x offsets must stay
        // below 2400. Example: a stored 7250 gives type 3 and x offset 50.
        nodeX = tileOriginX + tileData.nodeX[nodeIndex] % 2400;
        nodeY = tileOriginY + tileData.nodeY[nodeIndex];
        nodeType  = (byte) (tileData.nodeX[nodeIndex] / 2400);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Turn / compass helpers
    // ════════════════════════════════════════════════════════════════════════

    private static final void updateHeading(int x1, int y1, int x2, int y2) {
        // Sets heading from the step (x1, y1) to (x2, y2) in map units, in degrees
        // clockwise from increasing y; a zero step gives 0.
        int quadrant = 1, deg;

        // The first call after a reset only records the cursor's map point, with heading 0.
        if (lastX == -1) { // Initialize the last position
            lastX = (viewX + cursorX) / zoomLevel;
            lastY = (viewY - cursorY) / zoomLevel;
            heading   = 0;
            return;
        }

        // x1/y1 become the x and y differences, and lastX/lastY end at the second point.
        lastX = x1;
        lastY = y1;
        x1  = x2 - lastX;
        y1  = y2 - lastY;
        lastX = x2;
        lastY = y2;

        // Moves along an axis get exact headings without a table lookup.
        if ((x1 == 0) && (y1 == 0)) {
            heading = 0;
            return;
        }
        if ((x1 == 0) && (y1 > 0)) {
            heading = 0;
            return;
        }
        if ((x1 == 0) && (y1 < 0)) {
            heading = 180;
            return;
        }
        if ((x1 > 0) && (y1 == 0)) {
            heading = 90;
            return;
        }
        if ((x1 < 0) && (y1 == 0)) {
            heading = -90;
            return;
        }

        // Quadrant 1 has both differences positive. Quadrants 2 and 3 negate components, and
        // quadrant 4 swaps them, so the table search always sees a positive ratio.
        if ((x1 >= 0) && (y1 >= 0)) {
            quadrant = 1;
        } else if ((x1 < 0) && (y1 >= 0)) {
            quadrant   = 2;
            x1 = -x1;

        } else if ((x1 < 0) && (y1 < 0)) {
            quadrant   = 3;
            x1 = -x1;
            y1 = -y1;
        } else if ((x1 >= 0) && (y1 < 0)) {
            quadrant   = 4;
            x2   = x1;
            x1   = -y1;
            y1   = x2;
        }
        deg = 0;
        // The ratio times 10000 is matched against angleTable to find the degree. Example: dx 10
        // and dy 10 give 10000, about 45 degrees.
        x1      = (x1 * 10000) / y1;
        // Stops at the first degree whose table interval holds the ratio; if none does, deg ends
        // at 90.
        while (deg < 90) {
            if ((angleTable[deg] <= x1) && (x1 <= angleTable[deg + 1])) {
                break;
            }
            deg++;
        }
        // Maps the first-quadrant angle back: quadrant 2 negates it, 3 subtracts 180, 4 adds 90.
        if (quadrant == 2) {
            deg = -deg;
        } else if (quadrant == 3) {
            deg = deg - 180;
        } else if (quadrant == 4) {
            deg += 90;
        }
        heading = (short) deg;
    }

    /**
     * Returns the cosTable value for an angle in -360..360. Negative angles are folded by adding
     * 360, and each quadrant maps onto an index 0..90 with a sign.
     */
    private static final int cosLookup(int degrees) {
        int value;

        if (degrees < 0) {
            value = degrees + 360;
        } else {
            value = degrees;
        }

        if (90 < value && value <= 180) {
            value = cosTable[180 - value];
        } else if (180 < value && value <= 270) {
            value = -cosTable[value - 180];
        } else if (270 < value && value <= 360) {
            value = -cosTable[360 - value];
        } else {
            value = cosTable[value];
        }
        return value;
    }

    /**
     * Same folding as cosLookup, applied to sinTable.
     */
    private static final int sinLookup(int degrees) {
        int value;

        if (degrees >= 0) {
            value = degrees;
        } else {
            value = degrees + 360;
        }

        if (90 < value && value <= 180) {
            value = -sinTable[180 - value];
        } else if (180 < value && value <= 270) {
            value = -sinTable[value - 180];
        } else if (270 < value && value <= 360) {
            value = sinTable[360 - value];
        } else {
            value = sinTable[value];
        }
        return value;
    }

    /**
     * Rotates a map point around the cursor's map point by heading, using table values scaled by
     * 10000, and leaves the result in rotatedX/rotatedY. A heading of 0, or beyond ±270, returns
     * the point unchanged.
     */
    private static final void rotatePoint(int xr, int yr) {
        if ((heading != 0) && (heading <= 270) && (heading >= -270)) {
            int centerX = (viewX + cursorX) / zoomLevel;
            int centerY = (viewY - cursorY) / zoomLevel;
            int dx = xr - centerX;
            int dy = yr - centerY;
            // Table products are divided by 10000 to get back to map units.
            int rx = (dx * sinLookup(heading) - dy * cosLookup(heading)) / 10000;
            int ry = (dx * cosLookup(heading) + dy * sinLookup(heading)) / 10000;
            rotatedX = centerX + rx;
            rotatedY = centerY + ry;
            return;
        }
        rotatedX = xr;
        rotatedY = yr;
    }

    /**
     * Rotates pathX/pathY[0..segmentTotal) in place. The caller must load the vertices and
     * segmentTotal first and cannot rely on the unrotated values afterwards.
     */
    private static final void rotateRoute() {
        if (heading == 0) {
            return; // No rotation needed when heading north
        }
        for (short pl = 0; pl < segmentTotal; pl++) {
            rotatePoint(pathX[pl], pathY[pl]);
            pathX[pl] = rotatedX;
            pathY[pl] = rotatedY;
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Route rendering
    // ════════════════════════════════════════════════════════════════════════

    private static void drawRoute() {
        // Draws the route in colors[10], works out the next turn in rotate mode, and flags
        // intermediate waypoints. route is in map units; nothing of it is drawn while it is empty.
        if (route.count > 0) {
            int screenX = routeMinX * zoomLevel - viewX;
            int screenY = viewY - routeMinY * zoomLevel;
            int tiledX = routeMaxX * zoomLevel - viewX;
            int tiledY = viewY - routeMaxY * zoomLevel;

            // Everything is skipped when the route's scaled bounding box lies off screen.
            if ((tiledX > 0) && (screenX - screenWidth < 0)
                    && (tiledY - screenHeight < 0) && (screenY > 0)) { // draw the route

                // Load the route into pathX and pathY
                segmentTotal = route.count;
                System.arraycopy(route.xs, 0, pathX, 0, segmentTotal);
                System.arraycopy(route.ys, 0, pathY, 0, segmentTotal);

                if (rotateMode) {
                    rotateRoute();
                    // Work out the next turn
                    if (segmentTotal == 0) {
                        turnState = -3;
                    } else {
                        int rx = (viewX + cursorX) / zoomLevel;
                        int ry = (viewY - cursorY) / zoomLevel;

                        turnState = -3;
                        if ((routeMinX <= rx) && (rx <= routeMaxX) && (routeMinY <= ry) && (ry <= routeMaxY)) {
                            int linePos;

                            for (linePos = 0; linePos < segmentTotal - 1; linePos++) {
                                if ((pathX[linePos] <= rx) && (rx <= pathX[linePos + 1])
                                        && (pathY[linePos] <= ry) && (ry <= pathY[linePos + 1])) {
                                    int x1 = pathX[linePos];
                                    int y1 = pathY[linePos];
                                    int x2 = pathX[linePos + 1];
                                    int y2 = pathY[linePos + 1];
                                    boolean onSegment;

                                    // Check whether the position lies on the segment
                                    if (((rx - x1) == 0 && (ry - y1) == 0)
                                            || ((rx - x2) == 0 && (ry - y2) == 0)
                                            || ((x1 - x2) == 0 && (y1 - y2) == 0)) {
                                        onSegment = false;
                                    } else {
                                        int a = (rx - x1) * (rx - x1) + (ry - y1) * (ry - y1),
                                                b = (rx - x2) * (rx - x2) + (ry - y2) * (ry - y2),
                                                c = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2),
                                                product = a * b,
                                                d = c - a - b;

                                        onSegment = Math.abs(product * 4 - d * d) <= 10;
                                    }
                                    if (onSegment) {
                                        turnState = 0;
                                        break;
                                    }
                                }
                            }

                            if (turnState != -3) {
                                turnState = -3;
                                int q, i;
                                q = linePos + 1;
                                for (i = 0; i < routeLength; i++) {
                                    if (((linePos + 1) == routeNodes[i])) {
                                        if ((i + 1) < routeLength) {
                                            q = routeNodes[i + 1];
                                        } else {
                                            q = segmentTotal;
                                        }
                                        // Route node found on this segment
                                        turnState = 0;
                                        break;
                                    }
                                }

                                if (turnState != -3) {
                                    if ((((rx - pathX[linePos + 1]) * (rx - pathX[linePos + 1]))
                                            + ((ry - pathY[linePos + 1]) * (ry - pathY[linePos + 1]))) > 100) {
                                        // Too far from the next route node
                                        turnState = -3;
                                    } else {
                                        int ahead = linePos + 2;
                                        if ((linePos + 2) == q) {
                                            if (((pathX[linePos + 1] - pathX[linePos + 2]) * (pathX[linePos + 1] - pathX[linePos + 2]) + (pathY[linePos + 1] - pathY[linePos + 2]) * (pathY[linePos + 1] - pathY[linePos + 2])) > 20) {
                                                ahead = linePos + 2;
                                            } else if ((linePos + 4) < segmentTotal) {
                                                ahead = linePos + 4;
                                            } else {
                                                ahead++;
                                            }
                                        } else {
                                            if ((linePos + 4) < segmentTotal) {
                                                while (ahead < q) {
                                                    if (((ahead) < (linePos + 4))) {
                                                        ahead++;
                                                    } else {
                                                        break;
                                                    }
                                                }
                                            } else {
                                                while (ahead < q) {
                                                    if (((ahead) < (linePos + 3))) {
                                                        ahead++;
                                                    } else {
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        if (pathY[ahead] <= pathY[linePos + 1]) {
                                            if (pathX[ahead] < pathX[linePos + 1]) {
                                                turnState = -2;
                                            } else if (pathX[ahead] > pathX[linePos + 1]) {
                                                turnState = 2;
                                            }
                                        } else {
                                            int dx = pathX[ahead] - pathX[linePos + 1],
                                                    dy = pathY[ahead] - pathY[linePos + 1];
                                            int degrees, slope = (Math.abs(dx) * 10000) / dy;

                                            degrees = 0;
                                            while (degrees < 90) {
                                                if ((angleTable[degrees] <= slope) && (slope <= angleTable[degrees + 1])) { // get the angle
                                                    break;
                                                }
                                                degrees++;
                                            }

                                            if ((dx != 0) && (degrees > 25)) {
                                                if (degrees <= 55) { // slight turn
                                                    if (dx > 0) {
                                                        turnState = 1;
                                                    } else if (dx < 0) {
                                                        turnState = -1;
                                                    }
                                                } else if (degrees > 55) { // sharp turn
                                                    if (dx > 0) {
                                                        turnState = 2;
                                                    } else if (dx < 0) {
                                                        turnState = -2;
                                                    }
                                                }
                                            } else {
                                                turnState = 0; // straight on
                                            }
                                        }

                                        // Alert when close to the turning node
                                        turnAlertPending = (turnState != 0) && (Math.abs(rx - pathX[linePos + 1]) <= 4)
                                                && (Math.abs(ry - pathY[linePos + 1]) <= 4);
                                    }
                                }
                            }
                        }
                    }
                }

                // Draw the route segments
                for (int pl = 0; pl < segmentTotal - 1; pl++) {
                    offscreenGraphics.setColor(colors[10]);
                    screenX = pathX[pl] * zoomLevel - viewX;
                    screenY = viewY - pathY[pl] * zoomLevel;
                    tiledX = pathX[pl + 1] * zoomLevel - viewX;
                    tiledY = viewY - pathY[pl + 1] * zoomLevel;
                    if ((screenX > 0 || tiledX > 0) && (screenX - screenWidth < 0 || tiledX - screenWidth < 0)
                            && (screenY - screenHeight < 0 || tiledY - screenHeight < 0) && (screenY > 0 || tiledY > 0)) {
                        if ((routeLength > 0) && rotateMode && (zoomLevel >= 3)) { // thick line for rotate mode
                            if (zoomLevel == 3) {
                                offscreenGraphics.drawLine(screenX, screenY - 1, tiledX, tiledY - 1);
                                offscreenGraphics.drawLine(screenX - 1, screenY, tiledX - 1, tiledY);
                                offscreenGraphics.drawLine(screenX, screenY, tiledX, tiledY);
                                offscreenGraphics.drawLine(screenX + 1, screenY, tiledX + 1, tiledY);
                                offscreenGraphics.drawLine(screenX, screenY + 1, tiledX, tiledY + 1);
                            } else {
                                offscreenGraphics.drawLine(screenX - 1, screenY - 2, tiledX - 1, tiledY - 2);
                                offscreenGraphics.drawLine(screenX, screenY - 2, tiledX, tiledY - 2);
                                offscreenGraphics.drawLine(screenX + 1, screenY - 2, tiledX + 1, tiledY - 2);
                                offscreenGraphics.drawLine(screenX - 2, screenY - 1, tiledX - 2, tiledY - 1);
                                offscreenGraphics.drawLine(screenX - 1, screenY - 1, tiledX - 1, tiledY - 1);
                                offscreenGraphics.drawLine(screenX, screenY - 1, tiledX, tiledY - 1);
                                offscreenGraphics.drawLine(screenX + 1, screenY - 1, tiledX + 1, tiledY - 1);
                                offscreenGraphics.drawLine(screenX + 2, screenY - 1, tiledX + 2, tiledY - 1);
                                offscreenGraphics.drawLine(screenX - 2, screenY, tiledX - 2, tiledY);
                                offscreenGraphics.drawLine(screenX - 1, screenY, tiledX - 1, tiledY);
                                offscreenGraphics.drawLine(screenX, screenY, tiledX, tiledY);
                                offscreenGraphics.drawLine(screenX + 1, screenY, tiledX + 1, tiledY);
                                offscreenGraphics.drawLine(screenX + 2, screenY, tiledX + 2, tiledY);
                                offscreenGraphics.drawLine(screenX - 2, screenY + 1, tiledX - 2, tiledY + 1);
                                offscreenGraphics.drawLine(screenX - 1, screenY + 1, tiledX - 1, tiledY + 1);
                                offscreenGraphics.drawLine(screenX, screenY + 1, tiledX, tiledY + 1);
                                offscreenGraphics.drawLine(screenX + 1, screenY + 1, tiledX + 1, tiledY + 1);
                                offscreenGraphics.drawLine(screenX + 2, screenY + 1, tiledX + 2, tiledY + 1);
                                offscreenGraphics.drawLine(screenX - 1, screenY + 2, tiledX - 1, tiledY + 2);
                                offscreenGraphics.drawLine(screenX, screenY + 2, tiledX, tiledY + 2);
                                offscreenGraphics.drawLine(screenX + 1, screenY + 2, tiledX + 1, tiledY + 2);
                            }
                        } else { // thin line
                            offscreenGraphics.drawLine(screenX, screenY, tiledX, tiledY);
                        }
                    }
                }
            }
        }
        if (showFlagStart && (savedPointCount > 2)) { // Draw intermediate points
            offscreenGraphics.setColor(colors[9]);
            Image flagstart = imageLoader.loadImage("/drawable/flagstart.png");

            for (int i = 1; i < (savedPointCount - 1); i++) {
                int screenX;
                int screenY;
                if (rotateMode) {
                    rotatePoint(savedX[i], savedY[i]);
                    screenX = rotatedX * zoomLevel - viewX;
                    screenY = viewY - rotatedY * zoomLevel;
                } else {
                    screenX = savedX[i] * zoomLevel - viewX;
                    screenY = viewY - savedY[i] * zoomLevel;
                }
                if (screenX >= 0 && (screenX - screenWidth) <= 0 && (screenY - screenHeight) <= 0 && screenY >= 0) { // draw the flag
                    offscreenGraphics.drawImage(flagstart, screenX - 2, screenY + 2, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Map-page I/O
    // ════════════════════════════════════════════════════════════════════════

    private static String loadText(int rawId) {
        String str = "";
        try {
            DataInputStream file;
            int q  = pageBlocks / 1024;
            int pl = rawId >> 10;
            int i   = rawId % 1024;
            int labelStart, k = 1024;

            if (pl >= q) {
                k = pageBlocks - (q << 10);
            }

            file = new DataInputStream(resources.openStream("p/" + Integer.toString(pl)));
            file.readFully(buffer, 0, k * 10);
            if (i == 0) {
                labelStart = 0;
            } else {
                bufferPos = (i - 1) * 10;
                labelStart = readShort() + 1;
            }
            bufferPos   = i * 10;
            short labelEnd = readShort();
            str  = file.readUTF().substring(labelStart, labelEnd);
            file.close();
            if (uppercaseNames) {
                str = str.toUpperCase();
            }
        } catch (Exception e) {
            System.out.println("mc6 " + e.getMessage());
        }
        return str;
    }

    private static void loadWay(int wayId) {
        Byte cacheIdx = (Byte) (cacheMap.get(new Integer(wayId)));

        if (cacheIdx != null) { // Way in cache, load it
            byte cacheKey = cacheIdx.byteValue();

            tempText = uppercaseNames ? cacheEntries[cacheKey].name.toUpperCase()
                    : cacheEntries[cacheKey].name;
            nodeType = cacheEntries[cacheKey].type;
            oneWayFlag = cacheEntries[cacheKey].oneWay;
            segmentTotal = cacheEntries[cacheKey].pointCount;
            pathX[0] = cacheEntries[cacheKey].firstX;
            pathY[0] = cacheEntries[cacheKey].firstY;
            for (int i = 1; i < segmentTotal; i++) {
                pathX[i] = pathX[i - 1] + cacheEntries[cacheKey].deltaX[i];
                pathY[i] = pathY[i - 1] + cacheEntries[cacheKey].deltaY[i];
            }
            return;
        }
        // Find the next available slot
        if (++cacheIndex == 50) {
            cacheIndex = 0;
        }
        // Eject old way from cache
        cacheMap.remove(new Integer(cacheEntries[cacheIndex].id));

        try { // Stream data file
            InputStream file;
            file = resources.openStream("l" + Integer.toString((wayId >> 8) % 10)
                    + "/" + Integer.toString(wayId >> 8));
            new DataInputStream(file).readFully(buffer, 0, resources.available);
            file.close();
        } catch (Exception e) {
            System.out.println("mc7 " + e.getMessage());
        }
        bufferPos = (wayId % 256) << 2;
        int offset = readInt(); // offset of the way record
        bufferPos += offset;
        tempText      = readUtf();
        segmentTotal  = readShort();
        // Interpret node type and record
        oneWayFlag = 0;
        if (segmentTotal < 0) {
            oneWayFlag = 1; // Way is one way
            segmentTotal   = (short) -segmentTotal;
        }
        nodeType = (byte) (segmentTotal / 5000);
        segmentTotal %= 5000;
        // Load base vertex; all other vertices are relative displacements
        pathX[0] = readInt();
        pathY[0] = readInt();
        for (int i = 1; i < segmentTotal; i++) {
            pathX[i] = pathX[i - 1] + readShort();
            pathY[i] = pathY[i - 1] + readShort();
        }
        // Add the way into the cache
        cacheMap.put(new Integer(wayId), new Byte(cacheIndex));
        cacheEntries[cacheIndex].id = wayId;
        cacheEntries[cacheIndex].name = tempText;
        cacheEntries[cacheIndex].type = nodeType;
        cacheEntries[cacheIndex].oneWay = oneWayFlag;
        cacheEntries[cacheIndex].pointCount = segmentTotal;
        cacheEntries[cacheIndex].firstX = pathX[0];
        cacheEntries[cacheIndex].firstY = pathY[0];
        for (int i = 1; i < segmentTotal; i++) {
            cacheEntries[cacheIndex].deltaX[i] = (short) (pathX[i] - pathX[i - 1]);
            cacheEntries[cacheIndex].deltaY[i] = (short) (pathY[i] - pathY[i - 1]);
        }
        tempText = uppercaseNames ? tempText.toUpperCase() : tempText;
    }

    private final void drawWays(int wayId) {
        loadWay(wayId);
        // Set colour based on node type
        if (nodeType == 0) {
            offscreenGraphics.setColor(colors[2]);
        } else if (nodeType == 1) {
            offscreenGraphics.setColor(16744703);
        } else {
            offscreenGraphics.setColor(colors[nodeType + 1]);
        }

        int screenX, screenY;
        int tiledX, tiledY;

        for (int pl = 0; pl < segmentTotal - 1; pl++) {
            screenX = pathX[pl] - viewX;
            screenY = viewY - pathY[pl];
            tiledX = pathX[pl + 1] - viewX;
            tiledY = viewY - pathY[pl + 1];
            if ((screenX > 0 || tiledX > 0) && (screenX - screenWidth < 0 || tiledX - screenWidth < 0) && (screenY - screenHeight < 0 || tiledY - screenHeight < 0) && (screenY > 0 || tiledY > 0)) {
                if (nodeType == 1) { // dotted line
                    offscreenGraphics.setStrokeStyle(Graphics.DOTTED);
                    offscreenGraphics.drawLine(screenX, screenY, tiledX, tiledY);
                    offscreenGraphics.setStrokeStyle(Graphics.SOLID);
                } else {
                    offscreenGraphics.drawLine(screenX, screenY, tiledX, tiledY);
                }
            }
        }
    }

    private final void drawWaysWide(int wayId) {
        loadWay(wayId);
        // Set colour based on node type
        if (nodeType == 0) {
            offscreenGraphics.setColor(colors[2]);
        } else if (nodeType == 1) {
            offscreenGraphics.setColor(16744703);
        } else {
            offscreenGraphics.setColor(colors[nodeType + 1]);
        }

        int screenX, screenY;
        int tiledX, tiledY;

        for (int pl = 0; pl < segmentTotal - 1; pl++) {
            screenX = (pathX[pl] << 1) - viewX;
            screenY = viewY - (pathY[pl] << 1);
            tiledX = (pathX[pl + 1] << 1) - viewX;
            tiledY = viewY - (pathY[pl + 1] << 1);
            if ((screenX > 0 || tiledX > 0) && (screenX - screenWidth < 0 || tiledX - screenWidth < 0) && (screenY - screenHeight < 0 || tiledY - screenHeight < 0) && (screenY > 0 || tiledY > 0)) {
                if (nodeType == 1) { // dotted line
                    offscreenGraphics.setStrokeStyle(Graphics.DOTTED);
                    offscreenGraphics.drawLine(screenX, screenY, tiledX, tiledY);
                    offscreenGraphics.setStrokeStyle(Graphics.SOLID);
                } else {
                    offscreenGraphics.drawLine(screenX, screenY, tiledX, tiledY);
                }
            }
        }
    }

    private final void drawNamedWay(int wayId) {
        int screenX,  screenY;
        int tiledX, tiledY;
        int k = 0, i = 0, pl = -1, j = 0;

        loadWay(wayId);
        labelBuffer.delete(0, labelBuffer.length());
        labelBuffer.append(tempText);
        if (rotateMode) {
            rotateRoute();
        }

        // Set colour based on node type
        if (nodeType == 0) {
            offscreenGraphics.setColor(colors[2]);
        } else if (nodeType == 1) {
            offscreenGraphics.setColor(16744703);
        } else {
            offscreenGraphics.setColor(colors[nodeType + 1]);
        }

        for (int linePos = 0; linePos < segmentTotal - 1; linePos++) {
            screenX = pathX[linePos] * zoomLevel - viewX;
            screenY = viewY - pathY[linePos] * zoomLevel;
            tiledX = pathX[linePos + 1] * zoomLevel - viewX;
            tiledY = viewY - pathY[linePos + 1] * zoomLevel;

            if ((screenX > 0 || tiledX > 0) && (screenX - screenWidth < 0 || tiledX - screenWidth < 0) && (screenY - screenHeight < 0 || tiledY - screenHeight < 0) && (screenY > 0 || tiledY > 0)) {
                if (pl == -1) {
                    pl = linePos;
                }
                i = linePos + 1;
                // Visible way length
                k += Math.max(Math.abs(tiledX - screenX), Math.abs(tiledY - screenY));
                if ((zoomLevel != 3) && (nodeType != 0)) {
                    if ((zoomLevel > 3) || (nodeType == 5)) {
                        if (nodeType == 5) {
                            offscreenGraphics.drawLine(screenX, screenY - 1, tiledX, tiledY - 1);
                            offscreenGraphics.drawLine(screenX - 1, screenY, tiledX - 1, tiledY);
                            offscreenGraphics.drawLine(screenX, screenY, tiledX, tiledY);
                            offscreenGraphics.drawLine(screenX + 1, screenY, tiledX + 1, tiledY);
                            offscreenGraphics.drawLine(screenX, screenY + 1, tiledX, tiledY + 1);
                        } else if (nodeType == 1) { // dotted line
                            offscreenGraphics.setStrokeStyle(Graphics.DOTTED);
                            offscreenGraphics.drawLine(screenX, screenY, tiledX, tiledY);
                            offscreenGraphics.setStrokeStyle(Graphics.SOLID);
                        } else { // thick line when zoomed in
                            offscreenGraphics.drawLine(screenX - 1, screenY - 2, tiledX - 1, tiledY - 2);
                            offscreenGraphics.drawLine(screenX, screenY - 2, tiledX, tiledY - 2);
                            offscreenGraphics.drawLine(screenX + 1, screenY - 2, tiledX + 1, tiledY - 2);
                            offscreenGraphics.drawLine(screenX - 2, screenY - 1, tiledX - 2, tiledY - 1);
                            offscreenGraphics.drawLine(screenX - 1, screenY - 1, tiledX - 1, tiledY - 1);
                            offscreenGraphics.drawLine(screenX, screenY - 1, tiledX, tiledY - 1);
                            offscreenGraphics.drawLine(screenX + 1, screenY - 1, tiledX + 1, tiledY - 1);
                            offscreenGraphics.drawLine(screenX + 2, screenY - 1, tiledX + 2, tiledY - 1);
                            offscreenGraphics.drawLine(screenX - 2, screenY, tiledX - 2, tiledY);
                            offscreenGraphics.drawLine(screenX - 1, screenY, tiledX - 1, tiledY);
                            offscreenGraphics.drawLine(screenX, screenY, tiledX, tiledY);
                            offscreenGraphics.drawLine(screenX + 1, screenY, tiledX + 1, tiledY);
                            offscreenGraphics.drawLine(screenX + 2, screenY, tiledX + 2, tiledY);
                            offscreenGraphics.drawLine(screenX - 2, screenY + 1, tiledX - 2, tiledY + 1);
                            offscreenGraphics.drawLine(screenX - 1, screenY + 1, tiledX - 1, tiledY + 1);
                            offscreenGraphics.drawLine(screenX, screenY + 1, tiledX, tiledY + 1);
                            offscreenGraphics.drawLine(screenX + 1, screenY + 1, tiledX + 1, tiledY + 1);
                            offscreenGraphics.drawLine(screenX + 2, screenY + 1, tiledX + 2, tiledY + 1);
                            offscreenGraphics.drawLine(screenX - 1, screenY + 2, tiledX - 1, tiledY + 2);
                            offscreenGraphics.drawLine(screenX, screenY + 2, tiledX, tiledY + 2);
                            offscreenGraphics.drawLine(screenX + 1, screenY + 2, tiledX + 1, tiledY + 2);
                        }
                    }
                } else if (nodeType == 1) { // dotted line
                    offscreenGraphics.setStrokeStyle(Graphics.DOTTED);
                    offscreenGraphics.drawLine(screenX, screenY, tiledX, tiledY);
                    offscreenGraphics.setStrokeStyle(Graphics.SOLID);
                } else {
                    offscreenGraphics.drawLine(screenX, screenY - 1, tiledX, tiledY - 1);
                    offscreenGraphics.drawLine(screenX - 1, screenY, tiledX - 1, tiledY);
                    offscreenGraphics.drawLine(screenX, screenY, tiledX, tiledY);
                    offscreenGraphics.drawLine(screenX + 1, screenY, tiledX + 1, tiledY);
                    offscreenGraphics.drawLine(screenX, screenY + 1, tiledX, tiledY + 1);
                }
            }
        }
        if (k == 0) {
            return;
        }

        // Draw the way name along the visible part of the way
        if (showLength && (labelBuffer.length() != 0)
                && ((labelBuffer.length() * charWidth - k) <= 0)) {
            int m   = (k - (labelBuffer.length() + Math.abs(pl - i) - 1) * charWidth) / (charWidth << 1);
            int len = labelBuffer.length();

            offscreenGraphics.setColor(colors[7]);
            if (pathX[pl] <= pathX[i]) {
                for (int linePos = pl; linePos < i; linePos++) {
                    screenX = pathX[linePos] * zoomLevel - viewX;
                    screenY = viewY - pathY[linePos] * zoomLevel;
                    tiledX = pathX[linePos + 1] * zoomLevel - viewX;
                    tiledY = viewY - pathY[linePos + 1] * zoomLevel;
                    byte oneWay   = getWayFlag(pathX[linePos], pathY[linePos]);
                    int off;

                    if (Math.abs(tiledX - screenX) > Math.abs(tiledY - screenY)) {
                        off   = Math.abs(tiledX - screenX) / charWidth;
                    } else {
                        off   = Math.abs(tiledY - screenY) / charWidth;
                    }

                    for (int q = 0; q < off; q++) {
                        if (m > 0) {
                            m--; // Skip to centre the text
                        } else if ((q != 0) || (oneWay != 1) || (j >= len)
                                || (labelBuffer.charAt(j) == ' ')) {
                            if (j >= len) {
                                break; // Done with the text
                            }
                            offscreenGraphics.drawChar(labelBuffer.charAt(j), (screenX * off + (tiledX - screenX) * q) / off,
                                    (screenY * off + (tiledY - screenY) * q) / off + 5, Graphics.HCENTER | Graphics.BASELINE);
                            j++;
                        }
                    }
                }
            } else {
                for (int linePos = i; linePos > pl; linePos--) {
                    screenX = pathX[linePos] * zoomLevel - viewX;
                    screenY = viewY - pathY[linePos] * zoomLevel;
                    tiledX = pathX[linePos - 1] * zoomLevel - viewX;
                    tiledY = viewY - pathY[linePos - 1] * zoomLevel;
                    byte oneWay   = getWayFlag(pathX[linePos], pathY[linePos]);
                    int off;

                    if (Math.abs(tiledX - screenX) > Math.abs(tiledY - screenY)) {
                        off   = Math.abs(tiledX - screenX) / charWidth;
                    } else {
                        off   = Math.abs(tiledY - screenY) / charWidth;
                    }

                    for (int q = 0; q < off; q++) {
                        if (m > 0) {
                            m--; // Skip to centre the text
                        } else if ((q != 0) || (oneWay != 1) || (j >= len)
                                || (labelBuffer.charAt(j) == ' ')) {
                            if (j >= len) {
                                break; // Done with the text
                            }
                            offscreenGraphics.drawChar(labelBuffer.charAt(j), (screenX * off + (tiledX - screenX) * q) / off,
                                    (screenY * off + (tiledY - screenY) * q) / off + 5, Graphics.HCENTER | Graphics.BASELINE);
                            j++;
                        }
                    }
                }
            }
        }
        if (oneWayFlag == 1) {
            // Draw the one-way arrow on the middle visible segment
            int mid = pl + (i - pl >> 1);
            screenX = pathX[mid] * zoomLevel - viewX;
            screenY = viewY - pathY[mid] * zoomLevel;
            tiledX = pathX[mid + 1] * zoomLevel - viewX;
            tiledY = viewY - pathY[mid + 1] * zoomLevel;

            // arrow base at three quarters of the segment
            int xt = screenX * 3 + tiledX >> 2;
            int yt = screenY * 3 + tiledY >> 2;
            int arrow;
            if ((arrow = approxDistance(xt, yt, tiledX, tiledY)) >= 16) {
                int tipX = (xt * arrow + (tiledX << 4) - (xt << 4)) / arrow;
                int tipY = (yt * arrow + (tiledY << 4) - (yt << 4)) / arrow;
                offscreenGraphics.setColor(16742251);
                int midX = (xt + tipX) / 2;
                int midY = (yt + tipY) / 2;
                int dx = (midX + tipX) / 2 - midX;
                int dy = (midY + tipY) / 2 - midY;
                offscreenGraphics.drawLine(xt, yt, midX, midY);
                offscreenGraphics.fillTriangle(tipX, tipY, midX - dy, midY + dx, midX + dy, midY - dx);
            }
        }
    }

    private static final byte getWayFlag(int cx, int cy) {
        // Tells whether the point is one of the visible graph nodes
        Enumeration e = nearbyIds.elements();
        while (e.hasMoreElements()) {
            short i = ((Short) (e.nextElement())).shortValue();
            loadNodePos(i);
            if ((nodeX == cx) && (nodeY == cy)) {
                return 1;
            }
        }
        return 0;
    }

    private static final void fillPolygon(int[] x, int[] y, Stack ps) {
        int prv,
                nxt;
        while (x.length > 2) {
            int o; { // find the leftmost vertex

                int m = 0,
                        min = x[m];
                for (int q = 1; q < x.length; q++) {
                    if (x[q] < min) {
                        m   = q;
                        min = x[q];
                    }
                }
                o = m;
            }
            nxt = (o + 1) % x.length;
            prv = (o > 0) ? o - 1 : x.length - 1;

            int ip2 = -1;
            boolean ip_found = false;

            // check if any other vertex is inside the triangle formed by previous, current and next vertices.
            if (x.length > 3) {
                for (int q = 0; q < x.length; q++) {
                    if ((q != o) && (q != nxt) && (q != prv)
                            && GeometryUtil.isInsideTriangle(x[q], y[q], x[o], y[o], x[nxt], y[nxt], x[prv], y[prv])
                            && (!ip_found || (x[q] < x[ip2]))) {
                        ip2   = q;
                        ip_found = true;
                    }
                }
            }
            if (!ip_found) { // Is an ear tip, cut off:

                // draw it only if it touches the screen
                if ((x[o] >= 0 || x[nxt] >= 0 || x[prv] >= 0)
                        && (x[o] - screenWidth <= 0 || x[nxt] - screenWidth <= 0 || x[prv] - screenWidth <= 0)
                        && (y[o] >= 0 || y[nxt] >= 0 || y[prv] >= 0)
                        && (y[o] - screenHeight <= 0 || y[nxt] - screenHeight <= 0 || y[prv] - screenHeight <= 0)) {
                    offscreenGraphics.fillTriangle(x[o], y[o], x[nxt], y[nxt], x[prv], y[prv]);
                }

                // remove this vertex
                int r = o;
                int[] _y = y;
                int[] _x = x;
                int[] t = new int[_x.length - 1], // new x
                        b = new int[_y.length - 1]; // new y
                int k = 0,
                        j = 0;
                while (j < _x.length) {
                    if (j != r) {
                        t[k]   = _x[j];
                        b[k] = _y[j];
                        k++;
                    }
                    j++;
                }
                x = t;
                y = b;
            } else { // It's not an ear tip.

                // split the polygon in two at the inside vertex found.
                int r = o;
                int br = ip2;
                int[] _y = y;
                int[] _x = x;
                int len1,
                        len2; {
                    if (br < r) {
                        len1   = _x.length - r + br + 1;
                    } else {
                        len1   = br - r + 1;
                    }
                    len2   = _x.length - len1 + 2;
                }

                int[][] p1 = new int[2][len1],
                        p2 = new int[2][len2]; // new polygons
                int idx,
                        j = 0;
                while (j < len1) {
                    idx   = (r + j) % _x.length;
                    p1[0][j] = _x[idx];
                    p1[1][j] = _y[idx];
                    j++;
                }
                j = 0;
                while (j < len2) {
                    idx   = (br + j) % _x.length;
                    p2[0][j] = _x[idx];
                    p2[1][j] = _y[idx];
                    j++;
                }
                // Add the halves to the polygon stack
                ps.push(p2[1]); // y
                ps.push(p2[0]); // x
                ps.push(p1[1]); // y
                ps.push(p1[0]); // x
                break;
            }
        }
    }

    private static void drawFlags() {
        if (startX != -1) { // Draw the start flag
            int screenX;
            int screenY;

            if (rotateMode) {
                rotatePoint(startX, startY);
                screenX = rotatedX * zoomLevel - viewX;
                screenY = viewY - rotatedY * zoomLevel;
            } else {
                screenX = startX * zoomLevel - viewX;
                screenY = viewY - startY * zoomLevel;
            }
            if (screenX >= 0 && (screenX - screenWidth) <= 0 && (screenY - screenHeight) <= 0 && screenY >= 0) {
                Image flagstart = imageLoader.loadImage("/drawable/flagstart.png");
                offscreenGraphics.drawImage(flagstart, screenX - 2, screenY + 2, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (endX != -1) { // Draw the end flag
            int screenX;
            int screenY;

            if (rotateMode) {
                rotatePoint(endX, endY);
                screenX = rotatedX * zoomLevel - viewX;
                screenY = viewY - rotatedY * zoomLevel;
            } else {
                screenX = endX * zoomLevel - viewX;
                screenY = viewY - endY * zoomLevel;
            }
            if (screenX >= 0 && (screenX - screenWidth) <= 0 && (screenY - screenHeight) <= 0 && screenY >= 0) {
                Image flagend = imageLoader.loadImage("/drawable/flagend.png");
                offscreenGraphics.drawImage(flagend, screenX - 2, screenY + 2, Graphics.BOTTOM | Graphics.LEFT);
            } else if (!(rotateMode)) { // draw direction arrow to the off-screen end point
                offscreenGraphics.setColor(colors[7]);
                if ((viewX - endX * zoomLevel) >= 0) {
                    if ((endY * zoomLevel - viewY) >= 0) { // Up-left
                        offscreenGraphics.fillTriangle(
                                fontHeight + 10, fontHeight * 3 + 10,
                                fontHeight + 22, fontHeight * 3 + 10,
                                fontHeight + 10, fontHeight * 3 + 22);
                    } else if ((viewY - screenHeight - endY * zoomLevel) >= 0) { // Down-left
                        offscreenGraphics.fillTriangle(
                                fontHeight + 10, screenHeight - fontHeight - 10 - 30,
                                fontHeight + 22, screenHeight - fontHeight - 10 - 30,
                                fontHeight + 10, screenHeight - fontHeight - 22 - 30);
                    } else { // Left
                        offscreenGraphics.fillTriangle(
                                fontHeight + 10, screenHeight >> 1,
                                fontHeight + 18, (screenHeight >> 1) - 8,
                                fontHeight + 18, (screenHeight >> 1) + 8);
                    }
                } else if ((endX * zoomLevel - viewX - screenWidth) >= 0) {
                    if ((endY * zoomLevel - viewY) >= 0) { // Up-right
                        offscreenGraphics.fillTriangle(
                                screenWidth - fontHeight - 10, fontHeight * 3 + 10,
                                screenWidth - fontHeight - 22, fontHeight * 3 + 10,
                                screenWidth - fontHeight - 10, fontHeight * 3 + 22);
                    } else if ((viewY - screenHeight - endY * zoomLevel) >= 0) { // Down-right
                        offscreenGraphics.fillTriangle(
                                screenWidth - fontHeight - 10, screenHeight - fontHeight - 10 - 30,
                                screenWidth - fontHeight - 22, screenHeight - fontHeight - 10 - 30,
                                screenWidth - fontHeight - 10, screenHeight - fontHeight - 22 - 30);
                    } else { // Right
                        offscreenGraphics.fillTriangle(
                                screenWidth - fontHeight - 10, screenHeight >> 1,
                                screenWidth - fontHeight - 18, (screenHeight >> 1) - 8,
                                screenWidth - fontHeight - 18, (screenHeight >> 1) + 8);
                    }
                } else if ((endY * zoomLevel - viewY) >= 0) { // Up
                    offscreenGraphics.fillTriangle(
                            screenWidth >> 1, fontHeight * 3 + 10,
                            (screenWidth >> 1) - 8, fontHeight * 3 + 18,
                            (screenWidth >> 1) + 8, fontHeight * 3 + 18);
                } else if ((viewY - screenHeight - endY * zoomLevel) >= 0) { // Down
                    offscreenGraphics.fillTriangle(
                            screenWidth >> 1, screenHeight - fontHeight - 10 - 30,
                            (screenWidth >> 1) - 8, screenHeight - fontHeight - 18 - 30,
                            (screenWidth >> 1) + 8, screenHeight - fontHeight - 18 - 30);
                }
            }
        }

        // Draw the turn signal
        if (rotateMode) {
            int x = screenWidth >> 1,
                    y = cursorY - 48;

            offscreenGraphics.setColor(colors[7]);
            if (turnState == 0) { // straight on
                offscreenGraphics.fillTriangle(x, y, x - 8, y + 8, x + 8, y + 8);
                offscreenGraphics.fillRect(x - 3, y + 8, 6, 16);
            } else if (turnState == -1 || turnState == -2) { // left
                offscreenGraphics.fillTriangle(x, y, x - 12, y, x - 12, y + 12);
                offscreenGraphics.fillTriangle(x - 4, y + 4, x + 4, y + 12, x, y + 16);
                offscreenGraphics.fillTriangle(x - 4, y + 4, x - 8, y + 8, x, y + 16);
                offscreenGraphics.fillRect(x - 2, y + 12, 6, 12);
                // Alert audio
                if (turnAlertPending && voiceAlerts) {
                    try {
                        rightPlayer.deallocate();
                        leftPlayer.start();
                    } catch (MediaException e) {
                    }
                }
            } else if (turnState == 1 || turnState == 2) { // right
                offscreenGraphics.fillTriangle(x, y, x + 12, y, x + 12, y + 12);
                offscreenGraphics.fillTriangle(x + 4, y + 4, x - 4, y + 12, x, y + 16);
                offscreenGraphics.fillTriangle(x + 4, y + 4, x + 8, y + 8, x, y + 16);
                offscreenGraphics.fillRect(x - 4, y + 12, 6, 12);
                // Alert audio
                if (turnAlertPending && voiceAlerts) {
                    try {
                        leftPlayer.deallocate();
                        rightPlayer.start();
                    } catch (MediaException e) {
                    }
                }
            }
        }

        if (hasPointer) { // draw buttons
            offscreenGraphics.drawImage(menuImage, charWidth, screenHeight - charWidth, Graphics.BOTTOM | Graphics.LEFT);
            offscreenGraphics.drawImage(zoomImage, screenWidth - charWidth - 84, screenHeight - charWidth, Graphics.BOTTOM | Graphics.LEFT);
        }

        // Draw the scale
        int mt = 4950000 / (scale * zoomLevel);
        StringBuffer distanceText = new StringBuffer();

        if (mt > 1000) {
            int km = 4950 / (scale * zoomLevel);
            int m   = (49500 - scale * zoomLevel * 10 * km) / (scale * zoomLevel);
            distanceText.append(Integer.toString(km)).append(".").append(Integer.toString(m)).append(" km");
        } else {
            distanceText.append(Integer.toString(mt)).append(" m");
        }

        int barX = fontHeight + 16;
        int barY = fontHeight + 30;
        offscreenGraphics.setColor(colors[7]);
        offscreenGraphics.drawLine(barX - 4, barY, barX + 4, barY);
        offscreenGraphics.drawLine(barX, barY, barX, barY + 45);
        offscreenGraphics.drawLine(barX - 4, barY + 45, barX + 4, barY + 45);
        offscreenGraphics.drawString(distanceText.toString(), barX, barY + 45 + fontHeight, Graphics.HCENTER | Graphics.BASELINE);
        int markY = barY + 45 - 5 * (zoomLevel - 1);
        offscreenGraphics.setColor(colors[10]);
        offscreenGraphics.fillRect(barX - 1, markY - 1, 3, 3);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Node search
    // ════════════════════════════════════════════════════════════════════════

    private final void findNodeNear(int targetPX, int targetPY) {
        int  j, k,
                dist = maxX + maxY;

        nodeX = -1;
        nodeY = -1;
        Enumeration e = visibleIds.elements();
        while (e.hasMoreElements()) {
            short way = ((Short) (e.nextElement())).shortValue();
            loadWay(tileData.wayIds[way]);

            if ((nodeType != 0) && (nodeType != 1)
                    && (nodeType != 5)) {
                for (int linePos = 0; linePos < segmentTotal; linePos++) {
                    j = pathX[linePos];
                    k = pathY[linePos];
                    if (dist > (Math.abs(j - targetPX) + Math.abs(k - targetPY))) {
                        dist = Math.abs(j - targetPX) + Math.abs(k - targetPY);
                        nodeX = j;
                        nodeY = k;
                    }
                }
            }
        }
    }

    private static int findNearestNode(int at, int targetPX, int targetPY) {
        short closest = 0;
        int   k, diff, bX = 0, bY = 0, l = -1;

        if (nearbyIds.size() == 0) {
            return -1;
        }
        diff = maxX + maxY;
        Enumeration e = nearbyIds.elements();
        while (e.hasMoreElements()) {
            short node = ((Short) (e.nextElement())).shortValue();
            loadNodePos(node);
            k = Math.abs(nodeX - targetPX)
                    + Math.abs(nodeY - targetPY);
            if (diff > k) {
                // Snap to the closest node
                diff = k;
                bX   = nodeX;
                bY   = nodeY;
                closest = node;
            }
        }
        if (at == 1) {
            refX = bX;
            refY = bY;
        }
        // Read the graph id of the node
        try {
            DataInputStream d;
            d = new DataInputStream(resources.openStream(currentTileName));
            d.readFully(buffer, 0, 2 + (closest << 3));
            l = d.readInt();
            d.close();
        } catch (Exception e3) {
            System.out.println("mc11 " + e3.getMessage());
        }
        return l;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Route following
    // ════════════════════════════════════════════════════════════════════════

    /** Moves the view along the computed route until interrupted. */
    private final void animateRoute() {
        if (routeLength > 0 && route.count > 0) {
            infoBottom = "";
            rotateMode = showFlags;
            for (int p = route.position; p < route.count; p++) {
                if (interrupted) {
                    route.position = p;
                    rotateMode = false;
                    lastX = -1;
                    turnState = -3;
                    infoBottom = "";
                    return;
                }
                if (p > 0 && p < route.count - 3) {
                    repaintPending = findWaySegment(route.xs[p], route.ys[p], route.xs[p + 1], route.ys[p + 1]);
                }
                if (p == route.count - 1) {
                    repaintPending = true;
                    infoTop = readMessage(17);
                    infoBottom = "";
                }
                if (p < route.count - 1) {
                    int steps = Math.max(Math.abs(route.xs[p] - route.xs[p + 1]),
                            Math.abs(route.ys[p] - route.ys[p + 1])) >> 1;
                    for (int s = 0; s < steps; s++) {
                        if (interrupted) {
                            route.position = p;
                            rotateMode = false;
                            lastX = -1;
                            turnState = -3;
                            infoBottom = "";
                            return;
                        }
                        targetX = (route.xs[p] * steps + (route.xs[p + 1] - route.xs[p]) * s) / steps;
                        targetY = (route.ys[p] * steps + (route.ys[p + 1] - route.ys[p]) * s) / steps;
                        centerOn(targetX * zoomLevel, targetY * zoomLevel);
                        if (p < route.count - 3) {
                            updateHeading(route.xs[p], route.ys[p], route.xs[p + 1], route.ys[p + 1]);
                        }
                        fullRedraw = true;
                        render();
                        repaint();
                        try {
                            Thread.sleep(zoomLevel * 10);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    targetX = route.xs[p];
                    targetY = route.ys[p];
                    centerOn(targetX * zoomLevel, targetY * zoomLevel);
                    fullRedraw = true;
                    render();
                    repaint();
                }
            }
            route.position = 0;
            rotateMode = false;
            lastX = -1;
            turnState = -3;
        }
    }

    private static final void computeRouteBounds() {
        routeMinX = Integer.MAX_VALUE;
        routeMinY = Integer.MAX_VALUE;
        routeMaxX = 0;
        routeMaxY = 0;
        for (short i = 0; i < route.count; i++) {
            if (route.xs[i] < routeMinX) {
                routeMinX = route.xs[i];
            }
            if (route.ys[i] < routeMinY) {
                routeMinY = route.ys[i];
            }
            if (route.xs[i] > routeMaxX) {
                routeMaxX = route.xs[i];
            }
            if (route.ys[i] > routeMaxY) {
                routeMaxY = route.ys[i];
            }
        }
    }

    /**
     * Finds the visible way that links the two points; its vertex indices
     * are left in targetX / targetY.
     */
    private final boolean findWaySegment(int x1, int y1, int x2, int y2) {
        short best = 0;
        short savedHeading = heading;
        heading = 0;
        scratchDistance = maxPointsA;
        Enumeration e = visibleIds.elements();
        while (e.hasMoreElements()) {
            boolean hasFrom = false;
            boolean hasTo = false;
            short way = ((Short) e.nextElement()).shortValue();
            loadWay(tileData.wayIds[way]);
            if (nodeType != 0 && nodeType != 1 && nodeType != 5) {
                for (int p = 0; p < segmentTotal; p++) {
                    if (pathX[p] == x1 && pathY[p] == y1) {
                        hasFrom = true;
                        targetX = p;
                    }
                    if (pathX[p] == x2 && pathY[p] == y2) {
                        hasTo = true;
                        targetY = p;
                    }
                }
                if (hasFrom && hasTo) {
                    if (Math.abs(targetX - targetY) == 1) {
                        repaintPending = true;
                        infoTop = tempText;
                        heading = savedHeading;
                        return true;
                    }
                    if (Math.abs(targetX - targetY) < scratchDistance) {
                        scratchDistance = Math.abs(targetX - targetY);
                        best = way;
                    }
                }
            }
        }
        if (scratchDistance < maxPointsA) {
            loadWay(tileData.wayIds[best]);
            for (int p = 0; p < segmentTotal; p++) {
                if (pathX[p] == x1 && pathY[p] == y1) {
                    targetX = p;
                }
                if (pathX[p] == x2 && pathY[p] == y2) {
                    targetY = p;
                }
            }
            repaintPending = true;
            infoTop = tempText;
            heading = savedHeading;
            return true;
        }
        heading = savedHeading;
        return false;
    }

    /** Loads the map position of a graph node into nodeX / nodeY. */
    private static void loadGraphNode(int node) {
        if (node == endNode) {
            nodeX = refX;
            nodeY = refY;
            return;
        }
        try {
            InputStream file = resources.openStream("n/" + Integer.toString(node >> 12));
            new DataInputStream(file).readFully(buffer, 0, resources.available);
            file.close();
            bufferPos = 0;
            int baseX = readInt();
            int baseY = readInt();
            if (baseX < 0) {
                bufferPos += node % 4096 << 3;
                nodeX = readInt();
                nodeY = readInt();
            } else {
                bufferPos += node % 4096 << 2;
                nodeX = baseX + readShort();
                nodeY = baseY + readShort();
            }
            file.close();
        } catch (Exception e) {
            System.out.println("mc12 " + e.getMessage());
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Buffer readers
    // ════════════════════════════════════════════════════════════════════════

    public static final short readShort() {
        int value = buffer[bufferPos] << 8 | buffer[bufferPos + 1] & 0xff;
        bufferPos += 2;
        return (short) value;
    }

    public static final int readInt() {
        int value = (buffer[bufferPos] << 24) + ((buffer[bufferPos + 1] & 0xff) << 16)
                + ((buffer[bufferPos + 2] & 0xff) << 8) + (buffer[bufferPos + 3] & 0xff);
        bufferPos += 4;
        return value;
    }

    private static String readUtf() {
        String text = null;
        try {
            short length = readShort();
            text = new String(buffer, bufferPos, length, "UTF-8");
            bufferPos += length;
        } catch (Exception e) {
            System.out.println("mc13 " + e.getMessage());
        }
        return text;
    }

    /** Reads a short from the currently selected graph block buffer. */
    private static short readBlockShort() {
        int value = 0;
        if (blockSlot == 0) {
            value = blockBuf0[bufferPos] << 8 | blockBuf0[bufferPos + 1] & 0xff;
        } else if (blockSlot == 1) {
            value = blockBuf1[bufferPos] << 8 | blockBuf1[bufferPos + 1] & 0xff;
        } else if (blockSlot == 2) {
            value = blockBuf2[bufferPos] << 8 | blockBuf2[bufferPos + 1] & 0xff;
        } else if (blockSlot == 3) {
            value = blockBuf3[bufferPos] << 8 | blockBuf3[bufferPos + 1] & 0xff;
        }
        bufferPos += 2;
        return (short) value;
    }

    /** Loads the outgoing edges of a graph node into nextIds / nextCosts. */
    private static void loadSegment(int node) {
        if (routeCached) {
            int first = blockStarts[node >> 11] + blockOffsets[node];
            int end;
            if (node + 1 == graphNodeCount) {
                end = graphEdgeCount;
            } else {
                end = blockStarts[node + 1 >> 11] + blockOffsets[node + 1];
            }
            segmentTotal = (byte) (end - first);
            for (int i = 0; i < segmentTotal; i++) {
                nextIds[i] = edgeTargets[first + i];
                nextCosts[i] = edgeCosts[first + i];
            }
            return;
        }
        try {
            int block = node >> 11;
            blockSlot = -1;
            for (byte b = 0; b < 4; b++) {
                if (blockIds[b] == block) {
                    blockSlot = b;
                    break;
                }
            }
            if (blockSlot == -1) { // load the block into the next round-robin slot
                if (++blockNext == 4) {
                    blockNext = 0;
                }
                blockSlot = blockNext;
                blockIds[blockSlot] = block;
                InputStream file = resources.openStream("r/" + Integer.toString(block));
                int size = resources.available;
                if (blockSlot == 0) {
                    if (size > blockBuf0.length) {
                        blockBuf0 = new byte[size];
                    }
                    new DataInputStream(file).readFully(blockBuf0, 0, size);
                } else if (blockSlot == 1) {
                    if (size > blockBuf1.length) {
                        blockBuf1 = new byte[size];
                    }
                    new DataInputStream(file).readFully(blockBuf1, 0, size);
                } else if (blockSlot == 2) {
                    if (size > blockBuf2.length) {
                        blockBuf2 = new byte[size];
                    }
                    new DataInputStream(file).readFully(blockBuf2, 0, size);
                } else if (blockSlot == 3) {
                    if (size > blockBuf3.length) {
                        blockBuf3 = new byte[size];
                    }
                    new DataInputStream(file).readFully(blockBuf3, 0, size);
                }
                file.close();
            }
        } catch (Exception e) {
            System.out.println("mc14 " + e.getMessage());
        }
        bufferPos = node % 2048 << 1;
        int offset = 32767 + readBlockShort();
        bufferPos += offset;
        byte count = 0;
        if (blockSlot == 0) {
            count = blockBuf0[bufferPos];
        } else if (blockSlot == 1) {
            count = blockBuf1[bufferPos];
        } else if (blockSlot == 2) {
            count = blockBuf2[bufferPos];
        } else if (blockSlot == 3) {
            count = blockBuf3[bufferPos];
        }
        bufferPos++;
        if ((segmentTotal = (short) count) < 0) {
            // Negative count: absolute target ids
            segmentTotal = (byte) -segmentTotal;
            for (int i = 0; i < segmentTotal; i++) {
                int id = 0;
                if (blockSlot == 0) {
                    id = (blockBuf0[bufferPos] << 24) + ((blockBuf0[bufferPos + 1] & 0xff) << 16)
                            + ((blockBuf0[bufferPos + 2] & 0xff) << 8) + (blockBuf0[bufferPos + 3] & 0xff);
                } else if (blockSlot == 1) {
                    id = (blockBuf1[bufferPos] << 24) + ((blockBuf1[bufferPos + 1] & 0xff) << 16)
                            + ((blockBuf1[bufferPos + 2] & 0xff) << 8) + (blockBuf1[bufferPos + 3] & 0xff);
                } else if (blockSlot == 2) {
                    id = (blockBuf2[bufferPos] << 24) + ((blockBuf2[bufferPos + 1] & 0xff) << 16)
                            + ((blockBuf2[bufferPos + 2] & 0xff) << 8) + (blockBuf2[bufferPos + 3] & 0xff);
                } else if (blockSlot == 3) {
                    id = (blockBuf3[bufferPos] << 24) + ((blockBuf3[bufferPos + 1] & 0xff) << 16)
                            + ((blockBuf3[bufferPos + 2] & 0xff) << 8) + (blockBuf3[bufferPos + 3] & 0xff);
                }
                bufferPos += 4;
                nextIds[i] = id;
                nextCosts[i] = readBlockShort();
            }
        } else {
            // Target ids relative to this node
            for (int i = 0; i < segmentTotal; i++) {
                nextIds[i] = node + readBlockShort();
                nextCosts[i] = readBlockShort();
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Distance helpers
    // ════════════════════════════════════════════════════════════════════════

    private static final int weightedDistance(int x1, int y1, int x2, int y2) {
        int abs = Math.abs(x1 - x2);
        int abs1 = Math.abs(y1 - y2);
        return ((Math.min(abs, abs1) >> 1) + Math.max(abs, abs1)) * distanceWeight / 100;
    }

    private static final int approxDistance(int x1, int y1, int x2, int y2) {
        int abs = Math.abs(x1 - x2);
        int abs1 = Math.abs(y1 - y2);
        return (Math.min(abs, abs1) >> 1) + Math.max(abs, abs1);
    }

    /** Estimated remaining cost from a graph node to the destination node. */
    private final int wayCost(int node) {
        if (routeCached) {
            int cost = distanceCache[node] + 32767 << 3;
            if (unitMode == 1) {
                cost = cost * 1100 / (scale / 100 * 10);
            }
            return cost;
        }
        int found;
        if ((found = binarySearch(tileNodeIds, tileEntryCount, node)) > -1) {
            int cost = tileCosts[found] + 32767 << 3;
            if (unitMode == 1) {
                cost = cost * 1100 / (scale / 100 * 10);
            }
            return cost;
        }
        // Load the estimates of the distance tile holding this node
        loadGraphNode(node);
        int tileX = nodeX / tileWidth;
        int tileY = nodeY / tileHeight;
        int baseX = tileX * tileWidth;
        int baseY = tileY * tileHeight;
        try {
            DataInputStream file = new DataInputStream(resources.openStream("s" + Integer.toString(tileY % 10) + "/"
                    + Integer.toString(tileY) + "." + Integer.toString(tileX)));
            file.readFully(buffer, 0, 2);
            bufferPos = 0;
            tileEntryCount = readShort();
            file.readFully(buffer, 0, tileEntryCount << 3);
            bufferPos = 0;
            file.close();
        } catch (Exception e) {
            System.out.println("mc15 " + e.getMessage());
        }
        tileNodeIds = new int[tileEntryCount];
        tileCosts = new short[tileEntryCount];
        for (int i = 0; i < tileEntryCount; i++) {
            tileNodeIds[i] = readInt();
            int px = baseX + readShort() % 2400;
            int py = baseY + readShort();
            tileCosts[i] = (short) (Math.min(weightedDistance(px, py, refX, refY) >> 3, 65534) - 32767);
        }
        int index = binarySearch(tileNodeIds, tileEntryCount, node);
        int cost = tileCosts[index] + 32767 << 3;
        if (unitMode == 1) {
            cost = cost * 1100 / (scale / 100 * 10);
        }
        return cost;
    }

    private static final int binarySearch(int[] values, int count, int key) {
        int low = 0;
        int high = count - 1;
        if (count == 0) {
            return -1;
        }
        while (low <= high) {
            int mid = (low + high) / 2;
            if (values[mid] == key) {
                return mid;
            }
            if (values[mid] > key) {
                high = mid - 1;
                continue;
            }
            low = mid + 1;
        }
        return -1;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Priority heap (node ids in pathX, costs in pathY, 1-based)
    // ════════════════════════════════════════════════════════════════════════

    private static final void heapPush(int node, int cost) {
        heapSize++;
        pathX[heapSize] = node;
        pathY[heapSize] = cost;
        for (int pos = heapSize; pos != 1 && pathY[pos] <= pathY[pos >> 1]; pos >>= 1) {
            int t = pathX[pos >> 1];
            pathX[pos >> 1] = pathX[pos];
            pathX[pos] = t;
            int c = pathY[pos >> 1];
            pathY[pos >> 1] = pathY[pos];
            pathY[pos] = c;
        }
    }

    private static final void heapUpdate(int node, int cost) {
        int pos;
        for (pos = 1; pos <= heapSize && pathX[pos] != node; pos++) {
        }
        pathY[pos] = cost;
        for (; pos != 1 && pathY[pos] <= pathY[pos >> 1]; pos >>= 1) {
            int t = pathX[pos >> 1];
            pathX[pos >> 1] = pathX[pos];
            pathX[pos] = t;
            int c = pathY[pos >> 1];
            pathY[pos >> 1] = pathY[pos];
            pathY[pos] = c;
        }
    }

    private static final void heapPop() {
        pathX[1] = pathX[heapSize];
        pathY[1] = pathY[heapSize];
        heapSize--;
        int pos = 1;
        while (true) {
            int parent = pos;
            if ((pos << 1) + 1 <= heapSize) {
                if (pathY[parent] >= pathY[parent << 1]) {
                    pos = parent << 1;
                }
                if (pathY[pos] >= pathY[(parent << 1) + 1]) {
                    pos = (parent << 1) + 1;
                }
            } else if (parent << 1 <= heapSize && pathY[parent] >= pathY[parent << 1]) {
                pos = parent << 1;
            }
            if (parent == pos) {
                return;
            }
            int t = pathX[parent];
            pathX[parent] = pathX[pos];
            pathX[pos] = t;
            int c = pathY[parent];
            pathY[parent] = pathY[pos];
            pathY[pos] = c;
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Shortest-path search
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Best-first search with a distance estimate between two graph nodes.
     * Each open entry holds {cost, cost + estimate, node ids of the path...};
     * the found path is stored in routeNodes[0..routeLength-1].
     *
     * @return true if a path was found, false otherwise
     */
    private final boolean findPath(int srcNode, int dstNode) {
        Hashtable pathFrontier   = new Hashtable();  // node -> path array
        Hashtable visited  = new Hashtable();  // node -> final cost
        int[]        pathNode;

        routeLength = 0;
        heapSize  = 0;
        pathNode = new int[3];
        pathNode[0] = 0;
        pathNode[1] = pathNode[0] + wayCost(srcNode);
        pathNode[pathNode.length - 1] = srcNode;
        pathFrontier.put(new Integer(srcNode), pathNode);
        heapPush(srcNode, pathNode[1]);

        while (!pathFrontier.isEmpty()) {
            if (interrupted) {
                pathFrontier   = null;
                visited  = null;
                tileNodeIds  = null;
                tileCosts = null;
                tileEntryCount    = 0;
                return false;
            }

            int currentNode = pathX[1];
            Integer sourceKey   = new Integer(currentNode);
            int[] currentPath = (int[]) pathFrontier.get(sourceKey);
            int pathSize    = currentPath.length;
            int totalCost = currentPath[1];

            if (currentNode == dstNode) { // Path found
                routeLength    = 0;
                tileNodeIds  = null;
                tileCosts    = null;
                tileEntryCount = 0;
                for (int i = 2; i < pathSize; i++) {
                    routeNodes[routeLength] = currentPath[i];
                    routeLength++;
                    if (routeLength == 1023) { // Path too long
                        pathFrontier   = null;
                        visited  = null;
                        routeLength = 0;
                        route.position  = 0;
                        infoTop   = readMessage(18);
                        scratchDistance   = 0;
                        return false;
                    }
                }
                pathFrontier   = null;
                visited  = null;
                if ((scratchDistance = approxDistance(startX, startY, endX, endY)) > 1024) {
                    routeLength = 0;
                    route.position  = 0;
                }
                if (unitMode == 1) {
                    // Set message and duration
                    infoTop = readMessage(19);
                    infoBottom   = readMessage(20) + Integer.toString(totalCost / 3600) + ":"
                            + Integer.toString(totalCost / 60 % 60) + readMessage(21);
                } else {
                    // Set message and length
                    infoTop = readMessage(22);
                    infoBottom   = readMessage(23) + formatDistance(totalCost);
                }
                scratchDistance   = totalCost;
                return true;
            }

            pathFrontier.remove(sourceKey);
            heapPop();
            visited.put(sourceKey, new Integer(totalCost));
            loadSegment(currentNode);

            for (int i = 0; i < segmentTotal; i++) {
                int key = nextIds[i];
                // Skip the edge back to the previous node
                if ((pathSize > 3) && (currentPath[pathSize - 2] == key)) {
                    continue;
                }
                if (visited.get(new Integer(key)) != null) {
                    continue; // This node has already been evaluated
                }

                int newCost = currentPath[0];
                int a, b;
                short raw = nextCosts[i];

                if (raw < 0) {
                    b = 20;
                    a = -raw;
                } else {
                    b = 10;
                    a = raw;
                }
                if (a > 20000) {
                    a = 20000 + ((a - 20000) << 3);
                }
                if (unitMode == 1) {
                    a = (a * 1100) / (scale / 100 * b) + unitOffset;
                }

                newCost += a;
                int[] known;

                if ((known = (int[]) pathFrontier.get(new Integer(key))) == null) {
                    // Node is new
                    int[] extended = new int[pathSize + 1];
                    System.arraycopy(currentPath, 0, extended, 0, pathSize);
                    extended[pathSize] = key;
                    extended[0]  = newCost;
                    extended[1]  = newCost + wayCost(key);
                    pathFrontier.put(new Integer(key), extended);
                    heapPush(key, extended[1]);
                } else if (newCost < known[0]) {
                    // Cheaper path found
                    int[] extended = new int[pathSize + 1];
                    System.arraycopy(currentPath, 0, extended, 0, pathSize);
                    extended[pathSize] = key;
                    extended[0]  = newCost;
                    extended[1]  = newCost + wayCost(key);
                    pathFrontier.remove(new Integer(key));
                    pathFrontier.put(new Integer(key), extended);
                    heapUpdate(key, extended[1]);
                }
            }
        }
        // No path possible
        infoTop    = readMessage(24);
        scratchDistance = 0;
        return false;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Way snapping
    // ════════════════════════════════════════════════════════════════════════

    private final void snapToWay(int tX, int tY) {
        int baX = 0, baY = 0;
        int p = 400;
        snapped = false;
        Enumeration e = visibleIds.elements();
        while (e.hasMoreElements()) {
            short way = ((Short) (e.nextElement())).shortValue();
            // Check the way bounds are near the point
            int j = tileOriginX + tileData.wayMinX[way];
            int k = tileOriginY + tileData.wayMinY[way];
            int l = tileOriginX + tileData.wayMaxX[way];
            int m = tileOriginY + tileData.wayMaxY[way];
            if (((viewX + tX - 20 - l * zoomLevel) < 0)
                    && ((j * zoomLevel - viewX - tX - 20) < 0)
                    && ((viewY - tY - 20 - m * zoomLevel) < 0)
                    && ((k * zoomLevel - viewY + tY - 20) < 0)) {
                loadWay(tileData.wayIds[way]);
                // For all way node pairs
                for (int linePos = 0; linePos < segmentTotal - 1; linePos++) {
                    if (((viewX + tX - 20 - pathX[linePos] * zoomLevel) < 0
                            || (viewX + tX - 20 - pathX[linePos + 1] * zoomLevel) < 0)
                            && ((pathX[linePos] * zoomLevel - viewX - tX - 20) < 0
                            || (pathX[linePos + 1] * zoomLevel - viewX - tX - 20) < 0)
                            && ((viewY - tY - 20 - pathY[linePos] * zoomLevel) < 0
                            || (viewY - tY - 20 - pathY[linePos + 1] * zoomLevel) < 0)
                            && ((pathY[linePos] * zoomLevel - viewY + tY - 20) < 0
                            || (pathY[linePos + 1] * zoomLevel - viewY + tY - 20) < 0)) {
                        int sx = pathX[linePos] * zoomLevel - viewX; // Start X
                        int sy = viewY - pathY[linePos] * zoomLevel; // Start Y
                        int ex = pathX[linePos + 1] * zoomLevel - viewX; // End X
                        int ey = viewY - pathY[linePos + 1] * zoomLevel; // End Y
                        int o   = ex - sx;
                        int n   = ey - sy;
                        int nearest       = 1000000;
                        int bpX = 0, bpY = 0;

                        // Zero-length segment, check one point
                        if ((o == 0) && (n == 0)) {
                            targetX = sx;
                            targetY = sy;
                            scratchDistance  = (targetX - tX) * (targetX - tX)
                                    + (targetY - tY) * (targetY - tY);
                        } else {
                            int q = Math.max(Math.abs(o), Math.abs(n)) >> 1;
                            // Check points along the segment
                            for (int linePos2 = 0; linePos2 < q; linePos2++) {
                                int pX = (sx * q + o * linePos2) / q;
                                int pY = (sy * q + n * linePos2) / q;

                                scratchDistance  = (tX - pX) * (tX - pX)
                                        + (tY - pY) * (tY - pY);
                                if (nearest > scratchDistance) {
                                    nearest   = scratchDistance;
                                    bpX = pX;
                                    bpY = pY;
                                }
                            }
                            targetX = bpX;
                            targetY = bpY;
                            scratchDistance  = nearest;
                        }
                        // Keep the closest point found so far
                        if ((p - scratchDistance) > 0) {
                            p   = scratchDistance;
                            snapped = true;
                            infoTop     = tempText;
                            baX      = targetX;
                            baY      = targetY;
                        }
                    }
                }
            }
        }
        if (snapped) {
            targetX = baX;
            targetY = baY;
            if (endX != -1) {
                infoBottom   = "";
            }
        }
    }

    private static final String distanceToStart(int targetPX, int targetPY) {
        scratchDistance = approxDistance((viewX + cursorX) / zoomLevel, (viewY - cursorY) / zoomLevel,
                targetPX, targetPY);
        return formatDistance(scratchDistance);
    }

    private static final String formatDistance(int length) {
        if (useMiles) {
            StringBuffer distance = new StringBuffer().append(length * 68 / (scale / 1000));

            if (distance.length() == 1) {
                distance.insert(0, "0.00");
            } else if (distance.length() == 2) {
                distance.insert(0, "0.0");
            } else if (distance.length() == 3) {
                distance.insert(0, "0.");
            } else {
                distance.insert(distance.length() - 3, ".");
            }
            return distance.append(" mi").toString();
        } else {
            StringBuffer distance    = new StringBuffer().append(length * 110 / (scale / 1000));

            if (distance.length() == 1) {
                distance.insert(0, "0.00");
            } else if (distance.length() == 2) {
                distance.insert(0, "0.0");
            } else if (distance.length() == 3) {
                distance.insert(0, "0.");
            } else {
                distance.insert(distance.length() - 3, ".");
            }
            return distance.append(" km").toString();
        }
    }

    public static final String distanceText(int targetPX, int targetPY, int b) {
        scratchDistance = approxDistance((viewX + cursorX) / zoomLevel, (viewY - cursorY) / zoomLevel,
                targetPX, targetPY);
        if (b == 5) {
            return formatDistance(scratchDistance);
        }
        if (useMiles) {
            if ((scratchDistance * 68 / scale) <= b) {
                return formatDistance(scratchDistance);
            } else {
                return "OutOf";
            }
        } else {
            if ((scratchDistance * 110 / scale) <= b) {
                return formatDistance(scratchDistance);
            } else {
                return "OutOf";
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Map rendering
    // ════════════════════════════════════════════════════════════════════════

    private final void render() {
        int l = 0; // progress marker printed on failure
        offscreenGraphics.setColor(colors[0]);
        offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        try {
            if (showAreas) { // Draw the filled areas
                short areas = tileData.areaCount;
                for (int pl = 0; pl < areas; pl++) {
                    l = 1;
                    int j = (tileOriginX + tileData.areaMinX[pl]) * zoomLevel - viewX;
                    int k = viewY - (tileOriginY + tileData.areaMinY[pl]) * zoomLevel;
                    int xx = (tileOriginX + tileData.areaMaxX[pl]) * zoomLevel - viewX;
                    int yy = viewY - (tileOriginY + tileData.areaMaxY[pl]) * zoomLevel;
                    if ((xx > 0) && ((j - screenWidth) < 0)
                            && ((yy - screenHeight) < 0) && (k > 0)) {
                        l   = 2;
                        int q = tileData.areaIds[pl];
                        new MarkerPainter();
                        try {
                            Byte cached;
                            if ((cached = (Byte) areaCacheMap.get(new Integer(q))) != null) {
                                byte i2 = cached.byteValue();
                                nodeType = areaCacheEntries[i2].type;
                                segmentTotal = areaCacheEntries[i2].pointCount;
                                pathX[0] = areaCacheEntries[i2].firstX;
                                pathY[0] = areaCacheEntries[i2].firstY;
                                for (int pl2 = 1; pl2 < segmentTotal; pl2++) {
                                    pathX[pl2] = pathX[pl2 - 1] + areaCacheEntries[i2].deltaX[pl2];
                                    pathY[pl2] = pathY[pl2 - 1] + areaCacheEntries[i2].deltaY[pl2];
                                }
                            } else { // Find the next available slot
                                if (++areaCacheIndex == 8) {
                                    areaCacheIndex = 0;
                                }
                                areaCacheMap.remove(new Integer(areaCacheEntries[areaCacheIndex].id));
                                try { // Stream data file
                                    InputStream file;
                                    file = resources.openStream("g/" + Integer.toString(q >> 7));
                                    new DataInputStream(file).readFully(buffer, 0, resources.available);
                                    file.close();
                                } catch (Exception e3) {
                                    System.out.println("mc8 " + e3.getMessage());
                                }
                                bufferPos = (q % 128) << 1;
                                int offset = 32767 + readShort(); // offset of the area record
                                bufferPos += offset;
                                // Interpret node type and record
                                nodeType = (byte) ((segmentTotal = readShort()) / 5000);
                                segmentTotal %= 5000;
                                // Load base vertex; all other vertices are relative displacements
                                pathX[0] = readInt();
                                pathY[0] = readInt();
                                for (int i2 = 1; i2 < segmentTotal; i2++) {
                                    pathX[i2] = pathX[i2 - 1] + readShort();
                                    pathY[i2] = pathY[i2 - 1] + readShort();
                                }
                                areaCacheMap.put(new Integer(q), new Byte(areaCacheIndex));
                                areaCacheEntries[areaCacheIndex].id = q;
                                areaCacheEntries[areaCacheIndex].type = nodeType;
                                areaCacheEntries[areaCacheIndex].pointCount = segmentTotal;
                                areaCacheEntries[areaCacheIndex].firstX = pathX[0];
                                areaCacheEntries[areaCacheIndex].firstY = pathY[0];
                                for (int i2 = 1; i2 < segmentTotal; i2++) {
                                    areaCacheEntries[areaCacheIndex].deltaX[i2] = (short) (pathX[i2] - pathX[i2 - 1]);
                                    areaCacheEntries[areaCacheIndex].deltaY[i2] = (short) (pathY[i2] - pathY[i2 - 1]);
                                }
                            }
                            if (rotateMode) {
                                rotateRoute();
                            }
                            int lines[] = new int[segmentTotal];
                            int tris[]= new int[segmentTotal];

                            for (short linePos = 0; linePos < segmentTotal; linePos++) { // to screen coordinates
                                lines[linePos] = pathX[linePos] * zoomLevel - viewX;
                                tris[linePos] = viewY - pathY[linePos] * zoomLevel;
                            }

                            Stack tp = new Stack();
                            offscreenGraphics.setColor(colors[nodeType + 1]);
                            fillPolygon(lines, tris, tp);
                            while (!tp.isEmpty()) {
                                fillPolygon(
                                        (int[]) tp.pop(), // x
                                        (int[]) tp.pop(), // y
                                        tp);
                            }
                        } catch (Exception e) {
                            System.out.println("mc9 " + e.getMessage());
                        }
                    }
                }
            }

            if (zoomLevel == 1) {
                visiblePlaceIds.removeAllElements();
                nearbyIds.removeAllElements();
                visibleIds.removeAllElements();
                // Loop through ways
                short ways = tileData.wayCount;
                for (int pl = 0; pl < ways; pl++) {
                    l = 3;
                    int k = (tileOriginX + tileData.wayMinX[pl]) - viewX;
                    int wm = viewY - (tileOriginY + tileData.wayMinY[pl]);
                    int xx = (tileOriginX + tileData.wayMaxX[pl]) - viewX;
                    int yy = viewY - (tileOriginY + tileData.wayMaxY[pl]);
                    if ((xx > 0) && ((k - screenWidth) < 0)
                            && ((yy - screenHeight) < 0) && (wm > 0)
                            && (((xx - k) * (xx - k)) + ((yy - wm) * (yy - wm)) - ((screenHeight * screenHeight) >> 2)) >= 0) {
                        // Only large ways are drawn
                        l = 4;
                        drawWays(tileData.wayIds[pl]);
                    }
                }
                l = 5;
                drawRoute();
                l = 6;
                drawFlags();
                routeDirty = false;
                snapped = false;
                return;
            }
            if (zoomLevel == 2) {
                visiblePlaceIds.removeAllElements();
                nearbyIds.removeAllElements();
                visibleIds.removeAllElements();
                // Loop through nodes
                short nodes = tileData.nodeCount;
                for (int linePos2 = nodes - 1; linePos2 >= 0; linePos2--) {
                    l = 7;
                    loadNodePos(linePos2);
                    int k = (nodeX << 1) - viewX;
                    int wm = viewY - (nodeY << 1);
                    if (k >= 0 && (k - screenWidth) <= 0
                            && (wm - screenHeight) <= 0 && wm >= 0) {
                        nearbyIds.addElement(new Short((short) linePos2));
                    }
                }
                // Loop through ways
                short ways = tileData.wayCount;
                for (int pl = 0; pl < ways; pl++) {
                    l = 8;
                    int k = ((tileOriginX + tileData.wayMinX[pl]) << 1) - viewX;
                    int wm = viewY - ((tileOriginY + tileData.wayMinY[pl]) << 1);
                    int xx = ((tileOriginX + tileData.wayMaxX[pl]) << 1) - viewX;
                    int yy = viewY - ((tileOriginY + tileData.wayMaxY[pl]) << 1);
                    if ((xx > 0) && ((k - screenWidth) < 0)
                            && ((yy - screenHeight) < 0) && (wm > 0)) {
                        l = 9;
                        drawWaysWide(tileData.wayIds[pl]);
                        visibleIds.addElement(new Short((short) pl));
                    }
                }
                l = 10;
                drawRoute();
                l = 11;
                drawFlags();
                routeDirty = false;
                snapped = false;
                return;
            }
            if (routeDirty && !busy) {
                // Reuse the visible way list
                Enumeration e = visibleIds.elements();
                while (e.hasMoreElements()) {
                    l = 12;
                    short way = ((Short) e.nextElement()).shortValue();
                    int k = (tileOriginX + tileData.wayMinX[way]) * zoomLevel - viewX;
                    int wm = viewY - (tileOriginY + tileData.wayMinY[way]) * zoomLevel;
                    int xx = (tileOriginX + tileData.wayMaxX[way]) * zoomLevel - viewX;
                    int yy = viewY - (tileOriginY + tileData.wayMaxY[way]) * zoomLevel;
                    if ((xx > 0) && ((k - screenWidth) < 0)
                            && ((yy - screenHeight) < 0) && (wm > 0)) {
                        l = 13;
                        drawNamedWay(tileData.wayIds[way]);
                    }
                }
            } else {
                nearbyIds.removeAllElements();
                visibleIds.removeAllElements();
                short nodes = tileData.nodeCount;
                for (int linePos2 = nodes - 1; linePos2 >= 0; linePos2--) {
                    l = 14;
                    loadNodePos(linePos2);
                    int k = nodeX * zoomLevel - viewX;
                    int wm = viewY - nodeY * zoomLevel;
                    if (k >= 0 && (k - screenWidth) <= 0
                            && (wm - screenHeight) <= 0 && wm >= 0) {
                        nearbyIds.addElement(new Short((short) linePos2));
                    }
                }
                short ways = tileData.wayCount;
                for (int pl = 0; pl < ways; pl++) {
                    l = 15;
                    int k = (tileOriginX + tileData.wayMinX[pl]) * zoomLevel - viewX;
                    int wm = viewY - (tileOriginY + tileData.wayMinY[pl]) * zoomLevel;
                    int xx = (tileOriginX + tileData.wayMaxX[pl]) * zoomLevel - viewX;
                    int yy = viewY - (tileOriginY + tileData.wayMaxY[pl]) * zoomLevel;
                    if ((xx > 0) && ((k - screenWidth) < 0)
                            && ((yy - screenHeight) < 0) && (wm > 0)) {
                        l = 16;
                        drawNamedWay(tileData.wayIds[pl]);
                        visibleIds.addElement(new Short((short) pl));
                    }
                }
            }

            if (routeDirty && (zoomLevel > 3) && !busy) {
                // Reuse the visible place list
                Enumeration e = visiblePlaceIds.elements();
                while (e.hasMoreElements()) {
                    l = 17;
                    short place = ((Short) e.nextElement()).shortValue();
                    int j = (tileOriginX + tileData.placeX[place]) * zoomLevel - viewX;
                    int wm = viewY - (tileOriginY + tileData.placeY[place]) * zoomLevel;
                    if (j >= 0 && (j - screenWidth) <= 0
                            && (wm - screenHeight) <= 0 && wm >= 0) {
                        l = 18;
                        nodeX = tileOriginX + tileData.placeX[place];
                        nodeY = tileOriginY + tileData.placeY[place];
                        drawLabel(tileData.placeIds[place]);
                    }
                }
            } else {
                // Find all places in view
                visiblePlaceIds.removeAllElements();
                short places = tileData.placeCount;
                for (int linePos2 = places - 1; linePos2 >= 0; linePos2--) {
                    l = 19;
                    int j = (tileOriginX + tileData.placeX[linePos2]) * zoomLevel - viewX;
                    int wm = viewY - (tileOriginY + tileData.placeY[linePos2]) * zoomLevel;
                    if (j >= 0 && (j - screenWidth) <= 0
                            && (wm - screenHeight) <= 0 && wm >= 0) {
                        l = 20;
                        nodeX = (tileOriginX + tileData.placeX[linePos2]);
                        nodeY = (tileOriginY + tileData.placeY[linePos2]);
                        drawLabel(tileData.placeIds[linePos2]);
                        visiblePlaceIds.addElement(new Short((short) linePos2));
                    }
                }
            }
            l = 21;
            drawRoute();
            l = 22;
            drawFlags();

            l = 23;
            if (showTurns) {
                Enumeration e = nearbyIds.elements();
                while (e.hasMoreElements()) {
                    l = 24;
                    short node = ((Short) (e.nextElement())).shortValue();
                    loadNodePos(node);
                    int k = nodeX * zoomLevel - viewX;
                    int wm = viewY - nodeY * zoomLevel;
                    if (k >= 0 && (k - screenWidth) <= 0
                            && (wm - screenHeight) <= 0 && wm >= 0) {
                        l = 25;
                        int s, p;

                        if (rotateMode) {
                            rotatePoint(nodeX, nodeY);
                            s = rotatedX * zoomLevel - viewX;
                            p = viewY - rotatedY * zoomLevel;
                        } else {
                            s = nodeX * zoomLevel - viewX;
                            p = viewY - nodeY * zoomLevel;
                        }

                        int frame;
                        if (nodeType <= 1) {
                            frame = 0;
                        } else if (nodeType == 2) {
                            frame = 1;
                        } else if (nodeType == 3) {
                            frame = 2;
                        } else if (nodeType == 4) {
                            frame = 3;
                        } else {
                            frame = 4;
                        }
                        offscreenGraphics.drawRegion(nodeImage, 0, frame * 7, 7, 7, 0, s, p, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
            routeDirty = false;
            snapped = false;
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("mc16 " + l);
        }
    }

    private static final void collectVisibleWays() {
        visibleIds.removeAllElements();
        short ways = tileData.wayCount;
        for (int pl = 0; pl < ways; pl++) {
            int k = (tileOriginX + tileData.wayMinX[pl]) * zoomLevel - viewX;
            int wm = viewY - (tileOriginY + tileData.wayMinY[pl]) * zoomLevel;
            int xx = (tileOriginX + tileData.wayMaxX[pl]) * zoomLevel - viewX;
            int yy = viewY - (tileOriginY + tileData.wayMaxY[pl]) * zoomLevel;
            if ((xx > 0) && ((k - screenWidth) < 0)
                    && ((yy - screenHeight) < 0) && (wm > 0)) {
                visibleIds.addElement(new Short((short) pl));
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Canvas event overrides
    // ════════════════════════════════════════════════════════════════════════

    protected final void paint(Graphics g) {
        g.setFont(font);
        // Draw the offscreen image first
        g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (busy && showFlags) {
            g.drawImage(arrowImage, cursorX, cursorY, Graphics.HCENTER | Graphics.VCENTER);
        } else { // Draw the cross target
            g.setColor(colors[11]);
            g.drawLine(cursorX, cursorY - 7, cursorX, cursorY - 16);
            g.drawLine(cursorX, cursorY + 7, cursorX, cursorY + 16);
            g.drawLine(cursorX - 16, cursorY, cursorX - 7, cursorY);
            g.drawLine(cursorX + 16, cursorY, cursorX + 7, cursorY);
            g.drawArc(cursorX - 12, cursorY - 12, 24, 24, 0, 360);
        }
        if (!(repaintPending)) {
            // Find the map item under the cursor
            if ((zoomLevel > 2) && !(busy)
                    && !(fullRedraw) && !(repaintPending) && !(menuOpen) && showTrail) {
                int p = 400;
                snapped = false;
                for (int i = 0; i < savedPointCount; i++) { // waypoints first
                    if (((viewX + cursorX - 20 - savedX[i] * zoomLevel) <= 0)
                            && ((savedX[i] * zoomLevel - viewX - cursorX - 20) <= 0)
                            && ((viewY - cursorY - 20 - savedY[i] * zoomLevel) <= 0)
                            && ((savedY[i] * zoomLevel - viewY + cursorY - 20) <= 0)) {
                        scratchDistance = ((savedX[i] * zoomLevel - viewX - cursorX)
                                * (savedX[i] * zoomLevel - viewX - cursorX)
                                + (viewY - savedY[i] * zoomLevel - cursorY)
                                * (viewY - savedY[i] * zoomLevel - cursorY));

                        if ((p - scratchDistance) > 0) {
                            p   = scratchDistance;
                            snapped = true;
                            infoTop     = pointNames[i];
                            targetX     = savedX[i] * zoomLevel - viewX;
                            targetY     = viewY - savedY[i] * zoomLevel;
                        }
                    }
                }

                if (showTurns) { // scan for nearby graph nodes
                    Enumeration e = nearbyIds.elements();
                    while (e.hasMoreElements()) {
                        short i = ((Short) (e.nextElement())).shortValue();
                        loadNodePos(i);
                        int j, k;
                        if (((viewX + cursorX - 20 - nodeX * zoomLevel) <= 0)
                                && ((nodeX * zoomLevel - viewX - cursorX - 20) <= 0)
                                && ((viewY - cursorY - 20 - nodeY * zoomLevel) <= 0)
                                && ((nodeY * zoomLevel - viewY + cursorY - 20) <= 0)) {
                            j = nodeX * zoomLevel - viewX;
                            k = viewY - nodeY * zoomLevel;
                            scratchDistance = ((j - cursorX) * (j - cursorX)
                                    + (k - cursorY) * (k - cursorY));
                            if ((p - scratchDistance) > 0) {
                                p   = scratchDistance;
                                snapped = true;
                                infoTop     = (readMessage(25) + Integer.toString(nodeType) + readMessage(26));
                                targetX     = j;
                                targetY     = k;
                            }
                        }
                    }
                }

                if (!(showLabels)) { // place names are not drawn, look them up
                    int j = -1;
                    Enumeration e = visiblePlaceIds.elements();
                    while (e.hasMoreElements()) {
                        short i = ((Short) (e.nextElement())).shortValue();
                        nodeX = tileOriginX + tileData.placeX[i];
                        nodeY = tileOriginY + tileData.placeY[i];
                        if (((viewX + cursorX - 20 - nodeX * zoomLevel) <= 0)
                                && ((nodeX * zoomLevel - viewX - cursorX - 20) <= 0)
                                && ((viewY - cursorY - 20 - nodeY * zoomLevel) <= 0)
                                && ((nodeY * zoomLevel - viewY + cursorY - 20) <= 0)) {
                            scratchDistance = ((nodeX * zoomLevel - viewX - cursorX)
                                    * (nodeX * zoomLevel - viewX - cursorX)
                                    + (viewY - nodeY * zoomLevel - cursorY)
                                    * (viewY - nodeY * zoomLevel - cursorY));

                            if ((p - scratchDistance) > 0) {
                                p      = scratchDistance;
                                j = tileData.placeIds[i];
                                snapped = true;
                                targetX = nodeX * zoomLevel - viewX;
                                targetY = viewY - nodeY * zoomLevel;
                            }
                        }
                    }
                    if (j != -1) {
                        infoTop     = loadText(j % 1024000);
                    }
                }

                if (snapped && (endX != -1)) {
                    infoBottom   = "";
                }

                if (!(snapped)) {
                    snapToWay(cursorX, cursorY);
                }
            }
        }
        if (statusEnabled != 0 && endX != -1) { // distance to the end point
            if (busy) {
                if (infoBottom.indexOf("Travel") == -1) {
                    infoBottom   = new StringBuffer(32).append(distancePrefix)
                            .append(distanceToStart(endX, endY)).toString();
                }
            } else if (!(repaintPending)) {
                if (!snapped) {
                    repaintPending = true;
                    infoTop     = new StringBuffer(32).append(distancePrefix)
                            .append(distanceToStart(endX, endY)).toString();
                    infoBottom   = "";
                } else {
                    infoBottom   = new StringBuffer(32).append(distancePrefix)
                            .append(distanceToStart(endX, endY)).toString();
                }
            }
        }

        if ((repaintPending || snapped) && (infoTop.length() > 0)) { // Draw the information box
            int buff[] = new int[(fontHeight * 3 >> 1) * (screenWidth >> 1)];

            for (int q = ((fontHeight * 3 >> 1) * (screenWidth >> 1)) - 1;
                    q >= 0; q--) {
                buff[q] = 0xAAAAAAAA;
            }
            g.drawRGB(buff, 0, screenWidth >> 1,
                    0, 0,
                    screenWidth >> 1, fontHeight * 3 >> 1,
                    true);
            g.drawRGB(buff, 0, screenWidth >> 1,
                    screenWidth >> 1, 0,
                    screenWidth >> 1, fontHeight * 3 >> 1,
                    true);
            if (infoBottom.length() > 0) {
                g.drawRGB(buff, 0, screenWidth >> 1,
                        0, fontHeight * 3 >> 1,
                        screenWidth >> 1, fontHeight * 3 >> 1,
                        true);
                g.drawRGB(buff, 0, screenWidth >> 1,
                        screenWidth >> 1, fontHeight * 3 >> 1,
                        screenWidth >> 1, fontHeight * 3 >> 1,
                        true);
            }
            g.setColor(colors[10]);
            if (snapped) { // mark the item found
                g.drawArc(targetX - 4, targetY - 4, 8, 8, 0, 360);
            }
            g.drawString(infoTop, 0, fontHeight, Graphics.LEFT | Graphics.BASELINE);
            if (infoBottom.length() > 0) {
                g.drawString(infoBottom, 0, (fontHeight << 1) + 5, Graphics.LEFT | Graphics.BASELINE);
            }
        }
        if (menuOpen) {
            drawMenu(g);
        }
    }

    private static final void drawMenu(Graphics g) {
        // Draw the menu background
        g.setColor(9487584);
        g.fillRect(5, (screenHeight - menuRowHeight * menuCount - 5), menuWidth, (menuRowHeight * menuCount));

        for (short l = 0; l < menuCount; l++) {
            if (l == menuSelected) {
                // Draw the highlight box
                g.setColor(16317688);
                g.fillRect(5, (screenHeight - menuRowHeight * (menuCount - l) - 5),
                        menuWidth, menuRowHeight);
                g.setColor(9487584);
            } else {
                g.setColor(16317688);
            }
            g.drawString(menuLabels[l], 10,
                    (screenHeight - menuRowHeight * (menuCount - l) + fontHeight - 7),
                    Graphics.LEFT | Graphics.BASELINE);
            // Draw the list item bar
            g.setColor(16317688);
            g.drawLine(5, (screenHeight - menuRowHeight * (menuCount - l) - 5 + 1),
                    5 + menuWidth - 1, (screenHeight - menuRowHeight * (menuCount - l) - 5 + 1));
            g.drawLine(5, (screenHeight - menuRowHeight * (menuCount - l) - 5 + menuRowHeight + 1),
                    5 + menuWidth - 1, (screenHeight - menuRowHeight * (menuCount - l) - 5 + menuRowHeight + 1));
            g.setColor(8421504);
            g.drawLine(5, (screenHeight - menuRowHeight * (menuCount - l) - 5),
                    (5 + menuWidth - 1), (screenHeight - menuRowHeight * (menuCount - l) - 5));
            g.drawLine(5, (screenHeight - menuRowHeight * (menuCount - l) - 5 + menuRowHeight),
                    5 + menuWidth - 1, (screenHeight - menuRowHeight * (menuCount - l) - 5 + menuRowHeight));
        }

        // Draw the menu side borders
        g.drawLine(5, (screenHeight - menuRowHeight * menuCount - 5),
                5, (screenHeight - 5));
        g.drawLine(5 + menuWidth, (screenHeight - menuRowHeight * menuCount - 5),
                5 + menuWidth, (screenHeight - 5));
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Viewport / tile management
    // ════════════════════════════════════════════════════════════════════════

    private static final void setView(int l, int m) {
        viewX = l;
        viewY = m;
    }

    private static void loadTileData() {
        // Work out the map position of the tile to load
        int l = (viewX + cursorX) / zoomLevel - cursorX;
        int m = (viewY - cursorY) / zoomLevel + cursorY;

        int targetPX     = l / tileWidth;
        int targetPY     = m / tileHeight;
        // Check if we already have the tile data
        String tileName =
                "s" + (targetPY % 10) + "/" + targetPY + "." + targetPX;
        if ((tileName.length() == currentTileName.length())
                && (tileName.indexOf(currentTileName) > -1)) {
            return;
        }
        tileOriginX  = targetPX * tileWidth;
        tileOriginY  = targetPY * tileHeight;
        currentTileName  = tileName;
        // Load the tile data
        tileData.nodeCount = 0;
        tileData.placeCount = 0;
        tileData.wayCount = 0;
        tileData.areaCount = 0;
        try {
            DataInputStream tile = new DataInputStream(resources.openStream(currentTileName));

            tileData.nodeCount = tile.readShort();
            for (short i = 0; i < tileData.nodeCount; i++) {
                tile.readInt();
                tileData.nodeX[i] = tile.readShort();
                tileData.nodeY[i] = tile.readShort();
            }
            tileData.placeCount = tile.readShort();
            tileData.wayCount = tile.readShort();
            tileData.areaCount = tile.readShort();
            for (short i = 0; i < tileData.placeCount; i++) {
                tileData.placeX[i] = tile.readShort();
                tileData.placeY[i] = tile.readShort();
                tileData.placeIds[i] = tile.readInt();
            }
            for (short i = 0; i < tileData.wayCount; i++) {
                tileData.wayMinX[i] = tile.readShort();
                tileData.wayMinY[i] = tile.readShort();
                tileData.wayMaxX[i] = tile.readShort();
                tileData.wayMaxY[i] = tile.readShort();
                tileData.wayIds[i] = tile.readInt();
            }
            for (short i = 0; i < tileData.areaCount; i++) {
                tileData.areaMinX[i] = tile.readShort();
                tileData.areaMinY[i] = tile.readShort();
                tileData.areaMaxX[i] = tile.readShort();
                tileData.areaMaxY[i] = tile.readShort();
                tileData.areaIds[i] = tile.readInt();
            }
            tile.close();
        } catch (Exception e) {
            System.out.println("mc17 " + e.getMessage());
        }
        visiblePlaceIds.removeAllElements();
        nearbyIds.removeAllElements();
        visibleIds.removeAllElements();
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Map navigation
    // ════════════════════════════════════════════════════════════════════════

    private final void centerOn(int l, int wm) {
        // Set viewport at target coordinates
        setView(l - (screenWidth >> 1),
                wm + (screenHeight >> 1));
        // Move cursor to mark target
        cursorX = l - viewX;
        cursorY = viewY - wm;
        loadTileData();
    }

    private final void zoomIn() {
        if (zoomLevel < 10) {
            routeDirty = true; // reuse the visible item lists
            fullRedraw = true;
            int x = (viewX + cursorX) / zoomLevel;
            int y = (viewY - cursorY) / zoomLevel;
            zoomLevel++;
            // Keep the cursor on the same map position
            setView(x * zoomLevel - cursorX,
                    y * zoomLevel + cursorY);
            loadTileData();
            render();
        }
        repaint();
    }

    private final void zoomOut() {
        if (zoomLevel > 1) {
            fullRedraw = true;
            int x = (viewX + cursorX) / zoomLevel;
            int y = (viewY - cursorY) / zoomLevel;
            zoomLevel--;
            // Keep the cursor on the same map position
            setView(x * zoomLevel - cursorX,
                    y * zoomLevel + cursorY);
            loadTileData();
            render();
        }
        repaint();
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Search screen
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Presents the search form in the requested mode (1 or 2).
     */
    private final void openSearch(int option) {
        DataInputStream file;
        String title = "";
        VGPS.state = option;
        if (option == 1) {
            try { // Get search label from the index file
                file  = new DataInputStream(resources.openStream("sl"));
                title = file.readUTF();
                file.close();
            } catch (Exception e) {
                System.out.println("mc18 " + e.getMessage());
            }
            screen = new SearchForm(
                    VGPS.state, title,
                    menuArgument, this);
        } else {
            try { // Get search label from the index file
                file  = new DataInputStream(resources.openStream("sp"));
                title = file.readUTF();
                file.close();
            } catch (Exception e) {
                System.out.println("mc19 " + e.getMessage());
            }
            screen = new SearchForm(
                    VGPS.state, title,
                    pageBlocks, this);
        }
        // Add commands to form
        screen.addCommand(listCommand);
        screen.addCommand(openCommand);
        screen.addCommand(homeCommand);
        screen.addCommand(setStartCommand);
        screen.addCommand(setEndCommand);
        // Set command listener and show form
        screen.setCommandListener(this);
        midlet.showScreen(screen);
    }

    private final void applySearchResult() {
        repaintPending = false;
        if (SearchForm.resultList.size()  > maxZoom) { // if a result is available
            if ((SearchForm.mode  == 1)
                    || (SearchForm.mode  == 2)) {
                repaintPending   = true;
                int j = pathX[SearchForm.resultList.getSelectedIndex()];
                infoTop      = SearchForm.resultList.getString(
                        SearchForm.resultList.getSelectedIndex()).toUpperCase();
                int k = infoTop.indexOf(" | ");
                if (k > -1) {
                    infoTop = infoTop.substring(0, k);
                }
                infoBottom   = "";
                if (SearchForm.mode  == 1) { // way search, show it as the route
                    loadWay(j);
                    routeLength  = 0;
                    route.position = 0;
                    route.count = segmentTotal;
                    for (int i = 0; i < segmentTotal; i++) {
                        route.xs[i] = pathX[i];
                        route.ys[i] = pathY[i];
                    }
                    computeRouteBounds();
                    targetX   = pathX[segmentTotal >> 1];
                    targetY  = pathY[segmentTotal >> 1];
                } else if (SearchForm.mode  == 2) {
                    targetX   = SearchForm.resultX[SearchForm.resultList.getSelectedIndex()];
                    targetY  = SearchForm.resultY[SearchForm.resultList.getSelectedIndex()];
                }
            } else if (SearchForm.mode  == 4) {
                // The waypoints list
                repaintPending   = true;
                int j = SearchForm.resultList.getSelectedIndex();
                infoTop      = pointNames[j];
                infoBottom   = "";
                targetX   = savedX[j];
                targetY  = savedY[j];
            }

            screen = null;
            System.gc();
            // Centre map at selected location
            centerOn(targetX * zoomLevel,
                    targetY * zoomLevel);
            // Render and return to main canvas
            fullRedraw = true;
            render();
            repaint();
            setFullScreenMode(true);
            VGPS.state = 0;
            midlet.showScreen(this);
        }
    }

    private final void handleSearchAction(int action) {
        if (action == 0) {
            // Set the start waypoint at the cursor
            repaintPending   = true;
            if ((endX > -1) && (savedPointCount == 1)) {
                pointNames[1]     = pointNames[0];
                savedX[1]     = savedX[0];
                savedY[1]     = savedY[0];
                savedPointCount++;
            }
            pointNames[0]     = readMessage(66);
            savedX[0]     = (viewX + cursorX)
                    / zoomLevel;
            savedY[0]     = (viewY - cursorY)
                    / zoomLevel;
            startX     = savedX[0];
            startY     = savedY[0];
            if (savedPointCount == 0) {
                savedPointCount++;
            }
            updateWaypoints();
            routeLength  = 0;
            route.position  = 0;
            route.count  = 0;
            infoTop    = readMessage(40);
        } else if (action == 1) {
            // Set the end waypoint at the cursor
            repaintPending   = true;
            if (savedPointCount == 0) {
                pointNames[0]     = readMessage(67);
                savedX[0]     = (viewX + cursorX)
                        / zoomLevel;
                savedY[0]     = (viewY - cursorY)
                        / zoomLevel;
                endX     = savedX[0];
                endY     = savedY[0];
                savedPointCount++;
            } else if ((startX == -1) && (savedPointCount == 1)) {
                pointNames[0]     = readMessage(67);
                savedX[0]     = (viewX + cursorX)
                        / zoomLevel;
                savedY[0]     = (viewY - cursorY)
                        / zoomLevel;
                endX     = savedX[0];
                endY     = savedY[0];
            } else if ((startX > -1) && (savedPointCount == 1)) {
                pointNames[1]     = readMessage(67);
                savedX[1]     = (viewX + cursorX)
                        / zoomLevel;
                savedY[1]     = (viewY - cursorY)
                        / zoomLevel;
                endX     = savedX[1];
                endY     = savedY[1];
                savedPointCount++;
            } else if ((savedPointCount == 2)) {
                pointNames[1]     = readMessage(67);
                savedX[1]     = (viewX + cursorX)
                        / zoomLevel;
                savedY[1]     = (viewY - cursorY)
                        / zoomLevel;
                endX     = savedX[1];
                endY     = savedY[1];
            }
            updateWaypoints();
            routeLength  = 0;
            route.position  = 0;
            route.count  = 0;
            infoTop    = readMessage(44);
        } else if (action == 2) {
            if (savedPointCount < 2) {
                return;
            }
            repaintPending   = true;
            if (savedPointCount < 2) {
                infoTop  = readMessage(53);
            } else {
                // Swap start and end point
                int k = savedX[0];
                savedX[0] = savedX[1];
                savedX[1] = k;
                k = savedY[0];
                savedY[0] = savedY[1];
                savedY[1] = k;
                updateWaypoints();
                startX = savedX[0];
                startY = savedY[0];
                endX   = savedX[1];
                endY   = savedY[1];

                routeLength  = 0;
                route.position  = 0;
                route.count  = 0;
                infoTop    = readMessage(54);
            }
        } else if (action == 3) {
            if (savedPointCount == 0) {
                return;
            }
            repaintPending   = true;
            // Delete the waypoints
            savedPointCount = 0;
            startX = -1;
            endX = -1;
            routeLength  = 0;
            route.position  = 0;
            route.count  = 0;
            infoTop    = readMessage(49);
        }
        repaintPending   = true;
        infoBottom   = "";
        render();
        repaint();
        setFullScreenMode(true);
        VGPS.state = 0;
        midlet.showScreen(this);
        screen = null;
        System.gc();
    }

    private final void handleMenuAction() {
        if (menuOpen) {
            if (!autoZoom) {
                zoomLevel = maxZoom;
            }
            menuOpen = !menuOpen;
            if (menuSelected == maxZoom) { // Zoom in
                zoomIn();
                return;
            } else if (menuSelected == minZoom) { // Zoom out
                zoomOut();
                return;
            } else if (menuSelected == 2) {
                openSearch(1);
                return;
            } else if (menuSelected == 3) {
                openSearch(2);
                return;
            } else if (menuSelected == 4) { // Waypoints list
                DataInputStream file;
                String t = "";
                try { // Get waypoints label from the index file
                    file  = new DataInputStream(resources.openStream("wp"));
                    t = file.readUTF();
                    file.close();
                } catch (Exception e) {
                    System.out.println("mc20 " + e.getMessage());
                }
                VGPS.state = 4;
                screen = new SearchForm(
                        VGPS.state, t, 0, this);
                screen.addCommand(openCommand);
                screen.addCommand(homeCommand);
                screen.addCommand(setStartCommand);
                screen.addCommand(setEndCommand);
                screen.addCommand(swapCommand);
                screen.addCommand(clearCommand);
                screen.setCommandListener(this);
                midlet.showScreen(screen);
                return;
            } else if (menuSelected == 5) { // Route between start and end point
                if (startX == -1) {
                    repaintPending = true;
                    infoTop = readMessage(28);
                    infoBottom = "";
                    repaint();
                } else if (endX == -1) {
                    repaintPending = true;
                    infoTop = readMessage(29);
                    infoBottom = "";
                    repaint();
                } else if (zoomLevel >= 3) {
                    if (routeLength == 0) {
                        computeRoute();
                    }
                    busy = true;
                    animateRoute();
                    busy = false;
                    fullRedraw = true;
                    render();
                    repaint();
                } else {
                    repaintPending = true;
                    infoTop = readMessage(30);
                    infoBottom = "";
                    repaint();
                }
                return;
            } else if (menuSelected == 6) { // Follow the GPS position
                gpsTracking = false;
                busy = true;
                tracking: {
                    if (gpsStatus.indexOf("GPS not available") > -1) {
                        openDeviceList();
                    } else {
                        if (zoomLevel >= 3) {
                            repaintPending   = true;
                            infoTop    = readMessage(5);
                            infoBottom   = "";
                            repaint();
                            openGps();
                            rotateMode = showFlags;
                            while (true) {
                                if (interrupted) {
                                    closeGps();
                                    rotateMode = false;
                                    lastX = -1;
                                    break tracking;
                                }
                                readGpsLine();
                                parseGpsFix();
                                if (repaintPending) {
                                    centerOn(targetX * zoomLevel, targetY * zoomLevel);
                                    if (rotateMode) {
                                        updateHeading(lastX, lastY,
                                                (viewX + cursorX) / zoomLevel, (viewY - cursorY) / zoomLevel);
                                    }
                                    fullRedraw = true;
                                    render();
                                    repaint();
                                    serviceRepaints();
                                    continue;
                                }
                                if (gpsSentence != null) {
                                    repaintPending = true;
                                    infoBottom = "";
                                    repaint();
                                }
                            }
                        }
                        repaintPending = true;
                        infoTop = readMessage(57);
                        infoBottom = "";
                        repaint();
                    }
                }
                busy   = false;
                fullRedraw  = true;
                render();
                repaint();
                return;
            } else if (menuSelected == 7) { // Settings
                DataInputStream file;
                String t = "";
                try {
                    file  = new DataInputStream(resources.openStream("st"));
                    t = file.readUTF();
                    file.close();
                } catch (Exception e) {
                    System.out.println("mc22 " + e.getMessage());
                }
                VGPS.state = 3;
                screen = new SearchForm(
                        VGPS.state, t, 0, this);
                screen.addCommand(saveCommand);
                screen.addCommand(homeCommand);
                screen.setCommandListener(this);
                midlet.showScreen(screen);
                return;
            } else { // Save user settings and exit application
                saveSettings();
                midlet.exitApp();
                return;
            }
        } else { // Open or close the menu
            menuOpen = !menuOpen;
            repaint();
        }
    }

    /** Searches a route from the start to the end point and builds its vertex list. */
    private final void computeRoute() {
        try {
            int zoomed = 0;
            byte savedZoom = zoomLevel;
            String found = null;
            scratchDistance = approxDistance(startX, startY, endX, endY);
            if (graphNodeCount == 0) {
                repaintPending = true;
                infoTop = readMessage(5);
                infoBottom = "";
                repaint();
            } else if (scratchDistance > 1024) {
                repaintPending = true;
                if (useMiles) {
                    infoTop = readMessage(6);
                } else {
                    infoTop = readMessage(7);
                }
                infoBottom = readMessage(8);
                repaint();
            } else {
                targetX = endX;
                targetY = endY;
                centerOn(targetX * zoomLevel, targetY * zoomLevel);
                fullRedraw = true;
                render();
                findNodeNear(endX, endY);
                int endNodeX = nodeX;
                int endNodeY = nodeY;
                if ((endNode = findNearestNode(1, endNodeX, endNodeY)) == -1) {
                    repaintPending = true;
                    showMessage(9);
                    repaint();
                    return;
                }
                if (routeCached && graphNodeCount > 0) {
                    // Precompute the distance of every node to the destination
                    try {
                        int full = graphNodeCount / 4096;
                        for (int b = 0; b < full; b++) {
                            InputStream file = resources.openStream("n/" + Integer.toString(b));
                            new DataInputStream(file).readFully(buffer, 0, resources.available);
                            bufferPos = 0;
                            file.close();
                            int baseX = readInt();
                            int baseY = readInt();
                            if (baseX < 0) {
                                for (int n = b << 12; n < b + 1 << 12; n++) {
                                    int px = readInt();
                                    int py = readInt();
                                    distanceCache[n] = (short) (Math.min(weightedDistance(px, py, refX, refY) >> 3, 65534) - 32767);
                                }
                            } else {
                                for (int n = b << 12; n < b + 1 << 12; n++) {
                                    int px = baseX + readShort();
                                    int py = baseY + readShort();
                                    distanceCache[n] = (short) (Math.min(weightedDistance(px, py, refX, refY) >> 3, 65534) - 32767);
                                }
                            }
                        }
                        InputStream file = resources.openStream("n/" + Integer.toString(full));
                        new DataInputStream(file).readFully(buffer, 0, resources.available);
                        bufferPos = 0;
                        file.close();
                        int baseX = readInt();
                        int baseY = readInt();
                        if (baseX < 0) {
                            for (int n = full << 12; n < graphNodeCount; n++) {
                                int px = readInt();
                                int py = readInt();
                                distanceCache[n] = (short) (Math.min(weightedDistance(px, py, refX, refY) >> 3, 65534) - 32767);
                            }
                        } else {
                            for (int n = full << 12; n < graphNodeCount; n++) {
                                int px = baseX + readShort();
                                int py = baseY + readShort();
                                distanceCache[n] = (short) (Math.min(weightedDistance(px, py, refX, refY) >> 3, 65534) - 32767);
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("mc5 " + e.getMessage());
                    }
                }
                repaintPending = true;
                if (unitMode == 1) {
                    infoTop = readMessage(11);
                } else {
                    infoTop = readMessage(12);
                }
                infoBottom = "";
                targetX = startX;
                targetY = startY;
                centerOn(targetX * zoomLevel, targetY * zoomLevel);
                fullRedraw = true;
                render();
                repaint();
                findNodeNear(startX, startY);
                int startNodeX = nodeX;
                int startNodeY = nodeY;
                if ((startNode = findNearestNode(0, startNodeX, startNodeY)) == -1) {
                    repaintPending = true;
                    showMessage(13);
                    repaint();
                    return;
                }
                route.count = 0;
                route.xs = new int[1];
                route.ys = new int[1];
                System.gc();
                try {
                    busy = true;
                    long currentTimeMillis = System.currentTimeMillis();
                    repaintPending = findPath(startNode, endNode);
                    busy = false;
                    System.out.println("Search time (ms): " + (System.currentTimeMillis() - currentTimeMillis));
                    System.out.println("Cost " + scratchDistance);
                    blockBuf0 = new byte[1];
                    blockBuf1 = new byte[1];
                    blockBuf2 = new byte[1];
                    blockBuf3 = new byte[1];
                    blockNext = -1;
                    for (int i = 0; i < 4; i++) {
                        blockIds[i] = -1;
                    }
                    tileNodeIds = null;
                    tileCosts = null;
                    tileEntryCount = 0;
                } catch (OutOfMemoryError e) {
                    blockBuf0 = new byte[1];
                    blockBuf1 = new byte[1];
                    blockBuf2 = new byte[1];
                    blockBuf3 = new byte[1];
                    blockNext = -1;
                    for (int i = 0; i < 4; i++) {
                        blockIds[i] = -1;
                    }
                    tileNodeIds = null;
                    tileCosts = null;
                    tileEntryCount = 0;
                    routeLength = 0;
                    route.position = 0;
                    showMessage(15);
                    repaintPending = false;
                    System.out.println("mc10 " + infoTop + infoBottom);
                }
                System.gc();
                route.xs = new int[maxPointsA];
                route.ys = new int[maxPointsA];
                if (repaintPending) {
                    route.xs = new int[2048];
                    route.ys = new int[2048];
                    found = infoTop;
                    repaintPending = true;
                    targetX = startX;
                    targetY = startY;
                    centerOn(targetX * zoomLevel, targetY * zoomLevel);
                    fullRedraw = true;
                    render();
                    repaint();
                } else {
                    routeLength = 0;
                    route.position = 0;
                    repaintPending = true;
                    targetX = startX;
                    targetY = startY;
                    centerOn(targetX * zoomLevel, targetY * zoomLevel);
                    fullRedraw = true;
                    render();
                    repaint();
                }
                if (routeLength != 0) {
                    // Build the route vertex list from the ways between the route nodes
                    route.count = 2;
                    route.xs[0] = startX;
                    route.ys[0] = startY;
                    route.xs[1] = startNodeX;
                    route.ys[1] = startNodeY;
                    computeRouteBounds();
                    for (int i = 0; i < routeLength - 1 && route.count < 2045; i++) {
                        loadGraphNode(routeNodes[i]);
                        int fromX = nodeX;
                        int fromY = nodeY;
                        if (zoomed == 0 && Math.abs(fromX - startX) + Math.abs(fromY - startY) > screenHeight) {
                            targetX = startX;
                            targetY = startY;
                            centerOn(targetX * zoomLevel, targetY * zoomLevel);
                            fullRedraw = true;
                            render();
                            infoTop = found;
                            repaint();
                            zoomed = 1;
                            zoomLevel = 10;
                        }
                        loadGraphNode(routeNodes[i + 1]);
                        int toX = nodeX;
                        int toY = nodeY;
                        if (!(repaintPending = findWaySegment(fromX, fromY, toX, toY))) {
                            targetX = fromX;
                            targetY = fromY;
                            centerOn(targetX * zoomLevel, targetY * zoomLevel);
                            fullRedraw = true;
                            collectVisibleWays();
                            repaintPending = findWaySegment(fromX, fromY, toX, toY);
                        }
                        if (repaintPending) {
                            if (targetX < targetY) {
                                for (int p = targetX; p < targetY; p++) {
                                    if (pathX[p] == fromX && pathY[p] == fromY) {
                                        routeNodes[i] = route.count;
                                    }
                                    route.xs[route.count] = pathX[p];
                                    route.ys[route.count] = pathY[p];
                                    route.count++;
                                    if (route.count == 2045) {
                                        break;
                                    }
                                }
                            } else {
                                for (int p = targetX; p > targetY; p--) {
                                    if (pathX[p] == fromX && pathY[p] == fromY) {
                                        routeNodes[i] = route.count;
                                    }
                                    route.xs[route.count] = pathX[p];
                                    route.ys[route.count] = pathY[p];
                                    route.count++;
                                    if (route.count == 2045) {
                                        break;
                                    }
                                }
                            }
                            computeRouteBounds();
                        }
                    }
                    zoomLevel = savedZoom;
                    loadGraphNode(routeNodes[routeLength - 1]);
                    route.xs[route.count] = nodeX;
                    route.ys[route.count] = nodeY;
                    route.count++;
                    route.xs[route.count] = endNodeX;
                    route.ys[route.count] = endNodeY;
                    route.count++;
                    route.xs[route.count] = endX;
                    route.ys[route.count] = endY;
                    route.count++;
                    computeRouteBounds();
                }
            }
        } catch (Exception e) {
            System.out.println("mc21 " + e.getMessage());
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            // Return control to main screen
            listMenu = null;
            System.gc();
            setFullScreenMode(true);
            VGPS.state = 0;
            midlet.showScreen(this);
        } else if (c == confirmCommand) {
            if (BluetoothScanForm.deviceCount == 0) {
                listMenu = null;
                System.gc();
                setFullScreenMode(true);
                VGPS.state = 0;
                midlet.showScreen(this);
            } else {
                // Select a GPS device
                listMenu.selectDevice(
                        BluetoothScanForm.deviceList.getSelectedIndex());
                // Update the GPS menu label
                menuLabels[6] = menuLabels[menuCount];
                repaintPending = true;
                showMessage(2);
                render();
                repaint();
                // Return control to main screen
                listMenu = null;
                System.gc();
                setFullScreenMode(true);
                VGPS.state = 0;
                midlet.showScreen(this);
            }
        } else if (c == listCommand) {
            repaintPending = false;
            if (SearchForm.resultList.size() == 0) {
                screen.performSearch();
            }
        } else if (c == openCommand) {
            applySearchResult();
        } else if (c == saveCommand) {
            // Save the options
            if (centered  = SearchForm.settingsChoice.isSelected(0)) {
                cursorX = screenWidth >> 1;
                cursorY = screenHeight >> 1;
            }
            uppercaseNames = SearchForm.settingsChoice.isSelected(1);
            showLabels  = SearchForm.settingsChoice.isSelected(2);
            showLength  = SearchForm.settingsChoice.isSelected(3);
            showTrail = SearchForm.settingsChoice.isSelected(4);
            showAreas  = SearchForm.settingsChoice.isSelected(5);
            showFlagStart   = SearchForm.settingsChoice.isSelected(6);
            showTurns = SearchForm.settingsChoice.isSelected(7);
            useMiles    = SearchForm.settingsChoice.isSelected(8);
            showFlags  = SearchForm.settingsChoice.isSelected(9);
            autoTracking   = SearchForm.settingsChoice.isSelected(10);
            if ((voiceAlerts == false)
                    && (SearchForm.settingsChoice.isSelected(11) == true)) {
                if ((leftPlayer == null) || (rightPlayer == null)) {
                    repaintPending   = true;
                    showMessage(33); // no voice alert
                } else {
                    voiceAlerts = true;
                }
            } else {
                voiceAlerts = SearchForm.settingsChoice.isSelected(11);
            }

            if (unitMode != SearchForm.modeList.getSelectedIndex()) {
                // Different unit chosen, reset the route
                routeLength = 0;
                route.position = 0;
                unitMode = (byte) SearchForm.modeList.getSelectedIndex();
            }
            if (unitOffset != SearchForm.offsetChoice.getSelectedIndex() * 10) {
                // Offset only matters for travel time, reset the route then
                if (unitMode == 1) {
                    routeLength = 0;
                    route.position = 0;
                }
                unitOffset = (byte) (SearchForm.offsetChoice.getSelectedIndex() * 10);
            }
            // Weight of the distance estimate used by the route search
            distanceWeight  = (short) (SearchForm.weightGauge.getValue() * 10 + 100);
            // Store colors
            colorScheme = (byte) SearchForm.colorChoice.getSelectedIndex();
            if (colorScheme == 12) { // dark scheme
                colors[0] = 3355443;
                colors[1] = 10079334;
                colors[2]  = 6737100;
                colors[3] = 16777164;
                colors[4] = 16777088;
                colors[5] = 16763955;
                colors[6] = 13421772;
                colors[7] = 255;
                colors[8] = 33023;
                colors[9] = 16744512;
                colors[10] = 16711731;
                colors[11] = 16711680;
            } else if (colorScheme == 13) { // default scheme
                colors[0]  = 13434828;
                colors[1]  = 10079334;
                colors[2]  = 6737100;
                colors[3] = 16777164;
                colors[4] = 16777088;
                colors[5] = 16763955;
                colors[6]  = 13421772;
                colors[7] = 255;
                colors[8] = 33023;
                colors[9] = 16744512;
                colors[10] = 16711731;
                colors[11] = 3355443;
            } else {
                try { // set a single colour from the hex value entered
                    scratchDistance = Integer.parseInt(SearchForm.searchField.getString(), 16);
                    if ((0 <= scratchDistance) && (scratchDistance <= 0x00ffffff)) {
                        colors[colorScheme] = scratchDistance;
                    }
                } catch (Exception e) {
                    System.out.println("mc23 " + e.getMessage());
                }
            }
            if ((routeCached == false)
                    && (SearchForm.settingsChoice.isSelected(12) == true)) {
                if (!(routeCached = loadRouteStreams())) {
                    repaintPending = true;
                    showMessage(35); // graph does not fit in memory
                }
            } else if ((routeCached == true)
                    && (SearchForm.settingsChoice.isSelected(12) == false)) {
                distanceCache = null;
                blockStarts = null;
                blockOffsets = null;
                edgeTargets = null;
                edgeCosts = null;
                System.gc();
                routeCached = false;
            }

            // Update the map
            render();
            repaint();
            setFullScreenMode(true);
            VGPS.state = 0;
            midlet.showScreen(this);
            screen = null;
            System.gc();
        } else if (c == setStartCommand) {
            if ((SearchForm.mode   == 1)
                    || (SearchForm.mode    == 2)) {
                if (SearchForm.resultList.size() == 0) {
                    return;
                }
                applySearchResult();
            }
            handleSearchAction(0);
        } else if (c == setEndCommand) {
            if ((SearchForm.mode  == 1)
                    || (SearchForm.mode == 2)) {
                if (SearchForm.resultList.size() == 0) {
                    return;
                }
                applySearchResult();
            }
            handleSearchAction(1);
        } else if (c == swapCommand) {
            handleSearchAction(2);
        } else if (c == clearCommand) {
            handleSearchAction(3);
        } else if (c == homeCommand) {
            // Return to map
            setFullScreenMode(true);
            VGPS.state = 0;
            midlet.showScreen(this);
            screen = null;
            System.gc();
        }

        // Handle commands in menu
        if (menuOpen) {
            return;
        }
        if (c == zoomInCommand) {
            menuOpen = true;
            menuSelected = 0;
        } else if (c == zoomOutCommand) {
            menuOpen = true;
            menuSelected = 1;
        } else if (c == findStreetCommand) {
            menuOpen = true;
            menuSelected = 2;
        } else if (c == findPlaceCommand) {
            menuOpen   = true;
            menuSelected  = 3;
        } else if (c == waypointsCommand) {
            menuOpen   = true;
            menuSelected  = 4;
        } else if (c == routeCommand) {
            menuOpen   = true;
            menuSelected  = 5;
        } else if (c == gpsCommand) {
            menuOpen     = true;
            menuSelected = 6;
        } else if (c == settingsCommand) {
            menuOpen      = true;
            menuSelected = 7;
        } else if (c == exitCommand) {
            menuOpen     = true;
            menuSelected = 8;
        }
        // Execute the selected menu entry
        if (!menuOpen) {
            return;
        }
        action = Canvas.FIRE;
        interrupted      = true;
        if ((menuSelected  == 5) || (menuSelected  == 6)) {
            midlet.startLoader();
            return;
        }
        moveByAction();
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Persistence
    // ════════════════════════════════════════════════════════════════════════

    private void saveSettings() {
        int index = 0;
        try {
            RecordStore rms = RecordStore.openRecordStore("data", true);
            recordBuffer = Integer.toString(cursorX).getBytes();
            rms.setRecord(2, recordBuffer, 0, recordBuffer.length);
            recordBuffer = Integer.toString(cursorY).getBytes();
            rms.setRecord(3, recordBuffer, 0, recordBuffer.length);
            recordBuffer = Integer.toString((viewX + cursorX) / zoomLevel).getBytes();
            rms.setRecord(4, recordBuffer, 0, recordBuffer.length);
            recordBuffer = Integer.toString((viewY - cursorY) / zoomLevel).getBytes();
            rms.setRecord(5, recordBuffer, 0, recordBuffer.length);
            recordBuffer = new byte[]{
                        (byte) (centered ? 49 : 48),
                        (byte) (uppercaseNames ? 49 : 48),
                        (byte) (showLabels ? 49 : 48),
                        (byte) (showLength ? 49 : 48),
                        (byte) (showTrail ? 49 : 48),
                        (byte) (showAreas ? 49 : 48),
                        (byte) (showFlagStart ? 49 : 48),
                        (byte) (showTurns ? 49 : 48),
                        (byte) (useMiles ? 49 : 48),
                        (byte) (showFlags ? 49 : 48),
                        (byte) (autoTracking ? 49 : 48),
                        (byte) (voiceAlerts ? 49 : 48),
                        (byte) (routeCached ? 49 : 48)
                    };
            rms.setRecord(6, recordBuffer, 0, recordBuffer.length);
            recordBuffer   = Integer.toString(profileId).getBytes();
            rms.setRecord(7, recordBuffer, 0, recordBuffer.length);
            recordBuffer   = Integer.toString(unitMode).getBytes();
            rms.setRecord(8, recordBuffer, 0, recordBuffer.length);
            recordBuffer   = Integer.toString(unitOffset).getBytes();
            rms.setRecord(9, recordBuffer, 0, recordBuffer.length);
            recordBuffer = Integer.toString(zoomLevel).getBytes();
            rms.setRecord(10, recordBuffer, 0, recordBuffer.length);
            recordBuffer = Integer.toString(colorScheme).getBytes();
            rms.setRecord(11, recordBuffer, 0, recordBuffer.length);
            for (int i = 0; i < 12; i++) {
                index = i + 12;
                recordBuffer = Integer.toString(colors[i]).getBytes();
                rms.setRecord(index, recordBuffer, 0, recordBuffer.length);
            }
            for (int i = 0; i < 5; i++) {
                index = i + 24;
                recordBuffer = pointNames[i + 20].getBytes("UTF-8");
                rms.setRecord(index, recordBuffer, 0, recordBuffer.length);
            }
            rms.closeRecordStore();
        } catch (Exception e) {
            System.out.println("mc24 " + e.getMessage());
        }
        saveWaypoints();
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Pointer (touch-screen) input
    // ════════════════════════════════════════════════════════════════════════

    protected final void pointerPressed(int x, int y) {
        // Register stylus position
        targetX = x;
        targetY = y;
    }

    protected final void pointerDragged(int x, int y) {
        // Calculate drag difference
        int dX, dY;
        dX = -(x - targetX);
        dY = y - targetY;
        // Check drag exceeded some distance
        if ((Math.abs(dX) > (12 - zoomLevel))
                || (Math.abs(dY) > (12 - zoomLevel))) {
            // Pan to new stylus position
            pointerReleased(x, y);
            // Register current position
            targetX = x;
            targetY = y;
        }
    }

    protected final void pointerReleased(int x, int y) {
        interrupted = true;
        if (busy) {
            return;
        }
        if (menuOpen) {
            // Check if user clicked on a menu entry
            if ((5 <= x) && (x <= menuWidth)) {
                for (byte i = 0; i < menuCount; i++) {
                    if (((screenHeight - fontHeight * (menuCount - i) - 5) <= y)
                            && (y <= (screenHeight - fontHeight * (menuCount - i) - 5 + fontHeight))) {
                        menuSelected = i;
                        action = Canvas.FIRE;
                        interrupted      = true;
                        if ((menuSelected != 5) && (menuSelected != 6)) {
                            moveByAction();
                            return;
                        }
                        midlet.startLoader();
                        return;
                    }
                }
            }
            return;
        }
        // Check the on-screen buttons
        if ((screenHeight - charWidth - 24) < y && y < (screenHeight - charWidth)) {
            if (charWidth < x && x < charWidth + 24) {
                // Open menu
                handleMenuAction();
                return;
            }
            if ((screenWidth - charWidth - 84) < x
                    && x < (screenWidth - charWidth - 42)) {
                zoomOut();
                return;
            }
            if ((screenWidth - charWidth - 42) < x
                    && x < (screenWidth - charWidth)) {
                zoomIn();
                return;
            }
        }

        // Calculate drag difference
        int dX, dY;
        dX = -(x - targetX);
        dY = y - targetY;
        if ((dX == 0) && (dY == 0)) {
            // Pointer clicked
            if (centered) {
                // Centre on clicked position
                targetX = (viewX + x) / zoomLevel;
                targetY = (viewY - y) / zoomLevel;
                centerOn(targetX * zoomLevel,
                        targetY * zoomLevel);
                fullRedraw = true;
                render();
            } else { // just move cursor
                fullRedraw = false;
                repaintPending   = false;
                cursorX     = x;
                cursorY     = y;
            }
            repaint();
            return;
        }
        // Pointer dragged
        infoTop  = "";
        infoBottom = "";
        setView(viewX + dX, viewY + dY);
        loadTileData();
        cursorX = x;
        cursorY = y;
        fullRedraw = true;
        render();
        repaint();
    }

    protected final void keyPressed(int keyCode) {
        interrupted = true;
        if (busy) {
            return;
        }
        action = getGameAction(keyCode);
        infoBottom = "";
        // Number keys act as directions
        if (keyCode == KEY_NUM6) {
            action = Canvas.RIGHT;
        } else if (keyCode == KEY_NUM4) {
            action = Canvas.LEFT;
        } else if (keyCode == KEY_NUM2) {
            action = Canvas.UP;
        } else if (keyCode == KEY_NUM8) {
            action = Canvas.DOWN;
        } else if (keyCode == KEY_NUM5) {
            action = Canvas.FIRE;
        }
        if (action == Canvas.FIRE) {
            midlet.startLoader();
            return;
        }
        moveByAction();
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Waypoints
    // ════════════════════════════════════════════════════════════════════════

    private static final void updateWaypoints() {
        // Indices 20 and 21 hold the minimum and maximum of the waypoints
        savedX[20] = maxX;
        savedY[20] = maxY;
        savedX[21] = minX;
        savedY[21] = minY;
        for (int i = 0; i < savedPointCount; i++) {
            if (savedX[i] < savedX[20]) {
                savedX[20] = savedX[i];
            }
            if (savedY[i] < savedY[20]) {
                savedY[20] = savedY[i];
            }
            if (savedX[i] > savedX[21]) {
                savedX[21] = savedX[i];
            }
            if (savedY[i] > savedY[21]) {
                savedY[21] = savedY[i];
            }
        }
    }

    private final void loadSettings() { // loads the saved waypoints
        int index = 0;
        try {
            RecordStore rms = RecordStore.openRecordStore("data"
                    + Integer.toString(profileId), true);
            if (rms.getNumRecords() == 0) {
                recordBuffer = Integer.toString(0).getBytes();
                rms.addRecord(recordBuffer, 0, recordBuffer.length);
            }
            recordBuffer = rms.getRecord(1);
            StringBuffer recordData = new StringBuffer();
            for (int i = 0; i < recordBuffer.length; i++) {
                recordData.append((char) recordBuffer[i]);
            }
            // get waypoints
            savedPointCount   = (byte) Integer.parseInt(recordData.toString());
            if (savedPointCount > 0) {
                for (int i = 0; i < savedPointCount; i++) {
                    index = 2 + i * 3;
                    recordBuffer = rms.getRecord(index);
                    tempText = new String(recordBuffer, "UTF-8");
                    pointNames[i]   = tempText;
                    index++;
                    recordBuffer = rms.getRecord(index);
                    recordData = new StringBuffer();
                    for (int k = 0; k < recordBuffer.length; k++) {
                        recordData.append((char) recordBuffer[k]);
                    }
                    savedX[i]   = Integer.parseInt(recordData.toString());
                    index++;
                    recordBuffer = rms.getRecord(index);
                    recordData = new StringBuffer();
                    for (int k = 0; k < recordBuffer.length; k++) {
                        recordData.append((char) recordBuffer[k]);
                    }
                    savedY[i]   = Integer.parseInt(recordData.toString());
                }
            }
            rms.closeRecordStore();
        } catch (Exception e) {
            System.out.println("mc25 " + e.getMessage());
        }

        updateWaypoints();
        // Take the start and end points from the restored waypoints
        if (savedPointCount == 1) {
            endX = -1;
            startX = savedX[0];
            startY = savedY[0];
            routeLength = 0;
            route.position = 0;
            route.count = 0;
        } else if (savedPointCount > 1) {
            if ((startX != savedX[0])
                    || (startY != savedY[0])
                    || (endX != savedX[savedPointCount - 1])
                    || (endY != savedY[savedPointCount - 1])) {
                startX = savedX[0];
                startY = savedY[0];
                if ((endX != (savedX[savedPointCount - 1]))
                        || (endY != (savedY[savedPointCount - 1]))) {
                    endX = savedX[savedPointCount - 1];
                    endY = savedY[savedPointCount - 1];
                }
                // The current route is not valid anymore
                routeLength = 0;
                route.position = 0;
                route.count = 0;
            }
        } else {
            startX = -1;
            endX = -1;
            routeLength  = 0;
            route.position  = 0;
            route.count  = 0;
        }
        repaintPending   = true;
        infoTop    = readMessage(51);
        infoBottom   = "";
    }

    private final void saveWaypoints() {
        // only save waypoints if there are any
        repaintPending = true;
        if (savedPointCount == 0) {
            infoTop  = readMessage(55);
            return;
        }
        try { // delete existing record store first
            RecordStore rms = RecordStore.openRecordStore("data"
                    + Integer.toString(profileId), true);
            rms.closeRecordStore();
            RecordStore.deleteRecordStore("data"
                    + Integer.toString(profileId));
            rms = RecordStore.openRecordStore("data"
                    + Integer.toString(profileId), true);
            // number of waypoints
            recordBuffer
                    = Integer.toString(savedPointCount).getBytes();
            rms.addRecord(recordBuffer, 0, recordBuffer.length);
            for (int i = 0; i < savedPointCount; i++) {
                // name
                recordBuffer = pointNames[i].getBytes("UTF-8");
                rms.addRecord(recordBuffer, 0, recordBuffer.length);
                // x
                recordBuffer = Integer.toString(savedX[i]).getBytes();
                rms.addRecord(recordBuffer, 0, recordBuffer.length);
                // y
                recordBuffer = Integer.toString(savedY[i]).getBytes();
                rms.addRecord(recordBuffer, 0, recordBuffer.length);
            }
            rms.closeRecordStore();
        } catch (Exception e) {
            System.out.println("mc26 " + e.getMessage());
        }
        infoTop  = readMessage(56);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Resource / stream helpers
    // ════════════════════════════════════════════════════════════════════════

    static String readMessage(int index) {
        String message = "";
        try { // Get UI message from the index file
            DataInputStream file = new DataInputStream(resources.openStream("ms"));
            file.readFully(buffer, 0, index << 1);
            file.readFully(buffer, 0, file.readShort());
            message = file.readUTF();
            file.close();
        } catch (Exception e) {
            System.out.println("mc27 " + e.getMessage());
        }
        return message;
    }

    private static void showMessage(int index) {
        try { // Get UI message pair from the index file
            DataInputStream file = new DataInputStream(resources.openStream("ms"));
            file.readFully(buffer, 0, index << 1);
            file.readFully(buffer, 0, file.readShort());
            infoTop = file.readUTF();
            infoBottom   = file.readUTF();
            file.close();
        } catch (Exception e) {
            System.out.println("mc28 " + e.getMessage());
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  GPS stream
    // ════════════════════════════════════════════════════════════════════════

    private static void readGpsLine() {
        byte[] buffer  = new byte[512];
        // read NMEA sentences
        try {
            if ((scratchDistance = gpsStream.read(buffer)) == -1) {
                gpsSentence = null;
                return;
            }
            tempText = new String(buffer, 0, scratchDistance);
            if (tempText.indexOf("$GPRMC") > -1) {
                gpsSentence = tempText.substring(
                        tempText.indexOf("$GPRMC"));
                if (gpsSentence.indexOf("*") > -1) {
                    gpsSentence = gpsSentence.substring(0,
                            gpsSentence.indexOf("*"));
                } else if (tempText.indexOf("$GPGGA") > -1) {
                    // Use this sentence instead
                    gpsSentence = tempText.substring(
                            tempText.indexOf("$GPGGA"));
                    if (gpsSentence.indexOf("*") > -1) {
                        gpsSentence = gpsSentence.substring(0,
                                gpsSentence.indexOf("*"));
                    } else {
                        gpsSentence = null;
                    }
                }
            } else if (tempText.indexOf("$GPGGA") > -1) {
                gpsSentence = tempText.substring(
                        tempText.indexOf("$GPGGA"));
                if (gpsSentence.indexOf("*") > -1) {
                    gpsSentence = gpsSentence.substring(0,
                            gpsSentence.indexOf("*"));
                } else {
                    gpsSentence = null;
                }
            } else {
                // Nothing useful
                gpsSentence = null;
            }
        } catch (IOException e) {
            gpsSentence = e.getMessage();
        }
    }

    private static void openGps() {
        try { // Open connection to GPS if none given
            if (gpsConnection == null) {
                gpsConnection = (StreamConnection) Connector.open(gpsStatus);
            }
            // Open GPS input stream if not open already
            if (gpsStream == null) {
                gpsStream = gpsConnection.openInputStream();
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
            // The GPS loop stops at its first check and leaves the failure in the info box.
            infoTop = String.valueOf(e.getMessage());
            interrupted = true;
        }
    }

    private static void closeGps() {
        try { // Close GPS connection
            if (gpsStream != null) {
                gpsStream.close();
            }
            if (gpsConnection != null) {
                gpsConnection.close();
            }
            gpsStream  = null;
            gpsConnection = null;
        } catch (IOException e) {
            gpsStream  = null;
            gpsConnection = null;
        }
    }

    //  NMEA sentence parsing
    private final void parseGpsFix() {
        repaintPending = false;
        if (gpsSentence == null) {
            return;
        }
        infoTop    = gpsSentence;
        infoBottom   = "";
        try {
            // check the sentence type and validity flag
            if ((gpsSentence.indexOf("$GPRMC") == -1)
                    && (gpsSentence.indexOf("$GPGGA") == -1)) {
                return;
            }
            if ((gpsSentence.indexOf("$GPRMC") > -1)
                    && (gpsSentence.indexOf(",A,") == -1)) {
                return;
            }
            if ((gpsSentence.indexOf("$GPGGA") > -1)
                    && (gpsSentence.indexOf(",0,") > -1)) {
                return;
            }
            scratchDistance = 60000;

            if (gpsSentence.indexOf("$GPRMC") > -1) {
                tempText = gpsSentence.substring(gpsSentence.indexOf(",A,") + 3);
            } else {
                tempText = gpsSentence.substring(gpsSentence.indexOf(",") + 1);
                tempText = tempText.substring(tempText.indexOf(",") + 1);
            }
            // Latitude
            int latitudedegs = Integer.parseInt(tempText.substring(0, 2));
            int latitudemins = Integer.parseInt(tempText.substring(2, 4));
            tempText = tempText.substring(tempText.indexOf(".") + 1);
            String latFraction = tempText.substring(0, tempText.indexOf(","));
            int latitudemins2 = Integer.parseInt(latFraction);
            int latDivisor;
            if (latFraction.length() == 4) {
                latDivisor = 10;
            } else {
                latDivisor = 1;
            }
            tempText = tempText.substring(tempText.indexOf(",") + 1);
            String latdirec = tempText.substring(0, tempText.indexOf(","));

            // Longitude
            tempText = tempText.substring(tempText.indexOf(",") + 1);
            int longitudedegs = Integer.parseInt(tempText.substring(0, 3));
            int longitudemins = Integer.parseInt(tempText.substring(3, 5));
            tempText = tempText.substring(tempText.indexOf(".") + 1);
            String lonFraction = tempText.substring(0, tempText.indexOf(","));
            int longitudemins2 = Integer.parseInt(lonFraction);
            int lonDivisor;
            if (lonFraction.length() == 4) {
                lonDivisor = 10;
            } else {
                lonDivisor = 1;
            }
            tempText = tempText.substring(tempText.indexOf(",") + 1);
            String longdirec = tempText.substring(0, tempText.indexOf(","));
            tempText   = tempText.substring(
                    tempText.indexOf(",") + 1);

            // South and west are negative
            if (latdirec.indexOf("S") > -1) {
                latitudemins *= maxZoom - minZoom;
                latitudedegs *= maxZoom - minZoom;
                latitudemins2 *= maxZoom - minZoom;
            }
            if (longdirec.indexOf("W") > -1) {
                longitudemins *= maxZoom - minZoom;
                longitudedegs *= maxZoom - minZoom;
                longitudemins2 *= maxZoom - minZoom;
            }

            // find the speed
            int speed1, speed2;
            if (gpsSentence.indexOf("$GPRMC") > -1) {
                speed1 = Integer.parseInt(tempText.substring(0,
                        tempText.indexOf(".")));
                tempText = tempText.substring(tempText.indexOf(".") + 1);
                speed2 = Integer.parseInt(tempText.substring(0,
                        tempText.indexOf(",")));
            } else {
                speed1 = 0;
                speed2 = 0;
            }

            // convert to map x,y
            scaleFactor = latitudeFactors[Math.abs(latitudedegs) / 5] * scale / 10000;
            int tx = (longitudemins * scaleFactor * 1000
                    + (longitudedegs * scaleFactor - originX) * scratchDistance
                    + longitudemins2 * scaleFactor / lonDivisor) / scratchDistance;
            int ty = (latitudemins * scale * 1000
                    + (latitudedegs * scale - originY) * scratchDistance
                    + latitudemins2 * scale / latDivisor) / scratchDistance;

            String speedText;
            if (useMiles) { // Convert from knots to miles per hour
                int s = 115 * (speed1 * 10 + speed2) / 1000;
                int t = 115 * (speed1 * 10 + speed2) % 1000;
                speedText = new StringBuffer().append(s).append(".")
                        .append(t / 100).append(" mph").toString();
            } else { // Convert from knots to kilometres per hour
                int s = 1852 * (speed1 * 10 + speed2) / 10000;
                int t = 1852 * (speed1 * 10 + speed2) % 10000;
                speedText = new StringBuffer().append(s).append(".")
                        .append(t / 1000).append(" kmh").toString();
            }
            // Restore the signs for display
            if (latdirec.indexOf("S") > -1) {
                latitudemins *= maxZoom - minZoom;
                latitudedegs *= maxZoom - minZoom;
            }
            if (longdirec.indexOf("W") > -1) {
                longitudemins *= maxZoom - minZoom;
                longitudedegs *= maxZoom - minZoom;
            }
            infoTop    = new StringBuffer(64).append(speedText).append(" ").append(latdirec)
                    .append(latitudedegs).append('\u00B0').append(latitudemins).append(".")
                    .append(latFraction).append("'").append(longdirec)
                    .append(longitudedegs).append('\u00B0').append(longitudemins).append(".")
                    .append(lonFraction).append("'").toString();
            infoBottom = "";

            // ignore positions outside the map
            if (((tx - minX) < 0) || ((ty - minY) < 0)
                    || ((maxX - tx) < 0) || ((maxY - ty) < 0)) {
                return;
            }
            if (!autoTracking) {
                targetX = tx;
                targetY = ty;
                repaintPending = true;
            } else if (gpsTracking) {
                // Snap the position to the nearest way
                snapped = false;
                snapToWay(tx * zoomLevel - viewX, viewY
                        - ty * zoomLevel);
                repaintPending = snapped;
                if (repaintPending)  {
                    infoTop
                            = new StringBuffer(64).append(speedText).append(" ").append(infoTop).toString();
                    // back from screen to map coordinates
                    targetX = (viewX + targetX)
                            / zoomLevel;
                    targetY = (viewY - targetY)
                            / zoomLevel;
                }
            } else {
                targetX = tx;
                targetY = ty;
                repaintPending = true;
                gpsTracking = true;
            }
        } catch (StringIndexOutOfBoundsException e) {
            // Bad NMEA sentence
            System.out.println("mc31 " + e.getMessage());
        } catch (Exception e) {
            System.out.println("mc31 " + e.getMessage());
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Bluetooth / GPS device selection screen
    // ════════════════════════════════════════════════════════════════════════

    private final void openDeviceList() {
        DataInputStream file = new DataInputStream(
                resources.openStream("bt"));
        try { // Create the device form
            listMenu = new BluetoothScanForm(file.readUTF(), this);
            if (confirmCommand == null) {
                // Create the back and confirm commands
                backCommand = new Command(file.readUTF(), Command.BACK, 1);
                confirmCommand = new Command(file.readUTF(), Command.OK, 1);
            }
            file.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // Add the commands to the form
        listMenu.addCommand(confirmCommand);
        listMenu.addCommand(backCommand);
        listMenu.setCommandListener(this);
        midlet.showScreen(listMenu);
    }
}
