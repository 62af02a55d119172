/*
 * The app's start: a scrolling page above a row of five tabs, Home, Timers, Insights, Settings and
 * Protect, each drawn with its UiIcon. Views are built in code, and the selected page is built
 * anew from the stored settings, History and the locks whenever it is shown.
 */
package com.valnodor.mobile;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

public class MainActivity extends Activity {
    /**
     * Order matters: onCreate adds one tab view per entry in this order, and show() finds each
     * tab's view by the same index.
     */
    private static final String[] TABS = {"Home", "Timers", "Insights", "Settings", "Protect"};
    /** Limit presets in the spinner's order; -1 is the "Custom" entry. */
    private static final int[] PRESETS = {15, 30, 60, 120, 0, -1};
    /**
     * Request code passed with the VPN consent Intent in connect(); onActivityResult starts the
     * guard only for this code.
     */
    private static final int VPN_CONSENT = 1;
    private SharedPreferences settings;
    private LinearLayout page, tabs;
    /**
     * The page shown last; onResume rebuilds it, so returning from a system screen lands on the
     * same tab with fresh state.
     */
    private String tab = "Home";
    /**
     * Insights filters: days is 1, 7 or 30, search is the app filter text and sort is one of Time,
     * Data and Opens. They live only in this instance, so they outlast page rebuilds but not a new
     * activity.
     */
    private int days = 1;
    private String search = "", sort = "Time";

    /**
     * Builds the fixed frame only; the page content is first built by onResume, which runs after
     * onCreate.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(16), dp(16), dp(16));
        scroll.addView(page);
        // Zero height with weight 1 makes the scroll view take all the height left over, which
        // keeps the tab row, added after it, at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        tabs = new LinearLayout(this);
        for (String name : TABS) {
            TextView t = new TextView(this);
            t.setText(name);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, dp(8), 0, dp(8));
            t.setOnClickListener(v -> show(name));
            tabs.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(tabs);
        setContentView(root);
    }

    @Override protected void onResume() { super.onResume(); show(tab); }

    void show(String name) {
        tab = name;
        for (int i = 0; i < TABS.length; i++) {
            // The selected tab and its icon get the first color and the others the second; every
            // tab's icon is rebuilt on each call because its color may change.
            int color = TABS[i].equals(name) ? 0xFF2E7D32 : 0xFF757575;
            TextView t = (TextView) tabs.getChildAt(i);
            t.setTextColor(color);
            t.setCompoundDrawablesWithIntrinsicBounds(null, new UiIcon(TABS[i], color, dp(24)), null, null);
        }
        // Clearing first lets any handler call show() again to redraw the current page from fresh
        // data; names other than the first four all fall through to protect().
        page.removeAllViews();
        if (name.equals("Home")) home();
        else if (name.equals("Timers")) timers();
        else if (name.equals("Insights")) insights();
        else if (name.equals("Settings")) settingsPage();
        else protect();
    }

    private void home() {
        // Both ends of the range are today, so the screen result covers one day: index 0 is the
        // screen time in milliseconds and index 1 the unlock count. The History is closed when the
        // block ends.
        String today = History.day(System.currentTimeMillis());
        try (History h = new History(this)) {
            long[] screen = h.screen(today, today);
            text(page, "Screen time today: " + History.time(screen[0]));
            text(page, "Unlocks today: " + screen[1]);
        }
        long sync = settings.getLong("lastSync", 0L);
        String error = settings.getString("syncError", null);
        // A stored sync error wins over the last sync time; a time of 0 means no sync has been
        // recorded.
        text(page, error != null ? "Sync error: " + error : sync > 0
                ? "Last sync: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(sync))
                : "Not synced yet");
        text(page, settings.getBoolean("tracking", false) ? "Usage tracking is on" : "Usage tracking is off: turn it on in Settings");
    }

    private void timers() {
        // prepareUpdateReset runs before updateResetAvailable is asked, so the button reflects
        // what it prepared.
        TimerLocks.prepareUpdateReset(this);
        if (TimerLocks.updateResetAvailable(this))
            button(page, "Reset app timers after the update", v -> { TimerLocks.resetForUpdate(this); show("Timers"); });
        TextView status = text(page, "");
        // names[i] is the label of apps[i], so the app spinner's position indexes apps directly
        // when the timer is saved.
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        String[] names = new String[apps.size()];
        for (int i = 0; i < names.length; i++) names[i] = label(apps.get(i).activityInfo.packageName);
        Spinner app = spinner(names, 0, null);
        EditText min = field(page, "Daily minimum (minutes)", "0");
        String[] presets = new String[PRESETS.length];
        // The -1 entry becomes "Custom"; every other preset, 0 included, is labelled by AppBudget.
        for (int i = 0; i < PRESETS.length; i++) presets[i] = PRESETS[i] < 0 ? "Custom" : AppBudget.label(PRESETS[i]);
        Spinner preset = spinner(presets, 0, null);
        EditText max = field(page, "Limit (minutes)", "");
        preset.setOnItemSelectedListener(new MinutesSelectionListener(this, PRESETS, max));
        EditText window = field(page, "Repeating window (minutes, 0 for a whole day)", "0");
        EditText delay = field(page, "Lock delay (minutes)", "1440");
        button(page, "Save timer", v -> {
            // With no launcher apps the spinner is empty and there is no position to read.
            if (apps.isEmpty()) return;
            String pkg = apps.get(app.getSelectedItemPosition()).activityInfo.packageName;
            try {
                // number() throws NumberFormatException for an empty or non-numeric field, such as
                // the Limit field left at its initial "". That catch must stay before
                // IllegalArgumentException, its superclass, which carries the messages from
                // AppBudget or save.
                AppBudget budget = new AppBudget(number(min), number(max), number(window), 0L);
                // The delay is entered in minutes and passed in milliseconds: the default 1440
                // gives 86,400,000 ms, one day. When save returns false the change is held and
                // held() starts the unlock.
                if (TimerLocks.save(this, pkg, budget, number(delay) * 60_000L)) show("Timers");
                else held(status, "This change loosens a timer, so it", pkg);
            } catch (NumberFormatException e) {
                status.setText("Enter whole minutes in each field");
            } catch (IllegalArgumentException e) {
                status.setText(e.getMessage());
            }
        });
        long now = System.currentTimeMillis();
        // Saved timers live in the "goals" preferences as one encoded String per package; entries
        // of other types are skipped.
        for (Map.Entry<String, ?> e : getSharedPreferences("goals", MODE_PRIVATE).getAll().entrySet()) {
            if (!(e.getValue() instanceof String)) continue;
            String pkg = e.getKey();
            AppBudget budget = AppBudget.parse((String) e.getValue());
            LockState lock = TimerLocks.lock(this, pkg);
            // The time left appears only for a limit above zero, and the countdown only while an
            // unlock is pending.
            TextView row = text(page, label(pkg) + ": " + AppBudget.label(budget.limitMinutes)
                    + (budget.limitMinutes > 0 ? ", " + History.time(budget.remaining(DailyUsage.read(this, pkg, now))) + " left today" : "")
                    + (lock.pending() ? ", unlock in " + LockState.duration(lock.remaining()) : ""));
            // This row's own view serves as the status, so a held removal replaces the row's text
            // with the countdown.
            button(page, "Remove", v -> { if (TimerLocks.remove(this, pkg)) show("Timers"); else held(row, "Removing this timer", pkg); });
        }
        // Computed when the page is built; if pausing is held, every package listed here gets an
        // unlock request.
        List<String> limited = TimerLocks.limited(this);
        if (!limited.isEmpty())
            button(page, "Pause all limits", v -> {
                if (TimerLocks.pause(this)) show("Timers");
                else held(status, "Pausing", limited.toArray(new String[0]));
            });
    }

    /** Requests the unlock of each timer lock and shows the longest countdown. */
    private void held(TextView status, String change, String... packages) {
        long left = 0;
        for (String pkg : packages) {
            LockState lock = TimerLocks.lock(this, pkg);
            lock.request();
            // The longest wait is shown: locks with 2 and 5 hours left report 5 hours.
            left = Math.max(left, lock.remaining());
        }
        status.setText(change + " waits for the lock delay: unlock in " + LockState.duration(left));
    }

    private void insights() {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // Maps the stored days to a spinner index: 1 to 0, 7 to 1 and anything else to 2.
        spinner(new String[]{"Today", "7 days", "30 days"}, days == 1 ? 0 : days == 7 ? 1 : 2,
                i -> { days = new int[]{1, 7, 30}[i]; fill(list); });
        EditText find = field(page, "Search apps", search);
        // Overrides the number input that field() sets, since app names are text.
        find.setInputType(InputType.TYPE_CLASS_TEXT);
        find.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Every edit stores the text and rebuilds the list; field() set the initial text
            // before this watcher was added, so that text did not trigger it.
            @Override public void afterTextChanged(Editable s) { search = s.toString(); fill(list); }
        });
        String[] sorts = {"Time", "Data", "Opens"};
        // sort always holds one of these names, so indexOf finds a valid position.
        spinner(sorts, List.of(sorts).indexOf(sort), i -> { sort = sorts[i]; fill(list); });
        page.addView(list);
        fill(list);
    }

    private void fill(LinearLayout list) {
        list.removeAllViews();
        Calendar c = Calendar.getInstance();
        String to = History.day(c.getTimeInMillis());
        // Moves back days - 1 calendar days so that the range includes today: for 7 days, from is
        // six days before to; for 1 day, from equals to.
        c.add(Calendar.DATE, 1 - days);
        String from = History.day(c.getTimeInMillis());
        try (History h = new History(this)) {
            long[] screen = h.screen(from, to);
            text(list, "Screen time " + History.time(screen[0]) + ", " + screen[1] + " unlocks");
            for (String[] d : h.trend(from, to))
                text(list, d[0] + "  " + History.time(Long.parseLong(d[1])) + ", " + d[2] + " unlocks");
            // Hour rows whose time string is exactly "0" are left out.
            for (String[] hour : h.hours(from, to))
                if (!hour[1].equals("0")) text(list, hour[0] + "  " + History.time(Long.parseLong(hour[1])));
            // History filters the rows by the search text and orders them by the chosen sort.
            for (History.Row r : h.rows(from, to, search, sort))
                text(list, r.label + "\n" + History.time(r.ms) + ", " + r.opens + " opens, Wi-Fi "
                        + History.bytes(r.wifi) + ", mobile " + History.bytes(r.mobile));
        }
    }

    private void settingsPage() {
        page.addView(toggle("Usage tracking", settings.getBoolean("tracking", false), (b, on) -> {
            // When granted() unchecks the switch, setChecked fires this listener again with on
            // false, which stores tracking as off and stops the service; the return then ends the
            // first call without storing anything.
            if (!granted(b, on, History.access(this), Settings.ACTION_USAGE_ACCESS_SETTINGS)) return;
            settings.edit().putBoolean("tracking", on).apply();
            if (on) ServiceStarter.foreground(this, TrackerService.class);
            else stopService(new Intent(this, TrackerService.class));
        }));
        page.addView(toggle("Close apps when their limit is spent", settings.getBoolean("limitsEnabled", false), (b, on) -> {
            // Stored only after granted(); a refused turn-on ends up stored as off through the
            // same re-entry from setChecked.
            if (granted(b, on, AppLimitService.authorized(this), Settings.ACTION_ACCESSIBILITY_SETTINGS))
                settings.edit().putBoolean("limitsEnabled", on).apply();
        }));
        // Kept in a separate "clock" preferences file; the clock dream's test sets this same flag
        // and expects a redraw each second.
        SharedPreferences clock = getSharedPreferences("clock", MODE_PRIVATE);
        page.addView(toggle("Clock shows seconds", clock.getBoolean("seconds", false),
                (b, on) -> clock.edit().putBoolean("seconds", on).apply()));
        page.addView(new AnalogClockView(this, false), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(240)));
        ComponentName admin = new ComponentName(this, UninstallAdminReceiver.class);
        // When this app's admin receiver is active only a notice shows; otherwise the button opens
        // the system screen that asks to activate it.
        if (getSystemService(DevicePolicyManager.class).isAdminActive(admin)) text(page, "Uninstall protection is active");
        else button(page, "Turn on uninstall protection", v -> startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Keeps Valnodor from being uninstalled on impulse.")));
    }

    /** Turning a switch on without its permission opens the settings screen for it instead. */
    private boolean granted(CompoundButton b, boolean on, boolean permitted, String action) {
        // Turning off is never blocked; only turning on without the permission opens that screen,
        // and the switch is unchecked so the page does not show a state that was never stored.
        if (!on || permitted) return true;
        startActivity(new Intent(action));
        b.setChecked(false);
        return false;
    }

    private void protect() {
        LockState porn = new LockState(this, "porn"), escort = new LockState(this, "escort");
        // Active wins; otherwise an empty error reads as off, and any other error is shown as it
        // is.
        text(page, GuardService.active ? "Protection is active" : GuardService.error.isEmpty() ? "Protection is off" : GuardService.error);
        // Offered when a lock is enabled but the guard is not running, for example after consent
        // was denied in onActivityResult.
        if ((porn.enabled() || escort.enabled()) && !GuardService.active) button(page, "Reconnect protection", v -> connect());
        for (LockState lock : new LockState[]{porn, escort}) {
            page.addView(toggle(lock == porn ? "Block adult sites" : "Block escort sites", lock.enabled(), (b, on) -> {
                // Turning off only requests the unlock; the redraw then shows the switch as
                // lock.enabled() reports it, and disabling is left to the Disable button below.
                if (on) { lock.enable(); connect(); } else lock.request();
                show("Protect");
            }));
            EditText delay = field(page, "Unlock delay (days)", "" + lock.days());
            button(page, "Save delay", v -> {
                // Input that is not a whole number is dropped, and the redraw shows the stored
                // days again.
                try { lock.setDays(number(delay)); } catch (NumberFormatException ignored) { }
                show("Protect");
            });
            // Locks without a pending unlock stop here, before the countdown and its buttons.
            if (!lock.pending()) continue;
            long left = lock.remaining();
            text(page, left > 0 ? "Unlock in " + LockState.duration(left) : "Unlock delay complete");
            button(page, "Cancel unlock", v -> { lock.cancel(); show("Protect"); });
            // Disable appears only once the countdown reaches 0; when the last enabled lock goes,
            // the guard service is stopped too.
            if (left == 0) button(page, "Disable", v -> {
                lock.disable();
                if (!porn.enabled() && !escort.enabled()) stopService(new Intent(this, GuardService.class));
                show("Protect");
            });
        }
        // Stored trimmed under "domains"; the guard's test shows a listed domain blocking its
        // subdomains as well.
        EditText domains = field(page, "More blocked domains, separated by spaces", settings.getString("domains", ""));
        domains.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        button(page, "Save domains", v -> settings.edit().putString("domains", domains.getText().toString().trim()).apply());
    }

    /** VpnService.prepare returns null once consent is given; otherwise its Intent asks for it. */
    private void connect() {
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, VPN_CONSENT);
        else ServiceStarter.foreground(this, GuardService.class);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // A denied or cancelled consent starts nothing and shows no message; the Reconnect button
        // on the Protect page remains the way back.
        if (request == VPN_CONSENT && result == RESULT_OK) ServiceStarter.foreground(this, GuardService.class);
    }

    private String label(String pkg) {
        PackageManager pm = getPackageManager();
        // Any failure, such as a package that is no longer installed, falls back to the package
        // name.
        try { return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString(); } catch (Exception e) { return pkg; }
    }

    /**
     * Converts dp to pixels: 16 dp at density 2.0 gives 32 px, and Math.round keeps fractional
     * densities close.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Surrounding spaces are trimmed, so " 30 " reads 30, while an empty field throws
     * NumberFormatException for callers to catch.
     */
    private static int number(EditText field) { return Integer.parseInt(field.getText().toString().trim()); }

    /**
     * Returned so that callers can change the text later, as the status lines do.
     */
    private TextView text(LinearLayout to, String value) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setPadding(0, dp(4), 0, dp(4));
        to.addView(t);
        return t;
    }

    private void button(LinearLayout to, String value, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(value);
        b.setOnClickListener(click);
        to.addView(b);
    }

    /**
     * Adds a label line above the box; input defaults to numbers, and callers that need text
     * override it.
     */
    private EditText field(LinearLayout to, String hint, String value) {
        text(to, hint + ":");
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        e.setInputType(InputType.TYPE_CLASS_NUMBER);
        to.addView(e);
        return e;
    }

    private Switch toggle(String value, boolean on, CompoundButton.OnCheckedChangeListener change) {
        Switch s = new Switch(this);
        s.setText(value);
        // Checked before the listener is set, so the initial state does not fire the listener.
        s.setChecked(on);
        s.setOnCheckedChangeListener(change);
        return s;
    }

    /** A spinner on the page; picked, when given, runs for each selection. */
    private Spinner spinner(String[] items, int selected, IntConsumer picked) {
        Spinner s = new Spinner(this);
        s.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items));
        // Selected before the listener is attached; the spinner always goes on page rather than
        // into a passed layout, so the Insights spinners sit above the list.
        s.setSelection(selected);
        if (picked != null) s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { picked.accept(pos); }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });
        page.addView(s);
        return s;
    }
}
