/*
 * Builds the SWT edit panel for a 948i switch step and keeps it bound to the step's data. editor
 * lays out delay and name fields, a unit scroller when more than one unit is set, an All Off
 * button and 56 relay checkboxes in seven banks of eight, and stores the widgets and the unit
 * array in static fields. Checkbox listeners write straight into the current unit's
 * SwitchUnitInfo.banks masks. scrollSwitch reloads the boxes from another unit, and fetch copies
 * back only the name and delays. editor must run before either of the others.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class Switch948i_Edit
{
	/**
	 * Same array object as settings.unit_info, so relay edits made on this panel land in the
	 * settings without going through fetch.
	 */
	static private SwitchUnitInfo info_object[];
	/**
	 * Index of the unit whose banks the checkboxes show and edit; editor resets it to 0.
	 */
	static private int            switch_index;
	static private Text           txtUserName;
	static private Text           textPreDelay;
	static private Text           textPostDelay;
	/**
	 * Created only when more than one unit is configured, the same case in which scrollSwitch
	 * becomes reachable.
	 */
	static private Label          labelSwitchNumber;
	static private Group          bank_group[];
	/**
	 * The checkbox for relay K(n+1) sits at index n; its bank is 7 - n/8 and its bit is n%8.
	 */
	static private Button         btn_K[];

	/**
	 * Moves to the previous or next unit with wrap-around, then re-syncs every checkbox to that
	 * unit's masks. With count 3, index 0 and step -1 give -1, which wraps to 2 and shows "#3";
	 * index 2 and step +1 give 3, which wraps to 0.
	 */
	static private void scrollSwitch(final int step, final int count) {
	    
	    switch_index += step;
	    if (switch_index < 0) switch_index = count-1;
	    if (switch_index >= count) switch_index = 0;
	    labelSwitchNumber.setText("#" + (switch_index + 1));

	    for (int b = 0; b < 7*8; b++) {
            // Get pertinent information.
            final int bank_index = 7 - b / 8;
            // Example: b = 10 (K11) reads banks[6], bit 1<<2 = 4. banks[0] is never shown because
            // b/8 reaches at most 6.
            final int mask = 1 << (b % 8);
            // Check/uncheck buttons.
            final Button btn = btn_K[b];
            if ((info_object[switch_index].banks[bank_index] & mask) == 0)
                    btn.setSelection(false);
            else    btn.setSelection(true);
	    }
	}

	/**
	 * Builds the panel inside parent and points the shared static state at settings' units, with
	 * unit 0 selected; tester is not read here. A later call rebinds every static field to the
	 * newer panel.
	 */
	static public Composite editor(Composite parent, TesterSettings tester, final Switch settings)
	{
		/*****************************************************************************
		* Fabricate the edit tab.
		*****************************************************************************/

		final Composite edit_space = new Composite(parent, SWT.NONE);
		edit_space.setForeground(SWTResourceManager.getColor(0, 121, 193));
		edit_space.setBackground(SWTResourceManager.getColor(202, 202, 202));
		info_object = settings.unit_info;
		switch_index = 0;

		final Group grpDelays = new Group(edit_space, SWT.NONE);
		grpDelays.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpDelays.setText("Switch Delays");
		grpDelays.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpDelays.setBounds(10, 0, 206, 60);

		final Label lblPreDelay = new Label(grpDelays, SWT.NONE);
		lblPreDelay.setBounds(10, 24, 22, 26);
		lblPreDelay.setText("Pre");

		textPreDelay = new Text(grpDelays, SWT.BORDER | SWT.RIGHT);
		textPreDelay.setText(Double.toString(settings.pre_delay));
		textPreDelay.setBounds(34, 24, 49, 20);

		final Label lblPostdelay = new Label(grpDelays, SWT.NONE);
		lblPostdelay.setText("Post");
		lblPostdelay.setBounds(102, 24, 33, 26);

		textPostDelay = new Text(grpDelays, SWT.BORDER | SWT.RIGHT);
		textPostDelay.setText(Double.toString(settings.post_delay));
		textPostDelay.setBounds(136, 24, 49, 20);

		final Label lblS1 = new Label(grpDelays, SWT.NONE);
		lblS1.setBounds(88, 24, 12, 15);
		lblS1.setText("s");

		final Label lblS2 = new Label(grpDelays, SWT.NONE);
		lblS2.setText("s");
		lblS2.setBounds(188, 24, 12, 15);

		if (! settings.allow_delays)
		// Delay settings are not important.
			grpDelays.setVisible(false);

		if (settings.num_units > 1) {
		// There is more than one switch unit selected.  We need the switch scroller.
		    final Group grpScrollSwitch = new Group(edit_space, SWT.NONE);
		    grpScrollSwitch.setText("Scroll Switch");
		    grpScrollSwitch.setForeground(SWTResourceManager.getColor(0, 121, 193));
		    grpScrollSwitch.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		    grpScrollSwitch.setBounds(222, 0, 129, 60);

		    final Button btnLeftArrow = new Button(grpScrollSwitch, SWT.NONE);
		    btnLeftArrow.setImage(SWTResourceManager.getImage("images/left_arrow.png"));
		    btnLeftArrow.setBounds(10, 21, 30, 30);
		    btnLeftArrow.setToolTipText("Scroll to a lower numbered switch.");
		    btnLeftArrow.addSelectionListener(new SelectionAdapter() {
		            public void widgetSelected(SelectionEvent e) {
		                scrollSwitch(-1, settings.num_units);
		            }
		        });

		    final Button btnRightArrow = new Button(grpScrollSwitch, SWT.NONE);
		    btnRightArrow.setImage(SWTResourceManager.getImage("images/right_arrow.png"));
		    btnRightArrow.setBounds(88, 21, 30, 30);
		    btnRightArrow.setToolTipText("Scroll to a higher numbered switch.");
		    btnRightArrow.addSelectionListener(new SelectionAdapter() {
		            public void widgetSelected(SelectionEvent e) {
		                scrollSwitch(1, settings.num_units);
		            }
		        });

		    labelSwitchNumber = new Label(grpScrollSwitch, SWT.NONE);
		    labelSwitchNumber.setAlignment(SWT.CENTER);
		    labelSwitchNumber.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.NORMAL));
		    labelSwitchNumber.setBounds(46, 21, 36, 30);
		    labelSwitchNumber.setText("#1");
		}

		final Group grpName = new Group(edit_space, SWT.NONE);
		grpName.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpName.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpName.setText("Name                    (948i)");
		grpName.setBounds(357, 0, 183, 60);

		txtUserName = new Text(grpName, SWT.BORDER);
		txtUserName.setToolTipText("Sets a friendly name for the test step.");
		txtUserName.setText(settings.name);
		txtUserName.setBounds(10, 25, 163, 21);

		final Button btnAllOff = new Button(edit_space, SWT.NONE);
		btnAllOff.setBounds(224, 66, 113, 21);
		btnAllOff.setText("All Off");
		// Clears all 56 boxes and zeroes banks[7] down to banks[1] of the current unit only;
		// banks[0] and the other units keep their bits.
		btnAllOff.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e)
                {
                    /* Turn off every button.
                     */
                    for (int b = 0; b < 7*8; b++) {
                        final Button btn = btn_K[b];
                        btn.setSelection(false);
                    }
                    /* Zero out the banks shown by the buttons.
                     */
                    for (int b = 0; b < 7; b++)
                        info_object[switch_index].banks[7 - b] = 0;
                }
            });
		    
		// Bank groups run left to right from x=40 in 68-pixel steps; boxes stack from y=22 in
		// 27-pixel steps, so the eighth lands at y=211 inside the 240-high group.
		bank_group = new Group[7];
		btn_K      = new Button[7*8];
		int gx = 40;
		for (int b = 0; b < 7; b++)
		{
			bank_group[b] = new Group(edit_space, SWT.NONE);
			bank_group[b].setForeground(SWTResourceManager.getColor(0, 121, 193));
			bank_group[b].setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
			// The group titled "Bank b" holds the bits of banks[7-b], so titles and array indices
			// run in opposite directions.
			bank_group[b].setText("Bank " + b);
			bank_group[b].setBounds(gx, 90, 55, 240);
			int ky = 22;
			for (int k = 0; k < 8; k++)
			{
			    final int mask = 1 << k;
			    final Button btn = new Button(bank_group[b], SWT.CHECK);
			    btn_K[(b * 8) + k] = btn;
			    btn.setBounds(10, ky, 35, 16);
			    // The listener below recovers the relay number from this text, so the "K" + number
			    // format must be kept.
			    btn.setText("K" + ((b * 8) + (k+1)));
			    /* Set initial value.
			     */
			    if ((info_object[switch_index].banks[7-b] & mask) != 0)
		              btn.setSelection(true);
			    /* Watch for action.
			     */
        		    ky += 27;
        		    btn.addSelectionListener(new SelectionAdapter() {
        		            public void widgetSelected(SelectionEvent e) {
                                Button source = (Button)(e.getSource());
                                String l = source.getText().substring(1);
                                // Example: "K12" gives r = 11, bank_index 7 - 1 = 6 and mask 1 <<
                                // 3 = 8, the same bank and bit the box was loaded from.
                                int r = Integer.valueOf(l) - 1;
                                int bank_index = 7 - (r / 8);
        		            int mask = 1 << (r % 8);
        		            // Sets or clears only this relay's bit in the unit currently scrolled
        		            // to; the mask's other bits are left alone.
        		            if (source.getSelection()) {
        		                info_object[switch_index].banks[bank_index] |= mask;
        		            } else {
        		                info_object[switch_index].banks[bank_index] &= ~mask;
        		            }
        		        }
        		    });
			}
			gx += 68;
		}
	
		return (edit_space);
	}

	/**
	 * Copies the name and both delays into settings; relay masks need no copy because the
	 * listeners already changed the shared array. Double.parseDouble throws NumberFormatException
	 * when a delay field does not hold a number, even while the delay group is hidden.
	 */
	static public void fetch(Switch settings)
	{
		settings.name      = txtUserName.getText();
		settings.pre_delay = Double.parseDouble(textPreDelay.getText());
		settings.post_delay = Double.parseDouble(textPostDelay.getText());
	}
}
