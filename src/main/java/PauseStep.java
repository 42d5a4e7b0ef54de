/*
 * Models a timed pause in a test sequence, holding its duration, the text shown while paused and
 * an optional image. Editing is delegated to PauseStep_Edit, and the tester builds the step
 * command from pause_time. While the step runs, monitor polls the tester's current step number to
 * estimate progress. Export serializes the step with Gson and carries the image separately,
 * because the transient image field is left out of the JSON.
 */
import com.google.gson.Gson;

import org.eclipse.swt.widgets.Composite;

public class PauseStep extends TestStep {

    /**
     * Not transient, so Gson writes this type tag into the exported JSON.
     */
    String id = "Pause";
    double pause_time;
    String text;

    transient byte image[] = null;

    public PauseStep() {
        pause_time = 5.0;
        text = "";
    }

    @Override
    public String getType() {
        return id;
    }

    @Override
    public Composite editor(Composite parent, TesterSettings tester) {
        return PauseStep_Edit.editor(parent, tester, this);
    }

    @Override
    public void fetch() {
        PauseStep_Edit.fetch(this);
    }

    @Override
    public String addStep(TesterSettings settings, Tester tester) {
        return tester.addPauseStep(pause_time, this.text);
    }

    @Override
    public String stepSummary() {
        return "Pause: " + pause_time + "s";
    }

    @Override
    public String[][] labels() {
        return null;
    }

    @Override
    public float[] extractFinal(String steprslt) {
        return null;
    }

    @Override
    public StepStatus monitor(Interface io_handle, long start_time) {
        StepStatus r = new StepStatus();
        
        // Replies are read as a step number: 0 means the sequence finished, and step_num + 1 means
        // this step is still running.
        io_handle.sendCommand("step?");
        String step = io_handle.getResponse(100);
        if (step == null) {
            r.status = step_status_t.error;
        } else {
            int reported_step = Integer.parseInt(step);
            if (reported_step == 0) {
                r.status = step_status_t.done;
            } else if (reported_step == this.step_num + 1) {
                long now = System.currentTimeMillis();
                long elapsed = now - start_time;
                // Progress is elapsed time over the pause length, so 2500 ms into a 5.0 s pause
                // gives 50. It is capped at 99, so only a move to another step reports 100.
                double p = 100.0 * elapsed / (this.pause_time * 1000);
                r.progress = (int) p;
                if (r.progress >= 100) {
                    r.progress = 99;
                }
            } else {
                // Any other step number means the tester has moved past this pause.
                r.progress = 100;
            }
        }
        return r;
    }

    @Override
    public StepInfo information() {
        StepInfo i = new StepInfo();
        i.paragraph = text;
        i.image = image;
        return i;
    }

    @Override
    public void importImage(byte idata[]) {
        this.image = idata;
    }

    @Override
    public StepExport export() {
        StepExport r = new StepExport();
        r.in_json = new Gson().toJson(this);
        r.image = this.image;
        return r;
    }

    @Override
    public String makeCsv(TesterSettings ts, String steprslt) {
        return "";
    }

    @Override
    public String[] report(TesterSettings ts, String steprslt, ReportSettings.detail_level_t level) {
        String rpt[] = new String[1];
        rpt[0] = "Pause: " + pause_time + "s";
        return rpt;
    }

    @Override
    public String[] report(TesterSettings ts, ReportSettings.detail_level_t level) {
        String[] m;
        String rpt[] = null;

        switch (level) {
            case full:
                if (!text.isEmpty()) {
                    // Splits on "\r\n", the line break that PauseStep_Edit.fetch stores, so text
                    // "a\r\nb" gives the lines "Pause: 5.0s", "a" and "b".
                    m = text.split("\r\n");
                    rpt = new String[1 + m.length];
                    rpt[0] = "Pause: " + pause_time + "s";
                    for (int i = 0; i < m.length; i++) {
                        rpt[i + 1] = m[i];
                    }
                } else {
                    rpt = new String[1];
                    rpt[0] = "Pause: " + pause_time + "s";
                }
                break;

            default:
                rpt = new String[1];
                rpt[0] = "Pause: " + pause_time + "s";
                break;
        }
        return rpt;
    }
    
    @Override
    public void importQt(String csv_data) {
        String[] settings = csv_data.split(",");
        // Takes the second comma field as the pause length in seconds; a non-numeric value throws
        // NumberFormatException.
        pause_time = Double.parseDouble(settings[1]);
    }

}
