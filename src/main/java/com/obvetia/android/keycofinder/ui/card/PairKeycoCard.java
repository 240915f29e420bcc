/*
 * Shows a looping pairing hint in which two pairs of card images slide in from the screen edges
 * and back out, first the "press" pair and then the "near" pair, over and over while the screen is
 * started. onStart begins the press set. Each set's end listener starts the other set, and onStop
 * cancels whichever set the shared animatorSet field holds. The Next button opens ScanDeviceCard
 * and passes on the device name from the launching intent's extras.
 */
package com.obvetia.android.keycofinder.ui.card;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.arch.lifecycle.Lifecycle;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetia.android.keycofinder.R;

public class PairKeycoCard extends AppCompatActivity {

    private final String TAG ="PairYourKeyco: ";

    /**
     * Device name from the launching intent's BluetoothDevice.EXTRA_NAME extra. It stays null when
     * the intent has no extras and is forwarded unchanged to ScanDeviceCard.
     */
    String  deviceName ;
    ImageView cardPressLeft,cardPressRight;
    private ImageView cardNearLeft,cardNearRight;
    // The set now running in the press/near chain; onStop cancels it.
    private AnimatorSet animatorSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_keyco_card);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            deviceName = extras.getString(BluetoothDevice.EXTRA_NAME);
        }

        cardPressLeft = (ImageView) findViewById(R.id.img_card_press_left);
        cardPressRight = (ImageView) findViewById(R.id.img_card_press_right);
        cardNearLeft = (ImageView) findViewById(R.id.img_card_near_left);
        cardNearRight = (ImageView) findViewById(R.id.img_card_near_right);

        Button next = (Button) findViewById(R.id.next_button_pairyourkeyco);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent in = new Intent(PairKeycoCard.this,ScanDeviceCard.class);
                in.putExtra(BluetoothDevice.EXTRA_NAME,deviceName);
                startActivity(in);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen restarts the loop from the press pair
        // after onStop cancelled it.
        startCardPressAnimation();
    }

    /**
     * Shows only the near pair, then slides the left card from -500 px and the right card from 600
     * px to 0 over 2000 ms. REVERSE with one repeat plays the slide back out, so a set lasts 4000
     * ms and ends with both cards at their starting offsets.
     */
    private void startCardNearAnimation(){

        cardNearLeft.setVisibility(View.VISIBLE);
        cardNearRight.setVisibility(View.VISIBLE);
        cardPressLeft.setVisibility(View.GONE);
        cardPressRight.setVisibility(View.GONE);

        // A fresh set is made each time so that the field always refers to the running set, which
        // is the one onStop has to cancel.
        animatorSet = new AnimatorSet();

        ObjectAnimator translateCardNearLeft = ObjectAnimator.ofFloat(cardNearLeft, View.TRANSLATION_X, -500f, 0f);
        translateCardNearLeft.setDuration(2000);
        translateCardNearLeft.setRepeatMode(ValueAnimator.REVERSE);
        translateCardNearLeft.setRepeatCount(1);

        ObjectAnimator translateCardNearRight = ObjectAnimator.ofFloat(cardNearRight, View.TRANSLATION_X, 600f, 0f);
        translateCardNearRight.setDuration(2000);
        translateCardNearRight.setRepeatMode(ValueAnimator.REVERSE);
        translateCardNearRight.setRepeatCount(1);

        animatorSet.playTogether(translateCardNearLeft,translateCardNearRight);
        // Ending this set starts the press animation, which in turn starts this one, so the two
        // alternate while the screen is started.
        animatorSet.addListener(cardNearAnimListener);
        animatorSet.start();
    }

    // When the "near" animation ends, switch back to the "press" animation
    private Animator.AnimatorListener cardNearAnimListener = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Cancelling a set also delivers onAnimationEnd, so the chain continues only when this
            // check finds the activity at least STARTED.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                startCardPressAnimation();
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };


    /**
     * Mirror of startCardNearAnimation for the press pair. The left card starts at -800 px and the
     * right at 500 px; each slides in over 2000 ms and back out over another 2000 ms before the
     * listener hands over to the near pair.
     */
    private void startCardPressAnimation(){

        cardNearLeft.setVisibility(View.GONE);
        cardNearRight.setVisibility(View.GONE);
        cardPressLeft.setVisibility(View.VISIBLE);
        cardPressRight.setVisibility(View.VISIBLE);

        animatorSet = new AnimatorSet();
        ObjectAnimator translateCardPressLeft = ObjectAnimator.ofFloat(cardPressLeft , View.TRANSLATION_X, -800f, 0f);
        translateCardPressLeft.setDuration(2000);
        translateCardPressLeft.setRepeatMode(ValueAnimator.REVERSE);
        translateCardPressLeft.setRepeatCount(1);

        ObjectAnimator translateCardPressRight = ObjectAnimator.ofFloat(cardPressRight, View.TRANSLATION_X, 500f, 0f);
        translateCardPressRight.setDuration(2000);
        translateCardPressRight.setRepeatMode(ValueAnimator.REVERSE);
        translateCardPressRight.setRepeatCount(1);
        // Ending this set calls startCardNearAnimation, closing the loop; the chain ends once the
        // screen is stopped.
        animatorSet.playTogether(translateCardPressLeft,translateCardPressRight);
        animatorSet.addListener(cardPressAnimListener);
        animatorSet.start();
    }

    // When the "press" animation ends, switch to the "near" animation
    private Animator.AnimatorListener cardPressAnimListener = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Same gate as in cardNearAnimListener. Without it, every end of this set, including
            // one caused by cancel, would start the near set.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                startCardNearAnimation();
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };


    /**
     * Replaces the action bar contents with the custom actionbar layout, shows only that custom
     * view with no elevation, and sets its title text. The arrow's click listener takes no action
     * here.
     */
    private void supportActionBar()
    {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setCustomView(R.layout.actionbar);
        TextView title = (TextView) findViewById(R.id.action_bar_title);
        title.setText(getString(R.string.txt_keyco_item_finder));

        ImageView arrow = (ImageView) findViewById(R.id.title_arrow_id);
        arrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

            }
        });

    }



    @Override
    protected void onResume() {
        super.onResume();

    }



    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the chain now; onStart begins a new one.
        animatorSet.cancel();

    }



    /**
     * Takes a View so it can serve as a click handler, and just runs the default back behaviour,
     * which closes this screen.
     */
    public void actionOnBackPressed(View view)
    {
        onBackPressed();
    }

}
