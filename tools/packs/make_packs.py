#!/usr/bin/env python3
"""Writes the resource packs the boot, loading and menu screens read into src/main/resources/.

Run from anywhere: python3 tools/packs/make_packs.py
Sources beside this script: strings.tsv (general strings), tables.txt (menu tables),
sheets.txt (sprite sheets and fonts). Formats: the class comments of MathUtil.java (packs,
objects, string table), Animation.java (sheets) and MenuLayout.loadTable (tables).
Every number is little-endian.

Packs written (file name = the path the code opens, without "/"):
  0  entry 0: general string table
  1  entry 0: logo PNG (MathUtil.loadLogo / getLogo)
  2  entry 0: font char map, an empty short[] (the fonts use the system font); 1, 2: small and
     main font
  3  entries 0-76: sounds, each a silent MIDI file (first byte 'M' selects audio/midi)
  4  entries 0-6: level tuning tables (levels.txt); entry 7: sound priorities (byte[])
  5  entries 0, 1: title and menu background sheets
  6  entries 0-9: menu and UI sheets
  7  entries 0-9: menu tables
  8  entry 0: blank "new" icon PNG
  9, 10, 11-15, 16-26: level sheets, their palettes, tilesets and level packs, and "/0"
     entries 1-11, the level texts: made from levels.txt (level section below)
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', '..', 'src', 'main', 'resources')


def lines(name):
    """The lines of a source file, without comments and blank lines."""
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if line.strip() and not line.startswith('#'):
                yield line


def pack(entries):
    """int count; int size[count]; the entries back to back."""
    head = struct.pack('<i', len(entries)) + b''.join(struct.pack('<i', len(e)) for e in entries)
    return head + b''.join(entries)


def string_table(texts):
    """int n; int end[n] (cumulative byte offsets); the UTF-8 bytes of all strings."""
    data = [t.encode('utf-8') for t in texts]
    ends, end = [], 0
    for d in data:
        end += len(d)
        ends.append(end)
    return struct.pack('<i%di' % len(ends), len(ends), *ends) + b''.join(data)


def byte_array(values):
    """Object of type 0 (byte[]): byte 0; int n; n bytes."""
    return struct.pack('<bi%db' % len(values), 0, len(values), *values)


def short_array(values):
    """Object of type 1 (short[]): byte 1; int n; n shorts."""
    return struct.pack('<bi%dh' % len(values), 1, len(values), *values)


def png(width, height, rgba):
    """A one-colour PNG (8-bit RGBA)."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rows = (b'\0' + bytes(rgba) * width) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def read_strings():
    texts = {}
    for line in lines('strings.tsv'):
        key, text = line.split('\t', 1)
        texts[int(key)] = text.replace('\\n', '\n')
    return [texts.get(i, '') for i in range(max(texts) + 1)]


def read_sheets():
    """{(pack, entry): sheet bytes}: frames, animations (one per frame id) and palettes."""
    sheets, order = {}, []
    for line in lines('sheets.txt'):
        word = line.split()
        if word[0] == 'sheet':
            sheet = {'frames': {}, 'palettes': []}
            sheets[(word[1], int(word[2]))] = sheet
        elif word[0] == 'palette':
            sheet['palettes'].append(int(word[1], 16))
        elif word[0] == 'frame':
            sheet['frames'][int(word[1])] = [int(v) for v in word[2:6]]
    out = {}
    for key, sheet in sheets.items():
        count = max(sheet['frames']) + 1 if sheet['frames'] else 0
        data = struct.pack('<h', count)
        for i in range(count):
            data += struct.pack('<4h', *sheet['frames'].get(i, [0, 0, 0, 0]))
        data += struct.pack('<h', count)
        for i in range(count):
            # frame i, no offset, 100 ms; an id without a frame gets an empty animation
            data += struct.pack('<5h', 1, i, 0, 0, 100) if i in sheet['frames'] else struct.pack('<h', 0)
        data += struct.pack('<h', len(sheet['palettes']))
        data += b''.join(struct.pack('<I', c) for c in sheet['palettes'])
        out[key] = data
    return out


# Record kinds of tables.txt: type and body fields (struct code), after the 8-byte header
# "B type, h unused, h x, h y, B unused". Fields named '_' are not read by the code.
KINDS = {
    'box': (201, [('w', 'h'), ('h', 'h'), ('r', 'B'), ('g', 'B'), ('b', 'B'), ('_', 'B'), ('_', 'B')]),
    'rect': (202, [('w', 'h'), ('h', 'h'), ('a', 'B'), ('r', 'B'), ('g', 'B'), ('b', 'B'), ('_', 'B'), ('_', 'B')]),
    'row': (203, [('sheet', 'h'), ('idle', 'h'), ('select', 'B'), ('selected', 'B')] + [('_', 'B')] * 5
            + [('pal', 'B'), ('palsel', 'B'), ('_', 'B')]),
    'text': (204, [('w', 'h'), ('h', 'h'), ('font', 'B'), ('pal', 'B'), ('halign', 'B'), ('valign', 'B'),
                   ('_', 'B'), ('delay', 'h'), ('dx', 'h'), ('dy', 'h'), ('string', 'h')]),
    'sprite': (205, [('sheet', 'B'), ('frame', 'b'), ('anim', 'B'), ('pal', 'B'), ('usepal', 'B')]
               + [('_', 'B')] * 3 + [('_', 'h'), ('delay', 'h'), ('dx', 'h'), ('dy', 'h'), ('animated', 'h')]),
    'list': (208, [('_', 'B')]),
}
DEFAULTS = {'frame': -1, 'animated': -1, 'idle': -1, 'string': -1}


def read_tables():
    tables = {}
    for line in lines('tables.txt'):
        word = line.split()
        if word[0] == 'table':
            table = tables.setdefault(int(word[1]), [])
            continue
        kind, body = KINDS[word[0]]
        values = dict(v.split('=') for v in word[1:])
        record = struct.pack('<Bhhhb', kind, 0, int(values.pop('x', 0)), int(values.pop('y', 0)), 0)
        for name, code in body:
            record += struct.pack('<' + code, int(values.pop(name, DEFAULTS.get(name, 0))) if name != '_' else 0)
        if values:
            raise ValueError('unknown fields %s in: %s' % (sorted(values), line))
        table.append(record)
    return [b''.join(tables.get(i, [])) for i in range(10)]


def sound_priorities():
    """byte per sound id 0-110 (77 sounds, ids past 42 are the repeat variants): a lower value
    interrupts the sound playing. Music (ids 0-5) gives way to every effect."""
    return [2 if i <= 5 else 1 for i in range(111)]


# ---- level data (levels.txt): "/4" tables 0-6, "/9", "/10", tilesets, level packs, level texts

LEVELS = 11
# Track commands: id and payload (struct codes, little-endian), TrackPlayer.update / runEvent.
COMMANDS = {
    'wait': (0, ''), 'move': (21, 'hh'), 'anim': (22, 'B'), 'flags+': (23, 'I'), 'flags-': (24, 'I'),
    'ifgone': (34, 'hh'), 'run': (37, 'h'), 'run2': (38, 'hh'), 'run3': (39, 'hhh'),
    'dialog': (102, 'hBhhh'), 'hint': (106, 'hh'), 'prompt': (109, 'h'), 'branch': (110, 'hh'),
    'choice': (112, 'hh'),
}
LAYERS = {'none': 0, 'camera': 1, 'object': 2}


def int_object(values):
    """Object of type 2 (int[]): byte 2; int n; n ints."""
    return struct.pack('<bi%di' % len(values), 2, len(values), *values)


def rows_object(rows):
    """Object of type 3 (int[][]): byte 3; int n; then each row as int n' and n' ints."""
    return struct.pack('<bi', 3, len(rows)) + b''.join(
        struct.pack('<i%di' % len(r), len(r), *r) for r in rows)


def blank_sheet(w, h, px, py, anims, argb, palettes=1):
    """One frame, animations 0..anims-1 each showing it for 100 ms, palettes in colour argb."""
    return (struct.pack('<h4hh', 1, w, h, px, py, anims) + struct.pack('<5h', 1, 0, 0, 0, 100) * anims
            + struct.pack('<h', palettes) + struct.pack('<I', argb) * palettes)


def tileset(argb):
    """Frames 0 and 1, 30 x 30 tiles, one animation each."""
    return (struct.pack('<h8hh', 2, 30, 30, 0, 0, 30, 30, 0, 0, 2) + struct.pack('<5h', 1, 0, 0, 0, 100)
            + struct.pack('<5h', 1, 1, 0, 0, 100) + struct.pack('<hI', 1, argb))


def read_level():
    """The parsed levels.txt: tables, sheets, palettes, tilesets, map, actors, tracks, texts."""
    lv = {'tables': {}, 'sheets': {}, 'tilesets': {}, 'map': [], 'actors': [], 'tracks': [], 'texts': []}
    in_map = False
    for line in lines('levels.txt'):
        word = line.split()
        if in_map and set(line) <= set('W.'):
            lv['map'].append(line)
            continue
        in_map = False
        if word[0] == 'table':
            table = {'kind': word[2], 'values': []}
            lv['tables'][int(word[1])] = table
        elif word[0] == 'sheet':
            lv['sheets'][word[1]] = [int(v) for v in word[2:7]] + [int(word[7], 16)]
        elif word[0] == 'palettes':
            lv['palettes'] = [int(v, 16) for v in word[1:]]
        elif word[0] == 'tileset':
            lv['tilesets'][word[1]] = [int(v, 16) for v in word[2:4]]
        elif word[0] == 'map':
            in_map = True
        elif word[0] == 'actor':
            lv['actors'].append([int(v) for v in word[1:]])
        elif word[0] == 'track':
            lv['tracks'].append((int(word[1]), []))
        elif word[0] == 'layer':
            lv['tracks'][-1][1].append((LAYERS[word[1]], int(word[2]) if len(word) > 2 else None, []))
        elif word[0] == 'text':
            lv['texts'].append(line[5:])
        elif word[0].isdigit() and lv['tracks']:
            lv['tracks'][-1][1][-1][2].append((int(word[0]), word[1], [int(v) for v in word[2:]]))
        else:
            rows = table['values']
            if table['kind'] == 'rows':
                rows.append([int(v) for v in word])
            else:
                rows.extend(int(v) for v in word)
    return lv


def track_data(tracks):
    """s8 T; per track u16 id, s8 K, 2 pad; per layer u8 type, u8 0, [u16 uid], u16 F keyframes;
    per keyframe u16 frame, s8 C, then C commands (s8 id + payload)."""
    data = struct.pack('<b', len(tracks))
    for tid, layers in tracks:
        data += struct.pack('<Hbxx', tid, len(layers))
        for kind, uid, keys in layers:
            data += struct.pack('<BB', kind, 0) + (struct.pack('<H', uid) if kind in (2, 3) else b'')
            frames = sorted(set(k[0] for k in keys))
            data += struct.pack('<H', len(frames))
            for f in frames:
                cmds = [k for k in keys if k[0] == f]
                data += struct.pack('<Hb', f, len(cmds))
                for _, name, args in cmds:
                    cid, code = COMMANDS[name]
                    data += struct.pack('<b' + code, cid, *args)
    return data


def level_pack(lv):
    """Entries 0 script, 1 tracks, 2 tile-cost grid, 3-11 the three map layers (size, cells, -)."""
    rows, cols = len(lv['map']), len(lv['map'][0])
    script = b''.join(struct.pack('<B%dh' % len(a), len(a), *a) for a in lv['actors'])
    grid = bytes(255 if c == 'W' else 0 for row in lv['map'] for c in row)
    size = struct.pack('<hh', cols, rows)
    floor = struct.pack('<%dh' % (cols * rows), *[0] * (cols * rows))
    walls = struct.pack('<%dh' % (cols * rows), *[1 if c == 'W' else -1 for row in lv['map'] for c in row])
    empty = struct.pack('<%dh' % (cols * rows), *[-1] * (cols * rows))
    return [script, track_data(lv['tracks']), grid, size, floor, b'', size, walls, b'', size, empty, b'']


def level_packs():
    """{pack name: entries} of the level data, and the level text tables ("/0" entries 1-11)."""
    lv = read_level()
    t = lv['tables']
    packs = {'4': [rows_object(t[0]['values']), int_object(t[1]['values']), rows_object(t[2]['values']),
                   rows_object(t[3]['values']), int_object(t[4]['values']), int_object(t[5]['values']),
                   int_object(t[6]['values'])]}
    sheets = lv['sheets']
    packs['9'] = [blank_sheet(*sheets.get(str(i), sheets['other'])[:6], palettes=4) for i in range(54)]
    packs['10'] = [struct.pack('<I', c) for c in lv['palettes']]
    for name, (floor, wall) in lv['tilesets'].items():
        packs[name] = [tileset(floor), tileset(wall)]
    for n in range(LEVELS):
        packs[str(16 + n)] = level_pack(lv)
    texts = [string_table([s.replace('%d', str(n + 1)) for s in lv['texts']]) for n in range(LEVELS)]
    return packs, texts


def silent_midi():
    """A format-0 MIDI file of one track that only ends: header MThd, track MTrk (end of track)."""
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'


def main():
    sheets = read_sheets()
    packs = {
        '0': [string_table(read_strings())],
        '1': [png(640, 360, (0, 0, 0, 255))],
        '2': [short_array([]), sheets[('/2', 1)], sheets[('/2', 2)]],
        '3': [silent_midi()] * 77,
        '4': [b''] * 7 + [byte_array(sound_priorities())],
        '5': [sheets[('/5', i)] for i in range(2)],
        '6': [sheets[('/6', i)] for i in range(10)],
        '7': read_tables(),
        '8': [png(24, 24, (0, 0, 0, 0))],
    }
    levels, level_texts = level_packs()
    packs['0'] += level_texts
    packs['4'][:7] = levels.pop('4')
    packs.update(levels)
    os.makedirs(OUT, exist_ok=True)
    for name, entries in packs.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(pack(entries))


if __name__ == '__main__':
    main()
