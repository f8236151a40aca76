/*
 * Reformats a text field's content in place as a currency value, falling back to R$ 0,00 when
 * nothing numeric remains or the text cannot be parsed.
 */
package pdv.controllers.listeners.util;

import norvotor.ui.metodos.FormatGeral;

import java.math.BigDecimal;

import javafx.scene.control.TextField;

public class Metodos {
    
   
  
   public static void formatarReal(TextField textField) {
          try {
              // Remove todos os caracteres não numéricos (exceto vírgula)
              String texto = textField.getText().replaceAll("[^0-9,]", "").replace(",", ".");
              
              if (texto.isEmpty()) {
                  textField.setText("R$ 0,00");
                  return;
              }

              // Dots were stripped and the comma became the decimal point, so "R$ 1.234,56"
              // arrives as 1234.56, while "1,2,3" fails here.
              BigDecimal valor = new BigDecimal(texto);
              textField.setText(FormatGeral.formatDinheiro().format(valor));
              
          } catch (NumberFormatException e) {
              textField.setText("R$ 0,00");
          }
      }
   
   
   
}
