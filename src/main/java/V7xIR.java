/*
 * Models one insulation resistance step, whose fields hold the drive voltage, the dwell and
 * pre-check delay in seconds, and the leakage limits in ohms. The editor panel fills these fields
 * through fetch, and importQt fills them from a comma-separated line. addStep turns the fields
 * into the tester's add command, and monitor polls the running step for live volts, ohms and the
 * current step number. extractFinal, makeCsv and report all read the comma-separated step result,
 * taking measured volts from field 3 and leakage from field 5.
 */
import org.eclipse.swt.widgets.Composite;

/*
 -----------------------------------------------------------------------------
 Class: V7xIR
 Purpose: Implements the behaviour for the insulation resistance (IR) step in
 the V7xx test series.
 -----------------------------------------------------------------------------
*/
public class V7xIR extends TestStep {

	/**
	 * Step type id returned by getType and printed as the prefix of each response line in monitor.
	 */
	String id = "IR";
	/**
	 * Defaults are a 1000 V drive for 60 s with no pre-check delay and a leakage window of 100 MΩ
	 * to 10 GΩ; fetch or importQt replace them all.
	 */
	double test_voltage = 1000.0;
	double dwell_time = 60.0;
	/**
	 * When true the dwell column of the command is sent empty, and the reports use the measured
	 * dwell instead of dwell_time.
	 */
	boolean user_terminated = false;
	double pre_check_delay = 0.0;
	/**
	 * When true the upper limit is sent and reported as empty, though maximum_leakage_limit keeps
	 * its value.
	 */
	boolean no_maximum_limit = false;
	double minimum_leakage_limit = 100E+6;
	double maximum_leakage_limit = 10E+9;
	double lead_compensation;
	int grounding;				// Enumerated value: 1 = grounded, 2 = floating
	boolean is_capacitive = false;
	
	
	
	public V7xIR()
	{
		grounding = GROUND_ISOLATED;
	}
	
	
	
	@Override
	public String getType()
	{
		return id;
	}
	
	
	
	@Override
	public Composite editor(Composite parent, TesterSettings tester)
	{
		return V7xIR_Edit.editor(parent, tester, this);
	}
	
	
	
	@Override
	public void fetch()
	{
		V7xIR_Edit.fetch(this);
	}
	
	
	
	@Override
	public String addStep(TesterSettings settings, Tester tester)
	{
		// With the defaults this builds add,IR,1000.0,60.0,0.0,1.0E8,1.0E10,, where empty fields
		// stand for user termination, no upper limit, an isolated DUT or a non-capacitive load, so
		// each setting keeps its column position.
		String command =
				"add,IR," +
				test_voltage + "," +
				(user_terminated ? ("") : (dwell_time)) + "," +
				pre_check_delay + "," +
				minimum_leakage_limit + "," +
				(no_maximum_limit ? ("") : (maximum_leakage_limit)) + "," +
				(grounding == GROUND_ISOLATED ? ("") : ("gnd")) + "," +
				(is_capacitive ? ("cap") : (""));
		
		return command;
	}
	
	
	
	@Override
	public String stepSummary()
	{
		return "IR:" + test_voltage + "V";
	}
	
	
	
	@Override
	public String[][] labels()
	{
		return new String[][] {{"Drive", "Volts", "V"}, {"Leakage", "Ohms", "\u2126"}};
	}
	
	
	
	@Override
	public float[] extractFinal(String steprslt)
	{
		// Result field 3 is the measured volts and field 5 the leakage in ohms, in the same order
		// as labels().
		float[] rslts = new float[2];
		String[] f = steprslt.split(",");
		rslts[0] = Float.parseFloat(f[3]);
		rslts[1] = Float.parseFloat(f[5]);
		return rslts;
	}
	
	
	
	@Override
	public StepStatus monitor(Interface io_handle, long start_time)
	{
		StepStatus r = new TestStep.StepStatus();
		// Three queries go out in one line, so the single reply is expected to carry volts, ohms
		// and the current step number as its first three fields.
		io_handle.sendCommand("measrslt?,volts;measrslt?,ohms;step?");
		String response = io_handle.getResponse(100);
		// No reply within the getResponse wait is reported as an error without any parsing.
		if (response == null)
		{
			r.status = step_status_t.error;
		}
		else
		{
			System.out.println(id + ":" + response);
			String[] f = response.split(",");
			int reported_step = Integer.parseInt(f[2]);
			// Step 0 means the sequence has finished, step_num + 1 means this step is still
			// running, and any other number means the tester has moved on, so progress becomes
			// 100.
			if (reported_step == 0)
			{
				r.status = step_status_t.done;
			}
			else if (reported_step == step_num + 1)
			{
				long now = System.currentTimeMillis();
				long elapsed = now - start_time;
				// Progress is elapsed time over the dwell: 30000 ms into a 60 s dwell gives 100 *
				// 30000 / 60000 = 50, while user-terminated steps use 9999 s so the bar creeps
				// forward slowly.
				double total_step_time = (user_terminated ? (9999) : (dwell_time));
				double pct = 100.0 * elapsed / (total_step_time * 1000.0);
				r.progress = (int)pct;
				
				// Capped at 99 so that only the step-change branch below ever reports 100.
				if (r.progress >= 100) {
					r.progress = 99;
				}
				
				r.metrics = new float[2];
				r.metrics[0] = Float.parseFloat(f[0]);
				r.metrics[1] = Float.parseFloat(f[1]);
			}
			else
			{
				r.progress = 100;
			}
		}
		
		return r;
	}
	
	
	
	@Override
	public boolean needsContinue()
	{
		// True exactly when the step has no fixed dwell to end it.
		if (user_terminated) { return true; }
		return false;
	}
	
	
	
	@Override
	public String makeCsv(TesterSettings ts, String steprslt)
	{
		String csv;
		String dwell_rslt;
		String volts_rslt;
		String extra_rslt;
		String ohms_rslt;

		// A null result gives blank measurement columns while the settings columns are still
		// filled.
		if (steprslt != null)
		{
			String[] rslts = steprslt.split(",");
			dwell_rslt = rslts[1];
			volts_rslt = rslts[3];
			extra_rslt = rslts[4];
			ohms_rslt = rslts[5];
		}
		else
		{
			dwell_rslt = "";
			volts_rslt = "";
			extra_rslt = "";
			ohms_rslt = "";
		}
		
		// Ten columns: dwell, set volts, measured volts, a blank, lower limit, upper limit (blank
		// when unlimited), measured ohms, result field 4 and two blanks.
		csv = (user_terminated ? (dwell_rslt) : (dwell_time)) + "," +
				test_voltage + "," +
				volts_rslt + "," +
				"" + "," +
				minimum_leakage_limit + "," +
				(no_maximum_limit ? ("") : (maximum_leakage_limit)) + "," +
				ohms_rslt + "," +
				extra_rslt + "," +
				"" + "," +
				"";
				
		return csv;
	}
	
	
	
	@Override
	public String[] report(TesterSettings ts, String steprslt, ReportSettings.detail_level_t level)
	{
		String[] rslts = steprslt.split(",");
		
		String[] rpt = null;
		
		// Brief gives one line and the other listed levels give two; rpt[1] is written only for
		// the two-line levels.
		int num_lines = 0;
		switch (level)
		{
		case brief: num_lines = 1; break;
		case normal:
		case full:
		case full_plus_charts_wide:
		case full_plus_charts_tall: num_lines = 2; break;
		}
		rpt = new String[num_lines];
		
		String delay;
		if (pre_check_delay > 0.0)
		{
			delay = "  Delay " + pre_check_delay + "s";
		}
		else
		{
			delay = "";
		}
		
		if (user_terminated == false)
		{
			rpt[0] = "IR @ " + test_voltage + "V for " + dwell_time + "s" + delay;
		}
		else
		{
			// For user-terminated steps the measured dwell in result field 1 replaces the
			// configured time.
			rpt[0] = "IR @ " + test_voltage + "V for " + rslts[1] + "s" + delay;
		}
		
		
		
		String limits;
		if (no_maximum_limit)
		{
			limits = SiTools.toString(minimum_leakage_limit, "\u2126") + " minimum limit";
		}
		else
		{
			limits = SiTools.toString(minimum_leakage_limit, "\u2126") + " to " + SiTools.toString(maximum_leakage_limit, "\u2126");
		}
		
		switch (level)
		{
		case normal:
		case full:
		case full_plus_charts_wide:
		case full_plus_charts_tall:
			rpt[1] = "Leakage: " + SiTools.toString(rslts[5], "\u2126") + " (" + limits + ")";
			break;
		}

		
		return rpt;
	}
	
	
	
	@Override
	public String[] report(TesterSettings ts, ReportSettings.detail_level_t level)
	{
		String[] rpt = null;
		
		int num_lines = 0;
		switch (level)
		{
		case brief: num_lines = 1; break;
		default: num_lines = 2; break;
		}
		rpt = new String[num_lines];
		
		String delay;
		if (pre_check_delay > 0.0)
		{
			delay = "  Delay " + pre_check_delay + "s";
		}
		else
		{
			delay = "";
		}
		
		if (user_terminated == false)
		{
			rpt[0] = "IR @ " + test_voltage + "V for " + dwell_time + "s" + delay;
		}
		else
		{
			rpt[0] = "IR @ " + test_voltage + "V user terminated" + delay;
		}

		
		// Without a result the second line can only show the configured limits.
		if (level != ReportSettings.detail_level_t.brief)
		{
			String limits;
			if (no_maximum_limit)
			{
				limits = SiTools.toString(minimum_leakage_limit, "\u2126") + " minimum limit";
			}
			else
			{
				limits = SiTools.toString(minimum_leakage_limit, "\u2126") + " to " + SiTools.toString(maximum_leakage_limit, "\u2126");
			}
			rpt[1] = "Load: " + limits;
		}

		
		return rpt;
	}
	
	
	
	@Override
	public void importQt(String csv_data)
	{
		// Field 0 holds the type id the factory switched on; fields 4 and 5 are mantissas sharing
		// the power-of-ten exponent in field 6, so 1, 10 and 8 give 1.0E8 and 1.0E9 ohms.
		String[] settings = csv_data.split(",");
		
		test_voltage = Double.parseDouble(settings[1]);
		dwell_time = Double.parseDouble(settings[2]);
		pre_check_delay = Double.parseDouble(settings[3]);
		minimum_leakage_limit = Double.parseDouble(settings[4]) * Math.pow(10.0, Double.parseDouble(settings[6]));
		maximum_leakage_limit = Double.parseDouble(settings[5]) * Math.pow(10.0, Double.parseDouble(settings[6]));
		// Each flag is true only for an exact Y, so y or any other text reads as false.
		no_maximum_limit = settings[7].equals("Y");
		grounding = (settings[8].equals("Y")) ? GROUND_GROUNDED : GROUND_ISOLATED;
		is_capacitive = settings[9].equals("Y");
		
		// The name in field 10 is optional; a ten-field line keeps the current name.
		if (settings.length > 10) {
			name = settings[10];
		}
	}
	
	
	
}
