/*
 * Writes licensing state: it inserts a validation code into tbl_validacao, sets versao to 1 on
 * inf_versao row 1240, and marks row 1 of tbl_modulos active with a fresh data_modificacao. Each
 * method uses its own connection in autocommit and prints the affected row count to standard
 * output.
 */
package administrativo.atualizacaoAgendada.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class LicencaDao {
    public void inserirValidacao(String codigo) throws Exception {
        String sql = "INSERT INTO tbl_validacao (codigo) VALUES (?)";
        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, codigo);
            int linhas = ps.executeUpdate();
            // Only the code's length and its last four characters are printed, never the whole
            // code.
            System.out.println("[LicencaDao] Codigo de validacao inserido em tbl_validacao. linhas=" + linhas
                    + ", tamanhoCodigo=" + tamanho(codigo)
                    + ", codigoFinal=" + ultimosDigitos(codigo, 4));
        }
    }

    /**
     * An absent row is not an error; the update then prints linhas=0.
     */
    public void ativarVersao1240() throws Exception {
        String sql = "UPDATE inf_versao SET versao = 1 WHERE id_versao = 1240";
        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            int linhas = ps.executeUpdate();
            System.out.println("[LicencaDao] inf_versao 1240 marcado como definitivo. linhas=" + linhas);
        }
    }

    public void ativarModuloPrincipal() throws Exception {
        String sql = "UPDATE tbl_modulos SET ativo = true, data_modificacao = now() WHERE id = 1";
        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            int linhas = ps.executeUpdate();
            System.out.println("[LicencaDao] Modulo principal confirmado ativo. linhas=" + linhas);
        }
    }

    private int tamanho(String valor) {
        return valor == null ? 0 : valor.length();
    }

    /**
     * Masks all but the trailing characters. For example, "ABC12345" with 4 gives inicio 4 and
     * "****2345". A string shorter than quantidade starts at 0 and is shown whole after the mask,
     * and null or blank gives "vazio".
     */
    private String ultimosDigitos(String valor, int quantidade) {
        if (valor == null || valor.isBlank()) return "vazio";
        int inicio = Math.max(0, valor.length() - quantidade);
        return "****" + valor.substring(inicio);
    }
}
