/*
 * Scans for Bluetooth LE advertisements, keeps one entry per device address in the static
 * iBeaconList, and reports changes to the radar screen. The constructor runs init, which checks
 * for BLE support and an adapter, installs the scan callback and turns Bluetooth on. If either
 * check fails, the callback stays null and scanLeDevice only shows a toast. Each scan result is
 * parsed and merged by addDevice. At most once a second, and only when the list size has changed,
 * a copy of the list goes to sendMSGHandler and getBLEed is called on the context, which must be
 * an LMLeidaActivity.
 */
package com.ralvatix.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ralvatix.chat.hx.R;
import com.ralvatix.data.bean.iBeaconClass;
import com.ralvatix.ui.tools.LMLeidaActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceScanUtil
{
    private final static String TAG = DeviceScanUtil.class.getSimpleName();

    /** UUID_KEY_DATA 的uuid */
    private static final String UUID_KEY_DATA = "0000ffe1-0000-1000-8000-00805f9b34fb";
    
    /**
     * Optional; when null, no snapshot messages are sent, but getBLEed is still called.
     */
    private Handler sendMSGHandler;

    /**
     * Delay before a started scan stops itself: 1000 * 3600 = 3,600,000 ms, one hour.
     */
    private static final long SCAN_PERIOD = 1000 * 3600;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    
    /** 主线程Handler */
    private Handler mHandler;
    private boolean mScanning;
    private Context context;
    
    /**
     * Shared by every instance for the life of the process; addDevice keeps at most one entry per
     * Bluetooth address.
     */
    public static List<iBeaconClass.iBeacon> iBeaconList = new ArrayList<iBeaconClass.iBeacon>();

    public DeviceScanUtil(Handler sendMSGHandler,Context context)
    {
        if (sendMSGHandler != null)
        {
            this.sendMSGHandler = sendMSGHandler;
        }
        this.context = context;
        init();
    }
    
    /**
     * 初始化各类参数
     */
    private void init()
    {
        // 初始化主线程handler对象
        mHandler = new Handler();
        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Toast.makeText(context, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null)
        {
            Toast.makeText(context, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        // 定义蓝牙搜索结果回调
        mLeScanCallback = new BluetoothAdapter.LeScanCallback()
        {

            @Override
            /**
             * bluetoothDevice 是发现的蓝牙设备
             * rssi 是这个设备信号强度
             * scanRecord 是这个设备的UUID等数据内容 byte[]数组 
             */
            public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, byte[] scanRecord)
            {
                // 把搜索到的这个设备和它的UUID数据等封装成一个iBeacon对象
                // add the device
                iBeaconClass.iBeacon ibeacon = iBeaconClass.fromScanData(bluetoothDevice, rssi, scanRecord);
                // Replacing a known device keeps the list size, so only a newly seen address
                // changes the count checked below; a change in signal strength alone triggers no
                // new snapshot.
                addDevice(ibeacon);
                //判断时间是否超过间隔
                if(System.currentTimeMillis() - lastSystemTime > 1000 ){
                	//刷新时间
                	lastSystemTime = System.currentTimeMillis();
                	//判断蓝牙设备数目是否发生变化，
                	if(lastiBeaconListCount != iBeaconList.size()){
                		//数目变化了刷新数量，通知界面通行一下
                		lastiBeaconListCount = iBeaconList.size();
                		// a snapshot of the list goes to the radar's handler, which keeps it
                		if (sendMSGHandler != null) {
                			// A copy is sent, so later changes that addDevice makes to iBeaconList
                			// do not alter the snapshot the receiver holds.
                			Message msg = sendMSGHandler.obtainMessage(200, new ArrayList<iBeaconClass.iBeacon>(iBeaconList));
                			msg.getData().putString("url", "get_ble_list");
                			msg.sendToTarget();
                		}
                		 ((LMLeidaActivity)context).getBLEed();
                	}
                }
               

            }
        };
        // enable only asks for Bluetooth to be turned on; it returns before the adapter is ready.
        mBluetoothAdapter.enable();
    }

    /**
     * Throttle state for the scan callback: the time of the last check and the list size last
     * reported. Field initializers run before the constructor body, so both are set before init
     * builds the callback.
     */
    Long lastSystemTime = 0L;
    int lastiBeaconListCount = 0;
    /**
     * 扫描蓝牙设备：参数为true打开搜索，参数为false打开关闭搜索
     */
    public void scanLeDevice(final boolean enable)
    {
        // Both are null when init stopped early for lack of BLE support or an adapter, so scanning
        // is refused with a toast.
        if(mBluetoothAdapter == null || mLeScanCallback == null)
        {
            Toast.makeText(context, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        // Starting a scan also posts a stop on mHandler to run after SCAN_PERIOD; stopping takes
        // effect at once.
        if (enable)
        {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else
        {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    
        }
    }

    /**
     * Merges a scan result by Bluetooth address; a null device is ignored, and an unknown address
     * is appended at the end.
     */
    public void addDevice(iBeaconClass.iBeacon device)
    {
        if (device != null)
        {
            // does the device object already exist?
            for (int i = 0; i < iBeaconList.size(); i++)
            {
                String btAddress = iBeaconList.get(i).bluetoothAddress;
                
                // 如果发现设备在列表中已经存在了，就仅仅更新数据即可(替换老数据)
                // if the existing device has the same address then replace it
                // 如果设备包MAC地址一值
                if (btAddress.equals(device.bluetoothAddress) )
                {
                    // Inserting the new entry just after the old one and then removing the old one
                    // keeps the device in place: [A, B, C] with a new B becomes [A, B, B', C],
                    // then [A, B', C].
                    iBeaconList.add(i + 1, device);
                    iBeaconList.remove(i);
                    return;
                }
            }
            // 这个设备是之前没有发现过的(找不到相同的“设备包”)则添加到设备列表
            iBeaconList.add(device);
            return;
        }
    }

   
}
