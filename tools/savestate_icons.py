#!/usr/bin/env python3
"""Writes the save-state screens' placeholder icons: one solid disc each, 48x48 PNG.
Run from the project root: python3 tools/savestate_icons.py"""
import struct, zlib

ICONS = {  # name: RGBA
    "ic_menu_add": (0x2E, 0xA0, 0x43, 0xFF),      # green: a new save
    "ic_delete": (0xD0, 0x30, 0x30, 0xFF),        # red: a corrupted state
    "m_drive_avail_0": (0x70, 0x70, 0x70, 0xFF),  # grey: not on Drive
    "m_drive_avail_1": (0x30, 0x80, 0xE0, 0xFF),  # blue: backed up on Drive
}

def png(size, rgba):
    r = size / 2
    rows = b"".join(b"\0" + b"".join(bytes(rgba) if (x + .5 - r) ** 2 + (y + .5 - r) ** 2 <= r * r else b"\0\0\0\0"
                                    for x in range(size)) for y in range(size))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))

for name, rgba in ICONS.items():
    with open("src/main/res/drawable/%s.png" % name, "wb") as f:
        f.write(png(48, rgba))
