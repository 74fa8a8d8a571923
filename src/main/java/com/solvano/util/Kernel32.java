/*
 * JNA stdcall binding to a few kernel32 functions, loaded once into instance. Processes are listed
 * by taking a CreateToolhelp32Snapshot, calling Process32First then Process32Next with one
 * PROCESSENTRY32 until false, and closing the snapshot with CloseHandle.
 */
package com.solvano.util;

import com.sun.jna.FromNativeContext;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

public interface Kernel32 extends StdCallLibrary {
	Kernel32 instance = (Kernel32) Native.loadLibrary("kernel32",
			Kernel32.class);

	/**
	 * Shared handle holding -1; the initializer sets it through super.setPointer because this
	 * class's setPointer refuses any change.
	 */
	public static HANDLE INVALID_HANDLE_VALUE = new HANDLE() {
		{
			super.setPointer(Pointer.createConstant(-1L));
		}

		public void setPointer(com.sun.jna.Pointer p) {
			throw new UnsupportedOperationException("Immutable reference");
		}
	};

	class HANDLE extends PointerType {
		/**
		 * Maps a native -1 to the shared constant, so callers can test failure results against
		 * INVALID_HANDLE_VALUE.
		 */
		public Object fromNative(Object nativeValue, FromNativeContext context) {
			Object o = super.fromNative(nativeValue, context);
			if (Kernel32.INVALID_HANDLE_VALUE.equals(o))
				return Kernel32.INVALID_HANDLE_VALUE;
			return o;
		}
	}

	class PROCESSENTRY32 extends Structure {
		public static class ByReference extends PROCESSENTRY32 implements
				Structure.ByReference {
		}

		/**
		 * Process32First needs this set to the structure's byte size before the call.
		 */
		public int dwSize;

		public int cntUsage;

		public int th32ProcessID;

		public Pointer th32DefaultHeapID;

		public int th32ModuleID;

		public int cntThreads;

		public int th32ParentProcessID;

		public NativeLong pcPriClassBase;

		public int dwFlags;

		/**
		 * CHAR[MAX_PATH] of the ANSI Process32First and Process32Next.
		 */
		public byte[] szExeFile = new byte[260];

	}

	int GetTickCount();

	int GetCurrentProcessId();

	HANDLE CreateToolhelp32Snapshot(int flags, int processId);

	boolean CloseHandle(HANDLE handle);

	boolean Process32First(HANDLE snapshot, Kernel32.PROCESSENTRY32.ByReference entry);

	boolean Process32Next(HANDLE snapshot, Kernel32.PROCESSENTRY32.ByReference entry);

	HANDLE OpenProcess(int access, boolean inheritHandle, int processId);

	int GetPriorityClass(HANDLE process);

}
