/*
 * Each business-branch constant has a unique numeric code from 1 to 9 and a display label. The
 * porCodigo method turns a stored code back into a constant.
 */
package core.model;

public enum TipoRamoAtividade {
    AUTOPECA(1, "Autopeças / Motopeças"),
    ACOUGUE(2, "Açougue"),
    RESTAURANTE(3, "Restaurante"),
    ROUPA(4, "Roupas"),
    DROGARIA(5, "Drogaria / Farmácia"),
    PRESTADOR_SERVICO(6, "Casa de Materiais / Marmoraria / Madeireira"),
    ELETRONICO(7, "Eletrônicos"),
    OUTRO(8, "Outro"),
    FERRO_VELHO(9, "Ferro Velho");

    private final int codigo;
    private final String descricao;

    TipoRamoAtividade(int codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public int getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    /**
     * Unknown codes such as 0 or 10 fall back to OUTRO rather than null. That fallback also turns
     * on every SegmentoRegra rule that covers OUTRO.
     */
    public static TipoRamoAtividade porCodigo(int codigo) {
        for (TipoRamoAtividade t : values()) {
            if (t.codigo == codigo) return t;
        }
        return OUTRO;
    }
}
