/*
 * Runs one program instance against the test, which acts as its controller, and checks each path
 * from a controller frame or a click to the controls, the frames sent back and the database.
 * startProgram points user.home at a temporary directory, clears the settings and atu tables,
 * seeds three antenna names and then starts the program through Rig. Only start carries an order,
 * so it runs first. The other tests share the same static state, so each one resets the flags and
 * rows it changed.
 */
package elsaria;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The program started once against the test as its controller; start runs first. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProgramTest {
	/**
	 * The temporary home that Autostart writes to. The autostart test reads the entry here.
	 */
	static Path home;

	@BeforeAll
	static void startProgram() throws Exception {
		home = Files.createTempDirectory("home");
		// Must be set before Rig.start, because Autostart reads user.home when it is constructed.
		System.setProperty("user.home", home.toString());
		Rig.sql("DELETE FROM settings");
		Rig.sql("DELETE FROM atu");
		Rig.sql("REPLACE INTO antenna VALUES (0, ?), (1, ?), (2, ?)", "Antenne 1", "Antenne 2", "Antenne 3");
		Rig.start();
	}

	/**
	 * The expected seven-byte :TUN frame: four command bytes, then l, c and k, each cut to one
	 * byte.
	 */
	static byte[] tun(final int l, final int c, final int k) {
		return new byte[] { ':', 'T', 'U', 'N', (byte) l, (byte) c, (byte) k };
	}

	static byte[] frequency(final int hz) {
		// Five bytes, with the little-endian int in the first four and the fifth left at zero.
		return ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).putInt(hz).array();
	}

	@Test
	@Order(1)
	void start() throws Exception {
		// Before a status frame arrives, the program holds the second port open too.
		assertTrue(Rig.opened(Rig.OTHER));
		// Zero power on band 20 is enough for the program to accept this end as the controller.
		Rig.status(0, 0, 20);
		Rig.await(() -> Main_JFrame.lblStatus.getText().equals("Controller found " + Rig.PORT));
		assertEquals(Rig.PORT, Main.arduinoPort.getSystemPortName());
		Rig.await(() -> !Rig.opened(Rig.OTHER)); // the port that is not the controller is closed
		// Startup sends these commands in this order. With empty settings, sensor 1 and antenna
		// index 0 are chosen.
		for (final String command : new String[] { ":GET", ":VER", ":SE1", ":AN1", ":FRE" }) {
			assertEquals(command, Rig.command());
		}
		Rig.await(() -> Main.getDb && Main_JFrame.lblBand.getText().equals("20 m"));
		assertEquals("0", Rig.value("ant20m"));
	}

	@Test
	void liveValuesAndBarScales() throws Exception {
		// The header arrives first and the payload 100 ms later, which checks that the program
		// waits for the rest of the frame.
		Rig.send("STATUS:", new byte[0]); // the payload comes a little after its header
		Thread.sleep(100);
		Rig.out.write(Rig.statusPayload(100, 4, 20));
		// With 100 W forward and 4 W reflected, sqrt(4/100) is 0.2 and (1 + 0.2) / (1 - 0.2) is
		// 1.5.
		Rig.await(() -> Main_JFrame.lblSwr.getText().equals(String.format("%1.2f", 1.5)));
		assertEquals("100 W", Main_JFrame.lblFor.getText());
		// The replace makes the check pass under locales that print a decimal comma.
		assertEquals("50.00", Main_JFrame.lblVdc50.getText().replace(',', '.'));
		assertEquals(66, Main_JFrame.barFor.getValue()); // log
		assertEquals(53, Main_JFrame.barRef.getValue());
		assertEquals(25, Main_JFrame.barSwr.getValue());
		// Linear scale at 2 kW: 500 W is a quarter of 2000 W, which the bar shows as 25.
		Main.lin = true;
		Main.kw2 = true;
		Rig.status(500, 20, 20);
		Rig.await(() -> Main_JFrame.barFor.getValue() == 25);
		assertEquals(10, Main_JFrame.barRef.getValue());
		// Restores the default scales for the tests that follow.
		Main.lin = false;
		Main.kw2 = false;
	}

	@Test
	void settingsBlockFillsTheControls() throws Exception {
		final ByteBuffer block = ByteBuffer.allocate(71).order(ByteOrder.LITTLE_ENDIAN);
		// SETTIN: offsets: mode at 1, port at 3, baud rate at 5, maximum SWR at 45, PEP delay at
		// 63 and CI-V at 65.
		block.putShort(1, (short) 3).putShort(3, (short) 2).putInt(5, 38400).putFloat(45, 2.5f)
				.putShort(63, (short) 300).put(65, (byte) 0xA4);
		Rig.send("SETTIN:", block.array());
		// Waits on the CI-V field, then checks the other controls.
		Rig.await(() -> Main_JFrame.formTextField_civ.getText().equals("A4"));
		assertEquals("ICOM CAT", Main_JFrame.comboBox_catmodus.getSelectedItem());
		assertEquals("CAT II", Main_JFrame.comboBox_catport.getSelectedItem());
		assertEquals("38400", Main_JFrame.comboBox_catbaudrate.getSelectedItem());
		assertEquals("300", Main_JFrame.comboBox_pepdelay.getSelectedItem());
		assertEquals(2.5f, GetSettings.setCalSwrMax);
	}

	@Test
	void settingsAreSentAsTheSetFrame() throws Exception {
		GetSettings.setCalSwrMax = 2.5f;
		GetSettings.setCalTempMax = 60;
		Rig.select(Main_JFrame.comboBox_catmodus, 4);
		Rig.select(Main_JFrame.comboBox_catport, 1);
		Rig.select(Main_JFrame.comboBox_catbaudrate, 3);
		Rig.select(Main_JFrame.comboBox_pepdelay, 7);
		Main_JFrame.formTextField_civ.setText("5E");
		Rig.click(Main_JFrame.btnSettingsSave);
		final ByteBuffer set = ByteBuffer.wrap(Rig.next()).order(ByteOrder.LITTLE_ENDIAN);
		// :SET plus 29 bytes of payload. Box indices become 1-based values: mode index 4 becomes 5
		// and port index 1 becomes 2. Baud index 3 gives 57600 and PEP delay index 7 gives 700.
		assertEquals(33, set.capacity());
		assertEquals(":SET", new String(set.array(), 0, 4));
		assertEquals(5, set.getShort(4));
		assertEquals(2, set.getShort(6));
		assertEquals(57600, set.getInt(8));
		assertEquals(2.5f, set.getFloat(12));
		assertEquals(60, set.getShort(24));
		assertEquals(700, set.getShort(30));
		assertEquals(0x5E, set.get(32));

		// An empty CI-V field is sent as 0.
		Main_JFrame.formTextField_civ.setText("");
		Rig.click(Main_JFrame.btnSettingsSave);
		assertEquals(0, Rig.next()[32]);

		Main.getsettings = false; // not asked for yet: nothing is sent
		Rig.click(Main_JFrame.btnSettingsSave);
		Rig.nothingSent();
		Main.getsettings = true;
	}

	@Test
	void versionIsShownAfterAnErrorFrame() throws Exception {
		Rig.send("ERROR>:", new byte[] { 1, 2, 3 });
		Rig.send("VERSIO:", "314".getBytes());
		Rig.await(() -> Main_JFrame.lblVersion.getText().endsWith("Controller 3.1.4"));
	}

	@Test
	void frequencyIsShownAndLoadsTheTunerValuesOfItsRaster() throws Exception {
		final int antenna = Main_JFrame.comboBox_antenna.getSelectedIndex();
		// One stored row for this antenna at raster 14120000, with L 9, C 17 and K 1. The
		// frequency sent below lands on that raster.
		Rig.sql("REPLACE INTO atu VALUES (?, ?, ?, ?, ?)", antenna, 14120000, 9, 17, 1);
		Main.istunerused = true;
		Rig.send("FREQUE:", frequency(14123456));
		assertArrayEquals(tun(9, 17, 1), Rig.next());
		Rig.await(() -> Main_JFrame.lblQrg.getText().equals(String.format("%,.0f", 14123456f)));
		assertEquals(14120000, Main.atu_qrg);
		// l = 9 selects the 40 nH and 350 nH buttons.
		assertTrue(Main_JFrame.btnL[0].isSelected() && Main_JFrame.btnL[3].isSelected());
		assertEquals(17, Main_JFrame.spinnerC.getValue());

		// No row exists for this raster, so no :TUN frame is sent and the tuner is not ready.
		Rig.send("FREQUE:", frequency(7050000)); // nothing stored for this raster
		Rig.nothingSent();
		assertFalse(Main.isatuready);
		Main.istunerused = false;
		// Removes the row so that later tests start without one.
		Rig.sql("DELETE FROM atu");
	}

	@Test
	void sensorsScaleAndPowerButtonsAreStored() throws Exception {
		Rig.click(Main_JFrame.btn1_2kw);
		assertEquals("true", Rig.value("kw2.pressed"));
		assertEquals("2 KW", Main_JFrame.btn1_2kw.getText());
		Rig.click(Main_JFrame.btnlog_lin);
		assertEquals("true", Rig.value("lin.pressed"));
		assertEquals("lin", Main_JFrame.btnlog_lin.getText());
		Rig.click(Main_JFrame.btnsensors);
		assertEquals(":SE2", Rig.command());
		assertEquals("true", Rig.value("sen.pressed"));

		// A second click on each button restores the defaults for later tests.
		Rig.click(Main_JFrame.btn1_2kw);
		Rig.click(Main_JFrame.btnlog_lin);
		Rig.click(Main_JFrame.btnsensors);
		assertEquals(":SE1", Rig.command());
		assertFalse(Main.kw2 || Main.lin || Main.sense2);
		assertEquals("false", Rig.value("kw2.pressed"));
	}

	@Test
	void antennaIsSentStoredAndFollowsTheBand() throws Exception {
		Rig.select(Main_JFrame.comboBox_antenna, 1);
		assertEquals(":AN2", Rig.command());
		assertEquals("1", Rig.value("idx.antenna"));
		assertEquals("1", Rig.value("ant20m"));
		assertEquals("Antenne 2", Main_JFrame.formTextField_ant.getText());

		// A stored antenna for 40 m, so switching bands must send :AN3 and switching back must
		// send :AN2.
		Rig.sql("REPLACE INTO settings VALUES ('ant40m', '2')");
		Rig.status(0, 0, 40);
		assertEquals(":AN3", Rig.command());
		Rig.status(0, 0, 20);
		assertEquals(":AN2", Rig.command());
		assertEquals(1, Main_JFrame.comboBox_antenna.getSelectedIndex());

		Main_JFrame.formTextField_antenna3.setText("Beam");
		Rig.click(Main_JFrame.btnAntSave);
		// fillingAntennas keeps the refill from sending a command.
		Rig.nothingSent(); // saving names switches no antenna
		assertEquals("Beam", Main_JFrame.comboBox_antenna.getItemAt(2));
		assertEquals(1, Main_JFrame.comboBox_antenna.getSelectedIndex());
		assertEquals("Beam", Rig.query("SELECT name FROM antenna WHERE antenna_id = 2"));
	}

	@Test
	void tunerInstalledIsStored() throws Exception {
		Rig.select(Main_JFrame.comboBox_tuner, 0);
		assertTrue(Main.istunerinstalled);
		assertEquals("true", Rig.value("tuner.installed"));
		Rig.select(Main_JFrame.comboBox_tuner, 1);
		assertFalse(Main.istunerinstalled);
		assertEquals("false", Rig.value("tuner.installed"));
	}

	@Test
	void tunerSendsStoresAndResets() throws Exception {
		final int antenna = Main_JFrame.comboBox_antenna.getSelectedIndex();
		// Starts the tuner at zero and shows that, so each click below changes exactly one value.
		MySqlDb.l = MySqlDb.c = MySqlDb.k = 0;
		SwingUtilities.invokeAndWait(Main_JFrame::showAtu);
		Rig.send("FREQUE:", frequency(14123456));
		Rig.await(() -> Main.atu_qrg == 14120000);
		Rig.click(Main_JFrame.btnAtu);
		// The tuner is not installed yet, so the button is ignored.
		assertFalse(Main.istunerused); // not installed
		Rig.select(Main_JFrame.comboBox_tuner, 0);
		Rig.click(Main_JFrame.btnAtu);
		assertEquals("ATU off", Main_JFrame.btnAtu.getText());

		// Each change sends the full L, C and K at once: 40 nH gives l 1, adding 350 nH gives 9,
		// then C 17 and K 1.
		Rig.click(Main_JFrame.btnL[0]);
		assertArrayEquals(tun(1, 0, 0), Rig.next());
		Rig.click(Main_JFrame.btnL[3]);
		assertArrayEquals(tun(9, 0, 0), Rig.next());
		SwingUtilities.invokeAndWait(() -> Main_JFrame.spinnerC.setValue(17));
		assertArrayEquals(tun(9, 17, 0), Rig.next());
		Rig.click(Main_JFrame.btnK);
		assertArrayEquals(tun(9, 17, 1), Rig.next());

		Rig.click(Main_JFrame.btnAtuStore); // INSERT
		assertTrue(Main.isatuready);
		assertEquals("K off", Main_JFrame.btnK.getText());
		SwingUtilities.invokeAndWait(() -> Main_JFrame.spinnerC.setValue(20));
		// Takes the :TUN frame that the spinner change sent, so the queue stays in step.
		Rig.next();
		Rig.click(Main_JFrame.btnAtuStore); // REPLACE
		final String row = "SELECT CONCAT_WS(' ', l, c, k) FROM atu WHERE antenna_id = ? AND frequency = 14120000";
		assertEquals("9 20 1", Rig.query(row, antenna));

		// Reset deletes the row and leaves the tuner unused and not ready.
		Rig.click(Main_JFrame.btnAtuReset);
		assertEquals(null, Rig.query(row, antenna));
		assertFalse(Main.istunerused || Main.isatuready);
		assertEquals("ATU on", Main_JFrame.btnAtu.getText());
	}

	@Test
	void autostartEntryIsWrittenAndRemoved() throws Exception {
		final Path entry = home.resolve(".config/autostart/elsaria.desktop");
		// startProgram found no entry, so the box shows disabled and the start created nothing.
		assertEquals("disabled", Main_JFrame.comboBox_autostart.getSelectedItem());
		assertFalse(Files.exists(entry)); // the start left it as it was
		Rig.select(Main_JFrame.comboBox_autostart, 0);
		assertTrue(Files.readString(entry).contains("Exec=java -jar "));
		Rig.select(Main_JFrame.comboBox_autostart, 1);
		assertFalse(Files.exists(entry));
	}
}
