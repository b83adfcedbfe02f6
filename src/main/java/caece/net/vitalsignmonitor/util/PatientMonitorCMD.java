/*
 * Provides static helpers that each wrap the caller's stream in a DataOutputStream, write one
 * fixed command in a single call, and flush so the bytes go out at once.
 */
package caece.net.vitalsignmonitor.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PatientMonitorCMD {
		
		public static void HelloMessage(OutputStream out) throws IOException {
			byte[] hellMessage = new byte[]{0x55,(byte) 0xAA, 0x00};
			// The wrapper is never closed, so the caller's stream stays open for later writes.
			DataOutputStream dos = new DataOutputStream(out);
			if(hellMessage.length > 0) {
				dos.write(hellMessage, 0, hellMessage.length);
			}
			dos.flush();
		}
		
		public static void SendCMDAndGetData(OutputStream out) throws IOException {
			// Fixed 32-byte command, written whole in one call.
			byte[] cmdForGraph = new byte[]{0x0B,0x40,(byte) 0x85,(byte) 0xB6,(byte) 0xFB,0x10,0x3C,(byte) 0xC8,(byte) 0xFF,(byte) 0xB4,
					0x28,0x28,0x0A,0x64,0x5A,(byte) 0xB4,0x3C,0x78,0x32,(byte) 0xA0,0x32,0x6E,0x46,(byte) 0xB4,0x28,0x04,0x07,0x46,
					0x0A,0x0A,0x00,0x00};
			DataOutputStream dos = new DataOutputStream(out);
			if(cmdForGraph.length > 0) {
				dos.write(cmdForGraph, 0, cmdForGraph.length);
			}
			dos.flush();
		}
		
		
	}
