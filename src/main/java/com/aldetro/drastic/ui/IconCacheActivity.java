/*
 * Builds icon files for ROMs that lack a valid cached icon, then closes itself. onCreate scans the
 * configured base directory, without descending into subfolders, using findRomsNeedingIcons. If
 * any ROM needs an icon, it shows a busy screen and hands the list to generateIcons, which writes
 * the files on a worker thread and calls finish when done. With nothing to do, or on an error, the
 * activity finishes at once.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmuSettings;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import nds.tszyjddgj.R;

public class IconCacheActivity extends Activity
{ 
    /**
     * Returns the ROMs whose icon file is missing or has the wrong size, an empty list when every
     * icon is present, or null if anything throws.
     */
    private List<File> findRomsNeedingIcons( File basePath )
    { 
        try
        { 
            List<File> romList = new ArrayList<File>();
            // listFiles returns null when the directory cannot be listed; the loop below then
            // throws and the method returns null.
            File [] files = basePath.listFiles();
            // Creates the cache directory up front so generateIcons can write into it.
            String iconCachePath = EmuSettings.systemPath + "/icon_cache";
            File iconCacheDirectory = new File( iconCachePath );

            if ( !iconCacheDirectory.exists() )
            { iconCacheDirectory.mkdirs();
            }

            for ( File file : files )
            { 
                // Extensions are matched case-insensitively, so "GAME.ZIP" qualifies; the native
                // check then decides whether the file really holds a ROM.
                String fileName = file.getName().toLowerCase( Locale.ROOT );
                if ( fileName.endsWith ( ".nds" ) ||
                     fileName.endsWith ( ".zip" ) ||
                     fileName.endsWith ( ".7z"  ) ||
                     fileName.endsWith ( ".rar" ) )
                { 
                    if ( DraSticJNI.isNdsFile( file.getAbsolutePath() ))
                    {
                        // Only the last extension is removed, so "a.b.nds" maps to the icon
                        // "a.b.ico". Two ROMs that differ only in extension share one icon file.
                        String iconName  = file.getName().substring( 0, file.getName().lastIndexOf(".") );
                        String iconFilePathName = iconCachePath + "/"+ iconName + ".ico";
                        File   iconFile  = new File( iconFilePathName );
                        
                        // 1344 is the exact size generateIcons writes: 16 ints of 4 bytes is 64,
                        // plus 1024 pixel bytes, plus 256 title bytes. A partial or stale file of
                        // any other size is rebuilt.
                        if ( !iconFile.exists() || iconFile.length() != 1344 )
                        { romList.add ( file );
                        }
                    }
                }
            }
            return romList;
        }
        catch ( Exception ignored )
        {
        }
        return null;
    }

    /**
     * Writes each icon as its header ints, then its pixels, then its title. An exception on any
     * ROM stops the rest of the list, but finish still runs.
     */
    private void generateIcons( final List<File> romList )
    { 
        new Thread(new Runnable() 
        { @Override
          public void run()
          { 
            try
            { 
                String iconCachePath = EmuSettings.systemPath + "/icon_cache";
                // The buffers are reused for every ROM, and their sizes fix the 1344-byte file
                // length checked above.
                int    [] iconHeader = new int[16];
                byte   [] iconPixels = new byte[1024];
                byte   [] iconTitle  = new byte[256];
                for ( Iterator<File> i = romList.iterator(); i.hasNext(); )
                { 
                    File file = i.next();
                    String iconName = file.getName().substring( 0, file.getName().lastIndexOf(".") ) + ".ico";
                    File   iconFile = new File( iconCachePath + "/" + iconName );
                    
                    // When the native call reports failure, that ROM is skipped with no file
                    // written, so it is picked up again on the next scan.
                    if ( DraSticJNI.getRomIconData(
                                file.getAbsolutePath(), iconHeader, iconPixels, iconTitle ))
                    { 
                        // DataOutputStream writes each int as four big-endian bytes; the finally
                        // block closes the file even if a write fails.
                        DataOutputStream dataOutputStream = new DataOutputStream( new FileOutputStream( iconFile ) );

                        try
                        { 
                            for ( int j = 0; j < iconHeader.length; j++ )
                            { dataOutputStream.writeInt( iconHeader[j] );
                            }
                            dataOutputStream.write( iconPixels );
                            dataOutputStream.write( iconTitle );
                            dataOutputStream.flush();
                        }
                        finally
                        { dataOutputStream.close();
                        }
                    }
                }
            }
            catch ( Exception ignored )
            { 
            }

            finish();
          }
        }).start();
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    { 
        super.onCreate( savedInstanceState );

        // Stays true unless icon work starts, so every path without work closes the activity right
        // away.
        boolean finish = true;
        
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                              WindowManager.LayoutParams.FLAG_FULLSCREEN );

        try 
        { 
            if ( EmuSettings.basePath != null )
            { 
                File basePath = new File( EmuSettings.basePath );
                if ( basePath.exists() && basePath.isDirectory() )
                { 
                    List<File> romList = findRomsNeedingIcons( basePath );

                    // A null result from a failed scan counts as nothing to do.
                    if ( romList != null && romList.size() > 0 )
                    { 
                        setContentView( R.layout.busy_activity );
                        ((TextView)findViewById( R.id.tw_busymsg ))
                            .setTypeface( FontHelper.getTypeface( getApplicationContext() ) );
                        ((TextView)findViewById( R.id.tw_busymsg ))
                            .setText( getResources().getString( R.string.str_menu_iconcache ) ); 
                        // The worker thread now owns finishing the activity.
                        finish = false;
                        generateIcons( romList );
                    }
                }
            }
        }
        catch ( Exception ignored )
        { finish();
        }

        if ( finish )
        { finish();
        }
    }
}
