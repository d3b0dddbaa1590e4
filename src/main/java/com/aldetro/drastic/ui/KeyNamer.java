/*
 * Lets the user type or pick a device name and returns it to the caller. Names of paired Bluetooth
 * devices fill the list; tapping one copies it into the text field, where it can still be edited.
 * The OK button returns whatever the field holds as DEVICENAME with result code 4112. The layout
 * and theme follow DeviceUtil.isTv.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nds.tszyjddgj.R;

public class KeyNamer extends Activity implements View.OnClickListener {
	private EditText inputName;
	
	private final class DeviceAdapter extends BaseAdapter {
		
		private Context context;
		/**
		 * The names come from List.toArray, so they are Objects and getView casts each one to
		 * String.
		 */
		private Object[] names;
		private int count;
		private LayoutInflater inflater;

		final class ViewHolder {
			TextView nameText;
		}
		
		public DeviceAdapter(Context context, Object[] names) {
			this.context = context;
			count = 0;
			this.names = names;
			if (this.names != null) {
				count = this.names.length;
			}
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return names[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.device_item, null);
				holder = new ViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.devicetext);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A position past the end of the array shows blank text.
			if (names != null && names.length > position) {
				holder.nameText.setText((String) names[position]);
			} else {
				holder.nameText.setText("");
			}
			// Color and typeface are set on every bind, so recycled views get them too.
			holder.nameText.setTextColor(0xfffffffe);
			holder.nameText.setTypeface(FontHelper.getTypeface(context));
			
			return convertView;
		}
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_inputname_ok:
			// The field is read when OK is pressed, so any edits made after a pick are what gets
			// returned.
			getIntent().putExtra("DEVICENAME", inputName.getText().toString());
			setResult(4112, getIntent());
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		int layout;
		if (DeviceUtil.isTv(this)) {
        	setTheme(R.style.AppTvTheme);
        	layout = R.layout.keynamer_tv;
        } else {
        	layout = R.layout.keynamer;
        }
		setContentView(layout);
		
		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.keynamer_root);
        FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), viewGroup);

		ListView deviceList = (ListView) findViewById(R.id.devicepicker);
		inputName = (EditText) findViewById(R.id.devicename);
		
		List<String> deviceNames = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// devices without Bluetooth have no default adapter
		Set<BluetoothDevice> pairedDevices = (adapter != null) ? adapter.getBondedDevices() : null;
		// With no adapter or no bonded set the list stays empty, and typing is the only way to
		// enter a name.
		if(pairedDevices != null) {
	        for (BluetoothDevice device : pairedDevices) {
	            deviceNames.add(device.getName());
	        }
		}
        
        DeviceAdapter deviceAdapter = new DeviceAdapter(this, deviceNames.toArray());
        deviceList.setAdapter(deviceAdapter);
        
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list items are the names themselves, so the clicked one goes straight into
				// the field.
				String deviceName = (String)parent.getItemAtPosition(position);
				inputName.setText(deviceName);
			}    	
        });

		findViewById(R.id.btn_inputname_ok).setOnClickListener(this);
	}
}
