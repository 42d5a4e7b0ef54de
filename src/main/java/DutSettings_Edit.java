/*
 * Builds the SWT form for editing a DutSettings and copies the form's state back into it. The
 * widgets live in static fields, so only one form can be live at a time and fetch reads the one
 * editor built last; fetch must run after editor and before the widgets are disposed. The form has
 * three groups: the default model, the serial-number rules and the models mapped to this sequence.
 * The model list is edited only in the table. Enter in the new-model box adds a name after
 * checking for duplicates and for a mapping to another sequence, and Delete removes the selected
 * row. Nothing is written to the database here; fetch hands the table rows to model_map for
 * saving.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class DutSettings_Edit
	{
	private static Text textDutModel;
	private static Table tableModelMap;
	private static Button btnAllowEnterStart;
	private static Button btnRequireModel;
	private static Button btnRequireSn;
	private static Label lblOfCharacters;
	private static Label lblSnLenHints;
	private static Button btnSelectModelField;
	private static Spinner spinnerNumOfSnLetters;
	private static Button btnDeleteModel;
	private static Text textNewModel;
	private static Label lblModelAddHint;
	/**
	 * Name of the sequence being edited, set by editor. The Enter handler compares it with a
	 * model's current mapping to decide whether to ask before remapping.
	 */
	private static String sequenceName;

	public static Composite editor(Composite parent, final DutSettings settings, String sequence_name)
		{
		Composite edit_widgets = new Composite(parent, SWT.NONE);
		edit_widgets.setBackground(SWTResourceManager.getColor(192, 192, 192));
		sequenceName = sequence_name;

		Group groupModelNum = new Group(edit_widgets, SWT.NONE);
		groupModelNum.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		groupModelNum.setText("Model #");
		groupModelNum.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupModelNum.setBackground(SWTResourceManager.getColor(192, 192, 192));
		groupModelNum.setBounds(10, 0, 390, 156);

		textDutModel = new Text(groupModelNum, SWT.BORDER);
		textDutModel.setBounds(10, 29, 221, 27);
		textDutModel.setToolTipText("Sets the initial model # which will appear when the sequence first loads and will appear in the formatted reports.");
		textDutModel.setText(settings.model);

		Label lblModelHint = new Label(groupModelNum, SWT.NONE);
		lblModelHint.setBounds(10, 62, 370, 51);
		lblModelHint.setText(
			"Sets the initial model # which will appear when the sequence\r\n" +
			"first loads and will appear in the formatted reports. Use this\r\n" +
			"when the sequence is dedicated to a single model.");

		btnRequireModel = new Button(groupModelNum, SWT.CHECK);
		btnRequireModel.setBounds(10, 119, 152, 16);
		btnRequireModel.setSelection(settings.require_model);
		btnRequireModel.setToolTipText("Requires a model string to run the test.");
		btnRequireModel.setText("Require Model To Run");

		Group grpDutNumbering = new Group(edit_widgets, SWT.NONE);
		grpDutNumbering.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpDutNumbering.setBackground(SWTResourceManager.getColor(192, 192, 192));
		grpDutNumbering.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		grpDutNumbering.setText("DUT Serial Numbering");
		grpDutNumbering.setBounds(10, 173, 390, 225);

		btnAllowEnterStart = new Button(grpDutNumbering, SWT.CHECK);
		btnAllowEnterStart.setToolTipText("Allows <Enter> in the serrial number field to start the test.");
		btnAllowEnterStart.setBounds(10, 30, 283, 16);
		btnAllowEnterStart.setText("Typing <Enter> in the serial # field starts the test");
		btnAllowEnterStart.setSelection(settings.serial_number_enter_starts);

		btnRequireSn = new Button(grpDutNumbering, SWT.CHECK);
		btnRequireSn.setBounds(10, 78, 152, 16);
		btnRequireSn.setSelection(settings.require_serial_number);
		btnRequireSn.setToolTipText("Requires a serial number to run the test.");
		btnRequireSn.setText("Require Serial # To Run");
		// The length label, hint and spinner are created after this listener is attached. That
		// works because the listener runs only on later clicks, after editor has assigned them.
		btnRequireSn.addSelectionListener(new SelectionAdapter()
			{
			@Override
			public void widgetSelected(SelectionEvent e)
				{
				if (btnRequireSn.getSelection())
					{
					lblOfCharacters.setVisible(true);
					lblSnLenHints.setVisible(true);
					spinnerNumOfSnLetters.setVisible(true);
					}
				else
					{
					lblOfCharacters.setVisible(false);
					lblSnLenHints.setVisible(false);
					spinnerNumOfSnLetters.setVisible(false);
					}
				}
			});

		lblOfCharacters = new Label(grpDutNumbering, SWT.NONE);
		lblOfCharacters.setBounds(170, 79, 82, 15);
		lblOfCharacters.setText("# Of Characters");

		spinnerNumOfSnLetters = new Spinner(grpDutNumbering, SWT.BORDER);
		// Length range is 0 to 99. Per the hint below, zero accepts any length and any other value
		// demands exactly that many characters.
		spinnerNumOfSnLetters.setMaximum(99);
		spinnerNumOfSnLetters.setMinimum(0);
		// Spinner.setSelection clamps out-of-range values, so a stored length above 99 shows as 99
		// and fetch saves it back as 99.
		spinnerNumOfSnLetters.setSelection(settings.serial_number_length);
		spinnerNumOfSnLetters.setBounds(258, 76, 35, 22);

		lblSnLenHints = new Label(grpDutNumbering, SWT.NONE);
		lblSnLenHints.setBounds(27, 100, 353, 38);
		lblSnLenHints.setText("When the number of characters is zero any length greater than 1 is\r\nacceptable; otherwise the exact length must be entered.");

		btnSelectModelField = new Button(grpDutNumbering, SWT.CHECK);
		btnSelectModelField.setBounds(10, 144, 250, 16);
		btnSelectModelField.setSelection(settings.select_model_after_test);
		btnSelectModelField.setToolTipText("Check when using test automation to load model specific sequences.");
		btnSelectModelField.setText("Select model field after the test completes");

		Label lblCheckThisWhen = new Label(grpDutNumbering, SWT.NONE);
		lblCheckThisWhen.setText("Check this when using full automation workflow to select the\r\na model number field after the test completes.");
		lblCheckThisWhen.setBounds(27, 166, 353, 38);

		// The checkbox listener fires only on user clicks, so the starting visibility has to be
		// set here to match the stored flag.
		if (!settings.require_serial_number)
			{
			lblOfCharacters.setVisible(false);
			spinnerNumOfSnLetters.setVisible(false);
			lblSnLenHints.setVisible(false);
			}

		Group grpModelMap = new Group(edit_widgets, SWT.NONE);
		grpModelMap.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpModelMap.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		grpModelMap.setText("Model Mapping");
		grpModelMap.setBackground(SWTResourceManager.getColor(192, 192, 192));
		grpModelMap.setBounds(413, 0, 332, 398);

		tableModelMap = new Table(grpModelMap, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.RADIO);
		tableModelMap.setBounds(205, 35, 110, 279);
		tableModelMap.setHeaderVisible(true);
		tableModelMap.setLinesVisible(true);
		// Shows the Delete button once a row is selected. Typing or clicking in the new-model box
		// hides it again, as does each delete.
		tableModelMap.addSelectionListener(new SelectionAdapter()
			{
			@Override
			public void widgetSelected(SelectionEvent e)
				{
				int ri = tableModelMap.getSelectionIndex();
				if (ri != -1)
					{
					btnDeleteModel.setVisible(true);
					}
				}
			});

		TableColumn tblclmnModelName = new TableColumn(tableModelMap, SWT.NONE);
		tblclmnModelName.setWidth(110);
		tblclmnModelName.setText("Model Names");

		for (String mn : settings.model_map)
			{
			TableItem n_item = new TableItem(tableModelMap, SWT.NONE);
			n_item.setText(mn);
			}

		textNewModel = new Text(grpModelMap, SWT.BORDER);
		textNewModel.setBounds(10, 86, 123, 25);
		textNewModel.addListener(SWT.KeyUp, new Listener()
			{
			@Override
			public void handleEvent(Event e)
				{
				btnDeleteModel.setVisible(false);
				e.doit = false;
				// Adding the modifier mask to the key code means only a plain Enter matches
				// SWT.CR. With Shift held, stateMask carries SWT.SHIFT, so the sum differs from
				// SWT.CR and nothing is added.
				int k = e.stateMask + e.keyCode;
				if (k == SWT.CR)
					{
					String m = textNewModel.getText();
					if (!m.isEmpty())
						{
						boolean found = false;
						// Exact, case-sensitive match against the rows already in the table, not
						// against the database.
						for (TableItem i : tableModelMap.getItems())
							{
							if (m.equals(i.getText()))
								{
								found = true;
								break;
								}
							}
						if (found)
							{
							MessageBox messageBox = new MessageBox(parent.getShell(), SWT.OK | SWT.ICON_WARNING);
							messageBox.setText("Information");
							messageBox.setMessage("That model is already mapped.");
							messageBox.open();
							return;
							}
						// A null result means the model is unmapped or its sequence no longer
						// exists. A mapping to this same sequence adds the model without asking.
						String mapped_sequence = DutSettings.modelToSequence(m);
						boolean do_add = true;
						// For example, if model X is mapped to sequence A while B is being edited,
						// the user is prompted. Yes adds X here, and saveModelMap later deletes
						// X's row for A before inserting one for B.
						if ((mapped_sequence != null) && (!sequenceName.equals(mapped_sequence)))
							{
							MessageBox messageBox = new MessageBox(parent.getShell(), SWT.YES | SWT.NO | SWT.ICON_WARNING);
							messageBox.setText("Information");
							messageBox.setMessage("That model is mapped to '" + mapped_sequence + "'.\n\nClick on Yes to remap the model.");
							int r = messageBox.open();
							if (r == SWT.NO)
								{
								do_add = false;
								}
							}
						if (do_add)
							{
							TableItem n_item = new TableItem(tableModelMap, SWT.NONE);
							n_item.setText(m);
							}
						// The box is cleared whether or not the model was added, but not on the
						// duplicate path, which returns early.
						textNewModel.setText("");
						}
					}
				}
			});
		textNewModel.addListener(SWT.MouseUp, new Listener()
			{
			@Override
			public void handleEvent(Event event)
				{
				btnDeleteModel.setVisible(false);
				}
			});

		// The key, mouse and table listeners above refer to btnDeleteModel before it exists; they
		// run only after editor returns, by which time it is assigned.
		btnDeleteModel = new Button(grpModelMap, SWT.NONE);
		btnDeleteModel.setToolTipText("Deletes the selected model.");
		btnDeleteModel.setBounds(138, 152, 61, 25);
		btnDeleteModel.setText("Delete");
		btnDeleteModel.setVisible(false);
		btnDeleteModel.addSelectionListener(new SelectionAdapter()
			{
			@Override
			public void widgetSelected(SelectionEvent e)
				{
				// Guards against having no selection (-1) before removing by index; the button is
				// hidden either way.
				int ri = tableModelMap.getSelectionIndex();
				if (ri != -1)
					{
					tableModelMap.remove(ri);
					}
				btnDeleteModel.setVisible(false);
				}
			});

		Label lblModelMapHint = new Label(grpModelMap, SWT.NONE);
		lblModelMapHint.setBounds(10, 332, 295, 30);
		lblModelMapHint.setText("When running tests these model names automatically\r\nload this sequence.");

		lblModelAddHint = new Label(grpModelMap, SWT.NONE);
		lblModelAddHint.setText("Enter new model names below and\r\npress <ENTER> to add.\r\n");
		lblModelAddHint.setBounds(10, 39, 189, 30);

		return edit_widgets;
		}

	/**
	 * Overwrites every field from the widgets, including the serial length even when its spinner
	 * is hidden. It then rebuilds model_map from the table rows in display order.
	 */
	public static void fetch(DutSettings settings)
		{
		settings.model  = textDutModel.getText();
		settings.serial_number_enter_starts = btnAllowEnterStart.getSelection();
		settings.require_model = btnRequireModel.getSelection();
		settings.require_serial_number = btnRequireSn.getSelection();
		settings.select_model_after_test = btnSelectModelField.getSelection();
		settings.serial_number_length = spinnerNumOfSnLetters.getSelection();
		settings.model_map.clear();
		for (TableItem i : tableModelMap.getItems()) { settings.model_map.add(i.getText()); }
		}
	}
