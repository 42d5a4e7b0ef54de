/*
 * Builds the SWT form for editing a V7xCONT step and copies the form's values back into that step.
 * `editor` creates a name field, a dwell time with a "User" checkbox, minimum and maximum
 * resistance limits with SI-prefix labels and "no limit" checkboxes, and a fixture compensation
 * value, all filled from the step's current settings. The widgets are kept in static fields, so
 * `fetch` reads whichever form `editor` built most recently and must not run before `editor` has.
 * Each checkbox listener enables or disables the fields it controls.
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

public class V7xCONT_Edit
{
	/**
	 * Static references shared by `editor` and `fetch`; every call to `editor` replaces them, so
	 * only one form can be edited at a time.
	 */
	static Text txtUserName;
	static Text textTestTime;
	static Button btnUser;
	static Label lblSeconds;

	private static Text txtMaximumLimit;

	private static Text txtMinimumLimit;

	static Label lblMinimumPrefix;
	static Label lblMaximumPrefix;
	private static Button btnNoMinimum;
	private static Button btnNoMaximum;

	private static Label lblFixtureComp;
	private static Text textFixtureCompensation;
	private static Label lblOhms;

	/**
	 * Generate GUI elements for setting up this step
	 * @param parent	- The parent window where to put the gui elements
	 * @param tester	- A TesterSettings object containing the tester parameters
	 * @param settings	- The V7xCONT object representing this test step
	 * @return	The Composite containing all of the GUI elements generated
	 */
	public static Composite editor(Composite parent, TesterSettings tester, V7xCONT settings)
	{
		// Create the container
		Composite edit_space = new Composite(parent,SWT.NONE);
		edit_space.setForeground(SWTResourceManager.getColor(0, 121, 193));
		edit_space.setBackground(SWTResourceManager.getColor(202, 202, 202));

		// User friendly name entry
		Group grpName = new Group(edit_space, SWT.NONE);
		grpName.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpName.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpName.setText("Name");
		grpName.setBounds(270, 0, 270, 60);

		txtUserName = new Text(grpName, SWT.BORDER);
		txtUserName.setToolTipText("Sets a friendly name for the test step.");
		// SWT's `Text.setText` rejects null, so the step's name must be non-null here.
		txtUserName.setText(settings.name);
		txtUserName.setBounds(32, 25, 208, 21);

		// Test time and termination
		//@formatter:off
		Group grpTiming = new Group(edit_space, SWT.NONE);
		grpTiming.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpTiming.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		grpTiming.setText("Timing");
		grpTiming.setBounds(10, 105, 253, 164);
		//@formatter:on

		Label lblDwell = new Label(grpTiming, SWT.NONE);
		lblDwell.setBounds(10, 37, 55, 15);
		lblDwell.setText("Dwell");

		textTestTime = new Text(grpTiming, SWT.BORDER | SWT.RIGHT);
		textTestTime.setToolTipText("Specifies the dwell time for the test.");
		textTestTime.setBounds(72, 34, 65, 21);
		// Written with `Double.toString` and read back with `Double.parseDouble`, so the text
		// round-trips; for example, 60 shows as "60.0".
		textTestTime.setText(Double.toString(settings.test_time));

		btnUser = new Button(grpTiming, SWT.CHECK);
		btnUser.setBounds(204, 38, 39, 16);
		btnUser.setToolTipText("Allows the test to dwell until ended by the user.");
		btnUser.setText("User");
		// Greys out the dwell time while the step waits for the user to end it; the disabled value
		// is still parsed and stored by `fetch`.
		btnUser.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnUser.getSelection()) {
					V7xCONT_Edit.textTestTime.setEnabled(false);
					V7xCONT_Edit.lblSeconds.setEnabled(false);
				} else {
					V7xCONT_Edit.textTestTime.setEnabled(true);
					V7xCONT_Edit.lblSeconds.setEnabled(true);
				}
			}
		});

		lblSeconds = new Label(grpTiming, SWT.NONE);
		lblSeconds.setText("seconds");
		lblSeconds.setBounds(143, 36, 55, 15);
		// In SWT, calling `setSelection` from code sends no selection event, so the disabled state
		// the listener would set is applied here by hand.
		if (settings.user_terminated)
		{
			btnUser.setSelection(true);
			textTestTime.setEnabled(false);
			lblSeconds.setEnabled(false);
		}

		// Test limits
		//@formatter:off
		Group grpLimits = new Group(edit_space, SWT.NONE);
		grpLimits.setText("Test Limits");
		grpLimits.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpLimits.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		grpLimits.setBounds(270, 105, 270, 164);
		//@formatter:on

		Label lblMinimum = new Label(grpLimits, SWT.NONE);
		lblMinimum.setText("Minimum");
		lblMinimum.setBounds(10, 37, 55, 15);

		txtMinimumLimit = new Text(grpLimits, SWT.BORDER | SWT.RIGHT);
		txtMinimumLimit.setToolTipText("Specifies the lower resistance limit.");
		// The number and the prefix label are shown separately and only make sense together;
		// `fetch` recombines them through `SiTools.toReal`.
		txtMinimumLimit.setText(SiTools.toString(settings.minimum_resistance));
		txtMinimumLimit.setBounds(71, 37, 55, 21);

		lblMinimumPrefix = new Label(grpLimits, SWT.BORDER);
		lblMinimumPrefix.setToolTipText("Double click to change the prefix.");
		// The label shows the prefix followed by the ohm sign, and `fetch` passes this whole text
		// to `SiTools.toReal`.
		lblMinimumPrefix.setText(SiTools.prefix(settings.minimum_resistance) + "\u2126");
		lblMinimumPrefix.setBounds(132, 37, 28, 19);
		lblMinimumPrefix.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Double-clicking shifts only the prefix and leaves the typed number as it is, so
				// the same digits then stand for a different resistance.
				SiTools.shiftPrefix(V7xCONT_Edit.lblMinimumPrefix, true);
			}
		});

		btnNoMinimum = new Button(grpLimits, SWT.CHECK);
		btnNoMinimum.setBounds(166, 37, 93, 16);
		btnNoMinimum.setText("No minimum");
		btnNoMinimum.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnNoMinimum.getSelection()) {
					V7xCONT_Edit.txtMinimumLimit.setEnabled(false);
					V7xCONT_Edit.lblMinimumPrefix.setEnabled(false);
				} else {
					V7xCONT_Edit.txtMinimumLimit.setEnabled(true);
					V7xCONT_Edit.lblMinimumPrefix.setEnabled(true);
				}
			}
		});
		// This does not fire the listener above; the matching enabled state is set further down,
		// once both limit rows exist.
		btnNoMinimum.setSelection(settings.no_minimum_limit);

		Label lblMaximum = new Label(grpLimits, SWT.NONE);
		lblMaximum.setText("Maximum");
		lblMaximum.setBounds(10, 84, 55, 15);

		txtMaximumLimit = new Text(grpLimits, SWT.BORDER | SWT.RIGHT);
		txtMaximumLimit.setToolTipText("Specifies the upper resistance limit.");
		txtMaximumLimit.setText(SiTools.toString(settings.maximum_resistance));
		txtMaximumLimit.setBounds(71, 83, 55, 21);

		lblMaximumPrefix = new Label(grpLimits, SWT.BORDER);
		lblMaximumPrefix.setToolTipText("Double click to change the prefix.");
		lblMaximumPrefix.setText(SiTools.prefix(settings.maximum_resistance) + "\u2126");
		lblMaximumPrefix.setBounds(132, 85, 28, 19);
		lblMaximumPrefix.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				SiTools.shiftPrefix(V7xCONT_Edit.lblMaximumPrefix, true);
			}
		});

		btnNoMaximum = new Button(grpLimits, SWT.CHECK);
		btnNoMaximum.setBounds(166, 86, 93, 16);
		btnNoMaximum.setText("No maximum");
		btnNoMaximum.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnNoMaximum.getSelection()) {
					V7xCONT_Edit.txtMaximumLimit.setEnabled(false);
					V7xCONT_Edit.lblMaximumPrefix.setEnabled(false);
				} else {
					V7xCONT_Edit.txtMaximumLimit.setEnabled(true);
					V7xCONT_Edit.lblMaximumPrefix.setEnabled(true);
				}
			}
		});
		// Disabling is done here, after both limit rows are built, because setting the checkboxes
		// from code does not run their listeners.
		if (settings.no_minimum_limit) {
			txtMinimumLimit.setEnabled(false);
			lblMinimumPrefix.setEnabled(false);
		}
		if (settings.no_maximum_limit) {
			txtMaximumLimit.setEnabled(false);
			lblMaximumPrefix.setEnabled(false);
		}
		btnNoMaximum.setSelection(settings.no_maximum_limit);

		// Test options

		//@formatter:off
		Group grpOptions = new Group(edit_space, SWT.NONE);
		grpOptions.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpOptions.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpOptions.setText("Options");
		grpOptions.setBounds(10, 269, 536, 51);
		//@formatter:on

		lblFixtureComp = new Label(grpOptions, SWT.NONE);
		lblFixtureComp.setText("Fixture Compensation");
		lblFixtureComp.setBounds(273, 20, 123, 15);

		textFixtureCompensation = new Text(grpOptions, SWT.BORDER | SWT.RIGHT);
		textFixtureCompensation.setToolTipText("Allows compensation for the test fixture.");
		// The offset is shown as a plain number in ohms, with no prefix label, so `fetch` parses
		// it with `Double.parseDouble`.
		textFixtureCompensation.setText(Double.toString(settings.fixture_offset));
		textFixtureCompensation.setBounds(400, 20, 74, 21);

		lblOhms = new Label(grpOptions, SWT.NONE);
		lblOhms.setText("\u2126");
		lblOhms.setBounds(480, 23, 35, 15);

		return edit_space;
	}

	/**
	 * Collect up all of the variables from the GUI and put them in the step
	 * @param settings - The V7xCONT to store all the settings
	 */
	public static void fetch(V7xCONT settings)
	{
		// Fields are written one by one, so a `NumberFormatException` from an unparsable entry
		// (for example, an empty dwell time) leaves the step partly updated.
		settings.name = txtUserName.getText();
		settings.test_time = Double.parseDouble(textTestTime.getText());
		settings.user_terminated = btnUser.getSelection();
		// The text field and its prefix label are combined; changing the prefix by double-click
		// changes the stored value by that prefix's factor.
		settings.minimum_resistance = SiTools.toReal(txtMinimumLimit.getText(), lblMinimumPrefix.getText());
		settings.maximum_resistance = SiTools.toReal(txtMaximumLimit.getText(), lblMaximumPrefix.getText());
		settings.no_minimum_limit = btnNoMinimum.getSelection();
		settings.no_maximum_limit = btnNoMaximum.getSelection();
		settings.fixture_offset = Double.parseDouble(textFixtureCompensation.getText());
	}
}
