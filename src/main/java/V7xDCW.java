/*
 * Holds the settings of a "DCW" test step and turns them into tester commands, progress updates,
 * CSV rows and report lines. Editing is handed to the static `V7xDCW_Edit.editor` and
 * `V7xDCW_Edit.fetch`. `addStep` builds the comma-separated "add,DCW" command. While the step
 * runs, `monitor` polls the tester for live voltage, current and step number. `extractFinal`,
 * `makeCsv` and `report` split a comma-separated result string, reading field 1 as the elapsed
 * time, 3 as voltage, 4 as breakdown, 5 as leakage and 6 as arc. `importQt` loads the settings
 * from one comma-separated line.
 */
import org.eclipse.swt.widgets.Composite;

public class V7xDCW extends TestStep
{
	/**
	 * Returned by `getType`; it is also used as the prefix of the console line printed in
	 * `monitor`.
	 */
	String id = "DCW";

	double test_voltage = 1000;
	double breakdown_limit = 0.015;
	double ramp_setting = 1.5;
	/**
	 * Chooses whether `ramp_setting` is read as seconds (`RAMP_IS_TIME`) or as volts per second.
	 */
	int ramp_units = RAMP_IS_TIME;

	double dwell_time = 60;
	boolean user_terminated = false;
	double minimum_leakage_limit = 0.0;
	double maximum_leakage_limit = 25.0E-6;
	boolean no_minimum_limit = false;
	boolean no_maximum_limit = false;
	int grounding = GROUND_ISOLATED;
	boolean is_capacitive = false;

	@Override
	public String getType()
	{
		return id;
	}

	@Override
	public Composite editor(Composite parent, TesterSettings tester)
	{
		return V7xDCW_Edit.editor(parent, tester, this);
	}

	@Override
	public void fetch()
	{
		V7xDCW_Edit.fetch(this);
	}

	@Override
	public String addStep(TesterSettings settings, Tester tester)
	{
		// Setup ramp time
		double ramp_time;
		// Each option left unset becomes an empty field. With the defaults, the command is
		// "add,DCW,1000.0,1.5,60.0,0.0,2.5E-5,,"; the last two fields are empty because the step
		// is isolated and not capacitive.
		if (ramp_units == RAMP_IS_TIME)
		{
			ramp_time = ramp_setting;
		}
		else
		{
			// A rate is converted to a duration; for example, 1000 V at 500 V/s gives 2 s.
			ramp_time = test_voltage / ramp_setting;
		}

		// Format step
		//@formatter:off
		String command = 
				"add,DCW" +
				"," + test_voltage + 
				"," + ramp_time + 
				"," + ((user_terminated) ? "" : dwell_time) +
				","	+ ((no_minimum_limit) ? "" : minimum_leakage_limit) + 
				","	+ ((no_maximum_limit) ? "" : maximum_leakage_limit) + 
				","	+ ((grounding == GROUND_ISOLATED) ? "" : "gnd") +				
				","	+ ((is_capacitive) ? "cap" : "");
		//@formatter:on

		return command;
	}

	@Override
	public String stepSummary()
	{
		return "DCW:" + test_voltage + "V";
	}

	@Override
	public String[][] labels()
	{
		//@formatter:off
		return new String[][]{
								{"Drive","Volts","V"},
								{"Leakage","Amps","A"},
							};
		//@formatter:on
	}

	@Override
	public float[] extractFinal(String steprslt)
	{
		// The two values follow the order of `labels()`: drive voltage from field 3, then leakage
		// current from field 5.
		float rslts[] = new float[2];
		String f[] = steprslt.split(",");
		rslts[0] = Float.parseFloat(f[3]);
		rslts[1] = Float.parseFloat(f[5]);
		return rslts;
	}

	@Override
	public StepStatus monitor(Interface io_handle, long start_time)
	{
		StepStatus r = new StepStatus();
		// Asks for voltage, current and the current step in one command and expects the reply as
		// three comma-separated fields in that order.
		io_handle.sendCommand("measrslt?,volts;measrslt?,amps;step?");
		String response = io_handle.getResponse(100);
		if (response == null)
		{
			r.status = step_status_t.error;
		}
		else
		{
			System.out.println(id + ":" + response);
			String f[] = response.split(",");
			// Only the step number is parsed before the status is chosen, so the metrics are
			// parsed only while this step is running.
			int reported_step = Integer.parseInt(f[2]);
			if (reported_step == 0)	// Tester reporting not in sequence
			{
				r.status = step_status_t.done;
			}
			else
				if (reported_step == step_num + 1)	// Make sure the step is running
				{
					// The tester counts steps from one, while `step_num` is compared plus one.
					// Progress is elapsed time divided by the expected ramp plus dwell time.
					long now = System.currentTimeMillis();
					long elapsed = now - start_time;
					double total_step_time = 0;
					if (user_terminated)
					{
						// A user-ended step has no set length, so a long nominal time of 9999 s
						// makes progress rise slowly.
						total_step_time = 9999;
					}
					else
					{
						total_step_time = dwell_time;
					}
					if (ramp_units == RAMP_IS_TIME)
					{
						total_step_time += ramp_setting;
					}
					else
					{
						total_step_time += test_voltage / ramp_setting;
					}
					total_step_time *= 1000;
					// For example, a 60 s dwell plus a 1.5 s ramp gives 61500 ms, so after 30750
					// ms elapsed the progress is 50.
					double fraction = 100.0 * elapsed / total_step_time;
					r.progress = (int) fraction;
					// Capped at 99, so only the tester moving to a different step reports 100.
					if (r.progress >= 100)
						r.progress = 99;
					r.metrics = new float[2];
					r.metrics[0] = Float.parseFloat(f[0]);
					r.metrics[1] = Float.parseFloat(f[1]);
				}
				else
				{
					// Another step number means this step has finished; `metrics` is left unset.
					r.progress = 100;
				}
		}
		return r;
	}

	@Override
	public boolean needsContinue()
	{
		// Only a user-ended step needs a continue command.
		if (user_terminated)
		{
			return true;
		}
		return false;
	}

	@Override
	public String makeCsv(TesterSettings ts, String steprslt)
	{
		// Throws `ClassCastException` if the settings belong to another tester type.
		V7xTesterSettings v_settings = (V7xTesterSettings) ts;

		// Get arc level
		double arc = v_settings.arc_level / 1000.0;

		// Decode result
		String r_1 = "";
		String r_3 = "";
		String r_4 = "";
		String r_5 = "";
		String r_6 = "";
		// If there is no result, the measured columns stay empty but the setting columns are still
		// written. The columns are: time, set voltage, measured voltage, an empty column, minimum,
		// maximum, leakage, breakdown, arc limit in amps (`arc_level` in mA divided by 1000), and
		// arc reading.
		if (steprslt != null)
		{
			String[] rslts = steprslt.split(",");
			r_1 = rslts[1];
			r_3 = rslts[3];
			r_4 = rslts[4];
			r_5 = rslts[5];
			r_6 = rslts[6];
		}

		//@formatter:off
		String csv = 
				( (user_terminated) ? r_1 : dwell_time ) + "," + test_voltage + "," + r_3 + ",," + 
				((no_minimum_limit) ? "" : minimum_leakage_limit) + ","	+ ((no_maximum_limit) ? "" : maximum_leakage_limit) + ","				
				+ r_5 + "," + r_4 + "," + 
				((v_settings.enable_arc_detect) ? arc : "") + "," + ((v_settings.enable_arc_detect) ? r_6 : "");
		//@formatter:on

		return csv;
	}

	@Override
	public String[] report(TesterSettings ts, String steprslt, ReportSettings.detail_level_t level)
	{
		// Make sure the types will work
		V7xTesterSettings v_settings = (V7xTesterSettings) ts;

		// Get results
		String[] rslts = steprslt.split(",");

		// Size the report, with an extra line if ARC detect is enabled
		String[] rpt = null;
		// Line counts: brief 1, normal 2, full variants 4, plus one arc line at normal or full
		// detail when arc detection is on.
		int num_lines = 0;
		int do_arc = 0;
		switch (level)
		{
			case brief:
				num_lines = 1;
				break;

			case normal:
				num_lines = 2;
				if (v_settings.enable_arc_detect)
					do_arc = 1;
				break;

			case full:
			case full_plus_charts_wide:
			case full_plus_charts_tall:
				num_lines = 4;
				if (v_settings.enable_arc_detect)
					do_arc = 1;
				break;
		}
		// Any other detail level leaves `num_lines` at 0, and the write to `rpt[0]` below then
		// fails.
		rpt = new String[num_lines + do_arc];

		// Format the title
		if (!user_terminated)
		{
			rpt[0] = "DCW @ " + test_voltage + "V for " + dwell_time + "s";
		}
		else
		{
			// A user-ended step reports the elapsed time from result field 1 instead of the set
			// dwell time.
			rpt[0] = "DCW @ " + test_voltage + "V for " + rslts[1] + "s";
		}

		// Format limits
		String limits;
		if ((no_minimum_limit == true) && (no_maximum_limit == true))
		{
			limits = "No limits";
		}
		else
			if (no_minimum_limit == true)
			{
				limits = SiTools.toString(maximum_leakage_limit, "A") + " maximum limit";
			}
			else
				if (no_maximum_limit == true)
				{
					limits = SiTools.toString(minimum_leakage_limit, "A") + " minimum limit";
				}
				else
				{
					limits = SiTools.toString(minimum_leakage_limit, "A") + " to "
							+ SiTools.toString(maximum_leakage_limit, "A");
				}

		// Format different levels of detail
		switch (level)
		{
			case normal:
				// `do_arc` turns from a flag into the array index of the last line: 1×2 = 2 for
				// normal and 1×4 = 4 for full, while 0 stays 0 so no arc line is added.
				do_arc *= 2;
				rpt[1] = "Leakage: " + SiTools.toString(rslts[5], "A") + " (" + limits + ")";
				break;
			case full:
			case full_plus_charts_wide:
			case full_plus_charts_tall:
				do_arc *= 4;
				rpt[1] = "Ramp: " + ramp_setting + ((ramp_units == RAMP_IS_TIME) ? "s" : "V/s");
				rpt[2] = "Leakage: " + SiTools.toString(rslts[5], "A") + " (" + limits + ")";
				rpt[3] = "Highest breakdown: " + SiTools.toString(rslts[4], "Apk");
				break;
		}

		// Drop in ARC detect results
		if (do_arc != 0)
		{
			// Writes into the extra slot reserved when the array was sized.
			rpt[do_arc] = "Highest ARC detected: " + SiTools.toString(rslts[6], "A") + "("
					+ v_settings.arc_level + "mA limit)";
		}

		return rpt;
	}

	@Override
	public String[] report(TesterSettings ts, ReportSettings.detail_level_t level)
	{
		// Size the report
		String[] rpt = null;
		// Summary without results: brief gives 1 line, every other level gives 3; `do_arc` stays 0
		// here, so no arc line is added.
		int num_lines = 0;
		int do_arc = 0;
		switch (level)
		{
			case brief:
				num_lines = 1;
				break;

			default:
				num_lines = 3;
				break;
		}
		rpt = new String[num_lines + do_arc];

		// Format the title
		if (!user_terminated)
		{
			rpt[0] = "DCW @ " + test_voltage + "V for " + dwell_time + "s";
		}
		else
		{
			rpt[0] = "DCW @ " + test_voltage + "V user terminated";
		}

		// Format different levels of detail
		if (level != ReportSettings.detail_level_t.brief)
		{
			rpt[1] = "Ramp: " + ramp_setting + ((ramp_units == RAMP_IS_TIME) ? "s" : "V/s");
			if ((no_minimum_limit == true) && (no_maximum_limit == true))
			{
				rpt[2] = "Leakage: no limits";
			}
			else
				if (no_minimum_limit == true)
				{
					rpt[2] = "Leakage: " + SiTools.toString(maximum_leakage_limit, "A") + " maximum limit";
				}
				else
					if (no_maximum_limit == true)
					{
						rpt[2] = "Leakage: " + SiTools.toString(minimum_leakage_limit, "A") + " minimum limit";
					}
					else
					{
						rpt[2] = "Leakage: " + SiTools.toString(minimum_leakage_limit, "A") + " to "
								+ SiTools.toString(maximum_leakage_limit, "A");
					}
		}

		return rpt;
	}

	@Override
	public void importQt(String csv_data)
	{
		// QT:
		//@formatter:off
		// DCW         - Step name
		// 500         - Voltage Setpoint (V)
		// Y           - Ramp Type
		// 1           - Ramp time/rate (sec or V/sec)
		// 60          - Dwell Time (s)
		// 0.0000000   - Min Limit (E-6 or E-9A)
		// 0.0000250   - Max Limit (E-6 or E-9A)
		// Y           - Max Leakage Only (Y/N)
		// -6.000000   - (E-6 or E-9A)
		// Y           - Capacitive Load (Y/N)
		// Y           - Earth Ground (Y = Earth Ground, N = Isolated)
		//@formatter:on
		String settings[] = csv_data.split(",");
		// The fields are read by position; the first field, the step name, is skipped.
		test_voltage = Double.parseDouble(settings[1]);
		// "Y" means the ramp is a time in seconds; any other value means a rate.
		ramp_units = (settings[2].equals("Y")) ? RAMP_IS_TIME : RAMP_IS_RATE;
		ramp_setting = Double.parseDouble(settings[3]);
		dwell_time = Double.parseDouble(settings[4]);
		// Both limits share the exponent in field 8; for example, 25 with an exponent of -6 gives
		// 2.5E-5 A.
		minimum_leakage_limit = Double.parseDouble(settings[5]) * Math.pow(10, Double.parseDouble(settings[8]));
		maximum_leakage_limit = Double.parseDouble(settings[6]) * Math.pow(10, Double.parseDouble(settings[8]));
		// Max leakage only drops the minimum limit; no_maximum_limit keeps its previous value.
		no_minimum_limit = settings[7].equals("Y");
		is_capacitive = settings[9].equals("Y");
		// "Y" selects earth ground; any other value means isolated.
		grounding = (settings[10].equals("Y")) ? GROUND_GROUNDED : GROUND_ISOLATED;
		// An optional twelfth field supplies the step's friendly name.
		if (settings.length > 11)
		{
			name = settings[11];
		}
	}
}
