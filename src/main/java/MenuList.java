/*
 * Runs the game's menu screens as one LCDUI implicit list whose entries are rebuilt for a
 * navigation state held in static fields, so the state lives on when a fresh MenuList replaces the
 * one on display. commandAction is the single entry point: commands move between states, and a
 * selection changes options in AppNHL2006.instance, opens a help Form, restores or starts a game,
 * or exits. Most transitions drop the current screen, run the garbage collector, construct a new
 * list, set the static state and then call buildMenu to repopulate that new list. A second
 * constructor builds in-game submenus from string ids, and their selections take a separate path
 * keyed by itemCode. Team selection runs in two passes that share firstPass, originalIndex and
 * newIndex.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

final class MenuList extends List
	implements CommandListener
{
	/**
	 * Created only by the submenu constructor; the submenu path resets phaseTimer and
	 * messageVisible on it for itemCode 44.
	 */
	GameCanvas options;
	/**
	 * Starts as this, but commandAction swaps in a new MenuList, after which buildMenu and command
	 * changes act on the new list while this still holds the selection the user made.
	 */
	MenuList screen = this;
	GameCanvas2 keyHandler = new GameCanvas2();
	/**
	 * When true, every screen also carries menuCommands[0], and each place that adds or removes
	 * the other commands does the same for it.
	 */
	static boolean hasExtraCommand;
	/**
	 * Second team pick, converted back to an index into teamNames; -1 until that pick is made.
	 */
	static int newIndex;
	StringBuffer selectedText;
	/**
	 * The state values are not contiguous; state holds one of them and decides both the entries
	 * buildMenu builds and how commandAction reads a selection.
	 */
	static final int OPTIONS_MENU_STATE = 0;
	static final int HELP_STATE = 1;
	static final int MAIN_MENU_STATE = 3;
	static final int TEAM_SELECT_STATE = 4;
	/**
	 * True while the first team is being chosen, false during the second pick.
	 */
	static boolean firstPass = true;
	static final int EXIT_CONFIRMATION_STATE = 5;
	static final int OPTIONS_STATE = 8;
	static final int LANGUAGE_STATE = 10;
	static final int INSTRUCTIONS_STATE = 20;
	static final int CREDITS_STATE = 21;
	static final int CONTROLS_STATE = 22;
	/**
	 * Raw index last read from a team list.
	 */
	static int savedIndex;
	/**
	 * Set only by the submenu constructor; routes every selection to the itemCode switch.
	 */
	boolean isSubmenu;
	int itemCode;
	static int state;
	/**
	 * First team pick as an index into teamNames, or -1 when none has been made.
	 */
	static int originalIndex;

	static 
	{
		// Same start values as resetState, plus savedIndex and hasExtraCommand.
		savedIndex = 0;
		state = MAIN_MENU_STATE;
		originalIndex = -1;
		newIndex = -1;
		hasExtraCommand = false;
	}

	public MenuList()
	{
		super(AppNHL2006.getString(378), List.IMPLICIT);
		savedIndex = 0;

		// initCommands must run before menuCommands is read below.
		AppNHL2006.initCommands();
		if (hasExtraCommand)
			this.screen.addCommand(AppNHL2006.menuCommands[0]);
		this.screen.addCommand(AppNHL2006.menuCommands[3]);
		
		// Builds the entries for whatever state is current, so a list made during a transition
		// first holds the old state's entries until the caller sets state and calls buildMenu
		// again.
		buildMenu(state);
		this.screen.setCommandListener(this);
		
		if (AppNHL2006.instance.teamNames == null) AppNHL2006.instance.loadTeamNames();
	}

	/**
	 * args[0] is both the title string id and itemCode; each later element is an item string id
	 * appended in order, so args {44, a, b} gives two rows, with row 0 from a.
	 */
	public MenuList(int[] args)
	{
		super(AppNHL2006.getString(args[0]), List.IMPLICIT);
		this.itemCode = args[0];
		if (hasExtraCommand)
			addCommand(AppNHL2006.menuCommands[0]);
		for (int i = 1; i < args.length; ++i)
			this.screen.append(AppNHL2006.getString(args[i]), null);
		this.screen.setCommandListener(this);

		this.isSubmenu = true;
		options = new GameCanvas();
	}

	public final void commandAction(Command c, Displayable d)
	{
		// Return command: the options menu, help list, exit confirmation and team select return to
		// the main menu; options and language return to the options menu.
		if (c == AppNHL2006.menuCommands[2])
		{
			switch (state)
			{
			case OPTIONS_MENU_STATE:
				this.screen = null;
				System.gc();
				this.screen = new MenuList();
				Display.getDisplay(AppNHL2006.instance).setCurrent(this.screen);
				state = MAIN_MENU_STATE;
				buildMenu(state);
				break;
			case OPTIONS_STATE:
				this.screen = null;
				System.gc();
				this.screen = new MenuList();
				Display.getDisplay(AppNHL2006.instance).setCurrent(this.screen);
				state = OPTIONS_MENU_STATE;
				buildMenu(state);
				break;
			case CREDITS_STATE:
			case CONTROLS_STATE:
			case INSTRUCTIONS_STATE:
				// A help page is a Form, so this list is rebuilt and shown again instead of
				// creating a new one.
				state = HELP_STATE;
				buildMenu(state);
				Display.getDisplay(AppNHL2006.instance).setCurrent(this);
				break;
			case HELP_STATE:
				this.screen = null;
				System.gc();
				this.screen = new MenuList();
				Display.getDisplay(AppNHL2006.instance).setCurrent(this.screen);
				state = MAIN_MENU_STATE;
				buildMenu(state);
				break;
			case EXIT_CONFIRMATION_STATE:
				this.screen = null;
				System.gc();
				this.screen = new MenuList();
				Display.getDisplay(AppNHL2006.instance).setCurrent(this.screen);
				state = MAIN_MENU_STATE;
				buildMenu(state);
				break;
			case LANGUAGE_STATE:
				this.screen = null;
				System.gc();
				this.screen = new MenuList();
				Display.getDisplay(AppNHL2006.instance).setCurrent(this.screen);
				state = OPTIONS_MENU_STATE;
				buildMenu(state);
				break;
			case TEAM_SELECT_STATE:
				this.screen = null;
				System.gc();
				this.screen = new MenuList();
				Display.getDisplay(AppNHL2006.instance).setCurrent(this.screen);
				// Team-select screens carry only the return command; on the second pass the list
				// goes back to the first pass with the first pick preselected through savedIndex.
				this.screen.removeCommand(AppNHL2006.menuCommands[3]);
				if (firstPass) 
				{
					state = MAIN_MENU_STATE;
					buildMenu(state);	
				} 
				else 
				{
					// Back from the second selection returns to the first one
					firstPass = true;
					savedIndex = originalIndex;
					state = TEAM_SELECT_STATE;
					buildMenu(state);	
				}
			}

		}
		else if (c == AppNHL2006.menuCommands[3])
		{
			// The exit command opens the exit confirmation from any state.
			this.screen = null;
			System.gc();
			this.screen = new MenuList();
			Display.getDisplay(AppNHL2006.instance).setCurrent(this.screen);
			state = EXIT_CONFIRMATION_STATE;
			buildMenu(state);
		}
		else if (this.isSubmenu)
		{
			AppNHL2006 nml = AppNHL2006.instance;
			int index = this.screen.getSelectedIndex();
			switch (this.itemCode)
			{
			case 44:
			case 131:
				{
					String text = AppNHL2006.getString(this.itemCode);
					// Row 0 sends event 137 with this submenu's title text to the current screen,
					// shows the canvas, replays a release of the last key and clears menuShown.
					if (index == 0)
					{
						if (nml.currentScreen != null)
						{
							nml.currentScreen.handleEvent(null, 7788976, text, 137);
							Display.getDisplay(nml).setCurrent(nml.canvas);
							this.keyHandler.keyReleased(this.keyHandler.lastKey);
							nml.currentScreen.menuShown = false;
							if (this.itemCode == 44)
							{
								this.options.phaseTimer = 0;
								this.options.messageVisible = false;
							}
						}
						if (hasExtraCommand)
							this.screen.removeCommand(AppNHL2006.menuCommands[0]);
						this.screen.removeCommand(AppNHL2006.menuCommands[2]);
					}
					else if (index == 1)
					{
						// Row 1 sends event 142, then event 1 with the screen itself, clears the
						// stored record when the game is over and flags a restart.
						if (nml.currentScreen != null)
						{
							nml.currentScreen.handleEvent(null, 7788976, text, 142);
							if (this.itemCode == 44 && nml.currentScreen.gameClock == 0)
							{
								// Only itemCode 44 with the clock at 0 decrements periodNumber: tick 8192 has
								// already counted the next period, and the reloaded game counts it again.
								nml.currentScreen.periodNumber -= 1;
							}
							nml.currentScreen.handleEvent(nml.currentScreen, 1, null, 0);
							if (nml.currentScreen.gameOver)
							{
								nml.clearRecord();
							}
							nml.restartRequested = true;
						}
						if (hasExtraCommand)
							this.screen.removeCommand(AppNHL2006.menuCommands[0]);
						this.screen.removeCommand(AppNHL2006.menuCommands[2]);
					}
					break;
				}
			}
		} 
		else
		{
			// The label is captured before the list is replaced, because the main and exit menus
			// match selections by label rather than position.
			this.selectedText = new StringBuffer(this.screen.getString(this.screen.getSelectedIndex()));
			AppNHL2006 nml = AppNHL2006.instance;
			int index2;
			switch (state)
			{
			case OPTIONS_MENU_STATE:
				// Each row edits one option and the list is rebuilt; for example options[0] at 2
				// becomes 3 and wraps to 0, and options[2] at 3 wraps to 0.
				index2 = this.screen.getSelectedIndex();
				switch (index2)
				{
				case 0:
					nml.options[0]++;
					if (nml.options[0] > 2)
						nml.options[0] = 0;
					break;
				case 1:
					nml.options[2]++;
					if (nml.options[2] > 3)
						nml.options[2] = 0;
					break;
				case 2:
					// Toggles between 0 and 1, which buildMenu turns into string 390 or 391.
					nml.options[1] = (byte) (1 - nml.options[1]);
					break;
				case 3:
					state = LANGUAGE_STATE;
					break;
				}
				this.screen = null;
				System.gc();
				this.screen = new MenuList();
				Display.getDisplay(AppNHL2006.instance).setCurrent(this.screen);
				buildMenu(state);
				// Keeps the edited row selected so repeated presses cycle the same option; skipped
				// when moving to the language list.
				if (state == OPTIONS_MENU_STATE)
					this.screen.setSelectedIndex(index2, true);
				break;
			case HELP_STATE:
				// The help page Form gets this list as its listener, so its return command reaches
				// the help-page case above and rebuilds this list.
				index2 = this.screen.getSelectedIndex();
				String title = null;
				String text = null;
				switch (index2)
				{
				case 0:
					state = INSTRUCTIONS_STATE;
					title = AppNHL2006.getString(152);
					text = AppNHL2006.getString(315);
					break;
				case 1:
					state = CREDITS_STATE;
					title = AppNHL2006.getString(151);
					text = new StringBuffer().append("NHL 5-on-5 2006\nNorthwind Mobile\n").append(AppNHL2006.getString(153)).toString();
					// Get application version

					int i = text.indexOf("%ver%");
					// The text starts with a fixed prefix, so a marker is always past position 0;
					// only the first "%ver%" (five characters) is replaced by AppNHL2006.version.
					if(i > 0)
						text = text.substring(0, i) + AppNHL2006.version + text.substring(i+5);
					
					break;
				case 2:
					state = CONTROLS_STATE;
					title = AppNHL2006.getString(155);
					text = AppNHL2006.getString(154);
				}
				Form form = new Form(title);
				form.append(text);
				form.addCommand(AppNHL2006.spaceCommand);
				form.addCommand(AppNHL2006.menuCommands[2]);
				form.setCommandListener(this);
				Display.getDisplay(AppNHL2006.instance).setCurrent(form);
				break;
			case MAIN_MENU_STATE:
				// The saved-game row appears only when a save loads, so positions shift and the
				// label is the reliable key.
				if (this.selectedText.toString().equals(AppNHL2006.getString(340)))
				{
					if (hasExtraCommand)
						this.screen.removeCommand(AppNHL2006.menuCommands[0]);
					this.screen.removeCommand(AppNHL2006.menuCommands[2]);
					AppNHL2006.instance.restoreState();
				} 
				else if (this.selectedText.toString().equals(AppNHL2006.getString(384)))
				{
					this.screen = null;
					System.gc();
					this.screen = new MenuList();
					Display.getDisplay(AppNHL2006.instance).setCurrent(this.screen);
					this.screen.removeCommand(AppNHL2006.menuCommands[3]);
					firstPass = true;
					state = TEAM_SELECT_STATE;
					buildMenu(state);
				} 
				else if (this.selectedText.toString().equals(AppNHL2006.getString(149)))
				{
					this.screen = null;
					System.gc();
					this.screen = new MenuList();
					Display.getDisplay(AppNHL2006.instance).setCurrent(this.screen);
					state = OPTIONS_MENU_STATE;
					buildMenu(state);
				} 
				else if (this.selectedText.toString().equals(AppNHL2006.getString(150)))
				{
					this.screen = null;
					System.gc();
					this.screen = new MenuList();
					Display.getDisplay(AppNHL2006.instance).setCurrent(this.screen);
					state = HELP_STATE;
					buildMenu(state);
				}
				break;		
			// The first pass builds a new list but reads the pick from this, the list the user
			// selected on; originalIndex keeps it for the second pass, which leaves that entry
			// out.
			case TEAM_SELECT_STATE:
				if(firstPass) {
					this.screen = null;
					System.gc();
					this.screen = new MenuList();
					Display.getDisplay(AppNHL2006.instance).setCurrent(this.screen);
					this.screen.removeCommand(AppNHL2006.menuCommands[3]);
					savedIndex = this.getSelectedIndex();
					firstPass = false;
					originalIndex = savedIndex;
					state = TEAM_SELECT_STATE;
					buildMenu(state);
				} else {
					// Second pass: the pick ends selection and starts the game with both teamNames
					// indices.
					savedIndex = this.getSelectedIndex();
					if (hasExtraCommand)
						this.screen.removeCommand(AppNHL2006.menuCommands[0]);
					this.screen.removeCommand(AppNHL2006.menuCommands[2]);
					newIndex = savedIndex;

					nml.restored = false;
					// The second list leaves out the first choice, so shift the index back
					if (newIndex >= originalIndex)
						newIndex += 1;
					nml.startGame(originalIndex, newIndex);
				}
				break;
			case EXIT_CONFIRMATION_STATE:
				if (this.selectedText.toString().equals(AppNHL2006.getString(143)))
				{
					// An exception from destroyApp or notifyDestroyed is ignored and the menu
					// stays as it is.
					try
					{
						AppNHL2006.instance.destroyApp(true);
						AppNHL2006.instance.notifyDestroyed();
					} 
					catch (Exception localException) {
					}
				} 
				else if (this.selectedText.toString().equals(AppNHL2006.getString(144)))
				{
					this.screen = null;
					System.gc();
					this.screen = new MenuList();
					Display.getDisplay(AppNHL2006.instance).setCurrent(this.screen);
					state = MAIN_MENU_STATE;
					buildMenu(state);
				}
				break;
			case LANGUAGE_STATE:
				// The stored value is the row plus one, so row 2 gives 3 and the five rows give 1
				// to 5.
				int diff = 1 + this.screen.getSelectedIndex();
				
				// A different language was chosen: reload the data and recreate the commands
				if (nml.options[3] != diff) {
					nml.options[3] = (byte)diff;
					// Commands are removed before initCommands and re-added after, so the list
					// carries the newly created command objects.
					if (hasExtraCommand)
						this.screen.removeCommand(AppNHL2006.menuCommands[0]);

					this.screen.removeCommand(AppNHL2006.menuCommands[2]);
					nml.loadLanguage();
					AppNHL2006.initCommands();
					if (hasExtraCommand)
						this.screen.addCommand(AppNHL2006.menuCommands[0]);
					this.screen.addCommand(AppNHL2006.menuCommands[2]);
				}
				this.screen = null;
				System.gc();
				this.screen = new MenuList();
				Display.getDisplay(AppNHL2006.instance).setCurrent(this.screen);
				state = OPTIONS_MENU_STATE;
				buildMenu(state);
			}

		}  
	}

	public final void deleteAll()
	{
		// Removes the head row until none is left; an empty list is left unchanged.
		while (super.size() != 0)
			super.delete(0);
	}

	public static final void resetState()
	{
		// Restores navigation to the main menu with no team picks; savedIndex and hasExtraCommand
		// are left as they are.
		firstPass = true;
		state = MAIN_MENU_STATE;
		originalIndex = -1;
		newIndex = -1;
	}

	public final void buildMenu(int newstate)
	{

		// Always edits this.screen, not this; states without a case, such as the help pages and
		// OPTIONS_STATE, leave the list unchanged.
		AppNHL2006 nml = AppNHL2006.instance;
		
		switch (newstate)
		{
		case OPTIONS_MENU_STATE:
			this.screen.deleteAll();
			this.screen.addCommand(AppNHL2006.menuCommands[2]);
			this.screen.removeCommand(AppNHL2006.menuCommands[3]);
			this.screen.setTitle(AppNHL2006.getString(149));
			
			String s = null;
			switch (nml.options[0])
			{
			case 0:
				s = ": " + AppNHL2006.getString(158);
				break;
			case 1:
				s = ": " + AppNHL2006.getString(159);
				break;
			case 2:
				s = ": " + AppNHL2006.getString(160);
			}
			this.screen.append(new StringBuffer().append(AppNHL2006.getString(387)).append(s).toString(), null);
			
			// Maps options[2] 0 to 3 onto the labels 2, 5, 10 and 20.
			switch (nml.options[2])
			{
			case 0:
				s = ": 2";
				break;
			case 1:
				s = ": 5";
				break;
			case 2:
				s = ": 10";
				break;
			case 3:
				s = ": 20";
			}
			this.screen.append(new StringBuffer().append(AppNHL2006.getString(278)).append(s).toString(), null);
			
			// options[1] is 0 or 1, so the label is string 390 or 391.
			this.screen.append(new StringBuffer().append(AppNHL2006.getString(326)).append(": ").append(AppNHL2006.getString(390+nml.options[1])).toString(), null);
			this.screen.append(AppNHL2006.getString(376), null);
			break;
		case HELP_STATE:
			this.screen.deleteAll();
			this.screen.addCommand(AppNHL2006.menuCommands[2]);
			this.screen.removeCommand(AppNHL2006.menuCommands[3]);
			this.screen.setTitle(AppNHL2006.getString(150));
			this.screen.append(AppNHL2006.getString(152), null);
			this.screen.append(AppNHL2006.getString(151), null);
			this.screen.append(AppNHL2006.getString(155), null);
			break;
		case TEAM_SELECT_STATE:
			// Team names are loaded here if still missing, because the rows come from teamNames.
			if (nml.teamNames == null) nml.loadTeamNames();
			String title = null;
			this.screen.deleteAll();
			int i2;
			// The first pass preselects originalIndex, or row 0 when there is none, so returning
			// from the second pass restores the first pick.
			if (firstPass) {
				newIndex = -1;
				title = AppNHL2006.getString(385);
				if (originalIndex == -1)
					i2 = 0;
				else
					i2 = originalIndex;
				this.screen.addCommand(AppNHL2006.menuCommands[2]);
			}
			else {
				// The second pass preselects newIndex, or row 0 when there is none, and adds no
				// return command here.
				title = AppNHL2006.getString(386);
				if (newIndex == -1)
					i2 = 0;
				else
					i2 = newIndex;
			}
			this.screen.setTitle(title);
			// On the second pass the entry chosen first is left out
			for (int i = 0; i < nml.teamNames.length; ++i)
				if ((firstPass) || ((!firstPass) && (originalIndex != i)))
					this.screen.append(nml.teamNames[i], null);
			this.screen.setSelectedIndex(i2, true);
			break;
		case MAIN_MENU_STATE:
			this.screen.deleteAll();
			this.screen.removeCommand(AppNHL2006.menuCommands[2]);
			this.screen.addCommand(AppNHL2006.menuCommands[3]);
			this.screen.setTitle(AppNHL2006.getString(378));
			this.screen.append(AppNHL2006.getString(384), null);
			// The restore row is shown only when loadSave(0) returns true, so the main menu has
			// three or four rows.
			if (nml.loadSave(0))
				this.screen.append(AppNHL2006.getString(340), null);
			this.screen.append(AppNHL2006.getString(149), null);
			this.screen.append(AppNHL2006.getString(150), null);
			break;
		case EXIT_CONFIRMATION_STATE:
			this.screen.deleteAll();
			this.screen.removeCommand(AppNHL2006.menuCommands[3]);
			this.screen.addCommand(AppNHL2006.menuCommands[2]);
			this.screen.setTitle(AppNHL2006.getString(148));
			this.screen.append(AppNHL2006.getString(143), null);
			this.screen.append(AppNHL2006.getString(144), null);
			break;
		case LANGUAGE_STATE:
			this.screen.deleteAll();
			this.screen.addCommand(AppNHL2006.menuCommands[2]);
			this.screen.removeCommand(AppNHL2006.menuCommands[3]);
			this.screen.setTitle(AppNHL2006.getString(376));
			// The order matters: a row's position plus one is what the language case stores in
			// options[3].
			this.screen.append("English", null);
			this.screen.append("Deutsch", null);
			this.screen.append("Italiano", null);
			this.screen.append("Fran\u00e7ais", null);
			this.screen.append("Espa\u00f1ol", null);
			break;
		}
	}
}
