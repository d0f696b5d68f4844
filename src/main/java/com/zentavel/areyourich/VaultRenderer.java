/*
 * Renders an animated trophy scene with OpenGL ES 2.0: a gradient backdrop, twinkling stars, a
 * pedestal ringed by columns, a floating diamond with halo rings, a crown above it, and particles,
 * all styled by the tier index read from the shared world object. onSurfaceCreated builds two
 * shader programs, loads meshes and builds the fallback shapes. onSurfaceChanged sets the
 * projection and stores the viewport size in the world. Each onDrawFrame advances the world by a
 * clamped time step and then redraws. Every lit object goes through setupTransformAndUniforms,
 * then draws either a loaded mesh or a built-in interleaved position/normal buffer.
 */
package com.zentavel.areyourich;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VaultRenderer implements GLSurfaceView.Renderer {

    /**
     * Passes each vertex colour straight through to the fragment stage; the backdrop supplies an
     * identity matrix, so positions are already clip-space coordinates.
     */
    private static final String VS_SKY =
        "uniform mat4 uMvp;" +
        "attribute vec3 aPos;" +
        "attribute vec3 aColor;" +
        "varying vec3 vColor;" +
        "void main() {" +
        "  vColor = aColor;" +
        "  gl_Position = uMvp * vec4(aPos, 1.0);" +
        "}";

    private static final String FS_SKY =
        "precision mediump float;" +
        "varying vec3 vColor;" +
        "void main() {" +
        "  gl_FragColor = vec4(vColor, 1.0);" +
        "}";

    /**
     * Normals are turned into world space with the upper 3x3 of the model matrix and renormalised,
     * and the world position is passed on so the fragment stage can build the view vector.
     */
    private static final String VS_LIT =
        "uniform mat4 uMvp;" +
        "uniform mat4 uModel;" +
        "attribute vec3 aPos;" +
        "attribute vec3 aNorm;" +
        "varying vec3 vNormal;" +
        "varying vec3 vWorldPos;" +
        "void main() {" +
        "  vNormal = normalize(mat3(uModel) * aNorm);" +
        "  vWorldPos = (uModel * vec4(aPos, 1.0)).xyz;" +
        "  gl_Position = uMvp * vec4(aPos, 1.0);" +
        "}";

    /**
     * Lights with uLightDir plus two fixed directions weighted 0.76, 0.34 and 0.14, a sky term
     * from N.y, two half-vector highlights and a rim term. The second highlight uses exponent
     * max(12, 0.65 × uShininess). For an upward normal with the default light, N·L ≈ 0.757, N·L2 ≈
     * 0.467 and L3 gives 0, so diff ≈ 0.734 and shade ≈ 0.28 + 0.22 + 0.47 = 0.97 plus uEmissive.
     * Alpha is taken from uColor.a alone.
     */
    private static final String FS_LIT =
        "precision mediump float;" +
        "uniform vec4 uColor;" +
        "uniform vec3 uSpecColor;" +
        "uniform vec3 uLightDir;" +
        "uniform vec3 uCamPos;" +
        "uniform float uEmissive;" +
        "uniform float uSpec;" +
        "uniform float uShininess;" +
        "varying vec3 vNormal;" +
        "varying vec3 vWorldPos;" +
        "void main() {" +
        "  vec3 N = normalize(vNormal);" +
        "  vec3 L = normalize(uLightDir);" +
        "  vec3 L2 = normalize(vec3(-0.65, 0.45, 0.55));" +
        "  vec3 L3 = normalize(vec3(0.0, -0.5, 0.7));" +
        "  vec3 V = normalize(uCamPos - vWorldPos);" +
        "  vec3 H = normalize(L + V);" +
        "  vec3 H2 = normalize(L2 + V);" +
        "  float hemi = 0.5 + 0.5 * N.y;" +
        "  float diff = max(dot(N, L), 0.0) * 0.76 + max(dot(N, L2), 0.0) * 0.34 + max(dot(N, L3), 0.0) * 0.14;" +
        "  float s1 = pow(max(dot(N, H), 0.0), uShininess);" +
        "  float s2 = pow(max(dot(N, H2), 0.0), max(12.0, uShininess * 0.65));" +
        "  float spec = (s1 + 0.48 * s2) * uSpec;" +
        "  float rim = pow(1.0 - max(dot(N, V), 0.0), 2.4) * 0.32;" +
        "  float shade = 0.28 + 0.22 * hemi + diff * 0.64 + uEmissive;" +
        "  vec3 rgb = uColor.rgb * shade + uSpecColor * (spec + rim * 0.72);" +
        "  gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), uColor.a);" +
        "}";

    /**
     * Shared simulation state; every read or write of its fields here happens inside synchronized
     * (world).
     */
    private final VaultWorld world;
    private final Context ctx;
    /**
     * Timestamp of the previous frame in nanoseconds; 0 means no frame has been timed yet.
     */
    private long lastNs = 0L;

    private int progSky;
    private int uMvpSky;
    private int aPosSky;
    private int aColorSky;

    /**
     * Uniform and attribute locations of the lit program, looked up once after linking in
     * onSurfaceCreated.
     */
    private int progLit;
    private int uMvpLit;
    private int uModelLit;
    private int uColorLit;
    private int uSpecColorLit;
    private int uLightLit;
    private int uCamLit;
    private int uEmissiveLit;
    private int uSpecLit;
    private int uShininessLit;
    private int aPosLit;
    private int aNormLit;

    /**
     * proj is set on resize; view and vp are rebuilt every frame. model and mvp are scratch
     * matrices overwritten for each draw. vp is also read by project.
     */
    private final float[] proj = new float[16];
    private final float[] view = new float[16];
    private final float[] vp = new float[16];
    private final float[] model = new float[16];
    private final float[] mvp = new float[16];
    /**
     * Not unit length; the fragment shader normalises it.
     */
    private final float[] lightDir = new float[] { 0.45f, 0.85f, 0.58f };

    /**
     * Overwritten with fixed values at the start of every frame, before they reach the uCamPos
     * uniform, so these initial values are never used for drawing.
     */
    private float curEyeX = 0f;
    private float curEyeY = 2.05f;
    private float curEyeZ = 7.65f;
    private float curCenterY = 0.42f;

    /**
     * Loaded meshes; wherever one is null, drawSolidOrFallback draws the matching built-in
     * cylinder or octahedron instead.
     */
    private ObjMeshLoader.MeshVbo meshCrownGold;
    private ObjMeshLoader.MeshVbo meshCrownGems;
    private ObjMeshLoader.MeshVbo meshDiamond;
    private ObjMeshLoader.MeshVbo meshPedestal;
    private ObjMeshLoader.MeshVbo meshColumn;
    private ObjMeshLoader.MeshVbo meshHaloRing;
    private ObjMeshLoader.MeshVbo meshGoldCoin;

    /**
     * Built-in shapes, stored as 6 floats per vertex (position then normal); the counts are set as
     * a side effect of the builders.
     */
    private FloatBuffer cylBuf;
    private int cylVertCount;
    private FloatBuffer octaBuf;
    private int octaVertCount;

    /**
     * Holds 6 backdrop vertices × (3 position + 3 colour) = 36 floats, and is rewritten every
     * frame.
     */
    private FloatBuffer skyBuf;
    /**
     * 42 stars × xyz.
     */
    private final float[] starCoords = new float[126];
    private View hudOverlay;

    public VaultRenderer(VaultWorld world) {
        this.world = world;
        this.ctx = world.getContext();

        // The fixed seed gives the same star layout on every run. It covers x in [-6.5, 6.5), y in
        // [-1.2, 6.0) and z in (-12, -7.5], which places the stars behind the pedestal.
        Random r = new Random(7777L);
        for (int i = 0; i < 42; i++) {
            starCoords[i * 3] = -6.5f + r.nextFloat() * 13.0f;
            starCoords[i * 3 + 1] = -1.2f + r.nextFloat() * 7.2f;
            starCoords[i * 3 + 2] = -7.5f - r.nextFloat() * 4.5f;
        }
    }

    /**
     * Once set, each drawn frame asks this view to redraw on the next animation tick, so it stays
     * in step with the 3D scene.
     */
    public void attachHudOverlay(View hudOverlay) {
        this.hudOverlay = hudOverlay;
    }

    /**
     * Maps a world point to pixel coordinates using the vp of the most recent frame, with y
     * flipped so 0 is the top edge. It returns false if the output array is too short or the point
     * has clip w ≤ 0.001. vp starts as all zeros, so before the first frame w is 0 and the call
     * returns false. Example: NDC (0, 0) on a 1080×1920 viewport gives (540, 960).
     */
    public boolean project(float wx, float wy, float wz, float[] outScreen) {
        if (outScreen == null || outScreen.length < 2) return false;
        int vw, vh;
        // The viewport size is written on the GL thread in onSurfaceChanged, so it is read under
        // the world lock.
        synchronized (world) {
            vw = world.viewportW;
            vh = world.viewportH;
        }
        float[] world4 = new float[] { wx, wy, wz, 1f };
        float[] clip = new float[4];
        Matrix.multiplyMV(clip, 0, vp, 0, world4, 0);
        float w = clip[3];
        if (w <= 0.001f) return false;
        float ndcX = clip[0] / w;
        float ndcY = clip[1] / w;
        outScreen[0] = (ndcX + 1f) * 0.5f * vw;
        outScreen[1] = (1f - ndcY) * 0.5f * vh;
        return true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        progLit = linkProgram(VS_LIT, FS_LIT);
        uMvpLit = GLES20.glGetUniformLocation(progLit, "uMvp");
        uModelLit = GLES20.glGetUniformLocation(progLit, "uModel");
        uColorLit = GLES20.glGetUniformLocation(progLit, "uColor");
        uSpecColorLit = GLES20.glGetUniformLocation(progLit, "uSpecColor");
        uLightLit = GLES20.glGetUniformLocation(progLit, "uLightDir");
        uCamLit = GLES20.glGetUniformLocation(progLit, "uCamPos");
        uEmissiveLit = GLES20.glGetUniformLocation(progLit, "uEmissive");
        uSpecLit = GLES20.glGetUniformLocation(progLit, "uSpec");
        uShininessLit = GLES20.glGetUniformLocation(progLit, "uShininess");
        aPosLit = GLES20.glGetAttribLocation(progLit, "aPos");
        aNormLit = GLES20.glGetAttribLocation(progLit, "aNorm");

        progSky = linkProgram(VS_SKY, FS_SKY);
        uMvpSky = GLES20.glGetUniformLocation(progSky, "uMvp");
        aPosSky = GLES20.glGetAttribLocation(progSky, "aPos");
        aColorSky = GLES20.glGetAttribLocation(progSky, "aColor");

        meshCrownGold = ObjMeshLoader.loadFromAssets(ctx, "royal_crown_gold.obj", false);
        meshCrownGems = ObjMeshLoader.loadFromAssets(ctx, "royal_crown_gems.obj", false);
        meshDiamond = ObjMeshLoader.loadFromAssets(ctx, "brilliant_diamond.obj", true);
        meshPedestal = ObjMeshLoader.loadFromAssets(ctx, "corinthian_pedestal.obj", false);
        meshColumn = ObjMeshLoader.loadFromAssets(ctx, "prestige_column.obj", false);
        meshHaloRing = ObjMeshLoader.loadFromAssets(ctx, "orbital_halo_ring.obj", false);
        meshGoldCoin = ObjMeshLoader.loadFromAssets(ctx, "gold_coin.obj", false);

        // 28 segments × 4 triangles = 112 triangles, or 336 vertices; the octahedron gives 8
        // faces, or 24 vertices.
        cylBuf = buildUnitCylinder(28);
        octaBuf = buildOctahedron();
        // Zero-filled placeholder; drawLuxuryBackdrop writes the real vertices before each draw.
        skyBuf = toBuffer(new float[36]);
        // Resetting here makes the first frame measure from surface creation rather than from a
        // stale time.
        lastNs = System.nanoTime();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, Math.max(1, width), Math.max(1, height));
        synchronized (world) {
            world.viewportW = Math.max(1, width);
            world.viewportH = Math.max(1, height);
        }
        float aspect = (float) Math.max(1, width) / Math.max(1, height);
        Matrix.perspectiveM(proj, 0, 40f, aspect, 0.4f, 60f);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = System.nanoTime();
        // dt is in seconds and clamped to [0.001, 0.05]. For example, a 200 ms stall advances the
        // simulation by only 0.05 s, and two frames in the same microsecond still advance it by
        // 0.001 s.
        float dt = (lastNs == 0L) ? 0.016f : (now - lastNs) / 1_000_000_000f;
        lastNs = now;
        if (dt > 0.05f) dt = 0.05f;
        if (dt < 0.001f) dt = 0.001f;

        // The simulation steps before rendering, so the picture shows the state after this step.
        world.stepSimulation(dt);
        renderFrame();

        if (hudOverlay != null) {
            hudOverlay.postInvalidateOnAnimation();
        }
    }

    private void renderFrame() {
        // Takes a snapshot of the world under one lock, so the whole frame uses consistent values
        // without holding the lock through most GL calls.
        int tierIndex;
        float elapsed;
        float monumentRot;
        float flash;
        float tierFlash;
        synchronized (world) {
            tierIndex = world.getTierIndex();
            elapsed = world.elapsedTime;
            monumentRot = world.monumentYaw;
            flash = world.tapPulse;
            tierFlash = world.tierFlashTimer;
        }

        // Blending with source alpha lets stars, particles and partly transparent objects mix over
        // what is already drawn.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glClearColor(0.03f, 0.03f, 0.06f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // The camera is fixed; vp must be rebuilt here before any draw, because
        // setupTransformAndUniforms and project both read it.
        curEyeX = 0f; curEyeY = 1.90f; curEyeZ = 8.45f; curCenterY = 0.08f;
        Matrix.setLookAtM(view, 0, curEyeX, curEyeY, curEyeZ, 0f, curCenterY, 0f, 0f, 1f, 0f);
        Matrix.multiplyMM(vp, 0, proj, 0, view, 0);

        // Drawn first with the depth test off, so the backdrop never hides scene objects.
        drawLuxuryBackdrop(tierIndex, elapsed);

        // Switches back from the backdrop program. The light and camera uniforms are set once per
        // frame; per-object uniforms are set on each draw.
        GLES20.glUseProgram(progLit);
        GLES20.glUniform3fv(uLightLit, 1, lightDir, 0);
        GLES20.glUniform3f(uCamLit, curEyeX, curEyeY, curEyeZ);

        // Twinkling background stars
        for (int i = 0; i < 42; i++) {
            // pulse ranges from 0.35 to 1.0, and the per-star phase i × 1.37 keeps the stars out
            // of sync. Size therefore ranges from 0.0404 to 0.056, and alpha from about 0.61 to
            // 0.90.
            float pulse = 0.35f + 0.65f * (0.5f + 0.5f * (float)Math.sin(elapsed * 2.3f + i * 1.37f));
            float size = 0.032f + 0.024f * pulse;
            drawSolidOrFallback(meshDiamond, octaBuf, octaVertCount,
                starCoords[i * 3], starCoords[i * 3 + 1], starCoords[i * 3 + 2],
                size, size, size,
                elapsed * 40f + i * 15f, 0f, 0f,
                1.0f, 0.88f, 0.52f, 0.45f + 0.45f * pulse,
                1.0f, 0.94f, 0.72f, 0.78f, 0.30f, 24f);
        }

        // Grows by 0.022 per tier; for example, tier 5 gives 0.73.
        float crownScale = 0.62f + tierIndex * 0.022f;
        float floatOsc = (float)Math.sin(elapsed * 2.1f) * 0.035f;
        // A tap swells everything by up to flash * 10%. While tierFlash is positive, a further ±6%
        // wobble runs at 14 rad/s.
        float jelly = 1f + flash * 0.10f + (tierFlash > 0f ? (float)Math.sin(elapsed * 14f) * 0.06f : 0f);

        float floorY = -0.82f;
        drawPedestal(tierIndex, floorY, monumentRot, elapsed, flash);

        // Prestige diamond floating above the pedestal
        float diamondBase = floatOsc + 0.2f;
        float[] diamondCol = getTierDiamondColor(tierIndex, elapsed);
        // For example, tier 3 with no flash gives 0.64 + 0.072 = 0.712.
        float diaScale = (0.64f + tierIndex * 0.024f) * jelly;
        
        // Small gold core diamond
        drawSolidOrFallback(meshDiamond, octaBuf, octaVertCount,
            0f, diamondBase, 0f,
            diaScale * 0.40f, diaScale * 0.44f, diaScale * 0.40f,
            -monumentRot * 1.6f, 0f, 0f,
            1.0f, 0.88f, 0.34f, 0.98f,
            1.0f, 0.96f, 0.78f, 0.62f, 0.95f, 96f);

        // Main tier-coloured diamond
        drawSolidOrFallback(meshDiamond, octaBuf, octaVertCount,
            0f, diamondBase, 0f,
            diaScale, diaScale * 1.12f, diaScale,
            monumentRot, (float)Math.sin(elapsed * 1.1f) * 4f, 0f,
            diamondCol[0], diamondCol[1], diamondCol[2], 0.86f,
            0.96f, 0.99f, 1.0f, 0.22f + flash * 0.32f, 1.25f, 128f);

        // Halo rings, more of them at higher tiers
        float [] trimCol = getTierTrimColor(tierIndex);
        // Tiers 0–1 get one ring, tiers 2–3 two, and tier 4 and up three. Each extra ring is wider
        // and spins at its own rate and direction.
        drawHaloRing(0f, diamondBase, 0f, 1.24f, monumentRot * 0.85f, 18f, elapsed,
            trimCol[0], trimCol[1], trimCol[2]);
        if (tierIndex >= 2) {
            drawHaloRing(0f, diamondBase, 0f, 1.44f, -monumentRot * 1.15f, -26f, elapsed,
                1.0f, 0.86f, 0.26f);
        }
        if (tierIndex >= 4) {
            drawHaloRing(0f, diamondBase, 0f, 1.62f, monumentRot * 1.45f, 42f, elapsed,
                0.30f, 0.94f, 0.78f);
        }

        // Royal crown above the diamond
        float finalCrownBase = diamondBase + 0.56f * jelly + (float)Math.sin(elapsed * 2.8f + 0.8f) * 0.02f;
        // The crown's height includes 0.56 × jelly, so it lifts as the diamond swells, plus a
        // ±0.02 bob.
        drawRoyalCrown(tierIndex, 0f, finalCrownBase, 0f,
            -monumentRot * 0.85f, (float)Math.sin(elapsed * 1.4f) * 5.0f, crownScale * jelly, flash, elapsed);

        // Coin and diamond particles
        drawParticles();
    }

    /**
     * Fills the screen with a vertical gradient from the top colour (tr, tg, tb) to the bottom
     * colour (br, bg, bb). Tier 0 and negative tiers keep the defaults. Tier 5 and above pulse at
     * 1.4 rad/s.
     */
    private void drawLuxuryBackdrop(int tier, float elapsed) {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        float tr = 0.03f, tg = 0.03f, tb = 0.07f;
        float br = 0.08f, bg = 0.06f, bb = 0.05f;
        if (tier == 1) { tr = 0.04f; tg = 0.06f; tb = 0.11f; br = 0.09f; bg = 0.10f; bb = 0.14f; }
        else if (tier == 2) { tr = 0.07f; tg = 0.05f; tb = 0.04f; br = 0.14f; bg = 0.10f; bb = 0.04f; }
        else if (tier == 3) { tr = 0.02f; tg = 0.09f; tb = 0.11f; br = 0.06f; bg = 0.14f; bb = 0.14f; }
        else if (tier == 4) { tr = 0.07f; tg = 0.03f; tb = 0.13f; br = 0.13f; bg = 0.07f; bb = 0.16f; }
        else if (tier >= 5) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(1.4f * elapsed);
            tr = 0.06f + pulse * 0.04f; tg = 0.04f; tb = 0.14f;
            br = 0.16f; bg = 0.11f; bb = 0.05f + pulse * 0.05f;
        }
        // Two triangles cover clip space from -1 to 1. Vertices with y = 1 take the top colour and
        // those with y = -1 the bottom, so the GPU interpolates the gradient.
        float[] f = new float[] {
            -1f,  1f, 0f, tr, tg, tb, -1f, -1f, 0f, br, bg, bb, 1f, -1f, 0f, br, bg, bb,
            -1f,  1f, 0f, tr, tg, tb, 1f, -1f, 0f, br, bg, bb, 1f,  1f, 0f, tr, tg, tb
        };
        skyBuf.position(0);
        skyBuf.put(f);
        skyBuf.position(0);

        float[] id = new float[16];
        Matrix.setIdentityM(id, 0);
        // Binding buffer 0 makes the attribute pointers read the client-side skyBuf rather than a
        // bound array buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(progSky);
        GLES20.glUniformMatrix4fv(uMvpSky, 1, false, id, 0);
        GLES20.glEnableVertexAttribArray(aPosSky);
        GLES20.glEnableVertexAttribArray(aColorSky);
        GLES20.glVertexAttribPointer(aPosSky, 3, GLES20.GL_FLOAT, false, 24, skyBuf);
        // Moving to the fourth float starts the colour pointer there; the 24-byte stride is 6
        // floats per vertex.
        skyBuf.position(3);
        GLES20.glVertexAttribPointer(aColorSky, 3, GLES20.GL_FLOAT, false, 24, skyBuf);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        GLES20.glDisableVertexAttribArray(aPosSky);
        GLES20.glDisableVertexAttribArray(aColorSky);
        // Restored for the lit objects drawn after the backdrop.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    /**
     * Draws a flat dark slab from the built-in cylinder (never a mesh), then the foot ring, base,
     * top plate, and tier-dependent columns with gems. pul raises the emissive term of both rings.
     */
    private void drawPedestal(int tier, float y, float yaw, float elapsed, float pul) {
        float[] col = getTierTrimColor(tier);
        drawBuffer(cylBuf, cylVertCount, 0f, y - 0.02f, 0f,
            1.24f, 0.055f, 1.24f,
            yaw * 0.12f, 0f, 0f,
            0.08f, 0.09f, 0.13f, 1f,
            0.85f, 0.85f, 0.90f, 0.04f, 0.55f, 36f);

        // Trim ring at the foot of the pedestal
        drawSolidOrFallback(meshHaloRing, cylBuf, cylVertCount,
            0f, y + 0.02f, 0f,
            1.18f, 1.0f, 1.18f,
            yaw * 0.15f, 0f, 0f,
            col[0], col[1], col[2], 1f,
            1.0f, 0.92f, 0.65f, 0.16f + pul * 0.22f, 0.95f, 64f);

        // Pedestal base
        drawSolidOrFallback(meshPedestal, cylBuf, cylVertCount,
            0f, y, 0f,
            1.14f, 0.62f, 1.14f,
            yaw * 0.15f, 0f, 0f,
            0.18f, 0.19f, 0.24f, 1f,
            0.92f, 0.90f, 0.85f, 0.06f, 0.58f, 32f);

        // Halo plate on top of the pedestal
        drawSolidOrFallback(meshHaloRing, cylBuf, cylVertCount,
            0f, y + 0.61f, 0f,
            0.92f, 1.0f, 0.92f,
            -yaw * 0.20f, 0f, 0f,
            col[0], col[1], col[2], 1f,
            1.0f, 0.94f, 0.68f, 0.22f + pul * 0.25f, 1.05f, 72f);

        // Tier 0 gets no columns, tier 1 four, tiers 2–3 six, and tier 4 and up eight.
        int colsCount = 0;
        if (tier == 0) colsCount = 0;
        else if (tier == 1) colsCount = 4;
        else if (tier <= 3) colsCount = 6;
        else colsCount = 8;

        for (int i = 0; i < colsCount; i++) {
            // Columns are evenly spaced on a circle of radius 0.72; six columns sit 60° apart. The
            // whole circle turns at 0.22× yaw.
            double a = (2.0 * Math.PI * i / colsCount) + Math.toRadians(yaw * 0.22f);
            float cx = (float)Math.cos(a) * 0.72f;
            float cz = (float)Math.sin(a) * 0.72f;
            // For example, tier 4 gives 0.26 + 0.1 = 0.36.
            float colH = 0.26f + tier * 0.025f;
            // Columns around the pedestal, each topped by a floating gem
            drawSolidOrFallback(meshColumn, cylBuf, cylVertCount,
                cx, y + 0.02f, cz,
                0.15f, colH, 0.15f,
                (float)Math.toDegrees(-a), 0f, 0f,
                0.24f, 0.24f, 0.30f, 1f,
                0.95f, 0.92f, 0.88f, 0.06f, 0.52f, 28f);

            float floatSize = 0.09f;
            // The gem sits 0.06 above the column top and bobs by ±0.025, with phase set by its
            // index.
            float floatY = y + 0.06f + colH + (float)Math.sin(elapsed * 3f + i) * 0.025f;
            drawSolidOrFallback(meshDiamond, octaBuf, octaVertCount, cx, floatY, cz,
                floatSize, 0.11f, floatSize, yaw + i * 40f, 0f, 0f,
                col[0], col[1], col[2], 0.96f,
                1.0f, 0.96f, 0.78f, 0.48f, 1.10f, 96f);
        }
    }

    /**
     * The band and the gems use the same transform, so the gem mesh stays seated on the band. The
     * tier 1 highlight is cool white; every other tier uses a warm gold highlight.
     */
    private void drawRoyalCrown(int tier, float cx, float cy, float cz, float yaw, float roll, float scale, float flash, float elapsed) {
        float[] metal = getTierCrownColor(tier);
        float[] spec = (tier == 1) ? new float[] { 0.94f, 0.97f, 1.0f } : new float[] { 1.0f, 0.92f, 0.58f };

        // Crown band
        drawSolidOrFallback(meshCrownGold, cylBuf, cylVertCount,
            cx, cy, cz,
            scale, scale * 1.05f, scale,
            yaw, roll, 0f,
            metal[0], metal[1], metal[2], 1f,
            spec[0], spec[1], spec[2], 0.24f + flash * 0.30f, 1.15f, 72f);

        float gr, gg, gb;
        // Tier 5 and up pulse at 3.6 rad/s: red runs from 0.30 to 1.00 while blue falls from 0.95
        // to 0.60. Tiers 3–4 use teal, tier 1 blue, and other tiers red.
        if (tier >= 5) {
            float pulse = 0.5f + 0.5f * (float)Math.sin(elapsed * 3.6f);
            gr = 0.30f + pulse * 0.70f; gg = 0.92f; gb = 0.95f - pulse * 0.35f;
        } else if (tier >= 3) { gr = 0.16f; gg = 0.94f; gb = 0.86f; }
        else if (tier == 1) { gr = 0.25f; gg = 0.62f; gb = 1.0f; }
        else { gr = 0.96f; gg = 0.18f; gb = 0.28f; }

        // Crown gemstones
        drawSolidOrFallback(meshCrownGems, octaBuf, octaVertCount,
            cx, cy, cz,
            scale, scale * 1.05f, scale,
            yaw, roll, 0f,
            gr, gg, gb, 1f,
            1.0f, 0.98f, 1.0f, 0.62f + flash * 0.25f, 1.25f, 110f);
    }

    /**
     * Scales the ring uniformly by radius. tilt is used as the pitch, and 0.35 × tilt as the roll.
     * The emissive term pulses between 0.22 and 0.50.
     */
    private void drawHaloRing(float cx, float cy, float cz, float radius, float yaw, float tilt, float elapsed, float r, float g, float b) {
        float pulse = 0.36f + 0.14f * (float)Math.sin(elapsed * 2.8f);
        drawSolidOrFallback(meshHaloRing, cylBuf, cylVertCount,
            cx, cy, cz,
            radius, radius, radius,
            yaw, tilt, tilt * 0.35f,
            r, g, b, 0.94f,
            1.0f, 0.95f, 0.76f, pulse, 1.08f, 64f);
    }

    private void drawParticles() {
        // Holds the world lock for the whole loop, the same lock that guards the other world reads
        // in this class.
        synchronized (world) {
            for (int i = 0; i < world.particles.size(); i++) {
                VaultWorld.Particle3D p = world.particles.get(i);
                if (!p.active) continue;
                // Alpha is 1 − life/maxLife, floored at 0; for example, life 0.25 of maxLife 1.0
                // draws at alpha 0.75.
                float prog = Math.max(0f, 1f - (p.life / p.maxLife));
                if (p.isCoin) {
                    drawSolidOrFallback(meshGoldCoin, cylBuf, cylVertCount, p.x, p.y, p.z,
                        p.size * 1.15f, p.size * 1.15f, p.size * 1.15f,
                        p.rot, 24f, 0f, p.r, p.g, p.b, prog,
                        1.0f, 0.94f, 0.65f, 0.38f, 1.10f, 64f);
                } else {
                    // Diamond particles
                    drawSolidOrFallback(meshDiamond, octaBuf, octaVertCount, p.x, p.y, p.z,
                        p.size * 1.25f, p.size * 1.5f, p.size * 1.25f, p.rot, 25f, 0f,
                        p.r, p.g, p.b, prog, 1.0f, 1.0f, 1.0f, 0.85f, 0.90f, 96f);
                }
            }
        }
    }

    /**
     * Tiers 0–4 get fixed colours; every other tier value pulses at 2.2 rad/s, with red and blue
     * moving in opposite directions.
     */
    private float[] getTierDiamondColor(int tier, float elapsed) {
        switch (tier) {
            case 0: return new float[] { 0.88f, 0.58f, 0.28f };
            case 1: return new float[] { 0.86f, 0.92f, 1.00f };
            case 2: return new float[] { 1.00f, 0.84f, 0.24f };
            case 3: return new float[] { 0.26f, 0.94f, 0.98f };
            case 4: return new float[] { 0.76f, 0.40f, 1.00f };
            default: {
                float pulse = 0.5f + 0.5f * (float)Math.sin(elapsed * 2.2f);
                return new float[] { 0.38f + pulse * 0.62f, 0.96f, 0.80f + (1f-pulse)*0.18f };
            }
        }
    }

    private float[] getTierTrimColor(int tier) {
        switch (tier) {
            case 0: return new float[] { 0.82f, 0.52f, 0.26f };
            case 1: return new float[] { 0.84f, 0.88f, 0.95f };
            default: return new float[] { 1.00f, 0.82f, 0.24f };
        }
    }

    private float[] getTierCrownColor(int tier) {
        if (tier == 0) return new float[] { 0.90f, 0.62f, 0.28f };
        if (tier == 1) return new float[] { 0.92f, 0.95f, 1.00f };
        return new float[] { 1.00f, 0.84f, 0.22f };
    }

    /**
     * Uniforms are always set first. The loaded mesh is drawn when present; otherwise the fallback
     * buffer is drawn; with neither, nothing is drawn.
     */
    private void drawSolidOrFallback(ObjMeshLoader.MeshVbo vbo, FloatBuffer fallbackBuf, int fallbackCount,
                                     float x, float y, float z,
                                     float sx, float sy, float sz,
                                     float yaw, float pitch, float roll,
                                     float r, float g, float b, float alpha,
                                     float specR, float specG, float specB, float emissive, float spec, float shininess) {
        setupTransformAndUniforms(x, y, z, sx, sy, sz, yaw, pitch, roll, r, g, b, alpha, specR, specG, specB, emissive, spec, shininess);
        if (vbo != null) {
            vbo.draw(aPosLit, aNormLit);
        } else if (fallbackBuf != null && fallbackCount > 0) {
            drawDirectBuffer(fallbackBuf, fallbackCount);
        }
    }

    /**
     * Always draws the built-in buffer; used where no loaded mesh applies.
     */
    private void drawBuffer(FloatBuffer buffer, int count,
                            float x, float y, float z,
                            float sx, float sy, float sz,
                            float yaw, float pitch, float roll,
                            float r, float g, float b, float alpha,
                            float specR, float specG, float specB, float emissive, float spec, float shininess) {
        setupTransformAndUniforms(x, y, z, sx, sy, sz, yaw, pitch, roll, r, g, b, alpha, specR, specG, specB, emissive, spec, shininess);
        drawDirectBuffer(buffer, count);
    }

    /**
     * Builds the model matrix so vertices are scaled first, then rolled (Z), pitched (X), yawed
     * (Y), and finally translated. Angles are in degrees, and zero angles are skipped. mvp = vp ×
     * model, so vp must already hold this frame's camera.
     */
    private void setupTransformAndUniforms(float x, float y, float z,
                                           float sx, float sy, float sz,
                                           float yaw, float pitch, float roll,
                                           float r, float g, float b, float alpha,
                                           float specR, float specG, float specB, float emissive, float spec, float shininess) {
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, x, y, z);
        if (yaw != 0f) Matrix.rotateM(model, 0, yaw, 0f, 1f, 0f);
        if (pitch != 0f) Matrix.rotateM(model, 0, pitch, 1f, 0f, 0f);
        if (roll != 0f) Matrix.rotateM(model, 0, roll, 0f, 0f, 1f);
        Matrix.scaleM(model, 0, sx, sy, sz);

        Matrix.multiplyMM(mvp, 0, vp, 0, model, 0);
        GLES20.glUniformMatrix4fv(uMvpLit, 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(uModelLit, 1, false, model, 0);
        GLES20.glUniform4f(uColorLit, r, g, b, alpha);
        GLES20.glUniform3f(uSpecColorLit, specR, specG, specB);
        GLES20.glUniform1f(uEmissiveLit, emissive);
        GLES20.glUniform1f(uSpecLit, spec);
        GLES20.glUniform1f(uShininessLit, shininess);
    }

    /**
     * Binding 0 makes the pointers refer to the client buffer. The normal pointer starts 3 floats
     * in, with a 24-byte stride. The buffer is left at position 3, which is why callers' draws
     * reset it first.
     */
    private void drawDirectBuffer(FloatBuffer buffer, int count) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        buffer.position(0);
        GLES20.glEnableVertexAttribArray(aPosLit);
        GLES20.glVertexAttribPointer(aPosLit, 3, GLES20.GL_FLOAT, false, 24, buffer);
        buffer.position(3);
        GLES20.glEnableVertexAttribArray(aNormLit);
        GLES20.glVertexAttribPointer(aNormLit, 3, GLES20.GL_FLOAT, false, 24, buffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);
        GLES20.glDisableVertexAttribArray(aPosLit);
        GLES20.glDisableVertexAttribArray(aNormLit);
    }

    /**
     * Six unit axis points joined into 8 faces, each with a flat normal from addTri. Face {0, 3,
     * 2} has u = (0, -1, 1) and v = (1, -1, 0), so the normal is (1, 1, 1) normalised and points
     * outward.
     */
    private FloatBuffer buildOctahedron() {
        List<Float> verts = new ArrayList<>();
        float[][] v = {
            { 0f, 1f, 0f }, { 0f, -1f, 0f }, { 1f, 0f, 0f },
            { 0f, 0f, 1f }, { -1f, 0f, 0f }, { 0f, 0f, -1f }
        };
        int[][] faces = {
            { 0, 3, 2 }, { 0, 4, 3 }, { 0, 5, 4 }, { 0, 2, 5 },
            { 1, 2, 3 }, { 1, 3, 4 }, { 1, 4, 5 }, { 1, 5, 2 }
        };
        for (int i = 0; i < faces.length; i++) {
            float[] a = v[faces[i][0]];
            float[] b = v[faces[i][1]];
            float[] c = v[faces[i][2]];
            addTri(verts, a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2]);
        }
        // 144 floats ÷ 6 = 24 vertices.
        octaVertCount = verts.size() / 6;
        return toBuffer(toFloatArray(verts));
    }

    /**
     * A cylinder of radius 0.5 and height 1, centred on the origin. Each segment adds a top-cap
     * triangle, a bottom-cap triangle and two side triangles, all flat-shaded. For the first
     * top-cap triangle, the cross product's y component is z1 × 0.5 > 0, so the cap faces up.
     */
    private FloatBuffer buildUnitCylinder(int segments) {
        List<Float> verts = new ArrayList<>();
        for (int i = 0; i < segments; i++) {
            double a0 = (2.0 * Math.PI * i) / segments;
            double a1 = (2.0 * Math.PI * (i + 1)) / segments;
            float x0 = (float)Math.cos(a0) * 0.5f;
            float z0 = (float)Math.sin(a0) * 0.5f;
            float x1 = (float)Math.cos(a1) * 0.5f;
            float z1 = (float)Math.sin(a1) * 0.5f;

            addTri(verts, 0f, 0.5f, 0f, x1, 0.5f, z1, x0, 0.5f, z0);
            addTri(verts, 0f, -0.5f, 0f, x0, -0.5f, z0, x1, -0.5f, z1);
            addTri(verts, x0, 0.5f, z0, x1, 0.5f, z1, x1, -0.5f, z1);
            addTri(verts, x0, 0.5f, z0, x1, -0.5f, z1, x0, -0.5f, z0);
        }
        cylVertCount = verts.size() / 6;
        return toBuffer(toFloatArray(verts));
    }

    /**
     * The normal is (b − a) × (c − a), normalised, so counter-clockwise winding seen from outside
     * gives an outward normal. For a degenerate triangle, y is set to 1 and the near-zero x and z
     * are kept. Appends 18 floats: three vertices of position plus the shared normal.
     */
    private static void addTri(List<Float> out,
                               float ax, float ay, float az,
                               float bx, float by, float bz,
                               float cx, float cy, float cz) {
        float ux = bx - ax;
        float uy = by - ay;
        float uz = bz - az;
        float vx = cx - ax;
        float vy = cy - ay;
        float vz = cz - az;
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float len = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 0.000001f) {
            nx /= len;
            ny /= len;
            nz /= len;
        } else {
            ny = 1f;
        }
        out.add(ax); out.add(ay); out.add(az); out.add(nx); out.add(ny); out.add(nz);
        out.add(bx); out.add(by); out.add(bz); out.add(nx); out.add(ny); out.add(nz);
        out.add(cx); out.add(cy); out.add(cz); out.add(nx); out.add(ny); out.add(nz);
    }

    private static float[] toFloatArray(List<Float> list) {
        float[] out = new float[list.size()];
        for (int i = 0; i < list.size(); i++) out[i] = list.get(i);
        return out;
    }

    private static FloatBuffer toBuffer(float[] data) {
        // Needs a direct buffer in native byte order, because the client-side vertex pointers read
        // it directly; each float takes 4 bytes. Position is reset to 0 so readers start at the
        // first float.
        FloatBuffer fb = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(data);
        fb.position(0);
        return fb;
    }

    /**
     * Compiles each stage through compileShader, then attaches and links both; the caller looks up
     * locations on the returned handle.
     */
    private static int linkProgram(String vsCode, String fsCode) {
        int vs = compileShader(GLES20.GL_VERTEX_SHADER, vsCode);
        int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fsCode);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int compileShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
