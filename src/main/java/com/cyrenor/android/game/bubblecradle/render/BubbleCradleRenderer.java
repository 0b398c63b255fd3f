/*
 * Runs an underwater bubble game on an OpenGL surface by keeping one GameState value that
 * onDrawFrame reads each frame to choose which screen to draw. Each X_TO_Y state is a timed
 * crossfade: brightness or visibility is computed from the time since entryTime, and the frame
 * that passes the end time moves state to the resting screen. The on... and click methods are
 * driven by touch, back-key and dialog callbacks; they only set entryTime, prepare data and pick
 * the next transition. Work that needs the GL context goes through glv.queueEvent, and widget or
 * activity work goes through handler.post. Loading is deferred into onDrawFrame so the logo is on
 * screen while textures load.
 */
package com.cyrenor.android.game.bubblecradle.render;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrenor.android.game.bubblecradle.MainActivity;
import com.cyrenor.android.game.bubblecradle.R;
import com.cyrenor.android.game.bubblecradle.persistence.ChallengeData;
import com.cyrenor.android.game.bubblecradle.persistence.LevelData;
import com.cyrenor.android.game.bubblecradle.persistence.PersistenseStore;
import com.cyrenor.android.game.bubblecradle.util.SoundStore;
import com.cyrenor.android.game.bubblecradle.util.TextureStore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BubbleCradleRenderer implements GLSurfaceView.Renderer {
	/**
	 * Single-word values are resting screens drawn every frame; each X_TO_Y value is a crossfade
	 * in onDrawFrame that ends by setting state to the screen it leads to, e.g. PAUSE_TO_MENU ends
	 * in WELCOME and FINISHED_TO_NEXT ends in GAME.
	 */
	public enum GameState {
		LOGO,
		LOGO_TO_WELCOME, WELCOME,
		WELCOME_TO_WORLD, WORLD,
		WORLD_TO_WELCOME,

		WORLD_TO_LEVEL, LEVEL,
		LEVEL_TO_WORLD, 
		LEVEL_TO_PAUSE, GAME, 
		WELCOME_TO_CHALLENGE,CHALLENGE,
		CHALLENGE_TO_WELCOME,
		CHALLENGE_TO_GAME,
		GAME_TO_CHALLENGE,
		GAME_TO_PAUSE,
		PAUSE,
		PAUSE_TO_GAME, WELCOME_TO_GAME, PAUSE_TO_RESTART,PAUSE_TO_MENU, PAUSE_TO_LEVEL,
		GAME_TO_BLOCKED, BLOCKED, BLOCKED_TO_RESTART,BLOCKED_TO_MENU,
		GAME_TO_FINISHED, FINISHED, FINISHED_TO_RESTART,FINISHED_TO_NEXT,FINISHED_TO_MENU, FINISHED_TO_WORLD,
		WELCOME_TO_HELP,HELP, HELP_TO_MENU,
		GAME_TO_HELP,HELP_TO_GAME,
	}

	/**
	 * Drawing works in these arena units: onSurfaceChanged maps 0..1080 by 0..1720 onto the whole
	 * viewport whatever its pixel size, while touch code divides by viewWidth and viewHeight
	 * instead.
	 */
	public static int ARENA_WIDTH = 1080;
	public static int ARENA_HEIGHT = 1720;

	/**
	 * 1720 / 20 = 86 units; water is drawn centred on the scroll value by passing position - 43.
	 */
	public static int WATER_THICKNESS = ARENA_HEIGHT / 20;
	private float[] projMatrix = new float[16];
	/**
	 * Vertical scroll value in arena units, 1420 at start; backgrounds use 1 - position /
	 * ARENA_HEIGHT and renderGame lowers it over time by dropingSpeed.
	 */
	float position = ARENA_HEIGHT - 300;
	GameState state = GameState.LOGO;
	int logoFrameNumber = 1;
	boolean isLoaded;
	/**
	 * When non-null, loading starts on the first frame instead of the third, LOGO jumps straight
	 * to GAME, and onFinished finishes the activity.
	 */
	byte[] passedField;
	/**
	 * One touch-triggered burst animation; touchTime of -1 marks the slot free, and each render
	 * method draws every slot with a positive touchTime for one second and then frees it.
	 */
	static class TouchBurstBubblesData{
		long touchTime;
		float touchCoordX;
		float touchCoordY;
		int randIndex;
		
		TouchBurstBubblesData(){
			touchTime = -1;
		}
	}
	/**
	 * Fixed pool of 20 slots shared with the screens that start bursts; Welcome.processInput
	 * returns the next index to write, so the pool is reused in turn.
	 */
	TouchBurstBubblesData[] touchBurstBubblesData = new TouchBurstBubblesData[20];
	int touchBurstBubblesDataIndex = 0;
	
int viewWidth;
	int currentWorld;

public	int getCurrentWorld() {
		return currentWorld;
	}

public	int getCurrentLevel() {
		return currentLevel;
	}

public	void setCurrentLevelStartTime(long time) {
		levelStartTime = time;
	}

/**
 * Posts the level result to the handler thread, so shotsFired and levelStartTime are read when the
 * runnable runs, not when save is called. Here timeSec is minutes (ms / 60000) and the star type
 * is 1 below 1.5, 2 below 3, 3 below 4.5 and 4 otherwise; e.g. 2.2 minutes gives 2. The stored
 * star type is only lowered, so a worse replay never replaces a better result. The next level in
 * the same world is unlocked before the store is written.
 */
public	void save(){
		handler.post(new Runnable() {

			@Override
			public void run() {
				System.out.println("===================================save>");
				LevelData ld = persistenseStore.getLevelData(currentWorld, currentLevel);
				ld.shots = shotsFired;
				ld.timeSec = (System.currentTimeMillis() - levelStartTime) / 60000.0f;
				
				System.out.println("- - - - - - > " + levelStartTime + "  ,, "+ ld.timeSec  );
				int starType = 4;
				if(ld.timeSec < 1.5f )starType = 1;
				else if(ld. timeSec < 3)starType = 2;
				else if(ld. timeSec < 4.5)starType = 3;
				// A lower star type is the better one; a stored 1 stays 1 after a 2.2-minute
				// replay that scores 2.
				if(starType < ld.starType){
					ld.starType = starType;
				}
				
				// The last level of a world has no next level here, so nothing is unlocked by it.
				if(currentLevel < Levels.LEVEL_COUNT - 1){
					LevelData ldNext = persistenseStore.getLevelData(currentWorld, currentLevel + 1);			
					ldNext.isLocked = false;
				}
				persistenseStore.save();
			}
		});
			
	}
int currentLevel;
int shotsFired;
public	void setCurrentWorld(int w) {
		System.out.println("===================================cuu worl>" + w);
		currentWorld = w;
	}
public	void setCurrentLevel(int l) {
		System.out.println("===================================urrentLevel>" + l);
		currentLevel = l;
	}
public	void setCurrentShotsFired(int shots) {
		System.out.println("===================================shotsFired>" + shots);
		shotsFired = shots;
	}

	int viewHeight;

	/**
	 * Obtained once and reused for every gesture; onTouchEvent clears it on each ACTION_DOWN.
	 */
	VelocityTracker velocityTracker = VelocityTracker.obtain();
	/**
	 * Smoothed horizontal fling speed passed to worlds.scroll; see onTouchEvent for how it is
	 * updated.
	 */
	float xAvgVel;
	
	/**
	 * Reads the two sound switches (both default to on when never set), builds every screen and
	 * overlay object and the stores; GPU resources are loaded later by load() on the GL thread.
	 * The Handler is built without a Looper argument, so it posts to the thread that constructs
	 * the renderer.
	 */
	public BubbleCradleRenderer(MainActivity context, GLSurfaceView glv, byte[] passedField){
		mainActivity = context;
		this.glv = glv;
		this.passedField = passedField;
		handler = new Handler() ;
		
		isAmbientSoundEnabled =  PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sound_ambient", true);
		isEffectSoundEnabled =  PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sound_effect", true);
		
		logo = new Logo(context);
		welcome = new Welcome(context, this);
		worlds = new Worlds(context, this);
		levels = new Levels(context, this);
		background = new Background(context);
		rays = new Rays(context);
		water = new Water(context, ARENA_WIDTH, WATER_THICKNESS);
		bubbles = new Bubbles(context, this, ARENA_WIDTH, ARENA_HEIGHT);
		airBubbles = new AirBubbles(context, ARENA_WIDTH, ARENA_HEIGHT);
		fishes = new Fishes(context, ARENA_WIDTH, ARENA_HEIGHT);

		burstBubbles = new BurstBubbles(context,ARENA_WIDTH, ARENA_HEIGHT);
		pauseDialog = new PauseDialog(context, this);
		challengeDialog = new ChallengeDialog(context);
		blockedDialog = new BlockedDialog(context);
		finishedDialog = new FinishedDialog(context);
		infoDialog = new InfoDialog(context);
		scoreBoard = new ScoreBoard(context);
		flyingCoins = new FlyingCoins(context);
		canon = new Canon(context);
		starsCountFloating = new StarsCountFloating(context, this);

		persistenseStore = new PersistenseStore(context);

		soundStore = new SoundStore(context, this);
		
		// Fills every slot so the render loops can read touchTime without a null check.
		for(int i = 0; i < touchBurstBubblesData.length; ++i){
			touchBurstBubblesData[i] = new TouchBurstBubblesData();
		}

	}

	Logo logo;
	Welcome welcome;
	Worlds worlds;
	Levels levels;
	Background background;
	Rays rays;
	Water water;
	Bubbles bubbles;
	AirBubbles airBubbles;
	Fishes fishes;
	BurstBubbles burstBubbles;
	PauseDialog pauseDialog;
	ChallengeDialog challengeDialog;
	BlockedDialog blockedDialog;
	FinishedDialog finishedDialog;
	InfoDialog infoDialog;
	ScoreBoard scoreBoard;
	FlyingCoins flyingCoins;
	Canon canon;
	StarsCountFloating starsCountFloating;
	Handler handler ;
	MainActivity mainActivity;
	GLSurfaceView glv;

	PersistenseStore persistenseStore;

	SoundStore soundStore;
public 	SoundStore getSoundStore()  {
		return soundStore;
	}

	public PersistenseStore getPersistenseStore() {
		return persistenseStore;
	}


	/**
	 * Runs on the GL thread each time a context is created, also after the old one is lost, so
	 * only the logo is loaded here. Resetting frameRendered and isLoaded makes onDrawFrame run the
	 * full load() again on its third frame.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		logo.load(ARENA_WIDTH, ARENA_HEIGHT);
		frameRendered = 0;
		isLoaded = false;
		System.out.println("--------------------------surf created");
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		viewWidth = w;
		viewHeight = h;
		Matrix.orthoM(projMatrix, 0, 0, ARENA_WIDTH, 0, ARENA_HEIGHT, -1000,
				1000);

		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glViewport(0, 0, w, h);
		GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		startTime = System.currentTimeMillis();
	}
	/**
	 * Called from the GL thread during load(); the widget is changed only inside the posted
	 * runnable, on the handler thread.
	 */
	public void setProgress(final ProgressBar progressBar, final int prog) {
		handler.post(new Runnable() {
		
			@Override
		    public void run()  {
				progressBar.setProgress(prog);
		    }
		});
	}
	public void setMessage(final TextView textView, final String msg) {
		handler.post(new Runnable() {
		
			@Override
		    public void run()  {
				textView.setText(msg);
		    }
		});
	}

	/**
	 * Runs on the GL thread inside one onDrawFrame call, so that frame lasts until every texture
	 * and component is loaded. The first post resets the bar and sizes the message text to 2 % of
	 * the layout height before TextureStore.loadAll, which gets the widgets and reports its own
	 * progress. The remaining components then step the bar from 60 to 100 in steps of 2. isLoaded
	 * is set last, so onDrawFrame only leaves the loading branch once everything exists.
	 */
	private void load() {
		final FrameLayout  frameLayout = mainActivity.findViewById(R.id.game);
		final ProgressBar progressBar = mainActivity.findViewById(R.id.progressBar);
		final TextView textView = mainActivity.findViewById(R.id.textMessage);
		handler.post(new Runnable(){

			@Override
			public void run() {
			    progressBar.setMax(100);
			    progressBar.setProgress(0);
			    textView.setTextColor(Color.BLACK);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, frameLayout.getHeight() * 0.02f);
				
			}
			
		});
		TextureStore.loadAll(mainActivity, viewWidth, viewHeight, progressBar, textView, this);
		setMessage(textView, "Loading other data...");
		welcome.load(ARENA_WIDTH, ARENA_HEIGHT, viewWidth, viewHeight);
		
		setProgress(progressBar, 60);
		worlds.load(0, ARENA_WIDTH, ARENA_HEIGHT, viewWidth, viewHeight);
		setProgress(progressBar, 62);
		levels.load(0, ARENA_WIDTH, ARENA_HEIGHT, viewWidth, viewHeight);
		setProgress(progressBar, 64);
		background.load();
		setProgress(progressBar, 66);
		rays.load();
		setProgress(progressBar, 68);
		water.load();
		setProgress(progressBar, 70);
		// The last argument is true only on first start, while still in LOGO, and false when
		// reloading after a lost context.
		bubbles.load(viewWidth, viewHeight, passedField, (state == GameState.LOGO));
		setProgress(progressBar, 72);
		setProgress(progressBar, 74);
		airBubbles.load();
		setProgress(progressBar, 76);
		fishes.load();
		setProgress(progressBar, 78);
		burstBubbles.load();
		setProgress(progressBar, 80);
		pauseDialog.load(ARENA_WIDTH, ARENA_HEIGHT, viewWidth, viewHeight);
		setProgress(progressBar, 82);
		challengeDialog.load(ARENA_WIDTH, ARENA_HEIGHT, viewWidth, viewHeight);
		setProgress(progressBar, 84);
		blockedDialog.load(ARENA_WIDTH, ARENA_HEIGHT, viewWidth, viewHeight);
		setProgress(progressBar, 86);
		finishedDialog.load(ARENA_WIDTH, ARENA_HEIGHT, viewWidth, viewHeight);
		setProgress(progressBar, 88);
		infoDialog.load(ARENA_WIDTH, ARENA_HEIGHT, viewWidth, viewHeight);
		setProgress(progressBar, 90);
		scoreBoard.load(ARENA_WIDTH, ARENA_HEIGHT, viewWidth, viewHeight, this);
		setProgress(progressBar, 92);
		flyingCoins.load(ARENA_WIDTH, ARENA_HEIGHT, viewWidth, viewHeight);
		setProgress(progressBar, 94);
		canon.load(ARENA_WIDTH, ARENA_HEIGHT, viewWidth, viewHeight);
		setProgress(progressBar, 96);
		starsCountFloating.load(ARENA_WIDTH, ARENA_HEIGHT, viewWidth, viewHeight);
		setProgress(progressBar, 100);
		
		// Both widgets are hidden only after the 100 % update is posted; posts on one handler run
		// in order.
		handler.post(new Runnable(){

			@Override
			public void run() {
				textView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
			
		});
		handler.post(new Runnable(){

			@Override
			public void run() {
				mainActivity.checkPurchase();
			}
			
		});

		
		isLoaded = true;
	}

	long startTime;
	long frameRendered;
	long entryTime;

	/**
	 * Runs on the GL thread once per frame. Until isLoaded is set it only draws the logo and
	 * triggers load(); afterwards the switch draws the current screen or crossfade. Crossfades
	 * mostly follow one of two timings: a 1.5 s one that holds 0.5 s, ramps the old screen from 0
	 * to 1 and then the new one from 1 to 0; or a 1 s one that does both ramps in 0.5 s each.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		long currTime = System.currentTimeMillis();
		++frameRendered;
		// Prints the average frame rate since startTime every 400 frames; e.g. 400 frames over
		// 8000 ms prints 50.0.
		if (frameRendered % 400 == 0) {
			System.out.println("--FPS: " + (frameRendered * 1000.0f / (currTime - startTime)));
		}

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// Frames 1 and 2 only draw the logo, so it is on screen before the long load() on frame 3;
		// with a passed field the load happens at once.
		if (!isLoaded) {
			if((frameRendered == 3 && !isLoaded) || passedField != null){

				load();
				TextureStore.setToSampler(22, 7);
				// A game running when the context was lost resumes in PAUSE, so play does not
				// continue before the player is ready.
				if(state == GameState.GAME) state = GameState.PAUSE;
			}
			++logoFrameNumber;
			logo.render(0);
			soundStore.playBackgroundMusic(0);
		} else {
			switch (state) {
			// Brightness is the seconds since startTime, so the logo ramps from 0 to 1 over one
			// second; startTime is reset on leaving so WELCOME measures its own fade from zero.
			case LOGO_TO_WELCOME: {
				float timeDelta = (System.currentTimeMillis() - startTime) / 1000.0f;
				float brightness = timeDelta;
				if (brightness > 1) {
					state = GameState.WELCOME;
					TextureStore.setToSampler(22, 7);
					startTime = System.currentTimeMillis();
				}
				
				logo.render(brightness);
			}
				break;
			// startTime was set in onSurfaceChanged, so time spent loading counts toward this
			// one-second logo hold.
			case LOGO:
				{
					float timeDelta = (System.currentTimeMillis() - startTime) / 1000.0f;
					if(passedField != null){
						state = GameState.GAME;
						TextureStore.setToSampler(22, 7);
						startTime = System.currentTimeMillis();
					}else	if (timeDelta > 1) {
						state = GameState.LOGO_TO_WELCOME;
						startTime = System.currentTimeMillis();
					}				
					logo.render(0);
				}
				break;

			// Brightness starts at 1 and falls to 0 over the first half second after startTime,
			// e.g. 0.25 s gives 0.5; resting screens are drawn with 0.
			case WELCOME:
			{
				float brightness = 0;
				float visibility = 1;
				float timeDelta = (currTime - startTime) / 1000.0f;
				if (timeDelta < 0.5) {
					brightness = 1 - 2 * timeDelta;
				}
				renderWelcomeScreen(currTime, brightness, visibility);
			}
				break;
            // The 1.5 s crossfade: nothing changes for 0.5 s, then the welcome screen goes from 0
            // to 1 (0.75 s gives 0.5) and the world map from 1 to 0 (1.25 s gives 0.5).
            case WELCOME_TO_WORLD:{
				float timeDelta = (currTime - entryTime) / 1000.0f;
				if(timeDelta < 1){
					float brightness = 0;
					float visibility = 1;
					if(timeDelta > .5f){
						brightness = 2 * (timeDelta - .5f);
					}
					renderWelcomeScreen(currTime, brightness, visibility);
				}else if(timeDelta < 1.5){
					float brightness = 1 - 2 * (timeDelta - 1 );
					renderWorld(currTime, brightness);
				}else{
					state = GameState.WORLD;
					TextureStore.setToSampler(22, 7);
					renderWorld(currTime, 0);
				}
			}
            break;
			case WORLD:
				renderWorld(currTime, 0);
					break;				
            // Dividing by 500 counts half-seconds: the world map ramps up during 0 to 0.5 s and
            // the welcome screen ramps down during 0.5 to 1 s; e.g. 750 ms gives 1.5, so
            // brightness 0.5 on the welcome screen.
            case WORLD_TO_WELCOME:{
    			float timeDelta = (currTime - entryTime) / 500.0f;
    			if(timeDelta < 1){
    				float brightness =  timeDelta;
    				renderWorld(currTime, brightness);
    			}else if(timeDelta < 2){
    				float brightness = 2 - timeDelta;
    				renderWelcomeScreen(currTime, brightness, 1);
    			}else{
					state = GameState.WELCOME;	
					TextureStore.setToSampler(22, 7);
					renderWelcomeScreen(currTime, 0, 1.0f);
				}
			}
            break;
            case WORLD_TO_LEVEL:{
				float timeDelta = (currTime - entryTime) / 1000.0f;
				if(timeDelta < 1){
					float brightness = 0;
					if(timeDelta > .5f){
						brightness = 2 * (timeDelta - .5f);
					}
					renderWorld(currTime, brightness);
				}else if(timeDelta < 1.5){
					// The background is swapped while the screen is at full brightness 1, so the
					// change is hidden; world 0 selects background 9.
					background.setBkg(currentWorld + 9);
					float brightness = 1 - 2 * (timeDelta - 1 );
					renderLevel(currTime, brightness);
				}else{
					state = GameState.LEVEL;
					renderLevel(currTime, 0);
				}
			}
            break;
            case LEVEL_TO_WORLD:{
    			float timeDelta = (currTime - entryTime) / 500.0f;
    			if(timeDelta < 1){
    				float brightness =  timeDelta;
    				renderLevel(currTime, brightness);
    			}else if(timeDelta < 2){
    				float brightness = 2 - timeDelta;
    				renderWorld(currTime, brightness);
    			}else{
					state = GameState.WORLD;
					TextureStore.setToSampler(22, 7);
					renderWorld(currTime, 0);
				}
			}
            break;
            case LEVEL:
				renderLevel(currTime, 0);
				break;
            // The pause overlay hides its reload button when a level is entered from the level
            // list; setIsStarting(true) later makes PAUSE_TO_GAME restart the level clock and
            // makes back go to the level list.
            case LEVEL_TO_PAUSE:{
            	pauseDialog.setReloadButtonHidden(true);
				float timeDelta = (currTime - entryTime) / 1000.0f;
				if(timeDelta < .5f){
					float brightness = 2 * timeDelta;
					renderLevel(currTime, brightness);
				}else if(timeDelta  < 1){
					float brightness = 1 - 2 * (timeDelta - .5f);
					renderPause(currTime, brightness, 1);
				}else{
					state = GameState.PAUSE;
					TextureStore.setToSampler(22, 7);
					renderPause(currTime, 0, 1);
					pauseDialog.setIsStarting(true);
				}
			}
            break;
            case GAME:
            	renderGame(currTime, 0, 1);
				break;
            case WELCOME_TO_CHALLENGE:{
				float timeDelta = (currTime - entryTime) / 1000.0f;
				if(timeDelta < 1){
					float brightness = 0;
					if(timeDelta > .5f){
						brightness = 2 * (timeDelta - .5f);
					}
					renderWelcomeScreen(currTime, brightness, 1);
				}else if(timeDelta < 1.5){
					float brightness = 1 - 2 * (timeDelta - 1 );
					renderChallenge(currTime, brightness, 1);
				}else{
					state = GameState.CHALLENGE;
					renderChallenge(currTime, 0, 1);
				}
			}
            break;

            case CHALLENGE:
				renderChallenge(currTime, 0, 1);
				break;
            // timeDelta is declared here without braces, so it belongs to the whole switch block
            // and every later case assigns it rather than declaring it; putting braces around this
            // case would break those cases.
            case CHALLENGE_TO_WELCOME:
				float timeDelta = (currTime - entryTime) / 500.0f;
				if(timeDelta < 1){
					float brightness = timeDelta;
					renderChallenge(currTime, brightness, 1);
				}else if(timeDelta < 2){
					float brightness = 2 - timeDelta;
					renderWelcomeScreen(currTime, brightness, 1);
				}else{
					state = GameState.WELCOME;
					TextureStore.setToSampler(22, 7);
					renderWelcomeScreen(currTime, 0, 1);
				}
				
				break;
            case CHALLENGE_TO_GAME:{
				timeDelta = (currTime - entryTime) / 1000.0f;
				if(timeDelta < 1){
					float brightness = 0;
					if(timeDelta > .5f){
						brightness = 2 * (timeDelta - .5f);
					}
					renderChallenge(currTime, brightness, 1);
				}else if(timeDelta < 1.5){
					float brightness = 1 - 2 * (timeDelta - 1 );
					renderGame(currTime, brightness, 1);
				}else{
					state = GameState.GAME;
					TextureStore.setToSampler(22, 7);
					renderGame(currTime, 0, 1);
				}
			}
            break;
            // Unlike the other 1000 ms cases this one runs two seconds: the game ramps from 0 to 1
            // in the first second and the challenge screen back to 0 in the second, e.g. 1.5 s
            // gives 0.5.
            case GAME_TO_CHALLENGE:{
            	timeDelta = (currTime - entryTime) / 1000.0f;
				if(timeDelta < 1){
					float brightness = timeDelta;
					renderGame(currTime, brightness, 1);
				}else if(timeDelta < 2){
					float brightness = 2 - timeDelta;
					renderChallenge(currTime, brightness, 1);
				}else{
					state = GameState.CHALLENGE;
					TextureStore.setToSampler(22, 7);
					renderChallenge(currTime, 0, 1);
				}
			}
            break;
            // A pause from a running game shows the reload button, and setIsStarting(false) makes
            // resuming shift the level clock instead of restarting it.
            case GAME_TO_PAUSE:{
            	pauseDialog.setReloadButtonHidden(false);
				timeDelta = (currTime - entryTime) / 1000.0f;
				if(timeDelta < .5f){
					float brightness = 2 * timeDelta;
					renderGame(currTime, brightness, 1);
				}else if(timeDelta  < 1){
					float brightness = 1 - 2 * (timeDelta - .5f);
					renderPause(currTime, brightness, 1);
				}else{
					state = GameState.PAUSE;
					renderPause(currTime, 0, 1);
					pauseDialog.setIsStarting(false);
				}
			}
            break;
            case PAUSE:
				renderPause(currTime, 0, 1);
				break;
            // On reaching GAME the level clock either starts now (pause came from the level list)
            // or moves forward by the time spent away; e.g. paused 30 s into a level for 20 s,
            // levelStartTime moves 20 s later so the timer still reads 30 s. interruptionStartTime
            // is the entry time of GAME_TO_PAUSE, so the transitions count as paused time.
            case PAUSE_TO_GAME:
    			timeDelta = (currTime - entryTime) / 1000.0f;
    			if(timeDelta < .5f){
    				float brightness = 2 * timeDelta;
    				renderPause(currTime, brightness, 1);
    				pauseDialog.render(projMatrix, currTime, currTime - startTime, brightness, 1);
    			}else if(timeDelta  < 1){
    				float brightness = 1 - 2 * (timeDelta - .5f);
    				renderGame(currTime, brightness, 1);
				}else{
					state = GameState.GAME;		
					TextureStore.setToSampler(22, 7);
					renderGame(currTime, 0, 1);
					if(pauseDialog.isStarting()){
						setCurrentLevelStartTime(currTime);
					}else{
						levelStartTime += (currTime - interruptionStartTime);
					}
				}
				break;
	            // The bubbles were already reset and reloaded by onPauseToRestart before this
	            // transition began.
	            case PAUSE_TO_RESTART:
	    			timeDelta = (currTime - entryTime) / 1000.0f;
	    			if(timeDelta < .5f){
	    				float brightness = 2 * timeDelta;
	    				renderPause(currTime, brightness, 1);
	    				pauseDialog.render(projMatrix, currTime, currTime - startTime, brightness, 1);
	    			}else if(timeDelta  < 1){
	    				float brightness = 1 - 2 * (timeDelta - .5f);
	    				renderGame(currTime, brightness, 1);
					}else{
						state = GameState.GAME;
						TextureStore.setToSampler(22, 7);
						renderGame(currTime, 0, 1);
					}
					break;
				case PAUSE_TO_MENU:
	    			timeDelta = (currTime - entryTime) / 1000.0f;
	    			if(timeDelta < .5f){
	    				float brightness = 2 * timeDelta;
	    				renderPause(currTime, brightness, 1);
	    				pauseDialog.render(projMatrix, currTime, currTime - startTime, brightness, 1);
	    			}else if(timeDelta  < 1){
	    				float brightness = 1 - 2 * (timeDelta - .5f);
	    				renderWelcomeScreen(currTime, brightness, 1);
					}else{
						state = GameState.WELCOME;							
						TextureStore.setToSampler(22, 7);
						renderWelcomeScreen(currTime, 0, 1);
					}
					break;
	            // Half-second units as in LEVEL_TO_WORLD; going back to the list leaves the game
	            // field as it was.
	            case PAUSE_TO_LEVEL:
	    			timeDelta = (currTime - entryTime) / 500.0f;
	    			if(timeDelta < 1){
	    				float brightness = timeDelta;
	    				renderPause(currTime, brightness, 1);
	    			}else if(timeDelta < 2){
	    				float brightness = 2 - timeDelta;
	    				renderLevel(currTime, brightness);
	    			}else{
						state = GameState.LEVEL;
						renderLevel(currTime, 0);
					}
	    			
				break;
			// The dialog's visibility rises from 0 to 1 over 0.5 s while the game's visibility is
			// 1 - 2 * visibility, reaching 0 at 0.25 s, so the game is gone before the dialog is
			// fully shown.
			case GAME_TO_BLOCKED:
				timeDelta = (currTime - entryTime) / 1000.0f;
				if(timeDelta < .5f){
					float visibility = 2 * timeDelta;
					renderGame(currTime, 0, 1 - 2 * visibility);
					
					blockedDialog.render(projMatrix, currTime, currTime - startTime, 0, visibility);
				}else{
					state = GameState.BLOCKED;
					renderBlocked(currTime, 0, 1);
				}
				break;
			case BLOCKED:
				renderBlocked(currTime, 0, 1);
				break;
			case BLOCKED_TO_RESTART:
				timeDelta = (currTime - entryTime) / 1000.0f;
				if(timeDelta < .5f){
					float brightness = 2 * timeDelta;
					renderBlocked(currTime, brightness, 1);
					blockedDialog.render(projMatrix, currTime, currTime - startTime, brightness, 1);
				}else if(timeDelta < 1){
						float brightness = 1 - 2 * (timeDelta - .5f);
						renderGame(currTime, brightness, 1);
				}else{
						state = GameState.GAME;
						TextureStore.setToSampler(22, 7);
						renderGame(currTime, 0, 1);
					}
				break;
			case BLOCKED_TO_MENU:
				timeDelta = (currTime - entryTime) / 1000.0f;
				if(timeDelta < .5f){
					float brightness = 2 * timeDelta;
					renderBlocked(currTime, brightness, 1);
					blockedDialog.render(projMatrix, currTime, currTime - startTime, brightness, 1);
				}else if(timeDelta < 1){
					float brightness = 1 - 2 * (timeDelta - .5f);
					renderWelcomeScreen(currTime, brightness, 1);
				}else{
					state = GameState.WELCOME;
					TextureStore.setToSampler(22, 7);
					renderWelcomeScreen(currTime, 0, 1);
				}
				break;
			// onFinished already started the star animation with the earned star type and a start
			// time 100 s ahead; once the dialog is fully shown it is called again with -1 and the
			// current time.
			case GAME_TO_FINISHED:
				timeDelta = (currTime - entryTime) / 1000.0f;
				if(timeDelta < .5f){
					float visibility = 2 * timeDelta;
					renderGame(currTime, 0, 1 - 2 * visibility);
					finishedDialog.render(projMatrix, currTime, currTime - startTime, 0, visibility, touchBurstBubblesData);
				}else{
					state = GameState.FINISHED;
					renderFinished(currTime, 0, 1);
					finishedDialog.startStarAnim(-1, currTime);
				}
				break;
			case FINISHED:
				renderFinished(currTime, 0, 1);
				break;
			case FINISHED_TO_RESTART:
				timeDelta = (currTime - entryTime) / 1000.0f;
				if (timeDelta < .5f) {
					float brightness = 2 * timeDelta;
					renderFinished(currTime, brightness, 1);
					finishedDialog.render(projMatrix, currTime, currTime - startTime, brightness, 1, touchBurstBubblesData);
				} else if (timeDelta < 1) {
					float brightness = 1 - 2 * (timeDelta - .5f);
					renderGame(currTime, brightness, 1);
				} else {
					state = GameState.GAME;
					TextureStore.setToSampler(22, 7);
					renderGame(currTime, 0, 1);
				}
				break;
			case FINISHED_TO_NEXT:
				timeDelta = (currTime - entryTime) / 1000.0f;
				if (timeDelta < .5f) {
					float brightness = 2 * timeDelta;
					renderFinished(currTime, brightness, 1);
					finishedDialog.render(projMatrix, currTime, currTime - startTime, brightness, 1, touchBurstBubblesData);
				} else if (timeDelta < 1) {
					float brightness = 1 - 2 * (timeDelta - .5f);
					renderGame(currTime, brightness, 1);
				} else {
					state = GameState.GAME;
					TextureStore.setToSampler(22, 7);
					renderGame(currTime, 0, 1);
				}
				break;
			case FINISHED_TO_MENU:
				timeDelta = (currTime - entryTime) / 1000.0f;
				if(timeDelta < .5f){
					float brightness = 2 * timeDelta;
					renderFinished(currTime, brightness, 1);
					finishedDialog.render(projMatrix, currTime, currTime - startTime, brightness, 1, touchBurstBubblesData);
				}else if(timeDelta < 1){
					float brightness = 1 - 2 * (timeDelta - .5f);
					renderWelcomeScreen(currTime, brightness, 1);
				}else{
					state = GameState.WELCOME;
					TextureStore.setToSampler(22, 7);
					renderWelcomeScreen(currTime, 0, 1);
				}
				break;
			case FINISHED_TO_WORLD:
				timeDelta = (currTime - entryTime) / 1000.0f;
				if(timeDelta < .5f){
					float brightness = 2 * timeDelta;
					renderFinished(currTime, brightness, 1);
					finishedDialog.render(projMatrix, currTime, currTime - startTime, brightness, 1, touchBurstBubblesData);
				}else if(timeDelta < 1){
					float brightness = 1 - 2 * (timeDelta - .5f);
					renderWorld(currTime, brightness);
				}else{
					state = GameState.WORLD;
					renderWorld(currTime, 0);
				}
				break;
				// The welcome screen fades out by visibility while the help dialog fades in over
				// 0.5 s; the flag set at the end tells the dialog it was opened from the welcome
				// screen, GAME_TO_HELP sets it false.
				case WELCOME_TO_HELP:
					timeDelta = (currTime - entryTime) / 1000.0f;
					if(timeDelta < .5f){
						float visibility = 2 * timeDelta;
						renderWelcomeScreen(currTime,  0, 1 - visibility);
						
						infoDialog.render(projMatrix, currTime, currTime - startTime, 0, visibility);
					}else{
						state = GameState.HELP;
						renderHelp(currTime, 0, 1);
						infoDialog.setFromWelcomeScreen(true);
					}
					break;
				case HELP:
					renderHelp(currTime, 0, 1);
					break;
				case HELP_TO_MENU:
					timeDelta = (currTime - entryTime) / 1000.0f;
					if(timeDelta < .5f){
						float visibility = 2 * timeDelta;
						renderWelcomeScreen(currTime, 0, visibility);
						
						infoDialog.render(projMatrix, currTime, currTime - startTime, 0, 1 - visibility);
					}else{
						state = GameState.WELCOME;
						TextureStore.setToSampler(22, 7);
						renderWelcomeScreen(currTime, 0, 1);
					}
					break;
				case GAME_TO_HELP:
					timeDelta = (currTime - entryTime) / 1000.0f;
					if(timeDelta < .5f){
						float brightness = 2 * timeDelta;
						renderGame(currTime, brightness, 1);
					}else if(timeDelta < 1){
						float brightness = 1 - 2 * (timeDelta - .5f);
						renderHelp(currTime, brightness, 1);
					}else{
						state = GameState.HELP;
						renderHelp(currTime, 0, 1);
						infoDialog.setFromWelcomeScreen(false);
					}
					break;
				// The level clock is moved forward by the time spent in help, measured from
				// interruptionStartTime set in onGameToInfo.
				case HELP_TO_GAME:
					timeDelta = (currTime - entryTime) / 1000.0f;
					if(timeDelta < .5f){
						float brightness = 2 * timeDelta;
						renderHelp(currTime, brightness, 1);
					}else if(timeDelta  < 1){
						float brightness = 1 - 2 * (timeDelta - .5f);
						renderGame(currTime, brightness, 1);
					}else{
						state = GameState.GAME;
						TextureStore.setToSampler(22, 7);
						renderGame(currTime, 0, 1);
						levelStartTime += (currTime - interruptionStartTime);
					}
					break;				
			}
			
			
			// Lets other threads run between frames.
			Thread.yield();
		}
	}
	
	/**
	 * Drawn at a fixed scroll: background 0.31 and water at 66.5 % of the arena height, 1143.8
	 * units. The opaque background is drawn with blending off, then the layers go back to front
	 * with blending on; each burst gets its seconds since the touch capped at 1, and a slot is
	 * freed on the frame that reaches 1.
	 */
	private void renderHelp(long currTime, float brightness,
			float visibility) {	
		GLES20.glDisable(GLES20.GL_BLEND);
		background.render(0.31f, brightness );
		GLES20.glEnable(GLES20.GL_BLEND);
		
		airBubbles.render(projMatrix, position, currTime - startTime); 
		fishes.render(projMatrix, position, currTime - startTime);

		rays.render(position, currTime - startTime);

		water.render(projMatrix, ARENA_HEIGHT * 66.5f / 100.0f, currTime - startTime, brightness);
		for (int i = 0; i < touchBurstBubblesData.length; ++i) {
			if (touchBurstBubblesData[i].touchTime > 0) {
				float dtime = (currTime - touchBurstBubblesData[i].touchTime) / 1000f;
				if (dtime > 1) {
					dtime = 1;
					touchBurstBubblesData[i].touchTime = -1;
				}
				burstBubbles.render(projMatrix, ARENA_HEIGHT * 66.5f / 100.0f, 
						dtime, touchBurstBubblesData[i].touchCoordX, touchBurstBubblesData[i].touchCoordY, touchBurstBubblesData[i].randIndex, 1.0f, 1.f, 1.0f);
			}
		}
		infoDialog.render(projMatrix, currTime, currTime - startTime, brightness, visibility);
	}
	/**
	 * Draws the game scene frozen at the current position, e.g. position 1420 gives background 1 -
	 * 1420 / 1720 ≈ 0.174, with the finished dialog on top; touches that started bursts are passed
	 * to the dialog as well.
	 */
	private void renderFinished(long currTime, float brightness, float visibility) {	
		GLES20.glDisable(GLES20.GL_BLEND);
		background.render(1 - position / ARENA_HEIGHT, brightness );
		GLES20.glEnable(GLES20.GL_BLEND);
		
		airBubbles.render(projMatrix, position, currTime - startTime); 
		fishes.render(projMatrix, position, currTime - startTime);

		rays.render(position / ARENA_HEIGHT, currTime - startTime);
		for (int i = 0; i < touchBurstBubblesData.length; ++i) {
			if (touchBurstBubblesData[i].touchTime > 0) {
				float dtime = (currTime - touchBurstBubblesData[i].touchTime) / 1000f;
				if (dtime > 1) {
					dtime = 1;
					touchBurstBubblesData[i].touchTime = -1;
				}
				burstBubbles.render(projMatrix, ARENA_HEIGHT * 66.5f / 100.0f, 
						dtime, touchBurstBubblesData[i].touchCoordX, touchBurstBubblesData[i].touchCoordY, touchBurstBubblesData[i].randIndex, 1.0f, 1.f, 1.0f);
			}
		}
		water.render(projMatrix, position - WATER_THICKNESS / 2, currTime - startTime, brightness);
		finishedDialog.render(projMatrix, currTime, currTime - startTime, 0, visibility, touchBurstBubblesData);
		
	}
	/**
	 * Same frozen scene as the pause overlay but without burst bubbles, with the blocked dialog on
	 * top.
	 */
	private void renderBlocked(long currTime, float brightness, float visibility) {
		GLES20.glDisable(GLES20.GL_BLEND);
		background.render(1 - position / ARENA_HEIGHT, brightness );
		GLES20.glEnable(GLES20.GL_BLEND);
		
		airBubbles.render(projMatrix, position, currTime - startTime); 
		fishes.render(projMatrix, position, currTime - startTime);

		rays.render(position / ARENA_HEIGHT, currTime - startTime);
		water.render(projMatrix, position - WATER_THICKNESS / 2, currTime - startTime, brightness);
		blockedDialog.render(projMatrix, currTime, currTime - startTime, 0, visibility);
	}
	/**
	 * Arena units per second that position falls during play: currentLevel / 7 in integer math
	 * (levels 0 to 6 give 0, 7 to 13 give 1), 5 at the start of a challenge, plus 0.5 each time
	 * the challenge wraps.
	 */
	private float dropingSpeed;

	/**
	 * The challenge menu is drawn as if scrolled to the arena top, with a fixed ray value of 1.2,
	 * and the bursts are drawn over the dialog.
	 */
	private void renderChallenge(long currTime, float brightness, float visibility) {	
		GLES20.glDisable(GLES20.GL_BLEND);
		background.render(0, brightness );
		GLES20.glEnable(GLES20.GL_BLEND);
		
		airBubbles.render(projMatrix, ARENA_HEIGHT, currTime - startTime); 
		fishes.render(projMatrix, ARENA_HEIGHT, currTime - startTime);

		rays.render(1.2f, currTime - startTime);
		challengeDialog.render(projMatrix, currTime, currTime - startTime, brightness, visibility);
		
		for (int i = 0; i < touchBurstBubblesData.length; ++i) {
			if (touchBurstBubblesData[i].touchTime > 0) {
				float dtime = (currTime - touchBurstBubblesData[i].touchTime) / 1000f;
				if (dtime > 1) {
					dtime = 1;
					touchBurstBubblesData[i].touchTime = -1;
				}
				burstBubbles.render(projMatrix, ARENA_HEIGHT, dtime, touchBurstBubblesData[i].touchCoordX, touchBurstBubblesData[i].touchCoordY, touchBurstBubblesData[i].randIndex, 1.0f, 1.f, 1.0f);
			}
		}

	}	
	/**
	 * Frozen game scene with the pause overlay; bursts here are placed relative to the current
	 * position rather than the arena top.
	 */
	private void renderPause(long currTime, float brightness, float visibility) {
		GLES20.glDisable(GLES20.GL_BLEND);
		background.render(1 - position / ARENA_HEIGHT, brightness );
		GLES20.glEnable(GLES20.GL_BLEND);
		
		airBubbles.render(projMatrix, position, currTime - startTime); 
		fishes.render(projMatrix, position, currTime - startTime);

		rays.render(position / ARENA_HEIGHT, currTime - startTime);
		for (int i = 0; i < touchBurstBubblesData.length; ++i) {
			if (touchBurstBubblesData[i].touchTime > 0) {
				float dtime = (currTime - touchBurstBubblesData[i].touchTime) / 1000f;
				if (dtime > 1) {
					dtime = 1;
					touchBurstBubblesData[i].touchTime = -1;
				}
				burstBubbles.render(projMatrix, position, dtime, touchBurstBubblesData[i].touchCoordX, touchBurstBubblesData[i].touchCoordY, touchBurstBubblesData[i].randIndex, 1.0f, 1.f, 1.0f);
			}
		}
		water.render(projMatrix, position - WATER_THICKNESS / 2, currTime - startTime, brightness);
		pauseDialog.render(projMatrix, currTime, currTime - startTime, brightness, visibility);
		
	}

	/**
	 * Time a game was left for pause or help; subtracted back into levelStartTime on return so the
	 * level clock skips the interruption.
	 */
	long interruptionStartTime;
	long levelStartTime;
	
	/**
	 * Moves position by elapsed time times speed, then draws the layers back to front.
	 * lastRenderTime of -1 marks the first frame after a start, resume or restart, so time spent
	 * outside the game does not cause a jump. In challenge mode the speed gains 50 while more than
	 * 10 bottom rows are empty; at speed 5 and 16 ms per frame position drops 0.08 units.
	 */
	private void renderGame(long currTime, float brightness, float visibility) {

		if(lastRenderTime != -1) {
			if(isChallengeMode){
				float addSpeed = bubbles.getBottomEmptyRowCount() > 10 ? 50 : 0;
				position -= (currTime - lastRenderTime) / 1000.0f * (dropingSpeed + addSpeed) ;
				// When the field has fallen below the arena top, position is reflected back above
				// it plus one row spacing, e.g. ARENA_HEIGHT - 3 becomes ARENA_HEIGHT + 3 + 1.732
				// * BUBBLE_SIZE; two new top rows are loaded and later refills fall 0.5 faster.
				if(position < ARENA_HEIGHT){
										
					position = (ARENA_HEIGHT - position) + ARENA_HEIGHT + Bubbles.BUBBLE_SIZE * 1.732f;
					bubbles.loadChallengeTop2Row();
					dropingSpeed += .5f;
				}
			}else{
				position -= (currTime - lastRenderTime) / 1000.0f * dropingSpeed ;
			}
		}

		lastRenderTime = currTime;
		
		GLES20.glDisable(GLES20.GL_BLEND);
		background.render(1 - position / ARENA_HEIGHT, brightness );
		GLES20.glEnable(GLES20.GL_BLEND);
		
		airBubbles.render(projMatrix, position, currTime - startTime); 
		fishes.render(projMatrix, position, currTime - startTime);
		if(isChallengeMode){
			rays.render(1.2f, currTime - startTime);
		}else{
			rays.render(position / ARENA_HEIGHT, currTime - startTime);
		}
		canon.render(projMatrix, currTime - startTime, brightness, visibility);
		bubbles.render(projMatrix, position, currTime - startTime, burstBubbles, brightness, visibility, flyingCoins);
		water.render(projMatrix, position - WATER_THICKNESS / 2, currTime - startTime, brightness);
		flyingCoins.render(projMatrix, currTime, brightness, visibility, scoreBoard);
		
		scoreBoard.render(projMatrix, currTime, brightness, visibility);
	}
	/**
	 * -1 means no frame of the current game has been drawn yet; each start or resume path sets it
	 * back to -1.
	 */
	long lastRenderTime = -1;
	/**
	 * Fixed scroll of 1720 * 18 / 20 = 1548 units; the world map and star counts are drawn before
	 * the water so the water band lies over them.
	 */
	private void renderWorld(long currTime, float brightness) {	
		float wPosition = ARENA_HEIGHT * 18 / 20;		
		GLES20.glDisable(GLES20.GL_BLEND);
		background.render(1 - wPosition / ARENA_HEIGHT, brightness );
		GLES20.glEnable(GLES20.GL_BLEND);
		
		airBubbles.render(projMatrix, wPosition, currTime - startTime); 
		fishes.render(projMatrix, wPosition, currTime - startTime);
		rays.render(wPosition / ARENA_HEIGHT, currTime - startTime);
		TextureStore.setToSampler(22, 7);
		for (int i = 0; i < touchBurstBubblesData.length; ++i) {
			if (touchBurstBubblesData[i].touchTime > 0) {
				float dtime = (currTime - touchBurstBubblesData[i].touchTime) / 1000f;
				if (dtime > 1) {
					dtime = 1;
					touchBurstBubblesData[i].touchTime = -1;
				}
				burstBubbles.render(projMatrix, ARENA_HEIGHT, dtime, touchBurstBubblesData[i].touchCoordX, touchBurstBubblesData[i].touchCoordY, touchBurstBubblesData[i].randIndex, 1.0f, 1.f, 1.0f);
			}
		}
		worlds.render(projMatrix, currTime, currTime - startTime, brightness);
		starsCountFloating.render(projMatrix, currTime, currTime - startTime, brightness);
		water.render(projMatrix, wPosition - WATER_THICKNESS / 2, currTime - startTime, brightness);
	}
	
	/**
	 * Same fixed 1548-unit scroll as the world map, with the level grid in place of the world map.
	 */
	private void renderLevel(long currTime, float brightness) {	
		float wPosition = ARENA_HEIGHT * 18 / 20;		
		GLES20.glDisable(GLES20.GL_BLEND);
		background.render(1 - wPosition / ARENA_HEIGHT, brightness );
		GLES20.glEnable(GLES20.GL_BLEND);
		TextureStore.setToSampler(22, 7);
		airBubbles.render(projMatrix, wPosition, currTime - startTime); 
		fishes.render(projMatrix, wPosition, currTime - startTime);
		rays.render(wPosition / ARENA_HEIGHT, currTime - startTime);
		for (int i = 0; i < touchBurstBubblesData.length; ++i) {
			if (touchBurstBubblesData[i].touchTime > 0) {
				float dtime = (currTime - touchBurstBubblesData[i].touchTime) / 1000f;
				if (dtime > 1) {
					dtime = 1;
					touchBurstBubblesData[i].touchTime = -1;
				}
				burstBubbles.render(projMatrix, ARENA_HEIGHT, dtime, touchBurstBubblesData[i].touchCoordX, touchBurstBubblesData[i].touchCoordY, touchBurstBubblesData[i].randIndex, 1.0f, 1.f, 1.0f);
			}
		}
		levels.render(projMatrix, currTime, currTime - startTime, brightness);
		water.render(projMatrix, wPosition - WATER_THICKNESS / 2, currTime - startTime, brightness);

	}

/**
 * Integer math gives 1720 * 69 / 100 = 1186 units; the bursts are placed relative to that scroll
 * and the menu is drawn under the water band.
 */
private void renderWelcomeScreen(long currTime, float brightness, float visibility){		
	float wPosition = ARENA_HEIGHT * 69 / 100;		
		GLES20.glDisable(GLES20.GL_BLEND);
		background.render(1 - wPosition / ARENA_HEIGHT, brightness );
		GLES20.glEnable(GLES20.GL_BLEND);
		
		airBubbles.render(projMatrix, wPosition, currTime - startTime); 
		fishes.render(projMatrix, wPosition, currTime - startTime);
		for (int i = 0; i < touchBurstBubblesData.length; ++i) {
			if (touchBurstBubblesData[i].touchTime > 0) {
				float dtime = (currTime - touchBurstBubblesData[i].touchTime) / 1000f;
				if (dtime > 1) {
					dtime = 1;
					touchBurstBubblesData[i].touchTime = -1;
				}
				burstBubbles.render(projMatrix, wPosition, dtime, touchBurstBubblesData[i].touchCoordX, touchBurstBubblesData[i].touchCoordY, touchBurstBubblesData[i].randIndex, 1.0f, 1.f, 1.0f);
			}
		}
		rays.render(wPosition / ARENA_HEIGHT, currTime - startTime);
		welcome.render(projMatrix, currTime - startTime, brightness, visibility);
		water.render(projMatrix, wPosition - WATER_THICKNESS / 2, currTime - startTime, brightness);
	}

	public float getPosition() {
		return position;
	}

	public GameState getState() {
		return state;
	}

	/**
	 * Clears the tracker on each ACTION_DOWN so a new gesture is not mixed with the last one;
	 * velocities are pixels per second. xAvgVel = (xAvgVel + v) / 10, so from 0 with v = 1000 it
	 * becomes 100 then 110, and a steady v settles at v / 9. Dialog screens get x and y as
	 * fractions of the view with y flipped to count from the bottom like the GL projection; the
	 * score board gets y unflipped and the world map and cannon get raw pixels.
	 */
	public void onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			velocityTracker.clear();
		}
		velocityTracker.addMovement(event);
		velocityTracker.computeCurrentVelocity(1000);

		xAvgVel = (xAvgVel + velocityTracker.getXVelocity()) / 10;

		switch (state) {

		case WELCOME: {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				touchBurstBubblesDataIndex = welcome.processInput(event.getX() / viewWidth, 1.0f - event.getY() / viewHeight, touchBurstBubblesData, touchBurstBubblesDataIndex, this);
			}
		}
			break;

		case WORLD:
			worlds.scroll(event.getX(), event.getY(), xAvgVel, event.getAction(), touchBurstBubblesData, this);
				
			break;
		case LEVEL:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				levels.select(event.getX() / viewWidth, 1.0f - event.getY() / viewHeight, touchBurstBubblesData, this);
			}
			break;
		// A shot is fired only when the finger lifts, while the cannon sees every action so it can
		// aim during the drag.
		case GAME:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				scoreBoard.touchAt(event.getX() / viewWidth, event.getY() / viewHeight, this);
				bubbles.fire(event.getX(), event.getY(), position, canon);
			}
			canon.onTouched(event.getX(), event.getY(), event.getAction(), bubbles, this);
			break;
		case CHALLENGE:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				challengeDialog.onTouched(event.getX() / viewWidth, 1.0f - event.getY() / viewHeight, touchBurstBubblesData, this);
			}
			break;

		case PAUSE:

			pauseDialog.onTouched(event.getX() / viewWidth, 1.0f - event.getY() / viewHeight, touchBurstBubblesData, this);
			break;
		case BLOCKED:
			blockedDialog.onTouched(event.getX() / viewWidth, 1.0f - event.getY() / viewHeight, touchBurstBubblesData, this);
			break;
		case FINISHED:
			finishedDialog.onTouched(event.getX() / viewWidth, 1.0f - event.getY() / viewHeight, touchBurstBubblesData, this);
			break;
		case HELP:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				infoDialog.onTouched(event.getX() / viewWidth, 1.0f - event.getY() / viewHeight, touchBurstBubblesData, this);
			}		
			break;

		default:

			break;

		}
	}

	public void onGooglePlus(){
		soundStore.playEffect(0);
		mainActivity.onGooglePlus();
	}
	public void onGooglePlusShow(){
		soundStore.playEffect(0);
		mainActivity.onGooglePlusShow();
	}
	/**
	 * Starts a challenge game: coin count 0, position one row spacing above the arena top so the
	 * first wrap in renderGame loads rows soon, speed 5, and the once-per-second timer is started
	 * here.
	 */
	public void onChallengeToGame(){
		soundStore.playEffect(0);
		entryTime = System.currentTimeMillis();
		state = GameState.CHALLENGE_TO_GAME;
		levelStartTime = entryTime;
		lastRenderTime = -1;
		scoreBoard.coins = 0;
		position = ARENA_HEIGHT + Bubbles.BUBBLE_SIZE * 1.732f;
		System.out.println("==================start pos>> " + position);
		dropingSpeed = 5;
		bubbles.loadChallenge();
		handler.post(timeUpdateRunnable);

	}
	/**
	 * Stops the timer started by onChallengeToGame.
	 */
	public void onChallengeToWelcome(){
		soundStore.playEffect(0);
		entryTime = System.currentTimeMillis();
		state = GameState.CHALLENGE_TO_WELCOME;
		handler.removeCallbacks(timeUpdateRunnable );
	}
	public void onHelpToGame(){
		soundStore.playEffect(0);
		entryTime = System.currentTimeMillis();
		state = GameState.HELP_TO_GAME;
		lastRenderTime = -1;
	}	
	/**
	 * Records when play was left so HELP_TO_GAME can shift the level clock by the time spent in
	 * help.
	 */
	public void onGameToInfo(){
		soundStore.playEffect(0);
		entryTime = System.currentTimeMillis();
		state = GameState.GAME_TO_HELP;
		interruptionStartTime = entryTime;
		showLaser(false);
	}	
	public void onHelpToWelcome(){
		soundStore.playEffect(0);
		entryTime = System.currentTimeMillis();
		state = GameState.HELP_TO_MENU;
	}	
	public void onFinishedToMenu(){
		soundStore.playEffect(0);
		entryTime = System.currentTimeMillis();
		state = GameState.FINISHED_TO_MENU;
	}

	/**
	 * Advances to the next level and starts its crossfade; after the last level of a world it
	 * moves to level 0 of the next world and returns to the world map. When the world number
	 * becomes 4 no transition is started and state stays FINISHED. A rating dialog is shown
	 * whenever the new level number is a multiple of 14, including 0 after a world change, unless
	 * its Never button has stored rate_us as true.
	 */
	public void onFinishedToNext(){
		position = ARENA_HEIGHT - Bubbles.BUBBLE_SIZE * 1.5f;
		levelStartTime = System.currentTimeMillis();
		soundStore.playEffect(0);
		++currentLevel;
		if(currentLevel == Levels.LEVEL_COUNT){
			currentLevel = 0;
			++currentWorld;
			if(currentWorld != 4){
				entryTime = System.currentTimeMillis();				
				state = GameState.FINISHED_TO_WORLD;
			}
		}else{
			// Integer division: level 10 gives speed 1, levels below 7 give 0.
			dropingSpeed = currentLevel / 7;
			lastRenderTime = -1;
			bubbles.loadBubbles(currentWorld, currentLevel);
			// The score board's world and level display is updated on the GL thread, where it is
			// drawn.
			glv.queueEvent(new Runnable() {
				  @Override
				  public void run() {
					  scoreBoard.updateWorldLevelDisplay() ;			  
				  }
			});
			entryTime = System.currentTimeMillis();				
			state = GameState.FINISHED_TO_NEXT;
		}
		if(currentLevel % 14 == 0){
			final SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(mainActivity);
			boolean isRatePromptDisabled = sharedPreferences.getBoolean("rate_us", false);
			if(!isRatePromptDisabled){
			final Dialog dialog = new Dialog(mainActivity);
			dialog.setContentView(R.layout.rate_dialog);
			dialog.setTitle("Support us by rating !");
			 
			Button neverButton = dialog.findViewById(R.id.buttonNever);
			neverButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor  editor = sharedPreferences.edit();
					editor.putBoolean("rate_us", true);
					editor.commit();
					dialog.dismiss();
				}
			});
			Button laterButton = dialog.findViewById(R.id.buttonLater);
			laterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			Button yesButton = dialog.findViewById(R.id.buttonYes);
			yesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the store app's page for the game, and the store's web page when no
					// activity handles the store scheme.
					try {
					    Intent intent = new Intent(Intent.ACTION_VIEW,    Uri.parse("market://details?id=com.cyrenor.android.game.bubblecradle"));
					    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
					    mainActivity. startActivity(intent);
					} catch (ActivityNotFoundException anfe) {
					    Intent intent = new Intent(Intent.ACTION_VIEW,    Uri.parse("http://play.google.com/store/apps/details?id=com.cyrenor.android.game.bubblecradle"));
					    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
					    mainActivity. startActivity(intent);
					}
					dialog.dismiss();
				}
			});
 
			dialog.show();
		}
		}
	}		
	public void onFinishedToRestart(){
		soundStore.playEffect(0);
		bubbles.reset();
		position = ARENA_HEIGHT - 150;
		bubbles.loadBubbles(currentWorld, currentLevel);				
		lastRenderTime = -1;
		entryTime = System.currentTimeMillis();
		levelStartTime = entryTime;
		state = GameState.FINISHED_TO_RESTART;
	}
	/**
	 * Records a cleared level. ld.timeSec is written in seconds here, then save() posts a runnable
	 * that rewrites the level data when it runs. The star type uses the same minute thresholds as
	 * save(), and the dialog gets whole minutes and leftover seconds, e.g. 2.75 minutes gives 2
	 * and 45. When started with a passed field the activity is finished, yet the method still runs
	 * to its end.
	 */
	public void onFinished(int shots){
		soundStore.playEffect(5);
		
		
		if(passedField != null){
			mainActivity.finish();
		}

		entryTime = System.currentTimeMillis();			
		state = GameState.GAME_TO_FINISHED;		
		
		LevelData ld = persistenseStore.getLevelData(currentWorld, currentLevel);
		ld.shots = shots;
		setCurrentShotsFired(shots);
		ld.timeSec = (entryTime - levelStartTime) / 1000f;
		save();
		// Clearing a world's last level moves the world map on to the next world.
		if(currentLevel == Levels.LEVEL_COUNT - 1)
			worlds.setCurrentWorld(currentWorld + 1);
		float gameTime = (entryTime - levelStartTime) / 60000f;
		System.out.println("======================gameTime=======>" + gameTime);
		int starType = 4;
		if(gameTime < 1.5f )starType = 1;
		else if(gameTime < 3)starType = 2;
		else if(gameTime < 4.5)starType = 3;

		
		finishedDialog.startStarAnim(starType, entryTime + 100000L);
		finishedDialog.updateDynamicBitmap((int)gameTime, (int)((gameTime - (int)gameTime) * 60), scoreBoard.getCoins());
	}
	public void onBlockedToMenu(){
		soundStore.playEffect(0);
		entryTime = System.currentTimeMillis();
		state = GameState.BLOCKED_TO_MENU;
	}

	public void onBlockedToRestart(){
		soundStore.playEffect(0);
		position = ARENA_HEIGHT - 150;
		bubbles.loadBubbles(currentWorld, currentLevel);				
		lastRenderTime = -1;
		entryTime = System.currentTimeMillis();			
		levelStartTime = entryTime;
		state = GameState.BLOCKED_TO_RESTART;
	}
	/**
	 * Ends a game that can no longer go on: the laser is hidden, an ad is requested on the handler
	 * thread and the timer stops. In challenge mode the result goes to the challenge screen; the
	 * best score is replaced only when beaten and the score is always submitted. Otherwise the
	 * blocked dialog is shown for the current world and level.
	 */
	public void onBlocked(){
	
		showLaser(false);
		handler.post(new Runnable(){

			@Override
			public void run() {
				mainActivity.showIntersitialAd(false);			
			}
			
		});
		
		soundStore.playEffect(6);
		entryTime = System.currentTimeMillis();			
		handler.removeCallbacks(timeUpdateRunnable );
		if(isChallengeMode){
			state = GameState.GAME_TO_CHALLENGE;
			ChallengeData challengeData = persistenseStore.getChallengeData();
			int coins = scoreBoard.coins; 
			challengeDialog.updateDynamicBitmap(coins, challengeData.coins, challengeData.coins < coins, false);
        	if(coins > challengeData.coins){
        		persistenseStore.saveChallengeData(coins);
        	}
        	mainActivity.submitScore(coins);
		}else{
			state = GameState.GAME_TO_BLOCKED;		
			blockedDialog.updateDynamicBitmap(currentWorld, currentLevel);
		}
	}
	
	
	/**
	 * Runs on the GL thread; the dialog bitmap is only rebuilt once load() has finished, while the
	 * stored score is saved in either case.
	 */
	public void upateChallengeScore(final int coins) {

		glv.queueEvent(new Runnable() {

			@Override
			public void run() {
				persistenseStore.saveChallengeData(coins);
				if(isLoaded){
					challengeDialog.coins = coins;
					challengeDialog.updateDynamicBitmap(-1, coins, false, false);
				}
			}
		});

	}
	/**
	 * isStarting is true when the pause came from the level list, so the level is reset and loaded
	 * fresh at position 1570.
	 */
	public void onPauseToResume(boolean isStarting){
		soundStore.playEffect(0);
		entryTime = System.currentTimeMillis();			
		state = GameState.PAUSE_TO_GAME;
		lastRenderTime = -1;
		if(isStarting){
			position = ARENA_HEIGHT - 150;
			bubbles.reset();
			bubbles.loadBubbles(currentWorld, currentLevel);
		}
	}

	/**
	 * Restarts the level clock and the field; challenge mode starts again one row above the top at
	 * speed 5, otherwise the current level is reloaded at 1570.
	 */
	public void onPauseToRestart(){
		soundStore.playEffect(0);
		entryTime = System.currentTimeMillis();			
		state = GameState.PAUSE_TO_RESTART;
		lastRenderTime = -1;
		levelStartTime = entryTime;
		bubbles.reset();
		position = ARENA_HEIGHT - 150;
		if(isChallengeMode){
			position = ARENA_HEIGHT + Bubbles.BUBBLE_SIZE * 1.732f;
			dropingSpeed = 5;
			bubbles.loadChallenge();
		}else{
			bubbles.loadBubbles(currentWorld, currentLevel);
		}				
	}			
	
	public void onPauseToLevels(){
		soundStore.playEffect(0);
		entryTime = System.currentTimeMillis();			
		state = GameState.PAUSE_TO_LEVEL;
	}
	
	public void onPauseToMenu(){
		soundStore.playEffect(0);
		entryTime = System.currentTimeMillis();			
		state = GameState.PAUSE_TO_MENU;
		handler.removeCallbacks(timeUpdateRunnable );
		
	}
	
	/**
	 * In challenge mode the caller blocks until the queued GL runnable has built the dialog
	 * bitmaps and called notify; wait releases the monitor so that runnable can enter its
	 * synchronized block. The bitmaps compare against the stored best before it is replaced below.
	 * It must therefore run on a thread other than the GL thread, such as from onBackPressed or
	 * onPause.
	 */
	void onGameToPause() {
		showLaser(false);
		soundStore.playEffect(0);
		if(isChallengeMode){
			synchronized (this) {
				glv.queueEvent(new Runnable() {
					@Override
					public void run() {
						ChallengeData challengeData = persistenseStore.getChallengeData();
						challengeDialog.updateDynamicBitmap(scoreBoard.coins, challengeData.coins, scoreBoard.coins > challengeData.coins, true);
						pauseDialog.updateDynamicBitmap(-1, -1, challengeDialog);
						// wake the caller waiting below
						synchronized (BubbleCradleRenderer.this) {
							BubbleCradleRenderer.this.notify();
						}							
					}
				});
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(scoreBoard.coins > persistenseStore.getChallengeData().coins){
				persistenseStore.saveChallengeData(scoreBoard.coins);
			}
			mainActivity.submitScore(scoreBoard.coins);
		}else{
			glv.queueEvent(new Runnable() {
				  @Override
				  public void run() {
						pauseDialog.updateDynamicBitmap(currentWorld, currentLevel, null);				  
				  }
			});
		}
		// interruptionStartTime lets PAUSE_TO_GAME shift the level clock by the time paused.
		entryTime = System.currentTimeMillis();			
		state = GameState.GAME_TO_PAUSE;
		interruptionStartTime = entryTime;
		lastRenderTime = -1;
	}

	void levelToWorld() {
		
		soundStore.playEffect(0);
		entryTime = System.currentTimeMillis();			
		state = GameState.LEVEL_TO_WORLD;
		
	}	
	
	
	void backFromWorld() {
		soundStore.playEffect(0);
		entryTime = System.currentTimeMillis();			
		state = GameState.WORLD_TO_WELCOME;
	}

	/**
	 * Speed is fixed from the level number before play, e.g. level 10 gives 10 / 7 = 1; the pause
	 * dialog and score board bitmaps are rebuilt on the GL thread before the pause overlay fades
	 * in.
	 */
	void levelSelect() {
	
		soundStore.playEffect(0);
		dropingSpeed = currentLevel / 7;
		
		glv.queueEvent(new Runnable() {
		  @Override
		  public void run() {
			  pauseDialog.updateDynamicBitmap(currentWorld, currentLevel, null);
			  scoreBoard.updateWorldLevelDisplay() ;			  
		  }
		});
		entryTime = System.currentTimeMillis();			
		state = GameState.LEVEL_TO_PAUSE;
	}

	/**
	 * Only starts the transition from the resting WORLD state, so taps during a crossfade do not
	 * restart it.
	 */
	void touchOnWorld() {
		
		soundStore.playEffect(0);
		if(state ==  GameState.WORLD) {
			entryTime = System.currentTimeMillis();			
			state = GameState.WORLD_TO_LEVEL;
		}
	}
	
	/**
	 * LEVELS and ARCADE set isChallengeMode, which later picks the start, pause, restart and
	 * game-over paths. MUSIC and SOUND flip a flag and store it at once with commit; only MUSIC
	 * also starts or stops the background music. The challenge screen's best score is drawn on the
	 * GL thread.
	 */
	void welcomeButtonClick(Welcome.STATE welcomeButtonState){
		
		soundStore.playEffect(0);
		switch(welcomeButtonState){
		case LEVELS:
			entryTime = System.currentTimeMillis();			
			state = GameState.WELCOME_TO_WORLD;				
			starsCountFloating.setStarsCount(persistenseStore.getGoldStarCount(), persistenseStore.getSilverStarCount(), persistenseStore.getBronzStarCount());
			isChallengeMode = false;
		break;
		case ARCADE:
			entryTime = System.currentTimeMillis();			
			state = GameState.WELCOME_TO_CHALLENGE;
			isChallengeMode = true;
			glv.queueEvent(new Runnable() {

				@Override
				public void run() {
					ChallengeData challengeData = persistenseStore.getChallengeData();
					challengeDialog.updateDynamicBitmap(-1, challengeData.coins, false, false);
				}
			});
			
			break;
		case RATE:
			try {
				    Intent intent = new Intent(Intent.ACTION_VIEW,    Uri.parse("market://details?id=" + mainActivity.getPackageName()));
				    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
				    mainActivity. startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
				    Intent intent = new Intent(Intent.ACTION_VIEW,    Uri.parse("http://play.google.com/store/apps/details?id=" + mainActivity.getPackageName()));
				    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
				    mainActivity. startActivity(intent);
				}
			break;
		case MUSIC:
			isAmbientSoundEnabled  = !isAmbientSoundEnabled;		
			if(!isAmbientSoundEnabled){
				soundStore.stopBackgroundMusic();
			}else{
				soundStore.playBackgroundMusic(0);
			}
			SharedPreferences.Editor  editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
			editor.putBoolean("sound_ambient", isAmbientSoundEnabled);
			editor.commit();
			break;
		case SOUND:
			isEffectSoundEnabled  = !isEffectSoundEnabled;		

			// editor was declared in the MUSIC case, which shares the switch block scope, so here
			// it is only assigned.
			editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
			editor.putBoolean("sound_effect", isEffectSoundEnabled);
			editor.commit();
			break;
		case HELP:
			infoDialog.prepare();
			entryTime = System.currentTimeMillis();			
			state = GameState.WELCOME_TO_HELP;			
			break;
		case ADFREE:
			mainActivity.onAdFree();
			break;
		// Opens the studio's social page in its app, and its web page when no app handles that
		// link.
		case FB:
			try{
			    mainActivity.startActivity(new Intent("android.intent.action.VIEW",
			            Uri.parse("fb://page/123456789012345"))); 
			}catch(ActivityNotFoundException e){
			    mainActivity.startActivity(new Intent("android.intent.action.VIEW",
			            Uri.parse("http://www.facebook.com/SampleStudioPage"))); 
			}
			
			break;
		}
		
	}

	/**
	 * Back on the welcome screen only asks the activity for an ad; other resting screens start the
	 * matching way back. From PAUSE the target depends on how the pause began: from the level list
	 * it goes back to the list, otherwise to the game. States not listed ignore the key.
	 */
	public void onBackPressed() {
		switch (state) {
		case WELCOME:{
				// interstitial
				handler.post(new Runnable(){

					@Override
					public void run() {
						mainActivity.showIntersitialAd(true);
					}
					
				});
			}
			break;
		case WORLD:
				entryTime = System.currentTimeMillis();			
				state = GameState.WORLD_TO_WELCOME;
			break;
			
		case LEVEL:
				entryTime = System.currentTimeMillis();			
				state = GameState.LEVEL_TO_WORLD;
			break;
		case GAME:
				onGameToPause();
			break;
		case CHALLENGE:
			entryTime = System.currentTimeMillis();			
			state = GameState.CHALLENGE_TO_WELCOME;
		break;

		case PAUSE:
			entryTime = System.currentTimeMillis();			
			if(pauseDialog.isStarting()){
				state = GameState.PAUSE_TO_LEVEL;
			}else{
				state = GameState.PAUSE_TO_GAME;
			}
		break;
			
		}
	}

	boolean isChallengeMode;
	boolean isLaserShown;
public	boolean isChallengeMode() {
		return isChallengeMode;
	}

public	void setIsSignedIn(boolean isSignedIn) {
		challengeDialog.setIsSignedIn(isSignedIn);
	}
	
/**
 * Laser visibility is passed to the cannon as 1 or 0.
 */
public	void showLaser(boolean show) {
		isLaserShown = show;
		if(show)
			canon.setLaserVisibility(1);
		else
			canon.setLaserVisibility(0);
	}
public boolean isLaserShown() {
	
	return isLaserShown;
}	
	/**
	 * Posted once by onChallengeToGame; each run queues the time display update onto the GL thread
	 * and posts itself again one second later, until onChallengeToWelcome, onBlocked or
	 * onPauseToMenu removes it.
	 */
	Runnable timeUpdateRunnable = new Runnable() {


		public void run() {
			glv.queueEvent(new Runnable() {
					  @Override
					  public void run() {
						  scoreBoard.updateTimeDisplay(System.currentTimeMillis() - levelStartTime);				  
					  }
			});

			handler.postDelayed(timeUpdateRunnable, 1000);
		}
	};

public	boolean isAmbientSoundEnabled;
public	boolean isEffectSoundEnabled;
	/**
	 * Stores the coin count under level_coins, pauses a running game through onGameToPause, which
	 * in challenge mode waits for the GL thread, and stops the music.
	 */
	public void onPause() {
		final  SharedPreferences.Editor  editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
		editor.putInt("level_coins", scoreBoard.coins);
		editor.commit();
		
		if(state == GameState.GAME) {
			onGameToPause();
		}

		soundStore.stopBackgroundMusic();
	}
	public void onResume() {
		soundStore.playBackgroundMusic(0);
	}
	
public	boolean isAdFree(){
		return mainActivity.isAdFree();
	}

public	void dumpField() {
		bubbles.dumpField ();
		
	}

public	int getCoins() {
		return scoreBoard.getCoins();
	}
/**
 * Coins are added on the GL thread, where the score board is drawn.
 */
public	void addCoins(final int coins) {
		glv.queueEvent(new Runnable() {
			  @Override
			  public void run() {
				  scoreBoard.addCoins(coins);
			  }
			});
	}
}
