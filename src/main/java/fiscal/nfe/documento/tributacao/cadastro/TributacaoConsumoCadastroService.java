/*
 * Fills in consumption taxation for the invoice items that have none yet, using product
 * classification and rules read through the repository. The company configuration is read once per
 * call, and nothing is changed when it is inactive. Each pending item is checked against its
 * product record, matched to a rule by a per-item context, and then given either the rule's
 * computed taxation or a no-calculation entry that keeps the CST and cClassTrib from the product
 * record.
 */
package fiscal.nfe.documento.tributacao.cadastro;

import fiscal.nfe.ProdutoList;
import fiscal.nfe.documento.tributacao.TributacaoConsumo;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class TributacaoConsumoCadastroService {

    private final FonteRegraTributariaRtc repository;

    public TributacaoConsumoCadastroService(FonteRegraTributariaRtc repository) {
        // Every later call goes through the object returned by envolver, not through the argument
        // itself.
        this.repository = FonteRegraTributariaRtcComFallbackOficial.envolver(
                Objects.requireNonNull(repository, "Repositorio RTC nao informado."));
    }

    public void aplicar(List<ProdutoList> itens, ContextoEmissao contexto) throws SQLException {
        Objects.requireNonNull(itens, "Itens fiscais nao informados.");
        Objects.requireNonNull(contexto, "Contexto da emissao RTC nao informado.");

        // If every item is already filled, including an empty list, the method returns before the
        // configuration query.
        if (itens.stream().allMatch(item -> item.getTributacaoConsumo() != null)) {
            return;
        }

        FonteRegraTributariaRtc.ConfiguracaoRtc configuracao = repository.configuracao();
        if (!configuracao.ativa()) {
            return;
        }

        // Items are mutated in list order. An exception on one item stops the loop and leaves
        // earlier items already set.
        for (ProdutoList item : itens) {
            if (item.getTributacaoConsumo() != null) {
                continue;
            }

            // An id that is missing or not numeric becomes null. An empty classification result
            // then throws the exception built by produtoSemCadastro.
            Integer idProduto = idProduto(item.getIdItem());
            FonteRegraTributariaRtc.ClassificacaoProdutoRtc classificacaoCadastro =
                    repository.classificacaoProduto(idProduto)
                            .orElseThrow(() -> ValidadorCoerenciaTributariaRtc.produtoSemCadastro(item));
            // Runs before the context is built, so the CST and cClassTrib used as query filters
            // are known to be present.
            ValidadorCoerenciaTributariaRtc.validarCadastro(item, classificacaoCadastro);

            ContextoRegraTributariaRtc contextoItem = new ContextoRegraTributariaRtc(
                    idProduto,
                    item.getNCM(),
                    item.getCEST(),
                    item.getcProdANP(),
                    contexto.uf(),
                    contexto.crt(),
                    item.getCFOP(),
                    contexto.modeloDocumento(),
                    classificacaoCadastro.cstIbsCbs(),
                    classificacaoCadastro.classificacaoIbsCbs(),
                    contexto.dataEmissao()
            );

            Optional<RegraTributariaRtc> regra = SeletorRegraTributariaRtc.selecionar(
                    repository.buscar(contextoItem),
                    contextoItem
            );

            if (regra.isEmpty()) {
                // Sem regra: o item segue apenas com CST e cClassTrib do cadastro, sem calculo.
                avisarEmissaoSemRegra(item, contextoItem, configuracao);
                item.setTributacaoConsumo(new TributacaoConsumo(
                        new TributacaoConsumo.IbsCbsSemCalculo(
                                contextoItem.cstIbsCbs(),
                                contextoItem.classificacaoIbsCbs()
                        ),
                        null
                ));
                continue;
            }

            ValidadorCoerenciaTributariaRtc.validar(item, classificacaoCadastro, regra.get());
            item.setTributacaoConsumo(regra.get().aplicar(item));
        }
    }

    /**
     * exigirRegra is only reported in this message. The caller goes on to emit without a rule
     * whatever its value.
     */
    private static void avisarEmissaoSemRegra(
            ProdutoList item,
            ContextoRegraTributariaRtc contexto,
            FonteRegraTributariaRtc.ConfiguracaoRtc configuracao) {
        System.err.println("[RTC][AVISO] Emissao prosseguira sem parametros de calculo RTC. "
                + descricao(item)
                + ", CST=" + contexto.cstIbsCbs()
                + ", cClassTrib=" + contexto.classificacaoIbsCbs()
                + ", modelo=" + contexto.modeloDocumento()
                + ", UF=" + contexto.uf()
                + ", CRT=" + contexto.crt()
                + ", CFOP=" + contexto.cfop()
                + ", data=" + contexto.dataEmissao()
                + ", exigirRegraConfigurado=" + configuracao.exigirRegra()
                + ". CST e cClassTrib serao mantidos no XML; a resposta sera decidida pela SEFAZ.");
    }

    /**
     * Examples: " 42 " gives 42, while "", "abc" and a value beyond int range give null.
     */
    private static Integer idProduto(String valor) {
        if (valor == null || valor.isBlank()) {
            return null;
        }
        try {
            return Integer.valueOf(valor.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String descricao(ProdutoList item) {
        String id = item.getIdItem() == null ? "sem ID" : item.getIdItem();
        String nome = item.getProduto() == null ? "" : " - " + item.getProduto();
        return "Produto " + id + nome;
    }

    public record ContextoEmissao(
            String uf,
            String crt,
            String modeloDocumento,
            LocalDate dataEmissao
    ) {
        /**
         * Only the date is mandatory. uf, crt and modeloDocumento may be null and then match only
         * wildcard rule columns.
         */
        public ContextoEmissao {
            Objects.requireNonNull(dataEmissao, "Data da emissao RTC nao informada.");
        }
    }
}
