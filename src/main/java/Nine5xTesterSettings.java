/*
 * Holds the 95x-specific tester options and turns them into one semicolon-separated configuration
 * command string and a six-line readable report. It also parses them from a CSV settings line.
 * Editing is handed to Nine5xTesterSettings_Edit: editor builds widgets from these fields and
 * fetch copies the values back. max_dc_discharge is kept in amps, while the editor, the report and
 * the CSV use milliamps.
 */
import org.eclipse.swt.widgets.Composite;

public class Nine5xTesterSettings extends TesterSettings {

    // NOTE: don't forget to update import/export whenever any of these members change!
    boolean arc_detect_only;
    boolean enable_dc_min_load;
    boolean check_chassis_continuity;
    boolean enable_hv_safety_trip;
    /**
     * Maximum DC discharge current in amps; the default 0.2 is reported as 200.0 mA.
     */
    double max_dc_discharge;

    public Nine5xTesterSettings() {
        enable_tester_start = false;
        arc_detect_only = false;
        enable_dc_min_load = false;
        check_chassis_continuity = false;
        enable_hv_safety_trip = false;
        max_dc_discharge = 0.2;
    }

    @Override
    public Composite editor(Composite parent) {
        return Nine5xTesterSettings_Edit.editor(parent, this);
    }

    @Override
    public void fetch() {
        Nine5xTesterSettings_Edit.fetch(this);
    }

    @Override
    public String configurationCommands() {
        // arc_detect_only is inverted, so true sends "failarc,n". The defaults give
        // "contsense,n;failarc,y;hvsafety,n;minload,n;maxdischarge,0.2".
        String commands = "contsense," + ((check_chassis_continuity) ? "y" : "n") + ";"
                + "failarc," + ((arc_detect_only) ? "n" : "y") + ";"
                + "hvsafety," + ((enable_hv_safety_trip) ? "y" : "n") + ";"
                + "minload," + ((enable_dc_min_load) ? "y" : "n") + ";"
                + "maxdischarge," + max_dc_discharge;
        return commands;
    }

    @Override
    public String[] report() {
        String[] rpt = new String[6];
        if (enable_tester_start) {
            rpt[0] = "User can Start at the computer or tester";
        } else {
            rpt[0] = "User can only Start at the computer";
        }
        if (check_chassis_continuity) {
            rpt[1] = "Chassis continuity testing is enabled";
        } else {
            rpt[1] = "Chassis continuity testing is disabled";
        }
        if (arc_detect_only) {
            rpt[2] = "Arc detection never causes a failure";
        } else {
            rpt[2] = "Arc detection causes a failure (if enabled in a step)";
        }
        if (enable_hv_safety_trip) {
            rpt[3] = "HV Safety Trip is enabled";
        } else {
            rpt[3] = "HV Safety Trip is disabled";
        }
        if (enable_dc_min_load) {
            rpt[4] = "DCW/DCIR minimum loading is enabled";
        } else {
            rpt[4] = "DCW/DCIR minimum loading is disabled";
        }
        // Multiplying by 1000 converts amps to mA, so 0.05 reads "50.0mA".
        rpt[5] = "DCW/DCIR maximum discharge: " + Double.toString(max_dc_discharge * 1000) + "mA";
        return rpt;
    }

    @Override
    public void importQt(String csv_data) {
        // The -1 limit keeps trailing empty fields so the indexes stay fixed. Fields 10 to 15 hold
        // these settings, and any value other than "Y" reads as false. A line with fewer than 16
        // fields throws ArrayIndexOutOfBoundsException.
        String[] settings = csv_data.split(",", -1);
        enable_tester_start = settings[10].equals("Y");
        check_chassis_continuity = settings[11].equals("Y");
        arc_detect_only = settings[12].equals("Y");
        enable_hv_safety_trip = settings[13].equals("Y");
        enable_dc_min_load = settings[14].equals("Y");
        // Field 15 is in mA, so "150" becomes 0.15.
        max_dc_discharge = Double.parseDouble(settings[15]) / 1000;
    }

}
