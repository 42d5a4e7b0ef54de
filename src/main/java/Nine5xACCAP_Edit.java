/*
 * Builds and reads the SWT editor for the 95x ACCAP step. editor lays out the level, timing, limit
 * and option widgets on the space from Nine5xGB_Edit.space and keeps the inputs in static fields.
 * fetch later copies those widgets back into a settings object. The name, dwell, user, discharge,
 * options group and continue-on-failure widgets live in Nine5xGB_Edit, and the arc widgets are
 * read through Nine5xACW_Edit, so editor must run before fetch.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Editor of the 95x ACCAP step, built from the Nine5xGB_Edit pieces. The widgets are static, so
 * fetch reads the editor built last.
 */
public class Nine5xACCAP_Edit {

	static Text textLevel;
	static Text textFrequency;
	static Text textBreakdownLimit;
	static Text textMinimumCapacitance;
	static Text textMaximumCapacitance;
	static Text textMinimumDf;
	static Text textMaximumDf;
	static Button btnDutGrounded;
	static Button btnAc30;

	public static Composite editor(Composite parent, TesterSettings tester, Nine5xACCAP settings) {
		Composite edit_space = Nine5xGB_Edit.space(parent, settings);

		Group grpLevel = Nine5xGB_Edit.group(edit_space, "Level", 10, 0, 330, 60);
		textLevel = Nine5xGB_Edit.field(grpLevel, "Voltage", settings.test_voltage, "Volts", 10, 25, false);
		textLevel.setToolTipText("Specifies the voltage level for the test.");
		// With no label, the frequency box sits beside the voltage box in the same Level group.
		textFrequency = Nine5xGB_Edit.field(grpLevel, null, settings.test_frequency, "Hz", 135, 25, false);

		Nine5xGB_Edit.timing(edit_space, textLevel, "V/sec", settings.ramp_setting, settings.ramp_units, settings.dwell_time, settings.user_terminated, settings.discharge_ramp_type);

		// The limit fields are built with true and read back through Nine5xGB_Edit.value rather
		// than Double.parseDouble.
		Group grpLimits = Nine5xGB_Edit.group(edit_space, "Test Limits", 278, 66, 268, 150);
		textBreakdownLimit = Nine5xGB_Edit.field(grpLimits, "Breakdown", settings.breakdown_limit, "A", 10, 18, true);
		textMinimumCapacitance = Nine5xGB_Edit.field(grpLimits, "Min Cap", settings.minimum_capacitance_limit, "F", 10, 41, true);
		textMaximumCapacitance = Nine5xGB_Edit.field(grpLimits, "Max Cap", settings.maximum_capacitance_limit, "F", 10, 64, true);
		textMinimumDf = Nine5xGB_Edit.field(grpLimits, "Min DF", settings.minimum_df_limit, "Df", 10, 87, true);
		textMaximumDf = Nine5xGB_Edit.field(grpLimits, "Max DF", settings.maximum_df_limit, "Df", 10, 110, true);

		btnDutGrounded = Nine5xDCIR_Edit.grounded(settings.grounding);
		// The AC30 box joins the shared options group, so it belongs to whichever editor was built
		// last.
		btnAc30 = new Button(Nine5xGB_Edit.grpOptions, SWT.CHECK);
		btnAc30.setToolTipText("Takes the output from an external AC30 instead of the tester.");
		btnAc30.setText("AC30");
		btnAc30.setBounds(180, 55, 95, 16);
		btnAc30.setSelection(settings.use_ac30);
		// The arc time is in us and the arc limit in mA.
		Nine5xACW_Edit.arc(settings.arc_settings);
		return edit_space;
	}

	/**
	 * Each number box must parse, or NumberFormatException is thrown with the fields before it
	 * already written. The dwell is read even while User is ticked.
	 */
	public static void fetch(Nine5xACCAP settings) {
		settings.name = Nine5xGB_Edit.txtUserName.getText();
		settings.test_voltage = Double.parseDouble(textLevel.getText());
		settings.test_frequency = Double.parseDouble(textFrequency.getText());
		// Ramp units and setting come from the Nine5xGB_Edit helpers, matching how timing built
		// them.
		settings.ramp_units = Nine5xGB_Edit.rampUnits();
		settings.ramp_setting = Nine5xGB_Edit.rampSetting();
		settings.dwell_time = Double.parseDouble(Nine5xGB_Edit.textDwellTime.getText());
		settings.user_terminated = Nine5xGB_Edit.btnUser.getSelection();
		// The discharge type is stored as the combo index, so the combo's order must match the
		// discharge constants. The index is -1 when nothing is selected.
		settings.discharge_ramp_type = Nine5xGB_Edit.comboDischarge.getSelectionIndex();
		settings.breakdown_limit = Nine5xGB_Edit.value(textBreakdownLimit);
		settings.minimum_capacitance_limit = Nine5xGB_Edit.value(textMinimumCapacitance);
		settings.maximum_capacitance_limit = Nine5xGB_Edit.value(textMaximumCapacitance);
		settings.minimum_df_limit = Nine5xGB_Edit.value(textMinimumDf);
		settings.maximum_df_limit = Nine5xGB_Edit.value(textMaximumDf);
		// Only a ticked box gives GROUND_GROUNDED; an unticked box gives GROUND_ISOLATED.
		settings.grounding = btnDutGrounded.getSelection() ? TestStep.GROUND_GROUNDED : TestStep.GROUND_ISOLATED;
		settings.use_ac30 = btnAc30.getSelection();
		Nine5xACW_Edit.fetchArc(settings.arc_settings);
		settings.continue_on_failure = Nine5xGB_Edit.btnContinueOnFailure.getSelection();
	}

}
