#!/usr/bin/env python3
"""Writes the placeholder textures of the on-screen controller (res/raw): one solid shape each,
grey when idle, orange when pressed. dpad_N: a cross (0 idle, 1-8 a direction held);
padbuttons_0/1: the button sheet idle/pressed; cursor_0/1: the stick cursor idle/pressed.
_low variants are half size. Run from the project root."""
from png import write_png

IDLE, PRESSED, CLEAR = (150, 150, 150, 200), (255, 140, 0, 230), (0, 0, 0, 0)

def png(path, size, inside, colour):
    write_png(path, size, size, lambda x, y: colour if inside(x / size, y / size) else CLEAR, 9)

cross = lambda x, y: 1 / 3 <= x < 2 / 3 or 1 / 3 <= y < 2 / 3
full = lambda x, y: True
disc = lambda x, y: (x - .5) ** 2 + (y - .5) ** 2 <= .25
for low, size in (("", 64), ("_low", 32)):
    for n in range(9):
        png(f"src/main/res/raw/dpad_{n}{low}.png", size, cross, PRESSED if n else IDLE)
    for n in range(2):
        png(f"src/main/res/raw/padbuttons_{n}{low}.png", size, full, PRESSED if n else IDLE)
for n in range(2):
    png(f"src/main/res/raw/cursor_{n}.png", 32, disc, PRESSED if n else IDLE)
