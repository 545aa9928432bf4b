package dorratra;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

public class DorratraApi {
	
	/**
	 * Touching INSTANCE forces the native library to load, so running this fails at once if the
	 * DLL at the fixed path cannot be loaded.
	 */
	public static void main(String[] args){
		MtScaleKeyApi mtScaleKeyApi = MtScaleKeyApi.INSTANCE;

	}
	
	/**
	 * Binding to the wide-character exports of the native DLL, with each WString passed as a wide
	 * string. Free takes an LPVOID buffer, the same type the Pointer-returning calls give back.
	 */
	public interface MtScaleKeyApi extends Library {
		String JNA_LIBRARY_NAME = "D:\\MtFile\\dll32shellmustusethis\\MTScaleAPI.dll";
		NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(MtScaleKeyApi.JNA_LIBRARY_NAME);
		MtScaleKeyApi INSTANCE = Native.loadLibrary(MtScaleKeyApi.JNA_LIBRARY_NAME, MtScaleKeyApi.class);
		// BYTE ExecuteTaskInFileW(CONST
		// WCHAR*lpszTaskId,CONST WCHAR* lpszInputFile,CONST WCHAR*
		// lpszOutputFile,BYTE lpszCmd);
		public byte ExecuteTaskInFileW(final WString taskId, final WString inputFile, final WString outputFile, final byte mode);

		// LPVOID QueryTaskW(CONST WCHAR*
		// lpszTaskId);
		public Pointer QueryTaskW(final WString taskId);

		// LPVOID ExecuteTaskInStringW(CONST
		// WCHAR*lpszTaskId,CONST WCHAR* lpszInputText,BYTE lpszCmd);
		public Pointer ExecuteTaskInStringW(final WString taskId, final WString inputText, final byte mode);

		// BYTE CancelTaskW(CONST WCHAR*
		// lpszTaskId);
		public byte CancelTaskW(final WString taskId);

		public Pointer QueryStatusW(final WString taskId);

		// LPVOID SetParamsInStringW(CONST WCHAR*
		// lpszParams);
		public Pointer SetParamsInStringW(final WString params);

		// BYTE CloseProcess();
		public byte CloseProcess();
		
		// VOID Free(LPVOID lpBuf);
		public void Free(Pointer p);
	}
}
