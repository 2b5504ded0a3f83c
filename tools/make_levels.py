#!/usr/bin/env python3
"""Writes the 20 level resources into src/main/resources/r/ in the format Track reads (see Track's
doc comment). Each level is one line of segments laid left to right from its start, the floor
starting at y 0 (y grows downwards):
  f<w>      flat floor, w px long
  u<h> d<h> the floor steps up / down h px: a wall to jump up, or a drop
  r<w>:<h>  a ramp w px long that climbs h px (a negative h goes down)
  p<w>      a pit w px wide with nothing below: whatever falls in is lost
  t<w>      a tunnel w px long and 24 px high: only pieces of size 1 get through
  b<n>      n loose blobs lie on the floor just behind this point, to be picked up
  x         the exit, on the floor just ahead
Every level is closed by walls at both ends. Levels 1-20 get longer, with higher steps, wider pits
and more tunnels; level 1 is the gentle tutorial. Run: python3 tools/make_levels.py"""
import math, os, struct

R = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'r')
IDS = [25600, 21504, 33792, 29696, 17408, 26624, 22528, 34816, 30720, 18432, 27648, 23552, 35840,
       31744, 19456, 28672, 24576, 36864, 32768, 20480]
LOOSE = 1  # content kind: a loose blob at x, y

LEVELS = [
    'f300 b1 f160 u20 f240 r160:30 f220 b1 f180 d40 f220 x f100',
    'f300 b1 f160 p40 f200 u30 f240 b1 f160 p50 f220 d30 f220 x f100',
    'f300 r180:50 f160 b2 f140 r200:-70 f200 p50 f200 u40 f240 b1 f200 x f100',
    'f260 b2 f180 t140 f200 u30 f260 p50 f200 b1 f160 t180 f220 x f100',
    'f260 u40 f200 u40 f220 b2 f160 d80 f200 p60 f200 u50 f240 b1 f200 x f100',
    'f260 r160:40 f140 u30 f240 b2 f160 p60 f200 u50 f220 r200:-60 f160 b1 f200 p50 f220 x f100',
    'f300 p50 f200 b1 f160 p60 f200 u40 f260 p70 f200 b2 f160 d50 f200 p60 f220 x f100',
    'f260 r200:60 f140 b2 f160 r160:-50 f160 p60 f180 r240:70 f160 u40 f240 b1 f160 d80 f220 x f100',
    'f260 b2 f160 t160 f180 u50 f260 p60 f180 b1 f160 t200 f160 u40 f240 b2 f160 t160 f220 x f100',
    'f260 u60 f200 u60 f220 b2 f160 p70 f200 u50 f200 d100 f200 b1 f160 u60 f260 p60 f220 x f100',
    'f260 u40 f200 b2 f160 r200:50 f200 p70 f200 u60 f200 t160 f200 d80 f160 b2 f160 p70 f200 u50 f240 x f100',
    'f300 p70 f200 b2 f160 u50 f260 p80 f200 r200:-60 f200 p70 f200 b2 f160 u60 f260 p80 f220 d40 f200 x f100',
    'f260 r220:70 f160 b2 f160 p70 f200 r240:-90 f160 u60 f220 b2 f160 r200:60 f200 p80 f200 d60 f160 u50 f240 x f100',
    'f260 b2 f160 t180 f160 u60 f260 p70 f200 b2 f160 t200 f180 u50 f260 p80 f200 b2 f160 t200 f160 d60 f220 x f100',
    'f260 u70 f200 u70 f220 b3 f160 p80 f200 d120 f200 u70 f260 p80 f200 b2 f160 u70 f200 d60 f200 p70 f220 x f100',
    'f260 r200:60 f160 b3 f160 u60 f260 p90 f200 t180 f180 u70 f220 r240:-80 f160 b2 f160 p90 f200 u60 f260 p80 f220 x f100',
    'f300 p80 f200 b3 f160 p90 f200 u70 f260 p90 f200 b2 f160 d70 f200 p90 f200 u60 f260 p90 f200 b2 f160 p80 f220 x f100',
    'f260 r240:80 f160 b3 f160 p90 f200 r240:-100 f160 u70 f260 p90 f200 r260:90 f160 b2 f160 d100 f200 p90 f200 u60 f240 x f100',
    'f260 b3 f160 t200 f180 u70 f260 p90 f200 b2 f160 t220 f180 u80 f260 p100 f200 b3 f160 t200 f180 u70 f260 p90 f220 x f100',
    'f260 u80 f200 b3 f160 p100 f200 u80 f200 t200 f180 d120 f200 p100 f200 r240:80 f160 b3 f160 u80 f260 p100 f200 t220 f180 u80 f240 x f100',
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
    pieces, tunnels, blobs, exit_ = [], [], [], None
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
        elif kind == 'b':
            blobs += [(x - 20 - 24 * i, floor - 12) for i in range(int(arg))]
        elif kind == 'x':
            exit_ = (x + 30, floor - 12)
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
    items = 0  # the item total: the level holds no items yet
    out = [items, cols, rows, origin_x, origin_y, 30, -12, exit_[0], exit_[1], len(polys)]
    for p in polys:
        rec = record(p)
        out += [len(rec)] + rec
    out += [len(blobs)]
    for bx, by in blobs:
        out += [LOOSE, 2, bx, by]
    return struct.pack('>%dh' % len(out), *out)


if __name__ == '__main__':
    os.makedirs(R, exist_ok=True)
    for id_, spec in zip(IDS, LEVELS):
        with open(os.path.join(R, str(id_)), 'wb') as f:
            f.write(build(spec))
