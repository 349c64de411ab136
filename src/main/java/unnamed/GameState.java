package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. States are registered with GMidlet and switched by the canvas thread.
 */
public abstract class GameState {
    
    public int          key;
    public GameState    nextState;
    /**
     * Checked by the canvas before every key, update and draw of the state; cleared after release.
     */
    public boolean      initialized;
    
    
    /** Once, when the state is registered. */
    abstract public boolean initialize();
    
    /** When the state becomes active; initialized holds the result. */
    abstract public boolean load();
    
    /** When another state takes over, or at exit. */
    abstract public void    release();
    
    abstract public void    onPause();
    abstract public void    onResume( int key );
    /**
     * src is the device key code, keyCode its GKEY_ code.
     */
    abstract public void    onKeyPress( int src, int keyCode );
    /**
     * dt is in ms, at most the canvas frame time.
     */
    abstract public void    update( int dt );
    abstract public void    draw( Graphics g );
}
