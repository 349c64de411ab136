/*
 * Runs the three stealth levels as a phase machine. load builds a World from the map and starts
 * the kept or first level in the STORY phase; startLevel turns the active scene's nodes into the
 * hero, a chain of guards linked through next, and the exit. Fire advances STORY to PLAY, CAUGHT
 * to a restart, CLEAR to the next level's story and COMPLETE to the menu; soft key 2 pauses, and
 * from the pause goes to the menu. update acts only in PLAY: guards walk their paths, the hero
 * walks by the held direction key, then sight and the exit are checked. Actor x and y are centres
 * in pixels, and stateTime keeps the sub-pixel remainder of movement.
 */
package unnamed;

import com.garmevo.terrix.Application.GMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game. Levels 1..3 are the map's scenes 10..12: node 0 the hero's start, guards walking
 * their paths, and the exit. A guard that sees the hero catches it; the hero at the exit clears
 * the level, and the next one is kept in the record store "progress".
 */
public final class PlayState extends GameState {
    
    /** 0..2, read by Actor for the guards' speeds. */
    static public int           difficulty      = 1;
    /**
     * When true, load starts at readProgress()'s level instead of level 0.
     */
    static public boolean       continueGame    = false;
    /** Level, paused, caught, level clear, mission complete, resume, menu. */
    static public char[][]      menuLabels      = null;
    /** One page for each level, then caught and paused; wrapped lines. */
    static public char[][][]    hintLines       = null;
    /**
     * One page for each level, indexed by level.
     */
    static public char[][][]    storyLines      = null;
    
    /**
     * Values of phase; PAUSED keeps the interrupted phase in pausedPhase.
     */
    static public final int     STORY           = 0;
    static public final int     PLAY            = 1;
    static public final int     CAUGHT          = 2;
    static public final int     CLEAR           = 3;
    static public final int     COMPLETE        = 4;
    static public final int     PAUSED          = 5;
    
    /** Steps of facings 0 up, 1 right, 2 down, 3 left. */
    static private final int[]  DX              = { 0, 1, 0, -1 };
    static private final int[]  DY              = { -1, 0, 1, 0 };
    /**
     * Pixels per 100 ms: with dt 50, walk adds 6 * 50 = 300 to stateTime and moves 3 px.
     */
    static private final int    HERO_SPEED      = 6;
    /**
     * Shared by every hero and loaded on the first call that succeeds.
     */
    static private Image[]      heroFrames      = null;
    
    public CovertOpsMidlet      midlet;
    public World                world;
    public int                  level;
    public int                  phase;
    private int                 pausedPhase;
    public Actor                hero;
    /** The first guard of the level's chain. */
    public Actor                guards;
    public int                  exitX;
    public int                  exitY;
    private MusicPlayer         music;
    
    
    public PlayState( CovertOpsMidlet midlet ) {
        this.midlet = midlet;
    }
    
    
    /** A hero: its two frames are the halves of /hero.png. */
    static public Actor createSpawnActor() {
        // A failed load leaves heroFrames null, so the hero has no frames to draw and the next
        // call tries again.
        if( heroFrames == null ) try {
            Image strip = Image.createImage( "/hero.png" );
            // A 64 px wide strip gives two 32 px frames, cut at x 0 and x 32.
            int w = strip.getWidth() / 2;
            heroFrames = new Image[]{ Image.createImage( strip, 0, 0, w, strip.getHeight(), Sprite.TRANS_NONE ),
                                      Image.createImage( strip, w, 0, w, strip.getHeight(), Sprite.TRANS_NONE ) };
        } catch( IOException e ) {}
        
        Actor a = new Actor( null );
        a.configure( 0, 0, heroFrames, 2, 0 );
        a.speed = HERO_SPEED;
        return a;
    }
    
    
    static public void resetProgress() {
        saveProgress( 0 );
    }
    
    
    /**
     * Keeps the level as the single byte of record 1, the first record added to a new store; any
     * failure is ignored.
     */
    static private void saveProgress( int level ) {
        try {
            RecordStore rs = RecordStore.openRecordStore( "progress", true );
            byte data[] = { (byte) level };
            if( rs.getNumRecords() == 0 ) rs.addRecord( data, 0, 1 );
            else rs.setRecord( 1, data, 0, 1 );
            rs.closeRecordStore();
        } catch( Exception e ) {}
    }
    
    
    /** The kept level, 0 when none is kept. */
    static public int readProgress() {
        try {
            // Without create, a missing store throws, and the catch turns that into level 0.
            RecordStore rs = RecordStore.openRecordStore( "progress", false );
            int level = rs.getRecord( 1 )[0];
            rs.closeRecordStore();
            return level;
        } catch( Exception e ) {
            return 0;
        }
    }
    
    
    public final boolean initialize() {
        return true;
    }
    
    
    public final boolean load() {
        world = new World();
        world.loadMap( "/covertops.mmf" );
        startLevel( continueGame ? readProgress() : 0, STORY );
        return true;
    }
    
    
    /** Places the level's hero, guards and exit, and plays its tune with music on. */
    public final void startLevel( int n, int phase ) {
        level = n;
        this.phase = phase;
        // Level n is scene 10 + n, so level 2 uses scene 12.
        world.activateScene( 10 + n );
        // Cleared so the chain holds only this level's guards; a restart rebuilds everything from
        // the nodes.
        guards = null;
        
        for( int i = 0; i < world.nodes.length; i++ ) {
            NodeData d = world.nodes[i];
            // Type 0 is the hero's start, 4 the exit, and any other type a guard.
            if( d.type == 0 ) {
                hero = createSpawnActor();
                // The node's x and y are a 32 px cell's top-left, and 16 moves to its centre: a
                // node at 64, 32 puts the hero at 80, 48.
                hero.x = d.x + 16;
                hero.y = d.y + 16;
            } else if( d.type == 4 ) {
                exitX = d.x + 16;
                exitY = d.y + 16;
            } else {
                Actor guard = new Actor( d );
                // The first guard heads the chain; each later guard is linked to that head.
                if( guards == null ) guards = guard;
                else guard.link( guards, true );
            }
        }
        
        if( MenuState.musicOn ) {
            // The tune is named by the 1-based level: level 0 plays /1.mid.
            music = new MusicPlayer( "/" + ( n + 1 ) + ".mid", 0 );
            music.play();
        }
    }
    
    
    public final void release() {
        if( music != null ) music.stop();
        music = null;
        world.release();
        world = null;
        hero = guards = null;
    }
    
    
    public final void onPause() {
        // A second pause would overwrite pausedPhase with PAUSED and lock the game in the pause.
        if( phase == PAUSED ) return;
        pausedPhase = phase;
        phase = PAUSED;
    }
    
    
    public final void onResume( int key ) {
    }
    
    
    public final void onKeyPress( int src, int keyCode ) {
        if( phase == PAUSED ) {
            // Fire or soft key 1 restores the phase that was paused; soft key 2 leaves for the
            // menu.
            if( keyCode == GMidlet.GKEY_FIRE || keyCode == GMidlet.GKEY_SOFTKEY1 ) phase = pausedPhase;
            else if( keyCode == GMidlet.GKEY_SOFTKEY2 ) midlet.activateState( CovertOpsMidlet.STATE_MENU, true );
        } else if( keyCode == GMidlet.GKEY_SOFTKEY2 ) {
            onPause();
        } else if( keyCode == GMidlet.GKEY_FIRE ) {
            // Each fire press advances the phase once; a restart after CAUGHT goes straight to
            // PLAY and skips the story.
            if( phase == STORY ) phase = PLAY;
            else if( phase == CAUGHT ) startLevel( level, PLAY );
            else if( phase == CLEAR ) startLevel( level + 1, STORY );
            else if( phase == COMPLETE ) midlet.activateState( CovertOpsMidlet.STATE_MENU, true );
        }
    }
    
    
    public final void update( int dt ) {
        if( phase != PLAY ) return;
        
        // Guards move before the hero, and sight is tested once both have moved.
        for( Actor a = guards; a != null; a = a.next ) patrol( a, dt );
        
        // One direction per frame, chosen in the order up, right, down, left; -1 when none is
        // held.
        int f = midlet.isKeyPressed( GMidlet.GKEY_UP ) ? 0 : midlet.isKeyPressed( GMidlet.GKEY_RIGHT ) ? 1
              : midlet.isKeyPressed( GMidlet.GKEY_DOWN ) ? 2 : midlet.isKeyPressed( GMidlet.GKEY_LEFT ) ? 3 : -1;
        if( f >= 0 ) {
            // up to 8 px from the screen's edges
            int room = f == 0 ? hero.y - 8 : f == 1 ? GameCanvas.width - 8 - hero.x
                     : f == 2 ? GameCanvas.height - 8 - hero.y : hero.x - 8;
            walk( hero, f, room, dt );
        }
        
        // The first guard that sees the hero ends the frame, so the exit is not reached in the
        // same frame.
        for( Actor a = guards; a != null; a = a.next )
            if( sees( a, hero ) ) {
                phase = CAUGHT;
                if( MenuState.vibrateOn ) GMidlet.display.vibrate( 250 );
                return;
            }
        
        // Within 16 px of the exit's centre on both axes.
        if( Math.abs( hero.x - exitX ) <= 16 && Math.abs( hero.y - exitY ) <= 16 ) {
            // Only levels 0 and 1 save the next level; clearing level 2 gives COMPLETE and leaves
            // the kept level at 2.
            if( level < 2 ) saveProgress( level + 1 );
            phase = level < 2 ? CLEAR : COMPLETE;
        }
    }
    
    
    /** Moves a in facing f by speed * dt / 100 pixels, the remainder kept, at most max. */
    static private void walk( Actor a, int f, int max, int dt ) {
        a.facing = f;
        // speed 6 with dt 30 adds 180: 1 px moves and 80 remains; the next such frame has 260, so
        // 2 px move and 60 remain.
        a.stateTime += a.speed * dt;
        int d = Math.min( a.stateTime / 100, max );
        a.stateTime %= 100;
        a.x += DX[f] * d;
        a.y += DY[f] * d;
    }
    
    
    /** Walks towards the waypoint, x first, and takes the next one, looping, once there. */
    static public void patrol( Actor a, int dt ) {
        // A negative waypoint stops the actor in place.
        if( a.waypoint < 0 ) return;
        
        // Path points are centres, like the actor's x and y.
        int tx = a.pathX[a.waypoint] - a.x, ty = a.pathY[a.waypoint] - a.y;
        // On arrival the actor takes the next point, wrapping to 0 after the last, and does not
        // move in that frame; passing the distance as max stops it on the point without
        // overshooting.
        if( tx == 0 && ty == 0 ) a.waypoint = ( a.waypoint + 1 ) % a.pathX.length;
        else if( tx != 0 ) walk( a, tx > 0 ? 1 : 3, Math.abs( tx ), dt );
        else walk( a, ty > 0 ? 2 : 0, Math.abs( ty ), dt );
    }
    
    
    /** The hero ahead of the guard in its facing, within its view range and 16 px to a side. */
    static public boolean sees( Actor guard, Actor hero ) {
        int dx = hero.x - guard.x, dy = hero.y - guard.y;
        // ahead is the distance along the facing and side the distance across it: a guard facing
        // right (1) with the hero 40 px right and 10 px down gets ahead 40 and side -10, so it
        // sees the hero when viewRange is at least 40.
        int ahead = DX[guard.facing] * dx + DY[guard.facing] * dy;
        int side = DY[guard.facing] * dx - DX[guard.facing] * dy;
        // ahead must be positive, so a hero level with the guard or behind it is not seen.
        return ahead > 0 && ahead <= guard.viewRange && side >= -16 && side <= 16;
    }
    
    
    public final void draw( Graphics g ) {
        g.setClip( 0, 0, GameCanvas.width, GameCanvas.height );
        g.setColor( 0 );
        g.fillRect( 0, 0, GameCanvas.width, GameCanvas.height );
        if( MenuState.background != null ) MenuState.background.draw( g );
        
        g.setColor( 0x00C000 );
        g.fillRect( exitX - 12, exitY - 12, 24, 24 );
        for( Actor a = guards; a != null; a = a.next ) {
            g.setColor( 0xE00000 );
            g.fillRect( a.x - 8, a.y - 8, 16, 16 );
            // The line shows how far the guard sees along its facing; the 16 px to each side are
            // not drawn.
            g.drawLine( a.x, a.y, a.x + DX[a.facing] * a.viewRange, a.y + DY[a.facing] * a.viewRange );
        }
        if( hero.anim != null )
            g.drawImage( hero.anim[hero.animFrame % hero.anim.length], hero.x, hero.y, Graphics.HCENTER | Graphics.VCENTER );
        
        g.setColor( 0xFFFFFF );
        // The level is shown 1-based.
        g.drawString( new String( menuLabels[0] ) + " " + ( level + 1 ), 2, 2, Graphics.LEFT | Graphics.TOP );
        
        int y = 24;
        if( phase == STORY ) {
            // Each panel starts at the y returned by the one above, so hints sit below the story
            // text.
            y = drawLines( g, storyLines[level], y );
            if( MenuState.hintsOn ) drawLines( g, hintLines[level], y );
        } else if( phase == CAUGHT ) {
            y = drawLines( g, new char[][]{ menuLabels[2] }, y );
            // Hint pages 3 and 4 follow the three level pages: 3 for caught, 4 for paused.
            if( MenuState.hintsOn ) drawLines( g, hintLines[3], y );
        } else if( phase == CLEAR || phase == COMPLETE ) {
            drawLines( g, new char[][]{ menuLabels[phase == CLEAR ? 3 : 4] }, y );
        } else if( phase == PAUSED ) {
            y = drawLines( g, new char[][]{ menuLabels[1] }, y );
            if( MenuState.hintsOn ) drawLines( g, hintLines[4], y );
            g.setColor( 0xFFFFFF );
            // Resume on the left and menu on the right, matching soft keys 1 and 2 in the pause.
            g.drawChars( menuLabels[5], 0, menuLabels[5].length, 2, GameCanvas.height - 2, Graphics.LEFT | Graphics.BOTTOM );
            g.drawChars( menuLabels[6], 0, menuLabels[6].length, GameCanvas.width - 2, GameCanvas.height - 2, Graphics.RIGHT | Graphics.BOTTOM );
        }
    }
    
    
    /** Lines on a dark box from y on; returns the y below them. */
    static private int drawLines( Graphics g, char[][] lines, int y ) {
        int h = g.getFont().getHeight();
        g.setColor( 0x202020 );
        // With a 16 px font and 2 lines the box is 36 px tall and the next y is 40 px lower, which
        // leaves a 4 px gap.
        g.fillRect( 0, y, GameCanvas.width, lines.length * h + 4 );
        g.setColor( 0xFFFFFF );
        for( int i = 0; i < lines.length; i++ ) {
            // wrapped lines end in a spare 0 char
            int n = lines[i].length;
            while( n > 0 && lines[i][n - 1] == 0 ) n--;
            // Text starts 5 px from the left and 2 px inside the box.
            g.drawChars( lines[i], 0, n, 5, y + 2 + i * h, Graphics.LEFT | Graphics.TOP );
        }
        return y + lines.length * h + 8;
    }
}
