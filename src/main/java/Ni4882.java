import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;

/**
 * Forwards every call to ni4882.dll through JNA. Callers must check ok() first, because when the
 * library is absent dll stays null and every forwarding method dereferences it.
 */
public class Ni4882 implements Ni4882Api
{   
	final static short MAX_BOARD = 7;						//Highest boards used in QT

	final static short NOADDR = -1;
    final static short NO_SAD = 0;
	final static short ALL_SAD = -1;                 		//All Secondary Addresses

// Ibsta status bit defines (returned in global variable ibsta and by ibwait)
	final static short ERR = (short) 0x8000;  			// Interface Error
	final static short TIMO = 0x4000;  						// Timeout
	final static short END = 0x2000;  						// EOI or EOS detected
	final static short SRQI = 0x1000;  						// SRQ detected by CIC
	final static short RQS = 0x0800;  						// Device needs service
	final static short CMPL = 0x0100;  						// I/O completed
	final static short LOK = 0x0080;  						// Lockout state
	final static short REM = 0x0040;  						// Remote state
	final static short CIC = 0x0020;  						// Controller-In-Charge
	final static short ATN = 0x0010;  						// Attention asserted
	final static short TACS = 0x0008;  						// Talker active
	final static short LACS = 0x0004;			  			// Listen active
	final static short DTAS = 0x0002;  						// Device trigger state
	final static short DCAS = 0x0001;  						// Device clear state


// Timeout values and meanings

	final static int TNONE = 0;		// Infinite timeout (disabled)
    /**
     * These are timeout codes passed as tmo to ibdev, not durations. Each code is one step up from
     * the previous.
     */
    final static int T10us = 1;  	// Timeout of 10 us (ideally)
    final static int T30us = 2;  	// Timeout of 30 us (ideally)
    final static int T100us = 3;  	// Timeout of 100 us (ideally)
    final static int T300us = 4;  	// Timeout of 300 us (ideally)
    final static int T1ms = 5;  	// Timeout of 1 ms (ideally)
    final static int T3ms = 6;  	// Timeout of 3 ms (ideally)
    final static int T10ms = 7;  	// Timeout of 10 ms (ideally)
    final static int T30ms = 8;  	// Timeout of 30 ms (ideally)
    final static int T100ms = 9;  	// Timeout of 100 ms (ideally)
    final static int T300ms = 10;	// Timeout of 300 ms (ideally)
    final static int T1s = 11;		// Timeout of 1 s (ideally)
    final static int T3s = 12;		// Timeout of 3 s (ideally)
    final static int T10s = 13;		// Timeout of 10 s (ideally)
    final static int T30s = 14;		// Timeout of 30 s (ideally)
    final static int T100s = 15;	// Timeout of 100 s (ideally)
    final static int T300s = 16;	// Timeout of 300 s (ideally)
    final static int T1000s = 17;	// Timeout of 1000 s (ideally)

    // End-of-string mode bits for 4882
    final static int NULLend = 0x000;  	// Null end disabled
    final static int NLend = 0x001;
    final static int DABend = 0x002;
    final static int STOPend = 0x100;  	// Stop on EOI
    
    /**
     * Set only by the constructor, and only when the library file exists; it is never reassigned
     * afterwards.
     */
    private Ni4882Api dll = null;
	
	//Initialization constructor
	public Ni4882() throws IOException {
		// The load is attempted only when the file exists. A machine without the driver gets an
		// object with ok() false instead of an UnsatisfiedLinkError from Native.load.
		String path = "c:/Windows/System32/ni4882.dll";
	    File file = new File(path);
	    if (file.exists()) {
	    	dll = Native.load(path, Ni4882Api.class);
	    }
	}
	
	/**
	 * True only when the constructor loaded the library.
	 */
	public boolean ok() {
		if (dll != null) return true;
		return false;
	}

@Override
public int ibonl(int ud, int v) {
	return dll.ibonl(ud,v);
}

@Override
public int ibclr(int ud) {
	return dll.ibclr(ud);
}

@Override
public int ibln(int ud, int pad, int sad, short[] listen) {
	return dll.ibln(ud,pad,sad,listen);
}

@Override
public int ibdev(int ab, int pad, int sad, int tmo, int eot, int eos) {
	return dll.ibdev(ab,pad,sad,tmo,eot,eos);
}

@Override
public int ibrd(int ud, byte[] buf, int cnt) {
	return dll.ibrd(ud,buf,cnt);
}

@Override
public int ibwrt(int ud, byte[] buf, int cnt) {
	return dll.ibwrt(ud,buf,cnt);
}

@Override
public int ibrsp(int ud, byte[] spr) {
	return dll.ibrsp(ud,spr);
}

@Override
public int ibwait(int ud, int mask) {
	return dll.ibwait(ud, mask);
}

@Override
public void DevClearList(int board_id, short[] addr_list) {
	dll.DevClearList(board_id,addr_list);
}

@Override
public void FindLstn(int board_id, short[] addr_list, short[] results, int limit) {
	dll.FindLstn(board_id, addr_list, results, limit);
}

@Override
public void Receive(int board_id, short addr, byte[] buffer, int cnt, int termination) {
	dll.Receive(board_id, addr, buffer, cnt, termination);
}

@Override
public void SendIFC(int board_id) {
	dll.SendIFC(board_id);
}

@Override
public void SendList(int board_id, short[] addr_list, byte[] buffer, int cnt, int eot_mode) {
	dll.SendList(board_id, addr_list, buffer, cnt, eot_mode);
}

@Override
public int ThreadIbsta() {
	return dll.ThreadIbsta();
}

@Override
public int ThreadIberr() {
	return dll.ThreadIberr();
}

@Override
public int ThreadIbcnt() {
	return dll.ThreadIbcnt();
}
}
