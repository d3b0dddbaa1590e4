"""The one PNG writer of the placeholder scripts: w x h RGBA pixels, colour_at(x, y) -> 4 ints."""
import struct, zlib

def write_png(path, w, h, colour_at, level=-1):
    rows = b"".join(b"\0" + b"".join(bytes(colour_at(x, y)) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows, level)) + chunk(b"IEND", b""))
