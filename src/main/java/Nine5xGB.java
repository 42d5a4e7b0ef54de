/*
 * Represents one "GB" test step that drives a current (reported in amps) at a set frequency and
 * checks a voltage or ohm reading against limits. Settings come from importQt or from the editor
 * and fetch pair. addStep turns them into the tester's "add,GB,..." command, monitor polls the
 * tester while the step runs, and extractFinal, makeCsv and report parse the tester's
 * comma-separated step result. fixture_offset is added to the limits sent to the tester and
 * subtracted from every reading read back, so limits and shown values both exclude the fixture.
 */
import org.eclipse.swt.widgets.Composite;

public class Nine5xGB extends TestStep {
	
	String id = "GB";
	
	double test_level = 10.0;
	double test_frequency = 60.0;
	double maximum_drive = 8.0;
	/**
	 * Read as seconds when ramp_units is RAMP_IS_TIME; otherwise it is a rate, and addStep and
	 * monitor turn it into a time as test_level / ramp_setting, e.g. 10.0 / 2.0 = 5 s.
	 */
	double ramp_setting = 1.0; // Seconds
	int ramp_units = RAMP_IS_TIME; // Seconds
	double dwell_time = 10.0; // Seconds
	/**
	 * When set, addStep sends an empty dwell field, monitor estimates with a 9999 s dwell,
	 * needsContinue returns true, and reports take the actual duration from result field 1.
	 */
	boolean user_terminated = false;
	double discharge_setting = 2.0;
	int discharge_ramp_type = DISCHARGE_FAST; // Fast
	TestStep.hipot_check_t test_check = TestStep.hipot_check_t.check_RMSO;
	double minimum_limit = 0.0;
	double maximum_limit = 0.1;
	double fixture_offset = 0.0;

	public String getType() {
		return id;
	}

	public Composite editor(Composite parent, TesterSettings tester) {
		return Nine5xGB_Edit.editor(parent, tester, this);
	}

	public void fetch() {
		Nine5xGB_Edit.fetch(this);
	}
	
	public String addStep(TesterSettings settings, Tester tester) {
		// With the defaults this gives
		// "add,GB,10.0,60.0,8.0,1.0,10.0,<check>,0.0,0.1,<discharge>,<abort>"; the limits are
		// shifted by fixture_offset so the tester compares its raw readings.
		String command = "add,GB," + this.test_level + "," + this.test_frequency + "," +
				this.maximum_drive + "," +
				// A ramp rate is converted to a ramp time
				((ramp_units == RAMP_IS_TIME) ? this.ramp_setting : (this.test_level/this.ramp_setting)) + "," + 
				(user_terminated ? "" : this.dwell_time) + "," +
				checkKeyword(test_check) + "," +
				(minimum_limit + fixture_offset) + "," +
				(maximum_limit + fixture_offset) + "," +
				dischargeKeyword(discharge_ramp_type) + "," + abortKeyword();
		return command;
	}
	
	public String stepSummary() {
		return "GB:" + this.test_level + "A @ " + test_frequency + "Hz";
	}
	
	/**
	 * Returns two rows of label, name and unit for the drive and check metrics; voltage checks use
	 * "V", ohm checks the ohm sign, and the default branch covers check_RMSO.
	 */
	public String[][] labels() {
		String cl, cu;
		switch (this.test_check) {
			case check_RMSV: cl = "RMS";   cu = "V"; break;
			case check_INPHSV: cl = "INPHS"; cu = "V"; break;
			case check_QUADV: cl = "QUAD";  cu = "V"; break;
			case check_INPHSO: cl = "INPHS"; cu = "\u2126"; break;
			case check_QUADO: cl = "QUAD";  cu = "\u2126"; break;
			default: cl = "RMS";   cu = "\u2126"; break;
		}
		return new String[][] {{"Drive", "Amps", "A"}, {"Check", cl, cu}};
	}
	
	public float[] extractFinal(String steprslt) {
		float[] rslts = new float[2];
		String[] f = steprslt.split(",", -1);
		// Field 3 is the drive current; the check reading from field 9 has the fixture offset
		// removed, matching monitor's metrics order.
		rslts[0] = Utils.parseFloat(f[3]);
		rslts[1] = Utils.parseFloat(f[9])-(float)this.fixture_offset;
		return rslts;
	}
	
	public StepStatus monitor(Interface io_handle, long start_time) {
		StepStatus r = new StepStatus();
		
		// Query for continuous metrics and then the step number
		String measure;
		switch (this.test_check) {
			case check_RMSV: measure = "VOLTS"; break;
			case check_INPHSV: measure = "INPHSV"; break;
			case check_QUADV: measure = "QUADV"; break;
			case check_INPHSO: measure = "INPHSO"; break;
			case check_QUADO: measure = "QUADO"; break;
			default: measure = "OHMS"; break;
		}
		// The four queries answer in one comma-separated line, so fields 0 to 3 are phase,
		// current, check reading and step number.
		io_handle.sendCommand("phase?;measrslt?,amps;measrslt?," + measure + ";step?");
		String response = io_handle.getResponse(100);
		
		// A null response sets status error and leaves progress and metrics at their StepStatus
		// defaults.
		if (response == null) {
			r.status = step_status_t.error;
		}
		else {
			System.out.println(this.id + ":" + response);
			String[] fields = response.split(",", -1);
			int reported_step = Integer.parseInt(fields[3]);

			// Step 0 reports done; while this step runs the tester reports step_num + 1, and any
			// other number means it has moved on, so progress jumps to 100.
			if (reported_step == 0) {
				r.status = step_status_t.done;
			}
			// Discard the values from the phase if they are for the other step
			else if (reported_step == this.step_num + 1) {
				// We don't know exactly what the progress will be during this step - we can make
				// a guess based on the ramp time and the specified dwell time
				
				long now = System.currentTimeMillis();
				long elapsed = now - start_time;
				// Estimated duration is dwell plus ramp, e.g. 10 s dwell plus 1 s ramp is 11 s, so
				// 5.5 s after start_time gives 50 %.
				double total_step_time = user_terminated ? 9999.0 : dwell_time;
				// Add in ramp time
				if (this.ramp_units == RAMP_IS_TIME) {
					total_step_time += this.ramp_setting;
				}
				else {
					total_step_time += (this.test_level / this.ramp_setting);  // This finds the ramp time if the ramp setting is a rate
				}
				
				double progress_pct = 100.0 * elapsed / (total_step_time * 1000.0);
				
				r.progress = (int)progress_pct;
				// Capped at 99 so that only the tester's step change reports 100.
				if (r.progress >= 100)
					r.progress = 99;
				
				int phase = Integer.parseInt(fields[0]);
				// Make sure we have a valid phase
				if (phase >= 1 && phase <= 3) {
					r.metrics = new float[2];
					r.metrics[0] = Utils.parseFloat(fields[1]);  // Current
					r.metrics[1] = Utils.parseFloat(fields[2])-(float)this.fixture_offset;  // Volts/Ohms reading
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
		if (this.user_terminated) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Columns are duration, level, measured drive, frequency, two empty columns, check keyword,
	 * maximum limit, minimum limit, then max, min, avg and final readings from result fields 7 to
	 * 10, offset removed and written in %6.3e; a null result keeps the same columns with the
	 * measured ones empty.
	 */
	public String makeCsv(TesterSettings ts, String steprslt) {
		String csv;
		if (steprslt != null) {
			String[] rslts = steprslt.split(",", -1);
			// A user-terminated step uses the actual duration from result field 1 instead of
			// dwell_time.
			csv = (this.user_terminated ? rslts[1] : this.dwell_time) + "," + this.test_level + "," + rslts[3] + "," + this.test_frequency + "," +
					"," +
					"," +
					checkKeyword(this.test_check) + "," +
					this.maximum_limit + "," + this.minimum_limit + "," +
					String.format("%6.3e", Utils.parseFloat(rslts[7])-(float)this.fixture_offset) + "," +  // Max
					String.format("%6.3e", Utils.parseFloat(rslts[8])-(float)this.fixture_offset) + "," +  // Min
					String.format("%6.3e", Utils.parseFloat(rslts[9])-(float)this.fixture_offset) + "," +  // Avg
					String.format("%6.3e", Utils.parseFloat(rslts[10])-(float)this.fixture_offset) + ","; // Final
		}
		else {
			// No results: settings only, result columns left empty
			csv = (this.user_terminated ? "" : this.dwell_time) + "," + this.test_level + "," + "," + // Drive o/p
				this.test_frequency + "," +
				"," +
				"," +
				checkKeyword(this.test_check) + "," +
				this.maximum_limit + "," + this.minimum_limit + "," +
				"," + "," + "," +
				",";
		}
		return csv;
	}
	
	public String[] report(TesterSettings ts, String steprslt, ReportSettings.detail_level_t level) {
		String[] rslts = steprslt.split(",", -1);
		
		int num_lines;
		String[] rpt = null;

		num_lines = 0;
		// brief gives one line, normal two and each full level three; a level not listed leaves
		// the array empty.
		switch (level) {
			case brief: num_lines = 1; break;
			case normal: num_lines = 2; break;
			case full:
			case full_plus_charts_wide:
			case full_plus_charts_tall: num_lines = 3; break;
		}

		rpt = new String[num_lines];

		if (!this.user_terminated) {
			rpt[0] = "GB @ " + this.test_level + "A/" + this.test_frequency + "Hz for " + this.dwell_time + "s";
		}
		else {
			rpt[0] = "GB @ " + this.test_level + "A/" + this.test_frequency + "Hz for " + rslts[1] + "s";
		}

		String cl, cu;
		switch (this.test_check) {
		case check_RMSV: cl = "RMS";   cu = "V";        break;
		case check_INPHSV: cl = "INPHS"; cu = "V";        break;
		case check_QUADV: cl = "QUAD";  cu = "V";        break;
		case check_INPHSO: cl = "INPHS"; cu = "\u2126";  break;
		case check_QUADO : cl = "QUAD";  cu = "\u2126";  break;
		default: cl = "RMS";   cu = "\u2126";  break;
		}

		switch (level) {
		// Shows the load range from min (field 8) to max (field 7), offset removed, beside the
		// unshifted limits.
		case normal: rpt[1] = cl + " Load: " + SiTools.toString(Utils.parseFloat(rslts[8])-(float)this.fixture_offset, cu) + " to " +
				SiTools.toString(Utils.parseFloat(rslts[7])-(float)this.fixture_offset, cu) +
				" (" + SiTools.toString(this.minimum_limit, cu) +
				" to " + SiTools.toString(this.maximum_limit, cu) + " limits)";
		break;
		case full:
		case full_plus_charts_wide:
		case full_plus_charts_tall: 
			// The rate unit is printed as "V/s", and ramp_setting is shown as stored, not
			// converted to a time.
			rpt[1] = "Ramp: " + this.ramp_setting + ((this.ramp_units==RAMP_IS_TIME) ? "s" : "V/s") +
					", Discharge: " + dischargeKeyword(this.discharge_ramp_type);
			rpt[2] = cl + " Load: " + SiTools.toString(Utils.parseFloat(rslts[8])-(float)this.fixture_offset, cu) + " to " + SiTools.toString(Utils.parseFloat(rslts[7])-(float)this.fixture_offset, cu) +
					", Avg:" + SiTools.toString(Utils.parseFloat(rslts[9])-(float)this.fixture_offset, cu) + ", Final:" + SiTools.toString(Utils.parseFloat(rslts[10])-(float)this.fixture_offset, cu) +
					" (" + SiTools.toString(this.minimum_limit, cu) +
					" to " + SiTools.toString(this.maximum_limit, cu) + " limits)";
			break;

		}

		return rpt;
	}
	
	/**
	 * Describes the step from settings alone, so limits are shown unshifted, with the offset noted
	 * only when it is non-zero; every level except brief gives three lines.
	 */
	public String[] report(TesterSettings ts, ReportSettings.detail_level_t level) {
		String[] rpt = null;
		int num_lines;
		
		// We just need a text block describing the test
		num_lines = 0;
		switch (level) {
			case brief: num_lines = 1; break;
			default:  num_lines = 3; break;
		}
		
		rpt = new String[num_lines];
		
		if (!this.user_terminated) {
			rpt[0] = "GB @ " + this.test_level + "A/" + this.test_frequency + "Hz for " + this.dwell_time + "s";
		}
		else {
			rpt[0] = "GB @ " + this.test_level + "A/" + this.test_frequency + "Hz user terminated";
		}
		
		String cl, cu;
		switch (this.test_check) {
			case check_RMSV: cl = "RMS";   cu = "V"; break;
			case check_INPHSV: cl = "INPHS"; cu = "V"; break;
			case check_QUADV: cl = "QUAD";  cu = "V"; break;
			case check_INPHSO: cl = "INPHS"; cu = "\u2126"; break;
			case check_QUADO: cl = "QUAD";  cu = "\u2126"; break;
			default: cl = "RMS";   cu = "\u2126"; break;
		}

		if (level != ReportSettings.detail_level_t.brief) {
			rpt[1] = "Ramp: " + this.ramp_setting + ((this.ramp_units==RAMP_IS_TIME) ? "s" : "V/s") +
					", Discharge: " + dischargeKeyword(this.discharge_ramp_type);
			rpt[2] = cl + " Load: " + SiTools.toString(this.minimum_limit, cu) + " to " + SiTools.toString(this.maximum_limit, cu) +
					((this.fixture_offset != 0.0) ? (" (Fixture offset " + this.fixture_offset + "\u2126)") : "");
		}
		
		return rpt;
	}
	
	public void importQt(String csv_data) {
		// Field 0 is not read; fields 1 to 13 must exist or parsing throws, and field 14, the step
		// name, is optional.
		String[] settings = csv_data.split(",", -1);
		
		this.test_level = Double.parseDouble(settings[1]);  // Amps
		this.test_frequency = Double.parseDouble(settings[2]); // Hz
		this.maximum_drive = Double.parseDouble(settings[3]);

		// "Y" means the ramp value is a time, anything else a rate.
		this.ramp_units = settings[4].equals("Y") ? RAMP_IS_TIME : RAMP_IS_RATE; // Seconds, V/s
		this.ramp_setting = Double.parseDouble(settings[5]);
		this.dwell_time = Double.parseDouble(settings[6]);
		// An unrecognised discharge keyword leaves the previous discharge_ramp_type in place.
		switch(settings[7]) {
			case "NONE":
				this.discharge_ramp_type = DISCHARGE_NONE;
				break;
			case "FAST":
				this.discharge_ramp_type = DISCHARGE_FAST;
				break;
			case "AS RAMP":
				this.discharge_ramp_type = DISCHARGE_RAMP;
		}
		
		// An unrecognised check keyword keeps the current test_check.
		switch(settings[8]) {
		case "VRMS":
			this.test_check = TestStep.hipot_check_t.check_RMSV;
			break;
		case "ORMS":
			this.test_check = TestStep.hipot_check_t.check_RMSO;
			break;
		case "VINPHS":
			this.test_check = TestStep.hipot_check_t.check_INPHSV;
			break;
		case "OINPHS":
			this.test_check = TestStep.hipot_check_t.check_INPHSO;
			break;
		case "VQUAD":
			this.test_check = TestStep.hipot_check_t.check_QUADV;
			break;
		case "OQUAD":
			this.test_check = TestStep.hipot_check_t.check_QUADO;
			break;
		}
		
		// Both limits share the decimal exponent in field 11, e.g. fields 5, 100 and -3 give 0.005
		// to 0.1.
		this.minimum_limit = Double.parseDouble(settings[9]) * Math.pow(10.0, Double.parseDouble(settings[11]));
		this.maximum_limit = Double.parseDouble(settings[10]) * Math.pow(10.0, Double.parseDouble(settings[11]));
		
		this.continue_on_failure = settings[12].equals("Y");
		
		// 13: Fixture offset
		this.fixture_offset = Double.parseDouble(settings[13]);
		
		// 14: This is the test-name
		if (settings.length > 14) {
			this.name = settings[14];
		}
	}

}
