package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map runtime: the text map's texts, backdrops, scenes, items and nodes, and the active
 * scene with its cursor.
 * <p>
 * Map lines, fields split by single spaces, '#' starts a comment:
 * <pre>
 * t ID TEXT                            TEXT runs to the line's end; '$' breaks a line
 * b N IMAGE                            backdrop N
 * s SCENE SOFT1 SOFT2 LABEL1 LABEL2    soft key actions and the text ids of their labels
 * i ID KIND SCENE X Y TEXT ACTION      KIND 0 Item, 1 Hero, 2 Guard, 5 Enemy
 * n SCENE TYPE X Y [PX PY ...]         a node of a level scene
 * </pre>
 * An action of 0..99 opens that scene, 100 and above waits in nextAction(), -1 is none.
 */
public final class World {
    
    /**
     * -1 means no action and no label, so a scene without an 's' line has dead soft keys.
     */
    static private final int[] NO_KEYS = { -1, -1, -1, -1 };
    
    public Cursor       cursor      = new Cursor();
    public boolean      inputLocked = false;
    public boolean      showHud     = false;
    public NodeData[]   nodes       = null;
    
    private Hashtable   texts       = new Hashtable();
    private Hashtable   backdrops   = new Hashtable();
    /** Per scene: soft key 1 and 2 actions, then their label text ids. */
    private Hashtable   scenes      = new Hashtable();
    /** Per scene, a Vector of its items or nodes in map order. */
    private Hashtable   sceneItems  = new Hashtable();
    private Hashtable   sceneNodes  = new Hashtable();
    private int         scene       = -1;
    private int[]       softKeys    = NO_KEYS;
    /**
     * 0 means no command waits.
     */
    private int         pending     = 0;
    
    
    public final void loadMap( String name ) {
        String map;
        try {
            ResourceStream in = new ResourceStream( name );
            // available() is the whole resource, since ResourceStream holds every byte.
            byte[] data = new byte[in.available()];
            in.read( data, 0, data.length );
            map = new String( data, "UTF-8" );
        } catch( IOException e ) {
            // A map that cannot be read leaves the world empty.
            return;
        }
        
        for( int s = 0, e; s < map.length(); s = e + 1 ) {
            e = map.indexOf( '\n', s );
            if( e < 0 ) e = map.length();
            // trim also drops a '\r' and a text's trailing spaces.
            String line = map.substring( s, e ).trim();
            // Blank lines are skipped; '#' counts only at the start of a line.
            if( line.length() > 0 && line.charAt( 0 ) != '#' ) parse( line );
        }
    }
    
    
    private void parse( String line ) {
        char c = line.charAt( 0 );
        boolean named = c == 't' || c == 'b';
        
        // split at single spaces; a text or image name is the rest of the line
        Vector fields = new Vector();
        int s = 0;
        // Named lines stop splitting after two fields, so "t 7 Hello there" keeps "Hello there"
        // whole. Two spaces in a row give an empty field, which parseInt rejects.
        for( int e; ( !named || fields.size() < 2 ) && ( e = line.indexOf( ' ', s ) ) >= 0; s = e + 1 )
            fields.addElement( line.substring( s, e ) );
        fields.addElement( line.substring( s ) );
        
        int[] v = new int[fields.size()];
        // Field 0 is the letter; field 2 of a named line stays text.
        for( int i = 1; i < v.length && !( named && i == 2 ); i++ )
            v[i] = Integer.parseInt( (String) fields.elementAt( i ) );
        
        switch( c ) {
            case 't':
                // A later line with the same id replaces the earlier one.
                texts.put( new Integer( v[1] ), fields.elementAt( 2 ) );
              break;
              
            case 'b':
                backdrops.put( new Integer( v[1] ), fields.elementAt( 2 ) );
              break;
              
            case 's':
                // An 's' line needs all six fields or indexing throws.
                scenes.put( new Integer( v[1] ), new int[]{ v[2], v[3], v[4], v[5] } );
              break;
              
            case 'i':
                // A text id of -1 gives null text, which a Hero cannot take.
                String text = v[6] < 0 ? null : text( v[6] );
                Item item;
                // Any other kind becomes a plain Item of kind 0.
                if( v[2] == 1 )         item = new Hero( v[1], v[4], v[5], text, v[7] );
                else if( v[2] == 2 )    item = new Guard( v[1], v[4], v[5], text, v[7] );
                else if( v[2] == 5 )    item = new Enemy( v[1], v[4], v[5], text, v[7] );
                else                    item = new Item( v[1], 0, v[4], v[5], text, v[7] );
                // Map order here is the cursor's order.
                list( sceneItems, v[3] ).addElement( item );
              break;
              
            case 'n':
                NodeData d = new NodeData();
                d.type = v[2];
                d.x = v[3];
                d.y = v[4];
                // Pairs after Y; an odd trailing number is ignored, so 9 fields give 2 points.
                int points = ( v.length - 5 ) / 2;
                if( points > 0 ) {
                    d.pathX = new int[points];
                    d.pathY = new int[points];
                    for( int i = 0; i < points; i++ ) {
                        d.pathX[i] = v[5 + 2 * i];
                        d.pathY[i] = v[6 + 2 * i];
                    }
                }
                list( sceneNodes, v[1] ).addElement( d );
              break;
        }
    }
    
    
    static private Vector list( Hashtable table, int scene ) {
        Vector v = (Vector) table.get( new Integer( scene ) );
        // Creates an empty entry, so callers never get null.
        if( v == null ) table.put( new Integer( scene ), v = new Vector() );
        return v;
    }
    
    
    public final char[] readText( int id ) {
        // The id needs a 't' line, or this throws.
        return text( id ).toCharArray();
    }
    
    
    private String text( int id ) {
        return (String) texts.get( new Integer( id ) );
    }
    
    
    public final Backdrop loadBackdrop( int n ) {
        try {
            return new Backdrop( Image.createImage( (String) backdrops.get( new Integer( n ) ) ) );
        } catch( IOException e ) {
            return null;
        }
    }
    
    
    public final void activateScene( int n ) {
        scene = n;
        softKeys = (int[]) scenes.get( new Integer( n ) );
        if( softKeys == null ) softKeys = NO_KEYS;
        
        Vector items = list( sceneItems, n ), slots = new Vector();
        for( int i = 0; i < items.size(); i++ )
            if( ( (Item) items.elementAt( i ) ).kind != 0 ) slots.addElement( items.elementAt( i ) );
        cursor.slots = null;
        if( slots.size() > 0 ) slots.copyInto( cursor.slots = new Item[slots.size()] );
        cursor.index = 0;
        
        Vector v = list( sceneNodes, n );
        // Replaced for each scene; empty when the scene has no nodes.
        v.copyInto( nodes = new NodeData[v.size()] );
    }
    
    
    public final Item getItem( int id ) {
        // Searches every scene; with an id used twice, which item is found depends on hash order.
        for( Enumeration e = sceneItems.elements(); e.hasMoreElements(); ) {
            Vector items = (Vector) e.nextElement();
            for( int i = 0; i < items.size(); i++ )
                if( ( (Item) items.elementAt( i ) ).id == id ) return (Item) items.elementAt( i );
        }
        return null;
    }
    
    
    /**
     * 2 runs the focused item's action, 4 and 5 scroll a focused Hero or move the cursor, 8 and 9
     * run the scene's soft key actions.
     */
    public final void performAction( int a ) {
        // While locked, every action is dropped.
        if( inputLocked ) return;
        
        Item focus = cursor.slots == null ? null : cursor.slots[cursor.index];
        if( a == 2 && focus != null ) {
            run( focus.action );
        } else if( a == 4 || a == 5 ) {
            // While a Hero has focus, 4 and 5 scroll it and the cursor stays.
            if( focus instanceof Hero ) ( (Hero) focus ).scroll( a == 4 ? -1 : 1 );
            else if( focus != null )
                cursor.index = ( cursor.index + ( a == 4 ? cursor.slots.length - 1 : 1 ) ) % cursor.slots.length;
        } else if( a == 8 || a == 9 ) {
            run( softKeys[a - 8] );
        }
    }
    
    
    private void run( int action ) {
        // A second command before nextAction replaces the first; negative actions do nothing.
        if( action >= 100 ) pending = action;
        else if( action >= 0 ) activateScene( action );
    }
    
    
    /** The pending command, then 0. */
    public final int nextAction() {
        int a = pending;
        pending = 0;
        return a;
    }
    
    
    public final void update( int dt ) {
        // Only the active scene's items animate.
        Vector items = list( sceneItems, scene );
        for( int i = 0; i < items.size(); i++ ) ( (Item) items.elementAt( i ) ).update( dt );
    }
    
    
    public final void draw( Graphics g ) {
        Item focus = cursor.slots == null ? null : cursor.slots[cursor.index];
        Vector items = list( sceneItems, scene );
        for( int i = 0; i < items.size(); i++ ) {
            Item item = (Item) items.elementAt( i );
            item.draw( g, item == focus );
        }
        
        // Soft key labels show only with showHud.
        if( !showHud ) return;
        g.setColor( 0xFFFFFF );
        if( softKeys[2] >= 0 )
            g.drawString( text( softKeys[2] ), 2, GameCanvas.height - 2, Graphics.LEFT | Graphics.BOTTOM );
        if( softKeys[3] >= 0 )
            g.drawString( text( softKeys[3] ), GameCanvas.width - 2, GameCanvas.height - 2, Graphics.RIGHT | Graphics.BOTTOM );
    }
    
    
    public final void release() {
        // Nothing that needs the tables works afterwards; PlayState builds a new World on each
        // load.
        texts = backdrops = scenes = sceneItems = sceneNodes = null;
        cursor.slots = null;
        nodes = null;
    }
}
