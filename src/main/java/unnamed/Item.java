package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A map item (kind 0) and the base of the others: its text and the actors attached to it.
 */
public class Item {
    
    public int      id;
    public int      kind;
    public int      x;
    public int      y;
    public int      action;
    public String   text;
    public Actor    attachment;
    /** Set through property ids kind << 24 | index. */
    public int[]    props = new int[8];
    private int     animTime;
    
    
    public Item( int id, int kind, int x, int y, String text, int action ) {
        this.id = id;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.text = text;
        this.action = action;
    }
    
    
    /**
     * The first actor becomes the head that update and draw walk from.
     */
    public final void attach( Actor a ) {
        if( attachment == null ) attachment = a;
        else a.link( attachment, true );
    }
    
    
    /** Ignored unless the id's kind, its top byte, is this item's. */
    public final void setProperty( int id, int v ) {
        // The low 24 bits index props, so 0..7; a larger index throws. For example 2 << 24 | 1
        // sets a Guard's on/off state.
        if( id >> 24 == kind ) props[id & 0xFFFFFF] = v;
    }
    
    
    public final void sendCommand( int id, int v ) {
        setProperty( id, v );
    }
    
    
    /** Steps the attached actors' frames every 100 ms. */
    public void update( int dt ) {
        animTime += dt;
        if( animTime < 100 ) return;
        // Reset rather than reduced: with dt 150 there is one step and 50 ms are dropped.
        animTime = 0;
        for( Actor a = attachment; a != null; a = a.next )
            if( a.animFrameCount > 0 ) a.animFrame = ( a.animFrame + 1 ) % a.animFrameCount;
    }
    
    
    /** The marker's offset while focused. */
    protected int focusFrame() {
        return 0;
    }
    
    
    public void draw( Graphics g, boolean focus ) {
        int ax = x;
        g.setColor( 0xFFFFFF );
        if( text != null ) {
            g.drawString( text, x, y, Graphics.LEFT | Graphics.TOP );
            // Attachments start 4 px right of the text.
            ax += g.getFont().stringWidth( text ) + 4;
        }
        for( Actor a = attachment; a != null; a = a.next )
            if( a.anim != null ) {
                g.drawImage( a.anim[a.animFrame % a.anim.length], ax, y, Graphics.LEFT | Graphics.TOP );
                // Steps by frame 0's width whatever frame is shown.
                ax += a.anim[0].getWidth() + 4;
            }
        if( focus ) {
            g.setColor( 0xFFFF00 );
            // The marker sits 14 px left of x; focus frame 6 brings it to 8 px left.
            g.fillRect( x - 14 + focusFrame(), y + 3, 6, 6 );
        }
    }
}
