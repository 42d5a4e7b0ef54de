/**
 * Supplies the 95x tester's command vocabulary: command text for remote start, switch setup,
 * clearing, running, continuing and saving sequences, and hold or pause steps. It also turns the
 * tester's numeric error codes and status bit flags into readable messages. Most methods only
 * return strings for the caller to send. configureRemoteStart and pollRemoteStart instead talk to
 * the device through the given Interface. csvStepHeading gives the column names for exported step
 * results.
 */
public class Nine5xTester extends Tester {

    @Override
    void configureRemoteStart(Interface io_handle, boolean enabled) {
        io_handle.sendCommand("remstart," + ((enabled) ? "Y" : "N"));
    }

    @Override
    int pollRemoteStart(Interface io_handle) {
        // Stays 0 when no response arrives. Otherwise the reply must be a plain integer, or
        // Integer.parseInt throws NumberFormatException.
        int pressed = 0;
        io_handle.sendCommand("locstart?");
        String response = io_handle.getResponse(100);
        if (response != null) pressed = Integer.parseInt(response);
        return pressed;
    }

    @Override
    String configureSwitches(SystemConfiguration config) {
        String sw_command = "switches,none";
        // Switch commands are produced only when switches are used and the tester, not the
        // computer, controls them; otherwise the result is "switches,none". Only the first
        // switch's model is checked. For example, RS232 control gives "switches,964SER", and other
        // tester control with num_switches 4 gives "switches,964VICL4".
        if (config.use_switches && config.switch_control != switch_control_t.switch_control_computer) {
            if (config.switches[0].model.equals("948i")) {
                sw_command = "switches,948";
            } else {
                if (config.switch_control == switch_control_t.switch_control_tester_RS232)
                    sw_command = "switches,964SER";
                else
                    sw_command = "switches,964VICL" + config.num_switches;
            }
        }
        return sw_command;
    }

    @Override
    String clearSequence() {
        return "noseq";
    }

    @Override
    String runSequence() {
        return "run";
    }

    @Override
    String continueSequence() {
        return "cont";
    }

    @Override
    String saveSequence(String sequence_name, String sequence_number) {
        String save_commands;
        // A blank name sends only the save command. Otherwise a name command comes first on its
        // own line, e.g. "name,Motor\nsave,3".
        if (sequence_name.isEmpty())
            save_commands = "save," + sequence_number;
        else
            save_commands = "name," + sequence_name + "\nsave," + sequence_number;
        return save_commands;
    }

    @Override
    String strerror(int error_code) {
        // Unknown codes fall to the default branch, so 42 gives "Error code 42".
        String s = "";
        switch (error_code) {
            case 1:
                s = "Could not be decoded at this time";
                break;
            case 2:
                s = "Invalid test step number";
                break;
            case 3:
                s = "Invalid test sequence number";
                break;
            case 4:
                s = "Not compatible";
                break;
            case 5:
                s = "Parameter out of range";
                break;
            case 6:
                s = "Invalid syntax";
                break;
            case 7:
                s = "Missing field";
                break;
            case 8:
                s = "Too many fields";
                break;
            case 9:
                s = "Unecognized command";
                break;
            case 10:
                s = "Internal memory error";
                break;
            case 11:
                s = "Response busy";
                break;
            case 12:
                s = "Command too long";
                break;
            default:
                s = "Error code " + error_code;
                break;
        }
        return s;
    }

    @Override
    String[] decodeStatusFlags(int status_flags) {
        // Zero means there is nothing to report and yields null rather than an empty array.
        if (status_flags == 0) return null;
        if ((status_flags & (1 << 30)) != 0) return new String[]{"Query error"};
        // Bit 30 is checked first. Any other nonzero value with none of bits 0 to 21 set (mask
        // 0x3FFFFF) reports a generic fault.
        if ((status_flags & 0x3FFFFF) == 0) return new String[]{"Error fault"};

        int num_flags = 0;
        // This first pass counts the set bits 0 to 21 so the result array has exactly one slot per
        // flag.
        for (int f = 0; f <= 21; f++) if ((status_flags & (1 << f)) != 0) num_flags++;

        String[] hr = {"95x Internal Fault", "Unstable load", "Breakdown detected", "HOLD Step timeout exceeded",
                "User abort", "Continuity Sense failure detected", "Wiring fault detected", "Arc detected", "1st check <minimum setting",
                "1st check >maximum setting", "2nd check <minimum setting", "2nd check >maximum setting", "INTERLOCK failure", "HV TRIP activated",
                "Switch Matrix error", "Drive limited", "95x Overheated", "Step type incompatible", "Minimum Loading was not detected", "Current limited",
                "DCIR Unsteady", "User forced abort"
        };

        String[] fs = new String[num_flags];
        // si always equals f, so bit n maps to hr[n], and di advances only on set bits. Example: 5
        // (bits 0 and 2) gives {"95x Internal Fault", "Breakdown detected"}.
        for (int f = 0, si = 0, di = 0; f <= 21; f++, si++) if ((status_flags & (1 << f)) != 0) fs[di++] = hr[si];

        return fs;
    }

    @Override
    String addHoldStep(double time, String message, boolean keypad) {
        // time is appended with Java's double formatting, so a time of 2 with keypad false becomes
        // "add,hold,2.0,N".
        return "add,hold," + time + "," + ((keypad) ? "Y" : "N");
    }

    @Override
    String addPauseStep(double time, String message) {
        return "add,pause," + time;
    }

    @Override
    String csvStepHeading() {
        return "Step Type,Status Flag,Attempted?,Dwell Time (s),Test Drive Level (V/A),Actual Drive Level (V/A),Test Frequency (Hz),Breakdown limit (A),Highest breakdown current," +
                "Primary (1st) Check Type,1st Max Limit (V/A/\u2126),1st Min Limit (V/A/\u2126),Highest 1st check (V/A/\u2126),Lowest 1st check (V/A/\u2126),Average 1st check (V/A/\u2126),Last 1st check (V/A/\u2126)," +
                "Second Check Type,2nd Max Limit (V/A/\u2126),2nd Min Limit (V/A/\u2126),Highest 2nd check (V/A/\u2126),Lowest 2nd check (V/A/\u2126),Average 2nd check (V/A/\u2126),Last 2nd check (V/A/\u2126)," +
                "ARC limit,ARC Time,Max ARC,Min ARC,Average ARC,Last ARC";
    }

}
