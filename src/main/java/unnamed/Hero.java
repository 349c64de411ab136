package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text box (kind 1): the lines of its text, split at '$', from the scroll line down to the
 * screen's bottom.
 */
public final class Hero extends Item {
    
    public int          scroll;
    private String[]    lines;
    
    
    public Hero( int id, int x, int y, String text, int action ) {
        // text must not be null.
        super( id, 1, x, y, text, action );
        
        // One more line than there are '$': "a$b$" gives 3 lines, the last empty.
        int n = 1;
        for( int i = text.indexOf( '$' ); i >= 0; i = text.indexOf( '$', i + 1 ) ) n++;
        lines = new String[n];
        int s = 0;
        for( int i = 0; i < n; i++ ) {
            int e = text.indexOf( '$', s );
            if( e < 0 ) e = text.length();
            lines[i] = text.substring( s, e );
            s = e + 1;
        }
    }
    
    
    /** By d lines, within the text. */
    public final void scroll( int d ) {
        // Clamped to 0..lines.length - 1, so the last line stays on screen.
        scroll = Math.max( 0, Math.min( lines.length - 1, scroll + d ) );
    }
    
    
    public void draw( Graphics g, boolean focus ) {
        int h = g.getFont().getHeight();
        g.setColor( 0xFFFFFF );
        // Only the lines are drawn: no attachments and no focus marker.
        for( int i = scroll, ly = y; i < lines.length && ly < GameCanvas.height; i++, ly += h )
            g.drawString( lines[i], x, ly, Graphics.LEFT | Graphics.TOP );
    }
}
