"""Indexed-colour PNG writer for the game's image resources (/PNG_<n>).

MainCanvas.patchPng keeps IHDR, PLTE, tRNS, IDAT and IEND, and for palette row k > 0 writes
the chunk typed 'jAVo' + (k - 1) in place of PLTE. Those extra chunks carry the CRC of the
chunk as it reads after the rename (type PLTE), so the patched file is a valid PNG.
"""
import struct
import zlib

PLTE = b"PLTE"


def _chunk(ctype, data, crc_type=None):
    crc = zlib.crc32((crc_type or ctype) + data) & 0xFFFFFFFF
    return struct.pack(">I", len(data)) + ctype + data + struct.pack(">I", crc)


def indexed_png(width, height, pixels, palettes, transparent=None):
    """pixels: list of rows of palette indices (0-255); palettes: list of rows, each a list of
    (r, g, b); row 0 is the stored PLTE, rows 1.. the extra 'jAVo'+k chunks.
    transparent: palette index drawn see-through, or None."""
    out = [b"\x89PNG\r\n\x1a\n",
           _chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))]
    for k, pal in enumerate(palettes):
        data = b"".join(struct.pack("BBB", *c) for c in pal)
        if k == 0:
            out.append(_chunk(PLTE, data))
        else:
            ctype = struct.pack(">I", struct.unpack(">I", b"jAVo")[0] + k - 1)
            out.append(_chunk(ctype, data, PLTE))
    if transparent is not None:
        out.append(_chunk(b"tRNS", bytes([255] * transparent + [0])))
    raw = b"".join(b"\x00" + bytes(row) for row in pixels)
    out.append(_chunk(b"IDAT", zlib.compress(raw, 9)))
    out.append(_chunk(b"IEND", b""))
    return b"".join(out)


def blank_png(width, height, palettes, index=0, transparent=None):
    """A placeholder image of one colour."""
    return indexed_png(width, height, [[index] * width for _ in range(height)], palettes, transparent)
