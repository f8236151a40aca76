/*
 * Copies a query result into the screen model RelFaturamento. Each summary total is set field by
 * field, then each per-date record becomes a RegistroFaturamento appended to the model's list. The
 * class holds no state and cannot be instantiated, so its single static method is the whole path.
 */
package relatorio.faturamento.controller;

import relatorio.consulta.ConsultaFaturamento;
import relatorio.faturamento.model.RegistroFaturamento;
import relatorio.faturamento.model.RelFaturamento;

final class FaturamentoConsultaAdapter {

    private FaturamentoConsultaAdapter() {
    }

    /**
     * Totals are copied as given and nothing is recomputed, so the screen shows exactly what the
     * query produced.
     */
    static RelFaturamento paraTela(ConsultaFaturamento.Resultado dados) {
        RelFaturamento tela = new RelFaturamento();

        tela.setDataHora(dados.dataHora());
        tela.setFaturamentoBruto(dados.faturamentoBruto());
        tela.setDinheiro(dados.dinheiro());
        tela.setPospago(dados.pospago());
        tela.setBanco(dados.banco());
        tela.setValeAlimentacao(dados.valeAlimentacao());
        tela.setValeRefeicao(dados.valeRefeicao());
        tela.setCredito1(dados.credito1());
        tela.setCredito2(dados.credito2());
        tela.setCredito3(dados.credito3());
        tela.setCredito4(dados.credito4());
        tela.setCredito5(dados.credito5());
        tela.setCredito6(dados.credito6());
        tela.setCredito7(dados.credito7());
        tela.setCredito8(dados.credito8());
        tela.setCredito9(dados.credito9());
        tela.setCredito10(dados.credito10());
        tela.setCredito11(dados.credito11());
        tela.setCredito12(dados.credito12());
        tela.setFaturamento(dados.faturamento());
        tela.setSomaAcresc(dados.somaAcresc());
        tela.setSomaDesc(dados.somaDesc());
        tela.setDebito(dados.debito());
        tela.setValorLiq(dados.valorLiq());
        tela.setQuantidadePedidos(dados.quantidadePedidos());

        // Records keep the order the result yields them; getListaPedido must return a non-null
        // mutable list, since items are added to it directly.
        for (ConsultaFaturamento.Registro item : dados.registros()) {
            RegistroFaturamento registro = new RegistroFaturamento();
            registro.setData(item.data());
            registro.setFaturamento(item.faturamento());
            tela.getListaPedido().add(registro);
        }

        return tela;
    }
}
