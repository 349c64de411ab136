/*
 * Starts one MIDlet, passes the two start slides, and then plays through a game in name order. The
 * game goes through a new game, being caught, clearing all three levels, Continue, and pause. Each
 * test fetches the current PlayState after waiting for it to be active and initialized. Guards and
 * the hero are moved directly through their fields to force sightings and level exits. The last
 * test returns to the menu and checks that the game's world was released.
 */
package unnamed;

import com.garmevo.terrix.Application.GMidlet;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** New game, the levels, Continue and pause, run in order on one started MIDlet. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class PlayTest extends Host {
    
    @BeforeClass
    public static void boot() {
        start();
        press( FIRE );
        press( FIRE );
    }
    
    
    static PlayState play() {
        // The state switch happens on the canvas thread, so the cast waits until the PlayState is
        // active and initialized.
        waitFor( () -> GMidlet.activeState instanceof PlayState && GMidlet.activeState.initialized );
        return (PlayState) GMidlet.activeState;
    }
    
    
    /** Takes the guards out of sight and puts the hero on the exit. */
    static void toExit( PlayState play ) {
        for( Actor a = play.guards; a != null; a = a.next ) {
            // A waypoint of -1 stops the patrol, and the far-off position keeps every guard out of
            // sight range.
            a.waypoint = -1;
            a.x = a.y = -1000;
        }
        play.hero.x = play.exitX + 10;
        play.hero.y = play.exitY;
    }
    
    
    @Test
    public void a_newGameStartsWithTheStoryAndTheHeroAndGuardsWalk() {
        // FIRE on the main menu's first item starts a new game, which opens on the story phase.
        press( FIRE );
        PlayState play = play();
        assertEquals( 0, play.level );
        assertEquals( PlayState.STORY, play.phase );
        press( FIRE );
        assertEquals( PlayState.PLAY, play.phase );
        
        Actor guard = play.guards;
        // Speed grows with difficulty: 3, 4 or 5.
        assertEquals( 3 + PlayState.difficulty, guard.speed );
        int x = guard.x;
        waitFor( () -> guard.x != x );
        
        GMidlet.canvas.keyPressed( RIGHT );
        waitFor( () -> play.hero.x > 40 );
        GMidlet.canvas.keyReleased( RIGHT );
        // After the key is released and more frames have run, the hero must not have moved.
        int stop = play.hero.x;
        settle();
        assertEquals( stop, play.hero.x );
    }
    
    
    @Test
    public void b_aGuardThatSeesTheHeroCatchesIt() throws Exception {
        PlayState play = play();
        Actor guard = play.guards;
        // Stopping the guard keeps its facing fixed while the hero is placed 40 pixels ahead of
        // it, on its line.
        guard.waypoint = -1;
        play.hero.y = guard.y;
        play.hero.x = guard.x + ( guard.facing == 1 ? 40 : -40 );
        waitFor( () -> play.phase == PlayState.CAUGHT );
        Field tune = MusicPlayer.class.getDeclaredField( "player" );
        tune.setAccessible( true );
        // The tune's player is taken before FIRE, so the restart can be shown to have closed it.
        Player old = (Player) tune.get( null );
        
        press( FIRE );
        assertEquals( "the level's old tune is closed", Player.CLOSED, old.getState() );
        assertEquals( PlayState.PLAY, play.phase );
        // The restart puts the hero back at x 16 and sets the guard patrolling again.
        assertEquals( 16, play.hero.x );
        assertNotEquals( -1, play.guards.waypoint );
    }
    
    
    @Test
    public void c_clearingALevelKeepsTheNextUntilTheMissionIsComplete() {
        PlayState play = play();
        for( int level = 0; level < 3; level++ ) {
            assertEquals( level, play.level );
            toExit( play );
            // Waits for any change of phase, so a clear that never happens ends in waitFor's
            // timeout.
            waitFor( () -> play.phase != PlayState.PLAY );
            if( level < 2 ) {
                assertEquals( PlayState.CLEAR, play.phase );
                // Clearing level n saves progress n + 1. FIRE shows the next story, and a second
                // FIRE starts play.
                assertEquals( level + 1, PlayState.readProgress() );
                press( FIRE );
                assertEquals( PlayState.STORY, play.phase );
                press( FIRE );
            }
        }
        // The third exit ends the mission instead of saving another level.
        assertEquals( PlayState.COMPLETE, play.phase );
        press( FIRE );
        waitFor( () -> GMidlet.activeState instanceof MenuState && GMidlet.activeState.initialized );
    }
    
    
    @Test
    public void d_continueStartsAtTheKeptLevel() {
        // The second main item continues from the saved progress, which is 2 after the clears
        // above.
        press( DOWN );
        press( FIRE );
        assertEquals( 2, play().level );
    }
    
    
    @Test
    public void e_pauseResumesOrLeavesForTheMenu() {
        PlayState play = play();
        // FIRE passes the story, and SOFT2 then pauses.
        press( FIRE );
        press( SOFT2 );
        assertEquals( PlayState.PAUSED, play.phase );
        press( FIRE );
        assertEquals( PlayState.PLAY, play.phase );
        
        GMidlet midlet = (GMidlet) GMidlet.instance;
        // pauseApp from the host pauses the game as well. After startApp, SOFT1 resumes it.
        midlet.pauseApp();
        assertEquals( PlayState.PAUSED, play.phase );
        midlet.startApp();
        press( SOFT1 );
        assertEquals( PlayState.PLAY, play.phase );
        
        // The first SOFT2 pauses and the second leaves for the menu, which releases the game's
        // world.
        press( SOFT2 );
        press( SOFT2 );
        waitFor( () -> GMidlet.activeState instanceof MenuState && GMidlet.activeState.initialized );
        assertEquals( 5, MenuTest.world().cursor.slots.length );
        assertNull( play.world );
    }
}
