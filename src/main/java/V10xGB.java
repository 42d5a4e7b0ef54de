/*
 * Holds the settings of one test step that drives a current at a set frequency and checks a
 * measured value, and turns them into tester commands, progress and reports. Settings come from
 * the editor through editor and fetch, or from a CSV row through importQt. addStep builds the
 * command that queues the step, and monitor polls the tester while it runs. extractFinal, makeCsv
 * and report then read the tester's comma-separated step result. fixture_offset is added to the
 * limits sent to the tester and subtracted from every check value read back.
 */
import org.eclipse.swt.widgets.Composite;

public class V10xGB extends TestStep {
	
	// Test setting keywords/parameters
	String id = "GB";

	double test_level = 10.0;
	double test_frequency = 60.0;
	double maximum_drive = 8.0;
	double ramp_setting = 1.0;
	/**
	 * Selects whether ramp_setting is a duration in seconds or a rate; addStep and monitor turn a
	 * rate into seconds as test_level/ramp_setting, so 10 A at 2 gives 5 s.
	 */
	int ramp_units = RAMP_IS_TIME;  // 1 ramp time in seconds, 2 ramp rate
	double dwell_time = 10.0;
	/**
	 * When true, addStep sends a blank dwell, monitor assumes 9999 s of dwell, needsContinue
	 * returns true, and reports and CSV take the actual duration from result field 1.
	 */
	boolean user_terminated = false;
	double discharge_setting = 2.0;
	int discharge_ramp_type = DISCHARGE_FAST; // 0 for none, 1 for fast, 2 for as ramp
	hipot_check_t test_check = hipot_check_t.check_RMSO;
	double minimum_limit = 0.0;					
	double maximum_limit = 0.1;
	double fixture_offset = 0.0;
	
	public String getType() {
		return id;
	}
	
	public Composite editor(Composite parent, TesterSettings tester) {
		return V10xGB_Edit.editor(parent,tester,this);
	}
	
	public void fetch() {
		V10xGB_Edit.fetch(this);
	}
	
	public String addStep(TesterSettings settings, Tester tester) {
		String command;
		
		// Field order is level, frequency, drive, ramp seconds, dwell, check, lower limit, upper
		// limit, discharge, abort. Both limits are shifted by fixture_offset: limits 0.0 and 0.1
		// with offset 0.02 are sent as 0.02 and 0.12.
		command = "add,"+id+","+test_level+","+test_frequency+","+maximum_drive+","+
		          (ramp_units == RAMP_IS_TIME ? ramp_setting : (test_level/ramp_setting))+","+
				  (user_terminated ? "" : dwell_time)+","+checkKeyword(test_check)+","+
				  (minimum_limit+fixture_offset)+","+(maximum_limit+fixture_offset)+","+
				  dischargeKeyword(discharge_ramp_type)+","+
				  abortKeyword();
		
		return command;
	}
	
	public String stepSummary() {
		
		return id+":"+test_level+"A @ "+test_frequency+"Hz";
	}
	
	/**
	 * Returns {name, quantity, unit} rows for the two live metrics, in the same order monitor
	 * fills status.metrics. The check row follows test_check, and any unlisted check falls back to
	 * RMS in ohms.
	 */
	public String[][] labels() {
        String cl,cu;

        switch(test_check) {
        case check_RMSV:
        	cl = "RMS"; cu = "V"; break;
        case check_INPHSV:
        	cl = "INPHS"; cu = "V"; break;
        case check_QUADV:
        	cl = "QUAD"; cu = "V"; break;
        case check_INPHSO:
        	cl = "INPHS"; cu = "\u2126"; break;
        case check_QUADO:
        	cl = "QUAD"; cu = "\u2126"; break;
        case check_RMSO:
        default:
        	cl = "RMS"; cu = "\u2126"; break;	
        }
        
        return new String[][] { {"Drive","Amps","A"},
        	                    {"Check",cl,   cu} };
	}
	
	
	public float[] extractFinal(String steprslt) {
		float rslts[] = new float[2];
		
		String fields[];
		fields = steprslt.split(",");					       // Final Amps	                           // Avg Check	
		// Result field 3 is the final current and field 9 the check average; only the check value
		// has the fixture offset removed, since only the limits were shifted when the step was
		// added.
		rslts[0] = Float.parseFloat(fields[3]);   rslts[1] = Float.parseFloat(fields[9]) - ((float) fixture_offset); // Leave Amps regular, Check value remove fixture offset
		return rslts;
	}
	
	public StepStatus monitor(Interface io_handle, long start_time) {
		StepStatus status = new StepStatus();

		// Step is in progress. The query returns:
		// <phase>,<amps>,<check>,<step_num>
		//   phase =  1) Ramp UP
		//            2) Dwell
		//            3) Ramp DOWN
		//   amps = last measured current
		//   check = last measured value of the selected check
		//   step_num = step number for this sequence (0 when done)
		String measure;    
		// The measurement keyword must match test_check so the second metric is the same quantity
		// the limits apply to; the default matches the RMS-ohms default used elsewhere.
		switch(test_check) {
	        case check_RMSV: 
	        	measure = "VOLTS"; break;
	        case check_INPHSV:
	        	measure = "INPHSV"; break;
	        case check_QUADV:
	        	measure = "QUADV"; break;
	        case check_INPHSO:
	        	measure = "INPHSO"; break;
	        case check_QUADO:
	        	measure = "QUADO"; break;
	        case check_RMSO:
	        default:
	        	measure = "OHMS"; break;	
		}
 		// One combined query returns four comma-separated fields in this order, which the parsing
 		// below indexes directly.
 		io_handle.sendCommand("phase?;measrslt?,amps;measrslt?,"+measure+";step?");
 		
 		String response = io_handle.getResponse(100);
 		// A null from getResponse(100) is reported as an error and leaves progress and metrics as
 		// StepStatus sets them.
 		if(response == null) {
 			status.status = step_status_t.error;
 		} else {
 			System.out.println(id+":"+response);
 			String fields[] = response.split(",");
		    
 			// A step number of 0 means the sequence is done. The tester's count runs one above
 			// step_num, so step_num+1 means this step is still running. Any other number means the
 			// tester has moved past it and progress is set to 100.
 			int reported_step = Integer.parseInt(fields[3]);
 			if(reported_step == 0) {
 				status.status = step_status_t.done;
 			} else if ( reported_step == step_num+1 ){
 				long now = System.currentTimeMillis();
 				long elapsed = now - start_time;
 				
 				// Base progress on elapsed time versus expected ramp + dwell time
 				double percent;
 				double total_step_time;
 				
 				// Expected run time is dwell plus ramp. Dwell 10 s and ramp 1 s give 11 s, so 5500
 				// ms elapsed is 50%. A user-terminated step uses 9999 s, so its progress barely
 				// moves.
 				total_step_time = user_terminated ? 9999 : dwell_time; 
 				if(ramp_units == RAMP_IS_TIME) {
 					total_step_time += ramp_setting;
 				} else {
 					total_step_time += test_level / ramp_setting;
 				}
 				percent = 100.0 * elapsed / ( total_step_time * 1000 );
 				
 				status.progress = ((int) percent);
 				// Capping at 99 leaves 100 to mean the tester has gone on to another step, even
 				// when the step overruns its estimate.
 				if(status.progress >= 100) {
 					status.progress = 99;
 				}
 				
 				// Extract metrics
 				int phase = Integer.parseInt(fields[0]);
 				// Metrics are only filled during ramp up, dwell or ramp down; in any other phase
 				// status.metrics is left as StepStatus sets it.
 				if( phase >= 1 && phase <= 3 ) {
 	 				status.metrics = new float[2];
 					status.metrics[0] = Float.parseFloat(fields[1]);                         // Amps
 					status.metrics[1] = Float.parseFloat(fields[2]) - ((float) fixture_offset);   // Check remove fixture offset
 				}
 			} else {
 				status.progress = 100;
 			}
 		}
 		
		return status;
	}


	public boolean needsContinue() {
		
		if(user_terminated) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Columns are duration, level, final current, frequency, two empty columns, check keyword,
	 * upper limit, lower limit, then four check values. The limits are written without the fixture
	 * offset.
	 */
	public String makeCsv(TesterSettings ts, String steprslt) {
		String csv;
		
		if (steprslt != null) {
		    // Create CSV with all fields filled in (test complete)
			String rslts[] = steprslt.split(",");
		
			// Result fields 7 to 10 are each reduced by fixture_offset and written in %6.3e form,
			// so 0.1234 becomes 1.234e-01.
			csv = (user_terminated ? rslts[1] : dwell_time)+","+
					  test_level+","+
					  rslts[3]+","+
	                  test_frequency+","+","+","+
	                  checkKeyword(test_check)+","+
	                  maximum_limit+","+
	                  minimum_limit+","+
	                  String.format("%6.3e",(Float.parseFloat(rslts[7])- (float) fixture_offset))+","+
	                  String.format("%6.3e",(Float.parseFloat(rslts[8])- (float) fixture_offset))+","+
	                  String.format("%6.3e",(Float.parseFloat(rslts[9])- (float) fixture_offset))+","+
	                  String.format("%6.3e",(Float.parseFloat(rslts[10]) - (float) fixture_offset))+","+
	                  ""; 
	               // outcome is blank
		} else {
			// Test was not run, but still produce CSV entry
			csv = (user_terminated ? "" : dwell_time)+","+
				test_level+","+
		        ","+
				test_frequency+","+","+","+
		        checkKeyword(test_check)+","+
		        maximum_limit+","+
		        minimum_limit+","+
		        ","+
		        ","+
		        ","+
		        ","+
		        ""; 
		}

	    return csv;
	}

	/* 
	 * Returns formatted report lines from a report. Intended for inclusion
	 * into a formatted test protocol report
	 */

	public String[] report(TesterSettings ts, String steprslt, ReportSettings.detail_level_t level) {
		// Needs a completed result string, since it reads fields 1 and 7 to 10. The number of
		// lines grows with the detail level: one for brief, two for normal, three for the full
		// levels.
		String rslts[] = steprslt.split(",");
	
		// Determine number of report lines
		String rpt[] = null;
		int num_lines = 0;
		switch(level) {
		case brief:
			num_lines = 1; break;
		case normal:
			num_lines  = 2; break;
		case full:
		case full_plus_charts_wide:
		case full_plus_charts_tall:
			num_lines = 3; break;
		default:
			break;
		}
		
		rpt = new String[num_lines];
		
		// Line 0 describes the step
		if(!user_terminated) {
	   		rpt[0] = "GB @ "+test_level+"A/"+test_frequency+"Hz for "+dwell_time+"s";
		} else {
			rpt[0] = "GB @ "+test_level+"A/"+test_frequency+"Hz for "+rslts[1]+"s";
		}	

		// Normal level adds the load range and limits; full levels add
		// ramp/discharge parameters and load range, averages and limits
		String cl,cu;
        switch(test_check) {
        case check_RMSV:
        	cl = "RMS"; cu = "V"; break;
        case check_INPHSV:
        	cl = "INPHS"; cu = "V"; break;
        case check_QUADV:
        	cl = "QUAD"; cu = "V"; break;
        case check_INPHSO:
        	cl = "INPHS"; cu = "\u2126"; break;
        case check_QUADO:
        	cl = "QUAD"; cu = "\u2126"; break;
        case check_RMSO:
        default:
        	cl = "RMS"; cu = "\u2126"; break;	
        }
        switch(level){
        case normal:
        	// The load range runs from result field 8 to field 7, both offset-corrected, followed
        	// by the configured limits as entered.
        	rpt[1] = cl+" Load: "+SiTools.toString(Float.parseFloat(rslts[8])-((float)fixture_offset), cu )+" to "+
        	                      SiTools.toString(Float.parseFloat(rslts[7])- ((float)fixture_offset), cu)+" ("+
        	                      SiTools.toString(minimum_limit,cu)+" to "+SiTools.toString(maximum_limit,cu)+" limits)";
        	break;
		case full:
		case full_plus_charts_wide:
		case full_plus_charts_tall:
			// ramp_setting is printed as entered, with "s" for a time or "A/s" for a rate, without
			// the conversion addStep applies.
			rpt[1] = "Ramp: "+ramp_setting+(ramp_units == RAMP_IS_TIME ? "s" : "A/s")+", Discharge: "+dischargeKeyword(discharge_ramp_type);
			rpt[2] = cl+" Load: "+SiTools.toString(Float.parseFloat(rslts[8])-((float)fixture_offset), cu )+" to "+
	                             SiTools.toString(Float.parseFloat(rslts[7])-((float)fixture_offset), cu)+
	                             ", Avg:"+SiTools.toString(Float.parseFloat(rslts[9])-((float)fixture_offset), cu)+
	                             ", Final:"+SiTools.toString(Float.parseFloat(rslts[10])-((float)fixture_offset), cu)+" ("+
        	                      SiTools.toString(minimum_limit,cu)+" to "+SiTools.toString(maximum_limit,cu)+" limits)";
	        break;
		}
		return rpt;
	}


	/**
	 * Describes the configured step without a result, so only settings appear: brief gives one
	 * line, and every other level gives three.
	 */
	public String[] report(TesterSettings ts, ReportSettings.detail_level_t level) {
		
		// Determine number of report lines
		String rpt[] = null;
		int num_lines = 0;
		switch(level) {
		case brief:
			num_lines  = 1; break;
		default:
			num_lines = 3; break;			
		}
		
		rpt = new String[num_lines];

		// Line 0 describes the step
		if(!user_terminated) {
	   		rpt[0] = "GB @ "+test_level+"A/"+test_frequency+"Hz for "+dwell_time+"s";
		} else {
			rpt[0] = "GB @ "+test_level+"A/"+test_frequency+"Hz user terminated";
		}	

		// Line 1, if present, is ramp/discharge parameters
		// Line 2, if present, is load limits and fixture offset
        String cl,cu;
  		switch(test_check) {
        case check_RMSV:
        	cl = "RMS"; cu = "V"; break;
        case check_INPHSV:
        	cl = "INPHS"; cu = "V"; break;
        case check_QUADV:
        	cl = "QUAD"; cu = "V"; break;
        case check_INPHSO:
        	cl = "INPHS"; cu = "\u2126"; break;
        case check_QUADO:
        	cl = "QUAD"; cu = "\u2126"; break;
        case check_RMSO:
        default:
        	cl = "RMS"; cu = "\u2126"; break;	
        }
		if(level != ReportSettings.detail_level_t.brief) {
			rpt[1] = "Ramp: "+ramp_setting+(ramp_units == RAMP_IS_TIME ? "s" : "A/s")+", Discharge: "+dischargeKeyword(discharge_ramp_type);
			// The limits are shown as configured, and the fixture offset is appended only when it
			// is nonzero.
			rpt[2] = cl+" Load: "+SiTools.toString(minimum_limit,cu)+" to "+SiTools.toString(maximum_limit,cu)+
				      (fixture_offset != 0.0 ? " (Fixture offset "+fixture_offset+"\u2126)" : "");
		}
		
		return rpt;
	}

	/**
	 * Field 0 is not read. Field 4 "Y" means the ramp is a time. Fields 7 and 8 keep their
	 * previous values when the keyword is not listed. Field 13 is the fixture offset, and field 14
	 * an optional name.
	 */
	public void importQt(String csv_data) {
        String settings[] = csv_data.split(",");
		
		test_level = Double.parseDouble(settings[1]);
		test_frequency = Double.parseDouble(settings[2]);
		maximum_drive = Double.parseDouble(settings[3]);
		ramp_units = settings[4].equals("Y") ? RAMP_IS_TIME : RAMP_IS_RATE;
		ramp_setting  = Double.parseDouble(settings[5]);
		dwell_time = Double.parseDouble(settings[6]);
		switch(settings[7]) {
		case "FAST": discharge_ramp_type = DISCHARGE_FAST; break;
		case "NONE": discharge_ramp_type = DISCHARGE_NONE; break;
		case "AS RAMP": discharge_ramp_type = DISCHARGE_RAMP; break;
		}
		switch(settings[8]) {
		case "ORMS": test_check = hipot_check_t.check_RMSO; break;
		case "VRMS": test_check = hipot_check_t.check_RMSV; break;
		case "VINPHS": test_check = hipot_check_t.check_INPHSV; break;
		case "VQUAD": test_check = hipot_check_t.check_QUADV; break;
		case "OINPHS": test_check = hipot_check_t.check_INPHSO; break;
		case "OQUAD": test_check = hipot_check_t.check_QUADO; break;
		}
		// Both limits share the power-of-ten exponent in field 11, so a value of 100 with exponent
		// -3 imports as 0.1.
		minimum_limit = Double.parseDouble(settings[9])*Math.pow(10,Double.parseDouble(settings[11]));
		maximum_limit = Double.parseDouble(settings[10])*Math.pow(10,Double.parseDouble(settings[11]));
		continue_on_failure =  settings[12].equals("Y");  
		fixture_offset = Double.parseDouble(settings[13]);
		if(settings.length > 14) {
			name = settings[14];
		}
	}
}
