/*
 * Builds a LancamentoDespesasPesquisa from a query result. Each item is copied into a
 * LancamentoDespesaItem that holds both its raw fields and their display text, and the result's
 * vencidas, aVencer and pago totals are passed through unchanged. Each call creates one
 * LancamentoDespesasService and uses it only to format dates and money.
 */
package financeiro.despesas.controller;

import financeiro.despesas.consulta.ConsultaDespesas;
import financeiro.despesas.model.LancamentoDespesaItem;
import financeiro.despesas.model.LancamentoDespesasPesquisa;
import financeiro.despesas.service.LancamentoDespesasService;

import java.util.List;

/**
 * Converte o resultado da consulta de despesas para o DTO de tela, com os textos já formatados.
 */
public final class DespesasConsultaAdapter {

    private DespesasConsultaAdapter() {
    }

    public static LancamentoDespesasPesquisa adaptar(ConsultaDespesas.Resultado dados) {
        LancamentoDespesasService formato = new LancamentoDespesasService();
        List<LancamentoDespesaItem> itens = dados.itens().stream().map(i -> {
            var item = new LancamentoDespesaItem();
            item.setId(i.id());
            item.setGrupo(i.grupo());
            item.setSubGrupo(i.subgrupo());
            item.setDespesa(i.despesa());
            item.setObservacao(i.observacao());
            item.setVencimento(i.vencimento());
            item.setValor(i.valor());
            item.setPagamento(i.pagamento());
            item.setValorPago(i.valorPago());
            item.setVencimentoTexto(formato.formatarData(i.vencimento()));
            item.setValorTexto(formato.formatarMoeda(i.valor()));
            item.setPagamentoTexto(formato.formatarData(i.pagamento()));
            // Only the paid amount is checked for null here, so an unpaid item gets empty text,
            // while null dates are passed to formatarData as they are.
            item.setValorPagoTexto(i.valorPago() == null ? "" : formato.formatarMoeda(i.valorPago()));
            return item;
        }).toList();
        return new LancamentoDespesasPesquisa(itens, dados.vencidas(), dados.aVencer(), dados.pago());
    }
}
