/*
 * Shows a read-only list of mapping notes from a string-array resource given by MAPPINGID, titled
 * with MAPPINGNAME. Each entry is split on ';' into a device column and a mapping column. When a
 * com.bda.controller Controller is available and supported, its D-pad, A and analog Y input become
 * standard key presses injected through Instrumentation on short-lived threads, and B is
 * dispatched as Back. This lets the list be browsed with that controller. The controller follows
 * the activity's lifecycle through onPause, onResume and exit in onDestroy.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.ui.input.ControllerHelper;

import nds.tszyjddgj.R;

public class MappingInfo extends Activity implements View.OnClickListener, ControllerListener {
	private ListView mappingList;
	private Controller controller;
	private boolean isTvMode;
	/**
	 * Set once the Y axis passes ±0.5 and cleared when it returns inside that band, so one push
	 * yields one press.
	 */
	private boolean axisLatched;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_mapping_info:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		isTvMode = DeviceUtil.isTv(this);

		int layout;
		if (isTvMode) {
        	setTheme(R.style.AppTvTheme);
        	layout = R.layout.mapping_info_tv;
        } else {
        	layout = R.layout.mapping_info;
        }
		setContentView(layout);
		
		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.mapping_info_root);
        FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), viewGroup);
        
        findViewById(R.id.btn_back_mapping_info).setOnClickListener(this);
        
        // MAPPINGID must be a string-array resource id, since it is passed to getStringArray.
        int mappingsId = getIntent().getExtras().getInt("MAPPINGID");
        String mappingName = getIntent().getExtras().getString("MAPPINGNAME");
		String[] mappings = getResources().getStringArray(mappingsId);

		TextView title = (TextView) findViewById(R.id.title_mapping_info);
        title.setText(mappingName);
        
        mappingList = (ListView) findViewById(R.id.mapping_info_list);
        MappingInfoAdapter mappingAdapter = new MappingInfoAdapter(getApplicationContext(), mappings);
        mappingList.setAdapter(mappingAdapter);

		controller = Controller.getInstance(getApplicationContext());
		
		// Without a controller instance, or if ControllerHelper.isSupported fails, no listener is set and
		// only standard input works.
		if (controller != null) {
			if (ControllerHelper.isSupported(controller, getApplicationContext())) {
				// new Handler() binds to the looper of the thread running onCreate, the main
				// thread, so controller callbacks arrive on the UI thread.
				controller.setListener(this, new Handler());
			}
		}
		
		axisLatched = false;
	}

    @Override
    public void onDestroy() {
    	if (controller != null) {
    		// Releases the controller before the activity is destroyed.
    		controller.exit();
    	}
    	super.onDestroy();
    }

    public void onKeyEvent(KeyEvent event) {
    	// A controller down maps to an Android down; any other action counts as up.
    	final int fAction = (event.getAction() == KeyEvent.ACTION_DOWN) ? android.view.KeyEvent.ACTION_DOWN : android.view.KeyEvent.ACTION_UP;
        final int fKeyCode;
        
        // Controller D-pad up, D-pad down and A become D-pad up, D-pad down and Enter. Any other code
        // is ignored.
        switch (event.getKeyCode() ) {
        case KeyEvent.KEYCODE_DPAD_UP:
        	fKeyCode = android.view.KeyEvent.KEYCODE_DPAD_UP;
        	break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        	fKeyCode = android.view.KeyEvent.KEYCODE_DPAD_DOWN;
        	break;
        case KeyEvent.KEYCODE_BUTTON_A:
            fKeyCode = android.view.KeyEvent.KEYCODE_ENTER;
            break;
        case KeyEvent.KEYCODE_BUTTON_B:
            // B is dispatched to this activity as Back, for both down and up.
            dispatchKeyEvent(new android.view.KeyEvent(fAction, android.view.KeyEvent.KEYCODE_BACK));
        	return;
        default: 
        	fKeyCode = -1;
        }

        // Only down events inject, since sendKeyDownUpSync sends a whole press and an up event
        // would send a second one. The injection runs on a new thread because that call waits for
        // the event and may not run on the main thread, where these callbacks arrive.
        if (fKeyCode != -1 && fAction == android.view.KeyEvent.ACTION_DOWN) {
        	try {
        		new Thread() {
        			public void run() {
		        		new Instrumentation().sendKeyDownUpSync(fKeyCode);
        			}
        		}.start();
        	} catch (Exception ex) {
        		
        	}
        }
        
        return;
    }

	@Override
	public void onMotionEvent(MotionEvent event) {
        float axisy = event.getAxisValue(MotionEvent.AXIS_Y);

        int fKeyCode = -1;
        
        // Example: Y at 0.8 sends D-pad down and latches, 0.9 sends nothing, 0.2 unlatches, and
        // -0.7 then sends D-pad up. Swinging from 0.8 straight to -0.8 with no event inside the
        // band sends nothing.
        if (axisy > 0.5f) {
        	if (axisLatched) {
        		fKeyCode = -1;
        	} else {
        		fKeyCode = android.view.KeyEvent.KEYCODE_DPAD_DOWN;
        		axisLatched = true;
        	}
        } else if (axisy < -0.5f) {
        	if (axisLatched) {
        		fKeyCode = -1;
        	} else {
        		fKeyCode = android.view.KeyEvent.KEYCODE_DPAD_UP;
        		axisLatched = true;
        	}
        } else {
        	fKeyCode = -1;
        	axisLatched = false;
        }

        if (fKeyCode != -1) {
        	try {
        		final int sendKeyCode = fKeyCode;
        		new Thread() {
        			public void run() {
		        		new Instrumentation().sendKeyDownUpSync(sendKeyCode);
        			}
        		}.start();
        	} catch (Exception ex) {
        		
        	}
        }
        
        
        return;
	}

	@Override
	public void onStateEvent(StateEvent event) {
	}

    @Override
    public void onPause() {
    	if (controller != null) {
    		// Forwards the pause to the controller before the superclass call, as onResume does
    		// below.
    		controller.onPause();
    	}
        super.onPause();
    }

    @Override
    public void onResume() {
    	if (controller != null) {
    		controller.onResume();
        }
        super.onResume();
    }
	
	private class MappingInfoAdapter extends BaseAdapter {
		private String[] lines;
		private LayoutInflater inflater;
		private int count;
		
		public MappingInfoAdapter(Context context, String[] lines) {
			inflater = LayoutInflater.from(context);
			this.lines = lines;
			count = 0;
			if (this.lines != null) {
				count = this.lines.length;
			}
		}
		@Override
		public int getCount() {
			return count;
		}
		@Override
		public Object getItem(int i) {
			return lines[i];
		}
		@Override
		public long getItemId(int i) {
			return i;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// The row layout matches the TV or phone screen chosen in onCreate.
				if (isTvMode) {
					convertView = inflater.inflate(R.layout.mapping_info_view_tv, null);
				} else {
					convertView = inflater.inflate(R.layout.mapping_info_view, null);
				}
				
				holder = new ViewHolder();
				holder.deviceText = (TextView) convertView.findViewById(R.id.text_device);
				holder.mappingText = (TextView) convertView.findViewById(R.id.text_mapping);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				String line = lines[position];
				// A line such as "Device;Mapping" fills both columns; a line without ';' throws on
				// tokens[1], and the exception is caught after the device column is set.
				String[] tokens = line.split(";");
				holder.deviceText.setText(tokens[0]);
				holder.mappingText.setText(tokens[1]);
			} catch (Exception ex) {
			}
			return convertView;
		}
		
		class ViewHolder {
			TextView deviceText;
			TextView mappingText;
		}
	}
}
