#!/usr/bin/env python3
"""Writes the placeholder textures of the radial menu (res/raw): radial_menu is the ring, a grey
disc; radial_menu_icons is the icon sheet, one solid square per cell RadialMenu reads: touch-mode
icon green, quick-load offered yellow / not offered grey, sound cyan, FPS off dark red / on red,
pad highlight white, sector highlight orange. _low variants are half size; the _tv ring is bluish.
Run from the project root."""
from png import write_png

CLEAR = (0, 0, 0, 0)
CELLS = [((.5, 0, .75, .25), (0, 200, 0, 255)), ((0, 0, .5, .5), (240, 220, 0, 255)),
         ((0, .5, .5, 1), (120, 120, 120, 255)), ((.5, .25, .75, .5), (0, 200, 220, 255)),
         ((.5, .5, 1, .75), (120, 0, 0, 255)), ((.5, .75, 1, 1), (255, 40, 40, 255)),
         ((.75, 0, 1, .25), (255, 255, 255, 110)), ((.75, .25, 1, .5), (255, 140, 0, 110))]

def png(path, size, colour_at):
    write_png(path, size, size, lambda x, y: colour_at(x / size, y / size), 9)

def icons(x, y):
    for (u0, v0, u1, v1), colour in CELLS:
        if u0 + .01 <= x < u1 - .01 and v0 + .01 <= y < v1 - .01:
            return colour
    return CLEAR

for name, size, ring in (("", 128, (60, 60, 60, 200)), ("_low", 64, (60, 60, 60, 200)),
                         ("_tv", 128, (40, 50, 90, 200))):
    png(f"src/main/res/raw/radial_menu{name}.png", size,
        lambda x, y: ring if (x - .5) ** 2 + (y - .5) ** 2 <= .25 else CLEAR)
    png(f"src/main/res/raw/radial_menu_icons{name}.png", size, icons)
