/*
 * Decodes a 71-byte binary settings record from the controller's serial port into public static
 * fields that the rest of the program reads directly. Each construction reads one record and
 * overwrites every field. Until then, every field stays zero. Each value sits at a fixed
 * little-endian offset: shorts take two bytes, the int and the floats four, and setCatCiv one.
 */
package elsaria;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GetSettings {
    public static final byte CONFIG_VERSION = 0x05;
    public static short setCatModus = 0;
    public static short setCatPort = 0;
    public static int setCatBaudRate = 0;
    public static float setCalPfor = 0;
    public static float setCalPref = 0;
    public static float setCalPTfor = 0;
    public static float setCalPTref = 0;
    public static float setCalPs50 = 0;
    public static float setCalPs12 = 0;
    public static float setCalPs5 = 0;
    public static float setCalBias = 0;
    public static float setCalCurrent = 0;
    public static float setCalSwrMax = 0;
    public static float setCalBiasMax = 0;
    public static float setCalCurrentMax = 0;
    public static short setCalTempMax = 0;
    public static short setCalTempFanOn = 0;
    public static short setCalTempFanOff = 0;
    public static short setCalPepDelay = 0;
    public static byte setCatCiv = 0;
    public static float setCalIcom = 0;

    public GetSettings() {

        // Reads the 71-byte settings block from the controller; fields are little-endian starting at offset 1
        byte[] newDataS = new byte[71];
        // Fills the whole array from the port, and every offset below treats those 71 bytes as one
        // record.
        Main.arduinoPort.readBytes(newDataS, newDataS.length);
        StringBuilder sb71 = new StringBuilder();
        StringBuilder sbc71 = new StringBuilder();   
        for(byte b71 : newDataS) {                 
            // Builds a hex dump such as "05 01 00 "; %02X prints a negative byte as unsigned, so
            // -1 becomes "FF".
            sb71.append(String.format("%02X ", b71));
            sbc71.append((char) b71);
        }
        // Each read wraps a fresh buffer and sets little-endian order, because ByteBuffer defaults
        // to big-endian; without it, bytes 01 00 would read as 256 instead of 1.
        setCatModus = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getShort(1);
        setCatPort = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getShort(3);
        // Reads bytes 5 to 8, so 80 25 00 00 gives 0x00002580, which is 9600.
        setCatBaudRate = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getInt(5);
        setCalPfor = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getFloat(9);
        setCalPref = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getFloat(13);
        setCalPTfor = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getFloat(17);
        setCalPTref = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getFloat(21);
        setCalPs50 = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getFloat(25);
        setCalPs12 = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getFloat(29);
        setCalPs5 = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getFloat(33);
        setCalBias = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getFloat(37);
        setCalCurrent = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getFloat(41);
        setCalSwrMax = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getFloat(45);
        setCalBiasMax = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getFloat(49);
        setCalCurrentMax = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getFloat(53);
        setCalTempMax = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getShort(57);
        setCalTempFanOn = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getShort(59);
        setCalTempFanOff = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getShort(61);
        setCalPepDelay = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getShort(63);
        // This single byte at 65 puts the next float at offset 66.
        setCatCiv = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).get(65);
        // Covers bytes 66 to 69, the last decoded field.
        setCalIcom = ByteBuffer.wrap(newDataS).order(ByteOrder.LITTLE_ENDIAN).getFloat(66);
        
    }

}
