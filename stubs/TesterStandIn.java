import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A STAND-IN for the tester and switch matrix hardware, which cannot be had here. It is not a
 * device: it plays one over TCP so that the program's own code can run against it.
 *
 * Start (port 10733 as EthernetInterface uses; give each device its own 127.0.0.x):
 *   java -cp target/classes TesterStandIn 127.0.0.2 tester 95x 952i 12345 -t 0.1 -d r=0.05,ir=2e9
 *   java -cp target/classes TesterStandIn 127.0.0.3 switch 964i 26024
 * The address may carry ":port". Series: 95x, 98x, V7x, V10x. Switch models: 964i, 948i, M10x,
 * V75/V76/V77. -t scales every simulated duration (0.1 plays ten times faster; the results
 * still report simulated seconds; a Hold's time-out is not scaled). -d describes the DUT:
 * r bond/continuity resistance (ohm, 0.05), l its inductance (H, 0), ir insulation resistance
 * (ohm, 1e9), c capacitance (F, 1e-9), df dissipation factor (0.01), bkdn breakdown voltage
 * (V, 0 = none). -v logs every line. Typing "start" on its console presses the tester's START
 * (resumes a Hold or user-terminated dwell; otherwise latched for locstart? when remstart,Y),
 * "stop" presses STOP (User abort, the sequence ends).
 *
 * Lines end with "\n"; commands in a line are joined by ';'. The answers to the queries of one
 * line come back as one line, joined by ',' and ended by "\r\n" (Interface.getResponse drops the
 * character before the line feed). Tester: *idn? (vendor,model,serial,version), *err? (0 or the
 * code of the last command refused, numbered as the series' Tester.strerror; read clears it),
 * noseq, add,<type>,<fields as the steps' addStep send> (hold, pause, switch too), run, cont,
 * name,<text>, save,<slot>, step? (running step, 1-based, 0 when not running), phase? (0 idle,
 * Hold or Pause; 1 ramp up / check delay; 2 dwell; 3 ramp down; 8..11 switch step: pre-delay,
 * relays, post-delay, settled), measrslt?,<volts|amps|ohms|inphsv|quadv|inphso|quado|inphsa|
 * quada|rmsv|rmsa|rmso|cap|df>, remstart,Y|N and locstart? (not V7x), switches,<none|948|964SER|
 * 964VICLn> (not V7x), vicl,<n> (V7x), and the tester settings' configurationCommands.
 * Result queries (used by the Run view):
 *   steprslt?,<n>  the result line of step n (1-based), fields split by ',':
 *     95x/98x/V10x: 0 status flags, 1 dwell time (s), 2 attempted Y/N, 3 final drive (V or A),
 *       4 frequency (Hz), 5 highest (breakdown) current, 6 1st check keyword, 7..10 1st check
 *       max,min,avg,final, 11..14 2nd check max,min,avg,final, 15..18 arc max,min,avg,final
 *     V7x: 0 flags, 1 time, 2 attempted, 3 final drive, 4 highest breakdown current,
 *       5 final measurement (the step's check), 6 highest arc
 *     A step not run has flags Tester.NOT_RUN (bit 30).
 *   seqrslt?  the sequence's status flags: OR of the flags of the steps attempted, NOT_RUN
 *     before any run of the kept sequence.
 *   Out of range, either gives no line and *err? the step (V7x: range) error.
 * Step types: 95x and V10x GB, LOWOHM, ACCAP, ACW, DCW, ACI, DCI, DCIR, PULSE, BRKDN; 98x DCIR;
 * V7x GB, ACW, DCW, IR, CONT; every series hold, pause, switch (refused as not compatible with
 * no switches configured). A step ramps (phase 1), waits its check delay (1), dwells (2; until
 * cont or START when its dwell is empty) and ramps down (3); checks count in the dwell. Readings:
 * GB/LowOhms/CONT drive a current (LowOhms/CONT 0.1 A DC) through r + j*2*pi*f*l; the others
 * drive a voltage across ir in parallel with c (AC adds the loss c*df), DC adds the charging
 * current c*dV/dt less the DCIR zero offset. A Hold waits for cont or START, up to its time.
 * Flags are set as decodeStatusFlags reads them: a check below its minimum or above its maximum,
 * breakdown (drive at the DUT's bkdn, or current over the step's breakdown limit; BRKDN instead
 * checks the voltage it broke down at), drive limited (GB over its maximum drive voltage), Hold
 * time-out, user abort. A check failure ends the dwell, or as the step's end-on says (DCIR; V7x
 * IR: irend): pass and steady end at the first passing reading, time at the dwell's end, where
 * the last reading counts. A failed step stops the sequence when the step says abort (V7x:
 * contfail,0), else the next step runs.
 * Switch: *idn?, *err?, syst,<bank0..bank7> (948i: "syst b0..b5" then bank,6,<v>), bank,<n>,<v>,
 * syst? (the banks, bank 0 first).
 */
public class TesterStandIn {
	static final int NOT_RUN = 0x4000_0000;
	static final String VERSION = "1.0";
	static final double MEAS_AMPS = 0.1, FAST_DOWN = 0.1, ARC_PATH = 1e-3;
	// Refusals: at this time, step number, sequence number, not compatible, out of range, syntax,
	// missing field, too many fields, unknown command, too long; numbered per series.
	static final int E_TIME = 0, E_STEP = 1, E_SEQ = 2, E_COMPAT = 3, E_RANGE = 4, E_SYNTAX = 5, E_MISSING = 6,
			E_MANY = 7, E_UNKNOWN = 8, E_LONG = 9;
	static final int[] ERR9 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 12}, ERRV7 = {1, 3, 3, 2, 3, 4, 5, 6, 7, 9};
	// Flags: breakdown, hold time-out, user abort, 1st < min, 1st > max, 2nd < min, 2nd > max,
	// drive limited; as bit numbers per series.
	static final int F_BKDN = 0, F_HOLD = 1, F_ABORT = 2, F_MIN = 3, F_MAX = 4, F_LIMIT = 7;
	static final int[] FLAG9 = {2, 3, 4, 8, 9, 10, 11, 15}, FLAGV7 = {3, 4, 5, 8, 9, 8, 9, 6};
	// Step types per family (9: 95x and V10x, 8: 98x, V: V7x): kind (P: from the ac|dc field) |
	// checks (K: from the check field) | fields after add,<type> ('?' may be empty). L level,
	// F frequency, M maximum drive, B breakdown limit, R ramp, D dwell (empty: until cont),
	// Y check delay, E end on, N/X 1st min/max, n/x 2nd min/max, K check, Q discharge, A abort or
	// cont, z zero offset current, U pulse count, H pulse off time; others checked and kept.
	static final Map<String, String> TYPES = Map.ofEntries(
			Map.entry("9GB", "bond|K|L,F,M,R,D?,K,N,X,Q,A"),
			Map.entry("9LOWOHM", "bond|ohms|W,D?,Y,N,X,A"),
			Map.entry("9ACCAP", "ac|cap,df|L,F,B,R,D?,N,X,n,x,T?,Z?,Q,A,O,G"),
			Map.entry("9ACW", "ac|K|L,F,B,R,D?,K,N,X,T?,Z?,Q,A,G"),
			Map.entry("9DCW", "dc|K|L,B,R,D?,K,N,X,T?,Z?,Q,A,G"),
			Map.entry("9ACI", "ac|K|L,F,R,D?,K,N,X,Q,A,G"),
			Map.entry("9DCI", "dc|K|L,R,D?,K,N,X,Q,A,G"),
			Map.entry("9DCIR", "dc|K|L,R,D?,Y,E,K,N,X?,z,Q,A,G"),
			Map.entry("8DCIR", "dc|K|L,R,D,Y,E,K,N,X?,z,A,G"),
			Map.entry("9PULSE", "dc|amps|L,B,U,D,H,N,X,Q,A,G"),
			Map.entry("9BRKDN", "P|volts|P,L,F?,B,R,D?,N,X,Q,A,G"),
			Map.entry("VGB", "bond|ohms|L,D?,N?,X"),
			Map.entry("VACW", "ac|amps|L,R,D?,N?,X?,G?"),
			Map.entry("VDCW", "dc|amps|L,R,D?,N?,X?,G?,C?"),
			Map.entry("VIR", "dc|ohms|L,D?,Y,N,X?,G?,C?"),
			Map.entry("VCONT", "bond|ohms|D?,N?,X?"));
	static final String WORDS = "K=none rmsa rmso rmsv inphsa inphso inphsv quada quado quadv amps ohms;"
			+ "Q=none fast ramp time;A=abort cont;W=0 1;G=gnd iso;C=cap;O=int ext;E=pass fail time steady;P=ac dc";
	static final String[] IREND = {"fail", "pass", "time", "steady"};
	static final String CFG_V7 = "vicl=\\d{1,2} freq=50|60 arc=\\d{1,3} irend=[0-3] rampdown=[01] contfail=[01]",
			CFG_98 = "remstart=[yn] switches=none|948|964ser|964vicl[1-9]\\d?",
			CFG_95 = CFG_98 + " contsense=[yn] failarc=[yn] hvsafety=[yn] minload=[yn] maxdischarge=\\d*\\.?\\d+(e-?\\d+)?";

	static class Err extends Exception {
		final int kind;
		Err(int kind) { this.kind = kind; }
	}

	/** One kept step, its settings and its results. */
	static class Step {
		String type, kind, end = "fail";
		String[] check = {"none", "none"};
		double level, freq, maxv, bkdn, ramp, delay, dwell, down = Double.NaN, hold, pre, post, zero;
		double[] min = {Double.NaN, Double.NaN}, max = {Double.NaN, Double.NaN};
		int abort = -1, units;
		int flags = NOT_RUN, pend, n;
		boolean test, over;
		double time, drive, peak;
		double[][] st = new double[2][4]; // max, min, sum, final
	}

	final boolean sw, v7, strict_hold;
	final String model, serial, family;
	final int[] errs, bits;
	final Map<String, String> cfg_rx = new HashMap<>(), cfg = new HashMap<>(), slots = new HashMap<>();
	final Map<String, Double> dut = new HashMap<>(Map.of("r", 0.05, "l", 0.0, "ir", 1e9, "c", 1e-9, "df", 0.01, "bkdn", 0.0));
	final List<Step> seq = new ArrayList<>();
	final int[] banks = new int[8];
	final Random rnd = new Random();
	double scale = 1;
	boolean verbose, ran, running, cont, abort_req, pressed;
	String name = "";
	int err, cur, phase;
	Step live;
	double drive, dvdt, noise = 1;

	TesterStandIn(String[] a) {
		sw = a[1].equals("switch");
		String series = sw ? "" : a[2];
		model = a[sw ? 2 : 3];
		serial = a[sw ? 3 : 4];
		v7 = series.equals("V7x");
		family = v7 ? "V" : series.equals("98x") ? "8" : "9";
		strict_hold = series.equals("95x") || series.equals("98x");
		errs = v7 ? ERRV7 : ERR9;
		bits = v7 ? FLAGV7 : FLAG9;
		if (!sw && !v7 && !series.equals("95x") && !series.equals("98x") && !series.equals("V10x"))
			throw new IllegalArgumentException("series " + series);
		for (String r : (v7 ? CFG_V7 : series.equals("98x") ? CFG_98 : CFG_95).split(" "))
			cfg_rx.put(r.substring(0, r.indexOf('=')), r.substring(r.indexOf('=') + 1));
		for (int i = sw ? 4 : 5; i < a.length; i++) {
			if (a[i].equals("-t")) scale = Double.parseDouble(a[++i]);
			else if (a[i].equals("-d"))
				for (String kv : a[++i].split(",")) dut.put(kv.split("=")[0], Double.parseDouble(kv.split("=")[1]));
			else if (a[i].equals("-v")) verbose = true;
		}
	}

	public static void main(String[] a) throws IOException {
		if (a.length < 4 || !(a[1].equals("tester") && a.length >= 5 || a[1].equals("switch"))) {
			System.err.println("usage: TesterStandIn <host[:port]> tester <95x|98x|V7x|V10x> <model> <serial> [-t scale] [-d dut] [-v]\n"
					+ "       TesterStandIn <host[:port]> switch <964i|948i|M10x|V75/V76/V77> <serial> [-v]");
			System.exit(2);
		}
		TesterStandIn t = new TesterStandIn(a);
		String[] hp = a[0].split(":");
		ServerSocket ss = new ServerSocket(hp.length > 1 ? Integer.parseInt(hp[1]) : 10733, 8, InetAddress.getByName(hp[0]));
		System.out.println("Stand-in " + (t.sw ? "switch " : "tester " + a[2] + " ") + t.model + " SN " + t.serial + " on " + a[0]);
		Thread console = new Thread(t::console);
		console.setDaemon(true);
		if (!t.sw) console.start();
		for (;;) {
			Socket c = ss.accept();
			new Thread(() -> t.serve(c)).start();
		}
	}

	/** The front panel: START and STOP typed on standard input. */
	void console() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			for (String l; (l = in.readLine()) != null;) synchronized (this) {
				if (l.trim().equals("start")) {
					if (waits()) cont = true;
					else if ("y".equals(cfg.get("remstart"))) pressed = true;
				} else if (l.trim().equals("stop") && running) abort_req = true;
				notifyAll();
			}
		} catch (IOException e) {
		}
	}

	void serve(Socket c) {
		try (c) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = c.getOutputStream();
			for (String line; (line = in.readLine()) != null;) {
				StringBuilder r = new StringBuilder();
				if (line.length() > 2048) fail(E_LONG);
				else synchronized (this) { // the answers of one line are read at one instant
					for (String cmd : line.split(";")) {
						try {
							String ans = exec(cmd.trim().replaceFirst("^([^, ]+) ", "$1,"));
							if (ans != null) r.append(r.length() > 0 ? "," : "").append(ans);
						} catch (Err e) {
							fail(e.kind);
						}
					}
				}
				if (verbose) System.out.println("> " + line + (r.length() > 0 ? "\n< " + r : ""));
				if (r.length() > 0) {
					out.write((r + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
			}
		} catch (IOException e) {
		}
	}

	synchronized void fail(int kind) {
		err = errs[kind];
		if (verbose) System.out.println("! error " + err);
	}

	synchronized String exec(String c) throws Err {
		if (c.isEmpty()) return null;
		String[] f = c.split(",", -1);
		String h = f[0].trim().toLowerCase();
		if (h.equals("*idn?")) return "StandIn," + model + "," + serial + "," + VERSION;
		if (h.equals("*err?")) {
			int e = err;
			err = 0;
			return "" + e;
		}
		if (sw) return switchCommand(h, f);
		switch (h) {
		case "step?": return "" + cur;
		case "phase?": return "" + phase;
		case "measrslt?":
			fields(f, 2, 2);
			double m = measure(f[1].trim().toLowerCase());
			if (Double.isNaN(m)) throw new Err(E_SYNTAX);
			return e(m);
		case "steprslt?":
			fields(f, 2, 2);
			double n = num(f[1], -Double.MAX_VALUE);
			if (n < 1 || n > seq.size()) throw new Err(E_STEP);
			return result(seq.get((int) n - 1));
		case "seqrslt?":
			int flags = ran ? 0 : NOT_RUN;
			for (Step s : seq) if (ran && s.flags != NOT_RUN) flags |= s.flags;
			return "" + flags;
		case "locstart?":
			if (v7) throw new Err(E_UNKNOWN);
			boolean p = pressed;
			pressed = false;
			return p ? "1" : "0";
		case "noseq": fields(f, 1, 1); idle(); seq.clear(); ran = false; return null;
		case "add": idle(); seq.add(parseStep(f)); ran = false; return null;
		case "run":
			fields(f, 1, 1);
			idle();
			if (seq.isEmpty()) throw new Err(E_TIME);
			for (Step s : seq) s.flags = NOT_RUN;
			ran = running = true;
			abort_req = pressed = cont = false;
			cur = 1;
			live = seq.get(0);
			new Thread(this::play).start();
			return null;
		case "cont":
			if (!waits()) throw new Err(E_TIME);
			cont = true;
			notifyAll();
			return null;
		case "name": fields(f, 2, 2); idle(); name = f[1].trim(); return null;
		case "save":
			fields(f, 2, 2);
			idle();
			if (num(f[1], -Double.MAX_VALUE) < 1) throw new Err(E_SEQ);
			StringBuilder b = new StringBuilder(name);
			for (Step s : seq) b.append(';').append(s.type);
			slots.put(f[1].trim(), b.toString());
			return null;
		}
		String rx = cfg_rx.get(h);
		if (rx == null) throw new Err(E_UNKNOWN);
		fields(f, 2, 2);
		idle();
		String v = f[1].trim().toLowerCase();
		if (!v.matches(rx)) throw new Err(v.matches("[-+.0-9e]+") ? E_RANGE : E_SYNTAX);
		cfg.put(h, v);
		return null;
	}

	String switchCommand(String h, String[] f) throws Err {
		boolean w948 = model.equals("948i");
		if (h.equals("syst?")) {
			StringBuilder b = new StringBuilder();
			for (int i = 7; i >= 0; i--) b.append(i < 7 ? "," : "").append(banks[i]);
			return b.toString();
		} else if (h.equals("syst")) {
			fields(f, w948 ? 7 : 9, w948 ? 7 : 9);
			for (int i = 1; i < f.length; i++) banks[8 - i] = (int) num(f[i], 0, 255);
		} else if (h.equals("bank")) {
			fields(f, 3, 3);
			banks[7 - (int) num(f[1], 0, 7)] = (int) num(f[2], 0, 255);
		} else throw new Err(E_UNKNOWN);
		return null;
	}

	/** Whether the running step waits for cont or START: a Hold, or a dwell with no time. */
	boolean waits() {
		return running && live != null && (live.kind.equals("hold") || live.test && Double.isNaN(live.dwell));
	}

	void idle() throws Err {
		if (running) throw new Err(E_TIME);
	}

	static void fields(String[] f, int lo, int hi) throws Err {
		if (f.length < lo || f.length == lo && f[lo - 1].trim().isEmpty()) throw new Err(E_MISSING);
		if (f.length > hi) throw new Err(E_MANY);
	}

	static double num(String v, double lo) throws Err {
		return num(v, lo, Double.MAX_VALUE);
	}

	static double num(String v, double lo, double hi) throws Err {
		double d;
		try {
			d = Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			throw new Err(E_SYNTAX);
		}
		if (d < lo || d > hi || Double.isNaN(d)) throw new Err(E_RANGE);
		return d;
	}

	static String word(char k, String v) throws Err {
		for (String w : WORDS.split(";"))
			if (w.charAt(0) == k && (" " + w.substring(2) + " ").contains(" " + v.toLowerCase() + " ")) return v.toLowerCase();
		throw new Err(E_SYNTAX);
	}

	Step parseStep(String[] f) throws Err {
		fields(f, 2, 1000);
		Step s = new Step();
		s.type = f[1].trim().toUpperCase();
		switch (s.type) {
		case "HOLD":
			fields(f, strict_hold ? 4 : 3, strict_hold ? 4 : 6);
			s.kind = "hold";
			s.hold = num(f[2], 0);
			if (strict_hold && !f[3].trim().matches("(?i)[yn]")) throw new Err(E_SYNTAX);
			return s;
		case "PAUSE":
			fields(f, 3, 3);
			s.kind = "pause";
			s.hold = num(f[2], 0);
			return s;
		case "SWITCH":
			return parseSwitch(s, f);
		}
		String def = TYPES.get(family + s.type);
		if (def == null) {
			for (String k : TYPES.keySet()) if (k.substring(1).equals(s.type)) throw new Err(E_COMPAT);
			throw new Err(E_SYNTAX);
		}
		String[] d = def.split("\\|"), spec = d[2].split(",");
		if (f.length - 2 > spec.length) throw new Err(E_MANY);
		s.kind = d[0];
		s.test = true;
		s.check = d[1].split(",");
		s.freq = d[2].startsWith("L") && v7 ? -1 : 0; // V7x AC steps run at the freq setting
		s.dwell = Double.NaN;
		s.end = s.type.equals("BRKDN") ? "time" : v7 && s.type.equals("IR") ? null : "fail"; // null: irend
		for (int i = 0; i < spec.length; i++) {
			String k = spec[i], v = i + 2 < f.length ? f[i + 2].trim() : "";
			if (v.isEmpty()) {
				if (k.endsWith("?")) continue;
				throw new Err(E_MISSING);
			}
			switch (k.charAt(0)) {
			case 'L': s.level = num(v, Double.MIN_VALUE); break;
			case 'F': s.freq = num(v, 1, 1e4); break;
			case 'M': s.maxv = num(v, Double.MIN_VALUE); break;
			case 'B': s.bkdn = num(v, Double.MIN_VALUE); break;
			case 'R': s.ramp = num(v, 0); break;
			case 'D': s.dwell = num(v, 0); break;
			case 'Y': s.delay = num(v, 0); break;
			case 'H': s.hold = num(v, 0); break;
			case 'U': s.units = (int) num(v, 1, 1e4); break;
			case 'z': s.zero = num(v, -1, 1); break;
			case 'E': s.end = word('E', v); break;
			case 'P': s.kind = word('P', v); break;
			case 'T': case 'Z': num(v, 0); break;
			case 'N': s.min[0] = num(v, -Double.MAX_VALUE); break;
			case 'X': s.max[0] = num(v, -Double.MAX_VALUE); break;
			case 'n': s.min[1] = num(v, -Double.MAX_VALUE); break;
			case 'x': s.max[1] = num(v, -Double.MAX_VALUE); break;
			case 'K': s.check[0] = word('K', v); break;
			case 'Q':
				String q = word('Q', v);
				s.down = q.equals("none") ? 0 : q.equals("fast") ? FAST_DOWN : -1; // -1: as the ramp
				break;
			case 'A': s.abort = word('A', v).equals("abort") ? 1 : 0; break;
			default: word(k.charAt(0), v);
			}
		}
		for (int c = 0; c < 2; c++) if (s.min[c] > s.max[c]) throw new Err(E_RANGE);
		return s;
	}

	Step parseSwitch(Step s, String[] f) throws Err {
		s.kind = "switch";
		String mode = cfg.getOrDefault(v7 ? "vicl" : "switches", v7 ? "0" : "none");
		int first = v7 ? 2 : 4, n = f.length - first;
		boolean internal = v7 && mode.equals("0") && model.matches("V7[567]");
		if (mode.equals("none") || v7 && mode.equals("0") && !internal) throw new Err(E_COMPAT);
		if (!v7) {
			fields(f, 5, 1000);
			s.pre = num(f[2], 0);
			s.post = num(f[3], 0);
		}
		// Bank fields: 3 for the internal card, 7 for a 948, 8 per unit otherwise.
		int want = internal ? 3 : mode.equals("948") ? 7 : mode.startsWith("964vicl") ? 8 * Integer.parseInt(mode.substring(7))
				: v7 ? 8 * Integer.parseInt(mode) : n - n % 8;
		if (n < want || n == 0) throw new Err(E_MISSING);
		if (n > want) throw new Err(E_MANY);
		s.units = Math.max(1, n / 8);
		for (int i = 0; i < n; i++) num(f[first + i], 0, 255);
		return s;
	}

	/** Plays the kept sequence, one step after the other, until it ends or a failure stops it. */
	void play() {
		try {
			for (int i = 0; i < seq.size(); i++) {
				Step s = seq.get(i);
				synchronized (this) {
					cur = i + 1;
					live = s;
					s.flags = s.pend = s.n = 0;
					s.time = s.drive = s.peak = 0;
					s.over = false;
					s.st = new double[2][4];
				}
				boolean ok = playStep(s);
				synchronized (this) {
					cont = false; // a cont given too late for a step is not kept for the next
				}
				if (!ok && (abort_req || s.abort == 1 || s.abort < 0 && !"1".equals(cfg.get("contfail")))) break;
			}
		} catch (InterruptedException e) {
		}
		synchronized (this) {
			running = false;
			cur = phase = 0;
			drive = 0;
		}
	}

	boolean playStep(Step s) throws InterruptedException {
		switch (s.kind) {
		case "hold": return seg(s, 0, Double.NaN, 0, 0);
		case "pause": return seg(s, 0, s.hold, 0, 0);
		case "switch":
			if (v7) return seg(s, 9, 0.1 * s.units, 0, 0);
			return seg(s, 8, s.pre, 0, 0) && seg(s, 9, 0.1 * s.units, 0, 0) && seg(s, 10, s.post, 0, 0) && seg(s, 11, 0.05, 0, 0);
		}
		double l = s.level > 0 ? s.level : MEAS_AMPS;
		if (s.type.equals("PULSE"))
			for (int i = 0; i < s.units && seg(s, 2, s.dwell, l, l) && seg(s, 3, s.hold, 0, 0); i++);
		else if (seg(s, 1, s.ramp, 0, l) && seg(s, 1, s.delay, l, l)) seg(s, 2, s.dwell, l, l);
		s.flags |= s.pend;
		s.over = false;
		boolean ok = s.flags == 0;
		double down = !ok || s.kind.equals("bond") ? FAST_DOWN
				: Double.isNaN(s.down) ? ("1".equals(cfg.get("rampdown")) ? s.ramp : FAST_DOWN) : s.down < 0 ? s.ramp : s.down;
		seg(s, 3, down, drive, 0);
		return ok;
	}

	/**
	 * Plays one part of a step: the drive goes from one level to another over dur simulated
	 * seconds (NaN: until cont or START). Returns false when the step fails or is stopped.
	 */
	synchronized boolean seg(Step s, int ph, double dur, double from, double to) throws InterruptedException {
		long t0 = System.nanoTime();
		boolean until_cont = Double.isNaN(dur);
		int f0 = s.flags;
		double last = 0;
		phase = ph;
		for (;;) {
			double t = (System.nanoTime() - t0) / 1e9 / scale, tt = until_cont ? t : Math.min(t, dur);
			if (ph == 0 || ph == 2) s.time += tt - last;
			last = tt;
			if (until_cont ? cont : t >= dur) {
				drive = to;
				break;
			}
			drive = until_cont || dur == 0 ? to : from + (to - from) * t / dur;
			dvdt = until_cont || dur == 0 ? 0 : (to - from) / dur;
			noise = 1 + 0.002 * rnd.nextGaussian();
			if (abort_req) s.flags |= 1 << bits[F_ABORT];
			else if (s.kind.equals("hold") && s.hold > 0 && t * scale > s.hold) s.flags |= 1 << bits[F_HOLD];
			else sample(s, ph);
			if (s.flags != f0 || s.over) break;
			wait(20);
		}
		if (until_cont) cont = false;
		return s.flags == 0 && !s.over;
	}

	/**
	 * Takes one reading of a test step: breakdown, drive limit and, in the dwell, the checks. The
	 * step is over at a breakdown, and as its end-on says: at a failure, at a pass (pass, steady)
	 * or only at its time, when the last checks count.
	 */
	void sample(Step s, int ph) {
		if (!s.test) return;
		double a = measure("amps");
		s.peak = Math.max(s.peak, a);
		boolean hv = !s.kind.equals("bond"), brk = hv && ph < 3 && (dut.get("bkdn") > 0 && drive >= dut.get("bkdn") || s.bkdn > 0 && a > s.bkdn);
		if (brk && dut.get("bkdn") > 0) drive = Math.min(drive, dut.get("bkdn")); // it broke down on the way
		if (ph < 3) s.drive = hv ? drive : a;
		if (brk && !s.type.equals("BRKDN")) s.flags |= 1 << bits[F_BKDN];
		if (brk && s.flags != 0 || ph != 2 && !brk) {
			s.over = brk;
			return;
		}
		if (s.maxv > 0 && a < drive * 0.999) s.flags |= 1 << bits[F_LIMIT];
		int bad = 0;
		for (int c = 0; c < s.check.length; c++) {
			if (s.check[c].equals("none")) continue;
			double v = measure(s.check[c]);
			double[] st = s.st[c];
			st[0] = s.n == 0 ? v : Math.max(st[0], v);
			st[1] = s.n == 0 ? v : Math.min(st[1], v);
			st[2] += v;
			st[3] = v;
			if (v < s.min[c]) bad |= 1 << bits[F_MIN + 2 * c];
			if (v > s.max[c]) bad |= 1 << bits[F_MAX + 2 * c];
		}
		s.n++;
		s.pend = bad;
		String end = s.end != null ? s.end : IREND[Integer.parseInt(cfg.getOrDefault("irend", "0"))];
		s.over = brk || (end.equals("fail") ? bad != 0 : !end.equals("time") && bad == 0);
	}

	/** A reading computed from the drive now applied to the DUT. */
	synchronized double measure(String w) {
		Step s = live;
		String kind = s == null || !s.test ? "none" : s.kind;
		double om = s == null ? 0 : 2 * Math.PI * freq(s), v = drive, c = dut.get("c") * noise;
		double g = 1 / (dut.get("ir") * noise) + (dut.get("bkdn") > 0 && v >= dut.get("bkdn") ? ARC_PATH : 0);
		double amps = 0, re = 0, im = 0; // current and the impedance's parts
		switch (kind) {
		case "bond":
			re = dut.get("r") * noise;
			im = om * dut.get("l") * noise;
			amps = s.maxv > 0 ? Math.min(v, s.maxv / Math.hypot(re, im)) : v;
			v = amps * Math.hypot(re, im);
			break;
		case "ac":
			double gg = g + om * c * dut.get("df"), y2 = gg * gg + om * c * om * c;
			re = gg / y2;
			im = om * c / y2;
			amps = v * Math.sqrt(y2);
			break;
		case "dc":
			amps = v * g + c * dvdt - s.zero;
			re = amps > 0 ? v / amps : 0;
			break;
		}
		double z = Math.hypot(re, im);
		switch (w) {
		case "volts": case "rmsv": return v;
		case "amps": case "rmsa": return amps;
		case "ohms": case "rmso": return z;
		case "inphso": return re;
		case "quado": return im;
		case "inphsv": return amps * re;
		case "quadv": return amps * im;
		case "inphsa": return z > 0 ? amps * re / z : 0;
		case "quada": return z > 0 ? amps * im / z : 0;
		case "cap": return om > 0 && z > 0 ? im / (z * z) / om : 0;
		case "df": return im > 0 ? re / im : 0;
		}
		return Double.NaN;
	}

	/** The step's frequency; V7x AC steps take the freq setting. */
	double freq(Step s) {
		return s.freq < 0 ? Double.parseDouble(cfg.getOrDefault("freq", "60")) : s.freq;
	}

	String result(Step s) {
		String r = s.flags + "," + String.format(Locale.ROOT, "%.2f", s.time) + "," + (s.flags == NOT_RUN ? "N" : "Y") + "," + e(s.drive) + ",";
		double[][] st = new double[2][4];
		for (int c = 0; c < 2; c++) if (s.n > 0) st[c] = new double[] {s.st[c][0], s.st[c][1], s.st[c][2] / s.n, s.st[c][3]};
		if (v7) return r + e(s.peak) + "," + e(st[0][3]) + "," + e(0);
		r += String.format(Locale.ROOT, "%.1f", freq(s)) + "," + e(s.peak) + "," + s.check[0];
		for (double[] c : st) for (double x : c) r += "," + e(x);
		return r + ",0,0,0,0";
	}

	static String e(double v) {
		return String.format(Locale.ROOT, "%.4E", v);
	}
}
