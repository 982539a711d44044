/*
 * Runs n() on a worker thread and delivers its result to onPostExecute on the main thread. N wraps
 * n() as a Callable that first sets the thread priority to P. O wraps N as a FutureTask whose
 * done() posts message 1 with the result to handler y. The handler calls onPostExecute and sets M
 * to b.X. O's compareTo lets a priority queue order tasks.
 */
package com.sina.weibo.sdk.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public abstract class c<Params, Progress, Result> {
    public static final class b {
        public static final int V = 1;
        public static final int W = 2;
        public static final int X = 3;
        private static final int[] Y = new int[]{V, W, X};

        /**
         * Returns a copy, so callers cannot change the shared table Y.
         */
        public static int[] o() {
            return (int[]) Y.clone();
        }

        protected b() {
        }
    }

    /**
     * Carries a task and its results through the handler message, and the handler reads only U[0].
     */
    static final class a<Data> {
        final c T;
        final Data[] U;

        a(c task, Data... data) {
            this.T = task;
            this.U = data;
        }
    }

    abstract static class d<Params, Result> implements Callable<Result> {
        Params[] Z;
        /**
         * Copied into c_2.priority when O is built from N.
         */
        int priority = 10;

        private d() {
        }

        d(byte b) {
            this();
        }
    }

    abstract class c_2 extends FutureTask<Result> implements Comparable<Object> {
        int priority;

        public c_2(d callable) {
            super(callable);
            this.priority = callable.priority;
        }
    }

    protected abstract Result n();

    /**
     * Starts at b.V. The handler writes it on the main thread, and volatile makes that write
     * visible to other threads.
     */
    volatile int M = b.V;
    int P = 5;
    Handler y = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message message) {
            a taskResult = (a) message.obj;
            switch (message.what) {
                case 1:
                    taskResult.T.onPostExecute(taskResult.U[0]);
                    taskResult.T.M = b.X;
                    message.obj = null;
                    return;
                default:
                    return;
            }
        }
    };

    protected void onPostExecute(Result result) {
    }

    Params[] Q;

    // 被调用的逻辑在call方法里
    final d<Params, Result> N = new d<Params, Result>(
            (byte) 0) {
        @Override
        public final Result call() {
            // P must be set before O runs, because the worker reads it here.
            Process.setThreadPriority(P);
            return n();
        }
    };

    final FutureTask<Result> O = new c_2(this.N) {
        @Override
        protected final void done() {
            try {
                Message message = y.obtainMessage(1, new a(
                        c.this, get()));
                y.sendMessage(message);
            } catch (InterruptedException localInterruptedException) {
            } catch (ExecutionException localExecutionException) {
                // A failure inside n() surfaces as a RuntimeException carrying its cause. An
                // interrupted get() is dropped, and onPostExecute is then not called.
                throw new RuntimeException(
                        "An error occured while executing doInBackground()",
                        localExecutionException.getCause());
            }
        }

        // Higher priority sorts first: comparing 10 with 5 gives -1, so the 10 leaves an ordered
        // queue ahead of the 5.
        public final int compareTo(Object contact) {
            int i = priority;
            int j = ((c_2) contact).priority;
            if (i > j)
                return -1;
            if (i == j)
                return 0;
            return 1;
        }
    };
}
