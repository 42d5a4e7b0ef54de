/*
 * Builds the SWT setup panel for an insulation resistance step and copies its values back into the
 * step. editor creates the widgets under the given parent, fills them from the V7xIR fields and
 * keeps them in static fields. fetch later reads those same static widgets, so it must follow
 * editor, and only the latest panel's widgets are reachable. Check boxes for user termination and
 * no maximum enable or disable their related inputs. Each leakage limit is split into a number box
 * and a prefix label that SiTools combines back into ohms.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/*
 -----------------------------------------------------------------------------
 Class: V7xIR_Edit
 Purpose: Provides the editor panel for the setup of the Insulation resistance
          (IR) step.
 -----------------------------------------------------------------------------
*/
public class V7xIR_Edit {
	/**
	 * Widgets from the most recent editor call, shared with fetch; each new editor call replaces
	 * them.
	 */
	static Text textLevel;
	static Text txtUserName;
	static Text textDwellTime;
	static Text textTestDelay;
	static Button btnUser;
	static Text textMinimumLeakage;
	static Text textMaximumLeakage;
	static Label lblS_1;
	static Label lblMinimumLeakagePrefix;
	static Label lblMaximumLeakagePrefix;
	static Label lblTo;
	static Button btnLeakageNoMax;
	static Button btnDutGrounded;
	static Button btnIsCapacitive;
	
	
	
	public static Composite editor(Composite parent, TesterSettings tester, V7xIR settings)
	{
		Composite edit_space = new Composite(parent, SWT.NONE);
		
		edit_space.setForeground(SWTResourceManager.getColor(0, 121, 193));
		edit_space.setBackground(SWTResourceManager.getColor(202, 202, 202));
		
		Group grpLevel = new Group(edit_space, SWT.NONE);
		grpLevel.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpLevel.setText("Level");
		grpLevel.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpLevel.setBounds(10, 0, 253, 60);
		
		textLevel = new Text(grpLevel, SWT.BORDER | SWT.RIGHT);
		textLevel.setToolTipText("Specifies the voltage level for the test.");
		textLevel.setFont(SWTResourceManager.getFont("Segoe UI", 16, SWT.NORMAL));
		textLevel.setBounds(60, 15, 105, 35);
		// Values are shown with Double.toString, so 1000 V appears as 1000.0, and fetch parses
		// them back with Double.parseDouble.
		textLevel.setText(Double.toString(settings.test_voltage));
		
		Label lblVolts = new Label(grpLevel, SWT.NONE);
		lblVolts.setFont(SWTResourceManager.getFont("Segoe UI", 16, SWT.NORMAL));
		lblVolts.setBounds(166, 15, 52, 35);
		lblVolts.setText("Volts");
		
		Group grpName = new Group(edit_space, SWT.NONE);
		grpName.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpName.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpName.setText("Name");
		grpName.setBounds(270, 0, 270, 60);
		
		txtUserName = new Text(grpName, SWT.BORDER);
		txtUserName.setToolTipText("Sets a friendly name for the test step.");
		txtUserName.setText(settings.name);
		txtUserName.setBounds(32, 25, 208, 21);
		
		Group groupTiming = new Group(edit_space, SWT.NONE);
		groupTiming.setToolTipText("");
		groupTiming.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		groupTiming.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupTiming.setText("Timing");
		groupTiming.setBounds(10, 66, 253, 197);
		
		Label lblDwell = new Label(groupTiming, SWT.NONE);
		lblDwell.setBounds(10, 59, 55, 15);
		lblDwell.setText("Dwell");
		
		Label lblTestDelay = new Label(groupTiming, SWT.NONE);
		lblTestDelay.setBounds(10, 80, 55, 15);
		lblTestDelay.setText("Test Delay");
		
		textDwellTime = new Text(groupTiming, SWT.BORDER | SWT.RIGHT);
		textDwellTime.setToolTipText("Specifies the dwell time for the test.");
		textDwellTime.setBounds(72, 56, 65, 21);
		textDwellTime.setText(Double.toString(settings.dwell_time));
		
		btnUser = new Button(groupTiming, SWT.CHECK);
		btnUser.setBounds(204, 60, 39, 16);
		btnUser.setToolTipText("Allows the test to dwell until ended by the user.");
		btnUser.setText("User");
		// The listener refers to lblS_1, which is created just below; this works because the
		// handler only runs on later user clicks.
		btnUser.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Disabling only greys out the dwell box; fetch still parses its text, so the text
				// must stay numeric.
				if (btnUser.getSelection()) {
					textDwellTime.setEnabled(false);
					lblS_1.setEnabled(false);
				} else {
					textDwellTime.setEnabled(true);
					lblS_1.setEnabled(true);
				}
			}
		});
		
		lblS_1 = new Label(groupTiming, SWT.NONE);
		lblS_1.setText("seconds");
		lblS_1.setBounds(143, 58, 55, 15);
		
		// Setting a selection in code fires no selection event, so the disabled look for a
		// user-terminated step is applied here by hand.
		if (settings.user_terminated) {
			btnUser.setSelection(true);
			textDwellTime.setEnabled(false);
			lblS_1.setEnabled(false);
		}
		
		textTestDelay = new Text(groupTiming, SWT.BORDER | SWT.RIGHT);
		textTestDelay.setBounds(72, 80, 65, 21);
		textTestDelay.setText(Double.toString(settings.pre_check_delay));
		
		Label lblS_2 = new Label(groupTiming, SWT.NONE);
		lblS_2.setText("seconds");
		lblS_2.setBounds(143, 79, 55, 15);
		
		Group grpLimits = new Group(edit_space, SWT.NONE);
		grpLimits.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpLimits.setText("Test Limits");
		grpLimits.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpLimits.setBounds(269, 66, 270, 197);
		
		Label lblLeakage = new Label(grpLimits, SWT.NONE);
		lblLeakage.setBounds(10, 58, 55, 21);
		lblLeakage.setText("Leakage");
		
		lblTo = new Label(grpLimits, SWT.NONE);
		lblTo.setText("to");
		lblTo.setBounds(66, 83, 11, 15);
		
		// Ohm sign appended after the SI prefix in both prefix labels.
		String leakage_units = "\u2126";
		textMinimumLeakage = new Text(grpLimits, SWT.BORDER | SWT.RIGHT);
		textMinimumLeakage.setToolTipText("Specifies the lower leakage limit.");
		textMinimumLeakage.setBounds(81, 58, 74, 21);
		// SiTools.toString supplies the number and SiTools.prefix its matching prefix, and fetch
		// hands this same pair to SiTools.toReal to rebuild the limit.
		textMinimumLeakage.setText(SiTools.toString(settings.minimum_leakage_limit));

		lblMinimumLeakagePrefix = new Label(grpLimits, SWT.BORDER);
		lblMinimumLeakagePrefix.setToolTipText("Double click to change the prefix.");
		lblMinimumLeakagePrefix.setText(SiTools.prefix(settings.minimum_leakage_limit) + leakage_units);
		lblMinimumLeakagePrefix.setBounds(161, 58, 46, 19);
		// The double-click handler only receives the label, so the number box is untouched and
		// fetch combines the unchanged number with the new prefix.
		lblMinimumLeakagePrefix.addMouseListener(new MouseAdapter(){
			public void mouseDoubleClick(MouseEvent e) {
				SiTools.shiftPrefix(lblMinimumLeakagePrefix);
			}
		});
		
		textMaximumLeakage = new Text(grpLimits, SWT.BORDER | SWT.RIGHT);
		textMaximumLeakage.setToolTipText("Specifies the upper leakage limit.");
		textMaximumLeakage.setBounds(81, 80, 76, 21);
		textMaximumLeakage.setText(SiTools.toString(settings.maximum_leakage_limit));
		
		lblMaximumLeakagePrefix = new Label(grpLimits, SWT.BORDER);
		lblMaximumLeakagePrefix.setToolTipText("Double click to change the prefix.");
		lblMaximumLeakagePrefix.setBounds(161, 83, 46, 19);
		lblMaximumLeakagePrefix.setText(SiTools.prefix(settings.maximum_leakage_limit) + leakage_units);
		lblMaximumLeakagePrefix.addMouseListener(new MouseAdapter(){
			public void mouseDoubleClick(MouseEvent e) {
				SiTools.shiftPrefix(lblMaximumLeakagePrefix);
			}
		});
		
		btnLeakageNoMax = new Button(grpLimits, SWT.CHECK);
		btnLeakageNoMax.setToolTipText("Check to disable the maximum leakage limit.");
		btnLeakageNoMax.setText("No maximum");
		// This initial tick is overwritten below by the step's own no_maximum_limit.
		btnLeakageNoMax.setSelection(true);
		btnLeakageNoMax.setBounds(81, 107, 95, 16);
		btnLeakageNoMax.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (btnLeakageNoMax.getSelection()) {
					textMaximumLeakage.setEnabled(false);
					lblMaximumLeakagePrefix.setEnabled(false);
				} else {
					textMaximumLeakage.setEnabled(true);
					lblMaximumLeakagePrefix.setEnabled(true);
				}
			}
		});
		
		// As with the User box, selecting in code fires no event, so the maximum inputs are
		// disabled here directly; when the flag is false they stay enabled as created.
		btnLeakageNoMax.setSelection(settings.no_maximum_limit);
		if (settings.no_maximum_limit)
		{
			textMaximumLeakage.setEnabled(false);
			lblMaximumLeakagePrefix.setEnabled(false);
		}
		
		Group grpOptions = new Group(edit_space, SWT.NONE);
		grpOptions.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpOptions.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpOptions.setText("Options");
		grpOptions.setBounds(10, 269, 530, 51);
		
		btnDutGrounded = new Button(grpOptions, SWT.CHECK);
		btnDutGrounded.setToolTipText("Set when the DUT is grounded, (only valid if option HSS or HSS-2 is fitted).");
		btnDutGrounded.setBounds(258, 25, 121, 16);
		btnDutGrounded.setText("DUT Grounded");
		// Only GROUND_GROUNDED ticks the box; any other value leaves it clear, and fetch then
		// stores GROUND_ISOLATED.
		if (settings.grounding == TestStep.GROUND_GROUNDED) {
			btnDutGrounded.setSelection(true);
		}

		btnIsCapacitive = new Button(grpOptions, SWT.CHECK);
		btnIsCapacitive.setToolTipText("The sequence continues even if this step fails.");
		btnIsCapacitive.setBounds(10, 25, 142, 16);
		btnIsCapacitive.setText("DUT Is Capacitive");
		if (settings.is_capacitive) {
			btnIsCapacitive.setSelection(true);
		}
		
		return edit_space;
	}
	
	
	
	/**
	 * Double.parseDouble throws NumberFormatException on non-numeric voltage, dwell or delay text,
	 * and any fields assigned before the failing one keep their new values.
	 */
	public static void fetch(V7xIR settings)
	{
		settings.name = txtUserName.getText();
		settings.test_voltage = Double.parseDouble(textLevel.getText());
		settings.dwell_time = Double.parseDouble(textDwellTime.getText());
		settings.user_terminated =btnUser.getSelection();
		settings.pre_check_delay = Double.parseDouble(textTestDelay.getText());
		settings.no_maximum_limit = btnLeakageNoMax.getSelection();
		settings.minimum_leakage_limit = SiTools.toReal(textMinimumLeakage.getText(), lblMinimumLeakagePrefix.getText());
		// The maximum is read even when No maximum is ticked, so the stored value follows the box
		// contents while addStep and the reports leave it out.
		settings.maximum_leakage_limit = SiTools.toReal(textMaximumLeakage.getText(), lblMaximumLeakagePrefix.getText());
		if (btnDutGrounded.getSelection()) {
			settings.grounding = TestStep.GROUND_GROUNDED;
		} else {
			settings.grounding = TestStep.GROUND_ISOLATED;
		}
		settings.is_capacitive = btnIsCapacitive.getSelection();
	}
	
	
	
}
