/*
 * Defines a source of RTC data: its configuration, the rules for an item context and a product's
 * stored classification, each of which may throw SQLException.
 */
package fiscal.nfe.documento.tributacao.cadastro;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

/** Fonte de regras tributarias RTC. */
public interface FonteRegraTributariaRtc {

    ConfiguracaoRtc configuracao() throws SQLException;

    List<RegraTributariaRtc> buscar(ContextoRegraTributariaRtc contexto) throws SQLException;

    Optional<ClassificacaoProdutoRtc> classificacaoProduto(Integer idProduto)
            throws SQLException;

    record ConfiguracaoRtc(boolean ativa, boolean exigirRegra) {
        /**
         * The disabled default has ativa false while exigirRegra stays true.
         */
        public static final ConfiguracaoRtc DESATIVADA = new ConfiguracaoRtc(false, true);
    }

    record ClassificacaoProdutoRtc(String cstIbsCbs, String classificacaoIbsCbs) {
    }
}
