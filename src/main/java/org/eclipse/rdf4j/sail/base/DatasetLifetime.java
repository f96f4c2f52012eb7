/*
 * Ties the disposal of a dataset to a reference count that starts at one for the dataset itself.
 * `close` gives up that first count, `call` holds a count while an operation runs, and `open`
 * gives each non-empty cursor its own count, which a `RetainedCursor` holds until it closes. When
 * the count falls to zero, `dispose` runs with the abandoned flag recorded by `close`. After
 * `cursorsCloseBeforeOwner`, `open` stops counting cursors and hands them back unwrapped.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.iteration.AbstractCloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.EmptyIteration;
import org.eclipse.rdf4j.common.iteration.IndexReportingIterator;

/**
 * Owns the lifecycle of a {@link SailDataset} and all cursors derived from it.
 *
 * <p>Retained cursors count as owners, so the dataset is not disposed underneath an active cursor.
 */
final class DatasetLifetime {
    /**
     * Runs when the owner count reaches zero and receives the flag given to the first `close`
     * call.
     */
    private final Consumer<Boolean> dispose;
    /**
     * The initial 1 is the dataset's own share, which only the first `close` gives back; each
     * running `call` and each retained cursor adds one more.
     */
    private final AtomicInteger owners = new AtomicInteger(1);
    /**
     * Makes `close` release the initial share at most once, and blocks new acquisitions even while
     * cursors still hold counts.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Volatile because the last release, and with it `dispose`, may happen on a cursor's thread
     * after `close` has returned.
     */
    private volatile boolean abandoned;
    private volatile boolean retainCursors = true;

    DatasetLifetime(Consumer<Boolean> dispose) {
        this.dispose = dispose;
    }

    /**
     * Loops on compare-and-set so that concurrent acquirers never lose an increment.
     * `Math.addExact` throws `ArithmeticException` rather than wrapping past `Integer.MAX_VALUE`.
     * For example, with owners = 3 (the dataset plus two cursors) and `closed` set, this throws
     * even though the count is non-zero.
     */
    private void acquire() {
        int current;
        do {
            current = owners.get();
            // Reject acquisition once the owner is closed or fully released.
            if (closed.get() || current == 0) {
                throw new IllegalStateException("The dataset owner is closed");
            }
        } while (!owners.compareAndSet(current, Math.addExact(current, 1)));
    }

    private void release() {
        int remaining = owners.decrementAndGet();
        // A negative count means more releases than acquisitions. The count is restored to zero so
        // that `dispose`, which already ran at zero, is not triggered again.
        if (remaining < 0) {
            owners.incrementAndGet();
            throw new IllegalStateException("Dataset ownership underflow");
        }
        if (remaining == 0) {
            dispose.accept(abandoned);
        }
    }

    /**
     * Declares that the owning dataset closes before its cursors.
     *
     * <p>Cursors opened afterwards are returned as they are and do not keep this lifetime open; opening a cursor is
     * rejected once the dataset lifetime is closed.
     */
    void cursorsCloseBeforeOwner() {
        retainCursors = false;
    }

    /**
     * Repeated calls return without releasing anything. With owners = 2 (one open cursor), the
     * first call drops the count to 1, and disposal waits until that cursor closes.
     */
    void close(boolean abandon) {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Written before `release` so that a `dispose` triggered right here, or later by the last
        // cursor, sees this value.
        abandoned = abandon;
        release();
    }

    <T> T call(Supplier<T> operation) {
        // The count is held for the whole operation, so the dataset cannot be disposed while it
        // runs. A failure from releasing is attached to the operation's failure instead of
        // replacing it.
        acquire();
        Throwable primary = null;
        try {
            return operation.get();
        } catch (RuntimeException | Error failure) {
            primary = failure;
            throw failure;
        } finally {
            release(primary);
        }
    }

    <T> CloseableIteration<? extends T> open(Supplier<CloseableIteration<? extends T>> operation) {
        // Pass-through mode: the cursor takes no share, so it may outlive disposal, and only a
        // closed lifetime is rejected.
        if (!retainCursors) {
            if (closed.get()) {
                throw new IllegalStateException("The dataset owner is closed");
            }
            return operation.get();
        }
        // On success, this share passes to the `RetainedCursor` and is given back in its
        // `handleClose`.
        acquire();
        CloseableIteration<? extends T> cursor = null;
        try {
            cursor = operation.get();
            if (!(cursor instanceof EmptyIteration)) {
                return new RetainedCursor<>(cursor);
            }
        } catch (RuntimeException | Error failure) {
            // A cursor exists here only if the failure came after `operation` returned, so it is
            // closed before the share is released.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (RuntimeException | Error cleanup) {
                    // `addSuppressed` refuses self-suppression, hence the identity check.
                    if (cleanup != failure) {
                        failure.addSuppressed(cleanup);
                    }
                }
            }
            release(failure);
            throw failure;
        }
        // Empty cursors have nothing to protect for their lifetime.
        release();
        return cursor;
    }

    /**
     * If the release fails while an earlier failure is already on its way out, the release failure
     * is suppressed into it. Otherwise the release failure is thrown.
     */
    private void release(Throwable primary) {
        try {
            release();
        } catch (RuntimeException | Error failure) {
            if (primary == null) {
                throw failure;
            }
            if (primary != failure) {
                primary.addSuppressed(failure);
            }
        }
    }

    /**
     * Holds exactly one owner share, which is released the first time the cursor closes, whether
     * by explicit close, by exhaustion or by a failure.
     */
    private final class RetainedCursor<T> extends AbstractCloseableIteration<T>
            implements IndexReportingIterator, CooperativeCancellation {
        private final CloseableIteration<? extends T> delegate;
        private final AtomicBoolean released = new AtomicBoolean();

        private RetainedCursor(CloseableIteration<? extends T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean requestCancellation() {
            // Once the share is released, cancellation is no longer forwarded and this reports
            // false.
            return !released.get() && CooperativeCancellation.forward(delegate);
        }

        @Override
        public String getIndexName() {
            return delegate instanceof IndexReportingIterator reporter ? reporter.getIndexName() : null;
        }

        @Override
        public long getSourceRowsScannedActual() {
            // -1 means the delegate does not report row counts.
            return delegate instanceof IndexReportingIterator reporter
                    ? reporter.getSourceRowsScannedActual()
                    : -1;
        }

        @Override
        public long getSourceRowsMatchedActual() {
            return delegate instanceof IndexReportingIterator reporter
                    ? reporter.getSourceRowsMatchedActual()
                    : -1;
        }

        @Override
        public long getSourceRowsFilteredActual() {
            return delegate instanceof IndexReportingIterator reporter
                    ? reporter.getSourceRowsFilteredActual()
                    : -1;
        }

        @Override
        public boolean hasNext() {
            if (isClosed()) {
                return false;
            }
            try {
                if (delegate.hasNext()) {
                    return true;
                }
                // Closing on exhaustion gives back the share even if the caller never closes the
                // cursor.
                close();
                return false;
            } catch (RuntimeException | Error failure) {
                closeAfter(failure);
                throw failure;
            }
        }

        @Override
        public T next() {
            if (isClosed()) {
                throw new NoSuchElementException("The iteration has been closed");
            }
            try {
                return delegate.next();
            } catch (RuntimeException | Error failure) {
                closeAfter(failure);
                throw failure;
            }
        }

        @Override
        public void remove() {
            if (isClosed()) {
                throw new IllegalStateException("The iteration has been closed");
            }
            try {
                delegate.remove();
            } catch (RuntimeException | Error failure) {
                closeAfter(failure);
                throw failure;
            }
        }

        /**
         * Closes the cursor after a failure. A close failure becomes suppressed on the original
         * failure, so the original is the one thrown.
         */
        private void closeAfter(Throwable primary) {
            try {
                close();
            } catch (RuntimeException | Error failure) {
                if (primary != failure) {
                    primary.addSuppressed(failure);
                }
            }
        }

        @Override
        protected void handleClose() {
            // Guards against a second release of the single share if close handling runs again.
            if (!released.compareAndSet(false, true)) {
                return;
            }
            Throwable primary = null;
            try {
                delegate.close();
            } catch (RuntimeException | Error failure) {
                primary = failure;
                throw failure;
            } finally {
                // Runs in `finally`, so the share is released even when `delegate.close()` throws.
                release(primary);
            }
        }
    }
}
