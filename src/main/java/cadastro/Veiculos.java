/*
 * Lists every registered vehicle, ordered by plate, in a TabelaEscolha window. The subclass's
 * execultar receives the chosen vehicle's id, plate and km, and then the window closes. The query
 * runs and the window is shown from the constructor.
 */
package cadastro;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Escolha de um veículo cadastrado; execultar recebe o id_veiculo, a placa e o km.
 */
public abstract class Veiculos extends TabelaEscolha {

    public Veiculos(JFrame origem) {
        super(origem, "Veículos", "Id", "Placa", "Marca", "Modelo", "Frota", "KM");
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(
                     "SELECT id_veiculo, placa, marca, modelo, frota, km FROM tbl_veiculo ORDER BY placa");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Every column, km included, is read as text. A failure only shows a message, and
                // the window still opens with the rows loaded so far.
                model.addRow(new Object[]{rs.getString("id_veiculo"), rs.getString("placa"), rs.getString("marca"),
                    rs.getString("modelo"), rs.getString("frota"), rs.getString("km")});
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
        setVisible(true);
    }

    public abstract void execultar(String ID, String Placa, String KM);

    @Override
    protected void escolher(Object[] linha) {
        // Indexes follow the constructor's columns: 0 is Id, 1 is Placa and 5 is KM. Brand, model
        // and fleet are not passed on.
        execultar((String) linha[0], (String) linha[1], (String) linha[5]);
        fechar();
    }
}
