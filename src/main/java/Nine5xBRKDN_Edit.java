/*
 * Builds the BRKDN step's widgets into static fields and reads them back into a Nine5xBRKDN.
 * editor must run before fetch, since fetch reads these fields and the shared Nine5xGB_Edit
 * widgets (name, ramp, dwell, User, discharge, continue on failure) that space and timing set up.
 * Boxes made with the last field argument true are read back with Nine5xGB_Edit.value, the others
 * with Double.parseDouble.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Editor of the 95x BRKDN step, built from the Nine5xGB_Edit pieces. The widgets are static, so
 * fetch reads the editor built last.
 */
public class Nine5xBRKDN_Edit {

	static Text textLevel;
	static Text textFrequency;
	static Text textMinimumLimit;
	static Text textMaximumLimit;
	static Text textBreakdownLimit;
	static Button btnDc;
	static Button btnDutGrounded;

	public static Composite editor(Composite parent, TesterSettings tester, Nine5xBRKDN settings) {
		Composite edit_space = Nine5xGB_Edit.space(parent, settings);

		Group grpLevel = Nine5xGB_Edit.group(edit_space, "Level", 10, 0, 330, 60);
		textLevel = Nine5xGB_Edit.field(grpLevel, "Voltage", settings.test_voltage, "Volts", 10, 25, false);
		textLevel.setToolTipText("Specifies the highest voltage the ramp reaches.");
		// The frequency box is built even for a DC step, and fetch always parses it, so it must
		// hold a number; addStep leaves the frequency out for DC.
		textFrequency = Nine5xGB_Edit.field(grpLevel, null, settings.test_frequency, "Hz", 135, 25, false);

		Nine5xGB_Edit.timing(edit_space, textLevel, "V/sec", settings.ramp_setting, settings.ramp_units, settings.dwell_time, settings.user_terminated, settings.discharge_ramp_type);

		Group grpLimits = Nine5xGB_Edit.group(edit_space, "Breakdown Limits", 278, 66, 268, 150);
		// The current is the breakdown threshold, while the minimum and maximum below are in volts
		// and check the voltage the breakdown happened at.
		textBreakdownLimit = Nine5xGB_Edit.field(grpLimits, "Current", settings.breakdown_limit, "A", 10, 24, true);
		textBreakdownLimit.setToolTipText("Specifies the current taken as a breakdown.");
		textMinimumLimit = Nine5xGB_Edit.field(grpLimits, "Minimum", settings.minimum_voltage_limit, "V", 10, 54, true);
		textMaximumLimit = Nine5xGB_Edit.field(grpLimits, "Maximum", settings.maximum_voltage_limit, "V", 10, 80, true);

		btnDutGrounded = Nine5xDCIR_Edit.grounded(settings.grounding);
		// DC output sits where the ACW editor puts Arc Detect, at 180, 25 in the shared Options
		// group.
		btnDc = new Button(Nine5xGB_Edit.grpOptions, SWT.CHECK);
		btnDc.setToolTipText("Tests with a DC output instead of AC.");
		btnDc.setText("DC output");
		btnDc.setBounds(180, 25, 150, 16);
		btnDc.setSelection(settings.use_dc);
		return edit_space;
	}

	/**
	 * Each number box must parse, or NumberFormatException is thrown with the fields before it
	 * already written. The dwell is read even while User is ticked.
	 */
	public static void fetch(Nine5xBRKDN settings) {
		settings.name = Nine5xGB_Edit.txtUserName.getText();
		settings.test_voltage = Double.parseDouble(textLevel.getText());
		settings.test_frequency = Double.parseDouble(textFrequency.getText());
		// With DC ticked, addStep sends "dc" and an empty frequency, but the frequency typed is
		// still kept.
		settings.use_dc = btnDc.getSelection();
		settings.ramp_units = Nine5xGB_Edit.rampUnits();
		settings.ramp_setting = Nine5xGB_Edit.rampSetting();
		settings.dwell_time = Double.parseDouble(Nine5xGB_Edit.textDwellTime.getText());
		settings.user_terminated = Nine5xGB_Edit.btnUser.getSelection();
		settings.discharge_ramp_type = Nine5xGB_Edit.comboDischarge.getSelectionIndex();
		settings.breakdown_limit = Nine5xGB_Edit.value(textBreakdownLimit);
		settings.minimum_voltage_limit = Nine5xGB_Edit.value(textMinimumLimit);
		settings.maximum_voltage_limit = Nine5xGB_Edit.value(textMaximumLimit);
		settings.grounding = btnDutGrounded.getSelection() ? TestStep.GROUND_GROUNDED : TestStep.GROUND_ISOLATED;
		settings.continue_on_failure = Nine5xGB_Edit.btnContinueOnFailure.getSelection();
	}

}
