/*
 * Describes an AC capacitance test step for the tester. addStep turns the settings fields into one
 * "add,ACCAP,..." command, and monitor polls phase, measurements and step number to report
 * progress and live metrics. extractFinal, makeCsv and both report methods read the same
 * comma-separated step result by fixed field positions, so a change to that layout has to be made
 * in all of them. Editing is delegated to Nine5xACCAP_Edit, which receives this object.
 */
import org.eclipse.swt.widgets.Composite;

public class Nine5xACCAP extends TestStep 
{   
    String id = "ACCAP";
    double test_voltage = 1000.0;
    double test_frequency = 60.0;
    boolean use_ac30 = false;
    double breakdown_limit = 0.015;
    /**
     * ramp_setting holds seconds when ramp_units is RAMP_IS_TIME and a rate in V/s otherwise.
     * addStep and monitor turn a rate into a time as test_voltage / ramp_setting, so 1000 V at 1.5
     * V/s gives about 666.7 s.
     */
    double ramp_setting = 1.5;	
	int ramp_units = RAMP_IS_TIME;	// 1: ramp in seconds, otherwise in V/s
	double dwell_time = 60.0;
	/**
	 * When true, the dwell field in the command is left empty and monitor assumes 9999 s for
	 * progress. needsContinue then returns true, and reports and CSV rows show the measured
	 * duration from result field 1 instead of dwell_time.
	 */
	boolean user_terminated = false;
    double discharge_setting = 1.5;
    int discharge_ramp_type = DISCHARGE_FAST;
    
    /**
     * Limits are in farads, as the "F" unit in the reports shows, so the defaults span 0.9 nF to
     * 1.1 nF.
     */
    double minimum_capacitance_limit = 0.9e-9;
    double maximum_capacitance_limit = 1.1e-9;
    double minimum_df_limit = 0;
    double maximum_df_limit = 0.5;
    
	TestStep.ArcSettings arc_settings = new ArcSettings();
	double lead_compensation;
	int grounding = GROUND_ISOLATED;	// 2: isolated, otherwise grounded
	
    public String getType() {
        return id;
    }
    
    public Composite editor(Composite parent, TesterSettings tester) {
    	return Nine5xACCAP_Edit.editor(parent,tester,this);
    }

	
	public void fetch()
	{
		Nine5xACCAP_Edit.fetch(this);
	}
	
	

    // Add step to 9x 
    public String addStep(TesterSettings settings, Tester tester) {
    	// ramp_time is always sent in seconds whatever the ramp units, for example 1.5 when
    	// ramp_setting is 1.5 s, or 1000/1.5 when it is a rate.
    	double ramp_time;
    	if (ramp_units == RAMP_IS_TIME) ramp_time = ramp_setting;
    	else ramp_time = test_voltage / ramp_setting;
    	
    	String arc;
    	// When arc detection is off, a lone comma still fills both ARC_TIME and ARC_LIMIT
    	// positions with empty fields, so the discharge and later fields keep their places in the
    	// command.
    	if (arc_settings.enabled) {
    		arc = arc_settings.arc_detection_period + "," + arc_settings.arc_detection_limit;
    	}
    	else arc = ",";
    	
    	// add,ACCAP,VOLTAGE,FREQUENCY,BREAKDOWN_LIMIT,RAMP_TIME,DWELL_TIME,CAP_MIN,CAP_MAX,CAP_DF_MIN,CAP_DF_MAX,ARC_TIME,ARC_LIMIT,DISCHARGE_TYPE,TERMINATION_METHOD,TEST_OUTPUT_FREQ,GROUNDING 

    	String command = "add,ACCAP," + test_voltage + "," + test_frequency + "," + breakdown_limit + "," 
		+ ramp_time + "," + (user_terminated?"":dwell_time) + "," 
		+ minimum_capacitance_limit + "," + maximum_capacitance_limit + "," 
		+ minimum_df_limit + "," + maximum_df_limit + "," + arc + "," + dischargeKeyword(discharge_ramp_type)
		+ "," + abortKeyword() + "," + (use_ac30?"ext,":"int,") + (grounding==GROUND_ISOLATED?"iso":"gnd");
    	// After the arc pair the command carries the discharge keyword, the abort keyword, "ext"
    	// or "int" chosen by use_ac30, and "iso" or "gnd" chosen by grounding.
    	return command;
    }

    // Test step summary
    public String stepSummary() {
    	// With the default settings this yields "ACCAP:1000.0V,60.0Hz", because doubles are
    	// concatenated in Java's default format.
    	return "ACCAP:" + test_voltage + "V," + test_frequency + "Hz";
    }
    
    /**
     * Each row describes one metric, in the same order as the three-element arrays from monitor
     * and extractFinal: drive voltage, capacitance, dissipation factor.
     */
    public String[][] labels() {
    	return new String[][] {
    			{"Drive","Volts","V"},
    			{"Capacitance","F","F"},
    			{"DF","Df","Df"}
    	};
    }
    
    // Interpret final test result string
    public float[] extractFinal(String steprslt) {
    	float[] rslts = new float[3];
    	// The -1 limit keeps trailing empty fields, so the fixed indices below still point at the
    	// same columns when later values are blank.
    	String[] f = steprslt.split(",",-1);
    	// Field 3 is the measured voltage, and fields 9 and 13 are the values that report labels
    	// as the average capacitance and average dissipation factor.
    	rslts[0] = Utils.parseFloat(f[3]);
    	rslts[1] = Utils.parseFloat(f[9]);
    	rslts[2] = Utils.parseFloat(f[13]);
    	return rslts;
    }

    
    public TestStep.StepStatus monitor(Interface io_handle, long start_time) {
    	String response;
    	TestStep.StepStatus r = new TestStep.StepStatus();
    	// The reply is expected as five comma-separated fields: phase, voltage, capacitance,
    	// dissipation factor, then the step number the tester is running.
    	io_handle.sendCommand("phase?;measrslt?,volts;measrslt?,cap;measrslt?,df;step?");
    	response = io_handle.getResponse(100);
    	// A null reply marks the step as errored and leaves progress and metrics untouched.
    	if (response == null) {
    		r.status = TestStep.step_status_t.error;
    	}
    	else {
    		System.out.println(id + ":" + response);	// For logging
    		
    		String[] f = response.split(",",-1);
    		// Integer.parseInt throws NumberFormatException if this field is not an integer. A
    		// reply with fewer than five fields makes f[4] throw ArrayIndexOutOfBoundsException.
    		int reported_step = Integer.parseInt(f[4]);

    		// Test done?
    		if (reported_step == 0) 
    			r.status = TestStep.step_status_t.done;
    		
    		// Step executing?
    		else if (reported_step == step_num+1) {
    			// The tester's step number 0 means the whole test has finished. Only step_num+1
    			// counts as this step still running; any other number means it has moved on, so
    			// progress is set to 100.
    			long now = System.currentTimeMillis();
    			long elapsed_time = now - start_time;
    			double total_step_time;
    			total_step_time = user_terminated?9999:dwell_time;
    			if (ramp_units == RAMP_IS_TIME) total_step_time += ramp_setting;
    			else total_step_time += test_voltage / ramp_setting;
    			// The expected duration is converted to milliseconds to match elapsed_time. With
    			// 60 s dwell and a 1.5 s ramp that is 61500 ms, so 30750 ms elapsed gives progress
    			// 50.
    			total_step_time *= 1000;
    			double progress_fraction = 100.0 * elapsed_time / total_step_time;
    			r.progress = (int)progress_fraction;
    			// Progress is capped at 99 while the step still runs, so 100 is reported only
    			// after the tester moves past it.
    			if (r.progress >= 100) r.progress = 99;
    			// Store metrics
    			int phase = Integer.parseInt(f[0]);
    			// Live metrics are filled only for phases 1 to 3; in any other phase r.metrics is
    			// not set here.
    			if (phase >= 1 && phase <= 3) {
    			r.metrics = new float[3];
    			r.metrics[0] = Utils.parseFloat(f[1]);
    			r.metrics[1] = Utils.parseFloat(f[2]);
    			r.metrics[2] = Utils.parseFloat(f[3]);
    			}
    		}
    		
    		// Test has stepped to next step?
    		else r.progress = 100;
    	}
   		return r;
    }


	public boolean needsContinue()
	{
    	// Only a user-terminated step, which has no dwell time of its own, asks to be continued.
    	if (user_terminated)
    		return true;
    	else return false;
	}
	
	public void importQt(String csv_data)
	{
		return;
	}
	
	
    // Generate CSV files
    public String makeCsv(TesterSettings ts, String steprslt){
    	String csv;
    	if (steprslt != null) {
    		// Measured columns come from the step result by position, with field 1 used as the
    		// duration of a user-terminated step.
    		String[] rslts = steprslt.split(",",-1); 
    		 
    		// Arc limits are printed in mA by report, so dividing by 1000 writes the CSV value in
    		// amps. Both branches produce six fields, four of them arc results 15 to 18 when
    		// enabled and all six empty when disabled, so every row has the same column count.
    		String arc;
    		if (arc_settings.enabled) {
    			arc =
    				arc_settings.arc_detection_limit/1000.0 + ","
    				+ arc_settings.arc_detection_period + ","
    				+ rslts[15] + "," + rslts[16] + "," + rslts[17] + "," + rslts[18];
    		}
    		else {
    			arc = ",,,,,";
    		}
    		// Within each group the maximum limit is written before the minimum, followed by four
    		// measured values.
    		csv =       	
    				((user_terminated)?rslts[1]:dwell_time) + "," 
    				+ test_voltage + "," + rslts[3] + "," 
    				+ test_frequency + ","
    				+ breakdown_limit + "," + rslts[5] + ","
    				+ "cap," + maximum_capacitance_limit + "," + minimum_capacitance_limit + ","
    				+ rslts[7] + "," + rslts[8] + "," + rslts[9] + "," + rslts[10] + ","
    				+ "df," + maximum_df_limit + "," + minimum_df_limit + ","
    				+ rslts[11] + "," + rslts[12] + "," + rslts[13] + "," + rslts[14] + ","
    				+ arc;
    	}
    	else {
    		// Without a result the row keeps the same column layout, with every measured cell
    		// blank and only the settings filled in.
    		String arc;
    		if (arc_settings.enabled) {
    			arc =
    				arc_settings.arc_detection_limit/1000.0 + ","
    				+ arc_settings.arc_detection_period + ","
    				+ "," + "," + "," + "";
    		}
    		else {
    			arc = ",,,,,";
    		}
    		csv =       	
    				((user_terminated)?"":dwell_time) + "," 
    				+ test_voltage + "," + "," 
    				+ test_frequency + ","
    				+ breakdown_limit + "," + "," 
    				+ "cap," + maximum_capacitance_limit + "," + minimum_capacitance_limit + ","
    				+ "," + "," + "," + "," 
    				+ "df," + maximum_df_limit + "," + minimum_df_limit + ","
    				+ "," + "," + "," + "," 
    				+ arc;
    		
    	}
    	return csv;
	}

    
    
    // Generate reports
    public String[] report(TesterSettings ts, String steprslt, ReportSettings.detail_level_t level) {
    	// The first line shows the measured duration from field 1 for a user-terminated step,
    	// otherwise the set dwell time.
    	String[] rslts = steprslt.split(",", -1);
    	String[] rpt = null;
    	
    	int num_lines = 0;
    	// do_arc begins as a 0 or 1 flag and is later multiplied by the line count, so it becomes
    	// the index of the arc line placed after the others. For normal detail with arc enabled,
    	// the array has 5 entries and the arc line goes to index 4; brief detail never gets an arc
    	// line.
    	int do_arc = 0;
    	
    	// Decide number of report lines depending on level of detail
    	switch (level) {
    	case brief:
    		num_lines = 1;
    		break;
    	case normal:
    		num_lines = 4;
    		if (arc_settings.enabled) do_arc = 1;
    		break;
    	case full:
    	case full_plus_charts_wide:
    	case full_plus_charts_tall:
    		num_lines = 5;
    		if (arc_settings.enabled) do_arc = 1;
    		break;
    	}

    	// Allocate string array
    	rpt = new String[num_lines + do_arc];
    	
    	// First line
    	if (!user_terminated) 
    		rpt[0] = new StringBuilder()
    		.append("ACCAP @ ")
    		.append(test_voltage).append("V/")
    		.append(test_frequency).append("Hz for ")
    		.append(dwell_time).append("s")
    		.toString();
    	else
    		rpt[0] = new StringBuilder()
    		.append("ACCAP @ ")
    		.append(test_voltage).append("V/")
    		.append(test_frequency).append("Hz for ")
    		.append(rslts[1]).append("s")
    		.toString();
    	
    	// Append remaining lines based on detail level
    	switch (level) {
    	case normal:
    		do_arc *= 4;
    		// Field 8 is printed before field 7 as the low and high ends of the measured range,
    		// matching the minimum-to-maximum order of the limits that follow. Fields 12 and 11
    		// are used the same way for dissipation.
    		rpt[1] = new StringBuilder()
    		.append("Breakdown: ")
    		.append(SiTools.toString(rslts[5], "A")).append(" @ ")
    		.append(SiTools.toString(rslts[3], "V"))
    		.append(" (").append(SiTools.toString(breakdown_limit, "A")).append(" limit)")
    		.toString();
    		rpt[2] = new StringBuilder()
    		.append("Capacitance: ")
    		.append(SiTools.toString(rslts[8], "F"))
    		.append(" to ").append(SiTools.toString(rslts[7], "F"))
    		.append(" (").append(SiTools.toString(minimum_capacitance_limit, "F"))
    		.append(" to ").append(SiTools.toString(maximum_capacitance_limit, "F"))
    		.append(" limits)")
    		.toString();
    		rpt[3] = new StringBuilder()
    		.append("Dissipation: ")
    		.append(SiTools.toString(rslts[12], "Df"))
    		.append(" to ").append(SiTools.toString(rslts[11], "Df"))
    		.append(" (").append(SiTools.toString(minimum_df_limit, "Df"))
    		.append(" to ").append(SiTools.toString(maximum_df_limit, "Df"))
    		.append(" limits)")
    		.toString();
    		break; 
    	case full:
    	case full_plus_charts_wide:
    	case full_plus_charts_tall:
    		// Full detail has five lines, so the arc line lands at index 5.
    		do_arc *= 5;
    		rpt[1] = new StringBuilder()
    		.append("Ramp: ")
    		.append(ramp_setting)
    		.append((ramp_units==RAMP_IS_TIME)?"s":"V/s")
		    .append(", Discharge: ").append(dischargeKeyword(discharge_ramp_type))
    		.toString();
    		rpt[2] = new StringBuilder()
    		.append("Breakdown: ")
    		.append(SiTools.toString(rslts[5], "A")).append(" @ ")
    	    .append(SiTools.toString(rslts[3], "V"))
    		.append(" (").append(SiTools.toString(breakdown_limit, "A")).append(" limit)")
    		.toString();
    		rpt[3] = new StringBuilder()
    		.append("Capacitance: ")
    		.append(SiTools.toString(rslts[8], "F"))
    		.append(" to ").append(SiTools.toString(rslts[7], "F"))
    		.append(", Avg:").append(SiTools.toString(rslts[9], "F"))
    		.append(", Final:").append(SiTools.toString(rslts[10], "F"))
    		.append(" (").append(SiTools.toString(minimum_capacitance_limit,"F"))
    		.append(" to ").append(SiTools.toString(maximum_capacitance_limit,"F"))
    		.append(" limits)")
    		.toString();
    		rpt[4] = new StringBuilder()
    		.append("Dissipation: ")
    		.append(SiTools.toString(rslts[12], "Df"))
    		.append(" to ").append(SiTools.toString(rslts[11], "Df"))
    		.append(", Avg:").append(SiTools.toString(rslts[13], "Df"))
    		.append(", Final:").append(SiTools.toString(rslts[14], "Df"))
    		.append(" (").append(SiTools.toString(minimum_df_limit, "Df"))
    		.append(" to ").append(SiTools.toString(maximum_df_limit, "Df"))
    		.append(" limits)")
    		.toString();
    		break;
    	}
    	// Break down arc details
    	if (do_arc != 0) 
    		rpt[do_arc] = new StringBuilder()
    		.append("ARC: ").append(SiTools.toString(rslts[16], "A"))
    		.append(" to ").append(SiTools.toString(rslts[15], "A"))
    		.append(", Avg:").append(SiTools.toString(rslts[17], "A"))
    		.append(", Final:").append(SiTools.toString(rslts[18], "A"))
    		.append(" (Limit ").append(arc_settings.arc_detection_limit)
    		.append("mA for ").append(arc_settings.arc_detection_period).append("us)")
    		.toString();
    	return rpt;
    }	

    // Report with only settings
    public String[] report(TesterSettings ts, ReportSettings.detail_level_t level) {
    	String[] rpt = null;    	
    	int num_lines = 0;
    	int do_arc = 0;
    	
    	// Decide number of report lines depending on level of detail
    	switch (level) {
    	case brief:
    		num_lines = 1;
    		break;
    	default:
    		num_lines = 5;
    		if (arc_settings.enabled) do_arc = 1;
    		break;
    	}

    	// Allocate string array
    	rpt = new String[num_lines + do_arc];
    	
    	// First line
    	if (!user_terminated) 
    		rpt[0] = new StringBuilder()
    		.append("ACCAP @ ")
    		.append(test_voltage).append("V/")
    		.append(test_frequency).append("Hz for ")
    		.append(dwell_time).append("s")
    		.toString();
    	else
    		rpt[0] = new StringBuilder()
    		.append("ACCAP @ ")
    		.append(test_voltage).append("V/")
    		.append(test_frequency).append("Hz user terminated")
    		.toString();
    	
    	// Append remaining lines based on detail level
    	if (level != ReportSettings.detail_level_t.brief) {
    		do_arc *= 5;
    			rpt[1] = new StringBuilder()
    			.append("Ramp: ")
    			.append(ramp_setting)
    			.append((ramp_units==RAMP_IS_TIME)?"s":"V/s")
    		    .append(", Discharge: ").append(dischargeKeyword(discharge_ramp_type))
    			.toString();
    			rpt[2] = new StringBuilder()
    			.append("Breakdown: ")
    			.append(SiTools.toString(breakdown_limit, "A")).append(" limit")
    			.toString();
    			rpt[3] = new StringBuilder()
    			.append("Capacitance: ")
    			.append(SiTools.toString(minimum_capacitance_limit,"F"))
    			.append(" to ").append(SiTools.toString(maximum_capacitance_limit,"F"))
    			.toString();
    			rpt[4] = new StringBuilder()
    			.append("Dissipation: ")
    			.append(SiTools.toString(minimum_df_limit, "Df"))
    			.append(" to ").append(SiTools.toString(maximum_df_limit, "Df"))
    			.toString();
    	}
    	// Break down arc details
    	if (do_arc != 0) 
    		rpt[do_arc] = new StringBuilder()
    		.append("ARC: Limit ").append(arc_settings.arc_detection_limit)
    		.append("mA for ").append(arc_settings.arc_detection_period).append("us")
    		.toString();
    	return rpt;
    }



	

}
