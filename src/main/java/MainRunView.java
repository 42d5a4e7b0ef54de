/*
 * Runs a test sequence of the active configuration on its tester and shows the run live. On the UI
 * thread, run checks the sequence and the DUT fields with refusal, builds a SequenceResults record
 * and starts a daemon worker. The worker opens the tester, calls play, saves the record, makes the
 * automatic reports and finally posts finish. The worker makes every widget change through post,
 * and the buttons reach the worker only through the volatile flags. running is set before the
 * worker starts and cleared in finish, which keeps runs from overlapping and keeps refresh from
 * swapping cfg or seq underneath the worker.
 */
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.ILineSeries;
import org.eclipse.swtchart.ISeries;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Runs a sequence of the active configuration on its tester: the DUT details under the
 * sequence's DUT settings, the steps sent and played while each one is monitored (progress, live
 * metrics and charts, Hold/Pause information, Continue), then each step's result read back, the
 * record saved and the automatic reports made.
 */
public class MainRunView extends Composite {

	/**
	 * Kept from the parent so that post can queue work on the UI thread from the worker.
	 */
	Display display;

	Color passColor = SWTResourceManager.getColor(51, 170, 51);
	Color failColor = SWTResourceManager.getColor(255, 51, 51);
	Color titleColor = SWTResourceManager.getColor(0, 121, 193);

	SystemConfiguration cfg;
	TestSequence seq;

	Label lblConfiguration;
	Combo comboSequence;
	Text textModel;
	Text textSerial;
	Text textNotes;
	Button btnRun;
	Button btnContinue;
	Label lblStatus;
	Table tableSteps;
	Label lblStep;
	ProgressBar progressStep;
	Label lblResult;
	Group grpInformation;
	Label lblInfoText;
	Label lblInfoImage;
	/**
	 * Three metric panels, the most that showStep and showProgress fill for any one step.
	 */
	MetricDisplay metricDisplays[] = new MetricDisplay[3];

	// Shared with the worker thread that runs the sequence
	volatile boolean running;
	/**
	 * Set by Continue and cleared by play's monitor loop, which sends continueSequence once for
	 * each press it sees.
	 */
	volatile boolean continue_requested;
	/**
	 * Set when Run, relabelled Start, is pressed while play waits for a remote start.
	 */
	volatile boolean start_requested;

	private Group group(Composite parent, String title, int x, int y, int w, int h) {
		Group g = new Group(parent, SWT.NONE);
		g.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		g.setForeground(titleColor);
		g.setBackground(SWTResourceManager.getColor(225, 225, 225));
		g.setText(title);
		g.setBounds(x, y, w, h);
		return g;
	}

	private Label label(Composite parent, int style, String text, int x, int y, int w, int h) {
		Label l = new Label(parent, style);
		l.setText(text);
		l.setBounds(x, y, w, h);
		return l;
	}

	private Text text(Composite parent, String tip, int y) {
		Text t = new Text(parent, SWT.BORDER);
		t.setToolTipText(tip);
		t.setBounds(100, y, 215, 23);
		return t;
	}

	// A metric's group: the live value above its chart
	private MetricDisplay metricDisplay(int x, Color line) {
		MetricDisplay md = new MetricDisplay();
		md.group = group(this, "", x, 300, 211, 410);
		md.value = label(md.group, SWT.CENTER, "", 5, 25, 201, 36);
		md.value.setFont(SWTResourceManager.getFont("Segoe UI", 16, SWT.BOLD));
		md.comp = new Composite(md.group, SWT.NONE);
		md.comp.setBounds(5, 70, 201, 330);
		md.comp.setLayout(new FillLayout());
		md.chart = new Chart(md.comp, SWT.NONE);
		md.chart.setBackground(SWTResourceManager.getColor(220, 220, 220));
		md.chart.getTitle().setVisible(false);
		md.chart.getLegend().setVisible(false);
		md.chart.getAxisSet().getXAxis(0).getTitle().setText("Time Index");
		// The series is created under the name "series", which showProgress uses to look it up
		// again.
		ILineSeries<?> series = (ILineSeries<?>) md.chart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "series");
		series.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		series.setLineWidth(2);
		series.setLineColor(line);
		// The chart data starts empty each step, and showProgress appends one value per sample.
		md.data = new double[0];
		md.group.setVisible(false);
		return md;
	}

	public MainRunView(Composite parent, int style) {
		super(parent, style);
		setBackground(SWTResourceManager.getColor(240, 240, 240));
		display = parent.getDisplay();

		// ======================================================================
		// Sequence and DUT
		// ======================================================================
		Group grpTest = group(this, "Test", 10, 10, 330, 280);
		label(grpTest, SWT.NONE, "Configuration:", 10, 25, 90, 20);
		lblConfiguration = label(grpTest, SWT.NONE, "", 100, 25, 215, 20);
		label(grpTest, SWT.NONE, "Sequence:", 10, 55, 85, 20);
		comboSequence = new Combo(grpTest, SWT.READ_ONLY);
		comboSequence.setToolTipText("The sequence to run.");
		comboSequence.setBounds(100, 52, 215, 23);
		comboSequence.setEnabled(UserSettings.permissions.select_sequence);
		comboSequence.addListener(SWT.Selection, e -> {
			// The chosen name is remembered in test_name, which refresh falls back to when no
			// sequence is loaded yet.
			UserSettings.test_name = comboSequence.getText();
			loadSequence(comboSequence.getText());
		});
		label(grpTest, SWT.NONE, "DUT Model:", 10, 88, 85, 20);
		textModel = text(grpTest, "The DUT's model: a model mapped to a sequence loads it.", 85);
		// Enter looks the model up and then moves to the serial field; leaving the field also
		// triggers the lookup.
		textModel.addListener(SWT.DefaultSelection, e -> {
			modelEntered();
			textSerial.setFocus();
		});
		textModel.addListener(SWT.FocusOut, e -> modelEntered());
		label(grpTest, SWT.NONE, "Serial #:", 10, 121, 85, 20);
		textSerial = text(grpTest, "The DUT's serial number.", 118);
		textSerial.addListener(SWT.DefaultSelection, e -> {
			// Enter in the serial field starts a run only when the loaded sequence allows it.
			if (seq != null && seq.dut_settings.serial_number_enter_starts) run();
		});
		label(grpTest, SWT.NONE, "Notes:", 10, 154, 85, 20);
		textNotes = text(grpTest, "Notes kept with the result.", 151);

		btnRun = new Button(grpTest, SWT.NONE);
		btnRun.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		btnRun.setText("Run");
		btnRun.setBounds(10, 180, 150, 40);
		btnRun.addListener(SWT.Selection, e -> {
			// The same button starts a run, and during a run's remote-start wait it acts as Start.
			if (running) start_requested = true;
			else run();
		});
		btnContinue = new Button(grpTest, SWT.NONE);
		btnContinue.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		btnContinue.setText("Continue");
		btnContinue.setBounds(165, 180, 150, 40);
		btnContinue.setVisible(false);
		btnContinue.addListener(SWT.Selection, e -> {
			// The request is handled by the worker on its next monitor pass; the button hides
			// itself at once.
			continue_requested = true;
			btnContinue.setVisible(false);
		});
		lblStatus = label(grpTest, SWT.WRAP, "", 10, 225, 310, 40);

		// ======================================================================
		// The steps and their results
		// ======================================================================
		Group grpSteps = group(this, "Steps", 10, 300, 330, 410);
		tableSteps = new Table(grpSteps, SWT.BORDER | SWT.FULL_SELECTION);
		tableSteps.setBounds(10, 22, 310, 378);
		tableSteps.setHeaderVisible(true);
		tableSteps.setLinesVisible(true);
		String headings[] = {"#", "Step", "Result"};
		int widths[] = {30, 150, 125};
		for (int c = 0; c < 3; c++) {
			TableColumn tc = new TableColumn(tableSteps, SWT.NONE);
			tc.setText(headings[c]);
			tc.setWidth(widths[c]);
		}

		// ======================================================================
		// Progress, information and metrics of the running step
		// ======================================================================
		Group grpProgress = group(this, "Progress", 350, 10, 645, 100);
		lblStep = label(grpProgress, SWT.NONE, "", 10, 25, 420, 20);
		progressStep = new ProgressBar(grpProgress, SWT.SMOOTH);
		progressStep.setBounds(10, 50, 420, 24);
		lblResult = label(grpProgress, SWT.CENTER, "", 440, 25, 195, 55);
		lblResult.setFont(SWTResourceManager.getFont("Segoe UI", 24, SWT.BOLD));

		grpInformation = group(this, "Information", 350, 120, 645, 170);
		lblInfoText = label(grpInformation, SWT.WRAP, "", 10, 20, 395, 125);
		lblInfoText.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		lblInfoImage = label(grpInformation, SWT.NONE, "", 415, 15, 220, 130);
		grpInformation.setVisible(false);

		Color lines[] = {SWTResourceManager.getColor(0, 121, 193), SWTResourceManager.getColor(204, 102, 0), SWTResourceManager.getColor(51, 153, 51)};
		// The panels sit side by side at x = 350, 567 and 784, each 211 wide with 6 pixels between
		// them.
		for (int m = 0; m < 3; m++) metricDisplays[m] = metricDisplay(350 + 217 * m, lines[m]);

		// The configuration or the sequences may have changed in the other views
		addListener(SWT.Show, e -> refresh());
		refresh();
	}

	// ======================================================================
	// The active configuration and its sequences
	// ======================================================================
	void refresh() {
		// Skipped during a run so that cfg and seq stay the objects the worker is using.
		if (running) return;
		cfg = SystemConfiguration.load(UserSettings.configuration_name);
		lblConfiguration.setText(cfg.name.isEmpty() ? "(none selected)" : cfg.name + " (" + cfg.series + ")");
		comboSequence.setItems(cfg.series.isEmpty() ? new String[0] : TestSequence.getNames(cfg.series));
		// Keeps the loaded sequence across refreshes; the first refresh uses the user's last
		// test_name instead.
		loadSequence((seq != null) ? seq.loaded_name : UserSettings.test_name);
	}

	/**
	 * Loads the named sequence for the configuration (null when there is none); the DUT model
	 * takes the sequence's default when another sequence is loaded.
	 */
	void loadSequence(String name) {
		// Worked out before seq is replaced, because it compares the old name with the new one.
		boolean other = (seq == null) || !seq.loaded_name.equals(name);
		seq = (name == null) ? null : TestSequence.load(name, cfg);
		// An empty loaded_name means there is no such sequence for this configuration, so seq
		// becomes null.
		if (seq != null && seq.loaded_name.isEmpty()) seq = null;
		// The combo is read-only, so a sequence outside its list is added first to let setText
		// display it.
		if (seq != null && comboSequence.indexOf(seq.loaded_name) < 0) comboSequence.add(seq.loaded_name);
		comboSequence.setText((seq == null) ? "" : seq.loaded_name);
		// The sequence's default model is applied only when the sequence changes, so a refresh
		// does not overwrite a model the user typed.
		if (other && seq != null && !seq.dut_settings.model.isEmpty()) textModel.setText(seq.dut_settings.model);
		tableSteps.removeAll();
		for (int i = 0; (seq != null) && (i < seq.num_steps); i++) {
			TestStep s = seq.getStep(i);
			// A row reads, for example, "3", "Name: summary", and an empty result that finish
			// fills in.
			new TableItem(tableSteps, SWT.NONE).setText(new String[] {Integer.toString(i + 1), (s.name.isEmpty() ? "" : s.name + ": ") + s.stepSummary(), ""});
		}
	}

	// A model mapped to a sequence loads that sequence
	private void modelEntered() {
		String name = DutSettings.modelToSequence(textModel.getText().trim());
		// Ignored during a run, for unmapped models, and when the mapped sequence is already
		// loaded.
		if (!running && name != null && (seq == null || !name.equals(seq.loaded_name))) loadSequence(name);
	}

	private void status(String text, Color color) {
		lblStatus.setForeground(color);
		lblStatus.setText(text);
	}

	/**
	 * Why the sequence cannot run with these DUT details, or null when it can.
	 */
	String refusal() {
		// The checks run in this order and the first failure is the message shown.
		if (seq == null) return "Choose a sequence.";
		if (!seq.series.equals(cfg.series)) return "The sequence is for " + seq.series + " testers, the configuration for " + cfg.series + " ones.";
		if (seq.num_steps == 0) return "The sequence has no steps.";
		if (!seq.validateSwitchConfiguration(cfg)) return "The sequence's switch steps need the configuration's switches.";
		DutSettings d = seq.dut_settings;
		String sn = textSerial.getText().trim();
		if (d.require_model && textModel.getText().trim().isEmpty()) return "Enter the DUT model.";
		if (d.require_serial_number && sn.isEmpty()) return "Enter the DUT serial number.";
		// The length rule applies only to a non-empty serial when a length is set. With length 8,
		// "1234567" is refused, while an empty serial passes here unless the serial is required.
		if (!sn.isEmpty() && d.serial_number_length > 0 && sn.length() != d.serial_number_length)
			return "The serial number must have " + d.serial_number_length + " characters.";
		return null;
	}

	// ======================================================================
	// Start a run: the checks here, the tester's work on a worker thread
	// ======================================================================
	void run() {
		if (running) return;
		String why = refusal();
		if (why != null) {
			status(why, failColor);
			return;
		}
		running = true;
		continue_requested = start_requested = false;
		// Inputs are locked for the run; finish unlocks them again.
		for (Control c : new Control[] {comboSequence, textModel, textSerial, textNotes, btnRun}) c.setEnabled(false);
		lblResult.setText("");
		status("Connecting to the tester...", SWTResourceManager.getColor(0, 0, 0));
		// Clears the Result column left over from the previous run.
		for (TableItem item : tableSteps.getItems()) item.setText(2, "");
		SequenceResults r = new SequenceResults();
		r.run_time = System.currentTimeMillis();
		r.user_name = UserSettings.user_name;
		r.sequence_name = seq.loaded_name;
		r.series = seq.series;
		r.dut_model = textModel.getText().trim();
		r.dut_sn = textSerial.getText().trim();
		r.test_notes = textNotes.getText();
		r.detail_level = seq.report_settings.detail_level;
		r.tester_settings = seq.tester_settings;
		r.tester = seq.tester;
		r.num_steps = seq.num_steps;
		// The record gets its own array holding the first num_steps step objects of the sequence.
		r.steps = seq.steps.subList(0, seq.num_steps).toArray(new TestStep[0]);
		// A final local gives the worker the sequence as it was when the run started.
		final TestSequence s = seq;
		Thread worker = new Thread(() -> {
			Interface io = InterfaceFactory.getIo(cfg.tester_interface);
			String error = null, note = null;
			// If the tester cannot be opened, play is never called and there is no port to close.
			if (io.open(cfg.tester_settings) != 0) error = "Cannot reach the tester: " + io.strerror();
			else {
				try {
					error = play(io, s, r);
				} catch (RuntimeException e) {
					error = "The tester's reply could not be read (" + e.getMessage() + ").";
				}
				io.close();
			}
			// Switch interfaces are closed and cleared after every run, including runs where play
			// opened none or stopped partway.
			if (Switch.switch_io != null) for (Interface sw : Switch.switch_io) if (sw != null) sw.close();
			Switch.configureIo(null);
			// The record is saved only after a complete run. Report errors become a note rather
			// than an error, so PASSED or FAILED is still shown.
			if (error == null) {
				if (r.save() != 0) note = "The result could not be saved.";
				else note = autoReports(r, s.report_settings);
			}
			final String er = error, nt = note;
			post(() -> finish(r, er, nt));
		});
		// As a daemon, an unfinished run does not keep the JVM alive once the window closes.
		worker.setDaemon(true);
		worker.start();
	}

	private void post(Runnable r) {
		// The check on isDisposed drops updates that arrive after the view is gone.
		display.asyncExec(() -> {
			if (!isDisposed()) r.run();
		});
	}

	private static String ask(Interface io, String query) {
		io.sendCommand(query);
		String reply = io.getResponse(1024);
		// The unchecked exception unwinds play and is turned into the run's error message by the
		// worker.
		if (reply == null) throw new IllegalStateException("no reply to " + query);
		return reply;
	}

	/**
	 * An interrupt only shortens the wait; it is not passed on.
	 */
	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * On the worker thread: identifies the tester, sends and plays the sequence and reads its
	 * results into r. Returns why the run stopped, or null when it came to its end.
	 */
	private String play(Interface io, TestSequence s, SequenceResults r) {
		// The identity's second and third comma-separated fields are the model and the serial
		// number, which go into the record.
		String idn[] = ask(io, "*idn?").split(",");
		if (idn.length < 3) return "The tester does not identify itself.";
		r.tester_model = idn[1].trim();
		r.tester_sn = idn[2].trim();
		ask(io, "*err?"); // drops an error left from before
		// Registration is checked against this particular tester's model and serial number, not
		// only the station's status.
		if (!Registration.validate(r.tester_model, r.tester_sn))
			return "The tester " + r.tester_model + " #" + r.tester_sn + " is not registered and the trial period is over.";
		if (!s.tester.switchingValid(r.tester_model, cfg)) return "The configuration's switches do not suit the " + r.tester_model + ".";

		// The computer drives the switches through their own interfaces
		if (cfg.use_switches && cfg.switch_control == switch_control_t.switch_control_computer) {
			// Each slot is stored only after its switch opens. If switch #2 fails, the open switch
			// #1 stays in switch_io and the worker closes it.
			Switch.configureIo(new Interface[cfg.num_switches]);
			for (int i = 0; i < cfg.num_switches; i++) {
				Interface sw = InterfaceFactory.getIo(cfg.switches[i].pc_interface);
				if (sw.open(cfg.switches[i].isettings) != 0) return "Cannot reach switch #" + (i + 1) + ": " + sw.strerror();
				Switch.switch_io[i] = sw;
			}
		}

		// Switch setup, configuration commands, remote start and clearing the sequence are all
		// sent before one *err? query, which covers them together.
		io.sendCommand(s.tester.configureSwitches(cfg));
		String commands = s.tester_settings.configurationCommands();
		if (!commands.isEmpty()) io.sendCommand(commands);
		s.tester.configureRemoteStart(io, s.tester_settings.useRemoteStart());
		io.sendCommand(s.tester.clearSequence());
		int refused = Integer.parseInt(ask(io, "*err?").trim());
		if (refused != 0) return "The tester refused its settings: " + s.tester.strerror(refused);
		for (int i = 0; i < s.num_steps; i++) {
			s.getStep(i).step_num = i;
			int e = s.sendStep(io, i);
			// A negative code means the tester gave no reply; a positive one is a tester error
			// that strerror turns into text.
			if (e != 0) return "Step " + (i + 1) + ": " + ((e < 0) ? "no reply from the tester" : s.tester.strerror(e));
		}
		// Waits in 200 ms polls until pollRemoteStart returns nonzero, which means START was
		// pressed on the tester, or until Start is pressed here.
		if (s.tester_settings.useRemoteStart()) {
			post(() -> {
				status("Press START on the tester, or Start here.", titleColor);
				btnRun.setText("Start");
				btnRun.setEnabled(true);
			});
			while (!start_requested && s.tester.pollRemoteStart(io) == 0) pause(200);
		}
		io.sendCommand(s.tester.runSequence());
		post(() -> {
			status("Running...", SWTResourceManager.getColor(0, 0, 0));
			btnRun.setText("Run");
			btnRun.setEnabled(false);
		});

		// Monitor the running step until the tester reports the sequence done
		@SuppressWarnings("unchecked")
		ArrayList<float[]> samples[] = new ArrayList[s.num_steps];
		for (int i = 0; i < s.num_steps; i++) samples[i] = new ArrayList<float[]>();
		int current = 0;
		long start = System.currentTimeMillis();
		post(() -> showStep(s, 0));
		// Each pass sends any pending Continue and then polls the current step. Error aborts, done
		// ends the loop, and progress 100 moves to the next step and restarts its clock. Any other
		// state records a sample, updates the display and waits 200 ms. With three steps, step 1
		// reaching 100 makes current 1 and shows step 2.
		while (current < s.num_steps) {
			if (continue_requested) {
				continue_requested = false;
				io.sendCommand(s.tester.continueSequence());
			}
			TestStep.StepStatus st = s.getStep(current).monitor(io, start);
			if (st.status == TestStep.step_status_t.error) return "The tester stopped answering.";
			if (st.status == TestStep.step_status_t.done) break;
			if (st.progress == 100) {
				// A final copy of the new index is needed for the lambda, and no display is posted
				// after the last step.
				final int next = ++current;
				start = System.currentTimeMillis();
				if (next < s.num_steps) post(() -> showStep(s, next));
				continue;
			}
			if (st.metrics != null) samples[current].add(st.metrics);
			final int c = current;
			// st is a new object on each pass, so each posted update shows its own sample.
			post(() -> showProgress(s.getStep(c), st));
			pause(200);
		}

		// The results of each step and of the sequence
		r.status = Integer.parseInt(ask(io, "seqrslt?").trim());
		r.step_results = new StepResults[s.num_steps];
		for (int i = 0; i < s.num_steps; i++) {
			TestStep step = s.getStep(i);
			// Steps are numbered from 1 in the query.
			String line = ask(io, "steprslt?," + (i + 1));
			String labels[][] = step.labels();
			// The first comma-separated field of the line is the step's status.
			StepResults sr = new StepResults((labels == null) ? 0 : labels.length);
			sr.status = Integer.parseInt(line.split(",")[0].trim());
			// A step with the NOT_RUN bit keeps no result line or final metrics.
			if ((sr.status & Tester.NOT_RUN) == 0) {
				sr.steprslt = line;
				sr.final_metrics = step.extractFinal(line);
			}
			// The samples are transposed per metric: samples {1,2} and {3,4} give chart_data[0] =
			// {1,3} and chart_data[1] = {2,4}.
			for (int m = 0; m < sr.chart_data.length; m++) {
				sr.chart_data[m] = new float[samples[i].size()];
				for (int k = 0; k < samples[i].size(); k++) sr.chart_data[m][k] = samples[i].get(k)[m];
			}
			r.step_results[i] = sr;
		}
		return null;
	}

	// $M model, $S serial number, $D test date, $T test time
	static String reportPath(String path, SequenceResults r) {
		Date d = new Date(r.run_time);
		// A regex class of characters that cannot appear in file names; each one in the model or
		// serial becomes "_". For example, path "$M_$S.csv" with model "A/B" and serial "1:2"
		// gives "A_B_1_2.csv".
		String unsafe = "[\\\\/:*?\"<>|]";
		return path.replace("$M", r.dut_model.replaceAll(unsafe, "_")).replace("$S", r.dut_sn.replaceAll(unsafe, "_"))
				.replace("$D", new SimpleDateFormat("yyyy-MM-dd").format(d)).replace("$T", new SimpleDateFormat("HH-mm-ss").format(d));
	}

	/**
	 * The CSV, PDF and printed reports the sequence asks for after a pass or a failure; returns
	 * what went wrong, or null.
	 */
	static String autoReports(SequenceResults r, ReportSettings rs) {
		// A status of 0 is a pass, and the pass or fail flag of each report type decides whether
		// that report is made.
		boolean pass = (r.status == 0);
		try {
			if (pass ? rs.pass_auto_save_csv : rs.fail_auto_save_csv) r.writeCsv(reportPath(rs.CSV_path, r), rs.include_step_heading_in_csv);
			if (pass ? rs.pass_auto_save_pdf : rs.fail_auto_save_pdf) r.writePdf(reportPath(rs.PDF_path, r));
			if (pass ? rs.pass_auto_print : rs.fail_auto_print) {
				// try-with-resources closes the PDF once printing has finished or been cancelled.
				try (PDDocument doc = r.makePdf()) {
					PrinterJob job = PrinterJob.getPrinterJob();
					job.setPageable(new PDFPageable(doc));
					job.setCopies(rs.num_print_copies);
					// With the default printer the job prints at once; otherwise the print dialog
					// is shown and cancelling it skips printing.
					if (rs.use_default_printer || job.printDialog()) job.print();
				}
			}
		} catch (IOException | PrinterException e) {
			// The first failure stops the remaining reports.
			return "The report could not be made: " + e.getMessage();
		}
		return null;
	}

	// ======================================================================
	// The display of the running step (UI thread)
	// ======================================================================
	private void showStep(TestSequence s, int index) {
		TestStep step = s.getStep(index);
		lblStep.setText("Step " + (index + 1) + " of " + s.num_steps + ": " + step.stepSummary());
		tableSteps.setSelection(index);
		progressStep.setSelection(0);
		String labels[][] = step.labels();
		for (int m = 0; m < 3; m++) {
			MetricDisplay md = metricDisplays[m];
			// A metric panel is shown only when labels has a row for it. Row m holds the panel
			// title, the y-axis title and, at index 2, the argument showProgress gives to
			// SiTools.toString.
			md.group.setVisible((labels != null) && (m < labels.length));
			if (!md.group.getVisible()) continue;
			md.group.setText(labels[m][0]);
			md.value.setText("");
			md.chart.getAxisSet().getYAxis(0).getTitle().setText(labels[m][1]);
			// The new step's samples start over from the first point.
			md.data = new double[0];
		}
		TestStep.StepInfo info = step.information();
		grpInformation.setVisible(info != null);
		if (info != null) {
			lblInfoText.setText((info.paragraph == null) ? "" : info.paragraph);
			lblInfoImage.setImage(null);
			if (info.image != null) ImageTools.draw(lblInfoImage, info.image);
		}
		// Continue is shown only for steps that need the operator to confirm before the run goes
		// on.
		btnContinue.setVisible(step.needsContinue());
	}

	private void showProgress(TestStep step, TestStep.StepStatus st) {
		progressStep.setSelection(st.progress);
		String labels[][] = step.labels();
		// Bounded by the labels, the sample's metrics and the three panels, whichever is fewest.
		for (int m = 0; (st.metrics != null) && (labels != null) && (m < labels.length) && (m < st.metrics.length) && (m < 3); m++) {
			MetricDisplay md = metricDisplays[m];
			md.value.setText(SiTools.toString(st.metrics[m], labels[m][2]));
			// Appends one value to the chart data.
			md.data = Arrays.copyOf(md.data, md.data.length + 1);
			md.data[md.data.length - 1] = st.metrics[m];
			md.chart.getSeriesSet().getSeries("series").setYSeries(md.data);
			// Refits the axes to the new data before the chart is redrawn.
			md.chart.getAxisSet().adjustRange();
			md.chart.redraw();
		}
	}

	private void finish(SequenceResults r, String error, String note) {
		// running is cleared first so that Run and refresh work again.
		running = false;
		for (Control c : new Control[] {textModel, textSerial, textNotes, btnRun}) c.setEnabled(true);
		// The sequence combo comes back only if the user may choose sequences.
		comboSequence.setEnabled(UserSettings.permissions.select_sequence);
		btnRun.setText("Run");
		btnContinue.setVisible(false);
		grpInformation.setVisible(false);
		if (error != null) {
			// After an error no PASSED or FAILED is shown; run already cleared the old one.
			status(error, failColor);
			return;
		}
		boolean pass = (r.status == 0);
		lblResult.setText(pass ? "PASSED" : "FAILED");
		lblResult.setForeground(pass ? passColor : failColor);
		progressStep.setSelection(100);
		String flags[] = r.tester.decodeStatusFlags(r.status);
		// The decoded flags come first, followed by either the save confirmation or the note from
		// saving or reporting.
		status(((flags == null) ? "" : String.join(", ", flags) + ". ") + ((note == null) ? "The result is saved." : note), pass ? passColor : failColor);
		for (int i = 0; i < r.num_steps; i++) {
			int st = r.step_results[i].status;
			// 0 shows Passed, the NOT_RUN bit shows Not Run, and any other status shows its first
			// decoded flag.
			tableSteps.getItem(i).setText(2, (st == 0) ? "Passed" : ((st & Tester.NOT_RUN) != 0) ? "Not Run" : r.tester.decodeStatusFlags(st)[0]);
		}
		// Focus moves to the field the sequence asks for, with its text selected so the next DUT's
		// entry replaces it.
		Text next = (seq != null && seq.dut_settings.select_model_after_test) ? textModel : textSerial;
		next.setFocus();
		next.selectAll();
	}
}
