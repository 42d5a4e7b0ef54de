/*
 * Builds the pause-step editor: fields for name, duration and display text, and a label that shows
 * an optional image. Double-clicking the label either loads an image from a file or, after
 * confirmation, removes the current one. The image change is written to the step immediately,
 * while fetch copies name, time and text back only when called. The text widgets are static, so
 * fetch reads the editor built most recently.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class PauseStep_Edit {

    private static Text txtUserName;
    private static Text textInformation;
    private static Text textTimePeriod;

    /**
     * Holds the bytes of the image most recently read or cleared, only on the way to
     * settings.image.
     */
    private static byte[] temp_image;

    public static Composite editor(Composite parent, TesterSettings tester, PauseStep settings) {
        Composite edit_space = new Composite(parent, SWT.NONE);
        edit_space.setForeground(SWTResourceManager.getColor(0, 121, 193));
        edit_space.setBackground(SWTResourceManager.getColor(202, 202, 202));

        Group grpName = new Group(edit_space, SWT.NONE);
        grpName.setForeground(SWTResourceManager.getColor(0, 121, 193));
        grpName.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
        grpName.setText("Name");
        grpName.setBounds(10, 0, 199, 60);

        txtUserName = new Text(grpName, SWT.BORDER);
        txtUserName.setToolTipText("Sets a friendly name for the test step.");
        txtUserName.setText(settings.name);
        txtUserName.setBounds(32, 25, 158, 21);

        Group grpTime = new Group(edit_space, SWT.NONE);
        grpTime.setForeground(SWTResourceManager.getColor(0, 121, 193));
        grpTime.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
        grpTime.setText("Time");
        grpTime.setBounds(10, 66, 199, 60);

        textTimePeriod = new Text(grpTime, SWT.BORDER | SWT.RIGHT);
        textTimePeriod.setBounds(74, 23, 98, 27);
        // Double.toString shows the default as "5.0".
        textTimePeriod.setText(Double.toString(settings.pause_time));

        textInformation = new Text(edit_space, SWT.BORDER | SWT.WRAP);
        textInformation.setBounds(215, 169, 322, 147);
        textInformation.setText(settings.text);

        final Label lblGraphic = new Label(edit_space, SWT.BORDER | SWT.SHADOW_NONE);
        lblGraphic.setAlignment(SWT.CENTER);
        lblGraphic.setBounds(215, 0, 322, 163);
        lblGraphic.setText("\r\n\r\nDouble click to select an image\r\nto display while paused");

        // Redraws an image already attached to the step so reopening the editor shows it.
        if (settings.image != null) {
            ImageTools.draw(lblGraphic, settings.image);
        }

        lblGraphic.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {

                // Whether the label currently shows an image decides if a double-click adds one or
                // offers to remove it.
                if (lblGraphic.getImage() == null) {

                    FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
                    dialog.setFilterExtensions(new String[] { "*.png;*.jpg;*.jpeg;*.gif", "*.*" });
                    String image_path = dialog.open();
                    if (image_path != null) {
                        temp_image = ImageTools.read(image_path);
                        // A null read leaves both the label and the step unchanged.
                        if (temp_image != null) {
                            try {
                                ImageTools.draw(lblGraphic, temp_image);
                                // Assigned only after drawing succeeds, so a file SWT cannot
                                // render is never stored; the swallowed SWTException leaves
                                // everything as it was.
                                settings.image = temp_image;
                            } catch (SWTException ex) { }
                        }
                    }
                } else {
                    MessageBox ed = new MessageBox(parent.getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
                    ed.setText("Question");
                    ed.setMessage("Remove image?");
                    int answer = ed.open();
                    if (answer == SWT.OK) {
                        temp_image = null;
                        settings.image = temp_image;
                        // The shown Image is taken before clearing the label so it can be
                        // disposed, since SWT images hold native resources that garbage collection
                        // does not free.
                        Image shown = lblGraphic.getImage();
                        lblGraphic.setImage(null);
                        shown.dispose();
                    }
                }
            }
        });

        Label lblTextHint = new Label(edit_space, SWT.SHADOW_NONE);
        lblTextHint.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
        lblTextHint.setAlignment(SWT.RIGHT);
        lblTextHint.setBounds(10, 169, 199, 28);
        lblTextHint.setText("Text displayed while paused:");

        Label lblPauseDescription = new Label(edit_space, SWT.NONE);
        lblPauseDescription.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.ITALIC));
        lblPauseDescription.setBounds(10, 250, 199, 66);
        lblPauseDescription.setText("Generally used when the user needs\r\n"
                + "to have a fixed delay inserted into a\r\n" + "test sequence to allow for wiring or\r\n"
                + "DUT settling between test steps.");

        return edit_space;
    }

    public static void fetch(PauseStep settings) {
        settings.name = txtUserName.getText();
        // Non-numeric text such as "abc" throws NumberFormatException, leaving pause_time
        // unchanged.
        settings.pause_time = Double.parseDouble(textTimePeriod.getText());
        // Turns each "\n" or "\r\n" into "\r\n", so "a\nb" becomes "a\r\nb" and PauseStep.report
        // can split the lines.
        settings.text = textInformation.getText().replaceAll("\r?\n", "\r\n");
    }

}
