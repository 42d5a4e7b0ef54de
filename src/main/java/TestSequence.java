/*
 * Holds an ordered list of test steps, together with tester, DUT and report settings for one
 * instrument series, and moves that set between a SQL database, CSV or JSON files, a PDF report
 * and a printer. Steps come either from the built-in Pause, Hold and Switch types or from a
 * series-specific StepFactory, so the loading paths switch on a type id and fall through to the
 * factory. Database loads read the sequence row and then its step rows in num order. save and
 * saveAs write the sequence row first and then write step rows numbered from zero. Step access
 * goes through getStep, which bounds a position by both num_steps and the list size, so every
 * method that adds or removes a step must keep num_steps in step with steps.
 */
import com.google.gson.Gson;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.printing.PDFPageable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;

public class TestSequence {
	
	/**
	 * Key used by save and delete and the default export file name; empty until load finds the row
	 * or saveAs succeeds.
	 */
	String loaded_name;
	
	/**
	 * Selects the StepFactory, Tester and TesterSettings variants, and is stored with the sequence
	 * row.
	 */
	String series;
	String switch_model;
	/**
	 * A count above zero adds "Switch" to getStepTypes.
	 */
	int num_switches;
	
	/**
	 * Set only by load with a configuration; passed to every Switch built or fixed up here.
	 */
	switch_control_t switch_interface;
	
	TesterSettings tester_settings;
	
	Tester tester;
	
	DutSettings dut_settings;
	
	ReportSettings report_settings;
	
	/**
	 * Kept alongside steps; getStep refuses any position at or beyond either this count or the
	 * list size.
	 */
	int num_steps;
	/**
	 * Set when the instance loadStep builds a Switch, so validateSwitchConfiguration checks
	 * hardware only for sequences that use switching.
	 */
	boolean loaded_switch_step;
	ArrayList<TestStep> steps;
	
	/**
	 * Replaced by load once the stored series is known.
	 */
	public StepFactory step_factory;
	
	/**
	 * Defaults to the "95x" series with no switch model and zero switches.
	 */
	public TestSequence() {
		this("95x", "", 0);
	}
	
	public TestSequence(String instrument_series) {
		this(instrument_series, "", 0);
	}
	
	/**
	 * Builds an empty sequence whose settings, factory and tester all follow the series, so a
	 * later change of series must rebuild all three, as load does.
	 */
	public TestSequence(String instrument_series, String switch_model, int num_switches) {
		loaded_name = "";
		
		this.series = instrument_series;
		this.switch_model = switch_model;
		this.num_switches = num_switches;
		
		tester_settings = TesterSettings.loadTesterSettings(series, null);
		
		step_factory = StepFactory.makeStepFactory(series);
		
		tester = Tester.makeTester(series);
		dut_settings = new DutSettings();
		report_settings = new ReportSettings();
		num_steps = 0;
		steps = new ArrayList<TestStep>();
	}
	
	/**
	 * Decodes the settings JSON into PauseStep, HoldStep or Switch for those ids and attaches the
	 * stored image bytes; any other id goes to the factory along with the image. A Switch is also
	 * rebound to this sequence's series, switch model, count and interface, and it sets
	 * loaded_switch_step.
	 */
	private TestStep loadStep(String id, String json, byte[] im) {
		TestStep s;
		switch(id) {
		case "Pause":
			s = new Gson().fromJson(json, PauseStep.class);
			s.importImage(im);
			break;
		case "Hold":
			s = new Gson().fromJson(json, HoldStep.class);
			s.importImage(im);
			break;
		case "Switch":
			s = new Gson().fromJson(json, Switch.class);
			s.importImage(im);
			s.fixupSwitch(series, switch_model, num_switches, switch_interface);
			loaded_switch_step = true;
			break;
		default:
			s = step_factory.loadStep(id, json, im);
		}
		return s;
	}
	
	/**
	 * Copies a step by round-tripping it through its JSON text and the instance loader with no
	 * image, and clears the name on the copy; copying a Switch this way also sets
	 * loaded_switch_step.
	 */
	public TestStep copyStep (TestStep s) {
		String t = s.getType();
		String json = s.toString();
		TestStep ns = loadStep(t, json, null);
		ns.name = "";
		return ns;
	}
	
	/**
	 * Static JSON variant used by importJson; it uses the same id dispatch but attaches no image
	 * and does no switch fixup.
	 */
	public static TestStep loadStep(StepFactory step_factory, String id, String json) {
		TestStep s;
		switch(id) {
		case "Pause":
			s = new Gson().fromJson(json, PauseStep.class);
			break;
		case "Hold":
			s = new Gson().fromJson(json, HoldStep.class);
			break;
		case "Switch":
			s = new Gson().fromJson(json, Switch.class);
			break;
		default:
			s = step_factory.loadStep(id, json, null);
		}
		return s;
	}
	
	/**
	 * Parses one comma-separated line from an instrument file, and its first field picks the step
	 * type. When no switch model is given, a SWITCH line becomes a HoldStep, so the line still
	 * yields a step. Otherwise the model is put in front of the line, so model M and line
	 * "SWITCH,a" reach importQt as "M,SWITCH,a".
	 */
	public static TestStep loadStep(StepFactory step_factory, String csv, String switch_model, int num_switches, switch_control_t switch_interface) {
		String[] f = csv.split(",");
		TestStep s;
		switch(f[0]) {
		case "PAUSE":
			s = new PauseStep();
			s.importQt(csv);
			break;
		case "HOLD":
			s = new HoldStep();
			s.importQt(csv);
			break;
		case "SWITCH":
			if(!switch_model.isEmpty()) {
				s = new Switch(step_factory.getSeriesName(),switch_model, num_switches, switch_interface);
				s.importQt(switch_model+","+csv);
			}
			else {
				s = new HoldStep();
			}
			break;
		default:
			s = step_factory.loadStep(csv);
			break;
		}
		return s;
	}
	
	/**
	 * Returns true only when a row with this name exists and its stored series equals the given
	 * one; a missing row gives false.
	 */
	public static boolean valid(String name, String series) {
		boolean r = false;
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		sql.open();
		String[] qdata = sql.queryRow("select series from sequence where name='"+name+"'");
		sql.close();
		if(qdata != null) {
			if(series.equals(qdata[0])) r = true;
		}
		return r;
	}

	/**
	 * Returns true when no Switch step was loaded. Otherwise switches must be enabled, the counts
	 * must match, and the first configured switch's model must equal switch_model; for example,
	 * two switches of model A checked against two of model B fails on the model.
	 */
	public boolean validateSwitchConfiguration(SystemConfiguration config) {
		boolean r = true;
		if(loaded_switch_step) {
			if(!config.use_switches) r = false;
			else {
				if(num_switches != config.num_switches) r = false;
				else {
					if(!switch_model.equals(config.switches[0].model)) r = false;
				}
			}
		}
		return r;
	}
	
	/**
	 * Loads the sequence row and its steps by name. When no row is found, a fresh default sequence
	 * with an empty loaded_name is used, but the steps query still runs with the given name.
	 */
	public static TestSequence load(String name) {
		TestSequence seq = new TestSequence();
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		sql.open();
		String[] qdata = sql.queryRow("select series,switch_model,num_switches,instrument_settings,dut_settings,report_options from sequence where name=?",
				name);
		if(qdata != null) {
			seq.loaded_name = name;
			seq.series = qdata[0];
			seq.switch_model = qdata[1];
			// The stored count must parse as an integer, or valueOf throws NumberFormatException.
			seq.num_switches = Integer.valueOf(qdata[2]);
			seq.tester = Tester.makeTester(seq.series);
			seq.tester_settings = TesterSettings.loadTesterSettings(seq.series, qdata[3]);
			seq.dut_settings = new Gson().fromJson(qdata[4], DutSettings.class);
			seq.report_settings = new Gson().fromJson(qdata[5], ReportSettings.class);
			// The banner is held in its own column and fetched as raw bytes.
			seq.report_settings.banner = ImageTools.fetch("select banner_image from sequence where name=?", name);
		}
		else seq = new TestSequence();
		
		// Rebuilt here because the series may have changed from the constructor's default, and the
		// factory must match the stored series.
		seq.step_factory = StepFactory.makeStepFactory(seq.series);
		seq.dut_settings.loadModelMap(name);
		
		// Ordering by num returns the steps in saved order, since save writes num as 0, 1, 2 and
		// so on.
		ArrayList<String[]> res = sql.queryRows("select num,class_id,settings from steps where owner_name=? order by num", name);
		for(String s[] : res) {
			// Each step's image is fetched separately by its num and owner name.
			byte[] image = ImageTools.fetch("select image from steps where num=? and owner_name=?", s[0], name);
			TestStep ts = seq.loadStep(s[1], s[2], image);
			seq.steps.add(ts);
			seq.num_steps++;
		}
		sql.close();
		return seq;
	}
	
	/**
	 * Same as load, except the system configuration replaces the stored switch model and count
	 * when switches are in use, and it always sets switch_interface.
	 */
	public static TestSequence load(String name, SystemConfiguration config) {
		TestSequence seq = new TestSequence();
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		sql.open();
		String[] qdata = sql.queryRow("select series,switch_model,num_switches,instrument_settings,dut_settings,report_options from sequence where name=?",
				name);
		if(qdata != null) {
			seq.loaded_name = name;
			seq.series = qdata[0];
			seq.switch_model = qdata[1];
			seq.num_switches = Integer.valueOf(qdata[2]);
			seq.tester = Tester.makeTester(seq.series);
			seq.tester_settings = TesterSettings.loadTesterSettings(seq.series, qdata[3]);
			seq.dut_settings = new Gson().fromJson(qdata[4], DutSettings.class);
			seq.report_settings = new Gson().fromJson(qdata[5], ReportSettings.class);
			seq.report_settings.banner = ImageTools.fetch("select banner_image from sequence where name=?", name);
		}
		else seq = new TestSequence();
		
		// These fields must be set before the step loop, because loadStep reads them when it fixes
		// up each Switch.
		if(config.use_switches) {
			seq.switch_model = config.switches[0].model;
			seq.num_switches = config.num_switches;
		}
		seq.switch_interface = config.switch_control;
		seq.step_factory = StepFactory.makeStepFactory(seq.series);
		seq.dut_settings.loadModelMap(name);
		
		ArrayList<String[]> res = sql.queryRows("select num,class_id,settings from steps where owner_name=? order by num", name);
		for(String s[] : res) {
			byte[] image = ImageTools.fetch("select image from steps where num=? and owner_name=?", s[0], name);
			TestStep ts = seq.loadStep(s[1], s[2], image);
			seq.steps.add(ts);
			seq.num_steps++;
		}
		sql.close();
		return seq;
	}
	
	/**
	 * Replaces the sequence row under loaded_name, then deletes all of its step rows and inserts
	 * every step again with num from zero. Returns -1 when the id read-back finds no row,
	 * otherwise 0.
	 */
	public int save() {
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		String enc_tester = tester_settings.toString();
		String enc_dut = dut_settings.toString();
		String enc_report = report_settings.toString();
		dut_settings.saveModelMap(loaded_name);
		
		sql.open();
		sql.execute("replace into sequence (name,series,switch_model,num_switches,instrument_settings,dut_settings,report_options) values (?,?,?,?,?,?,?)",
				loaded_name, series, switch_model, Integer.toString(num_switches), enc_tester, enc_dut, enc_report);
		if(report_settings.banner != null) {
			ImageTools.save(report_settings.banner, "sequence", "banner_image", "name = ?", loaded_name);
		}
		// Read back because step rows carry owner_id as well as owner_name.
		String[] id = sql.queryRow("select id from sequence where name=?", loaded_name);
		if(id == null) {
			sql.close();
			return -1;
		}
		// Deleting first stops steps removed from the list from staying behind as rows with higher
		// numbers.
		sql.execute("delete from steps where owner_name=?", loaded_name);
		int num = 0;
		TestStep step;
		while(true) {
			step = getStep(num);
			if(null == step) break;
			// Renumbered before export, so the exported settings agree with the row's num.
			step.step_num = num;
			TestStep.StepExport se = step.export();
			sql.execute("insert into steps (owner_id,owner_name,num,class_id,settings) values (?,?,?,?,?)",
					id[0], loaded_name, Integer.toString(num), step.getType(), se.in_json);
			if(se.image != null) {
				// Stored after the insert, because the image save updates the row matched by owner
				// name and num.
				ImageTools.save(se.image, "steps", "image", "owner_name=? and num=?", loaded_name, Integer.toString(num));
			}
			num++;	
		}
		sql.close();
		return 0;
	}
	
	/**
	 * Inserts a new sequence row under name. When insertWithId returns -1, nothing else is written
	 * and loaded_name is unchanged, giving -1. On success the name becomes loaded_name, so later
	 * save calls update this copy.
	 */
	public int saveAs(String name) {
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		int result = -1;
		String enc_tester = tester_settings.toString();
		String enc_dut = dut_settings.toString();
		String enc_report = report_settings.toString();
		
		sql.open();
		int id = sql.insertWithId("insert into sequence (name,series,switch_model,num_switches,instrument_settings,dut_settings,report_options) values (?,?,?,?,?,?,?)",
				name, series, switch_model, Integer.toString(num_switches), enc_tester, enc_dut, enc_report);
		if(id != -1){
			loaded_name = name;
			dut_settings.saveModelMap(name);
			if(report_settings.banner != null) {
				ImageTools.save(report_settings.banner, "sequence", "banner_image", "name = ?", name);
			}
			int num = 0;
			TestStep step;
			while(true) {
				step = getStep(num);
				if(null == step) break;
				step.step_num = num;
				TestStep.StepExport se = step.export();
				sql.execute("insert into steps (owner_id,owner_name,num,class_id,settings) values (?,?,?,?,?)",
						Integer.toString(id), name, Integer.toString(num), step.getType(), se.in_json);
				if(se.image != null) {
					ImageTools.save(se.image, "steps", "image", "owner_name=? and num=?", loaded_name, Integer.toString(num));
				}
				num++;	
			}
			result = 0;
		}
		sql.close();
		return result;
	}

	/**
	 * Removes the model map, the sequence row and all step rows for loaded_name; it returns 0 in
	 * every case.
	 */
	public int delete() {
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		sql.open();
		dut_settings.deleteModelMap(loaded_name);
		sql.execute("delete from sequence where name=?", loaded_name);
		sql.execute("delete from steps where owner_name=?", loaded_name);
		sql.close();
		return 0;
	}
	
	/**
	 * Factory types come first, then Pause and Hold, then Switch only when num_switches > 0; for
	 * example, three factory types with two switches give six entries.
	 */
	public String[] getStepTypes() {
		String[] ilist = step_factory.getStepTypes();
		String [] flist = new String[ilist.length + 2 + (num_switches > 0 ? 1 : 0)];
		int i = 0;
		for(String n : ilist) flist[i++] = n;
		flist[i++] = "Pause";
		flist[i++] = "Hold";
		if(num_switches > 0) flist[i++] = "Switch";
		return flist;
	}
	
	/**
	 * A step cached by the factory under this name wins and is returned as a JSON copy, so the
	 * caller gets a separate object; otherwise a default step of that type is built.
	 */
	public TestStep newStep(String name) {
		TestStep s = step_factory.retrieveStep(name);
		if(null != s) return copyStep(s);
		switch(name) {
		case "Pause":
			s = new PauseStep();
			break;
		case "Hold":
			s = new HoldStep();
			break;
		case "Switch":
			s = new Switch(series, switch_model, num_switches, switch_interface);
			break;
		default:
			s = step_factory.newStep(name);
		}
		return s;
	}
	
	public void cacheStep(TestStep step) {
		step_factory.cacheStep(step);
	}
	
	/**
	 * Returns the index of the appended step.
	 */
	public int addStep (TestStep step) {
		steps.add(step);
		++num_steps;
		return steps.size()-1;
	}
	
	/**
	 * position must lie between 0 and the list size, or ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public void insertStep(int position, TestStep step) {
		steps.add(position, step);
		++num_steps;
	}
	
	/**
	 * Count unchanged, since a slot is only overwritten.
	 */
	public void replaceStep(int position, TestStep step) {
		steps.set(position, step);
	}
	
	/**
	 * Removes the first element equal to step; the count drops only when something was actually
	 * removed.
	 */
	public void deleteStep(TestStep step) {
		boolean r = steps.remove(step);
		if(r) --num_steps;
		return;
	}
	
	public TestStep getStep(int position) {
		if(position >= num_steps) return null;
		int s = steps.size();
		if(position >= s) return null;
		return steps.get(position);
	}
	
	/**
	 * Sends the step's add command, then the "*err?" query, and returns the reply parsed as an
	 * integer. Returns -1 when there is no step at that index or getResponse returns null. A reply
	 * that is not an integer makes valueOf throw.
	 */
	public int sendStep(Interface io_handle, int step_num) {
		int err = -1;
		TestStep s = getStep(step_num);
		if(null == s) return -1;
		String add = s.addStep(tester_settings, tester);
		System.out.println(add);
		io_handle.sendCommand(add);
		io_handle.sendCommand("*err?");
		String r = io_handle.getResponse(100);
		if(r != null) {
			err = Integer.valueOf(r);
		}
		return err;
	}
	
	/**
	 * Writes each string as its own text line at x 54 starting at y, moving down 14 points per
	 * line, and returns the y below the last line. An IOException on one line is printed and the
	 * remaining lines are still written.
	 */
	private float outputStrings(PDPageContentStream stream, float y, String[] a, float h) {
		for(String s : a) {			
			try {
				stream.beginText();
				stream.newLineAtOffset(54, y);
				stream.showText(s);
				stream.endText();
			} catch (IOException e) {
				e.printStackTrace();
			}
			y -= 14;
		}
		return y;
	}
	
	/**
	 * Page one gets the title and a settings section. Each step then gets an underlined bold
	 * header and indented body lines, and a new page with the title repeated starts when a step's
	 * lines would not fit above y. The document is returned even when an IOException stops drawing
	 * partway; the caller must close it.
	 */
	private PDDocument generateReportAsPdf() {
		PDDocument doc = null;
		try {
			doc = new PDDocument();
			PDDocumentInformation pdd = doc.getDocumentInformation();
			String title = "Examplecorp QT Insite "+series + " Test Sequence";
			pdd.setAuthor(UserSettings.user_name);
			pdd.setTitle(title);
			pdd.setCreator("Examplecorp");
			pdd.setSubject("Sequence "+loaded_name);

			PDType0Font font1 = PDType0Font.load(doc, new File("fonts/arial.ttf"));
			PDType0Font font2 = PDType0Font.load(doc, new File("fonts/arialbd.ttf"));
			float report_text_height = 14;
			PDPageContentStream stream = null;

			float y = 756;
			int left_margin = 36;
			
			PDPage page;
			page = new PDPage();
			doc.addPage(page);
			stream = new PDPageContentStream(doc, page);
			//Draw title
			stream.setFont(font2, 12);
			// Font widths are in thousandths of the point size, so width in points is width / 1000
			// * 12. Text 300 points wide gets center_x (540 - 300) / 2 = 120 and starts at 36 +
			// 120 = 156.
			float text_width = (font2.getStringWidth(title) / 1000) * 12;
			float center_x = (float) ((540.0  - text_width) / 2.0);
			stream.beginText();
			stream.newLineAtOffset(left_margin + center_x, y);
			stream.showText(title);
			stream.endText();
			stream.moveTo(left_margin + center_x, y - 2);
			stream.lineTo(left_margin + center_x + text_width, y-2);
			stream.stroke();

			// Moves down one line plus an eighth, 14 + 1.75 = 15.75 points, to leave room for the
			// underline.
			y -= report_text_height + (report_text_height / 8f);
		
			String gline = "Sequence Settings";
			stream.setFont(font2, 12);
			stream.beginText();
			stream.newLineAtOffset(left_margin, y);
			stream.showText(gline);
			stream.endText();
			text_width = (font2.getStringWidth(gline) / 1000) * 12;
			stream.moveTo(left_margin, y - 2);
			stream.lineTo(left_margin + text_width, y-2);
			stream.stroke();
						
			y -= report_text_height + (report_text_height / 8f);
			stream.setFont(font1, 12);
			y = outputStrings(stream, y, tester_settings.report(), report_text_height);
			y = outputStrings(stream, y, dut_settings.report(), report_text_height);
			y = outputStrings(stream, y, report_settings.report(), report_text_height);
			
			int step_num = 0;
			TestStep step;
			while(true) {
				step = getStep(step_num);
				if(null == step) break;
				String[] rpt = step.report(tester_settings, ReportSettings.detail_level_t.full);	
				float height = rpt.length * report_text_height;
				// Compares the body height with the space left; for example, 10 report lines need
				// 140 points, so at y 120 a new page starts.
				if(height > y) {
					page = new PDPage();
					doc.addPage(page);
					// The old page's stream is closed before a stream is opened on the new page.
					stream.close();
					stream = new PDPageContentStream(doc, page);
					y = 756;
					stream.setFont(font2, 12);
					text_width = (font2.getStringWidth(title) / 1000) * 12;
					center_x = (float) ((540.0  - text_width) / 2.0);
					stream.beginText();
					stream.newLineAtOffset(left_margin + center_x, y);
					stream.showText(title);
					stream.endText();
					stream.moveTo(left_margin + center_x, y - 2);
					stream.lineTo(left_margin + center_x + text_width, y-2);
					stream.stroke();

					y -= report_text_height + (report_text_height / 8f);
				}
				stream.setFont(font2, 12);
				// Step numbers are one-based in the report, so index 2 prints "Step #3", followed
				// by the name when it is not empty and then rpt[0].
				String fline = "Step #"+Integer.toString(step_num+1) + ((step.name.isEmpty()) ? " " : " "+step.name+" ") + rpt[0];
				stream.beginText();
				stream.newLineAtOffset(left_margin, y);
				stream.showText(fline);
				stream.endText();
				
				text_width = (font2.getStringWidth(fline) / 1000) * 12;
				stream.moveTo(left_margin, y - 2);
				stream.lineTo(left_margin + text_width, y-2);
				stream.stroke();
				
				y -= report_text_height + (report_text_height / 8f);
				stream.setFont(font1, 10);
				
				// Starts at 1 because rpt[0] is already in the header; the body is indented 18
				// points at size 10.
				for(int rline=1;rline<rpt.length;++rline) {
					stream.beginText();
					stream.newLineAtOffset(left_margin+18, y);
					stream.showText(rpt[rline]);
					stream.endText();
					y -=  report_text_height;
				}
				++step_num;
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	/**
	 * Builds the PDF and hands it to the static print, which closes it.
	 */
	public void print(Composite parent) {
		print(generateReportAsPdf());
	}

	// Prints doc through the print dialog, then closes it
	static void print(PDDocument doc) {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPageable(new PDFPageable(doc));
		job.setCopies(1);
		// The job prints only when the dialog is confirmed, but the document is closed whether or
		// not it printed.
		if (job.printDialog()) {
            try {
             job.print();
            }
            catch(PrinterException exc) {
            	System.out.println(exc);
            }
        }
		try {
			doc.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * Writes the series on the first line, then the tester, DUT and report settings, then one
	 * step's JSON per line, each line ending in CRLF; importJson reads this layout back in the
	 * same order.
	 */
	public void export(Composite parent) {
		FileDialog dialog = new FileDialog(parent.getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] {"*.json","*.*"});
		if(!loaded_name.isEmpty()) {
			dialog.setFileName(loaded_name+".json");
		}
		else dialog.setFileName("sequence.json");
		dialog.setOverwrite(true);
		String save_path = dialog.open();
		// A null path means the dialog was cancelled, and nothing is written.
		if(save_path == null) return;
		try (FileWriter writer = new FileWriter(save_path, false)) {
			int num = 0;
			writer.write(series+"\r\n");
			writer.write(tester_settings.toString()+"\r\n");
			writer.write(dut_settings.toString()+"\r\n");
			writer.write(report_settings.toString()+"\r\n");
			TestStep step;
			while(true) {
				step = getStep(num);
				if(null == step) break;
				writer.write(step.toString()+"\r\n");
				++num;
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			MessageBox ed = new MessageBox(parent.getShell(), SWT.OK | SWT.ICON_ERROR);
			ed.setText("Error");
			ed.setMessage("Cannot write export file");
			ed.open();
		}
	}
	
	/**
	 * Builds a 95x sequence from an instrument CSV: the first line feeds all three settings
	 * objects, and each later line becomes one step. An IOException partway through keeps the
	 * steps read so far.
	 */
	private static TestSequence qtImport95x(String first_line, BufferedReader input, String switch_model, int num_switches, switch_control_t switch_interface) {
		TestSequence seq = new TestSequence("95x");
		String step_line;
	
		seq.tester_settings.importQt(first_line);
		seq.dut_settings.importQt(first_line);
		seq.report_settings.importQt(first_line);
		
		try {
			while((step_line = input.readLine()) != null) {
				TestStep ts = loadStep(seq.step_factory, step_line, switch_model, num_switches, switch_interface);
				// Lines for which loadStep returns null are skipped and not counted.
				if(ts == null) continue;
				seq.steps.add(ts);
				++seq.num_steps;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return seq;
	}
	
	/**
	 * Same as qtImport95x but creates a V7x sequence.
	 */
	private static TestSequence qtImportV7x(String first_line, BufferedReader input, String switch_model, int num_switches, switch_control_t switch_interface) {
		TestSequence seq = new TestSequence("V7x");
		String step_line;
	
		seq.tester_settings.importQt(first_line);
		seq.dut_settings.importQt(first_line);
		seq.report_settings.importQt(first_line);
		
		try {
			while((step_line = input.readLine()) != null) {
				TestStep ts = loadStep(seq.step_factory, step_line, switch_model, num_switches, switch_interface);
				if(ts == null) continue;
				seq.steps.add(ts);
				++seq.num_steps;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return seq;
	}
	
	/**
	 * The caller has already read the series line; the next three lines are the settings, and each
	 * later line's "id" field picks the step class.
	 */
	private static TestSequence importJson(String first_line, BufferedReader input) {
		TestSequence seq = new TestSequence(first_line);
		String step_line;

		try {
			seq.tester_settings = TesterSettings.loadTesterSettings(seq.series, input.readLine());
			seq.dut_settings = new Gson().fromJson(input.readLine(), DutSettings.class);
			seq.report_settings = new Gson().fromJson(input.readLine(), ReportSettings.class);
		
			Gson gson = new Gson();
	
			while((step_line = input.readLine()) != null) {
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String,Object>) gson.fromJson(step_line, Map.class);
				String id = (String) map.get("id");
				TestStep ts = loadStep(seq.step_factory, id, step_line);
				seq.steps.add(ts);
				++seq.num_steps;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return seq;
	}
	
	/**
	 * A first line containing a comma is treated as CSV, and its first field picks the 950 or V7x
	 * importer. A line without a comma is treated as JSON when the factory accepts it as a series.
	 * Cancel, an unreadable file or an unknown format returns null, after an error box for the
	 * latter two.
	 */
	public static TestSequence Import(Composite parent, String switch_model, int num_switches, switch_control_t switch_interface) {
		TestSequence seq = null;
		String oops = null;
		FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
		dialog.setFilterExtensions(new String[] {"*.csv;*.json","*.*"});
		String import_path = dialog.open();
		if(import_path == null) return null;
		try (BufferedReader input = new BufferedReader(new FileReader(import_path))) {
			String line = input.readLine();
			// An empty file gives the line "", which has one field and falls through to the
			// factory test.
			if(line == null) line = "";
			String[] f = line.split(",");
			if(f.length > 1) {
				// Stripping \P{Print} removes anything outside printable ASCII, so a leading
				// byte-order mark does not stop the match.
				if(f[0].replaceAll("\\P{Print}", "").equals("950")) {
					seq = qtImport95x(line, input, switch_model, num_switches, switch_interface);
				}
				else if(f[0].replaceAll("\\P{Print}", "").equals("V7x")) {
					seq = qtImportV7x(line, input, switch_model, num_switches, switch_interface);
				}
				else oops = "Cannot identify the instrument type";
			}
			else if(StepFactory.makeStepFactory(line) != null) {
				seq = importJson(line, input);
			}
			else oops = "Cannot identify the instrument type";
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
			MessageBox ed = new MessageBox(parent.getShell(), SWT.OK | SWT.ICON_ERROR);
			ed.setText("Error");
			ed.setMessage("Cannot open import file");
			ed.open();
			seq = null;
		} 
		if(oops != null) { 
			MessageBox ed = new MessageBox(parent.getShell(), SWT.OK | SWT.ICON_ERROR);
			ed.setText("Error");
			ed.setMessage(oops);
			ed.open();
		}
		return seq;
	}
	
	/**
	 * All sequence names, sorted.
	 */
	public static String[] getNames() {
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		String[] names = sql.queryColumn("select name from sequence order by name");
		return names;
	}
	
	/**
	 * Only the names whose stored series equals the argument, sorted.
	 */
	public static String[] getNames(String series) {
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		String[] names = sql.queryColumn("select name from sequence where series='"+series+"' order by name");
		return names;
	}
}
