"""Writes the sprite, font and palette packs /2, /5, /7, /8, /20, /21, /22, /23.

Sprite data (read by Font.load; integers little-endian):
  u8 version 1
  u16 frame count; per frame: s16 w, s16 h, s16 x, s16 y, s32 ARGB, s16 label
      (a filled rectangle whose top-left is (x, y) from the draw point; alpha 0 = transparent;
      label -1 = none, -2 = none and no text area (getFrameRect gives null, so a menu list
      skips the slot), else a string id (chunk 0 of /RU) drawn centred on the rectangle in white
      with the sprite's text size and style)
  u16 animation count; per animation: u8 frame count; per frame: u16 frame, s16 dx, s16 dy, u16 ms
  u8 palette count; per palette: s32 ARGB (text colour for fonts; for frames a tint that replaces
      the colour of every visible frame, alpha 0 = keep the frames' own colours)
  u8 text size (0 small, 1 medium, 2 large), u8 text style (0 plain, 1 bold), u8 line gap

Actor sprites: if tools/world_sprites.py exists, its dict ACTOR_SPRITES = {sprite_id: spec}
replaces /7 entries. A spec is plain data, the arguments of sprite():
    {'frames': [(w, h, x, y, argb), ...],            # frame i of the sprite; an optional 6th
                                                      # value is its label (string id)
     'anims': [[(frame, dx, dy, ms), ...], ...],      # animation a = list of its frames
     'palettes': [argb, ...]}                         # optional
e.g. a 12x24 green player standing on its draw point, idle and a two-frame walk:
    {'frames': [(12, 24, -6, -24, 0xFF30C030), (12, 22, -6, -22, 0xFF30C030)],
     'anims': [[(0, 0, 0, 200)], [(0, 0, 0, 120), (1, 0, 0, 120)]]}
Animator draws frame i of animation a at (x + dx, y + dy); a finite animation finishes after
its frames' times add up. drawFrame flags: bit 1 mirrors in x, bit 2 in y.
"""
import importlib.util
import os
import struct

from packlib import raw, short_array, write_pack


def sprite(frames=(), anims=(), palettes=(), text_size=0, text_style=0, line_gap=1):
    """Encodes one sprite (see the module doc); returns the entry data without the pack flag."""
    out = bytearray([1])
    out += struct.pack('<H', len(frames))
    for f in frames:
        w, h, x, y, argb = f[:5]
        out += struct.pack('<hhhhIh', w, h, x, y, argb & 0xFFFFFFFF, f[5] if len(f) > 5 else -1)
    out += struct.pack('<H', len(anims))
    for anim in anims:
        out += bytes([len(anim)])
        for frame, dx, dy, ms in anim:
            out += struct.pack('<HhhH', frame, dx, dy, ms)
    out += bytes([len(palettes)])
    for argb in palettes:
        out += struct.pack('<I', argb & 0xFFFFFFFF)
    out += bytes([text_size, text_style, line_gap])
    return bytes(out)


def centred(w, h, argb):
    """A w x h frame centred on the draw point."""
    return (w, h, -(w // 2), -(h // 2), argb)


NONE = (0, 0, 0, 0, 0)          # transparent frame
BLANK = sprite()                # blank placeholder: no frames, no animations


# Text colours per palette: 0, 1 normal (white, light gold), 2 highlighted (red, drawn on a
# white highlight bar as well as on dark screens), 3 normal, 4 selected, 5 disabled menu rows.
TEXT_COLOURS = [0xFFFFFFFF, 0xFFFFD860, 0xFFE00000, 0xFFFFFFFF, 0xFFFFE040, 0xFF909090]

# /2: #0 big font (spriteSheets[117]), #1 small font (spriteSheets[116]), #2 character map: pairs
# (character, replacement) for typographic quotes the platform font may lack.
def font_pack():
    big = sprite(palettes=TEXT_COLOURS, text_size=1, text_style=1, line_gap=2)
    small = sprite(palettes=TEXT_COLOURS, text_size=0, text_style=0, line_gap=1)
    char_map = short_array([0x2018, 0x27, 0x2019, 0x27, 0x201C, 0x22, 0x201D, 0x22])
    write_pack('2', [raw(big), raw(small), raw(char_map)])


# /5 #5 -> spriteSheets[125]: soft keys, arrows and menu rows.
#   anims 0/1 left key idle/pressed, 2/3 and 4/5 right key idle/pressed (4/5 on screens 3
#   and 6). The soft keys are drawn at GUI layer 4's points (88, 110), so their frames are
#   moved by (-78, +100) and (+78, +100) into the bottom corners.
#   6-8 up arrow (7 = pressed), 9-11 down arrow (10 = pressed),
#   12-31 menu rows in groups of five b = 12, 17 (enabled), 22, 27 (disabled):
#     b idle, b+1 highlighted, b+2 becoming highlighted (once), b+3 / b+4 closing from idle /
#     highlighted (once, ends transparent), 32 / 33 up / down marker.
def gui_sprite():
    ROW_W, ROW_H = 150, 28
    frames = [
        NONE,                                   # 0
        centred(14, 10, 0xFF30A030),            # 1 left key
        centred(14, 10, 0xFF80FF80),            # 2 left key pressed
        centred(14, 10, 0xFFB03030),            # 3 right key
        centred(14, 10, 0xFFFF8080),            # 4 right key pressed
        centred(16, 5, 0xFFA0A0A0) + (-2,),     # 5 arrow (label -2: no text area)
        centred(16, 5, 0xFFFFFFFF) + (-2,),     # 6 arrow pressed
        centred(ROW_W, ROW_H, 0xFF203060),      # 7 row
        centred(ROW_W, ROW_H, 0xFF3060B0),      # 8 row highlighted
        centred(ROW_W, ROW_H, 0xFF303030),      # 9 disabled row
        centred(ROW_W, ROW_H, 0xFF505050),      # 10 disabled row highlighted
        centred(ROW_W * 2 // 3, ROW_H * 2 // 3, 0xFF203060),  # 11 closing
        centred(ROW_W // 3, ROW_H // 3, 0xFF203060),          # 12 closing
    ]

    def still(frame, ms=200, dx=0, dy=0):
        return [(frame, dx, dy, ms)]

    LEFT, RIGHT, DY = -78, 78, 100
    anims = [still(1, 200, LEFT, DY), still(2, 150, LEFT, DY), still(3, 200, RIGHT, DY),
             still(4, 150, RIGHT, DY), still(3, 200, RIGHT, DY), still(4, 150, RIGHT, DY),
             still(5), still(6, 150), still(5), still(5), still(6, 150), still(5)]
    for base in (12, 17, 22, 27):
        row, lit = (9, 10) if base >= 22 else (7, 8)
        anims += [still(row), still(lit), [(row, 0, 0, 66), (lit, 0, 0, 66)],
                  [(row, 0, 0, 66), (11, 0, 0, 66), (12, 0, 0, 66), (0, 0, 0, 66)],
                  [(lit, 0, 0, 66), (11, 0, 0, 66), (12, 0, 0, 66), (0, 0, 0, 66)]]
    anims += [still(5), still(5)]
    return sprite(frames, anims)


# Main menu buttons (sprites 124 and 127). Their labels are string ids of /RU chunk 0.
CONTINUE, PLAY, OPTIONS, NEWS, MORE_GAMES, MAIN_MENU = 87, 72, 81, 75, 78, 125
MENU_FONT = dict(text_size=1, text_style=1)


class Frames:
    """Collects frames; add() returns the index of a frame, adding it once."""

    def __init__(self):
        self.list = [NONE]

    def add(self, frame):
        if frame not in self.list:
            self.list.append(frame)
        return self.list.index(frame)


def button(frames, label, idle, lit, pressed):
    """Frame indices (idle, highlighted, pressed, shrinking) of a labelled 120x20 button."""
    return [frames.add(centred(120, 20, c) + (label,)) for c in (idle, lit, pressed)] + \
        [frames.add(centred(60, 10, idle))]


def button_anims(b):
    """Six animations of a button: idle, leaving (once, ends transparent), highlighted,
    leaving highlighted (once), pressed (once), becoming highlighted (once)."""
    idle, lit, pressed, small = b
    return [[(idle, 0, 0, 200)], [(idle, 0, 0, 66), (small, 0, 0, 66), (0, 0, 0, 66)],
            [(lit, 0, 0, 200)], [(lit, 0, 0, 66), (small, 0, 0, 66), (0, 0, 0, 66)],
            [(pressed, 0, 0, 100), (lit, 0, 0, 100), (pressed, 0, 0, 100)],
            [(idle, 0, 0, 66), (lit, 0, 0, 66)]]


# /5 #8 -> spriteSheets[124]: main menu buttons and screen headers.
#   0 header "Main menu" (main menu slot 6); 1-6 transparent.
#   Groups of six (see button_anims) g = 7 Continue, 13 Continue with a save, 19 Play,
#   25 Options (GUI layer 2 slots 1-3); 31-47 transparent.
#   Screen headers, drawn at GUI layer 6's point (88, 110) and moved 86 px up to the top:
#   48 Play (screens 38, 39), 49 Options (9), 50 About (17; the credits draw it at (88, 120)),
#   51 Help (17), 59 Music and 60 Sound FX (11), 61 Difficulty (14); the rest transparent.
def menu_sprite_124():
    f = Frames()
    idle, lit, pressed, head = 0xFF203060, 0xFF3070C0, 0xFF80B0FF, 0xFF604018
    anims = [[(f.add(centred(120, 20, head) + (MAIN_MENU,)), 0, 0, 200)]] + [[(0, 0, 0, 200)]] * 6
    for label in (CONTINUE, CONTINUE, PLAY, OPTIONS):
        anims += button_anims(button(f, label, idle, lit, pressed))
    headers = {48: PLAY, 49: OPTIONS, 50: 84, 51: 82, 59: 30, 60: 36, 61: 57}
    for a in range(len(anims), 62):
        frame = f.add(centred(120, 20, head) + (headers[a],)) if a in headers else 0
        anims.append([(frame, 0, -86, 200)])
    return sprite(f.list, anims, **MENU_FONT)


# /5 #4 -> spriteSheets[127]: News and More games buttons (main menu slots 4 and 5) and the
# menu backdrop (animation 3, a full screen of one colour).
#   0 More games idle (slot 5 always starts on 0), 1 News highlighted (the code starts slot 4
#   on 1), 2 News pressed (once), 14 More games pressed (once), 15 More games highlighted,
#   18 News idle. Moving down from News plays slot 4's idle animation once on slot 5; 18 is
#   one 1 ms frame, and a finished animation a with (a - 12) % 6 == 0 goes on as a - 3 = 15.
def menu_sprite_127():
    f = Frames()
    news = button(f, NEWS, 0xFF402060, 0xFF8040C0, 0xFFC090FF)
    more = button(f, MORE_GAMES, 0xFF402060, 0xFF8040C0, 0xFFC090FF)
    anims = [[(0, 0, 0, 200)]] * 19
    anims[0] = [(more[0], 0, 0, 200)]
    anims[1] = [(news[1], 0, 0, 200)]
    anims[2] = button_anims(news)[4]
    anims[14] = button_anims(more)[4]
    anims[15] = [(more[1], 0, 0, 200)]
    anims[18] = [(news[0], 0, 0, 1)]
    anims[3] = [(f.add(centred(176, 220, 0xFF101820)), 0, 0, 200)]
    return sprite(f.list, anims, **MENU_FONT)


# /5 #7 -> spriteSheets[129], the loading bar: frame 1 the track (144x6, top-left at the draw
# point), frame 2 the fill (144x6, right edge at the draw point), frames 0 and 3 end marks
# (4x10 centred 2 px above the bar's middle line).
def loading_bar():
    return sprite([(4, 10, -2, -2, 0xFFC0C0C0), (144, 6, 0, 0, 0xFF404040),
                   (144, 6, -144, 0, 0xFF40C0FF), (4, 10, -2, -2, 0xFFC0C0C0)])


def splash(argb):
    return sprite([(176, 220, -88, -110, argb)])


def gui_pack():
    entries = [BLANK] * 10
    entries[0] = splash(0xFF102040)          # 115, first splash
    entries[9] = splash(0xFF203010)          # 130, second splash
    entries[7] = loading_bar()               # 129
    entries[5] = gui_sprite()                # 125
    entries[8] = menu_sprite_124()
    entries[4] = menu_sprite_127()
    write_pack('5', [raw(e) for e in entries])


# /7 #45 -> spriteSheets[45], the HUD sprite. Its frames are drawn at (0, 0), so each rectangle
# sits where the HUD wants it: 106/107 the panel, 5 the health fill (clipped to the health,
# 45 px in), 123 the lag strip, 118 the energy fill (clipped from x 51), 124 the gameplay
# soft-key icon (animation 19, setMenuMode(3) puts it in the bottom corners). Animation 24
# blinks the health fill at low health, 23 is the full energy gauge. Other frames are empty.
def hud_sprite():
    frames = [NONE] * 126
    frames[106] = frames[107] = (86, 13, 42, 3, 0xFF202830)
    frames[5] = (80, 5, 45, 6, 0xFFE03030)
    frames[123] = (80, 5, 45, 6, 0xFFF0F0F0)
    frames[118] = (46, 3, 51, 13, 0xFF30C0F0)
    frames[125] = (46, 3, 51, 13, 0xFFA0F0FF)
    frames[124] = centred(8, 8, 0xFFC0C0C0)
    anims = [[]] * 27
    anims[19] = [(124, 0, 0, 200)]
    anims[23] = [(118, 0, 0, 150), (125, 0, 0, 150)]
    anims[24] = [(5, 0, 0, 150), (0, 0, 0, 150)]
    return sprite(frames, anims)


# /7 #112 -> spriteSheets[112], the title logo (frame 1, drawn at the title's actor 14): a plain box.
def logo_sprite():
    return sprite([NONE, centred(120, 30, 0xFFC08020)])


def actor_pack():
    entries = [BLANK] * 115
    entries[45] = hud_sprite()
    entries[112] = logo_sprite()
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'world_sprites.py')
    if os.path.exists(path):
        spec = importlib.util.spec_from_file_location('world_sprites', path)
        module = importlib.util.module_from_spec(spec)
        spec.loader.exec_module(module)
        for sprite_id, s in module.ACTOR_SPRITES.items():
            entries[sprite_id] = sprite(s.get('frames', ()), s.get('anims', ()), s.get('palettes', ()))
    write_pack('7', [raw(e) for e in entries])


# /8: 13 tile sets of eight 16x16 tiles (top-left at the draw point): 0 empty, 1 ground,
# 2 wall, 3 platform (top 4 rows), 4 hazard (bottom half), 5-7 decoration.
def tile_pack():
    def rgb(r, g, b):
        return 0xFF000000 | (r << 16) | (g << 8) | b

    entries = []
    for t in range(13):
        k = t * 37 % 96
        ground = rgb(90 + k, 60 + k // 2, 30)
        wall = rgb(70, 70 + k // 2, 90 + k)
        platform = rgb(150 + k, 120 + k // 2, 60)
        hazard = rgb(220, 40 + k, 30)
        green = rgb(40, 140 + k, 50)
        frames = [NONE, (16, 16, 0, 0, ground), (16, 16, 0, 0, wall), (16, 4, 0, 0, platform),
                  (16, 8, 0, 8, hazard), (16, 4, 0, 12, green), (8, 8, 4, 8, wall),
                  (4, 12, 6, 4, platform)]
        entries.append(raw(sprite(frames)))
    write_pack('8', entries)


# /20: 6 distant views. createModuleImage makes a 256x220 image of frame 0 or 3 (drawn from
# the screen top, clipped to the picture band); segmentWidth is 256. Palette 1 is darker.
def background_pack():
    colours = [0xFF4070A0, 0xFF305080, 0xFF605040, 0xFF406050, 0xFF503060, 0xFF706030]
    entries = []
    for c in colours:
        dark = 0xFF000000 | ((c >> 1) & 0x7F7F7F)
        entries.append(raw(sprite([(256, 220, 0, 0, c)] * 4, palettes=[0, dark])))
    write_pack('20', entries)


# /21, /22, /23: palettes for sprites 0, 8 and 42, an s32 ARGB tint each (0: keep colours).
def palette_packs():
    write_pack('21', [raw(struct.pack('<I', 0))] * 8)
    write_pack('22', [raw(struct.pack('<I', 0))] * 2)
    write_pack('23', [raw(struct.pack('<I', 0))] * 2)


if __name__ == '__main__':
    font_pack()
    gui_pack()
    actor_pack()
    tile_pack()
    background_pack()
    palette_packs()
