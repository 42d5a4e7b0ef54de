/**
 * Builds V10x command strings for sequence control, switch setup, hold and pause steps, and turns
 * the tester's numeric error codes and status bit field into readable text. Only the two
 * remote-start methods talk to the instrument, through the Interface they are given; the others
 * return text for the caller to send. A command is a keyword followed by comma-separated
 * arguments, and saveSequence joins two commands with a newline.
 */
public class V10xTester extends Tester
{
	void configureRemoteStart(Interface io_handle, boolean enable)
	{
		io_handle.sendCommand("remstart," + (enable ? "Y" : "N"));
	}

	/**
	 * Sends the locstart? query, then reads one reply by passing 100 to getResponse. No reply
	 * leaves the result at 0; otherwise the reply text is parsed as an int.
	 */
	int pollRemoteStart(Interface io_handle)
	{
		int pressed = 0;

		io_handle.sendCommand("locstart?");

		String response = io_handle.getResponse(100);

		if (response != null)
		{
			pressed = Integer.parseInt(response);
		}

		return pressed;
	}

	/**
	 * Gives "switches,none" when use_switches is off or the computer controls the switches. A 948i
	 * first switch is checked before RS232 control. In the remaining case the switch count is
	 * appended, so 4 switches give "switches,964VICL4".
	 */
	String configureSwitches(SystemConfiguration config)
	{
		String sw_command = "switches,none";

		if (config.use_switches && config.switch_control != switch_control_t.switch_control_computer)
		{
			if (config.switches[0].model.equals("948i"))
			{
				sw_command = "switches,948";
			}
			else if (config.switch_control == switch_control_t.switch_control_tester_RS232)
			{
				sw_command = "switches,964SER";
			}
			else
			{
				sw_command = "switches,964VICL" + config.num_switches;
			}
		}

		return sw_command;
	}

	String clearSequence()
	{
		return "noseq";
	}

	String runSequence()
	{
		return "run";
	}

	String continueSequence()
	{
		return "cont";
	}

	/**
	 * An empty name sends only the save. Otherwise the name command comes first, on its own line,
	 * so ("Seq1", "3") gives "name,Seq1\nsave,3".
	 */
	String saveSequence(String sequence_name, String slot_name)
	{
		if (sequence_name.isEmpty())
		{
			return "save," + slot_name;
		}
		else
		{
			return "name," + sequence_name + "\n" + "save," + slot_name;
		}
	}

	/**
	 * Codes 1 to 12 have fixed texts. Any other value, 0 included, falls through to "Error code "
	 * plus the number.
	 */
	String strerror(int err)
	{
		String s = "";

		switch (err)
		{
		case 1: s = "Could not be decoded at this time"; break;
		case 2: s = "Invalid test step number"; break;
		case 3: s = "Invalid test sequence number"; break;
		case 4: s = "Not compatible"; break;
		case 5: s = "Parameter out of range"; break;
		case 6: s = "Invalid syntax"; break;
		case 7: s = "Missing field"; break;
		case 8: s = "Too many fields"; break;
		case 9: s = "Unecognized command"; break;
		case 10: s = "Internal memory error"; break;
		case 11: s = "Response busy"; break;
		case 12: s = "Command too long"; break;
		default: s = "Error code " + err; break;
		}

		return s;
	}

	String [] decodeStatusFlags(int status_flags)
	{
	    int num_flags = 0;
	    int src_i = 0;
	    int dest_i = 0;

	    // Zero means no flags at all and is returned as null, not as an empty array.
	    if (status_flags == 0)
	    	return null;

	    // Query error?
	    if ((status_flags & 0x40000000) != 0)
	    {
	    	return new String[] {"Query error"};
	    }

	    // There must be at least one flag
	    if ((status_flags & 0x003FFFFF) == 0)
	    {
	    	// Reached when bit 30 is clear and none of bits 0 to 21 are set, for example
	    	// 0x00400000.
	    	return new String[] {"Error fault"};
	    }

	    // How many non-zero flags are there?
	    for (int f=0; f<=21; f++)
	    {
	        if ((status_flags & (1 << f)) != 0)
	        {
	            num_flags++;
	        }
	    }

	    String [] flags = new String[num_flags];

	    // Entry n names bit n, so the order must follow the bit layout; the 22 entries cover bits
	    // 0 to 21.
	    String [] flag_names =
	    {
	        "V10x Internal Fault",
	        "Unstable load",
	        "Breakdown detected",
	        "HOLD Step timeout exceeded",
	        "User abort",
	        "Continuity Sense failure detected",
	        "Wiring fault detected",
	        "Arc detected",
	        "1st check <minimum setting",
	        "1st check >maximum setting",
	        "2nd check <minimum setting",
	        "2nd check >maximum setting",
	        "INTERLOCK failure",
	        "HV TRIP activated",
	        "Switch Matrix error",
	        "Drive limited",
	        "V10x Overheated",
	        "Step type incompatible",
	        "Minimum Loading was not detected",
	        "Current limited",
	        "DCIR Unsteady",
	        "User forced abort",
	    };

	    // Now copy in the names of non-zero flags
	    for (int f=0; f<=21; f++)
	    {
	        if ((status_flags & (1 << f)) != 0)
	        {
	            // src_i rises with f, so it always equals the bit number. For example, 0x00000005
	            // yields {"V10x Internal Fault", "Breakdown detected"}.
	            flags[dest_i++] = flag_names[src_i];
	        }

	        src_i++;
	    }

	    return flags;
	}

	/**
	 * Always emits exactly two quoted message fields: lines past the second are dropped and
	 * missing lines become ''. So duration 5.0, message "Ready" and suspend true give
	 * "add,hold,5.0,'Ready','',Y".
	 */
	String addHoldStep(double duration, String message, boolean suspend)
	{
		int num_lines = 2;
		String cmd = "add,hold," + duration;
	    // Splits on CRLF only, so a bare newline stays inside one line.
	    String [] lines = message.split("\r\n");

	    for (int i=0; i<num_lines; i++)
	    {
	        cmd += ",'";

	        if (i < lines.length)
	        {
	            String l = lines[i];

	            // Disallowed characters
	            l = l.replaceAll("'", "");
	            // Quotes, commas and semicolons are stripped because they would close the quoted
	            // field, split the arguments or split the commands.
	            l = l.replaceAll(",", "");
	            l = l.replaceAll(";", "");
	            cmd += l;
	        }
	        cmd += "'";
	    }

	    if (suspend)
	    {
	        cmd += ",Y";
	    }

	    return cmd;
	}

	String addPauseStep(double min_duration, String message)
	{
		return "add,pause," + min_duration;
	}

	String csvStepHeading()
	{
		return
		    "Step Type," +
		    "Status Flag," +
		    "Attempted?," +
		    "Dwell Time (s)," +
		    "Test Drive Level (V/A)," +
		    "Actual Drive Level (V/A)," +
		    "Test Frequency (Hz)," +
		    "Breakdown limit (A)," +
		    "Highest breakdown current," +
			"Primary (1st) Check Type," +
		    "1st Max Limit (V/A/\u2126)," +
		    "1st Min Limit (V/A/\u2126)," +
		    "Highest 1st check (V/A/\u2126)," +
		    "Lowest 1st check (V/A/\u2126)," +
		    "Average 1st check (V/A/\u2126)," +
		    "Last 1st check (V/A/\u2126)," +
			"Second Check Type," +
		    "2nd Max Limit (V/A/\u2126)," +
		    "2nd Min Limit (V/A/\u2126)," +
		    "Highest 2nd check (V/A/\u2126)," +
		    "Lowest 2nd check (V/A/\u2126)," +
		    "Average 2nd check (V/A/\u2126)," +
		    "Last 2nd check (V/A/\u2126)," +
			"ARC limit," +
			"ARC Time," +
			"Max ARC," +
			"Min ARC," +
			"Average ARC," +
			"Last ARC";
	}
}
