/*
 * Builds the five review rows of one invoice item from raw XML and Cadastro values, in the fixed
 * order NCM, CEST, ORIGEM, CFOP_NOTA, CFOP_ENTRADA. Entry-CFOP candidates are narrowed by
 * compatibility with the note CFOP before the row is created. Completeness and applied values come
 * from the rows, which are mutable, so a row selection changes the item's state.
 * atualizarCfopsEntrada rebuilds the item with new candidates and carries valid choices across.
 */
package obdevia.revisaofiscal.model;

import java.util.List;
import java.util.Objects;

public final class RevisaoFiscalItem {

    private final int numeroItem;
    private final String produto;
    private final List<RevisaoFiscalLinha> linhas;

    public RevisaoFiscalItem(int numeroItem, String produto, String ncmXml, String ncmCadastro,
                             String cestXml, String cestCadastro,
                             String origemXml, String origemCadastro,
                             String cfopNota, List<String> cfopsEntradaValidos) {
        if (numeroItem <= 0) {
            throw new IllegalArgumentException("O numero do item deve ser positivo.");
        }

        this.numeroItem = numeroItem;
        this.produto = produto == null ? "" : produto.trim();
        // Construction also fails when cfopNota, once trimmed, is not 5, 6 or 7 followed by three
        // digits, because the read-only row rejects it.
        this.linhas = List.of(
                RevisaoFiscalLinha.fonte(numeroItem, this.produto, RevisaoFiscalCampo.NCM,
                        ncmXml, ncmCadastro),
                RevisaoFiscalLinha.fonte(numeroItem, this.produto, RevisaoFiscalCampo.CEST,
                        cestXml, cestCadastro),
                RevisaoFiscalLinha.fonte(numeroItem, this.produto, RevisaoFiscalCampo.ORIGEM,
                        origemXml, origemCadastro),
                RevisaoFiscalLinha.somenteLeitura(numeroItem, this.produto,
                        RevisaoFiscalCampo.CFOP_NOTA, cfopNota),
                RevisaoFiscalLinha.candidatos(numeroItem, this.produto,
                        RevisaoFiscalCampo.CFOP_ENTRADA,
                        cfopsCompativeis(cfopNota, cfopsEntradaValidos))
        );
    }

    /**
     * O CFOP de entrada compatível tem como primeiro dígito o do CFOP da nota
     * menos quatro. Assim, 5102 corresponde a 1102 e 6110 corresponde a 2110.
     */
    private static List<String> cfopsCompativeis(String cfopNota, List<String> candidatos) {
        String nota = normalizarCodigo(cfopNota);
        // A malformed note CFOP or a null candidate list gives no candidates, which leaves the
        // entry-CFOP row without options.
        if (!nota.matches("[567]\\d{3}") || candidatos == null) {
            return List.of();
        }

        // Character arithmetic: '5' - 4 gives '1', '6' gives '2' and '7' gives '3', matching the
        // 1/2/3 range kept by the next filter.
        char prefixoEntrada = (char) (nota.charAt(0) - 4);
        return candidatos.stream()
                .map(RevisaoFiscalItem::normalizarCodigo)
                .filter(valor -> valor.matches("[123]\\d{3}"))
                .filter(valor -> valor.charAt(0) == prefixoEntrada)
                .distinct()
                .toList();
    }

    private static String normalizarCodigo(String valor) {
        // Strips dots, hyphens, slashes and whitespace, so "1.102" becomes "1102"; null becomes
        // "".
        return valor == null ? "" : valor.trim().replaceAll("[.\\-/\\s]", "");
    }

    public int getNumeroItem() {
        return numeroItem;
    }

    public String getProduto() {
        return produto;
    }

    public List<RevisaoFiscalLinha> getLinhas() {
        return linhas;
    }

    public RevisaoFiscalLinha linha(RevisaoFiscalCampo campo) {
        Objects.requireNonNull(campo, "Campo fiscal nao informado.");
        // orElseThrow can only fail on a missing field, and every constructed item holds all five
        // fields once each.
        return linhas.stream()
                .filter(linha -> linha.getCampo() == campo)
                .findFirst()
                .orElseThrow();
    }

    public void selecionar(RevisaoFiscalCampo campo, String escolha) {
        // Throws IllegalArgumentException through the row when the choice is not among that row's
        // options.
        linha(campo).selecionar(escolha);
    }

    public String valorAplicado(RevisaoFiscalCampo campo) {
        return linha(campo).getValorAplicado();
    }

    public boolean isCompleto() {
        // CFOP_NOTA counts as resolved always, so completion depends on the other four rows.
        return linhas.stream().allMatch(RevisaoFiscalLinha::isResolvida);
    }

    /**
     * Recria o item com novos candidatos de CFOP de entrada, preservando as
     * escolhas já feitas que continuam válidas.
     */
    public RevisaoFiscalItem atualizarCfopsEntrada(List<String> novosCandidatos) {
        // The raw values come from the existing rows, which already hold trimmed text, and the new
        // rows get their automatic choices from the row factories.
        RevisaoFiscalItem atualizado = new RevisaoFiscalItem(
                numeroItem,
                produto,
                linha(RevisaoFiscalCampo.NCM).getValorXml(),
                linha(RevisaoFiscalCampo.NCM).getValorCadastro(),
                linha(RevisaoFiscalCampo.CEST).getValorXml(),
                linha(RevisaoFiscalCampo.CEST).getValorCadastro(),
                linha(RevisaoFiscalCampo.ORIGEM).getValorXml(),
                linha(RevisaoFiscalCampo.ORIGEM).getValorCadastro(),
                valorAplicado(RevisaoFiscalCampo.CFOP_NOTA),
                novosCandidatos
        );

        // Old choices are copied only when the new row still offers them. For example, an entry
        // choice of 1102 with new candidates [1102, 1949] is kept, though two candidates alone
        // would leave the row unresolved. If 1102 is gone, the new default stays.
        copiarEscolhaSeValida(atualizado, RevisaoFiscalCampo.NCM);
        copiarEscolhaSeValida(atualizado, RevisaoFiscalCampo.CEST);
        copiarEscolhaSeValida(atualizado, RevisaoFiscalCampo.ORIGEM);
        copiarEscolhaSeValida(atualizado, RevisaoFiscalCampo.CFOP_ENTRADA);
        return atualizado;
    }

    /**
     * CFOP_NOTA is never passed here because its read-only row rejects any choice.
     */
    private void copiarEscolhaSeValida(RevisaoFiscalItem destino, RevisaoFiscalCampo campo) {
        String escolhaAtual = linha(campo).getEscolha();
        if (escolhaAtual != null && destino.linha(campo).getOpcoes().contains(escolhaAtual)) {
            destino.selecionar(campo, escolhaAtual);
        }
    }
}
