/*
 * Registers the single "DCIR" step type of the "98x" series and builds Nine8xDCIR steps from a
 * type name, from JSON through Gson, or from a comma-separated line whose first field names the
 * type. An unrecognised name, id or first field makes the method return null.
 */
import com.google.gson.Gson;

public class Nine8xStepFactory extends StepFactory {

    @Override
    public String getSeriesName() { return "98x"; }

    @Override
    public String[] getStepTypes() { return new String[]{"DCIR"}; }

    @Override
    public TestStep newStep(String name) {
        TestStep step = null;
        switch (name) {
            case "DCIR" : step = new Nine8xDCIR(); break;
        }
        return step;
    }

    @Override
    public TestStep loadStep(final String id, final String json, byte[] image) {
        TestStep step = null;
        switch (id) {
            case "DCIR" : step = new Gson().fromJson(json, Nine8xDCIR.class); break;
        }
        return step;
    }

    @Override
    public TestStep loadStep(String csv) {
        TestStep step = null;
        String fields[] = csv.split(",");
        switch (fields[0]){
            case "DCIR": step = new Nine8xDCIR(); step.importQt(csv); break;
        }
        return step;
    }
}
