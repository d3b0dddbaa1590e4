#!/usr/bin/env python3
"""Writes the binary assets DraSticActivity installs into the data folder:
usrcheat.dat, LC_default.dat, drastic_bios.zip. Run: python3 tools/make_assets.py
(gdb.dat, game_database.xml, the two BIOS placeholders and shaders/ are plain files beside it.)"""
import os, struct, zipfile, zlib

HERE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")

# usrcheat.dat, the R4 cheat file layout (all numbers little-endian):
#   0x000 "R4 CheatCode", 00 01 00 00, database name (to 0x4C), encoding tag at 0x4C (55 73 41 59 =
#         UTF-8), 0x50: 1 = database enabled; zeros to 0x100.
#   0x100 index, 16 bytes a game: game code (4), checksum (u32), offset of the game entry (u32),
#         4 zero bytes; an all-zero entry ends it.
#   game entry: name, zero-terminated and padded with zeros to 4 bytes; u16 item count (folders and
#         cheats, those in folders included); bytes 00 F0 (master code on); 8 u32 master code;
#         then the items.
#   folder: u16 number of cheats that follow in it; 00 10 (00 11: only one of them may be on);
#         name 0 note 0, padded to 4.
#   cheat: u16 size in words of what follows this word; 00 00 (00 01: on); name 0 note 0 padded to
#         4; u32 number of code words; the code words (Action Replay code: address, value pairs).
# The checksum is the one R4 kernels compute: the CRC-32 of the ROM's first 512 bytes, inverted.
# The example games stand for ROMs whose header holds only the title at 0, the game code at 0x0C
# and maker code "01" at 0x10, zeros elsewhere.

def pad4(b):
    return b + b"\0" * (4 - len(b) % 4)

def cheat(name, note, codes, on=False):
    body = pad4(name.encode() + b"\0" + note.encode()) + struct.pack("<I", len(codes)) \
        + b"".join(struct.pack("<I", c) for c in codes)
    return struct.pack("<HBB", len(body) // 4, 0, 1 if on else 0) + body, 1

def folder(name, note, cheats, one_only=False):
    head = struct.pack("<HBB", len(cheats), 0, 0x11 if one_only else 0x10) + pad4(name.encode() + b"\0" + note.encode())
    return head + b"".join(c[0] for c in cheats), 1 + len(cheats)

def game(title, items):
    return pad4(title.encode()) + struct.pack("<HBB", sum(i[1] for i in items), 0, 0xF0) + b"\0" * 32 \
        + b"".join(i[0] for i in items)

def checksum(title, code):
    header = title.encode()[:12].ljust(12, b"\0") + code.encode() + b"01"
    return ~zlib.crc32(header.ljust(512, b"\0")) & 0xFFFFFFFF

GAMES = [
    ("DEMO", "DraStic Example", [
        cheat("Infinite health", "Health stays full", [0x2212ABC0, 0x00000064]),
        folder("Money", "Choose any", [
            cheat("Max money", "999999", [0x0213C000, 0x000F423F]),
            cheat("No money", "", [0x0213C000, 0x00000000])]),
        folder("Start at level", "Only one can be on", [
            cheat("Level 1", "", [0x1213D000, 0x00000001]),
            cheat("Level 5", "", [0x1213D000, 0x00000005]),
            cheat("Level 9", "Last level", [0x1213D000, 0x00000009])], one_only=True),
        cheat("Walk through walls", "Hold R", [0x94000130, 0xFEFF0000, 0x1213E004, 0x00000001,
                                                 0xD2000000, 0x00000000])]),
    ("DMO2", "Second Example", [
        cheat("Moon jump", "Hold A", [0x94000130, 0xFFFE0000, 0x2213F000, 0x00000200,
                                      0xD2000000, 0x00000000])]),
]

header = b"R4 CheatCode\0\1\0\0" + b"DraStic example cheats".ljust(0x3C, b"\0") + b"\x55\x73\x41\x59\x01"
header = header.ljust(0x100, b"\0")
entries = [game(title, items) for _, title, items in GAMES]
offset = 0x100 + 16 * (len(GAMES) + 1)
index = b""
for (code, title, _), entry in zip(GAMES, entries):
    index += code.encode() + struct.pack("<II", checksum(title, code), offset) + b"\0" * 4
    offset += len(entry)
with open(os.path.join(HERE, "usrcheat.dat"), "wb") as f:
    f.write(header + index + b"\0" * 16 + b"".join(entries))

# LC_default.dat: a screen layout in the format of EmuSettings.saveLayoutConfig (big-endian,
# version 7): both screens side by side and the controls around them, for an 800x480 screen.
def rect(x, y, w, h):
    return struct.pack(">hhhh", x, y, w, h)

lc = struct.pack(">i", 7) + rect(0, 60, 400, 300) + rect(400, 60, 400, 300) + bytes([0, 0])
lc += rect(10, 330, 140, 140) + rect(650, 330, 140, 140) + rect(0, 0, 120, 50) + rect(680, 0, 120, 50)
lc += rect(420, 430, 80, 40) + rect(300, 430, 80, 40)  # start, select
lc += bytes([1] * 6)                                     # face buttons, d-pad, L, R, start, select shown
lc += rect(360, 0, 80, 34) + rect(440, 0, 80, 34) + rect(10, 170, 140, 140)  # menu, fast forward, stick
lc += bytes([1, 1, 0]) + bytes([0] * 4) + struct.pack(">i", 0)  # stick hidden; options; no background
with open(os.path.join(HERE, "LC_default.dat"), "wb") as f:
    f.write(lc)

# drastic_bios.zip: the two BIOS placeholders, with a fixed date so the file does not change.
with zipfile.ZipFile(os.path.join(HERE, "drastic_bios.zip"), "w") as z:
    for name in ("drastic_bios_arm7.bin", "drastic_bios_arm9.bin"):
        with open(os.path.join(HERE, name), "rb") as f:
            z.writestr(zipfile.ZipInfo(name, (2020, 1, 1, 0, 0, 0)), f.read())
