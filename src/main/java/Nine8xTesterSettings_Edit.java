/*
 * Builds a settings group holding one checkbox that mirrors enable_tester_start, and copies the
 * checkbox state back on fetch. The widgets live in static fields, so fetch reads whichever editor
 * was built last and must only be called after editor has run.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.wb.swt.SWTResourceManager;

public class Nine8xTesterSettings_Edit {

    private static Button btnEnableTesterStart;
    private static Group grpx;

    public static Composite editor(Composite parent, Nine8xTesterSettings settings) {
        Composite edit_space = new Composite(parent, SWT.NONE);
        edit_space.setBackground(SWTResourceManager.getColor(192, 192, 192));
        
        grpx = new Group(edit_space, SWT.NONE);
        grpx.setForeground(SWTResourceManager.getColor(0, 121, 193));
        grpx.setBackground(SWTResourceManager.getColor(192, 192, 192));
        grpx.setText("98x Settings");
        grpx.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
        grpx.setBounds(26, 10, 501, 126);
        
        btnEnableTesterStart = new Button(grpx, SWT.CHECK);
        btnEnableTesterStart.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
        btnEnableTesterStart.setBounds(10, 40, 300, 27);
        btnEnableTesterStart.setToolTipText("Use the START button on the tester to start the test.");
        btnEnableTesterStart.setText("Enable Tester START");

        // Starts the checkbox from the stored value so reopening the editor shows the current
        // setting.
        btnEnableTesterStart.setSelection(settings.enable_tester_start);

        return edit_space;
    }

    public static void fetch(Nine8xTesterSettings settings) {
        // Writes the checkbox state straight into the settings object; unchecked means the test
        // can only start from the computer.
        settings.enable_tester_start = btnEnableTesterStart.getSelection();
    }
    

}
