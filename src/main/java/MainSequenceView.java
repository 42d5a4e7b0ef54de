import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * The test sequences: new (for the active configuration's series), list and load, save, save as,
 * delete, the user's default; the steps (add, insert, copy, replace, delete, move), each edited in
 * its own editor; the tester, DUT and report settings; import, export, print and saving the
 * sequence in the tester.
 */
public class MainSequenceView extends Composite {
	SystemConfiguration cfg;
	TestSequence seq;
	private TestStep editing;	// the step whose editor is shown, null when none

	private List listSequences;
	private List listSteps;
	private Combo comboTypes;
	private Spinner spinnerSlot;
	private Label lblDefault;
	private Label lblStatus;
	private TabFolder tabs;
	private TabItem tabStep;
	private TabItem tabTester;
	private TabItem tabDut;
	private TabItem tabReport;

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public MainSequenceView(Composite parent, int style) {
		super(parent, style);

		Group grpSequences = MainConfigurationView.group(this, "Sequences", 10, 0, 258, 340);
		listSequences = new List(grpSequences, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		listSequences.setBounds(10, 10, 234, 130);
		listSequences.addListener(SWT.Selection, e -> {
			if(listSequences.getSelectionIndex() != -1)
				load(listSequences.getItem(listSequences.getSelectionIndex()));
		});
		MainConfigurationView.button(grpSequences, SWT.PUSH, "New", 10, 148, 75, this::newSequence);
		MainConfigurationView.button(grpSequences, SWT.PUSH, "Save", 90, 148, 75, () -> save(false));
		MainConfigurationView.button(grpSequences, SWT.PUSH, "Save As", 170, 148, 75, () -> save(true));
		MainConfigurationView.button(grpSequences, SWT.PUSH, "Delete", 10, 180, 75, this::delete);
		MainConfigurationView.button(grpSequences, SWT.PUSH, "Select as Default", 90, 180, 155, this::select).setEnabled(UserSettings.permissions.select_sequence);
		MainConfigurationView.button(grpSequences, SWT.PUSH, "Import", 10, 212, 75, this::importSequence);
		MainConfigurationView.button(grpSequences, SWT.PUSH, "Export", 90, 212, 75, () -> {
			if(fetched(true))
				seq.export(this);
		});
		MainConfigurationView.button(grpSequences, SWT.PUSH, "Print", 170, 212, 75, () -> {
			if(fetched(true))
				seq.print(this);
		});
		Label lblSlot = new Label(grpSequences, SWT.NONE);
		lblSlot.setText("Slot");
		lblSlot.setBounds(10, 248, 30, 20);
		spinnerSlot = new Spinner(grpSequences, SWT.BORDER);
		spinnerSlot.setValues(1, 1, 99, 0, 1, 10);
		spinnerSlot.setBounds(45, 244, 60, 25);
		MainConfigurationView.button(grpSequences, SWT.PUSH, "Save in Tester", 115, 244, 130, this::saveInTester).setEnabled(UserSettings.permissions.save_sequence_in_tester);
		lblDefault = new Label(grpSequences, SWT.NONE);
		lblDefault.setBounds(10, 278, 234, 20);

		Group grpSteps = MainConfigurationView.group(this, "Steps", 10, 350, 258, 340);
		listSteps = new List(grpSteps, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		listSteps.setBounds(10, 10, 234, 150);
		listSteps.addListener(SWT.Selection, e -> {
			if(fetched(false))
				editStep(listSteps.getSelectionIndex());
			else
				listSteps.select(seq.steps.indexOf(editing));
		});
		comboTypes = new Combo(grpSteps, SWT.READ_ONLY);
		comboTypes.setBounds(10, 168, 234, 23);
		MainConfigurationView.button(grpSteps, SWT.PUSH, "Add", 10, 206, 75, () -> stepAction("Add"));
		MainConfigurationView.button(grpSteps, SWT.PUSH, "Insert", 90, 206, 75, () -> stepAction("Insert"));
		MainConfigurationView.button(grpSteps, SWT.PUSH, "Replace", 170, 206, 75, () -> stepAction("Replace"));
		MainConfigurationView.button(grpSteps, SWT.PUSH, "Copy", 10, 238, 75, () -> stepAction("Copy"));
		MainConfigurationView.button(grpSteps, SWT.PUSH, "Delete Step", 90, 238, 155, this::deleteStep);
		MainConfigurationView.button(grpSteps, SWT.PUSH, "Move Up", 10, 270, 115, () -> move(-1));
		MainConfigurationView.button(grpSteps, SWT.PUSH, "Move Down", 130, 270, 115, () -> move(1));

		tabs = new TabFolder(this, SWT.NONE);
		tabs.setBounds(278, 0, 980, 665);
		tabStep = new TabItem(tabs, SWT.NONE);
		tabStep.setText("Step");
		tabTester = new TabItem(tabs, SWT.NONE);
		tabTester.setText("Tester Settings");
		tabDut = new TabItem(tabs, SWT.NONE);
		tabDut.setText("DUT Settings");
		tabReport = new TabItem(tabs, SWT.NONE);
		tabReport.setText("Report Settings");
		// The first editors are made before the tabs have their size: the Step editor takes it
		// when the view gets its own.
		addListener(SWT.Resize, e -> tabStep.setControl(tabStep.getControl()));

		lblStatus = new Label(this, SWT.NONE);
		lblStatus.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		lblStatus.setBounds(278, 670, 980, 20);

		refreshList();
		if(Arrays.asList(listSequences.getItems()).contains(UserSettings.test_name))
			load(UserSettings.test_name);
		else
			newSequence();
	}

	private void status(String s)
	{
		lblStatus.setText(s);
	}

	private void refreshList()
	{
		listSequences.setItems(TestSequence.getNames());
		// A GTK list that takes the focus with no cursor row selects its first row: a cursor on
		// row 0 with nothing selected leaves loading to the user's choice of a name.
		listSequences.setSelection(0);
		listSequences.deselectAll();
		lblDefault.setText("Default: " + UserSettings.test_name);
		if(seq != null)
			listSequences.setSelection(new String[]{seq.loaded_name});
	}

	private void refreshSteps(int selected)
	{
		listSteps.removeAll();
		for(int i = 0; i < seq.num_steps; i++)
		{
			TestStep s = seq.getStep(i);
			listSteps.add((i + 1) + ". " + s.getName() + " - " + s.stepSummary());
		}
		listSteps.select(selected);
	}

	private static void setEditor(TabItem tab, Control editor)
	{
		Control old = tab.getControl();
		tab.setControl(editor);
		if(old != null)
			old.dispose();
	}

	// Puts a sequence into the view.
	private void show(TestSequence s)
	{
		seq = s;
		comboTypes.setItems(seq.getStepTypes());
		comboTypes.select(0);
		setEditor(tabTester, seq.tester_settings.editor(tabs));
		setEditor(tabDut, seq.dut_settings.editor(tabs, seq.loaded_name));
		setEditor(tabReport, seq.report_settings.editor(tabs));
		editStep(seq.num_steps > 0 ? 0 : -1);
		tabs.setSelection(tabStep);
		refreshList();
	}

	// Shows the editor of step i (none for -1); the shown one must have been fetched.
	private void editStep(int i)
	{
		editing = (i < 0) ? null : seq.getStep(i);
		setEditor(tabStep, (editing == null) ? null : editing.editor(tabs, seq.tester_settings));
		refreshSteps(i);
	}

	/**
	 * Reads the step editor (and with all, the settings editors) into the sequence; the step read
	 * becomes the template of the next new step of its type. False when a field does not read.
	 */
	private boolean fetched(boolean all)
	{
		try
		{
			if(editing != null)
			{
				editing.fetch();
				seq.cacheStep(editing);
			}
			if(all)
			{
				seq.tester_settings.fetch();
				seq.dut_settings.fetch();
				seq.report_settings.fetch();
			}
			return true;
		}
		catch(RuntimeException e)
		{
			status("A field does not hold a valid value: " + e.getMessage());
			return false;
		}
	}

	// The configuration in use: its series for new sequences, its switches for every sequence.
	private SystemConfiguration configuration()
	{
		cfg = SystemConfiguration.load(UserSettings.configuration_name);
		return cfg;
	}

	// Gives s the configuration's switches when it uses some, as TestSequence.load(name, configuration) does.
	private TestSequence adapt(TestSequence s)
	{
		s.switch_interface = cfg.switch_control;
		if(cfg.use_switches)
		{
			s.switch_model = cfg.switches[0].model;
			s.num_switches = cfg.num_switches;
			for(TestStep t : s.steps)
				t.fixupSwitch(s.series, s.switch_model, s.num_switches, s.switch_interface);
		}
		return s;
	}

	private void newSequence()
	{
		boolean none = configuration().series.isEmpty();
		show(adapt(none ? new TestSequence() : new TestSequence(cfg.series)));
		status(none ? "No configuration is selected: this is a " + seq.series + " sequence." : "New " + cfg.series + " sequence");
	}

	private void load(String name)
	{
		show(TestSequence.load(name, configuration()));
		status("Loaded " + name);
		if(!seq.validateSwitchConfiguration(cfg))
		{
			MessageBox mb = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.OK);
			mb.setText("Warning");
			mb.setMessage("The switch steps of " + name + " do not suit the switches of the configuration in use.");
			mb.open();
		}
	}

	private void importSequence()
	{
		configuration();
		TestSequence s;
		try
		{
			s = TestSequence.Import(this, cfg.use_switches ? cfg.switches[0].model : "", cfg.use_switches ? cfg.num_switches : 0, cfg.switch_control);
		}
		catch(RuntimeException e)
		{
			status("The file does not hold a sequence this program reads: " + e);
			return;
		}
		if(s != null)
		{
			show(adapt(s));
			status("Imported a " + s.series + " sequence of " + s.num_steps + " steps: save it to keep it.");
		}
	}

	private void save(boolean as)
	{
		if(!fetched(true))
			return;
		refreshSteps(seq.steps.indexOf(editing));
		if(!as && !seq.loaded_name.isEmpty())
		{
			status(seq.save() == 0 ? "Saved " + seq.loaded_name : "Cannot save " + seq.loaded_name);
			return;
		}
		ConfigurationPromptName p = new ConfigurationPromptName(getShell());
		p.setText("Name the sequence");
		int r = p.open();
		String n = p.getName().trim();
		p.close();
		if(r != SWT.OK)
			return;
		if(n.isEmpty())
			status("A sequence needs a name.");
		else if(seq.saveAs(n) != 0)
			status("Cannot save as " + n + ": the name is taken.");
		else
		{
			setEditor(tabDut, seq.dut_settings.editor(tabs, n));
			refreshList();
			status("Saved " + n);
		}
	}

	private void delete()
	{
		if(seq.loaded_name.isEmpty())
			return;
		seq.delete();
		if(seq.loaded_name.equals(UserSettings.test_name))
			UserSettings.test_name = "";
		String n = seq.loaded_name;
		newSequence();
		status("Deleted " + n);
	}

	// Kept in the user's settings when the program closes.
	private void select()
	{
		if(seq.loaded_name.isEmpty())
			status("Save the sequence first.");
		else
		{
			UserSettings.test_name = seq.loaded_name;
			refreshList();
		}
	}

	// Add, Insert (before the selected step), Replace (the selected step): a new step of the chosen
	// type; Copy: a copy of the selected step after it.
	private void stepAction(String action)
	{
		int i = listSteps.getSelectionIndex();
		if((i < 0 && !action.equals("Add")) || !fetched(false))
			return;
		TestStep s = action.equals("Copy") ? seq.copyStep(seq.getStep(i)) : seq.newStep(comboTypes.getText());
		switch(action)
		{
			case "Add":
				i = seq.addStep(s);
				break;
			case "Insert":
				seq.insertStep(i, s);
				break;
			case "Replace":
				seq.replaceStep(i, s);
				break;
			default:
				seq.insertStep(++i, s);
		}
		editStep(i);
	}

	private void deleteStep()
	{
		int i = listSteps.getSelectionIndex();
		if(i < 0)
			return;
		seq.deleteStep(seq.getStep(i));
		editStep(Math.min(i, seq.num_steps - 1));
	}

	private void move(int by)
	{
		int i = listSteps.getSelectionIndex();
		int j = i + by;
		if(i < 0 || j < 0 || j >= seq.num_steps || !fetched(false))
			return;
		TestStep s = seq.getStep(i);
		seq.replaceStep(i, seq.getStep(j));
		seq.replaceStep(j, s);
		refreshSteps(j);
	}

	// Sends the sequence to the tester on a worker thread, as the configuration's verify does.
	private void saveInTester()
	{
		if(!fetched(true))
			return;
		final TestSequence s = seq;
		final SystemConfiguration c = configuration();
		final String slot = spinnerSlot.getText();
		final Display display = getDisplay();
		status("Saving in the tester...");
		new Thread(() -> {
			String r = sendToTester(s, c, slot);
			display.asyncExec(() -> {
				if(!isDisposed())
					status(r);
			});
		}).start();
	}

	// Sends a command and reads *err?: the tester's error code, -1 for no reply.
	private static int command(Interface io, String cmd)
	{
		if(cmd.isEmpty())
			return 0;
		io.sendCommand(cmd);
		io.sendCommand("*err?");
		String r = io.getResponse(100);
		return (r == null) ? -1 : Integer.parseInt(r.trim());
	}

	/**
	 * Loads the sequence into the tester (its switches, settings and steps) and has the tester keep
	 * it under its name in the slot. Returns the outcome to show.
	 */
	static String sendToTester(TestSequence s, SystemConfiguration c, String slot)
	{
		Interface io = InterfaceFactory.getIo(c.tester_interface);
		if(io.open(c.tester_settings) != 0)
			return io.strerror();
		int err = command(io, s.tester.configureSwitches(c));
		if(err == 0)
			err = command(io, s.tester_settings.configurationCommands());
		if(err == 0)
			err = command(io, s.tester.clearSequence());
		for(int i = 0; err == 0 && i < s.num_steps; i++)
			err = s.sendStep(io, i);
		if(err == 0)
			err = command(io, s.tester.saveSequence(s.loaded_name, slot));
		io.close();
		if(err < 0)
			return "The tester does not answer.";
		return (err == 0) ? "Saved in the tester in slot " + slot : "The tester refused: " + s.tester.strerror(err);
	}
}
