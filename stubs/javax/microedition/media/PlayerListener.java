package javax.microedition.media;

/**
 * Stand-in for the MMAPI interface: MicroEmulator's lacks STOPPED_AT_TIME, which MenuState
 * reads. The other values are the host's own, so its players' events still match.
 */
public interface PlayerListener {
    /**
     * Unlike the MMAPI interface, no STARTED, CLOSED, ERROR or other event names are declared
     * here.
     */
    String STOPPED          = "stopped";
    String STOPPED_AT_TIME  = "stoppedAtTime";
    String END_OF_MEDIA     = "endOfMedia";
    
    void playerUpdate( Player player, String event, Object eventData );
}
