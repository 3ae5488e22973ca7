/*
 * Walks the language list reached from the options list and checks that each choice changes the
 * stored option, the list title, the back command's label and four menu texts. It then reloads the
 * stored options to show that the last choice persists.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Each language switches the menus, the commands and a match's texts, and is kept. */
public class LanguageTest extends Emu {
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void languagesSwitchEveryTextAndAreKept() throws Exception {
        String[] english = {text(384), text(134), text(44), text(325)};
        pick(text(149));
        // Picking language entry lang-1 stores lang in options[3], so the loop ends with 5 stored,
        // and only language 1 gives back the texts read before the first switch.
        for (int lang = 1; lang <= 5; lang++) {
            pick(3);
            pick(lang - 1);
            assertEquals(lang, app.options[3]);
            assertEquals(text(149), list().getTitle());
            assertEquals(text(134), AppNHL2006.menuCommands[2].getLabel());
            String[] now = {text(384), text(134), text(44), text(325)};
            for (int i = 0; i < now.length; i++) {
                if (lang == 1) {
                    assertEquals(english[i], now[i]);
                } else {
                    assertNotEquals(english[i], now[i]);
                }
            }
        }
        app.releaseScreen();
        app.options[3] = 0;
        app.loadOptions();
        app.loadLanguage();
        assertEquals(5, app.options[3]);
        assertNotEquals(english[0], text(384));
    }
}
