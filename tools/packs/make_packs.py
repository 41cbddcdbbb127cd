#!/usr/bin/env python3
"""Writes the resource packs the boot, loading and menu screens read into src/main/resources/.

Run from anywhere: python3 tools/packs/make_packs.py
Sources beside this script: strings.tsv (general strings), tables.txt (menu tables),
sheets.txt (sprite sheets and fonts). Formats: the class comments of MathUtil.java (packs,
objects, string table), Animation.java (sheets) and MenuLayout.loadTable (tables).
Every number is little-endian.

Packs written (file name = the path the code opens, without "/"):
  0  entry 0: general string table
  1  entry 0: logo PNG (MathUtil.loadStage / getLogo)
  2  entry 0: font char map, an empty short[] (the fonts use the system font); 1, 2: small and
     main font
  3  entries 0-76: sounds, all empty (the game skips a sound it cannot play)
  4  entries 0-6: level tuning tables, empty here; entry 7: sound priorities (byte[])
  5  entries 0, 1: title and menu background sheets
  6  entries 0-9: menu and UI sheets
  7  entries 0-9: menu tables
  8  entry 0: blank "new" icon PNG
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


def main():
    sheets = read_sheets()
    packs = {
        '0': [string_table(read_strings())],
        '1': [png(640, 360, (0, 0, 0, 255))],
        '2': [short_array([]), sheets[('/2', 1)], sheets[('/2', 2)]],
        '3': [b''] * 77,
        '4': [b''] * 7 + [byte_array(sound_priorities())],
        '5': [sheets[('/5', i)] for i in range(2)],
        '6': [sheets[('/6', i)] for i in range(10)],
        '7': read_tables(),
        '8': [png(24, 24, (0, 0, 0, 0))],
    }
    os.makedirs(OUT, exist_ok=True)
    for name, entries in packs.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(pack(entries))


if __name__ == '__main__':
    main()
