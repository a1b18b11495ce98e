#!/usr/bin/env python3
"""Writes res/raw/alarm.wav, the anti-theft alarm tone (ExecuteCommands loops it):
one second of two alternating square-ish tones, 8 kHz 16-bit mono.
Run from the project root: python3 tools/make-alarm.py"""
import math
import struct
import wave

RATE = 8000
frames = b""
for i in range(RATE):
    freq = 880 if (i // (RATE // 4)) % 2 == 0 else 660  # switch pitch every 0.25 s
    sample = math.sin(2 * math.pi * freq * i / RATE)
    frames += struct.pack("<h", int(12000 * max(-1.0, min(1.0, 3 * sample))))

with wave.open("src/main/res/raw/alarm.wav", "wb") as w:
    w.setnchannels(1)
    w.setsampwidth(2)
    w.setframerate(RATE)
    w.writeframes(frames)
