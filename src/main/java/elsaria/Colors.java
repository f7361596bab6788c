/*
 * One shared light-green colour that marks the tuner button while the tuner is in use.
 */
package elsaria;

import java.awt.Color;

public class Colors {
	public static final Color lightgreen = new Color(144, 238, 144);
}
