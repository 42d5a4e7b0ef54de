/*
 * Builds an SWT editing panel for one V7x DCW test step from a settings object, and later copies
 * the edited values back into it. editor() creates the widgets, fills them from the settings and
 * stores them in static fields. fetch() reads those same static fields, so it must run after
 * editor() and reads whichever panel was built most recently. The ramp radio buttons convert
 * between a ramp time and a ramp rate using the level text. Checkboxes enable or disable their
 * related fields, and leakage limits are kept as a number plus a prefix label handled by SiTools.
 */
import java.text.DecimalFormat;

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

/*	class V7xDCW_Edit

	The editor composite for the V7x DCW test type.

 */

public class V7xDCW_Edit {
	
	/**
	 * The widgets are static so fetch() can reach them without a reference to the panel. Each call
	 * to editor() overwrites them, so only the latest editor can be read back.
	 */
	static Text txtUserName;
	static Text textLevel;
	static Text textRampTime;
	static Text textRampVoltsSec;
	static Text textDwellTime;
	static Button btnUser;
	static Label lblS_1;
	static Button buttonRampTime;
	static Button buttonRampVoltsSec;
	static Label lblRampSeconds;
	static Label lblRampVsec;
	private static Label lblMinimum;
	private static Label lblMaximum;
	static Text textMinimumLeakage;
	static Text textMaximumLeakage;
	static Label lblMinimumLeakagePrefix;
	static Label lblMaximumLeakagePrefix;
	private static Button btnLeakageNoMin;
	static Button btnLeakageNoMax;
	static Button btnDutGrounded;
	static Button btnIsCapacitive;

	/**
	 * Lays out four groups at fixed pixel bounds inside a new child of parent, fills them from
	 * settings and returns the child. The settings object is also captured by the ramp listeners,
	 * which write ramp_units into it as soon as the user changes the radio selection.
	 */
	public static Composite editor(Composite parent, TesterSettings tester, V7xDCW settings) {

		// Three-decimal format used for ramp values derived by division. The ramp listeners
		// capture it, so it stays in use after editor() returns.
		DecimalFormat df3 = new DecimalFormat("0.000");

		Composite edit_space = new Composite(parent, SWT.NONE);
		edit_space.setForeground(SWTResourceManager.getColor(0, 121, 193));
		edit_space.setBackground(SWTResourceManager.getColor(202, 202, 202));

		// LEVEL
		
		Group grpLevel = new Group(edit_space, SWT.NONE);
		grpLevel.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpLevel.setText("Level");
		grpLevel.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpLevel.setBounds(10, 0, 253, 60);
		
		textLevel = new Text(grpLevel, SWT.BORDER | SWT.RIGHT);
		textLevel.setToolTipText("Specifies the voltage level for the test.");
		textLevel.setFont(SWTResourceManager.getFont("Segoe UI", 16, SWT.NORMAL));
		textLevel.setBounds(60, 15, 105, 35);
		textLevel.setText( Double.toString(settings.test_voltage) );
		
		Label lblVolts = new Label(grpLevel, SWT.NONE);
		lblVolts.setFont(SWTResourceManager.getFont("Segoe UI", 16, SWT.NORMAL));
		lblVolts.setBounds(166, 15, 52, 35);
		lblVolts.setText("Volts");

		// NAME
		
		Group grpName = new Group(edit_space, SWT.NONE);
		grpName.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpName.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpName.setText("Name");
		grpName.setBounds(270, 0, 270, 60);

		txtUserName = new Text(grpName, SWT.BORDER);
		txtUserName.setToolTipText("Sets a friendly name for the test step.");
		txtUserName.setText( settings.name );
		txtUserName.setBounds(32, 25, 208, 21);

		// TIMING
		
		Group groupTiming = new Group(edit_space, SWT.NONE);
		groupTiming.setToolTipText("");
		groupTiming.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		groupTiming.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupTiming.setText("Timing");
		groupTiming.setBounds(10, 66, 253, 197);

		Label lblRamp = new Label(groupTiming, SWT.NONE);
		lblRamp.setBounds(10, 33, 38, 15);
		lblRamp.setText("Ramp");

		buttonRampTime = new Button(groupTiming, SWT.RADIO);
		buttonRampTime.setToolTipText("Chooses the ramp to be in terms of time.");
		buttonRampTime.setBounds(46, 22, 21, 16);
		// Switching to time derives seconds as volts / rate from the current texts, so the two
		// ramp fields stay consistent. For example, 1500 V at 500 V/sec gives "3.000". Non-numeric
		// text in either field makes parseDouble throw.
		buttonRampTime.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button source = (Button) e.getSource();
				// SWT fires radio selection events on the button losing selection as well as the
				// one gaining it. The check makes only the newly selected button act.
				if (source.getSelection()) {
					settings.ramp_units = TestStep.RAMP_IS_TIME;
					double volts = Double.parseDouble( textLevel.getText() );
					double rate = Double.parseDouble( textRampVoltsSec.getText() );
					// The rate is floored at 0.1 V/sec so a zero or negative entry cannot divide
					// by zero. For example, 1000 V with a rate of 0 becomes 1000 / 0.1 =
					// "10000.000" seconds.
					if (rate < 0.1) {rate = 0.1;}
					textRampTime.setText( df3.format(volts/rate) );
					textRampVoltsSec.setEnabled(false);
					textRampTime.setEnabled(true);
					lblRampVsec.setEnabled(false);
					lblRampSeconds.setEnabled(true);
					textRampTime.setFocus();
				}
			}
		});

		buttonRampVoltsSec = new Button(groupTiming, SWT.RADIO);
		buttonRampVoltsSec.setToolTipText("Chooses the ramp to be in terms of volts/second.");
		buttonRampVoltsSec.setBounds(46, 51, 21, 16);
		buttonRampVoltsSec.setText("");
		// This mirrors the time listener: rate = volts / seconds. For example, 1500 V over 3 s
		// gives "500.000".
		buttonRampVoltsSec.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button source = (Button) e.getSource();
				if (source.getSelection()) {
					settings.ramp_units = TestStep.RAMP_IS_RATE;
					double volts = Double.parseDouble( textLevel.getText() );
					double seconds = Double.parseDouble( textRampTime.getText() );
					// The time is floored at 0.001 s so a zero entry still yields a finite rate.
					// For example, 1000 V becomes 1000000.000 V/sec.
					if (seconds < 0.001) {seconds = 0.001;}
					textRampVoltsSec.setText( df3.format(volts/seconds) );
					textRampTime.setEnabled(false);
					textRampVoltsSec.setEnabled(true);
					lblRampSeconds.setEnabled(false);
					lblRampVsec.setEnabled(true);
					textRampVoltsSec.setFocus();
				}
			}
		});

		// These ramp fields are created after the listeners that use them. That works because the
		// listeners read the static fields only when an event fires.
		textRampTime = new Text(groupTiming, SWT.BORDER | SWT.RIGHT);
		textRampTime.setToolTipText("Specifies the voltage ramp in terms of time.");
		textRampTime.setBounds(72, 22, 65, 21);

		textRampVoltsSec = new Text(groupTiming, SWT.BORDER | SWT.RIGHT);
		textRampVoltsSec.setToolTipText("Specifies the voltage ramp in terms of volts/second.");
		textRampVoltsSec.setBounds(72, 49, 65, 21);
				
		lblRampSeconds = new Label(groupTiming, SWT.NONE);
		lblRampSeconds.setBounds(143, 22, 55, 15);
		lblRampSeconds.setText("seconds");

		lblRampVsec = new Label(groupTiming, SWT.NONE);
		lblRampVsec.setEnabled(false);
		lblRampVsec.setText("V/sec");
		lblRampVsec.setBounds(143, 51, 55, 15);

		// ramp_setting holds seconds when ramp_units is RAMP_IS_TIME and V/sec otherwise. The
		// other field is derived from the test voltage. For example, 1000 V with 2 s shows
		// "500.000" V/sec.
		if (settings.ramp_units == TestStep.RAMP_IS_TIME) {
			textRampTime.setText(Double.toString(settings.ramp_setting));
			textRampVoltsSec.setText(df3.format(settings.test_voltage/settings.ramp_setting));
			textRampVoltsSec.setEnabled(false);
			textRampTime.setEnabled(true);
			lblRampVsec.setEnabled(false);
			lblRampSeconds.setEnabled(true);
			buttonRampTime.setSelection(true);
		} else {
			// In rate mode the seconds field is derived as volts / rate. For example, 1000 V at
			// 250 V/sec shows "4.0".
			textRampTime.setText(Double.toString(settings.test_voltage/settings.ramp_setting));
			textRampVoltsSec.setText(df3.format(settings.ramp_setting));
			textRampTime.setEnabled(false);
			textRampVoltsSec.setEnabled(true);
			lblRampSeconds.setEnabled(false);
			lblRampVsec.setEnabled(true);
			buttonRampVoltsSec.setSelection(true);
		}

		Label lblDwell = new Label(groupTiming, SWT.NONE);
		lblDwell.setBounds(10, 91, 55, 15);
		lblDwell.setText("Dwell");

		textDwellTime = new Text(groupTiming, SWT.BORDER | SWT.RIGHT);
		textDwellTime.setToolTipText("Specifies the dwell time for the test.");
		textDwellTime.setBounds(72, 88, 65, 21);
		textDwellTime.setText( Double.toString(settings.dwell_time) );

		btnUser = new Button(groupTiming, SWT.CHECK);
		btnUser.setBounds(204, 92, 39, 16);
		btnUser.setToolTipText("Allows the test to dwell until ended by the user.");
		btnUser.setText("User");
		// While "User" is checked, the dwell time and its unit label are greyed out. fetch() still
		// parses the dwell text, so it must remain a valid number.
		btnUser.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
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
		lblS_1.setBounds(143, 90, 55, 15);
		
		// A programmatic setSelection does not fire the selection listener, so the disabled state
		// matching a user-terminated step is applied here by hand.
		if (settings.user_terminated) {
			btnUser.setSelection(true);
			textDwellTime.setEnabled(false);
			lblS_1.setEnabled(false);
		}

		// LEAKAGE

		Group grpLimits = new Group(edit_space, SWT.NONE);
		grpLimits.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpLimits.setText("Leakage Limits");
		grpLimits.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpLimits.setBounds(269, 66, 270, 197);

		// The unit is appended after the SI prefix, so the prefix labels hold text such as the
		// prefix plus "A". That label text is what fetch() hands to SiTools.toReal together with
		// the number field.
		final String leakage_units = "A";
		lblMinimum = new Label(grpLimits, SWT.NONE);
		lblMinimum.setText("Minimum");
		lblMinimum.setBounds(10, 58, 55, 15);

		textMinimumLeakage = new Text(grpLimits, SWT.BORDER | SWT.RIGHT);
		textMinimumLeakage.setToolTipText("Specifies the lower leakage limit.");
		textMinimumLeakage.setBounds(71, 58, 55, 21);
		// The limit is split for display: SiTools.toString supplies the number text and
		// SiTools.prefix the prefix shown in the label beside it.
		textMinimumLeakage.setText( SiTools.toString( settings.minimum_leakage_limit ) );
		
		lblMinimumLeakagePrefix = new Label(grpLimits, SWT.BORDER);
		lblMinimumLeakagePrefix.setToolTipText("Double click to change the prefix.");
		lblMinimumLeakagePrefix.setText( SiTools.prefix( settings.minimum_leakage_limit ) + leakage_units);
		lblMinimumLeakagePrefix.setBounds(132, 58, 28, 19);
		// Double-clicking hands the label to SiTools.shiftPrefix. Whatever prefix text the label
		// then carries scales the minimum limit when fetch() reads it.
		lblMinimumLeakagePrefix.addMouseListener( new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				SiTools.shiftPrefix( lblMinimumLeakagePrefix );
			}
		});

		btnLeakageNoMin = new Button(grpLimits, SWT.CHECK);
		btnLeakageNoMin.setToolTipText("Check to disable the minimum leakage limit.");
		btnLeakageNoMin.setText("No minimum");
		// This default is replaced by the stored flag after the listener is attached.
		btnLeakageNoMin.setSelection(true);
		btnLeakageNoMin.setBounds(166, 58, 94, 16);
		btnLeakageNoMin.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (btnLeakageNoMin.getSelection()) {
					textMinimumLeakage.setEnabled(false);
					lblMinimumLeakagePrefix.setEnabled(false);
				} else {
					textMinimumLeakage.setEnabled(true);
					lblMinimumLeakagePrefix.setEnabled(true);
				}
			}
		});
		// Setting the selection here does not fire the listener, so the matching enabled state is
		// applied separately further down.
		btnLeakageNoMin.setSelection(settings.no_minimum_limit);

		lblMaximum = new Label(grpLimits, SWT.NONE);
		lblMaximum.setText("Maximum");
		lblMaximum.setBounds(10, 96, 55, 15);

		textMaximumLeakage = new Text(grpLimits, SWT.BORDER | SWT.RIGHT);
		textMaximumLeakage.setToolTipText("Specifies the upper leakage limit.");
		textMaximumLeakage.setBounds(71, 93, 57, 21);
		textMaximumLeakage.setText( SiTools.toString( settings.maximum_leakage_limit ) );

		lblMaximumLeakagePrefix = new Label(grpLimits, SWT.BORDER);
		lblMaximumLeakagePrefix.setToolTipText("Double click to change the prefix.");
		lblMaximumLeakagePrefix.setBounds(132, 95, 28, 19);
		lblMaximumLeakagePrefix.setText( SiTools.prefix( settings.maximum_leakage_limit ) + leakage_units );
		// This works the same way as the minimum prefix label, for the upper limit.
		lblMaximumLeakagePrefix.addMouseListener( new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				SiTools.shiftPrefix( lblMaximumLeakagePrefix );
			}
		});

		btnLeakageNoMax = new Button(grpLimits, SWT.CHECK);
		btnLeakageNoMax.setToolTipText("Check to disable the maximum leakage limit.");
		btnLeakageNoMax.setText("No maximum");
		btnLeakageNoMax.setSelection(true);
		btnLeakageNoMax.setBounds(166, 95, 94, 16);
		btnLeakageNoMax.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (btnLeakageNoMax.getSelection()) {
					textMaximumLeakage.setEnabled(false);
					lblMaximumLeakagePrefix.setEnabled(false);
				} else {
					textMaximumLeakage.setEnabled(true);
					lblMaximumLeakagePrefix.setEnabled(true);
				}
			}
		});
		btnLeakageNoMax.setSelection(settings.no_maximum_limit);

		// Greys out a disabled limit's number and prefix on first display, since the setSelection
		// calls above did not run the checkbox listeners.
		if (settings.no_minimum_limit) {
			textMinimumLeakage.setEnabled(false);
			lblMinimumLeakagePrefix.setEnabled(false);
		}
		if (settings.no_maximum_limit) {
			textMaximumLeakage.setEnabled(false);
			lblMaximumLeakagePrefix.setEnabled(false);
		}

		// OPTIONS
		
		Group grpOptions = new Group(edit_space, SWT.NONE);
		grpOptions.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpOptions.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpOptions.setText("Options");
		grpOptions.setBounds(10, 269, 530, 51);
		
		btnDutGrounded = new Button(grpOptions, SWT.CHECK);
		btnDutGrounded.setToolTipText("Set when the DUT is grounded, (only valid if option HSS or HSS-2 is fitted).");
		btnDutGrounded.setBounds(258, 25, 121, 16);
		btnDutGrounded.setText("DUT Grounded");

		// Only GROUND_GROUNDED checks the box; any other stored value shows it unchecked. fetch()
		// writes back only GROUND_GROUNDED or GROUND_ISOLATED.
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
	 * Copies the widget contents into settings in statement order. A parse failure throws part-way
	 * through, leaving the earlier fields already assigned. It must run after editor() and while
	 * its widgets still exist.
	 */
	public static void fetch(V7xDCW settings) {
		settings.name								= txtUserName.getText();
		settings.test_voltage							= Double.parseDouble( textLevel.getText() );
		// ramp_units is not read from the radio buttons here. It was set when editor() opened or
		// by the radio listeners, and it decides which ramp text is parsed as ramp_setting.
		if (settings.ramp_units == TestStep.RAMP_IS_TIME) {
			settings.ramp_setting = Double.parseDouble( textRampTime.getText() );
		} else {
			settings.ramp_setting = Double.parseDouble( textRampVoltsSec.getText() );
		}
		settings.dwell_time							= Double.parseDouble( textDwellTime.getText() );
		settings.user_terminated					= btnUser.getSelection();
		settings.no_maximum_limit					= btnLeakageNoMax.getSelection();
		// Both limits are parsed even when their "No minimum" or "No maximum" box is checked. A
		// greyed-out field therefore still needs text that SiTools.toReal accepts.
		settings.minimum_leakage_limit				= SiTools.toReal( textMinimumLeakage.getText(), lblMinimumLeakagePrefix.getText() );
		settings.maximum_leakage_limit				= SiTools.toReal( textMaximumLeakage.getText(), lblMaximumLeakagePrefix.getText() );
		settings.no_minimum_limit					= btnLeakageNoMin.getSelection();
		settings.no_maximum_limit					= btnLeakageNoMax.getSelection();
		// The checkbox maps to one of two grounding constants, so an unchecked box always stores
		// GROUND_ISOLATED.
		if (btnDutGrounded.getSelection()) {
			settings.grounding = TestStep.GROUND_GROUNDED;
		} else {
			settings.grounding = TestStep.GROUND_ISOLATED;
		}
		settings.is_capacitive						= btnIsCapacitive.getSelection();
	}

}
