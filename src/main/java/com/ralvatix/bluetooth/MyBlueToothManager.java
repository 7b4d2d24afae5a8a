/*
 * Holds a single lazily created manager for the device's Bluetooth adapter. init chooses the
 * adapter through BluetoothManager on API 18 and above, or the default adapter below that. It then
 * switches Bluetooth on and tries to make the device connectable and discoverable through a
 * reflective setScanMode call. getBluetoothAdapter returns null until init has run, or when the
 * device has no adapter.
 */
package com.ralvatix.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.yixia.camera.demo.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MyBlueToothManager {
	private static MyBlueToothManager instance;
	private BluetoothAdapter blueAdapter;
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static MyBlueToothManager getInstance(){
		if (instance == null) {
			instance = new MyBlueToothManager();
		}
		return instance;
	}
	
	public BluetoothAdapter getBluetoothAdapter(){
		return blueAdapter;
	}
	
	@SuppressLint("NewApi")
	public void init(Context context){
		if (Build.VERSION.SDK_INT>=18) {
			BluetoothManager bManager  = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
			blueAdapter = bManager != null ? bManager.getAdapter() : null;
		}else {
			blueAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (blueAdapter == null) {
			// With no adapter, init stops here and the adapter stays null.
			return;
		}
		//开启蓝牙
		if(blueAdapter.isEnabled() == false){
			blueAdapter.enable();
		}
		//开启永久可被发现模式
		if(blueAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
			//通过反射调用设置可被搜索时间
			Class<?> adapterClass = null;
			try {
				adapterClass = Class.forName("android.bluetooth.BluetoothAdapter");
				Method m = adapterClass.getDeclaredMethod("setScanMode",new Class[]{int.class,int.class});
				// Passes the connectable-discoverable mode and -1 as the second int argument.
				Object result = m.invoke(blueAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE,-1);
				Logger.e("setscanMode "+result);
			} catch (ClassNotFoundException e) {
				Log.e("test", e.toString());
			} catch (NoSuchMethodException e) {
				Log.e("test", e.toString());
			} catch (IllegalAccessException e) {
				Log.e("test", e.toString());
			} catch (IllegalArgumentException e) {
				Log.e("test", e.toString());
			} catch (InvocationTargetException e) {
				Log.e("test", e.toString());
				// Only an exception thrown inside setScanMode leads to the system request to
				// become discoverable, here for 3000 seconds; the other reflection failures are
				// only logged.
				Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 3000);
				context.startActivity(discoverableIntent);
			}
		}
		
	}

}
