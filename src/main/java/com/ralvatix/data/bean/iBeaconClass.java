/*
 * Scans raw advertising bytes for an iBeacon record and returns its minor number with the sender's
 * address.
 */
package com.ralvatix.data.bean;

import android.bluetooth.BluetoothDevice;

/**
 * 从蓝牙扫描数据中解析 iBeacon
 */
public class iBeaconClass {

	public static class iBeacon {
		public String bluetoothAddress;
		public int minor;
	}

	/**
	 * 扫描数据是一串广播单元：长度(1字节) + 类型(1字节) + 数据。iBeacon 在类型 0xFF(厂商数据)中：
	 * 厂商ID(2) 0x02 0x15 UUID(16) major(2) minor(2) 信号强度(1)，数值为大端。
	 * 不是 iBeacon 时返回 null。
	 */
	public static iBeacon fromScanData(BluetoothDevice device, int rssi, byte[] scanData) {
		int i = 0;
		// Requires i + 1 to be inside the array, so that both the length byte and the type byte
		// exist before they are read.
		while (scanData != null && i + 1 < scanData.length) {
			int len = scanData[i] & 0xff;
			if (len == 0) {
				break;
			}
			int type = scanData[i + 1] & 0xff;
			int start = i + 2;
			// A length of 26 covers the type byte plus 25 data bytes, and start + 25 checks those
			// bytes are present; for a unit at i = 0, data begins at 2 and minor sits at bytes 24
			// and 25.
			if (type == 0xff && len >= 26 && start + 25 <= scanData.length
					&& scanData[start + 2] == 0x02 && scanData[start + 3] == 0x15) {
				iBeacon beacon = new iBeacon();
				beacon.minor = ((scanData[start + 22] & 0xff) << 8) | (scanData[start + 23] & 0xff);
				if (device != null) {
					beacon.bluetoothAddress = device.getAddress();
				}
				return beacon;
			}
			// Skips the length byte plus len bytes, so a unit of length 26 at 0 moves on to 27.
			i += len + 1;
		}
		return null;
	}
}
