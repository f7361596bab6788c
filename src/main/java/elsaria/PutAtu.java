/*
 * Sends the tuner values MySqlDb.l, c and k to the Arduino port as one 7-byte frame: the four
 * bytes of ":TUN", then one byte each.
 */
package elsaria;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.xml.bind.DatatypeConverter;

/*
Arduino ATU Command Structure	7 Bytes
:TUN	L	C	K
*/
public class PutAtu {

	public PutAtu(){
			final ByteBuffer buffer = ByteBuffer.allocate(7);
	        buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.put(":TUN".getBytes());
				// Only the low 8 bits go out: 300 is sent as 44.
				buffer.put((byte)MySqlDb.l);
				buffer.put((byte)MySqlDb.c);
				buffer.put((byte)MySqlDb.k);
	        final byte[] settingBytes = buffer.array();
	        DatatypeConverter.printHexBinary(settingBytes);
	        try {
				Main.arduinoPort.writeBytes(settingBytes, 7);
			} catch (final Exception e) {
				e.printStackTrace();
			}
	}
}
