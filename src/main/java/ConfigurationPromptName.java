/*
 * A modal dialog that asks for a configuration name. open() builds a text field with OK and Cancel
 * buttons, then runs the event loop until exit_code leaves -1. Enter in the field or OK gives
 * SWT.OK, while Cancel, ESC or the title-bar close give SWT.CANCEL. A verify listener refuses any
 * edit that inserts a double quote. getName reads the field, so it works until close disposes the
 * shell.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConfigurationPromptName extends Dialog 
{

	//UI components
	protected Shell shl_prompt_name;
	private Text config_name;
	
	/**
	 * -1 while open; every exit path sets SWT.OK or SWT.CANCEL and leaves the shell undisposed.
	 */
	int exit_code;
	
    /**
     * Create the dialog.
     */
    public ConfigurationPromptName(Shell parent) 
    {
    	super(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER);
        setText("Name the configuration");
    	
    }

    /**
     * Open the dialog.
     * @return the result
     */
    public int open()

    {
        createContents();
        
        exit_code = -1;
        
        shl_prompt_name.addListener(SWT.Traverse, new Listener()
		{
			@Override
			public void handleEvent(Event event) 
			{
				// Unlike the switch dialog, ESC here cancels; doit is cleared so the shell is not
				// closed before getName can read it.
				if(event.character == SWT.ESC)
				{
					exit_code = SWT.CANCEL;
					event.doit = false;
				}
				
			}
			
		});
		// Closed from its title bar: cancelled as by ESC, the shell kept for getName and close.
		shl_prompt_name.addListener(SWT.Close, new Listener()
		{
			@Override
			public void handleEvent(Event event) 
			{
				exit_code = SWT.CANCEL;
				event.doit = false;
			}
		});
		
        shl_prompt_name.open();
        shl_prompt_name.layout();
        Display display = getParent().getDisplay();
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
    	shl_prompt_name.dispose();
    }

    /**
     * Create contents of the dialog.
     */
    private void createContents() 
    {
        shl_prompt_name = new Shell(getParent(), getStyle());
        shl_prompt_name.setSize(412, 139);
        shl_prompt_name.setText(getText());
        
        Point loc = getParent().getLocation();
        shl_prompt_name.setLocation(loc.x+100,loc.y+100);
        
        Label lblName = new Label(shl_prompt_name, SWT.NONE);
        lblName.setBounds(92, 10, 44, 15);
        lblName.setText("Name:");
        
        config_name = new Text(shl_prompt_name, SWT.BORDER);
        config_name.setBounds(176, 10, 169, 21);
        config_name.setText("");
        
        config_name.addListener(SWT.KeyUp, new Listener()
		{
			@Override
			public void handleEvent(Event e) 
			{
				e.doit = false;
				// Adding the modifier mask to the key code matches SWT.CR only for a bare Enter;
				// Shift+Enter gives SWT.SHIFT plus 13 and does nothing.
				int k = e.stateMask + e.keyCode;
				
				if(k == SWT.CR)
				{
					exit_code = SWT.OK;
				}
			}
			
		});
        
        //Reject quotes
        config_name.addVerifyListener(new VerifyListener()
		{
			@Override
			public void verifyText(VerifyEvent e) 
			{
				// Empty inserted text means a deletion, which is always allowed.
				if(e.text.isEmpty())
				{
					e.doit = true;
					return;
				}
				
				//These keys are always allowed
				if(e.keyCode == SWT.ARROW_LEFT || e.keyCode == SWT.ARROW_RIGHT || e.keyCode == SWT.BS
						|| e.keyCode == SWT.DEL || e.keyCode == SWT.CTRL || 
						e.keyCode == SWT.SHIFT)
				{
					e.doit = true;
					return;
				}
					
				//Allow virtually any character except for a quote
				boolean allow = false;
				// A single quote anywhere rejects the whole insert; for example, pasting ab"c is
				// refused outright rather than trimmed to abc.
				for(int i=0;i<e.text.length();i++)
	    		{
					char c = e.text.charAt(i);
					allow = c != '\"';
					if(allow == false)
					{
						e.doit = false;
						return;
					}
	    		}
				
				// Reached only with non-empty text in which every character passed the check, so
				// allow is true here.
				e.doit = allow;
			}
			
		});
        
        Button btnOk = new Button(shl_prompt_name, SWT.NONE);
        btnOk.setBounds(206, 61, 75, 25);
        btnOk.setText("OK");
        btnOk.addSelectionListener(new SelectionAdapter() 
        {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				exit_code = SWT.OK;
			}
		});
        
        Button btnCancel = new Button(shl_prompt_name, SWT.NONE);
        btnCancel.setBounds(313, 61, 75, 25);
        btnCancel.setText("Cancel");
        btnCancel.addSelectionListener(new SelectionAdapter() 
        {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				exit_code = SWT.CANCEL;
			}
		});
        

        
        
    }
    
    //After hitting OK, we may want to read the current settings of our controls
    public String getName()
    {
    	// Returns the text exactly as typed, which may be empty, since OK and Enter do not check
    	// it.
    	return config_name.getText();
    }
}
