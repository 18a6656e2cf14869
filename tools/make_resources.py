#!/usr/bin/env python3
"""Writes every resource file the game reads into src/main/resources.

Standard library only. The binary files are what the game reads; this script is how they are
made. Formats (all big-endian, as java.io.DataInputStream reads them):
  /w/<n>.hy   world header            ActorRegistry.readWorldHeader
  /m/<a>m.hy  tile graphics layer     Camera.reset (u8 cols, u8 rows, u8 tiles)
  /m/<b>c.hy  collision layer         Camera.reset (u8 cols, u8 rows, s8 codes)
  /n/<id>.hy  sprite, byte form       ActorRegistry.loadScene (Actor)
  /n/<n>.hy   sprite, short form      ActorRegistry.loadSpriteSheet (Monster)
  /s/n.hy     name/string/label UTF   ScriptRunner.loadStringTables
  /s/e<n>.hy  world script            ScriptRunner.loadScript
  /d/zk.hy    glyph font + glyph ids  ActorRegistry.loadTextData (blank glyphs, never real text)
  /d/i.hy     items, recipes, types   BattleManager.loadBattleData
  /d/e.hy     enemies, skills, curves BattleScreen.loadEnemyData
  /d/g.hy     scripted battle groups  BattleScreen.loadScriptedData
  /d/b.hy     bonus rows              BattleManager.loadBonusData
  /d/s.hy     sprite rows             BattleManager.loadSpriteData
  /u/<n>.mid  music                   ActorRegistry.startMusic
Images are blank (transparent) or single-colour placeholders, no art.
"""
import os
import struct
import zlib

ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                     '..', 'src', 'main', 'resources'))


# ------------------------------------------------------------------ writers

class Out:
    """A byte buffer with the DataOutputStream writers the loaders mirror."""

    def __init__(self):
        self.b = bytearray()

    def u8(self, v):
        self.b += struct.pack('>B', v & 0xFF)
        return self

    def s8(self, v):
        self.b += struct.pack('>b', v)
        return self

    def u16(self, v):
        self.b += struct.pack('>H', v)
        return self

    def s16(self, v):
        self.b += struct.pack('>h', v)
        return self

    def s32(self, v):
        self.b += struct.pack('>i', v)
        return self

    def utf(self, text):
        # Java's modified UTF-8 equals UTF-8 for text without NUL or characters beyond the BMP.
        data = text.encode('utf-8')
        self.u16(len(data))
        self.b += data
        return self

    def raw(self, data):
        self.b += bytes(data)
        return self


def write(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(bytes(data))


def png(path, w, h, colour=(0, 0, 0, 0), cell=None, cells=()):
    """An RGBA PNG filled with one colour. With cell, cells[t] colours the cell-sized square t
    (row-major, w // cell squares per row), as tilesets and icon sheets are cut."""
    px = [[colour] * w for _ in range(h)]
    if cell:
        per_row = w // cell
        for t, c in enumerate(cells):
            x0, y0 = (t % per_row) * cell, (t // per_row) * cell
            for y in range(y0, min(y0 + cell, h)):
                for x in range(x0, min(x0 + cell, w)):
                    px[y][x] = c
    raw = b''.join(b'\x00' + b''.join(struct.pack('>BBBB', *p) for p in row) for row in px)

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))

    write(path + '.png', b'\x89PNG\r\n\x1a\n'
          + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(raw, 9))
          + chunk(b'IEND', b''))


def runs(seq):
    """A sequence of frame numbers as loadScene stores it: first the repeat counts, then the
    frames ([0, 0, 1] -> [2, 1, 0, 1])."""
    counts, frames = [], []
    for f in seq:
        if frames and frames[-1] == f and counts[-1] < 127:
            counts[-1] += 1
        else:
            counts.append(1)
            frames.append(f)
    return counts + frames


def sprite(name, modules, frames, anims, short=False):
    """/n/<name>.hy. modules: (h, w, srcX, srcY). frames: (body box, bound box, parts), boxes
    (top, left, right, bottom), parts (module, flip 0..3, dx, dy). anims: lists of frame numbers.
    The byte form (Actor) has u8 counts and s8 values, the short form (Monster) u16 and s16."""
    o = Out()
    count, value = (o.u16, o.s16) if short else (o.u8, o.s8)
    count(len(modules))
    for m in modules:
        for v in m:
            # Actor reads module bytes unsigned, so sizes up to 255 fit a signed byte's bits.
            value(v if short or v < 128 else v - 256)
    count(len(frames))
    for body, bound, parts in frames:
        count(2 + len(parts))
        for entry in [body, bound] + list(parts):
            for v in entry:
                value(v)
    count(len(anims))
    for seq in anims:
        entries = runs(seq)
        count(len(entries))
        for v in entries:
            value(v)
    write('/n/%s.hy' % name, o.b)


def hi_lo(v):
    """A 16-bit value as the two row bytes Bytes.packPair joins."""
    return [(v >> 8) & 0xFF, v & 0xFF]


def script(n, encounter_types, rows, texts):
    """/s/e<n>.hy: s8 header length + bytes (BattleManager.encounterTypes), s32 row count, rows
    (u8 length + bytes, row[0] = opcode), s32 text count, UTF texts (dialog and choice texts)."""
    o = Out().s8(len(encounter_types))
    for t in encounter_types:
        o.s8(t)
    o.s32(len(rows))
    for row in rows:
        flat = []
        for v in row:
            flat += v if isinstance(v, list) else [v]
        o.u8(len(flat))
        for v in flat:
            o.u8(v)
    o.s32(len(texts))
    for t in texts:
        o.utf(t)
    write('/s/e%d.hy' % n, o.b)


def tile_map(name, graphic_of, rows):
    """/m/<name>m.hy and /m/<name>c.hy from one picture: each character is a (code, tile) pair."""
    cols = len(rows[0])
    g, c = Out().u8(cols).u8(len(rows)), Out().u8(cols).u8(len(rows))
    for line in rows:
        assert len(line) == cols, line
        for ch in line:
            code, tile = graphic_of[ch]
            g.u8(tile)
            c.s8(code)
    write('/m/%sm.hy' % name, g.b)
    write('/m/%sc.hy' % name, c.b)


def world(n, map_id, objects):
    """/w/<n>.hy: mapId, layer names (decimal byte + "m"/"c"), then objects
    (sprite id, x, y, data bytes [id, flags, anim, actionType, priceH, priceL, itemId, index])."""
    o = Out().s8(map_id).s8(map_id).s8(map_id).u8(len(objects))
    for sprite_id, x, y, data in objects:
        o.s16(sprite_id).s16(x).s16(y).s8(len(data))
        for v in data:
            o.u8(v)
    write('/w/%d.hy' % n, o.b)


def short_rows(o, rows, length_writer):
    """Rows of shorts, each preceded by its length written with length_writer."""
    for row in rows:
        length_writer(len(row))
        for v in row:
            o.s16(v)


def table(o, rows):
    """BattleScreen.loadEnemyData's table: s16 rows, s16 columns, then the shorts."""
    o.s16(len(rows)).s16(len(rows[0]))
    for row in rows:
        assert len(row) == len(rows[0])
        for v in row:
            o.s16(v)


def midi(path, notes):
    """A format-0 MIDI file: one track, quarter notes on channel 0, looping is the player's."""
    track = bytearray(b'\x00\xff\x51\x03\x07\xa1\x20')          # tempo 500000 us per beat
    for note in notes:
        track += bytes([0x00, 0x90, note, 0x50, 0x83, 0x60, 0x80, note, 0x00])  # on, 480 ticks, off
    track += b'\x00\xff\x2f\x00'
    write(path, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480)
          + b'MTrk' + struct.pack('>I', len(track)) + track)


CLEAR = (0, 0, 0, 0)


def rgb(v, a=255):
    return ((v >> 16) & 255, (v >> 8) & 255, v & 255, a)


# ------------------------------------------------------------------ font and glyph ids

# /d/zk.hy: two blank 24-byte glyphs, then 256 glyph-id arrays of two blank glyphs each (indices
# up to 130 are literal in the code; 256 also covers the computed ones).
font = Out().s32(2 * 24).raw(bytes(2 * 24)).s16(256)
short_rows(font, [[0, 0]] * 256, font.s16)
write('/d/zk.hy', font.b)

# ------------------------------------------------------------------ interface images

png('/u/y', 240, 320, rgb(0x102040))   # title backdrop (AR.titleImage, drawn whole at 0,0)
png('/u/n', 144, 18)                   # digit font 1: 13x18 digits, sign at x 130
png('/u/n2', 80, 8)                    # digit font 2: 6x7 digits, signs at x 60..74
png('/u/n3', 192, 24)                  # digit font 3: 15x23 digits, signs at x 150..179
png('/u/c', 48, 12)                    # arrows / cursor: (0,0,14,11), icons 11x11 at x 14, 25, 36
png('/u/mon', 32, 12)                  # battle marker (0,0,14,11) and status icons 3 x 9x9
png('/u/l', 14, 14, rgb(0x808080))     # lock on a closed slot (drawn whole)
png('/u/p', 68, 80, rgb(0x305070))     # status page picture (PlayerStats stage 0)
png('/u/ui', 50, 40)                   # menu tabs (0,0,36,18) (0,19,28,15), cap (29,18,20,18), corners
png('/h/bg', 240, 320, rgb(0x203040))  # menu backdrop
ICONS = [0xc0c0c0, 0xe0a040, 0x8080a0, 0x6060c0, 0xa0e0a0, 0xe0e060, 0xff6060, 0xa060ff,
         0x60c060, 0x30a030, 0xff8000, 0x806040, 0x909090, 0x40a0ff]
png('/h/00', 120, 60, CLEAR, 20, [rgb(c) for c in ICONS])   # item icons, 6 per row of 20x20
png('/f/F_BG', 240, 320, rgb(0x302020))  # battle backdrop
png('/f/fightUI', 52, 51)              # battle panels: regions up to x 51, y 50
png('/f/h', 230, 40)                   # battle action bar (drawn whole at the bottom)
png('/f/hi', 48, 40)                   # battle slot header (drawn whole)
png('/f/b', 27, 9)                     # status icons 3 x 9x9

# ------------------------------------------------------------------ shared sprite shapes

PERSON = dict(
    modules=[(24, 16, 0, 0)],
    # frame 0 standing, frame 1 a step (one pixel up); body box for touching, bound box for walls
    frames=[((-20, -8, 8, 0), (-8, -8, 8, 0), [(0, 0, -8, -24)]),
            ((-20, -8, 8, 0), (-8, -8, 8, 0), [(0, 0, -8, -25)])],
    # 0-3 stand up/down/left/right, 4-7 walk, 8-11 fly
    anims=[[0]] * 4 + [[0, 0, 1, 1]] * 4 + [[0, 1]] * 4)


def person(sprite_id, colour):
    png('/n/%d' % sprite_id, 16, 24, rgb(colour))
    sprite(sprite_id, **PERSON)


def prop(sprite_id, colour, w, h, solid=True, anims=1):
    """A still map object of w x h standing on its anchor; solid ones have a bound box."""
    png('/n/%d' % sprite_id, w, h, rgb(colour))
    bound = (-8, -w // 2, w // 2, 0) if solid else (0, 0, 0, 0)
    sprite(sprite_id, [(h, w, 0, 0)], [((-h, -w // 2, w // 2, 0), bound, [(0, 0, -w // 2, -h)])],
           [[0]] * anims)


def effect(sprite_id, colour, anims, length=4):
    """A scene or battle effect: frames without boxes (never a hit, never solid)."""
    png('/n/%d' % sprite_id, 16, 16, colour)
    sprite(sprite_id, [(16, 16, 0, 0)],
           [((0, 0, 0, 0), (0, 0, 0, 0), [(0, 0, -8, -16)]),
            ((0, 0, 0, 0), (0, 0, 0, 0), [(0, 0, -8, -17)])],
           [[k % 2 for k in range(length)]] * anims)


def fighter(sprite_id, colour):
    """A battle unit: 0 idle, 1 attack, 2 hurt, 3 dead, 4 cast, 5-7 spare. Only frame 1 has a
    body box (width 24): the attack shows it once, in the middle, so the blow lands there."""
    png('/n/%d' % sprite_id, 24, 32, rgb(colour))
    sprite(sprite_id, [(32, 24, 0, 0)],
           [((0, 0, 0, 0), (0, 0, 0, 0), [(0, 0, -12, -32)]),
            ((-32, -12, 12, 0), (0, 0, 0, 0), [(0, 0, -20, -32)])],
           [[0], [0, 0, 1, 0], [0, 0], [0], [0, 0, 0, 0], [0], [0], [0]])


def strike(name, colour):
    """A Monster effect (short form): anims 0-3 all [0, 0, 1, 0], frame 1 the hit frame."""
    png('/n/%s' % name, 32, 32, colour)
    sprite(name, [(32, 32, 0, 0)],
           [((0, 0, 0, 0), (0, 0, 0, 0), [(0, 0, -16, -32)]),
            ((-32, -16, 16, 0), (0, 0, 0, 0), [(0, 0, -16, -32)])],
           [[0, 0, 1, 0]] * 4, short=True)


# ------------------------------------------------------------------ map sprites

person(0, 0x3060ff)         # the party leader
person(1, 0xe08020)         # elder (talk, choice)
prop(2, 0x8b5a2b, 20, 16)   # chest
prop(3, 0x30c030, 12, 12, solid=False)  # herb, picked up on touch (no bound box: not solid)
person(4, 0x9040c0)         # shopkeeper
prop(5, 0x40e0e0, 16, 24)   # save crystal
person(6, 0x909090)         # statue (solid, nothing to say)
person(7, 0xf0e040)         # messenger (world 1 cutscene)
person(8, 0xd02020)         # guard (world 1, scripted battle)
person(10, 0x20a0a0)        # peddler (world 0 stall)
png('/n/11', 20, 20, rgb(0x707070))   # rock: its body box reaches 4 px below the feet, so a push from below touches it
sprite(11, [(20, 20, 0, 0)], [((-20, -10, 10, 4), (-8, -10, 10, 0), [(0, 0, -10, -20)])], [[0]])
png('/n/9', 24, 16, rgb(0x802030))   # roaming monster: body box to touch, bound box to be pulled in
sprite(9, [(16, 24, 0, 0)],
       [((-16, -12, 12, 0), (-8, -6, 6, 0), [(0, 0, -12, -16)]),
        ((-16, -12, 12, 0), (-8, -6, 6, 0), [(0, 0, -12, -17)])],
       [[0, 0, 1, 1]] * 12)

# ------------------------------------------------------------------ scene and battle sprites

effect(300, rgb(0xffffff, 160), 8)   # hudScene: script effect (opcode 21)
effect(301, rgb(0xffff00, 160), 8)   # menuScene = battle cursorTemplate
effect(302, rgb(0xffffff, 200), 8)   # dialogScene: emote over an actor (opcode 13)
effect(200, CLEAR, 8)                # command ring (anims 0-5)
effect(201, rgb(0xffff00, 200), 8)   # pointer (anims 0-1)
effect(257, rgb(0x80ffff, 120), 8)   # item aura
effect(258, rgb(0xffff00, 120), 8)   # selection cursor
effect(259, CLEAR, 8)                # damage number carrier
effect(305, rgb(0xffffff, 160), 8)   # hit marks: 0 crit, 1 dodge, 2 guard arrow
fighter(202, 0x3060ff)               # the player in battle
fighter(400, 0x802030)               # the random enemy (unitData[0][9])
fighter(401, 0xd02020)               # the scripted guard (unitTable[0][9])
fighter(410, 0xe0a040)               # the treasure's battle sprite (itemTable column 6)
strike('505', rgb(0x80ff80, 160))    # guard marker
strike('509', rgb(0xff4000, 160))    # player skill effect (anim = unitStates[skill][4])
strike('520', rgb(0xffc000, 160))    # item effect and final strike (angleTable of type 0)

# ------------------------------------------------------------------ names, strings, labels

# /s/n.hy: speaker and object names (nameTable), quest messages (stringTable, opcode 44), labels.
NAMES = ['韩立', '村长', '店主', '宝箱', '灵草', '信使', '守卫', '石像', '存档点', '货郎']
N_HERO, N_ELDER, N_SHOP, N_CHEST, N_HERB, N_MESSENGER, N_GUARD, N_STATUE, N_SAVE, N_PEDDLER = range(10)
STRINGS = ['', '去村外的野外看看吧', '守卫挡住了去路']
LABELS = ['青石村', '村外野地']
names = Out()
for group in (NAMES, STRINGS, LABELS):
    names.u8(len(group))
    for s in group:
        names.utf(s)
write('/s/n.hy', names.b)

# ------------------------------------------------------------------ ids shared by the worlds

# Story flags: MainGameCanvas.storyFlags[id], set by opcode [36, id, 0], tested by block heads.
F_STARTED, F_ELDER, F_CHEST, F_CUTSCENE, F_GUARD, F_PEDDLER = 1, 2, 3, 4, 5, 6
# Items (id = type * 100 + index). Scripts carry item ids in one signed byte: only ids 0..127.
SWORD = 1          # the elder's gift (type 0 weapon, index 1)
ARMOUR = 101       # the peddler's trade (type 1, index 1)
# Door spawns: each world is entered at one tile (a door row and the first-entry block agree).
E0_DOOR_IN = (7, 13)   # world 0, just inside the south gate
E1_DOOR_IN = (10, 2)   # world 1, just below the north gate
E0_GATE_IN = (13, 7)   # world 0, inside the east gate (level 3 and up)
E1_GATE_IN = (18, 11)  # world 1, inside its east gate (19, 11)
GATE_LEVEL = 3


def at(col, row):
    """World pixel anchor (the feet) of a tile: its centre column, 4 px above its bottom."""
    return col * 24 + 12, row * 24 + 20


def obj(sprite_id, tile, ident, flags, anim=1, level=0):
    """A world-header record; level is data[7] (encounter level, or the name shown on pickup)."""
    x, y = at(*tile)
    return (sprite_id, x, y, [ident, flags, anim, 0, 0, 0, 0, level])


LEADER = 0x11      # collidable + party slot (slot 0, hidden until placed)
SOLID = 0x01
TOUCH = 0x05       # collidable + talkable: picked up on touch
MONSTER = 0x03     # collidable + passive: a roaming encounter

# ------------------------------------------------------------------ world 0: the town

# Map 15 x 16 tiles. '#' wall (0), '.' floor (-1), '^' one-way (1: top edge closed, no entry
# moving down), 'D' door (event code 9 -> the [8, 9, ...] row of e0), 'E' east gate (event code 11,
# a door for level 3 and up: its [8, 11, ...] row comes before the door's).
TOWN = ['###############',
        '#.............#',
        '#.............#',
        '#.............#',
        '#.............#',
        '#####.........#',
        '#.............#',
        '#.............E',
        '#.............#',
        '#........^^^^^#',
        '#.............#',
        '#.............#',
        '#.............#',
        '#.............#',
        '#.............#',
        '#######D#######']
TOWN_TILES = {'#': (0, 1), '.': (-1, 0), '^': (1, 3), 'D': (9, 2), 'E': (11, 2)}
tile_map(0, TOWN_TILES, TOWN)
png('/m/0', 192, 24, CLEAR, 24, [rgb(c) for c in (0x70a050, 0x606060, 0x8b5a2b, 0xd0c060,
                                                    0x3050c0, 0x50a040, 0x906030, 0xc0a070)])

E0_START = (7, 10)   # new game spawn
ELDER, CHEST, HERB, SHOP, SAVE, STATUE, PEDDLER, ROCK_UP, ROCK_DOWN = range(1, 10)   # actor ids (data[0]) in world 0
PEDDLER_AT = (12, 6)
world(0, 0, [
    obj(0, E0_START, 0, LEADER),
    obj(1, (4, 8), ELDER, SOLID),
    obj(2, (2, 3), CHEST, SOLID, anim=0),
    obj(3, (12, 12), HERB, TOUCH, anim=0, level=N_HERB),
    obj(4, (10, 2), SHOP, SOLID),
    obj(5, (7, 6), SAVE, SOLID, anim=0),
    obj(6, (3, 12), STATUE, SOLID),
    # a stall (0x40: walked into with 50 money and the elder's sword, it runs the [3, SWORD] script)
    (10, at(*PEDDLER_AT)[0], at(*PEDDLER_AT)[1], [PEDDLER, 0x40, 1, 0, 0, 50, SWORD, N_PEDDLER]),
    obj(11, (5, 13), ROCK_UP, 0x09, anim=0),     # pushed a tile up (code 8) when touched
    obj(11, (1, 7), ROCK_DOWN, 0x21, anim=0),    # pushed a tile down (code 32) when touched
])

# Texts of e0 (textTable): dialog pages and the two choice entries.
T0 = ['欢迎来到青石村。', '我等你很久了。', '村外野地里妖兽横行，', '你要小心。',
      '收下这把剑', '我想要历练', '这把剑好用吗？', '宝箱里有一些灵石。', '要买些什么？',
      '石像上刻着古老的文字。', '好剑！这件皮甲换给你。']
T_WELCOME, T_ELDER1, T_ELDER2, T_ELDER3, T_CHOICE, _, T_AGAIN, T_CHEST, T_SHOP, T_STATUE, T_PEDDLER = range(11)
x0, y0 = at(*E0_START)
dx, dy = at(*E1_DOOR_IN)
script(0, [0, 0], [
    # new game: place the party, mark the game started (later entries take the [0, 0] block)
    [0, 1, 1, F_STARTED, 0, hi_lo(x0), hi_lo(y0)],
    [12, hi_lo(x0), hi_lo(y0), 0, 1, 0],
    [36, F_STARTED, 0],
    [2, N_ELDER, hi_lo(T_WELCOME)],
    [4],
    # every other entry: the party at the spawn the door or the save set
    [0, 0],
    # load time: the chest stays hidden once opened
    [27, 1, F_CHEST, 1, CHEST],
    [27, 1, F_PEDDLER, 1, PEDDLER],
    # elder, second talk
    [14, ELDER, 1, F_ELDER, 1],
    [2, N_ELDER, hi_lo(T_AGAIN)],
    [4],
    # elder, first talk: two pages, a choice of two; the sword or experience; then the flag
    [14, ELDER, 0],
    [2, N_ELDER, hi_lo(T_ELDER1)],
    [2, N_ELDER, hi_lo(T_ELDER2)],
    [44, 0, 1, 0],                        # quest message 1 (key 0 shows it again)
    [29, 2, hi_lo(T_CHOICE)],
    [31, 0, 3],
    [36, F_ELDER, 0],
    [7, SWORD, 1],
    [4],
    [36, F_ELDER, 0],
    [19, 0, hi_lo(50)],                   # member byte k: SR passes -(k+1), giveReward decodes k
    [4],
    # chest: 100 money once, then hidden
    [14, CHEST, 0],
    [2, N_CHEST, hi_lo(T_CHEST)],
    [5, 3, 10],                           # sparkles round the party
    [51, 0, hi_lo(100)],
    [36, F_CHEST, 0],
    [15, CHEST],
    [4],
    # shopkeeper: the buy/sell choice
    [14, SHOP, 0],
    [2, N_SHOP, hi_lo(T_SHOP)],
    [20, 1],
    [4],
    # save point: the save prompt
    [14, SAVE, 0],
    [32],
    [4],
    # statue: the opcode-5 visuals, each until confirmed, then its inscription
    [14, STATUE, 0],
    [5, 0, STATUE, 0, 8],                 # its animation 0 and a burst of 8
    [5, 4, 48, 0, 64],                    # a dark tint
    [5, 1, 0, 2],                         # picture /h/2
    [5, 2, 13, 1],                        # icon 13, x1
    [2, N_STATUE, hi_lo(T_STATUE)],
    [4],
    # the peddler's stall: a trade, once
    [3, SWORD, 0],
    [0, 1, 0, hi_lo(at(*PEDDLER_AT)[0]), hi_lo(at(*PEDDLER_AT)[1])],
    [2, N_PEDDLER, hi_lo(T_PEDDLER)],
    [7, ARMOUR, 1],
    [36, F_PEDDLER, 0],
    [15, PEDDLER],
    [4],
    # east gate tile code 11: to world 1's east side, level 3 and up (before the door's row:
    # a gated row must not stop other event tiles)
    [8, 11, 1, 0, hi_lo(at(*E1_GATE_IN)[0]), hi_lo(at(*E1_GATE_IN)[1]), 2, GATE_LEVEL],
    # door tile code 9: to world 1, cost 0
    [8, 9, 1, 0, hi_lo(dx), hi_lo(dy), 1],
], T0)
png('/h/1', 240, 360, rgb(0x406030))   # opcode 41 slide (world 1 title card), scrolls 40 px
png('/h/2', 160, 120, rgb(0x705030))   # opcode 5 picture (the statue's inscription)

# ------------------------------------------------------------------ items: /d/i.hy

NAME = [0, 0]      # every item and type name: two blank glyphs
# Item records per type (id = type * 100 + index):
#   0-2 equipment: price, icon, level needed, stat, amount, pair count, (stat, amount) pairs
#       (stats: 0 attack, 1 defense, 2 HP, 3 MP, 4 dodge, 5 speed, 6 crit, 7 luck)
#   3 pills/herbs: price, icon, ripens into (-1 none), ripening cost, (effect, value) pairs
#       (effects: 7 experience, 9 HP, 10 MP, 11 max HP bonus, 12 max MP bonus: PlayerStats.maxHpBonus and
#       maxMpBonus, which BattleManager adds to HP and MP)
#   4 talismans: price, icon, damage % of attack, MP cost % of max MP
#   5 forge blueprints: price, icon, material slots, success %, (item type, chance %) pairs
#   6 materials: price, icon, chance % to take hold, (refine attribute, amount) pairs
ITEMS = [
    [[30, 0, 1, 0, 5, 0],                 # 0 plain sword (worn at start)
     [120, 1, 1, 0, 12, 1, 6, 5]],        # 1 bronze sword: attack +12, crit +5 (elder's gift)
    [[30, 2, 1, 1, 4, 0],                 # 100 cloth robe (worn at start)
     [100, 3, 2, 1, 10, 1, 2, 30]],       # 101 leather armour: level 2, defense +10, HP +30
    [[30, 4, 1, 4, 2, 0]],                # 200 jade charm: dodge +2 (worn at start)
    [[20, 6, -1, 0, 9, 50],               # 300 healing pill: HP +50
     [100, 7, -1, 0, 7, 30],              # 301 experience pill: 30 exp
     [10, 8, 303, 5, 9, 10],              # 302 herb seedling: ripens into 303 for 5 gold each
     [40, 9, -1, 0, 9, 120, 10, 30]],     # 303 ripe herb: HP +120, MP +30
    [[60, 10, 150, 10]] +                 # 400 fire talisman: 150 % damage, 10 % MP
    [[60 + 20 * i, 10, 150 + 25 * i, 10] for i in range(1, 8)],  # 401-407 stronger ones (407 x5: the paid revive)
    [[80, 11, 2, 60, 0, 100]],            # 500 sword blueprint: 2 materials, 60 %, treasure type 0
    [[15, 12, 80, 0, 20]],                # 600 iron essence: 80 %, attack +20 % (types 0-3 are %, 4 flat)
]
# Recipes {product, (ingredient, count)...}; ingredients are pills/herbs. The alchemy list shows
# three rows at once and indexes them without a bound, so there must be at least three.
RECIPES = [[300, 302, 2],                 # healing pill from 2 herb seedlings
           [303, 302, 2, 300, 1],         # ripe herb from 2 seedlings and a healing pill
           [301, 303, 2]]                 # experience pill from 2 ripe herbs
# Treasure (法器) types: MapData.itemTable row = type (columns: see NOTES "battle").
TREASURES = [[0, 0, 1, 4800, 13, 100, 410, 5, 2, 0, 200, 200, 1, 15, 5, 5, 5, 80, 0]]
EFFECTS = [520, 520]                      # BattleScreen.angleTable: effect sheet and image per type
items = Out().s8(0)                       # rawData: none
for records in ITEMS:
    items.u8(len(records))
    short_rows(items, [NAME] * len(records), items.s16)
    short_rows(items, records, items.u8)
items.u8(len(RECIPES))
short_rows(items, RECIPES, items.u8)
items.u8(len(TREASURES))
short_rows(items, [NAME] * len(TREASURES), items.s16)
short_rows(items, TREASURES, items.s8)
for v in EFFECTS:
    items.s16(v)
items.s8(len(TREASURES))                  # skillData: one empty row per treasure type
short_rows(items, [[]] * len(TREASURES), items.s16)
write('/d/i.hy', items.b)

# ------------------------------------------------------------------ enemies: /d/e.hy

enemy = Out()
# unitData, one type: [0-2 set from the curves], 3, 4 dodge %, 5 charge per tick, 6 crit %,
# 7 full gauge, 8 height, 9 battle sprite, 10 followers, 11-13 follower ids, 14 mode 11/12 %
table(enemy, [[0, 0, 0, 0, 5, 60, 5, 4800, 40, 400, 0, 0, 0, 0, 100]])
# dropTable: drops per 10-level band (levels 1..99), one column picked at random
table(enemy, [[300, 302, 600]] * 10)
# unitStates (skills): 0 target (1 one, 2 all), 1 MP %, 2 extra damage %, 3, 4 effect anim (509),
# 5 hide party (0 no), 6 caster anim, 7 learn level, 8, 9, 10 (0 learned, 1 not yet)
table(enemy, [[1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0],
              [1, 10, 50, 0, 1, 0, 4, 2, 0, 0, 1],
              [2, 20, 30, 0, 2, 0, 4, 4, 0, 0, 1]])
# curves (a*(L-1)^2 + b*(L-1) + c) / d: row 0 the player, row 1 the monsters
table(enemy, [[0, 10, 50, 1], [0, 0, 0, 1]])      # baseStatTable: player max MP
table(enemy, [[0, 20, 100, 1], [0, 10, 15, 1]])   # bonusStatTable: player max HP, monster HP
table(enemy, [[0, 3, 20, 1], [0, 2, 10, 1]])      # hpGrowthTable: attack
table(enemy, [[0, 2, 10, 1], [0, 1, 4, 1]])       # attackGrowthTable: defense
table(enemy, [[5, 60, 100], [0, 4, 12]])          # levelCurveTable: exp to next level; exp reward
# levelBonusTable: 9 rows of 10 band bonuses (player stats 0-3, exp, monster atk/def/HP, exp)
enemy.s16(9)
for _ in range(9):
    enemy.s16(10)
    for _ in range(10):
        enemy.s32(0)
write('/d/e.hy', enemy.b)

# ------------------------------------------------------------------ scripted groups: /d/g.hy

# Group 0 (the guard): 0 attack, 1 defense, 2 HP / 100, 3, 4 dodge, 5 charge, 6 crit, 7 gauge,
# 8 height, 9 sprite, 10 followers, 11 level, 12, 13, 14 mode %, 15 exp / 10, 16 money / 10,
# 17-19 reward items (-1 none)
GROUPS = [('守卫', [18, 6, 1, 0, 5, 60, 5, 4800, 40, 401, 0, 3, 0, 0, 100, 5, 10, 500, 600, 301])]
groups = Out().s8(len(GROUPS))
for name, _ in GROUPS:
    groups.utf(name)
groups.s8(len(GROUPS[0][1]))
for _, row in GROUPS:
    for v in row:
        groups.s16(v)
write('/d/g.hy', groups.b)

# ------------------------------------------------------------------ /d/b.hy and /d/s.hy (no readers)

bonus = Out().u8(1)
short_rows(bonus, [[0]], bonus.s16)
write('/d/b.hy', bonus.b)
frames = Out().s16(1)
short_rows(frames, [[0]], frames.s16)
frames.s16(1)
short_rows(frames, [[0]], frames.s16)
write('/d/s.hy', frames.b)

# ------------------------------------------------------------------ world 1: the field

# Map 20 x 20 tiles. '=' fence (0: blocks walking, a flier crosses), '~' lake (-2: blocks
# walking and flying), '!' door (event code 10 -> the [42, 10, ...] row of e1), 'E' east gate
# (event code 11 -> back to world 0's east gate).
FIELD = ['##########!#########',
         '#..................#',
         '#..................#',
         '#..................#',
         '#..................#',
         '#..................#',
         '#..................#',
         '#..................#',
         '#========..========#',
         '#..................#',
         '#..................#',
         '#..................E',
         '#.~~~~~............#',
         '#.~~~~~............#',
         '#.~~~~~............#',
         '#.~~~~~............#',
         '#..................#',
         '#..................#',
         '#..................#',
         '####################']
FIELD_TILES = {'#': (0, 1), '.': (-1, 5), '=': (0, 6), '~': (-2, 4), '!': (10, 2), 'E': (11, 2)}
tile_map(1, FIELD_TILES, FIELD)
png('/m/1', 192, 24, CLEAR, 24, [rgb(c) for c in (0x70a050, 0x606060, 0x8b5a2b, 0xd0c060,
                                                    0x3050c0, 0x50a040, 0x906030, 0xc0a070)])

MESSENGER_FROM, MESSENGER_TO = (10, 17), (10, 4)
MESSENGER, GUARD = 1, 2                                       # actor ids (data[0]) in world 1
world(1, 1, [
    obj(0, E1_DOOR_IN, 0, LEADER),
    obj(7, MESSENGER_FROM, MESSENGER, SOLID, anim=0),
    obj(8, (13, 10), GUARD, SOLID),
    obj(9, (15, 4), 3, MONSTER, anim=0, level=1),
    obj(9, (5, 10), 4, MONSTER, anim=0, level=2),
    obj(9, (14, 16), 5, MONSTER, anim=0, level=3),
])

T1 = ['妖兽来了！', '这片野地不太平，小心行事。', '想过去？先打败我！', '好身手，你可以过去了。',
      '你已经证明了自己。']
T_CUT1, T_CUT2, T_CHALLENGE, T_WON, T_BEATEN = range(5)
sx, sy = at(*E1_DOOR_IN)
mx, my = at(*MESSENGER_FROM)
tx, ty = at(*MESSENGER_TO)
dx, dy = at(*E0_DOOR_IN)
script(1, [0, 0], [
    # first entry: cutscene (camera pan, the messenger walks up, shake, emote, dialog)
    [0, 1, 1, F_CUTSCENE, 0, hi_lo(sx), hi_lo(sy)],
    [12, hi_lo(sx), hi_lo(sy), 0, 1, 0],
    [40, 1],                              # map hidden (screen 18) for a title card
    [41, 1, hi_lo(75)],                   # slide /h/1 for 76 ticks
    [40, 0],
    [1, hi_lo(mx), hi_lo(my), 8],
    [10, MESSENGER, hi_lo(tx), hi_lo(ty), 4, 4, 0],
    [35, 4, 3],
    [5, 5, 0, 3, 0],                      # white flash, 3 times
    [13, MESSENGER, 0],
    [2, N_MESSENGER, hi_lo(T_CUT1)],
    [2, N_MESSENGER, hi_lo(T_CUT2)],
    [15, MESSENGER],
    [36, F_CUTSCENE, 0],
    [44, 0, 2, 0],                        # quest message 2 (until the guard is beaten)
    [1, hi_lo(sx), hi_lo(sy), 0],
    [4],
    # every other entry
    [0, 0],
    # load time: the messenger is gone after the cutscene
    [27, 1, F_CUTSCENE, 1, MESSENGER],
    # guard, after the fight
    [14, GUARD, 1, F_GUARD, 1],
    [2, N_GUARD, hi_lo(T_BEATEN)],
    [4],
    # guard: scripted battle against group 0 (one unit); the script resumes after it
    [14, GUARD, 0],
    [2, N_GUARD, hi_lo(T_CHALLENGE)],
    [0, 2, 1, 0, 0],
    [36, F_GUARD, 0],
    [45],                                 # quest message done
    [2, N_GUARD, hi_lo(T_WON)],
    [4],
    # door tile code 10: back to world 0 (no flags listed: always transfers)
    [42, 10, 0, 0, hi_lo(dx), hi_lo(dy), 0],
    # east gate tile code 11: back to world 0's east gate, facing left
    [42, 11, 0, 0, hi_lo(at(*E0_GATE_IN)[0]), hi_lo(at(*E0_GATE_IN)[1]), 2],
], T1)

# ------------------------------------------------------------------ music

midi('/u/1.mid', [60, 64, 67, 72])   # title and world 0 (playMusic(saveSlot + 1))
midi('/u/2.mid', [57, 60, 64, 69])   # world 1
