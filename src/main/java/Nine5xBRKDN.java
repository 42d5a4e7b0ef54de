import org.eclipse.swt.widgets.Composite;

/**
 * Breakdown step: the output (AC, or DC with use_dc) ramps towards test_voltage and dwells there
 * until the current passes breakdown_limit. The voltage it broke down at is checked against the
 * voltage limits.
 */
public class Nine5xBRKDN extends TestStep {

	String id = "BRKDN";

	boolean use_dc = false;
	double test_frequency = 60.0;
	double test_voltage = 5000.0; // The most the ramp reaches
	int ramp_units = RAMP_IS_RATE;
	double ramp_setting = 500.0; // V/s
	double dwell_time = 10.0;
	boolean user_terminated = false;
	double breakdown_limit = 0.005;
	double minimum_voltage_limit = 1000.0;
	double maximum_voltage_limit = 5000.0;
	int discharge_ramp_type = DISCHARGE_FAST;
	int grounding = GROUND_ISOLATED;

	public String getType() {
		return id;
	}

	public Composite editor(Composite parent, TesterSettings tester) {
		return Nine5xBRKDN_Edit.editor(parent, tester, this);
	}

	public void fetch() {
		Nine5xBRKDN_Edit.fetch(this);
	}

	double rampTime() {
		// A rate becomes a time: 5000 V at 500 V/s takes 10 s.
		return (ramp_units == RAMP_IS_TIME) ? ramp_setting : test_voltage / ramp_setting;
	}

	public String addStep(TesterSettings settings, Tester tester) {
		// add,BRKDN,ac|dc,voltage,frequency (empty for DC),breakdown limit,ramp time,dwell (empty
		// when the user ends it),min,max,discharge,abort,grounding
		return "add,BRKDN," + (use_dc ? "dc" : "ac") + "," + test_voltage + "," + (use_dc ? "" : test_frequency) + "," +
				breakdown_limit + "," + rampTime() + "," + (user_terminated ? "" : dwell_time) + "," +
				minimum_voltage_limit + "," + maximum_voltage_limit + "," +
				dischargeKeyword(discharge_ramp_type) + "," + abortKeyword() + "," + ((grounding == GROUND_GROUNDED) ? "gnd" : "iso");
	}

	public String stepSummary() {
		return "BRKDN:" + (use_dc ? "DC " : "AC ") + test_voltage + "V";
	}

	public String[][] labels() {
		return new String[][] {{"Drive", "Volts", "V"}, {"Breakdown", "Amps", "A"}};
	}

	public float[] extractFinal(String steprslt) {
		// Field 3 is the voltage reached and field 5 the highest breakdown current.
		String[] f = steprslt.split(",", -1);
		return new float[] {Utils.parseFloat(f[3]), Utils.parseFloat(f[5])};
	}

	public StepStatus monitor(Interface io_handle, long start_time) {
		// Ramp and dwell are the longest the step takes, a breakdown ends it sooner; a dwell the
		// user ends counts as 9999 s.
		return monitorVolts(io_handle, start_time, "amps", rampTime() + (user_terminated ? 9999.0 : dwell_time));
	}

	public boolean needsContinue() {
		return user_terminated;
	}

	public String makeCsv(TesterSettings ts, String steprslt) {
		// Result fields 1 (time run, for a dwell the user ends), 3 (voltage reached), 5 (highest
		// breakdown current) and 7 to 10 (max, min, avg, final volts); none without a result.
		// The second check and arc columns stay empty.
		String[] rslts = ((steprslt != null) ? steprslt : ",,,,,,,,,,").split(",", -1);
		return (user_terminated ? rslts[1] : dwell_time) + "," + test_voltage + "," + rslts[3] + "," + (use_dc ? "" : test_frequency) + "," +
				breakdown_limit + "," + rslts[5] + "," + "volts," + maximum_voltage_limit + "," + minimum_voltage_limit + "," +
				rslts[7] + "," + rslts[8] + "," + rslts[9] + "," + rslts[10] + ",,,,,,,,,,,,,";
	}

	/** The heading; a dwell the user ends shows the time run, or without a result "user terminated". */
	String title(String time_run) {
		return "BRKDN " + (use_dc ? "DC @ " : "AC @ ") + test_voltage + "V" + (use_dc ? "" : "/" + test_frequency + "Hz") +
				(!user_terminated ? " for " + dwell_time + "s" : (time_run == null) ? " user terminated" : " for " + time_run + "s");
	}

	String ramp() {
		return "Ramp: " + ramp_setting + ((ramp_units == RAMP_IS_TIME) ? "s" : "V/s") + ", Discharge: " + dischargeKeyword(discharge_ramp_type);
	}

	String limits() {
		return SiTools.toString(minimum_voltage_limit, "V") + " to " + SiTools.toString(maximum_voltage_limit, "V") + " limits";
	}

	public String[] report(TesterSettings ts, String steprslt, ReportSettings.detail_level_t level) {
		String[] rslts = steprslt.split(",", -1);
		String breakdown = "Breakdown: " + SiTools.toString(rslts[5], "A") + " @ " + SiTools.toString(rslts[3], "V");
		switch (level) {
		case brief:
			return new String[] {title(rslts[1])};
		case normal:
			return new String[] {title(rslts[1]), breakdown + " (" + limits() + ")"};
		default:
			return new String[] {title(rslts[1]), ramp(), breakdown + " (" + SiTools.toString(breakdown_limit, "A") + " limit)",
					"Volts: " + SiTools.toString(rslts[8], "V") + " to " + SiTools.toString(rslts[7], "V") + ", Avg:" + SiTools.toString(rslts[9], "V") +
					", Final:" + SiTools.toString(rslts[10], "V") + " (" + limits() + ")"};
		}
	}

	public String[] report(TesterSettings ts, ReportSettings.detail_level_t level) {
		if (level == ReportSettings.detail_level_t.brief)
			return new String[] {title(null)};
		return new String[] {title(null), ramp(), "Breakdown: " + SiTools.toString(breakdown_limit, "A") + " limit", "Volts: " + limits()};
	}

	public void importQt(String csv_data) {
		// BRKDN,AC(Y/N),VOLTS,HZ,BREAKDOWN_mA,RAMP_IN_SECONDS(Y/N),RAMP,DWELL,DISCHARGE,MIN_VOLTS,
		//   MAX_VOLTS,CONTINUE(Y/N),GROUNDED(Y/N)[,NAME]
		// An unknown discharge keyword leaves the setting as it was.
		String[] s = csv_data.split(",", -1);
		use_dc = !s[1].equals("Y");
		test_voltage = Double.parseDouble(s[2]);
		test_frequency = Double.parseDouble(s[3]);
		breakdown_limit = Double.parseDouble(s[4]) / 1000.0;
		ramp_units = s[5].equals("Y") ? RAMP_IS_TIME : RAMP_IS_RATE;
		ramp_setting = Double.parseDouble(s[6]);
		dwell_time = Double.parseDouble(s[7]);
		int discharge = Utils.indexOf(Nine5xPulse.QT_DISCHARGE, s[8]);
		if (discharge >= 0)
			discharge_ramp_type = discharge;
		minimum_voltage_limit = Double.parseDouble(s[9]);
		maximum_voltage_limit = Double.parseDouble(s[10]);
		continue_on_failure = s[11].equals("Y");
		grounding = s[12].equals("Y") ? GROUND_GROUNDED : GROUND_ISOLATED;
		if (s.length > 13)
			name = s[13];
	}
}
