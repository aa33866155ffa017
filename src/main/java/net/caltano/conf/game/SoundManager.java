/*
 * Plays background music and short effects in response to game events, through one shared
 * instance. GameContext calls the three listener methods for score, level and house changes. Each
 * effect plays only while both the started flag and the sound preference are on. resumeBgm and
 * pauseBgm set started, so they gate effects as well as music. Both preferences are read from and
 * written back to UserManager.
 */
package net.caltano.conf.game;

import android.content.Context;
import android.media.MediaPlayer;

import net.caltano.conf.user.UserManager;
import net.caltano.game.R;

public class SoundManager implements GameContext.HouseListener, GameContext.LevelListener, GameContext.ScoreListener {
    private static SoundManager instance;
    private MediaPlayer bgmPlayer;
    private MediaPlayer buyPlayer;
    private MediaPlayer scorePlayer;
    private MediaPlayer levelPlayer;
    private MediaPlayer combinePlayer;
    private MediaPlayer pointsPlayer;

    private Context appContext;

    private boolean started = false;

    private SoundManager(Context context) {
        appContext = context.getApplicationContext();
        bgmPlayer = MediaPlayer.create(context, R.raw.bgm);
        buyPlayer = MediaPlayer.create(context, R.raw.buy);
        combinePlayer = MediaPlayer.create(context, R.raw.combine);
        levelPlayer = MediaPlayer.create(context, R.raw.level);
        scorePlayer = MediaPlayer.create(context, R.raw.score);
        pointsPlayer = MediaPlayer.create(context, R.raw.points);
        if (scorePlayer != null) {
            scorePlayer.setVolume(0.5f, 0.5f);
        }
        bgmPlayer.setLooping(true);
        UserManager userManager = UserManager.getInstance(context);
        // Field initializers run before this body, so these stored preferences override the true
        // defaults declared further down.
        bgmEnabled = userManager.isBgmEnabled();
        soundEnabled = userManager.isSoundEnabled();
    }

    /**
     * Created on the first call with that caller's context; later calls ignore their argument and
     * return the same instance.
     */
    public static SoundManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundManager(context);
        }
        return instance;
    }

    public void pauseBgm() {
        // Cleared before pausing so that effects stop too, even when music was already off.
        started = false;
        if (bgmPlayer.isPlaying())
            bgmPlayer.pause();
    }

    public void playPoints() {
        if (started && soundEnabled)
            pointsPlayer.start();
    }

    /**
     * Seeking a playing player back to 0 makes a repeat trigger restart the clip from its
     * beginning.
     */
    private void playOrRestart(MediaPlayer player) {
        if (player.isPlaying()) {
            player.seekTo(0);
        } else {
            player.start();
        }
    }

    @Override
    public void onScoreChanged(double score, double inc) {
        // Only a positive inc plays the sound; a zero or negative change is silent.
        if (started
                && soundEnabled
                && inc > 0.0) {
            playOrRestart(scorePlayer);
        }
    }

    private boolean soundEnabled = true;

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
        UserManager.getInstance(appContext).setSoundEnabled(soundEnabled);
    }

    private boolean bgmEnabled = true;

    public boolean isBgmEnabled() {
        return bgmEnabled;
    }

    public void setBgmEnabled(boolean bgmEnabled) {
        this.bgmEnabled = bgmEnabled;
        UserManager.getInstance(appContext).setBgmEnabled(bgmEnabled);
        // Before resumeBgm has run, the change is only stored; resumeBgm then starts music only if
        // it is enabled.
        if (started) {
            if (isBgmEnabled()) {
                bgmPlayer.start();
            } else {
                bgmPlayer.pause();
            }
        }
    }

    public void resumeBgm() {
        started = true;
        if (bgmEnabled) bgmPlayer.start();
    }

    @Override
    public void onLevelChanged(int level) {
        if (started && soundEnabled)
            levelPlayer.start();
    }

    @Override
    public void onHouseChanged(int index, int type) {
        if (started && soundEnabled) {
            // 2: house bought
            if (type == 2) {
                playOrRestart(buyPlayer);
            }
            // 7: houses combined
            if (type == 7)
                playOrRestart(combinePlayer);
        }
    }
}
