/*
 * Declares JNA bindings to three Windows system libraries (shell32, psapi and kernel32) for
 * extracting an icon from an executable and reading a process's module file name. Each interface
 * loads its library once, through the LIBRARY value in its companion object. The outer class holds
 * no state or methods and only groups the interfaces.
 */
package biz.torsano.clipboard.platform.appicon

import com.sun.jna.FunctionMapper
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.win32.StdCallLibrary

/**
 * Native Windows bindings used to look up application icons
 */
class WindowsAppIconProvider {
    
    // Windows API bindings
    interface Shell32Ext : StdCallLibrary {
        fun ExtractIconA(instance: WinDef.HINSTANCE, fileName: String, iconIndex: Int): WinDef.HICON
        
        companion object {
            /**
             * Loaded when the companion object is first used; Native.load throws if the library
             * cannot be found.
             */
            val LIBRARY: Shell32Ext = Native.load("shell32", Shell32Ext::class.java)
        }
    }
    
    interface Psapi : Library {
        fun GetModuleFileNameExA(process: WinNT.HANDLE, module: WinNT.HANDLE?, buffer: CharArray, size: Int): Int
        
        companion object {
            val LIBRARY: Psapi = Native.load(
                "psapi",
                Psapi::class.java,
                mapOf(Library.OPTION_FUNCTION_MAPPER to FunctionMapper { _, method ->
                    if (method.name == "GetModuleFileNameExA") "GetModuleFileNameExW" else method.name
                })
            )
        }
    }
    
    interface Kernel32 : com.sun.jna.platform.win32.Kernel32 {
        
        companion object {
            /**
             * Process access-right flags, combinable with a bitwise or when a process handle is
             * opened.
             */
            const val PROCESS_QUERY_INFORMATION = 0x0400
            const val PROCESS_VM_READ = 0x0010
            
            val LIBRARY: Kernel32 = Native.load("kernel32", Kernel32::class.java)
        }
    }
}
