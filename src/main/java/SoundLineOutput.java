import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class SoundLineOutput {	
    public SourceDataLine line=null;
    public int bufferSize;
    public byte[] buffer = new byte[4096];
    public boolean failed = false;
    
    public SoundLineOutput (boolean on, int sampleSize, int sampleRate, int nChannels) {
        try {
            AudioFormat af = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,sampleRate,16,nChannels,nChannels*2,sampleRate,false);
            DataLine.Info info=new DataLine.Info(SourceDataLine.class,af);
            if (!AudioSystem.isLineSupported(info)) {
                System.out.println(decodeString("")+info+decodeString(""));
            }
            line=(SourceDataLine) AudioSystem.getLine(info);
            bufferSize = sampleRate*nChannels*sampleSize;           
            line.open(af, bufferSize);    
        }catch (LineUnavailableException e) {
            System.out.println(decodeString(""));
            failed = true;
        }
    }
    /** get the number of samples that can be buffered without blocking*/
   public synchronized int getAvailableSamples() {
        /* one sample == two bytes*/
        return line.available()/2;
   }

   /** estimate the number of samples queued into the sound output device*/
    public synchronized int getBufferedSamples() {
        return((bufferSize-line.available()) /2);
    }

    /*buffer contains two byte samples, len the number of bytes to write*/
    public synchronized int writeSamples (byte[] buffer, int pos, int len) {
        int nBytesWritten = line.write(buffer,pos,len);
        if (nBytesWritten != len) {
            System.out.println(pos+""+len+decodeString("")+nBytesWritten);
        }

        return nBytesWritten;
    }

    /** start feeding data to the card*/
    public synchronized void startLine() {
        if (line != null) {
            line.start();

        }
    }

    /** stops, flushes and closes the line*/
    public synchronized void closeLine() {
        if (line != null) {
            line.stop();
            line.flush();
            line.close();
            line = null;
        }
    }
    /** stop the output device from rendering bytes*/
    public synchronized void stopLine() {
            if (line != null) {
                line.stop();
            }
    }

    public synchronized long getFramePosition() {
        if (line != null) {
            return line.getFramePosition();
        }

        return -1;
    }
      private static String decodeString(String s) {
        char[] cArray = s.toCharArray();
        int len = cArray.length;
        for (int i=0; i<len; i++) {
          int c = 0;
          switch (i % 5) {
             case 0: c = 119; break;
             case 1: c = 114; break;
             case 2: c = 116; break;
             case 3: c = 74; break;
             default: c = 85;
          }
          cArray[i] ^= c;
        }
        return new String(cArray);
      }    
}
