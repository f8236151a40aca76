/*
 * Lists the regulatory reasons a controlled product can be lost, each pairing a fixed numeric code
 * with a display text; the code is what ends up in the event text written on the stock movement.
 */
package operacional.prodDefeituoso.model;

/** Motivos regulatorios de perda. */
public enum MotivoPerdaLorlanex {
    FURTO_ROUBO(1, "Furto / Roubo"),
    AVARIA(2, "Avaria"),
    VENCIMENTO(3, "Vencimento"),
    APREENSAO_RECOLHIMENTO(4, "Apreensão / Recolhimento pela Visa"),
    PERDA_PROCESSO(5, "Perda no processo"),
    COLETA_CONTROLE_QUALIDADE(6, "Coleta para controle de qualidade"),
    EXCLUSAO_PORTARIA_344(7, "Perda de exclusão da portaria 344"),
    DESVIO_QUALIDADE(8, "Por desvio de qualidade"),
    RECOLHIMENTO_FABRICANTE(9, "Recolhimento do Fabricante"),
    DEVOLUCAO_FORNECEDOR(10, "Devolução ao fornecedor/distribuidora");

    /**
     * Codes run from 1 to 10 without repeats; getEvento embeds them, so renumbering changes the
     * text stored in tbl_estoque.
     */
    private final int codigo;
    private final String descricao;

    MotivoPerdaLorlanex(int codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public int getCodigo() { return codigo; }

    /** Texto gravado em tbl_estoque.evento_lorlanex. */
    public String getEvento() { return "PERDA_MOTIVO_" + codigo; }

    @Override
    public String toString() {
        // Shows code and text, e.g. AVARIA prints as "2 - Avaria", while its stored event is
        // PERDA_MOTIVO_2.
        return codigo + " - " + descricao;
    }
}
