import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.PhoneSystem;
import com.nttdocomo.util.JarInflater;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;

// The engine. Static state and helpers of the whole program (pages, widgets,
// messages, drawing, timeline, sound, records, and the Tetris rules), and
// objects of its own picked by the constructor's byte: the options (1), a
// game's world (2), a player's state (3) and a player's result (4).
public final class ArrayOps {

	// ---- the running program
	public static Container game;
	public static Tetris product;
	public static CanvasShape rootShape;
	public static GameCanvas canvas;
	public static boolean canvasReady;
	public static final Object lock = new Object();
	public static boolean busy;
	public static Image offscreen;
	public static boolean pendingRemoval;
	public static boolean needsRefresh;
	public static boolean vibrating;
	public static final byte saveVersion = 3;
	public static int[] scratch = new int[8];
	public static Random random = new Random();

	// ---- downloads (DataDownloader)
	public static byte[] downloadBuffer;
	public static int downloadLength;
	public static int downloadedCount;
	public static boolean downloading;
	public static boolean skipHeader;
	public static Thread thread;
	public static int urlKey;

	// ---- options (1)
	public byte gameType;
	public ArrayOps[] players;
	public boolean[] newRecords;
	public boolean[] keys;
	public byte difficulty;
	public byte startLevel;
	public byte handicap;
	public int[] highScores;
	public byte[] stats;
	public boolean[] unlockedModes;
	public boolean soundOn;
	public boolean vibrationOn;
	public byte ghostLevel;
	public boolean ghostOn;

	// ---- world (2): kind is the game type, mode 1 counts the clock down
	public int kind;
	public int mode;
	public Cursor[] cursors;
	public boolean showGhost;
	public int timeLimit;

	// ---- player state (3)
	public int state;          // 1 waits for a piece, 2 falls, 3 lies on the stack, 4 clears rows, 5 ended
	public Movement piece;
	public Movement heldPiece;
	public boolean canHold;
	public int clock;
	public IntBuffer eventQueue;
	public int waitTime;       // ms before the next piece comes in
	public Board board;
	public int outcome;        // 1 goal reached, 2 time up, 3 won; 0 topped out
	public int rowsToGo;
	public int shownScore;
	public int rowsCleared;    // rows of the last clear
	public int specialId;      // text 80 + id of the last clear
	public int level;
	public boolean hardDropped; // the last piece was hard dropped
	public ArrayOps result;
	public int action;         // 0 left, 1 right, 2 and 3 the two turns
	public boolean softDrop;
	public int fallTime;
	public int lockTime;
	public int score;
	public int lines;
	public int sent;
	public int garbage;        // rows waiting to come in from the other side
	public byte[] bag;
	public int bagIndex;
	public IntBuffer gravity;
	public boolean backToBack;
	public int rise;           // solid rows that came in past the time limit

	// ---- player result (4)
	public int startX;
	public int timer;
	public int tag;

	public ArrayOps(byte role) {
		switch (role) {
		case 1:
			players = new ArrayOps[2];
			newRecords = new boolean[9];
			keys = new boolean[4];
			highScores = new int[9];
			stats = new byte[15];
			unlockedModes = new boolean[4];
			soundOn = true;
			vibrationOn = true;
			ghostOn = true;
			startLevel = 1;
			break;
		case 2:
			ArrayOps options = game.scene.options;
			kind = options.gameType;
			// Game type 1 counts its clock down.
			mode = kind == 1 ? 1 : 0;
			timeLimit = 120000;
			showGhost = options.ghostOn;
			cursors = new Cursor[kind == 3 ? 2 : 1];
			ArrayOps first = new ArrayOps((byte) 3);
			// A sprint starts at level 1 whatever the options say.
			first.level = kind == 2 ? 1 : options.startLevel;
			cursors[0] = new Cursor(first, (byte) kind, 0);
			cursors[0].countdown = options.ghostLevel;
			if (kind == 3) {
				ArrayOps second = new ArrayOps((byte) 3);
				second.level = first.level;
				cursors[1] = new Cursor(second, (byte) kind, options.difficulty, second.board, 1);
				cursors[0].opponent = second;
				cursors[1].opponent = first;
				// In versus, the player starts with handicap rows waiting to come in.
				first.garbage = options.handicap;
			}
			count(first, this);
			options.players[0] = first;
			options.players[1] = kind == 3 ? cursors[1].owner : null;
			// The marks of broken records belong to the last game only.
			for (int i = 0; i < 9; i++) {
				options.newRecords[i] = false;
			}
			break;
		case 3:
			state = 1;
			canHold = true;
			board = new Board();
			eventQueue = new IntBuffer();
			// 16 events fit before the queue first grows.
			eventQueue.items = new int[32];
			bag = new byte[14];
			// bagIndex 14 makes the first peek fill the bag.
			bagIndex = 14;
			result = new ArrayOps((byte) 4);
			waitTime = 0;
			gravity = (IntBuffer) fetch(2, loadResources((byte) 28, true, game.scene));
			break;
		default:
			break;
		}
	}

	// ---------------------------------------------------------------- start-up

	public static void setup(GameScene scene) {
		scene.keysDown = new int[28];
		scene.keyMap = new short[28];
		scene.width = 240;
		scene.height = 267;
		scene.timeline = new Scroller(1);
		// Mode 0 sets the sizes only and does not become the game's scene.
		if (scene.mode == 0) {
			return;
		}
		game.scene = scene;
		game.vibrator = new SoundPlayer(2);
		new SoundPlayer(3);
		scene.topStage = new Stage((byte) 0, 2);
		tick(scene);
	}

	public static void setOwner(GameScene scene) {
		game.scene = scene;
		scene.pages[0] = scene.pageSource;
		scene.soundBank = new SoundBank();
	}

	public static void setReady(boolean ready, GameScene scene) {
		scene.loaded = ready;
	}

	public static Device getDevice() {
		if (Device.current == null) {
			Device.current = new Device();
		}
		return Device.current;
	}

	// The scene opens the first screen: 21 when the data is all here, 81 to fetch it first.
	public static void schedule(int command, GameScene scene) {
		commandDefault(command, scene.topStage);
	}

	public static void post(int command) {
		schedule(command, game.scene);
	}

	// ---------------------------------------------------------------- events and keys

	public static void sendEvent(int key, int type, Tetris app) {
		synchronized (app.eventQueue) {
			if (app.queueSize < app.eventQueue.length) {
				// The type goes in the high 32 bits and the key in the low ones. The mask keeps a
				// negative key from filling the high half: key -1 with type 2 gives
				// 0x00000002FFFFFFFF. When the queue is full, the event is dropped.
				app.eventQueue[app.queueSize++] = ((long) type << 32) | (key & 0xFFFFFFFFL);
			}
		}
	}

	public static void enterBackground(Tetris app) {
		app.suspended = true;
		sendEvent(-1, 2, app);
	}

	// The program's keys: 1 up, 2 down, 3 left, 4 right, 5 select, 7..16 the
	// digits 0..9, 17 '*', 18 '#', 20 the left and 19 the right soft key; 0 for others.
	public static int keyFromCode(int code) {
		if (code >= Display.KEY_0 && code <= Display.KEY_9) {
			// 7 + code gives 7..16 as long as KEY_0..KEY_9 are the codes 0..9.
			return 7 + code;
		}
		switch (code) {
		case Display.KEY_ASTERISK: return 17;
		case Display.KEY_POUND: return 18;
		case Display.KEY_LEFT: return 3;
		case Display.KEY_UP: return 1;
		case Display.KEY_RIGHT: return 4;
		case Display.KEY_DOWN: return 2;
		case Display.KEY_SELECT: return 5;
		case Display.KEY_SOFT1: return 20;
		case Display.KEY_SOFT2: return 19;
		default: return 0;
		}
	}

	// Press: -121 then, for the keys that repeat, -120; release: -122.
	public static void applyKey(int key, boolean released, GameScene scene) {
		if (scene.loading) {
			return;
		}
		Drawable target = scene.focus != null ? scene.focus : scene.topStage;
		if (released) {
			scene.keysDown[key] = 0;
			// Only the held key stops being held; letting go of an earlier key keeps the later one
			// repeating.
			if (scene.heldKey == key) {
				scene.heldKey = 0;
			}
			send(target, -122, key, target);
			return;
		}
		scene.keysDown[key] = 1;
		scene.heldKey = key;
		scene.repeatTime = Integer.MAX_VALUE;
		send(target, -121, key, target);
		int repeat = frameFor(key, scene);
		// Repeats go to the focus only, never to the top stage.
		if (repeat != 0 && scene.focus != null) {
			send(scene.focus, -120, repeat, scene.focus);
		}
	}

	// The key that a held key repeats: the four directions only.
	public static int frameFor(int key, GameScene scene) {
		return key >= 1 && key <= 4 ? key : 0;
	}

	public static int remap(int key) {
		short[] map = game.scene.keyMap;
		// 0 in the map means no mapping, and keys outside the map pass through unchanged.
		return key >= 0 && key < map.length && map[key] != 0 ? map[key] : key;
	}

	public static void mapKey(int key, int target, GameScene scene) {
		scene.keyMap[key] = (short) target;
	}

	public static void fill(int[] values, int value, int count) {
		for (int i = 0; i < count; i++) {
			values[i] = value;
		}
	}

	// Pause (true) and resume (false) of the whole scene.
	public static void setActive(boolean paused, GameScene scene) {
		scene.paused = paused;
		if (paused) {
			// Channel 0 stops; resuming repaints everything on the next step of the timeline.
			stop(game.soundPool.players[0]);
		} else {
			needsRefresh = true;
		}
	}

	public static void setBusy(boolean loading, GameScene scene) {
		scene.loading = loading;
	}

	// The phone left the program (or came back): the open stages hear of it.
	public static void detach(Drawable drawable) {
		if (drawable instanceof GameScene) {
			Stage head = ((GameScene) drawable).topStage;
			// Only a stage in states 1..7 hears of it.
			if (head != null && head.subState >= 1 && head.subState < 8) {
				head.detach();
			}
			return;
		}
		draw(drawable);
	}

	// ---------------------------------------------------------------- pages

	// The file that holds page slot; 0, a name the base library does not
	// need, is the data that the program downloads.
	public static String resourceName(int slot) {
		return slot == 0 ? "data.pak" : "page" + slot;
	}

	// Queues page slot to be read by Tetris.run, holding count references.
	public static void queuePage(int slot, int count, GameScene scene) {
		// Only the first call queues the page to be read. Every call adds to its uses, which
		// cleanupDefault counts down.
		if (scene.pages[slot] == null) {
			scene.pages[slot] = page(slot);
			game.pagesToRead.addElement(scene.pages[slot]);
		}
		scene.pageUses[slot] += count;
	}

	// Page slot, not read yet.
	private static Context page(int slot) {
		Context context = new Context(text(resourceName(slot)));
		context.index = slot;
		return context;
	}

	public static boolean isLoaded(byte slot, GameScene scene) {
		Context context = scene.pages[slot];
		return context != null && context.phase == 6;
	}

	public static boolean isLoaded(byte slot) {
		return isLoaded(slot, game.scene);
	}

	public static void load(byte slot, GameScene scene) {
		loadResources(slot, true, scene);
	}

	// Page slot, read now if it is not yet; keep leaves it in the scene's pages.
	public static Context loadResources(byte slot, boolean keep, GameScene scene) {
		Context context = scene.pages[slot];
		if (context == null) {
			context = page(slot);
			if (keep) {
				scene.pages[slot] = context;
			}
		}
		if (context.phase != 6) {
			runContext(context);
		}
		return context;
	}

	public static void initContext(Context context) {
		context.listeners = new Vector();
		context.phase = 0;
		context.index = -1;
	}

	// Reads the page: one object a line, "index type values...", lines that
	// start with a blank go on the object above, '#' starts a comment.
	public static void runContext(Context context) {
		if (context.phase == 6) {
			return;
		}
		Vector objects = new Vector();
		String source = readText(context.name);
		int at = 0;
		Vector tokens = null;
		while (at < source.length()) {
			int end = source.indexOf('\n', at);
			if (end < 0) {
				end = source.length();
			}
			String line = source.substring(at, end);
			at = end + 1;
			// A line that starts with a blank or a tab carries on the object above; such a line
			// before any object is dropped.
			boolean more = line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t');
			Vector words = splitWords(line);
			if (words.isEmpty()) {
				continue;
			}
			if (more && tokens != null) {
				for (int i = 0; i < words.size(); i++) {
					tokens.addElement(words.elementAt(i));
				}
				continue;
			}
			// The first word must be a number, or parseInt throws.
			int index = Integer.parseInt((String) words.elementAt(0));
			tokens = new Vector();
			for (int i = 1; i < words.size(); i++) {
				tokens.addElement(words.elementAt(i));
			}
			// Objects may come in any order and leave gaps, which stay null.
			while (objects.size() <= index) {
				objects.addElement(null);
			}
			objects.setElementAt(tokens, index);
		}
		context.lines = new Object[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			Vector words = (Vector) objects.elementAt(i);
			if (words != null) {
				String[] list = new String[words.size()];
				words.copyInto(list);
				context.lines[i] = list;
			}
		}
		// objects is filled lazily by fetch, one slot per line.
		context.objects = new Object[objects.size()];
		// Only pages made by slot (index not -1) get the base library as their parent.
		if (context.index != -1 && game.scene != null) {
			context.parent = game.scene.pageSource;
		}
		context.phase = 6;
	}

	// The words of a line; a text in quotes is one word that keeps its
	// opening quote only.
	private static Vector splitWords(String line) {
		Vector words = new Vector();
		StringBuffer word = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (!quoted && (c == '#' || c == ' ' || c == '\t' || c == '\r')) {
				if (word != null) {
					words.addElement(word.toString());
					word = null;
				}
				if (c == '#') {
					return words;
				}
				continue;
			}
			if (word == null) {
				word = new StringBuffer();
			}
			// The opening quote stays as the mark of a text and the closing one goes. Inside
			// quotes, blanks and '#' are kept: `a "b c" #x` gives the words a and `"b c`. An
			// unclosed quote runs to the end of the line.
			if (c == '"') {
				if (!quoted) {
					word.append(c);
				}
				quoted = !quoted;
				continue;
			}
			word.append(c);
		}
		if (word != null) {
			words.addElement(word.toString());
		}
		return words;
	}

	// The whole of a resource of the class path, or of the data that was
	// downloaded, as text; a name with no extension is a ".txt".
	public static String readText(BigNum name) {
		String file = toString(name);
		byte[] data = readResource(file.indexOf('.') < 0 ? file + ".txt" : file);
		try {
			// The bytes are read as UTF-8, and a missing resource reads as "". The fallback uses
			// the platform's default encoding.
			return data == null ? "" : new String(data, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(data);
		}
	}

	public static byte[] readResource(String name) {
		try {
			// The class path comes first, then the downloaded data.
			InputStream in = ArrayOps.class.getResourceAsStream("/" + name);
			if (in == null) {
				ResourceLoader packed = new ResourceLoader(text(name), 0);
				in = packed.stream;
				if (in == null) {
					return null;
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			// Reading goes on until read returns 0 or -1.
			for (int n; (n = in.read(chunk)) > 0; ) {
				out.write(chunk, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (java.io.IOException e) {
			return null;
		}
	}

	// Object index of the page, made from its line the first time.
	public static Object fetch(int index, Context context) {
		if (context == null) {
			return null;
		}
		if (context.phase != 6) {
			runContext(context);
		}
		// Indexes outside the page give null.
		if (index < 0 || index >= context.objects.length) {
			return null;
		}
		if (context.objects[index] == null && context.lines[index] != null) {
			// The reading position is saved and put back, since making one object may fetch
			// another of the same page through readRef.
			int line = context.line;
			int offset = context.offset;
			context.line = index;
			// Offset 1 passes over the type word.
			context.offset = 1;
			context.objects[index] = make(((String[]) context.lines[index])[0], context);
			context.line = line;
			context.offset = offset;
		}
		return context.objects[index];
	}

	private static Object make(String type, Context context) {
		if (type.equals("text")) {
			return text(word(context).substring(1));
		}
		if (type.equals("int")) {
			return new Integer(readInt(context));
		}
		if (type.equals("ints")) {
			// There is one value for each word after the type.
			IntBuffer buffer = new IntBuffer();
			String[] words = (String[]) context.lines[context.line];
			buffer.count = words.length - 1;
			buffer.items = new int[buffer.count];
			for (int i = 0; i < buffer.count; i++) {
				buffer.items[i] = readInt(context);
			}
			return buffer;
		}
		if (type.equals("font")) {
			Segment font = new Segment(0);
			font.color = new short[] {readShort(context), readShort(context), readShort(context)};
			font.spacing = readByte(context);
			return font;
		}
		if (type.equals("tile")) {
			ImageData tile = new ImageData(1);
			// The three numbers are packed as 0xRRGGBB in the order read: 255, 128, 0 give
			// 0xFF8000.
			tile.flags = (readInt(context) << 16) | (readInt(context) << 8) | readInt(context);
			return tile;
		}
		if (type.equals("sound")) {
			SoundPlayer sound = new SoundPlayer(0);
			// The word keeps its quote, hence substring(1).
			sound.data = readResource(word(context).substring(1));
			sound.looping = readBool(context);
			sound.volume = readShort(context);
			if (sound.data != null) {
				sound.sound = MediaManager.getSound(sound.data);
				sound.sound.use();
			}
			return sound;
		}
		if (type.equals("group")) {
			ContainerWidget group = new ContainerWidget(readByte(context));
			group.load(context);
			return group;
		}
		if (type.equals("label")) {
			TileLayer label = new TileLayer(0);
			label.load(context);
			return label;
		}
		if (type.equals("box")) {
			TileLayer box = new TileLayer(1);
			box.loadPosition(context);
			return box;
		}
		if (type.equals("clip")) {
			Scroller clip = new Scroller(0);
			clip.scale = readInt(context);
			int count = readInt(context);
			// Each child takes a start and a length, two shorts at i*2 and i*2+1.
			clip.ranges = new short[count * 2];
			for (int i = 0; i < count; i++) {
				clip.children.addElement(readRef((short) 0, false, false, context));
				clip.ranges[i * 2] = readShort(context);
				clip.ranges[i * 2 + 1] = readShort(context);
			}
			return clip;
		}
		if (type.equals("curve")) {
			CurveAnimator curve = new CurveAnimator(0);
			curve.listener = (Effect) readRef((short) 0, false, false, context);
			curve.listenerId = readInt(context);
			curve.mode = readByte(context);
			int count = readInt(context);
			int keys = readInt(context);
			// Layout of p: [1] values per key, [2] keys, [4] and [5] two settings, where a
			// non-zero [5] makes it loop. From 7 come the key times, then keys × count values; two
			// keys of four values take 7 + 2 + 8 = 17 shorts.
			short[] p = new short[7 + keys + keys * count];
			p[1] = (short) count;
			p[2] = (short) keys;
			p[4] = readShort(context);
			p[5] = readShort(context);
			for (int i = 7; i < p.length; i++) {
				p[i] = readShort(context);
			}
			curve.params = p;
			return curve;
		}
		if (type.equals("handler")) {
			return new Handler();
		}
		// An unknown type stops reading, with the page, the object and the type in the message.
		throw new RuntimeException("page " + toString(context.name) + ": object " + context.line + " of unknown type " + type);
	}

	// The next value of the object's line: what follows "name=" in a word,
	// a text keeping its opening quote; words that end in ':' only label.
	private static String word(Context context) {
		String[] words = (String[]) context.lines[context.line];
		String w = words[context.offset++];
		// Words that end in ':' are labels only and are passed over.
		while (w.endsWith(":")) {
			w = words[context.offset++];
		}
		int eq = w.indexOf('=');
		// "x=5" gives "5"; a word that starts with '=' or a quote is kept whole.
		return eq > 0 && w.charAt(0) != '"' ? w.substring(eq + 1) : w;
	}

	// A number; "-" for a value that is not used.
	private static int readInt(Context context) {
		String w = word(context);
		return w.equals("-") ? 0 : Integer.parseInt(w);
	}

	public static short readShort(Context context) {
		return (short) readInt(context);
	}

	public static byte readByte(Context context) {
		return (byte) readInt(context);
	}

	public static boolean readBool(Context context) {
		return readInt(context) != 0;
	}

	// A reference: @n an object of this page, ^n one of the base library,
	// "..." a text, - none.
	public static Object readRef(short type, boolean required, boolean shared, Context context) {
		String w = word(context);
		if (w.equals("-")) {
			return null;
		}
		if (w.charAt(0) == '"') {
			return text(w.substring(1));
		}
		// Any mark other than '^' reads from this page.
		int index = Integer.parseInt(w.substring(1));
		return fetch(index, w.charAt(0) == '^' ? game.scene.pageSource : context);
	}

	// Position, size and visibility; a container adds its list settings:
	// direction, wrapping, digit key, command, entries, enabled, and the
	// child that takes the focus for it.
	public static void readHeader(Context context, Drawable drawable) {
		drawable.originX = readShort(context);
		drawable.originY = readShort(context);
		drawable.width = readShort(context);
		drawable.height = readShort(context);
		drawable.visible = readBool(context);
		if (drawable instanceof ContainerWidget) {
			ContainerWidget c = (ContainerWidget) drawable;
			c.vertical = readBool(context);
			c.wraps = readBool(context);
			c.keyGroup = readByte(context);
			c.command = readByte(context);
			c.maxItems = readShort(context);
			c.useDefaultChild = readBool(context);
			c.defaultChild = (Drawable) readRef((short) -58, false, false, context);
			if (c.maxItems > 0) {
				c.children = new Drawable[c.maxItems];
			}
		}
	}

	// ---------------------------------------------------------------- texts

	public static BigNum text(String s) {
		short[] chars = new short[s.length()];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (short) s.charAt(i);
		}
		BigNum t = new BigNum();
		Util.setChars(chars, 0, chars.length, t);
		return t;
	}

	public static String toString(BigNum t) {
		StringBuffer s = new StringBuffer();
		// Stops at the first 0 character.
		for (int i = 0; i < t.chars.length && t.chars[i] != 0; i++) {
			s.append((char) t.chars[i]);
		}
		return s.toString();
	}

	public static int length(short[] chars) {
		return Util.charCount(chars);
	}

	public static void copyText(BigNum source, BigNum target) {
		Util.setChars(source.chars, 0, Util.charCount(source.chars), target);
	}

	public static void append(BigNum more, BigNum target) {
		Util.addInto(more.chars, target);
	}

	public static void deleteAt(int index, BigNum t) {
		int n = Util.charCount(t.chars);
		// Drops character index, with 0 ≤ index < length: deleting 1 from "abc" leaves "ac".
		short[] chars = new short[n - 1];
		System.arraycopy(t.chars, 0, chars, 0, index);
		System.arraycopy(t.chars, index + 1, chars, index, n - index - 1);
		Util.setChars(chars, 0, chars.length, t);
	}

	// One line of plain characters: line breaks and tabs become spaces.
	public static void normalize(BigNum t) {
		for (int i = 0; t.chars[i] != 0; i++) {
			// Everything below 32 becomes a space; the loop needs a 0 character to stop.
			if (t.chars[i] < 32) {
				t.chars[i] = 32;
			}
		}
	}

	// A time in ms as m:ss.cc.
	public static BigNum format(int ms) {
		// 65432 ms gives 6543 cs, shown as 1:05.43; a time below 0 shows 0:00.00.
		int cs = (ms < 0 ? 0 : ms) / 10;
		int s = cs / 100 % 60;
		String text = (cs / 6000) + ":" + (s < 10 ? "0" : "") + s + "." + (cs % 100 < 10 ? "0" : "") + (cs % 100);
		return text(text);
	}

	// Appends text index of the base library to t.
	public static void loadText(int index, BigNum t) {
		append((BigNum) fetch(index, game.scene.pageSource), t);
	}

	public static byte languageCode(String code) {
		if (code.equals("en")) {
			return 3;
		}
		if (code.equals("ja")) {
			return 12;
		}
		return 0;
	}

	public static Font fontOf(Segment font) {
		return Font.getDefaultFont();
	}

	public static int textWidth(BigNum t, Segment font) {
		return fontOf(font).stringWidth(toString(t));
	}

	// Height of a line of the font, without its spacing.
	public static int fontHeight(Segment font) {
		return fontOf(font).getHeight();
	}

	// ---------------------------------------------------------------- widgets

	// Moves drawable to the end of container's children (out of the tree for
	// null); a list also takes a new entry among its choices.
	public static void attach(ContainerWidget container, Drawable drawable) {
		if (drawable == null) {
			return;
		}
		if (drawable.parent != null) {
			// The old place is marked for repainting before the drawable leaves, since draw cannot
			// place it once it is out of the tree.
			draw(drawable);
			unlink(drawable, drawable.parent);
			drawable.parent = null;
		}
		if (container == null) {
			// A drawable that leaves the tree while it has the focus takes the focus away.
			if (game.scene.focus == drawable) {
				clearPage(drawable, game.scene);
			}
			return;
		}
		drawable.parent = container;
		drawable.sibling = null;
		if (container.lastChild == null) {
			container.firstChild = drawable;
		} else {
			container.lastChild.sibling = drawable;
		}
		container.lastChild = drawable;
		// Lists (kinds 1 and 2) also take a container of kind 0 as one of their choices while
		// there is room; past that it is only a child.
		if ((container.kind == 1 || container.kind == 2) && container.children != null
				&& drawable instanceof ContainerWidget && ((ContainerWidget) drawable).kind == 0
				&& container.childCount < container.children.length) {
			container.children[container.childCount++] = drawable;
		}
		draw(drawable);
	}

	// Takes drawable out of container's chain of children.
	public static void unlink(Drawable drawable, ContainerWidget container) {
		Drawable before = null;
		for (Drawable d = container.firstChild; d != null; d = d.sibling) {
			if (d == drawable) {
				if (before == null) {
					container.firstChild = d.sibling;
				} else {
					before.sibling = d.sibling;
				}
				if (container.lastChild == d) {
					container.lastChild = before;
				}
				d.sibling = null;
				return;
			}
			before = d;
		}
	}

	// Puts replacement where drawable stands in its container.
	public static void replace(Drawable drawable, Drawable replacement) {
		ContainerWidget container = drawable.parent;
		if (container == null) {
			return;
		}
		Drawable before = null;
		// drawable must be a child of its container for this walk to reach it.
		for (Drawable d = container.firstChild; d != drawable; d = d.sibling) {
			before = d;
		}
		if (replacement.parent != null) {
			unlink(replacement, replacement.parent);
		}
		replacement.parent = container;
		replacement.sibling = drawable.sibling;
		if (before == null) {
			container.firstChild = replacement;
		} else {
			before.sibling = replacement;
		}
		if (container.lastChild == drawable) {
			container.lastChild = replacement;
		}
		drawable.parent = null;
		drawable.sibling = null;
		draw(replacement);
	}

	public static Drawable child(int index, ContainerWidget container) {
		Drawable d = container.firstChild;
		for (int i = 0; i < index && d != null; i++) {
			d = d.sibling;
		}
		return d;
	}

	public static int size(ContainerWidget container) {
		int n = 0;
		for (Drawable d = container.firstChild; d != null; d = d.sibling) {
			n++;
		}
		return n;
	}

	public static ContainerWidget item(int index, ContainerWidget list) {
		return (ContainerWidget) list.children[index];
	}

	public static void setPosition(short x, short y, Drawable d) {
		if (d.originX != x || d.originY != y) {
			draw(d);
			d.originX = x;
			d.originY = y;
			draw(d);
		}
	}

	public static void setSize(short width, short height, Drawable d) {
		setBounds(d.originX, d.originY, width, height, d);
	}

	public static void setBounds(short x, short y, short width, short height, Drawable d) {
		if (d.originX != x || d.originY != y || d.width != width || d.height != height) {
			draw(d);
			d.originX = x;
			d.originY = y;
			d.width = width;
			d.height = height;
			d.reset();
			draw(d);
		}
	}

	public static short[] point(short x, short y) {
		return new short[] {x, y};
	}

	public static void setVisible(boolean visible, Drawable d) {
		if (d == null || d.visible == visible) {
			return;
		}
		d.visible = visible;
		draw(d);
		d.onVisibilityChanged(visible);
		if (visible) {
			d.update();
		}
	}

	// An entry that is not enabled keeps the focus to itself and is passed over.
	public static void setEnabled(boolean enabled, ContainerWidget c) {
		c.useDefaultChild = enabled;
		c.setEnabled(enabled);
	}

	public static void clearPage(Drawable page, GameScene scene) {
		scene.focus = null;
	}

	// An entry chosen in its list is drawn on the highlight (see drawContent).
	public static void setHighlight(boolean on, ContainerWidget c) {
		if (c != null && c.focused != on) {
			c.focused = on;
			draw(c);
		}
	}

	public static void select(int index, ContainerWidget list) {
		if (list == null || list.children == null || index < 0 || index >= list.children.length
				|| list.children[index] == null) {
			return;
		}
		int old = list.selectedIndex;
		// The old highlight goes only when another entry is chosen.
		if (old >= 0 && old < list.children.length && old != index) {
			setHighlight(false, (ContainerWidget) list.children[old]);
		}
		list.previousIndex = old;
		list.selectedIndex = index;
		ContainerWidget entry = (ContainerWidget) list.children[index];
		setHighlight(true, entry);
		ContainerWidget view = entry.parent;
		if (view != null && view.clipEnabled) {
			short ox = view.offsetX;
			short oy = view.offsetY;
			if (entry.originX < ox) ox = entry.originX;
			// The entry is scrolled into its clipping view. A view 50 high at offset 0 with an
			// entry at y 60, 20 high, gets offset 30.
			if (entry.originX + entry.width > ox + view.width) ox = (short) (entry.originX + entry.width - view.width);
			if (entry.originY < oy) oy = entry.originY;
			if (entry.originY + entry.height > oy + view.height) oy = (short) (entry.originY + entry.height - view.height);
			view.offsetX = ox;
			view.offsetY = oy;
			draw(view);
		}
	}

	public static void selectChild(int index, boolean focus, ContainerWidget list) {
		select(index, list);
		if (focus) {
			setFocus(false, list);
		}
	}

	// Steps the choice of a list, wrapping where it wraps, over the entries
	// that are hidden or not enabled.
	public static void moveSelection(int direction, boolean focus, ContainerWidget list) {
		int n = list.childCount;
		int i = list.selectedIndex;
		// The walk takes at most n steps, so a list with nothing to choose stops instead of going
		// round for ever. useDefaultChild is what setEnabled sets.
		for (int tries = 0; tries < n; tries++) {
			i += direction;
			if (i < 0 || i >= n) {
				if (!list.wraps) {
					return;
				}
				i = i < 0 ? n - 1 : 0;
			}
			ContainerWidget entry = (ContainerWidget) list.children[i];
			if (entry != null && entry.visible && entry.useDefaultChild) {
				selectChild(i, focus, list);
				return;
			}
		}
	}

	// Gives the keys to what c shows (down the chosen entries); fire sends its command.
	public static void setFocus(boolean fire, ContainerWidget c) {
		if (c == null) {
			return;
		}
		GameScene scene = game.scene;
		Drawable target = c.focusTarget();
		Drawable old = scene.focus;
		if (old != target) {
			scene.focus = target;
			if (old != null) {
				// The old focus hears -127 before the new one hears -126. fire then sends -125
				// even when the focus did not change.
				send(old, -127, 0, old);
			}
			send(target, -126, 1, target);
		}
		if (fire) {
			send(target, -125, 0, target);
		}
	}

	// 1 gives the stage's screen the keys, 0 keeps them at the stage itself.
	public static void focus(int on, Stage stage) {
		if (on != 0 && stage.screen instanceof ContainerWidget) {
			setFocus(false, (ContainerWidget) stage.screen);
		} else {
			game.scene.focus = stage;
		}
	}

	public static void closeWidget(ContainerWidget c) {
		setVisible(false, c);
		attach(null, c);
	}

	public static boolean isKind(byte kind, byte flag) {
		return kind == flag;
	}

	// An entry's look follows its state: chosen or not, enabled or not.
	public static void applyState(ContainerWidget entry, boolean enabled, boolean style, byte anchor, Stage stage) {
		setFlags(entry, style, enabled, entry.focused);
	}

	public static void setFlags(ContainerWidget entry, boolean style, boolean enabled, boolean chosen) {
		setHighlight(chosen && enabled, entry);
	}

	// An entry of anchor 3 switches its stage's screen on and off.
	public static void toggle(Stage stage) {
		if (stage.screen != null) {
			setVisible(!stage.screen.visible, stage.screen);
		}
	}

	// Counts the choices a list holds.
	public static void measure(ContainerWidget list) {
		int n = 0;
		while (list.children != null && n < list.children.length && list.children[n] != null) {
			n++;
		}
		list.childCount = n;
	}

	// Lays the shown choices of a list one after another along its direction.
	public static void arrange(ContainerWidget list) {
		int at = -1;
		for (int i = 0; i < list.childCount; i++) {
			Drawable e = list.children[i];
			if (!e.visible) {
				continue;
			}
			if (at < 0) {
				at = list.vertical ? e.originY : e.originX;
			}
			if (list.vertical) {
				setPosition(e.originX, (short) at, e);
				at += e.height;
			} else {
				setPosition((short) at, e.originY, e);
				at += e.width;
			}
		}
		draw(list);
	}

	// Moves everything a container holds.
	public static void shift(ContainerWidget c, short dx, short dy) {
		if (dx == 0 && dy == 0) {
			return;
		}
		for (Drawable d = c.firstChild; d != null; d = d.sibling) {
			setPosition((short) (d.originX + dx), (short) (d.originY + dy), d);
		}
	}

	// How far left of the container its leftmost child starts.
	public static int spacing(ContainerWidget c) {
		int left = 0;
		for (Drawable d = c.firstChild; d != null; d = d.sibling) {
			if (d.originX < left) {
				left = d.originX;
			}
		}
		// The result is 0 when no child starts left of 0.
		return -left;
	}

	public static short[] boundsOf(Drawable d) {
		return Util.makeRect(d.originX, d.originY, d.width, d.height);
	}

	public static short[] toShortArray(short[] rect) {
		return rect;
	}

	// The first four animated values, on top of the captured ones when relative.
	public static short[] toShortArray(CurveAnimator a) {
		short[] r = new short[4];
		for (int i = 0; i < 4; i++) {
			// In relative mode (non-zero), values 4..7 are added.
			r[i] = (short) (a.mode != 0 ? a.values[i] + a.values[4 + i] : a.values[i]);
		}
		return r;
	}

	public static int firstValue(CurveAnimator a) {
		return a.mode != 0 ? a.values[0] + a.values[4] : a.values[0];
	}

	public static void writeRect(short x, short y, short width, short height, CurveAnimator a) {
		a.values[4] = x;
		a.values[5] = y;
		a.values[6] = width;
		a.values[7] = height;
	}

	// The layer's window moved by dx, dy: its content stays where it was.
	public static void snap(short dx, short dy, Layer layer) {
		layer.offsetX = dx;
		layer.offsetY = dy;
		draw(layer);
	}

	// ---------------------------------------------------------------- messages

	// A message goes up from target through its containers; at each,
	// interceptMessage and then handleMessage may take it.
	public static boolean send(Drawable sender, int message, int data, Drawable target) {
		for (Drawable d = target; d != null; d = d.parent) {
			if (d.interceptMessage(sender, message, data) || d.handleMessage(sender, message, data)) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- drawing

	// Marks the screen area of d to be painted again.
	public static void draw(Drawable d) {
		if (d == null || rootShape == null || game == null) {
			return;
		}
		int x = d.originX;
		int y = d.originY;
		Drawable top = d;
		for (ContainerWidget c = d.parent; c != null; c = c.parent) {
			// Positions add up through the containers, less each one's scroll offset.
			x += c.originX - c.offsetX;
			y += c.originY - c.offsetY;
			top = c;
		}
		// Only what hangs under the scene is marked; a tree not attached to it is ignored.
		if (top != game.scene) {
			return;
		}
		if (d == game.scene) {
			x = 0;
			y = 0;
		}
		addRegion((short) x, (short) y, d.width, d.height, rootShape);
	}

	public static void repaint(Drawable d, GameScene scene) {
		draw(d);
	}

	public static void invalidate(ContainerWidget c) {
		draw(c);
	}

	// Adds a region to repaint; past three, it joins the one it grows least.
	public static void addRegion(short x, short y, short width, short height, Shape shape) {
		int x2 = x + width;
		int y2 = y + height;
		if (x < 0) x = 0;
		if (y < 0) y = 0;
		if (x2 > shape.dims[0]) x2 = shape.dims[0];
		if (y2 > shape.dims[1]) y2 = shape.dims[1];
		// The region is clipped to the screen; nothing is added when nothing is left.
		if (x2 <= x || y2 <= y) {
			return;
		}
		width = (short) (x2 - x);
		height = (short) (y2 - y);
		int n = shape.regionCount;
		if (n < shape.regionX.length) {
			shape.regionX[n] = x;
			shape.regionY[n] = y;
			shape.regionWidth[n] = width;
			shape.regionHeight[n] = height;
			shape.regionArea[n] = width * height;
			shape.regionCount++;
			return;
		}
		int best = 0;
		int bestGrowth = Integer.MAX_VALUE;
		// Growth is the area the joined box adds. 0,0,10,10 (area 100) joined with 10,0,10,10
		// makes 20 × 10, a growth of 100.
		for (int i = 0; i < n; i++) {
			int l = Math.min(x, shape.regionX[i]);
			int t = Math.min(y, shape.regionY[i]);
			int r = Math.max(x2, shape.regionX[i] + shape.regionWidth[i]);
			int b = Math.max(y2, shape.regionY[i] + shape.regionHeight[i]);
			int growth = (r - l) * (b - t) - shape.regionArea[i];
			if (growth < bestGrowth) {
				bestGrowth = growth;
				best = i;
			}
		}
		int l = Math.min(x, shape.regionX[best]);
		int t = Math.min(y, shape.regionY[best]);
		int r = Math.max(x2, shape.regionX[best] + shape.regionWidth[best]);
		int b = Math.max(y2, shape.regionY[best] + shape.regionHeight[best]);
		shape.regionX[best] = (short) l;
		shape.regionY[best] = (short) t;
		shape.regionWidth[best] = (short) (r - l);
		shape.regionHeight[best] = (short) (b - t);
		shape.regionArea[best] = (r - l) * (b - t);
	}

	// The painting area of the screen.
	public static void setViewport(short x, short y, short width, short height, CanvasShape shape) {
		shape.clipX = x;
		shape.clipY = y;
		shape.clipWidth = width;
		shape.clipHeight = height;
		shape.translateX = 0;
		shape.translateY = 0;
	}

	// Sets the clip, given where the drawing is moved to.
	public static void setClip(short x, short y, short width, short height, Shape shape) {
		shape.clipX = (short) (x + shape.translateX);
		shape.clipY = (short) (y + shape.translateY);
		shape.clipWidth = width;
		shape.clipHeight = height;
		Graphics g = ((CanvasShape) shape).graphics;
		if (g != null) {
			g.setClip(shape.clipX, shape.clipY, width, height);
		}
	}

	// Draws a container's shown children in order; the scene first clears
	// its area, an entry chosen in its list lies on a highlight tile (object
	// 5 + its anchor of the base library, or 5).
	public static void drawContent(Shape shape, ContainerWidget c) {
		if (c == game.scene) {
			Graphics g = ((CanvasShape) shape).graphics;
			g.setColor(0);
			g.fillRect(shape.clipX, shape.clipY, shape.clipWidth, shape.clipHeight);
		} else if (c.kind == 0 && c.focused) {
			Object tile = fetch(5 + c.anchor, game.scene.pageSource);
			drawTile(0, shape, c.offsetX, c.offsetY, c.width, c.height, false, false,
					(ImageData) (tile instanceof ImageData ? tile : fetch(5, game.scene.pageSource)));
		}
		for (Drawable d = c.firstChild; d != null; d = d.sibling) {
			if (d.visible) {
				d.draw(shape);
			}
		}
	}

	// A tile: its image, or for a plain tile its colour.
	public static void drawTile(int frame, Shape shape, short x, short y, short width, short height,
			boolean flipX, boolean flipY, ImageData tile) {
		if (tile == null) {
			return;
		}
		Graphics g = ((CanvasShape) shape).graphics;
		int sx = x + shape.translateX;
		int sy = y + shape.translateY;
		if (tile.image != null) {
			g.drawImage(tile.image, sx, sy, 0, 0, width, height);
			return;
		}
		g.setColor(tile.flags & 0xFFFFFF);
		g.fillRect(sx, sy, width, height);
		g.setColor(shade(tile.flags, 3));
		// A plain tile's border is three quarters of its colour: 0x808080 gets 0x606060.
		g.drawRect(sx, sy, width - 1, height - 1);
	}

	private static int shade(int rgb, int part) {
		int r = (rgb >> 16 & 255) * part / 4;
		int gr = (rgb >> 8 & 255) * part / 4;
		int b = (rgb & 255) * part / 4;
		return (r << 16) | (gr << 8) | b;
	}

	public static void drawImage(ImageData image, short x, short y, short sx, short sy, short width, short height, Shape shape) {
		drawTile(0, shape, x, y, width, height, false, false, image);
	}

	public static void drawImageRegion(ImageData image, short sw, short sh, short sx, short sy, short a, short b,
			short w2, short h2, short x, short y, short width, short height, Shape shape) {
		drawTile(0, shape, x, y, width, height, false, false, image);
	}

	// An animation: the frame of its chain that time points at.
	public static void drawAnimated(int time, Shape shape, short x, short y, short width, short height,
			boolean flipX, boolean flipY, ImageData first) {
		int count = 0;
		for (ImageData f = first; f != null; f = f.next) {
			count++;
		}
		ImageData frame = first;
		// A new frame comes every 100 ms, round the chain: at 350 ms with three frames it shows
		// the first.
		for (int i = (time / 100) % count; i > 0; i--) {
			frame = frame.next;
		}
		drawTile(0, shape, x, y, width, height, flipX, flipY, frame);
	}

	// A box filled with the colour that the three values hold.
	public static void drawFrame(Shape shape, short x, short y, short width, short height, TileLayer box) {
		Graphics g = ((CanvasShape) shape).graphics;
		g.setColor((box.originX2 << 16) | (box.width2 << 8) | box.height2);
		g.fillRect(x + shape.translateX, y + shape.translateY, width, height);
	}

	// count characters of t from first, the top of the line at x, y.
	public static void drawText(Shape shape, BigNum t, short x, short y, int first, int count, Segment font) {
		Graphics g = ((CanvasShape) shape).graphics;
		Font f = fontOf(font);
		StringBuffer s = new StringBuffer();
		for (int i = first; i < first + count; i++) {
			s.append((char) t.chars[i]);
		}
		g.setFont(f);
		g.setColor((font.color[0] << 16) | (font.color[1] << 8) | font.color[2]);
		// The platform draws at the baseline, so the ascent is added to the top.
		g.drawString(s.toString(), x + shape.translateX, y + shape.translateY + f.getAscent());
	}

	// Where a line of lineWidth starts in width: 0 left, 1 centre, 2 right.
	public static short computeOffset(byte mode, short width, short lineWidth) {
		switch (mode) {
		case 1:
			// With width 100 and a line of 60, it starts at 20 centred and 40 on the right.
			return (short) ((width - lineWidth) / 2);
		case 2:
			return (short) (width - lineWidth);
		default:
			return 0;
		}
	}

	// Lays a label's text out: one line, or lines broken at spaces to fit its
	// width when it wraps; lineWidths hold their widths, lineStarts where they start.
	public static void layOut(TileLayer label) {
		if (label.text == null || label.font == null) {
			draw(label);
			return;
		}
		Font f = fontOf(label.font);
		String s = toString(label.text);
		Vector starts = new Vector();
		starts.addElement(new Integer(0));
		// visible2 turns the wrapping on.
		if (label.visible2) {
			int lineStart = 0;
			int lastSpace = -1;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '\n') {
					lineStart = i + 1;
					lastSpace = -1;
					starts.addElement(new Integer(lineStart));
					continue;
				}
				if (c == ' ') {
					lastSpace = i;
				}
				// A line breaks at its last space once it grows wider than the label. A word wider
				// than the label stays whole on its line, and a newline always breaks.
				if (f.stringWidth(s.substring(lineStart, i + 1)) > label.width && lastSpace > lineStart) {
					lineStart = lastSpace + 1;
					lastSpace = -1;
					starts.addElement(new Integer(lineStart));
				}
			}
		}
		int lines = starts.size();
		// There is one start more than lines: the last is the end of the text, so line i runs to
		// lineStarts[i + 1].
		label.lineStarts = new short[lines + 1];
		label.lineWidths = new short[lines];
		for (int i = 0; i < lines; i++) {
			label.lineStarts[i] = (short) ((Integer) starts.elementAt(i)).intValue();
		}
		label.lineStarts[lines] = (short) s.length();
		for (int i = 0; i < lines; i++) {
			int end = label.lineStarts[i + 1];
			// Trailing spaces and newlines are not measured.
			while (end > label.lineStarts[i] && end <= s.length() && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\n')) {
				end--;
			}
			label.lineWidths[i] = (short) f.stringWidth(s.substring(label.lineStarts[i], end));
		}
		label.height2 = (short) lines;
		label.width2 = 0;
		label.originX2 = label.width;
		draw(label);
	}

	public static void setText(BigNum t, TileLayer label) {
		label.text = t;
		layOut(label);
	}

	public static void setFont(Segment font, TileLayer label) {
		label.font = font;
		layOut(label);
	}

	public static void setTime(int time, TileLayer anim) {
		anim.timer = time;
		draw(anim);
	}

	// ---------------------------------------------------------------- stages

	public static void build(byte slot, Stage stage) {
		stage.slot = slot;
		stage.subState = 0;
		stage.width = 240;
		stage.height = 267;
	}

	// A question: texts textIndex and nameIndex stand in for an empty buffer
	// and prefix, texts mode and secondIndex name its two answers, whose
	// commands are value and stage; paused shows the answers, choice is the
	// answer chosen first; it stands at x, y.
	public static void initQuestion(byte slot, int textIndex, int nameIndex, int first, int second, int firstCommand,
			int secondCommand, boolean answers, int choice, int x, int y, int lineHeight, Stage stage) {
		build(slot, stage);
		stage.textIndex = textIndex;
		stage.nameIndex = nameIndex;
		stage.mode = first;
		stage.secondIndex = second;
		stage.firstCommand = firstCommand;
		stage.secondCommand = secondCommand;
		stage.paused = answers;
		stage.choice = choice;
		stage.originX = (short) x;
		stage.originY = (short) y;
		stage.lineHeight = lineHeight;
		stage.buffer = new BigNum();
		stage.prefix = new BigNum();
	}

	// Opens a stage in the place of the open ones, or over them.
	public static void open(Stage stage, boolean over) {
		GameScene scene = game.scene;
		if (over) {
			// A top stage that had the keys (5) waits (6) under the new one.
			if (scene.topStage.subState == 5) {
				scene.topStage.subState = 6;
			}
			scene.stagesOver++;
		} else {
			// Without over, the old stages hear -116 and the count of stages over them starts
			// again.
			send(scene.topStage, -116, -1, scene.topStage);
			scene.stagesOver = 0;
		}
		stage.next = scene.topStage;
		scene.topStage = stage;
		send(stage, -118, 0, stage);
	}

	// Closes a stage; the one under it, if it waited, has the keys again.
	public static void dismiss(Stage stage) {
		// cleanup runs once, only from states 1..7, after which 8 marks the stage closed.
		if (stage.subState >= 1 && stage.subState < 8) {
			stage.cleanup();
		}
		stage.subState = 8;
		GameScene scene = game.scene;
		if (scene.topStage == stage && stage.next != null) {
			Stage below = stage.next;
			stage.next = null;
			scene.topStage = below;
			scene.stagesOver--;
			// Only a stage that waited gets the keys back.
			if (below.subState == 6) {
				below.subState = 5;
				focus(1, below);
				showSoftKeys(below);
			}
		}
	}

	// A stage loads (1), is set up (2), comes in (3, 4), takes the keys (5),
	// waits under another (6), and once closed (8) leaves the timeline.
	public static void stepDefault(int time, int delta, Stage stage) {
		GameScene scene = game.scene;
		switch (stage.subState) {
		case 1:
			// The stage waits until its page is read.
			if (stage.resources.phase == 6) {
				attach(scene, stage);
				stage.setup();
				stage.refresh();
				stage.subState = 2;
				setBusy(false, scene);
			}
			break;
		case 2:
		case 3:
			stage.subState++;
			break;
		case 4:
			stage.subState = 5;
			// Only the top stage takes the keys; one opened under another stays at 5 without them.
			if (scene.topStage == stage) {
				focus(1, stage);
				showSoftKeys(stage);
			}
			break;
		case 8:
			release(stage, scene.timeline);
			break;
		default:
			break;
		}
	}

	public static void setupDefault(Stage stage) {
		stage.root = (ContainerWidget) fetch(0, stage.resources);
		attach(stage, stage.root);
		stage.screen = (Drawable) fetch(2, stage.resources);
	}

	public static void refreshDefault(Stage stage) {
		draw(stage);
	}

	// A closed stage leaves the scene and the timeline, and its clips stop;
	// its page, when no other stage holds it, makes new objects next time.
	public static void cleanupDefault(Stage stage) {
		GameScene scene = game.scene;
		// A focus anywhere inside the stage is dropped.
		for (Drawable d = scene.focus; d != null; d = d.parent) {
			if (d == stage) {
				scene.focus = null;
				break;
			}
		}
		attach(null, stage);
		stage.root = null;
		release(stage, scene.timeline);
		for (int i = 0; i < stage.resources.objects.length; i++) {
			if (stage.resources.objects[i] instanceof Scroller) {
				release((Scroller) stage.resources.objects[i], scene.timeline);
			}
		}
		// The uses of the page go down. At 0, a fresh objects array makes its objects anew the
		// next time it opens.
		if (stage.slot >= 0 && scene.pageUses[stage.slot] > 0 && --scene.pageUses[stage.slot] == 0) {
			stage.resources.objects = new Object[stage.resources.objects.length];
		}
	}

	// The soft keys of a stage: object 3 of its page, text and command of
	// the left (0) and the right (1) one.
	public static IntBuffer softKeys(Stage stage) {
		Object keys = fetch(3, stage.resources);
		// The items are the text and command of the left soft key, then of the right.
		return keys instanceof IntBuffer ? (IntBuffer) keys : null;
	}

	// Writes the stage's soft key texts on the host layer.
	public static void showSoftKeys(Stage stage) {
		GameScene scene = game.scene;
		if (scene.hostLayer == null || stage.resources == null) {
			return;
		}
		IntBuffer keys = softKeys(stage);
		for (int i = 0; i < 2; i++) {
			TileLayer label = (TileLayer) fetch(3 + i, scene.pages[35]);
			int index = keys == null ? -1 : keys.items[i * 2];
			setText(index < 0 ? new BigNum() : new BigNum((BigNum) fetch(index, stage.resources)), label);
		}
	}

	public static void setSoftKey(int which, BigNum label, int command, Stage stage) {
		IntBuffer keys = softKeys(stage);
		if (keys == null) {
			return;
		}
		// Text -1 makes showSoftKeys write an empty text, which label then replaces.
		keys.items[which * 2] = -1;
		keys.items[which * 2 + 1] = command;
		if (game.scene.topStage == stage) {
			showSoftKeys(stage);
			if (label != null && game.scene.hostLayer != null) {
				setText(label, (TileLayer) fetch(3 + which, game.scene.pages[35]));
			}
		}
	}

	// A soft key pressed sends its command to the stage.
	public static boolean keyDefault(int key, boolean released, Stage stage) {
		if (released || (key != 19 && key != 20)) {
			return false;
		}
		IntBuffer keys = softKeys(stage);
		// Key 20 (left) reads item 1 and key 19 (right) item 3; command 0 means none.
		int command = keys == null ? 0 : keys.items[(key == 20 ? 0 : 1) * 2 + 1];
		return command != 0 && stage.handleCommand(command);
	}

	// What the program does on a command no stage took.
	public static boolean commandDefault(int command, Stage stage) {
		GameScene scene = game.scene;
		ArrayOps options = scene.options;
		switch (command) {
		case -3:
			if (scene.topStage.subState == 5) {
				focus(1, scene.topStage);
			}
			return true;
		case 21:
			queuePage(35, 1, scene);
			open(new Stage((byte) 25, 6), false);
			return true;
		case 81:
			open(new InputScreen((byte) 20), false);
			return true;
		case 3:
		case 47:
			open(new Stage((byte) 21, 8), false);
			return true;
		case 40:
		case 41:
		case 42:
		case 43:
			// Commands 40..43 choose game types 0..3.
			options.gameType = (byte) (command - 40);
			open(new Stage((byte) 10, 1), false);
			return true;
		case 44:
			if (stage.slot == 6) {
				open(new Stage((byte) 11, true, 7), true);
			} else {
				open(new Stage((byte) 11, 7), false);
			}
			return true;
		case 45:
			Stage exit = new Stage((byte) 12, 20, 21, 22, 23, 51, 48, true, 1, 0, 0, 5);
			exit.buffer = new BigNum((BigNum) fetch(0, scene.pageSource));
			open(exit, true);
			return true;
		case 14:
			open(new Stage((byte) 12, 24, 25, 22, 23, 52, 48, true, 1, 0, 0, 5), true);
			return true;
		case 51:
			send(stage, -111, 0, stage);
			return true;
		case 52:
			scene.resetPending = true;
			dismiss(stage);
			return true;
		case 48:
			dismiss(stage);
			return true;
		case 49:
			if (stage.paused) {
				dismiss(stage);
			} else {
				open(new Stage((byte) 21, 8), false);
			}
			return true;
		case 28:
		case 31:
			// In state 1 the options are stored and the next screen opens; otherwise a new world
			// starts the game.
			if (stage.state == 1) {
				storeOptions(stage);
				open(new Stage((byte) 9, 4), false);
			} else {
				ArrayOps world = new ArrayOps((byte) 2);
				scene.world = world;
				open(new CombatController((byte) 7, world), false);
			}
			return true;
		case 50:
			open(new Stage((byte) 9, 4), false);
			return true;
		case 20:
			// This only opens when no stage lies over the top one.
			if (scene.stagesOver == 0) {
				open(new Stage((byte) 6, 8), true);
			}
			return true;
		case 35:
			storeResults(scene.world);
			// The results page follows the game type, 13..16.
			open(new Stage((byte) (13 + scene.options.gameType), 3), false);
			return true;
		default:
			return false;
		}
	}

	// What the options screen shows in its shown slots goes into the options.
	public static void storeOptions(Stage stage) {
		ArrayOps options = game.scene.options;
		for (int i = 0; i < stage.slots.length; i++) {
			ContainerWidget container = (ContainerWidget) child(1, stage.slots[i]);
			IntBuffer table = optionTable(container.anchor);
			if (!stage.slots[i].visible || table == null || container.selectedIndex < 0) {
				continue;
			}
			int value = table.items[container.selectedIndex];
			switch (container.anchor) {
			case 1:
				options.startLevel = (byte) value;
				break;
			case 2:
				// Difficulty keeps the index of the choice; the other options keep its value.
				options.difficulty = (byte) container.selectedIndex;
				break;
			case 3:
				// A negative value means no rows.
				options.handicap = (byte) (value < 0 ? 0 : value);
				break;
			default:
				break;
			}
		}
	}

	// The values an option slot offers (text -1 stands for "off"): objects
	// 40 + anchor of the base library.
	public static IntBuffer optionTable(int anchor) {
		Object table = fetch(40 + anchor, game.scene.pageSource);
		return table instanceof IntBuffer ? (IntBuffer) table : null;
	}

	// The results screen: values onto labels 17.., and their widths.
	public static void showLines(BigNum[] values, int count, Stage stage) {
		for (int i = 0; i < count; i++) {
			setText(values[i], (TileLayer) fetch(17 + i, stage.resources));
		}
	}

	// Versus: marks the player's records (labels 21 and 22) where they were broken.
	public static void markRecord(byte side, Stage stage) {
		ArrayOps options = game.scene.options;
		setVisible(options.newRecords[6 + side], (Drawable) fetch(21 + side, stage.resources));
	}

	// ---------------------------------------------------------------- timeline

	public static void initScroll(Scroller s) {
		s.children = new Vector();
		s.ranges = new short[0];
		s.scale = 65536;
		s.active = true;
	}

	public static boolean isFrozen(Scroller s) {
		return !s.active;
	}

	// A clip plays while it is on the timeline and before its end.
	public static boolean isActive(Scroller s) {
		if (s == null || !s.active || game.scene.timeline.children.indexOf(s) < 0) {
			return false;
		}
		int end = 0;
		for (int i = 0; s.ranges != null && i < s.ranges.length; i += 2) {
			// A length of 32767 plays without end.
			if (s.ranges[i + 1] == 32767) {
				return true;
			}
			end = Math.max(end, s.ranges[i] + s.ranges[i + 1]);
		}
		return s.position < end;
	}

	// Steps every child of a timeline, or of a clip with no ranges; the
	// scene's timeline also repaints all after a pause.
	public static void scrollBy(int position, int delta, Scroller s) {
		if (s == game.scene.timeline && needsRefresh) {
			needsRefresh = false;
			draw(game.scene);
		}
		for (int i = 0; i < s.children.size(); i++) {
			Effect e = (Effect) s.children.elementAt(i);
			if (e != null) {
				e.step(position, delta);
			}
		}
	}

	// Puts an effect on the scene's timeline (once).
	public static void tick(Effect e) {
		Vector list = game.scene.timeline.children;
		if (e != null && list.indexOf(e) < 0) {
			list.addElement(e);
		}
	}

	// Takes an effect off a timeline.
	public static void release(Effect e, Scroller timeline) {
		int index = timeline.children.indexOf(e);
		if (e != null && index >= 0) {
			// The slot is nulled rather than removed, so a list being stepped keeps its indexes;
			// scrollBy passes over the nulls.
			timeline.children.setElementAt(null, index);
			timeline.pendingRemoval = true;
		}
	}

	public static void setScale(int scale, Scroller s) {
		s.scale = scale;
	}

	// Starts a gauge from its beginning.
	public static void startClip(Scroller s) {
		s.position = 0;
		s.active = true;
		tick(s);
	}

	public static void animate(ContainerWidget target, Animator a) {
		if (target == null) {
			release(a, game.scene.timeline);
			return;
		}
		a.target = target;
		tick(a);
	}

	// The key of a curve at or before time t (-1 before the first).
	public static int segmentOf(int t, short[] p) {
		int keys = p[2];
		int seg = -1;
		for (int i = 0; i < keys; i++) {
			if (p[7 + i] <= t) {
				seg = i;
			}
		}
		// Before the first key, a looping curve stands at its last key.
		if (seg < 0 && p[5] != 0) {
			seg = keys - 1;
		}
		return seg;
	}

	// Key seg of the curve: round the cycle when it loops, else held at the ends.
	public static int keyIndex(int seg, short[] p) {
		int keys = p[2];
		if (p[5] != 0) {
			// A loop wraps both ways, so seg -1 of four keys is key 3; otherwise seg is clamped to
			// 0..keys-1.
			return ((seg % keys) + keys) % keys;
		}
		return seg < 0 ? 0 : seg >= keys ? keys - 1 : seg;
	}

	public static void fill(int seg, int[] values, int offset, short[] p) {
		int count = p[1];
		// Key values start after the times, key k at 7 + keys + k × count.
		int at = 7 + p[2] + keyIndex(seg, p) * count;
		for (int j = 0; j < count; j++) {
			values[offset + j] = p[at + j];
		}
	}

	// ---------------------------------------------------------------- sound and vibrator

	public static SoundPlayer soundPool() {
		return game.soundPool;
	}

	// The sounds of page 3: object id is sound id; the bank keeps the first 15.
	public static void initBank(SoundBank bank) {
		Context sounds = loadResources((byte) 3, true, game.scene);
		for (int i = 0; i < bank.sounds.length; i++) {
			bank.sounds[i] = (SoundPlayer) fetch(i, sounds);
		}
	}

	private static SoundPlayer sound(byte id, SoundBank bank) {
		return id < bank.sounds.length ? bank.sounds[id] : (SoundPlayer) fetch(id, game.scene.pages[3]);
	}

	// Plays sound id at the volume of the settings (0..2).
	public static void playSound(byte id, SoundBank bank) {
		SoundPlayer entry = sound(id, bank);
		if (!game.scene.options.soundOn || entry == null || entry.sound == null) {
			return;
		}
		SoundPlayer channel = bank.defaultChannel;
		synchronized (soundPool()) {
			if (channel.entry != null) {
				// The sound being replaced is marked 2.
				channel.entry.state = 2;
			}
			channel.entry = entry;
			channel.playing = entry.looping;
			channel.looping = false;
			entry.state = 1;
			bank.current = entry;
			channel.presenter.setSound(entry.sound);
			// ghostLevel 0..2 sets the volume to 40, 80 or 120.
			channel.presenter.setAttribute(AudioPresenter.ATTR_VOLUME, 40 * (game.scene.options.ghostLevel + 1));
		}
		// play is called outside the lock.
		channel.presenter.play();
	}

	// Plays a sound unless one of higher priority (volume) still plays.
	public static void queueSound(byte id, SoundBank bank) {
		SoundPlayer entry = sound(id, bank);
		SoundPlayer now = bank.current;
		// A louder sound still playing is not cut off; an equal or quieter one is.
		if (entry != null && now != null && now != entry && now.state == 1 && now.volume > entry.volume) {
			return;
		}
		playSound(id, bank);
	}

	// A sound that ended plays again.
	public static void restart(SoundPlayer channel) {
		channel.presenter.play();
	}

	public static void stop(SoundPlayer channel) {
		if (channel.presenter == null) {
			return;
		}
		synchronized (soundPool()) {
			channel.looping = true;
			if (channel.entry != null) {
				channel.entry.state = 2;
			}
		}
		channel.presenter.stop();
	}

	// With sound off, nothing goes on playing.
	public static void applySound(SoundBank bank) {
		if (!game.scene.options.soundOn) {
			stop(bank.defaultChannel);
		}
	}

	// Runs the vibrator for ms; Tetris.run switches it off when the time is up.
	public static void vibrate(int ms) {
		if (!game.scene.options.vibrationOn) {
			return;
		}
		PhoneSystem.setAttribute(PhoneSystem.DEV_VIBRATOR, PhoneSystem.ATTR_VIBRATOR_ON);
		game.vibrator.position = (int) System.currentTimeMillis() + ms;
		vibrating = true;
	}

	public static void clearVibration() {
		game.vibrator.position = 0;
	}

	// ---------------------------------------------------------------- the save record

	public static BigNum storeFor(byte slot) {
		return text("scratchpad:///" + slot);
	}

	public static int recordSize(BigNum store) {
		ResourceLoader reader = new ResourceLoader(store, (byte) 0, 1);
		int size = 0;
		while (reader.opened && !reader.eof) {
			readByte(reader);
			// At the end readByte returns 0 and sets eof; that 0 is not counted.
			if (!reader.eof) {
				size++;
			}
		}
		close(reader);
		return size;
	}

	// Opens name (with the extension of ext) through the phone's connector.
	public static void openStream(BigNum name, byte ext, int bufferSize, boolean buffered, ResourceLoader reader) {
		reader.window = new byte[bufferSize];
		reader.windowPos = 0;
		reader.windowEnd = 0;
		try {
			// ext is added as a number after a dot, and 0 adds nothing. A failure leaves the
			// reader at eof.
			reader.stream = Connector.openInputStream(toString(name) + (ext == 0 ? "" : "." + ext));
			reader.opened = true;
		} catch (java.io.IOException e) {
			reader.opened = false;
			reader.eof = true;
		}
	}

	public static byte readByte(ResourceLoader reader) {
		if (reader.windowPos >= reader.windowEnd) {
			reader.windowPos = 0;
			reader.windowEnd = 0;
			try {
				if (reader.stream != null) {
					// -1 at the end counts as 0 bytes read.
					reader.windowEnd = Math.max(0, reader.stream.read(reader.window, 0, reader.window.length));
				}
			} catch (java.io.IOException e) {
				reader.windowEnd = 0;
			}
			if (reader.windowEnd == 0) {
				reader.eof = true;
				return 0;
			}
		}
		reader.bytesRead++;
		return reader.window[reader.windowPos++];
	}

	public static int readWord(ResourceLoader reader) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// The bytes are big-endian: 00 00 01 02 reads as 258.
			value = (value << 8) | (readByte(reader) & 255);
		}
		return value;
	}

	public static void close(ResourceLoader reader) {
		try {
			if (reader.stream != null) {
				reader.stream.close();
			}
		} catch (java.io.IOException e) {
			reader.eof = true;
		}
		reader.closed = true;
	}

	// The record in the order GameScene's start-up reads it.
	public static byte[] snapshot() {
		GameScene scene = game.scene;
		ArrayOps o = scene.options;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// The record is 64 bytes: the version, seven option bytes, nine ints (36), 15 stats,
			// four unlock bytes and the language.
			out.writeByte(saveVersion);
			out.writeByte(o.soundOn ? 1 : 0);
			out.writeByte(o.vibrationOn ? 1 : 0);
			out.writeByte(o.ghostLevel);
			out.writeByte(o.ghostOn ? 1 : 0);
			out.writeByte(o.difficulty);
			out.writeByte(o.startLevel);
			out.writeByte(o.handicap);
			for (int k = 0; k < 9; k++) {
				out.writeInt(o.highScores[k]);
			}
			out.write(o.stats, 0, 15);
			for (int k = 0; k < 4; k++) {
				out.writeByte(o.unlockedModes[k] ? 1 : 0);
			}
			out.writeByte(scene.settings.language);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e.toString());
		}
		return bytes.toByteArray();
	}

	public static void persist(byte[] record) {
		try {
			// The whole of scratchpad 0 is written over; a failed write stops the program with an
			// exception.
			OutputStream out = Connector.openOutputStream(toString(storeFor((byte) 0)));
			out.write(record);
			out.close();
		} catch (java.io.IOException e) {
			throw new RuntimeException("the record could not be written: " + e);
		}
	}

	// No record yet (or asked to): the options start again and are saved.
	public static void resetRecord(GameScene scene) {
		scene.options = new ArrayOps((byte) 1);
		// 3 is the code that languageCode gives "en".
		scene.settings.language = 3;
		persist(snapshot());
	}

	// ---------------------------------------------------------------- pieces

	// A piece on board, at its start column 4 and row 19; the square by default.
	public static void bindBoard(Board board, Movement m) {
		m.board = board;
		m.dx = new int[] {0, 1, 0, 1};
		m.dy = new int[] {0, 0, -1, -1};
		m.x = 4;
		m.y = 19;
		tick(m);
	}

	// 0 for the long piece, whose turns use the second table of page 28.
	public static int kickKind(Movement m) {
		return m.type == 5 ? 0 : 1;
	}

	// Cell i of m turned r quarters clockwise; the square does not turn.
	public static int cellX(Movement m, int i, int r) {
		r = m.type == 2 ? 0 : r & 3;
		// A quarter turn maps (dx, dy) to (-dy, dx). A cell at (1, 0) goes to (0, 1), below the
		// middle, since y grows downwards. r & 3 turns -1 into 3.
		return r == 0 ? m.dx[i] : r == 1 ? -m.dy[i] : r == 2 ? -m.dx[i] : m.dy[i];
	}

	public static int cellY(Movement m, int i, int r) {
		r = m.type == 2 ? 0 : r & 3;
		return r == 0 ? m.dy[i] : r == 1 ? m.dx[i] : r == 2 ? -m.dy[i] : -m.dx[i];
	}

	public static boolean fits(Board board, Movement m, int x, int y, int r) {
		for (int i = 0; i < 4; i++) {
			int cx = x + cellX(m, i, r);
			int cy = y + cellY(m, i, r);
			// The board is ten columns by forty rows, and bit x of a row's filledMask is column x.
			// Cells above row 0 or outside a wall never fit.
			if (cx < 0 || cx >= 10 || cy < 0 || cy >= 40 || (board.rows[cy].filledMask & (1 << cx)) != 0) {
				return false;
			}
		}
		return true;
	}

	// The next piece of the player's bag of seven.
	public static Movement nextPiece(ArrayOps owner) {
		int direction = peek(owner, 0);
		owner.bagIndex++;
		return new Movement(owner.board, direction);
	}

	public static int peek(ArrayOps owner, int ahead) {
		// The bag refills when the look-ahead would run past its 14 slots. The unread pieces move
		// to the front, then shuffled sets of seven follow until more than seven are there, so at
		// least eight pieces can be seen. From the start (bagIndex 14) that makes two sets, 14
		// pieces; with 2 unread, one set makes 9.
		if (owner.bagIndex + ahead >= 14) {
			for (int i = owner.bagIndex; i < 14; i++) {
				owner.bag[i - owner.bagIndex] = owner.bag[i];
			}
			int kept = 14 - owner.bagIndex;
			owner.bagIndex = 0;
			while (kept <= 7) {
				byte[] seven = {0, 1, 2, 3, 4, 5, 6};
				// Fisher–Yates shuffle: each order of the set is equally likely.
				for (int i = 6; i > 0; i--) {
					int j = random.nextInt(i + 1);
					byte t = seven[i];
					seven[i] = seven[j];
					seven[j] = t;
				}
				System.arraycopy(seven, 0, owner.bag, kept, 7);
				kept += 7;
			}
		}
		// ahead must stay below the number of pieces left after bagIndex; showNext asks for up to
		// 3.
		return owner.bag[owner.bagIndex + ahead];
	}

	// The tile of colour c of a palette page (object c + 1; object 0 is the size).
	public static ImageData newTile(Context palette, byte c) {
		return (ImageData) fetch(c + 1, palette);
	}

	// ---------------------------------------------------------------- layers of the game

	// The board: twenty rows of ten tiles, rows 20 to 39 of the board.
	public static void initBoard(Board board, Context palette, boolean flash, Layer layer) {
		layer.board = board;
		layer.palette = palette;
		layer.flashRows = flash;
		layer.tileSize = ((Integer) fetch(0, palette)).intValue();
		layer.rows = new Layer[20];
		for (int i = 0; i < 20; i++) {
			// Layer row i shows board row 20 + i; rows 0..19 are never shown.
			Layer row = new Layer(board.rows[20 + i], palette, 1);
			setPosition((short) 0, (short) (i * layer.tileSize), row);
			attach(layer, row);
			layer.rows[i] = row;
		}
		setSize((short) (10 * layer.tileSize), (short) (20 * layer.tileSize), layer);
	}

	// A piece of four cells: index -1 a preview in its box, 0 the falling
	// piece on the board, 3 its shadow where it would land (only with the hint on).
	public static void initPiece(Context palette, int index, Board board, Layer layer) {
		ArrayOps world = game.scene.world;
		layer.role = index;
		layer.board = board;
		// Without the hint the shadow has no palette, which placeCells takes as hidden.
		layer.palette = index == 3 && !world.showGhost ? null : palette;
		layer.tileSize = ((Integer) fetch(0, palette)).intValue();
		layer.cells = new ResourceNode[4];
		for (int i = 0; i < 4; i++) {
			layer.cells[i] = new ResourceNode(palette);
			attach(layer, layer.cells[i]);
		}
		if (index < 0) {
			setSize((short) (4 * layer.tileSize), (short) (2 * layer.tileSize), layer);
		} else {
			setSize((short) (10 * layer.tileSize), (short) (20 * layer.tileSize), layer);
		}
	}

	public static void setPose(Movement m, boolean shadow, Layer layer) {
		layer.piece = m;
		placeCells(layer);
	}

	// Places the cells of a piece layer where its piece is.
	public static void placeCells(Layer layer) {
		Movement m = layer.piece;
		if (m == null || layer.palette == null) {
			setVisible(false, layer);
			return;
		}
		int size = layer.tileSize;
		// The starting values lie beyond any cell offset.
		int minX = 9;
		int minY = 9;
		int maxX = -9;
		for (int i = 0; i < 4; i++) {
			minX = Math.min(minX, cellX(m, i, m.rotation));
			maxX = Math.max(maxX, cellX(m, i, m.rotation));
			minY = Math.min(minY, cellY(m, i, m.rotation));
		}
		ImageData tile = layer.role == 3 ? (ImageData) fetch(9, layer.palette) : newTile(layer.palette, m.type);
		for (int i = 0; i < 4; i++) {
			ResourceNode cell = layer.cells[i];
			int x;
			int y;
			if (layer.role < 0) {
				// The preview centres the piece in four tiles: a piece three wide with 10-pixel
				// tiles starts 5 pixels in.
				x = (cellX(m, i, m.rotation) - minX) * size + (4 - (maxX - minX + 1)) * size / 2;
				y = (cellY(m, i, m.rotation) - minY) * size;
			} else {
				x = (m.x + cellX(m, i, m.rotation)) * size;
				y = (m.y + cellY(m, i, m.rotation) - 20) * size;
			}
			cell.imageData = tile;
			setPosition((short) x, (short) y, cell);
			// On the board, cells above row 20 are hidden.
			setVisible(layer.role < 0 || m.y + cellY(m, i, m.rotation) >= 20, cell);
			draw(cell);
		}
		setVisible(true, layer);
	}

	public static void dispose(Layer layer) {
		layer.detachChildren();
	}

	// The shadow: the player's piece moved down as far as it goes.
	public static Movement ghostOf(Cursor cur) {
		Movement m = cur.owner.piece;
		// cur.movement is shared with tryAction, so the shadow holds only until the next action.
		Movement shadow = cur.movement;
		if (m == null) {
			return null;
		}
		copyMovement(m, shadow);
		while (fits(m.board, shadow, shadow.x, shadow.y + 1, shadow.rotation)) {
			shadow.y++;
		}
		return shadow;
	}

	private static void copyMovement(Movement from, Movement to) {
		to.type = from.type;
		to.dx = from.dx;
		to.dy = from.dy;
		to.x = from.x;
		to.y = from.y;
		to.rotation = from.rotation;
		to.board = from.board;
		to.kicks = from.kicks;
	}

	// Board side's tiles from the board: its rows, and in a clear the full ones lit.
	public static void refreshBoard(byte side, CombatController cc) {
		Layer layer = cc.boards[side];
		if (layer == null) {
			return;
		}
		Board board = layer.board;
		ArrayOps owner = cc.world.cursors[side].owner;
		for (int i = 0; i < 20; i++) {
			Layer row = layer.rows[i];
			ByteBank bank = board.rows[20 + i];
			// In a clear, shown row i is lit while bit i + 4 of dropPending is set.
			boolean lit = layer.flashRows && owner.state == 4 && (board.dropPending & (1 << (i + 4))) != 0;
			for (int x = 0; x < 10; x++) {
				row.tileFlags[x] = (bank.filledMask & (1 << x)) != 0;
				row.tiles[x] = lit ? (ImageData) fetch(9, layer.palette) : newTile(layer.palette, bank.cells[x]);
			}
			draw(row);
		}
		layer.clearing = owner.state == 4;
	}

	// The next pieces in the preview boxes.
	public static void showNext(byte side, CombatController cc) {
		ArrayOps owner = cc.world.cursors[side].owner;
		for (int j = 0; j < 4; j++) {
			Layer cell = cc.nextBoxes[side][j];
			Movement m = cell.piece;
			int direction = peek(owner, j);
			// A box keeps its piece while the type stays the same.
			if (m == null || m.type != direction) {
				m = new Movement(owner.board, direction);
			}
			setPose(m, false, cell);
		}
	}

	// ---------------------------------------------------------------- the rules

	public static void initCursor(ArrayOps owner, byte type, Board board, Cursor cur) {
		cur.owner = owner;
		cur.type = type;
		cur.flags = new boolean[17];
		if (board != null) {
			owner.board = board;
		}
		cur.movement = new Movement(owner.board, 0);
		cur.targetX = -1;
	}

	public static void setAction(int action, ArrayOps owner) {
		owner.action = action;
	}

	// Soft drop held (true) or let go.
	public static void setSoftDrop(boolean held, ArrayOps owner) {
		owner.softDrop = held;
	}

	// Tries the player's action on the cursor's piece: a step aside, or a
	// turn with the kicks of the piece's table; what fits becomes the piece.
	public static void tryAction(Cursor cur) {
		ArrayOps owner = cur.owner;
		Movement m = owner.piece;
		if (m == null || (owner.state != 2 && owner.state != 3)) {
			return;
		}
		Movement trial = cur.movement;
		// cur.movement also serves as ghostOf's shadow, so it is brought in line with the piece
		// before and after the action.
		copyMovement(m, trial);
		Board board = owner.board;
		boolean moved = false;
		if (owner.action == 0 || owner.action == 1) {
			int x = m.x + (owner.action == 0 ? -1 : 1);
			if (fits(board, m, x, m.y, m.rotation)) {
				m.x = x;
				moved = true;
			}
		} else if (m.type != 2) {
			int turn = owner.action == 2 ? 1 : -1;
			int r = (m.rotation + turn) & 3;
			// Each row of the kick table holds five tests as x, y pairs, ten ints, one row per
			// rotation and direction. Rotation 1 turned the other way reads items 30..39; eight
			// rows take 80 ints.
			int row = (m.rotation * 2 + (turn == 1 ? 0 : 1)) * 10;
			// A piece with no table only tries the turn in place.
			int tests = m.kicks == null ? 1 : 5;
			for (int t = 0; t < tests && !moved; t++) {
				int kx = m.kicks == null ? 0 : m.kicks.items[row + t * 2];
				int ky = m.kicks == null ? 0 : m.kicks.items[row + t * 2 + 1];
				if (fits(board, m, m.x + kx, m.y + ky, r)) {
					m.x += kx;
					m.y += ky;
					m.rotation = r;
					moved = true;
				}
			}
			// finished records that the last move was a turn that took. A failed turn clears it,
			// and lock reads it for the spin.
			m.finished = moved;
		}
		if (moved) {
			if (owner.action < 2) {
				m.finished = false;
			}
			// A move that took restarts the lock delay, and a piece that can fall again goes back
			// to falling.
			owner.lockTime = 0;
			if (owner.state == 3 && fits(board, m, m.x, m.y + 1, m.rotation)) {
				owner.state = 2;
			}
		}
		copyMovement(m, trial);
	}

	// Hard drop: down as far as it goes, and it locks.
	public static void hardDrop(ArrayOps owner) {
		Movement m = owner.piece;
		if (m == null || (owner.state != 2 && owner.state != 3)) {
			return;
		}
		int rows = 0;
		while (fits(owner.board, m, m.x, m.y + 1, m.rotation)) {
			m.y++;
			rows++;
		}
		if (rows > 0) {
			m.finished = false;
		}
		// Two points for each row dropped; a piece already resting scores nothing and still locks.
		owner.score += 2 * rows;
		owner.hardDropped = true;
		owner.state = 3;
		// This is past the 500 ms lock delay at once, so the next step in state 3 locks the piece.
		owner.lockTime = 1 << 20;
	}

	public static void queue(int event, int time, IntBuffer events) {
		// The queue grows by doubling; 32 ints hold 16 events before that.
		if (events.count + 2 > events.items.length) {
			int[] more = new int[events.items.length * 2];
			System.arraycopy(events.items, 0, more, 0, events.count);
			events.items = more;
		}
		events.items[events.count++] = event;
		events.items[events.count++] = time;
	}

	public static void tickUp(int ms, ArrayOps world) {
		for (int i = 0; i < world.cursors.length; i++) {
			if (world.cursors[i].owner.state != 5) {
				world.cursors[i].owner.clock += ms;
			}
		}
	}

	// The clock runs to the world's time limit, where the game ends.
	public static void tickDown(int ms, ArrayOps world) {
		tickUp(ms, world);
		ArrayOps owner = world.cursors[0].owner;
		// Only side 0's clock decides the end.
		if (owner.clock >= world.timeLimit && owner.state != 5) {
			owner.clock = world.timeLimit;
			finish(world.cursors[0], 2);
		}
	}

	// The game of this cursor ends: 1 its goal, 2 time up, 3 won, 0 topped out.
	private static void finish(Cursor cur, int outcome) {
		ArrayOps owner = cur.owner;
		owner.outcome = outcome;
		// kind 2 marks a board that topped out, which stepPlayer fills with grey.
		owner.kind = outcome == 0 ? 2 : 1;
		owner.state = 5;
		cur.flags[15] = true;
	}

	// One step of side's player: the computer's keys, the queued events,
	// then the piece: coming in, falling, lying, locking and clearing.
	public static void stepPlayer(byte side, int ms, boolean running, CombatController cc) {
		ArrayOps world = cc.world;
		Cursor cur = world.cursors[side];
		ArrayOps owner = cur.owner;
		if (!running || owner.state == 5) {
			return;
		}
		// Rows rising in versus go first, since they can end the game before any piece moves.
		rise(cur, world);
		if (owner.state == 5) {
			if (owner.kind == 2) {
				fillBoard(side, cc);
			}
			return;
		}
		if (cur.side != 0) {
			think(cur, ms);
		}
		IntBuffer events = owner.eventQueue;
		int kept = 0;
		// Events are (kind, time) pairs. Those due on the player's clock run, and the later ones
		// move to the front in their order.
		for (int i = 0; i < events.count; i += 2) {
			if (events.items[i + 1] > owner.clock) {
				events.items[kept++] = events.items[i];
				events.items[kept++] = events.items[i + 1];
			} else if (events.items[i] == 5) {
				cur.flags[3] = true;
			} else if (events.items[i] == 2) {
				enter(cur, owner.piece);
				cur.flags[1] = true;
			}
		}
		events.count = kept;
		Board board = owner.board;
		Movement m = owner.piece;
		switch (owner.state) {
		case 1:
			owner.waitTime -= ms;
			if (owner.waitTime <= 0) {
				owner.waitTime = 0;
				enter(cur, nextPiece(owner));
				cur.flags[1] = true;
			}
			break;
		case 2:
			if (owner.waitTime > 0) {
				owner.waitTime -= ms;
				break;
			}
			// Level 1 reads items[0]; levels past the end of the table use its last value.
			int delay = owner.gravity.items[Math.min(owner.level, owner.gravity.count) - 1];
			if (owner.softDrop) {
				// A soft drop falls at least every 33 ms and scores a point a row.
				delay = Math.min(delay, 33);
			}
			owner.fallTime += ms;
			// A long step drops several rows; the loop ends once the piece lands.
			while (owner.fallTime >= delay && owner.state == 2) {
				owner.fallTime -= delay;
				if (fits(board, m, m.x, m.y + 1, m.rotation)) {
					m.y++;
					m.finished = false;
					if (owner.softDrop) {
						owner.score++;
					}
				} else {
					owner.state = 3;
					owner.lockTime = 0;
				}
			}
			break;
		case 3:
			if (fits(board, m, m.x, m.y + 1, m.rotation)) {
				owner.state = 2;
				break;
			}
			owner.lockTime += ms;
			if (owner.lockTime >= 500) {
				lock(cur, cc);
			}
			break;
		case 4:
			owner.waitTime -= ms;
			if (owner.waitTime <= 0) {
				// The full rows leave only now, after the 300 ms they were shown.
				board.removeFullRows(true);
				owner.state = 1;
				owner.waitTime = 0;
				cur.flags[8] = true;
			}
			break;
		default:
			break;
		}
		if (owner.state == 5 && owner.kind == 2) {
			fillBoard(side, cc);
		}
		// The shadow is kept for side 0 only.
		if (side == 0 && world.showGhost && owner.piece != null) {
			ghostOf(cur);
		}
	}

	// A piece comes in at the top; where it does not fit, the player is out.
	private static void enter(Cursor cur, Movement m) {
		ArrayOps owner = cur.owner;
		m.x = 4;
		// Row 19 lies just above the twenty shown rows, 20..39.
		m.y = 19;
		m.rotation = 0;
		owner.piece = m;
		owner.state = 2;
		owner.fallTime = 0;
		owner.lockTime = 0;
		owner.hardDropped = false;
		if (!fits(owner.board, m, m.x, m.y, 0)) {
			topOut(cur);
		}
	}

	private static void topOut(Cursor cur) {
		ArrayOps world = game.scene.world;
		finish(cur, 0);
		for (int i = 0; i < world.cursors.length; i++) {
			if (world.cursors[i] != cur && world.cursors[i].owner.state != 5) {
				finish(world.cursors[i], 3);
				// Those still playing win, without the flag that the side that topped out keeps.
				world.cursors[i].flags[15] = false;
			}
		}
	}

	// The piece becomes part of the board; full rows are cleared, scored,
	// and in versus sent to the other side, whose rows come in otherwise.
	private static void lock(Cursor cur, CombatController cc) {
		ArrayOps world = cc.world;
		ArrayOps owner = cur.owner;
		Board board = owner.board;
		Movement m = owner.piece;
		// A spin needs the piece of type 4, a last move that was a turn that took, and three or
		// four taken corners around its middle.
		boolean spin = m.type == 4 && m.finished && corners(board, m) >= 3;
		int top = 40;
		for (int i = 0; i < 4; i++) {
			int y = m.y + cellY(m, i, m.rotation);
			Util.setCell(m.x + cellX(m, i, m.rotation), m.type, board.rows[y]);
			top = Math.min(top, y);
		}
		// boardLimit keeps the highest (smallest) taken row, and the columns are brought up to
		// date from there.
		board.boardLimit = Math.min(board.boardLimit, top);
		for (int x = 0; x < 10; x++) {
			Util.updateColumn(x, board.boardLimit, board);
		}
		owner.piece = null;
		cur.flags[2] = true;
		cur.flags[8] = true;
		int mask = board.removeFullRows(false);
		int rows = Integer.bitCount(mask);
		board.topCursor = (short) (spin ? 1 : -1);
		board.currentQueueIndex = -1;
		owner.rowsCleared = rows;
		owner.state = 1;
		// The next piece comes 100 ms after a lock; a clear sets 300 ms of state 4 instead.
		owner.waitTime = 100;
		if (rows > 0 || spin) {
			// Spin points are indexed by rows cleared 0..3, so a spin with no row still scores 400
			// a level; other clears are indexed 0..4. At level 3 a four-row clear gives 800 × 3 =
			// 2400.
			int[] points = spin ? new int[] {400, 800, 1200, 1600} : new int[] {0, 100, 300, 500, 800};
			boolean big = spin || rows == 4;
			int gain = points[rows] * owner.level;
			// A big clear right after another big clear earns half again, so 2400 becomes 3600.
			if (big && owner.backToBack) {
				gain += gain / 2;
				cur.flags[6] = true;
			} else if (!big && rows > 0 && owner.backToBack) {
				cur.flags[7] = true;
			}
			// Only a clear sets or breaks the chain; a spin that clears nothing keeps it.
			if (rows > 0) {
				owner.backToBack = big;
			}
			owner.score += gain;
			// Spins give 4 with no row, 5 with one, and 6 with two or more; other clears give 0..3
			// for one to four rows.
			owner.specialId = spin ? Math.min(6, 4 + rows) : rows - 1;
			cur.flags[13] = true;
		}
		if (rows > 0) {
			owner.state = 4;
			owner.waitTime = 300;
			owner.lines += rows;
			cur.flags[11] = true;
			// A spin sends twice its rows, four rows send 4, and other clears send one less than
			// cleared. A double sends 1; a spin double sends 4.
			int send = spin ? rows * 2 : rows == 4 ? 4 : rows - 1;
			if (world.kind == 3 && send > 0) {
				ArrayOps other = cur.opponent;
				// The player's own waiting rows are cancelled first. With 3 waiting and 4 sent, 3
				// cancel and 1 goes across, while sent still counts all 4.
				int cancel = Math.min(owner.garbage, send);
				owner.garbage -= cancel;
				owner.sent += send;
				other.garbage += send - cancel;
				Cursor otherCursor = world.cursors[cur.side == 0 ? 1 : 0];
				if (send > cancel) {
					otherCursor.flags[4] = true;
				}
			}
			// The level comes from the start level plus one per ten rows, at most 15: start 1 and
			// 23 rows give 3. It only rises in game types 0 and 1.
			int level = Math.min(15, game.scene.options.startLevel + owner.lines / 10);
			if ((world.kind == 0 || world.kind == 1) && level > owner.level) {
				owner.level = level;
				cur.flags[10] = true;
			}
			// A sprint (2) ends at 40 rows and type 0 at 150.
			if ((world.kind == 2 && owner.lines >= 40) || (world.kind == 0 && owner.lines >= 150)) {
				finish(cur, 1);
			}
		} else if (owner.garbage > 0) {
			// All waiting rows come in at once and share one open column. With hole 3 each row is
			// 1015, the ten column bits less bit 3. A row that cannot come in ends the game.
			int hole = random.nextInt(10);
			for (; owner.garbage > 0; owner.garbage--) {
				if (!board.insertRow((short) (1023 & ~(1 << hole)), false)) {
					topOut(cur);
					break;
				}
			}
			cur.flags[5] = true;
		}
		owner.canHold = true;
		count(owner, world);
	}

	// What the counters show: the rows to go (to the next level, or to 40
	// in a sprint) and the score.
	private static void count(ArrayOps owner, ArrayOps world) {
		// With 23 rows, 7 are to go to the next level, or 17 in a sprint.
		owner.rowsToGo = world.kind == 2 ? 40 - owner.lines : 10 - owner.lines % 10;
		owner.shownScore = owner.score;
	}

	// Versus past the time limit: every ten seconds a solid row comes in at
	// the bottom of each board, and the piece in play moves up with it.
	private static void rise(Cursor cur, ArrayOps world) {
		ArrayOps owner = cur.owner;
		// The first row comes in at the limit itself and each next one 10 s later: with the 120000
		// ms limit, at 120 s, 130 s, 140 s and on.
		if (world.kind != 3 || owner.clock < world.timeLimit || owner.clock - world.timeLimit < owner.rise * 10000) {
			return;
		}
		if (owner.rise == 0 && cur.side == 0) {
			// This mark is set once, and for side 0 only.
			cur.flags[9] = true;
		}
		owner.rise++;
		cur.flags[8] = true;
		Movement m = owner.piece;
		if (!owner.board.insertRow((short) 2047, false)) {
			topOut(cur);
		} else if (m != null && !fits(owner.board, m, m.x, m.y, m.rotation)) {
			m.y--;
			if (!fits(owner.board, m, m.x, m.y, m.rotation)) {
				topOut(cur);
			}
		}
	}

	// Taken corners around the turning piece's middle (T-spin when three).
	private static int corners(Board board, Movement m) {
		int n = 0;
		for (int i = 0; i < 4; i++) {
			// Corners i = 0..3 are up-left, up-right, down-left and down-right of the piece's x,
			// y. The side walls and the floor below row 39 count as taken.
			int x = m.x + ((i & 1) == 0 ? -1 : 1);
			int y = m.y + (i < 2 ? -1 : 1);
			if (x < 0 || x >= 10 || y >= 40 || (board.rows[y].filledMask & (1 << x)) != 0) {
				n++;
			}
		}
		return n;
	}

	// ---------------------------------------------------------------- the computer player

	// Side 1 in versus: it picks where its piece goes on a copy of its board
	// (Cursor.planBoard), then turns, moves and drops it at the pace of its
	// level (page 27: time to think and time between keys, per level).
	private static void think(Cursor cur, int ms) {
		ArrayOps owner = cur.owner;
		Movement m = owner.piece;
		if (m == null || (owner.state != 2 && owner.state != 3)) {
			cur.targetX = -1;
			return;
		}
		// targetX -1 means there is no plan. A new piece gets one, and its first key waits
		// thinkTime longer than keyDelay, since tick starts at -thinkTime.
		if (cur.targetX < 0) {
			plan(cur, m);
			// The pace table holds two values per level: level 2 reads items 4 and 5.
			cur.thinkTime = cur.pace.items[cur.level * 2];
			cur.keyDelay = cur.pace.items[cur.level * 2 + 1];
			cur.tick = -cur.thinkTime;
		}
		cur.tick += ms;
		// A long step may press several keys; the loop stops once the piece is no longer the one
		// it planned for.
		while (cur.tick >= cur.keyDelay && owner.piece == m) {
			cur.tick -= cur.keyDelay;
			int x = m.x;
			int r = m.rotation;
			// It turns clockwise only, then steps sideways, then drops. A key that changes nothing
			// drops the piece where it is, so a blocked path cannot stall it.
			if (r != cur.targetRotation) {
				setAction(2, owner);
			} else if (x != cur.targetX) {
				setAction(x < cur.targetX ? 1 : 0, owner);
			} else {
				hardDrop(owner);
				cur.targetX = -1;
				break;
			}
			tryAction(cur);
			if (m.x == x && m.rotation == r) {
				hardDrop(owner);
				cur.targetX = -1;
				break;
			}
		}
	}

	private static void plan(Cursor cur, Movement m) {
		Board board = cur.owner.board;
		Board copy = cur.planBoard;
		// When nothing fits, the target stays where the piece already is.
		int best = Integer.MIN_VALUE;
		cur.targetX = m.x;
		cur.targetRotation = m.rotation;
		for (int r = 0; r < 4; r++) {
			// x runs past both walls since cell offsets can be negative or above 1; fits rules out
			// the columns that do not work.
			for (int x = -2; x < 12; x++) {
				// Only places the piece reaches straight down from its current row are weighed; it
				// never plans a slide under an overhang.
				if (!fits(board, m, x, m.y, r)) {
					continue;
				}
				int y = m.y;
				while (fits(board, m, x, y + 1, r)) {
					y++;
				}
				// The copy is reset from the board for every place tried.
				for (int row = 0; row < 40; row++) {
					Util.copyRow(board.rows[row], copy.rows[row]);
				}
				for (int i = 0; i < 4; i++) {
					Util.setCell(x + cellX(m, i, r), m.type, copy.rows[y + cellY(m, i, r)]);
				}
				int value = judge(copy);
				// Only a strictly better place wins, so on a tie the first one found stays. The
				// square, whose four rotations weigh the same, keeps rotation 0, which it must
				// since it never turns.
				if (value > best) {
					best = value;
					cur.targetX = x;
					cur.targetRotation = r;
				}
			}
		}
	}

	// How good a board is: rows it fills count for, height, holes and
	// unevenness against.
	private static int judge(Board b) {
		int full = 0;
		int holes = 0;
		int height = 0;
		int bumps = 0;
		int last = -1;
		for (int y = 0; y < 40; y++) {
			if (b.rows[y].filledMask == 1023) {
				full++;
			}
		}
		for (int x = 0; x < 10; x++) {
			int top = 40;
			for (int y = 0; y < 40; y++) {
				boolean taken = (b.rows[y].filledMask & (1 << x)) != 0;
				if (taken && top == 40) {
					top = y;
				} else if (!taken && top < 40) {
					// A hole is any empty cell under the top of its column.
					holes++;
				}
			}
			// A column's height runs from its highest taken cell to the floor: a top at row 35
			// gives 5, and an empty column gives 0.
			int h = 40 - top;
			height += h;
			if (last >= 0) {
				bumps += Math.abs(h - last);
			}
			last = h;
		}
		// Worked example: one full row and two holes weigh 76 - 712 before height and bumps, and
		// neighbouring heights 2 and 5 add 3 bumps, or -54.
		return 76 * full - 51 * height - 356 * holes - 18 * bumps;
	}

	// ---------------------------------------------------------------- results

	// A game's values into each player's result, and the records it broke
	// into the options, which are saved.
	public static void storeResults(ArrayOps world) {
		ArrayOps options = game.scene.options;
		int type = world.kind;
		for (int i = 0; i < world.cursors.length; i++) {
			ArrayOps p = world.cursors[i].owner;
			ArrayOps r = p.result;
			// Result fields by game type: startX is the score (0, 2) or rows (1, 3); timer is
			// rows, rows sent in versus, or -1 for an unfinished sprint; kind is the level, or the
			// score in type 1; tag is the clock.
			r.startX = type == 3 ? p.lines : type == 1 ? p.lines : p.score;
			r.timer = type == 3 ? p.sent : type == 2 && p.outcome != 1 ? -1 : p.lines;
			r.kind = type == 1 ? p.score : p.level;
			r.tag = p.clock;
		}
		ArrayOps r = world.cursors[0].owner.result;
		switch (type) {
		case 0:
			better(0, r.startX, options);
			better(1, r.timer, options);
			better(2, r.kind, options);
			break;
		case 1:
			better(3, r.startX, options);
			better(4, r.kind, options);
			break;
		case 2:
			// The sprint record is the lowest time, and 0 means none yet.
			if (r.timer >= 0 && (options.highScores[5] == 0 || r.tag < options.highScores[5])) {
				options.highScores[5] = r.tag;
				options.newRecords[5] = true;
			}
			break;
		default:
			boolean won = world.cursors[0].owner.outcome == 3;
			// Versus counts wins at 6 and losses at 7, while 8 keeps the most rows sent.
			options.highScores[won ? 6 : 7]++;
			options.newRecords[6] = won;
			options.newRecords[7] = !won;
			better(8, r.timer, options);
			break;
		}
		// stats are bytes, so the counts stop at 127.
		if (options.stats[type] < 127) {
			options.stats[type]++;
		}
		persist(snapshot());
	}

	private static void better(int index, int value, ArrayOps options) {
		// Only a greater value is a record; an equal one is not.
		if (value > options.highScores[index]) {
			options.highScores[index] = value;
			options.newRecords[index] = true;
		}
	}

	// ---------------------------------------------------------------- the game screen

	// Value label of the game screen's counter box cell (objects 32..): its
	// caption (child 0) shows text caption, its value is child 2.
	public static TileLayer counterLabel(int cell, int caption, CombatController cc) {
		ContainerWidget box = (ContainerWidget) fetch(32 + cell, cc.resources);
		setText(new BigNum((BigNum) fetch(caption, cc.resources)), (TileLayer) child(0, box));
		return (TileLayer) child(2, box);
	}

	// Every game type counts its rows (versus: the rows it sent).
	public static boolean countsLines(ArrayOps world) {
		return true;
	}

	// The clock shows in the games of one player.
	public static boolean hasClock(ArrayOps world) {
		return world.kind != 3;
	}

	// The time on the clock: what is left when it counts down.
	public static void refreshClock(CombatController cc) {
		if (cc.clockLabel == null) {
			return;
		}
		ArrayOps world = cc.world;
		int ms = world.cursors[0].owner.clock;
		if (world.mode == 1) {
			ms = world.timeLimit - ms;
		}
		// Counting down rounds up, so 1001 ms left shows 0:02 and 0:00 appears only at the end;
		// counting up rounds down.
		int s = (ms + (world.mode == 1 ? 999 : 0)) / 1000;
		setText(text(s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60), cc.clockLabel);
	}

	public static void refreshLines(CombatController cc) {
		ArrayOps owner = cc.world.cursors[0].owner;
		setText(new BigNum(cc.world.kind == 3 ? owner.sent : owner.lines), cc.linesLabel);
	}

	public static void refreshAll(CombatController cc) {
		for (byte side = 0; side < cc.world.cursors.length; side++) {
			refreshBoard(side, cc);
		}
		refreshLines(cc);
		refreshClock(cc);
	}

	// Versus: a side that has rows waiting to come in at the start.
	public static boolean hasGarbage(byte side, ArrayOps world) {
		return world.kind == 3 && side < world.cursors.length && world.cursors[side].owner.garbage > 0;
	}

	public static void showOverlay(boolean on, CombatController cc) {
		setVisible(on, cc.overlay);
	}

	// The danger mark of a side: a high stack, or versus past its time.
	public static void setDanger(boolean on, byte side, CombatController cc) {
		cc.dangerShown[side] = on;
		setVisible(on, side == 0 ? cc.dangerFrame : cc.dangerLabel);
	}

	// Panels: 1 the outcome, 2..5 the sides' marks, 6 the play, 7 a special;
	// each is a clip of the game page that the timeline plays.
	private static Scroller panel(byte n, CombatController cc) {
		switch (n) {
		case 1: return cc.outcomeClip;
		case 2:
		// Even numbers are side 0's mark and odd ones side 1's.
		case 4: return cc.markClips[0];
		case 3:
		case 5: return cc.markClips[1];
		case 6: return cc.playClip;
		default: return cc.specialClip;
		}
	}

	public static void openPanel(byte n, CombatController cc) {
		Scroller clip = panel(n, cc);
		if (n >= 2 && n <= 5) {
			cc.openMark = n;
			setVisible(true, cc.markLayers[(n & 1) == 0 ? 0 : 1]);
		}
		clip.position = 0;
		clip.active = true;
		tick(clip);
	}

	// Stops a panel's clip and hides what it showed.
	public static void closePanel(byte n, CombatController cc) {
		Scroller clip = panel(n, cc);
		release(clip, game.scene.timeline);
		for (int i = 0; i < clip.children.size(); i++) {
			Object e = clip.children.elementAt(i);
			// Curves of the clip with listenerId 5 hide what they drove.
			if (e instanceof CurveAnimator && ((CurveAnimator) e).listenerId == 5) {
				setVisible(false, (Drawable) ((CurveAnimator) e).listener);
			}
		}
		if (n >= 2 && n <= 5) {
			setVisible(false, cc.markLayers[(n & 1) == 0 ? 0 : 1]);
		}
		if (cc.openMark == n) {
			cc.openMark = 0;
		}
	}

	// A board that topped out fills with grey from the bottom (clip 60 runs
	// curve 61 of the game page on it).
	private static void fillBoard(byte side, CombatController cc) {
		Layer board = cc.boards[side];
		// This runs once per board.
		if (board == null || board.filled) {
			return;
		}
		board.filled = true;
		board.filledCells = 0;
		Scroller clip = (Scroller) fetch(60, cc.resources);
		CurveAnimator curve = (CurveAnimator) fetch(61, cc.resources);
		curve.listener = board;
		curve.listenerId = 101;
		curve.notified = 0;
		curve.changed = 0;
		clip.position = 0;
		tick(clip);
	}

	// ---------------------------------------------------------------- data from the server

	// What the download screen hears: 101 all data is here, 0..100 how much
	// of it came, 102 the download failed, 103 there is no server to ask.
	public static int downloadStatus(GameScene scene) {
		// Data already in scratchpad 1 ends the download at once.
		if (recordSize(storeFor((byte) 1)) > 0) {
			return 101;
		}
		// When the downloader thread has ended, complete data goes to scratchpad 1, and page 3 is
		// dropped so the sounds are read again with it.
		if (!scene.downloadFailed && thread != null && !downloading && !thread.isAlive()) {
			thread = null;
			if (downloadLength > 0 && downloadedCount >= downloadLength) {
				try {
					OutputStream out = Connector.openOutputStream(toString(storeFor((byte) 1)));
					out.write(downloadBuffer, 0, downloadLength);
					out.close();
					scene.pages[3] = null;
					initBank(scene.soundBank);
					return 101;
				} catch (java.io.IOException e) {
					downloadLength = 0;
				}
			}
			// A failure stays until the scene clears downloadFailed.
			scene.downloadFailed = true;
		}
		if (scene.downloadFailed) {
			return product.getSourceURL() == null ? 103 : 102;
		}
		if (thread == null) {
			urlKey = 0;
			downloadLength = 0;
			downloadedCount = 0;
			downloading = true;
			new DataDownloader(true);
		}
		// 30000 of 120000 bytes gives 25.
		return downloadLength > 0 ? downloadedCount * 100 / downloadLength : 0;
	}

	// The download screen waits for the player (true): its message shows.
	public static void showWaiting(boolean waiting, InputScreen screen) {
		setVisible(waiting, (Drawable) fetch(6, screen.resources));
		setVisible(!waiting, (Drawable) fetch(7, screen.resources));
	}

	// How much came, as a bar (object 7) and a number (object 10).
	public static void showProgress(int percent, InputScreen screen) {
		TileLayer bar = (TileLayer) fetch(7, screen.resources);
		ContainerWidget track = (ContainerWidget) fetch(11, screen.resources);
		// The bar follows the track: a track 200 wide at 45 % makes a bar 90 wide.
		setSize((short) (track.width * percent / 100), bar.height, bar);
		setText(text(percent + "%"), (TileLayer) fetch(10, screen.resources));
	}

	// The packed entry "/" + name + "." of the downloaded data (scratchpad 1):
	// entries one after another, each its name, stored size, size and bytes.
	public static void openEntry(int pack, ResourceLoader reader) {
		String wanted = toString(reader.nameBuffer);
		java.io.DataInputStream in = null;
		try {
			in = Connector.openDataInputStream(toString(storeFor((byte) (1 + pack))));
			while (true) {
				// Each entry holds a UTF name, the stored size, the size and the bytes. A match
				// leaves the stream right after the name, so readSize reads the stored size next.
				// Running off the end throws EOFException, which leaves stream null.
				String name = in.readUTF();
				if (name.equals(wanted)) {
					reader.stream = in;
					reader.opened = true;
					return;
				}
				int stored = in.readInt();
				in.readInt();
				in.skipBytes(stored);
			}
		} catch (java.io.IOException e) {
			reader.stream = null;
			try {
				in.close();
			} catch (Exception ignored) {
			}
		}
	}

	public static int readSize(ResourceLoader reader) {
		try {
			return new java.io.DataInputStream(reader.stream).readInt();
		} catch (java.io.IOException e) {
			reader.eof = true;
			return 0;
		}
	}

	// Reads from offset of the entry: stored bytes smaller than the size are
	// a zip whose entry named as the resource holds them.
	public static void skipTo(int offset, ResourceLoader reader) {
		try {
			byte[] stored = new byte[reader.size];
			new java.io.DataInputStream(reader.stream).readFully(stored);
			reader.stream.close();
			// windowPos < windowEnd marks a packed entry, and the reader's header names the zip
			// entry.
			if (reader.windowPos < reader.windowEnd) {
				reader.inflater = new JarInflater(stored);
				reader.stream = reader.inflater.getInputStream(toString(reader.header));
			} else {
				reader.stream = new java.io.ByteArrayInputStream(stored);
			}
			reader.stream.skip(offset);
		} catch (java.io.IOException e) {
			reader.stream = null;
			reader.eof = true;
		}
		// The window starts empty for the new stream.
		reader.window = new byte[1024];
		reader.windowPos = 0;
		reader.windowEnd = 0;
	}
}
