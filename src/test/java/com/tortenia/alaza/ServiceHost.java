/*
 * The script path given to main reaches the JUnit test run through a system property, because the
 * Robolectric runner, not main, creates the host. run turns each script line into an intent and
 * calls start, which is deliver followed by settle. deliver creates a service on first use and
 * caches it per class, and each creation calls listen to widen the recorder's filter. Everything
 * the recorder hears goes into broadcasts, which tests read through received. Tests call start
 * directly rather than run, so print stays false for them.
 */
package com.tortenia.alaza;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, and the tests' host: plays Android's part for the app's services under Robolectric.
 * Each intent goes to its service as Android delivers it (the service created once, then
 * onStartCommand); every intent the app starts with startService or startForegroundService is
 * handed on the same way; the loopers and background work run until all is idle. Every local
 * broadcast is kept and, in a run from the command line, printed with its extras.
 *
 * Input, one line each: "push LOCAL_FILE NAME" copies a file into the app's files folder, and
 * "SERVICE ACTION [EXTRA=VALUE ...]" starts a service. A value true or false is a boolean, 12 an
 * int, 12L a long, @android:array/x a resource id, anything else a string.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, kept for the host's life, so later intents reach the same
     * service object as on a device.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Every broadcast action heard so far, sorted; it grows as services are created, and the
     * recorder is re-registered with all of it each time.
     */
    private final Set<String> actions = new TreeSet<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
            if (print)
            {
                System.out.println(describe(intent));
            }
        }
    };
    /**
     * Pre-incremented in deliver, so start ids run 1, 2, 3 over the whole host, shared across all
     * services.
     */
    private int startId;
    boolean print;
    final List<Intent> broadcasts = new ArrayList<>();

    /**
     * A new host is a new process: the local broadcasts of an earlier one do not reach it.
     */
    public ServiceHost()
    {
        // Clearing the singleton makes the next getInstance build a manager with no receivers
        // registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    public static void main(String[] args)
    {
        // The Robolectric runner builds the test instance, so the path goes through a system
        // property rather than a constructor argument.
        System.setProperty("host.input", args[0]);
        Result result = new JUnitCore().run(Request.method(ServiceHost.class, "run"));
        for (Failure failure : result.getFailures())
        {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when run finished without any failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception
    {
        print = true;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.input"))))
        {
            // A blank line trims to an empty string, which splits into one empty word, so it is
            // skipped along with # comment lines.
            String[] words = line.trim().split("\\s+");
            if ((words[0].length() == 0) || words[0].startsWith("#"))
            {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("push"))
            {
                // Copies into the folder that getFileStreamPath and openFileInput use, overwriting
                // any earlier push of the same name.
                Files.copy(Paths.get(words[1]), app.getFileStreamPath(words[2]).toPath(), StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            // The first word is a simple class name in this package and the second is the action;
            // the class must be a Service for deliver to accept it.
            Intent intent = new Intent(words[1]).setClassName(app, "com.tortenia.alaza." + words[0]);
            for (int ndx = 2; ndx < words.length; ndx++)
            {
                // The name ends at the first '=', so a value may itself contain '='. A word with
                // no '=' makes indexOf return -1, and substring then throws.
                String name = words[ndx].substring(0, words[ndx].indexOf('='));
                String value = words[ndx].substring(name.length() + 1);
                if (value.equals("true") || value.equals("false"))
                {
                    intent.putExtra(name, Boolean.parseBoolean(value));
                }
                else if (value.matches("-?\\d+"))
                {
                    intent.putExtra(name, Integer.parseInt(value));
                }
                else if (value.matches("-?\\d+L"))
                {
                    intent.putExtra(name, Long.parseLong(value.substring(0, value.length() - 1)));
                }
                else if (value.startsWith("@"))
                {
                    // With null type and package, getIdentifier needs the full package:type/name
                    // form after the @, as in @android:array/phoneTypes. An unknown name gives 0.
                    intent.putExtra(name, app.getResources().getIdentifier(value.substring(1), null, null));
                }
                else
                {
                    intent.putExtra(name, value);
                }
            }
            start(intent);
        }
    }

    static String describe(Intent intent)
    {
        StringBuilder text = new StringBuilder(intent.getAction());
        Bundle extras = intent.getExtras();
        // Keys are sorted so printed output stays in a stable order; an intent with no extras
        // prints only its action.
        for (String key : (extras == null) ? new TreeSet<String>() : new TreeSet<>(extras.keySet()))
        {
            // For example, action A with extras Y=2 and X=1 prints A, then a line "    X=1", then
            // "    Y=2".
            text.append("\n    ").append(key).append('=').append(extras.get(key));
        }
        return text.toString();
    }

    /**
     * Delivers the intent, then all it leads to, until everything is idle.
     */
    void start(Intent intent) throws Exception
    {
        deliver(intent);
        settle();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        Service service = services.get(type);
        if (service == null)
        {
            // create() runs the service's onCreate before its first onStartCommand, as Android
            // does.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            // listen runs after onCreate, so receivers the service registered there already show
            // up in the manager's actions.
            listen(type);
        }
        return (T) service;
    }

    void deliver(Intent intent) throws Exception
    {
        ComponentName component = intent.getComponent();
        Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
        // Flags are 0, and the value onStartCommand returns is ignored.
        service(type).onStartCommand(intent, 0, ++startId);
    }

    /**
     * Listens to the broadcasts the class names and to every action a receiver listens to.
     */
    private void listen(Class<?> type)
    {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        for (Field field : type.getDeclaredFields())
        {
            // Static String fields named BROADCAST_ are taken as the broadcast actions the service
            // sends.
            if (Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("BROADCAST_") && (field.getType() == String.class))
            {
                actions.add((String) ReflectionHelpers.getStaticField(field));
            }
        }
        // Adds every action that some receiver is registered for, read from the manager's internal
        // map.
        actions.addAll(ReflectionHelpers.<Map<String, ?>>getField(manager, "mActions").keySet());
        // Unregistering first keeps the recorder registered only once, so no broadcast is recorded
        // twice.
        manager.unregisterReceiver(recorder);
        IntentFilter filter = new IntentFilter();
        // An IntentFilter rejects intents carrying categories it lacks, so adding DEFAULT lets
        // broadcasts with that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
        {
            filter.addAction(action);
        }
        manager.registerReceiver(recorder, filter);
    }

    void settle() throws Exception
    {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Stops only after three passes in a row find nothing to do. Any work in a pass resets the
        // count, since it may have queued more work for a step already passed.
        for (int quiet = 0; quiet < 3; )
        {
            boolean busy = false;
            Intent next;
            // Robolectric holds intents the app starts instead of running them; each one is
            // removed here and delivered in order.
            while ((next = shadowOf(app).getNextStartedService()) != null)
            {
                deliver(next);
                busy = true;
            }
            // Each IntentService has its own worker looper, which must be idled before its queued
            // intents are handled.
            for (Service service : new ArrayList<>(services.values()))
            {
                if (service instanceof IntentService)
                {
                    shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
                }
            }
            // AsyncTask work runs on real pool threads, so this polls every 5 ms until no task is
            // active or queued.
            while ((tasks.getActiveCount() > 0) || !tasks.getQueue().isEmpty())
            {
                Thread.sleep(5);
                busy = true;
            }
            // The pass counts as busy if the main looper had anything pending before it was idled.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /**
     * The broadcasts of that action so far.
     */
    List<Intent> received(String action)
    {
        // Matches the action exactly and keeps arrival order; each call returns a new list, empty
        // when none matched.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts)
        {
            if (action.equals(intent.getAction()))
            {
                found.add(intent);
            }
        }
        return found;
    }
}
