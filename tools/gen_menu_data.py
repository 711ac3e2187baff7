#!/usr/bin/env python3
"""Builds the data the start screen and the menus read, into src/main/resources.

Inputs (beside this file, plain text):
  strings_en.txt   every string id 0..LAST_ID, English; strings_<n>.txt, if present, replaces
                   ids for language n only
  font5x7.txt      the FON0 glyph bitmaps, printable ASCII 32..126
  main_menu.txt    the menu rows (links, entries, targets)

Outputs (src/main/resources):
  FLANG_<n>f, FLANG_<n>s  n = 0..4   MainCanvas.loadLanguage / getString
  FON0.fnt, PNG_10                   MainCanvas.loadFont and its glyph sheet
  main.mnu                           Board.load (three int matrices)
  PNG_1, PNG_5, PNG_19               menu background, soft-key icon sheet, splash (placeholders)
  MENU.mid                           the menu music (SoundChannel plays "/" + name + ".mid")

Usage:  python3 tools/gen_menu_data.py           build, then check what was written
        python3 tools/gen_menu_data.py --check   only check the files already in resources
        python3 tools/gen_menu_data.py --show    print the menu table with its texts

Python 3 standard library only; the output depends on the inputs alone (no dates, no
randomness), so running it twice gives the same bytes.
"""
import os
import re
import struct
import sys
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(TOOLS)
OUT = os.path.join(ROOT, "src", "main", "resources")
sys.path.insert(0, TOOLS)
import pngtool  # noqa: E402

LAST_ID = 278          # highest string id the code draws
F_COUNT = 243          # ids 0..242 in the f file; 243..278 (level intros, results, yes, ...)
                       # in the s file, read on demand by getString
LANGUAGES = 5          # FLANG_0 .. FLANG_4 (string 154 + n names language n)
NODE_COUNT = 26        # menu rows 0..25; targets >= 26 are MenuScreen actions

GLYPH_TOP = 2          # first ink row of a glyph inside its 12-px line
LINE_H = 12            # MainCanvas.loadFont fixes the height at 12
CELL_W = 8             # sheet cell: widest glyph 5 px + 2 px clip room + 1 spare
CELLS_PER_ROW = 16
FONT_INK = (240, 232, 200)


# --------------------------------------------------------------------------- strings

def parse_strings(path):
    texts = {}
    with open(path, encoding="ascii") as fh:
        for lineno, raw in enumerate(fh, 1):
            line = raw.rstrip("\r\n")
            if not line.strip() or line.startswith("#"):
                continue
            m = re.match(r"(\d+)[ \t]+(.*)$", line)
            if not m:
                raise SystemExit("%s:%d: expected '<id> <text>'" % (path, lineno))
            sid = int(m.group(1))
            if sid in texts:
                raise SystemExit("%s:%d: id %d given twice" % (path, lineno, sid))
            texts[sid] = unescape(m.group(2), path, lineno)
    return texts


def unescape(text, path, lineno):
    out, i = [], 0
    while i < len(text):
        c = text[i]
        if c == "\\":
            nxt = text[i + 1:i + 2]
            if nxt not in ("n", "s", "\\"):
                raise SystemExit("%s:%d: unknown escape \\%s" % (path, lineno, nxt))
            out.append({"n": "\n", "s": " ", "\\": "\\"}[nxt])
            i += 2
        else:
            out.append(c)
            i += 1
    return "".join(out)


def language_texts():
    base = parse_strings(os.path.join(TOOLS, "strings_en.txt"))
    missing = [i for i in range(LAST_ID + 1) if i not in base]
    extra = [i for i in base if i > LAST_ID]
    if missing or extra:
        raise SystemExit("strings_en.txt: missing ids %s, ids past %d: %s" % (missing, LAST_ID, extra))
    langs = []
    for n in range(LANGUAGES):
        texts = dict(base)
        override = os.path.join(TOOLS, "strings_%d.txt" % n)
        if os.path.exists(override):
            texts.update(parse_strings(override))
        langs.append(texts)
    return langs


def build_flang(texts):
    """f: u16 count, then count x (u16 length + ISO-8859-1 bytes) for ids 0..count-1.
    s: u16 n, n x u16 offsets from the start of the s file, then the strings for ids
    count..count+n-1 in the same length-prefixed form."""
    def entry(sid):
        data = texts[sid].encode("iso-8859-1")
        return struct.pack(">H", len(data)) + data

    f = struct.pack(">H", F_COUNT) + b"".join(entry(i) for i in range(F_COUNT))
    ids = range(F_COUNT, LAST_ID + 1)
    pos = 2 + 2 * len(ids)
    offsets, body = [], []
    for sid in ids:
        offsets.append(pos)
        e = entry(sid)
        body.append(e)
        pos += len(e)
    if pos > 0xFFFF:
        raise SystemExit("s file too long for u16 offsets")
    s = struct.pack(">H", len(ids)) + struct.pack(">%dH" % len(ids), *offsets) + b"".join(body)
    return f, s


# --------------------------------------------------------------------------- font

def parse_font(path):
    glyphs, code, rows = {}, None, []
    with open(path, encoding="ascii") as fh:
        lines = [l.rstrip("\r\n") for l in fh] + [""]
    for lineno, line in enumerate(lines, 1):
        if code is None:
            if not line.strip() or line.startswith("#"):
                continue
            m = re.match(r"glyph (\d+) ", line + " ")
            if not m:
                raise SystemExit("%s:%d: expected 'glyph <code> <char>'" % (path, lineno))
            code, rows = int(m.group(1)), []
        elif line.strip():
            if set(line) - set(".#"):
                raise SystemExit("%s:%d: glyph rows hold '.' and '#' only" % (path, lineno))
            rows.append(line)
        else:
            if not 7 <= len(rows) <= LINE_H - GLYPH_TOP or len(set(map(len, rows))) != 1:
                raise SystemExit("%s: glyph %d: 7..10 rows of one length" % (path, code))
            glyphs[code] = rows
            code = None
    if sorted(glyphs) != list(range(32, 127)):
        raise SystemExit("%s: glyphs must be codes 32..126" % path)
    return glyphs


def build_font(glyphs):
    """FON0.fnt: u8 count, then count x (code, x, y, width, 0).  width is the ink width + 2:
    drawStr clips each glyph to `width` columns and advances width - 1, so 1 blank px follows
    the ink.  Code 0 gets a blank 1-px glyph (advance 0): the save code reads names as 8
    zero-padded bytes, and this makes the padding draw and measure as nothing."""
    codes = sorted(glyphs)
    rows_n = (len(codes) + CELLS_PER_ROW - 1) // CELLS_PER_ROW
    width, height = CELLS_PER_ROW * CELL_W, rows_n * LINE_H
    assert width <= 255 and height <= 255
    pixels = [[0] * width for _ in range(height)]
    records = []
    for k, code in enumerate(codes):
        x, y = (k % CELLS_PER_ROW) * CELL_W, (k // CELLS_PER_ROW) * LINE_H
        rows = glyphs[code]
        for dy, row in enumerate(rows):
            for dx, ch in enumerate(row):
                if ch == "#":
                    pixels[y + GLYPH_TOP + dy][x + dx] = 1
        ink = len(rows[0])
        assert ink + 2 <= CELL_W
        records.append((code, x, y, ink + 2, 0))
        if code == 32:
            records.insert(0, (0, x, y, 1, 0))
    fnt = struct.pack("B", len(records)) + b"".join(struct.pack("5B", *r) for r in records)
    png = pngtool.indexed_png(width, height, pixels, [[(0, 0, 0), FONT_INK]], transparent=0)
    return fnt, png


# --------------------------------------------------------------------------- menu

ROW_RE = re.compile(r"row\s+(\d+)\s+title\s+(none|name|-?\d+)\s+first\s+(\d+)\s+stop\s+(\d+)"
                    r"\s+back\s+(\d+):(\d+)$")
ENTRY_RE = re.compile(r"(\d+)((?:\s+(?:hidden|disabled))*)\s*->\s*(-|-?\d+)$")


def parse_menu(path):
    rows = []
    with open(path, encoding="ascii") as fh:
        for lineno, raw in enumerate(fh, 1):
            line = raw.split("#", 1)[0].strip()
            if not line:
                continue
            m = ROW_RE.match(line)
            if m:
                n = int(m.group(1))
                if n != len(rows):
                    raise SystemExit("%s:%d: rows must come in order, expected row %d" % (path, lineno, len(rows)))
                title = {"none": -1, "name": -2}.get(m.group(2))
                title = int(m.group(2)) if title is None else title
                back = int(m.group(5)) | int(m.group(6)) << 16
                rows.append({"links": [title, 0, int(m.group(3)), int(m.group(4)), back],
                             "flags": [], "targets": []})
                continue
            m = ENTRY_RE.match(line)
            if not m or not rows:
                raise SystemExit("%s:%d: cannot read %r" % (path, lineno, line))
            value = int(m.group(1))
            words = m.group(2).split()
            if "hidden" in words:
                value |= 1 << 30
            if "disabled" in words:
                value -= 1 << 31
            rows[-1]["flags"].append(value)
            rows[-1]["targets"].append(-1 if m.group(3) == "-" else int(m.group(3)))
    if len(rows) != NODE_COUNT:
        raise SystemExit("%s: %d rows, expected %d" % (path, len(rows), NODE_COUNT))
    return rows


def build_menu(rows):
    def matrix(key):
        out = [struct.pack(">i", len(rows))]
        for r in rows:
            vals = r[key]
            out.append(struct.pack(">i%di" % len(vals), len(vals), *vals))
        return b"".join(out)
    return matrix("links") + matrix("flags") + matrix("targets")


# --------------------------------------------------------------------------- sound

def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7F))
        n >>= 7
    return bytes(out)


def build_midi():
    """Format 0, one track, 96 ticks a quarter, 120 bpm: four soft notes then a rest, so the
    looping menu music is a short chime every few seconds."""
    ev = [vlq(0) + b"\xff\x51\x03\x07\xa1\x20",      # tempo 500000 us a quarter
          vlq(0) + b"\xc0\x00"]                      # program 0 on channel 0
    for note in (60, 64, 67, 72):
        ev.append(vlq(0) + bytes([0x90, note, 48]))
        ev.append(vlq(72) + bytes([0x80, note, 0]))
    ev.append(vlq(768) + b"\xff\x2f\x00")            # two bars of rest, end of track
    track = b"".join(ev)
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) +
            b"MTrk" + struct.pack(">I", len(track)) + track)


# --------------------------------------------------------------------------- build

def outputs():
    files = {}
    for n, texts in enumerate(language_texts()):
        files["FLANG_%df" % n], files["FLANG_%ds" % n] = build_flang(texts)
    files["FON0.fnt"], files["PNG_10"] = build_font(parse_font(os.path.join(TOOLS, "font5x7.txt")))
    files["main.mnu"] = build_menu(parse_menu(os.path.join(TOOLS, "main_menu.txt")))
    files["PNG_1"] = pngtool.blank_png(240, 320, [[(26, 32, 18)]])    # menu background
    files["PNG_5"] = pngtool.blank_png(20, 40, [[(44, 40, 30)]])      # icons 0..7, 10 px each
    files["PNG_19"] = pngtool.blank_png(200, 100, [[(18, 24, 40)]])   # splash
    files["MENU.mid"] = build_midi()
    return files


def build():
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(outputs().items()):
        with open(os.path.join(OUT, name), "wb") as fh:
            fh.write(data)
        print("wrote %-10s %6d bytes" % (name, len(data)))


# --------------------------------------------------------------------------- check
# Each reader below follows the Java one it names, reading the files back from OUT.

class Fail(Exception):
    pass


def expect(cond, msg):
    if not cond:
        raise Fail(msg)


def res(name):
    with open(os.path.join(OUT, name), "rb") as fh:
        return fh.read()


def u16(buf, pos):
    return struct.unpack_from(">H", buf, pos)[0]


class Lang:
    """MainCanvas.loadLanguage + getString."""

    def __init__(self, lang):
        self.lang = lang
        f = res("FLANG_%df" % lang)
        self.count, pos = u16(f, 0), 2
        self.strs = []
        for _ in range(self.count):
            n = u16(f, pos)
            self.strs.append(f[pos + 2:pos + 2 + n].decode("iso-8859-1"))
            pos += 2 + n
        expect(pos == len(f), "FLANG_%df: %d bytes left over" % (lang, len(f) - pos))
        s = res("FLANG_%ds" % lang)
        self.off = [u16(s, 2 + 2 * i) for i in range(u16(s, 0))]

    def get(self, sid):
        if sid >= self.count:
            s = res("FLANG_%ds" % self.lang)          # a fresh stream, skipBytes(offset)
            pos = self.off[sid - self.count]
            n = u16(s, pos)
            expect(pos + 2 + n <= len(s), "FLANG_%ds: id %d runs past the end" % (self.lang, sid))
            return s[pos + 2:pos + 2 + n].decode("iso-8859-1")
        return self.strs[sid]


def patch_png(data, mod):
    """MainCanvas.patchPng: keep IHDR, tRNS, IDAT, IEND and PLTE (mod < 0) or 'jAVo'+mod."""
    out, pos = [data[:8]], 8
    while True:
        expect(pos + 8 <= len(data), "PNG ends before IEND")
        length, ctype = struct.unpack_from(">I4s", data, pos)
        chunk = data[pos:pos + 12 + length]
        if mod >= 0 and ctype == struct.pack(">I", 1782666863 + mod):
            out.append(chunk[:4] + b"PLTE" + chunk[8:])
        elif ctype == b"PLTE" and mod < 0:
            out.append(chunk)
        elif ctype in (b"IHDR", b"IDAT", b"tRNS", b"IEND"):
            out.append(chunk)
        pos += 12 + length
        if ctype == b"IEND":
            return b"".join(out)


def decode_png(data):
    """Decodes an 8-bit indexed PNG (filter 0 rows, as pngtool writes), checking CRCs."""
    expect(data[:8] == b"\x89PNG\r\n\x1a\n", "PNG signature")
    pos, chunks = 8, {}
    while pos < len(data):
        length, ctype = struct.unpack_from(">I4s", data, pos)
        body = data[pos + 8:pos + 8 + length]
        crc = struct.unpack_from(">I", data, pos + 8 + length)[0]
        expect(zlib.crc32(ctype + body) & 0xFFFFFFFF == crc, "PNG CRC of %r" % ctype)
        chunks.setdefault(ctype, b"")
        chunks[ctype] += body
        pos += 12 + length
    w, h, depth, colour = struct.unpack_from(">IIBB", chunks[b"IHDR"], 0)
    expect(depth == 8 and colour == 3, "PNG is not 8-bit indexed")
    raw = zlib.decompress(chunks[b"IDAT"])
    rows = [list(raw[y * (w + 1) + 1:(y + 1) * (w + 1)]) for y in range(h)]
    expect(all(raw[y * (w + 1)] == 0 for y in range(h)), "PNG row filter")
    palette = [tuple(chunks[b"PLTE"][i:i + 3]) for i in range(0, len(chunks[b"PLTE"]), 3)]
    return w, h, rows, palette, chunks.get(b"tRNS")


class Font:
    """MainCanvas.loadFont, measureString and drawStr (charGap 0)."""

    def __init__(self):
        d = res("FON0.fnt")
        self.x, self.y, self.w = [0] * 255, [0] * 255, [0] * 255
        for i in range(d[0]):
            code, x, y, w, _ = d[1 + 5 * i:6 + 5 * i]
            self.x[code], self.y[code], self.w[code] = x, y, w
        self.nominal = self.w[42]
        sheet_w, sheet_h, self.sheet, _, trns = decode_png(patch_png(res("PNG_10"), -1))
        expect(trns == b"\x00", "PNG_10: index 0 must be the transparent one")

    def measure(self, text):
        return sum(self.w[ord(c)] - 1 for c in text)

    def render(self, text):
        """The pixels drawStr leaves on a 12-row strip, as text lines."""
        canvas = [[" "] * (self.measure(text) + 8) for _ in range(LINE_H)]
        pen = 0
        for c in text:
            code = ord(c)
            for dy in range(LINE_H):
                for dx in range(self.w[code]):
                    if self.sheet[self.y[code] + dy][self.x[code] + dx]:
                        canvas[dy][pen + dx] = "#"
            pen += self.w[code] - 1
        return ["".join(r).rstrip() for r in canvas]


def read_int_matrix(buf, pos):
    """MainCanvas.readIntMatrix / readIntArray."""
    (n,), pos = struct.unpack_from(">i", buf, pos), pos + 4
    rows = []
    for _ in range(n):
        (k,), pos = struct.unpack_from(">i", buf, pos), pos + 4
        rows.append(list(struct.unpack_from(">%di" % k, buf, pos)))
        pos += 4 * k
    return rows, pos


HIDDEN, DISABLED = 1 << 30, -(1 << 31)


class Menu:
    """Board (load, step, countOpen, tryMove, navigate) with the MenuScreen parts that steer it
    (pollAction, canLeave, refreshOptions, setState).  Keys: 'up', 'down', 'fire', 'back',
    'any', 'name' (a name typed and confirmed on row 8)."""

    def __init__(self, catalogue, used_slots=(), sound=True, vibration=True):
        buf = res("main.mnu")
        self.links, pos = read_int_matrix(buf, 0)
        self.flags, pos = read_int_matrix(buf, pos)
        self.targets, pos = read_int_matrix(buf, pos)
        expect(pos == len(buf), "main.mnu: %d bytes after the third matrix" % (len(buf) - pos))
        self.node_count = len(self.flags)
        self.catalogue = catalogue
        self.sound, self.vibration = sound, vibration
        self.used = set(used_slots)
        self.state, self.language, self.difficulty, self.url_opened = 2, None, None, False
        if not catalogue:                                   # Board.load
            self.flags[0][len(self.flags[0]) - 2] = HIDDEN
        self.current, self.slot = 25, 0                     # Settings.selectedIndex from StartScreen
        self.flags[2][0] = 239 if sound else 238            # refreshOptions
        for s in range(3):
            self.targets[10][s] = 11 if s in self.used else 8

    def count_open(self, node):
        n = 0
        for i in range(len(self.flags[node])):
            if node == 0 and not self.catalogue and i == len(self.flags[node]) - 2:
                self.flags[node][i] = HIDDEN
            if self.flags[node][i] & HIDDEN == 0:
                n += 1
        return n

    def step(self, link, node, slot):
        if link == 1:
            new_node, new_slot = self.links[node][4] & 0xFFFF, self.links[node][4] >> 16
            if self.links[new_node][3] & 1 == 0 and self.count_open(new_node) <= 1:
                self.step(1, new_node, new_slot)
            else:
                self.current, self.slot = new_node, new_slot
        elif link == 2:
            f = self.flags[node][slot]
            if f & DISABLED == 0 and self.can_leave(node, slot, f) and \
                    0 <= self.targets[node][slot] < self.node_count:
                self.current = self.targets[node][slot]
                self.slot = self.links[self.current][2]
                self.links[self.current][4] = node | slot << 16
                tmp = self.targets[node][slot]
                if self.links[tmp][3] & 1 == 0 and self.count_open(tmp) == 1 and self.links[self.current][0] != 220:
                    self.step(2, self.current, self.slot)
        elif link == 3:
            last = len(self.flags[self.current]) - 1
            self.try_move(3, 0 if slot == last else slot + 1)
        elif link == 4:
            self.try_move(4, len(self.flags[self.current]) - 1 if slot == 0 else slot - 1)

    def try_move(self, link, slot):
        f = self.flags[self.current][slot]
        if f & HIDDEN == 0 and f & DISABLED == 0:
            self.slot = slot
        else:
            self.step(link, self.current, slot)

    def can_leave(self, row, col, key):
        if 154 <= key <= 159:
            self.language = key - 154
            self.step(1, self.current, self.slot)
        elif key in (238, 239):
            self.sound = not self.sound
            self.flags[self.current][self.slot] = 239 if self.sound else 238
        elif key in (274, 275):
            self.vibration = not self.vibration
            self.flags[self.current][self.slot] = 275 if self.vibration else 274
        t = self.targets[row][col]
        if t == 26:
            self.state = 0
        elif t in (31, 32):
            if t == 31:
                self.difficulty = 1 << self.slot
            self.state = 3
        elif t == 29:
            self.current, self.slot = 8, 0
        return True

    def press(self, key):
        """Board.navigate: pollAction, then step."""
        link, cur = 0, self.current
        if cur == 25:
            if key:
                self.current, self.slot = 0, 0
        elif cur == 8:
            if key == "back":
                link = 1
            elif key == "name":
                self.current, self.slot = 9, 0
        elif cur == 23:
            self.url_opened, self.state = True, 0
        elif cur == 10:
            if key == "back":
                link = 1
            elif key == "up":
                self.slot = (self.slot - 1) % 3
            elif key == "down":
                self.slot = (self.slot + 1) % 3
            elif key == "fire":
                link = 2
        elif cur in (3, 5):
            link = 1 if key in ("back", "fire") else 0
        elif cur == 4 or 14 <= cur <= 22:
            link = 1 if key in ("back", "fire") else 0
        else:
            link = {"back": 1, "fire": 2, "up": 4, "down": 3}.get(key, 0)
        if link:
            self.step(link, self.current, self.slot)
        return self

    def at(self, row, slot=None):
        expect(self.current == row and (slot is None or self.slot == slot),
               "menu walk: at row %d slot %d, expected row %d slot %s" % (self.current, self.slot, row, slot))
        return self


def walk(catalogue, used=(), keys=()):
    m = Menu(catalogue, used)
    for k in keys:
        m.press(k)
    return m


def check_menu(lang, font):
    m = Menu(True)
    expect(m.node_count == NODE_COUNT and len(m.links) == NODE_COUNT and len(m.targets) == NODE_COUNT,
           "main.mnu: links, flags and targets must all have %d rows" % NODE_COUNT)
    for r in range(NODE_COUNT):
        expect(len(m.links[r]) == 5, "main.mnu: links[%d] needs 5 ints" % r)
        expect(len(m.flags[r]) == len(m.targets[r]), "main.mnu: row %d flags/targets lengths" % r)
        title = m.links[r][0]
        if title >= 0:
            expect(font.measure(lang.get(title).upper()) <= 192, "row %d title too wide" % r)
        for f, t in zip(m.flags[r], m.targets[r]):
            sid = f & 0xFFFF
            expect(sid != 159, "row %d: entry 159 would load language 5" % r)
            expect(font.measure(lang.get(sid)) <= 180, "row %d entry %d too wide" % (r, sid))
            expect(t == -1 or 0 <= t < NODE_COUNT or t in (26, 29, 31, 32), "row %d: target %d" % (r, t))
    expect(m.flags[2][0] & 0xFFFF in (238, 239) and len(m.targets[10]) == 3, "rows 2 and 10 shape")
    expect(len(m.flags[0]) >= 2 and m.targets[0][-2] == 23 and m.targets[0][-1] == 26,
           "row 0 must end with More games (23) and Exit (26)")
    for r in (0, 1, 2, 9, 11, 13):      # rows moved through with up/down need an open entry
        expect(m.count_open(r) >= 1, "row %d has no open entry" % r)

    # the title, the main row without the catalogue (More games skipped both ways)
    w = walk(False, keys=["any"]).at(0, 0)
    for _ in range(5):
        w.press("down")
    w.at(0, 5).press("down").at(0, 7).press("up").at(0, 5)
    w.press("down").press("down").at(0, 0)
    walk(False, keys=["any", "back"]).at(25)
    # with the catalogue: More games opens the URL and leaves
    w = walk(True, keys=["any"] + ["down"] * 6 + ["fire"]).at(23)
    w.press(None)
    expect(w.url_opened and w.state == 0, "More games should open the URL and leave")
    expect(walk(True, keys=["any", "up", "fire"]).state == 0, "Exit should leave with state 0")
    # options: sound toggles in place, vibration too, language goes to row 1 and back
    w = walk(False, keys=["any", "down", "fire"]).at(2, 0)
    w.press("fire").at(2, 0)
    expect(not w.sound and w.flags[2][0] == 238, "sound entry should toggle to 238")
    w.press("down").press("fire").at(2, 1)
    expect(not w.vibration and w.flags[2][1] == 274, "vibration entry should toggle to 274")
    w.press("down").press("fire").at(1, 0).press("down").press("fire").at(2, 2)
    expect(w.language == 1, "language entry 155 should load language 1")
    w.press("back").at(0, 1)
    # help, high scores, achievements, credits and back again to the entry they came from
    for slot, row in ((2, 3), (3, 4), (5, 5)):
        walk(False, keys=["any"] + ["down"] * slot + ["fire"]).at(row).press("back").at(0, slot)
    w = walk(False, keys=["any"] + ["down"] * 4 + ["fire"]).at(13, 0)
    w.press("down").press("down").press("down").press("fire").at(17).press("back").at(13, 3)
    w.press("back").at(0, 4)
    # play: empty slot -> name -> difficulty; back along the same way
    w = walk(False, keys=["any", "fire"]).at(10, 0).press("down").press("fire").at(8)
    w.press("name").at(9, 0).press("down").press("down").press("fire")
    expect(w.state == 3 and w.difficulty == 4, "Hard should start a game with difficulty 4")
    w = walk(False, keys=["any", "fire", "fire", "name", "back"]).at(8)
    w.press("back").at(10, 0).press("back").at(0, 0)
    # a used slot: continue, or start over through the name entry
    w = walk(False, used=[1], keys=["any", "fire", "down", "fire"]).at(11, 0)
    w.press("fire")
    expect(w.state == 3 and w.difficulty is None, "Continue should start the game (action 32)")
    w = walk(False, used=[1], keys=["any", "fire", "down", "fire", "down", "fire"]).at(8)
    w.press("name").at(9).press("fire")
    expect(w.state == 3 and w.difficulty == 1, "Easy should give difficulty 1")
    walk(False, used=[1], keys=["any", "fire", "down", "fire", "back"]).at(10, 1)
    # rows entered by setState keep the back links written in the file
    for row, back in ((4, (0, 3)), (5, (0, 5)), (8, (10, 0)), (9, (8, 0))):
        w = Menu(False)
        w.current, w.slot = row, 0
        w.press("back")
        expect((w.current, w.slot) == back, "back from row %d lands on %s" % (row, (w.current, w.slot)))


def check_texts(lang, font, src):
    for sid in range(LAST_ID + 1):
        t = lang.get(sid)
        expect(t == src[sid], "FLANG_%d: id %d reads back as %r" % (lang.lang, sid, t))
        expect(t.strip() != "", "id %d is empty" % sid)
        expect("|" not in t, "id %d holds '|' (a page break)" % sid)
        for c in t:
            expect(c == "\n" or (ord(c) < 255 and font.w[ord(c)] > 1), "id %d: no glyph for %r" % (sid, c))
    expect(lang.get(278) == lang.get(278).strip(), "278 must not start or end with a space")
    for sid in range(16, 76):                         # GameCanvas.nextTextLine
        text, pos, speakers = lang.get(sid), 0, []
        expect(text.startswith("<"), "dialogue %d must start with <n>" % sid)
        while pos < len(text):
            if pos:
                pos -= 1
            pos = text.index("<", pos) + 1
            end = text.index(">", pos)
            speakers.append(int(text[pos:end]))
            pos = end + 1
            nxt = text.find("<", pos)
            line = text[pos:] if nxt < 0 else text[pos:nxt]
            expect(line.strip() != "", "dialogue %d has an empty line" % sid)
            pos = len(text) if nxt < 0 else nxt + 1
        for n in speakers:
            expect(n >= 0 and n != 7 and 87 + n <= 95, "dialogue %d: speaker <%d>" % (sid, n))
    names = [lang.get(154 + i) for i in range(LANGUAGES)]
    expect(len(set(names)) == LANGUAGES, "language names must differ")


def check():
    src = language_texts()
    font = Font()
    expect(font.nominal == 7 and font.w[0] == 1, "FON0: glyph 42 width / glyph 0")
    for n in range(LANGUAGES):
        lang = Lang(n)
        expect(lang.count == F_COUNT and len(lang.off) == LAST_ID + 1 - F_COUNT, "FLANG_%d counts" % n)
        check_texts(lang, font, src[n])
    check_menu(Lang(0), font)
    for name, size, icons in (("PNG_1", (240, 320), 0), ("PNG_5", (20, 40), 8), ("PNG_19", (200, 100), 0),
                              ("PNG_10", None, 0)):
        w, h, rows, pal, _ = decode_png(patch_png(res(name), -1))
        expect(size is None or (w, h) == size, "%s is %dx%d" % (name, w, h))
        expect(w <= 255 and h <= 255 or name != "PNG_10", "PNG_10 must fit 255x255")
        expect(not icons or (w == 20 and h >= 10 * ((icons - 1) >> 1) + 10), "PNG_5 rows for icons")
        expect(max(max(r) for r in rows) < len(pal), "%s: index past the palette" % name)
    mid = res("MENU.mid")
    expect(mid[:4] == b"MThd" and struct.unpack_from(">IHHH", mid, 4) == (6, 0, 1, 96), "MENU.mid header")
    expect(mid[14:18] == b"MTrk" and struct.unpack_from(">I", mid, 18)[0] == len(mid) - 22, "MENU.mid track")
    expect(mid.endswith(b"\xff\x2f\x00"), "MENU.mid end of track")
    # a visible sample, drawn the way drawStr does it
    lang = Lang(0)
    for sid in (216, 225):
        print("\n".join(font.render(lang.get(sid).upper() if sid == 216 else lang.get(sid))[1:11]))
    print("check ok: %d languages, ids 0..%d (f 0..%d, s %d..%d), %d menu rows, %d glyphs"
          % (LANGUAGES, LAST_ID, F_COUNT - 1, F_COUNT, LAST_ID, NODE_COUNT, res("FON0.fnt")[0]))


def show():
    lang = Lang(0)
    buf = res("main.mnu")
    links, pos = read_int_matrix(buf, 0)
    flags, pos = read_int_matrix(buf, pos)
    targets, _ = read_int_matrix(buf, pos)
    for r in range(len(flags)):
        title = links[r][0]
        name = {-1: "(none)", -2: "(player name)"}.get(title) or "%d %s" % (title, lang.get(title))
        print("row %2d  title %-24s first %d stop %d back %d:%d" % (
            r, name, links[r][2], links[r][3], links[r][4] & 0xFFFF, links[r][4] >> 16))
        for f, t in zip(flags[r], targets[r]):
            bits = (" hidden" if f & HIDDEN else "") + (" disabled" if f & DISABLED else "")
            print("        %3d %-16s -> %s%s" % (f & 0xFFFF, lang.get(f & 0xFFFF), t, bits))


def main(argv):
    try:
        if "--show" in argv:
            show()
            return 0
        if "--check" not in argv:
            build()
        check()
    except Fail as e:
        print("check FAILED: %s" % e)
        return 1
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
