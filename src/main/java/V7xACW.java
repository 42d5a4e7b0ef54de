/*
 * Defines the ACW test step for a V7x tester: it holds the step's voltage, ramp, dwell,
 * leakage-limit and grounding settings. It turns them into an "add,ACW,..." command, polls the
 * running step for progress and live readings, and turns the comma-separated step result into
 * metrics, a CSV row and report lines. Editing goes through V7xACW_Edit, and importQt loads the
 * settings from a CSV record. The step number comes from step_num and the name from name, both set
 * outside this class.
 */
import org.eclipse.swt.widgets.Composite;

public class V7xACW extends TestStep {
	/**
	 * Returned by getType and used as the prefix on logged monitor responses.
	 */
	String id = "ACW";

	double test_voltage = 1000.0;
	double ramp_setting = 1.5;
	/**
	 * Decides whether ramp_setting is read as seconds or as volts per second, in addStep, monitor
	 * and the reports alike.
	 */
	int ramp_units = RAMP_IS_TIME;
	double dwell_time = 60.0;
	/**
	 * When true, no dwell is sent, the step runs until the user continues (needsContinue returns
	 * true), and the real duration is read from result field 1.
	 */
	boolean user_terminated = false;
	double minimum_leakage_limit = 0.0;
	double maximum_leakage_limit = 0.001;
	boolean no_minimum_limit = false;
	boolean no_maximum_limit = false;
	int grounding = GROUND_ISOLATED;
	
	public String getType() {
		return id;
	}

	public Composite editor(Composite parent, TesterSettings tester) {
		return V7xACW_Edit.editor(parent, tester, this);
	}

	public void fetch() {
		V7xACW_Edit.fetch(this);
	}

	/**
	 * Disabled options are sent as empty fields so the field positions stay fixed. With the
	 * defaults the command is "add,ACW,1000.0,1.5,60.0,0.0,0.001," and the trailing field is empty
	 * because the step is isolated.
	 */
	public String addStep(TesterSettings settings, Tester tester) {
		double ramp_time;
		if (ramp_units == RAMP_IS_TIME) {
			ramp_time = ramp_setting;
		} else {
			// A rate is turned into a duration, for example 1000 V at 1.5 V/s gives about 666.7 s.
			ramp_time = test_voltage/ramp_setting;
		}
		String command = "add,ACW,"
			+ (test_voltage)
			+ ","
			+ (ramp_time)
			+ ","
			+ (user_terminated ? "" : dwell_time)
			+ ","
			+ (no_minimum_limit ? "" : minimum_leakage_limit)
			+ ","
			+ (no_maximum_limit ? "" : maximum_leakage_limit)
			+ ","
			+ (grounding == GROUND_ISOLATED ? "" : "gnd");
		return command;
	}
	
	public String stepSummary() {
		return "ACW:"+test_voltage+"V";
	}
	
	public String[][] labels() {
		return new String[][] {
				{ "Drive", "Volts", "V"},
				{ "Leakage", "Amps", "A"},
		};
	}

	/**
	 * Takes result field 3 as the drive reading and field 5 as the leakage reading, in the order
	 * given by labels().
	 */
	public float[] extractFinal(String steprslt) {
		float[] rslts = new float[2];
		String[] f = steprslt.split(",");
		rslts[0] = Float.parseFloat(f[3]);
		rslts[1] = Float.parseFloat(f[5]);
		return rslts;
	}
	
	public TestStep.StepStatus monitor(Interface io_handle, long start_time) {
		TestStep.StepStatus r = new TestStep.StepStatus();
		// Three queries go in one command, so the response carries volts in field 0, amps in field
		// 1 and the running step number in field 2.
		io_handle.sendCommand("measrslt?,volts;measrslt?,amps;step?");
		String response = io_handle.getResponse(100);
		if (response == null) {
			r.status = TestStep.step_status_t.error;
		} else {
			System.out.println(id+":"+response);
			String[] f = response.split(","); //8.001,9.070E-5,4,10:06:54,N/A,NONE,N/A
			int reported_step = Integer.parseInt(f[2]);
			// Step 0 is treated as nothing running, so the sequence has finished.
			if (reported_step == 0) {
				r.status = TestStep.step_status_t.done;
			} else {
				// The tester counts steps from 1 while step_num counts from 0.
				if (reported_step == (step_num+1)) { //its the current step running
					long now = System.currentTimeMillis();
					long elapsed = now - start_time;
					// With no dwell to measure against, 9999 s is used so progress creeps instead
					// of jumping.
					double total_step_time = user_terminated ? 9999.0 : dwell_time;
					if (ramp_units == RAMP_IS_TIME) {
						total_step_time += ramp_setting;
					} else {
						total_step_time += (test_voltage/ramp_setting);
					}
					total_step_time = total_step_time * 1000.0; //convert to millis
					// For example, a 60 s dwell plus a 1.5 s ramp is 61500 ms, so 30750 ms elapsed
					// gives 50. The value is held at 99 so only the tester's step report can end
					// the step.
					double percent = 100.0 * (double)elapsed/total_step_time;
					r.progress = (int)percent;
					if (r.progress >= 100) {
						r.progress = 99;
					}
					r.metrics = new float[2];
					r.metrics[0] = Float.parseFloat(f[0]);
					r.metrics[1] = Float.parseFloat(f[1]);					
				} else {
					r.progress = 100; //we get here if we were a previous step while user was continuing in the next
				}
			}
		}
		return r;
	}
	
	public boolean needsContinue() {
		if (user_terminated) {
			return true;
		} else {
			return false;
		}
	}
	
	public String makeCsv(TesterSettings ts, String steprslt) {
		V7xTesterSettings v_settings = (V7xTesterSettings)ts;
		String r_1, r_3, r_4, r_5, r_6;
		// The arc level is kept in mA, so 5 becomes 0.005 A here.
		double arc = v_settings.arc_level/1000.0; //stored as mA
		// Without a result, every measured column is left blank but the set values are still
		// written.
		if (steprslt != null) {
			String[] rslts = steprslt.split(",");
			r_1 = rslts[1];
			r_3 = rslts[3];
			r_4 = rslts[4];
			r_5 = rslts[5];
			r_6 = rslts[6];
		} else {
			r_1 = "";
			r_3 = "";
			r_4 = "";
			r_5 = "";
			r_6 = "";
		}
		String csv = (user_terminated ? r_1 : dwell_time)+","
				+test_voltage+","
				+r_3+","
				+v_settings.ac_frequency+","
				+(no_minimum_limit ? "" : minimum_leakage_limit)+","
				+(no_maximum_limit ? "" : maximum_leakage_limit)+","
				+r_5+","
				+r_4+","
				+(v_settings.enable_arc_detect ? arc : "")+","
				+(v_settings.enable_arc_detect ? r_6 : "");
		return csv;
	}
	
	public String[] report(TesterSettings ts, String steprslt, ReportSettings.detail_level_t level) {
		V7xTesterSettings v_settings = (V7xTesterSettings)ts;
		String[] rslts = steprslt.split(",");
		String[] rpt = null;
		int num_lines = 0;
		int do_arc = 0;
		switch (level) {
		case brief:
			num_lines = 1;
			break;
		case normal:
			num_lines = 2;
			if (v_settings.enable_arc_detect) {
				do_arc = 1;
			}
			break;
		case full:
		case full_plus_charts_tall:
		case full_plus_charts_wide:
			num_lines = 4;
			if (v_settings.enable_arc_detect) {
				do_arc = 1;
			}
			break;
		}
		// One extra slot is added when arc detection is on. For example, normal gives 3 lines and
		// full gives 5.
		rpt = new String[num_lines+do_arc];
		if (!user_terminated) {
			rpt[0] = "ACW @ "
				+test_voltage+"V"
				+"/"+v_settings.ac_frequency+"Hz"
				+" for "+dwell_time+"s";
		} else {
			rpt[0] = "ACW @ "
				+test_voltage+"V"
				+"/"+v_settings.ac_frequency+"Hz"
				+" for "+rslts[1]+"s";			
		}
		String limits;
		if (no_minimum_limit && no_maximum_limit) {
			limits = "No limits";
		} else if (no_minimum_limit){
			limits = SiTools.toString(maximum_leakage_limit, "A")+" maximum limit";
		} else if (no_maximum_limit) {
			limits = SiTools.toString(minimum_leakage_limit, "A")+" minimum limit";
		} else {
			limits = SiTools.toString(minimum_leakage_limit, "A")+" to "+SiTools.toString(maximum_leakage_limit, "A");
		}
		switch (level) {
		case normal:
			// The multiply places the arc line last, at index 2 for normal or 4 for full. For
			// brief, do_arc stays 0 and no arc line is written.
			do_arc *= 2;
			rpt[1] =  "Leakage: "+SiTools.toString(rslts[5], "A")
				+" ("+limits+")";
			break;
		case full:
		case full_plus_charts_tall:
		case full_plus_charts_wide:
			do_arc *= 4;
			rpt[1] = "Ramp: "+ramp_setting+(ramp_units == RAMP_IS_TIME ? "s" : "V/s");
			rpt[2] =  "Leakage: "+SiTools.toString(rslts[5], "A")
			+" ("+limits+")";
			rpt[3] = "Highest breakdown: "+SiTools.toString(rslts[4], "Apk");
			break;
		}
		if (do_arc != 0) {
			rpt[do_arc] = "Highest ARC detected: "+SiTools.toString(rslts[6], "A")+"("+v_settings.arc_level+"mA limit)";
		}
		return rpt;		
	}
	
	/**
	 * Describes the settings only, with no results, in 1 line for brief and 3 lines for every
	 * other level.
	 */
	public String[] report(TesterSettings ts, ReportSettings.detail_level_t level) {
		V7xTesterSettings v_settings = (V7xTesterSettings)ts;
		String[] rpt = null;
		int num_lines =0;
		switch (level) {
		case brief:
			num_lines = 1;
			break;
		default:
			num_lines = 3;
			break;
		}
		rpt = new String[num_lines];
		if (!user_terminated) {
			rpt[0] = "ACW @ "
				+test_voltage+"V"
				+"/"+v_settings.ac_frequency+"Hz"
				+" for "+dwell_time+"s";
		} else {
			rpt[0] = "ACW @ "
				+test_voltage+"V"
				+"/"+v_settings.ac_frequency+"Hz"
				+" user terminated";
		}
		if (level != ReportSettings.detail_level_t.brief) {
			rpt[1] = "Ramp: "+ramp_setting+(ramp_units == RAMP_IS_TIME ? "s" : "V/s");
			if (no_minimum_limit && no_maximum_limit) {
				rpt[2] = "Leakage: no limits";
			} else if (no_minimum_limit) {
				rpt[2] = "Leakage: "+SiTools.toString(maximum_leakage_limit, "A")+" maximum limit";
			} else if (no_maximum_limit) {
				rpt[2] = "Leakage: "+SiTools.toString(minimum_leakage_limit, "A")+" minimum limit";
			} else {
				rpt[2] = "Leakage: "+SiTools.toString(minimum_leakage_limit, "A")+" to "+SiTools.toString(maximum_leakage_limit, "A");
			}
		}
		return rpt;
	}

	/**
	 * Leaves no_minimum_limit and user_terminated as they were.
	 */
	public void importQt(String csv_data) {
		// fields: [1] voltage, [2] ramp in seconds (Y/N), [3] ramp, [4] dwell,
		// [5] min limit, [6] max limit, [7] no max limit (Y/N), [8] limit exponent,
		// [9] grounded (Y/N), [10] optional name
		String[] settings = csv_data.split(",");
		test_voltage = Double.parseDouble(settings[1]);
		ramp_units = settings[2].equals("Y") ? RAMP_IS_TIME : RAMP_IS_RATE;
		ramp_setting = Double.parseDouble(settings[3]);
		dwell_time = Double.parseDouble(settings[4]);
		// Both limits share one power-of-ten exponent, for example 5 with exponent -3 gives 0.005
		// A.
		minimum_leakage_limit = Double.parseDouble(settings[5])*Math.pow(10,  Double.parseDouble(settings[8]));
		maximum_leakage_limit = Double.parseDouble(settings[6])*Math.pow(10.0,  Double.parseDouble(settings[8]));
		no_maximum_limit = settings[7].equals("Y");
		grounding = settings[9].equals("Y") ? GROUND_GROUNDED : GROUND_ISOLATED;
		// A record with more than ten fields also sets the step name.
		if (settings.length > 10) {
			name = settings[10];
		}
	}
}
