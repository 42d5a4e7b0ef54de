/*
 * Checks the 95x and V10x DCIR, Pulse and BRKDN steps, with ACCAP and LowOhms also checked for
 * V10x parity and the save and load round trip. It covers the "add" command built from each step's
 * settings, loading from CSV import rows, and the CSV rows and report lines made from the shared
 * RSLT result row. It also checks the queries monitor sends and how it parses replies, and the
 * editor's write-back through fetch. The reply scripting reuses Nine5xStepsATest.scripted, queuing
 * every reply before the first monitor call.
 */
import static org.junit.Assert.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The 95x/V10x DCIR, Pulse and BRKDN steps (and the ACCAP and LowOhms twins) as the factories and
 * TestSequence join them.
 */
public class Nine5xStepsBTest {

	// status,time,-,drive,-,breakdown,-,max,min,avg,final,2nd check x4,arc max,min,avg,final
	static final String RSLT = "0,12.5,0,1000.0,0,0.002,0,4.0E-4,1.0E-4,2.5E-4,3.0E-4,,,,,0.005,0.001,0.002,0.003";
	/**
	 * These types appear in both factories; the V10x parity check and the save test loop over
	 * them.
	 */
	static final String[] TYPES = {"DCIR", "Pulse", "BRKDN", "ACCAP", "LowOhms"};

	@Test
	public void addStepFromSettings() {
		StepFactory f = new Nine5xStepFactory(), v = new V10xStepFactory();
		// The default DCIR is 1000 V with a 1.5 s charge, a 60 s dwell and 100 MΩ to 10 GΩ ohm
		// limits ending on time, as its report shows.
		assertEquals("add,DCIR,1000.0,1.5,60.0,0.0,time,ohms,1.0E8,1.0E10,0.0,Fast,abort,iso", f.newStep("DCIR").addStep(null, null));
		assertEquals("add,PULSE,1000.0,0.015,10,1.0,1.0,0.0,0.005,Fast,abort,iso", f.newStep("Pulse").addStep(null, null));
		// The default BRKDN is AC at 5000 V, 60 Hz, for 10 s, with 1000 V to 5 kV limits.
		assertEquals("add,BRKDN,ac,5000.0,60.0,0.005,10.0,10.0,1000.0,5000.0,Fast,abort,iso", f.newStep("BRKDN").addStep(null, null));
		Nine5xDCIR d = (Nine5xDCIR) v.newStep("DCIR");
		d.leakage_check = TestStep.hipot_check_t.check_DC_A;
		d.charge_units = TestStep.RAMP_IS_RATE;
		d.charge_setting = 500;
		d.user_terminated = true;
		d.end_on = 3;
		d.maximum_leakage_limit = 5e-5;
		d.grounding = TestStep.GROUND_GROUNDED;
		d.continue_on_failure = true;
		// A rate of 500 V/s at 1000 V gives a 2.0 s charge; user_terminated empties the dwell
		// field, end_on 3 gives "steady", and the amps check sends "amps" with the 5.0E-5 maximum.
		assertEquals("add,DCIR,1000.0,2.0,,0.0,steady,amps,1.0E8,5.0E-5,0.0,Fast,cont,gnd", d.addStep(null, null));
		assertTrue(d.needsContinue());
		// Under the amps check, the label at row 1, column 1 becomes "Amps".
		assertEquals("Amps", d.labels()[1][1]);
		for (String t : TYPES) {
			assertEquals("V10x" + t, v.newStep(t).getClass().getName());
			assertEquals(t, v.newStep(t).getType());
			// The V10x command must equal the 95x one for every listed type.
			assertEquals(f.newStep(t).addStep(null, null), v.newStep(t).addStep(null, null));
		}
	}

	@Test
	public void csvImportRows() {
		for (StepFactory f : new StepFactory[] {new Nine5xStepFactory(), new V10xStepFactory()}) {
			String p = f.getSeriesName().equals("95x") ? "Nine5x" : "V10x";
			// N then 250 make a charge rate, so 500 V gives 500 / 250 = 2.0 s; 10 with exponent 6
			// gives the 1.0E7 minimum, and AS RAMP gives "Ramp".
			TestStep s = TestSequence.loadStep(f, "DCIR,500,N,250,30,AS RAMP,2,STEADY,N,10,500,6,Y,Y,1E-9,Y,Ins", "", 0, null);
			assertEquals(p + "DCIR", s.getClass().getName());
			// no maximum: the maximum field is empty
			assertEquals("add,DCIR,500.0,2.0,30.0,2.0,steady,ohms,1.0E7,,1.0E-9,Ramp,cont,gnd", s.addStep(null, null));
			assertEquals("Ins", s.getName());
			s = f.loadStep("PULSE,800,2.5,5,0.5,0.25,NONE,1,2,-3,N,N");
			assertEquals(p + "Pulse", s.getClass().getName());
			// 2.5 is sent as 0.0025; 1 and 2 with exponent -3 become the 0.001 and 0.002 limits,
			// and NONE gives "None".
			assertEquals("add,PULSE,800.0,0.0025,5,0.5,0.25,0.001,0.002,None,abort,iso", s.addStep(null, null));
			assertEquals("Pulse", s.getName());
			// N selects DC, and 4 is sent as 0.004.
			s = f.loadStep("BRKDN,N,3000,50,4,Y,2,5,BAD,1500,2500,N,N,Bd");
			assertEquals(p + "BRKDN", s.getClass().getName());
			// DC sends no frequency; an unknown discharge keyword keeps the default
			assertEquals("add,BRKDN,dc,3000.0,,0.004,2.0,5.0,1500.0,2500.0,Fast,abort,iso", s.addStep(null, null));
			assertEquals("Bd", s.name);
			s = f.loadStep("GB,25,60,8,Y,1,10,FAST,VRMS,0,2,0,N,0");
			// The same factories also build GB from an import row; its command ends at the failure
			// action, with no iso or gnd field.
			assertEquals("add,GB,25.0,60.0,8.0,1.0,10.0,rmsv,0.0,2.0,Fast,abort", s.addStep(null, null));
		}
	}

	@Test
	public void csvRowsResultsAndReports() {
		StepFactory f = new Nine5xStepFactory();
		Nine5xPulse p = (Nine5xPulse) f.newStep("Pulse");
		// A Pulse row has no frequency column, and its trailing arc columns stay empty.
		assertEquals("10.0,1000.0,1000.0,,0.015,0.002,amps,0.005,0.0,4.0E-4,1.0E-4,2.5E-4,3.0E-4,,,,,,,,,,,,,", p.makeCsv(null, RSLT));
		int columns = new Nine5xTester().csvStepHeading().split(",").length - 3;
		Nine5xDCIR d = (Nine5xDCIR) f.newStep("DCIR");
		d.user_terminated = true;
		Nine5xBRKDN b = (Nine5xBRKDN) f.newStep("BRKDN");
		for (TestStep s : new TestStep[] {p, d, b}) {
			assertEquals(columns, s.makeCsv(null, null).split(",", -1).length);
			assertEquals(columns, s.makeCsv(null, RSLT).split(",", -1).length);
		}
		assertEquals("", d.makeCsv(null, null).split(",")[0]);
		assertEquals("12.5", d.makeCsv(null, RSLT).split(",")[0]);
		// DCIR returns the drive and field 9, while BRKDN returns the drive and the breakdown
		// reading from field 5.
		assertArrayEquals(new float[] {1000f, 2.5e-4f}, d.extractFinal(RSLT), 0);
		assertArrayEquals(new float[] {1000f, 0.002f}, b.extractFinal(RSLT), 0);

		// The rows are Pulse, DCIR and BRKDN; without a result, every level except brief must
		// match the normal-level length.
		int[][] sizes = {{1, 2, 3, 3, 3}, {1, 2, 3, 3, 3}, {1, 2, 4, 4, 4}};
		TestStep[] steps = {p, d, b};
		for (ReportSettings.detail_level_t l : ReportSettings.detail_level_t.values()) {
			for (int i = 0; i < 3; i++) {
				assertEquals(sizes[i][l.ordinal()], steps[i].report(null, RSLT, l).length);
				assertEquals(l == ReportSettings.detail_level_t.brief ? 1 : sizes[i][2], steps[i].report(null, l).length);
			}
		}
		assertArrayEquals(new String[] {"Pulse @ 1000.0V, 10 x 1.0s on/1.0s off", "Breakdown: 2.000mA (15.000mA limit), Discharge: Fast",
				"Leakage: 100.000uA to 400.000uA, Avg:250.000uA, Final:300.000uA (0.000A to 5.000mA limits)"},
				p.report(null, RSLT, ReportSettings.detail_level_t.full));
		assertArrayEquals(new String[] {"BRKDN AC @ 5000.0V/60.0Hz for 10.0s", "Breakdown: 2.000mA @ 1000.000V (1000.000V to 5.000kV limits)"},
				b.report(null, RSLT, ReportSettings.detail_level_t.normal));
		assertEquals("DCIR @ 1000.0V for 12.5s", d.report(null, RSLT, ReportSettings.detail_level_t.brief)[0]);
		// Without a result, the leakage line lists only the ohm limits in ohm-symbol units.
		assertArrayEquals(new String[] {"DCIR @ 1000.0V user terminated", "Charge: 1.5s, End on: Time, Discharge: Fast",
				"Leakage: 100.000M\u2126 to 10.000G\u2126 limits"}, d.report(null, ReportSettings.detail_level_t.normal));
		// the arc line reads from its minimum (field 16) to its maximum (field 15)
		Nine5xACCAP c = (Nine5xACCAP) f.newStep("ACCAP");
		// Arc on adds an arc line, the fifth line at the normal level.
		c.arc_settings.enabled = true;
		assertEquals("ARC: 1.000mA to 5.000mA, Avg:2.000mA, Final:3.000mA (Limit 10mA for 4us)",
				c.report(null, RSLT, ReportSettings.detail_level_t.normal)[4]);
	}

	@Test
	public void dcirMonitorQueriesItsCheck() {
		// Three replies are queued: the first is parsed as a reading, the second ends the DCIR,
		// and the third feeds the V10x GB.
		StringBuilder sent = new StringBuilder(), replies = new StringBuilder("2,999.0,2.0E9,2\r\n0,0,0,0\r\n2,10.0,0.05,2\r\n");
		Interface io = Nine5xStepsATest.scripted(sent, replies);
		TestStep.StepStatus st = new Nine5xDCIR().monitor(io, System.currentTimeMillis());
		// With its default check, the DCIR queries "ohms".
		assertEquals("phase?;measrslt?,volts;measrslt?,ohms;step?\n", sent.toString());
		assertArrayEquals(new float[] {999f, 2.0e9f}, st.metrics, 0);
		assertEquals(TestStep.step_status_t.done, new Nine5xDCIR().monitor(io, 0).status);
		// the V10x GB reads the same comma reply as the 95x steps
		assertArrayEquals(new float[] {10f, 0.05f}, new V10xGB().monitor(io, System.currentTimeMillis()).metrics, 0);
	}

	@Test
	public void editorFetchWritesBackWhatWasTyped() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			// A V10xDCIR can be held as a Nine5xDCIR and shares its editor fields.
			Nine5xDCIR d = new V10xDCIR();
			d.editor(shell, null);
			Nine5xGB_Edit.txtUserName.setText("Insulation");
			Nine5xDCIR_Edit.textLevel.setText("500");
			// End-on index 3 is sent as "steady".
			Nine5xDCIR_Edit.comboEndOn.select(3);
			Nine5xDCIR_Edit.btnDutGrounded.setSelection(true);
			Nine5xGB_Edit.textDwellTime.setText("30");
			// to amps at the typed 500 V: 100 MΩ to 10 GΩ becomes 50 nA to 5 µA
			Nine5xDCIR_Edit.btnLeakageInAmps.setSelection(true);
			Nine5xDCIR_Edit.btnLeakageInAmps.notifyListeners(SWT.Selection, null);
			d.fetch();
			assertEquals("Insulation", d.name);
			assertEquals(TestStep.hipot_check_t.check_DC_A, d.leakage_check);
			assertEquals(5e-8, d.minimum_leakage_limit, 1e-15);
			assertEquals(5e-6, d.maximum_leakage_limit, 1e-13);
			// Only the ends of the command are fixed, so the converted limits are checked by the
			// tolerances above rather than by their printed form.
			assertTrue(d.addStep(null, null).startsWith("add,DCIR,500.0,1.5,30.0,0.0,steady,amps,"));
			assertTrue(d.addStep(null, null).endsWith(",gnd"));

			V10xGB g = new V10xGB();
			g.editor(shell, null);
			Nine5xGB_Edit.textLevel.setText("25");
			Nine5xGB_Edit.btnContinueOnFailure.setSelection(true);
			g.fetch();
			// Besides the typed level and continue flag, the GB keeps the defaults its editor
			// shows, including rmso and 0.1.
			assertEquals("add,GB,25.0,60.0,8.0,1.0,10.0,rmso,0.0,0.1,Fast,cont", g.addStep(null, null));
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void sequencesSurviveSaveAndLoad() {
		UserSettings.sql_hostname = "";
		for (String series : new String[] {"95x", "V10x"}) {
			TestSequence seq = new TestSequence(series);
			for (String t : TYPES) {
				TestStep s = seq.newStep(t);
				s.name = series + t;
				// continue_on_failure is set on every step to check that the flag survives the
				// round trip.
				s.continue_on_failure = true;
				seq.addStep(s);
			}
			String name = "h95b " + series + " " + System.nanoTime();
			assertEquals(0, seq.saveAs(name));
			try {
				TestSequence back = TestSequence.load(name);
				assertEquals(series, back.series);
				assertEquals(TYPES.length, back.num_steps);
				for (int i = 0; i < TYPES.length; i++) {
					assertEquals(seq.getStep(i).getClass(), back.getStep(i).getClass());
					assertEquals(seq.getStep(i).toString(), back.getStep(i).toString());
					assertEquals(seq.getStep(i).addStep(null, null), back.getStep(i).addStep(null, null));
				}
			} finally {
				seq.delete();
			}
		}
	}
}
