/*
 * Shows a fixed list of five entries; tapping one shows that row's foreground overlay for about
 * one second and opens MainWeb with a page address passed as a string extra keyed by the enum name
 * of KeyWords.URL. onCreate applies the theme and inflates the layout, then initViews looks up
 * every row and overlay before controlViews attaches listeners, so that order must hold or the
 * listeners would hit null fields. onResume hides every overlay again. Both the back button and
 * the close icon open the profile page in MainWeb instead of closing this screen.
 */
package app.lorvetra.phonesho.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.lorvetra.phonesho.R;
import app.lorvetra.phonesho.utils.KeyWords;

public class AboutActivity extends AppCompatActivity {

    ImageView imageViewBack;

    /**
     * Each clickable row pairs with the overlay of the same number, and that overlay is the only
     * visual feedback for a tap.
     */
    LinearLayout linearItem1, linearItem2, linearItem3, linearItem4, linearItem5;
    LinearLayout linearItem1Foreground, linearItem2Foreground, linearItem3Foreground, linearItem4Foreground,
                       linearItem5Foreground;


    /**
     * Resets all five overlays when the screen comes back, so a row tapped less than a second
     * before leaving does not stay highlighted until its timer ends.
     */
    @Override
    protected void onResume() {
        super.onResume();
        linearItem1Foreground.setVisibility(View.GONE);
        linearItem2Foreground.setVisibility(View.GONE);
        linearItem3Foreground.setVisibility(View.GONE);
        linearItem4Foreground.setVisibility(View.GONE);
        linearItem5Foreground.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated views pick up its attributes.
        setTheme(R.style.Theme_phonesho);
        setContentView(R.layout.activity_about);
        initViews();
        controlViews();
    }

    private void initViews() {
        linearItem1 = findViewById(R.id.linear_item_1);
        linearItem1Foreground = findViewById(R.id.linear_item_1_foreground);
        // Overlays start hidden and are shown only during the one-second window after a tap.
        linearItem1Foreground.setVisibility(View.GONE);
        linearItem2 = findViewById(R.id.linear_item_2);
        linearItem2Foreground = findViewById(R.id.linear_item_2_foreground);
        linearItem2Foreground.setVisibility(View.GONE);
        linearItem3 = findViewById(R.id.linear_item_3);
        linearItem3Foreground = findViewById(R.id.linear_item_3_foreground);
        linearItem3Foreground.setVisibility(View.GONE);
        linearItem4 = findViewById(R.id.linear_item_4);
        linearItem4Foreground = findViewById(R.id.linear_item_4_foreground);
        linearItem4Foreground.setVisibility(View.GONE);
        linearItem5 = findViewById(R.id.linear_item_5);
        linearItem5Foreground = findViewById(R.id.linear_item_5_foreground);
        linearItem5Foreground.setVisibility(View.GONE);

        imageViewBack = findViewById(R.id.image_close);
    }

    private void controlViews() {
        // The close icon reuses the overridden back handling, so it opens the profile page rather
        // than finishing the activity.
        imageViewBack.setOnClickListener(view -> onBackPressed());
        linearItem1.setOnClickListener(view -> {
            linearItem1Foreground.setVisibility(View.VISIBLE);
            // Counts down 1000 ms with 100 ms ticks. Only onFinish does anything: it hides the
            // overlay about one second after the tap. The timer is not stored, so it keeps running
            // after MainWeb starts.
            new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    linearItem1Foreground.setVisibility(View.GONE);
                }
            }.start();
            // Any reader of this extra must use the same key, the name of the URL enum constant.
            Intent intent = new Intent(this, MainWeb.class);
            intent.putExtra(KeyWords.URL.name(), "https://www.storefront.example/terms-and-conditions-of-use.php");
            startActivity(intent);
        });
        linearItem2.setOnClickListener(view -> {
            linearItem2Foreground.setVisibility(View.VISIBLE);
            new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    linearItem2Foreground.setVisibility(View.GONE);
                }
            }.start();
            Intent intent = new Intent(this, MainWeb.class);
            intent.putExtra(KeyWords.URL.name(), "https://www.storefront.example/legal-notice.php");
            startActivity(intent);
        });
        linearItem3.setOnClickListener(view -> {
            linearItem3Foreground.setVisibility(View.VISIBLE);
            new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    linearItem3Foreground.setVisibility(View.GONE);
                }
            }.start();
            Intent intent = new Intent(this, MainWeb.class);
            intent.putExtra(KeyWords.URL.name(), "https://www.storefront.example/complaint.php");
            startActivity(intent);
        });
        linearItem4.setOnClickListener(view -> {
            linearItem4Foreground.setVisibility(View.VISIBLE);
            new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    linearItem4Foreground.setVisibility(View.GONE);
                }
            }.start();
            Intent intent = new Intent(this, MainWeb.class);
            intent.putExtra(KeyWords.URL.name(), "https://www.storefront.example/about.php");
            startActivity(intent);
        });
        linearItem5.setOnClickListener(view -> {
            linearItem5Foreground.setVisibility(View.VISIBLE);
            new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    linearItem5Foreground.setVisibility(View.GONE);
                }
            }.start();
            Intent intent = new Intent(this, MainWeb.class);
            intent.putExtra(KeyWords.URL.name(), "https://www.storefront.example/contact.php");
            startActivity(intent);
        });
    }

    /**
     * Does not call super, so back never finishes this screen. It always starts a new MainWeb on
     * the profile page and leaves this activity on the back stack beneath it.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainWeb.class);
        intent.putExtra(KeyWords.URL.name(), "https://www.storefront.example/profile.php");
        startActivity(intent);
    }

}
