/*
 * Holds one finished sequence run and moves it between memory, the database and files. query reads
 * header rows only; load then fills steps and step_results from result_steps, and the report and
 * export methods need those arrays and num_steps set first. save writes the header row and each
 * step row in one transaction and takes id from the generated key. Every database call goes
 * through withSql, which opens a connection for that call and closes it again. The CSV, chart and
 * PDF exports go through saveAs, which asks for the path and shows a message box when the write
 * fails.
 */
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;

/**
 * One finished run of a sequence: who ran it, on which tester and DUT, its status flags and each
 * step with its StepResults. Kept in the results table, its steps in result_steps (class_id and
 * JSON settings, as the sequences keep theirs).
 */
public class SequenceResults {

	/**
	 * The row constructor reads these columns by position, and save drops the leading "id," with
	 * substring(3), so id must stay first and the order must match both.
	 */
	static final String COLUMNS = "id,run_time,user_name,sequence_name,series,tester_model,tester_sn,dut_model,dut_sn,test_notes,status,detail_level,instrument_settings";
	// The sort columns of query, by the view's order_by
	static final String ORDER_COLUMNS[] = {"run_time", "sequence_name", "tester_model,tester_sn", "dut_model", "dut_sn", "user_name"};
	/**
	 * csvRow writes its nine values in this same order.
	 */
	static final String CSV_HEADING = "Sequence,Run Date/Time,Tester Model,Tester SN,DUT Model,DUT SN,User,Result,Notes";
	// Final metrics may be NaN or infinite, which plain JSON cannot hold
	static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

	int id = -1;                 // the results row, -1 until saved
	long run_time;               // start of the run, ms since 1970
	String user_name = "";
	String sequence_name = "";
	String series = "";
	String tester_model = "";
	String tester_sn = "";
	String dut_model = "";
	String dut_sn = "";
	String test_notes = "";
	int status;                  // the tester's status flags, 0 = passed
	ReportSettings.detail_level_t detail_level = ReportSettings.detail_level_t.normal;
	/**
	 * Both are rebuilt from series when a row is read. tester decodes the status flags and
	 * supplies the CSV step heading.
	 */
	TesterSettings tester_settings;
	Tester tester;
	/**
	 * The count of entries in steps and step_results that save and the exports use; load sets it
	 * to the number of rows read.
	 */
	int num_steps;
	TestStep steps[];
	StepResults step_results[];

	/**
	 * withSql owns opening and closing the connection around a SqlWork body that may throw
	 * SQLException; FileWork lets saveAs handle IOException in the same way.
	 */
	interface SqlWork { void run(AnySql sql) throws SQLException; }
	interface FileWork { void write(String path) throws IOException; }

	public SequenceResults() {
	}

	/**
	 * The columns are read by position in COLUMNS order. detail_level must hold a detail_level_t
	 * name, or valueOf throws IllegalArgumentException. The steps stay empty until load.
	 */
	private SequenceResults(ResultSet rs) throws SQLException {
		id = rs.getInt(1);
		run_time = rs.getLong(2);
		user_name = rs.getString(3);
		sequence_name = rs.getString(4);
		series = rs.getString(5);
		tester_model = rs.getString(6);
		tester_sn = rs.getString(7);
		dut_model = rs.getString(8);
		dut_sn = rs.getString(9);
		test_notes = rs.getString(10);
		status = rs.getInt(11);
		detail_level = ReportSettings.detail_level_t.valueOf(rs.getString(12));
		tester_settings = TesterSettings.loadTesterSettings(series, rs.getString(13));
		tester = Tester.makeTester(series);
	}

	// Opens the database, does the work and closes it again; false when it could not
	private static boolean withSql(SqlWork work) {
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		// A nonzero open result means there is no connection, so the work never runs.
		if (sql.open() != 0) return false;
		try {
			work.run(sql);
			return true;
		} catch (SQLException e) {
			// A SQLException ends the work and is only printed; the caller sees false.
			System.err.println(e.getMessage());
			return false;
		} finally {
			sql.close();
		}
	}

	/**
	 * Binds values to the placeholders in order, since JDBC parameters count from 1. The statement
	 * is returned so a call can chain executeQuery or executeUpdate.
	 */
	private static PreparedStatement prepare(PreparedStatement st, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
		return st;
	}

	// An empty filter matches all; '*' matches any run of characters, every other one itself
	private static String match(String column, String filter, ArrayList<Object> values) {
		if (filter.isEmpty()) return "";
		// The filter's own !, % and _ are escaped with ! before * becomes %. For example, A_1*
		// becomes A!_1%, which matches A_1 followed by anything, not any single character in place
		// of the underscore.
		values.add(filter.replaceAll("([!%_])", "!$1").replace('*', '%'));
		return " and " + column + " like ? escape '!'";
	}

	/**
	 * The records run from..to (ms) that pass the filters, without their steps (see load).
	 * options: 1 passing, 2 failing (both or neither: all). order: the column of ORDER_COLUMNS
	 * OR 256 ascending / 512 descending. An end serial number makes a range, from the start one
	 * if given; without it the start serial number is a pattern like the other filters.
	 */
	public static SequenceResults[] query(long from, long to, String user, String sequence, String model, String sn_start,
			String sn_end, String tester_model, String tester_sn, int options, int order) {
		// values collects the parameters in the order their placeholders appear in where, starting
		// with the time range.
		ArrayList<Object> values = new ArrayList<Object>(Arrays.asList(from, to));
		String where = "run_time>=? and run_time<=?" + match("user_name", user, values) + match("sequence_name", sequence, values)
				+ match("dut_model", model, values) + match("tester_model", tester_model, values) + match("tester_sn", tester_sn, values);
		if (sn_end.isEmpty()) {
			where += match("dut_sn", sn_start, values);
		} else {
			// With only an end serial number, the range is open below.
			if (!sn_start.isEmpty()) {
				where += " and dut_sn>=?";
				values.add(sn_start);
			}
			where += " and dut_sn<=?";
			values.add(sn_end);
		}
		// Options 0 and 3 add no status test.
		if (options == 1) where += " and status=0";
		if (options == 2) where += " and status<>0";
		String dir = ((order & 512) != 0) ? " desc" : " asc";
		// The direction goes after every sort column. For example, order 1|512 gives
		// "sequence_name desc,run_time desc,id desc", and order 2 sorts by both tester columns.
		String select = "select " + COLUMNS + " from results where " + where + " order by "
				+ (ORDER_COLUMNS[order & 0xff] + ",run_time,id").replace(",", dir + ",") + dir;

		ArrayList<SequenceResults> list = new ArrayList<SequenceResults>();
		// withSql's result is ignored, so a database failure returns whatever rows were read
		// before it, usually none.
		withSql(sql -> {
			try (PreparedStatement st = prepare(sql.conn.prepareStatement(select), values.toArray())) {
				ResultSet rs = st.executeQuery();
				while (rs.next()) list.add(new SequenceResults(rs));
			}
		});
		return list.toArray(new SequenceResults[0]);
	}

	/**
	 * Reads the steps and their results of this record (found by query) and returns it whole.
	 */
	public SequenceResults load() {
		StepFactory factory = StepFactory.makeStepFactory(series);
		ArrayList<TestStep> s = new ArrayList<TestStep>();
		ArrayList<StepResults> r = new ArrayList<StepResults>();
		withSql(sql -> {
			try (PreparedStatement st = prepare(sql.conn.prepareStatement(
					"select class_id,settings,status,steprslt,final_metrics,charts from result_steps where result_id=? order by num"), id)) {
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					s.add(TestSequence.loadStep(factory, rs.getString(1), rs.getString(2)));
					// An empty charts column means no charts; otherwise the charts are separated
					// by ';', one per metric, as save joins them.
					String charts[] = rs.getString(6).isEmpty() ? new String[0] : rs.getString(6).split(";");
					StepResults sr = new StepResults(charts.length);
					for (int c = 0; c < charts.length; c++) sr.setChart(c, charts[c]);
					sr.status = rs.getInt(3);
					sr.steprslt = rs.getString(4);
					// GSON accepts NaN and infinities here, matching how save wrote them.
					sr.final_metrics = GSON.fromJson(rs.getString(5), float[].class);
					r.add(sr);
				}
			}
		});
		// After a database failure the arrays hold only the rows read before it, and num_steps
		// matches them.
		steps = s.toArray(new TestStep[0]);
		step_results = r.toArray(new StepResults[0]);
		num_steps = steps.length;
		return this;
	}

	/**
	 * Adds this record, with its first num_steps steps and step results, and sets id. 0 when saved.
	 */
	public int save() {
		return withSql(sql -> {
			// Autocommit is off so the results row and its step rows are committed together at the
			// end.
			sql.conn.setAutoCommit(false);
			// Every column but id
			try (PreparedStatement st = prepare(sql.conn.prepareStatement("insert into results (" + COLUMNS.substring(3) +
					") values (?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS), run_time, user_name, sequence_name, series,
					tester_model, tester_sn, dut_model, dut_sn, test_notes, status, detail_level.name(), tester_settings.toString());
					PreparedStatement ss = sql.conn.prepareStatement(
							"insert into result_steps (result_id,num,class_id,settings,status,steprslt,final_metrics,charts) values (?,?,?,?,?,?,?,?)")) {
				st.executeUpdate();
				// The new row's key becomes id, and each step row uses it as result_id.
				ResultSet keys = st.getGeneratedKeys();
				keys.next();
				id = keys.getInt(1);
				// Only the first num_steps steps are saved. Their num runs from 0, which load
				// orders by.
				for (int i = 0; i < num_steps; i++) {
					StepResults sr = step_results[i];
					String charts[] = new String[sr.chart_data.length];
					for (int c = 0; c < charts.length; c++) charts[c] = sr.chartToString(c);
					// class_id and the settings JSON are what TestSequence.loadStep takes back in
					// load.
					prepare(ss, id, i, steps[i].getType(), steps[i].export().in_json, sr.status, sr.steprslt, GSON.toJson(sr.final_metrics),
							String.join(";", charts)).executeUpdate();
				}
			}
			// An exception before this point skips the commit, and withSql returns false, so save
			// gives -1.
			sql.conn.commit();
		}) ? 0 : -1;
	}

	public void delete() {
		delete(new SequenceResults[] {this});
	}

	/**
	 * Both statements are prepared once and reused for every record, which is removed from both
	 * tables by its id.
	 */
	public static void delete(SequenceResults list[]) {
		withSql(sql -> {
			try (PreparedStatement r = sql.conn.prepareStatement("delete from results where id=?");
					PreparedStatement s = sql.conn.prepareStatement("delete from result_steps where result_id=?")) {
				for (SequenceResults sr : list) {
					prepare(r, sr.id).executeUpdate();
					prepare(s, sr.id).executeUpdate();
				}
			}
		});
	}

	private static void error(Composite parent, String message) {
		MessageBox ed = new MessageBox(parent.getShell(), SWT.OK | SWT.ICON_ERROR);
		ed.setText("Error");
		ed.setMessage(message);
		ed.open();
	}

	// Asks where to save (ext files, name offered) and writes there
	private static void saveAs(Composite parent, String ext, String name, FileWork work) {
		FileDialog dialog = new FileDialog(parent.getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] {"*." + ext, "*.*"});
		// Characters not allowed in file names become '_', so a name of Seq/A:1 is offered as
		// Seq_A_1.csv.
		dialog.setFileName(name.replaceAll("[\\\\/:*?\"<>|]", "_") + "." + ext);
		dialog.setOverwrite(true);
		String path = dialog.open();
		// A null path means the dialog was cancelled, and nothing is written.
		if (path == null) return;
		try {
			work.write(path);
		} catch (IOException e) {
			error(parent, "Cannot save " + path);
		}
	}

	private static void write(String path, List<String> lines) throws IOException {
		// Every line ends with CRLF, including the last.
		Files.writeString(Paths.get(path), String.join("\r\n", lines) + "\r\n");
	}

	private static String quote(String s) {
		// Inner quotes are doubled, as CSV expects: say "hi" becomes "say ""hi""".
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}

	// This record as a row under CSV_HEADING
	private String csvRow() {
		return String.join(",", quote(sequence_name), FormatTestTime.format(run_time, " "), quote(tester_model), quote(tester_sn),
				quote(dut_model), quote(dut_sn), quote(user_name), (status == 0) ? "Pass" : "Failed", quote(test_notes));
	}

	private String fileName() {
		// For example, sequence Burn with DUT 123 gives Burn_123; without a serial number it gives
		// just Burn.
		return sequence_name + (dut_sn.isEmpty() ? "" : "_" + dut_sn);
	}

	private boolean wasRun(int index) {
		// A step is counted as run unless its status carries the NOT_RUN flag.
		return (step_results[index].status & Tester.NOT_RUN) == 0;
	}

	/**
	 * The record, then (with step_heading) the tester's step heading and a row per step: type,
	 * status flags, attempted, and the step's own columns.
	 */
	void writeCsv(String path, boolean step_heading) throws IOException {
		// List.of is immutable, so it is copied into a list that can grow.
		ArrayList<String> lines = new ArrayList<String>(List.of(CSV_HEADING, csvRow()));
		if (step_heading) lines.add(tester.csvStepHeading());
		for (int i = 0; i < num_steps; i++) {
			// makeCsv gets null for a step that was not run, so no measured values are written for
			// it.
			lines.add(steps[i].getType() + "," + step_results[i].status + "," + (wasRun(i) ? "Y" : "N") + "," +
					steps[i].makeCsv(tester_settings, wasRun(i) ? step_results[i].steprslt : null));
		}
		write(path, lines);
	}

	public void saveAsCsv(Composite parent) {
		saveAs(parent, "csv", fileName(), path -> writeCsv(path, true));
	}

	public static void saveQueryCsv(Composite parent, SequenceResults list[]) {
		saveAs(parent, "csv", "results", path -> {
			ArrayList<String> lines = new ArrayList<String>(List.of(CSV_HEADING));
			for (SequenceResults r : list) lines.add(r.csvRow());
			write(path, lines);
		});
	}

	/**
	 * The chart samples of one step: a row per sample index, a column per metric.
	 */
	public void exportChartData(int index, Composite parent) {
		saveAs(parent, "csv", fileName() + "_step" + (index + 1), path -> {
			String labels[][] = steps[index].labels();
			float charts[][] = step_results[index].chart_data;
			String heading = "Index";
			int rows = 0;
			// The row count is the longest metric's sample count. For example, metrics of 3 and 5
			// samples give 5 rows, and the last 2 have an empty first metric.
			for (int m = 0; m < labels.length; m++) {
				// Each heading uses the label's name and symbol, such as Drive (V).
				heading += "," + labels[m][0] + " (" + labels[m][2] + ")";
				rows = Math.max(rows, charts[m].length);
			}
			ArrayList<String> lines = new ArrayList<String>(List.of(heading));
			for (int r = 0; r < rows; r++) {
				String row = Integer.toString(r);
				for (int m = 0; m < labels.length; m++) row += "," + ((r < charts[m].length) ? Float.toString(charts[m][r]) : "");
				lines.add(row);
			}
			write(path, lines);
		});
	}

	// Writes the report down the pages, starting each page with the title
	private class Pdf {
		PDDocument doc = new PDDocument();
		/**
		 * The fonts are read from the fonts folder under the working directory when a Pdf is made,
		 * so a missing file fails the constructor with IOException.
		 */
		PDType0Font font1 = PDType0Font.load(doc, new File("fonts/arial.ttf"));
		PDType0Font font2 = PDType0Font.load(doc, new File("fonts/arialbd.ttf"));
		PDPageContentStream stream;
		/**
		 * y starts at 0, so the first room call always opens a page.
		 */
		float y = 0;
		String title = series + " Test Report";

		Pdf() throws IOException {
		}

		// Starts a new page unless height fits above the bottom margin
		void room(float height) throws IOException {
			// A PDPage defaults to US Letter (612 by 792 points). The 36-point margins leave y
			// from 756 down to 36 and a 540-point text width.
			if (y - height >= 36) return;
			if (stream != null) stream.close();
			PDPage page = new PDPage();
			doc.addPage(page);
			stream = new PDPageContentStream(doc, page);
			y = 756;
			// The title width is in thousandths of the font size, times 12, and it is centred in
			// the 540-point column. The line's own room(14) fits because y is 756.
			line(title, font2, 12, 36 + (540 - font2.getStringWidth(title) / 1000 * 12) / 2, true);
		}

		void line(String text, PDType0Font font, float size, float x, boolean underline) throws IOException {
			room(14);
			// showText cannot draw line breaks, so each one becomes a space.
			text = text.replaceAll("\\R", " ");
			stream.setFont(font, size);
			stream.beginText();
			stream.newLineAtOffset(x, y);
			stream.showText(text);
			stream.endText();
			if (underline) {
				stream.moveTo(x, y - 2);
				stream.lineTo(x + font.getStringWidth(text) / 1000 * size, y - 2);
				stream.stroke();
			}
			// An underlined line takes an extra eighth of a line: 15.75 points instead of 14.
			y -= underline ? 14 + 14 / 8f : 14;
		}

		void chart(float data[], String label[], float height) throws IOException {
			room(height + 28);
			// data must have at least one sample; makePdf only charts metrics with samples.
			float min = data[0], max = data[0];
			for (float v : data) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			line(label[0] + ": " + SiTools.toString(min, label[2]) + " to " + SiTools.toString(max, label[2]), font1, 10, 54, false);
			// Flat data gets a span of 1, so its points sit on the bottom edge instead of dividing
			// by zero.
			float bottom = y - height, span = (max > min) ? max - min : 1;
			stream.addRect(54, bottom, 504, height);
			for (int i = 0; i < data.length; i++) {
				// Samples spread evenly across the 504-point width; a single sample is drawn at x
				// 54.
				float px = 54 + 504f * i / Math.max(data.length - 1, 1), py = bottom + height * (data[i] - min) / span;
				if (i == 0) stream.moveTo(px, py);
				else stream.lineTo(px, py);
			}
			stream.stroke();
			y = bottom - 14;
		}
	}

	// The sequence's banner, else the default one
	private byte[] banner() {
		// A one-element array lets the lambda hand the bytes back.
		byte[][] b = {null};
		withSql(sql -> {
			try (PreparedStatement st = prepare(sql.conn.prepareStatement("select banner_image from sequence where name=?"), sequence_name)) {
				ResultSet rs = st.executeQuery();
				if (rs.next()) b[0] = rs.getBytes(1);
			}
		});
		return (b[0] != null) ? b[0] : ImageTools.fetch("select image from default_banner");
	}

	/**
	 * The report at detail_level: the banner, the record, and each step's status and report, with
	 * the charts of its metrics at the chart levels (wide: low charts; tall: high ones).
	 */
	PDDocument makePdf() throws IOException {
		Pdf pdf = new Pdf();
		pdf.doc.getDocumentInformation().setTitle(pdf.title);
		pdf.doc.getDocumentInformation().setAuthor(user_name);
		byte[] banner = banner();
		if (banner != null) {
			PDImageXObject image = PDImageXObject.createFromByteArray(pdf.doc, banner, "banner");
			// The banner is at most 160 points high and 540 wide, with its shape kept. An 800x400
			// image draws at 320x160, and a 2000x200 image at 540x54.
			float w = Math.min(540, 160f * image.getWidth() / image.getHeight()), h = w * image.getHeight() / image.getWidth();
			pdf.room(h + 14);
			pdf.stream.drawImage(image, 36 + (540 - w) / 2, pdf.y - h, w, h);
			pdf.y -= h + 14;
		}
		for (String s : new String[] {"Sequence: " + sequence_name, "Run: " + FormatTestTime.format(run_time, " "), "User: " + user_name,
				"Tester: " + tester_model + " #" + tester_sn, "DUT Model: " + dut_model, "DUT Serial #: " + dut_sn, "Notes: " + test_notes,
				"Result: " + ((status == 0) ? "Passed" : "Failed")}) {
			pdf.line(s, pdf.font1, 12, 36, false);
		}
		// For a failed run, each decoded status flag gets its own line under Result.
		if (status != 0) for (String s : tester.decodeStatusFlags(status)) pdf.line(s, pdf.font1, 10, 54, false);
		// compareTo follows the enum's declaration order, so full and every level after it include
		// the tester settings.
		if (detail_level.compareTo(ReportSettings.detail_level_t.full) >= 0) {
			pdf.line("Tester Settings", pdf.font2, 12, 36, true);
			for (String s : tester_settings.report()) pdf.line(s, pdf.font1, 10, 54, false);
		}
		boolean charts = detail_level.compareTo(ReportSettings.detail_level_t.full_plus_charts_wide) >= 0;
		float chart_height = (detail_level == ReportSettings.detail_level_t.full_plus_charts_tall) ? 160 : 80;
		for (int i = 0; i < num_steps; i++) {
			StepResults sr = step_results[i];
			// A step that was not run gets the report built from its settings only.
			String rpt[] = wasRun(i) ? steps[i].report(tester_settings, sr.steprslt, detail_level) : steps[i].report(tester_settings, detail_level);
			// Room for the heading, the status line and the report lines keeps a step's text
			// together on one page.
			pdf.room(14 * (rpt.length + 2));
			pdf.line("Step #" + (i + 1) + (steps[i].name.isEmpty() ? " " : " " + steps[i].name + " ") + rpt[0], pdf.font2, 12, 36, true);
			pdf.line((sr.status == 0) ? "Passed" : !wasRun(i) ? "Not Run" : String.join(", ", tester.decodeStatusFlags(sr.status)), pdf.font1, 10, 54, false);
			for (int l = 1; l < rpt.length; l++) pdf.line(rpt[l], pdf.font1, 10, 54, false);
			String labels[][] = steps[i].labels();
			// The loop stops at whichever is shorter, the labels or the charts, and does nothing
			// when the step has no labels.
			for (int m = 0; charts && (labels != null) && (m < labels.length) && (m < sr.chart_data.length); m++) {
				if (sr.chart_data[m].length > 0) pdf.chart(sr.chart_data[m], labels[m], chart_height);
			}
		}
		// The last page's stream must be closed before saving. The caller owns the document:
		// writePdf closes it.
		pdf.stream.close();
		return pdf.doc;
	}

	void writePdf(String path) throws IOException {
		try (PDDocument doc = makePdf()) {
			doc.save(path);
		}
	}

	public void saveAsPdf(Composite parent) {
		saveAs(parent, "pdf", fileName(), this::writePdf);
	}

	public void printReport(Composite parent) {
		try {
			TestSequence.print(makePdf());
		} catch (IOException e) {
			error(parent, "Cannot make the report");
		}
	}
}
