// Stand-in for RxActivityResult (rx_activity_result2), which no registry serves: starts an intent for
// result from an activity and emits the result once, through the activity's ActivityResultRegistry
// (the activity must be a ComponentActivity; every activity of this app is an AppCompatActivity).
package rx_activity_result2;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;

/**
 * Each subscription to startIntent registers with the activity's result registry under a new
 * numbered key, launches the intent, and in the callback unregisters before emitting one Result
 * and completing.
 */
public final class RxActivityResult {

    private static final AtomicInteger NEXT_KEY = new AtomicInteger();

    private RxActivityResult() {
    }

    public static <T extends Activity> Builder<T> on(T activity) {
        return new Builder<>(activity);
    }

    public static final class Builder<T extends Activity> {
        private final T activity;

        Builder(T activity) {
            this.activity = activity;
        }

        /** Starts the intent when subscribed; emits its result, then completes. */
        public Observable<Result<T>> startIntent(Intent intent) {
            return Observable.create(emitter -> {
                String key = "rx_activity_result2#" + NEXT_KEY.getAndIncrement();
                AtomicReference<ActivityResultLauncher<Intent>> launcher = new AtomicReference<>();
                launcher.set(((ComponentActivity) activity).getActivityResultRegistry()
                        .register(key, new ActivityResultContracts.StartActivityForResult(), result -> {
                            launcher.get().unregister();
                            emitter.onNext(new Result<>(result.getResultCode(), result.getData()));
                            emitter.onComplete();
                        }));
                launcher.get().launch(intent);
            });
        }
    }
}
