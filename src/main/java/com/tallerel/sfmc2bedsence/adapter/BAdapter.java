/*
 * Shows a list of Bluetooth devices as rows with a display name and the device address. A name
 * saved in the "enso_config" shared preferences under the device's address replaces the advertised
 * name when it is non-empty and differs from it. When no name is left, the row shows the nodata
 * string resource instead. Rows are recycled by keeping their two text views in a holder stored as
 * the view tag.
 */
package com.tallerel.sfmc2bedsence.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallerel.sfmc2bedsence.R;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public final class BAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater factory;
	/**
	 * Backing list, kept by reference; getCount and getView read it directly, so changes to it
	 * show after the adapter is notified.
	 */
	ArrayList<BluetoothDevice> arraySource;

	public BAdapter(Context context, ArrayList<BluetoothDevice> arraySource) {
		this.context = context;
		this.arraySource = arraySource;
		this.factory = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return this.arraySource.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceItem item = null;
		if(convertView==null)
		{
			convertView = factory.inflate(R.layout.listitem_device, null);
			item = new DeviceItem();
			item.deviceName = ((TextView) convertView.findViewById(R.id.device_name));
			item.deviceAddress = ((TextView) convertView.findViewById(R.id.device_address));
			// Recycled rows come back through getTag, so findViewById runs only when a row is
			// first inflated.
			convertView.setTag(item);
		} else {
			item = (DeviceItem)convertView.getTag();
		}

		BluetoothDevice device = this.arraySource.get(position);
		String name = device.getName();
		// Looked up on every bind, so a rename stored under the address shows the next time the
		// row is drawn.
		SharedPreferences pres = context.getSharedPreferences("enso_config", Context.MODE_PRIVATE);
		String deviceName = pres.getString(device.getAddress(), "");
		// Example: advertised "Bed-01" with saved "Bedroom" shows "Bedroom"; with an empty or
		// missing saved value the advertised name stays.
		if(StringUtils.isNotEmpty(deviceName) && !deviceName.equals(name)) {
			name = deviceName;
		}
		// Covers a null advertised name with no saved name, as well as an empty one.
		if (name != null && !name.equals(""))
			item.deviceName.setText(name);
		else
			item.deviceName.setText(R.string.nodata);
		item.deviceAddress.setText(device.getAddress());

		return convertView;
	}

	private class DeviceItem {
		TextView deviceName;
		TextView deviceAddress;
	}
}
