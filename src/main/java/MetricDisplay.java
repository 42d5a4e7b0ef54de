/*
 * Groups the widgets, chart and data values for one metric display.
 */
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swtchart.Chart;

class MetricDisplay
{
	Group group;
	Label value;
	Composite comp;
	Chart chart;	
	double[] data;
}
