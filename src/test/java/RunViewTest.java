/*
 * Drives the Run tab end to end: setUp starts four TesterStandIn threads on 127.0.0.41..44, saves
 * one system configuration per address and two sequences under the run's TAG, then opens the main
 * window and takes its first tab. Each test picks a configuration, sequence and serial number
 * through choose and presses Run. The run helper then pumps the SWT event loop until the view
 * stops running and finds the saved record with SequenceResults.query. Records found are collected
 * in made so tearDown can delete them along with the sequences and configurations. All tests share
 * one view, so each starts from whatever the last one left in its widgets.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Run tab of the main window (Xvfb, MariaDB on localhost) runs sequences on tester stand-ins
 * over Ethernet (127.0.0.41..44, five times faster than real time, each with its own DUT) and
 * keeps their records. RVT_SHOT=<file> takes a screenshot of the display in the middle of a run.
 */
public class RunViewTest {
	/**
	 * A suffix of the clock keeps names apart between runs; a clock ending in ...123456 gives
	 * RVT123456, and every sequence and configuration name starts with it.
	 */
	static final String TAG = "RVT" + System.currentTimeMillis() % 1000000;
	/**
	 * The $M and $S tokens are left for MainRunView.reportPath to fill from a record, and the
	 * tests only locate report files through that method.
	 */
	static final String CSV = System.getProperty("java.io.tmpdir") + "/" + TAG + "_$M_$S.csv";
	/**
	 * OVER_MAX is the status expected for a step whose measurement is over its limit and, in the
	 * failing 95x run, for the whole record.
	 */
	static final int NOT_RUN = Tester.NOT_RUN, OVER_MAX = 1 << 9;
	static Display display;
	static Shell shell;
	static MainRunView view;
	/**
	 * Every record found by run, so tearDown can remove them even when a later assertion in the
	 * same test fails.
	 */
	static ArrayList<SequenceResults> made = new ArrayList<>();

	/**
	 * Starts a TesterStandIn on a daemon thread, so it cannot keep the JVM alive, and blocks until
	 * host accepts a connection on port 10733: up to 51 tries 100 ms apart, about five seconds,
	 * before the assertion fails.
	 */
	static void standIn(String host, String series, String model, String dut) throws Exception {
		Thread t = new Thread(() -> {
			try {
				TesterStandIn.main(new String[] {host, "tester", series, model, "SN" + host.substring(8), "-t", "0.2", "-d", dut});
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		for (int i = 0; ; i++) {
			// Only a successful connect matters; the probe socket is closed at once.
			try (Socket s = new Socket(host, 10733)) {
				return;
			} catch (IOException e) {
				assertTrue("stand-in on " + host, i < 50);
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Deletes any configuration already stored under the name, then saves a fresh one whose tester
	 * is at host; saveAs must return 0.
	 */
	static void config(String name, String series, String host) {
		SystemConfiguration c = new SystemConfiguration();
		c.name = name;
		c.delete();
		c.series = series;
		c.tester_settings = new String[] {host, ""};
		assertEquals(0, c.saveAs(name));
	}

	/**
	 * Removes any stored sequence of that name so the later saveAs starts from the given steps
	 * alone; the sequence is not saved here.
	 */
	static TestSequence sequence(String name, String series, TestStep... steps) {
		TestSequence s = new TestSequence(series);
		s.loaded_name = name;
		s.delete();
		for (TestStep t : steps) s.addStep(t);
		return s;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		UserSettings.init();
		UserSettings.sql_hostname = "";
		UserSettings.user_name = "rvt";
		UserSettings.permissions = new AccessPermissions();
		UserSettings.permissions.run_test = UserSettings.permissions.select_sequence = true;
		Registration.init();
		Registration.load();
		System.setIn(new ByteArrayInputStream(new byte[0])); // the stand-ins' front panels stay idle
		standIn("127.0.0.41", "95x", "952i", "r=0.05");
		standIn("127.0.0.42", "95x", "952i", "r=0.2");
		standIn("127.0.0.43", "V7x", "V73", "c=1e-9");
		standIn("127.0.0.44", "V7x", "V73", "c=5e-9");
		config(TAG + " 95 pass", "95x", "127.0.0.41");
		config(TAG + " 95 fail", "95x", "127.0.0.42");
		config(TAG + " V7 pass", "V7x", "127.0.0.43");
		config(TAG + " V7 fail", "V7x", "127.0.0.44");

		Nine5xGB gb = new Nine5xGB();
		gb.dwell_time = 5;
		Nine5xACW acw = new Nine5xACW();
		acw.dwell_time = 5;
		HoldStep hold = new HoldStep();
		hold.text = "Connect the next DUT";
		TestSequence s = sequence(TAG + " 95", "95x", gb, acw, hold);
		// A six-character serial number is required, which
		// aMissingSerialNumberStopsTheRunBeforeItStarts relies on, and the CSV is saved only when
		// a run fails.
		s.dut_settings.require_serial_number = true;
		s.dut_settings.serial_number_length = 6;
		s.report_settings.fail_auto_save_csv = true;
		s.report_settings.CSV_path = CSV;
		assertEquals(0, s.saveAs(s.loaded_name));

		V7xACW v_acw = new V7xACW();
		v_acw.dwell_time = 5;
		V7xGB v_gb = new V7xGB();
		v_gb.dwell_time = 3;
		s = sequence(TAG + " V7", "V7x", v_acw, v_gb);
		// Maps the model TAG-MAP to this sequence, for aMappedModelLoadsItsSequence.
		s.dut_settings.model_map.add(TAG + "-MAP");
		assertEquals(0, s.saveAs(s.loaded_name));

		display = Display.getDefault();
		shell = new Shell(display);
		shell.setSize(1280, 800);
		shell.open();
		TabFolder tabs = Main.openMainWindow(shell);
		// The Run view is the control of tab 0.
		view = (MainRunView) tabs.getItem(0).getControl();
	}

	@AfterClass
	public static void tearDown() {
		// Records are removed first, in one call; configurations are loaded by name before they
		// can be deleted.
		SequenceResults.delete(made.toArray(new SequenceResults[0]));
		for (String n : new String[] {TAG + " 95", TAG + " V7"}) TestSequence.load(n).delete();
		for (String n : new String[] {" 95 pass", " 95 fail", " V7 pass", " V7 fail"}) SystemConfiguration.load(TAG + n).delete();
		shell.dispose();
	}

	/**
	 * Sets the configuration before firing Show so the view reacts to it as when its tab is shown,
	 * then fires Selection so it acts on the sequence just set. Model M1 is used by every run and
	 * matched by run's query.
	 */
	static void choose(String configuration, String sequence, String sn) {
		UserSettings.configuration_name = configuration;
		view.notifyListeners(SWT.Show, new Event());
		view.comboSequence.setText(sequence);
		view.comboSequence.notifyListeners(SWT.Selection, new Event());
		view.textModel.setText("M1");
		view.textSerial.setText(sn);
	}

	// Runs the sequence to its end, continuing each step that waits, and returns its record
	static SequenceResults run(String configuration, String sequence, String sn, int... step_status) throws Exception {
		choose(configuration, sequence, sn);
		// t0 is the lower bound of the query that finds this run's record.
		long t0 = System.currentTimeMillis();
		view.btnRun.notifyListeners(SWT.Selection, new Event());
		// If Run did not start, the status label text, such as a serial number message, is shown
		// as the failure message.
		assertTrue(view.lblStatus.getText(), view.running);
		// A screenshot is taken only during the 95 pass run, and only when RVT_SHOT is set.
		String shot = configuration.endsWith("95 pass") ? System.getenv("RVT_SHOT") : null;
		while (view.running) {
			// Fails after 60 s of wall time; readAndDispatch runs the view's updates and sleep
			// waits when no event is queued.
			assertTrue("the run ends", System.currentTimeMillis() - t0 < 60000);
			if (!display.readAndDispatch()) display.sleep();
			// A visible Continue button means a step is waiting, such as the HoldStep of the 95
			// sequence; pressing it lets the run go on.
			if (view.btnContinue.getVisible()) view.btnContinue.notifyListeners(SWT.Selection, new Event());
			// Waits for step 2 with more than three chart points, then ImageMagick's import grabs
			// the root window of $DISPLAY; clearing shot keeps it to one picture.
			if (shot != null && view.lblStep.getText().startsWith("Step 2") && view.metricDisplays[1].data.length > 3) {
				new ProcessBuilder("import", "-display", System.getenv("DISPLAY"), "-window", "root", shot).start().waitFor();
				shot = null;
			}
		}
		assertTrue(view.lblStatus.getText(), view.lblStatus.getText().endsWith("The result is saved."));
		// Exactly one match is expected: user rvt, model M1 and a serial number used once per test
		// pin it down inside a window one millisecond wider than the run.
		SequenceResults found[] = SequenceResults.query(t0 - 1, System.currentTimeMillis() + 1, "rvt", sequence, "M1", sn, "", "", "", 0, 0);
		assertEquals(1, found.length);
		made.add(found[0]);
		SequenceResults r = found[0].load();
		// Not-run steps are kept in the record, so a failing 95 run still has three step results.
		assertEquals(step_status.length, r.num_steps);
		for (int i = 0; i < r.num_steps; i++) assertEquals("step " + (i + 1), step_status[i], r.step_results[i].status);
		// The result label is checked against the first step, which is the step that fails in
		// every failing run here.
		assertEquals((step_status[0] == 0) ? "PASSED" : "FAILED", view.lblResult.getText());
		return r;
	}

	/**
	 * Relative tolerance of 2 %: near(10, x) accepts 9.8 to 10.2, while an expected 0 would need
	 * an exact match.
	 */
	static void near(double expected, float actual) {
		assertEquals(expected, actual, Math.abs(expected) * 0.02);
	}

	@Test
	public void a95xSequenceRunsAndIsKept() throws Exception {
		SequenceResults r = run(TAG + " 95 pass", TAG + " 95", "A00001", 0, 0, 0);
		assertEquals(0, r.status);
		assertEquals("952i", r.tester_model);
		assertEquals("SN41", r.tester_sn);
		near(10, r.step_results[0].final_metrics[0]);
		near(0.05, r.step_results[0].final_metrics[1]);
		assertTrue(r.step_results[0].chart_data[1].length > 2);
		near(1000, r.step_results[1].final_metrics[0]);
		near(1000 * 2 * Math.PI * 60 * 1e-9, r.step_results[1].final_metrics[1]);
		// A passing run writes no CSV, since only fail_auto_save_csv is set.
		assertFalse(new File(MainRunView.reportPath(CSV, r)).exists());

		// The bond is over its limit: GB fails, the rest is not run, the CSV is saved on failure
		r = run(TAG + " 95 fail", TAG + " 95", "A00002", OVER_MAX, NOT_RUN, NOT_RUN);
		assertEquals(OVER_MAX, r.status);
		near(0.2, r.step_results[0].final_metrics[1]);
		File csv = new File(MainRunView.reportPath(CSV, r));
		assertTrue(csv.getPath(), csv.exists());
		// The failing row carries the quoted serial number and user, then Failed.
		assertTrue(Files.readString(csv.toPath()).contains("\"A00002\",\"rvt\",Failed"));
		csv.delete();
	}

	@Test
	public void aV7xSequenceRunsAndIsKept() throws Exception {
		SequenceResults r = run(TAG + " V7 pass", TAG + " V7", "B1", 0, 0);
		assertEquals("V73", r.tester_model);
		near(1000, r.step_results[0].final_metrics[0]);
		near(1000 * 2 * Math.PI * 60 * 1e-9, r.step_results[0].final_metrics[1]);
		near(0.05, r.step_results[1].final_metrics[1]);

		// Five times the capacitance: the leakage is over its limit and the sequence stops
		r = run(TAG + " V7 fail", TAG + " V7", "B2", OVER_MAX, NOT_RUN);
		// With c=5e-9 the expected leakage is five times 3.77e-4, about 1.88e-3.
		near(1000 * 2 * Math.PI * 60 * 5e-9, r.step_results[0].final_metrics[1]);
		assertArrayEquals(new String[] {"DUT Breakdown detected", "Error fault"}, r.tester.decodeStatusFlags(1 << 3 | 1 << 17));
	}

	@Test
	public void aMissingSerialNumberStopsTheRunBeforeItStarts() {
		long t0 = System.currentTimeMillis();
		// An empty serial number and a five-character one, A0001, one short of six, are each
		// refused before a run starts.
		for (String sn : new String[] {"", "A0001"}) {
			choose(TAG + " 95 pass", TAG + " 95", sn);
			view.btnRun.notifyListeners(SWT.Selection, new Event());
			assertFalse(view.running);
			assertEquals(sn.isEmpty() ? "Enter the DUT serial number." : "The serial number must have 6 characters.", view.lblStatus.getText());
		}
		// No record of the sequence may exist for any user in the window, so neither refusal saved
		// anything.
		assertEquals(0, SequenceResults.query(t0 - 1, System.currentTimeMillis() + 1, "", TAG + " 95", "", "", "", "", "", 0, 0).length);
	}

	@Test
	public void aMappedModelLoadsItsSequence() {
		// Typing TAG-MAP and pressing Enter (DefaultSelection) switches the combo to the V7
		// sequence mapped in setUp; the configuration still names a 95x tester, so Run is refused
		// with the series mismatch.
		choose(TAG + " 95 pass", TAG + " 95", "A00003");
		view.textModel.setText(TAG + "-MAP");
		view.textModel.notifyListeners(SWT.DefaultSelection, new Event());
		assertEquals(TAG + " V7", view.comboSequence.getText());
		view.btnRun.notifyListeners(SWT.Selection, new Event());
		assertFalse(view.running);
		assertEquals("The sequence is for V7x testers, the configuration for 95x ones.", view.lblStatus.getText());
	}
}
