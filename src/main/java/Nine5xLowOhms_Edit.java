/*
 * Builds the SWT edit panel for a low ohms step and copies the edited values back into the step
 * object. editor() creates the widgets, fills them from a Nine5xLowOhms and keeps most of them in
 * static fields. fetch() later reads those fields back into the same kind of object, so it must
 * run after editor() and always sees the widgets from the most recent editor() call. The two radio
 * buttons are the exception: their listeners write test_mode straight into the step, so fetch()
 * never touches the mode.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

//-----------------------------------------------------------------------------
//
//  Class: Nine5xLowOhms_Edit
//
/**
The Nine5xLowOhms_Edit class is used to edit one of these test steps.
*/
//
//-----------------------------------------------------------------------------
public class Nine5xLowOhms_Edit
   {
   /**
    * Static widget references shared between editor() and fetch(); building a second editor
    * replaces them, so only the latest panel's values can be fetched.
    */
   static Text txtUserName;
   static Text textTestTime;
   static Text textTestDelay;
   static Button btnUser;
   /**
    * Referenced by the User checkbox listener before it is created further down; this works
    * because that listener only runs on a later click, after editor() has assigned it.
    */
   static Label lblS_1;
   /**
    * Prefix labels hold an SI prefix followed by the ohm sign; fetch() passes this text, together
    * with the number box, to SiTools.toReal to rebuild the limit in ohms.
    */
   static Label lblMinimumPrefix;
   static Label lblMaximumPrefix;
   static Label lblTo;
   private static Text txtMaximumLimit;
   private static Text txtMinimumLimit;
   static Button btnContinueOnFailure;
   private static Text textFixtureCompensation;
   
   //-----------------------------------------------------------------------------
   //   
   //  Routine: editor
   //
   //-----------------------------------------------------------------------------
   /**
    * Creates the editor interface used for this step.
    * 
    * @param parent The parent Composite to use to hold the edit area.
    * @param tester The current tester settings.
    * @param settings A pointer to the settings for the step to be edited.
    * 
    * @return A composite space containing the editor.
    */
   public static Composite editor(Composite parent, TesterSettings tester, Nine5xLowOhms settings)
      {
      // Make a composite to hold it all.
      Composite edit_space = new Composite(parent, SWT.NONE);
      edit_space.setForeground(SWTResourceManager.getColor(0, 121, 193));
      edit_space.setBackground(SWTResourceManager.getColor(202, 202, 202));
      
      Group grpLevel = new Group(edit_space, SWT.NONE);
      grpLevel.setForeground(SWTResourceManager.getColor(0, 121, 193));
      grpLevel.setText("LowOhms");
      grpLevel.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
      grpLevel.setBounds(10, 0, 253, 60);
      
      Button btnRadio2Wire = new Button(grpLevel, SWT.RADIO);
      btnRadio2Wire.setBounds(24, 23, 90, 16);
      btnRadio2Wire.setText("2-Wire");
      // Writes test_mode at once rather than in fetch(). SWT also sends a selection event to the
      // radio button being turned off, so the getSelection() check keeps that event from
      // overwriting the mode.
      btnRadio2Wire.addSelectionListener(new SelectionAdapter()
         {
         public void widgetSelected(SelectionEvent e)
            {
            Button source = (Button)e.getSource();
            if (source.getSelection())
               settings.test_mode = 2;
            }
         });
      
      // Preselects the radio button matching the stored mode; for any value other than 2 or 4
      // neither is selected and test_mode is left as is until one is clicked.
      if (settings.test_mode == 2)
         btnRadio2Wire.setSelection(true);
      
      Button btnRadio4Wire = new Button(grpLevel, SWT.RADIO);
      btnRadio4Wire.setText("4-Wire");
      btnRadio4Wire.setBounds(138, 23, 90, 16);
      btnRadio4Wire.addSelectionListener(new SelectionAdapter()
         {
         public void widgetSelected(SelectionEvent e)
            {
            Button source = (Button)e.getSource();
            if (source.getSelection())
               settings.test_mode = 4;
            }
         });

      if (settings.test_mode == 4)
         btnRadio4Wire.setSelection(true);
      
      Group grpName = new Group(edit_space, SWT.NONE);
      grpName.setForeground(SWTResourceManager.getColor(0, 121, 193));
      grpName.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
      grpName.setText("Name");
      grpName.setBounds(270, 0, 270, 60);
      
      txtUserName = new Text(grpName, SWT.BORDER);
      txtUserName.setToolTipText("Sets a friendly name for the test step.");
      txtUserName.setText(settings.name);
      txtUserName.setBounds(32, 25, 208, 21);
      
      Group grpTiming = new Group(edit_space, SWT.NONE);
      grpTiming.setForeground(SWTResourceManager.getColor(0, 121, 193));
      grpTiming.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
      grpTiming.setText("Timing");
      grpTiming.setBounds(10, 105, 253, 139);
      
      Label lblDwell = new Label(grpTiming, SWT.NONE);
      lblDwell.setBounds(10, 37, 55, 15);
      lblDwell.setText("Dwell");
      
      Label lblTestDelay = new Label(grpTiming, SWT.NONE);
      lblTestDelay.setBounds(10, 58, 55, 15);
      lblTestDelay.setText("Test Delay");
      
      textTestTime = new Text(grpTiming, SWT.BORDER | SWT.RIGHT);
      textTestTime.setToolTipText("Specifies the dwell time for the test.");
      textTestTime.setBounds(72, 34, 65, 21);
      // Double.toString gives text such as "5.0" that Double.parseDouble in fetch() can read back
      // unchanged.
      textTestTime.setText(Double.toString(settings.test_time));
            
      btnUser = new Button(grpTiming, SWT.CHECK);
      btnUser.setBounds(204, 38, 39, 16);
      btnUser.setToolTipText("Allows the test to dwell until ended by the user.");
      btnUser.setText("User");
      // Only greys out the dwell box and its label; user_terminated itself is read from the
      // checkbox in fetch(). The time text is still parsed there, so the last dwell value is kept
      // while User is ticked.
      btnUser.addSelectionListener(new SelectionAdapter()
         {
         public void widgetSelected(SelectionEvent e)
            {
            if (btnUser.getSelection())
               {
               textTestTime.setEnabled(false);
               lblS_1.setEnabled(false);
               }
            else
               {
               textTestTime.setEnabled(true);
               lblS_1.setEnabled(true);
               }
            }
         });

      lblS_1 = new Label(grpTiming, SWT.NONE);
      lblS_1.setText("seconds");
      lblS_1.setBounds(143, 36, 55, 15);
      
      // Setup the time button settings.
      if (settings.user_terminated)
         {
         btnUser.setSelection(true);
         textTestTime.setEnabled(false);
         lblS_1.setEnabled(false);
         }
      
      textTestDelay = new Text(grpTiming, SWT.BORDER | SWT.RIGHT);
      textTestDelay.setBounds(72, 58, 65, 21);
      textTestDelay.setText(Double.toString(settings.check_delay));
      
      Label lblS_2 = new Label(grpTiming, SWT.NONE);
      lblS_2.setText("seconds");
      lblS_2.setBounds(143, 57, 55, 15);
            
      Group grpLimits = new Group(edit_space, SWT.NONE);
      grpLimits.setText("Test Limits");
      grpLimits.setForeground(SWTResourceManager.getColor(0, 121, 193));
      grpLimits.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
      grpLimits.setBounds(270, 105, 270, 139);
      
      Label lblLoad = new Label(grpLimits, SWT.NONE);
      lblLoad.setText("Load");
      lblLoad.setBounds(10, 29, 46, 15);
      
      Label lblTo_1 = new Label(grpLimits, SWT.NONE);
      lblTo_1.setText("to");
      lblTo_1.setBounds(120, 54, 11, 15);
      
      txtMinimumLimit = new Text(grpLimits, SWT.BORDER | SWT.RIGHT);
      txtMinimumLimit.setToolTipText("Specifies the lower resistance limit.");
      // The number and its prefix are shown in separate widgets; fetch() joins them again through
      // SiTools.toReal.
      txtMinimumLimit.setText(SiTools.toString(settings.minimum_resistance));
      txtMinimumLimit.setBounds(137, 29, 74, 21);
      
      txtMaximumLimit = new Text(grpLimits, SWT.BORDER | SWT.RIGHT);
      txtMaximumLimit.setToolTipText("Specifies the upper resistance limit.");
      txtMaximumLimit.setText(SiTools.toString(settings.maximum_resistance));
      txtMaximumLimit.setBounds(137, 51, 76, 21);

      lblMinimumPrefix = new Label(grpLimits, SWT.BORDER);
      lblMinimumPrefix.setToolTipText("Double click to change the prefix.");
      lblMinimumPrefix.setText(SiTools.prefix(settings.minimum_resistance) + "\u2126");
      lblMinimumPrefix.setBounds(217, 29, 46, 19);
      // A double click changes only the prefix label, not the digits, so fetch() combines the same
      // number with the new prefix and the stored limit changes scale.
      lblMinimumPrefix.addMouseListener(new MouseAdapter()
         {
         @Override
         public void mouseDoubleClick(MouseEvent e)
            {
            SiTools.shiftPrefix(lblMinimumPrefix, true);
            }
         });

      lblMaximumPrefix = new Label(grpLimits, SWT.BORDER);
      lblMaximumPrefix.setToolTipText("Double click to change the prefix.");
      lblMaximumPrefix.setText(SiTools.prefix(settings.maximum_resistance) + "\u2126");
      lblMaximumPrefix.setBounds(217, 54, 46, 19);
      lblMaximumPrefix.addMouseListener(new MouseAdapter()
         {
         @Override
         public void mouseDoubleClick(MouseEvent e)
            {
            SiTools.shiftPrefix(lblMaximumPrefix, true);
            }
         });

      Group grpOptions = new Group(edit_space, SWT.NONE);
      grpOptions.setForeground(SWTResourceManager.getColor(0, 121, 193));
      grpOptions.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
      grpOptions.setText("Options");
      grpOptions.setBounds(10, 269, 530, 51);
      
      btnContinueOnFailure = new Button(grpOptions, SWT.CHECK);
      btnContinueOnFailure.setToolTipText("The sequence continues even if this step fails.");
      btnContinueOnFailure.setBounds(10, 25, 142, 16);
      btnContinueOnFailure.setText("Continue On Failure");
      
      Label lblFixtureComp = new Label(grpOptions, SWT.NONE);
      lblFixtureComp.setText("Fixture Compensation");
      lblFixtureComp.setBounds(267, 20, 123, 15);
      
      textFixtureCompensation = new Text(grpOptions, SWT.BORDER | SWT.RIGHT);
      textFixtureCompensation.setToolTipText("Allows compensation for the test fixture.");
      // Plain ohms with no prefix label, read back with Double.parseDouble. The step adds this
      // offset to both limits in addStep and subtracts it from every reading it reports.
      textFixtureCompensation.setText(Double.toString(settings.fixture_offset));
      textFixtureCompensation.setBounds(394, 20, 74, 21);
      
      Label lblOhms = new Label(grpOptions, SWT.NONE);
      lblOhms.setText("\u2126");
      lblOhms.setBounds(474, 23, 28, 15);

      // Mirrors the inherited continue_on_failure flag; fetch() stores the checkbox state back
      // into it.
      if (settings.continue_on_failure)
         {
         btnContinueOnFailure.setSelection(true);
         }
            
      return edit_space;
      }

   
   /**
    * Copies every widget except the radio buttons into the step. The fields are assigned in order,
    * so if Double.parseDouble meets text that is not a number, the NumberFormatException leaves
    * the fields before it updated and those after it unchanged.
    */
   public static void fetch(Nine5xLowOhms settings)
      {
      settings.name = txtUserName.getText();
      settings.test_time = Double.parseDouble(textTestTime.getText());
      // Stored separately from test_time. When it is true, addStep leaves the time field empty and
      // monitor assumes a 9999-second dwell.
      settings.user_terminated = btnUser.getSelection();
      settings.check_delay = Double.parseDouble(textTestDelay.getText());
      // The numeric text and the prefix label text are combined here. The offset is not applied at
      // this point; it is added later when the command is built.
      settings.minimum_resistance = SiTools.toReal(txtMinimumLimit.getText(), lblMinimumPrefix.getText());
      settings.maximum_resistance = SiTools.toReal(txtMaximumLimit.getText(), lblMaximumPrefix.getText());
      settings.fixture_offset = Double.parseDouble(textFixtureCompensation.getText());
      settings.continue_on_failure = btnContinueOnFailure.getSelection();
      }
   }
