// Stand-in for the Microsoft VM's com.ms.win32.WAVEHDR: the Win32 WAVEHDR struct (8 ints, 32 bytes).
package com.ms.win32;

public class WAVEHDR {
    public int lpData, dwBufferLength, dwBytesRecorded, dwUser, dwFlags, dwLoops, lpNext, reserved;
}
