import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Editor of the 95x withstand and leakage current steps (ACW, DCW, ACI, DCI), built from the
 * Nine5xGB_Edit pieces. AC steps show the frequency and the check type; withstand steps show the
 * breakdown limit and arc detection. The widgets are static, so fetch reads the editor built last.
 */
public class Nine5xACW_Edit {

	static Text textLevel;
	static Text textFrequency;
	static Combo comboCheck;
	static Text textMinimumLimit;
	static Text textMaximumLimit;
	static Text textBreakdownLimit;
	static Button btnDutGrounded;
	static Button btnArc;
	static Text textArcTime;
	static Text textArcLimit;

	// The AC check combo lists these in this order.
	static final TestStep.hipot_check_t[] checks = {TestStep.hipot_check_t.check_RMSA, TestStep.hipot_check_t.check_INPHSA,
			TestStep.hipot_check_t.check_QUADA};

	public static Composite editor(Composite parent, TesterSettings tester, Nine5xACW settings) {
		Composite edit_space = Nine5xGB_Edit.space(parent, settings);

		Group grpLevel = Nine5xGB_Edit.group(edit_space, settings.getType(), 10, 0, 330, 60);
		textLevel = Nine5xGB_Edit.field(grpLevel, "Voltage", settings.test_voltage, "Volts", 10, 25, false);
		textLevel.setToolTipText("Specifies the voltage level for the test.");
		textFrequency = settings.isAc() ? Nine5xGB_Edit.field(grpLevel, null, settings.test_frequency, "Hz", 135, 25, false) : null;

		Nine5xGB_Edit.timing(edit_space, textLevel, "V/sec", settings.ramp_setting, settings.ramp_units, settings.dwell_time, settings.user_terminated, settings.discharge_ramp_type);

		Group grpLimits = Nine5xGB_Edit.group(edit_space, "Leakage Limits", 278, 66, 268, 150);
		comboCheck = settings.isAc() ? Nine5xGB_Edit.choice(grpLimits, "Check", new String[] {"RMS", "INPHS", "QUAD"},
				Math.max(0, Arrays.asList(checks).indexOf(settings.test_check)), 24) : null;
		textMinimumLimit = Nine5xGB_Edit.field(grpLimits, "Minimum", settings.minimum_limit, "A", 10, 54, true);
		textMaximumLimit = Nine5xGB_Edit.field(grpLimits, "Maximum", settings.maximum_limit, "A", 10, 80, true);
		textBreakdownLimit = settings.isWithstand() ? Nine5xGB_Edit.field(grpLimits, "Breakdown", settings.breakdown_limit, "A", 10, 110, true) : null;

		btnDutGrounded = Nine5xDCIR_Edit.grounded(settings.grounding);
		btnArc = settings.isWithstand() ? arc(settings.arc_settings) : null;
		return edit_space;
	}

	/**
	 * The Arc Detect box with the arc time (us) and limit (mA) in the Options group, for the other
	 * 95x editors with arc detection too; fetchArc reads them back.
	 */
	static Button arc(TestStep.ArcSettings arc_settings) {
		btnArc = new Button(Nine5xGB_Edit.grpOptions, SWT.CHECK);
		btnArc.setText("Arc Detect");
		btnArc.setBounds(180, 25, 90, 16);
		btnArc.setSelection(arc_settings.enabled);
		textArcTime = Nine5xGB_Edit.field(Nine5xGB_Edit.grpOptions, "Arc Time", arc_settings.arc_detection_period, "us", 280, 22, false);
		textArcLimit = Nine5xGB_Edit.field(Nine5xGB_Edit.grpOptions, "Arc Limit", arc_settings.arc_detection_limit, "mA", 280, 50, false);
		textArcTime.setEnabled(arc_settings.enabled);
		textArcLimit.setEnabled(arc_settings.enabled);
		btnArc.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				textArcTime.setEnabled(btnArc.getSelection());
				textArcLimit.setEnabled(btnArc.getSelection());
			}
		});
		return btnArc;
	}

	static void fetchArc(TestStep.ArcSettings arc_settings) {
		arc_settings.enabled = btnArc.getSelection();
		arc_settings.arc_detection_period = Integer.parseInt(textArcTime.getText());
		arc_settings.arc_detection_limit = Integer.parseInt(textArcLimit.getText());
	}

	/**
	 * Each number box must parse, or NumberFormatException is thrown with the fields before it
	 * already written. The dwell and arc boxes are read even while disabled.
	 */
	public static void fetch(Nine5xACW settings) {
		settings.name = Nine5xGB_Edit.txtUserName.getText();
		settings.test_voltage = Double.parseDouble(textLevel.getText());
		if (textFrequency != null)
			settings.test_frequency = Double.parseDouble(textFrequency.getText());
		settings.ramp_units = Nine5xGB_Edit.rampUnits();
		settings.ramp_setting = Nine5xGB_Edit.rampSetting();
		settings.dwell_time = Double.parseDouble(Nine5xGB_Edit.textDwellTime.getText());
		settings.user_terminated = Nine5xGB_Edit.btnUser.getSelection();
		settings.discharge_ramp_type = Nine5xGB_Edit.comboDischarge.getSelectionIndex();
		if (comboCheck != null)
			settings.test_check = checks[comboCheck.getSelectionIndex()];
		settings.minimum_limit = Nine5xGB_Edit.value(textMinimumLimit);
		settings.maximum_limit = Nine5xGB_Edit.value(textMaximumLimit);
		settings.continue_on_failure = Nine5xGB_Edit.btnContinueOnFailure.getSelection();
		settings.grounding = btnDutGrounded.getSelection() ? TestStep.GROUND_GROUNDED : TestStep.GROUND_ISOLATED;
		if (btnArc != null) {
			settings.breakdown_limit = Nine5xGB_Edit.value(textBreakdownLimit);
			fetchArc(settings.arc_settings);
		}
	}

}
