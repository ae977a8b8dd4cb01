// Stand-in for the Microsoft VM's com.ms.dll.Root: handles that keep Java objects referenced
// (sharing DllLib's handle table).
package com.ms.dll;

public class Root {
    public static int alloc(Object o) {
        return DllLib.put(o);
    }

    public static void free(int handle) {
        DllLib.remove(handle);
    }
}
