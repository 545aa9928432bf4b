/*
 * Calls DorratraApi.main, then sends one task through the native ExecuteTaskInStringW call, checks
 * that the returned wide string equals the text that was sent, and passes the pointer back to
 * Free.
 */
package dorratra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.jna.Pointer;
import com.sun.jna.WString;

import dorratra.DorratraApi.MtScaleKeyApi;

import org.junit.jupiter.api.Test;

/** Runs with the stand-in API library on jna.library.path. */
class DorratraApiTest {

	@Test
	void runsATaskThroughTheScaleApi() {
		DorratraApi.main(new String[0]);
		MtScaleKeyApi api = MtScaleKeyApi.INSTANCE;

		Pointer text = api.ExecuteTaskInStringW(new WString("T1"), new WString("PLU 1001"), (byte) 1);
		assertEquals("PLU 1001", text.getWideString(0));
		api.Free(text);
	}
}
