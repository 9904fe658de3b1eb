/*
 * Shows a list of filter settings, stored as Model objects, in a ListView and saves every edit.
 * getView picks a row layout in a fixed order: group header, position 0 (the reset-to-default
 * row), then price, power, edit-text and map rows, and a plain toggle row for everything else.
 * Each row's listener changes the shared modelsArrayList and, for most rows, recomputes the
 * default flag held in item 0 through controlDefault. It then serializes the whole list into the
 * "settings" preference, calls MainActivity.generateStringUrl and often redraws the adapter. Many
 * rows read and write fixed indices (0, 2, 4, 6, 7, 9 and 10 to 44), so the list's order is part
 * of how this code works.
 */
package com.zalmevik.nextcharge;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The list must hold at least 45 items, because the reset listener and controlDefault read indices
 * up to 44; a shorter list throws IndexOutOfBoundsException on the first such access.
 */
public class AdapterSetting extends ArrayAdapter<Model> {

    /**
     * The same list reference is passed to the ArrayAdapter superclass. Listeners change its items
     * in place, and the whole list is what gets serialized into preferences.
     */
    private ArrayList<Model> modelsArrayList;
    /**
     * Used for inflating, string resources, preferences and reaching the GlobalVar application
     * object. getApplicationContext must return a GlobalVar, or the casts in this class throw
     * ClassCastException.
     */
    private Context context;

    /**
     * The layout passed to super is only the adapter's default resource; getView inflates its own
     * layout for each kind of row.
     */
    public AdapterSetting(Context context, ArrayList<Model> models) {
        super(context, R.layout.list_item_settings, models);
        this.context = context;
        this.modelsArrayList = models;
    }

    /**
     * Counts the held list directly, so items added to it appear after the next
     * notifyDataSetChanged.
     */
    @Override
    public int getCount() {
        return this.modelsArrayList.size();
    }

    @Override
    public Model getItem(int position) {
        return this.modelsArrayList.get(position);
    }

    /**
     * Ids are plain positions, so a row's id changes if items are inserted or removed before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    //Update data
    public void updateResults(ArrayList<Model> models) {
        // Redraws the visible rows by calling getView again, and getView reads modelsArrayList, so
        // the rows show the in-memory list that the listeners have already changed.
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is not reused, so each listener set
        // below belongs to that one view only.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // parent must be a ListView; any other container throws ClassCastException here.
        ListView listView = (ListView)parent;

        // Headers are tested first, so a header at position 0 would be drawn as a header rather
        // than as the reset row.
        if (modelsArrayList.get(position).isGroupHeader()) {

            View v = inflater.inflate(R.layout.group_header_item, parent, false);

            TextView textView = v.findViewById(R.id.header);
            textView.setText(modelsArrayList.get(position).getTitle());

            // The divider settings apply to the whole ListView, not just this header row, and stay
            // in effect once any header has been drawn.
            listView.setDivider(null);
            listView.setDividerHeight(0);

            return v;

        }

        // Position 0 is the reset row. Its counter is the "every filter at default" flag that the
        // other rows keep up to date.
        if (position == 0) {

            View v = inflater.inflate(R.layout.list_item_settings_reset, parent, false);

            MaterialButton reset = v.findViewById(R.id.reset);

            //change reset button and GlobalVar based on the default state
            if (modelsArrayList.get(position).getCounter()) {
                // Already at default: the button is shown checked and cannot be pressed, and
                // GlobalVar is brought in line with the stored flag.
                reset.setClickable(false);
                reset.setText(context.getResources().getString(R.string.default_settings_enabled));
                reset.setChecked(true);
                ((GlobalVar) context.getApplicationContext()).setFilterDefault(true);
            } else {
                // Some filter differs from the default, so the button can be pressed and its text
                // turns orange.
                reset.setClickable(true);
                reset.setChecked(false);
                reset.setText(context.getResources().getString(R.string.default_settings_disabled));
                // Each call inflates a new view, so this orange colour never carries over into a
                // row drawn in the default state.
                reset.setTextColor(Color.parseColor("#FF7F00"));
                ((GlobalVar) context.getApplicationContext()).setFilterDefault(false);
            }

            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Sets every filter back to the values controlDefault tests for, so
                    // controlDefault returns true right after this. Item 6's map type also goes
                    // back to 0, though controlDefault does not check it.
                    reset.setChecked(true);
                    modelsArrayList.get(0).setCounter(true);
                    // Item 2 holds all four price flags, which is why it takes four setters.
                    modelsArrayList.get(2).setPrice0(true);
                    modelsArrayList.get(2).setPrice1(true);
                    modelsArrayList.get(2).setPrice2(true);
                    modelsArrayList.get(2).setPrice3(true);
                    // Power 0 matches tick 0 on the power seek bar.
                    modelsArrayList.get(4).setPower(0);
                    modelsArrayList.get(6).setMap(0);
                    modelsArrayList.get(7).setCounter(false);
                    // An empty title is what controlDefault expects for item 9.
                    modelsArrayList.get(9).setTitle("");
                    modelsArrayList.get(10).setCounter(false);
                    modelsArrayList.get(11).setCounter(false);
                    modelsArrayList.get(12).setCounter(false);
                    modelsArrayList.get(14).setCounter(true);
                    modelsArrayList.get(15).setCounter(true);
                    modelsArrayList.get(17).setCounter(false);
                    modelsArrayList.get(19).setCounter(true);
                    modelsArrayList.get(20).setCounter(true);
                    modelsArrayList.get(21).setCounter(true);
                    modelsArrayList.get(22).setCounter(true);
                    modelsArrayList.get(23).setCounter(true);
                    modelsArrayList.get(25).setCounter(true);
                    modelsArrayList.get(26).setCounter(true);
                    modelsArrayList.get(27).setCounter(true);
                    modelsArrayList.get(29).setCounter(true);
                    modelsArrayList.get(30).setCounter(true);
                    modelsArrayList.get(31).setCounter(true);
                    modelsArrayList.get(32).setCounter(true);
                    modelsArrayList.get(33).setCounter(true);
                    modelsArrayList.get(34).setCounter(true);
                    modelsArrayList.get(35).setCounter(true);
                    modelsArrayList.get(36).setCounter(true);
                    modelsArrayList.get(37).setCounter(true);
                    modelsArrayList.get(38).setCounter(true);
                    modelsArrayList.get(39).setCounter(true);
                    modelsArrayList.get(40).setCounter(true);
                    modelsArrayList.get(41).setCounter(true);
                    modelsArrayList.get(42).setCounter(true);
                    modelsArrayList.get(43).setCounter(true);
                    modelsArrayList.get(44).setCounter(true);

                    //Save preferences
                    String serialized = SerializeObject.objectToString(modelsArrayList);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so the read-back below already sees this string.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings", serialized).apply();

                    //Update url
                    MainActivity.generateStringUrl(context);

                    //update GlobalVar
                    ((GlobalVar) context.getApplicationContext()).setFilterDefault(true);

                    //refresh adapter
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String stored = prefs.getString("settings", null);
                    // An absent or empty stored string skips the redraw.
                    if (stored != null && !stored.equalsIgnoreCase("")) {
                        // The restored object is only type-checked; the redraw itself draws from
                        // modelsArrayList.
                        Object restored = SerializeObject.stringToObject(stored);
                        if (restored instanceof ArrayList) {
                            ArrayList<Model> models = (ArrayList<Model>) restored;
                            updateResults(models);
                        }
                    }
                }
            });
            // setOnClickListener makes the button clickable again.
            reset.setClickable(!modelsArrayList.get(position).getCounter());

            return v;

        } else if (modelsArrayList.get(position).isPrice()) {

            // The price row shows four check boxes for price levels; box 0 has no currency title
            // set here.
            View v = inflater.inflate(R.layout.list_item_settings_price, parent, false);

            final CheckBox price0 = v.findViewById(R.id.checkPrice0);
            final CheckBox price1 = v.findViewById(R.id.checkPrice1);
            final CheckBox price2 = v.findViewById(R.id.checkPrice2);
            final CheckBox price3 = v.findViewById(R.id.checkPrice3);

            final TextView priceTitle1 = v.findViewById(R.id.item_title_price1);
            final TextView priceTitle2 = v.findViewById(R.id.item_title_price2);
            final TextView priceTitle3 = v.findViewById(R.id.item_title_price3);

            // Pound signs follow a GBP locale currency. Otherwise a time zone ID containing
            // "Europe", such as "Europe/Rome", gives euro signs, and anything else gives dollars.
            // A locale with no region has no currency.
            String currencyCode = "";
            try {
                currencyCode = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
            } catch (IllegalArgumentException e) {
            }
            // Only the time zone ID is tested for the euro case; the locale has no part in it.
            String timeZone = TimeZone.getDefault().getID();

            // GBP is tested first, so a GBP locale in a European time zone such as Europe/London
            // shows pounds. An en_US locale in Europe/Rome shows euros.
            if (currencyCode.contains("GBP")) {
                priceTitle1.setText("£");
                priceTitle2.setText("££");
                priceTitle3.setText("£££");
            }else if (timeZone.contains("Europe")) {
                priceTitle1.setText("€");
                priceTitle2.setText("€€");
                priceTitle3.setText("€€€");
            }else {
                priceTitle1.setText("$");
                priceTitle2.setText("$$");
                priceTitle3.setText("$$$");
            }

            // The price row always reads item 2 and its listeners write item 2, whatever its own
            // position. The states are set before the listeners are attached, so filling the row
            // does not trigger a save.
            price0.setChecked(modelsArrayList.get(2).getPrice0());
            price1.setChecked(modelsArrayList.get(2).getPrice1());
            price2.setChecked(modelsArrayList.get(2).getPrice2());
            price3.setChecked(modelsArrayList.get(2).getPrice3());

            // Unchecking any price box clears the default flag without calling controlDefault, so
            // GlobalVar is left as it was in that branch. Checking a box calls controlDefault,
            // which updates GlobalVar either way, and sets the flag only when it returns true; on
            // false the flag is left unchanged.
            price0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    modelsArrayList.get(2).setPrice0(isChecked);

                    if (!isChecked) {
                        modelsArrayList.get(0).setCounter(false);
                    }else if (controlDefault()) {
                        modelsArrayList.get(0).setCounter(true);
                    }

                    //save
                    String serialized = SerializeObject.objectToString(modelsArrayList);
                    // The whole list is reserialized on each change, not only item 2.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings",serialized).apply();

                    //Update url
                    MainActivity.generateStringUrl(context);

                    //refresh adapter
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String stored = prefs.getString("settings", null);
                    if (stored != null && !stored.equalsIgnoreCase("")) {
                        Object restored = SerializeObject.stringToObject(stored);
                        if (restored instanceof ArrayList) {
                            ArrayList<Model> models = (ArrayList<Model>) restored;
                            updateResults(models);
                        }
                    }
                }
            });

            // Same flow as price0, for the second price flag.
            price1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    modelsArrayList.get(2).setPrice1(isChecked);

                    if (!isChecked) {
                        modelsArrayList.get(0).setCounter(false);
                    }else if (controlDefault()) {
                        modelsArrayList.get(0).setCounter(true);
                    }

                    //save
                    String serialized = SerializeObject.objectToString(modelsArrayList);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings",serialized).apply();

                    //Update url
                    MainActivity.generateStringUrl(context);

                    //refresh adapter
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String stored = prefs.getString("settings", null);
                    if (stored != null && !stored.equalsIgnoreCase("")) {
                        Object restored = SerializeObject.stringToObject(stored);
                        if (restored instanceof ArrayList) {
                            ArrayList<Model> models = (ArrayList<Model>) restored;
                            updateResults(models);
                        }
                    }
                }
            });

            // Same flow as price0, for the third price flag.
            price2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    modelsArrayList.get(2).setPrice2(isChecked);

                    if (!isChecked) {
                        modelsArrayList.get(0).setCounter(false);
                    }else if (controlDefault()) {
                        modelsArrayList.get(0).setCounter(true);
                    }

                    //save
                    String serialized = SerializeObject.objectToString(modelsArrayList);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings",serialized).apply();

                    //Update url
                    MainActivity.generateStringUrl(context);

                    //refresh adapter
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String stored = prefs.getString("settings", null);
                    if (stored != null && !stored.equalsIgnoreCase("")) {
                        Object restored = SerializeObject.stringToObject(stored);
                        if (restored instanceof ArrayList) {
                            ArrayList<Model> models = (ArrayList<Model>) restored;
                            updateResults(models);
                        }
                    }
                }
            });

            // Same flow as price0, for the fourth price flag.
            price3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    modelsArrayList.get(2).setPrice3(isChecked);

                    if (!isChecked) {
                        modelsArrayList.get(0).setCounter(false);
                    }else if (controlDefault()) {
                        modelsArrayList.get(0).setCounter(true);
                    }

                    //save
                    String serialized = SerializeObject.objectToString(modelsArrayList);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings",serialized).apply();

                    //Update url
                    MainActivity.generateStringUrl(context);

                    //refresh adapter
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String stored = prefs.getString("settings", null);
                    if (stored != null && !stored.equalsIgnoreCase("")) {
                        Object restored = SerializeObject.stringToObject(stored);
                        if (restored instanceof ArrayList) {
                            ArrayList<Model> models = (ArrayList<Model>) restored;
                            updateResults(models);
                        }
                    }
                }
            });

            return v;

        }else if (modelsArrayList.get(position).isPower()){

            // The power row maps a ten-tick discrete seek bar to stored power values.
            View v = inflater.inflate(R.layout.list_item_settings_power, parent, false);

            IndicatorSeekBar seekBar = v.findViewById(R.id.seekBarDiscrete);
            // ${TICK_TEXT} is the library's placeholder for the current tick's label, so the
            // indicator reads as "≥" followed by that label.
            seekBar.setIndicatorTextFormat("≥ ${TICK_TEXT}");

            if (seekBar != null) {
                // Maps the stored power to a tick index: 0, 7, 20, 30, 43, 50, 75, 100, 150 and
                // 300 become ticks 0 to 9. Any other value matches no case and leaves the bar
                // where the layout put it.
                switch (modelsArrayList.get(position).getPower()){

                    case (0):
                        seekBar.setProgress(0);
                        break;

                    case (7):
                        seekBar.setProgress(1);
                        break;

                    case (20):
                        seekBar.setProgress(2);
                        break;

                    case (30):
                        seekBar.setProgress(3);
                        break;

                    case (43):
                        seekBar.setProgress(4);
                        break;

                    case (50):
                        seekBar.setProgress(5);
                        break;

                    case (75):
                        seekBar.setProgress(6);
                        break;

                    case (100):
                        seekBar.setProgress(7);
                        break;

                    case (150):
                        seekBar.setProgress(8);
                        break;

                    case (300):
                        seekBar.setProgress(9);
                        break;

                }

                // Only the release is acted on. onSeeking and onStartTrackingTouch are empty, so a
                // drag saves once, when the finger lifts.
                seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
                    @Override
                    public void onSeeking(SeekParams seekParams) {
                    }

                    @Override
                    public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

                        // The reverse of the switch above: tick 4, for example, stores 43. A
                        // progress outside 0 to 9 leaves the power unchanged.
                        switch (seekBar.getProgress()){

                            case (0):
                                // The value is written at this row's position, but controlDefault
                                // reads item 4, so the default check follows this row only when it
                                // sits at index 4.
                                modelsArrayList.get(position).setPower(0);
                                break;

                            case (1):
                                modelsArrayList.get(position).setPower(7);
                                break;

                            case (2):
                                modelsArrayList.get(position).setPower(20);
                                break;

                            case (3):
                                modelsArrayList.get(position).setPower(30);
                                break;

                            case (4):
                                modelsArrayList.get(position).setPower(43);
                                break;

                            case (5):
                                modelsArrayList.get(position).setPower(50);
                                break;

                            case (6):
                                modelsArrayList.get(position).setPower(75);
                                break;

                            case (7):
                                modelsArrayList.get(position).setPower(100);
                                break;

                            case (8):
                                modelsArrayList.get(position).setPower(150);
                                break;

                            case (9):
                                modelsArrayList.get(position).setPower(300);
                                break;

                        }

                        // Both branches set the flag, and controlDefault has already updated
                        // GlobalVar either way.
                        if (controlDefault()){
                            modelsArrayList.get(0).setCounter(true);
                        }else {
                            modelsArrayList.get(0).setCounter(false);
                        }

                        //save
                        String serialized = SerializeObject.objectToString(modelsArrayList);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings",serialized).apply();

                        //refresh adapter
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        String stored = prefs.getString("settings", null);
                        if (stored != null && !stored.equalsIgnoreCase("")) {
                            // Here generateStringUrl runs only after a successful restore, whereas
                            // the other rows call it right after saving; an empty or non-list
                            // stored value skips it.
                            Object restored = SerializeObject.stringToObject(stored);
                            if (restored instanceof ArrayList) {
                                ArrayList<Model> models = (ArrayList<Model>) restored;
                                updateResults(models);

                                //Update url
                                MainActivity.generateStringUrl(context);

                            }
                        }
                    }
                });
            }

            return v;

        } else if (modelsArrayList.get(position).isEditText()) {

            // The edit-text row keeps its text in this item's title.
            View v = inflater.inflate(R.layout.item_edittext, parent, false);

            EditText editProvider = v.findViewById(R.id.editProvider);
            // The text is set before the watcher is attached, so filling the field does not
            // trigger afterTextChanged and a save.
            editProvider.setText(modelsArrayList.get(position).getTitle());

            editProvider.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    String txt = editProvider.getText().toString();

                    //eliminare gli spazi all'interno della stringa
                    txt = txt.replace(" ", "");

                    // Spaces are stripped from the stored title but not from the field, so typing
                    // "a b" shows "a b" and saves "ab".
                    modelsArrayList.get(position).setTitle(txt);

                    // Every keystroke recomputes the default flag, here and in GlobalVar.
                    modelsArrayList.get(0).setCounter(controlDefault());

                    // Saved on each keystroke with no adapter refresh, so the row being typed in
                    // is not re-inflated mid-edit.
                    String serialized = SerializeObject.objectToString(modelsArrayList);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings",serialized).apply();

                    //Update url
                    MainActivity.generateStringUrl(context);
                }
            });

            editProvider.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the ACTION_DOWN of Enter is handled. Returning true consumes it, so no
                    // further handling follows; any other key returns false and reaches the field
                    // as usual.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            // stored is read before the save below, so it holds the string written
                            // by the last keystroke.
                            String stored = prefs.getString("settings", null);

                            //controllare tutti i filtri
                            if (controlDefault()) {
                                // Saved again only when every filter is at default; otherwise the
                                // per-keystroke save already holds the current text.
                                modelsArrayList.get(0).setCounter(true);
                                String serialized = SerializeObject.objectToString(modelsArrayList);
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings", serialized).apply();

                                //Update url
                                MainActivity.generateStringUrl(context);
                            }

                            // The redraw runs on every Enter, whether or not the save above ran.
                            if (stored != null && !stored.equalsIgnoreCase("")) {
                                Object restored = SerializeObject.stringToObject(stored);
                                if (restored instanceof ArrayList) {
                                    ArrayList<Model> models = (ArrayList<Model>) restored;
                                    updateResults(models);
                                }
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });

            return v;

        } else if (modelsArrayList.get(position).isMap()) {

            // The map row offers three buttons for the map type.
            View v = inflater.inflate(R.layout.list_item_settings_map, parent, false);

            MaterialButton standard = v.findViewById(R.id.standard);
            MaterialButton satellite = v.findViewById(R.id.satellite);
            MaterialButton hybrid = v.findViewById(R.id.hybrid);

            // The initial state reads item 6, while the click listeners below write this row's
            // position. A map value outside 0 to 2 checks no button here.
            switch (modelsArrayList.get(6).getMap()){
                case (0):
                    standard.setChecked(true);
                    break;
                case (1):
                    satellite.setChecked(true);
                    break;
                case (2):
                    hybrid.setChecked(true);
                    break;
            }

            //controllare i tocchi sugli elementi MaterialButton, cambiare setChecked e salvare il valore corrente

            standard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    standard.setChecked(true);
                    // The map type is stored as 0 standard, 1 satellite or 2 hybrid, matching the
                    // switch above. controlDefault does not test it, so the default flag and
                    // GlobalVar are left as they are, and no adapter refresh follows.
                    modelsArrayList.get(position).setMap(0);

                    //save
                    String serialized = SerializeObject.objectToString(modelsArrayList);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings",serialized).apply();

                    //Update url
                    MainActivity.generateStringUrl(context);

                }
            });

            satellite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    satellite.setChecked(true);
                    // Same flow as the standard button, storing 1.
                    modelsArrayList.get(position).setMap(1);

                    //save
                    String serialized = SerializeObject.objectToString(modelsArrayList);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings",serialized).apply();

                    //Update url
                    MainActivity.generateStringUrl(context);

                }
            });

            hybrid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hybrid.setChecked(true);
                    // Same flow as the standard button, storing 2.
                    modelsArrayList.get(position).setMap(2);

                    //save
                    String serialized = SerializeObject.objectToString(modelsArrayList);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings",serialized).apply();

                    //Update url
                    MainActivity.generateStringUrl(context);

                }
            });

            return v;

        }else {
            // Every other item is a title with an icon and an on/off toggle whose state is the
            // item's counter.
            View v = inflater.inflate(R.layout.list_item_settings, parent, false);

            ImageView icon = v.findViewById(R.id.item_icon);
            TextView title = v.findViewById(R.id.item_title);

            CompoundButton toggle = v.findViewById(R.id.toggle);

            icon.setImageResource(modelsArrayList.get(position).getIcon());
            title.setText(modelsArrayList.get(position).getTitle());

            // Status icons tint the title with matching colours; any other icon keeps the layout's
            // text colour.
            if (modelsArrayList.get(position).getIcon() == R.drawable.icon_ava_circle) {
                title.setTextColor(Color.parseColor("#0EB553"));
            } else if (modelsArrayList.get(position).getIcon() == R.drawable.icon_busy_circle) {
                title.setTextColor(Color.parseColor("#FF7F00"));
            }else if (modelsArrayList.get(position).getIcon() == R.drawable.icon_man_circle) {
                title.setTextColor(Color.parseColor("#663300"));
            }else if (modelsArrayList.get(position).getIcon() == R.drawable.icon_plan_circle) {
                title.setTextColor(Color.parseColor("#970097"));
            }else if (modelsArrayList.get(position).getIcon() == R.drawable.icon_unknown_circle) {
                title.setTextColor(Color.parseColor("#007FFF"));
            }

            // Set before the listener is attached, so drawing the row does not trigger a save.
            toggle.setChecked(modelsArrayList.get(position).getCounter());

            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                   // Logs the position of each toggled row under the tag "position".
                   Log.i("position", Integer.toString(position));

                    // A change first clears the default flag and saves, then controlDefault may
                    // set it back and save a second time. For example, switching item 7 on makes
                    // controlDefault false, so the flag stays false; switching it off again with
                    // every other filter at default gives true and a second save.
                    if (position != 0){

                        //disattiva 0
                        modelsArrayList.get(0).setCounter(false);
                        //salva lo stato del campo selezionato
                        modelsArrayList.get(position).setCounter(isChecked);
                        //save
                        String serialized = SerializeObject.objectToString(modelsArrayList);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings",serialized).apply();

                        //Update url
                        MainActivity.generateStringUrl(context);
                    }

                    if (controlDefault()){
                        modelsArrayList.get(0).setCounter(true);
                        //save
                        String serialized = SerializeObject.objectToString(modelsArrayList);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings",serialized).apply();

                        //Update url
                        MainActivity.generateStringUrl(context);
                    }

                    //refresh adapter
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // The redraw runs on each toggle, after both possible saves.
                    String stored = prefs.getString("settings", null);
                    if (stored != null && !stored.equalsIgnoreCase("")) {
                        Object restored = SerializeObject.stringToObject(stored);
                        if (restored instanceof ArrayList) {
                            ArrayList<Model> models = (ArrayList<Model>) restored;
                            updateResults(models);
                        }
                    }

                }
            });

            return v;
        }
    }

    /**
     * Returns true only when every tested filter equals the reset values: all four price boxes on,
     * power 0, item 9's title empty, items 7, 10, 11, 12 and 17 off, and items 14, 15, 19 to 23,
     * 25 to 27 and 29 to 44 on. The && chain stops at the first mismatch, so item 9's title is
     * read only when the earlier tests pass, and it must not be null then. Each call also stores
     * the result in GlobalVar, so every caller updates that global flag as a side effect.
     */
    Boolean controlDefault (){
        if (modelsArrayList.get(2).getPrice0()
                && modelsArrayList.get(2).getPrice1()
                && modelsArrayList.get(2).getPrice2()
                && modelsArrayList.get(2).getPrice3()
                && modelsArrayList.get(4).getPower() == 0
                && !modelsArrayList.get(7).getCounter()
                && modelsArrayList.get(9).getTitle().equals("")
                && !modelsArrayList.get(10).getCounter()
                && !modelsArrayList.get(11).getCounter()
                && !modelsArrayList.get(12).getCounter()
                && modelsArrayList.get(14).getCounter()
                && modelsArrayList.get(15).getCounter()
                && !modelsArrayList.get(17).getCounter()
                && modelsArrayList.get(19).getCounter()
                && modelsArrayList.get(20).getCounter()
                && modelsArrayList.get(21).getCounter()
                && modelsArrayList.get(22).getCounter()
                && modelsArrayList.get(23).getCounter()
                && modelsArrayList.get(25).getCounter()
                && modelsArrayList.get(26).getCounter()
                && modelsArrayList.get(27).getCounter()
                && modelsArrayList.get(29).getCounter()
                && modelsArrayList.get(30).getCounter()
                && modelsArrayList.get(31).getCounter()
                && modelsArrayList.get(32).getCounter()
                && modelsArrayList.get(33).getCounter()
                && modelsArrayList.get(34).getCounter()
                && modelsArrayList.get(35).getCounter()
                && modelsArrayList.get(36).getCounter()
                && modelsArrayList.get(37).getCounter()
                && modelsArrayList.get(38).getCounter()
                && modelsArrayList.get(39).getCounter()
                && modelsArrayList.get(40).getCounter()
                && modelsArrayList.get(41).getCounter()
                && modelsArrayList.get(42).getCounter()
                && modelsArrayList.get(43).getCounter()
                && modelsArrayList.get(44).getCounter()){

            ((GlobalVar) context.getApplicationContext()).setFilterDefault(true);
            return true;

        }else{

            ((GlobalVar) context.getApplicationContext()).setFilterDefault(false);
            return false;

        }
    }

}
