package com.ixralia.asiangamemeraihbintang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android host's part under Robolectric: binds the services the screens bind, runs the
 * services they start (an IntentService instance goes once it stops itself), runs AsyncTasks and
 * delivers what the loopers hold, until nothing is left to do.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private final ArrayList<Intent> bindIntents = new ArrayList<>();
    private int startId;

    Host() {
        // Statics outlive a test in Robolectric's shared class loader: an earlier test's receivers,
        // playlist, player and cache maps go, as they would with a new app process.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioService.class, "runningService", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio382714_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        bindable(new Intent("com.ixralia.asiangamemeraihbintang.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /**
     * Robolectric lists a bind among the started services; a bind starts no command.
     */
    private boolean isBindIntent(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private void bindable(Intent intent) {
        bindIntents.add(intent);
        ComponentName component = intent.getComponent();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                service(component.getClassName()).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
            services.put(className, controller);
        }
        return (T) controller.get();
    }

    /**
     * Records the local broadcasts with these actions, in order.
     */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * The titles of the audio screen's rows, once the list is laid out on a phone-sized screen.
     */
    static List<String> rowTitles(Activity screen) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < rows.getChildCount(); row++) {
            titles.add(((TextView) rows.getChildAt(row).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Runs until no service start, task or message is left.
     */
    void settle() {
        for (boolean busy = true; busy; ) {
            busy = false;
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isPaused()) {
                    shadowOf(looper).idle();
                }
            }
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                if (controller.get() instanceof IntentService && shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    it.remove();
                }
            }
            for (Runnable task; (task = tasks.poll()) != null; busy = true) {
                task.run();
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                if (!isBindIntent(intent)) {
                    service(intent.getComponent().getClassName());
                    services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
                }
            }
            ShadowLooper.idleMainLooper();
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }
}
