import java.text.DecimalFormat;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Editor of the 95x ground bond step. The widgets are static, so fetch reads the editor built
 * last and must run before its widgets are disposed. The space, group, field, choice and timing
 * builders serve the other 95x editors as well.
 */
public class Nine5xGB_Edit {

	static Text txtUserName;
	static Button buttonRampTime;
	static Text textRampTime;
	static Text textRampRate;
	static Text textDwellTime;
	static Button btnUser;
	static Combo comboDischarge;
	static Group grpOptions;
	static Button btnContinueOnFailure;
	static Text textLevel;
	static Text textFrequency;
	static Text textMaximumDrive;
	static Combo comboCheck;
	static Text textMinimumLimit;
	static Text textMaximumLimit;
	static Text textFixtureCompensation;

	// The check combo lists these in this order.
	static final TestStep.hipot_check_t[] checks = {TestStep.hipot_check_t.check_RMSO, TestStep.hipot_check_t.check_INPHSO,
			TestStep.hipot_check_t.check_QUADO, TestStep.hipot_check_t.check_RMSV, TestStep.hipot_check_t.check_INPHSV,
			TestStep.hipot_check_t.check_QUADV};

	/**
	 * The editor space with the Name group and the Options group holding Continue On Failure.
	 */
	static Composite space(Composite parent, TestStep settings) {
		Composite edit_space = new Composite(parent, SWT.NONE);
		edit_space.setForeground(SWTResourceManager.getColor(0, 121, 193));
		edit_space.setBackground(SWTResourceManager.getColor(202, 202, 202));
		txtUserName = new Text(group(edit_space, "Name", 346, 0, 200, 60), SWT.BORDER);
		txtUserName.setToolTipText("Sets a friendly name for the test step.");
		// SWT rejects a null string here, so the step name must not be null.
		txtUserName.setText(settings.name);
		txtUserName.setBounds(10, 25, 180, 21);
		grpOptions = group(edit_space, "Options", 10, 222, 536, 90);
		btnContinueOnFailure = new Button(grpOptions, SWT.CHECK);
		btnContinueOnFailure.setToolTipText("The sequence continues even if this step fails.");
		btnContinueOnFailure.setText("Continue On Failure");
		btnContinueOnFailure.setBounds(10, 25, 150, 16);
		btnContinueOnFailure.setSelection(settings.continue_on_failure);
		return edit_space;
	}

	static Group group(Composite parent, String title, int x, int y, int width, int height) {
		Group g = new Group(parent, SWT.NONE);
		g.setForeground(SWTResourceManager.getColor(0, 121, 193));
		g.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		g.setText(title);
		g.setBounds(x, y, width, height);
		return g;
	}

	/**
	 * A row of label, number box and units at (x, y); a null label leaves room for a button. An
	 * Integer shows as a whole number. With si the box shows the value in SI form and the units
	 * label holds the prefix (double click to change it); value() reads the two together.
	 */
	static Text field(Composite parent, String label, Number value, String units, int x, int y, boolean si) {
		if (label != null) {
			Label l = new Label(parent, SWT.NONE);
			l.setText(label);
			l.setBounds(x, y + 3, 62, 15);
		}
		Text t = new Text(parent, SWT.BORDER | SWT.RIGHT);
		t.setBounds(x + 64, y, 65, 21);
		Label u = new Label(parent, si ? SWT.BORDER : SWT.NONE);
		u.setBounds(x + 135, y + 2, si ? 30 : 50, 19);
		t.setData(u);
		if (si) {
			t.setText(SiTools.toString(value.doubleValue()));
			u.setText(SiTools.prefix(value.doubleValue()) + units);
			u.setToolTipText("Double click to change the prefix.");
			u.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDoubleClick(MouseEvent e) {
					// Resistances cycle down to milliohms, the other units up to kilo.
					SiTools.shiftPrefix(u, u.getText().endsWith("\u2126"));
				}
			});
		}
		else {
			t.setText(value.toString());
			u.setText(units);
		}
		return t;
	}

	static double value(Text t) {
		return SiTools.toReal(t.getText(), ((Label)t.getData()).getText());
	}

	/**
	 * The Timing group: ramp as a time or as a rate of the level in the box given, dwell (or user
	 * terminated) and discharge. Choosing the other ramp form converts the ramp with the level
	 * typed: 1000 V over 2 s is 500 V/s.
	 */
	static void timing(Composite parent, Text level, String rate_units, double ramp_setting, int ramp_units, double dwell_time, boolean user_terminated, int discharge_ramp_type) {
		DecimalFormat df3 = new DecimalFormat("0.000");
		Group g = group(parent, "Timing", 10, 66, 262, 150);
		boolean time = (ramp_units == TestStep.RAMP_IS_TIME);
		buttonRampTime = new Button(g, SWT.RADIO);
		buttonRampTime.setText("Ramp");
		buttonRampTime.setToolTipText("Chooses the ramp to be in terms of time.");
		buttonRampTime.setBounds(10, 25, 52, 16);
		buttonRampTime.setSelection(time);
		Button buttonRampRate = new Button(g, SWT.RADIO);
		buttonRampRate.setToolTipText("Chooses the ramp to be in terms of a rate.");
		buttonRampRate.setBounds(10, 50, 52, 16);
		buttonRampRate.setSelection(!time);
		textRampTime = field(g, null, ramp_setting, "seconds", 0, 22, false);
		textRampRate = field(g, null, ramp_setting, rate_units, 0, 47, false);
		// The form not chosen shows the ramp converted with the level.
		(time ? textRampRate : textRampTime).setText(df3.format(Double.parseDouble(level.getText()) / ramp_setting));
		textRampTime.setEnabled(time);
		textRampRate.setEnabled(!time);
		SelectionAdapter ramp = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The radio losing its selection also calls here and is ignored.
				if (!((Button)e.getSource()).getSelection())
					return;
				Text from = buttonRampTime.getSelection() ? textRampRate : textRampTime;
				Text to = buttonRampTime.getSelection() ? textRampTime : textRampRate;
				// Level over rate is the time, level over time the rate; a zero divisor is held
				// at 0.001.
				to.setText(df3.format(SiTools.safeParse(level.getText()) / Math.max(SiTools.safeParse(from.getText()), 0.001)));
				from.setEnabled(false);
				to.setEnabled(true);
			}
		};
		buttonRampTime.addSelectionListener(ramp);
		buttonRampRate.addSelectionListener(ramp);
		textDwellTime = field(g, "Dwell", dwell_time, "seconds", 10, 82, false);
		textDwellTime.setToolTipText("Specifies the dwell time for the test.");
		textDwellTime.setEnabled(!user_terminated);
		btnUser = new Button(g, SWT.CHECK);
		btnUser.setText("User");
		btnUser.setToolTipText("Allows the test to dwell until ended by the user.");
		btnUser.setBounds(200, 85, 55, 16);
		btnUser.setSelection(user_terminated);
		btnUser.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				textDwellTime.setEnabled(!btnUser.getSelection());
			}
		});
		// The items are in the order of DISCHARGE_NONE, DISCHARGE_FAST and DISCHARGE_RAMP.
		comboDischarge = choice(g, "Discharge", new String[] {"None", "Fast", "Ramp"}, discharge_ramp_type, 111);
	}

	/** A labelled read-only choice at (10, y). */
	static Combo choice(Composite parent, String label, String[] items, int selected, int y) {
		Label l = new Label(parent, SWT.NONE);
		l.setText(label);
		l.setBounds(10, y + 4, 62, 15);
		Combo c = new Combo(parent, SWT.READ_ONLY);
		c.setBounds(74, y, 110, 23);
		c.setItems(items);
		c.select(selected);
		return c;
	}

	static int rampUnits() {
		return buttonRampTime.getSelection() ? TestStep.RAMP_IS_TIME : TestStep.RAMP_IS_RATE;
	}

	static double rampSetting() {
		return Double.parseDouble((buttonRampTime.getSelection() ? textRampTime : textRampRate).getText());
	}

	public static Composite editor(Composite parent, TesterSettings tester, Nine5xGB settings) {
		Composite edit_space = space(parent, settings);

		Group grpLevel = group(edit_space, "Level", 10, 0, 330, 60);
		textLevel = field(grpLevel, "Current", settings.test_level, "Amps", 10, 25, false);
		textLevel.setToolTipText("Specifies the current level for the test.");
		textFrequency = field(grpLevel, null, settings.test_frequency, "Hz", 135, 25, false);

		timing(edit_space, textLevel, "A/sec", settings.ramp_setting, settings.ramp_units, settings.dwell_time, settings.user_terminated, settings.discharge_ramp_type);

		Group grpLimits = group(edit_space, "Test Limits", 278, 66, 268, 150);
		comboCheck = choice(grpLimits, "Check", new String[] {"RMS \u2126", "INPHS \u2126", "QUAD \u2126", "RMS V", "INPHS V", "QUAD V"},
				Math.max(0, Arrays.asList(checks).indexOf(settings.test_check)), 24);
		String unit = (comboCheck.getSelectionIndex() < 3) ? "\u2126" : "V";
		textMinimumLimit = field(grpLimits, "Minimum", settings.minimum_limit, unit, 10, 54, true);
		textMaximumLimit = field(grpLimits, "Maximum", settings.maximum_limit, unit, 10, 80, true);
		comboCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A voltage check puts V after the limit prefixes, the others the ohm sign.
				String u = (comboCheck.getSelectionIndex() < 3) ? "\u2126" : "V";
				for (Text t : new Text[] {textMinimumLimit, textMaximumLimit}) {
					Label l = (Label)t.getData();
					l.setText(l.getText().replaceAll("[V\u2126]$", u));
				}
			}
		});
		textMaximumDrive = field(grpLimits, "Max Drive", settings.maximum_drive, "Volts", 10, 110, false);
		textMaximumDrive.setToolTipText("Specifies the highest voltage driven to reach the current.");

		textFixtureCompensation = field(grpOptions, "Fixture", settings.fixture_offset, "\u2126", 280, 22, false);
		textFixtureCompensation.setToolTipText("Allows compensation for the test fixture.");
		return edit_space;
	}

	/**
	 * Each number box must parse, or NumberFormatException is thrown with the fields before it
	 * already written. The dwell is read even while User is ticked.
	 */
	public static void fetch(Nine5xGB settings) {
		settings.name = txtUserName.getText();
		settings.test_level = Double.parseDouble(textLevel.getText());
		settings.test_frequency = Double.parseDouble(textFrequency.getText());
		settings.maximum_drive = Double.parseDouble(textMaximumDrive.getText());
		settings.ramp_units = rampUnits();
		settings.ramp_setting = rampSetting();
		settings.dwell_time = Double.parseDouble(textDwellTime.getText());
		settings.user_terminated = btnUser.getSelection();
		settings.discharge_ramp_type = comboDischarge.getSelectionIndex();
		settings.test_check = checks[comboCheck.getSelectionIndex()];
		settings.minimum_limit = value(textMinimumLimit);
		settings.maximum_limit = value(textMaximumLimit);
		settings.fixture_offset = Double.parseDouble(textFixtureCompensation.getText());
		settings.continue_on_failure = btnContinueOnFailure.getSelection();
	}

}
