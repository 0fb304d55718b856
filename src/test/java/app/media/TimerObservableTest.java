/*
 * Checks TimerObservable's tick schedule on two schedulers. A TestScheduler's clock moves only
 * when the test advances it, so tick times can be checked exactly. The trampoline scheduler runs
 * the periodic work on the subscribing thread. Ticks count up from 0, and disposing the
 * subscription must end them.
 */
package app.media;

import static org.junit.Assert.assertEquals;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimerObservableTest {

    @Test
    public void ticksAfterTheDelayThenEveryPeriodAndStopsOnDispose() {
        TestScheduler scheduler = new TestScheduler();
        TestObserver<Long> observer = new TimerObservable(100, 50, TimeUnit.MILLISECONDS, scheduler).test();

        // Tick 0 falls due at 100 ms, so 99 ms is one millisecond short and nothing may have been
        // emitted yet.
        scheduler.advanceTimeBy(99, TimeUnit.MILLISECONDS);
        observer.assertNoValues();
        // The clock now reads 200 ms. Ticks land at 100, 150 and 200 ms, giving values 0, 1 and 2.
        scheduler.advanceTimeBy(101, TimeUnit.MILLISECONDS);
        observer.assertValues(0L, 1L, 2L);

        observer.dispose();
        // Had disposing not cancelled the schedule, another second would add 20 ticks at 50 ms
        // each.
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS);
        observer.assertValues(0L, 1L, 2L);
    }

    @Test
    public void trampolineTimerStopsWhenTheObserverDisposes() {
        List<Long> ticks = new ArrayList<>();
        // With trampoline the whole run happens inside subscribe. This call returns only after the
        // observer disposes, so the asserts below are reached only if disposing stops the loop.
        new TimerObservable(0, 1, TimeUnit.MILLISECONDS, Schedulers.trampoline()).subscribe(new Observer<Long>() {
            private Disposable disposable;

            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
            }

            @Override
            public void onNext(Long tick) {
                ticks.add(tick);
                if (ticks.size() == 3) {
                    disposable.dispose();
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
        assertEquals(3, ticks.size());
        assertEquals(2L, (long) ticks.get(2));
    }
}
