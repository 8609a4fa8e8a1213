/**
 * Đây là scene chính của game
 */
public final class GameScene extends ContainerWidget {

	/**
	 * Goes from 0 to 1 on the first step; at 1, one-time startup runs, and the state then moves to
	 * 2.
	 */
	public int state;
	public byte languageMode;
	public SoundBank soundBank;
	public BigNum timer;
	public byte[] pageUses;
	public short[] widths;
	public short[] heights;
	public TileLayer scoreLayer;
	public byte locale;
	public Context pageSource;
	public Scroller timeline;
	public Handler handler;
	public boolean ready;
	public byte level;
	public boolean loading;
	public int heldKey;
	public boolean downloadFailed;
	public byte language;
	public Context menuSource;
	public ArrayOps options;
	public byte mode;
	public boolean resetPending;
	public Settings settings;
	public BigNum zSlot;
	public ContainerWidget hostLayer;
	public boolean paused;
	public byte selection;
	public Drawable focus;
	public Context[] pages;
	public boolean loaded;
	public boolean dirtyFlag;
	public int repeatTime;
	public Stage topStage;
	public int[] keysDown;
	public short[] keyMap;
	public int stagesOver;
	public ArrayOps world;

	/**
	 * Mode 0 only runs setup. Any other mode also builds 37 page slots, the options, and the page
	 * source, queues pages 20 and 25, creates the settings, and marks the scene ready.
	 */
	public GameScene(int mode) {
		super((byte) 3);
		this.mode = (byte) mode;
		if (mode != 0) {
			ArrayOps.setup(this);
			this.pages = new Context[37];
			this.pageUses = new byte[37];
			this.timer = new BigNum();
			this.zSlot = new BigNum();
			this.locale = 34;
			this.state = 0;
			this.level = 0;
			this.options = new ArrayOps((byte) 1);
			this.pageSource = new Context(new BigNum().add(ArrayOps.text("TetrisMPBaseLibrary")));
			ArrayOps.setOwner(this);
			ArrayOps.queuePage(20, 0, this);
			ArrayOps.queuePage(25, 0, this);
			this.settings = new Settings();
			ArrayOps.setReady(true, this);
			return;
		}
		ArrayOps.setup(this);
	}

	/**
	 * In mode 0 it does nothing. Startup in state 1 runs on the call after the first, because
	 * state 0 only advances the state.
	 */
	public final void step(int arg1, int arg2) {
		if (this.mode == 0) {
			return;
		}
		if (this.state == 0) {
			this.state = 1;
		} else if (this.state == 1) {
			// Kiểm tra các bản ghi lưu đã có dữ liệu chưa
			boolean allStored = true;
			// Only slot 0 is checked; if its record is empty, the saved record is reset.
			for (int slot = 0; slot < 1; slot++) {
				if (ArrayOps.recordSize(ArrayOps.storeFor((byte) slot)) <= 0) {
					allStored = false;
					break;
				}
			}
			if (!allStored) {
				ArrayOps.resetRecord(this);
			}
			int now = (int) System.currentTimeMillis();
			ArrayOps.game.startTime = now;
			Device device = ArrayOps.getDevice();
			if (!device.started) {
				device.started = true;
			}

			// Đọc cài đặt đã lưu
			ResourceLoader reader = new ResourceLoader(ArrayOps.storeFor((byte) 0), (byte) 0, 1);
			// Data is read only when the first byte equals saveVersion. The order is sound,
			// vibration, ghost level, ghost flag, difficulty, start level, handicap, 9 high-score
			// words, 15 stat bytes, 4 unlock flags, and language. Flags count as true only when
			// stored as 1.
			if (reader.opened && ArrayOps.readByte(reader) == ArrayOps.saveVersion) {
				ArrayOps options = this.options;
				options.soundOn = ArrayOps.readByte(reader) == 1;
				options.vibrationOn = ArrayOps.readByte(reader) == 1;
				options.ghostLevel = ArrayOps.readByte(reader);
				options.ghostOn = ArrayOps.readByte(reader) == 1;
				options.difficulty = ArrayOps.readByte(reader);
				options.startLevel = ArrayOps.readByte(reader);
				options.handicap = ArrayOps.readByte(reader);
				for (int k = 0; k < 9; k++) {
					options.highScores[k] = ArrayOps.readWord(reader);
				}
				for (int k = 0; k < 15; k++) {
					options.stats[k] = ArrayOps.readByte(reader);
				}
				for (int k = 0; k < 4; k++) {
					options.unlockedModes[k] = ArrayOps.readByte(reader) == 1;
				}
				Settings saved = this.settings;
				byte savedLanguage = ArrayOps.readByte(reader);
				// Only language codes 3 and 12 are kept; any other value falls back to 3.
				switch (savedLanguage) {
				case 3:
				case 12:
					saved.language = savedLanguage;
					break;
				default:
					saved.language = 3;
					break;
				}
			}
			ArrayOps.close(reader);

			// Chọn ngôn ngữ
			Settings settingsHolder = this.settings;
			GameScene current = ArrayOps.game.scene;
			// A languageMode of 0 means not chosen yet; the source is always the literal "detect",
			// so it becomes 1.
			if (current.languageMode == 0) {
				String source = new String("detect");
				byte sourceMode;
				if (source.equals("detect")) {
					sourceMode = 1;
				} else if (source.equals("menu")) {
					sourceMode = 2;
				} else {
					sourceMode = ArrayOps.languageCode(source);
				}
				current.languageMode = sourceMode;
			}
			byte lang = current.languageMode;
			// Mode 2 is handled the same as mode 1, so both go through detection.
			if (lang == 2) {
				lang = 1;
			}
			if (lang == 1) {
				// Detection runs once, while language is still 0. It takes the first two
				// characters of microedition.locale, e.g. "ja-JP" gives "ja". A null property
				// gives 1.
				if (current.language == 0) {
					String property = System.getProperty("microedition.locale");
					String code;
					if (property == null) {
						code = "fail";
					} else {
						code = property.substring(0, 2);
					}
					String localeCode = new String(code);
					byte detected;
					if (localeCode.equals("fail")) {
						detected = 1;
					} else {
						detected = ArrayOps.languageCode(localeCode);
					}
					current.language = detected;
				}
				lang = current.language;
			}
			// Applies the same 3/12 rule to the resolved language before storing it in settings.
			switch (lang) {
			case 3:
			case 12:
				settingsHolder.language = lang;
				break;
			default:
				settingsHolder.language = 3;
				break;
			}

			int delay;
			// A download status of 101 schedules with delay 21; anything else uses 81.
			if (ArrayOps.downloadStatus(this) == 101) {
				delay = 21;
			} else {
				delay = 81;
			}
			ArrayOps.schedule(delay, this);
			this.state = 2;
		}
		// Installed once, when resource 35 is loaded. Item 0 is the layer and item 2 the handler.
		if (this.hostLayer == null && ArrayOps.isLoaded((byte) 35, this)) {
			Context library = ArrayOps.loadResources((byte) 35, false, this);
			this.hostLayer = (ContainerWidget) ArrayOps.fetch(0, library);
			ArrayOps.attach(this, this.hostLayer);
			// Đưa layer lên đầu danh sách con của parent
			Drawable host = this.hostLayer;
			ContainerWidget parent = host.parent;
			// When the parent has more than one child, the layer is unlinked and moved to the
			// front of the child list.
			if (parent.lastChild != parent.firstChild) {
				ArrayOps.unlink(host, parent);
				host.sibling = parent.firstChild;
				parent.firstChild = host;
			}
			ArrayOps.draw(host);
			this.handler = (Handler) ArrayOps.fetch(2, library);
		}
		// A reset requested elsewhere is carried out at the end of the next step, then cleared.
		if (this.resetPending) {
			ArrayOps.resetRecord(this);
			this.resetPending = false;
		}
	}

}
