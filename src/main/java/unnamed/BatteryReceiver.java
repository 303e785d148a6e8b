package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Records the battery level in percent into the manager's battery buffer on each battery-changed
 * broadcast. One receiver a context: registering again while registered does nothing.
 */
public final class BatteryReceiver extends BroadcastReceiver {
    private static final Map<Context, BatteryReceiver> registered = new WeakHashMap<>();

    private final QuagoManager manager;

    private BatteryReceiver(QuagoManager manager) {
        this.manager = manager;
    }

    public static synchronized void register(Context context, QuagoManager manager) {
        if (registered.containsKey(context)) return;
        BatteryReceiver receiver = new BatteryReceiver(manager);
        registered.put(context, receiver);
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** Does nothing while no receiver is registered. */
    public static synchronized void unregister(Context context) {
        BatteryReceiver receiver = registered.remove(context);
        if (receiver != null) context.unregisterReceiver(receiver);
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
