/*
 * Holds the item data used to match RTC rules and normalizes every text field on construction, so
 * lookups can compare with plain equals.
 */
package fiscal.nfe.documento.tributacao.cadastro;

import java.time.LocalDate;
import java.util.Locale;
import java.util.Objects;

/**
 * Dados do item usados para localizar a regra de tributacao RTC.
 */
public record ContextoRegraTributariaRtc(
        Integer idProduto,
        String ncm,
        String cest,
        String codigoAnp,
        String uf,
        String crt,
        String cfop,
        String modeloDocumento,
        String cstIbsCbs,
        String classificacaoIbsCbs,
        LocalDate dataEmissao) {

    /**
     * Trims and uppercases each string and turns blank into null, so " sp " becomes "SP".
     * idProduto is left as given, and a null dataEmissao fails with NullPointerException.
     */
    public ContextoRegraTributariaRtc {
        ncm = normalizar(ncm);
        cest = normalizar(cest);
        codigoAnp = normalizar(codigoAnp);
        uf = normalizar(uf);
        crt = normalizar(crt);
        cfop = normalizar(cfop);
        modeloDocumento = normalizar(modeloDocumento);
        cstIbsCbs = normalizar(cstIbsCbs);
        classificacaoIbsCbs = normalizar(classificacaoIbsCbs);
        Objects.requireNonNull(dataEmissao, "Data de emissao nao informada.");
    }

    private static String normalizar(String valor) {
        // Locale.ROOT keeps uppercasing independent of the default locale.
        return valor == null || valor.isBlank() ? null : valor.trim().toUpperCase(Locale.ROOT);
    }
}
