/*
 * Plays short game sounds through one SoundPool and a looping background track through a
 * MediaPlayer created on first use. Music is gated by two flags: startMusic does nothing while
 * musicMuted or musicPaused is set, and setMusicMuted and setMusicPaused each pause playback, or
 * restart it only when the other flag is clear. Sound effects are gated separately by sfxMuted.
 * Audio errors are swallowed, so a failed pool or player just means silence.
 */
package com.zentavel.areyourich;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * 音效引擎：
 * - SoundPool 播放短音效
 * - MediaPlayer 播放背景音樂（循環、可暫停）
 *
 * 使用 AudioAttributes.USAGE_GAME
 */
public class SoundEngine {

    /**
     * The application context keeps the engine from holding on to an Activity.
     */
    private final Context appCtx;
    private SoundPool pool;
    private MediaPlayer bgmPlayer;

    // 短音效 ID
    private int idBuyTier1 = 0;
    /**
     * Each id stays 0 until initPool loads it, and play treats 0 as no sound.
     */
    private int idBuyTier2 = 0;
    private int idCoinShower = 0;
    private int idCrownFanfare = 0;

    // 奢華點擊音效
    private int idDiamondChime = 0;
    private int idSparkle = 0;

    // 通用 UI 點擊音效
    private int idClick = 0;

    // 全域靜音（僅影響 SoundPool）
    private boolean sfxMuted = false;
    // 背景音樂開關 / 暫停（MediaPlayer）
    private boolean musicMuted = false;
    private boolean musicPaused = false;

    /**
     * Time of the last accepted monument tap, used to drop rapid repeats.
     */
    private long lastTapMs = 0L;

    public SoundEngine(Context ctx) {
        this.appCtx = ctx.getApplicationContext();
        initPool();
    }

    private void initPool() {
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // SoundPool.load returns ids at once while decoding continues in the background, so a
            // play right after construction can be silent.
            pool = new SoundPool.Builder()
                    .setMaxStreams(10)
                    .setAudioAttributes(attrs)
                    .build();
            idBuyTier1 = pool.load(appCtx, R.raw.sfx_buy_tier1, 1);
            idBuyTier2 = pool.load(appCtx, R.raw.sfx_buy_tier2, 1);
            idCoinShower = pool.load(appCtx, R.raw.sfx_coin_shower, 1);
            idCrownFanfare = pool.load(appCtx, R.raw.sfx_crown_fanfare, 1);
            idDiamondChime = pool.load(appCtx, R.raw.sfx_diamond_chime, 1);
            idSparkle = pool.load(appCtx, R.raw.sfx_sparkle, 1);
            idClick = pool.load(appCtx, R.raw.sfx_click, 1);
        } catch (Throwable ignored) {
            // With the pool null, every effect call returns early; any ids loaded before the
            // failure are never used.
            pool = null;
        }
    }

    private void play(int id, float vol, float rate) {
        if (sfxMuted) return;
        SoundPool p = pool;
        if (p == null || id == 0) return;
        try {
            // Same volume on both channels, priority 1, no loop, and rate sets playback speed and
            // pitch.
            p.play(id, vol, vol, 1, 0, rate);
        } catch (Throwable ignored) {
        }
    }

    // ===== 背景音樂 =====
    public void startMusic() {
        if (musicMuted || musicPaused) {
            return;
        }
        try {
            if (bgmPlayer == null) {
                // Creation returns null on failure, leaving bgmPlayer null so the next call tries
                // again. The 0.36 volume is set only here.
                bgmPlayer = MediaPlayer.create(appCtx, R.raw.bgm_luxury);
                if (bgmPlayer != null) {
                    bgmPlayer.setLooping(true);
                    bgmPlayer.setVolume(0.36f, 0.36f);
                    bgmPlayer.start();
                }
            } else if (!bgmPlayer.isPlaying()) {
                // A player that was paused resumes from where it stopped.
                bgmPlayer.start();
            }
        } catch (Throwable ignored) {
        }
    }

    public void stopMusic() {
        try {
            if (bgmPlayer != null) {
                if (bgmPlayer.isPlaying()) {
                    bgmPlayer.stop();
                }
                // Releasing and nulling the player means the next startMusic builds a new one and
                // starts from the beginning. The mute and pause flags are left unchanged.
                bgmPlayer.release();
                bgmPlayer = null;
            }
        } catch (Throwable ignored) {
            bgmPlayer = null;
        }
    }

    /** 設定 SoundPool 音效靜音 */
    public void setMuted(boolean muted) {
        this.sfxMuted = muted;
    }

    /** 設定背景音樂開關 */
    public void setMusicMuted(boolean muted) {
        this.musicMuted = muted;
        try {
            if (muted) {
                if (bgmPlayer != null && bgmPlayer.isPlaying()) {
                    bgmPlayer.pause();
                }
            } else {
                // Unmuting restarts music only when it is not also paused.
                if (!musicPaused) {
                    startMusic();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** 設定背景音樂暫停/繼續 */
    public void setMusicPaused(boolean paused) {
        this.musicPaused = paused;
        try {
            if (paused) {
                if (bgmPlayer != null && bgmPlayer.isPlaying()) {
                    bgmPlayer.pause();
                }
            } else {
                // Unpausing restarts music only when it is not also muted.
                if (!musicMuted) {
                    startMusic();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // ===== 通用 API =====

    /** 一般 UI 點擊音效 */
    public void playClick() {
        play(idClick, 0.65f, 1.0f);
    }

    /** 輕觸時的水晶聲（75ms 內的重複觸發會被忽略） */
    public void playMonumentTap() {
        long now = System.currentTimeMillis();
        // Taps less than 75 ms after the last accepted one are dropped. For taps at 1000, 1050 and
        // 1080 ms, the first and third play.
        if (now - lastTapMs < 75) return;
        lastTapMs = now;
        // Pitch varies from 0.96 up to just under 1.06 so repeated taps do not sound identical.
        float rate = 0.96f + (float)(Math.random() * 0.10);
        // 兩層疊加
        play(idDiamondChime, 0.82f, rate);
        play(idSparkle, 0.72f, 1.0f + (float)(Math.random() * 0.08));
    }

    /** 購買後慶祝音效：coin + 升級或 tier>=2 時 crown */
    public void playPurchaseCelebration(int tier, boolean levelUp) {
        // 依 tier 選擇購買音效
        if (tier >= 3) {
            // Tier 3 and above use the tier-2 sound, and lower tiers use the tier-1 sound. The
            // crown plays from tier 2 or on level-up, so tier 2 without a level-up gives tier-1,
            // coin and crown sounds.
            play(idBuyTier2, 0.9f, 1.0f);
        } else {
            play(idBuyTier1, 0.88f, 1.0f);
        }
        // coin shower
        play(idCoinShower, 0.92f, 1.0f);
        // Crown fanfare（等級提升或 Tier>=2 時）
        if (levelUp || tier >= 2) {
            play(idCrownFanfare, 0.95f, 1.0f);
        }
    }

    /** 閃光音效 */
    public void playSparkle() {
        play(idSparkle, 0.76f, 1.0f);
    }

    /** 皇冠號角音效 */
    public void playCrownFanfare() {
        play(idCrownFanfare, 0.92f, 1.0f);
    }
}
