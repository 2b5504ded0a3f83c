#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the files /r/<id> in ResourceLoader's
format (blank placeholder art: each sprite set is one plain colour, its frames only sizes and
offsets), the sine table, the blank tunes and the named PNGs. Run it from anywhere:
python3 tools/make_resources.py"""
import math, os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
R = os.path.join(ROOT, 'r')


def rid(group, index):
    return group << 10 | index


def put(id_, data):
    os.makedirs(R, exist_ok=True)
    with open(os.path.join(R, str(id_)), 'wb') as f:
        f.write(data)


def shorts(*values):
    return struct.pack('>%dh' % len(values), *values)


def sprites(id_, colour, frames):
    """frames: (offsetX, offsetY, width, height); all frames share the blank image at 0,0."""
    w = max([f[2] for f in frames] + [1])
    h = max([f[3] for f in frames] + [1])
    out = struct.pack('>I', colour) + shorts(w, h, len(frames))
    for ox, oy, fw, fh in frames:
        out += shorts(ox, oy, 0, 0, fw, fh, 0, 0, 0, 0)
    put(id_, out)


def palette(id_, *colours):
    put(id_, shorts(len(colours)) + b''.join(struct.pack('>I', c) for c in colours))


def animations(id_, anims):
    """anims: (loop, [(sprite, ms), ...])"""
    out = shorts(len(anims))
    for loop, frames in anims:
        out += shorts(loop, len(frames))
        for sprite, ms in frames:
            out += shorts(sprite, ms)
    put(id_, out)


def png(name, w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    with open(os.path.join(ROOT, name + '.png'), 'wb') as f:
        f.write(data)


def midi(id_):
    """A blank tune: one bar of silence at 96 ticks a beat."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'
    put(id_, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


CLEAR = 0x00000000


def screens():
    # Sine quarter for TrigMath: 64 samples at half steps, scaled by 256 (the table adds 4 bits).
    put(rid(6, 0), shorts(*[int(round(math.sin((i + 0.5) * math.pi / 128) * 256)) for i in range(64)]))

    # Progress bar geometry (never drawn): the bar sits offsetY + height + 5 below the centre.
    sprites(rid(1, 1), CLEAR, [(-60, 30, 120, 0)])
    palette(rid(1, 5), 0xFF000000)
    palette(rid(1, 6), 0xFFFFFFFF)
    # Soft-key bar: left cap, tile, right cap; then the up and down scroll arrows.
    sprites(rid(1, 2), 0xFFE0A040, [(0, 0, 6, 18), (0, 0, 8, 18), (0, 0, 6, 18), (-5, 0, 10, 6), (-5, 0, 10, 6)])
    animations(rid(1, 7), [(1, [(0, 1000)])])

    # Fonts: no glyph art, text is drawn with the phone's font; one frame gives the line height.
    for id_ in (rid(7, 0), rid(4, 1), rid(4, 0), rid(2, 10)):
        sprites(id_, CLEAR, [(0, 0, 8, 12)])
    for index, colour in ((2, 0xFFFFFF00), (3, 0xFF00FFFF), (4, 0xFF5A3100), (5, 0xFF000000)):
        palette(rid(7, index), colour)

    # Dialog panel 8195: [0] full, [1] small, [2] mid, [3] unused; [4]/[5] the text box anchors
    # (box from height + [4].offsetY + [4].height down to height + [5].offsetY, x [4].offsetX,
    # width [4].width); [6] hint panel, [7] its small frame; [8]/[9] the hint box anchors, taken
    # from the bottom-right corner.
    sprites(rid(8, 3), 0xFFF4E8C0, [(-110, -265, 220, 200), (-40, -185, 80, 40), (-80, -225, 160, 120), (0, 0, 0, 0),
                                    (20, -260, 200, 10), (0, -70, 0, 0),
                                    (-235, -135, 230, 100), (-150, -100, 60, 30), (-230, -130, 220, 5), (0, -40, 0, 0)])
    animations(rid(8, 1), [(0, [(7, 60), (6, 60)]), (1, [(6, 1000)]), (0, [(6, 60), (7, 60)]),
                           (0, [(1, 60), (2, 60), (0, 60)]), (1, [(0, 1000)]), (0, [(2, 60), (1, 60)])])

    # Title: the header fills the screen from the bottom; menuFrames[0] ends the title area at 76.
    sprites(rid(4, 3), 0xFF9FD3F0, [(-120, 0, 240, 320)])
    sprites(rid(4, 4), CLEAR, [(0, 0, 0, 76)])
    put(rid(4, 13), struct.pack('>I', 0xFFBFE3F5) + shorts(240, 320))
    # 4098: [1]/[2] popup arrows, [3] results separator, [4]..[7] survivors, collected, secrets,
    # time icons, [8]..[12] level pictures, [14]/[15] left arrow flash/arrow, [16]/[17] right.
    icon = (-10, -18, 20, 20)
    sprites(rid(4, 2), 0xFF808080, [(0, 0, 0, 0), (-5, 0, 10, 6), (-5, 0, 10, 6), (-1, -16, 2, 16), icon, icon, icon, icon]
            + [(60, 130, 120, 100)] * 5 + [(0, 0, 0, 0), (10, 160, 40, 40), (10, 160, 40, 40), (190, 160, 40, 40), (190, 160, 40, 40)])
    sprites(rid(4, 12), CLEAR, [(0, 0, 1, 1)])
    # Menu decorations: 22 blobs for the 11 animations of 8192, then the anchor points of the menu
    # (30..36) and of level select (37..42).
    blobs = [(-5 - i % 3, -5 - i % 3, 10 + 2 * (i % 3), 10 + 2 * (i % 3)) for i in range(30)]
    menu = [(27, 148), (201, 119), (20, 226), (87, 272), (127, 276), (163, 277), (214, 276)]
    select = [(24, 259), (81, 279), (129, 279), (163, 276), (216, 273), (116, 153)]
    sprites(rid(8, 2), 0xFFFFC0E0, blobs + [(x, y, 0, 0) for x, y in menu + select])
    animations(rid(8, 0), [(0, [(2 * i, 400 + 100 * i), (2 * i + 1, 400 + 100 * i), (2 * i, 400)]) for i in range(11)])

    # Play: touch strip geometry 5121, HUD icon 2057, split flash 2060/2050, edge indicators
    # 2070/2052 (0..7 arrows by direction, 8 the plain icon, 9 the removal blink), goal 2061/2051.
    sprites(rid(5, 1), CLEAR, [(0, 0, 0, 0), (0, 0, 0, 90), (0, 0, 80, 100), (0, 0, 0, 55)])
    sprites(rid(2, 9), 0xFF40A040, [(4, 4, 20, 20)])
    sprites(rid(2, 12), 0xFFFFFFFF, [(0, 0, 10, 320), (0, 0, 20, 320), (0, 0, 30, 320)])
    animations(rid(2, 2), [(0, [(i, 80), ((i + 1) % 3, 80), ((i + 2) % 3, 80)]) for i in range(3)])
    sprites(rid(2, 22), 0xFFFF4040, [(-10, -10, 20, 20)] * 8 + [(-4, -4, 8, 8), (-6, -6, 12, 12)])
    animations(rid(2, 4), [(1, [(i, 1000)]) for i in range(9)] + [(0, [(9, 150), (8, 150)] * 3)])
    sprites(rid(2, 13), 0xFFFFD700, [(-20, -40 - 4 * i, 40, 40 + 4 * i) for i in range(6)])
    animations(rid(2, 3), [(1, [(i, 120) for i in range(6)])])
    # Firework sparks 2056: their sizes as they fade.
    sprites(rid(2, 8), 0xFFFFFFFF, [(-3, -3, 6, 6), (-2, -2, 5, 5), (-2, -2, 4, 4), (-1, -1, 2, 2)])

    # Level art that the level contents draw, round a point: the items bob through slot 7 (2048
    # animation 0), fruit 2054 (trackSprites) and bonus fruit 2064 (bonusSprites), and so do the
    # stops of a path 2067 (pathStopSprites); a friend found sparkles 2062 (sparkleSprites) through
    # its slot 8..10 (animation 1, as long as it leaps away); obstacles' eyes open and shut 2065
    # (eyeSprites); a captive's peg 2066 (pegSprites); a leaf's stalk 2068 (stalkSprites); a hint's
    # post and board 2063 (markerSprites). 2069 is loaded and never drawn.
    sprites(rid(2, 6), 0xFFC02040, [(-5, -7, 10, 10), (-5, -5, 10, 10)])
    sprites(rid(2, 16), 0xFFFFC000, [(-6, -8, 12, 12), (-7, -7, 14, 14)])
    sprites(rid(2, 19), 0xFF8080C0, [(-2, -2, 4, 4), (-3, -3, 6, 6)])
    sprites(rid(2, 14), 0xFFFFF080, [(-3, -3, 6, 6), (-7, -7, 14, 14), (-11, -11, 22, 22), (-4, -4, 8, 8)])
    sprites(rid(2, 17), 0xFFFFFFFF, [(-2, -2, 4, 4), (-2, 0, 4, 1)])
    sprites(rid(2, 18), 0xFF6A4A2A, [(-8, -3, 16, 6)])
    sprites(rid(2, 20), 0xFF3A7A2A, [(-2, 0, 4, 26)])
    sprites(rid(2, 15), 0xFFE0C060, [(-2, -32, 4, 32), (-10, -46, 20, 16)])
    sprites(rid(2, 21), 0xFF6A4A2A, [(-8, -8, 16, 16), (-6, -6, 12, 12)])
    animations(rid(2, 0), [(1, [(0, 300), (1, 300)]), (0, [(0, 150), (1, 200), (2, 300), (3, 350)])])

    # Backdrop tiles of the five themes, as large as the screen so that the wrapped tile covers it.
    for index, colour in ((13, 0xFFB8E0A0), (12, 0xFFA0C8F0), (15, 0xFFF0D8A0), (14, 0xFFD0B8E8), (11, 0xFFF0B8B8)):
        sprites(rid(index, 0), colour, [(0, 0, 240, 320)])

    png('loading', 120, 30, (90, 90, 90))
    png('best', 16, 16, (255, 215, 0))
    png('mainMenuTitle1', 200, 60, (250, 160, 40))
    for index in range(4):
        midi(rid(16, index))


def cutscenes():
    """The intro (3:0..3:2) and the ending (3:3..3:5): a backdrop image, the frames as boxes
    around the screen centre, and one animation that shows each frame 700 ms and ends."""
    # Intro: a small blob rolls in from the left and grows as it goes.
    put(rid(3, 0), struct.pack('>I', 0xFF203060) + shorts(240, 320))
    sprites(rid(3, 1), 0xFFF0C020, [(-100 + 36 * i, -10 - 2 * i, 20 + 4 * i, 20 + 4 * i) for i in range(6)])
    animations(rid(3, 2), [(0, [(i, 700) for i in range(6)])])
    # Ending: the blob swells to fill the middle of the screen.
    put(rid(3, 3), struct.pack('>I', 0xFF104020) + shorts(240, 320))
    sprites(rid(3, 4), 0xFFFF8040, [(-5 - 10 * i, -5 - 10 * i, 10 + 20 * i, 10 + 20 * i) for i in range(7)])
    animations(rid(3, 5), [(0, [(i, 700) for i in range(7)])])


if __name__ == '__main__':
    screens()
    cutscenes()
