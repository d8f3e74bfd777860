#!/usr/bin/env python3
"""Writes the resource files into src/main/resources (jar root names, big-endian data)."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u16(v): return struct.pack('>H', v)
def utf(s): b = s.encode(); return u16(len(b)) + b
def arr(a): return struct.pack('>h', len(a)) + b''.join(map(utf, a))
def sb(*v): return bytes(x & 255 for x in v)  # bytes, negatives as s8


# ---- images ----
FONT = {  # 5x7 glyphs: 7 rows of 2 hex digits, bit 4 = left column
    'A': '0e11111f111111', 'C': '0e11101010110e', 'D': '1e11111111111e', 'E': '1f10101e10101f', 'G': '0e11101711110f',
    'H': '1111111f111111', 'I': '0e04040404040e', 'L': '1010101010101f', 'M': '111b1515111111', 'N': '11111915131111',
    'O': '0e11111111110e', 'P': '1e11111e101010', 'R': '1e11111e141211', 'S': '0f10100e01011e', 'T': '1f040404040404',
    'U': '1111111111110e'}


def dark(c): return c >> 1 & 0x7f7f7f


class Img:
    def __init__(s, w, h, c=None):
        s.w, s.h, s.p = w, h, bytearray(w * h * 4)
        if c is not None: s.tile(0, 0, w, h, c)

    def box(s, x, y, w, h, c):
        for j in range(max(y, 0), min(y + h, s.h)):
            for i in range(max(x, 0), min(x + w, s.w)):
                s.p[(j * s.w + i) * 4:(j * s.w + i) * 4 + 4] = (c >> 16 & 255, c >> 8 & 255, c & 255, 255)

    def tile(s, x, y, w, h, c):  # filled box with a darker 1-px edge
        s.box(x, y, w, h, dark(c)); s.box(x + 1, y + 1, w - 2, h - 2, c)

    def line(s, x, y, x1, y1, c, t=2):
        n = max(abs(x1 - x), abs(y1 - y), 1)
        for i in range(n + 1): s.box(x + (x1 - x) * i // n, y + (y1 - y) * i // n, t, t, c)

    def tri(s, x, y, r, d, c):  # arrow head pointing u/d/l/r, box top-left at x,y
        for i in range(r):
            k = r - 1 - i
            if d in 'ud': s.box(x + k, y + (i if d == 'u' else k), 2 * i + 1, 1, c)
            else: s.box(x + (i if d == 'l' else k), y + k, 1, 2 * i + 1, c)

    def text(s, t, y, k, c, x=None):
        if x is None: x = (s.w - (6 * len(t) - 1) * k) // 2
        for ch in t:
            g = int(FONT.get(ch, '0'), 16)
            for r in range(7):
                for b in range(5):
                    if g >> 52 - 8 * r - b & 1: s.box(x + b * k, y + r * k, k, k, c)
            x += 6 * k
        return s

    def png(s):
        def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
        raw = b''.join(b'\0' + bytes(s.p[y * s.w * 4:(y + 1) * s.w * 4]) for y in range(s.h))
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', s.w, s.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def entry(im): p = im.png(); return b'\0' + u16(len(p)) + p  # flags 0, no frames


def arrows(w, h, c, ud):  # two arrows, one in each half
    im = Img(w, h)
    if ud: im.tri(1, 0, 7, 'u', c); im.tri(1, 9, 7, 'd', c)
    else: im.tri(0, 0, 7, 'l', c); im.tri(9, 0, 7, 'r', c)
    return im


def softkey(kind):
    im = Img(24, 16)
    if kind == 'ok': im.line(4, 8, 9, 13, 0x20c020); im.line(9, 13, 19, 2, 0x20c020)
    if kind == 'no': im.line(5, 2, 18, 13, 0xe02020); im.line(18, 2, 5, 13, 0xe02020)
    if kind == 'back': im.tri(3, 2, 6, 'l', 0xe0e0e0); im.box(9, 7, 12, 2, 0xe0e0e0)
    if kind == 'next': im.box(3, 7, 12, 2, 0xe0e0e0); im.tri(15, 2, 6, 'r', 0xe0e0e0)
    if kind == 'auto': im.text('A', 1, 2, 0xe0e0e0)
    return im


def final_picture():
    im = Img(200, 150)
    for y in range(100): im.box(0, y, 200, 1, (30 + y * 17 // 10) << 16 | (30 + y * 9 // 10) << 8 | 80 - y // 2)
    for y in range(-16, 17):
        w = int((256 - y * y) ** .5); im.box(140 - w, 80 + y, 2 * w, 1, 0xffd040)
    im.box(0, 100, 200, 50, 0x305a28)
    return im.text('THE END', 12, 3, 0xffffff)


def item_icon(i):
    c, mark = ((0x9090a8, 'l') if i < 19 else (0x8a6a3a, 'b') if i < 21 else (0x5a8a3a, 'l') if i < 28 else
               (0x8a4aa0, 'b') if i < 30 else (0xd0b040, 'o') if i < 36 else (0x4a6aa0, 'b') if i < 40 else (0xc04040, '+'))
    im = Img(20, 20, c)
    if mark == 'l': im.line(4, 14, 14, 4, 0xffffff)
    if mark == 'b': im.tile(6, 5, 8, 10, dark(c))
    if mark == 'o': im.box(7, 7, 6, 6, 0xffffff)
    if mark == '+': im.box(8, 4, 4, 12, 0xffffff); im.box(4, 8, 12, 4, 0xffffff)
    return im


def bank():  # the 97 entries of /i, by entry number (16x16 blank otherwise)
    slots = Img(44, 50); slots.tile(0, 0, 44, 25, 0x506070); slots.tile(0, 25, 44, 25, 0x605070)
    noarm = Img(44, 24); noarm.line(14, 4, 29, 18, 0x904040, 3); noarm.line(29, 4, 14, 18, 0x904040, 3)
    im = {0: Img(160, 60).text('ACME', 8, 3, 0x2050c0).text('STUDIO', 34, 3, 0x2050c0),
          1: Img(160, 60).text('PRESENTS', 23, 2, 0x404040),
          2: Img(160, 60).text('TACTICS', 19, 3, 0xffd040),
          3: Img(160, 60).text('TACTICS', 19, 3, 0xa02020),
          4: Img(200, 16, 0x284878).text('TACTICS', 4, 1, 0xffffff),
          5: arrows(16, 16, 0xffe060, 1), 6: softkey('ok'), 7: softkey('no'), 8: softkey('back'),
          16: Img(5, 16, 0x4080c0), 17: Img(44, 24, 0x505060), 18: Img(8, 8, 0xe02020), 22: Img(8, 8, 0xf0d020),
          27: arrows(16, 16, 0xffffff, 1), 28: arrows(16, 14, 0xffffff, 0), 30: arrows(16, 14, 0x707070, 0),
          32: slots, 33: noarm, 39: softkey('next'), 40: softkey('auto'), 50: final_picture()}
    im.update({52 + i: item_icon(i) for i in range(45)})
    blank = Img(16, 16)
    return b''.join(entry(im.get(k, blank)) for k in range(97))


def tiles():  # /bi: one strip of 22x22 tiles
    im = Img(7 * 22, 22)
    for k, c in enumerate((0x6a8f4a, 0x505050, 0x3050a0, 0x8f7a4a, 0xa08a5a, 0xb0a070, 0x6a8f4a)): im.tile(k * 22, 0, 22, 22, c)
    im.tile(6 * 22 + 5, 5, 12, 12, 0x8a5a2a)  # crate
    return entry(im)


# ---- sounds: tiny format-0 MIDI files ----
def vlq(n):
    b = [n & 127]
    while n > 127: n >>= 7; b.insert(0, n & 127 | 128)
    return bytes(b)


def midi(prog, notes):  # notes: "pitch[:eighths]" ..., pitch 0 = rest
    t, wait = b'\0\xff\x51\x03\x07\xa1\x20\0' + sb(0xc0, prog), 0
    for n in notes.split():
        p, _, d = n.partition(':'); p, d = int(p), 48 * int(d or 1)
        if p: t += vlq(wait) + sb(0x90, p, 96) + vlq(d) + sb(0x80, p, 0); wait = 0
        else: wait += d
    t += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(t)) + t


TUNES = [(48, '57 60 64 60 57 60 64 67 65 64 62:2 57:4'), (56, '50 50 57 50 53 55 57:2 53 52 50:4'),
         (0, '60 64 67 72 71 67 64:2 65 69 72 69 67:4'), (56, '60 64 67 72:3 67 72:4'), (0, '67 66 65 64:2 0 60:4')]
# ids: 0 second battle track, 1 battle, 2 menu, 3 victory, 4 defeat


# ---- maps ----
# 14x18 maps: rows 0, 1 and 17 are walls, rows 2..16 not listed are open floor
# '.' floor  '#' wall  '~' water  '^' raised  '/' ramp  'H' high  'c' floor with crate
TILE = '.#~^/Hc'
MAPS = {
    0: ({2: '##~~~####~~~##', 5: '#..c.....^^^.#', 6: '#.......^^^^.#', 7: '#..##...//...#',
         9: '#...~~~......#', 10: '#...~~~...#..#', 11: '#.....c...#..#', 13: '#..##........#'},
        [(8, 9, 0x20, 0)],  # one-shot zone: bonus
        [(3, 15), (5, 16), (8, 16), (10, 15)],
        [(1, 2, 4, 0, -1, 0, 6, 25, 24), (2, 10, 5, 21, -1, 1, 5, 22, 30), (8, 7, 4, 1, 40, 4, 6, 30, 26)],
        [(47, 3, 5), (48, 6, 11)], [0]),
    1: ({2: '#~~~~~~~~~~~~#', 5: '#.^^^....##..#', 6: '#.^^^........#', 7: '#.//.....c...#',
         9: '#~~~~..~~~~~~#', 10: '#~~~~..~~~~~~#', 12: '#...c....c...#', 14: '#....##......#'},
        [(5, 11, 0xa0, 1)],  # repeatable zone: dialog
        [(3, 15), (6, 16), (8, 15), (11, 16)],
        [(2, 3, 5, 22, -1, 1, 6, 26, 32), (3, 6, 6, 2, -1, 0, 8, 30, 28),
         (1, 10, 4, 3, -1, 0, 9, 34, 24), (9, 7, 4, 10, -1, 3, 7, 28, 36)],
        [(49, 9, 7), (50, 4, 12), (47, 9, 12)], [1]),
    15: ({2: '#~~########~~#', 3: '#.^^^^^......#', 4: '#.HH/^^......#', 5: '#.^^^^^..##..#',
          6: '#..//........#', 8: '#....#..#....#', 10: '#..~~~..~~~..#', 11: '#..~~~..~~~..#',
          13: '#.....##.....#'},
         [], [(3, 15), (6, 16), (8, 16), (11, 15)],
         [(6, 2, 4, 22, -1, 0, 8, 40, 20), (10, 8, 4, 7, 37, 2, 10, 38, 34), (2, 5, 5, 23, -1, 1, 7, 28, 38),
          (8, 10, 6, 4, 41, 4, 6, 32, 30), (3, 7, 7, 5, -1, 0, 9, 36, 28)],
         [], [2]),
    16: ({2: '#~~~######~~~#', 5: '#.........^^.#', 6: '#..##.....^^.#', 7: '#.........//.#',
          9: '#...~~.......#', 10: '#...~~...##..#'},
         [], [(3, 14), (5, 15), (8, 15), (10, 14)],
         [(1, 5, 5, 0, -1, 0, 5, 20, 20), (1, 8, 8, 0, -1, 5, 5, 20, 22)], [], [3])}


EVENTS = {1: [(2 * 22, 5 * 22), (5 * 22, 7 * 22)]}  # corners (pixels) of the high ground the zone's text speaks of


def map_record(rows, zones, starts, enemies, objects, scripts, events=()):
    rows = ''.join(rows.get(r, '#' + '.' * 12 + '#' if 1 < r < 17 else '#' * 14) for r in range(18))
    cells = bytes(TILE.index(ch) for ch in rows)
    b = sb(0x10, 1, 0, 0) + struct.pack('>h7i', 7, *range(7)) + sb(0, 1, 2, 3, 4, 5, 0)
    b += struct.pack('>hh', 14, 18) + cells + sb(len(events)) + b''.join(struct.pack('>hh', *e) for e in events)
    b += sb(len(zones))
    for z in zones: b += sb(*z)
    b += sb(len(starts)) + b''.join(sb(*p) for p in starts)
    b += sb(len(enemies)) + b''.join(sb(*e) for e in enemies)  # type col row weapon armor ai str end agi
    b += sb(len(objects)) + b''.join(sb(*o) for o in objects)
    return b + sb(len(scripts), *scripts)


def maps():
    recs = [map_record(*MAPS[k], EVENTS.get(k, ())) if k in MAPS else b'' for k in range(17)]
    return sb(1) + b''.join(u16(len(r)) + r for r in recs)


# ---- campaign data (/d) ----
ROSTER = [(8, 30, 30, 19), (6, 24, 36, -1), (10, 36, 24, 19), (7, 28, 32, -1), (5, 22, 40, -1), (9, 34, 26, 19),
          (6, 26, 38, -1), (11, 38, 22, 19), (7, 30, 34, -1), (8, 32, 30, 19), (9, 30, 35, -1), (6, 25, 42, -1),
          (10, 35, 28, 19), (12, 40, 45, 19), (11, 38, 40, -1), (10, 36, 42, -1)]  # strength endurance agility armor
RANGE = [0] * 9 + [2, 3, 4, 2, 3, 4] + [0, 0, 0, 3, 3, 3] + [0] * 7 + [3, 2]  # items 0..29; 21..27 adjacent only
ELEMENT = [3] * 16 + [0, 1, 2, 4, 2] + [3] * 6 + [4, 0]                             # items 0..28


def items():  # requiredStrength requiredAgility power element range speed
    it = []
    for i in range(57):
        if i < 19: v = (i * 30 // 18, i * 60 // 18, 10 + i * 20 // 18, 3 - i % 3)
        elif i < 21: v = (0, 40 * (i - 19), 8 + 6 * (i - 19), 2)  # autoEquip checks only their agility
        elif i < 28: v = (4 * (i - 21), 8 * (i - 21), 8 + 3 * (i - 21), 4)
        elif i < 30: v = ((10, 20, 20, 2), (5, 10, 10, 3))[i - 28]
        elif i < 36: k = i - 30; v = (2 * k, 4 * k, (1, 3, 4, 6, 8, 10)[k], 0)
        elif i < 40: k = i - 36; v = (6 * k, 10 * k, 5 + 5 * k, 0)
        elif i < 45: v = (0, 0, 10 + 5 * (i - 40), 3)
        else: v = (0, 0, 0, 0)
        el = ELEMENT[i] if i < 29 else -1 if i < 45 else 0
        rg = RANGE[i] if i < 30 else 1 if 40 <= i < 45 else 0
        it.append(sb(v[0], v[1], v[2], el, rg, v[3]))
    return sb(57) + b''.join(it)


SCRIPTS = [(3, 1, 8, 1, 5, 4, 0, 0, 13, 5, 4, 10, 0, 1),  # stage 0: one enemy down -> spawn, camera, enemy 0 attacks
           (5, 0, 10, 0, 3, 13, 3, 5),                    # stage 1: enemy 0 at half health -> new tactics
           (4, 1, 8, 2, 7, 4, 21, 2),                     # final: a unit of ours down -> archer arrives
           (0, 16, 5)]                                    # tutorial: short wait
STEPS = [16 << 24 | 1 << 16 | 5 << 8 | 20, 0 << 24 | 2 << 16 | 52 << 8 | 22,
         1 << 24 | 3 << 16 | 2 << 8 | 37, 15 << 24 | 4 << 16 | 0xffff]


def data():
    b = sb(16)
    for i, (st, en, ag, ar) in enumerate(ROSTER):
        b += sb(0, min(i, 13), i >= 13, st, en, ag, 0, ar, 30, 2, 1)
    b += items() + sb(len(STEPS)) + struct.pack('>4i', *STEPS) + struct.pack('>h', len(SCRIPTS))
    return b + b''.join(sb(0) + u16(len(s)) + sb(*s) for s in SCRIPTS)


def anims():  # /a: width, height, palettes, sequences of (frames, ticks, loop)
    a = [(8, 8, [0x808080], [(1, 1, 1)])] * 43
    for i in [0] + list(range(11, 20)):  # unit bodies: player and enemy palette
        a[i] = (16, 18, [0x3060e0, 0xd03030], [(2, 6, 1)] + [(1, 1, 1)] * 33 + [(4, 2, 0)] * 6)
    for i in range(27, 41): a[i] = (36, 30, [0x402010 + (i - 27) * 0x0b0d11], [(4, 8, 1)] * 2)  # portraits
    a[25], a[26] = (4, 4, [0xffff80], [(13, 1, 0)]), (4, 4, [0xffffff], [(13, 1, 0)])
    a[41], a[42] = (20, 20, [0x808080], [(4, 4, 1)]), (6, 6, [0xa08060], [(4, 1, 0)])
    b = sb(43)
    for w, h, pal, seq in a:
        b += sb(w, h, len(pal)) + struct.pack('>%di' % len(pal), *pal) + sb(len(seq)) + b''.join(sb(*q) for q in seq)
    return b


# ---- texts ----
NAMES = 'Aren Bryn Cora Dell Edda Finn Greta Hugo Ida Jorn Kara Lukas Mira Rook Sable Thorn'.split()
# Per language: About, Help, labels, item names, tips, stage texts, messages, help texts; '=' separates them.
# '|' is a line break.
TEXTS = ["""TACTICS|by ACME Studio| |Design, code, art and music: ACME Studio| |Version
=
CONTROLS|2/4/6/8 or arrows: move|5 or fire: select|Left soft key: menu, OK|Right soft key: back| |BATTLE|Select a unit; the highlighted tiles show where it can go. Pick a destination, then an enemy in reach to attack, or the unit itself to wait. Then the enemy moves. Defeat all enemies to win.| |EQUIPMENT|Up to four units fight. 4/6 picks a slot, 2/8 its unit. 5 edits the unit's gear: 2/8 picks weapon, off-hand or accessory, 4/6 the item. Red mark: too weak, yellow: just enough. Veterans keep their gear.
=
English
New game
Continue
Settings
Help
About
Menu
Exit
Resume
Enable sound?
Yes
No
Are you sure? Unsaved progress will be lost.
Quit this battle? Its progress will be lost.
Saved
Vibration
Language
On
Off
High scores
Loading...
Quit battle
Sound
Move
Attack
Wait
Item
End turn
Your turn
Enemy turn
Health
Damage
Miss
Level up
Victory
Defeat
Start a new game? The saved game will be lost.
Unit
Team
Equipment
Restart battle
Back
Strength
Endurance
Agility
Power
Range
Speed
Element
Agility needed
Defence
Enemy turn
Bonus
Stage
Victory!
Defeat!
Battle report
Enemies defeated
Units lost
Damage taken
Score
Reward
Bonus reward
None
Your team
Fire
Ice
Lightning
Earth
Light
None
Easy
Normal
Hard
Very hard
Difficulty
Tutorial
Enemy
Weapon
Off-hand
Accessory
Armour
Healing
Select unit
Select target
War has come to the north. Raiders have burned the border villages, and their captain gathers an army in the old fortress. You lead the last free company of the valley. Train your recruits and drive the raiders back!
Game paused. Press 5 to continue.
Turn
Final score
=
Short sword
Long sword
Spear
Axe
Mace
War hammer
Halberd
Broadsword
Rune blade
Throwing knives
Javelin
Throwing axe
Sling
Bola
Chakram
Great axe
Flame sword
Frost spear
Thunder staff
Rune shield
Storm shield
Dagger
Main gauche
Hand axe
Short blade
Cudgel
Kukri
Sai
Fire pot
Banner
Lucky charm
Leather gloves
Amulet
Silver ring
Swift boots
Crown
Leather armour
Chain mail
Plate armour
Dragon mail
Herbs
Bandage
Potion
Elixir
Holy water
Gold coins
Old map
Silver key
Medal
Field medic
Veteran blades
Veteran rings
Recruit: Ida
Recruit: Jorn
Recruit: Kara
Recruit: Lukas
Recruit: Mira
=
Welcome to the training ground! Here you learn to lead your team. Edda, Bryn and Finn face two sparring partners today. Every unit moves once per turn and may then strike an enemy in reach. Watch the health of your units in the bar at the bottom of the screen. Use the arrows to read on and press 5 when you are ready.
Move the cursor with 2/4/6/8 or the arrows. Put it on one of your units and press 5.
The blue tiles show where the unit can go.
Move the cursor to a blue tile and press 5 to walk there.
Now pick an enemy in reach and press 5 to attack, or press 5 on your unit to wait.
When all your units have acted, the enemy takes its turn.
Water and walls block the way. Ramps lead up to raised ground.
Bows and throwing weapons hit from afar.
Defeat all enemies to win the battle.
The left soft key opens the pause menu. Good luck!
Keep wounded units out of reach.
Off-hand blades strike only the next tile.
Heavy weapons need strength.
Crates give cover.
Defeat enemy healers first.
Some enemies are weak against an element.
Every victory makes your units stronger.
Every unit lost lowers the score.
New items often wait after a victory.
Surround strong enemies with several units.
Some tiles hold a surprise.
Never leave a unit alone.
Check your equipment before each battle.
Healing items go in the off-hand slot.
Choose your team here and press 5 on a unit to change its gear. The right soft key equips the whole team.
New recruits have joined you! Put them into your team and give them good gear.
Your team is ready! The veterans Rook, Sable and Thorn keep their own gear. Up to four units fight in each battle.
=
Training ground
Learn to lead your team against two sparring partners.
The burning village
Raiders plunder the village. Drive them out!
The river crossing
The raiders hold the ford. Break through before help arrives for them.
The old fortress
The captain awaits you behind his walls. End this war!
=
Training complete! Your team is ready for a real fight.
The village is free! The young warrior Ida joins your team.
The ford is yours. The road to the fortress lies open.
The captain has fallen and the raiders flee. The valley is free!
Your unit grows stronger.
Too weak for this item.
Not agile enough for this item.
New item unlocked!
A new unit joins your team!
Victory! Well fought.
The unit cannot go there.
No target in reach.
The unit waits.
Critical hit!
The attack misses.
A unit has fallen.
Enemy reinforcements are coming!
The captain kneels in the dust and his banner burns. The raiders scatter into the mountains, and for the first time in years the bells ring in the valley. Your company returns home as heroes. But far in the north, new fires glow on the horizon...
The battle is lost, but some of your units escaped.
All your units have fallen. The battle is lost.
Game over. The raiders rule the valley now.
The game has been saved.
Select at least one unit.
Your team is complete.
=
A supply crate! Your unit feels stronger.
An old fisherman whispers: the raiders fear the high ground.
Reinforcements!
The enemy captain changes tactics.""",
         """TACTICS|von ACME Studio| |Design, Programm, Grafik und Musik: ACME Studio| |Version
=
STEUERUNG|2/4/6/8 oder Pfeile: bewegen|5 oder Feuer: waehlen|Linke Softtaste: Menue, OK|Rechte Softtaste: zurueck| |KAMPF|Waehle eine Einheit; die markierten Felder zeigen, wohin sie gehen kann. Waehle ein Zielfeld, dann einen Gegner in Reichweite zum Angriff oder die Einheit selbst zum Warten. Danach zieht der Gegner. Besiege alle Gegner, um zu gewinnen.| |AUSRUESTUNG|Bis zu vier Einheiten kaempfen. 4/6 waehlt einen Platz, 2/8 seine Einheit. 5 aendert die Ausruestung: 2/8 waehlt Waffe, Zweithand oder Zubehoer, 4/6 den Gegenstand. Rot: zu schwach, gelb: reicht knapp. Veteranen behalten ihre Ausruestung.
=
Deutsch
Neues Spiel
Weiter
Optionen
Hilfe
Info
Menue
Beenden
Fortsetzen
Ton einschalten?
Ja
Nein
Wirklich? Nicht gespeicherter Fortschritt geht verloren.
Kampf abbrechen? Sein Fortschritt geht verloren.
Gespeichert
Vibration
Sprache
An
Aus
Bestenliste
Lade...
Kampf abbrechen
Ton
Bewegen
Angriff
Warten
Gegenstand
Zug beenden
Dein Zug
Gegnerzug
Leben
Schaden
Verfehlt
Aufstieg
Sieg
Niederlage
Neues Spiel beginnen? Der Spielstand geht verloren.
Einheit
Trupp
Ausruestung
Kampf neu starten
Zurueck
Staerke
Ausdauer
Geschick
Kraft
Reichweite
Tempo
Element
Geschick noetig
Abwehr
Gegnerzug
Bonus
Etappe
Sieg!
Niederlage!
Kampfbericht
Besiegte Gegner
Verlorene Einheiten
Erlittener Schaden
Punkte
Belohnung
Bonus-Belohnung
Keine
Dein Trupp
Feuer
Eis
Blitz
Erde
Licht
Keins
Leicht
Normal
Schwer
Sehr schwer
Schwierigkeit
Training
Gegner
Waffe
Zweithand
Zubehoer
Ruestung
Heilung
Einheit waehlen
Ziel waehlen
Im Norden herrscht Krieg. Raeuber haben die Grenzdoerfer niedergebrannt, und ihr Hauptmann sammelt ein Heer in der alten Festung. Du fuehrst die letzte freie Schar des Tals. Bilde deine Rekruten aus und treibe die Raeuber zurueck!
Spiel pausiert. Druecke 5, um weiterzuspielen.
Zug
Endpunktzahl
=
Kurzschwert
Langschwert
Speer
Axt
Streitkolben
Kriegshammer
Hellebarde
Breitschwert
Runenklinge
Wurfmesser
Wurfspeer
Wurfaxt
Schleuder
Bola
Wurfring
Grosse Axt
Flammenschwert
Frostspeer
Donnerstab
Runenschild
Sturmschild
Dolch
Parierdolch
Handbeil
Kurzklinge
Knueppel
Kukri
Sai
Feuertopf
Banner
Gluecksbringer
Lederhandschuhe
Amulett
Silberring
Flinke Stiefel
Krone
Lederruestung
Kettenhemd
Plattenpanzer
Drachenpanzer
Kraeuter
Verband
Heiltrank
Elixier
Weihwasser
Goldmuenzen
Alte Karte
Silberschluessel
Orden
Feldarzt
Veteranenklingen
Veteranenringe
Rekrut: Ida
Rekrut: Jorn
Rekrut: Kara
Rekrut: Lukas
Rekrut: Mira
=
Willkommen auf dem Uebungsplatz! Hier lernst du, deinen Trupp zu fuehren. Edda, Bryn und Finn treten heute gegen zwei Uebungsgegner an. Jede Einheit zieht einmal pro Runde und kann dann einen Gegner in Reichweite angreifen. Die Gesundheit deiner Einheiten steht unten im Bild. Mit den Pfeilen liest du weiter, mit 5 geht es los.
Bewege den Cursor mit 2/4/6/8 oder den Pfeilen auf eine deiner Einheiten und druecke 5.
Die blauen Felder zeigen, wohin die Einheit gehen kann.
Bewege den Cursor auf ein blaues Feld und druecke 5, um dorthin zu gehen.
Waehle einen Gegner in Reichweite und druecke 5 zum Angriff, oder 5 auf der eigenen Einheit zum Warten.
Haben alle deine Einheiten gehandelt, ist der Gegner am Zug.
Wasser und Mauern versperren den Weg. Rampen fuehren auf Anhoehen.
Boegen und Wurfwaffen treffen aus der Ferne.
Besiege alle Gegner, um den Kampf zu gewinnen.
Die linke Softtaste oeffnet das Pausenmenue. Viel Glueck!
Halte Verwundete aus der Reichweite der Gegner.
Zweitwaffen treffen nur das Nachbarfeld.
Schwere Waffen brauchen Staerke.
Kisten geben Deckung.
Besiege feindliche Heiler zuerst.
Manche Gegner sind gegen ein Element schwach.
Jeder Sieg macht deine Einheiten staerker.
Jede verlorene Einheit kostet Punkte.
Nach einem Sieg warten oft neue Gegenstaende.
Umzingle starke Gegner mit mehreren Einheiten.
Manche Felder bergen eine Ueberraschung.
Lass keine Einheit allein.
Pruefe vor jedem Kampf die Ausruestung.
Heilmittel gehoeren in die Zweithand.
Stelle hier deinen Trupp zusammen und druecke 5 auf einer Einheit, um sie auszuruesten. Die rechte Softtaste ruestet alle aus.
Neue Rekruten sind zu dir gestossen! Nimm sie in den Trupp und gib ihnen gute Ausruestung.
Dein Trupp ist bereit! Die Veteranen Rook, Sable und Thorn behalten ihre eigene Ausruestung. Bis zu vier Einheiten ziehen in jeden Kampf.
=
Der Uebungsplatz
Lerne, deinen Trupp gegen zwei Uebungsgegner zu fuehren.
Das brennende Dorf
Raeuber pluendern das Dorf. Vertreibe sie!
Die Furt
Die Raeuber halten die Furt. Brich durch, bevor Hilfe fuer sie eintrifft.
Die alte Festung
Der Hauptmann erwartet dich hinter seinen Mauern. Beende diesen Krieg!
=
Training beendet! Dein Trupp ist bereit fuer einen echten Kampf.
Das Dorf ist frei! Die junge Kriegerin Ida schliesst sich dir an.
Die Furt gehoert dir. Der Weg zur Festung ist offen.
Der Hauptmann ist gefallen, die Raeuber fliehen. Das Tal ist frei!
Deine Einheit wird staerker.
Zu schwach dafuer.
Zu ungeschickt dafuer.
Neuer Gegenstand freigeschaltet!
Eine neue Einheit schliesst sich an!
Sieg! Gut gekaempft.
Dorthin kann die Einheit nicht gehen.
Kein Ziel in Reichweite.
Die Einheit wartet.
Volltreffer!
Der Angriff geht daneben.
Eine Einheit ist gefallen.
Feindliche Verstaerkung naht!
Der Hauptmann kniet im Staub, sein Banner brennt. Die Raeuber fliehen in die Berge, und zum ersten Mal seit Jahren laeuten im Tal die Glocken. Deine Schar kehrt als Helden heim. Doch weit im Norden gluehen am Horizont neue Feuer...
Der Kampf ist verloren, doch einige deiner Einheiten konnten fliehen.
Alle deine Einheiten sind gefallen. Der Kampf ist verloren.
Spiel vorbei. Die Raeuber herrschen nun ueber das Tal.
Das Spiel wurde gespeichert.
Waehle mindestens eine Einheit.
Dein Trupp ist vollstaendig.
=
Eine Vorratskiste! Deine Einheit fuehlt sich staerker.
Ein alter Fischer fluestert: Die Raeuber fuerchten die Anhoehen.
Verstaerkung!
Der feindliche Hauptmann aendert seine Taktik."""]


def language(text):
    about, hlp, labels, items_, tips, pairs, msgs, helps = [p.split('\n') for p in text.split('\n=\n')]
    return utf(about[0]) + utf(hlp[0]) + b''.join(map(arr, (labels, NAMES, items_, tips, pairs, msgs, helps, [])))


def lang_index():  # language count, font ids, an 18-px-high name image per language
    return sb(2, 0, 0) + b''.join(entry(Img(100, 18).text(n, 2, 2, 0xffffff)) for n in ('ENGLISH', 'DEUTSCH'))


FILES = {'li': lang_index(), 'l0': language(TEXTS[0]), 'l1': language(TEXTS[1]), 'i': bank(), 'bi': tiles(), 'bd': maps(),
         's': sb(5) + b''.join(sb(0) + u16(len(m)) + m for m in (midi(*t) for t in TUNES)),
         'd': data(), 'e': sb(3, 0, 5, 10, 1, 1, 0, 2, 1, 1), 'a': anims()}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, blob in FILES.items():
        with open(os.path.join(OUT, name), 'wb') as f: f.write(blob)
        print('%-3s %6d bytes' % (name, len(blob)))
