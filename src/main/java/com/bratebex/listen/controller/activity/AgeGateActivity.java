/*
 * Asks for a date of birth and reports the outcome as an activity result. onCreate tints the
 * screen with the station's colour when it can be found, loads the splash logo and sets the
 * pickers to today's date. A birth date at least 18 years back saves AgeOver18 and returns
 * RESULT_OK with the showName extra passed back; otherwise the under-18 layout replaces the form.
 * Back, the home arrow and the go-back button all return RESULT_CANCELED.
 */
package com.bratebex.listen.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AgeGateActivity extends ListenActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.age_gate);

        // Without an initialised framework nothing is set up, and the pickers are left
        // unconfigured.
        if (app != null && app.frameworkInitialised) {

            findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());
            setTitle(listenApp.getLanguageString("access_age_gate_page"));



            String stationId = getIntent().getStringExtra("stationId");

            StationListItem stationListItem = listenApp.appStationsFeed.getStationListItem(stationId);

            // The tint applies only when both the station list item and the init feed's station
            // are found. Color.parseColor throws on a colour string it cannot parse.
            if (stationListItem != null) {

                StationItem station = listenApp.initFeed.getStation(stationListItem.stationCode);

                if (station != null) {

                    ViewGroup content = findViewById(android.R.id.content);
                    // The first child of android.R.id.content is the root of the layout set above.
                    View rootView = content.getChildAt(0);
                    rootView.setBackgroundDrawable(new ColorDrawable(Color.parseColor(station.getColor())));
                }
            }

            ImageView imgLogo = findViewById(R.id.imgLogo);
            try{
                GlideApp.with(thisActivity).load(listenApp.getSplashLogoUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(imgLogo);
            }
            catch (Exception e){
                // Only exceptions thrown while building the request land here; the logo is then
                // cleared.
                imgLogo.setImageBitmap(null);
            }

            TextView txtAgeGateInfo = findViewById(R.id.txtAgeGateInfo);
            txtAgeGateInfo.setText(getIntent().getStringExtra("adultsOnlyMessage"));



            GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            NumberPicker npDay = findViewById(R.id.numAgeDay);
            // Days run 1 to 31 for every month, and Calendar's lenient default rolls an impossible
            // date forward. For example, 31 February 2000 gives a cutoff of set(2018, 1, 31),
            // which becomes 3 March 2018.
            npDay.setMinValue(1);
            npDay.setMaxValue(31);
            npDay.setValue(calendar.get(GregorianCalendar.DAY_OF_MONTH));

            NumberPicker npMonth = findViewById(R.id.numAgeMonth);
            npMonth.setMinValue(1);
            npMonth.setMaxValue(12);
            npMonth.setValue(calendar.get(GregorianCalendar.MONTH) + 1);

            NumberPicker npYear = findViewById(R.id.numAgeYear);
            // Years span 1900 to the current year, starting at the current year.
            npYear.setMinValue(1900);
            npYear.setMaxValue(calendar.get(GregorianCalendar.YEAR));
            npYear.setValue(calendar.get(GregorianCalendar.YEAR));

            TextView txtAgeGateInstructions = findViewById(R.id.txtAgeGateInstructions);
            txtAgeGateInstructions.setText(listenApp.getLanguageString("age_gate_instructions"));

            Button btnEnter = findViewById(R.id.btnEnter);
            btnEnter.setText(listenApp.getLanguageString("age_gate_enter"));

            TextView txtAgeGateUnder18Info = findViewById(R.id.txtAgeGateUnder18Info);
            txtAgeGateUnder18Info.setText(listenApp.getLanguageString("age_gate_under_18"));

            Button btnGoBack = findViewById(R.id.btnGoBack);
            btnGoBack.setText(listenApp.getLanguageString("age_gate_go_back"));

        }



    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    // Action Bar
    @Override
    public void onActionBarInit() {
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Clearing the menu after the superclass call leaves this screen with no menu items.
        menu.clear();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow, like the back key below, cancels rather than passing the gate.
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // OnClick Listeners
    public void onEnterButtonListener(View v) {

        NumberPicker npDay, npMonth, npYear;
        npDay = findViewById(R.id.numAgeDay);
        npMonth = findViewById(R.id.numAgeMonth);
        npYear = findViewById(R.id.numAgeYear);

        // Adding 18 to the picked year gives the eighteenth birthday, e.g. 10 May 2006 gives 10
        // May 2024. getInstance keeps the current time of day, so the cutoff is that date at
        // roughly the present moment.
        Calendar eighteenthBirthday = Calendar.getInstance();
        // The month picker is 1-based, Calendar months are 0-based
        eighteenthBirthday.set(npYear.getValue() + 18, npMonth.getValue() - 1, npDay.getValue());

        Date today = new Date();
        // Passing stores AgeOver18 in settings and hands the showName extra back to the caller
        // with RESULT_OK.
        if (today.after(eighteenthBirthday.getTime())){
            listenApp.settings.set("AgeOver18", true);
            listenApp.settings.save();

            Intent result = new Intent();
            result.putExtra("showName", getIntent().getStringExtra("showName"));
            setResult(Activity.RESULT_OK, result);
            finish();
        } else{
            // On failure no result is set and the activity stays open, showing the under-18 layout
            // with its go-back button.
            findViewById(R.id.lytAgeGate).setVisibility(View.GONE);
            findViewById(R.id.lytAgeGateUnder18).setVisibility(View.VISIBLE);
        }
    }

    public void onGoBackButtonListener(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }


}
