#!/usr/bin/env python3
"""Writes the game's data files in their plainest working form.

    python3 tools/make-data.py           write everything under src/main/resources/
    python3 tools/make-data.py --check   read the written files back the way the Java readers do

Every section below is a small function; its comment names the Java reader (all in
GameCanvas.java unless another class is named). The art is blank: one solid colour per image.
"""
import os
import struct
import sys
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


class Out:
    """Big-endian writer matching java.io.DataOutputStream."""

    def __init__(self):
        self.b = bytearray()

    def byte(self, v): self.b += struct.pack('>b', v)
    def ubyte(self, v): self.b += struct.pack('>B', v)
    def bool(self, v): self.b += struct.pack('>?', v)
    def short(self, v): self.b += struct.pack('>h', v)
    def ushort(self, v): self.b += struct.pack('>H', v)
    def int(self, v): self.b += struct.pack('>i', v)

    def utf(self, s):  # writeUTF; plain ASCII names only
        data = s.encode('ascii')
        self.ushort(len(data))
        self.b += data


def fixed(px):
    """16.16 fixed point, the unit of positions, speeds, ranges and masses."""
    return int(px * 65536)


# ---------------------------------------------------------------------------------------------
# Palettes (readPalettes). Ids 11 player, 12/13 pedestrians, 13+gang (0..5) gang members, 1..5
# vehicle colours and paint, others set by scripts (setSpritePalette). One colour each: every
# PNG has a one-entry PLTE, which is all CrcInputStream rewrites.
PALETTES = [
    0xFFFFFF, 0x3060D0, 0x30A040, 0xD03030, 0xE0C020, 0x202020,  # 0 unused, 1..5 vehicles
    0xA05020, 0x8040A0, 0x40A0A0, 0xC08080, 0x808040,            # 6..10 script colours
    0xF0F0F0, 0xC0A080, 0x806040,                                # 11 player, 12, 13 people
    0xC02020, 0x2040C0, 0x20A020, 0xA020A0, 0x404040,            # 14..18 gangs 1..5
    0xFFE000,                                                    # 19 highlighted font
]
FONT_HILITE_PALETTE = 19

# ---------------------------------------------------------------------------------------------
# Images: the pool holds 35 (readOps allocates 35 slots). Names are loaded as stored.
IMAGE_COUNT = 35
IMAGE_COLOURS = [0x707070 + (i * 0x0B0705) % 0x808080 for i in range(IMAGE_COUNT)]
IMG_DEFAULT = 0        # retained at startup and never released: safe for every plain frame
IMG_CHAR_A = 6         # palettes 11, 12, 13 built by setupTables
IMG_CHAR_B = 8         # palettes 11 (second player look) and 12
IMG_COP = 4            # drawn with palette 0, so an image never released
IMG_CAR = 5            # palettes 1..3 built, row 0 gets the palette-1 copy
IMG_COP_CAR = 7
IMG_RIDER_CAR = 3      # types 38/39 draw their base frame without a palette
IMG_WALL = 11
IMG_PIECE = 1          # retained by the drive minigame
LEVEL_FLOOR_IMAGE = [19, 14, 21, 15, 17, 16]  # 0..4: defaultItems[level]; 5 has none, 16 stays

# ---------------------------------------------------------------------------------------------
# Frames (readOps). Frames 0..1385 are the ids the code names; all are a plain 8x8 box. The
# frames the data refers to follow from 1386.
HARD_CODED_FRAMES = 1386
F_CHAR_A, F_CHAR_B, F_COP, F_CAR, F_COP_CAR, F_RIDER_CAR, F_WALL, F_ICON, F_PIP = range(1386, 1395)
F_FLOOR = list(range(1395, 1401))          # one per level

# Robbery piece shapes: (col, row) cells on a 5x5 grid, rows counted from the top.
PIECE_CELLS = [
    [(2, 4)],
    [(1, 4), (2, 4)],
    [(2, 3), (2, 4)],
    [(1, 3), (1, 4), (2, 4)],
    [(1, 3), (2, 3), (1, 4), (2, 4)],
]
PIECE_VALUES = [100, 150, 200, 250, 300]


def piece_forms(cells):
    """The shape's distinct quarter turns (key 0 steps through them), each moved to the first
    form's leftmost column and lowest row."""
    left, bottom = min(c for c, r in cells), max(r for c, r in cells)
    forms = []
    for _turn in range(4):
        dc = left - min(c for c, r in cells)
        dr = bottom - max(r for c, r in cells)
        form = sorted((c + dc, r + dr) for c, r in cells)
        if form not in forms:
            forms.append(form)
        cells = [(4 - r, c) for c, r in form]
    return forms


PIECE_FORMS = [piece_forms(cells) for cells in PIECE_CELLS]
F_PIECE = []                               # one per robbery form
for _forms in PIECE_FORMS:
    F_PIECE.append(list(range(1401 + sum(map(len, F_PIECE)), 1401 + sum(map(len, F_PIECE)) + len(_forms))))
FRAME_COUNT = 1401 + sum(map(len, F_PIECE))
CELL = 23  # the minigame draws pieces on 23-pixel cells


def frame_table():
    """[(x, y, w, h, image, sx, sy)] per frame: box relative to the draw point, one op 0."""
    frames = [(-4, -4, 8, 8, IMG_DEFAULT, 0, 0)] * FRAME_COUNT
    special = {
        F_CHAR_A: (-4, -4, 8, 8, IMG_CHAR_A, 0, 0),
        F_CHAR_B: (-4, -4, 8, 8, IMG_CHAR_B, 0, 0),
        F_COP: (-4, -4, 8, 8, IMG_COP, 0, 0),
        F_CAR: (-8, -8, 16, 16, IMG_CAR, 0, 0),
        F_COP_CAR: (-8, -8, 16, 16, IMG_COP_CAR, 0, 0),
        F_RIDER_CAR: (-8, -8, 16, 16, IMG_RIDER_CAR, 0, 0),
        F_WALL: (-12, -12, 24, 24, IMG_WALL, 0, 0),
        F_ICON: (-6, -6, 12, 12, IMG_DEFAULT, 0, 0),
        F_PIP: (-2, -2, 4, 4, IMG_DEFAULT, 0, 0),
    }
    for level, image in enumerate(LEVEL_FLOOR_IMAGE):
        special[F_FLOOR[level]] = (-12, -12, 24, 24, image, 0, 0)
    for group, forms in enumerate(PIECE_FORMS):
        for form, cells in enumerate(forms):
            x0 = min(c for c, r in cells) * CELL
            y0 = min(r for c, r in cells) * CELL
            w = (max(c for c, r in cells) + 1) * CELL - x0
            h = (max(r for c, r in cells) + 1) * CELL - y0
            special[F_PIECE[group][form]] = (x0, y0, w, h, IMG_PIECE, 0, 0)
    frames = list(frames)
    for fid, f in special.items():
        frames[fid] = f
    return frames


def image_sizes(frames):
    """Each image is as big as the largest region a frame blits from it (at least 8x8)."""
    size = [[8, 8] for _ in range(IMAGE_COUNT)]
    for x, y, w, h, image, sx, sy in frames:
        size[image][0] = max(size[image][0], sx + w)
        size[image][1] = max(size[image][1], sy + h)
    return size


# ---------------------------------------------------------------------------------------------
# Clips (the inline table in loadGameData): clip -> rows (directions) -> frame ids.
# Character templates use clips c1..c1+9 (one per mode), vehicles clip c1 with 3 rows. Clip 8
# and 18 are the rider overlays of templates 38/39 (image 6 / image 8); 31, 41, 49, 50 and the
# effect clips are plain.
CLIP_CHAR_A, CLIP_CHAR_B, CLIP_COP = 51, 61, 71
CLIP_CAR, CLIP_COP_CAR, CLIP_RIDER_CAR = 81, 82, 83
CLIP_PLAIN = 0
CLIP_COUNT = 84


def clip_table():
    frame_of = {8: F_CHAR_A, 18: F_CHAR_B, CLIP_CAR: F_CAR, CLIP_COP_CAR: F_COP_CAR,
                CLIP_RIDER_CAR: F_RIDER_CAR}
    for base, frame in ((CLIP_CHAR_A, F_CHAR_A), (CLIP_CHAR_B, F_CHAR_B), (CLIP_COP, F_COP)):
        for mode in range(10):
            frame_of[base + mode] = frame
    return [[[frame_of.get(c, 0)] for _row in range(3)] for c in range(CLIP_COUNT)]


# ---------------------------------------------------------------------------------------------
# Strings (readStringTable): one language, ISO-8859-1. Ids 666..670, 999, 1200 must stay
# outside the table (TrialMessages), so it holds fewer than 666 strings.
SPEAKER_TEXT = 161
MESSAGE_TEXT = 200         # script message i shows text 200 + i
QUEST_NAME_TEXT = 473      # quest q is named by text 473 + q
ITEM_NAME_TEXT = 559       # item i: name 559 + i (item 0 uses 102), description 583 + i
ITEM_DESC_TEXT = 583
STRING_COUNT = 607
FONT_GLYPH_TABLE = 0

UI_TEXT = {
    1: 'English',
    2: 'Loading...',
    3: 'Help',
    4: 'Welcome to the city. Walk with the arrow keys and press fire to attack. Press 1 next '
       'to a car to get in or out. Watch the messages for your next job.',
    5: 'OK', 6: 'More', 8: 'Yes', 9: 'No', 10: 'Back', 11: 'Menu',
    15: 'Select', 19: 'Skip', 20: 'Enter', 21: 'Leave', 22: 'Go', 23: 'Talk', 24: 'Change',
    25: 'Items', 26: 'Use', 28: 'Start', 29: 'Continue', 30: 'Back',
    31: 'Exit', 32: 'Resume', 33: 'Options', 34: 'Quit', 35: 'Back',
    36: 'Sound: On', 37: 'Sound: Off', 38: 'Vibration: On', 39: 'Vibration: Off',
    40: 'Display: On', 41: 'Display: Off', 42: 'Gore: On', 43: 'Gore: Off',
    44: 'Help', 45: 'About', 46: 'New player', 47: 'Name:', 48: 'Continue', 49: 'New game',
    50: 'Map',
    56: 'Tutorial',
    57: 'Left and right choose, fire confirms.',
    58: 'Type your name with the number keys.',
    59: 'Reset game',
    60: 'Walk with the arrow keys or 2, 4, 6 and 8. Press 5 or fire to attack, * to change '
        'weapon and # to change target. Press 1 next to a car to get in, and again to get '
        'out. While driving, the arrow keys steer and change gear. Walk into shops to buy '
        'weapons and items, and follow the messages to take on jobs.\n'
        'The bar at the top right shows your health. Beside the weapon icon you see the rounds '
        'loaded and the rounds left; fists, bats, knives and pipes need no ammo. The number at '
        'the top shows your money.\n'
        'The radar at the bottom left shows the streets around you. White dots mark people '
        'who wait to talk to you: walk up to them and press the left soft key. The badges '
        'beside the radar show the gang that holds the area and its strength.\n'
        'Press the clear key during play for the game menu, and clear or the right soft key '
        'to close it again. Continue in the main menu takes you back to your last checkpoint.',
    61: 'Version %1\nA street game for phones.',
    63: 'Quit the game?',
    64: 'Erase all progress?',
    65: 'Start a new game? Saved progress will be lost.',
    66: 'Quit to the menu?',
    68: 'Turn sound on?',
    71: 'Play the tutorial?',
    73: 'Game paused.',
    74: ' 0', 75: '.,!?1', 76: 'ABC2', 77: 'DEF3', 78: 'GHI4', 79: 'JKL5', 80: 'MNO6',
    81: 'PQRS7', 82: 'TUV8', 83: 'WXYZ9',
    90: 'The End',
    91: 'Continue playing?',
    92: 'Statistics', 93: 'Score', 94: 'Earned', 95: 'Cash',
    101: 'Player',
    102: 'Fists',
    152: 'You are dead', 153: 'You need $50', 154: 'Mission failed', 155: 'Mission passed',
    156: '%1', 157: 'Vehicle locked', 160: '+$',
    SPEAKER_TEXT: 'Contact',
    414: 'Get ready.',
    415: 'Loading',
    431: 'Tip: shops sell weapons and health.',
    433: 'Tip: the police stop chasing you if you pay them off.',
    436: 'Tip: cars drive faster in higher gears.',
    448: 'Male', 449: 'Female',
    450: 'Cash:', 451: 'Store', 452: 'Gun shop', 453: 'Garage', 454: 'Items',
    455: 'New item', 456: 'Nothing available',
    457: 'Time', 458: 'Done', 459: 'Take the car to your garage.', 460: 'Loot loaded',
    461: '%1 job', 462: 'Partner nearby', 463: 'Weapon ready',
    464: 'Robbery!', 465: 'Robbery done', 466: 'Robbery failed',
    467: 'Downtown', 468: 'Docks', 469: 'Uptown', 470: 'Old Town', 471: 'Industrial Park',
    472: 'Garage',
}


def string_table():
    texts = [''] * STRING_COUNT
    for i in range(MESSAGE_COUNT):
        texts[MESSAGE_TEXT + i] = 'Message %d' % i
    for q in range(len(QUEST_PHASE)):
        texts[QUEST_NAME_TEXT + q] = 'Mission %d' % (q + 1)
    for i, (name, desc) in enumerate(ITEM_TEXT):
        texts[ITEM_NAME_TEXT + i] = name
        texts[ITEM_DESC_TEXT + i] = desc
    for i, text in UI_TEXT.items():
        texts[i] = text
    return texts


# ---------------------------------------------------------------------------------------------
# Items (loadItems): c0 shop (0 weapons by type, 1 store, 2 garage, 3 none), c1 price,
# c2 quantity bought, c3 cap, c4 name text, c5 description text, c6 icon frame.
# Item i < 17 holds weapon i's ammo (a melee weapon's count is 1 while owned).
WEAPON_NAMES = ['Fists', 'Bat', 'Knife', 'Revolver', 'Pistol', 'Magnum', 'SMG', 'Shotgun',
                'Uzi', 'Rifle', 'Assault rifle', 'Sniper rifle', 'Machine gun', 'Flamethrower',
                'Rocket launcher', 'Grenades', 'Pipe']
WEAPON_TYPE = [0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 0]  # the five itemLabelIds
MELEE = (0, 1, 2, 16)  # isMeleeWeapon: these spend no ammo

ITEM_TEXT = [(n, 'A melee weapon.' if i in MELEE else 'Ammo for the %s.' % n.lower())
             for i, n in enumerate(WEAPON_NAMES)] + [
    ('Snack', 'Restores a little health.'),
    ('Health pack', 'Restores health.'),
    ('Engine upgrade', 'Adds a sixth gear.'),
    ('Armour', 'Makes the car tougher.'),
    ('Red paint', 'Paints the car red.'),
    ('Yellow paint', 'Paints the car yellow.'),
    ('Black paint', 'Paints the car black.'),
]


def item_table():
    rows = []
    for i, name in enumerate(WEAPON_NAMES):
        melee = i in MELEE
        rows.append((0, 0 if i == 0 else 100 + 50 * i, 1 if melee else 12, 1 if melee else 240,
                     102 if i == 0 else ITEM_NAME_TEXT + i, ITEM_DESC_TEXT + i, F_ICON))
    for i, (shop, price, qty, cap) in enumerate([(1, 20, 1, 5), (1, 50, 1, 5), (2, 500, 1, 1),
                                                 (2, 400, 1, 1), (2, 100, 1, 1), (2, 100, 1, 1),
                                                 (2, 100, 1, 1)], start=17):
        rows.append((shop, price, qty, cap, ITEM_NAME_TEXT + i, ITEM_DESC_TEXT + i, F_ICON))
    return rows


# Weapons (loadWeapons): c0 ammo item, c1 type, c2 damage, c3 attack time (ms), c4 range,
# c5 clip size (non-zero: the HUD divides by it), c6 sound.
def weapon_table():
    rows = []
    for i in range(len(WEAPON_NAMES)):
        kind = WEAPON_TYPE[i]
        melee = i in MELEE
        rng = fixed(20) if melee else fixed(80 if kind == 4 else 120)
        sound = 3 if melee else (1 if kind == 4 else 2)
        rows.append((i, kind, 15 if i == 16 else 10 + 5 * i, 400 if melee else 300, rng, 1 if melee else 12, sound))
    return rows


# ---------------------------------------------------------------------------------------------
# Quests (loadQuests): c1, c3, c5 unread; c2 checkpoint; c4 name text; c6 level it is played on.
# A failure or a quit goes back to the nearest checkpoint at or below the quest, which must start
# again, also when a map load replays it. So no checkpoint is a quest whose activation fails at
# once when the player is not set for it (dispatchEvent calls processStageEvent on it: the retry
# would fail and retry without end), or starts a scene thread (no thread starts while a map
# loads), or needs objects an earlier quest's scene shows (4: 37 and 38; 83: 91). This agrees
# with the failures that show earlier quests' messages again (4's those of quests 2 and 3, 7's to
# 9's those of quest 6, 80's those of quest 79).
NOT_CHECKPOINT = {3, 4, 7, 8, 9, 12, 13, 15, 16, 17, 22, 27, 28, 29, 30, 35, 36, 38, 42, 46, 47,
                  48, 49, 58, 59, 60, 63, 64, 65, 66, 67, 68, 69, 70, 74, 75, 76, 77, 80, 81, 82,
                  83, 84, 85}
QUEST_PHASE = {}
for _phase, _spec in ((0, '0-7 10-13 17 18 24 25 41-46 51 52 55-64 72-74'),
                      (1, '26 27 53 54 69-71 75-78'), (2, '33-40 47-50 65 66'),
                      (3, '8 9 14-16 19-23 30-32'), (4, '28 29 67 68 79-85')):
    for _part in _spec.split():
        _a, _, _b = _part.partition('-')
        for _q in range(int(_a), int(_b or _a) + 1):
            QUEST_PHASE[_q] = _phase
assert sorted(QUEST_PHASE) == list(range(86))

# Gangs (loadGangs): c0 unread, c1 HUD icon frame, c2 level pip frame, c3 starting power,
# c4 unread. Gang 0 is the player's, 1..4 rivals, 5 the police.
GANG_COUNT = 6

# Effects (loadEffects, Track.read): all kind 0 (a clip), drawn on layer 2, mode 1 (at the
# spawn point). Ids used: 5, 6, 9, 12, 23 and 30, 39 (tileSizes, the smashed-cell effects).
EFFECT_COUNT = 40
EFFECT_LENGTH = 500

# Gear tables (loadGearTables): 7 speeds (gears 0..6) per row; column 5 is the top speed, gear 0
# reverses at the first gear's speed.
GEARS = [
    [-fixed(30), fixed(30), fixed(60), fixed(90), fixed(120), fixed(150), fixed(180)],   # 0 car
    [-fixed(40), fixed(40), fixed(70), fixed(100), fixed(130), fixed(170), fixed(200)],  # 1 police car
    [-fixed(25), fixed(25), fixed(50), fixed(75), fixed(100), fixed(120), fixed(140)],   # 2 rider vehicle
]
GEAR_CAR, GEAR_COP, GEAR_RIDER = 0, 1, 2

# ---------------------------------------------------------------------------------------------
# Object templates (readObjectTemplates): kind (Gangster), base clip, health, c3 mass (or exit
# heading), c4/c5 half extents (c4 also reach and interaction range), c6 gear row, c7 action.
PERSON = (fixed(1), fixed(5), fixed(5))
CAR = (fixed(6), fixed(8), fixed(5))
POINT = (0, fixed(24), fixed(24))
BAY = (0, fixed(100), fixed(24))  # reaches a car in the 4 cells above (the garage's bay)
TEMPLATES = [
    # name                  kind clip            hp   body    gear       c7
    ('player',                2, CLIP_CHAR_A,    100, PERSON, 0,         0),   # 0
    ('player, second look',   2, CLIP_CHAR_B,    100, PERSON, 0,         0),   # 1
    ('car',                  10, CLIP_CAR,       100, CAR,    GEAR_CAR,  0),   # 2
    ('police car',           12, CLIP_COP_CAR,   150, CAR,    GEAR_COP,  0),   # 3
    ('car',                  10, CLIP_CAR,       100, CAR,    GEAR_CAR,  0),   # 4
    ('car',                  10, CLIP_CAR,       100, CAR,    GEAR_CAR,  0),   # 5
    ('car',                  10, CLIP_CAR,       100, CAR,    GEAR_CAR,  0),   # 6
    ('car, fixed colour',    10, CLIP_CAR,       100, CAR,    GEAR_CAR,  0),   # 7
    ('car',                  10, CLIP_CAR,       100, CAR,    GEAR_CAR,  0),   # 8
    ('car',                  10, CLIP_CAR,       100, CAR,    GEAR_CAR,  0),   # 9
    ('pedestrian',            1, CLIP_CHAR_A,     30, PERSON, 0,         0),   # 10
    ('pedestrian',            1, CLIP_CHAR_B,     30, PERSON, 0,         0),   # 11
    ('walker with cash',      3, CLIP_CHAR_A,     30, PERSON, 0,         0),   # 12
    ('pickup',               13, CLIP_PLAIN,       1, PERSON, 0,         0),   # 13
    ('rider of 38/39',        4, CLIP_CHAR_A,     30, PERSON, 0,         0),   # 14
    ('rider of 38/39',        4, CLIP_CHAR_B,     30, PERSON, 0,         0),   # 15
    ('car',                  10, CLIP_CAR,       100, CAR,    GEAR_CAR,  0),   # 16
    ('car',                  10, CLIP_CAR,       100, CAR,    GEAR_CAR,  0),   # 17
    ('police officer',        6, CLIP_COP,        50, PERSON, 0,         0),   # 18
    ('gang member',           5, CLIP_CHAR_A,     50, PERSON, 0,         0),   # 19
    ('thrown-out driver',     4, CLIP_CHAR_A,     30, PERSON, 0,         0),   # 20
    ('arrival point',        21, CLIP_PLAIN,       1, POINT,  0,         0),   # 21
    ('companion',             7, CLIP_CHAR_B,     80, PERSON, 0,         0),   # 22
    ('parked car',            8, CLIP_CAR,       100, CAR,    GEAR_CAR,  0),   # 23
    ('garage, on-foot spot',  0, CLIP_PLAIN,       1, POINT,  0,         0),   # 24
    ('garage door',          16, CLIP_PLAIN,       1, POINT,  0,         6),   # 25 -> level 5
    ('store',                14, CLIP_PLAIN,       1, POINT,  0,         1),   # 26
    ('gun shop',             14, CLIP_PLAIN,       1, POINT,  0,         2),   # 27
    ('police pay-off',       14, CLIP_PLAIN,       1, POINT,  0,        15),   # 28
    ('door to interior',     14, CLIP_PLAIN,       1, POINT,  0,         4),   # 29 -> level 5
    ('car',                  10, CLIP_CAR,       100, CAR,    GEAR_CAR,  0),   # 30
    ('door back',            14, CLIP_PLAIN,       1, POINT,  0,         5),   # 31
    ('stash (item use)',     14, CLIP_PLAIN,       1, POINT,  0,         9),   # 32
    ('exit to level 0',      14, CLIP_PLAIN,       1, POINT,  0,        10),   # 33
    ('exit to level 1',      14, CLIP_PLAIN,       1, POINT,  0,        11),   # 34
    ('exit to level 2',      14, CLIP_PLAIN,       1, POINT,  0,        12),   # 35
    ('exit to level 3',      14, CLIP_PLAIN,       1, POINT,  0,        13),   # 36
    ('respawn point',         0, CLIP_PLAIN,       1, POINT,  0,         0),   # 37
    ('vehicle with riders',  10, CLIP_RIDER_CAR, 100, CAR,    GEAR_RIDER, 0),  # 38
    ('vehicle with riders',  10, CLIP_RIDER_CAR, 100, CAR,    GEAR_RIDER, 0),  # 39
    ('exit to level 4',      14, CLIP_PLAIN,       1, POINT,  0,        14),   # 40
    ('garage shop (drive-in)', 14, CLIP_PLAIN,     1, BAY,    0,         3),   # 41
    ('placeholder (inert)',   0, CLIP_PLAIN,       1, (0, 0, 0), 0,      0),   # 42
    ('store to rob',         14, CLIP_PLAIN,       1, POINT,  0,        16),   # 43
    ('saved car slot',        8, CLIP_CAR,       100, CAR,    GEAR_CAR,  0),   # 44
    # kind 15: no body, not drawn, not updated; enabled and disabled with the garages
    # (setSpritesEnabled). While one is enabled, a shop offers the robbery with a getaway car.
    ('getaway marker',       15, CLIP_PLAIN,       1, POINT,  0,         0),   # 45
]
T_PLAYER, T_PED_A, T_PED_B, T_PARKED_CAR, T_PLACEHOLDER = 0, 10, 11, 23, 42

# Script messages (loadSceneMessages): rows = the largest showScriptMessage/showMessageOnce id + 1; they also
# need a script flag each (loadAreas), and the code sets flags up to 187.
MESSAGE_COUNT = 190
FLAG_COUNT = 190

# ---------------------------------------------------------------------------------------------
# Levels (loadStrings, loadLevel, readObjects). A cell is 24 px (tileWidth 24 gives tileShift 3:
# 3 tiles of 8 px). The scripts of each level address objects by number up to these counts
# (largest literal object index used under that level, plus one); missing slots are inert
# placeholders that later work replaces with the real objects.
TILE = 24
REQUIRED_OBJECTS = [86, 79, 93, 90, 95, 9]
LEVEL_SIZE = [40, 40, 40, 40, 108, 20]
# (image, palette) pairs loaded with each level: gang colours 14..18 for the people image and
# paint colours 4, 5 for the car image (palettes setupTables does not build).
LEVEL_IMAGES = [(IMG_CHAR_A, 14), (IMG_CHAR_A, 15), (IMG_CHAR_A, 16), (IMG_CHAR_A, 17),
                (IMG_CHAR_A, 18), (IMG_CAR, 4), (IMG_CAR, 5)]


def obj(template, col, row, tag=0, route=-1):
    """An object at the centre of cell (col, row)."""
    return (template, col * TILE + TILE // 2, row * TILE + TILE // 2, tag, route)


# Mission objects: the slots the scripts of quests 0-4 (level 0), the timed quest 40 (level 2) and
# the last quest 85 (level 4) address. People the scripts move are companions (kind 7, which the
# population code leaves alone); cars that drive a route are parked cars (kind 8, which follows a
# path); markers and destinations are inert points. A route is an index into ROUTES[level]. Level
# 4 is big enough for the places the last quests' scripts put people (up to 2478, 2121).
T_SCRIPT_PERSON = 22
MISSION_OBJECTS = {
    0: {1: (T_SCRIPT_PERSON, 12, 14), 26: (T_SCRIPT_PERSON, 15, 22),   # contact of quests 2, 3
        37: (T_SCRIPT_PERSON, 26, 6), 38: (T_SCRIPT_PERSON, 30, 6),    # quest 4's targets
        64: (T_PLACEHOLDER, 28, 4),                                    # quest 3's destination
        45: (T_PARKED_CAR, 4, 15), 82: (T_PARKED_CAR, 4, 17),          # tutorial cars
        83: (T_PARKED_CAR, 6, 34, 0, 0), 65: (T_PARKED_CAR, 6, 36, 0, 1),
        46: (35, 14, 1), 47: (35, 15, 1), 49: (34, 1, 26), 50: (34, 1, 27),  # exits to 2, 1
        51: (36, 14, 38), 52: (36, 15, 38)},                           # exits to level 3
    2: {68: (T_PARKED_CAR, 14, 22), 70: (T_PARKED_CAR, 24, 26, 0, 0),  # quest 40
        69: (T_PARKED_CAR, 24, 28, 0, 1), 71: (T_PARKED_CAR, 22, 30, 0, 2),
        32: (33, 1, 30), 33: (33, 1, 31), 34: (36, 38, 30), 35: (36, 38, 31)},
    4: dict([(91, (T_PARKED_CAR, 54, 51)), (81, (T_PLACEHOLDER, 60, 50)),  # quests 83-85
             (72, (T_PARKED_CAR, 70, 60)), (73, (T_PARKED_CAR, 72, 60)),
             (82, (T_PARKED_CAR, 88, 76, 0, 0)), (83, (T_PARKED_CAR, 90, 76, 0, 1)),
             (90, (T_PARKED_CAR, 86, 78, 0, 2)), (94, (T_PARKED_CAR, 96, 70, 0, 3)),
             (39, (T_SCRIPT_PERSON, 94, 68))]
            + [(s, (T_SCRIPT_PERSON, 98, 82)) for s in (52, 53, 54, 55, 56, 57, 74, 75, 76)]),
}
ROUTES = {
    0: [[(6, 34), (26, 34)], [(6, 36), (26, 36)]],
    2: [[(24, 26), (36, 26), (36, 36)], [(24, 28), (34, 34)], [(22, 30), (1, 31)]],
    4: [[(88, 76), (98, 84)], [(90, 76), (100, 84)], [(86, 78), (98, 86)], [(96, 70), (104, 60)]],
}


def mission_objects(level):
    return dict((slot, obj(*spec)) for slot, spec in MISSION_OBJECTS.get(level, {}).items())


def level_objects(level):
    """Object 0 is the player. Objects 1 .. REQUIRED_OBJECTS[level] - 1 are the numbers the
    level's scripts address (they show, hide and move them): each stays an inert placeholder
    until the mission work puts the real object in its slot. Free objects (traffic, people,
    shops, exits, ...) are appended after them."""
    n = LEVEL_SIZE[level]
    c = n // 2
    objects = [obj(T_PLAYER, c, c)]
    while len(objects) < REQUIRED_OBJECTS[level]:
        objects.append(mission_objects(level).get(len(objects), obj(T_PLACEHOLDER, 2, 2)))
    objects += [
        obj(T_PARKED_CAR, c + 2, c),
        obj(T_PED_A, c - 2, c),
        obj(T_PED_B, c, c + 2),
    ]
    return objects + activity_objects(level) + play_objects(level) + getaway_objects(level)


# Play (level 0): an eastbound road (tile 10) along rows 29-30 (one lane, on y 720) that the ring of
# cells 10 from the view crosses while the player is near the start, with disabled traffic cars far
# away for the population code to move onto it; its cars stop where it ends, at column 27. Likewise
# a sidewalk (tile 9) along row 10 with a pedestrian
# far away; a pool of pickups (kind 13), of spare people (kind 4) and of spare police officers
# (kind 6, disabled by the culling far away) that deaths and carjackings take from; two
# pedestrians to shoot (kind 3) west of the start, within a pistol's reach; a parked car east of
# the start car to crash into; the respawn point (template 37).
T_TRAFFIC_CAR, T_PICKUP, T_SPARE_PERSON, T_RESPAWN = 2, 13, 20, 37
ROAD = (range(2, 28), range(29, 31), 10)    # level 0: cols, rows, tile type
PLAY_SIDEWALK = (range(2, 38), range(10, 11), 9)
PLAY_TARGETS = [(16, 20), (17, 21)]
CRASH_CAR = (26, 20)
FAR_WALKER = (37, 37)
RESPAWN = (26, 26)


def play_objects(level):
    if level != 0:
        return []
    # Four cars in a row: a car is put on lane type 10 + k only while turnCounter % 4 is k, and
    # with an object count divisible by 4 each object only ever meets one k.
    return ([obj(T_TRAFFIC_CAR, 2, 2) for _ in range(4)] + [obj(T_PICKUP, 2, 2) for _ in range(4)]
            + [obj(T_SPARE_PERSON, 2, 2) for _ in range(2)] + [obj(T_COP, 2, 2) for _ in range(2)]
            + [obj(T_WALKER, *t) for t in PLAY_TARGETS]
            + [obj(T_PARKED_CAR, *CRASH_CAR), obj(T_WALKER, *FAR_WALKER), obj(T_RESPAWN, *RESPAWN)])


# Activities (shops, garage, stash, robbery, pay-off, mugging, gangs, police, exits). An exit's tag
# is the level it leaves; the level it leads to has an arrival point (kind 21) with that tag beside
# its exit back. Exits sit by the east and west edges, so each faces its nearest border.
T_STORE, T_GUN_SHOP, T_PAY_OFF, T_DOOR_IN, T_DOOR_BACK, T_STASH = 26, 27, 28, 29, 31, 32
T_ARRIVAL, T_WALKER, T_GANG_MEMBER, T_GARAGE, T_ROB, T_CAR_SLOT = 21, 12, 19, 41, 43, 44
T_COP, T_COP_CAR = 18, 3
T_EXIT_TO = [33, 34, 35, 36, 40]
EXIT_ROW = 12
# level 0: (cols, rows) where walkers with cash walk, one each; the second out of earshot of the
# first (a crime there scares people within 105 px)
SIDEWALKS = [(range(8, 13), range(19, 23)), (range(8, 13), range(12, 15))]
TERRITORY = (range(27, 35), range(17, 24))  # level 0: gang 1's cells (area flag 4 + gang)
GARAGE = (30, 33)                           # level 0: the bay is the 3x4 cells above it
COP = (14, 26)                              # level 0: a police officer out of sight of the start
GARAGE_DOOR = (35, 35)                      # level 0: in the south-east corner, off the ways
                                            # from the start; the 3x4 cells above it are its bay,
                                            # entered by car (a wall while the garages are shut)
T_GARAGE_DOOR, T_GETAWAY = 25, 45


def getaway_objects(level):
    """Level 0: the garage door a getaway car is driven into (the loot is paid there) and the
    marker that lets shops offer the robbery; last, so the objects before keep their numbers."""
    if level != 0:
        return []
    return [obj(T_GARAGE_DOOR, *GARAGE_DOOR), obj(T_GETAWAY, *GARAGE_DOOR)]


def activity_objects(level):
    n = LEVEL_SIZE[level]
    if level == 5:
        return [obj(T_ARRIVAL, 10, 14, 0), obj(T_DOOR_BACK, 10, 17), obj(T_CAR_SLOT, 3, n - 3)]
    objects = [obj(T_CAR_SLOT, 3, n - 3)]
    if level < 4:
        objects += [obj(T_EXIT_TO[level + 1], n - 2, EXIT_ROW, level),
                    obj(T_ARRIVAL, n - 4, EXIT_ROW, level + 1)]
    if level > 0:
        objects += [obj(T_EXIT_TO[level - 1], 1, EXIT_ROW, level),
                    obj(T_ARRIVAL, 3, EXIT_ROW, level - 1)]
    if level == 0:
        objects += [
            obj(T_STORE, 17, 17), obj(T_GUN_SHOP, 20, 17), obj(T_STASH, 23, 17),
            obj(T_ROB, 17, 23), obj(T_PAY_OFF, 23, 23), obj(T_DOOR_IN, 12, 8, 0),
            obj(T_WALKER, 10, 20), obj(T_WALKER, 10, 13), obj(T_GANG_MEMBER, 30, 19),
            obj(T_GANG_MEMBER, 30, 21), obj(T_GARAGE, *GARAGE), obj(T_COP, *COP),
            obj(T_COP_CAR, 2, 2),
        ]
    return objects


def level_cells(level):
    """Cell types (0 open, 1 wall, 9 sidewalk) and area flags (0: no gang territory)."""
    n = LEVEL_SIZE[level]
    types = [1 if r in (0, n - 1) or c in (0, n - 1) else 0 for r in range(n) for c in range(n)]
    areas = [0] * (n * n)
    if level == 0:
        for cols, rows in SIDEWALKS:
            for r in rows:
                for c in cols:
                    types[r * n + c] = 9
        for r in TERRITORY[1]:
            for c in TERRITORY[0]:
                areas[r * n + c] = 4 + 1
        for cols, rows, tile in (ROAD, PLAY_SIDEWALK):
            for r in rows:
                for c in cols:
                    types[r * n + c] = tile
    return types, areas


def level_file(level):
    """loadLevel(DataInputStream) then readObjects."""
    n = LEVEL_SIZE[level]
    types, areas = level_cells(level)
    o = Out()
    o.short(0)
    for v in (TILE // 2, TILE // 2, TILE, TILE, n, n):  # ground centre of cell 0, cell size, dims
        o.short(v)
    o.ushort(0)                                         # decorations
    for v in (0, 0, 0, 0, 0, 0):                        # overlay layer: none
        o.short(v)
    for t in types:                                     # ground frames
        o.short(F_WALL if t else F_FLOOR[level])
    o.int(fixed(TILE) >> 4)                             # cell size in 16.16, stored >> 4
    o.int(fixed(TILE) >> 4)
    o.byte(2)                                           # two map layers
    for v in (0, 0, n, n):
        o.short(v)
    o.b += bytes(types)
    for v in (0, 0, n, n):
        o.short(v)
    o.b += bytes(areas)
    objects = level_objects(level)
    assert len(objects) <= 255
    o.ubyte(len(objects))
    for template, x, y, tag, route in objects:
        assert types[(y // TILE) * n + x // TILE] in (0, 9), 'object on a wall'
        o.ubyte(template)
        o.short(x)
        o.short(y)
        o.short(tag)
        o.byte(route)
    o.short(len(ROUTES.get(level, [])))                 # routes (readPathSegments)
    for route in ROUTES.get(level, []):
        o.byte(len(route))
        for col, row in route:
            o.short(col * TILE + TILE // 2)
            o.short(row * TILE + TILE // 2)
            o.ubyte(0)
    return bytes(o.b)


def level_path(level):
    return '/level%d.bin' % level


# ---------------------------------------------------------------------------------------------
# bin.all, in loadGameData's order.
def write_palettes(o):  # readPalettes
    o.short(len(PALETTES))
    for colour in PALETTES:
        o.int(3)
        o.b += colour.to_bytes(3, 'big')


FONT_NAME, FONT_WIDTH, FONT_HEIGHT = 'font', 6, 10


def write_fonts(o):  # readSprites: one source with one glyph table, five font slots
    o.short(1)
    o.utf(FONT_NAME)
    o.short(1)
    o.int(0)
    o.short(0)                  # spacing
    for _c in range(256):
        o.short(0)              # x offset in the font image
        o.short(FONT_WIDTH)
    o.short(5)
    for slot in range(5):
        o.int(0)
        o.int(FONT_HILITE_PALETTE if slot == 4 else -1)


def write_strings(o):  # readStringTable
    o.short(1)
    o.int(0)
    texts = string_table()
    o.short(len(texts))
    for t in texts:
        data = t.encode('iso-8859-1')
        o.short(len(data))
        o.b += data
    o.short(FONT_GLYPH_TABLE)


def write_frames(o, frames):  # readOps
    o.short(len(frames))
    for i, (x, y, w, h, _image, _sx, _sy) in enumerate(frames):
        for v in (x, y, w, h, 3 * (i + 1)):
            o.short(v)
    for _x, _y, _w, _h, image, sx, sy in frames:
        o.short(image << 8)     # op 0: blit image (op >> 8) from (sx, sy)
        o.short(sx)
        o.short(sy)
    o.short(IMAGE_COUNT)
    for i in range(IMAGE_COUNT):
        o.utf(image_name(i))


def write_clips(o):  # inline in loadGameData
    clips = clip_table()
    o.short(len(clips))
    for rows in clips:
        o.short(len(rows))
        for row in rows:
            o.short(len(row))
            for f in row:
                o.short(f)


SOUND_FILE = 'blank.wav'


def write_sounds(o):  # loadSounds: 0 music, 1 explosion, 2 shot, 3 hit, 7 second music
    o.short(8)
    for i in range(8):
        o.utf(SOUND_FILE)
        o.utf('audio/x-wav')
        o.int(1 if i in (0, 7) else 2)
        o.bool(i not in (0, 7))  # music players are made at load, the rest when played


def write_items(o):  # loadItems
    rows = item_table()
    o.short(len(rows))
    for r in rows:
        for v in r[:6]:
            o.int(v)
        o.short(r[6])


def write_quests(o):  # loadQuests
    o.short(len(QUEST_PHASE))
    for q in range(len(QUEST_PHASE)):
        o.int(0)
        o.bool(q not in NOT_CHECKPOINT)
        o.short(0)
        o.int(QUEST_NAME_TEXT + q)
        o.int(0)
        o.int(QUEST_PHASE[q])


def write_gangs(o):  # loadGangs
    o.short(GANG_COUNT)
    for _g in range(GANG_COUNT):
        o.int(0)
        o.short(F_ICON)
        o.short(F_PIP)
        o.byte(0)
        o.int(0)


def write_effects(o):  # loadEffects -> Track.read
    o.short(EFFECT_COUNT)
    for _e in range(EFFECT_COUNT):
        o.int(0)        # kind 0: play a clip
        o.int(2)        # layer drawn by the play screen
        o.int(1)        # mode 1: stays where spawned
        o.ushort(EFFECT_LENGTH)
        o.int(CLIP_PLAIN)


def write_templates(o):  # readObjectTemplates
    o.short(len(TEMPLATES))
    for _name, kind, clip, hp, (c3, c4, c5), gear, action in TEMPLATES:
        o.int(kind)
        o.int(clip)
        o.short(hp)
        for v in (c3, c4, c5, gear, action):
            o.int(v)


def write_weapons(o):  # loadWeapons
    rows = weapon_table()
    o.short(len(rows))
    for item, kind, damage, time, rng, clip, sound in rows:
        o.int(item)
        o.int(kind)
        o.short(damage)
        o.short(time)
        o.int(rng)
        o.byte(clip)
        o.int(sound)


def write_flags(o):  # loadAreas: the number of script flags
    o.short(FLAG_COUNT)


def write_gears(o):  # loadBodies
    o.short(len(GEARS))
    for row in GEARS:
        for v in row:
            o.int(v)


def write_robbery(o):  # readRobberyItems: each group's forms (quarter turns)
    o.short(len(PIECE_FORMS))
    for group, forms in enumerate(PIECE_FORMS):
        o.int(PIECE_VALUES[group])
        o.short(len(forms))
        for form, cells in enumerate(forms):
            o.short(F_PIECE[group][form])
            for row in range(5):
                o.int(sum(1 << 4 * (4 - c) for c, r in cells if r == row))


def write_messages(o):  # loadCounters: speaker text, portrait frame, message text
    o.short(MESSAGE_COUNT)
    for i in range(MESSAGE_COUNT):
        o.short(SPEAKER_TEXT)
        o.short(-1)
        o.short(MESSAGE_TEXT + i)


def write_levels(o):  # loadStrings: level file and the (image, palette) pairs it loads
    o.short(len(LEVEL_SIZE))
    for level in range(len(LEVEL_SIZE)):
        o.utf(level_path(level))
        o.short(len(LEVEL_IMAGES))
        for image, palette in LEVEL_IMAGES:
            o.int(image)
            o.int(palette)


def bin_all(frames):
    o = Out()
    for write in (write_palettes, write_fonts, write_strings, lambda o: write_frames(o, frames),
                  write_clips, write_sounds, write_items, write_quests, write_gangs,
                  write_effects, write_templates, write_weapons, write_flags, write_gears,
                  write_robbery, write_messages, write_levels):
        write(o)
    return bytes(o.b)


# ---------------------------------------------------------------------------------------------
# PNG and WAV files.
def image_name(i):
    return '/img%d.png' % i


def png(width, height, colour):
    """Indexed colour, one PLTE entry, every pixel index 0."""
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF))
    raw = b''.join(b'\0' + bytes(width) for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', colour.to_bytes(3, 'big'))
            + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))


def wav():
    """A tenth of a second of 8-bit mono silence at 8000 Hz."""
    samples = b'\x80' * 800
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(samples)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt
            + b'data' + struct.pack('<I', len(samples)) + samples)


def write_all():
    os.makedirs(OUT, exist_ok=True)
    frames = frame_table()
    files = {'/bin.all': bin_all(frames), '/' + SOUND_FILE: wav(),
             '/%s.png' % FONT_NAME: png(FONT_WIDTH, FONT_HEIGHT, 0xE0E0E0)}
    for i, (w, h) in enumerate(image_sizes(frames)):
        files[image_name(i)] = png(w, h, IMAGE_COLOURS[i])
    for level in range(len(LEVEL_SIZE)):
        files[level_path(level)] = level_file(level)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
            f.write(data)
        print('%-14s %7d bytes' % (name, len(data)))


# ---------------------------------------------------------------------------------------------
# --check: read the files back in the Java readers' order.
class In:
    def __init__(self, data):
        self.d, self.p = data, 0

    def take(self, fmt):
        v = struct.unpack_from('>' + fmt, self.d, self.p)
        self.p += struct.calcsize('>' + fmt)
        return v[0]

    def byte(self): return self.take('b')
    def ubyte(self): return self.take('B')
    def bool(self): return self.take('?')
    def short(self): return self.take('h')
    def ushort(self): return self.take('H')
    def int(self): return self.take('i')

    def raw(self, n):
        self.p += n
        assert self.p <= len(self.d), 'read past the end'
        return self.d[self.p - n:self.p]

    def utf(self): return self.raw(self.ushort()).decode('utf-8')
    def done(self): return self.p == len(self.d)


def png_info(path):
    data = open(path, 'rb').read()
    assert data[:8] == b'\x89PNG\r\n\x1a\n'
    w, h, depth, ctype = struct.unpack('>IIBB', data[16:26])
    plte = data.find(b'PLTE')
    assert ctype == 3 and plte > 0, path + ': needs colour type 3 and a PLTE chunk'
    return w, h, struct.unpack('>I', data[plte - 4:plte])[0] // 3


def res(name):
    return os.path.join(OUT, name.lstrip('/'))


def check():
    d = In(open(res('/bin.all'), 'rb').read())
    counts = {}
    # readPalettes
    palettes = []
    for _ in range(d.short()):
        size = d.int()
        assert size % 3 == 0
        palettes.append(d.raw(size))
    counts['palettes'] = len(palettes)
    # readSprites
    sources = []
    for _ in range(d.short()):
        name = d.utf()
        w, h, colours = png_info(res('/%s.png' % name))
        tables = []
        for _t in range(d.short()):
            d.int()
            spacing = d.short()
            glyphs = [(d.short(), d.short()) for _c in range(256)]
            assert all(off + width <= w for off, width in glyphs)
            tables.append(glyphs)
        sources.append((h, tables, colours))
    fonts = [(d.int(), d.int()) for _ in range(d.short())]
    for src, pal in fonts:
        assert pal == -1 or len(palettes[pal]) // 3 >= sources[src][2]
    assert len(fonts) == 5 and 1 <= sources[fonts[1][0]][0] <= 47 and sources[fonts[3][0]][0] > 3
    counts['fonts'] = '%d source(s), %d slots' % (len(sources), len(fonts))
    # readStringTable
    languages = []
    for _ in range(d.short()):
        d.int()
        texts = [d.raw(d.short()).decode('iso-8859-1') for _s in range(d.short())]
        table = d.short()
        assert all(table < len(s[1]) for s in sources)
        languages.append(texts)
    texts = languages[0]
    assert 473 <= len(texts) < 666 and '%1' in texts[61] and all(texts[74 + k] for k in range(10))
    counts['strings'] = '%d language(s), %d strings' % (len(languages), len(texts))
    # readOps
    n = d.short()
    boxes = [(d.short(), d.short(), d.short(), d.short(), d.short()) for _ in range(n)]
    ops = [d.short() for _ in range(boxes[-1][4])]
    names = [d.utf() for _ in range(d.short())]
    assert len(names) == IMAGE_COUNT and n >= HARD_CODED_FRAMES
    images = [png_info(res(nm)) for nm in names]
    start = 0
    first_image = []
    for f, (x, y, w, h, end) in enumerate(boxes):
        assert ops[start] & 255 == 0 and end == start + 3, 'each frame is one op 0'
        image, sx, sy = ops[start] >> 8, ops[start + 1], ops[start + 2]
        assert 0 <= image < IMAGE_COUNT and sx + w <= images[image][0] and sy + h <= images[image][1]
        first_image.append(image)
        start = end
    assert all(boxes[f][2] > 0 and boxes[f][3] > 0 for f in (981, 982, 983))
    counts['frames'] = n
    counts['image names'] = len(names)
    # clips
    clips = []
    for _ in range(d.short()):
        rows = [[d.short() for _f in range(d.short())] for _r in range(d.short())]
        assert len(rows) >= 3 and all(rows) and all(0 <= f < n for r in rows for f in r)
        clips.append(rows)
    assert len(clips) >= 51
    counts['clips'] = len(clips)
    # loadSounds
    sounds = [(d.utf(), d.utf(), d.int(), d.bool()) for _ in range(d.short())]
    for name, mime, _p, _r in sounds:
        assert os.path.exists(res('/' + name)) and mime
    counts['sounds'] = len(sounds)
    # loadItems
    items = [[d.int() for _c in range(6)] + [d.short()] for _ in range(d.short())]
    assert len(items) >= 24 and all(0 <= it[4] < len(texts) and 0 <= it[5] < len(texts) for it in items)
    counts['items'] = len(items)
    # loadQuests
    quests = [(d.int(), d.bool(), d.short(), d.int(), d.int(), d.int()) for _ in range(d.short())]
    assert len(quests) >= 86 and quests[0][1] and all(0 <= q[3] < len(texts) for q in quests)
    counts['quests'] = len(quests)
    # loadGangs
    gangs = [(d.int(), d.short(), d.short(), d.byte(), d.int()) for _ in range(d.short())]
    assert len(gangs) == 6
    counts['gangs'] = len(gangs)
    # loadEffects / Track.read (only kind 0 is written)
    effects = []
    for _ in range(d.short()):
        kind, layer, mode, length = d.int(), d.int(), d.int(), d.ushort()
        assert kind == 0 and length > 0
        clip = d.int()
        assert 0 <= clip < len(clips)
        effects.append(clip)
    assert len(effects) >= 40
    counts['effects'] = len(effects)
    # readObjectTemplates
    templates = [(d.int(), d.int(), d.short(), d.int(), d.int(), d.int(), d.int(), d.int())
                 for _ in range(d.short())]
    counts['templates'] = len(templates)
    # loadWeapons
    weapons = [(d.int(), d.int(), d.short(), d.short(), d.int(), d.byte(), d.int())
               for _ in range(d.short())]
    assert len(weapons) >= 17 and all(0 <= w[0] < len(items) and w[5] > 0 for w in weapons)
    counts['weapons'] = len(weapons)
    # loadAreas, loadBodies
    counts['script flags'] = flags = d.short()
    gears = [[d.int() for _g in range(7)] for _ in range(d.short())]
    counts['gear rows'] = len(gears)
    # readRobberyItems
    groups = []
    for _ in range(d.short()):
        d.int()
        groups.append([(d.short(), [d.int() for _r in range(5)]) for _f in range(d.short())])
    assert len(groups) >= 5 and all(groups)
    counts['robbery groups'] = len(groups)
    # loadCounters
    messages = [(d.short(), d.short(), d.short()) for _ in range(d.short())]
    assert all(0 <= m[0] < len(texts) and 0 <= m[2] < len(texts) for m in messages)
    assert flags >= 188 and len(messages) >= 190 and flags >= len(messages)
    counts['script messages'] = len(messages)
    # loadStrings
    levels = []
    for _ in range(d.short()):
        path = d.utf()
        pairs = [(d.int(), d.int()) for _p in range(d.short())]
        for image, pal in pairs:
            assert pal == -1 or len(palettes[pal]) // 3 >= images[image][2]
        levels.append(path)
    assert len(levels) == 6
    counts['levels'] = len(levels)
    assert d.done(), 'bin.all has %d bytes left over' % (len(d.d) - d.p)

    # Cross-checks between sections.
    for kind, clip, hp, _c3, _c4, _c5, gear, _c7 in templates:
        assert hp > 0 and 0 <= gear < len(gears) and first_image[clips[clip][0][0]] >= 0
        if kind in range(1, 8):
            assert clip + 10 <= len(clips)
    assert templates[0][0] == 2 and templates[1][0] == 2
    for p in list(range(18)) + [18, FONT_HILITE_PALETTE]:
        assert len(palettes[p]) // 3 >= max(c for _w, _h, c in images)
    assert len(texts) > max(UI_TEXT) and 666 > len(texts)

    # Level files: loadLevel(DataInputStream) then readObjects.
    for level, path in enumerate(levels):
        f = In(open(res(path), 'rb').read())
        f.short()
        gx, gy, tw, th, gc, gr = (f.short() for _ in range(6))
        ndec = f.ushort()
        ox, oy, ow, oh, oc, orow = (f.short() for _ in range(6))
        dec = [(f.short(), f.short(), f.short()) for _ in range(ndec)]
        ground = [f.short() for _ in range(gc * gr)]
        overlay = [f.short() for _ in range(oc * orow)]
        originx, originy = f.int(), f.int()
        layers = f.byte()
        assert tw in (12, 24, 48) and originx > 0 and originy > 0 and layers == 2
        f.short(), f.short()
        cols, rows = f.short(), f.short()
        types = f.raw(cols * rows)
        f.short(), f.short(), f.short(), f.short()
        f.raw(cols * rows)
        assert all(-1 <= g < n for g in ground + overlay)
        objects = [(f.ubyte(), f.short(), f.short(), f.short(), f.byte()) for _ in range(f.ubyte())]
        routes = [[(f.short(), f.short(), f.ubyte()) for _p in range(f.byte())]
                  for _r in range(f.short())]
        assert f.done(), path + ' not fully read'
        assert all(len(r) >= 2 and all(0 <= x < cols * tw and 0 <= y < rows * th for x, y, _b in r)
                   for r in routes)
        assert templates[objects[0][0]][0] == 2 and len(objects) >= REQUIRED_OBJECTS[level]
        for template, x, y, _tag, route in objects:
            assert template < len(templates) and -1 <= route < len(routes)
            assert 0 <= x < cols * tw and 0 <= y < rows * th
            assert types[(y // tw) * cols + x // tw] in (0, 9)
        print('%-12s %dx%d cells, %d objects' % (path, cols, rows, len(objects)))
    for k, v in counts.items():
        print('%-16s %s' % (k, v))
    print('check passed: bin.all read to its end, every level file read to its end')


if __name__ == '__main__':
    if '--check' in sys.argv[1:]:
        check()
    else:
        write_all()
