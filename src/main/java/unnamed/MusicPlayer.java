/*
 * Plays one sound resource through a single static Player shared by all instances, so starting any
 * instance first stops whatever is playing. The constructor opens a ResourceStream and picks a
 * MIME type from the extension. play rewinds that stream and plays it once, and stop shuts the
 * current player down.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
    
    static private Player player;
    private String type = "";
    private ResourceStream is;
    
    
    public MusicPlayer( String id, int mode ) {
        open( id );
    }
    
    
    private void open( String locator ) {
        stopPlayer();
        try {
            is = new ResourceStream( locator );

            // The extension is taken from the first dot. Without a dot the type stays empty, and
            // only .mid and .amr are recognised.
            int s = locator.indexOf( "." );

            if( s == -1 ) return;

            String sub = locator.substring( s );


            if( sub.compareTo( ".mid" ) == 0 ) {
                type = "audio/midi";
            } else if( sub.compareTo( ".amr" ) == 0 ) {
                type = "audio/amr";
            }

        } catch( Exception e ) {
        }
    }
    
    
    public final void play() {
        try {
            stopPlayer();
                        
            // The stream is rewound so that every play starts from the beginning of the resource.
            is.reset();
            player = Manager.createPlayer( is, type );
            player.setLoopCount(1);
            player.start();

        } catch( Exception e ) {
        }
    }

    
    public final void stop() {
        stopPlayer();
    }
    
    
    /**
     * Stops, rewinds, deallocates and closes the shared player; each failure is caught so that
     * shutdown continues.
     */
    static private void stopPlayer() {
        if( player == null ) return;
        
        try { 
            player.stop();
            try {
                player.setMediaTime( 0 );
            } catch( Exception e ) {
            }
        } catch( Exception e ) {
        }
        try { 
            player.deallocate();
            player.close();
        } catch( Exception e ) {
            player = null;
        }
    }
}
