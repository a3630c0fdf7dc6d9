#!/usr/bin/env python3
"""Makes the game's placeholder data files in data/ (run once by hand; the build packs data/ as it is).

Art is plain flat colour, one colour per image (the HUD sheet: a band per kind of mark); frame tables
(.gmapper, .ckj) use SpriteAnimation's format: a frame count, then per frame source x, y, width, height and
signed x, y offsets.
Mensajes.dat and sf.g are kept as written and made, not by this script.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "data")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(name, width, height, rgb, bands=()):
    """A flat-colour opaque PNG; bands: (first row, colour) pairs, each colouring the rows from its first row on."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    colours = [rgb] * height
    for top, colour in bands:
        colours[top:] = [colour] * (height - top)
    rows = b"".join(b"\0" + bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255]) * width for c in colours)
    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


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


def anim(count, width, height, x=0, y=0):
    return [(0, 0, width, height, x, y)] * count


def sprites():
    # bands: HUD ground (rows 0-19), portraits (20-37), current-hero marks (38-39), weapons and shots (40-45), alarm
    png("game_display.png", 128, 66, 0x3c4630, ((20, 0xc89870), (38, 0xf0e040), (40, 0xe8e8e8), (46, 0xe03020)))
    # 0 HUD ground, 2 loading bar block and sniper shot, 4 alarm blink; 1, 5 weapons, 6-8 current-hero marks, 9, 11 portraits
    hud = [(0, 0, 128, 20, 0, 0), (0, 40, 6, 6, 12, 12), (0, 40, 4, 6, 12, 2), (0, 0, 4, 4, 0, 0), (0, 46, 20, 20, 0, 0),
           (0, 40, 6, 6, 12, 12), (0, 38, 20, 2, 0, 18), (0, 38, 20, 2, 0, 18), (0, 38, 20, 2, 0, 18),
           (0, 20, 11, 18, 1, 1), (0, 20, 11, 18, 1, 1), (0, 20, 11, 18, 1, 1)]
    write("gameDisplay.gmapper", frames(hud))
    png("commandosD.png", 32, 32, 0x7fd07f)
    # walk, run, crouch, idle, crawl out, crawl in, passage out, passage in, climb, death, fire, special
    for name, width, height in (("gbR.ckj", 10, 22), ("sniperAll.ckj", 9, 23), ("spyAll.ckj", 11, 21)):
        write(name, b"".join(frames(a) for a in (
            anim(4, width, height), anim(4, width, height), anim(2, width + 2, 14), anim(2, width, height),
            anim(3, 16, 8), anim(3, 16, 8), anim(3, width, height), anim(3, width, height), anim(2, width, height),
            anim(3, 22, 8), anim(2, width, height), anim(2, width, height))))
    png("gSoldierAll.png", 32, 32, 0xd06050)
    # walk, stand, shoot, fall, watch alert (near, far)
    write("gSoldierAll.ckj", b"".join(frames(a) for a in (
        anim(4, 10, 22), anim(2, 10, 22), anim(2, 10, 22), anim(3, 22, 6), anim(2, 10, 22), anim(2, 10, 22))))
    png("explosion1.png", 40, 40, 0xffa020)
    write("eExplosion.ckj", frames([(0, 0, s, s, s, 0) for s in (12, 20, 28, 36, 40)]))
    png("moon.png", 12, 12, 0xf0f0d0)
    png("game-icons.png", 8, 8, 0xffe040)
    write("gameIcons.ckj", frames(anim(6, 7, 7)))
    png("sight.png", 4, 20, 0xff3030)
    png("Francia_Tile.png", 112, 112, 0x8a6a42)
    png("Interior_Tile.png", 112, 128, 0x5a6e8c)


def coord(world):
    """A layout coordinate that Co.scaleCoord turns into this world coordinate."""
    value = world * 100000 // 72727
    while value * 72727 // 100000 < world:
        value += 1
    return value


# map characters: tile id, type, flags (8 mark, 4 effect, 2 upper pass, 1 floor), remap id, height, width
TILES = {
    "_": (2, 0, 1, 2, 0, 15),     # floor of the hero's row
    "=": (3, 1, 0, 3, 0, 15),     # ground
    "#": (4, 1, 0, 4, 0, 15),     # wall
    "H": (150, 19, 0, 150, 0, 15),  # ladder
    "T": (151, 20, 0, 151, 0, 15),  # ladder top marker
    "K": (164, 19, 1, 164, 0, 0),   # ladder's top tile, a floor at its top edge
    "~": (5, 0, 1, 5, 0, 0),        # floor walked on at its top edge
    "D": (152, 4, 0, 152, 0, 15),   # door with a linked door
    "P": (154, 9, 0, 154, 0, 15),   # passage
    "S": (156, 13, 0, 157, 0, 15),  # switch, off
    "s": (157, 13, 0, 156, 0, 15),  # switch, on
    "G": (158, 11, 0, 160, 0, 15),  # closed door, hero's row
    "g": (160, 0, 1, 158, 0, 15),   # open door, hero's row
    "F": (161, 11, 0, 162, 0, 15),  # closed door, head row
    "f": (162, 0, 0, 161, 0, 15),   # open door, head row
    "C": (163, 3, 0, 163, 0, 15),   # crawl space
    "L": (182, 0, 0, 182, 0, 15),   # lamp of a watch
}


def tileset():
    records = [(1, 0, 0, 1, 0, 0), (47, 1, 0, 47, 0, 15)] + list(TILES.values())
    out = b""
    for tile, kind, flags, remap, height, width in records:
        file_id = tile + 1 if tile < 243 else tile + 3
        out += struct.pack(">hBBhBB", file_id, kind, flags, remap + 1, coord(height), coord(width))
    # the table holds 265 records: the rest repeat an unused tile
    out += struct.pack(">hBBhBB", 257, 85, 0, 0, 0, 0) * (265 - len(records))
    write("tileset.bin", out)


def level(stage, number, rows, day, heroes, soldiers=(), guards=(), watches=(), portals=(), links=(), triggers=(),
          entries=(), feet=15):
    """Writes m_S_L.BIN and E_S_L.gmapper. heroes: commando, sniper, spy as (tile x, tile y) or None;
    soldiers/guards: (x, y, patrol end x) in tiles, watches: (x, y, tiles left, tiles right); portals and links:
    pairs of tiles; triggers: door tiles a switch opens; entries: (kind, v1, v2, v3, x, y) in tiles; feet: how
    many pixels below the top of their row heroes, soldiers and watches stand (16 on a floor walked at its top edge)."""
    width = 24
    grid = b"".join(bytes(255 if c == " " else TILES[c][0] for c in row.ljust(width)) for row in rows)
    write("m_%d_%d.BIN" % (stage, number), struct.pack(">hh", len(rows), width) + grid)
    out = bytes([1 if day else 0, 0])
    for hero in heroes:
        out += struct.pack(">hh", *((coord(hero[0] * 16 + 8), coord(hero[1] * 16 + feet)) if hero else (0, 0)))
    for group in (soldiers, guards):
        out += bytes([len(group)])
        for x, y, end in group:
            out += struct.pack(">Bhhhh", 0, coord(x * 16 + 8), coord(y * 16 + feet), coord(end * 16 + 8), 0)
    out += bytes([len(watches)])
    for x, y, left, right in watches:
        out += struct.pack(">BBBhh", 0, left * 16 * 100000 // 72727 // 16, right * 16 * 100000 // 72727 // 16,
                           coord(x * 16 + 8), coord(y * 16 + feet))
    out += bytes([0])
    for pairs in (portals, links):
        out += bytes([len(pairs)]) + b"".join(bytes([a[0], a[1], b[0], b[1]]) for a, b in pairs)
    out += bytes([len(triggers)]) + b"".join(struct.pack(">hh", x * 22, y * 22) for x, y in triggers)
    out += bytes([len(entries)])
    for kind, v1, v2, v3, x, y in entries:
        # Co.loadLevelLayout moves the objectives of the first level one tile left
        x += 1 if kind == 1 and number == 0 else 0
        out += struct.pack(">BBBBhh", kind, v1, v2, v3, x * 22, y * 22)
    write("E_%d_%d.gmapper" % (stage, number), out)


def levels():
    """Stage 0, levels 0-5 (Co.levelLimits). Heroes stand in row 6 (feet on its floor tiles), their heads in
    row 5: doors, passages, switches and notes sit in the head row. An upper floor reached by a ladder is a row
    of tiles walked on at their top edge, the ladder's top tile among them; the ladder rises one tile above it,
    under its top marker, so a hero who climbs off stands with his head at the marker; its foot ends a tile above
    a lower floor of the same kind, where a hero climbing down stops. Objective entries:
    (1, type, value, text, x, y), type 0 reach a place, 1 work switch number value, 2 pass the door of trigger
    value, 3 kill the soldier of kind value."""
    ground = "=" * 24
    floor = "#" + "_" * 22 + "#"
    # 1: walking, a note, a soldier out of reach
    level(0, 0, ["", "", "", "         #______#", "         ========", "", floor, ground],
          True, [(2, 6), (3, 6), (4, 6)], soldiers=[(11, 3, 14)],
          entries=[(0, 4, 0, 0, 13, 5), (1, 0, 0, 0, 21, 6), (1, 0, 0, 10, 16, 6)])
    # 2: a ladder up, a door that leads up, night
    level(0, 1, ["", "", "   T", "   H         #", "   K~~~~~~~~~~", "   H   D", "#  H" + " " * 19 + "#", "~" * 24],
          False, [(1, 6), (2, 6), (5, 6)], guards=[(18, 6, 21)], links=[((7, 5), (10, 2))],
          entries=[(0, 1, 0, 0, 5, 2), (1, 0, 0, 3, 11, 3), (1, 0, 0, 0, 12, 6)], feet=16)
    # 3: a switch opens a locked door; a linked door leads round to the door only the spy opens (from its right)
    level(0, 2, ["", "", "", "", "", "     S    F D   F   D", "#_________G__#__G______#", ground],
          True, [(1, 6), (2, 6), (3, 6)], triggers=[(10, 5), (16, 5)], links=[((12, 5), (20, 5))],
          entries=[(3, 1, 0, 0, 5, 5), (1, 1, 0, 1, 0, 0), (1, 2, 1, 2, 0, 0), (1, 0, 0, 0, 14, 6),
                   (0, 2, 0, 0, 7, 5)])
    # 4: a passage and a crawl space under a wall, a soldier behind them
    level(0, 3, ["", "", "", "", "            #", "   P        #       P", "#___________C__________#", ground],
          True, [(1, 6), (2, 6), (5, 6)], soldiers=[(18, 6, 21)], portals=[((3, 5), (20, 5))],
          entries=[(0, 6, 0, 0, 15, 5), (1, 0, 0, 5, 22, 6)])
    # 5: a watch with its lamp, a switch for the lights, a guard to kill, night
    level(0, 4, ["", "", "           L", "", "", "  S     #", floor, ground],
          False, [(1, 6), (2, 6), (3, 6)], guards=[(19, 6, 21)], watches=[(11, 3, 3, 3)],
          entries=[(3, 3, 0, 0, 2, 5), (1, 3, 1, 0, 0, 0), (1, 0, 0, 9, 22, 6), (0, 13, 0, 0, 6, 5)])
    # 6: the last soldier and the way out
    level(0, 5, ["", "", "", "", "", "      #", floor, ground],
          True, [(1, 6), (2, 6), (3, 6)], soldiers=[(13, 6, 17)],
          entries=[(1, 3, 0, 0, 0, 0), (1, 0, 0, 8, 22, 6), (0, 15, 0, 0, 20, 5)])


if __name__ == "__main__":
    menus()
    sprites()
    tileset()
    levels()
