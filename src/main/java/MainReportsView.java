/*
 * Builds an SWT screen for browsing stored test results. It has a filter panel whose values go to
 * SequenceResults.query, a table of matching records that can be sorted by column, and a detail
 * view for one chosen record. The detail view lists the record's steps, shows up to three metric
 * values with line charts, and offers PDF, CSV, print and delete actions. The constructor places
 * every widget at fixed bounds, loads the configuration and runs the first query. Query and detail
 * widgets share screen space and are swapped by visibility in displaySelectedResult and
 * displayQueryView. result_list holds the rows in table order, and result holds the record loaded
 * from a clicked row, which the step, export and delete handlers then read.
 */
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.ILegend;
import org.eclipse.swtchart.ILineSeries;
import org.eclipse.swtchart.ISeries;
import org.eclipse.swtchart.LineStyle;
import org.eclipse.wb.swt.SWTResourceManager;

public class MainReportsView extends Composite {

	/**
	 * Appended to the header text of the current sort column to show ascending (up) or descending
	 * (down) order.
	 */
	final static String upTriangle = "\u25B2";
	final static String downTriangle = "\u25BC";

	/**
	 * Static, so the chosen date range is shared by every instance and kept when the view is built
	 * again; the constructor fills both only while calQueryFrom is still null.
	 */
	static Calendar calQueryFrom;
	static Calendar calQueryTo;

	Display display;
	
	/**
	 * Text colours for the pass and fail labels in the detail view, reused for both the sequence
	 * and the step result.
	 */
	Color passColor = SWTResourceManager.getColor(51, 170, 51);
	Color failColor = SWTResourceManager.getColor(255, 51, 51);

	SystemConfiguration system_configuration;
	/**
	 * Filled from the configuration's series in the constructor; it stays null when series is
	 * empty, and the sequence combo then gets no items.
	 */
	private String sequence_names[];

	Group grpQueryFilters;
	Combo comboSequenceList;
	private DateTime queryFromDate;
	private DateTime queryToDate;
	private Text textDutModel;
	private Text textUser;
	private Text textDutSnStart;
	private Text textDutSnEnd;
	private Text textTesterModel;
	private Text textTesterSn;
	private Button btnQueryPass;
	private Button btnQueryFail;

	// Sort column (0 = run date) and direction (256 = ascending, 512 = descending)
	int order_by = 0;
	/**
	 * order_by and order_direction are OR-ed into one int for SequenceResults.query, so every order_by
	 * value must stay below 256. For example, DUT Model descending is 3 | 512 = 515.
	 */
	int order_direction = 256;

	// Query Actions
	private Button btnRunQuery;
	private Button btnExportQuery;
	private Button btnDeleteAll;
	private Button btnBack;
	private Button btnDeleteRecord;
	Label lblBusyWorking;

	// Query result table
	private Table tableQueryResults;
	private TableColumn tblclmnSequence;
	private TableColumn tblclmnRunOn;
	private TableColumn tblclmnTester;
	private TableColumn tblclmnDutModel;
	private TableColumn tblclmnDut;
	private TableColumn tblclmnUser;
	private TableColumn tblclmnResult;
	/**
	 * Holds the last query's records in the same order as the table rows, so a row index picks its
	 * record directly; runResultsQuery replaces the array and rebuilds the table together so the
	 * two never drift apart.
	 */
	SequenceResults result_list[];

	Group groupStepList;
	private Table tableStepList;
	Label lblSequenceResult;
	Label lblStepResult;
	Group grpSequenceErrors;
	Label lblSequenceErrors;

	Button btnExportChartData;
	
	// Metric Widgets:
	Group groupMetric1;
	Group groupMetric2;
	Group groupMetric3;
	Label lblMetricValue1;
	Label lblMetricValue2;
	Label lblMetricValue3;
	Composite compChart1;
	Composite compChart2;
	Composite compChart3;

	// ======================================================================
	// Metric Helper Class
	// ======================================================================
	class MetricDisplay {
		/**
		 * Ties one of the three metric slots together: its titled group, its value label, the
		 * composite that holds its chart, and the chart drawn there.
		 */
		Group group;
		Label value;
		Composite comp;
		Chart chart;
		double data[];

		MetricDisplay() {
			// Starts empty so data is never null; displayStepResults sets it to an empty array
			// again each time a chart is filled.
			data = new double [0];
		}
	}

	/**
	 * Always three entries, built in the constructor; entry m is used for metric row m of the
	 * selected step's labels.
	 */
	MetricDisplay metricDisplays[];
	Color chartLineColors[];


	private Group grpDutDetails;
	private Label lblShowModel;
	private Label lblShowSerial;
	private Label lblShowNotes;
	private Group grpReportDetailLevel;
	/**
	 * Lists the five report levels; displaySelectedResult sets its text from the stored level, and
	 * the PDF and print handlers read the text back.
	 */
	private static Combo comboLevel;

	Button btnSaveCsv;
	Button btnSavePdf;
	Button btnPrint;



	// The currently selected test result data
	SequenceResults result;

	// The currently selected working step - used for export chart data
	int working_index;

	// ====================================================================
	// Import the system configuration
	// ======================================================================
	private void loadConfiguration() {
		// Get the system settings previously used
		if (!UserSettings.configuration_name.isEmpty()) {
			// A saved configuration name from the user settings takes priority. Otherwise the
			// first saved configuration is loaded, and when there are none a new
			// SystemConfiguration is used instead.
			system_configuration = SystemConfiguration.load(UserSettings.configuration_name);
		} else {

			// Get all the saved test series
			String config_names[] = SystemConfiguration.getNames();
			if (config_names.length > 0) {
				system_configuration  = SystemConfiguration.load(config_names[0]);
			} else {
				system_configuration  = new SystemConfiguration();
			}

		}
	}


	// ====================================================================================
	// Display the Metrics and Measurement Charted Data for the Currently Selected Step
	// ====================================================================================
	private void displayStepResults(int index) {
		// Fills the step result label, the three metric slots and the export button for the given
		// step of result, so result must already be loaded. have_charts turns true when any metric
		// has chart samples, and that alone decides whether Export Chart Data is shown.
		boolean have_charts = false;
		TestStep step = result.steps[index];
		working_index = index; // Save the step index for extracting the chart data

		// Each label row gives the metric title at [0], the chart's y-axis title at [1] and the
		// unit string passed to SiTools.toString at [2]. The loop below assumes at most three
		// rows, one for each metric slot.
		String labels[][] = step.labels();

		// Status 0 means pass. Otherwise the NOT_RUN bit is tested before decoding, so a skipped
		// step is shown as Not Run rather than as an error message.
		if (result.step_results[index].status == 0) {
			lblStepResult.setText("Step Passed");
			lblStepResult.setForeground(passColor);
		} else if ((result.step_results[index].status & Tester.NOT_RUN) != 0) {
			// The step was not run
			lblStepResult.setText("Not Run");
			lblStepResult.setForeground(failColor);
			// Nulling labels skips the metric loop, so m stays 0 and the clearing loop below hides
			// all three slots.
			labels = null;
		} else {
			// Only the first decoded message fits the step label; the full list for the sequence
			// is shown in grpSequenceErrors.
			String errs[] = result.tester.decodeStatusFlags(result.step_results[index].status);
			lblStepResult.setText(errs[0]);
			lblStepResult.setForeground(failColor);
		}


		// Show the final metrics values
		int m = 0;
		// m is declared outside the loop so the clearing loop below resumes at the first unused
		// slot. For example, two label rows fill slots 0 and 1, leaving m at 2 so slot 2 is
		// hidden. When final_metrics is missing, all three slots are hidden.
		if ((labels != null) && (result.step_results[index].final_metrics != null)) {
			for (m = 0; m < labels.length; m++) {
				metricDisplays[m].group.setText(labels[m][0]);
				// Formats metric m with the unit string taken from label column 2.
				String vd = SiTools.toString(result.step_results[index].final_metrics[m], labels[m][2]);
				metricDisplays[m].value.setText(vd);
				metricDisplays[m].group.setVisible(true);

				// Setup the chart as needed
				metricDisplays[m].chart.getAxisSet().getYAxis(0).getTitle().setText(labels[m][1]);

				// An empty sample array keeps the metric group and value visible but hides that
				// slot's chart.
				if (result.step_results[index].chart_data[m].length > 0) {
					have_charts = true;
					// Copies the samples one by one into a new double array that is handed to the
					// series.
					double chart_data[] = new double[result.step_results[index].chart_data[m].length];
					for (int i = 0; i < chart_data.length; i++) {
						chart_data[i] = result.step_results[index].chart_data[m][i];
					}
					// The name must match the series created in blankChart, which is the only
					// series in each chart.
					ISeries<?> isr = metricDisplays[m].chart.getSeriesSet().getSeries("series");
					isr.setYSeries(chart_data);
					// Rescales both axes to the new samples before the redraw, so old ranges from
					// a previous step do not carry over.
					metricDisplays[m].chart.getAxisSet().adjustRange();
					metricDisplays[m].chart.redraw();
					metricDisplays[m].comp.setVisible(true);
					metricDisplays[m].chart.setVisible(true);
					metricDisplays[m].data = new double[0];
				} else {
					// Hide the chart, if needed
					metricDisplays[m].comp.setVisible(false);
					metricDisplays[m].chart.setVisible(false);
				}
			}
		}

		// Clear any other metrics
		for ( ; m < 3; m++) {
			// Clear the metrics displays
			metricDisplays[m].group.setVisible(false);
			metricDisplays[m].comp.setVisible(false);
			metricDisplays[m].chart.setVisible(false);
		}

		// The export handler uses working_index, saved at the top of this method, to pick which
		// step's data to write.
		if (have_charts) {
			btnExportChartData.setVisible(true);
		} else {
			btnExportChartData.setVisible(false);
		}
	}
	// ==========================================================
	private Chart blankChart(Composite c, String title, String ylabel, Color lcolor) {
		// Creates a chart with a hidden legend and hidden title, italic blue axis text, and one
		// solid 3-pixel line series named "series" drawn in lcolor. displayStepResults later finds
		// that series by name and replaces its samples.
		Chart chart = new Chart(c, SWT.NONE);
		chart.setBackground(SWTResourceManager.getColor(220, 220, 220));
		chart.setBackgroundInPlotArea(SWTResourceManager.getColor(230, 230, 230));
		ILegend legend = chart.getLegend();
		legend.setVisible(false);
		chart.getTitle().setText(title);
		chart.getTitle().setVisible(false);
		chart.getAxisSet().getXAxis(0).getTitle().setText("Time Index");
		chart.getAxisSet().getYAxis(0).getTitle().setText(ylabel);
		Font font = SWTResourceManager.getFont("Tahoma", 8, SWT.ITALIC);
		Color tcolor = SWTResourceManager.getColor(0, 121, 193);

		chart.getTitle().setFont(font);
		chart.getAxisSet().getXAxis(0).getTitle().setFont(font);
		chart.getAxisSet().getYAxis(0).getTitle().setFont(font);
		chart.getAxisSet().getXAxis(0).getTick().setFont(font);
		chart.getAxisSet().getYAxis(0).getTick().setFont(font);
		chart.getAxisSet().getXAxis(0).getTitle().setForeground(tcolor);
		chart.getAxisSet().getYAxis(0).getTitle().setForeground(tcolor);
		chart.getAxisSet().getXAxis(0).getTick().setForeground(tcolor);
		chart.getAxisSet().getYAxis(0).getTick().setForeground(tcolor);

		// createSeries returns an ISeries; the cast to ILineSeries holds because the requested
		// type is LINE.
		@SuppressWarnings("unchecked")
		ILineSeries<?> lineSeries = (ILineSeries<?>) chart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "series");
		lineSeries.setLineStyle(LineStyle.SOLID);
		lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		lineSeries.setLineWidth(3);

		lineSeries.setLineColor(lcolor);

		// Two zero points give adjustRange something to work with before any real samples arrive.
		double fake_data[] = { 0.0, 0.0 };
		lineSeries.setYSeries(fake_data);

		chart.getAxisSet().adjustRange();
		// FillLayout makes the chart fill its composite; layout(true, true) applies the layout at
		// once to the composite and its children.
		c.setLayout(new FillLayout());
		c.layout(true, true);
		return chart;
	}	


	// ======================================================================
	// The user is run the query
	// ======================================================================
	private void runResultsQuery() {
		// Bit 1 asks for passing results and bit 2 for failing ones, so with both boxes checked
		// options is 3.
		int options = 0;

		// The spinner runs in lblBusyWorking until stop(false) at the end of this method; the
		// dispose listener stops it with true.
		BusySpinner.start(display, lblBusyWorking);

		// Which results to include in the result (1 = passing, 2 = failing)
		if (btnQueryPass.getSelection()) {
			options = 1;
		}
		if (btnQueryFail.getSelection()) {
			options |= 2;
		}
		// With neither box checked, both boxes are checked again for the next run, but this query
		// is still sent with options 0.
		if (options == 0) {
			btnQueryPass.setSelection(true);
			btnQueryFail.setSelection(true);
		}

		// Every text filter is passed exactly as typed. The sort column and direction travel OR-ed
		// in the last argument; for example, Tester ascending is 2 | 256 = 258.
		result_list = SequenceResults.query(calQueryFrom.getTimeInMillis(), calQueryTo.getTimeInMillis(),
				textUser.getText(), comboSequenceList.getText(), textDutModel.getText(), 
				textDutSnStart.getText(), textDutSnEnd.getText(),
				textTesterModel.getText(), textTesterSn.getText(), 
				options, order_by | order_direction);


		// Delete all is offered only for a non-empty result set, and only when the user's
		// permissions allow report deletion.
		if (result_list.length > 0) {
			btnDeleteAll.setVisible(UserSettings.permissions.delete_reports);
		} else {
			btnDeleteAll.setVisible(false);
		}

		// The table is cleared and refilled from result_list, so that row i always shows
		// result_list[i].
		tableQueryResults.removeAll();
		for (SequenceResults sr : result_list) {
			TableItem n_item = new TableItem(tableQueryResults, SWT.NONE);
			// The column order must match the TableColumn order built in the constructor. Status 0
			// prints Pass and any other value prints Failed.
			n_item.setText(new String[]{
					sr.sequence_name, 
					FormatTestTime.format(sr.run_time, " "), 
					sr.tester_model + " #" + sr.tester_sn,
					sr.dut_model, 
					sr.dut_sn,
					sr.user_name,
					((sr.status == 0) ? "Pass" : "Failed")
			});
		}
		// As in the Sequences view: the cursor row keeps GTK from opening a record on focus.
		tableQueryResults.setSelection(0);
		tableQueryResults.deselectAll();

		BusySpinner.stop(false);
	}
	// ======================================================================
	// Handle the change in sorting
	// ======================================================================
	private void selectSorting(TableColumn c) {
		// Starts from the current column code, so a click on the column already in use is detected
		// by comparing the two codes below.
		int new_order_by = order_by;
		String label = "";

		// Reset the current sort column label text
		tblclmnSequence.setText("Sequence");
		tblclmnRunOn.setText("Run Date/Time");
		tblclmnTester.setText("Tester");
		tblclmnDutModel.setText("DUT Model");
		tblclmnDut.setText("DUT Serial Number");
		tblclmnUser.setText("User");

		// Set the new sorting according to the column, and get the label
		if (c == tblclmnSequence) {
			label = "Sequence";
			new_order_by = 1;
		} else if (c == tblclmnRunOn) {
			label = "Run Date/Time";
			new_order_by = 0;
		} else if (c == tblclmnTester) {
			label = "Tester";
			new_order_by = 2;
		} else if (c == tblclmnDutModel) {
			label = "DUT Model";
			new_order_by = 3;
		} else if (c == tblclmnDut) {
			label = "DUT Serial Number";
			new_order_by = 4;
		} else {
			// Only six columns have sort listeners and Result has none, so this branch is reached
			// only from the User column.
			label = "User";
			new_order_by = 5;
		}

		// If we're reselecting the current column then toggle the sort order
		String dir = upTriangle;
		// A second click on the same column toggles between 256 and 512; for example, Tester
		// clicked twice sends 258 and then 514. A click on a different column always starts again
		// at ascending.
		if (new_order_by == order_by) {
			if (order_direction == 256) {
				order_direction = 512;
				dir = downTriangle;
			} else {
				order_direction = 256;
				dir = upTriangle;
			}
		} else {
			order_direction = 256;
			dir = upTriangle;
		}
		order_by = new_order_by;
		c.setText(label + dir);

		// The sort is done by the query itself, so the table is fetched again rather than sorted
		// in place.
		runResultsQuery();
	}


	// ======================================================================
	// The user has selected a single test sequence
	// ======================================================================
	private void displaySelectedResult() {

		// Switches from the query screen to one record's details, so result must already hold the
		// loaded record. The filters are disabled and the query table hidden because the detail
		// widgets occupy the same area.
		grpQueryFilters.setEnabled(false);
		tableQueryResults.setVisible(false);

		btnRunQuery.setVisible(false);
		btnExportQuery.setVisible(false);
		btnDeleteAll.setVisible(false);
		// Back sits at the Query button's position, so the two swap by visibility.
		btnBack.setVisible(true);

		if (result.status == 0) {
			lblSequenceResult.setForeground(passColor);
			lblSequenceResult.setText("Sequence Passed");
		} else {
			lblSequenceResult.setForeground(failColor);
			lblSequenceResult.setText("Sequence Failed");
		}
		lblSequenceResult.setVisible(true);

		lblStepResult.setVisible(true);

		// Sort through the steps in the selected record
		tableStepList.removeAll();
		// Adds one row per step, numbered from 1; failing steps are drawn in red so they stand out
		// in the list.
		for (int i = 0; i < result.num_steps; i++) {
			TableItem n_item = new TableItem(tableStepList, SWT.NONE);
			n_item.setText(new String[] {"#" + (i + 1), result.steps[i].getName()});
			if (result.step_results[i].status == 0) {
				n_item.setForeground(SWTResourceManager.getColor(0, 0, 0));
			} else {
				n_item.setForeground(SWTResourceManager.getColor(255, 0, 0));
			}
		}
		// Row 0 is selected to match the step shown by displayStepResults(0) below, so the record
		// needs at least one step.
		tableStepList.setSelection(0);
		groupStepList.setVisible(true);

		// Go display the step selected data (metrics, measurements)
		displayStepResults(0);

		// Sequence Errors
		if (result.status != 0) {
			// Every decoded flag is listed, one per line. The group stays hidden for a passing
			// sequence.
			String errs[] = result.tester.decodeStatusFlags(result.status);
			String lbl = "";
			for (int i = 0; i < errs.length; i++) {
				lbl += errs[i] + "\r\n";
			}
			grpSequenceErrors.setVisible(true);
			lblSequenceErrors.setText(lbl);
		}


		// Show the report level stored with the result
		switch (result.detail_level) {
		// Maps the stored level to the combo's text, and any other value shows Normal. The PDF and
		// print handlers map the text back, so all three lists must use the same strings.
		case brief:
			comboLevel.setText("Brief");
			break;
		case normal:
			comboLevel.setText("Normal");
			break;
		case full:
			comboLevel.setText("Full");
			break;
		case full_plus_charts_wide:
			comboLevel.setText("Full+Charts (wide)");
			break;
		case full_plus_charts_tall:
			comboLevel.setText("Full+Charts (tall)");
			break;
		default:
			comboLevel.setText("Normal");
			break;
		}

		// Display DUT Data portion
		lblShowModel.setText(result.dut_model);
		lblShowSerial.setText(result.dut_sn);
		lblShowNotes.setText(result.test_notes);

		grpDutDetails.setVisible(true);
		grpReportDetailLevel.setVisible(true);

		// The single-record Delete button takes the Export button's place and, like Delete all,
		// depends on the delete permission.
		btnDeleteRecord.setVisible(UserSettings.permissions.delete_reports);
		btnSaveCsv.setVisible(true);
		btnSavePdf.setVisible(true);
		btnPrint.setVisible(true);
	}

	// ======================================================================
	// The current view should be the query results directly
	// ======================================================================
	private void displayQueryView() {

		// Undoes displaySelectedResult: hides every detail widget, including all three metric
		// slots, then shows the table and query buttons and enables the filters again.
		for (int m = 0; m < 3; m++) {
			// Clear the metrics displays
			metricDisplays[m].group.setVisible(false);
			metricDisplays[m].comp.setVisible(false);
			metricDisplays[m].chart.setVisible(false);
		}
		btnExportChartData.setVisible(false);

		grpDutDetails.setVisible(false);
		grpReportDetailLevel.setVisible(false);
		btnDeleteRecord.setVisible(false);
		btnSaveCsv.setVisible(false);
		btnSavePdf.setVisible(false);
		btnPrint.setVisible(false);
		grpSequenceErrors.setVisible(false);
		groupStepList.setVisible(false);

		lblSequenceResult.setVisible(false);
		lblStepResult.setVisible(false);
		btnBack.setVisible(false);

		tableQueryResults.setVisible(true);
		btnRunQuery.setVisible(true);
		btnExportQuery.setVisible(true);
		// Delete all reappears only when the last query found records and the user may delete
		// reports.
		btnDeleteAll.setVisible((result_list.length > 0) && UserSettings.permissions.delete_reports);

		grpQueryFilters.setEnabled(true);

	}

	// ======================================================================
	// Reports View Entry Point
	// ======================================================================
	public MainReportsView(Composite parent, int style) {
		// Builds every widget at fixed pixel bounds, wires up their handlers and runs the first
		// query. When it finishes, only the query screen is visible.
		super(parent, style);
		setBackground(SWTResourceManager.getColor(240, 240, 240));
		display = parent.getDisplay();

		// Set the default start time of the query from the start of today, and the to time to the end.
		// This should only happen on the first time to extract the report page.
		if (calQueryFrom == null) {
			long tnow = System.currentTimeMillis();
			// The range defaults to today, from 00:00:00.000 to 23:59:59.999.
			calQueryFrom = new GregorianCalendar();
			calQueryTo = new GregorianCalendar();
			calQueryFrom.setTimeInMillis(tnow);
			calQueryTo.setTimeInMillis(tnow);

			// The time of day set here is never changed by the date pickers, which set only year,
			// month and day. The range therefore always runs from 00:00:00.000 on the From day to
			// 23:59:59.999 on the To day.
			calQueryFrom.set(Calendar.HOUR_OF_DAY,  0);
			calQueryFrom.set(Calendar.MINUTE,  0);
			calQueryFrom.set(Calendar.SECOND,  0);
			calQueryFrom.set(Calendar.MILLISECOND,  0);

			calQueryTo.set(Calendar.HOUR_OF_DAY, 23);
			calQueryTo.set(Calendar.MINUTE, 59);
			calQueryTo.set(Calendar.SECOND, 59);
			calQueryTo.set(Calendar.MILLISECOND, 999);
		}

		// Load the system configuration
		loadConfiguration();

		// Points the chart export at step 0 until a step is chosen.
		working_index = 0;

		// Import the current test series names
		if (!system_configuration.series.isEmpty()) sequence_names = TestSequence.getNames(system_configuration.series);


		// ======================================================================
		// ======================================================================
		// DUT Details:
		// ======================================================================
		// ======================================================================
		grpDutDetails = new Group(this, SWT.NONE);
		grpDutDetails.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		grpDutDetails.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpDutDetails.setBackground(SWTResourceManager.getColor(225, 225, 225));
		grpDutDetails.setText("DUT Information");
		// The DUT and report level groups sit over the right side of the filter group's area and
		// are shown only in the detail view, while the filters are disabled.
		grpDutDetails.setBounds(350, 10, 490, 84);
		grpDutDetails.setVisible(false);
		Label lblModel = new Label(grpDutDetails, SWT.NONE);
		lblModel.setBounds(10, 20, 43, 15);
		lblModel.setText("Model:");
		Label lblSerial = new Label(grpDutDetails, SWT.NONE);
		lblSerial.setBounds(226, 20, 43, 15);
		lblSerial.setText("Serial #:");
		Label lblNotes = new Label(grpDutDetails, SWT.NONE);
		lblNotes.setText("Notes:");
		lblNotes.setBounds(10, 40, 43, 15);

		lblShowModel = new Label(grpDutDetails, SWT.NONE);
		lblShowModel.setBounds(53, 20, 159, 15);
		lblShowModel.setText("___Model___");

		lblShowSerial = new Label(grpDutDetails, SWT.NONE);
		lblShowSerial.setBounds(273, 20, 176, 15);
		lblShowSerial.setText("___Serial #___");

		lblShowNotes = new Label(grpDutDetails, SWT.NONE);
		lblShowNotes.setText("___Notes___");
		lblShowNotes.setBounds(53, 40, 159, 15);

		// ======================================================================
		// ======================================================================
		// Report Detail Control
		// ======================================================================
		// ======================================================================
		grpReportDetailLevel = new Group(this, SWT.NONE);
		grpReportDetailLevel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		grpReportDetailLevel.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpReportDetailLevel.setBackground(SWTResourceManager.getColor(225, 225, 225));
		grpReportDetailLevel.setText("Report Detail Level");
		grpReportDetailLevel.setBounds(845, 10, 150, 84);
		grpReportDetailLevel.setVisible(false);


		// A Combo without READ_ONLY is editable, so its text can be something not in the list; the
		// save and print handlers then fall back to the brief level.
		comboLevel = new Combo(grpReportDetailLevel, SWT.NONE);
		comboLevel.setBounds(10, 25, 123, 23);
		comboLevel.setItems(new String [] {"Brief", "Normal", "Full", "Full+Charts (wide)", "Full+Charts (tall)"});
		comboLevel.setToolTipText("Selects the level of detail in the test report.");

		// ======================================================================
		// ======================================================================
		// User Query Controls
		// ======================================================================
		// ======================================================================

		// ======================================================================
		// The group box containing the query filters
		// ======================================================================
		grpQueryFilters = new Group(this, SWT.NONE);
		grpQueryFilters.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpQueryFilters.setBackground(SWTResourceManager.getColor(192, 192, 192));
		grpQueryFilters.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		grpQueryFilters.setText("Query Filters");
		grpQueryFilters.setBounds(10, 0, 985, 96);

		// ======================================================================
		// The sequence name
		// ======================================================================
		Label lblTest = new Label(grpQueryFilters, SWT.NONE);
		lblTest.setBounds(10, 27, 27, 15);
		lblTest.setText("Test");

		comboSequenceList = new Combo(grpQueryFilters, SWT.NONE);
		comboSequenceList.setToolTipText("Filter the results by a selected sequence name.");
		comboSequenceList.setBounds(38, 23, 150, 23);
		// The selection handler is empty; the combo's text is read only when a query runs.
		comboSequenceList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
			}
		});
		if (sequence_names != null) comboSequenceList.setItems(sequence_names);

		// ======================================================================
		// The result test execution date range
		// ======================================================================
		Label lblFrom = new Label(grpQueryFilters, SWT.NONE);
		lblFrom.setBounds(214, 21, 32, 15);
		lblFrom.setText("From");

		queryFromDate = new DateTime(grpQueryFilters, SWT.DROP_DOWN | SWT.BORDER);
		queryFromDate.setToolTipText("This specifies the beginning date for the result set, inclusive of.");
		queryFromDate.setBounds(246, 18, 80, 24);
		queryFromDate.setDate(calQueryFrom.get(Calendar.YEAR), calQueryFrom.get(Calendar.MONTH), calQueryFrom.get(Calendar.DAY_OF_MONTH));
		queryFromDate.setTime(0, 0, 0);
		queryFromDate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the date changes; the hour, minute, second and millisecond from the first
				// setup remain, so From stays at the start of the day. The new date takes effect
				// on the next query.
				calQueryFrom.set(queryFromDate.getYear(), queryFromDate.getMonth(), queryFromDate.getDay());
			}
		});
		

		Label lblTo = new Label(grpQueryFilters, SWT.NONE);
		lblTo.setBounds(230, 45, 12, 15);
		lblTo.setText("To");

		queryToDate = new DateTime(grpQueryFilters, SWT.DROP_DOWN | SWT.BORDER);
		queryToDate.setToolTipText("This specifies the ending date for the result set, inclusive of.");
		queryToDate.setBounds(246, 42, 80, 24);
		queryToDate.setDate(calQueryTo.get(Calendar.YEAR), calQueryTo.get(Calendar.MONTH), calQueryTo.get(Calendar.DAY_OF_MONTH));
		queryToDate.setTime(23, 59, 59);
		queryToDate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Likewise keeps the end-of-day time, so the chosen To day is included in full.
				calQueryTo.set(queryToDate.getYear(), queryToDate.getMonth(), queryToDate.getDay());
			}
		});


		// ======================================================================
		// Which pass/fail results to include
		// ======================================================================
		btnQueryPass = new Button(grpQueryFilters, SWT.CHECK);
		btnQueryPass.setToolTipText("Check to include passing tests in the results.");
		btnQueryPass.setBounds(354, 20, 46, 16);
		btnQueryPass.setText("Pass");
		btnQueryPass.setSelection(true);

		btnQueryFail = new Button(grpQueryFilters, SWT.CHECK);
		btnQueryFail.setToolTipText("Check to include failing tests in the results.");
		btnQueryFail.setText("Fail");
		btnQueryFail.setBounds(354, 43, 46, 16);
		btnQueryFail.setSelection(true);
		
		// ======================================================================
		// The specific DUT model to filter results by
		// ======================================================================
		Label lblDutModel = new Label(grpQueryFilters, SWT.NONE);
		lblDutModel.setBounds(472, 17, 62, 15);
		lblDutModel.setText("DUT Model");

		textDutModel = new Text(grpQueryFilters, SWT.BORDER);
		textDutModel.setToolTipText("Filter by a specific model or a wildcard pattern using '*'.");
		textDutModel.setBounds(543, 17, 111, 21);

		// ======================================================================
		// The specific user to filter results by
		// ======================================================================
		Label lblUser = new Label(grpQueryFilters, SWT.NONE);
		lblUser.setText("User");
		lblUser.setBounds(472, 38, 62, 22);

		textUser = new Text(grpQueryFilters, SWT.BORDER);
		textUser.setToolTipText("Filer the results by a user name.");
		textUser.setBounds(543, 40, 111, 23);


		// ======================================================================
		// Results for the DUT serial number range
		// ======================================================================
		Label lblSerialRange = new Label(grpQueryFilters, SWT.NONE);
		lblSerialRange.setBounds(660, 18, 43, 42);
		lblSerialRange.setText("         \u2192\r\nSerial #\r\n         \u2192");

		textDutSnStart = new Text(grpQueryFilters, SWT.BORDER);
		textDutSnStart.setToolTipText("Filter with a serial number range or wildcard pattern using '*'.");
		textDutSnStart.setBounds(703, 17, 145, 21);

		textDutSnEnd = new Text(grpQueryFilters, SWT.BORDER);
		textDutSnEnd.setToolTipText("The ending serial number when using a range.");
		textDutSnEnd.setBounds(703, 40, 145, 23);

		Label lblTesterNumber = new Label(grpQueryFilters, SWT.NONE);
		lblTesterNumber.setText("Tester #");
		lblTesterNumber.setBounds(854, 43, 62, 15);

		Label lblTesterModel = new Label(grpQueryFilters, SWT.NONE);
		lblTesterModel.setText("Tester Model");
		lblTesterModel.setBounds(854, 20, 72, 15);

		textTesterModel = new Text(grpQueryFilters, SWT.BORDER);
		textTesterModel.setToolTipText("Filter by a specific tester model.");
		textTesterModel.setBounds(929, 20, 46, 21);

		textTesterSn = new Text(grpQueryFilters, SWT.BORDER);
		textTesterSn.setToolTipText("Filter by a specific tester serial number.");
		textTesterSn.setBounds(929, 40, 46, 23);



		// ======================================================================
		// When a query is running, a spinner will appear
		// ======================================================================
		lblBusyWorking = new Label(this, SWT.NONE);
		// Space for BusySpinner, which is started and stopped around each query.
		lblBusyWorking.setBounds(925, 114, 70, 70);

		// ======================================================================
		// If a sequence was selected, there will be a pass/fail flag land here
		// ======================================================================
		lblSequenceResult = new Label(this, SWT.NONE);
		lblSequenceResult.setForeground(SWTResourceManager.getColor(51, 170, 51));
		lblSequenceResult.setBackground(SWTResourceManager.getColor(245, 245, 245));
		lblSequenceResult.setBounds(257, 102, 124, 19);
		lblSequenceResult.setText("Sequence Result: Pass");
		lblSequenceResult.setVisible(false);

		// ======================================================================
		// If a step is selected, check if it passes or fails.
		// ======================================================================
		lblStepResult = new Label(this, SWT.NONE);
		lblStepResult.setForeground(SWTResourceManager.getColor(255, 51, 51));
		lblStepResult.setBackground(SWTResourceManager.getColor(245, 245, 245));
		lblStepResult.setText("Step Result: Pass");
		lblStepResult.setBounds(10, 162, 160, 19);
		lblStepResult.setVisible(false);


		btnExportChartData = new Button(this, SWT.NONE);
		btnExportChartData.setToolTipText("Click to save the charted measurement data in a CSV file.");
		btnExportChartData.setBounds(291, 155, 109, 29);
		btnExportChartData.setText("Export Chart Data");
		btnExportChartData.setVisible(false);

		btnExportChartData.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Exports the step last shown by displayStepResults, tracked in working_index.
				result.exportChartData(working_index, parent);
			}
		});

		// ======================================================================
		// If the sequence result is a fail, the errors appear here
		// ======================================================================
		grpSequenceErrors = new Group(this, SWT.NONE);
		grpSequenceErrors.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpSequenceErrors.setText("Sequence Errors");
		grpSequenceErrors.setBackground(SWTResourceManager.getColor(192, 192, 192));
		grpSequenceErrors.setBounds(459, 103, 301, 82);
		grpSequenceErrors.setVisible(false);

		lblSequenceErrors = new Label(grpSequenceErrors, SWT.WRAP | SWT.V_SCROLL | SWT.SHADOW_ETCHED_IN);
		lblSequenceErrors.setVisible(true);
		lblSequenceErrors.setFont(SWTResourceManager.getFont("Segoe UI", 8, SWT.NORMAL));
		lblSequenceErrors.setBounds(10, 15, 281, 55);



		// ======================================================================
		// Export the selected test result in PDF format
		// ======================================================================
		btnSavePdf = new Button(this, SWT.NONE);
		btnSavePdf.setToolTipText("Save the test results as a formatted report in a PDF file.");
		btnSavePdf.setBounds(845, 101, 75, 25);
		btnSavePdf.setText("Save PDF");
		btnSavePdf.setVisible(false);

		btnSavePdf.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Apply the selected report level
				switch (comboLevel.getText()) {
				// Matching is on the exact text, and anything else, including an empty combo, maps
				// to brief. The chosen level is written into result just before saveAsPdf is
				// called.
				case "Brief":
					result.detail_level = ReportSettings.detail_level_t.brief;
					break;
				case "Normal":
					result.detail_level = ReportSettings.detail_level_t.normal;
					break;
				case "Full":
					result.detail_level = ReportSettings.detail_level_t.full;
					break;
				case "Full+Charts (wide)":
					result.detail_level = ReportSettings.detail_level_t.full_plus_charts_wide;
					break;
				case "Full+Charts (tall)":
					result.detail_level = ReportSettings.detail_level_t.full_plus_charts_tall;
					break;
				default:
					result.detail_level = ReportSettings.detail_level_t.brief;
					break;
				}
				result.saveAsPdf(parent);
			}
		});

		// ======================================================================
		// Export the selected test in CSV format
		// ======================================================================
		btnSaveCsv = new Button(this, SWT.NONE);
		btnSaveCsv.setToolTipText("Save the test results in a CSV file.");
		btnSaveCsv.setBounds(845, 131, 75, 25);
		btnSaveCsv.setText("Save CSV");
		btnSaveCsv.setVisible(false);
		
		btnSaveCsv.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unlike PDF and print, no level from the combo is applied before this call.
				result.saveAsCsv(parent);
			}
		});

		// ======================================================================
		// Send selected test result to the printer
		// ======================================================================
		btnPrint = new Button(this, SWT.NONE);
		btnPrint.setToolTipText("Print the test results.");
		btnPrint.setBounds(845, 159, 75, 25);
		btnPrint.setText("Print");
		btnPrint.setVisible(false);

		btnPrint.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Apply the selected report level
				switch (comboLevel.getText()) {
				// Same mapping as the PDF handler, applied before printing. Both must stay in step
				// with the combo's item list and with the switch in displaySelectedResult.
				case "Brief":
					result.detail_level = ReportSettings.detail_level_t.brief;
					break;
				case "Normal":
					result.detail_level = ReportSettings.detail_level_t.normal;
					break;
				case "Full":
					result.detail_level = ReportSettings.detail_level_t.full;
					break;
				case "Full+Charts (wide)":
					result.detail_level = ReportSettings.detail_level_t.full_plus_charts_wide;
					break;
				case "Full+Charts (tall)":
					result.detail_level = ReportSettings.detail_level_t.full_plus_charts_tall;
					break;
				default:
					result.detail_level = ReportSettings.detail_level_t.brief;
					break;
				}
				result.printReport(parent);
			}
		});



		// ======================================================================
		// Show steps names and status
		// ======================================================================
		groupStepList = new Group(this, SWT.NONE);
		groupStepList.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		groupStepList.setText("Steps");
		groupStepList.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupStepList.setBackground(SWTResourceManager.getColor(192, 192, 192));
		groupStepList.setBounds(10, 190, 159, 336);
		groupStepList.setVisible(false);

		tableStepList = new Table(groupStepList, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.NO_SCROLL);
		tableStepList.setBounds(10, 30, 137, 296);
		tableStepList.setLinesVisible(true);
		tableStepList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Ignores events with no selected row, and any that arrive before a record has
				// been loaded.
				int si = tableStepList.getSelectionIndex();
				if ((si != -1) && (result != null)) {
					displayStepResults(si);
				}
			}
		});
		TableColumn tblColStepNum = new TableColumn(tableStepList, SWT.NONE);
		tblColStepNum.setWidth(37);
		tblColStepNum.setText("#");
		TableColumn tblColStepInfo = new TableColumn(tableStepList, SWT.NONE);
		tblColStepInfo.setWidth(100);
		tblColStepInfo.setText("Steps");

		// ======================================================================
		// Metric 1
		// ======================================================================
		groupMetric1 = new Group(this, SWT.NONE);
		groupMetric1.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		groupMetric1.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupMetric1.setBackground(SWTResourceManager.getColor(192, 192, 192));
		groupMetric1.setBounds(175, 190, 110, 110);
		groupMetric1.setVisible(false);

		lblMetricValue1 = new Label(groupMetric1, SWT.NONE);
		lblMetricValue1.setAlignment(SWT.RIGHT);
		lblMetricValue1.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		lblMetricValue1.setBounds(5, 42, 100, 26);

		// Each chart composite sits to the right of its metric group at the same height, and the
		// three slots are 112 pixels apart vertically.
		compChart1 = new Composite(this, SWT.NONE);
		compChart1.setBounds(291, 190, 704, 110);
		compChart1.setVisible(false);

		// ======================================================================
		// Metric 2
		// ======================================================================
		groupMetric2 = new Group(this, SWT.NONE);
		groupMetric2.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupMetric2.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		groupMetric2.setBackground(SWTResourceManager.getColor(192, 192, 192));
		groupMetric2.setBounds(175, 302, 110, 110);
		groupMetric2.setVisible(false);

		lblMetricValue2 = new Label(groupMetric2, SWT.NONE);
		lblMetricValue2.setAlignment(SWT.RIGHT);
		lblMetricValue2.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		lblMetricValue2.setBounds(5, 42, 100, 26);

		compChart2 = new Composite(this, SWT.NONE);
		compChart2.setBounds(291, 302, 704, 110);
		compChart2.setVisible(false);

		// ======================================================================
		// Metric 3
		// ======================================================================
		groupMetric3 = new Group(this, SWT.NONE);
		groupMetric3.setForeground(SWTResourceManager.getColor(0, 121, 193));
		groupMetric3.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		groupMetric3.setBackground(SWTResourceManager.getColor(192, 192, 192));
		groupMetric3.setBounds(175, 414, 110, 110);
		groupMetric3.setVisible(false);

		lblMetricValue3 = new Label(groupMetric3, SWT.NONE);
		lblMetricValue3.setAlignment(SWT.RIGHT);
		lblMetricValue3.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		lblMetricValue3.setBounds(5, 42, 100, 26);

		compChart3 = new Composite(this, SWT.NONE);
		compChart3.setBounds(291, 414, 704, 110);
		compChart3.setVisible(false);

		// Map the plot line colors here:
		chartLineColors = new Color[3];
		chartLineColors[0] = SWTResourceManager.getColor(255, 0, 0);
		chartLineColors[1] = SWTResourceManager.getColor(0, 128, 64);
		chartLineColors[2] = SWTResourceManager.getColor(0, 128, 255);


		// The order here fixes which widgets serve which metric row: row 0 uses the top group and
		// chart, row 2 the bottom ones.
		metricDisplays = new MetricDisplay [3];
		metricDisplays[0] = new MetricDisplay();
		metricDisplays[1] = new MetricDisplay();
		metricDisplays[2] = new MetricDisplay();
		metricDisplays[0].group = groupMetric1;
		metricDisplays[0].value = lblMetricValue1;
		metricDisplays[0].comp = compChart1;
		metricDisplays[1].group = groupMetric2;
		metricDisplays[1].value = lblMetricValue2;
		metricDisplays[1].comp = compChart2;
		metricDisplays[2].group = groupMetric3;
		metricDisplays[2].value = lblMetricValue3;
		metricDisplays[2].comp = compChart3;

		Chart ch;

		// Each chart is created inside its composite and starts hidden; displayStepResults shows
		// it only when the step has samples for that metric.
		ch = blankChart(compChart1, "Chart 1", "Units", SWTResourceManager.getColor(255, 0, 0));
		ch.setVisible(false);
		metricDisplays[0].chart = ch;

		ch = blankChart(compChart2, "Chart 2", "Units", SWTResourceManager.getColor(0, 128, 64));
		ch.setVisible(false);
		metricDisplays[1].chart = ch;

		ch = blankChart(compChart3, "Chart 3", "Units", SWTResourceManager.getColor(0, 128, 255));
		ch.setVisible(false);
		metricDisplays[2].chart = ch;
		
		
		// Action Buttons:
		btnRunQuery = new Button(this, SWT.NONE);
		btnRunQuery.setToolTipText("Click to query the filtered results.");
		btnRunQuery.setBounds(10, 102, 75, 25);
		btnRunQuery.setText("Query");

		btnRunQuery.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				runResultsQuery();
			}
		});


		// Shares its bounds with the Query button and is shown only in the detail view.
		btnBack = new Button(this, SWT.NONE);
		btnBack.setToolTipText("Click to return to the query results.");
		btnBack.setText("Back");
		btnBack.setBounds(10, 102, 75, 25);
		btnBack.setVisible(false);

		btnBack.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				displayQueryView();
			}
		});

		btnExportQuery = new Button(this, SWT.NONE);
		btnExportQuery.setToolTipText("Click to export the result set to a CSV formatted file.");
		btnExportQuery.setText("Export");
		btnExportQuery.setBounds(106, 102, 75, 25);

		btnExportQuery.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Exports the rows of the last query, which may differ from the current filter
				// values if they were changed since.
				SequenceResults.saveQueryCsv(parent, result_list);
			}
		});

		btnDeleteAll = new Button(this, SWT.NONE);
		btnDeleteAll.setToolTipText("Click to permanently delete the result set.");
		btnDeleteAll.setBackground(SWTResourceManager.getColor(0, 0, 64));
		btnDeleteAll.setForeground(SWTResourceManager.getColor(255, 0, 0));
		btnDeleteAll.setText("Delete");
		btnDeleteAll.setBounds(201, 101, 75, 25);
		btnDeleteAll.setVisible(false);

		btnDeleteAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A single record is deleted without any prompt.
				boolean yes_delete = true;

				// Get a confirmation if deleting all records
				if (result_list.length > 1) {

					MessageBox mb = new MessageBox(parent.getShell(), SWT.APPLICATION_MODAL | SWT.YES | SWT.NO | SWT.ICON_WARNING);
					mb.setText("Are you sure");
					mb.setMessage("You are about to delete " + result_list.length + " record(s)");
					yes_delete = (mb.open() == SWT.YES);
					
					// Make sure they really want to delete 4 or more records
					if (yes_delete && (result_list.length > 3)) {
						// Four or more records need a second confirmation; the same MessageBox is
						// opened again with new text.
						mb.setText("Are you REALLY sure");
						mb.setMessage("You are about to delete " + result_list.length + " record(s)");
						yes_delete = (mb.open() == SWT.YES);
					}

				}

				// Delete the queued up reports
				if (yes_delete) {
					// The query runs again after the delete, so result_list, the table and this
					// button hold only what is left.
					SequenceResults.delete(result_list);
					runResultsQuery();
				}
			}
		});
		
		btnDeleteRecord = new Button(this, SWT.NONE);
		btnDeleteRecord.setToolTipText("Click to permanently delete this record.");
		btnDeleteRecord.setBackground(SWTResourceManager.getColor(0, 0, 64));
		btnDeleteRecord.setForeground(SWTResourceManager.getColor(255, 0, 0));
		btnDeleteRecord.setText("Delete");
		btnDeleteRecord.setBounds(106, 102, 75, 25);
		btnDeleteRecord.setVisible(false);

		btnDeleteRecord.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Deletes the record loaded from the clicked row, then returns to the query
				// screen.
				result.delete();
				// The query runs again, so the table rows still match result_list.
				runResultsQuery();
				// displayQueryView runs after the new query, so the Delete all button reflects the
				// refreshed result_list.
				displayQueryView();

			}
		});


		
		// Table Results Output:
		tableQueryResults = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.NO_SCROLL);
		// The table is created after the detail widgets and covers the same area; visibility
		// decides which of them is seen.
		tableQueryResults.setBackground(SWTResourceManager.getColor(192, 192, 192));
		tableQueryResults.setHeaderForeground(SWTResourceManager.getColor(0, 121, 193));
		tableQueryResults.setHeaderBackground(SWTResourceManager.getColor(220, 220, 220));
		tableQueryResults.setBounds(10, 162, 802, 350);
		tableQueryResults.setHeaderVisible(true);
		tableQueryResults.setLinesVisible(true);

		tblclmnSequence = new TableColumn(tableQueryResults, SWT.NONE);
		tblclmnSequence.setWidth(100);
		tblclmnSequence.setText("Sequence");
		// Header clicks go to selectSorting, which moves the arrow and runs the query again.
		tblclmnSequence.addListener(SWT.Selection, event -> selectSorting(tblclmnSequence));

		tblclmnRunOn = new TableColumn(tableQueryResults, SWT.NONE);
		tblclmnRunOn.setWidth(129);
		// The initial arrow reflects the defaults order_by 0 (run date) and order_direction 256
		// (ascending).
		tblclmnRunOn.setText("Run Date/Time" + upTriangle);
		tblclmnRunOn.addListener(SWT.Selection, event -> selectSorting(tblclmnRunOn));


		tblclmnTester = new TableColumn(tableQueryResults, SWT.NONE);
		tblclmnTester.setWidth(100);
		tblclmnTester.setText("Tester");
		tblclmnTester.addListener(SWT.Selection, event -> selectSorting(tblclmnTester));
		
		tblclmnDutModel = new TableColumn(tableQueryResults, SWT.NONE);
		tblclmnDutModel.setWidth(139);
		tblclmnDutModel.setText("DUT Model");
		tblclmnDutModel.addListener(SWT.Selection, event -> selectSorting(tblclmnDutModel));

		tblclmnDut = new TableColumn(tableQueryResults, SWT.NONE);
		tblclmnDut.setWidth(154);
		tblclmnDut.setText("DUT Serial Number");
		tblclmnDut.addListener(SWT.Selection, event -> selectSorting(tblclmnDut));

		tblclmnUser = new TableColumn(tableQueryResults, SWT.NONE);
		tblclmnUser.setWidth(96);
		tblclmnUser.setText("User");
		tblclmnUser.addListener(SWT.Selection, event -> selectSorting(tblclmnUser));

		// The Result column has no sort listener.
		tblclmnResult = new TableColumn(tableQueryResults, SWT.NONE);
		tblclmnResult.setWidth(63);
		tblclmnResult.setText("Result");

		tableQueryResults.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The row index maps straight into result_list; load() fetches the full record
				// used by the detail view and the export handlers.
				int si = tableQueryResults.getSelectionIndex();
				if (si != -1) {
					result = result_list[si].load();
					displaySelectedResult();
					// Resets the export index after the display; displayStepResults(0) has already
					// set it to 0.
					working_index = 0;
				}
			}
		});

		// The first query runs with the stored date range and ascending run-date order, so the
		// table is already filled when the view opens.
		runResultsQuery();

		// Make sure the busy indicator gets stopped when the view is disposed
		this.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				System.out.println("reports disposed");
				// Stops the spinner so it does not keep running after this view and its label are
				// gone.
				BusySpinner.stop(true);
			}
		});
	}


	/**
	 * Empty override, so SWT's subclass check does not reject this view.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
