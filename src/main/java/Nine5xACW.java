import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.widgets.Composite;

/**
 * AC withstand test step. Nine5xDCW, Nine5xACI and Nine5xDCI extend it and only set their id and
 * defaults: an id starting with "AC" drives an AC voltage at test_frequency (DC steps send no
 * frequency and check the DC current), an id ending in "W" is a withstand with a breakdown limit
 * and arc detection (the leakage current steps have neither).
 */
public class Nine5xACW extends TestStep {

	String id = "ACW";

	double test_voltage = 1000.0;
	double test_frequency = 60.0;
	double breakdown_limit = 0.015;
	double ramp_setting = 1.5;
	int ramp_units = RAMP_IS_TIME;
	double dwell_time = 60.0;
	boolean user_terminated = false;
	int discharge_ramp_type = DISCHARGE_FAST;
	TestStep.hipot_check_t test_check = TestStep.hipot_check_t.check_RMSA;
	double minimum_limit = 0.0;
	double maximum_limit = 0.001;
	TestStep.ArcSettings arc_settings = new ArcSettings();
	int grounding = GROUND_ISOLATED;

	boolean isAc() {
		return id.startsWith("AC");
	}

	boolean isWithstand() {
		return id.endsWith("W");
	}

	boolean arcEnabled() {
		return isWithstand() && arc_settings.enabled;
	}

	public String getType() {
		return id;
	}

	public Composite editor(Composite parent, TesterSettings tester) {
		return Nine5xACW_Edit.editor(parent, tester, this);
	}

	public void fetch() {
		Nine5xACW_Edit.fetch(this);
	}

	double rampTime() {
		// The tester takes the ramp as a time: 1000 V at 500 V/s is sent as 2.0 s.
		return (ramp_units == RAMP_IS_TIME) ? ramp_setting : test_voltage / ramp_setting;
	}

	public String addStep(TesterSettings settings, Tester tester) {
		// add,<id>,VOLTAGE[,FREQUENCY][,BREAKDOWN_LIMIT],RAMP_TIME,DWELL_TIME,CHECK,MIN,MAX
		//   [,ARC_TIME,ARC_LIMIT],DISCHARGE_TYPE,TERMINATION_METHOD,GROUNDING
		// Frequency is sent by AC steps only, the breakdown limit and the arc pair by withstand
		// steps only; arc detection left off sends the pair empty. A user-terminated step sends
		// an empty dwell.
		return "add," + id + "," + test_voltage + ","
				+ (isAc() ? test_frequency + "," : "")
				+ (isWithstand() ? breakdown_limit + "," : "")
				+ rampTime() + "," + (user_terminated ? "" : dwell_time) + ","
				+ checkKeyword(test_check) + "," + minimum_limit + "," + maximum_limit + ","
				+ (isWithstand() ? (arc_settings.enabled ? arc_settings.arc_detection_period + "," + arc_settings.arc_detection_limit : ",") + "," : "")
				+ dischargeKeyword(discharge_ramp_type) + "," + abortKeyword() + ","
				+ ((grounding == GROUND_GROUNDED) ? "gnd" : "iso");
	}

	String heading() {
		return id + " @ " + test_voltage + "V" + (isAc() ? "/" + test_frequency + "Hz" : "");
	}

	public String stepSummary() {
		return id + ":" + test_voltage + "V" + (isAc() ? "," + test_frequency + "Hz" : "");
	}

	String checkLabel() {
		switch (test_check) {
			case check_INPHSA: return "INPHS";
			case check_QUADA: return "QUAD";
			case check_DC_A: return "DC";
			default: return "RMS";
		}
	}

	public String[][] labels() {
		return new String[][] {{"Drive", "Volts", "V"}, {"Leakage", checkLabel(), "A"}};
	}

	public float[] extractFinal(String steprslt) {
		// Field 3 is the drive and field 9 the average leakage.
		String[] f = steprslt.split(",", -1);
		return new float[] {Utils.parseFloat(f[3]), Utils.parseFloat(f[9])};
	}

	public StepStatus monitor(Interface io_handle, long start_time) {
		StepStatus r = new StepStatus();
		// The reply fields follow the query order: phase, volts, the check reading, step.
		io_handle.sendCommand("phase?;measrslt?,volts;measrslt?," + checkKeyword(test_check).replace("rmsa", "amps") + ";step?");
		String response = io_handle.getResponse(100);
		if (response == null) {
			r.status = step_status_t.error;
		}
		else {
			System.out.println(id + ":" + response);
			String[] f = response.split(",", -1);
			int reported_step = Integer.parseInt(f[3]);
			// Step 0 means the tester has finished the whole sequence.
			if (reported_step == 0) {
				r.status = step_status_t.done;
			}
			else if (reported_step == step_num + 1) {
				// Progress is estimated from wall time over ramp plus dwell (9999 s stands in for
				// a user-terminated dwell) and held at 99 until the tester moves on.
				double total_step_time = (user_terminated ? 9999.0 : dwell_time) + rampTime();
				r.progress = (int)(100.0 * (System.currentTimeMillis() - start_time) / (total_step_time * 1000.0));
				if (r.progress >= 100)
					r.progress = 99;
				int phase = Integer.parseInt(f[0]);
				if (phase >= 1 && phase <= 3) {
					r.metrics = new float[] {Utils.parseFloat(f[1]), Utils.parseFloat(f[2])};
				}
			}
			else {
				// The tester has moved past this step
				r.progress = 100;
			}
		}
		return r;
	}

	public boolean needsContinue() {
		return user_terminated;
	}

	public String makeCsv(TesterSettings ts, String steprslt) {
		// Result fields: 1 run time, 3 drive, 5 highest breakdown current, 7 to 10 leakage max,
		// min, avg and final, 15 to 18 arc max, min, avg and final. Without a result the result
		// columns stay empty. The second check columns are always empty.
		String[] r = (steprslt != null) ? steprslt.split(",", -1) : new String[19];
		if (steprslt == null)
			Arrays.fill(r, "");
		return (user_terminated ? r[1] : dwell_time) + "," + test_voltage + "," + r[3] + ","
				+ (isAc() ? test_frequency : "") + ","
				+ (isWithstand() ? breakdown_limit + "," + r[5] : ",") + ","
				+ checkKeyword(test_check) + "," + maximum_limit + "," + minimum_limit + ","
				+ r[7] + "," + r[8] + "," + r[9] + "," + r[10] + ",,,,,,,,"
				+ (arcEnabled() ? arc_settings.arc_detection_limit / 1000.0 + "," + arc_settings.arc_detection_period + ","
						+ r[15] + "," + r[16] + "," + r[17] + "," + r[18] : ",,,,,");
	}

	String rampLine() {
		return "Ramp: " + ramp_setting + ((ramp_units == RAMP_IS_TIME) ? "s" : "V/s") + ", Discharge: " + dischargeKeyword(discharge_ramp_type);
	}

	String limits() {
		return SiTools.toString(minimum_limit, "A") + " to " + SiTools.toString(maximum_limit, "A");
	}

	String arcLimit() {
		return "Limit " + arc_settings.arc_detection_limit + "mA for " + arc_settings.arc_detection_period + "us";
	}

	public String[] report(TesterSettings ts, String steprslt, ReportSettings.detail_level_t level) {
		// Brief gives the heading only; normal adds breakdown, leakage and arc results; the full
		// levels add the ramp line and the leakage average and final.
		String[] r = steprslt.split(",", -1);
		ArrayList<String> rpt = new ArrayList<>();
		rpt.add(heading() + " for " + (user_terminated ? r[1] : dwell_time) + "s");
		if (level != ReportSettings.detail_level_t.brief) {
			boolean full = (level != ReportSettings.detail_level_t.normal);
			if (full)
				rpt.add(rampLine());
			if (isWithstand())
				rpt.add("Breakdown: " + SiTools.toString(r[5], "A") + " @ " + SiTools.toString(r[3], "V") + " (" + SiTools.toString(breakdown_limit, "A") + " limit)");
			// The range reads from field 8 (min) to field 7 (max).
			rpt.add(checkLabel() + " Leakage: " + SiTools.toString(r[8], "A") + " to " + SiTools.toString(r[7], "A")
					+ (full ? ", Avg:" + SiTools.toString(r[9], "A") + ", Final:" + SiTools.toString(r[10], "A") : "")
					+ " (" + limits() + " limits)");
			if (arcEnabled())
				rpt.add("ARC: " + SiTools.toString(r[16], "A") + " to " + SiTools.toString(r[15], "A")
						+ ", Avg:" + SiTools.toString(r[17], "A") + ", Final:" + SiTools.toString(r[18], "A") + " (" + arcLimit() + ")");
		}
		return rpt.toArray(new String[0]);
	}

	public String[] report(TesterSettings ts, ReportSettings.detail_level_t level) {
		ArrayList<String> rpt = new ArrayList<>();
		rpt.add(heading() + (user_terminated ? " user terminated" : " for " + dwell_time + "s"));
		if (level != ReportSettings.detail_level_t.brief) {
			rpt.add(rampLine());
			if (isWithstand())
				rpt.add("Breakdown: " + SiTools.toString(breakdown_limit, "A") + " limit");
			rpt.add(checkLabel() + " Leakage: " + limits());
			if (arcEnabled())
				rpt.add("ARC: " + arcLimit());
		}
		return rpt.toArray(new String[0]);
	}

	public void importQt(String csv_data) {
		// ACW,VOLTS,HZ,BREAKDOWN_mA,RAMP_IN_SECONDS(Y/N),RAMP,DWELL,DISCHARGE,CHECK,MIN,MAX,
		//   LIMIT_EXPONENT,CONTINUE(Y/N),ARC(Y/N),ARC_us,ARC_mA,GROUNDED(Y/N)[,NAME]
		// A DCW row has no HZ and no CHECK field. A GNDLEAKAGE row has the AC flag in field 1
		// (the factory chose the step from it), then the same fields less BREAKDOWN_mA and the
		// three ARC fields, and for DC also less HZ and CHECK. An unknown discharge or check
		// keyword leaves the setting as it was.
		String[] s = csv_data.split(",", -1);
		int i = s[0].equals("GNDLEAKAGE") ? 2 : 1;
		test_voltage = Double.parseDouble(s[i++]);
		if (isAc())
			test_frequency = Double.parseDouble(s[i++]);
		if (isWithstand())
			breakdown_limit = Double.parseDouble(s[i++]) / 1000.0;
		ramp_units = s[i++].equals("Y") ? RAMP_IS_TIME : RAMP_IS_RATE;
		ramp_setting = Double.parseDouble(s[i++]);
		dwell_time = Double.parseDouble(s[i++]);
		// NONE, FAST and AS RAMP are DISCHARGE_NONE, DISCHARGE_FAST and DISCHARGE_RAMP.
		int discharge = Arrays.asList("NONE", "FAST", "AS RAMP").indexOf(s[i++]);
		if (discharge >= 0)
			discharge_ramp_type = discharge;
		if (isAc()) {
			switch (s[i++]) {
				case "ARMS": test_check = TestStep.hipot_check_t.check_RMSA; break;
				case "AINPHS": test_check = TestStep.hipot_check_t.check_INPHSA; break;
				case "AQUAD": test_check = TestStep.hipot_check_t.check_QUADA; break;
			}
		}
		// Both limits share the exponent that follows them: 5 and -4 give 0.0005 A.
		double scale = Math.pow(10.0, Double.parseDouble(s[i + 2]));
		minimum_limit = Double.parseDouble(s[i]) * scale;
		maximum_limit = Double.parseDouble(s[i + 1]) * scale;
		i += 3;
		continue_on_failure = s[i++].equals("Y");
		if (isWithstand()) {
			arc_settings.enabled = s[i++].equals("Y");
			arc_settings.arc_detection_period = Integer.parseInt(s[i++]);
			arc_settings.arc_detection_limit = Integer.parseInt(s[i++]);
		}
		grounding = s[i++].equals("Y") ? GROUND_GROUNDED : GROUND_ISOLATED;
		if (s.length > i)
			name = s[i];
	}

}
