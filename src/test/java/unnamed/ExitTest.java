/*
 * Selects Exit from the started menu and checks that teardown stops the canvas thread and nulls
 * the canvas, the MIDlet and the menu's world.
 */
package unnamed;

import com.garmevo.terrix.Application.GMidlet;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExitTest extends Host {
    
    @Test
    public void exitEndsTheMidletThroughItsTeardown() {
        start();
        press( FIRE );
        press( FIRE );
        Thread thread = GameCanvas.thread;
        MenuState menu = (MenuState) GMidlet.activeState;
        
        press( UP );
        // Only keyPressed is called here, because press would go on to call keyReleased and settle
        // on the canvas that the teardown sets to null.
        GMidlet.canvas.keyPressed( FIRE );
        waitFor( () -> !thread.isAlive() );
        assertFalse( GameCanvas.running );
        assertNull( GMidlet.canvas );
        assertNull( GMidlet.instance );
        assertNull( "the menu was released", menu.world );
    }
}
