#!/usr/bin/env python3
"""Writes the 20 level resources into src/main/resources/r/ in the format Track reads (see Track's
doc comment). Each level is one line of segments laid left to right from its start, the floor
starting at y 0 (y grows downwards):
  f<w>      flat floor, w px long
  u<h> d<h> the floor steps up / down h px: a wall to jump up, or a drop
  r<w>:<h>  a ramp w px long that climbs h px (a negative h goes down)
  p<w>      a pit w px wide with nothing below: whatever falls in is lost
  t<w>      a tunnel w px long and 24 px high: only pieces of size 1 get through
  x         the exit, on the floor just ahead
and the contents, placed at this point (where the last segment ended) or just behind it:
  b<n>      n captives hanging behind it on ropes, low enough to be rolled into
  i<n>      n fruit in a row on the floor behind it
  g<h>      bonus fruit behind it, h px above the floor
  s         a friend (a secret) standing behind it; at most three a level
  h<t>      a hint of type t here (Hint lists the types)
  l<h>      a leaf h px above the floor, spanning the next 116 px (over a pit it is a bridge)
  m<x>:<y>  a path object going to and fro between x, y px from behind here, where it starts,
            and behind here
  o<v> k<v> a monster crawling to and fro on the floor from 200 to 80 px behind it at v px/s
            (negative: leftwards first); k is a thorny one, which hits
Every level is closed by walls at both ends. Levels 1-20 get longer, with higher steps, wider pits
and more tunnels and monsters; level 1 is the gentle tutorial with one of each kind and most hints.
A level's captives, path objects and items are at most 9, so that with the start blob the survivors
are at most 10. Run: python3 tools/make_levels.py"""
import math, os, struct

R = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'r')
IDS = [25600, 21504, 33792, 29696, 17408, 26624, 22528, 34816, 30720, 18432, 27648, 23552, 35840,
       31744, 19456, 28672, 24576, 36864, 32768, 20480]
CAPTIVE, FRUIT, BONUS, SECRET, HINT, LEAF, PATH, OBSTACLE = range(1, 9)  # content kinds

LEVELS = [
    'f60 h0 f80 h1 f180 i3 f100 b1 h5 f40 h3 u20 f100 h4 f140 r160:30 h2 f220 s f80 h10 f60 l0'
    ' m80:40 p80 f260 o-30 f180 g40 h6 u40 f160 h11 f140 b1 f60 x f220',
    'f300 b1 f160 p40 f200 i2 u30 f240 b1 f100 h10 f140 p50 f220 o-30 s d30 f220 x f100',
    'f300 i3 r180:50 f160 b2 s f140 r200:-70 f200 l0 p50 f200 u40 g50 f240 b1 f100 m0:60 f100 s x'
    ' f100',
    'f260 b2 f180 i2 t140 f100 h9 f100 h8 u30 f420 k-40 f100 p50 f200 b1 f160 t180 f120 s f100 x'
    ' f100',
    'f260 u40 f200 i3 u40 f220 b2 f160 d80 f200 o40 l0 p60 f200 u50 s f240 b1 g40 f200 x f100',
    'f260 i2 r160:40 f140 u30 f240 b2 f160 p60 f200 u50 f420 k40 r200:-60 f160 b1 s f200 l0 p50'
    ' f220 m0:60 f100 s x f100',
    'f300 i3 p50 f200 b1 f160 p60 f200 u40 f260 o-40 f100 p70 f200 b2 s f160 d50 f200 l0 p60 f220'
    ' g40 s x f100',
    'f260 i2 r200:60 f140 b2 f160 r160:-50 f160 m0:70 p60 f180 r240:70 f160 u40 f480 k-40 b1 f160'
    ' d80 f220 s x f100',
    'f260 b2 f160 t160 f180 i3 u50 f260 o40 f100 p60 f180 b1 s f160 t200 f160 u40 f240 b2 f160'
    ' t160 f220 s x f100',
    'f260 i2 u60 f200 u60 f220 b2 f160 s l0 p70 f200 u50 f200 d100 f420 k40 b1 f160 u60 f260 g50'
    ' p60 f220 s x f100',
    'f260 i2 u40 f200 b2 f160 r200:50 f200 m100:0 p70 f200 u60 f200 t160 f200 d80 f160 b2 s f160'
    ' l0 p70 f200 o-40 f120 u50 f240 s x f100',
    'f300 i2 p70 f200 b2 f160 u50 f420 k-40 f100 p80 f200 r200:-60 f200 s l0 p70 f200 b2 f160 u60'
    ' f260 o40 f100 p80 f220 g40 d40 f200 s x f100',
    'f260 i2 r220:70 f160 b2 f160 p70 f200 r240:-90 f160 s u60 f420 k40 b2 f160 r200:60 f200'
    ' m0:80 p80 f200 d60 f160 u50 f240 s x f100',
    'f260 b2 f160 t180 f160 i2 u60 f260 o-40 f100 p70 f200 b2 s f160 t200 f180 u50 f420 k40 f100'
    ' p80 f200 b2 f160 t200 f160 d60 f220 s x f100',
    'f260 u70 f200 i2 u70 f220 b3 f160 l0 p80 f200 d120 f200 s u70 f420 k-40 f100 p80 f200 b2'
    ' f160 u70 f200 d60 f200 g40 p70 f220 s x f100',
    'f260 r200:60 f160 b3 f160 u60 f260 o40 f100 p90 f200 t180 f180 u70 f220 r240:-80 f160 b2 s'
    ' f160 m0:80 p90 f200 u60 f420 k-40 f100 p80 f220 i2 s x f100',
    'f300 i2 p80 f200 b3 f160 l0 p90 f200 u70 f420 k-40 f100 p90 f200 b2 s f160 d70 f200 p90 f200'
    ' u60 f260 o40 f100 p90 f200 b2 f160 p80 f220 s x f100',
    'f260 i2 r240:80 f160 b3 f160 p90 f200 r240:-100 f160 s u70 f420 k40 f100 p90 f200 r260:90'
    ' f160 b2 f160 d100 f200 m0:80 p90 f200 u60 f240 g40 s x f100',
    'f260 b3 f160 t200 f180 u70 f420 k-40 f100 p90 f200 b2 s f160 t220 f180 u80 f260 o40 f100'
    ' p100 f200 b3 f160 t200 f180 u70 f260 l0 p90 f220 i1 s x f100',
    'f260 u80 f200 b3 s f160 l0 p100 f200 u80 f200 t200 f180 d120 f420 k40 f100 p100 f200 s'
    ' r240:80 f160 b3 f160 u80 f420 k-40 f100 p100 f200 t220 f180 i2 u80 f240 g40 s x f100',
]


def rect(x0, y0, x1, y1):
    return [(x0, y0), (x1, y0), (x1, y1), (x0, y1)]


def record(points):
    """A convex polygon as Outline.getPolyData lays it out: a 5-short header (5, min x, max x,
    min y, max y), then per edge its endpoints, x-min, x-max, y-min, y-max and 5."""
    xs = [p[0] for p in points]
    ys = [p[1] for p in points]
    out = [5, min(xs), max(xs), min(ys), max(ys)]
    for i, (ax, ay) in enumerate(points):
        bx, by = points[(i + 1) % len(points)]
        out += [ax, ay, bx, by, min(ax, bx), max(ax, bx), min(ay, by), max(ay, by), 5]
    return out


def build(spec):
    x, floor, top = 0, 0, []
    pieces, tunnels, contents, exit_ = [], [], [], None
    for token in spec.split():
        kind, arg = token[0], token[1:]
        if kind == 'f' or kind == 't':
            w = int(arg)
            pieces.append((x, floor, x + w, floor))
            if kind == 't':
                tunnels.append((x, x + w, floor))
            x += w
        elif kind == 'u':
            floor -= int(arg)
        elif kind == 'd':
            floor += int(arg)
        elif kind == 'r':
            w, h = map(int, arg.split(':'))
            pieces.append((x, floor, x + w, floor - h))
            floor -= h
            x += w
        elif kind == 'p':
            x += int(arg)
        elif kind == 'x':
            exit_ = (x + 30, floor - 12)
        elif kind == 'b':
            contents += [(CAPTIVE, [x - 20 - 30 * i, floor - 60, 48]) for i in range(int(arg))]
        elif kind == 'i':
            contents += [(FRUIT, [x - 16 - 22 * i, floor - 14]) for i in range(int(arg))]
        elif kind == 'g':
            contents.append((BONUS, [x - 16, floor - int(arg)]))
        elif kind == 's':
            contents.append((SECRET, [x - 30, floor]))
        elif kind == 'h':
            contents.append((HINT, [x, floor - 10, int(arg)]))
        elif kind == 'l':
            contents.append((LEAF, [x + 58, floor - int(arg)]))
        elif kind == 'm':
            dx, dy = map(int, arg.split(':'))
            contents.append((PATH, [x - 30 + dx, floor - 12 - dy, x - 30, floor - 12, 50, 800]))
        elif kind == 'o' or kind == 'k':
            contents.append((OBSTACLE, [x - 140, floor - 12, int(arg), int(kind == 'k'), 60]))
        top += [floor]
    base = max(top) + 200
    sky = min(top) - 320
    polys = [rect(-40, sky, 0, base)]
    polys += [[(x0, y0), (x1, y1), (x1, base), (x0, base)] for x0, y0, x1, y1 in pieces]
    polys += [rect(x0, sky, x1, y - 24) for x0, x1, y in tunnels]
    polys += [rect(x, sky, x + 40, base)]
    origin_x, origin_y = -60, sky - 40
    cols = max(2, math.ceil((x + 60 - origin_x) / 240))
    rows = max(2, math.ceil((base + 20 - origin_y) / 240))
    count = lambda *kinds: len([c for c in contents if c[0] in kinds])
    items = count(FRUIT, BONUS)
    assert count(CAPTIVE, PATH, FRUIT, BONUS) <= 9 and count(SECRET) <= 3, spec
    out = [items, cols, rows, origin_x, origin_y, 30, -12, exit_[0], exit_[1], len(polys)]
    for p in polys:
        rec = record(p)
        out += [len(rec)] + rec
    out += [len(contents)]
    for kind, numbers in contents:
        out += [kind, len(numbers)] + numbers
    return struct.pack('>%dh' % len(out), *out)


if __name__ == '__main__':
    os.makedirs(R, exist_ok=True)
    for id_, spec in zip(IDS, LEVELS):
        with open(os.path.join(R, str(id_)), 'wb') as f:
            f.write(build(spec))
