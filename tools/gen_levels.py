#!/usr/bin/env python3
"""Builds the level data, /MAPZ (maps) and /SKME (scripts), from tools/levels.txt.

The readable input (tools/levels.txt, its head comment explains the lines) holds the tile legend,
the maps (tile grid, decor, start points, sprites, effects, pickups, trigger cells), which map
and start point each level plays, and the script sets, written with named conditions and
actions. Sprites, cells and positions are named there; this tool turns them into the ids,
(type, subtype) pairs and grid values the game reads.

Outputs (src/main/resources), big-endian as java.io.DataInputStream reads them:

/MAPZ, read by GameCanvas.loadLevel:
  s32 mapCount; mapCount x s32 offset          offset of the map record from the end of this table
  map record:
    u8 themeFlags                              bit 0 dark tiles (sheet 3), 1 water, 2 fog
    s8 bankCount; bankCount x s8 mask          per tile byte: its collision mask, kept in bits 8-15
                                               of the tileMap entry; a 2-bit pair per quarter
                                               (TL 0-1, TR 2-3, BL 4-5, BR 6-7), set = solid
    s16 cols, s16 rows; cols x rows x s8 tile  column by column; the tile byte is the frame drawn
                                               from the tile sheet and indexes the bank table
    s16 decorCount;  x (s8 kind, s16 x, s16 y) kind < 24 a frame of sheet 22, 24.. animation k-24
    s16 startCount;  x (s8 kind [, s8 argCount, argCount x s8], s16 x, s16 y)
    s16 spriteCount; x (s8 type [, s8 argCount, argCount x s8], s16 x, s16 y)
    s16 effectCount; x (s8 type [, s8 argCount, argCount x s8], s16 x, s16 y)
    s16 pickupCount; x (s8 kind [, s8 argCount, argCount x u8], s16 x, s16 y)
    u8 cellCount;    x (u8 type, u8 subtype, u8 x0, u8 y0, u8 x1, u8 y1)   tiles, x1/y1 exclusive
  Bit 7 of a kind/type byte says argument bytes follow: args[0] difficulty mask (1 easy, 2 normal,
  4 hard; negative: present but removed until a script activates it), args[1] script id (-1
  none), args[2] the sprite's param, args[3..] pickup kinds dropped on death. Coordinates are
  in 36-px units (the loader scales them by 20/36); positions here are multiples of 5 px, so
  the scaling is exact. spriteCount counts the partner slot of every linked owner (type flag
  0x8000): the loader fills the slot after the owner itself, so the file has one entry less
  for each.

/SKME, read by GameCanvas.loadScripts:
  u8 header = setCount + 1; u8 fixedCount; setCount x u8 scriptCount
  u16 codeOffset (the fixed block), u16 dataOffset (set 0's block), setCount x u16 setOffset
  fixed block, then one block per set; a block is every script's condition list, then every
  script's action list; a list is u8 count, then per op u8 header (value count << 1, bit 0:
  values are s16, else s8) and the values, the first one the opcode.
  Offsets are from byte 0 of the file.

Usage:  python3 tools/gen_levels.py           build, check, write
        python3 tools/gen_levels.py --check   only check the files already in resources
        python3 tools/gen_levels.py --show    print the levels, their contents and scripts,
                                              and which level uses each condition and action

Python 3 standard library only; the output depends on the inputs alone.
"""
import collections
import os
import re
import struct
import sys

TOOLS = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(TOOLS)
OUT = os.path.join(ROOT, "src", "main", "resources")
SRC = os.path.join(ROOT, "src", "main", "java", "app", "game")
LEVELS = os.path.join(TOOLS, "levels.txt")
STRINGS = os.path.join(TOOLS, "strings_en.txt")

LEVEL_COUNT = 13            # levels 0..12 (GameWorld.levelTable)
EDITOR_LEVELS = (0, 7)      # GameCanvas.resetLevelState: the player is the free cursor
DIFFICULTIES = (1, 2, 4)
SHEET_IDS = 27              # ImageCache columns
TILE_FRAMES = 64            # tile sheets 3 and 16 (tools/sheets.txt)
DECOR_FRAMES = 24           # sheet 22 frames 0..23
DECOR_ANIMS = 8             # sheet 22 animations 0..7
PICKUP_FRAMES = 18          # sheet 14 frames 0..17: a map pickup draws frame (kind)
SCRIPT_VARS = 16            # GameCanvas.scriptVars
SCRIPT_TIMERS = 7           # GameCanvas.scriptTimers
SOLID = 0xff


class DataError(Exception):
    pass


# --------------------------------------------------------------------------- what the code reads

def java(name):
    with open(os.path.join(SRC, name)) as f:
        return f.read()


def int_array(text, name):
    m = re.search(r"\b%s\s*=\s*(?:new\s+int\s*\[\]\s*)?\{([^}]*)\}" % re.escape(name), text)
    if not m:
        raise DataError("%s not found" % name)
    return [eval(v.strip(), {}) for v in m.group(1).split(",") if v.strip()]


def code_tables():
    """The type tables (Sprite.initSprites), the level table and the handled script codes."""
    sprite = java("Sprite.java")
    types = {k: int_array(sprite, k) for k in ("typeIds", "typeFrames", "typeSizes", "typeFlags", "typeAnchors")}
    n = len(types["typeIds"])
    if any(len(v) != n for v in types.values()):
        raise DataError("Sprite type tables differ in length")
    base = eval(re.search(r"linkedTypeBase\s*=\s*([^;]+);", sprite).group(1), {})
    level_table = int_array(java("GameWorld.java"), "levelTable")
    canvas = java("GameCanvas.java")

    def cases(start, end):
        body = canvas[canvas.index(start):]
        body = body[:body.index(end)]
        return set(int(c) for c in re.findall(r"case (\d+):", body))

    run_conditions = cases("switch (conditions[index][0])", "if (!passed && !anyMode)")
    run_actions = cases("switch (action[0])", "if (chain == 0)")
    conditions = run_conditions | cases("public boolean checkCondition(", "private static final void findHoveredCell")
    actions = run_actions | cases("public void runScriptOp(", "public static final void spawnHitSparks")
    return types, base, level_table, conditions, actions


def load_strings():
    strings = {}
    for line in open(STRINGS, encoding="utf-8"):
        line = line.rstrip("\n")
        if not line or line.startswith("#"):
            continue
        m = re.match(r"(\d+)\s+(.*)$", line)
        if m:
            strings[int(m.group(1))] = m.group(2)
    return strings


# --------------------------------------------------------------------------- the script language

# argument kinds: V var, TM timer, OP comparison, N number, B 0/1, S sprite, L linked owner,
# C cell (type, subtype), P position (grid x, y), D dialog, MA/MB message heading/body,
# PA/PB prompt title/text, FT full-screen text, SET script set, TYPE sprite type, =k constant;
# [..] optional, S+ one or more sprites
CONDITIONS = {
    "or": (0, ""), "never": (1, ""), "always": (2, ""), "started": (3, ""),
    "var": (4, "V OP N"), "timer": (5, "TM"), "after-previous": (6, ""), "set": (7, "OP N"),
    "scrolled": (8, ""), "letterbox-still": (9, "=0"), "letterbox-moving": (9, "=1"),
    "dialog-closed": (10, "=0"), "dialog-open": (10, "=1"), "arrived": (11, "S"),
    "cell": (12, "C"), "zone": (13, "N"), "tasks-done": (14, "S"), "chose": (15, "B"),
    "alive": (16, "S"), "dead": (17, "S"), "marked": (18, "S B"), "collected": (19, "OP N"),
    "false": (20, ""),
}
ACTIONS = {
    "nop": (0, ""), "repeat": (1, ""), "chain": (2, ""), "setvar": (3, "V N"),
    "settimer": (4, "TM N"), "load-set": (5, "SET"), "incvar": (6, "V"), "decvar": (7, "V"),
    "lock": (8, ""), "unlock": (9, ""), "letterbox": (10, ""), "letterbox-off": (11, ""),
    "camera-at": (12, "P"), "camera-scroll": (13, "P"), "camera-on": (14, "S"),
    "camera-pan": (15, "S"), "camera-follow": (16, "S"), "say": (17, "D [B]"),
    "release": (18, "S"), "hold": (19, "S"), "pose": (20, "S N"), "move": (21, "S P"),
    "mark": (22, "S B"), "approach": (23, "S S N"), "shoot": (24, "S S [N]"),
    "walk": (25, "S P N [N]"), "blast": (26, "P B"), "shake": (28, "N"),
    "message": (30, "MA MB"), "clear-message": (31, ""), "prompt": (32, "PA PB"),
    "kill": (33, "S"), "finish": (34, ""), "destroy": (35, "S"), "health": (36, "S N"),
    "place": (37, "S P"), "bound": (38, "C"), "unbound": (39, ""), "activate": (40, "S"),
    "count": (41, "N"), "count+": (42, ""), "goto": (43, "S S"), "goto-at": (44, "S P"),
    "group": (45, "N S+"), "checkpoint": (46, ""), "open": (48, "S"), "pointer-on": (49, "S"),
    "pointer-at": (50, "P"), "pointer-cell": (51, "C"), "pointer-off": (52, ""),
    "escort": (53, "S S"), "aim-pose": (54, "L"), "cells": (55, "C B"), "fulltext": (56, "FT"),
    "fulltext-off": (57, ""), "spawn": (58, "TYPE P"), "remove": (59, "S"), "credits": (60, ""),
}
OPS = {"<": 0, "==": 1, ">": 2, "!=": 3}
SPRITE_COND = (11, 14, 16, 17, 18)      # conditions whose first argument is a sprite id


# --------------------------------------------------------------------------- input model

class Entry:
    """A sprite, effect, pickup or start point line."""

    def __init__(self, where):
        self.where = where
        self.name = None
        self.kind = 0
        self.x = self.y = 0
        self.id = -1
        self.mask = 7
        self.hidden = False
        self.arg = 0
        self.items = []
        self.args = None        # explicit argument bytes (start points)
        self.slot = False

    def has_args(self):
        return self.id >= 0 or self.mask != 7 or self.hidden or self.arg or self.items or self.slot

    def arg_bytes(self):
        return [self.mask | (0x80 if self.hidden else 0), self.id, self.arg] + self.items


class Map:
    def __init__(self, index, name, where):
        self.index, self.name, self.where = index, name, where
        self.cols = self.rows = 0
        self.flags = 0
        self.grid = []
        self.decor, self.starts, self.sprites, self.effects, self.pickups = [], [], [], [], []
        self.cells = collections.OrderedDict()      # name -> (type, sub, x0, y0, x1, y1)


class Script:
    def __init__(self, name, where):
        self.name, self.where = name, where
        self.conditions = []    # (values, where, word)
        self.actions = []


class ScriptSet:
    def __init__(self, key, where):
        self.key, self.where = key, where
        self.map = None
        self.level = None
        self.scripts = []


def pos(text, where):
    try:
        x, y = (float(v) for v in text.split(","))
    except ValueError:
        raise DataError("%s: a position is x,y in tiles, not %r" % (where, text))
    px, py = x * 20, y * 20
    if px % 5 or py % 5:
        raise DataError("%s: %s is not on the 5-px (quarter tile) grid" % (where, text))
    return int(px), int(py)


def parse(path, tables):
    types = tables[0]
    tiles = {}                  # char -> (frame, mask, name)
    type_names = {}
    maps = {}
    levels = {}
    sets = collections.OrderedDict()
    cur_map = cur_set = cur_script = None
    grid_left = 0
    lines = open(path, encoding="utf-8").read().split("\n")
    for lineno, raw in enumerate(lines, 1):
        where = "%s:%d" % (os.path.basename(path), lineno)
        if grid_left:
            row = raw.strip()
            if len(row) != cur_map.cols:
                raise DataError("%s: a row of map %d has %d tiles, not %d" % (where, cur_map.index, len(row), cur_map.cols))
            for c in row:
                if c not in tiles:
                    raise DataError("%s: tile %r is not in the legend" % (where, c))
            cur_map.grid.append(row)
            grid_left -= 1
            continue
        words = raw.split()
        if words[:1] != ["tile"]:
            # '#' starts a comment, except as the tile character of a legend line
            words = raw.split("#", 1)[0].split()
        if not words:
            continue
        kind, args = words[0], words[1:]
        try:
            if kind == "tile":
                if len(args[0]) != 1 or args[0] in tiles:
                    raise DataError("%s: a tile is one new character" % where)
                frame, mask = int(args[1], 0), int(args[2], 0)
                if not 1 <= frame < TILE_FRAMES - 1 or not 0 <= mask <= 0xff:
                    raise DataError("%s: tile frame 1..%d, mask 0..255" % (where, TILE_FRAMES - 2))
                tiles[args[0]] = (frame, mask, " ".join(args[3:]))
            elif kind == "type":
                t = int(args[1])
                if not 0 <= t < len(types["typeIds"]):
                    raise DataError("%s: Sprite has no type %d" % (where, t))
                type_names[args[0]] = t
            elif kind == "map":
                cur_set = cur_script = None
                index = int(args[0])
                m = re.match(r"(.*)\bsize\s+(\d+)x(\d+)(.*)$", " ".join(args[1:]))
                if not m:
                    raise DataError("%s: map <n> <name> size <cols>x<rows> [dark] [water] [fog]" % where)
                cur_map = Map(index, m.group(1).strip().strip('"'), where)
                cur_map.cols, cur_map.rows = int(m.group(2)), int(m.group(3))
                for flag in m.group(4).split():
                    cur_map.flags |= {"dark": 1, "water": 2, "fog": 4}[flag]
                if index in maps:
                    raise DataError("%s: map %d twice" % (where, index))
                maps[index] = cur_map
                grid_left = cur_map.rows
            elif kind == "decor":
                k = int(args[0])
                if not 0 <= k < DECOR_FRAMES + DECOR_ANIMS:
                    raise DataError("%s: decor kind 0..%d" % (where, DECOR_FRAMES + DECOR_ANIMS - 1))
                x, y = pos(args[1], where)
                cur_map.decor.append((k, x, y, where))
            elif kind == "start":
                e = Entry(where)
                e.x, e.y = pos(args[args.index("at") + 1], where)
                if "args" in args:
                    e.args = [int(v) for v in args[args.index("args") + 1:]]
                cur_map.starts.append(e)
            elif kind in ("sprite", "effect", "slot"):
                e = Entry(where)
                if kind == "slot":
                    # a spare sprite slot: a removed soldier without id, taken by spawns
                    e.slot, e.hidden, e.kind = True, True, type_names.get("soldier", 0)
                    (cur_map.sprites).append(e)
                    continue
                e.kind = type_names[args[0]] if args[0] in type_names else int(args[0])
                i = 1
                if args[i] != "at":
                    e.name = args[i]
                    i += 1
                e.x, e.y = pos(args[i + 1], where)
                i += 2
                while i < len(args):
                    w = args[i]
                    if w == "id":
                        e.id = int(args[i + 1]); i += 2
                    elif w == "mask":
                        e.mask = int(args[i + 1], 0); i += 2
                    elif w == "arg":
                        e.arg = int(args[i + 1]); i += 2
                    elif w == "hidden":
                        e.hidden = True; i += 1
                    elif w == "items":
                        e.items = [int(v) for v in args[i + 1:]]; i = len(args)
                    else:
                        raise DataError("%s: unknown word %r" % (where, w))
                (cur_map.sprites if kind == "sprite" else cur_map.effects).append(e)
            elif kind == "pickup":
                e = Entry(where)
                e.kind = int(args[0])
                e.x, e.y = pos(args[2], where)
                if "mask" in args:
                    e.mask = int(args[args.index("mask") + 1], 0)
                cur_map.pickups.append(e)
            elif kind == "cell":
                # cell <name> <type> <sub> at <x>,<y> size <w>x<h>
                name, t, s = args[0], int(args[1]), int(args[2])
                x0, y0 = (int(v) for v in args[4].split(","))
                w, h = (int(v) for v in args[6].split("x"))
                if name in cur_map.cells:
                    raise DataError("%s: cell %s twice" % (where, name))
                cur_map.cells[name] = (t, s, x0, y0, x0 + w, y0 + h, where)
            elif kind == "level":
                # level <n> map <m> start <s>
                levels[int(args[0])] = (int(args[2]), int(args[4]), where)
            elif kind == "set":
                cur_map = None
                key = "fixed" if args[0] == "fixed" else int(args[0])
                if key in sets:
                    raise DataError("%s: set %s twice" % (where, key))
                cur_set = sets[key] = ScriptSet(key, where)
                if "level" in args:
                    cur_set.level = int(args[args.index("level") + 1])
                if "map" in args:
                    cur_set.map = int(args[args.index("map") + 1])
                cur_script = None
            elif kind == "script":
                cur_script = Script(args[0], where)
                cur_set.scripts.append(cur_script)
            elif kind in ("if", "or", "do"):
                if cur_script is None:
                    raise DataError("%s: %s outside a script" % (where, kind))
                if kind == "or":
                    cur_script.conditions.append((["or"], where))
                elif kind == "if":
                    cur_script.conditions.append((args, where))
                else:
                    cur_script.actions.append((args, where))
            else:
                raise DataError("%s: unknown line %r" % (where, kind))
        except (IndexError, ValueError, KeyError) as e:
            raise DataError("%s: cannot read %r (%s)" % (where, raw.strip(), e))
    if grid_left:
        raise DataError("map %d: the grid ends early" % cur_map.index)
    return tiles, type_names, maps, levels, sets


# --------------------------------------------------------------------------- checks and encoding

def slots(m, types):
    """The loader's sprite slots for map m: (entry or None for a partner slot, type)."""
    out = []
    for e in m.sprites:
        out.append((e, e.kind))
        if types["typeFlags"][e.kind] & 0x8000:
            out.append((None, None))
    return out


def check_map(m, tiles, types, base):
    bad = lambda msg: DataError("%s (map %d): %s" % (m.where, m.index, msg))
    if len(m.grid) != m.rows or not 12 <= m.cols <= 40 or not 16 <= m.rows <= 40:
        raise bad("size")
    solid = lambda c, r: not (0 <= c < m.cols and 0 <= r < m.rows) or tiles[m.grid[r][c]][1] != 0
    for c in range(m.cols):
        for r in range(m.rows):
            edge = r < 2 or r == m.rows - 1 or c == 0 or c == m.cols - 1
            mask = tiles[m.grid[r][c]][1]
            if edge and mask != SOLID:
                raise bad("tile %d,%d: rows 0-1 (isValidTile treats them as solid) and the border must be walls" % (c, r))
            if mask not in (0, SOLID):
                raise bad("tile %d,%d: only floors (0) and walls (0xff) are used" % (c, r))

    def floor(e, what):
        if solid(e.x // 20, e.y // 20):
            raise bad("%s at %d,%d px is not on a floor tile (%s)" % (what, e.x, e.y, e.where))

    if not m.starts:
        raise bad("no start point")
    for e in m.starts:
        floor(e, "start point")
    ids = {}
    for e in m.sprites + m.effects:
        if not 0 <= e.kind < len(types["typeIds"]):
            raise bad("type %d" % e.kind)
        if types["typeIds"][e.kind] >= SHEET_IDS:
            raise bad("type %d's sheet id is not below %d" % (e.kind, SHEET_IDS))
        linked_owner = types["typeFlags"][e.kind] & 0x8000
        partner_types = {base + (f & 0xff) - 16 for f in types["typeFlags"] if f & 0x8000}
        if e.kind in partner_types:
            raise bad("%s: type %d is a linked partner; the loader adds it after its owner" % (e.where, e.kind))
        if linked_owner and e in m.effects:
            raise bad("%s: linked owners belong to the sprites" % e.where)
        if linked_owner and (e.mask & 7) != 7:
            raise bad("%s: a linked owner must be there at every difficulty, or its partner slot"
                      " would be read as the next entry" % e.where)
        if not 0 < e.mask < 0x80 or not -1 <= e.id < 128 or not -128 <= e.arg < 128:
            raise bad("%s: mask 1..127, id -1..127, arg -128..127" % e.where)
        for k in e.items:
            if not 0 <= k < PICKUP_FRAMES:
                raise bad("%s: item kind %d has no frame on the pickup sheet (0..%d)" % (e.where, k, PICKUP_FRAMES - 1))
        if e.id >= 0:
            if e.id in ids:
                raise bad("%s: id %d also at %s" % (e.where, e.id, ids[e.id].where))
            ids[e.id] = e
        if not e.slot:
            floor(e, "sprite")
    for e in m.pickups:
        if not 0 <= e.kind < PICKUP_FRAMES or not 0 < e.mask < 0x100:
            raise bad("%s: pickup kind 0..%d (perk type + 2), mask 1..255" % (e.where, PICKUP_FRAMES - 1))
        floor(e, "pickup")
    for k, x, y, where in m.decor:
        if solid(x // 20, (y - 1) // 20):
            raise bad("%s: decor foot point not on a floor tile" % where)
    if not 0 < len(m.cells) < 256:
        raise bad("no cells")
    for name, (t, s, x0, y0, x1, y1, where) in m.cells.items():
        if not (1 <= t < 256 and 0 <= s < 128 and 0 <= x0 < x1 <= m.cols and 0 <= y0 < y1 <= m.rows):
            raise bad("%s: cell %s: type 1..255, subtype 0..127, bounds inside the map" % (where, name))
        if all(solid(c, r) for c in range(x0, x1) for r in range(y0, y1)):
            raise bad("%s: cell %s covers no floor" % (where, name))
    if not m.sprites or not m.pickups:
        raise bad("a map needs sprites and pickups")
    if len(slots(m, types)) > 80 or len(m.pickups) > 60:
        raise bad("too many entries for the draw list (100)")
    return ids


def reachable(m, tiles, start):
    seen = {(start.x // 20, start.y // 20)}
    todo = list(seen)
    while todo:
        c, r = todo.pop()
        for dc, dr in ((1, 0), (-1, 0), (0, 1), (0, -1)):
            n = (c + dc, r + dr)
            if 0 <= n[0] < m.cols and 0 <= n[1] < m.rows and n not in seen and tiles[m.grid[n[1]][n[0]]][1] == 0:
                seen.add(n)
                todo.append(n)
    return seen


def encode_map(m, tiles, types):
    out = bytearray()
    w = lambda fmt, *v: out.extend(struct.pack(">" + fmt, *v))
    f36 = lambda px: px * 36 // 20
    w("B", m.flags)
    used = sorted({tiles[c][0] for row in m.grid for c in row})
    banks = [0] * (used[-1] + 1)
    for frame, mask, _ in tiles.values():
        if frame < len(banks):
            banks[frame] = mask
    w("b", len(banks))
    for b in banks:
        w("b", b - 256 if b > 127 else b)
    w("hh", m.cols, m.rows)
    for c in range(m.cols):
        for r in range(m.rows):
            w("b", tiles[m.grid[r][c]][0])
    w("h", len(m.decor))
    for k, x, y, _ in m.decor:
        w("bhh", k, f36(x), f36(y))
    w("h", len(m.starts))
    for e in m.starts:
        if e.args is not None:
            w("bb", -128, len(e.args))
            for a in e.args:
                w("b", a)
        else:
            w("b", 0)
        w("hh", f36(e.x), f36(e.y))
    for group, count in ((m.sprites, len(slots(m, types))), (m.effects, len(m.effects))):
        w("h", count)
        for e in group:
            if e.has_args():
                a = e.arg_bytes()
                w("bb", e.kind - 128, len(a))
                for v in a:
                    w("b", v - 256 if v > 127 else v)
            else:
                w("b", e.kind)
            w("hh", f36(e.x), f36(e.y))
    w("h", len(m.pickups))
    for e in m.pickups:
        if e.mask != 7:
            w("bbB", e.kind - 128, 1, e.mask)
        else:
            w("b", e.kind)
        w("hh", f36(e.x), f36(e.y))
    w("B", len(m.cells))
    for t, s, x0, y0, x1, y1, _ in m.cells.values():
        w("BBBBBB", t, s, x0, y0, x1, y1)
    return bytes(out)


def compile_op(words, where, table, ctx):
    """[opcode, values...] for one condition or action line, checked against the map."""
    name = words[0]
    if name not in table:
        raise DataError("%s: unknown %s %r" % (where, "condition" if table is CONDITIONS else "action", name))
    code, spec = table[name]
    values = [code]
    rest = list(words[1:])
    m, ids, strings, set_count, types = ctx["map"], ctx["ids"], ctx["strings"], ctx["sets"], ctx["types"]
    refs = ctx["refs"]

    def take():
        if not rest:
            raise DataError("%s: %s needs more arguments (%s)" % (where, name, spec))
        return rest.pop(0)

    def number(lo, hi, what):
        v = int(take(), 0)
        if not lo <= v <= hi:
            raise DataError("%s: %s %d is out of %d..%d" % (where, what, v, lo, hi))
        return v

    def text(base, lo, hi, dialog=False):
        v = number(lo, hi, "text")
        s = strings.get(base + v)
        if s is None:
            raise DataError("%s: string %d does not exist" % (where, base + v))
        if dialog:
            speakers = re.findall(r"<(\d+)>", s)
            if not s.startswith("<") or not speakers or any(int(n) == 7 or strings.get(87 + int(n)) is None
                                                             for n in speakers):
                raise DataError("%s: string %d is not <n>text dialogue" % (where, base + v))
        return v

    def sprite(owner=False):
        w = take()
        if m is None:
            raise DataError("%s: a fixed script cannot name sprites" % where)
        e = None
        if re.match(r"-?\d+$", w):
            e = ids.get(int(w))
        else:
            e = next((x for x in m.sprites + m.effects if x.name == w), None)
        if e is None or e.id < 0:
            raise DataError("%s: map %d has no sprite %s with an id" % (where, m.index, w))
        if e.mask & 7 != 7:
            raise DataError("%s: sprite %s is missing at some difficulty (Sprite.byId would be null)" % (where, w))
        if owner and not types["typeFlags"][e.kind] & 0x8000:
            raise DataError("%s: %s has no linked partner" % (where, w))
        refs.add(e.id)
        return e.id

    def cell(exact):
        w = take()
        if re.match(r"\d+$", w):
            t = int(w)
            s = take()
            s = -1 if s == "*" else int(s)
            found = m is None or any(c[0] == t and (s < 0 or c[1] == s) for c in m.cells.values())
            if not found:
                raise DataError("%s: map %d has no cell %d/%d" % (where, m.index, t, s))
            return [t, s]
        if m is None or w not in m.cells:
            raise DataError("%s: no cell %s" % (where, w))
        t, s = m.cells[w][:2]
        if rest and rest[0] == "any":
            rest.pop(0)
            s = -1
        ctx["cells"].add(w)
        return [t, s]

    def position():
        w = take()
        x, y = pos(w, where)
        if m is not None and not (0 <= x < m.cols * 20 and 0 <= y < m.rows * 20):
            raise DataError("%s: %s is outside map %d" % (where, w, m.index))
        # where a sprite is sent or placed must be floor (the camera and blasts may point anywhere)
        if m is not None and code in (21, 25, 37, 44, 58) and ctx["tiles"][m.grid[y // 20][x // 20]][1] != 0:
            raise DataError("%s: %s is not on a floor tile" % (where, w))
        return [x // 5, y // 5]

    for part in spec.split():
        optional = part.startswith("[")
        part = part.strip("[]")
        if optional and not rest:
            break
        if part.startswith("="):
            values.append(int(part[1:]))
        elif part == "V":
            values.append(number(0, SCRIPT_VARS - 1, "variable"))
        elif part == "TM":
            values.append(number(0, SCRIPT_TIMERS - 1, "timer"))
        elif part == "OP":
            w = take()
            if w not in OPS:
                raise DataError("%s: comparison is one of %s" % (where, " ".join(OPS)))
            values.append(OPS[w])
        elif part == "N":
            values.append(number(-32768, 32767, "value"))
        elif part == "B":
            values.append(number(0, 1, "flag"))
        elif part == "S":
            values.append(sprite())
        elif part == "S+":
            values.append(sprite())
            while rest:
                values.append(sprite())
        elif part == "L":
            values.append(sprite(owner=True))
        elif part == "C":
            values.extend(cell(exact=True))
        elif part == "P":
            values.extend(position())
        elif part == "D":
            values.append(text(16, 0, 59, dialog=True))
        elif part == "MA":
            values.append(text(110, 0, 18))
        elif part == "MB":
            values.append(text(96, 0, 13))
        elif part == "PA":
            values.append(text(6, -1, 9))
        elif part == "PB":
            values.append(text(5, 0, 10))
        elif part == "FT":
            values.append(text(162, 0, 2))
        elif part == "SET":
            values.append(number(0, set_count - 1, "script set"))
            ctx["loads"].add(values[-1])
        elif part == "TYPE":
            w = take()
            t = ctx["type_names"].get(w, None)
            t = int(w) if t is None else t
            if not 0 <= t < len(types["typeIds"]) or types["typeFlags"][t] & 0xff == 4:
                raise DataError("%s: spawn type %s" % (where, w))
            if m is not None and not any(e.slot for e in m.sprites):
                raise DataError("%s: spawn needs a spare sprite slot in map %d" % (where, m.index))
            values.append(t)
        else:
            raise AssertionError(part)
    if rest:
        raise DataError("%s: %s takes %s; left over: %s" % (where, name, spec or "no arguments", " ".join(rest)))
    return values


def encode_list(ops):
    out = bytearray([len(ops)])
    for values in ops:
        wide = any(not -128 <= v <= 127 for v in values)
        out.append(len(values) << 1 | (1 if wide else 0))
        for v in values:
            out.extend(struct.pack(">h" if wide else ">b", v))
    return bytes(out)


def compile_sets(sets, maps, levels, strings, tables, type_names, map_ids, tiles):
    types = tables[0]
    keys = [k for k in sets if k != "fixed"]
    set_count = max(keys) + 1
    if sorted(keys) != list(range(set_count)):
        raise DataError("script sets must be 0..%d without gaps" % (set_count - 1))
    fixed = sets.get("fixed") or ScriptSet("fixed", "-")
    compiled = {}
    usage = {"conditions": collections.defaultdict(set), "actions": collections.defaultdict(set)}
    info = {}
    for key in ["fixed"] + keys:
        s = fixed if key == "fixed" else sets[key]
        m = maps.get(s.map) if s.map is not None else None
        if key != "fixed" and m is None:
            raise DataError("%s: set %s needs a map" % (s.where, key))
        ctx = {"map": m, "ids": map_ids.get(s.map, {}), "strings": strings, "sets": set_count, "types": types,
               "tiles": tiles,
               "type_names": type_names, "refs": set(), "cells": set(), "loads": set()}
        scripts = []
        for n, script in enumerate(s.scripts):
            conds, acts = [], []
            any_mode = any(w[0] == "or" for w, _ in script.conditions)
            for words, where in script.conditions:
                values = compile_op(words, where, CONDITIONS, ctx)
                conds.append(values)
            for words, where in script.actions:
                acts.append(compile_op(words, where, ACTIONS, ctx))
            if not conds or not acts:
                raise DataError("%s: a script needs conditions and actions" % script.where)
            if conds[0][0] == 0 or conds[-1][0] == 0:
                raise DataError("%s: 'or' separates groups; it cannot start or end the list" % script.where)
            # runScripts reads index script - 1 for condition 6: not on the first script
            if any(c[0] == 6 for c in conds) and (key == "fixed" and n == 0 or key != "fixed" and n == 0 and not fixed.scripts):
                raise DataError("%s: after-previous on the first script reads script -1" % script.where)
            # a cell test marks the cell used when it passes: it must be the last test of its group
            for i, c in enumerate(conds):
                if c[0] == 12 and i + 1 < len(conds) and conds[i + 1][0] != 0:
                    raise DataError("%s: a cell test must end its group (a passing test uses the cell up)" % script.where)
            for c in conds:
                usage["conditions"][c[0]].add(key)
            for a in acts:
                usage["actions"][a[0]].add(key)
            scripts.append((script.name, conds, acts, any_mode))
        compiled[key] = scripts
        info[key] = ctx
    # every level plays its own set (loadScripts(levelIndex)) on its own map, and can be finished
    for level in range(LEVEL_COUNT):
        s = sets.get(level)
        if s is None or s.map != levels[level][0]:
            raise DataError("level %d needs set %d on map %d" % (level, level, levels[level][0]))
        todo, seen, done = [level], set(), False
        while todo:
            k = todo.pop()
            if k in seen:
                continue
            seen.add(k)
            if sets[k].map != s.map:
                raise DataError("set %d loads set %d of another map" % (level, k))
            done = done or any(a[0] == 34 for _, _, acts, _ in compiled[k] for a in acts)
            todo.extend(info[k]["loads"])
        if not done:
            raise DataError("level %d: no script finishes it (action 34)" % level)
    blob = encode_sets(compiled, set_count)
    return blob, compiled, usage, info, set_count


def encode_sets(compiled, set_count):
    fixed = compiled["fixed"]
    header = set_count + 1
    if header > 255 or len(fixed) > 255 or any(len(compiled[k]) > 255 for k in range(set_count)):
        raise DataError("too many sets or scripts")

    def block(scripts):
        return b"".join(encode_list(s[1]) for s in scripts) + b"".join(encode_list(s[2]) for s in scripts)

    code_offset = 3 * set_count + 6
    body = block(fixed)
    data_offset = code_offset + len(body)
    offsets = []
    for k in range(set_count):
        offsets.append(code_offset + len(body))
        body += block(compiled[k])
    if code_offset + len(body) > 0xffff:
        raise DataError("the script file outgrows its 16-bit offsets")
    out = bytearray([header, len(fixed)])
    out.extend(len(compiled[k]) for k in range(set_count))
    out.extend(struct.pack(">HH", code_offset, data_offset))
    for o in offsets:
        out.extend(struct.pack(">H", o))
    assert len(out) == code_offset
    return bytes(out) + body


# --------------------------------------------------------------------------- independent readers

class Reader:
    def __init__(self, data, pos=0):
        self.data, self.pos = data, pos

    def read(self, fmt):
        v = struct.unpack_from(">" + fmt, self.data, self.pos)
        self.pos += struct.calcsize(">" + fmt)
        return v[0] if len(v) == 1 else v


def read_map(data, index, difficulty, start_index, types, base):
    """What GameCanvas.loadLevel makes of map index at difficulty (a model of its reads)."""
    r = Reader(data)
    total = r.read("i")
    offsets = [r.read("i") for _ in range(total)]
    r.pos = 4 + 4 * total + offsets[index]
    out = {"flags": r.read("B")}
    banks = [r.read("b") for _ in range(r.read("b"))]
    cols, rows = r.read("hh")
    tile = [[0] * rows for _ in range(cols)]
    for c in range(cols):
        for rr in range(rows):
            t = r.read("b")
            tile[c][rr] = (t | banks[t] << 8) & 0xffff
    out.update(cols=cols, rows=rows, tiles=tile)
    out["decor"] = []
    for _ in range(r.read("h")):
        k, x, y = r.read("bhh")
        out["decor"].append((k, x // 36 * 20 + x % 36 * 20 // 36, y // 36 * 20 + y % 36 * 20 // 36))
    out["starts"] = []
    for i in range(r.read("h")):
        k = r.read("b")
        if k & ~0x7f:
            for _ in range(r.read("b")):
                r.read("b")
        x, y = r.read("hh")
        out["starts"].append((x * 20 // 36, y * 20 // 36))
    out["start"] = out["starts"][start_index]
    items = 0
    for group in ("sprites", "effects"):
        n = r.read("h")
        lst = []
        i = 0
        while i < n:
            t = r.read("b")
            a = [65535, -1, 0]
            if t & ~0x7f:
                t &= 0x7f
                cnt = r.read("b")
                a = [r.read("b") for _ in range(cnt)] + a[cnt:] if cnt <= 3 else [r.read("b") for _ in range(cnt)]
            x, y = r.read("hh")
            if a[0] & difficulty:
                s = {"type": t, "id": a[1], "param": a[2], "x": x * 20 // 36, "y": y * 20 // 36,
                     "removed": a[0] < 0, "items": a[3:]}
                items += len(a) - 3 if len(a) > 3 else 0
            else:
                s = None
            lst.append(s)
            if group == "sprites" and s is not None and types["typeFlags"][t] & 0x8000:
                i += 1
                lst.append({"type": base + (types["typeFlags"][t] & 0xff) - 16, "id": -1, "partner_of": len(lst) - 1})
            i += 1
        out[group] = lst
    out["pickups"] = []
    n = r.read("h")
    for _ in range(n):
        k = r.read("b")
        mask = 65535
        if k & ~0x7f:
            k &= 0x7f
            cnt = r.read("b")
            a = [r.read("B") for _ in range(cnt)]
            mask = a[0]
        x, y = r.read("hh")
        out["pickups"].append((k, x * 20 // 36, y * 20 // 36) if mask & difficulty else None)
    out["pickups"] += ["spare"] * items
    out["cells"] = [r.read("BBBBBB") for _ in range(r.read("B"))]
    out["end"] = r.pos
    return out


def read_scripts(data, code):
    """What GameCanvas.loadScripts(code) reads: (fixed count, [(conditions, actions)])."""
    r = Reader(data)
    header, fixed = r.read("BB")
    r.pos = 2 + code
    count = fixed + r.read("B")
    r.pos = header + 1
    code_offset, data_offset = r.read("HH")
    r.pos += code * 2
    skip = r.read("H") - data_offset
    r.pos = code_offset
    ops = [[None] * count, [None] * count]
    for group in range(2):
        if group == 1:
            r.pos += skip
        for part in range(2):
            for s in range(0 if group == 0 else fixed, fixed if group == 0 else count):
                lst = []
                for _ in range(r.read("B")):
                    h = r.read("B")
                    lst.append([r.read("h" if h & 1 else "b") for _ in range(h >> 1)])
                ops[part][s] = lst
    return fixed, list(zip(ops[0], ops[1])), r.pos


# --------------------------------------------------------------------------- main

def build():
    tables = code_tables()
    types, base, level_table, handled_conditions, handled_actions = tables
    strings = load_strings()
    tiles, type_names, maps, levels, sets = parse(LEVELS, tables)
    if sorted(levels) != list(range(LEVEL_COUNT)):
        raise DataError("levels 0..%d must each be declared" % (LEVEL_COUNT - 1))
    for level, (m, s, where) in levels.items():
        if level_table[2 * level:2 * level + 2] != [m, s]:
            raise DataError("%s: GameWorld.levelTable plays level %d on map %d from start %d"
                            % (where, level, *level_table[2 * level:2 * level + 2]))
    if sorted(maps) != list(range(len(maps))):
        raise DataError("maps must be numbered 0..n-1")
    map_ids = {i: check_map(m, tiles, types, base) for i, m in maps.items()}
    for level, (mi, si, where) in levels.items():
        m = maps[mi]
        if si >= len(m.starts):
            raise DataError("%s: map %d has no start %d" % (where, mi, si))
        if level in EDITOR_LEVELS:
            continue
        seen = reachable(m, tiles, m.starts[si])
        for e in m.pickups:
            if (e.x // 20, e.y // 20) not in seen:
                raise DataError("%s: level %d cannot reach this pickup" % (e.where, level))
    blob, compiled, usage, info, set_count = compile_sets(sets, maps, levels, strings, tables, type_names, map_ids, tiles)
    for level, (mi, si, where) in levels.items():
        if level in EDITOR_LEVELS:
            continue
        seen = reachable(maps[mi], tiles, maps[mi].starts[si])
        for name in info[level]["cells"]:
            t, s, x0, y0, x1, y1, cw = maps[mi].cells[name]
            if not any((c, r) in seen for c in range(x0, x1) for r in range(y0, y1)):
                raise DataError("%s: level %d cannot reach cell %s" % (cw, level, name))
    missing_c = sorted(handled_conditions - set(usage["conditions"]))
    missing_a = sorted(handled_actions - set(usage["actions"]))
    unknown = sorted((set(usage["conditions"]) - handled_conditions) | (set(usage["actions"]) - handled_actions))
    if missing_c or missing_a or unknown:
        raise DataError("conditions never used: %s; actions never used: %s; codes the game does not handle: %s"
                        % (missing_c, missing_a, unknown))
    mapz = bytearray(struct.pack(">i", len(maps)))
    records = [encode_map(maps[i], tiles, types) for i in range(len(maps))]
    at = 0
    for rec in records:
        mapz.extend(struct.pack(">i", at))
        at += len(rec)
    for rec in records:
        mapz.extend(rec)
    model = {"tiles": tiles, "maps": maps, "levels": levels, "sets": sets, "compiled": compiled,
             "usage": usage, "tables": tables, "set_count": set_count, "type_names": type_names,
             "handled": (handled_conditions, handled_actions)}
    return bytes(mapz), blob, model


def check(mapz, skme, model):
    """Reads both files back the way the game does and compares them with the input."""
    types, base = model["tables"][0], model["tables"][1]
    tiles, maps, compiled = model["tiles"], model["maps"], model["compiled"]
    for level, (mi, si, _) in model["levels"].items():
        m = maps[mi]
        for d in DIFFICULTIES:
            got = read_map(mapz, mi, d, si, types, base)
            assert (got["cols"], got["rows"], got["flags"]) == (m.cols, m.rows, m.flags), level
            for c in range(m.cols):
                for r in range(m.rows):
                    frame, mask, _ = tiles[m.grid[r][c]]
                    assert got["tiles"][c][r] == frame | mask << 8, (level, c, r)
            assert got["start"] == (m.starts[si].x, m.starts[si].y)
            assert [g[1:] for g in got["decor"]] == [(x, y) for _, x, y, _ in m.decor]
            want = []
            for e, t in slots(m, types):
                if e is None:
                    want.append(("partner", t))
                else:
                    want.append((e.kind, e.id, e.x, e.y) if e.mask & d else None)
            have = [None if s is None else ("partner", None) if "partner_of" in s else (s["type"], s["id"], s["x"], s["y"])
                    for s in got["sprites"]]
            assert have == want, (level, d, have, want)
            assert len(got["effects"]) == len(m.effects)
            spare = sum(len(e.items) for e in m.sprites + m.effects if e.mask & d)
            assert len(got["pickups"]) == len(m.pickups) + spare
            assert [tuple(c) for c in got["cells"]] == [c[:6] for c in m.cells.values()]
    for mi in maps:
        got = read_map(mapz, mi, 7, 0, types, base)
        nxt = len(mapz) if mi == len(maps) - 1 else 4 + 4 * len(maps) + struct.unpack_from(">i", mapz, 4 + 4 * (mi + 1))[0]
        assert got["end"] == nxt, "map %d record length" % mi
    ends = []
    for code in range(model["set_count"]):
        fixed, scripts, end = read_scripts(skme, code)
        ends.append(end)
        want = compiled["fixed"] + compiled[code]
        assert fixed == len(compiled["fixed"]) and len(scripts) == len(want)
        for (conds, acts), (_, wc, wa, _) in zip(scripts, want):
            assert conds == wc and acts == wa, code
    assert ends[-1] == len(skme), "the last set ends the file"


def show(model):
    maps, levels, compiled, types = model["maps"], model["levels"], model["compiled"], model["tables"][0]
    names = {v: k for k, v in model["type_names"].items()}
    print("levels (map, start, contents, scripts):")
    for level, (mi, si, _) in sorted(levels.items()):
        m = maps[mi]
        kinds = collections.Counter(names.get(e.kind, e.kind) for e in m.sprites if not e.slot)
        spare = sum(1 for e in m.sprites if e.slot)
        print("  level %2d  map %2d %-16s start %d  %dx%d%s" % (level, mi, m.name, si, m.cols, m.rows,
              "".join(" " + f for b, f in ((1, "dark"), (2, "water"), (4, "fog")) if m.flags & b)))
        print("            sprites %s%s; effects %d; pickups %d; decor %d; cells %s" % (
            ", ".join("%d %s" % (n, k) for k, n in sorted(kinds.items())), ", %d spare slots" % spare if spare else "",
            len(m.effects), len(m.pickups), len(m.decor), " ".join(m.cells)))
        print("            scripts: %s" % " ".join(s[0] for s in compiled[level]))
    for k in range(LEVEL_COUNT, model["set_count"]):
        print("  set %d (loaded by a script): %s" % (k, " ".join(s[0] for s in compiled[k])))
    print("  fixed: %s" % " ".join(s[0] for s in compiled["fixed"]))
    cn, an = {}, {}
    for table, names in ((CONDITIONS, cn), (ACTIONS, an)):
        for k, v in table.items():
            names.setdefault(v[0], k)
    for what, table, handled in (("conditions", cn, model["handled"][0]), ("actions", an, model["handled"][1])):
        print("%s (code name: sets using it):" % what)
        for code in sorted(handled):
            print("  %2d %-16s %s" % (code, table.get(code, "?"),
                                      " ".join(str(s) for s in sorted(model["usage"][what][code], key=lambda k: (k == "fixed", k if k != "fixed" else 0)))))


def main(argv):
    try:
        mapz, skme, model = build()
        if "--check" in argv:
            with open(os.path.join(OUT, "MAPZ"), "rb") as f:
                old_m = f.read()
            with open(os.path.join(OUT, "SKME"), "rb") as f:
                old_s = f.read()
            if (old_m, old_s) != (mapz, skme):
                raise DataError("MAPZ/SKME in resources are not what levels.txt builds: run tools/gen_levels.py")
        check(mapz, skme, model)
    except DataError as e:
        print("gen_levels: %s" % e, file=sys.stderr)
        return 1
    if "--check" not in argv:
        for name, data in (("MAPZ", mapz), ("SKME", skme)):
            with open(os.path.join(OUT, name), "wb") as f:
                f.write(data)
    if "--show" in argv:
        show(model)
    print("gen_levels: %d maps (%d bytes), %d script sets + %d fixed scripts (%d bytes); every condition and action"
          " the game handles is used" % (len(model["maps"]), len(mapz), model["set_count"],
                                          len(model["compiled"]["fixed"]), len(skme)))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
