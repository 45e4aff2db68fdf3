# Writes the data packs that are neither sprites, sounds nor levels:
#   /1   math tables (sqrt table, cosine quarter wave)
#   /RU  string table (entry 0 common text, LZMA; entries 1-9 per-level text, raw)
#   /19  GUI layouts (entries 0-6, entry 1 empty)
#   /6   the promotion service's icon (a PNG), read by load step 34
# /0 is not written: openArchive("/0") reads nothing.
import math
import struct
import zlib

from packlib import write_pack, raw, packed, int_array, s16, u8


# ---------------------------------------------------------------- /1 math tables

def math_pack():
    # Entry 0: t[i] = round(16 * sqrt(i)), read by sqrt() as t[v] >> 4 after scaling.
    sqrt_table = [int(math.floor(16 * math.sqrt(i) + 0.5)) for i in range(256)]
    # Entry 1: cosine for angle 0..64 (0..90 degrees, period 256), in the code's 8.8 fixed
    # point (piFixed = 804 = pi * 256), so cos(0) = 256.
    cos_table = [int(math.floor(256 * math.cos(i * 2 * math.pi / 256) + 0.5)) for i in range(65)]
    write_pack('1', [raw(int_array(sqrt_table)), raw(int_array(cos_table))])


# ---------------------------------------------------------------- /RU strings

# Chunk 0: common text, ids 0 to 181. Ids not given here (nor by MISSIONS) are shown by nothing
# in GameCanvas and get "-" (an empty string would read as null).
COMMON = {
    # Soft-key labels. Only 5 is drawn as text (setSoftKeys, right side); 1 is also the
    # button of the end message (state 43).
    0: 'Select',
    1: 'OK',
    2: 'Back',
    3: 'Menu',
    4: 'Exit',
    5: 'Skip',
    6: 'Yes',
    7: 'No',
    28: 'Turn sound on?',
    30: 'Music',
    34: 'On',
    35: 'Off',
    36: 'Sound FX',
    47: 'More missions are on the way!|Look for new games from our team in your game store.',
    48: 'Select mission',
    49: 'Press 5 to continue',
    50: 'Quit the game?',
    53: 'Start a new game?|Your saved progress will be lost.',
    57: 'Difficulty',
    58: 'Easy',
    59: 'Normal',
    60: 'Hard',
    72: 'Play',            # main menu button and header label (sprite 124), not a list item
    73: 'New game',
    74: 'Select mission',
    75: 'News',
    78: 'More games',
    81: 'Options',
    82: 'Help',
    84: 'About',
    86: 'Quit game',
    87: 'Continue',
    88: 'Reset data',
    89: 'Vibration',
    111: 'Erase all saved progress and settings?',
    112: 'Saved data erased.',
    115: 'Paused',
    118: 'Resume',
    119: 'Restart the mission?|Your saved progress will be lost.',
    120: 'Restart mission',
    121: 'Quit to the main menu?|Progress in this mission will be lost.',
    123: 'CHECKPOINT',
    125: 'Main menu',
    164: 'Version %s0||An action game in ten missions.||Thank you for playing!',
    165: ('GOAL|Finish each mission by reaching its objective. '
          'Missions unlock one after another.||'
          'CONTROLS|Move with the arrow keys or 2, 4, 6 and 8. '
          'Press 5 or fire to act.|'
          'Left soft key: pause.|Right soft key: skip a scene.||'
          'QUICK EVENTS|When keys are shown on screen, press them before time runs out.||'
          'RESULTS|After each mission you earn up to three stars: '
          'for enemies defeated, items collected and a fast time.||'
          'SAVING|Your progress is saved after each mission. '
          'Choose Continue in the main menu to go on.'),
    168: 'Enemies',
    169: 'Items',
    170: 'Time',
    171: 'MISSION REPORT',
    172: 'CREDITS||Design|The design team||Programming|The code team',
    173: 'Art|The art team||Sound|The audio team||Testing|The test team',
    175: 'All missions complete!|The city is safe again. Well done, agent.',
    180: 'Congratulations!|You finished every mission.',
    181: 'Support',
}

# Missions in play order (levelSequence = {1,2,3,5,4,6,7,8,9,10}): name (ids 37..46 by play
# order), intro text (ids 90 + level id, as levelIntroTextIds maps them), and the two
# mission lines of the level's /RU entry (levelTextIds[level - 1]).
LEVEL_SEQUENCE = [1, 2, 3, 5, 4, 6, 7, 8, 9, 10]
LEVEL_TEXT_IDS = [1, 1, 2, 4, 3, 5, 6, 7, 8, 9]
MISSIONS = [
    ('Harbor Watch',
     'Smugglers are moving crates through the harbor at night. Watch the docks and find out what they carry.',
     ('Objective: watch the docks.', 'Objective: follow the contact.')),
    ('Night Market',
     'The trail leads to the night market. Blend in, follow the contact and do not lose him in the crowd.',
     None),  # level 2 shares /RU entry 1 with level 1
    ('Rooftop Run',
     'The contact runs for the rooftops. Chase him across the city before he reaches his getaway.',
     ('Objective: catch the runner.', 'The runner is getting away!')),
    ('Subway Line',
     'The subway tunnels hide the gang\'s supply line. Follow the tracks and cut it off.',
     ('Objective: cut the supply line.', 'Watch out for trains!')),
    ('The Archive',
     'The stolen crates end up in a locked archive. Get inside and recover the files.',
     ('Objective: recover the files.', 'The archive is locked tight.')),
    ('Research Lab',
     'The files point to a secret lab. Sneak in and find out what they are building.',
     ('Objective: search the lab.', 'Stay out of the cameras.')),
    ('Desert Relay',
     'A relay station in the desert sends their signal. Shut it down before it goes live.',
     ('Objective: shut down the relay.', 'The signal is getting stronger.')),
    ('Storm Front',
     'A storm hits the coast as the gang makes its move. Hold out and push through.',
     ('Objective: survive the storm.', 'Hold on, the wind is too strong!')),
    ('Orbital Dock',
     'Their last ship waits at the orbital dock. Get on board before it takes off.',
     ('Objective: board the ship.', 'The ship is about to launch!')),
    ('Final Signal',
     'The final signal comes from their base. End this once and for all.',
     ('Objective: stop the final signal.', 'This is it. No way back now.')),
]

# Per-level text: entries 1..9 all use chunk 3 (GameCanvas reads id 3090 = chunk 3, string 18),
# and all have the same number of strings.
LEVEL_CHUNK = 3
LEVEL_LINES = [
    None, None,               # 0, 1: mission lines from MISSIONS
    'Move out!',
    'Stay sharp.',
    'Area clear.',
    'Watch your back!',
    'They spotted us!',
    'Follow me.',
    'Cover me!',
    'Over here!',
    'Hold this position.',
    'Keep moving.',
    'We need to hurry.',
    'Good work.',
    'Almost there.',
    'Something is wrong here.',
    'Get down!',
    'Target in sight.',
    'BONUS',                  # 18: label of the bonus counter (id 3090)
    'Reinforcements incoming!',
    'Mission complete.',
    'Mission failed.',
    'Time is running out!',
    'Find the exit.',
    'The door is locked.',
    'Find the key card.',
    'System online.',
    'Signal lost.',
    'Stand by.',
    'Roger that.',
    "Let's go!",
    'Return to base.',
]


def common_strings():
    texts = dict(COMMON)
    for seq, (name, intro, lines) in enumerate(MISSIONS):
        texts[37 + seq] = name
        texts[101 + seq] = 'Mission %d' % (seq + 1)
        texts[90 + LEVEL_SEQUENCE[seq]] = intro
    count = max(texts) + 1
    return [texts.get(i, '-') for i in range(count)]


def level_strings(entry):
    # The mission (first in play order) whose level uses this entry.
    seq = [s for s in range(10) if LEVEL_TEXT_IDS[LEVEL_SEQUENCE[s] - 1] == entry][0]
    lines = list(LEVEL_LINES)
    lines[0], lines[1] = MISSIONS[seq][2]
    return lines


def string_chunk(chunk_no, strings):
    # u8 chunk number, s32 count, count x s32 end offsets, then the UTF-8 text.
    body = b''
    ends = []
    for s in strings:
        data = s.encode('utf-8')
        assert len(data) > 0, 'empty strings read as null'
        body += data
        ends.append(len(body))
    return bytes([chunk_no]) + struct.pack('<i', len(strings)) + b''.join(struct.pack('<i', e) for e in ends) + body


def strings_pack():
    entries = [packed(string_chunk(0, common_strings()))]
    for e in range(1, 10):
        entries.append(raw(string_chunk(LEVEL_CHUNK, level_strings(e))))
    write_pack('RU', entries)


# ---------------------------------------------------------------- /19 GUI layouts

def header(kind, x, y, v1=0, v4=0):
    return u8(kind) + s16(v1, x, y) + u8(v4)


def panel(x, y, w, h, a, r, g, b):
    # Type 201: x, y, [5] w, [6] h, [7] alpha, [8] red, [9] green, [10] blue, [11] unused.
    return header(201, x, y) + s16(w, h) + u8(a, r, g, b, 0)


def text_box(x, y, w, h, font, palette, halign, valign, clock=400, dx=0, dy=0):
    # Type 204: [5] w, [6] h, [7] font (0 small, 1 big), [8] palette, [9] h-align, [10] v-align,
    # [11] unused, [12] slide clock, [13] x offset, [14] y offset (both slide to 0).
    return header(204, x, y) + s16(w, h) + u8(font, palette, halign, valign, 0) + s16(clock, dx, dy)


def slot(x, y, frame, v13=0, scale=100, dx=0, dy=0):
    # Type 205: [5]..[12] bytes ([6] frame), [13] slide, [14] scale %, [15], [16] offsets, 2 bytes
    # skipped ([17] reads as -1).
    return header(205, x, y) + u8(0, frame, 0, 0, 0, 0, 0, 0) + s16(v13, scale, dx, dy) + s16(0)


def sprite_pos(x, y, idle=0, press=0, highlight=0):
    # Type 207: 13 signed bytes [5]..[17]; [6] idle, [7] press, [8] highlight animation.
    values = [0, idle, press, highlight, 0, 0, 0, 0, 0, 0, 0, 0, 0]
    return header(207, x, y) + struct.pack('<13b', *values)


def layer0():
    return [
        # [0] title line at the top (not read by GameCanvas)
        text_box(0, 4, 176, 16, 1, 1, 1, 1),
        # [1] "press a key" label 49: centred on y 188 (title, results), y 201 on the loading page
        text_box(0, 180, 176, 16, 0, 0, 1, 1),
    ]


def layer2():
    # Main menu: exactly 7 type-207 records = cursors[0..6] (sprites 127 for 0, 4, 5; 124 else).
    # Sprite 124 animations per button come in groups of six: idle, close, highlight loop,
    # close highlighted, press, highlight intro. Continue with a save uses 13/17/18
    # (hard-coded). Columns [6] idle, [7] press, [8] highlight (see tools/sprites.py).
    return [
        sprite_pos(88, 110, 3, 3, 3),       # [0] background decoration (sprite 127)
        sprite_pos(88, 84, 7, 11, 12),      # [1] Continue (87), no save yet
        sprite_pos(88, 110, 19, 23, 24),    # [2] Play (73)
        sprite_pos(88, 136, 25, 29, 30),    # [3] Options (81)
        sprite_pos(88, 160, 18, 2, 1),      # [4] News (75, sprite 127; highlight starts on 1)
        sprite_pos(88, 182, 0, 14, 15),     # [5] More games (78, sprite 127; idle frame is 0)
        sprite_pos(88, 34, 0, 0, 0),        # [6] header "Main menu" (sprite 124)
    ]


def layer3():
    # Loading / briefing page.
    return [
        # Texts are drawn centred on (x, y) (anchor 3), so the boxes have size 0 and centred
        # alignment, which drawTextBox would read the same way.
        text_box(88, 16, 0, 0, 1, 1, 1, 1),     # [0] level name (font 117)
        text_box(88, 36, 0, 0, 1, 1, 1, 1),     # [1] subtitle (font 117)
        text_box(88, 110, 0, 0, 0, 0, 1, 1),    # [2] intro text, clipped to the band; [14] countdown 0
        panel(0, 52, 176, 116, 255, 0, 0, 0),  # [3] picture band: x scroll, y, w, h
        sprite_pos(16, 188),                # [4] bar frame 1 (bar, clip left edge)
        sprite_pos(16, 188),                # [5] bar frame 2 (moves right by the fill)
        sprite_pos(16, 188),                # [6] bar frame 0 (left end)
        sprite_pos(160, 188),               # [7] bar frame 3 (right end)
    ]


def layer4():
    # Soft keys. Both points are the screen centre: setMenuMode(3) puts sprite 45's icons at
    # x - 73 / x + 77, y + 102, and sprite 125's soft-key animations carry their own offsets.
    return [
        sprite_pos(88, 110),                # [0] left soft key
        sprite_pos(88, 110),                # [1] right soft key
    ]


def layer5():
    # Level results.
    recs = [
        panel(8, 28, 160, 150, 200, 16, 32, 64),                # [0] panel (alpha, R, G, B)
        text_box(8, 34, 160, 18, 1, 1, 1, 1, 0, 0, -40),        # [1] title 171, drops in
    ]
    for row in range(3):
        y = 62 + row * 22
        recs.append(text_box(16, y, 72, 18, 1, 0, 0, 1))               # [2,4,6] label (static)
        recs.append(text_box(88, y, 72, 18, 1, 3, 2, 1, 0, -176, 0))   # [3,5,7] value, slides in
    recs.append(slot(88, 160, 0, v13=60))                       # [8] rank badge ([6], [13])
    for i in range(3):
        recs.append(slot(52 + 36 * i, 140, 0, 0, 250, 40, 40))  # [9..11] star slots
    return recs


def layer6():
    # Menu decoration: cursors[0] (sprite 127 animation 3) and cursors[1] (sprite 124 header).
    return [
        sprite_pos(88, 110),                # [0] background decoration
        sprite_pos(88, 110),                # [1] screen header (its frames sit 86 px higher)
    ]


def gui_pack():
    layers = [layer0(), [], layer2(), layer3(), layer4(), layer5(), layer6()]
    write_pack('19', [raw(b''.join(recs)) if recs else b'' for recs in layers])


# /6 #0: the promotion service's icon, read by load step 34: a plain 16x16 PNG.
def promotion_pack():
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + b'\x30\x60\xc0' * 16 for _ in range(16))
    png = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 16, 16, 8, 2, 0, 0, 0))
           + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))
    write_pack('6', [raw(png)])


if __name__ == '__main__':
    math_pack()
    strings_pack()
    gui_pack()
    promotion_pack()
