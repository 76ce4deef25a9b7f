/*
 * Runs one screen that scans for Bluetooth Low Energy gateways, lets the user pick one, connects
 * to it over GATT, sends it Wi-Fi and login credentials, and shows the status values the gateway
 * notifies. The scan button starts a low-latency scan. Results are filtered by advertised name and
 * fill a spinner through the index-aligned bleMac and bleList lists. Choosing an entry stops
 * scanning and opens the GATT connection. After service discovery, notifications are enabled one
 * characteristic per second, and each incoming notification is routed by UUID to its status view
 * or to the Wi-Fi list. The mScanning and mConnected flags are shared by the button handlers, the
 * scan timeout and the GATT callbacks, and they decide what the scan button does.
 */
package com.quavarel.companion;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Targets API 21 because scanning goes through BluetoothLeScanner. The class also receives the
 * BleWrapperUiCallbacks methods that its own GATT callback forwards to.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleActivity extends Activity implements BleWrapperUiCallbacks {
    /**
     * Length of one scan in milliseconds (60 000 ms = 60 s); after it, the delayed runnable posted
     * in scanLeDevice stops the scanner.
     */
    private static final long SCAN_PERIOD = 60000;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Delay in milliseconds between successive notification enables in getSupportedServices; with
     * five characteristics the last one is enabled about 5 s after discovery.
     */
    private static final long READ_INTERVAL = 1000;

    /**
     * Request code for the system enable-Bluetooth dialog, checked in onActivityResult.
     */
    private int REQUEST_ENABLE_BT = 1;
    /**
     * Created only when the device reports BLE support; scanLeDevice posts its scan timeout on it.
     */
    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBleDevice = null;
    /**
     * Device addresses in spinner order; index 0 holds the placeholder "null", so spinner position
     * i maps directly to bleMac.get(i).
     */
    ArrayList<String> bleMac = new ArrayList<String>();
    /**
     * Labels ordered from weakest to strongest signal; rangeCnv picks one by RSSI band.
     */
    String[] repRng = {" Range: Too Far",
                      " Range: Farthest",
                      " Range: Farther",
                      " Range: Far",
                      " Range: Close",
                      " Range: Closer",
                      " Range: Closest"};
    /**
     * Backing list of the Wi-Fi spinner: index 0 is the header added when a scan starts and the
     * rest come from WIFINOTIFY notifications, which is why setWifi subtracts one from the spinner
     * position.
     */
    ArrayList<String> wifiList = new ArrayList<String>();
    ArrayAdapter<String> BleListAdapter = null;
    ArrayAdapter<String> WifiListAdapter = null;
    /**
     * Text shown in the BLE spinner, kept index-aligned with bleMac: each entry is an address
     * followed by a range label.
     */
    List<String> bleList = new ArrayList<String>();
    /**
     * Maps an address to its scanned device so a spinner selection can be turned back into a
     * BluetoothDevice to connect to.
     */
    private HashMap<String, BluetoothDevice> hashBleId = new HashMap<String, BluetoothDevice>();
    private HashMap<String, String> hashBleRssi = new HashMap<String, String>();

    private DeviceListAdapter mDeviceListAdapter;
    /**
     * The single active GATT connection; null means not connected, and connectToDevice only opens
     * a new connection while it is null.
     */
    private BluetoothGatt mGatt;
    /**
     * Created in connectToDevice; setLogin posts its spaced credential writes on it.
     */
    private Handler mWriteHandler;
    /**
     * Created when a spinner item is chosen, just before connecting; getSupportedServices posts
     * notification enables on it, so a selection must come before service discovery.
     */
    private Handler mCharHandler;
    /**
     * True while a scan runs; the scan button stops the scan when this is set and starts one
     * otherwise.
     */
    private boolean mScanning = false;
    /**
     * Set as soon as a connection is requested, not when the link comes up. It gates the Wi-Fi and
     * login buttons and turns the scan button into a disconnect button.
     */
    private boolean mConnected = false;
    private boolean mWifiChanged = false;

    //Buttons and Types
    private Button bBle;
    private Spinner spBleScan;
    private TextView ctLogin;
    private TextView ctUsb;
    private TextView ctComm;
    private TextView tvIp;
    private Spinner spWifi;
    private EditText etWifiPass;
    private Button bSetWifi;
    //Login Stuff
    private EditText etUsername;
    private EditText etPass;
    private Button bLogin;

    // BLE STUFF IN HERE
    private BluetoothLeScanner mLEScanner;
    /**
     * Built once the scanner is obtained; low-latency mode delivers results most often at the cost
     * of power.
     */
    private ScanSettings settings;
    /**
     * Stays empty, so every advertisement reaches mScanCallback and name filtering happens there.
     */
    private List<ScanFilter> filters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble);
        // Devices without BLE support close the screen with a short toast.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE Not Supported",
                    Toast.LENGTH_SHORT).show();
            // finish() only schedules teardown, so the adapter lookup below still runs; mHandler
            // stays null on this path.
            finish();

        } else {
            // Continue with initializing BLE
            mHandler = new Handler();
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through bluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter reference is checked in onResume, which asks the user to enable Bluetooth
        // when it is missing or off.
        mBluetoothAdapter = bluetoothManager.getAdapter();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The enable request returns through onActivityResult, which finishes the activity on
        // cancel; when the dialog closes, onResume runs again with the new adapter state.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else // now in Lollipop 5.x or above
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // Android 6.x or above
            {
                //In Marshmallow we need to check permissions
                if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("This app needs location access");
                    builder.setMessage("Please grant location access so this app can detect beacons.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    // The permission request is made only after the explanation dialog closes,
                    // whether by OK or by dismissing it.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                            }
                        }
                    });
                    builder.show();
                }
                else //permission granted
                {
                    // Permission is already held, so the scanner, settings and empty filter list
                    // are built at once.
                    mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    filters = new ArrayList<ScanFilter>();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                //In Lollipop permissions are guaranteed so continue as normal
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                filters = new ArrayList<ScanFilter>();
            } else {
                // Non lollipop devices do not implement the BLE scanner API
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, "Your device is not compatible at this time", duration);
            }
        }

        //Find Layout Items
        bBle = (Button) findViewById(R.id.bBle);
        spBleScan = (Spinner) findViewById(R.id.spBleScan);

        // These status views and tvIp are written only from uiGotNotification, on the UI thread.
        ctLogin = (TextView) findViewById(R.id.ctLoggedIn);
        ctUsb = (TextView) findViewById(R.id.ctUsb);
        ctComm = (TextView) findViewById(R.id.ctCommAct);

        tvIp = (TextView) findViewById(R.id.tvIpAddr);

        spWifi = (Spinner) findViewById(R.id.spWifiScan);
        etWifiPass = (EditText) findViewById(R.id.etWifiPass);
        bSetWifi = (Button) findViewById(R.id.bSetWifi);

        etUsername = (EditText) findViewById(R.id.etLogin);
        etPass = (EditText) findViewById(R.id.etPassword);
        bLogin = (Button) findViewById(R.id.bLogin);
        //Add Spinner Interface
        BleListAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_text_view, bleList);
        spBleScan.setAdapter(BleListAdapter);

        WifiListAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_text_view, wifiList);
        spWifi.setAdapter(WifiListAdapter);
        // The scan button has three roles, chosen by state: disconnect when connected, stop when a
        // scan is running, and start a scan otherwise.
        bBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mConnected){
                    new AlertDialog.Builder(BleActivity.this)
                            .setTitle("Disconnect?")
                            .setMessage("Are you sure you want to disconnect?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // After close, no further callbacks arrive for this
                                    // connection, so the flag, label and field are reset here
                                    // instead of in uiDeviceDisconnected.
                                    if (mGatt != null) {
                                        bBle.setText("Disconnected, Scan Again (via BLE)");
                                        mConnected = false;
                                        mGatt.close();
                                        mGatt = null;
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                else if(!mScanning) {
                    //Turn Scan On
                    Log.d("BleActivity", "Turning BLE on");
                    //Clean Up All Previous Devices

                    bleMac.clear();
                    bleList.clear(); //Clean UP BLE List
                    BleListAdapter.clear();
                    hashBleId.clear();
                    hashBleRssi.clear();
                    bleList.add("Select ID");
                    bleMac.add("null");
                    BleListAdapter.notifyDataSetChanged();
                    //Clean Up Wifi List
                    WifiListAdapter.clear();
                    wifiList.clear();
                    WifiListAdapter.notifyDataSetChanged();
                    //Add Initial Selects

                    wifiList.add("Change Wi-Fi Access Point");


                    // If the scanner is still null because location permission is missing, this
                    // returns without changing the label or mScanning.
                    scanLeDevice(true);
                }
                else {
                    //Turn Scan Off
                    Log.d("BleActivity", "Turning BLE off");
                    scanLeDevice(false);
                }
            }
        });

        // The listener is attached in a runnable posted to the spinner, so it is installed only
        // after the work already queued for the view has run.
        spBleScan.post(new Runnable() {
            @Override
            public void run() {
                spBleScan.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // Position 0 is the "Select ID" placeholder and never starts a connection.
                        if(position != 0)
                        {
                            mCharHandler = new Handler();
                            // For example, after two gateways were found, position 2 yields the
                            // second address, which is then looked up in hashBleId.
                            String bleItem = bleMac.get(position);
                            Log.d("BLE", "selected " + bleItem);
                            //Grab device from hashmap and connect
                            BluetoothDevice selDev = hashBleId.get(bleItem);
                            connectToDevice(selDev);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        });
        // The Wi-Fi and login buttons act only while mConnected is set; otherwise a tap does
        // nothing.
        bSetWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConnected) {
                    new AlertDialog.Builder(BleActivity.this)
                            .setTitle("Set Wi-Fi")
                            .setMessage("Are you sure you want to set the Wi-Fi?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Passes the raw spinner position; setWifi turns it into an
                                    // index that skips the header entry.
                                    setWifi(spWifi.getSelectedItemPosition());
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });
        bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConnected) {
                    new AlertDialog.Builder(BleActivity.this)
                            .setTitle("Log in?")
                            .setMessage("Are you sure you want to log in?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    setLogin();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the location request code is handled, and the scanner is built only when the first
        // result is a grant.
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("BleActivity", "coarse location permission granted");
                    mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    filters = new ArrayList<ScanFilter>();
                }
                else
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    // On denial mLEScanner stays null, so later scan requests do not start.
                    builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }

                    });
                    builder.show();
                }
                return;
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Stops an active scan and closes the connection before teardown, so neither keeps running
        // after the activity is gone.
        if (mScanning) {
            scanLeDevice(false);
        }
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops whenever the activity leaves the foreground; the adapter check skips this
        // when Bluetooth is absent or off.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            scanLeDevice(false);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Declining to enable Bluetooth closes the activity; the early return skips the super call
        // for that case.
        if (requestCode == REQUEST_ENABLE_BT){
            if(resultCode == Activity.RESULT_CANCELED){
                //Bluetooth not enabled.
                finish();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Receives scan results; only devices whose advertised name contains the gateway name string
     * go on to uiDeviceFound.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            Log.i("callbackType", String.valueOf(callbackType));
            Log.i("result", result.toString());
            BluetoothDevice btDevice = result.getDevice();
            // Devices that advertise no name return null here, hence the check before contains.
            if (btDevice.getName() != null) {
                if (btDevice.getName().contains("QuavaRel Gateway")) {
                    // The scan record bytes are forwarded, but uiDeviceFound uses only the address
                    // and RSSI.
                    uiDeviceFound(btDevice, result.getRssi(), result.getScanRecord().getBytes());
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only logged; with no report delay set in the scan settings,
            // results arrive one by one through onScanResult.
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };
    /**
     * Starts or stops the LE scan and keeps mScanning and the button label in step; each start
     * also schedules an automatic stop after SCAN_PERIOD.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Without the location permission there is no scanner to start.
            if (mLEScanner == null)
                return;
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mScanning && mConnected)
                    {
                        mHandler.removeCallbacks(this);
                        return;
                    }
                    if (Build.VERSION.SDK_INT < 21) {

                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(BleActivity.this, "Your device is not compatible at this time", duration);
                    } else {
                        mLEScanner.stopScan(mScanCallback);
                        mScanning = false;
                        bBle.setText("Scan for Gateways (via BLE)");
                    }
                }
            }, SCAN_PERIOD);

            if (Build.VERSION.SDK_INT < 21) {

                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, "Your device is not compatible at this time", duration);
            } else {
                // The same mScanCallback instance must be passed to stopScan to end this scan.
                mLEScanner.startScan(filters, settings, mScanCallback);
                bBle.setText("BLE Scanning for Gateways");
                mScanning = true;
            }
        } else {
            // Cancels the scan.
            if (Build.VERSION.SDK_INT < 21) {

                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, "Your device is not compatible at this time", duration);
            } else {
                // The null check lets onPause call this before any scanner exists, for example
                // while permission is still pending.
                if (mLEScanner != null) {
                    mLEScanner.stopScan(mScanCallback);
                }
                bBle.setText("Scan for Gateways (via BLE)");
                mScanning = false;
            }
        }
    }
    /**
     * Maps an RSSI in dBm to a repRng label in roughly 10 dB bands: -85 falls between -90 and -80
     * and yields " Range: Farther", and -50 falls between -60 and -40 and yields " Range: Closer".
     */
    private String rangeCnv(int rssi) {
        String ret = " Range: N/A";
        if (rssi < -100) {
            ret = repRng[0];
        } else if (rssi > -100 && rssi < -90) {
            ret = repRng[1];
        } else if (rssi > -90 && rssi < -80) {
            ret = repRng[2];
        } else if (rssi > -80 && rssi < -70) {
            ret = repRng[3];
        } else if (rssi > -70 && rssi < -60) {
            ret = repRng[4];
        } else if (rssi > -60 && rssi < -40) {
            ret = repRng[5];
        } else if (rssi > -40) {
            ret = repRng[6];
        }
        return ret;
    }
    /**
     * Stops scanning, then opens a GATT connection only if none exists; the flags and button label
     * switch to connected right away, before the link is established.
     */
    public void connectToDevice(BluetoothDevice device) {
        Log.d("ble", "connecting to " + device.getAddress());
        scanLeDevice(false);
        mBleDevice = device;
        if (mGatt == null) {
            mWriteHandler = new Handler();
            mScanning = false;
            mConnected = true;
            bBle.setText("Disconnect from Gateway");
            Log.d("ble", "gattOK");
            // autoConnect false asks for a direct connection attempt; the outcome arrives in
            // gattCallback.onConnectionStateChange.
            mGatt = device.connectGatt(this, false, gattCallback);
        }
    }
    /**
     * Sends "index|password" to the SETWIFI characteristic; nothing is sent when the password
     * field is empty or there is no connection.
     */
    public void setWifi(int pos) {
        if (etWifiPass.getText().toString().length() > 0) {
            if (mGatt != null) {
                Log.d("ble", "gattOK");
                // The spinner position minus one skips the header entry: position 3 with password
                // "abc" writes "2|abc".
                String wifiCred = (pos-1) + "|" + etWifiPass.getText().toString();
                Log.d("BLE", "setting wifi " + (pos-1));
                BluetoothGattCharacteristic gattChar = mGatt.getService(BleUUIDs.Service.WIFICONFIG).getCharacteristic(BleUUIDs.Characteristic.SETWIFI);
                gattChar.setValue(wifiCred);
                mGatt.writeCharacteristic(gattChar);
            }
        }

    }
    /**
     * Writes the username and then the password to two characteristics, one second apart, so the
     * second write is not issued while the first may still be pending on the connection.
     */
    public void setLogin() {
        if (etUsername.getText().toString().length() > 0 && etPass.getText().toString().length() > 0) {
            if (mGatt != null) {
                Log.d("BLE", "gattOK");
                // The text is captured now, so edits made during the delay are not sent.
                final String loginStr = etUsername.getText().toString();
                final String passStr = etPass.getText().toString();
                Log.d("BLE", loginStr);
                // chPos is the step counter for this sequence: 0 writes the user, 1 writes the
                // password, and reaching 2 stops rescheduling.
                chPos = 0;
                mWriteHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (chPos == 0) {
                            Log.d("BLE", "setting user");
                            BluetoothGattCharacteristic gattChar = mGatt.getService(BleUUIDs.Service.LOGINCONFIG).getCharacteristic(BleUUIDs.Characteristic.SETUSER);
                            gattChar.setValue(loginStr);
                            mGatt.writeCharacteristic(gattChar);
                        } else if (chPos == 1) {
                            Log.d("BLE", "setting pass");
                            BluetoothGattCharacteristic gattChar = mGatt.getService(BleUUIDs.Service.LOGINCONFIG).getCharacteristic(BleUUIDs.Characteristic.SETPASS);
                            gattChar.setValue(passStr);
                            mGatt.writeCharacteristic(gattChar);
                        }
                        // Trace: the run at 1 s writes the user and sets chPos to 1, then reposts;
                        // the run at 2 s writes the password and sets chPos to 2, which ends the
                        // chain.
                        chPos++;
                        if (chPos != 2) {
                            mWriteHandler.postDelayed(this, 1000);
                        }
                    }
                }, 1000);

            }
        }

    }
    /**
     * Step counter shared with setLogin's posted runnable; it is reset to 0 at the start of each
     * login.
     */
    int chPos = 0;
    /**
     * Receives connection, discovery, read and notification events for mGatt and forwards them to
     * the ui* methods; these events arrive off the main thread, so view changes go through
     * runOnUiThread.
     */
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                private List<BluetoothGattService> mBluetoothGattServices = null;
                // Characteristics to subscribe to, in the order their notifications are enabled;
                // charPos is the next index to process.
                ArrayList<BluetoothGattCharacteristic> chars = new ArrayList<BluetoothGattCharacteristic>();
                int charPos = 0;

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    Log.i("onConnectionStateChange", "Status: " + status);
                    // A new connection starts service discovery, whose result arrives in
                    // onServicesDiscovered.
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            Log.i("gattCallback", "STATE_CONNECTED");
                            // Uses the mGatt field rather than the gatt argument; both refer to
                            // the connection opened in connectToDevice.
                            uiDeviceConnected(mGatt, mGatt.getDevice());
                            gatt.discoverServices();
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            // Closing the connection and resetting state for a disconnect happen
                            // on the UI thread inside uiDeviceDisconnected.
                            uiDeviceDisconnected(mGatt, mGatt.getDevice());
                            Log.e("gattCallback", "STATE_DISCONNECTED");
                            break;
                        default:
                            Log.e("gattCallback", "STATE_OTHER");
                    }

                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Only a successful discovery leads to subscribing; any other status leaves
                    // the connection without notifications.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        getSupportedServices(gatt);
                    }
                }
                // Records the discovered services, builds the list of five status characteristics
                // and enables their notifications one at a time, each READ_INTERVAL apart, so each
                // descriptor write can finish before the next one starts.
                public void getSupportedServices(BluetoothGatt gatt) {
                    if (mBluetoothGattServices != null && mBluetoothGattServices.size() > 0) {
                        mBluetoothGattServices.clear();
                    }
                    if (mGatt != null) {
                        mBluetoothGattServices = mGatt.getServices();
                    }
                    //Enable notifications one characteristic at a time, delayed
                    chars.clear();
                    // The order here sets the enabling sequence: login, USB and comm status, then
                    // IP address and Wi-Fi list.
                    chars.add(mGatt.getService(BleUUIDs.Service.LOGINCONFIG).getCharacteristic(BleUUIDs.Characteristic.GETISLOGIN));
                    chars.add(mGatt.getService(BleUUIDs.Service.LOGINCONFIG).getCharacteristic(BleUUIDs.Characteristic.GETISUSB));
                    chars.add(mGatt.getService(BleUUIDs.Service.LOGINCONFIG).getCharacteristic(BleUUIDs.Characteristic.GETISCOMM));
                    chars.add(mGatt.getService(BleUUIDs.Service.WIFICONFIG).getCharacteristic(BleUUIDs.Characteristic.GETIP));
                    chars.add(mGatt.getService(BleUUIDs.Service.WIFICONFIG).getCharacteristic(BleUUIDs.Characteristic.WIFINOTIFY));
                    charPos = 0;
                    mCharHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Trace with five entries: the runs at 1, 2, 3, 4 and 5 s handle
                            // charPos 0 to 4; after the fifth, ++charPos equals 5 and nothing more
                            // is posted.
                            BluetoothGattCharacteristic charac = chars.get(charPos);
                            Log.d("BLE", "reading " + charac.getUuid());
                            setCharacteristicNotification(charac, true);
                            if (++charPos != chars.size()) {
                                mCharHandler.postDelayed(this, READ_INTERVAL);
                            }
                        }
                    }, READ_INTERVAL);

                    // Reported at once, while the notification enables continue later on
                    // mCharHandler.
                    uiAvailableServices(mGatt, mGatt.getDevice(), mBluetoothGattServices);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    Log.i("onServicesDiscovered", "read Characteristics");
                    getCharacteristicValue(characteristic);
                }
                // Logs a read result's UUID and text and forwards it to uiCharacteristicsDetails;
                // does nothing when the adapter, connection or characteristic is missing.
                public void getCharacteristicValue(BluetoothGattCharacteristic ch)
                {
                    if ((mBluetoothAdapter != null) && (mGatt != null) && (ch != null))
                    {
                        ch.getValue();
                        Log.d("BLE", ch.getUuid().toString());
                        Log.d("BLE", ch.getStringValue(0));

                        uiCharacteristicsDetails(mGatt, mGatt.getDevice(), ch.getService(),  ch);
                        new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date());

                    }
                }
                // Passes a service's characteristics to uiCharacteristicForService; a null service
                // is ignored.
                public void getCharacteristicsForService(BluetoothGattService service)
                {
                    if (service != null)
                    {   // requested service is available
                        List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
                        uiCharacteristicForService(mGatt, mGatt.getDevice(), service, chars);
                    }
                }

                // Queues a read; the value comes back through onCharacteristicRead.
                public void requestCharacteristicValue(BluetoothGattCharacteristic ch)
                {
                    if ((mBluetoothAdapter != null) && (mGatt != null))
                    {
                        mGatt.readCharacteristic(ch);
                    }
                }

                // Writes a single byte parsed from a decimal string. The int is narrowed to a
                // byte, so "5" sends 0x05 and "300" sends 44; a non-numeric string throws
                // NumberFormatException.
                public void writeCharacteristic(UUID service, UUID characteristic, String value)
                {
                    BluetoothGattService gattService = mGatt.getService(service);
                    if (gattService == null) {
                        System.out.println("gattService null");
                    } else {
                        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(characteristic);
                        if (gattChar == null) {
                            System.out.println("gattChar null");
                        } else {
                            byte byteValue = (byte)Integer.parseInt(value);
                            byte[] bytes = {byteValue};
                            gattChar.setValue(bytes);
                            mGatt.writeCharacteristic(gattChar);
                        }
                    }
                }
                // Enables or disables notifications locally, then writes the client configuration
                // descriptor so the gateway starts or stops sending them; both steps are needed
                // for values to reach onCharacteristicChanged.
                public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                          boolean enabled) {
                    if (mBluetoothAdapter == null || mGatt == null) {
                        Log.w("BLE", "BluetoothAdapter not initialized");
                        return;
                    }
                    mGatt.setCharacteristicNotification(characteristic, enabled);

                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUUIDs.Descriptor.CHAR_CLIENT_CONFIG);
                    if(enabled) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    mGatt.writeDescriptor(descriptor);
                }

                @Override
                public void onCharacteristicChanged(final BluetoothGatt gatt,
                                                    final BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    // The characteristic's value holds the notified bytes only until the next
                    // notification, so uiGotNotification reads it before posting to the UI thread.
                    uiGotNotification(gatt, gatt.getDevice(), characteristic.getService(), characteristic);
                }
            };

    //BleWrapperUICallbacks
    @Override
    public void uiDeviceFound(final BluetoothDevice device, final int rssi, final byte[] record) {
        // Adds a newly seen address to both parallel lists and the device map; for an address
        // already listed it rewrites only that entry's label with the latest range, and the map
        // keeps the first device object seen.
        Log.d("BLEADDR", "Device found");
        final BluetoothDevice mDevice = device;
        String address = mDevice.getAddress();
        int pos = 0;
        // This check keeps repeated advertisements from the same gateway from adding duplicate
        // spinner entries.
        if (bleMac.contains(address)) {
            pos = bleMac.indexOf(address);
            bleList.set(pos, address + rangeCnv(rssi));
        } else {
            bleMac.add(address);
            bleList.add(address + rangeCnv(rssi));
            hashBleId.put(device.getAddress(), device);
        }

        // Needed because the lists were changed directly rather than through the adapter.
        BleListAdapter.notifyDataSetChanged();
    }

    @Override
    public void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi, int rssiDrawable) {

    }

    @Override
    public void uiNewValueForCharacteristic(BluetoothGatt gatt,
                                            BluetoothDevice device,
                                            BluetoothGattService service,
                                            BluetoothGattCharacteristic ch,
                                            String BattValue,
                                            String temp1Value,
                                            String temp2Value,
                                            String humValue,
                                            String D1Value,
                                            String D2Value,
                                            String D3Value,
                                            String strValue,
                                            int intValue,
                                            byte[] rawValue,
                                            String timestamp) {
        Log.d("BLE", "New Characteristics Value");
    }

    @Override
    public void uiDeviceConnected(BluetoothGatt gatt,
                                  final BluetoothDevice device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        Log.d("BLE", "Device connected");
    }

    @Override
    public void uiDeviceDisconnected(BluetoothGatt gatt,
                                     final BluetoothDevice device) {
        // Runs on the UI thread because it changes views and shares mGatt with the button
        // handlers; the null check skips the reset when the user has already disconnected from the
        // button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGatt != null) {
                    bBle.setText("Disconnected, Scan Again (via BLE)");
                    mConnected = false;
                    mGatt.close();
                    mGatt = null;
                }
            }
        });
        Log.d("BLE", "Device disconnected");
    }

    @Override
    public void uiAvailableServices(BluetoothGatt gatt,
                                    BluetoothDevice device,
                                    List<BluetoothGattService> services) {

        Log.d("BLE", "Available Services");
    }

    @Override
    public void uiCharacteristicForService(BluetoothGatt gatt,
                                           BluetoothDevice device,
                                           BluetoothGattService service,
                                           List<BluetoothGattCharacteristic> chars) {

        Log.d("BLE", "Chars for Service");
    }

    @Override
    public void uiCharacteristicsDetails(BluetoothGatt gatt,
                                         BluetoothDevice device,
                                         BluetoothGattService service,
                                         BluetoothGattCharacteristic characteristic) {

        Log.d("BLE", "Chars Details");
    }

    @Override
    public void uiGotNotification(BluetoothGatt gatt,
                                  BluetoothDevice device,
                                  BluetoothGattService service,
                                  final BluetoothGattCharacteristic characteristic) {
        Log.d("BLE", "Notifications");
        final UUID uuid = characteristic.getUuid();
        // Read now: the next notification on this characteristic overwrites its value.
        final String value = characteristic.getStringValue(0);
        // Each branch matches one subscribed characteristic, so a notification updates at most one
        // view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(uuid.equals(BleUUIDs.Characteristic.GETISLOGIN)){
                    // Any value containing "0" shows a red "Not Logged In"; any other value is
                    // shown as received, in green.
                    ctLogin.setText(value.contains("0") ? "Not Logged In" : value);
                    ctLogin.setTextColor(value.contains("0") ? Color.RED : Color.GREEN);
                }
                if(uuid.equals(BleUUIDs.Characteristic.GETISUSB)){
                    // USB and comm flags count as set when the text contains "1": "1" shows a
                    // green YES and "0" a red NO.
                    ctUsb.setText(value.contains("1") ? "YES" : "NO");
                    ctUsb.setTextColor(value.contains("1") ? Color.GREEN : Color.RED);
                }
                if(uuid.equals(BleUUIDs.Characteristic.GETISCOMM)){
                    ctComm.setText(value.contains("1") ? "YES" : "NO");
                    ctComm.setTextColor(value.contains("1") ? Color.GREEN : Color.RED);
                }
                if(uuid.equals(BleUUIDs.Characteristic.GETIP)){
                    tvIp.setText("IP Address: " + value);
                }
                if(uuid.equals(BleUUIDs.Characteristic.WIFINOTIFY)){
                    // Each notification appends one entry after the header, with no duplicate
                    // check, until the next scan clears the list.
                    wifiList.add(value);
                    WifiListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void uiSuccessfulWrite(BluetoothGatt gatt,
                                  BluetoothDevice device,
                                  BluetoothGattService service,
                                  BluetoothGattCharacteristic ch,
                                  String description) {
        Log.d("BLE", "Write Success");
    }

    @Override
    public void uiFailedWrite(BluetoothGatt gatt,
                              BluetoothDevice device,
                              BluetoothGattService service,
                              BluetoothGattCharacteristic ch,
                              String description) {
        Log.d("BLE", "Write Fail");
    }
    //end BleUICallbacks
}
