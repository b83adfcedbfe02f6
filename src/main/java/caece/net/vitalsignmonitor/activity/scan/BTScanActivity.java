/*
 * Scans for Bluetooth LE devices of one chosen model and returns the MAC address of the device the
 * user picks. The launching intent supplies the service UUIDs to filter on and the manufacturer
 * and model labels; after recreation, the saved state supplies them instead. The model label
 * decides which setup instructions appear in steps 2 and 3. onCreate asks for coarse location when
 * the platform needs it, then places a BleScanFragment built from the UUID list into the list
 * container. The fragment calls back through OnEventListener: a picked address finishes with
 * RESPONSE_CODE_CONNECT, and a scan start failure finishes with RESPONSE_CODE_CANCEL.
 */
package caece.net.vitalsignmonitor.activity.scan;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.util.AppLog;

import com.polidea.rxandroidble.exceptions.BleScanException;

import java.util.ArrayList;
import java.util.List;

/**
 * ScanActivity
 */
public class BTScanActivity extends AppCompatActivity implements BleScanFragment.OnEventListener {

    /**
     * Key for an ArrayList<ParcelUuid> of service UUIDs, read from the intent or saved state and
     * handed unchanged to BleScanFragment.newInstance.
     */
    public static final String EXTRA_SCAN_FILTERING_SERVICE_UUIDS = "extra_scan_service_uuids";
    /**
     * When this key or the model key is missing, onCreate shows the fixed fallback string passed
     * to getString instead.
     */
    public static final String EXTRA_MANUFACTURER = "extra_manufacturer";
    public static final String EXTRA_MODEL_NAME = "extra_model_name";
    /**
     * onSetMacAddress puts the picked address in the result intent under this key.
     */
    public static final String EXTRA_SET_MAC_ADDRESS = "extra_set_mac_address";

    /**
     * Equal to Activity.RESULT_CANCELED (0), so finishing through the toolbar or home item, which
     * sets no result, gives the caller the same code as a failed scan.
     */
    public static final int RESPONSE_CODE_CANCEL = 0;
    public static final int RESPONSE_CODE_CONNECT = 1;


    /**
     * Filled by ButterKnife.bind in onCreate through BTScanActivity_ViewBinding, so these fields
     * are null before that call.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.manufacturer)
    TextView manufacturer;
    @BindView(R.id.modelName)
    TextView modelName;
    @BindView(R.id.add_device_step2)
    TextView addDeviceStep2;
    @BindView(R.id.add_device_step3)
    TextView addDeviceStep3;
    /**
     * Container that the fragment transaction in onCreate fills with the scan list; it is also the
     * click target bound to onViewClicked.
     */
    @BindView(R.id.btScanListContent)
    LinearLayout btScanListContent;

    /**
     * 権限
     */
    private static final String[] sRequiredPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * True from the permission request until its result: the dialog pauses this screen meanwhile.
     */
    private boolean requestingPermissions;

    /**
     * Must run after ButterKnife.bind, because it uses the bound toolbar. The navigation click
     * finishes without calling setResult, so the caller receives result code 0.
     */
    private void initViews() {
        // Toolbar
        toolbar.setTitle(R.string.scandevice_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> finish());

        manufacturer = (TextView) findViewById(R.id.manufacturer);
        modelName = (TextView) findViewById(R.id.modelName);
    }

    // *********************************************************************************************
    // EVENT
    // *********************************************************************************************

    @OnClick(R.id.btScanListContent)
    public void onViewClicked() {
    }

    // *********************************************************************************************
    // OVERRIDE
    // *********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.dMethodIn();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_scan);
        ButterKnife.bind(this);

        initViews();

        // These locals shadow the two TextView fields, which is why the fields are reached through
        // this below.
        ArrayList<ParcelUuid> parcelUuids;
        String manufacturer;
        String modelName;
        // A non-null bundle holds the extras that onSaveInstanceState copied from the intent, so
        // both branches read the same keys.
        if (savedInstanceState != null) {
            parcelUuids = savedInstanceState.getParcelableArrayList(EXTRA_SCAN_FILTERING_SERVICE_UUIDS);
            manufacturer = savedInstanceState.getString(EXTRA_MANUFACTURER, "無資料");
            modelName = savedInstanceState.getString(EXTRA_MODEL_NAME, "無資料");
        } else {
            final Intent intent = getIntent();
            parcelUuids = intent.getParcelableArrayListExtra(EXTRA_SCAN_FILTERING_SERVICE_UUIDS);
            Bundle extras = intent.getExtras();
            manufacturer = extras.getString(EXTRA_MANUFACTURER, "無資料");
            modelName = extras.getString(EXTRA_MODEL_NAME, "無資料");
        }


        this.manufacturer.setText(manufacturer);
        this.modelName.setText(modelName);
        // Exact string match on the model label, spacing included; only the two listed labels
        // change the step texts, and any other label keeps the layout's own text.
        switch (modelName) {
            case "血壓機 HEM-9200T":
                this.addDeviceStep2.setText(R.string.add_device_step2_hem9200T);
                this.addDeviceStep3.setText(R.string.add_device_step3_hem9200T);
                break;
            case "生命徵象儀 Lifecare-10":
                this.addDeviceStep2.setText(R.string.add_device_step2_lifecare10);
                this.addDeviceStep3.setText(R.string.add_device_step3_lifecare10);
                break;
        }


        // 必要なパーミッションリクエスト
        requestingPermissions = requestRuntimePermissions(sRequiredPermissions);

        // BLEデバイススキャンフラグメントを設置
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.btScanListContent, BleScanFragment.newInstance(parcelUuids))
                .commit();
    }

    @Override
    protected void onPause() {
        AppLog.dMethodIn();
        super.onPause();
        // Leaving the foreground ends this screen, so a paused instance is never resumed; the
        // permission dialog alone pauses it and returns to it.
        if (!requestingPermissions) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads the launching values back from here on recreation.
        outState.putAll(getIntent().getExtras());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.dMethodIn();
        // Android標準のToolbarアイテム選択イベント処理
        switch (item.getItemId()) {
            // Same exit as the toolbar navigation click: finish without a result, so the caller
            // sees 0.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // *********************************************************************************************
    // PRIVATE
    // *********************************************************************************************

    /**
     * ランタイムパーミッション要求
     *
     * @param requiredPermissions Runtime パーミッション
     * @return true: Runtime 権限要求完了 <br><br> false: Runtime 権限要求失敗または不要
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestRuntimePermissions(String[] requiredPermissions) {
        // Returns true only when a dialog was actually requested. For example, on API 23+ with
        // coarse location not granted, the list gets one entry, the request goes out with code 0,
        // and the method returns true. Below API 23, or when every permission is already granted,
        // it returns false and onPause behaves normally.
        AppLog.dMethodIn();

        // Runtime permissions exist only from API 23; below that they are granted at install, so
        // there is nothing to ask.
        if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
            AppLog.i("Unsupported runtime permissions.");
            return false;
        }

        // パーミッションの許可を確認する
        List<String> deniedPermission = new ArrayList<>();
        // Collects only the denied permissions, so those already granted are not asked again.
        for (String permission : requiredPermissions) {
            if (PackageManager.PERMISSION_DENIED == checkSelfPermission(permission)) {
                deniedPermission.add(permission);
            }
        }

        // パーミッションが全許可されている場合
        if (deniedPermission.isEmpty()) {
            AppLog.i("Runtime permissions are permitted.");
            return false;
        }

        // パーミッション要求
        String[] permissions = deniedPermission.toArray(new String[deniedPermission.size()]);
        // Request code 0 is not checked in onRequestPermissionsResult, which treats any result as
        // the answer to this request.
        requestPermissions(permissions, 0);
        AppLog.i("Request permissions.");
        return true;
    }

    /**
     * ランタイムパーミッション要求結果レスポンス
     *
     * @param requestCode  リクエストコード
     * @param permissions  パーミッションリスト
     * @param grantResults 結果コードリスト
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        AppLog.dMethodIn();
        super.onRequestPermissionsResult(requestCode, permissions ,grantResults);
        // Cleared before the results are read, so the next pause finishes the screen again
        // whatever the user chose.
        requestingPermissions = false;

        // 権限が1つでも許可されていない場合
        for (int result : grantResults) {
            // A single denial is enough; the break shows the toast once even if several
            // permissions were refused. The screen itself stays open here.
            if (PackageManager.PERMISSION_DENIED == result) {
                Toast.makeText(this, R.string.location_permission_denied_message,
                        Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    @Override
    public void onScanStartFailure(BleScanException bleScanException) {
        // Fired from BleScanFragment after it has already shown a toast for the failure reason;
        // this only logs, sets the cancel code and closes the screen.
        AppLog.bleInfo(bleScanException.toString());
        setResult(RESPONSE_CODE_CANCEL);
        finish();
    }

    @Override
    public void onSetMacAddress(String macAddress) {
        // The result intent carries only the MAC address, not the manufacturer or model labels
        // this screen was started with.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SET_MAC_ADDRESS, macAddress);
        setResult(RESPONSE_CODE_CONNECT, intent);
        finish();
    }
}
