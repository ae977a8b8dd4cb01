// Stand-in for the Microsoft VM's com.ms.win32.WAVEFORMATEX: the Win32 WAVEFORMATEX struct.
// Like the MS VM with untrusted code, it refuses to be made where win32.denied is set.
package com.ms.win32;

public class WAVEFORMATEX {
    public short wFormatTag, nChannels, nBlockAlign, wBitsPerSample, cbSize;
    public int nSamplesPerSec, nAvgBytesPerSec;

    public WAVEFORMATEX() {
        Kernel32.checkAccess();
    }
}
