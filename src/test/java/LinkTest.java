import static org.junit.Assert.*;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Verify and a short run over USB (the HID-to-UART stand-in in libs/) and RS-232 (a socat pty)
 * through the program's interface classes, against the tester stand-in started here on 127.0.0.51.
 */
public class LinkTest {
	/**
	 * Java cannot change its own process environment, so the C library's setenv, loaded through
	 * JNA, sets the HIDUART_ variables.
	 */
	interface LibC extends Library { int setenv(String name, String value, int overwrite); }
	static final LibC libc = Native.load("c", LibC.class);

	@BeforeClass
	public static void setUp() throws Exception {
		assertTrue("build the USB stand-in first: mkdir -p libs && gcc -shared -fPIC -o libs/libSLABHIDtoUART.dll.so stubs/hidtouart/hidtouart.c",
				new File("libs/libSLABHIDtoUART.dll.so").exists());
		Thread t = new Thread(() -> {
			try {
				TesterStandIn.main(new String[] {"127.0.0.51", "tester", "95x", "952i", "LINKSN", "-t", "0.1"});
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 100 && new EthernetInterface().open(new String[] {"127.0.0.51"}) != 0; i++) Thread.sleep(100);
		// HIDUART_SERIAL is set before loadDlls; the usb test expects LINK1 to be the only device
		// listed.
		libc.setenv("HIDUART_SERIAL", "LINK1", 1);
		assertTrue(InterfaceFactory.loadDlls());
	}

	/** Verify (*idn?), then a short run of one GB step read back through the step's own code. */
	static void verifyAndRun(Interface io) {
		assertEquals(0, io.sendCommand("*idn?"));
		// copyOfRange(…, 1, 3) keeps fields 1 and 2 of the reply, so a reply such as
		// "X,952i,LINKSN,…" gives "952i,LINKSN".
		assertEquals("952i,LINKSN", String.join(",", Arrays.copyOfRange(io.getResponse().split(","), 1, 3)));
		TestSequence seq = new TestSequence("95x");
		Nine5xGB gb = new Nine5xGB();
		gb.dwell_time = 0.5;
		seq.addStep(gb);
		io.sendCommand(seq.tester.clearSequence());
		assertEquals(0, seq.sendStep(io, 0));
		io.sendCommand(seq.tester.runSequence());
		long start = System.currentTimeMillis();
		while (gb.monitor(io, start).status == TestStep.step_status_t.ok) assertTrue(System.currentTimeMillis() - start < 10000);
		io.sendCommand("steprslt?,1");
		// The first value that extractFinal reads from step 1's result must be within 0.1 of 10.0.
		assertEquals(10.0, gb.extractFinal(io.getResponse(1024))[0], 0.1);
		io.close();
	}

	@Test
	public void usb() {
		libc.setenv("HIDUART_TARGET", "127.0.0.51:10733", 1);
		assertArrayEquals(new String[] { "LINK1" }, InterfaceFactory.getUsbDeviceList());
		Interface io = InterfaceFactory.getIo(InterfaceFactory.physical_interface_t.physical_usb);
		assertEquals(0, io.open(new String[] { "LINK1" }));
		verifyAndRun(io);
	}

	@Test
	public void usbOpenFails() throws IOException {
		Interface io = InterfaceFactory.getIo(InterfaceFactory.physical_interface_t.physical_usb);
		assertEquals(-1, io.open(new String[] { "NOPE" }));
		assertEquals("NOPE not found", io.strerror());
		int closed;
		// Binding port 0 takes a free port, which is closed when the try ends, so nothing listens
		// there.
		try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
		libc.setenv("HIDUART_TARGET", "127.0.0.1:" + closed, 1);
		// The device is listed, yet the open fails because its target port is closed.
		assertEquals("device there but nothing listens", -1, io.open(new String[] { "LINK1" }));
		assertEquals("Error 1", io.strerror());
	}

	/** Replies read whole: an empty line, and a GPIB reply from a driver that hands over all it holds. */
	@Test
	public void repliesReadWhole() throws IOException {
		EthernetInterface eth = new EthernetInterface();
		// A bare newline reads as an empty reply, and the next read returns the following line
		// without its CR LF.
		eth.in_stream = new ByteArrayInputStream("\n952i\r\n".getBytes());
		assertEquals("", eth.getResponse());
		assertEquals("952i", eth.getResponse());
		ByteArrayInputStream reply = new ByteArrayInputStream("952i\r\n".getBytes());
		GpibInterface gpib = new GpibInterface(new Ni4882() {
			@Override
			public int ibrd(int ud, byte[] buf, int cnt) { return (reply.read(buf, 0, cnt) > 0) ? 0 : 0xc000; }
		});
		byte[] b = new byte[16];
		assertEquals("952i\r\n", new String(b, 0, gpib.read_stream(b, 16)));
	}

	@Test
	public void rs232() throws Exception {
		assertTrue("socat is needed for the RS-232 link: apt-get install socat",
				Files.isExecutable(Paths.get("/usr/bin/socat")));
		Path link = Paths.get("/dev/ttyS78");
		Process socat = new ProcessBuilder("socat", "pty,link=" + link + ",raw,echo=0", "tcp:127.0.0.51:10733")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
		try {
			for (int i = 0; i < 50 && !Files.exists(link); i++) Thread.sleep(100);
			assertTrue("socat made no " + link + " (it needs to write in /dev)", Files.exists(link));
			assertTrue(Arrays.asList(InterfaceFactory.getRs232PortList()).contains("ttyS78"));
			Interface io = InterfaceFactory.getIo(InterfaceFactory.physical_interface_t.physical_rs232);
			// The RS-232 open takes the port name and the baud rate.
			assertEquals(0, io.open(new String[] { "ttyS78", "115200" }));
			verifyAndRun(io);
		} finally {
			// Ends socat in finally so a failed assertion does not leave the pty bridge running.
			socat.destroy();
		}
	}
}
