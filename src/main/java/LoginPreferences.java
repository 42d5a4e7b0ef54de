/*
 * A dialog that asks for the SQL host name and can check it with AnySql.probe before accepting it.
 * open builds the shell and runs its own event loop until a handler sets exit_code, then returns
 * without disposing the shell. The caller reads getHostname and then calls close. Any key other
 * than Enter marks the entry as needing validation, while Enter or the Validate button probes it.
 * OK accepts right away only when no validation is pending.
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

/**
 * A dialog for the SQL host name. open blocks until OK, Cancel, Escape or the close control sets
 * exit_code.
 */
public class LoginPreferences extends Dialog {

    protected Shell shl_preferences;
    /**
     * -1 means the dialog is still open. Any other value ends the loop in open.
     */
    int exit_code;
    private Text host_name;
    /**
     * Starts false, is set by any key release except plain Enter, and is cleared only by a
     * successful probe.
     */
    boolean needs_validation;
    /**
     * Set when a probe fails; a later successful probe leaves it true.
     */
    boolean connection_bad;
    Label label_status;

    public LoginPreferences(Shell parent, int style) {
        super(parent, style);
        setText("SWT Dialog");
        needs_validation = false;
        connection_bad = false;
    }

    public int open() {
        createContents();
        // Reset after createContents so that each call to open waits for a fresh choice.
        exit_code = -1;

        shl_preferences.addListener(SWT.Traverse,new Listener() {
            public void handleEvent(Event event) {

                if(event.character == SWT.ESC)
                {
                    exit_code = SWT.CANCEL;
                    // Setting doit to false stops the default Escape handling, which would close
                    // the shell before getHostname could read it.
                    event.doit = false;
                }
            }
        });
        // Closed from its title bar: cancelled as by Escape, the shell kept for getHostname and close.
        shl_preferences.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event event) {
                exit_code = SWT.CANCEL;
                event.doit = false;
            }
        });

        shl_preferences.open();
        shl_preferences.layout();

        Display display = getParent().getDisplay();
        // Dispatches events until a handler changes exit_code, sleeping while the queue is empty.
        while (exit_code == -1) {
            if (!display.readAndDispatch()) display.sleep();
        }
        return exit_code;
    }
    public void close() {
        // open never disposes the shell, so this must be called once the caller has finished with
        // getHostname.
        shl_preferences.dispose();
    }
    public int validate() {
        int r;

        label_status.setText("Checking....");
        // A probe result above 0 counts as valid. Zero or below marks the status "Invalid".
        r = AnySql.probe(host_name.getText());
        if (r > 0) {
            label_status.setText("Validated");
            needs_validation = false;
        } else {
            label_status.setText("Invalid");
            // needs_validation stays true after a failure, so OK will probe again instead of
            // accepting.
            connection_bad = true;
        }
        return r;
    }

    private void createContents() {
        shl_preferences = new Shell(getParent(), getStyle());
        shl_preferences.setSize(386, 235);
        shl_preferences.setText("Connection Settings");

        Point loc = getParent().getLocation();
        // Places the dialog 100 pixels right of and below the parent's top-left corner.
        shl_preferences.setLocation(loc.x+100,loc.y+100);

        Label lbl_host = new Label(shl_preferences, SWT.NONE);
        lbl_host.setBounds(26, 10, 41, 15);
        lbl_host.setText( "Host:" );

        host_name = new Text(shl_preferences, SWT.BORDER);
        host_name.setBounds(72, 10, 273, 21);

        host_name.addListener(SWT.KeyUp, new Listener() {
            public void handleEvent(Event e) {
                int k;

                label_status.setText("");
                e.doit = false;
                // Adding stateMask to keyCode means only Enter without modifiers equals SWT.CR.
                // With Shift or Ctrl held, the sum differs, and the entry is only marked for
                // validation.
                k = e.stateMask + e.keyCode;

                if (k == SWT.CR) validate();
                else needs_validation = true;
            }
        });

        Button btnCancel = new Button(shl_preferences, SWT.NONE);
        btnCancel.setBounds(282, 159, 75, 25);
        btnCancel.setText("Cancel");
        btnCancel.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                exit_code = SWT.CANCEL;
            }
        });

        Button btnOk = new Button(shl_preferences, SWT.NONE);
        btnOk.setBounds(175, 159, 75, 25);
        btnOk.setText("OK");
        btnOk.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // If nothing has been typed since the last successful probe, or at all, OK sets
                // exit_code without probing.
                if (needs_validation) {
                    int r = validate();
                    if (r > 0) exit_code = SWT.OK;
                    else e.doit = false;
                } else exit_code = SWT.OK;
            }
        });

        Button btnValidate = new Button(shl_preferences, SWT.NONE);
        btnValidate.setBounds(147, 48, 75, 25);
        btnValidate.setText("Validate");
        btnValidate.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                validate();
            }
        });

        label_status = new Label(shl_preferences, SWT.CENTER);
        label_status.setBounds(63, 104, 244, 15);

    }

    public String getHostname() {
        // Works after open returns, because the Text widget lives until close disposes the shell.
        return host_name.getText();
    }
}
