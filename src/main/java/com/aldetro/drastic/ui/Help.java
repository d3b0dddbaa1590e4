/*
 * Shows help documents from raw resources inside a ViewAnimator, with key navigation between the
 * four help buttons. A help button calls onClick, which picks a resource and a HelpTextType and
 * starts loadHelpText. loadHelpText parses the file on a worker thread into styled SpannedLine
 * objects, then posts the display step back through the animator. The display step appends the
 * text to contentText and shows child 1, or builds an index and content sections with showSections
 * and shows child 2. goBack undoes these steps one level at a time, and it is reached from the
 * back button or from KeyNavigator's back callback.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.ui.input.KeyEventFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nds.tszyjddgj.R;

/**
 * Child 0 of the animator is where goBack returns to. Child 1 is shown after text is appended to
 * contentText, and child 2 after showSections fills the index and content layouts.
 */
public class Help extends Activity implements OnClickListener {
    private ViewAnimator              animator;
    private ScrollView                contentScroll;
    private TextView                  contentText;
    /**
     * Set only by an index click, which also records savedScrollY, so that the next goBack scrolls
     * back to where the reader was instead of leaving child 2.
     */
    private boolean                   hasScrollAnchor;
    private KeyEventFilter            inputFilter;
    private LinearLayout              contentLayout;
    private LinearLayout              indexLayout;
    private KeyNavigator              keyNavigator;
    private boolean                   isTv;
    /**
     * Scroll offset captured just before jumping to a section; it is only meaningful while
     * hasScrollAnchor is true.
     */
    private int                       savedScrollY;

    /**
     * A single row of button ids handed to KeyNavigator, which moves focus across them with keys.
     */
    private static final int [] [] helpButtonIds = {
        {   R.id.btn_help_instructions, 
            R.id.btn_help_faq,
            R.id.btn_help_changelog,
            R.id.btn_help_about }
    };

    /**
     * One parsed line of a help file: its styled text, which always ends with a line break, and
     * whether showSections should start a new section at it.
     */
    private class SpannedLine
    { 
        public LineKind kind;
        public Spannable text;
        public SpannedLine( String text, LineKind kind )
        { 
            this.text = new SpannableString( text );
            this.kind = kind;
        }

        public int getLength() { return text.length(); }
        public void setSpan( Object span, int start, int end, int options )
        { this.text.setSpan( span, start, end, options ); }
    }

    /**
     * Decides which line marker, if any, becomes a section. SECTIONED_TEXT uses "<t1>", FAQ_TEXT
     * uses "<b>", and PLAIN_TEXT has no sections.
     */
    enum HelpTextType
    { 
        PLAIN_TEXT,
        SECTIONED_TEXT,
        FAQ_TEXT
    }
    
    enum LineKind
    { 
        SECTION,
        PLAIN_TEXT
    }

    /**
     * Steps back one level. On child 0 it closes the activity. On child 1 it clears the text and
     * returns to child 0. On child 2 it first undoes a pending section jump, and only on the next
     * call clears the sections and returns to child 0. Any other child is left alone.
     */
    private void goBack()
    {
        if ( animator.getDisplayedChild() == 0 )
        { finish();
        }
        else if ( animator.getDisplayedChild() == 1 )
        { contentText.setText("");
        }
        else if ( animator.getDisplayedChild() == 2 )
        { 
            // The anchor is consumed here, so pressing back twice after a section jump first
            // scrolls up and then leaves the sectioned view.
            if ( hasScrollAnchor )
            { 
                contentScroll.smoothScrollTo( 0, savedScrollY );
                hasScrollAnchor = false;
                return;
            }
            // Clearing both layouts frees the section views; showSections rebuilds them from
            // scratch on the next load.
            contentLayout.removeAllViews();
            indexLayout.removeAllViews();
        }
        else 
        { return;
        }
        animator.setDisplayedChild( 0 );
    }

    /**
     * The synchronized modifier only covers starting the thread; parsing and posting happen later
     * on the worker thread and then on the UI thread, without this lock.
     */
    private synchronized void loadHelpText( final int resRawId, final HelpTextType type )
    {
        new Thread(new Runnable()
            { 
                @Override
                public void run()
                { 
                    long startMs = System.currentTimeMillis();
                    final List<SpannedLine> lines = new ArrayList<SpannedLine>();
                    try
                    { 
                        Context context = getApplicationContext();
                        Resources res = context.getResources();
                        InputStream inputStream = res.openRawResource( resRawId );
                        InputStreamReader inputStreamReader = new InputStreamReader( inputStream );
                        BufferedReader bufferedReader = new BufferedReader( inputStreamReader );
                        String text;

                        // Only the start of each line is checked, and the else-if chain means a
                        // line gets at most one marker. Any text after the marker stays literal,
                        // so "<b><i>x" shows "<i>x" in bold.
                        while ( ( text = bufferedReader.readLine() ) != null )
                        { 
                            SpannedLine spannedLine;
                            int spanStart = 0, spanEnd = 0;
                            Object  spanObj = null;
                            LineKind kind = LineKind.PLAIN_TEXT;
                            
                            // "<b>" becomes a section only in FAQ files; elsewhere it just makes
                            // the line bold.
                            if ( text.startsWith ( "<b>" ) )
                            {
                                if ( type == HelpTextType.FAQ_TEXT )
                                 { kind = LineKind.SECTION; } 
                                text = text.substring ( 3 );
                                // The appended "\n" is inside the span range, so paragraph spans
                                // such as alignment and bullets cover the whole paragraph,
                                // including its line break.
                                spannedLine = new SpannedLine( text + "\n", kind );
                                spanObj = new StyleSpan( android.graphics.Typeface.BOLD );
                                spanEnd = spannedLine.getLength();
                            }
                            else if ( text.startsWith ( "<t1>" ) )
                            { 
                                // "<t1>" becomes a section only in SECTIONED_TEXT files. In every
                                // type it is enlarged 1.2 times and set bold.
                                if ( type == HelpTextType.SECTIONED_TEXT )
                                 { kind = LineKind.SECTION; } 
                                text = text.substring ( 4 );
                                spannedLine = new SpannedLine( text + "\n", kind );
                                spanObj = new RelativeSizeSpan( 1.2f );
                                // The size span is applied right away because spanObj is then
                                // reused for the bold span, which the shared code after the chain
                                // applies.
                                spannedLine.setSpan( spanObj, 0, spannedLine.getLength(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                                spanObj = new StyleSpan( android.graphics.Typeface.BOLD );
                                spanEnd = spannedLine.getLength();
                            }
                            else if ( text.startsWith ( "<t2>" ) )
                            {
                                // "<t2>" is a smaller heading, enlarged 1.1 times and bold, and
                                // never a section.
                                text = text.substring ( 4 );
                                spannedLine = new SpannedLine( text + "\n", kind );
                                spanObj = new RelativeSizeSpan( 1.1f );
                                spannedLine.setSpan( spanObj, 0, spannedLine.getLength(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                                spanObj = new StyleSpan( android.graphics.Typeface.BOLD );
                                spanEnd = spannedLine.getLength();
                            }
                            else if ( text.startsWith ( "<c1>" ) )
                            { 
                                text = text.substring ( 4 );
                                spannedLine = new SpannedLine( text + "\n", kind );
                                spanObj = new RelativeSizeSpan( 1.2f );
                                spannedLine.setSpan( spanObj, 0, spannedLine.getLength(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                                spanObj = new StyleSpan( android.graphics.Typeface.BOLD );
                                spannedLine.setSpan( spanObj, 0, spannedLine.getLength(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                                // "<c1>" and "<c2>" differ only in size (1.2 against 0.8). Both
                                // lines are bold, and the centering span is the one left for the
                                // shared setSpan below.
                                spanObj = new AlignmentSpan.Standard( Layout.Alignment.ALIGN_CENTER );
                                spanEnd = spannedLine.getLength();
                            }
                            else if ( text.startsWith ( "<c2>" ) )
                            { 
                                text = text.substring ( 4 );
                                spannedLine = new SpannedLine( text + "\n", kind );
                                spanObj = new RelativeSizeSpan( 0.8f );
                                spannedLine.setSpan( spanObj, 0, spannedLine.getLength(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                                spanObj = new StyleSpan( android.graphics.Typeface.BOLD );
                                spannedLine.setSpan( spanObj, 0, spannedLine.getLength(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                                spanObj = new AlignmentSpan.Standard( Layout.Alignment.ALIGN_CENTER );
                                spanEnd = spannedLine.getLength();
                            }
                            else if ( text.startsWith ( "<i>" ) )
                            { 
                                // "<i>" makes the whole line italic; it never starts a section.
                                text = text.substring ( 3 );
                                spannedLine = new SpannedLine( text + "\n", kind );
                                spanObj = new StyleSpan( android.graphics.Typeface.ITALIC );
                                spanEnd = spannedLine.getLength();
                            }
                            else if ( text.startsWith ( "- " ) )
                            { 
                                // A leading "- " is replaced by a bullet span with an 8 pixel gap,
                                // so the dash itself is not shown.
                                text = text.substring ( 2 );
                                spannedLine = new SpannedLine( text + "\n", kind );
                                spanObj = new BulletSpan( 8 );
                                spanEnd = spannedLine.getLength();
                            }
                            else
                            { spannedLine = new SpannedLine( text + "\n", kind );
                            }
                            // spanStart stays 0 in every branch, so each style covers the full
                            // line. Unmarked lines leave spanObj null and get no span.
                            if ( spanObj != null )
                            { spannedLine.setSpan( spanObj, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                            }
                            lines.add( spannedLine );
                        }
                        // If reading fails, the IOException is caught and dropped. Lines read
                        // before the failure are still shown, and close is skipped on that path.
                        bufferedReader.close();
                    }
                    catch ( IOException e )
                    { 
                    }

                    // An empty or unreadable resource produces no lines, so nothing is posted and
                    // the current view stays.
                    if ( lines.size() > 0 )
                    { 
                        // Require 0.25 second elapsed before showing the text
                        long elapsedMs = System.currentTimeMillis() - startMs;
                        // For example, a file parsed in 90 ms waits another 160 ms, while one that
                        // took 400 ms shows at once. A negative elapsed time, from the clock
                        // moving back, also gives no delay.
                        long delayMs = ( elapsedMs >= 0 && elapsedMs < 250 ) ? 250 - elapsedMs : 0;
                        // Posting through the animator runs the display step on the UI thread,
                        // which is needed because it changes views.
                        animator.postDelayed( new Runnable() 
                            { 
                                @Override
                                public void run() 
                                { 
                                    // On TV every type is shown as flat text in child 1. The
                                    // section layouts and scroll view are never looked up on TV,
                                    // and child 2 is never shown there.
                                    if ( isTv )
                                    { 
                                        for ( SpannedLine spannedLine : lines )
                                        { contentText.append( spannedLine.text );
                                        }
                                    }
                                    else
                                    { 
                                        // PLAIN_TEXT takes the default branch. contentText is
                                        // appended to rather than replaced, and goBack clears it
                                        // with setText("").
                                        switch ( type )
                                        { 
                                        default:
                                            for ( SpannedLine spannedLine : lines )
                                            { contentText.append( spannedLine.text );
                                            }
                                            break;
                                        // These cases return early, so they show child 2 and skip
                                        // the shared switch to child 1 below.
                                        case SECTIONED_TEXT:
                                        case FAQ_TEXT:
                                            showSections( lines );
                                            animator.setDisplayedChild( 2 );
                                            return;
                                        }
                                    }
                                    animator.setDisplayedChild( 1 );
                                }
                            }, delayMs );
                    }
                }
            }).start();
    }

    /**
     * Splits lines into blocks at each SECTION line. Each block goes into its own TextView in
     * contentLayout, and each section title gets a clickable entry in indexLayout that scrolls to
     * its block. For example, [intro, S1, a, S2, b] gives content views [intro], [S1 a], [S2 b]
     * and index entries [S1], [S2].
     */
    private void showSections( final List<SpannedLine> lines )
    { 
        LayoutInflater inflater = getLayoutInflater();
        
        // Both layouts are emptied first, so a repeated load never stacks old sections under new
        // ones.
        contentLayout.removeAllViews();
        indexLayout.removeAllViews();
        
        // With null or empty lines both layouts stay empty.
        if ( lines != null && lines.size() > 0 )
        { 
            int count = 0;
            // This first view collects lines before the first section. It is still added to
            // contentLayout when the file starts with a section, and it is empty then.
            TextView textview = (TextView) inflater.inflate( R.layout.help_text_view, null );
            textview.setTypeface( Typeface.MONOSPACE );
            
            for ( Iterator<SpannedLine> i = lines.iterator(); i.hasNext(); )
            {
                SpannedLine spannedLine = i.next();
                if ( spannedLine.kind == LineKind.SECTION )
                { 
                    final TextView indexTextView = (TextView) inflater.inflate( R.layout.help_text_view, null );
                    indexTextView.setTypeface( Typeface.MONOSPACE );
                    // The index entry repeats the section line with its spans, so its heading size
                    // and bold carry over.
                    indexTextView.append( spannedLine.text );
                    // The block collected so far is closed here, before the section line is added,
                    // so each block ends just before the next section.
                    contentLayout.addView( textview );
                    indexTextView.setOnClickListener ( new OnClickListener()
                    { 
                        @Override
                        public void onClick( View view )
                        { 
                            // The tag is set below to the fresh view that begins with this section
                            // line, so the jump lands on the section heading.
                            TextView section  = (TextView) view.getTag();
                            savedScrollY = contentScroll.getScrollY();
                            // getTop is measured within the view's parent, so the index layout's
                            // height is added to reach the section's position in the scroll view.
                            contentScroll.smoothScrollTo ( 0, section.getTop() + indexLayout.getHeight() );
                            hasScrollAnchor = true;
                        }
                    });
                    // Changes the entry's color on press and release only as touch feedback.
                    indexTextView.setOnTouchListener(new OnTouchListener()
                    { 
                        @Override
                        public boolean onTouch( View view, MotionEvent event )
                        { 
                            TextView textView = (TextView) view;
                            switch ( event.getAction() )
                            { 
                            default:
                                return false;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                textView.setTextColor( getResources().getColor(R.color.item_big) );
                                break;
                            case MotionEvent.ACTION_DOWN:
                                textView.setTextColor( getResources().getColor(R.color.item_highlight) );
                                break;
                            }
                            // Returning false in every case leaves the touch unconsumed, so the
                            // click listener still fires.
                            return false;
                        }
                    });
                    // count equals the number of entries added so far, so each insert at count
                    // keeps the index in file order.
                    indexLayout.addView( indexTextView, count++ );
                    textview = (TextView) inflater.inflate( R.layout.help_text_view, null );
                    textview.setTypeface( Typeface.MONOSPACE );
                    indexTextView.setTag( textview );
                }
                // Runs after a section switch as well, so the section line is the first line of
                // its new block.
                textview.append( spannedLine.text );
            }
            // The last block has no following section to close it, so it is added after the loop.
            contentLayout.addView( textview );
        }
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent event )
    { 
        // The shared filter may swallow an event by returning null. That event is reported as
        // handled and never reaches the key callbacks.
        event = inputFilter.filter( event );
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
        // textResId stays 0 for the back button and unknown ids, which skips loading below.
        HelpTextType type = HelpTextType.PLAIN_TEXT;
        int textResId = 0;
        switch ( v.getId() )
        { 
        case R.id.btn_help_instructions:
            textResId = R.raw.drastic_readme;
            type = HelpTextType.SECTIONED_TEXT;
            break;
        case R.id.btn_help_about:
            textResId = R.raw.help_about;
            break;
        case R.id.btn_help_faq:
            textResId = R.raw.help_faq;
            type = HelpTextType.FAQ_TEXT;
            break;
        case R.id.btn_help_changelog:
            textResId = R.raw.help_changelog;
            break;
        case R.id.btn_help_back:
            goBack();
            break;
        default:
            break;
        }
        // Each help button starts a fresh load; the type chooses how loadHelpText splits the file
        // into sections.
        if ( textResId != 0 )
        { loadHelpText( textResId, type );
        }
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    { 
        super.onCreate( savedInstanceState );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                              WindowManager.LayoutParams.FLAG_FULLSCREEN );

        // When restored from saved state before the emulator settings are initialized, it returns
        // result code 4113 and closes before any view is set up.
        if ( EmuSettings.initialized == false &&
             savedInstanceState != null )
        { 
            setResult( 4113 );
            finish();
            return;
        }

        this.isTv = DeviceUtil.isTv(this);

        // The TV layout has no section views, so contentLayout, indexLayout and contentScroll stay
        // null there; the display step never uses them on TV.
        if (this.isTv) {
            setTheme(R.style.AppTvTheme);
            setContentView(R.layout.help_tv);
        } else {
            setContentView(R.layout.help);
            this.contentLayout = (LinearLayout) findViewById(R.id.help_content_layout);
            this.indexLayout   = (LinearLayout) findViewById(R.id.help_index_layout);
            this.contentScroll = (ScrollView)   findViewById(R.id.set_content);
        }

        this.hasScrollAnchor = false;
        this.savedScrollY = 0;

        // The back button is wired for both layouts and goes through onClick to goBack.
        findViewById( R.id.btn_help_back ).setOnClickListener( this );

        this.animator = (ViewAnimator) findViewById( R.id.help_animator ); 
        Animation in = AnimationUtils.loadAnimation( this, android.R.anim.fade_in );
        Animation out = AnimationUtils.loadAnimation( this, android.R.anim.fade_out );
        this.animator.setInAnimation( in );
        this.animator.setOutAnimation( out );
        this.contentText = (TextView) findViewById( R.id.tw_help );
        this.contentText.setTypeface( Typeface.MONOSPACE );

        findViewById( R.id.btn_help_instructions ).setOnClickListener( this );
        findViewById( R.id.btn_help_faq ).setOnClickListener( this );
        findViewById( R.id.btn_help_changelog ).setOnClickListener( this );
        findViewById( R.id.btn_help_about ).setOnClickListener( this );

        // The native version string is the fallback. When package info is available it is replaced
        // by versionName, " build ", then versionCode, and any failure keeps the fallback.
        String version = DraSticJNI.getVersionString(0);
        try
        {
            PackageManager pm = getPackageManager();
            if ( pm != null )
            {
                PackageInfo pi = pm.getPackageInfo( getPackageName(), 0 );
                if ( pi != null )
                { version = pi.versionName + " build " + pi.versionCode;
                }
            }
        } catch (Exception ignored)
        { }

        TextView tw_version = findViewById( R.id.help_version );
        tw_version.setText( version );

        // KeyNavigator gets the button grid and a back callback, so a back key in its handling
        // calls goBack like the back button.
        this.keyNavigator = new KeyNavigator( this, helpButtonIds, new BackListener()
        { @Override
          public void onBack()
          { goBack();
          }
        });

        // The key filter is fetched last; dispatchKeyEvent depends on it.
        inputFilter = KeyEventFilter.getInstance();
    }
    
    @Override
    public void onDestroy()
    {
        if ( this.keyNavigator != null )
        { this.keyNavigator.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // All key downs go to KeyNavigator, and its return value decides whether the event counts
        // as handled.
        return keyNavigator.onKeyDown( event.getKeyCode() );
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        // Returning false leaves key ups to the default handling.
        return false;
    }

    @Override
    public void onPause() 
    {
        if ( this.keyNavigator != null )
        { this.keyNavigator.onPause();
        }
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        if ( this.keyNavigator != null )
        { this.keyNavigator.onResume();
        }
        super.onResume();
    }
}
