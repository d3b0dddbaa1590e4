/*
 * Asks the user to press one physical key for each controller slot, in order, and saves the
 * result. onCreate picks the slot range: 0 to 15 normally, or 16 to 28 when the intent's
 * "INPUTTYPEEXT" flag is set. onKeyDown and onKeyUp turn a full press into a call to recordKey.
 * recordKey stores the key, moves the label to the next named slot, and on the last slot saves the
 * mapping through EmuSettings.addKeyMapping and returns result 4106.
 */
package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.ui.input.KeyEventFilter;
import com.aldetro.drastic.ui.input.VirtualController;

import nds.tszyjddgj.R;

public class KeyMapper extends Activity implements OnClickListener
{ 
    private KeyMapLoader keyMapLoader;
    private int currentIndex;
    private TextView mapLabel;
    /**
     * The key code of the last fresh key down, so that a release is only recorded for a key that
     * was pressed while this screen was open.
     */
    private int pendingKeyCode;
    private int endIndex;
    private int firstIndex;
    /**
     * Sized to 29 to hold both ranges. Slots outside the active range stay 0 and are passed along
     * with the firstIndex and endIndex bounds.
     */
    private int [] mappedKeys;
    private String deviceName;
    private KeyEventFilter keyFilter;

    /**
     * Stores keyCode in the current slot and advances. A key already used by an earlier slot in
     * this session is ignored, and the same slot stays waiting.
     */
    private void recordKey( int keyCode )
    { 
        // Skips (-1) bypass the duplicate check, so any number of slots can be left unmapped.
        if ( keyCode >= 0 )
        { 
            for ( int i = firstIndex; i < currentIndex; i++ )
            { 
                if ( mappedKeys[i] == keyCode )
                { return;
                }
            }
        }

        mappedKeys[currentIndex++] = keyCode;

        // All slots from firstIndex to endIndex-1 are done: save them, return 4106 with the device
        // name and close.
        if ( currentIndex >= endIndex )
        { 
            // Resetting the index before finishing keeps a later stray key from writing past
            // endIndex.
            currentIndex = firstIndex;
            EmuSettings.addKeyMapping( mappedKeys, deviceName, firstIndex, endIndex );
            // The device name from the last recorded key event goes back to the caller, with a
            // fixed placeholder when none was seen.
            getIntent().putExtra( "DEVICENAME", deviceName != null ? deviceName : "<unknown device>" );
            setResult( 4106, getIntent());
            finish();
        }
        else
        { 
            String buttonName = VirtualController.getButtonName( currentIndex );
            // Slots without a button name are skipped automatically, one recursive call per slot,
            // until a named slot or the end is reached.
            if ( buttonName != null )
            { mapLabel.setText( buttonName );
            }
            else
            { recordKey(-1);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent event )
    { 
        event = keyFilter.filter( event );
        if ( event != null )
        { return super.dispatchKeyEvent(event);
        }
        else
        { return true;
        }
    }
    
    @Override
    public void onClick( View v )
    { 
        switch ( v.getId() )
        { 
        case R.id.btn_cancel_keymap:
            currentIndex = firstIndex;
            finish();
            break;
        case R.id.btn_skip_keymap:
            recordKey(-1);
            break;
        }
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    { 
        super.onCreate( savedInstanceState );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                              WindowManager.LayoutParams.FLAG_FULLSCREEN );
        setContentView ( R.layout.keymapper );

        ViewGroup root = (ViewGroup)findViewById( R.id.keymapper_root );
        Typeface typeFace = FontHelper.getTypeface( getApplicationContext() );
        FontHelper.applyTypeface( typeFace, root );

        // In extension mode 13 slots are mapped, 16 through 28; otherwise 16 slots, 0 through 15.
        boolean useExtensions = getIntent().getExtras().getBoolean("INPUTTYPEEXT", false);

        keyMapLoader = new KeyMapLoader();
        keyMapLoader.load();

        currentIndex    = 0;
        endIndex        = 16;
        pendingKeyCode  = -1;

        if ( useExtensions )
        {
            currentIndex = 16;
            endIndex = 29;
        }

        firstIndex = currentIndex;
        deviceName = null;
        mappedKeys = new int[29];
        mapLabel   = (TextView) findViewById( R.id.tw_mapbutton );
        // The label starts on the first slot of the range.
        mapLabel.setText(VirtualController.getButtonName(currentIndex));

        findViewById( R.id.btn_cancel_keymap ).setOnClickListener( this );
        findViewById( R.id.btn_skip_keymap ).setOnClickListener( this );

        root.setFocusableInTouchMode(true);

        keyFilter = KeyEventFilter.getInstance();
    }
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        if ( event.getRepeatCount() > 0 )
        { return true;
        }
        // Key downs only arm the capture, and auto-repeats are ignored, so holding a key cannot
        // fill several slots.
        pendingKeyCode = keyCode;
        return true;
    }

    @SuppressLint("InlinedApi")
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        if ( event.getRepeatCount() > 0 )
        { return true;
        }
        // A release counts only for the key that went down last, so pressing A, pressing B, then
        // releasing A records nothing.
        if ( pendingKeyCode == keyCode )
        {
            // The device name is updated only when the event carries a device.
            if (event.getDevice() != null)
                deviceName = event.getDevice().getName();
            recordKey( keyCode );
        }
        return true;
    }
}
