/*
 * Loads the native HID-to-UART library through JNA and forwards each interface method to the
 * loaded proxy with the same arguments, returning the library's int result unchanged. The
 * constants hold the USB vendor and product IDs used to find devices, plus the byte codes passed
 * to HidUart_GetString and HidUart_SetUartConfig. A caller opens a device by index to get a
 * handle, sets UART framing and timeouts on that handle, reads and writes through it, and then
 * closes it.
 */
import com.sun.jna.Native;

import java.io.IOException;

public class Cp2110HidToUart implements Cp2110HidToUartApi
	{
    /**
     * Passed as vid and pid to the enumeration, string and open calls, so that only devices with
     * this ID pair are counted and opened.
     */
    static final short VID									= (short)0x10C4;
    static final short PID									= (short)0x8835;

    static final int HID_UART_GET_VID_STR                   = 0x01;
    static final int HID_UART_GET_PID_STR                   = 0x02;
    static final int HID_UART_GET_PATH_STR                  = 0x03;
    static final int HID_UART_GET_SERIAL_STR                = 0x04;
    static final int HID_UART_GET_MANUFACTURER_STR          = 0x05;
    static final int HID_UART_GET_PRODUCT_STR               = 0x06;

    /**
     * Data-bit codes count up from zero for five bits, so the code is the bit count minus five;
     * eight bits is 0x03.
     */
    static final byte HID_UART_FIVE_DATA_BITS               = 0x00;
    static final byte HID_UART_SIX_DATA_BITS                = 0x01;
    static final byte HID_UART_SEVEN_DATA_BITS              = 0x02;
    static final byte HID_UART_EIGHT_DATA_BITS              = 0x03;

    static final byte HID_UART_NO_PARITY                    = 0x00;
    static final byte HID_UART_ODD_PARITY                   = 0x01;
    static final byte HID_UART_EVEN_PARITY                  = 0x02;
    static final byte HID_UART_MARK_PARITY                  = 0x03;
    static final byte HID_UART_SPACE_PARITY                 = 0x04;

    static final byte HID_UART_SHORT_STOP_BIT               = 0x00;
    static final byte HID_UART_LONG_STOP_BIT                = 0x01;

    static final byte HID_UART_NO_FLOW_CONTROL              = 0x00;
    static final byte HID_UART_RTS_CTS_FLOW_CONTROL         = 0x01;

	/**
	 * JNA proxy for the native library; only the constructor sets it, and every forwarding method
	 * calls through it.
	 */
	private Cp2110HidToUartApi dll = null;

	public Cp2110HidToUart() throws IOException
		{
		// Native.load throws an unchecked UnsatisfiedLinkError when the library cannot be found or
		// loaded, so a failed load shows up here rather than on the first call.
		dll = Native.load("SLABHIDtoUART.dll", Cp2110HidToUartApi.class);
		}

	
	@Override
	public int HidUart_GetLibraryVersion(byte[] major,byte[] minor, int[] release) { return dll.HidUart_GetLibraryVersion(major, minor, release); }
	@Override
	public int HidUart_GetNumDevices(int[] num, short vid, short pid) { return dll.HidUart_GetNumDevices(num, vid, pid); }
	@Override
	public int HidUart_GetString(int dnum, short vid, short pid, byte[] dstring, int options) { return dll.HidUart_GetString(dnum, vid, pid, dstring, options); }
	/**
	 * The device array lets the library return the new handle through device[0]; the other calls
	 * take that handle by value as their long device argument.
	 */
	@Override
	public int HidUart_Open(long[] device, int dnum, short vid, short pid) { return dll.HidUart_Open(device, dnum, vid, pid); }
	@Override
	public int HidUart_Close(long device) { return dll.HidUart_Close(device); }
	@Override
	public int HidUart_SetUartConfig(long device, int baud_rate, byte data_bits, byte parity, byte stop_bits, byte flow_control) { return dll.HidUart_SetUartConfig(device, baud_rate, data_bits, parity, stop_bits, flow_control); }
	@Override
	public int HidUart_SetTimeouts(long device, int read_timeout, int write_timeout) { return dll.HidUart_SetTimeouts(device, read_timeout, write_timeout); }
	@Override
	public int HidUart_Write(long device, byte[] buffer, int num_to_write, int[] num_written) { return dll.HidUart_Write(device, buffer, num_to_write, num_written); }
	@Override
	public int HidUart_Read(long device, byte[] buffer, int num_to_read, int[] num_read) { return dll.HidUart_Read(device, buffer, num_to_read, num_read); }
	}
