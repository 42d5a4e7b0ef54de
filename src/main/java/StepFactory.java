import java.util.HashMap;
import java.util.Map;

public abstract class StepFactory {
	// Instances of this class use the Abstract Factory pattern to select amongst the 
	// available steps for a tester series.  For unknown series no factory is 
	// created and makeStepFactory returns null.
	//
	Map<String,TestStep> cache = new HashMap<>();
	abstract String getSeriesName();
	abstract String[] getStepTypes();
	abstract TestStep newStep(String step_type);
	abstract TestStep loadStep(String csv_data);
	abstract TestStep loadStep(String step_type,String json_data,byte[]image);
	
	public void cacheStep(TestStep step) {
		cache.put(step.getType(), step);
	}
	
	public TestStep retrieveStep(String name) {      // cached step by type name
		return cache.get(name);
	}
	
	/**
	 * Matching is exact and case-sensitive; a null series throws.
	 */
	public static StepFactory makeStepFactory(String series) {
		StepFactory f = null;
		if(series.equals("95x")) {
			f = new Nine5xStepFactory();
		} else if(series.equals("98x")) {
			f = new Nine8xStepFactory();
		} else if(series.equals("V7x")) {
			f = new V7xStepFactory();
		} else if(series.equals("V10x")) {
			f = new V10xStepFactory();
		}
		return f;
	}

}
