/*
 * Sets the K button's colors and label from Main.istunerused, Main.isatuready and MySqlDb.k.
 */
package elsaria;

import java.awt.Color;

public class Konoff {
    public static void setcolor() {

        // The first two branches leave the label unchanged, so it keeps its previous text.
        if(!Main.istunerused) {
            Main_JFrame.btnK.setBackground(Color.yellow);
            Main_JFrame.btnK.setForeground(Color.black); 
        } else 
            if(!Main.isatuready) {
                 Main_JFrame.btnK.setBackground(Color.yellow);
                 Main_JFrame.btnK.setForeground(Color.black); 
            } else
                if(MySqlDb.k == 0) {
                    Main_JFrame.btnK.setBackground(Color.yellow);
                    Main_JFrame.btnK.setForeground(Color.black); 
                    Main_JFrame.btnK.setText("K on");
                } else {
                        // Any nonzero k, not only 1, selects the green "K off" state.
                        Main_JFrame.btnK.setBackground(Colors.lightgreen);
                        Main_JFrame.btnK.setForeground(Color.black); 
                        Main_JFrame.btnK.setText("K off");
                }
    }
}
