/*
 * Runs a remote-control screen for a speaker reached over a paired Bluetooth link through
 * AuraClient. Views are built in code on the UI thread. Every client call is queued on the single
 * "aura-bt" HandlerThread through the bt handler, and results come back to the main thread through
 * the ui handler. While connected, a self-rescheduling poll on that thread hands received frames
 * to applyPush. The flags applyingRemote, connectedUi and polling are shared by these paths, and
 * any failed client call goes through btFail, which resets the controls and closes the client.
 */
package ee.obrerel.auraremote;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds the two handlers, the client, the lists that mirror the spinner adapters, and the flags
 * that keep remote updates and user edits from feeding back into each other.
 */
public class MainActivity extends Activity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQ_BT_CONNECT = 1;

    /**
     * Indexed by the source code the speaker reports; applySource shows "code N" for any value
     * outside 0..4.
     */
    private static final String[] SOURCE_LABELS = {
            "Wi-Fi / AirPlay", "Aux", "Optical", "Bluetooth", "Idle / other",
    };

    /**
     * Posts to the main looper; used to deliver bt-thread results and to debounce slider sends.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Called from tasks posted to bt, apart from the close in onDestroy, so client calls run one
     * at a time in posting order.
     */
    private final AuraClient client = new AuraClient();
    /**
     * Kept index-aligned with deviceAdapter entries, so the spinner position picks the device to
     * connect.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Networks from the last scan, index-aligned with wifiAdapter entries so a spinner position
     * maps to its network.
     */
    private final List<HarmanSpp.WifiNetwork> networks = new ArrayList<>();
    /**
     * Views enabled by linkUpUi and disabled by linkDownUi; the device spinner, connect button and
     * text fields are not in it.
     */
    private final List<View> controls = new ArrayList<>();

    private Handler bt;
    private HandlerThread btThread;
    private Runnable pollRunnable;
    /**
     * Gates the poll loop: pollRunnable returns at once when this is false, which ends the chain
     * of reposts.
     */
    private boolean polling;
    /**
     * True from linkUpUi to linkDownUi; senders check it so nothing is queued on bt once the link
     * is marked down.
     */
    private volatile boolean connectedUi;

    private TextView statusView, volumeLabel, bassLabel, powerState, sourceView, wifiInfo, versionView;
    private Spinner deviceSpinner, eqSpinner, wifiSpinner;
    private Button connectButton, powerButton, renameButton, scanButton, joinButton, refreshButton;
    private SeekBar volumeBar, bassBar;
    private Switch muteSwitch;
    private EditText nameField, ssidField, passwordField;
    private ArrayAdapter<String> deviceAdapter, wifiAdapter;

    /**
     * applyingRemote is held while speaker values are applied so listeners don't send them back;
     * updatingWifiSpinner covers repopulating the Wi-Fi spinner; volumeTouching is true while the
     * user drags the volume thumb.
     */
    private boolean applyingRemote, updatingWifiSpinner, volumeTouching;
    /**
     * Last SSID and IP read by refreshAll, combined for display by updateWifiInfo.
     */
    private String wifiSsid, wifiIp;
    /** The EQ spinner position of the speaker's EQ code, as last reported or sent. */
    private int eqPosition;

    /**
     * Debounced volume send: progress is read when the runnable runs, not when it was scheduled,
     * so only the latest position reaches the speaker; a failure drops the link through btFail.
     */
    private final Runnable volumeSend = () -> {
        if (applyingRemote || !connectedUi) return;
        final int value = volumeBar.getProgress();
        bt.post(() -> {
            try {
                client.setVolume(value);
            } catch (Exception e) {
                btFail("Volume failed", e);
            }
        });
    };

    /**
     * Same pattern as volumeSend for the bass slider.
     */
    private final Runnable bassSend = () -> {
        if (applyingRemote || !connectedUi) return;
        final int value = bassBar.getProgress();
        bt.post(() -> {
            try {
                client.setBass(value);
            } catch (Exception e) {
                btFail("Bass failed", e);
            }
        });
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The bt thread and handler must exist before buildUi, since its listeners and
        // pollRunnable post to bt.
        btThread = new HandlerThread("aura-bt");
        btThread.start();
        bt = new Handler(btThread.getLooper());

        // Runs on the bt thread; on success it reposts itself 150 ms after each poll finishes, and
        // on any exception it marks the link down, closes the client and returns without
        // reposting.
        pollRunnable = () -> {
            if (!polling) return;
            try {
                List<byte[]> pushes = client.poll();
                // An empty result skips the UI post entirely.
                if (!pushes.isEmpty()) {
                    ui.post(() -> {
                        for (byte[] frame : pushes) applyPush(frame);
                    });
                }
            } catch (Exception e) {
                // Link-down UI work goes to the main thread because linkDownUi touches views.
                ui.post(() -> {
                    setStatus("Link lost: " + e.getMessage());
                    linkDownUi();
                });
                bt.post(client::close);
                return;
            }
            bt.postDelayed(pollRunnable, 150L);
        };

        // The views must exist before refreshDevices, which fills deviceAdapter and writes
        // statusView.
        setContentView(buildUi());
        // The permission request is asynchronous; refreshDevices runs now anyway and may report
        // the missing permission, and a grant triggers a second refresh in
        // onRequestPermissionsResult.
        requestBtPermissionIfNeeded();
        refreshDevices();
    }

    // --- UI ---------------------------------------------------------------

    private View buildUi() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        statusView = new TextView(this);
        statusView.setText("Not connected");
        statusView.setTextSize(14);
        root.addView(statusView, matchWrap());

        LinearLayout deviceRow = new LinearLayout(this);
        deviceRow.setOrientation(LinearLayout.HORIZONTAL);
        deviceRow.setGravity(Gravity.CENTER_VERTICAL);
        deviceRow.setPadding(0, dp(12), 0, 0);
        deviceAdapter = spinnerAdapter(new ArrayList<>());
        deviceSpinner = new Spinner(this);
        deviceSpinner.setAdapter(deviceAdapter);
        // Width 0 with weight 1 lets the spinner take whatever width the button leaves in the row.
        deviceRow.addView(deviceSpinner, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        connectButton = new Button(this);
        connectButton.setText("Connect");
        connectButton.setOnClickListener(v -> toggleConnection());
        deviceRow.addView(connectButton, wrapWrap());
        root.addView(deviceRow, matchWrap());

        refreshButton = new Button(this);
        refreshButton.setText("Refresh values");
        refreshButton.setEnabled(false);
        refreshButton.setOnClickListener(v -> refreshAll());
        controls.add(refreshButton);
        root.addView(refreshButton, matchWrap());

        // Speaker -----------------------------------------------------------
        header(root, "Speaker");

        volumeLabel = new TextView(this);
        volumeLabel.setText("Volume —");
        root.addView(volumeLabel, matchWrap());
        volumeBar = new SeekBar(this);
        // Volume range is 0..30, matching the "/ 30" label.
        volumeBar.setMax(30);
        volumeBar.setEnabled(false);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                volumeLabel.setText("Volume " + p + " / 30");
                // fromUser filters out setProgress calls made by applyVolume; applyingRemote is a
                // second guard.
                if (fromUser && !applyingRemote) {
                    // Removing then reposting restarts the 80 ms window: dragging 10, 12, 15
                    // within 80 ms sends only 15, once.
                    ui.removeCallbacks(volumeSend);
                    ui.postDelayed(volumeSend, 80);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
                // While this is true, applyVolume leaves the thumb where the finger holds it.
                volumeTouching = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                volumeTouching = false;
                // Releasing the thumb cancels the pending debounce and sends the final position at
                // once.
                sendVolumeNow();
            }
        });
        controls.add(volumeBar);
        root.addView(volumeBar, matchWrap());

        muteSwitch = new Switch(this);
        muteSwitch.setText("Mute");
        muteSwitch.setEnabled(false);
        // Each toggle is sent immediately with no debounce; the status update is posted back only
        // after the client call returns.
        muteSwitch.setOnCheckedChangeListener((b, checked) -> {
            if (applyingRemote || !connectedUi) return;
            bt.post(() -> {
                try {
                    client.setMute(checked);
                    ui.post(() -> setStatus(checked ? "Muted" : "Unmuted"));
                } catch (Exception e) {
                    btFail("Mute failed", e);
                }
            });
        });
        controls.add(muteSwitch);
        root.addView(muteSwitch, matchWrap());

        bassLabel = new TextView(this);
        bassLabel.setText("Bass —");
        root.addView(bassLabel, matchWrap());
        bassBar = new SeekBar(this);
        // Bass range is 0..100.
        bassBar.setMax(100);
        bassBar.setEnabled(false);
        bassBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                bassLabel.setText("Bass " + p);
                if (fromUser && !applyingRemote) {
                    ui.removeCallbacks(bassSend);
                    // Debounced like volume, with a 120 ms window.
                    ui.postDelayed(bassSend, 120);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                // Releasing the thumb sends the final bass value without waiting for the debounce.
                sendBassNow();
            }
        });
        controls.add(bassBar);
        root.addView(bassBar, matchWrap());

        LinearLayout eqRow = new LinearLayout(this);
        eqRow.setOrientation(LinearLayout.HORIZONTAL);
        eqRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView eqLabel = new TextView(this);
        eqLabel.setText("EQ mode");
        eqRow.addView(eqLabel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        eqSpinner = new Spinner(this);
        ArrayAdapter<String> eqAdapter = spinnerAdapter(new ArrayList<>());
        // Entry order matters: position 0 is Normal and position 1 is Wide, matching the mapping
        // in applyEq and in this listener.
        eqAdapter.add("Normal");
        eqAdapter.add("Wide");
        eqSpinner.setAdapter(eqAdapter);
        eqSpinner.setEnabled(false);
        eqSpinner.setOnItemSelectedListener(new SimpleItemSelected() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner reports a selection after setSelection returns, so one that applyEq
                // made is told apart by its position.
                if (applyingRemote || !connectedUi || position == eqPosition) return;
                // Recorded before sending, so picking the same entry again doesn't resend.
                eqPosition = position;
                // Speaker EQ codes: 10 = wide, 1 = normal
                int value = position == 1 ? 10 : 1;
                bt.post(() -> {
                    try {
                        client.setEq(value);
                        ui.post(() -> setStatus(position == 1 ? "EQ: Wide" : "EQ: Normal"));
                    } catch (Exception e) {
                        btFail("EQ change failed", e);
                    }
                });
            }
        });
        controls.add(eqSpinner);
        eqRow.addView(eqSpinner, wrapWrap());
        root.addView(eqRow, matchWrap());

        LinearLayout powerRow = new LinearLayout(this);
        powerRow.setOrientation(LinearLayout.HORIZONTAL);
        powerRow.setGravity(Gravity.CENTER_VERTICAL);
        powerState = new TextView(this);
        powerState.setText("Power —");
        powerRow.addView(powerState, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        powerButton = new Button(this);
        powerButton.setText("Toggle standby");
        powerButton.setEnabled(false);
        powerButton.setOnClickListener(v -> togglePower());
        controls.add(powerButton);
        powerRow.addView(powerButton, wrapWrap());
        root.addView(powerRow, matchWrap());

        LinearLayout nameRow = new LinearLayout(this);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        nameField = new EditText(this);
        nameField.setHint("Speaker name");
        nameField.setTextSize(16);
        // Caps the typed name at 32 characters.
        nameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        nameRow.addView(nameField, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        renameButton = new Button(this);
        renameButton.setText("Rename");
        renameButton.setEnabled(false);
        renameButton.setOnClickListener(v -> renameSpeaker());
        controls.add(renameButton);
        nameRow.addView(renameButton, wrapWrap());
        root.addView(nameRow, matchWrap());

        sourceView = new TextView(this);
        sourceView.setText("Source —");
        root.addView(sourceView, matchWrap());

        versionView = new TextView(this);
        versionView.setText("Firmware —");
        root.addView(versionView, matchWrap());

        // Wi-Fi -------------------------------------------------------------
        header(root, "Wi-Fi");

        wifiInfo = new TextView(this);
        wifiInfo.setText("Wi-Fi —");
        root.addView(wifiInfo, matchWrap());

        scanButton = new Button(this);
        scanButton.setText("Scan networks");
        scanButton.setEnabled(false);
        scanButton.setOnClickListener(v -> scanWifi());
        controls.add(scanButton);
        root.addView(scanButton, matchWrap());

        wifiAdapter = spinnerAdapter(new ArrayList<>());
        wifiSpinner = new Spinner(this);
        wifiSpinner.setAdapter(wifiAdapter);
        wifiSpinner.setEnabled(false);
        wifiSpinner.setOnItemSelectedListener(new SimpleItemSelected() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores selections while scanWifi repopulates the adapter.
                if (updatingWifiSpinner) return;
                // Copies the chosen network's SSID into the editable field, where joinWifi reads
                // it.
                if (position >= 0 && position < networks.size()) {
                    ssidField.setText(networks.get(position).ssid);
                }
            }
        });
        controls.add(wifiSpinner);
        root.addView(wifiSpinner, matchWrap());

        ssidField = new EditText(this);
        ssidField.setHint("SSID (hidden networks: type it)");
        ssidField.setSingleLine(true);
        // SSID input is capped at 32 characters.
        ssidField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        root.addView(ssidField, matchWrap());

        passwordField = new EditText(this);
        passwordField.setHint("Wi-Fi password");
        passwordField.setSingleLine(true);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Password input is capped at 49 characters.
        passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(49)});
        root.addView(passwordField, matchWrap());

        joinButton = new Button(this);
        joinButton.setText("Join network");
        joinButton.setEnabled(false);
        joinButton.setOnClickListener(v -> joinWifi());
        controls.add(joinButton);
        root.addView(joinButton, matchWrap());

        TextView wifiNote = new TextView(this);
        wifiNote.setText("The Aura only supports 2.4 GHz networks. Joining restarts its Wi-Fi stack, so the Bluetooth link may drop.");
        wifiNote.setTextSize(12);
        wifiNote.setPadding(0, dp(12), 0, 0);
        root.addView(wifiNote, matchWrap());

        return scroll;
    }

    private void header(LinearLayout root, String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(18);
        t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        t.setPadding(0, dp(24), 0, dp(4));
        root.addView(t, matchWrap());
    }

    private ArrayAdapter<String> spinnerAdapter(List<String> items) {
        ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return a;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams wrapWrap() {
        return new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    }

    /**
     * Converts dp to pixels by screen density, e.g. at density 2.0 dp(20) gives 40 pixels, at 1.5
     * dp(12) gives 18.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private void requestBtPermissionIfNeeded() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older versions never
        // request it.
        if (Build.VERSION.SDK_INT >= 31
                && checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, REQ_BT_CONNECT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        if (code == REQ_BT_CONNECT) {
            // Only grants[0] is checked because exactly one permission is requested under this
            // code.
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                refreshDevices();
            } else {
                setStatus("Bluetooth permission is required to reach the speaker");
            }
        }
    }

    // --- Connection -------------------------------------------------------

    private boolean hasConnectPermission() {
        // Mirrors the version check in requestBtPermissionIfNeeded: below API 31 the permission
        // counts as held.
        return Build.VERSION.SDK_INT < 31
                || checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Rebuilds both device lists from the bonded set; clearing both first keeps their indexes
     * aligned, even when it returns early for a missing adapter or permission.
     */
    private void refreshDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        devices.clear();
        deviceAdapter.clear();
        if (adapter == null) {
            setStatus("This phone has no Bluetooth adapter");
            return;
        }
        if (!hasConnectPermission()) {
            setStatus("Grant the Nearby devices permission to reach the speaker");
            return;
        }
        try {
            // Defaults to the first entry; each bonded device whose name contains "aura"
            // (case-insensitive) overwrites it, so the last such device is selected.
            int preferred = 0;
            for (BluetoothDevice d : adapter.getBondedDevices()) {
                devices.add(d);
                String name = d.getName() == null ? "(unnamed)" : d.getName();
                deviceAdapter.add(name + "\n" + d.getAddress());
                if (name.toLowerCase(Locale.ROOT).contains("aura")) preferred = devices.size() - 1;
            }
            deviceAdapter.notifyDataSetChanged();
            if (devices.isEmpty()) {
                setStatus("No paired devices. Pair \"HK Aura BT\" in Android settings first.");
            } else {
                deviceSpinner.setSelection(preferred);
                setStatus("Paired speaker ready — press Connect");
            }
        } catch (SecurityException e) {
            setStatus("Bluetooth permission denied: " + e.getMessage());
        }
    }

    private void toggleConnection() {
        // The same button disconnects when a link is up.
        if (connectedUi) {
            disconnect();
            return;
        }
        if (!hasConnectPermission()) {
            requestBtPermissionIfNeeded();
            return;
        }
        int index = deviceSpinner.getSelectedItemPosition();
        if (index < 0 || index >= devices.size()) {
            setStatus("Pair the speaker in Android settings first");
            return;
        }
        final BluetoothDevice device = devices.get(index);
        String label;
        try {
            // getName can throw without the permission, so the address is used as the label
            // instead.
            label = device.getName() == null ? device.getAddress() : device.getName();
        } catch (SecurityException e) {
            label = device.getAddress();
        }
        // Disabled until the attempt ends so a second connect can't be queued; linkUpUi or the
        // failure path enables it again.
        connectButton.setEnabled(false);
        setStatus("Connecting to " + label + "…");
        bt.post(() -> {
            try {
                client.connect(device);
                ui.post(this::linkUpUi);
            } catch (Exception e) {
                ui.post(() -> {
                    connectButton.setEnabled(true);
                    setStatus("Connect failed: " + e.getMessage());
                });
            }
        });
    }

    /**
     * Clearing polling first makes the next poll run return; the close is queued on bt behind any
     * pending client calls, and the UI is reset only after it finishes.
     */
    private void disconnect() {
        polling = false;
        setStatus("Disconnecting…");
        bt.post(() -> {
            client.close();
            ui.post(() -> {
                linkDownUi();
                setStatus("Disconnected");
            });
        });
    }

    private void linkUpUi() {
        // connectedUi must be set before refreshAll, which returns early otherwise.
        connectedUi = true;
        // polling must be true before pollRunnable is posted, or its first run returns at once.
        polling = true;
        connectButton.setEnabled(true);
        connectButton.setText("Disconnect");
        deviceSpinner.setEnabled(false);
        for (View v : controls) v.setEnabled(true);
        setStatus("Connected");
        refreshAll();
        // refreshAll has already queued its reads on bt, so they run before the first poll on the
        // same thread.
        bt.post(pollRunnable);
    }

    private void linkDownUi() {
        connectedUi = false;
        polling = false;
        // Drops a poll waiting in its 150 ms delay; a run already under way may repost once, and
        // that run returns at the polling check.
        if (bt != null) bt.removeCallbacks(pollRunnable);
        connectButton.setEnabled(true);
        connectButton.setText("Connect");
        deviceSpinner.setEnabled(true);
        for (View v : controls) v.setEnabled(false);
    }

    /**
     * Called from bt-thread tasks; the view reset goes to the UI thread, and the close is queued
     * on bt to run after the current task.
     */
    private void btFail(final String what, final Exception e) {
        ui.post(() -> {
            setStatus(what + ": " + e.getMessage());
            linkDownUi();
        });
        bt.post(client::close);
    }

    // --- State ------------------------------------------------------------

    private void refreshAll() {
        // Reads all values in one bt task; a link marked down makes this a no-op, which also
        // covers the delayed call from joinWifi.
        if (!connectedUi) return;
        refreshButton.setEnabled(false);
        setStatus("Reading values…");
        bt.post(() -> {
            try {
                // Queries run in sequence; any exception abandons the whole batch, and null
                // results are skipped by the apply methods.
                Integer volume = client.queryVolume();
                Integer bass = client.queryBass();
                Integer eq = client.queryEq();
                Integer power = client.queryPower();
                Integer source = client.querySource();
                String name = client.queryName();
                String firmware = client.queryVersion();
                String ssid = client.queryWifiSsid();
                String ip = client.queryWifiIp();
                ui.post(() -> {
                    applyVolume(volume);
                    applyBass(bass);
                    applyEq(eq);
                    applyPower(power);
                    applySource(source);
                    // The name field is not overwritten while the user is editing it.
                    if (name != null && !nameField.hasFocus()) nameField.setText(name);
                    versionView.setText("Firmware " + (firmware == null ? "—" : firmware));
                    wifiSsid = ssid;
                    wifiIp = ip;
                    // The SSID field is filled only when the speaker reports a non-empty SSID, so
                    // a typed value otherwise survives.
                    if (ssid != null && !ssid.isEmpty()) ssidField.setText(ssid);
                    updateWifiInfo();
                    refreshButton.setEnabled(true);
                    setStatus("Values refreshed");
                });
            } catch (Exception e) {
                // Re-enables the button before btFail resets the remaining controls.
                ui.post(() -> refreshButton.setEnabled(true));
                btFail("Refresh failed", e);
            }
        });
    }

    /**
     * Tries each parser in a fixed order and applies the first non-null result; a frame matching
     * none of them is ignored.
     */
    private void applyPush(byte[] f) {
        // 0x55 0x04 starts an Apple iAP1 frame
        if (f.length >= 2 && f[0] == HarmanSpp.IAP1 && f[1] == 4) {
            setStatus("Apple iAP1 frame received — the BT slot is latched; toggle Bluetooth and reconnect");
            return;
        }
        Integer volume = HarmanSpp.parseVolume(f);
        if (volume != null) {
            applyVolume(volume);
            return;
        }
        Integer bass = HarmanSpp.parseBass(f);
        if (bass != null) {
            applyBass(bass);
            return;
        }
        Integer eq = HarmanSpp.parseEq(f);
        if (eq != null) {
            applyEq(eq);
            return;
        }
        Integer power = HarmanSpp.parsePower(f);
        if (power != null) {
            applyPower(power);
            return;
        }
        Integer source = HarmanSpp.parseSource(f);
        if (source != null) {
            applySource(source);
            return;
        }
        String name = HarmanSpp.parseName(f);
        if (name != null && !nameField.hasFocus()) nameField.setText(name);
    }

    private void applyVolume(Integer v) {
        if (v == null) return;
        applyingRemote = true;
        // While the thumb is dragged it stays put, but the label below still shows the speaker's
        // value.
        if (!volumeTouching) volumeBar.setProgress(v);
        applyingRemote = false;
        volumeLabel.setText("Volume " + v + " / 30");
    }

    private void applyBass(Integer v) {
        if (v == null) return;
        applyingRemote = true;
        bassBar.setProgress(v);
        applyingRemote = false;
        bassLabel.setText("Bass " + v);
    }

    private void applyEq(Integer v) {
        if (v == null) return;
        applyingRemote = true;
        // Code 10 maps to position 1 (Wide); every other code maps to 0 (Normal), e.g. 1 gives 0,
        // 10 gives 1, 5 gives 0.
        eqPosition = v == 10 ? 1 : 0;
        eqSpinner.setSelection(eqPosition);
        applyingRemote = false;
    }

    private void applyPower(Integer v) {
        if (v == null) return;
        // Only 1 reads as on; any other value is shown as standby.
        powerState.setText(v == 1 ? "Power On" : "Power Standby");
    }

    private void applySource(Integer v) {
        if (v == null) return;
        // For example 3 shows "Bluetooth", 7 shows "code 7" and -1 shows "code -1".
        String label = v >= 0 && v < SOURCE_LABELS.length ? SOURCE_LABELS[v] : "code " + v;
        sourceView.setText("Source " + label);
    }

    private void updateWifiInfo() {
        String s = (wifiSsid == null || wifiSsid.isEmpty()) ? "not joined" : wifiSsid;
        String ip = (wifiIp == null || wifiIp.isEmpty()) ? "no IP" : wifiIp;
        wifiInfo.setText("Wi-Fi " + s + " · " + ip);
    }

    // --- Actions ----------------------------------------------------------

    private void sendVolumeNow() {
        // Cancels the pending debounced send so the value isn't sent twice, then sends now;
        // volumeSend still checks applyingRemote and connectedUi.
        ui.removeCallbacks(volumeSend);
        volumeSend.run();
    }

    private void sendBassNow() {
        ui.removeCallbacks(bassSend);
        bassSend.run();
    }

    private void togglePower() {
        // The button is disabled until the result arrives; a failure leaves it to linkDownUi.
        if (!connectedUi) return;
        powerButton.setEnabled(false);
        bt.post(() -> {
            try {
                Integer v = client.togglePower();
                ui.post(() -> {
                    applyPower(v);
                    // A null result means no state was reported back; applyPower ignores it and
                    // the status only confirms the send.
                    setStatus(v == null ? "Power command sent"
                            : (v == 1 ? "Speaker on" : "Speaker in standby"));
                    powerButton.setEnabled(true);
                });
            } catch (Exception e) {
                btFail("Power failed", e);
            }
        });
    }

    private void renameSpeaker() {
        if (!connectedUi) return;
        // Surrounding whitespace is trimmed, and an empty result is rejected before anything is
        // sent.
        final String name = nameField.getText().toString().trim();
        if (name.isEmpty()) {
            setStatus("Type a name first");
            return;
        }
        renameButton.setEnabled(false);
        bt.post(() -> {
            try {
                String confirmed = client.setName(name);
                ui.post(() -> {
                    renameButton.setEnabled(true);
                    // When the speaker confirms no name, the typed name is shown instead.
                    setStatus("Renamed to " + (confirmed == null ? name : confirmed));
                });
            } catch (Exception e) {
                ui.post(() -> renameButton.setEnabled(true));
                btFail("Rename failed", e);
            }
        });
    }

    private void scanWifi() {
        if (!connectedUi) return;
        scanButton.setEnabled(false);
        setStatus("Scanning 2.4 GHz networks…");
        bt.post(() -> {
            try {
                List<HarmanSpp.WifiNetwork> found = client.scanWifi();
                ui.post(() -> {
                    // networks is replaced before the adapter is refilled, so indexes line up for
                    // the selection listener.
                    networks.clear();
                    networks.addAll(found);
                    updatingWifiSpinner = true;
                    wifiAdapter.clear();
                    for (HarmanSpp.WifiNetwork n : found) wifiAdapter.add(n.toString());
                    wifiAdapter.notifyDataSetChanged();
                    updatingWifiSpinner = false;
                    scanButton.setEnabled(true);
                    setStatus(found.isEmpty() ? "No networks found" : "Found " + found.size() + " network(s)");
                });
            } catch (Exception e) {
                ui.post(() -> scanButton.setEnabled(true));
                btFail("Scan failed", e);
            }
        });
    }

    private void joinWifi() {
        if (!connectedUi) return;
        final String ssid = ssidField.getText().toString().trim();
        final String password = passwordField.getText().toString();
        if (ssid.isEmpty()) {
            setStatus("Type or pick an SSID first");
            return;
        }
        int pos = wifiSpinner.getSelectedItemPosition();
        final int enc, auth, wep;
        // The scanned parameters are used only when the selected network's SSID equals the field
        // exactly; a typed or edited SSID gets the fixed values 3, 3 and 0.
        if (pos >= 0 && pos < networks.size() && networks.get(pos).ssid.equals(ssid)) {
            HarmanSpp.WifiNetwork n = networks.get(pos);
            enc = n.enc;
            auth = n.auth;
            wep = n.wep;
        } else {
            enc = 3;
            auth = 3;
            wep = 0;
        }
        joinButton.setEnabled(false);
        setStatus("Sending Wi-Fi credentials…");
        bt.post(() -> {
            try {
                client.joinWifi(ssid, password, enc, auth, wep);
                ui.post(() -> {
                    joinButton.setEnabled(true);
                    setStatus("Credentials sent — the speaker is restarting Wi-Fi");
                    // Reads values again after 6 s; if the link dropped meanwhile, refreshAll does
                    // nothing.
                    ui.postDelayed(this::refreshAll, 6000);
                });
            } catch (Exception e) {
                // A failed join drops the link like any other command failure.
                btFail("Wi-Fi join failed", e);
            }
        });
    }

    @Override
    protected void onDestroy() {
        polling = false;
        // Removes pending debounced sends, queued UI posts and the delayed refresh after a join.
        ui.removeCallbacksAndMessages(null);
        // Closes on the UI thread directly rather than through bt, since the bt thread is being
        // shut down.
        client.close();
        // quitSafely lets tasks already due finish and discards delayed ones, such as a pending
        // poll.
        if (btThread != null) btThread.quitSafely();
        super.onDestroy();
    }

    private void setStatus(String s) {
        statusView.setText(s);
    }

    /**
     * AdapterView.OnItemSelectedListener with onNothingSelected as a no-op.
     */
    private abstract static class SimpleItemSelected implements AdapterView.OnItemSelectedListener {
        /**
         * Subclasses supply only onItemSelected; an empty selection is ignored.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
