/*
 * Holds the single 98x option, whether the tester's START button may begin a test; it is off by
 * default. Editing is delegated to a static editor class, reports describe the option, and the
 * option can also be imported from CSV.
 */
import org.eclipse.swt.widgets.Composite;

public class Nine8xTesterSettings extends TesterSettings {

    public Nine8xTesterSettings() {
        enable_tester_start = false;
    }

    @Override
    public Composite editor(Composite parent) {
        return Nine8xTesterSettings_Edit.editor(parent, this);
    }

    @Override
    public void fetch() {
        Nine8xTesterSettings_Edit.fetch(this);
    }

    @Override
    public String configurationCommands() {
        return "";
    }

    @Override
    public String[] report() {
        String rpt[] = new String[1];
        if (enable_tester_start) {
            rpt[0] = "User can Start at the computer or tester";
        } else {
            rpt[0] = "User can only Start at the computer";
        }
        return rpt;
    }

    @Override
    public void importQt(String csv_data) {
        String[] settings = csv_data.split(",");
        // Reads the 11th comma field; a line with fewer than 11 fields throws
        // ArrayIndexOutOfBoundsException.
        enable_tester_start = settings[10].equals("Y");     
    }

}
