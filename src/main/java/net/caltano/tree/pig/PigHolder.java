/*
 * Cell for one level in the house grid that periodically awards that level's score. A Handler on
 * the holder posts message 0; each tick shows a floating score, pulses the image, adds the score
 * to GameContext and then reschedules itself. bind restarts the timer and redraws the cell, and
 * recycle stops it.
 */
package net.caltano.tree.pig;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.caltano.animation.AnimationHelper;
import net.caltano.conf.game.GameContext;
import net.caltano.conf.game.LevelConfig;
import net.caltano.game.adapter.HouseViewHolder;
import net.caltano.util.DensityUtils;

public class PigHolder extends HouseViewHolder implements Handler.Callback {

    private TextView levelText;
    private TextView scoreText;
    private ImageView pigImage;
    private GameContext pigManager;
    private LevelConfig pigInfo;
    private Handler handler;
    private int scoreOffset;

    public PigHolder(ViewGroup parent) {
        super(DensityUtils.inflate(parent, 2130968644));
        pigManager = GameContext.getInstance(parent.getContext());
        itemView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The Handler uses the looper of the thread that builds the holder, so ticks run on that
        // thread.
        handler = new Handler(this);

        pigImage = (ImageView) itemView.findViewById(2131689794);
        levelText = (TextView) itemView.findViewById(2131689800);
        scoreText = (TextView) itemView.findViewById(2131689801);
        scoreOffset = itemView.getResources().getDimensionPixelOffset(2131361880);
    }

    private void showScore() {
        // Nothing is awarded before the first bind or while GameContext reports offline, but
        // handleMessage still reschedules the next tick.
        if (pigInfo != null && !pigManager.isOffline()) {
            scoreText.setText("+" + pigInfo.getScoreText());
            AnimationHelper.slideUpAndHide(scoreText, 1000, scoreOffset);
            AnimationHelper.pulseScale(pigImage, 200, 1.1f);
            pigManager.addScore(pigInfo.getScore());
            Log.d("HouseHolder","showScore");
        }
    }

    @Override
    public void bind(LevelConfig pigInfo) {
        // Cancels any pending tick from a previous binding, so only one timer runs per holder.
        handler.removeMessages(0);
        long interval = pigManager.getRefreshInterval() * 1000L;
        // this.pigInfo is still the previous item here because it is assigned at the end. On the
        // first bind the delay is random within one interval, for example 0 to 5000 ms for a
        // 5-second interval, which staggers cells that are bound together.
        if (this.pigInfo == null) {
            handler.sendEmptyMessageDelayed(0, (long) (interval * Math.random()));
        } else {
            handler.sendEmptyMessageDelayed(0, interval);
            // The completed flag is consumed here: it is cleared on the item and the image fades
            // in once.
            if (pigInfo.isCompleted()) {
                pigInfo.setCompleted(false);
                AnimationHelper.fadeIn(pigImage,500,300);
            }
        }
        levelText.setText("" + pigInfo.getLevel());
        pigImage.setImageResource(pigInfo.getLevelIconId(pigImage));
        if (pigInfo.isLocked()) {
            pigImage.setAlpha(0.5f);
        } else {
            pigImage.setAlpha(1.0f);
        }
        scoreText.setVisibility(View.GONE);

        this.pigInfo = pigInfo;
        Log.d("HouseHolder","setPigInfo");

    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == 0) {
            showScore();
            handler.sendEmptyMessageDelayed(0, pigManager.getRefreshInterval()*1000L);
        }
        return false;
    }

    @Override
    public void recycle() {
        // Only the timer is stopped; the held item and the view state stay until the next bind.
        handler.removeMessages(0);
    }
}
