import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	private static int[]		colorBuffer;

	private static boolean		dirty, paused;

	// Sprite list
	public static GameSprite[]	sprites;

	public static int[]			layerOffsets;

	private static int[]		pendingIds;

	private static boolean		needsRedraw;

	public static int			currentLevel;

	private static boolean		autoScroll, active, busy2;

	public static int			cursorX, cursorY;

	public static int			screenId;

	private static int[]		animFrames;

	private static int[]		genericLoadTable;

	private static byte[]		textData;

	private static final int[]	fixedTable;

	private static boolean		autoDemo;

	// GUI layer records; index 0 holds the element type, 2 and 3 its position
	private static short[][][]	guiLayers;

	private static Animator[]	cursors;

	private static int			paletteMask;

	private static boolean		canContinue, canRetry;

	static int					currentMenu;

	private static final int	MAX_SLOTS;

	// Queued entries: id, delay, amount, repeat flag, priority, state
	private static int[][]		angleTables;

	private static int[]		slotIds;

	private static int			slotCount;

	private static final int[]	costs;

	public static int			battleState;

	private static int			cursorPos2, lastCursorPos;

	private static GameWorld[]	worlds;

	static int					lastMenuChoice;

	// Graphics used for drawing
	public static Graphics		screenGraphics		= null;

	// Reads the common record header: a type byte, three shorts and one more byte
	private static int readE(byte[] data, int offset, short[] values) {
		values[0] = (short) (data[offset] & 255);
		offset++;
		values[1] = readShort(data, offset);
		offset += 2;
		values[2] = readShort(data, offset);
		offset += 2;
		values[3] = readShort(data, offset);
		offset += 2;
		values[4] = (short) (data[offset] & 255);
		offset++;
		return offset;
	}

	/**
	 * Reads 17 bytes and fills values 0-11.
	 */
	private static int readE_2(byte[] data, int offset, short[] values) {
		int pos = readE(data, offset, values);
		values[5] = readShort(data, pos);
		pos += 2;
		values[6] = readShort(data, pos);
		pos += 2;
		values[7] = (short) (data[pos] & 255);
		pos++;
		values[8] = (short) (data[pos] & 255);
		pos++;
		values[9] = (short) (data[pos] & 255);
		pos++;
		values[10] = (short) (data[pos] & 255);
		pos++;
		values[11] = (short) (data[pos] & 255);
		pos++;
		for (int index = 0; index < values.length; index++) {
			new StringBuffer().append("\t").append(index).append(" = ").append(values[index]);
		}
		return pos;
	}

	/**
	 * Reads 18 bytes and fills values 0-12.
	 */
	private static int readE_3(byte[] data, int offset, short[] values) {
		int pos = readE(data, offset, values);
		values[5] = readShort(data, pos);
		pos += 2;
		values[6] = readShort(data, pos);
		pos += 2;
		values[7] = (short) (data[pos] & 255);
		pos++;
		values[8] = (short) (data[pos] & 255);
		pos++;
		values[9] = (short) (data[pos] & 255);
		pos++;
		values[10] = (short) (data[pos] & 255);
		pos++;
		values[11] = (short) (data[pos] & 255);
		pos++;
		values[12] = (short) (data[pos] & 255);
		pos++;
		for (int index = 0; index < values.length; index++) {
			new StringBuffer().append("\t").append(index).append(" = ").append(values[index]);
		}
		return pos;
	}

	/**
	 * Reads 23 bytes and fills values 0-14.
	 */
	private static int getc(byte[] data, int offset, short[] values) {
		int pos = readE(data, offset, values);
		values[5] = readShort(data, pos);
		pos += 2;
		values[6] = readShort(data, pos);
		pos += 2;
		values[7] = (short) (data[pos] & 255);
		pos++;
		values[8] = (short) (data[pos] & 255);
		pos++;
		values[9] = (short) (data[pos] & 255);
		pos++;
		values[10] = (short) (data[pos] & 255);
		pos++;
		values[11] = (short) (data[pos] & 255);
		pos++;
		values[12] = readShort(data, pos);
		pos += 2;
		values[13] = readShort(data, pos);
		pos += 2;
		values[14] = readShort(data, pos);
		pos += 2;
		for (int index = 0; index < values.length; index++) {
			new StringBuffer().append("\t").append(index).append(" = ").append(values[index]);
		}
		return pos;
	}

	/**
	 * Reads 26 bytes and fills values 0-17.
	 */
	private static int readE_4(byte[] data, int offset, short[] values) {
		int pos = readE(data, offset, values);
		values[5] = (short) (data[pos] & 255);
		pos++;
		values[6] = (short) (data[pos] & 255);
		pos++;
		values[7] = (short) (data[pos] & 255);
		pos++;
		values[8] = (short) (data[pos] & 255);
		pos++;
		values[9] = (short) (data[pos] & 255);
		pos++;
		values[10] = (short) (data[pos] & 255);
		pos++;
		values[11] = (short) (data[pos] & 255);
		pos++;
		values[12] = (short) (data[pos] & 255);
		pos++;
		values[13] = readShort(data, pos);
		pos += 2;
		values[14] = readShort(data, pos);
		pos += 2;
		values[15] = readShort(data, pos);
		pos += 2;
		values[16] = readShort(data, pos);
		pos += 2;
		// The last field is skipped and always set to -1
		values[17] = -1;
		pos += 2;
		for (int index = 0; index < values.length; index++) {
			new StringBuffer().append("\t").append(index).append(" = ").append(values[index]);
		}
		return pos;
	}

	// Like the other readers, but the bytes after the header are signed
	private static int readSigned(byte[] data, int offset, short[] values) {
		int pos = readE(data, offset, values);
		values[5] = (short) data[pos];
		pos++;
		values[6] = (short) data[pos];
		pos++;
		values[7] = (short) data[pos];
		pos++;
		values[8] = (short) data[pos];
		pos++;
		values[9] = (short) data[pos];
		pos++;
		values[10] = (short) data[pos];
		pos++;
		values[11] = (short) data[pos];
		pos++;
		values[12] = (short) data[pos];
		pos++;
		values[13] = (short) data[pos];
		pos++;
		values[14] = (short) data[pos];
		pos++;
		values[15] = (short) data[pos];
		pos++;
		values[16] = (short) data[pos];
		pos++;
		values[17] = (short) data[pos];
		pos++;
		for (int index = 0; index < values.length; index++) {
			new StringBuffer().append("\t").append(index).append(" = ").append(values[index]);
		}
		return pos;
	}

	private static int getFieldCount(int type) {
		switch (type) {
		case 201:
			return 9;
		case 202:
			return 10;
		case 203:
			return 14;
		case 204:
			return 15;
		case 205:
			return 18;
		case 206:
			return 12;
		case 207:
			return 13;
		case 208:
			return 1;
		default:
			return 0;
		}
	}

	private static int getMinFieldCount(int type) {
		switch (type) {
		case 201:
			return 7;
		case 202:
			return 8;
		case 203:
			return 12;
		case 204:
			return 10;
		case 205:
			return 13;
		case 206:
			return 10;
		case 207:
			return 13;
		case 208:
			return 1;
		default:
			return 0;
		}
	}

	private static void updateLayer(int layer) {
		for (int index = 0; index < guiLayers[layer].length; index++) {
			short[] layerData = guiLayers[layer][index];
			if (layerData == null) {
				continue;
			}

			switch (layerData[0]) {
			case 207:
				if (layer == 2) {
					// The middle term reduces to autoDemo, so indices 1-3 are hidden whenever
					// autoDemo is set. Index 4 needs active and index 5 needs busy2.
					if (index == 4 && !active || (cursorPos2 == lastCursorPos || autoDemo) && autoDemo && (index == 1 || index == 2 || index == 3)
							|| index == 5 && !busy2) {
						break;
					}
					placeSprite(layer, layerData, 0, 0, index);
					break;
				}
				if (layer == 6) {
					placeSprite(layer, layerData, 0, 0, index);
					break;
				}
				int left = layerData[2];
				int top = layerData[3];
				int rowHeight = layerData[9];
				int rowGap = layerData[10];
				screenGraphics.setColor(16711935);
				drawRect(screenGraphics, layerData[2], layerData[3], layerData[6], layerData[7]);
				screenGraphics.setColor(16711782);
				// rowHeight + rowGap must be positive or this loop never ends. Example: height 30,
				// rowHeight 8, gap 2 puts rows at top, top+10 and top+20, inset 2 px on each side.
				for (int rowY = top; rowY < top + layerData[7]; rowY += rowHeight + rowGap) {
					int rowWidth = layerData[6] - 4;
					drawRect(screenGraphics, left + 2, rowY, rowWidth, rowHeight);
				}
				break;
			default:
				break;
			}
		}
	}

	private static void placeSprite(int layer, short[] data, int x, int y, int id) {
		if (data == null) {
			new StringBuffer().append("Layer ").append(layer).append("load fail");
			return;
		}
		if (sprites[124] == null) {
			return;
		}
		if (cursors == null) {
			return;
		}
		// The record index doubles as the cursor index, so cursors needs an entry for every shown
		// index. The x and y arguments are unused; the position comes from data[2] and data[3].
		Animator animator = cursors[id];
		animator.x = data[2];
		animator.y = data[3];
		cursors[id].update();
	}

	private static void drawStatusText(int x, int y, int w, int h, int yOffset) {
		// A palette of -1 means the record's own palette, data[8].
		drawTextBox(new StringBuffer(getString2(49)).toString(), guiLayers[0][1], 0, yOffset, -1);
	}

	/**
	 * Moves the box toward its stored offsets (data[13], data[14]) by an amount that depends on
	 * data[12]. Example: data[12]=200 gives subValue (400-200)*50/1000 = 10, so the share is
	 * (1+..+9)/210 = 45/210; with xOffset 100 that adds -5 + 4500/210 = -5 + 21 = 16.
	 */
	private static void drawTextBox(String text, short[] data, int offsetX, int offsetY, int palette) {
		int distance = data[12];
		int xOffset = data[13];
		int yOffset = data[14];
		int adjustedW = 400 - distance;
		int maxWidthPos = -(xOffset * 5) / 100;
		int maxWidthNeg = -(yOffset * 5) / 100;
		int subValue = (adjustedW * 50) / 1000;
		// subValue 0 or 1 adds only the -5% term; 21 or more adds the full offset. A negative
		// subValue (data[12] above 400) scales the -5% term instead. Example: data[12]=460 gives
		// -3, so 12/15 of it. At -6 or below nothing is added.
		if (subValue >= 0) {
			int sumPos = 0;
			int sumPosSub = 0;
			for (int i = 1; i <= 20; i++) {
				sumPos += i;
				if (i >= subValue) {
					sumPosSub += i;
				}
			}
			offsetX += maxWidthPos + ((xOffset * (sumPos - sumPosSub)) / sumPos);
			offsetY += maxWidthNeg + ((yOffset * (sumPos - sumPosSub)) / sumPos);
		} else {
			int sumNeg = 0;
			int sumNegSub = 0;
			for (int i = 1; i <= 5; i++) {
				sumNeg += i;
				if (i >= (-subValue)) {
					sumNegSub += i;
				}
			}
			offsetX += (maxWidthPos * sumNegSub) / sumNeg;
			offsetY += (maxWidthNeg * sumNegSub) / sumNeg;
		}
		int hAlign = data[9];
		int x = data[2] + offsetX;
		int y = data[3] + offsetY;
		int boxWidth = data[5];
		int boxHeight = data[6];
		int vAlign = data[10];
		int fontType = data[7];
		int textPalette = palette < 0 ? data[8] : palette;
		// The actual left position on the screen
		int xPosition = 0;
		// The actual top position on the screen
		int yPosition = 0;
		int drawAlignment = 0;
		// fontType 0 selects sprite 116; any other value selects 117.
		int fontIndex = fontType == 0 ? 116 : 117;
		// Alignment values match Graphics TOP/VCENTER/BOTTOM and LEFT/HCENTER/RIGHT. An alignment
		// code outside 0-2 leaves that part of the anchor 0 and its position 0.
		switch (vAlign) {
		case 0:
			drawAlignment = 16;
			yPosition = y;
			break;

		case 1:
			drawAlignment = 2;
			yPosition = y + (boxHeight >> 1);
			break;

		case 2:
			drawAlignment = 32;
			yPosition = y + boxHeight;
			break;

		default:
			break;
		}
		switch (hAlign) {
		case 0:
			drawAlignment |= 4;
			xPosition = x;
			break;

		case 1:
			drawAlignment |= 1;
			xPosition = x + (boxWidth >> 1);
			break;

		case 2:
			drawAlignment |= 8;
			xPosition = x + boxWidth;
			break;

		default:
			break;
		}
		int fontOld = sprites[fontIndex].getPalette();
		if (textPalette >= 0) {
			sprites[fontIndex].setPalette(textPalette);
		}
		// A null text draws a red outline of the box instead.
		if (text == null) {
			screenGraphics.setColor(16711680);
			drawRect(screenGraphics, xPosition, yPosition, boxWidth, boxHeight);
		} else {
			sprites[fontIndex].drawString(screenGraphics, text, xPosition, yPosition, drawAlignment);
		}
		// Restores the palette so the shared font sprite keeps its previous palette.
		sprites[fontIndex].setPalette(fontOld);
	}

	private static void drawButtons(int x, int y, int width, int height) {
		int leftWidth = 87;
		int rightWidth = 86;
		int leftX = 1;
		int rightX = 88;
		// The start colour keeps only the 0x22 bits of each channel, so 0xFFFFFF gives 0x222222.
		int colorStart = paletteMask & 0x222222;
		int colorEnd = paletteMask;
		// The left strip covers x 1-87 and the right strip starts at 88, so they meet without
		// overlap.
		fillGradientStrips(leftX, y, leftWidth, height, colorStart, colorEnd, 8);
		fillGradientStrips(rightX, y, rightWidth, height, colorStart, colorEnd, 4);
	}

	private static void updateMenuState() {
		if (!canContinue || GameWorld.current.isOver()) {
			return;
		}

		// Both branches compare against the id read before playing. The second check only fires
		// when that id was already current and slot 0 has stopped, so at most one play happens per
		// call.
		boolean altTrack = (!GameWorld.isStageRunning() || currentLevel == 2 || currentLevel == 7) && !GameWorld.isEventActive() && !GameWorld.isBattleActive();
		if (altTrack) {
			int current = Animator.getCurrentId(0);
			if (current != 53) {
				Animator.play(0, 53, 0, 100, costs[53]);
				currentMenu = 53;
				lastMenuChoice = 53;
			}
			if (!isSlotActive(0) && current == 53) {
				Animator.play(0, 53, 0, 100, costs[53]);
				currentMenu = 53;
				lastMenuChoice = 53;
			}
			return;
		}

		int current = Animator.getCurrentId(0);
		if (current != 1) {
			Animator.play(0, 1, 0, 100, costs[1]);
			currentMenu = 1;
			lastMenuChoice = 1;
		}
		if (!isSlotActive(0) && current == 1) {
			Animator.play(0, 1, 0, 100, costs[1]);
			currentMenu = 1;
			lastMenuChoice = 1;
		}
	}

	public static void handleKey(int keyCode) {
		if (!canRetry) {
			return;
		}
		boolean queue = false;
		int mode = 1;
		// Negative key codes are ignored. A key is queued unless items are pending on screen 16
		// with battleState 0.
		if (keyCode >= 0) {
			if (mode == 1) {
				if (GameWorld.pendingCount <= 0 || screenId != 16 || battleState != 0) {
					queueSlot(keyCode, 0, 0, queue);
					return;
				}
			} else {
				showScreen(keyCode, queue);
			}
		}
	}

	private static void refreshSlot(int id, int channel) {
		// Channels above 1 are folded onto 1.
		if (channel > 1) {
			channel = 1;
		}
		int current = Animator.getCurrentId(channel);
		try {
			if (current == id) {
				if (Animator.isPlaying(channel)) {
					return;
				}
				if (Animator.getState(channel) == 300) {
					Animator.play(channel, id, 1, 100, costs[id]);
				}
				return;
			}
		} catch (Exception ignored) {
			// fall through and start it again
		}
		Animator.play(channel, id, 1, 100, costs[id]);
	}

	public static void showScreen(int id, boolean immediate) {
		int current = Animator.getCurrentId(0);
		if (!isSlotActive(0) || current != id) {
			if (canContinue) {
				if (id != currentMenu) {
					currentMenu = id;
				}
				changeScreen(0, id, immediate);
			}
		}
	}

	private static void changeScreen(int index, int id, boolean immediate) {
		if (canContinue) {
			Animator.play(0, id, immediate ? 0 : 1, 100, 0);
		}
	}

	private static void sendCommand(int screen) {
		if (canContinue) {
			Animator.stop(screen);
		}
	}

	private static void sendAux(int screen) {
		if (canContinue) {
			Animator.pause(screen);
		}
	}

	private static void sendExtra(int screen) {
		if (canContinue) {
			Animator.resume(screen);
		}
	}

	private static void clearMenu() {
		sendCommand(0);
	}

	private static void clearAllSlots() {
		// Inclusive bound: channel 0 plus one channel per slot, matching the slot+1 channels used
		// in queueSlot.
		for (int i = 0; i <= MAX_SLOTS; i++) {
			sendCommand(i);
		}
	}

	private static void resetSlots() {
		// Only the id is cleared; setSlot rewrites the other fields before reuse.
		for (int index = 0; index < angleTables.length; index++) {
			angleTables[index][0] = -1;
		}
		slotCount = 0;
	}

	private static void setSlot(int index, int id, int time, int amount, boolean repeat) {
		angleTables[index][0] = id;
		// The delay is stored as time*1000/15, truncated; time 3 becomes 200.
		angleTables[index][1] = time * 1000 / 15;
		angleTables[index][2] = amount;
		angleTables[index][3] = repeat ? 1 : -1;
		// The priority is taken from costs, so it is fixed per id, not per call.
		angleTables[index][4] = costs[id];
		angleTables[index][5] = 0;
	}

	/**
	 * Skips empty entries (id -1) and those with a nonzero state. Strict comparisons keep the
	 * first of equal priorities. With lowest set, priorities of 999 or more are never chosen.
	 * Returns -1 when nothing qualifies.
	 */
	private static int findBestSlot(boolean lowest) {
		int bestIndex = -1;
		int bestValue = lowest ? 999 : -1;

		for (int index = 0; index < angleTables.length; index++) {
			if (angleTables[index][0] == -1 || angleTables[index][5] != 0) {
				continue;
			}

			if (angleTables[index][4] < bestValue && lowest) {
				bestValue = angleTables[index][4];
				bestIndex = index;
				continue;
			}

			if (angleTables[index][4] > bestValue && !lowest) {
				bestValue = angleTables[index][4];
				bestIndex = index;
			}
		}

		return bestIndex;
	}

	/**
	 * Does nothing if the id is already queued. A matching slot that is idle with state 300
	 * restarts on channel 1. Otherwise the id is appended while fewer than MAX_SLOTS are queued.
	 */
	private static void queueSlot(int id, int time, int amount, boolean repeat) {
		for (int index = 0; index < slotCount; index++) {
			if (angleTables[index][0] == id) {
				return;
			}
		}

		for (int slot = 0; slot < MAX_SLOTS; slot++) {
			if (slotIds[slot] == id) {
				try {
					if (isSlotActive(slot + 1)) {
						return;
					}
					if (Animator.getState(slot + 1) != 300) {
						continue;
					}
					Animator.play(1, id, 1, 100, costs[id]);
					return;
				} catch (Exception ignored) {
					// try the next slot
				}
			}
		}

		if (slotCount < MAX_SLOTS) {
			setSlot(slotCount, id, time, amount, repeat);
			++slotCount;
			return;
		}

		// All slots are taken: replace the lowest-priority entry if the new one ranks higher
		int slotIndex = findBestSlot(true);
		// Replaces the entry only when its priority is strictly below the new id's cost, so equal
		// priorities keep the queued entry.
		if (angleTables[slotIndex][4] < costs[id]) {
			setSlot(slotIndex, id, time, amount, repeat);
		}
	}

}
