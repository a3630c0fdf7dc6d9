#!/usr/bin/env python3
"""Makes the game's placeholder data files in data/ (run once by hand; the build packs data/ as it is).

Art is plain flat colour, one colour per image; frame tables (.gmapper, .ckj) use SpriteAnimation's
format: a frame count, then per frame source x, y, width, height and signed x, y offsets.
Mensajes.dat and sf.g are kept as written and made, not by this script.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "data")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(name, width, height, rgb):
    """A flat-colour opaque PNG."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    row = b"\0" + bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) * width
    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def frames(rows):
    """One animation: (source x, source y, width, height, x offset, y offset) a frame."""
    return bytes([len(rows)]) + b"".join(struct.pack(">BBBBbb", *r) for r in rows)


def menus():
    png("logo.png", 96, 56, 0xd08020)
    png("lz.png", 104, 30, 0x4c6a00)
    png("background.png", 112, 120, 0x2a3a4a)
    png("titulo.png", 110, 26, 0xc8a040)
    png("missionBook.png", 16, 16, 0x8899aa)
    # 0 in-game menu hint, 1 spare, 2 left soft key, 3 right soft key, 4 briefing mark
    write("missionBook.gmapper", frames([(0, 0, 8, 8, 0, 0), (0, 0, 8, 8, 0, 0), (0, 0, 12, 14, 0, 0),
                                         (0, 0, 12, 14, 0, 0), (0, 0, 5, 6, 0, 0)]))


if __name__ == "__main__":
    menus()
