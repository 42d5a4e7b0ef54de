/*
 * Maps a step type name to a concrete 95x test step in three ways: a blank step for a name, a step
 * rebuilt from JSON for a name, or a step parsed from a comma-separated line whose first field
 * names the type. getStepTypes lists the ten names that newStep and the JSON loadStep accept, so a
 * caller can offer those names and pass one back. Each factory method returns null when the name
 * matches no case, so callers must check the result.
 */
import com.google.gson.Gson;

public class Nine5xStepFactory extends StepFactory {

    @Override
    public String getSeriesName() {
        return "95x";
    }

    @Override
    public String[] getStepTypes() {
        return new String[]{"ACW", "ACCAP", "DCW", "DCIR", "GB", "LowOhms", "ACI", "DCI", "Pulse", "BRKDN"};
    }

    @Override
    public TestStep newStep(String step_id) {
        TestStep step = null;
        // Matching is exact and case-sensitive: "Pulse" gives a Nine5xPulse, while "PULSE" or
        // "pulse" falls through and the method returns null.
        switch (step_id) {
            case "ACW":
                step = new Nine5xACW();
                break;
            case "ACCAP":
                step = new Nine5xACCAP();
                break;
            case "DCW":
                step = new Nine5xDCW();
                break;
            case "DCIR":
                step = new Nine5xDCIR();
                break;
            case "GB":
                step = new Nine5xGB();
                break;
            case "LowOhms":
                step = new Nine5xLowOhms();
                break;
            case "ACI":
                step = new Nine5xACI();
                break;
            case "DCI":
                step = new Nine5xDCI();
                break;
            case "Pulse":
                step = new Nine5xPulse();
                break;
            case "BRKDN":
                step = new Nine5xBRKDN();
                break;
        }
        return step;
    }

    @Override
    public TestStep loadStep(String step_id, String json_data, byte[] image) {
        TestStep step = null;
        // Gson fills the fields of the concrete class chosen by step_id, so the JSON should come
        // from that same class for its fields to match. An unknown step_id returns null without
        // parsing anything.
        switch (step_id) {
            case "ACW":
                step = new Gson().fromJson(json_data, Nine5xACW.class);
                break;
            case "ACCAP":
                step = new Gson().fromJson(json_data, Nine5xACCAP.class);
                break;
            case "DCW":
                step = new Gson().fromJson(json_data, Nine5xDCW.class);
                break;
            case "DCIR":
                step = new Gson().fromJson(json_data, Nine5xDCIR.class);
                break;
            case "GB":
                step = new Gson().fromJson(json_data, Nine5xGB.class);
                break;
            case "LowOhms":
                step = new Gson().fromJson(json_data, Nine5xLowOhms.class);
                break;
            case "ACI":
                step = new Gson().fromJson(json_data, Nine5xACI.class);
                break;
            case "DCI":
                step = new Gson().fromJson(json_data, Nine5xDCI.class);
                break;
            case "Pulse":
                step = new Gson().fromJson(json_data, Nine5xPulse.class);
                break;
            case "BRKDN":
                step = new Gson().fromJson(json_data, Nine5xBRKDN.class);
                break;
        }
        return step;
    }

    @Override
    public TestStep loadStep(String csv_data) {
        TestStep step = null;
        // split without a limit drops trailing empty fields. The whole line, type field included,
        // is passed on to importQt.
        String[] f = csv_data.split(",");
        // These keys differ from getStepTypes. LOWOHMS and PULSE are upper case, and there is no
        // ACCAP case, so such a line yields null. GNDLEAKAGE maps to two classes.
        switch (f[0]) {
            case "ACW":
                step = new Nine5xACW();
                step.importQt(csv_data);
                break;
            case "DCW":
                step = new Nine5xDCW();
                step.importQt(csv_data);
                break;
            case "GNDLEAKAGE":
                // The second field picks the class: "GNDLEAKAGE,Y,..." gives Nine5xACI and any
                // other value gives Nine5xDCI. A line holding only the type field has no f[1] and
                // throws ArrayIndexOutOfBoundsException.
                step = (f[1].equals("Y")) ? new Nine5xACI() : new Nine5xDCI();
                step.importQt(csv_data);
                break;
            case "LOWOHMS":
                step = new Nine5xLowOhms();
                step.importQt(csv_data);
                break;
            case "BRKDN":
                step = new Nine5xBRKDN();
                step.importQt(csv_data);
                break;
            case "DCIR":
                step = new Nine5xDCIR();
                step.importQt(csv_data);
                break;
            case "PULSE":
                step = new Nine5xPulse();
                step.importQt(csv_data);
                break;
            case "GB":
                step = new Nine5xGB();
                step.importQt(csv_data);
                break;
        }
        return step;
    }

}
