/*
 * A modal SWT dialog that edits how one numbered switch is reached: an RS232 port and baud rate, a
 * GPIB controller and address, or an Ethernet IP address. The constructor stores the port list,
 * model, number, current interface and its settings. open() builds the widgets and then runs the
 * event loop until Delete, OK or Cancel moves exit_code away from -1, and it returns that code.
 * The radio buttons set iface and show only the matching controls. Verify sends "*idn?" over that
 * interface on a worker thread and hands the result back to the UI thread. getSettings reads the
 * widgets, so it must be called before close disposes them.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class ConfigurationEditSwitch extends Dialog 
{
	//UI components
	protected Shell shl_edit;
	
	/**
	 * Names offered in the read-only COM port combo; when null, the combo stays empty and no
	 * default port is set.
	 */
	String[] serial_ports;
	String model_name;
	int switch_num;
	/**
	 * Interface in use: first the value passed to the constructor, then whichever radio was last
	 * selected; Verify, getSettings and getInterface all switch on it.
	 */
	InterfaceFactory.physical_interface_t iface;
	/**
	 * Starting values for iface, in the same layout getSettings returns: port then baud for RS232,
	 * IP in index 0 for Ethernet, controller then address as decimal strings for GPIB.
	 */
	String [] init_settings;
	
	//Specific UI components
	private Button btnRS232;
	private Button btnEthernet;
	private Button btnGpib;
	private Combo combo_com_ports;
	private Combo combo_baud_rate;
	private Text ip_address;
	private Label lbl_gpib_controller;
	private Label lbl_gpib_address;
	private Spinner spinner_gpib_controller;
	private Spinner spinner_gpib_address;
	private Label lblInterfaceErrorText;
	private Label lblVerifyPassedIcon;
	private Label lblVerifyFailedIcon;
	
	/**
	 * Holds the most recent Verify thread; each press starts a new one and overwrites this
	 * reference without joining the previous one.
	 */
	private Thread com_worker;
	
	
	/**
	 * -1 while the dialog is open; the Delete, OK and Cancel handlers set it to SWT.DEL, SWT.OK or
	 * SWT.CANCEL, which ends the loop in open.
	 */
	int exit_code;
	private Button btnDelete;
    

    /**
     * Create the dialog.
     */
    public ConfigurationEditSwitch(Shell parent, String[] sports, String model, int num, InterfaceFactory.physical_interface_t pi, String[] settings) 

    {
    	// Application-modal, so no other window of the application takes input while the loop in
    	// open is running.
    	super(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER);

    	serial_ports = sports;
    	model_name = model;
    	switch_num = num;
    	iface = pi;
    	init_settings = settings;
    	
        // The shell gets its own title in createContents, so this text is only what getText on the
        // dialog returns.
        setText("SWT Dialog");
    	
    }

    /**
     * Open the dialog.
     * @return the result
     */
    public int open()

    {
        // Must come first, because shl_edit and every widget the listeners below refer to are
        // created here.
        createContents();
        
        exit_code = -1;
        
        //Ignore ESC so it does not close the dialog
		shl_edit.addListener(SWT.Traverse, new Listener()
		{
			@Override
			public void handleEvent(Event event) 
			{
				// Only the default ESC traversal is cancelled and exit_code stays -1, so the three
				// buttons remain the only way out of the loop.
				if(event.character == SWT.ESC)
					event.doit = false;
			}
			
		});
		
        shl_edit.open();
        shl_edit.layout();
        Display display = getParent().getDisplay();
        
        // A nested event loop that sleeps when no events are pending; the shell is left undisposed
        // here, so the caller can still read the controls until it calls close.
        while (exit_code == -1)
        {
                if (!display.readAndDispatch())
                {
                	display.sleep();
                }
        }
        
        return exit_code;
        

    }    
    
    /**
     * Close the dialog.
     */
    public void close() 
    {
    	// Disposes the shell and every child widget, after which getSettings can no longer read
    	// them.
    	shl_edit.dispose();
    }

    /**
     * Create contents of the dialog.
     */
    private void createContents() 
    {
        // getStyle() carries the modal, title and border bits passed to the constructor.
        shl_edit = new Shell(getParent(), getStyle());
        shl_edit.setSize(344, 282);
        shl_edit.setText("Switch Connection Settings");
        
        // Places the dialog 100 pixels right of and below its parent shell.
        Point loc = getParent().getLocation();
        shl_edit.setLocation(loc.x+100,loc.y+100);
        
        Label lblSwitchId = new Label(shl_edit, SWT.NONE);
        lblSwitchId.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
        lblSwitchId.setBounds(102, 10, 123, 19);
        // For example, switch_num 3 shows "Switch #3".
        lblSwitchId.setText("Switch #"+switch_num);
        
        //RS232, Ethernet, or GPIB controls
        btnRS232 = new Button(shl_edit, SWT.RADIO);
        btnRS232.setBounds(20, 35, 90, 16);
        btnRS232.setText("RS232");
        btnRS232.addSelectionListener(new SelectionAdapter() 
        {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// SWT sends a selection event to the radio being cleared as well as to the one
				// being set, so only the button that is now selected may change iface and the
				// visible controls.
				Button source = (Button)e.getSource();
				if(source.getSelection())
				{
					iface = InterfaceFactory.physical_interface_t.physical_rs232;
					
					combo_com_ports.setVisible(true);
					combo_baud_rate.setVisible(true);
					
					ip_address.setVisible(false);
					
					lbl_gpib_controller.setVisible(false);
					lbl_gpib_address.setVisible(false);
					spinner_gpib_controller.setVisible(false);
					spinner_gpib_address.setVisible(false);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) 
			{
			}
		});
        

        // Same pattern as RS232: on selection, iface becomes GPIB and only the two GPIB labels and
        // spinners are shown.
        btnGpib = new Button(shl_edit, SWT.RADIO);
        btnGpib.setBounds(20, 60, 47, 16);
        btnGpib.setText("GPIB");
        btnGpib.addSelectionListener(new SelectionAdapter() 
        {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				Button source = (Button)e.getSource();
				if(source.getSelection())
				{
					iface = InterfaceFactory.physical_interface_t.physical_gpib;
					
					combo_com_ports.setVisible(false);
					combo_baud_rate.setVisible(false);
					
					ip_address.setVisible(false);
				
					lbl_gpib_controller.setVisible(true);
					lbl_gpib_address.setVisible(true);
					spinner_gpib_controller.setVisible(true);
					spinner_gpib_address.setVisible(true);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) 
			{
			}
		});

        
        // Same pattern again: on selection, iface becomes Ethernet and only the IP text field is
        // shown.
        btnEthernet = new Button(shl_edit, SWT.RADIO);
        btnEthernet.setBounds(20, 85, 90, 16);
        btnEthernet.setText("Ethernet");
        btnEthernet.addSelectionListener(new SelectionAdapter() 
        {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				Button source = (Button)e.getSource();
				if(source.getSelection())
				{
					iface = InterfaceFactory.physical_interface_t.physical_ethernet;
					
					combo_com_ports.setVisible(false);
					combo_baud_rate.setVisible(false);
					
					ip_address.setVisible(true);
					
					lbl_gpib_controller.setVisible(false);
					lbl_gpib_address.setVisible(false);
					spinner_gpib_controller.setVisible(false);
					spinner_gpib_address.setVisible(false);
					
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) 
			{
			}
		});

        // Read-only, so only the listed port names can be picked by the user.
        combo_com_ports = new Combo(shl_edit, SWT.READ_ONLY);
        combo_com_ports.setBounds(117, 35, 91, 23);
        if(serial_ports != null)
        	combo_com_ports.setItems(serial_ports);

        // Editable (SWT.NONE), so a rate not in the list can be typed; the text is passed on as
        // is, with no check.
        combo_baud_rate = new Combo(shl_edit, SWT.NONE);
        combo_baud_rate.setItems(new String[]{"9600", "19200", "57600", "115200"});
        combo_baud_rate.setBounds(220, 35, 91, 23);
        combo_baud_rate.setText("115200");
        
        lbl_gpib_controller = new Label(shl_edit, SWT.NONE);
        lbl_gpib_controller.setVisible(false);
        lbl_gpib_controller.setBounds(96, 62, 59, 15);
        lbl_gpib_controller.setText("Controller");

		spinner_gpib_controller = new Spinner(shl_edit, SWT.BORDER);
		spinner_gpib_controller.setVisible(false);
		// Controller numbers range from 0 up to Ni4882.MAX_BOARD.
		spinner_gpib_controller.setMaximum(Ni4882.MAX_BOARD);
		spinner_gpib_controller.setMinimum(0);
		spinner_gpib_controller.setBounds(159, 60, 47, 22);
		
		lbl_gpib_address = new Label(shl_edit, SWT.NONE);
		lbl_gpib_address.setVisible(false);
		lbl_gpib_address.setBounds(217, 62, 47, 15);
		lbl_gpib_address.setText("Address");
		
		
		spinner_gpib_address = new Spinner(shl_edit, SWT.BORDER);
		spinner_gpib_address.setVisible(true);
		// Addresses range from 1 to 32; the maximum is set before the minimum so the range stays
		// valid at each step.
		spinner_gpib_address.setMaximum(32);
		spinner_gpib_address.setMinimum(1);
		spinner_gpib_address.setBounds(270, 60, 41, 22);
		
        ip_address = new Text(shl_edit, SWT.BORDER);
        ip_address.setVisible(true);
        ip_address.setBounds(117, 85, 91, 21);
        ip_address.setText("192.168.1.100");
        
        //Start with nothing selected and all interface controls hidden
        btnRS232.setSelection(false);
        btnEthernet.setSelection(false);
        btnGpib.setSelection(false);
        
        // All interface controls start hidden; the switch on iface below shows only the set that
        // matches.
        combo_com_ports.setVisible(false);
        combo_baud_rate.setVisible(false);
        ip_address.setVisible(false);
        lbl_gpib_controller.setVisible(false);
        lbl_gpib_address.setVisible(false);
        spinner_gpib_controller.setVisible(false);
        spinner_gpib_address.setVisible(false);
		
        //Set defaults for each of these
        if(serial_ports != null && serial_ports.length > 0)
        	combo_com_ports.setText(serial_ports[0]);
        // Defaults apply whenever iface does not supply its own values; for example, Ethernet
        // keeps the RS232 defaults ready in case the user switches to RS232.
        combo_baud_rate.setText("115200");
        ip_address.setText("192.168.1.100");
        spinner_gpib_controller.setSelection(0);
        spinner_gpib_address.setSelection(1);
        
        
        //If the model is not M10x, then only allow RS232 and GPIB
        if(model_name.equals("M10x") == false)
        {
        	// Ethernet is only offered when the model string is exactly "M10x"; model_name must
        	// not be null here.
        	btnEthernet.setVisible(false);
    	
        }
        // GPIB only where its driver is present, as in the Configuration view.
        btnGpib.setVisible(InterfaceFactory.haveGpib());
        
       

        //Show the interface this port was set to
        switch(iface)
        {
        	// Fills the controls from init_settings and selects the matching radio. RS232 and GPIB
        	// read two entries and Ethernet reads one. For GPIB, {"0","5"} gives controller 0 and
        	// address 5, and a non-numeric entry makes Integer.valueOf throw. A value that matches
        	// no case leaves every radio cleared and every control hidden.
        	case physical_rs232:
        	
        		combo_com_ports.setText(init_settings[0]);
        		combo_baud_rate.setText(init_settings[1]);
        		btnRS232.setSelection(true);
        		
        		combo_com_ports.setVisible(true);
    			combo_baud_rate.setVisible(true);
        		
        		break;
        		
        	case physical_ethernet:
        		
        		ip_address.setText(init_settings[0]);
        		btnEthernet.setSelection(true);
        		
        		ip_address.setVisible(true);
        		
        		break;
        		
        	case physical_gpib:
        		
        		spinner_gpib_controller.setSelection(Integer.valueOf(init_settings[0]));
        		spinner_gpib_address.setSelection(Integer.valueOf(init_settings[1]));
        		btnGpib.setSelection(true);
        		
        		lbl_gpib_controller.setVisible(true);
    			lbl_gpib_address.setVisible(true);
    			spinner_gpib_controller.setVisible(true);
    			spinner_gpib_address.setVisible(true);
        		
        		break;
        }
    
       
        
        // Sets SWT.DEL so the caller can tell a delete request apart from OK and Cancel.
        btnDelete = new Button(shl_edit, SWT.NONE);
        btnDelete.setBounds(20, 118, 75, 25);
        btnDelete.setForeground(SWTResourceManager.getColor(255, 0, 0));
        btnDelete.setText("Delete");
        btnDelete.addSelectionListener(new SelectionAdapter() 
        {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				exit_code = SWT.DEL;
			}
		});
        
        
		Button btnOk = new Button(shl_edit, SWT.NONE);
		btnOk.setBounds(135, 118, 75, 25);
		btnOk.setText("OK");
		btnOk.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				exit_code = SWT.OK;
			}
		});
		
		
		
		
    	Button btnCancel = new Button(shl_edit, SWT.NONE);
    	btnCancel.setBounds(242, 118, 75, 25);
    	btnCancel.setText("Cancel");
    	btnCancel.addSelectionListener(new SelectionAdapter() 
    	{
    		@Override
    		public void widgetSelected(SelectionEvent e) 
    		{
    			exit_code = SWT.CANCEL;
    		}
    	});
    	
    	// The pass and fail icons share the same bounds; Verify hides both before each attempt, so
    	// at most one is shown.
    	lblVerifyPassedIcon = new Label(shl_edit, SWT.NONE);
    	lblVerifyPassedIcon.setImage(SWTResourceManager.getImage("images/ok_pass.png"));
    	lblVerifyPassedIcon.setBounds(100, 159, 50, 50);
    	lblVerifyPassedIcon.setVisible(false);
    	
    	lblVerifyFailedIcon = new Label(shl_edit, SWT.NONE);
    	lblVerifyFailedIcon.setImage(SWTResourceManager.getImage("images/error_fail.png"));
    	lblVerifyFailedIcon.setBounds(100, 159, 50, 50);
    	lblVerifyFailedIcon.setVisible(false);
    	
    	lblInterfaceErrorText = new Label(shl_edit, SWT.NONE);
    	lblInterfaceErrorText.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
    	lblInterfaceErrorText.setForeground(SWTResourceManager.getColor(255, 0, 0));
    	lblInterfaceErrorText.setBounds(160, 173, 163, 19);
    	// Hidden until Verify writes a result into it; every path that shows it sets its text
    	// first.
    	lblInterfaceErrorText.setText("Model:964i SN:26024");
    	lblInterfaceErrorText.setVisible(false);
    	
    	Button btnVerify = new Button(shl_edit, SWT.NONE);
    	btnVerify.setBounds(20, 170, 75, 25);
    	btnVerify.setText("Verify");
    	btnVerify.addSelectionListener(new SelectionAdapter() 
    	{
    		@Override
    		public void widgetSelected(SelectionEvent e) 
    		{
    			// Clears the previous result so a stale icon or message is not left next to the
    			// new attempt.
    			lblVerifyPassedIcon.setVisible(false);
    			lblVerifyFailedIcon.setVisible(false);
    			lblInterfaceErrorText.setVisible(false);
    			
    			
    			// The arguments are read from the widgets here, on the UI thread, because the
    			// worker thread must not touch SWT widgets. Ethernet fills only index 0 and leaves
    			// index 1 null.
    			String[] comm_args = new String[2];
    			switch(iface)
    			{
    				case physical_rs232:
    					
    					comm_args[0] = combo_com_ports.getText();
    					comm_args[1] = combo_baud_rate.getText();
    					break;
    					
    				case physical_ethernet:
    					
    					comm_args[0] = ip_address.getText();
    					break;
    					
    				case physical_gpib:
    					
    					comm_args[0] = spinner_gpib_controller.getText();
    					comm_args[1] = spinner_gpib_address.getText();
    					break;
    			}
    			
    			
    			//Do the communication on a separate thread
    			com_worker = new Thread()
    			{
    				@Override
    				public void run()
    				{
    					// open returning 0 is treated as success; any other value goes to the else
    					// branch, which shows strerror().
    					final Interface comm_io = InterfaceFactory.getIo(iface);
    					if(comm_io.open(comm_args) == 0)
    					{
    						comm_io.sendCommand("*idn?");
    						
    	    				// A null reply is handled below as a failure and shows only the failed
    	    				// icon.
    	    				final String reply = comm_io.getResponse(100);
    	    				
    	    				//Close the interface, whether we got a response or not
    	    				comm_io.close();
    	    				
    	    				// Results are posted back with asyncExec because widgets may only be
    	    				// changed on the UI thread. The isDisposed check covers a dialog that
    	    				// was closed before the runnable ran.
    	    				getParent().getDisplay().asyncExec(new Runnable()
    						{
    							@Override
    							public void run()
    							{
    	    					if(lblInterfaceErrorText.isDisposed()) return;
    	    						if(reply != null)
    	    						{
    	    							// The identification reply is split on commas, and fields
    	    							// 1 and 2 are shown as model and serial number. For
    	    							// example, "A,B100,123,1.0" shows "Model:B100 SN:123". A
    	    							// reply with fewer than three fields is shown raw after
    	    							// "Reply:" in red.
    	    							String[] f = reply.split(",");
    	    							
    	    							
    	    							if(f.length >= 3)
    	    							{
    	    								
    	    								String d = "Model:" + f[1] + " SN:" + f[2];
    	    								
    	    								lblVerifyPassedIcon.setVisible(true);
    	    								// The colour is reset to black because an earlier
    	    								// failed attempt may have left the label red.
    	    								lblInterfaceErrorText.setForeground(SWTResourceManager.getColor(0, 0, 0));
    	    								lblInterfaceErrorText.setText(d);
    	    								lblInterfaceErrorText.setVisible(true);
    	    							}
    	    							else
    	    							{
    	    								lblVerifyFailedIcon.setVisible(true);
    	    								lblInterfaceErrorText.setText("Reply:"+reply);
    	    								lblInterfaceErrorText.setForeground(SWTResourceManager.getColor(255, 0, 0));
    	    								lblInterfaceErrorText.setVisible(true);
    	    								
    	    							}
    	    						}
    	    						else
    	    						{
    	    							
    	    							// With no reply at all, only the failed icon appears; the
    	    							// text label stays hidden.
    	    							lblVerifyFailedIcon.setVisible(true);
    	    						
    	    						}
        							
    							}
    						});
    					}
    					else 
    					{
    						// Opening failed: the interface's own error text is shown in red next
    						// to the failed icon.
    						getParent().getDisplay().asyncExec(new Runnable()
							{
								@Override
								public void run()
    							{
									// strerror() is read here on the UI thread from this worker's
									// own comm_io.
									if(lblInterfaceErrorText.isDisposed()) return;
									lblInterfaceErrorText.setText(comm_io.strerror());
    								lblInterfaceErrorText.setForeground(SWTResourceManager.getColor(255, 0, 0));
									lblInterfaceErrorText.setVisible(true);
    								lblVerifyFailedIcon.setVisible(true);
    							}
							});
    					
    					}
    				}
    			};
    			// The thread is started and not joined, so the dialog stays responsive while it
    			// waits for the reply.
    			com_worker.start();
    			
    		}
		});
    	
	
    }
    
    //After hitting OK, we may want to read the current settings of our controls
    public InterfaceFactory.physical_interface_t getInterface()
    {
    	// The last radio chosen, or the constructor's value if no radio was clicked.
    	return iface;
    }
    
    public String[] getSettings()
    {
    	// Returns the same layout that init_settings expects, so the result can seed this dialog
    	// again. Ethernet leaves index 1 as "", and GPIB controller 0 with address 5 gives
    	// {"0","5"}. An interface that matches no case returns {"",""}.
    	String[] s = {"",""};
    	
    	
    	switch(iface)
    	{
    		case physical_rs232:
    		
    			s[0] = combo_com_ports.getText();
    			s[1] = combo_baud_rate.getText();
    			break;
    			
    		case physical_ethernet:
    			
    			s[0] = ip_address.getText();
    			break;
    			
    		case physical_gpib:
    			
    			s[0] = spinner_gpib_controller.getText();
    			s[1] = spinner_gpib_address.getText();
    			break;
    	}
    	
    	return s;
    
    }
}
