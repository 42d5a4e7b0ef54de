/*
 * Drives a GPIB instrument through the Ni4882 library object it is given. open parses the board
 * from args[0] and the primary address from args[1] and sends interface clear. It then checks that
 * a listener answers at that address and opens and clears a device descriptor, which read, write
 * and close use. Status words are tested for any bit at or above bit 15, and failures return -1,
 * leaving a message for strerror in some paths.
 */
import java.nio.charset.StandardCharsets;

public class GpibInterface extends Interface
	{
	Ni4882 dll;
	int board;
	int dev;
	String last_error = "";

	public GpibInterface(Ni4882 dll)
		{
		this.dll = dll;		
		}
	
	@Override
	public boolean isByteStream() { return false; }

	@Override
	public int open(String[] args)
		{
		// Integer.parseInt throws NumberFormatException if either argument is not a decimal
		// number.
		int addr = Integer.parseInt(args[1]);
		int result = -1;
		short listen[] = new short[1];
		
		board = Integer.parseInt(args[0]);
		dll.SendIFC(board);
		if ((dll.ThreadIbsta() & ~0x7fff) != 0)
			{
			dll.ibonl(board, 0);
			System.out.println("Unable to open board 0");
			return -1;
			}
		// ibln sets listen[0] nonzero when a device answers at addr. When no device answers, open
		// returns -1 without setting last_error.
		int lr = dll.ibln(board, addr, Ni4882.NO_SAD, listen);
		if ((lr & ~0x7fff) != 0)
			{
			return -1;
			}
		if (listen[0] == 0)
			{
			return -1;
			}
		// The returned descriptor, not the board, is what read, write and close pass to the
		// library.
		dev = dll.ibdev(board, addr, Ni4882.NO_SAD, Ni4882.T10s, 1, 0);
		if ((dll.ThreadIbsta() & ~0x7fff) != 0)
			{
			dll.ibonl(board, 0);
			last_error = "Unable to open device";
			}
		else
			{
			dll.ibclr(dev);
			result = 0;
			}
		return result;
		}
	
	@Override
	public void close()
		{
		dll.ibonl(dev, 0);
		}
	
	/**
	 * Reads one byte per ibrd call until a nonzero status or max_to_read bytes. Any bytes already
	 * read are returned even if the last call failed.
	 */
	public int read_stream(byte[] buffer, int max_to_read)
		{
		byte xfer[] = new byte[256];
		int len = 0;
		int ec;
		
		do
			{
			ec = dll.ibrd(dev, xfer, 1);
			if (ec != 0) break;
			buffer[len] = xfer[0];
			len = len+1;
			} while (len < max_to_read);
		if (len > 0)
			{
			return len;
			}
		else if ((ec & ~0x7fff) != 0)
			{
			last_error = "Read Error " + Integer.toHexString(ec);
			}
		return -1;
		}

	@Override
	public int read(byte[] buffer, int max_to_read)
		{
		int len = 0;
		int ec = dll.ibrd(dev, buffer, max_to_read);
		
		if (ec != 0)
			{
			last_error = "Read Error " + Integer.toHexString(ec);
			}
		// Uses the library's transfer count rather than the ibrd result, so a partial transfer
		// that ends in an error still returns its bytes.
		len = dll.ThreadIbcnt();
		if (len > 0)
			{
			return len;
			}
		else if ((ec & ~0x7fff) != 0)
			{
			last_error = "Read Error " + Integer.toHexString(ec);
			}
		return -1;
		}

	@Override
	public int write(byte[] buffer, int num_to_write)
		{
		int ws = 0;
		int rs[] = new int[2];
		
		rs[0] = dll.ibwrt(dev, buffer, num_to_write);
		rs[1] = dll.ThreadIbsta();
		// On error the board is taken offline with ibonl and -1 is returned. Success returns 0
		// rather than a byte count.
		if ((rs[1] & ~0x7fff) != 0)
			{
			ws = -1;
			dll.ibonl(board, 0);
			last_error = "Unable to write";
			}
		return ws;
		}

	@Override
	public String strerror() { return last_error; }

	@Override
	int sendCommand(String cmd)
		{
		// The length passed is the encoded byte count.
		return write(cmd.getBytes(), cmd.getBytes().length);
		}

	@Override
	String getResponse(int max_length)
		{
		byte[] buffer = new byte[max_length];
		int r = read(buffer,max_length);
		// Drops the last two bytes as the line terminator, so a six-byte "1.23\r\n" yields "1.23".
		// A read of two bytes or fewer, or a -1 from read, gives null.
		if (r <= 2) return null;
		return new String(buffer, 0, r-2, StandardCharsets.UTF_8);
		}
	}
