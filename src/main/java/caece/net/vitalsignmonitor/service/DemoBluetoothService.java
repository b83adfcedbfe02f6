package caece.net.vitalsignmonitor.service;

import android.content.Context;
import android.os.Handler;

import caece.net.vitalsignmonitor.activity.measure.Lifecare10Activity.VSDataPresenter;
import caece.net.vitalsignmonitor.entity.Record;
import caece.net.vitalsignmonitor.util.Constants;

import java.io.OutputStream;

/**
 * Bluetooth-classic client for the Lifecare-10 in the demo screens. It connects like
 * BluetoothService but sends no keep-alive or monitor command, and reads the device's frames with
 * Lifecare10Activity's VSDataPresenter. Each blood-pressure result goes to the Handler as
 * MESSAGE_SAVEDB with a Record (NIBP_PR, sys, dia, map); nothing is saved, since the demo screens
 * choose no user or patient.
 */
public class DemoBluetoothService extends BluetoothService {
	/**
	 * True from a written start frame (AA 55 40 02 01 ..) until a result arrives or a stop frame
	 * (AA 55 40 02 02 ..) is written. Static, so every instance shares it.
	 */
	public static volatile boolean measure = false;

	private final VSDataPresenter presenter = new VSDataPresenter();

	public DemoBluetoothService(Context context, Handler handler) {
		super(context, handler);
		presenter.registerCallback(result -> {
			measure = false;
			Record record = new Record();
			record.setNIBP_PR((byte) result.getPulseRate());
			record.setSys_value((byte) result.getSys());
			record.setDia_value((byte) result.getDia());
			record.setMap_value((byte) result.getMeanAp());
			mHandler.obtainMessage(Constants.MESSAGE_SAVEDB, record).sendToTarget();
		});
	}

	/**
	 * Writes the negotiate frame AA 55 FF 02 01 CA.
	 */
	public void handShaker() {
		write(VSDataPresenter.NegotiatePackage);
	}

	@Override
	public void write(byte[] out) {
		if (out.length > 4 && out[0] == (byte) 0xAA && out[1] == 0x55 && out[2] == 0x40 && out[3] == 0x02) {
			if (out[4] == 0x01) {
				measure = true;
			} else if (out[4] == 0x02) {
				measure = false;
			}
		}
		super.write(out);
	}

	@Override
	protected void onConnected(OutputStream out) {
	}

	@Override
	protected void onBytesRead(byte[] buffer, int bytes) {
		for (int i = 0; i < bytes; i++) {
			presenter.processData(buffer[i]);
		}
	}
}
