/*
 * Defines a test step that pauses a sequence for a set time, with text and an optional image to
 * show while it holds. editor and fetch hand the fields to HoldStep_Edit, and addStep passes
 * hold_time and text to the tester. While the step runs, monitor polls the device with "step?" and
 * turns the elapsed time into a progress value. export serializes the step with Gson and returns
 * the image beside the JSON.
 */
import com.google.gson.Gson;

import org.eclipse.swt.widgets.Composite;

public class HoldStep extends TestStep {

    String id = "Hold";
    double hold_time = 5.0d;
    String text = "";
    /**
     * Marked transient so Gson leaves the bytes out of in_json; export returns them as a separate
     * field instead.
     */
    transient byte[] image = null;

    public HoldStep() {
        super();
    }
    @Override
    public String getType() {
        return id;
    }
    @Override
    public Composite editor(Composite parent, TesterSettings tester) {
        return HoldStep_Edit.editor(parent,tester,this);
    }
    @Override
    public void fetch() {
        HoldStep_Edit.fetch(this);
    }
    @Override
    public String addStep(TesterSettings settings, Tester tester) {
        return tester.addHoldStep(hold_time, text,false);
    }

    @Override public String stepSummary() {
        return "Hold: "+hold_time+"s";
    }
    @Override public String[][] labels() { return null; }
    @Override public float[] extractFinal(String steprslt) { return null; }

    @Override public StepStatus monitor(Interface io_handle, long start_time) {
        StepStatus r = new StepStatus();

        // The device answers with its current step number. A null answer means an error, and a
        // reply that is not an integer makes parseInt throw.
        io_handle.sendCommand("step?");
        String step = io_handle.getResponse(100);
        if (step == null) r.status = step_status_t.error;
        else {
            int reported_step = Integer.parseInt(step);
            // 0 is taken as the end of the sequence, and a report of step_num+1 as this step still
            // running. Any other number sets progress to 100.
            if (reported_step == 0) r.status = step_status_t.done;
            else if (reported_step == step_num+1) {
                long now = System.currentTimeMillis();
                long elapsed = (now-start_time);
                // Example: hold_time 5.0 and 2500 ms elapsed give 100*2500/5000 = 50.
                double p = 100.0*elapsed/(hold_time*1000.0);
                r.progress = (int)p;
                // Capped at 99 so that this step reaches 100 only when the device reports a
                // different step.
                if (r.progress >= 100) r.progress = 99;
            } else r.progress = 100;
        }
        return r;
    }
    @Override public boolean needsContinue() { return true; }

    @Override public StepInfo information() {
        StepInfo i = new StepInfo();
        i.paragraph = text;
        i.image = image;
        return i;
    }

    @Override public void importImage(byte[] idata) {
        image = idata;
    }
    @Override
    public StepExport export() {
        StepExport r = new StepExport();

        r.in_json = new Gson().toJson(this);
        r.image = image;
        return r;
    }


    @Override public String makeCsv(TesterSettings ts, String steprslt) { return ""; }
    @Override public String[] report(TesterSettings ts, String steprslt, ReportSettings.detail_level_t level) {
        return new String[] { "Hold: "+hold_time+"s" };
    }
    @Override public String[] report(TesterSettings ts, ReportSettings.detail_level_t level) {
        String[] rpt = null; // the detail level determines the amount of information to display

        switch (level) {
            case full:
                if (!text.isEmpty()) {
                    // The text is split on "\r\n", the separator that fetch and importQt produce.
                    // For example, "A\r\nB" yields {"Hold: 5.0s", "A", "B"}.
                    String[] m = text.split("\r\n");
                    rpt = new String[1+m.length];
                    rpt[0] = "Hold: "+hold_time+"s";
                    for (int i = 0; i<m.length; i++) rpt[i+1] = m[i];
                } else {
                    rpt = new String[1];
                    rpt[0] = "Hold: " + hold_time + "s";
                }
                break;
            default:
                rpt = new String[1];
                rpt[0] = "Hold: "+hold_time+"s";
                break;
        }
        return rpt;
    }

    /**
     * Field 1 is the hold time in seconds. Fields 2 through 6, as many as the row has, are read as
     * text lines.
     */
    public void importQt(String csv_data) {
        // The -1 limit keeps trailing empty fields. For example, "x,2.5,,Press" sets hold_time to
        // 2.5 and appends "Press". settings[0] is ignored, and a row without a comma fails at
        // settings[1].
        String[] settings = csv_data.split(",", -1);

        hold_time = Double.parseDouble(settings[1]);
        if (settings.length > 2) {
            for (int i = 2; i<Math.min(7, settings.length); i++) {
                if (!settings[i].isEmpty()) {
                    // Non-empty fields are appended to any existing text, joined with "\r\n" only
                    // between entries. Empty fields add no blank lines.
                    if (!text.isEmpty()) text += "\r\n";
                    text += settings[i];
                }
            }
        }
    }

}
