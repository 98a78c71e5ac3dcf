/*
 * Shows a five-star rating prompt as a borderless activity with a transparent window and stores
 * the user's choice through RatePrefs. Tapping stars 1 to 4 fills the stars up to the tapped one,
 * marks the app rated, shows a thanks toast and closes after 800 ms. Star 5 fills every star and
 * opens the app's store page. The later and close buttons each store a flag and finish. The back
 * key is ignored, so every exit goes through the overridden finish.
 */
package com.lib.rate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.gardadex.lib.RateState;

public class RateDialogAct extends Activity {
    /**
     * Looked up once in onCreate. Each click handler sets all five images, so a second tap lowers
     * or raises the fill instead of adding to it.
     */
    private ImageView star1, star2, star3, star4, star5;
    /**
     * Taken from the application context and appended to both store URIs in openMarket.
     */
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this line and the background
        // come before setContentView. The transparent drawable leaves only the layout's own
        // background visible.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        setContentView(RateLayoutIds.activity_rate);

        packageName = getApplicationContext().getPackageName();

        findViewById(RateViewIds.btn_late).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets only the later flag. RateLauncher reads it to decide whether the firstTime
                // threshold applies, and clears it once that prompt appears.
                RatePrefs.setRateLater(RateDialogAct.this, true);
                finish();
            }
        });

        findViewById(RateViewIds.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the closed choice without marking the app rated, so RateLauncher can
                // still show the prompt again.
                RatePrefs.setClosed(RateDialogAct.this, true);
                finish();
            }
        });

        star1 = (ImageView) findViewById(RateViewIds.star_1);
        star2 = (ImageView) findViewById(RateViewIds.star_2);
        star3 = (ImageView) findViewById(RateViewIds.star_3);
        star4 = (ImageView) findViewById(RateViewIds.star_4);
        star5 = (ImageView) findViewById(RateViewIds.star_5);

        star1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(RateDrawableIds.ic_star_sel_1);
                star2.setImageResource(RateDrawableIds.ic_star_2);
                star3.setImageResource(RateDrawableIds.ic_star_3);
                star4.setImageResource(RateDrawableIds.ic_star_4);
                star5.setImageResource(RateDrawableIds.ic_star_5);

                // Any star marks the app rated, which makes RateLauncher.shouldShowRate return
                // false on every later call.
                RatePrefs.setRated(RateDialogAct.this, true);
                Toast.makeText(RateDialogAct.this, getString(RateStringIds.rate_thanks), Toast.LENGTH_LONG).show();

                // The 800 ms delay lets the filled stars show before the activity closes. The
                // runnable is posted to the view's queue on the UI thread.
                star1.postDelayed(new Runnable() {
                    public void run() {
                        closeDialog();
                    }
                }, 800);
            }
        });

        star2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(RateDrawableIds.ic_star_sel_1);
                star2.setImageResource(RateDrawableIds.ic_star_sel_2);
                star3.setImageResource(RateDrawableIds.ic_star_3);
                star4.setImageResource(RateDrawableIds.ic_star_4);
                star5.setImageResource(RateDrawableIds.ic_star_5);

                RatePrefs.setRated(RateDialogAct.this, true);
                Toast.makeText(RateDialogAct.this, getString(RateStringIds.rate_thanks), Toast.LENGTH_LONG).show();

                star2.postDelayed(new Runnable() {
                    public void run() {
                        closeDialog();
                    }
                }, 800);
            }
        });

        star3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(RateDrawableIds.ic_star_sel_1);
                star2.setImageResource(RateDrawableIds.ic_star_sel_2);
                star3.setImageResource(RateDrawableIds.ic_star_sel_3);
                star4.setImageResource(RateDrawableIds.ic_star_4);
                star5.setImageResource(RateDrawableIds.ic_star_5);

                RatePrefs.setRated(RateDialogAct.this, true);
                Toast.makeText(RateDialogAct.this, getString(RateStringIds.rate_thanks), Toast.LENGTH_LONG).show();

                star3.postDelayed(new Runnable() {
                    public void run() {
                        closeDialog();
                    }
                }, 800);
            }
        });

        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(RateDrawableIds.ic_star_sel_1);
                star2.setImageResource(RateDrawableIds.ic_star_sel_2);
                star3.setImageResource(RateDrawableIds.ic_star_sel_3);
                star4.setImageResource(RateDrawableIds.ic_star_sel_4);
                star5.setImageResource(RateDrawableIds.ic_star_5);

                RatePrefs.setRated(RateDialogAct.this, true);
                Toast.makeText(RateDialogAct.this, getString(RateStringIds.rate_thanks), Toast.LENGTH_LONG).show();

                star4.postDelayed(new Runnable() {
                    public void run() {
                        closeDialog();
                    }
                }, 800);
            }
        });

        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(RateDrawableIds.ic_star_sel_1);
                star2.setImageResource(RateDrawableIds.ic_star_sel_2);
                star3.setImageResource(RateDrawableIds.ic_star_sel_3);
                star4.setImageResource(RateDrawableIds.ic_star_sel_4);
                star5.setImageResource(RateDrawableIds.ic_star_sel_5);
                openMarket();
            }
        });
    }

    /**
     * Empty and does not call super, so the back key leaves the prompt open until a button or star
     * is used.
     */
    @Override
    public void onBackPressed() {

    }

    private void closeDialog() {
        finish();
    }

    /**
     * Every way out ends here, so the launcher's waiting activity learns that the prompt has closed.
     */
    @Override
    public void finish() {
        RateState.setFinished(true);
        super.finish();
    }

    private void openMarket() {
        // Marked rated before leaving, so the prompt is not shown again even if the user backs out
        // of the store.
        RatePrefs.setRated(this, true);
        try {
            // The market scheme opens the store app. When no activity handles it, startActivity
            // throws ActivityNotFoundException and the web page with the same details path opens
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
        // Closes the prompt once the store is launched, so returning to the app does not land on
        // it.
        finish();
    }
}
