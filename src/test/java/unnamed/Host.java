package unnamed;

import com.garmevo.terrix.Application.GMidlet;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet in MicroEmulator, headless and with an in-memory RMS, once for each
 * test class (Surefire gives every class its own JVM), and drives it through the canvas keys.
 */
public abstract class Host {
    
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    
    static void start() {
        // The system class loader lets the test read the same GMidlet and GameCanvas statics that
        // the running MIDlet writes.
        Headless.main( new String[]{ "--usesystemclassloader", "unnamed.CovertOpsMidlet" } );
        // switchRequested must also be clear, or a key sent now could reach a state that is still
        // switching in.
        waitFor( () -> GMidlet.activeState instanceof MenuState && GMidlet.activeState.initialized
                       && !GameCanvas.switchRequested );
    }
    
    
    static void waitFor( BooleanSupplier condition ) {
        // The deadline is ten seconds. A condition still false then fails the test.
        long end = System.currentTimeMillis() + 10000;
        while( !condition.getAsBoolean() ) {
            assertTrue( "timed out", System.currentTimeMillis() < end );
            try { Thread.sleep( 10 ); } catch( InterruptedException e ) {}
        }
    }
    
    
    /** Waits until the canvas thread has run a few frames, so queued keys are handed out. */
    static void settle() {
        int t = GameCanvas.totalTime;
        // Compares with the value read when the call began, so the canvas time must move on by
        // more than 50.
        waitFor( () -> GameCanvas.totalTime > t + 50 );
    }
    
    
    static void press( int code ) {
        GMidlet.canvas.keyPressed( code );
        GMidlet.canvas.keyReleased( code );
        settle();
    }
}
