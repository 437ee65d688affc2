/*
 * Runs the game several times against one temporary home folder, so each run starts from what the
 * runs before it saved there. Each Phone.run returns a report of the seen values, language, sound
 * and hints, which the assertions compare whole or by its first characters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** Saves through restarts of the game, each in a JVM of its own as a player restarts it. */
public class SavesTest {
    @Test
    public void languageSoundAndHintsOutlastARestartAndABadStoreGivesTheDefaults() throws Exception {
        File home = Files.createTempDirectory("saves").toFile();
        // Deutsch, no sound, hints off in the options
        assertEquals("seen [0, 10, 180, 40, 50, 60, 100, 60] language 2 sound false hints false choice 2",
                Phone.run(home, "--", "wait:180", "press:-2", "press:-2", "press:-5", "wait:40", "press:-2", "press:-5",
                        "wait:50", "press:-5", "wait:60", "press:-2", "press:-5", "wait:100", "press:-2", "press:-5", "press:-6",
                        "wait:60").split(" shown")[0]);
        // A run with nothing but a wait reports the settings chosen before and shows its prompt in
        // that language.
        assertEquals("seen [0, 10, 40] language 2 sound false hints false choice 16 shown [Ton einschalten?, Ja, Nein, Wählen]",
                Phone.run(home, "--", "wait:40").trim());
        File jad = new File(home, "logo.jad");
        Files.writeString(jad.toPath(), Files.readString(new File("game.jad").toPath()).replace("MelrotiaLogo: 0", "MelrotiaLogo: 1"));
        // Cutting the report at 24 characters ends it just after the language, so only the seen
        // list and the kept language are compared.
        assertEquals("seen [0, 180] language 2", Phone.run(home, "--propertiesjad", jad.getPath(), "--", "wait:180").substring(0, 24));
        Files.writeString(new File(home, ".microemulator/suite-null/BBDB.rs").toPath(), "unreadable");
        assertEquals("seen [0, 10, 180] language 0 sound true hints true", Phone.run(home, "--", "wait:180").substring(0, 50));
    }
}
