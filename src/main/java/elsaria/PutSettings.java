package elsaria;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.xml.bind.DatatypeConverter;

/*
Arduino Command
0 - 3 Byte (4)	:SET
4 - 5 Byte (2)	CM Short CAT Modus
6 - 7 Byte (2)	CP Short CAT Port
8 - 11 Byte (4)	CB Int CAT BaudRate
12 - 15 Byte (4) SWR Float SWR Max
16 - 19 Byte (4) BIAS Float BIAS Max
20 - 23 Byte (4) CUR Float Current Max
24 - 25 Byte (2) TMP Short MAX TMP
26 - 27 Byte (2) TFO Short Fan on TMP
28 - 29 Byte (2) TFF Short Fan off TMP
30 - 31 Byte (2) PDELAY Peak Power Delay
32 Byte (1) ADR HEX CIV Adresse
*/
public class PutSettings {


	public PutSettings() throws InterruptedException {

			// 33-byte frame laid out as in the header; multi-byte fields are little-endian, e.g.
			// baud 9600 → 80 25 00 00.
			final ByteBuffer buffer = ByteBuffer.allocate(33);
	        buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.put(":SET".getBytes());
		// Indices are sent 1-based (first entry → 1). A null combo sends -1; no selection sends 0.
		final short cmId =(short) (Main_JFrame.comboBox_catmodus !=null ? Main_JFrame.comboBox_catmodus.getSelectedIndex()+ 1 : -1);
				buffer.putShort(cmId);
		final short cpId = (short) (Main_JFrame.comboBox_catport != null ? Main_JFrame.comboBox_catport.getSelectedIndex()+ 1 : -1);
				buffer.putShort(cpId);
		// The selected item must be a numeric string, otherwise a `NumberFormatException` aborts
		// the frame.
		final int baudrate =Integer.valueOf((String) Main_JFrame.comboBox_catbaudrate.getSelectedItem());
				buffer.putInt(baudrate);
				buffer.putFloat(GetSettings.setCalSwrMax);
				buffer.putFloat(GetSettings.setCalBiasMax);
				buffer.putFloat(GetSettings.setCalCurrentMax);
				buffer.putShort(GetSettings.setCalTempMax);
				buffer.putShort(GetSettings.setCalTempFanOn);
				buffer.putShort(GetSettings.setCalTempFanOff);
		final short pepdelay = Short.valueOf((String) Main_JFrame.comboBox_pepdelay.getSelectedItem());
				buffer.putShort(pepdelay);
		// Fills byte 32 only. An empty field leaves it 0; four or more hex digits overflow the
		// buffer with a `BufferOverflowException`.
		final byte[] civadr = hexStringToByteArray(Main_JFrame.formTextField_civ.getText());
		buffer.put(civadr);
		final byte[] settingBytes = buffer.array();
 	       DatatypeConverter.printHexBinary(settingBytes);
 	     // The frame is always built, but sent only while `Main.getsettings` is true.
 	     if ( Main.getsettings == true ) {
 	       Main.arduinoPort.writeBytes(settingBytes, 33);
 	      }
	 }

	/**
	 * Each pair of hex digits becomes one byte, e.g. "A4" → 10·16 + 4 = 164, stored as -92. An odd
	 * length throws `StringIndexOutOfBoundsException` on the last pair.
	 */
	public static byte[] hexStringToByteArray(final String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

	private void sleep(final int i) {
	}
}
