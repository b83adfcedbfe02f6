/*
 * Holds app-wide constants: a default server port and IP, alert limits kept as strings, broadcast
 * codes 1 to 12, handler message codes 1 to 6, an intent filter action string and two extras keys.
 * Interface fields are implicitly public static final, so the explicit modifiers change nothing.
 */
package caece.net.vitalsignmonitor.util;

public interface Constants {
	int SERVERPORT = 6001;
	final static String SERVER_IP = "192.168.2.23";
	final static String ALERT_OFF = "OFF";
	/**
	 * The limits are strings next to the non-numeric ALERT_OFF, so numeric comparisons need
	 * parsing first.
	 */
	final static String ALERT_PR_MAXIMUM = "180";
	final static String ALERT_PR_MINIMUM = "40";
	final static String ALERT_SPO2_MAXIMUM = "100";
	final static String ALERT_SPO2_MINIMUM = "90";
	final static String ALERT_SYS_MAXIMUM = "180";
	final static String ALERT_SYS_MINIMUM = "60";
	final static String ALERT_DIA_MAXIMUM = "120";
	final static String ALERT_DIA_MINIMUM = "50";
	final static String BLUETOOTH_DEVICE_ADDRESS = "88:1B:99:06:15:EB";
	
	int BROADCAST_NIBP = 1;
	int BROADCAST_SPO2 = 2;
	int BROADCAST_AUTOMEASURE = 3;
	int BROADCAST_AUTOMEASURE_STOP  = 4;
	int BROADCAST_AUTOMEASURE_NIBPING  = 5;
	int BROADCAST_SPINNER_CHANGE  = 6;
	int BROADCAST_ALERT  = 7;
	int BROADCAST_LOGIN_SUCCESS  = 8;
	int BROADCAST_LOGIN_FAIL  = 9;
	int BROADCAST_CONNECT_SUCCESS  = 10;
	int BROADCAST_CONNECT_FAIL  = 11;
	int BROADCAST_CAN_NOT_CONNECT_TO_SERVER  = 12;
	
	/**
	 * These codes reuse the values 1 to 6 of the broadcast codes, so a bare number doesn't say
	 * which group it belongs to.
	 */
	int MESSAGE_STATE_CHANGE = 1;
	int MESSAGE_READ = 2;
	int MESSAGE_WRITE = 3;
	int MESSAGE_DEVICE_NAME = 4;
	int MESSAGE_TOAST = 5;
	int MESSAGE_SAVEDB = 6;
	String INTENTFILTER = "com.north_vision.patientmonitorpanel";
	
	String DEVICE_NAME = "device_name";
	String TOAST = "toast";
	
}
