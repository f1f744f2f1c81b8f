import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base class of a game screen.
 *
 * Keeps a stack of integer states, runs the fixed-step update loop, forwards
 * keys to the current state and holds the saved game and settings data.
 */
public abstract class GameBase {

	/**
	 * One shared generator for the whole game, created once when the class loads.
	 */
	public static Random random;

	private byte[] saveData;
	private byte[] settingsData;

	// size of the item table
	private int itemSlotCount;
	// number of image slots
	private int imageCount;
	// set once initResources() has run
	private boolean initialized;
	private int timeAccum;
	private int lastUpdateTime;
	// time spent in the current state, advanced by update(int)
	protected int timeElapsed;

	protected boolean ready;
	protected boolean pendingInputAction;
	// set when the next state load comes from going back
	private boolean goingBack;

	protected Widget[] items;

	/**
	 * -1 means no key is waiting; update() clears it back to -1 after reading it.
	 */
	private int pendingKey = -1;
	public boolean paused;

	// stack of state ids
	private final int[] stateStack = new int[10];
	/**
	 * Number of used entries; the top state is stateStack[stackPointer - 1], so it must be at
	 * least 1 before that is read.
	 */
	private int stackPointer;

	protected static int[] itemsIds;
	protected static int screenWidth;
	protected static int screenHeight;

	protected int leftCommand;
	protected int rightCommand;
	protected boolean dirty;

	// values seen at the last redraw in paint()
	private int lastLeftCommand;
	private int lastRightCommand;

	protected boolean forceRedraw;

	// key repeat: countdown in ms and the key being held
	private int repeatDelay;
	private int repeatKey;

	private static boolean shouldExit;

	// set when the 14 topic images still have to be loaded through selectItem(int)
	private boolean needsTopicImages;

	protected static int[] soundIds;

	/**
	 * Draws the given state.
	 */
	protected abstract void drawState(final int stateID);

	public abstract void setShouldProcessItem(final boolean firstPart, final int index);

	public abstract int countItems(final boolean firstPart);

	protected abstract void onExit();

	static {
		random = new Random();
	}

	/**
	 * Draw a frame of three rectangles around the given area.
	 */
	public static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.setColor(0x00ffffff); // white
		graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
		graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
		graphics.setColor(0x00000000);
		graphics.drawRect(x - 3, y - 3, width + 5, height + 5);
	}

	/**
	 * Opens a DataInputStream over the save data, or returns null if there is none.
	 */
	protected final DataInputStream openSaveStream() {

		DataInputStream dataInputStream;
		if (saveData != null) {
			dataInputStream = new DataInputStream(new ByteArrayInputStream(saveData));
		} else {
			return null;
		}

		return dataInputStream;
	}

	/**
	 * Opens a DataInputStream over the settings data, or returns null if there is none.
	 */
	protected final DataInputStream openSettingsStream() {

		DataInputStream dataInputStream;
		if (settingsData != null) {
			dataInputStream = new DataInputStream(new ByteArrayInputStream(settingsData));
		} else {
			return null;
		}

		return dataInputStream;
	}

	/**
	 * Reports whether previously persisted save data exists.
	 */
	protected final boolean hasSaveData() {
		return saveData != null;
	}

	/**
	 * Replaces the settings data blob.
	 */
	protected final void setSettingsData(final byte[] nextSettingsData) {
		settingsData = nextSettingsData;
	}

	/**
	 * Replaces the persisted save data blob.
	 */
	protected final void setSaveData(final byte[] nextSaveData) {
		saveData = nextSaveData;
	}

	/**
	 * Stores the save data and the settings.
	 */
	public final void saveGame() {
		Engine.writeRecord("GAME_SAVE", saveData);
		Engine.writeRecord("GAME_SETS", settingsData);
	}

	public GameBase(final ShadowFont fontBody, final ShadowFont fontError, final ShadowFont fontFeedback, final ShadowFont fontSubscript) {
		// 47 item slots; a state id is only loaded when it is a valid index into this table.
		itemSlotCount = 47;
		// 17 image slots: 2 base images, 14 topic images loaded at indices 2 to 15, and one slot
		// no loading step fills.
		imageCount = 17;
		lastLeftCommand = -1;
		lastRightCommand = -1;
		// Rebuilt on every construction; itemsIds is static, so all instances share the new array.
		itemsIds = new int[21];

		Painter.setFonts(fontBody, fontError, fontFeedback, fontSubscript);
		// Must run after setFonts(), because initFonts() measures font heights through the font
		// pool.
		initResources();

		// load the stored game data
		saveData = Engine.readRecord("GAME_SAVE");
		settingsData = Engine.readRecord("GAME_SETS");
	}

	/**
	 * Creates the image table and the item table once.
	 */
	private void initResources() {
		if (!initialized) {
			initialized = true;

			if (Painter.images == null) {
				Painter.initFonts(imageCount);
			}

			if (items == null) {
				items = new Widget[itemSlotCount];
			}
		}
	}

	/**
	 * Whether the state stack is not empty.
	 */
	private boolean hasStateID() {
		return stackPointer > 0;
	}

	/**
	 * Returns the state on top of the stack.
	 */
	public final int getCurrentStateID() {
		// Throws ArrayIndexOutOfBoundsException when the stack is empty; callers check
		// hasStateID() or stackPointer first.
		return stateStack[stackPointer - 1];
	}

	/**
	 * Returns the number of states on the stack.
	 */
	protected final int getStateStackPointer() {
		return stackPointer;
	}

	/**
	 * Replace the top state with the new one and load it.
	 *
	 * @param newStateID the state to go to.
	 */
	protected final void setStateID(final int newStateID) {
		// Needs a non-empty stack; the stack depth does not change.
		stateStack[stackPointer - 1] = newStateID;
		invalidate();
	}

	/**
	 * Pushes a state onto the stack and loads it.
	 */
	protected final void pushState(final int newStateID) {
		stateStack[stackPointer++] = newStateID;
		invalidate();
	}

	/**
	 * Removes the top state; removing the last one ends the game.
	 */
	protected final void popState() {
		// Popping the last state ends the game instead of leaving an empty stack.
		if (stackPointer <= 1) {
			stackPointer = 0;

			// update() reports the exit on its next call
			shouldExit = true;
			// The exit hook runs before saveGame(), so anything it writes into the save data gets
			// stored.
			onExit();
			saveGame();
			GameSession.active = false;
			return;
		}

		// Tells the next loadState() that the state was reached by going back.
		goingBack = true;
		stackPointer--;
		invalidate();
	}

	/**
	 * Pops states until the given state is on top and loads it.
	 * State 0 ends the game.
	 */
	protected final void jumpToState(final int stateID) {
		if (stateID == 0) {
			// Forces popState() into its exit branch.
			stackPointer = 1;
			popState();
			return;
		}

		// Pops one entry before each test, so the current top is never matched. If the id is not
		// found, the loop ends with stackPointer 0 and nothing is loaded.
		while (--stackPointer > 0) {
			if (stateStack[stackPointer - 1] == stateID) {
				goingBack = true;
				invalidate();
				return;
			}
		}
	}

	/**
	 * Whether the state is on the stack below the top.
	 */
	protected final boolean containsState(final int stateID) {
		// Starts below the top entry, so the current state itself does not count.
		for (int i = stackPointer - 2; i >= 0; i--) {
			if (stateStack[i] == stateID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the current state as not ready and loads it again.
	 */
	protected final void invalidate() {
		ready = false;
		applyCurrent();
	}

	/**
	 * Loads the state on top of the stack if it is a valid item index.
	 */
	private synchronized void applyCurrent() {
		int stateID;

		// Ids outside 0..items.length-1 are kept on the stack, but ready stays false, so update()
		// does not step them and handleKey() ignores them.
		if ((stateID = getCurrentStateID()) < 0 || stateID >= items.length) {
			return;
		}

		ready = true;
		timeElapsed = 0;

		// The back flag is read and cleared before loading, so it applies only to this one load.
		final boolean backward = goingBack;
		goingBack = false;
		// A key held in the previous state does not repeat into the new one.
		repeatKey = 0;
		loadState(stateID, backward);

		if (needsRedraw()) {
			Engine.clearCommands();
		}
	}

	/**
	 * Loads the given state; backward is true when returning to it.
	 */
	protected abstract void loadState(final int stateID, final boolean backward);

	/**
	 * Handles a key action for the given state.
	 */
	protected abstract void handleAction(final int stateID, final int what, final int key);

	/**
	 * Called when the screen size changes.
	 */
	protected abstract void layoutScreen();

	/**
	 * Advances the given state by the elapsed time in ms.
	 */
	protected abstract void updateState(final int stateID, final int elapsed);

	/**
	 * Takes a key action from the host and passes it to the current state.
	 */
	public final synchronized void handleKey(final int keyAction, final int key) {

		if (!hasStateID()) {
			return;
		}

		// action 3 keeps the key for update()
		if (keyAction == 3) {
			pendingKey = key;
		}

		// action 2 is ignored here
		if (keyAction == 2) {
			return;
		}

		// any other key stops the repeat
		repeatDelay = 0;
		repeatKey = 0;

		// action 0 starts repeating the key after 500 ms
		if (keyAction == 0) {
			repeatDelay = 500;
			repeatKey = key;
		}

		if (ready && stackPointer > 0 && getCurrentStateID() >= 0) {
			handleAction(getCurrentStateID(), keyAction, key);
		}

	}

	public final int update(final int elapsedTime) {
		// shouldExit is static, so an exit requested by any instance is reported by the next
		// update() of any instance.
		if (shouldExit) {
			shouldExit = false;
			return 3;
		}

		if (!hasStateID()) {
			return 0;
		}

		// game key dispatch
		if (pendingKey != -1) {
			final int key = pendingKey;
			pendingKey = -1;
			// Key 9 makes update() return 1 and key 13 makes it return 2; in both cases no time is
			// stepped in that call.
			if (key == 9) {
				return 1;
			}

			if (key == 13) {
				return 2;
			}
		}

		// Caps catch-up at 5 steps (200 ms) per call, so a long stall does not run a burst of
		// updates.
		int maxIterations = 5;

		timeAccum += elapsedTime;

		// advance in fixed steps of 40 ms, at most 5 per call
		while (lastUpdateTime < timeAccum && ready && stackPointer > 0) {
			if (--maxIterations < 0) {
				// skip the time that is left
				lastUpdateTime = timeAccum;
				break;
			}
			lastUpdateTime += 40;
			timeElapsed += 40;

			// repeat a held key every 100 ms
			if (repeatKey != 0) {
				// Counts down by the step length, so the repeat timing has 40 ms granularity.
				repeatDelay -= 40;
				if (repeatDelay <= 0) {
					handleAction(getCurrentStateID(), 2, repeatKey);
					repeatDelay = 100;
				}
			}

			updateState(getCurrentStateID(), 40);
		}

		return 0;
	}

	private void activateScreen() {
		// The screen size is fixed at 176x204; layoutScreen() runs only when the stored size
		// differs, which includes the first call.
		if (176 == screenWidth
				&& 204 == screenHeight) {
			// no change in screen size.
		} else {
			screenWidth = 176;
			screenHeight = 204;
			layoutScreen();
		}
	}

	public final void paint(final Graphics g) {

		if (!hasStateID()) {
			// no state -> no graphics
			return;
		}

		activateScreen();
		Painter.setGraphics(g, screenWidth, screenHeight);

		if (dirty) {
			dirty = false;

			if (needsRedraw()) {
				Engine.clearCommands();
				Widget currentItem = null;
				Widget shownItem;
				// Both lookups read the same slot, so shownItem is always equal to currentItem.
				if ((currentItem = items[getCurrentStateID()]) != null) {
					if ((shownItem = items[getCurrentStateID()]) != null) {
						shownItem.show();
					}
				}
				if (leftCommand >= 0) {
					Engine.putCommand(leftCommand, 0);
				}
				if (rightCommand >= 0) {
					Engine.putCommand(rightCommand, 0);
				}
				// A shown widget keeps needsRedraw() true on the next check.
				forceRedraw = currentItem != null;
				// These values are remembered so needsRedraw() can see a change in the selection.
				lastLeftCommand = leftCommand;
				lastRightCommand = rightCommand;
			}
		}

		drawState(getCurrentStateID());

		// Cleared so Painter does not keep drawing to this Graphics object after paint() returns.
		Painter.graphics = null;
	}

	private boolean needsRedraw() {
		// A redraw is skipped only when the top state has no widget, no redraw was forced and the
		// selection has not changed. An empty stack always counts as needing a redraw.
		if (stackPointer != 0 && items[getCurrentStateID()] == null && !forceRedraw
				&& leftCommand == lastLeftCommand && rightCommand == lastRightCommand) {
			return false;
		}
		return true;
	}

	/**
	 * Requests a full redraw on the next paint.
	 */
	public final void enableGlobalStateRefresh() {
		forceRedraw = true;
		dirty = true;
	}

	/**
	 * Sets the pendingInputAction flag.
	 */
	public final void setFocused(final boolean focused) {
		pendingInputAction = focused;
	}

	/**
	 * Writes the state stack and the timers.
	 */
	protected final void writeState(final DataOutputStream dataOutputStream) throws java.io.IOException {
		dataOutputStream.writeInt(stackPointer);
		// Always writes all 10 slots, so the record has a fixed size of 13 ints.
		for (int i = 0; i < 10; i++) {
			dataOutputStream.writeInt(stateStack[i]);
		}
		dataOutputStream.writeInt(timeAccum);
		dataOutputStream.writeInt(lastUpdateTime);
	}

	/**
	 * Opposite call of {@link #writeState(DataOutputStream)}.
	 * If loadSavedState is false the state stack is skipped.
	 */
	protected final void readState(final DataInputStream dataInputStream, final boolean loadSavedState) throws java.io.IOException {
		if (loadSavedState) {
			stackPointer = dataInputStream.readInt();
			for (int i = 0; i < 10; i++) {
				stateStack[i] = dataInputStream.readInt();
			}
		} else {
			// skip the stack pointer and the stack
			for (int i = 0; i < 11; i++) {
				dataInputStream.readInt();
			}
		}

		timeAccum = dataInputStream.readInt();
		lastUpdateTime = dataInputStream.readInt();
	}

	/**
	 * Number of loading steps done through selectItem(int).
	 */
	public final int getItemCount() {
		// 3 steps come before the items: the setup step and the two base images.
		final int firstPartSteps = 3 + countItems(true);
		return firstPartSteps + getSecondaryCount();
	}

	/**
	 * Runs the loading step with the given index.
	 */
	public final void selectItem(int step) {

		final int firstPartSteps = 3 + countItems(true);
		if (step < firstPartSteps) {
			final int firstPartStep = step;

			if (step == 0) {
				initResources();
				// -1 makes activateScreen() call layoutScreen() again.
				screenWidth = -1;
				activateScreen();

				if (Painter.imageIds == null) {
					// The number is a resource id that is passed to readIntArray() as it stands.
					Painter.imageIds = readIntArray(458775);
				}
			} else {
				// The step index is shifted so image steps 1 and 2 load images 0 and 1. Steps from
				// 3 on become item indices starting at 0.
				step--;

				if (step < 2) {
					Painter.loadImage(step);
				} else {
					setShouldProcessItem(true, step - 2);
				}
			}

			// Only the final step of the first part sets up the stack.
			if (firstPartStep + 1 == 3 + countItems(true)) {
				// last step of the first part: start at state 0 unless paused
				enableGlobalStateRefresh();
				if (paused == false) {
					// If the game is not paused, the stack is reset. If it is paused, a non-empty
					// stack is kept.
					stackPointer = 0;
				}

				if (stackPointer == 0) {
					stackPointer = 1;
					stateStack[0] = 0;
					goingBack = false;
				}
			}
			return;
		}

		final int secondPartStep = step - firstPartSteps;
		if (secondPartStep >= getSecondaryCount()) {
			return;
		}

		if (needsTopicImages) {
			// the first 14 steps load the topic images
			if (secondPartStep < 14) {
				Painter.loadImage(secondPartStep + 2);
				return;
			}

			// Item steps in the second part start after the 14 image steps.
			step = secondPartStep - 14;
		} else {
			step = secondPartStep;
		}

		setShouldProcessItem(false, step);

		if (secondPartStep + 1 == getSecondaryCount()) {
			// loading is done
			Engine.putCommand(9, 0);

			enableGlobalStateRefresh();
			applyCurrent();
			return;
		}
	}

	/**
	 * Number of loading steps in the second part, including the topic images
	 * while they are not loaded.
	 */
	private int getSecondaryCount() {
		// Needs the image table to exist. Once needsTopicImages is set it stays true here, so the
		// step count stays stable during loading.
		if (Painter.images[2] != null && !needsTopicImages) {
			return countItems(false);
		}

		needsTopicImages = true;
		return 14 + countItems(false);
	}

	/**
	 * Drops the images and the items so they are created again.
	 */
	public void reset() {
		Painter.images = null;
		initialized = false;
		items = null;
	}

	/**
	 * Drops all images except the first two.
	 */
	public void clearImages() {
		if (Painter.images != null) {
			// Slots 0 and 1 hold the base images and are kept.
			for (int i = 2; i < imageCount; i++) {
				Painter.images[i] = null;
			}
		}
	}

	/**
	 * @return -1 for key 4 (left), 1 for key 6 (right), 0 otherwise.
	 */
	public static final int horizontalDirection(final int key) {
		switch (key) {
		case Canvas.KEY_NUM4:
			return -1;
		case Canvas.KEY_NUM6:
			return 1;
		default:
			return 0;
		}
	}

	/**
	 * @return -1 for key 2 (up), 1 for key 8 (down), 0 otherwise.
	 */
	public static final int verticalDirection(final int key) {

		switch (key) {
		case Canvas.KEY_NUM2:
			return -1; // up
		case Canvas.KEY_NUM8:
			return 1; // down
		default:
			return 0;
		}
	}

	/**
	 * Plays the sound with the given index in soundIds, if it has one.
	 */
	public static final void playSound(final int soundHandle) {
		if (soundIds != null && soundHandle >= 0 && soundHandle < soundIds.length && soundIds[soundHandle] != -1) {
			Engine.playSound(soundIds[soundHandle], 1);
		}
	}

	/**
	 * Reads an int array from a resource.
	 *
	 * Layout: [unused short] [count (short)] [int 1] [int 2] ...
	 *
	 * @return the array, or null if reading fails
	 */
	public static final int[] readIntArray(final int fileID) {
		try {
			DataInputStream dataInputStream;
			// The first short is read only to skip it.
			final int skipped = (dataInputStream = Engine.openResource(fileID)).readShort();
			final int[] values;
			final int count = dataInputStream.readShort();
			// A negative count throws NegativeArraySizeException, which the IOException handler
			// does not catch.
			values = new int[count];

			for (int i = 0; i < count; i++) {
				values[i] = dataInputStream.readInt();
			}

			dataInputStream.close();
			return values;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Clears the paused flag and sets the start mode of the canvas.
	 */
	public final void setStartMode(final int newDifficulty) {
		paused = false;
		GameCanvas.startMode = newDifficulty;
	}
}
