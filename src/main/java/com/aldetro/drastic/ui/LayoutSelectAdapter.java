/*
 * Shows the screen layout choices as rows in a list, each with a layout icon, an optional name and
 * a marker for layouts that have a saved custom config. The constructor picks the phone or TV set
 * of icons and names once, and reads the currently chosen layout from the settings. getView then
 * fills a reused or newly inflated row for each position, using the same position as an index into
 * both arrays.
 */
package com.aldetro.drastic.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldetro.drastic.data.EmuSettings;
import nds.tszyjddgj.R;

public class LayoutSelectAdapter extends BaseAdapter {
	
	/**
	 * Five phone layouts; a row's position is its layout index, used for the bold check and the
	 * custom-config lookup.
	 */
	private static final int[] LAYOUT_ICONS = {
    	R.drawable.ic_layout_ls_11,
        R.drawable.ic_layout_ls_x1,
        R.drawable.ic_layout_p11,
        R.drawable.ic_layout_lsas,
        R.drawable.ic_layout_lsfs
    };
	
	/**
	 * TV mode has seven layouts; the last two exist only here.
	 */
	private static final int[] TV_LAYOUT_ICONS = {
    	R.drawable.ic_layout_ls_11_tv,
        R.drawable.ic_layout_ls_x1_tv,
        R.drawable.ic_layout_p11_tv,
        R.drawable.ic_layout_lsas_tv,
        R.drawable.ic_layout_lsfs_tv,
        R.drawable.ic_layout_pl_tv,
        R.drawable.ic_layout_pr_tv
    };
	
	//drawables for the layout
	private int [] currentIcons = null;
	/**
	 * Null when the name array's length does not match the icon array, and then rows show no
	 * names.
	 */
	private String[] layoutNames;
	
	//others
    private LayoutInflater inflater;
    /**
     * Read once in the constructor, so the bold row reflects the setting at the time the adapter
     * was built.
     */
    private int selectedLayout;
    private boolean tvMode;
    
    public LayoutSelectAdapter(Context context, boolean tvMode) {
	    inflater = LayoutInflater.from(context);
	    this.tvMode = tvMode;
	    
	    if(tvMode) {
	    	currentIcons = TV_LAYOUT_ICONS;
	    	layoutNames = context.getResources().getStringArray(R.array.set_gm_layouts_tv);
	    }
	    else {
	    	currentIcons = LAYOUT_ICONS;
	    	layoutNames = context.getResources().getStringArray(R.array.set_gm_layouts);
	    }
	    
	    //sanitize
	    if(layoutNames != null && layoutNames.length != currentIcons.length) {
	    	layoutNames = null;
	    }
	    
	    selectedLayout = EmuSettings.getScreenLayout(context); 
	}

    @Override
    public int getCount() {
        return currentIcons.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns the drawable resource id, boxed as an Integer.
        return currentIcons[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Inflates and looks up the child views only for a new row; reused rows take their holder
        // from the view's tag.
        if (view == null) {
            view = tvMode?inflater.inflate(R.layout.layout_view_tv, null):inflater.inflate(R.layout.layout_view, null);
            holder = new ViewHolder();
            holder.icon = view.findViewById(R.id.list_layout_icon);
            holder.name = (TextView)view.findViewById(R.id.list_layout_name);
            holder.custom = view.findViewById(R.id.list_layout_custom);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.icon.setBackgroundResource(currentIcons[i]);
        
        if(layoutNames != null) {
        	holder.name.setText(layoutNames[i]);
        	// The typeface is set in both branches because a reused row may still be bold from the
        	// position it showed before.
        	if(i == selectedLayout)
        		holder.name.setTypeface(null, Typeface.BOLD);
        	else
        		holder.name.setTypeface(null, Typeface.NORMAL);
        }
                
        // The marker is only hidden as INVISIBLE, not GONE, so it keeps its space in the row.
        boolean hasConfig = EmuSettings.hasLayoutConfig(i, true);
        holder.custom.setVisibility(hasConfig?View.VISIBLE:View.INVISIBLE);

        return view;
    }

    class ViewHolder {
        View icon;
        TextView name;
        View custom;
    }
}
