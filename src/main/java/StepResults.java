import java.util.Arrays;

public class StepResults {
	// StepResult
	//   used to encapsulate the results from one step, this includes a status,
	//   chart buffers and the final results
	
	int status;
	float final_metrics[];       // final values of the step
	float chart_data[][];        // line chart traces, one per metric

	String steprslt;             // raw step result text

	public StepResults(int num_metrics) {
		status = -1;
		final_metrics = new float[num_metrics];
		// Each trace starts empty, so chartToString gives "[]" until setChart fills it.
		chart_data = new float[num_metrics][0];
	}
	
	public String chartToString(int ch_num) {
		String enc="";
		if(ch_num<chart_data.length)
			enc = Arrays.toString(chart_data[ch_num]);
		return enc;
	}

	public void setChart(int ch_num,String text) {
		// Expects the Arrays.toString form "[a, b]": the outer characters are stripped, and "[]"
		// leaves the chart unchanged.
		String s1 = text.substring(0, text.length()-1);
		s1 = s1.substring(1);			
		if(!s1.isEmpty()) {
			String v[] = s1.split(",");
			chart_data[ch_num] = new float[v.length];		
			for(int i=0;i<v.length;i++) {
				chart_data[ch_num][i]=Float.parseFloat(v[i]);
			}
		}		
	}

}
