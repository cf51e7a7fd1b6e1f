/*
 * Builds one of four forms chosen by a type code: a name search, a category search by name or
 * distance, a settings page, or a list of saved points, reading every label in order from a
 * resource stream. A name search scans chunk text of up to 1024 entries, stored back to back and
 * split by end offsets, and maps each hit to its entry by binary search to look up coordinates.
 * Category searches load a packed per-chunk file holding the index and then the text, and filter
 * entries by category tag and either a substring or a distance test. Hits go to the result list
 * and, by position, to resultX, resultY and NavCanvas.pathX, capped at 50. The constructor sets
 * the static state that the searches and itemStateChanged later read.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public final class SearchForm extends Form implements ItemStateListener {

	private static Resources baseResources;
	private static NavCanvas config;
	private static int totalSize;
	/**
	 * Form type from the constructor: 1 name search, 2 category search, 3 settings, 4 saved
	 * points.
	 */
	public static byte mode;
	private static PopupChoiceGroup distanceList;
	public static PopupChoiceGroup modeList;
	private static ExclusiveChoiceGroup rangeChoice;
	public static TextInput searchField;
	public static SingleChoiceGroup resultList;
	public static MultiChoiceGroup settingsChoice;
	public static PopupChoiceGroup offsetChoice;
	public static PopupChoiceGroup colorChoice;
	public static Gauge weightGauge;
	private static ResourceStreamLoader resourceLoader;
	private static DataInputStream dataStream;
	private static Buffer buffer;
	private static Cache cache;
	/**
	 * Distance selection passed to distanceText for name matches; 5 is the index of the sixth
	 * distanceList entry, the one appended without a unit suffix.
	 */
	private static byte anyDistance = 5;
	/**
	 * Upper-cased text of the chunk being scanned; entry i spans matchStart to chunkEnds[i] within
	 * it.
	 */
	private static String currentText;
	/**
	 * Entry count of the current chunk: 1024, except for the last chunk, which holds the
	 * remainder.
	 */
	private static int chunkSize;
	/**
	 * Exclusive end offset of each entry in currentText, so entry i begins at chunkEnds[i-1]+1.
	 */
	private static short[] chunkEnds;
	/**
	 * Category tag per entry, the quotient of the raw high value by 1024000, compared with the
	 * mode list index.
	 */
	private static byte[] chunkTags;
	private static int[] chunkLo;
	private static int[] chunkHi;
	/**
	 * Bounds of the last matched entry, written by findChunk and the filter loops and read right
	 * after for substring().
	 */
	private static int matchStart;
	private static int matchEnd;
	/**
	 * Number of hits stored so far; every scan stops when it reaches 50, the size of resultX and
	 * resultY.
	 */
	private static int resultCount;
	public static int[] resultX = new int[50];
	public static int[] resultY = new int[50];
	private static byte itemCount;
	/**
	 * Index of the extra mode list entry appended after the categories, which selects the whole
	 * index instead of one category.
	 */
	private static byte defaultIndex;

	/**
	 * Constructs the search or setup form and populates it with items.
	 * @param formType Search form type identifier
	 * @param formTitle Form title
	 * @param recordCount Total index record count
	 * @param midlet Main application object
	 */
	public SearchForm(int formType, String formTitle, int recordCount, NavCanvas midlet) {
		super(formTitle);
		baseResources = NavCanvas.mapData;
		mode = (byte) formType;
		config = midlet;
		totalSize = recordCount;
		// The category count doubles as the index of the extra entry appended after the
		// categories.
		itemCount = NavCanvas.categoryCount;
		defaultIndex = itemCount;
		resourceLoader = NavCanvas.resources;
		buffer = new Buffer();
		cache = new Cache();
		if (mode == 1) {
			try {
				DataInputStream dataStream = new DataInputStream(resourceLoader.openStream("sl"));
				// The first string of each resource stream is skipped in every mode.
				dataStream.readUTF();
				searchField = new TextInput(dataStream.readUTF(), "", 30, 0);
				append(searchField);
				resultList = new SingleChoiceGroup("", Choice.EXCLUSIVE);
				append(resultList);
				dataStream.close();
			} catch (Exception e) {
				System.out.println("mf1 " + e.getMessage());
			}
		} else if (mode == 2) {
			try {
				DataInputStream dataStream = new DataInputStream(resourceLoader.openStream("sp"));
				dataStream.readUTF();
				modeList = new PopupChoiceGroup("", Choice.POPUP);
				// One entry per category, then one more at index itemCount, which is selected by
				// default.
				for (int i = 0; i < itemCount; i++) modeList.append(dataStream.readUTF(), null);
				modeList.append(dataStream.readUTF(), null);
				modeList.setSelectedIndex(defaultIndex, true);
				append(modeList);
				rangeChoice = new ExclusiveChoiceGroup("", Choice.EXCLUSIVE);
				rangeChoice.append(dataStream.readUTF(), null);
				rangeChoice.append(dataStream.readUTF(), null);
				rangeChoice.setSelectedIndex(0, true);
				append(rangeChoice);
				// The distance list is filled but not appended here; itemStateChanged swaps it in
				// for the search field when the second range option is picked.
				distanceList = new PopupChoiceGroup("", Choice.POPUP);
				for (int i = 0; i < 5; i++) {
					if(NavCanvas.useMiles) {
						distanceList.append(dataStream.readUTF() + " mi", null);
					} else {
						distanceList.append(dataStream.readUTF() + " km", null);
					}
				}
				// Sixth entry has no unit suffix; its index 5 equals anyDistance.
				distanceList.append(dataStream.readUTF(), null);
				searchField = new TextInput(dataStream.readUTF(), "", 30, 0);
				append(searchField);
				resultList = new SingleChoiceGroup("", Choice.EXCLUSIVE);
				append(resultList);
				dataStream.close();
			} catch (Exception e) {
				System.out.println("mf2 " + e.getMessage());
			}
		} else if (mode == 3) {
		try {
				DataInputStream dataStream = new DataInputStream(resourceLoader.openStream("st"));
				dataStream.readUTF();
				settingsChoice = new MultiChoiceGroup("", Choice.MULTIPLE);
				settingsChoice.append(dataStream.readUTF(), null);
				// The thirteen flags are appended and checked in a fixed order, and the strings in
				// "st" must follow the same order.
				settingsChoice.setSelectedIndex(0, NavCanvas.centered);
				settingsChoice.append(dataStream.readUTF(), null);
				settingsChoice.setSelectedIndex(1, NavCanvas.uppercaseNames);
				settingsChoice.append(dataStream.readUTF(), null);
				settingsChoice.setSelectedIndex(2, NavCanvas.showLabels);
				settingsChoice.append(dataStream.readUTF(), null);
				settingsChoice.setSelectedIndex(3, NavCanvas.showLength);
				settingsChoice.append(dataStream.readUTF(), null);
				settingsChoice.setSelectedIndex(4, NavCanvas.showTrail);
				settingsChoice.append(dataStream.readUTF(), null);
				settingsChoice.setSelectedIndex(5, NavCanvas.showAreas);
				settingsChoice.append(dataStream.readUTF(), null);
				settingsChoice.setSelectedIndex(6, NavCanvas.showFlagStart);
				settingsChoice.append(dataStream.readUTF(), null);
				settingsChoice.setSelectedIndex(7, NavCanvas.showTurns);
				settingsChoice.append(dataStream.readUTF(), null);
				settingsChoice.setSelectedIndex(8, NavCanvas.useMiles);
				settingsChoice.append(dataStream.readUTF(), null);
				settingsChoice.setSelectedIndex(9, NavCanvas.showFlags);
				settingsChoice.append(dataStream.readUTF(), null);
				settingsChoice.setSelectedIndex(10, NavCanvas.autoTracking);
				settingsChoice.append(dataStream.readUTF(), null);
				settingsChoice.setSelectedIndex(11, NavCanvas.voiceAlerts);
				settingsChoice.append(dataStream.readUTF(), null);
				settingsChoice.setSelectedIndex(12, NavCanvas.routeCached);
				append(settingsChoice);
				modeList = new PopupChoiceGroup(dataStream.readUTF(), Choice.POPUP);
				for (int i = 0; i < 2; i++) modeList.append(dataStream.readUTF(), null);
				modeList.setSelectedIndex(NavCanvas.unitMode, true);
				append(modeList);
				offsetChoice = new PopupChoiceGroup(dataStream.readUTF(), Choice.POPUP);
				for (int i = 0; i < 4; i++) offsetChoice.append(dataStream.readUTF(), null);
				// Offsets are stored in steps of ten, so an offset of 20 selects entry 2 of the
				// four.
				offsetChoice.setSelectedIndex((NavCanvas.unitOffset / 10), true);
				append(offsetChoice);
				// Gauge value runs 0 to 10; a weight of 150 gives (150-100)/10 = 5.
				weightGauge = new Gauge(dataStream.readUTF(), true, 10, ((NavCanvas.distanceWeight - 100) / 10));
				append(weightGauge);
				append(dataStream.readUTF());
				colorChoice = new PopupChoiceGroup(dataStream.readUTF(), Choice.POPUP);
				for (int i = 0; i < 14; i++) {
				colorChoice.append(dataStream.readUTF(), null);
				}
				colorChoice.setSelectedIndex(NavCanvas.colorScheme, true);
				append(colorChoice);
				// Schemes 12 and 13 start with an empty hex field; lower schemes show their color,
				// e.g. 0xFF8000 shows "FF8000".
				if (NavCanvas.colorScheme >= 12) {
					searchField = new TextInput(dataStream.readUTF(), "", 6, 0);
				} else {
					searchField = new TextInput(dataStream.readUTF(), Integer.toHexString(NavCanvas.colors[NavCanvas.colorScheme]).toUpperCase(), 6, 0);
				}
				searchField.setInitialInputMode(dataStream.readUTF());
				append(searchField);
				StringBuffer buf = new StringBuffer();
				// The stored string is reversed before it is shown.
				buf.append(dataStream.readUTF()).reverse();
				append(buf.toString());
				// Total and free heap are shown in kilobytes, each after its own label.
				append("\n" + dataStream.readUTF() + Long.toString(Runtime.getRuntime().totalMemory() / 1024L) + "\n" + dataStream.readUTF() + Long.toString(Runtime.getRuntime().freeMemory() / 1024L));
				dataStream.close();
			} catch (Exception e) {
				System.out.println("mf3 " + e.getMessage());
			}
		} else if (mode == 4) {
			try {
				DataInputStream dataStream = new DataInputStream(resourceLoader.openStream("wp"));
				dataStream.readUTF();
				resultList = new SingleChoiceGroup("", Choice.EXCLUSIVE);
				for(int i = 0; i < NavCanvas.savedPointCount; i++){
					resultList.append(NavCanvas.pointNames[i], null);
				}
				// With no saved points the list is empty and gets a label from the stream instead.
				if((NavCanvas.savedPointCount) == 0) {
					resultList.setLabel(dataStream.readUTF());
				}
				append(resultList);
				dataStream.close();
			} catch (Exception e) {
				System.out.println("mf4 " + e.getMessage());
			}
		}
		// Registered after every branch, even one whose stream failed, so events can reach items
		// that were never built.
		setItemStateListener(this);
	}

	/**
	 * Performs search based on selected search type and query.
	 */
	public final void performSearch() {
		// Mode 1 scans every chunk's text; any other mode uses the category and range choices of
		// mode 2.
		if (mode == 1) {

			// New search.
			chunkEnds = new short[1024];
			chunkTags = new byte[1024];
			chunkLo = new int[1024];
			chunkHi = new int[1024];
			resultList.deleteAll();

			// Get search input and convert to uppercase.
			if (searchField.getString().length() == 0) {
				// An empty query shows a prompt and runs no search.
				resultList.setLabel(NavCanvas.readMessage(59));
			} else {
				resultList.setLabel(NavCanvas.readMessage(60));
				String searchString = searchField.getString().toUpperCase().trim();

				// Begin processing chunk files.
				try {
					// With 2500 records lastIndex is 2: chunks 0 and 1 hold 1024 entries and chunk
					// 2 holds 2500 - 2048 = 452.
					int lastIndex = totalSize / 1024;
					resultCount = 0;
					int fileCount = 0;
					chunkSize = 1024;

					// Load all needed chunk files.
					for (int i = 0; i <= lastIndex && resultCount != 50; i++) {
						if (i == lastIndex) chunkSize = totalSize - (lastIndex << 10);
						// Text files "l/n0", "l/n1" and so on each hold ten chunk strings read in
						// order, so chunk 23 is the fourth string in "l/n2".
						if (i % 10 == 0) {
							// The stream is a static field, so the previous block, or one left
							// open by an earlier search, is closed here.
							if (dataStream != null) dataStream.close();

							// Begin loading of new block of ten chunk files.
							dataStream = new DataInputStream(resourceLoader.openStream("l/n" + Integer.toString(fileCount)));
							fileCount++;
						}
						// Text is upper-cased to match the upper-cased query, making the match
						// case-insensitive.
						currentText = dataStream.readUTF();
						currentText = currentText.toUpperCase();

						// Process current chunk.
						searchPage(searchString, i);
					}
					dataStream.close();
				} catch (Exception e) {
					System.out.println("mf5 " + e.getMessage());
				}

				// Analyze search results.
				if (resultList.size() == 0) {
					resultList.setLabel(NavCanvas.readMessage(61));
				} else if (resultList.size() != 50) {
					resultList.setLabel(Integer.toString(resultList.size()) + NavCanvas.readMessage(62));
				} else {
					resultList.setLabel("50+" + NavCanvas.readMessage(62));
				}
			} 
		} else {
			// Range option 0 searches by name within the chosen category; the other option
			// searches by distance.
			if (rangeChoice.getSelectedIndex() == 0) {
				searchRange();
			} else {
				searchByDistance();
			}
		}
	}

	/**
	 * Searches specified line of text and places results in the search results list.
	 * @param searchString Search term to process
	 * @param chunkNumber Corresponding chunk number
	 */
	private static void searchPage(String searchString, int chunkNumber) {
		// The chunk's index file is read only at the first match, so chunks without hits cost just
		// their text.
		boolean loadIndex = true;
		int searchIndex;
		int startIndex = 0;
		int x;
		int y;

		// Length of the current chunk text.
		int textLength = currentText.length();

		// Traverse each entry in the specified chunk.
		while (startIndex < textLength && (searchIndex = currentText.indexOf(searchString, startIndex)) != -1) {
			if (loadIndex == true) {
				try {

					// Load index file for this chunk.
					DataInputStream is = new DataInputStream(resourceLoader.openStream("l/" + Integer.toString(chunkNumber)));
					// The whole index file is read into NavCanvas.buffer, and readShort/readInt
					// then walk it from bufferPos 0.
					is.readFully(NavCanvas.buffer, 0, resourceLoader.available);
					NavCanvas.bufferPos = 0;
					is.close();
					// Each entry holds a short end offset and two ints stored offset by
					// Integer.MAX_VALUE, restored here with int wraparound.
					for (int i = 0; i < chunkSize; i++) {
						chunkEnds[i] = NavCanvas.readShort();
						chunkLo[i] = NavCanvas.readInt() + Integer.MAX_VALUE;
						chunkHi[i] = NavCanvas.readInt() + Integer.MAX_VALUE;
					}
				} catch (Exception e) {
					System.out.println("mf6 " + e.getMessage());
				}
				loadIndex = false;
			}

			// Isolate matching substring in string.
			int w = findChunk(chunkEnds, chunkSize, searchIndex);
			// The low 21 bits carry the coordinate: a value of 3*2097152 + 1000 gives 1000.
			x = chunkLo[w] % 2097152;
			y = chunkHi[w] % 2097152;

			// Record current city.
			resultList.append(currentText.substring(matchStart, matchEnd) + " | " + NavCanvas.distanceText(x, y, anyDistance), null);

			// Save corresponding coordinates.
			int letter1 = chunkLo[w] >> 21;
			int letter2 = chunkHi[w] >> 21;
			NavCanvas.pathX[resultCount] = (letter1 << 10) + letter2;
			resultX[resultCount] = x;
			resultY[resultCount] = y;
			resultCount++;
			// At 50 hits the scan stops; otherwise the next search starts past the matched entry's
			// end, so each entry is listed once even if the query occurs in it twice.
			if (resultCount == 50) return;

			// Prepare to search for next occurrence of substring.
			startIndex = matchEnd + 1;
		}
	}

	/**
	 * Locates names within a specified range and
	 * places them in the search results list.
	 */
	private static void searchRange() { 

		// Get search range.
		int selRange = modeList.getSelectedIndex();
		int indexMin;
		int indexMax;

		// Begin new search.
		chunkEnds = new short[1024];
		chunkTags = new byte[1024];
		chunkLo = new int[1024];
		chunkHi = new int[1024];
		resultList.deleteAll();

		// An empty search term gives no name search.
		if (mode == 2 && rangeChoice.getSelectedIndex() == 0) {
			// An empty query for a name search shows a prompt and returns before any file is read.
			if (searchField.getString().length() == 0) {
				resultList.setLabel(NavCanvas.readMessage(59));
				return;
			}
		}
		resultList.setLabel(NavCanvas.readMessage(60));

		// Get search term, if there is one.
		String searchString = searchField.getString().toUpperCase().trim();
		try {

			// Define search range bounds.
			if (selRange == defaultIndex) {
				// The extra entry covers all records; category k covers pageOffsets[k-1] up to
				// pageOffsets[k], with category 0 starting at 0.
				indexMin = 0;
				indexMax = totalSize;
			} else {
				if (selRange == 0) {
					indexMin = 0;
				} else {
					indexMin = NavCanvas.pageOffsets[selRange - 1];
				}
				indexMax = NavCanvas.pageOffsets[selRange];
			}
			// An empty category range reads no chunks and falls through to the "no results" label.
			if ((indexMax - indexMin) > 0) {
				// Only the chunks that overlap the range are loaded: 1024-entry chunk numbers from
				// indexMin/1024 to indexMax/1024.
				int lastIndex = totalSize / 1024;
				int minIndex = indexMin / 1024;
				int maxIndex = indexMax / 1024;
				resultCount = 0;
				chunkSize = 1024;
				for (int i = minIndex; i <= maxIndex && resultCount != 50; i++) {
					if (i == lastIndex) chunkSize = totalSize - (lastIndex << 10);

					// Load current chunk.
					dataStream = new DataInputStream(resourceLoader.openStream("p/" + Integer.toString(i)));
					// Each "p/" file starts with 10 bytes per entry (a short and two ints),
					// followed by the chunk text as a UTF string.
					dataStream.readFully(NavCanvas.buffer, 0, (chunkSize * 10));
					NavCanvas.bufferPos = 0;
					currentText = dataStream.readUTF();
					dataStream.close();

					// Unpack the index.
					for (int i2 = 0; i2 < chunkSize; i2++) {
						chunkEnds[i2] = NavCanvas.readShort();
						chunkLo[i2] = NavCanvas.readInt();
						chunkHi[i2] = NavCanvas.readInt();
						// The raw high value packs the tag above 1024000 and the coordinate below
						// it: 3050000 gives tag 2 and coordinate 1002000.
						chunkTags[i2] = (byte) (chunkHi[i2] / 1024000);
						chunkHi[i2] = chunkHi[i2] % 1024000;
					}
					currentText = currentText.toUpperCase();

					// Search for name matches within the range.
					filterRange(selRange, searchString, (i << 10));
				}
			}
		} catch (Exception e) {
			System.out.println("mf7 " + e.getMessage());
		}
		// Same labelling as the name search: none, a count, or "50+" when capped.
		if (resultList.size() == 0) {
			resultList.setLabel(NavCanvas.readMessage(61));
		} else if (resultList.size() != 50) {
			resultList.setLabel(Integer.toString(resultList.size()) + NavCanvas.readMessage(62));
		} else {
			resultList.setLabel("50+" + NavCanvas.readMessage(62));
		}
	}

	/**
	 * Searches chunk entries for substring within the selected range.
	 * @param selRange Selected value from mode list
	 * @param searchString Search term to process
	 * @param baseOffset Chunk index number multiplied by 1024
	 */
	private static final void filterRange(int selRange, String searchString, int baseOffset) {
		// For the whole index every substring hit in the chunk text is listed; for one category
		// each entry with that tag is tested.
		if (selRange == defaultIndex) {
			int indexOffset;
			int indexOffset1;

			// Length of the current chunk text.
			int textLength = currentText.length();

			// Traverse each entry in the specified range.
			int searchIndex;
			int startIndex = 0;
			while (startIndex < textLength && (searchIndex = currentText.indexOf(searchString, startIndex)) != -1) {
				int w = findChunk(chunkEnds, chunkSize, searchIndex);
				indexOffset = chunkLo[w];
				indexOffset1 = chunkHi[w];
				resultList.append(currentText.substring(matchStart, matchEnd) + " | " + NavCanvas.distanceText(indexOffset, indexOffset1, anyDistance), null);
				// Path number is the global entry index, the chunk base (chunk * 1024) plus the
				// entry's position.
				NavCanvas.pathX[resultCount] = baseOffset + w;
				resultX[resultCount] = indexOffset;
				resultY[resultCount] = indexOffset1;
				resultCount++;
				if (resultCount == 50) return;

				// Prepare to search for next occurrence of substring.
				startIndex = matchEnd + 1;
			}
		} else {
			for (int i = 0; i < chunkSize; i++) {
				// The byte tag is compared with the int index, so tags and category indexes must
				// stay below 128 to match.
				if (chunkTags[i] == selRange) {
					// Entry bounds are worked out directly from chunkEnds here, with no binary
					// search, since entries are walked in order.
					if (i == 0) {
						matchStart = 0;
					} else {
						matchStart = (chunkEnds[i - 1]+1);
					}
					matchEnd = chunkEnds[i];
					String fragment = currentText.substring(matchStart, matchEnd);
					// Entries of the category that do not contain the query are skipped.
					if (fragment.indexOf(searchString) <= -1) continue;
					int indexOffset = chunkLo[i];
					int indexOffset1 = chunkHi[i];
					resultList.append(fragment + " | " + NavCanvas.distanceText(indexOffset, indexOffset1, anyDistance), null);
					NavCanvas.pathX[resultCount] = baseOffset + i;
					resultX[resultCount] = indexOffset;
					resultY[resultCount] = indexOffset1;
					resultCount++;
					if (resultCount == 50) return;
				}
			}
		}
	}

	/**
	 * Searches chunk entries for matching distance.
	 */
	private static void searchByDistance() {
		// The distance choice is an index into the distance list, passed straight to distanceText.
		int selRange = modeList.getSelectedIndex();
		int selDistance = distanceList.getSelectedIndex();
		int indexMin;
		int indexMax;

		// Begin new search.
		chunkEnds = new short[1024];
		chunkTags = new byte[1024];
		chunkLo = new int[1024];
		chunkHi = new int[1024];
		resultList.deleteAll();
		resultList.setLabel(NavCanvas.readMessage(60));

		// Determine search range.
		try {
			if (selRange == defaultIndex) {
				indexMin = 0;
				indexMax = totalSize;
			} else {
				if (selRange == 0) {
					indexMin = 0;
				} else {
					indexMin = NavCanvas.pageOffsets[(selRange-1)];
				}
				indexMax = NavCanvas.pageOffsets[selRange];
			}
			// The chunk loading and unpacking repeat searchRange; only the filter called at the
			// end differs.
			if ((indexMax - indexMin) > 0) {
				int lastIndex = totalSize / 1024;
				int i;
				int minIndex = indexMin / 1024;
				int maxIndex = indexMax / 1024;
				resultCount = 0;
				chunkSize = 1024;
				for (i = minIndex; i <= maxIndex && resultCount != 50; i++) {
					if (i == lastIndex) chunkSize = totalSize - (lastIndex << 10);

					// Load searchable portion of current chunk.
					dataStream = new DataInputStream(resourceLoader.openStream("p/" + Integer.toString(i)));
					dataStream.readFully(NavCanvas.buffer, 0, (chunkSize * 10));
					NavCanvas.bufferPos = 0;
					currentText = dataStream.readUTF();
					dataStream.close();

					// Unpack the index.
					for (int i2 = 0; i2 < chunkSize; i2++) {
						chunkEnds[i2] = NavCanvas.readShort();
						chunkLo[i2] = NavCanvas.readInt();
						chunkHi[i2] = NavCanvas.readInt();
						// Tag is the quotient by 1024000 and the coordinate is the remainder, as
						// in searchRange.
						chunkTags[i2] = (byte) (chunkHi[i2] / 1024000);
						chunkHi[i2] = chunkHi[i2] % 1024000;
					}
					currentText = currentText.toUpperCase();

					// Filter by distance within the specified range.
					filterByDistance(selRange, selDistance, (i << 10));
				}
			}
		} catch (Exception e) {
			System.out.println("mf8 " + e.getMessage());
		}
		if (resultList.size() == 0) {
			resultList.setLabel(NavCanvas.readMessage(61));
		} else if (resultList.size() != 50) {
			resultList.setLabel(Integer.toString(resultList.size()) + NavCanvas.readMessage(62));
		} else {
			resultList.setLabel("50+" + NavCanvas.readMessage(62));
		}
	}

	/**
	 * Lists chunk entries of the selected range that lie within the selected distance.
	 * @param selRange Selected value from mode list
	 * @param selDistance Selected distance index
	 * @param baseOffset Chunk index number multiplied by 1024
	 */
	private static final void filterByDistance(int selRange, int selDistance, int baseOffset) {
		int indexOffset;
		int indexOffset1;
		for (int i2 = 0; i2 < chunkSize; i2++) {
			// With the extra entry selected every entry passes the category test; otherwise only
			// entries tagged with the chosen category do.
			if (selRange != defaultIndex && selRange != chunkTags[i2]) continue;
			indexOffset = chunkLo[i2];
			indexOffset1 = chunkHi[i2];
			String unitDistance = NavCanvas.distanceText(indexOffset, indexOffset1, selDistance);
			// distanceText marks entries beyond the chosen distance with "OutOf", and such entries
			// are dropped.
			if (unitDistance.indexOf("OutOf") > -1) continue;
			if (i2 == 0) {
				matchStart = 0;
			} else {
				matchStart = chunkEnds[i2 - 1] + 1;
			}
			matchEnd = chunkEnds[i2];
			resultList.append(currentText.substring(matchStart, matchEnd) + " | " + unitDistance, null);
			// Stored by result position, so the selected list index finds the same entry in
			// resultX, resultY and pathX.
			NavCanvas.pathX[resultCount] = baseOffset + i2;
			resultX[resultCount] = indexOffset;
			resultY[resultCount] = indexOffset1;
			resultCount++;
			if (resultCount == 50) return;
		}
	}

	/**
	 * Finds the entry containing a text position and stores its bounds.
	 * @param arr Entry end positions
	 * @param num Number of entries
	 * @param index Text position to locate
	 * @return Index of the matching entry, or -1
	 */
	private static final int findChunk(short[] arr, int num, int index) {
		// Binary search for the first entry whose end offset is greater than the position, as the
		// entries' end offsets rise in order.
		int lb = 0;
		int ub = (num - 1);

		// Perform a binary search.
		while (lb <= ub) {

			// Determine midpoint.
			int mp = (lb + ub) / 2;

			// Continue sub-dividing list pages containing specified index value.
			if (arr[mp] > index) {
				// Position falls before the first end, so it lies in entry 0, which starts at
				// offset 0.
				if (mp == 0) {
					matchStart = 0;
					matchEnd = arr[mp];
					return 0;
				} else if (arr[mp - 1] < index) {
					// Ends [4, 9, 15] and position 6: mid 1 has end 9 > 6 and the previous end 4 <
					// 6, so the entry spans 5 to 9 and 1 is returned.
					matchStart = arr[mp - 1] + 1;
					matchEnd = arr[mp];
					return mp;
				} else {
					ub = mp - 1;
				}
			} else {
				// The midpoint ends at or before the position, so the next entry is tested as the
				// one containing it.
				if (arr[mp + 1] > index) {
					matchStart = arr[mp] + 1;
					matchEnd = arr[mp + 1];
					return mp + 1;
				} else {
					lb = mp + 1;
				}
			}
		}
		// Reached only when the bounds cross without a match, leaving matchStart and matchEnd
		// unchanged.
		return -1;
	}

	/**
	 * Reacts to item edits: keeps the hex field in step with the color choice, swaps the search
	 * input in mode 2, copies a picked name into the search field, and clears stale results.
	 */
	public final void itemStateChanged(Item eventItem) {
		if (mode == 3) {
			if (eventItem == colorChoice) {
				// Picking a scheme below 12 shows its color as upper-case hex; schemes 12 and 13
				// clear the field.
				if (colorChoice.getSelectedIndex()>=12) {
					searchField.setString("");
				} else {
					searchField.setString(Integer.toHexString(NavCanvas.colors[colorChoice.getSelectedIndex()]).toUpperCase());
				}
				return;
			} else { 
				return;
			}
		} else if (mode == 2 && eventItem == rangeChoice) {
			// In mode 2 the items run mode list, range choice, input, results, so size()-2 is the
			// input slot held by the text field or the distance list.
			if (rangeChoice.getSelectedIndex() == 0) {
				set((size() - 2), searchField);
			} else {
				set((size() - 2), distanceList);
			}
			// Results from the other search type no longer apply, so they are cleared.
			resultList.deleteAll();
			resultList.setLabel("");
		} else if (mode == 2 && (eventItem == distanceList || eventItem == modeList)) {
			resultList.deleteAll();
			resultList.setLabel("");
		} else if (mode == 1 && eventItem == resultList) {
			// The text before " | " is the entry name; it is cut to 30 characters, the search
			// field's maximum size.
			String tempstring = resultList.getString(resultList.getSelectedIndex());
			int x1 = tempstring.indexOf(" | ");
			if(x1 > -1) {
				tempstring = tempstring.substring(0, x1);
			}
			if(tempstring.length()>30) {
				tempstring = tempstring.substring(0,30);
			}
			searchField.setString(tempstring);
		} else if (mode == 2 && eventItem == resultList && rangeChoice.getSelectedIndex() == 0) {
			String tempstring = resultList.getString(resultList.getSelectedIndex());
			int x1 = tempstring.indexOf(" | ");
			if(x1 > -1) {
				tempstring = tempstring.substring(0, x1);
			}
			if(tempstring.length()>30) {
				tempstring = tempstring.substring(0,30);
			}
			searchField.setString(tempstring);
		}
		// Any edit to the query empties the results so the list never shows hits for other text.
		if ((mode == 1 || mode == 2) && eventItem == searchField) {
			resultList.deleteAll();
			resultList.setLabel("");
		}
	}
}
