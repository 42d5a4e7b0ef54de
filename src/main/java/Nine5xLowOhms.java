import org.eclipse.swt.widgets.Composite;

//-----------------------------------------------------------------------------
//
//  Class: Nine5xLowOhms
//
/**
The Nine5xLowOhms class is used to individually define a low ohms test step.
*/
//
//-----------------------------------------------------------------------------
public class Nine5xLowOhms extends TestStep
   {
   // Constructor values...
   String id                = "LowOhms";
   int test_mode            = 2;
   double test_time         = 5.0;  // Test time in seconds.
   boolean user_terminated  = false;
   double check_delay       = 0.0;
   double minimum_resistance= 0.0;
   double maximum_resistance= 1.0;
   double fixture_offset   = 0.0;

   @Override
   //-----------------------------------------------------------------------------
   //
   //  Method: getType
   //
   //-----------------------------------------------------------------------------
   /**
    * Provides the test type code.
    * 
    * @return The standard code for this step type.
    */
   public String getType()
      {
      return id;
      }

   @Override
   //-----------------------------------------------------------------------------
   //
   //  Method: editor
   //
   //-----------------------------------------------------------------------------
   /**
    * Invokes the steps editor, sets up a composite to be installed under the step.
    * The step editor installs and the user can edit the step parameters. When the
    * window closes, fetch() is called to return the data for storage.
    * 
    * @param parent The parent of the returned editor window.
    * @param tester The current tester settings.
    * @return A composite space used to edit the step.
    */
   public Composite editor(Composite parent, TesterSettings tester)
      {
      return Nine5xLowOhms_Edit.editor(parent, tester, this);
      }

   @Override
   //-----------------------------------------------------------------------------
   //
   //  Method: fetch
   //
   //-----------------------------------------------------------------------------
   /**
    * Fetches the step data without rebuilding the edit space. This should
    * be called when you let the user update settings other than by manual
    * change followed by a save.
    */
   public void fetch()
      {
      Nine5xLowOhms_Edit.fetch(this);
      }

   @Override
   //-----------------------------------------------------------------------------
   //
   //  Method: addStep
   //
   //-----------------------------------------------------------------------------
   /**
    * Generates the command string used to add this step to the tester.
    *    
    * @param settings A TesterSettings class with the current settings.
    * @param tester The tester we are attached to.
    * @return A command string to add the step to the tester.
    */
   public String addStep(TesterSettings settings, Tester tester)
      {
      // Builds "add,LOWOHM,<wire>,<time>,<delay>,<min>,<max>,<abort>". 2-wire is sent as 1 and any
      // other mode as 0. A user-terminated step sends an empty time field. Both limits are raised
      // by the fixture offset so the tester can compare raw readings. For example, limits of 0.0
      // to 1.0 with a 0.05 offset are sent as 0.05 and 1.05.
      String command =
            "add," + "LOWOHM," +
            (test_mode == 2 ? "1" : "0") + "," +
            (user_terminated ? "" : test_time) + "," +
            check_delay + "," +
            (minimum_resistance + fixture_offset) + "," +
            (maximum_resistance + fixture_offset) + "," +
            abortKeyword();
      return command;
      }

   @Override
   //-----------------------------------------------------------------------------
   //
   //  Method: stepSummary
   //
   //-----------------------------------------------------------------------------
   /**
    * Returns a short summary for the steps panel.
    * 
    * @return A quick summary.
    */
   public String stepSummary()
      {
      // For example, "Low Ohms:4-wire".
      return "Low Ohms:" + test_mode + "-wire";
      }

   /* (non-Javadoc)
    * @see TestStep#labels()
    */
   public String [][] labels()
      {
      // One label row, matching the single value that extractFinal and monitor return.
      return new String[][] {{"Load", "Ohms", "\u2126"}};
      }

   @Override
   //-----------------------------------------------------------------------------
   //
   //  Method: extractFinal
   //
   //-----------------------------------------------------------------------------
   /**
    * Returns the final values for the summary or details line.
    * 
    * @param steprslt The output from step? final.
    * @return The load resistance, less the fixture offset.
    */
   public float [] extractFinal(String steprslt)
      {
      float[] rslts = new float[1];
      String[] f = steprslt.split(",", -1);
      
      // Takes field 9 of the step result and removes the fixture offset. A raw 0.30 with a 0.05
      // offset gives 0.25. A result with fewer than ten fields throws.
      rslts[0] = Utils.parseFloat(f[9]) - (float)fixture_offset;
      
      return rslts;
      }

   @Override
   //-----------------------------------------------------------------------------
   //
   //  Method: monitor
   //
   //-----------------------------------------------------------------------------
   /**
    * Monitor the status of this step. The GUI calls monitor for the active step
    * on a fairly frequent basis and sends the status response to the Tester class
    * for display on the status panel.
    * 
    * @param io_handle The I/O socket to talk to the series 9.
    * @param start_time The start time of the step.
    */
   public StepStatus monitor(Interface io_handle, long start_time)
      {
      StepStatus result = new StepStatus();

      // Query the phase, the measured resistance and the current step in one command.
      io_handle.sendCommand("phase?;measrslt?,ohms;step?");
      
      String response = io_handle.getResponse(100);

      // If no reply arrives, the step reports an error and sets no progress.
      if (response == null)
         {
         result.status = step_status_t.error;
         }
      else
         {
         System.out.println(id + ":" + response);

         // We got a response: phase, measurement and step number.
         String[] f = response.split(",", -1);
         // The reply must have at least three fields and a numeric step, or this throws. Splitting
         // with -1 keeps empty fields, so the positions stay fixed.
         int reported_step = Integer.parseInt(f[2]);

         // Only the done branch and the error branch set status. The other branches leave it as
         // constructed.
         if (reported_step == 0)
            {
            // Step reads 0 when the test has completed.
            result.status = step_status_t.done;
            }
         else if (reported_step == step_num + 1) // Converting our 0-based numbering into the Series 9's 1-based numbering.
            {
            // The step count is in agreement so we know we are running this step.
            long now = System.currentTimeMillis();
            long elapsed = now - start_time;
            double total_step_time = (user_terminated ? 9999.0 : test_time) + check_delay;
            
            // Progress is elapsed time over dwell plus delay. A 5 s test with no delay gives 50 at
            // 2500 ms. A user-terminated step assumes 9999 s, so its progress barely moves.
            double percent = 100.0 * elapsed / (total_step_time * 1000.0);
            
            result.progress = (int) percent;
            if (result.progress >= 100) result.progress = 99;  // Completion is reported only by the step reading 0.
            
            // Only phases 2 and 3 carry a measurement to report.
            int phase = Integer.parseInt(f[0]);
            if ((phase >= 2) && (phase <= 3))
               {
               result.metrics = new float [1];
               // Live readings have the fixture offset removed, the same as extractFinal and the
               // reports.
               result.metrics[0] = Utils.parseFloat(f[1]) - (float)fixture_offset;
               }

            }
         else
            {
            // The tester has moved past this step.
            result.progress = 100;
            }
         }      
      
      return result;
      }

   /* (non-Javadoc)
    * @see TestStep#needsContinue()
    */
   public boolean needsContinue()
      {
      // A continue is needed only for a user terminated test.
      if (user_terminated)
         return true;
      return false;
      }

   @Override
   //-----------------------------------------------------------------------------
   //
   //  Method: makeCsv
   //
   //-----------------------------------------------------------------------------
   /**
    * Generates CSV data for this test step. A null value is accepted to generate
    * headers.
    * 
    * @param ts The current tester settings record.
    * @param steprslt The result (if any) returned for this step. Ignored for headers.
    * @return A comma delimited string with the appropriate characteristics.
    */
   public String makeCsv(TesterSettings ts, String steprslt)
      {
      String csv;

      if (steprslt != null)
         {
         String[] rslts = steprslt.split(",", -1);
   
         // Uses these result fields: 1 is the run time (read only when user terminated), 7 is the
         // maximum, 8 the minimum, 9 the average and 10 the final value. Limits are written as
         // set. Measurements have the offset removed; "%6.3e" writes 0.25 as "2.500e-01".
         csv = 
               (user_terminated ? rslts[1] : test_time) + "," + // Test Time 
               "," + // B
               "," + // C
               "," + // D
               "," + // E
               "," + // F
               "Ohms," + // G
               maximum_resistance + "," + // H
               minimum_resistance + "," + // I 
               String.format("%6.3e", Utils.parseFloat(rslts[7]) - (float)fixture_offset) + "," + // J (max over test)
               String.format("%6.3e", Utils.parseFloat(rslts[8]) - (float)fixture_offset) + "," + // K (min over test)
               String.format("%6.3e", Utils.parseFloat(rslts[9]) - (float)fixture_offset) + "," + // L (Average during test)
               String.format("%6.3e", Utils.parseFloat(rslts[10]) - (float)fixture_offset); // M (Final)
               }
      
      else
      
         {
         // Leave the result columns empty for the headers.
         csv = 
               (user_terminated ? "" : test_time) + "," + // Test Time 
               "," + // B
               "," + // C
               "," + // D
               "," + // E
               "," + // F
               "Ohms," + // G
               maximum_resistance + "," + // H
               minimum_resistance + "," + // I
               "," + // J
               "," + // K
               "," ; // L
         }

      return csv;
      }

   /* (non-Javadoc)
    * @see TestStep#report(detail_level_t)
    */
   public String [] report(TesterSettings ts, String steprslt, ReportSettings.detail_level_t level)
      {
      // The Load span runs from field 8 up to field 7. Splitting with -1 keeps empty fields in
      // place.
      String[] rslts = steprslt.split(",", -1);
      String[] rpt = null;
      int num_lines = 0;
      
      // Brief gets one line and every other level gets two. The second switch has no brief case,
      // so it never touches rpt[1] at that level.
      switch (level)
         {
         case brief:
            num_lines = 1;
            break;
            
         case normal:
         case full:
         case full_plus_charts_wide:
         case full_plus_charts_tall:
            num_lines = 2;
            break;
         }
      
      // Allocate the report lines.
      rpt = new String[num_lines];
      
      // Format the delay factor.
      String delay = "";
      if (check_delay > 0.0)
         delay = "  Delay " + check_delay + "s";
      
      // Format up a header.
      if (!user_terminated)
         rpt[0] = "LowOhms " + test_mode + "-wire for " + test_time + "s" + delay;
      else
         rpt[0] = "LowOhms " + test_mode + "-wire for " + rslts[1] + "s" + delay;
      
      // Append more details depending on the requested type of report.
      switch (level)
         {
         case normal:
            rpt[1] = "Load: " +
                  SiTools.toString(Utils.parseFloat(rslts[8]) - (float)fixture_offset, "\u2126") + " to " +
                  SiTools.toString(Utils.parseFloat(rslts[7]) - (float)fixture_offset, "\u2126") +
                  " (" + SiTools.toString(minimum_resistance, "\u2126") + " to " +
                  SiTools.toString(maximum_resistance, "\u2126") + " limits)";
            break;
            
         case full:
         case full_plus_charts_wide:
         case full_plus_charts_tall:
            rpt[1] = "Load: " +
                  SiTools.toString(Utils.parseFloat(rslts[8]) - (float)fixture_offset, "\u2126") + " to " +
                  SiTools.toString(Utils.parseFloat(rslts[7]) - (float)fixture_offset, "\u2126") +
                  ", Avg:" + SiTools.toString(Utils.parseFloat(rslts[9]) - (float)fixture_offset, "\u2126") +
                  ", Final:" + SiTools.toString(Utils.parseFloat(rslts[10]) - (float)fixture_offset, "\u2126") +
                  " (" + SiTools.toString(minimum_resistance, "\u2126") + " to " +
                  SiTools.toString(maximum_resistance, "\u2126") + " limits)";
            break;
         }

      return rpt;
      }

   /* (non-Javadoc)
    * @see TestStep#report(detail_level_t)
    */
   public String [] report(TesterSettings ts, ReportSettings.detail_level_t level)
      {
      String[] rpt = null;
      int num_lines = 0;
      
      // This overload has no result, so a user-terminated header cannot show a run time.
      switch (level)
         {
         case brief:
            num_lines = 1;
            break;
            
         default:
            num_lines = 2;
            break;
         }
      
      // Allocate the report lines.
      rpt = new String[num_lines];
      
      // Format the delay factor.
      String delay = "";
      if (check_delay > 0.0)
         delay = "  Delay " + check_delay + "s";
      
      // Format up a header.
      if (!user_terminated)
         rpt[0] = "LowOhms " + test_mode + "-wire for " + test_time + "s" + delay;
      else
         rpt[0] = "LowOhms " + test_mode + "-wire user terminated" + delay;
      
      // Append more details if the user asked for it.
      if (level != ReportSettings.detail_level_t.brief)
         {
         // Limits are shown as set, without the fixture offset. The offset is listed only when
         // nonzero.
         rpt[1] = "Load: " +
               SiTools.toString(minimum_resistance, "\u2126") + " to " +
               SiTools.toString(maximum_resistance, "\u2126") +
               (fixture_offset != 0.0 ? " (Fixture offset " + fixture_offset + "\u2126)" : "");
         }

      return rpt;
      }
   
   @Override
   //-----------------------------------------------------------------------------
   //
   //  Method: importQt
   //
   //-----------------------------------------------------------------------------
   /**
    * Imports the test data from a QT generated CSV line.
    * 
    * @param csv_data A CSV data string.
    */
   public void importQt(String csv_data)
      {
      // Fields 1-9: two wire, time, delay, minimum, maximum, limit exponent, continue on failure, fixture offset, name
      String settings[] = csv_data.split(",", -1);
      
      // Field 1 "Y" means 2-wire; any other value means 4-wire. Both limits share the exponent in
      // field 6, so 1.5 with exponent -3 gives 0.0015. The name in field 9 is optional, and fewer
      // than nine fields throw.
      test_mode = settings[1].equals("Y") ? 2 : 4;
      test_time = Double.parseDouble(settings[2]);
      check_delay = Double.parseDouble(settings[3]);
      minimum_resistance = Double.parseDouble(settings[4]) * Math.pow(10.0, Double.parseDouble(settings[6]));
      maximum_resistance = Double.parseDouble(settings[5]) * Math.pow(10.0, Double.parseDouble(settings[6]));
      continue_on_failure = settings[7].equals("Y");
      fixture_offset = Double.parseDouble(settings[8]);
      if (settings.length > 9) name = settings[9];
      }
   }
