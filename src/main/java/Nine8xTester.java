/**
 * Translates generic tester operations into the command set of a 98x-series tester. Remote start
 * is configured and polled directly over the passed Interface. The other methods only build
 * command strings for a caller to send: switch setup, sequence control, saving, and hold or pause
 * steps. It also turns numeric error codes and termination status bitmasks into readable text, and
 * supplies the CSV heading row for step results.
 */
public class Nine8xTester extends Tester {

    // Enable or disable starting the test with the START button on the tester.
    @Override
    void configureRemoteStart(Interface io_handle, boolean enable) {
        // Sends "remstart,Y" to let the tester's START button begin a test, or "remstart,N" to
        // stop it from doing so.
        io_handle.sendCommand("remstart," + (enable ? "Y" : "N"));
    }

    // Poll the button state to see if the test has started.
    @Override
    int pollRemoteStart(Interface io_handle) {
        // Queries the button state and passes 100 as the wait for the reply. A missing reply
        // counts as not pressed and yields 0, while a non-numeric reply makes Integer.parseInt
        // throw.
        io_handle.sendCommand("locstart?");
        String response = io_handle.getResponse(100);
        int pressed = 0;
        if (response != null) {
            pressed = Integer.parseInt(response);
        }
        return pressed;
    }

    // Build the switches command string.
    @Override
    String configureSwitches(SystemConfiguration config) {
        String sw_command = "switches,none";
        // A switch command is built only when switches are used and are not driven by the
        // computer; otherwise "switches,none" stands. Only the first switch's model is checked.
        // For example, RS232 tester control with a non-948i switch gives "switches,964SER", and
        // other control with 4 switches gives "switches,964VICL4".
        if (config.use_switches && config.switch_control != switch_control_t.switch_control_computer) {
            if (config.switches[0].model.equals("948i")) {
                sw_command = "switches,948";
            } else {
                if (config.switch_control == switch_control_t.switch_control_tester_RS232) {
                    sw_command = "switches,964SER";
                } else {
                    sw_command = "switches,964VICL" + config.num_switches;
                }
            }
        }
        return sw_command;
    }

    // Clear the test sequence
    @Override
    String clearSequence() {
        return "noseq";
    }

    // Run test sequence.
    @Override
    String runSequence() {
        return "run";
    }

    // Continue test.
    @Override
    String continueSequence() {
        return "cont";
    }
    
    // Save sequence.
    @Override
    String saveSequence(String name, String slot) {
        // An empty name yields only the save command. Otherwise a name command and the save
        // command are joined by a newline, so name "A" and slot "3" give "name,A\nsave,3".
        if (name.isEmpty()) {
            return "save," + slot;            
        } else {
            return "name," + name + "\n" + "save," + slot;
        }
    }

    // Convert error code to a string.
    @Override
    String strerror(int err) {
        String s = "";
        switch (err) {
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

            // Codes outside 1 to 12 keep their number, so 42 becomes "Error code 42".
            default:
                s = "Error code " + err;
                break;
        }
        return s;
    }

    // Decode test termination status.
    @Override
    String[] decodeStatusFlags(int status_flags) {
        // Zero means there is no termination status and yields null, not an empty array.
        if (status_flags == 0) {
            return null;
        }
        // Bit 30 wins over the others: when it is set, the result is the single "Query error".
        if ((status_flags & (1 << 30)) != 0) {
            return new String[] { "Query error" };
        }
        // A nonzero value with none of bits 0 to 20 set, such as only bit 25, is reported as
        // "Error fault".
        if ((status_flags & 0x1FFFFF) == 0){
            return new String[] { "Error fault" };
        }

        // Index i holds the label for bit i, so the table must keep 21 entries, one for each of
        // bits 0 to 20.
        String hr[] = { "98x Internal Fault", "Unstable load", "Breakdown detected", "HOLD Step timeout exceeded",
                "User abort", "NA", "NA", "NA", "Check <minimum setting", "Check >maximum setting", "NA", "NA",
                "INTERLOCK failure", "HV TRIP activated", "Switch Matrix error", "Drive limited", "98x Overheated",
                "Step type incompatible", "NA", "Drive limited", "DCIR Unsteady" };

        // The first pass counts set bits so the array is sized exactly. The second pass fills it
        // in bit order, so 0x5 gives "98x Internal Fault" then "Breakdown detected".
        int num_flags = 0;
        for (int f = 0; f <= 20; ++f) {
            if ((status_flags & (1 << f)) != 0) {
                ++num_flags;
            }
        }
        int si = 0;
        int di = 0;
        String fs[] = new String[num_flags];
        for (int f = 0; f <= 20; ++f) {
            if ((status_flags & (1 << f)) != 0) {
                fs[di++] = hr[si];
            }
            ++si;
        }
        return fs;
    }

    // Set the hold step.
    @Override
    String addHoldStep(double hold_time, String message, boolean disable_local) {
        // Appends "Y" when local start is disabled, so 2.5 and true give "add,hold,2.5,Y".
        return "add,hold," + hold_time + "," + (disable_local ? "Y" : "N");
    }

    // Set the pause step.
    @Override
    String addPauseStep(double pause_time, String message) {
        return "add,pause," + pause_time;
    }

    @Override
    String csvStepHeading() {
        return "Step Type,Status Flag,Attempted?,Dwell Time (s),Test Drive Level (V/A),Actual Drive Level (V/A),Test Frequency (Hz),Breakdown limit (A),Highest breakdown current,Primary (1st) Check Type,1st Max Limit (V/A/\u2126),1st Min Limit (V/A/\u2126),Highest 1st check (V/A/\u2126),Lowest 1st check (V/A/\u2126),Average 1st check (V/A/\u2126),Last 1st check (V/A/\u2126),Second Check Type,2nd Max Limit (V/A/\u2126),2nd Min Limit (V/A/\u2126),Highest 2nd check (V/A/\u2126),Lowest 2nd check (V/A/\u2126),Average 2nd check (V/A/\u2126),Last 2nd check (V/A/\u2126),ARC limit,ARC Time,Max ARC,Min ARC,Average ARC,Last ARC";
    }

}
