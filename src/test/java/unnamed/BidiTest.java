package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Bidi as the program reaches it: TextUtils.applyBidi over the script tables, right-to-left paragraph. */
public class BidiTest {

	/** Visual order from java.text.Bidi for a right-to-left paragraph. */
	private static String oracle(String text) {
		java.text.Bidi bidi = new java.text.Bidi(text, java.text.Bidi.DIRECTION_RIGHT_TO_LEFT);
		byte[] levels = new byte[text.length()];
		Character[] chars = new Character[text.length()];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = (byte) bidi.getLevelAt(i);
			chars[i] = Character.valueOf(text.charAt(i));
		}
		java.text.Bidi.reorderVisually(levels, 0, chars, 0, chars.length);
		StringBuilder out = new StringBuilder();
		for (Character c : chars) {
			out.append(c.charValue());
		}
		return out.toString();
	}

	@Test
	public void mixedRightToLeftLinesOrderLikeUnicodeBidi() {
		// "shalom 25 abc def olam": Hebrew words reversed, the number and the Latin run kept in reading order
		assertEquals("\u05dd\u05dc\u05d5\u05e2 abc def 25 \u05dd\u05d5\u05dc\u05e9",
				TextUtils.applyBidi("\u05e9\u05dc\u05d5\u05dd 25 abc def \u05e2\u05d5\u05dc\u05dd", false));
		String[] lines = {
				"\u05e9\u05dc\u05d5\u05dd abc def 123 \u05e2\u05d5\u05dc\u05dd",
				"\u05de\u05d7\u05d9\u05e8 $12.50, 1,234 5/3 \u05d4\u05d9\u05d5\u05dd",
				"\u0633\u0644\u0627\u0645 12%",
				"go \u05dc abc \tdef 5-3 km" };
		for (int i = 0; i < lines.length; i++) {
			assertEquals(lines[i], oracle(lines[i]), TextUtils.applyBidi(lines[i], false));
		}
	}

	@Test
	public void latinTextIsReorderedOnlyWhenForced() {
		assertEquals("12.5 km", TextUtils.applyBidi("12.5 km", false));
		assertEquals("km 12.5", TextUtils.applyBidi("12.5 km", true));
	}
}
