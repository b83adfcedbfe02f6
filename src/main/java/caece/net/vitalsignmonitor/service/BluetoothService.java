package caece.net.vitalsignmonitor.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import caece.net.vitalsignmonitor.activity.ViewPagerActivity;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.Record;
import caece.net.vitalsignmonitor.util.CommonFunction;
import caece.net.vitalsignmonitor.util.Constants;
import caece.net.vitalsignmonitor.util.GattUUID;
import caece.net.vitalsignmonitor.util.HelloMessageThread;
import caece.net.vitalsignmonitor.util.PatientMonitorCMD;
import caece.net.vitalsignmonitor.util.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth-classic client for the patient monitor that ViewPagerActivity drives: one RFCOMM
 * connection (Serial Port Profile) at a time, reported to the Handler with Constants' MESSAGE_*
 * codes. States (getState): 0 none, 1 listen (idle until connect), 2 connecting, 3 connected.
 *
 * While connected it sends PatientMonitorCMD's command once and the hello message every second
 * (HelloMessageThread), and reads the monitor's frames. They follow the commands the screen sends
 * (0x0B first); the last byte is the check byte, the CRC-8/MAXIM of every byte before it, as
 * Tools.getCRC writes it. Readings are unsigned bytes (0..255), kept as they are in Record's byte
 * fields and read back with & 0xFF.
 * <pre>
 *   0B 50 cuff              crc   cuff pressure while measuring (mmHg)
 *   0B 51 sys dia map pulse crc   finished NIBP result (mmHg, beats/min)
 *   0B 52 spo2 pulse        crc   SpO2 reading (%, beats/min)
 * </pre>
 * Bytes outside a frame, other types and frames with a wrong check byte are dropped.
 */
public class BluetoothService {
	private static final String TAG = "BluetoothService";
	private static final UUID SPP_UUID = GattUUID.CustomizationUUID.Lifecare10.getUuid();

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private static final byte FRAME_START = 0x0B;
	private static final byte TYPE_CUFF = 0x50;
	private static final byte TYPE_NIBP = 0x51;
	private static final byte TYPE_SPO2 = 0x52;

	protected final Handler mHandler;
	private final DataManager dataManager;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private HelloMessageThread mHelloThread;
	private BluetoothDevice mDevice;
	private int mState = STATE_NONE;

	// The monitor frame being read; used by the ConnectedThread only.
	private final byte[] frame = new byte[7];
	private int frameLength = 0;

	public BluetoothService(Context context, Handler handler) {
		mHandler = handler;
		dataManager = new DataManager(context);
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Drops any connection or attempt and waits for connect().
	 */
	public synchronized void start() {
		cancelConnect();
		cancelConnected();
		setState(STATE_LISTEN);
	}

	/**
	 * Connects on a new thread; an attempt still pending is dropped for this one.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		cancelConnect();
		cancelConnected();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(ConnectThread attempt, BluetoothSocket socket, InputStream in, OutputStream out) {
		// An attempt dropped by connect() or stop() while it was connecting closes its socket.
		if (mConnectThread != attempt) {
			attempt.cancel();
			return;
		}
		mConnectThread = null;
		mDevice = attempt.mmDevice;
		frameLength = 0;
		mConnectedThread = new ConnectedThread(socket, in, out);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(Constants.DEVICE_NAME, mDevice.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
		onConnected(out);
	}

	/**
	 * Runs once a connection is up: sends the monitor its command, then keeps the link alive.
	 */
	protected void onConnected(OutputStream out) {
		try {
			PatientMonitorCMD.SendCMDAndGetData(out);
		} catch (IOException e) {
			Log.e(TAG, "SendCMDAndGetData failed", e);
		}
		mHelloThread = new HelloMessageThread(out);
		mHelloThread.start();
	}

	public synchronized void stop() {
		cancelConnect();
		cancelConnected();
		setState(STATE_NONE);
	}

	/**
	 * Writes to the connected device; dropped when not connected.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void cancelConnect() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}

	private void cancelConnected() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mHelloThread != null) {
			mHelloThread.terminate = true;
			mHelloThread = null;
		}
	}

	private synchronized void connectionFailed(ConnectThread attempt) {
		if (mConnectThread != attempt) {
			return;
		}
		mConnectThread = null;
		sendConnectionLost();
		start();
	}

	private synchronized void connectionLost(ConnectedThread connection) {
		if (mConnectedThread != connection) {
			return;
		}
		sendConnectionLost();
		start();
	}

	// The handlers take "toast" = "1" as a failed or lost connection.
	private void sendConnectionLost() {
		Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(Constants.TOAST, "1");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Runs on the ConnectedThread for every read from the device.
	 */
	protected void onBytesRead(byte[] buffer, int bytes) {
		for (int i = 0; i < bytes; i++) {
			byte b = buffer[i];
			if (frameLength == 0 && b != FRAME_START) {
				continue;
			}
			frame[frameLength++] = b;
			if (frameLength < 2) {
				continue;
			}
			int size = frameSize(frame[1]);
			if (size == 0) {
				frameLength = 0;
			} else if (frameLength == size) {
				frameLength = 0;
				byte check = frame[size - 1];
				Tools.getCRC(frame, size);
				if (frame[size - 1] == check) {
					readFrame();
				}
			}
		}
	}

	private int frameSize(byte type) {
		switch (type) {
		case TYPE_CUFF:
			return 4;
		case TYPE_NIBP:
			return 7;
		case TYPE_SPO2:
			return 5;
		default:
			return 0;
		}
	}

	private void readFrame() {
		Record record = new Record();
		switch (frame[1]) {
		case TYPE_CUFF:
			record.setSys_value(frame[2]);
			mHandler.obtainMessage(Constants.MESSAGE_READ, 0, 0, record).sendToTarget();
			break;
		case TYPE_NIBP:
			record.setSys_value(frame[2]);
			record.setDia_value(frame[3]);
			record.setMap_value(frame[4]);
			record.setNIBP_PR(frame[5]);
			record.setUser(ViewPagerActivity.user);
			record.setPatient(ViewPagerActivity.patient);
			record.setEventpool(ViewPagerActivity.eventpool);
			record.setDeviceMac(mDevice.getAddress());
			record.setNIBP_Format_Date_Time(CommonFunction.getCurrentTime());
			record.setUuid(Tools.guid());
			// complete, save and upload flags stay 0: ViewPagerActivity's Save completes the record.
			mHandler.obtainMessage(Constants.MESSAGE_READ, 1, 0, record).sendToTarget();
			// saveRecord returns 0 (no user or patient chosen) or -1 when nothing was stored.
			long recordId = dataManager.saveRecord(record);
			if (recordId > 0) {
				mHandler.obtainMessage(Constants.MESSAGE_SAVEDB, Long.valueOf(recordId)).sendToTarget();
			}
			break;
		case TYPE_SPO2:
			record.setSPO2(frame[2]);
			record.setSPO2PR(frame[3]);
			mHandler.obtainMessage(Constants.MESSAGE_READ, 0, 1, record).sendToTarget();
			break;
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private final boolean mmSecure;
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			mmSecure = secure;
		}

		@Override
		public void run() {
			InputStream in;
			OutputStream out;
			try {
				mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(SPP_UUID)
						: mmDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				mmSocket.connect();
				in = mmSocket.getInputStream();
				out = mmSocket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "connect failed: " + e);
				cancel();
				connectionFailed(this);
				return;
			}
			connected(this, mmSocket, in, out);
		}

		void cancel() {
			BluetoothSocket socket = mmSocket;
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					Log.e(TAG, "close failed: " + e);
				}
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		ConnectedThread(BluetoothSocket socket, InputStream in, OutputStream out) {
			mmSocket = socket;
			mmInStream = in;
			mmOutStream = out;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			try {
				int bytes;
				while ((bytes = mmInStream.read(buffer)) != -1) {
					onBytesRead(buffer, bytes);
				}
			} catch (IOException e) {
				Log.e(TAG, "disconnected: " + e);
			}
			connectionLost(this);
		}

		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
			} catch (IOException e) {
				Log.e(TAG, "write failed: " + e);
			}
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed: " + e);
			}
		}
	}
}
