/*
 * Holds the V7x-wide settings and turns them into a semicolon-joined command string, five report
 * lines, or values parsed from an imported CSV line. Editing is delegated to the static editor and
 * fetch of V7xTesterSettings_Edit, which read and write these fields directly.
 */
import org.eclipse.swt.widgets.Composite;

public class V7xTesterSettings extends TesterSettings
{
	//
	// enums for the selection options
	//
	public enum ir_end_on_t { fail, pass, time, steady }
	public enum on_fail_t { stop, cont }
	public enum ramp_down_t { fast, as_ramp }
	
	//
	// settings
	//
	int ac_frequency = 60;
	boolean enable_arc_detect = false;
	int arc_level = 10;
	ir_end_on_t ir_end_on = ir_end_on_t.fail;
	ramp_down_t ramp_down = ramp_down_t.fast;
	on_fail_t on_fail = on_fail_t.stop;
	
	@Override public Composite editor(Composite parent)
	{
		return V7xTesterSettings_Edit.editor(parent, this);
	}
	
	@Override public void fetch()
	{
		V7xTesterSettings_Edit.fetch(this);
	}
	
	@Override public String configurationCommands()
	{
		// The defaults give "freq,60;arc,0;irend,0;rampdown,0;contfail,0". Disabled arc detection
		// sends level 0 whatever arc_level holds. The irend value is the enum ordinal, so
		// reordering ir_end_on_t changes the number sent, for example steady is 3.
		return 	
			"freq," + ac_frequency + ";" +
			"arc," + (enable_arc_detect ? arc_level : 0) + ";" +
			"irend," + ir_end_on.ordinal() + ";" +
			"rampdown," + (ramp_down == ramp_down_t.fast ? "0" : "1") + ";" +
			"contfail," + (on_fail == on_fail_t.stop ? "0" : "1");
	}
	
	@Override public String [] report()
	{
		// There is one line per setting, in a fixed order.
		String [] rpt = new String[5];
		
		rpt[0] = "AC Frequency at " + ac_frequency + "Hz";
		if (enable_arc_detect)
			rpt[1] = "Arc detection fails at " + arc_level + "mA";
		else
	 		rpt[1] = "Arc detection disabled";
		// All four enum values are covered, so rpt[2] is never left null.
		switch (ir_end_on)
		{
			case fail: rpt[2] = "IR Ends upon Failure"; break;
			case pass: rpt[2] = "IR Ends upon Pass"; break;
			case time: rpt[2] = "IR Ends upon Time Expiration"; break;
			case steady: rpt[2] = "IR Ends upon Pass, Steady, or Increasing"; break;
		}
		rpt[3] = "Ramp down " + (ramp_down == ramp_down_t.fast ? "fast" : "as ramp");
		rpt[4] = "Sequence " + (on_fail == on_fail_t.stop ? "stops" : "continues") + " on failure";
				
		return rpt;
	}
	
	@Override public void importQt(String csv_data)
	{
		// Fields are read by fixed position, so a line with fewer than 16 fields throws.
		// Non-numeric fields 12 or 13 throw NumberFormatException. Field 11 of Y means 50 Hz,
		// anything else 60. Values of field 13 outside 1-3 fall back to fail.
		String [] settings = csv_data.split(",");
		
		this.enable_arc_detect = settings[10].equals("Y");
		this.ac_frequency = settings[11].equals("Y") ? 50 : 60;
		this.arc_level = Integer.valueOf(settings[12]);
		
		switch (Integer.valueOf(settings[13]))
		{
			case 1: this.ir_end_on = ir_end_on_t.pass; break;
			case 2: this.ir_end_on = ir_end_on_t.time; break;
			case 3: this.ir_end_on = ir_end_on_t.steady; break;
			default: this.ir_end_on = ir_end_on_t.fail; break;
		}
		
		// Any value other than exactly "Y", including lowercase "y", selects fast, and the same
		// rule sets on_fail below.
		if (settings[14].equals("Y"))
			this.ramp_down = ramp_down_t.as_ramp;
		else
			this.ramp_down =ramp_down_t.fast;
		
		if (settings[15].equals("Y"))
			this.on_fail = on_fail_t.cont;
		else
			this.on_fail = on_fail_t.stop;
		
	}
	
}
