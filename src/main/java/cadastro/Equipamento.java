/*
 * Opens a selection table of registered equipment. The constructor loads every row with one query
 * and then shows the window; picking a row hands its id to the subclass's executar before fechar
 * is called.
 */
package cadastro;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Escolha de um equipamento cadastrado; executar recebe o id_equipamento escolhido.
 */
public abstract class Equipamento extends TabelaEscolha {

    public Equipamento(JFrame origem) {
        super(origem, "Equipamentos", "Id", "Tipo", "Marca", "Modelo", "IMEI");
        // The connection, statement and result set are closed by try-with-resources; any failure
        // shows its message, and the window still opens, possibly empty.
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("SELECT e.id_equipamento, t.descricao, m.nome, e.modelo, e.imei "
                     + "FROM tbl_equipamento e "
                     + "INNER JOIN tbl_tipo_equipamento t ON e.id_tipo_equipamento = t.id_equipamento "
                     + "INNER JOIN tbl_marca_equipamento m ON e.id_marca_equipamento = m.id_marca_equipamento "
                     + "ORDER BY t.descricao, m.nome, e.modelo");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Column 0 holds the id as a String, which escolher casts back.
                model.addRow(new Object[]{rs.getString("id_equipamento"), rs.getString("descricao"),
                    rs.getString("nome"), rs.getString("modelo"), rs.getString("imei")});
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
        setVisible(true);
    }

    public abstract void executar(String id);

    @Override
    protected void escolher(Object[] linha) {
        executar((String) linha[0]);
        fechar();
    }
}
