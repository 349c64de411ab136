/*
 * Runs the game on its own thread. run() measures the screen, tries to load the start slide, lets
 * the midlet initialise, then loops until running is cleared. Each pass, holding the canvas lock,
 * it handles an exit request, finishes a state switch, clamps the frame time, hands queued key
 * presses to the midlet and the active state, and updates unless paused; outside the lock it
 * repaints and sleeps 10 ms. Key events arrive on the system's event thread and are queued for the
 * loop, except releases, which are passed on at once. paint takes the same lock, so it cannot run
 * during a loop pass.
 */
package unnamed;

import com.garmevo.terrix.Application.GMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full screen canvas whose thread runs the game: state switches, keys, update and paint.
 */
public class GameCanvas extends Canvas implements Runnable {
    
    /**
     * Held state per GKEY_ code, indexed by gameKey's result, so every GKEY_ code must be below
     * 50.
     */
    static public boolean[] keyStates       = new boolean[50];
    /**
     * When set, the next loop pass releases the state left in GMidlet.pausedState and records the
     * new active state there.
     */
    static public boolean   switchRequested = false;
    static public boolean   running         = false;
    /**
     * While true the loop still drains keys and advances time but skips both updates; showNotify
     * acts only when it is set.
     */
    static public boolean   paused          = false;
    static public boolean   exitRequested   = false;
    /**
     * Sum of the clamped frame times in milliseconds.
     */
    static public int       totalTime       = 0;
    static public long      lastDtMs        = 0;
    static public long      lastTime        = 0;
    static public int       width           = 0;
    static public int       height          = 0;
    /**
     * -1 hides the start slide; 0 or more makes paint cover the whole screen with spriteImage.
     */
    static public int       spriteIndex     = -1;
    static public Image     spriteImage     = null;
    static public Thread    thread          = null;
    
    /**
     * Upper bound on one frame's dt in milliseconds.
     */
    static private int      frameTime       = 200;
    
    private GMidlet         midlet;
    /** Pressed keys waiting for the canvas thread, as pairs of device code and GKEY_ code. */
    private int[]           keyQueue        = new int[32];
    /**
     * Number of ints in keyQueue, two per press.
     */
    private int             queued          = 0;
    
    
    public GameCanvas( GMidlet midlet ) {
        this.midlet = midlet;
    }
    
    
    static public void setFrameTime( int ms ) {
        frameTime = ms;
    }
    
    
    /** Only ends the loop; destroyApp calls it on the canvas thread itself. */
    static public void stopThread() {
        running = false;
    }
    
    
    public void run() {
        width = getWidth();
        height = getHeight();
        
        // the start slides; MenuState steps through them
        try {
            // Any failure, including a missing resource, leaves spriteIndex at -1, so the slide is
            // never drawn.
            spriteImage = Image.createImage( "/sp0.png" );
            spriteIndex = 0;
        } catch( Throwable t ) {
            spriteIndex = -1;
        }
        
        // before running is set, so the synchronous activateState() in lInitapp returns at once
        midlet.lInitapp( this );
        running = true;
        // Taken after initialisation so its duration is not counted as the first frame's dt.
        lastTime = System.currentTimeMillis();
        
        while( running ) {
            synchronized( this ) {
                // Handled inside the lock, so destroyApp runs on this thread and cannot overlap a
                // paint.
                if( exitRequested ) {
                    running = false;
                    midlet.destroyApp( true );
                    return;
                }
                
                if( switchRequested ) {
                    GameState old = GMidlet.pausedState;
                    // pausedState still holds the previous state here; it is released only if it
                    // was loaded and differs from the new one, so switching to the same state
                    // keeps its data.
                    if( old != null && old != GMidlet.activeState && old.initialized ) {
                        old.release();
                        old.initialized = false;
                    }
                    if( GMidlet.activeState != null ) midlet.precacheState( GMidlet.activeState.key );
                    // Records the new state as the one to release at the next switch.
                    GMidlet.pausedState = GMidlet.activeState;
                    switchRequested = false;
                }
                
                long now = System.currentTimeMillis();
                int dt = (int)( now - lastTime );
                // With frameTime 200, a 1500 ms stall gives dt 200, so the game advances by at
                // most one frame's worth.
                if( dt > frameTime ) dt = frameTime;
                lastTime = now;
                lastDtMs = dt;
                totalTime += dt;
                
                int[] keys;
                // Copied and emptied under the queue's own lock, so the event thread can keep
                // queuing while these keys are handled.
                synchronized( keyQueue ) {
                    keys = new int[queued];
                    System.arraycopy( keyQueue, 0, keys, 0, queued );
                    queued = 0;
                }
                // The midlet sees each pair first; the active state gets it only when
                // lSuperKeypress returns false and the state is loaded.
                for( int i = 0; i < keys.length; i += 2 )
                    if( !midlet.lSuperKeypress( keys[i], keys[i + 1] ) && loaded() )
                        GMidlet.activeState.onKeyPress( keys[i], keys[i + 1] );
                
                if( !paused ) {
                    midlet.lSuperUpdate( dt );
                    if( loaded() ) GMidlet.activeState.update( dt );
                }
            }
            
            // serviceRepaints waits for paint to finish; it is called outside the lock because
            // paint takes that lock itself.
            repaint();
            serviceRepaints();
            // Gives the event thread time to deliver keys between passes.
            try { Thread.sleep( 10 ); } catch( InterruptedException e ) {}
        }
    }
    
    
    /**
     * True only when an active state exists and its load succeeded.
     */
    static private boolean loaded() {
        return GMidlet.activeState != null && GMidlet.activeState.initialized;
    }
    
    
    protected synchronized void paint( Graphics g ) {
        if( loaded() ) GMidlet.activeState.draw( g );
        midlet.lSuperDraw( g );
        
        // Drawn last, so while spriteIndex is 0 or more the slide hides the state and the midlet's
        // overlay.
        if( spriteIndex >= 0 && spriteImage != null ) {
            // Resets any clip left by the earlier drawing so the fill covers the full screen.
            g.setClip( 0, 0, width, height );
            g.setColor( 0 );
            g.fillRect( 0, 0, width, height );
            g.drawImage( spriteImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER );
        }
    }
    
    
    private int gameKey( int code ) {
        // Soft keys and number keys are mapped before getGameAction, so digits reach states as
        // GKEY_NUM codes even where a device also gives them a game action; KEY_NUM3 gives
        // GKEY_NUM0 + 3.
        if( code == -6 ) return GMidlet.GKEY_SOFTKEY1;
        if( code == -7 ) return GMidlet.GKEY_SOFTKEY2;
        if( code >= KEY_NUM0 && code <= KEY_NUM9 ) return GMidlet.GKEY_NUM0 + code - KEY_NUM0;
        if( code == KEY_STAR ) return GMidlet.GKEY_STAR;
        if( code == KEY_POUND ) return GMidlet.GKEY_HASH;
        
        int action;
        try {
            action = getGameAction( code );
        } catch( IllegalArgumentException e ) {
            return GMidlet.GKEY_NONE;
        }
        switch( action ) {
            case UP:     return GMidlet.GKEY_UP;
            case DOWN:   return GMidlet.GKEY_DOWN;
            case LEFT:   return GMidlet.GKEY_LEFT;
            case RIGHT:  return GMidlet.GKEY_RIGHT;
            case FIRE:   return GMidlet.GKEY_FIRE;
            case GAME_A: return GMidlet.GKEY_GAME_A;
            case GAME_B: return GMidlet.GKEY_GAME_B;
            case GAME_C: return GMidlet.GKEY_GAME_C;
            case GAME_D: return GMidlet.GKEY_GAME_D;
        }
        return GMidlet.GKEY_NONE;
    }
    
    
    protected void keyPressed( int code ) {
        int key = gameKey( code );
        // Set at once on the event thread so polling sees the key before the queue is drained.
        keyStates[key] = true;
        synchronized( keyQueue ) {
            // A full queue drops the press: its 32 ints hold 16 presses per frame, while keyStates
            // is still set.
            if( queued < keyQueue.length ) {
                keyQueue[queued++] = code;
                keyQueue[queued++] = key;
            }
        }
    }
    
    
    protected void keyReleased( int code ) {
        int key = gameKey( code );
        keyStates[key] = false;
        // Not queued: the midlet gets the release directly on the event thread, outside the canvas
        // lock.
        midlet.lSuperKeyrelease( code, key );
    }
    
    
    protected void hideNotify() {
        midlet.pauseApp();
    }
    
    
    protected void showNotify() {
        // Resumes only after a pause, then gives a loaded active state onResume with GKEY_NONE.
        if( !paused ) return;
        midlet.startApp();
        if( loaded() ) GMidlet.activeState.onResume( GMidlet.GKEY_NONE );
    }
}
