/*
 * Static helpers for building SPED text: a municipality code lookup in inf_ibge, a numeric field
 * formatter, and a Swing dialog that writes text to a file.
 */
package financeiro.sped.util;

import conexao.ConexaoBD;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FuncaoSped {
    
    /**
     * Concatenates the state and municipality id columns of the first matching row; on no match or
     * on any exception it logs and returns an empty string.
     */
    public static String getCodMun(String uf, String municipio) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT iduf, idmunicipio FROM inf_ibge WHERE uf = ? AND municipio = ?");
            ps.setString(1, uf);
            ps.setString(2, municipio);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("iduf") + rs.getString("idmunicipio");
            }
        } catch (Exception e) {
            System.err.println("Erro ao pegar cod do município " + e.getMessage());
        }
        // Reached after a failed query too, so a query error logs two messages.
        System.err.println("SEM COD MUN > " + municipio + " - " + uf);
        return "";
    }
    
    /**
     * Renders the number with a comma decimal separator and a closing pipe, e.g. 12.50 gives
     * 12,50|; null gives just the separator.
     */
    public static String isNullArq(BigDecimal obj) {
        return obj == null ? "|" : obj.toString().replace(".", ",") + "|";
    }
    
    public static void exportarArquivo(String texto) {
        JFileChooser fileChooser = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter("TEXT FILES", "txt", "text");
        fileChooser.setFileFilter(filter);
        
        // An open dialog is used for saving; the chosen path always gets .txt appended, and only
        // approval leads to writing.
        int ret = fileChooser.showOpenDialog(null);
        
        if (ret == JFileChooser.APPROVE_OPTION) {
            String path = fileChooser.getSelectedFile().getAbsolutePath();
            
            try {
                PrintWriter printWrit = new PrintWriter(new FileWriter(path + ".txt", false));
                printWrit.println(texto);
                printWrit.close();
                JOptionPane.showMessageDialog(null, "Arquivo exportado com sucesso!");
            } catch (IOException ex) {
                System.err.println("Erro ao gerar o arquivo");
            }
        } 
    }
        
}
