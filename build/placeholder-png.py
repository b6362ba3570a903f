#!/usr/bin/env python3
"""Writes a small placeholder PNG: one solid shape (a filled circle) in one colour.
Usage: placeholder-png.py OUT.png RRGGBB [SIZE]"""
import struct, sys, zlib

def png(path, rgb, size=48):
    r, g, b = (int(rgb[i:i + 2], 16) for i in (0, 2, 4))
    c, rad = (size - 1) / 2, size / 2 - 1
    rows = b""
    for y in range(size):
        rows += b"\0" + b"".join(struct.pack("4B", r, g, b, 255 if (x - c) ** 2 + (y - c) ** 2 <= rad * rad else 0)
                                 for x in range(size))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

if __name__ == "__main__":
    png(sys.argv[1], sys.argv[2], int(sys.argv[3]) if len(sys.argv) > 3 else 48)
