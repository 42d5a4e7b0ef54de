/*
 * Drives the main window's Configuration tab by finding widgets by class and text and firing
 * Selection events on them directly. Results are checked in the window, in UserSettings and by
 * loading rows back with SystemConfiguration. All tests share the one shell opened in setUp. They
 * reuse the names "cvt A" and "cvt B", which setUp deletes first so rows left by an earlier run do
 * not make save-as fail. A modal dialog blocks inside click, so answer queues the dialog's
 * handling ahead of that click.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Configuration tab of the main window (Xvfb, MariaDB on localhost, tester stand-ins started
 * here on 127.0.0.62 and .63). Dialogs are answered by runnables that their own event loop runs.
 */
public class ConfigurationViewTest {
	static Display display;
	static Shell shell;

	@BeforeClass
	public static void setUp() throws Exception {
		UserSettings.sql_hostname = "";
		UserSettings.configuration_name = "";
		AccessPermissions p = UserSettings.permissions = new AccessPermissions();
		// Grants the three permissions the tests need; permissionsLimitTheView turns two of them
		// off and restores them afterwards.
		p.create_edit_configuration = p.select_configuration = p.test_communications = true;
		InterfaceFactory.loadDlls();
		standIn("127.0.0.62", "95x", "952i");
		standIn("127.0.0.63", "V7x", "V75");
		for (String n : new String[] {"cvt A", "cvt B"}) {
			SystemConfiguration c = new SystemConfiguration();
			c.name = n;
			c.delete();
		}
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setSize(1280, 800);
		shell.open();
		Main.openMainWindow(shell);
	}

	static ArrayList<Process> stand_ins = new ArrayList<>();

	/**
	 * Starts TesterStandIn in a child JVM with this JVM's classpath and discards its output. Then
	 * it tries an Ethernet open until one succeeds or 10 s pass, and fails class setup if none
	 * does.
	 */
	static void standIn(String host, String series, String model) throws Exception {
		stand_ins.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"TesterStandIn", host, "tester", series, model, "12345").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
		// The loop's update step is the 100 ms sleep, so each failed open waits before the next
		// try.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			EthernetInterface io = new EthernetInterface();
			if (io.open(new String[] {host}) == 0) { io.close(); return; }
		}
		fail("no stand-in on " + host);
	}

	@AfterClass
	public static void tearDown() {
		shell.dispose();
		for (Process p : stand_ins) p.destroy();
	}

	/**
	 * Depth-first list of every descendant, each parent before its children, which fixes the order
	 * in which find meets controls.
	 */
	static ArrayList<Control> all(Composite c) {
		ArrayList<Control> l = new ArrayList<>();
		for (Control k : c.getChildren()) {
			l.add(k);
			if (k instanceof Composite) l.addAll(all((Composite) k));
		}
		return l;
	}

	@SuppressWarnings("unchecked")
	static <T extends Control> T find(Composite in, Class<T> k, String text) {
		for (Control c : all(in))
			if (k.isInstance(c) && (text == null || text.equals(c instanceof Button ? ((Button) c).getText()
					: c instanceof Label ? ((Label) c).getText() : c instanceof Combo ? String.join(",", ((Combo) c).getItems()) : null)))
				return (T) c;
		throw new AssertionError("no " + k.getSimpleName() + " " + text);
	}

	static void click(Composite in, String text) {
		Button b = find(in, Button.class, text);
		// notifyListeners does not change a radio or check button's state, so the selection is set
		// first to match what a real click would do.
		if ((b.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0) b.setSelection(true);
		b.notifyListeners(SWT.Selection, new Event());
	}

	static void choose(Combo c, String item) {
		// setText alone sends no Selection event, so one is fired by hand after it.
		c.setText(item);
		c.notifyListeners(SWT.Selection, new Event());
	}

	static Combo series() { return find(shell, Combo.class, String.join(",", Tester.getTesterSeriesList())); }

	/**
	 * The first List found depth-first is taken as the configuration list.
	 */
	static List configs() { return find(shell, List.class, null); }

	/** Runs action in the dialog titled title once it is up. */
	static void answer(String title, java.util.function.Consumer<Shell> action) {
		answer(title, action, 100);
	}

	/**
	 * Each try runs on a later pass of whichever event loop is spinning, including a modal
	 * dialog's own. Once tries reaches 0, the request is dropped without running action.
	 */
	static void answer(String title, java.util.function.Consumer<Shell> action, int tries) {
		display.asyncExec(() -> {
			for (Shell s : display.getShells())
				if (title.equals(s.getText()) && s.isVisible()) { action.accept(s); return; }
			if (tries > 0) answer(title, action, tries - 1);
		});
	}

	static void saveAs(String name) {
		// The answer is queued before the click because the click opens the modal dialog and does
		// not return until it closes.
		answer("Name the configuration", d -> { find(d, Text.class, null).setText(name); click(d, "OK"); });
		click(shell, "Save As");
	}

	static String status() {
		Control[] c = find(shell, MainConfigurationView.class, null).getChildren();
		// The status line is taken to be the view's last child, a Label.
		return ((Label) c[c.length - 1]).getText();
	}

	@Test
	public void makeSaveLoadSelectDelete() {
		click(shell, "New");
		choose(series(), "95x");
		click(shell, "Ethernet");
		find(shell, Text.class, null).setText("10.0.0.7");
		saveAs("cvt A");
		assertTrue(Arrays.asList(configs().getItems()).contains("cvt A"));
		SystemConfiguration c = SystemConfiguration.load("cvt A");
		assertEquals("95x", c.series);
		assertEquals("10.0.0.7", c.tester_settings[0]);
		// A second save-as under the same name hits the taken-name message.
		saveAs("cvt A");
		assertEquals("Cannot save as cvt A: the name is taken.", status());

		click(shell, "New");
		// New resets the series to V10x, so the 95x seen next can only come from loading "cvt A".
		assertEquals("V10x", series().getText());
		configs().setSelection(new String[] {"cvt A"});
		configs().notifyListeners(SWT.Selection, new Event());
		assertEquals("95x", series().getText());
		click(shell, "Select as Default");
		assertEquals("cvt A", UserSettings.configuration_name);
		click(shell, "Delete");
		assertFalse(Arrays.asList(configs().getItems()).contains("cvt A"));
		// Deleting the default configuration also clears the default name.
		assertEquals("", UserSettings.configuration_name);
	}

	@Test
	public void listTakingTheFocusLoadsNothing() {
		SystemConfiguration c = new SystemConfiguration();
		c.series = "95x";
		c.saveAs("cvt A");
		Shell s = new Shell(display);
		s.setSize(800, 500);
		try {
			new MainConfigurationView(s, SWT.NONE).setSize(800, 500);
			s.open();
			// Dispatches events for up to 3 s until the new shell is active, so setFocus gives the
			// list a real focus event.
			for (long end = System.currentTimeMillis() + 3000; display.getActiveShell() != s && System.currentTimeMillis() < end;)
				display.readAndDispatch();
			find(s, List.class, null).setFocus();
			while (display.readAndDispatch());
			// -1 means no item is selected, so the focus event alone chose nothing.
			assertEquals(-1, find(s, List.class, null).getSelectionIndex());
		} finally {
			s.dispose();
			c.delete();
		}
	}

	@Test
	public void switchAddedAndDeletedThroughDialog() {
		click(shell, "New");
		click(shell, "Use switches");
		choose(find(shell, Combo.class, "948i,964i,M10x"), "M10x");
		answer("Switch Connection Settings", d -> {
			// The GPIB choice is expected to be hidden when no GPIB driver is loaded.
			assertFalse("no GPIB driver here", find(d, Button.class, "GPIB").getVisible());
			click(d, "Ethernet");
			find(d, Text.class, null).setText("127.0.0.5");
			click(d, "OK");
		});
		click(shell, "Add...");
		List sw = find(find(shell, Button.class, "Add...").getParent(), List.class, null);
		assertArrayEquals(new String[] {"#1 Ethernet 127.0.0.5"}, sw.getItems());
		saveAs("cvt B");
		SystemConfiguration c = SystemConfiguration.load("cvt B");
		assertTrue(c.use_switches);
		assertEquals(1, c.num_switches);
		assertEquals("M10x", c.switches[0].model);
		assertEquals(InterfaceFactory.physical_interface_t.physical_ethernet, c.switches[0].pc_interface);

		sw.select(0);
		// The queued answer runs inside the dialog that the Edit... click below opens: Verify,
		// then Delete.
		answer("Switch Connection Settings", d -> { click(d, "Verify"); click(d, "Delete"); });
		click(shell, "Edit...");
		assertEquals(0, sw.getItemCount());
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;)
			display.readAndDispatch(); // the check ends after the dialog has closed
		click(shell, "Save");
		c = SystemConfiguration.load("cvt B");
		assertEquals(0, c.num_switches);
		// After the deletion the count is 0, yet switches[0] still holds M10x.
		assertEquals("M10x", c.switches[0].model);
		// Clears the row "cvt B" so a later run can save under the name again.
		click(shell, "Delete");
	}

	static String verify(String host) {
		click(shell, "Ethernet");
		find(shell, Text.class, null).setText(host);
		// Waits up to 5 s while the label still starts with "Verifying", sleeping whenever no
		// events are pending.
		click(shell, "Verify");
		Label l = find(shell, Label.class, "Verifying...");
		long end = System.currentTimeMillis() + 5000;
		while (l.getText().startsWith("Verifying") && System.currentTimeMillis() < end)
			if (!display.readAndDispatch()) display.sleep();
		return l.getText();
	}

	@Test
	public void verifyAsksTheTester() {
		click(shell, "New");
		assertEquals("Model:952i SN:12345", verify("127.0.0.62"));
		// For an unresolvable host, the label must equal the error text a new EthernetInterface
		// reports.
		assertEquals(new EthernetInterface().strerror(), verify("no-such-host.invalid"));
	}

	@Test
	public void verifyAndSaveRespectSwitchingValid() {
		click(shell, "New");
		choose(series(), "V7x");
		click(shell, "Use switches");
		Combo model = find(shell, Combo.class, "948i,964i,M10x,V75/V76/V77");
		choose(model, "948i");
		// A 948i switch with a V75 tester: verify names the model but adds the mismatch, and
		// save-as is refused with the status below.
		assertEquals("Model:V75 SN:12345: the switches do not suit it", verify("127.0.0.63"));
		click(shell, "Save As");
		assertEquals("The switches do not suit the V75 tester.", status());
		choose(model, "V75/V76/V77");
		assertEquals("Model:V75 SN:12345", verify("127.0.0.63"));
	}

	@Test
	public void permissionsLimitTheView() {
		AccessPermissions p = UserSettings.permissions;
		p.create_edit_configuration = p.test_communications = false;
		Shell s = new Shell(display);
		try {
			new MainConfigurationView(s, SWT.NONE);
			for (String b : new String[] {"New", "Save", "Save As", "Delete", "Verify", "Add..."})
				assertFalse(b, find(s, Button.class, b).isEnabled() && find(s, Button.class, b).getParent().isEnabled());
			assertTrue(find(s, Button.class, "Select as Default").isEnabled());
		} finally {
			// Restored in finally because UserSettings.permissions is shared by every test in the
			// class.
			p.create_edit_configuration = p.test_communications = true;
			s.dispose();
		}
	}
}
