/*
 * Instruction screen that loops two animated image pairs, "press" and "near", while it is started.
 * Each set's end listener starts the other set, so the two alternate until onStop cancels the
 * current one. Next opens ScanDeviceMini and passes on the device name received in the launching
 * intent.
 */
package com.obvetia.android.keycofinder.ui.mini;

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

/**
 * shows the keyco mini pairing animation;
 * after taped on next button goes to the ScanDeviceMini activity
 *
 */
public class PairKeycoMini extends AppCompatActivity {

    private final String TAG = "PairYourKeyco: ";
    /**
     * Two pairs of images; each start method shows one pair and hides the other, so only one pair
     * is ever visible.
     */
    private ImageView miniPressLeft, miniNearLeft;
    private ImageView miniPressRight, miniNearRight;
/**
 * These hold the animators of the latest set only; each cycle replaces them with new ones.
 */
ObjectAnimator cardNearLeftObjAni , cardNearRightObjAni, cardPressleftObjAni ,cardPressrightObjAni;
    /**
     * The set now playing, press or near; onStop cancels it so the chain ends with the screen.
     */
    private AnimatorSet animSet;
	/**
	 * Null when the intent has no extras; it is forwarded unchanged to the scan screen.
	 */
	String deviceName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_keyco_mini);

        Bundle extras= getIntent().getExtras();
        if(extras !=null){
               deviceName =extras.getString(BluetoothDevice.EXTRA_NAME);
        }

        miniPressLeft = (ImageView)findViewById(R.id.img_mini_press_left);
        miniPressRight = (ImageView)findViewById(R.id.img_mini_press_right);
        miniNearLeft = (ImageView)findViewById(R.id.img_mini_near_left);
        miniNearRight = (ImageView)findViewById(R.id.img_mini_near_right);



		Button nextbutton=(Button)findViewById(R.id.next_button_pairyourkeyco);
		nextbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(android.view.View v) {
				// This activity is not finished here, so back from the scan screen returns to it
				// and onStart restarts the animation.
				Intent scanIntent=new Intent(PairKeycoMini.this,ScanDeviceMini.class).putExtra(BluetoothDevice.EXTRA_NAME, deviceName);
				startActivity(scanIntent);
			}
		});
    }
	
	/**
	 *show title on actionbar 
	 */
	private void supportActionBar()
	{
		// Replaces the action bar with a custom layout showing the app title and a back arrow.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setCustomView(R.layout.actionbar);
		TextView textview=(TextView)findViewById(R.id.action_bar_title);
		textview.setText(getString(R.string.txt_keyco_item_finder));

              // The arrow is looked up only after setCustomView, so it is found in the newly
              // inflated bar.
              ImageView back = (ImageView) this.findViewById(R.id.title_arrow_id);
    		back.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				onBackPressed();

    			}
    		});
	}

    @Override
    protected void onStart() {
        super.onStart();

        // Each time the activity starts, the press animation begins; the two listeners then
        // alternate press and near until the screen stops.
        startCardPressAnimation();

    }
    /**
     * GONE rather than INVISIBLE, so the hidden pair takes no layout space.
     */
    private void startCardNearAnimation() {
        miniNearLeft.setVisibility(View.VISIBLE);
        miniNearRight.setVisibility(View.VISIBLE);
        miniPressLeft.setVisibility(View.GONE);
        miniPressRight.setVisibility(View.GONE);

        animSet = new AnimatorSet();

        float stValue=-500F;
        float eValue=0F;
        // Trace: the left image moves in X from -500 px to 0 in 2000 ms. REVERSE with one repeat
        // brings it back to -500 in another 2000 ms, so each animator runs 4000 ms.
        cardNearLeftObjAni = ObjectAnimator.ofFloat(miniNearLeft,View.TRANSLATION_X,stValue ,eValue);
        cardNearLeftObjAni.setDuration(2000);
        cardNearLeftObjAni.setRepeatMode(ValueAnimator.REVERSE);
        cardNearLeftObjAni.setRepeatCount(1);

        float stValueRight =600F;
        float endValueRight=0F;
        // The right image mirrors this from +600 px, over the same timing.
        cardNearRightObjAni = ObjectAnimator.ofFloat(miniNearRight,View.TRANSLATION_X,stValueRight ,endValueRight);
        cardNearRightObjAni.setDuration(2000);
        cardNearRightObjAni.setRepeatMode(ValueAnimator.REVERSE);
        cardNearRightObjAni.setRepeatCount(1);

        // The set ends only after both animators finish, so the listener fires once per 4000 ms
        // cycle.
        animSet.playTogether(cardNearLeftObjAni,cardNearRightObjAni);
        animSet.addListener(cardNearAnimListener);
        animSet.start();
    }
    private void startCardPressAnimation() {
        miniNearLeft.setVisibility(View.GONE);
        miniNearRight.setVisibility(View.GONE);
        miniPressLeft.setVisibility(View.VISIBLE);
        miniPressRight.setVisibility(View.VISIBLE);
        animSet = new AnimatorSet();

        // The press pair starts further left, at -800 px, with the same timing and return path as
        // the near pair.
        float stValue=-800F;
        float eValue=0F;
        cardPressleftObjAni = ObjectAnimator.ofFloat(miniPressLeft,View.TRANSLATION_X,stValue ,eValue);
        cardPressleftObjAni.setDuration(2000);
        cardPressleftObjAni.setRepeatMode(ValueAnimator.REVERSE);
        cardPressleftObjAni.setRepeatCount(1);

        float stValueRight =600F;
        float endValueRight=0F;
        cardPressrightObjAni = ObjectAnimator.ofFloat(miniPressRight,View.TRANSLATION_X,stValueRight ,endValueRight);
        cardPressrightObjAni.setDuration(2000);
        cardPressrightObjAni.setRepeatMode(ValueAnimator.REVERSE);
        cardPressrightObjAni.setRepeatCount(1);

        animSet.playTogether(cardPressleftObjAni,cardPressrightObjAni);
        // A different listener from the near set, which is what makes the chain alternate.
        animSet.addListener(cardPressAnimListener);
        animSet.start();
    }

    private Animator.AnimatorListener cardNearAnimListener=new Animator.AnimatorListener(){
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
			// Starts the next animation on end, a new set every cycle while the screen is started.
			if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
			    startCardPressAnimation();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    private Animator.AnimatorListener cardPressAnimListener=new Animator.AnimatorListener(){
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
			// The same start-state check as the near listener, so a cancelled set starts nothing
			// new.
			if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
			    startCardNearAnimation();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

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
        // animSet is always set by onStart before onStop runs, so it is never null here.
        super.onStop();
        // The listeners see the screen stopped and start no next set; onStart begins a new chain.
        animSet.cancel();
    }

    /**
	 * handling events in the ActionBar
	 * @param v
	 */
	public void actionOnBackPressed(View v) {
		onBackPressed();
	}
}
