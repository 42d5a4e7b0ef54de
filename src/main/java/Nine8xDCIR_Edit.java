/*
 * Builds an SWT panel for editing a Nine8xDCIR step and later copies the edited values back into
 * it. editor() must run first: it creates the widgets held in the static fields, fills them from
 * the settings object, and wires listeners. Those listeners switch the charge ramp between seconds
 * and volts per second, and translate the leakage limits between amps and ohms through
 * leakageTranslate(). fetch() reads the same static widgets, parses their text with
 * Double.parseDouble and SiTools.toReal, and writes the results into a settings object. Because
 * the widgets are static, a second editor() call replaces the ones a previous call created.
 */
import java.text.DecimalFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class Nine8xDCIR_Edit {

    static Text textLevel;
    static Text txtUserName;
    static Text textRampTime;
    static Text textRampVoltsSec;
    static Text textDwellTime;
    static Text textTestDelay;
    static Text textMinimumLeakage;
    static Text textMaximumLeakage;
    static Label lblS_1;
    static Button buttonRampTime;
    static Button buttonRampVoltsSec;
    static Label lblRampSeconds;
    static Label lblRampVsec;
    private static Label lblEndon;
    private static Combo comboEndOn;
    static Label lblMinimumLeakagePrefix;
    static Label lblMaximumLeakagePrefix;
    static Label lblTo;
    static Button btnLeakageInAmps;
    static Button btnLeakageInOhms;
    static Button btnLeakageNoMax;
    private static Text txtZeroOffset;
    private static Label lblZeroOffsetPrefix;
    static Button btnDutGrounded;
    static Button btnContinueOnFailure;

    /**
     * Rewrites both displayed leakage limits into the other unit using the test level as the
     * voltage (current = level / resistance, resistance = level / current). The minimum and
     * maximum swap roles, because the lowest resistance allowed gives the highest current allowed.
     * For example, at 500 V a 1 MΩ minimum becomes a 500 µA maximum. The unit argument names the
     * target unit and is appended to each prefix label.
     */
    private static void leakageTranslate(final String unit) {

        // A level that is not a number makes parseDouble throw NumberFormatException, which leaves
        // the listener that called this method before any field has changed.
        double lvl = Double.parseDouble(textLevel.getText());
        // All four texts are captured before any setText, because the minimum field is overwritten
        // before the old minimum is converted.
        String min = textMinimumLeakage.getText();
        String max = textMaximumLeakage.getText();
        String min_prefix = lblMinimumLeakagePrefix.getText();
        String max_prefix = lblMaximumLeakagePrefix.getText();
        String nt;
        String p;
        double v;

        // Target "A" means the fields currently hold ohms.
        if (unit.equals("A")) {
            // Converts from "Ohms" to "Amps".

            if (btnLeakageNoMax.getSelection())
                v = 0.0;
            else
                v = lvl / SiTools.toReal(max, max_prefix);
            // With No max checked the resistance has no upper bound, so the current minimum
            // becomes 0. Otherwise it is level divided by the maximum resistance, for example 1000
            // V / 10 GΩ = 100 nA.
            nt = SiTools.toString(v);
            textMinimumLeakage.setText(nt);
            p = SiTools.prefix(v);
            lblMinimumLeakagePrefix.setText(p + unit);

            // The old minimum resistance becomes the maximum current. A zero resistance gives
            // Infinity, because double division does not throw.
            v = SiTools.toReal(min, min_prefix);
            v = lvl / v;
            nt = SiTools.toString(v);
            textMaximumLeakage.setText(nt);
            p = SiTools.prefix(v);
            lblMaximumLeakagePrefix.setText(p + unit);
            // The maximum field may still be disabled from No max in ohms mode. In amps mode the
            // No max box is hidden, so a maximum always applies.
            textMaximumLeakage.setEnabled(true);
            lblMaximumLeakagePrefix.setEnabled(true);
        }else{

            //  Converts from "Amps" to "Ohms".

            double v1 = SiTools.toReal(min, min_prefix);
            // A minimum current below 1 pA is treated as no upper resistance bound. No max is
            // checked and the maximum is parked at 1.0 G in a disabled field.
            if (v1 < 1.0e-12) {
                btnLeakageNoMax.setSelection(true);
                textMaximumLeakage.setText("1.0");
                lblMaximumLeakagePrefix.setText("G" + unit);
                textMaximumLeakage.setEnabled(false);
                lblMaximumLeakagePrefix.setEnabled(false);
            } else {
                btnLeakageNoMax.setSelection(false);
                // For example, 500 V / 1 µA = 500 MΩ maximum resistance.
                v1 = lvl / v1;
                nt = SiTools.toString(v1);
                textMaximumLeakage.setText(nt);
                p = SiTools.prefix(v1);
                lblMaximumLeakagePrefix.setText(p + unit);
            }

            // The old maximum current is floored at 1 nA before dividing, so a zero maximum gives
            // a finite minimum resistance: 500 V / 1e-9 A = 500 GΩ.
            double v2 = SiTools.toReal(max, max_prefix);
            if (v2 < 1.0e-9)
                v2 = 1.0e-9;
            v2 = lvl / v2;
            nt = SiTools.toString(v2);
            textMinimumLeakage.setText(nt);
            p = SiTools.prefix(v2);
            lblMinimumLeakagePrefix.setText(p + unit);
        }
    }

    /**
     * Creates every widget under a new composite using fixed pixel bounds and returns that
     * composite. Each field is filled from the settings object. The ramp and leakage-unit
     * listeners write charge_units and leakage_check into that same settings object as soon as the
     * user picks an option. fetch() depends on those two values to decide which fields to read.
     */
    public static Composite editor(Composite parent, TesterSettings tester, final Nine8xDCIR settings) {

        // Formats derived ramp values to three decimals. It is final so the listeners below can
        // capture it.
        final DecimalFormat df3 = new DecimalFormat("0.000");

        Composite edit_space = new Composite(parent, SWT.NONE);
        edit_space.setForeground(SWTResourceManager.getColor(0, 121, 193));
        edit_space.setBackground(SWTResourceManager.getColor(202, 202, 202));

        Group grpLevel = new Group(edit_space, SWT.NONE);
        grpLevel.setForeground(SWTResourceManager.getColor(0, 121, 193));
        grpLevel.setText("Level");
        grpLevel.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
        grpLevel.setBounds(10, 0, 253, 60);

        textLevel = new Text(grpLevel, SWT.BORDER | SWT.RIGHT);
        textLevel.setToolTipText("Specifies the voltage level for the test.");
        textLevel.setFont(SWTResourceManager.getFont("Segoe UI", 16, SWT.NORMAL));
        textLevel.setBounds(60, 15, 105, 35);
        textLevel.setText(Double.toString(settings.test_voltage));

        Label lblVolts = new Label(grpLevel, SWT.NONE);
        lblVolts.setFont(SWTResourceManager.getFont("Segoe UI", 16, SWT.NORMAL));
        lblVolts.setBounds(166, 15, 52, 35);
        lblVolts.setText("Volts");

        Group grpName = new Group(edit_space, SWT.NONE);
        grpName.setForeground(SWTResourceManager.getColor(0, 121, 193));
        grpName.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
        grpName.setText("Name");
        grpName.setBounds(270, 0, 270, 60);

        txtUserName = new Text(grpName, SWT.BORDER);
        txtUserName.setToolTipText("Sets a friendly name for the test step.");
        txtUserName.setText(settings.name);
        txtUserName.setBounds(32, 25, 208, 21);

        Group groupTiming = new Group(edit_space, SWT.NONE);
        groupTiming.setToolTipText("");
        groupTiming.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
        groupTiming.setForeground(SWTResourceManager.getColor(0, 121, 193));
        groupTiming.setText("Timing");
        groupTiming.setBounds(10, 66, 253, 197);

        Label lblRamp = new Label(groupTiming, SWT.NONE);
        lblRamp.setBounds(10, 33, 38, 15);
        lblRamp.setText("Charge");

        buttonRampTime = new Button(groupTiming, SWT.RADIO);
        buttonRampTime.setToolTipText("Chooses the ramp to be in terms of time.");
        buttonRampTime.setBounds(46, 22, 21, 16);
        // SWT sends selection events to the radio that loses selection as well as the one that
        // gains it, so only the newly selected button acts. The ramp time is derived from the
        // current rate, with the rate floored at 0.1 V/s. For example, 1000 V at 50 V/s shows
        // 20.000 seconds.
        buttonRampTime.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Button source = (Button)e.getSource();
                if(source.getSelection()) {
                    // fetch() later reads textRampTime or textRampVoltsSec according to this
                    // value, so it must match the enabled field.
                    settings.charge_units = TestStep.RAMP_IS_TIME;
                    double level = Double.parseDouble(textLevel.getText());
                    double rate = Double.parseDouble(textRampVoltsSec.getText());
                    if(rate < 0.1) rate = 0.1;
                    textRampTime.setText(df3.format(level/rate));
                    textRampVoltsSec.setEnabled(false);
                    textRampTime.setEnabled(true);
                    lblRampVsec.setEnabled(false);
                    lblRampSeconds.setEnabled(true);
                    textRampTime.setFocus();
                }
            }
        });

        buttonRampVoltsSec = new Button(groupTiming, SWT.RADIO);
        buttonRampVoltsSec.setToolTipText("Chooses the ramp to be in terms of volts/second.");
        buttonRampVoltsSec.setBounds(46, 51, 21, 16);
        buttonRampVoltsSec.setText("");
        // Mirrors the time listener, with the time floored at 1 ms. For example, 1000 V over 20 s
        // shows 50.000 V/s.
        buttonRampVoltsSec.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Button source = (Button)e.getSource();
                if(source.getSelection()) {
                    settings.charge_units = TestStep.RAMP_IS_RATE;
                    double level = Double.parseDouble(textLevel.getText());
                    double time = Double.parseDouble(textRampTime.getText());
                    if(time < 1.0e-3) time = 1.0e-3;
                    textRampVoltsSec.setText(df3.format(level/time));
                    textRampTime.setEnabled(false);
                    textRampVoltsSec.setEnabled(true);
                    lblRampSeconds.setEnabled(false);
                    lblRampVsec.setEnabled(true);
                    textRampVoltsSec.setFocus();
                }
            }
        });

        // The listeners above reference this field and the widgets after it. That works because
        // the listeners only run after editor() has created all of them.
        textRampTime = new Text(groupTiming, SWT.BORDER | SWT.RIGHT);
        textRampTime.setToolTipText("Specifies the voltage ramp in terms of time.");
        textRampTime.setBounds(72, 22, 65, 21);

        textRampVoltsSec = new Text(groupTiming, SWT.BORDER | SWT.RIGHT);
        textRampVoltsSec.setToolTipText("Specifies the voltage ramp in terms of volts/second.");
        textRampVoltsSec.setBounds(72, 49, 65, 21);

        lblRampSeconds = new Label(groupTiming, SWT.NONE);
        lblRampSeconds.setBounds(143, 22, 55, 15);
        lblRampSeconds.setText("seconds");

        lblRampVsec = new Label(groupTiming, SWT.NONE);
        lblRampVsec.setEnabled(false);
        lblRampVsec.setText("V/sec");
        lblRampVsec.setBounds(143, 51, 55, 15);

        // charge_setting holds seconds or volts per second depending on charge_units. The other
        // field is derived from it, for example 500 V with 10 s shows 50.000 V/s. A zero
        // charge_setting makes the derived value infinite or NaN.
        if(settings.charge_units == TestStep.RAMP_IS_TIME){
            textRampTime.setText(Double.toString(settings.charge_setting));
            textRampVoltsSec.setText(df3.format(settings.test_voltage/settings.charge_setting));
            textRampVoltsSec.setEnabled(false);
            textRampTime.setEnabled(true);
            lblRampVsec.setEnabled(false);
            lblRampSeconds.setEnabled(true);
            buttonRampTime.setSelection(true);
        }else{
            // Here charge_setting is a rate, so the time is voltage / rate, shown through
            // Double.toString rather than df3.
            textRampTime.setText(Double.toString(settings.test_voltage/settings.charge_setting));
            textRampVoltsSec.setText(df3.format(settings.charge_setting));
            textRampTime.setEnabled(false);
            textRampVoltsSec.setEnabled(true);
            lblRampSeconds.setEnabled(false);
            lblRampVsec.setEnabled(true);
            buttonRampVoltsSec.setSelection(true);}

        Label lblDwell = new Label(groupTiming, SWT.NONE);
        lblDwell.setBounds(10, 91, 55, 15);
        lblDwell.setText("Dwell");

        Label lblTestDelay = new Label(groupTiming, SWT.NONE);
        lblTestDelay.setBounds(10, 112, 55, 15);
        lblTestDelay.setText("Test Delay");

        textDwellTime = new Text(groupTiming, SWT.BORDER | SWT.RIGHT);
        textDwellTime.setToolTipText("Specifies the dwell time for the test.");
        textDwellTime.setBounds(72, 88, 65, 21);
        textDwellTime.setText(Double.toString(settings.dwell_time));

        lblS_1 = new Label(groupTiming, SWT.NONE);
        lblS_1.setText("seconds");
        lblS_1.setBounds(143, 90, 55, 15);

        textTestDelay = new Text(groupTiming, SWT.BORDER | SWT.RIGHT);
        textTestDelay.setBounds(72, 112, 65, 21);
        textTestDelay.setText(Double.toString(settings.pre_check_delay));

        Label lblS_2 = new Label(groupTiming, SWT.NONE);
        lblS_2.setText("seconds");
        lblS_2.setBounds(143, 111, 55, 15);

        lblEndon = new Label(groupTiming, SWT.NONE);
        lblEndon.setText("End On");
        lblEndon.setBounds(10, 141, 55, 15);

        // Without SWT.READ_ONLY the combo also accepts typed text. The item order matches end_on
        // codes 0 to 3.
        comboEndOn = new Combo(groupTiming, SWT.NONE);
        comboEndOn.setToolTipText("Select when to terminate the dwell period.");
        comboEndOn.setItems(new String[]{"Pass", "Fail", "Time", "Steady"});
        comboEndOn.setBounds(72, 139, 77, 23);
        // Values outside 0 to 3 leave the combo blank.
        switch (settings.end_on) {
            case 0:
                comboEndOn.setText("Pass");
                break;
            case 1:
                comboEndOn.setText("Fail");
                break;
            case 2:
                comboEndOn.setText("Time");
                break;
            case 3:
                comboEndOn.setText("Steady");
                break;
        }

        Group grpLimits = new Group(edit_space, SWT.NONE);
        grpLimits.setForeground(SWTResourceManager.getColor(0, 121, 193));
        grpLimits.setText("Test Limits");
        grpLimits.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
        grpLimits.setBounds(269, 66, 270, 197);

        Label lblLeakage = new Label(grpLimits, SWT.NONE);
        lblLeakage.setBounds(10, 58, 55, 21);
        lblLeakage.setText("Leakage");

        lblTo = new Label(grpLimits, SWT.NONE);
        lblTo.setText("to");
        lblTo.setBounds(66, 83, 11, 15);

        String leakage_units;
        // Any check other than check_DC_A shows the limits in ohms.
        if(settings.leakage_check == TestStep.hipot_check_t.check_DC_A) {
            leakage_units = "A";
        }else{
            leakage_units = "\u2126";   // Ohms symbol.
        }

        textMinimumLeakage = new Text(grpLimits, SWT.BORDER | SWT.RIGHT);
        textMinimumLeakage.setToolTipText("Specifies the lower leakage limit.");
        textMinimumLeakage.setBounds(81, 58, 74, 21);
        // Each limit is split into number text and a prefix label. fetch() passes the label text,
        // prefix plus unit, back to SiTools.toReal to rebuild the value.
        textMinimumLeakage.setText(SiTools.toString(settings.minimum_leakage_limit));

        lblMinimumLeakagePrefix = new Label(grpLimits, SWT.BORDER );
        lblMinimumLeakagePrefix.setToolTipText("Double click to change the prefix.");
        lblMinimumLeakagePrefix.setText(SiTools.prefix(settings.minimum_leakage_limit) + leakage_units);
        lblMinimumLeakagePrefix.setBounds(161, 58, 46, 19);
        // A double click changes the prefix through SiTools.shiftPrefix. The number text in the
        // field is left to that method.
        lblMinimumLeakagePrefix.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                SiTools.shiftPrefix(lblMinimumLeakagePrefix);
            }
        });

        textMaximumLeakage = new Text(grpLimits, SWT.BORDER | SWT.RIGHT);
        textMaximumLeakage.setToolTipText("Specifies the upper leakage limit.");
        textMaximumLeakage.setBounds(81, 80, 76, 21);
        textMaximumLeakage.setText(SiTools.toString( settings.maximum_leakage_limit));

        lblMaximumLeakagePrefix = new Label(grpLimits, SWT.BORDER );
        lblMaximumLeakagePrefix.setToolTipText("Double click to change the prefix.");
        lblMaximumLeakagePrefix.setBounds(161, 83, 46, 19);
        lblMaximumLeakagePrefix.setText(SiTools.prefix(settings.maximum_leakage_limit) + leakage_units);
        lblMaximumLeakagePrefix.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                SiTools.shiftPrefix(lblMaximumLeakagePrefix);
            }
        });

        btnLeakageInAmps = new Button(grpLimits, SWT.RADIO);
        // This default is overwritten below from settings.leakage_check.
        btnLeakageInAmps.setSelection(true);
        btnLeakageInAmps.setBounds(213, 56, 54, 21);
        btnLeakageInAmps.setText("Amps");
        // Switching to amps hides No max and converts the displayed limits from ohms. The check
        // type is written into the settings immediately.
        btnLeakageInAmps.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Button source = (Button)e.getSource();
                if(source.getSelection()) {
                    btnLeakageNoMax.setVisible(false);
                    settings.leakage_check = TestStep.hipot_check_t.check_DC_A;
                    leakageTranslate("A");
                }
            }
        });

        btnLeakageInOhms = new Button(grpLimits, SWT.RADIO);
        btnLeakageInOhms.setText("\u2126");
        btnLeakageInOhms.setBounds(213, 80, 54, 21);
        // Switching to ohms shows No max again. It then converts the limits, and leakageTranslate
        // may check No max if the minimum current is below 1 pA.
        btnLeakageInOhms.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Button source = (Button)e.getSource();
                if(source.getSelection()) {
                    btnLeakageNoMax.setVisible(true);
                    settings.leakage_check = TestStep.hipot_check_t.check_DC_Z;
                    leakageTranslate("\u2126");
                }
            }
        });

        btnLeakageNoMax = new Button(grpLimits, SWT.CHECK);
        btnLeakageNoMax.setToolTipText("Check to disable the maximum leakage limit.");
        btnLeakageNoMax.setText("No max");
        btnLeakageNoMax.setSelection(true);
        btnLeakageNoMax.setBounds(81, 107, 74, 16);
        // Only the enabled state changes here. Whether No max applies is decided in fetch().
        btnLeakageNoMax.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (btnLeakageNoMax.getSelection()) {
                    textMaximumLeakage.setEnabled(false);
                    lblMaximumLeakagePrefix.setEnabled(false);
                } else {
                    textMaximumLeakage.setEnabled(true);
                    lblMaximumLeakagePrefix.setEnabled(true);
                }
            }
        });
        // This replaces the default selection above with the stored flag.
        btnLeakageNoMax.setSelection(settings.no_maximum_limit);

        //  Set the initial state.
        if (settings.leakage_check == TestStep.hipot_check_t.check_DC_A) {
            // Programmatic setSelection does not fire SWT selection events, so this initial state
            // does not run leakageTranslate. The stored limits are shown as saved.
            btnLeakageInAmps.setSelection(true);
            btnLeakageInOhms.setSelection(false);
            btnLeakageNoMax.setVisible(false);
        } else {
            btnLeakageInAmps.setSelection(false);
            btnLeakageInOhms.setSelection(true);
        }
        // The maximum is disabled only in ohms mode with No max set. In amps mode the box is
        // hidden and the maximum stays editable.
        if(settings.leakage_check == TestStep.hipot_check_t.check_DC_Z && settings.no_maximum_limit){
            textMaximumLeakage.setEnabled(false);
            lblMaximumLeakagePrefix.setEnabled(false);
        }

        Label lblZeroOffsetCurrent = new Label(grpLimits, SWT.NONE);
        lblZeroOffsetCurrent.setBounds(10, 151, 107, 21);
        lblZeroOffsetCurrent.setText("Zero offset current");

        txtZeroOffset = new Text(grpLimits, SWT.BORDER | SWT.RIGHT);
        txtZeroOffset.setToolTipText("Specifies a current offset subtracted from all current measurements.");
        txtZeroOffset.setText(SiTools.toString(settings.zero_offset));
        txtZeroOffset.setBounds(137, 151, 76, 21);

        lblZeroOffsetPrefix = new Label(grpLimits, SWT.BORDER );
        lblZeroOffsetPrefix.setToolTipText("Double click to change the prefix.");
        // The zero offset is always in amps, whatever unit the leakage limits use.
        lblZeroOffsetPrefix.setText(SiTools.prefix(settings.zero_offset) + "A");
        lblZeroOffsetPrefix.setBounds(217, 151, 46, 19);
        lblZeroOffsetPrefix.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                SiTools.shiftPrefix(lblZeroOffsetPrefix, true);
            }
        });

        Group grpOptions = new Group(edit_space, SWT.NONE);
        grpOptions.setForeground(SWTResourceManager.getColor(0, 121, 193));
        grpOptions.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
        grpOptions.setText("Options");
        grpOptions.setBounds(10, 269, 530, 51);

        btnDutGrounded = new Button(grpOptions, SWT.CHECK);
        btnDutGrounded.setToolTipText("Set when the DUT is grounded, (only valid if option HSS or HSS-2 is fitted).");
        btnDutGrounded.setBounds(258, 25, 121, 16);
        btnDutGrounded.setText("DUT Grounded");
        // Any grounding value other than GROUND_GROUNDED leaves the box clear, and fetch() then
        // stores GROUND_ISOLATED.
        if(settings.grounding == TestStep.GROUND_GROUNDED)
            btnDutGrounded.setSelection(true);

        btnContinueOnFailure = new Button(grpOptions, SWT.CHECK);
        btnContinueOnFailure.setToolTipText("The sequence continues even if this step fails.");
        btnContinueOnFailure.setBounds(10, 25, 142, 16);
        btnContinueOnFailure.setText("Continue On Failure");
        if(settings.continue_on_failure)
            btnContinueOnFailure.setSelection(true);

        return edit_space;
    }

    /**
     * Requires a previous editor() call, because it reads the static widgets. Fields are assigned
     * in order, so a parse failure part way through throws after the earlier fields have already
     * been updated.
     */
    public static void fetch(Nine8xDCIR settings){
        settings.name = txtUserName.getText();
        settings.test_voltage = Double.parseDouble(textLevel.getText());
        // charge_units was set by the ramp radios or kept from the stored settings. It picks the
        // field that holds the real setting, and the other field is only derived from it.
        if(settings.charge_units == TestStep.RAMP_IS_TIME)
            settings.charge_setting = Double.parseDouble(textRampTime.getText());
        else
            settings.charge_setting = Double.parseDouble(textRampVoltsSec.getText());
        settings.dwell_time = Double.parseDouble(textDwellTime.getText());
        settings.pre_check_delay = Double.parseDouble(textTestDelay.getText());
        // Text that matches no item, possible because the combo is editable, leaves end_on
        // unchanged.
        switch (comboEndOn.getText()){
            case "Pass": settings.end_on = 0; break;
            case "Fail": settings.end_on = 1; break;
            case "Time": settings.end_on = 2; break;
            case "Steady": settings.end_on = 3;
        }
        // The box is hidden in amps mode, where there is always a maximum.
        settings.no_maximum_limit = btnLeakageNoMax.getSelection() && btnLeakageInOhms.getSelection();
        // Limits are stored in whichever unit is selected, matching settings.leakage_check. The
        // label text, including the unit suffix, is handed to toReal.
        settings.minimum_leakage_limit = SiTools.toReal(textMinimumLeakage.getText(), lblMinimumLeakagePrefix.getText());
        settings.maximum_leakage_limit = SiTools.toReal(textMaximumLeakage.getText(), lblMaximumLeakagePrefix.getText());
        settings.zero_offset = SiTools.toReal(txtZeroOffset.getText(), lblZeroOffsetPrefix.getText());
        // The box state maps to one of exactly two grounding codes.
        if(btnDutGrounded.getSelection())
            settings.grounding = TestStep.GROUND_GROUNDED;
        else
            settings.grounding = TestStep.GROUND_ISOLATED;
        settings.continue_on_failure = btnContinueOnFailure.getSelection();
    }
}
