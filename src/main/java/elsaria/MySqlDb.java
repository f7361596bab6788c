/*
 * Persists the program's settings, antenna names and tuner values in a MySQL database and mirrors
 * them into Main's flags and Main_JFrame's widgets. connect must run first, since every query
 * method copies dbConnection into con and opens a new Statement on it. The is... and get...
 * methods select one row of the settings table by key and set a flag, button label or combo box
 * from its text, and most of them insert a default row when the key is absent. The change...
 * methods write a value back with REPLACE INTO. getAtu loads l, c and k, which putAtu stores and
 * PutAtu sends.
 */
package elsaria;

import java.awt.Color;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.UIManager;

public class MySqlDb {
	//Globale Variablen verfügbar.
	public static final String databaseUrl = "jdbc:mysql://localhost/dpcontroller";
	 public static final String user = "dpcontroller";
	 public static final String password = "dpcontroller";
	 /**
	  * Set by connect and read by every query method through con, so connect must succeed before
	  * any of them calls createStatement on it.
	  */
	 public static Connection dbConnection = null;
	 public static Connection dbTimezone = null;
	 /**
	  * Tuner values for the current antenna and frequency: filled by getAtu, written back by
	  * putAtu and sent to the Arduino by PutAtu. As static int fields all three start at 0.
	  */
	 public static int l, c, k = 0;

	public static Connection getDbConnection(){
    	return dbConnection;
    }

	public static Connection getDbTimezone(){
    	return dbTimezone;
    }

	/**
	 * DB mysql JDBC Verbindung erstellen.
	 * @throws SQLException
	 */
	public static void connect() throws SQLException {
		// The session runs in UTC (`serverTimezone=UTC` with `useLegacyDatetimeCode=false`), so
		// the driver does no local time shifting.
		// Assigned only after `getConnection` returns. On failure the `SQLException` propagates
		// and the previous `dbConnection` stays as it was.
		dbConnection =
				   DriverManager.getConnection(databaseUrl + "?" +
				                               "useUnicode=true&useJDBCCompliantTimezoneShift=true&useLegacyDatetimeCode=false&serverTimezone=UTC&useSSL=false", user, password);
	}

	/**
	 * Overwritten by the methods below. A later call replaces the `rs` and `stmt` of an earlier
	 * one.
	 */
	static Connection con = null;
	static Statement stmt = null;
	static ResultSet rs = null;
	static String rsvalue = "";
	static int columns = 0;

	/**
	 * Prüfen ob interner ATU auf DB Tabelle settings verfügbar und gesetzt ist.
	 * @param key
	 * @throws SQLException
	*/
	public static void isAtuInstalled(final String key) throws SQLException {
		con = dbConnection;
			try {
				stmt = con.createStatement();
			} catch (final SQLException e) {
				e.printStackTrace();
			};
		// key is spliced into the SQL as raw text, so the caller must pass it as a quoted SQL
		// literal, for example 'tuner.installed' with its single quotes.
		final String tunerSQL = "SELECT value FROM settings WHERE `key` = " + key;
				try {
					rs = stmt.executeQuery(tunerSQL);
				} catch (final SQLException e) {
					e.printStackTrace();
				}
			// Only the texts "true" and "false" change Main.istunerinstalled and the combo box.
			// Any other value, or no row at all, leaves both as they were, and unlike the other
			// is... methods nothing is inserted here.
			while (rs.next()) {
				rsvalue = rs.getString(1);
				switch (rs.getString(1)) {
					case "true":
					Main.istunerinstalled = true;
					Main_JFrame.comboBox_tuner.setSelectedIndex(0);
				break;
					case "false":
					Main.istunerinstalled = false;
					Main_JFrame.comboBox_tuner.setSelectedIndex(1);
				break;
				}
			}
		}

	/**
	 * ATU installed einstellen auf DB.
	 * @param key
	 * @throws SQLException
	*/
	public static void changeAtuInstalled(String key) throws SQLException{
		con = dbConnection;
			try {
				stmt = con.createStatement();
			} catch (final SQLException e) {
				e.printStackTrace();
			};
		// key becomes the stored value as raw SQL text, so it must be a literal such as 'true' in
		// quotes for isAtuInstalled to match it later against the string "true".
		final String tunerSQL = "REPLACE INTO settings (`key`, value) VALUES ('tuner.installed', " + key + ");";
			try {
				stmt.executeUpdate(tunerSQL);
			} catch (final SQLException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Prüfen ob 2KW hardwaremässig vorhanden ist.
	 * @param key
	 * @throws SQLException
	*/
	public static void isKw2Pressed(String key) throws SQLException {
		con = dbConnection;
			try {
				stmt = con.createStatement();
			} catch (final SQLException e) {
				e.printStackTrace();
			};
			// Set on the first row read; it decides below whether the default row has to be
			// created.
			boolean kw2present = false;
		final String isKw2PressedSQL = "SELECT value FROM settings WHERE `key` = " + key +";";
				try {
					rs = stmt.executeQuery(isKw2PressedSQL);
				} catch (final SQLException e) {
					e.printStackTrace();
				}
			while (rs.next()) {
				rsvalue = rs.getString(1);
				kw2present = true;
				// "true" selects the 2 KW state with a light grey button; "false" restores the
				// look-and-feel's default button background and shows 1 KW.
				switch (rs.getString(1)) {
					case "true":
					Main.kw2 = true;
					Main_JFrame.btn1_2kw.setBackground(Color.lightGray);
					Main_JFrame.btn1_2kw.setText("2 KW");
				break;
					case "false":
					Main.kw2 = false;
					Main_JFrame.btn1_2kw.setBackground(UIManager.getColor("Button.background"));
					Main_JFrame.btn1_2kw.setText("1 KW");
				break;
				}
			}
		// No row for the key: Main.kw2 falls back to false and the fixed key 'kw2.pressed' is
		// inserted as 'false', whatever key was passed, so the next call finds it. The button is
		// not touched on this path.
		if (kw2present == false) {
			Main.kw2 = false;
			con = dbConnection;
				try {
					stmt = con.createStatement();
				} catch (final SQLException e) {
					e.printStackTrace();
				};
			final String kw2InsertSQL = "INSERT INTO settings (`key`, value) VALUES ('kw2.pressed', 'false');";
				try {
					stmt.executeUpdate(kw2InsertSQL);
				} catch (final SQLException e) {
					e.printStackTrace();
				}
			}
		}

	/**
	 * KW Hardwareumschaltung auf DB.
	 * @param key
	 * @throws SQLException
	*/
	public static void changeKw2Pressed(String key) throws SQLException{
		con = dbConnection;
			try {
				stmt = con.createStatement();
			} catch (final SQLException e) {
				e.printStackTrace();
			};
		// REPLACE INTO removes an existing row with the same unique key before inserting, so
		// repeated toggles keep one row per setting as long as `key` is unique in settings.
		final String kw2ReplaceSQL = "REPLACE INTO settings (`key`, value) VALUES ('kw2.pressed', " + key + ");";
			try {
				stmt.executeUpdate(kw2ReplaceSQL);
			} catch (final SQLException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Prüfen ob Linear oder Logarithmische Waterfall Darstellung gewählt wurde.
	 * @param key
	 * @throws SQLException
	*/
	public static void isLinPressed(String key) throws SQLException {
		con = dbConnection;
			try {
				stmt = con.createStatement();
			} catch (final SQLException e) {
				e.printStackTrace();
			};
			boolean linpresent = false;
		final String isLinPressedSQL = "SELECT value FROM settings WHERE `key` = " + key +";";
				try {
					rs = stmt.executeQuery(isLinPressedSQL);
				} catch (final SQLException e) {
					e.printStackTrace();
				}
			while (rs.next()) {
				rsvalue = rs.getString(1);
				linpresent = true;
				switch (rs.getString(1)) {
					case "true":
					Main.lin = true;
					Main_JFrame.btnlog_lin.setBackground(Color.lightGray);
					Main_JFrame.btnlog_lin.setText("lin");
				break;
					case "false":
					Main.lin = false;
					Main_JFrame.btnlog_lin.setBackground(UIManager.getColor("Button.background"));
					Main_JFrame.btnlog_lin.setText("log");
				break;
				}
			}
		// Same fallback as for kw2: Main.lin becomes false, the state labelled "log", and
		// 'lin.pressed' is stored as 'false'.
		if (linpresent == false) {
			Main.lin = false;
			con = dbConnection;
				try {
					stmt = con.createStatement();
				} catch (final SQLException e) {
					e.printStackTrace();
				};
			final String linInsertSQL = "INSERT INTO settings (`key`, value) VALUES ('lin.pressed', 'false');";
				try {
					stmt.executeUpdate(linInsertSQL);
				} catch (final SQLException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Umschaltung Lin zu Log Waterfalldarstellung auf DB.
		 * @param key
		 * @throws SQLException
		*/
		public static void changeLinPressed(String key) throws SQLException{
			con = dbConnection;
				try {
					stmt = con.createStatement();
				} catch (final SQLException e) {
					e.printStackTrace();
				};
			final String linReplaceSQL = "REPLACE INTO settings (`key`, value) VALUES ('lin.pressed', " + key + ");";
				try {
					stmt.executeUpdate(linReplaceSQL);
				} catch (final SQLException e) {
					e.printStackTrace();
				}
		}

	/**
	 * Prüfen ob Sensor 1 oder Sensor 2 gewählt wurde.
	 * @param key
	 * @throws SQLException
	*/
	public static void isSenPressed(String key) throws SQLException {
		con = dbConnection;
			try {
				stmt = con.createStatement();
			} catch (final SQLException e) {
				e.printStackTrace();
			};
			boolean senpresent = false;
		final String isSenPressedSQL = "SELECT value FROM settings WHERE `key` = " + key +";";
				try {
					rs = stmt.executeQuery(isSenPressedSQL);
				} catch (final SQLException e) {
					e.printStackTrace();
				}
			while (rs.next()) {
				rsvalue = rs.getString(1);
				senpresent = true;
				switch (rsvalue) {
					case "true":
					Main.sense2 = true;
					Main_JFrame.btnsensors.setBackground(Color.lightGray);
					Main_JFrame.btnsensors.setText("Sens 2");
				break;
					case "false":
					Main.sense2 = false;
					Main_JFrame.btnsensors.setBackground(UIManager.getColor("Button.background"));
					Main_JFrame.btnsensors.setText("Sens 1");
				break;
				}
			}
		// Without a row Sensor 1 is assumed: Main.sense2 is cleared and 'sen.pressed' is stored as
		// 'false'.
		if (senpresent == false) {
			Main.sense2 = false;
			con = dbConnection;
				try {
					stmt = con.createStatement();
				} catch (final SQLException e) {
					e.printStackTrace();
				};
			final String senInsertSQL = "INSERT INTO settings (`key`, value) VALUES ('sen.pressed', 'false');";
				try {
					stmt.executeUpdate(senInsertSQL);
				} catch (final SQLException e) {
					e.printStackTrace();
				}
			}
		}

	/**
	 * Umschaltung Sensor 1 zu Sensor 2 auf DB.
	 * @param key
	 * @throws SQLException
	*/
	public static void changeSenPressed(String key) throws SQLException{
		con = dbConnection;
			try {
				stmt = con.createStatement();
			} catch (final SQLException e) {
				e.printStackTrace();
			};
		final String senReplaceSQL = "REPLACE INTO settings (`key`, value) VALUES ('sen.pressed', " + key + ");";
			try {
				stmt.executeUpdate(senReplaceSQL);
			} catch (final SQLException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Abfrage der Antennen ID von DB.
	 * @param key
	 * @throws SQLException
	 */
	public static void getIdxAntenna(String key) throws SQLException {
		con = dbConnection;
			try {
				stmt = con.createStatement();
			} catch (final SQLException e) {
				e.printStackTrace();
			};
			boolean idxpresent = false;
		final String getIdxAntennaSQL = "SELECT value FROM settings WHERE `key` = " + key +";";
				try {
					rs = stmt.executeQuery(getIdxAntennaSQL);
				} catch (final SQLException e) {
					e.printStackTrace();
				}
			while (rs.next()) {
				rsvalue = rs.getString(1);
				idxpresent = true;
				// Only "0", "1" and "2" move the antenna combo box, matching the three antenna ids
				// putAntennas writes; any other text leaves the selection unchanged.
				switch (rsvalue) {
					case "0":
					Main_JFrame.comboBox_antenna.setSelectedIndex(0);
				break;
					case "1":
					Main_JFrame.comboBox_antenna.setSelectedIndex(1);
				break;
					case "2":
					Main_JFrame.comboBox_antenna.setSelectedIndex(2);
				break;
				}
			}
		// With no stored index the first antenna is selected and 'idx.antenna' is created with
		// '0', consistent with that selection.
		if (idxpresent == false) {
			Main_JFrame.comboBox_antenna.setSelectedIndex(0);
			con = dbConnection;
				try {
					stmt = con.createStatement();
				} catch (final SQLException e) {
					e.printStackTrace();
				};
			final String idxInsertSQL = "INSERT INTO settings (`key`, value) VALUES ('idx.antenna', '0');";
				try {
					stmt.executeUpdate(idxInsertSQL);
				} catch (final SQLException e) {
					e.printStackTrace();
				}
			}
		}

	/**
	 * Changemethode für die Antennen ID auf DB.
	 * @param key
	 * @throws SQLException
	*/
	public static void changeIdxAntenna(String key) throws SQLException{
		con = dbConnection;
			try {
				stmt = con.createStatement();
			} catch (final SQLException e) {
				e.printStackTrace();
			};
		// key is spliced in as the stored value, so passing 2 gives VALUES ('idx.antenna', 2).
		final String idxReplaceSQL = "REPLACE INTO settings (`key`, value) VALUES ('idx.antenna', " + key + ");";
			try {
				stmt.executeUpdate(idxReplaceSQL);
			} catch (final SQLException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Liest die Antennenauswahl des Bandes von DB, fehlt sie, wird selAnt auf DB angelegt.
	 * @param band
	 * @param selAnt
	 * @throws SQLException
	*/
	public static void getBandAnt(short band, String selAnt) throws SQLException {
		boolean getBandAntpresent = false;
		con = dbConnection;
			try {
				stmt = con.createStatement();
			} catch (final SQLException e) {
				e.printStackTrace();
			};
		// The key is built from the band number: band 40 gives 'ant40m'.
		final String getBandAntSQL = "SELECT value From settings WHERE `key` = 'ant" + band + "m';";
				try {
					rs = stmt.executeQuery(getBandAntSQL);
				} catch (final SQLException e) {
					e.printStackTrace();
				}
			// if rather than while: only the first matching row is read.
			if (rs.next()) {
				rsvalue = rs.getString(1);
				getBandAntpresent = true;
				switch (rsvalue) {
					case "0":
					Main_JFrame.comboBox_antenna.setSelectedIndex(0);
				break;
					case "1":
					Main_JFrame.comboBox_antenna.setSelectedIndex(1);
				break;
					case "2":
					Main_JFrame.comboBox_antenna.setSelectedIndex(2);
				break;
				}
			}
		// When no row exists the combo box keeps its current selection, and a row is inserted only
		// for the eleven listed bands; any other band, such as 2, falls through the switch and
		// stores nothing.
		if (getBandAntpresent == false) {
			con = dbConnection;
				try {
					stmt = con.createStatement();
				} catch (final SQLException e) {
					e.printStackTrace();
				};
			switch (band) {
			case 6:
			case 10:
			case 12:
			case 15:
			case 17:
			case 20:
			case 30:
			case 40:
			case 60:
			case 80:
			case 160:
			// selAnt is appended unquoted, so "1" for band 40 yields VALUES ('ant40m',1).
			final String bandAntInsertSQL = "INSERT INTO settings (`key`, value) VALUES ('ant" +
					band + "m'," + selAnt + ");";
				try {
					stmt.executeUpdate(bandAntInsertSQL);
				} catch (final SQLException e) {
					e.printStackTrace();
				}
				break;
				}
			}
		}

	/**
	 * Changemethode für den Bandwechsel.
	 * @param band
	 * @param selAnt
	 * @throws SQLException
	*/
	public static void changeBandAnt(short band, String selAnt) throws SQLException{
		con = dbConnection;
			try {
				stmt = con.createStatement();
			} catch (final SQLException e) {
				e.printStackTrace();
			};
		// Unlike getBandAnt this writes for any band value: band 2 with "0" stores key 'ant2m'.
		final String bandAntReplaceSQL = "REPLACE INTO settings (`key`, value) VALUES ('ant" +
				band + "m'," + selAnt + ");";
			try {
				stmt.executeUpdate(bandAntReplaceSQL);
			} catch (final SQLException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Laden der Antennennamen aus DB in Combobox.
	 * @throws SQLException
	 */
	public static void getAntennas() throws SQLException {
		try {
			final String getAntSQL = "SELECT name FROM antenna;";
			con = dbConnection;
			stmt = con.createStatement();
			rs = stmt.executeQuery(getAntSQL);
			// i counts rows from 1. Only rows 1 to 3 fill the text fields, Main.ant123 and the
			// combo box, and later rows are skipped because the switch has no case for them. With
			// fewer than three rows the remaining text fields and array slots keep their old
			// contents.
			int i = 1;
			// Cleared before the loop so the combo box holds only the names read now.
			Main_JFrame.comboBox_antenna.removeAllItems();
			while (rs.next()) {
				switch (i) {
				case 1:
					Main_JFrame.formTextField_antenna1.setText(rs.getString("name"));
					Main.ant123[0] = rs.getString("name");
					Main_JFrame.comboBox_antenna.addItem(rs.getString("name"));
					break;
				case 2:
					Main_JFrame.formTextField_antenna2.setText(rs.getString("name"));
					Main.ant123[1] = rs.getString("name");
					Main_JFrame.comboBox_antenna.addItem(rs.getString("name"));
					break;
				case 3:
					Main_JFrame.formTextField_antenna3.setText(rs.getString("name"));
					Main.ant123[2] = rs.getString("name");
					Main_JFrame.comboBox_antenna.addItem(rs.getString("name"));
					break;
				}
				i++;
			}
		} catch (final SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Speichern der Antennennamen auf DB.
	 * @throws SQLException
	 */
	public static void putAntennas() throws SQLException {
		try {
			 // The three antenna ids are fixed at 0, 1 and 2, the same values getAtu uses as
			 // antenna_id through the combo box's selected index.
			 String antennaSQL = "REPLACE INTO antenna VALUES (0,?),(1,?),(2,?);";
	    	con = dbConnection;
			final PreparedStatement pstmt = con.prepareStatement(antennaSQL);
			pstmt.setString(1, Main_JFrame.formTextField_antenna1.getText());
			pstmt.setString(2, Main_JFrame.formTextField_antenna2.getText());
			pstmt.setString(3, Main_JFrame.formTextField_antenna3.getText());
			stmt = pstmt;
			pstmt.executeUpdate();
			// Main.ant123 and the combo box are rebuilt only after the update succeeds; an
			// SQLException jumps to the catch and leaves both unchanged.
			Main.ant123[0] = Main_JFrame.formTextField_antenna1.getText();
			Main.ant123[1] = Main_JFrame.formTextField_antenna2.getText();
			Main.ant123[2] = Main_JFrame.formTextField_antenna3.getText();
			Main_JFrame.comboBox_antenna.removeAllItems();
			for (final String ant : Main.ant123) {
				Main_JFrame.comboBox_antenna.addItem(ant);
			}
		} catch (final SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hole Tuner Frequenzwerte von DB.
	 */
	public static boolean getAtu(boolean atuready) {
		con = dbConnection;
		try {
			stmt = con.createStatement();
		} catch (final SQLException e) {
			e.printStackTrace();
		};
		// With combo box index 1 and a Main.atu_qrg of 7100 the query ends in antenna_id = 1 AND
		// frequency = 7100.
		final String tunerSQL = "SELECT l, c, k FROM atu WHERE antenna_id = " +
		Main_JFrame.comboBox_antenna.getSelectedIndex() + " AND frequency = " + Main.atu_qrg + ";";
		try {
			rs = stmt.executeQuery(tunerSQL);
		} catch (final SQLException e) {
			atuready = false;
			e.printStackTrace();
		}
		try {
			// Only the first matching row is used. The returned flag and Main.isatuready become
			// true only here; when no row matches both become false and l, c and k keep their
			// previous values.
			if (rs.next()) {
				l = rs.getInt(1);
				c = rs.getInt(2);
				k = rs.getInt(3);
				Main.isatuready = true;
				atuready = true;
			} else {
				Main.isatuready = false;
				atuready = false;
			}
		} catch (final SQLException e) {
			Main.isatuready = false;
			atuready = false;
			e.printStackTrace();
		} catch (final Throwable e) {
			// other errors are ignored
		}
	return atuready;
	}

	/**
	 * Stelle Tuner Frequenzwerte auf DB zur Verfügung.
	 * @throws SQLException
	 */
	public static boolean putAtu(boolean atuready) throws SQLException {
		con = dbConnection;
		// createStatement sits outside the try, so its SQLException propagates to the caller
		// instead of being printed.
		stmt = con.createStatement();
		try {
			// true uses REPLACE, which overwrites a row with the same unique key; false uses
			// INSERT, which adds a new row for the antenna and frequency.
			if (atuready == true) {
				String tunerSQL = "REPLACE INTO atu (antenna_id, frequency, l, c, k) Values (" +
				Main_JFrame.comboBox_antenna.getSelectedIndex() + "," + Main.atu_qrg + "," + l + "," + c + "," + k + ");";
				stmt.executeUpdate(tunerSQL);
			} else {
				String tunerSQL = "INSERT INTO atu (antenna_id, frequency, l, c, k) Values (" +
				Main_JFrame.comboBox_antenna.getSelectedIndex() + "," + Main.atu_qrg + "," + l + "," + c + "," + k + ");";
				stmt.executeUpdate(tunerSQL);
			}
		} catch (final SQLException e) {
			e.printStackTrace();
		} catch (final Throwable e) {
			// other errors are ignored
			}
			// Returns the argument unchanged; a failed write is only printed and does not alter
			// the result.
			return atuready;
		}

	/**
	 * Löschen der ATU Werte von DB.
	 * @param id
	 * @throws SQLException
	 */
	public static int resetAtu(int id) throws SQLException {
		con = dbConnection;
			try {
				stmt = con.createStatement();
			} catch (final SQLException e) {
				e.printStackTrace();
			};
	    	// Removes every stored tuning row of antenna id, at all frequencies.
	    	String tunerSQL = "DELETE FROM atu WHERE antenna_id = " + id + ";";
				// Not wrapped in a try, so a failed delete throws to the caller before
				// Main.istunerused is cleared and Atu.set runs.
				stmt.executeUpdate(tunerSQL);
				Main.istunerused = false;
				Atu.set();
				try {
					// Pauses 100 ms after Atu.set; an interrupt is only printed and the method
					// still returns id.
					Thread.sleep(100);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			return id;
		}
}
