/*
 * Maps each supported NF-e schema layout to the classpath location of its enviNFe XSD and picks
 * one from a system property. Callers get the constant from configurada() and then resolve the
 * file with recurso(), which fails fast when the XSD is not packaged.
 */
package fiscal.nfe;

import java.net.URL;
import java.util.Locale;

public enum SchemaNfeVersao {
    LEGADO_PL_009G("/schemas/PL_009g_V4_00_NT_2020_005_v120/enviNFe_v4.00.xsd"),
    RTC_PL_010E_V1_02("/schemas/nfe/PL_010e_v1.02/NFe/enviNFe_v4.00.xsd");

    public static final String PROPRIEDADE = "norvotor.nfe.schema";

    private final String recurso;

    SchemaNfeVersao(String recurso) {
        this.recurso = recurso;
    }

    public URL recurso() {
        URL url = SchemaNfeVersao.class.getResource(recurso);
        if (url == null) {
            throw new IllegalStateException("Schema NF-e nao encontrado: " + recurso);
        }
        return url;
    }

    /**
     * Defaults to RTC when unset; trimming and Locale.ROOT uppercasing make " pl_009g " resolve to
     * LEGADO_PL_009G.
     */
    public static SchemaNfeVersao configurada() {
        String valor = System.getProperty(PROPRIEDADE, "RTC")
                .trim()
                .toUpperCase(Locale.ROOT);
        return switch (valor) {
            case "LEGADO", "PL_009G" -> LEGADO_PL_009G;
            case "RTC", "PL_010E", "PL_010E_V1_02" -> RTC_PL_010E_V1_02;
            default -> throw new IllegalArgumentException(
                    "Versao de schema NF-e invalida em norvotor.nfe.schema: " + valor);
        };
    }
}
