/*
 * Connects an Android UI to a native SSDP engine reached through the native methods declared here,
 * and keeps one shared instance created by getMgr. startAdmin launches a low-priority admin thread
 * that runs once per period. It creates the engine once NetworkMgr has reported the network state,
 * then calls doProcessing. When stopAdmin is requested it walks the engine through suspend and
 * then destroy, and a start request that arrives during that walk cancels or restarts it. A
 * main-looper Handler runs UIProcessing on the same period, which passes connection changes to the
 * engine and drains its notification queue into screenText. activityNotification counts running
 * activities to decide whether the admin runs, and the accessors map settings onto setValue,
 * getStringValue and getIntValue by E_SVT id.
 */
package com.jalleza.ssdptester;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Implements NetworkDelegate so that NetworkMgr can report connection changes through
 * onConnectionNotification.
 */
public class SSDPTestMgr implements NetworkDelegate {
    /**
     * Created by getMgr together with networkMgr, which receives this instance as its delegate.
     */
    protected static SSDPTestMgr mgr = null;
    public static NetworkMgr networkMgr = null;

	protected Activity activity = null;
	/**
	 * Log text shown to the user, built by appendText and trimmed by truncateText; it starts with
	 * the welcome string and stays null when the manager is constructed without an activity.
	 */
	public StringBuffer screenText = null;
    /**
     * Set by the admin thread only after create returns E_RC_OK, and cleared after destroy;
     * UIProcessing and listen do nothing while it is false.
     */
    public boolean initialised = false;
	protected boolean suspended = false;
    /**
     * Raised by onConnectionNotification and after a resume, and cleared by UIProcessing once the
     * connection state has been passed to the engine.
     */
    private boolean pendingNetworkNotification = false;
    /**
     * The engine is not created until NetworkMgr has reported at least once; it is reset on
     * destroy, so a restart waits for a fresh report.
     */
    private boolean networkStateKnown = false;
    /**
     * A start request made while the admin was stopping; the loop uses it either to return to
     * RUNNING or to launch a new thread once STOPPED is reached.
     */
    private boolean pendingStartAdmin = false;
    /**
     * Set by stopAdmin(true) and cleared whenever an activity starts; the process exits only if it
     * is still true when the admin loop ends.
     */
    private boolean mustDoExit = false;
	public boolean listening = false;
    /**
     * Main-looper Handler, created on the first start and reused by every later start.
     */
    private Handler UIAdminTimer = null;

    public SSDPTestDelegate appDelegate = null;

    private SoundPool soundPool = null;
    /**
     * Set by the first load-complete callback, whatever that callback's status or sample is.
     */
    private boolean	soundPoolReady = false;
	private boolean playSounds = false;
	/**
	 * Read from the engine after create; the value 0 turns truncateText off.
	 */
	private int packetCacheSize = 0;
	private int sendSoundID = 0;
	private int receiveSoundID = 0;
	private int errorSoundID = 0;
    private int activityCounter = 0;

	public int valueType = 0;

	private String packetSentMsg = null;
	private String packetRecvMsg = null;
    /**
     * Shared by stringToUTF8 and UTF8ToString for text exchanged with the native side as byte
     * arrays.
     */
    protected Charset utf8Charset = Charset.forName("UTF-8");



    /**
     * The native methods resolve only after getMgr has loaded the library; create and the
     * int-returning setters report success as E_RC_OK.
     */
    public native int		create(String appName, String path);
    public native int		destroy();
	public native void		doProcessing();
	public native void	    diag(int severity, String message, String messageDetails);
	public native int	    getNumberOfNotifications();
	/**
	 * The getNextNotification methods read the head of the engine's queue, and deleteNotification
	 * removes it; UIProcessing calls them in that order for each entry.
	 */
	public native int	    getNextNotificationType();
	public native byte[]    getNextNotificationStringValue(int index);
	public native int	    getNextNotificationIntValue(int index);
	public native void	    deleteNotification();
	public native void      networkConnectionNotification(int connectionType, String SSID, String IPAddress, boolean DNS);
	public native String    getStringValue(int valueID, int index);
	public native int       getIntValue(int valueID);
	/**
	 * The meaning of the string and the three ints depends on valueID; for example, E_SVT_SEND
	 * uses the three ints as flags that select which packet is sent.
	 */
	public native int       setValue(int valueID, String stringValue, int value1, int value2, int value3);
	public native int       doOperationOnValue(int valueID, int operation, int index);
	public native int       getNumberOfValues(int valueID);
	public native void	    suspend();
	public native void	    resume();
	public native boolean   suspended();

	// Type of screen to draw
	public static final int TEST_SCREEN_ID = 1;
	public static final int CONFIG_SCREEN_ID = 2;
	public static final int VALUE_SCREEN_ID = 3;

	// Types of notifications
	public static final int E_SNT_DIAG_MSG = 2;
	/**
	 * Handled by the switch in UIProcessing; any other type is deleted without being shown.
	 */
	public static final int E_SNT_REPORT_PKT = 3;

	// Severity of diagnostic messages
	public static final int E_SDT_ERROR = 1;
	public static final int E_SDT_WARNING = 2;
	public static final int E_SDT_INFO = 3;

	// Value types
	public static final int E_SVT_SERVICE_NAME = 1;
	public static final int E_SVT_SERVICE_TYPE = 2;
	public static final int E_SVT_SERVICE_DESC_URL = 3;
	public static final int E_SVT_MAX_WAIT_TIME = 4;
	public static final int E_SVT_MAX_AGE = 5;
	public static final int E_SVT_SEND_ALIVE = 6;
	public static final int E_SVT_SEND_BYEBYE = 7;
	public static final int E_SVT_REPLY_TO_MSEARCH = 8;
	public static final int E_SVT_REPLY_FILTER_ON = 9;
	public static final int E_SVT_REPLY_IP_ADDR_FILTER = 10;
	public static final int E_SVT_NR_OF_SEARCH_PACKETS = 11;
	public static final int E_SVT_PACKET_CACHE_SIZE = 12;
	public static final int E_SVT_SOUND_EFFECTS_ON = 13;
	public static final int E_SVT_LISTEN = 14;
	public static final int E_SVT_SEND = 15;
	public static final int E_SVT_SAVE_VALUES = 16;

	// Operations on values.
	public static final int E_VOT_DELETE = 1;

	// Network connection types
	public static final int E_NCT_NONE = 0;
	public static final int E_NCT_WIFI = 1;
	public static final int E_NCT_WAN = 2;

	// Return codes
	public static final int E_RC_OK = 0;
	public static final int E_RC_ERROR = 1;

    /**
     * Period of both the admin loop and the UI timer, and also the delay before the admin's first
     * pass.
     */
    private static final int AT_PERIOD_MS = 1000;
    /**
     * Lifecycle: startAdmin moves STOPPED to RUNNING, stopAdmin moves RUNNING to MUST_STOP, the
     * loop suspends the engine and moves to STOPPING, then destroys it and moves to STOPPED.
     */
    public enum eAdminState
    {
        E_AS_STOPPED,
        E_AS_RUNNING,
        E_AS_MUST_STOP,
        E_AS_STOPPING,
    };

    /**
     * Changed by startAdmin and stopAdmin under the monitor, and advanced by the admin thread; the
     * UI timer reads it to decide whether to repost.
     */
    private eAdminState adminState = eAdminState.E_AS_STOPPED;


	// Only create one instance: use from application => can always use the same c++ object


    public SSDPTestMgr(Activity activity) {
        this.activity = activity;

        if (this.activity != null) {
			// With a null activity, all resource and sound setup is skipped, so soundPool stays
			// null and soundPoolReady stays false.
			screenText = new StringBuffer(this.activity.getResources().getString(R.string.welcome));
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPoolReady = true;
                }
            });
            // Samples load asynchronously; the returned IDs are passed to play only after
            // soundPoolReady is set.
            sendSoundID = soundPool.load(this.activity, R.raw.send, 1);
            receiveSoundID = soundPool.load(this.activity, R.raw.receive, 1);
            errorSoundID = soundPool.load(this.activity, R.raw.error, 1);

			packetSentMsg = this.activity.getResources().getString(R.string.pkt_sent);
			packetRecvMsg = this.activity.getResources().getString(R.string.pkt_recv);
        }

        // Just.. start the admin active when first created.
        startAdmin();
    }


    @Override
    public void onConnectionNotification() {
        // Only sets flags; the admin thread creates the engine and the UI timer forwards the new
        // state on their next passes.
        pendingNetworkNotification = true;
        networkStateKnown = true;
    }
    // Only sleeps for periods longer than 10 msec.
    private boolean sleepMillisec(long ms) {
        // Durations of 10 ms or less, including negative ones from an overrunning pass, return at
        // once; an interrupt returns false, which callers ignore.
        if (ms > 10) {
            try {
                Thread.sleep(ms);
            } catch(InterruptedException e) {
                return false;
            }
        }
        return true;
    }


    private synchronized void startAdmin() {
        // From STOPPED, launches a new thread and UI timer; from MUST_STOP or STOPPING, it only
        // records pendingStartAdmin; from RUNNING, it does nothing.
        if (adminState == eAdminState.E_AS_STOPPED) {
            adminState = eAdminState.E_AS_RUNNING;

            Thread adminThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Wait a second before doing anything.
                    sleepMillisec(AT_PERIOD_MS);

                    while (adminState != eAdminState.E_AS_STOPPED) {
                        long startTimeMs = System.currentTimeMillis();

                        if (adminState == eAdminState.E_AS_MUST_STOP) {
                            // A pending start cancels the stop before the engine is suspended;
                            // otherwise the engine is suspended now and destroyed no earlier than
                            // the next pass.
                            if (pendingStartAdmin) {
                                adminState = eAdminState.E_AS_RUNNING;
                                pendingStartAdmin = false;
                            } else {
                                suspend();
                                suspended = true;
                                adminState = eAdminState.E_AS_STOPPING;
                            }
                        } else if (adminState == eAdminState.E_AS_STOPPING) {
                            if (pendingStartAdmin) {
                                adminState = eAdminState.E_AS_RUNNING;
                                pendingStartAdmin = false;
                            } else {
                                // Cleared so that a later restart waits for a new network report
                                // before calling create again.
                                networkStateKnown = false;
                                destroy();

                                initialised = false;
                                // A destroyed engine no longer listens.
                                listening = false;
                                adminState = eAdminState.E_AS_STOPPED;
                            }
                        } else if (adminState == eAdminState.E_AS_RUNNING) {
                            // Clears a start request that arrived while the loop was already
                            // running, so it cannot trigger a restart after a later stop. A stop
                            // and start that came in since this pass began keep theirs.
                            synchronized (SSDPTestMgr.this) {
                                if (adminState == eAdminState.E_AS_RUNNING)
                                    pendingStartAdmin = false;
                            }

                            // After a resume, a network notification is queued so the engine
                            // receives the current connection state again.
                            if (initialised) {
                                if (suspended) {
                                    resume();
                                    suspended = false;
                                    pendingNetworkNotification = true;
                                } else {
                                    // Does the processing inside the C++ code.
                                    doProcessing();
                                }
                            } else if (networkStateKnown && (SSDPTestMgr.this.activity != null)
                                    && (SSDPTestMgr.this.activity.getResources() != null)) {
                                // Requires a known network state and a live activity for the name
                                // and cache path; if create fails, the engine is destroyed and the
                                // attempt repeats on the next pass because initialised stays
                                // false.
                                String appName = SSDPTestMgr.this.activity.getResources().getString(R.string.app_name);
                                String cachePath = SSDPTestMgr.this.activity.getCacheDir().getAbsolutePath();
                                int rc = create(appName, cachePath);
                                if (rc == E_RC_OK) {
                                    initialised = true;
                                    // Sound and cache settings come from the engine's stored
                                    // values, so they follow any saved configuration.
                                    playSounds = getSoundEffectsOn();
                                    packetCacheSize = getIntValue(SSDPTestMgr.E_SVT_PACKET_CACHE_SIZE);
                                } else {
                                    destroy();
                                }
                            }
                        }

                        if (adminState != eAdminState.E_AS_STOPPED) {
                            // Keeps the passes one period apart: a pass that took 300 ms sleeps
                            // 700 ms, and one that took 1200 ms gives -200, so there is no sleep.
                            long actualPeriod = System.currentTimeMillis() - startTimeMs;
                            sleepMillisec(AT_PERIOD_MS - actualPeriod);
                        }
                    }

                    // Starting activity before we'd finished doing the stopping processing?
                    if (pendingStartAdmin) {
                        // A start recorded after the last STOPPING check would otherwise be lost,
                        // so startAdmin is called again and now finds STOPPED and launches a fresh
                        // thread.
                        pendingStartAdmin = false;
                        startAdmin();
                    } else if (mustDoExit) {
                        // Reached only when stopAdmin(true) was called and no activity started
                        // afterwards.
                        System.exit(0);
                    }
                }
            });
            adminThread.setPriority(Thread.MIN_PRIORITY);
            adminThread.start();

            // UI thread processing
            if (UIAdminTimer == null)
                UIAdminTimer = new Handler(Looper.getMainLooper());

            // The runnable reposts itself until it sees STOPPED, and startAdmin posts a new one on
            // each start from STOPPED.
            UIAdminTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UIProcessing();

                    if (adminState != eAdminState.E_AS_STOPPED)
                        UIAdminTimer.postDelayed(this, AT_PERIOD_MS);
                }
            }, AT_PERIOD_MS);
        } else if (adminState != eAdminState.E_AS_RUNNING) {
            // Only MUST_STOP or STOPPING can reach this branch, and the admin loop consumes the
            // flag.
            pendingStartAdmin = true;
        }
    }


    public synchronized void stopAdmin(boolean shutDownApp) {
        // Only a running admin can be stopped, so a call made while already stopping leaves
        // mustDoExit unchanged.
        if (adminState == eAdminState.E_AS_RUNNING) {
            adminState = eAdminState.E_AS_MUST_STOP;
            mustDoExit = shutDownApp;
        }
    }


    // Counts running activities; the admin runs while at least one is active.
    public void activityNotification(Activity activity, int screenID, boolean starting) {
        // The newest starting activity becomes the source of resources and strings, and a pending
        // exit is cancelled.
        if (starting) {
            this.activity = activity;
            ++activityCounter;
            mustDoExit = false;
        } else {
            // Leaving the test screen drops its delegate, so UIProcessing stops pushing screen
            // updates.
            if (screenID == SSDPTestMgr.TEST_SCREEN_ID)
                appDelegate = null;

            --activityCounter;
        }

        // Example: A starts (1), B starts (2), A stops (1), so the admin keeps running; B stops
        // (0), so the admin stops. startAdmin at a count above zero also cancels a stop in
        // progress.
        if (activityCounter > 0) {
            startAdmin();
        } else {
            // If the engine was never created, no stop is requested; the loop keeps running but
            // cannot create the engine while activity is null.
            this.activity = null;
            if (initialised)
                stopAdmin(false);
        }
    }


	protected static SSDPTestMgr getMgr(Activity activity)
	{
		if (mgr == null) {
			// The library must load before construction, because the constructor starts the admin
			// thread that calls the native methods; the activity argument is used only on the
			// first call.
			System.loadLibrary("native-lib");

			// One instance of these is what we want.
			mgr = new SSDPTestMgr(activity);
			networkMgr = new NetworkMgr(mgr);
		}

		return mgr;
	}

    public void UIProcessing()
    {
        // Runs on the main thread from the UI timer.
        if (initialised) {
            int connectionType = E_NCT_NONE;

            if (pendingNetworkNotification && (activity != null)) {
                // Every value other than WIFI or WAN is reported as no connection; only Wi-Fi is
                // logged at info severity.
                switch (networkMgr.connectionType) {
                    case E_NCT_WIFI:
                        diag(E_SDT_INFO, activity.getResources().getString(R.string.wifi_con), null);
                        connectionType = E_NCT_WIFI;
                        break;

                    case E_NCT_WAN:
                        diag(E_SDT_ERROR, activity.getResources().getString(R.string.wan_con), null);
                        connectionType = E_NCT_WAN;
                        break;

                    default:
                        diag(E_SDT_ERROR, activity.getResources().getString(R.string.no_con), null);
                        connectionType = E_NCT_NONE;
                        break;
                }

                networkConnectionNotification(connectionType, networkMgr.SSID, networkMgr.IPAddress, networkMgr.DNS);
                if (appDelegate != null)
                    appDelegate.updateScreenState();
                pendingNetworkNotification = false;
            }

            // Handle notifications from manager
            int numNotifications = getNumberOfNotifications();
            boolean textAltered = false;
            boolean playedSound = false;

            while (numNotifications > 0) {
                switch (getNextNotificationType()) {
                    case SSDPTestMgr.E_SNT_REPORT_PKT : {
                        // For a packet report, int 3 not equal to 0 means sent, string 1 and int 2
                        // print as "string:number", and string 0 is the packet text.
                        boolean sent = getNextNotificationIntValue(3) == 0 ? false : true;
                        // Each CRLF becomes a literal "\r\n" followed by a newline, so a blank
                        // line in the packet becomes the marker that truncateText searches for.
                        appendText(String.format("%s %s:%d :\n%s",
                                sent ? packetSentMsg : packetRecvMsg,
                                UTF8ToString(getNextNotificationStringValue(1)),
                                getNextNotificationIntValue(2),
                                UTF8ToString(getNextNotificationStringValue(0))).replaceAll("\r\n", "\\\\r\\\\n\n"));
                        textAltered = true;
                        // Only play one sound per pass - otherwise it's just noise!
                        if (playSounds && soundPoolReady && !playedSound) {
                            playedSound = true;
                            soundPool.play(sent ? sendSoundID : receiveSoundID, 0.25f, 0.25f, 0, 0, 1.0f);
                        }
                        break;
                    }
                    case SSDPTestMgr.E_SNT_DIAG_MSG :
                        String notificationMsg = UTF8ToString(getNextNotificationStringValue(0));
                        appendText(notificationMsg);
                        textAltered = true;
                        break;
                    default :
                        // Unknown message type ... just ignore for now.
                        break;
                }
                // Every entry is deleted, unknown types included, so the queue always advances.
                deleteNotification();
                --numNotifications;
            }

            // Trimming and the redraw happen at most once per pass, after the whole batch has been
            // handled.
            if (textAltered) {
                truncateText();
                if (appDelegate != null)
                    appDelegate.showScreenText();
            }
        }
    }


	// ==================================================
	// Accessor methods
	// ==================================================

	public void playError() {
		// Plays nothing if the samples have not loaded or sound effects are off.
		if (playSounds && soundPoolReady)
			soundPool.play(errorSoundID, 0.25f, 0.25f, 0, 0, 1.0f);
	}


	public byte [] getUUID() {
		// Returns a new random UUID on each call, in its 36-character text form encoded as UTF-8.
		return stringToUTF8(UUID.randomUUID().toString());
	}

	public void appendText(String text) {

		// Each entry is prefixed with the current date and time in the default locale format and
		// ends with a newline.
		screenText.append(DateFormat.getDateTimeInstance().format(new Date()));
		screenText.append(": ");
		screenText.append(text);
		screenText.append("\n");
	}

	public void truncateText() {

		// Trim the text at a packet boundary so that at most about packetCacheSize characters remain.
		if (packetCacheSize > 0) {
			int textLen = screenText.length();
			if (textLen > packetCacheSize) {
				String packetMarker = new String("\\r\\n\n\\r\\n\n");
				int index = 0;
				do {
					// Example: with a limit of 1000 and a length of 2500, and markers ending at
					// 800 and 1700, 800 leaves 1700 characters, so the search continues; 1700
					// leaves 800, so it stops there.
					index = screenText.indexOf(packetMarker, index);
					if (index != -1)
						index += packetMarker.length();

				} while ((index != -1) && ((textLen - index) > packetCacheSize));

				// If no marker leaves the text within the limit, the search ends at -1 and nothing
				// is removed; a marker at the very end is also skipped, so the whole log is never
				// deleted.
				if ((index != -1) && (index < textLen))
					screenText.delete(0, index-1);
			}
		}
	}


	public boolean listen(boolean start) {

		// Returns true only when the listening state actually changes; a repeated request, or a
		// call before the engine exists, returns false.
		if (!initialised)
			return false;

		if (start) {
			if (listening)
				return false;

			int rc = setValue(SSDPTestMgr.E_SVT_LISTEN, null, 1, 0, 0);
			if (rc == E_RC_OK) {
				if (activity != null) {
					diag(SSDPTestMgr.E_SDT_INFO, activity.getResources().getString(R.string.start_listen), null);
					// When the reply filter is on, the listen start message is followed by the
					// current filter, if the engine returns one.
					if (getIntValue(SSDPTestMgr.E_SVT_REPLY_FILTER_ON) != 0) {
						String filter = getReplyFilter();
						if (filter != null)
							diag(SSDPTestMgr.E_SDT_INFO, activity.getResources().getString(R.string.ip_filter), filter);
					}
				}
				listening = true;
				return true;
			} else {
				return false;
			}

		} else if (listening) {
			// Stopping is attempted only while listening, and the flag is cleared only when the
			// engine accepts the change.
			int rc = setValue(SSDPTestMgr.E_SVT_LISTEN, null, 0, 0, 0);
			if (rc == E_RC_OK) {
				if (activity != null)
					diag(SSDPTestMgr.E_SDT_INFO, activity.getResources().getString(R.string.stop_listen), null);
				listening = false;
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public String getServiceName() {
		// Single-valued settings are fetched with index -1; getValueAtIndex passes a caller-chosen
		// index.
		return getStringValue(SSDPTestMgr.E_SVT_SERVICE_NAME, -1);
	}

	public String getServiceType() {
		return getStringValue(SSDPTestMgr.E_SVT_SERVICE_TYPE, -1);
	}

	public boolean setServiceType(String serviceType) {
		// Settings are passed to the engine as text, numeric ones such as wait time and max age
		// included; true means the engine returned E_RC_OK.
		int rc = setValue(SSDPTestMgr.E_SVT_SERVICE_TYPE, serviceType, 0, 0, 0);
		return(rc == E_RC_OK) ? true : false;
	}

	public String getServiceDescURL() {
		return getStringValue(SSDPTestMgr.E_SVT_SERVICE_DESC_URL, -1);
	}

	public boolean setServiceDescURL(String url) {
		int rc = setValue(SSDPTestMgr.E_SVT_SERVICE_DESC_URL, url, 0, 0, 0);
		return (rc == E_RC_OK) ? true : false;
	}

	public String getMaxWaitTime() {
		return getStringValue(SSDPTestMgr.E_SVT_MAX_WAIT_TIME, -1);
	}

	public boolean setMaxWaitTime(String waitTime) {
		int rc = setValue(SSDPTestMgr.E_SVT_MAX_WAIT_TIME, waitTime, 0, 0, 0);
		return (rc == E_RC_OK) ? true : false;
	}


	public String getMaxAge() {
		return getStringValue(SSDPTestMgr.E_SVT_MAX_AGE, -1);
	}

	public boolean setMaxAge(String maxAge) {
		int rc = setValue(SSDPTestMgr.E_SVT_MAX_AGE, maxAge, 0, 0, 0);
		return (rc == E_RC_OK) ? true : false;
	}

	public String getNrOfSearchPackets() {
		return getStringValue(SSDPTestMgr.E_SVT_NR_OF_SEARCH_PACKETS, -1);
	}

	public boolean setNrOfSearchPackets(String nrOfPackets) {
		int rc = setValue(SSDPTestMgr.E_SVT_NR_OF_SEARCH_PACKETS, nrOfPackets, 0, 0, 0);
		return (rc == E_RC_OK) ? true : false;
	}


	public boolean getReplyFilterOn() {
		// Boolean settings are stored in the engine as ints: on is sent as 1, and any value other
		// than 0 reads as on.
		return getIntValue(SSDPTestMgr.E_SVT_REPLY_FILTER_ON) != 0;
	}

	public void setReplyFilterOn(boolean on) {
		// The engine's return code is ignored, so the caller cannot tell whether the change was
		// accepted.
		setValue(SSDPTestMgr.E_SVT_REPLY_FILTER_ON, null, (on) ? 1 : 0, 0, 0);
	}

	public String getReplyFilter() {
		return getStringValue(SSDPTestMgr.E_SVT_REPLY_IP_ADDR_FILTER, -1);
	}

	public boolean setReplyFilter(String replyFilter) {
		int rc = setValue(SSDPTestMgr.E_SVT_REPLY_IP_ADDR_FILTER, replyFilter, 0, 0, 0);
		return (rc == E_RC_OK) ? true : false;
	}

	public boolean getReplyToMSearchOn() {
		return getIntValue(SSDPTestMgr.E_SVT_REPLY_TO_MSEARCH) != 0;
	}

	public void setReplyToMSearchOn(boolean on) {
		setValue(SSDPTestMgr.E_SVT_REPLY_TO_MSEARCH, null, (on) ? 1 : 0, 0, 0);
	}

	public boolean getSendAliveOn() {
		return getIntValue(SSDPTestMgr.E_SVT_SEND_ALIVE) != 0;
	}

	public void setSendAliveOn(boolean on) {
		setValue(SSDPTestMgr.E_SVT_SEND_ALIVE, null, (on) ? 1 : 0, 0, 0);
	}

	public boolean getSendByeByeOn() {
		return getIntValue(SSDPTestMgr.E_SVT_SEND_BYEBYE) != 0;
	}

	public void setSendByeByeOn(boolean on) {
		setValue(SSDPTestMgr.E_SVT_SEND_BYEBYE, null, (on) ? 1 : 0, 0, 0);
	}

	public boolean getSoundEffectsOn() {
		return getIntValue(SSDPTestMgr.E_SVT_SOUND_EFFECTS_ON) != 0;
	}

	public void setSoundEffectsOn(boolean on) {
		// The local flag changes at once so that UIProcessing follows it without reading the
		// engine again.
		playSounds = on;
		setValue(SSDPTestMgr.E_SVT_SOUND_EFFECTS_ON, null, (on) ? 1 : 0, 0, 0);
	}


	public boolean sendMSearch() {
		// Exactly one of the three int flags is set, which picks M-SEARCH, alive or byebye.
		int rc = setValue(SSDPTestMgr.E_SVT_SEND, null, 1, 0, 0);
		return (rc == E_RC_OK) ? true : false;
	}

	public boolean sendAlive() {
		int rc = setValue(SSDPTestMgr.E_SVT_SEND, null, 0, 1, 0);
		return (rc == E_RC_OK) ? true : false;
	}

	public boolean sendByeBye() {
		int rc = setValue(SSDPTestMgr.E_SVT_SEND, null, 0, 0, 1);
		return (rc == E_RC_OK) ? true : false;
	}

	public String getValueAtIndex(int eValueType, int index) {
		return getStringValue(eValueType, index);
	}

	public boolean deleteValueAtIndex(int eValueType, int index) {
		// E_VOT_DELETE removes the entry at index from the list selected by eValueType.
		int rc = doOperationOnValue(eValueType, E_VOT_DELETE, index);
		return (rc == E_RC_OK) ? true : false;
	}


	protected byte[] stringToUTF8(String str) {
		// A null string gives a null byte array; the same holds in reverse for UTF8ToString.
		if (str != null) {
			try {
				return str.getBytes(utf8Charset);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	protected String UTF8ToString(byte[] utf8Bytes) {
		if (utf8Bytes != null) {
			try {
				return new String(utf8Bytes, utf8Charset);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}
}
