/*
 * Loads image bytes from a file or an SQL database and shows them scaled inside an SWT Label. Each
 * drawing path decodes the bytes and fits the image into the label's bounds minus 5 pixels,
 * keeping its aspect ratio. It then shows the rescaled copy and disposes whatever image the label
 * showed before. Database access goes through a new AnySql at UserSettings.sql_hostname for each
 * call. loadDrawAndSave also stores the file's bytes in a table when one is named.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;

public class ImageTools {

    // run an image select query and return the image bytes
    static byte[] fetch(String query, Object... params) {
        AnySql sql = new AnySql(UserSettings.sql_hostname);

        return sql.queryImage(query, params);
    }

    /**
     * Does nothing when the query returns null, and the label keeps its current image.
     */
    static void fetchAndDraw(String query, Label dest) {
        AnySql sql = new AnySql(UserSettings.sql_hostname);

        byte[] i_data = sql.queryImage(query);
        if (i_data != null) {
            InputStream istream = new ByteArrayInputStream(i_data);
            ImageData imageData = new ImageData(istream);
            Image ni = new Image(Display.getDefault(),imageData);
            Rectangle lrect = dest.getBounds();
            int i_width = ni.getBounds().width;
            int i_height = ni.getBounds().height;
            int l_width = lrect.width - 5;
            int l_height = lrect.height - 5;

            // Example: a 322x163 label leaves 317x158, and a 634x200 image gives xf 0.5 and yf
            // 0.79. The smaller factor wins, so the result is 317x100, and neither side exceeds
            // the label.
            float xf = (float)l_width/i_width;
            float yf = (float)l_height/i_height;

            if (xf < yf) {
                i_width = (int)(xf*i_width);
                i_height = (int)(xf*i_height);
            } else {
                i_width = (int)(yf*i_width);
                i_height = (int)(yf*i_height);
            }

            ImageData imgData = ni.getImageData();
            // The first Image serves only to read size and pixel data. It is disposed before the
            // scaled Image is created, so only the shown image stays allocated.
            ni.dispose();
            imgData = imgData.scaledTo(i_width,i_height);
            Image ni2 = new Image(Display.getDefault(),imgData);
            Image shown = dest.getImage();
            dest.setImage(ni2);
            // The old image is disposed only after the label shows the new one, and only if there
            // was one.
            if (shown != null) shown.dispose();
        }
    }

    // Save the image to the SQL database
    static void save(byte[] image, String table, String column, String cond, Object... params) {
        AnySql sql = new AnySql(UserSettings.sql_hostname);

        // params are forwarded to updateImage, presumably filling placeholders in cond.
        sql.updateImage(table,column,cond,image,params);
    }

    static void loadDrawAndSave(String path, Label dest, String table, String column, String cond) {

        byte[] i_data = null;
        // A read failure, or bytes that are no image, leave i_data null, which leads to the
        // "Cannot read image" message.
        try { i_data = Files.readAllBytes(Paths.get(path)); new ImageData(new ByteArrayInputStream(i_data)); } catch (IOException | SWTException e) { i_data = null; }

        // Past this check the bytes are known to decode, because the check above already built an
        // ImageData from them.
        if (i_data != null) {
            ImageData imageData;

            InputStream istream = new ByteArrayInputStream(i_data);
            imageData = new ImageData(istream);
            Image ni = new Image(Display.getDefault(),imageData);
            int i_width = ni.getBounds().width;
            int i_height = ni.getBounds().height;
            Rectangle lrect = dest.getBounds();
            int l_width = lrect.width - 5;
            int l_height = lrect.height - 5;

            float xf = (float)l_width/i_width;
            float yf = (float)l_height/i_height;

            if (xf < yf) {
                i_width = (int)(xf*i_width);
                i_height = (int)(xf*i_height);
            } else {
                i_width = (int)(yf*i_width);
                i_height = (int)(yf*i_height);
            }
            ImageData imgData = ni.getImageData();
            ni.dispose();
            imgData = imgData.scaledTo(i_width,i_height);
            Image ni2 = new Image(Display.getDefault(),imgData);
            Image shown = dest.getImage();
            dest.setImage(ni2);
            if (shown != null) shown.dispose();

            // A null table means the image is only drawn. Otherwise the original file bytes are
            // stored, not the scaled copy.
            if (table != null) {
                AnySql sql = new AnySql(UserSettings.sql_hostname);
                int r = sql.updateImage(table,column,cond,i_data);
                // updateImage returning anything other than 0 is treated as a failed save. The
                // image stays drawn either way.
                if (r != 0) {
                    MessageBox ed = new MessageBox(dest.getShell(), SWT.OK | SWT.ICON_ERROR);
                    ed.setText("Error");
                    ed.setMessage("Cannot save image");
                    ed.open();
                }
            }
        } else {
            MessageBox ed = new MessageBox(dest.getShell(), SWT.OK | SWT.ICON_ERROR);
            ed.setText("Error");
            ed.setMessage("Cannot read image");
            ed.open();
        }
    }
    /**
     * Returns null only when the file cannot be read. The bytes are not decoded here, so a file
     * that is not an image passes and fails later in draw.
     */
    static byte[] read(String path) {
        byte[] fc = null;

        try { fc = Files.readAllBytes(Paths.get(path)); } catch (IOException e) { }
        return fc;
    }
    static void draw(Label dest, byte[] idata) {
        Rectangle lrect = dest.getBounds();

        InputStream istream = new ByteArrayInputStream(idata);
        // Bytes that do not decode throw SWTException from here. The double-click handler in
        // HoldStep_Edit catches that exception, and the label is left unchanged.
        ImageData imageData = new ImageData(istream);
        Image i = new Image(Display.getDefault(),imageData);
        int i_width = i.getBounds().width;
        int i_height = i.getBounds().height;
        int l_width = lrect.width - 5;
        int l_height = lrect.height - 5;

        float xf = (float)l_width/i_width;
        float yf = (float)l_height/i_height;

        if (xf < yf) {
            i_width = (int)(xf*i_width);
            i_height = (int)(xf*i_height);
        } else {
            i_width = (int)(yf*i_width);
            i_height = (int)(yf*i_height);
        }
        ImageData imgData = i.getImageData();
        i.dispose();
        imgData = imgData.scaledTo(i_width,i_height);
        Image ni = new Image(Display.getDefault(),imgData);
        Image shown = dest.getImage();
        dest.setImage(ni);
        if (shown != null) shown.dispose();
    }

}
