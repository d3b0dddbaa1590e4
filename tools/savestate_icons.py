#!/usr/bin/env python3
"""Writes the save-state screens' placeholder icons: one solid disc each, 48x48 PNG.
Run from the project root: python3 tools/savestate_icons.py"""
from png import write_png

ICONS = {  # name: RGBA
    "ic_menu_add": (0x2E, 0xA0, 0x43, 0xFF),      # green: a new save
    "ic_delete": (0xD0, 0x30, 0x30, 0xFF),        # red: a corrupted state
    "m_drive_avail_0": (0x70, 0x70, 0x70, 0xFF),  # grey: not on Drive
    "m_drive_avail_1": (0x30, 0x80, 0xE0, 0xFF),  # blue: backed up on Drive
}

r = 24
for name, rgba in ICONS.items():
    write_png("src/main/res/drawable/%s.png" % name, 48, 48,
              lambda x, y: rgba if (x + .5 - r) ** 2 + (y + .5 - r) ** 2 <= r * r else (0, 0, 0, 0))
