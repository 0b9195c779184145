/*
 * Shows the VPN filter screen: a set of filter items, a connect and disconnect button pair, and an
 * optional four-digit PIN lock over both. The chosen filter is kept as four 0/1 flags in a private
 * SharedPreferences file, and clicks, PIN entry and the custom-filter dialog all read and write
 * those flags and the PIN state through shared fields. Connecting asks the platform for VPN
 * consent, then starts and binds MainVpnService, and a "vpn.start" broadcast switches the buttons
 * to the connected state. A custom filter is added by sending a user code over HTTP with Volley,
 * saving the returned address, selecting that filter and connecting a second later. Changing the
 * filter is refused while MainVpnService.isRunning is set, and while a PIN is set and not yet
 * entered.
 */
package com.valderix.cleanbrowsing.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.emredavarci.noty.Noty;
import com.valderix.cleanbrowsing.R;

import in.arjsna.passcodeview.PassCodeView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;

/**
 * Implements View.OnClickListener itself so the four filter icons share one handler, which
 * branches on the clicked view's id.
 */
public class VpnFragment extends Fragment implements View.OnClickListener {
    /**
     * Its onVpnStartReceived is overridden in onCreateView. It is registered in onCreateView and
     * onResume and unregistered in onPause.
     */
    private VpnStatusReceiver vpnStatusReceiver;
    private Button setCustomeViewButton;
    /**
     * Set only by mainConnection once a bind completes, so it stays null until then; disconnect()
     * checks for null before calling kill().
     */
    public MainVpnService mainService;
    SharedPreferences prefs;
    /**
     * Set true in onServiceConnected and false on disconnect or unbind, so onPause unbinds only a
     * connection that actually completed.
     */
    boolean isBound = false;
    private PassCodeView passCodeView;
    private TextView promptview;
    /**
     * Read from the prefs key pinCode in onCreateView. An empty string means no lock, and every
     * gate tests isEmpty before it looks at unlocked.
     */
    private String currentPassword;
    /**
     * Boxed Boolean that onCreateView sets to false before it returns, so it is never null when a
     * listener reads it.
     */
    private Boolean unlocked;
    private View passwordLayout;
    private RequestQueue rQueue;
    private IntentFilter filter;

    View connectBtn;
    View disconnectBtn;
    TextView textBtnConnected;
    TextView textBtnDisconnected;
    private ImageView first;
    private ImageView second;
    private ImageView third;
    private TextView subtitle3;
    private TextView subtitle3_desc;
    private TextView subtitle4;
    private TextView subtitle4_desc;
    private ImageView customeFilter;

    private TextView customeIpAddressView;
    private TextView setCustomeFilterTextView;
    private View passwordSection;
    private View customeFilterView;
    /**
     * Selection flags, each 0 or 1. The click paths set the chosen one to 1 and the other three to
     * 0, and save them under firstAutoload, secondAutoload, thirdAutoload and customeAutoload (not
     * customeFilterAutoload).
     */
    private int firstAutoload;
    private int secondAutoload;
    private int thirdAutoload;
    private int customeFilterAutoload;
    /**
     * Length of the stored customFilterAddress, used only as a flag: 0 means no custom address, so
     * the custom item is drawn inactive and clicks on it are ignored.
     */
    private int hasCustomeFilter;
    private RelativeLayout mainLayout;
    private View mainFragment;

    /**
     * Casts the binder to MainVpnService.MyLocalBinder, so it works only for that in-process
     * service, which is the only one this fragment binds.
     */
    private ServiceConnection mainConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MainVpnService.MyLocalBinder binder = (MainVpnService.MyLocalBinder) iBinder;
            mainService = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isBound = false;
        }
    };


    @Override
    public void onClick(View view) {
        // While the service runs, the selection is frozen and the user only gets a warning.
        if (MainVpnService.isRunning) {

            showWarningMessage();

            return;
        }

        // With a PIN set and not yet entered, a filter click only opens the PIN pad and changes
        // nothing.
        if (!currentPassword.isEmpty() && !unlocked) {
            onClickCode(null);
            return;
        }
        switch (view.getId()) {
            case R.id.item_enabled:
                // Clicking the item that is already selected skips this block, but the flags are
                // still saved below and the screen still relocks.
                if (firstAutoload == 0) {
                    firstAutoload = 1;
                    secondAutoload = 0;
                    thirdAutoload = 0;
                    customeFilterAutoload = 0;
                    first.setImageResource(R.drawable.ic_check_box_black_24dp);
                    second.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    third.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    // The custom icon gets an empty box only when a custom address exists; without
                    // one it keeps the inactive drawable, so it never looks selectable.
                    if (hasCustomeFilter!=0)
                    {
                        customeFilter.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    }
                    else
                    {
                        customeFilter.setImageResource(R.drawable.ic_inactive_box);
                    }

                }
                // Each key goes through its own editor, and all four are written even when nothing
                // changed, so the prefs always match the fields.
                prefs.edit().putInt("firstAutoload", firstAutoload).apply();
                prefs.edit().putInt("secondAutoload", secondAutoload).apply();
                prefs.edit().putInt("thirdAutoload", thirdAutoload).apply();
                prefs.edit().putInt("customeAutoload", customeFilterAutoload).apply();
                // Every selection uses up the unlock: the next change needs the PIN again, and
                // updateLockedState greys the controls.
                unlocked = false;
                updateLockedState();

                break;
            case R.id.item_enabled1:
                if (secondAutoload == 0) {
                    secondAutoload = 1;
                    firstAutoload = 0;
                    thirdAutoload = 0;
                    customeFilterAutoload = 0;
                    second.setImageResource(R.drawable.ic_check_box_black_24dp);
                    first.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    third.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    if (hasCustomeFilter!=0)
                    {
                        customeFilter.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    }
                    else
                    {
                        customeFilter.setImageResource(R.drawable.ic_inactive_box);
                    }
                }
                prefs.edit().putInt("firstAutoload", firstAutoload).apply();
                prefs.edit().putInt("secondAutoload", secondAutoload).apply();
                prefs.edit().putInt("thirdAutoload", thirdAutoload).apply();
                prefs.edit().putInt("customeAutoload", customeFilterAutoload).apply();
                unlocked = false;
                updateLockedState();

                break;
            case R.id.item_enabled2:
                if (thirdAutoload == 0) {
                    thirdAutoload = 1;
                    firstAutoload = 0;
                    secondAutoload = 0;
                    customeFilterAutoload = 0;
                    third.setImageResource(R.drawable.ic_check_box_black_24dp);
                    first.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    second.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    if (hasCustomeFilter!=0)
                    {
                        customeFilter.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    }
                    else
                    {
                        customeFilter.setImageResource(R.drawable.ic_inactive_box);
                    }
                }
                prefs.edit().putInt("firstAutoload", firstAutoload).apply();
                prefs.edit().putInt("secondAutoload", secondAutoload).apply();
                prefs.edit().putInt("thirdAutoload", thirdAutoload).apply();
                prefs.edit().putInt("customeAutoload", customeFilterAutoload).apply();
                unlocked = false;
                updateLockedState();

                break;

            case R.id.item_custome:
                // Without a saved custom address the item cannot be chosen; the break skips saving
                // and relocking.
                if (hasCustomeFilter==0)
                {
                    break;
                }
                if (customeFilterAutoload == 0) {
                    firstAutoload = 0;
                    secondAutoload = 0;
                    thirdAutoload = 0;
                    customeFilterAutoload = 1;
                    customeFilter.setImageResource(R.drawable.ic_check_box_black_24dp);
                    first.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    second.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    third.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);


                }
                prefs.edit().putInt("firstAutoload", firstAutoload).apply();
                prefs.edit().putInt("secondAutoload", secondAutoload).apply();
                prefs.edit().putInt("thirdAutoload", thirdAutoload).apply();
                prefs.edit().putInt("customeAutoload", customeFilterAutoload).apply();
                unlocked = false;
                updateLockedState();

                break;


        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_vpn, container, false);
        connectBtn = v.findViewById(R.id.button_connect);
        disconnectBtn = v.findViewById(R.id.button_disconnect);
        textBtnConnected = v.findViewById(R.id.text_button_connected);
        textBtnDisconnected = v.findViewById(R.id.text_button_disconnected);
        customeFilterView = v.findViewById(R.id.custome_item);
        mainLayout = v.findViewById(R.id.content_main);
        // A vpn.start broadcast shows the connected buttons and then refreshes the custom-address
        // views and the delayed address check.
        vpnStatusReceiver = new VpnStatusReceiver() {
            @Override
            public void onVpnStartReceived() {
                updateConnectedUI();
                updateJustAddress();
            }
        };

        filter = new IntentFilter("vpn.start");
        getActivity().registerReceiver(vpnStatusReceiver,
                filter);

        // When the view is rebuilt while the service is running, rebinding makes mainService
        // available again, so disconnect() can stop it.
        if (MainVpnService.isRunning)
        {
            getActivity().bindService(new Intent(getActivity(), MainVpnService.class), mainConnection, Context.BIND_AUTO_CREATE);
            updateConnectedUI();
        }


        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect(v);
                if (hasCustomeFilter!=0) {
                    if (customeFilterAutoload==0)
                    {

                    }

                }
            }
        });
        disconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnect(v);
            }
        });

        // All persistent state of this fragment lives in this file; it must be opened before the
        // flag and PIN reads below.
        prefs  = getActivity().getSharedPreferences("com.example.cleanbroswing", Context.MODE_PRIVATE);
        first = v.findViewById(R.id.item_enabled);
        second = v.findViewById(R.id.item_enabled1);
        third = v.findViewById(R.id.item_enabled2);
        customeFilter = v.findViewById(R.id.item_custome);
        customeIpAddressView = v.findViewById(R.id.item_subtitle3);
        subtitle3 = v.findViewById(R.id.item_subtitle3);
        subtitle3_desc = v.findViewById(R.id.item_subtitle_description3);
        subtitle4 = v.findViewById(R.id.create_custom_filter);
        // Only the length counts: any non-empty stored address counts as a custom filter.
        hasCustomeFilter = prefs.getString("customFilterAddress", "").length();
        setCustomeFilterTextView = v.findViewById(R.id.create_custom_filter);
        String txt = "If you have a CleanBrowsing account with your custom filters and rules, choose this option to tie this device to your account. First login at https://my.cleanbrowsing.org and add a new dynamic device under Settings->Your Network. Once created, paste the code here. [Configure]";
        // setColor needs the subtext to occur in the text; here "[Configure]" ends txt, so only
        // that word is tinted blue.
        setColor( setCustomeFilterTextView, txt, "[Configure]" , Color.BLUE);
            // Either the prompt to create a custom filter is shown or the saved address is;
            // updateVisibleState repeats this logic for later changes.
            if (hasCustomeFilter!=0)
            {
                setCustomeFilterTextView.setVisibility(View.INVISIBLE);
                customeIpAddressView.setText(prefs.getString("customFilterAddress", ""));
                subtitle4.setVisibility(View.INVISIBLE);
                subtitle3.setVisibility(View.VISIBLE);
                subtitle3_desc.setVisibility(View.VISIBLE);
            }
            else
            {
                setCustomeFilterTextView.setVisibility(View.VISIBLE);
                subtitle4.setVisibility(View.VISIBLE);
                subtitle3.setVisibility(View.INVISIBLE);
                subtitle3_desc.setVisibility(View.INVISIBLE);
                customeFilter.setImageResource(R.drawable.ic_inactive_box);
            }

        setCustomeFilterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputCustomFilter();
            }
        });

        // Created once per fragment instance and reused through getRequestQueue by getdata and
        // updateAddress, even if the view is rebuilt.
        if (rQueue == null) {
            rQueue = Volley.newRequestQueue(getContext());
        }
        first.setOnClickListener(this);
        second.setOnClickListener(this);
        third.setOnClickListener(this);
        customeFilter.setOnClickListener(this);
        // Each flag is restored; only a value of 1 changes an icon, so the others keep the
        // drawable set in the layout.
        firstAutoload = prefs.getInt("firstAutoload",0);
        if (firstAutoload==1)
        {
            first.setImageResource(R.drawable.ic_check_box_black_24dp);
        }
        secondAutoload = prefs.getInt("secondAutoload",0);
        if (secondAutoload==1)
        {
            second.setImageResource(R.drawable.ic_check_box_black_24dp);
        }
        thirdAutoload = prefs.getInt("thirdAutoload",0);
        if (thirdAutoload==1)
        {
            third.setImageResource(R.drawable.ic_check_box_black_24dp);
        }

        customeFilterAutoload = prefs.getInt("customeAutoload",0);
        if (customeFilterAutoload==1)
        {
            customeFilter.setImageResource(R.drawable.ic_check_box_black_24dp);
        }
        // On first run, or when all flags are 0, the first item becomes the default, so some
        // filter is always selected before a connect.
        if (firstAutoload == 0 && secondAutoload == 0 && thirdAutoload == 0 && customeFilterAutoload == 0)
        {
            firstAutoload = 1;
            prefs.edit().putInt("firstAutoload", firstAutoload).apply();
            first.setImageResource(R.drawable.ic_check_box_black_24dp);
        }


        // The screen starts locked on each view creation, so with a PIN set the user must enter it
        // again after the view is rebuilt.
        currentPassword = prefs.getString("pinCode", "");
        unlocked = false;


        passCodeView = v.findViewById(R.id.pass_code_view);
        passCodeView.setEmptyDrawable(R.drawable.empty_dot);
        passCodeView.setFilledDrawable(R.drawable.filled_dot);
        // The text listener only touches passwordLayout and promptview when it fires, after both
        // are looked up below, so binding it this early is enough.
        bindEvents();
        updateLockedState();
        passwordLayout = v.findViewById(R.id.password_layout);
        passwordLayout.setBackgroundColor(Color.WHITE);
        promptview = v.findViewById(R.id.promptview);

        View item3 = v.findViewById(R.id.third_item);
        item3.setVisibility(View.GONE);
        return v;
    }


    /**
     * Re-reads customFilterAddress and refreshes hasCustomeFilter along with the views that depend
     * on it. getdata and updateJustAddress call it after the address may have changed.
     */
    private void updateVisibleState()
    {
        hasCustomeFilter = prefs.getString("customFilterAddress", "").length();
        if (hasCustomeFilter!=0)
        {
            setCustomeFilterTextView.setVisibility(View.INVISIBLE);
            customeIpAddressView.setText(prefs.getString("customFilterAddress", ""));
            subtitle4.setVisibility(View.INVISIBLE);
            subtitle3.setVisibility(View.VISIBLE);
            subtitle3_desc.setVisibility(View.VISIBLE);
        }
        else
        {
            setCustomeFilterTextView.setVisibility(View.VISIBLE);
            subtitle4.setVisibility(View.VISIBLE);
            subtitle3.setVisibility(View.INVISIBLE);
            subtitle3_desc.setVisibility(View.INVISIBLE);
            customeFilter.setImageResource(R.drawable.ic_inactive_box);
        }

    }

    /**
     * The text is set as SPANNABLE so getText can be cast and coloured in place; only the first
     * occurrence is tinted. Example: fulltext "ab[X]" and subtext "[X]" give i = 2, so the span
     * runs from 2 to 5. The subtext must occur, since indexOf returns -1 otherwise.
     */
    private void setColor(TextView v, String fulltext, String subtext,int color) {
        v.setText(fulltext, TextView.BufferType.SPANNABLE);
        Spannable str = (Spannable) v.getText();
        int i = fulltext.indexOf(subtext);
        str.setSpan(new ForegroundColorSpan(color), i, i + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }




    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("CleanBrowsing");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void updateConnectedUI() {
        connectBtn.setVisibility(View.GONE);
        disconnectBtn.setVisibility(View.VISIBLE);
        textBtnConnected.setVisibility(View.GONE);
        textBtnDisconnected.setVisibility(View.VISIBLE);
    }

    /**
     * Besides swapping the buttons, this calls setEnabled(true) on the four filter icons.
     */
    private void updateDisconnectedUI()
    {
        connectBtn.setVisibility(View.VISIBLE);
        disconnectBtn.setVisibility(View.GONE);
        textBtnConnected.setVisibility(View.VISIBLE);
        textBtnDisconnected.setVisibility(View.GONE);
        first.setEnabled(true);
        second.setEnabled(true);
        third.setEnabled(true);
        customeFilter.setEnabled(true);

    }

    /**
     * Same PIN gate as onClick: while locked, the PIN pad opens and the VPN is not started.
     */
    public void connect(View view) {
        if (!currentPassword.isEmpty() && !unlocked)
        {
            onClickCode(null);
            return;
        }
        startVpn();
    }

    /**
     * VpnService.prepare returns an Intent when the user must still grant VPN consent and null
     * when consent is already given. In the null case the fragment calls its own onActivityResult
     * with RESULT_OK, so both cases end on the same start path.
     */
    public void startVpn() {
        Intent intent = VpnService.prepare(getActivity());
        if (intent != null) {
            // Request code 0; onActivityResult looks only at the result code.
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, Activity.RESULT_OK, null);
        }
    }

    /**
     * mainService stays null until a bind has completed, and the buttons switch to disconnected in
     * either case.
     */
    public void disconnect(View view) {
        if (!currentPassword.isEmpty() && !unlocked)
        {
            onClickCode(null);
            return;
        }
        if (mainService != null)
            mainService.kill();
        updateDisconnectedUI();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The service is started so it can run without this binding, then bound so mainService is
        // available for kill().
        if (resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(getActivity(), MainVpnService.class);
            getActivity().startService(intent);
            getActivity().bindService(new Intent(getActivity(), MainVpnService.class), mainConnection, Context.BIND_AUTO_CREATE);
        } else {
            // User does not want us to start the VPN service
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Guarded by isBound so unbindService is called only for a connection that actually
        // connected.
        if (isBound) {
            getActivity().unbindService(mainConnection);
            isBound = false;
        }
        getActivity().unregisterReceiver(vpnStatusReceiver);
    }
    @Override
    public void onResume() {
        super.onResume();
        // After onPause isBound is false, so a running service is rebound here and the connected
        // buttons shown. In every other case the disconnected buttons are shown.
        if (MainVpnService.isRunning && !isBound) {
            getActivity().bindService(new Intent(getActivity(), MainVpnService.class), mainConnection, Context.BIND_AUTO_CREATE);
            updateConnectedUI();
        } else {
            updateDisconnectedUI();
        }

        getActivity().registerReceiver(vpnStatusReceiver,
                filter);
    }

    /**
     * The PIN is checked only when exactly four characters have been entered; shorter input does
     * nothing. Either outcome hides the pad 800 ms later, so the result message stays visible
     * until then.
     */
    private void bindEvents() {
        passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                if (text.length() ==4)
                {
                    if (text.equals(currentPassword))
                    {
                        unlocked = true;
                        updateLockedState();
                        // reset clears the digits so the pad opens empty next time.
                        passCodeView.reset();

                        promptview.setText("Unlocked!");
                        promptview.setTextColor(Color.GREEN);
                    }
                    else
                    {
                        unlocked = false;
                        // Wrong PIN keeps unlocked false, and this branch does not call reset on
                        // the entered digits.
                        passCodeView.setError(true);
                        updateLockedState();
                        promptview.setText("Wrong PIN code");
                        promptview.setTextColor(Color.RED);
                    }
                    Handler handler = new Handler();
                    Runnable runnableCode = new Runnable() {
                        @Override
                        public void run() {
                            passwordLayout.setVisibility(View.INVISIBLE);
                        }
                    };
                    handler.postDelayed(runnableCode, 800);
                }
            }
        });
    }

    /**
     * The view argument is unused, which is why internal callers pass null.
     */
    public void onClickCode(View view) {
            promptview.setText("Enter PIN to unlock");
            promptview.setTextColor(Color.GRAY);
            passwordLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Grey backgrounds mean a PIN is pending; otherwise the icons are transparent and both buttons
     * use greenButtonColor.
     */
    private void updateLockedState() {
        if (!currentPassword.isEmpty() && !unlocked) {
            first.setBackgroundColor(Color.GRAY);
            second.setBackgroundColor(Color.GRAY);
            third.setBackgroundColor(Color.GRAY);
            customeFilter.setBackgroundColor(Color.GRAY);
            connectBtn.setBackgroundColor(Color.GRAY);
            disconnectBtn.setBackgroundColor(Color.GRAY);

        } else {
            first.setBackgroundColor(Color.TRANSPARENT);
            second.setBackgroundColor(Color.TRANSPARENT);
            third.setBackgroundColor(Color.TRANSPARENT);
            customeFilter.setBackgroundColor(Color.TRANSPARENT);
            int greenColor = getResources().getColor(R.color.greenButtonColor);
            connectBtn.setBackgroundColor(greenColor);
            disconnectBtn.setBackgroundColor(greenColor);

        }

        // This runs last so the custom item stays grey without a saved address, even after the
        // transparent background set above.
        if (hasCustomeFilter==0)
        {
            customeFilter.setBackgroundColor(Color.GRAY);
        }

    }
    public void onClickSetCustomeFilter (View view)
    {
        inputCustomFilter();
    }
    private void inputCustomFilter()
    {
        // Adding a custom filter selects it, so the same gates as onClick apply.
        if (MainVpnService.isRunning) {
            showWarningMessage();
            return;
        }
        if (!currentPassword.isEmpty() && !unlocked) {
            onClickCode(null);
            return;
        }
        // The dialog body comes from pop_up_dialog, whose ExtendedEditText holds the user's code.
        LayoutInflater li = LayoutInflater.from(getContext());
        View promptsView = li.inflate(R.layout.pop_up_dialog, null);
        final ExtendedEditText inputView = promptsView.findViewById(R.id.text_field_boxes);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                .setTitle("Create custom filter")
                .setMessage("Please, enter the code for URL");

        alertDialogBuilder.setPositiveButton("Add",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The text is passed to getdata as typed, so an empty field still sends a request.
                String CODE = inputView.getText().toString();
                getdata(CODE);
                closeKeyboard();

            }
        })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        closeKeyboard();
                    }
                });

        AlertDialog alert = alertDialogBuilder.create();

        alert.setView(promptsView);
        alert.show();
        // The keyboard is forced open 1000 ms after the dialog is shown.
        showKeyboard();
    }


    /**
     * Waits 1000 ms, then forces the soft keyboard open, unless the fragment has been detached by
     * then.
     */
    public void showKeyboard () {
        Handler handler = new Handler();
        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {
                if (getContext() == null)
                    return;
                InputMethodManager inputMethodManager =  (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which is why
                // both dialog buttons post closeKeyboard.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        };
        handler.postDelayed(runnableCode, 1000);

    }

    /**
     * Waits 1000 ms, then hides the keyboard, unless the fragment has been detached by then.
     */
    public void closeKeyboard () {
        Handler handler = new Handler();
        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {
                if (getContext() == null)
                    return;
                InputMethodManager inputMethodManager =  (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        };
        handler.postDelayed(runnableCode, 1000);
    }


    /**
     * Joins the lines with their line breaks dropped, so "a\nb" becomes "ab"; an empty stream
     * gives an empty string.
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
     * Asks the dynip endpoint which DNS address belongs to CODE. On success it stores the address
     * and code, selects the custom filter and starts the VPN. Errors are logged and shown, and
     * nothing is stored.
     */
    public void getdata(final String CODE) {

        Response.Listener<String> response_listener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {

                Log.e("Response", response);
                // Strip the service's message prefixes to keep only the DNS address
                String newIP = response.replace("dnsip:","");

                if (newIP.length()>20)
                {
                    newIP = newIP.replace("success: ip address not modified. still pointing to ","");

                }
                if (newIP.length()>20)
                {
                    newIP = newIP.replace("success: ip address updated to ","");
                }
                // Whatever remains after the replaces is saved as the address, and the code is
                // kept under userCode for updateAddress.
                prefs.edit().putString("customFilterAddress",newIP).apply();
                prefs.edit().putString("userCode",CODE).apply();

                // updateVisibleState must run first: it refreshes hasCustomeFilter, which
                // updateLockedState reads to decide whether the custom item is grey.
                updateVisibleState();
                updateLockedState();
                chooseAndRunCustom();
                updateAddress();
            }
        };

        Response.ErrorListener response_error_listener = new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error){
                Log.e("ResponseError",error.toString());
                // The toast takes its context from mainLayout.
                Toast.makeText(mainLayout.getContext(), "Custom filter was not added", Toast.LENGTH_SHORT).show();
            }
        };
        // CODE becomes a path segment, and the getdnsip query asks for the address.
        String url = String.format("https://my.cleanbrowsing.org/dynip/%s?getdnsip",CODE);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response_listener, response_error_listener);
        // Volley delivers both listeners on the main thread, so they can touch views and prefs
        // directly.
        getRequestQueue().add(stringRequest);

    }

    /**
     * Selects the custom filter and schedules connect() 1000 ms later. The flags are saved and the
     * screen is relocked right away. If a PIN is set, the delayed connect therefore opens the PIN
     * prompt instead of starting. A fragment detached by then does not connect.
     */
    private void chooseAndRunCustom () {

        Handler handler = new Handler();
        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null)
                    connect(connectBtn);
            }
        };
        handler.postDelayed(runnableCode, 1000);

        // Same selection as the item_custome branch of onClick but without the hasCustomeFilter
        // check, since getdata calls this right after saving an address.
        if (customeFilterAutoload == 0)
        {
            firstAutoload = 0;
            secondAutoload = 0;
            thirdAutoload = 0;
            customeFilterAutoload = 1;
            customeFilter.setImageResource(R.drawable.ic_check_box_black_24dp);
            first.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
            second.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
            third.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);


        }
        prefs.edit().putInt("firstAutoload", firstAutoload).apply();
        prefs.edit().putInt("secondAutoload", secondAutoload).apply();
        prefs.edit().putInt("thirdAutoload", thirdAutoload).apply();
        prefs.edit().putInt("customeAutoload", customeFilterAutoload).apply();
        unlocked = false;
        updateLockedState();
    }
    /**
     * Posts one check 90 s later that refreshes only if a custom address still exists and is still
     * selected then. The posted code does not post itself again, so each call gives at most one
     * refresh.
     */
    private void runUpdateTaskIfNeeded()
    {
        Handler handler = new Handler();
        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {
                if (hasCustomeFilter!=0)
                {
                    if (customeFilterAutoload==1)
                    {
                        updateAddress();
                    }

                }
            }
        };
        handler.postDelayed(runnableCode, 90000);
    }

    /**
     * Returns the queue created in onCreateView; it is null before the first view creation.
     */
    public RequestQueue getRequestQueue() {
        return rQueue;
    }

    /**
     * Runs on each vpn.start broadcast. It refreshes the custom-address views and the lock
     * colours, then schedules the delayed check only if the custom filter is selected and the
     * service is running.
     */
    private void updateJustAddress ()
    {
        updateVisibleState();
        updateLockedState();
        if (hasCustomeFilter!=0) {
            if (customeFilterAutoload == 1 && MainVpnService.isRunning) {
                runUpdateTaskIfNeeded();
            }
        }
    }
    /**
     * Sends the saved userCode to the dynip path without the getdnsip query; with no saved code
     * the segment is empty. The response is only logged here.
     */
    public void updateAddress() {
        Response.Listener<String> response_listener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {

                Log.e("Response", response);

                String newIP = response.replace("dnsip:","");

                if (newIP.length()>20)
                {
                    newIP = newIP.replace("success: ip address not modified. still pointing to ","");

                }
                if (newIP.length()>20)
                {
                    newIP.replace("success: ip address updated to ","");
                }

            }
        };

        Response.ErrorListener response_error_listener = new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error){

            }
        };
        String url = String.format("https://my.cleanbrowsing.org/dynip/%s",prefs.getString("userCode",""));

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response_listener, response_error_listener);
        getRequestQueue().add(stringRequest);
    }

    /**
     * Shows a red warning box inside mainLayout; onClick and inputCustomFilter call it when the
     * service is running.
     */
    private void showWarningMessage() {
        Noty.init(getContext(), "Stop VPN service to change the filter", mainLayout, Noty.WarningStyle.SIMPLE)
                .setWarningBoxBgColor("#d9534f")
                .show();
    }
}
