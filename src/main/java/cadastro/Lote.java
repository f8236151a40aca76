/*
 * Lists the active lots of one product whose balance is not zero, earliest expiry first, in a
 * TabelaEscolha window. The chosen row is handed back through the Retorno callback. The
 * constructor runs the query, fills the inherited model and shows the window, so creating the
 * object is all a caller needs to do.
 */
package cadastro;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import norvotor.ui.util.Valor;

/**
 * Escolha de um lote ativo com saldo do produto; o lote escolhido vai para o retorno.
 */
public class Lote extends TabelaEscolha {

    /**
     * Recebe o lote escolhido: saldo, número, validade (dd/MM/aaaa) e id_lote.
     */
    @FunctionalInterface
    public interface Retorno {
        /**
         * The parameter order differs from the table's column order (Lote, Quantidade, Validade,
         * Id), so escolher swaps the first two values.
         */
        void setar(String quantidade, String lote, String validade, String idLote);
    }

    private final Retorno retorno;

    public Lote(JFrame origem, String idProduto, Retorno retorno) {
        super(origem, "Lotes do produto", "Lote", "Quantidade", "Validade", "Id");
        this.retorno = retorno;
        SimpleDateFormat data = new SimpleDateFormat("dd/MM/yyyy");
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("SELECT id_lote, lote, quant, validade FROM tbl_lote "
                     + "WHERE status = 1 AND id_produto = ? AND quant <> 0 ORDER BY validade")) {
            // idProduto must hold an integer, and surrounding spaces are allowed. Any other text
            // throws before the query runs, and the window opens empty after the message.
            ps.setInt(1, Integer.parseInt(idProduto.trim()));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Values are added in the same order as the columns passed to super. A null
                    // expiry date is shown as an empty string.
                    model.addRow(new Object[]{rs.getString("lote"), Valor.formataQuantidade(rs.getBigDecimal("quant")),
                        rs.getDate("validade") == null ? "" : data.format(rs.getDate("validade")),
                        rs.getString("id_lote")});
                }
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
        setVisible(true);
    }

    @Override
    protected void escolher(Object[] linha) {
        // linha holds the model values in column order, so index 1 is the balance and index 0 is
        // the lot number.
        retorno.setar((String) linha[1], (String) linha[0], (String) linha[2], (String) linha[3]);
        fechar();
    }
}
