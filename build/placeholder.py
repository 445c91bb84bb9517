#!/usr/bin/env python3
"""Writes a placeholder icon: a 48x48 PNG holding one solid circle of the given colour.
Usage: placeholder.py OUT.png RRGGBB"""
import struct, sys, zlib

out, colour = sys.argv[1], bytes.fromhex(sys.argv[2])
n = 48
rows = b""
for y in range(n):
    rows += b"\0" + b"".join(colour + (b"\xff" if (x - 23.5) ** 2 + (y - 23.5) ** 2 < 22 ** 2 else b"\0")
                             for x in range(n))
def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", n, n, 8, 6, 0, 0, 0)) \
      + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")
open(out, "wb").write(png)
