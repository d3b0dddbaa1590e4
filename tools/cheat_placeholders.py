#!/usr/bin/env python3
"""Writes the cheat screens' placeholder icons (one solid shape each) into src/main/res/drawable:
cheat_0/cheat_1 (grey square = off, green square = on) and the folder icons (triangle down =
collapsed, up = expanded; black for the light phone theme, white for the dark TV theme)."""
import os
from png import write_png

def png(path, size, colour, inside):
    write_png(path, size, size, lambda x, y: colour if inside(x, y) else (0, 0, 0, 0))

out = os.path.join(os.path.dirname(__file__), "..", "src", "main", "res", "drawable")
square = lambda x, y: 3 <= x < 21 and 3 <= y < 21
down = lambda x, y: 4 <= y < 14 and abs(x - 8.5) <= (13 - y) * 0.8
up = lambda x, y: 4 <= y < 14 and abs(x - 8.5) <= (y - 4) * 0.8
png(os.path.join(out, "cheat_0.png"), 24, (128, 128, 128, 255), square)
png(os.path.join(out, "cheat_1.png"), 24, (46, 160, 67, 255), square)
for name, colour in (("black", (0, 0, 0, 255)), ("white", (255, 255, 255, 255))):
    png(os.path.join(out, "ic_expand_more_%s_18dp.png" % name), 18, colour, down)
    png(os.path.join(out, "ic_expand_less_%s_18dp.png" % name), 18, colour, up)
