package elsaria;

import java.awt.Color;

public class Atuonoff {
	/**
	 * Gelb, solange der Tuner nicht benutzt wird, hellgrün, wenn er benutzt wird; btnK folgt.
	 */
	public static void setcolor() {
		if (!Main.istunerused) {
			Main_JFrame.btnAtu.setBackground(Color.yellow);
			Main_JFrame.btnAtu.setText("ATU on");
		} else {
			Main_JFrame.btnAtu.setBackground(Colors.lightgreen);
			Main_JFrame.btnAtu.setText("ATU off");
		}
		Main_JFrame.btnAtu.setForeground(Color.black);
		Konoff.setcolor();
	}
}
