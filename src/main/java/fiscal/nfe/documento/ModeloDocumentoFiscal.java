/*
 * Maps the two supported model codes to a funcaoServico value and looks a model up by its code.
 */
package fiscal.nfe.documento;

import java.util.Arrays;

public enum ModeloDocumentoFiscal {

    NFE_55("55", 0),
    NFCE_65("65", 1);

    private final String codigo;

    private final int funcaoServico;

    ModeloDocumentoFiscal(String codigo, int funcaoServico) {
        this.codigo = codigo;
        this.funcaoServico = funcaoServico;
    }

    public String getCodigo() {
        return codigo;
    }

    public int getFuncaoServico() {
        return funcaoServico;
    }

    public static ModeloDocumentoFiscal porCodigo(String codigo) {
        // Matching is exact, with no trimming; an unknown code, or null, throws
        // IllegalArgumentException naming the code.
        return Arrays.stream(values())
                .filter(modelo -> modelo.codigo.equals(codigo))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Modelo fiscal nao suportado: " + codigo));
        }

}
