/**
 * Builds the command strings and decoded messages that drive a V7x tester: switch setup, sequence
 * clear, run, continue and save, and hold and pause steps. It also turns error codes and status
 * flag words into readable text, supplies the CSV step heading and checks whether a model can use
 * the configured switches. Remote start is not supported here: configuring it does nothing and
 * polling always returns 0.
 */
public class V7xTester extends Tester
{
	@Override void configureRemoteStart(Interface io_handle, boolean enable) {  }

	@Override int pollRemoteStart(Interface io_handle) {
		return 0;
	}

	@Override String configureSwitches(SystemConfiguration config)
	{
		String sw_command = "vicl,0";
		// With switches in use, control not by the computer and a first switch model other than
		// "V75/V76/V77", four switches give "vicl,4". Otherwise the result stays "vicl,0".
		if (config.use_switches && (config.switch_control != switch_control_t.switch_control_computer) && !config.switches[0].model.equals("V75/V76/V77"))
			sw_command = "vicl," + config.num_switches;

		return sw_command; 
	}

	@Override String clearSequence() { return "noseq"; }

	@Override String runSequence() { return "run"; }
	
	@Override String continueSequence() { return "cont"; }
	
	@Override String saveSequence(String sequence_name, String sequence_slot) { 
		// An empty name gives only "save,3" for slot 3. A name puts a name command on its own line
		// before the save, so "A" gives "name,A" then "save,3".
		if (sequence_name.isEmpty())
			return "save," + sequence_slot; 
		else
			return "name," + sequence_name + "\n" + "save,"+ sequence_slot; 
	}
	
    @Override String strerror(int err)
	{
		String s = "";
		// Unlisted codes, 0 and negatives among them, fall to the default, so 12 gives "Error code
		// 12".
		switch (err)
		{
			case 1: s = "Could not be decoded at this time"; break;
			case 2: s = "Not compatible"; break;
			case 3: s = "Parameter out of range"; break;
			case 4: s = "Invalid syntax"; break;
			case 5: s = "Missing field"; break;
			case 6: s = "Too many fields"; break;
			case 7: s = "Unecognized command"; break;
			case 8: s = "Response busy"; break;
			case 9: s = "Command too long"; break;
			default: s="Error code " + err;
		}

		return s;
	}
	
	@Override String [] decodeStatusFlags(int status_flags)
	{
		// Zero means no flags, and callers get null rather than an empty array.
		if (status_flags == 0) return null;
		
		// Bit 30 takes priority over every other bit and yields a single entry.
		if ((status_flags & 1<<30) != 0) return new String[] { "Query error" };
		// A nonzero word with none of bits 0 to 21 set, such as 1<<25 alone, still reports one
		// generic fault.
		if ((status_flags & 0x003fffff) == 0) return new String[] { "Error fault" };
		
		// The count sizes the result exactly. Bit f maps to hr[f], so 0x9 gives the internal fault
		// and breakdown entries; bits 17 to 21, past the table, each give "Error fault".
		int num_flags = 0;
		for (int f=0; f<=21; f+=1)
			if ((status_flags & 1<<f) != 0)
				num_flags++;
				
		String hr[]  = new String[] {
			"V7X Internal Fault"
			,"Over voltage output"
			,"Line too low"
			,"DUT Breakdown detected"
			,"HOLD step timeout occurred"
			,"User aborted the sequence"
			,"GB step was over-compliance"
			,"Arc detected"
			,"check < minimum limit"
			,"check > maximum limit"
			,"IR Unsteady"
			,"INTERLOCK failure"
			,"Switch Matrix error"
			,"V7X Overheated"
			,"DUT voltage or current could not be controlled"
			,"Wiring error"
			,"Unstable load"
		};

		String[] fs = new String[num_flags];
		int si = 0;
		int di = 0;
		for (int f=0; f<=21; f+=1)
		{
			if ((status_flags & 1<<f) != 0)
				fs[di++] = (si < hr.length) ? hr[si] : "Error fault";
			// si advances on every bit, set or not, so it always equals f and keeps the table
			// index aligned with the bit number.
			si++;
		}
		
		return fs;
	}

	@Override String addHoldStep(double hold_time, String hold_message, boolean disable_local_on_complete)
	{
		int num_lines = 2;
		String cmd = "add,hold," + hold_time;
    		
		// Only the first two CRLF-separated lines are used, and exactly two comma-led fields are
		// always appended. With 5.0, "A,B\r\nC" and true the result is "add,hold,5.0,AB,C,Y",
		// while an empty message gives "add,hold,5.0,,".
		String lines[] = hold_message.split("\r\n");
    		
		for (int i=0; i < num_lines; i++)
		{
			cmd = cmd + ",";  				
			if (i < lines.length)
			{
				String l = lines[i];
				// Commas would split the text into extra command fields, so they are stripped
				// along with semicolons.
				l = l.replaceAll(",", "");
				l = l.replaceAll(";", "");
					
				cmd = cmd + l; 				
			}
		}
    		
		if (disable_local_on_complete)
			cmd = cmd + ",Y";
			
		return cmd;
	}

	@Override String addPauseStep(double pause_time, String pause_message)
	{
		return "add,pause," + pause_time;	
	}

	@Override String csvStepHeading()
	{
		return "Step Type,Status Flag,Attempted?,Dwell Time (s),Test Drive Level (V/A),Actual Drive Level (V/A),Test Frequency (Hz),Min Limit (A/\u2126),Max Limit (A/\u2126),Final Measurement (A/\u2126),Highest BKDN (Apk),ARC Limit (A),Highest ARC (A)";
	}

	@Override public boolean switchingValid(String model, SystemConfiguration config)
	{
		boolean v = true;
		
		//
		// internal switching only works with specific switching cards
		if ((model.equals("V75") || model.equals("V76") || model.equals("V77")) && !config.switches[0].model.equals("V75/V76/V77"))
			v = false;
		
		return v;
	}
}
