/*
 * Lets the user add a new custom cheat or view, enable and delete an existing one, with the cheat
 * list held on the native side through DraSticJNI. onCreate reads the "CheatMode" extra and builds
 * one of two screens. In add mode the typed hex text is parsed into 32-bit words, checked for a
 * duplicate, then added. In edit mode the stored name and code are shown read-only, and only the
 * enable flag can change. Input from a Moga controller (com.bda.controller) is turned into
 * ordinary Android key presses so the same views can be navigated with a gamepad.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.ui.input.ControllerHelper;
import com.aldetro.drastic.ui.input.KeyEventFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nds.tszyjddgj.R;

public class CheatEditor extends Activity implements View.OnClickListener,  ControllerListener {

    private Controller controller;

    private EditText nameField;
    private EditText codeField;
    /**
     * Mode 1 means add a new cheat; any other value opens an existing cheat identified by cheatId.
     */
    private int cheatMode;
    /**
     * Stays -1 in add mode; in edit mode it holds the "CheatID" extra and is passed to every
     * native call that reads, enables or removes a cheat.
     */
    private int cheatId;

    private KeyEventFilter keyFilter;
    /**
     * Latches once the analog stick has produced a D-pad press, so holding the stick past the
     * threshold gives one press rather than a stream.
     */
    private boolean dpadPressed;

    /**
     * Any exception from the native call or from building the string gives an empty name, so the
     * edit screen still opens.
     */
    private final String readCustomCheatName(int index) {
        try
        {
            return new String(DraSticJNI.getCustomCheatName(index));
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /**
     * Returns one int per hex token, in input order, and the count is always even because words
     * come in pairs. For example, "0200 0001\r\n\n1234ABCD 5" becomes [0x200, 1, 0x1234ABCD, 5].
     * It throws NumberFormatException when the count is odd, when a token has no characters left
     * after stripping, or when a token holds a non-hex letter.
     */
    private List<Integer> parseCheatCodes(String codes) {
        String str = codes;
        List<Integer> out = new ArrayList<Integer>();

        // Line breaks become spaces, and the loop below first turns "\r" into a space and then
        // keeps folding double spaces until one separator remains between tokens; tabs are not
        // touched.
        str = str.replace("\n", " ");
        String delim = "\r";
        do {
            str = str.replace(delim, " ");
            delim = "  ";
        } while (str.contains("  "));

        // After trimming, an empty input splits into one empty token, so the odd-count check
        // rejects it.
        str = str.trim();

        String[] codeStr = str.split(" ");
        if (codeStr.length % 2 != 0) {
            throw new NumberFormatException("Invalid cheat format");
        }

        for (String item : codeStr) {
          // Punctuation inside a token is dropped, so "0200-0001" is read as 02000001.
          item = item.replaceAll("[^A-Za-z0-9]", "");
          // The value is parsed as a long and then cast, so "FFFFFFFF" becomes -1 instead of
          // overflowing int. Anything beyond 32 bits keeps only its low word.
          out.add((int)(long)Long.valueOf(item, 16));
        }

        return out;
    }

    /**
     * Posts to the UI thread so that it can be called from any thread.
     */
    private void showToast(final String message, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CheatEditor.this.getApplicationContext(), message, duration).show();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A null from the filter means the key is consumed and reaches no view.
        KeyEvent filtered = keyFilter.filter(event);
        if (filtered != null)
            return super.dispatchKeyEvent(filtered);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_cheat_edit_back:
                finish();
                break;
            case R.id.btn_cheat_save:
                CheckBox enableCb = (CheckBox) findViewById(R.id.cb_custom_cheat_enable);
                boolean enabled = enableCb.isChecked();

                // Mode 1 adds a new cheat
                if (cheatMode == 1) {
                    int[] cheatArr;

                    // Get the user input and convert to proper cheat data format
                    try {
                        List<Integer> cheatList = parseCheatCodes(codeField.getText().toString());
                        // Reading i + 1 is safe here because parseCheatCodes guarantees an even
                        // number of words.
                        for (int i = 0; i < cheatList.size(); i += 2) {
                            DeviceUtil.log(String.format("%08X %08X", cheatList.get(i), cheatList.get(i + 1)));
                        }
                        cheatArr = new int[cheatList.size()];
                        for (int i = 0; i < cheatList.size(); ++i) {
                            cheatArr[i] = cheatList.get(i);
                        }

                        // Check whether the cheat already exists
                        int index = DraSticJNI.findCustomCheat(cheatArr, cheatArr.length);
                        // A duplicate is not added; the dialog's only button closes the editor.
                        if (index >= 0) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(getResources().getString(R.string.str_gm_custom_warning))
                                    .setCancelable(false)
                                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                        }
                                    });
                            builder.create().show();
                            break;
                        }

                        // Make sure the cheats directory exists
                        File dir = new File(EmuSettings.getConfigDir() + "/cheats");
                        if (!dir.exists())
                            dir.mkdirs();

                        // Add the cheat (this also saves it to a file)
                        int ret = DraSticJNI.addCustomCheat(nameField.getText().toString(), cheatArr, cheatArr.length, enabled);
                        // A return value other than 0, 1 or 2 does nothing, and the activity stays
                        // open.
                        switch (ret) {
                            case 0: // Success, no action required
                                finish();
                                break;
                            case 1: // Could not add the cheat
                                showToast(getResources().getString(R.string.str_gm_custom_error_add), Toast.LENGTH_LONG);
                                break;
                            case 2: // Failure writing to file
                                showToast(getResources().getString(R.string.str_gm_custom_error_save), Toast.LENGTH_LONG);
                                break;
                        }
                    } catch(Exception e) {
                        DeviceUtil.log(e.getMessage());
                        showToast(getResources().getString(R.string.str_gm_custom_invalid), Toast.LENGTH_LONG);
                        break;
                    }
                }
                else {
                    // Update enable state
                    DraSticJNI.setCustomCheatEnabled(cheatId, enabled);
                    finish();
                }

                break;
            case R.id.btn_cheat_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.str_gm_cheats_delete_confirm))
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        // The cheat is removed at once and the editor closes; No only dismisses
                        // the dialog.
                        public void onClick(DialogInterface dialog, int id) {
                            // Delete the cheat
                            DraSticJNI.removeCustomCheat(cheatId);
                            finish();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                AlertDialog alert = builder.create();
                alert.show();

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // When the activity is recreated from saved state and the emulator settings are not
        // loaded, it returns result code 4113 to its caller and closes without building any views.
        if (!EmuSettings.initialized && savedInstanceState != null) {
            setResult(4113);
            finish();
            return;
        }

        int layout;
        if (DeviceUtil.isTv(this)) {
            setTheme(R.style.AppTvTheme);
            layout = R.layout.cheat_edit_tv;
        } else {
            layout = R.layout.cheat_edit;
        }

        setContentView(layout);

        ViewGroup rootView = findViewById(R.id.cheat_edit_root);
        FontHelper.applyTypeface(FontHelper.getTypeface(this.getApplicationContext()), rootView);

        LinearLayout backButton = findViewById(R.id.btn_cheat_edit_back);
        backButton.setOnClickListener(this);

        Button saveButton = findViewById(R.id.btn_cheat_save);
        saveButton.setOnClickListener(this);

        nameField = findViewById(R.id.cheat_name);
        codeField = findViewById(R.id.cheat_code);
        codeField.setTypeface(Typeface.MONOSPACE);

        // getExtras() must not be null, so callers have to start this activity with a "CheatMode"
        // extra.
        cheatMode = getIntent().getExtras().getInt("CheatMode");
        cheatId = -1;

        if (cheatMode == 1) {
            TextView title = findViewById(R.id.cheat_edit_title);
            title.setText(R.string.str_gm_cheats_add);
            Button deleteButton = findViewById(R.id.btn_cheat_delete);
            deleteButton.setVisibility(View.INVISIBLE);
            CheckBox cb = findViewById(R.id.cb_custom_cheat_enable);
            // A new cheat starts unchecked; the state of the checkbox at save time is passed to
            // addCustomCheat.
            cb.setChecked(false);

            // Make the fields editable
            nameField.setEnabled(true);
            codeField.setEnabled(true);
        } else {
            TextView title = findViewById(R.id.cheat_edit_title);
            title.setText(R.string.str_gm_cheats_edit);
            Button deleteButton = findViewById(R.id.btn_cheat_delete);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(this);

            // Get the cheat ID and details
            cheatId = getIntent().getExtras().getInt("CheatID");
            // The name, code and enable flag all come from the native side, read by the same
            // index.
            String cheatName = readCustomCheatName(cheatId);
            int[] cheatData = DraSticJNI.getCustomCheatData(cheatId);

            nameField.setText(cheatName);

            CheckBox cb = findViewById(R.id.cb_custom_cheat_enable);
            cb.setChecked(DraSticJNI.getCustomCheatEnabled(cheatId));

            // Format the cheat code data
            if (cheatData != null) {
                // Each pair of words goes on one line as two 8-digit hex numbers. The newline is
                // skipped after the last pair, so four words give "XXXXXXXX XXXXXXXX\nXXXXXXXX
                // XXXXXXXX" with no trailing newline.
                for (int i = 0; i < cheatData.length; i += 2) {
                    codeField.append(String.format("%08X %08X", cheatData[i], cheatData[i + 1]));
                    if (i < cheatData.length - 2)
                        codeField.append("\n");
                }
            }

            // Prevent editing the cheat name and code
            nameField.setFocusable(false);
            // The fields can no longer take focus but are still clickable, so they stay part of
            // the layout. Together with TYPE_NULL and the hidden keyboard, this keeps the stored
            // code from being edited.
            nameField.setClickable(true);
            nameField.setLongClickable(false);
            codeField.setFocusable(false);
            codeField.setClickable(true);
            codeField.setLongClickable(false);

            nameField.setTextColor(Color.GRAY);
            codeField.setTextColor(Color.GRAY);

            nameField.setInputType(InputType.TYPE_NULL);

            // Hide keyboard so user can't type in fields
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Initialize the Moga controller
        controller = Controller.getInstance(getApplicationContext());
        // The listener is registered only when ControllerHelper accepts the device. Its callbacks
        // are delivered through a Handler on the thread running onCreate.
        if (controller != null && ControllerHelper.isSupported(controller, getApplicationContext())) {
            controller.setListener(this, new Handler());
        }

        dpadPressed = false;

        // Instantiate the key filter
        keyFilter = KeyEventFilter.getInstance();
    }

    @Override
    public void onDestroy() {
        if(controller != null) {
            // Releases the controller service binding; pause and resume are forwarded the same way
            // below.
            controller.exit();
        }

        super.onDestroy();
    }

    @Override
    public void onKeyEvent(final com.bda.controller.KeyEvent event) {
        // Any action other than down is treated as up.
        int action = (event.getAction() == KeyEvent.ACTION_DOWN) ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
        int keyCode = -1;

        switch(event.getKeyCode()){
            case KeyEvent.KEYCODE_DPAD_LEFT:
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            // Controller A acts as Enter, to activate the focused view; B acts as Back.
            case KeyEvent.KEYCODE_BUTTON_A:
                keyCode = KeyEvent.KEYCODE_ENTER;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                keyCode = KeyEvent.KEYCODE_BACK;
                // Back is dispatched in-process for both down and up, so it passes through the key
                // filter like hardware keys.
                dispatchKeyEvent(new KeyEvent(action,   keyCode));
                return;
        }

        final int code = keyCode;
        // Only the down edge injects anything. sendKeyDownUpSync sends a full press-and-release,
        // so the controller's up event is not needed. The call runs on a new thread because
        // Instrumentation's synchronous key injection cannot be called from the main thread. Any
        // exception is swallowed.
        if(code != -1){
            if(action == KeyEvent.ACTION_DOWN){
                try{
                    Thread thread = new Thread(){
                        @Override
                        public void run() {
                            Instrumentation inst = new Instrumentation();
                            inst.sendKeyDownUpSync(code);
                        }
                    };
                    thread.start();
                }
                catch(Exception e){}
            }
        }
    }

    @Override
    public void onMotionEvent(final MotionEvent event) {
        float xAxis = event.getAxisValue(MotionEvent.AXIS_X);
        float yAxis = event.getAxisValue(MotionEvent.AXIS_Y);
        int action = KeyEvent.ACTION_DOWN;
        int keyCode = -1;

        // The vertical axis is checked first, so a diagonal such as x=0.8, y=0.6 gives DPAD_DOWN.
        // Moving the stick straight from one direction to another without passing the centre gives
        // no new press, because dpadPressed is still set.
        if (yAxis > 0.5F) {
            if (dpadPressed)
                action = -1;
            else {
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                dpadPressed = true;
            }
        } else if (yAxis < -0.5F) {
            if (dpadPressed)
                action = -1;
            else {
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
                dpadPressed = true;
            }
        } else if (xAxis > 0.5F) {
            if (dpadPressed)
                action = -1;
            else {
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                dpadPressed = true;
            }
        } else if (xAxis < -0.5F) {
            if (dpadPressed)
                action = -1;
            else {
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                dpadPressed = true;
            }
        } else {
            dpadPressed = false;
            action = -1;
        }

        final int code = keyCode;
        // Here action is -1 when the latch suppressed the event or the stick is centred. Otherwise
        // it is always ACTION_DOWN with a chosen key code, which is injected in the same way as in
        // onKeyEvent.
        if(action != -1){
            if(action == KeyEvent.ACTION_DOWN){
                try{
                    Thread thread = new Thread(){
                        @Override
                        public void run() {
                            Instrumentation inst = new Instrumentation();
                            inst.sendKeyDownUpSync(code);
                        }
                    };
                    thread.start();
                }
                catch(Exception e){}
            }
        }
    }

    /**
     * Connection and power state changes from the controller are ignored.
     */
    @Override
    public void onStateEvent(StateEvent state) {
    }

    @Override
    public void onPause() {
        if(controller != null)
            controller.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if(controller != null)
            controller.onResume();
        super.onResume();
    }
}
