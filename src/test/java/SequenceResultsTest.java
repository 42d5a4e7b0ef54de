/*
 * Checks SequenceResults against the database without running a tester. saveTwo saves record a
 * (95x, user alice, passed) and record b (V7x, user bob, failed) with hand-built step results, and
 * each test reads them back through query, load, writeCsv, writePdf or the Reports view. All
 * queries through q share the window T0-1..T0+2000, with T0 one minute in the past, so only
 * records placed at T0, T0+500 and T0+1000 with names starting with TAG are seen. Tests that save
 * further records remove them themselves; deleteTwo removes a and b.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Records saved through SequenceResults (against MariaDB) are found, load back, and give their
 * CSV and PDF; the Reports tab shows them. Run under Xvfb (DISPLAY set).
 */
public class SequenceResultsTest {
	/**
	 * nanoTime keeps TAG distinct between runs; sequence names become TAG-A, TAG-B and so on, and
	 * TAG-* matches them all.
	 */
	static final String TAG = "SRT" + System.nanoTime();
	static final long T0 = System.currentTimeMillis() - 60000;
	/**
	 * The status given to record b and to its failing ACW step.
	 */
	static final int MAX_FAIL = 1 << 9;
	static SequenceResults a, b;

	// A record of series with steps run to the given statuses and result lines (null: none)
	static SequenceResults record(String series, String x, long t, String tester_sn, String sn, String user, int status,
			TestStep steps[], int st[], String lines[]) {
		SequenceResults r = new SequenceResults();
		r.series = series;
		r.sequence_name = TAG + "-" + x;
		r.run_time = t;
		r.tester_model = series.equals("V7x") ? "V73" : "951"; // a (95x) sorts first by every column
		r.tester_sn = tester_sn;
		r.dut_model = "M-" + x;
		r.dut_sn = sn;
		r.user_name = user;
		r.test_notes = "notes, \"" + x + "\"";
		r.status = status;
		r.detail_level = ReportSettings.detail_level_t.full_plus_charts_tall;
		// Settings and tester are the series defaults, so head() can compare them after a load.
		r.tester_settings = TesterSettings.loadTesterSettings(series, null);
		r.tester = Tester.makeTester(series);
		r.steps = steps;
		r.num_steps = steps.length;
		r.step_results = new StepResults[steps.length];
		// Each step gets a StepResults sized by its label count; final_metrics are parsed with
		// extractFinal only when the line is not null.
		for (int i = 0; i < steps.length; i++) {
			String labels[][] = steps[i].labels();
			// A step whose labels() is null gets no metric slots and so no chart series.
			StepResults sr = new StepResults((labels == null) ? 0 : labels.length);
			sr.status = st[i];
			sr.steprslt = lines[i];
			if (lines[i] != null) sr.final_metrics = steps[i].extractFinal(lines[i]);
			// Each series holds three points, m, 2.5 and 3e-4·(i+1), so series and steps differ
			// and a load that mixed them up would fail loadsBackEqual.
			for (int m = 0; m < sr.chart_data.length; m++) sr.chart_data[m] = new float[] {m, 2.5f, 3e-4f * (i + 1)};
			r.step_results[i] = sr;
		}
		// save must return 0; found later compares records by their id.
		assertEquals(0, r.save());
		return r;
	}

	static SequenceResults[] q(String user, String seq, String model, String sn1, String sn2, String tm, String tsn, int options, int order) {
		// a sits at T0 and b at T0+1000, both inside this fixed window.
		return SequenceResults.query(T0 - 1, T0 + 2000, user, seq, model, sn1, sn2, tm, tsn, options, order);
	}

	static void found(SequenceResults list[], SequenceResults... expected) {
		assertEquals(expected.length, list.length);
		// Order matters: ids are matched position by position.
		for (int i = 0; i < list.length; i++) assertEquals(expected[i].id, list[i].id);
	}

	static SequenceResults loaded(SequenceResults r) {
		// Queries by exact sequence name and loads the first match to get the full record with
		// steps.
		return q("", r.sequence_name, "", "", "", "", "", 0, 0)[0].load();
	}

	@BeforeClass
	public static void saveTwo() {
		UserSettings.sql_hostname = "";
		UserSettings.real_locale = Locale.getDefault();
		Nine5xLowOhms lo = new Nine5xLowOhms();
		lo.name = "Bond";
		a = record("95x", "A", T0, "100", "SN-0001", "alice", 0, new TestStep[] {lo, new PauseStep()},
				new int[] {0, 0}, new String[] {"1,5.0,0,0,0,0,0,0.031,0.029,0.030,0.030", null});
		b = record("V7x", "B", T0 + 1000, "200", "SN-0002", "bob", MAX_FAIL, new TestStep[] {new V7xGB(), new V7xACW(), new HoldStep()},
				new int[] {0, MAX_FAIL, Tester.NOT_RUN}, new String[] {"1,10.0,0,10.01,0,0.052,0", "1,60.0,0,1000.0,0.002,0.0014,0", null});
	}

	@AfterClass
	public static void deleteTwo() {
		SequenceResults.delete(new SequenceResults[] {a, b});
	}

	@Test
	public void queryFiltersAndOrders() {
		String all = TAG + "-*";
		// The sequence filter takes * as a wildcard, so TAG-* matches both records, as "*-A" does
		// for the model filter below.
		found(q("", all, "", "", "", "", "", 0, 0), a, b);
		found(q("alice", all, "", "", "", "", "", 0, 0), a);
		found(q("", TAG + "-B", "", "", "", "", "", 0, 0), b);
		found(q("", TAG + "_B", "", "", "", "", "", 0, 0)); // '_' is no wildcard
		found(q("", all, "*-A", "", "", "", "", 0, 0), a);
		// Two serial numbers give a range: SN-0002..SN-0009 holds only b, and an empty lower bound
		// with SN-0001 gives only a.
		found(q("", all, "", "SN-0002", "SN-0009", "", "", 0, 0), b);
		found(q("", all, "", "", "SN-0001", "", "", 0, 0), a);
		found(q("", all, "", "*1", "", "", "", 0, 0), a);
		found(q("", all, "", "", "", "95*", "", 0, 0), a);
		found(q("", all, "", "", "", "", "100", 0, 0), a);
		// Option 1 keeps the passed record a, 2 the failed record b, and 3 both.
		found(q("", all, "", "", "", "", "", 1, 0), a);
		found(q("", all, "", "", "", "", "", 2, 0), b);
		found(q("", all, "", "", "", "", "", 3, 0), a, b);
		// Moving the start to T0+500 drops a.
		found(SequenceResults.query(T0 + 500, T0 + 2000, "", all, "", "", "", "", "", 0, 0), b);
		// For sort columns 0..5, adding 256 must give a then b and adding 512 the reverse, as a
		// sorts first in every column.
		for (int c = 0; c < 6; c++) {
			found(q("", all, "", "", "", "", "", 0, c | 256), a, b);
			found(q("", all, "", "", "", "", "", 0, c | 512), b, a);
		}
	}

	static String head(SequenceResults r) {
		// All header fields joined into one string, so one assertEquals shows every difference at
		// once.
		return String.join("|", "" + r.run_time, r.user_name, r.sequence_name, r.series, r.tester_model, r.tester_sn, r.dut_model,
				r.dut_sn, r.test_notes, "" + r.status, r.detail_level.name(), r.tester_settings.toString(), r.tester.getClass().getName());
	}

	@Test
	public void loadsBackEqual() {
		for (SequenceResults r : new SequenceResults[] {a, b}) {
			SequenceResults l = loaded(r);
			assertEquals(head(r), head(l));
			assertEquals(r.num_steps, l.num_steps);
			for (int i = 0; i < r.num_steps; i++) {
				assertEquals(r.steps[i].getClass(), l.steps[i].getClass());
				assertEquals(r.steps[i].toString(), l.steps[i].toString());
				StepResults x = r.step_results[i], y = l.step_results[i];
				assertEquals(x.status, y.status);
				assertEquals(x.steprslt, y.steprslt);
				// Metrics must round-trip exactly, with delta 0.
				assertArrayEquals(x.final_metrics, y.final_metrics, 0f);
				assertTrue(Arrays.deepEquals(x.chart_data, y.chart_data));
			}
		}
	}

	static String squeeze(String s) {
		// PDF text extraction places line breaks and spaces its own way, so both sides drop all
		// whitespace before contains is checked.
		return s.replaceAll("\\s", "");
	}

	@Test
	public void csvAndPdfFromTheRecord() throws Exception {
		// The CSV of b: heading, the record row, the step heading, then one row per step.
		SequenceResults r = loaded(b);
		File csv = File.createTempFile("srt", ".csv"), pdf = File.createTempFile("srt", ".pdf");
		r.writeCsv(csv.getPath(), true);
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(SequenceResults.CSV_HEADING, lines.get(0));
		assertTrue(lines.get(1).startsWith("\"" + r.sequence_name + "\","));
		// Quotes inside notes are doubled: notes, "B" is written as "notes, ""B""".
		assertTrue(lines.get(1).endsWith(",\"SN-0002\",\"bob\",Failed,\"notes, \"\"B\"\"\""));
		assertEquals(r.tester.csvStepHeading(), lines.get(2));
		for (int i = 0; i < 2; i++) {
			assertEquals(r.steps[i].getType() + "," + r.step_results[i].status + ",Y," + r.steps[i].makeCsv(r.tester_settings,
					r.step_results[i].steprslt), lines.get(3 + i));
		}
		assertEquals("Hold," + Tester.NOT_RUN + ",N,", lines.get(5));

		// Each record overwrites the same file, so b's PDF is the one read after the loop.
		for (SequenceResults s : new SequenceResults[] {loaded(a), r}) {
			s.writePdf(pdf.getPath());
			String text = text(pdf);
			assertTrue(text.contains(squeeze("Step #1 " + s.steps[0].name)));
			assertTrue(text.contains(squeeze("Sequence: " + s.sequence_name + "Run: " + FormatTestTime.format(s.run_time, " "))));
			assertTrue(text.contains(squeeze("DUT Model: " + s.dut_model + "DUT Serial #: " + s.dut_sn)));
			for (int i = 0; i < s.num_steps; i++) {
				// Not-run steps print no report lines, so only run steps are checked.
				if (s.step_results[i].status == Tester.NOT_RUN) continue;
				for (String l : s.steps[i].report(s.tester_settings, s.step_results[i].steprslt, s.detail_level)) {
					assertTrue(l, text.contains(squeeze(l)));
				}
			}
		}
		String text = text(pdf);
		// b's failing ACW step and its not-run Hold must show up in its PDF text.
		assertTrue(text.contains(squeeze("check > maximum limit")));
		assertTrue(text.contains("Step#3Hold") && text.contains("NotRun"));
		csv.delete();
		pdf.delete();
	}

	static String text(File pdf) throws Exception {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			return squeeze(new PDFTextStripper().getText(doc));
		}
	}

	@Test
	public void deleteRemovesRecordAndSteps() {
		// c is removed with the instance delete, d with the static one; after each, query finds
		// nothing and load gives no steps.
		SequenceResults c = record("V7x", "C", T0, "1", "1", "c", 0, new TestStep[] {new V7xGB()}, new int[] {0}, new String[] {"1,1,0,1,0,1,0"});
		SequenceResults d = record("V7x", "D", T0, "1", "1", "d", 0, new TestStep[] {new V7xGB()}, new int[] {0}, new String[] {"1,1,0,1,0,1,0"});
		c.delete();
		found(q("", TAG + "-C", "", "", "", "", "", 0, 0));
		assertEquals(0, c.load().num_steps);
		SequenceResults.delete(new SequenceResults[] {d});
		found(q("", TAG + "-D", "", "", "", "", "", 0, 0));
		assertEquals(0, d.load().num_steps);
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		// The field is always looked up on MainReportsView, whatever o is; setAccessible reaches
		// its private widgets.
		Field f = MainReportsView.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	static void click(Widget w) {
		w.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void reportsViewShowsARecord() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		shell.setSize(1020, 560);
		MainReportsView v = new MainReportsView(shell, SWT.NONE);
		v.setSize(1010, 520);
		shell.open();
		// The Reports view's query starts from this static calendar, set just before T0.
		MainReportsView.calQueryFrom = new GregorianCalendar();
		MainReportsView.calQueryFrom.setTimeInMillis(T0 - 1);
		// A third record at T0+500, removed through the view's delete button below.
		record("V7x", "C", T0 + 500, "300", "SN-0003", "carl", 0, new TestStep[] {new V7xGB()}, new int[] {0}, new String[] {"1,1,0,1,0,1,0"});
		v.comboSequenceList.setText(TAG + "-*");
		click(get(v, "btnRunQuery"));
		Table t = get(v, "tableQueryResults");
		// After two clicks on the DUT column the rows run C, B, then A: descending order.
		click(get(v, "tblclmnDut"));
		click(get(v, "tblclmnDut"));
		assertEquals(3, t.getItemCount());
		assertEquals(TAG + "-C", t.getItem(0).getText(0));
		assertEquals(TAG + "-B", t.getItem(1).getText(0));
		t.setFocus(); // a table taking the focus opens no record
		// Pumps every queued event so a focus handler would already have run before the check.
		while (Display.getDefault().readAndDispatch()) { }
		assertEquals(-1, t.getSelectionIndex());
		t.setSelection(0);
		// setSelection fires no event, so the explicit Selection is what opens the record.
		click(t);
		click(get(v, "btnDeleteRecord")); // the rows left still open their own records
		assertEquals(2, t.getItemCount());
		// After the delete, row 0 is b.
		t.setSelection(0);
		click(t);
		Table steps = get(v, "tableStepList");
		assertEquals(3, steps.getItemCount());
		assertEquals("ACW", steps.getItem(1).getText(1));
		assertEquals("SN-0002", ((Label) get(v, "lblShowSerial")).getText());
		for (String g : new String[] {"grpQueryFilters", "grpDutDetails", "grpReportDetailLevel"}) // nothing hidden below a title
			for (Control c : ((Group) get(v, g)).getChildren())
				assertTrue(g, c.getBounds().y + c.getBounds().height <= ((Group) get(v, g)).getClientArea().height);
		// b's first step shows its second metric in ohms, formatted as SiTools does.
		assertEquals(SiTools.toString(b.step_results[0].final_metrics[1], "\u2126"), ((Label) get(v, "lblMetricValue2")).getText());
		assertEquals(v.compChart2.getSize(), v.metricDisplays[1].chart.getSize()); // the chart fills its place
		steps.setSelection(1);
		click(steps);
		// The ACW step at index 1 fails over its limit; the Hold at index 2 reports Not Run.
		assertEquals(SiTools.toString(b.step_results[1].final_metrics[0], "V"), ((Label) get(v, "lblMetricValue1")).getText());
		assertEquals("check > maximum limit", ((Label) get(v, "lblStepResult")).getText());
		steps.setSelection(2);
		click(steps);
		assertEquals("Not Run", ((Label) get(v, "lblStepResult")).getText());
		while (Display.getDefault().readAndDispatch()) { }
		shell.dispose();
	}
}
