/*
 * Tracks whether one scan has been cancelled and notifies registered CancelListener objects when
 * cancel runs. Every read and change of state and the list happens while holding the instance's
 * monitor, but callbacks run after the lock is released, on the thread that called cancel.
 * Listeners go into the first null slot of a list created on first add, so an index can be reused.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.control;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次扫描任务的控制类实现
 */
public class ScanControllerImpl implements ScanController {
    /** 非取消状态 */
    private static final int FLAG_NORMAL = 0;

    /** 取消状态 */
    private static final int FLAG_CANCELLED = 1;

    /** 当前状态 */
    private int state = FLAG_NORMAL;

    /** 监听器 */
    private List<CancelListener> listeners = null;

    @Override
    public boolean isCancelled() {
        boolean result;
        synchronized (this) {
            while (true) {
                switch (state) {
                    case FLAG_NORMAL: {
                        result = false;
                        break;
                    }
                    case FLAG_CANCELLED: {
                        result = true;
                        break;
                    }
                    default: {
                        continue;
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * 取消
     */
    public void cancel() {
        // Listeners are copied to an array inside the lock and called outside it, so a callback
        // may call addListener or removeListener without changing the array being looped over.
        // Listeners get onCancel on every call, including a repeat call after the state is already
        // cancelled.
        CancelListener[] tmpListener = null;
        synchronized (this) {
            switch (state) {
                case FLAG_NORMAL: {
                    state = FLAG_CANCELLED;
                    break;
                }
                // if already cancelled, do nothing
                case FLAG_CANCELLED: {
                    break;
                }
            }

            if (null != listeners && !listeners.isEmpty()) {
                tmpListener = listeners.toArray(new CancelListener[listeners.size()]);
            }
        }

        if (null != tmpListener) {
            for (CancelListener listener : tmpListener) {
                if (null != listener) {
                    listener.onCancel();
                }
            }
        }
    }

    @Override
    public int addListener(CancelListener listener) {
        int result = -1;
        if (null == listener) {
            return result;
        }
        synchronized (this) {
            if (null == listeners) {
                listeners = new ArrayList<CancelListener>();
            }

            // 检查是否有某个位置为null，如果有，则放上listener
            result = 0;
            // Example: with slots [a, null, b], the new listener replaces index 1 and 1 is
            // returned; with [a, b], the loop ends at 2, which equals the size, so it is appended
            // and 2 is returned.
            while (result < listeners.size()) {
                if (null == listeners.get(result)) {
                    listeners.set(result, listener);
                    break;
                }
                ++result;
            }

            if (listeners.size() == result) {
                listeners.add(listener);
            }
        }

        return result;
    }

    @Override
    public void removeListener(CancelListener listener) {
        synchronized (this) {
            if (null != listeners) {
                // remove(Object) drops the first equal entry and shifts later ones down, so
                // indices returned earlier by addListener may no longer match their listener.
                listeners.remove(listener);
            }
        }
    }
}
