/*
 * Finds a controller among the machine's serial ports and turns its binary frames into public
 * static fields that the Swing window shows. Each frame begins with a 7-character tag, and the tag
 * decides how many more bytes are read and how they are decoded as little-endian floats, shorts or
 * ints. The first STATUS frame also runs a one-time startup sequence: it requests the settings and
 * version, loads stored options from the database, sends the sense and antenna commands and asks
 * for the frequency. All shared state lives in static fields written on the serial event thread,
 * and mainFrame.updateText() is called after each frame to refresh the window.
 */
package elsaria;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.awt.Color;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.sql.SQLException;

import javax.swing.WindowConstants;

import static java.nio.ByteOrder.LITTLE_ENDIAN;

public class Main {
	public static String version = "2.2.6";
	public static boolean enabled = true;
	/**
	 * Becomes true once ":GET" has been sent or a SETTIN frame has arrived, so the settings and
	 * version requests go out at most once.
	 */
	public static boolean getsettings = false;
	/**
	 * Guards the database load and the sense, antenna and frequency commands, so they run only on
	 * the first STATUS frame that finds it false.
	 */
	public static boolean getDb = false;
	public static boolean istunerinstalled = false;
	public static boolean istunerused = false;
	public static boolean isatuready = false;
	public static boolean istune = false;


	/**
	 * Set when a port answers STATUS, and checked with isserialevent at the end of main to decide
	 * whether to report the controller as not found.
	 */
	public static boolean isarduready = false;
	public static boolean isserialevent = false;

	/**
	 * Every port found is opened with these values, which means 115200 baud, 8 data bits, 1 stop
	 * bit and no parity.
	 */
	private static final int DATA_RATE = 115200;
	private static final int DATABITS_8 = 8;
	private static final int STOPBITS_1 = 1;
	private static final int PARITY_NONE = 0;
	public static boolean updatePanel = false;

	public static SerialPort userPort;
	static InputStream in;
	/**
	 * Stays null until the first STATUS frame arrives, and every command after that is written to
	 * this port.
	 */
	public static SerialPort arduinoPort = null;
	/**
	 * Holds the last port in scan order that opened successfully.
	 */
	public static SerialPort flashPort = null;

	public static String status="";

	/**
	 * Filled from the 59-byte STATUS payload, in the order of their byte offsets starting at 0.
	 */
	public static float poutforwardpeak = 0;
	public static float poutreflectedpeak = 0;
	public static float poutforward = 0;
	public static float poutreflected = 0;
	public static float vswr = 0;
	public static float adc50 = 0;
	public static float eff = 0;
	public static float temp = 0;
	public static short band = 0;
	public static short lastband = 0;
	public static float vdc50 = 0;
	public static float vbias = 0;
	public static float vdc12 = 0;
	public static float vdc5 = 0;
	public static float vicom = 0;
	public static boolean pson = false;
	public static boolean fanon = false;
	public static boolean kw2 = false;
	public static boolean lin = false;
	public static boolean sense2 = false;
	
	/**
	 * Overwritten by the short at bytes 56..57 of each STATUS payload.
	 */
	public static short errorState = 8;

	/**
	 * The frequency rounded down to a multiple of atu_step when a FREQUE frame is decoded.
	 */
	public static int ardu_qrg = 0;
	public static int atu_qrg = 0;
	public static int atu_step = 5000; // tuner-raster
	public static float qrg = 0;
	public static double v_swr = 0;
	/**
	 * Equals (v_swr - 1) * 50 and is kept at 1 or more, so an SWR of 1.5 gives 25.
	 */
	public static int bar_swr = 1;
	public static int p_forp = 0;
	public static int p_refp = 0;
	public static float p_for = 0;
	public static float p_ref = 0;
	public static String s_vdc5 = "0.00";
	public static String s_vdc12 = "0.00";
	public static String s_vdc50 = "0.00";
	public static String s_vbias = "0.00";
	public static String s_vicom = "0.00";
	public static String s_temp = "0.0";
	public static String s_adc50 = "0.00";
	public static String s_eff = "---";
	public static String s_vswr = "1,00";
	public static String ftp_for = "0";
	public static String ftp_ref = "0";
	public static String ftv_swr = "1.00";
	public static String s_qrg = "0.000.000";
	public static String ant123[] = { "Antenne 1","Antenne 2","Antenne 3"};
	public static String en_disable[] = { "enabled", "disabled"};
	public static String tuner[] = { "installed", "not installed"};
	public static String cat_mod[] = {"Kenwood CAT", "YAESU CAT", "ICOM CAT","BCD Band Select","ICOM Band-Volt"};
	public static String cat_baud[] = {"9600", "19200", "38400", "57600", "115200"};
	public static String cat_port[] = {"CAT I", "CAT II"};
	public static String pep_delay[] = {"0", "100", "200", "300", "400", "500", "600", "700", "800", "900", "1000"};
	/**
	 * System names of the ports in scan order, and nrItems counts how many entries have been
	 * filled.
	 */
	public static String serports[] = new String[30];
	public static Color color_status = Color.green;
	/**
	 * Progress value shown by the window. It starts at 10, rises to 20 across the port scan, gains
	 * 20 for each startup step and is reset to 0 once a STATUS payload has been decoded.
	 */
	public static int init_fort = 0;
	public static double init_fort_f = 0;
	public static String major_ardu = "0";
	public static String minor_ardu = "0";
	public static String release_ardu = "0";
	public static int nrItems = 0;	
	public static int nrserports = 0;
	private static String operatingSystem = System.getProperty("os.name");
	public static Main_JFrame Main_JFrame_2;
	public static Autostart Autostart_2;
	
	public static float pforpArray[] = {0,0,0,0,0};
	public static float prefpArray[] = {0,0,0,0,0};
	public static double p_for1 = 0;
	public static double p_ref1 = 0;
	/**
	 * Sent after the database load, as ":SE2" when sense2 is true and ":SE1" otherwise.
	 */
	public static String setSen = ":SE1";
	public static String setAnt = ":AN1";

	/**
	 * Startup opens every serial port at 115200 8N1 and attaches a listener, and whichever port
	 * first answers with a STATUS frame becomes arduinoPort; the others are then closed. All
	 * replies are handled on the serial event thread, so the sleeps below hold up further reads
	 * from that port.
	 */
	public static void main(String[] args) {
		final Main_JFrame mainFrame = new Main_JFrame();
		mainFrame.setVisible(true);
		mainFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		status="Controller searching";
		init_fort = 10;
		mainFrame.updateText();
		SerialPort[] ports = SerialPort.getCommPorts();
		nrserports = ports.length;

		for (SerialPort userPort : ports) {
			// The scan adds 10/n per port, so with 4 ports init_fort_f runs 2.5, 5, 7.5, 10 and
			// init_fort becomes 12, 15, 17, 20.
			init_fort_f = init_fort_f + (10.000f / ports.length);
			init_fort = 10 + (int) init_fort_f;
			mainFrame.updateText();
			serports[nrItems++] = userPort.getSystemPortName();
			userPort.setComPortParameters(DATA_RATE, DATABITS_8, STOPBITS_1, PARITY_NONE);
			userPort.openPort();
			// Reads wait up to a second for all the bytes asked for, so a payload that arrives after
			// its header is still read whole.
			userPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 1000, 0);
			if (userPort.isOpen()) {
				flashPort = userPort;
			}

			// Each port gets its own listener that captures that port, so replies are always read
			// back from the port that raised the event.
			userPort.addDataListener(new SerialPortDataListener() {

				@Override
				public int getListeningEvents() {
					return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
				}

				@Override
				public void serialEvent(SerialPortEvent event) {
					// getListeningEvents asks only for data-available events, so this branch runs
					// only for any other event type that is delivered.
					if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
						status="Controller not found";
						mainFrame.updateText();
						return;
					}
					// The frame header is exactly 7 bytes. Any positions that readBytes does not
					// fill stay zero, so a short read matches no case and drops into default.
					byte[] newData = new byte[7];
					if (event.getEventType() == SerialPort.LISTENING_EVENT_DATA_AVAILABLE){
						isserialevent = true;
					}
					userPort.readBytes(newData, newData.length);

					StringBuilder text = new StringBuilder();
					for (byte b : newData) {
						text.append((char) b);
					}
					String s = text.toString();

					// The tag decides how many payload bytes are read next, and every case has to
					// read its whole payload so the next event starts on a header.
					switch (s) {

					case "STATUS:":	// is there anybody listening?
						// STATUS informs the GUI, that the Device (Controller) is ready.
						
						if (arduinoPort == null) {
							// Only the first port that reports STATUS is kept.
							arduinoPort = userPort;
							isarduready = true;
							status = "Controller found " + userPort.getSystemPortName();
							init_fort = init_fort + 20;
							mainFrame.updateText();
							try {
								// This pause blocks the serial event thread, so no further frames
								// from this port are handled while it lasts.
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							// The other ports are closed again, so other programs can use them.
							for (SerialPort other : ports) {
								if (other != userPort) {
									other.closePort();
								}
							}
						}
						
						// The settings request goes first and the version request last. Autostart
						// is built before its autoStartFile is checked, so the combo box shows
						// whether that file exists.
						if (getsettings == false) {
							getsettings = true;
							status="searching Settings ";
							init_fort = init_fort + 20;
							mainFrame.updateText();
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							byte[] toArduino = ":GET".getBytes(); // request the Settings
							arduinoPort.writeBytes(toArduino, toArduino.length);
							try {
								new Autostart(true);
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
							if (Autostart.autoStartFile.exists()) {
								mainFrame.comboBox_autostart.setSelectedItem("enabled");
							} else {
								mainFrame.comboBox_autostart.setSelectedItem("disabled");
							}
                            toArduino = ":VER".getBytes(); // request the Version
                            arduinoPort.writeBytes(toArduino, toArduino.length);
						}
						
						// Runs the database lookups first and then sends each command with a 100
						// ms pause between them.
						if (getDb == false){
							status="loading DataBase ";
							init_fort = init_fort + 20;
							mainFrame.updateText();
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							try {
								MySqlDb.connect();
							} catch (SQLException e1) {
								e1.printStackTrace();
							}	
							try {
								// Each lookup key is passed with single quotes as part of the
								// string.
								String sqlSearchValue = "'tuner.installed'";
								MySqlDb.isAtuInstalled(sqlSearchValue);
								sqlSearchValue = "'kw2.pressed'";
								MySqlDb.isKw2Pressed(sqlSearchValue);
								sqlSearchValue = "'lin.pressed'";
								MySqlDb.isLinPressed(sqlSearchValue);
								sqlSearchValue = "'sen.pressed'";
								MySqlDb.isSenPressed(sqlSearchValue);
								//Set Sense
		                        if (sense2 == true){
		                        	setSen = ":SE2"; // 2x Slope
		                        } else {
		                            setSen = ":SE1"; // 1x Slope
		                        }                              
                                byte[] toArduino = setSen.getBytes();
                                arduinoPort.writeBytes(toArduino, toArduino.length);
								try { Thread.sleep(100); } catch (InterruptedException e1) {e1.printStackTrace();}
								
								//set default antenna
								MySqlDb.getAntennas();
								sqlSearchValue = "'idx.antenna'";
								MySqlDb.getIdxAntenna(sqlSearchValue);
                                String getAnt = "    ";
                                // Selected indices 0, 1 and 2 map to ":AN1", ":AN2" and ":AN3".
                                // The same index then picks the label from ant123.
                                int nrAnt = mainFrame.comboBox_antenna.getSelectedIndex();
                                switch (nrAnt){
                                case 0:
                                	getAnt = ":AN1";
                                	break;
                                case 1:
                                	getAnt = ":AN2";
                                	break;
                                case 2:
                                	getAnt = ":AN3";
                                	break;
                                }
                                toArduino = getAnt.getBytes();
                                arduinoPort.writeBytes(toArduino, toArduino.length);
                                try { Thread.sleep(100); } catch (InterruptedException e1) {e1.printStackTrace();}
                                	
								Atuonoff.setcolor();
								mainFrame.updateCalSet("nach 1. getDB");
								mainFrame.formTextField_ant.setText(ant123[nrAnt]);
								toArduino = ":FRE".getBytes(); // request the frequency
								arduinoPort.writeBytes(toArduino, toArduino.length);
								try { Thread.sleep(100); } catch (InterruptedException e1) {e1.printStackTrace();}
								
							} catch (SQLException e) {
								e.printStackTrace();
							}
							// Set after the try block even when a SQLException was caught, so the
							// database sequence never repeats.
							getDb = true;
						}
						
						
						init_fort = init_fort + 20;

						StringBuilder hcharsStat = new StringBuilder();
						StringBuilder charsStat = new StringBuilder();
						int b2;
						// Payload layout: floats at 0..31, a short band at 32..33, floats at
						// 34..53, flag bytes at 54 and 55, and a short at 56..57. Byte 58 is read
						// but not decoded.
						byte[] newDataStat = new byte[59];
						userPort.readBytes(newDataStat, newDataStat.length);
						for (byte b : newDataStat) {
							hcharsStat.append(String.format("%02X ", b));
							charsStat.append((char) b);
						}
				        // Each value is read at an absolute index from a fresh little-endian view,
				        // so the order of these reads does not matter.
				        poutforwardpeak = ByteBuffer.wrap(newDataStat).order(LITTLE_ENDIAN).getFloat();
				        poutreflectedpeak = ByteBuffer.wrap(newDataStat).order(LITTLE_ENDIAN).getFloat(4);
						poutforward = ByteBuffer.wrap(newDataStat).order(LITTLE_ENDIAN).getFloat(8);
						poutreflected = ByteBuffer.wrap(newDataStat).order(LITTLE_ENDIAN).getFloat(12);
						vswr = ByteBuffer.wrap(newDataStat).order(LITTLE_ENDIAN).getFloat(16);
						adc50 = ByteBuffer.wrap(newDataStat).order(LITTLE_ENDIAN).getFloat(20); // 20..23
						eff = ByteBuffer.wrap(newDataStat).order(LITTLE_ENDIAN).getFloat(24); //  24..27
						temp = ByteBuffer.wrap(newDataStat).order(LITTLE_ENDIAN).getFloat(28); // 28..31						
						band = ByteBuffer.wrap(newDataStat).order(LITTLE_ENDIAN).getShort(32); // 32..33
						vdc50 = ByteBuffer.wrap(newDataStat).order(LITTLE_ENDIAN).getFloat(34); // 34..37
						vbias = ByteBuffer.wrap(newDataStat).order(LITTLE_ENDIAN).getFloat(38); // 38..41
						vdc12 = ByteBuffer.wrap(newDataStat).order(LITTLE_ENDIAN).getFloat(42); // 42..45
						vdc5 = ByteBuffer.wrap(newDataStat).order(LITTLE_ENDIAN).getFloat(46); // 46..49
						vicom = ByteBuffer.wrap(newDataStat).order(LITTLE_ENDIAN).getFloat(50); // 50..53
						// get(54) returns a signed byte, and any nonzero value counts as on.
						b2 = ByteBuffer.wrap(newDataStat).get(54);
						if (b2 == 0){pson = false;} else {pson = true;} // 54
						b2 = ByteBuffer.wrap(newDataStat).get(55);
						if (b2 == 0){fanon = false;} else {fanon = true;} // 55
						errorState = ByteBuffer.wrap(newDataStat).order(LITTLE_ENDIAN).getShort(56); // 56..57
						
						
						
					    s_vdc5 = (String.format("%1.2f", vdc5));
					    s_vdc12 = (String.format("%1.2f", vdc12));
					    s_vdc50 = (String.format("%1.2f", vdc50));
					    s_vbias = (String.format("%1.2f", vbias));
					    s_vicom = (String.format("%1.2f", vicom));
					    s_adc50 = (String.format("%1.2f", adc50));
					    s_temp = (String.format("%1.1f", temp));
						// A finite efficiency is stored back as a percentage, so 0.654 becomes
						// 65.4 and shows as "65". Infinite or NaN values show as "---".
						if (Float.isInfinite(eff) || Float.isNaN(eff)) {
							s_eff = "---";
						} else {
							eff = eff * 100;
							s_eff = (String.format("%1.0f", eff));
						}
				    	// Grouping separators follow the default locale, so 7123456 shows as
				    	// "7,123,456" in an English locale.
				    	s_qrg = (String.format("%,.0f", qrg));


						// PEAK
						p_for = poutforwardpeak;
						
							// forward peak
							if (lin == false) {
								if (kw2 == false) {
									p_for1 = Math.log10(p_for);
									p_forp = (int) (p_for1 * 33.333);
								} else {
									p_for1 = Math.log10(p_for / 2);
									p_forp = (int) (p_for1 * 33.333);
								}
							} else { // dauermesswerte
								if (kw2 == false) {
									p_for1 = p_for;
									p_forp = (int) (p_for1 / 10);
								} else {
									p_for1 = p_for / 2;
									p_forp = (int) (p_for1 / 10);
								}
							}
							// Korrektur, da ein negativer Wert die gesamte Messung ad
							// Absurdum versetzt (Wattanzeige)
							if (p_forp < 1) {
								p_forp = 1;
							}
							// The cast truncates the peak, so 123.9 W shows as "123".
							ftp_for = String.valueOf((int) p_for);

							// reflected peak
							p_ref = poutreflectedpeak;
	                            if (lin == false) {
	                                // reflected
	                                if (kw2 == false) {
	                                    // Reflected power is multiplied by 10 before the log, so
	                                    // 10 W gives log10 100 × 33.333, which is 66. On the
	                                    // linear scale the watts are used as they are.
	                                    p_ref1 = Math.log10(p_ref * 10); // PEP-Messung
	                                    p_refp = (int) (p_ref1 * 33.333);
	                                } else {
	                                    p_ref1 = Math.log10(p_ref / 2 * 10);
	                                    p_refp = (int) (p_ref1 * 33.333);
	                                }
	                            } else { // dauermesswerte
	                                if (kw2 == false) {
	                                    p_ref1 = p_ref;
	                                    p_refp = (int) p_ref1;
	                                } else {
	                                    p_ref1 = p_ref / 2;
	                                    p_refp = (int) p_ref1;
								}
							}
							// Korrektur, da ein negativer Wert die gesamte Messung ad
							// Absurdum versetzt (Wattanzeige)
							if (p_refp < 1) {
								p_refp = 1;
							}
							ftp_ref = String.format("%1.1f", p_ref);

							/*
							 * SWR anzeigen
							 */
							v_swr = (Math.sqrt(p_for) + Math.sqrt(p_ref)) / (Math.sqrt(p_for) - Math.sqrt(p_ref));
							// Rounds to two decimals, so 1.4999 becomes 1.5.
							v_swr = Math.round(v_swr * 100.0) / 100.0;
							bar_swr = (int) ((v_swr - 1.0) * 50);
							// The bar is computed before v_swr is clamped. When reflected exceeds
							// forward, the negative SWR gives a negative bar, and both end up at
							// 1.
							if (bar_swr < 1) bar_swr = 1;
							if (v_swr < 1) v_swr = 1;
							 s_vswr = (String.format("%1.2f", v_swr));
							// end SWR
							init_fort = 0;
					// The first STATUS frame with band 0 matches the initial lastband and does
					// nothing. A new band stores itself and looks up that band's antenna, passing
					// the current selection index as a string.
					if (band != lastband) {
							// band change detected. Get new Antenna setting for new band
                            // store actual band for detection of band changes next run
                            lastband = band;
                            // get new antenna setting 
                            String selAnt = String.valueOf(mainFrame.comboBox_antenna.getSelectedIndex()); 
                            try { MySqlDb.getBandAnt(band, selAnt); } catch (SQLException e) {e.printStackTrace();}
					}
							mainFrame.updateText();
							break;
							

						
						// The 3 payload bytes are read so that the next event starts on a header.
						case "ERROR>:": // enthält fehlercode
							StringBuilder hcharsErr = new StringBuilder();
							StringBuilder charsErr = new StringBuilder();
							byte[] newDataErr = new byte[3];
							userPort.readBytes(newDataErr, newDataErr.length);
							for (byte b : newDataErr) {
								hcharsErr.append(String.format("%02X ", b));
								charsErr.append((char) b);
							}
							break;

						case "FREQUE:":
							// The frequency is the little-endian int in the first 4 of the 5
							// bytes, and the fifth byte is read but not decoded.
							byte[] newDataFreq = new byte[5];
							userPort.readBytes(newDataFreq, newDataFreq.length);
							qrg = ByteBuffer.wrap(newDataFreq).order(LITTLE_ENDIAN).getInt(0);
							// With atu_step 5000, 14,074,000 / 5000 = 2814, so ardu_qrg becomes
							// 14,070,000.
							ardu_qrg = ((int) qrg / atu_step) * atu_step;
							s_qrg = (String.format("%,.0f", qrg));

							Atu.set(); // synchronize with PA-Band
							Atuonoff.setcolor();
							// The tuner is updated only when isatuready is true.
							if (isatuready == true) {
								new PutAtu(); // synchronize with Antenna Tuner Band
							}
							mainFrame.updateText();
							break;

						case "SETTIN:": // Settings in Buffer
							// Setting getsettings here keeps a later STATUS frame from requesting
							// the settings again.
							getsettings = true;
							new GetSettings();
							status="";

							mainFrame.updateCalSet("nach SETTIN:");
							mainFrame.updateText();
							break;

						case "VERSIO:":
							StringBuilder hcharsVer = new StringBuilder();
							StringBuilder charsVer = new StringBuilder();
							byte[] newDataVer = new byte[3];
							userPort.readBytes(newDataVer, newDataVer.length);
							for (byte b : newDataVer) {
								hcharsVer.append(String.format("%02X ", b));
								charsVer.append((char) b);
							}
							// +------------------+
							// | Versionsnummer |
							// +------------------+
							// | version[3] |
							// +------------------+
							// Each version byte is taken as a single character, so bytes
							// '2','1','0' give major 2, minor 1, release 0.
							major_ardu = charsVer.substring(0, 1);
							minor_ardu = charsVer.substring(1, 2);
							release_ardu = charsVer.substring(2, 3);
							break;

						// An unknown tag reads no payload, so whatever bytes follow are read as
						// the next header.
						default:
							break;
					} // end case
					// Runs after every frame, including the default case and after the case that
					// already called updateText.
					mainFrame.updateText();
				} // end public void serialEvent(SerialPortEvent event) {

			});

		} // end for

		// This check runs as soon as the loop finishes, without waiting for replies. A STATUS
		// frame that arrives later replaces this status with the found message.
		if (isarduready == false && isserialevent == false) {
			status="Controller not found";
			mainFrame.updateText();
		}

	}

}
