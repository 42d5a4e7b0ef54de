import static org.junit.Assert.*;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * A line goes both ways over USB (the HID-to-UART stand-in in libs/) and RS-232 (a socat pty)
 * through the program's interface classes, to a line server this test starts on 127.0.0.1.
 */
public class LinkTest {
	interface LibC extends Library { int setenv(String name, String value, int overwrite); }
	static final LibC libc = Native.load("c", LibC.class);
	static int port;

	@BeforeClass
	public static void setUp() throws IOException {
		assertTrue("build the USB stand-in first: mkdir -p libs && gcc -shared -fPIC -o libs/libSLABHIDtoUART.dll.so stubs/hidtouart/hidtouart.c",
				new File("libs/libSLABHIDtoUART.dll.so").exists());
		ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
		port = server.getLocalPort();
		daemon(() -> {
			for (;;) {
				Socket s = server.accept();
				daemon(() -> {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					OutputStream out = s.getOutputStream();
					for (String line; (line = in.readLine()) != null;) out.write(("STANDIN," + line + "\r\n").getBytes(StandardCharsets.UTF_8));
				});
			}
		});
		libc.setenv("HIDUART_SERIAL", "LINK1", 1);
		assertTrue(InterfaceFactory.loadDlls());
	}

	interface Body { void run() throws IOException; }
	static void daemon(Body b) {
		Thread t = new Thread(() -> { try { b.run(); } catch (IOException e) { } });
		t.setDaemon(true);
		t.start();
	}

	static void roundTrip(Interface io) {
		for (int i = 0; i < 2; i++) {
			assertEquals(0, io.sendCommand("*idn?"));
			assertEquals("STANDIN,*idn?", io.getResponse());
		}
		io.close();
	}

	@Test
	public void usb() {
		libc.setenv("HIDUART_TARGET", "127.0.0.1:" + port, 1);
		assertArrayEquals(new String[] { "LINK1" }, InterfaceFactory.getUsbDeviceList());
		Interface io = InterfaceFactory.getIo(InterfaceFactory.physical_interface_t.physical_usb);
		assertEquals(0, io.open(new String[] { "LINK1" }));
		roundTrip(io);
	}

	@Test
	public void usbOpenFails() throws IOException {
		Interface io = InterfaceFactory.getIo(InterfaceFactory.physical_interface_t.physical_usb);
		assertEquals(-1, io.open(new String[] { "NOPE" }));
		assertEquals("NOPE not found", io.strerror());
		int closed;
		try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
		libc.setenv("HIDUART_TARGET", "127.0.0.1:" + closed, 1);
		assertEquals("device there but nothing listens", -1, io.open(new String[] { "LINK1" }));
		assertEquals("Error 1", io.strerror());
	}

	@Test
	public void rs232() throws Exception {
		assertTrue("socat is needed for the RS-232 link: apt-get install socat",
				Files.isExecutable(Paths.get("/usr/bin/socat")));
		Path link = Paths.get("/dev/ttyS78");
		Process socat = new ProcessBuilder("socat", "pty,link=" + link + ",raw,echo=0", "tcp:127.0.0.1:" + port)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
		try {
			for (int i = 0; i < 50 && !Files.exists(link); i++) Thread.sleep(100);
			assertTrue("socat made no " + link + " (it needs to write in /dev)", Files.exists(link));
			assertTrue(Arrays.asList(InterfaceFactory.getRs232PortList()).contains("ttyS78"));
			Interface io = InterfaceFactory.getIo(InterfaceFactory.physical_interface_t.physical_rs232);
			assertEquals(0, io.open(new String[] { "ttyS78", "115200" }));
			roundTrip(io);
		} finally {
			socat.destroy();
		}
	}
}
