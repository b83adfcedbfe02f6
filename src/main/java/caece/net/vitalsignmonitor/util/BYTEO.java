/*
 * Splits a byte into its high and low 4-bit halves, each 0 to 15.
 */
package caece.net.vitalsignmonitor.util;

public class BYTEO {

	public static int getH4(byte data) {
		int ret = (data>>>4)&0xff;
		ret = ret&0x0f;
		return ret;
	}
	
	public static int getL4(byte data) {
		int ret = (data&0x0f);
		return ret;
	}
}
