/*
 * A JNA mapping whose methods are bound by name to the entry points of the native library that
 * Native.load maps onto it. Ni4882 loads that library and forwards each call through it unchanged,
 * so the signatures here must match the native exports.
 */
import com.sun.jna.Library;

public interface Ni4882Api extends Library
{
	int ibonl(int ud, int v);
	int ibclr(int ud);
	int ibln(int ud, int pad, int sad, short[] listen);
	int ibdev(int ab, int pad, int sad, int tmo, int eot, int eos);
	int ibrd(int ud, byte[] buf, int cnt);
	int ibwrt(int ud, byte[] buf, int cnt);
	int ibrsp(int ud, byte[] spr);
	int ibwait(int ud, int mask);
	void DevClearList(int board_id, short[] addr_list);
	void FindLstn(int board_id, short[] addr_list, short[] results, int limit);
	void Receive(int board_id, short addr, byte[] buffer, int cnt, int termination);
	void SendIFC(int board_id);
	void SendList(int board_id, short[] addr_list, byte[] buffer, int cnt, int eot_mode);
	int ThreadIbsta();
	int ThreadIberr();
	int ThreadIbcnt();
}
