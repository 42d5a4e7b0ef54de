/*
 * Connects to an instrument over TCP at the host in args[0], port 10733, and maps the Interface
 * open, read, write and close calls onto the socket streams. open and write return 0 on success
 * and -1 on IOException; read returns the byte count or -1.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class EthernetInterface extends Interface
	{
	Socket socket;
	InputStream in_stream;
	OutputStream out_stream;

	@Override
	public int open(String[] args)
		{
		socket = new Socket();
		try
			{
			// Connecting waits at most 250 ms. Reads then time out after 500 ms, and the resulting
			// SocketTimeoutException makes read return -1.
			socket.connect(new InetSocketAddress(args[0], 10733), 250);
			socket.setSoTimeout(500);
			in_stream  = socket.getInputStream();
			out_stream = socket.getOutputStream();
			return 0;
			} catch (IOException e)
			{
			return -1;
			}
		}

	@Override
	public void close()
		{
		try
			{
			in_stream.close();
			out_stream.close();
			socket.close();
			} catch (IOException e)
			{
			}
		}

	@Override
	public int read(byte[] buffer, int max_to_read)
		{
		try
			{
			// Also returns -1 at end of stream, once the peer has closed the connection.
			return in_stream.read(buffer, 0, max_to_read);
			} catch (IOException e)
			{
			return -1;
			}
		}

	@Override
	public int write(byte[] buffer, int num_to_write)
		{
		int r = -1;
		try
			{
			out_stream.write(buffer, 0, num_to_write);
			out_stream.flush();
			r = 0;
			} catch (IOException e)
			{
			}
		return r;
		}

	@Override
	public String strerror()
		{
		return "Cannot connect";
		}
	}
