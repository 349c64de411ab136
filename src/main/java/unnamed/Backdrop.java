/*
 * Tiles one image from the screen's top-left corner until GameCanvas's width and height are
 * covered.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image tiled over the screen.
 */
public final class Backdrop {
    public Image image;
    
    
    public Backdrop( Image image ) {
        this.image = image;
    }
    
    
    public final void draw( Graphics g ) {
        // Steps by the image's own size, so the last column and row may reach past the screen's
        // edge.
        for( int x = 0; x < GameCanvas.width; x += image.getWidth() )
            for( int y = 0; y < GameCanvas.height; y += image.getHeight() )
                g.drawImage( image, x, y, Graphics.LEFT | Graphics.TOP );
    }
}
