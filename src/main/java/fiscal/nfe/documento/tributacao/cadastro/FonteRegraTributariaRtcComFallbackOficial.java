/*
 * Wraps another FonteRegraTributariaRtc and changes only buscar; configuration and product
 * classification pass straight through to the wrapped source. buscar keeps the wrapped source's
 * rules that are ready for calculation; when none are, it asks the shared official catalog. It
 * logs to the console which path it took.
 */
package fiscal.nfe.documento.tributacao.cadastro;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Decorator: consulta a fonte principal primeiro e so aplica o catalogo oficial
 * local quando nenhuma regra recebida esta pronta para calculo. Regras incompletas
 * nunca ocultam uma regra completa posicionada depois delas.
 */
public final class FonteRegraTributariaRtcComFallbackOficial
        implements FonteRegraTributariaRtc {

    private final FonteRegraTributariaRtc principal;
    private final CatalogoOficialRtc catalogo;

    public FonteRegraTributariaRtcComFallbackOficial(FonteRegraTributariaRtc principal) {
        // Public construction always uses the process-wide catalog; the package-private
        // constructor accepts another one.
        this(principal, CatalogoOficialRtc.padrao());
    }

    FonteRegraTributariaRtcComFallbackOficial(
            FonteRegraTributariaRtc principal,
            CatalogoOficialRtc catalogo) {
        this.principal = Objects.requireNonNull(principal, "Fonte RTC principal nao informada.");
        this.catalogo = Objects.requireNonNull(catalogo, "Catalogo RTC oficial nao informado.");
    }

    public static FonteRegraTributariaRtc envolver(FonteRegraTributariaRtc fonte) {
        // Returns an already-wrapped source as is, so wrapping twice adds no second fallback
        // layer.
        return fonte instanceof FonteRegraTributariaRtcComFallbackOficial
                ? fonte
                : new FonteRegraTributariaRtcComFallbackOficial(fonte);
    }

    @Override
    public ConfiguracaoRtc configuracao() throws SQLException {
        return principal.configuracao();
    }

    @Override
    public List<RegraTributariaRtc> buscar(ContextoRegraTributariaRtc contexto)
            throws SQLException {
        List<RegraTributariaRtc> recebidas = principal.buscar(contexto);
        // Complete rules take priority over the catalog and keep their original order; incomplete
        // ones are dropped even when they come before a complete one.
        List<RegraTributariaRtc> completas = recebidas.stream()
                .filter(RegraTributariaRtc::prontaParaCalculo)
                .toList();
        if (!completas.isEmpty()) return completas;

        // Reached only when no received rule is complete, including when the wrapped source
        // returned none.
        List<RegraTributariaRtc> locais = catalogo.buscar(contexto);
        if (!locais.isEmpty()) {
            // The log records the context and how many received rules were discarded in favour of
            // the catalog.
            System.out.println("[RTC] regra.fallbackOficial"
                    + " | CST=" + contexto.cstIbsCbs()
                    + " cClassTrib=" + contexto.classificacaoIbsCbs()
                    + " NCM=" + valor(contexto.ncm())
                    + " modelo=" + valor(contexto.modeloDocumento())
                    + " data=" + contexto.dataEmissao()
                    + " regrasServidorDescartadas=" + recebidas.size());
            return locais;
        }

        // With no catalog match, incomplete rules are returned unchanged with a warning, so the
        // caller sees them rather than an empty list.
        if (!recebidas.isEmpty()) {
            System.err.println("[RTC][AVISO] Regra recebida do servidor esta incompleta"
                    + " e nao existe fallback oficial local aplicavel."
                    + " CST=" + contexto.cstIbsCbs()
                    + ", cClassTrib=" + contexto.classificacaoIbsCbs()
                    + ". A emissao sera bloqueada para evitar XML incorreto.");
            return recebidas;
        }
        return List.of();
    }

    @Override
    public Optional<ClassificacaoProdutoRtc> classificacaoProduto(Integer idProduto)
            throws SQLException {
        return principal.classificacaoProduto(idProduto);
    }

    private static String valor(String valor) {
        // Prints null or blank values as the text null.
        return valor == null || valor.isBlank() ? "null" : valor;
    }
}
