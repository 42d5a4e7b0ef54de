/*
 * Animates a label through eight images on a background thread, one frame every 50 ms, while every
 * widget change runs on the UI thread through asyncExec. busyWorkerState is shared by both
 * threads: 0 idle, 1 running, 2 stop requested, 3 finished. init must fill the images before
 * start; start blocks until the worker runs, and stop asks it to end and waits for it.
 */
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.SWTResourceManager;

public class BusySpinner {

	static final int LABEL_WIDTH = 70;
	static final int LABEL_HEIGHT = 70;

	/**
	 * Filled by init; frame indexes run 0 to 7.
	 */
	static Image [] spinners = new Image [8];
	static Thread busySpinnerWorker;
	/**
	 * volatile so each thread sees the other's state changes.
	 */
	static volatile int busyWorkerState = 0;

	public static void init() {
		spinners[0]= SWTResourceManager.getImage("images/spinner_1.png");
		spinners[1]= SWTResourceManager.getImage("images/spinner_2.png");
		spinners[2]= SWTResourceManager.getImage("images/spinner_3.png");
		spinners[3]= SWTResourceManager.getImage("images/spinner_4.png");
		spinners[4]= SWTResourceManager.getImage("images/spinner_5.png");
		spinners[5]= SWTResourceManager.getImage("images/spinner_6.png");
		spinners[6]= SWTResourceManager.getImage("images/spinner_7.png");
		spinners[7]= SWTResourceManager.getImage("images/spinner_8.png");
	}
	
	public static void start(final Display display, final Label label) {
		// Reset so the wait at the end of start lasts until the worker sets 1.
		busyWorkerState = 0;
		busySpinnerWorker = new Thread() {
			public void run() {
				busyWorkerState = 1;
				display.asyncExec(new Runnable() {
					public void run() {
						if (!label.isDisposed()) {
							label.setImage(spinners[0]);
							label.setVisible(true);
						}
					}
				});
				int frame = 0;
				while (busyWorkerState == 1 && !display.isDisposed()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
					// Checked again after the sleep so no frame is posted once a stop is requested
					// or the display is gone.
					if (display.isDisposed() || busyWorkerState != 1)
						break;
					// Wraps after the last frame: 7 goes back to 0.
					++frame;
					if (frame > 7)
						frame = 0;
					// A final copy, since the Runnable can only capture a final local.
					final int shownFrame = frame;
					display.asyncExec(new Runnable() {
						public void run() {
							if (!label.isDisposed()) {
								label.setImage(spinners[shownFrame]);
							}
						}
					});
				}
				if (!display.isDisposed()) {
					display.asyncExec(new Runnable() {
						public void run() {
							if (!label.isDisposed()) {
								label.setVisible(false);
							}
						}
					});
				}
				// Lets the wait loop in stop end.
				busyWorkerState = 3;
			}
		};
		busySpinnerWorker.start();
		// Waits only for the worker to set 1, not for any UI work.
		while (busyWorkerState == 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}
	public static void stop(boolean disposing) {
		if (busyWorkerState == 1) {
			busyWorkerState = 2;
			try {
				// Waits up to 100 ms, then polls until the worker reports 3 or its thread has
				// ended.
				busySpinnerWorker.join(100);
			} catch (InterruptedException e) {
			}
			while (busyWorkerState != 3 && busySpinnerWorker.isAlive()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}
		// Back to idle whether or not a spinner was running.
		busyWorkerState = 0;
	}

}
