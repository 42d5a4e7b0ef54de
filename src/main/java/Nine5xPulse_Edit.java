/*
 * Builds the Pulse step's editor in the shared 95x editor space and later copies the typed values
 * back into the step. editor must run first, because it fills the static widgets that fetch reads.
 * fetch also reads the name box and the Continue On Failure box that Nine5xGB_Edit.space created.
 * The three leakage limits are SI boxes, so their values come back through Nine5xGB_Edit.value,
 * which joins the number with the prefix in its units label; the other boxes parse as plain
 * numbers.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Editor of the 95x Pulse step, built from the Nine5xGB_Edit pieces. The widgets are static, so
 * fetch reads the editor built last.
 */
public class Nine5xPulse_Edit {

	static Text textLevel;
	static Text textPulseCount;
	static Text textOnTime;
	static Text textOffTime;
	static Combo comboDischarge;
	static Text textMinimumLimit;
	static Text textMaximumLimit;
	static Text textBreakdownLimit;
	static Button btnDutGrounded;

	/**
	 * Each call replaces the static widgets, so only the editor built last is read by fetch.
	 */
	public static Composite editor(Composite parent, TesterSettings tester, Nine5xPulse settings) {
		Composite edit_space = Nine5xGB_Edit.space(parent, settings);

		Group grpLevel = Nine5xGB_Edit.group(edit_space, "Level", 10, 0, 330, 60);
		textLevel = Nine5xGB_Edit.field(grpLevel, "Voltage", settings.test_voltage, "Volts", 10, 25, false);
		textLevel.setToolTipText("Specifies the voltage of each pulse.");

		Group grpPulses = Nine5xGB_Edit.group(edit_space, "Pulses", 10, 66, 262, 150);
		// pulse_count is an int, so field shows it as a whole number and fetch reads it back with
		// Integer.parseInt; a typed 2.5 throws NumberFormatException.
		textPulseCount = Nine5xGB_Edit.field(grpPulses, "Count", settings.pulse_count, "", 10, 22, false);
		textOnTime = Nine5xGB_Edit.field(grpPulses, "On", settings.pulse_on_time, "seconds", 10, 50, false);
		textOffTime = Nine5xGB_Edit.field(grpPulses, "Off", settings.pulse_off_time, "seconds", 10, 78, false);
		Label lblDischarge = new Label(grpPulses, SWT.NONE);
		lblDischarge.setText("Discharge");
		lblDischarge.setBounds(10, 115, 62, 15);
		comboDischarge = new Combo(grpPulses, SWT.READ_ONLY);
		comboDischarge.setBounds(74, 111, 100, 23);
		// The items follow the discharge_ramp_type indices (none, fast, ramp), the same order as
		// QT_DISCHARGE in the step, so the selected index can be stored as is.
		comboDischarge.setItems(new String[] {"None", "Fast", "Ramp"});
		comboDischarge.select(settings.discharge_ramp_type);

		Group grpLimits = Nine5xGB_Edit.group(edit_space, "Leakage Limits", 278, 66, 268, 150);
		// All three limits are in amps with an SI prefix in the units label; a double click on the
		// label changes the prefix, and value() scales the number by it when fetched.
		textMinimumLimit = Nine5xGB_Edit.field(grpLimits, "Minimum", settings.minimum_leakage_limit, "A", 10, 24, true);
		textMaximumLimit = Nine5xGB_Edit.field(grpLimits, "Maximum", settings.maximum_leakage_limit, "A", 10, 50, true);
		textBreakdownLimit = Nine5xGB_Edit.field(grpLimits, "Breakdown", settings.breakdown_limit, "A", 10, 80, true);

		btnDutGrounded = Nine5xDCIR_Edit.grounded(settings.grounding);
		return edit_space;
	}

	/**
	 * Each number box must parse, or NumberFormatException is thrown with the fields before it
	 * already written.
	 */
	public static void fetch(Nine5xPulse settings) {
		// The name box belongs to the shared space built in editor, so it is read through
		// Nine5xGB_Edit.
		settings.name = Nine5xGB_Edit.txtUserName.getText();
		settings.test_voltage = Double.parseDouble(textLevel.getText());
		settings.pulse_count = Integer.parseInt(textPulseCount.getText());
		settings.pulse_on_time = Double.parseDouble(textOnTime.getText());
		settings.pulse_off_time = Double.parseDouble(textOffTime.getText());
		settings.discharge_ramp_type = comboDischarge.getSelectionIndex();
		settings.minimum_leakage_limit = Nine5xGB_Edit.value(textMinimumLimit);
		settings.maximum_leakage_limit = Nine5xGB_Edit.value(textMaximumLimit);
		settings.breakdown_limit = Nine5xGB_Edit.value(textBreakdownLimit);
		// Only the two grounding constants are written, chosen by the check box.
		settings.grounding = btnDutGrounded.getSelection() ? TestStep.GROUND_GROUNDED : TestStep.GROUND_ISOLATED;
		settings.continue_on_failure = Nine5xGB_Edit.btnContinueOnFailure.getSelection();
	}

}
