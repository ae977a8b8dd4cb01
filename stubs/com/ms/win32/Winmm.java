// Stand-in for the Microsoft VM's com.ms.win32.Winmm: a wave-out device that plays its buffers in
// order and in real time through a Java Sound line, posting WOM_OPEN/WOM_DONE/WOM_CLOSE to a thread.
package com.ms.win32;

import com.ms.dll.DllLib;
import java.util.Hashtable;
import java.util.Vector;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Only CALLBACK_THREAD is handled: the device id, flags and instance are ignored, and callback is
 * always taken as a thread id.
 */
public class Winmm {
    static final int WOM_OPEN = 955, WOM_CLOSE = 956, WOM_DONE = 957;
    static final int MMSYSERR_ALLOCATED = 4, MMSYSERR_INVALHANDLE = 5;
    private static final Hashtable<Integer, Device> devices = new Hashtable<Integer, Device>();
    private static int lastHandle = 0;

    public static int waveOutOpen(int[] handle, int deviceId, WAVEFORMATEX fmt, int callback, int instance, int flags) {
        Device d = new Device();
        try {
            AudioFormat f = new AudioFormat(fmt.nSamplesPerSec, fmt.wBitsPerSample, fmt.nChannels, true, false);
            d.line = AudioSystem.getSourceDataLine(f);
            d.line.open(f);
            d.line.start();
        } catch (Exception e) { // no such line, or it can't be opened
            return MMSYSERR_ALLOCATED;
        }
        d.frameSize = fmt.nChannels * (fmt.wBitsPerSample / 8);
        d.bytesPerSecond = fmt.nSamplesPerSec * d.frameSize;
        d.callback = callback; // a thread id: flags is CALLBACK_THREAD
        synchronized (devices) {
            d.handle = ++lastHandle;
            devices.put(Integer.valueOf(d.handle), d);
        }
        handle[0] = d.handle;
        d.post(WOM_OPEN, 0);
        d.thread = new Thread(d, "waveOut device " + d.handle);
        d.thread.setDaemon(true);
        d.thread.start();
        return 0;
    }

    public static int waveOutPrepareHeader(int h, WAVEHDR hdr, int size) {
        if (devices.get(Integer.valueOf(h)) == null) {
            return MMSYSERR_INVALHANDLE;
        }
        hdr.dwFlags |= 2; // WHDR_PREPARED
        hdr.reserved = DllLib.getPinnedHandle(hdr); // the header's address
        return 0;
    }

    /** Frees the header's address whatever the handle: a WOM_DONE may be handled after the close. */
    public static int waveOutUnprepareHeader(int h, WAVEHDR hdr, int size) {
        // A header still queued is not refused, unlike Win32, which gives WAVERR_STILLPLAYING.
        DllLib.freePinnedHandle(hdr.reserved);
        hdr.reserved = 0;
        hdr.dwFlags &= ~2;
        return 0;
    }

    public static int waveOutWrite(int h, WAVEHDR hdr, int size) {
        Device d = devices.get(Integer.valueOf(h));
        if (d == null) {
            return MMSYSERR_INVALHANDLE;
        }
        // An unprepared header is not refused here, unlike Win32, which gives WAVERR_UNPREPARED.
        synchronized (d) {
            hdr.dwFlags &= ~1;
            d.queue.addElement(hdr);
            d.notifyAll();
        }
        return 0;
    }

    public static int waveOutPause(int h) { return control(h, 0); }
    public static int waveOutRestart(int h) { return control(h, 1); }
    public static int waveOutReset(int h) { return control(h, 2); }
    public static int waveOutClose(int h) { return control(h, 3); }

    private static int control(int h, int what) {
        Device d = what == 3 ? devices.remove(Integer.valueOf(h)) : devices.get(Integer.valueOf(h));
        if (d == null) {
            return MMSYSERR_INVALHANDLE;
        }
        // Close first returns every queued buffer as a reset does, where Win32 refuses to close
        // with WAVERR_STILLPLAYING while buffers are queued.
        d.control(what == 3 ? 2 : what);
        if (what == 3) {
            synchronized (d) {
                d.closed = true;
                d.notifyAll();
            }
            d.line.flush(); // unblocks a write in progress
            try {
                d.thread.join(2000);
            } catch (InterruptedException e) {
            }
            d.line.close();
            d.post(WOM_CLOSE, 0);
        }
        return 0;
    }

    private static class Device implements Runnable {
        SourceDataLine line;
        Vector<WAVEHDR> queue = new Vector<WAVEHDR>();
        boolean paused, closed;
        int handle, callback, bytesPerSecond, frameSize;
        byte[] carry = new byte[0]; // the part of a frame that a buffer ended in
        long due, pausedAt; // System.nanoTime() values
        Thread thread;

        void post(int message, int lParam) {
            User32.PostThreadMessage(callback, message, handle, lParam);
        }

        void done(WAVEHDR hdr) {
            hdr.dwFlags |= 1; // WHDR_DONE
            post(WOM_DONE, hdr.reserved);
        }

        /** 0 pause, 1 restart, 2 reset: return every queued buffer, then restart. */
        synchronized void control(int what) {
            long now = System.nanoTime();
            if (what == 0 && !paused) {
                paused = true;
                pausedAt = now;
                line.stop();
            }
            if (what == 2) {
                while (!queue.isEmpty()) {
                    done(queue.remove(0));
                }
                line.flush();
                due = pausedAt = now;
            }
            if (what != 0 && paused) {
                due = now + Math.max(0, due - pausedAt); // what was left of the buffer playing
                paused = false;
                line.start();
            }
            notifyAll();
        }

        public void run() {
            try {
                while (true) {
                    WAVEHDR hdr;
                    synchronized (this) {
                        while (!closed && (paused || queue.isEmpty())) {
                            wait();
                        }
                        if (closed) {
                            return;
                        }
                        hdr = queue.elementAt(0);
                        due = Math.max(System.nanoTime(), due) + hdr.dwBufferLength * 1000000000L / bytesPerSecond;
                    }
                    byte[] data = (byte[]) DllLib.ptrToStruct(byte[].class, hdr.lpData);
                    byte[] all = new byte[carry.length + Math.min(hdr.dwBufferLength, data.length)];
                    System.arraycopy(carry, 0, all, 0, carry.length);
                    System.arraycopy(data, 0, all, carry.length, all.length - carry.length);
                    int whole = all.length - all.length % frameSize;
                    line.write(all, 0, whole);
                    carry = java.util.Arrays.copyOfRange(all, whole, all.length);
                    synchronized (this) { // done when the wall clock reaches its end, as on a sound card
                        while (queue.indexOf(hdr) == 0) { // else a reset has returned it
                            long left = due - System.nanoTime();
                            if (!paused && left <= 0) {
                                done(queue.remove(0));
                            } else {
                                wait(paused ? 0 : left / 1000000 + 1);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
