/*
 * Runs the main menu. load builds a World from the map resource, reads six backdrop images and the
 * saved preferences, sets the option switch items and starts the menu music. A key press goes to
 * world.performAction. world.nextAction then yields a command code that toggles options, sets
 * difficulty, quits or starts the game state. While GameCanvas.spriteIndex is 0 or more, update
 * and draw run a slideshow instead of the menu. release saves the preferences, stops the music and
 * fills PlayState's text tables from the world before freeing it.
 */
package unnamed;

import com.garmevo.terrix.Application.GMidlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class MenuState extends GameState implements PlayerListener {
  
    /**
     * Static, set by the constructor.
     */
    public static CovertOpsMidlet midlet = null;
    public GameCanvas canvas = null;
    
    public World world = null;
    
    public int slideTime    = 0;
    /**
     * Time each slideshow image is shown, in ms.
     */
    public int slideMax     = 5000;
    public static Backdrop background     = null;
    public static boolean musicOn;
    public static boolean hintsOn;
    public static boolean vibrateOn;
    private Player player;
    

    
    private static int animFrame;
    private static int animTime;
    /**
     * Up (4) or down (5) navigation action that update repeats; 0 means none.
     */
    private static int pendingAction;
    private static int repeatTime;
    /**
     * ARGB pixels for drawRGB: 50 rows of 176, with row i starting at 176*i.
     */
    private static int[] fire = new int[50*176];
    /**
     * Heat values per row and column; row 49 is seeded with random sparks and the rows above are
     * computed from it.
     */
    private static int[][] buffer = new int[50][176];
    private static Random random = new Random();
    /**
     * Sixteen colours; updateFire picks index 15 minus heat/16, so the hottest cells use entry 0.
     */
    private static int[] palette = {16709335, 16706219, 16506234, 16706219, 16506234, 16503118, 16433966, 16300840, 16298530, 16230683, 16094738, 16094738, 16024592, 15948814, 15871498, 15731976};
    
    private static Image backdrop0;
    private static Image backdrop1;
    private static Image backdrop2;
    private static Image backdrop3;
    private static Image backdrop4;
    private static Image backdrop5;
    
    
    public MenuState( CovertOpsMidlet midlet ) {
        this.midlet = midlet;
        this.canvas = GMidlet.canvas;
    }
    
    
    public final void playerUpdate( Player player, String event, Object data ) {
            // Every stop or end closes that player and, if it is the current one, starts the
            // track again, which loops the music. startMusic() does nothing when music is off, so
            // stopping it with music disabled ends the cycle.
            if( event == PlayerListener.STOPPED 
            || event == PlayerListener.STOPPED_AT_TIME
            || event == PlayerListener.END_OF_MEDIA ) {
                player.removePlayerListener(this);
                player.close();
                if( player != this.player ) return;
                this.player = null;
                startMusic();				
            }
    }

    
    /**
     * Plays the MIDI resource once with a listener; playerUpdate restarts it when it ends, which
     * makes the music loop. Any failure is swallowed and leaves the menu silent.
     */
    private void startMusic() {
        if(!musicOn) return;
        
        String music = "0.mid";
        
        
        try {			
            
            player = Manager.createPlayer(GMidlet.canvas.getClass().getResourceAsStream("/" + music), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(1);
            player.addPlayerListener(this);
            player.start();
            
        } catch(Exception e) { return; }
    }
    
    
    /**
     * Nothing is prepared at registration; all loading happens in load.
     */
    public final boolean initialize() {
        return true;
    }
    
    
    public final boolean load() {
        
        pendingAction   = 0;
        background                 = null;
        world           = null;
        
        // The old world and backdrop references are dropped and collected before a new World is
        // built.
        System.gc();
                
        world = new World();
        world.loadMap("/covertops.mmf");
        world.inputLocked = false;
        background = world.loadBackdrop(0);
        world.activateScene(0);
        
        world.showHud = true;
        
        world.getItem(38).attachment = PlayState.createSpawnActor();
        world.getItem(38).attach(PlayState.createSpawnActor());

        
        // load bgtitle
        
        try {
            backdrop0 = Image.createImage("/mm.png");
            backdrop1 = Image.createImage("/mm1.png");
            backdrop2 = Image.createImage("/mm2.png");
            backdrop3 = Image.createImage("/mm3.png");
            backdrop4 = Image.createImage("/mm4.png");
            backdrop5 = Image.createImage("/mm5.png");
                    
        } catch(Exception e) {}
        
        try {		
            // Record 1 holds three bytes: hints, music, vibrate. Opening without create throws
            // when the store does not exist. The first run therefore lands in the catch, turns all
            // options on and appends the record, which becomes record 1 of the new store.
            RecordStore rs = RecordStore.openRecordStore("prefs", false);
            byte data[] = rs.getRecord(1);
            rs.closeRecordStore();
            
            hintsOn = data[0] != 0;
            musicOn = data[1] != 0;
            vibrateOn = data[2] != 0;
            
        } catch(Exception e) {
            hintsOn             = true;                                
            vibrateOn             = true;                                
            musicOn             = true;                                
                    
            // The record is appended here so that release can later overwrite record 1.
            savePrefs(true);
        }
        

        // option switches: state 0 = on, 1 = off
        world.getItem(30).setProperty(33554433, hintsOn ? 0 : 1);
        world.getItem(31).setProperty(33554433, musicOn ? 0 : 1);
        world.getItem(32).setProperty(33554433, vibrateOn ? 0 : 1);

        
        // Runs after the prefs are read, so a saved music-off setting keeps the menu silent.
        startMusic();
        
        return true;
    }
    
    
    /**
     * With append true a new record is added; otherwise record 1 is overwritten. Errors are
     * ignored.
     */
    static private void savePrefs(boolean append) {
        try {		
            RecordStore rs = RecordStore.openRecordStore("prefs", true);
            byte data[] = new byte[3];
            data[0] = (byte)(hintsOn ? 1 : 0);
            data[1] = (byte)(musicOn ? 1 : 0);
            data[2] = (byte)(vibrateOn ? 1 : 0);
            
            if(append)
                rs.addRecord(data, 0, 3);
            else
                rs.setRecord(1, data, 0, 3);
            
            rs.closeRecordStore();
        } catch(Exception e) {}
    }
    
    
    /**
     * Text tables are read from the world before world.release, because the reads need it.
     */
    public final void release() {
        pendingAction = 0;
        
        savePrefs(false);
        
        if(player != null) {
                player.removePlayerListener(this);
                player.close();
                player = null;		
        }
        
        loadTextTables();
        
        world.release();
        world = null;     
    }
    
    
    public final void onPause() {
    }
    
    
    public final void onKeyPress( int src, int keyCode ) {
        
        int cmd;
        
        // In slideshow mode only FIRE counts: it loads sp<N+1>.png. A missing image sets the image
        // to null and the index to -1, which ends the slideshow.
        if( GameCanvas.spriteIndex >= 0 ) {
            if(  keyCode == GMidlet.GKEY_FIRE ) {
                GameCanvas.spriteIndex++;
                
                try {
                    GameCanvas.spriteImage = Image.createImage( "/sp" + GameCanvas.spriteIndex + ".png" );
                } catch( Throwable t ) {
                    GameCanvas.spriteImage = null;
                    GameCanvas.spriteIndex = -1;
                }
            }
            return;
        }
        
        
        // Keys map to world actions: FIRE 2, UP 4, DOWN 5, soft keys 8 and 9; up and down are also
        // kept for repeating.
        if( keyCode == GMidlet.GKEY_FIRE ) {
            world.performAction( 2 );			
        } else if( keyCode == GMidlet.GKEY_UP ) {
            world.performAction( 4 );			
            pendingAction = 4;
        } else if( keyCode == GMidlet.GKEY_DOWN ) {
            world.performAction( 5 );			
            pendingAction = 5;
        } else if( keyCode == GMidlet.GKEY_SOFTKEY1 ) {
            world.performAction( 8 );			
        } else if( keyCode == GMidlet.GKEY_SOFTKEY2 ) {
            world.performAction( 9 );			
        }
        
        // The command the world produced from the action; codes with no case below are ignored.
        cmd = world.nextAction();
        
        switch( cmd ) {			
            // Requests application exit through the midlet.
            case 999:
                midlet.terminate();
              break;
              
            
            // Turning music off stops the player. playerUpdate then closes it and does not restart
            // it, because musicOn is already false.
            case 402:
                musicOn = !musicOn;
                world.getItem(31).setProperty(33554433, musicOn ? 0 : 1);
                
                try {
                    if(!musicOn) { if(player != null) player.stop(); }
                    else startMusic();
                    
                } catch(Exception e) { return; }
                
                
              break;
            
            case 401:
                hintsOn = !hintsOn;
                world.getItem(30).setProperty(33554433, hintsOn ? 0 : 1);

              break;
              
            case 404:
                vibrateOn = !vibrateOn;

                // A 250 ms vibration confirms that vibration was just switched on.
                if(vibrateOn) GMidlet.display.vibrate(250);
                world.getItem(32).setProperty(33554433, vibrateOn ? 0 : 1);

              break;
              
              
            // Maps commands 201–203 to difficulty 0–2, e.g. 202 gives 1.
            case 201:
            case 202:
            case 203:
                PlayState.difficulty = cmd - 201;
              break;
              
            // New game: progress is reset, and the switch is asynchronous, so the key handler
            // returns without waiting.
            case 841:
                PlayState.continueGame = false;
                PlayState.resetProgress();
                midlet.activateState( CovertOpsMidlet.STATE_GAME, true );
              break;
              
            // Continue keeps the saved progress.
            case 842:
                PlayState.continueGame = true;
                midlet.activateState( CovertOpsMidlet.STATE_GAME, true );
              break;
        }
    }
    
    
    public final void onResume( int key ) {
        pendingAction = 0;
    }
    
    
    public final void update( int dt ) {
     
        // Slideshow timing: once more than slideMax (5000) ms have built up, the next image loads
        // and the timer restarts; a missing image ends the slideshow.
        if( GameCanvas.spriteIndex >= 0 ) {
            slideTime += dt;
            if( slideTime > slideMax ) {
                GameCanvas.spriteIndex++;
                slideTime = 0;
                
                try {
                    GameCanvas.spriteImage = Image.createImage( "/sp" + GameCanvas.spriteIndex + ".png" );
                } catch( Throwable t ) {
                    GameCanvas.spriteImage = null;
                    GameCanvas.spriteIndex = -1;                    
                }
            }
           return;
        }
        
        // keep repeating the held navigation action
        if( pendingAction != 0 ) {
			// Repeats the held action every 200+ ms, but only while the cursor sits on a Hero
			// item.
			repeatTime += dt;
			if( repeatTime > 200 ) {
				repeatTime = 0;
				int i = world.cursor.index;
				if( world.cursor.slots != null )
					if( world.cursor.slots[i] instanceof Hero ) 
						world.performAction( pendingAction );
			}
		}


        
        // Every 100+ ms the frame cycles 0–5, and the cursor item, if it is an Enemy or a Guard,
        // receives a command with value 1 + frame (1–6).
        animTime += dt;
            
        if( animTime > 100 ) {
            animFrame++;
            if( animFrame >= 6 ) animFrame = 0;    
            animTime = 0;
            
            int i = world.cursor.index;
            if( world.cursor.slots != null ) {

                if( world.cursor.slots[i] instanceof Enemy ) {
                               
                    world.cursor.slots[i].sendCommand( 83886084, 1 + animFrame );
                }
	
                if( world.cursor.slots[i] instanceof Guard ) {
                    
                    world.cursor.slots[i].sendCommand( 33554437, 1 + animFrame );
                }
            }

        }

        // The world is updated each frame outside slideshow mode.
        world.update( dt );
    }
    

    public final void draw( Graphics g ) {
        // Nothing is drawn during the slideshow.
        if( GameCanvas.spriteIndex >= 0 ) return;
        
        // Resets the clip to cover the whole screen before drawing the backdrops.
        g.setClip(0,0,1000,1000);

        // Tiles backdrop0 in 128-pixel steps over the screen.
        for( int x = 0; x < GameCanvas.width; x+=128 )
            for( int y = 0; y < GameCanvas.height; y+=128 )
                g.drawImage( backdrop0, x, y, Graphics.LEFT | Graphics.TOP );
        
        g.drawImage( backdrop1, 0, GameCanvas.height - backdrop1.getHeight(), Graphics.LEFT | Graphics.TOP );

        // Half the free height plus half the image height puts the top edge at the screen's
        // middle, e.g. height 320 and image height 60 give 130 + 30 = 160.
        int startY = ((GameCanvas.height - backdrop2.getHeight()) >> 1) + (backdrop2.getHeight() >> 1);
        
        g.drawImage( backdrop2, GameCanvas.width - backdrop2.getWidth() -30, startY, Graphics.LEFT | Graphics.TOP );

        startY += backdrop2.getHeight();
        
        g.drawImage( backdrop3, GameCanvas.width - backdrop3.getWidth(), startY, Graphics.LEFT | Graphics.TOP );
        
        g.drawImage( backdrop4, 0, GameCanvas.height - backdrop4.getHeight(), Graphics.LEFT | Graphics.TOP );
        // Shift binds weaker than minus, so this is (height − image height) / 2, a vertically
        // centred image, e.g. (320 − 100) >> 1 = 110.
        g.drawImage( backdrop5, 0, GameCanvas.height - backdrop5.getHeight() >> 1 , Graphics.LEFT | Graphics.TOP );

        
        updateFire();
        
        // Draws the 176×50 fire buffer with alpha along the bottom 50 rows of the screen.
        g.drawRGB( fire, 0, 176, 0, GameCanvas.height-50, 176, 50, true );


        world.draw(g);


       
    }
    
    
    /**
     * Reads text entries 6–12 as menu labels, 13–17 as wrapped hints and 3–5 as wrapped story
     * lines. The wrap width is (width − 10) / 10 characters, e.g. 16 for a 176-pixel screen.
     */
    private void loadTextTables() {
        
        // load texttables
        PlayState.menuLabels = new char[7][];
        
        for( int i = 0; i < 7; i++ ) {
            PlayState.menuLabels[i] = world.readText( 6 + i );
        }
        
        final int wrapW = ( GameCanvas.width - 10 ) / 10;
        
        PlayState.hintLines = new char[5][][];
        
        for( int i = 0; i < 5; i++ ) {
            char[] text = world.readText( 13 + i );
            PlayState.hintLines[i] = wrapText( text, wrapW );
        }
        
        PlayState.storyLines = new char[3][][];
        
        for( int i = 0; i < 3; i++ ) {
            char[] text = world.readText( 3 + i );
            PlayState.storyLines[i] = wrapText( text, wrapW );
        }
    }
    
    // splits text into lines at spaces and dots; '$' forces a line break
    static private final char[][] wrapText( char[] full, int wrapW ) {
        // Returns null while an exit is pending.
        if( GameCanvas.exitRequested ) return null;
        
        int brk, brki = 0, sc = 0;
        int end, fi = 0;
        // Sized for length/wrapW lines plus a margin of 35; unused slots stay null and are dropped
        // at the end.
        char lines[][] = new char[ (full.length/wrapW) + 20 + 15 ][];
        
        while( true ) {
            
            // Scans from sc for the next space, dot or '$'; fi marks where the current line
            // starts.
            brk = 0;
            end = sc;
            boolean br = false;
            while( end < full.length ) {
                if( full[end] == ' ' || full[end] == '.' ) {
                    brk = end;
                    break	;
                }
                else if( full[end] == '$' ) {
                    brk = end;
                    // '$' is overwritten with a space in the caller's array, and the line ends
                    // just after it.
                    full[end] = ' ';
                    sc = end + 1;
                    br = true;
                    break	;
                }
                end++;
            }
            
            // No break character found, which includes one at index 0, means the rest of the text
            // is taken as it is, on the current line when it fits.
            if( brk == 0 ) {
                brk = full.length;
                if( brk - fi < wrapW ) sc = brk;
            } else if( brk - fi < wrapW && !br ) {
                sc = brk + 1;
                continue;
            }
            
            // Emits characters fi..sc-1. The array is one longer than the copy, so its last char
            // stays 0. The next line starts at sc, and scanning resumes from the break.
            lines[brki] = new char[sc - fi + 1];
            System.arraycopy( full, fi, lines[brki], 0, sc - fi );
            fi = sc;
            sc = brk;
            brki++;
            
            // Text remains, so another line is built; otherwise any tail after fi becomes the last
            // line.
            if( sc < full.length ) continue;
            
            if( fi < sc ) {
                lines[brki] = new char[sc - fi + 1];
                System.arraycopy( full, fi, lines[brki], 0, sc - fi );
            }
            
            break;
        }
        
        // Lines are filled from index 0 without gaps, so the first l entries are exactly the
        // non-null ones.
        int l = 0;
        for( int i = 0; i < lines.length; i++ )
            if( lines[i] != null ) l++;
        																
        char[][] text = new char[l][];
        for( int i = 0; i < l; i++ )
            text[i] = lines[i];
        
        return text;
    }
    
    /**
     * Only during the first 200 ms of each second of total time is the bottom row seeded. Two
     * cursors start at 0–15 and each step 0–63 per loop. Up to 100 times, the x cell gets a bright
     * value of 128 plus a masked random amount and the y cell is set to 0; seeding stops once
     * either cursor reaches 176.
     */
    private static void updateFire() {
        if( GameCanvas.totalTime % 1000 < 200 ) {
            
            int x = random.nextInt() & 0x000F;
            int y = random.nextInt() & 0x000F;
            
            int bright, count;
            for( count = 99; count >= 0; count-- ) {
                if( x >= 176 || y >= 176 ) break;
                bright = 128 + ( random.nextInt() & 0x0127 );
                buffer[49][x] = bright;
                x += random.nextInt() & 0x003F;
                buffer[49][y] = 0;
                y += random.nextInt() & 0x003F;
            }
        }
        
        
        // Each row 0–48 takes three neighbours from itself and three from the row below, scaled by
        // 165/(1049 − i) and capped at 255, e.g. six cells of 100 in row 0 give 600*165/1049 = 94.
        // The result is written back into the row, so heat carries over to later frames. Columns
        // 0–1 and 173–175 are not updated.
        for( int i = 0; i < 49; i++ ) {
            int sum, d, divisor;
            divisor = 1049 - i;
            
            int[] cur = buffer[i];
            int[] bel = buffer[i+1];
            
            d = 176 * i;
            // Alpha grows with the row: 0 in row 0 up to 240 in row 48, so the fire fades out
            // towards the top.
            int alpha = ((i * 5) << 24);
            for( int x = 2; x < 173; x++ ) {
                sum = cur[x-1] + cur[x] + cur[x+1] + 
                      bel[x-1] + bel[x] + bel[x+1];
                
                sum = sum * 165 / divisor;
                
                if( sum > 255 ) sum = 255;
                
                fire[d + x] = alpha | palette[-(sum >> 4) + 15];
                
                cur[x] = sum;
            }	
            
        }
    }
    
    
}
