#!/usr/bin/env python3
"""Builds GameScreen's resource files (i, b0, l, p, g0, m0..m11, s) into the directory
given as the only argument.  Standard library only; run by Maven at generate-resources:
    python3 src/res/make.py target/generated-resources/res
All multi-byte values are big-endian (java.io.DataInputStream).

Strings live in src/res/l.txt (one per line, escapes documented at its top):
  \\n new line, \\L U+0014 left align, \\R U+0015 label/value split (right align),
  \\C U+0016 centre, \\\\ backslash.  Each is written with writeUTF.
Key codes are MicroEmulator (default device) keyCode + 50:
  soft1 -6=44, soft2 -7=43, select -5=45, up -1=49, down -2=48, left -3=47,
  right -4=46, '0'..'9' = 98..107, '*' = 92, '#' = 85.
"""
import math
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))


def be(fmt, *v):
    return struct.pack('>' + fmt, *v)


# ---------------------------------------------------------------- strings (l)
def read_strings():
    out = []
    esc = {'n': '\n', 'L': '\u0014', 'R': '\u0015', 'C': '\u0016', '\\': '\\'}
    for line in open(os.path.join(HERE, 'l.txt'), encoding='utf-8').read().split('\n'):
        if line.startswith('# ') or line == '' and len(out) >= 182:
            continue
        s, i = '', 0
        while i < len(line):
            if line[i] == '\\':
                s += esc[line[i + 1]]
                i += 2
            else:
                s += line[i]
                i += 1
        out.append(s)
    assert len(out) == 182, len(out)
    return out


def utf(s):
    b = s.encode('utf-8')          # no U+0000 and no astral characters: same as modified UTF-8
    return be('H', len(b)) + b


# String groups: 0 = 0..157 (boot, never cleared), 1..3 empty, 4 = 158..181 (venue, ladder
# and result screens; loadStrings(4) in enterVenueMenu).  Every group starts at <= 181.
STR_GROUPS = [0, 158, 158, 158, 158, 182]

# ---------------------------------------------------------------- images (p, g0)
# palettes: one colour each (entry 0 is the transparent colour the code adds)
PALETTES = [0xFFFFFF, 0xE8D08A, 0xFF9020, 0x404040, 0x60B0FF, 0xC08050, 0x40A040, 0xE03030]
W, SAND, BALL, DARK, SKY, SKIN, GREEN, RED = range(8)


def frame_list():
    """(sprite codes, width, height, palette) in slot order; frame 77 (the only one with
    variants) is last so that a failing variant copy cannot shift the slots after it."""
    f = [((c,), 12, 12, BALL) for c in range(6)]                 # 0-5 ball spin
    f += [((6,), 10, 4, DARK)] + [((c,), 6, 6, W) for c in range(7, 12)]  # shadow, trail
    f += [((12,), 16, 16, W), ((13,), 8, 8, DARK), ((14,), 8, 8, BALL)]   # indicator, stars
    f += [((c,), 12, 12, SKIN) for c in range(15, 25)]           # 15-24 portraits / heads
    f += [((25,), 16, 16, SKY), ((26,), 16, 16, RED)]            # stage detail icons
    f += [((27,), 73, 100, BALL), ((28,), 64, 64, SKY)]          # intro sun, m0 texture (2^n)
    f += [((29, 30, 31, 32, 33, 34, 88, 89, 90, 91, 92), 16, 16, W)]  # codes no visible code names
    f += [((35,), 48, 16, DARK)]                                 # storm cloud
    f += [((c,), 16, 32, SKIN) for c in range(36, 53)]           # near-side bodies
    f += [((c,), 12, 24, SKIN) for c in range(53, 66)]           # far-side bodies
    f += [((66,), 16, 6, DARK)] + [((c,), 8, 8, SAND) for c in (67, 68, 69)]
    f += [((c,), 16, 16, W) for c in (70, 71, 72, 73)]           # speaker, blink
    f += [((74,), 104, 11, W), ((75,), 24, 24, GREEN), ((76,), 24, 24, GREEN)]  # digit strip
    f += [((c,), 36, 36, SKY) for c in range(78, 85)]            # venue icons
    f += [((85,), 36, 36, DARK), ((86,), 16, 16, W), ((87,), 2, 6, SKY)]
    f += [((77,), 14, 14, W, (1, 3, 2))]                         # box corner + rot90/270/180
    return f


def images():
    p = bytes([len(PALETTES)])
    for c in PALETTES:
        r, g, b = c >> 16, c >> 8 & 255, c & 255
        p += bytes([2]) + be('H', (r >> 3) << 11 | (g >> 2) << 5 | b >> 3)
    g0, code_slot, slot = b'', {}, 0
    for fr in frame_list():
        codes, w, h, pal = fr[:4]
        var = fr[4] if len(fr) > 4 else ()
        assert w * h < 29000
        g0 += be('HHB', w, h, pal) + bytes([1]) * (w * h) + bytes([len(var)]) + bytes(var)
        for c in codes:
            code_slot[c] = slot
        slot += 1 + len(var)
    assert sorted(code_slot) == list(range(93)) and slot <= 95
    return p, g0, [code_slot[c] for c in range(93)], slot


# ---------------------------------------------------------------- models (m<n>)
def quad(pts, n, two_sided=True, uv=None):
    """4 corners in strip order; returns (verts, strips, uvs)."""
    return [(p, n) for p in pts], [[0, 1, 2, 3]] + ([[0, 2, 1, 3]] if two_sided else []), uv


def box(sx, sy, sz, y0=0):
    verts, strips = [], []
    for ax in range(3):
        for sg in (-1, 1):
            n = [0, 0, 0]
            n[ax] = 127 * sg
            a, b = [k for k in range(3) if k != ax]
            pts = []
            for u, v in ((-1, -1), (1, -1), (-1, 1), (1, 1)):
                q = [0, 0, 0]
                q[ax], q[a], q[b] = sg, u, v
                pts.append((q[0] * sx, y0 + (q[1] + 1) * sy, q[2] * sz))
            base = len(verts)
            verts += [(p, tuple(n)) for p in pts]
            strips += [[base, base + 1, base + 2, base + 3], [base, base + 2, base + 1, base + 3]]
    return verts, strips, None


def model(verts, strips, uv=None, scale=65536):
    flags = 1 | (8 if uv else 0)                                  # normals [+ texcoords]
    d = be('b', flags) + be('i', scale) + (be('i', 65536) if uv else b'') + be('i', len(verts))
    for k, (p, n) in enumerate(verts):
        d += be('hhh', *p) + (be('hh', *uv[k]) if uv else b'') + be('bbb', *n)
    d += be('ii', sum(len(s) for s in strips), len(strips))
    for s in strips:
        d += be('i', len(s)) + b''.join(be('i', x) for x in s)
    return d


UP = (0, 127, 0)
MODELS = [
    quad([(-64, -64, 0), (64, -64, 0), (-64, 64, 0), (64, 64, 0)], (0, 0, 127),
         uv=[(0, 1), (1, 1), (0, 0), (1, 0)]) + (64,),            # 0 logo quad, texture 28
    quad([(-400, 0, -250), (400, 0, -250), (-400, 0, 250), (400, 0, 250)], UP),   # 1 sand court
    quad([(0, 20, -220), (0, 20, 220), (0, 60, -220), (0, 60, 220)], (127, 0, 0)),  # 2 net
    quad([(-4000, 0, -4000), (4000, 0, -4000), (-4000, 0, 4000), (4000, 0, 4000)], UP),  # 3 sea
    box(5, 32, 5),                                                # 4 net post
    quad([(-64, -64, 0), (64, -64, 0), (-64, 64, 0), (64, 64, 0)], (0, 0, 127)),  # 5 intro sun
    quad([(-2000, 0, -2000), (2000, 0, -2000), (-2000, 0, 2000), (2000, 0, 2000)], UP),  # 6 intro sea
    box(8, 90, 8),                                                # 7 palm trunk (venue 2)
    box(60, 4, 60, 100),                                          # 8 sun shade (venue 4)
    box(40, 20, 30),                                              # 9 rock (venue 5)
    box(20, 150, 20),                                             # 10 light tower (venue 6)
    box(30, 10, 30),                                              # 11 tower top (venue 6)
]


def model_bytes(m):
    verts, strips, uv = m[:3]
    return model(verts, strips, uv, 65536 // m[3] if len(m) > 3 else 65536)


# model groups per state (first, count): 0 boot, 1/2 intro, 3..6 extras of venues 2, 4, 5, 6
MODEL_STATES = [(0, 5), (5, 1), (6, 1), (7, 1), (8, 1), (9, 1), (10, 2)]

# ---------------------------------------------------------------- sounds (s)
# (notes as MIDI numbers, note length in ticks at 96 ticks per quarter) for sounds 0..10:
# intro, new game, match won, match lost, venue complete, (5 unused), hit, spike, pass,
# point over, tutorial whistle
SOUNDS = [([60, 64, 67, 72, 67, 72], 96), ([67, 72], 96), ([72, 76, 79, 84], 72),
          ([67, 63, 60], 120), ([60, 67, 72, 76, 79, 84], 72), ([60], 48), ([76], 24),
          ([84], 24), ([69], 24), ([72, 67], 48), ([88, 88], 36)]


def vlq(n):
    b = [n & 127]
    while n > 127:
        n >>= 7
        b.insert(0, n & 127 | 128)
    return bytes(b)


def midi(notes, ln):
    t = b'\x00\xff\x51\x03' + bytes([7, 161, 32])                 # tempo 500000 us
    t += b'\x00\xc0\x00'                                          # piano
    for n in notes:
        t += b'\x00' + bytes([0x90, n, 100]) + vlq(ln) + bytes([0x80, n, 0])
    t += b'\x00\xff\x2f\x00'
    return b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', len(t)) + t


# ---------------------------------------------------------------- menus and items
# items: id -> (type, value, state, text id).  type 1 submenu, 2 command, 3 game command,
# 4 toggle saveData[value], 5 slider saveData[value]; value 1 on 2/3 = ask first.
# state 0 shown, 1 grey, 2 hidden.
ITEMS = {
    0: (3, 0, 2, 13),    # Continue (shown by updateContinueItem when a run is saved)
    1: (3, 0, 0, 14),    # New game (value set to 1 at run time when a run is saved)
    2: (1, 1, 0, 15),    # Options -> menu 1
    3: (0, 0, 2, 61),    # placeholder replaced by item 16 in initMenu
    4: (1, 5, 0, 18),    # Records -> menu 5
    5: (2, 1, 0, 21),    # Exit (confirm)
    6: (1, 3, 0, 16),    # Help -> menu 3
    7: (2, 1, 0, 19),    # Reset records (confirm)
    8: (1, 4, 0, 17),    # About -> menu 4
    9: (2, 1, 0, 22),    # Enable sound? (asked at start-up)
    10: (4, 0, 0, 23),   # Sound on/off
    11: (2, 0, 0, 53),   # Resume
    12: (3, 1, 0, 54),   # Quit match (confirm)
    13: (2, 0, 0, 56),   # Back
    14: (2, 0, 0, 58),   # Yes
    15: (2, 0, 0, 59),   # No
    16: (2, 0, 0, 61),   # More games (hidden without X-Mrg-GMG-URL)
    17: (4, 1, 0, 24),   # Vibration on/off
    18: (5, 0, 0, 25),   # Volume bar
    19: (0, 0, 2, 82),   # unused
    20: (0, 0, 2, 82),   # unused
    21: (1, 10, 1, 62),  # Opponents -> menu 10 (enabled once venue 1 is open)
}
for k in range(10):
    ITEMS[22 + k] = (1, 11 + k, 1, 43 + k)   # opponent k -> menu 11+k (enabled once met)

# menus: id -> shorts {type, title string, ...}.  Type 0: count, item ids (-1 empty);
# type 1: source (1 string, 3 record table), text id; type 2: screen.
# Menu 0 before initMenu's one-time patch (16 after 3, 3 removed, 21 before 4); result:
# Continue, New game, Opponents, Records, Reset records, Options, Help, About, More games, Exit.
MENUS = {
    0: [0, 0, 11, 0, 1, 4, 7, 2, 6, 8, 3, 5, -1, -1],
    1: [0, 15, 3, 10, 17, 18],                 # Options
    2: [0, 63, 4, 11, 2, 6, 12],               # in-match menu
    3: [1, 16, 1, 66],                         # Help (+ string 60)
    4: [1, 17, 1, 67],                         # About
    5: [1, 18, 3, 27],                         # Records
    6: [1, 80, 1, 68],                         # update check (Select -> checkUpdate)
    7: [1, 81, 1, 69],                         # info
    8: [2, 64],                                # venue select
    9: [2, 65],                                # ladder
    10: [0, 62, 10] + list(range(22, 32)),     # Opponents
}
for k in range(10):
    MENUS[11 + k] = [1, 43 + k, 1, 70 + k]   # opponent screens


def menu_tables():
    defs, base = [], {}
    for mid in sorted(MENUS):
        base[mid] = len(defs)
        defs += MENUS[mid]
    assert len(defs) <= 126
    defs += [0] * (126 - len(defs))
    bases = [base.get(m, base[7]) for m in range(27)]
    items = []
    for k in range(32):
        items += ITEMS[k]
    return defs, bases, items


# ---------------------------------------------------------------- b0
VENUE_PAIRS = [(0, 1),                                            # own team (pair 0)
               (0, 1), (0, 2), (1, 2), (2, 3), (2, 3), (1, 3), (3, 4), (2, 4),
               (3, 4), (4, 5), (3, 5), (5, 6), (5, 6), (4, 6), (6, 7), (5, 7),
               (6, 7), (7, 8), (6, 8), (8, 9), (7, 9), (8, 9), (7, 8), (8, 9)]
# per state {loop, frame speed, first atlas index, frame count}: idle, bump, run, jump, dive
ANIMS = [(1, 40, 0, 4), (0, 60, 10, 4), (1, 40, 4, 6), (0, 60, 14, 6), (0, 60, 20, 4)]
ATLAS = [1, 2, 3, 2, 4, 5, 6, 7, 6, 5, 8, 9, 9, 8, 10, 11, 12, 12, 11, 10, 13, 13, 13, 1]
# 4 panel colours per venue 0..6, then the banner fade target
COLORS = [0x4090E0, 0x60B0FF, 0xE0A040, 0xFFC060, 0xFF8040, 0xFFB060, 0xC04080, 0xFF6090,
          0x20A0A0, 0x40D0C0, 0x2080C0, 0x60C0E0, 0x406080, 0x6080A0, 0x4060A0, 0x7090C0,
          0xE0B040, 0xFFD060, 0xC09030, 0xE0B050, 0x404060, 0x606080, 0x303050, 0x505070,
          0x402060, 0x604080, 0x301850, 0x503070, 0xFFFFFF, 0xFFFFFF, 0xFFE080, 0xFFE080]
VENUE_IMAGE_GROUP = [5, 5, 6, 7, 8, 6, 7]      # empty groups: all images are in group 0
WEATHER = [0, 0, 0, 3, 0, 6, 6]                # weatherType: 3 rain, 6 thunderstorm
SCORE_WEIGHTS = [100, 500, 250, 500, 100]
SKY_COLOURS = [0x80C0FF, 0xFFB070, 0x60D0FF, 0x708090, 0x90D0FF, 0x405060, 0x303040]


def ai_profile(k):                             # 0 weakest .. 9 strongest
    return [2000 + 150 * k, 900 - 60 * k, min(4, k // 2), min(3, k // 3),
            0 if k < 3 else 2400 - 180 * k, (20000 - 1500 * k) << 16 | (1000 - 70 * k),
            (k // 3) << 16, 0 if k < 2 else 4000 - 250 * k, 2000 - 150 * k,
            400 - 30 * k, 0 if k < 4 else 5000]


def tris(n, w, y0, dy):
    out = []
    for k in range(n):
        out += [k * w, y0, k * w + w // 2, y0 + dy, k * w + w, y0]
    return out


def scene(venue):
    def c(cmd, *a):
        return [cmd | len(a) << 8] + list(a)
    fx = 1 << 16
    s = c(1, 1, SKY_COLOURS[venue])
    s += c(26) + c(16, 0, 3) + c(34, 0x2060C0) + c(48, 0, -fx, 0) + c(27)       # sea
    s += c(26) + c(16, 0, 1) + c(34, 0xE8D08A) + c(27)                           # court
    s += c(26) + c(16, 1, 2) + c(34, 0xFFFFFF) + c(27)                           # net
    for z in (-225, 225):
        s += c(26) + c(16, 1, 4) + c(34, 0x806040) + c(48, 0, 0, z * fx) + c(27)
    extra = {2: [7], 4: [8], 5: [9], 6: [10, 11]}.get(venue, [])
    for m in extra:
        y = 180 if m == 11 else 0
        s += c(26) + c(16, 1, m) + c(34, 0x908070) + c(48, -500 * fx, y * fx, -320 * fx) + c(27)
    s += c(80) + c(26) + c(16, 2, 4) + c(34, 0xFF0000) + c(52, fx // 4, fx // 8, fx // 4) + c(27)
    return s + c(255)


def build_b0():
    b = bytearray(3335)

    def put(off, data):
        b[off:off + len(data)] = data
    ints = lambda v: b''.join(be('i', x) for x in v)
    put(512, b''.join(be('h', round(256 * math.sin(2 * math.pi * k / 256))) for k in range(256)))
    put(1024, bytes(x for p in VENUE_PAIRS for x in p))
    put(1074, bytes(17))                                  # head drawn over the far body
    put(1091, ints([0, -6] * 17))                         # head offset on far-side bodies
    put(1451, bytes([1] * 5))
    put(1456, bytes(x for a in ANIMS for x in a))
    put(1476, bytes(ATLAS + [1] * (36 - len(ATLAS))))
    put(1512, ints(COLORS))
    put(1640, bytes(VENUE_IMAGE_GROUP))
    put(1647, ints(WEATHER))
    put(1675, ints(SCORE_WEIGHTS))
    put(1843, ints(x for k in range(10) for x in ai_profile(k)))
    put(2339, ints(tris(4, 32, 0, 18)))
    put(2435, ints(tris(6, 22, 0, -12)))
    put(2579, ints(tris(8, 15, 30, -16)))
    rows = []
    for k in range(12):                                  # intro model: pos (0.001), rot (deg)
        a = 2 * math.pi * k / 12
        rows += [0, round(100 * math.sin(a)), 0, round(15 * math.sin(a)), round(25 * math.cos(a)), 0]
    put(2771, ints(rows))
    put(3059, ints([0, 0, 0, 5, 10, 0, 0, -10, 0, -5, 10, 0, 0, 0, 0]))
    rows = []
    for k in range(9):                                   # match fly-by: camera, target (1/256)
        a = 2 * math.pi * k / 9
        rows += [round(30720 * math.cos(a)), 10240 + 2560 * (k % 3), round(30720 * math.sin(a)),
                 0, 1280, 0]
    put(3119, ints(rows))
    chunks = []
    for v in range(7):
        sc = ints(scene(v))
        chunks.append((0, len(b), len(sc)))
        b += sc
    return bytes(b), chunks


# literal b0 chunks, recorded as chunk triples 0..19 (only triples 25..31 are read)
FIXED_CHUNKS = [(0, 1024), (1024, 50), (1074, 17), (1091, 136), (1227, 104), (1331, 68),
                (1399, 52), (1451, 5), (1456, 20), (1476, 36), (1512, 128), (1640, 7),
                (1647, 28), (1675, 20), (1843, 440), (2339, 96), (2435, 144), (2579, 192),
                (2771, 288), (3059, 60), (3119, 216)]

# key groups, dataTable[0..18]
KEYS = [49, 100,           # up: arrow up, '2'
        48, 106,           # down: arrow down, '8'
        45, 44, 103,       # select: select (dt[4], injected by hideNotify), left soft, '5'
        43, 43,            # pause: right soft (also Back in menus)
        45, 44, 103, 43,   # skip intro: select, left soft, '5', right soft
        46, 104,           # right: arrow right, '6'
        47, 102,           # left: arrow left, '4'
        45, 103]           # match action (toss/serve/jump): select, '5'


def main():
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    w = lambda name, data: open(os.path.join(out, name), 'wb').write(data)

    strings = read_strings()
    l = b''
    offs = []
    for k, s in enumerate(strings):
        offs.append(len(l))
        l += utf(s)
    offs.append(len(l))
    w('l', l)

    p, g0, code_slot, nslots = images()
    w('p', p)
    w('g0', g0)
    for k in range(1, 14):  # the other image groups are empty: all frames are in g0
        w('g%d' % k, b'')

    for k, m in enumerate(MODELS):
        w('m%d' % k, model_bytes(m))

    snd = [midi(*x) for x in SOUNDS]
    w('s', b''.join(snd))

    b0, scenes = build_b0()
    w('b0', b0)

    dt = list(KEYS) + STR_GROUPS + [0] + [nslots] * 14 + code_slot
    dt += [11, 0] + list(range(11))
    dt += [s[0] for s in MODEL_STATES] + [s[1] for s in MODEL_STATES]
    defs, bases, items = menu_tables()
    dt += defs + bases + items
    assert len(dt) == 441, len(dt)
    cs = [offs[g] for g in STR_GROUPS[:5]]
    soff = [sum(len(x) for x in snd[:k]) for k in range(11)]
    cs += soff + [len(x) for x in snd]
    tri = [(0, o, n) for o, n in FIXED_CHUNKS] + [(0, 0, 0)] * (25 - len(FIXED_CHUNKS)) + scenes
    cs += [x for t in tri for x in t]
    assert len(cs) == 123
    w('i', bytes([1] * 11) + b''.join(be('h', x) for x in dt) + b''.join(be('i', x) for x in cs))


if __name__ == '__main__':
    main()
