#!/usr/bin/env python3
"""Writes the placeholder bitmaps of the main screens into res/drawable: one solid shape each,
in colours that tell them apart (no art). Run from anywhere: python3 tools/main_drawables.py"""
import os
from png import write_png

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res", "drawable")

def png(name, w, h, rgb, shape):
    inside = lambda x, y: shape == "rect" or (x - w / 2 + .5) ** 2 + (y - h / 2 + .5) ** 2 <= (min(w, h) / 2) ** 2
    write_png(os.path.join(OUT, name + ".png"), w, h, lambda x, y: tuple(rgb) + ((255,) if inside(x, y) else (0,)), 9)

png("ic_launcher", 48, 48, (0x00, 0x89, 0x7B), "circle")      # app icon: teal disc
png("ic_notif", 24, 24, (0xFF, 0xFF, 0xFF), "circle")         # notification icons are white
png("ic_notif_l", 24, 24, (0xFF, 0xFF, 0xFF), "circle")
png("con_ds", 32, 32, (0x45, 0x5A, 0x64), "rect")             # a ROM without its own icon
png("ic_folder_black_24dp", 24, 24, (0xC6, 0x8A, 0x00), "rect")  # a folder: amber
png("ico_mark", 24, 24, (0x2E, 0x7D, 0x32), "circle")         # any other entry: green disc
# Screen layouts, by layout index; the TV set is larger and has two more.
LAYOUTS = [("ls_11", (0x1E, 0x88, 0xE5)), ("ls_x1", (0x8E, 0x24, 0xAA)), ("p11", (0xE5, 0x39, 0x35)),
           ("lsas", (0xFB, 0x8C, 0x00)), ("lsfs", (0x43, 0xA0, 0x47)), ("pl", (0x00, 0xAC, 0xC1)),
           ("pr", (0x6D, 0x4C, 0x41))]
for i, (name, rgb) in enumerate(LAYOUTS):
    if i < 5:
        png("ic_layout_" + name, 48, 32, rgb, "rect")
    png("ic_layout_" + name + "_tv", 72, 48, rgb, "rect")
