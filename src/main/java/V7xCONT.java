/*
 * A continuity test step that measures load resistance against optional minimum and maximum limits
 * over a fixed or user-terminated time. It builds the tester's add command, polls the tester for
 * the live reading and step number, and turns result records into CSV, report lines and values.
 * fixture_offset is added to the limits sent to the tester and subtracted from every measured
 * value, so the figures shown leave out the fixture's own resistance. Editing is handed to
 * V7xCONT_Edit, and importQt loads settings from a comma-separated record.
 */
import org.eclipse.swt.widgets.Composite;

public class V7xCONT extends TestStep {

	// Settings
	String id = "CONT";
	double test_time = 5.0;
	boolean user_terminated = false;
	double minimum_resistance = 0.0;
	double maximum_resistance = 1.0;
	boolean no_minimum_limit = false;
	boolean no_maximum_limit = false;
	double fixture_offset = 0.0;

	@Override
	public String getType() {
		return id;
	}

	@Override
	public Composite editor(Composite parent, TesterSettings tester) {
		return V7xCONT_Edit.editor(parent, tester, this);
	}

	@Override
	public void fetch() {
		V7xCONT_Edit.fetch(this);
	}

	@Override
	public String addStep(TesterSettings settings, Tester tester) {
		// Blank fields mark no time limit or a missing limit. For example, test_time 5.0, minimum
		// 0.0, maximum 1.0 and offset 0.1 give "add,CONT,5.0,0.1,1.1".
		String command = "add,CONT," + (user_terminated ? "" : test_time) + "," +
				(no_minimum_limit ? "" : minimum_resistance + fixture_offset) + "," +
				(no_maximum_limit ? "" : maximum_resistance + fixture_offset);
		return command;
	}

	@Override
	public String stepSummary() {
		return "CONTinuity";
	}

	@Override
	public String[][] labels() {
		return new String[][] {
				new String[] {"Load", "Ohms", "\u2126" } };
	}

	@Override
	public float[] extractFinal(String steprslt) {
		float[] rslts = new float[1];
		String[] f = steprslt.split(",");
		// Field 5 of a step result holds the measured resistance, and the offset is removed, e.g.
		// 1.25 minus 0.1 gives about 1.15.
		rslts[0] = Float.parseFloat(f[5]) - (float) fixture_offset;
		return rslts;
	}

	@Override
	public TestStep.StepStatus monitor(Interface io_handle, long start_time) {
		StepStatus r = new StepStatus();
		// The reply is "reading,step". A step of 0 means the whole test has ended. Any step other
		// than step_num+1 means this step has finished but the next has not started.
		io_handle.sendCommand("measrslt?,ohms;step?");
		String response = io_handle.getResponse(100);
		if (response == null) {
			r.status = TestStep.step_status_t.error;
		} else {
			String[] f = response.split(",");
			int reported_step = Integer.parseInt(f[1]);
			if (reported_step == 0) {
				// Test has finished
				r.status = step_status_t.done;
			} else if (reported_step != step_num+1) {
				// Current step has completed but next has not started
				r.progress = 100;
			} else {
				// Still in the current step
				long now = System.currentTimeMillis();
				long elapsed = now - start_time;
				// A user-terminated step gets a nominal 9999 s, so its progress barely moves.
				// Otherwise, 2500 ms into a 5.0 s step gives 50. Progress is capped at 99 so that
				// 100 appears only once the tester has moved on.
				double total_step_time = user_terminated ? 9999 : test_time; 
				double percent = 100.0 * elapsed/(total_step_time*1000); 
				r.progress = (int) percent;
				if (r.progress >= 100) r.progress = 99;
				r.metrics = new float[1];
				r.metrics[0] = Float.parseFloat(f[0]) - (float) fixture_offset;
			}
		}
		return r;
	}

	@Override
	public boolean needsContinue() {
		// A user-terminated step needs an explicit continue to end.
		if (user_terminated) return true;
		else return false;
	}

	@Override
	public String makeCsv(TesterSettings ts, String steprslt) {
		// With a null result the measured columns stay blank. When the step is user-terminated,
		// field 1 of the result supplies the duration column.
		String r_1 = "";
		String r_5 = "";
		if (steprslt != null) {
			String[] rslts = steprslt.split(",");
			r_1 = rslts[1];
			// Prints the offset-corrected reading in scientific notation, e.g. 0.5 becomes
			// "5.000e-01". The limit columns are written without the offset.
			r_5 = String.format("%6.3e", Float.parseFloat(rslts[5])- (float) fixture_offset);
		}
		String csv = (user_terminated ? r_1 : test_time) + 
				"," +
				"," +
				"," +
				"," +
				(no_minimum_limit ? "" : minimum_resistance) +
				"," +
				(no_maximum_limit ? "" : maximum_resistance) +
				"," +
				r_5 +
				"," + 
				"," +
				",";
		return csv;
	}
	
	@Override
	public String[] report(TesterSettings ts, String steprslt, ReportSettings.detail_level_t level) {
		String[] rslts = steprslt.split(",");
		String[] rpt = null;
		int num_lines = 0;
		// Brief reports have one line and every other level has two. The second line adds the
		// corrected load and its limits.
		switch (level) {
		case brief:
			num_lines = 1;
			break;
		case normal:
		case full:
		case full_plus_charts_wide:
		case full_plus_charts_tall:
			num_lines = 2;
			break;
		}
		rpt = new String[num_lines];
		
		if (!user_terminated) {
			rpt[0] = "CONTinuity for " + test_time + "s";
		} else {
			rpt[0] = "CONTinuity for " + rslts[1] + "s";
		}
		
        String limits;
        if(no_minimum_limit && no_maximum_limit) {
            limits = "No limits";
        } else if(no_minimum_limit) {
            limits = SiTools.toString(maximum_resistance, "\u2126") + " maximum limit";
        } else if(no_maximum_limit) {
            limits = SiTools.toString(minimum_resistance, "\u2126") + " minimum limit";
        } else {
            limits = SiTools.toString(minimum_resistance, "\u2126") + " to " + 
            		SiTools.toString(maximum_resistance, "\u2126");
        }
		
		switch (level) {
		case normal:
		case full:
		case full_plus_charts_wide:
		case full_plus_charts_tall:
			float load = Float.parseFloat(rslts[5]) - (float) fixture_offset;
			rpt[1] = "Load: " + SiTools.toString(load, "\u2126") + " (" + limits + ")";
			break;
		}
	
		return rpt;
	}
	
	@Override
	public String[] report(TesterSettings ts, ReportSettings.detail_level_t level) {
		String[] rpt = null;
		int num_lines = 0;
		switch (level) {
		case brief:
			num_lines = 1;
			break;
		default:
			num_lines = 2;
			break;
		}
		rpt = new String[num_lines];
		
		if (!user_terminated) {
			rpt[0] = "CONTinuity for " + test_time + "s";
		} else {
			rpt[0] = "CONTinuity user terminated";
		}
		
		if (level != ReportSettings.detail_level_t.brief) {
	        String limits;
	        if(no_minimum_limit && no_maximum_limit) {
	            limits = "No limits";
	        } else if(no_minimum_limit) {
	            limits = SiTools.toString(maximum_resistance, "\u2126") + " maximum limit";
	        } else if(no_maximum_limit) {
	            limits = SiTools.toString(minimum_resistance, "\u2126") + " minimum limit";
	        } else {
	            limits = SiTools.toString(minimum_resistance, "\u2126") + " to " + SiTools.toString(maximum_resistance, "\u2126");
	        }	
			rpt[1] = "Load: " + limits +
					(fixture_offset != 0 ? " (Fixture offset " + fixture_offset + "\u2126)" : "");
		}
		
		return rpt;
	}

	@Override
	public void importQt(String csv_data) {
		String[] settings = csv_data.split(",");
		
		test_time = Double.parseDouble(settings[1]);
		// Field 5 is a power-of-ten exponent shared by both limits, e.g. mantissa 2 with exponent
		// -3 gives 0.002 Ω. Field 4 equal to "Y" clears the maximum limit. no_minimum_limit is
		// left unchanged, and the name is read only when an eighth field exists.
		minimum_resistance = Double.parseDouble(settings[2]) * Math.pow(10.0, Double.parseDouble(settings[5]));
		maximum_resistance = Double.parseDouble(settings[3]) * Math.pow(10.0, Double.parseDouble(settings[5]));
		no_maximum_limit = settings[4].equals("Y");
		fixture_offset = Double.parseDouble(settings[6]);
		if (settings.length > 7) {
			name = settings[7];
		}
	}

}
