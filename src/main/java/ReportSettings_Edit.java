/*
 * Builds an SWT panel for editing a ReportSettings object, and later copies the panel's values
 * back into that object. editor creates the widgets on a grey composite, fills them from the
 * settings, and keeps them in static fields that fetch reads, so editor must run before fetch. The
 * checkbox listeners, the path dialogs and the banner preview write to the settings as soon as the
 * user acts. fetch copies the detail level, copy count, step-header flag and both paths only when
 * it is called. Each checkbox also shows or hides the controls that matter only while it, or a
 * related box, is ticked.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

//* Module for editing the ReportSettings object. *
public class ReportSettings_Edit {

		/**
		 * The widget references are static so that fetch can reach the panel that editor built;
		 * building a second panel overwrites them, and fetch then reads only the newest one.
		 */
		private static Combo comboLevel;
		private static Text textCsvPath;
		private static Text textPdfPath;
		private static Button btnAutoPrintIfFailed;
		private static Button btnAutoPrintIfPassed;
		private static Button btnAutosaveCsvIfFailed;
		private static Button btnAutosaveCsvIfPassed;
		private static Button btnIncludeStepHeader;
		private static Button btnAutosavePdfIfFailed;
		private static Button btnAutosavePdfIfPassed;
		/**
		 * The copy-count label and spinner are shown only while at least one of the two auto-print
		 * boxes is ticked.
		 */
		private static Label lblNumOfCopies;
		private static Spinner spinnerNumCopies;
		private static Label lblCsvFilePath;
		private static Label lblPdfFilePath;
		/**
		 * The substitution legend, split over two symbol labels, is shown while any of the four
		 * auto-save boxes is ticked, whether for CSV or PDF.
		 */
		private static Label lblSubstitutions;
		private static Label lblSymbols_1;
		private static Label lblSymbols_2;

		/**
		 * Returns the composite that holds every control, placed with fixed pixel bounds; parent
		 * also supplies the shell for the file dialogs and the message box, and settings is the
		 * object the listeners update in place.
		 */
		public static Composite editor (final Composite parent, final ReportSettings settings) {

			Composite edit_widgets = new Composite(parent, SWT.NONE);
			edit_widgets.setBackground(SWTResourceManager.getColor(192, 192, 192));
			
			////////////////////////////////////////////////////////////////////////////////////////
			Group grpReportDetailLevel = new Group(edit_widgets, SWT.NONE);
			grpReportDetailLevel.setForeground(SWTResourceManager.getColor(0, 121, 193));
			grpReportDetailLevel.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
			grpReportDetailLevel.setText("Report Detail Level");
			grpReportDetailLevel.setBounds(10, 0, 186, 58);
			
			// SWT.NONE leaves the combo editable, so fetch may receive typed text that matches no
			// item.
			comboLevel = new Combo(grpReportDetailLevel, SWT.NONE);
			comboLevel.setBounds(10, 25, 123, 23);
			// These strings must match the cases in fetch's switch exactly, or a choice will not
			// map back to the same enum value.
			comboLevel.setItems(new String[] {"Brief", "Normal", "Full", "Full+Charts (wide)", "Full+Charts (tall)"});
			comboLevel.setToolTipText("Selects the level of detail in the test report.");
			// Maps the stored enum to its combo label; a value not listed here falls back to
			// showing Normal.
			switch (settings.detail_level) {
				case brief: comboLevel.setText("Brief"); break;
				case normal: comboLevel.setText("Normal"); break;
				case full: comboLevel.setText("Full"); break;
				case full_plus_charts_wide: comboLevel.setText("Full+Charts (wide)"); break;
				case full_plus_charts_tall: comboLevel.setText("Full+Charts (tall)"); break;
				default: comboLevel.setText("Normal"); break;
				}
			
			////////////////////////////////////////////////////////////////////////////////////////
			Group grpAutomaticPrinting = new Group(edit_widgets, SWT.NONE);
			grpAutomaticPrinting.setForeground(SWTResourceManager.getColor(0, 121, 193));
			grpAutomaticPrinting.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
			grpAutomaticPrinting.setText("Automatic Printing");
			grpAutomaticPrinting.setBounds(10, 64, 186, 144);
			
			btnAutoPrintIfFailed = new Button(grpAutomaticPrinting, SWT.CHECK);
			btnAutoPrintIfFailed.setBounds(10, 30, 149, 16);
			btnAutoPrintIfFailed.setToolTipText("Selecs a report to be automatically printed when the test sequence fails.");
			btnAutoPrintIfFailed.setText("Auto-Print if Failed");
			btnAutoPrintIfFailed.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The new state is stored at once, and then the copy-count visibility is
					// recomputed from both print flags, so unticking this box keeps the spinner
					// visible while the pass box is still ticked.
					settings.fail_auto_print = btnAutoPrintIfFailed.getSelection();
					if (settings.fail_auto_print || settings.pass_auto_print) {
						// lblNumOfCopies and spinnerNumCopies are assigned further down; this
						// works because the listener runs only on user clicks, after editor has
						// returned.
						lblNumOfCopies.setVisible(true);
						spinnerNumCopies.setVisible(true);
					}
					else {
						lblNumOfCopies.setVisible(false);
						spinnerNumCopies.setVisible(false);
					}
				}
			});
			// setSelection does not fire a selection event, so this line only ticks the box; the
			// visibility the listener would set is applied after the spinner has been created.
			if (settings.fail_auto_print) btnAutoPrintIfFailed.setSelection(true);
			
			btnAutoPrintIfPassed = new Button(grpAutomaticPrinting, SWT.CHECK);
			btnAutoPrintIfPassed.setBounds(10, 55, 136, 16);
			btnAutoPrintIfPassed.setToolTipText("Selecs a report to be automatically printed when the test sequence passes.");
			btnAutoPrintIfPassed.setText("Auto-Print if Passed");
			btnAutoPrintIfPassed.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// This mirrors the fail-case handler for the pass flag; both handlers test the
					// pair, so either box alone keeps the copy count shown.
					settings.pass_auto_print = btnAutoPrintIfPassed.getSelection();
					if (settings.fail_auto_print || settings.pass_auto_print) {
						lblNumOfCopies.setVisible(true);
						spinnerNumCopies.setVisible(true);
					}
					else {
						lblNumOfCopies.setVisible(false);
						spinnerNumCopies.setVisible(false);
					}
				}
			});
			if (settings.pass_auto_print) btnAutoPrintIfPassed.setSelection(true);

			lblNumOfCopies = new Label(grpAutomaticPrinting, SWT.NONE);
			lblNumOfCopies.setBounds(10, 112, 69, 22);
			lblNumOfCopies.setToolTipText("Specifies the number of report copies to automatically print.");
			lblNumOfCopies.setText("# Of Copies");
			
			spinnerNumCopies = new Spinner(grpAutomaticPrinting, SWT.BORDER);
			spinnerNumCopies.setBounds(89, 112, 47, 22);
			// The range is 1 to 9; the spinner clamps a stored count outside it, so a count of 0
			// shows as 1, and fetch then writes that clamped value back.
			spinnerNumCopies.setMaximum(9);
			spinnerNumCopies.setMinimum(1);
			spinnerNumCopies.setSelection(settings.num_print_copies);
			
			// The starting visibility follows the listeners' rule; for example, fail true and pass
			// false shows the copy count.
			if (settings.fail_auto_print || settings.pass_auto_print) {
				lblNumOfCopies.setVisible(true);
				spinnerNumCopies.setVisible(true);
			}
			else {
				lblNumOfCopies.setVisible(false);
				spinnerNumCopies.setVisible(false);
			}

			////////////////////////////////////////////////////////////////////////////////////////
			Group grpAutomaticSaving = new Group(edit_widgets, SWT.NONE);
			grpAutomaticSaving.setForeground(SWTResourceManager.getColor(0, 121, 193));
			grpAutomaticSaving.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
			grpAutomaticSaving.setText("Automatic Saving");
			grpAutomaticSaving.setBounds(202, 0, 533, 207);
			
			btnAutosaveCsvIfFailed = new Button(grpAutomaticSaving, SWT.CHECK);
			btnAutosaveCsvIfFailed.setBounds(10, 24, 157, 16);
			btnAutosaveCsvIfFailed.setToolTipText("Saves a CSV if the test sequence fails.");
			btnAutosaveCsvIfFailed.setText("Auto-Save CSV if Failed");
			btnAutosaveCsvIfFailed.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Two groups are recomputed here: the legend, shown if any of the four save
					// flags is set, and the CSV path label, field and step-header box, shown only
					// if a CSV flag is set. For example, ticking only PDF-if-failed shows the
					// legend and the PDF path but keeps the CSV controls hidden.
					settings.fail_auto_save_csv = btnAutosaveCsvIfFailed.getSelection();
					if (settings.fail_auto_save_csv || settings.pass_auto_save_csv ||
							settings.fail_auto_save_pdf || settings.pass_auto_save_pdf) {
						lblSubstitutions.setVisible(true);
						lblSymbols_1.setVisible(true);
						lblSymbols_2.setVisible(true);
					}
					else {
						lblSubstitutions.setVisible(false);
						lblSymbols_1.setVisible(false);
						lblSymbols_2.setVisible(false);
					}
					if (settings.fail_auto_save_csv || settings.pass_auto_save_csv) {
						lblCsvFilePath.setVisible(true);
						textCsvPath.setVisible(true);
						btnIncludeStepHeader.setVisible(true);
					}
					else {
						lblCsvFilePath.setVisible(false);
						textCsvPath.setVisible(false);
						btnIncludeStepHeader.setVisible(false);
					}
				}
			});
			// As with the print boxes, the matching visibility is applied once all the saving
			// controls exist.
			if (settings.fail_auto_save_csv) btnAutosaveCsvIfFailed.setSelection(true);

				
			btnAutosaveCsvIfPassed = new Button(grpAutomaticSaving, SWT.CHECK);
			btnAutosaveCsvIfPassed.setBounds(10, 46, 157, 16);
			btnAutosaveCsvIfPassed.setToolTipText("Saves a CSV if the test sequence passes.");
			btnAutosaveCsvIfPassed.setText("Auto-Save CSV if Passed");
			btnAutosaveCsvIfPassed.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					settings.pass_auto_save_csv = btnAutosaveCsvIfPassed.getSelection();
					if (settings.fail_auto_save_csv || settings.pass_auto_save_csv ||
							settings.fail_auto_save_pdf || settings.pass_auto_save_pdf) {
						lblSubstitutions.setVisible(true);
						lblSymbols_1.setVisible(true);
						lblSymbols_2.setVisible(true);
					}
					else {
						lblSubstitutions.setVisible(false);
						lblSymbols_1.setVisible(false);
						lblSymbols_2.setVisible(false);
					}
					if (settings.fail_auto_save_csv || settings.pass_auto_save_csv) {
						lblCsvFilePath.setVisible(true);
						textCsvPath.setVisible(true);
						btnIncludeStepHeader.setVisible(true);
					}
					else {
						lblCsvFilePath.setVisible(false);
						textCsvPath.setVisible(false);
						btnIncludeStepHeader.setVisible(false);
					}
				}
			});
			if (settings.pass_auto_save_csv) btnAutosaveCsvIfPassed.setSelection(true);

			// No listener tracks this box; fetch reads its state.
			btnIncludeStepHeader = new Button(grpAutomaticSaving, SWT.CHECK);
			btnIncludeStepHeader.setToolTipText("Enables the step result header in the CSV file.");
			btnIncludeStepHeader.setText("Include Step Header");
			btnIncludeStepHeader.setBounds(10, 70, 157, 16);
			if (settings.include_step_heading_in_csv) btnIncludeStepHeader.setSelection(true);

			btnAutosavePdfIfFailed = new Button(grpAutomaticSaving, SWT.CHECK);
			btnAutosavePdfIfFailed.setToolTipText("Saves a PDF if the test sequence fails.");
			btnAutosavePdfIfFailed.setText("Auto-Save PDF if Failed");
			btnAutosavePdfIfFailed.setBounds(10, 111, 157, 16);
			btnAutosavePdfIfFailed.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The PDF handlers repeat the legend rule but toggle only the PDF label and
					// text field.
					settings.fail_auto_save_pdf = btnAutosavePdfIfFailed.getSelection();
					if (settings.fail_auto_save_csv || settings.pass_auto_save_csv ||
							settings.fail_auto_save_pdf || settings.pass_auto_save_pdf) {
						lblSubstitutions.setVisible(true);
						lblSymbols_1.setVisible(true);
						lblSymbols_2.setVisible(true);
					}
					else {
						lblSubstitutions.setVisible(false);
						lblSymbols_1.setVisible(false);
						lblSymbols_2.setVisible(false);
					}
					if (settings.fail_auto_save_pdf || settings.pass_auto_save_pdf) {
						lblPdfFilePath.setVisible(true);
						textPdfPath.setVisible(true);
					}
					else {
						lblPdfFilePath.setVisible(false);
						textPdfPath.setVisible(false);
					}
				}
			});
			if (settings.fail_auto_save_pdf) btnAutosavePdfIfFailed.setSelection(true);

			btnAutosavePdfIfPassed = new Button(grpAutomaticSaving, SWT.CHECK);
			btnAutosavePdfIfPassed.setToolTipText("Saves a PDF if the test sequence passes.");
			btnAutosavePdfIfPassed.setText("Auto-Save PDF if Passed");
			btnAutosavePdfIfPassed.setBounds(10, 133, 157, 16);
			btnAutosavePdfIfPassed.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					settings.pass_auto_save_pdf = btnAutosavePdfIfPassed.getSelection();
					if (settings.fail_auto_save_csv || settings.pass_auto_save_csv ||
							settings.fail_auto_save_pdf || settings.pass_auto_save_pdf) {
						lblSubstitutions.setVisible(true);
						lblSymbols_1.setVisible(true);
						lblSymbols_2.setVisible(true);
					}
					else {
						lblSubstitutions.setVisible(false);
						lblSymbols_1.setVisible(false);
						lblSymbols_2.setVisible(false);
					}
					if (settings.fail_auto_save_pdf || settings.pass_auto_save_pdf) {
						lblPdfFilePath.setVisible(true);
						textPdfPath.setVisible(true);
					}
					else {
						lblPdfFilePath.setVisible(false);
						textPdfPath.setVisible(false);
					}
				}
			});
			if (settings.pass_auto_save_pdf) btnAutosavePdfIfPassed.setSelection(true);

			
			lblCsvFilePath = new Label(grpAutomaticSaving, SWT.NONE);
			lblCsvFilePath.setBounds(173, 25, 211, 15);
			lblCsvFilePath.setText("CSV File Path (double click to change):");

			lblPdfFilePath = new Label(grpAutomaticSaving, SWT.NONE);
			lblPdfFilePath.setText("PDF File Path (double click to change):");
			lblPdfFilePath.setBounds(173, 111, 211, 15);
			
			// The field can also be typed into; typed text reaches settings only through fetch,
			// whereas a path chosen in the dialog is written at once.
			textCsvPath = new Text(grpAutomaticSaving, SWT.BORDER);
			textCsvPath.setToolTipText("The path to the CSV file.");
			textCsvPath.setBounds(173, 46, 350, 21);
			textCsvPath.setText(settings.CSV_path);
			textCsvPath.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDoubleClick(MouseEvent e) {
					// A double click opens an open-file dialog seeded with the current path, with
					// the .csv filter offered first; Cancel returns null and leaves the path
					// unchanged.
					FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
					dialog.setFileName(settings.CSV_path);
					dialog.setFilterExtensions(new String[] {"*.csv", "*.*"});
					String file_path = dialog.open();
					if (file_path != null) {
						// The pattern "\\\\" in source is a regex for one literal backslash, so
						// C:\reports\out.csv is stored as C:/reports/out.csv.
						settings.CSV_path = file_path.replaceAll("\\\\", "/");
						textCsvPath.setText(settings.CSV_path);
					}
				}
			});

			textPdfPath = new Text(grpAutomaticSaving, SWT.BORDER);
			textPdfPath.setToolTipText("The path to the PDF file.");
			textPdfPath.setBounds(173, 131, 350, 21);
			textPdfPath.setText(settings.PDF_path);
			textPdfPath.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDoubleClick(MouseEvent e) {
					// Same flow as the CSV field, with .pdf as the first filter.
					FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
					dialog.setFileName(settings.PDF_path);
					dialog.setFilterExtensions(new String[] {"*.pdf", "*.*"});
					String file_path = dialog.open();
					if (file_path != null) {
						settings.PDF_path = file_path.replaceAll("\\\\", "/");
						textPdfPath.setText(settings.PDF_path);
					}
				}
			});


			lblSubstitutions = new Label(grpAutomaticSaving, SWT.NONE);
			lblSubstitutions.setAlignment(SWT.RIGHT);
			lblSubstitutions.setBounds(10, 158, 157, 21);
			lblSubstitutions.setText("Field substitutions:");
			
			lblSymbols_1 = new Label(grpAutomaticSaving, SWT.WRAP);
			lblSymbols_1.setText("$M - Model\r\n$S - Serial number\r\n\r\n");
			lblSymbols_1.setBounds(173, 158, 120, 39);
			
			lblSymbols_2 = new Label(grpAutomaticSaving, SWT.WRAP);
			lblSymbols_2.setText("$D - Test date\r\n$T - Test time\r\n");
			lblSymbols_2.setBounds(300, 158, 102, 39);

			// This last visibility pass must come after every label, text field and checkbox it
			// touches has been created, because the earlier setSelection calls did not run the
			// listeners.
			if (settings.fail_auto_save_csv || settings.pass_auto_save_csv) {
				lblCsvFilePath.setVisible(true);
				textCsvPath.setVisible(true);
				btnIncludeStepHeader.setVisible(true);
			}
			else {
				lblCsvFilePath.setVisible(false);
				textCsvPath.setVisible(false);
				btnIncludeStepHeader.setVisible(false);
			}
			if (settings.fail_auto_save_pdf || settings.pass_auto_save_pdf) {
				lblPdfFilePath.setVisible(true);
				textPdfPath.setVisible(true);
			}
			else {
				lblPdfFilePath.setVisible(false);
				textPdfPath.setVisible(false);
			}
			if (settings.fail_auto_save_csv || settings.pass_auto_save_csv ||
				settings.fail_auto_save_pdf || settings.pass_auto_save_pdf) {
				lblSubstitutions.setVisible(true);
				lblSymbols_1.setVisible(true);
				lblSymbols_2.setVisible(true);
			}
			else {
				lblSubstitutions.setVisible(false);
				lblSymbols_1.setVisible(false);
				lblSymbols_2.setVisible(false);
			}
			////////////////////////////////////////////////////////////////////////////////////////
			final Label lblReportImagePreview = new Label(edit_widgets, SWT.BORDER);
			lblReportImagePreview.setAlignment(SWT.CENTER);
			lblReportImagePreview.setBounds(10, 213, 725, 193);
			lblReportImagePreview.setText("\r\n\r\n\r\nSequence Report Banner Image\r\n910 x 260 pixels recommended"
										+ "\r\n\r\nDouble click to select an image");
			// An existing banner is drawn into the preview when the panel opens.
			if (settings.banner != null)
				ImageTools.draw(lblReportImagePreview, settings.banner);

			lblReportImagePreview.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDoubleClick(MouseEvent e) {
					// The label's current image decides the action: with no image, a double click
					// picks a file; with an image, it offers to remove it, so double clicks switch
					// between the two states.
					if (lblReportImagePreview.getImage() == null) {
						FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
						dialog.setFilterExtensions(new String[] {"*.png;*.jpg;*.jpeg;*.gif", "*.*"});
						String image_path = dialog.open();
						if (image_path != null) {
							// settings.banner takes whatever ImageTools.read returns, and only a
							// non-null result is drawn.
							settings.banner = ImageTools.read(image_path);
							if (settings.banner != null)
								ImageTools.draw(lblReportImagePreview, settings.banner);
							}
					}
					else {
						MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
					    messageBox.setText("Question");
					    messageBox.setMessage("Remove image?");
					    int answer = messageBox.open();
					    // Only OK clears both the preview and settings.banner; Cancel keeps both.
					    if (answer == SWT.OK) {
					    	lblReportImagePreview.setImage(null);
					    	settings.banner = null;
					    }
					}
				}
			});
			
			return edit_widgets;
		}
		
		
		// Update the ReportSettings object from the parsed editor results.
		public static void fetch (ReportSettings settings) {
			String path;
			// Only the combo, spinner, step-header box and the two paths are copied here; the
			// checkbox flags and the banner were already written by their listeners. Combo text
			// that matches no item becomes brief.
			switch (comboLevel.getText()) {
				case "Brief": settings.detail_level = ReportSettings.detail_level_t.brief; break;
				case "Normal": settings.detail_level = ReportSettings.detail_level_t.normal; break;
				case "Full": settings.detail_level = ReportSettings.detail_level_t.full; break;
				case "Full+Charts (wide)": settings.detail_level = ReportSettings.detail_level_t.full_plus_charts_wide; break;
				case "Full+Charts (tall)": settings.detail_level = ReportSettings.detail_level_t.full_plus_charts_tall; break;
				default: settings.detail_level = ReportSettings.detail_level_t.brief; break;
			}			
			settings.num_print_copies = spinnerNumCopies.getSelection();
			settings.include_step_heading_in_csv = btnIncludeStepHeader.getSelection();
			
			// Paths get the same backslash-to-slash change as the dialogs, so typed paths are
			// stored with forward slashes too, and an empty field is stored as empty; writing the
			// path back shows the changed form in the field.
			path = textCsvPath.getText();
			if (!path.isEmpty())
				path = path.replaceAll("\\\\", "/");
			settings.CSV_path = path;
			textCsvPath.setText(path);
			
			path = textPdfPath.getText();
			if (!path.isEmpty())
				path = path.replaceAll("\\\\", "/");
			settings.PDF_path = path;
			textPdfPath.setText(path);
		}
}
