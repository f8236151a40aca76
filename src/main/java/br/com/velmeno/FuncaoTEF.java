/*
 * Turns a cashier's sale request into the text parameters VelmeNoWeb expects. The amount becomes a
 * digits-only string, and the operation code or installment count becomes a ParametrosOperacao
 * triple that is copied into fields and handed to VelmeNoWeb.vender. The five-argument constructor
 * sets the static VelmeNoConfiguracao, then builds and initialises the one VelmeNoWeb that every
 * other method delegates to.
 */
package br.com.velmeno;

import br.com.velmeno.enums.PWRet;
import br.com.velmeno.ui.DialogosTef;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javax.swing.JFrame;

/**
 * Thin front over VelmeNoWeb. vender and venderCredito first store the selected tipoOperacao,
 * formaOperacao and parcela in fields, then pass them on. A second sale on the same instance
 * overwrites them before they are read.
 */
public class FuncaoTEF {

    private final VelmeNoWeb pgWeb;

    private String tipoOperacao;

    private String formaOperacao;

    private String parcela;

    public FuncaoTEF(JFrame grid, JFrame gridCartao) {
        // Reads the current static configuration and writes it back through the main constructor,
        // so it keeps whatever an earlier configurar call set.
        this(grid, gridCartao, VelmeNoConfiguracao.getLocalInstalacao(), VelmeNoConfiguracao.isTesteTef());

    }

    public FuncaoTEF(JFrame grid, JFrame gridCartao, DialogosTef dialogos) {
        this(grid, gridCartao, VelmeNoConfiguracao.getLocalInstalacao(), VelmeNoConfiguracao.isTesteTef(), dialogos);
    }

    public FuncaoTEF(JFrame grid, JFrame gridCartao, String localInstalacao, boolean testeTef) {
        // A null DialogosTef makes VelmeNoWeb show its own JOptionPane dialogs instead.
        this(grid, gridCartao, localInstalacao, testeTef, null);
    }

    /**
     * configurar must run before VelmeNoWeb is built and initialised, because VelmeNoWeb reads
     * isTesteTef from VelmeNoConfiguracao when it sells.
     */
    public FuncaoTEF(JFrame grid, JFrame gridCartao, String localInstalacao, boolean testeTef, DialogosTef dialogos) {
        VelmeNoConfiguracao.configurar(localInstalacao, testeTef);
        this.pgWeb = new VelmeNoWeb(grid, gridCartao, dialogos);
        this.pgWeb.init();
    }

    public void versaoDLL() {
        this.pgWeb.version();
    }

    public void reimpressao() {
        this.pgWeb.reprint();
    }

    public void adm(TEFObjeto tefObjeto) {
        this.pgWeb.adm(tefObjeto);
    }

    public String log() {
        return pgWeb.log();
    }

    public void confirmarOperacao() {
        pgWeb.confirmarOperacao();
    }

    public void vender(BigDecimal valor, String provedor, int operacao, TEFObjeto tefObjeto) {
        DecimalFormat formato = new DecimalFormat();
        formato.applyPattern("0.00");
        // The pattern forces two decimals and no grouping, and stripping non-digits drops the
        // separator whatever the locale, giving cents: 12.5 becomes 12.50 and then 1250, while
        // 1234.567 rounds to 1234.57 and then 123457.
        String valorParaTef = formato.format(valor).replaceAll("[^\\d]", "");

        definirTipoEFormaOP(operacao);
        this.pgWeb.vender(valorParaTef, provedor, tipoOperacao, formaOperacao, parcela, tefObjeto);
    }

    public void venderCredito(BigDecimal valor, String provedor, int parcelas, TEFObjeto tefObjeto) {
        // Runs first, so a count outside 1 to 60 throws before the fields or any VelmeNoWeb state
        // change.
        aplicar(parametrosCredito(parcelas));
        DecimalFormat formato = new DecimalFormat();
        formato.applyPattern("0.00");
        String valorParaTef = formato.format(valor).replaceAll("[^\\d]", "");
        this.pgWeb.vender(valorParaTef, provedor, tipoOperacao, formaOperacao, parcela, tefObjeto);
    }

    public void instalacao(String idPontoCaptura, String cnpj, String ipServidor, String pinpad, TEFObjeto tefObjeto) {
        this.pgWeb.instalacao(idPontoCaptura, cnpj, ipServidor, pinpad, tefObjeto);
    }

    public void versao() {
        this.pgWeb.version();
    }

    public PWRet desfazimentoTransacaoPendente() {
        return this.pgWeb.desfazimentoTransacaoPendente();
    }

    private void definirTipoEFormaOP(int operacao) {
        aplicar(parametrosOperacao(operacao));
    }

    private void aplicar(ParametrosOperacao parametros) {
        this.tipoOperacao = parametros.tipoOperacao();
        this.formaOperacao = parametros.formaOperacao();
        this.parcela = parametros.parcelas();
    }

    static ParametrosOperacao parametrosOperacao(int operacao) {
        // Traced: 0 gives 2/1, 1 gives 1/1, and 50 and 51 give 4/1. Other codes from 2 to 60 are
        // read as an installment count, so 3 gives 1/4/3. Anything else, such as 61 or -1, gives
        // 8/1, and only the credit path sets parcelas.
        return switch (operacao) {
            case 0 -> new ParametrosOperacao("2", "1", null);
            case 1 -> new ParametrosOperacao("1", "1", null);
            case 50, 51 -> new ParametrosOperacao("4", "1", null);
            default -> operacao >= 2 && operacao <= 60
                    ? parametrosCredito(operacao)
                    : new ParametrosOperacao("8", "1", null);
        };
    }

    static ParametrosOperacao parametrosCredito(int parcelas) {
        if (parcelas < 1 || parcelas > 60) {
            throw new IllegalArgumentException("A quantidade de parcelas do TEF deve ficar entre 1 e 60.");
        }
        // One installment keeps formaOperacao 1 and no parcela, the same triple
        // parametrosOperacao(1) returns; two or more switch to 4 and carry the count as text.
        return parcelas == 1
                ? new ParametrosOperacao("1", "1", null)
                : new ParametrosOperacao("1", "4", Integer.toString(parcelas));
    }

    /**
     * A null parcelas means VelmeNoWeb puts no INSTALLMENTS entry.
     */
    record ParametrosOperacao(String tipoOperacao, String formaOperacao, String parcelas) {
    }

}
