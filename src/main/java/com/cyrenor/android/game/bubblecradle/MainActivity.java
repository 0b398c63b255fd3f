/*
 * The single screen of the game: a GLSurfaceView driven by BubbleCradleRenderer, with a banner ad
 * in the bottom frame. It also runs in-app billing for the ad-free item, interstitial ads, and
 * Play Games sign-in with one leaderboard. onCreate builds the views and mHelper, so checkPurchase
 * and onAdFree depend on it having run. The interstitial field is only created once
 * checkPurchase's inventory query has finished. isAdFree, set by the query or by a purchase,
 * suppresses both the banner and the interstitials.
 */
package com.cyrenor.android.game.bubblecradle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.cyrenor.android.game.bubblecradle.render.BubbleCradleRenderer;
import com.cyrenor.android.game.bubblecradle.util.TextureStore;

public class MainActivity extends BaseGameActivity implements View.OnTouchListener{

    FrameLayout gameFrame;
    BottomLogoFrameLayout advFrame;		

    private static final String AD_UNIT_ID_BANNER ="YOUR_BANNER_AD_UNIT_ID" ;
    private static final String AD_UNIT_ID_INTERSTITIAL ="YOUR_INTERSTITIAL_AD_UNIT_ID" ;

    GLSurfaceView glv;
    BubbleCradleRenderer renderer;
    /**
     * Holds the package versionCode from onCreate; it stays 0 if the lookup fails.
     */
    static int APP_VERSION;
    Handler handler = new Handler();
    boolean isSignedIn;
    boolean isAdFree;
    /**
     * Game data from the launching intent's "FIELD_DATA" extra, passed to the renderer; null when
     * there are no extras.
     */
    byte[]passedField;
    private InterstitialAd interstitial;
    IabHelper mHelper;
    AdView adMobView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("------------------------------------oncreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        // onGooglePlus writes 0 or 1 here, so automatic sign-in is either off or limited to one
        // attempt. Before any choice is stored, the default of 0 keeps it off.
        int autoSignin = PreferenceManager.getDefaultSharedPreferences(this).getInt("auto_signin", 0);
        getGameHelper().setMaxAutoSignInAttempts(autoSignin);

        String base64EncodedPublicKey =getResources().getString(R.string.license_key);
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        Intent i=getIntent();
        if(i!=null) {
            Bundle extras=getIntent().getExtras();
            if(extras!=null) {
                passedField = getIntent().getExtras().getByteArray("FIELD_DATA");
            }
        }

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            APP_VERSION=pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        System.out.println("----------------------<>>APP_VERSION>"+APP_VERSION);


        gameFrame=findViewById(R.id.game);
        advFrame=findViewById(R.id.adv);		

        glv = new GLSurfaceView(this);
        glv.setOnTouchListener(this);
        renderer=new BubbleCradleRenderer(this,glv,passedField);
        // The client version must be set before setRenderer, which starts the GL thread.
        glv.setEGLContextClientVersion(2);
        glv.setRenderer(renderer);
        // Asks GLSurfaceView to keep the EGL context across onPause, so GL resources may survive a
        // pause.
        glv.setPreserveEGLContextOnPause(true);


        // Create an ad.
        adMobView = new AdView(this);
        adMobView.setAdSize(AdSize.SMART_BANNER);
        adMobView.setAdUnitId(AD_UNIT_ID_BANNER);
        // Load failures are only logged, and the empty banner stays in the frame.
        adMobView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }
            public void onAdFailedToLoad(int reason) {
                System.out.println("add not received. show local: "+reason);
            }
        });


        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
        .build();

        // Start loading the ad in the background.
        adMobView.loadAd(adRequest);
        // The frame is transparent and still in ad mode here, so it measures to fit the banner.
        advFrame.setBackgroundColor(0);
        advFrame.addView(adMobView);

        // Index 0 puts the GL view beneath any other children of the game frame.
        gameFrame.addView(glv,0);
    }

    /**
     * Sets up billing, then queries the inventory. If the ad-free item is owned, the banner is
     * hidden and the bottom frame switches to logo mode. Otherwise an interstitial is created and
     * loaded.
     */
    public void checkPurchase(){

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) 
            {

                if (!result.isSuccess()) {

                    Toast.makeText(MainActivity.this, "Couldnt connect to billing service", Toast.LENGTH_LONG).show();
                    System.out.println("-------------------------<>Couldnt connect to billing service");
                }
                System.out.println("-------------------------<>pass");   
                mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() { 

                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                        // Defaults to true, so a failed query still loads an interstitial.
                        boolean showInterstitioal=true;
                        if (!result.isFailure()) {
                            isAdFree=inventory.hasPurchase("com.cyrenor.android.game.bubblecradle.adfree");
                            System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>  >"+isAdFree);
                            if(isAdFree){
                                adMobView.setVisibility(View.GONE);
                                advFrame.setAdShowing(false);
                                advFrame.requestLayout();
                                showInterstitioal=false;
                            }
                        }
                        System.out.println("...........................show interstitial inital 1");
                        if(showInterstitioal){
                            System.out.println("...........................show interstitial inital 2");
                            interstitial = new InterstitialAd(MainActivity.this);
                            interstitial.setAdUnitId(AD_UNIT_ID_INTERSTITIAL);
                            interstitial.setAdListener(new AdListener() {
                                public void onAdLoaded() {
                                    System.out.println("...........................show interstitial inital 3");
                                    // The interstitial is shown as soon as it loads only when
                                    // TextureStore.isAlreadyConverted returns true; if not, it
                                    // waits for a later showIntersitialAd call.
                                    boolean showWelcomeInterstitial=TextureStore.isAlreadyConverted(MainActivity.this);
                                    if(showWelcomeInterstitial){
                                        System.out.println("...........................show interstitial inital 4");
                                        showIntersitialAd(false);     
                                    }
                                }
                                public void onAdFailedToLoad(int reason) {
                                    System.out.println("-----------------failde : "+reason);
                                }
                            });
                            AdRequest adRequest = new AdRequest.Builder()
                            .build();

                            // Start loading the ad in the background.
                            interstitial.loadAd(adRequest);
                        }
                    }
                });     
            }
        });
    }
    /**
     * Shows a ready interstitial, and when exitOnClose is true, an exit confirmation once it
     * closes. The shown ad is then replaced by a fresh one that starts loading, so the next call
     * has an ad ready. The fresh ad gets no listener, so unlike the first one it is not shown when
     * it loads.
     */
    public void showIntersitialAd(final boolean exitOnClose){

        // The interstitial is shown only when the user is not ad-free and the ad has been created
        // (by the inventory query) and has finished loading. Otherwise only the exit prompt can
        // appear.
        if(!isAdFree&&interstitial!=null&&interstitial.isLoaded()){

            interstitial.show();
            // The listener is attached to the ad already on screen, before the field is replaced
            // below, so its onAdClosed still fires for this ad.
            interstitial.setAdListener(new AdListener() {
                public void onAdClosed() {
                    if(exitOnClose){
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only "Yes" finishes the activity; "No" just dismisses the
                                // dialog.
                                switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    finish();
                                    break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("Are you sure to exit?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
                    }
                }
                public void onAdFailedToLoad(int reason) {
                    System.out.println("-----------------failde : "+reason);
                }
            });
            interstitial= new InterstitialAd(this);
            interstitial.setAdUnitId(AD_UNIT_ID_INTERSTITIAL);
            AdRequest adRequest = new AdRequest.Builder()
            .build();

            // Start loading the ad in the background.
            interstitial.loadAd(adRequest);


        }else if(exitOnClose){
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("Are you sure to exit?").setPositiveButton("Yes", dialogClickListener)
            .setNegativeButton("No", dialogClickListener).show();
        }
    }

    @Override
    protected void onResume() {
        System.out.println("---------------------resume");
        // The renderer is notified before the GL view resumes, and the other way round is never
        // needed because onPause also calls the renderer first.
        renderer.onResume();
        glv.onResume();
        adMobView.resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        renderer.onPause();
        glv.onPause();
        adMobView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The null checks and resets keep each object from being released twice.
        if (adMobView != null) {
            adMobView.destroy();
            adMobView=null;
        }

        if(mHelper!=null){
            mHelper.dispose();
            mHelper=null;
        }
        super.onDestroy();
    }
    /**
     * Toggles sign-in on the handler's thread. That is the UI thread, because the handler is
     * created with the activity. After a sign-out, 0 is stored so later launches do not sign in by
     * themselves. After a user-started sign-in, 1 is stored, allowing one automatic attempt.
     */
    public void onGooglePlus(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                int autoSignin;
                if (isSignedIn()) {
                    signOut();
                    renderer.setIsSignedIn(false);
                    autoSignin=0;
                } else {
                    beginUserInitiatedSignIn();
                    autoSignin=1;
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                editor.putInt("auto_signin", autoSignin);
                editor.commit();
            }
        });
    }
    public void onGooglePlusShow(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(getApiClient().isConnected()){
                    // Request code 0 returns through onActivityResult, where mHelper is offered
                    // the result first.
                    startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), getResources().getString(R.string.leaderboard_coins_collected)),0);
                }else{
                    Toast.makeText(MainActivity.this, "Login to see leaderboards", Toast.LENGTH_SHORT).show();   
                }
            }
        });
    }
    /**
     * Submits only while signed in; otherwise a toast is posted through the handler so it appears
     * on the UI thread.
     */
    public void submitScore(int score){
        if(isSignedIn()){
            Games.Leaderboards.submitScore(getApiClient(), getResources().getString(R.string.leaderboard_coins_collected), score);
        }else{

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "Login to sumbit score to leaderboard", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the down event, so the view keeps receiving the move and up
        // events of the same gesture.
        renderer.onTouchEvent(event);
        return true;
    }

    /**
     * super is not called, so Back never finishes the activity by default; the renderer decides
     * what happens.
     */
    public void onBackPressed() {
        renderer.onBackPressed();
    }
    @Override
    public void onSignInFailed() {
        // Resetting the flag lets the next successful sign-in load the score again.
        isSignedIn=false;
        Toast.makeText(this, "Couldnt retrive scrore from leaderboards!", Toast.LENGTH_SHORT).show();
    }

    /**
     * The renderer is told on every success, but the stored score is loaded only when isSignedIn
     * changes from false to true.
     */
    @Override
    public void onSignInSucceeded() {
        renderer.setIsSignedIn(true);
        if(!isSignedIn){
            isSignedIn=true;
            // await() blocks until the leaderboard answers, so the load runs on its own thread.
            // The toast is sent back to the UI thread below.
            new Thread(){

                @Override
                public void run() {

                    PendingResult<Leaderboards.LoadPlayerScoreResult> pendingResult = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(getApiClient(), getResources().getString(R.string.leaderboard_coins_collected), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC);
                    Leaderboards.LoadPlayerScoreResult scoreResult= pendingResult.await();
                    boolean isScoreLoaded=false;
                    if(scoreResult!=null){
                        LeaderboardScore lbscore = scoreResult.getScore();
                        if(lbscore!=null){
                            String stringScore=lbscore.getDisplayScore();
                            if(stringScore !=null){
                                // The display score is grouped in the player's locale. For example
                                // "1,234", "1.234" or "1 234" becomes 1234 before parsing.
                                renderer.upateChallengeScore(Integer.parseInt(stringScore.replaceAll("\\D", "")));
                                isScoreLoaded=true;
                            }
                        }
                    }
                    // Covers a missing result, a missing score and a missing display string alike.
                    if(!isScoreLoaded){
                        // A Toast needs a running Looper, so it is shown on the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(MainActivity.this, "Couldnt retrive scrore from leaderboards!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }.start();

        }
    }

    public void onAdFree(){
        // Request code 10001 identifies this flow when its result comes back through
        // onActivityResult. On success the same banner-hiding steps as the inventory path run; a
        // failure changes nothing.
        mHelper.launchPurchaseFlow(MainActivity.this, "com.cyrenor.android.game.bubblecradle.adfree", 10001, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result,Purchase info) {
                if (result.isSuccess()) {
                    isAdFree=true;
                    adMobView.setVisibility(View.GONE);
                    advFrame.setAdShowing(false);
                    advFrame.requestLayout();
                }
            }
        }, "");
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The billing helper gets the result first, and only results it does not handle go to
        // BaseGameActivity, which needs them for sign-in.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    public boolean isAdFree() {
        return isAdFree;
    }
}
