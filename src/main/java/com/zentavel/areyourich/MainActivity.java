/*
 * The game's start: builds the world, the GL scene and the canvas HUD over it, puts them under
 * the ad banner, schedules the background cloud upload, and passes the lifecycle, the Back key
 * and Google's sign-in redirect on to the parts that handle them.
 */
package com.zentavel.areyourich;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.FrameLayout;

public class MainActivity extends Activity {

    /**
     * These four parts are built in onCreate; HomeTest and ObjMeshLoaderTest read hud and renderer
     * directly from the activity.
     */
    VaultWorld world;
    VaultRenderer renderer;
    VaultHudView hud;
    GLSurfaceView glView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The haptic callback gets a length in milliseconds; getSystemService can return null, and
        // then the callback does nothing instead of throwing.
        world = new VaultWorld(this, ms -> {
            if (vibrator != null) vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        });
        renderer = new VaultRenderer(world);
        glView = new GLSurfaceView(this);
        // Asks for an OpenGL ES 2.0 context; this must come before setRenderer, which starts the
        // GL thread.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);
        hud = new VaultHudView(this, world);
        renderer.attachHudOverlay(hud);

        // Child order is drawing order: the GL view goes first and the HUD second, so the HUD
        // draws on top and gets touches first.
        FrameLayout gameLayer = new FrameLayout(this);
        gameLayer.addView(glView);
        gameLayer.addView(hud);
        AgsAdMobHelper.init(this, false);
        setContentView(AgsAdMobHelper.wrapWithBanner(this, gameLayer, false));
        CloudSyncJobService.schedulePeriodic(this);
        // Runs last because a sign-in redirect that launched the activity is passed to hud, which
        // must already exist.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this redirect rather than the launching
        // intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // getData is null for a plain launch and isGoogleRedirect returns false for null, so only
        // the app's own redirect reaches the HUD.
        if (intent != null && GoogleOAuthHelper.isGoogleRedirect(intent.getData())) {
            hud.handleOAuthRedirect(intent.getData());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        glView.onResume();
        AgsAdMobHelper.onResume();
        world.sound.setMusicPaused(false);
    }

    @Override
    protected void onPause() {
        // GL rendering, ads and music pause before super.onPause, and onResume resumes the same
        // three after super.onResume.
        glView.onPause();
        AgsAdMobHelper.onPause();
        world.sound.setMusicPaused(true);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // onStop runs each time the activity leaves the screen, not only at exit, so cloud data is
        // flushed whenever the game goes to the background.
        world.flushCloudOnBackground();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AgsAdMobHelper.onDestroy();
        world.sound.stopMusic();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // True from handleBackKey means the HUD used the key, for example to close the guide or to
        // go home from a screen; only at home does the activity finish, as HomeTest checks.
        if (!hud.handleBackKey()) super.onBackPressed();
    }
}
