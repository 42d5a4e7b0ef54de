/*
 * Drives the Sequences tab of a full main window by locating widgets by class, text or tool tip
 * and firing their events, so it depends on the order of the view's controls. setUp saves one
 * configuration per tester series plus a 95x one with a switch, all named "sqv ...", clears
 * sequences with that prefix and finds the view by its tab title; tearDown removes both again.
 * File choosers and message boxes are modal and block the click that opens them, so a test starts
 * its xdotool script through gtk before the click and waits for it after. The name prompt is
 * filled by a task queued with asyncExec. UserSettings.configuration_name decides the series a new
 * sequence takes.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Sequences tab of the main window (Xvfb, MariaDB on localhost). The name prompt is answered
 * from its own event loop; GTK's file and message dialogs are answered with xdotool.
 */
public class SequenceViewTest {
	static Display display;
	static Shell shell;
	static MainSequenceView view;
	static File dir;

	static void config(String name, String series, boolean sw) {
		SystemConfiguration c = new SystemConfiguration();
		c.name = name;
		c.delete();
		c.series = series;
		c.tester_settings = new String[] {"127.0.0.9", ""};
		c.use_switches = sw;
		c.num_switches = sw ? 1 : 0;
		c.switches[0].model = "964i";
		c.saveAs(name);
	}

	@BeforeClass
	public static void setUp() throws Exception {
		UserSettings.sql_hostname = "";
		UserSettings.test_name = "";
		AccessPermissions p = UserSettings.permissions = new AccessPermissions();
		p.create_edit_sequences = p.select_sequence = p.save_sequence_in_tester = true;
		InterfaceFactory.ni4882_dll = new Ni4882();
		// One configuration per series, named "sqv " plus the series, e.g. "sqv 95x".
		for (String s : Tester.getTesterSeriesList()) config("sqv " + s, s, false);
		config("sqv switches", "95x", true);
		// Removes sequences named "sqv ..." so names the tests save are free.
		tearDownSequences();
		dir = Files.createTempDirectory("sqv").toFile();
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setSize(1280, 800);
		shell.open();
		// The Sequences view is found by tab title, not by position.
		for (TabItem t : Main.openMainWindow(shell).getItems())
			if (t.getText().equals("Sequences")) view = (MainSequenceView) t.getControl();
	}

	static void tearDownSequences() {
		for (String n : TestSequence.getNames())
			if (n.startsWith("sqv ")) {
				// A bare TestSequence with only loaded_name set is enough for delete.
				TestSequence s = new TestSequence();
				s.loaded_name = n;
				s.delete();
			}
	}

	@AfterClass
	public static void tearDown() {
		tearDownSequences();
		for (String n : SystemConfiguration.getNames())
			if (n.startsWith("sqv ")) SystemConfiguration.load(n).delete();
		shell.dispose();
	}

	@SuppressWarnings("unchecked")
	static <T extends Control> java.util.List<T> find(Composite in, Class<T> k) {
		// Keeps the order in which ConfigurationViewTest.all returns the controls under in, so
		// indexes such as get(0) and get(1) pick particular widgets.
		return ConfigurationViewTest.all(in).stream().filter(k::isInstance).map(c -> (T) c).collect(Collectors.toList());
	}

	static void fire(Control c) { c.notifyListeners(SWT.Selection, new Event()); }

	/** A user's click comes to the active window (no window manager gives it back after a dialog). */
	static void click(String text) {
		// Reactivates the window and waits up to 3 s for an active shell; the first button whose
		// text matches exactly then gets Selection, and get() throws when there is none.
		view.getShell().forceActive();
		for (long end = System.currentTimeMillis() + 3000; display.getActiveShell() == null && System.currentTimeMillis() < end;)
			if (!display.readAndDispatch()) Thread.onSpinWait();
		fire(find(view, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().get());
	}

	static void add(String type) {
		// The first combo is the step type; Add appends a step of the type set in it.
		Combo c = find(view, Combo.class).get(0);
		c.setText(type);
		click("Add");
	}

	/**
	 * List 0 holds the saved sequence names, as load uses, and list 1 the steps.
	 */
	static List steps() { return find(view, List.class).get(1); }

	static void select(List l, int i) {
		l.select(i);
		fire(l);
	}

	static void load(String name) {
		List l = find(view, List.class).get(0);
		select(l, java.util.Arrays.asList(l.getItems()).indexOf(name));
	}

	static Text text(int tab, String tip) {
		// Looks in the given tab of the first TabFolder for the first Text whose tool tip or
		// current text equals tip, so text(0, "5.0") finds the field showing 5.0.
		return find((Composite) find(view, TabFolder.class).get(0).getItem(tab).getControl(), Text.class).stream()
				.filter(t -> tip.equals(t.getToolTipText()) || tip.equals(t.getText())).findFirst().get();
	}

	static Text stepName() { return text(0, "Sets a friendly name for the test step."); }

	/**
	 * The status label is the view's last child.
	 */
	static String status() { return ((Label) view.getChildren()[view.getChildren().length - 1]).getText(); }

	static void saveAs(String name) {
		// Queued before the click: Save As opens the modal name prompt, whose event loop runs this
		// task; it types the name into the prompt's first Text and presses its first Button. If no
		// shell has that title, the task does nothing.
		display.asyncExec(() -> {
			for (Shell s : display.getShells())
				if (s.getText().equals("Name the sequence")) {
					find(s, Text.class).get(0).setText(name);
					fire(find(s, Button.class).get(0));
				}
		});
		click("Save As");
	}

	/** Has xdotool answer the next GTK dialog (file chooser, message box) once it is up: keys, a path, Return. */
	static Process gtk(String keys, File path) throws Exception {
		return gtk(keys, path, "exit 0");
	}

	/** As gtk(keys, path), then closes the message box that opens after that dialog with Return. */
	static Process gtkThenMessage(String keys, File path) throws Exception {
		// Keeps the dialog's window in f and waits for a window with a higher id, the message box,
		// before pressing Return; exits 1 if none appears in about 10 s.
		return gtk(keys, path, "f=$w; for i in $(seq 50); do w=$(" + LAST + "); if [ \"$w\" -gt \"$f\" ]; then sleep 0.5; "
				+ "xdotool windowfocus --sync $w; xdotool key Return; exit 0; fi; sleep 0.2; done; exit 1");
	}

	/**
	 * sort -n orders the ids numerically, so tail -1 gives the highest.
	 */
	static final String LAST = "xdotool search --onlyvisible --class SWT | sort -n | tail -1";

	static Process gtk(String keys, File path, String then) throws Exception {
		// The highest SWT window id before the dialog opens; a different value later means a new
		// window is up.
		String before = new String(new ProcessBuilder("sh", "-c", LAST).start().getInputStream().readAllBytes()).trim();
		// With no path only Return is sent; otherwise keys, such as ctrl+l for the GTK location
		// field, come before the typed path.
		String type = (path == null) ? "" : "xdotool key " + keys + "; sleep 0.3; xdotool type " + path + "; sleep 0.3; ";
		// Polls 50 times 0.2 s apart, about 10 s, and pauses half a second so the window can take
		// input; exit 1, seen through waitFor, means no new window appeared.
		return new ProcessBuilder("sh", "-c", "for i in $(seq 50); do w=$(" + LAST + "); if [ \"$w\" != \"" + before
				+ "\" ]; then sleep 0.5; xdotool windowfocus --sync $w; " + type + "xdotool key Return; " + then + "; fi; sleep 0.2; done; exit 1").start();
	}

	static java.util.List<String> json(TestSequence s) {
		// Steps are compared by toString.
		return s.steps.stream().map(TestStep::toString).collect(Collectors.toList());
	}

	@Test
	public void eachSeriesMadeEditedSavedAndLoaded() {
		// For every series a new sequence takes the series of the selected configuration, gets one
		// step of each offered type named after series and type, and must load back unchanged
		// after Save As and New.
		for (String series : Tester.getTesterSeriesList()) {
			UserSettings.configuration_name = "sqv " + series;
			click("New");
			assertEquals(series, view.seq.series);
			for (String t : find(view, Combo.class).get(0).getItems()) {
				add(t);
				stepName().setText(series + " " + t);
			}
			// The DUT model field is found by its current text, the sequence's present model.
			text(2, view.seq.dut_settings.model).setText("M " + series);
			select(steps(), 0);
			// A list line joins number, name, type and stepSummary.
			assertEquals("1. " + series + " " + view.seq.getStep(0).getType() + " - " + view.seq.getStep(0).stepSummary(), steps().getItem(0));
			saveAs("sqv " + series);
			java.util.List<String> saved = json(view.seq);
			click("New");
			assertEquals(0, view.seq.num_steps);
			load("sqv " + series);
			assertEquals(saved, json(view.seq));
			assertEquals("M " + series, view.seq.dut_settings.model);
		}
	}

	@Test
	public void stepsAddedInsertedCopiedMovedDeletedWithTemplate() {
		UserSettings.configuration_name = "sqv 95x";
		click("New");
		add("Pause");
		// The Pause field showing 5.0 is set to 7.5.
		text(0, "5.0").setText("7.5");
		add("Hold");
		add("Pause");
		// The second Pause takes 7.5 from the first while its name stays empty.
		assertEquals("7.5", text(0, "7.5").getText());
		assertEquals("", stepName().getText());
		select(steps(), 0);
		stepName().setText("first");
		click("Copy");
		click("Move Down");
		find(view, Combo.class).get(0).setText("Hold");
		click("Insert");
		select(steps(), 4);
		click("Replace");
		click("Move Up");
		// The order after Copy, Move Down, Insert, Replace and Move Up.
		assertArrayEquals(new String[] {"first", "Hold", "Hold", "Hold", "Pause"}, view.seq.steps.stream().map(TestStep::getName).toArray());
		click("Delete Step");
		assertEquals(4, steps().getItemCount());
		// After Delete Step four steps remain and the last, a Pause, keeps 7.5.
		assertEquals(7.5, ((PauseStep) view.seq.getStep(3)).pause_time, 0);
		saveAs("sqv steps");
		// A second Save As under a taken name is refused; Save then overwrites it.
		saveAs("sqv steps");
		assertTrue(status().startsWith("Cannot save as sqv steps"));
		click("Save");
		assertEquals("Saved sqv steps", status());
		// Select as Default stores the name in UserSettings.test_name; Delete clears it and
		// removes the sequence.
		click("Select as Default");
		assertEquals("sqv steps", UserSettings.test_name);
		click("Delete");
		assertEquals("", UserSettings.test_name);
		assertFalse(java.util.Arrays.asList(TestSequence.getNames()).contains("sqv steps"));
	}

	@Test
	public void importedCsvAndExportedJsonGiveTheSameSteps() throws Exception {
		UserSettings.configuration_name = "sqv 95x";
		File csv = new File(dir, "seq.csv"), exported = new File(dir, "seq.json");
		// A 950 header row, then one row per step; the trailing blank line adds no step.
		Files.writeString(csv.toPath(), "950,MODEL9,Y,N,N,C:\\out,N,N,x,2,N,Y,N,Y,N,200\n"
				+ "GB,25,60,6,Y,1,2,FAST,ORMS,0,100,-3,N,0.001,Bond\n"
				+ "ACW,1500,60,20,Y,1,2,FAST,ARMS,0,5,-3,N,N,4,10,N,Hipot\n"
				+ "GNDLEAKAGE,Y,250,60,Y,1,2,FAST,ARMS,0,5,-3,N,N\n"
				+ "DCIR,500,Y,1,2,FAST,0.5,TIME,N,1,100,6,N,N,0,N,Insul\n"
				+ "PAUSE,1.5\nSWITCH,HHHHLLLL\nHOLD,3,Check the DUT,,,,\n\n");
		// ctrl+l opens the GTK chooser's location field for the typed path.
		Process p = gtk("ctrl+l", csv);
		click("Import");
		assertEquals(0, p.waitFor());
		TestSequence a = view.seq;
		// the configuration uses no switches: its SWITCH row is held instead, and that step opens
		assertArrayEquals(new String[] {"GB", "ACW", "ACI", "DCIR", "Pause", "Hold", "Hold"}, a.steps.stream().map(TestStep::getType).toArray());
		assertEquals("Insul", a.getStep(3).getName());
		assertEquals("MODEL9", a.dut_settings.model);
		assertEquals(7, steps().getItemCount());
		select(steps(), 5);
		// ctrl+a selects the proposed file name so the typed path replaces it.
		p = gtk("ctrl+a", exported);
		click("Export");
		assertEquals(0, p.waitFor());
		p = gtk("ctrl+l", exported);
		click("Import");
		assertEquals(0, p.waitFor());
		// Re-import gives a new TestSequence object with equal steps and settings.
		assertNotSame(a, view.seq);
		assertEquals(json(a), json(view.seq));
		assertEquals(a.tester_settings.toString(), view.seq.tester_settings.toString());
		assertEquals(a.report_settings.toString(), view.seq.report_settings.toString());
	}

	@Test
	public void fileWithoutASequenceRefusedAndTheSequenceKept() throws Exception {
		UserSettings.configuration_name = "sqv 95x";
		click("New");
		TestSequence shown = view.seq;
		File hello = new File(dir, "hello.txt");
		Files.writeString(hello.toPath(), "hello\n");
		// The file dialog is answered and the error message box then closed; the shown sequence
		// object must stay the same.
		Process p = gtkThenMessage("ctrl+l", hello);
		click("Import");
		assertEquals("the message was shown", 0, p.waitFor());
		assertSame(shown, view.seq);
	}

	@Test
	public void defaultSequenceOpensInItsStepEditor() {
		// Saved as "sqv default", so tearDown removes it with the other sqv sequences.
		TestSequence s = new TestSequence("95x");
		s.addStep(new PauseStep());
		assertEquals(0, s.saveAs("sqv default"));
		UserSettings.test_name = "sqv default";
		Shell sh = new Shell(display);
		sh.setSize(1280, 800);
		sh.setLayout(new org.eclipse.swt.layout.FillLayout());
		try {
			TabFolder tabs = new TabFolder(sh, SWT.NONE); // shown after another tab, as in the main window
			new TabItem(tabs, SWT.NONE).setControl(new Composite(tabs, SWT.NONE));
			MainSequenceView v = new MainSequenceView(tabs, SWT.NONE);
			new TabItem(tabs, SWT.NONE).setControl(v);
			sh.open();
			tabs.setSelection(1);
			// Runs all pending events, including those of the tab switch, before checking.
			while (display.readAndDispatch()) { }
			assertEquals("sqv default", v.seq.loaded_name);
			// The step editor in tab 0 must be laid out taller than 100 pixels.
			assertTrue(find(v, TabFolder.class).get(0).getItem(0).getControl().getSize().y > 100);
		} finally {
			sh.dispose();
			// Restored even on failure, since other tests read test_name.
			UserSettings.test_name = "";
		}
	}

	@Test
	public void listTakingTheFocusLoadsNothing() {
		UserSettings.configuration_name = "sqv 95x";
		click("New");
		saveAs("sqv focus");
		click("New");
		add("Pause");
		List l = find(view, List.class).get(0);
		// Focus alone must not load a saved sequence: the unsaved one-step sequence stays.
		l.setFocus();
		while (display.readAndDispatch()) { }
		assertEquals(-1, l.getSelectionIndex());
		assertEquals("", view.seq.loaded_name);
		assertEquals(1, view.seq.num_steps);
	}

	@Test
	public void typedHoldLinesKeptAsLinesAndTheListShowsWhatWasSaved() {
		UserSettings.configuration_name = "sqv 95x";
		click("New");
		add("Hold");
		text(0, "5.0").setText("8.0");
		// The Hold text is the wrapping Text in tab 0.
		find((Composite) find(view, TabFolder.class).get(0).getItem(0).getControl(), Text.class).stream()
				.filter(t -> (t.getStyle() & SWT.WRAP) != 0).findFirst().get().setText("Connect the DUT\nthen press START");
		saveAs("sqv hold");
		// Typed \n line ends are stored as \r\n.
		assertEquals("Connect the DUT\r\nthen press START", ((HoldStep) view.seq.getStep(0)).text);
		assertTrue(steps().getItem(0).endsWith("Hold: 8.0s"));
	}

	@Test
	public void aFileThatIsNoImageLeavesHoldAndPauseWithout() throws Exception {
		UserSettings.configuration_name = "sqv 95x";
		click("New");
		File bad = new File(dir, "bad.png");
		Files.writeString(bad.toPath(), "no image\n");
		for (String t : new String[] {"Hold", "Pause"}) {
			add(t);
			Process p = gtk("ctrl+l", bad);
			// A double click on the image label opens the file chooser; once the text file is
			// chosen the step must keep no image.
			find(view, Label.class).stream().filter(l -> l.getText().contains("Double click")).findFirst().get()
					.notifyListeners(SWT.MouseDoubleClick, new Event());
			assertEquals(0, p.waitFor());
		}
		assertNull(((HoldStep) view.seq.getStep(0)).image);
		assertNull(((PauseStep) view.seq.getStep(1)).image);
	}

	@Test
	public void v7xSwitchKeepsItsRelaysWhenItsSubTypeIsPickedAgain() {
		// Bank 0 of unit 0 starts at 5; after HV and then CONT twice, bank 1 must hold 5 as well.
		Switch sw = new Switch("V7x", "V75/V76/V77", 1, switch_control_t.switch_control_tester_internal);
		sw.unit_info[0].banks[0] = 5;
		Composite e = sw.editor(shell, null);
		try {
			for (String t : new String[] {"HV", "CONT", "CONT"}) { // HV picked again, then CONT twice
				Button b = find(e, Button.class).stream().filter(x -> x.getText().equals(t)).findFirst().get();
				b.setSelection(true);
				fire(b);
			}
			assertEquals(5, sw.unit_info[0].banks[1]);
		} finally {
			e.dispose();
		}
	}

	@Test
	public void a948iSwitchSendsItsBank0ToTheTester() {
		Switch sw = new Switch("95x", "948i", 1, switch_control_t.switch_control_tester_RS232);
		Composite e = sw.editor(shell, null);
		try {
			Button k1 = find(e, Button.class).stream().filter(x -> x.getText().equals("K1")).findFirst().get();
			k1.setSelection(true);
			fire(k1);
			// Checking K1 must yield this exact command line.
			assertEquals("add,switch,0.05,0.25,0,0,0,0,0,0,1", sw.addStep(null, new Nine5xTester()));
		} finally {
			e.dispose();
		}
	}

	@Test
	public void qtRowsReadTheirOwnFields() {
		HoldStep h = new HoldStep(); // a short row: the lines it has
		h.importQt("HOLD,3,Check the DUT");
		assertEquals("Check the DUT", h.text);
		V7xDCW d = new V7xDCW(); // max leakage only
		d.importQt("DCW,500,Y,1,60,0.0,25,Y,-6,N,Y");
		assertTrue(d.no_minimum_limit && !d.no_maximum_limit);
		V7xIR ir = new V7xIR(); // no maximum: the minimum still applies
		ir.importQt("IR,500,60,0,100,0,6,Y,N,N");
		assertEquals("Load: 100.000M\u2126 minimum limit", ir.report(null, ReportSettings.detail_level_t.normal)[1]);
		V7xTesterSettings t = new V7xTesterSettings(); // arc detection on, ramp down fast, stop on failure
		t.importQt("V7x,M,N,N,N,x,N,N,x,2,Y,N,10,0,N,N");
		assertArrayEquals(new String[] {"Ramp down fast", "Sequence stops on failure"}, java.util.Arrays.copyOfRange(t.report(), 3, 5));
	}

	@Test
	public void switchStepsOutsideTheirConfigurationWarned() throws Exception {
		// The sequence is saved under the switches configuration and loaded under sqv 95x, which
		// has none, so a warning box opens; gtk(null, null) only presses Return on it.
		UserSettings.configuration_name = "sqv switches";
		click("New");
		add("Switch");
		saveAs("sqv switch");
		UserSettings.configuration_name = "sqv 95x";
		Process p = gtk(null, null);
		load("sqv switch");
		assertEquals("the warning was shown", 0, p.waitFor());
	}

	@Test
	public void copyCountTypedAwayStillReads() throws Exception {
		Shell sh = new Shell(display);
		sh.setSize(1000, 600);
		try {
			ReportSettings rs = new ReportSettings();
			rs.fail_auto_print = true;
			rs.num_print_copies = 3;
			rs.editor(sh).setSize(1000, 600);
			sh.open();
			sh.forceActive();
			Spinner copies = find(sh, Spinner.class).get(0);
			// Real key presses through xdotool reach the focused spinner; the loop waits up to 3 s
			// for its text to become empty.
			copies.setFocus();
			while (display.readAndDispatch()) { }
			new ProcessBuilder("xdotool", "key", "End", "BackSpace").start().waitFor(); // the focus stays in the spinner
			for (long end = System.currentTimeMillis() + 3000; !copies.getText().isEmpty() && System.currentTimeMillis() < end;)
				display.readAndDispatch();
			assertEquals("", copies.getText());
			// fetch with the spinner text empty keeps the earlier count of 3.
			rs.fetch();
			assertEquals(3, rs.num_print_copies);
		} finally {
			sh.dispose();
		}
	}

	static String saveInTester() {
		click("Save in Tester");
		// Waits up to 5 s while the status still begins with Saving.
		for (long end = System.currentTimeMillis() + 5000; status().startsWith("Saving") && System.currentTimeMillis() < end;)
			if (!display.readAndDispatch()) display.sleep();
		return status();
	}

	@Test
	public void savedInTheTester() throws Exception {
		UserSettings.configuration_name = "sqv 95x";
		assertEquals(new EthernetInterface().strerror(), saveInTester());
		TesterStandIn t = new TesterStandIn(new String[] {"127.0.0.9", "tester", "95x", "952i", "77"});
		// Bound before the thread starts so no save can connect too early; the thread serves two
		// connections, one for each later save that reaches the tester, then closes the socket.
		ServerSocket ss = new ServerSocket(10733, 8, InetAddress.getByName("127.0.0.9"));
		new Thread(() -> {
			try (ss) {
				for (int i = 0; i < 2; i++) t.serve(ss.accept());
			} catch (Exception e) {
			}
		}).start();
		click("New");
		add("GB");
		add("Pause");
		saveAs("sqv tester");
		// The first spinner picks slot 3.
		find(view, Spinner.class).get(0).setSelection(3);
		assertEquals("Saved in the tester in slot 3", saveInTester());
		assertEquals("sqv tester;GB;PAUSE", t.slots.get("3"));
		add("ACW");
		// The ACW field showing 60.0 gets 99999, which the tester refuses with the message of
		// strerror(5).
		text(0, "60.0").setText("99999");
		assertEquals("The tester refused: " + new Nine5xTester().strerror(5), saveInTester());
	}
}
