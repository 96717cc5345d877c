/*
 * Checks menu navigation on one game started once for the class, so each test begins wherever the
 * one before it left the cursor. Each test ends on main menu row 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	@BeforeClass
	public static void start() {
		Phone.menu();
	}

	@Test
	public void cursorMovesAndWrapsBothWays() {
		Phone.press(-2); // down
		assertEquals(1, UiRenderer.cursorRow);
		Phone.press(50); // '2'
		Phone.press(-1); // up
		// Up from row 0 wraps to row 4, the last of the five main entries.
		assertEquals(4, UiRenderer.cursorRow);
		Phone.press(54); // '6'
		assertEquals(0, UiRenderer.cursorRow);
		Phone.press(52); // '4'
		Phone.press(56); // '8'
		assertEquals(0, UiRenderer.cursorRow);
	}

	@Test
	public void settingsSubmenuOpensAndBackReturns() {
		Phone.press(53); // '5' on Settings
		assertEquals(24, UiRenderer.currentMenu);
		assertEquals(0, UiRenderer.cursorRow);
		Phone.press(56); // '8'
		Phone.press(-2); // down
		Phone.press(-5); // fire on Back
		assertEquals(0, UiRenderer.currentMenu);
		assertEquals(0, UiRenderer.cursorRow);
		// Leaving the settings menu also puts its stored cursor byte back to 0, so it reopens on
		// its first row.
		assertEquals(0, UiRenderer.menuTable[24][3]);
	}

	@Test
	public void softKeyTogglesMainAndSettingsMenus() {
		Phone.press(56); // '8'
		Phone.press(-7); // right soft key
		assertEquals(24, UiRenderer.currentMenu);
		assertEquals(0, UiRenderer.cursorRow);
		Phone.press(35); // '#'
		assertEquals(0, UiRenderer.currentMenu);
		assertEquals(1, UiRenderer.cursorRow);
		Phone.press(50); // '2'
		assertEquals(0, UiRenderer.cursorRow);
	}
}
