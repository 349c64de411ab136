/*
 * Concrete midlet that registers the menu state (key 0) and the game state (key 1) and then opens
 * the menu; the pause, key, update and draw hooks do nothing.
 */
package unnamed;

import com.garmevo.terrix.Application.GMidlet;

import javax.microedition.lcdui.Graphics;

public class CovertOpsMidlet extends GMidlet {
	public static final int STATE_MENU = 0;
	public static final int STATE_GAME = 1;
	
	static public boolean   optSound = true; 
				
		
	public boolean lInitapp( GameCanvas canvas ) {
						
		// |= does not short-circuit, so the game state is registered even when the menu state
		// failed.
		boolean error = !registerState( STATE_MENU, new MenuState(  this)); 
		error |= !registerState( STATE_GAME, new PlayState(  this)); 

		if( error ) return false;
		
		// Synchronous activation, so this waits up to 2 s for the canvas thread to switch.
		activateState( STATE_MENU);
		
		return true;
	}
		
	
	public void lExitapp() {
	
	}
		  
	
	public void lSuperPauseapp() {							
	}
	
	
	public void lSuperUnpauseapp() {							
	}
	
	
	public boolean lSuperKeypress( int src, int keyCode ) {					
		return false;
	}	


	public boolean lSuperKeyrelease( int src, int keyCode ) {			
		return false;
	}
		
		
	public void lSuperUpdate( int dt ) {
	}
	
	
	public void lSuperDraw( Graphics g ) {		
	}
	
}
