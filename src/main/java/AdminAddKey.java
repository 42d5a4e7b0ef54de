/*
 * Modal dialog where the user types an instrument key, has it decoded by Registration.decode, and
 * sees the model, the serial number and, for most keys, the days left until expiry. Decoding runs
 * both from the Validate button and when Enter is pressed in the key field, with the same display
 * logic in each. open() builds the widgets and pumps the display's event loop until OK or Cancel
 * sets exit_code, then returns it. The caller then reads getKey, getModel and getSerialNumber and
 * calls close() itself to dispose the shell.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AdminAddKey extends Dialog {

    protected Shell shl_add_key;
    /**
     * Stays -1 while the dialog is up; open() loops until OK or Cancel replaces it with SWT.OK or
     * SWT.CANCEL.
     */
    int exit_code;
    private Text key_value; 
    private Label model;
    private Label serial_number;
	private Label lblExpires;
	private Label expiration_period;

	/**
     * Create the dialog.
     * @param parent
     */
    public AdminAddKey(Shell parent) {
        super(parent, SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL);
        setText("SWT Dialog");
    }

    /**
     * Open the dialog.
     * @return the result
     */
    public int open() {
        createContents();
        exit_code = -1;
        // Swallows Escape so it cannot close the shell; because exit_code is left unchanged, only
        // OK or Cancel ends open().
        shl_add_key.addListener (SWT.Traverse, new Listener() {
  	      public void handleEvent(Event event) {
  	        if (event.character == SWT.ESC)
  	          event.doit = false;
  	      }
  	        });
        shl_add_key.open();
        shl_add_key.layout();
        Display display = getParent().getDisplay();
        while (exit_code == -1) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return exit_code;
    }

    /**
     * open() never calls this; the getters read widget text, so they must run before the shell is
     * disposed here.
     */
    public void close() {
    	shl_add_key.dispose();
    }

    /**
     * Create contents of the dialog.
     */
    private void createContents() {
        shl_add_key = new Shell(getParent(), getStyle());
        shl_add_key.setSize(386, 235);
        shl_add_key.setText("Add Instrument Key");
		// Placed relative to the parent shell.
		Point loc = getParent().getLocation();
        shl_add_key.setLocation(loc.x + 100, loc.y + 100);

        Label lblKey = new Label(shl_add_key, SWT.NONE);
        lblKey.setBounds(26, 10, 41, 15);
        lblKey.setText("Key:");

        key_value = new Text(shl_add_key, SWT.BORDER);
        key_value.setBounds(72, 10, 273, 21);
		key_value.addListener (SWT.KeyUp, new Listener() {
			  	public void handleEvent (Event e) {
					e.doit = false;
					// Adding stateMask means any held modifier pushes k past 13, so only a bare
					// Enter (keyCode 13, SWT.CR) triggers decoding; e.g. Shift+Enter gives
					// SWT.SHIFT + 13 and is ignored.
					int k = e.stateMask + e.keyCode;
					if (k == 13) {
						String key = key_value.getText().trim();
						if (!key.isEmpty()) {
							Registration.InstrumentKey i = Registration.decode(key);
							// A key that fails to decode changes nothing, so the labels keep
							// whatever an earlier key displayed.
							if (i != null) {
								model.setText(i.model);
								serial_number.setText(i.serial_number);
								// Keys carrying this fixed expiration value hide the expiry row;
								// any other value shows it.
								if (i.expiration_time != 4102387200L) {
									// Seconds remaining, measured against the current epoch time
									// in seconds. Integer division truncates: p = 200000 gives d =
									// 2 and shows "2 days", 1 to 86399 seconds left shows "0
									// days", and p of zero or less shows "Expired".
									long p = i.expiration_time - (System.currentTimeMillis()/1000);
									long d = p/86400;
									lblExpires.setVisible(true);
									expiration_period.setVisible(true);
									if (p > 0) {
										expiration_period.setText(Long.toString(d)+" days");
									} else {
										expiration_period.setText("Expired");
									}
								} else {
									lblExpires.setVisible(false);
									expiration_period.setVisible(false);
								}
							}
						}
					}
				}
			});

        Label lblModel = new Label(shl_add_key, SWT.NONE);
        lblModel.setBounds(10, 96, 46, 21);
        lblModel.setText("Model:");
        
        model = new Label(shl_add_key, SWT.BORDER);
        model.setBounds(56, 96, 81, 21);
        
        Label lblSerialNumber = new Label(shl_add_key, SWT.NONE);
        lblSerialNumber.setBounds(169, 96, 52, 21);
        lblSerialNumber.setText("Serial #:");
        
        serial_number = new Label(shl_add_key, SWT.BORDER);
        serial_number.setBounds(222, 96, 123, 21);
        
        Button btnValidate = new Button(shl_add_key, SWT.NONE);
        btnValidate.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
				// Same decode and display steps as the Enter handler on the key field; a change to
				// one belongs in both.
				String key = key_value.getText().trim();
				if (!key.isEmpty()) {
					Registration.InstrumentKey i = Registration.decode(key);
					if (i != null) {
						model.setText(i.model);
						serial_number.setText(i.serial_number);
						if (i.expiration_time != 4102387200L) {
							long p = i.expiration_time - (System.currentTimeMillis()/1000);
							long d = p/86400;
							lblExpires.setVisible(true);
							expiration_period.setVisible(true);
							if (p > 0) {
								expiration_period.setText(Long.toString(d)+" days");
							} else {
								expiration_period.setText("Expired");
							}
						} else {
							lblExpires.setVisible(false);
							expiration_period.setVisible(false);
						}
					}
				}
        	}
        });
        btnValidate.setBounds(147, 48, 75, 25);
        btnValidate.setText("Validate");
        
        Button btnOk = new Button(shl_add_key, SWT.NONE);
        btnOk.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
       			// Accepts whatever is shown without requiring a decode first, so getModel and
       			// getSerialNumber can come back empty.
       			exit_code = SWT.OK;

        	}
        });
        btnOk.setBounds(175, 159, 75, 25);
        btnOk.setText("OK");
        
        Button btnCancel = new Button(shl_add_key, SWT.NONE);
        btnCancel.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
       			exit_code = SWT.CANCEL;
        	}
        });
        btnCancel.setBounds(270, 159, 75, 25);
        btnCancel.setText("Cancel");
        
        lblExpires = new Label(shl_add_key, SWT.NONE);
        lblExpires.setText("Expiration:");
        lblExpires.setBounds(154, 123, 62, 21);
        // Hidden until a decoded key's expiration differs from the fixed value checked in both
        // handlers.
        lblExpires.setVisible(false);
        
        expiration_period = new Label(shl_add_key, SWT.BORDER);
        expiration_period.setBounds(222, 123, 123, 21);
        expiration_period.setVisible(false);


    }
    
    /**
     * Trimmed the same way as the text passed to decode, so it matches the validated key if the
     * field was not edited since.
     */
    public String getKey () {
    	return key_value.getText().trim();
    }
    
    public String getModel () {
    	return model.getText();
    }
    
    public String getSerialNumber () {
    	return serial_number.getText();
    }

}
