/*
 * Adapts a jSerialComm serial port to Interface's open, close, read and write calls, which return
 * 0 on success and -1 on failure.
 */
import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;

////////////////////////////////////////////////////////////////////////////////////////////////////
public class Rs232Interface extends Interface {
	
	SerialPort com_port;

	InputStream in_stream;
	
	
	@Override
	public int open(String[] args) {
		// args[0] names the port and args[1] gives the baud rate as decimal text; open must
		// succeed before the other methods are used.
		com_port = SerialPort.getCommPort(args[0]);
		if (com_port == null)
			return -1;
		
		boolean opened = com_port.openPort();
		if (!opened)
			return -1;

		com_port.setComPortParameters(Integer.valueOf(args[1]), 8, 1, SerialPort.NO_PARITY);
		// Semi-blocking reads return once any bytes arrive or after 100 ms, and the stream with
		// suppressed timeout exceptions keeps a timeout from raising IOException.
		com_port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
		com_port.setFlowControl(SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED
				| SerialPort.FLOW_CONTROL_DSR_ENABLED | SerialPort.FLOW_CONTROL_DTR_ENABLED);
		
		in_stream = com_port.getInputStreamWithSuppressedTimeoutExceptions();
		
		return 0;
	}


	@Override
	public void close() {
		if (in_stream != null)
			try { in_stream.close(); } catch (IOException e) { }
		com_port.closePort();
	}


	@Override
	public int read(byte[] buffer, int max_to_read) {
		try {
			return in_stream.read(buffer, 0, max_to_read);
		}
		catch (IOException e) {
			return -1;
		}
	}


	@Override
	public int write(byte[] buffer, int num_to_write) {
		int result = com_port.writeBytes(buffer, num_to_write);
		if (result == -1) return -1;
		// Any non-negative count becomes 0, so callers do not learn how many bytes were written.
		return 0;
	}


	@Override
	public String strerror() {
		return "Some error";
	}
	
	
	

}
