/*
 * Plays an owner-supplied playlist of audio streams from a Frame whose window is never shown.
 * play() starts a playlist thread that runs run() in playback mode: it walks the track indexes
 * from firstIndex to lastIndex, builds each track's source string, creates a StreamPlayer and
 * polls it until it finishes. For each track it also starts a monitor thread on the same run()
 * method, with state set to 1, which runs monitorProgress. skip, startWith and seek steer the
 * playlist loop by changing currentIndex, pendingIndex or startOffset and then stopping the
 * current player, so the loop reads them on its next pass. stopPlayback tears both threads down,
 * sends the final tracking event and resets the owner's controls.
 */
import java.awt.Event;
import java.awt.Frame;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * Audio player window
 */
public class AudioPlayer2 extends Frame implements Runnable, Callback {
	/**
	 * Set to true only by dispose.
	 */
	public boolean stopped = false;
    /**
     * Reference to parent applet
     */
    public audioclipstream clipStream;
    /**
     * Thread that monitors the current track
     */
    public Thread playThread = null;
    /**
     * State of this screen
     */
    public int state = 0;
    /**
     * Playback limit; zero means no limit
     */
    public int limit = 0;
    /**
     * Location of all tracks
     */
    public String urls[];
    /**
     * Names of all tracks
     */
    public String titles[];
    /**
     * Is playback paused at the moment?
     */
    public boolean paused = true;
    /**
     * First track to be played
     */
    public int firstIndex = -1;
    /**
     * Last track to be played
     */
    public int lastIndex = -2;
    /**
     * Value reported by the player once it is known
     */
    public String bitrateText = null;
    public String extra = decodeText("");
    public long timestamp = 0L;
    /**
     * Seconds buffered
     */
    public int bufferedSeconds = 0;
    /**
     * Filled once by reloadPlaylist with createTimestamp(), then appended to a track's URL while
     * appendSuffix is on and no bitrate text is known yet.
     */
    public String suffix = null;
    /**
     * Thread running the playlist
     */
    public Thread watchThread = null;
    public boolean ended = false;
    public boolean closed = false;
    /**
     * Play engine
     */
    public StreamPlayer player = null;
    /**
     * Position in playlist
     */
    public int currentIndex = 0;

    /*
     * Fast forward, rewind and skip to next track related variables
     */
    public int pendingIndex = -1;
    /**
     * Offset the next StreamPlayer is seeked to; set by seek and reset to zero by run as soon as a
     * player has been created.
     */
    public int startOffset = 0;
    /**
     * The startOffset in effect for the current track; it is the starting point of lastMs and of
     * the offsets passed to colldet.
     */
    public int startSeconds = 0;

    /**
     * Source string of the current track after run has added any timestamp or suffix.
     */
    public String currentSource = null;

    /**
     * Parse track list
     */
    public void reloadPlaylist() {
        // Both arrays are sized like songlist so that indexes match; null songlist entries stay
        // null here and are skipped by run.
        urls = new String[clipStream.songlist.length];
        titles = new String[clipStream.songlist.length];
        if(suffix == null) suffix = createTimestamp();
        for(int i = 0; i < clipStream.songlist.length; i++) {
            if(clipStream.songlist[i] != null) {
                urls[i] = clipStream.songlist[i];
                titles[i] = clipStream.playlistNames[i];
                // Replace spaces with appropriate text
                for(int j; (j = urls[i].indexOf(" ")) >= 0; urls[i] = new StringBuffer().append(urls[i].substring(0, j)).append(decodeText("")).append(urls[i].substring(j + 1, urls[i].length())).toString());
                // lastIndex ends at the highest non-null entry and firstIndex at the lowest; with
                // no entries they stay -1 and -2, so run's track loop never executes. firstIndex
                // is only set while still -1, so a later reload keeps the earlier first index.
                lastIndex = i;
                if(firstIndex == -1) firstIndex = i;
            }
        }
    }

    /**
     * Generate timestamp to append to each URL
     * @return Timestamp string in millisecond form or empty string if the base URL has no host
     */
    public String createTimestamp() {
        Date date = new Date();
        // An empty host on the code base yields an empty string; otherwise the current millisecond
        // time follows a decoded prefix.
        if(clipStream.codeBase.getHost().length() > 0) return new StringBuffer().append(decodeText("")).append(date.getTime()).toString();
        else return "";
    }

    public AudioPlayer2(audioclipstream owner, String s) {
        super(s);
        clipStream = owner;
        reloadPlaylist();
        // Any exception here, including a failed Class.forName, is ignored and leaves
        // classAvailable false.
        try {
        	version = System.getProperty(decodeText(""));
        	if(version.compareTo(decodeText("")) >= 0) {
        		Class.forName(decodeText(""));
        		classAvailable = true;
            }
        } catch(Exception e) {}
    }

    /**
     * Showing the window is suppressed
     */
    public void show() {
        
    }

    /**
     * Window is being disposed
     */
    public void dispose() {
        // Stops the monitor thread, the player and the playlist thread before the frame itself is
        // disposed.
        if(playThread != null) {
            playThread.stop();
            playThread = null;
        }
        if(player != null) {
            player.stop();
            player = null;
        }
        if(watchThread != null) {
            watchThread.stop();
            watchThread = null;
        }
        stopped = true;
        super.dispose();
    }

    /**
     * Stops the current track; a negative argument steps back one track
     * @param i Direction
     */
    public void skip(int i) {
    	// Stopping the player ends run's polling loop, and the for loop's increment then moves on
    	// one track. Going back subtracts 2 so the net step is -1: from index 3 with firstIndex 0,
    	// currentIndex becomes 1 and the loop plays 2. From index 0 the value -2 is below
    	// firstIndex - 1, so it wraps to lastIndex - 1 and the loop plays lastIndex.
    	if(watchThread != null && player != null) {  
            player.stop();
            if(i < 0) {
                currentIndex -= 2;
                if(currentIndex < firstIndex - 1) currentIndex = lastIndex - 1;
            }
        }
    }
    
    /**
     * Implementation of "skip" implementation for the audio player
     * @param i Where to skip to
     */
    public void startWith(int i) {
    	if(watchThread != null && player != null) {  
            // An index outside firstIndex..lastIndex is ignored, but the player is still stopped,
            // so playback simply moves to the next track. run reads pendingIndex at the top of its
            // next iteration.
            if(i <= lastIndex && i >= firstIndex) pendingIndex = i;
            player.stop();
        }
    }
    
    /**
     * Used to switch playback positions
     * @param i New start offset
     */
    public void seek(int i) {
        // Decrementing currentIndex cancels the loop's increment, so run rebuilds the same track
        // and seeks its new player to startOffset.
        if(watchThread != null && player != null) {
            startOffset = i;
            player.stopRequest = 1;
            player.stop();
            currentIndex--;
        }
    }

    /**
     * URL of the current track, used for tracking events
     */
    public URL sourceUrl = null;
    /**
     * System property read in the constructor; a prefix test on it sets each player's keepOpen
     * flag.
     */
    public String version = "";
    /**
     * Is the class checked in the constructor available?
     */
    public boolean classAvailable = false;

    /**
     * Main thread, to play audio
     */
    public void run() {
    	
    	// Both threads run this method. run sets state to 1 just before starting the monitor
    	// thread, and that thread resets it to 0 on entry, so later calls take the playback
    	// branch.
    	if(state == 1) { // Are we just displaying?
    		state = 0;
    		monitorProgress();
    	}
    	else { // Playback mode
    		// On the playlist thread, stopPlayback ends the current thread itself, so nothing
    		// below runs when there are no tracks.
    		if(firstIndex == -1) {
    			Log.showMessage(decodeText(""));
    			stopPlayback();
    		}
    		System.gc();
    		do {
    			try {
    				for(currentIndex = firstIndex; currentIndex <= lastIndex; currentIndex++) {
    					// Jump to a queued track
    					if(pendingIndex >= 0) {
    						currentIndex = pendingIndex;
    						pendingIndex = -1;
    					}
    					// Is a track defined at this position?
    					if(clipStream.songlist[currentIndex] != null) {
    						if(bitrateText != null && clipStream.appendSuffix) {}
    						boolean addTimestamp = false;
    						currentSource = urls[currentIndex];
    						// A timestamp is added when the URL ends with the decoded marker, when
    						// lengthMode is -1 or when caching is not allowed.
    						if(currentSource.endsWith(decodeText("")) || clipStream.lengthMode == -1) addTimestamp = true;
    						if(addTimestamp || !clipStream.cacheAllowed) {
    							currentSource = new StringBuffer().append(currentSource).append(createTimestamp()).toString();
    						}
    						// This replaces currentSource outright with the raw URL plus suffix,
    						// dropping any timestamp added just above.
    						if(bitrateText == null && clipStream.appendSuffix) {
    							currentSource = new StringBuffer().append(urls[currentIndex]).append(suffix).toString();
    						}
    						
    						if(clipStream.callbackOnPlay != null) clipStream.runJavaScript(clipStream.callbackOnPlay);
    						// Looping is passed to the player only for a single-entry playlist
    						// played from the start. After a seek to 30 seconds, startOffset is 30
    						// and the player gets false.
    						clipStream.counter = 0;
    						// Instantiate a new player
    						player = new StreamPlayer(clipStream.codeBase, clipStream.documentUrl, clipStream.pendingItems, currentSource, clipStream.captionText, clipStream.timeoutSeconds, true, 
    								false, 
    								clipStream.songlist.length <= 1 && startOffset <= 0 ? clipStream.loop : false, 
    								clipStream.appendSuffix, 
    								titles[currentIndex]);
    						player.setStreamInfo(clipStream.volume, bitrateText);
    						player.seek(startOffset);
    						
    						player.keepOpen = version.startsWith(decodeText(""));
    						
    						player.fallback = classAvailable;
    						
    						startSeconds = startOffset;
    						startOffset = 0;
    						// Must be set before the thread starts so that the new thread enters
    						// the monitor branch of run.
    						state = 1;
    						// Start the monitor thread, ending the previous track's
    						if(playThread != null) playThread.interrupt();
    						playThread = new Thread(this, decodeText(""));
    						playThread.start();
    						// Wait while paused and no stop was requested
    						do {
    							// Polls every 250 ms; play() clearing paused, or a stop request on
    							// the player, ends the wait.
    							if(!paused || player.stopRequest != 0) break;
    							Thread.sleep(250L);
    						} while(true);
    						
        					clipStream.streamStarted = false;
        					String failure = null;
        					// Furthest position reached, in milliseconds: a seek to 30 seconds
        					// starts it at 30000. Each poll raises it, and it becomes the end
        					// offset of the final tracking event.
        					int lastMs = startSeconds * 1000;
        					// Run until this player has finished
        					if(player.stopRequest == 0) {
        						player.resume();
        					    sourceUrl = null; // Reset the tracking URL for this track
        					    // Poll until the player reports completion
        					    do {
        					        if(player.getStatus().compareTo(decodeText("")) == 0) break;
        					        
        					        // Send tracking event as soon as we know the bitrate
        					        if(bitrateText == null) bitrateText = player.getBitrateText();
        					        // Fires once per track, because sourceUrl stays set until the
        					        // next track. The path is resolved against the code base.
        					        if(sourceUrl == null && bitrateText != null && player.getLengthMs() > 0) {
        					            clipStream.streamStarted = true;
        					            sourceUrl = new URL(clipStream.codeBase, player.path);
        					            // Start events are sent only when bit 2 of trackingFlags
        					            // is set.
        					            if((clipStream.trackingFlags & 2) == 2) clipStream.colldet(decodeText(""), 
        					            		sourceUrl, 
        					            		player.getDelayMs() / 1000, 
        					            		startSeconds * 1000, 
        					            		startSeconds *1000, 
        					            		player.getLengthMs());
        					        }
        					        
        					        
        					        bufferedSeconds = player.getBuffered() / 1000;
        					        if(player.getStatus().startsWith(decodeText(""))) {
        					            reportStatus(new StringBuffer().append(decodeText("")).append(clipStream.songlist[currentIndex]).toString());
        					        } else if(!player.buffering) {
        					            updateProgress(player.getPlaybackMs() / 1000, 
        					            		player.getLengthMs() / 1000, 
        					            		bufferedSeconds,
        					            		clipStream.songlist[currentIndex]);
        					            if(lastMs < player.getPlaybackMs()) lastMs = player.getPlaybackMs();
        					        }
        					        
        					        // Any checkResult other than 1 records a failure message and
        					        // clears loop, so the outer do-while will not repeat the
        					        // playlist.
        					        if(player.checkResult == 1) Thread.sleep(250L);
        					        else {
        					            failure = new StringBuffer().append(decodeText("")).append(clipStream.codeBase).toString();
        					            clipStream.loop = false;
        					            break;
        					        }
        					    } while(true);
        					}
        					if(lastMs < player.getPlaybackMs()) lastMs = player.getPlaybackMs();
        					// End event, gated by bit 4 of trackingFlags and sent only if the
        					// start event resolved sourceUrl.
        					if((clipStream.trackingFlags & 4) == 4 && sourceUrl != null) clipStream.colldet(decodeText(""), sourceUrl, player.getDelayMs() / 1000, startSeconds * 1000, lastMs, player.getLengthMs());
        					clipStream.checkEventTimes(99999999);
        					player.stop();
        					player = null;
        					if(failure != null) Log.showMessage(failure);
    					}
    				}	            
    			} 
    			catch(InterruptedException ie) {
    				Log.showMessage(decodeText(""));
    				ie.printStackTrace();
    				stopPlayback();
    			}
    			catch(NullPointerException npe) {
    				npe.printStackTrace();
    				stopPlayback();
    			}
    			catch (MalformedURLException e) {
    				e.printStackTrace();
					stopPlayback();
				}
    			clipStream.animatemapbutton.busy = false;
    			clipStream.animatemapbutton.repaint();
    			
    		} while(clipStream.loop && firstIndex <= lastIndex);
    		stopPlayback();
    	}
        
    }

    public void play() {
        // Clearing paused releases run's wait before player.resume.
        paused = false;
        // Discard a playlist thread that has already finished
        if(watchThread != null && !watchThread.isAlive()) {
            watchThread = null;
            if(player != null) {
                player.stop();
                player = null;
            }
        }
        if(watchThread == null) {
            watchThread = new Thread(this, decodeText(""));
            watchThread.start();
        }
        // Resume actual player, if it's been started
        if(player != null) player.resume();
        reportStatus(decodeText(""));
    }

    public void pause() {
        paused = true;
        if(watchThread != null && watchThread.isAlive()) {
            // Only a live playlist thread has a player to pause. run checks paused only before a
            // track starts, so mid-track pausing relies on player.pause.
            if(player != null) player.pause();
            reportStatus(decodeText(""));
        }
        clipStream.animatemapbutton.busy = false;
        clipStream.animatemapbutton.repaint();
    }

    public void stopPlayback() {
    	// When called from the playlist thread, that thread must not be stopped part way through,
    	// so it is stopped only after all cleanup below.
    	boolean self = watchThread == Thread.currentThread();
    	clipStream.mapbutton.enable(true);
    	clipStream.canvas.enable(true);
    	clipStream.canvas2.enable(false);
    	clipStream.mybar.enable(false);
    	
        // Only if tracking is enabled and a file has been loaded are we interested
        if(player != null && sourceUrl != null) {
            if((clipStream.trackingFlags & 4) == 4 && sourceUrl != null) clipStream.colldet(decodeText(""), sourceUrl, player.getDelayMs() / 1000, startSeconds * 1000, player.getPlaybackMs(), player.getLengthMs());
            clipStream.checkEventTimes(99999999);
        }
    	
    	if(clipStream.animating){
    		clipStream.mapbutton.setHighlight(false);
    		clipStream.mapbutton.stopAnimation();
    		clipStream.animating = false;
    	}
        if(playThread != null) {
            playThread.stop();
            playThread = null;
        }
        reportStatus(decodeText(""));
        if(watchThread != null) {
            if(clipStream.callbackOnStop != null) clipStream.runJavaScript(clipStream.callbackOnStop);
            if(!self) watchThread.stop();
            watchThread = null;
        }
        if(player != null) {
            player.stop();
            player = null;
        }
        clipStream.animatemapbutton.busy = false;
        clipStream.animatemapbutton.repaint();
        // The playlist thread ends itself once its player is stopped
        if(self) Thread.currentThread().stop();
    }

    /**
     * Report current progress
     */
    public void updateProgress(int position, int total, int bufferedSeconds, String title) {
        // Format the current position
        String time = formatTime(position);
        // Single track loop
        if(clipStream.songlist.length == 1 && clipStream.loop && total > 0) {
            // For a single looping track the position wraps at the track length: with total 200,
            // position 450 becomes 50.
            position %= total;
            time = formatTime(position);
        } else {
            // The total length is appended only when it is known and lengthMode is positive.
            if(total > 0 && clipStream.lengthMode > 0) time = new StringBuffer().append(time).append(decodeText("")).append(formatTime(total)).toString();
        }
        clipStream.mybar.setTime(position, total, time);
        clipStream.mybar.setProgress((float)player.progress);
        
        // Bit 1 of displayFlags turns the busy animation on while progress is reported.
        if((clipStream.displayFlags & 1) == 1) {
            clipStream.animatemapbutton.busy = true;
            clipStream.animatemapbutton.repaint();
        }
        
        // Cut the title down to the part between the last markers
        int from = title.lastIndexOf("");
        int to = title.lastIndexOf("");
        // When only one marker is found, the title keeps the text after the first or before the
        // second.
        if(from >= 0 && to >= 0) title = title.substring(from + 1, to);
        if(from >= 0 && to < 0) title = title.substring(from + 1);
        if(from < 0 && to >= 0) title = title.substring(0, to);
        
        // The status line joins the time text, the buffered seconds and the trimmed title.
        time = new StringBuffer().append(time).append(decodeText("")).append(bufferedSeconds).append(decodeText("")).append(title).toString();
        reportStatus(time);
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds; the hour part is written only
     * when it is above zero, and minutes and seconds below 10 get a string prefixed. For 3725, h =
     * 1, m = 62 % 60 = 2 and s2 = 5.
     */
    public static String formatTime(int i) {
        String s = "";
        int h =  i / 3600;
        int s2 = i % 60;
        int m =  (i / 60) % 60;
        if(h > 0){s = new StringBuffer().append(s).append(h).append("").toString();}
        if(m < 10){s = new StringBuffer().append(s).append("").toString();}
        s = new StringBuffer().append(s).append(m).append("").toString();
        if(s2 < 10){s = new StringBuffer().append(s).append("").toString();}
        s = new StringBuffer().append(s).append(s2).toString();
        return s;
    }

    /**
     * Report system status, if enabled via flags
     */
    public void reportStatus(String s) {
        // Status text reaches the owner only when bit 2 of displayFlags is set.
        if((clipStream.displayFlags & 2) == 2) clipStream.showStatus(s);
    }

    public boolean action(Event e, Object o) {return false;}
    /**
     * Closing the window disposes it, which stops all playback; other events go to Frame.
     */
    public boolean handleEvent(Event e) {
        if(e.id == Event.WINDOW_DESTROY) {
            dispose();
            return true;
        } else return super.handleEvent(e);
    }

    /**
     * Runs on the monitor thread started by run, ending when player becomes null, when the
     * playback limit is reached or on interrupt.
     */
    public void monitorProgress()
    {
		int lastSeconds = 0;
		long sleepMs = 2000L;
		long tickMs = 2000L;
		try
		{
			do
			{
				if (player == null) {
					break;
				}
				if (player.session != null)
				{
					// Seconds are estimated from bytes read: 640000 bytes with rateFactor 1 give
					// 10.
					int seconds = (int)((player.session.bytesRead / 64000.0D) * player.session.rateFactor);
					// A positive limit ends only this monitor loop, not the player.
					if ((seconds >= limit) && (limit > 0)) {
						break;
					}
					// In 50 ms mode tickMs grows by 50 from 2000, so this check passes every 40
					// ticks, or once every 2 seconds, like the slow mode.
					if ((player.getStatus().compareTo(decodeText("")) == 0) && (tickMs % 2000L == 0) && (seconds == lastSeconds)) {
						reportStatus(decodeText(""));
					}
					lastSeconds = seconds;
					if (clipStream.timerInterval > 0.0)
					{
						// The timer fires once: clearing timerInterval returns the loop to
						// 2-second sleeps after the event is posted to the owner.
						if ( clipStream.timerInterval <= (double)player.getPlaybackMs() / 1000) {
							clipStream.timerInterval = 0.0;
							clipStream.postEvent(new Event(clipStream, Event.ACTION_EVENT, decodeText("")));
						}
						sleepMs = 50L;
						tickMs += sleepMs;
					}
					else
					{
						sleepMs = 2000L;
						tickMs = 2000L;
					}
				}
				Thread.sleep(sleepMs);
			}while (true);
	
			
		}
		catch (NullPointerException e)
		{
			System.out.println(decodeText(""));
		}
		catch (InterruptedException e)
		{
		}
	}
    
    /**
     * XORs each character with one of five fixed keys chosen by its index modulo 5; as XOR undoes
     * itself, applying the method twice gives back the input.
     */
    private static String decodeText(String s) {
        char ac[] = s.toCharArray();
        for(int i = 0, j = ac.length; i < j; i++) ac[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 119 : 83 : 42 : 26 : 1;
        return new String(ac);
    }
}
