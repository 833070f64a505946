/*
 * Splash screen that shows a themed circle and four coins, waits for layout to report the screen x
 * of three coins, then slides the coins one slot to the right twice. After the second slide it
 * zooms the circle to 25 times its size and opens LaunchActivity, finishing itself. The measured x
 * values, the coin list order and the run counter are shared between the layout listeners and the
 * animation callbacks.
 */
package com.sylanix.apps.ludoorg;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity
{
    /**
     * Each x stays 0 until its layout listener fills it; 0 is read as not yet measured.
     */
    private int greenX = 0;
    private int redX = 0;
    private int blueX = 0;
    private int screenwidth;
    /**
     * Counts finished runs of the coin slide; at 2 the zoom starts instead of another run.
     */
    private int totalCoinMovement = 0;
    /**
     * Position in this list, not the coin colour, decides which slide a coin plays; the list is
     * rotated after each run.
     */
    private List<ImageView> ludocoinsList;
    private ImageView splashCircleImage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_splash);
        LudoApplication application = (LudoApplication) getApplication();
        application.loadCurrentTheme();
        splashCircleImage = findViewById(R.id.img_circle_splash);
        // A non-default theme swaps in splash_circle.png from the theme's folder under the app's
        // files directory.
        if (!application.getTheme_2().isDefault())
        {
            String path = getFilesDir().getAbsolutePath();
            path = path + "/" + application.getTheme_2().getFolderPath() + "/" + "splash_circle" + ".png";
            splashCircleImage.setImageBitmap(BitmapFactory.decodeFile(path));
        }
        // The yellow coin gets no listener because its slide starts off-screen at -100 and needs
        // no measured start.
        ImageView yellowCoin = findViewById(R.id.img_ludo_coin0);
        ImageView greenCoin = findViewById(R.id.img_ludo_coin1);
        ImageView redCoin = findViewById(R.id.img_ludo_coin2);
        ImageView blueCoin = findViewById(R.id.img_ludo_coin3);
        ludocoinsList = new ArrayList<>();
        ludocoinsList.add(yellowCoin);
        ludocoinsList.add(greenCoin);
        ludocoinsList.add(redCoin);
        ludocoinsList.add(blueCoin);

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenwidth = metrics.widthPixels;

        // Each listener reads its coin once and removes itself so later layouts do not call again;
        // whichever of the three finishes last starts the animation.
        greenCoin.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout()
            {
                int[] location = new int[2];
                greenCoin.getLocationOnScreen(location);
                greenX = location[0];
                greenCoin.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                coinXValueSet();
            }
        });

        redCoin.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout()
            {
                int[] location = new int[2];
                redCoin.getLocationOnScreen(location);
                redX = location[0];
                redCoin.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                coinXValueSet();
            }
        });

        blueCoin.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout()
            {
                int[] location = new int[2];
                blueCoin.getLocationOnScreen(location);
                blueX = location[0];
                blueCoin.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                coinXValueSet();
            }
        });
    }

    // starts the animation once all coin positions are known
    private void coinXValueSet()
    {
        // A coin laid out exactly at x 0 keeps this check false.
        if (greenX != 0 && redX != 0 && blueX != 0)
            startCoinAnimation();
    }

    private void startCoinAnimation()
    {
        // Runs animateCoins on the UI thread; Activity.runOnUiThread runs it at once when already
        // there.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                animateCoins();
            }
        });
    }

    private void animateCoins()
    {
        // First run: yellow -100 to greenX, green greenX to redX, red redX to blueX, blue blueX to
        // screenwidth + 100, all together for 500 ms, so each coin moves one slot right and the
        // last leaves the screen.
        ObjectAnimator aniYellowCoin = ObjectAnimator.ofFloat(
                ludocoinsList.get(0), "x", -100f, greenX);
        AccelerateInterpolator interpolator = new AccelerateInterpolator(3);
        aniYellowCoin.setInterpolator(interpolator);
        aniYellowCoin.setDuration(500);
        ObjectAnimator aniGreenCoin = ObjectAnimator.ofFloat(
                ludocoinsList.get(1), "x", greenX, redX);
        aniGreenCoin.setDuration(500);
        ObjectAnimator aniRedCoin = ObjectAnimator.ofFloat(
                ludocoinsList.get(2), "x", redX, blueX);
        aniRedCoin.setDuration(500);
        ObjectAnimator aniBlueCoin = ObjectAnimator.ofFloat(
                ludocoinsList.get(3), "x", blueX, screenwidth + 100);
        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(0.5f);
        aniBlueCoin.setInterpolator(decelerateInterpolator);
        aniBlueCoin.setDuration(500);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(aniYellowCoin, aniGreenCoin, aniRedCoin, aniBlueCoin);
        animatorSet.start();
        // The set runs on later frames, so a listener added just after start still receives the
        // end.
        animatorSet.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                totalCoinMovement++;
                // rotate the coins so the last one moves to the front
                ImageView coin = ludocoinsList.remove(3);
                ludocoinsList.add(0, coin);
                if (totalCoinMovement >= 2)
                    zoomImageFromThumb();
                else
                    startCoinAnimation();
            }
        });
    }

    private void zoomImageFromThumb()
    {
        // Waits 100 ms after the last slide before zooming.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Scales from 1 to 25 on both axes about the view's centre in pixels, for example
                // a pivot of 100 for a 200 px wide view.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1, 25, 1, 25,
                        Animation.ABSOLUTE, splashCircleImage.getWidth() / 2, Animation.ABSOLUTE, splashCircleImage.getHeight() / 2);
                scaleAnimation.setDuration(500);
                scaleAnimation.start();
                splashCircleImage.startAnimation(scaleAnimation);
                scaleAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // A view animation does not change the view's own scale, so setting it
                        // here keeps the circle enlarged instead of snapping back before the next
                        // screen appears.
                        splashCircleImage.setScaleX(25);
                        splashCircleImage.setScaleY(25);
                        launchActivity();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });

            }
        }, 100);
    }

    private void launchActivity()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(SplashActivity.this, LaunchActivity.class);
                // CLEAR_TOP removes activities above an existing LaunchActivity in the task;
                // finish then drops the splash so Back does not return to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // The same zoom_in animation is used for both the entering and the leaving screen.
                overridePendingTransition(R.anim.zoom_in, R.anim.zoom_in);
                finish();
            }
        });
    }
}
