// Stand-in for the Microsoft VM's com.ms.win32.Kernel32: thread ids, plus the access check
// that makes the win32 stand-ins refuse untrusted use when the property win32.denied is set.
package com.ms.win32;

public class Kernel32 {
    public static int GetCurrentThreadId() {
        checkAccess();
        return (int) Thread.currentThread().getId();
    }

    static void checkAccess() {
        if (System.getProperty("win32.denied") != null) {
            throw new IllegalAccessError("win32 access denied");
        }
    }
}
