/*
 * Builds an SWT panel of check boxes and a milliamp text field for Nine5xTesterSettings, then
 * later copies the user's choices back into a settings object. The widgets live in static fields,
 * so editor must run before fetch. Each editor call replaces them, so fetch always reads the most
 * recently built panel and only one panel is tracked at a time. Widgets are placed with fixed
 * setBounds pixel values on a grey background inside a group titled "95x Settings".
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class Nine5xTesterSettings_Edit {

    /**
     * These static references are shared by editor and fetch. They are null until editor first
     * runs, so an earlier fetch throws NullPointerException.
     */
    private static Button btnEnableTesterStart;
    private static Button btnArcDetectOnly;
    private static Button btnEnableMinimumLoading;
    private static Button btnCheckChassisContinuity;
    private static Button btnEnableHvSafety;
    private static Text textDcDischarge;
    private static Group grpx;

    public static Composite editor(Composite parent, Nine5xTesterSettings settings) {
        // The returned composite is a child of the caller's parent, which disposes it along with
        // itself. Colors and fonts come from SWTResourceManager rather than being created and
        // disposed here.
        Composite edit_space = new Composite(parent, SWT.NONE);
        edit_space.setBackground(SWTResourceManager.getColor(192, 192, 192));

        grpx = new Group(edit_space, SWT.NONE);
        grpx.setForeground(SWTResourceManager.getColor(0, 121, 193));
        grpx.setBackground(SWTResourceManager.getColor(192, 192, 192));
        grpx.setText("95x Settings");
        grpx.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
        grpx.setBounds(26, 10, 501, 287);

        btnEnableTesterStart = new Button(grpx, SWT.CHECK);
        btnEnableTesterStart.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
        btnEnableTesterStart.setBounds(10, 40, 300, 27);
        btnEnableTesterStart.setToolTipText("When checked allows the user to start the sequence with the tester's START button.");
        btnEnableTesterStart.setText("Enable Tester START");

        btnArcDetectOnly = new Button(grpx, SWT.CHECK);
        btnArcDetectOnly.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
        btnArcDetectOnly.setBounds(10, 75, 300, 27);
        btnArcDetectOnly.setToolTipText("When checked changes the Arc evaluation from FAIL to DETECT ONLY.\r\n");
        btnArcDetectOnly.setText("Arc Detect Only");

        btnEnableMinimumLoading = new Button(grpx, SWT.CHECK);
        btnEnableMinimumLoading.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
        btnEnableMinimumLoading.setBounds(10, 110, 316, 27);
        btnEnableMinimumLoading.setToolTipText("Allows DC type tests to be configured to detect minimum loading.\r\n");
        btnEnableMinimumLoading.setText("Enable Minimum loading in DCW and DCIR");

        btnCheckChassisContinuity = new Button(grpx, SWT.CHECK);
        btnCheckChassisContinuity.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
        btnCheckChassisContinuity.setBounds(10, 145, 300, 27);
        btnCheckChassisContinuity.setToolTipText("When checked all high voltage test steps (ACW, ACCAP, DCW, DCIR) include a Chassis Continuity Check.");
        btnCheckChassisContinuity.setText("Check Chassis Continuity");

        btnEnableHvSafety = new Button(grpx, SWT.CHECK);
        btnEnableHvSafety.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
        btnEnableHvSafety.setBounds(10, 180, 300, 27);
        btnEnableHvSafety.setToolTipText("When checked enables detection of excessive HV terminal current, upon detection the step will fail.");
        btnEnableHvSafety.setText("Enable HV Safety Trip");

        // Update from settings
        btnEnableTesterStart.setSelection(settings.enable_tester_start);
        btnArcDetectOnly.setSelection(settings.arc_detect_only);
        btnEnableMinimumLoading.setSelection(settings.enable_dc_min_load);
        btnCheckChassisContinuity.setSelection(settings.check_chassis_continuity);
        btnEnableHvSafety.setSelection(settings.enable_hv_safety_trip);

        // The label and the text field share the row at y 228, with the "mA" unit label placed to
        // the right of the field.
        Label lblMaximumDcwdcirDischarge = new Label(grpx, SWT.NONE);
        lblMaximumDcwdcirDischarge.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
        lblMaximumDcwdcirDischarge.setBounds(10, 228, 234, 27);
        lblMaximumDcwdcirDischarge.setToolTipText("Sets the maximum current allowed during DC discharge.");
        lblMaximumDcwdcirDischarge.setText("Maximum DCW/DCIR Discharge");

        // SWT.RIGHT right-aligns the number inside its bordered box, next to the unit label.
        textDcDischarge = new Text(grpx, SWT.BORDER | SWT.RIGHT);
        textDcDischarge.setToolTipText("Configures the maximum current which will be used when discharging a load at the end of a DC test step; a value between 1 and 200mA may be selected.");
        textDcDischarge.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
        textDcDischarge.setBounds(250, 228, 85, 26);
        // The field shows mA, so a stored 0.2 A appears as "200.0".
        textDcDischarge.setText(Double.toString(settings.max_dc_discharge * 1000));

        Label lblMa = new Label(grpx, SWT.NONE);
        lblMa.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
        lblMa.setBounds(341, 230, 36, 20);
        lblMa.setText("mA");

        return edit_space;
    }

    // Update the settings object with the current editor values
    public static void fetch(Nine5xTesterSettings settings) {

        // Assignments run in order. If the discharge text fails to parse at the last step, the
        // five check box values have already been copied.
        settings.enable_tester_start = btnEnableTesterStart.getSelection();
        settings.arc_detect_only = btnArcDetectOnly.getSelection();
        settings.enable_dc_min_load = btnEnableMinimumLoading.getSelection();
        settings.check_chassis_continuity = btnCheckChassisContinuity.getSelection();
        settings.enable_hv_safety_trip = btnEnableHvSafety.getSelection();
        // The text is read as mA and stored in amps, so "50" gives 0.05. Empty or non-numeric text
        // makes Double.parseDouble throw NumberFormatException.
        settings.max_dc_discharge = Double.parseDouble(textDcDischarge.getText()) / 1000;

    }

}
