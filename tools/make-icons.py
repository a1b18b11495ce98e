#!/usr/bin/env python3
"""Writes the placeholder PNG icons the code uses as notification/action-bar/status icons:
one solid shape each on a transparent background (RGBA PNG, zlib + struct only).
Run from the project root: python3 tools/make-icons.py"""
import struct
import zlib

OUT = "src/main/res/drawable/"


def png(path, size, inside, rgb):
    rows = b""
    for y in range(size):
        rows += b"\0" + b"".join(bytes(rgb + (255,)) if inside(x + 0.5, y + 0.5, size) else b"\0\0\0\0"
                                 for x in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def disc(x, y, s):
    return (x - s / 2) ** 2 + (y - s / 2) ** 2 <= (s * 0.42) ** 2


def cross(x, y, s):
    m, w = s * 0.2, s * 0.09
    return m <= x <= s - m and m <= y <= s - m and (abs(x - y) <= w or abs(x + y - s) <= w)


def square(x, y, s):
    return s * 0.15 <= x <= s * 0.85 and s * 0.15 <= y <= s * 0.85


png(OUT + "ic_launcher_notification.png", 24, disc, (0, 137, 123))     # teal disc
png(OUT + "ic_clear_white_24dp.png", 24, cross, (255, 255, 255))      # white X for the dark action bar
png(OUT + "pac_check_off.png", 48, square, (198, 40, 40))             # red square: anti-theft off
