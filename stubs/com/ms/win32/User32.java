// Stand-in for the Microsoft VM's com.ms.win32.User32: a message queue per thread id
// (PostThreadMessage posts to it, PeekMessage takes from the calling thread's own queue).
package com.ms.win32;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Posting always succeeds and makes the thread's queue, where Win32 fails for a thread without
 * one.
 */
public class User32 {
    private static final Hashtable<Integer, Vector<MSG>> queues = new Hashtable<Integer, Vector<MSG>>();

    /**
     * Window and range filters are ignored, unlike Win32.
     */
    public static boolean PeekMessage(MSG msg, int hwnd, int min, int max, int remove) {
        synchronized (queues) {
            Vector<MSG> q = queues.get(Integer.valueOf(Kernel32.GetCurrentThreadId()));
            if (q == null || q.isEmpty()) {
                return false;
            }
            MSG m = q.firstElement();
            if ((remove & 1) != 0) { // PM_REMOVE
                q.removeElementAt(0);
            }
            msg.hwnd = m.hwnd;
            msg.message = m.message;
            msg.wParam = m.wParam;
            msg.lParam = m.lParam;
            return true;
        }
    }

    public static boolean PostThreadMessage(int threadId, int message, int wParam, int lParam) {
        MSG m = new MSG();
        m.message = message;
        m.wParam = wParam;
        m.lParam = lParam;
        synchronized (queues) {
            Integer key = Integer.valueOf(threadId);
            Vector<MSG> q = queues.get(key);
            if (q == null) {
                q = new Vector<MSG>();
                queues.put(key, q);
            }
            q.addElement(m);
        }
        return true;
    }
}
