package elsaria;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;

/**
 * Desktop-Autostart-Eintrag in ~/.config/autostart, der dieses Jar beim Anmelden startet.
 */
public class Autostart {
	public static File autoStartFile;

	/**
	 * Sucht den Eintrag. Mit locateOnly bleibt er, wie er ist; sonst wird er angelegt, wenn er fehlt.
	 */
	public Autostart(boolean locateOnly) throws URISyntaxException {
		final File jar = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		autoStartFile = new File(System.getProperty("user.home"), ".config/autostart/elsaria.desktop");
		if (locateOnly || autoStartFile.exists()) {
			return;
		}
		autoStartFile.getParentFile().mkdirs();
		try {
			Files.writeString(autoStartFile.toPath(), "[Desktop Entry]\nType=Application\nName=elsaria\n"
					+ "Exec=java -jar \"" + jar.getAbsolutePath() + "\"\n");
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
}
