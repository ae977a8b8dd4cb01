// Stand-in for the Microsoft VM's com.ms.dll.DllLib: pinned memory is a table of Java objects,
// and a handle doubles as the object's "address".
package com.ms.dll;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

public class DllLib {
    private static final Hashtable<Integer, Object> table = new Hashtable<Integer, Object>();
    private static int lastHandle = 0;

    static synchronized int put(Object o) {
        do {
            lastHandle++;
        } while (lastHandle == 0 || table.containsKey(Integer.valueOf(lastHandle)));
        table.put(Integer.valueOf(lastHandle), o);
        return lastHandle;
    }

    static synchronized void remove(int handle) {
        table.remove(Integer.valueOf(handle));
    }

    public static int getPinnedHandle(Object o) {
        return put(o);
    }

    public static int addrOfPinnedObject(int handle) {
        return handle;
    }

    public static void freePinnedHandle(int handle) {
        remove(handle);
    }

    public static synchronized Object ptrToStruct(Class<?> c, int addr) {
        return table.get(Integer.valueOf(addr));
    }

    /** 4 bytes per public int field of the struct. */
    public static int sizeOf(Object o) {
        int size = 0;
        Field[] fields = o.getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getType() == int.class && !Modifier.isStatic(fields[i].getModifiers())) {
                size += 4;
            }
        }
        return size;
    }
}
