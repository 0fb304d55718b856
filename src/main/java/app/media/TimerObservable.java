/*
 * Observable that, for each subscriber, emits 0, 1, 2 and so on: first after initialDelay, then
 * every period in unit on the given scheduler. It never completes. Each subscription gets its own
 * TimerEmitter, which is both the periodic task and the Disposable handed to the observer. The
 * emitter keeps the scheduled task in its AtomicReference, so disposing the emitter cancels the
 * schedule.
 */
package app.media;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.schedulers.TrampolineScheduler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class TimerObservable extends Observable<Long> {
    final long initialDelay;
    final long period;
    final TimeUnit unit;
    final Scheduler scheduler;

    public TimerObservable(long initialDelay, long period, TimeUnit unit, Scheduler scheduler) {
        this.initialDelay = initialDelay;
        this.period = period;
        this.unit = unit;
        this.scheduler = scheduler;
    }

    @Override
    public void subscribeActual(Observer<? super Long> observer) {
        TimerEmitter timerEmitter = new TimerEmitter(observer);
        // onSubscribe comes first, so the observer may dispose before any tick is scheduled;
        // setOnce then disposes the task as soon as it is stored.
        observer.onSubscribe(timerEmitter);

        Scheduler scheduler = this.scheduler;
        // The trampoline scheduler runs work on the calling thread, so the worker is stored in the
        // emitter before scheduling; without that, dispose could not reach the schedule while it
        // runs.
        if (scheduler instanceof TrampolineScheduler) {
            Scheduler.Worker worker = scheduler.createWorker();
            timerEmitter.setDisposable(worker);
            worker.schedulePeriodically(timerEmitter, this.initialDelay, this.period, this.unit);
        } else {
            timerEmitter.setDisposable(scheduler.schedulePeriodicallyDirect(timerEmitter, this.initialDelay, this.period, this.unit));
        }
    }

    static final class TimerEmitter extends AtomicReference<Disposable> implements Disposable, Runnable {
        private static final long serialVersionUID = 346773832286157679L;

        final Observer<? super Long> observer;

        long tick;

        TimerEmitter(Observer<? super Long> observer) {
            this.observer = observer;
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return get() == DisposableHelper.DISPOSED;
        }

        public void setDisposable(Disposable d) {
            // DisposableHelper.setOnce stores d only once; if the emitter was already disposed, d
            // is disposed right away.
            DisposableHelper.setOnce(this, d);

        }

        @Override
        public void run() {
            // Ticks count from 0 for each subscription and are no longer sent once the emitter is
            // disposed.
            if (get() != DisposableHelper.DISPOSED) {
                observer.onNext(tick++);
            }
        }
    }
}
