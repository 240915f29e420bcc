/*
 * Shows a swipeable grid of built-in icons, one page per category, and returns the icon the user
 * taps to the activity that started it. onCreate reads the starting category from the launching
 * intent, builds the parallel category tables in initializeSelectIconItems, then fills the grid
 * for that page. Left and right swipes change one shared index, currentIndexOfIconList, which
 * picks the icon array, name array, title and page-dot image together. A tap encodes the tapped
 * cell's image and returns it as the result, while back finishes with no result.
 */
package com.obvetia.android.keycofinder.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.adapters.MyAdapterListIcon;
import com.obvetia.android.keycofinder.utility.OnSwipeTouchListener;
import com.obvetia.android.keycofinder.utility.Utils;

import java.io.File;
import java.util.ArrayList;

public class SelectAnIcon extends AppCompatActivity {
    public static final int ACTIVITY_RESULT_FROM_SELECT_AN_ACTION = 4;
    private static final String TAG = "SelectAnIcon";
    SharedPreferences.Editor editor;
    SharedPreferences sharedPref;
    private ArrayAdapter<String> adapter;
    String activityName;
    private String deviceAddress;
    private static final int PICK_FROM_CAMERA = 1;
    private static final int CROP_FROM_CAMERA = 2;
    private static final int PICK_FROM_FILE = 3;
    private Uri mImageCaptureUri;
    private String strImagePath;
    GridView grid;
    Intent intent = null;
    private MyAdapterListIcon adapterList;
    private TextView itemTitleName;
    private TextView txtSwipe;
    /**
     * Icon arrays are grouped by category; their position in iconList, not their field order here,
     * decides which page they appear on.
     */
    Integer[] imageIconColorAccessary = {R.drawable.icon_key, R.drawable.icon_car, R.drawable.icon_walt, R.drawable.icon_handbag, R.drawable.icon_back_bag, R.drawable.icon_bag, R.drawable.icon_password, R.drawable.icon_overcoat};
    Integer[] imageIconColorVehicle = {R.drawable.icon_cycl, R.drawable.icon_car, R.drawable.icon_bike, R.drawable.icon_sktbrd, R.drawable.icon_stroller};
    Integer[] imageIconColorPet = {R.drawable.icon_dog, R.drawable.icon_cat};
    Integer[] imageIconColorElectronics = {R.drawable.icon_camera, R.drawable.icon_headset, R.drawable.icon_tblt, R.drawable.icon_headphone, R.drawable.icon_drone, R.drawable.icon_laptop, R.drawable.icon_remotecontrl};
    /**
     * Holds one icon array per page; its entries line up index for index with iconListName,
     * imageIconTitleName and pageNavigationImgs.
     */
    private ArrayList<Integer[]> iconList;
    private ArrayList<String[]> iconListName;
    private String[] imageIconTitleName;
    File file;
    /**
     * Page currently shown; every per-page lookup in onCreate and the swipe handlers uses this
     * single index.
     */
    private int currentIndexOfIconList;
    private ImageView imgPageNavigation;
    /**
     * Holds one dot image per page, so the four entries match the four lists added to iconList.
     */
    Integer[] pageNavigationImgs = {R.drawable.pagenation_dot_icon1, R.drawable.pagenation_dot_icon2, R.drawable.pagenation_dot_icon3, R.drawable.pagenation_dot_icon4
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            activityName = extras.getString("FROM_ACTIVITY");
            deviceAddress = extras.getString("MAC_ADDRESS");
            // getInt returns 0 when the key is absent, so the first page is the default; any value
            // used here must stay within 0 to 3 because it indexes the per-page tables directly.
            currentIndexOfIconList = extras.getInt("SELECT_ICON_TYPE");
        }
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = sharedPref.edit();
        setContentView(R.layout.activity_select_an_icon);
        // Must run before the adapter is built below, since iconListName, iconList and
        // imageIconTitleName are only filled here.
        initializeSelectIconItems();
        itemTitleName = (TextView) findViewById(R.id.txt_item_title_id);
        AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.right_to_left);
        // The adapter receives the current page's names and icons as a matched pair taken at the
        // same index.
        adapterList = new MyAdapterListIcon(SelectAnIcon.this, iconListName.get(currentIndexOfIconList), iconList.get(currentIndexOfIconList));
        itemTitleName.setText(imageIconTitleName[currentIndexOfIconList]);
        /*
         * Set the page navigation resource based on current index
         */
        imgPageNavigation = (ImageView) findViewById(R.id.page_navigation_id);
        imgPageNavigation.setImageResource(pageNavigationImgs[currentIndexOfIconList]);
        grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(adapterList);
        final LayoutAnimationController anim = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down);
        grid.setOnTouchListener(new OnSwipeTouchListener(SelectAnIcon.this) {
            public void onSwipeRight() {
                // Swiping right on the first page wraps to the last, so with four lists index 0
                // becomes 3.
                if (currentIndexOfIconList == 0) {
                    currentIndexOfIconList = iconList.size() - 1;
                } else {
                    /*
                     * Swipe right steps back to the previous icon list
                     */
                    --currentIndexOfIconList;
                }
                adapterList = null;
                // Each page change builds a fresh adapter instead of editing the old one, so the
                // grid always shows exactly the new page's arrays.
                adapterList = new MyAdapterListIcon(SelectAnIcon.this, iconListName.get(currentIndexOfIconList), iconList.get(currentIndexOfIconList));
                grid.setAdapter(adapterList);
                // Setting the layout animation again after swapping adapters makes the new page's
                // cells fall into place.
                grid.setLayoutAnimation(anim);
                itemTitleName.setText(imageIconTitleName[currentIndexOfIconList]);
                imgPageNavigation.setImageResource(pageNavigationImgs[currentIndexOfIconList]);
                Log.e(TAG, "swipe right currentIndexOfIconList: " + currentIndexOfIconList);
            }

            public void onSwipeLeft() {
                // With four lists the last index is 3, and 3 % 3 gives 0, so swiping left on the
                // last page returns to the first.
                if (currentIndexOfIconList == iconList.size() - 1) {
                    // wraps back to the first list
                    currentIndexOfIconList = currentIndexOfIconList % (iconList.size() - 1);
                } else {
                    /*
                     * Swipe left advances to the next icon list
                     */
                    ++currentIndexOfIconList;
                }
                adapterList = null;
                adapterList = new MyAdapterListIcon(SelectAnIcon.this, iconListName.get(currentIndexOfIconList), iconList.get(currentIndexOfIconList));
                grid.setAdapter(adapterList);
                grid.setLayoutAnimation(anim);
                itemTitleName.setText(imageIconTitleName[currentIndexOfIconList]);
                imgPageNavigation.setImageResource(pageNavigationImgs[currentIndexOfIconList]);
                Log.e(TAG, "swipe left currentIndexOfIconList: " + currentIndexOfIconList);
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.e(TAG, "position " + position + " id " + id);
                // The image comes from the tapped cell's view, not from the resource array, so it
                // is whatever that cell currently displays.
                ImageView iconView = (ImageView) v.findViewById(R.id.img_icon_id);
                String encodedString = Utils.bitmapToBase64(iconView);
                Intent iconIntent = new Intent();
                iconIntent.putExtra("SELECTANICON_ICON_ID", encodedString);
                // The string travels back under the extra "SELECTANICON_ICON_ID" with RESULT_OK,
                // and finish() closes the picker right away.
                setResult(RESULT_OK, iconIntent);
                finish();
            }
        });
        String[] items = getResources().getStringArray(R.array.ImageSelection);
        // Builds a simple dialog-style list adapter from the ImageSelection string array and keeps
        // it in the adapter field.
        adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
    }

    private void initializeSelectIconItems() {
        this.iconList = new ArrayList<>();
        this.iconListName = new ArrayList<>();
        // The order of these four adds defines page order: accessories, electronics, vehicles,
        // pets.
        this.iconList.add(this.imageIconColorAccessary);
        this.iconList.add(this.imageIconColorElectronics);
        this.iconList.add(this.imageIconColorVehicle);
        this.iconList.add(this.imageIconColorPet);
        // Name arrays are added in the same order as the icon arrays so that each index pairs
        // names with their icons.
        iconListName.add(getResources().getStringArray(R.array.imageIconColorAccessaryName));
        iconListName.add(getResources().getStringArray(R.array.imageIconColorElectronicsName));
        iconListName.add(getResources().getStringArray(R.array.imageIconColorVehicle));
        iconListName.add(getResources().getStringArray(R.array.imageIconColorPet));
        // Page titles come from one resource array and are indexed by the same page index as the
        // lists.
        this.imageIconTitleName = getResources().getStringArray(R.array.imageIconTitleName);
    }

    private void supportActionBar() {
        // Replaces the standard action bar content with a custom layout, whose title and back
        // arrow are then looked up by id.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setCustomView(R.layout.actionbar);
        TextView titleText = (TextView) findViewById(R.id.action_bar_title);
        titleText.setText(R.string.txt_select_icon);
        ImageView arrowBack = (ImageView) findViewById(R.id.title_arrow_id);
        arrowBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Closes without calling setResult, so the caller receives RESULT_CANCELED and no icon
        // extra.
        finish();
    }

    /*
     * Click handler for the back arrow button
     */
    public void actionOnBackPressed(View view) {
        // Its View parameter fits a layout onClick attribute; it routes to onBackPressed so the
        // arrow behaves like the back key.
        onBackPressed();
    }

    private Bitmap bitmap = null;
    private Bitmap photo = null;
}
