/*
 * Reads and writes the configuration row of conc_receita_sistema, which holds the cash-closing
 * number and the rule flag stored as 1 or 0. When the table is empty, buscarConfiguracao creates
 * the row with zeros, so a later salvarConfiguracao has a row to update.
 */
package financeiro.entrada.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class RegraEntradaDAO {
    public RegraEntradaDTO buscarConfiguracao() {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("SELECT * FROM conc_receita_sistema");
             ResultSet rs = ps.executeQuery()) {

            // Only the first returned row is used, and regra maps to true only when it equals 1.
            if (rs.next()) {
                int fechamento = rs.getInt("fechamentocx");
                int regra = rs.getInt("regra");
                return new RegraEntradaDTO(fechamento, regra == 1);
            } else {
                inserirConfiguracaoInicial();
                // Returns the same values that were just inserted, without reading them back.
                return new RegraEntradaDTO(0, false);
            }
        } catch (Exception e) {
            throw new RuntimeException("Erro ao buscar configuração: " + e.getMessage(), e);
        }
    }

    public void salvarConfiguracao(int fechamento, boolean habilitado) {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("UPDATE conc_receita_sistema SET fechamentocx = ?, regra = ?")) {
            ps.setInt(1, fechamento);
            ps.setInt(2, habilitado ? 1 : 0);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Erro ao salvar configuração: " + e.getMessage(), e);
        }
    }

    private void inserirConfiguracaoInicial() {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("INSERT INTO conc_receita_sistema (fechamentocx, regra) VALUES (0, 0)")) {
            ps.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException("Erro ao inserir configuração inicial: " + e.getMessage(), e);
        }
    }

}
