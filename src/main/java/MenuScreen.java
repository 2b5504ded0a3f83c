/*
 * Runs the main menu as a state machine: the int field state picks how update, handleKey and paint
 * behave, and changeState does the entry work for each new value before storing it. Resources
 * arrive through numbered loadStage steps, and buildMenu then fills the MenuView, which calls back
 * onMenuAction so this class can refresh its copies of the items and its scroll window. menuMode
 * tracks the open, shown and closing animation of a panel and overrides what paint draws while it
 * runs. Seven decorations animate behind most states, each with its own animation id and drift
 * offset. Pointer input reaches the rows through a cached list region (selectItemAt) or through
 * drags turned into key presses (handleDrag).
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main menu screen: menu list, info dialogs, level select and the floating decorations behind them
public final class MenuScreen implements Listener
{
	// Fields
	
	private int collected;
	/**
	 * With collected above and the three fields below, these hold the stats of the level shown in
	 * level select; handleKey state 11 reloads them from that level's record after each key and
	 * zeroes them when the record is missing.
	 */
	private int total;
	private int secrets;
	private int survivors;
	private int score;

	/**
	 * Current screen number; this is assigned only in the constructor and in changeState, which
	 * first does the entry work for the new value.
	 */
	private int state;
	/**
	 * Holds the incoming state during changeState while this.state still holds the old one, so the
	 * state 2 branch can tell whether it came from 9 or 15.
	 */
	private int requestedState = -1;
	/**
	 * Static so the static paintEntry can reach it; the constructors assign it, so every instance
	 * uses the game passed most recently.
	 */
	private static GameScreen game;
	MenuView menuView;
	private WrappedText dialog;
	
	private Sprite[] buttons;
	/**
	 * items and itemTypes are copies taken from menuView in onMenuAction when flag bit 8 is set;
	 * paintItems indexes both by the same row, and a type 3 item is an Object[] of choices.
	 */
	private Object[] items;
	private int[] itemTypes;
	private Sprite[] bgFrames;
	private Sprite[] iconFrames;
	private Sprite[] labelFrames;
	private Sprite[] titleFont;
	private int elapsed;

	/**
	 * Set by initLayout; when positive, layout uses it in place of the width it is given.
	 */
	private int totalWidth = 0;
	/**
	 * Number of middle tiles in one row background, between the left and right caps.
	 */
	private static int columns;
	/**
	 * visibleCount is how many rows fit the height; visibleRows is how many are drawn, at most the
	 * item count; firstVisible is the item index of the top row.
	 */
	private int visibleCount;
	private int visibleRows;
	private int firstVisible;
	private int originX	= 0;
	private int originY	= 0;
	
	/**
	 * Width of one row background and height of the row block; static because paintEntry centres
	 * text with contentWidth.
	 */
	private static int contentWidth = 0;
	private static int contentHeight = 0;
	
	/**
	 * scrollX shifts the rows left by half their width so originX marks their centre; scrollY
	 * centres a short list inside contentHeight.
	 */
	private int scrollX = 0;
	private int scrollY = 0;
	/**
	 * Set to 1 by the level-start paths and to 3 by the confirm in state 14; this class never
	 * reads it back, and it is package-visible.
	 */
	int pendingAction	= -1;
	int selectedLevel;
	
	/**
	 * Set to 4 when level select moves left or right and decremented once per painted frame in
	 * state 11, so the arrow highlight lasts four frames.
	 */
	private int 	leftFlash;
	private int 	rightFlash;
	
	/**
	 * Number of level records read by buildMenu's scan, from 1 to 20.
	 */
	private int levelCount = 0;
	
	private Sprite[] headerFrames;
	private Image backgroundImage;
	Sprite[] menuFrames;
	private String titleText;
	/**
	 * Cleared at the start of each update and set again while in states 8, 9 or 10.
	 */
	boolean fading = false;
	// -1: no panel, 0: panel opening, 1: panel shown, 2: panel closing
	public static int menuMode;
	
	/**
	 * decorationSlots holds each decoration's animation id (15..25, or -1 before the first pick);
	 * decorationOffsets holds its x,y drift.
	 */
	private Sprite[] spriteSheet;
	private int[] decorationSlots;
	private int[] decorationOffsets;
	
	/**
	 * Seven x,y anchor pairs, one per decoration, used while the menu or a panel shows;
	 * resetDecorations replaces them with sprite offsets.
	 */
	private int[] menuPoints = 
		{
			27,148,
			201,119,
			20,226,
			87,272,
			127,276,
			163,277,
			214,276,
		};

	/**
	 * Six x,y anchor pairs for level select; resetDecorations replaces them too.
	 */
	private int[] levelSelectPoints = 
		{
			24,259,
			81,279,
			129,279,
			163,276,
			216,273,
			116,153,
		};
	
	// Last list region handed to the game for pointer input
	private int cachedX;
	/**
	 * selectItemAt maps taps with cachedY and cachedH, so they must match the region last given to
	 * game.setListRegion.
	 */
	private int cachedY;
	private int cachedW;
	private int cachedH;
	
	// Constructors
	
	public MenuScreen(GameScreen game, MenuView menu)
	{
		this.game = game;
		items	= menu.getItems();
		menuView = menu;
		// Registering as listener is what makes menuView call onMenuAction.
		menuView.setListener(this);

		// Must run after menuView and items are set, because it measures menuView's entries.
		initLayout();
		
		// State 12 passes keys straight to menuView and forwards every menu action to the game.
		state = 12;
		menuMode = -1;
	}

	/**
	 * Leaves every other field at its default, so the loadStage steps must supply the sprites and
	 * menuView before the screen is painted or handed keys.
	 */
	public MenuScreen(GameScreen game)
	{
		this.game = game;
	}
		
	// Scan the saved levels and fill the menu entries
	private void buildMenu()
	{
		// buildMenu also runs on entering state 9 and after a progress reset, so old entries are
		// cleared before adding.
		menuView.clear();
		levelCount = 0;
		// Reads level records in order until 20 have been read, a record is missing or a record's
		// first int is 0; the read that ends the loop is also counted. For example, levels 0 and 1
		// saved and level 2 missing gives levelCount 3. readInt runs only when data is not null.
		do
		{
			SaveData.data = GameScreen.readRecord(GameScreen.levelIds[levelCount]);
			SaveData.position = 0;
			levelCount++;
		} while(levelCount != 20 && SaveData.data != null && SaveData.readInt() != 0);
		
		// Record 20 holds the option byte; 1 turns tutorialOn on.
		SaveData.data = GameScreen.readRecord(20);
		SaveData.position = 0;
		// A missing option record leaves tutorialOn as it was.
		if(SaveData.data != null)
		{
			if(SaveData.readByte() == 1)
				GameScreen.tutorialOn = true;
			else
				GameScreen.tutorialOn = false;
		}
		
		// Uses the same test as id 5 in onMenuAction, so the first entry's label matches what
		// choosing it does.
		if (game.unlockedLevels == 0 && levelCount != 20)
			menuView.addItem(GameScreen.getString(36), 1, 5, 0);
		else
			menuView.addItem(GameScreen.getString(35), 1, 5, 0);
		// The second and third arguments match the page and id that onMenuAction receives, for
		// example page 3 and id 12 for the tutorial choice.
		menuView.addItem(GameScreen.getString(8), 1, 1, 1, 3);
		menuView.addItem(GameScreen.getString(6), 1, 2, 1, 2);
		menuView.addItem(GameScreen.getString(5), 1, 3, 0);
		menuView.addItem(GameScreen.getString(7), 1, 4, 0);

		// Page 3, id 11: onMenuAction opens the reset confirmation (state 13) for it.
		menuView.addItem(GameScreen.getString(37), 3, 11, 0, 0, 5);
		// A two-choice entry whose starting index is 0 when the tutorial is on and 1
		// otherwise.
		menuView.addItem(new Object[]{GameScreen.getString(53), GameScreen.getString(54)}, 3,
		12, 3, GameScreen.isTutorialOn() ? 0 : 1, 2);
		String link;
		if((link = game.getMidlet().getAppProperty("GMGLink")) != null)
			link.trim().length();
		// Page 2 ids 8, 9 and 10 open the info dialog (state 4) with text ids 15, 16 and 17.
		menuView.addItem(GameScreen.getString(12), 2, 8, 0);
		menuView.addItem(GameScreen.getString(13), 2, 9, 0);
		menuView.addItem(GameScreen.getString(14), 2, 10, 0);

		menuView.commit();
		// No panel is drawn or animated after a rebuild.
		menuMode = -1;
	}
	
	// Release resources when leaving the menus
	
	public final void release()
	{
		// game is still needed here, so this runs before game is set to null.
		game.setFont(null);

		menuView = null;
		// game is static, so this clears it for every instance; nothing that uses game may run on
		// this screen after release.
		game = null;
		
		// The sprite arrays are cleared before their references are dropped.
		TrigMath.clearSprites(buttons);
		TrigMath.clearSprites(bgFrames);
		TrigMath.clearSprites(iconFrames);
		TrigMath.clearSprites(labelFrames);
		TrigMath.clearSprites(spriteSheet);
		TrigMath.clearSprites(headerFrames);
		TrigMath.clearSprites(menuFrames);
		
		buttons = null;
		bgFrames = null;
		iconFrames = null;
		labelFrames = null;
		spriteSheet = null;
		menuFrames = null;
		backgroundImage = null;
		headerFrames = null;
		GameScreen.logoImage = null;
	}
	
	// Get the selected level index (used when starting the selected level)

	public final int getSelectedLevel()
	{
		return selectedLevel;
	}
	
	// Work out how many slider tiles are needed to fit the widest menu entry
	
	private void initLayout()
	{
		// Widths are measured in the current font, so the menu font must be set first.
		game.setFont(GameScreen.menuFont);
		game.getLineHeight();
		Object[] labels = menuView.allItems;
		int[] types = menuView.getAllItemTypes();
		int maxWidth = 0;
		for (int index = 0; index < labels.length; index++)
		{
			// Types 0, 1 and 4 are plain labels; type 3 entries are arrays of choices and are not
			// measured here.
			if (types[index] == 0 || types[index] == 1 || types[index] == 4)
			{
				// 10 px padding on each side of the label.
				int currentWidth = game.getTextWidth((String) labels[index]) + 10 + 10;
				if (currentWidth > maxWidth)
				{
					maxWidth = currentWidth;
				}
			}
			else if (types[index] == 2)
			{
				// The extra 50 px is the slider bar drawn by paintEntry for style 2.
				int currentWidth = game.getTextWidth((String) labels[index]) + 50 + 10 + 10;
				if (currentWidth > maxWidth)
				{
					maxWidth = currentWidth;
				}
			}
		}
		// Ceiling division: the fewest middle tiles that, with both caps, reach maxWidth. For
		// example, maxWidth 150, caps of 10 each and tile 16 give (150 - 20 + 15) / 16 = 9 tiles,
		// so totalWidth 164.
		columns = (maxWidth - GameScreen.softKeyLeftWidth - game.softKeyRightWidth + GameScreen.softKeyTileWidth - 1) / GameScreen.softKeyTileWidth;
		totalWidth = GameScreen.softKeyLeftWidth + (columns * GameScreen.softKeyTileWidth) + game.softKeyRightWidth;
		// Only grows, and it is static, so it keeps the widest row measured so far.
		if (contentWidth < totalWidth)
		{
			contentWidth = totalWidth;
		}
	}
	
	// Layout UI components

	public final void layout(int x, int y, int w, int h)
	{
		// changeState passes 0 for w, so once initLayout has run this width always comes from
		// totalWidth.
		if (totalWidth > 0)
		{
			w = totalWidth;
		}
		// With w equal to totalWidth the floor division gives back initLayout's column count
		// exactly.
		columns = (w - GameScreen.softKeyLeftWidth - game.softKeyRightWidth)/ GameScreen.softKeyTileWidth;
		contentWidth = GameScreen.softKeyLeftWidth + (columns * GameScreen.softKeyTileWidth) + game.softKeyRightWidth;
		// Rows that fit once the up and down arrow sprites and two 10 px margins are removed, at a
		// pitch of row height plus 20. For example, h 200, arrows 8 px each and rows 30 px give
		// (200 - 16 - 20) / 50 = 3.
		visibleCount = (h - (game.softKeySprites[4].getHeight()) - (game.softKeySprites[3].getHeight()) - 10 - 10) / (game.softKeyHeight + 10 + 10);
		visibleCount = Math.min(visibleCount, menuView.maxVisibleItems);
		visibleRows = Math.min(items.length, visibleCount);
		// The gap after the last row is not counted, so 3 rows of pitch 50 give 130.
		contentHeight = (visibleCount * (game.softKeyHeight + 10 + 10)) - 10 - 10;
		scrollY = 0;
		scrollX = (0 - contentWidth) / 2;
		originX = x;
		// Centres the row block vertically inside h, then moves it down 10 px.
		originY = y + ((h - contentHeight)/2) + 10;
	}
	
	public final void navigate(int menuIndex)
	{
		changeState(menuIndex, 0);
	}
	
	// Switch the menu state; textResId is the text shown by the generic info dialog (state 4)

	private void changeState(int state, int textResId) 
	{
		// Each block below runs on entry to its state; this.state is only updated at the end.
		requestedState = state;
		if(requestedState == 8)
		{
			game.setLabels(-1, -1);
			game.startTransition(1, 2000);	
			elapsed = 0;
		}
		if(requestedState == 9)
		{
			game.startTransition(1, 2000);	
			elapsed = 0;
			// Rebuilding on entry to 9 refreshes the level count and the first entry's label.
			buildMenu();
		}
		if(requestedState == 15)
		{
			game.startTransition(1, 2000);	
			elapsed = 0;
		}
		if(requestedState == 3)
		{
			// Starts the panel-open animation; update moves menuMode from 0 to 1 when it finishes,
			// and only then is the panel body painted.
			game.startAnimation(90, 8193, 3);
			menuMode = 0;
			game.setLabels(-1, 19);
			// The panel is drawn anchored at the bottom edge (ScreenSize.height), so its part offsets
			// are added to ScreenSize.height. The text box fills the gap between part 4's bottom and
			// part 5's top.
			int dialogY = (ScreenSize.height + game.dialogSprites[4].getOffsetY(0)) + game.dialogSprites[4].getHeight();
			int dialogX = game.dialogSprites[4].getOffsetX(0);
			int dialogH = game.dialogSprites[5].getOffsetY(0) - game.dialogSprites[4].getOffsetY(0)- game.dialogSprites[4].getHeight();
			int dialogW = game.dialogSprites[4].getWidth();
			// The same dialog geometry is computed again for states 13, 17, 14 and 4, each with
			// its own text.
			dialog = game.createDialog(game, GameScreen.dialogFont, aboutText, dialogX, dialogY, dialogW, dialogH);
		}
		if(requestedState == 13)
		{			
			game.startAnimation(90, 8193, 3);
			menuMode = 0;
			game.setLabels(22, 23);
			int dialogY = (ScreenSize.height + game.dialogSprites[4].getOffsetY(0)) + game.dialogSprites[4].getHeight();
			int dialogX = game.dialogSprites[4].getOffsetX(0);
			int dialogH = game.dialogSprites[5].getOffsetY(0) - game.dialogSprites[4].getOffsetY(0)- game.dialogSprites[4].getHeight();
			int dialogW = game.dialogSprites[4].getWidth();
			dialog = game.createDialog(game, GameScreen.dialogFont, GameScreen.getString(38), dialogX, dialogY, dialogW, dialogH);
		}
		if(requestedState == 17)
		{
			game.startAnimation(90, 8193, 3);
			menuMode = 0;
			game.setLabels(22, 23);
			int dialogY = (ScreenSize.height + game.dialogSprites[4].getOffsetY(0)) + game.dialogSprites[4].getHeight();
			int dialogX = game.dialogSprites[4].getOffsetX(0);
			int dialogH = game.dialogSprites[5].getOffsetY(0) - game.dialogSprites[4].getOffsetY(0)- game.dialogSprites[4].getHeight();
			int dialogW = game.dialogSprites[4].getWidth();
			dialog = game.createDialog(game, GameScreen.dialogFont, GameScreen.getString(64), dialogX, dialogY, dialogW, dialogH);
		}
		if(requestedState == 14)
		{
			game.startAnimation(90, 8193, 3);
			menuMode = 0;
			game.setLabels(22, 23);
			int dialogY = (ScreenSize.height + game.dialogSprites[4].getOffsetY(0)) + game.dialogSprites[4].getHeight();
			int dialogX = game.dialogSprites[4].getOffsetX(0);
			int dialogH = game.dialogSprites[5].getOffsetY(0) - game.dialogSprites[4].getOffsetY(0)- game.dialogSprites[4].getHeight();
			int dialogW = game.dialogSprites[4].getWidth();
			dialog = game.createDialog(game, GameScreen.dialogFont, GameScreen.getString(39), dialogX, dialogY, dialogW, dialogH);
		}
		if(requestedState == 10)
		{
			// Title screen: clears pause, hides labels and starts a fade; handleKey state 10
			// reacts only while the left label is string 22, which is set here.
			game.paused = false;
			game.setLabelsVisible(false);
			game.startTransition(1, 2000);	
			titleText = GameScreen.getString(21);
			game.setLabels(22, 23);
		}
		if(requestedState == 4)
		{
			game.startAnimation(90, 8193, 3);
			menuMode = 0;
			int dialogY = (ScreenSize.height + game.dialogSprites[4].getOffsetY(0)) + game.dialogSprites[4].getHeight();
			int dialogX = game.dialogSprites[4].getOffsetX(0);
			int dialogH = game.dialogSprites[5].getOffsetY(0) - game.dialogSprites[4].getOffsetY(0)- game.dialogSprites[4].getHeight();
			int dialogW = game.dialogSprites[4].getWidth();
			// textResId comes from onMenuAction: 15, 16 or 17 for page 2 ids 8, 9 and 10.
			dialog = game.createDialog(game, GameScreen.dialogFont, GameScreen.getString(textResId), dialogX, dialogY, dialogW, dialogH);
			game.setLabels(-1, 19);
		}
		if(requestedState == 11)
		{
			game.setLabels(20, 19);
			// this.state is set early because handleKey switches on it; key 1 matches none of
			// state 11's key tests, so the call only loads selectedLevel's stats.
			this.state = state;
			handleKey(1);
			game.setLabelsVisible(true);
		}
		if(requestedState == 2)
		{
			// The list is laid out below the bottom edge of the title sprite.
			int titleHeight = menuFrames[0].offsetY + menuFrames[0].getHeight();
			if("s240Taller".equals("s240Tall"))
				titleHeight = titleHeight - 20;
			
			layout(ScreenSize.centerX, titleHeight, 0, ScreenSize.height - titleHeight - game.softKeyHeight);
			game.paused = false;
			if(menuView.getCurrentPage() == 1)
				game.setLabels(20, -1);
			else
				game.setLabels(20, 19);
			
			// this.state still holds the previous state here, so music restarts only when coming
			// from 9 or 15.
			if(this.state == 9 || this.state == 15)
			{
				game.startTransition(1, 2000);	
				game.setMusicTrack(0);
			}
			game.setLabelsVisible(true);
		}
		if(requestedState == 16)
		{
			game.setLabelsVisible(false);
			game.setLabels(-1, -1);
		}
		
		this.state = state;
		// Touch zones depend on state, so they are rebuilt after it is stored.
		setupTouchZones();
	}

	public final int getState()
	{
		return state;
	}
	
	// Advance panel animations, fades and the floating decorations
	
	public final void update(int delta)
	{
		fading = false;
		// The open animation is 90 and the close animation is 92; menuMode moves to 1 or -1 once
		// updateAnimation reports it finished.
		if(menuMode == 0)
		{
			if(!game.updateAnimation(90, delta))
			{
				menuMode = 1;
			}
		}
		else if(menuMode == 2)
		{
			if(!game.updateAnimation(92, delta))
			{
				menuMode = -1;
			}
		}
		switch(state)
		{
			case 2:
			if(menuView.getSelectedId() != 7 && menuView.getSelectedId() != 12)
			{
				if(menuView.getCurrentPage() == 1)
					game.setLabels(-1, -1);
				else
					game.setLabels(-1, 19);
			}
			else
				game.setLabels(-1, 19);
			byte pointerEvent;
			// A press inside pointer zone 1 picks or activates the row under it.
			if(game.isPointerPressed() && (pointerEvent = game.getPointerZone()) == 1)
				selectItemAt();
			break;

			// States 8 and 9 each restart fade type 3 and move on at once, so 8 goes to 9 and then
			// to 2 on consecutive updates.
			case 8:
			fading = true;
			elapsed += delta;
			game.startTransition(3, 1000);	
			if(elapsed >= 0)
				changeState(9, 0);
			break;

			case 9:
			fading = true;
			elapsed += delta;
			game.startTransition(3, 1000);	
			if(elapsed > 0)
				changeState(2, 0);
			break;

			case 10:
			fading = true;
			// Waits for transition type 4 before moving to the fade states.
			if(game.getTransitionType() == 4)
				changeState(8, 0);
			break;

			// After 2 s, starts the fade if transition type 2 is running; after 3 s returns to the
			// menu. elapsed is cleared here because changeState(2) does not clear it.
			case 15:
			elapsed += delta;
			if(elapsed > 2000 && game.getTransitionType() == 2)
				game.startTransition(3, 1000);	
			if(elapsed > 3000)
			{
				changeState(2, 0);
				elapsed = 0;
			}
			break;

			default:
			break;
		}
		// Decorations animate and drift only in the states that paint them.
		if (state == 1 || state == 2 || state == 11 || state == 4 || state == 3 || state == 14 || state == 13
				|| state == 17)
		{
			int amount = delta;
			for (int index = 0; index < 7; index++)
			{
				// A finished animation is replaced by a new random one not used by another
				// decoration.
				if(game.updateAnimation(decorationSlots[index], amount) == false)
					randomizeDecoration(index);
				// decorationOffsets holds x,y pairs: x at index * 2 and y at index * 2 + 1. They
				// drift with the game's scroll deltas.
				decorationOffsets[index << 1] = decorationOffsets[index << 1] + (game.scrollDeltaX);
				decorationOffsets[(index << 1) + 1] = decorationOffsets[(index << 1) + 1] + (game.scrollDeltaY);
			}
		}
	}
	
	// Handle key presses
	
	public final void handleKey(int key)
	{
		switch (state)
		{
			case 2:
			// On page 1, key 32 opens the state 14 confirmation instead of reaching menuView.
			if(key == 32 && menuView.getCurrentPage() == 1)
			{
				changeState(14, 0);
				return;
			}
			game.startTransition(0, 0);
			menuView.handleKey(key);
			// After keys 16 or 32 on pages 1 to 3 the page may have changed, so the touch zones
			// are rebuilt.
			if((key == 16 || key == 32) &&
				(menuView.getCurrentPage() == 1
				|| menuView.getCurrentPage() == 3
				|| menuView.getCurrentPage() == 2))
			{
				setupTouchZones();
				return;
			}
			break;

			case 3:
			case 4:
			if(key == 32)
			{
				// menuMode 2 plays the close animation; changeState(2) leaves menuMode alone, so
				// it ends only when update sees animation 92 finish.
				menuMode = 2;
				game.startAnimation(92, 8193, 5);
				changeState(2, 0);
				return;
			}
			// Any other key scrolls the dialog text.
			dialog.scroll(key);
			return;

			case 5:
			return;

			case 6:
			changeState(2, 0);
			return;

			case 7:
			// Moves to the next level and reopens level select while selectedLevel is below 20;
			// otherwise returns to the menu.
			if(selectedLevel < 20)
			{
				selectedLevel++;
				changeState(11, 0);
				return;
			}
			changeState(2, 0);
			return;

			case 8:
			changeState(9, 0);
			return;

			case 9:
			changeState(2, 0);
			return;

			case 10:
			if(game.labelTexts[0] != null && game.labelTexts[0].equals(GameScreen.getString(22)))
			{
				if(key == 64)
				{
					// Keys are ignored while a type 3 or 4 transition runs; 64 enables and 32
					// disables music, and both start the fade and pause.
					if(game.getTransitionType() != 3 && game.getTransitionType() != 4)
					{
						game.enableMusic();
						game.startTransition(3, 2000);
						game.paused = true;
						return;
					}
					break;
				}
				if(key == 32 && !game.isKeyHeld((byte)15) && game.getTransitionType() != 3 && game.getTransitionType() != 4)
				{
					game.disableMusic();
					game.startTransition(3, 2000);
					game.paused = true;
					return;
				}
			}
			break;

			// Level select: browse the saved levels
			case 11:
			if(key == 32)
			{
				menuMode = -1;
				game.startAnimation(92, 8193, 5);
				changeState(2, 0);
			}
			if(key == 4)
			{
				selectedLevel--;
				leftFlash       = 4;
				// Wraps below 0 to the last scanned level; with levelCount 3, left from 0 gives 2.
				selectedLevel   = selectedLevel < 0 ? levelCount - 1 : selectedLevel;
			}
			if(key == 8)
			{
				selectedLevel++;
				rightFlash      = 4;
				// Wraps past the last scanned level to 0; with levelCount 3, right from 2 gives 0.
				selectedLevel 	= selectedLevel > levelCount - 1 ? 0 : selectedLevel;
			}
			if(key == 16)
				pendingAction      = 1;
			// Reloaded after every key so the shown stats follow selectedLevel.
			SaveData.data = GameScreen.readRecord(GameScreen.levelIds[selectedLevel]);
			SaveData.position = 0;
			if(SaveData.data == null)
			{
				collected = 0;
				total = 0;
				secrets = 0;
				survivors = 0;
				score = 0;
				game.elapsedTimeText = "0:00:00";
				return;
			}
			// Record layout is six values in this order: time, collected, total, secrets,
			// survivors, score.
			int time = SaveData.readInt();
			collected = SaveData.readInt();
			total = SaveData.readInt();
			secrets = SaveData.readInt();
			survivors = SaveData.readInt();
			score = SaveData.readInt();
			game.elapsedTimeText = GameScreen.formatTime(time);
			break;

			case 12:
			// On page 4, key 32 goes to the game and the selection returns to the first entry.
			if(key == 32 && menuView.getCurrentPage() == 4)
			{
				game.onMenuAction(1, 4, 0, 0);
				menuView.selectedIndex = 0;
				return;
			}
			menuView.handleKey(key);
			return;

			// Reset all saved progress
			case 13:
			if(key == 32)
			{
				// The first entry's label and the level count follow a reset.
				buildMenu();
				menuMode = 2;
				game.startAnimation(92, 8193, 5);
				changeState(2, 0);
				menuView.showPage(3);
				setRowsListRegion();
				return;
			}
			// Deletion needs menuMode 1, so a press during the open animation does nothing; the
			// dialog stays open until key 32.
			if(key == 64 && menuMode == 1)
			{
				for (int index = 0; index < 20; index++)
				{
					// Removes all 20 level records.
					game.deleteRecord(GameScreen.levelIds[index]);
				}
				// This is the status record id that loadStage stage 8 reads unlockedLevels and
				// forceLevelOne from.
				game.deleteRecord(GameScreen.levelIds[19] + 1);
				game.saveSettings();
				// Resets the in-memory values that match the deleted records.
				selectedLevel = 0;
				game.unlockedLevels = 0;
				return;
			}
			dialog.scroll(key);
			return;

			case 14:
			if(key == 32)
			{
				menuMode = 2;
				game.startAnimation(92, 8193, 5);
				changeState(2, 0);
				return;
			}
			// Confirms only once the panel is fully shown; the request is left in pendingAction.
			if(key == 64 && menuMode == 1)
			{
				pendingAction      = 3;
				return;
			}
			dialog.scroll(key);
			return;

			case 15:
			changeState(2, 0);
			elapsed = 0;
			return;

			case 17:
			if(key == 32)
			{
				menuMode = 2;
				game.startAnimation(92, 8193, 5);
				changeState(2, 0);
				menuView.showPage(3);
				return;
			}
			if(key == 64 && menuMode == 1)
			{
				// Opens the link read from the app property and reports game event 3.
				game.openLink(game.getMidlet().getAppProperty("GMGLink"));
				game.onGameEvent(3);
				return;
			}
			dialog.scroll(key);
			return;

			default:
			break;
		}
	}
	
	public final void paint(Graphics g)
	{
		if(state == 11)
		{
			if("s240Taller".equals("s40tall"))
			{
				g.setColor(0xe7f7ff);
				g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
			}
			// Level select draws its own background image, aligned to the bottom edge.
			g.drawImage(backgroundImage, 0, ScreenSize.height - backgroundImage.getHeight(), 0);
		}
		else if (headerFrames != null)
		{
			if("s240Taller".equals("s40tall"))
			{
				g.setColor(0xe7f7ff);
				g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
			}
			// Header aligned to the bottom and centred; logo centred horizontally at the top.
			headerFrames[0].draw(g, ScreenSize.centerX, ScreenSize.height - headerFrames[0].height, 0);
			g.drawImage(GameScreen.logoImage, (SaveData.canvasWidth - GameScreen.logoImage.getWidth()) >> 1, 0, 0);
		}
		
		// While a panel opens or closes, only the decorations and that animation are drawn,
		// whatever the state.
		if(menuMode == 0)
		{
			paintDecorations(g, true);
			game.drawAnimation(g, game.dialogSprites, 90, ScreenSize.centerX, ScreenSize.height, 0);
			return;
		}
		if(menuMode == 2)
		{
			paintDecorations(g, true);
			game.drawAnimation(g, game.dialogSprites, 92, ScreenSize.centerX, ScreenSize.height, 0);
			return;
		}
		switch(state)
		{
			case 1:
			// State 1 draws the decorations in a row on black.
			paintDecorations(g, false);
			break;
			
			case 2:
			paintDecorations(g, true);
			paintItems(g);
			return;

			case 3:
			case 4:
			case 13:
			case 17:
			paintDecorations(g, true);
			// The panel body and dialog are drawn only once the open animation has finished.
			if(menuMode == 1)
			{
				game.drawAnimation(g, game.dialogSprites, 91, ScreenSize.centerX, ScreenSize.height, 0);
				dialog.paintWithArrows(g, buttons[1], buttons[2]);
				return;
			}
			break;

			case 5:
			g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
			game.setFont(GameScreen.softKeyFont);
			game.drawText(g, "游戏结束", ScreenSize.centerX, ScreenSize.centerY, Graphics.HCENTER | Graphics.BOTTOM);
			return;

			case 6:
			g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
			game.setFont(GameScreen.dialogFont);
			game.drawText(g, "等级!", ScreenSize.centerX, ScreenSize.centerY, Graphics.HCENTER | Graphics.BOTTOM);
			return;

			case 8:
			case 9:
			g.setColor(0x0);
			g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
			return;

			case 10:
			g.setColor(0x0);
			g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
			g.setColor(0xffff);
			game.setFont(titleFont);
			game.drawText(g, titleText, ScreenSize.centerX, ScreenSize.centerY, Graphics.HCENTER | Graphics.BASELINE);
			return;

			// Level select with the saved stats of the chosen level
			case 11:
			int modWidth   = 0;
			int modHeight  = 0;

			if ("s240Taller".equals("s60wide"))
			{
				modWidth += 48;
				modHeight -= 40;
			}
			else if ("s240Taller".equals("s240Tall") || "s240Taller".equals("s240UberTall"))
				modHeight += 50;

			// Level buttons 8 to 12 repeat every five levels, so level index 7 uses buttons[10];
			// the buttons share one anchor and their sprite offsets place them.
			buttons[8 + (selectedLevel % 5)].draw(g, modWidth, ScreenSize.height - headerFrames[0].height + modHeight, 0);
			buttons[15].draw(g, modWidth, ScreenSize.height - headerFrames[0].height + modHeight, 0);
			buttons[17].draw(g, modWidth, ScreenSize.height - headerFrames[0].height + modHeight, 0);
			if(leftFlash > 0)
			{
				buttons[14].draw(g, modWidth, ScreenSize.height - headerFrames[0].height + modHeight, 0);
				leftFlash--;
			}
			if(rightFlash > 0)
			{
				buttons[16].draw(g, modWidth, ScreenSize.height - headerFrames[0].height + modHeight, 0);
				rightFlash--;
			}
			game.setFont(GameScreen.dialogFont);
			// margin is half a line height and rowPitch one and a half; a 16 px line gives 8 and
			// 24.
			int margin      = game.getLineHeight() >> 1;
			game.getLineHeight();
			int rowPitch    = game.getLineHeight() * 3 / 2;
			int markerX = margin;
			int markerY = margin;
			if ("s240Taller".equals("s60wide"))
			{
				rowPitch -= 5;
				markerY -= 5;
			}
			else if ("s240Taller".equals("s40short"))
			{
				rowPitch -= 2;
				markerY -= 5;
			}
			else if ("s240Taller".equals("s40low"))
			{
				rowPitch -= 2;
				markerY -= 5;
			}
			else if ("s240Taller".equals("s40"))
			{
				rowPitch -= 5;
				markerY -= 5;
			}

			game.drawText(g, "等级: " + (selectedLevel + 1), markerX, markerY, 0);
			// Survivors out of 10, right-aligned, with their icon just left of the text.
			game.drawText(g, survivors + "/" + 10, (ScreenSize.width - markerX), markerY, Graphics.TOP | Graphics.RIGHT);
			buttons[4].draw(g, (ScreenSize.width - markerX - buttons[4].getWidth()) - game.getTextWidth(survivors + "/" + 10), markerY + (buttons[4].getHeight() >> 1), 0); 
			// Row 1 shows collected/total on the left and secrets out of 3 on the right; row 2
			// shows the time; row 3 shows the score.
			game.drawText(g, collected + "/" + total, buttons[5].getWidth() + markerX + (rowPitch >> 1), markerY + rowPitch, Graphics.TOP | Graphics.LEFT);
			buttons[5].draw(g, markerX + (buttons[5].getWidth() >> 1), markerY + rowPitch + (buttons[5].getHeight() >> 1), 0); 

			game.drawText(g, secrets + "/" + 3, (ScreenSize.width - markerX), markerY + rowPitch, Graphics.TOP | Graphics.RIGHT);
			buttons[6].draw(g, (ScreenSize.width - markerX - buttons[6].getWidth()) - game.getTextWidth(secrets + "/" + 3), markerY + rowPitch + (buttons[6].getHeight() >> 1), 0); 

			buttons[7].draw(g, markerX + (buttons[5].getWidth() >> 1), markerY + (rowPitch << 1) + (buttons[7].getHeight() >> 1), 0); 
			game.drawText(g, game.elapsedTimeText, buttons[5].getWidth() + markerX + (rowPitch >> 1), markerY + (rowPitch << 1), Graphics.TOP | Graphics.LEFT);

			game.drawText(g, "分数: " + score, markerX, markerY + rowPitch * 3, Graphics.TOP | Graphics.LEFT);

			paintDecorations(g, true);
			return;

			case 14:
			paintDecorations(g, true);
			game.drawAnimation(g, game.dialogSprites, 91, ScreenSize.centerX, ScreenSize.height, 0);
			if(menuMode == 1)
			{
				game.drawAnimation(g, game.dialogSprites, 91, ScreenSize.centerX, ScreenSize.height, 0);
				dialog.paintWithArrows(g, buttons[1], buttons[2]);
				return;
			}
			break;

			case 15:
			g.setColor(0x0);
			g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
			game.setFont(titleFont);
			// The dialog is rebuilt on every frame of state 15.
			dialog = game.createDialog(game, titleFont, "Due to device limitations game will be terminated upon incoming call", 0, 0, ScreenSize.width, ScreenSize.height);
			dialog.paint(g);
			return;

			case 16:
			g.setColor(0x0);
			g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
			// Wrapped text on black for state 16.
			new WrappedText(game, GameScreen.softKeyFont, GameScreen.getString(60), -20, ScreenSize.centerY + 30, ScreenSize.width - 80, ScreenSize.height, Graphics.HCENTER | Graphics.BOTTOM).paint(g);
			return;

			default:
			break;
		}	
	}
	
	// Paint the visible menu entries and the scroll arrows
	
	public final void paintItems(Graphics graphics)
	{
		int selectedItem = menuView.selectedIndex;
		// Draws rows firstVisible to firstVisible + visibleRows - 1, one row pitch apart.
		for (int index = firstVisible; index < firstVisible + visibleRows; index++)
		{
			// The selected row is drawn in the soft-key font and white; the others in the menu
			// font and brown.
			if (selectedItem == index)
			{
				game.setFont(GameScreen.softKeyFont);
				graphics.setColor(0xffffff);
			}
			else
			{
				game.setFont(GameScreen.menuFont);
				graphics.setColor(0x5a3100);
			}
			if (itemTypes[index] != 3)
			{
				paintEntry(graphics, (String) items[index], itemTypes[index],
									  menuView.getValue(index),
									  menuView.getMinValue(index),
									  menuView.getMaxValue(index),
									  originX + scrollX,
									  originY + scrollY + ((index - firstVisible) * (game.softKeyHeight + 10 + 10)));
			}
			else
			{
				// Type 3 entries show the choice at index getValue.
				paintEntry(graphics, (String)((Object[])items[index])[menuView.getValue(index)], itemTypes[index],
									  menuView.getValue(index),
									  menuView.getMinValue(index),
									  menuView.getMaxValue(index),
									  originX + scrollX,
									  originY + scrollY + ((index - firstVisible) * (game.softKeyHeight + 10 + 10)));
			}
			// The up arrow shows when rows are hidden above and the down arrow when rows remain
			// below.
			if (firstVisible > 0)
			{
				game.softKeySprites[3].draw(graphics, originX + (contentWidth/2) + scrollX, originY - game.softKeySprites[3].getHeight() - 10, 0);
			}
			if (firstVisible + visibleRows < items.length)
			{
				game.softKeySprites[4].draw(graphics, originX + (contentWidth/2) + scrollX,
						  							                       originY + scrollY + contentHeight + 5 + 10, 0);
			}
		}
	}
	
	// Load the resources of one loading step
	
	public final void loadStage(int stage)
	{
		// Each stage loads one part; stage 7 needs stage 1's headerFrames, and stage 8 needs stage
		// 6's menuView.
		switch (stage)
		{
			case 0:
			// The title font sprites are tinted with a palette loaded from another resource.
			titleFont = ResourceLoader.loadTintedSprites(7168, ResourceLoader.loadPalette(7170));
			return;
			
			case 1:
			headerFrames = ResourceLoader.loadSprites(4099);
			menuFrames = ResourceLoader.loadSprites(4100);
			GameScreen.logoImage = GameScreen.loadImage("mainMenuTitle1");
			return;
			
			case 2:
			backgroundImage = ResourceLoader.loadImage(4109);
			return;
			
			case 3:
			buttons = ResourceLoader.loadSprites(4098);
			return;
			
			case 4:
			return;
			
			case 5:
			return;
			
			case 6:
			game.setFont(GameScreen.menuFont);
			// Creating MenuView with this registers the callbacks before buildMenu fills it in
			// stage 8.
			menuView = new MenuView(this);
			return;
			
			case 7:
			spriteSheet = ResourceLoader.loadSprites(8194);
			game.loadAnimationSet(8192);
			// resetDecorations reads spriteSheet from this stage and headerFrames from stage 1, so
			// stage 1 must run first.
			resetDecorations();
			return;
			
			case 8:
			byte status[];
			// Byte 0 is unlockedLevels; byte 1 equal to 1 sets forceLevelOne.
			if((status = GameScreen.readRecord(GameScreen.levelIds[19] + 1)) != null)
			{
				game.unlockedLevels = status[0];
				if(status[1] == 1)
					game.forceLevelOne = true;
			}
			buildMenu();
			// initLayout measures the entries buildMenu has just added.
			initLayout();
			menuView.showPage(1);
			break;

			default:
			break;
		}
	}

	/**
	 * Called by MenuView; each flag bit is handled on its own, so one call can refresh, recentre
	 * and activate.
	 */
	public final void onMenuAction(int flags, int page, int id, int value)
	{
		if(state != 12 && id == 7 && (flags & 6) != 0)
		{
			game.toggleMusic();
		}

		// Bit 8: new item copies, and a short list is centred. For example, contentHeight 130 (3
		// rows of pitch 50) with 2 items gives scrollY (130 - 80) / 2 = 25.
		if ((flags & 8) != 0)
		{
			items = menuView.getItems();
			itemTypes = menuView.getItemTypes();
			visibleRows = visibleCount;
			if (items.length < visibleCount)
			{
				visibleRows = items.length;
			}
			scrollY = (contentHeight - ((visibleRows * (game.softKeyHeight + 10 + 10)) - 10 - 10)) / 2;

			if (state == 2 && page == 1)
			{
				game.setLabels(20, -1);
			}
		}
		// Keep the selected entry centred in the visible rows
		if((flags & 0x20) != 0)
		{
			// With selectedIndex 5, 3 rows and 6 items: 5 - 1 = 4, 4 + 3 > 6 gives 3, and values
			// below 0 become 0.
			firstVisible = menuView.selectedIndex - (visibleRows/2);
			if (firstVisible + visibleRows > items.length ) 
			{
				firstVisible = items.length - visibleRows;
			}
			if (firstVisible < 0)
			{
				firstVisible = 0;
			}
		}
		
		// Bit 1 activates the selected entry; entries on page 4 are not handled here.
		if((flags & 1) != 0 && page != 4)
		{
			switch (id)
			{
				case 3:
				changeState(3, 0);
				break;
				
				case 4:
				changeState(14, 0);
				break;
				
				case 5:
				// With nothing unlocked and fewer than 20 levels scanned, the first entry requests
				// a level start instead of opening level select.
				if (game.unlockedLevels == 0 && levelCount != 20)
				{
					pendingAction = 1;
					break;
				}
				changeState(11, 0);
				break;
				
				case 8:
				changeState(4, 15);
				break;
				
				case 9:
				changeState(4, 16);
				break;
				
				case 10:
				changeState(4, 17);
				break;
				
				case 11:
				changeState(13, 0);
				break;
				
				case 13:
				changeState(17, 0);
				break;

				default:
				break;
			}
		}
		// Music choice on page 3: value 0 turns music on and plays track 0, any other value stops
		// it.
		if(id == 7 && page == 3)
		{
			if(value == 0)
			{
				game.enableMusic();
				game.setMusicTrack(0);
			}
			else
			{
				game.disableMusic();
				GameScreen.musicPlayer.stop();
			}
		}
		if(id == 12 && page == 3)
		{
			game.toggleTutorial();
		}
		// In state 12 every action is also passed to the game.
		if(state == 12)
			game.onMenuAction(flags, page, id, value);
	}

	// Paint one menu entry on its tiled background; style 2 adds a value slider
	private static void paintEntry(Graphics g, String text, int style, int value, int min, int max, int offsetX, int offsetY)
	{
		int textOffset = ((game.softKeySprites[1].getHeight() - game.getLineHeight() << 12) / 2 + 2048) >> 12;
		// Vertical middle of the row, used for the slider bar.
		int sliderHeight = (game.softKeySprites[1].getHeight() / 2);
		game.softKeySprites[0].draw(g, offsetX, offsetY, 0);
		int textX = 0;
		// Style 2 centres the label together with the 50 px bar; other styles centre the label
		// alone, 1 px to the right.
		if(style == 2)
			textX = (contentWidth - game.getTextWidth(text) - 50) / 2;
		else
			textX = ((contentWidth - game.getTextWidth(text)) / 2 + 1);

		// Row background: left cap, then columns middle tiles, then right cap.
		for (int tileIndex = 0; tileIndex < columns; tileIndex++)
		{
			game.softKeySprites[1].draw(g, offsetX + GameScreen.softKeyLeftWidth + (tileIndex * GameScreen.softKeyTileWidth), offsetY, 0);
		}
		game.softKeySprites[2].draw(g, offsetX + GameScreen.softKeyLeftWidth + (columns * GameScreen.softKeyTileWidth), offsetY, 0);
		
		game.drawText(g, text, offsetX + textX, offsetY + textOffset, 0);
		if(style == 2)
		{
			// The 50 x 3 bar ends textX from the right edge, mirroring the label's left margin.
			g.fillRect(offsetX + contentWidth - 50 - textX, offsetY + sliderHeight - 1, 50, 3);
			
			// 16.16 fixed point position of the knob along the 50 pixel bar
			g.fillRect(offsetX + contentWidth - 50 - textX + (((50 << 16)/(max - min)) * value >> 16) - 1, offsetY+sliderHeight-3, 3, 7);

		}
		
	}
	
	// Read the decoration anchor points from the sprite sheet and start the decorations
	
	public final void resetDecorations()
	{
		// Anchors come from the offsets of sprites 30 to 36, one per decoration.
		menuPoints = new int[]{spriteSheet[30].offsetX, spriteSheet[30].offsetY,
							spriteSheet[31].offsetX, spriteSheet[31].offsetY,
							spriteSheet[32].offsetX, spriteSheet[32].offsetY,
							spriteSheet[33].offsetX, spriteSheet[33].offsetY,
							spriteSheet[34].offsetX, spriteSheet[34].offsetY,
							spriteSheet[35].offsetX, spriteSheet[35].offsetY,
							spriteSheet[36].offsetX, spriteSheet[36].offsetY,
							};
		// Level select has six anchor points. paintDecorations loops pointsIndex.length / 2, so
		// only the first six decorations show there.
		levelSelectPoints = new int[]{spriteSheet[37].offsetX, spriteSheet[37].offsetY,
				spriteSheet[38].offsetX, spriteSheet[38].offsetY,
				spriteSheet[39].offsetX, spriteSheet[39].offsetY,
				spriteSheet[40].offsetX, spriteSheet[40].offsetY,
				spriteSheet[41].offsetX, spriteSheet[41].offsetY,
				spriteSheet[42].offsetX, spriteSheet[42].offsetY,
				};
		decorationSlots = new int[7];
		decorationOffsets = new int[14];
		// Odd indices are y drifts, which start at the header's top edge; x drifts start at 0.
		for (int index = 1; index < decorationOffsets.length; index += 2)
			decorationOffsets[index] = ScreenSize.height - headerFrames[0].height;
		for (int index = 0; index < 7; index++)
		{
			// -1 lies outside 15..25, so slots not yet picked never count as taken.
			decorationSlots[index] = -1;
		}
		for (int index = 0; index < 7; index++)
		{
			randomizeDecoration(index);
		}
	}
	
	// Pick an animation for one decoration that no other decoration is showing
	
	private void randomizeDecoration(int index)
	{
		boolean found = false;
		Random random = new Random();
		while(!found)
		{
			random.setSeed(System.currentTimeMillis());
			found = true;
			// |nextInt % 11| is 0..10, so ids are 15..25: eleven ids for seven decorations, so a
			// free id always exists.
			decorationSlots[index] = 15 + (TrigMath.intAbs(random.nextInt() % 11));
			for (int subIndex = 0; subIndex < 7; subIndex++)
			{
				if (index != subIndex && decorationSlots[index] == decorationSlots[subIndex])
				{
					found = false;
				}
			}
		}
		// The third argument is the id's position in that range, 0 to 10.
		game.startAnimation(decorationSlots[index], 8192, decorationSlots[index] - 15);
	}
	
	// Paint the decorations, either in a row on black or at the anchor points of the current screen
	private void paintDecorations(Graphics g, boolean drawMenu)
	{
		if(!drawMenu)
		{
			g.setColor(0);
			g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
			for (int index = 0; index < 7; index++)
			{
				// Row mode places seven decorations 30 px apart from x 10 in a 240 px band centred
				// on screen, at two thirds of the height; on a 320 px screen index 2 lands at 60 +
				// 10 + 40 = 110 plus drift.
				int tileX = ((index * 30) + 10 + decorationOffsets[(index << 1)]);
				int offsetX = tileX + ((ScreenSize.width - 240) >> 1);
				int offsetY = ((((ScreenSize.height / 3) << 1)) + decorationOffsets[(index << 1) + 1]);
				game.drawAnimation(g, spriteSheet, decorationSlots[index], offsetX, offsetY, 0);
			}

			return;
		}
		// Each anchor set is picked by state, and the loop runs once per pair, so level select
		// shows six decorations.
		int[] pointsIndex = null;
		if(state == 2
		||state == 4
		||state == 3
		||state == 14
		||state == 13
		||state == 17)
			pointsIndex = menuPoints;
		else if(state == 11)
			pointsIndex = levelSelectPoints;
			
		for (int index = 0; index < pointsIndex.length / 2; index++)
		{
			int tileX = (pointsIndex[(index << 1)] + decorationOffsets[(index << 1)]);
			// Anchors are laid out for a 240 px wide screen and shifted by half the extra width.
			int offsetX = tileX + ((ScreenSize.width - 240) >> 1);
			int offsetY = pointsIndex[(index << 1) + 1] + decorationOffsets[(index << 1) + 1];
			game.drawAnimation(g, spriteSheet, decorationSlots[index], offsetX, offsetY, 0);
		}
	}
	
	// Set up the touch regions for the current state
	
	public final void setupTouchZones()
	{	
		game.clearTouchZones();
		game.removeTouchZone((byte) 8);
		game.removeTouchZone((byte) 2);
		game.removeTouchZone((byte) 5);
		game.removeTouchZone((byte) 18);
		game.clearKeys();
		
		// Fade states disable touch and cover the screen with a single zone, id 8.
		if(state == 8 || state == 9)
		{
			game.setTouchEnabled(false);
			game.addTouchZone(0, 0, ScreenSize.width, ScreenSize.height, (byte) 8);
			return;
		}
		else if (state == 2 || state == 12)
		{
			// Menu states use the visible rows as the pointer region.
			setRowsListRegion();
		}
		else if (state == 11)
		{
			game.removeTouchZone((byte) 2);
			game.removeTouchZone((byte) 5);
			game.removeTouchZone((byte) 20);
			game.removeTouchZone((byte) 22);
			game.removeTouchZone((byte) 21);
			game.removeTouchZone((byte) 18);
			game.setTouchEnabled(false);
			// Two zones, each three buttons wide and tall, around buttons 15 and 17, with ids 20
			// and 22.
			short buttonWidth = buttons[15].width;
			int regionWidth = buttonWidth * 3;
			short buttonHeight = buttons[15].height;
			int regionHeight = buttonHeight * 3;
			int topY      = headerFrames[0].height - ScreenSize.height + buttons[15].offsetY - buttonHeight;
			topY = topY - 52;
			game.addTouchZone(buttons[15].offsetX - buttonWidth, topY, regionWidth, regionHeight, (byte) 20);
			game.addTouchZone(buttons[17].offsetX - buttonWidth, topY, regionWidth, regionHeight, (byte) 22);
		}
	}
	
	public final void setScreenListRegion()
	{
		game.clearKeys();
		game.removeTouchZone((byte) 2);
		game.removeTouchZone((byte) 5);
		game.removeTouchZone((byte) 20);
		game.removeTouchZone((byte) 22);
		game.removeTouchZone((byte) 21);
		game.removeTouchZone((byte) 18);
		game.setTouchEnabled(true);

		int x = 0;
		int y = 0;
		int w = ScreenSize.width;
		// Whole screen except the bottom 35 px; the region is only sent again when it changes.
		int h = ScreenSize.height - 35;
		if (cachedX != x || cachedY != y || w != cachedW || h != cachedH)
		{
			cachedX = x;
			cachedY = y;
			cachedW = w;
			cachedH = h;
			game.setListRegion(cachedX, cachedY, cachedW, cachedH);
		}
	}
	
	// Make the visible menu rows the pointer region
	private void setRowsListRegion()
	{
		game.clearKeys();
		game.setTouchEnabled(true);
	
		int x = originX + scrollX;	
		// The region starts 5 px above the first row and spans visibleRows row pitches.
		int y = originY + scrollY - 5;	
		int w = contentWidth;	
		int h = visibleRows * (game.softKeyHeight + 10 + 10);	
	
		// Sending only changed values avoids repeat calls; the cached values still serve
		// selectItemAt.
		if (x != cachedX || y != cachedY || w != cachedW || h != cachedH)	
		{	
			cachedX = x;	
			cachedY = y;	
			cachedW = w;	
			cachedH = h;	
	
			game.setListRegion(cachedX, cachedY, cachedW, cachedH);	
		}	
	}
	
	// Select the tapped row, or activate it when it is already selected

	public final void selectItemAt()
	{
		int py = game.getPointerY();
		game.clearKeys();

		int dy = py - cachedY;
		// Maps the tap's offset from the list top onto the visible rows, then past the rows
		// scrolled out above. For example, 4 rows, cachedH 144 and dy 80 give 320 / 144 = 2.
		int row = (visibleRows * dy) / cachedH + firstVisible;
		// Rows outside the item range are ignored; tapping the selected row acts like key 16.
		if (row >= 0 && row < menuView.itemCount)
		{
			if (menuView.selectedIndex == row)
			{
				handleKey(16);
			}
			else
			{
				menuView.selectedIndex = row;
			}
		}
	}
	
	private int touchAnchor	= 0;
	
	/**
	 * py is not used; -1 makes the next handleDrag take the current pointer y as its anchor.
	 */
	public final void resetTouch(int py)
	{
		touchAnchor = -1;
	}
	
	// Turn vertical drags into up/down key presses
	public final void handleDrag()
	{
		int py = game.getPointerY();	
	
		if (touchAnchor == -1)	
		{	
			touchAnchor = py;	
		}	
	
		int threshold = 15;	
		int dy = py - touchAnchor;	
	
		// A drag of more than 15 px sends one tap of key 18 (down) or 24 (up) and moves the
		// anchor, so every further 15 px sends another.
		if (dy > threshold)	
		{	
			game.simulateKeyPress((byte) 18);	
			game.simulateKeyRelease((byte) 18);	
			touchAnchor = py;	
		}	
		else if (dy < -threshold)	
		{	
			game.simulateKeyPress((byte) 24);	
			game.simulateKeyRelease((byte) 24);	
			touchAnchor = py;	
		}
	}
	
	/**
	 * Shown by the state 3 panel.
	 */
	private String aboutText	= "关于信息| "
										+ "游戏名称：Loco Roco(Playstation)" 
										+ " | 版本号: V1.0.0 | 发行商：星辰互动" 
										+ "| 客服电话: 010-55501234"
										+ "|邮箱:service@publisher.example";
}
