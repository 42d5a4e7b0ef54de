/*
 * Discovers and creates connections to instruments over serial, Ethernet, GPIB and USB. loadDlls
 * points JNA at the "libs" folder and creates the Cp2110HidToUart and Ni4882 wrappers in static
 * fields. getUsbDeviceList, getGpibDeviceList, haveGpib and getIo for GPIB and USB all use those
 * fields, so loadDlls has to run first. The list methods return serial port names, USB
 * serial-number strings and GPIB listener addresses. getIo maps a physical_interface_t to a new,
 * unopened Interface.
 */
import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

public class InterfaceFactory {

    static Cp2110HidToUart cp2110_dll;
    static Ni4882 ni4882_dll;

    public enum physical_interface_t {
        physical_rs232,
        physical_ethernet,
        physical_gpib,
        physical_usb
    }

    static boolean loadDlls() {

        // set location for DLLs
        Properties props=System.getProperties();
        // Set before the wrappers are constructed, so that JNA searches the "libs" folder when
        // loading the native libraries.
        props.setProperty("jna.library.path","libs");

        try {
            cp2110_dll = new Cp2110HidToUart();
            ni4882_dll = new Ni4882();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns true in every case. After an IOException, the wrapper that failed stays null,
        // and so does Ni4882 if Cp2110HidToUart failed first.
        return true;
    }
    static String[] getRs232PortList() {

        SerialPort[] sports = SerialPort.getCommPorts();

        if ((sports != null) && (sports.length > 0)) {
            int i=0;
            String[] pnames = new String[sports.length];
            for (SerialPort port : sports) pnames[i++] = port.getSystemPortName();
            // Names are sorted for display order. null, rather than an empty array, means no ports
            // were found.
            Arrays.sort(pnames);
            return pnames;
        }
        return null;
    }
    static String[] getUsbDeviceList() {

        String[] devices = null;
        int r;
        byte[] major = new byte[1];
        byte[] minor = new byte[1];
        int[] release = new int[1];

        r = cp2110_dll.HidUart_GetLibraryVersion(major,minor,release);
        int[] num_devices = new int[1];
        num_devices[0] = 99;

        // USB vendor id 0x10C4, product id 0x8835
        r = cp2110_dll.HidUart_GetNumDevices(num_devices,Cp2110HidToUart.VID,Cp2110HidToUart.PID);
        // The array is sized from the device count. A nonzero status from any HidUart_GetString
        // call discards the whole list and returns null.
        if (num_devices[0] > 0) {
            devices = new String[num_devices[0]];
            for (int d=0; d<num_devices[0]; d++) {
                byte[] sn = new byte[256];
                r = cp2110_dll.HidUart_GetString(d,Cp2110HidToUart.VID,Cp2110HidToUart.PID,sn,Cp2110HidToUart.HID_UART_GET_SERIAL_STR);
                if (r != 0) {
                    devices = null;
                    break;
                }
                int i;
                // The serial string is NUL-terminated within the 256-byte buffer. All 256 bytes
                // are used if no zero byte appears.
                for (i=0; i<sn.length; i++) {
                    if (sn[i] == 0x00) break;
                }
                String s = new String(sn,0,i,StandardCharsets.UTF_8);
                devices[d] = s;
            }
        }
        return devices;
    }

    static short[] getGpibDeviceList(int board_id) {

        short[] devices = null;
        // Slots 0 to 29 hold addresses 1 to 30, and slot 30 holds NOADDR as the terminator; result
        // has room for 31 entries.
        short[] instruments = new short[32]; // address list terminated by 0xFFFF
        short[] result = new short[31];

        ni4882_dll.SendIFC(board_id);
        // any status bit from 0x8000 upward signals an error
        if (0 != (ni4882_dll.ThreadIbsta() & ~0x7fff)) {
            // On failure the board goes through ibonl(board_id, 0), and null is returned.
            ni4882_dll.ibonl(board_id, 0);
            System.out.println("Unable to open board");
            return devices;
        }

        int index = 0, address = 1;

        while (index < 30) {
            instruments[index++] = (short) address++;  // Start with instrument at GPIB addr 1 up to addr 30
        }
        instruments[30] = Ni4882.NOADDR;

        // Find listeners
        ni4882_dll.FindLstn(board_id, instruments, result, 31);

        if (0 != (ni4882_dll.ThreadIbsta() & ~0x7fff)) {
            ni4882_dll.ibonl(board_id, 0);
            System.out.println("Unable to issue FindLstn call");
            return devices;
        }
        // ThreadIbcnt gives the number of listeners that FindLstn wrote into result. For example,
        // listeners at 5 and 12 yield {5, 12}.
        int num_listeners = (short) ni4882_dll.ThreadIbcnt();
        devices = new short[num_listeners];

        for (int loop=0; loop<num_listeners; ++loop) {
            devices[loop] = result[loop];
        }

        return devices;
    }
    static boolean haveGpib() {
        return ni4882_dll.ok();
    }
    /**
     * Returns a new instance on every call. The caller is responsible for calling open on it.
     */
    static Interface getIo(physical_interface_t ct) {

        Interface r = null;

        switch (ct) {
            case physical_rs232:
                r = new Rs232Interface();
                break;
            case physical_ethernet:
                r = new EthernetInterface();
                break;
            case physical_gpib:
                r = new GpibInterface(ni4882_dll);
                break;
            case physical_usb:
                r = new UsbInterface(cp2110_dll);
                break;
            default:
                break;
        }
        return r;
    }
}
