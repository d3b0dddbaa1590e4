package com.aldetro.drastic.ui;

import android.content.DialogInterface;

/**
 * The choices of CustomizerTV's start menu (set_editor_startmenu_tv): 0 start from the built-in
 * layout, 1 edit the saved default layout, 2 edit the saved layout of the game. Entry 1 is left
 * out of the menu when there is no default layout, which moves entry 2 up.
 */
class StartMenuClickListener implements DialogInterface.OnClickListener {

	private final StartMenuDialog menu;

	StartMenuClickListener(StartMenuDialog menu) {
		this.menu = menu;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Without a default layout the menu has only two entries, so its entry 1 means the game's
		// layout. Example: which 1 becomes 2.
		if (which > 0 && !menu.hasSaved) {
			which++;
		}
		switch (which) {
		case 0:
			menu.customizer.resetLayout();
			break;
		case 1:
			menu.customizer.reloadLayout(false);
			break;
		case 2:
			menu.customizer.reloadLayout(true);
			break;
		}
		dialog.dismiss();
	}
}
