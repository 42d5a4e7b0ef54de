/*
 * Builds the SWT panel for the V10x settings and copies the chosen values back into a
 * V10xTesterSettings. editor creates the widgets, keeps them in static fields and loads them from
 * the settings; fetch later reads those same static widgets. So fetch has to run after editor and
 * before those widgets are disposed, and each new editor call replaces the widgets that fetch
 * reads. The discharge limit is shown in mA and converted to amps on the way back.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class V10xTesterSettings_Edit
{
	/**
	 * Static so that fetch can reach the widgets made by the most recent editor call.
	 */
	private static Button btnEnableTesterStart;
	private static Button btnArcDetectOnly;
	private static Button btnEnableMinimumLoading;
	private static Button btnCheckChassisContinuity;
	private static Button btnEnableHvSafety;
	private static Text textDcDischarge;
	private static Group grpx;

	public static Composite editor(Composite parent, V10xTesterSettings settings)
	{
		// The caller places this outer composite; grpx inside it holds every control.
		Composite edit_space = new Composite(parent, SWT.NONE);
		edit_space.setBackground(SWTResourceManager.getColor(192, 192, 192));

		grpx = new Group(edit_space, SWT.NONE);
		grpx.setForeground(SWTResourceManager.getColor(0,121,193));
		grpx.setBackground(SWTResourceManager.getColor(192, 192, 192));
		grpx.setText("V10x Settings");
		grpx.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		// No layout is set, so each control is placed with fixed pixel bounds inside the group.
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

		// Checkbox states are loaded only after all five buttons exist, each from its matching
		// settings field.
		btnEnableTesterStart.setSelection(settings.enable_tester_start);
		btnArcDetectOnly.setSelection(settings.arc_detect_only);
		btnEnableMinimumLoading.setSelection(settings.enable_dc_min_load);
		btnCheckChassisContinuity.setSelection(settings.check_chassis_continuity);
		btnEnableHvSafety.setSelection(settings.enable_hv_safety_trip);

		Label lblMaximumDcwdcirDischarge = new Label(grpx, SWT.NONE);
		lblMaximumDcwdcirDischarge.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
		lblMaximumDcwdcirDischarge.setBounds(10, 228, 234, 27);
		lblMaximumDcwdcirDischarge.setToolTipText("Sets the maximum current allowed during DC discharge.");
		lblMaximumDcwdcirDischarge.setText("Maximum DCW/DCIR Discharge");

		textDcDischarge = new Text(grpx, SWT.BORDER | SWT.RIGHT);
		textDcDischarge.setToolTipText("Configures the maximum current which will be used when discharging a load at the end of a DC test step; a value between 1 and 200mA may be selected.");
		textDcDischarge.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
		textDcDischarge.setBounds(250, 228, 85, 26);
		// Shows the stored amps as mA, so the default 0.2 appears as 200.0.
		textDcDischarge.setText(Double.toString(settings.max_dc_discharge * 1000.));

		Label lblMa = new Label(grpx, SWT.NONE);
		lblMa.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
		lblMa.setBounds(341, 230, 36, 20);
		lblMa.setText("mA");

		return edit_space;
	}

	/**
	 * Writes each widget back to the same field that editor loaded it from.
	 */
	public static void fetch(V10xTesterSettings settings)
	{
		settings.enable_tester_start = btnEnableTesterStart.getSelection();
		settings.arc_detect_only = btnArcDetectOnly.getSelection();
		settings.enable_dc_min_load = btnEnableMinimumLoading.getSelection();
		settings.check_chassis_continuity = btnCheckChassisContinuity.getSelection();
		settings.enable_hv_safety_trip = btnEnableHvSafety.getSelection();
		// Treats the text as mA and divides by 1000, so "50" stores 0.05. Double.parseDouble
		// throws NumberFormatException on non-numeric text, and by then the checkbox fields above
		// have already been written.
		settings.max_dc_discharge = Double.parseDouble(textDcDischarge.getText()) / 1000.;
	}
}
