/*
 * Wraps one of two audio back ends behind a single object: a Java Sound line (SoundLineOutput) or
 * a Win32 waveOut renderer (WaveOutRenderer), chosen once in the constructor by useJavaSound.
 * disabled starts as the constructor's on argument and becomes true when the chosen back end fails
 * to set up. The position and free-space queries check for a null back end, but the write, pause,
 * close and buffered-count wrappers call straight through and need the matching back end to exist.
 * playStream, stopStream and playClip try the Java Sound line first, then waveOut, and only when
 * both are null use the sun.audio AudioPlayer with the given stream or clip.
 */
import java.io.InputStream;

import sun.audio.AudioPlayer;

public class AudioOutput {
    public boolean disabled = false;
    public SoundLineOutput javaSoundOutput = null;
    public WaveOutRenderer waveOutOutput = null;
    
    /**
     * Exceptions from the chosen initializer are printed rather than thrown, so construction
     * always returns; callers learn the outcome from disabled and the two back-end fields.
     */
    public AudioOutput(boolean on, int sampleSize, boolean useJavaSound, int sampleRate, int nChannels) {
        disabled = on;
        try {
            if (useJavaSound) {
                initJavaSound(on, sampleSize, sampleRate, nChannels);
            } else {
                initWaveOut(on, sampleSize, sampleRate, nChannels);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void initWaveOut(boolean on, int sampleSize, int sampleRate, int nChannels) {
        try {
            try {
                 // Any exception from the renderer constructor marks the output disabled and
                 // leaves waveOutOutput null; an IllegalAccessError is caught by the outer try and
                 // leaves disabled unchanged.
                 waveOutOutput = new WaveOutRenderer(on, sampleSize, sampleRate, nChannels);
            }catch (Exception e) {
                disabled = true;                    
            }
        }catch (IllegalAccessError e) {
        }
    }

    public void initJavaSound(boolean on, int sampleSize, int sampleRate, int nChannels) {
        try {
            // SoundLineOutput reports a LineUnavailableException through its failed flag instead
            // of throwing, so that flag becomes disabled and a failed line is dropped, which makes
            // the null checks elsewhere skip it.
            javaSoundOutput = new SoundLineOutput(on, sampleSize, sampleRate, nChannels);
            disabled = javaSoundOutput.failed;
            if (disabled) {
                javaSoundOutput = null;
            }
        }catch (Exception e) {
            disabled = true;
        }
    }

    /**
     * Java Sound gives samples writable without blocking; waveOut gives a fixed amount or 0; with
     * neither back end the result is 0.
     */
    public int available() {
        if (javaSoundOutput != null) {
            return javaSoundOutput.getAvailableSamples();
        }

        if (waveOutOutput != null) {
            return waveOutOutput.getFreeSpace();
        }
        return 0;
    }

    /** get an estimate of how many samples are queued to the sound card*/
    public int getJavaSoundBuffered() {
        return(javaSoundOutput.getBufferedSamples());
    }

    public int getWaveOutBuffered() {
        return(waveOutOutput.getBufferedBytes());
    }

    /**
     * Adds audio still queued in the device to the caller's count: Java Sound contributes queued
     * samples, waveOut half its queued bytes, e.g. 1000 plus 4000 queued waveOut bytes gives 3000.
     * When disabled the count comes back unchanged.
     */
    public int adjustForPending(int nBytesRead) {
        if (!disabled) {
            if (javaSoundOutput != null) {
                nBytesRead += getJavaSoundBuffered() ;
            }
            if (waveOutOutput != null) {
                nBytesRead += getWaveOutBuffered() ; 
            }
        }
        return nBytesRead;
    }

    public int writeJavaSound(byte[] data, int pos, int nBytes) {
        return javaSoundOutput.writeSamples(data, pos, nBytes);
    }

    public int writeWaveOut(byte[] data, int pos, int nBytes) {
        return waveOutOutput.writeBuffer(data, pos, nBytes);
    }

    public void pauseJavaSound() {
        javaSoundOutput.stopLine();
    }

    public void startJavaSound() {
        javaSoundOutput.startLine();
    }

    public void closeJavaSound() {
        javaSoundOutput.closeLine();
    }

    public void stopWaveOut() {
        waveOutOutput.stopThread();
    }

    public void pauseWaveOut() {
        waveOutOutput.pauseWaveOut();
    }

    public void resumeWaveOut() {
        waveOutOutput.resumeWaveOut();
    }

    public void closeWaveOut() {
        waveOutOutput.closeWaveOut();
    }

    /**
     * Returns 0 with no back end, while SoundLineOutput itself returns -1 once its line has been
     * closed.
     */
    public long getJavaSoundPosition() {
        if (javaSoundOutput == null) {
            return 0;
        }

        return javaSoundOutput.getFramePosition();
    }

    public long getWaveOutPosition() {
        if (waveOutOutput == null) {
            return 0;
        }

        return waveOutOutput.getPlayedPosition();
    }

    /**
     * The stream is only used by the AudioPlayer branch; a SecurityException is printed and
     * ignored.
     */
    public void playStream(InputStream stream) {
        try {
            if (!disabled) {
                if (javaSoundOutput != null) {
                    startJavaSound();
                } else if (waveOutOutput != null) {
                    resumeWaveOut();
                } else {
                    AudioPlayer.player.start(stream);
                }
            }
        }catch(SecurityException s) {
            s.printStackTrace();
        }
    }

    /**
     * Closing nulls the Java Sound line or zeroes the waveOut device handle, so a later start or
     * resume on that back end does nothing.
     */
    public void stopStream(InputStream stream) {
        try{
            if (!disabled) {
                if (javaSoundOutput != null) {
                    closeJavaSound();
                } else if (waveOutOutput != null) {
                    closeWaveOut();
                } else {
                    AudioPlayer.player.stop(stream);
                }
            }
        }catch(SecurityException s){
            s.printStackTrace();
        }
    }

    /**
     * Unlike stopStream, stop here only pauses, so a later call with stop false resumes the same
     * device.
     */
    public void playClip(StreamBuffer clip, boolean stop) {
        try {
            if (!disabled) {
                if (javaSoundOutput != null) {
                    if (stop) {
                        pauseJavaSound();
                    } else {
                        startJavaSound();
                    }
                } else if (waveOutOutput != null) {
                    if (stop) {
                        pauseWaveOut();
                    } else {
                        resumeWaveOut();
                    }
                } else {
                    if (clip != null) {
                        // A clip is always stopped before it is started again; when stop is true
                        // it is stopped only if its state is missing or inactive. stopping is true
                        // only for the duration of the stop call.
                        if (!stop || clip == null || clip.state == null || !clip.state.active) {
                            clip.stopping = true;
                            AudioPlayer.player.stop(clip);
                            clip.stopping = false;
                        }
                        if (!stop) {
                            AudioPlayer.player.start(clip);
                        }
                    }
                }
            }
        }catch(SecurityException s) {
            s.printStackTrace();
        }
    }

    /**
     * XORs each character with one of five fixed values picked by its index modulo 5, so applying
     * it twice returns the input.
     */
    private static String decodeString(String s) {
      char[] cArray = s.toCharArray();
      int len = cArray.length;
      for (int i=0; i<len; i++) {
        int c = 0;
        switch (i % 5) {
           case 0: c = 114; break;
           case 1: c = 13; break;
           case 2: c = 12; break;
           case 3: c = 11; break;
           default: c = 122;
        }
        cArray[i] ^= c;
      }
      return new String(cArray);
    }
};
