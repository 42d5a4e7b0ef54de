/*
 * Runs a test step that sets relay banks on one or more switch units, in one of two ways. If
 * configureIo has installed PC interfaces, addStep asks the tester for a hold step, and monitor
 * then drives the units itself. Otherwise addStep returns an "add,switch" command for the tester
 * to run, and monitor only reports progress. addStep resets switch_phase to PRE, and monitor later
 * moves it forward, so addStep must run before monitor. The model string selects the editor, the
 * fetch routine, the command layout and the report format.
 */
import org.eclipse.swt.widgets.Composite;

public class Switch extends TestStep {
	public enum switch_phase_t {
		switch_phase_PRE, switch_phase_POST, switch_phase_DONE
	};

	// card_type: 0=none, CARD_FAST, CARD_RAMP, CARD_TIME
	static final int CARD_NONE = 0;
	static final int CARD_FAST = 1;
	static final int CARD_RAMP = 2;
	static final int CARD_TIME = 3;

	String id = "Switch";               // step type name
	String model;
	int num_units;
	SwitchUnitInfo[] unit_info;
	double pre_delay;
	double post_delay;

	/**
	 * The transient fields are not part of the step's serialized settings. The constructor and
	 * fixupSwitch set tester_series and allow_delays, addStep sets switch_phase, and monitor sets
	 * post_time.
	 */
	transient String tester_series;
	transient boolean allow_delays;
	transient switch_phase_t switch_phase;
	transient long post_time;

	// MONITORING - interface for switch units
	static transient Interface[] switch_io;

	public Switch(String series, String model,int num_units,switch_control_t itype) {
		super();
		this.model = model;
		this.num_units = num_units;
		this.tester_series = series;
		pre_delay = 0.05;
		post_delay = 0.25;

		unit_info = new SwitchUnitInfo[num_units];
		for(int i=0;i<num_units;i++) {
			unit_info[i] = new SwitchUnitInfo();
		}
		// Delays are disallowed only for a V7x series switched by something other than the
		// computer; fixupSwitch repeats this rule.
		boolean can_delay = true;
		if (series.equals("V7x") && itype != switch_control_t.switch_control_computer)
			can_delay = false;
		allow_delays = can_delay;
	}

	@Override
	public String getType() {   // must match class name
		return "Switch";
	}

	@Override
	public Composite editor(Composite parent, TesterSettings tester) {
		// "M10x" reuses the 964i editor. An unrecognised model returns null.
		Composite e = null;
		if (model == null)
			model = "";
		switch (model) {
		case "":
			e = SwitchNone_Edit.editor(parent, tester, this);
			break;
		case "964i":
			e = Switch964i_Edit.editor(parent, tester, this);
			break;
		case "M10x":
			e = Switch964i_Edit.editor(parent, tester, this); // same switcher layout
			break;
		case "948i":
			e = Switch948i_Edit.editor(parent, tester, this);
			break;
		case "V75/V76/V77":
			e = SwitchV7x_Edit.editor(parent, tester, this);
			break;
		}
		return e;
	}

	@Override
	public void fetch() {
		if (model == null)
			model = "";
		switch (model) {
		case "":
			break;
		case "964i":
			Switch964i_Edit.fetch(this);
			break;
		case "M10x":
			Switch964i_Edit.fetch(this); // same switcher layout
			break;
		case "948i":
			Switch948i_Edit.fetch(this);
			break;
		case "V75/V76/V77":
			SwitchV7x_Edit.fetch(this);
			break;
		}
	}

	@Override
	public String addStep(TesterSettings settings, Tester tester) {
		String command = "";

		switch_phase = switch_phase_t.switch_phase_PRE;
		// With no model or no units, the step becomes a plain pause of pre_delay + 2 + post_delay,
		// which is 2.3 with the default delays.
		if (!model.isEmpty() && num_units != 0) {
			if (switch_io != null) { // PC switch path
				// With the default delays and two units, the hold length is 0.05 + 3 + 0.25 + 100
				// = 103.3. The hold keeps the tester waiting while monitor times the relays.
				double delay = pre_delay + num_units*1.5 + post_delay + 100;
				command = tester.addHoldStep(delay, "Switching\r\nRelays", true);
				System.out.println("PC Switch: " + command);
			} else if (model.equals("V75/V76/V77")) {
				command = "add,switch," +
				unit_info[0].banks[0] + "," + unit_info[0].banks[1] + "," + 
				unit_info[0].banks[2];
			} else if (tester_series.equals("V7x")) {
				// On a V7x tester with other models, the command carries no delays, only eight
				// banks per unit in index order.
				command = "add,switch";
				for(int i=0;i<num_units;i++) {
					String r = "," + unit_info[i].banks[0] +
					"," + unit_info[i].banks[1] +
					"," + unit_info[i].banks[2] +
					"," + unit_info[i].banks[3] +
					"," + unit_info[i].banks[4] +
					"," + unit_info[i].banks[5] +
					"," + unit_info[i].banks[6] +
					"," + unit_info[i].banks[7];
					command+=r;
				}
			} else {
				// The default layout puts both delays first, then the bank values.
				command = "add,switch" + "," + pre_delay + "," + post_delay;

				if (!model.equals("948i"))
					for(int i=0;i<num_units;i++) {
						String r = "," + unit_info[i].banks[0] +
						"," + unit_info[i].banks[1] +
						"," + unit_info[i].banks[2] +
						"," + unit_info[i].banks[3] +
						"," + unit_info[i].banks[4] +
						"," + unit_info[i].banks[5] +
						"," + unit_info[i].banks[6] +
						"," + unit_info[i].banks[7];
						command+=r;
					}
				else {
					// 948i sends only unit 0, banks 1 to 7 (banks[7] is its "Bank 0").
					String r = "," + unit_info[0].banks[1] +
					"," + unit_info[0].banks[2] +
					"," + unit_info[0].banks[3] +
					"," + unit_info[0].banks[4] +
					"," + unit_info[0].banks[5] +
					"," + unit_info[0].banks[6] +
					"," + unit_info[0].banks[7];
					command+=r;
				}
			}
		} else {
			command = tester.addPauseStep(pre_delay + 2 + post_delay, "");
		}

		return command;
	}

	private void sendSwitchCommands() {
		// Banks are sent in reverse index order. The 948i sends banks 7 to 2 in "syst" and then
		// sets bank 6 from banks[1], while other models send all eight. switch_io must hold at
		// least num_units interfaces, because unit i is written through switch_io[i].
		if (model.equals("948i")) {
			for(int i=0;i<num_units;i++) {
				String cmd = "syst " + unit_info[i].banks[7] + "," +
				unit_info[i].banks[6] + "," +
				unit_info[i].banks[5] + "," +
				unit_info[i].banks[4] + "," +
				unit_info[i].banks[3] + "," +
				unit_info[i].banks[2] + ";" +
				"bank,6," + unit_info[i].banks[1];
				System.out.println("948i["+i+"]:" + cmd);
				switch_io[i].sendCommand(cmd);
			}
		} else {
			for(int i=0;i<num_units;i++) {
				String cmd = "syst," + unit_info[i].banks[7] + "," +
				unit_info[i].banks[6] + "," +
				unit_info[i].banks[5] + "," +
				unit_info[i].banks[4] + "," +
				unit_info[i].banks[3] + "," +
				unit_info[i].banks[2] + "," +
				unit_info[i].banks[1] + "," +
				unit_info[i].banks[0];
				System.out.println("964i["+i+"]:"+cmd);
				switch_io[i].sendCommand(cmd);
			}
		}
	}

	@Override
	public String stepSummary() {
		return "Switch";
	}

	@Override
	public String[][] labels() {
		return null;
	}

	@Override
	public float[] extractFinal(String steprslt) {
		return null;
	}

	// report switch step progress (PC switch or tester switch)
	@Override
	public StepStatus monitor(Interface io_handle, long start_time) {
		StepStatus r = new StepStatus();
		// In the PC path, relays switch only after pre_delay seconds have passed, measured in
		// milliseconds from start_time. "cont" is sent post_delay seconds after that. With the
		// defaults, the thresholds are 50 ms and 250 ms.
		if (switch_io != null) { // PC Switch
			io_handle.sendCommand("step?");
			String response = io_handle.getResponse(100);
			if (response == null) {
				r.status = step_status_t.error;
			} else {
				long now = System.currentTimeMillis();
				// The reply must be a plain integer, or parseInt throws. While this step runs, the
				// tester reports step_num + 1.
				int reported_step = Integer.parseInt(response);
				if (reported_step == 0) {
					r.status = step_status_t.done; // step 0 means we done
				} else if (reported_step == step_num + 1) {
					switch (switch_phase) {
					case switch_phase_PRE:
						long elapsed = now - start_time;
						double threshold = 1000 * pre_delay;
						if (elapsed >= threshold) {
							// post_time starts the POST timer, and sendSwitchCommands runs only
							// once, on the PRE to POST transition.
							post_time = now;
							switch_phase = switch_phase_t.switch_phase_POST;
							this.sendSwitchCommands(); // send commands to each unit
							r.progress = 66;
							System.out.println("PC Switch POST:" + start_time + "," + now + "," + elapsed + "," + threshold);
						} else {
							r.progress = 33;
						}
						break;
					case switch_phase_POST:
						elapsed = now - post_time;
						threshold = 1000 * post_delay;
						if (elapsed >= threshold) {
							switch_phase = switch_phase_t.switch_phase_DONE;
							// re-enable tester
							io_handle.sendCommand("cont");
							r.progress = 99;
							System.out.println("PC Switch DONE" + post_time + "," + now + "," + elapsed + "," + threshold);
						} else {
							r.progress = 66;
						}
						break;
					case switch_phase_DONE:
						r.progress = 99;
						break;
					default:
						break;
					}
				} else { // step# changed past us...	we done OK
					// If the tester has moved past this step before DONE was reached, the relays
					// were never confirmed, so the result is an error.
					if (switch_phase != switch_phase_t.switch_phase_DONE) {
						r.status = step_status_t.error;
					} else {
						r.progress = 100;
					}
				}
			}
		} else { // Tester switch commands
			if (tester_series.equals("V7x")) {
				io_handle.sendCommand("step?");
				String response = io_handle.getResponse(100);
				if (response == null) {
					r.status = step_status_t.error;
				} else {
					int reported_step = Integer.parseInt(response);
					if (reported_step == 0) {
						r.status = step_status_t.done; // step 0 means we done
					} else if (reported_step == step_num + 1) {
						r.progress = 50;
					} else { // step# changed past us...	we done OK
						r.progress = 100;
					}
				}
			} else {
				// The reply is "phase,step". For example, "9,3" with step_num 2 maps phase 9 to 50
				// percent. Phases other than 8 to 11 report 5.
				io_handle.sendCommand("phase?;step?");
				String response = io_handle.getResponse(100);
				if (response == null) {
					r.status = step_status_t.error;
				} else {
					String[] fields = response.split(",");
					int reported_step = Integer.parseInt(fields[1]);
					if (reported_step == 0) {
						r.status = step_status_t.done; // step 0 means we done
					} else if (reported_step == step_num + 1) { // correct step
						int phase = Integer.parseInt(fields[0]);
						switch (phase) {
						case 8:
							r.progress = 25;
							break;
						case 9:
							r.progress = 50;
							break;
						case 10:
							r.progress = 75;
							break;
						case 11:
							r.progress = 99;
							break;
						default:
							r.progress = 5;
							break;
						}
					} else { // step# changed past us...	we done OK
						r.progress = 100;
					}
				}
			}
		}
		return r;
	}

	@Override
	public String makeCsv(TesterSettings ts, String steprslt) {
		return "";
	}

	@Override
	public String[] report(TesterSettings ts, String steprslt, ReportSettings.detail_level_t level) {
		String[] r = null;
		// Only the listed models produce a report. Any other model, including "", returns null.
		switch (model) {
		case "948i":
		case "964i":
		case "M10x":
			r = new String[] {
					"Switch " + model + " Pre-Delay:" + pre_delay + 
					" Post-Delay:" + post_delay };
			break;
		case "V75/V76/V77":
			r = new String[] {
				"Switch " + "V75/V76/V77" };
			break;
		}
		return r;
	}

	@Override
	public String[] report(TesterSettings ts, ReportSettings.detail_level_t level) {
		String[] rpt = null;
		switch (level) {
		case full:
			// Each unit takes nine lines: a "Unit #" line, then eight bank lines listed from
			// banks[7] down to banks[0]. Unit 2 therefore fills indices 10 to 18, after the header
			// at index 0.
			rpt = new String[1 + num_units * 9];
			rpt[0] = "Switch " + model + "  Pre-Delay:" + pre_delay + 
			" Post-Delay:" + post_delay;
			for(int u=0;u<num_units;u++) {
				rpt[1 + u*9] = "Unit #" + (u+1);
				for(int b=0; b<8; b++) {
					rpt[1 + u*9 + 1+b] = "Bank #" + (b+1) + ": " + unit_info[u].banks[7-b];
				}
			}
			break;
		default:
			rpt = new String[1];
			rpt[0] = "Switch " + model + "  Pre-Delay:" + pre_delay + 
			" Post-Delay:" + post_delay;
			break;
		}
		return rpt;
	}

	@Override
	public void importQt(String csv_data) {
		String[] settings = csv_data.split(",");
		
		// Fields 2 and 3 hold the pre and post delays.
		pre_delay = Double.parseDouble(settings[2]);
		post_delay = Double.parseDouble(settings[3]);

		// bank values for each unit follow the delays
		for(int u=0;u<num_units;u++) {
			// Unit u's banks start at field u*8+4, in reverse order. For unit 0, field 4 goes to
			// banks[7] and field 11 to banks[0].
			int o = u*8 + 3;
			for(int b=0; b<8; b++) {
				unit_info[u].banks[7-b] = Integer.valueOf(settings[o+b+1]);
			}
		}

		// For a V75/V76/V77 record, fields 132 to 135 hold the sub type and three banks. These are
		// read after the loop so they override unit 0's banks 0 to 2. A sub type above 2 falls
		// back to 0.
		if (settings.length > 135 && settings[0].equals("V75/V76/V77")) {
			unit_info[0].sub_type = Integer.valueOf(settings[132]);
			if (unit_info[0].sub_type > 2) 
				unit_info[0].sub_type = 0;

			unit_info[0].banks[0] = Integer.valueOf(settings[133]);
			unit_info[0].banks[1] = Integer.valueOf(settings[134]);
			unit_info[0].banks[2] = Integer.valueOf(settings[135]);
		}
	}

	@Override
	public void fixupSwitch(String series, String model,int num_units,switch_control_t itype) {
		this.model = model;
		this.tester_series=series;

		// Resizing keeps the first min(old, new) units as they are and adds blank units at the
		// end. Shrinking drops the trailing units.
		if (this.num_units!= num_units) {
			SwitchUnitInfo[] new_ui = new SwitchUnitInfo[num_units];
			int i =0;
			for(;i<num_units && i<this.num_units;i++) {
				new_ui[i] = unit_info[i];
			}
			for(;i<num_units;i++) {
				new_ui[i] = new SwitchUnitInfo();
			}
			unit_info = new_ui;
			this.num_units=num_units;
		}
		boolean can_delay = true;
		if (series.equals("V7x") && itype != switch_control_t.switch_control_computer)
			can_delay = false;
		allow_delays = can_delay;
	}

	/**
	 * Passing null switches every Switch step back to tester-driven commands.
	 */
	public static void configureIo(Interface[] switch_interfaces) {
		switch_io = switch_interfaces ;
	}

}
