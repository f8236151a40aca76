/*
 * Loads and saves one set of default tax values (ICMS, PIS and COFINS rates plus the PIS and
 * COFINS group indexes) in tbl_padraotributo. Both loading and saving copy the values into the
 * static DadosPadraoTributo holder, so other code reads the same defaults without another query.
 * carregar throws IllegalStateException on any failure. atualizar instead reports its outcome
 * through a TributacaoAtualizar result.
 */
package cadastro.padraotributacao.dao;

import cadastro.padraotributacao.model.Tributacao;

import conexao.ConexaoBD;

import core.tributacao.DadosPadraoTributo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class TributacaoPadraoDAO {

    /**
     * Only the first row is read. If the table is empty, the all-zero Tributacao is returned and
     * DadosPadraoTributo keeps whatever values it already held.
     */
    public Tributacao carregar() {
        Tributacao tributacao = new Tributacao();
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sqlCarregar());
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                tributacao = criarTributacao(rs.getBigDecimal("icms"), rs.getInt("pisgrupo"),
                        rs.getBigDecimal("pis"), rs.getInt("cofinsgrupo"), rs.getBigDecimal("cofins"));
                // The in-memory copy changes only after a row has been read and mapped without
                // error.
                atualizarMemoria(tributacao);
            }
        } catch (Exception e) {
            // mensagemErro supplies a fixed text when the cause has no message, so the wrapped
            // exception always carries one.
            throw new IllegalStateException(mensagemErro(e), e);
        }
        return tributacao;
    }

    public static String sqlCarregar() {
        return "SELECT * FROM tbl_padraotributo";
    }

    public static String sqlAtualizar() {
        // There is no WHERE clause, so every row in the table is set. The placeholder order (icms,
        // pis, cofins, pisgrupo, cofinsgrupo) differs from the constructor order and must match
        // the indexes used in atualizar.
        return "UPDATE tbl_padraotributo SET icms = ?, pis = ?, cofins = ?, pisgrupo = ?, cofinsgrupo = ?";
    }

    static Tributacao criarTributacao(BigDecimal icms, int pisGrupo, BigDecimal pis,
            int cofinsGrupo, BigDecimal cofins) {
        return new Tributacao(icms, pisGrupo, pis, cofinsGrupo, cofins);
    }

    /**
     * Pushes each value into its static setter. Later reads of DadosPadraoTributo see these values
     * until the next load or save.
     */
    static void atualizarMemoria(Tributacao tributacao) {
        DadosPadraoTributo.setICMS(tributacao.getIcms());
        DadosPadraoTributo.setPIS(tributacao.getPis());
        DadosPadraoTributo.setIndexPIS(tributacao.getPisGrupo());
        DadosPadraoTributo.setCOFINS(tributacao.getCofins());
        DadosPadraoTributo.setIndexCofins(tributacao.getCofinsGrupo());
    }

    private static String mensagemErro(Exception e) {
        return e.getMessage() == null ? "Erro ao acessar tributacao padrao." : e.getMessage();
    }

    /**
     * Outcome of atualizar: state is true with a fixed confirmation text on success. On failure it
     * is false with the exception message, which can be null.
     */
    public static class TributacaoAtualizar {

        private boolean state;
        private String mensagem;

        public TributacaoAtualizar(boolean state, String mensagem) {
            this.state = state;
            this.mensagem = mensagem;
        }

        public boolean isState() {
            return state;
        }

        public void setState(boolean state) {
            this.state = state;
        }

        public String getMensagem() {
            return mensagem;
        }

        public void setMensagem(String mensagem) {
            this.mensagem = mensagem;
        }
    }

    public TributacaoAtualizar atualizar(Tributacao tributacao) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            try (PreparedStatement ps = cx.prepareStatement(sqlAtualizar())) {
                ps.setBigDecimal(1, tributacao.getIcms());
                ps.setBigDecimal(2, tributacao.getPis());
                ps.setBigDecimal(3, tributacao.getCofins());
                ps.setInt(4, tributacao.getPisGrupo());
                ps.setInt(5, tributacao.getCofinsGrupo());
                ps.executeUpdate();
            }
            // Runs only after executeUpdate returned normally, so a failed save leaves the
            // in-memory defaults unchanged.
            atualizarMemoria(tributacao);
        } catch (Exception e) {
            System.err.println(e);
            // Failures are logged to stderr and returned rather than thrown, unlike carregar.
            return new TributacaoAtualizar(false, e.getMessage());
        }
        return new TributacaoAtualizar(true, "Informação Salva");
    }

}
