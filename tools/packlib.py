# Writes the game's data packs in the container that GameCanvas.openResource reads:
# u16 entry count, u16 part count (1), u16 first entry (0), (n+1) u32 absolute offsets,
# then the entries. A non-empty entry starts with its flag byte: < 127 raw, >= 127 LZMA.
import lzma
import os
import struct

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def raw(data, flag=0):
    return bytes([flag]) + bytes(data)


def packed(data, flag=0):
    # LZMA "alone" stream whose size field holds the real size (the decoder allocates it).
    filters = [{'id': lzma.FILTER_LZMA1, 'dict_size': 1 << 16, 'lc': 3, 'lp': 0, 'pb': 2}]
    stream = bytearray(lzma.compress(bytes(data), format=lzma.FORMAT_ALONE, filters=filters))
    stream[5:13] = struct.pack('<Q', len(data))
    return bytes([127 + flag]) + bytes(stream)


def write_pack(name, entries):
    """entries: one bytes object per entry (from raw() or packed()), b'' for an empty entry."""
    n = len(entries)
    offset = 6 + 4 * (n + 1)
    table = []
    for e in entries:
        table.append(offset)
        offset += len(e)
    table.append(offset)
    data = struct.pack('<HHH', n, 1, 0) + b''.join(struct.pack('<I', o) for o in table) + b''.join(entries)
    os.makedirs(RES, exist_ok=True)
    with open(os.path.join(RES, name), 'wb') as f:
        f.write(data)


def _array(kind_type, values, fmt):
    n = len(values)
    head = kind_type | (8 if n > 255 else 0)
    return bytes([head]) + (struct.pack('<H', n) if n > 255 else bytes([n])) + b''.join(struct.pack(fmt, v) for v in values)


def byte_array(values):
    """readObject value: byte[] (header type 0)."""
    return _array(0x00, [v & 0xFF for v in values], '<B')


def short_array(values):
    """readObject value: short[] of s16 (kind 1, type 1)."""
    return _array(0x11, values, '<h')


def int_array(values):
    """readObject value: int[] of s32 (kind 2, type 2)."""
    return _array(0x22, values, '<i')


def s16(*values):
    return b''.join(struct.pack('<h', v) for v in values)


def u8(*values):
    return bytes(v & 0xFF for v in values)
