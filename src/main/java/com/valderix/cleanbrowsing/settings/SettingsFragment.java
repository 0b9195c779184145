/*
 * Builds a settings screen where the user picks one of four filter checkboxes, toggles an autoload
 * switch, locks those choices behind a four-digit PIN, and registers a custom filter by id over
 * HTTP. onCreateView restores every checkbox, the switch, the PIN and the custom-filter row from
 * one SharedPreferences file, then wires the listeners. Each checkbox tap and each PIN result ends
 * in updateLockedState, which repaints the grey lock shading and the PIN buttons from
 * currentPassword and unlocked. The PIN panel and the main panel swap places: onClickCode,
 * onClickChange and onClickCancel set passwordState and show the panel, the listener from
 * bindEvents acts on the fourth digit according to that state, and closePasswordWithDelay swaps
 * the panels back. getdata sends a Volley GET and, on success, stores the returned address and the
 * id.
 */
package com.valderix.cleanbrowsing.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valderix.cleanbrowsing.R;

import in.arjsna.passcodeview.PassCodeView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    private View passwordSection;
    private View v;
    private View mainSettings;
    private Switch switchAuto;

    private Button setCustomeViewButton;
    private RequestQueue rQueue;
    private View customeFilterView;
    /**
     * Length of the stored custom filter address; any nonzero value means a custom filter was
     * already registered.
     */
    private int hasCustomeFilter;

    private PassCodeView passCodeView;
    private Button codeButton, changePasswordButton, cancelPasswordButton;
    /**
     * Mirrors the "pinCode" preference; the empty string means no PIN is set, and every lock check
     * tests exactly that.
     */
    private String currentPassword;
    /**
     * Set only after the current PIN is confirmed in change mode (passwordState 1); it lets the
     * next differing four digits be saved as the new PIN.
     */
    private Boolean successToChange = false;
    /**
     * Becomes true only after a correct PIN in unlock mode or a successful cancel; each checkbox
     * tap sets it back to false, so every further change needs the PIN again while one is set.
     */
    private Boolean unlocked;
    private View passwordLayout;
    private TextView promptview;
    private int passwordState = 0; // 0 - set or unlock, 1 - change, 2 - cancel
    SharedPreferences prefs;
    private ImageView first;
    private ImageView second;
    private ImageView third;
    private ImageView customeFilter;
    /**
     * Each flag is 0 or 1 and is mirrored to a preference key of the same name (the custom one
     * uses "customeAutoload"); a tap in onClick sets one flag to 1 and the other three to 0.
     */
    private int firstAutoload;
    private int secondAutoload;
    private int thirdAutoload;
    private int customeFilterAutoload;
    public String TAG = "donateFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // All state on this screen lives in this one private preferences file, under the keys
        // pinCode, autoload, customFilterAddress, userCode and the four autoload flags.
        prefs = this.getActivity().getSharedPreferences("com.example.cleanbroswing", Context.MODE_PRIVATE);
        v = inflater.inflate(R.layout.fragment_settings, container, false);
        mainSettings = v.findViewById(R.id.main_settings_layout);
        switchAuto = v.findViewById(R.id.switch_auto_start);
        passwordSection =v.findViewById(R.id.password_section);
        setCustomeViewButton=v.findViewById(R.id.set_custome_filter_button);
        setCustomeViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSetCustomeFilter(v);
            }
        });
        customeFilterView=v.findViewById(R.id.custome_item);
        hasCustomeFilter=prefs.getString("customFilterAddress", "").length();
        // With an address stored, the add button is hidden and the custom filter row is shown, the
        // same end state a successful getdata produces.
        if (hasCustomeFilter != 0) {
            setCustomeViewButton.setVisibility(View.INVISIBLE);
            customeFilterView.setVisibility(View.VISIBLE);
        }
        first = v.findViewById(R.id.item_enabled);
        second = v.findViewById(R.id.item_enabled1);
        third = v.findViewById(R.id.item_enabled2);
        customeFilter=v.findViewById(R.id.item_enabled3);
        promptview = v.findViewById(R.id.promptview);
        // Reset each time the view is built, so a set PIN must be entered again after the view is
        // recreated.
        unlocked = false;
        codeButton = v.findViewById(R.id.password_enable_button);
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCode(v);
            }
        });

        changePasswordButton = v.findViewById(R.id.password_enable_button_change);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickChange(v);
            }
        });
        cancelPasswordButton = v.findViewById(R.id.password_enable_button_cancel);
        cancelPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCancel(v);
            }
        });
        first.setOnClickListener(this);
        second.setOnClickListener(this);
        third.setOnClickListener(this);
        customeFilter.setOnClickListener(this);
        // Icons are only switched to the checked box when a flag is 1; a flag of 0 leaves the icon
        // the layout starts with.
        firstAutoload = prefs.getInt("firstAutoload", 0);
        if (firstAutoload == 1) {
            first.setImageResource(R.drawable.ic_check_box_black_24dp);
        }
        secondAutoload = prefs.getInt("secondAutoload", 0);
        if (secondAutoload == 1) {
            second.setImageResource(R.drawable.ic_check_box_black_24dp);
        }
        thirdAutoload = prefs.getInt("thirdAutoload", 0);
        if (thirdAutoload == 1) {
            third.setImageResource(R.drawable.ic_check_box_black_24dp);
        }
        customeFilterAutoload=prefs.getInt("customeAutoload",0);
        if(customeFilterAutoload==1){
            customeFilter.setImageResource(R.drawable.ic_check_box_black_24dp);
        }
        // Defaults to 1, so the switch starts checked when the preference was never written; a
        // stored 0 leaves the switch in the layout's initial state.
        int autoload = prefs.getInt("autoload", 1);
        if (autoload == 1) {
            switchAuto.setChecked(true);
        }
        // The listener is attached after setChecked, so restoring the stored state does not write
        // it back to preferences.
        switchAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.edit().putInt("autoload", 1).apply();
                } else {
                    prefs.edit().putInt("autoload", 0).apply();
                }
            }
        });
        // Loaded before bindEvents and updateLockedState, because both read currentPassword.
        currentPassword = prefs.getString("pinCode", "");
        passCodeView = v.findViewById(R.id.pass_code_view);
        passCodeView.setEmptyDrawable(R.drawable.empty_dot);
        passCodeView.setFilledDrawable(R.drawable.filled_dot);
        bindEvents();
        updateLockedState();
        passwordLayout = v.findViewById(R.id.password_layout);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle("Settings");
    }

    /**
     * With a PIN set and not unlocked, greys the four checkboxes and asks for the PIN; otherwise
     * clears the grey and shows the set-PIN prompt. Separately, a set PIN shows the change and
     * cancel buttons and hides the set button, and no PIN does the reverse. Callers that want
     * their own prompt text must set it after calling this, since this overwrites it.
     */
    private void updateLockedState() {
        if (!currentPassword.isEmpty() && !unlocked) {
            first.setBackgroundColor(Color.GRAY);
            second.setBackgroundColor(Color.GRAY);
            third.setBackgroundColor(Color.GRAY);
            customeFilter.setBackgroundColor(Color.GRAY);
            promptview.setText("Enter password to unlock");
            promptview.setTextColor(Color.GRAY);
        } else {
            first.setBackgroundColor(Color.TRANSPARENT);
            second.setBackgroundColor(Color.TRANSPARENT);
            third.setBackgroundColor(Color.TRANSPARENT);
            customeFilter.setBackgroundColor(Color.TRANSPARENT);
            promptview.setText("Set your password");
            promptview.setTextColor(Color.GRAY);
        }
        if (!currentPassword.isEmpty()) {
            codeButton.setVisibility(View.INVISIBLE);
            changePasswordButton.setVisibility(View.VISIBLE);
            cancelPasswordButton.setVisibility(View.VISIBLE);
        } else {
            codeButton.setVisibility(View.VISIBLE);
            changePasswordButton.setVisibility(View.INVISIBLE);
            cancelPasswordButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // While a PIN is set and the screen is locked, a tap never changes the selection; it opens
        // the PIN panel in unlock mode instead. onClickCode ignores its argument, so null is
        // passed.
        if(!currentPassword.isEmpty()&&!unlocked){
            onClickCode(null);
            return;
        }
        switch (v.getId()) {
            case R.id.password_enable_button: {
                passwordLayout.setVisibility(View.VISIBLE);
                mainSettings.setVisibility(View.INVISIBLE);

                unlocked=false;
                updateLockedState();
                break;
            }
            // The checkboxes act like radio buttons: tapping an unchecked one checks it and clears
            // the other three. Example: first is 1 and the user taps second, so second becomes 1
            // and first, third and custom become 0. Tapping the one already checked changes no
            // flag, but all four keys are still written.
            case R.id.item_enabled:
                if (firstAutoload == 0) {
                    firstAutoload = 1;
                    secondAutoload = 0;
                    thirdAutoload = 0;
                    customeFilterAutoload=0;
                    first.setImageResource(R.drawable.ic_check_box_black_24dp);
                    second.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    third.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    customeFilter.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                }
                prefs.edit().putInt("firstAutoload", firstAutoload).apply();
                prefs.edit().putInt("secondAutoload", secondAutoload).apply();
                prefs.edit().putInt("thirdAutoload", thirdAutoload).apply();
                prefs.edit().putInt("customeAutoload",customeFilterAutoload).apply();
                // Relocks after each change, so with a PIN set the next tap goes back through the
                // PIN panel.
                unlocked = false;
                updateLockedState();
                break;
            case R.id.item_enabled1:
                if (secondAutoload == 0) {
                    secondAutoload = 1;
                    firstAutoload = 0;
                    thirdAutoload = 0;
                    customeFilterAutoload=0;
                    second.setImageResource(R.drawable.ic_check_box_black_24dp);
                    first.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    third.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    customeFilter.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                }
                prefs.edit().putInt("firstAutoload", firstAutoload).apply();
                prefs.edit().putInt("secondAutoload", secondAutoload).apply();
                prefs.edit().putInt("thirdAutoload", thirdAutoload).apply();
                prefs.edit().putInt("customeAutoload",customeFilterAutoload).apply();
                unlocked = false;
                updateLockedState();
                break;
            case R.id.item_enabled2:
                if (thirdAutoload == 0) {
                    thirdAutoload = 1;
                    firstAutoload = 0;
                    secondAutoload = 0;
                    customeFilterAutoload=0;
                    third.setImageResource(R.drawable.ic_check_box_black_24dp);
                    first.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    second.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    customeFilter.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                }
                prefs.edit().putInt("firstAutoload", firstAutoload).apply();
                prefs.edit().putInt("secondAutoload", secondAutoload).apply();
                prefs.edit().putInt("thirdAutoload", thirdAutoload).apply();
                prefs.edit().putInt("customeAutoload",customeFilterAutoload).apply();
                unlocked = false;
                updateLockedState();
                break;
            // Same rule for the custom filter row: checking it clears the three built-in choices.
            case R.id.item_enabled3:
                if(customeFilterAutoload==0){
                    firstAutoload=0;
                    secondAutoload=0;
                    thirdAutoload=0;
                    customeFilterAutoload=1;
                    customeFilter.setImageResource(R.drawable.ic_check_box_black_24dp);
                    first.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    second.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    third.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                }
                prefs.edit().putInt("firstAutoload", firstAutoload).apply();
                prefs.edit().putInt("secondAutoload", secondAutoload).apply();
                prefs.edit().putInt("thirdAutoload", thirdAutoload).apply();
                prefs.edit().putInt("customeAutoload",customeFilterAutoload).apply();
                unlocked = false;
                updateLockedState();
                break;
        }
    }

    /**
     * Acts only when the entry reaches four characters; shorter input is ignored until the fourth
     * digit.
     */
    private void bindEvents() {
        passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                if (text.length() == 4) {
                    switch (passwordState) {
                        case 0:
                            // Unlock mode with no stored PIN: the first four digits become the PIN
                            // and are saved. unlocked stays false, so the checkboxes lock at once.
                            if (currentPassword.isEmpty()) {
                                prefs.edit().putString("pinCode", text).apply();
                                currentPassword = text;

                                unlocked = false;
                                updateLockedState();
                                promptview.setText("PIN has been installed");
                                promptview.setTextColor(Color.GREEN);
                                passCodeView.setError(true);

                            } else {
                                // With a PIN stored, a matching entry unlocks and a different one
                                // keeps the screen locked and shows an error.
                                if (text.equals(currentPassword)) {
                                    unlocked = true;
                                    updateLockedState();
                                    promptview.setText("Unlocked!");
                                    promptview.setTextColor(Color.GREEN);
                                    passCodeView.reset();
                                } else {
                                    unlocked = false;
                                    passCodeView.setError(true);
                                    updateLockedState();
                                    promptview.setText("Wrong PIN code");
                                    promptview.setTextColor(Color.RED);
                                }
                            }
                            // Both branches of unlock mode close the panel after the delay.
                            closePasswordWithDelay();
                            break;
                        case 1:
                            // Change mode takes two entries. Example: with PIN 1234, entering 1234
                            // sets successToChange and clears the field for the new PIN while the
                            // panel stays open; entering 5678 next saves 5678. Entering 1234 again
                            // at the second step only repeats the confirmation.
                            if (text.equals(currentPassword)) {
                                successToChange = true;
                                promptview.setText("Enter new PIN");
                                promptview.setTextColor(Color.GRAY);
                                passCodeView.reset();
                            } else {
                                // Without a prior confirmation, any entry that does not match the
                                // current PIN is rejected.
                                if (successToChange) {
                                    prefs.edit().putString("pinCode", text).apply();
                                    currentPassword = text;

                                    updateLockedState();
                                    promptview.setText("PIN has been changed");
                                    promptview.setTextColor(Color.GREEN);
                                    passCodeView.setError(true);

                                } else {
                                    unlocked = false;
                                    passCodeView.setError(true);
                                    updateLockedState();
                                    promptview.setText("Wrong PIN code");
                                    promptview.setTextColor(Color.RED);

                                }
                                // Reached only when the entry differs from the current PIN; a
                                // successful confirmation skips it, so the panel stays open for
                                // the new PIN.
                                closePasswordWithDelay();
                            }
                            break;
                        case 2:
                            // A correct PIN clears it both in memory and in preferences to the
                            // empty string, which updateLockedState reads as no PIN, so the
                            // checkboxes unlock and only the set button remains.
                            if (text.equals(currentPassword)) {
                                unlocked = true;
                                currentPassword = "";
                                prefs.edit().putString("pinCode", "").apply();
                                updateLockedState();
                                promptview.setText("PIN cancelled");
                                promptview.setTextColor(Color.GREEN);
                                passCodeView.reset();
                            } else {
                                unlocked = false;
                                passCodeView.setError(true);
                                updateLockedState();
                                promptview.setText("Wrong PIN code");
                                promptview.setTextColor(Color.RED);
                            }
                            closePasswordWithDelay();
                            break;
                    }
                }
            }
        });
    }
    /**
     * Opens the dialog that asks for a custom filter id.
     */
    public void onClickSetCustomeFilter(View view) {
        inputCustomFilter();
    }
    /**
     * The view argument is not read, which lets onClick pass null. Mode 0 makes the next four
     * digits either set a new PIN or check the stored one.
     */
    public void onClickCode(View view) {
        passwordState = 0;
        promptview.setText("Enter PIN to unlock");
        promptview.setTextColor(Color.GRAY);
        passwordLayout.setVisibility(View.VISIBLE);
        mainSettings.setVisibility(View.INVISIBLE);
    }

    /**
     * Mode 1: the next four digits must match the current PIN before a new one is accepted.
     */
    public void onClickChange(View view) {
        passwordState = 1;
        // the current PIN has to be confirmed again for every change
        successToChange = false;
        promptview.setText("Enter current PIN");
        promptview.setTextColor(Color.GRAY);
        passwordLayout.setVisibility(View.VISIBLE);
        mainSettings.setVisibility(View.INVISIBLE);

    }

    /**
     * Mode 2: the next four digits must match the current PIN to remove it.
     */
    public void onClickCancel(View view) {
        passwordState = 2;
        promptview.setText("Enter current PIN to cancel");
        promptview.setTextColor(Color.GRAY);
        passwordLayout.setVisibility(View.VISIBLE);
        mainSettings.setVisibility(View.INVISIBLE);

    }

    /**
     * The Handler is created on the thread that calls this (the UI thread, from the PIN listener)
     * and runs after 800 ms, so the result message stays readable. It then hides the PIN panel,
     * shows the main settings and reruns updateLockedState, which replaces the result message with
     * the normal prompt.
     */
    private void closePasswordWithDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                passwordLayout.setVisibility(View.INVISIBLE);
                mainSettings.setVisibility(View.VISIBLE);
                updateLockedState();
            }
        }, 800);
    }
    /**
     * Whatever is typed, even an empty string, is passed to getdata unchecked when Add is pressed.
     * Cancel has no listener, so the dialog just closes and nothing is requested.
     */
    private void inputCustomFilter(){
        final EditText customeFilterId=new EditText(getContext());
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle("Create custom filter")
                .setMessage("Please, enter filter id")
                .setView(customeFilterId)
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String code=customeFilterId.getText().toString();
                        getdata(code);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
    }
    /**
     * Joins all lines without separators: input "a", newline, "b" gives "ab". The stream is closed
     * after the last line is read. If readLine throws, the IOException reaches the caller before
     * close is called here.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }
    /**
     * Volley delivers both callbacks on the main thread, so they can touch views directly. On
     * success, every occurrence of the "dnsip:" prefix is removed and the rest is stored as the
     * custom filter address, the id is stored as userCode, and the custom row replaces the add
     * button. Example: a response of "dnsip:abc" stores "abc". On failure, only a toast appears
     * and nothing is stored.
     */
    public void getdata(final String CODE){
        Response.Listener<String> response_listener = new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                Log.e("Response",response);
                String newIP=response.replace("dnsip:","");
                prefs.edit().putString("customFilterAddress",newIP).apply();
                prefs.edit().putString("userCode",CODE).apply();
                setCustomeViewButton.setVisibility(View.INVISIBLE);
                customeFilterView.setVisibility(View.VISIBLE);
            }
        };
        Response.ErrorListener response_error_listener = new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                Toast.makeText(v.getContext(), "Custom filter was not added", Toast.LENGTH_SHORT).show();
            }
        };

        // The id is inserted into the URL path as typed, with no encoding.
        String url=String.format("https://my.cleanbrowsing.org/dynip/%s?getdnsip",CODE);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response_listener, response_error_listener);
        getRequestQueue().add(stringRequest);
    }
    /**
     * One queue per fragment instance. getContext() must be non-null when the queue is first
     * built, so the first call has to happen while the fragment is attached.
     */
    public RequestQueue getRequestQueue() {
            // The first call builds the queue; later calls reuse it.
            if (rQueue == null)
                rQueue = Volley.newRequestQueue(getContext());


        return rQueue;
    }
}
