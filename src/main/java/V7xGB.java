/*
 * Defines one "GB" step of a test sequence: it holds the drive level, dwell, resistance limits and
 * fixture offset, and turns them into a command string, progress polling, CSV rows and report
 * lines. The fields are filled either by V7xGB_Edit.fetch from the editor widgets or by importQt
 * from a comma-separated record. A run calls addStep to queue the step, then calls monitor
 * repeatedly while it runs, then passes the final result string to extractFinal, makeCsv or
 * report. Every resistance value read back from the tester has fixture_offset subtracted, and
 * addStep adds it to the limits sent out.
 */
import org.eclipse.swt.widgets.Composite;

public class V7xGB extends TestStep  {

	
	 String id="GB";
	 /**
	  * Drive level in amps, as the summary and labels show.
	  */
	 double test_level = 10.0;
	 double dwell_time = 10.0;
	 boolean user_terminated = false;
	 double minimum_limit = 0.0; 
	 /**
	  * Ohms; 0.100 is the default upper resistance limit.
	  */
	 double maximum_limit = 0.100;
	 boolean no_minimum_limit = false;
	 /**
	  * Ohms added to the limits sent to the tester and subtracted from every measured resistance.
	  */
	 double fixture_offset = 0.0;
	
	@Override
	public String getType() {
		return id;
	}


	
	@Override
	public Composite editor(Composite parent,TesterSettings tester) {
		return V7xGB_Edit.editor(parent,tester,this);
		
	}


	@Override
	public void fetch() {
		V7xGB_Edit.fetch(this);
	}





	@Override
	public String addStep(TesterSettings settings,Tester tester) {

		// An empty dwell field means user-terminated and an empty minimum means no lower limit.
		// The limits are shifted by the fixture offset, so level 25, dwell 5, min 0, max 1.0 and
		// offset 0.5 give "add,GB,25.0,5.0,0.5,1.5".
		String command = "add,GB," + test_level + "," + (user_terminated? "" : dwell_time) + "," + (no_minimum_limit? "" : (minimum_limit+fixture_offset)) + "," + (maximum_limit + fixture_offset);
		return command;
	}

	@Override
	public String stepSummary() {
		return "GB:"+test_level+"A";
	}


	

	@Override
	public String[][] labels() {
		// Two rows, drive current and resistance. Each row holds a name, a unit word and a unit
		// symbol, in the same order as the metrics that monitor and extractFinal return.
		return new String[][] { { "Drive", "Amps","A" }, { "Resistance", "Ohms","\u2126" } };
		
	}
	@Override
	public float[] extractFinal(String steprslt) {
		 float[] rslts = new float[2];
		String[] parts = steprslt.split(",");
		// In the final result, field 3 holds the amps and field 5 the ohms.
		rslts[0] = Float.parseFloat(parts[3]);
		rslts[1] = Float.parseFloat(parts[5]) - (float) fixture_offset;
		return rslts;
	}

	
	
	@Override
	public StepStatus monitor(Interface io_handle, long start_time) {
		StepStatus result = new StepStatus();
		// Asks for amps, ohms and the current step in one request. The reply is read as fields 0,
		// 1 and 2.
		io_handle.sendCommand("measrslt?,amps;measrslt?,ohms;step?");
		String response = io_handle.getResponse(100);
		if (response == null) {
			result.status = step_status_t.error;
			return result;
		}
		
		System.out.println(id + ":" + response);
		String[] parts = response.split(",");
		int reported_step = Integer.parseInt(parts[2]);
		// A step number of 0 is treated as the whole sequence having finished.
		if (reported_step==0) {
			  result.status = step_status_t.done;
			  return result;
		  }
		
		// The tester counts steps from 1 while step_num counts from 0. Another step's number means
		// this one is no longer running, so it reports 100 without metrics.
		if (reported_step != step_num + 1) {
			  result.progress = 100; // not this one
			  return result;
		}
		long now = System.currentTimeMillis();
		// work out progress
		long elapsed_ms = now - start_time;
		// A user-terminated step has no fixed length, so 9999 s is used as the divisor, which
		// keeps progress near zero.
		double total_step_time = user_terminated ? 9999.0 : dwell_time;
		// With a 10 s dwell and 2500 ms elapsed, this gives 25.0, which becomes 25.
		double percent_done = 100.0 * elapsed_ms /(total_step_time * 1000.0);
		
		result.progress = (int) percent_done;
		// Capped at 99, so only a step change or the done status ends the step, not the timer.
		if (result.progress >= 100) result.progress = 99;
		
		// extract measurements, if any
		result.metrics = new float[2];
		result.metrics[0] = Float.parseFloat(parts[0]);
		result.metrics[1] = Float.parseFloat(parts[1]) - (float) fixture_offset;
		return result;
	}

	
	
	@Override
	public boolean needsContinue() {
		// A step without a fixed dwell waits for the user to end it.
		if (user_terminated) return true;
		else return false;
	}
	
	@Override
	public String makeCsv(TesterSettings ts,String steprslt) {
		V7xTesterSettings v_settings = (V7xTesterSettings) ts;
		String elapsed_time; String measured_amps; String measured_ohms;
		if (steprslt != null) {
			String[] rslts = steprslt.split(",");
			elapsed_time = rslts[1];
			measured_amps = rslts[3];
			// Formats the measured resistance after subtracting the offset, e.g. 0.0123 Ω becomes
			// "1.230e-02".
			measured_ohms = String.format("%6.3e", Float.parseFloat(rslts[5])-(float)fixture_offset);
			
		}
		else {
			elapsed_time="";
			measured_amps="";
			measured_ohms="";
		}
		// Columns are time, level, amps, AC frequency, minimum (empty if none), maximum and ohms,
		// followed by three empty fields. Time is the measured elapsed time only for
		// user-terminated steps.
		String csv = (user_terminated ? elapsed_time : dwell_time) + "," + test_level + "," + measured_amps + "," + v_settings.ac_frequency+
				"," + (no_minimum_limit? "" : minimum_limit) + "," + maximum_limit + "," + measured_ohms + "," + "," + ",";
		return csv;
	}
	
	 @Override
		public String[] report(TesterSettings ts,String steprslt, ReportSettings.detail_level_t level) {
			V7xTesterSettings v_settings = (V7xTesterSettings) ts;
			String[] rslts = steprslt.split(",");
		 
			 String[] rpt=null; int num_lines=0;
			 // The brief level gives one line and the other listed levels give two. The load line
			 // is filled only for the two-line levels.
			 switch (level) {
			 case brief: num_lines=1; break;
			 case normal: case full:
			 case full_plus_charts_wide: 
			 case full_plus_charts_tall: num_lines=2; break;
			 default: break;
			 }
			
			 rpt = new String[num_lines];
		 
			if (!user_terminated) {
				rpt[0] = "GB @ " + test_level + "A/" +
				v_settings.ac_frequency + "Hz for " + dwell_time +"s";
			}
			else {
				// A user-terminated step reports the elapsed time from field 1 of the result
				// instead of the set dwell.
				rpt[0] = "GB @ " + test_level + "A/"+
				v_settings.ac_frequency + "Hz for " + rslts[1] +"s";
			}
			
			 switch (level) {
			 case normal: case full:
			 case full_plus_charts_wide: 
			 case full_plus_charts_tall:
				 
					float load = Float.parseFloat(rslts[5])- (float)fixture_offset;
					
				 	rpt[1] =  "Load: " + SiTools.toString(load,"\u2126") + " (" +
				 			(no_minimum_limit? "No-minimum" : SiTools.toString(minimum_limit,"\u2126")) + 
				 			" to " + SiTools.toString(maximum_limit,"\u2126") + " limits)"; break;
				 default:
					 break;
			 
			 }
			return rpt;
		}

	
	@Override
	public String[] report(TesterSettings ts, ReportSettings.detail_level_t level) {
		V7xTesterSettings v_settings = (V7xTesterSettings) ts;
		String[] rpt=null; int num_lines=0;
		 switch (level) {
		 case brief: num_lines=1; break;
		 default: num_lines=2;
		 }
		 rpt = new String[num_lines];
	
		if (!user_terminated) {
			rpt[0] = "GB @ " + test_level + "A/" +
					v_settings.ac_frequency + "Hz for " + dwell_time +"s";
		}
		else {
			rpt[0] = "GB @ " + test_level + "A/" + 
					v_settings.ac_frequency + "Hz user terminated";
		}
		
		if (level != ReportSettings.detail_level_t.brief)
			rpt[1] =  " Load: " + 
				(no_minimum_limit ? "No-minimum" : SiTools.toString(minimum_limit,"\u2126")) + " to " + 
				SiTools.toString(maximum_limit,"\u2126") + (fixture_offset != 0 ? 
						" (Fixture offset " + fixture_offset + "\u2126)" : "")
								; 
		return rpt;
		}
		
		@Override
		public void importQt(String csv_data) {
			String[] settings = csv_data.split(",");
			test_level = Double.parseDouble(settings[1]);
			dwell_time = Double.parseDouble(settings[2]);
			// The limits arrive as mantissas that share one power-of-ten exponent in field 5. A
			// minimum of 5 with exponent -3 gives 0.005.
			minimum_limit = Double.parseDouble(settings[3]) * Math.pow(10.0, Double.parseDouble(settings[5]));
			maximum_limit = Double.parseDouble(settings[4]) * Math.pow(10.0, Double.parseDouble(settings[5]));
			fixture_offset = Double.parseDouble(settings[6]);		
			
			// The name is optional as field 7. user_terminated and no_minimum_limit are left
			// unchanged.
			if (settings.length > 7)
				name = settings[7];
		}
		


}
