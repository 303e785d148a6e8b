package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Records the battery level in percent into the manager's battery buffer on each battery-changed
 * broadcast. One receiver at a time: registering again while registered does nothing.
 */
public final class BatteryReceiver extends BroadcastReceiver {
    private static BatteryReceiver registered;

    private final QuagoManager manager;

    private BatteryReceiver(QuagoManager manager) {
        this.manager = manager;
    }

    public static synchronized void register(Context context, QuagoManager manager) {
        if (registered != null) return;
        registered = new BatteryReceiver(manager);
        context.registerReceiver(registered, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** Does nothing while no receiver is registered. */
    public static synchronized void unregister(Context context) {
        if (registered == null) return;
        context.unregisterReceiver(registered);
        registered = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        DataManager dataManager = manager.dataManager;
        if (level < 0 || scale <= 0 || dataManager == null) return;
        dataManager.recordValue(dataManager.batteryBuffer, level * 100f / scale);
    }
}
