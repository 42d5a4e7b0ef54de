import java.nio.charset.StandardCharsets;

public abstract class Interface {

    protected abstract int open(String[] params);
    protected abstract void close();
    protected abstract int read(byte[] buffer, int len); // returns number of bytes read, or <= 0 on error
    protected abstract int write(byte[] buffer, int len);

    abstract String strerror(); // returns most recent error message

    public boolean isByteStream() { return true; } // the data read/write interface is a raw byte stream

    int sendCommand(String cmd) {
        // The length passed to write includes the appended line feed.
        return write((cmd+"\n").getBytes(),cmd.getBytes().length+1);
    }
    String getResponse(int max_length) {
        // Two bytes are added beyond max_length to make room for the line ending.
        max_length += 2;
        byte[] building = new byte[max_length];
        byte[] xfer = new byte[1];
        int r,len = 0;

        for (;;) {
            r = read(xfer, 1);
            if (r <= 0) return null;
            else if (xfer[0] == 0x0a) break;
            building[len] = xfer[0];
            // A line that reaches max_length+2 bytes without a line feed returns null, like a read
            // failure.
            if (++len == max_length) return null;
        }
        // drop the character preceding the line feed, if any
        return new String(building,0,Math.max(len-1,0), StandardCharsets.UTF_8);
    }
    String getResponse() { return getResponse(1024); }
}
