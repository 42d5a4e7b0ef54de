/*
 * Provides an SWT panel for editing station configurations: the saved ones in a list, the tester
 * series and the interface that reaches the tester, and the switch matrices. One
 * SystemConfiguration, cfg, is the working copy. show copies it into the widgets and fetch copies
 * the widgets back into it, and save, verify and switch edits all depend on that pairing.
 * tester_model holds the model returned by the last verify; while it is set, saving requires the
 * tester to accept the switches. Verification runs on its own thread and hands its reply back to
 * the UI thread through the Display.
 */
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * The test station's configurations: list, make one the user's default, new, save, save as and
 * delete; the tester series and the interface that reaches it (verified with *idn?); the switch
 * matrices, each one's interface edited with ConfigurationEditSwitch.
 */
public class MainConfigurationView extends Composite {
	// In the order of InterfaceFactory.physical_interface_t and of switch_control_t.
	private static final String[] IFACE_NAMES = {"RS-232", "Ethernet", "GPIB", "USB"};
	private static final String[] CONTROL_NAMES = {"Tester VICL", "Tester RS-232", "Tester TCP/IP", "Tester internal", "Computer"};
	/**
	 * IFACES, IFACE_NAMES, btnIface and panels share one index, so index k names the same
	 * interface in every array.
	 */
	private static final InterfaceFactory.physical_interface_t[] IFACES = InterfaceFactory.physical_interface_t.values();

	private SystemConfiguration cfg;
	private String tester_model = "";	// model read by the last verify, "" when none

	private List listConfigs;
	private List listSwitches;
	private Label lblDefault;
	private Label lblVerify;
	private Label lblStatus;
	private Group grpTester;
	private Group grpSwitches;
	private Combo comboSeries;
	private Combo comboPort;
	private Combo comboBaud;
	private Combo comboUsb;
	private Combo comboModel;
	private Combo comboControl;
	private Text textHost;
	private Spinner spinnerBoard;
	private Spinner spinnerAddress;
	private Button btnUseSwitches;
	/**
	 * One radio button and one settings panel per interface value, in enum order.
	 */
	private Button[] btnIface = new Button[IFACES.length];
	private Composite[] panels = new Composite[IFACES.length];

	/**
	 * Push buttons get a height of 25 and radio and check buttons 16. action may be null, in which
	 * case no listener is added.
	 */
	static Button button(Composite parent, int style, String text, int x, int y, int w, Runnable action)
	{
		Button b = new Button(parent, style);
		b.setText(text);
		b.setBounds(x, y, w, (style == SWT.PUSH) ? 25 : 16);
		if(action != null)
			b.addListener(SWT.Selection, e -> action.run());
		return b;
	}

	private static Label label(Composite parent, String text, int x, int y, int w)
	{
		Label l = new Label(parent, SWT.NONE);
		l.setText(text);
		l.setBounds(x, y, w, 20);
		return l;
	}

	static Group group(Composite parent, String text, int x, int y, int w, int h)
	{
		Group g = new Group(parent, SWT.BORDER);
		g.setForeground(SWTResourceManager.getColor(0, 121, 193));
		g.setText(text);
		g.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		g.setBackground(SWTResourceManager.getColor(192, 192, 192));
		g.setBounds(x, y, w, h);
		return g;
	}

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public MainConfigurationView(Composite parent, int style) {
		super(parent, style);
		// Without the edit permission the editing buttons and groups are disabled, but
		// configurations can still be browsed.
		boolean edit = UserSettings.permissions.create_edit_configuration;

		Group grpConfigs = group(this, "Configurations", 10, 0, 258, 454);
		listConfigs = new List(grpConfigs, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		listConfigs.setBounds(10, 30, 234, 290);
		// Choosing a list entry loads it from storage and replaces cfg, so any unsaved edits are
		// dropped.
		listConfigs.addListener(SWT.Selection, e -> {
			if(listConfigs.getSelectionIndex() != -1)
				show(SystemConfiguration.load(listConfigs.getItem(listConfigs.getSelectionIndex())));
		});
		button(grpConfigs, SWT.PUSH, "New", 10, 330, 75, this::newConfiguration).setEnabled(edit);
		button(grpConfigs, SWT.PUSH, "Save", 90, 330, 75, () -> save(false)).setEnabled(edit);
		button(grpConfigs, SWT.PUSH, "Save As", 170, 330, 75, () -> save(true)).setEnabled(edit);
		button(grpConfigs, SWT.PUSH, "Delete", 10, 362, 75, this::delete).setEnabled(edit);
		button(grpConfigs, SWT.PUSH, "Select as Default", 90, 362, 155, this::select).setEnabled(UserSettings.permissions.select_configuration);
		lblDefault = label(grpConfigs, "", 10, 400, 234);

		grpTester = group(this, "Tester", 291, 0, 406, 180);
		label(grpTester, "Series", 10, 35, 60);
		comboSeries = new Combo(grpTester, SWT.READ_ONLY);
		comboSeries.setItems(Tester.getTesterSeriesList());
		comboSeries.setBounds(80, 32, 120, 23);
		// The model read from the previous series no longer applies after a series change, so it
		// is cleared before the switch models are refilled.
		comboSeries.addListener(SWT.Selection, e -> {
			tester_model = "";
			setModels(comboSeries.getText());
		});
		int x = 10;
		// x only advances for visible buttons, so a hidden GPIB button leaves no gap. Without GPIB
		// the buttons sit at 10, 100 and 190, with USB taking 190 rather than 280.
		for(int i = 0; i < IFACES.length; i++)
		{
			final int k = i;
			btnIface[i] = button(grpTester, SWT.RADIO, IFACE_NAMES[i], x, 72, 80, () -> {
				if(btnIface[k].getSelection())
				{
					cfg.tester_interface = IFACES[k];
					showInterface();
				}
			});
			panels[i] = new Composite(grpTester, SWT.NONE);
			// All panels share the same bounds; showInterface makes exactly the selected one
			// visible.
			panels[i].setBounds(10, 100, 386, 30);
			// GPIB is offered only where its driver is present.
			boolean shown = IFACES[i] != InterfaceFactory.physical_interface_t.physical_gpib || InterfaceFactory.haveGpib();
			btnIface[i].setVisible(shown);
			if(shown)
				x += 90;
		}
		comboPort = new Combo(panels[0], SWT.READ_ONLY);
		comboPort.setBounds(0, 0, 150, 23);
		// The baud combo is editable rather than read-only, so a rate outside the list can be
		// typed.
		comboBaud = new Combo(panels[0], SWT.NONE);
		comboBaud.setItems(new String[]{"9600", "19200", "57600", "115200"});
		comboBaud.setBounds(160, 0, 100, 23);
		label(panels[1], "Host", 0, 3, 40);
		textHost = new Text(panels[1], SWT.BORDER);
		textHost.setBounds(45, 0, 200, 23);
		label(panels[2], "Board", 0, 3, 45);
		spinnerBoard = new Spinner(panels[2], SWT.BORDER);
		// setValues takes the selection, minimum, maximum, digits, increment and page increment.
		// Board runs from 0 to MAX_BOARD, and address runs from 1 to 30 with a page step of 5.
		spinnerBoard.setValues(0, 0, Ni4882.MAX_BOARD, 0, 1, 1);
		spinnerBoard.setBounds(50, 0, 60, 23);
		label(panels[2], "Address", 125, 3, 60);
		spinnerAddress = new Spinner(panels[2], SWT.BORDER);
		spinnerAddress.setValues(1, 1, 30, 0, 1, 5);
		spinnerAddress.setBounds(190, 0, 60, 23);
		label(panels[3], "Serial", 0, 3, 45);
		comboUsb = new Combo(panels[3], SWT.READ_ONLY);
		comboUsb.setBounds(50, 0, 200, 23);
		grpTester.setEnabled(edit);

		button(this, SWT.PUSH, "Verify", 291, 190, 75, this::verify).setEnabled(UserSettings.permissions.test_communications);
		lblVerify = label(this, "", 376, 193, 321);
		lblVerify.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));

		grpSwitches = group(this, "Switches", 291, 225, 406, 229);
		btnUseSwitches = button(grpSwitches, SWT.CHECK, "Use switches", 10, 32, 150, this::enableSwitches);
		label(grpSwitches, "Model", 10, 62, 50);
		comboModel = new Combo(grpSwitches, SWT.READ_ONLY);
		comboModel.setBounds(65, 59, 120, 23);
		label(grpSwitches, "Driven by", 200, 62, 70);
		comboControl = new Combo(grpSwitches, SWT.READ_ONLY);
		comboControl.setItems(CONTROL_NAMES);
		comboControl.setBounds(275, 59, 120, 23);
		listSwitches = new List(grpSwitches, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		listSwitches.setBounds(10, 95, 270, 90);
		// Passing num_switches as the index makes setSwitch append a new switch instead of
		// replacing one.
		button(grpSwitches, SWT.PUSH, "Add...", 290, 95, 100, () -> editSwitch(cfg.num_switches));
		button(grpSwitches, SWT.PUSH, "Edit...", 290, 128, 100, () -> {
			if(listSwitches.getSelectionIndex() != -1)
				editSwitch(listSwitches.getSelectionIndex());
		});
		grpSwitches.setEnabled(edit);

		lblStatus = label(this, "", 10, 462, 687);
		lblStatus.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));

		refreshList();
		// Starts on the user's default configuration when it is still stored; otherwise a blank
		// one is shown.
		if(Arrays.asList(listConfigs.getItems()).contains(UserSettings.configuration_name))
		{
			show(SystemConfiguration.load(UserSettings.configuration_name));
			listConfigs.setSelection(new String[]{UserSettings.configuration_name});
		}
		else
			newConfiguration();
	}

	private void refreshList()
	{
		// Every call reloads the names from storage and refreshes the "Default:" label from
		// UserSettings.
		listConfigs.setItems(SystemConfiguration.getNames());
		// As in the Sequences view: the cursor row keeps GTK from selecting a row on focus.
		listConfigs.setSelection(0);
		listConfigs.deselectAll();
		lblDefault.setText("Default: " + UserSettings.configuration_name);
	}

	private void status(String s)
	{
		lblStatus.setText(s);
	}

	// V75/V76/V77 switching cards go only in V7x testers.
	private void setModels(String series)
	{
		// Keeps the current model when it is still offered. Otherwise the first model is selected,
		// so leaving V7x with "V75/V76/V77" selected falls back to "948i".
		String m = comboModel.getText();
		comboModel.setItems(series.equals("V7x") ? new String[]{"948i", "964i", "M10x", "V75/V76/V77"} : new String[]{"948i", "964i", "M10x"});
		comboModel.setText(m);
		if(comboModel.getSelectionIndex() == -1)
			comboModel.select(0);
	}

	private void newConfiguration()
	{
		// A new configuration starts on the first series, and the list loses its selection so no
		// stored entry looks loaded.
		SystemConfiguration c = new SystemConfiguration();
		c.series = Tester.getTesterSeriesList()[0];
		show(c);
		listConfigs.deselectAll();
	}

	// Puts a configuration into the widgets.
	private void show(SystemConfiguration c)
	{
		// show replaces cfg rather than copying it, so later edits change the object that was
		// passed in.
		cfg = c;
		tester_model = "";
		lblVerify.setText("");
		comboSeries.setText(cfg.series);
		setModels(cfg.series);
		// Only the first switch's model is shown; fetch writes the chosen model into every switch.
		comboModel.setText(cfg.switches[0].model);
		String[] s = cfg.tester_settings;
		// tester_settings holds two strings per interface, as fetch writes them: port and baud,
		// host and "", board and address, or USB serial and "". The port and the USB serial are
		// filled later in showInterface, which first re-reads the devices present.
		switch(cfg.tester_interface)
		{
			case physical_rs232:
				comboBaud.setText(s[1]);
				break;
			case physical_ethernet:
				textHost.setText(s[0]);
				break;
			case physical_gpib:
				// GPIB values are stored as decimal text, just as Spinner.getText returns them in
				// fetch.
				spinnerBoard.setSelection(Integer.parseInt(s[0]));
				spinnerAddress.setSelection(Integer.parseInt(s[1]));
				break;
			default:
				break;
		}
		showInterface();
		btnUseSwitches.setSelection(cfg.use_switches);
		// The combo's items follow the switch_control_t order, so the ordinal is the item index.
		comboControl.select(cfg.switch_control.ordinal());
		showSwitches();
		// Runs last so that the switch widgets follow the checkbox state that has just been set.
		enableSwitches();
	}

	// Shows the controls of the chosen interface, with the ports and devices present now.
	private void showInterface()
	{
		int k = cfg.tester_interface.ordinal();
		for(int i = 0; i < IFACES.length; i++)
		{
			btnIface[i].setSelection(i == k);
			panels[i].setVisible(i == k);
		}
		// Only RS-232 (index 0) and USB (index 3) pick from a list of devices present; the other
		// interfaces have no list.
		Combo c = (k == 0) ? comboPort : (k == 3) ? comboUsb : null;
		if(c != null)
		{
			String[] list = (k == 0) ? InterfaceFactory.getRs232PortList() : InterfaceFactory.getUsbDeviceList();
			c.setItems(list == null ? new String[0] : list);
			// The stored port is chosen if it is present; otherwise the first present one is. For
			// example, a saved COM3 with only COM1 and COM4 present becomes COM1.
			c.setText(cfg.tester_settings[0]);
			if(c.getSelectionIndex() == -1 && c.getItemCount() > 0)
				c.select(0);
		}
		// An empty baud box is given 115200.
		if(comboBaud.getText().isEmpty())
			comboBaud.setText("115200");
	}

	private void enableSwitches()
	{
		boolean on = btnUseSwitches.getSelection();
		// Every child of the switch group except the checkbox follows the checkbox, including the
		// list and the Add and Edit buttons.
		for(org.eclipse.swt.widgets.Control c : grpSwitches.getChildren())
			if(c != btnUseSwitches)
				c.setEnabled(on);
	}

	private void showSwitches()
	{
		listSwitches.removeAll();
		// Only the first num_switches entries are listed; switches[0] can be a placeholder that
		// only carries the model. An entry reads like "#1 RS-232 COM1 115200", and trim drops the
		// trailing space when the second setting is "".
		for(int i = 0; i < cfg.num_switches; i++)
		{
			SwitchSettings s = cfg.switches[i];
			listSwitches.add("#" + (i + 1) + " " + IFACE_NAMES[s.pc_interface.ordinal()] + " " + String.join(" ", s.isettings).trim());
		}
	}

	// Reads the widgets into cfg.
	private void fetch()
	{
		cfg.series = comboSeries.getText();
		// Only the active interface's widgets are read, so values typed under other interfaces are
		// not kept in cfg.
		switch(cfg.tester_interface)
		{
			case physical_rs232:
				cfg.tester_settings = new String[]{comboPort.getText(), comboBaud.getText()};
				break;
			case physical_ethernet:
				cfg.tester_settings = new String[]{textHost.getText().trim(), ""};
				break;
			case physical_gpib:
				cfg.tester_settings = new String[]{spinnerBoard.getText(), spinnerAddress.getText()};
				break;
			case physical_usb:
				cfg.tester_settings = new String[]{comboUsb.getText(), ""};
				break;
		}
		cfg.use_switches = btnUseSwitches.getSelection();
		// show always selects an item, so the selection index here is a valid ordinal.
		cfg.switch_control = switch_control_t.values()[comboControl.getSelectionIndex()];
		// Every switch, including the placeholder, gets the same model, because the panel offers a
		// single model for all of them.
		for(SwitchSettings s : cfg.switches)
			s.model = comboModel.getText();
	}

	private void editSwitch(int i)
	{
		String[] ports = InterfaceFactory.getRs232PortList();
		// An existing switch is edited as stored. A new one defaults to RS-232 on the first port
		// present, or "" when none is present, at 115200.
		SwitchSettings s = (i < cfg.num_switches) ? cfg.switches[i] : new SwitchSettings(InterfaceFactory.physical_interface_t.physical_rs232,
				comboModel.getText(), new String[]{(ports == null) ? "" : ports[0], "115200"});
		ConfigurationEditSwitch d = new ConfigurationEditSwitch(getShell(), ports, comboModel.getText(), i + 1, s.pc_interface, s.isettings);
		int r = d.open();
		// setSwitch ignores any result other than OK and DEL, so a cancelled dialog changes
		// nothing.
		setSwitch(i, r, d.getInterface(), d.getSettings());
		d.close();
	}

	/**
	 * The result of the switch dialog for switch i (i == num_switches adds one): SWT.OK stores the
	 * interface and its settings, SWT.DEL removes the switch. switches[0] is kept even when none is
	 * in use, since it carries the model.
	 */
	private void setSwitch(int i, int result, InterfaceFactory.physical_interface_t pi, String[] settings)
	{
		// Works on the switches in use only, leaving out the placeholder that exists when
		// num_switches is 0.
		ArrayList<SwitchSettings> l = new ArrayList<>(Arrays.asList(cfg.switches).subList(0, cfg.num_switches));
		if(result == SWT.OK)
		{
			SwitchSettings s = new SwitchSettings(pi, comboModel.getText(), settings);
			// With two switches, i = 1 replaces the second switch and i = 2 appends a third.
			if(i < l.size())
				l.set(i, s);
			else
				l.add(s);
		}
		else if(result == SWT.DEL && i < l.size())
			l.remove(i);
		else
			return;
		// The count is taken before the placeholder is added. Deleting the only switch gives
		// num_switches 0 with switches holding a single placeholder.
		cfg.num_switches = l.size();
		if(l.isEmpty())
			l.add(new SwitchSettings(InterfaceFactory.physical_interface_t.physical_rs232, comboModel.getText()));
		cfg.switches = l.toArray(new SwitchSettings[0]);
		showSwitches();
	}

	private boolean switchingValid()
	{
		// With no verified model there is nothing to check against, so any switch setup passes.
		return tester_model.isEmpty() || Tester.makeTester(cfg.series).switchingValid(tester_model, cfg);
	}

	private void save(boolean as)
	{
		// fetch runs first, so both the check and the save see what is on screen.
		fetch();
		if(!switchingValid())
		{
			status("The switches do not suit the " + tester_model + " tester.");
			return;
		}
		// A plain save overwrites the configuration under its own name. An unnamed configuration
		// always goes through the name prompt, just like Save As.
		if(!as && !cfg.name.isEmpty())
		{
			status(cfg.save() == 0 ? "Saved " + cfg.name : "Cannot save " + cfg.name);
			return;
		}
		ConfigurationPromptName p = new ConfigurationPromptName(getShell());
		int r = p.open();
		// The name is read and trimmed before the prompt is closed, so a name of only spaces
		// counts as empty.
		String n = p.getName().trim();
		p.close();
		if(r == SWT.OK)
			saveAs(n);
	}

	// The OK path of the name prompt.
	private void saveAs(String n)
	{
		if(n.isEmpty())
			status("A configuration needs a name.");
		else if(cfg.saveAs(n) != 0)
			status("Cannot save as " + n + ": the name is taken.");
		else
		{
			// The list is refreshed first so that the new name exists when it is selected.
			refreshList();
			listConfigs.setSelection(new String[]{n});
			status("Saved " + n);
		}
	}

	private void delete()
	{
		// An unsaved configuration, or a delete that returns nonzero, leaves everything as it was
		// with no message.
		if(cfg.name.isEmpty() || cfg.delete() != 0)
			return;
		// A deleted default stops being the default, so the "Default:" label shown by refreshList
		// is blank.
		if(cfg.name.equals(UserSettings.configuration_name))
			UserSettings.configuration_name = "";
		status("Deleted " + cfg.name);
		refreshList();
		newConfiguration();
	}

	// Kept in the user's settings when the program closes.
	private void select()
	{
		if(cfg.name.isEmpty())
			status("Save the configuration first.");
		else
		{
			// refreshList resets the list selection, so the chosen configuration is selected again
			// afterwards.
			UserSettings.configuration_name = cfg.name;
			refreshList();
			listConfigs.setSelection(new String[]{cfg.name});
		}
	}

	// Asks the tester for its identity on a worker thread, as the switch dialog does.
	private void verify()
	{
		// The settings are cloned so that the worker uses its own array even if the widgets change
		// while it runs.
		fetch();
		final Interface io = InterfaceFactory.getIo(cfg.tester_interface);
		final String[] args = cfg.tester_settings.clone();
		final Display display = getDisplay();
		lblVerify.setForeground(SWTResourceManager.getColor(0, 0, 0));
		lblVerify.setText("Verifying...");
		// The blocking I/O happens off the UI thread; the worker touches no widgets and leaves all
		// display updates to asyncExec.
		new Thread(() -> {
			String reply = null, error = null;
			if(io.open(args) == 0)
			{
				io.sendCommand("*idn?");
				reply = io.getResponse(100);
				io.close();
			}
			else
				error = io.strerror();
			final String rp = reply, er = error;
			// The view may have been disposed by the time the reply arrives, so showVerify is
			// skipped in that case.
			display.asyncExec(() -> {
				if(!isDisposed())
					showVerify(rp, er);
			});
		}).start();
	}

	private void showVerify(String reply, String error)
	{
		// A reply lists maker, model, serial and version, separated by commas.
		String[] f = (reply == null) ? new String[0] : reply.split(",");
		// At least three comma-separated fields count as an identity. "MAKER, M1, 42, 1.0" shows
		// "Model: M1 SN: 42", with the leading spaces kept, and stores the trimmed "M1".
		boolean ok = f.length >= 3;
		String text = (error != null) ? error : (reply == null) ? "No reply" : ok ? "Model:" + f[1] + " SN:" + f[2] : "Reply:" + reply;
		// A failed or unreadable verify clears tester_model, which lifts the switch check on save.
		tester_model = ok ? f[1].trim() : "";
		if(ok && !switchingValid())
		{
			ok = false;
			text += ": the switches do not suit it";
		}
		lblVerify.setForeground(ok ? SWTResourceManager.getColor(0, 128, 0) : SWTResourceManager.getColor(255, 0, 0));
		lblVerify.setText(text);
	}
}
