/*
 * Holds the V10x-wide options and turns them into tester commands, report lines, or values parsed
 * from an imported comma-separated line. editor and fetch hand off to V10xTesterSettings_Edit,
 * which copies values between these fields and its widgets. max_dc_discharge is stored in amps,
 * while the editor, the report and the import all work in milliamps.
 */
import org.eclipse.swt.widgets.Composite;

public class V10xTesterSettings extends TesterSettings
{
	boolean arc_detect_only;        // Change ARC fail detection to warn only (never fail a test step for an ARC event)
	boolean enable_dc_min_load;     // Detect minimum loading during DC tests
	boolean check_chassis_continuity;   // Chassis continuity check for all high voltage steps
	boolean enable_hv_safety_trip;  // Enable detection of excessive HV current during test steps
	double max_dc_discharge;        // Maximum DC discharge current in amps

	public V10xTesterSettings()
	{
		// enable_tester_start is inherited. Every option starts off, and the discharge limit
		// starts at 0.2 A, which is 200 mA.
		enable_tester_start = false;
		arc_detect_only = false;
		enable_dc_min_load = false;
		check_chassis_continuity = false;
		enable_hv_safety_trip = false;
		max_dc_discharge = 0.2;
	}

	public Composite editor(Composite parent)
	{
		return (V10xTesterSettings_Edit.editor(parent, this));
	}

	public void fetch()
	{
		V10xTesterSettings_Edit.fetch(this);
	}

	/**
	 * Joins the commands with ';'. failarc is the inverse of arc_detect_only, so the defaults give
	 * "contsense,n;failarc,y;hvsafety,n;minload,n;maxdischarge,0.2".
	 */
	public String configurationCommands()
	{
		String cmds;

		cmds =
			"contsense," + (check_chassis_continuity ? "y" : "n") + ";" +
			"failarc," + (!arc_detect_only ? "y" : "n") + ";" +
			"hvsafety," + (enable_hv_safety_trip ? "y" : "n") + ";" +
			"minload," + (enable_dc_min_load ? "y" : "n") + ";" +
			"maxdischarge," + max_dc_discharge;

		return cmds;
	}

	public String [] report()
	{
		String rpt[];
		rpt = new String[6];

		if (enable_tester_start)
		{
			rpt[0] = "User can Start at the computer or tester";
		}
		else
		{
			rpt[0] = "User can only Start at the computer";
		}

		if (check_chassis_continuity)
		{
			rpt[1] = "Chassis continuity testing is enabled";
		}
		else
		{
			rpt[1] = "Chassis continuity testing is disabled";
		}

		if (arc_detect_only)
		{
			rpt[2] = "Arc detection never causes a failure";
		}
		else
		{
			rpt[2] = "Arc detection causes a failure (if enabled in a step)";
		}

		if (enable_hv_safety_trip)
		{
			rpt[3] = "HV Safety Trip is enabled";
		}
		else
		{
			rpt[3] = "HV Safety Trip is disabled";
		}

		if (enable_dc_min_load)
		{
			rpt[4] = "DCW/DCIR minimum loading is enabled";
		}
		else
		{
			rpt[4] = "DCW/DCIR minimum loading is disabled";
		}

		// Converts amps to mA for display, so 0.2 prints as "200.0mA".
		rpt[5] = "DCW/DCIR maximum discharge: " + Double.toString(max_dc_discharge * 1000.) + "mA";

	    return rpt;
	}

	public void importQt(String settings)
	{
		String [] fields = settings.split(",");

		// Fields 10 to 15 of the imported line hold these options, and a flag is set only by an
		// exact "Y". Field 15 is in mA, so "50" stores 0.05 A.
		enable_tester_start = fields[10].equals("Y");
		check_chassis_continuity = fields[11].equals("Y");
		arc_detect_only = fields[12].equals("Y");
		enable_hv_safety_trip = fields[13].equals("Y");
		enable_dc_min_load = fields[14].equals("Y");
		max_dc_discharge = Double.parseDouble(fields[15]) / 1000.;
	}
}
