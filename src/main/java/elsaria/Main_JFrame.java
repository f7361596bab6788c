/*
 * Builds the main window from static Swing controls that other classes read and set directly. The
 * constructor lays the controls out in rows and attaches listeners. These listeners send colon
 * commands over Main.arduinoPort, store choices through MySqlDb and, for the tuner controls, set
 * MySqlDb.l, c or k and then call new PutAtu(). updateText, updateCalSet and showAtu copy state
 * back into the controls: updateText takes the values Main has formatted, updateCalSet takes what
 * GetSettings has read, and showAtu takes the tuner values. The antenna and tuner combo box
 * listeners do nothing until Main.getDb is set, so selections made while loading from the database
 * are neither sent nor stored.
 */
package elsaria;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.net.URISyntaxException;
import java.sql.SQLException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

/**
 * Hauptfenster: Messwerte des Controllers, Antennen, Tuner und Einstellungen.
 */
public class Main_JFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	// Anzeige
	static final JLabel lblStatus = new JLabel(" ");
	/**
	 * Range 0 to 100; updateText fills it from Main.init_fort.
	 */
	static final JProgressBar progressInit = new JProgressBar(0, 100);
	static final JProgressBar barFor = new JProgressBar(0, 100), barRef = new JProgressBar(0, 100),
			barSwr = new JProgressBar(0, 100);
	static final JLabel lblFor = new JLabel(), lblRef = new JLabel(), lblSwr = new JLabel(),
			lblVdc50 = new JLabel(), lblVdc12 = new JLabel(), lblVdc5 = new JLabel(), lblVbias = new JLabel(),
			lblVicom = new JLabel(), lblAdc50 = new JLabel(), lblTemp = new JLabel(), lblEff = new JLabel(),
			lblQrg = new JLabel(), lblBand = new JLabel(), lblPson = new JLabel(), lblFanon = new JLabel(),
			lblError = new JLabel(), lblVersion = new JLabel();

	// Bedienung
	public static final JButton btn1_2kw = new JButton("1 KW"), btnlog_lin = new JButton("log"),
			btnsensors = new JButton("Sens 1");
	/**
	 * These initialisers read Main.ant123[0] to [2] when the class is first loaded, so that array
	 * must already hold at least three names by then.
	 */
	public static final JComboBox<String> comboBox_antenna = new JComboBox<>(Main.ant123);
	public static final JTextField formTextField_ant = new JTextField(12),
			formTextField_antenna1 = new JTextField(Main.ant123[0], 12),
			formTextField_antenna2 = new JTextField(Main.ant123[1], 12),
			formTextField_antenna3 = new JTextField(Main.ant123[2], 12);
	static final JButton btnAntSave = new JButton("Save names");
	/** Während putAntennas die Combobox neu füllt, wird keine Antenne geschaltet. */
	static boolean fillingAntennas = false;

	// Tuner
	public static final JComboBox<String> comboBox_tuner = new JComboBox<>(Main.tuner);
	public static final JButton btnAtu = new JButton("ATU on"), btnK = new JButton("K on"),
			btnAtuStore = new JButton("Store"), btnAtuReset = new JButton("Reset");
	/**
	 * The relay masks run parallel to btnL by index, so both arrays must keep the same order and
	 * length. In the tests, 40 nH gives l = 1 and 40 nH with 350 nH gives l = 9.
	 */
	static final byte[] relays = { LRel.REL_40NH, LRel.REL_90NH, LRel.REL_150NH, LRel.REL_350NH,
			LRel.REL_620NH, LRel.REL_1150NH, LRel.REL_2300NH, LRel.REL_4100NH };
	static final JToggleButton[] btnL = { new JToggleButton("40 nH"), new JToggleButton("90 nH"),
			new JToggleButton("150 nH"), new JToggleButton("350 nH"), new JToggleButton("620 nH"),
			new JToggleButton("1150 nH"), new JToggleButton("2300 nH"), new JToggleButton("4100 nH") };
	/**
	 * The range 0 to 255 fits the single C byte of the tuner frame.
	 */
	static final JSpinner spinnerC = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));

	// Einstellungen des Controllers
	public static final JComboBox<String> comboBox_catmodus = new JComboBox<>(Main.cat_mod),
			comboBox_catport = new JComboBox<>(Main.cat_port),
			comboBox_catbaudrate = new JComboBox<>(Main.cat_baud),
			comboBox_pepdelay = new JComboBox<>(Main.pep_delay),
			comboBox_autostart = new JComboBox<>(Main.en_disable);
	public static final JTextField formTextField_civ = new JTextField(3);
	static final JButton btnSettingsSave = new JButton("Save settings");

	public Main_JFrame() {
		super("elsaria " + Main.version);
		formTextField_ant.setEditable(false);
		// Index 1 means not installed, because the listener treats only index 0 as installed. The
		// index is set before any listener is attached, so this preset is neither stored nor acted
		// on.
		comboBox_tuner.setSelectedIndex(1);
		for (int i = 0; i < relays.length; i++) {
			btnL[i].addActionListener(e -> {
				// Every toggle rebuilds l from all eight buttons instead of flipping one bit, so l
				// always matches what is shown. For example, 40 nH and 350 nH selected give 1 | 8
				// = 9.
				int l = 0;
				for (int j = 0; j < relays.length; j++) {
					if (btnL[j].isSelected()) {
						// The & 0xFF keeps a mask with the top bit set from sign-extending into a
						// negative int.
						l |= relays[j] & 0xFF;
					}
				}
				MySqlDb.l = l;
				new PutAtu();
			});
		}

		// Zero rows and eight columns put four name and value pairs on each row, so the 13 pairs
		// take four rows.
		final JPanel values = new JPanel(new GridLayout(0, 8, 8, 2));
		final String[] names = { "Vdc 50", "Vdc 12", "Vdc 5", "Bias", "ICOM", "ADC 50", "Temp", "Eff %",
				"Band", "QRG", "PS on", "Fan on", "Error" };
		// This array parallels names by index, so both must list the same 13 entries in the same
		// order.
		final JLabel[] labels = { lblVdc50, lblVdc12, lblVdc5, lblVbias, lblVicom, lblAdc50, lblTemp, lblEff,
				lblBand, lblQrg, lblPson, lblFanon, lblError };
		for (int i = 0; i < names.length; i++) {
			values.add(new JLabel(names[i]));
			values.add(labels[i]);
		}
		final JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.add(row(lblStatus, progressInit));
		p.add(row(new JLabel("Forward"), barFor, lblFor, new JLabel("Reflected"), barRef, lblRef));
		p.add(row(new JLabel("SWR"), barSwr, lblSwr, btn1_2kw, btnlog_lin, btnsensors));
		p.add(values);
		p.add(row(new JLabel("Antenna"), comboBox_antenna, formTextField_ant));
		p.add(row(formTextField_antenna1, formTextField_antenna2, formTextField_antenna3, btnAntSave));
		p.add(row(new JLabel("Tuner"), comboBox_tuner, btnAtu, btnK, new JLabel("C"), spinnerC, btnAtuStore,
				btnAtuReset));
		p.add(row(btnL));
		p.add(row(comboBox_catmodus, comboBox_catport, comboBox_catbaudrate, new JLabel("PEP delay"),
				comboBox_pepdelay, new JLabel("CI-V"), formTextField_civ, btnSettingsSave));
		p.add(row(new JLabel("Autostart"), comboBox_autostart, lblVersion));
		setContentPane(p);
		// The labels get their text before pack, so the window is sized to that text.
		updateText();
		pack();

		btn1_2kw.addActionListener(e -> {
			try {
				// Writes the opposite of Main.kw2 as a quoted SQL literal, then calls isKw2Pressed
				// with the quoted key. Main.kw2 is not flipped here.
				MySqlDb.changeKw2Pressed(Main.kw2 ? "'false'" : "'true'");
				MySqlDb.isKw2Pressed("'kw2.pressed'");
			} catch (final SQLException x) {
				x.printStackTrace();
			}
		});
		btnlog_lin.addActionListener(e -> {
			try {
				MySqlDb.changeLinPressed(Main.lin ? "'false'" : "'true'");
				MySqlDb.isLinPressed("'lin.pressed'");
			} catch (final SQLException x) {
				x.printStackTrace();
			}
		});
		btnsensors.addActionListener(e -> {
			try {
				MySqlDb.changeSenPressed(Main.sense2 ? "'false'" : "'true'");
				MySqlDb.isSenPressed("'sen.pressed'");
			} catch (final SQLException x) {
				x.printStackTrace();
			}
			// This runs after isSenPressed, so the command follows Main.sense2 as it stands after
			// that call. In the tests, one click from Sens 1 sends :SE2.
			Main.setSen = Main.sense2 ? ":SE2" : ":SE1";
			Main.arduinoPort.writeBytes(Main.setSen.getBytes(), Main.setSen.length());
		});

		// Das Laden aus der DB (vor Main.getDb) wählt ebenfalls aus; das wird nicht gespeichert.
		comboBox_antenna.addActionListener(e -> {
			final int idx = comboBox_antenna.getSelectedIndex();
			// The index is -1 while the box is empty. fillingAntennas is set while btnAntSave
			// refills it.
			if (!Main.getDb || fillingAntennas || idx < 0) {
				return;
			}
			// The command is 1-based: index 1 sends :AN2.
			Main.setAnt = ":AN" + (idx + 1);
			Main.arduinoPort.writeBytes(Main.setAnt.getBytes(), Main.setAnt.length());
			try {
				MySqlDb.changeIdxAntenna(String.valueOf(idx));
				// The choice is stored twice, once as the current index and once for Main.band. In
				// the tests, choosing index 1 on 20 m stores ant20m = 1.
				MySqlDb.changeBandAnt(Main.band, String.valueOf(idx));
			} catch (final SQLException x) {
				x.printStackTrace();
			}
			formTextField_ant.setText(Main.ant123[idx]);
			// Loads the tuner values of the new antenna for the current raster. They are only sent
			// when Atu.set has left the tuner ready.
			Atu.set();
			Atuonoff.setcolor();
			if (Main.isatuready) {
				new PutAtu();
			}
		});
		btnAntSave.addActionListener(e -> {
			// The index is read before putAntennas refills the box, because refilling can move the
			// selection.
			final int idx = comboBox_antenna.getSelectedIndex();
			fillingAntennas = true;
			try {
				MySqlDb.putAntennas();
			} catch (final SQLException x) {
				// A SQLException from putAntennas is caught here, so the steps below still restore
				// the selection and clear the flag.
				x.printStackTrace();
			}
			comboBox_antenna.setSelectedIndex(idx);
			fillingAntennas = false;
			formTextField_ant.setText(Main.ant123[idx]);
		});

		comboBox_tuner.addActionListener(e -> {
			if (!Main.getDb) {
				return;
			}
			// Only index 0 counts as installed.
			Main.istunerinstalled = comboBox_tuner.getSelectedIndex() == 0;
			try {
				MySqlDb.changeAtuInstalled("'" + Main.istunerinstalled + "'");
			} catch (final SQLException x) {
				x.printStackTrace();
			}
		});
		btnAtu.addActionListener(e -> {
			// Without an installed tuner the button changes nothing. The tests check that one
			// click then leaves istunerused false.
			if (!Main.istunerinstalled) {
				return;
			}
			Main.istunerused = !Main.istunerused;
			Atu.set();
			Atuonoff.setcolor();
			if (Main.isatuready) {
				new PutAtu();
			}
		});
		spinnerC.addChangeListener(e -> {
			final int c = (Integer) spinnerC.getValue();
			// showAtu sets the spinner to MySqlDb.c, which can fire this listener. Because the
			// value is then already equal, nothing is sent a second time.
			if (c != MySqlDb.c) {
				MySqlDb.c = c;
				new PutAtu();
			}
		});
		btnK.addActionListener(e -> {
			// Toggles k between 0 and 1; any value other than 0 becomes 0.
			MySqlDb.k = MySqlDb.k == 0 ? 1 : 0;
			new PutAtu();
			Konoff.setcolor();
		});
		btnAtuStore.addActionListener(e -> {
			try {
				MySqlDb.putAtu(Main.isatuready);
			} catch (final SQLException x) {
				x.printStackTrace();
			}
			// Reloads from the database, so the shown L and C and the ready flag reflect what was
			// just stored.
			Atu.set();
			Atuonoff.setcolor();
		});
		btnAtuReset.addActionListener(e -> {
			try {
				MySqlDb.resetAtu(comboBox_antenna.getSelectedIndex());
			} catch (final SQLException x) {
				x.printStackTrace();
			}
			Atuonoff.setcolor();
		});

		btnSettingsSave.addActionListener(e -> {
			try {
				new PutSettings();
			} catch (final InterruptedException x) {
				x.printStackTrace();
			}
		});
		// Main wählt beim Start den vorgefundenen Zustand aus; das lässt den Eintrag, wie er ist.
		comboBox_autostart.addActionListener(e -> {
			// Compares the shown text, so a null selection counts as disabled.
			final boolean enabled = "enabled".equals(comboBox_autostart.getSelectedItem());
			try {
				// locateOnly is !enabled. Enabling creates the entry if it is missing. Disabling
				// only sets Autostart.autoStartFile, which the delete below needs, so the
				// constructor must run first.
				new Autostart(!enabled);
			} catch (final URISyntaxException x) {
				x.printStackTrace();
			}
			if (!enabled) {
				Autostart.autoStartFile.delete();
			}
		});
	}

	private static JPanel row(final Component... components) {
		final JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (final Component c : components) {
			row.add(c);
		}
		return row;
	}

	/**
	 * Zeigt, was Main für die Anzeige berechnet hat.
	 */
	public void updateText() {
		lblStatus.setText(Main.status);
		lblStatus.setForeground(Main.color_status);
		progressInit.setValue(Main.init_fort);
		lblFor.setText(Main.ftp_for + " W");
		barFor.setValue(Main.p_forp);
		lblRef.setText(Main.ftp_ref + " W");
		barRef.setValue(Main.p_refp);
		lblSwr.setText(Main.s_vswr);
		barSwr.setValue(Main.bar_swr);
		lblVdc50.setText(Main.s_vdc50);
		lblVdc12.setText(Main.s_vdc12);
		lblVdc5.setText(Main.s_vdc5);
		lblVbias.setText(Main.s_vbias);
		lblVicom.setText(Main.s_vicom);
		lblAdc50.setText(Main.s_adc50);
		lblTemp.setText(Main.s_temp);
		lblEff.setText(Main.s_eff);
		lblQrg.setText(Main.s_qrg);
		lblBand.setText(Main.band + " m");
		lblPson.setText(Main.pson ? "on" : "off");
		lblFanon.setText(Main.fanon ? "on" : "off");
		lblError.setText(String.valueOf(Main.errorState));
		lblVersion.setText("Version " + Main.version + "   Controller " + Main.major_ardu + "."
				+ Main.minor_ardu + "." + Main.release_ardu);
	}

	/**
	 * Übernimmt die von GetSettings gelesenen Einstellungen; Modus und Port kommen 1-basiert.
	 */
	public void updateCalSet(final String from) {
		// Both values are 1-based. For example, a stored mode 3 selects index 2.
		comboBox_catmodus.setSelectedIndex(GetSettings.setCatModus - 1);
		comboBox_catport.setSelectedIndex(GetSettings.setCatPort - 1);
		// The item is chosen by its text. On these non-editable boxes, a value that is not in the
		// list leaves the selection unchanged.
		comboBox_catbaudrate.setSelectedItem(String.valueOf(GetSettings.setCatBaudRate));
		comboBox_pepdelay.setSelectedItem(String.valueOf(GetSettings.setCalPepDelay));
		// The & 0xFF keeps a byte such as 0xA4 from printing sign-extended, so it shows as A4.
		formTextField_civ.setText(String.format("%02X", GetSettings.setCatCiv & 0xFF));
	}

	/**
	 * Zeigt L, C und K, die Atu.set() geladen hat.
	 */
	static void showAtu() {
		for (int i = 0; i < relays.length; i++) {
			// A button is selected when any bit of its mask is set in l.
			btnL[i].setSelected((MySqlDb.l & relays[i] & 0xFF) != 0);
		}
		spinnerC.setValue(MySqlDb.c);
	}
}
