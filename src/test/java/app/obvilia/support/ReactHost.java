/*
 * Stands in for the React Native app that hosts the module: its runtime (JavaScript engine and
 * native bridge) can't run here, and Robolectric stands in for Android. It builds the
 * ReactApplicationContext, loads the module through ObviliaSupportPackage, resumes an activity,
 * starts each service the module asks Android to start, and collects the events sent to JS.
 */
package app.obvilia.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public class ReactHost {

    /** The notificationData that JS hands to compressVideo. */
    public static final ReadableMap NOTIFICATION_DATA = JavaOnlyMap.of(
            "channelID", "compression", "progressTitle", "Compressing", "errorTitle", "Compression failed");

    /** Each event sent to JS, as {event name, payload}. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();
    public final List<Service> services = new ArrayList<>();
    public final Application application = RuntimeEnvironment.getApplication();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final ReactApplicationContext context = new ReactApplicationContext(application) {
        @Override
        public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
            DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> events.add(new Object[] {name, data});
            return jsInterface.cast(emitter);
        }
    };
    public final List<NativeModule> modules = new ObviliaSupportPackage().createNativeModules(context);
    public final ObviliaSupportModule module = (ObviliaSupportModule) modules.get(0);
    /** Whether runUntil starts the services the module asked for, as Android would. */
    public boolean startServices = true;

    public ReactHost() {
        context.onHostResume(activity);
    }

    /** A Promise as JS holds it: settles with the method's name ("resolve" or "reject") and its arguments. */
    public static Promise promise(CompletableFuture<List<Object>> settled) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> {
                    List<Object> result = new ArrayList<>(Arrays.asList(args));
                    result.add(0, method.getName());
                    settled.complete(result);
                    return null;
                });
    }

    /** Runs Android's main looper, and the services the module starts, until done holds. */
    public void runUntil(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out; events so far: " + events.stream().map(Arrays::toString).toList());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = startServices ? shadowOf(application).getNextStartedService() : null;
            if (started != null) {
                Class<? extends Service> serviceClass = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                services.add(Robolectric.buildService(serviceClass, started).create().startCommand(0, services.size() + 1).get());
            }
            Thread.sleep(10);
        }
    }
}
