/*
 * Walks the help activity's ViewAnimator: child 0 is the topic buttons, child 1 is a plain text
 * topic and child 2 is an indexed topic. The test opens each topic, goes back to the buttons, and
 * checks an index entry that scrolls to its section. The open and back helpers click and then
 * advance the main looper until the animator shows the expected child, since page changes are
 * animated.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import nds.tszyjddgj.R;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	private Help help;

	private void open(int button, int child) throws InterruptedException {
		ViewAnimator animator = help.findViewById(R.id.help_animator);
		help.findViewById(button).performClick();
		// Polls up to 1000 times, sleeping 10 ms and advancing the looper 300 ms each round, until
		// the page change has gone through.
		for (int i = 0; i < 1000 && animator.getDisplayedChild() != child; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
		assertEquals(child, animator.getDisplayedChild());
	}

	private void back(int child) {
		help.findViewById(R.id.btn_help_back).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(child, ((ViewAnimator) help.findViewById(R.id.help_animator)).getDisplayedChild());
	}

	@Test
	public void opensEachTopicAndJumpsFromTheIndexToASection() throws Exception {
		help = Robolectric.buildActivity(Help.class).setup().get();
		TextView text = help.findViewById(R.id.tw_help);
		open(R.id.btn_help_changelog, 1);
		assertTrue(text.getText().toString().startsWith("Changes\n"));
		back(0);
		// Leaving a text topic clears its text.
		assertEquals("", text.getText().toString());
		open(R.id.btn_help_about, 1);
		assertTrue(text.getText().toString().startsWith("DraStic\n"));
		back(0);

		LinearLayout index = help.findViewById(R.id.help_index_layout);
		LinearLayout content = help.findViewById(R.id.help_content_layout);
		open(R.id.btn_help_faq, 2);
		// The content holds one child more than the index has entries, for both FAQ and
		// instructions.
		assertEquals(8, index.getChildCount());
		assertEquals(9, content.getChildCount());
		back(0);
		open(R.id.btn_help_instructions, 2);
		assertEquals(11, index.getChildCount());
		assertEquals(12, content.getChildCount());

		TextView entry = (TextView) index.getChildAt(4);
		// Each index entry carries the section view it jumps to as its tag.
		TextView section = (TextView) entry.getTag();
		assertEquals("Save states\n", entry.getText().toString());
		assertTrue(section.getText().toString().startsWith("Save states\n"));
		ScrollView scroll = help.findViewById(R.id.set_content);
		entry.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		scroll.computeScroll(); // the frame the host never draws
		assertTrue(section.getTop() > 0);
		// The scroll target is the section's top plus the index height, because the index sits
		// above the sections inside the scroll view.
		assertEquals(section.getTop() + index.getHeight(), scroll.getScrollY());
		// After a jump, Back scrolls the topic back to the top and stays on page 2; only a second
		// Back leaves it.
		back(2);
		scroll.computeScroll();
		assertEquals(0, scroll.getScrollY());
		back(0);
	}
}
