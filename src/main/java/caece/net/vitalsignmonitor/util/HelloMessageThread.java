/*
 * Sends the hello message on the given stream about once a second until another thread sets the
 * volatile terminate flag.
 */
package caece.net.vitalsignmonitor.util;

import java.io.IOException;
import java.io.OutputStream;

public class HelloMessageThread extends Thread{
	private OutputStream out;
	public volatile boolean terminate = false;
	
	public HelloMessageThread(OutputStream _out) {
		this.out = _out;
	}

	@Override
	public void run() {
		while(!terminate) {
			try {
				PatientMonitorCMD.HelloMessage(out);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
