/*
 * Builds an SWT panel that shows the settings of one V7xACW step and later copies the user's edits
 * back into it. editor() creates the widgets, fills them from the settings and attaches listeners.
 * Those listeners keep ramp time and ramp rate consistent with the voltage, and enable or disable
 * the inputs that the checkboxes override. fetch() reads the same widgets back into the settings
 * object. The widgets live in static fields, so fetch() must follow editor() and always reads the
 * panel built most recently.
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

public class V7xACW_Edit {
	
	/**
	 * Static widget references are shared between editor() and fetch(); each editor() call
	 * replaces them, so only one panel's values can be fetched at a time.
	 */
	private static Text textLevel;
	private static Text txtUserName;
	private static Text textRampTime;
	private static Text textRampVoltsSec;
	private static Text textDwellTime;
	private static Button btnUser;
	private static Label lblS_1;
	private static Button buttonRampTime;
	private static Button buttonRampVoltsSec;
	private static Label lblRampSeconds;
	private static Label lblRampVsec;
	private static Label lblMinimumLeakagePrefix;
	private static Label lblMaximumLeakagePrefix;
	private static Text textMinimumLeakage;
	private static Text textMaximumLeakage;
	private static Button btnNoMin;
	private static Button btnNoMax;
	private static Button btnDutGrounded;
	private static Label lblMinimum;
	private static Label lblMaximum;

	/**
	 * Create the editor.
	 */
	public static Composite editor(Composite parent, TesterSettings tester, V7xACW settings) {
		
		// Formats derived ramp values to three decimals, e.g. 1500 V over 3 s gives "500.000";
		// both ramp listeners use this same instance.
		DecimalFormat df3 = new DecimalFormat("0.000");
		
		Composite edit_space = new Composite(parent, SWT.NONE);
		edit_space.setForeground(SWTResourceManager.getColor(0, 121, 193));
		edit_space.setBackground(SWTResourceManager.getColor(202, 202, 202));
		
		Group grpLevel = new Group(edit_space, SWT.NONE);
		grpLevel.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpLevel.setText("Level");
		grpLevel.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpLevel.setBounds(10, 0, 320, 60);
		
		textLevel = new Text(grpLevel, SWT.BORDER | SWT.RIGHT);
		textLevel.setToolTipText("Specifies the voltage level for the test.");
		textLevel.setFont(SWTResourceManager.getFont("Segoe UI", 16, SWT.NORMAL));
		textLevel.setBounds(82, 15, 73, 35);
		// Filled with Double.toString, so 1500 shows as "1500.0"; fetch() parses it back with
		// Double.parseDouble.
		textLevel.setText(Double.toString(settings.test_voltage));
		
		Label lblVolts = new Label(grpLevel, SWT.NONE);
		lblVolts.setFont(SWTResourceManager.getFont("Segoe UI", 16, SWT.NORMAL));
		lblVolts.setBounds(161, 15, 53, 35);
		lblVolts.setText("Volts");
		
		Group grpName = new Group(edit_space, SWT.NONE);
		grpName.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpName.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpName.setText("Name");
		grpName.setBounds(336, 0, 210, 60);
		
		txtUserName = new Text(grpName, SWT.BORDER);
		txtUserName.setToolTipText("Sets a friendly name for the test step.");
		txtUserName.setText(settings.name);
		txtUserName.setBounds(10, 25, 184, 21);
		
		Group groupTiming = new Group(edit_space, SWT.NONE);
		groupTiming.setToolTipText("");
		groupTiming.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		groupTiming.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupTiming.setText("Timing");
		groupTiming.setBounds(10, 66, 246, 197);
		
		Label lblRamp = new Label(groupTiming, SWT.NONE);
		lblRamp.setBounds(10, 33, 38, 15);
		lblRamp.setText("Ramp");
	
		
		buttonRampTime = new Button(groupTiming, SWT.RADIO);
		buttonRampTime.setToolTipText("Chooses the ramp to be in terms of time.");
		buttonRampTime.setBounds(46, 22, 21, 16);
		// The listener refers to textRampTime, textRampVoltsSec and the ramp labels, which are
		// assigned further down. This is fine because it runs only when the user clicks, after
		// editor() has finished.
		buttonRampTime.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button source = (Button) e.getSource();
				// SWT sends a selection event both to the radio button losing selection and to the
				// one gaining it, so only the newly selected button acts.
				if (source.getSelection()) {
					// ramp_units is written straight into the settings here rather than in
					// fetch(), which relies on it to choose which ramp field to parse.
					settings.ramp_units = TestStep.RAMP_IS_TIME;
					// Converts the current rate into a time, time = volts / rate. For example,
					// 1500 V at 500 V/s gives "3.000" s. A rate below 0.1 is raised to 0.1, so a
					// rate of 0 gives 15000.000 s instead of a division by zero. Both fields must
					// hold numeric text.
					double volts = Double.parseDouble(textLevel.getText());
					double rate = Double.parseDouble(textRampVoltsSec.getText());
					if (rate < 0.1) rate = 0.1;
					textRampTime.setText(df3.format(volts/rate));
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
		buttonRampVoltsSec.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button source = (Button) e.getSource();
				if (source.getSelection()) {
					settings.ramp_units = TestStep.RAMP_IS_RATE;
					double volts = Double.parseDouble(textLevel.getText());
					// Converts the current time into a rate, rate = volts / seconds. For example,
					// 1500 V over 3 s gives "500.000" V/s. Times below 0.001 are raised to 0.001,
					// so 0 s gives 1500000.000 V/s.
					double seconds = Double.parseDouble(textRampTime.getText());
					if (seconds < 0.001) seconds = 0.001;
					textRampVoltsSec.setText(df3.format(volts/seconds));
					textRampTime.setEnabled(false);
					textRampVoltsSec.setEnabled(true);
					lblRampSeconds.setEnabled(false);
					lblRampVsec.setEnabled(true);
					textRampVoltsSec.setFocus();
				}		
			}
		});
			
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
		
		// ramp_setting holds seconds or volts/second depending on ramp_units. The other field is
		// derived from the test voltage, e.g. 1000 V with a 2 s setting shows 500.000 V/sec.
		// Calling setSelection in code sends no selection event, so the enable states are set here
		// by hand.
		if (settings.ramp_units == TestStep.RAMP_IS_TIME) {
			// Times units
			textRampTime.setText(Double.toString(settings.ramp_setting));
			textRampVoltsSec.setText(df3.format(settings.test_voltage/settings.ramp_setting));
			textRampVoltsSec.setEnabled(false);
			textRampTime.setEnabled(true);
			lblRampVsec.setEnabled(false);
			lblRampSeconds.setEnabled(true);
			buttonRampTime.setSelection(true);			
		} else {
			// Volts/sec units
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
		textDwellTime.setText(Double.toString(settings.dwell_time));
		

		btnUser = new Button(groupTiming, SWT.CHECK);
		btnUser.setBounds(199, 92, 44, 16);
		btnUser.setToolTipText("Allows the test to dwell until ended by the user.");
		btnUser.setText("User");
		// Checking User hands the end of the dwell to the operator, so the dwell time input and
		// its unit label are greyed out. The text stays, and fetch() still parses it.
		btnUser.addSelectionListener(new SelectionAdapter() {
			@Override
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
		
		// Repeats the listener's disabled state for a stored user-terminated step, because
		// setSelection below sends no event.
		if (settings.user_terminated) {
			btnUser.setSelection(true);
			textDwellTime.setEnabled(false);
			lblS_1.setEnabled(false);
		}
		
		Group grpLimits = new Group(edit_space, SWT.NONE);
		grpLimits.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpLimits.setText("Leakage Limits");
		grpLimits.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpLimits.setBounds(262, 66, 283, 197);
		
		lblMinimum = new Label(grpLimits, SWT.NONE);
		lblMinimum.setBounds(10, 55, 55, 15);
		lblMinimum.setText("Minimum");
		
		textMinimumLeakage = new Text(grpLimits, SWT.BORDER | SWT.RIGHT);
		textMinimumLeakage.setToolTipText("Specifies the first lower leakage limit.");
		textMinimumLeakage.setBounds(73, 55, 60, 21);
		
		// The limit is shown as a number plus a separate prefix label ending in "A". fetch()
		// recombines the two with SiTools.toReal, so the label text is part of the stored value.
		textMinimumLeakage.setText(SiTools.toString(settings.minimum_leakage_limit));

		lblMinimumLeakagePrefix = new Label(grpLimits, SWT.BORDER);
		lblMinimumLeakagePrefix.setToolTipText("Double click to change the prefix.");
		lblMinimumLeakagePrefix.setText(SiTools.prefix(settings.minimum_leakage_limit) + "A");
		lblMinimumLeakagePrefix.setBounds(139, 55, 30, 19);
		// Double-clicking the prefix label lets SiTools.shiftPrefix change the prefix. This
		// changes the scale fetch() applies without touching the number text.
		lblMinimumLeakagePrefix.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				SiTools.shiftPrefix(lblMinimumLeakagePrefix);
			}
		});
		
		btnNoMin = new Button(grpLimits, SWT.CHECK);
		btnNoMin.setBounds(181, 57, 93, 16);
		btnNoMin.setText("No minimum");
		// Checking No minimum greys out the value and prefix, but the text is kept and still
		// parsed by fetch().
		btnNoMin.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnNoMin.getSelection()) {
					textMinimumLeakage.setEnabled(false);
					lblMinimumLeakagePrefix.setEnabled(false);
				} else {
					textMinimumLeakage.setEnabled(true);
					lblMinimumLeakagePrefix.setEnabled(true);
				}
			}
		});
		// Setting the selection here fires no listener, so the matching disabled state is applied
		// separately after both checkboxes exist.
		btnNoMin.setSelection(settings.no_minimum_limit);
		
		
		lblMaximum = new Label(grpLimits, SWT.NONE);
		lblMaximum.setText("Maximum");
		lblMaximum.setBounds(10, 93, 55, 15);
		
		textMaximumLeakage = new Text(grpLimits, SWT.BORDER | SWT.RIGHT);
		textMaximumLeakage.setToolTipText("Specifies the first upper leakage limit.");
		textMaximumLeakage.setBounds(73, 93, 60, 21);
		
		textMaximumLeakage.setText(SiTools.toString(settings.maximum_leakage_limit));
		
		lblMaximumLeakagePrefix = new Label(grpLimits, SWT.BORDER);
		lblMaximumLeakagePrefix.setToolTipText("Double click to change the prefix.");
		lblMaximumLeakagePrefix.setBounds(139, 96, 30, 19);
		lblMaximumLeakagePrefix.setText(SiTools.prefix(settings.maximum_leakage_limit) + "A");
		lblMaximumLeakagePrefix.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				SiTools.shiftPrefix(lblMaximumLeakagePrefix);
			}
		});
		
		btnNoMax = new Button(grpLimits, SWT.CHECK);
		btnNoMax.setBounds(181, 95, 93, 16);
		btnNoMax.setText("No maximum");
		btnNoMax.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnNoMax.getSelection()) {
					textMaximumLeakage.setEnabled(false);
					lblMaximumLeakagePrefix.setEnabled(false);
				} else {
					textMaximumLeakage.setEnabled(true);
					lblMaximumLeakagePrefix.setEnabled(true);
				}
			}
		});
		btnNoMax.setSelection(settings.no_maximum_limit);
		
		// Brings the limit inputs into line with the stored no-limit flags, as the listeners would
		// have done.
		if (settings.no_minimum_limit) {
			textMinimumLeakage.setEnabled(false);
			lblMinimumLeakagePrefix.setEnabled(false);
		}
		if (settings.no_maximum_limit) {
			textMaximumLeakage.setEnabled(false);
			lblMaximumLeakagePrefix.setEnabled(false);
		}
		

		Group grpOptions = new Group(edit_space, SWT.NONE);
		grpOptions.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpOptions.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpOptions.setText("Options");
		grpOptions.setBounds(10, 269, 536, 51);
		
		btnDutGrounded = new Button(grpOptions, SWT.CHECK);
		btnDutGrounded.setToolTipText("Set when the DUT is grounded, (only valid if option HSS or HSS-2 is fitted).");
		btnDutGrounded.setBounds(247, 25, 154, 16);
		btnDutGrounded.setText("DUT Grounded");
		
		// Any grounding value other than GROUND_GROUNDED leaves the box clear. fetch() then stores
		// a clear box as GROUND_ISOLATED.
		if (settings.grounding == TestStep.GROUND_GROUNDED) {
			btnDutGrounded.setSelection(true);
		}
		
		return edit_space;
	}

	// Fetch the contents of the editor
	public static void fetch(V7xACW settings) {
		// Must run after editor() while its widgets still exist. Each numeric field must hold text
		// that Double.parseDouble accepts.
		settings.name = txtUserName.getText();
		settings.test_voltage = Double.parseDouble(textLevel.getText());
		// Only the ramp field that matches the current units is read. The other one is
		// display-only.
		if (settings.ramp_units == TestStep.RAMP_IS_TIME) {
			settings.ramp_setting = Double.parseDouble(textRampTime.getText());
		} else {
			settings.ramp_setting = Double.parseDouble(textRampVoltsSec.getText());
		}
		// Parsed even when User is checked, because disabled inputs keep their text.
		// user_terminated is saved as a separate flag.
		settings.dwell_time = Double.parseDouble(textDwellTime.getText());
		settings.user_terminated = btnUser.getSelection();
		// Both limits are parsed even when No minimum or No maximum is checked; the flags saved
		// below tell consumers to ignore them.
		settings.minimum_leakage_limit = SiTools.toReal(textMinimumLeakage.getText(), lblMinimumLeakagePrefix.getText());
		settings.maximum_leakage_limit = SiTools.toReal(textMaximumLeakage.getText(), lblMaximumLeakagePrefix.getText());
		settings.no_minimum_limit = btnNoMin.getSelection();
		settings.no_maximum_limit = btnNoMax.getSelection();
		if (btnDutGrounded.getSelection()) {
			settings.grounding = TestStep.GROUND_GROUNDED;
		} else {
			settings.grounding = TestStep.GROUND_ISOLATED;
		}
	}
	
}
