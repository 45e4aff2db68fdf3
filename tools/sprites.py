"""Writes the sprite, font and palette packs /2, /5, /7, /8, /20, /21, /22, /23.

Sprite data (read by Font.load; integers little-endian):
  u8 version 1
  u16 frame count; per frame: s16 w, s16 h, s16 x, s16 y, s32 ARGB
      (a filled rectangle whose top-left is (x, y) from the draw point; alpha 0 = transparent)
  u16 animation count; per animation: u8 frame count; per frame: u16 frame, s16 dx, s16 dy, u16 ms
  u8 palette count; per palette: s32 ARGB (text colour for fonts; for frames a tint that replaces
      the colour of every visible frame, alpha 0 = keep the frames' own colours)
  u8 text size (0 small, 1 medium, 2 large), u8 text style (0 plain, 1 bold), u8 line gap

Actor sprites: if tools/world_sprites.py exists, its dict ACTOR_SPRITES = {sprite_id: spec}
replaces /7 entries. A spec is plain data, the arguments of sprite():
    {'frames': [(w, h, x, y, argb), ...],            # frame i of the sprite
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
    for w, h, x, y, argb in frames:
        out += struct.pack('<hhhhI', w, h, x, y, argb & 0xFFFFFFFF)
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

# /2: #0 big font (sprites2[117]), #1 small font (sprites2[116]), #2 character map: pairs
# (character, replacement) for typographic quotes the platform font may lack.
def font_pack():
    big = sprite(palettes=TEXT_COLOURS, text_size=1, text_style=1, line_gap=2)
    small = sprite(palettes=TEXT_COLOURS, text_size=0, text_style=0, line_gap=1)
    char_map = short_array([0x2018, 0x27, 0x2019, 0x27, 0x201C, 0x22, 0x201D, 0x22])
    write_pack('2', [raw(big), raw(small), raw(char_map)])


# /5 #5 -> sprites2[125]: soft keys, arrows and menu rows.
#   anims 0/1 left key idle/pressed, 2/3 and 4/5 right key idle/pressed,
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
        centred(16, 5, 0xFFA0A0A0),             # 5 arrow
        centred(16, 5, 0xFFFFFFFF),             # 6 arrow pressed
        centred(ROW_W, ROW_H, 0xFF203060),      # 7 row
        centred(ROW_W, ROW_H, 0xFF3060B0),      # 8 row highlighted
        centred(ROW_W, ROW_H, 0xFF303030),      # 9 disabled row
        centred(ROW_W, ROW_H, 0xFF505050),      # 10 disabled row highlighted
        centred(ROW_W * 2 // 3, ROW_H * 2 // 3, 0xFF203060),  # 11 closing
        centred(ROW_W // 3, ROW_H // 3, 0xFF203060),          # 12 closing
    ]

    def still(frame, ms=200):
        return [(frame, 0, 0, ms)]

    anims = [still(1), still(2, 150), still(3), still(4, 150), still(3), still(4, 150),
             still(5), still(6, 150), still(5), still(5), still(6, 150), still(5)]
    for base in (12, 17, 22, 27):
        row, lit = (9, 10) if base >= 22 else (7, 8)
        anims += [still(row), still(lit), [(row, 0, 0, 66), (lit, 0, 0, 66)],
                  [(row, 0, 0, 66), (11, 0, 0, 66), (12, 0, 0, 66), (0, 0, 0, 66)],
                  [(lit, 0, 0, 66), (11, 0, 0, 66), (12, 0, 0, 66), (0, 0, 0, 66)]]
    anims += [still(5), still(5)]
    return sprite(frames, anims)


# /5 #8 -> sprites2[124], #4 -> sprites2[127]: main menu entries and menu decoration.
#   anims 0 idle, 1 highlighted, 2 pressed (once), 3-6 transparent (decoration);
#   from 7 in groups of six g = 7, 13, 19, ..., 49: g idle, g+1 leaving (once), g+2 highlighted,
#   g+3 leaving highlighted (once), g+4 pressed (once), g+5 becoming highlighted (once).
def menu_sprite(idle, lit, pressed):
    frames = [NONE, centred(120, 20, idle), centred(120, 20, lit), centred(120, 20, pressed),
              centred(60, 10, idle)]
    leave = [(1, 0, 0, 66), (4, 0, 0, 66), (0, 0, 0, 66)]
    leave_lit = [(2, 0, 0, 66), (4, 0, 0, 66), (0, 0, 0, 66)]
    press = [(3, 0, 0, 100), (2, 0, 0, 100), (3, 0, 0, 100)]
    anims = [[(1, 0, 0, 200)], [(2, 0, 0, 200)], press] + [[(0, 0, 0, 200)]] * 4
    for g in range(7, 55, 6):
        anims += [[(1, 0, 0, 200)], leave, [(2, 0, 0, 200)], leave_lit, press,
                  [(1, 0, 0, 66), (2, 0, 0, 66)]]
    return sprite(frames, anims)


# /5 #7 -> sprites2[129], the loading bar: frame 1 the track (144x6, top-left at the draw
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
    entries[8] = menu_sprite(0xFF203060, 0xFF3070C0, 0xFF80B0FF)  # 124
    entries[4] = menu_sprite(0xFF402060, 0xFF8040C0, 0xFFC090FF)  # 127
    write_pack('5', [raw(e) for e in entries])


def actor_pack():
    entries = [BLANK] * 115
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
