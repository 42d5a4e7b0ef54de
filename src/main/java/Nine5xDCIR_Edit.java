import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Editor of the 95x DCIR step, built from the Nine5xGB_Edit pieces; its ramp is the charge. The
 * widgets are static, so fetch reads the editor built last.
 */
public class Nine5xDCIR_Edit {

	static Text textLevel;
	static Text textMinimumLimit;
	static Text textMaximumLimit;
	static Button btnLeakageInAmps;
	static Button btnLeakageNoMax;
	static Text textZeroOffset;
	static Text textTestDelay;
	static Combo comboEndOn;
	static Button btnDutGrounded;

	/** Puts a value and its prefix in a box made by Nine5xGB_Edit.field with si. */
	static void setValue(Text t, double value, String unit) {
		t.setText(SiTools.toString(value));
		((Label)t.getData()).setText(SiTools.prefix(value) + unit);
	}

	/** The DUT Grounded box in the Options group, for the other 95x editors too. */
	static Button grounded(int grounding) {
		Button b = new Button(Nine5xGB_Edit.grpOptions, SWT.CHECK);
		b.setToolTipText("Set when the DUT is grounded.");
		b.setText("DUT Grounded");
		b.setBounds(10, 55, 150, 16);
		b.setSelection(grounding == TestStep.GROUND_GROUNDED);
		return b;
	}

	public static Composite editor(Composite parent, TesterSettings tester, Nine5xDCIR settings) {
		Composite edit_space = Nine5xGB_Edit.space(parent, settings);

		Group grpLevel = Nine5xGB_Edit.group(edit_space, "Level", 10, 0, 330, 60);
		textLevel = Nine5xGB_Edit.field(grpLevel, "Voltage", settings.test_voltage, "Volts", 10, 25, false);
		textLevel.setToolTipText("Specifies the voltage level for the test.");

		Nine5xGB_Edit.timing(edit_space, textLevel, "V/sec", settings.charge_setting, settings.charge_units, settings.dwell_time, settings.user_terminated, settings.discharge_ramp_type);

		Group grpLimits = Nine5xGB_Edit.group(edit_space, "Leakage Limits", 278, 66, 268, 150);
		boolean amps = settings.leakage_check == TestStep.hipot_check_t.check_DC_A;
		textMinimumLimit = Nine5xGB_Edit.field(grpLimits, "Minimum", settings.minimum_leakage_limit, settings.unit(), 10, 24, true);
		textMaximumLimit = Nine5xGB_Edit.field(grpLimits, "Maximum", settings.maximum_leakage_limit, settings.unit(), 10, 50, true);
		btnLeakageInAmps = new Button(grpLimits, SWT.RADIO);
		btnLeakageInAmps.setText("Amps");
		btnLeakageInAmps.setBounds(208, 26, 55, 16);
		btnLeakageInAmps.setSelection(amps);
		Button btnLeakageInOhms = new Button(grpLimits, SWT.RADIO);
		btnLeakageInOhms.setText("\u2126");
		btnLeakageInOhms.setBounds(208, 52, 55, 16);
		btnLeakageInOhms.setSelection(!amps);
		// "No max" is for ohms only: no highest resistance is no lowest current.
		btnLeakageNoMax = new Button(grpLimits, SWT.CHECK);
		btnLeakageNoMax.setToolTipText("Check to disable the maximum leakage limit.");
		btnLeakageNoMax.setText("No max");
		btnLeakageNoMax.setBounds(74, 78, 80, 16);
		btnLeakageNoMax.setSelection(settings.no_maximum_limit && !amps);
		btnLeakageNoMax.setVisible(!amps);
		textMaximumLimit.setEnabled(!btnLeakageNoMax.getSelection());
		btnLeakageNoMax.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				textMaximumLimit.setEnabled(!btnLeakageNoMax.getSelection());
			}
		});
		// A change of unit turns the limits over, as I = V / R swaps their ends: at 500 V a 10 MΩ
		// minimum becomes a 50 µA maximum. Currents under 1 nA count as 1 nA, and a lowest current
		// under 1 pA gives no maximum resistance.
		SelectionAdapter unit = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!((Button)e.getSource()).getSelection())
					return;
				boolean to_amps = btnLeakageInAmps.getSelection();
				double volts = SiTools.safeParse(textLevel.getText());
				double low = Nine5xGB_Edit.value(textMinimumLimit);
				double high = Nine5xGB_Edit.value(textMaximumLimit);
				if (to_amps) {
					setValue(textMinimumLimit, btnLeakageNoMax.getSelection() ? 0.0 : volts / high, "A");
					setValue(textMaximumLimit, volts / low, "A");
				}
				else {
					btnLeakageNoMax.setSelection(low < 1.0e-12);
					setValue(textMinimumLimit, volts / Math.max(high, 1.0e-9), "\u2126");
					setValue(textMaximumLimit, (low < 1.0e-12) ? 1.0e9 : volts / low, "\u2126");
				}
				btnLeakageNoMax.setVisible(!to_amps);
				textMaximumLimit.setEnabled(to_amps || !btnLeakageNoMax.getSelection());
			}
		};
		btnLeakageInAmps.addSelectionListener(unit);
		btnLeakageInOhms.addSelectionListener(unit);
		textZeroOffset = Nine5xGB_Edit.field(grpLimits, "Offset", settings.zero_offset, "A", 10, 110, true);
		textZeroOffset.setToolTipText("Specifies a current offset subtracted from all current measurements.");

		btnDutGrounded = grounded(settings.grounding);
		textTestDelay = Nine5xGB_Edit.field(Nine5xGB_Edit.grpOptions, "Delay", settings.pre_check_delay, "seconds", 180, 22, false);
		Label lblEndOn = new Label(Nine5xGB_Edit.grpOptions, SWT.NONE);
		lblEndOn.setText("End On");
		lblEndOn.setBounds(180, 55, 62, 15);
		comboEndOn = new Combo(Nine5xGB_Edit.grpOptions, SWT.READ_ONLY);
		comboEndOn.setToolTipText("Select when to terminate the dwell period.");
		comboEndOn.setBounds(244, 51, 100, 23);
		comboEndOn.setItems(Nine5xDCIR.END_ON);
		comboEndOn.select(settings.end_on);
		return edit_space;
	}

	/**
	 * Each number box must parse, or NumberFormatException is thrown with the fields before it
	 * already written. The dwell is read even while User is ticked.
	 */
	public static void fetch(Nine5xDCIR settings) {
		settings.name = Nine5xGB_Edit.txtUserName.getText();
		settings.test_voltage = Double.parseDouble(textLevel.getText());
		settings.charge_units = Nine5xGB_Edit.rampUnits();
		settings.charge_setting = Nine5xGB_Edit.rampSetting();
		settings.dwell_time = Double.parseDouble(Nine5xGB_Edit.textDwellTime.getText());
		settings.user_terminated = Nine5xGB_Edit.btnUser.getSelection();
		settings.discharge_ramp_type = Nine5xGB_Edit.comboDischarge.getSelectionIndex();
		boolean amps = btnLeakageInAmps.getSelection();
		settings.leakage_check = amps ? TestStep.hipot_check_t.check_DC_A : TestStep.hipot_check_t.check_DC_Z;
		settings.minimum_leakage_limit = Nine5xGB_Edit.value(textMinimumLimit);
		settings.maximum_leakage_limit = Nine5xGB_Edit.value(textMaximumLimit);
		settings.no_maximum_limit = btnLeakageNoMax.getSelection() && !amps;
		settings.zero_offset = Nine5xGB_Edit.value(textZeroOffset);
		settings.pre_check_delay = Double.parseDouble(textTestDelay.getText());
		settings.end_on = comboEndOn.getSelectionIndex();
		settings.grounding = btnDutGrounded.getSelection() ? TestStep.GROUND_GROUNDED : TestStep.GROUND_ISOLATED;
		settings.continue_on_failure = Nine5xGB_Edit.btnContinueOnFailure.getSelection();
	}

}
