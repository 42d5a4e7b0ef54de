import org.eclipse.swt.widgets.Composite;

/**
 * Pulsed DC withstand step: pulse_count pulses at test_voltage, each on for pulse_on_time and off
 * for pulse_off_time, with the leakage checked against its limits and breakdown_limit as the trip.
 */
public class Nine5xPulse extends TestStep {

	/** Discharge keywords of a QT CSV row, indexed by discharge_ramp_type. */
	static final String[] QT_DISCHARGE = {"NONE", "FAST", "AS RAMP"};

	String id = "Pulse";

	double test_voltage = 1000.0;
	int pulse_count = 10;
	double pulse_on_time = 1.0; // Seconds
	double pulse_off_time = 1.0; // Seconds
	double breakdown_limit = 0.015;
	double minimum_leakage_limit = 0.0;
	double maximum_leakage_limit = 0.005;
	int discharge_ramp_type = DISCHARGE_FAST;
	int grounding = GROUND_ISOLATED;

	public String getType() {
		return id;
	}

	public Composite editor(Composite parent, TesterSettings tester) {
		return Nine5xPulse_Edit.editor(parent, tester, this);
	}

	public void fetch() {
		Nine5xPulse_Edit.fetch(this);
	}

	public String addStep(TesterSettings settings, Tester tester) {
		// add,PULSE,voltage,breakdown limit,count,on time,off time,min,max,discharge,abort,grounding
		return "add,PULSE," + test_voltage + "," + breakdown_limit + "," + pulse_count + "," + pulse_on_time + "," +
				pulse_off_time + "," + minimum_leakage_limit + "," + maximum_leakage_limit + "," +
				dischargeKeyword(discharge_ramp_type) + "," + abortKeyword() + "," + ((grounding == GROUND_GROUNDED) ? "gnd" : "iso");
	}

	public String stepSummary() {
		return "Pulse:" + test_voltage + "V x" + pulse_count;
	}

	public String[][] labels() {
		return new String[][] {{"Drive", "Volts", "V"}, {"Leakage", "Amps", "A"}};
	}

	public float[] extractFinal(String steprslt) {
		// Field 3 is the drive and field 9 the average leakage.
		String[] f = steprslt.split(",", -1);
		return new float[] {Utils.parseFloat(f[3]), Utils.parseFloat(f[9])};
	}

	public StepStatus monitor(Interface io_handle, long start_time) {
		// Every pulse takes its on and off time: 10 pulses of 1 s on, 1 s off give 50 at 10 s.
		return monitorVolts(io_handle, start_time, "amps", pulse_count * (pulse_on_time + pulse_off_time));
	}

	public String makeCsv(TesterSettings ts, String steprslt) {
		// The dwell column holds the time under voltage. Result fields 3 (drive), 5 (highest
		// breakdown current) and 7 to 10 (max, min, avg, final leakage); none without a result.
		// The second check and arc columns stay empty.
		String[] rslts = ((steprslt != null) ? steprslt : ",,,,,,,,,,").split(",", -1);
		return (pulse_count * pulse_on_time) + "," + test_voltage + "," + rslts[3] + ",," + breakdown_limit + "," + rslts[5] + "," +
				"amps," + maximum_leakage_limit + "," + minimum_leakage_limit + "," +
				rslts[7] + "," + rslts[8] + "," + rslts[9] + "," + rslts[10] + ",,,,,,,,,,,,,";
	}

	String title() {
		return "Pulse @ " + test_voltage + "V, " + pulse_count + " x " + pulse_on_time + "s on/" + pulse_off_time + "s off";
	}

	String limits() {
		return SiTools.toString(minimum_leakage_limit, "A") + " to " + SiTools.toString(maximum_leakage_limit, "A") + " limits";
	}

	public String[] report(TesterSettings ts, String steprslt, ReportSettings.detail_level_t level) {
		String[] rslts = steprslt.split(",", -1);
		String range = "Leakage: " + SiTools.toString(rslts[8], "A") + " to " + SiTools.toString(rslts[7], "A");
		switch (level) {
		case brief:
			return new String[] {title()};
		case normal:
			return new String[] {title(), range + " (" + limits() + ")"};
		default:
			return new String[] {title(),
					"Breakdown: " + SiTools.toString(rslts[5], "A") + " (" + SiTools.toString(breakdown_limit, "A") + " limit), Discharge: " + dischargeKeyword(discharge_ramp_type),
					range + ", Avg:" + SiTools.toString(rslts[9], "A") + ", Final:" + SiTools.toString(rslts[10], "A") + " (" + limits() + ")"};
		}
	}

	public String[] report(TesterSettings ts, ReportSettings.detail_level_t level) {
		if (level == ReportSettings.detail_level_t.brief)
			return new String[] {title()};
		return new String[] {title(),
				"Breakdown: " + SiTools.toString(breakdown_limit, "A") + " limit, Discharge: " + dischargeKeyword(discharge_ramp_type),
				"Leakage: " + limits()};
	}

	public void importQt(String csv_data) {
		// PULSE,VOLTS,BREAKDOWN_mA,COUNT,ON_SECONDS,OFF_SECONDS,DISCHARGE,MIN,MAX,LIMIT_EXPONENT,
		//   CONTINUE(Y/N),GROUNDED(Y/N)[,NAME]
		// Both limits share the exponent: 5 and -3 give 0.005 A. An unknown discharge keyword
		// leaves the setting as it was.
		String[] s = csv_data.split(",", -1);
		test_voltage = Double.parseDouble(s[1]);
		breakdown_limit = Double.parseDouble(s[2]) / 1000.0;
		pulse_count = Integer.parseInt(s[3]);
		pulse_on_time = Double.parseDouble(s[4]);
		pulse_off_time = Double.parseDouble(s[5]);
		int discharge = Utils.indexOf(QT_DISCHARGE, s[6]);
		if (discharge >= 0)
			discharge_ramp_type = discharge;
		minimum_leakage_limit = Double.parseDouble(s[7]) * Math.pow(10.0, Double.parseDouble(s[9]));
		maximum_leakage_limit = Double.parseDouble(s[8]) * Math.pow(10.0, Double.parseDouble(s[9]));
		continue_on_failure = s[10].equals("Y");
		grounding = s[11].equals("Y") ? GROUND_GROUNDED : GROUND_ISOLATED;
		if (s.length > 12)
			name = s[12];
	}
}
