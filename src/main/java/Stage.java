/*
 * Implements one screen of the user interface as a container widget, where the byte state picks
 * which variant of each behaviour runs and anything not handled falls through to shared ArrayOps
 * default routines. Constructors store the state and have ArrayOps build the layout; a -118
 * message then loads the page's resource Context, which refresh, setup and cleanup read by numeric
 * index. interceptMessage turns widget notifications and key events into handleKey and
 * handleCommand calls, while handleMessage keeps the singly linked chain of stages through next.
 * The subState field tracks the lifecycle, and cleanup runs at most once because each path that
 * calls it moves subState to 8.
 */
import com.nttdocomo.ui.PhoneSystem;

public class Stage extends ContainerWidget {
	/**
	 * Chosen once by the constructor and read by every switch below, so one instance never changes
	 * variant.
	 */
	public byte state;
	/**
	 * Lifecycle phase: the resource-loading branch of -118 sets it to 1, and cleanup or dismissal
	 * set it to 8. Cleanup runs only while it is from 1 to 7.
	 */
	public byte subState;
	public int delay;
	public Animator animator;
	/**
	 * Scroller taken from the resources. In state 6 its position is compared with 7200 on key
	 * release and 10300 during step.
	 */
	public Scroller timer;
	/**
	 * Page loaded in the -118 handler for the current slot. Every fetch(n, resources) call indexes
	 * into it, so these calls need that load to have happened first.
	 */
	public Context resources;
	public ContainerWidget root;
	public Drawable screen;
	/**
	 * Shared field. State 4 uses it as a countdown started at 4500 and lowered by step's delta.
	 * State 1 stores a code from 0 to 2, taken from the game type, that picks the title text.
	 */
	public int timeLeft;
	/**
	 * In state 1 it is a code from 0 to 4 that picks the visible slot range. In state 5 it is the
	 * resource index of the first marker label's text.
	 */
	public int mode;
	/**
	 * Six option rows for state 1, filled by setup from resources 7 to 12 and read by refresh and
	 * cleanup.
	 */
	public ContainerWidget[] slots;
	/**
	 * When set, a -118 with data 0 is passed on to next instead of being handled here.
	 */
	public boolean linked;
	public ContainerWidget[] buttons;
	public TileLayer[] labels;
	/**
	 * State 1 sets it with command 36 and checks it in cleanup. In state 5 it decides whether the
	 * screen and centred markers are shown. In state 7 it disables two entries.
	 */
	public boolean paused;
	public int firstCommand;
	public int secondCommand;
	/**
	 * Forward link of the stage chain that handleMessage walks for -116 and -117.
	 */
	public Stage next;
	/**
	 * Resource page id. A value below -1 marks the stage to be dismissed on its next -118.
	 */
	public byte slot;
	public boolean dirty;
	public int tick;
	public int lineHeight;
	/**
	 * Typed name text that refresh shows in state 5, shortened to fit the label.
	 */
	public BigNum buffer;
	public int frames;
	public int textIndex;
	public int nameIndex;
	public int secondIndex;
	public int choice;
	public BigNum prefix;

	/**
	 * state is assigned before ArrayOps.build runs, so build sees the final value; paused is
	 * stored after build returns.
	 */
	public Stage(byte kind, boolean paused, int state) {
		super(3);
		this.state = (byte) state;
		ArrayOps.build(kind, this);
		this.paused = paused;
	}

	/**
	 * Question-dialog variant: hands the layout arguments, plus a fixed 20, straight to
	 * ArrayOps.initQuestion.
	 */
	public Stage(byte kind, int x, int y, int width, int height, int tag, int align, boolean stack, int resourceId, int x2, int y2, int state) {
		super(3);
		this.state = (byte) state;
		ArrayOps.initQuestion(kind, x, y, width, height, tag, align, stack, resourceId, x2, y2, 20, this);
	}

	public Stage(byte kind, int state) {
		super(3);
		this.state = (byte) state;
		// Every case builds with kind. Only states 1 and 4 set more fields.
		switch (state) {
		case 3:
			ArrayOps.build(kind, this);
			break;
		case 2:
			ArrayOps.build(kind, this);
			break;
		case 6:
			ArrayOps.build(kind, this);
			break;
		case 1:
			ArrayOps.build(kind, this);
			// The array is only allocated here. setup fills it, and refresh in state 1
			// dereferences every entry, so setup has to run before refresh.
			this.slots = new ContainerWidget[6];
			ArrayOps player;
			player = ArrayOps.game.scene.options;
			// Game type to mode: 0→1, 1→2, 2→3, 3→0, anything else→4. For example, type 3 gives
			// mode 0, which refresh turns into the slot range starting at 0.
			switch (player.gameType) {
			case 0:
				this.mode = 1;
				break;
			case 1:
				this.mode = 2;
				break;
			case 2:
				this.mode = 3;
				break;
			case 3:
				this.mode = 0;
				break;
			default:
				this.mode = 4;
			}
			// Game types 0 to 2 give code 0, type 3 gives 1 and any other gives 2. setup maps
			// these codes to title resources 13, 21 and none.
			switch (player.gameType) {
			case 0:
			case 1:
			case 2:
				this.timeLeft = 0;
				break;
			case 3:
				this.timeLeft = 1;
				break;
			default:
				this.timeLeft = 2;
			}
			break;
		case 4:
			ArrayOps.build(kind, this);
			// Countdown that step lowers by delta while subState is from 2 to 6. It fires command
			// 28 when it reaches zero.
			this.timeLeft = 4500;
			break;
		case 5:
			ArrayOps.build(kind, this);
			break;
		case 7:
			ArrayOps.build(kind, this);
			break;
		default:
			ArrayOps.build(kind, this);
		}
	}

	public final boolean interceptMessage(Drawable sender, int command, int data) {
		boolean handled = false;
		Context context;
		// State 2 hands every message to the superclass. In other states the key commands -122,
		// -121 and -120 are ignored, and return false, unless subState is 5.
		if (this.state == 2) {
			handled = super.interceptMessage(sender, command, data);
		} else if ((command != -122 && command != -120 && command != -121)
				|| this.subState == 5) {
			// Widget notifications are first applied to the sending widget and then also go
			// through the command switch below.
			if (command == -127 || command == -126 || command == -128
					|| command == -125 || command == -123) {
				if ((sender instanceof ContainerWidget) && ArrayOps.isKind(((ContainerWidget) sender).kind, (byte) 1)) {
					ContainerWidget container = (ContainerWidget) sender;
					// Only an anchor-12 widget of kind 1 resets its selection to the first entry,
					// and only for data 1 on a command other than -123.
					if (container.anchor == 12 && command != -123 && data == 1) {
						ArrayOps.select(0, container);
					}
				} else if ((sender instanceof ContainerWidget)
						&& ArrayOps.isKind(((ContainerWidget) sender).kind, (byte) 0)) {
					ContainerWidget root = (ContainerWidget) sender;
					boolean visible = root.vertical;
					boolean enabled = root.useDefaultChild;
					boolean focused = root.focused;
					byte state2 = root.anchor;
					// The anchor decides the effect. 0, 1, 4 and 11 apply the widget's flags to
					// it. 3 toggles this stage. 5 forces the visible argument of setFlags to
					// false, while 6 passes it through unchanged. 7 and 18 also apply to every
					// child of the nested group.
					switch (state2) {
					case 0:
					case 1:
					case 4:
					case 11:
						ArrayOps.applyState(root, enabled, visible, state2, this);
						break;
					case 3:
						ArrayOps.toggle(this);
						break;
					case 5:
						ArrayOps.setFlags(root, false, enabled, focused);
						break;
					case 6:
						ArrayOps.setFlags(root, visible, enabled, focused);
						break;
					case 7:
					case 18: {
						// The nested group is child 2 of child 1 of the sender, and each of its
						// entries is updated using its own anchor.
						ContainerWidget hitWidget = (ContainerWidget) ArrayOps.child(2, (ContainerWidget) ArrayOps.child(1, root));
						ArrayOps.applyState(root, enabled, visible, root.anchor, this);
						for (int i = 0; i < ArrayOps.size(hitWidget); i++) {
							ContainerWidget alignedWidget;
							alignedWidget = (ContainerWidget) ArrayOps.child(i, hitWidget);
							ArrayOps.applyState(alignedWidget, enabled, visible,
									alignedWidget.anchor, this);
						}
						break;
					}
					default:
						break;
					}
				}
			}
			switch (command) {
			case -127:
			case -126:
			case -128:
				break;
			case -125:
				// A release, data 0, runs the command byte stored on the sending widget.
				if (data == 0) {
					handleCommand(((ContainerWidget) sender).command);
					handled = true;
				}
				break;
			case -123:
				if (data == 0) {
					// Only the stage's own -123 triggers cleanup. Setting subState to 8 keeps a
					// later -116 from cleaning up a second time.
					if (sender == this
							&& (this.subState >= 1 && this.subState < 8)) {
						cleanup();
						this.subState = 8;
					}
					handled = true;
				}
				break;
			case -122:
				handled = handleKey(data, true);
				break;
			case -121:
				handled = handleKey(data, false);
				break;
			case -120:
				break;
			case -118:
				// Three outcomes: dismiss this stage, forward to the next linked stage, or load
				// this stage's resources and start it.
				if (data == 26 || this.slot < -1) {
					ArrayOps.dismiss(this);
					this.subState = 8;
					ArrayOps.repaint(ArrayOps.game.scene, ArrayOps.game.scene);
					if (this.slot < -1) {
						// The flip makes the marker one-shot: a slot of -5 becomes 5, so the next
						// -118 takes the load branch instead.
						this.slot = (byte) -this.slot;
					}
				} else if (linked && data == 0) {
					ArrayOps.attach(null, this);
					ArrayOps.send(sender, command, data, this.next);
				} else {
					// scene.pageUses is indexed by slot, so slot must be a valid page index when
					// this branch runs.
					ArrayOps.setBusy(true, ArrayOps.game.scene);
					this.subState = 1;
					GameScene scene = ArrayOps.game.scene;
					context = ArrayOps.loadResources(slot, true, scene);
					resources = context;
					scene.pageUses[slot]++;
					// Started only after resources and subState are set, so the first tick sees a
					// loaded page.
					ArrayOps.tick(this);
				}
				handled = true;
				break;
			case -116:
				// Same once-only guard as -123, but without checking who sent it.
				if (this.subState >= 1 && this.subState < 8) {
					cleanup();
					this.subState = 8;
				}
				break;
			case -111: {
				// Quit: close the stage chain once, save and terminate
				GameScene scene = ArrayOps.game.scene;
				// The ready flag makes sure the top stage gets its -116 close request only once,
				// even if quit arrives again.
				if (!scene.ready) {
					Stage top = scene.topStage;
					if (top != null) {
						ArrayOps.send(top, -116, -1, top);
					}
					scene.ready = true;
				}
				Tetris product = ArrayOps.product;
				// The stop flag is raised and a snapshot is persisted before terminate is called,
				// so settings are written before the application ends.
				product.stopRequested = true;
				System.gc();
				ArrayOps.persist(ArrayOps.snapshot());
				product.terminate();
				break;
			}
			default:
				break;
			}
		}
		return handled;
	}

	/**
	 * Runs the chain operations and returns false for any command it does not handle.
	 */
	public final boolean handleMessage(Drawable sender, int command, int data) {
		Stage node = null;
		boolean handled = true;
		switch (command) {
		case -117:
			Stage next;
			// Unwinds from sender up to this stage. Each node's link is cleared before it gets
			// -119 naming its successor, so this must be reachable from sender through next.
			for (node = (Stage) sender; node != this;) {
				next = node.next;
				node.next = null;
				ArrayOps.send(node, -119, -1, next);
				node = next;
			}
			break;
		case -116:
			// Passes -116 along until it reaches the last stage. That stage unwinds the old top up
			// to itself, becomes the scene's top stage, resets the selection and posts -3.
			if (this.next != null) {
				ArrayOps.attach(null, this);
				ArrayOps.send(sender, command, data, this.next);
			} else {
				GameScene scene;
				scene = ArrayOps.game.scene;
				ArrayOps.send(scene.topStage, -117, -1, this);
				scene.topStage = this;
				scene.selection = 0;
				ArrayOps.post(-3);
			}
			break;
		case -119:
			ArrayOps.attach(null, sender);
			break;
		case -118:
			ArrayOps.dismiss(this);
			break;
		default:
			handled = false;
		}
		return handled;
	}

	public void detach() {
		ArrayOps.detach(this);
	}

	/**
	 * Each state either returns early or finishes with the default step. State 2 uses only the
	 * superclass step.
	 */
	public void step(int frame, int delta) {
		switch (this.state) {
		case 6:
			if (this.subState == 3) {
				ArrayOps.tick(this.timer);
			}
			// Once the timer reaches 10300, and it is not frozen and subState is not 6, it is
			// reset to 0, marked active and handled as command 3. The default step is skipped for
			// that frame.
			if (this.subState != 6 && this.timer != null && ArrayOps.isFrozen(this.timer) == false && this.timer.position >= 10300) {
				this.timer.position = 0;
				{
					this.timer.active = true;
				}
				handleCommand(3);
				return;
			}
			break;
		case 4:
			if (this.subState >= 2 && this.subState < 7 && this.timeLeft > 0) {
				this.timeLeft -= delta;
				// Command 28 fires only on the frame that crosses zero, because the outer timeLeft
				// > 0 test fails afterwards. For example, 4500 with a delta of 50 fires on the
				// 90th frame.
				if (this.timeLeft <= 0) {
					handleCommand(28);
				}
			}
			break;
		case 2:
			super.step(frame, delta);
			return;
		default:
			break;
		}
		ArrayOps.stepDefault(frame, delta, this);
	}

	public boolean handleKey(int keyCode, boolean released) {
		boolean processed;
		switch (this.state) {
		case 6:
			// In state 6 every release is used up, and it advances with command 3 only after the
			// timer passes 7200.
			if (released) {
				if (this.timer != null && this.timer.position >= 7200) {
					handleCommand(3);
				}
				processed = true;
			} else {
				processed = ArrayOps.keyDefault(keyCode, released, this);
			}
			break;
		case 4:
			processed = false;
			// In state 4, releasing key codes 7 to 16 runs command 31 and the default handler is
			// skipped.
			if (released && keyCode >= 7 && keyCode <= 16) {
				handleCommand(31);
				processed = true;
			}
			if (processed == false) {
				processed = ArrayOps.keyDefault(keyCode, released, this);
			}
			break;
		default:
			processed = ArrayOps.keyDefault(keyCode, released, this);
		}
		return processed;
	}

	public boolean handleCommand(int command) {
		boolean processed;
		switch (this.state) {
		case 7: {
			final GameScene scene = ArrayOps.game.scene;
			final SoundBank soundBank = ArrayOps.game.scene.soundBank;
			ArrayOps player;
			processed = true;
			switch (command) {
			// Commands 10 to 13 read the selected index of option rows 1 to 4, where index 0 means
			// on. Each then applies the new value straight away.
			case 10: {
				int index = ((ContainerWidget) ArrayOps.child(1, ArrayOps.item(1, (ContainerWidget) this.screen))).selectedIndex;
				player = scene.options;
				player.soundOn = index == 0;
				if (scene.options.soundOn) {
					// Sound 10 is played as a preview when sound is turned on; otherwise the
					// default channel is stopped.
					ArrayOps.playSound((byte) 10, soundBank);
				} else {
					ArrayOps.stop(soundBank.defaultChannel);
				}
				break;
			}
			case 11: {
				int index = ((ContainerWidget) ArrayOps.child(1, ArrayOps.item(2, (ContainerWidget) this.screen))).selectedIndex;
				player = scene.options;
				player.vibrationOn = index == 0;
				if (scene.options.vibrationOn) {
					// Turning vibration on stops the sound channel before the 750 vibration.
					// Turning it off clears any pending vibration and switches the device vibrator
					// off through PhoneSystem.
					ArrayOps.stop(soundBank.defaultChannel);
					ArrayOps.vibrate(750);
				} else {
					ArrayOps.clearVibration();
					PhoneSystem.setAttribute(PhoneSystem.DEV_VIBRATOR, PhoneSystem.ATTR_VIBRATOR_OFF);
					ArrayOps.vibrating = false;
				}
				break;
			}
			case 12: {
				int index = ((ContainerWidget) ArrayOps.child(1, ArrayOps.item(3, (ContainerWidget) this.screen))).selectedIndex;
				player = scene.options;
				byte level = (byte) index;
				// Moving to level 2 from any other level clears the first four entries of keys.
				// Picking level 2 again leaves them as they are.
				if (level == 2 && player.ghostLevel != 2) {
					for (int i = 0; i < 4; i++) {
						player.keys[i] = false;
					}
				}
				player.ghostLevel = level;
				break;
			}
			case 13: {
				int index = ((ContainerWidget) ArrayOps.child(1, ArrayOps.item(4, (ContainerWidget) this.screen))).selectedIndex;
				player = scene.options;
				player.ghostOn = index == 0;
				break;
			}
			default:
				processed = ArrayOps.commandDefault(command, this);
			}
			break;
		}
		case 1:
			processed = true;
			switch (command) {
			case 28:
				// Focus returns to item 0 before the default handling of 28 runs.
				ArrayOps.focus(0, this);
				ArrayOps.commandDefault(28, this);
				break;
			case 36:
				// Handled here only. Command 36 just sets the flag, which cleanup later uses to
				// refocus the stage and mark it dirty.
				this.paused = true;
				break;
			default:
				processed = ArrayOps.commandDefault(command, this);
			}
			break;
		default:
			processed = ArrayOps.commandDefault(command, this);
		}
		return processed;
	}

	public void refresh() {
		switch (this.state) {
		case 0:
		case 6:
			ArrayOps.refreshDefault(this);
			return;
		case 1: {
			// For each slot, rebuild the horizontal option list unless its anchor is 0 or 17, or
			// it has no option table.
			ArrayOps.select(0, (ContainerWidget) this.screen);
			for (int i = 0; i < 6; i++) {
				ContainerWidget container = (ContainerWidget) ArrayOps.child(1, this.slots[i]);
				byte anchor = container.anchor;
				if (anchor != 0 && anchor != 17) {
					IntBuffer options = ArrayOps.optionTable((int) container.anchor);
					if (options != null) {
						BigNum fallback = (BigNum) ArrayOps.fetch(23, resources);
						ContainerWidget list = (ContainerWidget) ArrayOps.child(2, container);
						ContainerWidget template = (ContainerWidget) ArrayOps.child(0, list);
						TileLayer templateLabel = (TileLayer) ArrayOps.child(0, template);
						// The template entry and its label are hidden and disabled, and new
						// entries are created for the table's text ids.
						ArrayOps.setVisible(false, template);
						ArrayOps.setEnabled(false, template);
						ArrayOps.setVisible(false, templateLabel);
						Segment font = (Segment) ArrayOps.fetch(4, ArrayOps.loadResources((byte) 0, true, ArrayOps.game.scene));
						// One 71x21 entry per option, laid out side by side
						for (int k = 0; k < options.count; k++) {
							ContainerWidget entry = new ContainerWidget(0);
							ArrayOps.attach(list, entry);
							// Entries are 71 wide and placed side by side, so option k=2 starts at
							// x=142.
							ArrayOps.setPosition((short) (71 * k), (short) 0, entry);
							ArrayOps.setSize((short) 71, (short) 21, entry);
							entry.anchor = 8;
							int textId = options.items[k];
							BigNum label;
							// An id of -1 uses a copy of fallback text 23 instead of a numbered
							// string.
							if (textId == -1) {
								label = new BigNum(fallback);
							} else {
								label = new BigNum(textId);
							}
							new TileLayer(entry, font, label, (short) 0, (short) 0, (short) 71, (short) 21, (byte) 1, 0);
							ArrayOps.setEnabled(true, entry);
							// The new entry also replaces child k of the row, and the entry at the
							// current selectedIndex is highlighted.
							container.children[k] = entry;
							if (container.selectedIndex == k) {
								ArrayOps.setHighlight(true, (ContainerWidget) container.children[container.selectedIndex]);
							}
						}
						ArrayOps.measure(container);
						ArrayOps.arrange(container);
					}
				}
				ArrayOps.select(0, container);
			}
			// The mode picks the half-open slot range [first, last). Mode 0 shows slots 0 to 2
			// when timeLeft is 1, otherwise slots 0 and 1. Modes 1 to 3 show only slot 3, 4 or 5,
			// and other modes show none.
			int first = 0;
			int last = 0;
			switch (this.mode) {
			case 0:
				first = 0;
				last = 3;
				if (this.timeLeft != 1) {
					last = 2;
				}
				break;
			case 1:
				first = 3;
				last = 4;
				break;
			case 2:
				first = 4;
				last = 5;
				break;
			case 3:
				first = 5;
				last = 6;
				break;
			default:
				break;
			}
			ArrayOps.select(first, (ContainerWidget) this.screen);
			for (int i = 0; i < 6; i++) {
				ContainerWidget widget = this.slots[i];
				if (i >= first && i < last) {
					ArrayOps.setVisible(true, widget);
					ArrayOps.setEnabled(true, widget);
				} else {
					ArrayOps.setVisible(false, widget);
					ArrayOps.setEnabled(false, widget);
				}
			}
			ContainerWidget screenWidget = (ContainerWidget) this.screen;
			ArrayOps.measure(screenWidget);
			ArrayOps.arrange(screenWidget);
			ArrayOps.focus(1, this);
			ArrayOps.invalidate((ContainerWidget) this.screen);
			ArrayOps.refreshDefault(this);
			return;
		}
		case 3: {
			// Fills the results page from player 0's result record, according to the game type.
			ArrayOps player = ArrayOps.game.scene.options;
			ArrayOps input = player.players[0].result;
			switch (player.gameType) {
			case 0: {
				BigNum[] keyBuffer = new BigNum[3];
				keyBuffer[0] = new BigNum(input.startX);
				keyBuffer[1] = new BigNum(input.timer);
				keyBuffer[2] = new BigNum(input.kind);
				// Record flags 0, 3 and 5 each reveal a badge layer for their game type.
				if (player.newRecords[0]) {
					ArrayOps.setVisible(true, (TileLayer) ArrayOps.fetch(9, resources));
				}
				ArrayOps.showLines(keyBuffer, keyBuffer.length, this);
				break;
			}
			case 1: {
				BigNum[] keyBuffer = new BigNum[2];
				keyBuffer[0] = new BigNum(input.startX);
				keyBuffer[1] = new BigNum(input.kind);
				if (player.newRecords[3]) {
					ArrayOps.setVisible(true, (TileLayer) ArrayOps.fetch(8, resources));
				}
				ArrayOps.showLines(keyBuffer, keyBuffer.length, this);
				ArrayOps.invalidate((ContainerWidget) ArrayOps.fetch(1, resources));
				break;
			}
			case 2: {
				boolean visible = false;
				if (player.players[0].result.timer >= 0) {
					visible = true;
				}
				// A negative timer replaces title layer 8 with text resource 9.
				if (visible == false) {
					TileLayer layer = (TileLayer) ArrayOps.fetch(8, resources);
					ArrayOps.setText((BigNum) ArrayOps.fetch(9, resources), layer);
				}
				BigNum[] keyBuffer = new BigNum[1];
				keyBuffer[0] = ArrayOps.format(input.tag);
				if (player.newRecords[5]) {
					ArrayOps.setVisible(true, (TileLayer) ArrayOps.fetch(7, resources));
				}
				ArrayOps.showLines(keyBuffer, keyBuffer.length, this);
				ArrayOps.invalidate((ContainerWidget) ArrayOps.fetch(1, resources));
				break;
			}
			case 3: {
				ArrayOps player2 = player.players[1].result;
				int[] timeValues = new int[2];
				timeValues[0] = input.startX;
				timeValues[1] = input.timer;
				int[] keyValues = new int[2];
				keyValues[0] = player2.startX;
				keyValues[1] = player2.timer;
				int length = timeValues.length;
				// Labels 17 and 18 get player 0's values and labels 19 and 20 get player 1's,
				// since 17+length+k with length 2 starts the second group at 19.
				for (int k = 0; k < length; k++) {
					TileLayer label = (TileLayer) ArrayOps.fetch(17 + k, resources);
					ArrayOps.setText(new BigNum(timeValues[k]), label);
					TileLayer label2 = (TileLayer) ArrayOps.fetch(17 + length + k, resources);
					ArrayOps.setText(new BigNum(keyValues[k]), label2);
				}
				ArrayOps.markRecord((byte) 0, this);
				ArrayOps.markRecord((byte) 1, this);
				break;
			}
			default:
				break;
			}
			ArrayOps.setSoftKey(1, null, 0, this);
			ArrayOps.refreshDefault(this);
			return;
		}
		case 4: {
			// Game types 0 to 3 pick title texts 11 to 14. Any other type leaves -1, which is
			// passed to fetch as it is.
			int gameType = ArrayOps.game.scene.options.gameType;
			int return0 = -1;
			switch (gameType) {
			case 0:
				return0 = 11;
				break;
			case 1:
				return0 = 12;
				break;
			case 2:
				return0 = 13;
				break;
			case 3:
				return0 = 14;
				break;
			default:
				break;
			}
			TileLayer title = (TileLayer) ArrayOps.fetch(8, resources);
			ArrayOps.setText(new BigNum((BigNum) ArrayOps.fetch(return0, resources)), title);

			final Drawable layer2Drawable = (TileLayer) ArrayOps.fetch(8, resources);
			final Drawable label = (ContainerWidget) ArrayOps.fetch(7, resources);
			// Label 7 is moved down by the title layer's height, keeping its x.
			short y = (short) (layer2Drawable.height + label.originY);
			ArrayOps.setPosition(label.originX, y, label);

			this.timer = (Scroller) ArrayOps.fetch(6, resources);
			ArrayOps.tick(this.timer);
			TileLayer layer2 = (TileLayer) ArrayOps.fetch(10, resources);
			ArrayOps.setSize(layer2.lineWidths[0], layer2.height, layer2);
			ContainerWidget groupWidget;

			groupWidget = (ContainerWidget) ArrayOps.fetch(9, resources);
			// Any earlier animator is detached before a new 500 one starts on group 9, so
			// refreshing again never leaves two running.
			if (this.animator != null) {
				ArrayOps.animate(null, this.animator);
				this.animator = null;
			}
			this.animator = new Animator(500);
			ArrayOps.animate(groupWidget, this.animator);
			ArrayOps.refreshDefault(this);
			return;
		}
		case 5: {
			TileLayer nameLabel = (TileLayer) ArrayOps.fetch(5, resources);
			// A typed name replaces the placeholder text at textIndex. If it is wider than the
			// label it is shortened as follows.
			if (ArrayOps.length(this.buffer.chars) > 0) {
				BigNum text = new BigNum();
				ArrayOps.copyText(this.buffer, text);
				ArrayOps.normalize(text);
				short maxWidth = nameLabel.width;
				Segment font = nameLabel.font;
				if (ArrayOps.textWidth(text, font) > maxWidth) {
					// Strip trailing spaces, then shorten and mark with "."
					for (int end = ArrayOps.length(text.chars); end > 0 && text.chars[end - 1] == 32; end--) {
						ArrayOps.deleteAt(end - 1, text);
					}
					// If nothing is left after stripping spaces, a single space is shown instead
					// of a dot.
					if (text.chars[0] == 0) {
						ArrayOps.append(ArrayOps.text(" "), text);
					} else {
						ArrayOps.append(ArrayOps.text("."), text);
						for (int width = ArrayOps.textWidth(text, font); width > maxWidth; width = ArrayOps.textWidth(text, font)) {
							// Deletes the character just before the trailing dot until the text
							// fits. For example, "ABCDEFG" too wide becomes "ABCDEFG.", then
							// "ABCDEF.", and so on.
							ArrayOps.deleteAt(ArrayOps.length(text.chars) - 2, text);
						}
					}
				}
				ArrayOps.setText(text, nameLabel);
			} else {
				ArrayOps.setText(new BigNum((BigNum) ArrayOps.fetch(textIndex, resources)), nameLabel);
			}
			TileLayer prefixLabel = (TileLayer) ArrayOps.fetch(7, resources);
			// Same idea for prefix: its normalized copy, or the nameIndex placeholder when it is
			// empty.
			if (ArrayOps.length(prefix.chars) > 0) {
				BigNum value;
				value = new BigNum(prefix);
				ArrayOps.normalize(value);
				ArrayOps.setText(value, prefixLabel);
			} else {
				ArrayOps.setText(new BigNum((BigNum) ArrayOps.fetch(nameIndex, resources)), prefixLabel);
			}
			ArrayOps.select(choice, (ContainerWidget) this.screen);
			// The label is resized to height2 rows of 21 each.
			ArrayOps.setSize(prefixLabel.width, (short) (prefixLabel.height2 * 21), prefixLabel);
			ArrayOps.invalidate((ContainerWidget) ArrayOps.fetch(6, resources));
			ArrayOps.setVisible(this.paused, this.screen);
			((ContainerWidget) ArrayOps.fetch(8, resources)).command = (byte) this.firstCommand;
			((ContainerWidget) ArrayOps.fetch(9, resources)).command = (byte) this.secondCommand;
			if (this.paused) {
				TileLayer labelLayer = (TileLayer) ArrayOps.fetch(10, resources);
				BigNum text = (BigNum) ArrayOps.fetch(this.mode, resources);
				Segment font = labelLayer.font;
				int levelWidth = ArrayOps.textWidth(text, font);
				ArrayOps.setText(new BigNum(text), labelLayer);
				TileLayer secondLayer = (TileLayer) ArrayOps.fetch(11, resources);
				BigNum text2 = (BigNum) ArrayOps.fetch(secondIndex, resources);
				int totalWidth = ArrayOps.textWidth(text2, font);
				ArrayOps.setText(new BigNum(text2), secondLayer);
				if (totalWidth <= levelWidth) {
					totalWidth = levelWidth;
				}
				// Center both markers around the wider text on the 192 pixel screen
				int startX = (192 - totalWidth) / 2 - 7 - 2;
				Drawable left = (ContainerWidget) ArrayOps.fetch(13, resources);
				ArrayOps.setPosition((short) startX, left.originY, left);
				Drawable right = (ContainerWidget) ArrayOps.fetch(12, resources);
				ArrayOps.setPosition((short) (startX + totalWidth + 7 + 4), right.originY, right);
			}
			ArrayOps.refreshDefault(this);
			return;
		}
		case 7: {
			// Syncs the option rows from the stored settings, using index 0 for on as in
			// handleCommand.
			ArrayOps player = ArrayOps.game.scene.options;
			int index;
			index = (player.soundOn) ? 0 : 1;
			ArrayOps.select(index, (ContainerWidget) ArrayOps.child(1, ArrayOps.item(1, (ContainerWidget) this.screen)));
			ArrayOps.applySound(ArrayOps.game.scene.soundBank);
			index = (player.vibrationOn) ? 0 : 1;
			ArrayOps.select(index, (ContainerWidget) ArrayOps.child(1, ArrayOps.item(2, (ContainerWidget) this.screen)));
			ArrayOps.select(player.ghostLevel, (ContainerWidget) ArrayOps.child(1, ArrayOps.item(3, (ContainerWidget) this.screen)));
			index = (player.ghostOn) ? 0 : 1;
			ArrayOps.select(index, (ContainerWidget) ArrayOps.child(1, ArrayOps.item(4, (ContainerWidget) this.screen)));
			index = 0;
			// When paused, entries 6 and 7 are disabled and the initial selection moves from 0 to
			// 1.
			if (this.paused) {
				ArrayOps.setEnabled(false, (ContainerWidget) ArrayOps.fetch(6, resources));
				index = 1;
				ArrayOps.setEnabled(false, (ContainerWidget) ArrayOps.fetch(7, resources));
			}
			ArrayOps.select(index, (ContainerWidget) this.screen);
			ArrayOps.invalidate((ContainerWidget) this.screen);
			ArrayOps.refreshDefault(this);
			return;
		}
		default:
			ArrayOps.select(0, (ContainerWidget) this.screen);
			// Page 21 resets the scene level and removes row 5. With 8 children, rows 5 and 6 take
			// the content of rows 6 and 7, row 7 is hidden and childCount becomes 7.
			if (this.slot == 21) {
				ArrayOps.game.scene.level = 0;
				ContainerWidget list = (ContainerWidget) this.screen;
				int last = list.childCount - 1;
				ContainerWidget item = null;
				// Shift every row from index 5 on up by one and drop the last
				for (int k0 = 5; k0 < last; k0++) {
					ContainerWidget row = (ContainerWidget) list.children[k0];
					item = (ContainerWidget) list.children[k0 + 1];
					TileLayer target = (TileLayer) ArrayOps.child(0, row);
					TileLayer source = (TileLayer) ArrayOps.child(0, item);
					ArrayOps.setSize(source.width, source.height, target);
					short[] position = ArrayOps.point(source.originX, source.originY);
					ArrayOps.setPosition(position[0], position[1], target);
					ArrayOps.setText(new BigNum(source.text), target);
					row.command = item.command;
				}
				// With fewer than 7 children the loop does not run, so nothing is hidden, but
				// childCount still drops by one.
				if (item != null) {
					ArrayOps.setVisible(false, item);
				}
				list.childCount = last;
				ArrayOps.invalidate((ContainerWidget) this.screen);
			}
			ArrayOps.refreshDefault(this);
			return;
		}
	}

	public void setup() {
		TileLayer tile;
		BigNum text;
		switch (this.state) {
		// Hides the score layer for as long as this stage is shown; cleanup in state 6 makes it
		// visible again.
		case 6:
			ArrayOps.setupDefault(this);
			GameScene game;
			game = ArrayOps.game.scene;
			if (game.scoreLayer != null) {
				ArrayOps.setVisible(false, game.scoreLayer);
			}
			this.timer = (Scroller) ArrayOps.fetch(1, resources);
			ArrayOps.playSound((byte) 16, ArrayOps.game.scene.soundBank);
			text = new BigNum();
			ArrayOps.loadText(26, text);
			ArrayOps.loadText(25, text);
			break;
		case 1:
			ArrayOps.setupDefault(this);
			// Slots come from resources 7 to 12, in order.
			for (int i = 0; i < 6; i++) {
				ContainerWidget container = (ContainerWidget) ArrayOps.fetch(7 + i, resources);
				this.slots[i] = container;
			}
			int index = 0;
			// Title text: code 0 uses resource 13, code 1 uses 21, and any other code uses 0.
			switch (this.timeLeft) {
			default:
				break;
			case 0:
				index = 13;
				break;
			case 1:
				index = 21;
				break;
			}
			tile = (TileLayer) ArrayOps.fetch(5, resources);
			text = new BigNum((BigNum) ArrayOps.fetch(index, resources));
			ArrayOps.setText(text, tile);
			index = 0;
			// Subtitle text: mode 0 uses resource 14, modes 1 to 3 use 17 to 19, and any other
			// mode uses 0.
			switch (this.mode) {
			default:
				break;
			case 0:
				index = 14;
				break;
			case 1:
				index = 17;
				break;
			case 2:
				index = 18;
				break;
			case 3:
				index = 19;
				break;
			}
			tile = (TileLayer) ArrayOps.fetch(6, resources);
			text = new BigNum((BigNum) ArrayOps.fetch(index, resources));
			ArrayOps.setText(text, tile);
			break;
		default:
			ArrayOps.setupDefault(this);
		}
	}

	public void cleanup() {
		ContainerWidget container;
		ContainerWidget item;
		switch (this.state) {
		// Releases the countdown's timer from the scene timeline and stops the group animation
		// started in refresh.
		case 4:
			if (this.timer != null) {
				ArrayOps.release(this.timer, ArrayOps.game.scene.timeline);
			}
			if (this.animator != null) {
				ArrayOps.animate(null, this.animator);
				this.animator = null;
			}
			ArrayOps.cleanupDefault(this);
			break;
		case 1:
			// With no root, the method returns before the default cleanup.
			if (this.root == null) {
				return;
			}
			if (this.paused) {
				ArrayOps.focus(0, this);
				this.dirty = true;
			}
			int j;
			ArrayOps.repaint(ArrayOps.game.scene, ArrayOps.game.scene);
			int i;
			for (i = 0; i < 6; i++) {
				container = (ContainerWidget) ArrayOps.child(1, this.slots[i]);
				if (container.anchor != 0) {
					IntBuffer buff;
					int maxRange;
					buff = ArrayOps.optionTable((int) container.anchor);
					// A missing table or item array counts as zero entries, so nothing is detached
					// for that row.
					maxRange = (buff == null) ? 0
							: (buff.items == null) ? 0 : buff.items.length;
					for (j = 0; j < maxRange; j++) {
						item = ArrayOps.item(j, container);
						// The label is detached before its entry, undoing what refresh attached.
						ArrayOps.attach(null, (TileLayer) ArrayOps.child(0, item));
						ArrayOps.attach(null, item);
					}
				}
			}
			ArrayOps.cleanupDefault(this);
			break;
		case 6: {
			// Releases the timer taken in setup and shows the score layer again.
			if (this.timer != null) {
				ArrayOps.release(this.timer, ArrayOps.game.scene.timeline);
			}
			GameScene game;
			game = ArrayOps.game.scene;
			if (game.scoreLayer != null) {
				ArrayOps.setVisible(true, game.scoreLayer);
			}
			ArrayOps.cleanupDefault(this);
		}
			break;
		default:
			ArrayOps.cleanupDefault(this);
		}
	}

}
