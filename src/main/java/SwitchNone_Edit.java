/*
 * Supplies the switch step editor used when no switch units are configured: editor returns a panel
 * holding only an explanatory message, and fetch leaves the settings as they are.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.SWTResourceManager;

public class SwitchNone_Edit
{
	static public Composite editor(Composite parent, TesterSettings tester, final Switch settings)
	{
		/*****************************************************************************
		* Fabricate the edit tab.
		*****************************************************************************/

		final Composite edit_space = new Composite(parent, SWT.NONE);
		edit_space.setForeground(SWTResourceManager.getColor(0, 121, 193));
		edit_space.setBackground(SWTResourceManager.getColor(202, 202, 202));

		Label lblNewLabel = new Label(edit_space, SWT.NONE);
		lblNewLabel.setFont(SWTResourceManager.getFont("Segoe UI", 13, SWT.NORMAL));
		lblNewLabel.setBounds(59, 139, 443, 52);
		// The \r\n break splits the message over two lines within the label's 52-pixel height.
		lblNewLabel.setText("Not available because no switch units are configured.\r\n"
						  + "If you run this sequence pause steps will be used instead.");

		return(edit_space);
	}

	/**
	 * No fields exist on this panel, so there is nothing to copy and settings keep the values they
	 * had.
	 */
	static public void fetch(Switch settings)
	{
	}
}
