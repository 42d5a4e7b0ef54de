/*
 * Checks the 95x and V10x withstand and leakage steps made by the two factories. For each step it
 * checks the "add" command built from its settings, loading from CSV import rows, the CSV and
 * report lines made from the shared RSLT row, and how monitor parses replies. It also checks that
 * fetch writes back what was typed in the editor, and that steps survive a save and load through
 * TestSequence. scripted stands in for the instrument link: it records every write and serves
 * queued replies one character per read. V10x steps are held to the same command strings as their
 * 95x counterparts.
 */
import static org.junit.Assert.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The 95x/V10x withstand (ACW, DCW) and leakage current (ACI, DCI) steps as the factories and
 * TestSequence join them.
 */
public class Nine5xStepsATest {

	// status,time,-,drive,-,breakdown,-,max,min,avg,final,2nd check x4,arc max,min,avg,final
	static final String RSLT = "0,12.5,0,1000.0,0,0.002,0,4.0E-4,1.0E-4,2.5E-4,3.0E-4,,,,,0.005,0.001,0.002,0.003";

	/**
	 * Arc detection is switched on so that the arc fields appear in the command, the CSV row and
	 * the report.
	 */
	static Nine5xACW arcAcw() {
		Nine5xACW s = (Nine5xACW) new Nine5xStepFactory().newStep("ACW");
		s.arc_settings.enabled = true;
		return s;
	}

	@Test
	public void addStepFromSettings() {
		StepFactory f = new Nine5xStepFactory();
		// The default ACW reads as 1000 V at 60 Hz with a 15 mA breakdown limit, a 1.5 s ramp, a
		// 60 s dwell and 0 to 1 mA limits, as the full report below spells out; with arc off, the
		// two arc fields stay empty.
		assertEquals("add,ACW,1000.0,60.0,0.015,1.5,60.0,rmsa,0.0,0.001,,,Fast,abort,iso", f.newStep("ACW").addStep(null, null));
		Nine5xACW dcw = (Nine5xACW) f.newStep("DCW");
		// At a rate of 500 V/s the 1000 V level gives a 2.0 s ramp in the command; user_terminated
		// leaves the dwell field empty, and arc on fills in 4 and 10.
		dcw.ramp_units = TestStep.RAMP_IS_RATE;
		dcw.ramp_setting = 500;
		dcw.user_terminated = true;
		dcw.grounding = TestStep.GROUND_GROUNDED;
		dcw.continue_on_failure = true;
		dcw.arc_settings.enabled = true;
		assertEquals("add,DCW,1000.0,0.015,2.0,,amps,0.0,2.5E-5,4,10,Fast,cont,gnd", dcw.addStep(null, null));
		// Setting continue_on_failure is expected to make needsContinue report true.
		assertTrue(dcw.needsContinue());
		assertEquals("add,ACI,250.0,60.0,1.5,10.0,rmsa,0.0,5.0E-4,Fast,abort,iso", f.newStep("ACI").addStep(null, null));
		Nine5xACW dci = (Nine5xACW) f.newStep("DCI");
		// DISCHARGE_NONE sends "None" where the default sends "Fast".
		dci.discharge_ramp_type = TestStep.DISCHARGE_NONE;
		assertEquals("add,DCI,250.0,1.5,10.0,amps,0.0,5.0E-4,None,abort,iso", dci.addStep(null, null));
		StepFactory v = new V10xStepFactory();
		// Each V10x class is named as the 95x type prefixed with V10x, and must keep the same type
		// name and build the same command.
		for (String t : new String[] {"ACW", "DCW", "ACI", "DCI"}) {
			assertEquals("V10x" + t, v.newStep(t).getClass().getName());
			assertEquals(f.newStep(t).addStep(null, null), v.newStep(t).addStep(null, null));
			assertEquals(t, v.newStep(t).getType());
		}
		HoldStep hold = new HoldStep(); // the V10x hold always sends both message fields, quoted
		hold.text = "Check";
		// The hold time is read from the step itself, so the expected string does not fix its
		// default.
		assertEquals("add,hold," + hold.hold_time + ",'Check',''", hold.addStep(null, new V10xTester()));
	}

	@Test
	public void csvImportRows() {
		for (StepFactory f : new StepFactory[] {new Nine5xStepFactory(), new V10xStepFactory()}) {
			// The expected class name prefix shows which series the factory should have built.
			String p = f.getSeriesName().equals("95x") ? "Nine5x" : "V10x";
			// The row's 1 and 5 with exponent -4 become the 1.0E-4 and 5.0E-4 limits; N then 500
			// make a rate, so the ramp is 1500 / 500 = 3.0 s.
			Nine5xACW s = (Nine5xACW) TestSequence.loadStep(f, "ACW,1500,50,20,N,500,30,NONE,AQUAD,1,5,-4,Y,Y,8,12,Y,Wall", "", 0, null);
			assertEquals(p + "ACW", s.getClass().getName());
			assertEquals("add,ACW,1500.0,50.0,0.02,3.0,30.0,quada,1.0E-4,5.0E-4,8,12,None,cont,gnd", s.addStep(null, null));
			assertEquals("Wall", s.getName());
			assertEquals(TestStep.RAMP_IS_RATE, s.ramp_units);
			assertEquals(500, s.ramp_setting, 0);
			// A row with no name field leaves getName returning the type, "DCW"; 0.05 with
			// exponent -3 becomes 5.0E-5.
			s = (Nine5xACW) f.loadStep("DCW,2000,10,Y,2,60,FAST,0,0.05,-3,N,N,4,10,N");
			assertEquals(p + "DCW", s.getClass().getName());
			assertEquals("add,DCW,2000.0,0.01,2.0,60.0,amps,0.0,5.0E-5,,,Fast,abort,iso", s.addStep(null, null));
			assertEquals("DCW", s.getName());
			// GNDLEAKAGE is split by its second field: Y builds an ACI (here) and N builds a DCI
			// (the next row); AS RAMP gives the "Ramp" discharge.
			s = (Nine5xACW) f.loadStep("GNDLEAKAGE,Y,120,60,Y,1,5,AS RAMP,ARMS,0,3.5,-3,N,N,Lk");
			assertEquals(p + "ACI", s.getClass().getName());
			assertEquals("add,ACI,120.0,60.0,1.0,5.0,rmsa,0.0,0.0035,Ramp,abort,iso", s.addStep(null, null));
			assertEquals("Lk", s.name);
			// 2 with exponent -3 gives the 0.002 maximum; the final Y gives "gnd".
			s = (Nine5xACW) f.loadStep("GNDLEAKAGE,N,120,Y,1,5,BAD,0,2,-3,N,Y");
			assertEquals(p + "DCI", s.getClass().getName());
			// an unknown discharge keyword keeps the default
			assertEquals("add,DCI,120.0,1.0,5.0,amps,0.0,0.002,Fast,abort,gnd", s.addStep(null, null));
		}
	}

	@Test
	public void csvRowsFromSettingsAndResult() {
		Nine5xACW acw = arcAcw();
		// With arc on, the row ends with the arc limits 0.01 and 4 followed by RSLT's four arc
		// readings, fields 15 to 18.
		assertEquals("60.0,1000.0,1000.0,60.0,0.015,0.002,rmsa,0.001,0.0,4.0E-4,1.0E-4,2.5E-4,3.0E-4,,,,,,,,0.01,4,0.005,0.001,0.002,0.003",
				acw.makeCsv(null, RSLT));
		String heading = new Nine5xTester().csvStepHeading();
		// Every step row must be exactly as wide as the heading less three columns, whether or not
		// a result is supplied.
		int columns = heading.split(",").length - 3;
		for (String t : new String[] {"ACW", "DCW", "ACI", "DCI"}) {
			Nine5xACW s = (Nine5xACW) new Nine5xStepFactory().newStep(t);
			s.user_terminated = true;
			// The -1 limit keeps trailing empty fields, so empty columns still count toward the
			// width.
			String[] empty = s.makeCsv(null, null).split(",", -1);
			String[] full = s.makeCsv(null, RSLT).split(",", -1);
			assertEquals(columns, empty.length);
			assertEquals(columns, full.length);
			// Without a result the time column is empty; with RSLT and user_terminated it carries
			// the elapsed 12.5 from field 1.
			assertEquals("", empty[0]);
			assertEquals("12.5", full[0]);
			// The frequency column is filled only for AC types, and the breakdown column only for
			// withstand types.
			assertEquals(s.isAc() ? "60.0" : "", full[3]);
			assertEquals(s.isWithstand() ? "0.002" : "", full[5]);
		}
		// The pair is the drive value from field 3 and the 2.5E-4 in field 9, the column the
		// header marks avg.
		assertArrayEquals(new float[] {1000f, 2.5e-4f}, acw.extractFinal(RSLT), 0);
	}

	@Test
	public void reportsAtEveryDetailLevel() {
		Nine5xACW acw = arcAcw();
		Nine5xACW dci = (Nine5xACW) new Nine5xStepFactory().newStep("DCI");
		// The rows give report lengths per detail level ordinal for the arc ACW and the DCI;
		// without a result, brief gives one line and every other level gives a fixed length.
		int[][] sizes = {{1, 4, 5, 5, 5}, {1, 2, 3, 3, 3}};
		for (ReportSettings.detail_level_t l : ReportSettings.detail_level_t.values()) {
			assertEquals(sizes[0][l.ordinal()], acw.report(null, RSLT, l).length);
			assertEquals(sizes[1][l.ordinal()], dci.report(null, RSLT, l).length);
			assertEquals(l == ReportSettings.detail_level_t.brief ? 1 : 5, acw.report(null, l).length);
			assertEquals(l == ReportSettings.detail_level_t.brief ? 1 : 3, dci.report(null, l).length);
		}
		// The 0.002 A breakdown is shown as 2.000mA at the 1000 V drive, and the leakage range
		// runs from field 8 (min) to field 7 (max).
		assertArrayEquals(new String[] {"ACW @ 1000.0V/60.0Hz for 60.0s", "Ramp: 1.5s, Discharge: Fast",
				"Breakdown: 2.000mA @ 1000.000V (15.000mA limit)",
				"RMS Leakage: 100.000uA to 400.000uA, Avg:250.000uA, Final:300.000uA (0.000A to 1.000mA limits)",
				"ARC: 1.000mA to 5.000mA, Avg:2.000mA, Final:3.000mA (Limit 10mA for 4us)"},
				acw.report(null, RSLT, ReportSettings.detail_level_t.full));
		// With a result, a user-terminated step shows its elapsed 12.5 s; without one, it says
		// "user terminated" and lists the ramp line.
		dci.user_terminated = true;
		assertArrayEquals(new String[] {"DCI @ 250.0V for 12.5s", "DC Leakage: 100.000uA to 400.000uA (0.000A to 500.000uA limits)"},
				dci.report(null, RSLT, ReportSettings.detail_level_t.normal));
		assertArrayEquals(new String[] {"DCI @ 250.0V user terminated", "Ramp: 1.5s, Discharge: Fast", "DC Leakage: 0.000A to 500.000uA"},
				dci.report(null, ReportSettings.detail_level_t.normal));
	}

	/** An interface that records what is sent and answers from replies. */
	static Interface scripted(StringBuilder sent, StringBuilder replies) {
		// open always succeeds, and write appends every byte to sent; read returns 0 once the
		// queue is empty, which monitor must then handle.
		return new Interface() {
			protected int open(String[] p) { return 0; }
			protected void close() { }
			protected int write(byte[] b, int l) { sent.append(new String(b, 0, l)); return l; }
			protected int read(byte[] b, int l) {
				if (replies.length() == 0) return 0;
				b[0] = (byte) replies.charAt(0);
				replies.deleteCharAt(0);
				return 1;
			}
			String strerror() { return ""; }
		};
	}

	@Test
	public void monitorQueriesAndParses() {
		StringBuilder sent = new StringBuilder(), replies = new StringBuilder();
		Interface io = scripted(sent, replies);
		Nine5xACW acw = (Nine5xACW) new Nine5xStepFactory().newStep("ACW");
		// The INPHSA check selects the "measrslt?,inphsa" query in place of the default one.
		acw.test_check = TestStep.hipot_check_t.check_INPHSA;
		// The second and third reply fields, 998.5 and 3.5E-4, are expected back as the metrics.
		replies.append("2,998.5,3.5E-4,2\r\n");
		TestStep.StepStatus st = acw.monitor(io, System.currentTimeMillis());
		// All four queries go out in one line, separated by semicolons.
		assertEquals("phase?;measrslt?,volts;measrslt?,inphsa;step?\n", sent.toString());
		assertArrayEquals(new float[] {998.5f, 3.5e-4f}, st.metrics, 0);
		// A start time of now leaves almost nothing elapsed, so progress stays small.
		assertTrue(st.progress < 5);
		replies.append("0,0,0,3\r\n");
		// A reply ending in 3, with start time 0, is expected to report full progress.
		assertEquals(100, acw.monitor(io, 0).progress);
		replies.append("0,0,0,0\r\n");
		// A reply with phase 0 marks the step done; the following call finds no reply queued and
		// must report an error.
		assertEquals(TestStep.step_status_t.done, acw.monitor(io, 0).status);
		assertEquals(TestStep.step_status_t.error, acw.monitor(io, 0).status);
	}

	@Test
	public void editorFetchWritesBackWhatWasTyped() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Nine5xACW s = arcAcw();
			s.ramp_units = TestStep.RAMP_IS_RATE;
			s.ramp_setting = 500;
			// editor fills the static fields of Nine5xGB_Edit and Nine5xACW_Edit, which the test
			// then reaches directly.
			s.editor(shell, null);
			// The rate is shown as a time: 1000 V at 500 V/s is 2.000 s.
			assertEquals("2.000", Nine5xGB_Edit.textRampTime.getText());
			Nine5xGB_Edit.txtUserName.setText("Mains");
			Nine5xACW_Edit.textLevel.setText("1200");
			Nine5xACW_Edit.textFrequency.setText("50");
			Nine5xACW_Edit.comboCheck.select(2);
			Nine5xACW_Edit.textMaximumLimit.setText("25");
			((Label) Nine5xACW_Edit.textMaximumLimit.getData()).setText("uA");
			Nine5xACW_Edit.textBreakdownLimit.setText("20");
			Nine5xACW_Edit.textArcLimit.setText("7");
			Nine5xACW_Edit.btnDutGrounded.setSelection(true);
			Nine5xGB_Edit.textDwellTime.setText("3");
			Nine5xGB_Edit.comboDischarge.select(2);
			Nine5xGB_Edit.btnContinueOnFailure.setSelection(true);
			// the ramp turned back into a time from the typed level and rate
			Button time = Nine5xGB_Edit.buttonRampTime;
			time.setSelection(true);
			// Switching back to a time uses the typed 1200 V: 1200 / 500 = 2.4 s.
			time.notifyListeners(SWT.Selection, null);
			s.fetch();
			// Check index 2 gives quada, discharge index 2 gives Ramp, the breakdown 20 becomes
			// 0.02, and arc 7 keeps the default 4 beside it.
			assertEquals("add,ACW,1200.0,50.0,0.02,2.4,3.0,quada,0.0,2.5E-5,4,7,Ramp,cont,gnd", s.addStep(null, null));
			assertEquals("Mains", s.name);
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void sequencesSurviveSaveAndLoad() {
		UserSettings.sql_hostname = "";
		for (String series : new String[] {"95x", "V10x"}) {
			TestSequence seq = new TestSequence(series);
			for (String t : new String[] {"ACW", "DCW", "ACI", "DCI"}) {
				Nine5xACW s = (Nine5xACW) seq.newStep(t);
				// The apostrophes in step and sequence names check that quoted text survives
				// saving and loading.
				s.name = series + "'s " + t;
				s.arc_settings.enabled = true;
				s.maximum_limit = 0.002;
				seq.addStep(s);
			}
			// nanoTime keeps the sequence name unique across runs.
			String name = "h95a's " + series + " " + System.nanoTime();
			assertEquals(0, seq.saveAs(name));
			try {
				TestSequence back = TestSequence.load(name);
				assertEquals(series, back.series);
				assertEquals(4, back.num_steps);
				for (int i = 0; i < 4; i++) {
					assertEquals(seq.getStep(i).getClass(), back.getStep(i).getClass());
					assertEquals(seq.getStep(i).toString(), back.getStep(i).toString());
					assertEquals(seq.getStep(i).addStep(null, null), back.getStep(i).addStep(null, null));
				}
				assertEquals(0, back.save());
			} finally {
				// Deleting in finally removes the saved sequence even when an assertion fails;
				// getNames then must no longer list it.
				seq.delete();
			}
			assertFalse(java.util.Arrays.asList(TestSequence.getNames()).contains(name));
		}
	}
}
