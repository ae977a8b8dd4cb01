/*
 * Plays 16-bit PCM through the Win32 waveOut API using the com.ms native-call classes. The
 * constructor starts a message thread (run), waits for it to publish its thread id, then opens the
 * wave mapper (-1) with CALLBACK_THREAD so the driver posts WOM_OPEN, WOM_DONE and WOM_CLOSE to
 * that thread. writeBuffer copies each chunk into a pinned array, fills a WAVEHDR and queues it;
 * when the device finishes a header, run dispatches WOM_DONE to onWaveDone, which frees that
 * slot's handles and lowers the pending and queued counters. Setting stopped ends the thread's
 * loop, and the counters are shared between the message thread and writers through synchronized
 * methods.
 */
import com.ms.dll.DllLib;
import com.ms.dll.Root;
import com.ms.win32.Kernel32;
import com.ms.win32.MSG;
import com.ms.win32.User32;
import com.ms.win32.WAVEFORMATEX;
import com.ms.win32.WAVEHDR;
import com.ms.win32.Winmm;

public class WaveOutRenderer implements Runnable{
    public  boolean stopped=false;
    public  boolean openFailed=false;
    public  int deviceHandle=0;
    public int bufferCount = 5;

    /**
     * Headers queued by writeBuffer and not yet returned through WOM_DONE.
     */
    volatile public  int pendingBuffers=0;
    public  Thread thread=null;

    /**
     * Zero until run stores its Win32 thread id; the constructor spins on it, and volatile makes
     * the write visible there.
     */
    volatile public  int callbackThreadId=0;
    public int sampleRate=8000;
    public int nChannels=1;
    public int maxBuffers=32;
    /**
     * Both arrays are sized from maxBuffers at construction; a slot is chosen by writeIndex and
     * found again through WAVEHDR.dwUser.
     */
    public int[] memHandles=new int[maxBuffers];
    public int[] pinnedHandles=new int[maxBuffers];
    public int writeIndex=0;
    /**
     * bytesQueued falls as buffers complete while nBytesWritten only grows; their difference gives
     * the played position.
     */
    public int bytesQueued=0;
    public int nBytesWritten=0;
    /** checks whether the Microsoft win32 classes can be used*/
    public static boolean isSupported() {
        try{
            new WAVEFORMATEX();
            return true;
        }catch (IllegalAccessError e) {
            return false;
        }
      }

    public WaveOutRenderer(boolean on, int sampleSize, int sampleRate, int nChannels) {
          int[] deviceHandleStore={99};
          // The thread must run before the open, because waveOutOpen needs its id as the callback
          // target.
          this.thread = new Thread(this);
          this.thread.start();
          WAVEFORMATEX waveFormat = new WAVEFORMATEX();
          this.bufferCount = sampleSize;
          this.sampleRate = sampleRate;
          this.nChannels = nChannels;
          waveFormat.wFormatTag = 1; // WAVE_FORMAT_PCM
          waveFormat.nChannels = (short)nChannels;
          waveFormat.nSamplesPerSec = sampleRate;
          // Two bytes per sample: 8000 Hz stereo gives nBlockAlign 4 and nAvgBytesPerSec 32000.
          waveFormat.nAvgBytesPerSec = sampleRate * nChannels * 2;
          waveFormat.nBlockAlign = (short)(nChannels * 2);
          waveFormat.wBitsPerSample = 16;
          waveFormat.cbSize = 0;
          // wait until the message thread has reported its id
          while (this.callbackThreadId == 0) {
              try{
                  Thread.sleep(5);
              }catch(Exception e) {}
          }
          try{
              // 131072 == CALLBACK_THREAD
              int result = Winmm.waveOutOpen(deviceHandleStore,-1,waveFormat,this.callbackThreadId,0,131072);
              // A nonzero result leaves deviceHandle 0, which turns pause, resume and close into
              // no-ops.
              if (result == 0) {
                 this.deviceHandle = deviceHandleStore[0];
             }else{
                this.openFailed = true;
            }
          }catch (IllegalAccessError e) {
              this.openFailed=true;
          }
      }

    /**
     * Polls rather than blocks: drains every posted message with PeekMessage, sleeps 5 ms, and
     * repeats until stopped.
     */
    public void run(){
        this.callbackThreadId = Kernel32.GetCurrentThreadId();
        int sleepMs=5;
        int idleLoops=0;
        while(!this.stopped){
            MSG msg = new MSG();
            // 1 == PM_REMOVE
            while (User32.PeekMessage(msg,-1,0,0,1)) {
                switch(msg.message){
                    case 957: // WOM_DONE
                        onWaveDone(msg.wParam,msg.lParam);
                        break;
                    case 955: // WOM_OPEN
                        onWaveOpen(msg.wParam,msg.lParam);
                        break;
                    case 956: // WOM_CLOSE
                        onWaveClose(msg.wParam,msg.lParam);
                        break;
                    default:
                        msg.hwnd=0;
                }
            }
            try{
                Thread.sleep(sleepMs);
            }catch(Exception e) {
                e.printStackTrace();
            }
            if (this.stopped) {
                idleLoops++;
                if (idleLoops>300) {// close the device after enough idle loops
                    int tmpDeviceHandle=this.deviceHandle;
                    this.deviceHandle=0;
                    try{
                        Winmm.waveOutPause(tmpDeviceHandle);
                        Winmm.waveOutReset(tmpDeviceHandle);
                        Winmm.waveOutClose(tmpDeviceHandle);
                        Thread.sleep(sleepMs);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                    idleLoops=0;
                }
            }else{
                idleLoops=0;
            }
        }
        thread = null;
    }

    /**
     * The WOM_DONE lParam is the finished WAVEHDR's address; dwUser holds the slot writeBuffer
     * used, so that slot's handles are freed. An exception before the counter updates leaves them
     * unchanged.
     */
    public synchronized void onWaveDone(int w,int msg){
       try{
           WAVEHDR whdr=(WAVEHDR) DllLib.ptrToStruct(WAVEHDR.class, msg);
           Winmm.waveOutUnprepareHeader(this.deviceHandle,whdr,32/* size of WAVEHDR */);
           whdr.lpData=0;
           Root.free(this.memHandles[whdr.dwUser]);
           DllLib.freePinnedHandle(this.pinnedHandles[whdr.dwUser]);
           this.bytesQueued-=whdr.dwBufferLength;
           this.pendingBuffers--;
       }catch (Exception e) {}
    }
    public synchronized void onWaveOpen(int w,int msg){
     }
    /**
     * Setting stopped ends run's loop at its next check.
     */
    public synchronized void onWaveClose(int w,int msg){
        System.out.println(decodeString(""));
        this.stopped=true;
     }

    /** space that can be written now, or 0 when all buffers are pending*/
    public synchronized int getFreeSpace() {
        // Space is offered only while fewer than maxBuffers-1 headers are pending (31 with 32
        // slots), as sampleRate*nChannels/4, e.g. 2000 at 8000 Hz mono.
        if (this.pendingBuffers<maxBuffers-1) {
            return this.sampleRate * this.nChannels/4 ;
        }
        return 0;
    }

    public synchronized int getBufferedBytes() {
        // Two bytes per 16-bit sample, so the result counts samples.
        return this.bytesQueued/2;
    }

    /** queue a copy of the given bytes to the device*/
    public synchronized int writeBuffer(byte[] buff,int offset,int len) {
        int result=0;
        WAVEHDR waveHeader=new WAVEHDR();
        // The copy lets the caller reuse buff at once; pinning keeps its address fixed while the
        // driver reads it, until onWaveDone frees the handle.
        byte[] newBuff=new byte[len];
        System.arraycopy(buff,offset,newBuff,0,len);
        this.memHandles[this.writeIndex]=Root.alloc(waveHeader);
        this.pinnedHandles[this.writeIndex]=DllLib.getPinnedHandle(newBuff);
        waveHeader.lpData=DllLib.addrOfPinnedObject(this.pinnedHandles[this.writeIndex]);
        waveHeader.dwBufferLength=len;
        waveHeader.dwBytesRecorded=0;
        // The slot index travels with the header so onWaveDone can find these handles.
        waveHeader.dwUser=this.writeIndex;
        waveHeader.dwFlags=0;
        waveHeader.dwLoops=0;
        waveHeader.lpNext=0;
        waveHeader.reserved=0;
        try{
            result=Winmm.waveOutPrepareHeader(this.deviceHandle,waveHeader, DllLib.sizeOf(waveHeader));
            result=Winmm.waveOutWrite(this.deviceHandle,waveHeader, DllLib.sizeOf(waveHeader));
        }catch (Exception e) {
        };
        // On failure the slot's handles are freed and writeIndex stays, so the slot is reused; len
        // is returned in both cases.
        if (result!=0) {
            System.out.println(offset+""+len+decodeString("")+result);
            Root.free(this.memHandles[this.writeIndex]);
            DllLib.freePinnedHandle(this.pinnedHandles[this.writeIndex]);
        }else{
            this.bytesQueued+=len;
            this.nBytesWritten+=len;
            this.pendingBuffers++;
            // Wraps after the last slot (31 to 0 with 32 slots); callers keep pending buffers
            // below maxBuffers through getFreeSpace, otherwise a reused slot would overwrite
            // handles of a buffer still queued.
            this.writeIndex++;
            if (this.writeIndex>=this.maxBuffers) {
                this.writeIndex=0;
            }
        }
        return len;
    }

    /** signal the message thread to stop*/
    public synchronized void stopThread() {
        	// Only sets the flag; run's loop ends after its current sleep.
        	this.stopped=true;
    }

    public synchronized void resumeWaveOut() {
        if(this.deviceHandle != 0){
            try{
                // Resumes a device paused by pauseWaveOut.
                Winmm.waveOutRestart(this.deviceHandle);
            }catch(Exception e) {

            }
        }
    }
    public synchronized void closeWaveOut() {
        if(this.deviceHandle != 0){
            try {
                // Reset returns pending headers to the application before the close; zeroing
                // deviceHandle afterwards makes later calls no-ops.
                Winmm.waveOutPause(this.deviceHandle);
                Winmm.waveOutReset(this.deviceHandle);
                Winmm.waveOutClose(this.deviceHandle);
            }catch(Exception e) { }
            this.deviceHandle = 0;
        }
    }

    public synchronized void pauseWaveOut(){
        if(this.deviceHandle != 0){
            try {
                Winmm.waveOutPause(this.deviceHandle);
            }catch (Exception e) { }
        }
    }

    synchronized public long getPlayedPosition() {
        /* frames played, estimated from the bytes written minus the bytes still queued*/
        if (this.deviceHandle!=0) {
            // Example: 64000 bytes written, 16000 queued, stereo gives 48000/2/2 = 12000 frames;
            // -1 when the device is closed or never opened.
            return(this.nBytesWritten - this.bytesQueued ) /2  /this.nChannels;
        }

        return -1;
    }
        
      /**
       * XORs each character with one of five fixed values picked by its index modulo 5, so
       * applying it twice returns the input.
       */
      private static String decodeString(String s) {
        char[] cArray = s.toCharArray();
        int len = cArray.length;
        for (int i=0; i<len; i++) {
          int c = 0;
          switch (i % 5) {
             case 0: c = 26; break;
             case 1: c = 120; break;
             case 2: c = 67; break;
             case 3: c = 38; break;
             default: c = 109;
          }
          cArray[i] ^= c;
        }
        return new String(cArray);
      }
  }
