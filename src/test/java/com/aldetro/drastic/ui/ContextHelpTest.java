/*
 * Opens ContextHelp with a string resource id in the CONTEXTHELPID extra, checks that the box
 * shows that string, and checks that a tap finishes the screen.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nds.tszyjddgj.R;

@RunWith(RobolectricTestRunner.class)
public class ContextHelpTest {

	@Test
	public void showsTheGivenStringAndClosesOnATap() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContextHelp.class)
				.putExtra("CONTEXTHELPID", R.string.str_menu_delsysfolder);
		ContextHelp help = Robolectric.buildActivity(ContextHelp.class, intent).setup().get();
		assertEquals(help.getString(R.string.str_menu_delsysfolder),
				((TextView) help.findViewById(R.id.ui_helpbox)).getText().toString());
		assertFalse(help.isFinishing());
		// The tap goes to help_box, not to the ui_helpbox text view that holds the string.
		help.findViewById(R.id.help_box).performClick();
		assertTrue(help.isFinishing());
	}
}
