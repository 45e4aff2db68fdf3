"""Actor sprites for /7 (read by tools/sprites.py): the ids GameWorld draws.

Frames are centred on the actor's position (GameWorld keeps x, y at the centre of its box).
  0  player:     anim 0 idle, 1 walk, 2 attack (played once)
  16 enemy:      anim 0 walk, 1 hit; boss: 2 walk, 3 hit
  22 character:  anim 0 idle, 1 walk
  24 effects:    anim 0 sparkle, 1 explosion, 2 slash (each played once)
  27 pickup:     anim 0 spin
  61 exit:       anim 0 pulse
  46 in-game GUI: anim 0 the dialog portrait (top-left at the draw point), anim 5 the
                  quick-time prompt for the fire key (blinks at the screen centre); the other
                  animations and the panel frames 175-178 stay blank
"""


def box(w, h, argb, dy=0):
    return (w, h, -(w // 2), -(h // 2) + dy, argb)


GREEN, LIGHT_GREEN, BRIGHT_GREEN = 0xFF30B030, 0xFF60D060, 0xFFA0FFA0
RED, DARK_RED, WHITE = 0xFFD03030, 0xFF901020, 0xFFFFFFFF
BLUE, LIGHT_BLUE = 0xFF4060E0, 0xFF7090F0
YELLOW, LIGHT_YELLOW, ORANGE = 0xFFF0D020, 0xFFFFF080, 0xFFFF8020
CYAN, LIGHT_CYAN = 0xFF30D0D0, 0xFFA0F0F0

ACTOR_SPRITES = {
    0: {'frames': [box(12, 14, GREEN), box(12, 13, GREEN, 1), box(12, 14, LIGHT_GREEN, -1),
                   box(16, 16, BRIGHT_GREEN)],
        'anims': [[(0, 0, 0, 200)],
                  [(1, 0, 0, 120), (2, 0, 0, 120)],
                  [(3, 0, 0, 100), (0, 0, 0, 100)]]},
    16: {'frames': [box(14, 14, RED), box(14, 12, RED, 1), box(14, 14, WHITE),
                    box(24, 24, DARK_RED), box(24, 22, DARK_RED, 1), box(24, 24, WHITE)],
         'anims': [[(0, 0, 0, 150), (1, 0, 0, 150)],
                   [(2, 0, 0, 100)],
                   [(3, 0, 0, 200), (4, 0, 0, 200)],
                   [(5, 0, 0, 100)]]},
    22: {'frames': [box(12, 14, BLUE), box(12, 13, LIGHT_BLUE, 1)],
         'anims': [[(0, 0, 0, 200)], [(0, 0, 0, 120), (1, 0, 0, 120)]]},
    24: {'frames': [box(4, 4, WHITE), box(8, 8, YELLOW), box(12, 12, ORANGE), box(16, 16, RED),
                    box(20, 4, WHITE)],
         'anims': [[(1, 0, 0, 60), (0, 0, 0, 60), (1, 0, 0, 60), (0, 0, 0, 60)],
                   [(1, 0, 0, 60), (2, 0, 0, 60), (3, 0, 0, 80), (2, 0, 0, 60)],
                   [(4, 0, -4, 60), (4, 0, 0, 60), (4, 0, 4, 60)]]},
    27: {'frames': [box(10, 10, YELLOW), box(6, 10, LIGHT_YELLOW)],
         'anims': [[(0, 0, 0, 200), (1, 0, 0, 200)]]},
    61: {'frames': [box(16, 16, CYAN), box(12, 12, LIGHT_CYAN)],
         'anims': [[(0, 0, 0, 300), (1, 0, 0, 300)]]},
    46: {'frames': [(28, 28, 0, 0, LIGHT_BLUE), box(24, 24, YELLOW), box(24, 24, WHITE)],
         'anims': [[(0, 0, 0, 200)], [], [], [], [], [(1, 0, 0, 150), (2, 0, 0, 150)]]},
}
