/*
 * Shows the emulator's cheats as folders of toggleable cheats and writes each change straight back
 * to native code through DraSticJNI. buildFolderList reads folders and cheats from the native side
 * into CheatFolder and Cheat objects. CheatAdapter renders them in an ExpandableListView, and the
 * click listeners update both the local objects and the native state. The cheatsChanged and
 * foldersChanged flags record what was touched, and onDestroy passes that on to
 * DraSticJNI.updateCheats. Controller stick and button input, and on TV layouts button X, are
 * turned into Android key events so the list can be driven without touch.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.List;

import nds.tszyjddgj.R;

public class Cheats extends Activity implements View.OnClickListener, ControllerListener
{
  /**
   * Set whenever a cheat's enabled state is written to native code; onDestroy then calls
   * updateCheats(true).
   */
  private boolean cheatsChanged;
  /**
   * Set on every group click, including clicks on the assorted folder, whose state is not written
   * natively; onDestroy uses it only when no cheat changed, giving updateCheats(false).
   */
  private boolean foldersChanged;
  /**
   * True after the stick has sent a key and is still outside the centre zone, so one push sends a
   * single key.
   */
  private boolean dpadHeld;
  private Controller controller;
  private KeyEventFilter keyFilter;
  /**
   * Chosen once in onCreate; it selects the TV layouts, white rather than black expand icons, and
   * whether deselect-all is a button or a key.
   */
  private boolean tvMode;

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // The shared filter may swallow an event by returning null; the event is then reported as
    // handled so nothing else sees it.
    event = keyFilter.filter(event);
    if (event != null)
      return super.dispatchKeyEvent(event);
    else
      return true;
  }
  
  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
      case R.id.btn_cheats_back:
        finish();
        break;
        
      // Turns off every enabled cheat natively; the list is then rebuilt from native state instead
      // of patching the local Cheat objects.
      case R.id.btn_cheats_deselect_all:
        int cheatCount = DraSticJNI.getCheatCount();
        for (int i=0; i < cheatCount; i++)
        {
          if (DraSticJNI.getCheatEnabled(i))
          {
            DraSticJNI.setCheatEnabled(i, false);
            cheatsChanged = true;
          }
        }

        // The rebuild runs when any cheat changed during this visit, not only when this loop
        // switched one off.
        if (cheatsChanged)
        {
          // collapse all, then expand according to per-folder state
          int folderCount = DraSticJNI.getCheatFolderCount();
          // Writing false to every native folder makes the rebuilt list open with all folders
          // collapsed; the assorted folder starts collapsed anyway.
          for (int i = 0; i < folderCount; i++)
            DraSticJNI.setCheatFolderExpanded(i, false);

          ExpandableListView cheatPicker = (ExpandableListView)this.findViewById(R.id.cheatpicker);
          ArrayList<CheatFolder> folders = this.buildFolderList();
          // A fresh adapter is needed because buildFolderList creates new objects;
          // expandGroupsPerState must follow setAdapter so the view already holds the groups.
          CheatAdapter cheatAdapter = new CheatAdapter(this, cheatPicker, folders);
          cheatPicker.setAdapter(cheatAdapter);
          cheatPicker.setGroupIndicator(null);
          cheatAdapter.expandGroupsPerState();    
        }
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    // When the activity is restored from a saved state while EmuSettings is not initialized, it
    // ends at once with result code 4113 and builds no views or listeners.
    if (!EmuSettings.initialized && savedInstanceState != null)
    {
      setResult(4113);
      finish();
      return;
    }

    tvMode = DeviceUtil.isTv(this);
    int layout = R.layout.cheats;
    if (tvMode)
    {
      setTheme(R.style.AppTvTheme);
      layout = R.layout.cheats_tv;
    }
    setContentView(layout);

    ViewGroup root = (ViewGroup)findViewById(R.id.cheats_root);
    
    // The typeface is applied to the existing view tree here; rows made later by the adapter set
    // it themselves.
    Typeface typeFace = FontHelper.getTypeface(getApplicationContext());
    FontHelper.applyTypeface(typeFace, root);

    cheatsChanged = false;
    foldersChanged = false;

    // Declared final so the group click listener below can read its expanded state.
    final ExpandableListView cheatPicker = (ExpandableListView)this.findViewById(R.id.cheatpicker);
    ArrayList<CheatFolder> folders = this.buildFolderList();
    CheatAdapter cheatAdapter = new CheatAdapter(this, cheatPicker, folders);
    cheatPicker.setAdapter(cheatAdapter);
    cheatPicker.setGroupIndicator(null);
    cheatAdapter.expandGroupsPerState();
    
    cheatPicker.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id)
      {
        CheatAdapter cheatAdapter = (CheatAdapter)parent.getExpandableListAdapter();
        CheatFolder folder = (CheatFolder)cheatAdapter.getGroup(groupPosition);

        // The listener runs before the view toggles the group, so the new state is the inverse of
        // the current one; returning false below lets the ExpandableListView do the actual expand
        // or collapse.
        boolean expanded = !cheatPicker.isGroupExpanded(groupPosition);
        folder.expanded = expanded;
        // The assorted folder has no native counterpart, so only its local flag changes.
        if (!folder.assorted)
          DraSticJNI.setCheatFolderExpanded(folder.index, expanded);
        foldersChanged = true;
        
        ImageView icon = (ImageView) view.findViewById(R.id.iv_expandicon);
        int resource = (tvMode) ? 
            (expanded) ? R.drawable.ic_expand_less_white_18dp : R.drawable.ic_expand_more_white_18dp :
            (expanded) ? R.drawable.ic_expand_less_black_18dp : R.drawable.ic_expand_more_black_18dp;
        icon.setBackgroundResource(resource);

        return false;
      }
    });

    cheatPicker.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
      {
        CheatAdapter cheatAdapter = (CheatAdapter)parent.getExpandableListAdapter();
        Cheat cheat = (Cheat)cheatAdapter.getChild(groupPosition, childPosition);
        CheatFolder folder = (CheatFolder)cheatAdapter.getGroup(groupPosition);

        // In single-select folders every other enabled cheat is switched off first. Example: with
        // A on and B off, clicking B turns A off, shows the toast, then turns B on; clicking A
        // instead just turns A off.
        if (folder.multiSelect == false)
        {
          int count = 0;
          for (Cheat other : folder.cheats)
          {
            // Cheat does not override equals, so this is an identity check against the clicked
            // object.
            if (other.equals(cheat) == false && other.enabled == true)
            {
              other.enabled = false;
              DraSticJNI.setCheatEnabled(other.index, false);
              count++;
            }
          }
          
          if (count > 0)
          {
            String msg = getResources().getString(R.string.str_gm_cheats_ondisabled);
            showToast(msg, Toast.LENGTH_LONG);
          }
        }
    
        // changeEnabled
        cheat.enabled = (cheat.enabled == false);
        DraSticJNI.setCheatEnabled(cheat.index, cheat.enabled);
        cheatsChanged = true;

        // The clicked row's icon is set at once; notifyDataSetChanged then redraws the other rows
        // whose cheats were switched off.
        ImageView icon = (ImageView)view.findViewById(R.id.iv_cheatenabled);
        int background = (cheat.enabled) ? R.drawable.cheat_1 : R.drawable.cheat_0;
        icon.setBackgroundResource(background);
        
        // notifyDataSetChanged for the main list contents
        cheatAdapter.notifyDataSetChanged();
  
        // Returning true marks the child click as handled.
        return true;
      }
    });

    LinearLayout btnBack = (LinearLayout)findViewById(R.id.btn_cheats_back);
    btnBack.setOnClickListener(this);
    // Only the touch layout's deselect view is wired here; onKeyDown covers the TV case.
    if (tvMode == false) {
      ImageView btnDeselectAll = (ImageView)findViewById(R.id.btn_cheats_deselect_all);
      btnDeselectAll.setOnClickListener(this);
    }

    // If ControllerHelper rejects the controller, the field stays non-null without a listener, so
    // pause, resume and exit still reach it.
    controller = Controller.getInstance(getApplicationContext());
    if (controller != null)
    {
      if (ControllerHelper.isSupported(controller, getApplicationContext()))
        controller.setListener(this, new Handler());
    }
    
    dpadHeld = false;

    // dispatchKeyEvent dereferences keyFilter, so it has to be set before any key reaches the
    // activity.
    keyFilter = KeyEventFilter.getInstance();
  }

  @Override
  public void onDestroy()
  {
    if (controller != null)
      controller.exit();

    // A cheat change takes precedence: updateCheats(true) when any cheat was toggled,
    // updateCheats(false) when only folders were, and no call when neither flag is set.
    if (cheatsChanged)
      DraSticJNI.updateCheats(true);
    else if (foldersChanged)
      DraSticJNI.updateCheats(false);
    
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    int key = event.getKeyCode();
    // The TV layout has no deselect button. Button X or the second entry of the active key map
    // does the same job there.
    if (tvMode && (key == KeyEvent.KEYCODE_BUTTON_X || key == EmuSettings.activeKeyMap[1]))
    {
      // deselect all
      int cheatCount = DraSticJNI.getCheatCount();
      // Same deselect-and-rebuild steps as the touch button in onClick; a change to one path
      // should be mirrored in the other.
      for (int i=0; i < cheatCount; i++)
      {
        if (DraSticJNI.getCheatEnabled(i))
        {
          DraSticJNI.setCheatEnabled(i, false);
          cheatsChanged = true;
        }
      }
      
      if (cheatsChanged)
      {
        // collapse all, then expand according to per-folder state
        int folderCount = DraSticJNI.getCheatFolderCount();
        for (int i = 0; i < folderCount; i++)
          DraSticJNI.setCheatFolderExpanded(i, false);
        
        ExpandableListView cheatPicker = (ExpandableListView)this.findViewById(R.id.cheatpicker);
        ArrayList<CheatFolder> folders = this.buildFolderList();
        CheatAdapter cheatAdapter = new CheatAdapter(this, cheatPicker, folders);
        cheatPicker.setAdapter(cheatAdapter);
        cheatPicker.setGroupIndicator(null);
        cheatAdapter.expandGroupsPerState();    
      }
      
      // The key is consumed even when no cheat was enabled, so it never reaches the list.
      return true;   
    }
    
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onKeyEvent(com.bda.controller.KeyEvent event)
  {
    // The controller action is mapped to an Android action; only the B key uses it, since B
    // forwards both presses and releases.
    boolean keyDown = (event.getAction() == com.bda.controller.KeyEvent.ACTION_DOWN);    
    int androidKeyAction = android.view.KeyEvent.ACTION_UP;
    if (keyDown)
      androidKeyAction = android.view.KeyEvent.ACTION_DOWN;

    int sendKey = -1;
    int keyCode = event.getKeyCode();
    switch (keyCode)
    {
      case com.bda.controller.KeyEvent.KEYCODE_DPAD_UP: sendKey = android.view.KeyEvent.KEYCODE_DPAD_UP; break;
      case com.bda.controller.KeyEvent.KEYCODE_DPAD_DOWN: sendKey = android.view.KeyEvent.KEYCODE_DPAD_DOWN; break;
      case com.bda.controller.KeyEvent.KEYCODE_DPAD_LEFT: sendKey = android.view.KeyEvent.KEYCODE_DPAD_LEFT; break;
      case com.bda.controller.KeyEvent.KEYCODE_DPAD_RIGHT: sendKey = android.view.KeyEvent.KEYCODE_DPAD_RIGHT; break;
      case com.bda.controller.KeyEvent.KEYCODE_BUTTON_A: sendKey = android.view.KeyEvent.KEYCODE_ENTER; break;
      case com.bda.controller.KeyEvent.KEYCODE_BUTTON_B:
        // B is turned into BACK and dispatched directly on this thread for both down and up, so it
        // also passes through the key filter.
        dispatchKeyEvent(new android.view.KeyEvent(androidKeyAction, android.view.KeyEvent.KEYCODE_BACK));
        return;
    }
    
    // D-pad and A keys are injected only on press, because sendKeyDownUpSync sends a full
    // down-and-up pair; their releases and any unmapped key are dropped.
    if (sendKey != -1 && keyDown == true)
    {
      try {
        final int keyToSend = sendKey; 
        // Instrumentation's synchronous key injection cannot be called on the main thread, so each
        // key gets its own short-lived thread; exceptions while starting it are ignored.
        Thread thread = new Thread()
          { public void run() { new Instrumentation().sendKeyDownUpSync(keyToSend); } };
        thread.start();
      } catch (Exception e) {}
    }
  }

  @Override
  public void onMotionEvent(MotionEvent event)
  {
    if (controller != null)
    {
      // Stick input is acted on only from a MOGA Pro. With no controller object, the check is
      // skipped.
      int state = controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION);
      if (state != Controller.ACTION_VERSION_MOGAPRO)
        return;
    }
    
    // Y is tested before X, so a diagonal such as x=0.8, y=0.6 sends DPAD_DOWN.
    int sendKey = -1;
    float x = event.getAxisValue(MotionEvent.AXIS_X);
    float y = event.getAxisValue(MotionEvent.AXIS_Y);

    if (y > 0.5f)
    {
      if (this.dpadHeld == false)
      {
        sendKey = android.view.KeyEvent.KEYCODE_DPAD_DOWN;
        this.dpadHeld = true;
      } 
    }
    else if (y < -0.5F)
    {
      if (this.dpadHeld == false)
      {
        sendKey = android.view.KeyEvent.KEYCODE_DPAD_UP;
        this.dpadHeld = true;
      }
    }
    else if (x > 0.5f)
    {
      if (this.dpadHeld == false)
      {
        sendKey = android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
        this.dpadHeld = true;
      }
    }
    else if (x < -0.5F)
    {
      if (this.dpadHeld == false)
      {
        sendKey = android.view.KeyEvent.KEYCODE_DPAD_LEFT;
        this.dpadHeld = true;
      }
    }
    else
    {
      // Only a return to the centre zone, where both axes lie between -0.5 and 0.5, re-arms the
      // stick; moving straight from down to right while dpadHeld is set sends nothing.
      this.dpadHeld = false;
    }
    
    // Injected the same way as the controller buttons, on a separate thread per key.
    if (sendKey != -1)
    {
      try {
        final int keyToSend = sendKey; 
        Thread thread = new Thread()
          { public void run() { new Instrumentation().sendKeyDownUpSync(keyToSend); } };
        thread.start();
     } catch (Exception e) {}
    }
  }
  
  @Override
  public void onPause()
  {
    // The controller is null only when getInstance returned null in onCreate.
    if (controller != null)
      controller.onPause();
    super.onPause();
  }

  @Override
  public void onResume()
  {
    if (controller != null)
      controller.onResume();
    super.onResume();
  }

  /**
   * Controller state changes need no handling on this screen.
   */
  @Override
  public void onStateEvent(StateEvent event)
  {
  }

  /**
   * Native text arrives as raw bytes decoded with the platform default charset; any exception,
   * including one from a null array, gives an empty string, so rows never show null.
   */
  private final String getFolderName(int index)
  {
    try
    {
      byte[] name = DraSticJNI.getCheatFolderName(index);
      return new String(name);
    }
    catch (Exception ex)
    {
      return "";
    }
  }

  /**
   * Same decoding and empty-string fallback as getFolderName.
   */
  private final String getFolderNote(int index)
  {
    try
    {
      byte[] name = DraSticJNI.getCheatFolderNote(index);
      return new String(name);
    }
    catch (Exception ex)
    {
      return "";
    }
  }

  /**
   * Same decoding and empty-string fallback as getFolderName.
   */
  private final String getCheatName(int index)
  {
    try
    {
      byte[] name = DraSticJNI.getCheatName(index);
      return new String(name);
    }
    catch (Exception ex)
    {
      return "";
    }
  }

  /**
   * Same decoding and empty-string fallback as getFolderName.
   */
  private final String getCheatNote(int index)
  {
    try
    {
      byte[] name = DraSticJNI.getCheatNote(index);
      return new String(name);
    }
    catch (Exception ex)
    {
      return "";
    }
  }

  /**
   * Builds the adapter's groups: one CheatFolder per native folder at its own position, then an
   * extra assorted folder for cheats whose folder id is out of range. Example: with two folders
   * and a cheat whose id is -1 or 2, the list has three groups and that cheat sits in group 2.
   */
  private final ArrayList<CheatFolder> buildFolderList()
  {
    ArrayList<CheatFolder> folderList = new ArrayList<CheatFolder>();
    ArrayList<Cheat> assortedList = new ArrayList<Cheat>();
    int fc = DraSticJNI.getCheatFolderCount();
    
    for (int i = 0; i < fc; i++)
    {
      CheatFolder folder = new CheatFolder();
      folder.index = i;
      folder.cheats = new ArrayList<Cheat>();
      // Expanded and multi-select flags are read from native state, so a rebuild restores what
      // earlier group clicks stored.
      folder.expanded = DraSticJNI.getCheatFolderExpanded(folder.index);
      folder.assorted = false;
      folder.multiSelect = DraSticJNI.getCheatFolderMultiSelect(folder.index);
      folder.name = getFolderName(i);
      folder.note = getFolderNote(i);
      
      // Single-select folders get a suffix on their note; the result is longer than one character,
      // so getGroupView shows it even when the native note is empty.
      if (folder.multiSelect == false)
      {
        if (folder.note == null)
          folder.note = "";
        folder.note += " - " + getResources().getString(R.string.str_gm_cheats_single);
      }

      // Adding at index i appends, which keeps each list position equal to the native folder index
      // that cheat folder ids refer to.
      folderList.add(i, folder);
    }

    int cc = DraSticJNI.getCheatCount();
    for (int i=0; i < cc; i++)
    {
      Cheat cheat = new Cheat();
      cheat.enabled = DraSticJNI.getCheatEnabled(i);
      cheat.name = getCheatName(i);
      cheat.note = getCheatNote(i);
      cheat.index = i;
   
      int folderIndex = DraSticJNI.getCheatFolderId(i);
      // Ids below zero, or at or above the folder count, go to the assorted list.
      if (folderIndex >= 0 && folderIndex < fc)
        folderList.get(folderIndex).cheats.add(cheat);
      else
        assortedList.add(cheat);
    }
    
    // The assorted folder exists only when it has cheats; it is multi-select, starts collapsed on
    // every rebuild, and its index equals the folder count, which is not a valid native folder.
    if (assortedList.size() > 0)
    {
      CheatFolder assortedFolder = new CheatFolder();
      assortedFolder.index = fc;
      assortedFolder.cheats = assortedList;
      assortedFolder.expanded = false;
      assortedFolder.multiSelect = true;
      assortedFolder.assorted = true;
      assortedFolder.name = this.getResources().getString(R.string.str_gm_cheats_assorted);
      assortedFolder.note = null;
      
      folderList.add(fc, assortedFolder);
    }
    
    return folderList;
  }

  /**
   * Posts to the UI thread, so it can be called from any thread.
   */
  private void showToast(final String msg, final int len)
  {
    this.runOnUiThread(new Runnable()
    {
      public void run()
      {
        Toast.makeText(getApplicationContext(), msg, len).show();
      }
    });
  }

  /**
   * Adapter over the CheatFolder list: groups are folders, children are their cheats, and ids are
   * plain positions.
   */
  private final class CheatAdapter extends BaseExpandableListAdapter
  {
    private LayoutInflater inflater;
    private List<CheatFolder> groups;
    private ExpandableListView listView;
    private Context context;

    public CheatAdapter(Context context, ExpandableListView expandableListView, List<CheatFolder> items)
    {
      this.inflater = LayoutInflater.from(context);
      this.groups = items;
      this.listView = expandableListView;
      this.context = context;
    }

    /**
     * Pushes each folder's expanded flag into the list view; it acts on the attached view, so it
     * must run after setAdapter.
     */
    public void expandGroupsPerState()
    {
      int groupCount = getGroupCount();
      for (int i = 0; i < groupCount; i++)
      {
        CheatFolder folder = this.groups.get(i);
        if (folder.expanded)
          this.listView.expandGroup(i);
        else
          this.listView.collapseGroup(i);
      }
    }
    
    public Object getChild(int groupPosition, int childPosition)
    {
      return this.groups.get(groupPosition).cheats.get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition)
    {
      return childPosition;
    }

    /**
     * Reuses convertView through the ViewHolder stored as its tag; tvMode does not change within
     * the activity, so a reused row always matches the current layout.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
      Cheat item = this.groups.get(groupPosition).cheats.get(childPosition);
      ViewHolder holder = null;

      if (convertView == null)
      {
        int layout = (tvMode) ? R.layout.cheat_item_tv : R.layout.cheat_item;
        // Inflated without a parent, so layout parameters on the row's XML root are not applied.
        convertView = this.inflater.inflate(layout, null);
        
        holder = new ViewHolder();
        holder.nameView = (TextView)convertView.findViewById(R.id.tw_cheatname);
        holder.noteView = (TextView)convertView.findViewById(R.id.tw_cheatnote);
        holder.nameView.setTypeface(FontHelper.getTypeface(context));
        holder.noteView.setTypeface(FontHelper.getTypeface(context));
        holder.enabledIcon = (ImageView)convertView.findViewById(R.id.iv_cheatenabled);
  
        convertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder)convertView.getTag();
      }

      holder.nameView.setText(item.name);
      holder.noteView.setText(item.note);
      int background = (item.enabled) ? R.drawable.cheat_1 : R.drawable.cheat_0;
      holder.enabledIcon.setBackgroundResource(background);

      return convertView;
    }

    public int getChildrenCount(int groupPosition)
    {
      return this.groups.get(groupPosition).cheats.size();
    }

    public Object getGroup(int groupPosition)
    {
      return this.groups.get(groupPosition);
    }

    public int getGroupCount()
    {
      return this.groups.size();
    }

    /**
     * Ids are positions; declaring them stable relies on a folder list that is never reordered,
     * since each rebuild creates a new adapter.
     */
    public long getGroupId(int groupPosition)
    {
      return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
      CheatFolder folder = this.groups.get(groupPosition);
      ViewHolder holder = null;
      
      if (convertView == null)
      {
        int layout = (tvMode) ? R.layout.cheat_folder_tv : R.layout.cheat_folder;
        convertView = this.inflater.inflate(layout, null);

        holder = new ViewHolder();
        holder.nameView = (TextView)convertView.findViewById(R.id.tw_cheatfolder);
        holder.noteView = (TextView)convertView.findViewById(R.id.tw_cheatfoldernote);
        holder.nameView.setTypeface(FontHelper.getTypeface(context));
        holder.noteView.setTypeface(FontHelper.getTypeface(context));
        holder.enabledIcon = (ImageView)convertView.findViewById(R.id.iv_expandicon);

        convertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder)convertView.getTag();
      }

      holder.nameView.setText(folder.name);
      holder.noteView.setText("");
      // Null notes, like the assorted folder's, and notes of one character or less show as blank.
      if (folder.note != null && folder.note.length() > 1)
        holder.noteView.setText(folder.note);

      // The arrow follows folder.expanded, which the group click listener updates before the
      // redraw.
      int resource = (tvMode) ? 
          (folder.expanded) ? R.drawable.ic_expand_less_white_18dp : R.drawable.ic_expand_more_white_18dp : 
          (folder.expanded) ? R.drawable.ic_expand_less_black_18dp : R.drawable.ic_expand_more_black_18dp;
      holder.enabledIcon.setBackgroundResource(resource);

      return convertView;
    }

    public boolean hasStableIds()
    {
      return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
      return true;
    }
    
    /**
     * Shared by cheat and folder rows: enabledIcon holds the enabled marker in cheat rows and the
     * expand arrow in folder rows.
     */
    private class ViewHolder
    {
      public TextView nameView;
      public TextView noteView;
      public ImageView enabledIcon;
    }
  }

  /**
   * Local copy of one native cheat; index is the native cheat index passed to every JNI call for
   * it.
   */
  private class Cheat
  {
    String name;
    String note;
    int index;
    boolean enabled;
  }

  /**
   * One list group; index is the native folder index, or the folder count for the assorted group,
   * which is never sent to native code.
   */
  private class CheatFolder
  {
    int index;
    public String name; 
    public String note;
    public boolean expanded;
    public boolean multiSelect;
    public boolean assorted;
    public List<Cheat> cheats;
  }
}
