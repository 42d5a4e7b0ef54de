/*
 * Builds an SWT editor panel for a switch test step and writes the user's sub-type and relay
 * choices straight into the step's first SwitchUnitInfo. editor creates the widgets and keeps the
 * info array, the two bank groups and the 16 relay check boxes in static fields, so it must run
 * before fetch, drawRelayButtons or any listener, and a later call replaces that state. Relays 1–8
 * are bits of banks[0] under HV (sub_type 0) or banks[1] otherwise, and relays 9–16 are bits of
 * banks[2]. Radio listeners move or clear bank bits and then call drawRelayButtons to resync the
 * boxes, while fetch copies back only the name.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class SwitchV7x_Edit {
	
	private static SwitchUnitInfo[] info_object;
	private static Text txtUserName;		
	private static Group[] bank_group;
	private static Button[] btn_K;

    /**
     * Re-reads every relay bit from the banks that match the current sub-type into the 16 check
     * boxes, and enables them unless the sub-type is Isolate (2); run after a radio listener has
     * rewritten the banks.
     */
    private static void drawRelayButtons() {
    	int bank_index;

    	for (int b = 0; b < 16; b++) {

    		if (b < 8) {
    			if (info_object[0].sub_type == 0)
    				bank_index = 0;
    			else
    				bank_index = 1;
    		}
    		else {
    			bank_index = 2;
    		}
    		
    		// Relays wrap within a bank: box index 10 (relay 11) gives mask 1 << 2 = 4, tested in
    		// banks[2].
    		int mask = 1 << (b % 8);

    		Button btn = btn_K[b];

    		if ((info_object[0].banks[bank_index] & mask) == 0) 
    			btn.setSelection(false);
    		else
    			btn.setSelection(true);
    		
    		if (info_object[0].sub_type == 2) {
    			btn.setEnabled(false);
    		}
    		else {
   				btn.setEnabled(true);
    		}
    	}
    }
    
 	public static Composite editor(Composite parent, TesterSettings tester, Switch settings) {
		int gx = 0;
		int gy = 0;
		int ky;
		int b;
		Composite edit_space;

		edit_space = new Composite(parent, SWT.NONE);
		edit_space
				.setForeground(SWTResourceManager.getColor(0, 121, 193));
		edit_space
				.setBackground(SWTResourceManager.getColor(202, 202, 202));

		// The array itself is kept, so every check box and radio change edits the caller's
		// settings immediately.
		info_object = settings.unit_info;
		
		Group grpName = new Group(edit_space, SWT.NONE);
		grpName.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpName.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		grpName.setText("Name                    (V7x)");
		grpName.setBounds(357,0,183,60);
		
		txtUserName = new Text(grpName, SWT.BORDER);
		txtUserName
				.setToolTipText("Sets a friendly name for the test step.");
		txtUserName.setText(settings.name);
		txtUserName.setBounds(10, 25, 163, 21);


		gx = 32;
		gy = 90;
		
		Group groupSubType = new Group(edit_space, SWT.NONE);
		groupSubType.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupSubType.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		groupSubType.setText("Sub-Type");
		groupSubType.setBounds(gx,gy,83,131);

		
		int rx = 10;
		int ry = 26;
		final Button btnHv = new Button(groupSubType, SWT.RADIO);
		btnHv.setBounds(rx, ry, 55, 16);
		btnHv.setText("HV");
		btnHv.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button source = (Button) e.getSource();

				// SWT also fires this listener when the radio is deselected, which getSelection
				// filters out. The sub_type test stops a repeated HV selection from copying
				// banks[1] over banks[0] again and wiping the HV bits.
				if (source.getSelection() && info_object[0].sub_type != 0) {
					info_object[0].sub_type = 0;
					
					// Carries the low eight relays over from the CONT bank so they survive the
					// switch; coming from Isolate this copies 0.
					info_object[0].banks[0] = info_object[0].banks[1];
					info_object[0].banks[1] = 0;
					bank_group[0].setText("HV");
					bank_group[1].setText("RETURN");
					
					drawRelayButtons();
				}
			}

		});

		ry += 40;
		final Button btnCont = new Button(groupSubType, SWT.RADIO);
		btnCont.setBounds(rx, ry, 55, 16);
		btnCont.setText("CONT");
		btnCont.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button source = (Button) e.getSource();

				if (source.getSelection() && info_object[0].sub_type != 1) {
					info_object[0].sub_type = 1;
					
					info_object[0].banks[1] = info_object[0].banks[0];
					info_object[0].banks[0] = 0;
					bank_group[0].setText("CONT+");
					bank_group[1].setText("RETURN");
						
					drawRelayButtons();
				}
			}
		});

		ry += 40;
		final Button btnIsolate = new Button(groupSubType, SWT.RADIO);
		btnIsolate.setBounds(rx, ry, 55, 16);
		btnIsolate.setText("Isolate");
		btnIsolate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button source = (Button) e.getSource();

				// No sub_type guard is needed here because clearing all three banks gives the same
				// result however often it runs.
				if (source.getSelection()) {
					info_object[0].sub_type = 2;
					
					info_object[0].banks[0] = 0;
					info_object[0].banks[1] = 0;
					info_object[0].banks[2] = 0;
					bank_group[0].setText("Isolate");
					bank_group[1].setText("Isolate");
					
					drawRelayButtons();
				}
			}
		});

		gx = 211;
		gy = 90;
		int relays;
		
		bank_group = new Group[2];
		btn_K = new Button[16];
		
		for (b = 0; b < 2; b++) {

			bank_group[b] = new Group(edit_space, SWT.NONE);
			bank_group[b].setForeground(SWTResourceManager.getColor(0, 121, 193));
			bank_group[b].setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
			bank_group[b].setBounds(gx,gy,55,240);

			ky = 22;

			// The first group shows whichever of banks[0] or banks[1] matches the sub-type, and
			// Isolate starts with nothing ticked; the second group always shows banks[2].
			if (b == 0) {
				if (info_object[0].sub_type == 0) {
					relays = info_object[0].banks[0];
				}
				else if (info_object[0].sub_type == 1) {
					relays = info_object[0].banks[1];
				}
				else {
					relays = 0;
				}
			
			}
			else {
				relays = info_object[0].banks[2];
			}
			
			for(int k = 0; k < 8; k++) {
				
				int mask = 1 << k;
				final Button btn = new Button(bank_group[b], SWT.CHECK);
				btn_K[(b * 8 + k)] = btn;
				btn.setBounds(10, ky, 35, 16);
				// The label is also the relay number that the listener parses back, so it must
				// stay a plain 1-based integer.
				btn.setText(Integer.toString(b * 8 + k + 1));
				
				if (( relays & mask) != 0) 
					btn.setSelection(true);
				
				if (info_object[0].sub_type == 2) {
					btn.setEnabled(false);							
				}
				
				ky += 27;
				

				btn.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						Button source = (Button) e.getSource();
						int  bank_index;
					
						String l = source.getText();
						
						// Example: label "11" gives rnum 10, which selects banks[2] and mask 1 <<
						// 2 = 4.
						int rnum = (Integer.valueOf(l) - 1);

						if (rnum < 8) {
							if (info_object[0].sub_type == 0)
								bank_index = 0;
							else
								bank_index = 1;
						}
						else {
							bank_index = 2;
						}
						
						int mask = (1 << (rnum % 8));

						if (source.getSelection()){
							info_object[0].banks[bank_index] |= mask;
						}
						else {
							info_object[0].banks[bank_index] &= ~mask;
						}
					}
				});
			}

			gx += 68;
		}
		// setSelection does not fire the radio listeners, so this only sets the initial radio and
		// titles and leaves the banks unchanged.
		if (info_object[0].sub_type == 0) {
			bank_group[0].setText("HV");
			bank_group[1].setText("RETURN");
			btnHv.setSelection(true);
		}
		else if (info_object[0].sub_type == 1) {
			bank_group[0].setText("CONT+");
			bank_group[1].setText("RETURN");
			btnCont.setSelection(true);
		}
		else {
			btnIsolate.setSelection(true);
			bank_group[0].setText("Isolate");
			bank_group[1].setText("Isolate");
		}
		return edit_space;
	}
 	
   	/**
   	 * Relay and sub-type edits are already in settings.unit_info, so only the name is copied.
   	 * txtUserName must already exist from an editor call.
   	 */
   	public static void fetch(Switch settings) {


		//  Fetch value from user name field
		settings.name = txtUserName.getText();
	}
}
