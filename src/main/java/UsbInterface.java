/*
 * Drives a tester over the HID-to-UART bridge wrapped by Cp2110HidToUart. open finds the device
 * whose serial number equals args[0], opens it, configures the UART and keeps the handle that
 * read, write and close then use. open must succeed before any other call. Failures return -1 and
 * leave a message in last_error, which strerror returns.
 */
import java.nio.charset.StandardCharsets;

public class UsbInterface extends Interface {
	Cp2110HidToUart dll;
	/**
	 * Set only by a successful open.
	 */
	long handle;
	/**
	 * Overwritten only on failure, so after a success it can still hold an older message.
	 */
	String last_error = "";
		
	public UsbInterface(Cp2110HidToUart dll) {
		this.dll = dll;
	}

	@Override
	public int open(String [] args) {
		long [] udevice = new long[1];
		
		int [] num_devices = new int[1];
		num_devices[0] = 99;
		
		// Only the device count written back is checked; the return code r is overwritten below
		// without being read.
		int r = dll.HidUart_GetNumDevices(num_devices, Cp2110HidToUart.VID, Cp2110HidToUart.PID);
		
		if (num_devices[0] <= 0) {
			last_error = "No devices";
			return -1;
		}
		
		int dnum;
		
		// Ends with dnum at the first device whose serial matches, or equal to the count when none
		// does; a device whose serial string can't be read is skipped.
		for (dnum = 0; dnum < num_devices[0] ; dnum++) {
			byte [] sn = new byte[256];
			r = dll.HidUart_GetString(dnum,Cp2110HidToUart.VID, Cp2110HidToUart.PID, sn, Cp2110HidToUart.HID_UART_GET_SERIAL_STR);
			if (r == 0) {
				// serial number is NUL-terminated
				int i;
				// Takes bytes up to the first zero, or all 256 if there is none.
				for (i=0;i < sn.length ; i++) {
					if (sn[i] == 0) break;
				}
				String s = new String(sn,0,i, StandardCharsets.UTF_8);
				// args must hold at least one element, and the match is exact and case-sensitive.
				if (args[0].equals(s)) {
					break;
				}
			}
		}
		if (dnum == num_devices[0]) {
			last_error = args[0] + " not found";
			return -1;
		}
		
		r = dll.HidUart_Open(udevice, dnum, Cp2110HidToUart.VID, Cp2110HidToUart.PID);
		if (r == 0) {
			
			// 115200 baud, eight data bits, no parity, short stop bit and RTS/CTS flow control;
			// the return codes of this call and the next one are ignored, so open reports success
			// even if they fail.
			dll.HidUart_SetUartConfig(udevice[0],115200,Cp2110HidToUart.HID_UART_EIGHT_DATA_BITS, Cp2110HidToUart.HID_UART_NO_PARITY, Cp2110HidToUart.HID_UART_SHORT_STOP_BIT, Cp2110HidToUart.HID_UART_RTS_CTS_FLOW_CONTROL); 
			dll.HidUart_SetTimeouts(udevice[0], 100, 1000);
			
		} else {
			// Hex code, e.g. r = 0x14 gives "Error 14".
			last_error = "Error "+Integer.toHexString(r);
			return -1;
		}
		handle = udevice[0];
		return 0;
	}
	
	@Override
	public void close() {
		dll.HidUart_Close(handle);
	}
	
	@Override
	public int read(byte [] buffer, int max_to_read) {
		// Reads one byte per library call until a call fails or max_to_read bytes are stored; it
		// returns the count if at least one byte arrived, otherwise -1.
		byte [] xfer = new byte[1];
		int [] nr = new int[1];
		int r;
		int len = 0;
		do {
			nr[0] = 0;
			r = dll.HidUart_Read(handle, xfer, 1, nr);
			if (r != 0)
				break;
			buffer[len] = xfer[0];
		} while (++len < max_to_read);
		
		if (len > 0)
			return len;
		
		// Code 0x14 with no bytes read returns -1 without changing last_error.
		if (r != 0x14) {
			last_error = "Error "+Integer.toHexString(r);
		}
		return -1;
	}
	
	@Override
	public int write(byte [] buffer, int num_to_write) {
		int [] nw = new int[1];
		
		nw[0] = 0;
		int r = dll.HidUart_Write(handle, buffer, num_to_write,nw);
		if (r != 0) {
			last_error = "Error "+Integer.toHexString(r);
			return -1;
		}
		
		// A short write counts as a failure.
		if (nw[0] != num_to_write) {
			last_error = "Write length error";
			return -1;
		}
		
		// Success returns 0, not the byte count that read returns.
		return 0;
	}
	
	@Override
	public String strerror() {
		return last_error;
	}
}
