/*
 * Maps a step type name to a concrete V10x test step. The step can be new, rebuilt from JSON, or
 * parsed from a comma-separated import line. getStepTypes lists the names, and newStep and the
 * JSON loadStep each accept exactly the names in that list. The CSV loadStep picks the class from
 * the first field instead, uses its own spellings, and passes the whole line to the step's
 * importQt. Every builder returns null when no case matches.
 */
import com.google.gson.Gson;

public class V10xStepFactory extends StepFactory
{
    public String getSeriesName()
    {
        return "V10x";
    }

    public String [] getStepTypes()
    {
        String [] types = {"ACW", "ACCAP", "DCW", "DCIR", "GB", "LowOhms", "ACI", "DCI", "Pulse", "BRKDN"};
        return types;
    }

    /**
     * Returns a step with its constructor defaults. The match is case sensitive, so "acw" gives
     * null.
     */
    public TestStep newStep(String step_type)
    {
        TestStep s = null;

        switch (step_type)
        {
            case "ACW": s = new V10xACW(); break;
            case "ACCAP": s = new V10xACCAP(); break;
            case "DCW": s = new V10xDCW(); break;
            case "DCIR": s = new V10xDCIR(); break;
            case "GB": s = new V10xGB(); break;
            case "LowOhms": s = new V10xLowOhms(); break;
            case "ACI": s = new V10xACI(); break;
            case "DCI": s = new V10xDCI(); break;
            case "Pulse": s = new V10xPulse(); break;
            case "BRKDN": s = new V10xBRKDN(); break;
        }

        return s;
    }


    /**
     * A new Gson per call turns json_data into the class chosen by step_type, so the step type
     * comes from the argument and never from the JSON text.
     */
    public TestStep loadStep(String step_type, String json_data, byte [] image)
    {
        TestStep s = null;
        Gson gson = new Gson();

        switch (step_type)
        {
            case "ACW": s = gson.fromJson(json_data, V10xACW.class); break;
            case "ACCAP": s = gson.fromJson(json_data, V10xACCAP.class); break;
            case "DCW": s = gson.fromJson(json_data, V10xDCW.class); break;
            case "DCIR": s = gson.fromJson(json_data, V10xDCIR.class); break;
            case "GB": s = gson.fromJson(json_data, V10xGB.class); break;
            case "LowOhms": s = gson.fromJson(json_data, V10xLowOhms.class); break;
            case "ACI": s = gson.fromJson(json_data, V10xACI.class); break;
            case "DCI": s = gson.fromJson(json_data, V10xDCI.class); break;
            case "Pulse": s = gson.fromJson(json_data, V10xPulse.class); break;
            case "BRKDN": s = gson.fromJson(json_data, V10xBRKDN.class); break;
        }

        return s;
    }

    /**
     * The first comma field picks the class and uses upper-case names such as PULSE and LOWOHMS,
     * unlike the names in getStepTypes. A GNDLEAKAGE line becomes an ACI step when the second
     * field is exactly Y and a DCI step otherwise, so "GNDLEAKAGE,Y,..." gives V10xACI.
     */
    public TestStep loadStep(String csv_data)
    {
        TestStep s = null;
        String [] fields = csv_data.split(",");

        switch (fields[0])
        {
            case "ACW": s = new V10xACW(); s.importQt(csv_data); break;
            case "DCW": s = new V10xDCW(); s.importQt(csv_data); break;
            case "DCIR": s = new V10xDCIR(); s.importQt(csv_data); break;
            case "PULSE": s = new V10xPulse(); s.importQt(csv_data); break;
            case "GB": s = new V10xGB(); s.importQt(csv_data); break;
            case "LOWOHMS": s = new V10xLowOhms(); s.importQt(csv_data); break;
            case "GNDLEAKAGE":
            {
                if (fields[1].equals("Y")) s = new V10xACI(); else s = new V10xDCI();
                s.importQt(csv_data);
                break;
            }
            case "BRKDN": s = new V10xBRKDN(); s.importQt(csv_data); break;
        }


        return s;
    }
}
