/*
 * Starts the program on a database that already holds earlier choices, with an autostart entry
 * already present. The test checks that the startup commands follow the stored choices: :SE2 for
 * sensor 2 and :AN3 for antenna index 2. It then checks that the controls show each stored choice
 * and antenna name, and that the entry is still byte for byte as it was.
 */
package elsaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The program started on a database that holds the choices of an earlier run. */
class RestartTest {

	@Test
	void storedChoicesAreReadBackAtStart() throws Exception {
		final Path entry = Files.createTempDirectory("home").resolve(".config/autostart/elsaria.desktop");
		Files.createDirectories(entry.getParent());
		Files.writeString(entry, "[Desktop Entry]\nExec=elsaria\n");
		// Three getParent calls go up from the entry through autostart and .config to the
		// temporary home.
		System.setProperty("user.home", entry.getParent().getParent().getParent().toString());
		Rig.sql("DELETE FROM settings");
		Rig.sql("INSERT INTO settings VALUES ('kw2.pressed', 'true'), ('lin.pressed', 'true'),"
				+ " ('sen.pressed', 'true'), ('idx.antenna', '2'), ('tuner.installed', 'true')");
		Rig.sql("REPLACE INTO antenna VALUES (0, ?), (1, ?), (2, ?)", "Dipol", "Vertical", "Beam");

		Rig.start();
		// Zero power on band 0 lets the program accept this end as the controller.
		Rig.status(0, 0, 0);
		for (final String command : new String[] { ":GET", ":VER", ":SE2", ":AN3", ":FRE" }) {
			assertEquals(command, Rig.command());
		}
		Rig.await(() -> Main.getDb);
		assertTrue(Main.kw2 && Main.lin && Main.sense2 && Main.istunerinstalled);
		assertEquals("2 KW lin Sens 2", Main_JFrame.btn1_2kw.getText() + " " + Main_JFrame.btnlog_lin.getText()
				+ " " + Main_JFrame.btnsensors.getText());
		assertEquals("installed", Main_JFrame.comboBox_tuner.getSelectedItem());
		assertEquals("Beam", Main_JFrame.comboBox_antenna.getSelectedItem());
		assertEquals("Beam", Main_JFrame.formTextField_ant.getText());
		assertEquals("Dipol", Main_JFrame.formTextField_antenna1.getText());
		assertEquals("enabled", Main_JFrame.comboBox_autostart.getSelectedItem());
		assertEquals("[Desktop Entry]\nExec=elsaria\n", Files.readString(entry));
	}
}
