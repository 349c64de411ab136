package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An on/off switch (kind 2): property 1 is its state, 0 on and 1 off; property 5 is the focus
 * animation frame 1..6.
 */
public final class Guard extends Item {
    
    public Guard( int id, int x, int y, String text, int action ) {
        super( id, 2, x, y, text, action );
    }
    
    
    /**
     * Moves the focus marker right by props[5], set through property id 2 << 24 | 5.
     */
    protected int focusFrame() {
        return props[5];
    }
    
    
    public void draw( Graphics g, boolean focus ) {
        super.draw( g, focus );
        g.setColor( 0xFFFFFF );
        // A filled box shows on (0), an outline off; it sits 90 px right of the item.
        if( props[1] == 0 ) g.fillRect( x + 90, y + 2, 10, 10 );
        else g.drawRect( x + 90, y + 2, 10, 10 );
    }
}
