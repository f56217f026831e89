#!/usr/bin/env python3
"""Writes every resource file the game loads into src/main/resources/:
logo.png, ubi_e700.png, sound, font_spr, Game_text, mm, c, a, b, spr.

Run by hand from the project root: python3 tools/makeres.py  (the build does not run it).
The art is blank placeholders: one-colour boxes and triangles, silent MIDI files. Only the
font has real (3x5 pixel) glyphs. Formats: packs, sprite sheets, maps, objects and scripts as
GameCanvas reads them (loadResource, SpriteSheet.load, loadStageAssets, spawnObjects, runScript).
All multi-byte values are little-endian except inside PNG and MIDI.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def pack(entries):
    # u16 count (= entries + 1), count u32 offsets relative to the end of the table, then data.
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return struct.pack('<H%dI' % len(offs), len(offs), *offs) + b''.join(entries)


def png(w, h, rgb):
    # Indexed PNG, one palette entry, every pixel index 0.
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    raw = (b'\0' + b'\0' * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', struct.pack('>I', rgb)[1:]) + chunk(b'IDAT', zlib.compress(raw))
            + chunk(b'IEND', b''))


# Smallest valid silent MIDI: format 0, one track, 96 ticks per beat, only end-of-track.
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'


# ---- Sprite sheets (spec section 1)

def box(w, h, c):
    return (w, h, bytes([c]) * (w * h))


def shape(w, h, c, inside):
    return (w, h, bytes(c if inside(x, y) else 0 for y in range(h) for x in range(w)))


def sheet(mods, pals, frames, anims, flags=2, pos=None):
    # mods: (w, h, pixels); pos: atlas (x, y) per module, default side by side in one row.
    if pos is None:
        pos, x = [], 0
        for m in mods:
            pos.append((x, 0))
            x += m[0]
    out = bytearray([flags, len(mods)])
    for (w, h, _), (x, y) in zip(mods, pos):
        out += bytes([x, y, w, h])
    out += struct.pack('<BH', len(pals), len(pals[0]))
    for p in pals:
        out += struct.pack('<%dI' % len(p), *p)
    for m in mods:
        out += m[2]
    out.append(len(frames))
    for parts in frames:
        out.append(len(parts))
        for m, dx, dy, fl in parts:
            out += struct.pack('<BbbB', m, dx, dy, fl)
    out += struct.pack('<H', len(anims))
    for steps in anims:
        out += bytes([len(steps)] + steps)
    return bytes(out)


def person(argb):
    # 12x16 body with its foot point as origin; frame 1 bobs 1 px; frame 2 lies down;
    # frame 3 raises a hand (used by the script actor's wave).
    mods = [box(12, 16, 1), box(16, 6, 1), box(2, 4, 1)]
    frames = [[(0, -6, -16, 0)], [(0, -6, -15, 0)], [(1, -8, -6, 0)], [(0, -6, -16, 0), (2, 6, -20, 0)]]
    return mods, [[0, argb]], frames


def sprites():
    out = []
    for argb in (0xFF2040FF, 0xFFE02020):          # 0 player (blue), 1 enemy (red)
        mods, pals, frames = person(argb)
        out.append(sheet(mods, pals, frames[:3], [[0], [0, 1], [2]]))
    # 2 items: supplies, ammo, checkpoint flag, exit door (top-left origins), shot (centre).
    out.append(sheet([box(8, 8, 1), box(8, 8, 2), box(8, 12, 3), box(16, 16, 4), box(2, 2, 2)],
                     [[0, 0xFF20C020, 0xFFFFE000, 0xFFFFFFFF, 0xFF00E0E0]],
                     [[(0, 0, 0, 0)], [(1, 0, 0, 0)], [(2, 0, 0, 0)], [(3, 0, 0, 0)], [(4, -1, -1, 0)]],
                     [[0], [1], [2], [3], [4]]))
    out.append(sheet([box(16, 16, 1)], [[0, 0xFF8B5A2B]], [[(0, 0, 0, 0)]], [[0]]))   # 3 crate
    mods, pals, frames = person(0xFF20A040)          # 4 script actor: stand, walk, wave
    out.append(sheet(mods, pals, frames, [[0], [0, 1], [3, 0, 3, 0]]))
    out.append(sheet([box(4, 4, 1), box(2, 2, 1)], [[0, 0xFFFFD040]],               # 5 spark
                     [[(0, -2, -2, 0)], [(1, -1, -1, 0)]], [[0, 1]]))
    # 6 HUD: 45 animations, most empty. 33..35 arrows, 41 message marker (bottom-centre origin),
    # 43 rank star, 44 panel icon at (0, 0).
    down = lambda x, y: abs(x - 3) * 2 <= 6 - y
    hud_mods = [shape(7, 7, 1, down), shape(7, 7, 2, down), shape(7, 7, 3, down), shape(7, 7, 1, down),
                shape(7, 7, 1, lambda x, y: abs(x - 3) + abs(y - 3) <= 3), box(22, 20, 4)]
    hud_frames = [[(0, -3, -3, 0)], [(1, -3, -3, 0)], [(2, -3, -3, 0)], [(3, -3, -7, 0)],
                  [(4, -3, -3, 0)], [(5, 0, 0, 0)]]
    hud_anims = [[] for _ in range(45)]
    hud_anims[33], hud_anims[34], hud_anims[35] = [0], [1], [2]
    hud_anims[41], hud_anims[43], hud_anims[44] = [3], [4], [5]
    out.append(sheet(hud_mods, [[0, 0xFFFFFF00, 0xFFFF8000, 0xFF00FFFF, 0xFF808080]], hud_frames, hud_anims))
    for _ in range(2):                               # 7, 8 unused: one transparent pixel
        out.append(sheet([box(1, 1, 0)], [[0]], [[(0, 0, 0, 0)]], [[0]]))
    return out


# ---- Font: frame c - 32 for c in 32..126. Glyphs 3x5 (a few wider) in a 6 px cell whose top
# row stays empty, so the ink's bottom row is the cell's bottom row (baseline - 1).
# Lowercase letters reuse the uppercase shapes. Space is an empty 3 px module.
GLYPHS = """
! #/#/#/./# " #.#/#.#/.../.../... # .#.#./#####/.#.#./#####/.#.#. $ .##/#../.#./..#/##.
% #.#/..#/.#./#../#.# & .#./#.#/.#./#.#/.## ' #/#/././. ( .#/#./#./#./.# ) #./.#/.#/.#/#.
* .../#.#/.#./#.#/... + .../.#./###/.#./... , ./././#/# - .../.../###/.../... . ././././#
/ ..#/..#/.#./#../#.. 0 ###/#.#/#.#/#.#/### 1 .#./##./.#./.#./### 2 ###/..#/###/#../###
3 ###/..#/.##/..#/### 4 #.#/#.#/###/..#/..# 5 ###/#../###/..#/### 6 ###/#../###/#.#/###
7 ###/..#/..#/.#./.#. 8 ###/#.#/###/#.#/### 9 ###/#.#/###/..#/### : ./#/./#/. ; ./#/./#/#
< ..#/.#./#../.#./..# = .../###/.../###/... > #../.#./..#/.#./#.. ? ###/..#/.##/.../.#.
@ .##/#.#/#.#/#../.## A .#./#.#/###/#.#/#.# B ##./#.#/##./#.#/##. C .##/#../#../#../.##
D ##./#.#/#.#/#.#/##. E ###/#../##./#../### F ###/#../##./#../#.. G .##/#../#.#/#.#/.##
H #.#/#.#/###/#.#/#.# I ###/.#./.#./.#./### J ..#/..#/..#/#.#/.#. K #.#/#.#/##./#.#/#.#
L #../#../#../#../### M #...#/##.##/#.#.#/#...#/#...# N #..#/##.#/#.##/#..#/#..#
O .#./#.#/#.#/#.#/.#. P ##./#.#/##./#../#.. Q .#./#.#/#.#/##./.## R ##./#.#/##./#.#/#.#
S .##/#../.#./..#/##. T ###/.#./.#./.#./.#. U #.#/#.#/#.#/#.#/### V #.#/#.#/#.#/#.#/.#.
W #...#/#...#/#.#.#/##.##/#...# X #.#/#.#/.#./#.#/#.# Y #.#/#.#/.#./.#./.#. Z ###/..#/.#./#../###
[ ##/#./#./#./## \\ #../#../.#./..#/..# ] ##/.#/.#/.#/## ^ .#./#.#/.../.../... _ .../.../.../.../###
` #./.#/../../.. { .##/.#./##./.#./.## | #/#/#/#/# } ##./.#./.##/.#./##. ~ ..../.#.#/#.#./..../....
"""


def font():
    tok = GLYPHS.split()
    shapes = dict(zip(tok[0::2], tok[1::2]))
    mods, pos = [], []
    for c in range(32, 127):
        ch = chr(c)
        rows = shapes.get(ch.upper(), '.../.../.../.../...').split('/')
        w = len(rows[0])
        assert len(rows) == 5 and all(len(r) == w for r in rows), ch
        px = bytes(w) + bytes(1 if r[x] == '#' else 0 for r in rows for x in range(w))
        mods.append((w, 6, px))
        pos.append(((c - 32) % 16 * 6, (c - 32) // 16 * 6))
    frames = [[(i, 0, 0, 0)] for i in range(95)]
    pals = [[0, 0xFFFFFFFF], [0, 0xFFFFFF00], [0, 0xFFFF4500]]   # white, selected, highlight
    return sheet(mods, pals, frames, [[i] for i in range(95)], flags=0, pos=pos)


# ---- Menu background and store icon (/mm)

def menus():
    bg = sheet([box(128, 160, 0)], [[0xFF101848], [0xFF103018]],
               [[(0, -64, -80, 0)], [(0, -64, -80, 0)]], [[0], [1]], flags=0)
    icon = sheet([box(16, 6, 1), box(16, 6, 2)], [[0, 0xFFFF8000, 0xFFFFFFFF]],
                 [[(1, 0, 0, 0)], [(0, 0, 0, 0)]], [[0, 1]], flags=0)
    return [bg, icon]


# ---- Tilesets (/c): A, flags A, B, flags B, C, flags C, D, flags D

def tilesets():
    def ground(p0, p1):   # module 0 floor, module 1 wall, stacked vertically
        return sheet([box(8, 8, 0), box(8, 8, 1)], [p0, p1], [[(0, 0, 0, 0)], [(1, 0, 0, 0)]],
                     [[0], [1]], flags=0, pos=[(0, 0), (0, 8)])
    empty = sheet([box(8, 8, 0)], [[0], [0]], [[(0, 0, 0, 0)]], [[0]], flags=0)
    a = ground([0xFF505A50, 0xFF202820], [0xFF3A5030, 0xFF1A2818])   # palette 1: level 3
    b = ground([0xFF8A7A58, 0xFF403828], [0xFF6A6A78, 0xFF282830])
    return [a, bytes([0, 12]), b, bytes([0, 12]), empty, bytes([0]), empty, bytes([0])]


# ---- Levels: 32x24 maps with a wall border and inner walls (rectangles of tiles, inclusive).
# Layout of every level: left room (start), a gap at the bottom of wall x=10 into the middle
# room, a gap at the top of wall x=21 into the right room, passage x 22..23 past wall y=15 down to
# the exit in the bottom-right corner. Every corridor is at least 2 tiles wide.
W, H = 32, 24
WALLS = [(10, 1, 10, 15), (21, 8, 21, 22), (3, 8, 7, 8), (24, 15, 30, 15)]


def level_map():
    m = bytearray(W * H)
    for y in range(H):
        for x in range(W):
            border = x in (0, W - 1) or y in (0, H - 1)
            inner = any(x0 <= x <= x1 and y0 <= y <= y1 for x0, y0, x1, y1 in WALLS)
            m[y * W + x] = 1 if border or inner else 0
    return bytes(m)


def maps():
    out = []
    for _ in range(5):
        out += [struct.pack('<HHBhh', W, H, 2, 0, 1), level_map(), bytes(W * H),
                struct.pack('<HHBh', W, H, 1, -1), bytes(W * H), bytes(W * H)]
    return out


def rec(*f):
    # Object record: u8 field count, then s16 fields kind, slot, x, y, params...
    return bytes([len(f)]) + struct.pack('<%dh' % len(f), *f)


def script_pack(*scripts):
    # Byte 0 is skipped by startScript; then u16 length + opcodes per script.
    return b'\0' + b''.join(struct.pack('<H', len(s)) + s for s in scripts)


def cmd(c, a):
    return bytes([43, c, a])


def level0():
    objs = (rec(0, 1, 40, 40, 1)                                  # player (foot point)
            + rec(100, 2, 112, 40, 152, 40, 152, 160, 112, 160)   # path: 4 points, loops
            + rec(0, 3, 112, 40, 100, 2, 0, 0, 30)                # enemy on path 2
            + rec(1, 4, 56, 96, 0, 5)                             # supplies pickup, 5
            + rec(1, 5, 24, 152, 1, 10)                           # ammo pickup, 10
            + rec(4, 6, 88, 96, 80, 16)                           # checkpoint, zone spans middle room
            + rec(2, 7, 80, 128, 16, 56, 0, 940)                  # message 0 in the gap, marks 9 for 40 frames
            + rec(103, 8, 168, 8, 16, 56, 0)                      # script 0 in the top gap
            + rec(8, 9, 224, 160, 16, 16)                         # exit door
            + rec(0, 10, 224, 80, 100, 0, 1, 1, 30)               # enemy, group 1, starts disabled, no path
            + rec(202, 11, 8, 120, 0))                            # crate
    s0 = (cmd(0, 0) + cmd(9, 0) + cmd(2, 1)                       # cutscene, scriptControl, script camera
          + struct.pack('<BhhB', 11, 128, 0, 10)                  # camera to (128, 0) in 10 frames
          + struct.pack('<BBBBhhB', 21, 0, 0, 4, 200, 48, 0)      # actor slot 0, sprite 4, anim 0
          + struct.pack('<BBhh', 31, 0, 220, 48)                  # destination 20 px right
          + bytes([33, 0, 1, 26, 0, 1, 42, 20])                   # walk, walk anim, wait 20
          + bytes([26, 0, 2, 41, 0, 22, 0])                       # wave, wait for it, remove
          + cmd(7, 1) + cmd(3, 0) + cmd(2, 0) + cmd(10, 0) + cmd(0, 1))
    return objs, script_pack(s0)


def level_plain(path):
    objs = (rec(0, 1, 40, 40, 1) + rec(100, 2, *path)
            + rec(0, 3, path[0], path[1], 100, 2, 0, 0, 30) + rec(8, 4, 224, 160, 16, 16))
    return objs, script_pack(bytes([42, 1]))


def objects():
    levels = [level0(), level_plain((112, 40, 152, 40, 152, 160, 112, 160)),
              level_plain((104, 120, 160, 120)), level_plain((200, 40, 232, 40, 232, 96, 200, 96)),
              level_plain((112, 48, 112, 168))]
    return [part for lv in levels for part in lv]


# ---- Texts (/Game_text): entry 0 UI (indices 0..66), 1 level titles + messages, 2 briefings,
# 3 credits header. Each string ends with a 0 byte.
UI = [
    'Loading...', '-', 'Enable sound?', 'Press 5',                   # 0..3
    'New game', 'Continue', 'Missions', 'More games', 'Sound',       # 4..8 (main menu)
    'Help', 'Credits', 'Exit',                                       # 9..11 (also screen headers)
    'Resume', 'Restart', 'Quit', 'Exit game',                        # 12..15 (pause menu)
    'Retry', '-', 'Yes', 'No',                                       # 16 (game over), 18/19 soft keys
    '-', '-', '-', '-', '-', 'On', 'Off',                            # 20..24 unused, 25/26
    'Back', 'Select', 'Next', '-', '-', '-',                         # 27..29 soft keys, 30..32 unused
    'MISSION 1', 'MISSION 2', 'MISSION 3', 'MISSION 4', 'MISSION 5',  # 33..37 mission select
    'Move with the arrow keys or 2, 4, 6 and 8. Press 5 to fire. Pick up supplies and ammo, '
    'touch the checkpoint flag and reach the exit door. The right soft key pauses the game.',  # 38
    'A rebel army has seized the border region and cut every road to the capital. Command has '
    'no time for a full assault, so a small squad is sent in alone. Move fast, stay out of sight '
    'and strike where the enemy is weak. Pick up supplies and ammunition in the field, mark each '
    'checkpoint you reach and find the way out of every zone. Five missions stand between the '
    'rebels and the capital. Good luck, soldier.',                   # 39 intro story
    'Mission complete', 'Keep training', 'Well done', 'Outstanding!',  # 40, 41..43 ranks
    'Time', 'Kills', 'Pickups', 'Score', 'Rank', 'Results',          # 44..49
    'GAME OVER', 'Restarts',                                         # 50, 51
    'Easy', 'Normal', 'Hard', 'Elite', '-',                          # 52..55 difficulty, 56 unused
    'A tactical action game', 'New difficulty\nunlocked: Elite',     # 57 intro line, 58 bonus hint
    'Are you sure?', '-', '-',                                       # 59, 60/61 unused
    'Congratulations! You have completed all five missions and the border region is free again. '
    'Thank you for playing.',                                        # 62 campaign end
    'MISSION', 'COMPLETE', 'MISSION FAILED', '-',                    # 63/64, 65, 66 unused
]
# Level L is mission {0: 1, 1: 2, 3: 3, 2: 4, 4: 5} in play order (drawMissionTitle).
IN_PLAY = ['Mission 1: Training', 'Mission 2: Outpost', 'Mission 4: Depot', 'Mission 3: Bridge',
           'Mission 5: Extraction', 'Reach the exit']                # 5 + message id 0
BRIEFINGS = ['Training. Pick up supplies and ammo, touch the checkpoint flag and reach the exit.',
             'Get past the outpost patrol and reach the exit.',
             'Slip past the guard at the depot and reach the exit.',
             'Cross the bridge under guard and reach the exit.',
             'Reach the extraction point in the far corner.']
CREDITS = ['RECON SQUAD\n', 'VERSION^\n', '\nPLACEHOLDER ART\n', 'AND SOUND\n']


def texts():
    assert len(UI) == 67
    return [b''.join(s.encode('iso-8859-1') + b'\0' for s in e) for e in (UI, IN_PLAY, BRIEFINGS, CREDITS)]


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        'logo.png': png(64, 32, 0xE08020), 'ubi_e700.png': png(64, 32, 0x3060C0),
        'sound': pack([MIDI] * 6), 'font_spr': pack([font()]), 'Game_text': pack(texts()),
        'mm': pack(menus()), 'c': pack(tilesets()), 'a': pack(maps()), 'b': pack(objects()),
        'spr': pack(sprites()),
    }
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-12s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
