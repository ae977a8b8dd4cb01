// Stand-in for the Microsoft VM's com.ms.win32.MSG: the Win32 MSG struct (the fields used here).
package com.ms.win32;

public class MSG {
    public int hwnd, message, wParam, lParam;
}
