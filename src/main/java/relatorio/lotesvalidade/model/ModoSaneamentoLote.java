/*
 * Three ways to correct a lot, each with a short label and a longer explanation. toString returns
 * the label, so a constant shows as its label wherever it is turned into text, and getExplicacao
 * supplies the longer help text.
 */
package relatorio.lotesvalidade.model;

public enum ModoSaneamentoLote {
    SOMENTE_CADASTRO(
            "Só corrigir dados do lote",
            "Use quando só o número do lote ou as datas estão errados. Não muda estoque."),
    MANTER_ESTOQUE_GERAL(
            "Conferi o estoque total do produto",
            "Use quando o estoque total do produto está certo. "
                    + "O sistema ajusta os lotes para bater com esse total."),
    AJUSTAR_ESTOQUE_AOS_LOTES(
            "Conferi os lotes do produto",
            "Use quando os saldos dos lotes estão certos. "
                    + "O sistema ajusta o estoque total para bater com os lotes.");

    /**
     * The label is reachable only through toString; explicacao has its own getter.
     */
    private final String descricao;
    private final String explicacao;

    ModoSaneamentoLote(String descricao, String explicacao) {
        this.descricao = descricao;
        this.explicacao = explicacao;
    }

    public String getExplicacao() {
        return explicacao;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
