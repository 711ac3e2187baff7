#!/usr/bin/env python3
"""Writes /IMGZ (the sprite sheet table) and blank placeholder sheet images /PNG_<n>.

Input: tools/sheets.txt (its head comment explains the lines). Output, into
src/main/resources: IMGZ and PNG_<n> for every image the input names.

/IMGZ, big-endian (java.io.DataInputStream), as app.gfx.Animation reads it:
  u8 count; count x (u8 imageNumber, s32 offset)    offset: of the sheet's record, from byte 0
  sheet record:
    u16 frameCount; frameCount x (u16 x, u16 y, u16 w, u16 h, s16 anchorX, s16 anchorY)
    u16 animCount; u16 entryTotal
    animCount x (u8 entryCount, u8 flags, entryCount x (u16 frame, u16 ms[, s16 dx, s16 dy]))
        flags bit 0: the entries carry the (dx, dy) offset
    u8 markerCount; markerCount x (s16 x, s16 y)

Usage: python3 tools/gen_sheets.py [input] [output dir]
"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from pngtool import indexed_png  # noqa: E402

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SHEET_IDS = 27        # ImageCache keeps 27 sheet columns: ids 0..26
IMAGE_LIMIT = 26      # ImageCache keeps 26 image columns
RESERVED = (1, 5, 10, 11, 12, 19)   # menu art, icons, fonts, splash
ENTRY_OFFSETS = 1

# palette row 0 (normal) and row 1 (bonus levels): 0 background, 1 outline, 2..7 frame fills
PALETTES = [
    [(255, 0, 255), (24, 24, 24), (84, 140, 60), (150, 120, 70), (70, 110, 170),
     (190, 70, 60), (200, 180, 60), (120, 120, 130)],
    [(255, 0, 255), (24, 24, 24), (60, 120, 150), (140, 90, 150), (60, 150, 130),
     (200, 110, 40), (220, 200, 120), (90, 90, 150)],
]


def parse(path):
    images = {}     # n -> {'width', 'look', 'x', 'y', 'row_h', 'rects'}
    sheets = {}     # id ('default' too) -> {'image', 'frames': {f: (x,y,w,h,ax,ay)}, 'anims', 'markers'}
    order = []
    sheet = None
    for lineno, line in enumerate(open(path), 1):
        words = line.split('#', 1)[0].split()
        if not words:
            continue
        kind, args = words[0], words[1:]
        where = '%s:%d' % (path, lineno)
        if kind == 'image':
            n = int(args[0])
            assert 0 <= n < IMAGE_LIMIT and n not in RESERVED, where + ': image number'
            images[n] = {'width': int(args[1]), 'look': args[2], 'x': 0, 'y': 0, 'row_h': 0, 'rects': []}
        elif kind == 'sheet':
            sid = args[0] if args[0] == 'default' else int(args[0])
            assert sid == 'default' or 0 <= sid < SHEET_IDS, where + ': sheet id'
            sheet = {'image': int(args[1]), 'frames': {}, 'anims': {}, 'markers': {}}
            assert sheet['image'] in images, where + ': image not declared'
            sheets[sid] = sheet
            order.append(sid)
        elif kind == 'frames':
            first, last = span(args[0])
            w, h, ax, ay = [int(a) for a in args[1:5]]
            img = images[sheet['image']]
            for f in range(first, last + 1):
                if img['x'] + w > img['width']:
                    img['x'], img['y'], img['row_h'] = 0, img['y'] + img['row_h'], 0
                assert w <= img['width'], where + ': frame wider than the image'
                sheet['frames'][f] = (img['x'], img['y'], w, h, ax, ay)
                img['rects'].append((img['x'], img['y'], w, h, f))
                img['x'] += w
                img['row_h'] = max(img['row_h'], h)
        elif kind == 'anim':
            first, last = span(args[0])
            for a in range(first, last + 1):
                entries = []
                for tok in args[1:]:
                    frame, rest = tok.split(':')
                    ms, dx, dy = rest, 0, 0
                    if '@' in rest:
                        ms, off = rest.split('@')
                        dx, dy = [int(v) for v in off.split(',')]
                    entries.append((frame_of(frame, a), int(ms), dx, dy))
                sheet['anims'][a] = entries
        elif kind == 'marker':
            sheet['markers'][int(args[0])] = (int(args[1]), int(args[2]))
        else:
            raise ValueError(where + ': unknown line ' + kind)
    return images, sheets, order


def span(text):
    a, _, b = text.partition('-')
    return int(a), int(b or a)


def frame_of(text, anim):
    if text.startswith('a'):
        return anim + (int(text[1:]) if len(text) > 1 else 0)
    return int(text)


def record(sheet):
    frames = sheet['frames']
    nframes = max(frames) + 1 if frames else 0
    out = [struct.pack('>H', nframes)]
    for f in range(nframes):
        out.append(struct.pack('>HHHHhh', *frames.get(f, (0, 0, 0, 0, 0, 0))))
    anims = sheet['anims']
    nanims = max(anims) + 1 if anims else 0
    out.append(struct.pack('>HH', nanims, sum(len(e) for e in anims.values())))
    for a in range(nanims):
        entries = anims.get(a, [])
        offsets = any(dx or dy for _, _, dx, dy in entries)
        out.append(struct.pack('>BB', len(entries), ENTRY_OFFSETS if offsets else 0))
        for frame, ms, dx, dy in entries:
            assert 0 <= frame < nframes, 'animation %d uses frame %d' % (a, frame)
            out.append(struct.pack('>HH', frame, ms))
            if offsets:
                out.append(struct.pack('>hh', dx, dy))
    markers = sheet['markers']
    nmarkers = max(markers) + 1 if markers else 0
    out.append(struct.pack('>B', nmarkers))
    for m in range(nmarkers):
        out.append(struct.pack('>hh', *markers.get(m, (0, 0))))
    return b''.join(out)


def imgz(sheets, order):
    assert 'default' in sheets, 'no default sheet'
    header_len = 1 + 5 * SHEET_IDS
    body, offsets = [], {}
    pos = header_len
    for sid in order:
        data = record(sheets[sid])
        offsets[sid] = pos
        body.append(data)
        pos += len(data)
    header = [struct.pack('>B', SHEET_IDS)]
    for sid in range(SHEET_IDS):
        key = sid if sid in sheets else 'default'
        header.append(struct.pack('>Bi', sheets[key]['image'], offsets[key]))
    return b''.join(header + body)


def image_png(img):
    width = img['width']
    height = max(1, img['y'] + img['row_h'])
    opaque = img['look'] == 'tiles'
    pixels = [[1 if opaque else 0] * width for _ in range(height)]
    for x0, y0, w, h, f in img['rects']:
        fill = 2 + f % 6
        for y in range(y0, y0 + h):
            row = pixels[y]
            for x in range(x0, x0 + w):
                edge = x in (x0, x0 + w - 1) or y in (y0, y0 + h - 1)
                row[x] = 1 if edge and not opaque else fill
    return indexed_png(width, height, pixels, PALETTES, None if opaque else 0)


def main():
    src = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, 'tools', 'sheets.txt')
    out = sys.argv[2] if len(sys.argv) > 2 else os.path.join(ROOT, 'src', 'main', 'resources')
    images, sheets, order = parse(src)
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'IMGZ'), 'wb') as f:
        f.write(imgz(sheets, order))
    for n, img in sorted(images.items()):
        with open(os.path.join(out, 'PNG_%d' % n), 'wb') as f:
            f.write(image_png(img))
    print('IMGZ: %d sheet ids, %d records; images %s' % (SHEET_IDS, len(order), sorted(images)))


if __name__ == '__main__':
    main()
