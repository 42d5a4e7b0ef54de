/*
 * Checks the 98x DCIR step. step() builds a fully set DCIR that is saved, loaded back and
 * compared, and whose command, CSV row, final values and report lines are checked against RSLT.
 * Import rows are read through Nine8xStepFactory, which must return null for a type it lacks. The
 * editor test fills the static Nine8xDCIR_Edit fields, switches the charge and limit units, and
 * checks what fetch writes back.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The 98x DCIR step as Nine8xStepFactory, TestSequence and Nine8xDCIR_Edit join it.
 */
public class Nine8xDCIRTest {

	// status,time,-,drive,-,-,-,max,min,avg,final
	static final String RSLT = "0,30.0,0,500.0,0,,0,4.0E9,2.0E9,3.0E9,3.5E9";

	/**
	 * The settings are chosen away from the defaults: 250 V/s at 500 V makes a 2.0 s charge,
	 * end_on 3 is "steady", and no maximum leaves the maximum field empty.
	 */
	static Nine8xDCIR step() {
		Nine8xDCIR s = (Nine8xDCIR) new Nine8xStepFactory().newStep("DCIR");
		s.test_voltage = 500;
		s.charge_units = TestStep.RAMP_IS_RATE;
		s.charge_setting = 250;
		s.dwell_time = 30;
		s.pre_check_delay = 2;
		s.end_on = 3;
		s.minimum_leakage_limit = 1e9;
		s.no_maximum_limit = true;
		s.zero_offset = 1e-9;
		s.grounding = TestStep.GROUND_GROUNDED;
		s.continue_on_failure = true;
		s.name = "Insulation";
		return s;
	}

	@Test
	public void sequenceSurvivesSaveAndLoadAndGivesCommandCsvReport() {
		UserSettings.sql_hostname = "";
		TestSequence seq = new TestSequence("98x");
		seq.addStep(step());
		String name = "h98 " + System.nanoTime();
		assertEquals(0, seq.saveAs(name));
		try {
			TestSequence back = TestSequence.load(name);
			assertEquals("98x", back.series);
			// Loading a 98x sequence must rebuild a Nine8xTester, which the command and CSV
			// heading use.
			assertTrue(back.tester instanceof Nine8xTester);
			TestStep s = back.getStep(0);
			assertEquals(Nine8xDCIR.class, s.getClass());
			assertEquals(seq.getStep(0).toString(), s.toString());
			// Unlike the 95x commands, the 98x command carries no discharge field before cont and
			// gnd.
			assertEquals("add,DCIR,500.0,2.0,30.0,2.0,steady,ohms,1.0E9,,1.0E-9,cont,gnd", s.addStep(back.tester_settings, back.tester));
			// the CSV columns follow the tester's heading after its step type, status and attempted columns
			int columns = back.tester.csvStepHeading().split(",").length - 3;
			String[] csv = s.makeCsv(null, RSLT).split(",", -1);
			assertEquals(columns, csv.length);
			assertEquals(columns, s.makeCsv(null, null).split(",", -1).length);
			// The first 13 columns hold time, voltage, the ohms check, an empty maximum, the 1.0E9
			// minimum and then RSLT fields 7 to 10.
			assertEquals("30.0,500.0,500.0,,,,ohms,,1.0E9,4.0E9,2.0E9,3.0E9,3.5E9", String.join(",", Arrays.copyOf(csv, 13)));
			// The pair is the drive 500 and field 9, 3.0E9.
			assertArrayEquals(new float[] {500f, 3.0e9f}, s.extractFinal(RSLT), 0);
			assertArrayEquals(new String[] {"DCIR @ 500.0V for 30.0s  Delay 2.0s", "Charge: 250.0V/s, End on: Steady",
					"Leakage: 2.000G\u2126 to 4.000G\u2126, Avg:3.000G\u2126, Final:3.500G\u2126 (1.000G\u2126 minimum limit)"},
					s.report(null, RSLT, ReportSettings.detail_level_t.full));
			assertEquals(2, s.report(null, RSLT, ReportSettings.detail_level_t.normal).length);
			assertEquals(1, s.report(null, RSLT, ReportSettings.detail_level_t.brief).length);
			// Without a result, the leakage line shows the minimum and the 1e-9 A zero offset as
			// 1.000nA.
			assertArrayEquals(new String[] {"DCIR @ 500.0V for 30.0s  Delay 2.0s", "Charge: 250.0V/s, End on: Steady",
					"Leakage: 1.000G\u2126 minimum limit (Zero offset 1.000nA)"}, s.report(null, ReportSettings.detail_level_t.normal));
		} finally {
			seq.delete();
		}
	}

	@Test
	public void importRowsMakeTheStep() {
		StepFactory f = new Nine8xStepFactory();
		// N then 375 make a rate, so 750 V gives 750 / 375 = 2.0 s; the amps check and 50 with
		// exponent -6 give the 5.0E-5 maximum.
		Nine8xDCIR s = (Nine8xDCIR) TestSequence.loadStep(f, "DCIR,750,N,375,20,1.5,PASS,Y,1,50,-6,N,Y,0,Y,Leak", "", 0, null);
		assertEquals(TestStep.RAMP_IS_RATE, s.charge_units);
		assertEquals(375, s.charge_setting, 0);
		assertEquals(TestStep.hipot_check_t.check_DC_A, s.leakage_check);
		assertEquals(5e-5, s.maximum_leakage_limit, 1e-18);
		// "no max" counts in ohms only
		assertFalse(s.no_maximum_limit);
		// The minimum is read back from the step, so the expected command does not fix its value.
		assertEquals("add,DCIR,750.0,2.0,20.0,1.5,pass,amps," + s.minimum_leakage_limit + "," + s.maximum_leakage_limit + ",0.0,abort,gnd",
				s.addStep(null, null));
		assertEquals("Leak", s.getName());
		// Y gives a 3 s charge time; 100 with exponent 6 gives the 1.0E8 minimum, the Y for no
		// maximum empties that field, and the final N gives "iso".
		s = (Nine8xDCIR) f.loadStep("DCIR,1000,Y,3,60,0,TIME,N,100,0,6,Y,Y,5E-9,N");
		assertEquals("add,DCIR,1000.0,3.0,60.0,0.0,time,ohms,1.0E8,,5.0E-9,cont,iso", s.addStep(null, null));
		assertEquals("DCIR", s.getName());
		// DCW is not a 98x type, so the factory returns null.
		assertNull(f.loadStep("DCW,1000"));
	}

	/**
	 * Searches depth first and returns the first control of the class; a match inside a child is
	 * found by a second identical call.
	 */
	static <T> T find(Composite c, Class<T> k) {
		for (Control w : c.getChildren()) {
			if (k.isInstance(w))
				return k.cast(w);
			if (w instanceof Composite && find((Composite) w, k) != null)
				return find((Composite) w, k);
		}
		return null;
	}

	@Test
	public void editorFetchWritesBackWhatWasTyped() {
		Display d = Display.getDefault();
		Shell shell = new Shell(d);
		try {
			Nine8xDCIR s = new Nine8xDCIR();
			Composite c = s.editor(shell, null);
			Nine8xDCIR_Edit.txtUserName.setText("Wall");
			Nine8xDCIR_Edit.textLevel.setText("800");
			Nine8xDCIR_Edit.textDwellTime.setText("45");
			Nine8xDCIR_Edit.textTestDelay.setText("0.5");
			// The first combo found is the end-on choice, and "Fail" is sent as "fail".
			find(c, Combo.class).setText("Fail");
			// The typed 200 is sent as the 2.0E8 minimum.
			Nine8xDCIR_Edit.textMinimumLeakage.setText("200");
			Nine8xDCIR_Edit.btnDutGrounded.setSelection(true);
			Nine8xDCIR_Edit.btnContinueOnFailure.setSelection(true);
			Nine8xDCIR_Edit.buttonRampTime.setSelection(false);
			Nine8xDCIR_Edit.buttonRampVoltsSec.setSelection(true);
			Nine8xDCIR_Edit.buttonRampVoltsSec.notifyListeners(SWT.Selection, null);
			// Switching to a rate turns the 1.5 s default charge into 800 / 1.5 = 533.333 V/s; the
			// typed 400 then gives 800 / 400 = 2.0 s.
			assertEquals("533.333", Nine8xDCIR_Edit.textRampVoltsSec.getText());
			Nine8xDCIR_Edit.textRampVoltsSec.setText("400");
			s.fetch();
			assertEquals("add,DCIR,800.0,2.0,45.0,0.5,fail,ohms,2.0E8,1.0E10,0.0,cont,gnd", s.addStep(null, null));
			assertEquals("Wall", s.name);
			// "No max" ticked, then amps chosen: the hidden box no longer drops the maximum
			Nine8xDCIR_Edit.btnLeakageNoMax.setSelection(true);
			Nine8xDCIR_Edit.btnLeakageInOhms.setSelection(false);
			Nine8xDCIR_Edit.btnLeakageInAmps.setSelection(true);
			// Converting to amps at 800 V turns the 2.0E8 Ω minimum into an 800 / 2.0E8 = 4e-6 A
			// maximum, and the absent ohm maximum into a zero minimum.
			Nine8xDCIR_Edit.btnLeakageInAmps.notifyListeners(SWT.Selection, null);
			s.fetch();
			assertEquals(TestStep.hipot_check_t.check_DC_A, s.leakage_check);
			assertFalse(s.no_maximum_limit);
			assertEquals(0.0, s.minimum_leakage_limit, 0);
			assertEquals(4e-6, s.maximum_leakage_limit, 1e-12);
		} finally {
			shell.dispose();
		}
	}
}
