"""Writes the level packs /9 ... /17 and the title level /18 (11 entries each).

  #0      object table: records {u8 type, s16 a, s16 b, s16 c, s8 n, n x s16}, read by
          GameWorld.define: a, b = tile column and row, c = object id.
          type 1 player start, 2 pickup, 3 enemy and 4 boss (extras: axis 0 across / 1 down,
          patrol range in tiles), 5 exit, 6 cinematic trigger (c = cinematic id; extras:
          skippable, width, height in tiles), 7 scripted character.
  #1      cinematics (formats.md section 6); each level's cinematic 0 is started by a trigger
          on the player's start tile. The title's cinematic 0 drives the attract screen.
  #2-#4   layer 0, the floor (map, attr, extra)
  #5-#7   layer 1, foreground decoration drawn over the actors
  #8-#10  layer 2, walls and hazards; its attributes are the collision map
          (low byte 0 free, 1 solid, 2 hazard; high byte bit 0 mirrors the tile in x)
Map entries: s16 width, s16 height, then one u8 tile frame per cell (255 = none). Tile frames:
0 empty, 1 ground, 2 wall, 3 platform, 4 hazard, 5-7 decoration.

Text ids in the cinematics are per-level strings of chunk 3 (id = 3 << 10 | i).
"""
import struct

from packlib import raw, s16, u8, write_pack

# ------------------------------------------------------------------ maps
# '#' wall, '.' floor, '~' hazard, '=' platform (a walkable bridge), 'P' player start,
# 'X' exit, 'o' pickup, 'e' enemy (patrols across), 'v' enemy (patrols down), 'B' boss,
# 'N' scripted character (id 20).

MAP_A = [
    "########################",
    "#......#...........o..X#",
    "#..o...#..####.........#",
    "#......#..#..#...e.....#",
    "#..~~..#..#..#.........#",
    "#......#.....#...####..#",
    "#...e........#...#.....#",
    "###..#########...#..o..#",
    "#....#...........#.....#",
    "#.o..#....o......###.###",
    "#....#..####.......#...#",
    "#....#..#..#...e...#...#",
    "#.......#..#.......#.o.#",
    "#####...#..####....#...#",
    "#...#...#..........#...#",
    "#.o.#...#...~~~....=...#",
    "#...#...####.......#...#",
    "#.......#......e...#.o.#",
    "#.PN....#..........#...#",
    "########################",
]

MAP_B = [
    "########################",
    "#P.....#.........#....X#",
    "#......#..o......#.....#",
    "#..##..#....e....#..o..#",
    "#..##..#.........##.####",
    "#......####.####.......#",
    "#.o..........e.........#",
    "#......####.####...o...#",
    "####.###.......#.......#",
    "#......#..~~~..#########",
    "#..e...#.......#.......#",
    "#......#...o...#...e...#",
    "#......###.#####.......#",
    "#.o...........~........#",
    "#......###.#####...o...#",
    "###.####...#...#.......#",
    "#.......e..#.o.####.####",
    "#..........#...........#",
    "#...o......=.......e...#",
    "########################",
]

MAP_C = [
    "########################",
    "#.....#.....o.....#....#",
    "#..o..#..........e#..X.#",
    "#.....#..######...#....#",
    "#..e.....#....#...#....#",
    "#.....#..#.o..#.......##",
    "###.###..#....#...#....#",
    "#.....#..##.###...######",
    "#.o...#...........#....#",
    "#.....######.######.o..#",
    "#..........#.#.........#",
    "#~~~~~.....#.#...e.....#",
    "#..........#.#.........#",
    "####.#######.#####.#####",
    "#.....v..........#.....#",
    "#..o.....###.....#..o..#",
    "#........#.#.....=.....#",
    "#..###...#.#..e..#.....#",
    "#P.......#.............#",
    "########################",
]

MAP_D = [
    "########################",
    "#P.#.......o.......#...#",
    "#..#..###########..#.X.#",
    "#..#..#.........#..#...#",
    "#.....#..o...e..#......#",
    "#..o..#.........#..#...#",
    "####..####.######..#...#",
    "#.....................B#",
    "#..e...........v.......#",
    "#...####...###...####..#",
    "#...#..#...#.#...#..#..#",
    "#.o.#..#...#o#...#..#..#",
    "#...#..#...#.#...#..#..#",
    "#...####...#.#...####..#",
    "#..........#.#.........#",
    "#~~.....e..#.#....o....#",
    "#..........#=#.........#",
    "##########.#.#.#########",
    "#o.........#...........#",
    "########################",
]

MAP_TITLE = [
    "########################",
    "#......................#",
    "#..o....e.......o......#",
    "#......................#",
    "#...####......####.....#",
    "#...#..........e.#.....#",
    "#...#..o.........#..o..#",
    "#......................#",
    "#.........~~~~.........#",
    "#..e......~~~~......e..#",
    "#......................#",
    "#...####......####.....#",
    "#...#....o.......#.....#",
    "#...#............#..X..#",
    "#..........e...........#",
    "#..o.................o.#",
    "#.......====...........#",
    "#......................#",
    "#..........e...........#",
    "########################",
]


def mirror_x(rows):
    return [r[::-1] for r in rows]


def flip_y(rows):
    return rows[::-1]


def without(rows, ch):
    return [r.replace(ch, '.') for r in rows]


def replace_first(rows, old, new):
    out = list(rows)
    for i, r in enumerate(out):
        if old in r:
            out[i] = r.replace(old, new, 1)
            break
    return out


# ------------------------------------------------------------------ tile layers

EMPTY = 255
FRAME = {'#': 2, '~': 4, '=': 3}
ATTR = {'#': 1, '~': 2}


def layer(rows, frame_of, attr_of):
    h, w = len(rows), len(rows[0])
    cells = bytearray()
    attrs = bytearray()
    for y in range(h):
        for x in range(w):
            frame, mirror = frame_of(x, y, rows[y][x])
            cells.append(frame)
            attrs += bytes([attr_of(rows[y][x]), 1 if mirror else 0])
    return s16(w, h) + bytes(cells), bytes(attrs)


def floor_layer(rows):
    return layer(rows, lambda x, y, c: (1, False), lambda c: 0)


def decoration_layer(rows, seed):
    def frame_of(x, y, c):
        if c in '.PXoevBN' and (x * 7 + y * 13 + seed) % 11 == 0:
            return 5 + (x + y + seed) % 3, (x + seed) % 2 == 0
        return EMPTY, False
    return layer(rows, frame_of, lambda c: 0)


def wall_layer(rows):
    return layer(rows, lambda x, y, c: (FRAME.get(c, EMPTY), False), lambda c: ATTR.get(c, 0))


# ------------------------------------------------------------------ objects

T_PLAYER, T_PICKUP, T_ENEMY, T_BOSS, T_EXIT, T_TRIGGER, T_NPC = 1, 2, 3, 4, 5, 6, 7
NPC_ID = 20


def record(type_, a, b, c, extras=()):
    return u8(type_) + s16(a, b, c) + struct.pack('<b', len(extras)) + s16(*extras)


def objects(rows, start_cinematic=True):
    out = bytearray()
    count = {'o': 0, 'e': 0}
    for y, r in enumerate(rows):
        for x, c in enumerate(r):
            if c == 'P':
                out += record(T_PLAYER, x, y, 1)
                if start_cinematic:
                    out += record(T_TRIGGER, x, y, 0, (1, 1, 1))
            elif c == 'X':
                out += record(T_EXIT, x, y, 2)
            elif c == 'o':
                out += record(T_PICKUP, x, y, 100 + count['o'])
                count['o'] += 1
            elif c in 'ev':
                out += record(T_ENEMY, x, y, 200 + count['e'], (0 if c == 'e' else 1, 3))
                count['e'] += 1
            elif c == 'B':
                out += record(T_BOSS, x, y, 250, (1, 3))
            elif c == 'N':
                out += record(T_NPC, x, y, NPC_ID)
    return bytes(out)


def count(rows, chars):
    return sum(r.count(c) for r in rows for c in chars)


def find(rows, ch):
    for y, r in enumerate(rows):
        if ch in r:
            return r.index(ch), y
    raise ValueError(ch)


def check(name, rows, start=None):
    """Every row 24 wide, and the exit and every pickup reachable from the start."""
    assert len(rows) == 20 and all(len(r) == 24 for r in rows), name
    sx, sy = start or find(rows, 'P')
    seen = {(sx, sy)}
    todo = [(sx, sy)]
    while todo:
        x, y = todo.pop()
        for nx, ny in ((x + 1, y), (x - 1, y), (x, y + 1), (x, y - 1)):
            if rows[ny][nx] != '#' and (nx, ny) not in seen:
                seen.add((nx, ny))
                todo.append((nx, ny))
    for y, r in enumerate(rows):
        for x, c in enumerate(r):
            if c in 'Xo':
                assert (x, y) in seen, '%s: %s at %d,%d cannot be reached' % (name, c, x, y)


# ------------------------------------------------------------------ cinematics

def text(i):
    return 3 << 10 | i


def op(code, *args):
    return u8(code) + s16(*args)


def op_move(x, y):          # 11: move (camera: top-left of the view, map pixels)
    return op(11, x, y)


def op_place(x, y):         # 21: set an actor's position (map pixels)
    return op(21, x, y)


def op_anim(a):             # 22: play an actor animation
    return op(22, a)


def op_event(obj, action):  # 34: object event (0 hide, 1 show, ...)
    return op(34, obj, action)


def op_cmd(cmd, p1=-1, p2=-1):  # 39: engine command
    return op(39, cmd, p1, p2)


def op_dialog(text_id, portrait=0, unit=0):  # 51: dialog panel with a portrait
    return op(51, text_id, portrait, unit)


def op_subtitle(text_id):   # 58
    return op(58, text_id)


def op_field(field, sprite_id, value):  # 62: GameWorld.findSprite(id).setSpriteField
    return op(62, field, sprite_id, value)


def op_nop():               # 32: ignored (one argument)
    return op(32, 0)


def track(type_, frames, flags=0, actor=None):
    out = u8(type_, flags)
    if type_ == 2:
        out += s16(actor)
    out += s16(len(frames))
    for time, cmds in frames:
        out += s16(time) + u8(len(cmds)) + b''.join(cmds)
    return out


def cinematics(cines):
    """cines: list of (id, [track bytes]). Level cinematic ids equal their index; the title's
    single cinematic is id 5 (the title starts cinematic 5)."""
    out = u8(len(cines))
    for cid, tracks in cines:
        out += s16(cid) + struct.pack('<b', len(tracks))
    for cid, tracks in cines:
        out += b''.join(tracks)
    assert len(out) < 32768
    return out


def goals(rows, fast):
    pickups = count(rows, 'o')
    enemies = count(rows, 'evB')
    return [op_cmd(68, pickups // 2, pickups),      # collected: low, high
            op_cmd(69, fast, fast * 2),             # time in seconds: fast, slow
            op_cmd(97, enemies, pickups)]           # totals: defeated, collected


def level_one_cinematic(rows):
    """Level 1 (and 2): the guide walks up, the camera shows the exit, a dialog with a
    portrait, subtitles, a quick-time event (press fire), then the mission clock starts.
    Skippable with the right soft key (the start trigger passes skippable = 1)."""
    px, py = find(rows, 'N')
    nx, ny = px * 16 + 8, py * 16 + 8
    map_w, map_h = len(rows[0]) * 16, len(rows) * 16
    cam_x, cam_y = map_w - 176, map_h - 220
    control = track(0, [
        (0, goals(rows, 90) + [op_subtitle(text(0))]),          # "Objective: ..."
        (60, [op_dialog(text(7))]),                             # "Follow me." (waits for a key)
        (100, [op_subtitle(text(23))]),                         # "Find the exit."
        (165, [op_subtitle(text(16)), op_cmd(51, 0, 5)]),       # "Get down!" + QTE: fire
        (195, [op_cmd(52, -1, -1)]),                            # QTE outcome (fail: -20 health)
        (200, [op_dialog(text(11))]),                           # "Keep moving."
        (205, [op_event(NPC_ID, 0), op_cmd(1, 180), op_subtitle(text(2))]),  # guide leaves,
    ])                                                          # 3-minute clock, "Move out!"
    camera = track(1, [
        (0, [op_move(0, cam_y)]),
        (65, [op_move(0, cam_y)]),
        (100, [op_move(cam_x, 0)]),       # glide to the exit
        (130, [op_move(cam_x, 0)]),
        (160, [op_move(0, cam_y)]),       # and back
        (205, [op_move(0, cam_y)]),
    ], flags=1)
    guide = track(2, [
        (0, [op_place(nx, ny)]),
        (60, [op_place(nx, ny), op_anim(1)]),
        (80, [op_place(nx + 48, ny), op_anim(0)]),   # walks 3 tiles
        (205, [op_anim(0)]),
    ], flags=1, actor=NPC_ID)
    return cinematics([(0, [control, camera, guide])])


def intro_cinematic(rows, fast, clock=0):
    """Levels 3-10: results goals, the objective line, and a mission clock where given."""
    first = goals(rows, fast) + [op_subtitle(text(0))]
    if clock:
        first.append(op_cmd(1, clock))
    return cinematics([(0, [track(0, [(0, first), (40, [op_subtitle(text(23))])])])])


def title_cinematic(rows):
    """Title attract (id 5, the first and only entry): the logo (screen entity 14) is placed at (88, 60); the camera glides
    across the map in 59 ticks; the control track fires at tick 60 (the title then takes
    keys) and keeps a frame at 61 that never fires in title mode, so the scene stays up."""
    map_w, map_h = len(rows[0]) * 16, len(rows) * 16
    control = track(0, [
        (0, [op_field(0, 14, 88), op_field(1, 14, 60)]),
        (60, [op_nop()]),
        (61, [op_nop()]),
    ])
    camera = track(1, [
        (0, [op_move(0, 0)]),
        (59, [op_move(map_w - 176, map_h - 220)]),
        (61, [op_nop()]),
    ], flags=1)
    return cinematics([(5, [control, camera])])


# ------------------------------------------------------------------ packs

def level_pack(name, rows, cine, seed, start_cinematic=True):
    check(name, rows)
    floor_map, floor_attr = floor_layer(rows)
    deco_map, deco_attr = decoration_layer(rows, seed)
    wall_map, wall_attr = wall_layer(rows)
    entries = [objects(rows, start_cinematic), cine,
               floor_map, floor_attr, b'',
               deco_map, deco_attr, b'',
               wall_map, wall_attr, b'']
    write_pack(name, [raw(e) if e else b'' for e in entries])


def main():
    a_mirror = without(mirror_x(MAP_A), 'N')
    final = replace_first(flip_y(without(MAP_A, 'N')), 'e', 'B')
    levels = [
        ('9', MAP_A, level_one_cinematic(MAP_A)),                   # levels 1 and 2
        ('10', MAP_B, intro_cinematic(MAP_B, 90)),                  # level 3
        ('11', MAP_C, intro_cinematic(MAP_C, 90, clock=150)),       # level 4
        ('12', MAP_D, intro_cinematic(MAP_D, 100)),                 # level 5 (boss)
        ('13', a_mirror, intro_cinematic(a_mirror, 90)),            # level 6
        ('14', mirror_x(MAP_B), intro_cinematic(mirror_x(MAP_B), 90)),
        ('15', mirror_x(MAP_C), intro_cinematic(mirror_x(MAP_C), 90, clock=150)),
        ('16', mirror_x(MAP_D), intro_cinematic(mirror_x(MAP_D), 100)),
        ('17', final, intro_cinematic(final, 100, clock=200)),      # level 10 (boss)
    ]
    for i, (name, rows, cine) in enumerate(levels):
        level_pack(name, rows, cine, i)
    # The title level has no player.
    title = MAP_TITLE
    check('18', title, start=(1, 1))
    floor_map, floor_attr = floor_layer(title)
    deco_map, deco_attr = decoration_layer(title, 5)
    wall_map, wall_attr = wall_layer(title)
    entries = [objects(title, False), title_cinematic(title),
               floor_map, floor_attr, b'', deco_map, deco_attr, b'', wall_map, wall_attr, b'']
    write_pack('18', [raw(e) if e else b'' for e in entries])


if __name__ == '__main__':
    main()
