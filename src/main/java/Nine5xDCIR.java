import org.eclipse.swt.widgets.Composite;

/**
 * DC insulation resistance step. The leakage is checked in ohms or, with check_DC_A, in amps; the
 * zero offset current goes to the tester, which takes it off every current it measures.
 */
public class Nine5xDCIR extends TestStep {

	/** End-on choices, indexed by end_on: the dwell ends on a pass, a fail, its time, or a steady reading. */
	static final String[] END_ON = {"Pass", "Fail", "Time", "Steady"};

	String id = "DCIR";

	double test_voltage = 1000.0;
	int charge_units = RAMP_IS_TIME;
	double charge_setting = 1.5;
	double dwell_time = 60.0;
	boolean user_terminated = false;
	double pre_check_delay = 0.0;
	int end_on = 2; // Time
	TestStep.hipot_check_t leakage_check = TestStep.hipot_check_t.check_DC_Z;
	double minimum_leakage_limit = 100E+6;
	double maximum_leakage_limit = 10E+9;
	boolean no_maximum_limit = false; // Ohms only
	double zero_offset = 0.0; // Amps
	int discharge_ramp_type = DISCHARGE_FAST;
	int grounding = GROUND_ISOLATED;

	public String getType() {
		return id;
	}

	public Composite editor(Composite parent, TesterSettings tester) {
		return Nine5xDCIR_Edit.editor(parent, tester, this);
	}

	public void fetch() {
		Nine5xDCIR_Edit.fetch(this);
	}

	double chargeTime() {
		// A charge rate in V/s becomes a time: 1000 V at 500 V/s charges in 2 s.
		return (charge_units == RAMP_IS_TIME) ? charge_setting : test_voltage / charge_setting;
	}

	String unit() {
		return (leakage_check == TestStep.hipot_check_t.check_DC_A) ? "A" : "\u2126";
	}

	public String addStep(TesterSettings settings, Tester tester) {
		// add,DCIR,voltage,charge time,dwell,delay,end on,check,min,max,zero offset,discharge,abort,
		// grounding. The dwell is empty when the user ends it, the maximum when there is none.
		return "add,DCIR," + test_voltage + "," + chargeTime() + "," + (user_terminated ? "" : dwell_time) + "," + pre_check_delay + "," +
				END_ON[end_on].toLowerCase() + "," + checkKeyword(leakage_check) + "," +
				minimum_leakage_limit + "," + (no_maximum_limit ? "" : maximum_leakage_limit) + "," + zero_offset + "," +
				dischargeKeyword(discharge_ramp_type) + "," + abortKeyword() + "," + ((grounding == GROUND_GROUNDED) ? "gnd" : "iso");
	}

	public String stepSummary() {
		return "DCIR:" + test_voltage + "V";
	}

	public String[][] labels() {
		return new String[][] {{"Drive", "Volts", "V"}, {"Leakage", (leakage_check == TestStep.hipot_check_t.check_DC_A) ? "Amps" : "Ohms", unit()}};
	}

	public float[] extractFinal(String steprslt) {
		// Field 3 is the drive and field 9 the average leakage.
		String[] f = steprslt.split(",", -1);
		return new float[] {Utils.parseFloat(f[3]), Utils.parseFloat(f[9])};
	}

	public StepStatus monitor(Interface io_handle, long start_time) {
		// Progress over the charge and dwell times; a dwell the user ends counts as 9999 s.
		return monitorVolts(io_handle, start_time, checkKeyword(leakage_check), chargeTime() + (user_terminated ? 9999.0 : dwell_time));
	}

	public boolean needsContinue() {
		return user_terminated;
	}

	public String makeCsv(TesterSettings ts, String steprslt) {
		// Result fields 1 (time run, for a dwell the user ends), 3 (drive) and 7 to 10 (max, min,
		// avg, final leakage); none without a result.
		// The second check and arc columns stay empty.
		String[] rslts = ((steprslt != null) ? steprslt : ",,,,,,,,,,").split(",", -1);
		return (user_terminated ? rslts[1] : dwell_time) + "," + test_voltage + "," + rslts[3] + ",,,," +
				checkKeyword(leakage_check) + "," + (no_maximum_limit ? "" : maximum_leakage_limit) + "," + minimum_leakage_limit + "," +
				rslts[7] + "," + rslts[8] + "," + rslts[9] + "," + rslts[10] + ",,,,,,,,,,,,,";
	}

	/** The heading; a dwell the user ends shows the time run, or without a result "user terminated". */
	String title(String time_run) {
		return "DCIR @ " + test_voltage + "V" + (!user_terminated ? " for " + dwell_time + "s" : (time_run == null) ? " user terminated" : " for " + time_run + "s") +
				((pre_check_delay > 0.0) ? "  Delay " + pre_check_delay + "s" : "");
	}

	String timing() {
		return "Charge: " + charge_setting + ((charge_units == RAMP_IS_TIME) ? "s" : "V/s") + ", End on: " + END_ON[end_on] +
				", Discharge: " + dischargeKeyword(discharge_ramp_type);
	}

	String limits() {
		return no_maximum_limit ? SiTools.toString(minimum_leakage_limit, unit()) + " minimum limit"
				: SiTools.toString(minimum_leakage_limit, unit()) + " to " + SiTools.toString(maximum_leakage_limit, unit()) + " limits";
	}

	public String[] report(TesterSettings ts, String steprslt, ReportSettings.detail_level_t level) {
		String[] rslts = steprslt.split(",", -1);
		String u = unit();
		String range = "Leakage: " + SiTools.toString(rslts[8], u) + " to " + SiTools.toString(rslts[7], u);
		switch (level) {
		case brief:
			return new String[] {title(rslts[1])};
		case normal:
			return new String[] {title(rslts[1]), range + " (" + limits() + ")"};
		default:
			return new String[] {title(rslts[1]), timing(), range + ", Avg:" + SiTools.toString(rslts[9], u) +
					", Final:" + SiTools.toString(rslts[10], u) + " (" + limits() + ")"};
		}
	}

	public String[] report(TesterSettings ts, ReportSettings.detail_level_t level) {
		if (level == ReportSettings.detail_level_t.brief)
			return new String[] {title(null)};
		return new String[] {title(null), timing(), "Leakage: " + limits() +
				((zero_offset != 0.0) ? " (Zero offset " + SiTools.toString(zero_offset, "A") + ")" : "")};
	}

	public void importQt(String csv_data) {
		// DCIR,VOLTS,CHARGE_IN_SECONDS(Y/N),CHARGE,DWELL,DISCHARGE,DELAY,END_ON(PASS/FAIL/TIME/
		//   STEADY),AMPS(Y/N),MIN,MAX,LIMIT_EXPONENT,CONTINUE(Y/N),NO_MAX(Y/N),ZERO_OFFSET_A,
		//   GROUNDED(Y/N)[,NAME]
		// Both limits share the exponent: 100 and 6 give 100E+6. An unknown discharge or end-on
		// keyword leaves the setting as it was.
		String[] s = csv_data.split(",", -1);
		test_voltage = Double.parseDouble(s[1]);
		charge_units = s[2].equals("Y") ? RAMP_IS_TIME : RAMP_IS_RATE;
		charge_setting = Double.parseDouble(s[3]);
		dwell_time = Double.parseDouble(s[4]);
		int discharge = Utils.indexOf(Nine5xPulse.QT_DISCHARGE, s[5]);
		if (discharge >= 0)
			discharge_ramp_type = discharge;
		pre_check_delay = Double.parseDouble(s[6]);
		int e = Utils.indexOf(END_ON, s[7]);
		if (e >= 0)
			end_on = e;
		leakage_check = s[8].equals("Y") ? TestStep.hipot_check_t.check_DC_A : TestStep.hipot_check_t.check_DC_Z;
		minimum_leakage_limit = Double.parseDouble(s[9]) * Math.pow(10.0, Double.parseDouble(s[11]));
		maximum_leakage_limit = Double.parseDouble(s[10]) * Math.pow(10.0, Double.parseDouble(s[11]));
		continue_on_failure = s[12].equals("Y");
		no_maximum_limit = s[13].equals("Y") && leakage_check == TestStep.hipot_check_t.check_DC_Z;
		zero_offset = Double.parseDouble(s[14]);
		grounding = s[15].equals("Y") ? GROUND_GROUNDED : GROUND_ISOLATED;
		if (s.length > 16)
			name = s[16];
	}
}
