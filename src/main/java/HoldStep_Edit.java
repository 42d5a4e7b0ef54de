/*
 * Builds the SWT panel that edits a HoldStep and later copies the typed values back into it.
 * editor stores its Text widgets in static fields that fetch reads, so fetch must follow editor
 * and reads only the most recently built panel. The image is handled outside fetch. The
 * double-click handler on the graphic label writes settings.image directly. It loads a file when
 * no image is shown and removes the image after confirmation.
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

public class HoldStep_Edit {

    /**
     * These fields are shared between editor and fetch, and each editor call replaces them.
     */
    private static Text txtUserName;
    private static Text textInformation;
    private static Text textTimePeriod;

    /**
     * Holds the bytes of the last file read by the double-click handler, and is cleared when the
     * image is removed.
     */
    private static byte[] temp_image;

    public static Composite editor(Composite parent, TesterSettings tester, HoldStep settings) {

        final Composite edit_space = new Composite(parent, SWT.NONE);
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
        // Double.toString writes a form such as "5.0", which fetch parses back with
        // Double.parseDouble.
        textTimePeriod.setText( Double.toString(settings.hold_time) );

        textInformation = new Text(edit_space, SWT.BORDER | SWT.WRAP);
        textInformation.setBounds(215, 169, 322, 147);
        textInformation.setText(settings.text);

        final Label lblGraphic = new Label(edit_space, SWT.BORDER);
        lblGraphic.setAlignment(SWT.CENTER);
        lblGraphic.setBounds(215, 0, 322, 163);
        lblGraphic.setText("\r\n\r\nDouble click to select an image\r\nto display while held");

        // Drawing the stored image up front means the first double-click offers removal rather
        // than a file dialog.
        if (settings.image != null) {
            ImageTools.draw(lblGraphic,settings.image);
        }

        lblGraphic.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(final MouseEvent e) {
                // The branch depends on what the label shows, not on settings.image; the two agree
                // because both paths update the label and settings together.
                if (lblGraphic.getImage() == null) {
                    FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
                    dialog.setFilterExtensions(new String[] { "*.png;*.jpg;*.jpeg;*.gif", "*.*" });
                    String image_path = dialog.open();
                    if (image_path != null) {
                        temp_image = ImageTools.read(image_path);
                        // read returns null when the file cannot be read, and then nothing
                        // changes; nor does it for a file that is no image.
                        if (temp_image != null) {
                            // The image goes straight into settings here, once it draws. fetch
                            // does not copy images.
                            try {
                                ImageTools.draw(lblGraphic, temp_image);
                                // The image is assigned only after draw succeeds. If draw throws
                                // SWTException, settings keeps its previous image.
                                settings.image = temp_image;
                            } catch (SWTException ex) { }
                        }
                    }
                } else {
                    MessageBox ed = new MessageBox(parent.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
                    ed.setText("Question");
                    ed.setMessage("Remove image?");
                    int answer = ed.open();

                    if (answer == SWT.OK) {
                        // Removal clears both temp_image and settings.image. Export then carries
                        // no image, and the next double-click opens the file dialog.
                        temp_image = null;
                        settings.image = null;
                        Image shown = lblGraphic.getImage();
                        lblGraphic.setImage(null);
                        // SWT labels do not dispose the images they show. The image detached here
                        // is therefore disposed explicitly, after setImage(null) so the label no
                        // longer refers to it.
                        shown.dispose();
                    }
                }
            }
        });

        Label lblTextHint = new Label(edit_space, SWT.SHADOW_NONE);
        lblTextHint.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
        lblTextHint.setAlignment(SWT.RIGHT);
        lblTextHint.setBounds(25, 169, 184, 20);
        lblTextHint.setText("Text displayed while held:");

        Label lblHoldDescription = new Label(edit_space, SWT.NONE);
        lblHoldDescription.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.ITALIC));
        lblHoldDescription.setBounds(10, 250, 204, 66);
        lblHoldDescription.setText("Generally used when operator action\r\nis required prior to continuing the test\r\nsequence. The START signal/button or\r\n'cont' command resumes the sequence.");

        return edit_space;
    }

    public static void fetch(HoldStep settings) {

        settings.name = txtUserName.getText();
        // A non-numeric time makes parseDouble throw NumberFormatException. By then name is
        // already updated, while hold_time and text keep their old values.
        settings.hold_time = Double.parseDouble( textTimePeriod.getText() );
        // Converts lone line feeds to "\r\n", so "A\nB" becomes "A\r\nB" and HoldStep.report
        // splits it into two lines.
        settings.text = textInformation.getText().replaceAll("\r?\n", "\r\n");
    }
}
