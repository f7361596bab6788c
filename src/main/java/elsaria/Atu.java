package elsaria;

/**
 * Synchronisiert den Antennentuner mit der Frequenz des Controllers.
 */
public class Atu {

	/**
	 * Übernimmt die auf das Tuner-Raster gerundete Frequenz. Wird der Tuner benutzt, werden L, C
	 * und K der gewählten Antenne für diese Frequenz aus der DB geladen; sonst ist er nicht bereit.
	 */
	public static void set() {
		Main.atu_qrg = Main.ardu_qrg;
		if (Main.istunerused) {
			MySqlDb.getAtu(Main.isatuready);
		} else {
			Main.isatuready = false;
		}
		Main_JFrame.showAtu();
	}
}
