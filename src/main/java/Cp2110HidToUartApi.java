/*
 * Declares the native library's entry points for JNA, which binds each method to the exported
 * function of the same name. Array arguments are passed as pointers, so the library can write
 * results back into them.
 */
import com.sun.jna.Library;

public interface Cp2110HidToUartApi extends Library
	{
	public int HidUart_GetLibraryVersion(byte[] major,byte[] minor, int[] release);
	public int HidUart_GetNumDevices(int[] num, short vid, short pid);
	public int HidUart_GetString(int dnum, short vid, short pid, byte[] dstring, int options);
	public int HidUart_Open(long[] device, int dnum, short vid, short pid);
	public int HidUart_Close(long device);
	public int HidUart_SetUartConfig(long device, int baud_rate, byte data_bits, byte parity, byte stop_bits, byte flow_control);
	public int HidUart_SetTimeouts(long device, int read_timeout, int write_timeout);
	public int HidUart_Write(long device, byte[] buffer, int num_to_write, int[] num_written);
	public int HidUart_Read(long device, byte[] buffer, int num_to_read, int[] num_read);
	}
