# Writes the sound pack /4: 55 entries, each a short silent WAV
# (8 kHz, 8-bit mono PCM, 0.1 s) stored raw with flag byte 0.
import struct

from packlib import raw, write_pack

COUNT = 55
RATE = 8000
SAMPLES = RATE // 10


def silent_wav():
    pcm = bytes([128]) * SAMPLES  # 8-bit PCM is unsigned; 128 is silence
    fmt = struct.pack('<HHIIHH', 1, 1, RATE, RATE, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(pcm)) + pcm
    return b'RIFF' + struct.pack('<I', len(body)) + body


write_pack('4', [raw(silent_wav(), 0) for _ in range(COUNT)])
