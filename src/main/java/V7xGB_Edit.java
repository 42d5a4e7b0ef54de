/*
 * Builds the SWT form for editing one V7xGB step and copies the form's values back into it. editor
 * creates the widgets at fixed pixel positions, fills them from the step's current fields and
 * wires the checkboxes that disable their linked inputs. The widgets are held in static fields, so
 * fetch reads whichever form editor built most recently. editor must therefore run before fetch,
 * and only one form can be in use at a time.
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

public class V7xGB_Edit {

	/**
	 * Static widget references that editor sets and that fetch and the listeners read. They stay
	 * null until editor has run.
	 */
	private static Text textLevel;
	private static Text txtUserName;
	private static Text textDwellTime;
	private static Button btnUser;
	private static Label lblS_1;
	private static Label lblResistance;
	private static Label lblTo;
	private static Label lblMinimumPrefix;
	private static Label lblMaximumPrefix;
	private static Text textMinimumLimit;
	private static Text textMaximumLimit;
	private static Button btnNoMinimum;
	private static Label lblFixtureComp;
	private static Text textFixtureCompensation;
	private static Label lblCompensationUnits;
	
	
	public static Composite editor(Composite parent, TesterSettings tester, V7xGB settings) {
		// Children are placed with setBounds rather than a layout manager, so moving or resizing
		// one widget means changing the numbers of its neighbours by hand.
		Composite edit_space = new Composite(parent, SWT.NONE);
		edit_space.setForeground(SWTResourceManager.getColor(0, 121, 193));
		edit_space.setBackground(SWTResourceManager.getColor(202, 202, 202));
		
		

		
		Group grpLevel = new Group(edit_space, SWT.NONE);
		grpLevel.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpLevel.setText("Levels");
		grpLevel.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpLevel.setBounds(10, 0, 320, 60);
		
		textLevel = new Text(grpLevel, SWT.BORDER | SWT.RIGHT);
		textLevel.setToolTipText("Specifies the current level for the test.");
		textLevel.setFont(SWTResourceManager.getFont("Segoe UI", 16, SWT.NORMAL));
		textLevel.setBounds(82, 15, 73, 35);
		// Each input starts from the step's current value, so opening and then fetching without
		// edits keeps the settings.
		textLevel.setText(Double.toString(settings.test_level));
		
		Label lblAmps = new Label(grpLevel, SWT.NONE);
		lblAmps.setFont(SWTResourceManager.getFont("Segoe UI", 16, SWT.NORMAL));
		lblAmps.setBounds(161, 15, 53, 35);
		lblAmps.setText("Amps");
		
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
		
		Label lblDwell = new Label(groupTiming, SWT.NONE);
		lblDwell.setBounds(10, 65, 55, 15);
		lblDwell.setText("Dwell");
		
		textDwellTime = new Text(groupTiming, SWT.BORDER | SWT.RIGHT);
		textDwellTime.setToolTipText("Specifies the dwell time for the test.");
		textDwellTime.setBounds(72, 62, 65, 21);
		textDwellTime.setText(Double.toString(settings.dwell_time));
		
		btnUser = new Button(groupTiming, SWT.CHECK);
		btnUser.setBounds(199, 64, 44, 16);
		btnUser.setToolTipText("Allows the test to dwell until ended by the user.");
		btnUser.setText("User");
		// This listener uses lblS_1, which is created only below. That works because the listener
		// runs later, on user clicks, after editor has finished.
		btnUser.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnUser.getSelection()) {
					 textDwellTime.setEnabled(false);
					 lblS_1.setEnabled(false);
				 }
				 else {
					 textDwellTime.setEnabled(true);
					 lblS_1.setEnabled(true);
				 }
			}
		});
		
		lblS_1 = new Label(groupTiming, SWT.NONE);
		lblS_1.setText("seconds");
		lblS_1.setBounds(143, 64, 55, 15);
		// Restores the saved user-terminated state. The SWT setSelection call sends no selection
		// event, so the dwell field and its label are disabled here directly.
		if (settings.user_terminated) {
			btnUser.setSelection(true);
			textDwellTime.setEnabled(false);
			lblS_1.setEnabled(false);
		}
		
		
		
		
		
		Group grpLimits = new Group(edit_space, SWT.NONE);
		grpLimits.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpLimits.setText("Test Limits");
		grpLimits.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpLimits.setBounds(262, 66, 283, 197);
		
		lblResistance = new Label(grpLimits, SWT.NONE);
		lblResistance.setText("Resistance");
		lblResistance.setBounds(10, 62, 65, 15);
		
		lblTo = new Label(grpLimits, SWT.NONE);
		lblTo.setText("to");
		lblTo.setBounds(69, 87, 19, 15);
		
		textMinimumLimit = new Text(grpLimits, SWT.BORDER | SWT.RIGHT);
		textMinimumLimit.setToolTipText("Specifies the lower check limit.");
		textMinimumLimit.setBounds(89, 62, 60, 21);
		// Limits are shown as a value and a separate SI-prefix label, from SiTools.toString and
		// SiTools.prefix. fetch combines the two again through SiTools.toReal.
		textMinimumLimit.setText(SiTools.toString(settings.minimum_limit));
		
		lblMinimumPrefix = new Label(grpLimits, SWT.BORDER);
		lblMinimumPrefix.setToolTipText("Double click to change the prefix.");
		lblMinimumPrefix.setText(SiTools.prefix(settings.minimum_limit) + "\u2126");
		lblMinimumPrefix.setBounds(155, 62, 28, 19);
		// Double-clicking calls SiTools.shiftPrefix on this label. Its text then feeds into the
		// minimum that fetch computes, so the number in the text box alone does not fix the value.
		lblMinimumPrefix.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				SiTools.shiftPrefix(lblMinimumPrefix,true);
				}
		});
		
		textMaximumLimit = new Text(grpLimits, SWT.BORDER | SWT.RIGHT);
		textMaximumLimit.setToolTipText("Specifies the upper check limit.");
		textMaximumLimit.setBounds(89, 84, 60, 21);
		textMaximumLimit.setText(SiTools.toString(settings.maximum_limit));
		
		lblMaximumPrefix = new Label(grpLimits, SWT.BORDER);
		lblMaximumPrefix.setToolTipText("Double click to change the prefix.");
		
		lblMaximumPrefix.setBounds(155, 87, 28, 19);
		// Same scheme as the minimum: the label text is the prefix plus Ω, and fetch reads it back
		// with SiTools.toReal.
		lblMaximumPrefix.setText(SiTools.prefix(settings.maximum_limit) + "\u2126");
		lblMaximumPrefix.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				SiTools.shiftPrefix(lblMaximumPrefix,true);
				}
		});
		
		btnNoMinimum = new Button(grpLimits, SWT.CHECK);
		btnNoMinimum.setBounds(189, 62, 93, 16);
		btnNoMinimum.setText("No minimum");
		btnNoMinimum.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnNoMinimum.getSelection()) {
					textMinimumLimit.setEnabled(false);
					lblMinimumPrefix.setEnabled(false);
				}
				else {
					textMinimumLimit.setEnabled(true);
					lblMinimumPrefix.setEnabled(true);
				}
			}
		});
		// Setting the check state programmatically does not run the listener above, so the minimum
		// inputs are disabled explicitly to match.
		btnNoMinimum.setSelection(settings.no_minimum_limit);
		if (settings.no_minimum_limit) {
			textMinimumLimit.setEnabled(false);
			lblMinimumPrefix.setEnabled(false);
		}
		
		
		
		
		
		Group grpOptions = new Group(edit_space, SWT.NONE);
		grpOptions.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpOptions.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpOptions.setText("Options");
		grpOptions.setBounds(10, 269, 536, 51);
		
		lblFixtureComp = new Label(grpOptions, SWT.NONE);
		lblFixtureComp.setText("Fixture Compensation");
		lblFixtureComp.setBounds(273, 20, 123, 15);
		
		// Fixture compensation is plain ohms with no prefix label, so fetch parses it directly
		// with Double.parseDouble.
		textFixtureCompensation = new Text(grpOptions, SWT.BORDER | SWT.RIGHT);
		textFixtureCompensation.setToolTipText("Allows compensation for the test fixture.");
		textFixtureCompensation.setText(Double.toString(settings.fixture_offset));
		textFixtureCompensation.setBounds(425, 20, 60, 21);
		
		lblCompensationUnits = new Label(grpOptions, SWT.NONE);
		lblCompensationUnits.setText("\u2126");
		lblCompensationUnits.setBounds(493, 23, 33, 15);
		
		
		
		
		
		
		
		
		return edit_space;
	}
	
	/**
	 * Reads the widgets built by the latest editor call into settings. Double.parseDouble throws
	 * NumberFormatException on non-numeric text, and fields assigned before the throw keep their
	 * new values.
	 */
	public static void fetch(V7xGB settings) {

		settings.name = txtUserName.getText();
		settings.test_level = Double.parseDouble(textLevel.getText());
		// The dwell is parsed even when user-terminated is ticked and the field is disabled, so
		// its text must still be a valid number.
		settings.dwell_time = Double.parseDouble(textDwellTime.getText());
		settings.user_terminated = btnUser.getSelection();
		// The minimum is still read when "No minimum" is ticked. The no_minimum_limit flag, set
		// below, is what makes V7xGB leave it out of the command and reports.
		settings.minimum_limit = SiTools.toReal(textMinimumLimit.getText(),lblMinimumPrefix.getText());
		settings.maximum_limit = SiTools.toReal(textMaximumLimit.getText(),lblMaximumPrefix.getText());
		settings.no_minimum_limit = btnNoMinimum.getSelection();
		settings.fixture_offset = Double.parseDouble(textFixtureCompensation.getText());
	}
	
	
	
}
